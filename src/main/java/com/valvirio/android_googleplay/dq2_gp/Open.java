/*
 * Runs the save-file menu as a per-frame state machine. resetText is called each frame, advances
 * the stage held in stepData[0] (with a sub-step in stepData[1]) and returns state: init sets it
 * to 1, stage 999 sets it to 0 once the fade-out ends, and stage 1000 sets it to 2. setGame and
 * then init must run before resetText, since init builds the panels, the name table and the icon
 * image. Build methods fill the shared controls array, pollInput turns a click into
 * pendingSelection, and the next stage reads it. Slot rows sit at controls 10 to 12, so index
 * minus 10 is the save slot.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;

public class Open extends SLObject {
	/*
	 * Constructor
	 */
	public Open() {
		// Array.newInstance with dimensions {2, 4} builds the same 2-by-4 int array that new
		// int[2][4] would.
		int[] iArr = new int[2];
		iArr[0] = 2;
		iArr[1] = 4;
		this.nameSlots = (int[][]) Array.newInstance(Integer.TYPE, iArr);
		// Twenty slots match the fixed bounds of 20 used by pollInput, clearControls and reset.
		this.controls = new CCtrlView[20];
		// Leaving initialized false makes the first initNameInput call build the views and load
		// the name table.
		this.initialized = false;
		this.mainView = null;
		this.imageView = null;
		this.iconImage = null;
		this.panelView = null;
		this.frameView = null;
		for (int i = 0; i < this.controls.length; i++) {
			this.controls[i] = null;
		}
		this.nameInput = null;
		this.nameButton = null;
		this.confirmButton = null;
		this.backdrop = null;
	}

	/*
	 * Open the DQ portal app
	 */
	public static void openPortal() {
		// Starts an activity in another package by explicit class name, then exits this app. If
		// that activity can't be found, the ActivityNotFoundException is swallowed, SLSystem.exit
		// is skipped and this app keeps running.
		Context context = SLFunc.getContext();
	    // Intent定義
	    Intent intent;
	    intent = new Intent();
	    
	    // パッケージクラスの起動用。
	    intent.setClassName("com.valvirio.android_googleplay.dqportal_gp", "com.valvirio.android_googleplay.dqportal_gp.PortalActivity");
	    // Flagをセット
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    // 該当アクティビティ立ち上げ
	    try {
	        context.startActivity( intent );
	        SLSystem.exit();
	    } catch (ActivityNotFoundException e) {
	    }
	}
	
	/**
	 * Searches both KANA_TABLE rows in order and returns the value of the first entry whose chars
	 * contain c, so hiragana and katakana forms score differently. A character found nowhere
	 * returns 0, the same as an entry whose value is 0, and entries with empty char arrays never
	 * match. Example: 'が' matches the first-row entry holding か and が and returns 0, while 'ガ'
	 * returns 2.
	 */
	public int kanaIndex(char c) {
		int i = 0;
		
		for(int j = 0; j < KANA_TABLE.length; j++) {
			for(int k = 0; k < KANA_TABLE[j].length; k++) {
				for(int l = 0; l < KANA_TABLE[j][k].chars.length; l++) {
					if(c == KANA_TABLE[j][k].chars[l]) {
						i = KANA_TABLE[j][k].value;
						return i;
					}
				} // for
			} // for
		} // for
		
		return i;
	}
	
	/*
	 * COMMENT : コントロールを生成し、親に登録する
	 */
	public CCtrlView addControl(int kind, int align, float x, float y, float width, float height, String text, int parent, boolean visible) {
		// parent decides where the control goes: 1 calls panelView.addChild, 2 calls
		// panelView.insertChild, 3 adds it to the game menu's base view, and any other value
		// leaves it unattached for the caller to place. For 1 and 2, panelView must be non-null.
		// visible=true forces it visible; false leaves its default visibility alone.
		CCtrlView ctrlView = new CCtrlView();                                    // ＣＴＲＬ
		
		ctrlView.setup(kind, x, y, width, height, text, align);    // ＣＴＲＬ設定
		if (parent == 1) {
			panelView.addChild(ctrlView);
		} else if (parent == 2) {
			panelView.insertChild(ctrlView);
		} else if (parent == 3) {
			game.menu.baseView.addChild(ctrlView);
		}
		if (visible) {                                            // 表示/非表示状態が表示の場合
			ctrlView.setVisible(true);                                               // 表示/非表示を表示に
		}
		return ctrlView;                                                             // 正常終了
	}
	
	public CCtrlView addControlSimple(int kind, int align, float x, float y, float width, float height, String text, boolean parent, boolean visible) {
		// true maps to parent 1 (appended to panelView) and false to 0 (left detached).
		return addControl(kind, align, x, y, width, height, text, parent ? 1 : 0, visible);
	}
	public CUIView addPanel(float x, float y, float width, float height, String text, boolean visible, int colorMode) {
	    CUIView panel = new CUIView();
	    
	    panel.setStyle(colorMode);
	    panel.setPosition(x, y);
	    panel.setSize(width, height);
	    panel.setLabel(text);
	    
	    if (visible) {
	        panelView.addChild(panel);
	    }
	    
	    return panel;
	}
	
	/*
	 * METHOD  : reset()
	 *
	 * COMMENT : リソースを解放する
	 */
	@Override
	public void reset() {
		// Consumes every view and control this screen holds and nulls each field, so a later init
		// starts from scratch. Each field is null-checked first, so a second call does nothing.
		Log.d("Open", "release_OK");
		if (this.iconImage != null) {
			SLFunc.consume(this.iconImage);
			this.iconImage = null;
		}
		if (this.frameView != null) {
			SLFunc.consume(this.frameView);
			this.frameView = null;
		}

		for(int i = 0; i < 20; i++) {
			if(this.controls[i] != null) {
				SLFunc.consume(this.controls[i]);
				this.controls[i] = null;
			}
		}

		if(this.confirmButton != null) {
			SLFunc.consume(this.confirmButton);
			this.confirmButton = null;
		}

		if(this.imageView != null) {
			SLFunc.consume(this.imageView);
			this.imageView = null;
		}

		if(this.panelView != null) {
			SLFunc.consume(this.panelView);
			this.panelView = null;
		}

		if(this.mainView != null) {
			SLFunc.consume(this.mainView);
			this.mainView = null;
		}

		if(this.nameInput != null) {
			SLFunc.consume(this.nameInput);
			this.nameInput = null;
		}

		if(this.nameButton != null) {
			SLFunc.consume(this.nameButton);
			this.nameButton = null;
		}

		if(this.backdrop != null) {
			SLFunc.consume(this.backdrop);
			this.backdrop = null;
		}
	}

	/**
	 * Writes into enabledIndices the slot numbers whose flags entry is true, in order, pads the
	 * rest with -1 and leaves their number in count, then rebuilds the slot list. Example: flags
	 * {true, false, true} gives {0, 2, -1} and count 2.
	 */
	public void collectEnabledIndices(int i) {
		for(int j = 0; j < 3; j++) {
			this.enabledIndices[j] = -1;
		}
		
		this.count = 0;
		
		for(int k = 0; k < 3; k++) {
			if(this.flags[k]) {
				this.enabledIndices[this.count++] = k;
			}
		}
		
		this.buildStatusList(true);
	}

	/**
	 * Must be called before init, which reads game.talk and game.assets.
	 */
	public void setGame(Dq2 dq2) {
		this.game = dq2;
	}

	public void refreshMenu(boolean reset) {
		// Row height for every menu button comes from the screen's itemHeight.
		float f1 = APP.getScreen().itemHeight;
		
		// switchLayout consumes all controls and the panel, so it must run before any button is
		// added.
		if(this.menuMode == 4) {
			this.switchLayout(3);
		}

		if(this.menuMode == 4) {
			this.panelView.getFrameView().hide();
		} else {
			this.panelView.getFrameView().hide();
		}
		
		// Every MENU_COMMANDS row holds 0 to 5, so every slot passes this test; a negative entry
		// would leave that slot unbuilt.
		for(int i = 0; i < 6; i++) {
			if(MENU_COMMANDS[this.menuMode][i] >= 0) {
				if(this.menuMode != 4) {
					if(this.controls[i] != null) {
						SLFunc.consume(this.controls[i]);
						this.controls[i] = null;
					}
					
					// Rows step by itemHeight from y 24, and a 260-wide button is centred by
					// starting at half the panel width minus 130. Example: panel width 320 and
					// itemHeight 40 put row 2 at x 30, y 104.
					this.controls[i] = this.addControlSimple(2, 0, (this.panelView.getSize().x / 2.0F) - 130.0F, i * f1 + 24, 260.0F, f1, this.game.gameData.texts[1][MENU_COMMANDS[this.menuMode][i]], true, true);
				}
	
				if(this.menuMode == 4 && i == 0) {
					if(this.controls[i] != null) {
						SLFunc.consume(this.controls[i]);
						this.controls[i] = null;
					}
	
					// In mode 4 rows step by itemHeight plus a 12-unit gap from y 12; with i 0
					// this button sits at y 12.
					this.controls[i] = this.addControlSimple(2, 0, (this.panelView.getSize().x / 2.0F) - 130.0F, (f1 + 12.0F) * i + 12, 260.0F, f1, this.game.gameData.texts[1][MENU_COMMANDS[this.menuMode][i]], true, true);
				}
			}
	
			if(this.menuMode == 4 && i != 0) {
				// Row 1 is the suspended-game button, built only when save index 3 has nonzero
				// status; row 2 is the autosave button, built only for index 4. Stage 50 maps
				// these choices to slots 3 and 4.
				if(i == 1 && this.game.saveData.getStatus(3) != 0) {
					if(this.controls[i] != null) {
						SLFunc.consume(this.controls[i]);
						this.controls[i] = null;
					}
					
					this.controls[i] = this.addControlSimple(2, 0, (this.panelView.getSize().x / 2.0F) - 130.0F, (f1 + 12.0F) * i + 12, 260.0F, f1, MENU_TEXTS[6], true, true);
					
				} else if(i == 2 && this.game.saveData.getStatus(4) != 0) {
					if(this.controls[i] != null) {
						SLFunc.consume(this.controls[i]);
						this.controls[i] = null;
					}
	
					this.controls[i] = this.addControlSimple(2, 0, (this.panelView.getSize().x / 2.0F) - 130.0F, (f1 + 12.0F) * i + 12, 260.0F, f1, MENU_TEXTS[7], true, true);
				}
			}
		}
		
		if(this.menuMode == 4) {
			if(this.imageView != null) {
				SLFunc.consume(this.imageView);
				this.imageView = null;
			}
	
			// Needs iconImage, which init loads; the view spans the whole image and is drawn at
			// half scale.
			this.imageView = new CUIImageView(new SLImageView(this.iconImage, 0.0F, 0.0F, this.iconImage.getWidth(), this.iconImage.getHeight()));
			this.imageView.setPosition(320 - this.iconImage.getWidth() / 2, APP.getScreen().offsetY);
			// Touch is enabled so stage 50 can catch a tap, which plays a sound, and a click,
			// which opens the other app.
			this.imageView.getControl().setTouchEnabled(true);
			this.imageView.getControl().setVisible(true);
			this.imageView.setScale(0.5F, 0.5F);
			this.game.addView(0, this.imageView);
		} else {
			this.mainView.show();
		}
	}
	
	// 予約名に一致しなければ true を返す
	public boolean isBlocked(String name) {
		// Returns false as soon as name equals one of the twelve RESERVED_NAMES entries and true
		// otherwise, so true means the name may be used.
		for(int i = 0; i < 12; i++) {
			for(int j = 0; j < 10; j++) {
				if(RESERVED_NAMES[i].equals(name)) {
					return false;
				}
			}

		}
		
		return true;
	}

	/*
	 * METHOD  : init()
	 *
	 * COMMENT : 初期化する
	 */
	public void init() {
		// State 1 tells the caller of resetText that this screen is still running.
		this.state = 1;
		
		// Stage 0 makes the first resetText call run the setup step.
		this.stepData[0] = 0;
		this.stepData[1] = 0;
		this.stepData[2] = 0;
		
		this.lastChoice = -1;
		// message and menu both refer to the talk object's message window.
		this.message = this.game.talk.message;
		this.menu = this.message;
		
		// clearViews resets initialized, so initNameInput always rebuilds the panels and reloads
		// the name table here.
		this.clearControls();
		this.clearViews();
		this.initNameInput();
		
		this.pendingSelection = -1;
		this.pendingIndex = -1;
		
		// The previous icon is consumed before reloading, so repeated init calls don't keep two
		// images.
		if(this.iconImage != null) {
			SLFunc.consume(this.iconImage);
			this.iconImage = null;
		}
		
		this.iconImage = SLImage.loadImage(this.game.assets.open("DQ_pticon_1.png"));
	}
	
	/**
	 * Mirror of collectEnabledIndices: it gathers the slots whose flag is false into
	 * disabledIndices and their number into enabledCount, then sizes the window through
	 * showWindow. Example: flags {true, false, false} gives {1, 2, -1} and enabledCount 2.
	 */
	public void collectDisabledIndices(int i) {
		for(int j = 0; j < 3; j++) {
			this.disabledIndices[j] = -1;
		}
		
		this.enabledCount = 0;
		
		for(int k = 0; k < 3; k++) {
			if(!this.flags[k]) {
				this.disabledIndices[this.enabledCount++] = k;
			}
		}
		
		this.showWindow(true);
	}
	
	/**
	 * Rebuilds the three save-slot rows in controls 10 to 12. A filled slot (nonzero status) gets
	 * a label at controls 13 to 15 holding party member 0's name and a level text, attached to its
	 * row. An empty slot gets a blank row that is disabled unless mode is 1 or 3, where it is
	 * shown and can be picked as a target.
	 */
	public void buildStatusList(boolean enableAll) {
		float rowHeight = APP.getScreen().itemHeight;
		float baseY;
		
		// baseY shifts every row by layout: 15 for layout 0, 110 for layout 1 and 0 for any other
		// layout.
		if(this.layout == 0) {
			baseY = 15.0F;
		} else if(this.layout == 1) {
			baseY = 110.0F;
		} else {
			baseY = 0.0F;
		}
		
		String labels[] = {"", "", ""};
		String indices[] = {"", "", ""};
		
		for(int i = 0; i < 3; i++) {
			if(this.game.saveData.getStatus(i) != 0) {
				String nameText = indices[i] + this.game.saveData.getName(i, 0);
				String subText = "" + String.format("", Integer.valueOf(this.game.saveData.getLevel(i)));
				
				if(this.controls[i + 10] != null) {
					SLFunc.consume(this.controls[i + 10]);
					this.controls[i + 10] = null;
				}
				
				// Row y is (rowHeight + 12) * i + 18 + baseY. Example: rowHeight 40 in layout 0
				// puts slot 2 at 104 + 33 = 137.
				this.controls[i + 10] = this.addControl(2, 1, (this.panelView.getSize().x / 2.0F) - 130.0F, (rowHeight + 12.0F) * i + (18.0F + baseY), 260.0F, rowHeight, "", 1, true);
				// The label is made detached at offset 40, 10 and then attached, so its position
				// is relative to its row.
				this.controls[i + 13] = this.addControlSimple(1, 0, 40.0F, 10.0F, 0.0F, 0.0F, nameText, false, false);
				this.controls[i + 13].setFrameVisible(false);
				this.controls[i + 13].addText(subText, 150.0F, 0.0F, 17, 0);
				this.controls[i + 10].attach(this.controls[i + 13]);
			} else {
				if(this.controls[i + 10] != null) {
					SLFunc.consume(this.controls[i + 10]);
					this.controls[i + 10] = null;
				}
				
				this.controls[i + 10] = this.addControl(2, 1, (this.panelView.getSize().x / 2.0F) - 130.0F, (rowHeight + 12.0F) * i + (18.0F + baseY), 260.0F, rowHeight, labels[i], 1, false);
				
				if(this.mode != 1 && this.mode != 3) {
					this.controls[i + 10].setDisabled(true);
				} else {
					this.controls[i + 10].setVisible(true);
				}
			}
		}
		
		// Mode 0 also rebuilds the create, delete and move buttons (controls 0, 1 and 3); setTitle
		// then fills controls 2.
		if(this.mode == 0) {
			this.buildChoices();
		}
		
		this.setTitle(this.mode);
		
		if(this.layout == 1) {
			// In layout 1 a white bar 319 wide and 2 high is drawn 15 units above the first row's
			// base.
			SLRectView line = new SLRectView(0.0F, baseY - 15.0F, 319.0F, 2.0F, SLColor.rgb(255, 255, 255));
			this.panelView.addChild(line);
		}
		
		this.mainView.show();
	}
	
	/**
	 * Runs one step per call and returns state. Stages in stepData[0]: 0 setup, 10 slot scan, 20
	 * main-menu build, 50 main-menu input, 55 and 65 fades into and out of the file menu, 75 text
	 * page, 100 and 110 file menu, 200 slot list, 300 copy, 400 create, 600 delete, 700 move, 900
	 * and 999 closing fade, 1000 back out. Most stages wait while message.busy is true, so text
	 * finishes before input is read.
	 */
	public int resetText() {
		int i = 0;
		
		// Draw background
		if(this.backdrop != null) {
			// While the game menu is open, the backdrop is raised to priority 1 and shown;
			// otherwise it drops to priority 0.
			if(this.game.menu.isOpen) {
				this.backdrop.setPriority(1);
				this.backdrop.show();
			} else {
				this.backdrop.setPriority(0);
				
				if((this.stepData[0] != 0x37) && (this.stepData[0] != 0x41) && (this.stepData[0] == 0x37)) {
					this.backdrop.hide();
				}
			}
		}
		
		// Stage 0 resets the message window and calls saveData.check before stage 10 scans the
		// slots.
		if(this.stepData[0] == 0) {
			this.stepData[0] = 10;
			this.stepData[1] = 0;
			this.stepData[2] = 0;
			
			this.message.init();
			this.game.saveData.check();
		} else if((this.stepData[0] == 10) && (!this.message.busy)) {
			int statusValue;
			
			// stepData[1] walks slots 0 to 3, one per call, and at 4 moves on to stage 20. Status
			// 0 marks a slot empty and 1 marks it used. Any other status deletes the slot, clears
			// its flag, puts its name into message buffer 0 and starts a countdown of 7 in
			// stepData[2].
			if(this.stepData[2] == 0) {
				if(this.stepData[1] == 4) {
					this.stepData[0] = 20;
					this.stepData[1] = 0;
				} else {
					statusValue = this.game.saveData.getStatus(this.stepData[1]);
					
					if(statusValue == 0) {
						this.flags[this.stepData[1]] = false;
					} else if(statusValue == 1) {
						this.flags[this.stepData[1]] = true;
					} else {
						this.stepData[2] = 7;
						this.game.saveData.delete(this.stepData[1]);
						this.flags[this.stepData[1]] = false;
						this.message.setBufferText(0, this.game.gameData.texts[2][this.stepData[1]]);
					}
					
					this.stepData[1]++;
				}
			} else if(this.stepData[2] == 1) {
				// When the countdown reaches 1, texts[0][0] is shown and the scan resumes.
				// Example: after a delete, stepData[2] goes 7 down to 2 over six calls, then 1
				// shows the text and resets it to 0.
				this.message.showText(APP.getGameData().texts[0][0]);
				this.stepData[2] = 0;
			} else {
				this.stepData[2]--;
			}
		} else if(this.stepData[0] == 20) {
			// Stage 20 builds the compact main menu once and hands over to stage 50 for input.
			this.stepData[0] = 50;
			this.stepData[1] = 0;
			this.switchLayout(0);
			this.resetMenu();
			this.refreshMenu(true);
		} else if((this.stepData[0] == 50) && (!this.message.busy)) {
			this.pollInput();
			
			if(this.imageView.getControl().isJustTouched()) {
				APP.getSound().playSe(41, 5);
			}
			
			// Draw Background
			if((this.stepData[0] == 0x37) || (this.stepData[0] == 0x41) || (this.stepData[0] > 50)) {
				this.backdrop.show();
			} else {
				this.backdrop.hide();
			}
			
			if(!this.mainView.isPressed() && this.game.backKey.isPressed()) {
			}
			
			// Choices are taken only while neither mainView nor the back key is pressed; pressing
			// either calls game.confirmExit instead.
			if(!this.mainView.isPressed() && !this.game.backKey.isPressed()) {
				if(this.pendingSelection != -1) {
					this.selectionResults[0] = this.pendingSelection;
					this.pendingSelection = -1;
					
					// Row 0 fades into the file menu through stage 55. Rows 1 and 2 mark slot 3 or
					// 4 as loaded and close through stage 900. Row 5 shows the page of
					// MENU_TEXTS[13] in stage 75.
					if(this.selectionResults[0] == 0) {
						this.mode = 0;
						this.panelView.hide();
						this.stepData[0] = 0x37;
						this.stepData[1] = 0;
					} else if(this.selectionResults[0] == 1) {
						this.clearControls();
						this.game.saveData.slot = 3;
						this.game.saveData.loaded = true;
						this.stepData[0] = 900;
					} else if(this.selectionResults[0] == 2) {
						this.clearControls();
						this.game.saveData.slot = 4;
						this.game.saveData.loaded = true;
						this.stepData[0] = 900;
					} else if(this.selectionResults[0] == 5) {
						this.switchLayout(0);
						
						if(this.controls[0] != null) {
							SLFunc.consume(this.controls[0]);
							this.controls[0] = null;
						}
						
						this.controls[0] = this.addControl(1, 1, this.panelView.getSize().x / 2.0F, this.panelView.getSize().y / 5.0F, 0.0F, 0.0F, MENU_TEXTS[0xd], 1, false);
						this.controls[0].setFontSize(15.0F);
						this.stepData[0] = 75;
					} else if(this.selectionResults[0] == 6) {
					}
				} else if(this.imageView.getControl().isClicked()) {
					// A click on the icon with no pending choice launches the other app, which
					// exits this one if the start succeeds.
					Open.openPortal();
				}
			} else {
				this.game.confirmExit();
			}
		} else if(this.stepData[0] == 0x37) {
			// Stage 55 starts a fade with fader.start(500, 0, true) and waits for fadedOut. It
			// then plays BGM 2, starts the reverse fade, shows the backdrop and frame, and builds
			// the slot list in layout 1. Once fadedIn, stage 200 takes input.
			if(this.stepData[1] == 0) {
				this.game.fader.start(500, 0, true);
				this.stepData[1] = 1;
			} else if((this.stepData[1] == 1) && (this.game.fader.fadedOut)) {
				this.game.sound.playBgm(2);
				this.game.fader.start(-500, 0, false);
				this.backdrop.show();
				this.panelView.getFrameView().show();
				this.switchLayout(1);
				this.collectEnabledIndices(1);
				this.panelView.show();
				this.stepData[1] = 2;
			} else if((this.stepData[1] == 2) && (this.game.fader.fadedIn)) {
				this.stepData[0] = 200;
				this.stepData[1] = 0;
			}
		} else if(this.stepData[0] == 0x41) {
			// Stage 65 reverses stage 55: after fading out it plays BGM 1 and rebuilds the compact
			// main menu in mode 0. Once faded in, it returns to stage 50.
			if(this.stepData[1] == 0) {
				this.game.fader.start(500, 0, true);
				this.stepData[1] = 1;
			} else if((this.stepData[1] == 1) && (this.game.fader.fadedOut)) {
				this.game.sound.playBgm(1);
				this.game.fader.start(-500, 0, false);
				this.switchLayout(0);
				this.resetMenu();
				this.refreshMenu(false);
				this.mode = 0;
				this.backdrop.hide();
				this.mainView.hide();
				this.stepData[1] = 2;
			} else if((this.stepData[1] == 2) && (this.game.fader.fadedIn)) {
				this.stepData[0] = 50;
				this.stepData[1] = 0;
			}
		} else if(this.stepData[0] == 75) {
			// Stage 75 returns to the main menu on any tap or back press.
			if((this.game.getInput().isTapped()) || (this.game.backKey.isPressed())) {
				this.switchLayout(0);
				this.stepData[0] = 50;
				this.refreshMenu(false);
			}
		} else if((this.stepData[0] == 100) && (!this.message.busy)) {
			// Only status 1 counts as used when the flags are refreshed here.
			for(int slotIndex = 0; slotIndex < 3; slotIndex++) {
				int statusValue = this.game.saveData.getStatus(slotIndex);
				
				if(statusValue == 1) {
					this.flags[slotIndex] = true;
				} else {
					this.flags[slotIndex] = false;
				}
			}
			
			this.switchLayout(1);
			this.resetMenu();
			// resetMenu leaves menuMode at 4; forcing 0 afterwards makes refreshMenu build all six
			// command buttons instead of the compact menu.
			this.menuMode = 0;
			this.mode = 0;
			this.pendingSelection = -1;
			this.refreshMenu(true);
			this.stepData[0] = 110;
			this.stepData[1] = 0;
			this.stepData[2] = 0;
		} else if((this.stepData[0] == 110) && (!this.message.busy)) {
			this.pollInput();
			
			// A back press leaves the screen with state 2 through stage 1000.
			if(this.mainView.isPressed() || this.game.backKey.isPressed()) {
				this.stepData[0] = 1000;
				this.switchLayout(0);
			} else if(this.pendingSelection != -1) {
				// The clicked row maps through MENU_COMMANDS to a command. 0 opens the slot list,
				// 1 copies (mode 3, stage 300), 2 creates via the empty-slot window (stage 400), 3
				// goes to stage 500, 4 deletes (stage 600), and anything else moves (mode 3, stage
				// 700).
				this.selectionResults[0] = MENU_COMMANDS[this.menuMode][this.pendingSelection];
				this.pendingSelection = -1;
				this.clearControls();
				this.panelView.getFrameView().show();
				
				if(this.selectionResults[0] == 0) {
					this.collectEnabledIndices(1);
					this.stepData[0] = 200;
				} else if(this.selectionResults[0] == 1) {
					this.mode = 3;
					this.collectEnabledIndices(1);
					this.stepData[0] = 300;
					this.stepData[1] = 0;
				} else if(this.selectionResults[0] == 2) {
					this.collectDisabledIndices(1);
					this.stepData[0] = 400;
				} else if(this.selectionResults[0] == 3) {
					this.collectEnabledIndices(1);
					this.stepData[0] = 500;
					this.stepData[1] = 0;
				} else if(this.selectionResults[0] == 4) {
					this.collectEnabledIndices(1);
					this.stepData[0] = 600;
					this.stepData[1] = 0;
				} else {
					this.mode = 3;
					this.collectEnabledIndices(1);
					this.stepData[0] = 700;
					this.stepData[1] = 0;
				}
			}
		} else if((this.stepData[0] == 200) && (!this.message.busy)) {
			this.pollInput();
			
			if(!this.mainView.isPressed() && !this.game.backKey.isPressed()) {
				// A slot row (index 10 to 12) loads that save as slot index - 10 and closes
				// through stage 900. Lower indices are menu buttons: 0 starts create in mode 1, 1
				// starts delete in mode 2, 3 returns to the file menu, and other values are simply
				// cleared.
				if((this.pendingSelection != -1) && (this.pendingSelection >= 10)) {
					this.game.saveData.slot = this.pendingSelection - 10;
					this.game.saveData.loaded = true;
					this.stepData[0] = 900;
					this.pendingSelection = -1;
				} else if((this.pendingSelection != -1) && (this.pendingSelection <= 10)) {
					switch(this.pendingSelection) {
						case 0:
							this.stepData[0] = 400;
							this.stepData[1] = 0;
							this.switchLayout(0);
							this.mode = 1;
							this.clearControls();
							
							this.buildStatusList(false);
							break;
						case 1:
							this.stepData[0] = 600;
							this.stepData[1] = 0;
							this.switchLayout(0);
							this.mode = 2;
							this.clearControls();
							
							this.buildStatusList(false);
							this.pendingSelection = -1;
							break;
						case 3:
							this.stepData[0] = 100;
							break;
					}
					
					this.pendingSelection = -1;
				}
			} else {
				// Back or a mainView press fades back to the main menu through stage 65.
				this.stepData[0] = 0x41;
			}
		} else if((this.stepData[0] == 300) && (!this.message.busy)) {
			this.pollInput();
			// Copy runs in two picks. Sub-step 0 stores the source row in lastChoice. Sub-step 10
			// takes the target, copies source to target (both indices minus 10), saves, shows
			// texts[0][5] and returns to stage 100. Back in sub-step 10 undoes only the target
			// pick; back in sub-step 0 leaves copying.
			if(this.stepData[1] == 0) {
				if(!this.mainView.isPressed() && !this.game.backKey.isPressed()) {
					if(this.pendingSelection != -1) {
						this.buildStatusList(false);
						this.lastChoice = this.pendingSelection;
						this.pendingSelection = -1;
						this.stepData[1] = 10;
					}
				} else {
					this.stepData[0] = 100;
				}
			} else if(this.stepData[1] == 10) {
				if(!this.mainView.isPressed() && !this.game.backKey.isPressed()) {
					if(this.pendingSelection != -1) {
						this.game.saveData.copy(this.lastChoice - 10, this.pendingSelection - 10);
						this.game.saveData.save();
						this.message.showText(this.game.gameData.texts[0][5]);
						this.stepData[0] = 100;
					}
				} else {
					this.refreshMenu(false);
					this.buildStatusList(true);
					this.stepData[1] = 0;
				}
			}
		} else if((this.stepData[0] == 400) && (!this.message.busy)) {
			if(this.stepData[1] == 0) {
				this.pollInput();
				
				if(!this.mainView.isPressed() && !this.game.backKey.isPressed()) {
					if(this.pendingSelection != -1) {
						// Both branches record the picked slot. A used slot (status 1) first shows
						// a message and waits at sub-step 5; an empty one goes straight to name
						// entry at sub-step 10.
						int statusValue = this.game.saveData.getStatus(this.pendingSelection - 10);
						
						if(statusValue == 1) {
							this.message.showText("");
							this.stepData[1] = 5;
							this.clearHint(true);
							this.game.saveData.slot = this.pendingSelection - 10;
						} else {
							this.cursor = 0;
							this.stepData[1] = 10;
							this.game.addView(1, this.nameButton);
							this.game.saveData.slot = this.pendingSelection - 10;
							this.panelView.hide();
						}
					}
				} else {
					this.stepData[0] = 200;
					this.mode = 0;
					this.switchLayout(1);
					this.buildStatusList(false);
				}
			} else if((this.stepData[1] == 5) && (!this.message.busy)) {
				this.pollInput();
				
				// message.args[0] holds the reply: 1 returns to slot choice, and anything else
				// goes on to name entry for that slot.
				if(this.message.args[0] == 1) {
					this.stepData[0] = 400;
					this.stepData[1] = 0;
					this.clearHint(false);
					this.switchLayout(0);
					this.buildStatusList(false);
					this.pendingSelection = -1;
				} else {
					this.cursor = 0;
					this.stepData[1] = 10;
					this.game.addView(1, this.nameButton);
					this.panelView.hide();
					this.clearHint(false);
				}
			} else if(this.stepData[1] == 10) {
				this.pollInput();
				
				// update returns bit flags. The bit with value 2 only plays a touch sound. Any
				// other nonzero result ends typing, and a non-empty name that isBlocked accepts
				// moves on to the eight-button grid at sub-step 30.
				int result = this.nameInput.update(APP.getTouch());
				
				if((result & 2) != 0) {
					APP.getSound().playSe(41, 5);
				} else if(result != 0) {
					this.inputName = this.nameInput.getText(false);
					
					if(this.inputName.length() > 0 && this.isBlocked(this.inputName)) {
						this.nameButton.dismiss();
						this.stepData[1] = 30;
						this.pendingSelection = -1;
						this.panelView.show();
						this.switchLayout(2);
						this.buildNameGrid();
					}
				} else if((this.mainView.isPressed()) || (this.game.backKey.isPressed())) {
					// Back cancels name entry, restores the 4-character limit and returns to the
					// slot list in mode 1.
					this.stepData[0] = 400;
					this.stepData[1] = 0;
					this.nameInput.setMaxLength(4);
					this.nameButton.dismiss();
					this.pendingSelection = -1;
					this.panelView.show();
					this.switchLayout(0);
					this.mode = 1;
					
					this.buildStatusList(false);
				}
			} else if((this.stepData[1] == 20) && (!this.message.busy)) {
				this.pollInput();
			} else if((this.stepData[1] == 30) && (!this.message.busy)) {
				this.pollInput();
				
				// Sub-step 30 handles the grid from buildNameGrid: a tapped button becomes
				// gameData.selectedSlot and the grid is rebuilt to show it selected.
				if(this.confirmButton.getButton().isJustTouched()) {
					this.game.sound.playSe(41, 5);
				}
				
				if(!this.mainView.isPressed() && !this.game.backKey.isPressed()) {
					if(this.pendingSelection != -1) {
						Window.setFocused(false);
						Window.setSelected(true);
						APP.getGameData().selectedSlot = this.pendingSelection;
						this.buildNameGrid();
						this.pendingSelection = -1;
					} else if(this.confirmButton.getButton().isClicked()) {
						// i starts at 0 from the method's top. Confirm takes the first selected
						// button among controls 0 to 7; with none selected, the loop ends and
						// nothing changes.
						while(i < 8) {
							if((this.controls[i] == null) || (this.controls[i].getButton() == null) || !this.controls[i].getButton().isSelected()) {
								i++;
								continue;
							}
							
							APP.getGameData().selectedSlot = i;
							this.stepData[1] = 40;
							this.pendingSelection = -1;
							this.buildPartyGrid();
							break;
						}
					}
				} else {
					this.stepData[1] = 10;
					this.game.addView(1, this.nameButton);
					this.panelView.hide();
				}
			} else if((this.stepData[1] == 40) && (!this.message.busy)) {
				this.backdrop.show();
				
				int slot = 0;
				
				// Sub-step 40 repeats pollInput's scan here without the per-button touch sound.
				while(slot < 20) {
					if((this.controls[slot] != null) && (this.controls[slot].getButton() != null)) {
						if(this.controls[slot].getButton().isClicked()) {
							this.pendingSelection = slot;
							break;
						} else if(this.controls[slot].getButton().isClicked()) {
							this.pendingIndex = slot;
							break;
						}
					}
					
					slot++;
				}
				
				if(this.confirmButton.getButton().isJustTouched()) {
					this.game.sound.playSe(41, 5);
				}
				
				// Back consumes the confirm button and rebuilds the sub-step 30 grid.
				if(this.mainView.isPressed() || (this.game.backKey.isPressed())) {
					Window.setFocused(true);
					this.stepData[1] = 30;
					
					if(this.confirmButton != null) {
						SLFunc.consume(this.confirmButton);
						this.confirmButton = null;
					}
					
					this.switchLayout(2);
					this.buildNameGrid();
				} else {
					if(this.pendingSelection != -1) {
						// Indices 0 to 4 (first row) set messageSpeed, and channel 0's volume
						// becomes game.gameData.messageSpeed * 25. Indices 5 to 9 set soundTone to
						// index - 5, and channels 1 to 3 get soundTone * 25, so a tone of 2 gives
						// 50. The grid is then rebuilt to show the new choice.
						if(this.pendingSelection < 5) {
							APP.getGameData().messageSpeed = this.pendingSelection;
							this.game.sound.channels[0].setVolume(this.game.gameData.messageSpeed * 25, 0);
						} else {
							APP.getGameData().soundTone = this.pendingSelection - 5;
							for(int channel = 1; channel < 4; channel++)
								this.game.sound.channels[channel].setVolume(this.game.gameData.soundTone * 25, 1);
						}
						
						this.game.sound.playSe(41, 5);
						this.clearControls();
						this.buildPartyGrid();
						this.pendingSelection = -1;
					} else if(this.confirmButton.getButton().isClicked()) {
						// On confirm, the first selected button among controls 0 to 4 becomes the
						// message speed kept after the reset below; with none selected,
						// pendingSelection stays -1.
						for(int index = 0; index < 5; index++) {
							if((this.controls[index] != null) && (this.controls[index].getButton() != null)) {
								if(this.controls[index].getButton().isSelected()) {
									this.pendingSelection = index;
									break;
								}
							}
						}
						
						this.nameButton.dismiss();
						this.inputName = this.nameInput.getText(false);
						// The typed name fills all three name arrays for party member 0.
						this.game.nameData.names[0] = this.nameInput.getText(false);
						this.game.nameData.shortNames[0] = this.nameInput.getText(false);
						this.game.nameData.fullNames[0] = this.nameInput.getText(false);
						
						int kanaValue;
						// Only a 4-character name is scored: each character's kanaIndex is summed,
						// and '？', '…' and '！' count as 0. Other lengths, or a negative sum, use
						// 15. Example: 'かきくけ' scores 0 + 1 + 2 + 3 = 6.
						if(this.inputName.length() == 4) {
							int totalKana = 0;
							for(int pos = 0; pos < 4; pos++) {
								char c = this.inputName.charAt(pos);

								if((c == '\uff1f') || (c == '\u2026') || (c == '\uff01')) {
									totalKana += 0;
								} else {
									totalKana += kanaIndex(c);
								}
							}
							kanaValue = totalKana;
						} else {
							kanaValue = 15;
						}
						if(kanaValue < 0)
							kanaValue = 15;
						
						// Bits 3 to 5 of the score pick companion 1 from COMPANION_NAMES 0 to 7,
						// and bits 0 to 2 pick companion 2 from 8 to 15. Example: score 6 gives
						// indices 0 and 14, and score 15 gives 1 and 15.
						int nameIndex = (kanaValue / 8) & 7;
						
						this.game.nameData.names[1] = COMPANION_NAMES[nameIndex];
						this.inputName = COMPANION_NAMES[nameIndex];
						this.game.nameData.shortNames[1] = this.inputName;
						this.game.nameData.fullNames[1] = this.inputName;
						this.game.saveData.party.flags[1] = false;
						
						nameIndex = (kanaValue & 7) + 8;
						
						this.game.nameData.names[2] = COMPANION_NAMES[nameIndex];
						this.inputName = COMPANION_NAMES[nameIndex];
						this.game.nameData.shortNames[2] = this.inputName;
						this.game.nameData.fullNames[2] = this.inputName;
						this.game.saveData.party.flags[2] = false;
						
						// selectedSlot and soundTone are read before saveData.reset and written
						// back after it, and messageSpeed takes the button confirmed above.
						int tmpA = APP.getGameData().selectedSlot;
						int tmpC = APP.getGameData().soundTone;
						this.game.saveData.reset();
						APP.getGameData().selectedSlot = tmpA;
						APP.getGameData().messageSpeed = this.pendingSelection;
						APP.getGameData().soundTone = tmpC;
						APP.getGameData().flags[136] = true;
						
						this.game.saveData.isNew = true;
						
						// After each member's items are added, party.refresh is called for that
						// member.
						this.game.saveData.party.addItem(0, 274);
						this.game.saveData.party.refresh(0);
						
						this.game.saveData.party.addItem(1, 258);
						this.game.saveData.party.addItem(1, 274);
						this.game.saveData.party.refresh(1);
						
						this.game.saveData.party.addItem(2, 257);
						this.game.saveData.party.addItem(2, 273);
						this.game.saveData.party.refresh(2);
						
						// Stage 900 then fades out, and stage 999 ends the screen with this new
						// save.
						this.stepData[0] = 900;
					}
				}
			}
		} else if((this.stepData[0] == 500) && (!this.message.busy)) {
		} else if((this.stepData[0] == 600) && (!this.message.busy)) {
			// Delete works in steps. Picking a row puts that slot's name into buffer 0 and asks
			// with texts[0][3]. Reply 0 deletes the slot and scrolls in texts[0][4]; sub-step 20
			// then returns to the slot list. Any other reply goes back to picking.
			if(this.stepData[1] == 0) {
				this.pollInput();
				
				if(!this.mainView.isPressed() && !this.game.backKey.isPressed()) {
					if((this.pendingSelection != -1) && (this.pendingSelection - 10 != -1)) {
						this.message.setBufferText(0, this.game.gameData.texts[2][this.pendingSelection - 10]);
						this.message.showText(this.game.gameData.texts[0][3]);
						this.stepData[1] = 10;
						this.clearHint(true);
					}
				} else {
					this.stepData[0] = 200;
					this.mode = 0;
					this.switchLayout(1);
					
					this.buildStatusList(false);
				}
			} else if((this.stepData[1] == 10) && (!this.message.busy)) {
				if(this.message.args[0] == 0) {
					this.game.saveData.delete(this.pendingSelection - 10);
					this.message.startTextWithScroll(this.game.gameData.texts[0][4], true);
					this.stepData[1] = 20;
				} else {
					this.clearHint(false);
					this.switchLayout(0);
					this.buildStatusList(true);
					this.stepData[1] = 0;
					this.pendingSelection = -1;
				}
			} else if((this.stepData[1] == 20) && (!this.message.busy)) {
				this.stepData[0] = 200;
				this.stepData[1] = 0;
				this.mode = 0;
				this.clearHint(false);
				this.switchLayout(1);
				this.buildStatusList(true);
				this.pendingSelection = -1;
			}
		} else if((this.stepData[0] == 700) && (!this.message.busy)) {
			// Move follows copy's two-pick pattern but calls saveData.move and shows texts[0][7].
			// Window.setSelected stays true while a source is held between the two picks.
			this.pollInput();
			if(this.stepData[1] == 0) {
				if(!this.mainView.isPressed() && !this.game.backKey.isPressed()) {
					if(this.pendingSelection != -1) {
						this.buildStatusList(false);
						Window.setSelected(true);
						this.lastChoice = this.pendingSelection;
						this.pendingSelection = -1;
						this.stepData[1] = 10;
					}
				} else {
					this.stepData[0] = 100;
				}
			} else if(this.stepData[1] == 10) {
				if(!this.mainView.isPressed() && !this.game.backKey.isPressed()) {
					if(this.pendingSelection != -1) {
						Window.setSelected(false);
						this.game.saveData.move(this.lastChoice - 10, this.pendingSelection - 10);
						this.game.saveData.save();
						this.message.showText(this.game.gameData.texts[0][7]);
						this.stepData[0] = 100;
					}
				} else {
					this.refreshMenu(false);
					this.buildStatusList(true);
					this.stepData[1] = 0;
				}
			}
		} else if((this.stepData[0] == 900) && (!this.message.busy)) {
			// Stage 900 starts a fade with APP.getFader().start(300, 0, true) and shows the
			// backdrop.
			APP.getFader().start(300, 0, true);
			this.backdrop.show();
			this.stepData[0] = 999;
		} else if((this.stepData[0] == 999) && (!this.message.busy) && (this.game.fader.fadedOut)) {
			// State 0 is reported only after the fade-out ends and the controls and views have
			// been consumed.
			this.state = 0;
			this.clearControls();
			this.clearViews();
		} else if((this.stepData[0] == 1000) && (!this.message.busy)) {
			this.state = 2;
		}
	
		return this.state;
	}
	
	public void setTitle(int i) {
		float yPos;
		
		if(this.layout == 0) {
			yPos = 12.0F;
		} else {
			yPos = 107.0F;
		}
		
		// Replaces controls[2] with a centred label of MENU_TEXTS[i] at y 12 in layout 0, or 107
		// in any other layout.
		if(this.controls[2] != null) {
			SLFunc.consume(this.controls[2]);
			this.controls[2] = null;
		}
		
		this.controls[2] = this.addControl(1, 1, this.panelView.getSize().x / 2.0F, yPos, 0.0F, 0.0F, MENU_TEXTS[i + 0], 1, false);
	}
	
	public void showWindow(boolean show) {
		// Window height is 18 per listed slot plus 12, so two slots give 48. Each listed slot then
		// goes to GameSys.setFlags as slot + 1, 192, and a y of 108 + 18 * row.
		Window.onCellChanged(74, 88, 140, this.enabledCount * 18 + 12, show);
		
		for(int i = 0; i < this.enabledCount; i++) {
			if(this.disabledIndices[i] >= 0) {
				GameSys.setFlags(this.disabledIndices[i] + 1, 192, i * 18 + 108);
			}
		}
	}
	
	public void resetMenu() {
		// Whatever the slot statuses, menuMode always ends as 4, the compact start menu that
		// refreshMenu builds.
		int flagOn = 0;
		
		for(int i = 0; i < 3; i++) {
			if(this.game.saveData.getStatus(i) == 1) {
				flagOn++;
			}
		}
		
		menuMode = 4;
	}
	
	public void switchLayout(int mode) {
		// Consumes all controls and the current panel, then builds a 320-wide panel for the given
		// mode, so callers must rebuild their controls afterwards.
		this.clearControls();
		
		if(this.panelView != null) {
			SLFunc.consume(this.panelView);
			this.panelView = null;
		}
		
		this.layout = mode;
		
		switch(this.layout) {
			case 0:
				// Layout 0 ends the panel at 480 - backHeight. Example: backHeight 60, panelHeight
				// 200 and offsetY 0 give height 135 at y 285, so its bottom meets mainView's top
				// at 420.
				float modeOffsetY = 480.0f - APP.getScreen().backHeight - (APP.getScreen().panelHeight - 65.0f);
				this.panelView = this.addPanel(0.0f, APP.getScreen().offsetY + modeOffsetY,
						320.0f, APP.getScreen().panelHeight - 65.0f, "", false, 0);
				break;
			case 1:
				// Layout 1 is 30 taller than panelHeight, and layout 4 (below) is 15 taller; both
				// end at 480 - backHeight.
				float statusOffsetY = 480.0f - APP.getScreen().backHeight - APP.getScreen().panelHeight - 30.0f;
				this.panelView = this.addPanel(0.0f, APP.getScreen().offsetY + statusOffsetY,
						320.0f, 30.0f + APP.getScreen().panelHeight, "", false, 0);
				break;
			case 2:
				float keyboardOffsetY = 480.0f - APP.getScreen().backHeight - (APP.getScreen().panelHeight - 48.0f);
				this.panelView = this.addPanel(0.0f, APP.getScreen().offsetY + keyboardOffsetY,
						320.0f, APP.getScreen().panelHeight - 48.0f, "", false, 0);
				break;
			case 3:
				float menuOffsetY = 480.0f - APP.getScreen().backHeight - (APP.getScreen().panelHeight - 65.0f) + APP.getScreen().offsetY;
				// Layout 3 matches layout 0's size but sits 75 units higher.
				this.panelView = this.addPanel(0.0f, -75.0f + menuOffsetY,
						320.0f, APP.getScreen().panelHeight - 65.0f, "", false, 0);
				break;
			case 4:
				float partyOffsetY = 480.0f - APP.getScreen().backHeight - APP.getScreen().panelHeight - 15.0f;
				this.panelView = this.addPanel(0.0f, APP.getScreen().offsetY + partyOffsetY,
						320.0f, 15.0f + APP.getScreen().panelHeight, "", false, 0);
				break;
			// mode must be 0 to 4, because panelView is used just below.
			default:
				break;
		}

		this.panelView.setTouchEnabled(false);
		this.game.addView(0, this.panelView);
	}
	
	public void clearHint(boolean reset) {
	
	}
	
	public void buildChoices() {
		// Rebuilds the create, delete and move buttons at controls 0, 1 and 3 (controls 2 holds
		// the title), stacked from y 15 with a 10-unit gap. The flag named disabled becomes true
		// as soon as any slot has nonzero status. In that case delete and move are shown and
		// delete is enabled; with no used slot they are not forced visible and delete is disabled.
		boolean enabled = true;
		
		if(this.controls[0] != null) {
			SLFunc.consume(this.controls[0]);
			this.controls[0] = null;
		}
		
		if(this.controls[1] != null) {
			SLFunc.consume(this.controls[1]);
			this.controls[1] = null;
		}
		
		float buttonHeight = APP.getScreen().itemHeight;
		
		// New File
		this.controls[0] = this.addControl(2, 0, 30.0F, 15.0F, 260.0F, buttonHeight, MENU_TEXTS[1], 1, true);
		
		boolean disabled = false;
		
		for(int i = 0; i < 3; i++) {
			if(this.game.saveData.getStatus(i) != 0) {
				disabled = true;
			} else {
				disabled = false;
			}
			
			if(disabled) {
				break;
			}
		}
		
		// Delete File
		this.controls[1] = this.addControl(2, 0, 30.0F, 15.0F + (10.0F + buttonHeight), 260.0F, buttonHeight, MENU_TEXTS[2], 1, disabled);
		this.controls[1].setDisabled(disabled ? false : enabled);
		this.controls[3] = this.addControl(2, 0, 30.0F, 15.0F + 2 * (10.0F + buttonHeight), 260.0F, buttonHeight, MENU_TEXTS[3], 1, disabled);
	}
	
	public void initNameInput() {
		// Runs once per initialized flag. It builds mainView, a panel, the name input with its
		// holder, and the backdrop, then fills nameInput from nameJa.bin.
		if(!this.initialized) {
			if(this.mainView != null) {
				SLFunc.consume(this.mainView);
				this.mainView = null;
			}
			
			// mainView is pinned to the bottom-right: x = 320 - backWidth and y = 480 - backHeight
			// + offsetY.
			float x = 320.0f - APP.getScreen().backWidth;
			float y = 480.0f - APP.getScreen().backHeight;
			String name = "";
			
			this.mainView = this.addPanel(x, APP.getScreen().offsetY + y, APP.getScreen().backWidth, APP.getScreen().backHeight, name, false, 1);
			this.mainView.setPriority(2);
			this.frameView = new SLImageView();
			// Only the left half of backIcon is drawn (width / 2), centred in mainView.
			this.frameView.setImage(this.game.images.backIcon, 0.0f, 0.0f, this.game.images.backIcon.getWidth() / 2,
					this.game.images.backIcon.getHeight());
			this.frameView.setAlign(0);
			this.frameView.setPosition(this.mainView.getSize().x / 2.0f, this.mainView.getSize().y / 2.0f);
			this.mainView.addChild(this.frameView);
			
			if(this.panelView != null) {
				SLFunc.consume(this.panelView);
				this.panelView = null;
			}
			
			float panelY = 480.0f - APP.getScreen().backHeight - APP.getScreen().panelHeight;
			this.panelView = this.addPanel(0.0f, panelY, 320.0f, APP.getScreen().panelHeight, "", false, 0);
			this.panelView.setMargin(2, 0.0f, 0);
			this.panelView.setMargin(1, 0.0f, 0);
			// switchLayout(0) consumes the panel just built and creates the layout-0 panel in its
			// place.
			this.switchLayout(0);
			this.game.addView(0, this.mainView);
			this.mainView.hide();
			this.panelView.setTouchEnabled(false);
			this.panelView.getFrameView().hide();
			
			if(this.nameInput != null) {
				SLFunc.consume(this.nameInput);
				this.nameInput = null;
			}
			
			if(this.nameButton != null) {
				SLFunc.consume(this.nameButton);
				this.nameButton = null;
			}
			
			this.nameInput = new CNameInput();
			this.nameInput.setMaxLength(4);
			
			// Parent 0 leaves nameButton unattached; stage 400 adds it with game.addView(1, ...)
			// when name entry starts.
			this.nameButton = this.addControl(1, 0, 0.0f, APP.getScreen().offsetY, 0.0f, 0.0f, "", 0, true);
			this.nameButton.attach(this.nameInput);
			
			if(this.backdrop != null) {
				SLFunc.consume(this.backdrop);
				this.backdrop = null;
			}
			
			this.backdrop = new SLRectView(0.0f, 0.0f, 320.0f, APP.getScreen().screenHeight, SLColor.argb(0, 0, 0, 128));
			this.game.addView(0, this.backdrop);
			
			// Layout read here: a 16-bit entry count, then that many zero-terminated UTF-8 keys.
			// After that, each entry has a 16-bit word count and that many zero-terminated UTF-8
			// strings, which are joined and added under the matching key.
			SLBinary data = APP.getLoader().loadBinary("nameJa.bin");
			byte[] buf = data.getBytes();
			short numEntries = data.readShort();
			String word[] = {null, null, null};
			
			int i, j;
			int wordSize;
			String utf8;
			
			for(i = 0; i < numEntries; i++) {
				wordSize = 0;
				
				// The terminator is found by scanning the raw bytes from the reader's position,
				// and skip passes the string plus its zero byte.
				while(buf[data.getPosition() + wordSize] != 0) {
					wordSize++;
				}
				
				try {
					word[i] = new String(buf, data.getPosition(), wordSize, "UTF-8");
				} catch(UnsupportedEncodingException e) {
					
				}
				
				wordSize++;
				data.skip(wordSize);
			}
			
			for(i = 0; i < numEntries; i++) {
				short numWords = data.readShort();
				
				utf8 = "";
				
				for(j = 0; j < numWords; j++) {
					int offset = data.getPosition();
					wordSize = 0;
					
					while(buf[offset + wordSize] != 0) {
						wordSize++;
					}
					
					try {
						utf8 += new String(buf, offset, wordSize, "UTF-8");
					} catch(UnsupportedEncodingException e) {
						
					}
					
					wordSize++;
					data.skip(wordSize);
				}
				
				this.nameInput.addEntry(word[i], utf8);
			}
			
			// build runs once, after every entry has been added.
			this.nameInput.build();
			this.initialized = true;
		}
	}
	
	public void buildNameGrid() {
		// Replaces all controls with a 2-row, 4-column grid at controls 0 to 7, three labels at 8
		// to 10 and a confirm button centred 14 above the panel bottom.
		SLVec2 vec = new SLVec2();
		String text[] = {"", "", ""};
		
		this.clearControls();
		
		int n;
		
		// 2行4列のボタンを並べる
		for(n = 0; n < 8; n++) {
			// x = 72 + 45 * column and y = 37 + 45 * row, so n 5 lands at 117, 82. The button
			// equal to gameData.selectedSlot starts selected.
			vec.x = (n >= 4 ? n - 4 : n) * 45.0F + 72.0F;
			vec.y = (n >= 4 ? 1 : 0) * 45.0F + 37.0F;
			this.controls[n] = new CCtrlView();
			this.controls[n].setup(7, vec.x, vec.y, 40.0F, 40.0F, String.format("", Integer.valueOf(n + 1)), 1);
			this.panelView.addChild(this.controls[n]);
			this.controls[n].setVisible(true);
			
			if(n == APP.getGameData().selectedSlot) {
				this.controls[n].select();
			}
		}
		
		// n is 8 after the loop, so the three labels take controls 8, 9 and 10.
		this.controls[n++] = this.addControl(1, 1, 160.0F, 14.0F, 0.0F, 0.0F, text[0], 1, false);
		this.controls[n++] = this.addControl(1, 0, 32.0F, 37.0F, 0.0F, 0.0F, text[1], 1, false);
		this.controls[n++] = this.addControl(1, 0, 250.0F, 109.0F, 0.0F, 0.0F, text[2], 1, false);
		
		if(this.confirmButton != null) {
			SLFunc.consume(this.confirmButton);
			this.confirmButton = null;
		}
		
		this.confirmButton = new CCtrlView();
		this.confirmButton.setup(2, this.panelView.getSize().x / 2.0F - APP.getScreen().okWidth / 2.0F,
				this.panelView.getSize().y - APP.getScreen().okHeight - 14.0F, APP.getScreen().okWidth,
				APP.getScreen().okHeight, "", 1);
		this.confirmButton.setVisible(true);
		this.panelView.addChild(this.confirmButton);
	}
	
	public void buildPartyGrid() {
		// Builds two rows of five buttons in layout 4. Row 0 (controls 0 to 4, y 58) preselects
		// optionData.messageSpeed, and row 1 (controls 5 to 9, y 138) preselects
		// optionData.soundTone. Labels take controls 10 to 16, and a confirm button sits at the
		// bottom.
		SLVec2 pos = new SLVec2();
		String text[] = {"", "", "", "", ""};
		float[] nameY = {58.0F, 138.0F};

		this.clearControls();

		if (this.confirmButton != null) {
			SLFunc.consume(this.confirmButton);
			this.confirmButton = null;
		}

		this.switchLayout(4);

		// After i increments, n4 becomes 5, so row 1 writes controls 5 to 9; x comes out as 53 +
		// 43 * column.
		for (int n4 = 0, i = 0; i < 2; i++, n4 = i == 0 ? 0 : 5) {
			for (int j = 0; j < 5; j++) {
				pos.x = 51.0F + 43.0F * j;
				pos.y = nameY[i];

				this.controls[n4 + j] = new CCtrlView();
				this.controls[n4 + j].setup(7, pos.x + 2.0f, pos.y, 40.0F, 40.0F, String.format("", Integer.valueOf(j + 1)), 1);
				this.panelView.addChild(this.controls[n4 + j]);
				this.controls[n4 + j].setVisible(true);

				if (i == 0) {
					if (this.game.optionData.messageSpeed == j) {
						this.controls[n4 + j].select();
					}
				} else {
					if (this.game.optionData.soundTone == j) {
						this.controls[n4 + j].select();
					}
				}
			}
		}

		this.controls[10] = this.addControl(1, 1, 160.0f, 14.0f, 0.0f, 0.0f, text[0], 1, false);

		// n8 is 0 for the first row and 3 for the second, so the per-row labels fill controls 11
		// to 13 and 14 to 16.
		for (int k = 0, n8 = 0, l = 0; l < 2; l++, n8 = l == 0 ? 0 : 3) {
			k = 11;
			this.controls[k + n8] = this.addControl(1, 2, 45.0F, nameY[l], 0.0f, 0.0f, text[1], 1, false);
			this.controls[k + n8 + 1] = this.addControl(1, 0, 268.0F, nameY[l], 0.0f, 0.0f, text[2], 1, false);
			this.controls[k + n8 + 2] = this.addControl(1, 1, this.panelView.getSize().x / 2.0F, nameY[l] - 20.0F, 0.0f, 0.0f, text[3 + l], 1, false);
		}
		
		this.confirmButton = new CCtrlView();
		this.confirmButton.setup(2, this.panelView.getSize().x / 2.0F - APP.getScreen().okWidth / 2.0F, this.panelView.getSize().y - APP.getScreen().okHeight - 14.0F, APP.getScreen().okWidth, APP.getScreen().okHeight, "", 1);
		this.confirmButton.setVisible(true);
		this.panelView.addChild(this.confirmButton);
	}
	
	public void pollInput() {
		// Scans controls 0 to 19 in order, playing sound 41 on each just-touched button, and
		// stores the first clicked index in pendingSelection, so lower indices win. With no click,
		// pendingSelection is left unchanged, which is why stages reset it to -1 after use.
		this.backdrop.show();
		
		for(int slot = 0; slot < 20; slot++) {
			if((this.controls[slot] != null) && (this.controls[slot].getButton() != null)) {
				if(this.controls[slot].getButton().isJustTouched()) {
					this.game.sound.playSe(41, 5);
				}
				
				if(this.controls[slot].getButton().isClicked()) {
					this.pendingSelection = slot;
					break;
				} else if(this.controls[slot].getButton().isClicked()) {
					this.pendingIndex = slot;
					break;
				}
			}
		}
	}
	
	public void clearControls() {
		// Free controls
		for(int i = 0; i < 20; i++) {
			if(this.controls[i] != null) {
				SLFunc.consume(this.controls[i]);
				this.controls[i] = null;
			}
		}
		
		if(this.confirmButton != null) {
			SLFunc.consume(this.confirmButton);
			this.confirmButton = null;
		}
		
		if(this.imageView != null) {
			SLFunc.consume(this.imageView);
			this.imageView = null;
		}
	}

	public void clearViews() {
		// Clearing initialized makes the next initNameInput rebuild everything; frameView and
		// iconImage are left for reset.
		this.initialized = false;
		if(this.panelView != null) {
			SLFunc.consume(this.panelView);
			this.panelView = null;
		}
		
		if(this.mainView != null) {
			SLFunc.consume(this.mainView);
			this.mainView = null;
		}
		
		if(this.nameInput != null) {
			SLFunc.consume(this.nameInput);
			this.nameInput = null;
		}
		
		if(this.nameButton != null) {
			SLFunc.consume(this.nameButton);
			this.nameButton = null;
		}
		
		if(this.backdrop != null) {
			SLFunc.consume(this.backdrop);
			this.backdrop = null;
		}
	}
	
	/**
	 * Index ranges are reused per layout: the slot list uses 10 to 12 for rows and 13 to 15 for
	 * their labels, while the grids use 0 to 9 for buttons.
	 */
	CCtrlView controls[];
	SLImage iconImage;
	CUIView mainView;
	CUIView panelView;
	SLImageView frameView;
	CUIImageView imageView;
	
	SLRectView backdrop;
	
	CNameInput nameInput;
	
	CCtrlView nameButton;
	CCtrlView confirmButton;
	
	public Dq2 game;
	public Message message;

	/**
	 * Slot-list mode: 0 browse, 1 create, 2 delete, 3 copy or move; buildStatusList shows empty
	 * rows only in modes 1 and 3.
	 */
	public int mode;
	public int layout;
	public int menuMode;
	/**
	 * Source row index held between the two picks of copy or move.
	 */
	public int lastChoice;
	
	/**
	 * Only element 0 is written, holding the last command or row chosen.
	 */
	public int[] selectionResults = new int[5];
	/**
	 * Index of the last clicked control, or -1 when none is pending; values of 10 and up are slot
	 * rows.
	 */
	public int pendingSelection;
	public int pendingIndex;
	
	public int enabledIndices[] = new int[3];
	public int disabledIndices[] = new int[3];
	/**
	 * Used flag for save indices 0 to 3, set by the scans in stages 10 and 100.
	 */
	public boolean[] flags = new boolean[4];
	/**
	 * [0] is the stage, [1] the sub-step, and [2] the countdown of the slot scan.
	 */
	public int[] stepData = new int[5];
	
	public String inputName;
	public int nameSlots[][];
	public int state;
	public int cursor;
	public int count;
	public int enabledCount;

	public boolean initialized;
	
	/**
	 * Every row maps button i to command i.
	 */
	private static final int MENU_COMMANDS[][] = {{0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};
	
	private static final int COMMAND_IDS[] = { 1, 4, 6 };
	
	private static final String RESERVED_NAMES[] = {
		"","",
		"","",
		"","",
		"","",
		"","",
		"",""
		};
	
	/**
	 * setTitle shows entries 0 to 3 by mode, buildChoices labels its buttons with 1 to 3,
	 * refreshMenu uses 6 and 7 for the resume buttons, and stage 75 shows 13.
	 */
	private static final String MENU_TEXTS[] = {
		"",
		"冒険の書をつくる",
		"冒険の書を消す",
		"冒険の書を移す",
		"バトルメッセージのはやさ",
		"たびのねいろ",
		"中断した冒険をする",
		"オートセーブから再開する",
		"",
		"",
		"ひょうじそくど",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		""
		};

	/**
	 * Sixteen names: 0 to 7 for companion 1 and 8 to 15 for companion 2, picked from the name
	 * score.
	 */
	private static final String COMPANION_NAMES[] = {
		"","","",
		"","","","",
		"","","","",
		"","","","",
		""
		};
	
	/**
	 * Two rows searched in order by kanaIndex, hiragana then katakana; entries with empty char
	 * arrays never match.
	 */
	private static NameTable KANA_TABLE[][] = {
			{
				new NameTable(new char[]{}, 11),
				new NameTable(new char[]{}, 12),
				new NameTable(new char[]{}, 13),
				new NameTable(new char[]{}, 14),
				new NameTable(new char[]{}, 15),
				new NameTable(new char[]{'は','ば','ぱ'}, 4),
				new NameTable(new char[]{'ひ','び','ぴ'}, 5),
				new NameTable(new char[]{'ふ','ぶ','ぷ'}, 6),
				new NameTable(new char[]{'へ','べ','ぺ'}, 7),
				new NameTable(new char[]{'ほ','ぼ','ぽ'}, 8),
				new NameTable(new char[]{}, 11),
				new NameTable(new char[]{}, 12),
				new NameTable(new char[]{}, 13),
				new NameTable(new char[]{}, 14),
				new NameTable(new char[]{}, 15),
				new NameTable(new char[]{'か','が'}, 0),
				new NameTable(new char[]{'き','ぎ'}, 1),
				new NameTable(new char[]{'く','ぐ'}, 2),
				new NameTable(new char[]{'け','げ'}, 3),
				new NameTable(new char[]{'こ','ご'}, 4),
				new NameTable(new char[]{}, 9),
				new NameTable(new char[]{}, 10),
				new NameTable(new char[]{}, 11),
				new NameTable(new char[]{}, 12),
				new NameTable(new char[]{}, 13),
				new NameTable(new char[]{}, 10),
				new NameTable(new char[]{}, 11),
				new NameTable(new char[]{}, 12),
				new NameTable(new char[]{}, -1),
				new NameTable(new char[]{}, -2),
				new NameTable(new char[]{'さ','ざ'}, 5),
				new NameTable(new char[]{'し','じ'}, 6),
				new NameTable(new char[]{'す','ず'}, 7),
				new NameTable(new char[]{'せ','ぜ'}, 8),
				new NameTable(new char[]{'そ','ぞ'}, 9),
				new NameTable(new char[]{}, 14),
				new NameTable(new char[]{}, 15),
				new NameTable(new char[]{}, 15),
				new NameTable(new char[]{}, 15),
				new NameTable(new char[]{},  0),
				new NameTable(new char[]{'た','だ'}, 10),
				new NameTable(new char[]{'ち','ぢ'}, 11),
				new NameTable(new char[]{'つ','づ'}, 12),
				new NameTable(new char[]{'て','で'}, 13),
				new NameTable(new char[]{'と','ど'}, 14),
				new NameTable(new char[]{},  1),
				new NameTable(new char[]{},  2),
				new NameTable(new char[]{},  3),
				new NameTable(new char[]{},  4),
				new NameTable(new char[]{},  5),
				new NameTable(new char[]{}, 15),
				new NameTable(new char[]{},  0),
				new NameTable(new char[]{},  1),
				new NameTable(new char[]{},  2),
				new NameTable(new char[]{},  3),
				new NameTable(new char[]{},  6),
				new NameTable(new char[]{},  7),
				new NameTable(new char[]{},  8),
				new NameTable(new char[]{},  9),
				new NameTable(new char[]{},  3)
			},
			{
				new NameTable(new char[]{}, 13),
				new NameTable(new char[]{}, 14),
				new NameTable(new char[]{}, 15),
				new NameTable(new char[]{},  0),
				new NameTable(new char[]{},  1),
				new NameTable(new char[]{'ハ','バ','パ'},  6),
				new NameTable(new char[]{'ヒ','ビ','ピ'},  7),
				new NameTable(new char[]{'フ','ブ','プ'},  8),
				new NameTable(new char[]{'ヘ','ベ','ペ'},  9),
				new NameTable(new char[]{'ホ','ボ','ポ'}, 10),
				new NameTable(new char[]{}, 13),
				new NameTable(new char[]{}, 14),
				new NameTable(new char[]{}, 15),
				new NameTable(new char[]{},  0),
				new NameTable(new char[]{},  1),
				new NameTable(new char[]{'カ','ガ'}, 2),
				new NameTable(new char[]{'キ','ギ'}, 3),
				new NameTable(new char[]{'ク','グ'}, 4),
				new NameTable(new char[]{'ケ','ゲ'}, 5),
				new NameTable(new char[]{'コ','ゴ'}, 6),
				new NameTable(new char[]{}, 11),
				new NameTable(new char[]{}, 12),
				new NameTable(new char[]{}, 13),
				new NameTable(new char[]{}, 14),
				new NameTable(new char[]{}, 15),
				new NameTable(new char[]{}, 12),
				new NameTable(new char[]{}, 13),
				new NameTable(new char[]{}, 14),
				new NameTable(new char[]{}, -1),
				new NameTable(new char[]{}, -2),
				new NameTable(new char[]{'サ','ザ'}, 7),
				new NameTable(new char[]{'シ','ジ'}, 8),
				new NameTable(new char[]{'ス','ズ'}, 9),
				new NameTable(new char[]{'セ','ゼ'}, 10),
				new NameTable(new char[]{'ソ','ゾ'}, 11),
				new NameTable(new char[]{},  0),
				new NameTable(new char[]{}, 15),
				new NameTable(new char[]{},  1),
				new NameTable(new char[]{}, 15),
				new NameTable(new char[]{},  2),
				new NameTable(new char[]{'タ','ダ'}, 12),
				new NameTable(new char[]{'チ','ヂ'}, 13),
				new NameTable(new char[]{'ツ','ヅ'}, 14),
				new NameTable(new char[]{'テ','デ'}, 15),
				new NameTable(new char[]{'ト','ド'}, 0),
				new NameTable(new char[]{},  3),
				new NameTable(new char[]{},  4),
				new NameTable(new char[]{},  5),
				new NameTable(new char[]{},  6),
				new NameTable(new char[]{},  7),
				new NameTable(new char[]{},  1),
				new NameTable(new char[]{},  2),
				new NameTable(new char[]{},  3),
				new NameTable(new char[]{},  4),
				new NameTable(new char[]{},  5),
				new NameTable(new char[]{},  8),
				new NameTable(new char[]{},  9),
				new NameTable(new char[]{}, 10),
				new NameTable(new char[]{}, 11),
				new NameTable(new char[]{},  3)
			}
	};

	// the title's view of the log
	public boolean enabled;
	/**
	 * Refers to the same object as message once init has run.
	 */
	public Message menu;
}
