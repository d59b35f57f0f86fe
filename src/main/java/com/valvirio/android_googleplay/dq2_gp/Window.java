/*
 * Works out what happens when an item in a party member's inventory slot is used, and fills index
 * lists for menus. resolveTileUse reads the slot's low byte as an item id and writes an action
 * kind, a message number and an extra value into a three-element array. For several ids it hands
 * the effect to useTile and turns useTile's return code into a message. Both methods read and
 * change the party, map, player and event state reached through APP. The arrange methods fill a
 * caller's array from the front and return how many entries they wrote, and the later collect and
 * setup methods forward to them.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class Window {

	public static void setEnabled(boolean en) {
	}

	public static void setFocused(boolean f) {
	}

	public static void setHighlighted(boolean h) {
	}

	public static void setSelected(boolean s) {
	}

	/**
	 * Applies the item in slot forcedItem of member tileId's inventory to member party, and
	 * removes the item once it takes effect. It returns the amount gained for the heal and stat
	 * ids, -1 when the item is refused or breaks, 0 when nothing happened or the id has no case,
	 * and 1 or 2 as equip codes that resolveTileUse reads.
	 */
	public static int useTile(int tileId, int party, int forcedItem,
			Message msgSys, Dq2 dq2) {
		int pick;
		int result = 0;
		// Masking with 0xff separates the item id from the flag bits above it, such as 0x100
		// tested in case 59.
		int item = APP.getParty().items[tileId][forcedItem] & 0xff;
		switch (item) {
		case 36:
			if(APP.getParty().joined[party] && APP.getParty().hp[party] > 0){
				// A member already at full HP gets -1 and keeps the item.
				if(APP.getParty().hp[party] == APP.getParty().maxHp[party]){
					result = -1;
				}else{
					// For example, a roll of 37 gives 37 % 16 + 20 = 25 HP, within 20..35 when
					// GameSys.rand() is non-negative.
					pick = GameSys.rand() % 16 + 20;
					APP.getParty().healHp(party, pick);
					APP.getParty().removeItem(tileId, forcedItem, true);
					// Message slot 3 gets the new HP total, while the return value is the amount
					// rolled.
					msgSys.setNumber(3, APP.getParty().hp[party]);
					result = pick;
				}
			}else{
				result = -1;//HP 0 では使えない
			}
			break;
		case 37:
			if(APP.getParty().joined[party] && APP.getParty().hp[party] > 0){
				// It only cures a poisoned member; otherwise the result is -1 and the item stays.
				if(APP.getParty().poisoned[party] == true){
					APP.getParty().poisoned[party] = false;
					APP.getParty().removeItem(tileId, forcedItem, true);
					result = 1;
				}else{
					result = -1;
				}
			}else{
				result = -1;//HP 0 では使えない
			}
			break;
		case 55:
			// It acts only on a joined member at 0 HP or below and restores full HP. Otherwise the
			// result stays 0, which resolveTileUse maps to message 33.
			if (APP.getParty().joined[party] && APP.getParty().hp[party] <= 0) {
				APP.getParty().removeItem(tileId, forcedItem, true);
				APP.getParty().hp[party] = APP.getParty().maxHp[party];
				APP.getParty().poisoned[party] = false;
				result = 1;
			}
			break;
		case 64:
			if (APP.getParty().joined[party] == true && APP.getParty().hp[party] > 0) {
				// A stat already at 255 refuses the item. Otherwise it adds 1..3 and clamps, so
				// 254 + 3 = 257 becomes 255 while pick still reports 3.
				if (APP.getParty().strength[party] == 255) {
					result = -1;
				} else {
					pick = (GameSys.rand() % 3) + 1;
					APP.getParty().strength[party] += pick;
					if (APP.getParty().strength[party] > 255)
						APP.getParty().strength[party] = 255;
					APP.getParty().removeItem(tileId, forcedItem, true);
					APP.getParty().updateStats(party);
					msgSys.setNumber(3, pick);
					result = pick;
				}
			} else
				result = -1;
			break;
		case 65:
			if (APP.getParty().joined[party] == true && APP.getParty().hp[party] > 0) {
				if (APP.getParty().resilience[party] == 255) {
					result = -1;
				} else {
					// Resilience rises by a fixed 4, clamped at 255.
					pick = 4;
					APP.getParty().resilience[party] += pick;
					if (APP.getParty().resilience[party] > 255)
						APP.getParty().resilience[party] = 255;
					APP.getParty().removeItem(tileId, forcedItem, true);
					APP.getParty().updateStats(party);
					msgSys.setNumber(3, pick);
					result = pick;
				}
			} else
				result = -1;
			break;
		case 61:
			if (APP.getParty().joined[party] == true && APP.getParty().hp[party] > 0) {
				if (APP.getParty().agility[party] == 255) {
					result = -1;
				} else {
					pick = (GameSys.rand() % 3) + 1;
					APP.getParty().agility[party] += pick;
					if (APP.getParty().agility[party] > 255)
						APP.getParty().agility[party] = 255;
					APP.getParty().removeItem(tileId, forcedItem, true);
					msgSys.setNumber(3, pick);
					result = pick;
				}
			} else
				result = -1;
			break;
		case 63:
			if (APP.getParty().joined[party] == true && APP.getParty().hp[party] > 0) {
				if (APP.getParty().maxHp[party] == 255) {
					result = -1;
				} else {
					// Rolls 4..6, then trims the gain so maxHp ends at most 255. For example,
					// maxHp 252 with a roll of 5 gives pick 3, so the message shows the real gain.
					pick = (GameSys.rand() % 3) + 4;
					if (APP.getParty().maxHp[party] + pick >= 255)
						pick = 255 - APP.getParty().maxHp[party];
					if (pick < 0)
						pick = 0;
					APP.getParty().maxHp[party] += pick;
					if (APP.getParty().maxHp[party] > 255)
						APP.getParty().maxHp[party] = 255;
					APP.getParty().removeItem(tileId, forcedItem, true);
					msgSys.setNumber(3, pick);
					result = pick;
				}
			} else
				result = -1;
			break;
		case 62:
			if (APP.getParty().joined[party] == true && APP.getParty().hp[party] > 0) {
				// Member 0 is refused this item, as is any member whose max MP is already 255.
				if (APP.getParty().maxMp[party] == 255 || party == 0){
					result = -1;
				} else {
					// Rolls 3..5. The clamp below does not change pick.
					pick = (GameSys.rand() % 3) + 3;
					if (party != 0)
						APP.getParty().maxMp[party] += pick;
					if (APP.getParty().maxMp[party] > 255)
						APP.getParty().maxMp[party] = 255;
					APP.getParty().removeItem(tileId, forcedItem, true);
					msgSys.setNumber(3, pick);
					result = pick;
				}
			} else
				result = -1; 
			break;
		case 42:
			// Here the holder, tileId, is also the target. Member 0, or a member whose MP equals
			// max MP, leaves the result at 0.
			if (tileId != 0 && APP.getParty().mp[tileId] != APP.getParty().maxMp[tileId]) {
				pick = (GameSys.rand() % 8) + 20;
				APP.getParty().healMp(tileId, pick);
				APP.getMessage().setNumber(3, APP.getParty().mp[tileId]);
				result = pick;
				// When the low byte of a roll is below 25 (25 of its 256 values), the item is
				// removed after the MP is restored and the result becomes -1.
				if ((GameSys.rand() & 0xff) < 25) {
					APP.getParty().removeItem(tileId, forcedItem, false); //まれに壊れる
					result = -1;
				}
			}
			break;
		case 59:
			// 0x100: 装備中
			if ((APP.getParty().items[tileId][forcedItem] & 0x100) != 0)
				result = 1;
			else {
				// If an item with the same id is already equipped, the slot is left as it is with
				// result 1; otherwise it is equipped with result 2.
				if (APP.getParty().hasEquipped(tileId, item) == true)
					result = 1;
				else {
					APP.getParty().equipItem(tileId, forcedItem);
					result = 2;
				}
			}
			break;
		case 40:
		case 45:
			// While item 59 is equipped these return 2. An equipped slot is unequipped with result
			// 0, and an unequipped one is equipped with result 1. The party argument is not read
			// here.
			if(APP.getParty().hasEquipped(tileId, 59) == true)
				result = 2;
			else if ((APP.getParty().items[tileId][forcedItem] & 0x100) != 0) {
				APP.getParty().unequipItem(tileId, item);
			} else {
				APP.getParty().equipItem(tileId, forcedItem);
				result = 1;
			}
			break;
		}
		return result;
	}

	// out[0]: 処理の種類, out[1]: メッセージ番号, out[2]: 追加の値 (未設定は -1)
	public static void resolveTileUse(int tileId, int party, int forcedItem,
			int[] out, Message msgSys, Dq2 dq2) {
		// out needs at least three elements. A case that stops early leaves its remaining fields
		// at the -1 set here.
		int item = APP.getParty().items[tileId][forcedItem] & 0xff;
		out[0] = -1;
		out[1] = -1;
		out[2] = -1;
		switch (item) {
		case 36:
			out[0] = 1;
			// useTile applies the heal first. If HP equals maxHp afterwards, message 78 is chosen
			// instead of 36.
			if (useTile(tileId, party, forcedItem, msgSys, dq2) < 0) {
				out[1] = 33;
				break;
			}
			if (APP.getParty().hp[party] == APP.getParty().maxHp[party]) {
				out[1] = 78;
				break;
			}
			out[1] = 36;
			break;
		case 37:
			out[0] = 1;
			// Testing <= 0 also catches result 0.
			if (useTile(tileId, party, forcedItem, msgSys, dq2) <= 0) {
				out[1] = 33;
				break;
			}
			out[1] = 37;
			break;
		case 38:
			// Only on map 0 does this set the step counters and consume the item; elsewhere out[0]
			// is 0 with message 33.
			if (APP.getMap().mapId == 0) {
				out[0] = 2;
				APP.getParty().holyWaterSteps = 128;
				APP.getParty().warpStep = 0;
				APP.getParty().removeItem(tileId, forcedItem, true);
				break;
			}
			out[0] = 0;
			out[1] = 33;
			break;
		case 39:
			out[0] = 3;
			// Bit 4 of the current map's attributes allows this item, which is then consumed;
			// otherwise message 52 is used.
			if ((GameData.maps[APP.getMap().mapId].attributes & 4) != 0) {
				out[2] = item;
				APP.getParty().removeItem(tileId, forcedItem, true);
				break;
			}
			out[1] = 52;
			break;
		case 40:
		case 45: {
			// Passes -1 as party because this branch of useTile uses only tileId. Return 0
			// (unequipped) gives 5 or 80 and return 1 (equipped) gives 4 or 79, chosen by the
			// holder's HP. Return 2 leaves out[0] at -1.
			int used = useTile(tileId, -1, forcedItem, msgSys, dq2);
			if (used == 0) {
				if (APP.getParty().hp[tileId] > 0) {
					out[0] = 5;
					break;
				}
				out[0] = 80;
				break;
			}
			if (used == 1) {
				if (APP.getParty().hp[tileId] > 0) {
					out[0] = 4;
					break;
				}
				out[0] = 79;
			}
			break;
		}
		case 41:
			out[0] = 6;
			out[1] = 39;
			break;
		case 42: {
			out[0] = 7;
			// 0 means nothing happened (33), -1 means the item broke after restoring MP (54), and
			// any other value is the amount restored (38).
			int used = useTile(tileId, -1, forcedItem, msgSys, dq2);
			if (used == 0) {
				out[1] = 33;
				break;
			}
			if (used == -1) {
				out[1] = 54;
				break;
			}
			out[1] = 38;
			break;
		}
		case 43:
			out[0] = 6;
			out[1] = 40;
			break;
		case 44: {
			// Scales the tile position by 1.25 and moves 8 units toward the facing direction. For
			// example, tileX 64 facing 1 gives x = 80 + 8 = 88.
			int x = (int) (APP.getPlayer().tileX * 1.25f);
			int y = (int) (APP.getPlayer().tileY * 1.25f);
			if (APP.getPlayer().facing == 0)
				y += 8;
			else if (APP.getPlayer().facing == 1)
				x += 8;
			else if (APP.getPlayer().facing == 2)
				x -= 8;
			else
				y -= 8;
			if (APP.getMap().mapId == 15 && APP.getAreas()[6].contains(x, y)) {
				out[0] = 14;
				out[1] = 55;
				out[2] = item;
				APP.getParty().removeItem(tileId, forcedItem, false);
				break;
			}
			out[0] = 1;
			out[1] = 34;
			break;
		}
		case 46:
			out[0] = 8;
			// Maps 142, 143 and 144 give message 56 with the id in out[2]; any other map gives 35.
			// The item is not removed here.
			if (APP.getMap().mapId != 142 && APP.getMap().mapId != 143 && APP.getMap().mapId != 144) {
				out[1] = 35;
				break;
			}
			out[1] = 56;
			out[2] = item;
			break;
		case 47:
			out[0] = 9;
			// Needs map 0, flag 37 clear and the player's tile inside the inclusive ranges
			// 2880..2976 by 2816..2928.
			if (APP.getMap().mapId == 0 && !APP.getEvents().flags[37]
					&& APP.getPlayer().tileX >= 2880 && APP.getPlayer().tileX <= 2976
					&& APP.getPlayer().tileY >= 2816 && APP.getPlayer().tileY <= 2928) {
				out[2] = item;
				break;
			}
			out[1] = 34;
			break;
		case 48:
			out[0] = 15;
			if (APP.getMap().mapId == 0 && !APP.getEvents().flags[38]
					&& APP.getPlayer().tileX >= 1840 && APP.getPlayer().tileX <= 1904
					&& APP.getPlayer().tileY >= 3376 && APP.getPlayer().tileY <= 3392) {
				out[2] = item;
				break;
			}
			// A second valid spot: exactly (192, 80) on map 134 while the scenario event is
			// unfinished.
			if (APP.getMap().mapId == 134 && !APP.getScenario().eventFinished
					&& APP.getPlayer().tileX == 192 && APP.getPlayer().tileY == 80) {
				out[2] = item;
				break;
			}
			out[1] = 34;
			break;
		case 49:
		case 50:
		case 51:
			// pickObjectAt gives -1 when nothing is in front (16) and -2 when the object does not
			// fit this item (76). On a match, out[0] stays -1 and out[2] holds the object index.
			out[2] = pickObjectAt(item, dq2);
			if (out[2] == -1) {
				out[0] = 16;
				break;
			}
			if (out[2] == -2) {
				out[0] = 76;
			}
			break;
		case 52:
			// Needs map 21, flag 11 clear, the exact tile (64, 128) and facing 3; otherwise out[0]
			// is 6 with no message.
			if (APP.getMap().mapId == 21 && !APP.getEvents().flags[11]
					&& APP.getPlayer().tileX == 64 && APP.getPlayer().tileY == 128
					&& APP.getPlayer().facing == 3) {
				out[0] = 17;
				out[2] = item;
				break;
			}
			out[0] = 6;
			break;
		case 53:
			out[0] = 10;
			out[1] = 41;
			break;
		case 54:
			out[0] = 11;
			// && binds tighter than ||, so each line pairs one map with its own flag; any match
			// gives message 70, otherwise 71.
			if (APP.getMap().mapId == 10 && !APP.getEvents().flags[34]
					|| APP.getMap().mapId == 12 && !APP.getEvents().flags[32]
					|| APP.getMap().mapId == 16 && !APP.getEvents().flags[33]
					|| APP.getMap().mapId == 37 && !APP.getEvents().flags[30]
					|| APP.getMap().mapId == 74 && !APP.getEvents().flags[31]) {
				out[1] = 70;
				break;
			}
			out[1] = 71;
			break;
		case 55:
			// During the revive event, member 1 is restored directly with no HP check and without
			// calling useTile.
			if (APP.isReviveEventActive() && party == 1) {
				out[0] = 77;
				out[2] = item;
				APP.getParty().removeItem(tileId, forcedItem, true);
				APP.getParty().hp[party] = APP.getParty().maxHp[party];
				APP.getParty().poisoned[party] = false;
				break;
			}
			out[0] = 12;
			// A result of 0 means the target was not joined or not down.
			if (useTile(tileId, party, forcedItem, msgSys, dq2) == 0) {
				out[1] = 33;
				break;
			}
			out[1] = 42;
			break;
		case 56:
		case 57:
			out[0] = 13;
			out[1] = 43;
			break;
		case 58:
			out[0] = 6;
			out[1] = 44;
			break;
		case 59: {
			// out[0] comes from the holder's HP before useTile runs. Return 2 (newly equipped)
			// gives message 50 and return 1 (already equipped) gives 51.
			if (APP.getParty().hp[tileId] > 0) {
				out[0] = 4;
			} else {
				out[0] = 79;
			}
			int used = useTile(tileId, -1, forcedItem, msgSys, dq2);
			if (used == 2) {
				out[1] = 50;
				break;
			}
			if (used == 1) {
				out[1] = 51;
			}
			break;
		}
		case 60:
			if (APP.getEvents().flags[51]) {
				out[0] = 28;
				out[1] = 58;
				break;
			}
			out[0] = 18;
			out[2] = item;
			break;
		// Cases 61 through 65 follow one pattern: a negative useTile result gives 33, otherwise a
		// per-item message from 45 to 49.
		case 61:
			out[0] = 1;
			if (useTile(tileId, party, forcedItem, msgSys, dq2) < 0) {
				out[1] = 33;
				break;
			}
			out[1] = 45;
			break;
		case 62:
			out[0] = 1;
			if (useTile(tileId, party, forcedItem, msgSys, dq2) < 0) {
				out[1] = 33;
				break;
			}
			out[1] = 46;
			break;
		case 63:
			out[0] = 1;
			if (useTile(tileId, party, forcedItem, msgSys, dq2) < 0) {
				out[1] = 33;
				break;
			}
			out[1] = 47;
			break;
		case 64:
			out[0] = 1;
			if (useTile(tileId, party, forcedItem, msgSys, dq2) < 0) {
				out[1] = 33;
				break;
			}
			out[1] = 48;
			break;
		case 65:
			out[0] = 1;
			if (useTile(tileId, party, forcedItem, msgSys, dq2) < 0) {
				out[1] = 33;
				break;
			}
			out[1] = 49;
			break;
		case 66:
			out[0] = 14;
			// World coordinates are doubled for isBlocked. Only an unblocked spot on map 0 sets
			// out[2].
			if (APP.getMap().mapId == 0 && !APP.getMap().isBlocked(
					(int) (APP.getPlayer().worldX * 2.0f), (int) (APP.getPlayer().worldY * 2.0f))) {
				out[2] = item;
				break;
			}
			out[1] = 53;
			break;
		default:
			// Any id without a case ends here.
			out[0] = 0;
			out[1] = 33;
			break;
		}
	}

	public static void onCellChanged(int x, int y, int xOld, int yOld,
			boolean keyRepeat) {
	}

	/**
	 * Returns the index of the first object on the current map that the player touches, -2 when
	 * tile is an item id whose required object type differs, or -1 when no object is hit. The
	 * probe point moves 10 units ahead, or 8 upward when facing is none of 0, 1 or 2.
	 */
	public static int pickObjectAt(int tile, Dq2 dq2) {
		int x = (int) (APP.getPlayer().tileX * 1.25f);
		int y = (int) (APP.getPlayer().tileY * 1.25f);
		if (APP.getPlayer().facing == 0)			//歩行方向に対しての場所を計算
			y += 10;
		else if (APP.getPlayer().facing == 1)
			x += 10;
		else if (APP.getPlayer().facing == 2)
			x -= 10;
		else
			y += -8;

		int result = 0;
		for (int i = 0; i < APP.getEvents().mapObjects[APP.getMap().mapId].objectCount; i++) {
			boolean b = false;
			int no = -1;
			// With directionalTouch on, findTouchedIndex works on world coordinates times 20 and
			// only results 0..12 count; otherwise hitTest checks the offset point.
			if (APP.getSettings().directionalTouch == true)
				no = APP.getEvents().findTouchedIndex(APP.getEvents().mapObjects[APP.getMap().mapId].objects[i],
						(int) (APP.getPlayer().worldX * 20),
						(int) (APP.getPlayer().worldY * 20), APP.getPlayer().facing);
			else
				b = APP.getEvents().hitTest(APP.getEvents().mapObjects[APP.getMap().mapId].objects[i], x, y);
			if (b == true || (no >= 0 && no < 13)) {
				result = i;
				// With tile -1, selectObject receives the findTouchedIndex value no rather than
				// the loop index i.
				if (tile == -1) {
					APP.selectObject(no);
				} else {
					int obj = APP.getEvents().mapObjects[APP.getMap().mapId].objects[i].type;
					// Item 49 fits types 0, 3, 4, 5 and 6, item 50 fits type 2, and item 51 fits
					// type 1.
					if (((obj == 0 || obj == 4
							|| obj == 5
							|| obj == 6 || obj == 3) && tile == 49)
							|| (obj == 2 && tile == 50)
							|| (obj == 1 && tile == 51)) {
					} else {
						result = -2;//使うオブジェクトが違う
					}
				}
				return result;
			}
		}
		return -1;
	}

	/**
	 * Collects learnTable indices 0..12 whose spell useFlags share a bit with useMask and
	 * whose level has been reached. out needs room for 13.
	 */
	public static int arrangeUsableTiles(int member, int[] out,
			int useMask, Dq2 dq2) {
		int length = 0;

		// Results stay in learnTable order, so a menu row maps straight back to its learnTable
		// index.
		for (int i = 0; i < 13; i++) {
			if((GameData.spells[GameData.learnTable[member][i].spellId].useFlags & useMask) != 0 &&
					GameData.learnTable[member][i].level <= APP.getParty().level[member]){
				out[length] = i;
				length ++;
			}
		}

		return length;
	}

	/**
	 * Writes the joined indices among members 0..2 in order; for example, with 0 and 2 joined, out
	 * starts {0, 2} and 2 is returned.
	 */
	public static int arrangeMembers(int[] out, Dq2 dq2) {
		int length = 0;

		for (int i = 0; i < 3; i++) {
			if (APP.getParty().joined[i] == true) {
				out[length] = i;
				length++;
			}
		}
		return length;
	}

	/**
	 * Copies the raw slot values, including bit 0x100, from 10 slots and skips values <= 0. A
	 * useMask of 0 accepts every item.
	 */
	public static int arrangeCurAdventureMarks(int tileId, int[] item,
			int useMask, Dq2 dq2) {
		int length = 0;
		for (int i = 0; i < 10; i++) {
			int tile = APP.getParty().items[tileId][i];
			if (tile > 0) {
				// The mask check uses only the low byte as the id, while the stored value keeps
				// the flag bits for callers to test.
				if (((GameData.items[tile & 0xff].useFlags & useMask) != 0)
						|| useMask == 0) {
					item[length] = tile;
					length++;
				}
			}
		}

		return length;
	}

	/**
	 * Entry 0 is 0, then 1..11 are appended for each of flags 68..78 that is set. With flags 68
	 * and 70 set, dst starts {0, 1, 3} and 3 is returned, so dst needs up to 12 elements.
	 */
	public static int arrangeBuffs(int[] dst, Dq2 dq2) {
		dst[0] = 0;
		int count = 1;

		if (APP.getEvents().flags[68]) {
			dst[count] = 1;
			count++;
		}
		if (APP.getEvents().flags[69]) {
			dst[count] = 2;
			count++;
		}
		if (APP.getEvents().flags[70]) {
			dst[count] = 3;
			count++;
		}
		if (APP.getEvents().flags[71]) {
			dst[count] = 4;
			count++;
		}
		if (APP.getEvents().flags[72]) {
			dst[count] = 5;
			count++;
		}
		if (APP.getEvents().flags[73]) {
			dst[count] = 6;
			count++;
		}
		if (APP.getEvents().flags[74]) {
			dst[count] = 7;
			count++;
		}
		if (APP.getEvents().flags[75]) {
			dst[count] = 8;
			count++;
		}
		if (APP.getEvents().flags[76]) {
			dst[count] = 9;
			count++;
		}
		if (APP.getEvents().flags[77]) {
			dst[count] = 10;
			count++;
		}
		if (APP.getEvents().flags[78]) {
			dst[count] = 11;
			count++;
		}

		return count;
	}

	/**
	 * Same as arrangeCurAdventureMarks, with member as the holder.
	 */
	public static int collectItemsOfType(int member, int[] item, int useMask, Dq2 dq2) {
		return arrangeCurAdventureMarks(member, item, useMask, dq2);
	}

	public static int collectActiveMembers(int[] out, Dq2 dq2) {
		return arrangeMembers(out, dq2);
	}

	/**
	 * Drops the count, so the caller cannot tell how many entries were written.
	 */
	public static void setup(int[] dst, Dq2 dq2) {
		arrangeBuffs(dst, dq2);
	}

	/**
	 * Drops the count, like setup.
	 */
	public static void collectUsableEntries(int member, int[] out, int useMask, Dq2 dq2) {
		arrangeUsableTiles(member, out, useMask, dq2);
	}
}
