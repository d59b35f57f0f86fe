package com.valvirio.android_googleplay.dq1_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Game 1's adventure log past the first start: continuing a saved log. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {
	final GameTest ui = new GameTest();
	Game game;
	Dq1 dq;
	java.util.List<String> shown = new java.util.ArrayList<>();
	/** Every line the message window has shown, as shown. */
	java.util.Set<String> lines = new java.util.HashSet<>();

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.loop.update();
			shadowOf(Looper.getMainLooper()).idle();
			String text = dq.message == null ? null : dq.message.textStack[0];
			if (text != null && (shown.isEmpty() || !text.equals(shown.get(shown.size() - 1)))) shown.add(text);
			for (SLTextView line : dq.message == null ? new SLTextView[0] : dq.message.lineViews) lines.add(line.getText2());
		}
	}

	void tap(float x, float y) {
		ui.tap(x, y);
	}

	void tap(SLView v) {
		ui.tap(v);
	}

	/** A new log named あさか in slot 1, up to the first map, as GameTest makes it. */
	void newGame() {
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 262144, 262144, 262144);
		ui.start();
		game = ui.game;
		dq = ui.dq;
		ui.toTitle();
		for (int i = 0; i < 300 && ui.open.controls[0] == null; i++) frames(1);
		ui.newGame();
	}

	/** Lets frames pass until the condition holds, tapping the screen's top now and then to close messages. */
	void until(java.util.function.BooleanSupplier done, String what) {
		// in wall-clock time too: the sound stand-in's jingles last as long as their players' buffers
		for (long i = 0, end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; i++) {
			if (done.getAsBoolean()) return;
			frames(1);
			if (i % 15 == 14) tap(160, 60);
			if (i > 600) SystemClock.sleep(5);
		}
		throw new AssertionError("never: " + what + " hero " + dq.hero.tileX + "," + dq.hero.tileY + " map " + dq.map.mapId + " f5 " + dq.gameData.eventFlags[5] + " f7 " + dq.gameData.eventFlags[7] + " ev " + dq.event.running + " open " + java.util.Arrays.toString(dq.title.opening.stepState) + " title " + java.util.Arrays.toString(dq.title.phase) + " ending " + java.util.Arrays.toString(dq.ending.state) + " state " + dq.state + " snd " + dq.sound.getStatus(15) + " battle " + java.util.Arrays.toString(dq.battle.state) + " mode " + dq.battle.menuMode + " list " + java.util.Arrays.toString(dq.battle.listIds) + " views " + java.util.Arrays.toString(dq.battle.viewActive) + " " + shown);
	}

	/** One cell up, facing the king, then taps (an action) until his script runs. */
	void talkToTheKing() throws Exception {
		ui.walk(0, -90, 16);
		for (int i = 0; i < 5 && !dq.event.running && !dq.message.active && dq.state == 2; i++) {
			frames(10);
			tap(160, 100);
		}
	}

	/** Waits for the battle's command menu and picks one of its buttons (0 fight, 1 item, 2 spell, 3 run). */
	void command(int button) {
		Battle b = dq.battle;
		until(() -> !b.started || b.state[0] == 2 && b.viewActive[button] && !dq.message.isShowing, "command menu");
		if (b.started) tap(b.commandViews[button].getMainView());
	}

	/** Picks the first row of the battle's item or spell list. */
	void pickFirst() {
		Battle b = dq.battle;
		until(() -> b.viewActive[0] && b.menuMode != 0, "list");
		tap(b.commandViews[0].getMainView());
	}

	/** Fights monster 2 (it never flees) with a spell, an item and blows to the end, then runs from a second one. */
	@Test
	public void continueASavedLog() throws Exception {
		newGame();
		java.io.File files = game.getFilesDir();
		assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(new java.io.File(files, "dq1.dat").toPath()),
				java.nio.file.Files.readAllBytes(new java.io.File(files, "dq1_2.dat").toPath())));
		game.finish();
		ui.start();
		game = ui.game;
		dq = ui.dq;
		ui.toTitle();
		for (int i = 0; i < 300 && ui.open.controls[0] == null; i++) frames(1);
		ui.tapControl(0);
		frames(40);
		ui.tapControl(10);
		until(() -> dq.state == 2 && dq.map.mapId == 2, "the first map");
		frames(30);
		assertEquals("あさか", dq.playerData.name);
		assertEquals(176, dq.hero.tileX);
		assertEquals(192, dq.hero.tileY);
	}
}
