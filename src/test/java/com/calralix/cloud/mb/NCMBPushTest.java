/*
 * Tests the app's push receiver by broadcasting a com.google.android.c2dm.intent.RECEIVE intent,
 * addressed to the app's package and category and carrying string extras. A message with a title
 * and text must post one notification whose content intent opens MainActivity with the push id. A
 * message with only an action must be broadcast again as that action with its data extra, and post
 * no notification. Robolectric's shadows give the posted notifications and the sent broadcasts,
 * and PushDevice.until runs the looper and started services until the effect appears.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valvirio.android_googleplay.dqportal_gp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A push message delivered to the app's receiver, as the device's push service does. */
@RunWith(RobolectricTestRunner.class)
public class NCMBPushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private void deliver(String... extras) {
		// The package and the matching category direct the broadcast to this app's own receiver.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).addCategory(app.getPackageName());
		// The extras come as key, value pairs, so the count of strings must be even.
		for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(message);
	}

	@Test
	public void messagePostsANotificationThatOpensTheApp() throws Exception {
		deliver("title", "News", "message", "A new game is out", "com.calralix.PushId", "p1");
		assertTrue(PushDevice.until(() -> shadowOf(notifications).size() == 1, 5000));
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("News", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("A new game is out", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// getSavedIntent gives the intent wrapped by the notification's PendingIntent.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("p1", open.getStringExtra("com.calralix.PushId"));
	}

	@Test
	public void actionOnlyMessageBroadcastsTheActionWithoutNotification() throws Exception {
		deliver("action", "com.example.NEWS", "com.calralix.Data", "{\"id\":3}");
		// The RECEIVE intent is recorded among the broadcasts too, so the wait looks for the
		// action itself.
		assertTrue(PushDevice.until(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.example.NEWS".equals(i.getAction())), 5000));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last recorded broadcast is taken as the news action.
		Intent news = sent.get(sent.size() - 1);
		assertEquals("{\"id\":3}", news.getStringExtra("com.calralix.Data"));
		assertEquals(0, shadowOf(notifications).size());
	}
}
