package com.valvirio.android_googleplay.dq2_gp;

/**
 * Unit indices 0-2 are party members and 3 and up are monsters; per-monster arrays are indexed by
 * unit index minus 3.
 */
public class Battle extends SLObject {
	public int actorIndex;
	public int activeSlot;
	public int targetIndex;
	public int actionStep;
	public int animationStep;
	public int escapeCount;
	public Dq2 game;
	public Message message;
	public SLImage[] images;
	public int[] state;
	public boolean[] automatic;
	public boolean[] partyFlags;
	public int[] animFrameCounts;
	public int[] alpha;
	public String[] messages;
	public int[] targets;
	public int[] baseMonsterIds;
	public int[] kinds;
	public int[] cardSlots;
	public int[] monsterIds;
	public int[] enemyAttack;
	public int[] posX;
	public int[] anchorX;
	public int[] active2;
	public int[] actionCode;
	public int[] hp;
	public int[] mp;
	public int[] ammo;
	public int[] counter;
	public boolean[] canCallAlly;
	public boolean[] blocked;
	public boolean[] confused;
	public boolean[] asleep;
	public boolean[] active3;
	public boolean[] enemyDamaged;
	public int[] chargeTurns;
	public int[] enemyExp;
	public GameData.MonsterTable[] monsterTables;
	public int[] gauges;
	public int[] abilities;
	public int[] charged;
	public boolean[] acted;
	public boolean[] blocked2;
	public boolean[] acted2;
	public CUIView[] commandViews;
	public CCtrlView[] buttons2;
	public boolean needsRefresh;
	public int battlePhase;
	public int transformState;
	public int damage;
	public int effectKind;
	public int busyTimer;
	public int effectId;
	public boolean active;
	public CUIView scrollView;
	public SLBitmap shadowBitmap;
	public SLBitmap backgroundBitmap;
	public CUIView emptyView;

	// Runs one step of the acting monster's action; returns true once the action has finished.
	public boolean runEnemyAction() {
		boolean result = false;

		// The low 12 bits select the action. Spell actions carry 0x100 or 0x300 in bits 8-11 and
		// the spell id in the low byte, so 261 is 0x100 with spell 5.
		int action = this.actionCode[this.activeSlot] & 0xfff;
		// Each call advances one step of a state machine in state[0] (0, 100, 200, 300/310, 400,
		// 500, 650, 700, 800, 999) and returns true only from 999. Steps that wait on the message
		// box, sound or busyTimer just break and are retried on the next call.
		switch (this.state[0]) {
		case 0:
			this.actionStep = 0;
			this.state[0] = 100;
			break;
		case 100:
			if (this.message.active){
				break;
			}

			this.damage = 0;
			this.messages[0] = null;
			this.messages[1] = null;
			this.effectKind = 0;
			this.effectId = -1;

			if (action == 13) {
				this.targetIndex = this.targets[0];
				if (APP.getParty().hp[this.targetIndex] <= 0) {
					int count = 0;

					for (int simple = 0; simple < 3; simple++) {
						if (APP.getParty().present[simple] && APP.getParty().hp[simple] > 0) {
							count++;
						}
					}

					// With no living member the action ends without a message.
					if (count == 0) {
						this.state[0] = 999;
						return result;
					}
					// pick a random living party member as the new target
					int target = this.game.nextRandom() % count;
					int counter = target;

					for (int i3 = 0; i3 < 3; i3++) {
						if (APP.getParty().present[i3] && APP.getParty().hp[i3] > 0) {
							if (counter == 0) {
								this.targetIndex = i3;
							}
							counter--;
						}
					}
				}
			} else {
				this.targetIndex = this.targets[this.actionStep];
			}

			this.message.setTextArg(1, getUnitName(this.targetIndex));

			if (((action == 1) || (action == 2)) || (((action == 3) || (action == 4)) || (action == 13) || (action == 14))) {
				if ((this.game.nextRandom() < 8192) && (action == 2)) {
					this.messages[0] = APP.getTextData().battleTexts[0][15];
					this.damage = calcDamage(this.actorIndex, this.targetIndex, 1);
					if (this.damage > 0) {
						this.messages[1] = APP.getTextData().battleTexts[0][1];
					} else {
						this.messages[1] = APP.getTextData().battleTexts[0][13];
					}
				} else {
					this.messages[0] = APP.getTextData().battleTexts[0][12];
					int state = chooseAttackAction();

					if (state == 1) {
						this.messages[1] = APP.getTextData().battleTexts[0][74];
					} else if (state == 2) {
						this.messages[1] = APP.getTextData().battleTexts[0][13];
					} else {
						this.damage = calcDamage(this.actorIndex, this.targetIndex, 0);
						if (this.damage > 0) {
							this.messages[1] = APP.getTextData().battleTexts[0][1];
						} else {
							this.messages[1] = APP.getTextData().battleTexts[0][13];
						}
					}
				}

				if (this.damage > 0) {
					this.effectKind = 0x30000;
					this.effectId = 73;
					this.message.setNumberArg(3, this.damage);
				}
			} else if (action == 5) {
				this.messages[0] = APP.getTextData().battleTexts[0][17];
				this.asleep[this.activeSlot] = true;
			} else if (action == 6) {
				this.messages[0] = APP.getTextData().battleTexts[0][21];
				this.hp[this.activeSlot] = 0;
				trackSlotChange(this.actorIndex);
			} else if ((action == 7) || (action == 8) || (action == 9)) {
				if (action == 7) {
					this.messages[0] = APP.getTextData().battleTexts[0][23];
					this.damage = (this.game.nextRandom() % 8) + 10;
				} else if (action == 8) {
					this.messages[0] = APP.getTextData().battleTexts[0][24];
					this.damage = (this.game.nextRandom() % 13) + 34;
				} else {
					this.messages[0] = APP.getTextData().battleTexts[0][25];
					this.damage = (this.game.nextRandom() % 21) + 100;
				}

				// Reductions stack with integer division; for example, 100 becomes 75, then 37,
				// then 18.
				if (APP.getParty().hasEquipment(this.targetIndex, 26)){
					this.damage = ((this.damage * 3) / 4);
				}

				if (APP.getParty().hasEquipment(this.targetIndex, 25)){
					this.damage /= 2;
				}

				if (this.acted2[this.targetIndex]){
					this.damage /= 2;
				}

				if (this.damage != 0) {
					this.effectKind = 0x30000;
					this.effectId = 73;
					this.message.setNumberArg(3, this.damage);
					this.messages[1] = APP.getTextData().battleTexts[0][1];
				} else {
					this.messages[1] = APP.getTextData().battleTexts[0][13];
				}
			} else if (action == 10) {
				this.messages[0] = APP.getTextData().battleTexts[0][29];

				// If the target is already afflicted, messages[1] stays null and no second line is
				// shown.
				if (!APP.getParty().afflicted[this.targetIndex]) {
					if (this.game.nextRandom() < 24576) {
						this.messages[1] = APP.getTextData().battleTexts[0][30];
						APP.getParty().afflicted[this.targetIndex] = true;
					} else {
						this.messages[1] = APP.getTextData().battleTexts[0][75];
					}
				}
			} else if (action == 11) {
				this.messages[0] = APP.getTextData().battleTexts[0][26];

				if (this.charged[this.targetIndex] == 0) {
					if (this.game.nextRandom() < 24576) {
						this.charged[this.targetIndex] = 4;
						this.messages[1] = APP.getTextData().battleTexts[0][27];
					} else {
						this.messages[1] = APP.getTextData().battleTexts[0][28];
					}
				}
			} else if (action == 12) {
				this.messages[0] = APP.getTextData().battleTexts[0][32];

				if ((this.game.nextRandom() & 1) == 0) {
					this.messages[1] = APP.getTextData().battleTexts[0][34];
				} else {
					int monsterSlot = summonMonster();

					if (monsterSlot >= 0) {
						this.message.setTextArg(1, getUnitName(3 + monsterSlot));

						this.messages[1] = APP.getTextData().battleTexts[0][33];
						// Negative damage flags a successful summon and skips the hit effect and
						// number.
						this.damage = -1;
					} else {
						this.messages[1] = APP.getTextData().battleTexts[0][34];
					}

				}
			} else if (action == 16) {
				this.messages[0] = APP.getTextData().battleTexts[0][12];

				if (chooseMonsterAction() == 0) {
					this.damage = calcDamage(this.actorIndex, this.targetIndex, 0);
				}

				if (this.damage > 0) {
					this.effectId = 39;
					this.effectKind = toKindBits(this.targetIndex) + 0x20000;
					this.messages[1] = APP.getTextData().battleTexts[0][1];
					this.message.setNumberArg(3, this.damage);
				} else {
					this.messages[1] = APP.getTextData().battleTexts[0][13];
				}
			} else if (action == 15) {
				this.messages[0] = APP.getTextData().battleTexts[0][35];

				// Drains 3-9 MP but never more than the target has; at 0 MP the failure text is
				// used.
				int damageValue = (this.game.nextRandom() % 7) + 3;

				if (APP.getParty().mp[this.targetIndex] < damageValue){
					damageValue = APP.getParty().mp[this.targetIndex];
				}

				if (damageValue > 0) {
					this.message.setNumberArg(3, damageValue);
					this.messages[1] = APP.getTextData().battleTexts[0][36];
					APP.getParty().consumeMp(this.targetIndex, damageValue);
				} else {
					this.messages[1] = APP.getTextData().battleTexts[0][55];
				}
			} else if (((action & 0xf00) == 256) || ((action & 0xf00) == 768)) {
				int spellId = this.actionCode[this.activeSlot] & 0xff;
				this.message.setTextArg(2, APP.getTextData().spells[spellId].name);
				if (this.blocked[this.activeSlot]) {
					this.message.showText(APP.getTextData().battleTexts[0][20]);
					this.state[0] = 999;
					return result;
				}

				if (this.mp[this.activeSlot] < GameData.spellInfo[spellId].mpCost) {
					this.message.showText(APP.getTextData().battleTexts[0][72]);
					this.state[0] = 999;
					return result;
				}

				this.messages[0] = APP.getTextData().battleTexts[0][71];

				// The caster effect plays only on the first target, and never for spells 4 and 5.
				if ((this.actionStep == 0) && (spellId != 5) && (spellId != 4)) {
					beginEffect(toKindBits(this.actorIndex) + 0x10000);
				}

				switch (spellId) {
				case 0:
				case 1:
				case 2: {
					this.damage = rollAbility(this.actorIndex, this.targetIndex);
					if (APP.getParty().hasEquipment(this.targetIndex, 22)){
						this.damage = ((this.damage * 3) / 4);
					}

					if (APP.getParty().hasEquipment(this.targetIndex, 26)) {
						// Spell 2 is reduced only by equipment 22 and by acted2, not by 26 or 25.
						if (spellId != 2){
							this.damage = ((this.damage * 3) / 4);
						}
					}

					if (APP.getParty().hasEquipment(this.targetIndex, 25)) {
						if (spellId != 2){
							this.damage /= 2;
						}
					}

					if (this.acted2[this.targetIndex]){
						this.damage /= 2;
					}

					if (this.damage != 0) {
						this.effectKind = 0x30000;
						this.effectId = 73;
						this.messages[1] = APP.getTextData().spellTexts[32];
						this.message.setNumberArg(3, this.damage);
					} else {
						this.messages[1] = APP.getTextData().spellTexts[3];
					}
				}
					break;
				case 4:
					if (rollAbility(this.actorIndex, this.targetIndex) != 0) {
						this.effectId = 61;
						this.messages[1] = APP.getTextData().spellTexts[6];
						this.damage = 99999;
					} else {
						this.messages[1] = APP.getTextData().spellTexts[5];
					}
					break;
				case 5:
					this.effectId = 61;
					this.messages[1] = APP.getTextData().spellTexts[6];
					this.damage = 99999;
					break;
				case 6:
					if (this.charged[this.targetIndex] != 0) {
						this.messages[1] = APP.getTextData().spellTexts[29];
					} else if (rollAbility(this.actorIndex, this.targetIndex) != 0) {
						this.effectId = 55;
						this.messages[1] = APP.getTextData().spellTexts[34];
						this.charged[this.targetIndex] = 4;
					} else {
						this.messages[1] = APP.getTextData().spellTexts[28];
					}
					break;
				case 7:
					// If the target is already marked, the spell ends with no result text.
					if (this.acted[this.targetIndex]){
						break;
					}
					if (rollAbility(this.actorIndex, this.targetIndex) != 0) {
						this.effectId = 76;
						this.acted[this.targetIndex] = true;
						this.messages[1] = APP.getTextData().spellTexts[13];
					} else {
						this.messages[1] = APP.getTextData().spellTexts[3];
					}
					break;
				case 8:
					if (rollAbility(this.actorIndex, this.targetIndex) != 0) {
						this.effectId = 59;
						this.blocked2[this.targetIndex] = true;
						this.messages[1] = APP.getTextData().spellTexts[36];
					} else {
						this.messages[1] = APP.getTextData().spellTexts[3];
					}
					break;
				case 9:
					if (rollAbility(this.actorIndex, this.targetIndex) != 0) {
						this.effectId = 54;
						// The message shows the amount actually removed. For example, gauge 10
						// with defense 30 goes to 0 and shows 10.
						int curGauge = this.gauges[this.targetIndex];
						int newGauge = curGauge - (APP.getParty().defense[this.targetIndex] / 2);

						if (newGauge < 0){
							newGauge = 0;
						}

						this.gauges[this.targetIndex] = newGauge;
						this.message.setNumberArg(3, curGauge - newGauge);
						this.messages[1] = APP.getTextData().spellTexts[37];
					} else {
						this.messages[1] = APP.getTextData().spellTexts[3];
					}
					break;
				case 10: {
					this.effectKind = 0x40200 + spellId + toKindBits(this.targetIndex);
					this.effectId = 53;
					// Spells 10-15 index monster arrays with targetIndex - 3, so the target must
					// be a monster.
					int curAmmo = this.ammo[this.targetIndex - 3];
					int newAmmo = curAmmo + (this.monsterTables[this.targetIndex - 3].defense / 2);

					// Capped at twice the defense. For example, defense 40 and current 70 give 70
					// + 20 = 90, which is capped to 80.
					if (newAmmo >= this.monsterTables[this.targetIndex - 3].defense * 2){
						newAmmo = this.monsterTables[this.targetIndex - 3].defense * 2;
					}

					// 255 stays fixed; any other value is capped at 254
					if (this.ammo[this.targetIndex - 3] != 255){
						if (newAmmo > 254){
							newAmmo = 254;
						}
					} else {
						newAmmo = 255;
					}

					this.ammo[this.targetIndex - 3] = newAmmo;
					this.message.setNumberArg(3, newAmmo - curAmmo);
					this.messages[1] = APP.getTextData().spellTexts[17];
				}
					break;
				case 11:
				case 12:
				case 13:
					// The heal is clamped to the monster's maxHp.
					this.hp[this.targetIndex - 3] += rollAbility(this.actorIndex, this.targetIndex);
					if (this.hp[this.targetIndex - 3] > this.monsterTables[this.targetIndex - 3].maxHp) {
						this.hp[this.targetIndex - 3] = this.monsterTables[this.targetIndex - 3].maxHp;
					}
					this.effectKind = 0x40200 + spellId + toKindBits(this.targetIndex);
					this.effectId = 52;
					this.messages[1] = APP.getTextData().spellTexts[39];
					break;
				case 15:
					if (this.hp[this.targetIndex - 3] > 0) {
						this.messages[1] = APP.getTextData().spellTexts[9];
					} else {
						this.effectKind = 0x40200 + spellId + toKindBits(this.targetIndex);
						this.effectId = 52;
						this.messages[1] = APP.getTextData().spellTexts[26];
						// Besides restoring hp, revival resets the monster's status flags. It also
						// takes the monster's exp and gold back off animationStep and escapeCount.
						this.damage = -this.monsterTables[this.targetIndex - 3].maxHp;
						this.ammo[this.targetIndex - 3] = this.monsterTables[this.targetIndex - 3].defense;
						this.counter[this.targetIndex - 3] = 0;
						this.canCallAlly[this.targetIndex - 3] = false;
						this.blocked[this.targetIndex - 3] = false;
						this.confused[this.targetIndex - 3] = false;
						this.asleep[this.targetIndex - 3] = false;
						this.actionCode[this.targetIndex - 3] = 17;
						this.animationStep -= this.monsterTables[this.targetIndex - 3].exp;
						this.escapeCount -= this.monsterTables[this.targetIndex - 3].gold;
					}
					break;
				default:
					break;
				}
			}

			this.state[0] = 200;
			// For the listed actions the button refresh waits until step 650; all others refresh
			// here and again at step 500.
			if ((action != 15) && ((((((action != 3) && (action != 4)) && (action != 11)) && (action != 263)) && (action != 262)) && (action != 10) && (action != 264))) {
				refreshCommandButtons();
			}
			break;
		case 200:
			if ((this.actionStep > 0) && (action != 13)){
				this.message.skipMode = true;
			}

			if (this.messages[0] != null){
				this.message.showText(this.messages[0]);
			}

			// On its first step action 261 goes through 300/310, which zero the caster's own hp
			// before the normal effect step.
			if ((this.actionStep == 0) && (action == 261)) {
				this.state[0] = 300;
			} else {
				this.state[0] = 400;
			}
			break;
		case 300:
			if (this.message.active){
				break;
			}
			this.hp[this.activeSlot] = 0;
			this.active3[this.activeSlot] = false;
			this.needsRefresh = true;
			this.game.sound.play(62, 5);
			this.message.appendText(APP.getTextData().battleTexts[0][84], true);
			this.state[0] = 310;
			break;
		case 310:
			if (this.message.active || this.game.sound.isPlaying()){
				break;
			}
			this.message.skipMode = true;
			this.message.showText(this.messages[0]);
			this.state[0] = 400;
			break;
		case 400:
			if (this.message.active || this.busyTimer != 0){
				break;
			}
			this.message.skipMode = false;
			beginEffect(this.effectKind);

			// Kinds in the 0x40000 group (monster heal and revive) play no sound here.
			if (((this.effectKind & 0xf0000) != 262144) && (this.effectId >= 0)){
				this.game.sound.play(this.effectId, 5);
			}

			this.state[0] = 500;
			break;
		case 500:
			if (this.busyTimer != 0) {
				break;
			}
			// Party damage is applied after the effect finishes. Monster damage waits until step
			// 700.
			if (this.targetIndex < 3){
				APP.getParty().applyDamage(this.targetIndex, this.damage);
			}
			if ((action != 15) && ((((((action != 3) && (action != 4)) && (action != 11)) && (action != 263)) && (action != 262)) && (action != 10) && (action != 264))) {
				refreshCommandButtons();
			}

			if (this.messages[1] != null){
				this.message.appendText(this.messages[1], true);
			}
			this.state[0] = 650;
			break;
		case 650:
			if (((action == 15) || (action == 3)) || (((action == 4) || (action == 11)) || (action == 263)) || ((action == 262) || (action == 10))){
				refreshCommandButtons();
			}
			this.state[0] = 700;
			break;
		case 700:
			if (this.message.active || this.game.sound.isPlaying()) {
				break;
			}
			if (this.targetIndex < 3) {
				if (APP.getParty().hp[this.targetIndex] <= 0){
					APP.getParty().hp[this.targetIndex] = 0;
					this.abilities[this.targetIndex] = 0;
					// Actions 260 and 261 never show the defeat text.
					if ((action != 260) && (action != 261)) {
						if (((action & 0xf00) == 256) || (action == 7) || (action == 8) || (action == 9)) {
							this.message.skipMode = true;
							if (this.messages[0] != null) {
								this.message.showText(this.messages[0]);
								this.message.update(false);
							}
							this.message.skipMode = false;
							this.message.appendText(APP.getTextData().battleTexts[0][3], true);
						} else {
							this.message.showText(APP.getTextData().battleTexts[0][3]);
						}
					}
				} else if ((action == 3) && (this.damage > 0)) {
					if (!APP.getParty().afflicted[this.targetIndex]){
						// Afflicts the target on one roll in four, and only when the hit did
						// damage.
						if ((this.game.nextRandom() & 3) == 3) {
							APP.getParty().afflicted[this.targetIndex] = true;
							this.message.showText(APP.getTextData().battleTexts[0][30]);
						}
					}
				} else if ((action == 4) && (this.damage > 0)) {
					if (this.game.nextRandom() < 24576) {
						if (this.charged[this.targetIndex] == 0) {
							this.charged[this.targetIndex] = 4;
							this.message.showText(APP.getTextData().battleTexts[0][73]);
						}
					}
				}

				refreshCommandButtons();
			} else {
				this.hp[this.targetIndex - 3] -= this.damage;
				if (this.hp[this.targetIndex - 3] <= 0) {
					this.hp[this.targetIndex - 3] = 0;
					this.active3[this.targetIndex - 3] = false;

					if (this.damage > 0){
						this.message.showText(APP.getTextData().battleTexts[0][4]);
					}

					this.message.statusChanged = true;
					this.needsRefresh = true;
				}

				// Negative damage revives the monster. For spell 15, hp 0 minus -maxHp leaves hp
				// at maxHp.
				if (this.damage < 0) {
					this.active3[this.targetIndex - 3] = true;
					this.message.statusChanged = true;
					this.needsRefresh = true;
				}
			}
			this.state[0] = 800;
			break;
		case 800:
			if (this.message.active){
				break;
			}
			this.actionStep+=1;
			// Action 13 always runs exactly two steps against targets[0], retargeting each time
			// that member is down.
			if (action == 13) {
				if (this.actionStep < 2){
					this.state[0] = 100;
				} else {
					this.state[0] = 999;
				}
			} else if (this.targets[this.actionStep] > 0){
				this.state[0] = 100;
			} else {
				this.state[0] = 999;
			}
			break;
		case 999:
			if (this.message.active){
				break;
			}
			// The MP cost is charged on every spell path that reaches this step, including the
			// blocked and too-little-MP exits, and it is clamped at 0. Monsters 80 and 81 never
			// pay.
			if (((action & 0xf00) == 256) || ((action & 0xf00) == 768)) {
				if ((this.monsterIds[this.activeSlot] != 80) && (this.monsterIds[this.activeSlot] != 81)) {
					this.mp[this.activeSlot] -= GameData.spellInfo[this.actionCode[this.activeSlot] & 0xff].mpCost;
				}
				if (this.mp[this.activeSlot] < 0){
					this.mp[this.activeSlot] = 0;
				}
			} else if (action == 6){
				this.active2[this.activeSlot] = 0;
			}

			result = true;
			break;
		}

		return result;
	}

	/**
	 * Uses the first slot 0-6 that is unused or has a dead monster, and fails with -1 if none
	 * exists or pickRandomSlot returns 0. The actor must be a monster, because its card slot is
	 * copied.
	 */
	public int summonMonster() {
		int slot = -1;
		int candidate = 0;

		for (int group = 0; group < 7; group++) {
			if (this.active2[group] == 0) {
				slot = group;
				break;
			} else if (this.hp[group] <= 0) {
				slot = group;
				break;
			}
		}

		if (slot != -1) {
			candidate = pickRandomSlot(slot);
		}

		if ((slot != -1) && (candidate != 0)) {
			int nx;

			this.active2[slot] = 1;
			this.actionCode[slot] = 17;
			this.counter[slot] = 0;
			this.canCallAlly[slot] = false;
			this.blocked[slot] = false;
			this.confused[slot] = false;
			this.asleep[slot] = false;
			this.active3[slot] = true;
			this.enemyDamaged[slot] = false;
			this.chargeTurns[slot] = 0;
			this.enemyExp[slot] = -1;
			this.cardSlots[slot] = this.cardSlots[this.actorIndex - 3];

			this.monsterIds[slot] = this.baseMonsterIds[this.cardSlots[slot]];
			this.enemyAttack[slot] = this.kinds[this.cardSlots[slot]];

			// step the value until no living monster of the same kind shares it (modulo 26)
			if (this.enemyAttack[slot] >= 26) {
				for (int idx = 0; idx < 7; idx++) {
					if (this.active2[idx] != 0 && this.hp[idx] > 0) {
						if (this.monsterIds[idx] == this.monsterIds[slot]) {
							if (this.enemyAttack[idx] % 26 == this.enemyAttack[slot] % 26) {
								this.enemyAttack[slot] += 1;
								// After each bump the scan starts over, so the new value is
								// checked against every living monster again.
								idx = 0;
							}
						}
					}
				}
			}

			// Stores value + 1 for matching base kinds so the next summon of that kind starts past
			// it.
			for (nx = 0; nx < 3; nx++) {
				if (this.baseMonsterIds[nx] == this.monsterIds[slot]) {
					this.kinds[nx] = this.enemyAttack[slot] + 1;
				}
			}

			this.monsterTables[slot] = new GameData.MonsterTable(GameData.monsters[this.monsterIds[slot]]);

			this.hp[slot] = this.monsterTables[slot].maxHp;
			this.mp[slot] = this.monsterTables[slot].maxMp;
			this.ammo[slot] = this.monsterTables[slot].defense;

			// Scales hp to 80-100% of max. For example, maxHp 50 and a roll of 13 give 87%, so 43.
			int adjust = 100 - (this.game.nextRandom() % 21);
			this.hp[slot] = ((adjust * this.hp[slot]) / 100);

			this.posX[slot] = candidate;
			nx = enemyStatTable[this.monsterIds[slot]][1] - enemyStatTable[this.monsterIds[slot]][3] + 134;
			this.anchorX[slot] = nx;
			return slot;
		} else {
			return -1;
		}
	}

	public void resetControl(int ctlId) {
		this.buttons2[ctlId].setTouchEnabled(true);
		this.buttons2[ctlId].setVisible(true);
		this.buttons2[ctlId].getContentView().setTouchEnabled(true);
		this.buttons2[ctlId].getContentView().setVisible(true);
		this.buttons2[ctlId].getContentView().resetScroll();
		this.buttons2[ctlId].getContentView().setHighlighted(false);
	}

	/**
	 * Returns 2 when active monsters come from more than one card slot, 1 when several share one
	 * slot, and 0 when at most one is active.
	 */
	public int countActiveGroups() {
		int disabled = -1;
		int cnt = 0;

		for (int g = 0; g < 7; g++) {
			if (this.active2[g] != 0) {
				if (disabled == -1) {
					disabled = this.cardSlots[g];
				} else if (disabled != this.cardSlots[g]) {
					return 2;
				}
				cnt++;
			}
		}

		if (cnt > 1) {
			return 1;
		}
		return 0;
	}

	/**
	 * Only menus 0 and 1 are laid out, bottom-anchored above bottomMargin; it does nothing when
	 * scrollView is null.
	 */
	public void layoutMenu(int menuId) {
		if (this.scrollView != null) {
			switch (menuId) {
			case 0:
				this.scrollView.setSize(320.0F, APP.getLayout().menuHeight);
				this.scrollView.setPosition(0.0F, APP.getLayout().screenHeight - this.scrollView.getSize().height
						- APP.getLayout().bottomMargin);
				break;
			case 1:
				this.scrollView.setSize(320.0F, APP.getLayout().menuHeightTall);
				this.scrollView.setPosition(0.0F, APP.getLayout().screenHeight - this.scrollView.getSize().height
						- APP.getLayout().bottomMargin);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The target must be a monster. Returns 2 when a blocked2 party actor wins a coin flip, 1 when
	 * an unconfused monster with counter 0 or less passes its dodge roll, and 0 for a normal hit.
	 */
	public int chooseMonsterAction() {
		int action = 0;
		int mon = this.targetIndex - 3;

		if ((this.actorIndex < 3) && (this.blocked2[this.actorIndex]) && ((this.game.nextRandom() & 1) == 1)) {
			action = 2;
		} else if ((this.counter[mon] <= 0) && (!this.confused[mon])
				&& (this.game.nextRandom() < (this.monsterTables[mon].dodgeRate * 1024))) {
			action = 1;
		}
		return action;
	}

	public void setMessageText(int cmdId) {
		switch (cmdId) {
		case 0: {
			String name = APP.getParty().names[this.actorIndex];

			this.emptyView.setTextAlign(2);
			this.emptyView.setSize(114.0F, 30.0F);

			this.emptyView.setPosition(2.0F, this.scrollView.getFrame().height
					- this.emptyView.getSize().height - 4.0F);

			this.emptyView.setText(name);

			APP.applyStyle(1, this.emptyView);

			// 320 - 236 = 84. The name fills 2-116, command 0 fills 116-200, and command 1 fills
			// 202-316.
			float width = 320.0F - (228.0F + 4.0F * 2.0F);
			commandViews[0].setPosition(2.0F + 114.0F, 0.0F);
			commandViews[0].setSize(width, 30.0F);
			commandViews[1].setPosition(2.0F + (width + (114.0F + 2.0F)), 0.0F);
			commandViews[1].setSize(114.0F, 30.0F);

			for (int loop = 0; loop < commandViews.length; loop++) {
				commandViews[loop].detach();
				this.emptyView.addChild(commandViews[loop]);
			}
		}
			break;
		case 1: {
			String name = APP.getParty().names[this.actorIndex];
			this.emptyView.setText(name);
			this.emptyView.show();
			break;
		}
		case 2:
			this.emptyView.hide();
			break;
		default:
			break;
		}
	}

	/**
	 * The actor must be a monster. Returns 2 for a confused miss on a coin flip, and 1 for an
	 * evade, which a charged target never gets. Equipment 20 adds a one-in-eight check before the
	 * base roll below 1024.
	 */
	public int chooseAttackAction() {
		int action = 0;
		int monsterSlot = this.actorIndex - 3;

		if ((this.confused[monsterSlot]) && ((this.game.nextRandom() & 1) == 1)) {
			action = 2;
		} else if (this.charged[this.targetIndex] <= 0) {
			if ((APP.getParty().hasEquipment(this.targetIndex, 20))
					&& (((this.game.nextRandom() & 7) == 1))) {
				action = 1;
			} else if (this.game.nextRandom() < 1024) {
				action = 1;
			}
		}
		return action;
	}

	/**
	 * Any existing control in the slot is released before it is replaced.
	 */
	public void createControl(int ctlId) {
		if (this.buttons2[ctlId] != null) {
			SLFunc.consume(this.buttons2[ctlId]);
			this.buttons2[ctlId] = null;
		}

		this.buttons2[ctlId] = new CCtrlView();
		this.buttons2[ctlId].setScrollEnabled(false);
	}
}
