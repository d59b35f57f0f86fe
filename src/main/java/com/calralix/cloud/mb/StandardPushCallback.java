package com.calralix.cloud.mb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Sends a broadcast when b has an action, shows a status-bar notification, or does both. Nothing
 * runs past the e count while f is true.
 */
public class StandardPushCallback extends PushCallback {

    static int e = 0;
    static boolean f = false;

    /**
     * Builds a new Bundle on every call, so the broadcast and the activity intent never share one.
     * Keys missing from b come through as empty strings.
     */
    private Bundle a() {
        Bundle bundle = new Bundle();
        bundle.putString("com.calralix.Data", b.optString("com.calralix.Data"));
        bundle.putString("com.calralix.Channel", c);
        bundle.putString("com.calralix.PushId", b.optString("com.calralix.PushId"));
        bundle.putString("com.calralix.Title", b.optString("title"));
        bundle.putString("com.calralix.Message", b.optString("message"));
        return bundle;
    }

    @Override
    public void run() {
        // e grows on every call, even when f skips the rest.
        ++e;
        if (!f) {
            // An empty object lets every later has/optString call fall back to its default instead
            // of failing on null.
            if (b == null)
                b = new JSONObject();
            if (b.has("action")) {
                Intent i = new Intent();
                i.putExtras(a());
                i.setAction(b.optString("action"));
                d.sendBroadcast(i);
                // With an action but neither message nor title, only the broadcast goes out and no
                // notification is shown.
                if (!b.has("message") && !b.has("title")) {
                    return;
                }
            }
            String message = b.optString("message", "Notification received.");
            String title = b.optString("title", a.optString("appName"));
            long when = System.currentTimeMillis();
            ComponentName cn = new ComponentName(a.optString("activityPackage"),
                                                 a.optString("activityClass"));
            Intent appIntent = new Intent();
            appIntent.setComponent(cn);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.putExtras(a());
            // The same truncated time is the request code here and the notification id below, so
            // each call usually gets its own PendingIntent and notification. Two calls in the same
            // millisecond share both, and the later one replaces the earlier.
            PendingIntent pendingIntent = PendingIntent.getActivity(d, (int)when, appIntent, 0);

            // optInt yields 0 when the key is missing, so 0 means the platform info icon is used.
            int icon = (a.optInt("icon") == 0)
                    ? android.R.drawable.ic_menu_info_details
                    : a.optInt("icon");

            Notification notification = new Notification(icon, message, when);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.setLatestEventInfo(d, title, message, pendingIntent);
            notification.defaults = Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE;

            NotificationManager manager = (NotificationManager)d.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                manager.notify((int)when, notification);
            } catch (SecurityException e) {
                // Retry with sound and lights only
                notification.defaults = Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS;
                manager.notify((int)when, notification);
            }
        }
    }
}
