package com.valvirio.android_googleplay.dq2_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game 2's field beyond its things: the sell shop, stairs and warps, damage cells, the ship. */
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
