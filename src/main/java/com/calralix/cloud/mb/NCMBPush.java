package com.calralix.cloud.mb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the push messages that NCMBGCMIntentService receives.
 */
public class NCMBPush {
    /**
     * Runs a StandardPushCallback on the message: its payload is the intent's extras, its channel
     * the extra com.calralix.Channel, and a tap on its notification opens the app's launcher
     * activity.
     */
    static void handleMessage(Context context, Intent intent) {
        PushCallback callback = new StandardPushCallback();
        callback.settings = new JSONObject();
        callback.payload = new JSONObject();
        callback.context = context;
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    callback.payload.put(key, String.valueOf(extras.get(key)));
                }
            }
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = context.getApplicationInfo();
            Intent launch = packageManager.getLaunchIntentForPackage(context.getPackageName());
            callback.settings.put("appName", packageManager.getApplicationLabel(info).toString());
            callback.settings.put("activityPackage", context.getPackageName());
            callback.settings.put("activityClass", launch == null ? "" : launch.getComponent().getClassName());
            callback.settings.put("icon", info.icon);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        callback.channel = intent.getStringExtra("com.calralix.Channel");
        callback.run();
    }
}
