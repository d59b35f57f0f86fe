package com.valvirio.android_googleplay.dq1_gp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Game 1's adventure logs on the title menu: copy, move, delete, the suspended game and the autosave, a damaged file. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
	final PlayTest play = new PlayTest();
	GameTest ui;
	Dq1 dq;

	/** A new log named あさか in the first slot, played up to the first map. */
	@Before
	public void newLog() {
		play.newGame();
		ui = play.g;
		dq = play.dq;
	}

	/** The app is started again from its icon, up to the title menu. */
	void restart() {
		ui.game.finish();
		ui.start();
		dq = ui.dq;
		ui.toTitle();
		for (int i = 0; i < 300 && ui.open.controls[0] == null; i++) ui.frames(1);
	}

	/** Plays until the picked log runs on its map. */
	void untilPlaying() {
		for (int i = 0; i < 1000 && dq.state != 2; i++) ui.frames(1);
		ui.frames(30);
		assertEquals(2, dq.state);
	}

	byte[] file(String name) throws Exception {
		return Files.readAllBytes(new File(ui.game.getFilesDir(), name).toPath());
	}

	/** Both save files hold the same bytes. */
	void inStep() throws Exception {
		assertArrayEquals("dq1.dat and dq1_2.dat", file("dq1.dat"), file("dq1_2.dat"));
	}

	@Test
	public void deleteALogAsksThenEmptiesItInBothFiles() throws Exception {
		restart();
		ui.tapControl(0); // the adventure logs
		ui.frames(40);
		ui.tapControl(1); // delete
		ui.frames(10);
		ui.tapControl(10); // the first log
		ui.frames(30);
		ui.tap(dq.message.yesButton.getMainView());
		ui.frames(60);
		assertEquals(200, ui.step());
		assertEquals(0, dq.saveData.getSlotState(0));
		inStep();
	}

	@Test
	public void theSuspendedGameResumesWhereItStopped() throws Exception {
		play.walk(0, 1, 2);
		suspend();
		float y = dq.hero.worldY;
		restart();
		ui.tapControl(1); // 中断した冒険をする
		untilPlaying();
		assertEquals("あさか", dq.player.name);
		assertEquals(2, dq.map.mapId);
		assertEquals(y, dq.hero.worldY, 0);
	}

	/** Opens the town's chest that holds the key, which changes what a save holds. */
	void openTheChest() throws Exception {
		play.toTown();
		play.walk(-1, 0, 9);
		play.walk(0, 1, 6);
		play.walk(-1, 0, 2); // beside the chest
		ui.tap(160, 200);
		play.watch(40);
	}

	/** Suspends the game (log 3) and plays on. */
	void suspend() {
		play.strategy(3); // ちゅうだん
		play.watch(30);
		ui.tap(dq.message.yesButton.getMainView());
		play.watch(60);
		ui.tap(dq.message.yesButton.getMainView()); // and play on
		play.watch(30);
	}

	@Test
	public void theAutosaveOfAnOpenedChestResumes() throws Exception {
		openTheChest();
		float x = dq.hero.worldX, y = dq.hero.worldY;
		restart();
		ui.tapControl(2); // オートセーブから再開する
		untilPlaying();
		assertEquals(1, dq.map.mapId);
		assertEquals(x, dq.hero.worldX, 0);
		assertEquals(y, dq.hero.worldY, 0);
		assertEquals("the key from the chest", 22, dq.player.items[0]);
	}

	@Test
	public void aFileWhoseLogLostItsMarkIsPassedOverForTheOther() throws Exception {
		byte[] damaged = file("dq1.dat");
		damaged[1] = 0; // the first log's mark 0x38
		Files.write(new File(ui.game.getFilesDir(), "dq1.dat").toPath(), damaged);
		restart();
		ui.tapControl(0);
		ui.frames(40);
		ui.tapControl(10); // the first log, as dq1_2.dat holds it
		untilPlaying();
		assertEquals("あさか", dq.player.name);
	}

	/** From the title menu through the log list's third button to the log menu, whose row is picked. */
	void logMenu(int row) {
		ui.tapControl(0);
		ui.frames(40);
		ui.tapControl(3); // 冒険の書を移す
		ui.frames(10);
		ui.tapControl(row);
		ui.frames(10);
	}

	/** In the copy or move list, the log from and the log to, then the message closes. */
	void fromTo(int from, int to) {
		ui.tapControl(10 + from);
		ui.frames(10);
		ui.tapControl(10 + to);
		ui.frames(10);
		for (int i = 0; i < 10 && dq.message.active; i++) ui.tap(160, 60);
		ui.frames(30);
	}

	@Test
	public void copyALogIntoAnEmptySlot() throws Exception {
		restart();
		logMenu(1); // うつす
		fromTo(0, 1);
		assertEquals("the log menu again", 110, ui.step());
		assertEquals("あさか", dq.saveData.getName(1));
		assertEquals(1, dq.saveData.getSlotState(0));
		inStep();
	}

	@Test
	public void moveALogLeavesItsSlotEmpty() throws Exception {
		restart();
		logMenu(1);
		fromTo(0, 1);
		ui.tapControl(4); // いどう, with two logs
		ui.frames(10);
		fromTo(1, 2);
		assertEquals("あさか", dq.saveData.getName(2));
		assertEquals(0, dq.saveData.getSlotState(1));
		assertEquals(1, dq.saveData.getSlotState(0));
		inStep();
	}

	@Test
	public void aSaveToALogClearsTheAutosave() throws Exception {
		openTheChest();
		assertEquals("the autosave", 1, dq.saveData.getSlotState(4));
		suspend();
		assertEquals(0, dq.saveData.getSlotState(4));
		inStep();
	}
}
