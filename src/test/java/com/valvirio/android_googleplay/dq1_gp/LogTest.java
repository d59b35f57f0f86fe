package com.valvirio.android_googleplay.dq1_gp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
	}

	/** Plays until the picked log runs on its map. */
	void untilPlaying() {
		ui.until(ui::onTheField, "the log's map");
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
		ui.until(() -> ui.step() == 200, "the adventure-log list");
		ui.tapControl(1); // delete
		ui.until(() -> ui.step() == 600, "delete: choose a log");
		ui.tapControl(10); // the first log
		ui.answer(true);
		ui.until(() -> ui.step() == 200 && !dq.message.active, "the list again");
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
		ui.tap(160, 60); // the find's notice waits for a tap; the menu icon shows once it is closed
		play.watch(10);
	}

	/** Suspends the game (log 3) and plays on. */
	void suspend() {
		play.strategy(3); // ちゅうだん
		play.watch(30);
		ui.answer(true);
		play.watch(60);
		ui.answer(true); // and play on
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
		ui.until(() -> ui.step() == 200, "the adventure-log list");
		ui.tapControl(10); // the first log, as dq1_2.dat holds it
		untilPlaying();
		assertEquals("あさか", dq.player.name);
	}

	/** Writes the save file with one byte of a log's name changed, so that the log's checksum no longer matches. */
	void damage(String name, int log) throws Exception {
		byte[] bytes = file(name);
		bytes[log * 512 + 1 + 16 + 2]++;
		Files.write(new File(ui.game.getFilesDir(), name).toPath(), bytes);
	}

	@Test
	public void aLogDamagedInOneFileIsReadFromTheOther() throws Exception {
		damage("dq1.dat", 0);
		restart();
		ui.tapControl(0);
		ui.until(() -> ui.step() == 200, "the adventure-log list");
		assertEquals("as dq1_2.dat holds it", "あさか", dq.saveData.getName(0));
	}

	@Test
	public void aLogDamagedInBothFilesIsRefusedAndEmptiedInBoth() throws Exception {
		restart();
		logMenu(1);
		fromTo(0, 1); // a second log, so that the files hold a sound one beside the damaged
		damage("dq1.dat", 1);
		damage("dq1_2.dat", 1);
		restart();
		assertEquals(0, dq.saveData.getSlotState(1));
		assertEquals(1, dq.saveData.getSlotState(0));
		inStep();
	}

	@Test
	public void theKingsSaveCounterTakesItsGoldWindowAwayAtTheGoodbyeAndOnTheWayToTheTitle() throws Exception {
		play.walk(0, -1, 1); // before the king
		ui.tap(160, 200);
		play.watch(30);
		CUIView gold = dq.shop.bottomWindow;
		ui.answer(false); // no record
		ui.answer(true); // and travel on
		ui.until(() -> {
			if (dq.message.active) ui.tap(160, 60); // the goodbye
			return ui.onTheField();
		}, "the field again");
		assertFalse("the gold window after the goodbye", gold.hasParent());
		ui.tap(160, 200);
		play.watch(30);
		gold = dq.shop.bottomWindow;
		ui.answer(false); // no record
		ui.answer(false); // and travel no more
		ui.answer(true); // end without a record
		ui.until(() -> {
			if (dq.message.active) ui.tap(160, 60);
			return dq.state == 1;
		}, "the title");
		assertFalse("the gold window on the title", gold.hasParent());
	}

	/** From the title menu through the log list's third button to the log menu, whose row is picked. */
	void logMenu(int row) {
		ui.tapControl(0);
		ui.until(() -> ui.step() == 200, "the adventure-log list");
		ui.tapControl(3); // 冒険の書を移す
		ui.until(() -> ui.step() == 110, "the log menu");
		ui.tapControl(row);
		ui.until(() -> ui.step() != 110, "the list of logs");
	}

	/** In the copy or move list, the log from and the log to, then any message is closed, back to the log menu. */
	void fromTo(int from, int to) {
		ui.tapControl(10 + from);
		ui.until(() -> ui.open.stepState[1] == 10, "the log to");
		ui.tapControl(10 + to);
		ui.until(() -> {
			if (dq.message.active) ui.tap(160, 60);
			return ui.step() == 110 && !dq.message.active;
		}, "the log menu again");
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
	public void theLogMenuOpensAfterReturningToTheTitleFromTheGame() {
		play.strategy(6); // タイトルに戻る
		play.watch(30);
		ui.answer(true);
		play.untilTitle();
		ui.open = dq.title.opening; // the game's views, its pad too, are gone with the title built again
		ui.toTitle();
		logMenu(1);
		assertEquals("the copy list", 300, ui.step());
	}

	@Test
	public void moveALogLeavesItsSlotEmpty() throws Exception {
		restart();
		logMenu(1);
		fromTo(0, 1);
		ui.tapControl(4); // いどう, with two logs
		ui.until(() -> ui.step() == 700, "the move list");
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
