package com.valvirio.android_googleplay.dq2_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game 2's story: the map's event script and the codes of its text, the epilogue and the ending. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {
	final FieldTest field = new FieldTest();
	GameTest play;
	Dq2 dq2;

	/** A new game on the world map (GameTest's steps); StoryTest and LogTest begin here. */
	static Dq2 newGame(GameTest play) throws Exception {
		play.start();
		play.newGame();
		return play.dq2;
	}

	@Before
	public void start() throws Exception {
		field.start();
		play = field.play;
		dq2 = field.dq2;
	}

	/**
	 * The hero stands above the spot south of the revive point that runs map 0's script block (entry 3) block
	 * (8 a member joins, 9 the event battle, 2 asks, 5 ends the story) and examines it with a press.
	 */
	void examineSpecial(int block) throws Exception {
		for (GameData.MapObject spot : dq2.gameData.maps[0].specials) {
			if (spot.param == block && spot.x == 1560) field.standAt(spot.x, spot.y - 16);
		}
		field.press();
	}

	void runSpecialUpToTheQuestion() throws Exception {
		examineSpecial(2);
		assertTrue("the question is asked", play.framesUntil(() -> dq2.message.yesButton != null, 400));
		assertTrue("flag 200 set by the script, 201 by its text", dq2.gameData.flags[200] && dq2.gameData.flags[201]);
	}

	@Test
	public void theSpecialsScriptAsksAndYesPaysForMusicItemsHpMpShakeAndFlash() throws Exception {
		dq2.playerData.gold = 25;
		dq2.playerData.hp[0] = 1;
		dq2.playerData.mp[1] = 0;
		dq2.sound.playBgm(5);                                   // the field's music, which the archive lacks, as a won battle's end plays it
		runSpecialUpToTheQuestion();
		play.tap(dq2.message.yesButton.getButton());
		assertTrue("the flash runs", play.framesUntil(() -> dq2.effectFrames > 0, 200));
		assertEquals("the text's music", 7, dq2.sound.currentBgm);
		assertTrue("the screen shakes", dq2.map.shakeX > 0 || dq2.map.shakeY > 0);
		assertEquals("ten gold paid", 15, dq2.playerData.gold);
		assertEquals(dq2.playerData.maxHp[0], dq2.playerData.hp[0]);
		assertEquals(6, dq2.playerData.mp[1]);
		assertTrue("item 5 given", dq2.playerData.hasItem(0, 5));
		assertFalse("item 18 taken", dq2.playerData.hasItem(0, 18));
		assertTrue("the script ends", play.framesUntil(() -> !dq2.event.running, 400));
		assertFalse(dq2.gameData.flags[200] || dq2.gameData.flags[201]);
		assertEquals("the text's sound", 2, dq2.sound.channels[7].soundIndex);
		assertEquals("then the script's own music", 1, dq2.sound.channels[0].soundIndex);
		assertEquals("and sound", 2, dq2.sound.channels[4].soundIndex);
	}

	@Test
	public void theQuestionOpensAFreshPageOverTheLinesABattleLeft() throws Exception {
		dq2.message.showText("Ａ[ret]Ｂ[ret]Ｃ");                // a won battle's last lines, left in the closed window
		assertTrue(play.framesUntil(() -> !dq2.message.busy, 400));
		runSpecialUpToTheQuestion();
		for (SLTextView line : dq2.message.lineViews) {
			assertFalse("only the question shows", line.getText().matches(".*[ＡＢＣ].*"));
		}
	}

	@Test
	public void noOrTooLittleGoldTakesTheirOwnLines() throws Exception {
		runSpecialUpToTheQuestion();
		play.tap(dq2.message.noButton.getButton());
		assertTrue("no's line waits to be read", play.framesUntil(() -> dq2.message.waitingInput, 100));
		field.readOn();
		assertTrue("nothing given", dq2.playerData.hasItem(0, 18));
		dq2.playerData.gold = 5;
		dq2.gameData.specialUsed[2] = false;                     // the spot acts once a game; here it asks again
		runSpecialUpToTheQuestion();
		play.tap(dq2.message.yesButton.getButton());
		field.readOn();
		assertEquals("the gold stays", 5, dq2.playerData.gold);
		assertTrue(dq2.playerData.hasItem(0, 18));
		assertEquals("the refusal stands below the question", "おかねが　たりない。", dq2.message.lineViews[1].getText());
	}

	@Test
	public void theLastScriptOpensTheEpilogueThenTheEndingAndTheTitle() throws Exception {
		examineSpecial(5);
		assertTrue("the epilogue", play.framesUntil(() -> dq2.shop.active && (dq2.shop.mode & 0xf000) == 0x8000, 100));
		assertTrue("its pages end in the ending", play.framesUntil(() -> dq2.sceneState == 3, 3000));
		assertTrue("the ending's pages, the credits, the closing page and the last picture end in the title",
				play.framesUntil(() -> dq2.sceneState == 1, 12000));
		play.newGame();
		assertEquals("a new game after the ending stays on the field", 2, dq2.sceneState);
	}

	@Test
	public void theSpotsBelowTheRevivePointJoinTheSecondMemberThenStartTheEventBattle() throws Exception {
		examineSpecial(8);
		assertTrue("the second member joins", dq2.playerData.inParty[1]);
		field.readOn();
		assertTrue("a herb and holy water", dq2.playerData.hasItem(0, 36) && dq2.playerData.hasItem(0, 38));
		examineSpecial(9);
		assertTrue(play.framesUntil(() -> dq2.battle.active, 100));
		assertEquals("the event battle of commandTable row 2", 2, dq2.battle.eventId);
	}
}
