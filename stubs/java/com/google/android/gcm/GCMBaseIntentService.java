/*
 * Stand-in for the intent service of the device's push service client (com.google.android.gcm, the retired GCM
 * client library that no registry serves). The app overrides onError (registration failed), onRegistered,
 * onUnregistered and onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			String token = intent.getStringExtra("registration_id");
			if (token != null) {
				onRegistered(context, token);
			} else {
				onError(context, intent.getStringExtra("error"));
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	/** The sender ids the app registers with. */
	protected abstract String[] getSenderIds(Context context);

	/** Registration failed with errorId. */
	protected abstract void onError(Context context, String errorId);

	/** Registered with the device token registrationId. */
	protected abstract void onRegistered(Context context, String registrationId);

	/** Unregistered. */
	protected abstract void onUnregistered(Context context, String registrationId);
}
