package com.valvirio.android_googleplay.dq2_gp;

import android.util.Log;

public class Title extends SLObject {

    /**
     * Loaded in order into images[0..2] for the title screen, so each index matches the sprite
     * slot that layoutSprites and the slide-in position.
     */
    private static final String[] imageNames = {"title_tate2.png", "title_1.png", "subtitle1.png"};

    // state[0]: scene phase, state[1]: step within the phase, state[2]: phase-specific value
    public int[] state = new int[3];

    /**
     * Created in the constructor, bound to the same game, and released and nulled by reset().
     */
    public Open openPanel = null;
    /**
     * Each slot is consumed before another image is loaded into it, so a slot holds at most one
     * loaded image.
     */
    public SLImage[] images = new SLImage[3];
    public boolean[] flags = new boolean[2];
    public String[] texts = new String[2];
    public SLVec2[] positions2 = SLVec2.createArray(2);
    public int[] values = new int[2];
    /**
     * Cleared at the start of every update() and set again only by setPosition or
     * setPositionScaled during that frame.
     */
    public boolean[] visible = new boolean[3];
    public SLVec2[] positions = SLVec2.createArray(3);
    public Dq2 game;
    public Message message;
    public boolean messagePending;
    public SLImage extraImage;
    public boolean skipped;
    public int count;
    public SLBitmap bitmap;
    private final String[] staffNames = {"\uff2b\uff25\uff2e\uff2a\uff29\u3000\uff21\uff32\uff21\uff34\uff21", "\uff2d\uff29\uff33\uff21\uff2b\uff29\u3000\uff2f\uff24\uff21", "\uff34\uff21\uff32\uff2f\u3000\uff2b\uff21\uff37\uff21\uff2e\uff2f"};
    /**
     * Phase 10 shows these in order, indexed by state[2] from 0 to 2.
     */
    private final String[] staffImages = {"ARATA.png", "ODA.png", "KAWANO.png"};
    private final String[] copyrightLines = {"NORTH WIND WORKS/BLUE FEATHER LAB/MAPLE SOFTWARE/EXAMPLE GAMES", "All Rights Reserved.", "KAWANO MUSIC"};
    /**
     * Timestamp from SLFunc.currentTimeMillis that the logo (3500 ms), staff card (2700 ms) and
     * title (11500 ms) holds are measured from; 0 means cleared.
     */
    public long startTime;
    public int frame;
    /**
     * Lowered by game.screenWidth on every update and clamped at 0; the steps that test it proceed
     * only once it reads 0.
     */
    public int waitTimer;

    // The same arrays under the names the title's drawing pass reads
    public boolean[] imageVisible = this.visible;
    public SLVec2[] imagePositions = this.positions;
    public boolean[] textVisible = this.flags;
    public int[] textColors = this.values;
    public SLVec2[] textPositions = this.positions2;
    public int[] counters = this.state;

    /**
     * Shares the game with the Open panel and takes the shared Message from APP; all three image
     * slots start empty and hidden.
     */
    public Title(Dq2 dq2) {
        setGame(dq2);
        this.openPanel = new Open();
        this.openPanel.setGame(dq2);
        this.message = APP.getMessage();
        this.messagePending = false;
        for (int i = 0; i < 3; i++) {
            this.images[i] = null;
            this.visible[i] = false;
        }
        this.extraImage = null;
        this.skipped = false;
    }

    @Override
    public void reset() {
        Log.d("Title", "release_OK");
        if (this.openPanel != null) {
            SLFunc.consume(this.openPanel);
            this.openPanel = null;
        }
        if (this.bitmap != null) {
            SLFunc.consume(this.bitmap);
            this.bitmap = null;
        }
        for (int i = 0; i < 3; i++) {
            if (this.images[i] != null) {
                SLFunc.consume(this.images[i]);
                this.images[i] = null;
            }
        }
    }

    /**
     * Places the three title sprites at their fixed design coordinates; through setPosition after
     * the logo phase each lands at 1.45 times these, e.g. sprite 0 at (120.35, 79.75 + offsetY).
     */
    public void layoutSprites(int unused) {
        setPosition(0, 83.0f, 55.0f);
        setPosition(1, 12.0f, 55.0f);
        setPosition(2, 37.0f, 109.0f);
    }

    /**
     * Indexes above 2 are ignored. Up to phase 5 the scale is 0.55, later 1.45; x is scaled, y is
     * scaled then shifted by the screen offsetY truncated to an int. Example: phase 5, (60, 411)
     * gives (33.0, 226.05 + offsetY).
     */
    public void setPosition(int index, float x, float y) {
        if (index <= 2) {
            float scale = 1.45f;
            int offsetY = (int) APP.getScreen().offsetY;
            if (this.state[0] <= 5) {
                scale = 0.55f;
            }
            this.visible[index] = true;
            this.positions[index].set(x * scale, scale * y + offsetY);
        }
    }

    public void setGame(Dq2 dq2) {
        this.game = dq2;
    }

    /**
     * Sends the scene back to phase 0, step 0 and releases every loaded image, including
     * extraImage, so the next update replays the sequence from the start.
     */
    public void init() {
        this.state[0] = 0;
        this.state[1] = 0;
        this.state[2] = 0;
        for (int i = 0; i < 3; i++) {
            if (this.images[i] != null) {
                SLFunc.consume(this.images[i]);
                this.images[i] = null;
            }
            this.visible[i] = false;
        }
        this.waitTimer = 0;
        this.count = 0;
        if (this.extraImage != null) {
            SLFunc.consume(this.extraImage);
            this.extraImage = null;
        }
        this.skipped = false;
        resetText();
    }

    /**
     * Unlike setPosition this always scales by 0.55 whatever the phase, so phase 10 can lay out
     * staff cards in the same units the logo used.
     */
    public void setPositionScaled(int index, float x, float y) {
        if (index <= 2) {
            int offsetY = (int) APP.getScreen().offsetY;
            this.visible[index] = true;
            this.positions[index].set(x * 0.55f, offsetY + 0.55f * y);
        }
    }

    /**
     * Also zeroes the positions, so a sprite that is not placed this frame is both hidden and
     * reset to the origin.
     */
    public void resetText() {
        for (int i = 0; i < 3; i++) {
            this.visible[i] = false;
            this.positions[i].set(0.0f, 0.0f);
        }
        for (int i = 0; i < 2; i++) {
            this.flags[i] = false;
        }
    }

    public void update() {
        this.resetText();
        if (APP.getScreen().offsetY != 0.0f) {
        }

        // Clamping keeps waitTimer at 0 or above, so the "== 0" checks below match once it has run
        // out.
        this.waitTimer -= game.screenWidth;
        if (this.waitTimer < 0) {
            this.waitTimer = 0;
        }

        // Phase 0 lasts a single frame: it shows the pending message at most once, then moves
        // straight to phase 5.
        if (this.state[0] == 0) {
            if (this.messagePending) {
                this.message.showFromTable(this.game.gameData2.titleMessages, 6, 0, false);
                this.messagePending = false;
            }
            this.state[0] = 5;
            APP.getFader().stop(false);

        } else if (this.state[0] == 5 && !this.message.busy) {
            // Centres a 26.95-pixel-high logo and converts back to design units so that
            // setPosition's 0.55 scale and offsetY undo it. Example: height 480, offsetY 0 gives
            // (453.05 / 2) / 0.55 = 411.86, truncated to 411.
            int logoY = (int) ((((APP.getScreen().height - 26.95f) / 2.0f) - APP.getScreen().offsetY) / 0.55f);
            boolean skipNow = false;

            // a touch or key press skips the logo
            if (this.game.getInput().isTouched() || this.game.getInput().isKeyPressed()) {
                // Only the first press counts, and only until step 20; the logo is reloaded only
                // if one was already loaded, and the scene then jumps to step 30 with a fade of
                // 75.
                if (!this.skipped && this.state[1] <= 20) {
                    if (this.images[0] != null) {
                        SLFunc.consume(this.images[0]);
                        this.images[0] = null;

                        this.images[0] = SLImage.loadImageWithFlags(this.game.resData.get("squeni_logo.png"), 4);
                        this.images[0].setNearestMin(true);
                    }
                    skipNow = this.state[1] < 10;

                    this.skipped = true;
                    this.startTime = 0L;
                    this.setPosition(0, 60.0f, logoY);
                    this.state[1] = 30;
                    APP.getFader().start(75, 0, true);
                }
            }

            // Step 0 only resets waitTimer and moves on, so the logo loads on the next frame.
            if (this.state[1] == 0) {
                this.state[1] = 10;
                this.waitTimer = 0;

            } else if (this.state[1] == 10) {
                // Loads the logo, starts a fade of -500 and records when it appeared for the 3500
                // ms hold in step 20.
                if (this.waitTimer == 0) {
                    if (this.images[0] != null) {
                        SLFunc.consume(this.images[0]);
                        this.images[0] = null;
                    }
                    this.images[0] = SLImage.loadImageWithFlags(this.game.resData.get("squeni_logo.png"), 4);
                    this.images[0].setNearestMin(true);
                    APP.getFader().start(-500, 0, true);
                    this.state[1] = 20;
                    this.startTime = SLFunc.currentTimeMillis();
                }

            } else if (this.state[1] == 20) {
                this.setPosition(0, 60.0f, logoY);

                // Leaves step 20 only once the fade has finished and either 3500 ms have passed
                // since the logo loaded or the logo was skipped.
                if (APP.getFader().finished || skipNow) {
                    if (SLFunc.currentTimeMillis() - this.startTime >= 3500L || this.skipped) {
                        this.startTime = 0L;
                        this.waitTimer = 0;
                        this.state[1] = 25;
                    }
                }

            } else if (this.state[1] == 25) {
                this.setPosition(0, 60.0f, logoY);

                if (this.waitTimer == 0) {
                    APP.getFader().start(500, 0, true);
                    this.state[1] = 30;
                }

            } else if (this.state[1] == 30) {
                // The logo phase ends only when game.showLogo is false; until then the logo is
                // drawn in every frame where the fader alpha is not 240.
                if (!this.game.showLogo) {
                    if (this.images[0] != null) {
                        SLFunc.consume(this.images[0]);
                        this.images[0] = null;
                    }
                    this.state[0] = 10;
                    this.state[1] = 0;
                    this.state[2] = 0;

                } else if (APP.getFader().alpha != 240) {
                    this.setPosition(0, 60.0f, logoY);
                }
            }

        } else if (this.state[0] == 10) {
            // A press during the staff cards releases them and goes straight to the title menu
            // (phase 20, step 40) with the title art loaded. Both branches differ only in the
            // fader: a fade of 75 before step 20, alpha set to 0 from step 20 on.
            if ((this.game.getInput().isTouched() || this.game.getInput().isKeyPressed()) && !this.skipped) {
                if (this.images[0] != null) {
                    SLFunc.consume(this.images[0]);
                    this.images[0] = null;
                }
                if (this.images[1] != null) {
                    SLFunc.consume(this.images[1]);
                    this.images[1] = null;
                }
                if (this.images[2] != null) {
                    SLFunc.consume(this.images[2]);
                    this.images[2] = null;
                }
                if (this.state[1] < 20) {
                    this.state[0] = 20;
                    this.state[1] = 40;
                    this.state[2] = 0;

                    for (int i = 0; i < 3; i++) {
                        if (this.images[i] != null) {
                            SLFunc.consume(this.images[i]);
                            this.images[i] = null;
                        }
                        this.images[i] = SLImage.loadImageWithFlags(this.game.resData.get(imageNames[i]), 4);
                        this.images[i].setNearestMin(true);
                    }
                    this.game.sound.play(1);
                    APP.getFader().start(75, 0, true);

                } else {
                    this.state[0] = 20;
                    this.state[1] = 40;
                    this.state[2] = 0;

                    for (int i = 0; i < 3; i++) {
                        if (this.images[i] != null) {
                            SLFunc.consume(this.images[i]);
                            this.images[i] = null;
                        }
                        this.images[i] = SLImage.loadImageWithFlags(this.game.resData.get(imageNames[i]), 4);
                        this.images[i].setNearestMin(true);
                    }
                    this.game.sound.play(1);
                    APP.getFader().alpha = 0;
                }
                this.skipped = true;
                // Returning here skips the fader and message updates at the end of update() for
                // this frame.
                return;
            }

            // Step 0 starts one staff card: a fade of -500 and the start time for its 2700 ms
            // hold.
            if (this.state[1] == 0) {
                GameSys.setFlag(-500);
                this.game.screenFade.stop(false);
                APP.getFader().start(-500, 0, true);
                this.state[1] = 10;
                this.waitTimer = 0;
                this.startTime = SLFunc.currentTimeMillis();
                this.skipped = false;

            } else if (this.state[1] == 10) {
                if (this.images[0] != null) {
                    SLFunc.consume(this.images[0]);
                }
                // state[2] picks the card, so cards 0, 1 and 2 are shown in that order across
                // three passes of steps 0 to 20.
                this.images[0] = SLImage.loadImageWithFlags(this.game.resData.get(this.staffImages[this.state[2]]), 4);
                this.images[0].setNearestMin(true);

                // 581.8182 is the screen width in unscaled units (320 / 0.55)
                int imageY = (int) ((((APP.getScreen().height - (this.images[0].getImageHeight() * 0.55f)) / 2.0f) - APP.getScreen().offsetY) / 0.55f);
                float imageX = (581.8182f - this.images[0].getImageWidth()) / 2.0f;
                this.setPositionScaled(0, imageX, imageY);

                this.state[1] = 15;
            } else if (this.state[1] == 15) {
                int imageY = (int) ((((APP.getScreen().height - (this.images[0].getImageHeight() * 0.55f)) / 2.0f) - APP.getScreen().offsetY) / 0.55f);
                float imageX = (581.8182f - this.images[0].getImageWidth()) / 2.0f;
                this.setPositionScaled(0, imageX, imageY);

                // After 2700 ms on screen the card starts fading with 500 and step 20 waits for
                // the fade.
                if (SLFunc.currentTimeMillis() - this.startTime >= 2700L) {
                    GameSys.setFlag(500);
                    APP.getFader().start(500, 0, true);
                    this.state[1] = 20;
                }
            } else if (this.state[1] == 20) {
                // While game.screenFade has not finished, the card keeps being drawn; after that,
                // card index 2 or a skip ends the phase, and any other index moves on to the next
                // card.
                if (this.state[1] != 20 || !this.game.screenFade.finished) {
                    int imageY = (int) ((((APP.getScreen().height - (this.images[0].getImageHeight() * 0.55f)) / 2.0f) - APP.getScreen().offsetY) / 0.55f);
                    float imageX = (581.8182f - this.images[0].getImageWidth()) / 2.0f;
                    this.setPositionScaled(0, imageX, imageY);

                } else if (this.state[2] >= 2 || this.skipped) {
                    this.state[0] = 20;
                    this.state[1] = 0;
                    this.state[2] = 0;
                    // A skip enters phase 20 at step 40 so the slide-in is bypassed; otherwise
                    // phase 20 starts at step 0.
                    if (this.skipped) {
                        this.state[1] = 40;
                    }

                } else {
                    this.state[2] += 1;
                    this.state[1] = 0;
                }
            }

        } else if (this.state[0] == 20) {
            // A press before the menu step loads the title art and jumps to step 40 with state[2]
            // = 0, so step 40 sets up the Open panel on its next pass.
            if (this.state[1] < 40 && (this.game.getInput().isTouched() || this.game.getInput().isKeyPressed()) && !this.skipped) {
                this.state[0] = 20;
                this.state[1] = 40;
                this.state[2] = 0;

                for (int i = 0; i < 3; i++) {
                    if (this.images[i] != null) {
                        SLFunc.consume(this.images[i]);
                        this.images[i] = null;
                    }
                    this.images[i] = SLImage.loadImageWithFlags(this.game.resData.get(imageNames[i]), 4);
                    this.images[i].setNearestMin(true);
                }
                this.openPanel.enabled = false;
                this.game.screenFade.stop(false);
                this.openPanel.init();
                this.openPanel.menu.clear();
                this.skipped = false;
                APP.getFader().stop(false);
            }

            if (this.state[1] == 0) {
                this.game.sound.play(1);
                this.waitTimer = 0;
                this.startTime = SLFunc.currentTimeMillis();
                this.state[1] = 10;
                this.game.screenFade.stop(false);
                this.skipped = false;
                // state[2] becomes the slide offset, half the screen height in pixels, e.g. 240
                // for a 480-pixel screen.
                this.state[2] = (int) (APP.getScreen().height / 2.0f);

                for (int i = 0; i < 3; i++) {
                    if (this.images[i] != null) {
                        SLFunc.consume(this.images[i]);
                        this.images[i] = null;
                    }
                    this.images[i] = SLImage.loadImageWithFlags(this.game.resData.get(imageNames[i]), 4);
                    this.images[i].setNearestMin(true);
                }
                APP.getFader().stop(false);

            } else if (this.state[1] == 10 && this.waitTimer != 0) {
                if (SLFunc.currentTimeMillis() - this.startTime >= 11500L) {
                    this.waitTimer = 0;
                    this.startTime = 0L;
                }

            } else if (this.state[1] == 10 && this.waitTimer == 0) {
                if (this.images[1] != null) {
                    // no-op
                }
                // Step 10 moves on to step 20 once waitTimer is 0.
                GameSys.setFlag(-1000);
                this.state[1] = 20;

            } else if (this.state[1] == 20) {
                // Step 20 lasts one frame and records the time the slide-in starts.
                this.state[1] = 30;
                this.startTime = SLFunc.currentTimeMillis();
                this.frame = 0;

            } else if (this.state[1] == 30) {
                // The offset drops by 1 per frame down to 0: sprite 0 comes down from above its
                // resting y of 55 and sprite 1 comes up from below. Example: offset 239 puts them
                // at design y -184 and 294.
                this.state[2] -= 1;
                if (this.state[2] < 0) {
                    this.state[2] = 0;
                }
                this.setPosition(0, 83.0f, 55 - this.state[2]);
                this.setPosition(1, 12.0f, this.state[2] + 55);

                // Both 11500 ms since step 20 and a finished slide are needed; state[2] = 10 makes
                // step 40 skip set-up and go straight to reading the menu.
                if (SLFunc.currentTimeMillis() - this.startTime >= 11500L && this.state[2] == 0) {
                    this.state[1] = 40;
                    this.openPanel.enabled = false;
                    this.openPanel.init();
                    this.openPanel.menu.clear();
                    this.openPanel.resetText();
                    this.state[2] = 10;
                    APP.getFader().stop(false);
                }

            } else if (this.state[1] == 40) {
                // Pins the title sprites at their final spots in every frame of the menu step.
                this.layoutSprites(1);

                // state[2] is 0 only when step 40 was reached through a skip, so the panel is set
                // up here instead of at the end of the slide-in.
                if (this.state[2] == 0) {
                    this.openPanel.enabled = false;
                    this.openPanel.init();
                    if (this.openPanel.menu != null) {
                        this.openPanel.menu.clear();
                    }
                    this.openPanel.resetText();
                    this.state[2] = 10;
                    this.game.screenFade.stop(false);

                } else if (this.state[2] == 10) {
                    // The panel's resetText result decides the scene: 0 moves to phase 999, 2
                    // calls init() and replays the sequence from phase 0, and any other value
                    // keeps the menu open.
                    int result = this.openPanel.resetText();
                    if (result == 0) {
                        this.state[0] = 999;

                    } else if (result == 2) {
                        this.init();
                    }
                }
                // Checked after the menu result in the same frame, unless the menu restarted the
                // scene. When the first window's dialog exists but is closed, the screen fades out.
                if (this.state[0] != 0 && APP.getWindowManager().windows[0].dialog != null && !APP.getWindowManager().windows[0].dialog.isOpen()) {
                    this.state[1] = 50;
                    APP.getFader().start(1000, 0, true);
                }

            } else if (this.state[1] == 50) {
                // Once game.screenFade finishes, the windows are closed and the panel cleared, and
                // the sequence goes back to the staff cards in phase 10; until then the title
                // sprites stay in place.
                if (this.game.screenFade.finished) {
                    this.state[0] = 10;
                    this.state[1] = 0;
                    this.state[2] = 0;
                    APP.getWindowManager().closeAll();
                    APP.getWindowManager().setMode(0);
                    this.openPanel.clearControls();
                    this.openPanel.clearViews();
                } else {
                    this.layoutSprites(1);
                }
            }

        } else if (this.state[0] == 999) {
            // Phase 999 releases the title art, sets game.sceneState to 2 and starts a fade of
            // -300.
            for (int i = 0; i < 3; i++) {
                if (this.images[i] != null) {
                    SLFunc.consume(this.images[i]);
                    this.images[i] = null;
                }
            }
            game.sceneState = 2;
            APP.getFader().start(-300, 0, false);
        }

        // Every path except the early return in phase 10 ends here, so the fader and message
        // advance once per frame.
        APP.getFader().update();
        this.message.update(true);
        this.message.resetText();
    }

    public void advance() {
        int screenHeight = (int) (APP.getScreen().height - 59.0f);

        SLRender3D.setFontSize(9.0f);
        // A new font is created on each call and consumed at the end of the method.
        SLFont font = new SLFont(9.0f);

        float width = SLFunc.measureTextWidth(this.copyrightLines[0], font);
        float copyrightWidth = SLFunc.measureTextWidth("\u00a9", font);

        float screenCenter = 320.0f;
        float startX = (screenCenter - width - copyrightWidth) / 2.0f;

        // The mark is drawn in front of the first and third lines only, and the text is offset by
        // its width.
        SLRender3D.drawText("\u00a9", startX, screenHeight);
        SLRender3D.drawText("\u00a9", startX, screenHeight + 30);

        SLRender3D.drawText(this.copyrightLines[0], startX + copyrightWidth, screenHeight);
        SLRender3D.drawText(this.copyrightLines[1], startX + copyrightWidth, screenHeight + 15);
        SLRender3D.drawText(this.copyrightLines[2], startX + copyrightWidth, screenHeight + 30);

        SLFunc.consume(font);
    }
}
