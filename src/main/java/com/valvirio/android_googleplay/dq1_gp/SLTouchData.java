/*
 * Holds one pointer's touch state (whether it is down, its position and the time of its press).
 * Arrays of these can be created already filled, cleared and copied field by field, so buffers can
 * be reused instead of reallocated.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

class SLTouchData {
    public boolean pressed;
    public SLVec2 position = new SLVec2();
    public long timestamp;

    public SLTouchData() {
        reset();
    }

    public static SLTouchData[] createArray(int count) {
        SLTouchData[] data = new SLTouchData[count];
        for (int i = 0; i < count; i++) {
            data[i] = new SLTouchData();
        }
        return data;
    }

    public void reset() {
        pressed = false;
        position.set(0.0f, 0.0f);
        timestamp = 0;
    }

    public void copyFrom(SLTouchData other) {
        pressed = other.pressed;
        position.set(other.position);
        timestamp = other.timestamp;
    }
}
