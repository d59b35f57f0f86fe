package com.valvirio.android_googleplay.dq2_gp;

public class Battle extends SLObject {
    // index of the party member whose command is being chosen
    public int commandMember;
    public int currentEnemy;
    public CCtrlView ctrlView;
    public CUIView statusView;
    public int selectedCommand;
    public Dq2 game;
    public Message message;
    public SLImage[] enemyImages;
    public SLImage[] backgroundImages;
    public int[] battleState;
    public int[] paramTable;
    public boolean[] stateFlags;
    public int[] timerValues;
    public int[] groupMonsterIds;
    public boolean[] groupFlipped;
    public int[] enemyGroup;
    public int[] enemyMonsterIds;
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyHp;
    public int[] enemyActions;
    public boolean[] enemyVisible;
    public boolean[] enemyFlip;
    public GameData$MonsterTable[] enemyTables;
    public int[] partyActions;
    public int[] partyStatus;
    public CCtrlView[] commandButtons;
    public boolean[] buttonActive;
    public int backgroundType;
    public int subState;
    public CUIView commandView;
    public SLBitmap effectBitmap;
    public SLBitmap backgroundBitmap;

    public void setGame(Dq2 game) {
        this.game = game;
    }

    // loads the background pieces when draw is false, renders them when draw is true
    public void updateBackground(boolean draw) {
        SLVec2 vec = new SLVec2();
        SLRender3D.setRenderTarget(backgroundBitmap);
        SLRender3D.setColor(255, 255, 255, 255);
        // Each background type has six piece slots. A negative x in column 0 of the layout leaves
        // the slot unused.
        for (int i = 0; i < 6; i++) {
            int layoutX = backgroundLayouts[this.backgroundType][i][0];
            int repeatCount = backgroundLayouts[this.backgroundType][i][2];
            if (layoutX >= 0) {
                if (!draw) {
                    int imageId = backgroundImageIds[this.backgroundType][i];
                    // An image id of -1 leaves backgroundImages[i] as it was.
                    if (imageId == -1) {
                        continue;
                    }
                    backgroundImages[i] = SLImage.create(APP.getAssets().loadBitmap(GameData.backgroundFiles[imageId]), 4);
                    backgroundImages[i].setSmoothing(true);
                }
                if (draw) {
                    SLRender3D.setScale(1.0F, 1.0F);
                    if (backgroundImages[i] != null) {
                        vec.set(backgroundImages[i].getWidth(), backgroundImages[i].getHeight());
                        float offsetY;
                        float srcY;
                        float drawHeight;
                        // For the battleState triple 0 / 40 / nonzero, all the factors are 1.0.
                        // This branch therefore yields the same values as the else branch: offset
                        // 0, source y 0, full height.
                        if (battleState[0] == 0 && battleState[1] == 40 && battleState[2] != 0) {
                            offsetY = 51.0F * (1.0F - 1.0F);
                            srcY = vec.y / 2.0F - vec.y / 2.0F * 1.0F;
                            drawHeight = vec.y * 1.0F;
                            float scaledHeight = 1.0F * drawHeight;
                        } else {
                            offsetY = 0.0F;
                            srcY = 0.0F;
                            drawHeight = vec.y;
                        }
                        // Column 2 of the layout chooses the placement. 0 draws the piece plus a
                        // mirrored copy, -1 to -7 are fixed placements, and a positive value is a
                        // repeat count.
                        if (backgroundLayouts[this.backgroundType][i][2] == 0) {
                            SLRender3D.drawImage(backgroundImages[i], 0.0F, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            // The scale stays at -1 for the rest of this piece's draws. It is
                            // reset at the start of the next slot's draw and after the loop.
                            SLRender3D.setScale(-1.0F, 1.0F);
                            // The mirror copy's x is 240 minus column 3. For example, column 3 =
                            // 40 gives x = 200.
                            float mirrorX = 240 - backgroundLayouts[this.backgroundType][i][3];
                            SLRender3D.drawImage(backgroundImages[i], mirrorX, offsetY, 0.0F, srcY, vec.x, drawHeight);
                        } else if (backgroundLayouts[this.backgroundType][i][2] == -1) {
                            SLRender3D.drawImage(backgroundImages[i], 65.0F, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 152.0F, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.setScale(-1.0F, 1.0F);
                            SLRender3D.drawImage(backgroundImages[i], 112.0F, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 200.0F, offsetY, 0.0F, srcY, vec.x, drawHeight);
                        } else if (backgroundLayouts[this.backgroundType][i][2] == -2) {
                            for (int n = 0; n < 4; n++) {
                                SLRender3D.drawImage(backgroundImages[i], 0.0F + n * vec.x, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            }
                            for (int n = 0; n < 2; n++) {
                                SLRender3D.drawImage(backgroundImages[i], 120.0F + n * vec.x, offsetY, 0.0F, srcY, vec.x, drawHeight);
                                SLRender3D.drawImage(backgroundImages[i], 208.0F + n * vec.x, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            }
                        } else if (backgroundLayouts[this.backgroundType][i][2] == -3) {
                            SLRender3D.drawImage(backgroundImages[i], 63.0F, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 159.0F, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.setScale(-1.0F, 1.0F);
                            SLRender3D.drawImage(backgroundImages[i], 73.0F, offsetY + 4.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 169.0F, offsetY + 4.0F, 0.0F, srcY, vec.x, drawHeight);
                        } else if (backgroundLayouts[this.backgroundType][i][2] == -4) {
                            SLRender3D.drawImage(backgroundImages[i], 14.0F, offsetY + 6.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 110.0F, offsetY + 6.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 206.0F, offsetY + 6.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.setScale(-1.0F, 1.0F);
                            SLRender3D.drawImage(backgroundImages[i], 24.0F, offsetY + 6.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 120.0F, offsetY + 6.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 216.0F, offsetY + 6.0F, 0.0F, srcY, vec.x, drawHeight);
                        } else if (backgroundLayouts[this.backgroundType][i][2] == -5) {
                            SLRender3D.drawImage(backgroundImages[i], 24.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 192.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.setScale(-1.0F, 1.0F);
                            SLRender3D.drawImage(backgroundImages[i], 37.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 205.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                        } else if (backgroundLayouts[this.backgroundType][i][2] == -6) {
                            SLRender3D.drawImage(backgroundImages[i], 83.0F, offsetY + 9.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 107.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 131.0F, offsetY + 9.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.setScale(-1.0F, 1.0F);
                            SLRender3D.drawImage(backgroundImages[i], 96.0F, offsetY + 9.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 120.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 144.0F, offsetY + 9.0F, 0.0F, srcY, vec.x, drawHeight);
                        } else if (backgroundLayouts[this.backgroundType][i][2] == -7) {
                            SLRender3D.drawImage(backgroundImages[i], 70.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.setScale(-1.0F, 1.0F);
                            SLRender3D.drawImage(backgroundImages[i], 120.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                        } else {
                            // tile the piece horizontally
                            int tileWidth = (int) (backgroundImages[i].getWidth() * 1.0F);
                            // A repeat count of 2 draws three tiles at x = 0, w and 2w, where w is
                            // the image width.
                            int tileCount = repeatCount + 1;
                            for (int tile = 0; tile < tileCount; tile++) {
                                SLRender3D.drawImage(backgroundImages[i], tile * tileWidth, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            }
                        }
                    }
                }
            }
        }
        // Resets the scale so a mirrored last piece does not flip later drawing.
        SLRender3D.setScale(1.0F, 1.0F);
        SLRender3D.flush();
    }

    /**
     * open builds the buttons for commandMember. When closing, keepButtons releases only the
     * container view and keeps the button objects; otherwise every slot 0-39 is released.
     */
    public void setupCommands(boolean open, boolean keepButtons) {
        float buttonX = APP.getLayout().commandX;
        float buttonY = APP.getLayout().commandY;
        float buttonWidth = APP.getLayout().buttonWidth;
        float buttonHeight = APP.getLayout().buttonHeight;
        // For example, x 10, width 100 and gap 8 put the second column at 118.
        float secondColumnX = buttonX + buttonWidth + APP.getLayout().buttonGapX;
        float secondRowY = buttonY + buttonHeight + APP.getLayout().buttonGapY;
        // first party member who is alive and able to act
        int leaderIndex;
        // Member 0 is not checked against joined. A member with zero hp or nonzero partyStatus is
        // skipped.
        if (APP.getParty().hp[0] != 0 && this.partyStatus[0] == 0) {
            leaderIndex = 0;
        } else if (APP.getParty().joined[1] && APP.getParty().hp[1] != 0 && this.partyStatus[1] == 0) {
            leaderIndex = 1;
        } else if (APP.getParty().joined[2] && APP.getParty().hp[2] != 0 && this.partyStatus[2] == 0) {
            leaderIndex = 2;
        } else {
            // Falls back to 0 when no member qualifies.
            leaderIndex = 0;
        }
        if (open) {
            if (commandView == null) {
                commandView = new CUIView();
                APP.addView(0, commandView);
            }
            commandView.show();
            commandView.setTouchable(false);
            commandView.setSize(320.0F, APP.getLayout().commandAreaHeight);
            commandView.setPosition(0.0F, APP.getLayout().screenHeight - APP.getLayout().commandAreaHeight - APP.getLayout().bottomMargin);
            commandView.setClipToBounds(false);
            commandView.setFrame(0, 0.0F, 0);
            new SLColor().setRgb(255, 255, 255);
            // Slots 0-4 are created each time the menu opens.
            for (int slot = 0; slot < 5; slot++) {
                createButton(slot);
            }
            // "attack"
            commandButtons[0].setup(2, buttonX, buttonY, buttonWidth, buttonHeight, "\u3053\u3046\u3052\u304d", 1);
            registerButton(0);
            int showCtrl;
            // Member 0 gets defend and run.
            if (commandMember == 0) {
                // items, defend, run
                commandButtons[1].setup(2, secondColumnX, buttonY, buttonWidth, buttonHeight, "\u3069\u3046\u3050", 1);
                commandButtons[3].setup(2, buttonX, secondRowY, buttonWidth, buttonHeight, "\u307c\u3046\u304e\u3087", 1);
                commandButtons[4].setup(2, secondColumnX, secondRowY, buttonWidth, buttonHeight, "\u306b\u3052\u308b", 1);
                commandView.addSubview(commandButtons[4]);
                buttonActive[4] = true;
                setCursorVisible(true);
                setHeroCommands(true);
                registerButton(1);
                registerButton(3);
                registerButton(4);
                commandView.addSubview(commandButtons[3]);
                showCtrl = 0;
            } else if (commandMember == 1 && leaderIndex == 1 || commandMember == 2 && leaderIndex == 2) {
                // items, spells, run
                commandButtons[1].setup(2, secondColumnX, buttonY, buttonWidth, buttonHeight, "\u3069\u3046\u3050", 1);
                commandButtons[2].setup(2, buttonX, secondRowY, buttonWidth, buttonHeight, "\u3058\u3085\u3082\u3093", 1);
                commandButtons[4].setup(2, secondColumnX, secondRowY, buttonWidth, buttonHeight, "\u306b\u3052\u308b", 1);
                commandView.addSubview(commandButtons[2]);
                buttonActive[2] = true;
                commandView.addSubview(commandButtons[4]);
                buttonActive[4] = true;
                registerButton(1);
                registerButton(2);
                registerButton(4);
                showCtrl = 0;
            } else {
                if (commandMember == 1 && leaderIndex != 1 || commandMember == 2 && leaderIndex != 2) {
                    // items, spells, defend
                    setCursorVisible(true);
                    commandButtons[1].setup(2, secondColumnX, buttonY, buttonWidth, buttonHeight, "\u3069\u3046\u3050", 1);
                    commandButtons[2].setup(2, buttonX, secondRowY, buttonWidth, buttonHeight, "\u3058\u3085\u3082\u3093", 1);
                    commandButtons[3].setup(2, secondColumnX, secondRowY, buttonWidth, buttonHeight, "\u307c\u3046\u304e\u3087", 1);
                    commandView.addSubview(commandButtons[2]);
                    buttonActive[2] = true;
                    registerButton(1);
                    registerButton(2);
                    registerButton(3);
                    commandView.addSubview(commandButtons[3]);
                }
                // showCtrl 1 makes ctrlView visible below; 0 hides it.
                showCtrl = 1;
            }
            commandView.addSubview(commandButtons[0]);
            commandView.addSubview(commandButtons[1]);
            buttonActive[0] = true;
            buttonActive[1] = true;
            buttonActive[3] = true;
            statusView.show();
            updateStatusWindow();
            if (ctrlView != null) {
                setCursorVisible(true);
            } else {
                setCursorVisible(false);
                setCursorVisible(true);
            }
            if (showCtrl != 0) {
                ctrlView.show();
            } else {
                ctrlView.hide();
            }
        } else if (keepButtons) {
            if (commandView != null) {
                SLFunc.release(commandView);
                commandView = null;
            }
            // Button objects are kept, but all 40 slots are marked inactive.
            for (int slot = 0; slot < 40; slot++) {
                buttonActive[slot] = false;
            }
        } else {
            for (int slot = 0; slot < 40; slot++) {
                if (commandButtons[slot] != null) {
                    SLFunc.release(commandButtons[slot]);
                    commandButtons[slot] = null;
                }
                buttonActive[slot] = false;
            }
        }
        // -1 means no command is chosen; it is reset on every call, whichever branch ran.
        selectedCommand = -1;
    }

    // actors and targets 0-2 are party members, 3 and up are enemies
    public int calcActionResult(int actor, int target) {
        // The return value is either an amount (damage or similar) or 0/1 for a roll that lands,
        // depending on the action case.
        int result = 0;
        int damage;
        // Only the low 8 bits of the action code pick the case, so any higher bits in partyActions
        // or enemyActions are ignored here.
        switch ((actor < 3 ? partyActions[actor] : enemyActions[actor - 3]) & 0xff) {
            case 0:
                if (target >= 3) {
                    // Against an enemy the amount is 10-17, returned only when the roll is under
                    // resistRates[0]; otherwise 0 comes back.
                    damage = game.random() % 8 + 10;
                    if (game.random() % 100 < enemyTables[target - 3].resistRates[0]) {
                        break;
                    }
                    return result;
                }
                // Against a party member the amount is 8-12, with no resistance roll.
                return game.random() % 5 + 8;
            case 1:
                if (target >= 3) {
                    // 50-65 against an enemy. Breaking out of the switch is the path that returns
                    // damage; failing the resistRates[0] roll returns 0.
                    damage = game.random() % 16 + 50;
                    if (game.random() % 100 >= enemyTables[target - 3].resistRates[0]) {
                        return result;
                    }
                    break;
                }
                // Against a party member the amount is 30-45.
                return game.random() % 16 + 30;
            case 2:
                if (target >= 3) {
                    // 68-92 against an enemy, under the same resistRates[0] roll.
                    damage = game.random() % 25 + 68;
                    if (game.random() % 100 >= enemyTables[target - 3].resistRates[0]) {
                        return result;
                    }
                    break;
                }
                // Against a party member the amount is 45-65.
                return game.random() % 21 + 45;
            case 3:
                // 12-36. This case indexes enemyTables[target - 3] for any target, so it needs
                // target >= 3.
                damage = game.random() % 25 + 12;
                if (game.random() % 100 >= enemyTables[target - 3].resistRates[0]) {
                    return result;
                }
                break;
            case 4:
                if (target >= 3) {
                    // Returns 1 when the roll is under resistRates[3], else 0.
                    if (game.random() % 100 < enemyTables[target - 3].resistRates[3]) {
                        result = 1;
                    }
                    return result;
                }
                // hasEquipped(target, 59) always gives 1; otherwise 1 only when the raw roll is
                // under 8192.
                if (APP.getParty().hasEquipped(target, 59)) {
                    return 1;
                }
                if (game.random() < 8192) {
                    result = 1;
                }
                return result;
            case 5:
                if (target >= 3) {
                    int monsterId = enemyMonsterIds[target - 3];
                    // Monster ids 77 through 81 always give 0; any other enemy gives 1.
                    if (monsterId != 77 && monsterId != 78 && monsterId != 79 && monsterId != 80 && monsterId != 81) {
                        result = 1;
                    }
                    return result;
                }
                // Party targets always give 1.
                return 1;
            case 6:
            case 23:
                if (target >= 3) {
                    // Cases 6 and 23 share this logic, using resistRates[1] for enemies.
                    if (game.random() % 100 < enemyTables[target - 3].resistRates[1]) {
                        result = 1;
                    }
                    return result;
                }
                if (APP.getParty().hasEquipped(target, 59)) {
                    return 1;
                }
                // Equipment 40 lowers the threshold from 24576 to 3072. Equipment 59 is checked
                // first, so it wins when both are equipped.
                if (APP.getParty().hasEquipped(target, 40)) {
                    if (game.random() < 3072) {
                        result = 1;
                    }
                    return result;
                }
                if (game.random() < 24576) {
                    result = 1;
                }
                return result;
            case 7:
                if (target >= 3) {
                    if (game.random() % 100 < enemyTables[target - 3].resistRates[2]) {
                        result = 1;
                    }
                    return result;
                }
                // Target 0 always gets 0 here. Members 1 and 2 follow the same equipment checks as
                // case 6.
                if (target != 0) {
                    if (APP.getParty().hasEquipped(target, 59)) {
                        return 1;
                    }
                    if (APP.getParty().hasEquipped(target, 40)) {
                        if (game.random() < 3072) {
                            result = 1;
                        }
                        return result;
                    }
                    if (game.random() < 24576) {
                        return 1;
                    }
                }
                return result;
            case 8:
                if (target >= 3) {
                    // Enemies roll against resistRates[4]. Party members get 1 with equipment 59,
                    // else roll under 24576.
                    if (game.random() % 100 < enemyTables[target - 3].resistRates[4]) {
                        result = 1;
                    }
                    return result;
                }
                if (APP.getParty().hasEquipped(target, 59)) {
                    return 1;
                }
                if (game.random() < 24576) {
                    result = 1;
                }
                return result;
            case 9:
            case 24:
                if (target >= 3) {
                    // Enemies roll against resistRates[5]; party targets always give 1.
                    if (game.random() % 100 < enemyTables[target - 3].resistRates[5]) {
                        result = 1;
                    }
                    return result;
                }
                return 1;
            case 10:
            case 25:
                return 1;
            case 11:
                // 15-20 against an enemy, 25-30 against a party member.
                return target >= 3 ? game.random() % 6 + 15 : game.random() % 6 + 25;
            case 12:
                // Amount is 85-100 for any target.
                return game.random() % 16 + 85;
            case 13:
                return 9999;
            case 14:
                return 1;
            case 15:
                return 9999;
            case 22:
                // Amount is 24-44 for any target.
                return game.random() % 21 + 24;
            // Unlisted action codes return 0.
            default:
                return result;
        }
        // Only cases 0-3 reach this point, and only after a successful resistance roll.
        result = damage;
        return result;
    }

    public void loadEnemyImages() {
        // Three groups are loaded. A negative monster id marks an empty group.
        for (int i = 0; i < 3; i++) {
            if (groupMonsterIds[i] >= 0) {
                int spriteId = monsterSpriteTable[groupMonsterIds[i]][0] + 287 + 1;
                // The previous image is released before reloading, so calling this again for the
                // same group does not stack images.
                if (enemyImages[i] != null) {
                    SLFunc.release(enemyImages[i]);
                    enemyImages[i] = null;
                }
                // Column 6 of monsterSpriteTable selects the file.
                enemyImages[i] = SLImage.create(APP.getAssets().loadBitmap(GameData.monsterFiles[monsterSpriteTable[groupMonsterIds[i]][6]]), 4);
                enemyImages[i].setSmoothing(true);
                if (enemyImages[i] != null && monsterSpriteTable[groupMonsterIds[i]][0] == 23) {}
            }
        }
    }

    public void startEncounter(int index) {
        // Flag 96 is cleared before the battle starts. Column 0 of encounterTable is passed along
        // with the index itself.
        APP.getEventState().flags[96] = false;
        startBattle(encounterTable[index][0], index);
    }

    public void drawEnemies(boolean draw) {
        // Seven enemy slots, each drawn from its group's image via enemyGroup.
        for (int i = 0; i < 7; i++) {
            // Dead or hidden enemies are skipped, and nothing is drawn when draw is false.
            if (enemyHp[i] != 0 && enemyVisible[i] && draw) {
                animateEnemy(i);
                int group = enemyGroup[i];
                int monsterId = groupMonsterIds[group];
                int frameWidth = monsterSpriteTable[monsterId][2];
                int frameHeight = monsterSpriteTable[monsterId][3];
                int frameX;
                // The flipped frame offset applies only when an enemy's flip differs from the
                // group's record. The record is then updated, so the next enemy in that group with
                // the same flip draws frame 0.
                if (groupFlipped[group] != enemyFlip[i]) {
                    groupFlipped[group] = enemyFlip[i];
                    if (monsterSpriteTable[monsterId][0] == 23) {}
                    if (enemyFlip[i]) {
                        // Monster 9 uses the third frame (x = 2 × width); the others use the
                        // second.
                        if (monsterId != 9) {
                            frameX = frameWidth;
                        } else {
                            frameX = frameWidth * 2;
                        }
                    } else {
                        frameX = 0;
                    }
                } else {
                    frameX = 0;
                }
                SLRender3D.drawImage(enemyImages[group], enemyX[i], enemyY[i], frameX, 0.0F, frameWidth, frameHeight);
                // When column 4 is 1, a second frame from frameX + width is drawn over the same
                // spot. For example, width 48 and frameX 0 give source x 48.
                if (monsterSpriteTable[monsterId][4] == 1) {
                    SLRender3D.drawImage(enemyImages[group], enemyX[i], enemyY[i], frameWidth + frameX, 0.0F, frameWidth, frameHeight);
                }
            }
        }
    }

    // steps from the current enemy's x until a spot that overlaps no other visible enemy
    public int findEnemyX(boolean toRight) {
        int noPosition = 0;
        int currentX = enemyX[currentEnemy];
        int step;
        int candidateX;
        if (toRight) {
            // The step is the sprite width plus a 4 px gap. For example, width 40 at x 100 tries
            // 144, then 188.
            candidateX = monsterSpriteTable[enemyMonsterIds[currentEnemy]][2] + 4 + currentX;
            step = monsterSpriteTable[enemyMonsterIds[currentEnemy]][2] + 4;
        } else {
            candidateX = currentX - (monsterSpriteTable[enemyMonsterIds[currentEnemy]][2] + 4);
            step = (monsterSpriteTable[enemyMonsterIds[currentEnemy]][2] + 4) * -1;
        }
        search: while (true) {
            // The search stays below 240 going right and above 0 going left. Leaving that range
            // sets the result to 0.
            if (toRight ? candidateX < 240 : candidateX > 0) {
                int other = 0;
                while (true) {
                    if (other < 7) {
                        if (other == currentEnemy || enemyHp[other] == 0 || !enemyVisible[other]) {
                            other++;
                            continue;
                        }
                        int otherX = enemyX[other];
                        // Two sprites overlap unless the other's right edge is left of the
                        // candidate, or the other's left edge is right of the candidate's right
                        // edge.
                        if (monsterSpriteTable[enemyMonsterIds[other]][2] + otherX < candidateX || otherX > monsterSpriteTable[enemyMonsterIds[currentEnemy]][2] + candidateX) {
                            other++;
                            continue;
                        }
                    }
                    // other reaching 7 means no visible enemy overlaps the candidate.
                    if (other == 7) {
                        break;
                    }
                    candidateX += step;
                    continue search;
                }
            } else {
                candidateX = 0;
            }
            // Returns 0 when the sprite would extend past 240. For example, width 40 at 210 ends
            // at 250, so the result is 0.
            return monsterSpriteTable[enemyMonsterIds[currentEnemy]][2] + candidateX <= 240 ? candidateX : noPosition;
        }
    }
}
