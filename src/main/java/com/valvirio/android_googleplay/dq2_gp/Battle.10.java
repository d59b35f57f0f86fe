package com.valvirio.android_googleplay.dq2_gp;

/**
 * Actor indices 0-2 are party members and 3-9 are monster slots; the per-monster arrays are
 * indexed by actor index minus 3.
 */
public class Battle extends SLObject {
	public int actorIndex;

	public boolean[] acted;
	public int[] actionCode;
	public boolean[] blocked;
	public boolean[] blocked2;
	public int[] charged;
	public int[] cardSlots;
	public int[] monsterIds;
	public int[] active2;
	public int[] targets;
	public int[] enemyExp;
	public Dq2 game;
	public GameData.MonsterTable[] monsterTables;
	public int animId;
	public int effectId;
	public int pendingCommand;
	public int lastResult;
	public boolean finished;
	public boolean active;
	public int[] hp;
	public int[] mp;
	public int[] animFrameCounts;
	public int activeSlot;
	
	/**
	 * Both ids stay -1 unless bits 16-19 equal 4 and bits 8-11 are 0, 1 or 2. Some codes in group
	 * 2 (4, 5, 14) also leave them at -1.
	 */
	public void resolveAnimation(int animationType) {
		animId = -1;
		effectId = -1;
		if ((animationType & 0xf0000) == 0x40000) {
			int f = animationType & 0xfff;
			if ((f & 0xf00) == 0) {
				switch (f & 0xff) {
				case 1:
				case 2:
				case 4:
				case 7:
				case 10:
					animId = 13;
					effectId = 68;
					break;
				case 3:
				case 5:
				case 6:
				case 8:
				case 9:
				case 11:
				case 13:
				case 16:
					animId = 14;
					effectId = 60;
					break;
				case 12:
				case 15:
					animId = 15;
					effectId = 69;
					break;
				case 14:
					animId = 14;
					effectId = 60;
					break;
				default:
					animId = 12;
					effectId = 67;
					break;
				}
			} else if ((f & 0xf00) == 256) {
				if ((f & 0xff) == 0) {
					animId = 16;
					effectId = 63;
				} else {
					animId = 11;
					effectId = 72;
				}
			} else if ((f & 0xf00) == 512) {
				switch (f & 0xff) {
				case 0:
					animId = 0;
					effectId = 75;
					break;
				case 1:
					animId = 1;
					effectId = 56;
					break;
				case 2:
					animId = 2;
					effectId = 57;
					break;
				case 3:
					animId = 3;
					effectId = 58;
					break;
				case 4:
				case 5:
					break;
				case 6:
					animId = 5;
					effectId = 55;
					break;
				case 7:
					animId = 8;
					effectId = 76;
					break;
				case 8:
					animId = 4;
					effectId = 59;
					break;
				case 9:
					animId = 6;
					effectId = 54;
					break;
				case 10:
					animId = 7;
					effectId = 53;
					break;
				case 11:
				case 12:
				case 13:
					animId = 9;
					effectId = 52;
					break;
				case 14:
					break;
				case 15:
					animId = 10;
					effectId = 52;
					break;
				}
			}
		}
	}
	/**
	 * Odd ix tries findFreeX(true) first and even ix tries findFreeX(false) first. A 0 result
	 * falls back to the other call.
	 */
	public int pickRandomSlot(int ix) {
		int iy;
		int sx;
		if (ix % 2 == 1) {
			sx = findFreeX(true);
			if (sx == 0) {
				sx = findFreeX(false);
			}
		} else {
			sx = findFreeX(false);
			if (sx == 0) {
				sx = findFreeX(true);
			}
		}
		int sizeY = enemyStatTable[monsterIds[activeSlot]][2];
		iy = sx + sizeY;
		// A start whose extent (column 2 of the stat row) would pass 240 is rejected as 0. For
		// example, 200 plus 50 gives 250, so the result is 0.
		if (iy > 240) {
			sx = 0;
		}
		return sx;
	}
	// Picks the targets of the acting monster's action; returns true when the action cannot be used.
	public boolean skipAction() {
		boolean cancelled = true;
		int slot = actorIndex - 3;
		int action = actionCode[slot];
		// All 10 entries (3 party members and 7 monsters) are reset so unused entries read as -1.
		for (int i = 0; i < 10; i++) {
			targets[i] = -1;
		}
		// By operator precedence, an action without bit 0x100 always passes. A spell needs enough
		// MP or aiType 0, and while blocked it also needs an aiType other than 2 or 3.
		if ((action & 0x100) == 0
				|| (mp[slot] >= GameData.spells[action & 0xff].mpCost || monsterTables[slot].aiType == 0)
				&& (!blocked[slot] || monsterTables[slot].aiType != 2 && monsterTables[slot].aiType != 3)) {
			// -1: no group, 0: the whole party, 1: all monsters, group by group
			int targetGroup = 0;
			int target = -1;
			int enemiesFound = 0;
			switch (action) {
			case 0x0:
				targetGroup = -1;
				cancelled = false;
				break;

			case 0x1:
			case 0x2:
			case 0x3:
			case 0x4:
			case 0xd:
			case 0xe:
			{
				for (int i = 0; i < 3; i++)
					if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0) {
						enemiesFound++;
					}
				// With two members standing the split is 60/40 by order, and with three it is
				// 50/30/20.
				if (enemiesFound == 2) {
					if (game.nextRandom() % 10 < 6) {
						target = APP.getParty().memberByOrder(0);
					} else {
						target = APP.getParty().memberByOrder(1);
					}
				} else if (enemiesFound == 3) {
					int rand = game.nextRandom() % 10;
					if (rand < 5) {
						target = APP.getParty().memberByOrder(0);
					} else if (rand < 8) {
						target = APP.getParty().memberByOrder(1);
					} else {
						target = APP.getParty().memberByOrder(2);
					}
				} else {
					target = APP.getParty().memberByOrder(0);
				}
				if (action == 14) {
					// keeps attacking the remembered member while it is still standing
					if (enemyExp[slot] != -1 && APP.getParty().inParty[enemyExp[slot]] && APP.getParty().hp[enemyExp[slot]] > 0) {
						target = enemyExp[slot];
					}
					enemyExp[slot] = target;
				}
				cancelled = false;
				break;
			}
			case 0x5:
			case 0x6:
			case 0xc:
				target = actorIndex;
				cancelled = false;
				break;

			case 0x7:
			case 0x8:
			case 0x9:
			case 0x100:
			case 0x101:
			case 0x102:
			case 0x104:
			case 0x109:
				cancelled = false;
				break;

			case 0xa:
				for (int i = 0; i < 3; i++)
					if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0 && !APP.getParty().disabled[i]) {
						enemiesFound++;
					}
				// Only the count matters here, so target stays -1 and the action falls through to
				// the whole party below.
				cancelled = enemiesFound == 0;
				break;

			case 0xb:
			case 0x106:
				for (int i = 0; i < 3; i++)
					if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0 && charged[i] == 0) {
						enemiesFound++;
					}
				cancelled = enemiesFound == 0;
				break;

			case 0xf:
			{
				for (int i = 0; i < 3; i++)
					if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0 && (monsterTables[slot].aiType == 0 || APP.getParty().mp[i] > 0)) {
						enemiesFound++;
					}
				refreshCommandButtons();
				if (enemiesFound == 0) {
					cancelled = true;
				} else {
					// Takes the n-th matching member, where n = random % count, by counting down
					// in a second identical pass. Both loop conditions must stay the same.
					enemiesFound = game.nextRandom() % enemiesFound;
					for (int i = 0; i < 3; i++) {
						if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0 && (monsterTables[slot].aiType == 0 || APP.getParty().mp[i] > 0)) {
							if (enemiesFound == 0) {
								target = i;
							}
							enemiesFound--;
						}
					}
					cancelled = false;
				}
				break;
			}
			case 0x10:
			{
				for (int i = 0; i < 7; i++) {
					if (active2[i] != 0 && hp[i] > 0) {
						enemiesFound++;
					}
				}
				if (enemiesFound == 0) {
					cancelled = true;
				} else {
					enemiesFound = game.nextRandom() % enemiesFound;
					for (int i = 0; i < 7; i++) {
						if (active2[i] != 0 && hp[i] > 0) {
							if (enemiesFound == 0) {
								target = i + 3;
							}
							enemiesFound--;
						}
					}
					cancelled = false;
				}
				break;
			}
			case 0x105:
				// Usable only below a third of max HP. With maxHp 90, hp must be 29 or less.
				cancelled = hp[slot] >= monsterTables[slot].maxHp / 3;
				break;

			case 0x107:
			{
				int first = (monsterTables[slot].aiType != 3) ? 1 : 0;
				enemiesFound = first;
				for (int i = first; i < 3; i++)
					if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0 && !acted[i]) {
						enemiesFound++;
					}
				cancelled = enemiesFound == 0;
				break;
			}
			case 0x108:
			{
				for (int i = 0; i < 3; i++)
					if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0 && !blocked2[i]) {
						enemiesFound++;
					}
				cancelled = enemiesFound == 0;
				break;
			}
			case 0x10a:
				targetGroup = 1;
				cancelled = false;
				break;

			case 0x10b:
			case 0x10c:
			case 0x10d:
			{
				// weakest wounded monster, own group first
				for (int i = 0; i < 7; i++) {
					// animFrameCounts is reused as scratch HP storage, and 99999 marks a slot that
					// is not a candidate. Candidates are standing and below half their max HP.
					animFrameCounts[i] = 99999;
					if (active2[i] != 0 && hp[i] > 0 && cardSlots[i] == cardSlots[slot] && hp[i] < monsterTables[i].maxHp / 2) {
						animFrameCounts[i] = hp[i];
						enemiesFound++;
					}
				}
				if (enemiesFound == 0) {
					for (int i = 0; i < 7; i++) {
						animFrameCounts[i] = 99999;
						if (active2[i] != 0 && hp[i] > 0 && cardSlots[i] != cardSlots[slot] && hp[i] < monsterTables[i].maxHp / 2) {
							animFrameCounts[i] = hp[i];
							enemiesFound++;
						}
					}
				}
				if (enemiesFound == 0) {
					cancelled = true;
				} else {
					// The first candidate is always taken. A later candidate at or below the
					// lowest HP seen so far replaces it only on a coin flip, but it still lowers
					// minhp.
					int minhp = 99999;
					target = -1;
					for (int i = 0; i < 7; i++) {
						if (animFrameCounts[i] != 99999 && animFrameCounts[i] <= minhp) {
							if (target == -1 || (game.nextRandom() & 1) == 0) {
								target = i + 3;
							}
							minhp = animFrameCounts[i];
						}
					}
					cancelled = false;
				}
				break;
			}
			case 0x10f:
			{
				for (int i = 0; i < 7; i++) {
					// Only active slots whose monster has exactly 0 HP count here.
					if (active2[i] != 0 && hp[i] == 0) {
						enemiesFound++;
					}
				}
				if (enemiesFound == 0) {
					cancelled = true;
				} else {
					enemiesFound = game.nextRandom() % enemiesFound;
					for (int i = 0; i < 7; i++) {
						if (active2[i] != 0 && hp[i] == 0) {
							if (enemiesFound == 0) {
								target = i + 3;
							}
							enemiesFound--;
						}
					}
					cancelled = false;
				}
				break;
			}
			case 0x30b:
			case 0x30c:
			case 0x30d:
			{
				// weakest wounded monster, other groups first
				for (int i = 0; i < 7; i++) {
					animFrameCounts[i] = 99999;
					if (active2[i] != 0 && hp[i] > 0 && cardSlots[i] != cardSlots[slot] && hp[i] < monsterTables[i].maxHp / 2) {
						animFrameCounts[i] = hp[i];
						enemiesFound++;
					}
				}
				if (enemiesFound == 0) {
					for (int i = 0; i < 7; i++) {
						animFrameCounts[i] = 99999;
						if (active2[i] != 0 && hp[i] > 0 && cardSlots[i] == cardSlots[slot] && hp[i] < monsterTables[i].maxHp / 2) {
							animFrameCounts[i] = hp[i];
							enemiesFound++;
						}
					}
				}
				if (enemiesFound == 0) {
					cancelled = true;
				} else {
					int minhp = 99999;
					target = -1;
					for (int i = 0; i < 7; i++) {
						if (animFrameCounts[i] != 99999 && animFrameCounts[i] <= minhp) {
							if (target == -1 || (game.nextRandom() & 1) == 0) {
								target = i + 3;
							}
							minhp = animFrameCounts[i];
						}
					}
					cancelled = false;
				}
				break;
			}
			default:
				cancelled = true;
				break;
			}
			if (!cancelled) {
				if (target >= 0) {
					// The chosen target is folded into the stored action code. targets[0] then
					// holds that target's actor index.
					actionCode[slot] += toKindBits(target);
					targets[0] = target;
				} else if (targetGroup == 0) {
					// Standing party members are packed from targets[0] upward.
					int k = 0;
					for (int i = 0; i < 3; i++)
						if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0) {
							targets[k++] = i;
						}
				} else if (targetGroup == 1) {
					int k = 0;
					// Standing monsters are listed group by group (cardSlots 0, 1, 2) as actor
					// indices 3-9.
					for (int i = 0; i < 3; i++)
						for (int j = 0; j < 7; j++)
							if (active2[j] != 0 && hp[j] > 0 && cardSlots[j] == i) {
								targets[k++] = j + 3;
							}
				}
			}
		}
		return cancelled;
	}
}
