package com.valvirio.android_googleplay.dq2_gp;

public class Battle extends SLObject {

    public int labelIndex;
    public String msg;
    public int selectedIndex;
    public int hoveredIndex;
    public SLImage img4;
    public float fadeRate;
    public Dq2 m_Game;
    public Message message;
    public SLImage background[];
    public int[] attackFlags;
    public int[] command;
    public int[] statusA;
    public int[] statusB;
    public int[] statusC;
    public int[] enemyKind;
    public int[] evtCount;
    public int[] type;
    public boolean[] statusA2;
    public boolean[] statusA4;
    public CCtrlView menuViews[];
    public boolean menuVisible[];
    public CUIView iconViews[];
    public SLImage bitmap4;
    public boolean refreshBG;
    public int guardTurns;
    public int commandIndex;
    public int counter;
    public int maskA;
    public int maskB;
    public int imgCurr;
    public int effectType;
    public int effectCounter;
    public int effectTarget;
    public boolean particlesActive;
    public CUIView messageList;
    public SLBitmap shadowBitmap;
    public SLBitmap backgroundBitmap;
    public SLBitmap bitmapB;

    public void drawEntrance() {
        // Each call with a positive counter only counts down and draws nothing, so the entrance
        // starts after that many frames.
        if (this.counter > 0) {
            this.counter--;
            return;
        }

        // One-shot flag: the command buttons are rebuilt once, on the first frame that gets past
        // the delay.
        if (this.refreshBG) {
            this.refreshBG = false;
            this.refreshCommandButtons();
        }

        SLRender3D.fillRect(0.0F, 0.0F, 320.0F, APP.getScreen().height, SLColor.argb(0, 0, 0, (int) (128.0F * this.fadeRate)));

        // draw the scene into an offscreen bitmap first
        SLRender3D.beginTarget(this.bitmapB);
        SLRender3D.setColor(255, 255, 255, 255);
        SLRender3D.setBlendMode(10);
        SLRender3D.drawBitmap(this.backgroundBitmap, 0.0F, 46.0F);

        // Cards are drawn into the scene only once the band is fully open and attackFlags[0] is at
        // least 1.
        if (this.fadeRate >= 1.0F && this.attackFlags[0] >= 1) {
            SLRender3D.setBlendMode(11);
            this.drawCards(true);
        }

        this.playEffect();
        SLRender3D.endTarget();
        SLRender3D.beginTarget(this.shadowBitmap);
        SLRender3D.setScale(2.0F, 2.0F);
        SLRender3D.drawBitmap(this.bitmapB, 0.0F, -92.0F);
        SLRender3D.endTarget();
        // 67.9983 in the top formula below is 102 × 0.66665, half of the 204-row band at this
        // scale, so the band stays centred as it grows.
        SLRender3D.setScale(0.66665F, 0.66665F);

        // the visible band opens vertically from the middle as fadeRate grows
        int top = (int) (145.0F + 67.9983F * (1.0F - this.fadeRate) + APP.getScreen().offsetY);
        // At fadeRate 0 this gives srcY 102 and srcHeight 0; at 1 it gives srcY 0, srcHeight 204
        // and top 145 + offsetY.
        int srcY = (int) (102.0F - 102.0F * this.fadeRate);
        int srcHeight = (int) (204.0F * this.fadeRate);

        SLRender3D.drawBitmapRegion(this.shadowBitmap, 0.0F, top, 0.0F, srcY, 512.0F, srcHeight);
        SLRender3D.setBlendMode(1);
    }

    public void onAnimationStep() {
    }

    public void playEffect() {
        // Indexed by effectCounter % 4: phases 0 and 2 give +2, phases 1 and 3 give -2, so the
        // views jitter by 2 pixels each step.
        final int[] ofs = new int[] {2, -2, 2, -2};

        if (this.effectType == 0) {
            return;
        }

        switch (this.effectType) {
            case 0x10000: // flash
                if (this.effectCounter <= 0) {
                    this.effectType = 0;
                } else {
                    this.effectCounter--;

                    // Targets 3 and up are enemies, indexed as effectTarget - 3; lower targets
                    // only run the countdown.
                    if (this.effectTarget >= 3) {
                        // Toggles every two steps, and odd counts keep the state. The final step
                        // reaches 0, so the flash always ends with the flag false.
                        if (this.effectCounter % 4 == 2) {
                            this.statusA4[this.effectTarget - 3] = true;
                        } else if (this.effectCounter % 4 == 0) {
                            this.statusA4[this.effectTarget - 3] = false;
                        }
                    }
                }
                break;

            case 0x20000: // blink out
                if (this.effectCounter <= 0) {
                    this.effectType = 0;
                } else {
                    this.effectCounter--;

                    if (this.effectTarget >= 3) {
                        // The step that reaches 0 hits the % 4 == 0 branch, so statusA2 always
                        // ends true.
                        if (this.effectCounter % 4 == 2) {
                            this.statusA2[this.effectTarget - 3] = false;
                            this.onAnimationStep();
                        } else if (this.effectCounter % 4 == 0) {
                            this.statusA2[this.effectTarget - 3] = true;
                        }
                    }
                }
                break;

            case 0x30000: // shake
                if (this.effectCounter <= 0) {
                    this.effectType = 0;
                } else {
                    this.effectCounter--;

                    int phase = this.effectCounter % 4;
                    int offset = ofs[phase];

                    // The last step forces offset 0 so the icons and message box end at their
                    // resting x.
                    if (this.effectCounter == 0) {
                        offset = 0;
                    }
                    int slot = 0;

                    // Only non-null icons take a slot, so the remaining icons are packed left
                    // without gaps.
                    for (int iconIndex = 0; iconIndex < 3; iconIndex++) {
                        if (this.iconViews[iconIndex] != null) {
                            this.iconViews[iconIndex].setPosition(slot * this.iconViews[iconIndex].getSize().width + offset, this.iconViews[iconIndex].getPosition().y);
                            slot++;
                        }
                    }

                    APP.getScene().msgBox.setPosition(offset, APP.getScene().msgBox.getPosition().y);

                    this.message.textShown = true;
                    this.message.skipCount = offset;
                }
                break;

            case 0x40000: // sprite animation
                this.onAnimationStep();
                this.drawCards(false);
                SLRender3D.resetTransform();
                SLRender3D.setColor(255, 255, 255, 255);

                // Column 5 of the table selects the layout. Each frame is held for two calls
                // (effectCounter / 2), and columns 8 to 15 give at most 8 frames. A negative frame
                // ends the effect early.
                if (Battle.monsterParamTable[this.imgCurr][5] == 4) {
                    if (this.effectCounter / 2 < 8) {
                        int frame = Battle.monsterParamTable[this.imgCurr][8 + (this.effectCounter / 2)];

                        if (frame >= 0) {
                            int drawY = Battle.monsterParamTable[this.imgCurr][7];
                            int width = Battle.monsterParamTable[this.imgCurr][3];
                            int height = Battle.monsterParamTable[this.imgCurr][4];
                            // The sheet is 3 frames wide: frame 4 gives srcX = width and srcY =
                            // height.
                            int srcX = width * (frame % 3);
                            int srcY = height * (frame / 3);
                            SLRender3D.drawImageRegion(this.bitmap4, width * 0, drawY, srcX, srcY, width, height);
                            SLRender3D.drawImageRegion(this.bitmap4, width * 2, drawY, srcX, srcY, width, height);
                            SLRender3D.drawImageRegion(this.bitmap4, width * 4, drawY, srcX, srcY, width, height);
                            // Copies at even multiples of width are drawn plain, and those at 1
                            // and 3 are drawn mirrored, giving five across.
                            SLRender3D.setScale(-1.0F, 1.0F);
                            SLRender3D.drawImageRegion(this.bitmap4, width * 1, drawY, srcX, srcY, width, height);
                            SLRender3D.drawImageRegion(this.bitmap4, width * 3, drawY, srcX, srcY, width, height);
                            this.effectCounter++;
                        } else {
                            this.effectType = 0;
                        }
                    } else {
                        this.effectType = 0;
                    }
                } else if (Battle.monsterParamTable[this.imgCurr][5] == 5) {
                    // This layout runs 13 steps from slotIndexTable, up to 5 sprites per step. A
                    // -2 in part 0 fills the battle area instead.
                    if (this.effectCounter / 2 < 13) {
                        for (int part = 0; part < 5; part++) {
                            int sprite = Battle.slotIndexTable[this.effectCounter / 2][part];

                            if (sprite >= 0) {
                                int dstX = Battle.spriteRectTable[sprite][0];
                                int dstY = Battle.spriteRectTable[sprite][1];
                                int srcX = Battle.spriteRectTable[sprite][2];
                                int srcY = Battle.spriteRectTable[sprite][3];
                                int width = Battle.spriteRectTable[sprite][4];
                                int height = Battle.spriteRectTable[sprite][5];

                                // sprites 1 and 3 are drawn mirrored
                                if (sprite == 1 || sprite == 3) {
                                    SLRender3D.setScale(-1.0F, 1.0F);
                                }
                                SLRender3D.drawImageRegion(this.bitmap4, dstX, dstY, srcX, srcY, width, height);
                            } else if (sprite == -2 && part == 0) {
                                // 46 to 148 (46 + 102) is the same battle-window band used by the
                                // clamp below.
                                SLRender3D.fillRect(0.0F, 46.0F, 240.0F, 102.0F, SLColor.rgb(200, 255, 255));
                            }
                        }
                        this.effectCounter++;
                    } else {
                        this.effectType = 0;
                    }
                } else {
                    if (this.effectCounter / 2 < 8) {
                        int frame = Battle.monsterParamTable[this.imgCurr][8 + (this.effectCounter / 2)];
                        int enemy = this.effectTarget - 3;

                        // Ends the effect when the frame list runs out or the target is not an
                        // enemy.
                        if (frame < 0 || enemy < 0) {
                            this.effectType = 0;
                        } else {
                            int baseX = this.evtCount[enemy];
                            int posY = this.type[enemy];
                            int posX = Battle.enemyStatTable[this.enemyKind[enemy]][2] / 2 + baseX;

                            // Layout 0 adds the enemy's full height, 1 adds half, and 3 pins to y
                            // 0. Other layouts use the enemy's y as is.
                            if (Battle.monsterParamTable[this.imgCurr][5] == 0) {
                                posY += Battle.enemyStatTable[this.enemyKind[enemy]][3];
                            } else if (Battle.monsterParamTable[this.imgCurr][5] == 1) {
                                posY += Battle.enemyStatTable[this.enemyKind[enemy]][3] / 2;
                            } else if (Battle.monsterParamTable[this.imgCurr][5] == 3) {
                                posY = 0;
                            }
                            posX += Battle.monsterParamTable[this.imgCurr][6];
                            int drawY = posY + Battle.monsterParamTable[this.imgCurr][7];
                            int width = Battle.monsterParamTable[this.imgCurr][3];
                            int height = Battle.monsterParamTable[this.imgCurr][4];
                            int srcX = width * frame;

                            // keep the sprite inside the battle window
                            if (drawY < 46) {
                                drawY = 46;
                            }
                            // The bottom limit is applied last, so a sprite taller than 102 rows
                            // ends above 46. Example: height 40 and drawY 120 give posY 108.
                            posY = drawY + height > 148 ? 148 - height : drawY;

                            SLRender3D.drawImageRegion(this.bitmap4, posX, posY, srcX, 0, width, height);
                            this.effectCounter++;
                        }
                    } else {
                        this.effectType = 0;
                    }
                }

                // Every path that ends the animation frees the effect image here.
                if (this.effectType == 0) {
                    this.releaseBattleImage();
                }
                break;

            // Unknown effect types are dropped rather than kept running.
            default:
                this.effectType = 0;
                this.effectCounter = 0;
                break;
        }

        // Clears any mirrored scale left by the sprite layouts before later drawing.
        SLRender3D.resetTransform();
        SLRender3D.setColor(255, 255, 255, 255);
    }

    public void loadBattleImage() {
        // A negative imgCurr loads nothing and leaves the current image in place.
        if (this.imgCurr >= 0) {
            // The previous image is freed before the new one replaces it.
            this.releaseBattleImage();
            int mode = Battle.monsterParamTable[this.imgCurr][1];
            int count = Battle.monsterParamTable[this.imgCurr][2];
            int resourceId = Battle.monsterParamTable[this.imgCurr][0] + 350;
            SLBitmap bmp = APP.getResources().loadBitmap(GameData.effectImageFiles[Battle.monsterParamTable[this.imgCurr][0]]);
            this.img4 = SLImage.create(bmp, 4);
            this.img4.setSmooth(true);
            this.bitmap4 = this.img4;

            if (this.bitmap4 != null && count > 0) {}
        }
    }

    public void releaseBattleImage() {
        if (this.img4 != null) {
            SLFunc.release(this.img4);
            this.img4 = null;
        }
    }

    public void updateSelection() {
        boolean focused = false;
        boolean tapped = false;
        int activeIndex = -1;
        int index;
        int other;

        for (index = 0; index < 20; index++) {
            if (!this.menuVisible[index] || this.menuViews[index] == null || this.menuViews[index].getControl() == null) {
                continue;
            }

            // The touch sound plays for every touched entry up to the one that ends the loop.
            if (this.menuViews[index].getControl().isTouched()) {
                this.m_Game.sound.play(41, 5);
            }

            // Only the first entry that gains focus or is tapped is handled. Focus clears
            // hoveredIndex and a tap clears selectedIndex, so at most one of them names an entry.
            if (this.selectedIndex != index && this.menuViews[index].getControl().isFocused()) {
                focused = true;
                activeIndex = index;
                this.selectedIndex = index;
                this.hoveredIndex = -1;
                this.msg = this.menuViews[index].getControl().getLabel().getText();
                break;
            }

            if (this.hoveredIndex != index && this.menuViews[index].getControl().isTapped()) {
                tapped = true;
                this.menuViews[index].select();
                this.selectedIndex = -1;
                activeIndex = this.hoveredIndex = index;
                this.msg = this.menuViews[index].getControl().getLabel().getText();

                if (this.commandIndex == 2 && this.command[1] == 100) {
                    // Toggled off then on before the label is set to the tapped entry's text.
                    this.setInfoBar(false);
                    this.setInfoBar(true);
                    this.setLabel(this.labelIndex, 2, this.msg, true);
                } else if (this.commandIndex == 4 && this.command[1] != 200 && this.command[1] != 300) {
                    this.refreshNameLabel(false);
                    this.refreshNameLabel(true);
                    this.setLabel(this.labelIndex, 2, this.msg, true);
                }

                break;
            }
        }

        if (focused || tapped) {
            // entries 1 and 4 stand for each other in this command layout
            if (this.command[0] == 100 && index == 1) {
                if (focused) {
                    this.selectedIndex = 4;
                } else if (tapped) {
                    this.hoveredIndex = 4;
                }
            } else if (this.command[0] == 100 && index == 4) {
                if (focused) {
                    this.selectedIndex = 1;
                } else if (tapped) {
                    this.hoveredIndex = 1;
                }
            }

            // reset every other visible entry
            for (other = 0; other < 40; other++) {
                if (activeIndex <= 13) {
                    if (this.menuVisible[other] && activeIndex != other) {
                        if (this.menuViews[other] != null) {
                            this.menuViews[other].setState(0);
                        }
                    }
                } else if (this.menuVisible[other]) {
                    if (activeIndex != other) {
                        if (this.menuViews[other] != null) {
                            this.menuViews[other].setState(0);
                        }
                    }
                }
            }
        }

        if (this.messageList != null) {
            this.messageList.updatePageLabel();

            // Scrolling up wins when both are reported in the same frame. No bounds are applied to
            // the index here.
            if (this.messageList.isScrollUp()) {
                this.m_Game.sound.play(41, 5);
                this.messageList.setScrollIndex(this.messageList.getScrollIndex() - 1);

            } else if (this.messageList.isScrollDown()) {
            	this.m_Game.sound.play(41, 5);
                this.messageList.setScrollIndex(this.messageList.getScrollIndex() + 1);
            }
        }
    }
}
