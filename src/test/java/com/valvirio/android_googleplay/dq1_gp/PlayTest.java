package com.valvirio.android_googleplay.dq1_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** Game 1's field and command menu, played from a new adventure log with GameTest's hands. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	final GameTest g = new GameTest();
	Dq1 dq;

	@Before
	public void newGame() {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000); // a device with room for the saves
		g.start();
		g.newGame();
		dq = g.dq;
		assertEquals(2, dq.state);
	}

	void walk(int dx, int dy, int n) throws InterruptedException {
		g.walk(dx, dy, n);
	}

	/** The text the message window shows, its lines joined. */
	String shown() {
		StringBuilder sb = new StringBuilder();
		for (SLTextView l : dq.message.lineViews) if (l != null && l.getText2() != null) sb.append(l.getText2());
		return sb.toString();
	}

	/** Runs n frames and gives every text the message window showed, in order. */
	String watch(int n) {
		StringBuilder seen = new StringBuilder();
		String last = "";
		for (int i = 0; i < n; i++) {
			g.frames(1);
			if (!shown().equals(last) && !shown().isEmpty()) seen.append(last = shown()).append('|');
		}
		return seen.toString();
	}

	@Test
	public void talkToASoldierPagesThroughHisWords() throws Exception {
		walk(0, 1, 6);
		assertEquals("facing the soldier below", 0, dq.hero.direction);
		g.tap(160, 200); // a tap talks; its release does not also page on
		String seen = watch(30);
		g.tap(160, 200);
		seen += watch(30);
		assertEquals("へいし「ようこそ おしろへ。|おうさまが おまちです。」|", seen);
		assertTrue("the second page waits for its own tap", dq.message.active);
	}

	@Test
	public void innTakesFiftyGoldAndRestoresHpThenRefusesWhenShort() throws Exception {
		walk(0, 1, 6);
		walk(1, 0, 4);
		walk(0, 1, 1); // the innkeeper below stops the step: the hero turns to him
		dq.player.hp = 1;
		int gold = dq.player.gold;
		g.tap(160, 200);
		String seen = watch(30);
		g.answer(true);
		g.until(() -> shown().contains("おはようございます。"), "the night at the inn"); // the jingle plays in real time
		seen += watch(30);
		assertTrue(seen, seen.contains("ひとばん 50ゴールドです。") && seen.contains("おはようございます。"));
		assertTrue("the morning's words wait for a tap", dq.message.active);
		g.tap(160, 200);
		g.until(() -> !dq.shop.active, "the inn's end");
		assertEquals(gold - 50, dq.player.gold);
		assertEquals(dq.player.maxHp, dq.player.hp);
		dq.player.gold = 49;
		g.tap(160, 200);
		watch(30);
		g.answer(true);
		seen = watch(60);
		assertTrue(seen, seen.contains("おかねが たりないようです。"));
		assertEquals(49, dq.player.gold);
	}

	@Test
	public void kingShowsTheExpToGoAndSavesToTheChosenLog() throws Exception {
		walk(0, -1, 1);
		dq.player.level = 2;
		dq.player.gold = 77;
		g.tap(160, 200);
		String seen = watch(30);
		assertTrue(seen, seen.contains("つぎの レベルまで あと " + (PlayerData.nextLevelExp[2] - dq.player.experience) + "ポイントじゃ。"));
		g.answer(true);
		watch(60);
		g.tap(dq.shop.views[2].getMainView()); // the second log
		seen = watch(60);
		assertTrue(seen, seen.contains("ぼうけんのしょに きろくした。"));
		assertEquals("あさか", dq.saveData.getName(1));
		assertEquals(2, dq.saveData.getLevel(1));
		assertEquals("the game goes on as it was", 77, dq.player.gold);
	}

	/** A save picked over a log other than the one in play asks first, naming that log; a no leaves it as it was. */
	@Test
	public void savingOverAnotherLogAsksFirstAndANoKeepsIt() throws Exception {
		walk(0, -1, 1);
		dq.player.level = 3;
		g.tap(160, 200);
		watch(30);
		g.answer(true);
		watch(60);
		g.tap(dq.shop.views[2].getMainView()); // the empty second log: the game goes on in it
		assertTrue(watch(60).contains("ぼうけんのしょに きろくした。"));
		g.answer(true); // and travel on
		g.until(() -> {
			if (dq.message.active) g.tap(160, 60); // the goodbye
			return g.onTheField();
		}, "the field again");
		g.tap(160, 200);
		watch(30);
		g.answer(true);
		watch(60);
		g.tap(dq.shop.views[1].getMainView()); // the first log, made by the new game at level 1
		String seen = watch(60);
		g.answer(false);
		assertTrue(seen, seen.contains("あさか レベル1の"));
		assertEquals("the first log is kept", 1, dq.saveData.getLevel(0));
	}

	/** While the king's save list is up, the menu icon opens no menu over it, and the list takes its pick. */
	@Test
	public void theMenuIconOpensNoMenuOverTheSaveList() throws Exception {
		walk(0, -1, 1);
		g.tap(160, 200);
		watch(30);
		g.answer(true);
		watch(60);
		g.tap(dq.menuView);
		g.frames(10);
		assertTrue("no menu over the list", !dq.command.active);
		g.tap(dq.shop.views[1].getMainView());
		String seen = watch(60);
		assertTrue(seen, seen.contains("ぼうけんのしょに きろくした。"));
	}

	/** The wandering soldier's step toward the hero's cell is undone: a person never walks into the hero (who would be stuck inside him). */
	@Test
	public void aPersonsStepOntoTheHeroIsUndone() {
		Puppet soldier = dq.puppets[1];
		soldier.posX = soldier.prevX = 240; // the cell right of the hero at 11,12
		soldier.posY = soldier.prevY = 240;
		soldier.tileX = soldier.tileY = 12;
		soldier.waitTimer = 1000;
		soldier.moveDx = -5;
		g.frames(10);
		assertEquals(240, soldier.posX);
	}

	/** Opens the command menu and its さくせん page, and picks the row of the given index. */
	void strategy(int row) {
		g.tap(dq.menuView);
		g.frames(10);
		g.tap(dq.command.slotViews[3].getView());
		g.frames(20);
		g.tap(dq.command.slotViews[row].getView());
	}

	/** Plays until the game has gone back to the title. */
	void untilTitle() {
		for (int i = 0; i < 300 && dq.state == 2; i++) g.frames(1);
		assertEquals("the title", 1, dq.state);
	}

	@Test
	public void suspendWritesLogThreeThenLeavesForTheTitle() throws Exception {
		strategy(3);
		assertTrue(watch(30).endsWith("ここで ぼうけんを ちゅうだんしますか？|"));
		g.answer(true);
		String seen = watch(60);
		assertTrue(seen, seen.contains("きろくしました。") && seen.contains("このまま ぼうけんを つづけますか？"));
		assertEquals("log 3 holds the suspended game", 1, dq.saveData.getStatus(3));
		assertEquals("あさか", dq.saveData.getName(3));
		g.answer(false);
		untilTitle();
	}

	@Test
	public void returnToTitleAsksThenLeaves() throws Exception {
		strategy(6);
		assertTrue(watch(30).endsWith("タイトルに もどりますか？|"));
		g.answer(true);
		untilTitle();
	}

	/** Down the throne room's stairs to the town (map 1), arriving at cell (15, 8). */
	void toTown() throws Exception {
		// to the stairs at 13,23, again where the wandering soldier stood in the way
		for (int tries = 0; tries < 3 && dq.map.mapId == 2; tries++) {
			if (dq.hero.worldX != 13) walk(dq.hero.worldX < 13 ? 1 : -1, 0, (int) Math.ceil(Math.abs(13 - dq.hero.worldX)));
			if (dq.hero.worldY != 23) walk(0, 1, (int) Math.ceil(23 - dq.hero.worldY));
			for (int i = 0; i < 200 && dq.map.mapId != 1; i++) g.frames(1);
		}
		g.until(g::onTheField, "the map after the stairs");
		assertEquals("the stairs lead to the town, from " + dq.hero.worldX + "," + dq.hero.worldY, 1, dq.map.mapId);
		assertEquals(15f, dq.hero.worldX, 0);
		assertEquals(8f, dq.hero.worldY, 0);
	}

	@Test
	public void stairsToTheTownWhoseEdgeLeadsToTheField() throws Exception {
		toTown();
		walk(-1, 0, 15);
		g.until(() -> dq.map.mapId != 1 && g.onTheField(), "the map past the edge");
		assertEquals("the town's edge leads to the field", 0, dq.map.mapId);
		assertEquals(760, dq.hero.tileX);
		assertEquals(768, dq.hero.tileY);
	}

	@Test
	public void lockedDoorOpensWithTheKeyFromAChestThatStaysOpen() throws Exception {
		toTown();
		walk(-1, 0, 9);
		walk(0, 1, 6); // above the door
		g.tap(160, 200);
		assertEquals("カギを　持っていない！|", watch(40));
		g.tap(160, 200); // the notice waits for its tap
		walk(-1, 0, 2); // beside the chest
		g.tap(160, 200);
		assertEquals("どうぐ22を てにいれた！|", watch(40));
		assertTrue("the find stays until a tap", dq.message.active);
		assertEquals(22, dq.player.items[0]);
		g.tap(160, 200);
		g.tap(160, 200);
		assertEquals("the chest stays open", "たからばこは もう あけてある。|", watch(40));
		g.tap(160, 200);
		walk(1, 0, 2);
		walk(0, 1, 1); // the door stops the step: the hero turns to it
		g.tap(160, 200);
		watch(40);
		assertTrue(dq.data.doorOpened[3]);
		assertEquals("the key is used up", 0, dq.player.items[0]);
		walk(0, 1, 2);
		assertEquals("through the door", 16f, dq.hero.worldY, 0);
	}

	@Test
	public void searchingBesideAnEventCellFindsItsItem() throws Exception {
		toTown();
		walk(0, 1, 10);
		walk(1, 0, 4);
		g.tap(160, 200);
		assertTrue(watch(40).endsWith("を てにいれた！|"));
		assertEquals("the cell's item (GameData.eventInfo[1])", 18, dq.player.items[0]);
		g.tap(160, 200); // the notice waits for a tap
		g.tap(160, 200);
		String again = watch(40);
		assertEquals(again, 0, dq.player.items[1]);
	}

	/** Finds the town's hidden herb (item 18), then picks it in the command menu's item list. */
	void pickTheHerb() throws Exception {
		toTown();
		walk(0, 1, 10);
		walk(1, 0, 4);
		g.tap(160, 200);
		watch(40);
		g.tap(160, 200); // the find's notice waits for a tap
		g.frames(5);
		g.tap(dq.menuView);
		g.frames(10);
		g.tap(dq.command.slotViews[0].getView());
		g.frames(20);
		g.tap(dq.command.slotViews[0].getView()); // the first row takes the focus,
		g.frames(20);
		g.tap(dq.command.slotViews[0].getView()); // and a second tap picks it
		g.frames(20);
	}

	@Test
	public void itemUseHealsAndUsesTheHerbUp() throws Exception {
		pickTheHerb();
		dq.player.hp = 3;
		g.tap(dq.command.actionButtons[0].getView()); // つかう
		String seen = watch(60);
		assertTrue(seen, seen.contains("かいふくした！"));
		assertTrue(dq.player.hp >= 3 + 20 || dq.player.hp == dq.player.maxHp);
		assertEquals(0, dq.player.items[0]);
	}

	@Test
	public void itemDiscardAsksThenDropsTheHerb() throws Exception {
		pickTheHerb();
		g.tap(dq.command.actionButtons[1].getView()); // すてる
		assertTrue(watch(30).endsWith("を すてますか？|"));
		g.answer(true);
		assertTrue(watch(30).contains("を すてた。"));
		assertEquals(0, dq.player.items[0]);
	}

	/** Picks the first spell of the command menu's spell list: a tap to focus, one to pick. */
	void pickTheFirstSpell() {
		g.tap(dq.command.slotViews[0].getView());
		g.frames(20);
		g.tap(dq.command.slotViews[0].getView());
	}

	@Test
	public void healSpellSpendsMpThenIsRefusedWithoutEnough() throws Exception {
		dq.player.level = 3; // spell 1's level
		dq.player.mp = 5;
		dq.player.hp = 3;
		g.tap(dq.menuView);
		g.frames(10);
		g.tap(dq.command.slotViews[1].getView()); // じゅもん
		g.frames(20);
		pickTheFirstSpell();
		assertTrue(watch(30).endsWith("あさかは じゅもん1を となえた！|"));
		g.until(() -> dq.message.waitingKey, "the key prompt"); // the chime plays in real time
		g.tap(160, 200); // the key prompt
		assertTrue(watch(60).contains("かいふくした！"));
		assertEquals(5 - GameData.spellTable[0].mpCost, dq.player.mp);
		assertTrue(dq.player.hp > 3);
		g.frames(30);
		pickTheFirstSpell();
		assertEquals("ＭＰが たりない！|", watch(30));
		assertEquals(2, dq.player.mp);
	}

	/** At the shop's buy/sell buttons: buy, then the first ware (a tap to focus the row, one to pick it), yes. */
	String buyTheFirstWare() {
		g.tap(dq.shop.choiceButtons[0].getMainView());
		String seen = watch(40);
		g.tap(dq.shop.views[0].getMainView());
		g.frames(10);
		g.tap(dq.shop.views[0].getMainView());
		seen += watch(40);
		g.answer(true);
		return seen + watch(40);
	}

	@Test
	public void shopSellsOverTheCounterThenRefusesWhenShort() throws Exception {
		toTown();
		walk(0, 1, 19);
		walk(1, 0, 5); // facing the counter, the shopkeeper behind it
		g.tap(160, 200);
		assertEquals("ぶきと ぼうぐの みせに ようこそ。|", watch(40));
		String seen = buyTheFirstWare();
		int item = dq.shop.itemIds[0], price = GameData.items[item].price * 2;
		assertTrue(seen, seen.contains(dq.data.itemInfos[item].name + "は " + price + "ゴールドですが よろしいですか？"));
		assertEquals(120 - price, dq.player.gold);
		g.answer(false); // not equipped now
		assertTrue(watch(40).contains("まいど ありがとうございます。"));
		assertEquals(item, dq.player.items[0]);
		dq.player.gold = price - 1;
		assertTrue(buyTheFirstWare().contains("おかねが たりないようです。"));
		assertEquals(price - 1, dq.player.gold);
		assertEquals(0, dq.player.items[1]);
	}

	@Test
	public void mapViewOnTheFieldShowsTheHerosMarkerUntilCancelled() throws Exception {
		stairsToTheTownWhoseEdgeLeadsToTheField();
		g.tap(dq.mapIconView.getMainView());
		for (int i = 0; i < 200 && !(dq.command.active && dq.command.subState[0] == 2 && !APP.getFade().active); i++) g.frames(1);
		assertEquals("the map view", 4, dq.command.mode);
		assertTrue("the hero's marker", dq.command.haneView.isVisible() && dq.command.haneView.getParent() != null);
		assertEquals("at the hero's place", 34 + 253f * APP.getPlayer().savedTileX / 2048, dq.command.haneView.getPosition().x, 0.5f);
		g.tap(dq.command.mainView); // cancel
		for (int i = 0; i < 200 && dq.command.active; i++) g.frames(1);
		assertTrue("back on the field", !dq.command.active);
	}

	/** On the field, in each of the four layouts the arrow button steps through, a tap on any corner of the menu icon opens the command menu, not the map view. */
	@Test
	public void theMenuIconLiesClearOfTheMapIconInEveryLayout() throws Exception {
		stairsToTheTownWhoseEdgeLeadsToTheField();
		for (int layout = 0; layout < 4; layout++, g.tap(dq.arrowButton.getMainView()), g.frames(5)) {
			for (int corner = 0; corner < 4; corner++) {
				SLView icon = dq.menuView;
				g.tap(corner % 2 == 0 ? icon.bounds.left + 4 : icon.bounds.right - 4, corner < 2 ? icon.bounds.top + 4 : icon.bounds.bottom - 4);
				g.until(() -> dq.command.active && !APP.getFade().active, "a menu");
				assertTrue("layout " + dq.data.keyLayout + ", corner " + corner + ": the command menu", dq.command.mode != 4);
				g.tap(160, 450); // outside the menu
				g.until(g::onTheField, "the field again");
			}
		}
	}

	@Test
	public void settingsSetTheMessageSpeed() throws Exception {
		strategy(1); // せってい
		g.frames(30);
		g.tap(dq.command.slotViews[1].getView()); // ひょうじそくど: a grid of eight speeds
		g.frames(30);
		g.tap(dq.command.slotViews[6].getView());
		g.frames(20);
		assertEquals(6, dq.data.messageSpeed);
		g.tap(dq.command.slotViews[1].getView());
		g.frames(20);
		assertEquals(1, dq.data.messageSpeed);
	}

	@Test
	public void priestsServicesByMessageCodes() throws Exception {
		toTown();
		walk(-1, 0, 12);
		walk(0, 1, 1); // the priest below stops the step
		dq.player.hp = 1;
		dq.player.mp = 0;
		dq.player.items[0] = 33; // a cursed item
		g.tap(160, 200);
		assertEquals("20ゴールドで つかれを いやしました。|", watch(60));
		assertTrue("the words wait for a tap", dq.message.active);
		assertEquals(100, dq.player.gold);
		assertEquals(dq.player.maxHp, dq.player.hp);
		assertEquals("the curse lifted", 0, dq.player.items[0]);
		g.tap(160, 200);
		dq.player.items[0] = 22; // the key
		g.tap(160, 200);
		watch(60);
		g.tap(160, 200);
		assertTrue(watch(60).endsWith("カギを おもちですね。|"));
		g.tap(160, 200);
		dq.player.gold = 10;
		g.tap(160, 200);
		assertEquals("おかねが たりないようです。|", watch(60));
		assertEquals(10, dq.player.gold);
	}

	@Test
	public void fieldStepsHurtInTheSwampAndCountTheRepelDown() throws Exception {
		stairsToTheTownWhoseEdgeLeadsToTheField();
		dq.player.repelSteps = 100; // no monsters while the swamp is tried
		int hp = dq.player.hp;
		walk(0, 1, 2);
		assertEquals("firm ground", hp, dq.player.hp);
		walk(0, 1, 2);
		assertTrue("the swamp hurts", dq.player.hp < hp);
		assertTrue(dq.player.repelSteps < 100);
		dq.player.repelSteps = 2;
		walk(0, -1, 2);
		assertEquals(0, dq.player.repelSteps);
		assertTrue(shown(), shown().contains("トヘロスの ききめが きれた。"));
	}

	@Test
	public void equippingAWeaponRaisesTheAttack() throws Exception {
		dq.player.items[0] = 2; // a weapon in the bag
		int attack = dq.player.attack;
		strategy(0); // そうび
		g.frames(30);
		g.tap(dq.command.slotViews[0].getView()); // the weapons row: a tap to focus, one to pick,
		g.frames(20);
		g.tap(dq.command.slotViews[0].getView());
		g.frames(30);
		g.tap(dq.command.slotViews[0].getView()); // and the weapon in its list
		g.frames(30);
		assertEquals("equipped", 0x100 | 2, dq.player.items[0]);
		assertEquals(attack + GameData.itemTable[2].power, dq.player.attack);
		assertEquals("on to the armour", 1, dq.command.subPhase);
	}

	/** Three equipped accessories fill the categories past the first page, and the list is built with its copies. */
	@Test
	public void equipmentCategoriesWithThreeAccessoriesTakeTwoPages() throws Exception {
		dq.player.items[0] = 0x100 | 35;
		dq.player.items[1] = 0x100 | 34;
		dq.player.items[2] = 0x100 | 20;
		strategy(0); // そうび
		g.frames(30);
		assertTrue("the third accessory's row", dq.command.slotUsed[5]);
		assertTrue("its copy on the neighbouring page", dq.command.slotUsed[25]);
	}

	/** A line that ends with the hero's name shows the whole name. */
	@Test
	public void aLineEndingWithTheNameShowsItAndEnds() {
		dq.message.show("ようこそ [name]", true);
		g.frames(30);
		assertTrue(shown(), shown().endsWith("あさか"));
	}

	@Test
	public void commandMenuItemsWithoutItemsThenStatus() throws Exception {
		g.tap(dq.menuView);
		g.frames(10);
		assertTrue("the menu button opens the command menu", dq.command.active);
		g.tap(dq.command.slotViews[0].getView());
		g.frames(30);
		assertEquals("どうぐを なにも もっていない。", shown());
		assertEquals("the main menu again", 0, dq.command.mode);
		g.tap(dq.command.slotViews[2].getView());
		g.frames(30);
		assertEquals("the status page", 2, dq.command.phase);
		assertTrue("its rows show", dq.command.labelViews[9].isVisible());
	}
}
