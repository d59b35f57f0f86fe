package com.valvirio.android_googleplay.dq1_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Game 1 past the first map: encounters, battle, death, event scripts, the ending, the logs. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	final GameTest ui = new GameTest();
	Game game;
	Dq1 dq;
	java.util.List<String> shown = new java.util.ArrayList<>();
	/** Every line the message window has shown, as shown. */
	java.util.Set<String> lines = new java.util.HashSet<>();

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.loop.update();
			shadowOf(Looper.getMainLooper()).idle();
			String text = dq.message == null ? null : dq.message.textStack[0];
			if (text != null && (shown.isEmpty() || !text.equals(shown.get(shown.size() - 1)))) shown.add(text);
			for (SLTextView line : dq.message == null ? new SLTextView[0] : dq.message.lineViews) lines.add(line.getText2());
		}
	}

	void tap(float x, float y) {
		ui.tap(x, y);
	}

	void tap(SLView v) {
		ui.tap(v);
	}

	/** A new log named あさか in slot 1, up to the first map, as GameTest makes it. */
	void newGame() {
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 262144, 262144, 262144);
		ui.start();
		game = ui.game;
		dq = ui.dq;
		ui.toTitle();
		for (int i = 0; i < 300 && ui.open.controls[0] == null; i++) frames(1);
		ui.newGame();
	}

	/** Lets frames pass until the condition holds, tapping the screen's top now and then to close messages. */
	void until(java.util.function.BooleanSupplier done, String what) {
		// in wall-clock time too: the sound stand-in's jingles last as long as their players' buffers
		for (long i = 0, end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; i++) {
			if (done.getAsBoolean()) return;
			frames(1);
			if (i % 15 == 14) tap(160, 60);
			if (i > 600) SystemClock.sleep(5);
		}
		throw new AssertionError("never: " + what + " hero " + dq.hero.tileX + "," + dq.hero.tileY + " map " + dq.map.mapId + " f5 " + dq.gameData.eventFlags[5] + " f7 " + dq.gameData.eventFlags[7] + " ev " + dq.event.running + " open " + java.util.Arrays.toString(dq.title.opening.stepState) + " title " + java.util.Arrays.toString(dq.title.phase) + " ending " + java.util.Arrays.toString(dq.ending.state) + " state " + dq.state + " snd " + dq.sound.getStatus(15) + " battle " + java.util.Arrays.toString(dq.battle.state) + " mode " + dq.battle.menuMode + " list " + java.util.Arrays.toString(dq.battle.listIds) + " views " + java.util.Arrays.toString(dq.battle.viewActive) + " " + shown);
	}

	/** One cell up, facing the king, then taps (an action) until his script runs. */
	void talkToTheKing() throws Exception {
		ui.walk(0, -90, 16);
		for (int i = 0; i < 5 && !dq.event.running && !dq.message.active && dq.state == 2; i++) {
			frames(10);
			tap(160, 100);
		}
	}

	/** Waits for the battle's command menu and picks one of its buttons (0 fight, 1 item, 2 spell, 3 run). */
	void command(int button) {
		Battle b = dq.battle;
		until(() -> !b.started || b.state[0] == 2 && b.viewActive[button] && !dq.message.isShowing, "command menu");
		if (b.started) tap(b.commandViews[button].getMainView());
	}

	/** Picks the first row of the battle's item or spell list. */
	void pickFirst() {
		Battle b = dq.battle;
		until(() -> b.viewActive[0] && b.menuMode != 0, "list");
		tap(b.commandViews[0].getMainView());
	}

	/** Fights monster 2 (it never flees) with a spell, an item and blows to the end, then runs from a second one. */
	@Test
	public void battle() {
		newGame();
		PlayerData hero = dq.playerData;
		GameData data = dq.gameData;
		hero.level = 3;
		hero.experience = PlayerData.expTable[3] - 1;
		hero.mp = hero.maxMp = 10;
		hero.maxHp = 60;
		hero.hp = 5;
		hero.addItem(PlayerData.HERB);
		int strength = hero.strength, gold = hero.gold;
		Battle b = dq.battle;
		b.startBattle(2);
		// a spell: heal, MP spent
		command(2);
		pickFirst();
		until(() -> b.state[0] != 2, "spell");
		until(() -> !b.started || b.state[0] == 2, "round");
		assertEquals(10 - GameData.spells[0].mpCost, hero.mp);
		// an item: the herb
		command(1);
		pickFirst();
		until(() -> b.state[0] != 2, "item");
		until(() -> !b.started || b.state[0] == 2, "round");
		assertEquals(0, hero.herbCount);
		// blows until the monster falls: each one hits for its damage or misses
		while (b.started) {
			int hp = b.hp;
			command(0);
			shown.clear();
			shown.add(dq.message.textStack[0]);
			until(() -> !b.started || b.state[0] == 2, "round");
			java.util.List<String> round = shown.subList(1, shown.size());
			assertTrue(round + "", round.contains(data.getText(0, 7)) || round.contains(data.getText(0, 11)));
			boolean missed = round.contains(data.getText(0, 9)) || round.contains(data.getText(0, 10));
			assertEquals(round + "", missed, hp == Math.max(b.hp, 0));
		}
		// victory: EXP and gold, a level, the growth tables' gains and the level's spell
		assertEquals(PlayerData.expTable[3] - 1 + GameData.monsters[2].exp, hero.experience);
		assertTrue(hero.gold > gold);
		assertEquals(4, hero.level);
		assertEquals(strength + PlayerData.strengthUp[hero.strengthType][3], hero.strength);
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains(data.spellTexts[1].name + "の じゅもんを おぼえた")));
		// run: the battle ends once an escape succeeds
		b.startBattle(0);
		for (int i = 0; i < 20 && b.started; i++) command(3);
		until(() -> !b.started, "escape");
		assertTrue(shown.contains(data.getText(0, 4)));
	}

	/** Killed in battle: the death script takes the hero back to the throne room, whole again. */
	@Test
	public void deathInBattle() {
		newGame();
		PlayerData hero = dq.playerData;
		hero.hp = 1;
		Battle b = dq.battle;
		b.startBattle(20);
		while (b.started && hero.hp > 0) command(0);
		until(() -> !b.started && !dq.event.running && !dq.message.active, "death script");
		assertEquals(2, dq.map.mapId);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(176, dq.hero.tileX);
		assertEquals(192, dq.hero.tileY);
	}

	/** Killed by the damage floor two cells left of the start: the same death script runs. */
	@Test
	public void deathOnADamageFloor() throws Exception {
		newGame();
		PlayerData hero = dq.playerData;
		hero.hp = 1;
		ui.walk(-90, 0, 16);
		until(() -> hero.hp > 0 && !dq.event.running && !dq.message.active, "death script");
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(176, dq.hero.tileX);
		assertEquals(192, dq.hero.tileY);
	}

	/**
	 * The king's script (a tap while facing him): his words, a flag and a jump to the next entry,
	 * a warp to map 12 and a cell rewritten there; on map 12 the fixed battle, then a random one.
	 */
	@Test
	public void kingsScriptWarpsToTheFixedBattleThenRandomOnes() throws Exception {
		newGame();
		talkToTheKing();
		until(() -> dq.map.mapId == 12 && !dq.event.running, "the warp");
		assertTrue(dq.gameData.eventFlags[5]);
		assertEquals(368, dq.hero.tileX);
		assertEquals(272, dq.hero.tileY);
		assertEquals(1, dq.map.mapData[256 + (19 * dq.map.mapWidth + 23) * 4 + 3]);
		// one step down: the fixed battle with monster 33
		dq.playerData.strength = 255;
		dq.playerData.recalcStatus();
		dq.playerData.hp = dq.playerData.maxHp = 999;
		ui.walk(0, 90, 8);
		assertTrue(dq.battle.started);
		assertEquals(33, dq.battle.monsterId);
		while (dq.battle.started) command(0);
		assertTrue(dq.gameData.flags[6]);
		// walking on: a random battle from zone 13's monsters
		for (int i = 0; i < 60 && !dq.battle.started; i++) ui.walk(i % 2 == 0 ? -90 : 90, 0, 40);
		assertTrue(dq.battle.started);
		int zone = GameData.dungeonZones[12];
		assertTrue(java.util.Arrays.stream(GameData.zoneMonsters[zone]).anyMatch(m -> m - 1 == dq.battle.monsterId));
	}

	/** With flag 7 set the king's script ends the game: the ending, the staff roll, "the end", the title. */
	@Test
	public void endingOpcodeRunsTheEndingBackToTheTitle() throws Exception {
		newGame();
		dq.gameData.eventFlags[7] = true;
		talkToTheKing();
		until(() -> dq.state == 3, "the ending");
		// the staff roll follows the ending music's clock: its 131 s pass at once
		until(() -> dq.ending.state[0] == 0x1e, "the staff roll");
		java.lang.reflect.Field start = Sound.class.getDeclaredField("channelStartTime");
		start.setAccessible(true);
		((long[]) start.get(dq.sound))[0] -= 146000;
		until(() -> dq.ending.state[0] > 0x28, "the end");
		until(() -> dq.state == 1, "the title");
	}

	/** The log made by a new game, continued after the game starts again: the hero, the place; both save files agree. */
	@Test
	public void continueASavedLog() throws Exception {
		newGame();
		java.io.File files = game.getFilesDir();
		assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(new java.io.File(files, "dq1.dat").toPath()),
				java.nio.file.Files.readAllBytes(new java.io.File(files, "dq1_2.dat").toPath())));
		game.finish();
		ui.start();
		game = ui.game;
		dq = ui.dq;
		ui.toTitle();
		for (int i = 0; i < 300 && ui.open.controls[0] == null; i++) frames(1);
		ui.tapControl(0);
		frames(40);
		ui.tapControl(10);
		until(() -> dq.state == 2 && dq.map.mapId == 2, "the first map");
		frames(30);
		assertEquals("あさか", dq.playerData.name);
		assertEquals(176, dq.hero.tileX);
		assertEquals(192, dq.hero.tileY);
	}
}
