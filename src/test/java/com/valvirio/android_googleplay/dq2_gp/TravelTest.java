package com.valvirio.android_googleplay.dq2_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game 2's field beyond its things: the sell shop, stairs and warps, the inn in the room below them, damage cells, the ship. */
@RunWith(RobolectricTestRunner.class)
public class TravelTest {
	/** The field as FieldTest sets it up, with its stand, press, read and pick helpers. */
	final FieldTest field = new FieldTest();
	/** Or the game as BattleTest starts it, with its pad walk; a test starts one of the two. */
	final BattleTest walk = new BattleTest();
	Dq2 dq2;

	/** Starts a new game and stands the hero at (x, y) (16-unit grid) on the world map, with no monsters on the way. */
	void walkFrom(int x, int y) throws Exception {
		walk.start();
		dq2 = walk.dq2;
		dq2.gameData.flags[1] = false;
		dq2.map.placePlayer(x, y, 3);
		walk.g.frames(5);
	}

	@Test
	public void aStepOnTheStairsLoadsTheOtherMapAtItsPoint() throws Exception {
		walkFrom(2400, 2576);
		assertTrue(walk.walkUntil(0, -100, () -> dq2.map.mapId == 1, 300));
		assertTrue(walk.g.framesUntil(() -> !dq2.map.triggeredEvent, 120));
		assertEquals("the room's 16 columns", 16, dq2.map.mapWidth);
		assertEquals(128, dq2.player.tileX);
		assertEquals(128, dq2.player.tileY);
	}

	@Test
	public void theRoomsEastColumnFliesThePartyOutAndTheShipIsMooredByTheLanding() throws Exception {
		walkFrom(2400, 2576);
		dq2.gameData.flags[6] = true;                            // the ship is the party's
		dq2.gameData.flags[1] = true;                            // monsters roam, but none in the room
		assertTrue(walk.walkUntil(0, -100, () -> dq2.map.mapId == 1, 300));
		assertTrue(walk.g.framesUntil(() -> !dq2.map.triggeredEvent, 120));
		assertTrue("a step onto the east column flies out", walk.walkUntil(100, 0, () -> dq2.map.mapId == 0, 600));
		assertTrue(walk.g.framesUntil(() -> !dq2.map.eventRunning, 600));
		assertEquals(3440, dq2.player.tileX);
		assertEquals(2480, dq2.player.tileY);
		assertEquals("the ship lies in the pond by the landing", 221 * 20, dq2.playerData.shipX);
		assertEquals(159 * 20, dq2.playerData.shipY);
	}

	/** A new game takes the stairs to the room below, whose innkeeper stands two cells south of the stairs' point; a step south and a press held past a tap open the inn. */
	void talkToTheInnkeeper() throws Exception {
		walkFrom(2400, 2576);
		assertTrue(walk.walkUntil(0, -100, () -> dq2.map.mapId == 1, 300));
		assertTrue(walk.g.framesUntil(() -> !dq2.map.triggeredEvent, 120));
		walk.walkUntil(0, 100, () -> false, 40);                  // south until the innkeeper stops him
		walk.g.frames(20);
		assertEquals("a cell north of the innkeeper", 144, dq2.player.tileY);
		assertEquals(128, dq2.player.tileX);
		walk.g.touch(MotionEvent.ACTION_DOWN, 160, 200);
		walk.g.frames(2);
		Thread.sleep(220);
		walk.g.touch(MotionEvent.ACTION_UP, 160, 200);
		walk.g.frames(10);
		assertTrue("the innkeeper's [shop:20480] opens the inn", dq2.shop.active && (dq2.shop.mode & 0xf000) == 0x5000);
	}

	/** Frames until the inn's question is up, then yes. */
	void yesToTheInn() {
		assertTrue(walk.g.framesUntil(() -> dq2.message.yesButton != null, 300));
		walk.g.tap(dq2.message.yesButton.getButton());
	}

	/** Whether a line of the message window starts with text. */
	boolean says(String text) {
		for (SLTextView line : dq2.message.lineViews) {
			if (line != null && line.getText() != null && line.getText().startsWith(text)) return true;
		}
		return false;
	}

	/** Reads on until the inn closes. */
	void untilTheInnCloses() {
		for (int i = 0; i < 300 && dq2.shop.active; i++) {
			if (dq2.message.waitKey) {
				walk.g.tap(160, 200);
			}
			walk.g.frames(3);
		}
		assertFalse(dq2.shop.active);
	}

	@Test
	public void theInnInTheRoomAsksThreeGoldAMemberAndRefusesAPartyShortOfIt() throws Exception {
		talkToTheInnkeeper();
		PlayerData party = dq2.playerData;
		assertTrue(walk.g.framesUntil(() -> dq2.message.yesButton != null, 100));
		String asked = dq2.message.lineViews[0].getText();
		assertTrue("the night's price: 3 gold for the lone hero, " + asked, asked.startsWith("ひとばん　3ゴールド"));
		party.hp[0] = 3;
		party.gold = 2;
		yesToTheInn();
		assertTrue("the refusal", walk.g.framesUntil(() -> says("おかねが　たりないようですね。"), 100));
		untilTheInnCloses();
		assertEquals("no gold taken", 2, party.gold);
		assertEquals("and no rest", 3, party.hp[0]);
	}

	@Test
	public void theInnTakesItsPriceRestoresThePartyAndSavesTheLog() throws Exception {
		talkToTheInnkeeper();
		PlayerData party = dq2.playerData;
		dq2.dataFile.slot = 1;
		party.hp[0] = 3;
		party.gold = 10;
		yesToTheInn();
		untilTheInnCloses();
		assertEquals("3 gold for the night", 7, party.gold);
		assertEquals(party.maxHp[0], party.hp[0]);
		party.hp[0] = 1;
		dq2.dataFile.loadGame();
		assertEquals("the morning's autosave holds the rested hero", party.maxHp[0], party.hp[0]);
	}

	@Test
	public void aStepInTheSwampCostsOneHp() throws Exception {
		walkFrom(2400, 2752);
		int hp = dq2.playerData.hp[0];
		assertTrue(walk.walkUntil(0, -100, () -> dq2.playerData.hp[0] < hp, 200));
		assertEquals(hp - 1, dq2.playerData.hp[0]);
		assertTrue("inside the swamp", dq2.player.tileY >= 168 * 16 && dq2.player.tileY <= 170 * 16);
	}

	@Test
	public void theHeroBoardsTheShipSailsAndLandsOnTheShore() throws Exception {
		walkFrom(1536, 2080);
		PlayerData party = dq2.playerData;
		party.shipMap = 0;
		party.shipX = 95 * 20;                                  // moored west of him, in 20-px units
		party.shipY = 130 * 20;
		assertTrue("a step onto the ship boards it", walk.walkUntil(-100, 0, () -> party.onShip, 100));
		assertTrue("it sails on the sea", walk.walkUntil(-100, 0, () -> dq2.player.tileX <= 93 * 16, 200));
		assertTrue(party.onShip);
		assertTrue("a step onto the shore lands", walk.walkUntil(100, 0, () -> !party.onShip, 200));
		walk.g.frames(20);
		assertEquals(96 * 16, dq2.player.tileX);
		assertEquals("the ship stays moored at the last sea cell", 95 * 20, party.shipX);
	}

	@Test
	public void theShopBuysTheEquippedSwordForItsSellPriceAndItsAttackGoes() throws Exception {
		field.start();
		dq2 = field.dq2;
		PlayerData party = dq2.playerData;
		party.gold = 10;
		int attack = party.attack[0];
		Shop shop = dq2.shop;
		field.standAt(2800, 2400);
		field.press();
		field.readOn();
		assertTrue(field.play.framesUntil(() -> shop.state[0] == 100, 20));
		field.play.tap(shop.menuButtons[1].getButton());            // うりにきた
		assertTrue(field.play.framesUntil(() -> shop.state[0] == 300 && shop.state[1] == 300 && !dq2.message.busy, 40));
		int row = 0;
		while ((shop.slots[row] & 0xff) != 18) row++;
		field.pickRow(shop.controls[row].getButton());
		assertEquals("the price asked", 400, shop.state[1]);
		for (int i = 0; i < 30 && shop.state[0] != 100; i++) {
			if (dq2.message.yesButton != null) {
				field.play.tap(dq2.message.yesButton.getButton());
			} else if (dq2.message.waitKey) {
				field.play.tap(160, 200);
			}
			field.play.frames(3);
		}
		assertEquals("three quarters of its 100 G", 85, party.gold);
		assertFalse(party.hasItem(0, 18));
		assertEquals("the sword's 12 go with it", attack - 12, party.attack[0]);
	}
}
