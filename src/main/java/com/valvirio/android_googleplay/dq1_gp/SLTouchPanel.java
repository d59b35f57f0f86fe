/*
 * Turns Android motion events into per-frame touch state for up to five pointers. onTouchEvent
 * writes the live touchData buffer as events arrive. update(), called once a frame, builds
 * bitmasks of held, newly pressed, released, tapped and flicked pointers, then pushes that buffer
 * onto a ten-entry history so the getters read a steady snapshot until the next update. Positions
 * are converted with offset and scale. Flicks are judged from the per-frame movements gathered
 * while a pointer is held.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class SLTouchPanel extends View {
    /**
     * Where each pointer was on the first update that saw it down; getRelativePosition measures
     * from here.
     */
    private SLVec2[] origins = SLVec2.createArray(5);
    /**
     * Bit i is set when pointer i was down at the last update; prevPressedMask holds the update
     * before, and the pair drives isPressed and isReleased.
     */
    private int pressedMask;
    private int prevPressedMask;
    private int tappedMask;
    private SLSlideData[] slideData = SLSlideData.createArray(5);
    private int flickMask;
    private int strongFlickMask;
    private SLVec2 scale = new SLVec2(1.0f, 1.0f);
    /**
     * Snapshots, newest first: index 0 is the state the last update captured, index 1 the one
     * before.
     */
    private ArrayList<SLTouchData[]> history = new ArrayList<>(10);
    /**
     * Live buffer written by onTouchEvent between updates; update swaps it into history and
     * carries on from a copy.
     */
    private SLTouchData[] touchData = SLTouchData.createArray(5);
    private SLTapData[] tapData = SLTapData.createArray(5);
    /**
     * Key flags gathered by setKey since the last update; update moves them to lastPendingFlags,
     * where they can be read for one frame.
     */
    private int pendingFlags;
    private int lastPendingFlags;
    private int tapMaxMillis;
    private SLVec2 offset = new SLVec2();
    private int tapResetMillis;
    private boolean touched;
    private float sensitivity;
    public SLVec2 getCurrentPosition(int pointerId) {
        return getTouchPositionAt(0, pointerId);
    }

    public long getPrimaryTimestamp(int pointerId) {
        return getTouchTimeAt(0, pointerId);
    }

    public SLVec2 getPrimaryPosition() {
        return getPosition(0);
    }





    /**
     * Clears only the live buffer; history snapshots keep their values until updates overwrite
     * them.
     */
    public void reset() {
        for (int i = 0; i < touchData.length; i++) {
            touchData[i].reset();
        }
    }

    public SLVec2 getTouchPositionAt(int historyIndex, int pointerId) {
        SLTouchData data = getTouchData(historyIndex, pointerId);
        // A new vector is returned, so callers such as getRelativePosition can change it without
        // altering the stored snapshot.
        SLVec2 position = new SLVec2(data.position.x, data.position.y);

        return position;
    }

    public void init() {
        touched = false;
        tapMaxMillis = 200;
        tapResetMillis = 500;
        int index = 0;
        // Ten snapshots deep, so history indexes 0 to 9 are valid.
        while (index < 10) {
            SLTouchData[] entry = SLTouchData.createArray(5);
            history.add(entry);
            index++;
        }
        touchData = SLTouchData.createArray(5);
        pressedMask = 0;
        // All bits set, so no pointer reads as newly pressed before the first update replaces
        // this.
        prevPressedMask = -1;
        tappedMask = 0;
        pendingFlags = 0;
        offset = new SLVec2(0.0f, 0.0f);
        sensitivity = 1.0f;
        scale.set(1.0f, 1.0f);
    }

    public void setScale(float factor) {
        // Positions become (raw - offset) / scale; with factor 2, a touch at x 200 px reads as
        // 100.
        scale.set(factor, factor);
    }

    public boolean isDown(int index) {
        return (pressedMask & (1 << index)) != 0;
    }

    public SLVec2 getRelativePosition(int pointerId) {
        SLVec2 current = getTouchPositionAt(0, pointerId);
        current.subtract(origins[pointerId]);
        return current;
    }

    public void update() {
        long currentTime = SLFunc.currentTimeMillis();
        // The masks are rebuilt each update, so taps, flicks and key flags each show for one frame
        // only.
        prevPressedMask = pressedMask;
        pressedMask = 0;
        tappedMask = 0;
        flickMask = 0;
        strongFlickMask = 0;
        lastPendingFlags = pendingFlags;
        pendingFlags = 0;
        int i = 0;
        for (i = 0; i < touchData.length; i++) {
            if (touchData[i].pressed) {
                pressedMask |= (1 << i);
            } else {
                // A release within tapMaxMillis of the press counts as a tap. downTime is stamped
                // when that pointer goes down.
                long duration = tapData[i].upTime - tapData[i].downTime;
                // Down at 1000 ms and up at 1150 ms gives 150, under the 200 limit, so it is a
                // tap; a duration of 0 means this release was already counted.
                if (duration > 0 && duration < tapMaxMillis) {
                    tappedMask |= (1 << i);
                    tapData[i].tapCount++;
                    // Moving downTime up to upTime makes the next duration 0, so later updates do
                    // not count the same release again.
                    tapData[i].downTime = tapData[i].upTime;
                } else if (currentTime - tapData[i].upTime > tapResetMillis) {
                    tapData[i].tapCount = 0;
                }
            }

            if (isDown(i)) {
                // Starts as the live position: it becomes the origin on the first held frame, or
                // is turned into this frame's movement otherwise.
                SLVec2 displacement = new SLVec2(touchData[i].position);
                if (isPressed(i)) {
                    // First held frame: record the start point and a zero movement.
                    origins[i].set(displacement);
                    slideData[i].points.add(new SLVec2(0, 0));
                } else {
                    // The live position minus history[0] is the movement since the last update; it
                    // is stored at the front, newest first.
                    displacement.subtract(getTouchPositionAt(0, i));
                    slideData[i].points.add(0, displacement);
                }
            } else if (isReleased(i)) {
                // Average the recent movement to detect a flick
                float velocityScale = sensitivity;
                SLVec2 velocity = new SLVec2(0, 0);
                int capacity = slideData[i].points.size();
                if (capacity > 5) {
                    capacity = 5;
                }

                // Up to the five newest movements are summed, but the sum is always divided by
                // five times sensitivity, so fewer samples give a slower flick: three samples of
                // (15, 0) with sensitivity 1 give (9, 0).
                int index2 = 0;
                for (index2 = 0; index2 < capacity; index2++) {
                    velocity.add(slideData[i].points.get(index2));
                }

                velocity.x /= 5.0f * velocityScale;
                velocity.y /= 5.0f * velocityScale;
                float length = SLMath.length(velocity);
                int direction;
                if (length >= 8.8f) {
                    // Shifting by 45 degrees and wrapping puts each 90-degree sector into one bin;
                    // the codes 1, 8, 2 and 4 are what getSlideDirection returns.
                    float angle = SLMath.atan2Degrees(velocity.x, -velocity.y) + 45.0f;
                    if (angle >= 360.0f) {
                        angle -= 360.0f;
                    }

                    if (angle < 90.0f) {
                        direction = 1;
                    } else if (angle < 180.0f) {
                        direction = 8;
                    } else if (angle < 270.0f) {
                        direction = 2;
                    } else {
                        direction = 4;
                    }

                    flickMask |= (1 << i);
                    // Twice the flick threshold marks a strong flick, read by isLongSlide.
                    if (length > 17.6f) {
                        strongFlickMask |= (1 << i);
                    }

                    // Speed is stored only for a flick; a slow release leaves the previous value
                    // for getSlideSpeed.
                    slideData[i].duration = length;
                } else {
                    direction = 0;
                }

                slideData[i].count = direction;
                // Cleared so the next press starts a fresh movement list.
                slideData[i].points.clear();
            }
        }
        // Recycle the oldest history entry as the next current buffer
        int lastIndex = history.size() - 1;
        SLTouchData[] swap = history.get(lastIndex);
        history.remove(lastIndex);
        // The buffer just filled becomes history[0]; readers see it until the next update.
        history.add(0, touchData);

        // The recycled array takes a copy of the current state, so held pointers stay pressed at
        // their last positions even when no new event arrives.
        for (i = 0; i < swap.length; i++) {
            swap[i].copyFrom(touchData[i]);
        }

        touchData = swap;
    }

    public SLTouchPanel(Context context) {
        super(context);
        init();
    }

    public SLTouchData getTouchData(int historyIndex, int pointerId) {
        return history.get(historyIndex)[pointerId];
    }

    public void setFrameTime(float value) {
        // Divides the flick velocity in update; a larger value makes the same swipe slower.
        sensitivity = value;
    }

    public boolean isPressed(int index) {
        // Down now but not at the previous update: true for one frame per press.
        return (prevPressedMask & (1 << index)) == 0 && isDown(index);
    }

    public long getTouchTimeAt(int historyIndex, int pointerId) {
        return getTouchData(historyIndex, pointerId).timestamp;
    }

    public boolean isReleased(int index) {
        // Down at the previous update and up now: true for the one frame after a release.
        return !((prevPressedMask & (1 << index)) == 0) && !isDown(index);
    }

    public boolean isTapped(int index) {
        return !((tappedMask & (1 << index)) == 0);
    }

    public SLVec2 getPosition(int index) {
        return getCurrentPosition(index);
    }

    public void setKey(int flags) {
        pendingFlags |= flags;
    }

    public int getSlideDirection(int index) {
        // 0 when the last release was not a flick, otherwise 1, 8, 2 or 4.
        return slideData[index].count;
    }

    public float getSlideSpeed(int index) {
        return slideData[index].duration;
    }

    public boolean isLongSlide(int index) {
        return (strongFlickMask & (1 << index)) != 0;
    }

    public boolean isBackPressed() {
        return (lastPendingFlags & 1) != 0;
    }

    public boolean hasTouched() {
        return touched;
    }

    public boolean isSlideActive(int index) {
        return !((flickMask & (1 << index)) == 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so pointer-down and pointer-up actions carry the pointer index;
        // the listed cases cover indexes 0 to 2, and other values fall through the switch.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
            case MotionEvent.ACTION_POINTER_3_DOWN: {
                int i = 0;
                long timestamp = System.currentTimeMillis();
                int pointerCount = event.getPointerCount();
                for (i = 0; i < pointerCount; i++) {
                    int pointerId = event.getPointerId(i);
                    // Pointer ids of 5 and above are ignored, as the arrays hold five.
                    if (pointerId < 5) {
                        touchData[pointerId].pressed = true;
                        touchData[pointerId].position.x = (event.getX(i) - offset.x) / scale.x;
                        touchData[pointerId].position.y = (event.getY(i) - offset.y) / scale.y;
                        // Only the pointer going down is stamped, so moves do not restart its
                        // press time or tap window.
                        if (action != MotionEvent.ACTION_MOVE && i == event.getActionIndex()) {
                            touchData[pointerId].timestamp = timestamp;
                            tapData[pointerId].downTime = timestamp;
                        }
                    }
                }
                // Set by any handled event; only init clears it.
                touched = true;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
            case MotionEvent.ACTION_POINTER_3_UP: {
                int i = 0;
                long timestamp = System.currentTimeMillis();
                int pointerCount = event.getPointerCount();
                // Only the pointer lifting is marked released; a cancel releases every pointer.
                for (i = 0; i < pointerCount; i++) {
                    int pointerId = event.getPointerId(i);
                    if (pointerId < 5 && (action == MotionEvent.ACTION_CANCEL || i == event.getActionIndex())) {
                        touchData[pointerId].pressed = false;
                        // This release time closes the tap window that update measures against
                        // downTime.
                        tapData[pointerId].upTime = timestamp;
                    }
                }
                touched = true;
                break;
            }
        }
        // Returning true claims the gesture, so the view keeps receiving its later events.
        return true;
    }

    /* The first pointer's state, as the game's screens read it. */
    public boolean isTapped() {
        return isTapped(0);
    }

    public boolean isPressed() {
        return isPressed(0);
    }

    public boolean isDown() {
        return isDown(0);
    }

    public boolean isHolding() {
        return isDown(0);
    }

    public boolean isTouchDown() {
        return isPressed(0);
    }

    public boolean isTouched() {
        // Reports a release of the first pointer, not a press.
        return isReleased(0);
    }

    /** The Back key, set through setKey(1), counts as a key press. */
    public boolean isKeyPressed() {
        return isBackPressed();
    }

    public boolean isCancelPressed() {
        return isBackPressed();
    }

    public long getPressTime(int pointerId) {
        return getPrimaryTimestamp(pointerId);
    }

    public SLVec2 getTouchPosition(int pointerId) {
        return getCurrentPosition(pointerId);
    }

    public SLVec2 getTouchPosition() {
        return getPrimaryPosition();
    }

    /** Movement of the pointer since the previous frame. */
    public SLVec2 getMoveDelta(int pointerId) {
        // History 0 minus history 1; subtract works on the first copy, so the stored snapshots are
        // unchanged.
        return getTouchPositionAt(0, pointerId).subtract(getTouchPositionAt(1, pointerId));
    }
}
