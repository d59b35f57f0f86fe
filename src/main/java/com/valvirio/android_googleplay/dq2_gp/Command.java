package com.valvirio.android_googleplay.dq2_gp;

/**
 * The field command menu: a window with each travelling member's name, level, HP and MP, the
 * party's gold, and a close button. GameMain opens it from the menu icon, runs update() every frame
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
		this.window.setPosition(10.0F, 20.0F);
		this.window.setSize(300.0F, 150.0F);
		this.closeButton.create(2, 220.0F, 110.0F, 70.0F, 30.0F, "とじる", 0);
		this.window.addChild(this.closeButton);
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
		}
	}

	public void close() {
		this.active = this.open = this.isOpen = this.visible = false;
		this.window.hide();
	}

	private void refresh() {
		this.baseView.removeAllSubviews();
		PlayerData party = APP.getPlayerData();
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
