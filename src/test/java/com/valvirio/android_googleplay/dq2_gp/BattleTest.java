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

	/**
	 * Gives each member's command the button given for it (0 attack, 1 item, 2 spell, 3 defend, 4 run; the last
	 * one given stands for the members after it) and picks the
	 * highlighted (else the first) entry of each list it opens, until the battle is won, lost or left or the rounds run out; a tap turns a full
	 * message page and closes the won battle.
	 */
	void fight(int rounds, int... buttons) {
		Battle battle = dq2.battle;
		for (int round = 0; round < rounds && battle.active && battle.phase[0] != 7; round++) {
			if (battle.phase[0] == 2 && battle.actionFlags[0] == 100) {
				g.tap(battle.menuButtons[buttons[Math.min(battle.actorIndex, buttons.length - 1)]].getButton());
			} else if (battle.phase[0] == 2 && battle.actionFlags[0] >= 200 && battle.actionFlags[1] % 100 == 0 && battle.actionFlags[1] > 0 && battle.actionFlags[1] < 900) {
				int entry = battle.hoveredIndex >= 0 && battle.buttonVisible[battle.hoveredIndex] ? battle.hoveredIndex : 0;
				g.tap(battle.menuButtons[entry].getButton());       // a highlighted entry is chosen by a tap on it
			} else if (battle.phase[0] == 8 && battle.phase[1] == 10 || dq2.message.waitingInput) {
				g.tap(160, 240);
			}
			g.frames(5);
		}
	}

	@Test
	public void walkingIntoTheGrassZoneMeetsMonsters() throws Exception {
		assertTrue("steps east of the start point meet monsters", walkUntil(100, 0, () -> dq2.battle.active, 600));
		// 9 half steps reach the zone (column 104); from the 13th on, the rate of 64 makes the roll certain
		assertTrue("in the zone of terrain code 1", dq2.player.tileX >= 104 * 16 && dq2.player.tileX <= 106 * 16);
		assertTrue("a monster appears", dq2.battle.hp[0] > 0);
		assertEquals("the next rolls start damped", 4, dq2.player.formation);
		dq2.playerData.hp[0] = dq2.playerData.maxHp[0] = dq2.playerData.strength[0] = 200;   // a hero sure to win
		fight(600, 0);
		Thread.sleep(600);                                      // the field's menus come back 500 ms after it
		assertTrue("steps after a won battle meet monsters again", walkUntil(100, 0, () -> dq2.battle.active, 300));
		assertTrue("and the battle opens anew up to the party's command", g.framesUntil(() -> dq2.battle.phase[0] == 2 && dq2.battle.inputting, 600));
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
		dq2.playerData.holyWaterSteps = 1;
		assertTrue("its last step tells its end", walkUntil(-100, 0, () -> dq2.message.busy && dq2.message.lineTexts[0].contains("ききめが　きれた"), 300));
	}

	@Test
	public void holyWaterLetsMonstersWithinFourLevelsComeOnTheSafeZonesSwamp() {
		dq2.player.setTilePos(149 * 16, 169 * 16);               // the swamp, inside the safe zone (area 51)
		dq2.player.formation = 200;                             // steps enough for a likely roll
		dq2.playerData.holyWaterSteps = 128;
		assertEquals(51, dq2.getCurrentTileType());
		int met = -1;
		for (int i = 0; i < 200 && met < 0; i++) met = dq2.chooseEncounterSlot(dq2.player);
		assertEquals("a level 1 hero still meets the area's monsters", 51, met);
	}

	@Test
	public void anEventScriptStartsItsFixedBattle() {
		dq2.gameData.flags[96] = true;
		dq2.playerData.hp[0] = dq2.playerData.maxHp[0] = dq2.playerData.strength[0] = 255;   // a hero sure to win
		dq2.event.start(dq2.gameData.mapEvents, 0, 7, 0);         // map 0's boss script
		g.frames(2);
		Battle battle = dq2.battle;
		assertTrue(battle.active);
		assertEquals("an event battle", 1, battle.eventBattle);
		assertEquals("of commandTable row 2", 2, battle.eventId);
		assertFalse("flag 96 waits for its end", dq2.gameData.flags[96]);
		assertTrue("two in the first group, one in the second", battle.hp[0] > 0 && battle.hp[1] > 0 && battle.hp[2] > 0 && battle.hp[3] == 0);
		assertEquals(1, battle.cardSlots[2]);
		assertTrue(g.framesUntil(() -> battle.phase[0] == 2, 600));
		assertEquals("no surprise roll in an event battle", 0, battle.initiative);
		fight(600, 0);
		assertFalse(battle.active);
		assertTrue("its end sets flag 96 for the script", dq2.gameData.flags[96]);
	}

	/** A random encounter as a world-map step starts it, up to the party's first command. */
	Battle encounter() {
		return encounter(0);
	}

	/** A random encounter in the given area, up to the party's first command (the monsters may strike first, their lines waiting for a tap). */
	Battle encounter(int area) {
		Battle battle = dq2.battle;
		battle.startEncounter(area);
		assertTrue(g.framesUntil(() -> {
			if (dq2.message.waitingInput) g.tap(160, 240);
			return battle.phase[0] == 2 && battle.inputting;
		}, 600));
		return battle;
	}

	/** Area 51, the world map's safe zone (its swamp and stairs), meets its own kinds of monster, as every area does. */
	@Test
	public void anEncounterInTheSafeZoneMeetsItsMonsters() {
		dq2.playerData.hp[0] = dq2.playerData.maxHp[0] = 200;     // a first strike of the monsters does not fell the hero before his command
		encounter(51);
	}

	@Test
	public void runningFromAWeakerEncounterEndsIt() {
		dq2.playerData.levels[0] = 5;                          // 5 levels above the story stage's monsters
		Battle battle = encounter();
		fight(100, 4);                                          // にげる
		assertFalse(battle.active);
		assertTrue("the party got away", battle.actionDone);
	}

	@Test
	public void noRunningFromAnEventBattle() {
		dq2.event.start(dq2.gameData.mapEvents, 0, 7, 0);
		Battle battle = dq2.battle;
		assertTrue(g.framesUntil(() -> battle.phase[0] == 2 && battle.inputting, 600));
		dq2.playerData.levels[0] = 50;
		fight(60, 4);
		assertTrue("still fighting", battle.active);
		assertTrue("each try failed and was counted", battle.countdownFrames >= 2);
	}

	@Test
	public void aWipedOutPartyWakesAtTheRevivePoint() {
		dq2.playerData.hp[0] = 1;
		dq2.playerData.gold = 7;
		Battle battle = dq2.battle;
		battle.startEncounter(0);
		fight(2000, 3);                                         // ぼうぎょ until a blow lands
		assertEquals("the party is wiped out", 7, battle.phase[0]);
		assertTrue(g.framesUntil(() -> battle.phase[1] == 20, 100));
		for (int i = 0; i < 20 && battle.phase[1] == 20; i++) {
			g.tap(160, 240);                                    // a tap ends the lost battle
		}
		assertTrue(g.framesUntil(() -> !battle.active, 200));
		assertTrue("the fade carries the party off", g.framesUntil(() -> !dq2.map.triggeredEvent, 200));
		assertEquals(0, dq2.map.mapId);
		assertEquals("at revive point 1", 1560, dq2.player.tileX);
		assertEquals(2000, dq2.player.tileY);
		assertEquals("the hero wakes with his full HP", dq2.playerData.maxHp[0], dq2.playerData.hp[0]);
		assertEquals("and half the gold", 3, dq2.playerData.gold);
	}

	@Test
	public void theSecondMemberCastsASpellOnAGroupForItsMp() {
		PlayerData party = dq2.playerData;
		party.inParty[1] = true;
		party.levels[1] = 1;
		party.hp[1] = party.maxHp[1] = 40;
		party.mp[1] = party.maxMp[1] = 30;
		dq2.event.start(dq2.gameData.mapEvents, 0, 7, 0);         // three monsters in two groups
		Battle battle = dq2.battle;
		assertTrue(g.framesUntil(() -> battle.phase[0] == 2 && battle.inputting, 600));
		fight(2000, 3, 2);                                      // the hero guards, the second member casts
		assertFalse("the spell's fire won the battle", battle.active);
		assertTrue("each cast spends the spell's MP", party.mp[1] < 30 && (30 - party.mp[1]) % GameData.spells[0].mpCost == 0);
		assertTrue(party.exp[1] > 0);
	}

	@Test
	public void aMonstersBlowWoundsTheHeroAndTheWinNamesTheMonsterFelled() {
		dq2.playerData.hp[0] = dq2.playerData.maxHp[0] = 200;
		Battle battle = encounter();
		for (int i = 0; i < 7; i++) {
			battle.monsterIds[i] = battle.slotUnits[i % 3] = 1;     // all of the second kind, モンスター2
			battle.hp[i] = Math.min(battle.hp[i], 1) * 40;       // standing a few blows
		}
		StringBuilder shown = new StringBuilder();
		for (int round = 0; round < 2000 && battle.active; round++) {
			fight(1, 0);
			for (SLTextView line : dq2.message.lineViews) shown.append(line.getText()).append('\n');
		}
		assertTrue("a monster struck", shown.toString().matches("(?s).*モンスター2[ＡＢＣ]?の　こうげき！.*"));
		assertFalse("and its blow reads as the hero's wound", shown.toString().contains("あいに"));
		assertTrue(shown.toString(), shown.toString().contains("モンスター2を　やっつけた！"));
	}

	/** Whether the message window shows a line with this text. */
	boolean shows(String text) {
		return java.util.Arrays.stream(dq2.message.lineViews).anyMatch(v -> v.getText().contains(text));
	}

	@Test
	public void aFellingBlowsDamageLineAndFallLineStandForTheMessageSpeed() {
		dq2.playerData.hp[0] = dq2.playerData.maxHp[0] = 200;
		Battle battle = encounter();
		for (int i = 0; i < 7; i++) battle.hp[i] = Math.min(battle.hp[i], 1);   // a blow fells
		for (String line : new String[] {"ポイントの　ダメージを　あたえた！", "を　たおした！"}) {
			commandUntilTheLineStands(0, line);                    // こうげき (a miss asks again)
		}
	}

	/**
	 * Gives the command (0 attack, 3 guard; the first row if a list asks) each time the battle asks, until a new line
	 * with this text shows, its message running, and checks that five frames on it still shows and holds the turn
	 * (the message speed's pause is 13 frames at speed 4; without it the turn went on at once).
	 */
	void commandUntilTheLineStands(int button, String line) {
		Battle battle = dq2.battle;
		assertTrue(line, g.framesUntil(() -> {
			if (battle.phase[0] == 2 && battle.actionFlags[0] == 100 || battle.actionFlags[0] == 200 && battle.actionFlags[1] == 100) {
				g.tap(battle.menuButtons[button].getButton());
			}
			return shows(line) && dq2.message.busy;               // a new one (a first strike's line stays at the menu)
		}, 900));
		g.frames(5);
		assertTrue(line + " stands and holds the turn", shows(line) && dq2.message.busy);
	}

	@Test
	public void thePartysMissLineStandsForTheMessageSpeed() {
		dq2.playerData.hp[0] = dq2.playerData.maxHp[0] = 200;
		Battle battle = encounter();
		for (int i = 0; i < 7; i++) {
			battle.ammo[i] = 255;                                   // a defense no blow gets through
			if (battle.active2[i] != 0) battle.monsterTables[i].maxHp = battle.hp[i] = 200;   // and no critical blow ends the battle first
		}
		commandUntilTheLineStands(0, "ダメージを　あたえられない！");       // こうげき
	}

	@Test
	public void aMonstersBlowsResultLineStandsForTheMessageSpeed() {
		dq2.playerData.hp[0] = dq2.playerData.maxHp[0] = 200;
		encounter();
		commandUntilTheLineStands(3, "ダメージを　うけ");                // ぼうぎょ; the wound or the miss
	}

	@Test
	public void theRoundAfterAnAttackOnALoneRowWaitsForItsOwnCommand() {
		dq2.playerData.hp[0] = dq2.playerData.maxHp[0] = 200;
		Battle battle = encounter();
		for (int i = 0; i < 7; i++) battle.hp[i] = i == 0 ? 40 : 0;   // one monster, one row, standing a blow
		g.tap(battle.menuButtons[0].getButton());                   // こうげき, once
		assertTrue(g.framesUntil(() -> battle.abilities[0] > 0, 20));
		assertTrue("the next round asks", g.framesUntil(() -> battle.phase[0] == 2 && battle.abilities[0] == -1 && battle.actionFlags[0] == 100, 900));
		g.frames(30);
		assertEquals("no command without a tap", -1, battle.abilities[0]);
	}

	@Test
	public void aDodgedBlowLeavesTheMonstersHpAsItWas() {
		dq2.playerData.hp[0] = dq2.playerData.maxHp[0] = 200;
		Battle battle = encounter();
		for (int i = 0; i < 7; i++) {
			if (battle.active2[i] == 0) continue;
			battle.monsterTables[i].dodgeRate = 64;             // every blow but a critical one is dodged
			battle.monsterTables[i].maxHp = 100;
			battle.hp[i] = 40;
		}
		fight(300, 0);                                          // こうげき
		for (int i = 0; i < 7; i++) assertTrue("no dodge heals the monster", battle.hp[i] <= 40);
	}

	@Test
	public void theSecondRoundPassesOverAFallenHero() {
		PlayerData party = dq2.playerData;
		party.hp[0] = 0;
		party.inParty[1] = true;
		party.hp[1] = party.maxHp[1] = 200;
		Battle battle = encounter();
		for (int i = 0; i < 7; i++) battle.hp[i] = i == 0 ? 200 : 0;   // one monster, one row, standing the rounds
		assertTrue("the second member is asked", g.framesUntil(() -> battle.actorIndex == 1 && battle.actionFlags[0] == 100, 60));
		g.tap(battle.menuButtons[0].getButton());                   // こうげき
		assertTrue(g.framesUntil(() -> battle.abilities[1] > 0, 20));
		assertTrue("the next round asks the second member again", g.framesUntil(() -> {
			if (dq2.message.waitingInput) g.tap(160, 240);
			return battle.phase[0] == 2 && battle.abilities[1] == -1 && battle.actorIndex == 1 && battle.actionFlags[0] == 100;
		}, 900));
	}

	@Test
	public void aGreyedSpellIsNotCast() {
		PlayerData party = dq2.playerData;
		party.inParty[1] = true;
		party.hp[1] = party.maxHp[1] = 40;
		party.mp[1] = party.maxMp[1] = 30;
		dq2.event.start(dq2.gameData.mapEvents, 0, 7, 0);
		Battle battle = dq2.battle;
		assertTrue(g.framesUntil(() -> battle.phase[0] == 2 && battle.inputting, 600));
		g.tap(battle.menuButtons[3].getButton());                   // the hero guards
		assertTrue(g.framesUntil(() -> battle.actorIndex == 1 && battle.actionFlags[0] == 100, 60));
		g.tap(battle.menuButtons[2].getButton());                   // the second member's じゅもん
		g.frames(5);
		int entry = 0;
		while (battle.menuButtons[entry] == null || !"?????".equals(battle.menuButtons[entry].getControl().getLabel().getText())) entry++;
		g.tap(battle.menuButtons[entry].getButton());
		g.tap(battle.menuButtons[entry].getButton());
		g.frames(30);
		assertEquals("the spell list stays up", 100, battle.actionFlags[1]);
	}

	@Test
	public void aWonBattlesExperienceRaisesALevelByTheGrowthTable() {
		PlayerData party = dq2.playerData;
		party.hp[0] = party.maxHp[0] = party.strength[0] = 200;  // a hero sure to win
		party.exp[0] = PlayerData.expTable[0][party.levels[0]] - 1;   // one short of the next level
		int level = party.levels[0];
		int[] gains = PlayerData.levelUpGains[0][level];
		Battle battle = encounter();
		fight(2000, 0);
		assertFalse(battle.active);
		assertEquals(level + 1, party.levels[0]);
		assertEquals(200 + gains[0], party.maxHp[0]);
		assertEquals(200 + gains[2], party.strength[0]);
	}

	@Test
	public void aGuardingMemberIsMarkedForTheRound() {
		dq2.playerData.hp[0] = dq2.playerData.maxHp[0] = 200;
		Battle battle = encounter();
		g.tap(battle.menuButtons[3].getButton());                   // ぼうぎょ
		assertEquals("defend is command 5", 5, battle.abilities[0]);
		assertTrue("the guard holds for the monsters' blows", g.framesUntil(() -> {
			if (dq2.message.waitingInput) g.tap(160, 240); // the monsters may strike first, their lines waiting for a tap
			else if (battle.phase[0] == 2 && battle.actionFlags[0] == 100) g.tap(battle.menuButtons[3].getButton()); // unaware, they let a round pass
			return battle.guarding[0];
		}, 900));
		assertTrue(g.framesUntil(() -> battle.phase[0] == 2, 600));
		assertFalse("and ends with a new round", battle.guarding[0]);
	}

	@Test
	public void aMemberUsesAHerbInBattleAndHealsWithIt() {
		PlayerData party = dq2.playerData;
		party.maxHp[0] = 200;
		party.hp[0] = 100;
		party.addItem(0, 36);                                  // the herb
		Battle battle = encounter();
		g.tap(battle.menuButtons[1].getButton());                   // どうぐ
		assertTrue(g.framesUntil(() -> battle.actionFlags[0] == 600 && battle.actionFlags[1] == 100, 20));
		int entry = 0;
		while ((battle.animFrameCounts[entry] & 255) != 36) entry++;
		g.tap(battle.menuButtons[entry].getButton());               // the first tap shows what it is,
		assertEquals("a herb is only shown", 100, battle.actionFlags[1]);
		g.tap(battle.menuButtons[entry].getButton());               // the second uses it
		int[] before = new int[1];                              // the HP as the frame that uses it starts
		assertTrue(g.framesUntil(() -> !party.hasItem(0, 36) || (before[0] = party.hp[0]) < 0, 600));
		assertTrue("the herb healed the hero", party.hp[0] > before[0]);
	}
}
