package com.valvirio.android_googleplay.dq2_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game 2's services a person's text opens: bank, church, lottery reels, a found item's swap, fortune, renaming. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	final GameTest play = new GameTest();
	Dq2 dq2;

	@Before
	public void start() throws Exception {
		dq2 = StoryTest.newGame(play);
	}

	/** What talking to a person of kind row on map 0 does (GameData.talkTo): their text runs. */
	void talk(int row) {
		dq2.message.showGroupText(dq2.gameData.mapMessages, 0, row, 0, false);
		play.frames(5);
	}

	/** Frames (a tap now and then to read on) until the shop shows the button or closes. */
	boolean until(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			if (dq2.message.busy && dq2.message.waitingInput && dq2.message.yesButton == null) {
				play.tap(160, 200);
			}
			play.frames(3);
		}
		return done.getAsBoolean();
	}

	@Test
	public void theBankTakesTwoThousandGoldOnTheDials() {
		dq2.playerData.gold = 2500;
		talk(10);
		Shop shop = dq2.shop;
		assertTrue("the bank opens", until(() -> shop.active && shop.menuButtons[0] != null));
		play.tap(shop.menuButtons[0].getButton());               // あずける
		assertTrue(until(() -> shop.state[0] == 200 && shop.menuButtons[0] != null));
		play.tap(shop.menuButtons[0].getButton());               // おかね
		assertTrue(until(() -> shop.state[0] == 300 && shop.state[1] == 10));
		play.tap(shop.controls[4].getButton());                  // さいだい: 2 thousand
		play.tap(shop.controls[3].getButton());                  // けってい
		assertTrue(until(() -> shop.state[0] == 100));
		assertEquals(2, dq2.playerData.bankDeposit);
		assertEquals(500, dq2.playerData.gold);
	}
}
