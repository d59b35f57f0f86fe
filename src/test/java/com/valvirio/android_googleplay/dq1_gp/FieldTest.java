package com.valvirio.android_googleplay.dq1_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game 1's shops and services beyond buying, and the rest of the command menu, with PlayTest's hands. */
@RunWith(RobolectricTestRunner.class)
public class FieldTest {
	final PlayTest p = new PlayTest();
	GameTest g;
	Dq1 dq;

	@Before
	public void newGame() {
		p.newGame();
		g = p.g;
		dq = p.dq;
	}

	/** Taps the shop's list row i: a tap to focus it, one to pick it. */
	String pick(int i) {
		g.tap(dq.shop.views[i].getMainView());
		g.frames(10);
		g.tap(dq.shop.views[i].getMainView());
		return p.watch(40);
	}

	@Test
	public void shopRefusesAFullBagThenBuysBackAnItem() throws Exception {
		p.toTown();
		p.walk(0, 1, 19);
		p.walk(1, 0, 5);
		java.util.Arrays.fill(dq.player.items, 3);
		g.tap(160, 200);
		p.watch(40);
		assertTrue(p.buyTheFirstWare().contains("もちものが いっぱいです。"));
		assertEquals(120, dq.player.gold);
		g.tap(dq.shop.choiceButtons[1].getMainView()); // うる
		String seen = p.watch(40) + pick(0);
		int price = GameData.items[3].price;
		assertTrue(seen, seen.contains(dq.data.itemInfos[3].name + "なら " + price + "ゴールドで かいとろう。"));
		g.answer(true);
		p.watch(40);
		assertEquals(120 + price, dq.player.gold);
		assertEquals("one left the bag, which stays packed for the next sale", 3, dq.player.items[8]);
		assertEquals(0, dq.player.items[9]);
	}

	/** Taps one of the shop's two choice buttons and gives what the message window then shows. */
	String choose(int i) {
		g.tap(dq.shop.choiceButtons[i].getMainView());
		return p.watch(40);
	}

	/** In the bank's amount panel: the most that can go (in thousands), then OK. */
	String most() {
		g.tap(dq.shop.views[4].getMainView());
		g.frames(5);
		g.tap(dq.shop.views[3].getMainView());
		return p.watch(40);
	}

	@Test
	public void bankKeepsGoldAndItemsAndGivesThemBack() throws Exception {
		p.toTown();
		p.walk(1, 0, 1);
		p.walk(0, -1, 1); // the banker above stops the step
		dq.player.gold = 5120;
		dq.player.items[0] = 3;
		g.tap(160, 200);
		assertEquals("ぎんこうに ようこそ。|", p.watch(40));
		choose(0); // あずける
		choose(0); // gold
		String seen = most();
		assertTrue(seen, seen.contains("5000ゴールド あずかりました。"));
		assertEquals(120, dq.player.gold);
		assertEquals(5000, dq.player.bankGold);
		choose(0);
		choose(1); // items
		seen = pick(0);
		assertTrue(seen, seen.contains("たしかに あずかりました。"));
		assertEquals(0, dq.player.items[0]);
		assertEquals(1, dq.player.storage[3]);
		choose(1); // ひきだす
		choose(0);
		seen = most();
		assertTrue(seen, seen.contains("5000ゴールド おかえしします。"));
		assertEquals(5120, dq.player.gold);
		assertEquals(0, dq.player.bankGold);
		choose(1);
		choose(1);
		pick(3); // the stored kinds are listed by id
		assertEquals(3, dq.player.items[0]);
		assertEquals(0, dq.player.storage[3]);
	}

	@Test
	public void counterSellsTheKeyAtTheTownsPriceUntilSixAreHeld() throws Exception {
		p.toTown();
		p.walk(1, 0, 1);
		p.walk(0, 1, 1); // the keeper below stops the step
		g.tap(160, 200);
		assertTrue(p.watch(40).contains("ひとつ 24ゴールドです。"));
		g.answer(true);
		assertTrue(p.watch(40).contains("ほかにも かいますか？"));
		assertEquals(96, dq.player.gold);
		assertEquals(PlayerData.KEY, dq.player.items[0]);
		dq.player.keyCount = 6;
		g.answer(true);
		assertTrue(p.watch(40).contains("もう もてません。"));
		assertEquals(96, dq.player.gold);
	}

	@Test
	public void itemSwapGivesTheOfferedItemForOneFromTheBag() throws Exception {
		p.toTown();
		p.walk(0, 1, 8);
		p.walk(-1, 0, 10); // the giver at 5,16 stops the step
		dq.player.items[0] = 3;
		g.tap(160, 200);
		String seen = p.watch(60);
		assertTrue(seen + dq.hero.worldX + "," + dq.hero.worldY + " " + dq.hero.direction, seen.contains(dq.data.itemInfos[2].name + "を さしあげましょう。"));
		g.answer(true);
		seen = p.watch(40) + pick(0);
		assertTrue(seen, seen.contains(dq.data.itemInfos[3].name + "を てばなしますか？"));
		g.answer(true);
		p.watch(40);
		assertTrue("the swap's last words wait for a tap", dq.message.waitingKey);
		g.tap(160, 200);
		p.watch(40);
		assertEquals(2, dq.player.items[0]);
		assertTrue("the swap is over", !dq.shop.active);
	}

	/** In the さくせん page's せってい: opens the settings page of the given row. */
	void settings(int page) {
		p.strategy(1);
		g.frames(30);
		g.tap(dq.command.slotViews[page].getView());
		g.frames(30);
	}

	/** A finger that rests a few frames on せってい opens the three-row settings list; the row that comes under it is not picked. */
	@Test
	public void aHeldTapThatOpensTheSettingsListPicksNoRowOfIt() {
		g.tap(dq.menuView);
		g.frames(10);
		g.tap(dq.command.slotViews[3].getView()); // さくせん
		g.frames(20);
		SLView row = dq.command.slotViews[1].getView(); // せってい
		float x = (row.bounds.left + row.bounds.right) / 2, y = (row.bounds.top + row.bounds.bottom) / 2;
		g.touch(android.view.MotionEvent.ACTION_DOWN, x, y);
		g.frames(3);
		g.touch(android.view.MotionEvent.ACTION_UP, x, y);
		g.frames(20);
		assertEquals("the settings list", 1, dq.command.phase);
		assertEquals("no page of it opened", 0, dq.command.subState[0]);
	}

	@Test
	public void buttonLayoutMovesThePadFromTheSettingsAndTheArrowButton() throws Exception {
		settings(0);
		g.tap(dq.command.slotViews[3].getView()); // the fourth place
		g.frames(20);
		assertEquals(3, dq.data.keyLayout);
		assertEquals(240f, dq.keyView.position.x, 0.5f);
		assertEquals(300f, dq.keyView.position.y, 0.5f);
		g.tap(dq.command.okButton.getView());
		for (int i = 0; i < 100 && dq.command.active; i++) g.frames(1);
		g.tap(dq.arrowButton.getMainView()); // on round to the first place
		g.frames(5);
		assertEquals(0, dq.data.keyLayout);
		assertEquals(80f, dq.keyView.position.x, 0.5f);
		assertEquals(360f, dq.keyView.position.y, 0.5f);
	}

	@Test
	public void soundSettingsSetTheMusicAndEffectVolumes() throws Exception {
		settings(2);
		g.tap(dq.command.slotViews[1].getView()); // music: the second of five steps
		g.frames(20);
		g.tap(dq.command.slotViews[8].getView()); // effects: the fourth
		g.frames(20);
		assertEquals(25, dq.sound.getBgmVolume());
		assertEquals(75, dq.sound.getSeVolume());
	}

	/** The sound page's mark follows a tap: the tapped box is highlighted as the current choice, and no other box keeps a mark. */
	@Test
	public void soundPageMarksTheTappedBoxAsTheChoice() throws Exception {
		settings(2);
		assertTrue("the current music volume's box", dq.command.slotViews[dq.sound.getBgmVolume() / 25].getView().isFocused());
		g.tap(dq.command.slotViews[1].getView());
		g.frames(20);
		for (int j = 0; j < 5; j++) {
			assertEquals("box " + j + " highlighted", j == 1, dq.command.slotViews[j].getView().isFocused());
			assertFalse("box " + j + " greyed", dq.command.slotViews[j].getView().isDisabled());
		}
	}

	/** Opens the command menu's page (0 items, 1 spells) and picks its row: a tap to focus, one to pick. */
	void menuPick(int page, int row) {
		g.tap(dq.menuView);
		g.frames(10);
		g.tap(dq.command.slotViews[page].getView());
		g.frames(20);
		g.tap(dq.command.slotViews[row].getView());
		g.frames(20);
		g.tap(dq.command.slotViews[row].getView());
	}

	@Test
	public void holyWaterWardsTheFieldForStepsThatCountDown() throws Exception {
		p.stairsToTheTownWhoseEdgeLeadsToTheField();
		dq.player.items[0] = 23;
		menuPick(0, 0);
		g.frames(20);
		g.tap(dq.command.actionButtons[0].getView()); // つかう
		p.watch(60);
		assertEquals(128, dq.player.wardSteps);
		assertEquals("used up", 0, dq.player.items[0]);
		dq.player.wardSteps = 1;
		p.walk(0, -1, 2);
		assertEquals(0, dq.player.wardSteps);
		assertTrue(p.shown(), p.shown().contains("せいすいの ききめが きれた。"));
		p.watch(30);
		assertTrue("the notice waits for a tap", dq.message.waitingKey);
	}

	@Test
	public void lightSpellLightsTheCaveForStepsThatCountDown() throws Exception {
		p.stairsToTheTownWhoseEdgeLeadsToTheField();
		APP.getVariable().noEncounter = true;
		dq.player.hp = 200; // through the swamp
		p.walk(0, 1, 13);
		p.walk(-1, 0, 15); // the cave's mouth at 33,61
		g.until(() -> dq.map.mapId != 0 && g.onTheField(), "the map from the field at " + dq.hero.worldX + "," + dq.hero.worldY);
		assertEquals("in the cave from " + dq.hero.worldX + "," + dq.hero.worldY, 19, dq.map.mapId);
		dq.player.level = 30;
		dq.player.mp = 99;
		menuPick(1, 3); // spell 4, the light
		String seen = p.watch(60);
		assertTrue(seen, seen.contains("じゅもん4を となえた！"));
		g.until(() -> dq.message.waitingKey, "the key prompt"); // the chime plays in real time
		g.tap(160, 200); // the key prompt
		p.watch(60);
		assertEquals(768, dq.player.lightTimer);
		p.walk(1, 0, 2);
		assertTrue("counts down: " + dq.player.lightTimer, dq.player.lightTimer < 768 && dq.player.lightTimer > 700);
	}

	/** The repel (spell 8, learned at level 15) on the field: 128 steps that count down, then its end notice. */
	@Test
	public void repelSpellWardsTheFieldForStepsThatCountDown() throws Exception {
		p.stairsToTheTownWhoseEdgeLeadsToTheField();
		dq.player.level = 15;
		dq.player.mp = 99;
		menuPick(1, 7); // spell 8, the repel, in the fifth of six rows
		String seen = p.watch(60);
		assertTrue(seen, seen.contains("じゅもん8を となえた！"));
		g.until(() -> dq.message.waitingKey, "the key prompt");
		g.tap(160, 200);
		p.watch(60);
		assertEquals(128, dq.player.repelSteps);
		g.until(() -> !dq.command.active, "the menu closed");
		dq.player.repelSteps = 1;
		p.walk(0, -1, 2);
		assertEquals(0, dq.player.repelSteps);
		assertTrue(p.shown(), p.shown().contains("ききめが きれた。"));
	}

	/** The heal on the field: after its last message a tap outside the menu closes it, and the hero walks. */
	@Test
	public void healSpellOnTheFieldLetsTheMenuCloseAndTheHeroWalk() throws Exception {
		p.stairsToTheTownWhoseEdgeLeadsToTheField();
		dq.player.level = 5;
		dq.player.mp = 7;
		dq.player.hp = 3;
		menuPick(1, 0);
		p.watch(30);
		g.until(() -> dq.message.waitingKey, "the key prompt");
		g.tap(160, 200);
		assertTrue(p.watch(60).contains("かいふくした！"));
		g.tap(160, 450); // outside the menu
		g.until(() -> !dq.command.active, "the menu closed");
		p.walk(-1, 0, 2);
		assertEquals(760 - 2 * 16, dq.hero.tileX);
	}

	@Test
	public void guideShowsTheTopicsText() throws Exception {
		p.strategy(2); // たびのこころえ
		g.frames(30);
		g.tap(dq.command.slotViews[1].getView()); // うごきかたのポイント
		String seen = p.watch(60);
		assertTrue(seen, seen.contains("がめんを なぞると その むきに あるきます。"));
	}

	@Test
	public void theLevelOfTheFirstSpellBringsTheMpToCastIt() throws Exception {
		dq.player.level = 2;
		dq.player.experience = PlayerData.expTable[2];
		assertTrue(dq.player.canLevelUp());
		dq.player.levelUp(); // as the battle raises it, with the tables' gains at the old level
		assertEquals(GameData.spellTable[0].level, dq.player.level);
		assertTrue("max MP " + dq.player.maxMp, dq.player.maxMp >= GameData.spellTable[0].mpCost);
	}

	/** A step onto the grass's cell that the first commit links to map 5 (the data holds no map 5) stops at a wall. */
	@Test
	public void fieldStepsStopBeforeALinkToAMapTheDataLacks() throws Exception {
		p.stairsToTheTownWhoseEdgeLeadsToTheField();
		APP.getVariable().noEncounter = true;
		p.walk(1, 0, 4); // 51.5,48
		p.walk(0, -1, 4);
		g.frames(30);
		assertEquals(0, dq.map.mapId);
		assertEquals("the wall at row 45 stops the step", 46f, dq.hero.worldY, 0);
	}

	/** The field's link at 29,93 leads to map 12, whose hidden item is found once, then nothing; its door leads back. */
	@Test
	public void searchFindsMapTwelvesHiddenItemOnceThenNothing() throws Exception {
		p.stairsToTheTownWhoseEdgeLeadsToTheField();
		APP.getVariable().noEncounter = true;
		dq.player.hp = 200; // through the swamp
		p.walk(-1, 0, 19); // 29,48
		p.walk(0, 1, 45);
		g.until(() -> dq.map.mapId != 0 && g.onTheField(), "the map from the field at " + dq.hero.worldX + "," + dq.hero.worldY);
		assertEquals(12, dq.map.mapId);
		p.walk(1, 0, 2);
		p.walk(0, 1, 4);
		p.walk(1, 0, 16);
		p.walk(0, 1, 1); // on the hidden item's cell, 24,18
		g.tap(160, 200);
		assertEquals("どうぐ14を てにいれた！|", p.watch(40));
		assertEquals(14, dq.player.items[0]);
		g.tap(160, 200); // the find waits for a tap
		g.tap(160, 200);
		assertEquals("しかし なにも みつからなかった。|", p.watch(40));
		g.tap(160, 200);
		p.walk(0, -1, 1);
		p.walk(-1, 0, 16);
		p.walk(0, -1, 4);
		p.walk(-1, 0, 3); // the door cell at 5,13
		g.until(() -> dq.map.mapId != 12 && g.onTheField(), "the map past the door");
		assertEquals(0, dq.map.mapId);
	}
}
