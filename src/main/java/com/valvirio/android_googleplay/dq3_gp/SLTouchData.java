/*
 * Holds one finger's state for a frame: the press flag, the position in panel units and the press
 * time. SLTouchPanel keeps a live array of these plus a history, and copyFrom copies values into
 * an existing instance so the history arrays can be reused.
 */
package com.valvirio.android_googleplay.dq3_gp;

class SLTouchData {
    public SLVec2 position;
    public boolean pressed;
    public long time;

    public SLTouchData() {
        this.position = new SLVec2();
        reset();
    }

    public static SLTouchData[] createArray(int n) {
        SLTouchData[] arr = new SLTouchData[n];
        int i = 0;
        while (i < n) {
            arr[i] = new SLTouchData();
            i++;
        }
        return arr;
    }

    public void reset() {
        this.pressed = false;
        this.position.set(0.0f, 0.0f);
        this.time = 0L;
    }

    public void copyFrom(SLTouchData other) {
        this.pressed = other.pressed;
        this.position.set(other.position);
        this.time = other.time;
    }
}
