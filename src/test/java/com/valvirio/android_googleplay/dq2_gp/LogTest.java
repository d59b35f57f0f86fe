package com.valvirio.android_googleplay.dq2_gp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game 2's adventure log: a saved log continued or deleted, a suspend log resumed. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
	GameTest play = new GameTest();
	Dq2 dq2;
	Open log;

	@Before
	public void start() throws Exception {
		dq2 = StoryTest.newGame(play);
	}

	/** The game is saved into slot; it starts again and its title's menu is up. */
	void saveAndStartAgain(int slot) {
		dq2.playerData.gold = 77;
		dq2.dataFile.slot = slot;
		dq2.dataFile.save();
		dq2.restart();
		play.toTitleMenu();
		log = dq2.title.openPanel;
	}

	/** 冒険をする: the list of logs, then a tap on control. */
	void openLogsAndTap(int control) {
		play.tap(log.controls[0].getButton());
		assertTrue(play.framesUntil(() -> log.stepData[0] == 200, 100));
		play.frames(10);
		play.tap(log.controls[control].getButton());
	}

	@Test
	public void aSavedLogContinuesFromTheStartTownWithItsParty() {
		dq2.playerData.names[1] = "いう";
		dq2.playerData.names[2] = "うえ";
		saveAndStartAgain(0);
		dq2.playerData.gold = 0;
		openLogsAndTap(10);                                     // 冒険の書１
		assertTrue(play.framesUntil(() -> dq2.sceneState == 2, 300));
		play.frames(30);
		assertEquals(77, dq2.playerData.gold);
		assertArrayEquals("all three names read back", new String[] {"あい", "いう", "うえ"}, dq2.playerData.names);
		assertEquals(1592, dq2.player.tileX);
		assertEquals(1976, dq2.player.tileY);
	}

	@Test
	public void aContinuedLogKeepsItsOpenedChestAndStoryFlags() {
		GameData.MapObject chest = dq2.gameData.maps[0].chests[0];
		dq2.gameData.openChest(chest);                          // as a press in front of it does
		dq2.gameData.flags[200] = true;                         // as a spot's script does
		saveAndStartAgain(0);
		openLogsAndTap(10);                                     // 冒険の書１
		assertTrue(play.framesUntil(() -> dq2.sceneState == 2, 300));
		play.frames(30);
		assertTrue("the chest stays opened", dq2.gameData.chestOpened[chest.id]);
		assertFalse(dq2.gameData.maps[0].chests[0].visible);
		assertTrue(dq2.gameData.flags[200]);
	}

	@Test
	public void anEmptyRowOfTheLogsStartsNoGame() {
		saveAndStartAgain(0);
		openLogsAndTap(11);                                     // 冒険の書２, never saved
		play.frames(30);
		assertEquals(200, log.stepData[0]);
	}

	@Test
	public void aSuspendLogResumesWhereItWasAndIsUsedOnce() {
		dq2.player.tileY = 1960;
		saveAndStartAgain(3);
		play.tap(log.controls[1].getButton());                   // 中断した冒険をする
		assertTrue(play.framesUntil(() -> dq2.sceneState == 2, 300));
		play.frames(30);
		assertEquals(77, dq2.playerData.gold);
		assertEquals(1960, dq2.player.tileY);
		assertEquals("the suspend log is cleared", 0, dq2.dataFile.getStatus(3));
	}

	/** The log's answer stands in the window until a tap reads it on. */
	void readOn(String line) {
		assertTrue(line + " waits", play.framesUntil(() -> dq2.message.waitingInput, 60));
		play.frames(30);
		assertTrue(line, java.util.Arrays.stream(dq2.message.lineViews).anyMatch(v -> v.getText().startsWith(line)));
		play.tap(160, 100);
	}

	@Test
	public void aLogIsDeletedAfterYesAndSaysSoUntilATap() {
		saveAndStartAgain(0);
		openLogsAndTap(1);                                      // 冒険の書を消す
		assertTrue(play.framesUntil(() -> log.stepData[0] == 600, 50));
		play.frames(10);
		play.tap(log.controls[10].getButton());
		assertTrue("asked", play.framesUntil(() -> dq2.message.yesButton != null, 100));
		play.tap(dq2.message.yesButton.getButton());
		readOn("冒険の書を　消しました。");
		assertTrue(play.framesUntil(() -> log.stepData[0] == 200, 300));
		assertEquals(0, dq2.dataFile.getStatus(0));
	}

	/** In the log menu (冒険の書を移す on the list), a command, then two logs. */
	void fromLogToLog(int command, int from, int to) {
		assertTrue(play.framesUntil(() -> log.stepData[0] == 110, 300));
		play.tap(log.controls[command].getButton());
		play.frames(10);
		assertEquals("冒険の書を移す", log.controls[2].getLabel().getText());
		SLView last = log.controls[12].getButton();            // the list's third row, where a user's tap reaches it
		assertTrue("on screen", last.getWorldPosition().y + last.getWorldSize().y <= play.game.gameLoop.getHeight());
		play.tap(log.controls[10 + from].getButton());
		play.frames(10);
		play.tap(log.controls[10 + to].getButton());
	}

	@Test
	public void aLogIsCopiedThenMovedEachSayingSoUntilATap() {
		saveAndStartAgain(0);
		openLogsAndTap(3);                                      // 冒険の書を移す
		fromLogToLog(1, 0, 1);                                  // 冒険の書をうつす: 1 to 2
		readOn("冒険の書を　うつしました。");
		assertTrue(play.framesUntil(() -> log.stepData[0] == 110, 300));
		assertEquals("あい", dq2.dataFile.getName(1, 0));
		assertEquals(1, dq2.dataFile.getStatus(0));
		fromLogToLog(5, 1, 2);                                  // 冒険の書を移す: 2 to 3
		readOn("冒険の書を　移しました。");
		assertTrue(play.framesUntil(() -> log.stepData[0] == 110, 300));
		assertEquals(0, dq2.dataFile.getStatus(1));
		assertEquals("あい", dq2.dataFile.getName(2, 0));
		play.tap(log.controls[0].getButton());                   // 冒険をする from the log menu
		assertTrue(play.framesUntil(() -> log.stepData[0] == 200, 100));
		play.frames(10);
		play.tap(log.controls[11].getButton());                  // the emptied 冒険の書２
		play.frames(30);
		assertEquals("its empty row starts no game", 200, log.stepData[0]);
	}

	@Test
	public void theLogsOpenAgainAfterBackFromTheLogMenuRestartsTheTitle() {
		saveAndStartAgain(0);
		openLogsAndTap(3);                                      // 冒険の書を移す
		assertTrue(play.framesUntil(() -> log.stepData[0] == 110, 300));
		play.game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		play.toTitleMenu();                                     // the same Open is set up again
		play.tap(log.controls[0].getButton());                   // 冒険をする
		assertTrue(play.framesUntil(() -> log.stepData[0] == 200, 100));
	}
}
