package com.valvirio.android_googleplay.dq2_gp;

/**
 * Drives one battle round in two halves: updateState collects a party member's command as a packed
 * action code, and advanceTurn carries out that member's chosen action. actionFlags[0] is the
 * phase of the running step and actionFlags[1] its sub-step. Both methods are called repeatedly
 * and advance one phase per call.
 */
public class Battle extends SLObject
{
    public CUIImageView arrowImageView;
    public int[] attackFlags;
    public int[] availableSlots;
    public SLImage background;
    public int busyTimer;
    public int[] cardSlots;
    public CUIView[] commandViews;
    public CCtrlView ctrlView;
    public int currentCode;
    public String currentMessage;
    public int currentSlot;
    public Dq2 game;
    public SLImage[] images;
    public int[] kinds;
    public Message message;
    public CCtrlView[] buttons;
    public CCtrlView[] buttons2;
    public boolean[] defending;
    public CUIView infoBar;
    public CUIView scrollView;
    public int scrollOffset;
    public int hoveredIndex;
    public boolean active;
    public int[] actionCodes;
    public int[] actionFlags;
    public boolean[] acted3;
    public int actorIndex;
    public int actionStep;
    public SLBitmap shadowBitmap;
    public SLBitmap bitmapB;
    public int[] offsetsB;
    public int[] frameIndexes;
    public int effectId;
    public boolean needsRefresh;
    public int[] groupMonsters;
    public int[] enemyAttack;
    public int animId;
    public int damageSum;
    public int[] abilities;
    public int[] animFrameCounts;
    public int fadeFrames;
    public String[] enemyNames;
    public int effectPower;
    public int[] charged;
    public int[] state;
    public int selectedIndex;
    public CUIView commandView;
    public int pendingCommand;

    /**
     * Returns 1 when the actor's turn is over and 0 while it is still running. A member who has
     * not joined, or has no HP, is skipped at once with 1. Phase 0 decides whether the actor may
     * act, phase 10 runs the action each call until it reports done, and phase 999 waits for the
     * last message to close.
     */
    public int advanceTurn() {
        int result = 1;
        int done = 0;
        if (actionFlags[0] == 0) {
            message.setBufferText(0, getUnitName(actorIndex));
            // A negative action code is treated as 0, which falls through to no action in phase
            // 10.
            if (abilities[actorIndex] < 0) {
                abilities[actorIndex] = 0;
            }
            if (!APP.getParty().joined[actorIndex] || APP.getParty().hp[actorIndex] <= 0) {
                return result;
            }
            message.fastMode = true;
            // A charging member spends this turn on the countdown and does not act. The roll uses
            // the count after it is lowered.
            if (charged[actorIndex] > 0) {
                charged[actorIndex]--;
                if (rollChance(charged[actorIndex])) {
                    message.showText(APP.getTexts().messages[0][7]);
                    charged[actorIndex] = 0;
                } else {
                    message.showText(APP.getTexts().messages[0][6]);
                    // If the roll fails when the count reaches 0, the count is put back to 1.
                    // Charging therefore ends only through a successful roll.
                    if (charged[actorIndex] == 0) {
                        charged[actorIndex] = 1;
                    }
                }
                actionFlags[0] = 999;
                refreshCommandButtons();
            } else if ((abilities[actorIndex] & 0xFFF) == 6) {
                for (int idx = 0; idx < state.length; idx++) {
                    state[idx] = 0;
                }
                actionStep = 0;
                actionFlags[0] = 10;
                actionFlags[1] = 0;
            } else if (!APP.getParty().afflicted[actorIndex] || game.nextRandom() % 4 != 0) {
                for (int idx = 0; idx < state.length; idx++) {
                    state[idx] = 0;
                }
                actionStep = 0;
                actionFlags[0] = 10;
                actionFlags[1] = 0;
            } else if (APP.getParty().hasItem(actorIndex, 59)) {
                // On the fallback path, holding item 59 lets the member act only if none of items
                // 16, 27 or 32 is also held. Any other case loses the turn with message 5.
                if (!APP.getParty().hasItem(actorIndex, 16) && !APP.getParty().hasItem(actorIndex, 27) && !APP.getParty().hasItem(actorIndex, 32)) {
                    for (int idx = 0; idx < state.length; idx++) {
                        state[idx] = 0;
                    }
                    actionStep = 0;
                    actionFlags[0] = 10;
                    actionFlags[1] = 0;
                } else {
                    message.showText(APP.getTexts().messages[0][5]);
                    actionFlags[0] = 999;
                }
            } else {
                message.showText(APP.getTexts().messages[0][5]);
                actionFlags[0] = 999;
            }
        } else if (actionFlags[0] == 10) {
            int action = abilities[actorIndex] & 0xFFF;
            // Attack is action 1, or any code whose 0xF00 bits are 1280.
            if (action == 1 || (action & 3840) == 1280) {
                if (runAttack()) {
                    actionFlags[0] = 999;
                }
            } else if (action == 6) {
                if (runEscape()) {
                    actionFlags[0] = 999;
                }
            } else if (action == 5) {
                if (runDefend()) {
                    actionFlags[0] = 999;
                }
            } else if ((action & 3840) == 1024) {
                if (runItem()) {
                    actionFlags[0] = 999;
                }
            } else if ((action & 3840) == 256) {
                if (runSpell()) {
                    actionFlags[0] = 999;
                }
            } else {
                // An unknown action code ends the turn with no effect.
                actionFlags[0] = 999;
            }
        } else if (actionFlags[0] == 999 && !message.active) {
            message.fastMode = false;
            done = 1;
        }
        result = done;
        return result;
    }

    /**
     * Returns -1 while the player is still choosing and -2 to go back to an earlier party member.
     * Any other value is the finished action code. The low 12 bits hold the action, and its 0xF00
     * bits pick the category: 256 for a spell, 1024 for an item. 6 is escape, 5 is defend, and 1
     * is attack. The target sits in bits 12-15, so an attack on enemy row 1 returns 4 * 4096 + 1 =
     * 16385.
     */
    public int updateState() {
        int result = -1;
        int tIndex = 0;
        // The acted3/defending pairs switch menu layers. Index 0 is the command menu, 1 the spell
        // or item list, 2 the enemy target list, 3 the ally target list and 4 the item action
        // menu. Entering a layer clears the old index and sets the new one, and each cancel path
        // restores the pair it came from.
        if (actionFlags[0] == 0) {
            needsRefresh = true;
            acted3[0] = true;
            defending[0] = true;
            for (int idx = 1; idx < acted3.length; idx++) {
                acted3[idx] = false;
                defending[idx] = false;
            }
            // Member 0 gets a different second offset from the others. The rest of the table is
            // the same.
            if (actorIndex == 0) {
                offsetsB[0] = 0;
                offsetsB[1] = 1;
                offsetsB[2] = 3;
                offsetsB[3] = 4;
            } else {
                offsetsB[0] = 0;
                offsetsB[1] = 2;
                offsetsB[2] = 3;
                offsetsB[3] = 4;
            }
            actionFlags[0] = 100;
            showCommandMenu(true, false);
            setMessageText(0);
            APP.getMessageWindow().panel.hide();
        } else if (actionFlags[0] == 100) {
            updateSelection();
            APP.getMessageWindow().panel.hide();
            int found = -1;
            // Going back is allowed only if some earlier member (index below actorIndex) is
            // joined, alive and not charging. Otherwise there is no one to return to, and cancel
            // is ignored.
            for (int idx = 0; idx < actorIndex; idx++) {
                if (APP.getParty().joined[idx] && APP.getParty().hp[idx] > 0 && charged[idx] == 0) {
                    found = idx;
                }
            }
            setMessageText(1);
            if (found != -1 && (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed())) {
                result = -2;
                setCommandPanel(false);
                showCommandMenu(false, false);
                setLabel(actorIndex, 0, "", false);
                setLabel(actorIndex, 2, "", false);
                setMessageText(2);
            } else if (selectedIndex != -1) {
                pendingCommand = selectedIndex;
                selectedIndex = -1;
                if (ctrlView != null) {
                    ctrlView.setHandled(true);
                }
                // Command indexes 0 to 4 lead to phases 200 (attack), 300 (escape), 400 (defend),
                // 500 (spells) and 600 (items).
                if (pendingCommand == 0) {
                    actionFlags[0] = 200;
                    actionFlags[1] = 0;
                    commandView.hide();
                } else if (pendingCommand == 1) {
                    actionFlags[0] = 300;
                    actionFlags[1] = 0;
                    setMessageText(2);
                } else if (pendingCommand == 3) {
                    actionFlags[0] = 400;
                    actionFlags[1] = 0;
                    setMessageText(2);
                } else if (pendingCommand == 2) {
                    actionFlags[0] = 500;
                    actionFlags[1] = 0;
                    setLabel(actorIndex, 0, "\u3058\u3085\u3082\u3093", true);
                    commandViews[0].setTitle("\u3058\u3085\u3082\u3093");
                } else if (pendingCommand == 4) {
                    actionFlags[0] = 600;
                    actionFlags[1] = 0;
                    setLabel(actorIndex, 0, "\u3069\u3046\u3050", true);
                    acted3[1] = false;
                }
            }
        } else if (actionFlags[0] == 200) {
            updateSelection();
            if (actionFlags[1] == 0) {
                // Packs the rows that still have a monster and a live count to the front of
                // availableSlots and leaves -1 after them. count ends as the number of such rows,
                // and availableSlots[1] != -1 means more than one row.
                for (int idx = 0; idx < 3; idx++) {
                    this.availableSlots[idx] = -1;
                }
                int count = 0;
                int scan = 0;
                while (scan < 3) {
                    int next;
                    if (groupMonsters[scan] >= 0 && countInRow(scan) > 0) {
                        int[] iArr = this.availableSlots;
                        next = count + 1;
                        iArr[count] = scan;
                    } else {
                        next = count;
                    }
                    scan++;
                    count = next;
                }
                // A target list is shown only when two or more rows remain. With a single row, the
                // attack returns at once aimed at that row.
                if (count > 1) {
                    acted3[0] = false;
                    defending[0] = true;
                    acted3[1] = true;
                    defending[1] = true;
                    actionFlags[1] = 100;
                    clearListViews();
                    buildEnemyTargetList();
                    selectedIndex = -1;
                    setLabel(actorIndex, 0, "\u3053\u3046\u3052\u304d", true);
                    commandViews[0].show();
                    commandViews[0].setTitle("\u3053\u3046\u3052\u304d");
                } else {
                    result = toKindBits(this.availableSlots[0] + 3) + 1;
                    setCommandPanel(false);
                    showCommandMenu(false, false);
                    setLabel(actorIndex, 0, "\u3053\u3046\u3052\u304d", true);
                    // This finds the last live row, which with one row is the same row stored in
                    // availableSlots[0]. Its monster name becomes the target label.
                    int last = 0;
                    for (int idx = 0; idx < 3; idx++) {
                        if (groupMonsters[idx] >= 0 && countInRow(idx) > 0) {
                            last = idx;
                        }
                    }
                    currentMessage = APP.getTexts().monsterTexts[groupMonsters[last]].name;
                    setLabel(actorIndex, 2, currentMessage, true);
                }
            } else if (actionFlags[1] == 100) {
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    acted3[0] = true;
                    defending[0] = true;
                    actionFlags[0] = 100;
                    setCommandPanel(false);
                    showCommandMenu(false, false);
                    showCommandMenu(true, false);
                    commandView.show();
                    setLabel(actorIndex, 0, "", false);
                } else if (selectedIndex != -1) {
                    int slot = this.availableSlots[selectedIndex] + 3;
                    selectedIndex = -1;
                    result = toKindBits(slot) + 1;
                    showCommandMenu(false, false);
                    setCommandPanel(false);
                    commandView.hide();
                    setLabel(actorIndex, 2, currentMessage, true);
                }
            }
        } else if (actionFlags[0] == 300) {
            // Escape and defend need no target, so they return their action code on the first call
            // in that phase.
            result = 6;
            showCommandMenu(false, true);
            setCommandPanel(false);
            commandView.hide();
        } else if (actionFlags[0] == 400) {
            result = 5;
            showCommandMenu(false, false);
            setCommandPanel(false);
            setLabel(actorIndex, 0, "\u307c\u3046\u304e\u3087", true);
        } else if (actionFlags[0] == 500) {
            updateSelection();
            if (actionFlags[1] == 0) {
                // Marks every entry unused before the list is filled, so entries not written stay
                // -1. The same array is reused by the item path as its item buffer.
                for (; tIndex < animFrameCounts.length; tIndex++) {
                    animFrameCounts[tIndex] = -1;
                }
                Window.collectUsableEntries(actorIndex, animFrameCounts, 2, game);
                acted3[1] = true;
                defending[1] = true;
                actionFlags[1] = 100;
                layoutMenu(1);
                buildSpellList();
            } else if (actionFlags[1] == 100) {
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    setLabel(actorIndex, 0, "", false);
                    setLabel(actorIndex, 2, "", false);
                    actionFlags[1] = 900;
                    setInfoBar(false);
                } else if (selectedIndex != -1) {
                    // actionCodes[0] holds the spell id and actionCodes[1] the target. Each route
                    // below sets the target and then goes to sub-step 400, which does the MP check
                    // and builds the result.
                    actionCodes[0] = GameData.spellLists[actorIndex][selectedIndex].spellId;
                    int attr = GameData.spellInfo[actionCodes[0]].flags;
                    selectedIndex = -1;
                    setTargetButtonsHidden(true);
                    setLabel(actorIndex, 2, currentMessage, true);
                    commandViews[1].setTitle(currentMessage);
                    // Spell aimed at an enemy group
                    if ((attr & 528) == 528) {
                        // Both bits of 528 must be set for an enemy target. Any other spell that
                        // lacks both bits of 1056 gets target 0.
                        for (int idx2 = 0; idx2 < 3; idx2++) {
                            this.availableSlots[idx2] = -1;
                        }
                        int count2 = 0;
                        int scan2 = 0;
                        while (scan2 < 3) {
                            int next2;
                            if (groupMonsters[scan2] >= 0 && countInRow(scan2) > 0) {
                                int[] iArr2 = this.availableSlots;
                                next2 = count2 + 1;
                                iArr2[count2] = scan2;
                            } else {
                                next2 = count2;
                            }
                            scan2++;
                            count2 = next2;
                        }
                        if (count2 > 1) {
                            acted3[1] = false;
                            defending[1] = true;
                            acted3[2] = true;
                            defending[2] = true;
                            actionFlags[1] = 200;
                            layoutMenu(0);
                            clearListViews();
                            buildEnemyTargetList();
                            setInfoBar(false);
                            commandViews[0].show();
                            commandViews[1].show();
                            setMessageText(1);
                        } else {
                            actionCodes[1] = this.availableSlots[0] + 3;
                            actionFlags[1] = 400;
                        }
                    // Spell aimed at a party member
                    } else if ((attr & 1056) == 1056) {
                        acted3[1] = false;
                        defending[1] = true;
                        acted3[3] = true;
                        defending[3] = true;
                        clearListViews();
                        buildAllyTargetList();
                        actionFlags[1] = 300;
                        for (int idx3 = 0; idx3 < buttons.length; idx3++) {
                            if (buttons[idx3] != null) {
                                buttons[idx3].setHidden(false);
                            }
                        }
                    } else {
                        actionCodes[1] = 0;
                        actionFlags[1] = 400;
                    }
                    commandView.hide();
                }
            } else if (actionFlags[1] == 200) {
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    acted3[1] = true;
                    defending[1] = true;
                    actionFlags[1] = 100;
                    clearListViews();
                    layoutMenu(1);
                    setInfoBar(false);
                    buildSpellList();
                    setMessageText(2);
                } else if (selectedIndex != -1) {
                    actionCodes[1] = this.availableSlots[selectedIndex] + 3;
                    actionFlags[1] = 400;
                    setInfoBar(false);
                }
            } else if (actionFlags[1] == 300) {
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    acted3[1] = true;
                    defending[1] = true;
                    layoutMenu(1);
                    setInfoBar(false);
                    clearListViews();
                    buildSpellList();
                    actionFlags[1] = 100;
                } else if (selectedIndex != -1) {
                    actionCodes[1] = frameIndexes[selectedIndex];
                    selectedIndex = -1;
                    actionFlags[1] = 400;
                }
            } else if (actionFlags[1] == 400) {
                // Cost is checked only once the target is known, so a spell that cannot be paid
                // for is refused after selection. The message is shown and sub-step 500 waits for
                // it to close before returning to the command menu.
                if (APP.getParty().mp[actorIndex] < APP.getParty().spellCost(actorIndex, actionCodes[0])) {
                    message.showText(APP.getTexts().messages[0][82]);
                    acted3[1] = false;
                    defending[1] = true;
                    actionFlags[1] = 500;
                    for (int idx4 = 0; idx4 < buttons2.length; idx4++) {
                        if (buttons2[idx4] != null) {
                            buttons2[idx4].setHidden(true);
                            buttons2[idx4].setActive(false);
                        }
                    }
                    ctrlView.setHidden(true);
                    arrowImageView.getContent().setFrame(APP.getMainView().screen.getWidth() / 2, 0.0f, APP.getMainView().screen.getWidth() / 2, APP.getMainView().screen.getHeight());
                    APP.getMessageWindow().panel.open();
                    APP.redraw();
                } else {
                    // Example: spell id 12 on enemy row 0 (slot 3) gives 12 + 256 + 3 * 4096 =
                    // 12556.
                    result = actionCodes[0] + 256 + toKindBits(actionCodes[1]);
                    setInfoBar(false);
                    showCommandMenu(false, false);
                    setCommandPanel(false);
                }
            } else if (actionFlags[1] == 500) {
                if (!message.active) {
                    acted3[1] = false;
                    defending[1] = true;
                    actionFlags[1] = 900;
                    setLabel(actorIndex, 0, "", false);
                    setLabel(actorIndex, 2, "", false);
                    setMessageText(2);
                    setInfoBar(false);
                    showCommandMenu(false, false);
                }
            } else if (actionFlags[1] == 900 && !message.active) {
                needsRefresh = true;
                acted3[0] = true;
                defending[0] = true;
                layoutMenu(0);
                actionFlags[0] = 100;
                setCommandPanel(false);
                showCommandMenu(false, false);
                showCommandMenu(true, false);
            }
        } else if (actionFlags[0] == 600) {
            if (acted3[1]) {
                updateSelection();
            }
            if (actionFlags[1] == 0) {
                for (int idx = 0; idx < animFrameCounts.length; idx++) {
                    animFrameCounts[idx] = -1;
                }
                // A return of 0 means the member has no items. The message then names the member,
                // and the step returns to the command menu through 900.
                if (Window.collectItemsOfType(actorIndex, animFrameCounts, 0, game) == 0) {
                    message.setBufferInt(0, APP.getParty().nameIds[actorIndex]);
                    message.showText(APP.getTexts().messages[0][56]);
                    acted3[0] = false;
                    defending[0] = true;
                    actionFlags[1] = 900;
                    setMessageText(2);
                    commandView.hide();
                    scrollView.hide();
                    showCommandMenu(false, false);
                    setLabel(actorIndex, 0, "", false);
                } else {
                    acted3[1] = true;
                    defending[1] = true;
                    actionFlags[1] = 100;
                    layoutMenu(1);
                    buildItemList();
                }
            } else if (actionFlags[1] == 100) {
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    actionFlags[1] = 900;
                    setLabel(actorIndex, 0, "", false);
                    setLabel(actorIndex, 2, "", false);
                } else if (selectedIndex != -1) {
                    // From here, actionCodes[0] is the position in the item list, not an item id.
                    // The id is animFrameCounts[position] & 255.
                    actionCodes[0] = selectedIndex;
                    selectedIndex = -1;
                    commandView.hide();
                    scrollView.scrollTo(0, 0.0f);
                    for (int idx5 = 0; idx5 < 3; idx5++) {
                        this.availableSlots[idx5] = -1;
                    }
                    int count3 = 0;
                    int scan3 = 0;
                    while (scan3 < 3) {
                        int next3;
                        if (groupMonsters[scan3] >= 0 && countInRow(scan3) > 0) {
                            int[] iArr3 = this.availableSlots;
                            next3 = count3 + 1;
                            iArr3[count3] = scan3;
                        } else {
                            next3 = count3;
                        }
                        scan3++;
                        count3 = next3;
                    }
                    // An item that lacks flag bit 1, or that this member cannot equip, is used
                    // directly (actionCodes[1] = 0). Otherwise a use/equip menu is shown, and
                    // actionCodes[1] = 1 records that path so later cancels return to that menu.
                    if ((GameData.itemInfo[animFrameCounts[actionCodes[0]] & 255].flags & 1) == 0 || !APP.getParty().canEquip(actorIndex, animFrameCounts[actionCodes[0]] & 255)) {
                        actionCodes[1] = 0;
                        actionFlags[1] = 300;
                    } else {
                        actionCodes[1] = 1;
                        acted3[1] = false;
                        defending[1] = true;
                        acted3[4] = true;
                        defending[4] = true;
                        actionFlags[1] = 200;
                        clearListViews();
                        refreshNameLabel(false);
                        layoutMenu(0);
                        buildItemActionMenu();
                        setMessageText(1);
                        commandViews[0].setTitle(APP.getTexts().itemTexts[animFrameCounts[actionCodes[0]] & 255].name);
                        commandViews[0].show();
                    }
                }
            } else if (actionFlags[1] == 200) {
                updateSelection();
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    acted3[1] = true;
                    defending[1] = true;
                    actionFlags[1] = 100;
                    clearListViews();
                    layoutMenu(1);
                    refreshNameLabel(false);
                    buildItemList();
                    commandView.hide();
                } else if (selectedIndex != -1) {
                    // Choice 0 in the action menu means use. Any other choice equips.
                    if (selectedIndex == 0) {
                        actionFlags[1] = 300;
                    } else {
                        // Equipping does not end the turn. Whether it is refused or done, the flow
                        // goes to 900 and the command menu opens again for the same member.
                        if (APP.getParty().equipBlocked(actorIndex, 1) != 0) {
                            message.showText(APP.getTexts().messages[0][79]);
                            message.panel.open();
                            APP.redraw();
                        } else {
                            int itemIndex = APP.getParty().items[actorIndex][actionCodes[0]] & 255;
                            if ((GameData.itemInfo[itemIndex].flags & 32) != 0) {
                                message.showText(APP.getTexts().messages[0][78]);
                                message.panel.open();
                                APP.redraw();
                            } else {
                                message.showText(APP.getTexts().messages[0][77]);
                                message.panel.open();
                                APP.redraw();
                            }
                            APP.getParty().equip(actorIndex, actionCodes[0]);
                            message.setBufferText(0, getUnitName(actorIndex));
                            message.setBufferText(2, APP.getTexts().itemTexts[itemIndex].name);
                        }
                        actionFlags[1] = 900;
                        for (int idx6 = 0; idx6 < 40; idx6++) {
                            if (buttons2[idx6] != null) {
                                buttons2[idx6].setHidden(true);
                                buttons2[idx6].setActive(false);
                            }
                        }
                        scrollView.setHidden(true);
                        setCommandPanel(false);
                    }
                }
            } else if (actionFlags[1] == 300) {
                int attr2 = GameData.itemInfo[animFrameCounts[actionCodes[0]] & 255].flags;
                // Flag 8192 targets an enemy row and flag 16384 a party member. An item with
                // neither returns with target 0.
                if ((attr2 & 8192) == 8192) {
                    // The rows were compacted when the item was picked. Only with a second live
                    // row is a list needed; otherwise the single row is used.
                    if (this.availableSlots[1] != -1) {
                        if (actionCodes[1] == 0) {
                            acted3[1] = false;
                            defending[1] = true;
                            acted3[2] = true;
                            defending[2] = true;
                        } else {
                            acted3[4] = false;
                            defending[4] = true;
                            acted3[2] = true;
                            defending[2] = true;
                        }
                        actionFlags[1] = 400;
                        clearListViews();
                        refreshNameLabel(false);
                        buildEnemyTargetList();
                        setLabel(actorIndex, 0, "\u3069\u3046\u3050", true);
                        setLabel(actorIndex, 1, APP.getTexts().itemTexts[animFrameCounts[actionCodes[0]] & 255].subtitle, true);
                        setMessageText(1);
                        commandViews[0].setTitle(APP.getTexts().itemTexts[animFrameCounts[actionCodes[0]] & 255].name);
                        commandViews[0].show();
                    } else {
                        // Example: list position 2 on enemy row 1 gives 2 + 1024 + 4 * 4096 =
                        // 17410.
                        result = actionCodes[0] + 1024 + toKindBits(this.availableSlots[0] + 3);
                        showCommandMenu(false, false);
                        refreshNameLabel(false);
                        setCommandPanel(false);
                    }
                } else if ((attr2 & 16384) == 16384) {
                    // With only one member alive, the target list is skipped and frameIndexes[0]
                    // is used as the target.
                    if (APP.getParty().aliveCount() == 1) {
                        result = actionCodes[0] + 1024 + toKindBits(frameIndexes[0]);
                        showCommandMenu(false, false);
                        refreshNameLabel(false);
                        setCommandPanel(false);
                    } else {
                        if (actionCodes[1] == 0) {
                            acted3[1] = false;
                            defending[1] = true;
                            acted3[3] = true;
                            defending[3] = true;
                        } else {
                            acted3[4] = false;
                            defending[4] = true;
                            acted3[2] = true;
                            defending[2] = true;
                        }
                        actionFlags[1] = 500;
                        clearListViews();
                        refreshNameLabel(false);
                        buildAllyTargetList();
                    }
                } else {
                    result = actionCodes[0] + 1024;
                    showCommandMenu(false, false);
                    refreshNameLabel(false);
                    setCommandPanel(false);
                }
            } else if (actionFlags[1] == 400) {
                updateSelection();
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    acted3[1] = true;
                    defending[1] = true;
                    actionFlags[1] = 100;
                    clearListViews();
                    buildItemList();
                    setLabel(actorIndex, 0, "\u3069\u3046\u3050", true);
                    setLabel(actorIndex, 2, "", false);
                } else if (selectedIndex != -1) {
                    int slot = this.availableSlots[selectedIndex] + 3;
                    selectedIndex = -1;
                    result = actionCodes[0] + 1024 + toKindBits(slot);
                    showCommandMenu(false, false);
                    refreshNameLabel(false);
                    setCommandPanel(false);
                }
            } else if (actionFlags[1] == 500) {
                updateSelection();
                // Runs when no control view exists, ahead of the cancel check that reads it.
                if (ctrlView == null) {
                    setCommandPanel(true);
                }
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    // Cancel goes back to the layer that led here: the item list on the direct-use
                    // path, or the use/equip menu otherwise.
                    if (actionCodes[1] == 0) {
                        acted3[1] = true;
                        defending[1] = true;
                        actionFlags[1] = 100;
                        clearListViews();
                        buildItemList();
                    } else {
                        acted3[1] = false;
                        defending[1] = true;
                        acted3[4] = true;
                        defending[4] = true;
                        actionFlags[1] = 200;
                    }
                } else if (selectedIndex != -1) {
                    int frame = frameIndexes[selectedIndex];
                    result = actionCodes[0] + 1024 + toKindBits(frame);
                    setInfoBar(false);
                    setCommandPanel(false);
                    showCommandMenu(false, false);
                }
            } else if (actionFlags[1] == 900 && !message.active) {
                setLabel(actorIndex, 0, "", false);
                setLabel(actorIndex, 2, "", false);
                needsRefresh = true;
                acted3[0] = true;
                defending[0] = true;
                actionFlags[0] = 100;
                refreshNameLabel(false);
                showCommandMenu(false, false);
                showCommandMenu(true, false);
            }
        }
        return result;
    }

    /**
     * Indexes 0-2 are party members. From 3 up, cardSlots[index - 3] gives the enemy's row. A row
     * whose kinds value is 1 uses the plain monster name, and any other row adds a suffix chosen
     * by enemyAttack modulo 26. The built name is also kept in enemyNames.
     */
    public String getUnitName(int index) {
        String name;
        if (index < 3) {
            name = APP.getParty().names[index];
        } else if (kinds[cardSlots[index - 3]] == 1) {
            name = APP.getTexts().monsterTexts[groupMonsters[cardSlots[index - 3]]].name;
        } else {
            enemyNames[index - 3] = APP.getTexts().monsterTexts[groupMonsters[cardSlots[index - 3]]].name;
            enemyNames[index - 3] = enemyNames[index - 3] + enemySuffixes[enemyAttack[index - 3] % 26];
            name = enemyNames[index - 3];
        }
        return name;
    }

    /**
     * Always removes the current bar first, so calling with false only hides it. With true, it
     * builds a bar from the three description lines of the item at hoveredIndex.
     */
    public void refreshNameLabel(boolean show) {
        if (infoBar != null) {
            SLFunc.removeView(infoBar);
            infoBar = null;
        }
        if (show) {
            int unit = APP.getParty().items[actorIndex][hoveredIndex] & 255;
            CCtrlView view = new CCtrlView();
            String text0 = "" + APP.getTexts().itemTexts[unit].descriptionLines[0];
            String text1 = "" + text0;
            String text2 = text1 + APP.getTexts().itemTexts[unit].descriptionLines[1];
            String text3 = "" + text2;
            String text4 = text3 + APP.getTexts().itemTexts[unit].descriptionLines[2];
            // The bar is 18 high and sits 2 above the scroll view, so its top is at scrollView y -
            // 20.
            infoBar = createPanel(0.0f, (scrollView.getFrame().y - 18.0f) - 2.0f, 320.0f, 18.0f);
            view.addText(1, 5.0f, 3.0f, 0.0f, 0.0f, text4, 4);
            APP.addView(1, infoBar);
            infoBar.addChild(view);
        }
    }

    // The target index of an action code is kept in bits 12-15.
    public int getKindBits(int value) {
        return (61440 & value) / 4096;
    }

    public void setTargetButtonsHidden(boolean hidden) {
        buttons[0].setHidden(hidden);
        buttons[1].setHidden(hidden);
    }

    /**
     * Builds the target field of an action code, which getKindBits reads back. Enemy targets are
     * passed as row + 3, so enemy row 1 gives 4 * 4096 = 16384. Party targets are passed as raw
     * indexes, so 0..2. Only values 0..15 round-trip through the four bits that getKindBits reads.
     */
    public int toKindBits(int kind) {
        return kind * 4096;
    }
}
