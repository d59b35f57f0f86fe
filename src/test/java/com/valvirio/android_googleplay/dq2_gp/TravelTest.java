package com.valvirio.android_googleplay.dq2_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game 2's field beyond its things: the sell shop, stairs and warps, damage cells, the ship. */
@RunWith(RobolectricTestRunner.class)
public class TravelTest {
	/** The field as FieldTest sets it up, with its stand, press, read and pick helpers. */
	final FieldTest field = new FieldTest();
	Dq2 dq2;

	@Before
	public void start() throws Exception {
		field.start();
		dq2 = field.dq2;
	}

	@Test
	public void theShopBuysAHerbForItsSellPrice() throws Exception {
		PlayerData party = dq2.playerData;
		party.gold = 10;
		party.addItem(0, 36);
		Shop shop = dq2.shop;
		field.standAt(2800, 2400);
		field.press();
		field.readOn();
		assertTrue(field.play.framesUntil(() -> shop.state[0] == 100, 20));
		field.play.tap(shop.menuButtons[1].getButton());            // うりにきた
		assertTrue(field.play.framesUntil(() -> shop.state[0] == 300 && shop.state[1] == 300 && !dq2.message.busy, 40));
		int row = 0;
		while ((shop.slots[row] & 0xff) != 36) row++;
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
		assertEquals("three quarters of its 8 G", 16, party.gold);
		assertFalse(party.hasItem(0, 36));
	}
}
