package com.valvirio.android_googleplay.dq1_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game 1's story: the story script, the fixed battle it leads to, the ending, and continuing a saved log. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {
	final PlayTest play = new PlayTest();
	final GameTest ui = play.g;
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

	/** A new log named あさか in slot 1, up to the first map, as GameTest makes it once the title menu is up. */
	void newGame() {
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 262144, 262144, 262144);
		ui.start();
		game = ui.game;
		play.dq = dq = ui.dq;
		ui.newGame();
	}

	/** Lets frames pass until the condition holds, tapping the screen's top now and then to close messages. */
	void until(java.util.function.BooleanSupplier done, String what) {
		// in wall-clock time too: the sound stand-in's jingles last as long as their players' buffers
		for (long i = 0, end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; i++) {
			if (done.getAsBoolean()) return;
			frames(1);
			if (i % 15 == 14) ui.tap(160, 60);
			if (i > 600) SystemClock.sleep(5);
		}
		throw new AssertionError("never: " + what + " hero " + dq.hero.tileX + "," + dq.hero.tileY + " map " + dq.map.mapId + " ev " + dq.event.running + " ending " + java.util.Arrays.toString(dq.ending.state) + " state " + dq.state + " battle " + java.util.Arrays.toString(dq.battle.state) + " " + shown);
	}

	/** Waits for the battle's command menu and picks one of its buttons (0 fight, 1 item, 2 spell, 3 run). */
	void command(int button) {
		Battle b = dq.battle;
		until(() -> !b.started || b.state[0] == 2 && b.viewActive[button] && !dq.message.isShowing, "command menu");
		if (b.started) ui.tap(b.commandViews[button].getMainView());
	}

	/** Picks the first row of the battle's item or spell list. */
	void pickFirst() {
		Battle b = dq.battle;
		until(() -> b.viewActive[0] && b.menuMode != 0, "list");
		ui.tap(b.commandViews[0].getMainView());
	}

	/** Item 27 (the harp) in the bag, used from the command menu: the throne room's map script runs. */
	void useTheHarp() {
		dq.playerData.items[0] = 27;
		ui.tap(dq.menuView);
		frames(10);
		for (int i = 0; i < 3; i++) { // どうぐ, then its first row: a tap to focus, one to pick
			ui.tap(dq.command.slotViews[0].getView());
			frames(20);
		}
		ui.tap(dq.command.actionButtons[0].getView()); // つかう
	}

	/**
	 * The throne room's script: a voice, the soldier below walks up, a flag and a jump to the next entry, a
	 * battle, a warp to map 12 and a cell rewritten there; one step down on map 12 the fixed battle waits.
	 */
	@Test
	public void scriptTalksMovesJumpsFightsWarpsAndRewritesThenTheFixedBattle() throws Exception {
		newGame();
		float y = dq.puppets[2].posY;
		useTheHarp();
		until(() -> dq.battle.started, "the script's battle");
		assertEquals("the battle before the warp", 2, dq.map.mapId);
		assertTrue(shown + "", shown.contains(dq.gameData.getMapText()[12][0][0]));
		assertEquals("four cells up", y - 80, dq.puppets[2].posY, 0);
		assertTrue(dq.gameData.eventFlags[5]);
		assertEquals(0, dq.battle.monsterId);
		while (dq.battle.started) command(0);
		until(() -> dq.map.mapId == 12 && !dq.event.running, "the warp");
		assertEquals(368, dq.hero.tileX);
		assertEquals(272, dq.hero.tileY);
		assertEquals("a wall below", 1, dq.map.mapData[256 + (19 * dq.map.mapWidth + 23) * 4 + 3]);
		ui.until(() -> dq.battle.firstFrame, "the pad, half a second after the battle");
		dq.playerData.strength = 255;
		dq.playerData.recalcStatus();
		dq.playerData.hp = dq.playerData.maxHp = 999;
		play.walk(0, 1, 1);
		assertTrue(dq.battle.started);
		assertEquals(33, dq.battle.monsterId);
		while (dq.battle.started) command(0);
		assertTrue("won once", dq.gameData.flags[6]);
	}

	/** With flag 7 set the throne room's script ends the game: the ending, the staff roll, "the end", the title. */
	@Test
	public void endingOpcodeRunsTheEndingBackToTheTitle() throws Exception {
		newGame();
		dq.gameData.eventFlags[7] = true;
		useTheHarp();
		until(() -> dq.state == 3, "the ending");
		// the staff roll follows the ending music's clock: its 131 s pass at once
		until(() -> dq.ending.state[0] == 0x1e, "the staff roll");
		java.lang.reflect.Field start = Sound.class.getDeclaredField("channelStartTime");
		start.setAccessible(true);
		((long[]) start.get(dq.sound))[0] -= 146000;
		until(() -> dq.ending.state[0] > 0x28, "the end");
		until(() -> dq.state == 1, "the title");
		ui.open = dq.title.opening;
		ui.toTitle(); // the title menu, its music playing again
	}

	/** The log made by a new game, continued after the game starts again: the hero, the place; both save files agree. */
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
		ui.tapControl(0);
		ui.until(() -> ui.step() == 200, "the adventure-log list");
		ui.tapControl(10);
		ui.until(() -> dq.map.mapId == 2 && ui.onTheField(), "the first map");
		assertEquals("あさか", dq.playerData.name);
		assertEquals(176, dq.hero.tileX);
		assertEquals(192, dq.hero.tileY);
	}
}
