package com.valvirio.android_googleplay.dq2_gp;

/**
 * The field command menu: a window with each travelling member's name, level, HP and MP, the
 * party's gold, and a close button. Its page buttons show a member's spells, items or equipment
 * (a member button picks whose), the party's status, or the options the save holds; a row's
 * button casts the field spell, uses the item (Window.resolveTileUse), equips or takes off the
 * item, or steps the option on. GameMain opens it from the menu icon, runs update() every frame
 * while it is active, and hands it the key it read (inputKey; 131088 closes). active and open
 * follow each other.
 */
public class Command extends SLObject {
	public static final int CLOSE_KEY = 131088;

	public boolean active;
	public boolean open;
	public boolean isOpen;
	public boolean visible;
	public boolean cancelable = true;
	public boolean captureRequested;
	public int mode;
	public int inputKey = -1;
	public int[] cursor = new int[4];

	public CUIView window;
	public SLView baseView = new SLView();
	public CCtrlView closeButton = new CCtrlView();
	public SLImage[] backgrounds = new SLImage[1];
	public SLImageView backgroundView = new SLImageView();
	public SLImageView cursorView = new SLImageView();
	public SLImage cursorImage;
	public SLImage iconImage;
	public SLImage menuIcon;
	public SLImage backIcon;
	public Dq2 game;

	public static final String[] PAGES = {"つよさ", "じゅもん", "どうぐ", "そうび", "せってい"};
	public static final String[] OPTIONS = {"メッセージ", "せんとう", "おんりょう", "パッドのいち", "パッドのおおきさ"};
	/** How many values each option steps through before it comes back to 0. */
	public static final int[] OPTION_VALUES = {7, 4, 5, 4, 3};
	public CCtrlView[] pageButtons = new CCtrlView[PAGES.length];
	public CCtrlView memberButton = new CCtrlView();
	/** The rows of the page: the member's spells or items, or the options. */
	public CCtrlView[] rows = new CCtrlView[PlayerData.SLOTS];
	/** What each row stands for: a learnTable index, an item slot or an option. */
	public int[] rowEntries = new int[PlayerData.SLOTS];
	public int member;

	public void setGame(Dq2 game) {
		this.game = game;
	}

	/** Loads the menu's images and builds the (hidden) window. */
	public void init() {
		this.iconImage = this.menuIcon = SLImage.load(APP.getAssets().open("command_icon.png"), 4);
		this.backIcon = SLImage.load(APP.getAssets().open("cancel_icon.png"), 4);
		this.cursorImage = SLImage.load(APP.getAssets().open("arrow_icon.png"), 4);
		this.backgrounds[0] = this.cursorImage;
		this.window = new CUIView();
		this.window.setPosition(10.0F, 10.0F);
		this.window.setSize(300.0F, 420.0F);
		this.closeButton.create(2, 150.0F, 380.0F, 70.0F, 30.0F, "とじる", 0); // left of the menu icon, which would take its taps
		this.window.addChild(this.closeButton);
		for (int i = 0; i < PAGES.length; i++) {
			this.pageButtons[i] = new CCtrlView();
			this.pageButtons[i].create(2, 6.0F + i * 58.0F, 130.0F, 56.0F, 30.0F, PAGES[i], 0);
			this.window.addChild(this.pageButtons[i]);
		}
		this.memberButton.create(2, 190.0F, 90.0F, 100.0F, 30.0F, "つぎのひと", 0);
		this.window.addChild(this.memberButton);
		this.window.addChild(this.baseView);
		this.window.hide();
		APP.addView(1, this.window);
	}

	public void open() {
		show(0);
	}

	/** Opens page mode: the party's status with gold. */
	public void show(int page) {
		this.mode = page;
		this.active = this.open = this.isOpen = this.visible = true;
		this.inputKey = -1;
		refresh();
		this.window.show();
	}

	public boolean isOpen() {
		return this.active;
	}

	/** Closes on the close button or Back (inputKey 131088). */
	public void update() {
		this.open = this.isOpen = this.visible = this.active;
		if (!this.active) {
			return;
		}
		if (!this.window.isEnabled()) {
			show(this.mode);
		}
		if (this.inputKey == CLOSE_KEY || this.closeButton.getButton().isClicked()) {
			close();
			return;
		}
		for (int i = 0; i < PAGES.length; i++) {
			if (this.pageButtons[i].getButton().isClicked()) {
				show(i);
			}
		}
		if (this.memberButton.getButton().isClicked()) {
			PlayerData party = APP.getPlayerData();
			do {
				this.member = (this.member + 1) % 3;
			} while (!party.inParty[this.member]);
			show(this.mode);
		}
		for (int i = 0; i < this.rows.length; i++) {
			if (this.rows[i] != null && this.rows[i].getButton().isClicked() && !this.game.message.busy) {
				choose(this.rowEntries[i]);
				show(this.mode);
			}
		}
	}

	/** A row was picked on the current page. */
	private void choose(int entry) {
		PlayerData party = APP.getPlayerData();
		GameData data = APP.getGameData();
		if (this.mode == 1) {
			GameData.Item spell = GameData.spells[GameData.learnTable[this.member][entry].spellId];
			if (party.mp[this.member] < spell.mpCost) {
				this.game.message.showText(data.messages[MESSAGE_NO_MP]);
				return;
			}
			party.consumeMp(this.member, spell.mpCost);
			party.healHp(this.member, spell.power);
			this.game.message.setNumber(3, party.hp[this.member]);
			this.game.message.showText(data.messages[36]);
		} else if (this.mode == 2) {
			int[] out = new int[3];
			Window.resolveTileUse(this.member, this.member, entry, out, this.game.message, this.game);
			if (out[1] >= 0) {
				this.game.message.showText(data.messages[out[1]]);
			}
		} else if (this.mode == 3) {
			int item = party.inventory[this.member][entry];
			if ((item & PlayerData.EQUIPPED) != 0) {
				party.unequipItem(this.member, entry);
			} else if (party.canEquip(this.member, item)) {
				party.equipItem(this.member, entry);
			}
		} else if (this.mode == 4) {
			int value = (optionValues(data)[entry] + 1) % OPTION_VALUES[entry];
			if (entry == 0) data.messageSpeed = value;
			if (entry == 1) data.battleSpeed = value;
			if (entry == 2) data.volume = value;
			if (entry == 3) data.padLayout = value;
			if (entry == 4) data.padSize = value;
			if (entry >= 3) { // re-places the pad and the menu icon as the layout button does
				APP.updateUiLayout(0);
				APP.updateUiLayout(1);
			}
		}
	}

	/** The options' values, in OPTIONS' order. */
	private static int[] optionValues(GameData data) {
		return new int[] {data.messageSpeed, data.battleSpeed, data.volume, data.padLayout, data.padSize};
	}

	/** The message for a spell cast without the MP for it. */
	public static final int MESSAGE_NO_MP = 90;

	public void close() {
		this.active = this.open = this.isOpen = this.visible = false;
		this.window.hide();
		this.closeButton.getButton().resetTouch(); // the hidden window keeps its click, which would close the next opening
	}

	private void refresh() {
		this.baseView.removeAllSubviews();
		PlayerData party = APP.getPlayerData();
		if (!party.inParty[this.member]) {
			this.member = 0;
		}
		java.util.Arrays.fill(this.rows, null);
		int count = 0;
		for (int i = 0; i < this.rows.length; i++) {
			String label = null;
			if (this.mode == 1 && i < 13 && GameData.learnTable[this.member][i].level <= party.levels[this.member]
					&& (GameData.spells[GameData.learnTable[this.member][i].spellId].useFlags & 1) != 0) {
				GameData.Item spell = GameData.spells[GameData.learnTable[this.member][i].spellId];
				label = spell.name + " " + spell.mpCost;
			} else if ((this.mode == 2 || this.mode == 3) && party.inventory[this.member][i] != 0) {
				int item = party.inventory[this.member][i];
				label = ((item & PlayerData.EQUIPPED) != 0 ? "E " : "") + GameData.items[item & 0xff].name;
			} else if (this.mode == 4 && i < OPTIONS.length) {
				label = OPTIONS[i] + " " + optionValues(APP.getGameData())[i];
			}
			if (label != null) {
				this.rows[count] = new CCtrlView();
				this.rows[count].create(2, 6.0F + count % 2 * 146.0F, 164.0F + count / 2 * 32.0F, 142.0F, 30.0F, label, 0);
				this.baseView.addChild(this.rows[count]);
				this.rowEntries[count++] = i;
			}
		}
		int row = 0;
		for (int m = 0; m < 3; m++) {
			if (!party.inParty[m]) {
				continue;
			}
			String line = party.names[m] + " Lv" + R2AddFunc.padNumber(party.levels[m], 2)
					+ " HP" + R2AddFunc.padNumber(party.hp[m], 3) + " MP" + R2AddFunc.padNumber(party.mp[m], 3);
			SLTextView text = new SLTextView(line, textColor(m, false));
			text.setPosition(12.0F, 12.0F + row++ * 24.0F);
			this.baseView.addChild(text);
		}
		SLTextView gold = new SLTextView(formatValue("G ", party.gold, 5), SLColor.rgb(255, 255, 255));
		gold.setPosition(12.0F, 118.0F);
		if (this.mode == 3) {
			gold.setText(this.game.playerData.names[this.member] + " こうげき" + party.attack[this.member] + " しゅび" + party.defense[this.member]);
		}
		this.baseView.addChild(gold);
	}

	/** White, yellow when the member is low on HP, grey when fallen; frames one shade darker. */
	public int textColor(int member, boolean frame) {
		PlayerData party = APP.getPlayerData();
		int color = party.hp[member] == 0 ? SLColor.rgb(128, 128, 128)
				: party.hp[member] * 4 <= party.maxHp[member] ? SLColor.rgb(255, 224, 0) : SLColor.rgb(255, 255, 255);
		return frame ? color & 0xE0E0E0FF : color;
	}

	/** The member's walking sprite as an icon. */
	public CUIImageView createIcon(int member) {
		SLImage sprite = APP.getPlayer().getSprite(member);
		return new CUIImageView(new SLImageView(sprite, 0.0F, 0.0F, 20.0F, 30.0F));
	}

	/** Marks row as the selected one of a window's party rows. */
	public static void focusRow(CUIView window, boolean selected, int row) {
		window.setHighlight(selected ? row + 1 : 0);
	}

	public static String formatValue(String prefix, int value, int width) {
		return prefix + R2AddFunc.padNumber(value, width);
	}

	/** One framed panel per travelling member, named and coloured as in the menu. */
	public static void buildPartyPanels(Dq2 game, int[] members, CUIView[] panels) {
		for (int i = 0; i < panels.length && i < members.length; i++) {
			if (members[i] < 0) {
				continue;
			}
			panels[i] = new CUIView();
			panels[i].setPosition(10.0F + i * 102.0F, 10.0F);
			panels[i].setSize(98.0F, 60.0F);
			panels[i].setLabel(APP.getPlayerData().names[members[i]]);
			panels[i].setTextColor(game.command.textColor(members[i], true));
		}
	}

	public int textFlags(int member, boolean frame) {
		return textColor(member, frame);
	}
}
