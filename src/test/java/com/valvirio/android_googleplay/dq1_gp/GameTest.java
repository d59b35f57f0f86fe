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

	static SLView find(SLView v, String tag) {
		if (tag.equals(v.getTag())) return v;
		for (SLView c : v.getChildren()) {
			SLView hit = find(c, tag);
			if (hit != null) return hit;
		}
		return null;
	}

	static void claims(SLView v, String path) {
		if (v.touchIndex != -1 || v.stateFlags != 0) System.out.println("CLAIM " + path + "/" + v.getClass().getSimpleName() + " idx " + v.touchIndex + " st " + v.stateFlags + " vis " + v.isVisible() + " b " + v.bounds.left + "," + v.bounds.top + "-" + v.bounds.right + "," + v.bounds.bottom);
		for (SLView c : v.getChildren()) claims(c, path + "/" + v.getClass().getSimpleName());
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
		SLView key = find(o.nameInput, "あぁ##");
		for (SLView v = key; v != null; v = v.getParent()) System.out.println("UP " + v.getClass().getSimpleName() + " suspend " + v.flags.isSet(SLView.FLAG_SUSPEND) + " ready " + v.isReady() + " blockedflag " + v.flags.isSet(SLView.FLAG_INPUT_BLOCKED) + " vis " + v.isVisible() + " touchable " + v.isTouchable() + " clip " + v.isClipEnabled() + " children " + v.isChildrenEnabled() + " b " + v.bounds.left + "," + v.bounds.top + "-" + v.bounds.right + "," + v.bounds.bottom);
		long t = SystemClock.uptimeMillis();
		game.loop.touchPanel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 34, 127, 0));
		game.loop.touchPanel.update();
		SLTouchPanel tp = game.loop.touchPanel;
		System.out.println("SUB down " + tp.isDown(0) + " pressed " + tp.isPressed(0) + " tapped " + tp.isTapped(0) + " released " + tp.isReleased(0) + " blocked " + key.isTouchBlocked(0) + " contains " + key.containsPoint(tp.getCurrentPosition(0)) + " kp tm " + key.getParent().getParent().touchMask);
		int m = key.handleTouch(game.loop.touchPanel, 0);
		System.out.println("MANUAL mask " + m + " state " + key.stateFlags + " state(0) " + key.getTouchState(game.loop.touchPanel, 0) + " pressed " + game.loop.touchPanel.isPressed(0) + " rowViews handle " + key.getParent().handleTouch(game.loop.touchPanel, 0) + " key " + key.stateFlags);
		for (int i = 0; i < 3; i++) { frames(1);  SLView r = key; while (r.getParent() != null) r = r.getParent(); claims(r, ""); System.out.println("K state " + key.stateFlags + " tm " + key.getParent().getParent().touchMask + " blocked " + key.isTouchBlocked(0) + " contains " + key.containsPoint(game.loop.touchPanel.getCurrentPosition(0)) + " pos " + game.loop.touchPanel.getCurrentPosition(0).x + "," + game.loop.touchPanel.getCurrentPosition(0).y + " down " + game.loop.touchPanel.isDown(0) + " idx " + key.touchIndex + " parentState " + key.getParent().stateFlags + "/" + key.getParent().getParent().stateFlags); }
		game.loop.touchPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 34, 127, 0));
		for (int i = 0; i < 3; i++) { frames(1); System.out.println("K state " + key.stateFlags + " sel " + key.isTapped()); }
		game.loop.touchPanel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 34, 127, 0));
		frames(1);
		SLView kp = key.getParent().getParent();
		System.out.println("PRE " + kp.touchMask + " key " + key.stateFlags + " kp handle " + kp.handleTouch(game.loop.touchPanel, 0) + " kp tm " + kp.touchMask + " key " + key.stateFlags + " rv handle " + key.getParent().handleTouch(game.loop.touchPanel, 0) + " key " + key.stateFlags + " direct " + key.handleTouch(game.loop.touchPanel, 0) + " key " + key.stateFlags + " gts " + key.getTouchState(game.loop.touchPanel, 0));
		tap(find(o.nameInput, "あぁ##"));
		tap(find(o.nameInput, "さ#ざ#"));
		tap(find(o.nameInput, "か#が#"));
		tap(find(o.nameInput, "おわる"));
		frames(10);
		System.out.println("NAME " + o.inputName);
		for (int i = 0; i < 20; i++) if (o.controls[i] != null) System.out.println("C" + i + " " + o.controls[i].getMainView().bounds.left + "," + o.controls[i].getMainView().bounds.top + " " + o.controls[i].getMainView().isVisible());
		tap(o.controls[3].getMainView());
		tap(o.okCtrl.getMainView());
		frames(10);
		tap(o.okCtrl.getMainView());
		frames(60);
		System.out.println("MAP " + dq.map.mapId + " at " + dq.player.name + " " + dq.hero.tileX + "," + dq.hero.tileY);
	}
}
