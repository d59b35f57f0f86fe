package com.calralix.cloud.mb;

import android.content.Context;

import org.json.JSONObject;

/**
 * Handles one push message; NCMBPush fills the fields and then runs it.
 */
public abstract class PushCallback implements Runnable {
    /**
     * The app's settings: appName, activityPackage, activityClass, icon.
     */
    JSONObject settings;
    /**
     * The message's payload.
     */
    JSONObject payload;
    /**
     * The message's channel.
     */
    String channel;
    Context context;
}
