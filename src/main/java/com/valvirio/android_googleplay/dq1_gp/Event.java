/*
 * Runs scripted map and story events by interpreting arrays of shorts as commands. A script is
 * started with startScript (common scripts, groupIndex -1) or with startEvent or startMapEvent
 * (map scripts tied to a group). Each start sets currentScript, entryIndex and cursor. Each call
 * of update() then pulls opcodes and their operands through readNextCode until a command ends that
 * update. Waiting commands step the cursor back so the same opcode runs again next time, and jumps
 * replace entryIndex and zero the cursor. Three timed sprite slots, drawn by drawSprite, hold the
 * script back until their animations finish.
 */
package com.valvirio.android_googleplay.dq1_gp;

import android.util.Log;

public class Event extends SLObject {
	/**
	 * True from a successful start call until the exit opcode or reset() clears it; update() does
	 * nothing while it is false.
	 */
	public boolean running;
	
	// MapEvents
	public Dq1 game;
	/**
	 * Indexed as [map group][block][entry][cursor]. An entry is one command stream, read one short
	 * at a time by readNextCode().
	 */
	public short[][][][] mapEvents;
	/**
	 * The selected block of the active script; entryIndex picks the row that readNextCode reads,
	 * so a jump only has to change entryIndex and cursor.
	 */
	public short[][] currentScript;
	/**
	 * Block table passed to startScript; text opcodes run from it read the common text table
	 * because groupIndex is then -1.
	 */
	public short[][][] scripts;
	/**
	 * Map group of the running event, or -1 for scripts from startScript; opcodes 2, 3 and 8
	 * choose between common text and this group's map text by it.
	 */
	public int groupIndex;
	public int blockIndex;
	public int entryIndex;
	/**
	 * Position of the next short in the current entry; wait opcodes decrement it to re-read
	 * themselves, and failed conditions increment it to skip their jump target.
	 */
	public int cursor;
	/**
	 * Delay set by opcode 25 and reduced by 30 on each running update; for 90 the next two updates
	 * return early at 60 and 30, and the third reaches 0 and resumes the script.
	 */
	public int waitFrames;
	/**
	 * Set to 6 by opcodes 65 and 74 and reduced by one on each update that steps the script;
	 * opcode 75 waits until it reaches zero.
	 */
	public int countdown;
	/**
	 * Counts updates that step the script, wrapped to 16 bits by the mask, so 65535 is followed by
	 * 0.
	 */
	public int tick;
	
	/**
	 * Operand of opcode 65, kept for the wait test in opcode 67.
	 */
	public int actorIndex;
	/**
	 * Selection read before opcode 65 changes it; opcode 66 restores it, or clears the selection
	 * when it is negative.
	 */
	public int savedValue;

	// スプライト表示
	public boolean[]  spriteActive = new boolean[3];
	public int[]      spriteFrame  = new int[3];
	public int[]      spriteType   = new int[3];
    public int[]      spriteX      = new int[3];
    public int[]      spriteY      = new int[3];
    /**
     * Six bitmaps shared by all slots, loaded in the constructor and freed by release().
     */
    public SLImage[]  images   = new SLImage[6];

	/**
	 * Starts idle with every sprite slot off and loads the six images from imageTable entries 65
	 * to 70 with load flag 4.
	 */
	public Event() {
		running = false;

		spriteActive[0] = false;
		spriteActive[1] = false;
		spriteActive[2] = false;
		for (int i=0; i<6; i++) {
			images[i] = SLImage.loadWithFlags(APP.getResData().load(GameData.imageTable[i+65]), 4);
		}
	}

	@Override
	public void release() {
		// The null check and the nulling let release() be called again without discarding an image
		// twice.
		for (int i=0; i<6; i++) {
			if (images[i] != null) {
				SLFunc.discard(images[i]);
				images[i] = null;
			}
		}
	}

	/**
	 * Advances slot n by one count per call and shows each image for two counts, since frame is
	 * the count halved. With an action length of 3 the limit is 7: counts 1 to 6 draw frames 0 to
	 * 2, count 7 draws nothing, and the next call clears the slot, which lets update() step the
	 * script again.
	 */
	public void drawSprite(int n) {

		// The position is multiplied by the same factor as the bitmap scale, so the sprite lands
		// where its unscaled coordinates place it on the enlarged drawing.
		SLRender3D.setScale(1.3333f, 1.3333f);

		if (spriteFrame[n] < Battle.actionTable[spriteType[n]][1] * 2 + 1) {
			++spriteFrame[n];
			int frame = spriteFrame[n] / 2;
			if (frame < Battle.actionTable[spriteType[n]][1]) {
				int idx = Battle.actionTable[spriteType[n]][0] + frame;
				// The bitmap drawn is images[frame], and the app's vertical offset is added after
				// the Y position is scaled.
				SLRender3D.drawBitmap(images[frame], spriteX[n] * 1.3333f, spriteY[n] * 1.3333f + APP.getVariable().offsetY);
			}
		} else {
			spriteActive[n] = false;
		}

		// Restores unit scale so drawing after this call is not enlarged.
		SLRender3D.setScale(1.0f, 1.0f);
	}

	public void setGame(Dq1 g) {
		game = g;
	}

	/**
	 * Starts entry e of block b in s as a common script. When any level is null nothing changes,
	 * so a script already running keeps running; groupIndex -1 makes the text opcodes read the
	 * common text table.
	 */
	public void startScript(short[][][] s, int b, int e) {
		if (s != null && s[b] != null && s[b][e] != null) {
			scripts     = s;
			groupIndex  = -1;
			blockIndex  = b;
			entryIndex  = e;
			cursor      = 0;
			currentScript = scripts[blockIndex];
			waitFrames  = 0;
			countdown   = 0;

			running = true;
		}
	}

	/**
	 * Same as startScript for a map event table, but also records group g so text opcodes read
	 * that group's map text. A null at any level leaves the whole state untouched.
	 */
	public void startEvent(short[][][][] m, int g, int b, int e) {
		if (m != null && m[g] != null && m[g][b] != null && m[g][b][e] != null) {
			mapEvents  = m;
			groupIndex = g;
			blockIndex = b;
			entryIndex = e;
			cursor     = 0;
			currentScript = mapEvents[groupIndex][blockIndex];
			waitFrames = 0;
			countdown  = 0;

			running = true;
		}
	}

    /**
     * Starts entry 0 of block 0 in the events of the current map id, and only when that map has
     * events and a block 0.
     */
    public void startMapEvent() {
        if (APP.getGameData().events[APP.getMap().mapId] != null &&
        	APP.getGameData().events[APP.getMap().mapId][0] != null) {
        	startEvent(APP.getGameData().events, APP.getMap().mapId, 0, 0);
		}
    }

	/**
	 * Returns the short at cursor in the current entry and advances the cursor. With no script or
	 * entry selected it returns 32767 without moving, which update() treats as exit. Operands are
	 * read with this same call, so each opcode consumes a fixed number of shorts and the cases
	 * must stay in step with the data.
	 */
	public int readNextCode() {
		short result = 32767; // EXIT キーコード
		if (currentScript != null && currentScript[entryIndex] != null) {
			result = currentScript[entryIndex][cursor];
			cursor++;
		}
		return result;
	}

	//-----------------------------------
	// メイン更新
	//-----------------------------------
	public void update() {
		int i, idx;
        int[] args = new int[4];
		int npc, wx, wy;

        // Works only while running: it clears the key, control and UI views, then steps the script
        // only when no battle is started, no message is active and no sprite slot is playing.
        // Commands run in a loop until one sets blEvent false, so instant commands such as flag
        // changes and jumps all execute within one update, while text, shops, masks and waits end
        // it.
        if (running) {
            // These views are cleared on every update while a script runs, even when the script
            // itself is held by a battle, message or sprite.
            if (APP.getKeyView() != null) APP.getKeyView().reset();
            if (APP.getCtrlView() != null) APP.getCtrlView().reset();
            if (APP.getUiView() != null) APP.getUiView().reset();

            if (!APP.getBattle().started && !APP.getMessage().active && !spriteActive[0] && !spriteActive[1] && !spriteActive[2]) {

            	// 待機
		        if (waitFrames > 0) {
		        	// A wait that does not reach zero ends the update before tick or countdown
		        	// move, so both only advance on updates where the script can step.
		        	waitFrames -= 30;
		        	if (waitFrames > 0) return;
		        	waitFrames = 0;
		        }

                tick  = (tick + 1) & 0xFFFF;

                if (countdown > 0) countdown--;

                boolean blEvent = true;
                // Each pass reads one opcode; cases that leave blEvent true go straight on to read
                // the next opcode in the same update.
                while (blEvent) {
                    int cmd = readNextCode();

                    switch (cmd) {
                    	// Opcode 0 ends this update without waiting; the cursor is already past
                    	// it, so the next update continues after it.
                    	case 0:
                        	blEvent = false;
                        	break;
                        case 1:
							//------------------------------------------------------------------
							//  キー入力待ち
							//------------------------------------------------------------------
                        	APP.getMessage().waitKey();
                            APP.getMessage().stop();
                        	break;
                        case 2:
							//------------------------------------------------------------------
							//  テキストの描画
							//------------------------------------------------------------------
                            idx = readNextCode();
                            // The operand packs two text indices, high byte then low byte: 773
                            // (0x0305) gives 3 and 5. Scripts from startScript read common text,
                            // and map events read their own group's map text.
                            if (groupIndex == -1) APP.getMessage().showText(APP.getGameData().getCommonText(), idx / 256, idx & 0xFF, true);
                            else            APP.getMessage().showGroupText(APP.getGameData().getMapText(), groupIndex, idx / 256, idx & 0xFF, true);
                            blEvent = false;
                            break;
                        case 3:
							//------------------------------------------------------------------
							//  テキストの描画 メッセージウィンドウを開く
							//------------------------------------------------------------------
                            idx = readNextCode();
                            // Same as opcode 2, except the message window is opened before the
                            // text is shown.
                            if (groupIndex == -1) {
                            	APP.getMessage().windowOpen = true;
                                APP.getMessage().showText(APP.getGameData().getCommonText(), idx / 256, idx & 0xFF, true);
                            } else {
                            	APP.getMessage().windowOpen = true;
                                APP.getMessage().showGroupText(APP.getGameData().getMapText(), groupIndex, idx / 256, idx & 0xFF, true);
                            }
                            blEvent = false;
                            break;
                        case 4:
							//------------------------------------------------------------------
							//  テキストの描画 メッセージウィンドウを開く(グループ指定)
							//------------------------------------------------------------------
                            idx   = readNextCode();
                            // Opcode 4 takes the group from its first operand instead of
                            // groupIndex, so a script can show another group's map text; the
                            // second operand packs the two indices as in opcode 2.
                            int idx2 = readNextCode();
                            APP.getMessage().windowOpen = true;
                            APP.getMessage().showGroupText(APP.getGameData().getMapText(), idx, idx2 / 256, idx2 & 0xFF, true);
                            blEvent = false;
                        	break;
                        case 5:
							//------------------------------------------------------------------
							//  テキスト行送り
							//------------------------------------------------------------------
                            APP.getMessage().newLine = true;
                        	break;
                        case 6:
							//------------------------------------------------------------------
							//  テキストを閉じる (FULL)
							//------------------------------------------------------------------
                            APP.setTextClosing(true);
                            // Opcode 6 marks text as closing and makes the frame visible, then
                            // continues with the next opcode in the same update.
                            APP.setFrameVisible(true);
                        	break;
                        case 7:
							//------------------------------------------------------------------
							//  表示処理中はウェイト
							//------------------------------------------------------------------
                            if (APP.isTouching() || game.mask.overlay.isRunning()) {
                                // Stepping the cursor back onto opcode 7 makes the next update
                                // test touch and the overlay again; the update ends either way.
                                cursor--;
                            }
                            blEvent = false;
                            break;
                        case 8:
							//------------------------------------------------------------------
							//  テキストの描画 メッセージウィンドウを開く ランダム
							//------------------------------------------------------------------
                            idx = readNextCode() + SLFunc.nextRandom(3);
                            // The value from SLFunc.nextRandom(3) is added before the split, so it
                            // shifts the packed index and mostly moves the low-byte text number;
                            // the text is then shown as in opcode 3.
                            if (groupIndex == -1) {
                            	APP.getMessage().windowOpen = true;
                                APP.getMessage().showText(APP.getGameData().getCommonText(), idx / 256, idx & 0xFF, true);
                            } else {
                            	APP.getMessage().windowOpen = true;
                                APP.getMessage().showGroupText(APP.getGameData().getMapText(), groupIndex, idx / 256, idx & 0xFF, true);
                            }
                            blEvent = false;
                        	break;
                        // Opcodes 10 and 11 set and clear the event flag whose index is the
                        // operand, then keep running in the same update.
                        case 10:
							//------------------------------------------------------------------
							//  イベント完了フラグを設定
							//------------------------------------------------------------------
                            APP.getGameData().eventFlags[readNextCode()] = true;
                        	break;
                        case 11:
							//------------------------------------------------------------------
							//  イベント完了フラグをクリア
							//------------------------------------------------------------------
                            APP.getGameData().eventFlags[readNextCode()] = false;
                        	break;
                        case 12:
							//------------------------------------------------------------------
							//  判定 イベント完了
							//------------------------------------------------------------------
                            if (APP.getGameData().eventFlags[readNextCode()])
                            {
                                // Layout is opcode, flag, target entry; when the flag is set the
                                // target becomes the entry and reading restarts at its first
                                // short.
                                entryIndex = readNextCode();
                                cursor = 0;

                            } else {

                                // When the test fails only the target operand is skipped, so
                                // execution continues after this command. Opcodes 13, 14, 45, 50,
                                // 60 and 61 handle their last operand the same way.
                                cursor++;
                            }
                        	break;
                        case 13:
							//------------------------------------------------------------------
							//  判定 イベント未完了
							//------------------------------------------------------------------
                            if (!APP.getGameData().eventFlags[readNextCode()])
                            {
                                entryIndex = readNextCode();
                                cursor = 0;

                            } else {

                                cursor++;
                            }
                        	break;
                        case 14:
							//------------------------------------------------------------------
							//  プレイヤーデータのフラグ判定
							//------------------------------------------------------------------
                            if (APP.getPlayerData().specialFlag) {

                                entryIndex = readNextCode();
                                cursor = 0;
                            } else {

                                cursor++;
                            }
                        	break;
                        case 15:
							//------------------------------------------------------------------
							//  ジャンプ
							//------------------------------------------------------------------
                        	entryIndex = readNextCode();
                            // Opcode 15 jumps unconditionally to the entry named by its operand,
                            // inside the same block.
                            cursor = 0;
                        	break;
                        case 20:
							//------------------------------------------------------------------
							//  店を開く
							//------------------------------------------------------------------
                            APP.getShop().open(readNextCode());
                            // Opening the shop with the operand ends this update.
                            blEvent = false;
                        	break;
                        case 21:
							//------------------------------------------------------------------
							//  処理終了を待つ
							//------------------------------------------------------------------
                            if (APP.isBusy()) {
                                // While APP reports busy the cursor goes back onto opcode 21,
                                // which turns it into a wait.
                                cursor--;
                            }
                            blEvent = false;
                            break;
                        case 22:
							//------------------------------------------------------------------
							//  マスク表示
							//------------------------------------------------------------------
                            APP.getMask().open(readNextCode(), 0, true);
                            blEvent = false;
                        	break;
                        // Opcodes 22 and 23 open the mask with the operand as its first argument
                        // and type 0 or 1, then end the update.
                        case 23:
							//------------------------------------------------------------------
							//  マスク表示(種別1)
							//------------------------------------------------------------------
                            APP.getMask().open(readNextCode(), 1, true);
                            blEvent = false;
                        	break;
                        case 24:
							//------------------------------------------------------------------
							//  マップを移動する
							//------------------------------------------------------------------
                            if (APP.isBusy()) {
                                // While busy the map change is deferred: none of the four operands
                                // are read, so stepping back once returns the cursor to the opcode
                                // itself.
                                cursor--;
                                blEvent = false;

                            } else {

                                // Operands are target map, X, Y and facing, in that order.
                                args[0] = readNextCode(); // マップ番号
                                args[1] = readNextCode(); // X座標
                                args[2] = readNextCode(); // Y座標
                                args[3] = readNextCode(); // 向き
                                APP.getMap().targetMap = args[0];
                                // The start position is set only after the map has been switched
                                // and the map state and view have been reset.
                                APP.getMap().changeMap();
                                APP.resetMapState();
                                APP.resetMapView();
                                APP.getMap().setStart((float)args[1], (float)args[2], args[3]);
                                APP.getMessage().keyWait.reset();
                                APP.getMessage().mapChanged = true;
                                APP.getGameData().onMapChanged();
                            }
							break;
                        // Opcode 25 stores its operand as waitFrames and ends the update; the
                        // countdown at the top of update() then holds the script.
                        case 25:
							//------------------------------------------------------------------
							//  クロック(ウェイト)
							//------------------------------------------------------------------
                            waitFrames = readNextCode();
                            blEvent = false;
                        	break;
                        case 26:
							//------------------------------------------------------------------
							//  マップデータの書き換え
							//------------------------------------------------------------------
                            args[0] = readNextCode();  // X座標
                            args[1] = readNextCode();  // Y座標
                            // Each map cell takes 4 bytes after an offset of 256: X 3 and Y 2 on a
                            // map width of 10 give 12 + 80 + 256 = 348.
                            idx   = (args[0] * 4) + (args[1] * (APP.getMap().mapWidth * 4)) + 256;
							idx2  = readNextCode();
							// The low byte of the third operand goes to byte 0 of the cell and the
							// high byte to byte 3; values of 128 and above are lowered by 256 to
							// fit a signed byte, so 200 is stored as -56.
							if ((idx2 & 0xFF) >= 128)
							{
								APP.getMap().mapData[idx + 0] = (byte)((idx2 & 0xFF) - 256);

							} else {

								APP.getMap().mapData[idx + 0] = (byte)(idx2 & 0xFF);
							}

							if ((idx2 / 256) >= 128)
							{
								APP.getMap().mapData[idx + 3] = (byte)((idx2 / 256) - 256);

							} else {

								APP.getMap().mapData[idx + 3] = (byte)(idx2 / 256);
							}
							break;
                        case 27:
							//------------------------------------------------------------------
							//  マップ上のキャラクタ更新
							//------------------------------------------------------------------
                            APP.getMap().updateNpcs();
							break;
                        case 28:
							//------------------------------------------------------------------
							//  復帰地点へ戻る
							//------------------------------------------------------------------
                            APP.getPlayerData().posX = APP.getPlayerData().returnX;
                            APP.getPlayerData().posY = APP.getPlayerData().returnY;
                            // Returning halves the gold with integer division, so 75 becomes 37,
                            // and the warping flag is set on the player.
                            APP.getPlayerData().gold = (APP.getPlayerData().gold / 2);
                            APP.getPlayer().warping = true;
							break;
                        case 29:
							//------------------------------------------------------------------
							//  条件付きマップデータの書き換え
							//------------------------------------------------------------------
                            if (game.party.count != 0) {

                                args[0] = readNextCode();  // X座標
                                args[1] = readNextCode();  // Y座標
                                idx2 = (args[0] * 4) + (args[1] * (APP.getMap().mapWidth * 4)) + 256;
								// Only the high byte of the third operand is used, written to byte
								// 1 of the cell.
								i = readNextCode() / 256;
								if (i >= 128)
								{
									APP.getMap().mapData[idx2 + 1] = (byte)(i - 256);

								} else {

									APP.getMap().mapData[idx2 + 1] = (byte)i;
								}
                            } else {
                                // With an empty party the three operands are skipped unread and
                                // the update ends.
                                cursor += 3;
                                blEvent = false;
                            }
							break;
                        case 30:
							//------------------------------------------------------------------
							//  移動が終わるまで待つ
							//------------------------------------------------------------------
                            idx2 = 0;
                            // Collects the player's pending moves and the remaining offsets of
                            // every puppet on the current map; any nonzero value keeps opcode 30
                            // waiting.
                            idx2 |= APP.getPlayer().moveX | APP.getPlayer().moveY;

                            for (i = 0; i < APP.getGameData().maps[APP.getMap().mapId].puppetCount; i++) {
                                idx2 |= APP.getPuppets()[i].remainDx | APP.getPuppets()[i].remainDy;
                            }

                            if (idx2 != 0) {
                                cursor--;
                            }
                            blEvent = false;
							break;
                        case 31:
							//------------------------------------------------------------------
							//  移動速度設定
							//------------------------------------------------------------------
                            APP.getPlayer().speed = readNextCode();
							break;
                        case 40:
							//------------------------------------------------------------------
							//  動作の変更
							//------------------------------------------------------------------
                            args[0] = readNextCode();
                            args[1] = readNextCode();
                            APP.getPuppets()[args[0]].kind = args[1];
							break;
                        case 41:
							//------------------------------------------------------------------
							//  AI横移動
							//------------------------------------------------------------------
                            npc = readNextCode();
                            // Puppet distances use a 1.25 scale, so a distance of 16 gives
                            // remainDx 20. Opcodes 41, 42, 44, 49 and 90 use the fixed moveWait
                            // 500, while opcodes 52 and 53 read it from the script.
                            APP.getPuppets()[npc].moveWait = 500;
                            APP.getPuppets()[npc].remainDx = (int)(readNextCode() * 1.25f);
							break;
                        case 42:
							//------------------------------------------------------------------
							//  AI縦移動
							//------------------------------------------------------------------
                            npc = readNextCode();
                            APP.getPuppets()[npc].moveWait = 500;
                            APP.getPuppets()[npc].remainDy = (int)(readNextCode() * 1.25f);
							break;
                        case 43:
							//------------------------------------------------------------------
							//  向きの変更
							//------------------------------------------------------------------
                            args[0] = readNextCode();
                            args[1] = readNextCode();
                            APP.getPuppets()[args[0]].direction = args[1];
							break;
                        case 44:
							//------------------------------------------------------------------
							//  主人公方向に移動
							//------------------------------------------------------------------
                            npc = readNextCode();
                            wx = readNextCode();
                            // Compares the player's X scaled by 1.25 with the puppet's X; when the
                            // player is level with the puppet or to its left, the distance is
                            // negated.
                            if((1.25f * APP.getPlayer().posX) <= APP.getPuppets()[npc].posX)
                            {
                            	// プレイヤーが左にいる
                            	wx = -wx;
                            }
                            APP.getPuppets()[npc].moveWait = 500;
                            APP.getPuppets()[npc].remainDx = (int)(wx * 1.25f);
							break;
                        case 45:
							//------------------------------------------------------------------
							//  AI座標判定
							//------------------------------------------------------------------
                            npc = readNextCode();
                            wx = readNextCode();
                            wy = readNextCode();
                            // Matches only the exact scaled point, so operands 16 and 8 need posX
                            // 20 and posY 10.
                            if ((APP.getPuppets()[npc].posX == wx * 1.25f) && (APP.getPuppets()[npc].posY == wy * 1.25f)) {

                            	entryIndex = readNextCode();
		                        cursor = 0;

                            } else {

                            	cursor++;
                            }
							break;
                        case 46:
							//------------------------------------------------------------------
							//  横位置の加算
							//------------------------------------------------------------------
                            args[0] = readNextCode();
                            args[1] = readNextCode();
                            // Opcode 46 adds the raw operand with no 1.25 scale, unlike the other
                            // puppet position commands.
                            APP.getPuppets()[args[0]].posX += args[1];
                        	break;
                        // Opcode 47 disables player control for an operand of 0 and enables it for
                        // any other value.
                        case 47:
							//------------------------------------------------------------------
							//  主人公操作の有効/無効
							//------------------------------------------------------------------
                            if (readNextCode() == 0) {

                                APP.setPlayerControl(false);

                            } else {

                                APP.setPlayerControl(true);
                            }
                            break;
                        case 48:
                            //------------------------------------------------------------------
                            //  移動させずに座標を設定する
                            //------------------------------------------------------------------
                            npc = readNextCode();
                            // Placement skips movement: posX and posY are set directly to the
                            // scaled operands.
                            APP.getPuppets()[npc].posX = (int)(readNextCode() * 1.25f);
                            APP.getPuppets()[npc].posY = (int)(readNextCode() * 1.25f);
							break;
                        case 49:
							//------------------------------------------------------------------
							//  横移動(座標指定)
							//------------------------------------------------------------------
                            npc = readNextCode();
                            APP.getPuppets()[npc].moveWait = 500;
                            // The distance runs to an absolute target: target 32 scales to 40, and
                            // from posX 30 remainDx becomes 10.
                            APP.getPuppets()[npc].remainDx = (int)(readNextCode() * 1.25f - APP.getPuppets()[npc].posX);
                            break;
                        case 50:
							//------------------------------------------------------------------
							//  座標判定
							//------------------------------------------------------------------
                            wx = readNextCode();
                            wy = readNextCode();
                            // Compares the player's raw position with the operands, with no 1.25
                            // scale.
                            if ((APP.getPlayer().posX == wx) && (APP.getPlayer().posY == wy))
                            {
                                entryIndex = readNextCode();
                                cursor = 0;

                            } else {

                                cursor++;
                            }
                        	break;
                        case 51:
							//------------------------------------------------------------------
							//  フラッグ設定
							//------------------------------------------------------------------
                            npc = readNextCode();
                            // A zero operand turns collision off for the puppet, and any other
                            // value turns it on.
                            if (readNextCode() == 0) {

                                APP.getPuppets()[npc].collisionEnabled = false;
                            } else {

                                APP.getPuppets()[npc].collisionEnabled = true;
                            }
                            break;
                        case 52:
							//------------------------------------------------------------------
							//  横移動(時間指定)
							//------------------------------------------------------------------
                            npc = readNextCode();
                            // Opcodes 52 and 53 read the distance before the time, so the operand
                            // order is puppet, distance, moveWait.
                            APP.getPuppets()[npc].remainDx = (int)(readNextCode() * 1.25f);
                            APP.getPuppets()[npc].moveWait = readNextCode();
                            break;
                        case 53:
							//------------------------------------------------------------------
							//  縦移動(時間指定)
							//------------------------------------------------------------------
                            npc = readNextCode();
                            APP.getPuppets()[npc].remainDy = (int)(readNextCode() * 1.25f);
                            APP.getPuppets()[npc].moveWait = readNextCode();
                            break;
                        case 54:
							//------------------------------------------------------------------
							//  水平方向移動を設定
							//------------------------------------------------------------------
                            APP.getPlayer().moveX = readNextCode();
                            break;
                        case 55:
							//------------------------------------------------------------------
							//  垂直方向移動を設定
							//------------------------------------------------------------------
                            APP.getPlayer().moveY = readNextCode();
                            break;
                        // Opcode 56 turns an absolute row into a relative move: target 10 from
                        // gridY 7 sets moveY to 3.
                        case 56:
							//------------------------------------------------------------------
							//  垂直方向移動を設定(直接指定)
							//------------------------------------------------------------------
                            APP.getPlayer().moveY = readNextCode() - APP.getPlayer().gridY;
                            break;
                        case 60:
							//------------------------------------------------------------------
							//  使用可能か判定
							//------------------------------------------------------------------
                            if (APP.getPlayerData().canUse(readNextCode())) {

                                entryIndex = readNextCode();
                                cursor = 0;
                            } else {

   	                            cursor++;
                            }
                        	break;
                        case 61:
							//------------------------------------------------------------------
							//  リストに含まれない場合ジャンプ
							//------------------------------------------------------------------
                            if (!APP.getPlayerData().contains(readNextCode())) {

	                            // Opcode 61 jumps when the operand is absent from the player's
	                            // list, the reverse of the test in opcode 60.
	                            entryIndex = readNextCode();
	                            cursor = 0;

                            } else {

   	                            cursor++;
                            }
                        	break;
                        case 62:
							//------------------------------------------------------------------
							//  リストの一番前にする
							//------------------------------------------------------------------
                            APP.getPlayerData().moveToFront(readNextCode());
                            break;
                        case 63:
							//------------------------------------------------------------------
							//  スプライト表示
							//------------------------------------------------------------------
		                    idx = readNextCode();
                            // Operand 0 starts one sprite in slot 0 and operand 1 starts all
                            // three; any other value consumes the operand and shows nothing.
                            // Following opcodes still run in this update, and later updates wait
                            // for the slots to finish.
                            if (idx == 0) {

                                spriteActive[0] = true;
                                spriteType[0] = 20;
                                spriteFrame[0] = 0;
                                spriteX[0] = 48;
                                spriteY[0] = -8;

                            } else if (idx == 1) {

                                spriteActive[0] = true;
                                spriteType[0] = 16;
                                spriteFrame[0] = 0;
                                spriteX[0] = 48;
                                spriteY[0] = 0;
                                spriteActive[1] = true;
                                spriteType[1] = 20;
                                spriteFrame[1] = 0;
                                spriteX[1] = 40;
                                spriteY[1] = 24;
                                spriteActive[2] = true;
                                spriteType[2] = 16;
                                spriteFrame[2] = 0;
                                spriteX[2] = 40;
                                spriteY[2] = 56;
                            }
                            break;
		                case 64:
							//------------------------------------------------------------------
							//  戦闘エンカウント
							//------------------------------------------------------------------
		                    APP.getBattle().startBattle(readNextCode());
		                    // update() stops stepping the script while the battle's started flag
		                    // is set.
		                    APP.getPlayer().animTimer2 = 0;
		                    break;
		                case 65:
							//------------------------------------------------------------------
							//  選択の入れ替え 表示
							//------------------------------------------------------------------
		                    actorIndex = readNextCode();
		                    // Remembers the current selection for opcode 66 before selecting
		                    // actorIndex, or clearing the selection for a negative operand;
		                    // countdown 6 gives opcode 75 its minimum wait.
		                    savedValue = game.itemView.getSelected();
		                    if (actorIndex >= 0) {
		                    	game.itemView.select(actorIndex);
		                    } else {
		                    	game.itemView.clearSelection();
		                    }
		                    countdown = 6;
		                    break;
		                case 66:
							//------------------------------------------------------------------
							//  選択の入れ替え 戻す
							//------------------------------------------------------------------
		                    if (savedValue < 0) {
		                    	game.itemView.clearSelection();
		                    } else {
		                    	game.itemView.setSelected(savedValue, true, true);
		                    }
		                    break;
		                case 67:
							//------------------------------------------------------------------
							//  選択状態が変わるまで待つ
							//------------------------------------------------------------------
		                    if (actorIndex < 0) {
		                        // Holds only for a negative actorIndex that find() still locates;
		                        // a nonnegative index never waits here.
		                        if (game.itemView.find(actorIndex) >= 0) {
		                            cursor--;
		                        }
		                    }
		                    blEvent = false;
		                    break;
		                case 68:
							//------------------------------------------------------------------
							//  装備名を出力
							//------------------------------------------------------------------
		                	idx = APP.getPlayerData().getEquip(0);
		                	// Opcode 68 reads no operand; it puts the name of the item in equip
		                	// slot 0 into message word 0.
		                	APP.getMessage().setWord(0, APP.getGameData().itemData[idx].name);
		                	break;
		                case 69:
							//------------------------------------------------------------------
							//  ウィンドウタイマーを設定
							//------------------------------------------------------------------
		                	idx = readNextCode();
		                	// The window timer is four times the operand, so 15 sets 60.
		                	APP.setWindowTimer(idx * 4);
		                	break;
		                case 70:
							//------------------------------------------------------------------
							//  ウィンドウタイマー終了を待つ
							//------------------------------------------------------------------
		                    if (APP.getWindowTimer() > 0) {
		                        cursor--;
		                    }
		                    blEvent = false;
		                    break;
		                case 71:
							//------------------------------------------------------------------
							//  テキスト枠を閉じる
							//------------------------------------------------------------------
		                	APP.setFrameVisible(false);
		                    // Closing the frame also opens mask 0 with type 0 and ends the update.
		                    APP.getMask().open(0, 0, true);
		                    blEvent = false;
		                	break;
		                case 72:
							//------------------------------------------------------------------
							//  スクロールの開始
							//------------------------------------------------------------------
		                	APP.getMap().scroll = readNextCode();
		                	break;
		                case 73:
							//------------------------------------------------------------------
							//  スクロール終了待ち
							//------------------------------------------------------------------
		                    if (APP.getMap().scroll > 0) {
		                        // Opcode 73 waits while the map's scroll value, set by opcode 72,
		                        // is positive.
		                        cursor--;
		                    }
		                    blEvent = false;
		                    break;
		                case 74:
							//------------------------------------------------------------------
							//  選択の表示
							//------------------------------------------------------------------
		                    idx = readNextCode();
		                    // The item view is reset even for a negative operand, which then shows
		                    // nothing; the countdown still runs, so opcode 75 waits until six
		                    // stepping updates have taken it to zero.
		                    game.itemView.reset();
		                    if (idx >= 0) {
		                    	game.itemView.show(idx, 2);
		                    }
		                    countdown = 6;
		                    break;
		                case 75:
							//------------------------------------------------------------------
							//  選択表示の終了待ち
							//------------------------------------------------------------------
		                    if (game.itemView.isBusy() || countdown > 0) {
		                        cursor--;
		                    }
		                    blEvent = false;
		                    break;
		                case 76:
							//------------------------------------------------------------------
							//  テキスト Color設定
							//------------------------------------------------------------------
		                    idx = readNextCode();
		                    APP.getMessage().color = idx;
		                    break;
		                case 77:
							//------------------------------------------------------------------
							//  スプライト表示の終了を待つ
							//------------------------------------------------------------------
		                    if (spriteActive[0] || spriteActive[1] || spriteActive[2]) {
		                        // This holds only when opcode 63 ran earlier in the same update;
		                        // later updates step only once every slot has ended, so the
		                        // recheck then passes.
		                        cursor--;
		                    }
		                    blEvent = false;
		                    break;
		                case 90:
							//------------------------------------------------------------------
							//  AIを主人公の位置へ配置
							//------------------------------------------------------------------
		                    npc = readNextCode();
		                    APP.getPuppets()[npc].direction = 0;
		                    // Places the puppet at the player's grid cell times 20, facing 0, with
		                    // 20 units of movement left along X.
		                    APP.getPuppets()[npc].posX = (APP.getPlayer().gridX * 20);
		                    APP.getPuppets()[npc].posY = (APP.getPlayer().gridY * 20);
		                    APP.getPuppets()[npc].moveWait = 500;
		                    APP.getPuppets()[npc].remainDx = 20;
		                    blEvent = false;
		                    break;
		                case 91:
							//------------------------------------------------------------------
							//  キャラクタ画像の再読み込み
							//------------------------------------------------------------------
		                    APP.getPuppets()[2].alpha = 255;
		                    APP.getPuppets()[3].alpha = 255;
		                    APP.getPuppets()[4].alpha = 255;
		                    APP.getPuppets()[5].alpha = 255;
		                    APP.getPuppets()[6].alpha = 255;
		                    APP.getPuppets()[7].alpha = 255;
		                    APP.getPuppets()[8].alpha = 255;
		                    APP.getPuppets()[9].alpha = 255;
		                    
		                    for (i = 2; i < 10; i++) {
		                    	if (APP.getPuppets()[i].image != null) SLFunc.discard(APP.getPuppets()[i].image);
		                        APP.getPuppets()[i].image = SLImage.loadWithFlags(APP.getResData().load(GameData.spriteTable[21]), 4);
		                        APP.getPuppets()[i].image.setSmooth(true);
		                    }

		                    // After the refresh, each enabled puppet of the current map that lacks
		                    // flag bit 16 is reset, then the player is refreshed.
		                    APP.refreshPuppets();
		                    for (i = 0; i < APP.getGameData().maps[APP.getMap().mapId].puppetCount; i++) {
		                    	if ((APP.getPuppets()[i].flags & 16) == 0) {
		                        	if (APP.getPuppetEnabled()[i])
			                        {
			                        	APP.getPuppets()[i].reset();
			                        }
		                    	}
		                    }
		                    APP.getPlayer().refresh();
			                break;
		                case 92:
							//------------------------------------------------------------------
							//  ゲーム状態の変更
							//------------------------------------------------------------------
		                    game.state = 3;
		                    // Opcode 92 sets game state 3, resets the touch panel and ends the
		                    // update.
		                    game.touchPanel.reset();
		                    blEvent = false;
		                    break;
		                // Also reached when readNextCode has no entry to read, so a missing entry
		                // ends the script.
		                case 32767:
		                	// Exit
		                    running = false;
		                    blEvent = false;
		                    break;
		                default:
		                	// An unknown opcode is logged and ends the update; the cursor has
		                	// already moved past it, so the next update reads the following short
		                	// as an opcode.
		                	Log.e("Event", "Event コマンドが理解できません " + cmd);
		                	blEvent = false;
		                	break;
                    }
                }
            }
        }
	}

	/* The names the game calls these under. */
	public void start(short[][][] s, int b, int e) {
		// These aliases delegate unchanged and add no checks of their own.
		startScript(s, b, e);
	}

	public void run(short[][][][] m, int g, int b, int e) {
		startEvent(m, g, b, e);
	}

	public void start(short[][][][] m, int g, int b, int e) {
		startEvent(m, g, b, e);
	}

	/** Stops the running script. */
	public void reset() {
		// Only clears the running flag; indices, waits and sprite slots keep their values, and the
		// next start call resets the cursor and waits.
		running = false;
	}

	public void refresh() {
		// Restarts the current map's own event from block 0, entry 0, when the map has one.
		startMapEvent();
	}
}
