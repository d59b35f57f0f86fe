/*
 * Checks game 2's field play: each test starts a new game through GameTest, stands the hero on a
 * world-map cell laid out for one case, then feeds touches and frames through the helpers. The x
 * positions the tests use step by 80 units, five 16-unit cells: 2400 a person, 2480 chest 0, 2560
 * door 0, 2640 a special spot, 2720 a cell with chest, door and spot, 2800 the shop keeper, 2960
 * the save counter, and 4000 a person standing on a chest. press() holds a touch long enough to
 * act on the cell in front, and readOn() taps until the message and the script are finished.
 * menu() and pick() drive the field command menu; openTheList(), pickRow() and buyTheClub() drive
 * the shop. texts() and inside() check layout in world coordinates.
 */
package com.valvirio.android_googleplay.dq2_gp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game 2's field: what a tap in front of the hero does, the field command menu, the services. */
@RunWith(RobolectricTestRunner.class)
public class FieldTest {
	final GameTest play = new GameTest();
	Dq2 dq2;

	@Before
	public void start() throws Exception {
		play.start();
		play.newGame();
		dq2 = play.dq2;
	}

	/** Stands the hero on the world map at (x, y) (16-unit grid) facing south, as a map entry places him. */
	void standAt(int x, int y) {
		// The third argument is the facing, which the helper's doc gives as south; the five frames
		// let the placement take effect before any input.
		dq2.map.placePlayer(x, y, 0);
		play.frames(5);
	}

	/** A press on the field held past a tap (200 ms) acts on what is in front of the hero; its release reads no key. */
	void press() throws InterruptedException {
		play.touch(MotionEvent.ACTION_DOWN, 160, 200);
		play.frames(2);
		// The hold is timed in wall-clock milliseconds, not frames, so the test sleeps past the
		// 200 ms tap limit between down and up.
		Thread.sleep(220);
		play.touch(MotionEvent.ACTION_UP, 160, 200);
		play.frames(10);
	}

	/** Taps until the message and its script are done. */
	void readOn() {
		// At most 100 taps, five frames apart. A message that never closes ends the loop, and the
		// assert below then fails the test.
		for (int i = 0; i < 100 && (dq2.message.busy || dq2.event.running); i++) {
			play.tap(160, 200);
			play.frames(5);
		}
		assertFalse(dq2.message.busy);
	}

	@Test
	public void aPressTalksToThePersonInFront() throws Exception {
		standAt(2400, 2400);
		press();
		assertTrue("the person's line is up", dq2.message.busy);
		assertEquals(1, dq2.message.rowIndex);
		assertEquals("the person turns to the hero", 3, dq2.puppets[0].direction);
		readOn();                                               // a tap closes it
	}

	@Test
	public void aPressOpensTheChestInFrontAndTheItemGoesToTheBag() throws Exception {
		standAt(2480, 2400);
		press();
		assertTrue(dq2.gameData.chestOpened[0]);
		assertTrue("the herb is in the hero's bag", dq2.playerData.hasItem(0, 36));
		assertTrue("a notice names the find, and holds the press from acting on", dq2.message.busy);
		readOn();
		// Cloned so the comparison after the second press is against a snapshot, not the same
		// array the game changes.
		int[] bag = dq2.playerData.inventory[0].clone();
		press();
		readOn();
		assertArrayEquals("an open chest gives nothing more", bag, dq2.playerData.inventory[0]);
	}

	@Test
	public void aChestBeforeAFullBagStaysShutWithItsItem() throws Exception {
		int[] bag = dq2.playerData.inventory[0];
		// Only empty slots are filled with item 37, so items already in the bag stay where they
		// are.
		for (int s = 0; s < bag.length; s++) if (bag[s] == 0) bag[s] = 37;   // the hero's bag full
		standAt(2480, 2400);
		press();
		readOn();
		assertFalse("the chest stays shut", dq2.gameData.chestOpened[0]);
		// The last slot is freed whether it started empty or held an item, leaving exactly one
		// free slot for the herb.
		bag[bag.length - 1] = 0;                                // room for one
		press();
		assertTrue(dq2.gameData.chestOpened[0]);
		assertTrue("the herb is in the hero's bag", dq2.playerData.hasItem(0, 36));
		readOn();
	}

	@Test
	public void aLockedDoorSaysSoAndOpensWithItsKey() throws Exception {
		standAt(2560, 2400);
		press();
		assertTrue("the locked door's message", dq2.message.busy);
		readOn();
		assertFalse(dq2.gameData.doorOpened[0]);
		dq2.playerData.addItem(0, 50);
		press();
		assertTrue("the key of kind 2 opens it", dq2.gameData.doorOpened[0]);
	}

	@Test
	public void theLockedDoorsLineOpensAFreshPageUnderNoEarlierFind() throws Exception {
		standAt(2480, 2400);
		press();
		readOn();                                               // the herb's notice, read
		standAt(2560, 2400);
		press();
		// The door's line may take a few frames to reach the first row, so the test waits up to 20
		// frames for it.
		assertTrue("the door's line opens the window", play.framesUntil(() -> dq2.message.lineViews[0].getText().startsWith("とびら"), 20));
		for (SLTextView line : dq2.message.lineViews) {
			assertFalse("the find's line is gone", line.getText().contains("てにいれた"));
		}
	}

	@Test
	public void aPressOnASpecialSpotRunsItsScript() throws Exception {
		standAt(2640, 2400);
		press();
		readOn();
		assertTrue(dq2.gameData.flags[200]);
		assertTrue(dq2.gameData.specialUsed[0]);
	}

	@Test
	public void onOneCellTheChestComesBeforeTheDoorAndTheDoorBeforeTheSpot() throws Exception {
		// The key is given first so that the second press can open the door. Each press acts on
		// only one thing on the cell: the chest first, then the door, then the spot.
		dq2.playerData.addItem(0, 50);
		standAt(2720, 2400);
		press();
		assertTrue(dq2.gameData.chestOpened[1]);
		assertFalse(dq2.gameData.doorOpened[1]);
		readOn();
		press();
		assertTrue(dq2.gameData.doorOpened[1]);
		assertFalse(dq2.gameData.flags[201]);
		press();
		readOn();
		assertTrue(dq2.gameData.flags[201]);
	}

	@Test
	public void aPersonOnAChestsCellIsTalkedToBeforeTheChestOpens() throws Exception {
		standAt(4000, 2400);
		press();
		assertEquals("the person's line", 1, dq2.message.rowIndex);
		readOn();
		// The chest's id is looked up by its x in map 0's chest table, not assumed to be 0 or 1.
		int chest = java.util.Arrays.stream(GameData.maps[0].chests).filter(c -> c.x == 4000).findFirst().get().id;
		assertFalse("the chest under the person stays shut", dq2.gameData.chestOpened[chest]);
	}

	/** Opens the field command menu with its icon and turns to a page. */
	Command menu(int page) {
		play.tap(dq2.uiView);
		// Waits up to ten frames for the menu to open before the page button is tapped.
		assertTrue("the menu opens", play.framesUntil(() -> dq2.command.active, 10));
		play.tap(dq2.command.pageButtons[page].getButton());
		return dq2.command;
	}

	/** Picks the row for entry (an item slot, a learnTable index or an option) and reads the message it gives. */
	void pick(int entry) {
		Command command = dq2.command;
		for (int i = 0; i < command.rows.length; i++) {
			// Rows may be null. rowEntries maps each shown row to its entry id, so the helper
			// finds the row by its content, not by its position.
			if (command.rows[i] != null && command.rowEntries[i] == entry) {
				play.tap(command.rows[i].getButton());
				readOn();
				return;
			}
		}
		throw new AssertionError("no row for " + entry + " on page " + command.mode);
	}

	@Test
	public void theMenusItemPageUsesAHerbOnTheHero() {
		PlayerData party = dq2.playerData;
		party.addItem(0, 36);
		party.hp[0] = 5;
		menu(2);
		pick(1);
		// Either bound passes: if maxHp is below 20, a full heal leaves hp under 20.
		assertTrue("the herb heals 20 to 35", party.hp[0] >= 20 || party.hp[0] == party.maxHp[0]);
		assertFalse("and is used up", party.hasItem(0, 36));
		assertTrue(dq2.command.active);
		SLView close = dq2.command.closeButton.getButton();
		// The right edge is the world x plus scale times world width, and it must not pass the
		// icon's left edge.
		assertTrue("とじる lies clear of the menu icon, which would take its taps",
				close.getWorldPosition().x + close.getScale().x * close.getWorldSize().x <= dq2.uiView.getWorldPosition().x);
		play.tap(close);
		assertFalse(dq2.command.active);
		// Checks that closing the menu does not disable the icon.
		play.tap(dq2.uiView);
		play.frames(5);
		assertTrue("the icon opens it again", dq2.command.active);
	}

	@Test
	public void theMenusItemPageKeepsTheLifeSeedForAHurtHeroAtMaximumHp255() {
		PlayerData party = dq2.playerData;
		party.addItem(0, 63);
		// At the 255 maximum the seed can add nothing, so the item page keeps the seed.
		party.maxHp[0] = 255;
		party.hp[0] = 100;
		menu(2);
		pick(1);
		assertTrue("the seed, which can add nothing, is kept", party.hasItem(0, 63));
		assertEquals(255, party.maxHp[0]);
	}

	@Test
	public void theMenusSpellPageHealsWithMpAndRefusesWithout() {
		PlayerData party = dq2.playerData;
		party.inParty[1] = true;
		party.hp[1] = 2;
		Command command = menu(1);
		// Switches the spell page to the second member; the assert below confirms the switch.
		play.tap(command.memberButton.getButton());
		assertEquals(1, command.member);
		pick(0);
		assertEquals(party.maxHp[1], party.hp[1]);
		assertEquals(3, party.mp[1]);
		party.hp[1] = 2;
		party.mp[1] = 2;
		// With only 2 MP the spell is refused, and neither HP nor MP changes.
		pick(0);
		assertEquals("no MP, no heal", 2, party.hp[1]);
		assertEquals(2, party.mp[1]);
	}

	@Test
	public void theMenusEquipmentPageTakesOffAndPutsOnTheSword() {
		PlayerData party = dq2.playerData;
		int attack = party.attack[0];
		menu(3);
		pick(0);
		// Taking the sword off lowers attack by 12, and putting it on again restores it. Slot 0 is
		// then expected to hold 0x112.
		assertEquals(attack - 12, party.attack[0]);
		pick(0);
		assertEquals(attack, party.attack[0]);
		assertEquals(0x112, party.inventory[0][0]);
	}

	@Test
	public void theMenusOptionsStepAndTheSaveKeepsThem() {
		GameData data = dq2.gameData;
		int speed = data.messageSpeed;
		float padX = dq2.keyView.getPosition().x;
		menu(4);
		pick(0);
		pick(3);
		// Option 0 steps the message speed through seven values and wraps: a speed of 6 becomes 0.
		assertEquals((speed + 1) % 7, data.messageSpeed);
		assertEquals(1, data.padLayout);
		assertTrue("the pad moves in at once", dq2.keyView.getPosition().x > padX);
		// The test saves to slot 1, then puts both options back in memory, so the values seen
		// after loadGame can only have come from the file.
		dq2.dataFile.slot = 1;
		dq2.dataFile.save();
		data.messageSpeed = speed;
		data.padLayout = 0;
		dq2.dataFile.loadGame();
		assertEquals((speed + 1) % 7, data.messageSpeed);
		assertEquals("the save keeps the pad's layout", 1, data.padLayout);
	}

	/** Picks a shop's list row: a first tap shows the item's description, a second one takes it. */
	void pickRow(SLView v) {
		// The first tap shows the item's description and the second takes the item; each tap lands
		// at the centre of the row's bounds.
		for (int i = 0; i < 2; i++) {
			play.tap((v.bounds.left + v.bounds.right) / 2, (v.bounds.top + v.bounds.bottom) / 2);
		}
	}

	/** Opens the shop by talking to its keeper and picks buy: its list is up. */
	Shop openTheBuyList() throws Exception {
		return openTheList(0, 200);                                // かいにきた
	}

	/** Opens the shop by talking to its keeper and picks the choice (0 buy, 1 sell) that leads to step state. */
	Shop openTheList(int choice, int state) throws Exception {
		Shop shop = dq2.shop;
		standAt(2800, 2400);
		press();
		assertTrue("the keeper's [shop:0] opens the shop", shop.active);
		readOn();
		// state[0] of 100 is the shop's choice menu. The caller's state is the step the chosen
		// button must reach, with no message still open.
		assertTrue(play.framesUntil(() -> shop.state[0] == 100, 20));
		play.tap(shop.menuButtons[choice].getButton());
		assertTrue(play.framesUntil(() -> shop.state[0] == state && !dq2.message.busy, 20));
		return shop;
	}

	/** Opens the shop by talking to its keeper, picks buy and the first item (item 3, the club, 60 G), says yes and reads on to the shop's choice again. */
	void buyTheClub() throws Exception {
		Shop shop = openTheBuyList();
		pickRow(shop.controls[0].getButton());
		assertEquals("a lone hero is asked: that price?", 20, shop.state[1]);
		// Capped at 30 passes of three frames. Each pass taps Yes when a yes button is up, or taps
		// the screen when the message waits for a key, until the shop is back at its choice menu
		// (state 100).
		for (int i = 0; i < 30 && shop.state[0] != 100; i++) {
			if (dq2.message.yesButton != null) {
				play.tap(dq2.message.yesButton.getButton());      // yes to the price, yes to equip it now
			} else if (dq2.message.waitKey) {
				play.tap(160, 200);
			}
			play.frames(3);
		}
	}

	static boolean inside(SLRect r, SLRect in) {
		// Edges count as inside, so a row that is flush with its window passes.
		return r.left >= in.left && r.right <= in.right && r.top >= in.top && r.bottom <= in.bottom;
	}

	/** The lines of text a view and the views under it draw, each with its place (the line's left end and its top). */
	static java.util.Map<String, SLVec2> texts(SLView v, java.util.Map<String, SLVec2> into) {
		// A disabled view is skipped together with its children. Blank lines are skipped, and the
		// same trimmed text met twice keeps only the place where it was found last.
		if (!v.isEnabled()) return into;
		if (v instanceof SLTextView) {
			SLTextView t = (SLTextView) v;
			for (int i = 0; i < t.lines.length; i++) {
				if (!t.lines[i].trim().isEmpty()) {
					into.put(t.lines[i].trim(), new SLVec2(t.getWorldPosition().x + t.linePositions[i].x, t.getWorldPosition().y + t.linePositions[i].y));
				}
			}
		}
		for (int i = 0; v.childViews != null && i < v.childViews.length; i++) {
			if (v.childViews[i] != null) texts(v.childViews[i], into);
		}
		return into;
	}

	@Test
	public void theBuyListAndThePartysRowLieInTheViewAboveItsButtons() throws Exception {
		Shop shop = openTheBuyList();
		float buttons = shop.menuWindow.bounds.top;                // the row of buttons at the bottom
		SLRect list = shop.mainWindow.bounds;
		assertTrue("the list lies at the 320-wide view's right edge", list.left > 0 && list.right <= 320);
		assertTrue("above the buttons", list.bottom <= buttons);
		int rows = 0;
		for (int k = 0; k < 6; k++) {
			if (shop.slots[k] > 0) {
				SLRect row = shop.controls[k].getButton().bounds;
				assertTrue("row " + k + " lies in the list", inside(row, list));
				SLVec2 price = shop.controls[k + 10].getButton().getWorldPosition();
				assertTrue("its price follows it in the list, at " + price.x, price.x >= row.right && price.y > row.top && price.y < row.bottom);
				// a price's text starts there: room for 9999G, five half-width characters of its 11-unit type
				assertTrue("with room for 9999G before the list's edge", price.x + 5 * 11 * 0.65F <= shop.mainWindow.getClipRect().right);
				rows++;
			}
		}
		assertEquals("the keeper's five items, the list's first page", 5, rows);
		SLRect panel = shop.listWindow.bounds;
		assertTrue("the party's panel lies left of the list", panel.left >= 0 && panel.right <= list.left);
		assertTrue("above the buttons", panel.bottom <= buttons);
		SLRect member = shop.partyRows[0].getButton().bounds;
		assertTrue("the hero's row lies in it", inside(member, panel));
		java.util.Map<String, SLVec2> lines = texts(shop.partyRows[0], new java.util.LinkedHashMap<>());
		assertTrue("his name and the club's attack", lines.containsKey("あい") && lines.containsKey("こうげきりょく"));
		for (java.util.Map.Entry<String, SLVec2> line : lines.entrySet()) {
			// Each line's top plus the 11-unit type height must stay within the row.
			assertTrue(line.getKey() + " is drawn in his row", line.getValue().x >= member.left && line.getValue().y >= member.top
					&& line.getValue().y + 11 <= member.bottom);
		}
		SLRect second = shop.controls[1].getButton().bounds;
		for (int i = 0; i < 2; i++) {
			// Both taps land 10 units in from the row's left edge, not at its centre as pickRow
			// taps.
			play.tap(second.left + 10, (second.top + second.bottom) / 2);  // a row takes a tap near its left end too
		}
		// reelSpeed[1] is compared with slots[1], the id of the item in the second row.
		assertEquals("the second item is asked for", shop.slots[1], shop.reelSpeed[1]);
		assertEquals(20, shop.state[1]);
	}

	@Test
	public void theShopLeavesOneSetOfItsWindowsOnTheScreen() throws Exception {
		Shop shop = openTheBuyList();
		for (CUIView window : new CUIView[] {shop.menuWindow, shop.listWindow, shop.mainWindow}) {
			int copies = 0;
			// Counts the sibling CUIViews that share this window's position and scale.
			for (SLView v : window.parent.childViews) {
				if (v instanceof CUIView && v.getPosition().x == window.getPosition().x && v.getPosition().y == window.getPosition().y
						&& v.getScale().x == window.getScale().x && v.getScale().y == window.getScale().y) {
					copies++;
				}
			}
			assertEquals("no earlier copy of the window is left under it", 1, copies);
		}
	}

	@Test
	public void inThePadsSecondLayoutARowOverThePadTakesAHeldTapAndTheHeroStays() throws Exception {
		menu(4);
		pick(3);                                                   // パッドのいち: the pad's centre moves to 130,400, over とじる
		play.game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue("Back closes the menu", play.framesUntil(() -> !dq2.command.active, 10));
		Shop shop = openTheBuyList();
		SLRect row = shop.controls[1].getButton().bounds;
		float y = (row.top + row.bottom) / 2;                      // at x 170, 94 units from the pad's centre: inside its touch circle
		// Two held taps on the row, like pickRow's two taps: the first shows the description and
		// the second asks for the item. The hero's tileY is then checked to show the pad did not
		// walk him.
		play.hold(170, y);
		play.hold(170, y);
		assertEquals("the hero stays at the counter", 2400, dq2.player.tileY);
		assertEquals("the second item is asked for", shop.slots[1], shop.reelSpeed[1]);
	}

	@Test
	public void theSellListsPartyRowShowsTheHerosLevelHpAndMpInTheRow() throws Exception {
		Shop shop = openTheList(1, 300);                           // うりにきた
		// Up to 40 passes, until state[1] reaches 300.
		for (int i = 0; i < 40 && shop.state[1] != 300; i++) {
			readOn();                                              // its question, read: the list and the party's panel are up
			play.frames(1);
		}
		SLRect member = shop.partyRows[0].getButton().bounds;
		java.util.Map<String, SLVec2> lines = texts(shop.partyRows[0], new java.util.LinkedHashMap<>());
		PlayerData party = dq2.playerData;
		// The level is drawn after a colon, so the text searched for is ": " followed by the
		// level.
		for (String value : new String[] {": " + party.levels[0], String.valueOf(party.hp[0]), String.valueOf(party.mp[0])}) {
			assertTrue(value + " is among " + lines.keySet(), lines.containsKey(value));
			SLVec2 at = lines.get(value);
			assertTrue(value + " is drawn in his row", at.x >= member.left && at.x <= member.right && at.y >= member.top && at.y + 11 <= member.bottom);
		}
	}

	@Test
	public void aPartyOfThreesRowsStackInThePanelUnderTheItemsDescription() throws Exception {
		PlayerData party = dq2.playerData;
		for (int m = 1; m < 3; m++) {
			party.inParty[m] = true;
			party.hp[m] = party.maxHp[m] = 10;
		}
		Shop shop = openTheBuyList();
		play.tap(shop.controls[0].getButton());                   // the first item's description shows
		// controls[67] is the description panel the first tap shows.
		assertTrue(shop.controls[67] != null && shop.controls[67].isShown());
		SLRect panel = shop.listWindow.bounds;
		assertTrue("the panel lies under the description", panel.top >= shop.controls[67].getButton().bounds.bottom);
		assertTrue("and above the buttons", panel.bottom <= shop.menuWindow.bounds.top);
		float above = panel.top;
		for (int m = 0; m < 3; m++) {
			SLRect row = shop.partyRows[m].getButton().bounds;
			assertTrue("member " + m + "'s row lies in it", inside(row, panel));
			assertTrue("under the one before", row.top >= above);
			above = row.bottom;
		}
	}

	@Test
	public void aTapOnTheItemsDescriptionAboveTheBuyListPicksNoRow() throws Exception {
		Shop shop = openTheBuyList();
		play.tap(shop.controls[67].getButton());                  // the description's panel above the list
		assertEquals("the list stays up", 200, shop.state[0]);
		assertEquals(0, shop.state[1]);
		pickRow(shop.controls[1].getButton());
		assertEquals("a row's pick still works", shop.slots[1], shop.reelSpeed[1]);
	}

	@Test
	public void theShopSellsTheClubForItsPriceAndEquipsIt() throws Exception {
		dq2.playerData.gold = 100;
		// The sword moves to slot 1 and a herb takes slot 0, so buying the club must find and
		// unequip the sword outside the first slot.
		dq2.playerData.inventory[0][1] = dq2.playerData.inventory[0][0];
		dq2.playerData.inventory[0][0] = 36;                     // the sword is not in the first slot
		buyTheClub();
		// 100 gold less the club's 60 G leaves 40.
		assertEquals(40, dq2.playerData.gold);
		assertTrue(dq2.playerData.isEquipped(0, 3));
		assertFalse("the sword is taken off", dq2.playerData.isEquipped(0, 18));
	}

	@Test
	public void theShopRefusesWhenTheGoldIsShortOrTheBagIsFull() throws Exception {
		// 59 G is one short of the club's 60 G.
		dq2.playerData.gold = 59;
		buyTheClub();
		assertEquals(59, dq2.playerData.gold);
		assertFalse(dq2.playerData.hasItem(0, 3));
		dq2.playerData.gold = 100;
		// Slots 1 to SLOTS-1 are filled with herbs while slot 0 keeps its item, so the bag is full
		// and the gold (100) is enough.
		for (int s = 1; s < PlayerData.SLOTS; s++) {
			dq2.playerData.inventory[0][s] = 36;
		}
		buyTheClub();
		assertEquals(100, dq2.playerData.gold);
		assertFalse(dq2.playerData.hasItem(0, 3));
	}

	@Test
	public void theSaveCounterWritesTheLogIntoTheBookPicked() throws Exception {
		standAt(2960, 2400);
		press();
		// Waits for the save list's controls to be built before tapping the third book.
		assertTrue(play.framesUntil(() -> dq2.shop.active && dq2.shop.controls[3] != null, 40));
		play.tap(dq2.shop.controls[3].getButton());                // the third book, empty
		readOn();
		// The book index is zero-based, so 2 is the third book just written.
		assertEquals(1, dq2.dataFile.getStatus(2));
		assertEquals("あい", dq2.dataFile.getName(2, 0));
		CKeyView pad = dq2.keyView;
		float x = (pad.bounds.left + pad.bounds.right) / 2, y = (pad.bounds.top + pad.bounds.bottom) / 2;
		// The pad is pressed again after the save list closes, to check that it takes input once
		// more.
		play.touch(MotionEvent.ACTION_DOWN, x, y);               // the list held the pad: it takes a press again
		play.frames(2);
		play.touch(MotionEvent.ACTION_MOVE, x, y - 100);         // pad pushed up
		Thread.sleep(150);
		assertTrue("after the save the pad walks away", play.framesUntil(() -> dq2.player.tileY < 2400, 40));
		play.touch(MotionEvent.ACTION_UP, x, y - 100);
		// The walk away from the counter must not open the shop again.
		assertFalse("and talks to no one", dq2.shop.active);
	}
}
