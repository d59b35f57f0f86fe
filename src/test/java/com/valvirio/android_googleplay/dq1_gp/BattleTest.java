package com.valvirio.android_googleplay.dq1_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game 1's battle from a new log, with StoryTest's hands: commands, the monster's turn, victory, death. */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {
	final StoryTest s = new StoryTest();
	Dq1 dq;
	PlayerData hero;
	GameData data;
	Battle b;

	@Before
	public void newGame() {
		s.newGame();
		dq = s.dq;
		hero = dq.playerData;
		data = dq.gameData;
		b = dq.battle;
	}

	/** Fights monster 2 (it never flees) with a spell, an item and blows to the end. */
	@Test
	public void spellItemBlowsBothWaysThenVictoryLevelsUpByTheGrowthTables() {
		hero.level = 3;
		hero.experience = PlayerData.expTable[3] - 1;
		hero.mp = hero.maxMp = 10;
		hero.maxHp = 60;
		hero.hp = 5;
		hero.addItem(PlayerData.HERB);
		int strength = hero.strength, gold = hero.gold;
		b.startBattle(2);
		// a spell: heal, MP spent
		s.command(2);
		s.pickFirst();
		s.until(() -> b.state[0] != 2, "spell");
		s.until(() -> !b.started || b.state[0] == 2, "round");
		assertEquals(10 - GameData.spells[0].mpCost, hero.mp);
		// an item: the herb
		s.command(1);
		s.pickFirst();
		s.until(() -> b.state[0] != 2, "item");
		s.until(() -> !b.started || b.state[0] == 2, "round");
		assertEquals(0, hero.herbCount);
		// blows until the monster falls: each one hits for its damage or misses; the monster's turns answer
		java.util.List<String> all = new java.util.ArrayList<>();
		while (b.started) {
			int hp = b.hp;
			s.command(0);
			s.shown.clear();
			s.shown.add(dq.message.textStack[0]);
			s.until(() -> !b.started || b.state[0] == 2, "round");
			java.util.List<String> round = s.shown.subList(1, s.shown.size());
			all.addAll(round);
			assertTrue(round + "", round.contains(data.getText(0, 7)) || round.contains(data.getText(0, 11)));
			boolean missed = round.contains(data.getText(0, 9)) || round.contains(data.getText(0, 10));
			assertEquals(round + "", missed, hp == Math.max(b.hp, 0));
		}
		assertTrue(all + "", all.contains(data.getText(0, 16)) && all.contains(data.getText(0, 18)));
		// victory: EXP and gold, a level, the growth tables' gains and the level's spell
		assertEquals(PlayerData.expTable[3] - 1 + GameData.monsters[2].exp, hero.experience);
		assertTrue(hero.gold > gold);
		assertEquals(4, hero.level);
		assertEquals(strength + PlayerData.strengthUp[hero.strengthType][3], hero.strength);
		assertTrue(s.lines.toString(), s.lines.stream().anyMatch(l -> l.contains(data.spellTexts[1].name + "の じゅもんを おぼえた")));
		assertTrue("the field takes actions again", !dq.inputLocked);
	}

	/** A battle opens with the battle's own line, the monster's appearance (the adventure log's words are another table's). */
	@Test
	public void aBattleOpensWithTheMonstersAppearance() {
		b.startBattle(2);
		s.until(() -> b.state[0] == 2, "the command menu");
		assertTrue(s.lines + "", s.lines.contains(data.monsterNames[2].name + "が あらわれた！"));
	}

	/** Runs from monster 0 until one try fails (the monster's turn follows) and one succeeds (the battle ends). */
	@Test
	public void runFailsOrSucceedsByTheRoll() {
		hero.hp = hero.maxHp = 200;
		String failed = data.getText(0, 5), fled = data.getText(0, 4);
		for (int i = 0; i < 40 && !(s.shown.contains(failed) && s.shown.contains(fled)); i++) {
			if (!b.started) b.startBattle(0);
			s.command(3);
			s.until(() -> !b.started || b.state[0] == 2, "a try");
		}
		assertTrue(s.shown + "", s.shown.contains(failed) && s.shown.contains(fled));
	}

	/** Killed in battle: the death script takes the hero back to the throne room, whole again. */
	@Test
	public void deathInBattleRunsTheDeathScript() {
		hero.hp = 1;
		hero.attack = 0; // no blow of his ends the battle first
		while (hero.hp > 0) { // a battle that ends before the hero falls starts again
			if (!b.started) {
				s.until(() -> !dq.message.active && !APP.getFade().active, "the field");
				b.startBattle(20);
			}
			s.command(0);
		}
		s.until(() -> hero.hp > 0 && !b.started && !dq.event.running && !dq.message.active, "death script");
		assertEquals(2, dq.map.mapId);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(176, dq.hero.tileX);
		assertEquals(192, dq.hero.tileY);
	}

	/** Killed in a battle begun on the field's swamp: the death script's map change sets up the throne room's people, so where the town's last stood (the revive cell) stops no step. */
	@Test
	public void afterADeathInASwampBattleTheHeroWalksOn() throws Exception {
		s.play.stairsToTheTownWhoseEdgeLeadsToTheField();
		s.play.walk(0, 1, 4);
		dq.puppets[2].posX = 220; // a town person's last place: cell 11,12
		dq.puppets[2].posY = 240;
		hero.hp = 1;
		hero.attack = 0;
		while (hero.hp > 0) {
			if (!b.started) {
				s.until(() -> !dq.message.active && !APP.getFade().active, "the field");
				b.startBattle(20);
			}
			s.command(0);
		}
		s.until(() -> hero.hp > 0 && !b.started && !dq.event.running && !dq.message.active && dq.keyView.isVisible(), "death script");
		assertTrue(dq.puppetActive[0]);
		s.play.walk(1, 0, 1);
		assertEquals(12f, dq.hero.worldX, 0);
	}

	/** Killed by the damage floor two cells left of the start: the same death script runs. */
	@Test
	public void deathOnADamageFloorRunsTheDeathScript() throws Exception {
		hero.hp = 1;
		s.play.walk(-1, 0, 2);
		s.until(() -> hero.hp > 0 && !dq.event.running && !dq.message.active, "death script");
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(176, dq.hero.tileX);
		assertEquals(192, dq.hero.tileY);
	}

	/** On the field's swamp (terrain 5, zone 1): no battle while the repel lasts, then one of the zone's monsters. */
	@Test
	public void randomEncounterOnTheFieldByTerrainZoneAndRepel() throws Exception {
		s.play.stairsToTheTownWhoseEdgeLeadsToTheField();
		hero.level = 2; // above zone 1's level, where the repel works
		hero.hp = hero.maxHp = 255;
		hero.repelSteps = 200;
		s.play.walk(0, 1, 4);
		for (int i = 0; i < 6; i++) s.play.walk(i % 2 == 0 ? -1 : 1, 0, 6);
		assertTrue("no battle under the repel", !b.started && hero.repelSteps < 200);
		hero.repelSteps = 0;
		for (int i = 0; i < 40 && !b.started; i++) s.play.walk(i % 2 == 0 ? -1 : 1, 0, 6);
		assertTrue(b.started);
		int zone = GameData.fieldZones[(52 - 4) / 15 * 8 + (int) (dq.hero.worldX - 4) / 15];
		assertTrue(java.util.Arrays.stream(GameData.zoneMonsters[zone]).anyMatch(m -> m - 1 == b.monsterId));
	}
}
