/*
 * Implements an on-screen directional pad made of a base image, four arrows and a two-frame knob
 * that follows the finger. containsPoint decides whether a touch belongs to the pad: either within
 * a radius of its centre, or as a floating drag anchored where the finger first landed. Each
 * updateDrag call reads the primary touch from the SLTouchPanel, picks one of four directions or a
 * centre tap, lights the matching arrow and moves the knob. getDirection turns that result into a
 * bit code. While active, isAvailable advances a ping-pong pulse that crossfades the two knob
 * frames.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

class CKeyView extends SLView {
    private static final float PULSE_MAX = 1.3F;
    private static final float PULSE_LIMIT = 1.0F;
    private static final float ALPHA_SCALE = 0.8F;
    /**
     * Multiplied by scale.x into dragRadius on every resetDrag.
     */
    private static final float DRAG_DEADZONE = 75.0F;

    /**
     * Latest touch point. anchors[0] is the point the movement check measures from; anchors[1] is
     * only written on reset.
     */
    private SLVec2 touchPos;
    private SLVec2[] anchors;
    /**
     * 0 idle, 1 touch began inside the pad radius, 2 floating drag measured from dragStart.
     */
    private int dragState;
    private SLVec2 dragStart;
    private SLImageView[] arrows;
    private boolean active;
    private SLFrameCtrl pulseCtrl;
    private long startTime;
    private float range;
    /**
     * -1 none, 0 to 3 the four sectors, 4 a centre tap. lastDirection keeps the direction seen
     * during the first 100 ms of a touch.
     */
    private int direction;
    private int lastDirection;
    private boolean switching;
    private float dragRadius;
    /**
     * 0 report normally, 1 touch younger than 100 ms so nothing is reported, 2 released after a
     * quick flick so lastDirection is reported.
     */
    private int touchPhase;
    private SLTouchPanel touchPanel;

    public CKeyView(SLImage[] images, SLTouchPanel panel) {
        // Slot 0 is the base, slots 1 to 4 are the arrows placed above, below, left and right, and
        // slots 5 and 6 are the knob.
        this.arrows = new SLImageView[7];
        this.touchPos = new SLVec2();
        this.anchors = SLVec2.createArray(2);
        this.dragState = 0;
        this.dragStart = new SLVec2();
        this.pulseCtrl = null;
        this.touchPanel = panel;

        final int CROSS_SIZE = 80;
        // The arrows sit at the midpoint between the base's height plus 80 and one arrow frame.
        // For example, a 160-high base and a 64-high arrow sheet (32 per frame) give (160 + 80 -
        // 32) / 2 = 104.
        float offset = (images[0].getHeight() + CROSS_SIZE - images[1].getHeight() / 2) / 2;
        SLVec2 arrowSize = new SLVec2();
        arrowSize.x = images[1].getWidth();
        arrowSize.y = images[1].getHeight() / 2;

        for (int i = 0; i < 7; i++) {
            SLImageView iv;
            switch (i) {
                case 0:
                    iv = new SLImageView(images[0]);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    iv = new SLImageView(images[1]);
                    // A 1x2 grid: two frames stacked vertically, which is why the arrow frame
                    // height is half the image height.
                    iv.setGrid(1, 2, 0);
                    break;
                case 5:
                case 6:
                    iv = new SLImageView(images[2]);
                    iv.setGrid(1, 2, 0);
                    break;
                default:
                    continue;
            }

            switch (i) {
                case 1:
                    iv.setPosition(0.0F, -offset);
                    break;
                case 2:
                    iv.setPosition(0.0F, offset);
                    iv.setRotation(180.0F);
                    break;
                case 3:
                    iv.setPosition(-offset, 0.0F);
                    iv.setRotation(270.0F);
                    break;
                case 4:
                    iv.setPosition(offset, 0.0F);
                    iv.setRotation(90.0F);
                    break;
            }

            iv.clearAlignment();
            this.arrows[i] = iv;
            addChild(this.arrows[i]);
        }

        this.pulseCtrl = new SLFrameCtrl();
        this.active = false;

        setRange(this.arrows[0].getSize().x / 2.0F);
        clearAlignment();
        setTouchable(true);
        // Resets drag state and then runs one update, so the arrows start with their released
        // alpha and frames.
        resetDrag();
        updateDrag();
    }

    public void setRange(float value) {
        range = value;
    }

    public void setActive(boolean value) {
        if (active != value) {
            active = value;
            // The pulse restarts only on the change to active; deactivating simply stops using it.
            if (active) {
                startPulse(1.0F);
            }
            updateArrowAlpha();
        }
    }

    public void setTouchPos(SLVec2 touchPos2) {
        touchPos.set(touchPos2);
    }

    @Override
    public SLVec2 getScaledSize() {
        SLVec2 sv2 = arrows[0].getSize();
        sv2.x *= scale.x;
        sv2.y *= scale.y;
        return sv2;
    }

    public void startPulse(float maxValue) {
        // The pulse steps at the current frame rate over 0 to 60 and ping-pongs. The parameter
        // sets the rate, not the maximum.
        pulseCtrl.setSpeed(SLFunc.getFps().getFrameRate());
        pulseCtrl.setMaxValue(60.0F);
        pulseCtrl.setRate(maxValue);
        pulseCtrl.setPingPong(true);
        pulseCtrl.rewind();
    }

    @Override
    public boolean containsPoint(SLVec2 sv2) {
        final float MIN_RANGE_X = 150.0F;
        final float MIN_RANGE_Y = 70.0F;
        float globalFactor = SLFunc.getGlobalFactor();
        float r = (range * scale.x);
        float minRangeX = MIN_RANGE_X / globalFactor;
        float minRangeY = MIN_RANGE_Y / globalFactor;
        // Small pads get a larger touch radius than their drawn size
        if (r < minRangeX) {
            // Radii below minRangeX are mapped linearly onto [minRangeY, minRangeX). For example,
            // a global factor of 1 and r = 50 give 50 / 150 * 80 + 70 ≈ 96.7.
            r = ((r / minRangeX) * (minRangeX - minRangeY)) + minRangeY;
        }
        boolean check = false;
        SLVec2 test1 = new SLVec2();
        SLVec2 touchDiff = new SLVec2();
        touchDiff.x = ((bounds.left + bounds.right) / 2.0F) - sv2.x;
        touchDiff.y = ((bounds.top + bounds.bottom) / 2.0F) - sv2.y;
        test1.x = 0.0F;
        test1.y = 0.0F;
        if (!(SLMath.length(new SLVec2(touchDiff)) > r)) {
            // A touch inside the radius marks state 1 and always counts as on the pad.
            if (this.dragState == 0) {
                this.dragState = 1;
            }
            check = true;
            return check;
        }
        long now;
        // The first touch outside starts a floating drag anchored at that point, but returns false
        // for this call.
        if (this.dragState == 0) {
            now = this.touchPanel.getPrimaryTimestamp(0);
            resetDrag();
            this.startTime = now;
            this.dragState = 2;
            this.dragStart.set(sv2);
        } else if (this.dragState == 2) {
            SLVec2 vec = new SLVec2(sv2);
            vec.x -= this.dragStart.x;
            vec.y -= this.dragStart.y;
            if (SLMath.length(vec) >= this.dragRadius) {
                return true;
            }
        }
        return check;
    }

    public int getDirection() {
        int keyCode = 0;
        // A touch younger than 100 ms yields 0. After a flick, an empty current direction falls
        // back to lastDirection. Directions 0 to 4 map to codes 2, 8, 1, 4 and 16.
        if (this.touchPhase != 1) {
            int direction = this.direction;
            if (this.touchPhase == 2 && this.direction == -1) {
                direction = this.lastDirection;
            }
            switch (direction) {
                case 0:
                    keyCode = 2;
                    break;
                case 1:
                    keyCode = 8;
                    break;
                case 2:
                    keyCode = 1;
                    break;
                case 3:
                    keyCode = 4;
                    break;
                case 4:
                    keyCode = 16;
                    break;
            }
        }
        return keyCode;
    }

    public SLVec2 getPadSize() {
        return getScaledSize();
    }

    public SLVec2 getBaseSize() {
        return getScaledSize();
    }

    public void setActionAvailable(boolean value) {
        setActive(value);
    }

    public void resetDrag() {
        this.anchors[0].set(this.touchPos);
        this.anchors[1].set(this.touchPos);
        this.direction = -1;
        this.lastDirection = -1;
        this.switching = false;
        // Clears the pressed latch so a new touch must press the pad again.
        this.pressed = false;
        resetState();
        this.dragRadius = DRAG_DEADZONE * scale.x;
        this.dragState = 0;
    }

    public void updateDrag() {
        final float DRAG_LEAVE_DEG = 32.5F;
        final float DRAG_DEG_MIN_BASE = 90.0F;
        final float DRAG_DEG_OFFSET = 45.0F;
        final float DRAG_DEG_FULL = 360.0F;
        final float PATH_RATE_RADIUS = 10.0F;

        setTouchPos(this.touchPanel.getPrimaryPosition());
        long now = this.touchPanel.getPrimaryTimestamp(0);
        if (isTouchBegan()) {
            resetDrag();
            this.startTime = now;
        }
        // frame[1] to frame[6] are the grid frames for arrows 1 to 6; slot 0 is unused.
        int[] frame = new int[7];
        for (int i = 1; i <= 6; i++) {
            frame[i] = 0;
        }
        if (!isPressed() && isTouchActive()) {
            this.pressed = true;
        }
        int prevDirection = this.direction;
        // Milliseconds since the touch began, used by the 100 ms test below.
        int capturedTime = (int) (SLFunc.currentTimeMillis() - this.startTime);
        if (isPressed()) {
            for (int i = 0; i < 7; i++) {
                if (!(i == 5 || i == 6)) {
                    this.arrows[i].setAlpha(165);
                }
            }
            this.arrows[5].setPriority(1);
            this.arrows[6].setPriority(1);
            SLVec2 pointVec = new SLVec2(this.touchPos);
            // A floating drag measures the pull from where it began; otherwise the pull is
            // measured from the pad position.
            if (this.dragState == 2) {
                pointVec.x -= this.dragStart.x;
                pointVec.y -= this.dragStart.y;
            } else {
                pointVec.x -= this.position.x;
                pointVec.y -= this.position.y;
            }
            float rate = SLMath.length(pointVec);
            // Measured clockwise from straight up, as the knob placement at the end of this block
            // confirms: x = sin * rate, y = -cos * rate.
            float angle = SLMath.atan2Degrees(pointVec.x, -pointVec.y);
            // The 45-degree shift makes each direction's 90-degree sector start on a multiple of
            // 90.
            float degrees = angle + DRAG_DEG_OFFSET;
            if (degrees >= DRAG_DEG_FULL) {
                degrees -= DRAG_DEG_FULL;
            }
            // Within the dead zone there is no direction, and the anchor follows the finger.
            if (rate < this.dragRadius) {
                this.direction = -1;
                this.anchors[0].set(this.touchPos);
            } else {
                float angle2;
                // Below 90 lights the upper arrow (0), below 180 the right (3), below 270 the
                // lower (1), and the rest the left (2).
                if (degrees < DRAG_DEG_MIN_BASE) {
                    this.direction = 0;
                } else if (degrees < 180.0F) {
                    this.direction = 3;
                } else if (degrees < 270.0F) {
                    this.direction = 1;
                } else {
                    this.direction = 2;
                }
                // Angle within the current 90-degree sector
                for (angle2 = degrees + DRAG_DEG_MIN_BASE; angle2 >= DRAG_DEG_MIN_BASE; angle2 -= DRAG_DEG_MIN_BASE) {
                }
                // Between 32.5 and 57.5 degrees, the middle of a sector, any switching latch is
                // cleared. Nearer a border, the finger's recent movement decides.
                if (!(angle2 < DRAG_LEAVE_DEG) && !(angle2 >= DRAG_DEG_MIN_BASE - DRAG_LEAVE_DEG)) {
                    this.switching = false;
                } else {
                    // Near a sector border: follow the movement direction to decide on switching
                    SLVec2 startVec2 = new SLVec2();
                    startVec2.x = this.touchPos.x - this.anchors[0].x;
                    startVec2.y = this.touchPos.y - this.anchors[0].y;
                    // Only moves longer than 10 pixels since the anchor count. The move angle is
                    // turned into the sector's frame, so a negative value of 90 or more means the
                    // finger is heading across the nearby border, and the direction steps to that
                    // neighbouring sector.
                    if (SLMath.length(startVec2) > PATH_RATE_RADIUS) {
                        float moveAngle = SLMath.atan2Degrees(startVec2.x, -startVec2.y);
                        float baseAngle;
                        if (angle2 < 45.0F) {
                            baseAngle = moveAngle;
                        } else {
                            baseAngle = moveAngle + DRAG_DEG_MIN_BASE;
                        }
                        switch (this.direction) {
                            case 0:
                                break;
                            case 1:
                                if (angle2 < 45.0F) {
                                    moveAngle = baseAngle - 180.0F;
                                    break;
                                }
                                moveAngle = baseAngle - 270.0F;
                                break;
                            case 2:
                                if (angle2 < 45.0F) {
                                    moveAngle = baseAngle - 270.0F;
                                    break;
                                }
                                moveAngle = baseAngle - DRAG_DEG_FULL;
                                break;
                            case 3:
                                if (angle2 < 45.0F) {
                                    moveAngle = baseAngle - DRAG_DEG_MIN_BASE;
                                    break;
                                }
                                moveAngle = baseAngle - 180.0F;
                                break;
                            default:
                                break;
                        }
                        if (moveAngle <= -180.0F) {
                            moveAngle += DRAG_DEG_FULL;
                        } else if (moveAngle >= 180.0F) {
                            moveAngle -= DRAG_DEG_FULL;
                        }
                        if (angle2 >= 45.0F) {
                            moveAngle *= -1.0F;
                        }
                        if (moveAngle < 0.0F && SLMath.absFloat(moveAngle) >= DRAG_DEG_MIN_BASE) {
                            switch (this.direction) {
                                case 0:
                                    if (angle2 < 45.0F) {
                                        this.direction = 2;
                                        break;
                                    }
                                    this.direction = 3;
                                    break;
                                case 1:
                                    if (angle2 < 45.0F) {
                                        this.direction = 3;
                                        break;
                                    }
                                    this.direction = 2;
                                    break;
                                case 2:
                                    if (angle2 < 45.0F) {
                                        this.direction = 1;
                                        break;
                                    }
                                    this.direction = 0;
                                    break;
                                case 3:
                                    if (angle2 < 45.0F) {
                                        this.direction = 0;
                                        break;
                                    }
                                    this.direction = 1;
                                    break;
                                default:
                                    break;
                            }
                            this.switching = true;
                        }
                        this.anchors[0].set(this.touchPos);
                    } else if (this.switching) {
                        this.direction = prevDirection;
                    }
                }
                int arrowIndex;
                switch (this.direction) {
                    case 0:
                        arrowIndex = 1;
                        break;
                    case 1:
                        arrowIndex = 2;
                        break;
                    case 2:
                        arrowIndex = 3;
                        break;
                    case 3:
                        arrowIndex = 4;
                        break;
                    default:
                        arrowIndex = -1;
                        break;
                }
                if (arrowIndex != -1) {
                    frame[arrowIndex] = 1;
                    this.arrows[arrowIndex].setAlpha(255);
                    frame[5] = 1;
                }
            }
            SLVec2 plen = new SLVec2();
            // The knob's travel is capped at range - 70. For example, a range of 100 lets it move
            // at most 30 from the centre.
            if (rate > this.range - 70.0F) {
                rate = this.range - 70.0F;
            }
            plen.x = SLMath.sinDeg(angle) * rate;
            plen.y = (-rate) * SLMath.cosDeg(angle);
            this.arrows[5].setPosition(plen);
            this.arrows[6].setPosition(plen);
        } else {
            // When released, the arrows are dimmed, the knob is centred and there is no direction.
            for (int i = 0; i < 7; i++) {
                if (!(i == 5 || i == 6)) {
                    this.arrows[i].setAlpha(102);
                }
            }
            this.arrows[5].setPosition(0.0F, 0.0F);
            this.arrows[6].setPosition(0.0F, 0.0F);
            this.direction = -1;
        }
        // Once any direction is chosen, the dead zone shrinks to 20 until the next resetDrag. A
        // direction therefore persists until the finger nearly returns to centre.
        switch (this.direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                this.dragRadius = 20.0F;
                break;
        }
        if (isTouchReleased()) {
            SLVec2 recallPoint = new SLVec2(this.touchPos);
            recallPoint.x -= this.position.x;
            recallPoint.y -= this.position.y;
            // A release close to the pad position becomes a centre tap (4), measured against the
            // current dragRadius.
            if (SLMath.length(recallPoint) < this.dragRadius) {
                this.direction = 4;
            }
        }
        this.touchPhase = 0;
        // A centre tap bypasses both early-touch rules. During the first 100 ms the direction is
        // remembered but suppressed, so a flick released in that window still reports it.
        if (this.direction != 4) {
            if (isTouchReleased() && this.lastDirection != -1) {
                this.touchPhase = 2;
            } else if (capturedTime < 100) {
                this.touchPhase = 1;
                if (this.direction != -1) {
                    this.lastDirection = this.direction;
                }
            }
        }
        // Arrow 0 is skipped; the base has no grid.
        for (int i = 1; i <= 6; i++) {
            this.arrows[i].setFrame(frame[i]);
        }
        updateArrowAlpha();
    }

    @Override
    public boolean isReady() {
        if (!this.active) {
            return true;
        }
        if (this.pulseCtrl.isFinished()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isAvailable() {
        // Each call advances the pulse one step before refreshing alpha. The pad is ready when
        // inactive or when the pulse has finished.
        pulseCtrl.update();
        updateArrowAlpha();
        return isReady();
    }

    protected void updateArrowAlpha() {
        if (isPressed()) {
            this.arrows[5].setAlpha(331);
            this.arrows[6].hide();
        } else if (!this.active) {
            this.arrows[5].setAlpha(204);
            this.arrows[6].hide();
        } else {
            // The pulse value 0 to 60 is mapped onto 1.3 to 3.9, wrapped at 2.6, folded above 1.3
            // and clamped at 1. For example, a value of 0 gives 1, so knob 5 is invisible and knob
            // 6 is at 204. A value of 30 gives 0, which swaps them. A value of 15 gives 0.65, so
            // knob 5 gets 117 and knob 6 gets 179.
            float rate = ((this.pulseCtrl.getValue() * (PULSE_MAX * 2.0F)) / this.pulseCtrl.getMaxValue()) + PULSE_MAX;
            if (rate >= PULSE_MAX * 2.0f) {
                rate -= (PULSE_MAX * 2.0f);
            }
            if (rate > PULSE_MAX) {
                rate = (PULSE_MAX * 2.0f) - rate;
            }
            if (rate > 1.0F) {
                rate = 1.0F;
            }
            float inv = 1.0F - rate;
            float alpha0 = 1.0F - (inv * inv);
            float alpha1 = 1.0F - (rate * rate);
            this.arrows[5].setAlpha((int) (alpha1 * 255.0F * ALPHA_SCALE));
            this.arrows[6].setAlpha((int) (255.0F * alpha0 * ALPHA_SCALE));
            this.arrows[6].show();
            this.arrows[6].setFrame(1);
        }
    }

    public void reset() {
        resetDrag();
    }
}
