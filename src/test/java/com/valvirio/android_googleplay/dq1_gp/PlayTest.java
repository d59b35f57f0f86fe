package com.valvirio.android_googleplay.dq1_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Game 1's field, command menu and shops, played from a new adventure log as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	Game game;
	Dq1 dq;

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

	void tap(SLView v) {
		tap((v.bounds.left + v.bounds.right) / 2, (v.bounds.top + v.bounds.bottom) / 2);
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		game.loop.touchPanel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Holds the pad toward (dx, dy) (-1, 0 or 1) until the hero is n cells on, then lets go. */
	void walk(int dx, int dy, int n) throws InterruptedException {
		float x = dq.keyView.position.x, y = dq.keyView.position.y;
		float goalX = dq.hero.worldX + dx * n, goalY = dq.hero.worldY + dy * n;
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(MotionEvent.ACTION_MOVE, x + 90 * dx, y + 90 * dy);
		Thread.sleep(150);
		for (int i = 0; i < 20 * n && (dq.hero.worldX != goalX || dq.hero.worldY != goalY); i++) frames(1);
		touch(MotionEvent.ACTION_UP, x + 90 * dx, y + 90 * dy);
		frames(20);
	}

	/** The text the message window shows, its lines joined. */
	String shown() {
		StringBuilder sb = new StringBuilder();
		for (SLTextView l : dq.message.lineViews) if (l != null && l.getText2() != null) sb.append(l.getText2());
		return sb.toString();
	}

	/** Starts the game, makes a new log named あさか and plays until the first map shows. */
	@Before
	public void newGame() {
		game = Robolectric.buildActivity(Game.class).setup().get();
		game.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		dq = Dq1.getInstance();
		game.loop.update();
		for (int i = 0; i < 1000 && dq.title.opening.stepState[0] != 50; i++) {
			frames(1);
			if (i % 20 == 10) tap(160, 240);
		}
		Open o = dq.title.opening;
		tap(o.controls[0].getMainView());
		frames(60);
		tap(o.controls[0].getMainView());
		frames(30);
		tap(o.controls[10].getMainView());
		frames(30);
		tap(GameTest.find(o.nameInput, "あぁ##"));
		tap(GameTest.find(o.nameInput, "おわる"));
		frames(10);
		tap(o.controls[3].getMainView());
		tap(o.okCtrl.getMainView());
		frames(10);
		tap(o.okCtrl.getMainView());
		for (int i = 0; i < 1000 && dq.state != 2; i++) frames(1);
		frames(30);
		assertEquals(2, dq.state);
	}

	/** Runs n frames and gives every text the message window showed, in order. */
	String watch(int n) {
		StringBuilder seen = new StringBuilder();
		String last = "";
		for (int i = 0; i < n; i++) {
			frames(1);
			if (!shown().equals(last) && !shown().isEmpty()) seen.append(last = shown()).append('|');
		}
		return seen.toString();
	}

	@Test
	public void talkToASoldierPagesThroughHisWords() throws Exception {
		walk(0, 1, 6);
		assertEquals("facing the soldier below", 0, dq.hero.direction);
		touch(MotionEvent.ACTION_DOWN, 160, 200);
		frames(1);
		touch(MotionEvent.ACTION_UP, 160, 200);
		String seen = watch(30);
		tap(160, 200);
		seen += watch(30);
		assertTrue(seen, seen.startsWith("へいし「ようこそ ラダトームのしろへ。|おうさまが おまちです。」|"));
	}

	@Test
	public void commandMenuItemsWithoutItemsThenStatus() throws Exception {
		tap(dq.menuView);
		frames(10);
		assertTrue("the menu button opens the command menu", dq.command.active);
		tap(dq.command.slotViews[0].getView());
		frames(30);
		assertEquals("どうぐを なにも もっていない。", shown());
		assertEquals("the main menu again", 0, dq.command.mode);
		tap(dq.command.slotViews[2].getView());
		frames(30);
		assertEquals("the status page", 2, dq.command.phase);
	}
}
