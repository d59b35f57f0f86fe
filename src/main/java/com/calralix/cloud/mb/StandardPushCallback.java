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
 * Sends a broadcast when payload has an action, shows a status-bar notification, or does both.
 * While suppressed is true, run only counts up runCount.
 */
public class StandardPushCallback extends PushCallback {

    static int runCount = 0;
    static boolean suppressed = false;

    /**
     * Builds a new Bundle on every call, so the broadcast and the activity intent never share one.
     * Keys missing from payload come through as empty strings.
     */
    private Bundle buildExtras() {
        Bundle bundle = new Bundle();
        bundle.putString("com.calralix.Data", payload.optString("com.calralix.Data"));
        bundle.putString("com.calralix.Channel", channel);
        bundle.putString("com.calralix.PushId", payload.optString("com.calralix.PushId"));
        bundle.putString("com.calralix.Title", payload.optString("title"));
        bundle.putString("com.calralix.Message", payload.optString("message"));
        return bundle;
    }

    @Override
    public void run() {
        // runCount grows on every call, even when suppressed skips the rest.
        ++runCount;
        if (!suppressed) {
            // An empty object lets every later has/optString call fall back to its default instead
            // of failing on null.
            if (payload == null)
                payload = new JSONObject();
            if (payload.has("action")) {
                Intent i = new Intent();
                i.putExtras(buildExtras());
                i.setAction(payload.optString("action"));
                context.sendBroadcast(i);
                // With an action but neither message nor title, only the broadcast goes out and no
                // notification is shown.
                if (!payload.has("message") && !payload.has("title")) {
                    return;
                }
            }
            String message = payload.optString("message", "Notification received.");
            String title = payload.optString("title", settings.optString("appName"));
            long when = System.currentTimeMillis();
            ComponentName cn = new ComponentName(settings.optString("activityPackage"),
                                                 settings.optString("activityClass"));
            Intent appIntent = new Intent();
            appIntent.setComponent(cn);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.putExtras(buildExtras());
            // The same truncated time is the request code here and the notification id below, so
            // each call usually gets its own PendingIntent and notification. Two calls in the same
            // millisecond share both, and the later one replaces the earlier.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)when, appIntent, 0);

            // optInt yields 0 when the key is missing, so 0 means the platform info icon is used.
            int icon = (settings.optInt("icon") == 0)
                    ? android.R.drawable.ic_menu_info_details
                    : settings.optInt("icon");

            Notification notification = new Notification(icon, message, when);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.setLatestEventInfo(context, title, message, pendingIntent);
            notification.defaults = Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE;

            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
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
