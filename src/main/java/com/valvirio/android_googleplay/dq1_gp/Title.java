/*
 * Drives the start-up sequence up to the title menu as a state machine that advances one step per
 * updateTitle call: a splash logo, three staff-credit pages, then the animated title with its
 * opening menu, ending by setting game.state to 2. phase[0] selects the stage, phase[1] the step
 * inside it, and phase[2] a page index or sub-mode, while waitFrames, stateStartTime and skipped
 * carry timing and skip state between calls. Every call starts with hideAll, so an image slot
 * stays visible only if setImagePosition is called for it again in that call. reset must run
 * before the first update because it allocates imagePositions and cursorPositions; it also
 * restarts the sequence from the splash.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

public class Title {
    public Dq1 game;
    /**
     * Stage, step within the stage, and page index or sub-mode of the state machine; reset sets
     * all three to 0.
     */
    public int[] phase = new int[3];
    /**
     * When set, stage 0 opens common-text entry 6 in the message window and clears this flag; the
     * splash then waits until that window is no longer active.
     */
    public boolean pendingMessage;
    public Open opening = new Open();
    public SLImage[] titleImages = new SLImage[5];
    public SLImage bgImage;

    /**
     * Set by a tap or key skip; the skip checks ignore further input while it is true, and the
     * credit and title stages clear it again on entry.
     */
    public boolean skipped;
    public Message messageWindow;
    /**
     * Millisecond stamp the timed steps measure against: 3500 ms logo hold, 2700 ms per credit
     * page, 11500 ms and 7800 ms on the title.
     */
    public long stateStartTime;
    float animTime;
    /**
     * Reduced by game.frameDelta at the top of every updateTitle call and clamped at 0; steps that
     * test for 0 advance once it runs out.
     */
    public int waitFrames;
    /**
     * Refilled with randomRange(20, 139) by updateAnimation whenever it is negative; the title
     * animation step sets it to 0.
     */
    public int idleCounter;
    public int yOffset;
    /**
     * Cleared by hideAll on every call, together with image visibility.
     */
    public boolean[] optionFlags = new boolean[2];

    public String[] labels = new String[2];
    public SLVec2[] cursorPositions = new SLVec2[2];
    public int[] counters = new int[2];
    /** The colour of each of the two title texts. */
    public int[] textColors = { SLColor.packRgb(255, 255, 255), SLColor.packRgb(255, 255, 255) };
    /**
     * Indexed by phase[2] in the credit stage; phase[2] only advances while below 2, so the three
     * pages are shown in order.
     */
    private final String[] creditImageNames = {"STAFF_1.png", "STAFF_2.png", "STAFF_3.png"};
    /**
     * Loaded slot by slot into titleImages for the title stage; these slot numbers are the indexes
     * passed to setImagePosition.
     */
    private static final String[] titleImageNames = {"DQ1_dragon.png", "DQ1_rogo.png", "DQ1_kira.png", "DQ1_sub_jp.png", "DQ1_R.png"};
    /**
     * Per-slot visibility and position, set together by setImagePosition and matched by index to
     * titleImages.
     */
    public boolean[] imageVisible = new boolean[5];
    public SLVec2[] imagePositions = new SLVec2[5];
    /**
     * Base offsets per slot for updateAnimation, which adds (20, 184) to each; updateAnimation
     * never positions slot 2.
     */
    private static final SLVec2[] spritePositions = {new SLVec2(0.0f, 0.0f), new SLVec2(19.0f, 37.0f), new SLVec2(0.0f, 0.0f), new SLVec2(163.0f, 27.0f), new SLVec2(480.0f, 155.0f)};
    /**
     * Drawn by drawCredits 15 units apart, with a © mark before the first and third lines.
     */
    private static String[] creditLines = {"NORTHWIND WORKS/CEDAR FIELD/MAPLE ROAD GAMES/BLUE HARBOR", "All Rights Reserved.", "LANTERN MUSIC"};

    /**
     * imagePositions and cursorPositions stay unallocated here, so reset must be called before
     * updateTitle or setImagePosition writes to them.
     */
    public Title(Dq1 game) {
        setGame(game);
        this.opening.setGame(game);
        this.messageWindow = APP.getMessage();
        this.pendingMessage = false;
        for (int i = 0; i < 5; i++) {
            this.titleImages[i] = null;
            this.imageVisible[i] = false;
        }
        this.animTime = 0.0f;
        this.skipped = false;
    }

    /**
     * Used both for initial setup and when the menu returns selection 2: it releases the GameSys
     * state, frees every loaded image, blacks the background and allocates fresh position vectors,
     * putting phase back to stage 0.
     */
    public void reset() {
        GameSys.releaseState();
        this.phase[0] = 0;
        this.phase[1] = 0;
        this.phase[2] = 0;
        for (int i = 0; i < 5; i++) {
            if (this.titleImages[i] != null) {
                SLFunc.discard(this.titleImages[i]);
            }
            this.titleImages[i] = null;
        }
        Window.setBackgroundColor(0, 0, 0);
        Window.setClipRect(0, 0, 240, 240);
        this.waitFrames = 0;
        this.yOffset = 0;
        this.bgImage = null;
        this.skipped = false;
        for (int i = 0; i < 5; i++) {
            this.imagePositions[i] = new SLVec2();
        }
        for (int i = 0; i < 2; i++) {
            this.cursorPositions[i] = new SLVec2();
        }
        hideAll();
    }

    /**
     * Positions slots 1 and 4 on every call, and slots 0 and 3 as well when index is at least 1,
     * each at its spritePositions entry plus (20, 184): slot 1 lands at (39, 221), slot 4 at (500,
     * 339), slot 3 at (183, 211). animTime grows by 0.75 per call.
     */
    public void updateAnimation(int index) {
        String[] resources = {"title_2_01.png", "title_2_02.png", "title_2_03.png", "title_2_04.png", "title_2_05.png"};
        int offset = 12 - this.idleCounter;
        this.animTime += 0.75f;
        setImagePosition(1, spritePositions[1].x + 20.0f, spritePositions[1].y + 184.0f);
        setImagePosition(4, spritePositions[4].x + 20.0f, spritePositions[4].y + 184.0f);
        if (index >= 1) {
            setImagePosition(0, spritePositions[0].x + 20.0f, spritePositions[0].y + 184.0f);
            setImagePosition(3, spritePositions[3].x + 20.0f, spritePositions[3].y + 184.0f);
        }
        if (index == 2 && this.opening.dimOverlay != null) {
            this.opening.dimOverlay.isRunning();
        }
        if (this.idleCounter < 0) {
            this.idleCounter = SLFunc.randomRange(20, 139);
        }
    }

    /**
     * Visibility set here lasts only until the next updateTitle call, which starts with hideAll.
     */
    public void setImagePosition(int index, float x, float y) {
        if (index > 5) {
            return;
        }
        this.imageVisible[index] = true;
        this.imagePositions[index].set(x, y);
    }

    public void setGame(Dq1 game) {
        this.game = game;
    }

    public void hideAll() {
        for (int i = 0; i < 5; i++) {
            this.imageVisible[i] = false;
        }
        for (int i = 0; i < 2; i++) {
            this.optionFlags[i] = false;
        }
    }

    public void updateTitle() {
        hideAll();
        this.waitFrames -= this.game.frameDelta;
        if (this.waitFrames < 0) {
            this.waitFrames = 0;
        }
        // Stage 0 lasts a single call: it opens any pending message and moves straight to the
        // splash.
        if (this.phase[0] == 0) {
            if (this.pendingMessage) {
                this.messageWindow.startFromTable(this.game.gameData.getCommonText(), 6, 0, false);
                this.pendingMessage = false;
            }
            this.phase[0] = 5;
        } else if (this.phase[0] == 5 && !this.messageWindow.active) {
            // splash logo
            int logoY = (int) (((APP.getScreen().height - 26.95f) / 2.0f - APP.getScreen().top) / 0.55f);
            boolean skipFade = false;
            // A tap or key during steps 0 to 20 jumps to step 30, loading the logo first if it is
            // not loaded yet; the step chain below is tested in the same call, so step 30 can end
            // the splash at once.
            if ((this.game.getInput().isTapped() || this.game.getInput().isKeyPressed()) && !this.skipped && this.phase[1] <= 20) {
                if (this.titleImages[0] == null) {
                    this.titleImages[0] = SLImage.loadWithFlags(this.game.assets.open("squeni_logo.png"), 4);
                    this.titleImages[0].setSmooth(true);
                }
                skipFade = this.phase[1] < 10;
                this.skipped = true;
                this.stateStartTime = 0L;
                setImagePosition(0, 60.0f, logoY);
                this.phase[1] = 30;
                APP.getMask().start(75, 0, true);
            }
            // Steps: 0 arms the load, 10 loads the logo and starts the mask, 20 holds, 25 starts
            // the closing mask, 30 frees the logo and moves to the credit stage.
            if (this.phase[1] == 0) {
                this.phase[1] = 10;
                this.waitFrames = 0;
            } else if (this.phase[1] == 10 && this.waitFrames == 0) {
                this.titleImages[0] = SLImage.loadWithFlags(this.game.assets.open("squeni_logo.png"), 4);
                this.titleImages[0].setSmooth(true);
                APP.getMask().start(-500, 0, true);
                this.phase[1] = 20;
                this.stateStartTime = SLFunc.currentTimeMillis();
            } else if (this.phase[1] == 20) {
                setImagePosition(0, 60.0f, logoY);
                if (APP.getMask().finished || skipFade) {
                    // The hold ends once the mask reports finished and either 3500 ms have passed
                    // since step 10 or a skip occurred.
                    if (SLFunc.currentTimeMillis() - this.stateStartTime >= 3500 || this.skipped) {
                        this.stateStartTime = 0L;
                        this.waitFrames = 0;
                        this.phase[1] = 25;
                    }
                }
            } else if (this.phase[1] == 25) {
                setImagePosition(0, 60.0f, logoY);
                // waitFrames was set to 0 on leaving step 20, so this runs on the next call.
                if (this.waitFrames == 0) {
                    APP.getMask().start(500, 0, true);
                    this.phase[1] = 30;
                }
            } else if (this.phase[1] == 30) {
                // While game.holdLogo is set the logo stays on screen and the stage does not
                // advance.
                if (!this.game.holdLogo) {
                    if (this.titleImages[0] != null) {
                        SLFunc.discard(this.titleImages[0]);
                        this.titleImages[0] = null;
                    }
                    this.phase[0] = 10;
                    this.phase[1] = 0;
                    this.phase[2] = 0;
                } else {
                    setImagePosition(0, 60.0f, logoY);
                }
            }
        } else if (this.phase[0] == 10) {
            // staff credit pages
            if ((this.game.getInput().isTapped() || this.game.getInput().isKeyPressed()) && !this.skipped) {
                // A skip goes straight to the menu step (stage 20, step 40, phase[2] 0) and starts
                // music 18: before step 20 all images are freed and a mask starts, during step 20
                // the mask alpha is zeroed instead. The return skips the mask and message updates
                // at the end of this call.
                if (this.phase[1] < 20) {
                    this.phase[0] = 20;
                    this.phase[1] = 40;
                    this.phase[2] = 0;
                    for (int i = 0; i < 5; i++) {
                        if (this.titleImages[i] != null) {
                            SLFunc.discard(this.titleImages[i]);
                            this.titleImages[i] = null;
                        }
                    }
                    this.game.bgm.play(18);
                    APP.getMask().start(75, 0, true);
                } else {
                    this.phase[0] = 20;
                    this.phase[1] = 40;
                    this.phase[2] = 0;
                    this.game.bgm.play(18);
                    APP.getMask().alpha = 0;
                }
                this.skipped = true;
                return;
            }
            // Step 0 prepares a page: black background, GameSys state and mask at -500, and the
            // stamp that step 15 measures 2700 ms against.
            if (this.phase[1] == 0) {
                Window.setBackgroundColor(0, 0, 0);
                Window.setClipRect(0, 0, 240, 240);
                GameSys.setState(-500);
                this.game.fader.setActive(false);
                APP.getMask().start(-500, 0, true);
                this.phase[1] = 10;
                this.waitFrames = 0;
                this.stateStartTime = SLFunc.currentTimeMillis();
                this.skipped = false;
            } else if (this.phase[1] == 10) {
                Window.setBackgroundColor(255, 255, 255);
                if (this.titleImages[0] != null) {
                    SLFunc.discard(this.titleImages[0]);
                }
                // Page phase[2] is centred with x = (581.8182 - width) / 2, so a 400-wide image
                // sits at 90.9; y uses the splash formula with the image's own height.
                this.titleImages[0] = SLImage.loadWithFlags(this.game.assets.open(this.creditImageNames[this.phase[2]]), 4);
                this.titleImages[0].setSmooth(true);
                int creditY = (int) (((APP.getScreen().height - this.titleImages[0].getHeight() * 0.55f) / 2.0f - APP.getScreen().top) / 0.55f);
                setImagePosition(0, (581.8182f - this.titleImages[0].getWidth()) / 2.0f, creditY);
                this.phase[1] = 15;
            } else if (this.phase[1] == 15) {
                int creditY = (int) (((APP.getScreen().height - this.titleImages[0].getHeight() * 0.55f) / 2.0f - APP.getScreen().top) / 0.55f);
                setImagePosition(0, (581.8182f - this.titleImages[0].getWidth()) / 2.0f, creditY);
                if (SLFunc.currentTimeMillis() - this.stateStartTime >= 2700) {
                    GameSys.setState(500);
                    APP.getMask().start(500, 0, true);
                    this.phase[1] = 20;
                }
            } else if (this.phase[1] == 20) {
                Window.setBackgroundColor(255, 255, 255);
                // Waits on game.fader, not the mask; then shows the next page, or after page 2 or
                // a skip enters the title stage, at step 40 when skipped so the timed title
                // animation is bypassed.
                if (this.phase[1] == 20 && this.game.fader.finished) {
                    if (this.phase[2] < 2 && !this.skipped) {
                        this.phase[2]++;
                        this.phase[1] = 0;
                    } else {
                        this.phase[0] = 20;
                        this.phase[1] = 0;
                        this.phase[2] = 0;
                        if (this.skipped) {
                            this.phase[1] = 40;
                        }
                    }
                } else {
                    int creditY = (int) (((APP.getScreen().height - this.titleImages[0].getHeight() * 0.55f) / 2.0f - APP.getScreen().top) / 0.55f);
                    setImagePosition(0, (581.8182f - this.titleImages[0].getWidth()) / 2.0f, creditY);
                }
            }
        } else if (this.phase[0] == 20) {
            // title screen and its menu
            if (this.phase[1] < 40 && (this.game.getInput().isTapped() || this.game.getInput().isKeyPressed()) && !this.skipped) {
                // A tap before step 40 jumps to the menu step with phase[2] 0; the step chain is
                // tested next, so images load and the menu starts in this same call.
                this.phase[0] = 20;
                this.phase[1] = 40;
                this.phase[2] = 0;
                this.opening.initialized = false;
                this.game.fader.setActive(false);
                this.skipped = false;
            }
            if (this.phase[1] == 0) {
                this.game.bgm.play(18);
                // waitFrames = 1 marks the 11500 ms wait below; the frameDelta decrement at the
                // top also lowers it, and whichever reaches zero first ends the wait.
                this.waitFrames = 1;
                this.stateStartTime = SLFunc.currentTimeMillis();
                this.phase[1] = 10;
                this.game.fader.setActive(false);
                this.skipped = false;
            } else if (this.phase[1] == 10 && this.waitFrames != 0) {
                if (SLFunc.currentTimeMillis() - this.stateStartTime >= 11500) {
                    this.waitFrames = 0;
                    this.stateStartTime = 0L;
                }
            } else if (this.phase[1] == 10 && this.waitFrames == 0) {
                // Loads all five title images, starts the fader at -1000 and spends one call in
                // step 20 before the timed animation.
                for (int i = 0; i < 5; i++) {
                    if (this.titleImages[i] != null) {
                        SLFunc.discard(this.titleImages[i]);
                    }
                    this.titleImages[i] = SLImage.loadWithFlags(this.game.assets.open(titleImageNames[i]), 4);
                    this.titleImages[i].setSmooth(true);
                }
                GameSys.setState(-1000);
                this.game.fader.start(-1000, 0, false);
                this.phase[1] = 20;
            } else if (this.phase[1] == 20) {
                this.phase[1] = 30;
                this.stateStartTime = SLFunc.currentTimeMillis();
                this.idleCounter = 0;
            } else if (this.phase[1] == 30) {
                updateAnimation(0);
                // After 7800 ms slots 0 and 3 join, the opening menu is reset and phase[2] is set
                // straight to 10, since the images are already loaded.
                if (SLFunc.currentTimeMillis() - this.stateStartTime >= 7800) {
                    setImagePosition(0, spritePositions[0].x + 20.0f, spritePositions[0].y + 184.0f);
                    setImagePosition(3, spritePositions[3].x + 20.0f, spritePositions[3].y + 184.0f);
                    this.phase[1] = 40;
                    this.opening.initialized = false;
                    this.opening.reset();
                    this.opening.dimOverlay.restart();
                    this.phase[2] = 10;
                }
            } else if (this.phase[1] == 40) {
                // phase[2] 0 is reached only through a skip: it loads the images the animated
                // steps would have loaded, resets and runs the opening menu once, then switches to
                // 10.
                if (this.phase[2] == 0) {
                    for (int i = 0; i < 5; i++) {
                        if (this.titleImages[i] != null) {
                            SLFunc.discard(this.titleImages[i]);
                        }
                        this.titleImages[i] = SLImage.loadWithFlags(this.game.assets.open(titleImageNames[i]), 4);
                        this.titleImages[i].setSmooth(true);
                    }
                    this.opening.initialized = false;
                    this.opening.reset();
                    updateAnimation(1);
                    if (this.opening.dimOverlay != null) {
                        this.opening.dimOverlay.restart();
                    }
                    this.opening.update();
                    this.phase[2] = 10;
                    this.game.fader.setActive(false);
                    updateAnimation(1);
                } else if (this.phase[2] == 10) {
                    updateAnimation(2);
                    // opening.update returns the menu result: 0 leaves through stage 999, 2 calls
                    // reset and restarts from the splash, other values keep the menu running.
                    int selection = this.opening.update();
                    if (selection == 0) {
                        this.phase[0] = 999;
                    } else if (selection == 2) {
                        reset();
                    }
                }
                // When neither music 18 nor 17 is playing any more, the title closes with mask
                // 1000 and step 50 loops back to the credit pages.
                if (APP.getSound().findTrack(18) < 0 && APP.getSound().findTrack(17) < 0) {
                    this.phase[1] = 50;
                    APP.getMask().start(1000, 0, true);
                }
            } else if (this.phase[1] == 50) {
                // Once the fader finishes, all sound stops and the opening menu's controls and
                // views are released before the credits begin again.
                if (this.game.fader.finished) {
                    this.phase[0] = 10;
                    this.phase[1] = 0;
                    this.phase[2] = 0;
                    APP.getSound().stopAll();
                    this.opening.clearControls();
                    this.opening.releaseViews();
                } else {
                    updateAnimation(1);
                }
            }
        } else if (this.phase[0] == 999) {
            // leave the title screen
            for (int i = 0; i < 5; i++) {
                if (this.titleImages[i] != null) {
                    SLFunc.discard(this.titleImages[i]);
                    this.titleImages[i] = null;
                }
            }
            // Stage 999 frees the title images, closes the shared message window and sets
            // game.state to 2 with a -300 mask start; phase[0] stays 999.
            APP.getMessage().close();
            this.game.state = 2;
            APP.getMask().start(-300, 0, true);
        }
        // Runs on every call except the one in which a credit page is skipped, which returns
        // early.
        APP.getMask().update();
        this.messageWindow.update(true, true);
        this.messageWindow.updateVisibility();
    }

    public void drawCredits() {
        int baseY = (int) (APP.getScreen().height - 59.0f);
        SLRender3D.setLineWidth(9.0f);
        SLFont font = new SLFont(9.0f);
        float textWidth = SLFunc.measureWidth(creditLines[0], font);
        float markWidth = SLFunc.measureWidth("©", font);
        float startX = ((320.0f - textWidth) - markWidth) / 2.0f;
        SLRender3D.drawString("©", startX, baseY);
        SLRender3D.drawString("©", startX, baseY + 30);
        SLRender3D.drawString(creditLines[0], startX + markWidth, baseY);
        SLRender3D.drawString(creditLines[1], startX + markWidth, baseY + 15);
        SLRender3D.drawString(creditLines[2], startX + markWidth, baseY + 30);
        SLFunc.discard(font);
    }
}
