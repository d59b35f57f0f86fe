package com.calralix.cloud.mb;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 *  The {@code NCMBGCMBroadcastReceiver} that extends the GCMBroadcastReceiver class to handle receiving of push notifications for Google
 *  according to the provided context for NCMB push notifications.
 */
public class NCMBGCMBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(final Context context) {
        // GCM intents are routed by this class name, so renaming or moving NCMBGCMIntentService
        // stops delivery.
        return "com.calralix.cloud.mb.NCMBGCMIntentService";
    }
}
