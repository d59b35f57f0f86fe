package com.valvirio.android_googleplay.dq2_gp;

public class Battle extends SLObject {
    // 出現スロットごとの抽選の重み
    public static final int[] SLOT_WEIGHTS = {4, 3, 1, 3, 3, 1, 1};
    public int selectedMember;
    public int lastDefeatedType;
    public int defeatedGroupState;
    public int lastTargetType;
    public int targetGroupState;
    public boolean wasReset;
    public CCtrlView cornerButton;
    public CUIView overlayView;
    public int selectedSpellSlot;
    public int earnedExp;
    public int earnedGold;
    public int lastRewardType;
    public CUIImageView cornerButtonIcon;
    public float animationTime;
    public Message message;
    public SLImage[] enemyImages;
    public SLImage[] effectImages;
    public int[] stateValues;
    public String[] labelTexts;
    public int[] groupMonsterTypes;
    public int[] monsterGroupIndex;
    public int[] monsterTypes;
    public int[] monsterX;
    public int[] monsterY;
    public int[] monsterAlive;
    public GameData.MonsterTable[] monsterTables;
    public CCtrlView[] spellInfoLabels;
    public CUIView[] subViews;
    public SLImage backgroundImage;
    public int phase;
    public int battleId;
    public CUIView commandWindow;
    public long resetTime;
    public boolean delayedShowDone;
    public CUIView spellInfoBar;

    // 出現テーブルからモンスターの組み合わせと配置を決める
    public void setupEncounter(int area) {
        // The pool holds each usable slot once per weight, so it never exceeds 4+3+1+3+3+1+1 = 16
        // entries, the sum of SLOT_WEIGHTS. That sum must stay within this array's size.
        int[] slotPool = new int[16];
        int poolSize = 0;
        boolean[] slotUsed = new boolean[4];
        int[] chosenTypes = new int[3];
        int[] groupTypes = new int[3];
        int[] groupCounts = new int[3];
        int maxMonsters = 7;
        // Areas below 13 allow at most 3 monsters. All others allow 7.
        if (area < 13) {
            maxMonsters = 3;
        }
        for (int n = 0; n < 16; n++) {
            slotPool[n] = 0;
        }
        for (int n = 0; n < 4; n++) {
            slotUsed[n] = false;
        }
        for (int n = 0; n < 3; n++) {
            groupTypes[n] = 0;
            groupCounts[n] = 0;
        }
        for (int slot = 0; slot < 7; slot++) {
            if (ENCOUNTER_TABLE[area][slot] != -1) {
                for (int w = 0; w < SLOT_WEIGHTS[slot]; w++) {
                    slotPool[poolSize] = slot;
                    poolSize++;
                }
            }
        }
        if (poolSize != 0) {
            int totalCount = 0;
            int groupCount = 0;
            int keepPicking = 0;
            for (int pick = 0; pick < 3; pick++) {
                int slot = slotPool[SLFunc.rand(poolSize)];
                switch (slot) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // An already used slot leaves keepPicking as it was. After the pool
                        // rebuild it is 1, so the loop goes on to the next pick.
                        if (slotUsed[slot]) {
                            break;
                        }
                        slotUsed[slot] = true;
                        if (totalCount >= maxMonsters) {
                            keepPicking = 1;
                            break;
                        }
                        groupTypes[groupCount] = ENCOUNTER_TABLE[area][slot];
                        // In area 21, type 47 always appears alone.
                        if (area == 21 && ENCOUNTER_TABLE[area][slot] == 47) {
                            groupCounts[groupCount] = 1;
                        } else {
                            groupCounts[groupCount] = SLFunc.rand(MONSTER_GROUP_MAX[groupTypes[groupCount]]) + 1;
                        }
                        // Clamps the group to the room left. For example, with a cap of 7, 5
                        // already chosen and 4 drawn, the group gets 2 and the total becomes 7.
                        if (groupCounts[groupCount] + totalCount > maxMonsters) {
                            groupCounts[groupCount] = maxMonsters - totalCount;
                            totalCount = maxMonsters;
                        } else {
                            totalCount += groupCounts[groupCount];
                        }
                        chosenTypes[groupCount] = groupTypes[groupCount];
                        groupCount++;
                        // After the second group there is an even chance to stop, unless that
                        // group came from slot 3.
                        if (groupCount == 2 && slot != 3 && SLFunc.rand(2) == 0) {
                            keepPicking = 0;
                            break;
                        }
                        // 通常スロットだけで抽選し直す
                        poolSize = 0;
                        // The rebuilt pool holds only slots 0-3, so slots 4-6 can be drawn only on
                        // the first pick. Used slots stay in the pool, and drawing one again
                        // spends a pick without adding a group.
                        for (int s = 0; s < 4; s++) {
                            if (ENCOUNTER_TABLE[area][s] != -1) {
                                for (int w = 0; w < SLOT_WEIGHTS[s]; w++) {
                                    slotPool[poolSize] = s;
                                    poolSize++;
                                }
                            }
                        }
                        keepPicking = 1;
                        break;
                    case 4:
                        keepPicking = 0;
                        groupTypes[groupCount] = ENCOUNTER_TABLE[area][slot];
                        groupCounts[groupCount] = SLFunc.rand(MONSTER_GROUP_MAX[groupTypes[groupCount]]) + 1;
                        if (groupCounts[groupCount] + totalCount > maxMonsters) {
                            groupCounts[groupCount] = maxMonsters - totalCount;
                            totalCount = maxMonsters;
                        } else {
                            totalCount += groupCounts[groupCount];
                        }
                        chosenTypes[groupCount] = groupTypes[groupCount];
                        groupCount++;
                        break;
                    case 5:
                        keepPicking = 0;
                        groupTypes[groupCount] = ENCOUNTER_TABLE[area][slot];
                        groupCounts[groupCount] = 1;
                        // This is assigned rather than added, which is correct only because slot 5
                        // can be drawn only as the first pick.
                        totalCount = groupCounts[groupCount];
                        chosenTypes[groupCount] = groupTypes[groupCount];
                        groupCount++;
                        break;
                    case 6:
                        {
                            // 固定の組み合わせ
                            keepPicking = 0;
                            int fixedSet = ENCOUNTER_TABLE[area][slot];
                            if (fixedSet == -1) {
                                break;
                            }
                            for (int member = 0; member < 4; member++) {
                                if (FIXED_PARTY_TABLE[fixedSet][member] != -1) {
                                    groupTypes[groupCount] = FIXED_PARTY_TABLE[fixedSet][member];
                                    if (member == 0) {
                                        groupCounts[groupCount] = 1;
                                    } else if (member == 1) {
                                        groupCounts[groupCount] = SLFunc.rand(1) + 1;
                                    } else if (member == 2) {
                                        groupCounts[groupCount] = SLFunc.rand(1) + 2;
                                    } else if (member == 3) {
                                        // The last member fills the total up to 7, whatever
                                        // maxMonsters is.
                                        groupCounts[groupCount] = 7 - totalCount;
                                    }
                                    totalCount += groupCounts[groupCount];
                                    chosenTypes[groupCount] = groupTypes[groupCount];
                                    groupCount++;
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
                if (keepPicking == 0) {
                    break;
                }
            }
            // 画面幅に収まるように横に並べる
            int x = 20;
            int placed = 0;
            int groupIndex = 0;
            for (int g = 0; g < groupCount; g++) {
                // A group whose first monster does not fit is skipped whole, and groupIndex is not
                // advanced for it. Any later monsters of a group that run past x 220 are dropped.
                if (MONSTER_RECTS[chosenTypes[g]][2] + x <= 220) {
                    for (int n = 0; n < groupCounts[g]; n++) {
                        if (MONSTER_RECTS[chosenTypes[g]][2] + x <= 220) {
                            groupMonsterTypes[groupIndex] = chosenTypes[g];
                            monsterAlive[placed] = 1;
                            monsterGroupIndex[placed] = groupIndex;
                            monsterTypes[placed] = groupMonsterTypes[monsterGroupIndex[placed]];
                            monsterX[placed] = x;
                            // Each monster takes its width plus a 4 px gap. Each placed group then
                            // adds 6 more.
                            x += MONSTER_RECTS[monsterTypes[placed]][2] + 4;
                            // Lines up the bottom of each sprite with y 134, using the rect's
                            // offset minus its height.
                            monsterY[placed] = MONSTER_RECTS[monsterTypes[placed]][1] - MONSTER_RECTS[monsterTypes[placed]][3] + 134;
                            placed++;
                        }
                    }
                    x += 6;
                    groupIndex++;
                }
            }
            // 中央寄せ
            if (x < 220) {
                for (int n = 0; n < placed; n++) {
                    if (monsterAlive[n] != 0) {
                        monsterX[n] += (220 - x) / 2;
                    }
                }
            }
            return;
        }
    }

    public void releaseBattle() {
        for (int n = 0; n < 3; n++) {}
        for (int n = 0; n < enemyImages.length; n++) {
            if (enemyImages[n] != null) {
                SLFunc.release(enemyImages[n]);
                enemyImages[n] = null;
            }
        }
        for (int n = 0; n < this.effectImages.length; n++) {
            if (this.effectImages[n] != null) {
                SLFunc.release(this.effectImages[n]);
                this.effectImages[n] = null;
            }
        }
        for (int n = 0; n < subViews.length; n++) {
            if (subViews[n] != null) {
                SLFunc.release(subViews[n]);
                subViews[n] = null;
            }
        }
        if (overlayView != null) {
            SLFunc.release(overlayView);
            overlayView = null;
        }
        setMenusVisible(false, false);
        APP.getInputState().enabled = false;
        resetState();
        cleanupBattle();
        // resetTime is only restarted when not suspended. updateDelayedShow measures its 500 ms
        // from it.
        if (!APP.getGameState().suspended) {
            resetTime = SLFunc.getTime();
            delayedShowDone = false;
        }
        animationTime = 0.0F;
        // Track 4 plays on every call except the first. The saved track is put back so that later
        // play() calls use it again.
        if (wasReset) {
            int savedTrack = APP.getBgm().track;
            APP.getBgm().track = 4;
            APP.getBgm().play();
            APP.getBgm().track = savedTrack;
        }
        wasReset = true;
    }

    // 選択したターゲットが同じ種類かを記録する
    public void recordTargetSelection(int index) {
        // Indices below 3 are ignored. Monster slots start at index 3.
        if (index >= 3) {
            int type = monsterTypes[index - 3];
            // -1 means no target yet, giving state 1. A repeat of the same type gives 2. Any other
            // type gives 3, and 3 stays until lastTargetType is reset.
            if (lastTargetType == -1) {
                targetGroupState = 1;
            } else if (lastTargetType == type && targetGroupState != 3) {
                targetGroupState = 2;
            } else {
                targetGroupState = 3;
            }
            lastTargetType = type;
        }
    }

    public void showCornerButton(boolean show) {
        if (show) {
            // Any existing button is released first, so only one is ever attached.
            if (cornerButton != null) {
                SLFunc.release(cornerButton);
                cornerButton = null;
            }
            cornerButton = new CCtrlView();
            cornerButton.setSelectable(false);
            // The button is right-aligned at the 320 px width, directly below the command window.
            cornerButton.setup(2, 320.0F - APP.getLayout().buttonWidth, commandWindow.getPosition().y + commandWindow.getSize().y, APP.getLayout().buttonWidth, APP.getLayout().buttonHeight, "", 1);
            cornerButton.getButtonView().setVisible(true);
            cornerButton.setVisible(true);
            cornerButtonIcon = new CUIImageView(new SLImageView(APP.getResources().buttonIcon));
            cornerButtonIcon.getImageView().setFrame(2, 1, 0);
            cornerButtonIcon.setAlignment(0);
            // The icon sits 8 px left of the button centre and 10 px above it.
            cornerButtonIcon.setPosition(cornerButton.getButtonView().getSize().x / 2.0F - 8.0F, cornerButton.getButtonView().getSize().y / 2.0F - 8.0F - 2.0F);
            cornerButton.addChild(cornerButtonIcon);
            APP.addView(1, cornerButton);
        } else if (cornerButton != null) {
            SLFunc.release(cornerButton);
            cornerButton = null;
        }
    }

    // 一定時間経過後にメニューを表示する
    public void updateDelayedShow() {
        // This does not check delayedShowDone. Callers must stop calling once it is true, or the
        // menus are shown again on every call.
        if (SLFunc.getTime() - resetTime > 500L) {
            APP.getCommandMenu().show();
            APP.getStatusMenu().show();
            delayedShowDone = true;
        }
    }

    // 倒したモンスターを記録して報酬を加算する
    public void recordDefeat(int index) {
        if (index >= 3) {
            int type = monsterTypes[index - 3];
            if (lastDefeatedType == -1) {
                defeatedGroupState = 1;
            } else if (lastDefeatedType == type && defeatedGroupState != 3) {
                defeatedGroupState = 2;
            } else {
                defeatedGroupState = 3;
            }
            lastDefeatedType = type;
            // Battle 99998 still updates the defeat state, but it adds no exp or gold.
            if (battleId != 99998) {
                earnedExp += monsterTables[index - 3].exp;
                earnedGold += monsterTables[index - 3].gold;
                lastRewardType = lastDefeatedType;
            }
        }
    }

    // 呪文名と消費量の表示欄
    public void showSpellInfo(boolean show) {
        // The old bar is always released, so calling with false simply removes it.
        if (spellInfoBar != null) {
            SLFunc.release(spellInfoBar);
            spellInfoBar = null;
        }
        if (show) {
            // The 18 px bar sits 2 px above the command window across the full width.
            spellInfoBar = createPanel(0.0F, commandWindow.getPosition().y - 18.0F - 2.0F, 320.0F, 18.0F);
            int spellId = GameData.SPELL_SLOTS[selectedMember][selectedSpellSlot].spellId;
            String s = "" + APP.getSpellData().spells[spellId].nameParts[0];
            String s1 = s + " ";
            String s2 = s1 + APP.getSpellData().spells[spellId].nameParts[1];
            String s3 = s2 + " ";
            String s4 = s3 + APP.getSpellData().spells[spellId].nameParts[2];
            spellInfoLabels[0] = new CCtrlView();
            spellInfoLabels[0].setup(1, 5.0F, 3.0F, 0.0F, 0.0F, s4, 4);
            spellInfoLabels[1] = new CCtrlView();
            // Shows the spell cost and the member's current MP as "cost/MP", right-aligned at x
            // 315.
            String s5 = String.format("%d", Integer.valueOf(APP.getPartyData().getSpellCost(selectedMember, spellId))) + "/"
                    + String.format("%d", Integer.valueOf(APP.getPartyData().currentMp[selectedMember]));
            spellInfoLabels[1].setup(1, 315.0F, 3.0F, 0.0F, 0.0F, s5, 16777218);
            APP.addView(1, spellInfoBar);
            spellInfoBar.addChild(spellInfoLabels[0]);
            spellInfoBar.addChild(spellInfoLabels[1]);
        }
    }
}
