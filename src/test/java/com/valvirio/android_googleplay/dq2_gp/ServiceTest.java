/*
 * Runs game 2's services in a fresh game: the hero is placed on a row of tiles facing a person,
 * and a press held longer than a tap opens that person's text. The until helper then steps frames,
 * tapping to read on through any line that waits with no yes button. The tests tap the shop's
 * menuButtons and controls as they appear. They assert on shop.state, the message window's lines
 * and the party's gold, items, hp, names and flags. All helpers share the one GameTest player and
 * the Dq2 that start() creates through it.
 */
package com.valvirio.android_googleplay.dq2_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game 2's services a person's text opens: bank, church, lottery reels, a found item's swap, fortune, renaming. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * This one GameTest sends every frame, touch and tap these helpers make; start() builds the
	 * new game through it.
	 */
	final GameTest play = new GameTest();
	Dq2 dq2;

	@Before
	public void start() throws Exception {
		// JUnit makes a new instance for each test, so the gold, items, flags and names one test
		// sets never reach another.
		dq2 = StoryTest.newGame(play);
	}

	/** Stands the hero north of the person of kind row, facing them, and presses: the person's text runs. */
	void talk(int row) throws InterruptedException {
		// Rows are 80 units apart from x 3040: row 10 presses at 3040, row 11 at 3120, row 12 at
		// 3200 and row 15 at 3440.
		pressAt(3040 + 80 * (row - 10));
	}

	/** Stands the hero at (x, 2400) facing south and presses on what is in front. */
	void pressAt(int x) throws InterruptedException {
		dq2.map.placePlayer(x, 2400, 0);
		play.frames(5);
		// The press lands at screen point (160, 200), the same point until taps to read on. Down
		// and up are split by a real sleep, not frames, so the press is measured in wall time.
		play.touch(MotionEvent.ACTION_DOWN, 160, 200);
		play.frames(2);
		Thread.sleep(220);                                       // held past a tap
		play.touch(MotionEvent.ACTION_UP, 160, 200);
		// The frames after release give the loop updates in which to open the person's text before
		// the caller starts waiting.
		play.frames(5);
	}

	/** Frames (a tap now and then to read on) until the shop shows the button or closes. */
	boolean until(java.util.function.BooleanSupplier done) {
		// At most 100 rounds of 3 frames, about 300 frames. A condition never met returns false
		// instead of hanging, and the callers' assertTrue turns that into a failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			// Only a line that waits for input and offers no yes button is read on. A yes/no
			// question stays open for yes() or a noButton tap to answer.
			if (dq2.message.busy && dq2.message.waitingInput && dq2.message.yesButton == null) {
				play.tap(160, 200);
			}
			play.frames(3);
		}
		// Checked once more, so a condition met during the last round still counts.
		return done.getAsBoolean();
	}

	/** Opens the bank and picks あずける, then its button kind (0 おかね, 1 どうぐ). */
	Shop deposit(int kind) throws InterruptedException {
		talk(10);
		Shop shop = dq2.shop;
		// menuButtons entries are null until the shop builds them, so the wait must see the first
		// one before it is tapped.
		assertTrue("the bank opens", until(() -> shop.active && shop.menuButtons[0] != null));
		play.tap(shop.menuButtons[0].getButton());               // あずける
		// After the first pick the test waits for state[0] 200 and for the chosen kind's button,
		// since it can still be null.
		assertTrue(until(() -> shop.state[0] == 200 && shop.menuButtons[kind] != null));
		play.tap(shop.menuButtons[kind].getButton());
		return shop;
	}

	/** The question is asked: yes. */
	void yes() {
		// Fails the test if no question appears within until's limit.
		assertTrue(until(() -> dq2.message.yesButton != null));
		play.tap(dq2.message.yesButton.getButton());
	}

	@Test
	public void theBankTakesTwoThousandGoldOnTheDials() throws Exception {
		// With 2500 gold, the maximum puts 2 on the thousands dial, so 500 stays in the bag and
		// bankDeposit reads 2.
		dq2.playerData.gold = 2500;
		Shop shop = deposit(0);                                  // おかね
		// The dials can be used only once the shop reports state[0] 300 and state[1] 10.
		assertTrue(until(() -> shop.state[0] == 300 && shop.state[1] == 10));
		play.tap(shop.controls[4].getButton());                  // さいだい: 2 thousand
		play.tap(shop.controls[3].getButton());                  // けってい
		assertTrue(until(() -> shop.state[0] == 100));
		assertEquals(2, dq2.playerData.bankDeposit);
		assertEquals(500, dq2.playerData.gold);
	}

	@Test
	public void theBanksThousandsDialTurnsUpByTheArrowAboveIt() throws Exception {
		dq2.playerData.gold = 2500;
		Shop shop = deposit(0);                                  // おかね
		assertTrue(until(() -> shop.state[0] == 300 && shop.state[1] == 10));
		// Each tap 10 px above the dial's top centre hits its arrow and raises it by one. Two taps
		// give 2 thousand, the same result the maximum control gives in the test above.
		SLRect dial = shop.controls[1].getButton().bounds;       // the second dial, thousands
		for (int i = 0; i < 2; i++) {
			play.tap((dial.left + dial.right) / 2, dial.top - 10);
		}
		play.tap(shop.controls[3].getButton());                  // けってい
		assertTrue(until(() -> shop.state[0] == 100));
		assertEquals(2, dq2.playerData.bankDeposit);
		assertEquals(500, dq2.playerData.gold);
	}

	@Test
	public void theBanksDialsAtZeroAnswerWithALineThatWaitsToBeRead() throws Exception {
		Shop shop = deposit(0);                                  // おかね, with a new game's 0 gold
		assertTrue(until(() -> shop.state[0] == 300 && shop.state[1] == 10));
		play.tap(shop.controls[3].getButton());                  // けってい at 0
		// Confirming with every dial at 0 takes no gold; the shop answers with a line that waits.
		assertTrue("line 29 waits", play.framesUntil(() -> dq2.message.waitingInput, 60));
		// Any line view of the window may hold the answer, so all of them are searched for the
		// ぎんこう29 prefix.
		assertTrue(java.util.Arrays.stream(dq2.message.lineViews).anyMatch(v -> v.getText().startsWith("ぎんこう29")));
	}

	@Test
	public void theChestsEastOfTheSpotsHoldWhatTheShopBuysForTheBanksThousand() throws Exception {
		// Presses at x 3760, 3840 and 3920, each followed by reading until the window is no longer
		// busy.
		for (int x = 3760; x <= 3920; x += 80) {
			pressAt(x);
			assertTrue(until(() -> !dq2.message.busy));
		}
		int worth = 0;
		// Items with the EQUIPPED bit add nothing; each other item adds its sellPrice. The finds
		// must total at least 1000, the bank's thousand.
		for (int item : dq2.playerData.inventory[0]) worth += (item & PlayerData.EQUIPPED) != 0 ? 0 : GameData.items[item].sellPrice;
		assertTrue("three finds sell for " + worth, worth >= 1000);
	}

	@Test
	public void theBanksAndTheChurchsGoodbyeWaitsForTheTapThatReadsItAndTheyStayClosed() throws Exception {
		// Row 10 and then row 11 go through the same goodbye.
		for (int row = 10; row <= 11; row++) {
			talk(row);
			Shop shop = dq2.shop;
			assertTrue(until(() -> shop.active && shop.state[0] == 100 && shop.menuButtons[0] != null));
			// Back goes straight to the game's key handler, as a device's Back key would.
			play.game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue("the goodbye waits", play.framesUntil(() -> dq2.message.waitingInput, 30));
			assertTrue(until(() -> !dq2.message.busy));          // a tap reads it
			// Ten more frames give a shop reopened by the same reading tap time to show as active.
			play.frames(10);
			assertFalse("the tap that reads it talks to no one", shop.active);
		}
	}

	@Test
	public void theBankStoresAnItemFromItsListOnTheScreenAndListsItBack() throws Exception {
		// Item 36 lies behind the sword (item 18) in the bag. Once the sword is stored, the herb
		// moves up to slot 0, which the check on items[0][0] relies on.
		dq2.playerData.addItem(0, 36);                         // a herb beside the sword: the bank asks for another
		Shop shop = deposit(1);                                  // どうぐ
		assertTrue(until(() -> shop.state[0] == 400 && shop.state[1] == 210));
		SLView sword = shop.controls[0].getButton();
		// A world y under 470 means the list row was laid out where a tap can reach it.
		assertTrue("the list lies on the screen", sword.getWorldPosition().y < 470);
		// As in the swap test, the first tap on a row shows it and the second picks it.
		play.tap(sword);
		play.tap(sword);
		assertTrue(until(() -> dq2.playerData.storedItems[18] == 1));
		assertEquals("gone from the bag", 36, dq2.playerData.items[0][0]);
		assertTrue("another?", until(() -> dq2.message.noButton != null));
		play.tap(dq2.message.noButton.getButton());
		// No to storing another returns to the top menu, state[0] 100, where ひきだす is button 1.
		assertTrue(until(() -> shop.state[0] == 100 && shop.menuButtons[1] != null));
		play.tap(shop.menuButtons[1].getButton());               // ひきだす
		assertTrue(until(() -> shop.state[0] == 500 && shop.menuButtons[1] != null));
		play.tap(shop.menuButtons[1].getButton());               // どうぐ: the stored list
		assertTrue(until(() -> shop.state[0] == 700 && shop.state[1] == 10));
	}

	@Test
	public void theChurchRevivesForFiveGoldALevelWhenAnsweredYes() throws Exception {
		PlayerData party = dq2.playerData;
		party.gold = 100;
		// The hero is dead with 0 mp. Reviving must fill both to their maxima for 5 gold a level;
		// at level 1, 100 gold leaves 95.
		party.hp[0] = 0;
		party.mp[0] = 0;
		talk(11);
		Shop shop = dq2.shop;
		assertTrue("the church opens", until(() -> shop.active && shop.menuButtons[2] != null));
		play.tap(shop.menuButtons[2].getButton());               // いきかえらせる
		yes();
		assertTrue(until(() -> shop.state[0] == 100));
		assertEquals(100 - 5 * party.levels[0], party.gold);
		assertEquals(party.maxHp[0], party.hp[0]);
		assertEquals(party.maxMp[0], party.mp[0]);
	}

	@Test
	public void theChurchsAnswerToAPickForAHealthyMemberWaitsToBeRead() throws Exception {
		talk(11);
		Shop shop = dq2.shop;
		assertTrue(until(() -> shop.active && shop.menuButtons[0] != null));
		play.tap(shop.menuButtons[0].getButton());               // どくのちりょう: the hero is not poisoned
		assertTrue("line 8 waits", play.framesUntil(() -> dq2.message.waitingInput, 30));
		assertTrue(java.util.Arrays.stream(dq2.message.lineViews).anyMatch(v -> v.getText().startsWith("きょうかい8")));
		// A tap at (160, 240) reads the waiting line before the next pick is made.
		play.tap(160, 240);
		assertTrue(until(() -> shop.menuButtons[1] != null && !dq2.message.busy));
		play.tap(shop.menuButtons[1].getButton());               // のろいをとく: the window was cleared, so its line stands on the top row
		assertTrue(play.framesUntil(() -> dq2.message.waitingInput, 30));
		assertTrue(java.util.Arrays.stream(dq2.message.lineViews).anyMatch(v -> v.getText().startsWith("きょうかい9") && v.getPosition().y == 9));
	}

	@Test
	public void theChurchRefusesWhenTheGoldIsShort() throws Exception {
		PlayerData party = dq2.playerData;
		// With no gold, yes is answered, but the shop returns to state[0] 100 with the hero's hp
		// and the gold unchanged.
		party.gold = 0;
		party.hp[0] = 0;
		talk(11);
		Shop shop = dq2.shop;
		assertTrue(until(() -> shop.active && shop.menuButtons[2] != null));
		play.tap(shop.menuButtons[2].getButton());
		yes();
		assertTrue(until(() -> shop.state[0] == 100));
		assertEquals("the hero stays down", 0, party.hp[0]);
		assertEquals(0, party.gold);
	}

	@Test
	public void theLotteryTakesATicketAndThreeTapsStopTheReels() throws Exception {
		PlayerData party = dq2.playerData;
		// Item 41 is the ticket that the first yes takes.
		party.addItem(0, 41);
		talk(12);
		Shop shop = dq2.shop;
		yes();
		assertFalse("the ticket is taken", party.hasItem(0, 41));
		yes();
		assertTrue("the reels spin", until(() -> shop.state[0] == 300));
		for (int reel = 0; reel < 3; reel++) {
			// Copied into an effectively final local so the lambda can read this round's reel
			// number.
			int next = reel;
			assertTrue("a tap is taken once the reel before slows under 150",
					play.framesUntil(() -> next == 0 || shop.reelSpeed[next - 1] < 150, 300));
			// state[1] counts the stopped reels. Up to 30 taps at (160, 300) are sent until it
			// moves past this reel, since a tap before the reel can stop has no effect.
			for (int i = 0; i < 30 && shop.state[1] == reel; i++) {
				play.tap(160, 300);
			}
		}
		assertEquals("three taps stop the three reels", 3, shop.state[1]);
		assertTrue("the outcome waits to be read", play.framesUntil(() -> dq2.message.waitKey, 300));
		assertTrue("they stop and the shop closes", until(() -> !shop.active));
	}

	@Test
	public void aHeldTapOnTheReelsOverThePadsSecondPlaceWalksNoOne() throws Exception {
		dq2.keyView.setLocation(APP.getConfig().padPositions[1]);  // the options' second pad place: 130,400, its circle over the reels
		dq2.playerData.addItem(0, 41);
		talk(12);
		Shop shop = dq2.shop;
		yes();
		yes();
		assertTrue("the reels spin", until(() -> shop.state[0] == 300));
		// The hold falls inside the pad's circle; the hero's tileY must stay at its placed 2400.
		play.hold(160, 300);
		assertEquals("the hero stays before the reels", 2400, dq2.player.tileY);
	}

	@Test
	public void withoutATicketTheReelsDoNotTurnAndTheRefusalWaitsToBeRead() throws Exception {
		talk(12);
		Shop shop = dq2.shop;
		yes();
		assertTrue("line 1 waits", play.framesUntil(() -> dq2.message.waitingInput, 30));
		assertTrue(java.util.Arrays.stream(dq2.message.lineViews).anyMatch(v -> v.getText().startsWith("ふくびき1")));
		assertTrue(until(() -> !shop.active));
		// The sum is 0 only when no reel position advanced.
		assertEquals("no reel was started", 0, shop.reelPos[0] + shop.reelPos[1] + shop.reelPos[2]);
	}

	@Test
	public void aFoundTicketTakesThePlaceOfTheItemDroppedForIt() throws Exception {
		PlayerData party = dq2.playerData;
		party.addItem(0, 36);
		talk(13);
		Shop shop = dq2.shop;
		yes();
		// The list of the hero's items is ready at state[0] 200 and state[1] 10; control 1 is the
		// herb.
		assertTrue("the hero's items are listed", until(() -> shop.state[0] == 200 && shop.state[1] == 10));
		play.tap(shop.controls[1].getButton());                  // the herb: its description
		play.tap(shop.controls[1].getButton());                  // a second tap picks it
		yes();
		assertTrue(until(() -> !shop.active));
		assertFalse("the herb is dropped", party.hasItem(0, 36));
		assertTrue("the ticket is carried", party.hasItem(0, 41));
		assertTrue("the sword stays", party.hasItem(0, 18));
	}

	@Test
	public void theFortuneTellerSkipsTheFortunesAlreadyCome() throws Exception {
		// Flags 30 and 31 are set first. Afterwards flags 220 and 221 must stay clear and exactly
		// one of 222 and 223 must be set.
		dq2.gameData.flags[31] = true;
		dq2.gameData.flags[30] = true;
		talk(14);
		until(() -> !dq2.message.busy);
		assertFalse(dq2.gameData.flags[220] || dq2.gameData.flags[221]);
		assertTrue("fortune 2 or 3, the first two not yet told", dq2.gameData.flags[222] != dq2.gameData.flags[223]);
	}

	@Test
	public void theScriptsNameInputRenamesTheSecondMember() throws Exception {
		talk(15);
		assertTrue(play.framesUntil(() -> dq2.message.nameInputActive, 100));
		// Screen points of the name keyboard's あ key and its finish key. The name must land in
		// names[1], not the hero's names[0].
		play.tap(34, 127);                                       // あ
		play.tap(160, 403);                                      // おわる
		assertTrue(play.framesUntil(() -> !dq2.message.nameInputActive, 20));
		assertEquals("あ", dq2.playerData.names[1]);
	}
}
