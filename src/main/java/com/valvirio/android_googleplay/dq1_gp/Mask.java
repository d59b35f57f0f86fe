/*
 * Drives a full-screen colour overlay that fades between clear and covered, one step per frame. A
 * caller arms it through startFade or setFade, which choose a colour, the per-frame alpha steps
 * and a phase. update then walks the began, reachedPeak and finished flags in order, calling
 * stepIn or stepOut, and calls refresh to push colour and alpha to the overlay. APP's fading flag
 * is raised while a fade is armed and cleared when update finds the fade done or the mask
 * inactive.
 */
package com.valvirio.android_googleplay.dq1_gp;

public class Mask extends SLObject {
    /**
     * startFade uses indices 0 and 1, whose last value is 0, for fades that start clear, and
     * indices 2 and 3, whose last value is 255, for fades that start covered; index 2 is also the
     * instant black cover used when time is 0.
     */
    public static final SLColor[] presets = new SLColor[]{new SLColor(0, 0, 0, 0), new SLColor(255, 255, 255, 0), new SLColor(0, 0, 0, 255), new SLColor(255, 255, 255, 255)};
    public SLColor color = new SLColor();
    public boolean active = false;
    /**
     * setActive resets began, reachedPeak and finished together, and update advances them in that
     * order; in phase 0, reachedPeak separates the fade-in half from the fade-out half.
     */
    public boolean began = false;
    public boolean reachedPeak = false;
    public boolean finished = false;
    /**
     * When true, a one-way fade stops with the overlay still painted at its final alpha instead of
     * hiding it; startFade forces this off for fade-outs.
     */
    public boolean holdAtEnd = false;
    public int tone;
    // 0: fade in, then out; 1: fade in only; 2: fade out only
    public int phase;
    public Dq1 game;
    /**
     * inStep and outStep are the alpha added or removed per update call; with a step of 85, alpha
     * goes 0, 85, 170, 255 in three calls.
     */
    private int inStep = 1;
    private int outStep = 1;
    /**
     * Current overlay alpha, which stepIn and stepOut clamp to the range 0 to 255.
     */
    public int alpha = 0;
    public SLRectView overlay;

    public Mask() {
        this.color.setRgba(0, 0, 0, this.alpha);
        float width = (float) 320;
        float height = APP.getVariable().screenHeight;
        // The overlay is 320 wide and as tall as the screen, and it starts hidden, so nothing
        // shows until a fade steps it.
        this.overlay = new SLRectView(0.0f, 0.0f, width, height, 0);
        APP.checkView(2, this.overlay);
        this.overlay.hide();
    }

    @Override
    public void release() {
        if (this.overlay != null) {
            SLFunc.discard(this.overlay);
            this.overlay.release();
        }
    }

    public void setFade(int tone, int inStep, int outStep) {
        setFadeParams(tone, inStep, outStep, 0);
    }

    /**
     * Unlike startFade, this leaves colour and alpha as they are; for phase 0, the first update
     * call resets them from tone 0 or 1.
     */
    public void setFadeParams(int tone, int inStep, int outStep, int phase) {
        this.tone = tone;
        this.inStep = inStep;
        this.outStep = outStep;
        this.phase = phase;
        setActive(true);
    }

    public void startFade(int time, int tone, boolean holdAtEnd) {
        // Resetting first clears the stage flags left by any earlier fade.
        setActive(false);
        if (time > 0) {
            int duration = 0;
            // Times under 30 are scaled by ten. The step is 255 divided by the whole number of
            // 30-unit blocks: time 10 gives 100, and 100/30 is 3, so inStep is 85.
            if (time < 30) {
                duration = time * 10;
            } else {
                duration = time;
            }
            this.inStep = (int) (255.0f / (duration / 30));
            this.outStep = 0;
            this.phase = 1;
            this.overlay.removeFromParent();
            APP.showMessageWindow();
        } else if (time < 0) {
            // A negative time runs the same arithmetic on its magnitude: time -10 gives duration3
            // of -100, so -duration3/30 is 3 and outStep is 85.
            int duration2 = -time;
            int duration3 = 0;
            if (duration2 < 30) {
                duration3 = time * 10;
            } else {
                duration3 = time;
            }
            this.inStep = 0;
            this.outStep = (int) (255.0f / ((-duration3) / 30));
            this.phase = 2;
            this.overlay.removeFromParent();
            APP.showMessageWindow();
            // The parameter is overwritten before it is stored, so fade-outs started here hide the
            // overlay once alpha reaches 0.
            holdAtEnd = false;
        } else if (time == 0) {
            this.inStep = 0;
            this.outStep = 0;
            this.color.setArgb(presets[2].argb);
            this.active = true;
            this.began = true;
            this.reachedPeak = true;
            this.finished = true;
            this.holdAtEnd = true;
            this.alpha = 255;
            this.overlay.removeFromParent();
            APP.checkView(2, this.overlay);
            this.overlay.show();
            return;
        }
        // Only tones 0 and 1 choose a colour here: phase 1 starts from a clear preset and phase 2
        // from an opaque one. alpha is copied from that colour, so stepping starts at 0 or 255.
        this.tone = tone;
        if (this.tone == 0) {
            if (this.phase == 1) {
                this.color.setArgb(presets[0].argb);
            } else {
                this.color.setArgb(presets[2].argb);
            }
        } else if (this.tone == 1) {
            if (this.phase == 1) {
                this.color.setArgb(presets[1].argb);
            } else {
                this.color.setArgb(presets[3].argb);
            }
        }
        this.alpha = this.color.alpha;
        this.overlay.setPaintMode(this.color.argb);
        this.overlay.updateTransform();
        this.holdAtEnd = holdAtEnd;
        setActive(true);
        APP.setFading(true);
    }

    public void setGame(Dq1 game) {
        this.game = game;
    }

    /** Map's own step flag, kept with the fade it waits on. */
    public boolean ready;

    /**
     * start, fade and open each forward their arguments to startFade unchanged.
     */
    public void start(int time, int tone, boolean holdAtEnd) {
        startFade(time, tone, holdAtEnd);
    }

    public void fade(int time, int tone, boolean holdAtEnd) {
        startFade(time, tone, holdAtEnd);
    }

    public void open(int time, int tone, boolean holdAtEnd) {
        startFade(time, tone, holdAtEnd);
    }

    public void setEnabled(boolean active) {
        setActive(active);
    }

    /**
     * Clears all three stage flags whatever the argument and always raises the fading flag; if
     * active is false, the next update call lowers it again.
     */
    public void setActive(boolean active) {
        this.active = active;
        this.began = false;
        this.reachedPeak = false;
        this.finished = false;
        APP.setFading(true);
    }

    public void update() {
        if (this.active) {
            // Phase 0 spends its first call setting alpha to 0 in the tone's colour. It then steps
            // in until 255 and out until 0, and at the end it deactivates and hides the overlay.
            if (this.phase == 0) {
                if (!this.began) {
                    switch (this.tone) {
                        case 0:
                            this.alpha = 0;
                            this.color.setRgba(0, 0, 0, this.alpha);
                            break;
                        case 1:
                            this.alpha = 0;
                            this.color.setRgba(255, 255, 255, this.alpha);
                            break;
                    }
                    this.began = true;
                    APP.setFading(true);
                } else if (!this.reachedPeak) {
                    if (stepIn()) {
                        this.reachedPeak = true;
                    }
                } else if (!this.finished && stepOut()) {
                    this.finished = true;
                    this.active = false;
                    APP.setFading(false);
                    this.overlay.hide();
                }
            } else if (this.phase == 1) {
                // The first call only sets began, which delays the first step by one frame. When
                // stepIn reaches 255 without hold, the fade ends and the overlay is hidden; with
                // hold, the fade is marked finished but stays active, so refresh keeps painting it
                // at full alpha.
                if (this.finished || this.began) {
                    if (!this.finished && !this.reachedPeak && !this.finished && stepIn()) {
                        if (!this.holdAtEnd) {
                            this.reachedPeak = true;
                            this.finished = true;
                            this.active = false;
                            APP.setFading(false);
                            this.overlay.hide();
                        } else {
                            this.finished = true;
                            APP.setFading(false);
                        }
                    }
                } else {
                    this.began = true;
                }
            } else if (this.phase == 2) {
                // Mirrors phase 1 using stepOut toward alpha 0.
                if (this.finished || this.began) {
                    if (!this.finished && !this.reachedPeak && !this.finished && stepOut()) {
                        if (!this.holdAtEnd) {
                            this.reachedPeak = true;
                            this.finished = true;
                            this.active = false;
                            APP.setFading(false);
                            this.overlay.hide();
                        } else {
                            this.finished = true;
                            APP.setFading(false);
                        }
                    }
                } else {
                    switch (this.tone) {
                    }
                    this.began = true;
                }
            }
            // While the mask is active, refresh runs on every call, including after a held fade
            // has finished.
            refresh();
            return;
        }
        // An inactive mask is hidden and the fading flag cleared on every call.
        this.overlay.hide();
        APP.setFading(false);
    }

    /**
     * Returns true on the step that reaches 255; the clamp means a step of 300 from 0 still stops
     * at 255.
     */
    public boolean stepIn() {
        this.alpha += this.inStep;
        if (this.alpha > 255) {
            this.alpha = 255;
        }
        this.color.setRgba(this.color.red, this.color.green, this.color.blue, this.alpha);
        this.overlay.show();
        this.overlay.setAlpha(this.alpha);
        return this.alpha >= 255;
    }

    /**
     * Mirror of stepIn toward 0. The overlay is shown even on the final step, and update decides
     * whether to hide it.
     */
    public boolean stepOut() {
        boolean stepDone = false;
        this.alpha -= this.outStep;
        if (this.alpha < 0) {
            this.alpha = 0;
        }
        this.color.setRgba(this.color.red, this.color.green, this.color.blue, this.alpha);
        this.overlay.show();
        this.overlay.setAlpha(this.alpha);
        this.overlay.updateTransform();
        if (this.alpha <= 0) {
            stepDone = true;
        }
        return stepDone;
    }

    /**
     * Reapplies the stored colour and alpha to the overlay, which keeps a held fade visible frame
     * after frame.
     */
    public void refresh() {
        int height = (int) (0.0f + APP.getVariable().screenHeight);
        this.overlay.setPaintMode(this.color.argb);
        this.overlay.updateTransform();
        this.overlay.setAlpha(this.alpha);
        this.overlay.updateTransform();
    }
}
