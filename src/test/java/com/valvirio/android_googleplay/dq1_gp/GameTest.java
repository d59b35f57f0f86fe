package com.valvirio.android_googleplay.dq1_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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

	/** Runs frames until the condition holds; a loaded machine runs them slowly, so the bound is in wall-clock time. */
	void until(BooleanSupplier done, String what) {
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); frames(1))
			if (System.currentTimeMillis() > end) throw new AssertionError("never: " + what);
	}

	/** Taps the menu's control i once the menu has built it, its animation is over and no message covers it. */
	void tapControl(int i) {
		until(() -> open.controls[i] != null && open.controls[i].getMainView().isVisible() && open.controls[i].getMainView().isReady()
				&& !open.message.active, "control " + i);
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
		int[] i = {0};
		until(() -> {
			if (i[0]++ % 20 == 10) tap(160, 240);
			return step() == 50 && open.controls[0] != null;
		}, "the title menu");
	}

	/** Answers the message window's yes/no question once its buttons are up. */
	void answer(boolean yes) {
		until(() -> button(yes) != null && button(yes).getMainView().isVisible(), "the yes/no buttons");
		tap(button(yes).getMainView());
	}

	CCtrlView button(boolean yes) {
		return yes ? dq.message.yesButton : dq.message.noButton;
	}

	/** The field takes the player's input, as GameMain asks before an action. */
	boolean onTheField() {
		return dq.state == 2 && !dq.map.eventActive && !dq.map.walking && !dq.message.active && !dq.event.running
				&& !dq.command.active && !dq.shop.active && !dq.battle.started && !dq.mask.active && !APP.getFade().active;
	}

	/** Title menu, adventure log, create in slot 0, to the name entry. */
	void toNameEntry() {
		toTitle();
		tapControl(0);
		until(() -> step() == 200, "the adventure-log list");
		tapControl(0);
		until(() -> step() == 400, "create: choose a slot");
		tapControl(10);
		until(() -> open.stepState[1] == 10, "name entry");
	}

	/** Title menu, adventure log, create in slot 0, name "あさか", speed, volumes, to the first map. */
	void newGame() {
		toNameEntry();
		tapKey("あぁ##");
		tapKey("さ#ざ#");
		tapKey("か#が#");
		tapKey("おわる");
		until(() -> open.stepState[1] == 30 && open.okCtrl != null, "the message speeds");
		tapControl(3);
		tap(open.okCtrl.getMainView());
		until(() -> open.stepState[1] == 40, "the volumes");
		tap(open.okCtrl.getMainView());
		until(this::onTheField, "the first map");
	}

	/**
	 * Holds the pad toward (dx, dy) (-1, 0 or 1) until the hero is n cells on, or stands still long after a wall
	 * or a person stops him (one that wanders may step aside), or a message, an event or a battle takes over, then
	 * lets go: a half-cell step under way when the pad lets go is finished. A press that has not moved him at all is tried again, twice at most.
	 */
	void walk(int dx, int dy, int n) throws InterruptedException {
		float x = dq.keyView.position.x, y = dq.keyView.position.y;
		float goalX = dq.hero.worldX + dx * n, goalY = dq.hero.worldY + dy * n;
		for (int press = 0; press < 3 && Math.abs(dq.hero.worldX - goalX) + Math.abs(dq.hero.worldY - goalY) > 0.5f; press++) {
			float startX = dq.hero.worldX, startY = dq.hero.worldY;
			touch(MotionEvent.ACTION_DOWN, x, y);
			frames(2);
			touch(MotionEvent.ACTION_MOVE, x + 90 * dx, y + 90 * dy);
			Thread.sleep(150); // past the pad's 100 ms tap window, which the wall clock measures
			for (int still = 0; still < 600 && !takenOver() && Math.abs(dq.hero.worldX - goalX) + Math.abs(dq.hero.worldY - goalY) > 0.5f; ) {
				float wx = dq.hero.worldX, wy = dq.hero.worldY;
				frames(1);
				still = wx == dq.hero.worldX && wy == dq.hero.worldY ? still + 1 : 0;
			}
			touch(MotionEvent.ACTION_UP, x + 90 * dx, y + 90 * dy);
			until(() -> !dq.map.walking && dq.padState == 0, "the step's end, the pad let go");
			if (startX != dq.hero.worldX || startY != dq.hero.worldY || takenOver()) break;
		}
	}

	boolean takenOver() {
		return dq.message.active || dq.event.running || dq.battle.started;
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
		SLView screen = open.controls[0];
		while (screen.getParent() != null) screen = screen.getParent();
		picturesAreOpaque(screen);
	}

	/** A picture's setAlpha(255) leaves it opaque; its paint takes the alpha last. */
	static void picturesAreOpaque(SLView v) {
		if (v.isVisible() && v instanceof SLImageView) assertEquals(v + "'s alpha", 255, v.getAlpha());
		for (SLView c : v.getChildren()) picturesAreOpaque(c);
	}

	@Test
	public void adventureLogMenuOffersCreateThenNameEntry() {
		start();
		toNameEntry();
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
		walk(0, 1, 2);
		assertEquals("down from row 12", 192 + 2 * 16, dq.hero.tileY);
		assertEquals(176, dq.hero.tileX);
		walk(1, 0, 10); // past the wall
		assertEquals("right stops at the last floor column, 18", 18 * 16, dq.hero.tileX);
		walk(-1, 0, 2);
		assertEquals("two cells back", 16 * 16, dq.hero.tileX);
	}

	@Test
	public void theLoopThreadOutlivesAPauseAndEndsWithTheScreen() throws Exception {
		ActivityController<Game> screen = Robolectric.buildActivity(Game.class).setup();
		game = screen.get();
		game.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		frames(1);
		Thread loop = game.loop.thread;
		screen.pause().resume();
		frames(1);
		loop.join(300);
		assertTrue("a pause and resume keep it", loop.isAlive());
		screen.pause().stop().destroy();
		loop.join(5000);
		assertFalse("the screen's end ends it", loop.isAlive());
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
