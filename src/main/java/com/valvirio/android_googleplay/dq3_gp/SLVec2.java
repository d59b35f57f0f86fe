/*
 * Mutable 2D float vector used for positions, deltas and line offsets. The copy constructor and
 * set(SLVec2) copy the values instead of sharing the object. add and subtract change this instance
 * in place and return it so calls can be chained.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLVec2 {
    public float x;
    public float y;

    public SLVec2() {
        this.x = 0.0f;
        this.y = 0.0f;
    }

    public SLVec2(float x, float y) {
        this.x = 0.0f;
        this.y = 0.0f;
        this.set(x, y);
    }

    public SLVec2(SLVec2 other) {
        this.x = 0.0f;
        this.y = 0.0f;
        this.set(other);
    }

    public static SLVec2[] createArray(int n) {
        SLVec2[] arr = new SLVec2[n];
        int i = 0;
        while (i < n) {
            arr[i] = new SLVec2();
            i++;
        }
        return arr;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(SLVec2 other) {
        this.set(other.x, other.y);
    }

    public SLVec2 add(SLVec2 other) {
        this.set(this.x + other.x, this.y + other.y);
        return this;
    }

    /**
     * Mutates this vector, so callers that need the original must work on a copy, as getDragDelta
     * does with the fresh vector from getTouchPosition.
     */
    public SLVec2 subtract(SLVec2 other) {
        this.set(this.x - other.x, this.y - other.y);
        return this;
    }
}
