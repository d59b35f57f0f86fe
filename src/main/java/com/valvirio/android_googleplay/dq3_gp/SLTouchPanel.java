/*
 * Turns Android touch events into per-frame gesture state for up to five pointers. onTouchEvent
 * writes press flags, scaled positions and press and release times into the live touches array and
 * into taps. Each call to update advances one frame: it rebuilds the pressed, tap and flick
 * bitmasks, tracks slide movement, and rotates the live array into a ten-frame history whose index
 * 0 is the newest. The query methods read only these masks and the history, so their results
 * change only when update runs.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class SLTouchPanel extends View {
    private boolean touched;
    /**
     * Presses shorter than 200 ms count as taps.
     */
    private int longPressMs;
    /**
     * A released finger's tapCount is cleared once more than 500 ms have passed since its release,
     * so taps closer together than that accumulate.
     */
    private int doubleTapMs;
    /**
     * The first index of getTouchData picks the history frame, 0 being the newest; the second
     * picks one of the five fingers.
     */
    private ArrayList<SLTouchData[]> history;
    /**
     * Bit n is set when finger n was pressed at this update or at the previous one. Starting
     * prevPressedMask at -1 makes no finger read as just pressed or just released before the first
     * update.
     */
    private int pressedMask;
    private int prevPressedMask;
    private int tapMask;
    private int flickMask;
    private int strongFlickMask;
    private int prevFlickMask;
    /**
     * Bits added by pressKey since the last update. update moves them into prevFlickMask, so
     * isPendingInput reports bit 1 until the following update.
     */
    private int pendingFlags;
    private SLTapData[] taps;
    private SLTouchData[] touches;
    /**
     * Position where each finger went down, used by getDragDelta.
     */
    private SLVec2[] dragOrigins;
    /**
     * Per-finger movement samples, newest first, plus the last flick's direction (index) and speed
     * (time).
     */
    private SLSlideData[] slides;
    private SLVec2 offset;
    private SLVec2 scaleVec;
    /**
     * Divisor applied to flick speed in update.
     */
    private float frameScale;

    public SLTouchPanel(Context context) {
        super(context);
        this.history = new ArrayList<SLTouchData[]>(10);
        this.taps = SLTapData.createArray(5);
        this.touches = SLTouchData.createArray(5);
        this.dragOrigins = SLVec2.createArray(5);
        this.slides = SLSlideData.createArray(5);
        this.offset = new SLVec2();
        this.scaleVec = new SLVec2(1.0f, 1.0f);
        this.initialize();
    }

    public SLTouchData getTouchData(int priority, int frame) {
        return this.history.get(priority)[frame];
    }

    public void initialize() {
        this.touched = false;
        this.longPressMs = 200;
        this.doubleTapMs = 500;
        int idx = 0;
        // Fills the history with ten fresh five-finger frames.
        while (idx < 10) {
            SLTouchData[] array = SLTouchData.createArray(5);
            this.history.add(array);
            ++idx;
        }
        this.touches = SLTouchData.createArray(5);
        this.pressedMask = 0;
        this.prevPressedMask = -1;
        this.tapMask = 0;
        this.pendingFlags = 0;
        this.offset = new SLVec2(0.0f, 0.0f);
        this.frameScale = 1.0f;
        this.scaleVec.set(1.0f, 1.0f);
    }

    /**
     * Event coordinates are divided by this value, so at scale 2 a raw x of 200 (with no offset)
     * is stored as 100.
     */
    public void setTouchScale(float scale) {
        this.scaleVec.set(scale, scale);
    }

    public boolean isPressed(int finger) {
        return (this.pressedMask & 1 << finger) != 0;
    }

    public SLVec2 getTouchPosition(int priority, int finger) {
        SLTouchData d = this.getTouchData(priority, finger);
        // Returns a copy, so callers may change it without touching the history.
        return new SLVec2(d.position.x, d.position.y);
    }

    /**
     * Must run before the per-frame queries, because they all read the masks and history that
     * update produces.
     */
    public void update() {
        long now = SLFunc.currentTimeMillis();
        this.prevPressedMask = this.pressedMask;
        this.pressedMask = 0;
        this.tapMask = 0;
        this.flickMask = 0;
        this.strongFlickMask = 0;
        this.prevFlickMask = this.pendingFlags;
        this.pendingFlags = 0;
        int i = 0;
        while (i < this.touches.length) {
            if (this.touches[i].pressed) {
                this.pressedMask |= 1 << i;
            } else {
                // A tap needs a hold of more than 0 and less than 200 ms. Setting downTime to
                // upTime afterwards makes the hold 0, so one release yields only one tap.
                long held = this.taps[i].upTime - this.taps[i].downTime;
                if (held > 0 && held < this.longPressMs) {
                    this.tapMask |= 1 << i;
                    ++this.taps[i].tapCount;
                    this.taps[i].downTime = this.taps[i].upTime;
                } else if (now - this.taps[i].upTime > this.doubleTapMs) {
                    this.taps[i].tapCount = 0;
                }
            }
            if (this.isPressed(i)) {
                SLVec2 pos = new SLVec2(this.touches[i].position);
                // On the first pressed frame, the origin is recorded and a zero movement is
                // appended. Later frames push to the front the movement since history frame 0,
                // which holds the position at the previous update.
                if (this.isJustPressed(i)) {
                    this.dragOrigins[i].set(pos);
                    this.slides[i].points.add(new SLVec2(0.0f, 0.0f));
                } else {
                    pos.subtract(this.getTouchPosition(0, i));
                    this.slides[i].points.add(0, pos);
                }
            } else if (this.isJustReleased(i)) {
                // average the last movements to detect a flick and its direction
                float scale = this.frameScale;
                SLVec2 sum = new SLVec2(0.0f, 0.0f);
                int n = this.slides[i].points.size();
                if (n > 5) {
                    n = 5;
                }
                int j = 0;
                while (j < n) {
                    sum.add(this.slides[i].points.get(j));
                    ++j;
                }
                sum.x /= 5.0f * scale;
                sum.y /= 5.0f * scale;
                float speed = SLMath.length(sum);
                int index = 0;
                // A speed of 8.8 or more is a flick, and more than 17.6 a strong flick. A slower
                // release sets direction 0 and leaves the stored speed unchanged.
                if (speed >= 8.8f) {
                    // The y axis is negated before the angle is taken, and the angle is turned by
                    // 45 degrees. Each 90-degree range then maps to one value: below 90 gives 1,
                    // below 180 gives 8, below 270 gives 2, and the rest 4.
                    float angle = SLMath.angleDegrees(sum.x, -sum.y) + 45.0f;
                    if (angle >= 360.0f) {
                        angle -= 360.0f;
                    }
                    if (angle < 90.0f) {
                        index = 1;
                    } else if (angle < 180.0f) {
                        index = 8;
                    } else if (angle < 270.0f) {
                        index = 2;
                    } else {
                        index = 4;
                    }
                    this.flickMask |= 1 << i;
                    if (speed > 17.6f) {
                        this.strongFlickMask |= 1 << i;
                    }
                    this.slides[i].time = speed;
                }
                this.slides[i].index = index;
                // Movement samples are cleared on every release, flick or not.
                this.slides[i].points.clear();
            }
            ++i;
        }
        // the oldest history frame is reused as the buffer for the next frame
        int last = this.history.size() - 1;
        // The live array becomes the newest history frame. The oldest array receives a copy of the
        // live values and becomes the new live array, so press flags and positions carry over
        // until new events change them, and nothing is allocated.
        SLTouchData[] old = this.history.get(last);
        this.history.remove(last);
        this.history.add(0, this.touches);
        int j = 0;
        while (j < old.length) {
            old[j].copyFrom(this.touches[j]);
            ++j;
        }
        this.touches = old;
    }

    public void setFrameScale(float scale) {
        this.frameScale = scale;
    }

    public boolean isJustPressed(int finger) {
        return (this.prevPressedMask & 1 << finger) == 0 && this.isPressed(finger);
    }

    public long getTouchTime(int priority, int finger) {
        return this.getTouchData(priority, finger).time;
    }

    public boolean isPressed() {
        return this.isPressed(0);
    }

    public boolean isJustReleased(int finger) {
        return (this.prevPressedMask & 1 << finger) != 0 && !this.isPressed(finger);
    }

    public boolean isJustPressed() {
        return this.isJustPressed(0);
    }

    public boolean isTapped(int finger) {
        return (this.tapMask & 1 << finger) != 0;
    }

    public int getSlideDirection(int finger) {
        return this.slides[finger].index;
    }

    public boolean isTapped() {
        return this.isTapped(0);
    }

    public float getSlideSpeed(int finger) {
        return this.slides[finger].time;
    }

    public boolean isPendingInput() {
        return (this.prevFlickMask & 0x1) != 0;
    }

    public SLVec2 getPosition() {
        return this.getPositionAt(0);
    }

    public boolean isFlicked(int finger) {
        return (this.flickMask & 1 << finger) != 0;
    }

    public boolean isTouched() {
        return this.touched;
    }

    public boolean isStrongFlick(int finger) {
        return (this.strongFlickMask & 1 << finger) != 0;
    }

    /**
     * Resets only the live touches; the history and masks change only at later updates.
     */
    public void clear() {
        int idx = 0;
        while (idx < this.touches.length) {
            this.touches[idx].reset();
            ++idx;
        }
    }

    public void pressKey(int flags) {
        this.pendingFlags |= flags;
    }

    public SLVec2 getCurrentPosition(int finger) {
        return this.getTouchPosition(0, finger);
    }

    /**
     * Current position minus the point where the finger went down. For a finger that has never
     * been pressed, the origin is (0, 0).
     */
    public SLVec2 getDragDelta(int finger) {
        SLVec2 pos = this.getTouchPosition(0, finger);
        pos.subtract(this.dragOrigins[finger]);
        return pos;
    }

    public SLVec2 getPositionAt(int finger) {
        return this.getCurrentPosition(finger);
    }

    public long getTouchTimeAt(int finger) {
        return this.getTouchTime(0, finger);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction keeps the pointer index in its upper bits, so 261, 262, 517 and 518 are the
        // pointer down and up codes 5 and 6 plus index 1 or 2. Actions outside these cases change
        // nothing.
        int action = event.getAction();
        switch (action) {
            case 0:
            case 2:
            case 5:
            case 261:
            case 517: {
                long now = System.currentTimeMillis();
                int count = event.getPointerCount();
                int i = 0;
                while (i < count) {
                    int id = event.getPointerId(i);
                    // Pointer ids of 5 and above are skipped because every per-finger array holds
                    // five entries.
                    if (id < 5) {
                        this.touches[id].pressed = true;
                        // The offset is removed first, then the result is divided by the touch
                        // scale.
                        this.touches[id].position.x = (event.getX(i) - this.offset.x) / this.scaleVec.x;
                        this.touches[id].position.y = (event.getY(i) - this.offset.y) / this.scaleVec.y;
                        // Only the finger going down sets the press times.
                        if (action != 2 && i == event.getActionIndex()) {
                            this.touches[id].time = now;
                            this.taps[id].downTime = now;
                        }
                    }
                    ++i;
                }
                // Once set, touched stays true; only initialize clears it.
                this.touched = true;
                break;
            }
            case 1:
            case 3:
            case 6:
            case 262:
            case 518: {
                long now = System.currentTimeMillis();
                int count = event.getPointerCount();
                int i = 0;
                // Only the pointer lifting is marked released; a cancel releases every pointer.
                while (i < count) {
                    int id = event.getPointerId(i);
                    if (id < 5 && (action == 3 || i == event.getActionIndex())) {
                        this.touches[id].pressed = false;
                        this.taps[id].upTime = now;
                    }
                    ++i;
                }
                this.touched = true;
                break;
            }
        }
        // Returns true for every event, so the view keeps receiving the rest of each gesture.
        return true;
    }
}
