package com.valvirio.android_googleplay.dqportal_gp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests need of a device: granted permissions, time that passes, and the exit the app calls. */
public final class Device {
	private Device() {}

	public static void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
	}

	/** Lets the main looper and the network threads run until cond holds (or ms pass); returns cond. */
	public static boolean until(BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(2);
		}
		return true;
	}

	/** The next activity the app started, or null when none within ms. */
	public static Intent nextStarted(long ms) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, ms);
		return next[0];
	}

	/** Thrown in place of System.exit while {@link #trapExit} runs. */
	static final class ExitCalled extends SecurityException {
		ExitCalled() {
			super("System.exit");
		}
	}

	/** Runs r and what it posts to the main looper; true when that called System.exit (which is stopped). */
	@SuppressWarnings("removal")
	public static boolean trapExit(Runnable r) {
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new ExitCalled();
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			r.run();
			shadowOf(Looper.getMainLooper()).idle();
			return false;
		} catch (ExitCalled e) {
			return true;
		} finally {
			System.setSecurityManager(old);
		}
	}
}
