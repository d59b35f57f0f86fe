package com.valvirio.android_googleplay.dq1_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.valvirio.android_googleplay.dqportal_gp.PortalActivity;
import com.valvirio.android_googleplay.dqportal_gp.R;

import host.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Game 1 from the portal: title, adventure-log menu, a new log, the first map and Back. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	Game game;
	Dq1 dq;
	Open open;

	/** What the GL thread does each frame: the renderer's onDrawFrame runs the game loop. */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.loop.update();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		game.loop.touchPanel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A tap: the panel counts a release 1 to 300 wall-clock ms after the press. */
	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(1);
		try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
		touch(MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	void tap(SLView v) {
		tap((v.bounds.left + v.bounds.right) / 2, (v.bounds.top + v.bounds.bottom) / 2);
	}

	void tapControl(int i) {
		tap(open.controls[i].getMainView());
	}

	void tapKey(String tag) {
		tap(find(open.nameInput, tag));
	}

	static SLView find(SLView v, String tag) {
		if (tag.equals(v.getTag())) return v;
		for (SLView c : v.getChildren()) {
			SLView hit = find(c, tag);
			if (hit != null) return hit;
		}
		return null;
	}

	int step() {
		return open.stepState[0];
	}

	void start() {
		game = Robolectric.buildActivity(Game.class).setup().get();
		game.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		dq = Dq1.getInstance();
		frames(1);
		open = dq.title.opening;
	}

	/** Logo and credits, each skipped by a tap, up to the title menu. */
	void toTitle() {
		for (int i = 0; i < 300 && step() != 50; i++) {
			frames(1);
			if (i % 20 == 10) tap(160, 240);
		}
	}

	/** Title menu, adventure log, create in slot 0, name "あさか", speed, volumes, to the first map. */
	void newGame() {
		toTitle();
		tapControl(0);
		frames(40);
		tapControl(0);
		frames(30);
		tapControl(10);
		frames(30);
		tapKey("あぁ##");
		tapKey("さ#ざ#");
		tapKey("か#が#");
		tapKey("おわる");
		frames(10);
		tapControl(3);
		tap(open.okCtrl.getMainView());
		frames(10);
		tap(open.okCtrl.getMainView());
		frames(60);
	}

	/** Holds the pad pushed dx,dy from its centre for n frames (past the 100 ms tap window), then lets go. */
	void walk(float dx, float dy, int n) throws InterruptedException {
		float x = dq.keyView.position.x, y = dq.keyView.position.y;
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		Thread.sleep(150);
		frames(n);
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
		frames(20);
	}

	@Test
	public void portalGameOneRowStartsTheGame() throws Exception {
		StandIn.start();
		PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
		ListView games = portal.findViewById(R.id.portal_list);
		long end = System.currentTimeMillis() + 5000;
		while (games.getAdapter().getCount() < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(2);
		}
		games.performItemClick(games.getAdapter().getView(0, null, games), 0, 0);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Game.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void logoAndCreditsLeadToTheTitleMenu() {
		start();
		assertEquals("the logo first", 0, step());
		toTitle();
		assertEquals(50, step());
		assertEquals(1, dq.state);
		assertTrue(open.controls[0].getMainView().isVisible());
	}

	@Test
	public void adventureLogMenuOffersCreateThenNameEntry() {
		start();
		toTitle();
		tapControl(0);
		frames(40);
		assertEquals("the adventure-log list", 200, step());
		tapControl(0);
		frames(30);
		assertEquals("create: choose a slot", 400, step());
		tapControl(10);
		frames(30);
		assertEquals("name entry", 10, open.stepState[1]);
		tapKey("おわる");
		frames(10);
		assertEquals("an empty name is refused", 10, open.stepState[1]);
	}

	@Test
	public void newGameStartsOnTheFirstMapWithTheName() {
		start();
		newGame();
		assertEquals("the game runs", 2, dq.state);
		assertEquals("あさか", open.inputName);
		assertEquals("あさか", dq.player.name);
		assertEquals(2, dq.map.mapId);
		assertEquals(176, dq.hero.tileX);
		assertEquals(192, dq.hero.tileY);
	}

	@Test
	public void padWalksTheHeroCellByCellUpToTheWall() throws Exception {
		start();
		newGame();
		walk(0, 90, 16);
		assertEquals("down from row 12", 192 + 2 * 16, dq.hero.tileY);
		assertEquals(176, dq.hero.tileX);
		// the hero's steps follow the wall clock: keep pushing right until he moves no more
		for (int x = -1, i = 0; x != dq.hero.tileX && i < 10; i++) {
			x = dq.hero.tileX;
			walk(90, 0, 200);
		}
		assertEquals("right stops at the last floor column, 18", 18 * 16, dq.hero.tileX);
		walk(-90, 0, 16);
		assertEquals("two cells back", 16 * 16, dq.hero.tileX);
	}

	@Test
	public void backAsksNoStaysYesReturnsToThePortal() throws Exception {
		start();
		newGame();
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("いいえ", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		frames(2);
		assertNull(shadowOf(game).getNextStartedActivity());
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frames(2);
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(PortalActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(game.isFinishing());
	}
}
