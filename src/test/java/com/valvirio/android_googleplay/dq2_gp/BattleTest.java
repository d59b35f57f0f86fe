package com.valvirio.android_googleplay.dq2_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game 2's battles: met on the field, started by events, fought with each command, won and lost. */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {
	/** The game started as GameTest starts it, with its frame and tap helpers. */
	final GameTest g = new GameTest();
	Dq2 dq2;

	@Before
	public void start() throws Exception {
		g.start();
		g.newGame();
		dq2 = g.dq2;
		dq2.gameData.flags[1] = true;                         // the party has left the castle
	}

	/** Holds the pad pushed by (dx, dy) until done or max frames. */
	boolean walkUntil(float dx, float dy, java.util.function.BooleanSupplier done, int max) throws Exception {
		CKeyView pad = dq2.keyView;
		float x = (pad.bounds.left + pad.bounds.right) / 2, y = (pad.bounds.top + pad.bounds.bottom) / 2;
		g.touch(MotionEvent.ACTION_DOWN, x, y);
		g.frames(2);
		g.touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		Thread.sleep(150);                                      // past the pad's 100 ms hint
		boolean met = g.framesUntil(done, max);
		g.touch(MotionEvent.ACTION_UP, x + dx, y + dy);
		g.frames(2);
		return met;
	}

	@Test
	public void walkingIntoTheGrassZoneMeetsMonsters() throws Exception {
		assertTrue("steps east of the start point meet monsters", walkUntil(100, 0, () -> dq2.battle.active, 600));
		// 9 half steps reach the zone (column 104); from the 13th on, the rate of 64 makes the roll certain
		assertTrue("in the zone of terrain code 1", dq2.player.tileX >= 104 * 16 && dq2.player.tileX <= 106 * 16);
		assertTrue("a monster appears", dq2.battle.hp[0] > 0);
		assertEquals("the next rolls start damped", 4, dq2.player.formation);
	}

	@Test
	public void holyWaterKeepsWeakMonstersAwayForItsSteps() throws Exception {
		dq2.playerData.levels[0] = 5;                          // above the zone's monster level + 4
		dq2.playerData.addItem(0, 38);
		int slot = 0;
		while (dq2.playerData.inventory[0][slot] != 38) slot++;
		int[] out = new int[3];
		Window.resolveTileUse(0, 0, slot, out, dq2.message, dq2);
		assertEquals("used on the world map", 2, out[0]);
		assertFalse("the flask is used up", dq2.playerData.hasItem(0, 38));
		assertEquals(128, dq2.playerData.holyWaterSteps);
		walkUntil(100, 0, () -> dq2.battle.active || dq2.player.tileX >= 120 * 16, 900);
		assertFalse("through the zone without a battle", dq2.battle.active);
		assertEquals(120 * 16, dq2.player.tileX);
		assertEquals("a step counts down on the world map", 128 - dq2.player.formation, dq2.playerData.holyWaterSteps);
	}
}
