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
	Dq1 dq;
	String last = "";
	int frame;

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.loop.update();
			shadowOf(Looper.getMainLooper()).idle();
			frame++;
			Open o = dq.title == null ? null : dq.title.opening;
			if (dq.message == null) return;
			String s = "state " + dq.state + " title " + (dq.title == null ? "-" : dq.title.phase[0] + "/" + dq.title.phase[1]) + " open " + (o == null ? "-" : o.stepState[0] + "/" + o.stepState[1]) + " msg " + dq.message.active;
			if (!s.equals(last)) { System.out.println("F" + frame + " " + s); last = s; }
		}
	}

	void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		game.loop.touchPanel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		frames(1);
		game.loop.touchPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames(2);
	}

	void tap(SLView v) {
		SLRect b = v.bounds;
		System.out.println("TAP " + v + " at " + (b.left + b.right) / 2 + "," + (b.top + b.bottom) / 2);
		tap((b.left + b.right) / 2, (b.top + b.bottom) / 2);
	}

	@Test
	public void boots() {
		ActivityController<Game> c = Robolectric.buildActivity(Game.class).setup();
		game = c.get();
		game.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		dq = Dq1.getInstance();
		game.loop.update();
		System.out.println("SCALE " + game.loop.scale + " size " + game.loop.width + "x" + game.loop.height);
		for (int i = 0; i < 200 && dq.title.opening.stepState[0] != 50; i++) {
			frames(1);
			if (i % 20 == 10) tap(160, 240);
		}
		Open o = dq.title.opening;
		tap(o.controls[0].getMainView());
		frames(60);
		for (int i = 0; i < 20; i++) if (o.controls[i] != null) System.out.println("C" + i + " " + o.controls[i].getMainView().bounds.left + "," + o.controls[i].getMainView().bounds.top + " " + o.controls[i].getMainView().isVisible());
		tap(o.controls[0].getMainView());
		frames(30);
		for (int i = 0; i < 20; i++) if (o.controls[i] != null) System.out.println("C" + i + " " + o.controls[i].getMainView().bounds.left + "," + o.controls[i].getMainView().bounds.top + " " + o.controls[i].getMainView().isVisible());
		tap(o.controls[10].getMainView());
		frames(30);
	}
}
