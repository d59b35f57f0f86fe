/*
 * Starts game 3 on data copied into the download directory and drives its GameLoop by hand. Each
 * frame calls update and then drains the main looper. A tap sends down and up events to the touch
 * panel, two frames apart. Finished names are read back from the GameMain log tag. Back opens a
 * dialog: No returns to the keyboard, and Yes starts the portal, finishes the game and clears
 * gameLoop.
 */
package com.valvirio.android_googleplay.dq3_gp;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Game 3 started on its downloaded data: the name-entry keyboard and Back to the portal. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	ActivityController<Game> controller;
	Game game;

	/** Puts the stand-in server's dq3 data where DLActivity stores it. */
	static void installData() throws Exception {
		File dir = new File(DLActivity.getDownloadDir());
		// Created so the copy has a directory to write into.
		dir.mkdirs();
		try (InputStream in = GameTest.class.getResourceAsStream("/standin/sqmk/res/dq3/dq3_001_000.dat")) {
			// REPLACE_EXISTING overwrites a data file left by an earlier test.
			Files.copy(in, new File(dir, "dq3_001_000.dat").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Before
	public void start() throws Exception {
		installData();
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		game.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		frames(2);
	}

	/** What the GL thread does each frame: the renderer's onDrawFrame runs GameLoop.update. */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.gameLoop.update();
			// Idling after each update runs the work the update posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Both events share the down time t; the up is stamped 50 later, so the pair reads as a
		// short tap.
		game.gameLoop.touchPanel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		frames(2);
		game.gameLoop.touchPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames(2);
	}

	@Test
	public void nameEntryTakesTapsAndFinishReadsTheName() {
		tap(30, 125);   // first key of the first group
		tap(80, 125);   // second key
		tap(160, 400);  // finish
		// The first GameMain log entry is the name the finish key produced.
		assertEquals("name: あい", ShadowLog.getLogsForTag("GameMain").get(0).msg);
	}

	@Test
	public void voicingMarksDeleteAndTheLengthLimit() {
		tap(280, 125);  // か
		tap(45, 350);   // ゛
		tap(80, 300);   // は
		tap(110, 350);  // ゜
		tap(160, 400);
		tap(240, 350);  // もどる
		tap(160, 400);
		// After が, four あ give five characters, but the name logged is があああ, so it holds at most
		// four.
		for (int i = 0; i < 4; i++) tap(30, 125);  // あ, one more than fits
		tap(160, 400);
		List<String> names = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameMain")) names.add(item.msg);
		assertEquals(Arrays.asList("name: がぱ", "name: が", "name: があああ"), names);
	}

	@Test
	public void destroyingTheGameEndsItsThread() throws InterruptedException {
		// Read before destroy, because the loop's fields may be cleared by the destroy.
		Thread thread = game.gameLoop.gameThread;
		controller.pause().stop().destroy();
		// join waits at most 2000 ms; a thread still running after that fails the assert.
		thread.join(2000);
		assertFalse("the game thread ended with the game", thread.isAlive());
	}

	AlertDialog back() {
		// Back goes through dispatchKeyEvent like a device key. The two frames let the dialog
		// appear before it is read.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames(2);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void backAsksNoGoesOnYesReturnsToThePortal() {
		back().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		frames(2);
		tap(30, 125);
		tap(160, 400);
		assertEquals("after No the keyboard takes taps again", "name: あ", ShadowLog.getLogsForTag("GameMain").get(0).msg);
		// No must leave the game running, with no activity started.
		assertNull(shadowOf(game).getNextStartedActivity());

		back().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frames(2);
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals("com.valvirio.android_googleplay.dqportal_gp.PortalActivity", next.getComponent().getClassName());
		assertTrue(game.isFinishing());
		// Yes tears the loop down, leaving the field null.
		assertNull("the game loop was destroyed", game.gameLoop);
	}
}
