/*
 * Stand-in for the registration part of the device's push service client (com.google.android.gcm, the retired
 * GCM client library that no registry serves). The app calls checkDevice, checkManifest, then register.
 * Registration hands the app a device token as the push service would: a REGISTRATION broadcast to the
 * app's receiver, with registration_id (the same token on each registration of this app) or error.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private GCMRegistrar() {}

	/** Checks that the device can take push messages. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** Checks that the manifest declares a receiver for the push service's broadcasts. */
	public static void checkManifest(Context context) {
		for (String action : new String[] {ACTION_REGISTRATION, ACTION_RECEIVE}) {
			Intent intent = new Intent(action).setPackage(context.getPackageName()).addCategory(context.getPackageName());
			if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
				throw new IllegalStateException("No receiver for action " + action);
			}
		}
	}

	/** Registers the app with the senders; the answer comes to the app's receiver. */
	public static void register(Context context, String... senderIds) {
		Intent answer = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName()).addCategory(context.getPackageName());
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
			answer.putExtra("error", "INVALID_SENDER");
		} else {
			SharedPreferences prefs = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
			String token = prefs.getString("regId", null);
			if (token == null) {
				token = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString("regId", token).apply();
			}
			answer.putExtra("registration_id", token);
		}
		context.sendBroadcast(answer);
	}
}
