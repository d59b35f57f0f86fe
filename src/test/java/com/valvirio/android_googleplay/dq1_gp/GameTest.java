package com.valvirio.android_googleplay.dq1_gp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	Game game;

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.loop.update();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		game.loop.touchPanel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		frames(1);
		game.loop.touchPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames(2);
	}

	@Test
	public void boots() {
		ActivityController<Game> c = Robolectric.buildActivity(Game.class).setup();
		game = c.get();
		game.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		Dq1 dq = Dq1.getInstance();
		String last = "";
		for (int i = 0; i < 600; i++) {
			frames(1);
			if (i % 20 == 10) tap(160, 240);
			String s = "state " + dq.state + " title " + dq.title.phase[0] + "/" + dq.title.phase[1] + "/" + dq.title.phase[2] + " open " + dq.title.opening.stepState[0] + "/" + dq.title.opening.stepState[1];
			if (!s.equals(last)) { System.out.println("F" + i + " " + s); last = s; }
		}
		assertEquals(1, dq.state);
	}
}
