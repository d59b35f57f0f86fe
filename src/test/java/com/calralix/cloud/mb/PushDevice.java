package com.calralix.cloud.mb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the push tests need of a device: time that passes, and the services the app starts run. */
final class PushDevice {
	private PushDevice() {}

	/** Lets the main looper, started services and network threads run until cond holds (or ms pass). */
	static boolean until(BooleanSupplier cond, long ms) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(cls, service).create().startCommand(0, 1);
			}
			Thread.sleep(2);
		}
		return true;
	}
}
