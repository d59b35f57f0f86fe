/*
 * Runs the town service screens (two item shops, a bank, a church, a reel lottery, an inn, an item
 * pickup, a save-book picker and an epilogue) as state machines advanced once per frame. open or
 * setMode stores the kind in mode and resets state, and for most kinds it also frees old views and
 * builds fresh windows. update then sends each frame to one run* handler chosen by the mode bits
 * 0xf000. Each handler keeps its phase in state[0] and a sub-step in state[1], and most steps wait
 * until the shared message window is idle. The handlers share the controls array and the shared
 * scratch fields: pollControls fills focusIndex on a click and cursor on a selection, and
 * reelSpeed, reelPos, slots and charIndex carry values from one step to the next. setGame must
 * have supplied the game before any step that plays a sound or touches the party.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class Shop
	extends SLObject
{
	/**
	 * Button and label strings read only by index in this class: 1 and 2 by showYesNo for the item
	 * shops, 3 and 4 by showBankButtons, 6 and 5 by showBankSubButtons, 10 and 21 by
	 * buildAmountInput, and 22 to 24 by showChurchMenu.
	 */
	public static final String[] menuTexts = {"\u3082\u3069\u308b", "\u304b\u3044\u306b\u304d\u305f",
			"\u3046\u308a\u306b\u304d\u305f", "\u3042\u305a\u3051\u308b", "\u3072\u304d\u3060\u3059",
			"\u3069\u3046\u3050", "\u304a\u304b\u306d", "G", "000", " 0 0 0 G", "\u3042\u305a\u304b\u308aG",
			"\u3082\u3063\u3066\u3044\u308b", "\u3082\u3063\u3066\u3044\u306a\u3044", "\u3053\u3046\u3052\u304d\u529b",
			"\u3057\u3085\u3073\u529b", "\u3064\u304b\u3046\u3068\u3000\u306a\u304f\u306a\u308b",
			"\u306a\u3093\u304b\u3044\u3067\u3082\u3000\u3064\u304b\u3048\u308b", "\u3084\u3081\u308b",
			"\u4f7f\u7528\u3057\u3066\u307e\u305b\u3093", "+", "-", "\u3051\u3063\u3066\u3044",
			"\u3069\u304f\u306e\u3061\u308a\u3087\u3046", "\u306e\u308d\u3044\u3092\u3068\u304f",
			"\u3044\u304d\u304b\u3048\u3089\u305b\u308b", ""};

	public static final String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

	/**
	 * Stock lists for the two item shops. The first index is the shop argument of runShopMode (0
	 * or 1) and the second is the low byte of mode, with 9 rows for shop 0 and 11 for shop 1. Each
	 * row holds up to six item ids, and -1 fills the unused places. runShopMode copies a row into
	 * slots[0..5], and buildPriceList skips entries that are not positive. Every row starts with a
	 * positive id, so row 0 of the list always exists.
	 */
	public static final int[][][] itemTable = {{{3, 5, 6, 28, 19, -1}, {4, 9, 10, 20, 21, 33}, {9, 10, 11, 20, 22, 33},
			{2, 3, 5, 6, 19, 28}, {6, 8, 9, 19, 21, 29}, {4, 5, 9, 20, 21, 29}, {4, 11, 14, 22, 30, 33},
			{4, 10, 11, 29, 30, 33}, {10, 11, 13, 23, 30, 33}},
			{{36, 37, 28, -1, -1, -1}, {36, 37, 38, 39, -1, -1}, {36, 37, 38, 39, 40, -1}, {36, 37, 39, -1, -1, -1},
			{36, 37, 38, 39, 28, 5}, {36, 37, 38, 39, 40, -1}, {38, 39, 40, -1, -1, -1}, {36, 37, 38, 39, -1, -1},
			{36, 38, 39, 40, -1, -1}, {36, 37, 39, 40, -1, -1}, {36, 37, 51, 39, -1, -1}}};

	/**
	 * Sixteen reel stops. Row n gives the symbol frame (0 to 4) shown at stop n on reels 0, 1 and
	 * 2, which read columns 0, 1 and 2. A reel position picks its row as position / 1200 % 16, so
	 * one full turn is 16 * 1200 = 19200, the modulus runSlotMachine applies.
	 */
	private static final int[][] reelSymbols = {{0, 0, 0}, {4, 4, 4}, {1, 2, 2}, {4, 4, 1}, {2, 3, 4}, {3, 1, 3}, {4, 4, 2},
			{1, 0, 4}, {3, 2, 3}, {4, 4, 1}, {2, 1, 4}, {3, 3, 2}, {4, 4, 3}, {3, 3, 4}, {2, 1, 3}, {4, 4, 4}};

	/**
	 * Two-frame icon inside menuWindow. setWindowVisible shows frame 0 while the menu button takes
	 * touches and frame 1 while it is dimmed. createMenuWindow replaces it each time the menu
	 * window is rebuilt.
	 */
	public SLImageView shopImage;
	/**
	 * Gold text built by createGoldWindow: the gold on hand formatted by Command.formatValue to
	 * width 5, followed by G.
	 */
	public String goldText;
	public Dq2 game;
	/**
	 * Bits 0xf000 pick the handler in update. Bits 0xf00 pick where runItemPickup takes its item
	 * from. The low byte is the stock row for the item shops, the sub-kind for runSaveLoad, or the
	 * item id for a pickup whose 0xf00 bits are not 256, 512 or 768.
	 */
	public int mode;
	/**
	 * Number of entries the latest collect call or stock copy put into slots.
	 */
	public int count;
	/**
	 * Row used by runItemPickup in GameData.eventItems, and also the entry it clears in chestFlags
	 * or eventFlags when the offer is declined.
	 */
	public int index;
	/**
	 * Item id that runItemPickup offers when the mode bits 0xf00 equal 256.
	 */
	public int itemIndex;
	/**
	 * Cost of the current purchase or church service. The buy flow takes three quarters of it
	 * under a discount, and spendGold charges it only once the flow reaches its payment step.
	 */
	public int price;
	/**
	 * Book chosen in the save picker. runSaveLoad sub-kinds 1 and 3 copy it into
	 * game.dataFile.slot before saving.
	 */
	public int saveSlot;
	/**
	 * Raw stock entry under the selection in the buy list, recorded by pollControls.
	 */
	public int hoveredItem;
	/**
	 * Index of the control most recently selected, or -1 when nothing is selected. The bank and
	 * pickup builders also store an item id here before calling showItemInfo, which then reads
	 * cursor as the id in the bank kind.
	 */
	public int cursor;
	/**
	 * Cursor value saved before a selection change. pollControls skips the control whose index
	 * equals it, and the bank's member switch compares against it so that a button which stays
	 * selected is handled only once.
	 */
	public int prevCursor;
	/**
	 * Index of the control clicked (dragged) in the current frame, written by pollControls, or -1
	 * when none was clicked. Each run* handler takes any value other than -1 as the player's pick
	 * and usually sets it back to -1.
	 */
	public int focusIndex;
	/**
	 * Party member whose list or row is in front. createPartyRow builds this member's row without
	 * a frame and without touch, and rebuildItems and buildItemList read its inventory for the
	 * empty check.
	 */
	public int activeChar;
	/**
	 * Choice made at the item shops: 1 after the left button (the buy flow through state 200), 2
	 * after the right (the sell flow through state 300). It picks the price column in
	 * buildPriceList and how pollControls refreshes the info panel.
	 */
	public int subMode;
	/**
	 * True while showYesNo has built its two buttons and false once it has freed them.
	 */
	public boolean selectable;
	/**
	 * Panel flags, all cleared by setMode. Index 0 is raised with the top button pair, 1 while an
	 * item list is open and 2 with the bank's second pair. runItemPickup blocks input while
	 * pending[1] is set, and runSaveLoad blocks it while pending[0] is set and pending[1] is not.
	 */
	public boolean[] pending;
	public boolean[] dirty;
	public boolean[] locked;
	public boolean[] refresh;
	/**
	 * Shared scratch array. In the lottery it holds each reel's speed. Elsewhere [0] holds the
	 * first menu choice, [1] the chosen item id or amount in thousands, [2] the second menu
	 * choice, and [3] a frame countdown in runItemPickup or the page index in runEpilogue.
	 * drawScrollText reads [2] and [3] for its layout.
	 */
	public int[] reelSpeed;
	/**
	 * Item list shown or worked on, where an entry is an id in the low byte and may carry bit
	 * 0x100, which the lists draw in color 16. runSaveLoad sub-kind 3 also uses it to hold state
	 * around a save: 4 position values, 18 values for each of 3 members and the gold, 4 + 54 + 1 =
	 * 59 entries. The bank storage list packs up to 67 ids into it.
	 */
	public int[] slots;
	/**
	 * Item list that the member-choice steps fill through Window.collectItemsOfType after clearing
	 * it to -1.
	 */
	public int[] selectedItems;
	/**
	 * Lottery reel positions from 0 to 19199, 1200 units per stop. At the bank, [0] and [1] are
	 * the tens and units digits of the amount in thousands shown on the two dials.
	 */
	public int[] reelPos;
	/**
	 * [0] is the phase of the running handler and [1] its sub-step. setMode sets both to 0. Most
	 * phases move on only when APP.message().busy is false.
	 */
	public int[] state;
	/**
	 * [0] is the party member that the current purchase, sale, storage or service applies to.
	 */
	public int[] charIndex;
	/**
	 * Party members gathered by Window.collectActiveMembers after a reset to -1. The steps that
	 * pick a member turn a clicked row or button index into a member number through it.
	 */
	public int[] candidates;
	/**
	 * Six glyph views cut from fontImage. 0 and 1 are the two dials, and 2 to 5 sit after them
	 * inside the fixed label controls[2].
	 */
	public CUIImageView[] digitImages;
	/**
	 * Eighty control slots, rebuilt for each screen and scanned in full by pollControls. Lists put
	 * item rows at 0 to 9 and price labels at 10 to 19, the storage list uses the item id (1 to
	 * 66) as the index, the info strip takes 67 to 69, and the member switch area takes 73 and 76
	 * to 78.
	 */
	public CCtrlView[] controls;
	/**
	 * Row of each member (indexed by member number, not display slot) in the party panel.
	 * createPartyRow frees the old row before it stores a new one.
	 */
	public CCtrlView[] partyRows;
	/**
	 * Labels inside each member's row: 0 the name, 1 the HP text or equip status, 2 the MP text or
	 * a stat value. 3 and 4 are cleared by the comparison rows.
	 */
	public CCtrlView[][] statRows;
	public CUIImageView[] portraits;
	public CCtrlView[] spareCtrls;
	/**
	 * Up to three choice buttons placed on layer 2, 110 units below the top of the message window.
	 * Each show* builder frees the old buttons first, so only one set exists at a time.
	 */
	public CCtrlView[] menuButtons;
	/**
	 * Only [0] is drawn here: the white line across the info strip. setInputLocked switches its
	 * paint mode, and resetWindows frees all ten entries.
	 */
	public SLRectView[] dividers;
	public CUIImageView[] badges;
	/**
	 * Reel frames: 0 to 2 show the stop each reel is on, and 3 to 5 show the next stop below while
	 * a reel sits between stops.
	 */
	public SLImageView[] reelImages;
	/**
	 * Name and HP labels of each member button built by buildPartySelect, indexed by display row.
	 */
	public CCtrlView[][] partyDetails;
	public CUIImageView[] partyIcons;
	/**
	 * Set by setMode, and cleared by a handler when it reaches its final step.
	 */
	public boolean active;
	public boolean needRedraw;
	/**
	 * Reel symbol sheet loaded by createReels and freed by releaseMark.
	 */
	public SLImage markImage;
	/**
	 * Right-hand list window that holds the item rows, laid out five rows to a page with each page
	 * one list width wide.
	 */
	public CUIView mainWindow;
	/**
	 * Left-hand party panel that holds the member rows. createWindows shortens it by one row for
	 * each member not in the party.
	 */
	public CUIView listWindow;
	public CCtrlView confirmCtrl;
	/**
	 * Bottom-right button. In every handler a drag on it counts as a cancel, the same as
	 * game.backButton, and setWindowVisible dims it while text is typing.
	 */
	public CUIView menuWindow;
	/**
	 * Gold panel, rebuilt by createGoldWindow after each payment and also read by buildAmountInput
	 * for its height.
	 */
	public CUIView infoWindow;
	/**
	 * Container for the reel frames, attached to the message window only while the lottery shows
	 * the reels.
	 */
	public SLView markView;
	/**
	 * Panel above the amount input that shows the current deposit. linkViews also links it to
	 * controls[5] while it exists.
	 */
	public CCtrlView extraCtrl;
	/**
	 * Glyph sheet loaded once per Shop, cut into a 5 by 3 grid for the dials and the fixed digits.
	 */
	public SLImage fontImage;
	public CCtrlView goldLabel;

	public Shop()
	{
		// Every array is allocated here at its fixed size and every view starts null. The builders
		// create the views later, so a caller must call setMode or open before update, and setGame
		// before any step that uses the game.
		int i = 0;
		pending = new boolean[5];
		dirty = new boolean[5];
		locked = new boolean[2];
		refresh = new boolean[2];
		reelSpeed = new int[5];
		slots = new int[74];
		selectedItems = new int[10];
		reelPos = new int[4];
		state = new int[2];
		charIndex = new int[2];
		candidates = new int[4];
		digitImages = new CUIImageView[6];
		controls = new CCtrlView[80];
		partyRows = new CCtrlView[3];
		statRows = new CCtrlView[3][5];
		portraits = new CUIImageView[3];
		spareCtrls = new CCtrlView[2];
		menuButtons = new CCtrlView[3];
		dividers = new SLRectView[10];
		badges = new CUIImageView[4];
		reelImages = new SLImageView[6];
		partyDetails = new CCtrlView[3][2];
		partyIcons = new CUIImageView[3];
		active = false;
		needRedraw = false;
		markImage = null;
		for (int k = 0; k < controls.length; k++) {
			controls[k] = null;
		}
		for (int k = 0; k < menuButtons.length; k++) {
			menuButtons[k] = null;
		}
		for (int k = 0; k < dividers.length; k++) {
			dividers[k] = null;
		}
		mainWindow = null;
		listWindow = null;
		confirmCtrl = null;
		menuWindow = null;
		infoWindow = null;
		markView = null;
		for (int k = 0; k < 6; k++) {
			reelImages[k] = null;
		}
		for (int k = 0; k < 3; k++) {
			partyRows[k] = null;
		}
		extraCtrl = null;
		for (int k = 0; k < menuButtons.length; k++) {
			menuButtons[k] = null;
		}
		// The font sheet is the only resource loaded up front. The reel symbols are loaded and
		// freed on each lottery visit by createReels and releaseMark.
		fontImage = SLImage.loadImageWithFlags(APP.files().path("font_k00.png"), 4);
		goldLabel = null;
		for (; i < digitImages.length; i++) {
			digitImages[i] = null;
		}
	}

	// Two digit dials (thousands of gold) used by the bank.
	public void updateAmountInput()
	{
		// controls[3] and controls[4] are the two buttons buildAmountInput adds at the bottom of
		// the amount panel. A touch on either plays the same sound as the dial arrows.
		if (controls[4].getView().isTouchStarted() || controls[3].getView().isTouchStarted()) {
			game.sound.playSe(41, 5);
		}
		int digit;
		int delta;
		// Only one dial step counts per frame. The first press found wins, in the order dial 0 up,
		// dial 0 down, dial 1 up, dial 1 down, so a simultaneous press on the second dial is
		// ignored.
		if (controls[0].getView().isIncrementPressed()) {
			digit = 0;
			delta = 1;
		} else if (controls[0].getView().isDecrementPressed()) {
			delta = -1;
			digit = 0;
		} else if (controls[1].getView().isIncrementPressed()) {
			digit = 1;
			delta = 1;
		} else if (controls[1].getView().isDecrementPressed()) {
			delta = -1;
			digit = 1;
		} else {
			digit = 0;
			delta = 0;
		}
		if (delta != 0) {
			game.sound.playSe(41, 5);
			// The dials wrap, so 0 stepped down becomes 9 and 9 stepped up becomes 0. Together the
			// two dials span 0 to 99 thousand, and the glyph frame equals the digit.
			reelPos[digit] += delta;
			if (reelPos[digit] < 0) {
				reelPos[digit] = 9;
			}
			if (reelPos[digit] > 9) {
				reelPos[digit] = 0;
			}
			digitImages[digit].getImageView().setFrame(reelPos[digit]);
		}
		int gold = APP.player().gold;
		int deposit = APP.player().bankDeposit;
		int room = 99990000 - deposit * 1000;
		// total is the deposit in gold plus the gold on hand, capped at 99000, the largest value
		// two dials of thousands can show.
		int total = deposit * 1000 + APP.player().gold;
		if (total >= 99000) {
			total = 99000;
		}
		// A drag on controls[4] sets both dials at once. In the deposit phase (state[0] 300) it
		// uses the gold on hand when that is at least 1000 and zeros otherwise. In any other phase
		// it shows the deposit, limited by total. For example, a deposit of 12 with 500 gold gives
		// total 12500, min(12500, 12000) = 12000, 12 thousands, and the dials read 1 and 2.
		if (controls[4].getView().isDragged()) {
			if (state[0] == 300) {
				if (gold >= 1000) {
					int base = deposit * 100;
					// base is the deposit times 100. With ordinary values the first two tests both
					// yield gold itself. For example, a deposit of 5 with 23456 gold gives base
					// 500, which is not above gold, and 500 + 23456 is below 9999000, so the
					// amount is 23456 / 1000 = 23 and the dials read 2 and 3.
					int amount = (base > gold ? gold : base + gold < 9999000 ? gold : 9999000 - base >= gold ? gold : 9999000 - base - gold) / 1000;
					reelPos[0] = amount / 10;
					reelPos[1] = amount % 10;
					digitImages[0].getImageView().setFrame(reelPos[0]);
					digitImages[1].getImageView().setFrame(reelPos[1]);
				} else {
					reelPos[0] = 0;
					reelPos[1] = 0;
					digitImages[0].getImageView().setFrame(reelPos[0]);
					digitImages[1].getImageView().setFrame(reelPos[1]);
				}
			} else {
				int amount = SLMath.minInt(total, deposit * 1000) / 1000;
				reelPos[0] = amount / 10;
				reelPos[1] = amount % 10;
				digitImages[0].getImageView().setFrame(reelPos[0]);
				digitImages[1].getImageView().setFrame(reelPos[1]);
			}
		}
	}

	/**
	 * Disables the shared message window while a list takes the player's touches. The list
	 * builders call it before they place their rows.
	 */
	public void disableMessageWindow()
	{
		APP.message().window.disable();
	}

	/**
	 * Moves mainWindow one page with its arrow buttons and plays the sound. updatePager runs on
	 * every call, pressed or not, so the page indicator follows pages set elsewhere too.
	 */
	public void scrollPages()
	{
		if (mainWindow != null) {
			if (mainWindow.isDecrementPressed()) {
				game.sound.playSe(41, 5);
				mainWindow.setPage(mainWindow.getPage() - 1);
			} else if (mainWindow.isIncrementPressed()) {
				game.sound.playSe(41, 5);
				mainWindow.setPage(mainWindow.getPage() + 1);
			}
			mainWindow.updatePager();
		}
	}

	// Item list of one member, with buttons 76..78 to switch member.
	public void buildCharItemList()
	{
		// activeChar returns to member 0 on every rebuild, but the pre-selected member button
		// further down follows charIndex[0], which the callers set first.
		activeChar = 0;
		int shown = 0;
		String[] texts = new String[10];
		String[] names = new String[10];
		String[] suffixes = new String[10];
		SLVec2[] positions = new SLVec2[10];
		int[] colors = new int[10];
		float itemWidth = APP.layout().itemWidth;
		clearControls();
		disableMessageWindow();
		showItemPriceInfo(false);
		boolean equipped = false;
		mainWindow.setPage(0);
		// The ten inventory slots lay out five to a page: slots 0 to 4 on the first page and 5 to
		// 9 one list width to the right, rows 21 units apart from y 11. For example, slot 7 sits
		// one list width right at y = (7 - 5) * 21 + 11 = 53.
		for (int slot = 0; slot < 10; slot++) {
			texts[slot] = "";
			names[slot] = "";
			suffixes[slot] = "";
			positions[slot] = new SLVec2();
			positions[slot].set(0.0F, 0.0F);
			colors[slot] = 0;
			int item = APP.player().items[charIndex[0]][slot];
			if (item > 0) {
				// An entry with bit 0x100 is drawn in color 16. The equipped flag stops the plain
				// creation below from making a second control for the same slot, and it is cleared
				// at the end of each item.
				if ((item & 0x100) != 0) {
					names[slot] = APP.story().items[item & 0xff].name;
					positions[slot].set(APP.layout().listWidth / 2.0F - itemWidth / 2.0F + (slot <= 4 ? 0.0F : APP.layout().listWidth),
							(slot >= 5 ? slot - 5 : slot) * 21.0F + 11.0F);
					colors[slot] = 16;
					controls[slot] = createCtrl(1, 16, positions[slot].x, positions[slot].y, itemWidth, 16.0F, names[slot], 2, false);
					equipped = true;
				} else {
					names[slot] = APP.story().items[item & 0xff].name;
				}
				texts[slot] = names[slot] + suffixes[slot];
				if (!equipped) {
					positions[slot].set(APP.layout().listWidth / 2.0F - itemWidth / 2.0F + (slot <= 4 ? 0.0F : APP.layout().listWidth),
							(slot >= 5 ? slot - 5 : slot) * 21.0F + 11.0F);
					names[slot] = texts[slot];
					colors[slot] = 0;
					controls[slot] = createCtrl(1, 0, positions[slot].x, positions[slot].y, itemWidth, 16.0F, names[slot], 2, false);
				}
				equipped = false;
				shown++;
			}
		}
		// Six or more items need the second page. This is the same limit as the shown > 5 tests in
		// the other list builders.
		if (shown >= 6) {
			mainWindow.setPageCount(2, 0.0F, 0);
			mainWindow.setScrollBar(APP.layout().scrollBarX, mainWindow.getSize().y - 17.0F);
		} else {
			mainWindow.setPageCount(1, 0.0F, 0);
		}
		// Three member buttons 60 wide with 4 units between them span 3 * 64 - 4 = 188 units, and
		// left centres that span in the list width.
		float rowWidth = (60.0F + 4.0F) * 3.0F - 4.0F;
		float step = 60.0F + 4.0F;
		float left = (APP.layout().listWidth - rowWidth) / 2.0F;
		// The member strip takes the bottom 70 units of mainWindow. The content size and scroll
		// bar are cut by 70 so the item pages end above it, and the offset returns to 0 after the
		// jump to page 0.
		float top = mainWindow.getSize().y - 70.0F;
		mainWindow.setScrollOffset(-70.0F);
		mainWindow.setContentSize(0.0F, top);
		mainWindow.setScrollBar(APP.layout().scrollBarX, APP.layout().scrollBarHeight - 70.0F);
		if (mainWindow.getPageCount() > 1) {
			mainWindow.scrollToPage(0);
		}
		mainWindow.setScrollOffset(0.0F);
		// controls[73] is the background of the member strip. mainWindow adds it as a child rather
		// than a paged item, so it stays put while the pages scroll.
		controls[73] = createCtrl(3, 0, 0.0F, top, APP.layout().listWidth, APP.layout().rowHeight, "", 0, false);
		mainWindow.addChild(controls[73]);
		int placed = 0;
		// Buttons for members 0 to 2 go into controls 76 to 78, made only for members in the party
		// and packed left to right. The member-switch steps in runShopMode and runBank subtract 76
		// from the selected index to get the member back.
		for (int ctrl = 76; ctrl < 79; ctrl++) {
			int member = ctrl - 76;
			if (APP.player().inParty[member]) {
				controls[ctrl] = createCtrl(8, 0, left + placed * step, top + 10.0F, 60.0F, 50.0F, "", 0, false);
				CCtrlView nameLabel = createCtrl(1, 1, 60.0F / 2.0F, 2.0F, 0.0F, 0.0F, APP.player().names[member], 0, false);
				nameLabel.setCentered(true);
				CUIImageView icon = game.partyView.createIcon(member);
				icon.setPosition((60.0F - 20.0F) / 2.0F, 16.0F);
				controls[ctrl].add(icon);
				controls[ctrl].add(nameLabel);
				mainWindow.addChild(controls[ctrl]);
				controls[ctrl].setInteractive(true);
				placed++;
			}
		}
		// The divider belongs to the info strip that showItemPriceInfo just replaced, so it is
		// freed here and not left over the new layout.
		if (dividers[0] != null) {
			SLFunc.consume(dividers[0]);
			dividers[0] = null;
		}
		setRowsVisible(false, 0);
		setInputLocked(false);
		// Only the button of the current member is pre-selected, so the list opens on
		// charIndex[0]'s items as chosen by the caller.
		if (controls[charIndex[0] + 76].getView().isFocusable()) {
			controls[charIndex[0] + 76].select();
		}
		// The links are rebuilt last, after every child above has been added.
		linkViews();
	}

	// Member selection buttons shown above the message window.
	public void buildPartySelect()
	{
		float itemWidth = APP.layout().itemWidth;
		float buttonHeight = APP.layout().memberButtonHeight;
		mainWindow.setPageCount(0, 0.0F, 0);
		// controls[4] becomes a panel as tall as the message window, placed just above it, and it
		// does not take touches itself. The member buttons are added to it, and runChurch disables
		// the panel once a member has been picked.
		if (controls[4] != null) {
			SLFunc.consume(controls[4]);
			controls[4] = null;
		}
		controls[4] = createCtrl(14, 0, 0.0F, APP.message().window.getPosition().y - APP.message().window.getSize().y, 320.0F,
				APP.message().window.getSize().y, "", 0, false);
		APP.addToLayer(0, controls[4]);
		controls[4].setInteractive(true);
		controls[4].getView().setTouchable(false);
		controls[4].enable();
		controls[4].getView().enable();
		int row = 0;
		// row counts only members in the party. controls[0..2], partyDetails and partyIcons are
		// therefore indexed by display row, and runChurch turns the clicked row back into a member
		// through candidates[focusIndex].
		for (int member = 0; member < 3; member++) {
			if (APP.player().inParty[member]) {
				if (activeChar != member && partyRows[row] != null) {
					partyRows[row].setDimmed(true);
				}
				// Both HP values are padded to three places by R2AddFunc.padNumber and joined as
				// HP, current value, slash, maximum.
				String hpLabel = "HP" + R2AddFunc.padNumber(APP.player().hp[member], 3);
				String hpSlash = hpLabel + "/";
				String hpText = hpSlash + R2AddFunc.padNumber(APP.player().maxHp[member], 3);
				int color = game.partyView.textColor(member, false);
				int frameColor = game.partyView.textColor(member, true);
				String name = APP.player().names[member];
				int centerX = (int) (APP.layout().listWidth / 2.0F - itemWidth / 2.0F);
				int rowY = (int) (20.0F + (20.0F + (20.0F + buttonHeight) * row) - 8.0F);
				// The buttons form two columns: row % 2 picks the column (offset 15 + itemWidth)
				// and row / 2 picks the 40-unit line. For example, row 2 sits at x 17, y 1 * 40 +
				// 13 = 53, and row 1 sits at x 32 + itemWidth, y 13.
				SLVec2 pos = new SLVec2(17.0F + (15.0F + itemWidth) * (row % 2), row / 2 * 40 + 13);
				if (controls[row] != null) {
					SLFunc.consume(controls[row]);
					controls[row] = null;
				}
				controls[row] = createCtrl(2, frameColor, pos.x, pos.y, itemWidth, buttonHeight, "", 0, false);
				controls[row].setup(2, pos.x, pos.y, itemWidth, buttonHeight, "", frameColor);
				controls[row].setInteractive(true);
				controls[4].add(controls[row]);
				CCtrlView nameView = new CCtrlView();
				nameView.setup(1, controls[row].getView().getSize().x / 2.0F - 25.0F, buttonHeight / 2.0F - 12.0F, 0.0F, 0.0F, name, color | 4);
				controls[row].add(nameView);
				CCtrlView hpView = new CCtrlView();
				hpView.setup(1, controls[row].getView().getSize().x / 2.0F - 25.0F, buttonHeight / 2.0F + 2.0F, 0.0F, 0.0F, hpText, color | 4);
				controls[row].add(hpView);
				SLImageView portrait = new SLImageView();
				portrait.setStretch(1.0F, 1.0F);
				portrait.setBitmapRegion(APP.charas().portrait(member), 0.0F, 0.0F, 20.0F, 30.0F);
				CUIImageView icon = new CUIImageView(portrait);
				icon.setPosition(10.0F, 2.0F);
				controls[row].add(icon);
				partyDetails[row][0] = nameView;
				partyDetails[row][1] = hpView;
				partyIcons[row] = icon;
				row++;
			}
		}
	}

	// Sets up which windows block touches of the others.
	public void linkViews()
	{
		int i = 0;
		// Overlays are windows that must be linked to both main windows. Up to ten are collected,
		// but only those whose control exists and is shown are kept.
		CUIView[] overlays = new CUIView[10];
		boolean[] above = new boolean[10];
		// The list of overlay candidates, one pair per entry with the control index first. Only
		// controls[67], the info strip, is listed.
		int[][] overlayIds = {{67, 0}};
		int overlayCount = 0;
		for (int n = 0; n < overlayIds.length; n++) {
			int id = overlayIds[n][0];
			if (controls[id] != null && controls[id].isShown()) {
				above[overlayCount] = overlayIds[n][0] == 0;
				overlays[overlayCount] = controls[id].getView();
				overlayCount++;
			}
		}
		// views gathers every window that gets links, so the same list can first clear and then
		// apply them.
		CUIView[] views = new CUIView[10];
		views[0] = listWindow;
		views[1] = mainWindow;
		int n = 0;
		int total = 2;
		while (n < overlayCount) {
			views[total] = overlays[n];
			n++;
			total++;
		}
		// Old links are cleared first so that links from a previous screen do not pile up on the
		// same windows.
		for (int k = 0; k < total; k++) {
			if (views[k] != null) {
				views[k].clearLinks();
			}
		}
		// The links are rebuilt in a fixed order: list window to main window, then each overlay
		// against both windows, then the amount panel pair.
		if (listWindow != null) {
			listWindow.link(true, mainWindow);
		}
		for (int k = 0; k < overlayCount; k++) {
			if (above[k]) {
				overlays[k].link(true, mainWindow);
				overlays[k].link(true, listWindow);
			} else {
				mainWindow.link(true, overlays[k]);
				listWindow.link(true, overlays[k]);
			}
		}
		// During amount input the panel controls[5] is linked to the deposit label extraCtrl. Both
		// are added to views so that their links are applied with the rest.
		if (extraCtrl != null) {
			controls[5].getView().clearLinks();
			extraCtrl.getView().clearLinks();
			controls[5].getView().link(true, extraCtrl.getView());
			views[total++] = controls[5].getView();
			views[total++] = extraCtrl.getView();
		}
		// applyLinks runs only after every link has been made.
		for (; i < total; i++) {
			if (views[i] != null) {
				views[i].applyLinks();
			}
		}
	}

	public void pageMainWindow()
	{
		if (mainWindow.isDecrementPressed()) {
			mainWindow.setPage(mainWindow.getPage() - 1);
		} else if (mainWindow.isIncrementPressed()) {
			mainWindow.setPage(mainWindow.getPage() + 1);
		}
	}

	/**
	 * Creates a control and attaches it according to parent: 1 adds it as a child of mainWindow, 2
	 * as a paged item of mainWindow, 3 to the message window, and any other value leaves it
	 * unattached for the caller to add or put on a layer. Parents 1 and 2 need mainWindow to
	 * exist. Centring starts off, and interactive true makes the control take touches.
	 */
	public CCtrlView createCtrl(int type, int color, float x, float y, float width, float height, String text, int parent, boolean interactive)
	{
		CCtrlView view = new CCtrlView();
		view.setup(type, x, y, width, height, text, color);
		view.setCentered(false);
		if (parent == 1) {
			mainWindow.addChild(view);
		} else if (parent == 2) {
			mainWindow.addItem(view);
		} else if (parent == 3) {
			APP.message().window.addChild(view);
		}
		if (interactive) {
			view.setInteractive(true);
		}
		return view;
	}

	/**
	 * Builds the row of one member at display slot slot in listWindow. It replaces any old row for
	 * that member and records the row and its labels in partyRows, statRows and portraits. With
	 * compare false it shows the level, HP, MP and portrait, and the active member's row gets no
	 * frame and no touch. With compare true it shows whether the member could equip the selected
	 * item, and the stat now and after the change.
	 */
	public CCtrlView createPartyRow(int member, int slot, boolean compare)
	{
		CCtrlView[] statViews = new CCtrlView[2];
		new SLColor().setRgb(255, 255, 255);
		String[] parts = new String[4];
		new SLVec2();
		PlayerData data = APP.player();
		if (partyRows[member] != null) {
			SLFunc.consume(partyRows[member]);
			partyRows[member] = null;
		}
		for (int k = 0; k < statRows[member].length; k++) {
			statRows[member][k] = null;
		}
		String hpText = R2AddFunc.padNumber(data.hp[member], 3);
		String mpText = R2AddFunc.padNumber(data.mp[member], 3);
		parts[0] = ":";
		int levelColor;
		// A member at 0 HP gets a fixed word in place of the level, in color 0. Any other member
		// shows the level padded to two places, in color 16777216.
		if (data.hp[member] == 0) {
			parts[1] = "\u3057\u306b";
			levelColor = 0;
		} else {
			parts[1] = R2AddFunc.padNumber(data.level[member], 2);
			levelColor = 16777216;
		}
		CCtrlView row = new CCtrlView();
		row.setCentered(false);
		int color = game.partyView.textColor(member, false);
		int frameColor = game.partyView.textColor(member, true);
		if (!compare) {
			row.setup(14, APP.layout().rowPositions[slot].x, APP.layout().rowPositions[slot].y, APP.layout().rowWidth, APP.layout().rowHeight, "", frameColor);
			row.setOption(16, 30.0F);
			row.getView().setPosition(0.0F, 0.0F);
			// The active member's row takes no touches and hands focus to mainWindow through
			// Command.focusRow. The other rows keep a frame and can be tapped to switch member.
			if (member == activeChar) {
				row.getView().setFrameStyle(0);
				row.getView().setScale(APP.layout().rowWidth, APP.layout().rowHeight);
				row.getView().setTouchable(false);
				row.getView().setFrameHidden(true);
				row.setInteractive(false);
				Command.focusRow(mainWindow, false, member);
			} else {
				row.getView().setFrameHidden(false);
				row.getView().setFrameStyle(1);
				row.getView().setScale(APP.layout().rowWidth, APP.layout().rowHeight);
				row.setInteractive(true);
			}
		} else {
			row.setup(14, APP.layout().rowPositions[slot].x, APP.layout().rowPositions[slot].y, APP.layout().rowWidth, APP.layout().rowHeight, "", 0);
			row.getView().setPosition(0.0F, 0.0F);
			row.getView().setFrameStyle(0);
			row.getView().setScale(APP.layout().rowWidth, APP.layout().rowHeight);
			row.getView().setTouchable(false);
			row.getView().setFrameHidden(true);
			row.setInteractive(false);
		}
		CCtrlView nameLabel = new CCtrlView();
		nameLabel.setup(1, 5.0F, 10.0F + 0.0F, 0.0F, 0.0F, APP.player().names[member], color | 4);
		nameLabel.setFontSize(11.0F);
		nameLabel.setTag("name");
		if (!compare) {
			nameLabel.setValueText(parts[0] + parts[1], 77.0F, 0.0F, 33, levelColor);
		}
		if (!compare) {
			SLImageView portrait = new SLImageView(APP.charas().portrait(member), 0.0F, 0.0F, 20.0F, 30.0F);
			CUIImageView icon = new CUIImageView(portrait);
			icon.setPosition(5.0F, 22.0F + 0.0F);
			icon.setTag("img");
			CCtrlView hpLabel = new CCtrlView();
			hpLabel.setup(1, 30.0F, 25.0F + 0.0F, 0.0F, 0.0F, "H", color);
			hpLabel.setValueText(hpText, 52.0F, 0.0F, 33, 0);
			hpLabel.setFontSize(11.0F);
			hpLabel.setTag("hp");
			CCtrlView mpLabel = new CCtrlView();
			mpLabel.setup(1, 30.0F, 0.0F + 40.0F, 0.0F, 0.0F, "M", color);
			mpLabel.setValueText(mpText, 52.0F, 0.0F, 33, 0);
			mpLabel.setFontSize(11.0F);
			mpLabel.setTag("mp");
			row.add(nameLabel);
			row.add(hpLabel);
			row.add(mpLabel);
			row.add(icon);
			statRows[member][0] = nameLabel;
			statRows[member][1] = hpLabel;
			statRows[member][2] = mpLabel;
			portraits[member] = icon;
			listWindow.addChild(row);
		} else {
			CCtrlView statusLabel = new CCtrlView();
			statViews[0] = new CCtrlView();
			statViews[1] = new CCtrlView();
			// The compared item is the id in the low byte of the selected stock entry. At the bank
			// (kind 8192) cursor already holds an item id, so it is used directly.
			int item = slots[cursor] & 0xff;
			if ((mode & 0xf000) == 8192) {
				Window.collectItemsOfType(member, selectedItems, 0, game);
				item = cursor;
			}
			boolean showStats = false;
			if (!compare) {
				statusLabel.setup(1, row.getView().getSize().x / 2.0F, 25.0F + 0.0F, 0.0F, 0.0F, "H", color | 1);
			} else {
				if (isEquippable(item)) {
					if (data.canEquip(member, item)) {
						boolean equipped = false;
						int after;
						int current;
						boolean hasStats;
						// An item with flag bit 1 is compared on attack: the new value is base
						// attack plus the item's power, capped at 255. For example, base 40 with
						// power 30 gives 70, and base 240 with power 30 gives 255.
						if ((GameData.itemDefs[item].flags & 1) != 0) {
							statusLabel.setup(1, row.getView().getSize().x / 2.0F, 0.0F + 25.0F, 0.0F, 0.0F,
									"\u3053\u3046\u3052\u304d\u308a\u3087\u304f", color | 1);
							equipped = item == data.equippedItem(member, 0);
							current = data.attack[member];
							after = data.baseAttack[member] + GameData.itemDefs[item].power;
							if (after > 255) {
								after = 255;
							}
							hasStats = true;
						} else if ((GameData.itemDefs[item].flags & 0xe) != 0) {
							int equipSlot;
							if ((GameData.itemDefs[item].flags & 4) != 0) {
								equipSlot = 1;
							} else if ((GameData.itemDefs[item].flags & 2) != 0) {
								equipSlot = 2;
							} else {
								equipSlot = 3;
							}
							statusLabel.setup(1, row.getView().getSize().x / 2.0F, 0.0F + 25.0F, 0.0F, 0.0F,
									"\u3057\u3085\u3073\u308a\u3087\u304f", color | 1);
							equipped = item == data.equippedItem(member, equipSlot);
							current = data.defense[member];
							int total = data.baseDefense[member];
							for (int k = 0; k < 3; k++) {
								if (k + 1 != equipSlot) {
									total += GameData.itemDefs[data.equippedItem(member, k + 1)].power;
								}
							}
							after = GameData.itemDefs[item].power + total;
							hasStats = true;
						} else {
							// An item that isEquippable accepts only through bit 0x10 reaches this
							// branch, and only whether the member owns it is shown.
							if (data.hasItem(member, item)) {
								statusLabel.setup(1, row.getView().getSize().x / 2.0F, 0.0F + 25.0F, 0.0F, 0.0F,
										"\u3082\u3063\u3066\u3044\u308b", color | 1);
							} else {
								statusLabel.setup(1, row.getView().getSize().x / 2.0F, 0.0F + 25.0F, 0.0F, 0.0F,
										"\u3082\u3063\u3066\u3044\u306a\u3044", color | 1);
							}
							hasStats = false;
							after = 0;
							current = 0;
						}
						// For an item already equipped only the new value shows, with color |
						// 0x10. Otherwise the current value sits left of centre with color | 2 and
						// the new value right of centre with color | 0x20.
						if (hasStats) {
							if (equipped) {
								statViews[1].setup(1, row.getView().getSize().x / 2.0F + 10.0F, 40.0F + 0.0F, 0.0F, 0.0F,
										R2AddFunc.padNumber(after, 3), color | 0x10);
								statViews[0].disable();
							} else {
								statViews[1].setup(1, row.getView().getSize().x / 2.0F + 10.0F, 0.0F + 40.0F, 0.0F, 0.0F,
										R2AddFunc.padNumber(after, 3), color | 0x20);
								statViews[0].setup(1, row.getView().getSize().x / 2.0F - 10.0F, 40.0F + 0.0F, 0.0F, 0.0F,
										R2AddFunc.padNumber(current, 3), color | 2);
							}
						} else {
							statViews[0].disable();
							statViews[1].disable();
						}
						row.add(statViews[0]);
						row.add(statViews[1]);
						showStats = true;
					} else {
						statusLabel.setup(1, row.getView().getSize().x / 2.0F, 25.0F + 0.0F, 0.0F, 0.0F,
								"\u305d\u3046\u3073\u3067\u304d\u306a\u3044", color | 1);
						showStats = false;
					}
				} else if (data.hasItem(member, item)) {
					statusLabel.setup(1, row.getView().getSize().x / 2.0F, 25.0F + 0.0F, 0.0F, 0.0F, "\u3082\u3063\u3066\u3044\u308b", color | 1);
					showStats = false;
				} else {
					statusLabel.setup(1, row.getView().getSize().x / 2.0F, 25.0F + 0.0F, 0.0F, 0.0F, "\u3082\u3063\u3066\u3044\u306a\u3044",
							color | 1);
					showStats = false;
				}
				row.enable();
			}
			if (!statViews[0].isShown() && statViews[0] != null) {
				SLFunc.consume(statViews[0]);
				statViews[0] = null;
			}
			if (!statViews[1].isShown() && statViews[1] != null) {
				SLFunc.consume(statViews[1]);
				statViews[1] = null;
			}
			row.add(nameLabel);
			row.add(statusLabel);
			statRows[member][0] = nameLabel;
			statRows[member][1] = statusLabel;
			// Rows without stat labels clear entries 2 and 3, and entry 4 is cleared for every
			// comparison row. setRowsVisible then skips the null entries when it dims labels.
			if (!showStats) {
				statRows[member][2] = null;
				statRows[member][3] = null;
			}
			statRows[member][4] = null;
			portraits[member] = null;
			listWindow.addChild(row);
		}
		partyRows[member] = row;
		return row;
	}

	/**
	 * Makes a framed window at the given place and size. With addToMain it becomes a child of
	 * mainWindow; otherwise the caller puts it on a layer.
	 */
	public CUIView createWindow(float x, float y, float width, float height, String title, boolean addToMain, int frameStyle)
	{
		CUIView view = new CUIView();
		view.setFrameStyle(frameStyle);
		view.setPosition(x, y);
		view.setScale(width, height);
		view.setTitle(title);
		if (addToMain) {
			mainWindow.addChild(view);
		}
		return view;
	}

	// The shop kind is kept in the upper bits (0xf000) of the mode.
	public void setMode(int newMode)
	{
		// Starts a screen: it stores the kind, marks the screen active and returns both state
		// counters and all panel flags to their start.
		int i = 0;
		this.mode = newMode;
		active = true;
		for (int k = 0; k < pending.length; k++) {
			pending[k] = false;
			dirty[k] = false;
		}
		state[0] = 0;
		state[1] = 0;
		int kind = 0xf000 & newMode;
		// Save/load (28672) and the epilogue (32768) keep the current views. Every other kind
		// frees all 80 controls and the party rows, then builds fresh windows.
		if (kind != 32768 && kind != 28672) {
			// focusIndex and cursor start at -1, meaning nothing has been clicked or selected yet.
			focusIndex = -1;
			cursor = -1;
			infoWindow = null;
			for (int k = 0; k < 80; k++) {
				if (controls[k] != null) {
					SLFunc.consume(controls[k]);
					controls[k] = null;
				}
			}
			for (; i < 3; i++) {
				if (partyRows[i] != null) {
					SLFunc.consume(partyRows[i]);
					partyRows[i] = null;
				}
			}
			if (dividers[i] != null) {
				SLFunc.consume(dividers[i]);
				dividers[i] = null;
			}
			createWindows();
			if (i == 16384 && infoWindow != null) {
				SLFunc.consume(infoWindow);
				infoWindow = null;
			}
		}
	}

	/**
	 * Replaces controls[0] with one text centred in mainWindow. The list builders call it when a
	 * member carries no items. It leaves the window enabled, undimmed and on one page, and reopens
	 * input through setInputLocked(false).
	 */
	public void showMessage(int member, String text)
	{
		if (controls[0] != null) {
			SLFunc.consume(controls[0]);
			controls[0] = null;
		}
		controls[0] = createCtrl(1, 1, mainWindow.getSize().x / 2.0F, mainWindow.getSize().y / 2.0F, 0.0F, 0.0F, text, 1, false);
		mainWindow.enable();
		mainWindow.setDimmed(false);
		linkViews();
		Command.focusRow(mainWindow, false, member);
		mainWindow.setPageCount(1, 0.0F, 0);
		setInputLocked(false);
	}

	public void setGame(Dq2 dq)
	{
		game = dq;
	}

	/**
	 * Attaches the reel container to the message window while the reels are shown and detaches it
	 * afterwards. createReels must have run first so that markView exists.
	 */
	public void setReelsShown(boolean shown)
	{
		if (shown) {
			APP.message().window.addChild(markView);
		} else {
			markView.detach();
		}
	}

	/**
	 * flag true dims the party panel and rows and turns off touch on the rows, and false restores
	 * them. which 0 covers every member in the party, which 1 leaves the row of charIndex[0]
	 * untouched, and any other value only dims listWindow.
	 */
	public void setRowsVisible(boolean flag, int which)
	{
		listWindow.setDimmed(flag);
		switch (which) {
			case 0:
				for (int member = 0; member < 3; member++) {
					if (APP.player().inParty[member] && partyRows[member] != null) {
						partyRows[member].setDimmed(flag);
						partyRows[member].setInteractive(!flag);
						for (int k = 0; k < 5; k++) {
							if (statRows[member][k] != null) {
								statRows[member][k].setDimmed(flag);
							}
						}
						if (portraits[member] != null) {
							portraits[member].setDimmed(flag);
						}
					}
				}
				break;
			case 1:
				for (int member = 0; member < 3; member++) {
					if (APP.player().inParty[member] && partyRows[member] != null && member != charIndex[0]) {
						partyRows[member].setDimmed(flag);
						partyRows[member].setInteractive(!flag);
						for (int k = 0; k < 5; k++) {
							if (statRows[member][k] != null) {
								statRows[member][k].setDimmed(flag);
							}
						}
						if (portraits[member] != null) {
							portraits[member].setDimmed(flag);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Rebuilds the info strip (controls 67 to 69 plus dividers[0]) just above mainWindow for one
	 * item. The item shops (kinds 0 and 4096) read the stock entry slots[cursor], the bank (8192)
	 * takes cursor itself as the id, and the other kinds read slot cursor of charIndex[0]'s
	 * inventory. The three text lines of the item are joined with spaces, and flag bit 0x80 picks
	 * which of two fixed texts fills the second label.
	 */
	public void showItemInfo(boolean flag, int i, int j)
	{
		int item = 1;
		if ((mode & 0xf000) != 0 && (mode & 0xf000) != 4096) {
			if ((mode & 0xf000) != 8192) {
				item = APP.player().items[charIndex[0]][cursor] & 0xff;
			} else if ((mode & 0xf000) == 8192) {
				item = cursor;
			}
		} else {
			item = slots[cursor] & 0xff;
		}
		// Ids from 67 up are cut to their low byte, which removes bit 0x100 from raw inventory
		// entries.
		if (item >= 67) {
			item &= 0xff;
		}
		String s = APP.story().items[item].lines[0] + " ";
		String s1 = s + APP.story().items[item].lines[1];
		String s2 = s1 + " ";
		String s3 = s2 + APP.story().items[item].lines[2];
		removeCtrl(67);
		controls[67] = createCtrl(14, 0, 0.0F, 3.0F + (mainWindow.getPosition().y - 50.0F), 320.0F, 50.0F, "", 0, false);
		APP.addToLayer(0, controls[67]);
		removeCtrl(68);
		removeCtrl(69);
		controls[68] = createCtrl(1, 0, 8.0F, 7.0F, 0.0F, 0.0F, s3, 0, false);
		controls[68].setCentered(false);
		if ((GameData.itemDefs[item].flags & 0x80) != 0) {
			controls[69] = createCtrl(1, 0, 8.0F, 28.0F, 0.0F, 0.0F, "\u3064\u304b\u3046\u3068\u306a\u304f\u306a\u308b", 0, false);
		} else {
			controls[69] = createCtrl(1, 0, 8.0F, 28.0F, 0.0F, 0.0F, "\u306a\u3093\u304b\u3044\u3067\u3082\u3064\u304b\u3048\u308b", 0,
					false);
		}
		controls[69].setCentered(false);
		controls[67].add(controls[68]);
		controls[67].add(controls[69]);
		// Item 51 in shop 1's buy list keeps both labels disabled, which matches the ????? name
		// buildPriceList gives it.
		if (item == 51 && (mode & 0xf000) == 4096 && subMode == 1) {
			controls[68].disable();
			controls[69].disable();
		}
		if (dividers[0] != null) {
			SLFunc.consume(dividers[0]);
			dividers[0] = null;
		}
		dividers[0] = new SLRectView(0.0F, controls[67].getView().getSize().y / 2.0F - 1.0F, controls[67].getView().getSize().x - 2.0F, 2.0F,
				SLColor.rgb(255, 255, 255));
		dividers[0].setRemoved(false);
		controls[67].add(dividers[0]);
		// The strip is rebuilt unlocked, and the windows are then relinked so that the new strip
		// counts as an overlay.
		setInputLocked(false);
		linkViews();
		controls[67].setInteractive(false);
	}

	/**
	 * Called once per frame. It runs the handler for the kind in mode bits 0xf000: 0 and 4096 the
	 * two item shops (arguments 0 and 1), 8192 bank, 12288 church, 16384 lottery, 20480 inn, 24576
	 * item pickup, 28672 save/load and 32768 epilogue. Any other value does nothing.
	 */
	public void update()
	{
		switch (mode & 0xf000) {
			case 0:
				runShopMode(0);
				break;
			case 4096:
				runShopMode(1);
				break;
			case 8192:
				runBank();
				break;
			case 12288:
				runChurch();
				break;
			case 16384:
				runSlotMachine();
				break;
			case 20480:
				runInn();
				break;
			case 24576:
				runItemPickup();
				break;
			case 28672:
				runSaveLoad();
				break;
			case 32768:
				runEpilogue();
				break;
			default:
				break;
		}
	}

	/**
	 * Buy and sell conversation for item shop shop, whose texts come from shopMessages[shop].
	 * state[0] moves 0 (greet, build windows) to 10 (show the two buttons) to 100 (wait for a
	 * choice), then to 200 for buying or 300 for selling. Every flow ends at 900 (closing line,
	 * windows rebuilt) and 910 (buttons back, return to 100), and 999 tears the screen down.
	 */
	public void runShopMode(int shop)
	{
		if (state[0] == 0) {
			state[0] = 10;
			APP.message().showText(APP.story().shopMessages[shop][0]);
			needRedraw = true;
			createWindows();
		} else if (state[0] == 10 && !APP.message().busy) {
			pending[0] = true;
			dirty[0] = true;
			state[0] = 100;
			state[1] = 0;
			showBuySellButtons();
			menuWindow.enable();
		} else if (state[0] == 100 && !APP.message().busy) {
			if (state[1] == 0) {
				// Touching either button plays the sound; only a drag on it counts as a choice.
				if (menuButtons[0].getView().isTouchStarted() || menuButtons[1].getView().isTouchStarted()) {
					game.sound.playSe(41, 5);
				}
				// A drag on the menu button or the back button cancels: sub-step 999 prints the
				// farewell and moves to the final state 999.
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					// A drag chooses. Button 0 gives subMode 1, which leads to the buy flow, and
					// button 1 gives subMode 2, which leads straight to the sell flow. slots and
					// selectedItems are cleared to -1 and count to 0 before either starts.
					if (menuButtons[0].getView().isDragged() || menuButtons[1].getView().isDragged()) {
						reelSpeed[0] = 0;
						pending[0] = false;
						dirty[0] = true;
						count = 0;
						for (int k = 0; k < slots.length; k++) {
							slots[k] = -1;
						}
						for (int k = 0; k < 10; k++) {
							selectedItems[k] = -1;
						}
						if (menuButtons[0].getView().isDragged()) {
							subMode = 1;
							reelSpeed[0] = subMode;
						} else {
							subMode = 2;
							reelSpeed[0] = subMode;
						}
						showYesNo(false);
						if (reelSpeed[0] == 1) {
							APP.message().startTextWithScroll(APP.story().shopMessages[shop][3], true);
							state[1] = 10;
						} else if (reelSpeed[0] == 2) {
							state[0] = 300;
							state[1] = 0;
						} else {
							state[1] = 999;
						}
						setWindowVisible(true);
					}
				} else {
					state[1] = 999;
					setWindowVisible(true);
				}
			} else if (state[1] == 10 && !APP.message().busy) {
				disableMessageWindow();
				APP.clearMessage(true);
				pending[1] = true;
				dirty[1] = true;
				// The stock row for this shop and the low byte of mode is copied into slots[0..5],
				// with -1 entries kept as empty places, and count gets one for each positive id.
				for (int k = 0; k < 6; k++) {
					slots[k] = itemTable[shop][mode & 0xff][k];
					if (slots[k] > 0) {
						count++;
					}
				}
				state[0] = 200;
				state[1] = 0;
				buildPriceList(false);
				focusIndex = -1;
			} else if (state[1] == 999 && !APP.message().busy) {
				APP.clearMessage(true);
				APP.message().startTextWithScroll(APP.story().shopMessages[shop][1], true);
				pending[0] = false;
				state[0] = 999;
			}
		} else if (state[0] == 200 && !APP.message().busy) {
			for (int k = 0; k < 6; k++) {
				slots[k] = itemTable[shop][mode & 0xff][k];
				if (slots[k] > 0) {
					count++;
				}
			}
			scrollPages();
			pollControls();
			if (state[1] == 0) {
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					// A click on stock row focusIndex picks the item. Its id goes into
					// reelSpeed[1], its name into message buffer 1, and its list price into price.
					if (focusIndex != -1) {
						reelSpeed[1] = slots[focusIndex];
						APP.message().setBufferText(1, APP.story().items[reelSpeed[1]].name);
						price = GameData.itemDefs[reelSpeed[1]].price;
						// Item 51 takes message 27 and waits for an answer at sub-step 10. A party
						// with members 1 and 2 absent gets message 27 or 30 and goes to sub-step
						// 20. Any other party gets message 18 or 4, chosen by flag bit 0x40, and
						// goes to sub-step 100.
						if (reelSpeed[1] == 51) {
							APP.message().showText(APP.story().shopMessages[shop][27]);
							state[1] = 10;
						} else if (!APP.player().inParty[1] && !APP.player().inParty[2]) {
							if (shop == 0) {
								APP.message().showText(APP.story().shopMessages[shop][27]);
							} else {
								APP.message().showText(APP.story().shopMessages[shop][30]);
							}
							state[1] = 20;
							APP.message().setBufferText(1, APP.story().items[reelSpeed[1]].name);
							APP.message().setBufferInt(2, GameData.itemDefs[reelSpeed[1]].price);
						} else {
							APP.message().setBufferInt(2, price);
							int msg = (GameData.itemDefs[reelSpeed[1]].flags & 0x40) != 0 ? 18 : 4;
							APP.message().showText(APP.story().shopMessages[shop][msg]);
							state[1] = 100;
						}
						// The discount takes three quarters with integer division (100 becomes 75,
						// 30 becomes 22), and buffer 3 holds the gold saved.
						if (game.playerData2.hasDiscount()) {
							price = price * 3 / 4;
							APP.message().setBufferInt(3, GameData.itemDefs[reelSpeed[1]].price - price);
						}
						pending[1] = false;
						dirty[1] = true;
						setInputLocked(true);
						setRowsVisible(true, 0);
					}
				} else {
					state[0] = 900;
				}
			} else if (state[1] == 10 && !APP.message().busy) {
				// args[0] holds the answer of the last prompt. 0 moves on to the next step, and
				// any other value closes through 900.
				if (APP.message().args[0] == 0) {
					APP.message().startTextWithScroll(APP.story().shopMessages[shop][28], true);
					APP.clearMessage(true);
					dirty[1] = true;
					state[1] = 100;
				} else {
					state[0] = 900;
				}
			} else if (state[1] == 20 && !APP.message().busy) {
				if (APP.message().args[0] == 0) {
					APP.clearMessage(true);
					dirty[1] = true;
					state[1] = 200;
					charIndex[0] = 0;
				} else {
					state[0] = 900;
				}
			} else if (state[1] == 100 && !APP.message().busy) {
				// With more than one active member the player picks the receiver in sub-steps 110
				// and 120. With one, candidates[0] receives the item directly at 200.
				for (int k = 0; k < 4; k++) {
					candidates[k] = -1;
				}
				int members = Window.collectActiveMembers(candidates, game);
				charIndex[0] = candidates[0];
				if (members > 1) {
					APP.message().startTextWithScroll(APP.story().shopMessages[shop][17], true);
					APP.clearMessage(true);
					needRedraw = true;
					state[1] = 110;
					cursor = -1;
				} else {
					state[1] = 200;
				}
			} else if (state[1] == 110 && !APP.message().busy) {
				APP.clearMessage(true);
				locked[0] = true;
				refresh[0] = true;
				charIndex[0] = 0;
				for (int k = 0; k < 10; k++) {
					selectedItems[k] = -1;
				}
				Window.collectItemsOfType(charIndex[0], selectedItems, 0, game);
				state[1] = 120;
				buildCharItemList();
				focusIndex = -1;
				cursor = -1;
			} else if (state[1] == 120 && !APP.message().busy) {
				pollControls();
				scrollPages();
				pageMainWindow();
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					if (focusIndex != -1) {
						locked[0] = false;
						refresh[0] = true;
						state[1] = 200;
					} else if (cursor - 76 != charIndex[0] && cursor != -1) {
						charIndex[0] = cursor - 76;
						activeChar = charIndex[0];
						for (int k = 0; k < 10; k++) {
							selectedItems[k] = -1;
						}
						Window.collectItemsOfType(charIndex[0], selectedItems, 0, game);
						buildCharItemList();
						cursor = -1;
						focusIndex = -1;
					}
				} else {
					state[0] = 900;
					resetWindows();
				}
			} else if (state[1] == 200) {
				APP.message().setBufferText(0, game.playerData2.messageNames[charIndex[0]]);
				// Only items with any of flag bits 0x1f are tested for equipping; other items go
				// straight on to the carry check.
				if ((GameData.itemDefs[reelSpeed[1]].flags & 0x1f) != 0 && !game.playerData2.canEquip(charIndex[0], reelSpeed[1])) {
					APP.message().startTextWithScroll(APP.story().shopMessages[shop][19], true);
					APP.clearMessage(true);
					if (game.playerData2.partySize() > 1) {
						locked[0] = false;
						refresh[0] = true;
					} else {
						pending[1] = false;
						dirty[1] = true;
					}
					setInputLocked(true);
					setRowsVisible(true, 0);
					state[1] = 210;
				} else {
					state[1] = 300;
				}
			} else if (state[1] == 210 && !APP.message().busy) {
				if (APP.message().args[0] == 0) {
					state[1] = 300;
				} else if (game.playerData2.partySize() > 1) {
					APP.message().startTextWithScroll(APP.story().shopMessages[shop][21], true);
					APP.clearMessage(true);
					locked[0] = false;
					refresh[0] = true;
					state[1] = 220;
				} else {
					state[0] = 900;
				}
			} else if (state[1] == 220 && !APP.message().busy) {
				if (APP.message().args[0] == 0) {
					state[1] = 100;
				} else {
					state[0] = 900;
				}
			} else if (state[1] == 300) {
				if (!game.playerData2.canCarry(charIndex[0])) {
					APP.message().startTextWithScroll(APP.story().shopMessages[shop][6], true);
					APP.clearMessage(true);
					if (game.playerData2.partySize() > 1) {
						locked[0] = false;
						refresh[0] = true;
					} else {
						pending[1] = false;
						dirty[1] = true;
					}
					setInputLocked(true);
					setRowsVisible(true, 0);
					state[1] = 310;
				} else {
					state[1] = 400;
				}
			} else if (state[1] == 310 && !APP.message().busy) {
				if (game.playerData2.partySize() > 1) {
					APP.message().startTextWithScroll(APP.story().shopMessages[shop][21], true);
					APP.clearMessage(true);
					locked[0] = false;
					refresh[0] = true;
					state[1] = 320;
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[shop][20], true);
					state[0] = 900;
				}
			} else if (state[1] == 320 && !APP.message().busy) {
				if (APP.message().args[0] == 0) {
					state[1] = 100;
				} else {
					state[0] = 900;
				}
			} else if (state[1] == 400) {
				setInputLocked(true);
				setRowsVisible(true, 0);
				// Gold is compared with price here but spent only at sub-step 600, so the item is
				// added before payment and the equip question comes in between.
				if (game.playerData2.gold < price) {
					APP.message().startTextWithScroll(APP.story().shopMessages[shop][5], true);
					state[0] = 900;
				} else {
					game.playerData2.addItem(charIndex[0], reelSpeed[1]);
					// A member who can equip the item is asked whether to equip it now (500). A
					// member at 0 HP, or one who cannot equip it, gets a closing line and goes to
					// 600.
					if (game.playerData2.canEquip(charIndex[0], reelSpeed[1])) {
						APP.message().startTextWithScroll(APP.story().shopMessages[shop][7], true);
						state[1] = 500;
					} else if (game.playerData2.hp[charIndex[0]] <= 0) {
						APP.message().startTextWithScroll(APP.story().shopMessages[shop][23], true);
						state[1] = 600;
					} else if (!game.playerData2.canEquip(charIndex[0], reelSpeed[1])) {
						APP.message().startTextWithScroll(APP.story().shopMessages[shop][9], true);
						state[1] = 600;
					}
				}
			} else if (state[1] == 500 && APP.message().busy) {
				if (APP.message().yesButton != null) {
					APP.message().yesButton.setTouchable(false);
					APP.message().yesButton.setInteractive(false);
					APP.message().noButton.setTouchable(false);
					APP.message().noButton.setInteractive(false);
				}
			} else if (state[1] == 500 && !APP.message().busy) {
				if (APP.message().yesButton != null) {
					APP.message().yesButton.setTouchable(true);
					APP.message().yesButton.setInteractive(true);
					APP.message().noButton.setTouchable(true);
					APP.message().noButton.setInteractive(true);
				}
				if (APP.message().args[0] == 0) {
					APP.message().startTextWithScroll(APP.story().shopMessages[shop][8], true);
					state[1] = 510;
				} else if (game.playerData2.hp[charIndex[0]] <= 0) {
					APP.message().startTextWithScroll(APP.story().shopMessages[shop][23], true);
					state[1] = 600;
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[shop][9], true);
					state[1] = 600;
				}
				APP.clearMessage(true);
				if (game.playerData2.partySize() > 1) {
					locked[0] = false;
					refresh[0] = true;
				} else {
					pending[1] = false;
					dirty[1] = true;
				}
			} else if (state[1] == 510 && !APP.message().busy) {
				// checkEquip returning 0 equips the first inventory slot that holds the new id.
				// Any other result gives message 16 and leaves the item in the bag.
				if (game.playerData2.checkEquip(charIndex[0], reelSpeed[1]) == 0) {
					APP.message().startTextWithScroll(APP.story().shopMessages[shop][22], true);
					for (int k = 0; k < 10; k++) {
						if (game.playerData2.items[charIndex[0]][k] == reelSpeed[1]) {
							game.playerData2.equipSlot(charIndex[0], k);
							break;
						}
					}
					state[1] = 600;
					return;
				}
				APP.message().startTextWithScroll(APP.story().shopMessages[shop][16], true);
				state[1] = 600;
			} else if (state[1] == 600 && !APP.message().busy) {
				needRedraw = true;
				game.playerData2.spendGold(price);
				createGoldWindow();
				if (game.playerData2.hasDiscount()) {
					APP.message().startTextWithScroll(APP.story().shopMessages[shop][24], true);
				} else {
					// Last digit of the sum of the gold digits decides the lottery ticket bonus.
					int gold = game.playerData2.gold;
					// For example, 12345 gold sums 5 + 4 + 3 + 2 + 1 = 15 and the sixth digit adds
					// 0, so lastDigit is 5. The bonus item 41 goes to the member that
					// findFreeMember returns, but only in shop 1 and only when slot 7 of the buyer
					// is 0.
					int sum = gold % 10;
					int rest = gold / 10;
					sum += rest % 10;
					rest /= 10;
					sum += rest % 10;
					rest /= 10;
					sum += rest % 10;
					rest /= 10;
					sum += rest % 10;
					int lastDigit = (rest / 10 % 10 + sum) % 10;
					if (shop == 1 && game.playerData2.items[charIndex[0]][7] == 0 && (lastDigit == 0 || lastDigit == 5)) {
						APP.message().startTextWithScroll(APP.story().shopMessages[shop][29], true);
						int member = game.playerData2.findFreeMember();
						if (member != -1) {
							game.playerData2.addItem(member, 41);
						}
					}
				}
				state[0] = 900;
			}
		} else if (state[0] == 300 && !APP.message().busy) {
			// Sell flow entry: it loads the first active member's items into slots and skips to
			// sub-step 200, which names the member in the prompt.
			if (state[1] == 0) {
				for (int k = 0; k < 4; k++) {
					candidates[k] = -1;
				}
				for (int k = 0; k < 10; k++) {
					slots[k] = -1;
				}
				Window.collectActiveMembers(candidates, game);
				charIndex[0] = candidates[0];
				count = Window.collectItemsOfType(charIndex[0], slots, 0, game);
				state[1] = 200;
			} else if (state[1] == 100 && !APP.message().busy) {
				APP.clearMessage(true);
				locked[0] = true;
				refresh[0] = true;
				state[1] = 110;
			} else if (state[1] == 110 && !APP.message().busy) {
				if (GameSys.isEnabled(1, 131088)) {
					state[0] = 900;
				} else if (GameSys.isEnabled(1, 16)) {
					locked[0] = false;
					refresh[0] = true;
					state[1] = 200;
				} else if (activeChar != -1) {
					charIndex[0] = candidates[activeChar];
					for (int k = 0; k < 10; k++) {
						slots[k] = -1;
					}
					count = Window.collectItemsOfType(charIndex[0], slots, 0, game);
					rebuildItems(true);
				}
			} else if (state[1] == 200 && !APP.message().busy) {
				APP.message().setBufferText(0, game.playerData2.messageNames[charIndex[0]]);
				APP.message().startTextWithScroll(APP.story().shopMessages[shop][10], true);
				state[1] = 210;
			} else if (state[1] == 210 && !APP.message().busy) {
				APP.clearMessage(true);
				pending[1] = true;
				dirty[1] = true;
				state[1] = 300;
				charIndex[0] = candidates[0];
				activeChar = charIndex[0];
				rebuildItems(false);
				focusIndex = -1;
			} else if (state[1] == 300) {
				pollControls();
				scrollPages();
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					if (focusIndex != -1) {
						// The low byte of the clicked entry is the item id. Items with flag 0x100
						// get message 12 and are not sold; others show their sell price and wait
						// for an answer at 400.
						reelSpeed[1] = slots[focusIndex] & 0xff;
						pending[1] = false;
						dirty[1] = true;
						APP.message().setBufferText(1, APP.story().items[reelSpeed[1]].name);
						if ((GameData.itemDefs[reelSpeed[1]].flags & 0x100) != 0) {
							APP.message().showText(APP.story().shopMessages[shop][12]);
							state[0] = 900;
						} else {
							APP.message().setBufferInt(2, GameData.itemDefs[reelSpeed[1]].sellPrice);
							APP.message().showText(APP.story().shopMessages[shop][13]);
							state[1] = 400;
						}
						setInputLocked(true);
						setRowsVisible(true, 0);
					} else {
						// Without a click, a drag on a party row switches the seller. row counts
						// only members in the party, so candidates[row] is that member. The method
						// returns right after the rebuild, so the loop does not go on over rows
						// that were just replaced.
						int row = 0;
						for (int member = 0; member < 3; member++) {
							if (APP.player().inParty[member] && partyRows[member] != null && partyRows[member].getView() != null) {
								if (partyRows[member].getView().isTouchStarted()) {
									game.sound.playSe(41, 5);
								}
								if (partyRows[member].getView().isDragged()) {
									charIndex[0] = candidates[row];
									activeChar = charIndex[0];
									for (int k = 0; k < 10; k++) {
										slots[k] = -1;
									}
									count = Window.collectItemsOfType(charIndex[0], slots, 0, game);
									rebuildItems(false);
									return;
								}
								row++;
							}
						}
					}
				} else {
					state[0] = 900;
				}
			} else if (state[1] == 400 && !APP.message().busy) {
				APP.clearMessage(true);
				APP.message().redraw = true;
				needRedraw = true;
				dirty[1] = true;
				pending[1] = false;
				if (APP.message().args[0] == 0) {
					setInputLocked(true);
					setRowsVisible(true, 0);
					// On agreement, an entry with bit 0x100 whose item has flag 0x20 is refused
					// with message 26, and any other sale goes on to 500.
					if ((slots[focusIndex] & 0x100) != 0 && (GameData.itemDefs[reelSpeed[1]].flags & 0x20) != 0) {
						APP.message().startTextWithScroll(APP.story().shopMessages[shop][26], true);
						state[0] = 900;
					} else {
						APP.message().startTextWithScroll(APP.story().shopMessages[shop][14], true);
						state[1] = 500;
					}
				} else {
					setInputLocked(true);
					setRowsVisible(true, 0);
					APP.message().startTextWithScroll(APP.story().shopMessages[shop][15], true);
					state[0] = 900;
				}
			} else if (state[1] == 500 && !APP.message().busy) {
				// The gold is added first, and then inventory slot focusIndex of the seller is
				// removed.
				game.playerData2.earnGold(GameData.itemDefs[reelSpeed[1]].sellPrice);
				game.playerData2.removeItem(charIndex[0], focusIndex, false);
				state[0] = 900;
			}
		} else if (state[0] == 900 && !APP.message().busy) {
			APP.clearMessage(true);
			needRedraw = true;
			APP.message().showText(APP.story().shopMessages[shop][2]);
			resetWindows();
			state[0] = 910;
		} else if (state[0] == 910 && !APP.message().busy) {
			APP.clearMessage(true);
			APP.message().redraw = true;
			pending[0] = true;
			dirty[0] = true;
			state[0] = 100;
			state[1] = 0;
			showBuySellButtons();
		} else if (state[0] == 999 && !APP.message().busy) {
			active = false;
			if (mainWindow != null) {
				SLFunc.consume(mainWindow);
				mainWindow = null;
			}
			if (menuWindow != null) {
				SLFunc.consume(menuWindow);
				menuWindow = null;
			}
			if (infoWindow != null) {
				SLFunc.consume(infoWindow);
				infoWindow = null;
			}
			needRedraw = false;
			showYesNo(false);
		}
	}

	/**
	 * Fills mainWindow with up to six stock rows from slots[0..5]. Each item control goes at index
	 * k and its price label at k + 10, 54 units to the right of the name. Buy mode (subMode 1)
	 * shows the list price, sell mode (subMode 2) the sell price, and either shows a fixed word
	 * when the sell price is not positive. It then selects row 0, shows its info, builds the
	 * comparison party rows and relinks the windows.
	 */
	public void buildPriceList(boolean flag)
	{
		float itemWidth = APP.layout().itemWidth;
		float itemHeight = APP.layout().itemHeight;
		int[] items = new int[6];
		SLVec2[] positions = new SLVec2[6];
		String[] names = new String[6];
		String[] prices = new String[6];
		int[] priceColors = new int[6];
		int shown = 0;
		for (int k = 0; k < 6; k++) {
			items[k] = slots[k];
			names[k] = "";
			positions[k] = new SLVec2();
			positions[k].set(0.0F, 0.0F);
			if (items[k] > 0) {
				if (controls[k] != null) {
					SLFunc.consume(controls[k]);
					controls[k] = null;
				}
				items[k] &= 0xff;
				// Row k sits at x 20 on the first page (k up to 4) or one list width further for k
				// = 5, and y = row * (itemHeight + 5) + 15. For example, with itemHeight 20, row 3
				// lies at 3 * 25 + 15 = 90.
				positions[k].set(20.0F + (k <= 4 ? 0.0F : APP.layout().listWidth), (k >= 5 ? k - 5 : k) * (itemHeight + 5.0F) + 15.0F);
				names[k] = APP.story().items[items[k]].name;
				boolean hidden;
				// Item 51 shows ????? in place of its name, and its price label is disabled.
				if (items[k] == 51) {
					names[k] = "?????";
					hidden = true;
				} else {
					hidden = false;
				}
				controls[k] = createCtrl(8, 0, positions[k].x, positions[k].y, itemWidth, itemHeight, names[k], 2, true);
				switch (subMode) {
					case 1:
						if (GameData.itemDefs[items[k]].sellPrice * 2 > 0) {
							prices[k] = String.format("%dG", Integer.valueOf(GameData.itemDefs[items[k]].price));
							priceColors[k] = 16777216;
							break;
						}
						prices[k] = "\u58f2\u308c\u306a\u3044";
						priceColors[k] = 0;
						break;
					case 2:
						if (GameData.itemDefs[items[k]].sellPrice > 0) {
							prices[k] = String.format("%dG", Integer.valueOf(GameData.itemDefs[items[k]].sellPrice));
							priceColors[k] = 16777216;
							break;
						}
						prices[k] = "\u58f2\u308c\u306a\u3044";
						priceColors[k] = 0;
						break;
					default:
						break;
				}
				if (controls[k + 10] != null) {
					SLFunc.consume(controls[k + 10]);
					controls[k + 10] = null;
				}
				controls[k + 10] = createCtrl(1, priceColors[k] | 2, positions[k].x + itemWidth + 54.0F, positions[k].y + 8.0F, 0.0F, 0.0F, prices[k], 2, false);
				if (hidden) {
					controls[k + 10].disable();
				}
				shown++;
			}
		}
		if (shown > 5) {
			mainWindow.setPageCount(2, 0.0F, 0);
			mainWindow.setScrollBar(APP.layout().scrollBarX, APP.layout().scrollBarHeight);
		} else {
			mainWindow.setPageCount(1, 0.0F, 0);
		}
		// cursor starts at row 0, which always exists because every itemTable row begins with a
		// positive id.
		cursor = 0;
		if (controls[cursor].getView().isFocusable()) {
			controls[cursor].select();
		}
		showItemInfo(false, 0, 0);
		listWindow.enable();
		buildPartyRows(true);
		mainWindow.enable();
		mainWindow.setDimmed(false);
		mainWindow.setInteractive(true);
		linkViews();
	}

	// Deposit of gold (in thousands) and storage of items.
	public void runBank()
	{
		// hide stays false, so the last line of this method dims the menu button only while text
		// is typing.
		boolean hide = false;
		if (state[0] == 0) {
			state[0] = 10;
			APP.message().showText(APP.story().shopMessages[2][0]);
			needRedraw = true;
			createWindows();
		} else if (state[0] == 10 && !APP.message().busy) {
			pending[0] = true;
			dirty[0] = true;
			state[0] = 100;
			state[1] = 0;
			showBankButtons();
			menuWindow.enable();
		} else if (state[0] == 100 && !APP.message().busy) {
			if (state[1] == 0) {
				if (menuButtons[0].getView().isTouchStarted() || menuButtons[1].getView().isTouchStarted()) {
					game.sound.playSe(41, 5);
				}
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					// Button 0 leads to the putting-in flow (state 200) and button 1 to the
					// taking-out flow (500). The dials reset to 00 on either choice.
					if (menuButtons[0].getView().isDragged() || menuButtons[1].getView().isDragged()) {
						reelSpeed[0] = 0;
						reelPos[0] = 0;
						reelPos[1] = 0;
						reelPos[2] = 1;
						reelPos[3] = 0;
						if (menuButtons[0].getView().isDragged()) {
							reelSpeed[0] = 0;
						} else if (menuButtons[1].getView().isDragged()) {
							reelSpeed[0] = 1;
						}
						if (menuButtons[0] != null) {
							SLFunc.consume(menuButtons[0]);
							menuButtons[0] = null;
						}
						if (menuButtons[1] != null) {
							SLFunc.consume(menuButtons[1]);
							menuButtons[1] = null;
						}
						if (reelSpeed[0] == 0) {
							APP.clearMessage(true);
							needRedraw = true;
							APP.message().startTextWithScroll(APP.story().shopMessages[2][3], true);
							state[1] = 10;
						} else if (reelSpeed[0] == 1) {
							APP.clearMessage(true);
							needRedraw = true;
							// With nothing deposited and nothing stored, taking out is refused
							// with message 4, and the two buttons come back disabled while the
							// closing line runs.
							if (game.playerData2.bankDeposit == 0 && game.playerData2.storedCount() == 0) {
								APP.message().startTextWithScroll(APP.story().shopMessages[2][4], true);
								state[0] = 900;
								showBankButtons();
								menuButtons[0].disable();
								menuButtons[1].disable();
							} else {
								APP.message().startTextWithScroll(APP.story().shopMessages[2][5], true);
								state[1] = 10;
							}
						} else {
							state[1] = 999;
						}
						setWindowVisible(true);
					}
				} else {
					state[1] = 999;
				}
			} else if (state[1] == 10 && !APP.message().busy) {
				pending[2] = true;
				dirty[2] = true;
				state[1] = 0;
				if (reelSpeed[0] == 0) {
					state[0] = 200;
					showBankSubButtons();
				} else if (reelSpeed[0] == 1) {
					state[0] = 500;
					showBankSubButtons();
				}
			} else if (state[1] == 999 && !APP.message().busy) {
				APP.clearMessage(true);
				needRedraw = true;
				APP.message().startTextWithScroll(APP.story().shopMessages[2][1], true);
				pending[0] = false;
				state[0] = 999;
			}
		} else if (state[0] == 200 && !APP.message().busy) {
			if (state[1] == 0) {
				if (menuButtons[0].getView().isTouchStarted() || menuButtons[1].getView().isTouchStarted()) {
					game.sound.playSe(41, 5);
				}
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					if (menuButtons[0].getView().isDragged() || menuButtons[1].getView().isDragged()) {
						// In the putting-in flow, button 0 adds gold (300, or 210 when the deposit
						// is already 1000 or more) and button 1 stores items (400).
						if (menuButtons[0].getView().isDragged()) {
							reelSpeed[2] = 0;
						} else if (menuButtons[1].getView().isDragged()) {
							reelSpeed[2] = 1;
						}
						if (menuButtons[0] != null) {
							SLFunc.consume(menuButtons[0]);
							menuButtons[0] = null;
						}
						if (menuButtons[1] != null) {
							SLFunc.consume(menuButtons[1]);
							menuButtons[1] = null;
						}
						count = 0;
						for (int k = 0; k < 74; k++) {
							slots[k] = -1;
						}
						if (reelSpeed[2] == 0) {
							APP.clearMessage(true);
							needRedraw = true;
							if (game.playerData2.bankDeposit >= 1000) {
								APP.message().startTextWithScroll(APP.story().shopMessages[2][7], true);
								state[0] = 210;
							} else {
								APP.message().startTextWithScroll(APP.story().shopMessages[2][6], true);
								state[0] = 300;
								state[1] = 0;
							}
						} else if (reelSpeed[2] == 1) {
							state[0] = 400;
							state[1] = 0;
						} else {
							state[0] = 900;
						}
					}
				} else {
					state[0] = 900;
				}
			}
		} else if (state[0] == 210) {
			onRefresh(true);
			state[0] = 900;
		} else if (state[0] == 300 && !APP.message().busy) {
			if (state[1] == 0) {
				pending[1] = true;
				dirty[1] = true;
				state[1] = 10;
				buildAmountInput();
			} else if (state[1] == 10) {
				updateAmountInput();
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					// controls[3] confirms. The panel and the deposit label are freed first, then
					// the amount in thousands is read off the dials (digits 4 and 7 give 47, that
					// is 47000 gold) and checked against zero and the gold on hand.
					if (controls[3].getView().isDragged()) {
						if (controls[5] != null) {
							SLFunc.consume(controls[5]);
							controls[5] = null;
						}
						if (extraCtrl != null) {
							SLFunc.consume(extraCtrl);
							extraCtrl = null;
						}
						reelSpeed[1] = reelPos[0] * 10 + reelPos[1];
						if (reelSpeed[1] == 0) {
							APP.message().startTextWithScroll(APP.story().shopMessages[2][29], true);
							state[0] = 900;
						} else {
							onEnterChange(false);
							onRefresh(false);
							if (reelSpeed[1] * 1000 > game.playerData2.gold) {
								APP.message().startTextWithScroll(APP.story().shopMessages[2][9], true);
								state[0] = 900;
							} else if (reelSpeed[1] == 0) {
								APP.message().startTextWithScroll(APP.story().shopMessages[2][29], true);
								state[0] = 900;
							} else {
								APP.message().setBufferInt(1, reelSpeed[1] * 1000);
								APP.message().startTextWithScroll(APP.story().shopMessages[2][8], true);
								state[1] = 20;
							}
						}
					}
				} else {
					state[0] = 900;
					if (controls[5] != null) {
						SLFunc.consume(controls[5]);
						controls[5] = null;
					}
					if (extraCtrl != null) {
						SLFunc.consume(extraCtrl);
						extraCtrl = null;
					}
				}
			} else if (state[1] == 20) {
				// Gold leaves in units of 1000, while bankDeposit rises by the count of thousands
				// (47 for 47000).
				game.playerData2.spendGold(reelSpeed[1] * 1000);
				game.playerData2.bankDeposit += reelSpeed[1];
				state[0] = 900;
				createGoldWindow();
			}
		} else if (state[0] == 400 && !APP.message().busy) {
			// Storing items: both branches print message 12 and go to 150, which builds the item
			// list for member 0.
			if (state[1] == 0) {
				for (int k = 0; k < 4; k++) {
					candidates[k] = -1;
				}
				int members = Window.collectActiveMembers(candidates, game);
				charIndex[0] = candidates[0];
				if (members > 1) {
					APP.clearMessage(true);
					needRedraw = true;
					state[1] = 150;
					APP.message().startTextWithScroll(APP.story().shopMessages[2][12], true);
				} else {
					APP.clearMessage(true);
					needRedraw = true;
					APP.message().redraw = true;
					state[1] = 150;
					APP.message().startTextWithScroll(APP.story().shopMessages[2][12], true);
				}
			} else if (state[1] == 10) {
				APP.clearMessage(true);
				locked[0] = true;
				refresh[0] = true;
				for (int k = 0; k < 10; k++) {
					slots[k] = -1;
				}
				count = Window.collectItemsOfType(charIndex[0], slots, 0, game);
				state[1] = 20;
			} else if (state[1] == 20) {
				if (GameSys.isEnabled(1, 131088)) {
					locked[0] = false;
					refresh[0] = true;
					APP.message().showText(APP.story().shopMessages[2][29]);
					state[0] = 900;
				} else if (GameSys.isEnabled(1, 16)) {
					locked[0] = false;
					refresh[0] = true;
					state[1] = 100;
				}
			} else if (state[1] == 100) {
				APP.message().setBufferText(0, game.playerData2.messageNames[charIndex[0]]);
				if (game.playerData2.items[charIndex[0]][0] != 0) {
					APP.message().startTextWithScroll(APP.story().shopMessages[2][12], true);
					state[1] = 200;
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[2][10], true);
					state[1] = 110;
				}
			} else if (state[1] == 110) {
				if (game.playerData2.partySize() > 1) {
					APP.message().startTextWithScroll(APP.story().shopMessages[2][31], true);
					state[1] = 120;
				} else {
					state[0] = 900;
				}
			} else if (state[1] == 120) {
				if (APP.message().args[0] == 0) {
					APP.message().startTextWithScroll(APP.story().shopMessages[2][12], true);
					APP.clearMessage(true);
					needRedraw = true;
					state[1] = 150;
				} else {
					state[0] = 900;
				}
			} else if (state[1] == 130) {
				APP.clearMessage(true);
				locked[0] = true;
				refresh[0] = true;
				for (int k = 0; k < 10; k++) {
					slots[k] = -1;
				}
				count = Window.collectItemsOfType(charIndex[0], slots, 0, game);
				state[1] = 20;
			} else if (state[1] == 150 && !APP.message().busy) {
				activeChar = 0;
				charIndex[0] = activeChar;
				APP.clearMessage(true);
				locked[0] = true;
				refresh[0] = true;
				for (int k = 0; k < 10; k++) {
					slots[k] = -1;
				}
				count = Window.collectItemsOfType(charIndex[0], slots, 0, game);
				state[1] = 200;
				buildMemberItemList(false);
				buildPartyRows(false);
				APP.message().window.disable();
			} else if (state[1] == 200) {
				APP.clearMessage(true);
				dirty[1] = true;
				pending[1] = true;
				for (int k = 0; k < 10; k++) {
					slots[k] = -1;
				}
				count = Window.collectItemsOfType(charIndex[0], slots, 0, game);
				state[1] = 210;
				focusIndex = -1;
			} else if (state[1] == 210) {
				disableMessageWindow();
				pollControls();
				scrollPages();
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					if (focusIndex != -1) {
						reelSpeed[1] = slots[focusIndex] & 0xff;
						pending[1] = false;
						dirty[1] = true;
						APP.message().setBufferText(0, game.playerData2.messageNames[charIndex[0]]);
						APP.message().setBufferText(1, APP.story().items[reelSpeed[1]].name);
						// storedItems holds a count for each item id. An id already at 127 cannot
						// be stored and gets message 13.
						if (game.playerData2.storedItems[reelSpeed[1]] >= 127) {
							APP.message().startTextWithScroll(APP.story().shopMessages[2][13], true);
							state[0] = 900;
						} else {
							APP.message().startTextWithScroll(APP.story().shopMessages[2][14], true);
							state[1] = 300;
						}
						setInputLocked(true);
						setRowsVisible(true, 1);
					} else {
						// Without a click, a drag on a party row switches the member whose items
						// are listed, through candidates[row].
						int row = 0;
						for (int member = 0; member < 3; member++) {
							if (APP.player().inParty[member] && (partyRows[member] != null && partyRows[member].getView() != null)) {
								if (partyRows[member].getView().isTouchStarted()) {
									game.sound.playSe(41, 5);
								}
								if (partyRows[member].getView().isDragged()) {
									charIndex[0] = candidates[row];
									activeChar = charIndex[0];
									// Reuses the loop variable, which also ends the member loop.
									for (member = 0; member < 10; member++) {
										slots[member] = -1;
									}
									count = Window.collectItemsOfType(charIndex[0], slots, 0, game);
									clearControls();
									buildMemberItemList(false);
									buildPartyRows(false);
								}
								row++;
							}
						}
					}
				} else {
					state[0] = 900;
				}
			} else if (state[1] == 300) {
				APP.message().setBufferText(0, game.playerData2.messageNames[charIndex[0]]);
				// An entry with bit 0x100 whose item has flag 0x20 is refused with message 16. Any
				// other entry raises the stored count and is removed from the member's slot
				// focusIndex.
				if ((slots[focusIndex] & 0x100) != 0 && (GameData.itemDefs[reelSpeed[1]].flags & 0x20) != 0) {
					APP.message().startTextWithScroll(APP.story().shopMessages[2][16], true);
					state[1] = 310;
				} else {
					if (game.playerData2.hp[charIndex[0]] <= 0) {
						APP.message().startTextWithScroll(APP.story().shopMessages[2][30], true);
					} else {
						APP.message().startTextWithScroll(APP.story().shopMessages[2][15], true);
					}
					state[1] = 320;
					game.playerData2.storedItems[reelSpeed[1]]++;
					game.playerData2.removeItem(charIndex[0], focusIndex, false);
				}
			} else if (state[1] == 310) {
				APP.message().startTextWithScroll(APP.story().shopMessages[2][17], true);
				state[1] = 320;
			} else if (state[1] == 320) {
				// With one member whose first slot is now empty there is nothing more to store, so
				// the flow closes. Otherwise message 18 asks whether to go on.
				if (game.playerData2.partySize() <= 1 && game.playerData2.items[charIndex[0]][0] == 0) {
					state[0] = 900;
				} else {
					APP.clearMessage(true);
					APP.message().redraw = true;
					needRedraw = true;
					APP.message().startTextWithScroll(APP.story().shopMessages[2][18], true);
					state[1] = 400;
				}
			} else if (state[1] == 400) {
				if (APP.message().args[0] == 0) {
					APP.clearMessage(true);
					APP.message().redraw = true;
					needRedraw = true;
					state[1] = 150;
					APP.message().startTextWithScroll(APP.story().shopMessages[2][12], true);
					focusIndex = -1;
				} else {
					state[0] = 900;
				}
			}
		} else if (state[0] == 500 && !APP.message().busy) {
			if (state[1] == 0) {
				if (menuButtons[0].getView().isTouchStarted() || menuButtons[1].getView().isTouchStarted()) {
					game.sound.playSe(41, 5);
				}
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					if (menuButtons[0].getView().isDragged() || menuButtons[1].getView().isDragged()) {
						if (menuButtons[0].getView().isDragged()) {
							reelSpeed[2] = 0;
						} else if (menuButtons[1].getView().isDragged()) {
							reelSpeed[2] = 1;
						}
						if (menuButtons[0] != null) {
							SLFunc.consume(menuButtons[0]);
							menuButtons[0] = null;
						}
						if (menuButtons[1] != null) {
							SLFunc.consume(menuButtons[1]);
							menuButtons[1] = null;
						}
						count = 0;
						for (int k = 0; k < 74; k++) {
							slots[k] = -1;
						}
						if (reelSpeed[2] == 0) {
							APP.clearMessage(true);
							needRedraw = true;
							// Taking gold out with a deposit of 0 is refused with message 20.
							// Otherwise the deposit is shown in gold, for example 12 becomes
							// 12000.
							if (game.playerData2.bankDeposit == 0) {
								APP.message().startTextWithScroll(APP.story().shopMessages[2][20], true);
								state[0] = 900;
							} else {
								APP.message().setBufferInt(1, game.playerData2.bankDeposit * 1000);
								APP.message().startTextWithScroll(APP.story().shopMessages[2][19], true);
								state[0] = 600;
								state[1] = 0;
							}
						} else if (reelSpeed[2] == 1) {
							APP.clearMessage(true);
							needRedraw = true;
							if (game.playerData2.storedCount() == 0) {
								APP.message().startTextWithScroll(APP.story().shopMessages[2][24], true);
								state[0] = 900;
							} else {
								APP.message().startTextWithScroll(APP.story().shopMessages[2][25], true);
								state[0] = 700;
								state[1] = 0;
							}
						} else {
							state[0] = 900;
						}
					}
				} else {
					state[0] = 900;
					if (menuButtons[0] != null) {
						SLFunc.consume(menuButtons[0]);
						menuButtons[0] = null;
					}
					if (menuButtons[1] != null) {
						SLFunc.consume(menuButtons[1]);
						menuButtons[1] = null;
					}
				}
			}
		} else if (state[0] == 600 && !APP.message().busy) {
			if (state[1] == 0) {
				pending[1] = true;
				dirty[1] = true;
				state[1] = 10;
				buildAmountInput();
			} else if (state[1] == 10) {
				updateAmountInput();
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					if (controls[3].getView().isDragged()) {
						if (controls[5] != null) {
							SLFunc.consume(controls[5]);
							controls[5] = null;
						}
						if (extraCtrl != null) {
							SLFunc.consume(extraCtrl);
							extraCtrl = null;
						}
						reelSpeed[1] = reelPos[0] * 10 + reelPos[1];
						onEnterChange(false);
						onRefresh(false);
						// The checks run in order: zero, more than the deposit, and gold on hand
						// plus the amount above 99999. For example, 80000 gold with 25 on the
						// dials gives 105000, which is refused with message 22.
						if (reelSpeed[1] == 0) {
							APP.message().startTextWithScroll(APP.story().shopMessages[2][29], true);
							state[0] = 900;
						} else if (reelSpeed[1] > game.playerData2.bankDeposit) {
							APP.message().startTextWithScroll(APP.story().shopMessages[2][21], true);
							state[0] = 900;
						} else if (game.playerData2.gold + reelSpeed[1] * 1000 > 99999) {
							APP.message().startTextWithScroll(APP.story().shopMessages[2][22], true);
							state[0] = 900;
						} else {
							APP.message().startTextWithScroll(APP.story().shopMessages[2][23], true);
							state[1] = 20;
						}
					}
				} else {
					state[0] = 900;
					if (controls[5] != null) {
						SLFunc.consume(controls[5]);
						controls[5] = null;
					}
					if (extraCtrl != null) {
						SLFunc.consume(extraCtrl);
						extraCtrl = null;
					}
				}
			} else if (state[1] == 20 && !APP.message().busy) {
				// Gold comes back in units of 1000, and the deposit drops by the count of
				// thousands.
				game.playerData2.earnGold(reelSpeed[1] * 1000);
				game.playerData2.bankDeposit -= reelSpeed[1];
				state[0] = 900;
			}
		} else if (state[0] == 700 && !APP.message().busy) {
			// Sub-step -5, set at 420 when the player wants another item, frees every control
			// before the storage list is rebuilt.
			if (state[1] == -5) {
				for (int k = 0; k < controls.length; k++) {
					removeCtrl(k);
				}
				state[1] = 0;
			}
			if (state[1] == 0) {
				APP.clearMessage(true);
				pending[1] = true;
				dirty[1] = true;
				for (int k = 0; k < 74; k++) {
					slots[k] = -1;
				}
				count = 0;
				// Ids with a positive stored count are packed into slots in id order, and count
				// ends as their number.
				for (int item = 0; item < 67; item++) {
					if (game.playerData2.storedItems[item] > 0) {
						slots[count++] = item;
					}
				}
				state[1] = 10;
				buildStorageList();
				buildPartyRows(true);
				focusIndex = -1;
			} else if (state[1] == 10) {
				pollControls();
				scrollPages();
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					if (focusIndex != -1) {
						// In the storage list the control index equals the item id
						// (buildStorageList puts item n at controls[n]), so focusIndex is the
						// chosen id.
						reelSpeed[1] = focusIndex;
						focusIndex = -1;
						pending[1] = false;
						dirty[1] = true;
						APP.message().setBufferText(1, APP.story().items[reelSpeed[1]].name);
						APP.message().showText(APP.story().shopMessages[2][14]);
						state[1] = 100;
						focusIndex = -1;
						setInputLocked(true);
						setRowsVisible(true, 1);
					}
				} else {
					pending[1] = false;
					dirty[1] = true;
					APP.message().showText(APP.story().shopMessages[2][29]);
					state[0] = 900;
					resetWindows();
				}
			} else if (state[1] == 100) {
				for (int k = 0; k < 4; k++) {
					candidates[k] = -1;
				}
				int members = Window.collectActiveMembers(candidates, game);
				charIndex[0] = candidates[0];
				if (members > 1) {
					APP.message().startTextWithScroll(APP.story().shopMessages[2][32], true);
					APP.clearMessage(true);
					needRedraw = true;
					state[1] = 110;
				} else {
					APP.clearMessage(true);
					needRedraw = true;
					APP.message().redraw = true;
					state[1] = 200;
				}
			} else if (state[1] == 110) {
				APP.clearMessage(true);
				locked[0] = true;
				refresh[0] = true;
				charIndex[0] = candidates[0];
				for (int k = 0; k < 10; k++) {
					selectedItems[k] = -1;
				}
				Window.collectItemsOfType(charIndex[0], selectedItems, 0, game);
				state[1] = 120;
				clearControls();
				buildCharItemList();
				cursor = -1;
				focusIndex = -1;
			} else if (state[1] == 120) {
				pollControls();
				scrollPages();
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					if (focusIndex != -1) {
						locked[0] = false;
						refresh[0] = true;
						state[1] = 200;
						setInputLocked(true);
						setRowsVisible(true, 1);
					} else if (cursor != -1 && prevCursor != cursor) {
						charIndex[0] = cursor - 76;
						activeChar = charIndex[0];
						for (int k = 0; k < 10; k++) {
							selectedItems[k] = -1;
						}
						Window.collectItemsOfType(charIndex[0], selectedItems, 0, game);
						buildCharItemList();
						prevCursor = cursor;
						cursor = -1;
						focusIndex = -1;
					}
				} else {
					locked[0] = false;
					refresh[0] = true;
					resetWindows();
					APP.message().showText(APP.story().shopMessages[2][29]);
					state[0] = 900;
				}
			} else if (state[1] == 200) {
				APP.message().setBufferText(0, game.playerData2.messageNames[charIndex[0]]);
				if (!game.playerData2.canCarry(charIndex[0])) {
					APP.message().startTextWithScroll(APP.story().shopMessages[2][26], true);
					state[1] = 210;
				} else {
					state[1] = 300;
				}
			} else if (state[1] == 210) {
				if (game.playerData2.partySize() > 1) {
					APP.message().startTextWithScroll(APP.story().shopMessages[2][36], true);
					state[1] = 220;
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[2][35], true);
					state[0] = 900;
				}
			} else if (state[1] == 220) {
				APP.clearMessage(true);
				APP.message().redraw = true;
				needRedraw = true;
				if (APP.message().args[0] == 0) {
					APP.message().startTextWithScroll(APP.story().shopMessages[2][32], true);
					state[1] = 110;
				} else {
					APP.message().showText(APP.story().shopMessages[2][29]);
					state[0] = 900;
				}
			} else if (state[1] == 300) {
				// As in the shops, only items with any of flag bits 0x1f are tested for equipping
				// before they are handed over.
				if ((GameData.itemDefs[reelSpeed[1]].flags & 0x1f) != 0 && !game.playerData2.canEquip(charIndex[0], reelSpeed[1])) {
					APP.message().startTextWithScroll(APP.story().shopMessages[2][34], true);
					state[1] = 310;
				} else {
					state[1] = 400;
				}
			} else if (state[1] == 310) {
				APP.clearMessage(true);
				APP.message().redraw = true;
				needRedraw = true;
				if (game.playerData2.partySize() > 1) {
					refresh[0] = true;
				} else {
					dirty[1] = true;
				}
				if (APP.message().args[0] == 0) {
					state[1] = 400;
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[2][36], true);
					state[1] = 220;
				}
			} else if (state[1] == 400) {
				if (game.playerData2.hp[charIndex[0]] <= 0) {
					APP.message().startTextWithScroll(APP.story().shopMessages[2][33], true);
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[2][27], true);
				}
				state[1] = 410;
			} else if (state[1] == 410) {
				// One unit leaves storage and goes to charIndex[0]. When storage is then empty the
				// flow closes; otherwise message 28 asks whether to take more.
				game.playerData2.storedItems[reelSpeed[1]]--;
				game.playerData2.addItem(charIndex[0], reelSpeed[1]);
				if (game.playerData2.storedCount() == 0) {
					state[0] = 900;
				} else {
					APP.clearMessage(true);
					APP.message().redraw = true;
					needRedraw = true;
					APP.message().startTextWithScroll(APP.story().shopMessages[2][28], true);
					setInputLocked(true);
					setRowsVisible(true, 0);
					state[1] = 420;
				}
			} else if (state[1] == 420) {
				if (APP.message().args[0] == 0) {
					APP.clearMessage(true);
					APP.message().redraw = true;
					needRedraw = true;
					APP.message().startTextWithScroll(APP.story().shopMessages[2][25], true);
					state[0] = 700;
					state[1] = -5;
				} else {
					state[0] = 900;
				}
			}
		} else if (state[0] == 900 && !APP.message().busy) {
			APP.clearMessage(true);
			needRedraw = true;
			APP.message().startTextWithScroll(APP.story().shopMessages[2][2], true);
			state[0] = 910;
			resetWindows();
		} else if (state[0] == 910 && !APP.message().busy) {
			APP.clearMessage(true);
			APP.message().redraw = true;
			pending[0] = true;
			dirty[0] = true;
			pending[1] = false;
			pending[2] = false;
			state[0] = 100;
			state[1] = 0;
			showBankButtons();
		} else if (state[0] == 999 && !APP.message().busy) {
			active = false;
			if (mainWindow != null) {
				SLFunc.consume(mainWindow);
				mainWindow = null;
			}
			if (menuWindow != null) {
				SLFunc.consume(menuWindow);
				menuWindow = null;
			}
			if (infoWindow != null) {
				SLFunc.consume(infoWindow);
				infoWindow = null;
			}
			if (menuButtons[0] != null) {
				SLFunc.consume(menuButtons[0]);
				menuButtons[0] = null;
			}
			if (menuButtons[1] != null) {
				SLFunc.consume(menuButtons[1]);
				menuButtons[1] = null;
			}
		}
		// The menu button is dimmed only while a message is typing, that is busy and not waiting
		// for input. Otherwise hide, which is false here, leaves it active.
		setWindowVisible(!APP.message().waitingInput && APP.message().busy ? true : hide);
	}

	/**
	 * Frees controls[ctrl] and clears the slot. An empty slot is left as it is.
	 */
	public void removeCtrl(int ctrl)
	{
		if (controls[ctrl] != null) {
			SLFunc.consume(controls[ctrl]);
			controls[ctrl] = null;
		}
	}

	// Items of the active member with their selling prices.
	public void rebuildItems(boolean flag)
	{
		// Lists the sell prices for the items in slots, which the callers fill for charIndex[0]
		// just before. The empty check and the empty message use activeChar, so the rows and the
		// check agree only when the two name the same member.
		boolean[] used = new boolean[10];
		int[] types = new int[10];
		int[] colors = new int[10];
		SLVec2[] positions = new SLVec2[10];
		String[] names = new String[10];
		String[] prices = new String[10];
		int[] priceColors = new int[10];
		boolean[] marks = new boolean[10];
		int shown = 0;
		float itemWidth = APP.layout().itemWidth;
		float itemHeight = APP.layout().itemHeight;
		disableMessageWindow();
		listWindow.enable();
		clearControls();
		if (APP.player().items[activeChar][0] == 0) {
			// With an empty first slot the list shows only the member's list name followed by a
			// fixed phrase, through showMessage.
			String s = APP.player().listNames[activeChar] + "\u306f\u3000\u3069\u3046\u3050\u3092\u3082\u3063\u3066\u3044\u306a\u3044";
			showMessage(activeChar, s);
		} else {
			for (int k = 0; k < 10; k++) {
				used[k] = false;
				types[k] = 8;
				positions[k] = new SLVec2();
				// Same layout as buildPriceList: five rows to a page, x 20, rows itemHeight + 5
				// apart from y 15.
				positions[k].set(20.0F + (k <= 4 ? 0.0F : APP.layout().listWidth), (k >= 5 ? k - 5 : k) * (itemHeight + 5.0F) + 15.0F);
				colors[k] = 0;
				names[k] = "";
				marks[k] = false;
				int item = slots[k];
				if (item > 0) {
					if ((item & 0x100) != 0) {
						colors[k] = 16;
					}
					int id = item & 0xff;
					names[k] = APP.story().items[id].name;
					controls[k] = createCtrl(types[k], colors[k], positions[k].x, positions[k].y, itemWidth, itemHeight, names[k], 2, true);
					used[k] = true;
					shown++;
					// The price label sits 54 units to the right of the item name. A sell price of
					// 0 or less shows a fixed word in color 0 in place of the price.
					if (GameData.itemDefs[id].sellPrice > 0) {
						prices[k] = String.format("%dG", Integer.valueOf(GameData.itemDefs[id].sellPrice));
						priceColors[k] = 16777216;
					} else {
						prices[k] = "\u58f2\u308c\u306a\u3044";
						priceColors[k] = 0;
					}
					controls[k + 10] = createCtrl(1, priceColors[k] | 2, positions[k].x + itemWidth + 54.0F, positions[k].y + 8.0F, 0.0F, 0.0F, prices[k], 2,
							false);
				}
			}
		}
		if (shown > 5) {
			mainWindow.setPageCount(2, 0.0F, 0);
			mainWindow.setScrollBar(APP.layout().scrollBarX, APP.layout().scrollBarHeight);
		} else {
			mainWindow.setPageCount(1, 0.0F, 0);
			mainWindow.setPage(1);
		}
		mainWindow.enable();
		mainWindow.setDimmed(false);
		// cursor moves to row 0 only when at least one row exists, and only then is the info strip
		// rebuilt.
		if (shown != 0) {
			cursor = 0;
			if (controls[cursor].getView().isFocusable()) {
				controls[cursor].select();
			}
			showItemInfo(false, 0, 0);
		}
		linkViews();
		Command.focusRow(mainWindow, false, cursor);
		buildPartyRows(false);
		mainWindow.setPage(0);
	}

	// Church: cure poison, remove curse, revive.
	public void runChurch()
	{
		// hide is true here, so the last line of this method dims the menu button while text is
		// typing.
		boolean hide = true;
		if (state[0] == 0) {
			state[0] = 10;
			APP.message().showText(APP.story().shopMessages[3][0]);
			createWindows();
			menuWindow.enable();
			mainWindow.disable();
		} else if (state[0] == 10 && !APP.message().busy) {
			pending[0] = true;
			dirty[0] = true;
			state[0] = 100;
			state[1] = 0;
			showChurchMenu(true);
		} else if (state[0] == 100 && !APP.message().busy) {
			// The buttons made untouchable during the 910 closing line are turned back on once the
			// menu is waiting again.
			for (int k = 0; k < 3; k++) {
				if (menuButtons[k] != null && !menuButtons[k].isTouchable()) {
					menuButtons[k].setTouchable(true);
					menuButtons[k].setInteractive(true);
				}
			}
			if (state[1] == 0) {
				if (menuButtons[0].getView().isTouchStarted() || menuButtons[1].getView().isTouchStarted() || menuButtons[2].getView().isTouchStarted()) {
					game.sound.playSe(41, 5);
				}
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					// Button 0 leads to 200, 1 to 300 and 2 to 400. All three buttons are freed
					// once one is chosen.
					if (menuButtons[0].getView().isDragged() || menuButtons[1].getView().isDragged() || menuButtons[2].getView().isDragged()) {
						if (menuButtons[0].getView().isDragged()) {
							reelSpeed[0] = 0;
						} else if (menuButtons[1].getView().isDragged()) {
							reelSpeed[0] = 1;
						} else if (menuButtons[2].getView().isDragged()) {
							reelSpeed[0] = 2;
						}
						if (menuButtons[0] != null) {
							SLFunc.consume(menuButtons[0]);
							menuButtons[0] = null;
						}
						if (menuButtons[1] != null) {
							SLFunc.consume(menuButtons[1]);
							menuButtons[1] = null;
						}
						if (menuButtons[2] != null) {
							SLFunc.consume(menuButtons[2]);
							menuButtons[2] = null;
						}
						if (reelSpeed[0] == 0) {
							state[0] = 200;
							state[1] = 0;
						} else if (reelSpeed[0] == 1) {
							state[0] = 300;
							state[1] = 0;
						} else if (reelSpeed[0] == 2) {
							state[0] = 400;
							state[1] = 0;
						} else {
							state[1] = 999;
						}
					}
				} else {
					state[1] = 999;
					clearControls();
					for (int k = 0; k < 3; k++) {
						if (menuButtons[k] != null) {
							SLFunc.consume(menuButtons[k]);
							menuButtons[k] = null;
						}
					}
				}
			} else if (state[1] == 10 && !APP.message().busy) {
				pending[2] = true;
				dirty[2] = true;
				state[1] = 0;
				if (reelSpeed[0] == 0) {
					state[0] = 200;
				} else if (reelSpeed[0] == 1) {
					state[0] = 500;
				}
			} else if (state[1] == 999 && !APP.message().busy) {
				APP.clearMessage(true);
				APP.message().startTextWithScroll(APP.story().shopMessages[3][15], true);
				state[0] = 999;
			}
		} else if (state[0] == 200 && !APP.message().busy) {
			// Each service first picks the member. With more than one active member,
			// buildPartySelect shows buttons (sub-steps 10 and 20), and the clicked row maps
			// through candidates. Otherwise candidates[0] is used.
			if (state[1] == 0) {
				for (int k = 0; k < 4; k++) {
					candidates[k] = -1;
				}
				int members = Window.collectActiveMembers(candidates, game);
				charIndex[0] = candidates[0];
				if (members > 1) {
					APP.message().startTextWithScroll(APP.story().shopMessages[3][1], true);
					APP.clearMessage(true);
					state[1] = 10;
					buildPartySelect();
				} else {
					APP.clearMessage(true);
					APP.message().redraw = true;
					state[1] = 100;
				}
			} else if (state[1] == 10) {
				locked[0] = true;
				refresh[0] = true;
				charIndex[0] = candidates[0];
				state[1] = 20;
			} else if (state[1] == 20) {
				pollControls();
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					if (focusIndex != -1) {
						locked[0] = false;
						refresh[0] = true;
						charIndex[0] = candidates[focusIndex];
						focusIndex = -1;
						state[1] = 100;
						// The member panel is disabled once a member is picked, so further taps on
						// it do nothing.
						controls[4].disable();
					}
				} else {
					locked[0] = false;
					refresh[0] = true;
					APP.message().showText(APP.story().shopMessages[3][15]);
					state[0] = 999;
				}
			} else if (state[1] == 100) {
				APP.message().setBufferText(0, game.playerData2.messageNames[charIndex[0]]);
				// The service at 200 applies only to a living member marked poisoned. Its price
				// equals the level, so level 12 costs 12 gold.
				if (game.playerData2.hp[charIndex[0]] > 0 && game.playerData2.poisoned[charIndex[0]]) {
					APP.clearMessage(true);
					needRedraw = true;
					price = game.playerData2.level[charIndex[0]];
					APP.message().setBufferInt(1, price);
					APP.message().startTextWithScroll(APP.story().shopMessages[3][11], true);
					state[1] = 200;
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[3][8], true);
					state[0] = 900;
				}
			} else if (state[1] == 200) {
				APP.clearMessage(true);
				APP.message().redraw = true;
				needRedraw = true;
				if (APP.message().args[0] == 0) {
					if (game.playerData2.gold < price) {
						APP.message().startTextWithScroll(APP.story().shopMessages[3][12], true);
						state[0] = 900;
					} else {
						needRedraw = true;
						game.playerData2.spendGold(price);
						game.playerData2.poisoned[charIndex[0]] = false;
						APP.message().startTextWithScroll(APP.story().shopMessages[3][4], true);
						state[0] = 900;
						createGoldWindow();
					}
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[3][13], true);
					state[0] = 900;
				}
			}
		} else if (state[0] == 300 && !APP.message().busy) {
			if (state[1] == 0) {
				for (int k = 0; k < 4; k++) {
					candidates[k] = -1;
				}
				int members = Window.collectActiveMembers(candidates, game);
				charIndex[0] = candidates[0];
				if (members > 1) {
					APP.message().startTextWithScroll(APP.story().shopMessages[3][2], true);
					APP.clearMessage(true);
					state[1] = 10;
					buildPartySelect();
				} else {
					APP.clearMessage(true);
					APP.message().redraw = true;
					state[1] = 100;
				}
			} else if (state[1] == 10) {
				locked[0] = true;
				refresh[0] = true;
				charIndex[0] = candidates[0];
				state[1] = 20;
			} else if (state[1] == 20) {
				pollControls();
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					if (focusIndex != -1) {
						locked[0] = false;
						refresh[0] = true;
						charIndex[0] = candidates[focusIndex];
						focusIndex = -1;
						state[1] = 100;
						controls[4].disable();
					}
				} else {
					locked[0] = false;
					refresh[0] = true;
					APP.message().showText(APP.story().shopMessages[3][15]);
					state[0] = 999;
				}
			} else if (state[1] == 100) {
				APP.message().setBufferText(0, game.playerData2.messageNames[charIndex[0]]);
				if (game.playerData2.cursed[charIndex[0]]) {
					APP.clearMessage(true);
					needRedraw = true;
					// The price is level * 50, so level 12 costs 600. After payment the cursed
					// flag clears, and each of the five equipment slots with a nonzero entry is
					// unequipped.
					price = game.playerData2.level[charIndex[0]] * 50;
					APP.message().setBufferInt(1, price);
					APP.message().startTextWithScroll(APP.story().shopMessages[3][11], true);
					state[1] = 200;
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[3][9], true);
					state[0] = 900;
				}
			} else if (state[1] == 200) {
				APP.clearMessage(true);
				APP.message().redraw = true;
				needRedraw = true;
				if (APP.message().args[0] == 0) {
					if (game.playerData2.gold < price) {
						APP.message().startTextWithScroll(APP.story().shopMessages[3][12], true);
						state[0] = 900;
					} else {
						needRedraw = true;
						game.playerData2.spendGold(price);
						game.playerData2.cursed[charIndex[0]] = false;
						for (int k = 0; k < 5; k++) {
							if (game.playerData2.equipmentAt(charIndex[0], k) != 0) {
								game.playerData2.unequip(charIndex[0], k);
							}
						}
						APP.message().startTextWithScroll(APP.story().shopMessages[3][5], true);
						state[0] = 900;
						createGoldWindow();
					}
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[3][13], true);
					state[0] = 900;
				}
			}
		} else if (state[0] == 400 && !APP.message().busy) {
			if (state[1] == 0) {
				for (int k = 0; k < 4; k++) {
					candidates[k] = -1;
				}
				int members = Window.collectActiveMembers(candidates, game);
				charIndex[0] = candidates[0];
				if (members > 1) {
					APP.message().startTextWithScroll(APP.story().shopMessages[3][3], true);
					APP.clearMessage(true);
					state[1] = 10;
					buildPartySelect();
				} else {
					APP.clearMessage(true);
					APP.message().redraw = true;
					state[1] = 100;
				}
			} else if (state[1] == 10) {
				locked[0] = true;
				refresh[0] = true;
				charIndex[0] = candidates[0];
				state[1] = 20;
			} else if (state[1] == 20) {
				pollControls();
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					if (focusIndex != -1) {
						locked[0] = false;
						refresh[0] = true;
						charIndex[0] = candidates[focusIndex];
						focusIndex = -1;
						state[1] = 100;
						controls[4].disable();
					}
				} else {
					locked[0] = false;
					refresh[0] = true;
					APP.message().showText(APP.story().shopMessages[3][15]);
					state[0] = 999;
				}
			} else if (state[1] == 100) {
				APP.message().setBufferText(0, game.playerData2.messageNames[charIndex[0]]);
				if (game.playerData2.hp[charIndex[0]] <= 0) {
					APP.clearMessage(true);
					needRedraw = true;
					// Only a member at 0 HP qualifies, for level * 5 (level 12 costs 60). Sub-step
					// 300 then sets HP and MP to their maximums and clears poison.
					price = game.playerData2.level[charIndex[0]] * 5;
					APP.message().setBufferInt(1, price);
					APP.message().startTextWithScroll(APP.story().shopMessages[3][11], true);
					state[1] = 200;
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[3][10], true);
					state[0] = 900;
				}
			} else if (state[1] == 200) {
				APP.clearMessage(true);
				APP.message().redraw = true;
				needRedraw = true;
				if (APP.message().args[0] == 0) {
					if (game.playerData2.gold < price) {
						APP.message().startTextWithScroll(APP.story().shopMessages[3][12], true);
						state[0] = 900;
					} else {
						needRedraw = true;
						game.playerData2.spendGold(price);
						APP.message().startTextWithScroll(APP.story().shopMessages[3][6], true);
						state[1] = 300;
						createGoldWindow();
					}
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[3][13], true);
					state[0] = 900;
				}
			} else if (state[1] == 300) {
				APP.clearMessage(true);
				APP.message().redraw = true;
				needRedraw = true;
				APP.message().startTextWithScroll(APP.story().shopMessages[3][7], true);
				game.playerData2.hp[charIndex[0]] = game.playerData2.maxHp[charIndex[0]];
				game.playerData2.mp[charIndex[0]] = game.playerData2.maxMp[charIndex[0]];
				game.playerData2.poisoned[charIndex[0]] = false;
				state[0] = 900;
			}
		} else if (state[0] == 900 && !APP.message().busy) {
			APP.clearMessage(true);
			APP.message().startTextWithScroll(APP.story().shopMessages[3][14], true);
			state[0] = 910;
			clearControls();
			showChurchMenu(true);
		} else if (state[0] == 910 && APP.message().busy) {
			for (int k = 0; k < 3; k++) {
				if (menuButtons[k] != null) {
					menuButtons[k].setTouchable(false);
					menuButtons[k].setInteractive(false);
				}
			}
		} else if (state[0] == 910 && !APP.message().busy) {
			APP.clearMessage(true);
			APP.message().redraw = true;
			pending[0] = true;
			dirty[0] = true;
			state[0] = 100;
			state[1] = 0;
		} else if (state[0] == 999 && !APP.message().busy) {
			active = false;
			clearControls();
			if (menuWindow != null) {
				SLFunc.consume(menuWindow);
				menuWindow = null;
			}
			if (menuButtons[0] != null) {
				SLFunc.consume(menuButtons[0]);
				menuButtons[0] = null;
			}
			if (menuButtons[1] != null) {
				SLFunc.consume(menuButtons[1]);
				menuButtons[1] = null;
			}
			if (menuButtons[2] != null) {
				SLFunc.consume(menuButtons[2]);
				menuButtons[2] = null;
			}
			if (infoWindow != null) {
				SLFunc.consume(infoWindow);
				infoWindow = null;
			}
		}
		// The menu button dims only while text is typing. Waiting for input, or an idle message
		// window, leaves it active.
		setWindowVisible(APP.message().waitingInput || !APP.message().busy ? false : hide);
	}

	/**
	 * One-line form of the info strip, 25 units tall. It shows the name of item reelSpeed[1] on
	 * the left and its list price on the right. At the bank (kind 8192) the price is left empty.
	 */
	public void showItemPriceInfo(boolean flag)
	{
		String[] texts = new String[2];
		int item = reelSpeed[1];
		texts[0] = APP.story().items[item].name;
		if ((mode & 0xf000) != 8192) {
			texts[1] = String.format("%dG", Integer.valueOf(GameData.itemDefs[item].price));
		} else {
			texts[1] = "";
		}
		removeCtrl(67);
		if (dividers[0] != null) {
			SLFunc.consume(dividers[0]);
			dividers[0] = null;
		}
		controls[67] = createCtrl(14, 0, 0.0F, 3.0F + (mainWindow.getPosition().y - 25.0F), 320.0F, 25.0F, "", 0, false);
		APP.addToLayer(0, controls[67]);
		removeCtrl(68);
		removeCtrl(69);
		controls[68] = createCtrl(1, 0, 8.0F, 7.0F, 0.0F, 0.0F, texts[0], 0, false);
		controls[68].setCentered(false);
		controls[69] = createCtrl(1, 2, 300.0F, 7.0F, 0.0F, 0.0F, texts[1], 0, false);
		controls[69].setCentered(false);
		controls[67].add(controls[68]);
		controls[67].add(controls[69]);
	}

	/**
	 * True when any of flag bits 1, 2, 4, 8 or 0x10 is set, the same test as flags & 0x1f that the
	 * buy and bank steps write out directly.
	 */
	public boolean isEquippable(int item)
	{
		int flags = GameData.itemDefs[item].flags;
		return (flags & 1) != 0 || (flags & 4) != 0 || (flags & 2) != 0 || (flags & 8) != 0 || (flags & 0x10) != 0;
	}

	/**
	 * Loads the symbol sheet as a 5 by 1 grid and puts six frames in a 96 by 24 container at x
	 * (320 - 96) / 2 = 112, y 48. Everything starts disabled until drawReels enables it.
	 * releaseMark first frees any set from an earlier visit.
	 */
	public void createReels()
	{
		releaseMark();
		markImage = SLImage.loadImageWithFlags(APP.files().path("mark.png"), 4);
		markView = new SLView();
		markView.setVisible(true);
		markView.setScale(96.0F, 24.0F);
		markView.setPosition((320.0F - 96.0F) / 2.0F, 48.0F);
		for (int k = 0; k < 6; k++) {
			reelImages[k] = new SLImageView(markImage);
			reelImages[k].setFrameGrid(5, 1, 0);
			reelImages[k].disable();
			markView.addChild(reelImages[k]);
		}
		markView.disable();
	}

	public void onEnterChange(boolean flag)
	{
	}

	/**
	 * Frees the reel container and the symbol image and sets both fields to null, so a second call
	 * does nothing.
	 */
	public void releaseMark()
	{
		if (markView != null) {
			SLFunc.consume(markView);
			markView = null;
		}
		if (markImage != null) {
			SLFunc.consume(markImage);
			markImage = null;
		}
	}

	public void onRefresh(boolean flag)
	{
	}

	// Lottery with three reels, paid with item 41.
	public void runSlotMachine()
	{
		boolean hide = true;
		// The reel container is disabled at the start of every frame. drawReels enables it again
		// in the phases that spin or show the result.
		if (markView != null) {
			markView.disable();
		}
		if (state[0] == 0) {
			reelPos[0] = 0;
			reelPos[1] = 0;
			reelPos[2] = 0;
			// The starting speeds are 260, 280 and 300 units per frame. One stop is 1200 units, so
			// reel 0 passes a stop about every 4.6 frames.
			reelSpeed[0] = 260;
			reelSpeed[1] = 280;
			reelSpeed[2] = 300;
			APP.message().showText(APP.story().shopMessages[4][0]);
			state[0] = 10;
			createReels();
		} else if (state[0] == 10 && !APP.message().busy) {
			if (APP.message().args[0] == 0) {
				APP.clearMessage(true);
				// Item 41 pays for the play, taken from the first slot holding it in its owner's
				// bag. Without one the visit closes with message 1.
				charIndex[0] = APP.player().findItemOwner(41);
				if (charIndex[0] != -1) {
					for (int k = 0; k < 10; k++) {
						if (APP.player().items[charIndex[0]][k] == 41) {
							APP.player().removeItem(charIndex[0], k, false);
							break;
						}
					}
					APP.message().startTextWithScroll(APP.story().shopMessages[4][2], true);
					state[0] = 100;
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[4][1], true);
					state[0] = 900;
				}
			} else {
				state[0] = 900;
			}
		} else if (state[0] == 100 && !APP.message().busy) {
			APP.clearMessage(true);
			APP.message().redraw = true;
			if (APP.message().args[0] == 0) {
				APP.message().startTextWithScroll(APP.story().shopMessages[4][3], true);
			}
			state[0] = 200;
		} else if (state[0] == 200 && !APP.message().busy) {
			APP.message().startTextWithScroll(APP.story().shopMessages[4][4], true);
			state[0] = 300;
			state[1] = 0;
			setReelsShown(true);
		} else if (state[0] == 300 && !APP.message().busy) {
			// A reel above 240 keeps its speed. A tap cuts it by a quarter (300 becomes 225), and
			// from then on it loses 2 per frame down to 50. At 50 it creeps to the next stop:
			// exactly on a stop it halts, and within 50 units it moves the rest of the way. For
			// example, at 1170 past a stop it moves 30 and then stops.
			for (int k = 0; k < 3; k++) {
				reelPos[k] += reelSpeed[k];
				// % 19200 keeps each position inside one turn of 16 stops.
				reelPos[k] %= 19200;
				if (reelSpeed[k] < 240) {
					reelSpeed[k] -= 2;
					if (reelSpeed[k] < 50) {
						reelSpeed[k] = 50;
						if (reelPos[k] % 1200 == 0) {
							reelSpeed[k] = 0;
						} else if (1200 - reelPos[k] % 1200 < 50) {
							reelSpeed[k] = 1200 - reelPos[k] % 1200;
						}
					}
				}
			}
			drawReels();
			// state[1] counts taps, and tap n slows reel n. The first tap is taken at once; each
			// later one waits until the previously slowed reel is below 150.
			if (state[1] < 3) {
				boolean ready = state[1] == 0;
				if ((ready || reelSpeed[state[1] - 1] < 150) && APP.input().isTapped()) {
					game.sound.playSe(41, 5);
					reelSpeed[state[1]] = reelSpeed[state[1]] * 3 / 4;
					state[1]++;
				}
			} else if (reelSpeed[2] == 0) {
				APP.message().startTextWithScroll(APP.story().shopMessages[4][13], true);
				state[0] = 310;
			}
		} else if (state[0] == 310) {
			drawReels();
			if (!APP.message().busy) {
				// Each reel's stop is position / 1200 % 16, and its symbol is that row's entry in
				// the reel's own column. Three equal symbols win a prize after the jingle, three
				// different ones lose, and a pair gives item 41 back.
				int first = reelSymbols[reelPos[0] / 1200 % 16][0];
				int second = reelSymbols[reelPos[1] / 1200 % 16][1];
				int third = reelSymbols[reelPos[2] / 1200 % 16][2];
				if (first == second && second == third) {
					// The field music is silenced and queued to come back while jingle 27 plays.
					// State 320 waits for the jingle to end.
					game.sound.playJingle(27);
					game.sound.nextBgm[0] = GameData.maps[APP.field().mapId].bgm;
					game.sound.tracks[0].setVolume(0, 0);
					game.sound.activeVolumes[0] = game.sound.tracks[0].volume;
					state[0] = 320;
				} else if (first != second && first != third && second != third) {
					APP.message().startTextWithScroll(APP.story().shopMessages[4][12], true);
					state[0] = 900;
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[4][11], true);
					game.playerData2.addItem(charIndex[0], 41);
					state[0] = 900;
				}
			}
		} else if (state[0] == 320) {
			if (game.sound.findPlaying(27) != -1) {
				drawReels();
			} else {
				// From here reelPos holds symbols rather than positions. The shared symbol picks
				// the prize: 0 gives item 43, 1 gives 42, 2 gives 4, 3 gives 40, and any other
				// gives 36.
				reelPos[0] = reelSymbols[reelPos[0] / 1200 % 16][0];
				reelPos[1] = reelSymbols[reelPos[1] / 1200 % 16][1];
				reelPos[2] = reelSymbols[reelPos[2] / 1200 % 16][2];
				APP.restoreBgm(true);
				if (reelPos[0] == 0) {
					APP.message().startTextWithScroll(APP.story().shopMessages[4][6], true);
					game.playerData2.addItem(charIndex[0], 43);
				} else if (reelPos[0] == 1) {
					APP.message().startTextWithScroll(APP.story().shopMessages[4][7], true);
					game.playerData2.addItem(charIndex[0], 42);
				} else if (reelPos[0] == 2) {
					APP.message().startTextWithScroll(APP.story().shopMessages[4][8], true);
					game.playerData2.addItem(charIndex[0], 4);
				} else if (reelPos[0] == 3) {
					APP.message().startTextWithScroll(APP.story().shopMessages[4][9], true);
					game.playerData2.addItem(charIndex[0], 40);
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[4][10], true);
					game.playerData2.addItem(charIndex[0], 36);
				}
				state[0] = 900;
			}
		} else if (state[0] == 900 && !APP.message().busy) {
			setReelsShown(false);
			APP.clearMessage(true);
			APP.message().startTextWithScroll(APP.story().shopMessages[4][5], true);
			state[0] = 999;
		} else if (state[0] == 999 && !APP.message().busy) {
			releaseMark();
			active = false;
		}
		if (APP.message().busy && APP.message().waitingInput) {
			APP.setInputBlocked(true);
		} else {
			APP.setInputBlocked(false);
		}
		setWindowVisible(APP.message().waitingInput || !APP.message().busy ? false : hide);
	}

	// Items of the member in charIndex[0], for storing them at the bank.
	public void buildMemberItemList(boolean flag)
	{
		// Lists the items of charIndex[0] for storing, centred in each page. Rows follow inventory
		// slot order, and only the first shown row is selected and described.
		boolean[] used = new boolean[10];
		int[] types = new int[10];
		int[] colors = new int[10];
		SLVec2[] positions = new SLVec2[10];
		String[] names = new String[10];
		int shown = 0;
		float center = APP.layout().listWidth / 2.0F;
		float itemWidth = APP.layout().itemWidth;
		float itemHeight = APP.layout().itemHeight;
		clearControls();
		if (APP.player().items[charIndex[0]][0] == 0) {
			String s = APP.player().listNames[charIndex[0]] + "\u306f\u3000\u3069\u3046\u3050\u3092\u3082\u3063\u3066\u3044\u306a\u3044";
			showMessage(charIndex[0], s);
		} else {
			for (int k = 0; k < 10; k++) {
				used[k] = false;
				types[k] = 8;
				positions[k] = new SLVec2();
				positions[k].set(center - itemWidth / 2.0F + (k <= 4 ? 0.0F : APP.layout().listWidth), (k >= 5 ? k - 5 : k) * (itemHeight + 5.0F) + 15.0F);
				colors[k] = 0;
				names[k] = "";
				int item = APP.player().items[charIndex[0]][k];
				if (item > 0) {
					if ((item & 0x100) != 0) {
						colors[k] = 16;
					}
					if (item >= 67) {
						item &= 0xff;
					}
					names[k] = APP.story().items[item].name;
					controls[k] = createCtrl(types[k], colors[k], positions[k].x, positions[k].y, itemWidth, itemHeight, names[k], 2, true);
					used[k] = true;
					// The first shown item is selected and cursor gets its id, because
					// showItemInfo reads cursor as the id in the bank kind. slots[k] keeps the raw
					// entry with its 0x100 bit.
					if (shown == 0) {
						if (controls[k].getView() != null && controls[k].getView().isFocusable()) {
							controls[k].select();
						}
						cursor = APP.player().items[charIndex[0]][k] & 0xff;
						slots[k] = APP.player().items[charIndex[0]][k];
						showItemInfo(false, mode, 0);
					}
					shown++;
				}
			}
			// More than five items get two pages; otherwise a single page is set.
			if (shown > 5) {
				mainWindow.setPageCount(2, 0.0F, 0);
				mainWindow.setPage(0);
				mainWindow.setScrollBar(APP.layout().scrollBarX, APP.layout().scrollBarHeight);
			} else {
				mainWindow.setPageCount(1, 0.0F, 0);
				mainWindow.setPage(1);
				mainWindow.setScrollBar(APP.layout().scrollBarX, APP.layout().scrollBarHeight);
			}
			mainWindow.enable();
			disableMessageWindow();
			focusIndex = -1;
		}
	}

	/**
	 * Each reel shows the stop it is on and, while between stops, the following stop 24 units
	 * lower. offset = pos % 1200 / 100 * 2 uses integer division before the multiply, so it moves
	 * in 2-unit steps from 0 to 22. For example, pos 3650 is stop 3 with offset 0, and pos 4100 is
	 * stop 3 with offset 10.
	 */
	public void drawReels()
	{
		markView.enable();
		for (int k = 0; k < 3; k++) {
			int symbol = reelPos[k] / 1200 % 16;
			int offset = (int) (reelPos[k] % 1200 / 100 * 2.0F);
			reelImages[k].setFrame(reelSymbols[symbol][k]);
			reelImages[k].setPosition(k * 36, -offset);
			reelImages[k].enable();
			if (offset != 0) {
				symbol++;
				int next = symbol % 16;
				reelImages[k + 3].setFrame(reelSymbols[next][k]);
				reelImages[k + 3].setPosition(k * 36, -offset + 24);
				reelImages[k + 3].enable();
			} else {
				reelImages[k + 3].disable();
			}
		}
		// The message window is marked for redraw, since the reel container is attached to it.
		APP.message().redraw = true;
	}

	/**
	 * Three buttons 100 wide at x 0, 110 and 220, placed 110 units below the top of the message
	 * window and labelled with menuTexts[22] to [24]. The list controls and any earlier buttons
	 * are freed first.
	 */
	public void showChurchMenu(boolean flag)
	{
		clearControls();
		float top = APP.message().window.getPosition().y;
		for (int k = 0; k < menuButtons.length; k++) {
			if (menuButtons[k] != null) {
				SLFunc.consume(menuButtons[k]);
				menuButtons[k] = null;
			}
		}
		menuButtons[0] = createCtrl(13, 1, 0.0F, top + 110.0F, 100.0F, 36.0F, menuTexts[22], 0, true);
		menuButtons[1] = createCtrl(13, 1, 110.0F, top + 110.0F, 100.0F, 36.0F, menuTexts[23], 0, true);
		menuButtons[2] = createCtrl(13, 1, 220.0F, top + 110.0F, 100.0F, 36.0F, menuTexts[24], 0, true);
		menuButtons[0].enable();
		menuButtons[1].enable();
		menuButtons[2].enable();
		APP.addToLayer(2, menuButtons[0]);
		APP.addToLayer(2, menuButtons[1]);
		APP.addToLayer(2, menuButtons[2]);
	}

	/**
	 * Inn stay. The fee per living member comes from the map id, and offset shifts which
	 * shopMessages[5] lines are used (map 23 starts at 5). The flow runs 0 (quote the total), 10
	 * (pay or refuse), 100 (restore the living members), 110 to 130 (fade and music), 200 (closing
	 * line and autosave) and 999 (end).
	 */
	public void runInn()
	{
		boolean hide = false;
		int offset;
		int fee;
		// Maps not listed charge 0 per member.
		switch (APP.field().mapId) {
			case 1:
			case 142:
				offset = 0;
				fee = 3;
				break;
			case 4:
				offset = 0;
				fee = 5;
				break;
			case 9:
				fee = 2;
				offset = 0;
				break;
			case 12:
				fee = 25;
				offset = 0;
				break;
			case 13:
				fee = 4;
				offset = 0;
				break;
			case 15:
				fee = 8;
				offset = 0;
				break;
			case 17:
				fee = 20;
				offset = 0;
				break;
			case 19:
				fee = 40;
				offset = 0;
				break;
			case 23:
				fee = 30;
				offset = 5;
				break;
			case 24:
				fee = 30;
				offset = 0;
				break;
			case 27:
				fee = 40;
				offset = 0;
				break;
			default:
				offset = 0;
				fee = 0;
				break;
		}
		int alive = 0;
		for (int member = 0; member < 3; member++) {
			if (game.playerData2.inParty[member] && game.playerData2.hp[member] > 0) {
				alive++;
			}
		}
		// For example, map 12 with two living members costs 25 * 2 = 50 gold. A member at 0 HP is
		// neither charged nor healed.
		int total = fee * alive;
		if (state[0] == 0) {
			needRedraw = true;
			APP.message().setBufferInt(1, total);
			Message message = APP.message();
			String[] messages = APP.story().shopMessages[5];
			offset += 0;
			message.showText(messages[offset]);
			state[0] = 10;
		} else if (state[0] == 10 && !APP.message().busy) {
			APP.clearMessage(true);
			needRedraw = true;
			// An answer of 0 pays, or prints line offset + 1 when gold is short. Any other answer
			// prints line offset + 3.
			if (APP.message().args[0] == 0) {
				if (game.playerData2.gold < total) {
					Message message = APP.message();
					String[] messages = APP.story().shopMessages[5];
					offset++;
					message.startTextWithScroll(messages[offset], true);
					state[0] = 900;
				} else {
					game.playerData2.spendGold(total);
					createGoldWindow();
					needRedraw = true;
					Message message = APP.message();
					String[] messages = APP.story().shopMessages[5];
					offset += 2;
					message.startTextWithScroll(messages[offset], true);
					state[0] = 100;
				}
			} else {
				Message message = APP.message();
				String[] messages = APP.story().shopMessages[5];
				offset += 3;
				message.startTextWithScroll(messages[offset], true);
				state[0] = 999;
			}
		} else if (state[0] == 100 && !APP.message().busy) {
			// Only members in the party with HP above 0 are set back to their maximum HP and MP.
			for (int member = 0; member < 3; member++) {
				if (game.playerData2.inParty[member] && game.playerData2.hp[member] > 0) {
					game.playerData2.hp[member] = game.playerData2.maxHp[member];
					game.playerData2.mp[member] = game.playerData2.maxMp[member];
				}
			}
			GameSys.setFlag(300);
			APP.fader().start(300, 0, true);
			game.sound.playBgm(0);
			state[0] = 110;
		} else if (state[0] == 110) {
			if (APP.isFading()) {
				APP.message().redraw = true;
				APP.clearMessage(true);
				needRedraw = true;
			} else {
				// On map 23, with story flags 36, 16 and 3 all unset and all three members in the
				// party and alive, actor 19's state is cleared and member 1 leaves the party.
				if (APP.field().mapId == 23 && !APP.story().flags[36] && !APP.story().flags[16] && !APP.story().flags[3] && game.playerData2.inParty[0]
						&& game.playerData2.hp[0] > 0 && game.playerData2.inParty[1] && game.playerData2.hp[1] > 0
						&& game.playerData2.inParty[2] && game.playerData2.hp[2] > 0) {
					APP.actors()[19].state = 0;
					game.playerData2.inParty[1] = false;
				}
				game.sound.playBgm(25);
				state[0] = 120;
				// state[1] starts at 6 and drops once per frame. The dimming therefore lasts at
				// least seven frames and until music 25 has ended.
				state[1] = 6;
			}
		} else if (state[0] == 120) {
			APP.charas().dim();
			state[1]--;
			if (game.sound.findPlaying(25) == -1 && state[1] < 0) {
				APP.message().redraw = false;
				APP.charas().undim();
				if (state[1] <= 0) {
					APP.clearMessage(true);
					GameSys.setFlag(-300);
					APP.fader().start(-300, 0, true);
					state[0] = 130;
					state[1] = 1000;
					APP.restoreBgm(true);
					APP.message().window.detach();
				}
			}
		} else if (state[0] == 130) {
			if (!APP.fader().finished) {
				APP.clearMessage(true);
			} else {
				// After the fade back finishes, state[1] counts from 1000 down by 50, a 20-frame
				// pause before 200.
				state[1] -= 50;
				if (state[1] <= 0) {
					state[0] = 200;
				}
			}
		} else if (state[0] == 200) {
			if (!APP.fader().finished) {
				APP.clearMessage(true);
			} else {
				if (APP.story().flags[12]) {
					APP.story().flags[13] = true;
				}
				if (APP.field().mapId == 23) {
					if (!APP.story().flags[36] && !APP.story().flags[16]) {
						if (APP.story().flags[3]) {
							offset++;
						} else if (APP.actors()[19].state == 0) {
							APP.story().flags[3] = true;
						} else {
							offset += 2;
						}
					} else {
						offset += 2;
					}
				}
				APP.clearMessage(true);
				Message message = APP.message();
				String[] messages = APP.story().shopMessages[5];
				offset += 4;
				message.showText(messages[offset]);
				// The autosave runs after the closing line has started, and the state then goes to
				// 999.
				APP.autoSave();
				state[0] = 999;
			}
		} else if (state[0] == 900 && !APP.message().busy) {
			Message message = APP.message();
			String[] messages = APP.story().shopMessages[5];
			offset += 3;
			message.startTextWithScroll(messages[offset], true);
			state[0] = 999;
		} else if (state[0] == 999 && !APP.message().busy) {
			active = false;
			if (infoWindow != null) {
				SLFunc.consume(infoWindow);
				infoWindow = null;
			}
		}
		if (APP.message().busy && APP.message().waitingInput) {
			APP.setInputBlocked(true);
		} else {
			APP.setInputBlocked(false);
		}
		setWindowVisible(!APP.message().waitingInput && APP.message().busy ? true : hide);
	}

	/**
	 * Builds the three save-book rows on a panel above the message window. controls 1 to 3 are the
	 * rows, 11 to 13 the title and level labels of used books, and 4 the heading. A used book
	 * (slotState not 0) shows its slot title and level; an empty book shows a fixed title. Rows
	 * are itemHeight + 12 apart from y 33.
	 */
	public void buildBookList(boolean flag)
	{
		float itemHeight = APP.layout().itemHeight;
		String[] emptyTitles = {"\u5192\u967a\u306e\u66f81", "\u5192\u967a\u306e\u66f82", "\u5192\u967a\u306e\u66f83"};
		String[] prefixes = {"\uff11\uff1a", "\uff12\uff1a", "\uff13\uff1a"};
		controls[0] = createCtrl(14, 0, 0.0F, APP.message().window.getPosition().y - (APP.layout().listHeight - 65.0F), 320.0F, APP.layout().listHeight - 65.0F, "", 0, false);
		controls[0].setInteractive(true);
		controls[0].getView().setTouchable(false);
		controls[0].setCentered(false);
		APP.addToLayer(1, controls[0]);
		for (int book = 0; book < 3; book++) {
			if (game.dataFile.slotState(book) != 0) {
				String title = prefixes[book] + APP.system().slotTitle(book, 0);
				String level = "Lv" + String.format("%d", Integer.valueOf(game.dataFile.slotLevel(book)));
				controls[book + 1] = createCtrl(2, 1, controls[0].getView().getSize().x / 2.0F - 130.0F, (12.0F + itemHeight) * book + (18.0F + 15.0F), 260.0F, itemHeight, "",
						0, true);
				controls[book + 1].setCentered(false);
				controls[book + 10] = createCtrl(1, 0, 40.0F, 10.0F, 0.0F, 0.0F, title, 0, false);
				controls[book + 10].setCentered(false);
				controls[book + 10].setValueText(level, 150.0F, 0.0F, 17, 0);
				controls[book + 1].add(controls[book + 10]);
				controls[0].add(controls[book + 1]);
			} else {
				controls[book + 1] = createCtrl(2, 1, controls[0].getView().getSize().x / 2.0F - 130.0F, (12.0F + itemHeight) * book + (18.0F + 15.0F), 260.0F, itemHeight,
						emptyTitles[book], 0, false);
				controls[book + 1].setCentered(false);
				controls[book + 1].setInteractive(true);
				controls[0].add(controls[book + 1]);
			}
		}
		controls[4] = createCtrl(1, 1, controls[0].getView().getSize().x / 2.0F, 12.0F, 0.0F, 0.0F, "\u307c\u3046\u3051\u3093\u306e\u3057\u3087", 0, false);
		controls[4].setCentered(false);
		controls[0].add(controls[4]);
		createMenuWindow();
		menuWindow.enable();
	}

	/**
	 * Offers a found item and swaps it into a member's bag when accepted. The item comes from
	 * itemIndex when the mode bits 0xf00 are 256, from eventItems[index][1] when they are 512 or
	 * 768, and from the low byte of mode otherwise. The flow runs 0 (introduce and ask), 200 (pick
	 * the slot to give up), 300 (confirm and swap), 900 (decline) and 999 (end).
	 */
	public void runItemPickup()
	{
		int item;
		if ((mode & 0xf00) == 256) {
			item = itemIndex;
		} else if ((mode & 0xf00) == 512) {
			item = GameData.eventItems[index][1];
		} else if ((mode & 0xf00) == 768) {
			item = GameData.eventItems[index][1];
		} else {
			item = mode & 0xff;
		}
		if (state[0] == 0 && !APP.message().busy) {
			if (state[1] == 0) {
				APP.message().setBufferText(0, APP.story().items[item].name);
				APP.message().startTextWithScroll(APP.story().shopMessages[6][0], true);
				state[1] = 10;
			} else if (state[1] == 10) {
				APP.message().startTextWithScroll(APP.story().shopMessages[6][1], true);
				state[1] = 20;
			} else if (state[1] == 20) {
				APP.clearMessage(true);
				APP.message().redraw = true;
				if (APP.message().args[0] == 0) {
					APP.clearMessage(true);
					APP.message().redraw = true;
					APP.message().startTextWithScroll(APP.story().shopMessages[6][2], true);
					state[0] = 200;
					state[1] = 0;
					for (int k = 0; k < 3; k++) {
						candidates[k] = -1;
					}
					Window.collectActiveMembers(candidates, game);
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[6][6], true);
					state[0] = 900;
				}
			}
		} else if (state[0] == 100 && !APP.message().busy) {
			if (state[1] == 0) {
				for (int k = 0; k < 4; k++) {
					candidates[k] = -1;
				}
				for (int k = 0; k < 10; k++) {
					slots[k] = -1;
				}
				int members = Window.collectActiveMembers(candidates, game);
				charIndex[0] = candidates[0];
				count = Window.collectItemsOfType(charIndex[0], slots, 0, game);
				if (members > 1) {
					APP.message().startTextWithScroll(APP.story().shopMessages[6][7], true);
					state[1] = 10;
				} else {
					APP.clearMessage(true);
					APP.message().redraw = true;
					APP.message().startTextWithScroll(APP.story().shopMessages[6][2], true);
					state[0] = 200;
					state[1] = 0;
				}
			} else if (state[1] == 10) {
				APP.clearMessage(true);
				locked[0] = true;
				refresh[0] = true;
				charIndex[0] = candidates[0];
				count = Window.collectItemsOfType(charIndex[0], slots, 0, game);
				state[1] = 20;
			} else if (state[1] == 20) {
				if (GameSys.isEnabled(1, 131088)) {
					APP.clearMessage(true);
					APP.message().showText(APP.story().shopMessages[6][1]);
					state[0] = 0;
					state[1] = 20;
				} else if (GameSys.isEnabled(1, 16)) {
					locked[0] = false;
					refresh[0] = true;
					charIndex[0] = candidates[activeChar];
					APP.message().showText(APP.story().shopMessages[6][2]);
					state[0] = 200;
					state[1] = 0;
				}
			}
		} else if (state[0] == 200 && !APP.message().busy) {
			if (state[1] == 0) {
				APP.clearMessage(true);
				pending[1] = true;
				dirty[1] = true;
				for (int k = 0; k < 10; k++) {
					slots[k] = -1;
				}
				charIndex[0] = 0;
				activeChar = charIndex[0];
				count = Window.collectItemsOfType(charIndex[0], slots, 0, game);
				resetWindows();
				buildItemList();
				menuWindow.enable();
				focusIndex = -1;
				state[1] = 10;
			} else if (state[1] == 10) {
				pollControls();
				pageMainWindow();
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					if (focusIndex != -1) {
						reelSpeed[1] = slots[focusIndex] & 0xff;
						pending[1] = false;
						dirty[1] = true;
						APP.message().setBufferText(1, APP.story().items[reelSpeed[1]].name);
						// An item with flag 0x100 is refused with message 4 and the list is reset.
						// An entry with bit 0x100 whose item has flag 0x20 waits six frames and
						// then shows message 8. Any other item goes to 300 for confirmation.
						if ((GameData.itemDefs[reelSpeed[1]].flags & 0x100) != 0) {
							APP.message().showText(APP.story().shopMessages[6][4]);
							state[0] = 200;
							state[1] = 0;
							focusIndex = -1;
						} else if ((slots[focusIndex] & 0x100) != 0 && (GameData.itemDefs[reelSpeed[1]].flags & 0x20) != 0) {
							pending[1] = true;
							dirty[1] = false;
							state[1] = 100;
							reelSpeed[3] = 6;
						} else {
							APP.message().showText(APP.story().shopMessages[6][3]);
							state[0] = 300;
							state[1] = 0;
						}
						if (dividers[0] != null) {
							SLFunc.consume(dividers[0]);
							dividers[0] = null;
						}
						setInputLocked(true);
						setRowsVisible(true, 0);
					} else {
						// Without a click, a drag on a party row switches the listed member
						// through candidates[row], and the loop stops at that row.
						int row = 0;
						for (int member = 0; member < 3; member++) {
							if (APP.player().inParty[member] && partyRows[member] != null && partyRows[member].getView() != null) {
								if (partyRows[member].getView().isTouchStarted()) {
									game.sound.playSe(41, 5);
								}
								if (partyRows[member].getView().isDragged()) {
									charIndex[0] = candidates[row];
									activeChar = charIndex[0];
									for (int k = 0; k < 10; k++) {
										slots[k] = -1;
									}
									count = Window.collectItemsOfType(charIndex[0], slots, 0, game);
									buildItemList();
									break;
								}
								row++;
							}
						}
					}
				} else {
					setInputLocked(true);
					setRowsVisible(true, 0);
					APP.message().startTextWithScroll(APP.story().shopMessages[6][6], true);
					state[0] = 900;
				}
			} else if (state[1] == 100) {
				// reelSpeed[3] counts down from 6, so message 8 appears on the seventh frame.
				reelSpeed[3]--;
				if (reelSpeed[3] < 0) {
					APP.restoreBgm(true);
					APP.message().showText(APP.story().shopMessages[6][8]);
					pending[1] = false;
					dirty[1] = true;
					state[1] = 200;
				}
			} else if (state[1] == 200) {
				APP.message().startTextWithScroll(APP.story().shopMessages[6][2], true);
				state[1] = 210;
			} else if (state[1] == 210) {
				APP.clearMessage(true);
				pending[1] = true;
				dirty[1] = true;
				state[0] = 200;
				state[1] = 10;
			}
		} else if (state[0] == 300 && !APP.message().busy) {
			if (state[1] == 0) {
				APP.clearMessage(true);
				APP.message().redraw = true;
				if (APP.message().args[0] == 0) {
					APP.message().setBufferText(2, game.playerData2.messageNames[charIndex[0]]);
					APP.message().startTextWithScroll(APP.story().shopMessages[6][5], true);
					// With the mode bits 768, a confirmed swap also clears the field event when
					// the story holds it.
					if ((mode & 0xf00) == 768 && APP.story().hasEvent(APP.event().id)) {
						APP.field().clearEvent();
					}
					resetWindows();
					if (mainWindow != null) {
						SLFunc.consume(mainWindow);
						mainWindow = null;
					}
					if (menuWindow != null) {
						SLFunc.consume(menuWindow);
						menuWindow = null;
					}
					if (infoWindow != null) {
						SLFunc.consume(infoWindow);
						infoWindow = null;
					}
					state[1] = 10;
				} else {
					APP.message().startTextWithScroll(APP.story().shopMessages[6][6], true);
					state[0] = 900;
					focusIndex = -1;
				}
			} else if (state[1] == 10) {
				// The chosen slot is removed first, and then the found item is added to the same
				// member.
				game.playerData2.removeItem(charIndex[0], focusIndex, false);
				game.playerData2.addItem(charIndex[0], item);
				state[0] = 999;
			}
		} else if (state[0] == 900 && !APP.message().busy) {
			if ((mode & 0xf00) == 256) {
				// Declining clears the source flag at index: chestFlags for mode bits 256,
				// eventFlags for 512 and 768.
				APP.story().chestFlags[index] = false;
			} else if ((mode & 0xf00) == 512) {
				APP.story().eventFlags[index] = false;
			} else if ((mode & 0xf00) == 768) {
				APP.story().eventFlags[index] = false;
			}
			resetWindows();
			if (mainWindow != null) {
				SLFunc.consume(mainWindow);
				mainWindow = null;
			}
			if (menuWindow != null) {
				SLFunc.consume(menuWindow);
				menuWindow = null;
			}
			if (infoWindow != null) {
				SLFunc.consume(infoWindow);
				infoWindow = null;
			}
			state[0] = 999;
		} else if (state[0] == 999 && !APP.message().busy) {
			active = false;
			focusIndex = -1;
		}
		// Input is blocked while a message waits for the player, or while pending[1] marks an open
		// list.
		if (APP.message().busy && APP.message().waitingInput || pending[1]) {
			APP.setInputBlocked(true);
		} else {
			APP.setInputBlocked(false);
		}
	}

	/**
	 * With show true, it replaces the menu buttons with two buttons at x 40 and 180 labelled
	 * menuTexts[1] and [2] and sets selectable. With false, it frees buttons 0 and 1 and clears
	 * selectable.
	 */
	public void showYesNo(boolean show)
	{
		if (show) {
			float top = APP.message().window.getPosition().y;
			for (int k = 0; k < menuButtons.length; k++) {
				if (menuButtons[k] != null) {
					SLFunc.consume(menuButtons[k]);
					menuButtons[k] = null;
				}
			}
			menuButtons[0] = createCtrl(13, 0, 110.0F - 70.0F, top + 110.0F, 100.0F, 36.0F, menuTexts[1], 0, true);
			menuButtons[1] = createCtrl(13, 0, 110.0F + 70.0F, top + 110.0F, 100.0F, 36.0F, menuTexts[2], 0, true);
			menuButtons[0].enable();
			menuButtons[1].enable();
			APP.addToLayer(2, menuButtons[0]);
			APP.addToLayer(2, menuButtons[1]);
			selectable = true;
		} else {
			if (menuButtons[0] != null) {
				SLFunc.consume(menuButtons[0]);
				menuButtons[0] = null;
			}
			if (menuButtons[1] != null) {
				SLFunc.consume(menuButtons[1]);
				menuButtons[1] = null;
			}
			selectable = false;
		}
	}

	/**
	 * Save and load, chosen by the low byte of mode: 0 the book picker, 1 a save at the current
	 * map, 3 a save made as if standing at the return point with the live state put back
	 * afterwards, 2 a fade-out and restart. Sub-kinds 1 and 3 finish in a single call.
	 */
	public void runSaveLoad()
	{
		int restorePos = 4;
		int kind = mode & 0xff;
		if (kind == 0) {
			if (state[0] == 0) {
				pending[0] = true;
				dirty[0] = true;
				state[0] = 120;
				buildBookList(false);
				focusIndex = -1;
				menuWindow.enable();
			} else if (state[0] == 120) {
				pollControls();
				if (!menuWindow.isDragged() && !game.backButton.isPressed()) {
					if (focusIndex != -1) {
						// Book rows start at control 1.
						focusIndex--;
						// A used book (state 1) other than the current one puts its place and
						// level into buffers 15 and 14 and sets lastResult 2. Any other pick sets
						// 0, and a cancel sets 1. The screen then ends with lastResult set.
						if (game.dataFile.slotState(focusIndex) == 1 && focusIndex != APP.story().currentSlot) {
							APP.message().setBufferInt(15, game.dataFile.slotPlace(focusIndex));
							APP.message().setBufferInt(14, game.dataFile.slotLevel(focusIndex));
							APP.message().lastResult = 2;
						} else {
							APP.message().lastResult = 0;
						}
						saveSlot = focusIndex;
						focusIndex = -1;
						APP.clearMessage(true);
						APP.message().redraw = true;
						active = false;
						menuWindow.disable();
						if (controls[0] != null) {
							SLFunc.consume(controls[0]);
							controls[0] = null;
						}
					}
				} else {
					APP.message().lastResult = 1;
					APP.clearMessage(true);
					APP.message().redraw = true;
					active = false;
					if (controls[0] != null) {
						SLFunc.consume(controls[0]);
						controls[0] = null;
					}
					resetWindows();
				}
			}
			if (APP.message().busy && APP.message().waitingInput || pending[0] && !pending[1]) {
				APP.setInputBlocked(true);
			} else {
				APP.setInputBlocked(false);
			}
		} else if (kind == 1) {
			// The current map picks the return point; a map not listed keeps the old returnPoint.
			APP.field().bankMapId = APP.field().mapId;
			if (APP.field().bankMapId == 2) {
				game.playerData2.returnPoint = 0;
			} else if (APP.field().bankMapId == 4) {
				game.playerData2.returnPoint = 1;
			} else if (APP.field().bankMapId == 9) {
				game.playerData2.returnPoint = 2;
			} else if (APP.field().bankMapId == 12) {
				game.playerData2.returnPoint = 3;
			} else if (APP.field().bankMapId == 15) {
				game.playerData2.returnPoint = 4;
			} else if (APP.field().bankMapId == 17) {
				game.playerData2.returnPoint = 5;
			} else if (APP.field().bankMapId == 23) {
				game.playerData2.returnPoint = 6;
			} else if (APP.field().bankMapId == 50) {
				game.playerData2.returnPoint = 7;
			}
			game.dataFile.slot = saveSlot;
			game.dataFile.save();
			APP.system().setScene(4);
			active = false;
		} else if (kind == 3) {
			// Saves from the return point, then puts the current state back.
			game.dataFile.slot = saveSlot;
			// specialMode, the world position and, on maps of type 38, the party values are copied
			// away first. They are written back after setScene, so the save gets the return-point
			// state while play goes on unchanged.
			boolean special = game.playerData2.specialMode;
			slots[0] = game.playerData2.worldMap;
			slots[1] = game.playerData2.worldX;
			slots[2] = game.playerData2.worldY;
			slots[3] = game.playerData2.worldDir;
			// Each member adds 7 stats, one packed status word and 10 items, 18 values. The status
			// word holds 1 for in the party, 2 for cursed and 4 for poisoned, so a member in the
			// party and poisoned stores 5. The gold follows at index 58.
			if (GameData.maps[APP.field().bankMapId].type == 38) {
				int pos = 4;
				for (int member = 0; member < 3; member++) {
					slots[pos++] = game.playerData2.hp[member];
					slots[pos++] = game.playerData2.mp[member];
					slots[pos++] = game.playerData2.baseAttack[member];
					slots[pos++] = game.playerData2.baseAgility[member];
					slots[pos++] = game.playerData2.baseDefense[member];
					slots[pos++] = game.playerData2.maxHp[member];
					slots[pos++] = game.playerData2.maxMp[member];
					int status = game.playerData2.inParty[member] ? 1 : 0;
					status = (game.playerData2.cursed[member] ? 2 : 0) | status;
					slots[pos++] = (game.playerData2.poisoned[member] ? 4 : 0) | status;
					int k = 0;
					while (k < 10) {
						slots[pos] = game.playerData2.items[member][k];
						k++;
						pos++;
					}
				}
				slots[pos] = game.playerData2.gold;
				game.playerData2.prepareSave();
			}
			// specialMode is turned off and the party warps to the return point only for the save.
			game.playerData2.specialMode = false;
			APP.field().warpTo(GameData.warpPoints[game.playerData2.returnPoint][4]);
			game.dataFile.save();
			APP.system().setScene(4);
			game.playerData2.specialMode = special;
			game.playerData2.worldMap = slots[0];
			game.playerData2.worldX = slots[1];
			game.playerData2.worldY = slots[2];
			game.playerData2.worldDir = slots[3];
			// The same layout is read back in the same order, and recalcStatus runs for each
			// member after its values are in place.
			if (GameData.maps[APP.field().bankMapId].type == 38) {
				for (int member = 0; member < 3; member++) {
					game.playerData2.hp[member] = slots[restorePos++];
					game.playerData2.mp[member] = slots[restorePos++];
					game.playerData2.baseAttack[member] = slots[restorePos++];
					game.playerData2.baseAgility[member] = slots[restorePos++];
					game.playerData2.baseDefense[member] = slots[restorePos++];
					game.playerData2.maxHp[member] = slots[restorePos++];
					game.playerData2.maxMp[member] = slots[restorePos++];
					game.playerData2.inParty[member] = (slots[restorePos] & 1) != 0;
					game.playerData2.cursed[member] = (slots[restorePos] & 2) != 0;
					game.playerData2.poisoned[member] = (slots[restorePos] & 4) != 0;
					restorePos++;
					int k = 0;
					while (k < 10) {
						game.playerData2.items[member][k] = slots[restorePos];
						k++;
						restorePos++;
					}
					game.playerData2.recalcStatus(member);
				}
				game.playerData2.gold = slots[restorePos];
			}
			active = false;
		} else if (kind == 2) {
			// Sub-kind 2 fades out, stops the field and resets the game state, waits five frames
			// and one more redraw, and then restarts.
			if (state[0] == 0 && !APP.message().busy) {
				GameSys.setFlag(500);
				APP.fader().start(500, 0, true);
				state[0] = 10;
			} else if (state[0] == 10 && !APP.message().busy && !game.fading) {
				APP.setFieldActive(false);
				GameSys.reset();
				state[0] = 20;
				state[1] = 5;
			} else if (state[0] == 20) {
				state[1]--;
				if (state[1] <= 0) {
					state[0] = 30;
				}
			} else if (state[0] == 30 && !APP.message().busy) {
				APP.message().redraw = true;
				state[0] = 40;
			} else if (state[0] == 40 && !APP.message().busy) {
				APP.message().redraw = false;
				active = false;
				APP.restart(true);
			}
		}
	}

	/**
	 * true dims the menu button, mainWindow and every control and blocks their touches, and also
	 * switches the divider's paint mode. false undoes all of this.
	 */
	public void setInputLocked(boolean flag)
	{
		setWindowVisible(flag);
		if (mainWindow != null) {
			mainWindow.setDimmed(flag);
			if (flag) {
				mainWindow.setInteractive(false);
			} else {
				mainWindow.setInteractive(true);
			}
		}
		for (int k = 0; k < 80; k++) {
			if (controls[k] != null) {
				controls[k].setDimmed(flag);
			}
		}
		if (dividers[0] != null) {
			if (flag) {
				dividers[0].setPaintMode(-1734831873);
			} else {
				dividers[0].setPaintMode(-252647169);
			}
		}
	}

	// Scrolling text pages with fades in between.
	public void runEpilogue()
	{
		if (state[0] == 0) {
			state[0] = 10;
			// state[1] starts at 8500 and drops by 50 per frame, 170 frames before the first fade.
			state[1] = 8500;
			reelSpeed[0] = 0;
			reelSpeed[1] = 0;
			reelSpeed[2] = 0;
			reelSpeed[3] = 0;
		} else if (state[0] == 10 && !game.fading) {
			state[1] -= 50;
			if (state[1] <= 0) {
				GameSys.setFlag(-1500);
				APP.fader().start(-1500, 0, true);
				state[0] = 15;
			}
		} else if (state[0] == 15) {
			state[1] = 2500;
			drawScrollText();
			if (!game.fading) {
				state[0] = 20;
				// Each page stays up for 7000 / 50 = 140 frames unless a tap ends it early.
				state[1] = 7000;
			}
		} else if (state[0] == 20) {
			drawScrollText();
			state[1] -= 50;
			if (APP.input().isTapped()) {
				state[1] = 0;
			}
			if (state[1] <= 0) {
				// reelSpeed[3] is the page index into scrollTexts[0][8]. After the fourth page
				// (index 3) the final fade leads to 30 in place of the next page.
				if (reelSpeed[3] + 1 == 4) {
					GameSys.setFlag(2000);
					APP.fader().start(2000, 0, true);
					state[0] = 30;
				} else {
					GameSys.setFlag(1500);
					APP.fader().start(1500, 0, true);
					state[0] = 25;
					state[1] = 0;
				}
			}
		} else if (state[0] == 25) {
			drawScrollText();
			if (!game.fading) {
				if (reelSpeed[3] + 1 == 4) {
					state[0] = 30;
				} else {
					state[0] = 10;
					state[1] = 0;
					reelSpeed[3]++;
				}
			}
		} else if (state[0] == 30 && game.fading) {
			drawScrollText();
		} else if (state[0] == 30 && !game.fading) {
			// Once the final fade is over the credits end, the field becomes active again and the
			// screen closes.
			APP.endCredits();
			APP.setFieldActive(true);
			active = false;
		}
	}

	/**
	 * Builds one row for each party member, packed into display slots in member order, and then
	 * relinks the windows. compare is passed on to createPartyRow.
	 */
	public void buildPartyRows(boolean compare)
	{
		int slot = 0;
		listWindow.enable();
		listWindow.setDimmed(false);
		for (int member = 0; member < 3; member++) {
			if (APP.player().inParty[member]) {
				createPartyRow(member, slot, compare);
				slot++;
			}
		}
		linkViews();
	}

	/**
	 * Draws the current page line by line in white. Each line is centred on x 160 by its text
	 * width and lines are 40 units apart, starting at the screen middle plus reelSpeed[2] * 40 -
	 * 40, which is 40 units above the middle when reelSpeed[2] is 0.
	 */
	public void drawScrollText()
	{
		int left = reelSpeed[1] * 12 + 24;
		int y = (int) (APP.layout().screenHeight / 2.0F + (reelSpeed[2] * 40 - 40));
		String[] lines = APP.story().scrollTexts[0][8][reelSpeed[3]].split("\n");
		for (int k = 0; k < lines.length; k++) {
			int x = (int) (160.0F - SLFunc.textWidth(lines[k], APP.message().fonts[0].getSize()) / 2.0F);
			game.drawText(lines[k], x, y + k * 40, 16777215);
		}
	}

	/**
	 * true dims the menu button, makes it untouchable and shows icon frame 1; false restores frame
	 * 0. It does nothing before menuWindow exists.
	 */
	public void setWindowVisible(boolean flag)
	{
		int frame = 1;
		if (menuWindow != null) {
			menuWindow.setTouchable(!flag);
			menuWindow.setDimmed(flag);
			shopImage.setFrame(!flag ? 0 : frame);
		}
	}

	public void onIdle()
	{
	}

	/**
	 * Builds the item list used by runItemPickup from slots. The party rows are built first, then
	 * the item rows centred in each page. An empty first slot of activeChar shows the empty
	 * message instead.
	 */
	public void buildItemList()
	{
		boolean[] used = new boolean[10];
		int[] types = new int[10];
		int[] colors = new int[10];
		SLVec2[] positions = new SLVec2[10];
		String[] names = new String[10];
		boolean[] marks = new boolean[10];
		int shown = 0;
		float center = mainWindow.getSize().x / 2.0F;
		float itemWidth = APP.layout().itemWidth;
		float itemHeight = APP.layout().itemHeight;
		disableMessageWindow();
		listWindow.enable();
		buildPartyRows(false);
		clearControls();
		if (APP.player().items[activeChar][0] == 0) {
			String s = APP.player().listNames[activeChar] + "\u306f\u3000\u3069\u3046\u3050\u3092\u3082\u3063\u3066\u3044\u306a\u3044";
			showMessage(activeChar, s);
		} else {
			for (int k = 0; k < 10; k++) {
				used[k] = false;
				types[k] = 8;
				positions[k] = new SLVec2();
				positions[k].set(APP.layout().listWidth / 2.0F - itemWidth / 2.0F + (k <= 4 ? 0.0F : APP.layout().listWidth),
						(k >= 5 ? k - 5 : k) * (itemHeight + 5.0F) + 15.0F);
				colors[k] = 0;
				names[k] = "";
				marks[k] = false;
				int item = slots[k];
				if (item > 0) {
					if ((item & 0x100) != 0) {
						colors[k] = 16;
					}
					int id = item & 0xff;
					names[k] = APP.story().items[id].name;
					controls[k] = createCtrl(types[k], colors[k], positions[k].x, positions[k].y, itemWidth, itemHeight, names[k], 2, true);
					used[k] = true;
					shown++;
				}
			}
			if (shown > 5) {
				mainWindow.setPageCount(2, 0.0F, 0);
				mainWindow.setScrollBar(APP.layout().scrollBarX, APP.layout().scrollBarHeight);
			} else {
				mainWindow.setPageCount(1, 0.0F, 0);
				mainWindow.setPage(1);
			}
			mainWindow.enable();
			mainWindow.setDimmed(false);
			// Row 0 is selected and described only when at least one row was made.
			if (shown != 0) {
				cursor = 0;
				if (controls[cursor].getView().isFocusable()) {
					controls[cursor].select();
				}
				showItemInfo(false, 0, 0);
			}
			linkViews();
		}
	}

	// Items kept at the bank, with their stored counts.
	public void buildStorageList()
	{
		// Arrays are sized 67, so the item id can serve both as the array index and as the control
		// index.
		boolean[] used = new boolean[67];
		int[] types = new int[67];
		int[] colors = new int[67];
		SLVec2[] positions = new SLVec2[67];
		new SLVec2();
		String[] names = new String[67];
		int shown = 0;
		float center = APP.layout().listWidth / 2.0F;
		float itemWidth = APP.layout().itemWidth;
		float itemHeight = APP.layout().itemHeight;
		disableMessageWindow();
		clearControls();
		mainWindow.setScale(APP.layout().listWidth, APP.layout().listHeight);
		// The control index is the item id (1 to 66), but the place follows shown: shown / 5 picks
		// the page and shown % 5 the row. For example, the seventh stored item (shown 6) goes on
		// page 1, row 1.
		for (int item = 1; item < 67; item++) {
			types[item] = 8;
			colors[item] = 0;
			positions[item] = new SLVec2();
			positions[item].set(0.0F, 0.0F);
			positions[item].set(center - itemWidth / 2.0F + (int) (APP.layout().listWidth * (shown / 5)), 15.0F + (5.0F + itemHeight) * (shown % 5));
			int stored = APP.player().storedItems[item];
			if (stored > 0) {
				names[item] = APP.story().items[item].name;
				if (controls[item] != null) {
					SLFunc.consume(controls[item]);
					controls[item] = null;
				}
				controls[item] = createCtrl(types[item], colors[item], positions[item].x, positions[item].y, itemWidth, itemHeight, names[item], 2, true);
				used[item] = true;
				String s = String.format("%d", Integer.valueOf(stored));
				CCtrlView countLabel = new CCtrlView();
				// The stored count sits in the lower right corner of the item control, in a
				// 10-point font.
				countLabel.setup(1, itemWidth - 1.0F, itemHeight - 12.0F, 0.0F, 0.0F, s, 2);
				countLabel.setFontSize(10.0F);
				controls[item].add(countLabel);
				if (shown == 0) {
					if (controls[item].getView() != null && controls[item].getView().isFocusable()) {
						controls[item].select();
					}
					// The first stored item becomes both cursor and prevCursor, so pollControls
					// does not handle it again as a new selection.
					cursor = item;
					prevCursor = cursor;
					showItemInfo(false, mode, 0);
				}
				shown++;
			}
		}
		if (shown > 5) {
			// The page count rounds up through + 0.9: 6 items give 1.2 + 0.9 = 2.1, that is 2
			// pages; 10 give 2.9, that is 2; 11 give 3.1, that is 3.
			mainWindow.setPageCount((int) (shown / 5.0F + 0.9F), 0.0F, 0);
			mainWindow.setScrollBar(APP.layout().scrollBarX, APP.layout().scrollBarHeight);
		} else {
			mainWindow.setPageRange(0, 1.0F);
			mainWindow.setPage(1);
			mainWindow.refreshLayout();
		}
		focusIndex = -1;
		mainWindow.enable();
		linkViews();
	}

	/** The windows of an earlier build are released first, so a rebuild leaves one set on the layer. */
	public void createWindows()
	{
		releaseWindows();
		createMenuWindow();
		// The party panel is shorter by rowHeight + rowSpacing for each absent member, so a party
		// of two is one row shorter than partyPanelHeight.
		float height = APP.layout().partyPanelHeight - (APP.layout().rowHeight + APP.layout().rowSpacing) * (3 - APP.player().partySize());
		listWindow = createWindow(0.0F, APP.layout().screenHeight - height - APP.layout().buttonHeight, APP.layout().partyPanelWidth, height, "", false, 0);
		listWindow.setTouchable(false);
		listWindow.setInteractive(true);
		listWindow.disable();
		APP.addToLayer(0, listWindow);
		mainWindow = createWindow(320.0F - APP.layout().listWidth, APP.layout().screenHeight - APP.layout().buttonHeight - APP.layout().listHeight,
				APP.layout().listWidth, APP.layout().listHeight, "", false, 0);
		mainWindow.setPageCount(2, 0.0F, 0);
		mainWindow.setPageCount(1, 0.0F, 0);
		APP.addToLayer(0, mainWindow);
		menuWindow.disable();
		mainWindow.disable();
		mainWindow.setTouchable(false);
		// The lottery (16384) is the only kind without a gold panel.
		if ((mode & 0xf000) != 16384) {
			createGoldWindow();
		}
		linkViews();
	}

	/**
	 * Frees the three windows that createWindows makes itself. The gold panel is replaced
	 * separately by createGoldWindow.
	 */
	private void releaseWindows()
	{
		if (menuWindow != null) {
			SLFunc.consume(menuWindow);
			menuWindow = null;
		}
		if (listWindow != null) {
			SLFunc.consume(listWindow);
			listWindow = null;
		}
		if (mainWindow != null) {
			SLFunc.consume(mainWindow);
			mainWindow = null;
		}
	}

	/**
	 * Makes the bottom-right button, buttonWidth by buttonHeight, with the two-frame icon centred
	 * in it, and puts it on layer 0.
	 */
	public void createMenuWindow()
	{
		menuWindow = createWindow(320.0F - APP.layout().buttonWidth, APP.layout().screenHeight - APP.layout().buttonHeight, APP.layout().buttonWidth,
				APP.layout().buttonHeight, "", false, 1);
		shopImage = new SLImageView(APP.images().menuIcon);
		shopImage.setFrameGrid(2, 1, 0);
		shopImage.setAlignment(0);
		shopImage.setPosition(menuWindow.getSize().x / 2.0F, menuWindow.getSize().y / 2.0F);
		menuWindow.addChild(shopImage);
		APP.addToLayer(0, menuWindow);
	}

	/**
	 * Rebuilds the gold panel from APP.player().gold. The steps that spend or deposit gold call it
	 * afterwards so the shown figure follows the new amount.
	 */
	public void createGoldWindow()
	{
		if (infoWindow != null) {
			SLFunc.consume(infoWindow);
			infoWindow = null;
		}
		goldText = Command.formatValue("", APP.player().gold, 5);
		goldText = goldText + "G";
		infoWindow = createWindow(320.0F - APP.layout().goldPanelWidth, APP.layout().goldPanelY, APP.layout().goldPanelWidth, APP.layout().goldPanelHeight, "", false, 0);
		infoWindow.setTouchable(false);
		if (goldLabel != null) {
			SLFunc.consume(goldLabel);
			goldLabel = null;
		}
		goldLabel = createCtrl(1, 16777218, APP.layout().goldPanelWidth - 15.0F, APP.layout().goldPanelHeight / 2.0F - 5.0F, 0.0F, 0.0F, goldText, 0, false);
		infoWindow.addChild(goldLabel);
		APP.addToLayer(0, infoWindow);
	}

	/**
	 * Frees every control, the info strip, all windows, dividers and party rows, then builds the
	 * windows again unless mode is exactly 28672, the book picker.
	 */
	public void resetWindows()
	{
		int i = 0;
		for (int k = 0; k < 80; k++) {
			if (controls[k] != null) {
				SLFunc.consume(controls[k]);
				controls[k] = null;
			}
		}
		if (controls[68] != null) {
			SLFunc.consume(controls[68]);
			controls[68] = null;
		}
		if (controls[69] != null) {
			SLFunc.consume(controls[69]);
			controls[69] = null;
		}
		if (controls[67] != null) {
			SLFunc.consume(controls[67]);
			controls[67] = null;
		}
		if (mainWindow != null) {
			SLFunc.consume(mainWindow);
			mainWindow = null;
		}
		if (menuWindow != null) {
			SLFunc.consume(menuWindow);
			menuWindow = null;
		}
		if (infoWindow != null) {
			SLFunc.consume(infoWindow);
			infoWindow = null;
		}
		for (int k = 0; k < dividers.length; k++) {
			if (dividers[k] != null) {
				SLFunc.consume(dividers[k]);
				dividers[k] = null;
			}
		}
		for (; i < 3; i++) {
			if (partyRows[i] != null) {
				SLFunc.consume(partyRows[i]);
				partyRows[i] = null;
			}
		}
		if (listWindow != null) {
			SLFunc.consume(listWindow);
			listWindow = null;
		}
		if (mode != 28672) {
			createWindows();
			menuWindow.enable();
		}
	}

	/**
	 * Frees all 80 control slots but leaves the windows, menu buttons and party rows in place.
	 */
	public void clearControls()
	{
		for (int k = 0; k < 80; k++) {
			if (controls[k] != null) {
				SLFunc.consume(controls[k]);
				controls[k] = null;
			}
		}
	}

	// Checks the controls for a click (focusIndex) or a new selection (cursor).
	public void pollControls()
	{
		boolean selectionChanged = true;
		int ctrl = 0;
		boolean clicked;
		// Scans the controls in index order and stops at the first one that is dragged (a click,
		// which sets focusIndex) or newly selected (which sets cursor), so at most one event is
		// handled per frame. When neither is found, ctrl returns to 0 and nothing changes.
		while (true) {
			if (ctrl >= 80) {
				selectionChanged = false;
				clicked = false;
				ctrl = 0;
				break;
			}
			if (controls[ctrl] != null && !controls[ctrl].isLocked() && controls[ctrl].getView() != null) {
				if (controls[ctrl].getView().isTouchStarted()) {
					game.sound.playSe(41, 5);
				}
				if (controls[ctrl].getView().isDragged()) {
					focusIndex = ctrl;
					clicked = true;
					selectionChanged = false;
					break;
				}
				// A new selection moves the old cursor into prevCursor. The kind then decides how
				// the info strip and the party rows follow it.
				if (prevCursor != ctrl && controls[ctrl].getView().isSelected()) {
					prevCursor = cursor;
					cursor = ctrl;
					if ((mode & 0xf000) != 4096 && (mode & 0xf000) != 0) {
						// At the bank the two lists refresh on selection. In the storage list the
						// index is the id, so the comparison rows are rebuilt too. In the store
						// list the inventory entry is looked up for showItemInfo, and cursor is
						// put back afterwards.
						if ((mode & 0xf000) == 8192 && (state[0] == 700 && state[1] == 10 || state[0] == 400 && state[1] == 210)) {
							if (controls[ctrl].getView().isFocusable()) {
								controls[ctrl].select();
							}
							int savedCursor = cursor;
							if (state[0] == 700 && state[1] == 10) {
								showItemInfo(false, mode, 0);
								buildPartyRows(true);
								cursor = savedCursor;
							} else if (state[0] == 400 && state[1] == 210) {
								cursor = APP.player().items[charIndex[0]][cursor] & 0xff;
								showItemInfo(false, mode, 0);
								cursor = savedCursor;
							}
							clicked = false;
							break;
						}
						if ((mode & 0xf000) == 24576) {
							if (controls[ctrl].getView().isFocusable()) {
								controls[ctrl].select();
							}
							showItemInfo(false, mode, 0);
							clicked = false;
							break;
						}
						if ((mode & 0xf000) == 24576) {
							cursor = ctrl;
							showItemInfo(false, mode, 0);
							controls[ctrl].select();
							clicked = false;
							break;
						}
					} else {
						if (controls[ctrl].getView().isFocusable()) {
							controls[ctrl].select();
						}
						// In the item shops, buying (subMode 1 in state 200 outside the member
						// list) refreshes the info and the comparison rows, while selling (subMode
						// 2 at sub-step 300) refreshes only the info.
						if (subMode == 1 && state[0] == 200 && state[1] != 120) {
							showItemInfo(false, mode, 0);
							hoveredItem = slots[ctrl];
							buildPartyRows(true);
							clicked = false;
							break;
						}
						if (subMode == 2 && state[1] == 300) {
							showItemInfo(false, mode, 0);
							clicked = false;
							break;
						}
					}
					clicked = false;
					break;
				}
			}
			ctrl++;
		}
		// After a click or selection, every other control is set back to state 0.
		if (clicked || selectionChanged) {
			for (int k = 0; k < 80; k++) {
				if (controls[k] != null && ctrl != k) {
					controls[k].setState(0);
				}
			}
		}
	}

	/**
	 * The item shops' two choice buttons come from the same builder as the yes/no pair.
	 */
	public void showBuySellButtons()
	{
		showYesNo(true);
	}

	/**
	 * Bank top choice: menuTexts[3] on the left, read by runBank as button 0, and [4] on the
	 * right.
	 */
	public void showBankButtons()
	{
		float top = APP.message().window.getPosition().y;
		for (int k = 0; k < menuButtons.length; k++) {
			if (menuButtons[k] != null) {
				SLFunc.consume(menuButtons[k]);
				menuButtons[k] = null;
			}
		}
		menuButtons[0] = createCtrl(13, 0, 110.0F - 70.0F, top + 110.0F, 100.0F, 36.0F, menuTexts[3], 0, true);
		menuButtons[1] = createCtrl(13, 0, 110.0F + 70.0F, top + 110.0F, 100.0F, 36.0F, menuTexts[4], 0, true);
		menuButtons[0].enable();
		menuButtons[1].enable();
		APP.addToLayer(2, menuButtons[0]);
		APP.addToLayer(2, menuButtons[1]);
	}

	/**
	 * Second bank choice, labelled menuTexts[6] on the left and [5] on the right.
	 */
	public void showBankSubButtons()
	{
		float top = APP.message().window.getPosition().y;
		for (int k = 0; k < menuButtons.length; k++) {
			if (menuButtons[k] != null) {
				SLFunc.consume(menuButtons[k]);
				menuButtons[k] = null;
			}
		}
		menuButtons[0] = createCtrl(13, 0, 110.0F - 70.0F, top + 110.0F, 100.0F, 36.0F, menuTexts[6], 0, true);
		menuButtons[1] = createCtrl(13, 0, 110.0F + 70.0F, top + 110.0F, 100.0F, 36.0F, menuTexts[5], 0, true);
		menuButtons[0].enable();
		menuButtons[1].enable();
		APP.addToLayer(2, menuButtons[0]);
		APP.addToLayer(2, menuButtons[1]);
	}

	/**
	 * Builds the amount panel controls[5] above the message window: two dials (controls 0 and 1),
	 * fixed glyphs 2 to 5 inside controls[2], the confirm button controls[3] and the fill button
	 * controls[4]. extraCtrl above it shows bankDeposit * 1000. Controls 0 to 4 are created
	 * unattached and then moved into the panel. infoWindow must exist, since extraCtrl takes its
	 * height.
	 */
	public void buildAmountInput()
	{
		clearControls();
		if (extraCtrl != null) {
			SLFunc.consume(extraCtrl);
			extraCtrl = null;
		}
		for (int k = 0; k < digitImages.length; k++) {
			CUIImageView view = new CUIImageView(new SLImageView(fontImage));
			// Each glyph view cuts fontImage into 5 by 3 frames, and updateAmountInput shows digit
			// n as frame n.
			view.getImageView().setFrameGrid(5, 3, 0);
			digitImages[k] = view;
		}
		controls[0] = createCtrl(12, 0, 30.0F, 50.0F, 40.0F, 40.0F, "", 0, false);
		controls[0].getView().setTouchable(false);
		digitImages[0].setPosition(controls[0].getView().getSize().x / 2.0F - fontImage.width() / 5 / 2, controls[0].getView().getSize().x / 2.0F - fontImage.height() / 3 / 2 - 1.0F);
		controls[0].add(digitImages[0]);
		controls[1] = createCtrl(12, 0, 70.0F, 50.0F, 40.0F, 40.0F, "", 0, false);
		controls[1].getView().setTouchable(false);
		digitImages[1].setPosition(controls[1].getView().getSize().x / 2.0F - fontImage.width() / 5 / 2, controls[1].getView().getSize().y / 2.0F - fontImage.height() / 3 / 2 - 1.0F);
		controls[1].add(digitImages[1]);
		controls[2] = createCtrl(1, 0, 100.0F, 54.0F, 40.0F, 40.0F, "", 0, false);
		controls[2].setFontSize(30.0F);
		for (int k = 2; k < 6; k++) {
			digitImages[k].setPosition((k - 2) * 30 + 15, 2.0F);
			if (k == 5) {
				digitImages[k].getImageView().setRegion(0.0F, 54.0F, 25.0F, 28.0F);
			}
			controls[2].add(digitImages[k]);
		}
		controls[5] = createCtrl(14, 0, 0.0F, APP.message().window.getPosition().y - 170.0F, 320.0F, 170.0F, "", 0, false);
		controls[5].setInteractive(true);
		controls[5].getView().setTouchable(false);
		APP.addToLayer(1, controls[5]);
		float buttonWidth = APP.layout().buttonWidth;
		controls[3] = createCtrl(2, 0, 320.0F - buttonWidth - 10.0F, controls[5].getView().getSize().y - APP.layout().buttonHeight - 10.0F, buttonWidth, APP.layout().buttonHeight, menuTexts[21], 0, true);
		controls[3].setInteractive(true);
		controls[4] = createCtrl(2, 0, controls[3].getPosition().x - 10.0F - 50.0F, controls[3].getPosition().y, 50.0F, controls[3].getView().getSize().y, "\u3055\u3044\u3060\u3044", 0,
				true);
		controls[4].setInteractive(true);
		for (int k = 0; k < 5; k++) {
			controls[5].add(controls[k]);
		}
		// extraCtrl covers the right half of the screen, 160 wide, directly above the panel and as
		// tall as the gold panel.
		extraCtrl = createCtrl(14, 0, 160.0F, 3.0F + (controls[5].getPosition().y - infoWindow.getSize().y), 160.0F, infoWindow.getSize().y, "", 0, false);
		controls[6] = createCtrl(1, 0, 10.0F, 8.0F, 0.0F, 0.0F, menuTexts[10], 0, false);
		controls[7] = createCtrl(1, 2, extraCtrl.getView().getSize().x - 10.0F, 8.0F, 0.0F, 0.0F, String.format("%dG", Integer.valueOf(APP.player().bankDeposit * 1000)),
				0, false);
		extraCtrl.add(controls[6]);
		extraCtrl.add(controls[7]);
		APP.addToLayer(0, extraCtrl);
		// The deposit label is linked to the panel, and both apply their links at once because
		// linkViews does not run here.
		extraCtrl.getView().link(true, controls[5].getView());
		extraCtrl.getView().applyLinks();
		controls[5].getView().applyLinks();
	}

	// what the message script checks while a shop window is open; the shops close through Back
	// (which the script checks as well), so this control is never shown and reads unpressed
	public CCtrlView closeButton = new CCtrlView();
	public int eventId;

	/** Per-frame drawing of the shops that draw more than windows: the reels and the epilogue text. */
	public void draw() {
		// 0x4000 and 0x8000 are 16384 and 32768, the lottery and epilogue kinds in update.
		if ((mode & 0xf000) == 0x4000) {
			drawReels();
		} else if ((mode & 0xf000) == 0x8000) {
			drawScrollText();
		}
	}

	/**
	 * Starting point for a screen: setMode resets the state and, for most kinds, builds fresh
	 * windows.
	 */
	public void open(int newMode) {
		setMode(newMode);
	}
}
