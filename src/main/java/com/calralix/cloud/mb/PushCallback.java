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
    JSONObject a;
    /**
     * The message's payload.
     */
    JSONObject b;
    /**
     * The message's channel.
     */
    String c;
    Context d;
}
