package com.valvirio.android_googleplay.dq2_gp;

/**
 * Battle runs turn actions as small state machines. Each run* method is called repeatedly,
 * advances state[0] by at most one step, and returns true once the action has finished. Enemy
 * slots are numbered from 3 upward.
 */
public class Battle extends SLObject {
    // Chance thresholds out of 65536, indexed by level (capped at 3).
    private static final int[] bitFlags = {0x10000, 0xC000, 0x8000, 0x4000};
    public int actorIndex;
    // Target slot; enemies start at slot 3, so enemy arrays are indexed with targetIndex - 3.
    public int targetIndex;
    public int row;
    public int actionStep;
    public CCtrlView ctrlView;
    public CUIView commandView;
    public boolean actionDone;
    public int countdownFrames;
    public CUIImageView arrowImageView;
    public Dq2 game;
    public Message message;
    public SLImage[] images;
    public int[] actionFlags;
    public int[] animFrameCounts;
    public int[] state;
    public boolean[] acted3;
    public int[] actionCodes;
    public int[] slotParams;
    public String[] messages;
    public int[] targets;
    public int[] cardSlots;
    public int[] monsterIds;
    public int[] active2;
    public int[] hp;
    public boolean[] confused;
    public boolean[] asleep;
    public boolean[] active3;
    public GameData.MonsterTable[] monsterTables;
    public int[] charged;
    public int[] abilities;
    public int[] gauges;
    public boolean[] acted;
    public boolean[] blocked2;
    public boolean[] acted2;
    public CCtrlView[] buttons2;
    public boolean[] buttonVisible;
    public SLImage background;
    public boolean needsRefresh;
    public int phase;
    public int lastResult;
    public int damage;
    public int actionCode2;
    public int busyTimer;
    public int effectId;
    public int fadeFrames;
    public boolean active;
    public CUIView scrollView;
    public SLBitmap shadowBitmap;
    public SLBitmap bitmapB;

    /**
     * When true, this shows a single centred button in slot 9, moves the scroll view back to the
     * start and locks the command view. When false, it clears the count labels, hides both panels
     * and unlocks the command view.
     */
    public void setMessageWindow(boolean isVisible) {
        if (isVisible) {
            // The button is 1.5 button-heights tall. With buttonHeight 40, it is 60 high and its
            // top sits at screenHeight/2 - 30.
            float msgHeight = (float) ((APP.layout().buttonHeight * 1.5f));
            createControl(9);
            // The control is created, set up and reset before it is added to the scroll view, so
            // it is added in its initial state.
            buttons2[9].setup(2, (float) ((160.0f - (APP.layout().buttonWidth / 2f))), (float) (((APP.layout().screenHeight / 2f) - (msgHeight / 2f))), (float) (APP.layout().buttonWidth), (float) (msgHeight), "\u3053\u308c\u3067\u305f\u305f\u304b\u3046!", 1);
            resetControl(9);
            buttonVisible[9] = true;
            scrollView.addControl(buttons2[9]);
            APP.setLayer(0, scrollView);
            scrollView.scrollTo(1, 0f, 0);
            scrollView.setFocus(0);
            setCommandPanel(true);
            // Locked only after setCommandPanel(true), so the panel shown here cannot take input
            // until the false branch unlocks it.
            commandView.lock();
        } else {
            clearCountLabels();
            setCommandPanel(false);
            showCommandMenu(false, true);
            commandView.unlock();
        }
    }

    /**
     * Monster attack sequence: 0 reset, 10 pick target and roll, 100-130 message and effects, 700
     * apply damage, 800 repeat or finish, 999 done. States that wait on message.busy or busyTimer
     * stay put until these clear.
     */
    public boolean runMonsterAttack() {
        switch (state[0]) {
            case 0: {
                damage = 0;
                messages[0] = null;
                messages[1] = null;
                actionCode2 = 0;
                state[0] = 10;
                break;
            }

            case 10: {
                if (message.busy) {
                    break;
                }

                // Row is the target's kind bits minus the 3 party slots, clamped to 0..3.
                row = getKindBits(abilities[actorIndex]) - 3;
                if (row < 0) {
                    row = 0;
                }
                if (row >= 3) {
                    row = 3;
                }

                // Prefer the healthiest enemy in the row that this hit would finish off.
                int target = -1;
                int targetHp = 0;
                for (int enemy = 0; enemy < 7; enemy++) {
                    if (active2[enemy] != 0 && hp[enemy] > 0 && row == cardSlots[enemy]) {
                        // This probe overwrites damage for every candidate. The real damage is
                        // computed again after the target is fixed.
                        damage = calcDamage(actorIndex, enemy + 3, 0);
                        // Strict ">" keeps the first enemy found when two would both die and have
                        // equal hp.
                        if (hp[enemy] - damage <= 0 && hp[enemy] > targetHp) {
                            target = enemy;
                            targetHp = hp[enemy];
                        }
                    }
                }

                // Otherwise the weakest enemy in the row.
                if (target == -1) {
                    // 99999 acts as "no candidate yet" and must stay above any enemy hp.
                    int lowestHp = 99999;
                    for (int enemy = 0; enemy < 7; enemy++) {
                        if (active2[enemy] != 0 && hp[enemy] > 0 && row == cardSlots[enemy] && hp[enemy] < lowestHp) {
                            target = enemy;
                            lowestHp = hp[enemy];
                        }
                    }
                }

                // Otherwise any living enemy at random.
                if (target == -1) {
                    // Walks only the living enemies and counts down to the chosen one. With 3
                    // alive and random % 3 == 1, the second living enemy is picked.
                    int random = game.nextRandom() % countInRow(-1);
                    for (int enemy = 0; enemy < 7; enemy++) {
                        if (active2[enemy] != 0 && hp[enemy] > 0) {
                            if (random == 0) {
                                target = enemy;
                            }
                            random--;
                        }
                    }
                }

                // For command 14, every step after the first keeps the previous target while it is
                // still alive, overriding the choice above.
                if (APP.party().getCommand(actorIndex, 0) == 14 && actionStep > 0 && active2[targetIndex - 3] != 0 && hp[targetIndex - 3] > 0) {
                    target = targetIndex - 3;
                }

                targetIndex = target + 3;
                message.setBufferText(1, getUnitName(targetIndex));
                // Bit 0x40000 marks this code type. The sound check in runSkillAction masks with
                // 0xF0000 and plays no sound for codes of this type.
                actionCode2 = APP.party().getCommand(actorIndex, 0) + 262144 + toKindBits(targetIndex);
                // -1 means no damage roll was made. The hit sound and effect at state 120 run only
                // when damage is positive.
                damage = -1;
                // On the 0..65535 scale of rollChance, 2048 gives a 1-in-32 chance of the special
                // hit.
                if (game.nextRandom() < 2048) {
                    messages[0] = APP.text().battleLines[0][14];
                    damage = calcDamage(actorIndex, targetIndex, 1);
                    messages[1] = APP.text().battleLines[0][0];
                } else {
                    messages[0] = APP.text().battleLines[0][10];
                    int monsterAction = chooseMonsterAction();
                    if (monsterAction == 1) {
                        messages[1] = APP.text().battleLines[0][70];
                    } else if (monsterAction == 2) {
                        messages[1] = APP.text().battleLines[0][11];
                    } else {
                        damage = calcDamage(actorIndex, targetIndex, 0);
                        messages[1] = APP.text().battleLines[0][0];
                    }
                }

                message.setBufferNumber(3, damage);
                // A roll of exactly zero replaces the hit line with the no-damage line.
                if (damage == 0) {
                    messages[1] = APP.text().battleLines[0][69];
                }

                state[0] = 100;
                break;
            }

            case 100:
                if (messages[0] != null) {
                    message.show(messages[0]);
                }
                state[0] = 110;
                break;

            case 110:
                if (message.busy) {
                    break;
                }
                beginEffect(actionCode2);
                state[0] = 120;
                break;

            case 120:
                if (busyTimer != 0) {
                    break;
                }
                if (damage > 0) {
                    game.sound.play(39, 5);
                    beginEffect(0x20000 + toKindBits(targetIndex));
                }
                state[0] = 130;
                break;

            case 130:
                if (busyTimer != 0) {
                    break;
                }
                if (messages[1] != null) {
                    message.showNext(messages[1], true);
                }
                state[0] = 700;
                break;

            case 700:
                if (message.busy) {
                    break;
                }
                // Hp is clamped at 0. A defeated enemy is dropped from active3, announced, and the
                // view is flagged for refresh.
                hp[targetIndex - 3] = hp[targetIndex - 3] - damage;
                if (hp[targetIndex - 3] <= 0) {
                    hp[targetIndex - 3] = 0;
                    active3[targetIndex - 3] = false;
                    message.show(APP.text().battleLines[0][4]);
                    needsRefresh = true;
                    trackEquipChange(targetIndex);
                }
                state[0] = 800;
                break;

            case 800:
                if (message.busy) {
                    break;
                }
                // actionStep counts completed strikes. The battle ends early once no enemy is left
                // alive.
                actionStep++;
                if (countInRow(-1) == 0) {
                    state[0] = 999;
                } else if (APP.party().getCommand(actorIndex, 0) == 14 && actionStep < 2) {
                    state[0] = 10;
                } else {
                    state[0] = 999;
                }
                break;

            case 999:
                return true;
        }

        return false;
    }

    // Counts living enemies in the given row; -1 counts all rows.
    public int countInRow(int targetRow) {
        int count = 0;
        for (int enemy = 0; enemy < 7; enemy++) {
            if (active2[enemy] != 0 && hp[enemy] > 0 && (targetRow == cardSlots[enemy] || targetRow == -1)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The parameter means hidden: true disables and hides the control and shows arrow frame 1.
     */
    public void setCtrlVisible(boolean isHidden) {
        ctrlView.setEnabled(!isHidden);
        ctrlView.setHidden(isHidden);
        arrowImageView.getSprite().setFrame(isHidden ? 1 : 0);
    }

    /**
     * Shows the opening line, then branches on canEscape(countdownFrames). On success it sets
     * actionDone. On failure it shows a second line and increments countdownFrames, so the next
     * attempt passes a higher count.
     */
    public boolean runEncounterStart() {
        boolean done = false;
        if (state[0] == 0) {
            if (APP.party().memberCount() <= 1) {
                message.show(APP.text().battleLines[0][39]);
            } else {
                message.show(APP.text().battleLines[0][40]);
            }
            if (canEscape(countdownFrames)) {
                state[0] = 100;
            } else {
                state[0] = 200;
            }
        } else if (state[0] == 100 && !message.busy) {
            message.showNext("[wait:1000]", true);
            state[0] = 110;
        } else if (state[0] == 110 && !message.busy) {
            actionDone = true;
            done = true;
        } else if (state[0] == 200 && !message.busy) {
            message.showNext(APP.text().battleLines[0][41], true);
            state[0] = 210;
        } else if (state[0] == 210 && !message.busy) {
            actionDone = false;
            countdownFrames++;
            done = true;
        }
        return done;
    }

    /**
     * Shows the defend line, then marks the actor in acted2 once the message has finished.
     */
    public boolean runDefend() {
        boolean done = false;
        if (state[0] == 0) {
            message.show(APP.text().battleLines[0][16]);
            state[0] = 10;
        } else if (state[0] == 10 && !message.busy) {
            acted2[actorIndex] = true;
            done = true;
        }
        return done;
    }

    /**
     * Levels above 3 use the level-3 threshold. Level 0 (0x10000) always succeeds on a 16-bit
     * roll. Levels 1, 2 and 3 succeed 3/4, 1/2 and 1/4 of the time.
     */
    public boolean rollChance(int i) {
        if (i > 3) {
            i = 3;
        }
        return game.nextRandom() < bitFlags[i];
    }

    /**
     * Item/skill use. State 0 builds the list of targets. States 100-800 then run once per entry,
     * and actionStep indexes the current target.
     */
    public boolean runSkillAction() {
        boolean done = false;
        if (state[0] == 0) {
            // The slot comes from the low byte of the ability, and the item id from the low byte
            // of that item slot.
            int slot = abilities[actorIndex] & 255;
            actionCodes[4] = APP.party().itemSlots[actorIndex][slot] & 255;
            // -1 ends the target list. At most 7 enemies are ever added to the 10 entries, so a -1
            // always follows the last target.
            for (int i2 = 0; i2 < 10; i2++) {
                targets[i2] = -1;
            }
            // Flag bits choose the targeting: 0x2000 one row, 0x1000 every enemy, 0x4000 the
            // chosen unit, otherwise the user.
            if ((GameData.itemData[actionCodes[4]].flags & 0x2000) == 8192) {
                // Targets one row of enemies.
                row = getKindBits(abilities[actorIndex]) - 3;
                if (row < 0) {
                    row = 0;
                }
                if (row >= 3) {
                    row = 3;
                }
                // If the chosen row is empty, a random non-empty row is picked instead, using the
                // same count-down walk as the monster target pick.
                if (countInRow(row) == 0) {
                    int rowCount = 0;
                    for (int r = 0; r < 3; r++) {
                        if (countInRow(r) != 0) {
                            rowCount++;
                        }
                    }
                    int pick = game.nextRandom() % rowCount;
                    for (int r = 0; r < 3; r++) {
                        if (countInRow(r) != 0) {
                            if (pick == 0) {
                                row = r;
                            }
                            pick--;
                        }
                    }
                }
                if (actionCodes[4] == 38) {
                    // A single random enemy of the row.
                    int pick = game.nextRandom() % countInRow(row);
                    for (int enemy = 0; enemy < 7; enemy++) {
                        if (active2[enemy] != 0 && hp[enemy] > 0 && cardSlots[enemy] == row) {
                            if (pick == 0) {
                                targets[0] = enemy + 3;
                            }
                            pick--;
                        }
                    }
                } else {
                    // Adds every living enemy in the row, in slot order.
                    int count = 0;
                    for (int enemy = 0; enemy < 7; enemy++) {
                        if (active2[enemy] != 0 && hp[enemy] > 0 && cardSlots[enemy] == row) {
                            targets[count] = enemy + 3;
                            count++;
                        }
                    }
                }
            } else if ((GameData.itemData[actionCodes[4]].flags & 0x1000) == 4096) {
                // Targets every enemy, row by row.
                int count = 0;
                for (int r = 0; r < 3; r++) {
                    for (int enemy = 0; enemy < 7; enemy++) {
                        if (active2[enemy] != 0 && hp[enemy] > 0 && cardSlots[enemy] == r) {
                            targets[count] = enemy + 3;
                            count++;
                        }
                    }
                }
            } else if ((GameData.itemData[actionCodes[4]].flags & 0x4000) == 16384) {
                int target = getKindBits(abilities[actorIndex]);
                targets[0] = target;
            } else {
                // With none of the flags set, the item targets its own user, a party slot below 3.
                targets[0] = actorIndex;
            }
            actionStep = 0;
            state[0] = 100;
            done = false;
        } else if (state[0] == 100 && !message.busy) {
            // Default phrases: buf 15 takes actionCodes[0] and buf 14 takes actionCodes[1].
            // actionCodes[2] is an optional extra line (-1 for none), and actionCodes[4] holds the
            // item id.
            message.keepText = false;
            damage = 0;
            messages[0] = "[buf:15][key]";
            messages[1] = "[buf:14][key]";
            actionCodes[0] = 19;
            actionCodes[2] = -1;
            actionCodes[1] = 57;
            actionCode2 = 0;
            effectId = -1;
            active = true;
            targetIndex = targets[actionStep];
            message.setBufferText(1, getUnitName(targetIndex));
            message.setBufferText(2, APP.text().items[actionCodes[4]].name);
            int slot = abilities[actorIndex] & 255;
            switch (actionCodes[4]) {
                case 4:
                    actionCodes[0] = 22;
                    actionCodes[2] = 66;
                    // Damage is 10..17. A sleeping target takes half, rounded down, so 17 becomes
                    // 8.
                    damage = (game.nextRandom() % 8) + 10;
                    if (asleep[targetIndex - 3]) {
                        damage /= 2;
                    }
                    // resist[0] is the percent chance to land the hit. A 0..99 roll at or above it
                    // cancels the damage, so resist[0] = 60 hits 60% of the time.
                    if (game.nextRandom() % 100 >= monsterTables[targetIndex - 3].resist[0]) {
                        damage = 0;
                    }
                    if (damage != 0) {
                        actionCode2 = 131072 + toKindBits(targetIndex);
                        effectId = 39;
                        message.setBufferNumber(3, damage);
                        messages[1] = APP.text().effectLines[2];
                        break;
                    }
                    messages[1] = APP.text().effectLines[3];
                    active = false;
                    break;
                case 7:
                    actionCodes[0] = 22;
                    actionCodes[2] = 67;
                    damage = (game.nextRandom() % 25) + 12;
                    if (asleep[targetIndex - 3]) {
                        damage /= 2;
                    }
                    if (game.nextRandom() % 100 >= monsterTables[targetIndex - 3].resist[0]) {
                        damage = 0;
                    }
                    if (damage != 0) {
                        actionCode2 = 131072 + toKindBits(targetIndex);
                        effectId = 39;
                        message.setBufferNumber(3, damage);
                        messages[1] = APP.text().effectLines[2];
                        break;
                    }
                    messages[1] = APP.text().effectLines[3];
                    break;
                case 13:
                    actionCodes[0] = 28;
                    actionCodes[2] = 68;
                    // resist[4] likewise gives the percent chance that the confusion takes hold.
                    if (game.nextRandom() % 100 < monsterTables[targetIndex - 3].resist[4]) {
                        actionCode2 = 262664 + toKindBits(targetIndex);
                        effectId = 59;
                        active = false;
                        confused[targetIndex - 3] = true;
                        messages[1] = APP.text().effectLines[15];
                        break;
                    }
                    messages[1] = APP.text().effectLines[3];
                    break;
                case 15:
                    actionCodes[0] = 22;
                    actionCodes[2] = 69;
                    damage = (game.nextRandom() % 25) + 12;
                    if (asleep[targetIndex - 3]) {
                        damage /= 2;
                    }
                    if (game.nextRandom() % 100 >= monsterTables[targetIndex - 3].resist[0]) {
                        damage = 0;
                    }
                    if (damage != 0) {
                        actionCode2 = 131072 + toKindBits(targetIndex);
                        effectId = 39;
                        message.setBufferNumber(3, damage);
                        messages[1] = APP.text().effectLines[2];
                        break;
                    }
                    messages[1] = APP.text().effectLines[3];
                    active = false;
                    break;
                case 30: {
                    actionCodes[0] = 28;
                    // Heals 85..100. Here targetIndex is a party slot. The resulting hp is shown,
                    // with a different line once hp has reached its maximum.
                    int healAmount = (game.nextRandom() % 16) + 85;
                    APP.party().heal(targetIndex, healAmount);
                    effectId = 52;
                    message.setBufferNumber(3, APP.party().hp[targetIndex]);
                    if (APP.party().hp[targetIndex] == APP.party().maxHp[targetIndex]) {
                        messages[1] = APP.text().effectLines[30];
                        break;
                    }
                    messages[1] = APP.text().effectLines[18];
                    break;
                }
                case 36:
                    actionCodes[0] = 20;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) >= 0) {
                        effectId = 52;
                        if (APP.party().hp[targetIndex] != APP.party().maxHp[targetIndex]) {
                            messages[1] = APP.text().effectLines[18];
                            break;
                        }
                        messages[1] = APP.text().effectLines[30];
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                case 37:
                    actionCodes[0] = 20;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) > 0) {
                        effectId = 52;
                        actionCodes[1] = 59;
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                case 38: {
                    actionCodes[0] = 21;
                    // Only these monster kinds are hurt by this item.
                    int monsterId = monsterIds[targetIndex - 3];
                    if (monsterId == 6 || monsterId == 17 || monsterId == 28 || monsterId == 31 || monsterId == 36 || monsterId == 41 || monsterId == 44 || monsterId == 54 || monsterId == 56 || monsterId == 66) {
                        damage = (game.nextRandom() % 6) + 10;
                        actionCode2 = 131072 + toKindBits(targetIndex);
                        effectId = 39;
                        message.setBufferNumber(3, damage);
                        messages[1] = APP.text().effectLines[2];
                    } else {
                        messages[1] = APP.text().effectLines[3];
                        active = false;
                    }
                    // The item is used up whether or not the target was one of the listed kinds.
                    APP.party().useItem(actorIndex, slot, true);
                    break;
                }
                case 39:
                    actionCodes[0] = 3;
                    actionCodes[1] = 52;
                    break;
                case 40:
                case 45: {
                    int result = Window.useTile(actorIndex, -1, slot, message, game);
                    if (result == 0) {
                        actionCodes[0] = 5;
                    } else if (result == 1) {
                        actionCodes[0] = 23;
                    } else if (result == 2) {
                        actionCodes[0] = 51;
                    }
                    messages[1] = null;
                    break;
                }
                case 41:
                    actionCodes[0] = 25;
                    actionCodes[1] = 60;
                    break;
                case 42: {
                    actionCodes[0] = 26;
                    int result = Window.useTile(actorIndex, -1, slot, message, game);
                    if (result == 0) {
                        actionCodes[1] = 57;
                        break;
                    } else if (result == -1) {
                        actionCodes[1] = 64;
                        break;
                    } else {
                        actionCodes[1] = 38;
                        APP.flags().set(3, APP.party().memberIds[targetIndex]);
                        break;
                    }
                }
                case 43:
                    actionCodes[0] = 25;
                    actionCodes[1] = 61;
                    break;
                case 44:
                    actionCodes[0] = 32;
                    actionCodes[1] = 57;
                    break;
                case 46:
                    actionCodes[0] = 27;
                    actionCodes[1] = 65;
                    break;
                case 47:
                case 48:
                    actionCodes[0] = 28;
                    actionCodes[1] = 57;
                    break;
                case 49:
                case 50:
                case 51:
                case 52:
                    actionCodes[0] = 20;
                    actionCodes[1] = 57;
                    break;
                case 53:
                    actionCodes[0] = 29;
                    actionCodes[1] = 41;
                    break;
                case 54:
                    actionCodes[0] = 30;
                    actionCodes[1] = 57;
                    break;
                case 55:
                    actionCodes[0] = 12;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) != 0) {
                        actionCodes[1] = 42;
                        effectId = 52;
                        APP.party().statusFlags[targetIndex] = false;
                        // Clears the status flag and resets this member's charge, gauge and turn
                        // flags to their starting values.
                        charged[targetIndex] = APP.party().baseStats[targetIndex];
                        gauges[targetIndex] = 0;
                        acted[targetIndex] = false;
                        blocked2[targetIndex] = false;
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                case 56:
                case 57:
                    actionCodes[0] = 31;
                    actionCodes[1] = 62;
                    break;
                case 58:
                    actionCodes[0] = 25;
                    actionCodes[1] = 63;
                    break;
                case 59: {
                    int result = Window.useTile(actorIndex, -1, slot, message, game);
                    if (result == 2) {
                        actionCodes[0] = 23;
                        actionCodes[1] = 50;
                    } else if (result == 1) {
                        actionCodes[0] = 51;
                        messages[1] = null;
                    }
                    break;
                }
                case 60:
                    actionCodes[0] = 28;
                    actionCodes[1] = 58;
                    break;
                case 61:
                    actionCodes[0] = 20;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) >= 0) {
                        actionCodes[1] = 45;
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                case 62:
                    actionCodes[0] = 20;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) >= 0) {
                        actionCodes[1] = 46;
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                case 63:
                    actionCodes[0] = 20;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) >= 0) {
                        actionCodes[1] = 47;
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                case 64:
                    actionCodes[0] = 20;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) >= 0) {
                        actionCodes[1] = 48;
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                case 65: {
                    actionCodes[0] = 20;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) >= 0) {
                        actionCodes[1] = 49;
                        // Raises charge by 4, capped at 255, so 253 becomes 255.
                        int value = charged[targetIndex] + 4;
                        if (value > 255) {
                            value = 255;
                        }
                        charged[targetIndex] = value;
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                }
                case 66:
                    actionCodes[0] = 20;
                    actionCodes[1] = 57;
                    break;
                default:
                    break;
            }
            // Negative codes mean no phrase, and the buffer keeps its previous text.
            if (actionCodes[0] >= 0) {
                message.setBufferText(15, APP.text().phrases[actionCodes[0]]);
            }
            if (actionCodes[1] >= 0) {
                message.setBufferText(14, APP.text().phrases[actionCodes[1]]);
            }
            // Only the first target shows the opening messages. Later targets go straight to the
            // per-target result at 400.
            if (actionStep == 0) {
                state[0] = 200;
            } else {
                state[0] = 400;
            }
        } else if (state[0] == 200) {
            if (messages[0] != null) {
                message.show(messages[0]);
            }
            if (actionCodes[2] >= 0) {
                state[0] = 210;
            } else {
                state[0] = 300;
            }
        } else if (state[0] == 210 && !message.busy) {
            message.setBufferText(13, APP.text().phrases[actionCodes[2]]);
            message.showNext("[buf:13][key]", true);
            state[0] = 300;
        } else if (state[0] == 300 && !message.busy) {
            fadeFrames = 0;
            // Items 4, 7, 15 and 38 play their animation on every target in turn, with fadeFrames
            // as the index into targets, before any result is shown.
            if (actionCodes[4] == 4) {
                actionCodes[3] = 262656;
                state[0] = 310;
            } else if (actionCodes[4] == 15 || actionCodes[4] == 7) {
                actionCodes[3] = 262401;
                state[0] = 310;
            } else if (actionCodes[4] == 38) {
                actionCodes[3] = 262400;
                state[0] = 310;
            } else {
                state[0] = 400;
            }
        } else if (state[0] == 310) {
            // Keep the chosen effect id across the per-target animation.
            int savedEffect = effectId;
            beginEffect(actionCodes[3] + toKindBits(targets[fadeFrames]));
            effectId = savedEffect;
            state[0] = 320;
        } else if (state[0] == 320 && busyTimer == 0) {
            // Loops back to 310 until the -1 end marker is reached.
            fadeFrames++;
            if (targets[fadeFrames] >= 0) {
                state[0] = 310;
            } else {
                state[0] = 400;
            }
        } else if (state[0] == 400 && busyTimer == 0) {
            if (actionCodes[2] >= 0) {
                message.show(APP.text().phrases[actionCodes[0]]);
            }
            state[0] = 410;
        } else if (state[0] == 410 && !message.busy) {
            targetIndex = targets[actionStep];
            beginEffect(actionCode2);
            // No sound plays for codes in the 0x40000 group, which includes the confusion code
            // 262664, or when no sound was chosen.
            if ((actionCode2 & 983040) != 262144 && effectId >= 0) {
                game.sound.play(effectId, 5);
            }
            state[0] = 500;
        } else if (state[0] == 500 && busyTimer == 0) {
            refreshCommandButtons();
            if (messages[1] != null) {
                message.showNext(messages[1], true);
            }
            state[0] = 700;
        } else if (state[0] == 700 && !message.busy && (!active || !game.sound.isPlaying())) {
            // Only enemy slots (3 and up) lose hp here. Party targets were changed directly in
            // state 100.
            if (targetIndex >= 3) {
                hp[targetIndex - 3] = hp[targetIndex - 3] - damage;
                if (hp[targetIndex - 3] <= 0) {
                    hp[targetIndex - 3] = 0;
                    active3[targetIndex - 3] = false;
                    message.keepText = true;
                    if (messages[0] != null) {
                        message.show(messages[0]);
                        message.refresh(false);
                    }
                    message.keepText = false;
                    message.showNext(APP.text().effectLines[31], true);
                    needsRefresh = true;
                    trackEquipChange(targetIndex);
                }
            }
            state[0] = 800;
        } else if (state[0] == 800 && !message.busy) {
            actionStep++;
            // Multi-target lists hold only enemy slots, so the -1 end marker or a party slot ends
            // the loop.
            if (targets[actionStep] > 0) {
                message.keepText = true;
                // keepText stays set, so this target's text carries into the next target's pass
                // through states 100 and 400.
                message.show(messages[0]);
                state[0] = 100;
            } else {
                state[0] = 999;
            }
        } else if (state[0] == 999) {
            done = !message.busy ? true : false;
        }
        return done;
    }
}
