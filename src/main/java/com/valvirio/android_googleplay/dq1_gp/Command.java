/*
 * Runs the field command menu as a per-frame state machine. update() does nothing until a builder
 * such as buildMainMenu activates the menu; it then dispatches on mode (main menu, sub menu,
 * suspend prompt, message wait, map fade) and, inside those, on phase for the item, spell, status,
 * equipment, settings, guide, suspend and return-to-title screens. Screens are rebuilt from
 * scratch by the build methods, which fill two fixed pools of 40 indexed controls, slotViews and
 * labelViews, whose indices double as identifiers: updateFocus turns a touched slot's index into
 * focusIndex (a hover) or pendingPick (a confirm), and the update methods read that as an
 * inventory index, spell id or button number. Multi-step actions such as using an item or casting
 * a spell advance through subState[0] step codes, one step per frame, mostly waiting for
 * game.message to stop showing. Builders must free fixed indices with clearSlots before reusing
 * them, and refreshLayerOrder needs statusView to be built first.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

import java.util.ArrayList;

/**
 * Extends SLObject and overrides release() to discard the images and icon views made by
 * loadImages; all other state lives in the public fields below, which the update methods share
 * from frame to frame.
 */
public class Command extends SLObject {

	/**
	 * Size of the slot, label and line pools. Several indices keep fixed roles across screens:
	 * 0-12 hold list entries (12 is the none or finish entry), 6 the return-to-title button, 11
	 * the spell detail strip, 13 the item detail strip, 17 the equipment detail strip, 20 the pad
	 * preview panel, and 20-29 the copied equipment-menu entries.
	 */
	private static final int MAX_SLOTS = 40;

	/**
	 * Set true at the end of every active update; updateFocus records a hover or a pick only while
	 * it is true, and opening the spell list clears it for the rest of that frame.
	 */
	public boolean inputReady;
	/**
	 * Set true throughout the map-showing steps of updateFadeTransition and cleared by
	 * buildMainMenu.
	 */
	public boolean busy;
	public CUIView mainView;
	public SLImageView mapImageView;
	public CUIView menuView;
	public CCtrlView statusView;
	public CUIImageView portraitView;
	public CUIView goldView;
	public CUIView cursorView;
	public CCtrlView okButton;
	public SLTextView goldText;
	public CKeyView keyView;
	public SLImage cancelIcon;
	/**
	 * Top-level screen read by update: 0 main menu, 1 sub menu, 2 suspend prompt, 3 wait for a
	 * message and then rebuild the main menu, 4 map fade sequence.
	 */
	public int mode;
	/**
	 * Direction of the map icon's alpha pulse in updateFadeTransition; true while blinkAlpha is
	 * climbing.
	 */
	public boolean blinkUp;
	public int blinkAlpha;
	public SLImage haneImage;
	public CUIImageView mapIconView;
	public CUIImageView haneView;
	public Dq1 game;
	public CUIView listView;
	/**
	 * Open screen within the current mode. In mode 0: 0 item list, 1 spell list, 2 status pages, 3
	 * equipment lists. In mode 1 it is the index of the sub-menu button picked: 0 equipment, 1
	 * settings, 2 guide, 3 suspend, 6 return to title, with 4 also routed to the suspend steps.
	 * closeMenu and resetState set it to -1.
	 */
	public int phase;
	public int itemIndex;
	/**
	 * Follow-up effect chosen by castSpell and acted on in the spell flow's step 999: 5 and 6
	 * warp, 3 and 7 close the menu, and -1 (or any other value) rebuilds the spell list.
	 */
	public int pendingAction;
	/**
	 * Result of handleActionButtons for the current frame: 1 use, 2 discard, 5 equip, 0 nothing
	 * pressed.
	 */
	public int choice;
	/**
	 * Colour flags passed to every label this class creates: 512 when HP is 0, 256 when HP is at
	 * most a quarter of max HP, else 0. update recomputes it each frame before any screen handler
	 * runs.
	 */
	public int textFlags;
	/**
	 * [0] is true while a screen below the top level is open (item, spell or status screen in mode
	 * 0, a sub-menu entry in mode 1, or the suspend prompt after setMode(2)); [1] is true while an
	 * action on a picked entry is in progress, which routes updateMenuState to the subState[0]
	 * steps instead of list handling.
	 */
	public boolean[] stateFlags = new boolean[2];
	/**
	 * Set true when an action or screen finishes and false when a new one opens; this class only
	 * writes it.
	 */
	public boolean[] doneFlags = new boolean[2];
	/**
	 * Step counters shared by the flows. [0] is the step code of the current action or prompt; [1]
	 * holds the picked item word, item id, spell id, door countdown or settings page; [2] the
	 * spell prompt message index or the category first entered in updateEquip; [3] the equipment
	 * menu stage, 0 for the category list and 100 inside a category.
	 */
	public int[] subState = new int[5];
	/**
	 * Scratch list compacted to the front and padded with -1: packed item words in the item flow's
	 * step 800, spell ids in buildSpellSummary.
	 */
	public int[] slots = new int[10];
	public int[] slotOrder = new int[10];
	/**
	 * Filled by Window.applyItem when an item is used. [0] and [1] are itemMessages indices for
	 * the first and follow-up message, negative for none; [2] is compared with 21 and 32 and, for
	 * item 22, used as a warp index into the current map.
	 */
	public int[] selectedSlots = new int[3];
	/**
	 * Per-inventory-slot copy of the ten item words used while editing accessories:
	 * buildAccessoryList fills it on its first pass, later toggles set or clear the 0x100 equipped
	 * bit here, and leaving the accessory list copies it into the player's items.
	 */
	public int[] savedSlots = new int[10];
	/**
	 * Receives the live item words whenever buildAccessoryList runs after its first pass.
	 */
	public int[] tempSlots = new int[10];
	/**
	 * slotUsed[i] marks slotViews[i] as occupied; addSlot and addMenuSlot skip an occupied index
	 * instead of replacing it, so a screen must free the index with removeSlot or clearSlots
	 * before rebuilding it.
	 */
	public boolean[] slotUsed = new boolean[MAX_SLOTS];
	public CCtrlView[] slotViews = new CCtrlView[MAX_SLOTS];
	/**
	 * Same occupancy rule for labelViews: addText does nothing for an id already in use, so
	 * callers remove a label before adding it again.
	 */
	public boolean[] labelUsed = new boolean[MAX_SLOTS];
	public CCtrlView[] labelViews = new CCtrlView[MAX_SLOTS];
	/**
	 * Highlight views made by addHighlight and attached inside a panel's view.
	 */
	public CCtrlView[] lineViews = new CCtrlView[MAX_SLOTS];
	public SLColor[] colors = new SLColor[5];
	/**
	 * Two rows of six grid points computed in createViews, the second six shifted 320 px right;
	 * cursorView is placed at the height of positions[2].
	 */
	public SLVec2[] positions = new SLVec2[12];
	/**
	 * Matching sub-menu grid offsets, the last six likewise shifted by 320 px.
	 */
	public SLVec2[] offsets = new SLVec2[12];
	public CCtrlView[] infoViews = new CCtrlView[5];
	public CCtrlView[] actionButtons = new CCtrlView[3];
	public CCtrlView[] barViews = new CCtrlView[2];
	public CCtrlView[] keyIcons = new CCtrlView[2];
	public SLImage[] mapImages = new SLImage[2];
	ArrayList<CUIView> pendingViews = new ArrayList<>();
	/**
	 * Direction words indexed by the item-30 location readout: 0 or 1 by the sign of the vertical
	 * offset, 2 or 3 by the sign of the horizontal one.
	 */
	final String[] compassNames = { "北", "南", "西", "東" };
	final String commandScript;
	/**
	 * Long-press tracking for checkLongPress: whether the cancel button is being held and when the
	 * hold began, in milliseconds.
	 */
	private boolean touchHeld;
	private long touchStartTime;
	/**
	 * update does nothing while false. setMode sets it; the closing paths clear it.
	 */
	public boolean active;
	/**
	 * Raised when a screen's content changes and by refresh(); this class only sets it.
	 */
	public boolean changed;
	/**
	 * Overwritten at the end of every active update with menuView's current page; the item and
	 * spell screens also toggle it between 0 and 1 when cursorView is selected.
	 */
	public int cursor;
	/**
	 * Index of the slot currently highlighted, or -1. updateFocus sets it when the highlight
	 * moves, and builders set it just long enough for a detail strip to read the right entry, then
	 * put back -1 so the next hover registers as a change.
	 */
	public int focusIndex;
	public int previousPending;
	/**
	 * Index of the slot last confirmed, read by the update methods as an inventory index, spell id
	 * or button number; -1 means no pick. previousPick and previousPending keep the value it had
	 * before the last pick or focus move.
	 */
	public int pendingPick;
	public int previousPick;
	/**
	 * Entry to re-select when a list is rebuilt: an item id or packed item word for items and
	 * accessories, a spell id for spells; -1 means select the default entry.
	 */
	public int pendingItem;
	/**
	 * closeMenu sets 0 to make updateMenuState close the menu; -1 otherwise.
	 */
	public int state;
	/**
	 * Equipment category being edited: 0 weapon, 1 armour, 2 shield, 3 accessory. Picking an entry
	 * advances it and cancel steps it back.
	 */
	public int subPhase;
	public boolean hidden;
	public boolean flag;
	/**
	 * True while buildAccessoryList should snapshot the live items into savedSlots; after the
	 * first accessory toggle it is false and the list shows savedSlots instead.
	 */
	public boolean firstPass;
	public int spare;

	public Command() {
		commandScript = "[se_wait][csr][key][ret]";
		touchHeld = false;
		touchStartTime = 0L;
		// createViews writes into positions and offsets, so both arrays are filled with vectors
		// first.
		for (int i = 0; i < positions.length; i++) {
			positions[i] = new SLVec2();
		}
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = new SLVec2();
		}
		active = false;
		changed = false;
		for (int i = 0; i < colors.length; i++) {
			colors[i] = new SLColor();
		}
		// colors[0] is white; updateGoldText takes the gold text colour from it.
		colors[0].setRgb(255, 255, 255);
		// Loads the images and builds the persistent views; it reads screen metrics from APP, so
		// APP must be ready before a Command is constructed.
		createViews();
		// Starts with every slot and label index free.
		for (int i = 0; i < MAX_SLOTS; i++) {
			slotViews[i] = null;
			slotUsed[i] = false;
			labelViews[i] = null;
			labelUsed[i] = false;
		}
		cursor = 0;
		focusIndex = 0;
		previousPending = 0;
		pendingPick = 0;
		previousPick = 0;
		// -1 in pendingItem and state means nothing to re-focus and no close request.
		pendingItem = -1;
		state = -1;
		subPhase = 0;
		hidden = false;
		flag = false;
		firstPass = true;
		spare = 0;
	}

	/**
	 * Builds the standalone status panel in mode 0, the mode that shows the level number.
	 */
	public static CCtrlView createStatusView() {
		return buildStatusPanel(0);
	}

	/**
	 * Closes the whole menu unless a message is showing; with a sub screen open it closes only in
	 * phases 0 to 4. It frees the labels, the OK button and key preview and detaches the action
	 * buttons, then sets state 0 with stateFlags[0] false so that the updateMenuState call at the
	 * end takes its close branch: hideMenu and active = false.
	 */
	private void closeMenu() {
		if (!APP.getMessage().showing && (!stateFlags[0] || phase == 0 || phase == 1 || phase == 2 || phase == 3 || phase == 4)) {
			clearLabels();
			if (okButton != null) {
				SLFunc.discard(okButton);
				okButton = null;
			}
			if (keyView != null) {
				SLFunc.discard(keyView);
				keyView = null;
			}
			hideActionButtons();
			phase = -1;
			state = 0;
			touchHeld = false;
			stateFlags[0] = false;
			updateMenuState();
		}
	}

	// Holding the cancel button for more than 750 ms closes the menu.
	private void checkLongPress() {
		// Runs only while no message is showing or locked and the cancel button is visible and
		// enabled.
		if (!game.message.showing && !game.message.locked && mainView.isVisible() && !mainView.isDisabled()) {
			if (mainView.isPressed() && mainView.isTouchActive()) {
				if (!touchHeld) {
					touchStartTime = SLFunc.currentTimeMillis();
					touchHeld = true;
				} else if (SLFunc.currentTimeMillis() - touchStartTime > 750L) {
					closeMenu();
				}
			} else {
				// Releasing the button restarts the timing on the next press.
				touchHeld = false;
			}
		}
	}

	// A tap outside every menu panel closes the menu.
	private void checkOutsideTap() {
		// Same guards as checkLongPress, plus a touch during this frame.
		if (!game.message.showing && !game.message.locked && mainView.isVisible() && !mainView.isDisabled() && APP.isTouched()) {
			SLVec2 touch = APP.getTouchPoint();
			// Touches on the cancel button itself are left to that button.
			if (!mainView.containsPoint(touch)) {
				boolean insideMenu;
				if (goldView != null && goldView.containsPoint(touch)) {
					insideMenu = true;
				} else if (menuView != null && menuView.containsPoint(touch)) {
					insideMenu = true;
				} else if (keyView != null && keyView.containsPoint(touch)) {
					insideMenu = true;
				} else if (statusView != null) {
					// The status panel counts only while its view is visible.
					CUIView statusMain = statusView.getView();
					insideMenu = statusMain != null && statusMain.isVisible() && statusMain.containsPoint(touch);
				} else {
					insideMenu = false;
				}

				if (!insideMenu) {
					// Also treats the spell detail strip (11), the item detail strip (13) and the
					// return-to-title button (6) as part of the menu.
					int[] slotIndices = { 11, 13, 6 };
					for (int i = 0; i < 3; i++) {
						if (slotViews[slotIndices[i]] != null && slotViews[slotIndices[i]].isVisible()) {
							CUIView slotMain = slotViews[slotIndices[i]].getView();
							if (slotMain != null && slotMain.isVisible() && slotMain.containsPoint(touch)) {
								insideMenu = true;
								break;
							}
						}
					}
				}

				if (!insideMenu) {
					closeMenu();
				}
			}
		}
	}

	/**
	 * Right-aligns value in a field of pad characters by prefixing five spaces and keeping the
	 * last pad characters: padLeft("", 42, 3) gives " 42". Longer numbers lose leading digits
	 * (1234 with pad 3 gives "234"), and pad must not exceed five plus the digit count or
	 * substring throws. template is prepended unchanged.
	 */
	public static String padLeft(String template, int value, int pad) {
		String padded = "     " + value;
		return String.format("%s%s", template, padded.substring(padded.length() - pad));
	}

	/**
	 * Builds a standalone 85x70 status panel on game layer 2 with name, HP, MP and a level line.
	 * The level value is replaced by a status word when HP is 0, when the battle's noActTurns is
	 * non-zero, or when the battle is blocked, checked in that order; outside mode 0 it is left
	 * null.
	 */
	public static CCtrlView buildStatusPanel(int mode) {
		Dq1 dq = APP.getGame();
		CCtrlView[] hpLabels = new CCtrlView[2];
		CCtrlView[] mpLabels = new CCtrlView[2];
		CCtrlView[] levelLabels = new CCtrlView[4];
		SLColor color = new SLColor();
		color.setRgb(255, 255, 255);
		String[] levelInfo = new String[4];
		String hpText = padLeft("", dq.player.hp, 3);
		String mpText = padLeft("", dq.player.mp, 3);
		levelInfo[0] = "Lv :";

		int levelColor;
		// HP 0 is tested first, so a dead hero shows しに even while a battle state applies.
		if (dq.player.hp == 0) {
			levelInfo[1] = "しに";
			levelColor = 512;
		} else if (dq.battle.started && dq.battle.noActTurns != 0) {
			levelInfo[1] = "ねる";
			levelColor = 512;
		} else if (dq.battle.started && dq.battle.blocked) {
			levelInfo[1] = "マホ";
			levelColor = 512;
		} else {
			if (mode == 0) {
				levelInfo[1] = GameData.formatNumber(dq.player.level, 2);
			}
			levelColor = 16777216;
		}

		int hpColor;
		if (dq.player.hp == 0) {
			hpColor = 512;
		} else if (dq.player.hp <= dq.player.maxHp / 4) {
			hpColor = 256;
		} else {
			hpColor = 0;
		}

		CCtrlView parent = new CCtrlView();
		parent.setup(14, 0.0F, 0.0F, 85.0F, 70.0F, "", 0);

		CCtrlView nameLabel = new CCtrlView();
		nameLabel.setup(1, 42.0F, 6.0F, 0.0F, 0.0F, dq.player.name, hpColor | 1);
		nameLabel.setFontSize(11.0F);

		hpLabels[0] = new CCtrlView();
		hpLabels[0].setup(1, 22.0F, 25.0F, 0.0F, 0.0F, "H", hpColor | 4);
		hpLabels[0].setFontSize(11.0F);

		hpLabels[1] = new CCtrlView();
		hpLabels[1].setup(1, 64.0F, 25.0F, 0.0F, 0.0F, hpText, hpColor | 2);
		hpLabels[1].setFontSize(11.0F);

		mpLabels[0] = new CCtrlView();
		mpLabels[0].setup(1, 22.0F, 39.0F, 0.0F, 0.0F, "M", hpColor | 4);
		mpLabels[0].setFontSize(11.0F);

		mpLabels[1] = new CCtrlView();
		mpLabels[1].setup(1, 64.0F, 39.0F, 0.0F, 0.0F, mpText, hpColor | 2);
		mpLabels[1].setFontSize(11.0F);

		levelLabels[0] = new CCtrlView();
		levelLabels[0].setup(1, 22.0F, 53.0F, 0.0F, 0.0F, levelInfo[0], hpColor | 4);
		levelLabels[0].setFontSize(11.0F);

		levelLabels[1] = new CCtrlView();
		// The level value ORs levelColor with the HP colour, so a low-HP hero's status word
		// carries both flags.
		levelLabels[1].setup(1, 64.0F, 53.0F, 0.0F, 0.0F, levelInfo[1], levelColor | 2 | hpColor);
		levelLabels[1].setFontSize(11.0F);

		dq.addView(2, parent);
		parent.addChild(nameLabel);
		parent.addChild(hpLabels[0]);
		parent.addChild(mpLabels[0]);
		parent.addChild(hpLabels[1]);
		parent.addChild(mpLabels[1]);
		parent.addChild(levelLabels[0]);
		parent.addChild(levelLabels[1]);
		// White divider under the name, 83 px wide and 2 px tall.
		parent.addChild(new SLRectView(0.0F, 20.0F, 83.0F, 2.0F, color.argb));
		return parent;
	}

	/**
	 * Replaces the item list with the action buttons for the picked item. The detail strip is
	 * redrawn for focusIndex, then pendingPick's item decides the layout: an item that is neither
	 * equipped (0x100) nor of an equipment kind gets two buttons, use and discard, 30 px above and
	 * below the sub-menu centre; any other item also gets the equip button, the three spaced 40 px
	 * apart with equip in the middle.
	 */
	public void layoutActionButtons() {
		clearSlots();
		removeLabel(5);
		removeLabel(6);
		refreshDetailPanel();
		int flags = GameData.itemTable[game.player.items[pendingPick] & 0xff].flags;
		// Bits 0x10, 1, 4 and 2 are the accessory, weapon, armour and shield kinds that the
		// equipment list builders filter on.
		boolean equippable = (flags & 0x10) != 0 || (flags & 1) != 0 || (flags & 4) != 0 || (flags & 2) != 0;
		if ((game.player.items[pendingPick] & 0x100) == 0 && !equippable) {
			menuView.addChild(actionButtons[0]);
			menuView.addChild(actionButtons[1]);
			actionButtons[0].setFocusable(true);
			actionButtons[1].setFocusable(true);
			actionButtons[0].setPosition(APP.getVariable().screenWidth / 2.0F - APP.getVariable().actionButtonWidth / 2.0F,
					APP.getVariable().subMenuHeight / 2.0F - 30.0F - APP.getVariable().actionButtonHeight / 2.0F);
			actionButtons[1].setPosition(APP.getVariable().screenWidth / 2.0F - APP.getVariable().actionButtonWidth / 2.0F,
					APP.getVariable().subMenuHeight / 2.0F + 30.0F - APP.getVariable().actionButtonHeight / 2.0F);
		} else {
			menuView.addChild(actionButtons[0]);
			menuView.addChild(actionButtons[1]);
			actionButtons[0].setFocusable(true);
			actionButtons[1].setFocusable(true);
			menuView.addChild(actionButtons[2]);
			actionButtons[2].setFocusable(true);
			actionButtons[0].setPosition(APP.getVariable().screenWidth / 2.0F - APP.getVariable().actionButtonWidth / 2.0F,
					APP.getVariable().subMenuHeight / 2.0F - 40.0F - APP.getVariable().actionButtonHeight / 2.0F);
			actionButtons[1].setPosition(APP.getVariable().screenWidth / 2.0F - APP.getVariable().actionButtonWidth / 2.0F,
					APP.getVariable().subMenuHeight / 2.0F + 40.0F - APP.getVariable().actionButtonHeight / 2.0F);
			actionButtons[2].setPosition(APP.getVariable().screenWidth / 2.0F - APP.getVariable().actionButtonWidth / 2.0F,
					APP.getVariable().subMenuHeight / 2.0F - 0.0F - APP.getVariable().actionButtonHeight / 2.0F);
		}
		// The list cursor is taken off the game while the buttons are up.
		game.removeView(cursorView);
	}

	/**
	 * Detaches whichever action buttons are attached; the views themselves are kept for the next
	 * item.
	 */
	public void hideActionButtons() {
		for (int i = 0; i < 3; i++) {
			if (actionButtons[i] != null && actionButtons[i].hasParent()) {
				actionButtons[i].removeFromParent();
			}
		}
	}

	/**
	 * Plays the touch sound for the first button touched this frame, then reports the selected
	 * button in choice and resets that button's state so the same press is not read again next
	 * frame. The equip button is read only when it is attached, that is in the three-button
	 * layout.
	 */
	public void handleActionButtons() {
		if (actionButtons[0].getView().isTouchBegan()) {
			game.sound.playSe(32, 5);
		} else if (actionButtons[1].getView().isTouchBegan()) {
			game.sound.playSe(32, 5);
		} else if (actionButtons[2].hasParent() && actionButtons[2].getView().isTouchBegan()) {
			game.sound.playSe(32, 5);
		}
		if (actionButtons[0].getView().isSelected()) {
			actionButtons[0].setState(0);
			choice = 1;
		} else if (actionButtons[1].getView().isSelected()) {
			actionButtons[1].setState(0);
			choice = 2;
		} else if (actionButtons[2].hasParent() && actionButtons[2].getView().isSelected()) {
			actionButtons[2].setState(0);
			choice = 5;
		} else {
			choice = 0;
		}
	}

	/**
	 * Rebuilds the item detail strip in slot 13 for the item at focusIndex, so callers set
	 * focusIndex first. The strip is 320x50 at menuView's y minus 47, overlapping the menu by 3
	 * px, and holds the three description lines joined by spaces as label 5 and, as label 6,
	 * whether the item is used up (flag 0x80) or reusable. Any previous strip and its two labels
	 * are discarded first.
	 */
	public void refreshDetailPanel() {
		int itemId = game.player.items[focusIndex] & 0xff;
		String description = game.data.itemTexts[itemId].description[0] + " " + game.data.itemTexts[itemId].description[1] + " "
				+ game.data.itemTexts[itemId].description[2];
		if (slotUsed[13]) {
			removeLabel(5);
			removeLabel(6);
			if (slotViews[13] != null) {
				SLFunc.discard(slotViews[13]);
				slotViews[13] = null;
			}
			slotUsed[13] = false;
		}
		// Only raises textFlags to 256 here; update recomputes the full value each frame.
		if (game.player.hp <= game.player.maxHp / 4) {
			textFlags = 256;
		}
		addSlot(0, (int) (menuView.getPosition().y - 50.0F + 3.0F), 320, (int) 50.0F, "", false, 14, textFlags, 13);
		addText(description, 8, 7, 1, textFlags, 5);
		labelViews[5].setOwned(false);
		float lineY = 7.0F + 23.0F;
		if ((GameData.itemTable[itemId].flags & 0x80) != 0) {
			addText("つかうとなくなる", 8, (int) lineY, 1, textFlags, 6);
			labelViews[6].setOwned(false);
		} else {
			addText("なんかいでもつかえる", 8, (int) lineY, 1, textFlags, 6);
			labelViews[6].setOwned(false);
		}
		slotViews[13].addSubview(labelViews[5]);
		slotViews[13].addSubview(labelViews[6]);
		// Divider at y 24, the strip's vertical middle minus one.
		addHighlight(slotViews[13], 0.0F, 50.0F / 2.0F - 1.0F);
		// Undims and re-enables the slots, then restores the order of the strip, menu and status
		// panel.
		setDimmed(false);
		refreshLayerOrder();
	}

	public void onDetailHidden() {
	}

	/**
	 * Replaces goldText with a fresh view on each call: white, right-aligned 10 px in from
	 * goldView's right edge and vertically centred, showing the amount with a G suffix, so 120
	 * gold reads "120G".
	 */
	public void updateGoldText() {
		SLVec2 size = goldView.getSize();
		goldView.removeChild(goldText);
		SLFunc.discard(goldText);
		goldText = new SLTextView();
		goldText.setColor(colors[0].red, colors[0].green, colors[0].blue);
		goldText.setPosition(size.x - 10.0F, size.y / 2.0F);
		goldText.setAlign(32);
		goldText.setShadow(true);
		goldText.setFontSize(11.0F);
		String goldLabel = String.format("%dG", Integer.valueOf(game.player.gold));
		goldText.setText(goldLabel);
		goldView.addChild(goldText);
	}

	/**
	 * Builds the status panel used by the menu, at the left above the footer: name, portrait from
	 * the hero's front sprite, HP, MP and level, with the same status-word order as
	 * buildStatusPanel. The views are stored in statusView, infoViews and portraitView, which
	 * setDimmed, setStatusDimmed and refreshLayerOrder rely on; the item and spell flows discard
	 * statusView and call this again to show the new HP and MP.
	 */
	public void buildCharacterPanel() {
		CCtrlView[] levelLabels = new CCtrlView[2];
		new SLColor().setRgb(255, 255, 255);
		String[] hpSeg = new String[2];
		String[] mpSeg = new String[2];
		String[] levelSeg = new String[4];
		hpSeg[0] = "H";
		hpSeg[1] = SLFunc.intToString(game.player.hp);
		mpSeg[0] = "M";
		mpSeg[1] = SLFunc.intToString(game.player.mp);
		levelSeg[0] = ":";
		if (game.player.hp == 0) {
			levelSeg[1] = "しに";
		} else if (game.battle.started && game.battle.noActTurns != 0) {
			levelSeg[1] = "ねる";
		} else if (game.battle.started && game.battle.blocked) {
			levelSeg[1] = "マホ";
		} else if (game.player.level >= 10) {
			levelSeg[1] = SLFunc.intToString(game.player.level);
		} else {
			levelSeg[1] = SLFunc.intToString(game.player.level);
		}

		int statusFlags;
		if (game.player.hp == 0) {
			statusFlags = 512;
		} else if (game.player.hp <= game.player.maxHp / 4) {
			statusFlags = 256;
		} else {
			statusFlags = 0;
		}

		CCtrlView root = new CCtrlView();
		// The top edge sits statusHeight above the footer; the width is menuLeft plus 3.
		root.setup(14, 0.0F, APP.getVariable().screenHeight - APP.getVariable().footerHeight - APP.getVariable().statusHeight,
				APP.getVariable().menuLeft + 3.0F, APP.getVariable().statusHeight, "", 0);

		CCtrlView nameLabel = new CCtrlView();
		nameLabel.setup(1, 10.0F, 10.0F, 0.0F, 0.0F, game.player.name, statusFlags | 4);
		nameLabel.setFontSize(11.0F);
		nameLabel.setName("name");

		SLImageView portraitImageView = new SLImageView(game.heroSprite.frontSprite, 0.0F, 0.0F, 20.0F, 30.0F);
		CUIImageView portraitImage = new CUIImageView(portraitImageView);
		portraitImage.setPosition(10.0F, 20.0F);
		portraitImage.setName("img");

		CCtrlView hpLabel = new CCtrlView();
		hpLabel.setup(1, 35.0F, 25.0F, 0.0F, 0.0F, hpSeg[0], statusFlags | 0);
		hpLabel.addLabel(hpSeg[1], 52.0F, 0.0F, 33, 0);
		hpLabel.setFontSize(11.0F);
		hpLabel.setName("hp");

		CCtrlView mpLabel = new CCtrlView();
		mpLabel.setup(1, 35.0F, 40.0F, 0.0F, 0.0F, mpSeg[0], statusFlags | 0);
		mpLabel.addLabel(mpSeg[1], 52.0F, 0.0F, 33, 0);
		mpLabel.setFontSize(11.0F);
		mpLabel.setName("mp");

		levelLabels[0] = new CCtrlView();
		levelLabels[0].setup(1, 65.0F, 10.0F, 0.0F, 0.0F, levelSeg[0], statusFlags | 2);
		levelLabels[0].setFontSize(11.0F);
		levelLabels[0].setName("lev0");

		levelLabels[1] = new CCtrlView();
		levelLabels[1].setup(1, 87.0F, 10.0F, 0.0F, 0.0F, levelSeg[1], statusFlags | 0 | 2);
		levelLabels[1].setFontSize(11.0F);
		levelLabels[1].setName("lev1");

		game.addView(0, root);
		root.addSubview(nameLabel);
		root.addSubview(hpLabel);
		root.addSubview(mpLabel);
		root.addSubview(levelLabels[0]);
		root.addSubview(levelLabels[1]);
		root.addSubview(portraitImage);

		infoViews[0] = nameLabel;
		infoViews[1] = hpLabel;
		infoViews[2] = mpLabel;
		infoViews[3] = levelLabels[0];
		infoViews[4] = levelLabels[1];
		portraitView = portraitImage;
		statusView = root;

		// Puts the scroll bar back to page 0 and restores the layer order with the new panel in
		// place.
		setLayout(true, 0);
		refreshLayerOrder();
	}

	/**
	 * Delegates to handleScroll, which turns prev and next presses into page changes.
	 */
	public void scrollToTop() {
		handleScroll(0);
	}

	/**
	 * Returns from any sub screen to the main menu: hideMenu takes the current views off,
	 * buildMainMenu rebuilds the four buttons and the status panel, and the flags are cleared so
	 * updateMenuState treats the next frames as the top level.
	 */
	public void resetState() {
		state = -1;
		hideMenu();
		buildMainMenu();
		stateFlags[0] = false;
		stateFlags[1] = false;
		phase = -1;
	}

	/**
	 * Mode 4 sequence, one step per frame on subState[0]: 0 starts a fade and resets the icon
	 * alpha; 1, once the fade finishes, shows the cancel button and starts the reverse fade; 2
	 * adds the map and hane views while fading, then waits for cancel or back while pulsing the
	 * map icon; 3 and 4 fade again, then remove the cancel button and deactivate. The last step
	 * puts subState[0] back to 0 so the sequence can run again.
	 */
	public void updateFadeTransition() {
		if (subState[0] == 0) {
			APP.getFade().start(500, 0, true);
			subState[0] = 1;
			mainView.setGrayed(false);
			// Shows the left half of cancelIcon, the frame setCancelDimmed uses for the enabled
			// state.
			mapImageView.setRegion(0.0F, 0.0F, cancelIcon.getWidth() / 2, cancelIcon.getHeight());
			blinkAlpha = 0;
			mapIconView.getImageView().setAlpha(blinkAlpha);
			blinkUp = true;
		} else if (subState[0] == 1 && APP.getFade().finished) {
			if (mainView != null) {
				APP.addToLayer(0, mainView);
				mainView.show();
				mainView.setGrayed(false);
				mainView.setEnabled(true);
			}
			APP.getFade().start(-500, 0, false);
			subState[0] = 2;
		} else if (subState[0] == 2 && APP.getFade().active) {
			busy = true;
			APP.addToLayer(0, mapIconView);
			APP.addToLayer(0, haneView);
		} else if (subState[0] == 2 && !APP.getFade().active) {
			busy = true;
			if (mainView.isSelected() || game.input.isBackPressed()) {
				subState[0] = 3;
				game.removeView(mapIconView);
				game.removeView(haneView);
			}
			busy = true;
			// Pulse the map icon's alpha between 0 and 255.
			if (blinkUp) {
				// Alpha moves 15 per frame, so one climb from 0 to 255 takes 17 frames.
				blinkAlpha += 15;
				if (blinkAlpha >= 255) {
					blinkUp = false;
				}
			} else {
				blinkAlpha -= 15;
				if (blinkAlpha <= 0) {
					blinkUp = true;
				}
			}
			mapIconView.getImageView().setAlpha(blinkAlpha);
		} else if (subState[0] == 3) {
			busy = true;
			// Step 3 starts the closing fade; step 4 holds until it finishes.
			APP.getFade().start(500, 0, true);
			subState[0] = 4;
		} else if (subState[0] == 4 && !APP.getFade().finished) {
			busy = true;
		} else if (subState[0] == 4 && APP.getFade().finished) {
			APP.getFade().start(-500, 0, false);
			subState[0] = 0;
			mainView.removeFromParent();
			mainView.hide();
			active = false;
		}
	}

	/**
	 * When the player is cursed in an area of type 1 or 2, refreshes events with the map mode set
	 * to 1, then closes the menu. Afterwards the map mode holds the area type that was read before
	 * the refresh. Called at the end of item actions and when leaving the equipment lists.
	 */
	public void refreshAfterScript() {
		if (APP.getPlayerData().cursed && (APP.getMap().areaType == 1 || APP.getMap().areaType == 2)) {
			int saved = APP.getMap().areaType;
			APP.getMap().mode = 1;
			APP.getEvent().refresh();
			APP.getMap().mode = saved;
			hideActionButtons();
			hideMenu();
			active = false;
		}
	}

	/**
	 * Orders the menu layers: menuView is moved to the end of layer 0, then the status panel, the
	 * pad preview in slot 20 and the topmost detail strip (13, else 11, else 17) each get menuView
	 * through attachChild, and the strip also gets the status panel and preview. All of it runs
	 * between beginUpdate and endUpdate on each present target. statusView must exist, so
	 * buildCharacterPanel has to run first.
	 */
	public void refreshLayerOrder() {
		CUIView slotLayer = null;
		CUIView helperLayer = null;
		if (slotViews[13] != null) {
			slotLayer = slotViews[13].getView();
		} else if (slotViews[11] != null) {
			slotLayer = slotViews[11].getView();
		} else if (slotViews[17] != null) {
			slotLayer = slotViews[17].getView();
		}
		if (slotViews[20] != null) {
			helperLayer = slotViews[20].getView();
		}
		CUIView[] targets = { statusView.getView(), menuView, slotLayer, helperLayer };
		menuView.removeFromParent();
		APP.addToLayer(0, menuView);
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] != null) {
				targets[i].beginUpdate();
			}
		}
		statusView.getView().attachChild(true, menuView);
		if (helperLayer != null) {
			helperLayer.attachChild(true, menuView);
		}
		if (slotLayer != null) {
			slotLayer.attachChild(true, menuView);
			slotLayer.attachChild(true, statusView.getView());
			if (helperLayer != null) {
				slotLayer.attachChild(true, helperLayer);
			}
		}
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] != null) {
				targets[i].endUpdate();
			}
		}
	}

	/**
	 * Lays out menuView's children and resets its scroller after a list is rebuilt.
	 */
	public void refreshMenuView() {
		menuView.layout();
		menuView.getScroller().reset();
	}

	/**
	 * Adds a second label with the same text and the parent's size as a child of parent, shifted
	 * three screen widths right when mode is 0 and left otherwise; with a 320-px screen and a
	 * parent at x 170 the copy sits at x 1130 or -790. buildStatusDetails adds its value labels to
	 * the returned copy as well.
	 */
	public CCtrlView addTextChild(CCtrlView parent, String text, int type, int color, int mode) {
		CUIView parentView = parent.getView();
		CCtrlView child;
		if (mode == 0) {
			child = new CCtrlView();
			child.setup(type, parentView.getPosition().x + APP.getVariable().screenWidth * 3.0F, 0.0F, parentView.getSize().x,
					parentView.getSize().y, text, color);
			parent.addSubview(child);
		} else {
			child = new CCtrlView();
			child.setup(type, parentView.getPosition().x + -APP.getVariable().screenWidth * 3.0F, 0.0F, parentView.getSize().x,
					parentView.getSize().y, text, color);
			parent.addSubview(child);
		}
		return child;
	}

	/**
	 * Discards the images and icon views made by loadImages and nulls each field, so a repeated
	 * call skips them.
	 */
	@Override
	public void release() {
		if (cancelIcon != null) {
			SLFunc.discard(cancelIcon);
			cancelIcon = null;
		}
		for (int i = 0; i < mapImages.length; i++) {
			if (mapImages[i] != null) {
				SLFunc.discard(mapImages[i]);
				mapImages[i] = null;
			}
		}
		if (haneImage != null) {
			SLFunc.discard(haneImage);
			haneImage = null;
		}
		if (mapIconView != null) {
			SLFunc.discard(mapIconView);
			mapIconView = null;
		}
		if (haneView != null) {
			SLFunc.discard(haneView);
			haneView = null;
		}
	}

	/**
	 * Sets the top-level mode and activates the menu. Mode 2 also arms the suspend prompt from its
	 * first step; without stateFlags[0] set, update's case 2 would just deactivate.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		active = true;
		changed = true;
		if (this.mode == 2) {
			stateFlags[0] = true;
			subState[0] = 0;
		}
	}

	/**
	 * Game-layer slot at the first free index.
	 */
	public void addSlot(int x, int y, int w, int h, String text, boolean focusable, int type, int textColor) {
		addSlot(x, y, w, h, text, focusable, type, textColor, -1);
	}

	/**
	 * Creates a control in slotViews on game layer 1, outside menuView, so it does not page with
	 * the list. slot -1 takes the first free index, and a free index must then exist; an occupied
	 * index makes the call do nothing. A width or height of -1 falls back to 128 or 42, so w -1
	 * and h 30 give 128x30.
	 */
	public void addSlot(int x, int y, int w, int h, String text, boolean focusable, int type, int textColor, int slot) {
		if (slot == -1) {
			for (int i = 0; i < MAX_SLOTS; i++) {
				if (!slotUsed[i]) {
					slot = i;
					break;
				}
			}
		}
		if (!slotUsed[slot]) {
			slotViews[slot] = new CCtrlView();
			SLVec2 size;
			if (w != -1 && h != -1) {
				size = new SLVec2(w, h);
			} else if (w == -1 && h != -1) {
				size = new SLVec2(128.0F, h);
			} else if (w != -1 && h == -1) {
				size = new SLVec2(w, 42.0F);
			} else {
				size = new SLVec2(128.0F, 42.0F);
			}
			slotViews[slot].setup(type, x, y, size.x, size.y, text, textColor);
			if (focusable) {
				slotViews[slot].setFocusable(true);
			}
			game.addView(1, slotViews[slot]);
			slotUsed[slot] = true;
		}
	}

	public void addHighlight(CCtrlView view, float x, float y) {
		addHighlight(view, x, y, -1);
	}

	/**
	 * Adds a line view sized like view's own view at (x, y) inside it. With slot -1 it takes the
	 * first null entry of lineViews; any other slot value, and a pool with no null entry, use
	 * entry 0.
	 */
	public void addHighlight(CCtrlView view, float x, float y, int slot) {
		CUIView parentView = view.getView();
		int index;
		found: {
			if (slot == -1) {
				for (index = 0; index < MAX_SLOTS; index++) {
					if (lineViews[index] == null) {
						break found;
					}
				}
			}
			index = 0;
		}
		SLVec2 size = parentView.getSize();
		lineViews[index] = new CCtrlView();
		lineViews[index].setup(3, x, y, size.x, size.y, "", 0);
		parentView.addChild(lineViews[index]);
		lineViews[index].show();
	}

	public void detachView(CUIView view) {
		detachView(view, false);
	}

	/**
	 * Removes view from its parent when it has one and, if discard is true, discards it; a null or
	 * unattached view is left alone.
	 */
	public void detachView(CUIView view, boolean discard) {
		if (view != null && view.hasParent()) {
			view.removeFromParent();
			if (discard) {
				SLFunc.discard(view);
			}
		}
	}

	public void setGame(Dq1 game) {
		this.game = game;
	}

	/**
	 * Creates a label in labelViews without attaching it; callers add labelViews[id] to a parent
	 * themselves. id -1 takes the first free index, and one must exist; an explicit id also marks
	 * the label not owned. An id already in use keeps its existing label, which is why screens
	 * call removeLabel or clearLabels first.
	 */
	public void addText(String text, int x, int y, int align, int color, int id) {
		boolean autoSlot;
		found: {
			if (id == -1) {
				for (int i = 0; i < MAX_SLOTS; i++) {
					if (!labelUsed[i]) {
						autoSlot = true;
						id = i;
						break found;
					}
				}
			}
			autoSlot = false;
		}
		if (!labelUsed[id]) {
			labelViews[id] = new CCtrlView();
			labelViews[id].setup(align, x, y, 0.0F, 0.0F, text, color);
			if (!autoSlot) {
				labelViews[id].setOwned(false);
			}
			labelUsed[id] = true;
		}
	}

	public void showMessage(String text, boolean show) {
	}

	/**
	 * Rebuilds the item list from the ten inventory words, where the low byte is the item id and
	 * 0x100 marks the item equipped. Entries go five to a page, entries 5-9 one screen width to
	 * the right, and the slot index equals the inventory index, so pendingPick indexes
	 * game.player.items. Equipped items use text colour 17, and items 22 and 18 show a count
	 * label. With an empty first inventory word it returns to the main menu.
	 */
	public void buildItemList(boolean refresh) {
		int count = 0;
		SLVec2[] cells = new SLVec2[10];
		int[] itemFlags = new int[10];
		String[] countTexts = new String[10];
		boolean[] hasCount = new boolean[10];
		boolean equipped = false;
		setLayoutMode(1);
		menuView.setPageCount(0, 0.0F, 0);
		menuView.setPage(0);
		hideActionButtons();
		float buttonWidth = APP.getVariable().buttonWidth;
		float buttonHeight = APP.getVariable().buttonHeight;
		if (APP.getPlayerData().items[0] == 0) {
			resetState();
		} else {
			for (int i = 0; i < 10; i++) {
				cells[i] = new SLVec2();
				cells[i].set(0.0F, 0.0F);
				itemFlags[i] = 0;
				countTexts[i] = "";
				hasCount[i] = false;
				int item = game.player.items[i];
				if (item > 0) {
					int itemId;
					if ((item & 0x100) != 0) {
						itemId = item & 0xff;
						// Cell for entry i: x is centred, plus a screen width when i is above 4; y
						// = (i mod 5) * (buttonHeight + 5) + 15. With buttonHeight 40, entry 6
						// lands on the second page at y 60.
						cells[i].set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F + (i <= 4 ? 0.0F : APP.getVariable().screenWidth),
								(i >= 5 ? i - 5 : i) * (buttonHeight + 5.0F) + 15.0F);
						itemFlags[i] = 16;
						addMenuSlot((int) cells[i].x, (int) cells[i].y, (int) buttonWidth, (int) buttonHeight,
								game.data.itemTexts[itemId].name, true, 8, 17, i);
						equipped = true;
					} else {
						itemId = item & 0xff;
					}
					// Item 22 shows game.player.keyCount and item 18 herbCount as a count label.
					if (itemId == 22) {
						countTexts[i] = SLFunc.intToString(game.player.keyCount);
						hasCount[i] = true;
						game.updateKeyCount();
					} else if (itemId == 18) {
						countTexts[i] = SLFunc.intToString(game.player.herbCount);
						hasCount[i] = true;
					}
					// Unequipped items get their slot here; an equipped item's slot already
					// exists, so this branch is skipped and it gets no count label.
					if (!equipped) {
						cells[i].set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F + (i <= 4 ? 0.0F : APP.getVariable().screenWidth),
								(i >= 5 ? i - 5 : i) * (buttonHeight + 5.0F) + 15.0F);
						itemFlags[i] = 0;
						addMenuSlot((int) cells[i].x, (int) cells[i].y, (int) buttonWidth, (int) buttonHeight,
								APP.getGameData().itemTexts[itemId].name, true, 8, 1, i);
						if (hasCount[i]) {
							slotViews[i].addLabel(countTexts[i], buttonWidth - 2.0F, buttonHeight - 20.0F, 33, 301989888);
						}
					}
					// Each listed entry selects a slot and redraws the detail strip: its own slot
					// when pendingItem names this item, else slot 0. focusIndex is set only for
					// the redraw and put back to -1.
					if (i == 0 && pendingItem == -1) {
						slotViews[0].select();
						focusIndex = 0;
						refreshDetailPanel();
						focusIndex = -1;
					} else if (pendingItem != itemId && pendingItem != (itemId & 0xff)) {
						slotViews[0].select();
						focusIndex = 0;
						refreshDetailPanel();
						focusIndex = -1;
					} else {
						slotViews[i].select();
						focusIndex = i;
						refreshDetailPanel();
						focusIndex = -1;
					}
					equipped = false;
					count++;
				}
			}
			// Six or more entries need the second page.
			if (count >= 6) {
				menuView.setPageCount(2, 0.0F);
				menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
			}
			setDimmed(false);
			pendingItem = -1;
			showMessage("どうぐ", true);
		}
	}

	/**
	 * Places menuView's scroll bar. x starts at 48 plus scroll-bar width minus gap and advances
	 * page + 2 steps of (statusHeight - 7 + gap): statusHeight 70, width 10, gap 4 and page 0 give
	 * 48 + 6 + 2 * 67 = 188. The last two arguments say whether page is 0 and whether page equals
	 * 1 when show is true, or 0 when show is false.
	 */
	public void setLayout(boolean show, int page) {
		int selected = show ? 1 : 0;
		int barHeight = (int) (APP.getVariable().statusHeight - 7.0F);
		float x = 48.0F + (APP.getVariable().scrollBarWidth - APP.getVariable().scrollBarGap);
		float height = barHeight;
		float y = APP.getVariable().scrollBarY - 6.0F;
		for (int i = 0; i < page + 2; i++) {
			x += barHeight + APP.getVariable().scrollBarGap;
		}
		menuView.setScrollBar(x, y, height, APP.getVariable().scrollBarWidth, page == 0, page == selected);
	}

	/**
	 * Applies a spell's field effect, deducts its MP cost in every case, and returns the
	 * spellMessages index to show, or -1 for none. Spells 0 and 8 heal and return 11 when HP ends
	 * full, else 2. Spells 5, 7 and 3 work only where the map allows (map flag 8, map 0, map flag
	 * 1) and return 1 otherwise. pendingAction records the effect that the spell flow's step 999
	 * finishes.
	 */
	public int castSpell(int spell) {
		int result = 2;
		pendingAction = -1;
		if (spell == 0) {
			game.player.heal(SLFunc.randomRange(25, 30));
			game.message.setParam(3, game.player.hp);
			if (game.player.hp == game.player.maxHp) {
				result = 11;
			}
		} else if (spell == 8) {
			game.player.heal(SLFunc.randomRange(85, 100));
			game.message.setParam(3, game.player.hp);
			if (game.player.hp == game.player.maxHp) {
				result = 11;
			}
		} else if (spell == 5) {
			if ((GameData.mapTable[game.map.mapId].flags & 8) != 0) {
				pendingAction = 5;
				result = -1;
			} else {
				result = 1;
			}
		} else if (spell == 6) {
			pendingAction = 6;
			result = -1;
		} else if (spell == 7) {
			if (game.map.mapId == 0) {
				// Spell 7 sets repelSteps to 128; spell 3 sets lightTimer to 768.
				game.player.repelSteps = 128;
				pendingAction = 7;
				result = 3;
			} else {
				result = 1;
			}
		} else if (spell == 3) {
			if ((GameData.mapTable[game.map.mapId].flags & 1) != 0) {
				pendingAction = 3;
				game.player.lightTimer = 768;
				result = -1;
			} else {
				result = 1;
			}
		} else {
			result = -1;
		}
		game.player.useMp(GameData.spellTable[spell].mpCost);
		return result;
	}

	/**
	 * Rebuilds the top menu: four buttons in a 2x2 grid in slots 0-3, the gold box at the top
	 * right, the cancel and suspend buttons and a fresh status panel, then activates mode 0 and
	 * clears all pick and step state. buildCharacterPanel runs before refreshLayerOrder because
	 * the latter reads statusView.
	 */
	public void buildMainMenu() {
		clearSlots();
		menuView.setPageCount(1, 0.0F);
		menuView.updatePages();
		menuView.setPage(0);
		menuView.resetPages();
		// Button i sits in column i & 1 and row i / 2: mainMenuWidth 200 and gap 10 give 95-px
		// buttons 100 px apart, so button 3 is at left + 100 in the second row.
		float buttonWidth = (APP.getVariable().mainMenuWidth - APP.getVariable().mainColumnGap) / 2.0F;
		float columnStep = buttonWidth + APP.getVariable().mainColumnGap / 2.0F;
		float rowStep = APP.getVariable().mainButtonHeight + APP.getVariable().mainRowGap;
		String[] labels = { "どうぐ", "じゅもん", "つよさ", "さくせん" };
		float left = (APP.getVariable().menuAreaWidth - APP.getVariable().mainMenuWidth) / 2.0F;
		for (int i = 0; i < labels.length; i++) {
			addMenuSlot((int) ((i & 1) * columnStep + left), (int) (APP.getVariable().mainMenuTop + i / 2 * rowStep), (int) buttonWidth,
					(int) APP.getVariable().mainButtonHeight, labels[i], true, 2, 0, i);
		}
		updateGoldText();
		goldView.setPosition(320.0F - goldView.getSize().x, 0.0F + APP.getVariable().topMargin);
		setLayoutMode(0);
		setCancelDimmed(false);
		menuView.show();
		goldView.show();
		mainView.show();
		listView.show();
		listView.setGrayed(false);
		listView.setFocusable(true);
		game.addView(0, menuView);
		game.addView(1, mainView);
		game.addView(1, goldView);
		buildCharacterPanel();
		// The movement pad is hidden while the menu is open; hideMenu shows it again.
		game.padBaseView.hide();
		game.padView.hide();
		setMode(0);
		stateFlags[0] = false;
		stateFlags[1] = false;
		doneFlags[0] = false;
		doneFlags[1] = false;
		pendingPick = -1;
		focusIndex = -1;
		pendingItem = -1;
		refreshLayerOrder();
		setLayout(true, 0);
		busy = false;
		state = -1;
	}

	public void addMenuSlot(int x, int y, int w, int h, String text, boolean focusable, int type, int textColor) {
		addMenuSlot(x, y, w, h, text, focusable, type, textColor, -1);
	}

	/**
	 * Same as addSlot but adds the control to menuView with addControl, so it moves with
	 * menuView's pages.
	 */
	public void addMenuSlot(int x, int y, int w, int h, String text, boolean focusable, int type, int textColor, int slot) {
		if (slot == -1) {
			for (int i = 0; i < MAX_SLOTS; i++) {
				if (!slotUsed[i]) {
					slot = i;
					break;
				}
			}
		}
		if (!slotUsed[slot]) {
			slotViews[slot] = new CCtrlView();
			SLVec2 size;
			if (w != -1 && h != -1) {
				size = new SLVec2(w, h);
			} else if (w == -1 && h != -1) {
				size = new SLVec2(128.0F, h);
			} else if (w != -1 && h == -1) {
				size = new SLVec2(w, 42.0F);
			} else {
				size = new SLVec2(128.0F, 42.0F);
			}
			slotViews[slot].setup(type, x, y, size.x, size.y, text, textColor);
			if (focusable) {
				slotViews[slot].setFocusable(true);
			}
			menuView.addControl(slotViews[slot]);
			slotUsed[slot] = true;
		}
	}

	public void onVisibility(boolean visible) {
	}

	/**
	 * Takes the whole menu off the game: labels are handed back with setOwned(true) and marked
	 * free without being discarded, slots are discarded, the fixed views are removed and the
	 * movement pad is shown again.
	 */
	public void hideMenu() {
		for (int i = 0; i < MAX_SLOTS; i++) {
			if (labelUsed[i]) {
				labelViews[i].setOwned(true);
			}
			labelUsed[i] = false;
		}
		clearSlots();
		game.removeView(menuView);
		game.removeView(mainView);
		game.removeView(statusView);
		game.removeView(goldView);
		game.removeView(cursorView);
		game.removeView(listView);
		game.padBaseView.show();
		game.padView.show();
	}

	/**
	 * Suspend prompt on subState[0]. Step 0 shows the first prompt; at 20 the first answer goes to
	 * 100, which writes save slot 3 and shows two messages (105, 110), then the first answer
	 * closes the menu (300) while another shows a last message and, via 115 and 999, fades out and
	 * resets the game state. Another answer at 20 goes to 200, which rebuilds the main menu (mode
	 * 0) or the sub menu with its return-to-title button (mode 1). Step 10 reloads the save and
	 * shows its title and time when slot 3 holds data.
	 */
	public void updateSuspend(int mode) {
		if (subState[0] == 0) {
			game.message.show(game.data.getMessage(0, 1));
			subState[0] = 20;
		} else if (subState[0] == 10 && !game.message.showing) {
			game.needsRedraw = true;
			if (game.message.answers[0] == 0) {
				game.saveData.reload();
				if (game.saveData.getState(3) == 1) {
					game.message.setParam(0, game.saveData.getTitle(3));
					game.message.setParam(1, game.saveData.getTime(3));
					game.message.show(game.data.getMessage(0, 1), true);
					subState[0] = 20;
				} else {
					subState[0] = 100;
				}
			} else {
				subState[0] = 200;
			}
		} else if (subState[0] == 20 && !game.message.showing) {
			changed = true;
			game.needsRedraw = true;
			if (game.message.answers[0] == 0) {
				subState[0] = 100;
			} else {
				subState[0] = 200;
			}
		} else if (subState[0] == 100) {
			game.saveData.slot = 3;
			game.saveData.write();
			game.message.start(game.data.getMessage(0, 5), false);
			subState[0] = 105;
		} else if (subState[0] == 105 && !game.message.showing) {
			game.message.start(game.data.getMessage(0, 6), false);
			subState[0] = 110;
		} else if (subState[0] == 110 && !game.message.showing) {
			changed = true;
			game.needsRedraw = true;
			if (game.message.answers[0] == 0) {
				subState[0] = 300;
			} else {
				game.message.start(game.data.getMessage(0, 7), false);
				subState[0] = 115;
			}
		} else if (subState[0] == 115 && !game.message.showing) {
			GameSys.setState(300);
			game.fade.start(300, 0, true);
			subState[0] = 999;
		} else if (subState[0] == 999 && !game.message.showing && game.fade.finished) {
			active = false;
			game.state = 1;
			game.pendingReset = true;
			game.stateChanged = true;
		} else if (subState[0] == 200 && !game.message.showing) {
			changed = true;
			game.needsRedraw = true;
			if (mode == 0) {
				hideMenu();
				buildMainMenu();
			} else if (mode == 1) {
				hideMenu();
				buildMainMenu();
				detachView(goldView);
				this.mode = 1;
				flag = false;
				stateFlags[0] = false;
				doneFlags[0] = false;
				clearSlots();
				cursor = 0;
				buildSubMenu();
				pendingPick = -1;
				listView.hide();
				slotViews[6].show();
			}
			// Closes the message box directly so the rebuilt menu is usable at once.
			APP.getMessage().close();
			APP.getMessage().showing = false;
			APP.getMessage().promptView.hide();
		} else if (subState[0] == 300 && !game.message.showing) {
			changed = true;
			game.needsRedraw = true;
			hideMenu();
			active = false;
			APP.getMessage().close();
			APP.getMessage().showing = false;
			APP.getMessage().promptView.hide();
		}
	}

	/**
	 * Lists the ten spells in table order, showing only those with flag 1; learnt ones (table
	 * level at most the hero's) are named, the rest show ????? and are disabled. The slot index
	 * equals the spell id, so pendingPick is the spell number, while rows advance only for listed
	 * spells. pendingItem re-selects a spell; with none, slot 0 is selected, so spell 0 must be
	 * listed.
	 */
	public void buildSpellList(boolean refresh) {
		int count = 0;
		clearSlots();
		float buttonWidth = APP.getVariable().buttonWidth;
		float buttonHeight = APP.getVariable().buttonHeight;
		setLayoutMode(1);
		for (int i = 0; i < 10; i++) {
			SLVec2 cell = new SLVec2();
			cell.set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F,
					APP.getVariable().spellListTop + (APP.getVariable().spellRowGap + buttonHeight) * count);
			if ((GameData.spellTable[i].flags & 1) != 0) {
				if (GameData.spellTable[i].level <= game.player.level) {
					addMenuSlot((int) cell.x, (int) cell.y, (int) buttonWidth, (int) buttonHeight, APP.getGameData().spellTexts[i].name, true, 8,
							1, i);
				} else {
					addMenuSlot((int) cell.x, (int) cell.y, (int) buttonWidth, (int) buttonHeight, "?????", true, 7, 1, i);
					slotViews[i].setGrayed(true);
					slotViews[i].getView().setEnabled(false);
				}
				if (i == pendingItem) {
					slotViews[i].select();
					focusIndex = i;
					refreshSpellDetail();
					focusIndex = pendingItem;
				}
				count++;
			}
		}
		if (pendingItem == -1) {
			slotViews[0].select();
			focusIndex = 0;
			refreshSpellDetail();
			focusIndex = -1;
		}
		pendingItem = -1;
		goldView.hide();
		showMessage("じゅもん", true);
	}

	/**
	 * Per-frame entry. Does nothing while inactive; otherwise hides the movement pad, recomputes
	 * textFlags from HP, runs the handler for mode, then marks input ready and stores the current
	 * page in cursor.
	 */
	public void update() {
		if (active) {
			game.padBaseView.hide();
			game.padView.hide();
			if (game.player.hp == 0) {
				textFlags = 512;
			} else if (game.player.hp <= game.player.maxHp / 4) {
				textFlags = 256;
			} else {
				textFlags = 0;
			}
			switch (mode) {
				case 0:
					checkLongPress();
					updateMenuState();
					// The top-level buttons are read only when no sub screen is open and no
					// message is showing.
					if (!stateFlags[0] && active && !game.message.showing) {
						for (int i = 0; i < 4; i++) {
							if (slotViews[i].getView().isTouchBegan()) {
								game.sound.playSe(32, 5);
								break;
							}
						}
						if (listView.isTouchBegan()) {
							game.sound.playSe(32, 5);
						}
						menuView.setGrayed(false);
						if (!mainView.isSelected() && !game.input.isBackPressed()) {
							if (slotViews[0].getView().isSelected()) {
								boolean hasItem = false;
								// Owning any item id from 0 to 40 counts as having an item.
								for (int i = 0; i < 41; i++) {
									if (APP.getPlayerData().hasItem(i)) {
										hasItem = true;
										break;
									}
								}
								// Nothing to show: the message plays with all four buttons
								// disabled, and mode 3 rebuilds the menu once it closes.
								if (!hasItem) {
									game.message.show(game.data.itemMessages[8]);
									setDimmed(true);
									for (int i = 0; i < 4; i++) {
										slotViews[i].getView().setEnabled(false);
									}
									doneFlags[0] = false;
									mode = 3;
								} else {
									detachView(goldView);
									phase = 0;
									flag = false;
									stateFlags[0] = true;
									doneFlags[0] = false;
									clearSlots();
									cursor = 0;
									buildItemList(true);
									pendingPick = -1;
									listView.hide();
								}
							} else if (slotViews[1].getView().isSelected()) {
								boolean hasSpell = false;
								// Uses the same listed-and-learnt test as buildSpellList.
								for (int i = 0; i < 10; i++) {
									if ((GameData.spellTable[i].flags & 1) != 0 && GameData.spellTable[i].level <= game.player.level) {
										hasSpell = true;
									}
								}
								if (!hasSpell) {
									setDimmed(true);
									for (int i = 0; i < 4; i++) {
										slotViews[i].getView().setEnabled(false);
									}
									doneFlags[0] = false;
									game.message.show(game.data.spellMessages[7]);
									mode = 3;
								} else {
									detachView(goldView);
									cursor = 0;
									phase = 1;
									flag = false;
									stateFlags[0] = true;
									doneFlags[0] = false;
									pendingPick = -1;
									buildSpellList(true);
									inputReady = false;
									listView.hide();
								}
							} else if (slotViews[2].getView().isSelected()) {
								phase = 2;
								flag = false;
								stateFlags[0] = true;
								doneFlags[0] = false;
								buildStatusDetails(true);
								setCancelDimmed(false);
								listView.hide();
							} else if (slotViews[3].getView().isSelected()) {
								detachView(goldView);
								mode = 1;
								flag = false;
								stateFlags[0] = false;
								doneFlags[0] = false;
								clearSlots();
								cursor = 0;
								buildSubMenu();
								pendingPick = -1;
								listView.hide();
							} else if (listView.isSelected()) {
								setMode(2);
								menuView.hide();
								statusView.hide();
								mainView.hide();
								listView.hide();
								listView.setActive(false);
								listView.setHeld(true);
							}
						}
					}
					checkOutsideTap();
					break;
				case 1:
					checkLongPress();
					updateSubMenu();
					checkOutsideTap();
					break;
				case 2:
					if (stateFlags[0]) {
						updateSuspend(0);
						break;
					}
					// Mode 2 without an armed prompt just deactivates.
					active = false;
					break;
				case 3:
					if (!game.message.showing) {
						hideMenu();
						buildMainMenu();
						game.message.promptView.hide();
						mode = 0;
					}
					break;
				case 4:
					updateFadeTransition();
					break;
				default:
					break;
			}
			inputReady = true;
			cursor = menuView.getPage();
		}
	}

	/**
	 * Resets slots and slotOrder to -1 and itemIndex to 0.
	 */
	public void clearSlotLists(int type) {
		int[] typeFlags = { 1, 4, 2, 16 };
		itemIndex = 0;
		for (int i = 0; i < 10; i++) {
			slots[i] = -1;
			slotOrder[i] = -1;
		}
		itemIndex = 0;
		for (int i = 0; i < 10; i++) {
		}
	}

	/**
	 * Builds the three-page status screen. Page 0 has the name, title and level on the left
	 * (labels 4-6) and eight stats on the right (9-16), each with a right-aligned value and a copy
	 * placed by addTextChild; page 1 lists weapon, armour and shield with the equipped names
	 * (17-22), なし for an empty slot; page 2 is filled by buildSpellSummary. Stats are formatted to
	 * 3 digits by formatNumber, experience to 5.
	 */
	public void buildStatusDetails(boolean refresh) {
		String[] headers = { game.player.name, "ゆうしゃのしそん", "レベル：" };
		String[] statNames = { "ちから", "すばやさ", "みのまもり", "最大HP", "最大MP", "こうげき力", "しゅび力", "Ex" };
		String[] equipNames = { "ぶき", "よろい", "たて" };
		String[] headerValues = new String[3];
		headerValues[0] = null;
		headerValues[1] = null;
		APP.getGameData();
		headerValues[2] = GameData.formatNumber(game.player.level, 2);
		String[] statValues = new String[8];
		APP.getGameData();
		statValues[0] = GameData.formatNumber(game.player.strength, 3);
		APP.getGameData();
		statValues[1] = GameData.formatNumber(game.player.agility, 3);
		APP.getGameData();
		statValues[2] = GameData.formatNumber(game.player.defense, 3);
		APP.getGameData();
		statValues[3] = GameData.formatNumber(game.player.maxHp, 3);
		APP.getGameData();
		statValues[4] = GameData.formatNumber(game.player.maxMp, 3);
		APP.getGameData();
		statValues[5] = GameData.formatNumber(game.player.attack, 3);
		APP.getGameData();
		statValues[6] = GameData.formatNumber(game.player.defense, 3);
		APP.getGameData();
		statValues[7] = GameData.formatNumber(game.player.experience, 5);
		String[] equipped = new String[3];
		for (int i = 0; i < 3; i++) {
			if (game.player.getEquipment(i + 0) == 0) {
				equipped[i] = "なし";
			} else {
				equipped[i] = game.data.itemTexts[game.player.getEquipment(i + 0)].name;
			}
		}
		clearLabels();
		clearSlots();
		setLayoutMode(1);
		// Frees labels 4-21 so addText can reuse those ids.
		for (int i = 4; i < 22; i++) {
			removeLabel(i);
		}
		float x = APP.getVariable().statusLeft;
		float y = APP.getVariable().statusTop;
		for (int i = 0; i < headers.length; i++) {
			int id = i + 4;
			addText(headers[i], (int) x, (int) y, 1, textFlags, id);
			menuView.addControl(labelViews[id]);
			// Only the level header has a value; the first two headers stay text only.
			if (headerValues[i] != null) {
				labelViews[id].addLabel(headerValues[i], 60.0F, 0.0F, 33, 0x1000000 | textFlags);
			}
			y += 20.0F;
		}
		float statY = APP.getVariable().statusTop;
		float statX = APP.getVariable().statusLeft + APP.getVariable().screenWidth / 2.0F;
		float valueX = APP.getVariable().screenWidth / 2.0F - APP.getVariable().statusLeft * 2.0F;
		for (int i = 0; i < statNames.length; i++) {
			int id = i + 9;
			addText(statNames[i], (int) statX, (int) statY, 1, textFlags, id);
			menuView.addControl(labelViews[id]);
			CCtrlView copy = addTextChild(labelViews[id], statNames[i], 1, textFlags, 0);
			if (statValues[i] != null) {
				labelViews[id].addLabel(":" + statValues[i], valueX, 0.0F, 33, textFlags | 0x1000000);
				copy.addLabel(":" + statValues[i], valueX, 0.0F, 33, 0x1000000 | textFlags);
			}
			statY += 20.0F;
		}
		// equipColumnX plus one screen width puts the equipment list on page 1.
		float equipX = APP.getVariable().equipColumnX + APP.getVariable().screenWidth;
		float equipY = APP.getVariable().statusTop;
		for (int i = 0; i < equipNames.length; i++) {
			int id = i + 17;
			addText(equipNames[i], (int) equipX, (int) equipY, 1, textFlags, id);
			menuView.addControl(labelViews[id]);
			if (equipped[i] != null) {
				int nameId = i + 20;
				addText(equipped[i], (int) (10.0F + equipX), (int) (14.0F + equipY), 1, textFlags | 0x10, nameId);
				menuView.addControl(labelViews[nameId]);
			}
			equipY += 34.0F;
		}
		menuView.setPageCount(3, 0.0F, 0);
		menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
		buildSpellSummary(true);
	}

	/**
	 * Runs the open screen of mode 0; with no sub screen open it only handles a close request.
	 * Phase 0 is the item screen: while stateFlags[1] is false it pages and waits for a pick, then
	 * shows the action buttons; during an action it steps through subState[0] (0 choose action, 4
	 * and 5 equip messages, 10 item effect, 20 discard confirmation, 800 and 900 result handling,
	 * 910 door countdown, 999 rebuild). Phase 1 is the spell screen with steps 0, 10, 100, 800 and
	 * 999, phase 2 the status pages, phase 3 the equipment lists.
	 */
	public void updateMenuState() {
		int messageIndex = 2;
		if (!stateFlags[0]) {
			// state 0 from closeMenu: close and deactivate.
			if (state == 0) {
				state = -1;
				active = false;
				hideMenu();
			}
		} else if (phase == 0) {
			updateFocus();
			if (!stateFlags[1]) {
				if (state == 0) {
					resetState();
					game.needsRedraw = true;
				} else {
					// Touching cursorView swaps cursor between 0 and 1 and rebuilds the list.
					if (cursorView.isSelected()) {
						cursor = cursor == 0 ? 1 : 0;
						clearSlots();
						buildItemList(true);
					} else {
						onVisibility(!stateFlags[1]);
					}
					scrollToTop();
					// A pick opens the action buttons: the item word goes to subState[1], and
					// everything except the detail strip, cancel button, status panel and menu is
					// dimmed.
					if (pendingPick != -1 && stateFlags[0]) {
						subState[0] = 0;
						subState[1] = game.player.items[pendingPick];
						stateFlags[1] = true;
						layoutActionButtons();
						setDimmed(true);
						slotViews[13].setGrayed(false);
						setStatusDimmed(false);
						setCancelDimmed(false);
						menuView.setGrayed(false);
						menuView.setPageCount(1, 0.0F);
						menuView.resetPages();
						String itemName = game.data.itemTexts[subState[1] & 0xff].name;
						labelViews[5].show();
						labelViews[6].show();
						labelViews[5].setGrayed(false);
						labelViews[6].setGrayed(false);
					}
				}
			} else if (subState[0] == 0) {
				handleActionButtons();
				// Cancel while the buttons are up returns to the list.
				if (state == 0) {
					stateFlags[1] = false;
					doneFlags[0] = true;
					changed = true;
					pendingPick = -1;
					subState[1] = 0;
					subState[0] = 0;
					hideActionButtons();
					buildItemList(cursor == 0);
					game.needsRedraw = true;
					setDimmed(false);
				} else if (choice == 1) {
					slotViews[13].setGrayed(true);
					labelViews[5].setGrayed(true);
					labelViews[6].setGrayed(true);
					setCancelDimmed(true);
					menuView.setGrayed(true);
					setStatusDimmed(true);
					subState[0] = 20;
					subState[1] = game.player.items[pendingPick] & 0xff;
					game.message.setParam(1, game.data.itemTexts[subState[1]].name);
					pendingItem = subState[1];
					// Window.applyItem applies the item and fills selectedSlots with the message
					// and effect codes read by the later steps.
					Window.applyItem(pendingPick, game.message, selectedSlots, game);
					hideActionButtons();
					// Item 30 reports experience: below level 30 the message gets the points still
					// needed, expTable[level] - experience, so with expTable[5] at 450 and 300
					// experience it shows 150. From level 30 the other variant of the format is
					// shown without that number.
					if (subState[1] == 30) {
						selectedSlots[2] = -1;
						selectedSlots[1] = -1;
						selectedSlots[0] = -1;
						game.message.useParams = true;
						game.message.paramMode = 1;
						if (game.player.level >= 30) {
							game.message.showFormatted(game.data.getExpFormat(), 5, 1, false);
						} else {
							int remaining = PlayerData.expTable[game.player.level] - game.player.experience;
							game.message.setParam(0, remaining);
							game.message.showFormatted(game.data.getExpFormat(), 5, 0, false);
						}
					} else if (selectedSlots[0] >= 0) {
						game.message.show(game.data.itemMessages[selectedSlots[0]]);
					}
					subState[0] = 10;
				} else if (choice == 2) {
					hideActionButtons();
					slotViews[13].setGrayed(true);
					labelViews[5].setGrayed(true);
					labelViews[6].setGrayed(true);
					menuView.setGrayed(true);
					setStatusDimmed(true);
					subState[1] = game.player.items[pendingPick] & 0xff;
					game.message.setParam(1, game.data.itemTexts[subState[1]].name);
					int messageId;
					// Discarding asks for confirmation (message 9, step 20) unless the item has
					// flag 0x100, or is item 22 on map 3; then message 10 refuses and step 999
					// rebuilds the list.
					if ((GameData.itemTable[subState[1]].flags & 0x100) == 0 && (subState[1] != 22 || game.map.mapId != 3)) {
						messageId = 9;
						subState[0] = 20;
					} else {
						messageId = 10;
						subState[0] = 999;
					}
					game.message.show(game.data.itemMessages[messageId]);
				} else if (choice == 5) {
					setDimmed(true);
					setStatusDimmed(true);
					for (int i = 0; i < 3; i++) {
						actionButtons[i].setGrayed(true);
						actionButtons[i].setFocusable(false);
					}
					subState[1] = game.player.items[pendingPick] & 0xff;
					pendingItem = game.player.items[pendingPick];
					// Equip on an equipped item unequips it with message 3, except that flag 0x20
					// shows message 12 instead; an item whose id game.player.isEquipped reports
					// gets message 43.
					if ((game.player.items[pendingPick] & 0x100) != 0) {
						if ((GameData.itemTable[subState[1]].flags & 0x20) != 0) {
							game.message.show(game.data.itemMessages[12], true);
							messageIndex = 12;
						} else {
							game.message.setParam(1, game.data.itemTexts[subState[1]].name);
							game.player.unequip(subState[1]);
							messageIndex = 3;
							pendingItem = -1;
						}
					} else if (game.player.isEquipped(subState[1])) {
						messageIndex = 43;
						game.message.setParam(1, game.data.itemTexts[subState[1]].name);
					} else {
						// Items 33 and 34 are equipped with two messages, 28 and then 27 from step
						// 4; the early return keeps step 5 from being set yet.
						if (subState[1] == 33 || subState[1] == 34) {
							game.player.equip(pendingPick);
							game.message.setParam(1, game.data.itemTexts[subState[1]].name);
							selectedSlots[0] = 28;
							selectedSlots[1] = 27;
							game.message.show(game.data.itemMessages[selectedSlots[0]]);
							subState[0] = 4;
							return;
						}
						game.message.setParam(1, game.data.itemTexts[subState[1]].name);
						game.player.equip(pendingPick);
					}
					game.message.show(game.data.itemMessages[messageIndex]);
					subState[0] = 5;
				}
			} else if (subState[0] == 4 && !game.message.showing) {
				// Step 4 shows the follow-up equip message; step 5 then rebuilds the list.
				APP.getMessage().show(game.data.itemMessages[selectedSlots[1]], true);
				subState[0] = 5;
				refreshAfterScript();
			} else if (subState[0] == 5 && !game.message.showing) {
				stateFlags[1] = false;
				game.message.promptView.hide();
				pendingPick = -1;
				buildItemList(false);
				subState[0] = 0;
			} else if (subState[0] == 10 && !game.message.showing) {
				// Step 10 rebuilds the status panel so the item's effect on HP or MP shows, then
				// shows the follow-up message.
				if (statusView != null) {
					SLFunc.discard(statusView);
					statusView = null;
				}
				buildCharacterPanel();
				setStatusDimmed(true);
				if (subState[1] == 30) {
					game.message.useParams = true;
					game.message.paramMode = 1;
					// On map 0 item 30 reports the hero's offset from (760, 752) in world units,
					// 16 per tile at high resolution and 8 otherwise. Integer division truncates
					// toward zero: worldY 800 at high resolution gives -3, shown as 3 with
					// compassNames[0], and worldX 600 at low resolution gives 20 with
					// compassNames[3]. An offset of 0 uses index 0 or 2.
					if (game.map.mapId == 0) {
						int northSouth;
						if (APP.getVariable().highResolution) {
							northSouth = (752 - (int) game.heroSprite.worldY) / 16;
						} else {
							northSouth = (752 - (int) game.heroSprite.worldY) / 8;
						}
						String verticalDirection;
						if (northSouth <= 0) {
							verticalDirection = compassNames[0];
							northSouth = -northSouth;
						} else {
							verticalDirection = compassNames[1];
						}
						game.message.setParam(0, verticalDirection);
						game.message.setParam(1, northSouth);
						int eastWest;
						if (APP.getVariable().highResolution) {
							eastWest = (760 - (int) game.heroSprite.worldX) / 16;
						} else {
							eastWest = (760 - (int) game.heroSprite.worldX) / 8;
						}
						String horizontalDirection;
						if (eastWest <= 0) {
							horizontalDirection = compassNames[2];
							eastWest = -eastWest;
						} else {
							horizontalDirection = compassNames[3];
						}
						game.message.setParam(2, horizontalDirection);
						game.message.setParam(3, eastWest);
						game.message.showTemplate(5);
					} else {
						game.message.showTemplate(6);
					}
				} else if (selectedSlots[1] >= 0) {
					game.message.keepText = true;
					game.message.show(game.data.itemMessages[selectedSlots[1]], true);
				}
				// Items 18 and 36-40 go to step 800, which re-lists the inventory; all others go
				// to 900 for effect handling.
				if (subState[1] != 18 && subState[1] != 36 && subState[1] != 37 && subState[1] != 38 && subState[1] != 39 && subState[1] != 40) {
					subState[0] = 900;
				} else {
					subState[0] = 800;
				}
			} else if (subState[0] == 20 && !game.message.showing) {
				// The first answer confirms the discard; an equipped item with flag 0x20 is
				// refused with message 12 instead of being removed.
				if (game.message.answers[0] == 0) {
					mainView.setGrayed(true);
					mainView.setEnabled(false);
					game.message.keepText = true;
					if ((game.player.items[pendingPick] & 0x100) != 0 && (GameData.itemTable[subState[1]].flags & 0x20) != 0) {
						game.message.show(game.data.itemMessages[12], true);
						subState[0] = 999;
					} else {
						game.message.show(game.data.itemMessages[11], true);
						game.player.removeItem(pendingPick, false);
						subState[0] = 999;
					}
				} else {
					subState[0] = 0;
				}
				// Declining returns straight to the list.
				if (subState[0] != 999) {
					changed = true;
					doneFlags[0] = true;
					stateFlags[1] = false;
					buildItemList(cursor == 0);
					pendingPick = -1;
					game.needsRedraw = true;
					game.message.promptView.hide();
					game.message.setHidden(true);
					game.message.clear();
					setDimmed(false);
				}
			} else if (subState[0] == 800 && !game.message.showing) {
				stateFlags[1] = false;
				doneFlags[0] = true;
				changed = true;
				game.needsRedraw = true;
				int count = 0;
				// Compacts the non-empty item words into slots; slots[0] stays -1 when the
				// inventory is empty.
				for (int i = 0; i < 10; i++) {
					slots[i] = -1;
					if (game.player.items[i] > 0) {
						slots[count] = game.player.items[i];
						count++;
					}
				}
				if (slots[0] == -1) {
					stateFlags[1] = false;
					showNoItems();
					game.needsRedraw = true;
				}
				stateFlags[1] = false;
				buildItemList(cursor == 0);
				pendingPick = -1;
				game.message.promptView.hide();
				refreshAfterScript();
			} else if (subState[0] == 900 && !game.message.showing) {
				game.needsRedraw = true;
				// Item 22 with a door index starts a five-frame countdown in step 910 before the
				// jump.
				if (subState[1] == 22) {
					if (selectedSlots[2] >= 0) {
						subState[0] = 910;
						subState[1] = 5;
						active = true;
					}
				} else {
					// selectedSlots[2] of 21 warps from the hero's position and 32 starts an event
					// at the world's return point; both close the menu.
					if (selectedSlots[2] == 21) {
						game.map.warp(-1, (int) game.heroSprite.worldX, (int) game.heroSprite.worldY);
						clearSlots();
						if (slotViews[13] != null) {
							SLFunc.discard(slotViews[13]);
							slotViews[13] = null;
						}
						hideMenu();
						active = false;
						return;
					}
					if (selectedSlots[2] == 32) {
						game.events.start(game.world.returnPoint, 0, 1, 0);
						active = false;
						clearSlots();
						hideMenu();
						return;
					}
				}
				// Item 27 without a follow-up message starts an event and closes the menu.
				if (subState[1] == 27 && selectedSlots[1] == -1) {
					APP.startEvent();
					active = false;
					clearSlots();
					hideMenu();
				} else if (subState[0] != 910) {
					stateFlags[1] = false;
					buildItemList(cursor == 0);
					pendingPick = -1;
					game.message.promptView.hide();
				}
				refreshAfterScript();
			} else if (subState[0] == 910 && !game.message.showing) {
				// Waits a few frames before moving through the door.
				if (subState[1] <= 0) {
					game.world.jumpTo(game.world.maps[game.map.mapId].warps[selectedSlots[2]]);
					stateFlags[0] = false;
					stateFlags[1] = false;
					pendingPick = -1;
					game.message.promptView.hide();
					hideMenu();
					active = false;
				} else {
					subState[1]--;
				}
			} else if (subState[0] == 999 && !game.message.showing) {
				stateFlags[1] = false;
				buildItemList(cursor == 0);
				pendingPick = -1;
				game.message.promptView.hide();
				refreshAfterScript();
			}
		} else if (phase == 1) {
			updateFocus();
			if (!stateFlags[1]) {
				if (state == 0) {
					resetState();
					game.needsRedraw = true;
				} else if (pendingPick != -1 && pendingPick != -12) {
					doneFlags[0] = true;
					stateFlags[1] = true;
					subState[0] = 0;
					subState[1] = pendingPick;
					pendingItem = pendingPick;
					pendingPick = -1;
					// Too little MP: message 8 and step 999, where pendingAction -1 rebuilds the
					// list.
					if (game.player.mp < GameData.spellTable[subState[1]].mpCost) {
						game.message.show(game.data.spellMessages[8]);
						setDimmed(true);
						pendingAction = -1;
						subState[0] = 999;
					} else {
						game.message.setParam(1, game.data.spellTexts[subState[1]].name);
						// subState[2] holds the prompt message index; 0 would skip the damage wait
						// at step 0.
						subState[2] = 10;
						game.message.show(game.data.spellMessages[subState[2]]);
						setDimmed(true);
					}
				} else if (cursorView.isSelected()) {
					cursor = cursor != 0 ? 0 : 1;
					buildSpellList(false);
				}
			} else if (subState[0] == 0 && !game.message.showing) {
				if (subState[2] == 0) {
					subState[0] = 100;
				} else {
					// Locks the message and waits for damageTimer, set to 8 here, to reach 0
					// before step 10 appends the script tags.
					game.damageTimer = 8;
					game.message.locked = true;
					changed = true;
					doneFlags[0] = true;
					subState[0] = 10;
				}
			} else if (subState[0] == 10) {
				game.message.locked = true;
				changed = true;
				doneFlags[0] = true;
				if (game.damageTimer == 0) {
					game.message.appendScript("[se_wait][csr][key][ret]");
					subState[0] = 100;
				}
			} else if (subState[0] == 100 && !game.message.showing) {
				// Casts now; spells 0 and 8, the heals, go to 800 to re-list, the others to 999
				// for their follow-up effect.
				int messageId = castSpell(subState[1]);
				if (statusView != null) {
					SLFunc.discard(statusView);
					statusView = null;
				}
				buildCharacterPanel();
				setStatusDimmed(true);
				if (messageId >= 0) {
					game.message.keepText = true;
					game.message.show(game.data.spellMessages[messageId], true);
				}
				if (subState[1] != 0 && subState[1] != 8) {
					subState[0] = 999;
				} else {
					subState[0] = 800;
				}
			} else if (subState[0] == 800 && !game.message.showing) {
				stateFlags[1] = false;
				doneFlags[0] = true;
				changed = true;
				game.needsRedraw = true;
				clearSlots();
				setDimmed(false);
				buildSpellList(false);
				refreshSpellDetail();
				game.message.promptView.hide();
				game.message.close();
			} else if (subState[0] == 999 && !game.message.showing) {
				// Spell 6 warps with -1 and spell 5 with 999, both from the hero's tile, and close
				// the menu; 7 and 3 close without warping; anything else rebuilds the spell list.
				if (pendingAction == 6) {
					game.map.warp(-1, game.heroSprite.tileX, game.heroSprite.tileY);
					game.message.locked = false;
					active = false;
					clearSlots();
					hideMenu();
				} else if (pendingAction == 5) {
					game.map.warp(999, game.heroSprite.tileX, game.heroSprite.tileY);
					game.message.locked = false;
					active = false;
					clearSlots();
					hideMenu();
				} else if (pendingAction != 7 && pendingAction != 3) {
					stateFlags[1] = false;
					doneFlags[0] = true;
					changed = true;
					game.needsRedraw = true;
					setDimmed(false);
					buildSpellList(false);
					refreshSpellDetail();
					game.message.promptView.hide();
					game.message.close();
				} else {
					game.message.locked = false;
					active = false;
					clearSlots();
					hideMenu();
				}
			}
		} else if (phase == 2) {
			// Status pages: prev goes one page back and next one forward.
			if (menuView.isPrevPressed()) {
				menuView.setPage(menuView.getPage() - 1);
				game.sound.playSe(32, 5);
			} else if (menuView.isNextPressed()) {
				menuView.setPage(menuView.getPage() + 1);
				game.sound.playSe(32, 5);
			}
			menuView.updatePages();
			if (!stateFlags[1] && state == 0) {
				clearLabels();
				clearSlots();
				resetState();
				game.needsRedraw = true;
			}
		} else if (phase == 3) {
			updateFocus();
			if (subPhase == 0) {
				handleScroll(1);
			}
			if (!mainView.isSelected() && !game.input.isBackPressed()) {
				if (!menuView.isNextPressed() && !menuView.isPrevPressed()) {
					if (pendingPick != -1) {
						// Slot 12 is the none entry; any other pick equips the item and moves on,
						// weapon to armour to shield to accessory.
						if (pendingPick != 12) {
							detachView(cursorView);
							cursor = 0;
							switch (subPhase) {
								case 0:
									game.player.equip(pendingPick);
									buildArmorList();
									subPhase = 1;
									break;
								case 1:
									game.player.equip(pendingPick);
									buildShieldList();
									subPhase = 2;
									break;
								case 2:
									game.player.equip(pendingPick);
									firstPass = true;
									pendingItem = -1;
									buildAccessoryList();
									subPhase = 3;
									break;
								case 3: {
									int item = game.player.items[pendingPick];
									// Accessory toggle: on the first toggle the live item word
									// decides equip or unequip, later toggles read savedSlots.
									// Items 33 and 34 cannot be unequipped and show message 12;
									// savedSlots records the new state.
									if (firstPass) {
										if ((game.player.items[pendingPick] & 0x100) != 0) {
											item &= 0xff;
											if (item != 33 && item != 34) {
												game.player.unequip(item);
												savedSlots[pendingPick] = item;
											} else {
												game.message.show(game.data.itemMessages[12]);
											}
										} else {
											game.player.equip(pendingPick);
											savedSlots[pendingPick] |= 0x100;
										}
										firstPass = false;
									} else {
										item = savedSlots[pendingPick];
										if ((savedSlots[pendingPick] & 0x100) != 0) {
											item &= 0xff;
											if (item != 33 && item != 34) {
												game.player.unequip(item);
												savedSlots[pendingPick] = item;
											} else {
												game.message.show(game.data.itemMessages[12]);
											}
										} else {
											game.player.equip(pendingPick);
											savedSlots[pendingPick] |= 0x100;
										}
									}
									pendingItem = item;
									buildAccessoryList();
									break;
								}
								default:
									break;
							}
						} else {
							detachView(cursorView);
							cursor = 0;
							switch (subPhase) {
								case 0:
									game.player.unequip(game.player.getEquipment(0));
									buildArmorList();
									subPhase = 1;
									break;
								case 1:
									game.player.unequip(game.player.getEquipment(1));
									buildShieldList();
									subPhase = 2;
									break;
								case 2:
									game.player.unequip(game.player.getEquipment(2));
									buildAccessoryList();
									subPhase = 3;
									break;
								case 3:
									hideMenu();
									buildMainMenu();
									subPhase = 0;
									break;
								default:
									break;
							}
						}
						pendingPick = -1;
					}
				} else {
					// Paging rebuilds the current category's list.
					switch (subPhase) {
						case 0:
							buildWeaponList();
							break;
						case 1:
							buildArmorList();
							break;
						case 2:
							buildShieldList();
							break;
						case 3:
							firstPass = false;
							buildAccessoryList();
							break;
						default:
							break;
					}
				}
			} else {
				// Cancel steps back one category, or from weapons back to the main menu.
				onDetailHidden();
				detachView(cursorView);
				switch (subPhase) {
					case 0:
						hideMenu();
						buildMainMenu();
						break;
					case 1:
						subPhase = 0;
						buildWeaponList();
						break;
					case 2:
						subPhase = 1;
						buildArmorList();
						break;
					case 3:
						subPhase = 2;
						buildShieldList();
						break;
					default:
						break;
				}
			}
			// With no action in progress a pick applies directly: categories 0-2 equip or clear
			// the slot; in accessories 12 refreshes stats and returns, while other picks toggle
			// the 0x100 bit, items 33 and 34 also setting cursed and playing jingle 8 and being
			// refused once equipped.
			if (!stateFlags[1]) {
				if (subState[1] == 0 && pendingPick != -1) {
					subState[0] = subPhase;
					if (subState[0] < 3) {
						if (pendingPick == 12) {
							game.player.unequipSlot(subState[0]);
						} else {
							game.player.equip(pendingPick);
						}
						subState[0]++;
					} else if (pendingPick == 12) {
						game.player.refresh();
						game.player.updateStats();
						resetState();
					} else {
						int item = game.player.items[pendingPick];
						if (item != -1) {
							int itemId = item & 0xff;
							game.message.setParam(1, game.data.itemTexts[itemId].name);
							int picked = pendingPick;
							if (itemId != 33 && itemId != 34) {
								if ((game.player.items[picked] & 0x100) != 0) {
									game.player.items[picked] &= 0xff;
									game.player.updateStats();
								} else if (game.player.isEquipped(itemId)) {
									game.message.show(game.data.itemMessages[43]);
									stateFlags[1] = true;
								} else {
									game.player.items[picked] |= 0x100;
									game.player.updateStats();
								}
							} else if ((game.player.items[picked] & 0x100) != 0) {
								game.message.show(game.data.itemMessages[12]);
								stateFlags[1] = true;
							} else if (game.player.isEquipped(itemId)) {
								game.message.show(game.data.itemMessages[43]);
								stateFlags[1] = true;
							} else {
								game.player.items[picked] |= 0x100;
								game.player.cursed = true;
								game.sound.playJingle(8);
								subState[1] = 10;
								subState[2] = 6;
							}
						}
					}
					doneFlags[0] = true;
					clearSlotLists(subState[0]);
				}
				game.needsRedraw = true;
			}
		}
	}

	/**
	 * Discards and frees slot index slot when in use; a free index is ignored.
	 */
	public void removeSlot(int slot) {
		if (slotUsed[slot]) {
			if (slotViews[slot] != null) {
				SLFunc.discard(slotViews[slot]);
				slotViews[slot] = null;
			}
			slotUsed[slot] = false;
		}
	}

	/**
	 * Fills page 2 of the status screen with two lists of up to six learnt spells: those with flag
	 * 2 under the first title (labels 35 and 23-28) and those with flag 1 under the second (36 and
	 * 29-34), each two columns by three rows, with ????? for empty cells. The second list sits
	 * summarySectionGap lower.
	 */
	public void buildSpellSummary(boolean refresh) {
		String[] fieldSpells = new String[10];
		String[] battleSpells = new String[10];
		String[] titles = { "せんとうじゅもん", "コマンド" };
		for (int i = 0; i < 10; i++) {
			slots[i] = -1;
		}
		int count = 0;
		for (int i = 0; i < 10; i++) {
			if ((GameData.spellTable[i].flags & 2) != 0 && GameData.spellTable[i].level <= game.player.level) {
				slots[count] = i;
				count++;
			}
		}
		for (int i = 0; i < 6; i++) {
			if (slots[i] >= 0) {
				fieldSpells[i] = game.data.spellTexts[slots[i]].name;
			} else {
				fieldSpells[i] = "?????";
			}
		}
		float half = APP.getVariable().screenWidth / 2.0F;
		float left = APP.getVariable().statusLeft + 10.0F;
		float top = APP.getVariable().summaryTop;
		// Six cells in two columns half a screen apart, 20 px per row; cell 3 is (left + half, top
		// + 25).
		SLVec2[] cells = { new SLVec2(left, 5.0F + top), new SLVec2(left + half, 5.0F + top), new SLVec2(left, 25.0F + top),
				new SLVec2(left + half, 25.0F + top), new SLVec2(left, 45.0F + top), new SLVec2(half + left, 45.0F + top) };
		addText(titles[0], (int) (cells[0].x + APP.getVariable().screenWidth * 2.0F), (int) (cells[0].y - 20.0F), 1, textFlags, 35);
		menuView.addControl(labelViews[35]);
		addTextChild(labelViews[35], titles[0], 1, 0, 1);
		for (int i = 0; i < 6; i++) {
			removeLabel(i + 23);
			// Two screen widths to the right puts the list on page 2.
			addText(fieldSpells[i], (int) (cells[i].x + APP.getVariable().screenWidth * 2.0F), (int) cells[i].y, 1, textFlags, i + 23);
			menuView.addControl(labelViews[i + 23]);
		}
		for (int i = 0; i < slots.length; i++) {
			slots[i] = -1;
		}
		count = 0;
		for (int i = 0; i < 10; i++) {
			if ((GameData.spellTable[i].flags & 1) != 0 && GameData.spellTable[i].level <= game.player.level) {
				slots[count] = i;
				count++;
			}
		}
		for (int i = 0; i < 6; i++) {
			if (slots[i] >= 0) {
				battleSpells[i] = game.data.spellTexts[slots[i]].name;
			} else {
				battleSpells[i] = "?????";
			}
		}
		addText(titles[1], (int) (cells[0].x + APP.getVariable().screenWidth * 2.0F),
				(int) (cells[0].y + APP.getVariable().summarySectionGap - 20.0F), 1, textFlags, 36);
		menuView.addControl(labelViews[36]);
		addTextChild(labelViews[36], titles[1], 1, 0, 1);
		for (int i = 0; i < 6; i++) {
			removeLabel(i + 29);
			addText(battleSpells[i], (int) (cells[i].x + APP.getVariable().screenWidth * 2.0F),
					(int) (cells[i].y + APP.getVariable().summarySectionGap), 1, textFlags, i + 29);
			menuView.addControl(labelViews[i + 29]);
		}
	}

	/**
	 * Runs mode 1. At the top level a pick becomes the phase: buildSubMenu puts its four buttons
	 * in slots 0-3 and the return-to-title button in slot 6, so phase 0 is equipment, 1 settings,
	 * 2 guide, 3 suspend and 6 return to title; 3 and 6 hide the menu while their prompt runs.
	 * Later frames dispatch on phase to the matching handler.
	 */
	public void updateSubMenu() {
		if (!stateFlags[0]) {
			updateFocus();
			if (focusIndex != -1) {
				pendingPick = focusIndex;
				focusIndex = -1;
			}
			if (!mainView.isSelected() && !game.input.isBackPressed()) {
				if (pendingPick != -1) {
					changed = true;
					stateFlags[0] = true;
					doneFlags[0] = true;
					phase = pendingPick;
					pendingPick = -1;
					subState[0] = 0;
					if (phase == 0) {
						clearSlots();
						buildEquipMenu();
						subState[3] = 0;
					} else if (phase == 1) {
						subState[0] = 0;
						subState[1] = 0;
						buildSettingsMenu();
					} else if (phase == 2) {
						buildGuideMenu(false);
					} else if (phase == 3) {
						menuView.hide();
						mainView.hide();
						statusView.hide();
						slotViews[6].hide();
					} else if (phase == 6) {
						menuView.hide();
						mainView.hide();
						statusView.hide();
						slotViews[6].hide();
					}
					refreshLayerOrder();
				}
			} else {
				// Cancel at the top level goes back to the main menu: active is cleared here, then
				// buildMainMenu's setMode(0) sets it again.
				active = false;
				hideMenu();
				buildMainMenu();
			}
		} else if (phase == 4) {
			updateSuspend(0);
		} else if (phase == 1) {
			updateSettings();
		} else if (phase == 2) {
			updateFocus();
			if (focusIndex != -1) {
				pendingPick = focusIndex;
				focusIndex = -1;
			}
			// Guide: a pick shows that topic's text with the menu hidden; step 10 waits for the
			// text to end, or skips it on cancel, then rebuilds the topic list.
			if (subState[0] == 0) {
				if (!mainView.isSelected() && !game.input.isBackPressed()) {
					if (pendingPick != -1) {
						doneFlags[0] = true;
						stateFlags[1] = true;
						game.message.show(game.world.getItemString(2, pendingPick));
						clearSlots();
						menuView.hide();
						statusView.hide();
						pendingPick = -1;
						focusIndex = -1;
						subState[0] = 10;
					}
				} else {
					stateFlags[0] = false;
					clearSlots();
					clearLabels();
					pendingPick = -1;
					focusIndex = -1;
					buildSubMenu();
				}
			} else if (subState[0] == 10) {
				if (!game.message.showing) {
					game.needsRedraw = true;
					buildGuideMenu(false);
					menuView.show();
					statusView.show();
					game.message.promptView.hide();
					subState[0] = 0;
					pendingPick = -1;
					focusIndex = -1;
				} else if (mainView.isSelected() || game.input.isBackPressed()) {
					game.message.skip();
					game.message.showing = false;
					game.message.promptView.hide();
					buildGuideMenu(false);
					menuView.show();
					statusView.show();
					subState[0] = 0;
					pendingPick = -1;
					focusIndex = -1;
				}
			}
		} else if (phase == 0) {
			updateEquip();
		} else if (phase == 3) {
			updateSuspend(1);
		} else if (phase == 6) {
			updateReturnToTitle();
		}
	}

	/**
	 * Discards a label and frees its id. A label marked used whose view is null stays marked used.
	 */
	public void removeLabel(int id) {
		if (labelUsed[id] && labelViews[id] != null) {
			if (labelViews[id] != null) {
				SLFunc.discard(labelViews[id]);
				labelViews[id] = null;
			}
			labelUsed[id] = false;
		}
	}

	/**
	 * Four guide topics in slots 0-3, stacked from y 35 at buttonHeight + listRowGap intervals.
	 */
	public void buildGuideMenu(boolean refresh) {
		clearSlots();
		String[] labels = { "たたかいのてびきしょ", "うごきかたのポイント", "ぼうけんのおわりかた", "勇者のつよさについて" };
		float buttonWidth = APP.getVariable().buttonWidth;
		float buttonHeight = APP.getVariable().buttonHeight;
		setLayoutMode(1);
		for (int i = 0; i < 4; i++) {
			addMenuSlot((int) (APP.getVariable().centerX - buttonWidth / 2.0F),
					(int) (35.0F + (APP.getVariable().listRowGap + buttonHeight) * i), (int) buttonWidth, (int) buttonHeight, labels[i], true,
					2, 1);
		}
	}

	/**
	 * Settings screen. Step 0 waits for one of the three settings buttons and builds its page
	 * (subState[1] 0 button layout, 1 message speed, 2 sound), then moves to step 10. There option
	 * buttons apply at once, OK closes the whole menu, and cancel or back returns to the settings
	 * list after discarding the page's extra views.
	 */
	public void updateSettings() {
		if (subState[0] == 0) {
			updateFocus();
			if (focusIndex != -1) {
				pendingPick = focusIndex;
				focusIndex = -1;
			}
			if (mainView.isSelected() || game.input.isBackPressed()) {
				stateFlags[0] = false;
				buildSubMenu();
			}
			if (pendingPick != -1) {
				subState[1] = pendingPick;
				pendingPick = -1;
				switch (subState[1]) {
					case 0:
						buildButtonSettings();
						break;
					case 1:
						buildSpeedSettings();
						break;
					case 2:
						buildSoundSettings();
						break;
					default:
						break;
				}
				subState[0] = 10;
			}
		} else if (subState[0] == 10) {
			if (subState[1] == 0) {
				if (okButton.getView().isTouchBegan()) {
					game.sound.playSe(32, 5);
				}
				if (!mainView.isSelected() && !game.input.isBackPressed()) {
					if (!okButton.getView().isSelected()) {
						// Layout buttons 0-3: the first one selected this frame becomes keyLayout,
						// and the pad, guide, preview key and icons move to that layout.
						for (int i = 0; i < 4; i++) {
							if (slotViews[i].getView().isTouchBegan()) {
								game.sound.playSe(32, 5);
							}
							if (!slotViews[i].getView().isSelected()) {
								continue;
							}
							game.data.keyLayout = i;
							float padScale = game.padBaseView.getScale().x;
							game.padView.setPosition(APP.getVariable().padPositions[i].x, APP.getVariable().padPositions[i].y);
							float offset = (game.padView.getSize().x - game.guideView.getView().getSize().x) / 2.0F;
							game.guideView.setPosition(offset + game.padView.getPosition().x,
									game.padView.getPosition().y + game.padView.getSize().y + 54.0F);
							game.setPadMode(1);
							// Layouts 0 and 2 with the large pad (padSize 2) pin the preview key
							// to an edge: 0 to the left by padMargin plus half its base width, 2
							// to the right edge of the preview panel in slot 20; all other cases
							// use keyPositions.
							float keyX = i % 2 != 0 && i != 0 || game.data.padSize != 2 ? APP.getVariable().keyPositions[i].x
									: i == 0 ? 0.0F + APP.getVariable().padMargin + keyView.getBaseSize().x / 2.0F
									: slotViews[20].getView().getSize().x - APP.getVariable().padMargin - keyView.getBaseSize().x / 2.0F;
							// The current scale is kept across the reset so only the position
							// changes.
							float keyScale = keyView.getScale().x;
							keyView.setScaleXY(1.0F, 1.0F);
							keyView.resetTransform();
							keyView.setPosition(keyX, APP.getVariable().padAreaHeight - APP.getVariable().keyPositions[i].y + APP.getVariable().topMargin);
							keyView.setScale(keyScale);
							keyIcons[0].setPosition(APP.getVariable().screenWidth - APP.getVariable().iconOffsets[i].x,
									APP.getVariable().padAreaHeight - APP.getVariable().iconOffsets[i].y + APP.getVariable().topMargin - 32.4F);
							keyIcons[1].setPosition(APP.getVariable().screenWidth - APP.getVariable().iconOffsets[i].x + 6.0F,
									APP.getVariable().padAreaHeight - APP.getVariable().iconOffsets[i].y + 50.0F + APP.getVariable().topMargin);
							slotViews[i].select();
							for (int j = 0; j < 4; j++) {
								if (i != j) {
									slotViews[j].setState(0);
								}
							}
							break;
						}
						// Size buttons 4-6 set padSize 0-2 and scale the preview to
						// padScales[size] * 0.6; button 5 gives size 1.
						for (int i = 4; i < 7; i++) {
							if (slotViews[i].getView().isTouchBegan()) {
								game.sound.playSe(32, 5);
							}
							if (slotViews[i].getView().isSelected()) {
								game.data.padSize = i - 4;
								game.setPadMode(0);
								float baseScale = APP.getVariable().padScales[i - 4];
								float keyScale = APP.getVariable().padScales[i - 4] * 0.6F;
								keyView.setScale(keyScale);
								int position = game.data.keyLayout;
								float keyX = position % 2 != 0 && position != 0 || game.data.padSize != 2 ? APP.getVariable().keyPositions[position].x
										: position == 0 ? 0.0F + APP.getVariable().padMargin + keyView.getBaseSize().x / 2.0F
										: slotViews[20].getView().getSize().x - APP.getVariable().padMargin - keyView.getBaseSize().x / 2.0F;
								keyView.setPosition(keyX, APP.getVariable().padAreaHeight - APP.getVariable().keyPositions[game.data.keyLayout].y
										+ APP.getVariable().topMargin);
								slotViews[i].select();
								for (int j = 4; j < 7; j++) {
									if (i != j) {
										slotViews[j].setState(0);
									}
								}
								return;
							}
						}
						return;
					}
					// Reached only when OK is selected: the page closes together with the whole
					// menu.
					clearSlots();
					clearLabels();
					if (okButton != null) {
						SLFunc.discard(okButton);
						okButton = null;
					}
					hideMenu();
					active = false;
				} else {
					// Cancel on the layout page discards the preview key and icons before
					// rebuilding the settings list.
					if (keyView != null) {
						SLFunc.discard(keyView);
						keyView = null;
					}
					if (keyIcons[0] != null) {
						SLFunc.discard(keyIcons[0]);
						keyIcons[0] = null;
					}
					if (keyIcons[1] != null) {
						SLFunc.discard(keyIcons[1]);
						keyIcons[1] = null;
					}
					clearSlots();
					clearLabels();
					buildSettingsMenu();
					refreshLayerOrder();
					if (okButton != null) {
						SLFunc.discard(okButton);
						okButton = null;
					}
					subState[0] = 0;
					subState[1] = 0;
				}
			} else if (subState[1] == 1) {
				if (okButton.getView().isTouchBegan()) {
					game.sound.playSe(32, 5);
				}
				if (!mainView.isSelected() && !game.input.isBackPressed()) {
					if (!okButton.getView().isSelected()) {
						for (int i = 0; i < 8; i++) {
							if (slotViews[i].getView().isTouchBegan()) {
								game.sound.playSe(32, 5);
							}
							if (!slotViews[i].getView().isSelected()) {
								continue;
							}
							// Speed button i sets messageSpeed to i, 0 to 7.
							game.world.messageSpeed = i;
							for (int j = 0; j < 8; j++) {
								if (j != i) {
									slotViews[j].setState(0);
								}
							}
							break;
						}
						game.needsRedraw = true;
						return;
					}
					clearSlots();
					clearLabels();
					hideMenu();
					if (okButton != null) {
						SLFunc.discard(okButton);
						okButton = null;
					}
					active = false;
				} else {
					subState[0] = 0;
					subState[1] = 0;
					if (okButton != null) {
						SLFunc.discard(okButton);
						okButton = null;
					}
					clearSlots();
					clearLabels();
					buildSettingsMenu();
					game.needsRedraw = true;
				}
			} else if (subState[1] == 2) {
				if (okButton.getView().isTouchBegan()) {
					game.sound.playSe(32, 5);
				}
				if (!mainView.isSelected() && !game.input.isBackPressed()) {
					if (!okButton.getView().isSelected()) {
						for (int i = 0; i < 5; i++) {
							if (slotViews[i].getView().isTouchBegan()) {
								game.sound.playSe(32, 5);
							}
							if (!slotViews[i].getView().isSelected()) {
								continue;
							}
							// Volume is 25 per step: BGM buttons 0-4 give 0, 25, 50, 75 and 100,
							// and SE buttons 5-9 the same.
							game.sound.setBgmVolume(i * 25);
							for (int j = 0; j < 5; j++) {
								if (j != i) {
									slotViews[j].setState(0);
								}
							}
							break;
						}
						for (int i = 5; i < 10; i++) {
							if (slotViews[i].getView().isTouchBegan()) {
								game.sound.playSe(32, 5);
							}
							if (slotViews[i].getView().isSelected()) {
								game.sound.setSeVolume((i - 5) * 25);
								for (int j = 5; j < 10; j++) {
									if (j != i) {
										slotViews[j].setState(0);
									}
								}
								return;
							}
						}
						return;
					}
					clearSlots();
					clearLabels();
					hideMenu();
					if (okButton != null) {
						SLFunc.discard(okButton);
						okButton = null;
					}
					active = false;
				} else {
					subState[0] = 0;
					subState[1] = 0;
					changed = true;
					if (okButton != null) {
						SLFunc.discard(okButton);
						okButton = null;
					}
					game.needsRedraw = true;
					clearSlots();
					clearLabels();
					buildSettingsMenu();
				}
			}
		}
	}

	/**
	 * Resets every used slot except index and its copy at index + 20, and does nothing in phase 0;
	 * index 3 keeps 3 and 23.
	 */
	public void deselectOthers(int index) {
		for (int i = 0; i < MAX_SLOTS; i++) {
			if (slotUsed[i] && i != index && phase != 0 && i != index + 20) {
				slotViews[i].setState(0);
			}
		}
	}

	/**
	 * Grays or restores the menu, cancel button, first bar, status panel, suspend button, info
	 * views and portrait, plus every used slot and label. Dimmed slots are also disabled so they
	 * take no input.
	 */
	public void setDimmed(boolean dimmed) {
		boolean focusable = !dimmed;
		menuView.setGrayed(dimmed);
		setCancelDimmed(dimmed);
		barViews[0].setGrayed(dimmed);
		statusView.setGrayed(dimmed);
		listView.setGrayed(dimmed);
		listView.setFocusable(focusable);
		for (int i = 0; i < 5; i++) {
			infoViews[i].setGrayed(dimmed);
		}
		portraitView.setGrayed(dimmed);
		for (int i = 0; i < MAX_SLOTS; i++) {
			if (slotUsed[i]) {
				// Locked entries stay grayed.
				if (slotViews[i].getView().getLabel().getText().equals("?????")) {
					slotViews[i].setGrayed(true);
					continue;
				}
				slotViews[i].setGrayed(dimmed);
				if (dimmed) {
					slotViews[i].getView().setEnabled(false);
				} else {
					slotViews[i].getView().setEnabled(true);
				}
			}
			if (labelUsed[i]) {
				labelViews[i].setGrayed(dimmed);
			}
		}
	}

	/**
	 * Equipment flow in mode 1. Stage 0 of subState[3] waits for a row of the equipment menu; rows
	 * 3-6 are accessories and all open category 3. Stage 100 handles a category list: other
	 * entries equip and move on, slot 12 clears the slot or, in accessories, finishes, and cancel
	 * steps back. Step 200 waits for a refusal message and step 300 for the jingle after equipping
	 * item 33 or 34, then both rebuild the accessory list.
	 */
	public void updateEquip() {
		scrollToTop();
		if (subState[3] == 0) {
			updateFocus();
			if (focusIndex != -1) {
				pendingPick = focusIndex;
				focusIndex = -1;
			}
			if (!mainView.isSelected() && !game.input.isBackPressed()) {
				if (pendingPick != -1) {
					subPhase = pendingPick;
					pendingPick = -1;
					if (subPhase > 3) {
						subPhase = 3;
					}
					// subState[2] remembers the category entered from the menu, so cancel can tell
					// whether it is back where it started.
					subState[2] = subPhase;
					switch (subPhase) {
						case 0:
							buildWeaponList();
							break;
						case 1:
							buildArmorList();
							break;
						case 2:
							buildShieldList();
							break;
						case 3:
							firstPass = true;
							buildAccessoryList();
							break;
						default:
							break;
					}
					subState[3] = 100;
				}
			} else {
				clearSlots();
				stateFlags[0] = false;
				buildSubMenu();
			}
		} else if (subState[3] == 100) {
			updateFocus();
			if (!game.message.showing && (mainView.isSelected() || game.input.isBackPressed())) {
				pendingPick = -1;
				onDetailHidden();
				detachView(cursorView);
				// At or before the entered category cancel returns to the equipment menu, first
				// copying savedSlots into the player's items when leaving the accessory list.
				if (subPhase <= subState[2]) {
					if (subPhase == 3) {
						for (int i = 0; i < 10; i++) {
							APP.getPlayerData().items[i] = savedSlots[i];
						}
					}
					clearSlots();
					buildEquipMenu();
					subState[3] = 0;
					refreshAfterScript();
				} else {
					switch (subPhase) {
						case 0:
							clearSlots();
							buildEquipMenu();
							refreshAfterScript();
							subState[3] = 0;
							break;
						case 1:
							subPhase = 0;
							buildWeaponList();
							break;
						case 2:
							subPhase = 1;
							buildArmorList();
							break;
						case 3:
							// Stepping back from accessories after a toggle copies savedSlots into
							// the player's items and refreshes.
							if (!firstPass) {
								for (int i = 0; i < 10; i++) {
									APP.getPlayerData().items[i] = savedSlots[i];
								}
								APP.getPlayerData().refresh();
							}
							subPhase = 2;
							buildShieldList();
							break;
						default:
							break;
					}
				}
			} else if (pendingPick != -1 && subState[0] != 200) {
				if (pendingPick != 12) {
					detachView(cursorView);
					cursor = 0;
					switch (subPhase) {
						case 0:
							game.player.equip(pendingPick);
							buildArmorList();
							subPhase = 1;
							break;
						case 1:
							game.player.equip(pendingPick);
							buildShieldList();
							subPhase = 2;
							break;
						case 2:
							game.player.equip(pendingPick);
							firstPass = true;
							buildAccessoryList();
							subPhase = 3;
							break;
						case 3: {
							int item = game.player.items[pendingPick];
							focusIndex = pendingPick;
							if (firstPass) {
								if ((game.player.items[pendingPick] & 0x100) != 0) {
									int itemId = item & 0xff;
									if (itemId != 33 && itemId != 34) {
										game.player.unequip(itemId);
										savedSlots[pendingPick] = itemId;
										slotViews[pendingPick].setState(0);
										pendingItem = savedSlots[pendingPick];
									} else {
										game.message.show(game.data.itemMessages[12]);
										subState[0] = 200;
										setDimmed(true);
									}
								} else {
									// Equipping is refused with message 43 when any saved word
									// already holds the same id marked equipped.
									int itemId = savedSlots[pendingPick] & 0xff;
									boolean duplicate = false;
									for (int i = 0; i < 10; i++) {
										if (savedSlots[i] > 0 && (savedSlots[i] & 0x100) != 0 && (savedSlots[i] & 0xff) == itemId) {
											duplicate = true;
										}
									}
									if (!duplicate) {
										game.player.equip(pendingPick);
										slotViews[pendingPick].select();
										savedSlots[pendingPick] |= 0x100;
										pendingItem = savedSlots[pendingPick];
										// Items 33 and 34 play jingle 8 and wait at step 300.
										if (itemId == 33 || itemId == 34) {
											APP.getSound().playJingle(8);
											subState[0] = 300;
											setDimmed(true);
										}
									} else {
										game.message.setParam(1, game.data.itemTexts[savedSlots[pendingPick] & 0xff].name);
										game.message.show(game.data.itemMessages[43]);
										pendingItem = savedSlots[pendingPick];
										pendingPick = -1;
										subState[0] = 200;
									}
								}
								firstPass = false;
							} else {
								int stored = savedSlots[pendingPick];
								if ((savedSlots[pendingPick] & 0x100) != 0) {
									int itemId = stored & 0xff;
									if (itemId != 33 && itemId != 34) {
										game.player.unequip(itemId);
										slotViews[pendingPick].setState(0);
										savedSlots[pendingPick] = itemId;
										pendingItem = savedSlots[pendingPick];
									} else {
										game.message.show(game.data.itemMessages[12]);
										subState[0] = 200;
										setDimmed(true);
									}
								} else {
									int itemId = savedSlots[pendingPick] & 0xff;
									boolean duplicate = false;
									for (int i = 0; i < 10; i++) {
										if (savedSlots[i] > 0 && (savedSlots[i] & 0x100) != 0 && (savedSlots[i] & 0xff) == itemId) {
											duplicate = true;
										}
									}
									if (!duplicate) {
										game.player.equip(pendingPick);
										slotViews[pendingPick].select();
										savedSlots[pendingPick] |= 0x100;
										pendingItem = savedSlots[pendingPick];
										if (itemId == 33 || itemId == 34) {
											APP.getSound().playJingle(8);
											subState[0] = 300;
											setDimmed(true);
										}
									} else {
										game.message.setParam(1, game.data.itemTexts[savedSlots[pendingPick] & 0xff].name);
										game.message.show(game.data.itemMessages[43]);
										pendingItem = savedSlots[pendingPick];
										pendingPick = -1;
										subState[0] = 200;
									}
								}
							}
							// Steps 200 and 300 rebuild the list themselves once their wait ends.
							if (subState[0] != 200 && subState[0] != 300) {
								buildAccessoryList();
							}
							break;
						}
						default:
							break;
					}
				} else {
					detachView(cursorView);
					switch (subPhase) {
						case 0:
							game.player.unequip(game.player.getEquipment(0));
							buildArmorList();
							subPhase = 1;
							break;
						case 1:
							game.player.unequip(game.player.getEquipment(1));
							buildShieldList();
							subPhase = 2;
							break;
						case 2:
							game.player.unequip(game.player.getEquipment(2));
							firstPass = true;
							buildAccessoryList();
							subPhase = 3;
							break;
						// Finish: rebuilds the main menu and, after any toggle, copies the edited
						// accessory words into the player's items.
						case 3:
							hideMenu();
							buildMainMenu();
							subPhase = 0;
							refreshAfterScript();
							if (!firstPass) {
								for (int i = 0; i < 10; i++) {
									APP.getPlayerData().items[i] = savedSlots[i];
								}
							}
							APP.getPlayerData().refresh();
							break;
						default:
							break;
					}
				}
				pendingPick = -1;
			} else if (subState[0] == 200) {
				if (!game.message.showing) {
					game.message.promptView.hide();
					pendingPick = -1;
					setDimmed(false);
					buildAccessoryList();
					subState[0] = 0;
				}
			} else if (subState[0] == 300 && !game.message.showing && APP.getSound().getJingleState(8) < 0) {
				APP.setFlags(false, true);
				game.message.promptView.hide();
				pendingPick = -1;
				setDimmed(false);
				buildAccessoryList();
				subState[0] = 0;
			}
		}
	}

	/**
	 * Grays or restores the status panel, its info labels and the portrait only.
	 */
	public void setStatusDimmed(boolean dimmed) {
		statusView.setGrayed(dimmed);
		for (int i = 0; i < infoViews.length; i++) {
			infoViews[i].setGrayed(dimmed);
		}
		portraitView.setGrayed(dimmed);
	}

	/**
	 * Message-speed page: eight 40x40 buttons labelled 1-8, four per row at a 45-px pitch from x
	 * 25, the second row 45 px lower; index 5, labelled 6, sits at (70, top + 45). The current
	 * speed's button starts selected. Slots are created directly but marked used so clearSlots
	 * frees them; the OK button stays outside the pool and updateSettings discards it.
	 */
	public void buildSpeedSettings() {
		SLVec2 cell = new SLVec2();
		String[] labels = { "ひょうじそくど", "はやい", "おそい" };
		float top = APP.getVariable().subMenuHeight / 2.0F - 40.0F;
		clearSlots();
		setLayoutMode(1);
		for (int i = 0; i < 8; i++) {
			cell.x = (i >= 4 ? i - 4 : i) * 45.0F + 25.0F;
			cell.y = (i >= 4 ? 1 : 0) * 45.0F + top;
			slotViews[i] = new CCtrlView();
			slotViews[i].setup(7, cell.x, cell.y, 40.0F, 40.0F, padLeft("", i + 1, 1), 1);
			menuView.addChild(slotViews[i]);
			slotUsed[i] = true;
			slotViews[i].setFocusable(true);
			if (i == game.data.messageSpeed) {
				slotViews[i].select();
			}
		}
		addText(labels[0], (int) (APP.getVariable().screenWidth / 2.0F), 30, 1, 1, 0);
		addText(labels[1], 25, (int) (top - 20.0F), 1, 0, 1);
		addText(labels[2], (int) (APP.getVariable().screenWidth - 50.0F), (int) (90.0F + top), 1, 0, 2);
		menuView.addChild(labelViews[0]);
		menuView.addChild(labelViews[1]);
		menuView.addChild(labelViews[2]);
		okButton = new CCtrlView();
		okButton.setup(2, menuView.getSize().x / 2.0F - APP.getVariable().okButtonWidth / 2.0F,
				menuView.getSize().y - APP.getVariable().okButtonBottom, APP.getVariable().okButtonWidth, APP.getVariable().okButtonHeight,
				"けってい", 1);
		okButton.setFocusable(true);
		menuView.addChild(okButton);
	}

	/**
	 * Pages menuView on prev and next presses: prev moves the page number up and next down, by 1
	 * when the page mode is 2 and by 2 otherwise.
	 */
	public void handleScroll(int layout) {
		if (menuView.isPrevPressed()) {
			game.sound.playSe(32, 5);
			if (menuView.getPageMode() == 2) {
				menuView.setPage(menuView.getPage() + 1);
			} else {
				menuView.setPage(menuView.getPage() + 2);
			}
		} else if (menuView.isNextPressed()) {
			game.sound.playSe(32, 5);
			if (menuView.getPageMode() == 2) {
				menuView.setPage(menuView.getPage() - 1);
			} else {
				menuView.setPage(menuView.getPage() - 2);
			}
		}
		menuView.updatePages();
	}

	/**
	 * Dims or restores the cancel button; dimming also disables it and shows the right half of
	 * cancelIcon, x 32 and width 32 for a 64-px-wide image.
	 */
	public void setCancelDimmed(boolean dimmed) {
		mainView.setGrayed(dimmed);
		if (dimmed) {
			mainView.setEnabled(false);
			mainView.setFocusable(false);
			mapImageView.setRegion(cancelIcon.getWidth() / 2, 0.0F, cancelIcon.getWidth() / 2, cancelIcon.getHeight());
		} else {
			mainView.setEnabled(true);
			mainView.setFocusable(true);
			mapImageView.setRegion(0.0F, 0.0F, cancelIcon.getWidth() / 2, cancelIcon.getHeight());
		}
	}

	/**
	 * Sound page: two rows of five 37x40 buttons labelled 1-5, BGM in slots 0-4 and SE in 5-9, at
	 * x = 14 + 40j, so j 2 sits at x 94. The button for volume / 25 starts selected, so volume 60
	 * selects the third. Each row gets its title, end labels and row label at ids 0-3 and 4-7.
	 */
	public void buildSoundSettings() {
		SLVec2 cell = new SLVec2();
		String[] labels = { "たびのねいろ", "きえる", "おおきい", "BGM", "SE" };
		float center = APP.getVariable().subMenuHeight / 2.0F - 16.0F;
		float[] rows = { center - 33.0F, center + 33.0F };
		clearSlots();
		setLayoutMode(1);
		for (int i = 0; i < 2; i++) {
			int start;
			if (i == 0) {
				start = 0;
			} else {
				start = 5;
			}
			for (int j = 0; j < 5; j++) {
				cell.x = 14.0F + 40.0F * j;
				cell.y = rows[i];
				slotViews[j + start] = new CCtrlView();
				slotViews[j + start].setup(7, cell.x, cell.y, 37.0F, 40.0F, padLeft("", j + 1, 1), 1);
				menuView.addChild(slotViews[j + start]);
				slotUsed[j + start] = true;
				slotViews[j + start].setFocusable(true);
				if (i == 0) {
					if (game.sound.getBgmVolume() / 25 == j) {
						slotViews[j + start].select();
					}
				} else if (game.sound.getSeVolume() / 25 == j) {
					slotViews[j + start].select();
				}
			}
			int labelStart;
			if (i == 0) {
				labelStart = 0;
			} else {
				labelStart = 4;
			}
			addText(labels[0], (int) (APP.getVariable().screenWidth / 2.0F), 20, 1, 1, labelStart + 0);
			addText(labels[1], 14, (int) (rows[i] - 20.0F), 1, 0, labelStart + 1);
			addText(labels[2], 171, (int) (rows[i] - 20.0F), 1, 0, labelStart + 2);
			addText(labels[i + 3], (int) (APP.getVariable().screenWidth / 2.0F), (int) (rows[i] - 12.0F), 1, 9, labelStart + 3);
			menuView.addChild(labelViews[labelStart + 0]);
			menuView.addChild(labelViews[labelStart + 1]);
			menuView.addChild(labelViews[labelStart + 2]);
			menuView.addChild(labelViews[labelStart + 3]);
		}
		okButton = new CCtrlView();
		okButton.setup(2, menuView.getSize().x / 2.0F - APP.getVariable().okButtonWidth / 2.0F,
				menuView.getSize().y - APP.getVariable().okButtonBottom, APP.getVariable().okButtonWidth, APP.getVariable().okButtonHeight,
				"けってい", 1);
		okButton.setFocusable(true);
		menuView.addChild(okButton);
	}

	/**
	 * Layout 0 sizes menuView for the top menu; 1 and 2 place the shorter sub-menu height just
	 * above the footer. Does nothing before menuView exists.
	 */
	public void setLayoutMode(int layout) {
		if (menuView != null) {
			switch (layout) {
				case 0:
					menuView.setSize(APP.getVariable().screenWidth, APP.getVariable().menuHeight);
					menuView.setPosition(APP.getVariable().menuLeft, APP.getVariable().menuTop);
					break;
				case 1:
					menuView.setSize(APP.getVariable().screenWidth, APP.getVariable().subMenuHeight);
					menuView.setPosition(APP.getVariable().menuLeft,
							APP.getVariable().screenHeight - APP.getVariable().footerHeight - APP.getVariable().subMenuHeight);
					break;
				case 2:
					menuView.setSize(APP.getVariable().screenWidth, APP.getVariable().subMenuHeight);
					menuView.setPosition(APP.getVariable().menuLeft,
							APP.getVariable().screenHeight - APP.getVariable().footerHeight - APP.getVariable().subMenuHeight);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Draws the equipment detail strip in slot 17 for focusIndex: item name, category and a stat
	 * preview. For weapons the current attack is compared with strength plus the item's power, so
	 * strength 10 and power 12 preview 22; armour and shields preview defense. Items already
	 * equipped show only the current value, and accessories show ？？？ with no numbers. focusIndex
	 * 12, the none entry, reads as item 0, named なし.
	 */
	public void showEquipDetail(boolean refresh) {
		String[] slotNames = { "ぶき", "よろい", "たて", "そうしょくひん" };
		String[] values = new String[2];
		int itemId = 0;
		int item = 0;
		boolean showCompare = false;
		if (focusIndex >= 0 && focusIndex <= 10) {
			item = game.player.items[focusIndex];
			itemId = game.player.items[focusIndex] & 0xff;
			// In the accessory list after the first toggle the preview reads savedSlots.
			if (subPhase == 3 && !firstPass) {
				item = savedSlots[focusIndex];
				itemId = item & 0xff;
			}
		}
		String itemName;
		if (itemId != 0) {
			itemName = game.data.itemTexts[itemId].name;
		} else {
			itemName = "なし";
		}
		String label;
		if (subPhase == 0) {
			int attack = game.player.attack;
			int newAttack = game.player.strength + GameData.itemTable[itemId].power;
			if ((item & 0x100) == 0) {
				values[0] = padLeft("", attack, 3);
				values[1] = padLeft("", newAttack, 3);
				showCompare = true;
			} else {
				values[0] = padLeft("", attack, 3);
				showCompare = false;
			}
			label = "こうげきりょく";
		} else if (subPhase != 1 && subPhase != 2) {
			if (itemId != 0) {
				values[0] = "";
				showCompare = false;
				label = "？？？";
			} else {
				showCompare = false;
				label = "";
			}
		} else {
			int defense = game.player.defense;
			int newDefense;
			if (subPhase == 1) {
				// Defense preview: current defense with the power of the item equipped in this
				// slot swapped for this item's power.
				newDefense = game.player.defense - GameData.itemTable[game.player.getEquipment(1)].power + GameData.itemTable[itemId].power;
			} else {
				newDefense = game.player.defense - GameData.itemTable[game.player.getEquipment(2)].power + GameData.itemTable[itemId].power;
			}
			if ((item & 0x100) == 0) {
				values[0] = padLeft("", defense, 3);
				values[1] = padLeft("", newDefense, 3);
				showCompare = true;
			} else {
				values[0] = padLeft("", defense, 3);
			}
			label = "しゅびりょく";
		}
		// Labels 8-13 are rebuilt on every call.
		for (int i = 8; i < 14; i++) {
			removeLabel(i);
		}
		if (subPhase != 3) {
			removeSlot(17);
			addSlot(0, (int) (menuView.getPosition().y - 50.0F + 3.0F), 320, (int) 50.0F, "", false, 14, textFlags, 17);
			slotViews[17].setEnabled(false);
			addText(itemName, 8, 9, 1, textFlags, 8);
			addText(label, 8, 31, 1, textFlags, 9);
			addText(slotNames[subPhase], 165, 9, 1, textFlags, 12);
			if (showCompare) {
				addText(values[0], 160, 31, 1, textFlags | 0x1000000, 10);
				addText(values[1], 205, 31, 1, textFlags | 0x1000000, 11);
				addText("", 202, 31, 1, textFlags | 0x20, 13);
				slotViews[17].addSubview(labelViews[13]);
				slotViews[17].addSubview(labelViews[10]);
				slotViews[17].addSubview(labelViews[11]);
			} else {
				addText(values[0], 205, 31, 1, textFlags | 0x1000000, 11);
				CCtrlView blank = new CCtrlView();
				blank.setup(1, 176.0F, 31.0F, 0.0F, 0.0F, "", 16);
				blank.setOwned(true);
				slotViews[17].addSubview(blank);
				slotViews[17].addSubview(labelViews[11]);
			}
			slotViews[17].addSubview(labelViews[8]);
			slotViews[17].addSubview(labelViews[9]);
			slotViews[17].addSubview(labelViews[12]);
			addHighlight(slotViews[17], 0.0F, 25.0F);
		} else {
			removeSlot(17);
			removeLabel(8);
			removeLabel(9);
			removeLabel(12);
			addSlot(0, (int) (menuView.getPosition().y - 50.0F + 3.0F), 320, (int) 50.0F, "", false, 14, textFlags, 17);
			slotViews[17].setEnabled(false);
			addText(label, 8, 29, 1, textFlags, 8);
			addText(itemName, 8, 6, 1, textFlags, 9);
			slotViews[17].addSubview(labelViews[8]);
			slotViews[17].addSubview(labelViews[9]);
			addHighlight(slotViews[17], 0.0F, 25.0F);
		}
		refreshLayerOrder();
	}

	/**
	 * Return-to-title prompt: an answer of 1 returns to the sub menu; any other answer fades out,
	 * then resets the game to state 1 and clears save slot 4.
	 */
	public void updateReturnToTitle() {
		if (subState[0] == 0) {
			APP.getMessage().start(APP.getGameData().getMessage(0, 4), false);
			subState[0] = 1;
		} else if (subState[0] == 1 && !APP.getMessage().showing) {
			if (APP.getMessage().answers[0] == 1) {
				hideMenu();
				buildMainMenu();
				detachView(goldView);
				mode = 1;
				flag = false;
				stateFlags[0] = false;
				doneFlags[0] = false;
				clearSlots();
				cursor = 0;
				buildSubMenu();
				pendingPick = -1;
				slotViews[6].show();
				APP.getMessage().promptView.hide();
			} else {
				game.fade.start(300, 0, true);
				subState[0] = 2;
			}
		} else if (subState[0] == 2 && APP.getFade().finished) {
			active = false;
			game.state = 1;
			game.pendingReset = true;
			game.stateChanged = true;
			APP.getSaveData().clear(4);
		}
	}

	/**
	 * Four sub-menu buttons fill slots 0-3 after clearSlots, so their indices double as the phase
	 * numbers in updateSubMenu. The return-to-title button takes slot 6 on the game layer at the
	 * top right, outside menuView.
	 */
	public void buildSubMenu() {
		String[] labels = { "そうび", "せってい", "たびのこころえ", "ちゅうだん" };
		SLVec2[] cells = new SLVec2[6];
		float buttonWidth = APP.getVariable().buttonWidth;
		float buttonHeight = APP.getVariable().buttonHeight;
		clearSlots();
		setLayoutMode(2);
		menuView.setPageCount(0, 0.0F, 0);
		menuView.setPage(0);
		for (int i = 0; i < labels.length; i++) {
			cells[i] = new SLVec2();
			cells[i].set(APP.getVariable().centerX - buttonWidth / 2.0F,
					APP.getVariable().listTop + (APP.getVariable().listRowGap + buttonHeight) * i);
		}
		for (int i = 0; i < labels.length; i++) {
			addMenuSlot((int) cells[i].x, (int) cells[i].y, (int) buttonWidth, (int) buttonHeight, labels[i], true, 2, 1);
		}
		addSlot((int) (320.0F - buttonWidth), (int) (APP.getVariable().topMargin + buttonHeight), (int) buttonWidth, (int) buttonHeight,
				"タイトルに戻る", true, 2, 0, 6);
		refreshMenuView();
	}

	/**
	 * Three settings buttons in slots 0-2, the first half a button plus 5 px below listTop.
	 */
	public void buildSettingsMenu() {
		String[] labels = { "ボタンはいち", "ひょうじそくど", "たびのねいろ" };
		SLVec2[] cells = new SLVec2[6];
		float top = 5.0F + (APP.getVariable().listTop + APP.getVariable().buttonHeight / 2.0F);
		float buttonWidth = APP.getVariable().buttonWidth;
		float buttonHeight = APP.getVariable().buttonHeight;
		float rowGap = APP.getVariable().listRowGap;
		clearSlots();
		setLayoutMode(2);
		menuView.setPageCount(0, 0.0F, 0);
		menuView.setPage(0);
		for (int i = 0; i < labels.length; i++) {
			cells[i] = new SLVec2();
			cells[i].set(APP.getVariable().centerX - buttonWidth / 2.0F, (buttonHeight + rowGap) * i + top);
		}
		for (int i = 0; i < labels.length; i++) {
			addMenuSlot((int) cells[i].x, (int) cells[i].y, (int) buttonWidth, (int) buttonHeight, labels[i], true, 2, 1);
		}
		refreshMenuView();
	}

	/**
	 * Builds the equipment menu: rows 0-2 show the equipped weapon, armour and shield, or the
	 * category word when empty; rows 3-6 list equipped accessories (ids 35, 34, 33 and 20) in
	 * inventory order. Rows 5 and 6 go on a second page, and once row reaches 6 entries 0-9 are
	 * also copied into slots 20-29 two screen widths away. The slot index equals the row.
	 */
	public void buildEquipMenu() {
		boolean hasAccessory = false;
		int[] itemFlags = new int[10];
		boolean[] visible = new boolean[10];
		String[] names = new String[10];
		SLVec2[] cells = new SLVec2[10];
		String[] equipTexts = { "ぶき", "よろい", "たて", "そうしょくひん" };
		String[] slotNames = { "ぶき", "よろい", "たて", "そうしょくひん" };
		int[] accessoryIds = { 35, 34, 33, 20 };
		clearSlots();
		setLayoutMode(1);
		float buttonWidth = APP.getVariable().buttonWidth;
		float buttonHeight = APP.getVariable().buttonHeight;
		for (int i = 0; i < 10; i++) {
			names[i] = "なし";
			visible[i] = false;
		}
		for (int i = 0; i < 3; i++) {
			if (game.player.getEquipment(i) != 0) {
				int equipped = game.player.getEquipment(i);
				names[i] = game.data.itemTexts[equipped & 0xff].name;
				visible[i] = true;
				itemFlags[i] = 16;
			} else {
				names[i] = slotNames[i];
				visible[i] = true;
				itemFlags[i] = 0;
			}
		}
		int row = 3;
		// Scanning stops at the first empty inventory word or at the first accessory that is not
		// equipped; other equipped items are skipped.
		for (int i = 0; i < 10; i++) {
			visible[row] = false;
			itemFlags[row] = 0;
			int item = game.player.items[i];
			boolean isAccessory = false;
			for (int j = 0; j < 4; j++) {
				if ((item & 0xff) == accessoryIds[j]) {
					isAccessory = true;
				}
			}
			if (isAccessory) {
				if ((item & 0xff) <= 0 || (item & 0x100) == 0) {
					break;
				}
				names[row] = game.data.itemTexts[item & 0xff].name;
				visible[row] = true;
				hasAccessory = true;
				itemFlags[row] = 16;
				row++;
				// At most four accessory rows.
				if (row == 7) {
					hasAccessory = true;
					break;
				}
			} else if (item <= 0) {
				break;
			}
		}
		// Without an equipped accessory the accessory row shows the category word.
		if (!hasAccessory) {
			names[row] = slotNames[3];
			visible[row] = true;
			itemFlags[row] = 0;
		}
		for (int i = 0; i < 7; i++) {
			if (visible[i]) {
				cells[i] = new SLVec2();
				cells[i].set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F + (i <= 4 ? 0.0F : APP.getVariable().screenWidth),
						(i >= 5 ? i - 5 : i) * (buttonHeight + 5.0F) + 15.0F);
				// Colour flag 16 marks equipped entries.
				addMenuSlot((int) cells[i].x, (int) cells[i].y, (int) buttonWidth, (int) buttonHeight, names[i], true, 2, itemFlags[i] | 1);
			}
		}
		if (row >= 6) {
			menuView.setPageCount(2, 0.0F, 0);
			menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
			// Duplicate the entries onto the neighbouring pages.
			for (int i = 20; i < 30; i++) {
				int index = i - 20;
				if (slotUsed[index]) {
					SLVec2 cell = cells[index];
					float x = cell.x;
					cell.x = (index >= 5 ? -APP.getVariable().screenWidth * 2.0F : APP.getVariable().screenWidth * 2.0F) + x;
					addMenuSlot((int) cell.x, (int) cell.y, (int) buttonWidth, (int) buttonHeight, names[index], true, 2, 17, i);
				}
			}
		} else {
			menuView.setPageCount(1, 0.0F, 0);
			menuView.setPage(0);
		}
		setLayout(true, 0);
		focusIndex = -1;
		pendingPick = -1;
		refreshLayerOrder();
	}

	/**
	 * Lists weapons (flag 1) in slots equal to their inventory index, five per page in the order
	 * found, and appends the none entry in slot 12 after them. The equipped weapon is selected and
	 * previewed; with none equipped, the none entry is. Five or more weapons give two pages and
	 * ten or more three.
	 */
	public void buildWeaponList() {
		int count = 0;
		String[] names = new String[11];
		SLVec2[] cells = new SLVec2[11];
		int[] types = new int[11];
		int[] itemFlags = new int[11];
		boolean hasEquipped = false;
		clearSlots();
		goldView.hide();
		for (int i = 0; i < 11; i++) {
			names[i] = "";
		}
		setLayoutMode(1);
		float buttonWidth = APP.getVariable().buttonWidth;
		float buttonHeight = APP.getVariable().buttonHeight;
		for (int i = 0; i < 10; i++) {
			boolean equipped = false;
			cells[count] = new SLVec2();
			cells[count].set(0.0F, 0.0F);
			itemFlags[count] = 0;
			int item = game.player.items[i];
			int itemId = item & 0xff;
			if ((GameData.itemTable[itemId].flags & 1) != 0) {
				if ((item & 0x100) != 0) {
					equipped = true;
				}
				if (!equipped) {
					// Pages by count / 5 and rows by count % 5: the seventh weapon (count 6) goes
					// to page 1, row 1.
					cells[count].set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F + count / 5 * APP.getVariable().screenWidth,
							15.0F + (5.0F + buttonHeight) * (count % 5));
					names[count] = game.data.itemTexts[itemId].name;
					types[count] = 8;
					itemFlags[count] = 0;
					addMenuSlot((int) cells[count].x, (int) cells[count].y, (int) buttonWidth, (int) buttonHeight, names[count], true, 8, 0, i);
				} else {
					cells[count].set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F + count / 5 * APP.getVariable().screenWidth,
							15.0F + (5.0F + buttonHeight) * (count % 5));
					names[count] = game.data.itemTexts[itemId].name;
					types[count] = 8;
					itemFlags[count] = 16;
					addMenuSlot((int) cells[count].x, (int) cells[count].y, (int) buttonWidth, (int) buttonHeight, names[count], true, 8, 16, i);
					hasEquipped = true;
					slotViews[i].select();
					focusIndex = i;
					showEquipDetail(true);
					focusIndex = -1;
				}
				count++;
			}
		}
		cells[count] = new SLVec2();
		cells[count].set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F + count / 5 * APP.getVariable().screenWidth,
				15.0F + (5.0F + buttonHeight) * (count % 5));
		cells[10] = cells[count];
		types[10] = 8;
		itemFlags[10] = 0;
		addMenuSlot((int) cells[count].x, (int) cells[count].y, (int) buttonWidth, (int) buttonHeight, "[そうびしない]", true, 8, 0, 12);
		if (!hasEquipped) {
			slotViews[12].select();
			subPhase = 0;
			focusIndex = 12;
			showEquipDetail(true);
			focusIndex = -1;
		}
		if (count >= 10) {
			menuView.setPageCount(3, 0.0F);
			menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
			menuView.setPage(0);
		} else if (count >= 5) {
			menuView.setPageCount(2, 0.0F);
			menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
			menuView.setPage(0);
		} else {
			menuView.setPageCount(1, 0.0F);
			menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
			menuView.setPage(0);
		}
		refreshLayerOrder();
		setLayout(true, 0);
	}

	/**
	 * Same pattern as buildWeaponList, for armour (flag 4).
	 */
	public void buildArmorList() {
		int count = 0;
		SLVec2 cell = new SLVec2();
		boolean hasEquipped = false;
		clearSlots();
		setLayoutMode(1);
		float buttonWidth = APP.getVariable().buttonWidth;
		float buttonHeight = APP.getVariable().buttonHeight;
		cell.set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F, 15.0F + (5.0F + buttonHeight) * 0);
		for (int i = 0; i < 10; i++) {
			boolean equipped = false;
			cell.set(0.0F, 0.0F);
			int item = game.player.items[i];
			int itemId = item & 0xff;
			if ((GameData.itemTable[itemId].flags & 4) != 0) {
				if ((item & 0x100) != 0) {
					equipped = true;
				}
				if (!equipped) {
					cell.set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F + count / 5 * APP.getVariable().screenWidth,
							15.0F + (5.0F + buttonHeight) * (count % 5));
					addMenuSlot((int) cell.x, (int) cell.y, (int) buttonWidth, (int) buttonHeight, game.data.itemTexts[itemId].name, true, 8, 0,
							i);
				} else {
					cell.set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F + count / 5 * APP.getVariable().screenWidth,
							15.0F + (5.0F + buttonHeight) * (count % 5));
					addMenuSlot((int) cell.x, (int) cell.y, (int) buttonWidth, (int) buttonHeight, game.data.itemTexts[itemId].name, true, 8, 16,
							i);
					hasEquipped = true;
					slotViews[i].select();
					focusIndex = i;
					showEquipDetail(true);
					focusIndex = -1;
				}
				count++;
			}
		}
		cell.set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F + count / 5 * APP.getVariable().screenWidth,
				15.0F + (5.0F + buttonHeight) * (count % 5));
		addMenuSlot((int) cell.x, (int) cell.y, (int) buttonWidth, (int) buttonHeight, "[そうびしない]", true, 8, 0, 12);
		if (!hasEquipped) {
			slotViews[12].select();
			focusIndex = 12;
			showEquipDetail(true);
			focusIndex = -1;
		}
		if (count >= 10) {
			menuView.setPageCount(3, 0.0F);
			menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
			menuView.setPage(0);
		} else if (count >= 5) {
			menuView.setPageCount(2, 0.0F);
			menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
			menuView.setPage(0);
		} else {
			menuView.setPageCount(1, 0.0F);
			menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
			menuView.setPage(0);
		}
		refreshLayerOrder();
		setLayout(true, 0);
	}

	/**
	 * Same pattern for shields (flag 2); ends with pendingItem reset.
	 */
	public void buildShieldList() {
		int count = 0;
		boolean hasEquipped = false;
		SLVec2 cell = new SLVec2();
		clearSlots();
		setLayoutMode(1);
		float buttonWidth = APP.getVariable().buttonWidth;
		float buttonHeight = APP.getVariable().buttonHeight;
		for (int i = 0; i < 10; i++) {
			boolean equipped = false;
			cell.set(0.0F, 0.0F);
			int item = game.player.items[i];
			int itemId = item & 0xff;
			if ((GameData.itemTable[itemId].flags & 2) != 0) {
				if ((item & 0x100) != 0) {
					equipped = true;
					hasEquipped = true;
				}
				if (!equipped) {
					cell.set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F + count / 5 * APP.getVariable().screenWidth,
							15.0F + (5.0F + buttonHeight) * (count % 5));
					addMenuSlot((int) cell.x, (int) cell.y, (int) buttonWidth, (int) buttonHeight, game.data.itemTexts[itemId].name, true, 8, 0,
							i);
				} else {
					cell.set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F + count / 5 * APP.getVariable().screenWidth,
							15.0F + (5.0F + buttonHeight) * (count % 5));
					addMenuSlot((int) cell.x, (int) cell.y, (int) buttonWidth, (int) buttonHeight, game.data.itemTexts[itemId].name, true, 8, 16,
							i);
					slotViews[i].select();
					focusIndex = i;
					showEquipDetail(true);
					focusIndex = -1;
				}
				count++;
			}
		}
		cell.set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F + count / 5 * APP.getVariable().screenWidth,
				15.0F + (5.0F + buttonHeight) * (count % 5));
		addMenuSlot((int) cell.x, (int) cell.y, (int) buttonWidth, (int) buttonHeight, "[そうびしない]", true, 8, 0, 12);
		if (!hasEquipped) {
			slotViews[12].select();
			focusIndex = 12;
			showEquipDetail(true);
			focusIndex = -1;
		}
		if (count >= 10) {
			menuView.setPageCount(3, 0.0F);
			menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
			menuView.setPage(0);
		} else if (count >= 5) {
			menuView.setPageCount(2, 0.0F);
			menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
			menuView.setPage(0);
		} else {
			menuView.setPageCount(1, 0.0F);
			menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
			menuView.setPage(0);
		}
		refreshLayerOrder();
		setLayout(true, 0);
		pendingItem = -1;
	}

	/**
	 * Lists accessories (flag 0x10) in slots equal to their inventory index, then adds the finish
	 * entry おわる in slot 12 after them. The first pass snapshots the live words into savedSlots;
	 * later passes show savedSlots. Focus goes to the entry whose word equals pendingItem, else to
	 * the first entry, which also sets subPhase 3 and redraws the preview. Pages count the finish
	 * entry: 5 accessories make 6 entries and two pages.
	 */
	public void buildAccessoryList() {
		int count = 0;
		int matched = -1;
		int first = -1;
		boolean equipped = false;
		boolean focused = false;
		SLVec2[] cells = new SLVec2[10];
		String[] names = new String[10];
		int[] itemFlags = new int[10];
		for (int i = 0; i < 10; i++) {
			names[i] = "";
		}
		setLayoutMode(1);
		float buttonWidth = APP.getVariable().buttonWidth;
		float buttonHeight = APP.getVariable().buttonHeight;
		menuView.setPageCount(0, 0.0F, 0);
		clearSlots();
		int i = 0;
		while (i < 10) {
			cells[i] = new SLVec2();
			cells[i].set(0.0F, 0.0F);
			int item = game.player.items[i];
			int itemId = item & 0xff;
			int flags = GameData.itemTable[itemId].flags;
			// After the first pass the list shows the pending, not yet applied, choices.
			if (!firstPass) {
				tempSlots[i] = item;
				item = savedSlots[i];
				itemId = item & 0xff;
				flags = GameData.itemTable[itemId].flags;
			} else {
				savedSlots[i] = item;
			}
			if ((flags & 0x10) != 0) {
				if ((item & 0x100) != 0) {
					equipped = true;
				}
				if (!equipped) {
					names[i] = game.data.itemTexts[itemId].name;
					cells[i].set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F + count / 5 * APP.getVariable().screenWidth,
							15.0F + (5.0F + buttonHeight) * (count % 5));
					addMenuSlot((int) cells[i].x, (int) cells[i].y, (int) buttonWidth, (int) buttonHeight, names[i], true, 8, 0, i);
					slotUsed[i] = true;
					itemFlags[i] = 0;
					if (count == 0) {
						first = i;
					}
				} else {
					names[i] = game.data.itemTexts[itemId].name;
					cells[i].set(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F + count / 5 * APP.getVariable().screenWidth,
							15.0F + (5.0F + buttonHeight) * (count % 5));
					addMenuSlot((int) cells[i].x, (int) cells[i].y, (int) buttonWidth, (int) buttonHeight, names[i], true, 8, 16, i);
					slotUsed[i] = true;
					itemFlags[i] = 16;
					if (count == 0) {
						first = i;
					}
				}
				// pendingItem is compared with the whole word, equipped bit included, so a toggled
				// entry is matched by its new state.
				if (pendingItem != -1 && pendingItem == item && matched == -1) {
					focusIndex = i;
					matched = i;
				}
				count++;
				if (!focused && focusIndex != -1 && matched != -1) {
					focusIndex = matched;
					slotViews[matched].select();
					showEquipDetail(false);
					focused = true;
				}
			}
			i++;
			equipped = false;
		}
		// Without a pending item any focus is dropped so the first entry is chosen.
		if (pendingItem == -1) {
			focused = false;
			focusIndex = -1;
		}
		// An empty list selects nothing and shows only the finish entry.
		if (!focused && focusIndex == -1 && count != 0) {
			focusIndex = first;
			slotViews[focusIndex].select();
			deselectOthers(focusIndex);
			subPhase = 3;
			showEquipDetail(true);
		}
		SLVec2 endCell = new SLVec2(APP.getVariable().screenWidth / 2.0F - buttonWidth / 2.0F + count / 5 * APP.getVariable().screenWidth,
				15.0F + (5.0F + buttonHeight) * (count % 5));
		slotViews[12] = new CCtrlView();
		slotViews[12].setup(7, endCell.x, endCell.y, buttonWidth, buttonHeight, "おわる", 0);
		slotViews[12].setFocusable(true);
		slotUsed[12] = true;
		menuView.addControl(slotViews[12]);
		int total = count + 1;
		if (total > 10) {
			menuView.setPageCount(3, 0.0F);
			menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
			menuView.setPage(0);
		} else if (total > 5) {
			menuView.setPageCount(2, 0.0F);
			menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
			menuView.setPage(0);
		} else {
			menuView.setPageCount(1, 0.0F);
			menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
			menuView.setPage(0);
		}
		menuView.setPagerPosition(APP.getVariable().pagerX, APP.getVariable().pagerY);
		if (firstPass) {
			menuView.setPage(0);
		}
		refreshLayerOrder();
		setLayout(true, 0);
	}

	/**
	 * Button-layout page: position buttons 0-3 in a 2x2 grid and size buttons 4-6, 65 px wide, in
	 * a row, with the current layout and size preselected. Slot 20 becomes a screen-wide panel on
	 * layer 0 just above menuView, holding a preview key view and two icons placed from the
	 * current layout's offsets. The OK button sits outside the pool.
	 */
	public void buildButtonSettings() {
		String[] labels = { "ひだり", "まんなか①", "みぎ", "まんなか②", "小", "中", "大" };
		String[] titles = { "上下左右のボタンの場所", "上下左右のボタンのおおきさ" };
		float buttonWidth = APP.getVariable().positionButtonWidth;
		float buttonHeight = APP.getVariable().mainButtonHeight;
		SLVec2[] cells = { new SLVec2(13.0F, 35.0F), new SLVec2(13.0F, 40.0F + buttonHeight), new SLVec2(18.0F + buttonWidth, 35.0F),
				new SLVec2(18.0F + buttonWidth, 40.0F + buttonHeight), new SLVec2(6.0F, 140.0F), new SLVec2(78.0F, 140.0F),
				new SLVec2(150.0F, 140.0F) };
		SLVec2[] titleCells = { new SLVec2(APP.getVariable().screenWidth / 2.0F, 10.0F), new SLVec2(APP.getVariable().screenWidth / 2.0F, 120.0F) };
		menuView.setPageCount(0, 0.0F, 0);
		clearSlots();
		setLayoutMode(1);
		for (int i = 0; i < labels.length; i++) {
			addMenuSlot((int) cells[i].x, (int) cells[i].y, (int) (i >= 4 ? 65.0F : buttonWidth), (int) buttonHeight, labels[i], true, 7, 0, i);
			if (i <= 3 && game.data.keyLayout == i) {
				slotViews[i].select();
			} else if (i >= 4 && game.data.padSize == i - 4) {
				slotViews[i].select();
			}
		}
		for (int i = 0; i < titles.length; i++) {
			addText(titles[i], (int) titleCells[i].x, (int) titleCells[i].y, 1, 1, i);
			menuView.addChild(labelViews[i]);
		}
		float padHeight = APP.getVariable().padAreaHeight;
		slotViews[20] = new CCtrlView();
		slotViews[20].setup(14, menuView.getPosition().x, menuView.getPosition().y - padHeight + 3.0F, APP.getVariable().screenWidth, padHeight,
				"", 0);
		APP.addToLayer(0, slotViews[20]);
		slotUsed[20] = true;
		int position = game.data.keyLayout;
		int size = game.data.padSize;
		keyView = new CKeyView(game.imgPad, game.touchPanel);
		keyView.setPosition(APP.getVariable().keyPositions[position].x,
				padHeight - APP.getVariable().keyPositions[position].y + APP.getVariable().topMargin);
		keyView.setScale(APP.getVariable().padScales[size] * 0.6F);
		// Same edge rule as updateSettings: with the large pad, layout 0 goes to the left edge and
		// 2 to the right edge of the screen.
		if ((position % 2 == 0 || position == 0) && size == 2) {
			float keyX = position == 0 ? 0.0F + APP.getVariable().padMargin + keyView.getBaseSize().x / 2.0F
					: APP.getVariable().screenWidth - APP.getVariable().padMargin - keyView.getBaseSize().x / 2.0F;
			keyView.setPosition(keyX, padHeight - APP.getVariable().keyPositions[position].y + APP.getVariable().topMargin);
		}
		keyIcons[0] = new CCtrlView();
		keyIcons[0].setup(14, APP.getVariable().screenWidth - APP.getVariable().iconOffsets[position].x,
				padHeight - APP.getVariable().iconOffsets[position].y - 32.4F + APP.getVariable().topMargin, 32.4F, 32.4F, "", 0);
		keyIcons[0].getView().setAnchor(1);
		keyIcons[0].getView().setSize(32.4F, 32.4F);
		SLImageView buttonImageView = new SLImageView();
		buttonImageView.setImage(game.imgButton);
		buttonImageView.setScale(0.42000002F);
		buttonImageView.setPosition(16.2F, 16.2F);
		buttonImageView.setAlign(0);
		keyIcons[0].addSubview(buttonImageView);
		keyIcons[1] = new CCtrlView();
		keyIcons[1].setup(14, keyIcons[0].getPosition().x + 5.67F,
				padHeight - APP.getVariable().iconOffsets[position].y + 50.0F + APP.getVariable().topMargin, 22.68F, 16.2F, "", 0);
		keyIcons[1].getView().setAnchor(1);
		keyIcons[1].getView().setSize(22.68F, 16.2F);
		SLImageView iconImageView = new SLImageView();
		iconImageView.setImage(game.imgArrowIcon, 0.0F, 0.0F, game.imgArrowIcon.getWidth(), game.imgArrowIcon.getHeight());
		// The arrow sits at three quarters of the icon box, less half the image size.
		iconImageView.setPosition(keyIcons[1].getView().getSize().x * 0.75F - game.imgArrowIcon.getWidth() / 2,
				keyIcons[1].getView().getSize().y * 0.75F - game.imgArrowIcon.getHeight() / 2);
		iconImageView.setScale(0.6F);
		keyIcons[1].addSubview(iconImageView);
		slotViews[20].addSubview(keyView);
		slotViews[20].addSubview(keyIcons[0]);
		slotViews[20].addSubview(keyIcons[1]);
		okButton = new CCtrlView();
		okButton.setup(7, menuView.getSize().x / 2.0F - APP.getVariable().okButtonWidth / 2.0F,
				menuView.getSize().y - APP.getVariable().okButtonBottom, APP.getVariable().okButtonWidth, APP.getVariable().okButtonHeight,
				"けってい", 1);
		okButton.setFocusable(true);
		menuView.addChild(okButton);
		refreshLayerOrder();
	}

	/**
	 * Loads the cancel icon, two map images and the hane image from the assets; the map icon view
	 * shows the second map image.
	 */
	public void loadImages() {
		cancelIcon = SLImage.load(APP.getAssets().open("cancel_icon.png"), 4);
		cancelIcon.setRetained(true);
		mapImages[0] = SLImage.load(APP.getAssets().open("DQ1_tizu.png"), 4);
		mapImages[1] = SLImage.load(APP.getAssets().open("DQ1_tizu2.png"), 4);
		haneImage = SLImage.load(APP.getAssets().open("hane.png"), 4);
		mapImages[0].setRetained(true);
		mapImages[1].setRetained(true);
		haneImage.setRetained(true);
		mapIconView = new CUIImageView(new SLImageView(mapImages[1]));
		haneView = new CUIImageView(new SLImageView(haneImage));
	}

	/**
	 * Creates the views reused by every screen. loadImages runs first because the cancel button's
	 * image view uses cancelIcon. menuView starts disabled and sized for the top menu, and only
	 * the first of the two bar views is shown. mainView is the cancel button at the bottom right
	 * and listView the suspend button at the bottom left, each footerButtonWidth by footerHeight.
	 * The action buttons are made at their three-button positions.
	 */
	public void createViews() {
		loadImages();
		menuView = new CUIView();
		menuView.setSize(APP.getVariable().screenWidth, APP.getVariable().menuHeight);
		menuView.setPosition(APP.getVariable().menuLeft, APP.getVariable().menuTop);
		menuView.setEnabled(false);
		menuView.setScrollOffset(-APP.getVariable().menuScrollOffset);
		for (int i = 0; i < 2; i++) {
			barViews[i] = new CCtrlView();
			barViews[i].setup(1, 160.0F, 4.0F, 0.0F, 0.0F, "", 0);
			barViews[i].setAlign(17);
			menuView.addChild(barViews[i]);
			if (i != 0) {
				barViews[i].hide();
			}
		}
		mainView = new CUIView();
		// closeButton refers to the same view as mainView.
		closeButton = mainView;
		mainView.setAnchor(1);
		mainView.setSize(APP.getVariable().footerButtonWidth, APP.getVariable().footerHeight);
		mainView.setPosition(320.0F - APP.getVariable().footerButtonWidth, APP.getVariable().screenHeight - APP.getVariable().footerHeight);
		mapImageView = new SLImageView();
		mapImageView.setImage(cancelIcon, 0.0F, 0.0F, cancelIcon.getWidth() / 2, cancelIcon.getHeight());
		mapImageView.setAlign(0);
		mapImageView.setPosition(mainView.getSize().x / 2.0F, mainView.getSize().y / 2.0F);
		mainView.addChild(mapImageView);
		goldView = new CUIView();
		goldView.setSize(APP.getVariable().goldWidth, APP.getVariable().goldHeight);
		goldView.setEnabled(false);
		// Placeholder; updateGoldText replaces it.
		goldText = new SLTextView();
		goldView.addChild(goldText);
		cursorView = new CUIView();
		cursorView.setSize(50.0F, 50.0F);
		cursorView.setText("→");
		actionButtons[0] = new CCtrlView();
		actionButtons[0].setup(2, APP.getVariable().screenWidth / 2.0F - APP.getVariable().actionButtonWidth / 2.0F,
				APP.getVariable().subMenuHeight / 2.0F - 40.0F - APP.getVariable().actionButtonHeight / 2.0F, APP.getVariable().actionButtonWidth,
				APP.getVariable().actionButtonHeight, "つかう", 1);
		actionButtons[1] = new CCtrlView();
		actionButtons[1].setup(2, APP.getVariable().screenWidth / 2.0F - APP.getVariable().actionButtonWidth / 2.0F,
				APP.getVariable().subMenuHeight / 2.0F + 40.0F - APP.getVariable().actionButtonHeight / 2.0F, APP.getVariable().actionButtonWidth,
				APP.getVariable().actionButtonHeight, "すてる", 1);
		actionButtons[2] = new CCtrlView();
		actionButtons[2].setup(2, APP.getVariable().screenWidth / 2.0F - APP.getVariable().actionButtonWidth / 2.0F,
				APP.getVariable().subMenuHeight / 2.0F - APP.getVariable().actionButtonHeight / 2.0F, APP.getVariable().actionButtonWidth,
				APP.getVariable().actionButtonHeight, "そうび", 1);
		float columnWidth = APP.getVariable().mainMenuWidth / 2.0F;
		float rowHeight = APP.getVariable().mainButtonHeight;
		float rowStep = APP.getVariable().mainRowGap + rowHeight;
		float subColumnWidth = APP.getVariable().subMenuWidth / 2.0F;
		float buttonHeight = APP.getVariable().buttonHeight;
		float subRowStep = APP.getVariable().subRowGap + buttonHeight;
		// Six grid cells in column i & 1 and row i / 2, with a copy 320 px to the right; i 3 is
		// column 1, row 1.
		for (int i = 0; i < 6; i++) {
			positions[i].x = -125.0F + APP.getVariable().mainMenuLeft + (i & 1) * columnWidth + (columnWidth - APP.getVariable().mainColumnGap);
			positions[i].y = 230.0F + APP.getVariable().mainMenuTop + i / 2 * rowStep + APP.getVariable().mainButtonHeight;
			positions[i + 6].x = -125.0F + APP.getVariable().mainMenuLeft + (i & 1) * columnWidth + (columnWidth - APP.getVariable().mainColumnGap)
					+ 320.0F;
			positions[i + 6].y = 230.0F + APP.getVariable().mainMenuTop + i / 2 * rowStep + APP.getVariable().mainButtonHeight;
			offsets[i].x = 0.0F + (i & 1) * subColumnWidth + (subColumnWidth - APP.getVariable().subButtonMargin);
			offsets[i].y = 0.0F + i / 2 * subRowStep + APP.getVariable().buttonHeight;
			offsets[i + 6].x = 0.0F + (i & 1) * subColumnWidth + (subColumnWidth - APP.getVariable().subButtonMargin) + 320.0F;
			offsets[i + 6].y = offsets[i].y;
		}
		cursorView.setPosition(270.0F, positions[2].y);
		listView = new CUIView();
		listView.setAnchor(1);
		listView.setSize(APP.getVariable().footerButtonWidth, APP.getVariable().footerHeight);
		listView.setPosition(0.0F, APP.getVariable().screenHeight - APP.getVariable().footerHeight);
		listView.setText("ちゅうだん");
	}

	/**
	 * Discards every used slot, fixed panels such as 11, 13, 17 and 20 included.
	 */
	public void clearSlots() {
		for (int i = 0; i < MAX_SLOTS; i++) {
			removeSlot(i);
		}
	}

	/**
	 * Discards every used label.
	 */
	public void clearLabels() {
		for (int i = 0; i < MAX_SLOTS; i++) {
			if (labelUsed[i]) {
				removeLabel(i);
			}
		}
	}

	/**
	 * Rebuilds the spell detail strip in slot 11 for the spell at focusIndex, which must be a
	 * spell id from 0 to 9: description as label 5, and the MP cost over current MP as label 6, so
	 * cost 4 with 12 MP reads "  4/ 12".
	 */
	public void refreshSpellDetail() {
		String description = game.data.spellTexts[focusIndex].description[0] + " " + game.data.spellTexts[focusIndex].description[1] + " "
				+ game.data.spellTexts[focusIndex].description[2];
		String cost = padLeft("", GameData.spellTable[focusIndex].mpCost, 3) + "/" + padLeft("", game.player.mp, 3);
		// The old panel is removed from the game and discarded.
		if (slotUsed[11]) {
			game.removeView(slotViews[11]);
			SLFunc.discard(slotViews[11]);
			slotViews[11] = null;
			slotUsed[11] = false;
		}
		removeLabel(5);
		removeLabel(6);
		addSlot(0, (int) (menuView.getPosition().y - 50.0F + 3.0F), 320, (int) 50.0F, "", false, 14, textFlags, 11);
		slotViews[11].setEnabled(false);
		addText(description, 8, 7, 1, textFlags, 5);
		labelViews[5].setOwned(false);
		addText("しょうひMP", 8, (int) (7.0F + 23.0F), 1, textFlags, 6);
		labelViews[6].addLabel(cost, 140.0F, 0.0F, 33, 16777216);
		labelViews[6].setOwned(false);
		slotViews[11].addSubview(labelViews[5]);
		slotViews[11].addSubview(labelViews[6]);
		addHighlight(slotViews[11], 0.0F, 50.0F / 2.0F - 1.0F);
		refreshLayerOrder();
	}

	/**
	 * Scans used slots in index order and stops at the first that is hovered without being the
	 * focused entry or its +20 copy (a focus move) or that is selected (a pick). A pick stores the
	 * index in pendingPick; a focus move resets the other slots and redraws the detail strip for
	 * the open screen. Nothing is recorded while a message shows or before inputReady.
	 */
	public void updateFocus() {
		if (!game.message.showing) {
			int index = 0;
			boolean moved;
			while (true) {
				if (index >= MAX_SLOTS) {
					moved = false;
					index = -1;
					break;
				}
				if (slotUsed[index]) {
					CUIView view = slotViews[index].getView();
					if (view.isTouchBegan()) {
						game.sound.playSe(32, 5);
					}
					// index - 20 makes the copies in slots 20-29 count as the entries they copy:
					// with focusIndex 2, hovering slot 22 is ignored.
					if (index != focusIndex && index - 20 != focusIndex && view.isHovered()) {
						slotViews[index].select();
						// In phase 4 outside mode 1, and on the accessory finish entry, a hover
						// counts as a pick.
						if (phase == 4 && (mode != 1 || phase != 4)) {
							moved = false;
							break;
						}
						if (subPhase == 3 && index == 12) {
							moved = false;
							break;
						}
						if (mode == 1 && phase == 4 && subState[3] == 100 && subPhase == 3) {
							deselectOthers(index);
							moved = true;
							break;
						}
						deselectOthers(index);
						moved = true;
						break;
					}
					if (view.isSelected()) {
						moved = false;
						break;
					}
				}
				index++;
			}
			if (index != -1 && inputReady) {
				if (!moved) {
					previousPick = pendingPick;
					pendingPick = index;
					return;
				}
				if (focusIndex != index) {
					previousPending = pendingPick;
					focusIndex = index;
					if (mode != 1 || phase != 4) {
						for (int i = 0; i < MAX_SLOTS; i++) {
							if (slotUsed[i] && i != index && i != -1) {
								slotViews[i].setState(0);
							}
						}
					}
					// Mode 0 redraws the item, spell or equipment detail by phase; other modes
					// redraw the equipment detail when phase 0 has a screen open.
					if (mode == 0) {
						if (phase == 0) {
							refreshDetailPanel();
							return;
						}
						if (phase == 1) {
							refreshSpellDetail();
							return;
						}
						if (phase == 3) {
							showEquipDetail(true);
						}
						return;
					}
					if (stateFlags[0]) {
						if (phase == 0 && subState[3] != 100) {
							showEquipDetail(true);
							return;
						}
						if (phase == 0) {
							showEquipDetail(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the list, dims the menu and shows the no-items notice as a 320x30 slot at y 360 on
	 * the game layer.
	 */
	public void showNoItems() {
		clearSlots();
		setDimmed(true);
		addSlot(0, 360, 320, 30, "どうぐを持っていない", false, 0, 0);
	}

	/** Marks the menu for rebuilding at the next update. */
	public void refresh() {
		changed = true;
	}

	/** How the last touch on the menu button went: 2 pressed, 3 released, -1 cancelled, 0 none. */
	public int touchState;

	/** The cancel button (mainView) under the name GameMain reads it. */
	public CUIView closeButton;

	/**
	 * Frame hook; runs update.
	 */
	public void updateFrame() {
		update();
	}

	/**
	 * Opens the menu at its top level; buildMainMenu activates it through setMode(0).
	 */
	public void open() {
		buildMainMenu();
	}
}
