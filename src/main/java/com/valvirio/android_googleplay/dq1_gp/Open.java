/*
 * Drives the title menu, from the startup check of the save slots through the top menu, the log
 * list and its create, copy, move and delete flows, to starting or resuming play. update runs once
 * per frame as a state machine keyed on stepState. Each screen is built by calling setLayout,
 * which replaces listView, and then one of the build methods, which fill the shared controls
 * array. checkTouch turns a selected control into pendingTouch, and each step reads that index to
 * choose what happens next. setGame must come before reset, and reset before the first update.
 * update returns 1 while running, 0 once a slot has been chosen and the fade has finished, and 2
 * after backing out of the log menu.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;

public class Open {
	/**
	 * Back button view in the bottom-right corner; every input step reads its selection as going
	 * back, and it is hidden on the top menu.
	 */
	public CUIView rootView;
	/**
	 * Panel that holds the current screen's controls; setLayout discards and recreates it, so a
	 * reference to an older panel must not be kept.
	 */
	public CUIView listView;
	/**
	 * Twenty control slots shared by every screen. The index is what checkTouch reports; slot-list
	 * rows use 10 to 12, so pendingTouch minus 10 is the save slot, and their name labels use 13
	 * to 15.
	 */
	public CCtrlView [] controls;
	/**
	 * Holder for the name input; init builds it unattached, and it is added to view layer 1 only
	 * while a name is being typed.
	 */
	public CCtrlView inputCtrl;
	/**
	 * Full-screen half-transparent black rectangle, shown behind popups and during transitions.
	 */
	public SLRectView dimOverlay;
	/**
	 * Touchable icon on the top menu that calls launchPortal; iconImage is reloaded on each reset.
	 */
	public CUIImageView iconView;
	public SLImage iconImage;
	/**
	 * Value returned by update: 1 after reset, 0 when play should start, 2 after leaving the log
	 * menu.
	 */
	public int state;
	/**
	 * Set once init has built the persistent views, so later calls to init return at once.
	 */
	public boolean initialized;
	/**
	 * Index of the control checkTouch last found selected, or -1; each step consumes it and sets
	 * it back to -1.
	 */
	public int pendingTouch;
	/**
	 * Source row index kept between the two picks of the copy and move flows.
	 */
	public int lastTouch;
	/**
	 * Only element 0 is used, holding the index or command being dispatched.
	 */
	public int [] commands;
	// [0] step of the update state machine, [1] sub-step, [2] frame counter
	public int[] stepState;
	// Per-slot flags taken from the save data slot state
	public boolean[] selectedFlags;
	public Message message;
	/**
	 * Slot list mode: 0 browsing, 1 create, 2 delete; it chooses the title label and whether empty
	 * rows can be picked.
	 */
	public int mode;
	/**
	 * Last mode applied by setSoundMode; reset sets it to -1 so the next call always takes effect.
	 */
	public int soundMode;
	public Dq1 game;
	/**
	 * Number of slots 0-2 found with state 1; step 100 also uses it as the log menu's row of
	 * layoutTable.
	 */
	public int selectedCount;
	public int[] selectedIndices;
	/**
	 * Last argument given to setLayout; buildSlotList and setTitle shift their rows and title by
	 * it.
	 */
	public int layoutMode;
	public int unselectedCount;
	public int[] unselectedIndices;
	public CNameInput nameInput;
	public CCtrlView okCtrl;
	public SLImageView backgroundView;
	/**
	 * BGM and SE volume steps (volume divided by 25), taken when a new adventure is confirmed.
	 */
	public int[] moneyUnits;
	/**
	 * Message speed index picked on the grid screen, written again after the save is created.
	 */
	public int selectedSlot;
	/**
	 * Row of layoutTable that buildMenu lays out; 4 is the top menu.
	 */
	public int menuKind;
	/**
	 * Offset passed to setSoundMode as subIndex + 1 when name entry opens.
	 */
	public int subIndex;
	public String inputName;


    /**
     * Screen texts by index: 1 to 3 are the slot screen buttons and also the titles that setTitle
     * picks by mode, 6 and 7 the extra rows of the top menu, and 13 and 14 the two licence
     * paragraphs shown by top menu index 5.
     */
    private static final String[] labels = {
        "",
        "冒険の書をつくる",                  // 1
        "冒険の書を消す",                    // 2
        "冒険の書を移す",                    // 3
        "バトルメッセージのはやさ",          // 4
        "たびのねいろ",                      // 5
        "中断した冒険をする",                // 6
        "オートセーブから再開する",          // 7
        "", "", "ひょうじそくど",
        "", "",                              // 11-12
        "Copyright (c) 2002-2008 Xiph.org Foundation\n\nRedistribution and use in source and binary forms, with or without\nmodification, are permitted provided that the following conditions\nare met:\n\n- Redistributions of source code must retain the above copyright\nnotice, this list of conditions and the following disclaimer.\n\n- Redistributions in binary form must reproduce the above copyright\nnotice, this list of conditions and the following disclaimer in the\ndocumentation and/or other materials provided with the distribution.\n\n- Neither the name of the Xiph.org Foundation nor the names of its\ncontributors may be used to endorse or promote products derived from\nthis software without specific prior written permission.\n",  // 13
        "THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS\n``AS IS'' AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT\nLIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR\nA PARTICULAR PURPOSE ARE DISCLAIMED.  IN NO EVENT SHALL THE FOUNDATION\nOR CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL,\nSPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT\nLIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE,\nDATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY\nTHEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT\n(INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE\nOF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.",  // 14
        "", "", "", "", "", "", "", ""  // 15-22
    };

    /**
     * Two character tables searched by charToCode. Each entry gives its code to every character in
     * its array; entries with empty arrays never match, so only the entries that list characters
     * can produce a code. The same base kana gets different codes in the two tables: か gives 0,
     * but カ gives 2.
     */
    private static NameTable[][]nameTables = {
        // Table 0: hiragana
        {
            new NameTable(new char[]{  }, 11),
            new NameTable(new char[]{  }, 12),
            new NameTable(new char[]{  }, 13),
            new NameTable(new char[]{  }, 14),
            new NameTable(new char[]{  }, 15),
            new NameTable(new char[]{ 'は','ば','ぱ' }, 4),   // Ha-row
            new NameTable(new char[]{ 'ひ','び','ぴ' }, 5),   // Hi-row
            new NameTable(new char[]{ 'ふ','ぶ','ぷ' }, 6),   // Hu-row
            new NameTable(new char[]{ 'へ','べ','ぺ' }, 7),   // He-row
            new NameTable(new char[]{ 'ほ','ぼ','ぽ' }, 8),   // Ho-row

            new NameTable(new char[]{ }, 11),
            new NameTable(new char[]{ }, 12),
            new NameTable(new char[]{ }, 13),
            new NameTable(new char[]{ }, 14),
            new NameTable(new char[]{ }, 15),
            // K-row hiragana
            new NameTable(new char[]{ 'か','が' }, 0),  // Ka
            new NameTable(new char[]{ 'き','ぎ' }, 1),  // Ki
            new NameTable(new char[]{ 'く','ぐ' }, 2),  // Ku
            new NameTable(new char[]{ 'け','げ' }, 3),  // Ke
            new NameTable(new char[]{ 'こ','ご' }, 4),  // Ko

            new NameTable(new char[]{  }, 9),
            new NameTable(new char[]{  }, 10),
            new NameTable(new char[]{  }, 11),
            new NameTable(new char[]{  }, 12),
            new NameTable(new char[]{  }, 13),
            new NameTable(new char[]{  }, 10),
            new NameTable(new char[]{  }, 11),
            new NameTable(new char[]{  }, 12),
            new NameTable(new char[]{  }, -1),
            new NameTable(new char[]{  }, -2),
            // S-row
            new NameTable(new char[]{ 'さ','ざ' }, 5),  // Sa
            new NameTable(new char[]{ 'し','じ' }, 6),  // Shi
            new NameTable(new char[]{ 'す','ず' }, 7),  // Su
            new NameTable(new char[]{ 'せ','ぜ' }, 8),  // Se
            new NameTable(new char[]{ 'そ','ぞ' }, 9),  // So

            new NameTable(new char[]{  }, 14),
            new NameTable(new char[]{  }, 15),
            new NameTable(new char[]{  }, 15),
            new NameTable(new char[]{  }, 15),
            new NameTable(new char[]{  }, 0),
            // T-row
            new NameTable(new char[]{ 'た','だ' }, 10), // Ta
            new NameTable(new char[]{ 'ち','ぢ' }, 11), // Chi
            new NameTable(new char[]{ 'つ','づ' }, 12), // Tsu
            new NameTable(new char[]{ 'て','で' }, 13), // Te
            new NameTable(new char[]{ 'と','ど' }, 14), // To

            new NameTable(new char[]{  }, 1),
            new NameTable(new char[]{  }, 2),
            new NameTable(new char[]{  }, 3),
            new NameTable(new char[]{  }, 4),
            new NameTable(new char[]{  }, 5),
            new NameTable(new char[]{  }, 15),
            new NameTable(new char[]{  }, 0),
            new NameTable(new char[]{  }, 1),
            new NameTable(new char[]{  }, 2),
            new NameTable(new char[]{  }, 3),
            new NameTable(new char[]{  }, 6),
            new NameTable(new char[]{  }, 7),
            new NameTable(new char[]{  }, 8),
            new NameTable(new char[]{  }, 9),
            new NameTable(new char[]{  }, 3),
        },

        // Table 1: katakana
        {
            new NameTable(new char[]{  }, 13),
            new NameTable(new char[]{  }, 14),
            new NameTable(new char[]{  }, 15),
            new NameTable(new char[]{  }, 0),
            new NameTable(new char[]{  }, 1),
            new NameTable(new char[]{ 'ハ','バ','パ' }, 6),
            new NameTable(new char[]{ 'ヒ','ビ','ピ' }, 7),
            new NameTable(new char[]{ 'フ','ブ','プ' }, 8),
            new NameTable(new char[]{ 'ヘ','ベ','ペ' }, 9),
            new NameTable(new char[]{ 'ホ','ボ','ポ' }, 10),

            new NameTable(new char[]{  }, 13),
            new NameTable(new char[]{  }, 14),
            new NameTable(new char[]{  }, 15),
            new NameTable(new char[]{  }, 0),
            new NameTable(new char[]{  }, 1),
            new NameTable(new char[]{ 'カ','ガ' }, 2),
            new NameTable(new char[]{ 'キ','ギ' }, 3),
            new NameTable(new char[]{ 'ク','グ' }, 4),
            new NameTable(new char[]{ 'ケ','ゲ' }, 5),
            new NameTable(new char[]{ 'コ','ゴ' }, 6),

            new NameTable(new char[]{  }, 11),
            new NameTable(new char[]{  }, 12),
            new NameTable(new char[]{  }, 13),
            new NameTable(new char[]{  }, 14),
            new NameTable(new char[]{  }, 15),
            new NameTable(new char[]{  }, 12),
            new NameTable(new char[]{  }, 13),
            new NameTable(new char[]{  }, 14),
            new NameTable(new char[]{  }, -1),
            new NameTable(new char[]{  }, -2),
            new NameTable(new char[]{ 'サ','ザ' }, 7),
            new NameTable(new char[]{ 'シ','ジ' }, 8),
            new NameTable(new char[]{ 'ス','ズ' }, 9),
            new NameTable(new char[]{ 'セ','ゼ' }, 10),
            new NameTable(new char[]{ 'ソ','ゾ' }, 11),

            new NameTable(new char[]{  }, 0),
            new NameTable(new char[]{  }, 15),
            new NameTable(new char[]{  }, 1),
            new NameTable(new char[]{  }, 15),
            new NameTable(new char[]{  }, 2),
            new NameTable(new char[]{ 'タ','ダ' }, 12),
            new NameTable(new char[]{ 'チ','ヂ' }, 13),
            new NameTable(new char[]{ 'ツ','ヅ' }, 14),
            new NameTable(new char[]{ 'テ','デ' }, 15),
            new NameTable(new char[]{ 'ト','ド' }, 0),

            new NameTable(new char[]{  }, 3),
            new NameTable(new char[]{  }, 4),
            new NameTable(new char[]{  }, 5),
            new NameTable(new char[]{  }, 6),
            new NameTable(new char[]{  }, 7),
            new NameTable(new char[]{  }, 1),
            new NameTable(new char[]{  }, 2),
            new NameTable(new char[]{  }, 3),
            new NameTable(new char[]{  }, 4),
            new NameTable(new char[]{  }, 5),
            new NameTable(new char[]{  }, 8),
            new NameTable(new char[]{  }, 9),
            new NameTable(new char[]{  }, 10),
            new NameTable(new char[]{  }, 11),
            new NameTable(new char[]{  }, 3),
            new NameTable(new char[]{  }, 0),
            new NameTable(new char[]{  }, 0),
            new NameTable(new char[]{  }, 0),
        },
    };

    /**
     * The command of each menu row, -1 for none, one row of six per menu kind; getText(1, command)
     * labels it. Commands: 0 play a log, 1 copy, 2 create, 3 (none), 4 delete, 5 licence, 6 move.
     * Kind 4 is the top menu: the logs, then the suspended game and the autosave.
     */
    private static final int[][]layoutTable = {
        { 2, -1, -1, -1, -1, -1 },
        { 0, 1, 2, 4, -1, -1 },
        { 0, 1, 2, 4, 6, -1 },
        { 0, 1, 4, 6, -1, -1 },
        { 0, 1, 2, -1, -1, -1 },
    };

    private static final int[]flagIndices = {
        1, 4, 6
    };

    /**
     * Twelve names compared by isUnlisted; at name entry a typed name equal to any of them is
     * refused.
     */
    private static final String[]unlistedNames = {
        "", "", "", "", "", "", "",
        "", "", "", "", ""
    };

    
	/**
	 * Allocates the fixed-size arrays and leaves every view null; setGame and then reset must run
	 * before update, since reset reads game and builds the views.
	 */
	public Open() {
		commands = new int [5];
		selectedIndices = new int[3];
		unselectedIndices = new int[3];
		stepState = new int[5];
		selectedFlags = new boolean[4];
		moneyUnits = new int [2];
		controls = new CCtrlView [20];

		initialized = false;	
		rootView = null;
		listView = null;
		inputCtrl = null;
		dimOverlay = null;
		iconView = null;
		iconImage = null;
		backgroundView = null;
		for (int i = 0; i < 20; i++) {
			controls[i] = null;
		}
		nameInput = null;
		okCtrl = null;
	}
	/**
	 * Starts the activity named by the explicit intent in a new, cleared task, and finishes this
	 * one only after startActivity returns. If that activity is not installed, the exception is
	 * swallowed and the menu keeps running.
	 */
	public static void launchPortal() {
		Context ctx = SLFunc.getContext();
		Intent it = new Intent();
		it.setClassName("com.valvirio.android_googleplay.dqportal_gp",
		"com.valvirio.android_googleplay.dqportal_gp.PortalActivity");
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		try { ctx.startActivity(it); SLSystem.finishActivity(); }
		catch (ActivityNotFoundException e) { }
	}
	
    /**
     * Returns the code of the first entry whose array contains ch, searching table 0 and then
     * table 1, or 0 when no entry does. For example, 'ぱ' is found in the Ha row and yields 4,
     * while 'パ' yields 6.
     */
    public int charToCode(char ch) {
        int result = 0;

        for (int i = 0; i < nameTables.length; i++) {
            for (int j = 0; j < nameTables[i].length; j++) {
                for (int k = 0; k < nameTables[i][j].chars.length; k++) {
                    if (ch == nameTables[i][j].chars[k]) {
                        return nameTables[i][j].value;
                    }
                }
            }
        }

        return result;
    }	
	/**
	 * Creates a control, lays it out through showMessage and attaches it by group: 1 to listView,
	 * 2 through detachItem on listView, 3 to the popup view. Any other value leaves it unattached
	 * for the caller to place. selectable turns on touch for its children.
	 */
	public CCtrlView addCtrlView(int type, int align, float centerX, float centerY,
            float width, float height, String text, int group, boolean selectable) {
		CCtrlView cctrlView = new CCtrlView();

		// showMessage takes align after the text, the reverse of this method's own argument order.
		cctrlView.showMessage(type, centerX, centerY, width, height, text, align);

		if (group == 1) {
		listView.addChild(cctrlView);
		} else if (group == 2) {
		listView.detachItem(cctrlView);
		} else if (group == 3) {
		game.gameScene.popupView.addChild(cctrlView);
		}
		if (selectable) cctrlView.setChildrenTouchable(true);
    
		return cctrlView;
	}
    /**
     * Same as addCtrlView, with the boolean mapped to group 1 (listView) or 0 (unattached).
     */
    public CCtrlView addCtrlViewFlag(
			int type, int align, float centerX, float centerY,
			float width, float height, String text,
			boolean group, boolean selectable) {
			return addCtrlView(type, align, centerX, centerY, width, height,
			text, group ? 1 : 0, selectable);
	}
	
	/**
	 * Builds a bare view with the given image style, position, size and title. isSubView attaches
	 * it to listView, which must then already exist; every caller in this class passes false and
	 * adds the view itself.
	 */
	public CUIView addUIView(float centerX, float centerY,
    float width, float height, String text, boolean isSubView, int imageStyle) {
		CUIView CUIView = new CUIView();

		CUIView.setImageStyle(imageStyle);
		CUIView.setPosition(centerX, centerY);
		CUIView.setSize(width, height);
		CUIView.setTitle(text);

		if (isSubView) {
		listView.addChild(CUIView);
		}

		return CUIView;
	}

	/**
	 * Restarts the menu from step 0 with state 1. The control references are only nulled here, and
	 * init builds the persistent views on its first call only. The icon image is reloaded each
	 * time, and the earlier one is discarded.
	 */
	public void reset() {
		state = 1;
		stepState[0] = 0;
		stepState[1] = 0;
		stepState[2] = 0;
		soundMode = -1;
		this.message = game.message;
		for (int i = 0; i < 20; i++) {
			controls[i] = null;
		}

		init();
		pendingTouch = -1;
		lastTouch = -1;
		if (iconImage != null) {
			SLFunc.discard(iconImage);
		}
		iconImage = SLImage.load(game.resources.load("DQ_pticon_1.png"));
	}
	
	/**
	 * Packs the indices of slots 0-2 whose flag is set into selectedIndices, fills the rest with
	 * -1, then rebuilds the slot list. Flags {true, false, true} give {0, 2, -1} and a count of 2.
	 */
	public void collectSelected(int start) {
		int i = 0;

		while (i < 3) {
			this.selectedIndices[i] = -1;
			i++;
		}

		int count = 0;
		i = 0;
		while (i < 3) {
			if (this.selectedFlags[i]) {
				this.selectedIndices[count] = i;
				count++;
			}
			i++;
		}

		selectedCount = count;
		buildSlotList(true);
	}
	public void setGame(Dq1 g) {
	game = g;
	}

    /**
     * Lays out the rows of layoutTable[menuKind], labelling each with getText(1, command). The
     * control index is the row, so step 110 maps pendingTouch back to the command through the same
     * table. Other kinds place rows at k*rowH+24; kind 4 first switches to layout 3 and spaces
     * rows at k*(rowH+12)+12, which is 12, 64 and 116 for a rowH of 40.
     */
    public void buildMenu(boolean showDivider) {
        float rowH = (float) APP.getVariable().rowHeight;

        if (menuKind == 4) {
            setLayout(3);
        }

        listView.getFrameView().hide();

        // Build control rows from layout table
        for (int k = 0; k < 6; k++) {
            if (layoutTable[menuKind][k] >= 0) {
                if (menuKind != 4) {
                    controls[k] = addCtrlViewFlag(2, 0,
                            (this.listView.getSize().x / 2.0f) - 130.0f,
                            (float) (k * rowH + 24), 260.0f, rowH,
                            game.gameState.getText(1, layoutTable[menuKind][k]), true, true);
                }

                if (menuKind == 4 && k == 0) {
                    controls[k] = addCtrlViewFlag(2, 0,
                            (this.listView.getSize().x / 2.0f) - 130.0f,
                            (float) ((k * (rowH + 12.0f)) + 12), 260.0f, rowH,
                            game.gameState.getText(1, layoutTable[menuKind][k]), true, true);
                }
            }

            // On the top menu, rows 1 and 2 do not come from the table. They appear only when save
            // slot 3 or slot 4 is in use, with labels 6 and 7, and step 50 sends them to those
            // slots.
            if (menuKind == 4 && k != 0) {
                if (k == 1 && game.saveData.getSlotState(3) != 0) {
                    controls[k] = addCtrlViewFlag(2, 0,
                            (this.listView.getSize().x / 2.0f) - 130.0f,
                            (float) ((k * (rowH + 12.0f)) + 12), 260.0f, rowH,
                            labels[6], true, true);
                } else if (k == 2 && game.saveData.getSlotState(4) != 0) {
                    controls[k] = addCtrlViewFlag(2, 0,
                            (this.listView.getSize().x / 2.0f) - 130.0f,
                            (float) ((k * (rowH + 12.0f)) + 12), 260.0f, rowH,
                            labels[7], true, true);
                }
            }
        }

        // Portal icon
        if (menuKind == 4) {
            // The top menu also gets the half-scale touchable icon on view layer 0 and hides the
            // back button; every other kind shows the back button.
            iconView = new CUIImageView(new SLImageView(iconImage, 0, 0,
                    iconImage.getWidth(), iconImage.getHeight()));
            iconView.setPosition(320 - (iconImage.getWidth() / 2),
                    APP.getVariable().topOffset);
            iconView.getImageView().setTouchable(true);
            iconView.getImageView().setChildrenTouchable(true);
            iconView.setScale(0.5f, 0.5f);

            game.addView(0, iconView);
            rootView.hide();
        } else {
            rootView.show();
        }
    }

    /**
     * Returns false when name equals any of the twelve unlistedNames and true otherwise; step 400
     * accepts a name only when this returns true.
     */
    public boolean isUnlisted(String name) {
        int k = 0;

        while (k < 0xc) {
            if (unlistedNames[k].equals(name)) {
                return false;
            }
            k++;
        }

        return true;
    }
	/**
	 * Mirror of collectSelected for slots whose flag is clear, followed by drawing the selection
	 * frame sized to how many were found.
	 */
	public void collectUnselected(int start) {
		int i = 0;

		while (i < 3) {
			this.unselectedIndices[i] = -1;
			i++;
		}

		int count = 0;
		i = 0;
		while (i < 3) {
			if (!this.selectedFlags[i]) {
				this.unselectedIndices[count] = i;
				count++;
			}
			i++;
		}

		unselectedCount = count;
		drawSelectionFrame(true);
	}
    /**
     * Builds one row per save slot 0-2 at index 10+k, placed at listOffset + 18 + k*(rowH+12);
     * with layoutMode 1 and a rowH of 40, the rows sit at 128, 180 and 232. An occupied slot's row
     * is touchable and carries a child label at 13+k with the slot's name and detail. Browse mode
     * adds the three buttons, then the title is added and, on layout 1, a divider.
     */
    public void buildSlotList(boolean showHighlight) {
        float rowH = (float) APP.getVariable().rowHeight;
        float listOffset;

        // Vertical start of the rows for each layout: 15 for layout 0, 110 for layout 1, 0 for any
        // other.
        if (layoutMode == 0) {
            listOffset = 15.0f;
        } else if (layoutMode == 1) {
            listOffset = 110.0f;
        } else {
            listOffset = 0.0f;
        }

        String[] saveNames = { "", "", "" };
        String[] titles = { "", "", "" };

        for (int k = 0; k < 3; k++) {
            String dateStr = "";

            if (game.saveData.getSlotState(k) != 0) {
                titles[k] += game.saveData.getSlotName(k);
                dateStr = String.format("", game.saveData.getSlotDetail(k));

                controls[k + 10] = addCtrlView(2, 1,
                        (listView.getSize().x / 2.0f) - 130.0f,
                        listOffset + 18.0f + (k * (rowH + 12.0f)),
                        260.0f, rowH, "", 1, true);

                // The label is created unattached and then added under its row, so it is placed
                // inside that row.
                controls[k + 13] = addCtrlViewFlag(1, 0,
                        40.0f, 10.0f, 0.0f, 0.0f, titles[k], false, false);
                controls[k + 13].setAlpha(false);
                controls[k + 13].showLabel(dateStr, 150.0f, 0.0f,
                        17, 0);

                controls[k + 10].addChildView(controls[k + 13]);
            } else {
                controls[k + 10] = addCtrlView(2, 1,
                        (listView.getSize().x / 2.0f) - 130.0f,
                        listOffset + 18.0f + (k * (rowH + 12.0f)),
                        260.0f, rowH, saveNames[k], 1, false);

                // Only create mode lets an empty slot be picked; the other modes mark it with
                // setHighlighted(true) and leave it untouchable.
                if (mode != 1) {
                    controls[k + 10].setHighlighted(true);
                } else {
                    controls[k + 10].setChildrenTouchable(true);
                }
            }
        }

        if (mode == 0) {
            buildButtons();
        }

        setTitle(mode);

        // The divider sits 15 above the first row, at y 95 on layout 1.
        if (layoutMode == 1) {
            SLRectView dividerLine = new SLRectView(
                    0.0f, listOffset - 15.0f, 319.0f, 2.0f,
                    SLColor.packRgb(255, 255, 255));
            listView.addChild(dividerLine);
        }

        rootView.show();
    }
	/**
	 * Counts slots 0-2 whose state is 1 into selectedCount and selects the top menu; step 100 then
	 * replaces menuKind with that count.
	 */
	public void resetMenuKind() {
		selectedCount = 0;
		for (int i = 0; i < 3; i++) {
			if (game.saveData.getSlotState(i) == 1) {
			selectedCount++;
			}
		}

		menuKind = 4;
	}
	/**
	 * Replaces the title control in slot 2 with labels[label], at y 12 on layout 0 and y 107
	 * otherwise. buildButtons uses slots 0, 1 and 3, so the two do not collide.
	 */
	public void setTitle(int label) {
		float titleY = (layoutMode == 0) ? 12.0f : 107.0f;
		if (controls[2] != null) {
			SLFunc.discard(controls[2]);
			controls[2] = null;
		}
		controls[2] = addCtrlView(1, 1,
		listView.getSize().x / 2.0f, titleY, 0.0f, 0.0f, labels[label + 0], 1, false);
	}
	
	/**
	 * true disables both views and makes every control highlighted and untouchable while a
	 * confirmation message is open. false enables them again and makes every control touchable,
	 * including controls that were untouchable before.
	 */
	public void setAllVisible(boolean visible) {
		listView.setDisabled(visible);
		rootView.setDisabled(visible);
		 for (int i=0;i<20;++i) {
        if (controls[i] == null) continue;
        controls[i].setHighlighted(visible);
        if (visible == true)
            controls[i].setChildrenTouchable(false);
        else
            controls[i].setChildrenTouchable(true);
		}
	}

    
	/**
	 * Sets a clip rectangle at (74, 88) that is 140 wide and 18 per entry plus 12 high, then
	 * issues one setTriple per unselected slot at y 108 + 18*i. With two entries the height is 48
	 * and the y values are 108 and 126.
	 */
	public void drawSelectionFrame(boolean visible) {
		Window.setClipRectWithFlag(74, 88, 140,
		unselectedCount * 18 + 12, visible);

		for (int i = 0; i < unselectedCount; i++) {
			if (unselectedIndices[i] >= 0) {
			GameSys.setTriple(unselectedIndices[i] + 1, 192,
			i * 18 + 108);
			}
		}
	}

    /**
     * Recreates the three buttons in slots 0, 1 and 3 at y 15, 15+(rowH+10) and 15+2*(rowH+10).
     * Slots 1 and 3 are touchable only when some slot is in use, and slot 1 is highlighted when
     * none is.
     */
    public void buildButtons() {
        if (controls[0] != null) {
            SLFunc.discard(controls[0]);
            controls[0] = null;
        }
        if (controls[1] != null) {
            SLFunc.discard(controls[1]);
            controls[1] = null;
        }

        float rowH = (float) APP.getVariable().rowHeight;
        controls[0] = addCtrlView(2, 0,
                30.0f, 15.0f, 260.0f, rowH, labels[1], 1, true);

        boolean hasActive = false;
        // The loop stops at the first slot with a non-zero state, so hasActive ends true exactly
        // when any of slots 0-2 is in use.
        for (int k = 0; k < 3; k++) {
            if (game.saveData.getSlotState(k) != 0) {
                hasActive = true;
            } else {
                hasActive = false;
            }
            if (hasActive) {
                break;
            }
        }

        controls[1] = addCtrlView(2, 0,
                30.0f, 15.0f + (rowH + 10.0f), 260.0f, rowH,
                labels[2], 1, hasActive);
        controls[1].setHighlighted(!hasActive);
        controls[3] = addCtrlView(2, 0, 30.0f, 15.0f + 2 * (rowH + 10.0f), 260.0f, rowH, labels[3], 1, hasActive);
    }
	/**
	 * Applies a mode only when it differs from the last one. Mode 3 sets pairs 0 and 2 to 0. Modes
	 * 0, 1 and 2 set pair 0 to 2 and pair 2 to 0, 5 and 6 respectively, and any other mode sets
	 * only pair 0.
	 */
	public void setSoundMode(int mode) {
        if (soundMode != mode) {
            soundMode = mode;
            if (mode == 3) {
                GameSys.setPair(0, 0);
                GameSys.setPair(2, 0);
            } else {
                GameSys.setPair(0, 2);
                if (mode == 0) {
                    GameSys.setPair(2, 0);
                } else if (mode == 1) {
                    GameSys.setPair(2, 5);
                } else if (mode == 2) {
                    GameSys.setPair(2, 6);
                }
            }
        }
    }

    /**
     * Builds, once, the views that outlive screen changes: the back button, the dim overlay, and
     * the name input with its holder. It then fills the name input from nameJa.bin. game must be
     * set first, because setLayout and the views use it.
     */
    public void init() {
        if (initialized) {
            return;
        }

        releaseViews();
        // The back button sits in the bottom-right corner of the 320 x 480 area; an 80 x 60 button
        // lands at (240, 420) plus topOffset.
        float widthDiff = 320.0f - APP.getVariable().backButtonWidth;
        float heightDiff = 480.0f - APP.getVariable().backButtonHeight;

        rootView = addUIView(widthDiff, heightDiff + APP.getVariable().topOffset,
                APP.getVariable().backButtonWidth, APP.getVariable().backButtonHeight, "", false, 1);
        rootView.setPriority(2);

        backgroundView = new SLImageView();
        // Only the left half of imgButton is shown, centred in the button.
        backgroundView.setImage(game.imgButton, 0.0f, 0.0f,
                game.imgButton.getWidth() / 2, game.imgButton.getHeight());
        backgroundView.setAnchor(0);
        backgroundView.setPosition(rootView.getSize().x / 2.0f, rootView.getSize().y / 2.0f);
        rootView.addChild(backgroundView);

        float listY = 480.0f - APP.getVariable().backButtonHeight - APP.getVariable().menuHeight;
        // This first panel is replaced at once by setLayout(0), which discards listView and
        // creates the layout 0 panel.
        listView = addUIView(0, listY,
                320.0f, APP.getVariable().menuHeight, "", false, 0);
        listView.setPageAndScroll(2, 0.0f, 0);
        listView.setPageAndScroll(1, 0.0f, 0);

        setLayout(0);

        game.addView(0, rootView);
        game.addView(0, listView);

        rootView.hide();
        listView.setTouchable(false);
        listView.getFrameView().hide();

        nameInput = new CNameInput();
        nameInput.reset(4);

        inputCtrl = new CCtrlView();
        // The holder is created unattached (group 0); step 400 adds it to view layer 1 when name
        // entry starts.
        inputCtrl = addCtrlView(1, 0,
                0, APP.getVariable().topOffset, 0, 0, "", 0, true);
        inputCtrl.addChildView(nameInput);

        dimOverlay = new SLRectView(0, 0, 320,
                APP.getVariable().screenHeight, SLColor.packArgb(0, 0, 0, 128));
        game.addView(0, dimOverlay);

        // nameJa.bin holds a short table count and that many zero-terminated UTF-8 section titles.
        // Then, for each table, it holds a short entry count and that many zero-terminated UTF-8
        // strings. Only three titles fit in sectionTitles, so the file must declare at most three
        // tables.
        SLBinary nameData = game.resources.load("nameJa.bin");
        byte[] raw = nameData.getBuffer();
        int tableCount = nameData.readShort();
        String[] sectionTitles = new String[3];

        for (int k = 0; k < tableCount; k++) {
            int len = 0;
            // Measures the string up to its terminating zero byte; skip(len + 1) then moves past
            // that byte.
            while (raw[nameData.getPosition() + len] != 0) {
                len++;
            }
            try {
                sectionTitles[k] = new String(raw, nameData.getPosition(), len, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // ignored
            }
            nameData.skip(len + 1);
        }

        // Each table's strings are joined into one string and given to the name input as a row
        // under that table's title.
        for (int i = 0; i < tableCount; i++) {
            int entryCount = nameData.readShort();
            String combined = "";

            for (int k = 0; k < entryCount; k++) {
                int len = 0;
                int base = nameData.getPosition();
                while (raw[base + len] != 0) {
                    len++;
                }
                String piece = "";
                try {
                    piece = new String(raw, base, len, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // ignored
                }
                combined += piece;
                nameData.skip(len + 1);
            }

            nameInput.addRow(sectionTitles[i], combined);
        }

        nameInput.updateShadowLayout();
        initialized = true;
    }
	/**
	 * Clears every control and the icon, discards listView and builds a new one whose size and
	 * place depend on arg. arg must be 0-5, since any other value leaves listView null for the
	 * calls at the end. Callers build their controls after this call.
	 */
	public void  setLayout(int arg) {
        clearControls();

        if (listView != null) {
            SLFunc.discard(listView);
            listView = null;
        }

        layoutMode = arg;

        float startY;

        switch (arg) {
            // Layouts 0, 1, 2 and 4 end at 480 minus backButtonHeight, just above the back button,
            // and differ only in height: menuHeight -65, +30, -48 and +15. With a menuHeight of
            // 300 and a 60-high button, layout 0 starts at y 185 and is 235 high.
            case 0:
                startY = 480.0f - APP.getVariable().backButtonHeight -
                        (APP.getVariable().menuHeight - 65.0f);
                listView = addUIView(0, startY + APP.getVariable().topOffset,
                        320.0f, APP.getVariable().menuHeight - 65.0f, "", false, 0);
                break;

            case 1:
                startY = 480.0f - APP.getVariable().backButtonHeight -
                        APP.getVariable().menuHeight - 30.0f;
                listView = addUIView(0, startY + APP.getVariable().topOffset,
                        320.0f, APP.getVariable().menuHeight + 30.0f, "", false, 0);
                break;

            case 2:
                startY = 480.0f - APP.getVariable().backButtonHeight -
                        (APP.getVariable().menuHeight - 48.0f);
                listView = addUIView(0, startY + APP.getVariable().topOffset,
                        320.0f, APP.getVariable().menuHeight - 48.0f, "", false, 0);
                break;

            // Layout 3 is layout 0 raised by 75; the top menu uses it.
            case 3:
                startY = -75.0f + (480.0f - APP.getVariable().backButtonHeight -
                        (APP.getVariable().menuHeight - 65.0f) + APP.getVariable().topOffset);
                listView = addUIView(0, startY,
                        320.0f, APP.getVariable().menuHeight - 65.0f, "", false, 0);
                break;

            case 4:
                startY = 480.0f - APP.getVariable().backButtonHeight -
                        APP.getVariable().menuHeight - 15.0f;
                listView = addUIView(0, startY + APP.getVariable().topOffset,
                        320.0f, APP.getVariable().menuHeight + 15.0f, "", false, 0);
                break;

            // Layout 5 is centred vertically on the screen; the licence text uses it.
            case 5:
                startY = (APP.getVariable().screenHeight -
                        (APP.getVariable().menuHeight + 110.0f)) / 2.0f;
                listView = addUIView(0, startY,
                        320.0f, APP.getVariable().menuHeight + 110.0f, "", false, 0);
                break;
        }

        listView.setTouchable(false);
        game.addView(0, listView);
    }
	/**
	 * Builds the speed grid. Eight buttons sit in two rows of four at x = 72 + 45*(i mod 4) and y
	 * 71 or 116, so i = 5 lands at (117, 116). The button equal to config.messageSpeed has its
	 * text cleared. Three captions follow in slots 8 to 10, and an OK button is kept in okCtrl,
	 * outside the controls array.
	 */
	public void buildSlotGrid() {
		SLVec2 pos = new SLVec2();
		// This local labels array hides the static one, so the captions come from these three
		// entries.
		String[] labels = { "", "", "" };

		setLayout(4);
		clearControls();

		int i;
		for (i = 0; i < 8; i++) {
		pos.x = (i >= 4) ? (i - 4) * 45.0f + 72.0f : i * 45.0f +
		72.0f;
		pos.y = (i >= 4) ? 45.0f + 71.0f : 71.0f;

		controls[i] = new CCtrlView();
		controls[i].showMessage(7, pos.x, pos.y, 40.0f, 40.0f,
		String.format("", i + 1), 1);
		this.listView.addChild(controls[i]);
		controls[i].setChildrenTouchable(true);

		if (i == game.config.messageSpeed) {
		controls[i].clearText();
		}
		}

		// i is 8 after the loop, so the captions take slots 8, 9 and 10.
		controls[i++] = addCtrlView(1, 1, 160.0f, 14.0f, 0.0f, 0.0f,
		labels[0], 1, false);

		controls[i++] = addCtrlView(1, 0, 32.0f, 71.0f, 0.0f, 0.0f,
		labels[1], 1, false);

		controls[i++] = addCtrlView(1, 0, 250.0f, 143.0f, 0.0f,
		0.0f, labels[2], 1, false);

		okCtrl = new CCtrlView();
		okCtrl.showMessage(2,
		(listView.getSize().x / 2.0f) - (APP.getVariable().okButtonWidth / 2.0f),
		(listView.getSize().y - APP.getVariable().okButtonHeight) - 14.0f,
		APP.getVariable().okButtonWidth, APP.getVariable().okButtonHeight, "", 1);
		okCtrl.setChildrenTouchable(true);
		listView.addChild(okCtrl);
	}

	/**
	 * Builds two rows of five buttons: slots 0-4 for BGM volume and 5-9 for SE volume, at x = 53 +
	 * 43*col and y 58 or 138. A button is marked by clearing its text when volume / 25 equals its
	 * column, so a volume of 50 marks column 2. Captions fill slots 10 to 16, and a new OK button
	 * replaces okCtrl.
	 */
	public void buildSlotRows() {
		SLVec2 pos = new SLVec2();
		String[] labels = { "", "", "", "",
		"" };
		float[] rowYs = { 58.0f, 138.0f };

		clearControls();

		for (int row = 0; row < 2; row++) {
		int offset = (row == 0) ? 0 : 5;

		for (int col = 0; col < 5; col++) {
		pos.x = 51.0f + 43.0f * col;
		pos.y = rowYs[row];

		controls[offset + col] = new CCtrlView();
		controls[offset + col].showMessage(7, pos.x + 2.0f, pos.y, 40.0f,
		40.0f, String.format("", col + 1), 1);
		this.listView.addChild(controls[offset + col]);
		controls[offset + col].setChildrenTouchable(true);
		if (row == 0) {
		if (((game.sound.getBgmVolume()) / 0x19) == col) {
			controls[offset + col].clearText();
			}
		} else {
		if (((game.sound.getSeVolume()) / 0x19) == col) {
			controls[offset + col].clearText();
			}
		}
		}
		}

		controls[10] = addCtrlView(1, 1, 160.0f, 14.0f, 0.0f, 0.0f,
		labels[0], 1, false);

		int base = 11;
		// Row 0's captions take slots 11 to 13 and row 1's take 14 to 16.
		for (int row = 0; row < 2; row++) {
		int offset = (row == 0) ? 0 : 3;
		controls[base + 0 + offset] = addCtrlView(1, 2, 45.0f,
		rowYs[row], 0.0f, 0.0f, labels[1], 1, false);
		controls[base + 1 + offset] = addCtrlView(1, 0, 268.0f,
		rowYs[row], 0.0f, 0.0f, labels[2], 1, false);
		controls[base + 2 + offset] = addCtrlView(1, 1,
		listView.getSize().x / 2.0f, rowYs[row] - 20.0f, 0.0f,
		0.0f, labels[3 + row], 1, false);
		}
		if (okCtrl != null) {
		SLFunc.discard(okCtrl);
		okCtrl = null;
		}
		okCtrl = new CCtrlView();
		okCtrl.showMessage(2,
		(listView.getSize().x / 2.0f) - (APP.getVariable().okButtonWidth / 2.0f),
		(listView.getSize().y - APP.getVariable().okButtonHeight) - 14.0f,
		APP.getVariable().okButtonWidth, APP.getVariable().okButtonHeight, "", 1);
		okCtrl.setChildrenTouchable(true);
		listView.addChild(okCtrl);
	}
	/**
	 * Shows the dim overlay, plays the touch sound for each control whose touch began, and records
	 * the first selected control, in index order, as pendingTouch.
	 */
	public void checkTouch() {
		dimOverlay.show();

		// Iterate control[] for touch/select events
		for (int i = 0; i < 20; i++) {
			if (controls[i] == null) {
			continue;
			}

			if (controls[i].getMainView().isTouchBegan()) {
			game.sound.playSe(32, 5);
			}

			if (controls[i].getMainView().isSelected()) {
			pendingTouch = i;
			return;
			}

			if (controls[i].getMainView().isSelected()) {
			lastTouch = i;
			return;
			}
		}
	}
	/**
	 * Discards all twenty controls and the icon view; okCtrl and the persistent views from init
	 * are left to releaseViews.
	 */
	public void clearControls() {
		for (int i = 0; i < 20; ) {
			if (controls[i] != null) {
				SLFunc.discard(controls[i]);
				controls[i] = null;
			}
			i = i + 1;
		}
		if (iconView != null) {
			SLFunc.discard(iconView);
			iconView = null;
		}
	}
	/**
	 * Discards the views init builds, plus okCtrl, and nulls each one, so a second call finds
	 * nothing to discard.
	 */
	public void releaseViews() {
        if (listView != null) {
            SLFunc.discard(listView);
            listView = null;
        }
        if (rootView != null) {
            SLFunc.discard(rootView);
            rootView = null;
        }
        if (inputCtrl != null) {
            SLFunc.discard(inputCtrl);
            inputCtrl = null;
        }
        if (dimOverlay != null) {
            SLFunc.discard(dimOverlay);
            dimOverlay = null;
        }
        if (backgroundView != null) {
            SLFunc.discard(backgroundView);
            backgroundView = null;
        }
        if (nameInput != null) {
            SLFunc.discard(nameInput);
            nameInput = null;
        }
        if (okCtrl != null) {
            SLFunc.discard(okCtrl);
            okCtrl = null;
        }
    }
	/**
	 * Advances the menu by one frame and returns state. stepState[0] picks the screen: 0 start, 10
	 * slot check, 20 top menu build, 50 top menu, 55 and 65 fades, 75 licence, 100 and 110 log
	 * menu, 200 slot list, 300 copy, 400 create, 600 delete, 700 move, 900 and 999 leaving for
	 * play, 1000 leaving back. stepState[1] is the step inside a flow, and most steps wait while a
	 * message is active.
	 */
	public int update() {
		if (dimOverlay != null) {
			// While a popup is active, the overlay is raised above the other views and shown.
			if (game.gameScene.popupActive) {
				dimOverlay.setPriority(1);
				dimOverlay.show();
			} else {
				dimOverlay.setPriority(0);
				if (stepState[0] != 55 && stepState[0] != 65) {
					if (stepState[0] == 55) {
					dimOverlay.hide();
					}
				}
			}
		}

		// First frame: sets sound mode 3, resets the window clip and the message, and loads the
		// save slots before they are checked.
		if (stepState[0] == 0) {
			setSoundMode(3);
			Window.setFilterEnabled(false);
			Window.setClipRect(0, 0, 240, 240);
			stepState[0] = 10;
			stepState[1] = 0;
			stepState[2] = 0;
			message.initialize();
			this.game.saveData.loadSlots();
		} else if (stepState[0] == 10) {
			if (!message.active) {
				if (stepState[2] == 0) {
					if (stepState[1] == 4) {
					stepState[0] = 20;
					stepState[1] = 0;
					} else {
					int slotInfo = game.saveData.getSlotState(stepState[1]);
					if (slotInfo == 0) {
					selectedFlags[stepState[1]] = false;
					} else if (slotInfo == 1) {
					selectedFlags[stepState[1]] = true;
					} else {
					stepState[2] = 7;
					game.saveData.deleteSlot(stepState[1]);
					selectedFlags[stepState[1]] = false;
					message.setBufferText(0, game.gameState.getText(2, stepState[1]));
					}
					stepState[1]++;
					}
				} else if (stepState[2] == 1) {
					message.showText(APP.getGameData().getItemString(0, 0));
					stepState[2] = 0;
				} else {
					stepState[2]--;
				}
			}
		} else if (stepState[0] == 20) {
			// Builds the top menu: resetMenuKind selects kind 4, and buildMenu switches to layout
			// 3.
			stepState[0] = 50;
			stepState[1] = 0;
			setLayout(0);
			resetMenuKind();
			buildMenu(true);
		} else if (stepState[0] == 50) {
			if (!message.active) {
				checkTouch();

				if (stepState[0] == 55 || stepState[0] == 65 ||
				 stepState[0] > 50) {
					dimOverlay.show();
				} else {
					dimOverlay.hide();
				}

				if (iconView.getImageView().isTouchBegan()) {
					APP.getSound().playSe(32, 5);
				}

				// Back on the top menu is passed to the game instead of being handled here.
				if (rootView.isSelected() || game.input.isBackPressed()) {
					game.handleBack();
				} else {
					// Top menu indices: 0 opens the log list through step 55, 1 resumes save slot
					// 3 and 2 save slot 4, both leaving through step 900, and 5 shows the licence
					// text.
					if (pendingTouch != -1) {
						commands[0] = pendingTouch;
						pendingTouch = -1;
						if (commands[0] == 0) {
							mode = 0;
							listView.hide();
							stepState[0] = 55;
							stepState[1] = 0;
						} else if (commands[0] == 1) {
							clearControls();
							game.saveData.slot = 3;
							game.saveData.isNewGame = true;
							stepState[0] = 900;
						} else if (commands[0] == 2) {
							clearControls();
							game.saveData.slot = 4;
							game.saveData.isNewGame = true;
							stepState[0] = 900;
						} else if (commands[0] == 5) {
							clearControls();
							setLayout(5);
							// Both licence paragraphs are laid out on layout 5; any tap or back in
							// step 75 dismisses them.
							controls[0] = addCtrlView(1, 4, 10.0f,
							10.0f, 0.0f, 0.0f, labels[13], 1, false);
							controls[0].update(7.5f);
							controls[1] = addCtrlView(1, 4, 10.0f,
							180.0f, 0.0f, 0.0f, labels[14], 1,
							false);
							controls[1].update(7.5f);
							stepState[0] = 75;
						}
					} else if (iconView.getImageView().isSelected()) {
						launchPortal();
					}
				}
			}
		} else if (stepState[0] == 55) {
			// Fades out over 500. Once that finishes, it switches music, fades back in and shows
			// the log list, then waits in step 200.
			if (stepState[1] == 0) {
				game.fade.start(500, 0, true);
				stepState[1] = 1;
			} else if (stepState[1] == 1 && game.fade.finished) {
				game.sound.playBgm(17);
				game.fade.start(-500, 0, false);
				dimOverlay.show();
				listView.getFrameView().show();
				setLayout(1);
				collectSelected(1);
				listView.show();
				stepState[1] = 2;
			} else if (stepState[1] == 2 && game.fade.finished) {
				stepState[0] = 200;
				stepState[1] = 0;
			}
		} else if (stepState[0] == 65) {
			// Reverse of step 55: fades out, rebuilds the top menu with music 18, fades in and
			// returns to step 50.
			if (stepState[1] == 0) {
				game.fade.start(500, 0, true);
				stepState[1] = 1;
			} else if (stepState[1] == 1 && game.fade.finished) {
				game.sound.playBgm(18);
				game.fade.start(-500, 0, false);
				setLayout(0);
				resetMenuKind();
				buildMenu(false);
				mode = 0;
				dimOverlay.hide();
				stepState[1] = 2;
			} else if (stepState[1] == 2 && game.fade.finished) {
				stepState[0] = 50;
				stepState[1] = 0;
			}
		} else if (stepState[0] == 75) {
			if (game.getInput().isTapped() || game.input.isBackPressed()) {
				setLayout(0);
				stepState[0] = 50;
				buildMenu(false);
			}
		} else if (stepState[0] == 100) {
			// Reads again which of slots 0-2 hold a log (state 1), then rebuilds the log menu;
			// with two logs, for example, its rows carry commands 0, 1, 2, 4 and 6.
			if (!message.active) {
				int slot_idx = 0;
				while (slot_idx < 3) {
					if (game.saveData.getSlotState(slot_idx) == 1) {
					selectedFlags[slot_idx] = true;
					} else {
					selectedFlags[slot_idx] = false;
					}
					slot_idx++;
				}
				setLayout(1);
				resetMenuKind();
				menuKind = selectedCount; // the log menu's rows by the number of logs
				pendingTouch = -1;
				Window.setFilterEnabled(false);
				Window.setClipRect(0, 0, 240, 240);
				buildMenu(true);
				stepState[0] = 110;
				stepState[1] = 0;
				stepState[2] = 0;
				setSoundMode(0);
			}
		} else if (stepState[0] == 110) {
			if (!message.active) {
				checkTouch();

				// Back leaves the menu through step 1000 with state 2.
				if (rootView.isSelected() || game.input.isBackPressed()) {
					stepState[0] = 1000;
					setLayout(0);
				} else {
					if (pendingTouch != -1) {
						// The touched row becomes a command through the same layoutTable row the
						// menu was built from. Command 2 lists the free slots; any value not
						// matched, such as 6, goes to the move flow in step 700.
						commands[0] = layoutTable[menuKind][pendingTouch];
						pendingTouch = -1;
						clearControls();
						listView.getFrameView().show();
						if (commands[0] == 0) {
							collectSelected(1);
							stepState[0] = 200;
						} else if (commands[0] == 1) {
							collectSelected(1);
							stepState[0] = 300;
							stepState[1] = 0;
						} else if (commands[0] == 2) {
							collectUnselected(1);
							stepState[0] = 400;
						} else if (commands[0] == 3) {
							collectSelected(1);
							stepState[0] = 500;
							stepState[1] = 0;
						} else if (commands[0] == 4) {
							collectSelected(1);
							stepState[0] = 600;
							stepState[1] = 0;
						} else {
							collectSelected(1);
							stepState[0] = 700;
							stepState[1] = 0;
						}
					}
				}
			}
		} else if (stepState[0] == 200) {
			if (!message.active) {
				checkTouch();

				if (rootView.isSelected() || game.input.isBackPressed()) {
					stepState[0] = 65;
				} else {
					// Indices 10 and above are save slot rows; index 12, for example, selects save
					// slot 2 and leaves for play through step 900.
					if (pendingTouch != -1 &&
				pendingTouch >= 10) {
						game.saveData.slot = pendingTouch - 10;
						game.saveData.isNewGame = true;
						stepState[0] = 900;
						pendingTouch = -1;
					} else if (pendingTouch != -1 && pendingTouch <= 10) {
						// Lower indices are the buttons from buildButtons: 0 starts the create
						// flow, 1 the delete flow, and 3 returns to the log menu through step 100.
						switch (pendingTouch) {
							case 0:
								stepState[0] = 400;
								stepState[1] = 0;
								setLayout(0);
								mode = 1;
								clearControls();
								buildSlotList(false);
								break;
							case 1:
								stepState[0] = 600;
								stepState[1] = 0;
								setLayout(0);
								mode = 2;
								clearControls();
								buildSlotList(false);
								pendingTouch = -1;
								break;
							case 3:
								stepState[0] = 100;
								break;
						}
						pendingTouch = -1;
					}
				}
			}
		} else if (stepState[0] == 300) {
			// Copy takes two picks. Sub-step 0 stores the source row in lastTouch, and sub-step 10
			// takes the target and copies; rows 10 then 12 copy slot 0 onto slot 2 and save. Back
			// at the second pick returns to the first.
			if (!message.active) {
				checkTouch();
				if (stepState[1] == 0) {
					if (rootView.isSelected() || game.input.isBackPressed()) {
					stepState[0] = 100;
					} else {
					if (pendingTouch != -1) {
					buildSlotList(false);
					lastTouch = pendingTouch;
					pendingTouch = -1;
					stepState[1] = 10;
					}
					}
				} else if (stepState[1] == 10) {
					if (rootView.isSelected() || game.input.isBackPressed()) {
					buildMenu(false);
					buildSlotList(true);
					stepState[1] = 0;
					} else {
					if (pendingTouch != -1) {
					game.saveData.copySlot(lastTouch - 10,
					pendingTouch - 10);
					game.saveData.saveSlots();
					message.showText(game.gameState.getItemString(0, 5));
					stepState[0] = 100;
					}
					}
				}
			}
		} else if (stepState[0] == 400) {
			if (!message.active) {
				checkTouch();

				if (stepState[1] == 0) {
					if (rootView.isSelected() || game.input.isBackPressed()) {
						stepState[0] = 200;
						mode = 0;
						setLayout(1);
						buildSlotList(false);
					} else if (pendingTouch != -1) {
						// An occupied slot first asks for confirmation in sub-step 5, with the
						// views disabled. A free slot goes straight to name entry in sub-step 10,
						// with the input holder added on view layer 1.
						if (game.saveData.getSlotState(pendingTouch - 10) == 1) {
							message.showText("");
							stepState[1] = 5;
							message.hidden = false;
							setAllVisible(true);
							game.saveData.slot = pendingTouch - 10;
						} else {
							subIndex = 0;
							setSoundMode(subIndex + 1);

							stepState[1] = 10;
							game.addView(1, inputCtrl);
							game.saveData.slot = pendingTouch - 10;
							listView.hide();
						}
					}
				} else if (stepState[1] == 5) {
					if (!message.active) {
						// A choice result of 1 cancels back to the slot list; any other result
						// goes on to name entry for that slot.
						if (message.choiceResults[0] == 1) {
							stepState[0] = 400;
							stepState[1] = 0;
							setAllVisible(false);
							setLayout(0);
							buildSlotList(false);
							pendingTouch = -1;
						} else {
							subIndex = 0;
							setSoundMode(subIndex + 1);

							stepState[1] = 10;
							game.addView(1, inputCtrl);
							listView.hide();
							setAllVisible(false);
						}
					}
				} else if (stepState[1] == 10) {
					// A code with bit value 2 plays the touch sound, and bit value 1 submits the
					// name. A non-empty name is refused with a message when isUnlisted returns
					// false; otherwise the speed grid opens in sub-step 30.
					int code = nameInput.handleTouch(APP.getTouchPanel());

					if ((code & 2) != 0) {
						APP.getSound().playSe(32, 5);
					} else if ((code & 1) != 0) {
						inputName = nameInput.buildText(false);
						if (this.inputName.length() > 0) {
							if (!isUnlisted(inputName)) {
								inputCtrl.hide();
								message.showText(game.gameState.getItemString(0, 2));
								stepState[1] = 20;
							} else {
								inputCtrl.removeFromParent();
								stepState[1] = 30;
								pendingTouch = -1;
								listView.show();
								setLayout(2);
								buildSlotGrid();
							}
						}
					} else if (rootView.isSelected() || game.input.isBackPressed()) {
						stepState[0] = 400;
						stepState[1] = 0;
						nameInput.reset(4);
						inputCtrl.removeFromParent();
						pendingTouch = -1;
						listView.show();
						setLayout(0);
						mode = 1;
						buildSlotList(false);
					}
				} else if (stepState[1] == 20) {
					// Once the refusal message closes, the input is cleared and shown again.
					if (!message.active) {
						stepState[1] = 10;
						nameInput.reset(4);
						inputCtrl.show();
					}
				} else if (stepState[1] == 30) {
					if (!message.active) {
						if (okCtrl.getMainView().isTouchBegan()) {
							game.sound.playSe(32, 5);
						}

						// Back returns to name entry with the typed name kept.
						if (rootView.isSelected() || game.input.isBackPressed()) {
							stepState[1] = 10;
							game.addView(1, inputCtrl);
							listView.hide();
						} else {
							// Touching a grid button stores it and rebuilds the grid. OK takes the
							// first focused button of 0-7 as the chosen speed and opens the volume
							// rows in sub-step 40; if none is focused, OK does nothing.
							if (pendingTouch != -1) {
								Window.setDebugMode(false);
								Window.setInputLocked(true);
								game.gameState.messageSpeed = pendingTouch;
								buildSlotGrid();
								pendingTouch = -1;
							} else if (okCtrl.getMainView().isSelected()) {
								for (int i2 = 0; i2 < 8; i2++) {
									if (controls[i2].getMainView().isFocused()) {
										selectedSlot = i2;
										game.gameState.messageSpeed = i2;
										stepState[1] = 40;
										pendingTouch = -1;
										buildSlotRows();
										break;
									}
								}
							}
						}
					}
				} else if (stepState[1] == 40) {
					if (!message.active) {
						if (okCtrl.getMainView().isTouchBegan()) {
							game.sound.playSe(32, 5);
						}

						// Back returns to the speed grid.
						if (rootView.isSelected() || game.input.isBackPressed()) {
							Window.setDebugMode(true);
							stepState[1] = 30;
							setLayout(2);
							buildSlotGrid();
						} else {
							if (pendingTouch != -1) {
								// Indices 0-4 set BGM volume and 5-9 SE volume, in steps of 25;
								// index 7, for example, sets SE to 50.
								if (pendingTouch < 5) {
									APP.getSound().setBgmVolume(pendingTouch * 0x19);
								} else {
									APP.getSound().setSeVolume((pendingTouch - 5) * 0x19);
								}
								clearControls();
								buildSlotRows();
								pendingTouch = -1;
							} else if (okCtrl.getMainView().isSelected()) {
								// On OK, the focused BGM column becomes pendingTouch, and both
								// volumes are stored as steps before the input holder is removed.
								for (int i3 = 0; i3 < 5; i3++) {
									if (controls[i3].getMainView().isFocused()) {
										pendingTouch = i3;
										break;
									}
								}
								moneyUnits[0] = APP.getSound().getBgmVolume() / 0x19;
								moneyUnits[1] = APP.getSound().getSeVolume() / 0x19;

								inputCtrl.removeFromParent();

								// The name code is the sum of charToCode over a four-character
								// name, with the three punctuation marks counting 0; any other
								// length gives 15. Only the low four bits are kept, so 'かきさた' sums
								// to 0+1+5+10 = 16 and stores 0.
								inputName = nameInput.buildText(false);
								this.game.player.name = nameInput.buildText(false);
								int codeSum;
								if (inputName.length() == 4) {
									codeSum = 0;
									for (int i4 = 0; i4 < 4; i4++) {
										char c = inputName.charAt(i4);
										if (c != '\uFF1F' && c != '\u2026' && c != '\uFF01') {
											codeSum += charToCode(c);
										} else {
											codeSum += 0;
										}
									}
								} else {
									codeSum = 15; // 0xF
								}

								// A negative sum is replaced by 15 before masking.
								if (codeSum < 0) {
									codeSum = 15;
								}
								this.game.player.nameCode = codeSum & 15;
								this.game.saveData.playerData.nameCode = codeSum & 15;
								// The save is created with the name code. Then speed and volumes
								// are applied, and the game scene begins as a new game before the
								// menu leaves through step 900.
								this.game.saveData.createSave();
								this.game.gameState.messageSpeed = this.selectedSlot;
								this.game.sound.setBgmVolume(pendingTouch * 0x19);
								this.game.sound.setSeVolume(moneyUnits[1] * 0x19);
								this.game.gameState.flags[23] = true;
								this.game.saveData.isNewGame = true;
								this.game.gameState.startType = 1;
								this.game.gameState.startPhase = 1;

								APP.getPlayerData().setPlayMode(1);
								this.game.gameScene.begin();
								stepState[0] = 900;
							}
						}
					}
				}
			}
		} else if (stepState[0] == 500) {
			if (!message.active) {
			}
		} else if (stepState[0] == 600) {
			if (!message.active) {
				checkTouch();

				// Delete: picking a row puts that slot's text in the buffer and asks for
				// confirmation with all controls disabled.
				if (stepState[1] == 0) {
					if (rootView.isSelected() || game.input.isBackPressed()) {
						stepState[0] = 200;
						mode = 0;
						setLayout(1);
						buildSlotList(false);
					} else if (pendingTouch != -1 &&
					pendingTouch - 10 != -1) {
						message
					.setBufferText(0,
					game.gameState.getText(2, pendingTouch - 10));
					message.showText(game.gameState.getItemString(0,
					3));
						stepState[1] = 10;
						setAllVisible(true);
						pendingTouch = 0;
					}
				} else if (stepState[1] == 10) {
					if (!message.active) {
						Window.setFilterEnabled(false);
						Window.setClipRect(0, 0, 240, 240);

						// Choice 0 confirms: the slot is deleted and a notice is shown, then
						// sub-step 20 returns to the slot list in browse mode. Any other choice
						// restores the list.
						if (message.choiceResults[0] == 0) {
							game.saveData.deleteSlot(pendingTouch - 10);
							message.showTextAt(
							game.gameState.getItemString(0, 4),
							true);
							stepState[1] = 20;
						} else {
							setAllVisible(false);
							setLayout(0);
							buildSlotList(true);
							stepState[1] = 0;
							pendingTouch = -1;
						}
					}
				} else if (stepState[1] == 20) {
					if (!message.active) {
						stepState[0] = 200;
						stepState[1] = 0;
						mode = 0;
						setAllVisible(false);
						setLayout(1);
						buildSlotList(true);
						pendingTouch = -1;
					}
				}
			}
		} else if (stepState[0] == 700) {
			if (!message.active) {
				checkTouch();
				// Move works like copy, with input locked between the source and target picks, and
				// ends with moveSlot, a save and a notice.
				if (stepState[1] == 0) {
					if (rootView.isSelected() || game.input.isBackPressed()) {
						stepState[0] = 100;
					} else {
						if (pendingTouch != -1) {
							buildSlotList(false);
							Window.setInputLocked(true);
							lastTouch = pendingTouch;
							pendingTouch = -1;
							stepState[1] = 10;
						}
					}
				} else if (stepState[1] == 10) {
					if (rootView.isSelected() || game.input.isBackPressed()) {
						Window.setFilterEnabled(false);
						Window.setClipRect(0, 0, 240, 240);
						buildMenu(false);
						buildSlotList(true);
						stepState[1] = 0;
					} else {
						if (pendingTouch != -1) {
							Window.setInputLocked(false);
							game.saveData.moveSlot(
							lastTouch - 10, pendingTouch - 10);
							game.saveData.saveSlots();
							message.showText(
							game.gameState.getItemString(0, 7));
							stepState[0] = 100;
						}
					}
				}
			}
		} else if (stepState[0] == 900) {
			// Once no message is open, starts the mask fade over 300 and waits in step 999.
			if (!message.active) {
				APP.getMask().start(300, 0, true);
				dimOverlay.show();
				stepState[0] = 999;
			}
		} else if (stepState[0] == 999) {
			// When the fade has finished, state becomes 0 and the controls and the views from init
			// are released.
			if (!message.active && game.fade.finished) {
				state = 0;
				clearControls();
				releaseViews();
			}
		} else if (stepState[0] == 1000) {
			// Leaving the log menu ends with state 2 once any message has closed.
			if (!message.active) {
				state = 2;
			}
		}

		return state;
	}
}
