/*
 * Stand-in for the receiver of the device's push service client (com.google.android.gcm, the retired GCM client
 * library that no registry serves): it hands each broadcast of the push service (registration answer, message)
 * on to the app's intent service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(intent);
	}

	/** The class name of the app's GCMBaseIntentService. */
	protected abstract String getGCMIntentServiceClassName(Context context);
}
