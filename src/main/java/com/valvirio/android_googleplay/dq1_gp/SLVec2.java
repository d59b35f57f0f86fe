package com.valvirio.android_googleplay.dq1_gp;

/**
 * Mutable 2D vector. createArray gives each slot its own instance.
 */
public class SLVec2 {
    public float x = 0.0f;
    public float y = 0.0f;

    public SLVec2() {
    }

    public SLVec2(float x, float y) {
        set(x, y);
    }

    public SLVec2(SLVec2 other) {
        set(other);
    }

    public static SLVec2[] createArray(int count) {
        SLVec2[] arr = new SLVec2[count];
        for (int i = 0; i < count; i++) {
            arr[i] = new SLVec2();
        }
        return arr;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(SLVec2 other) {
        set(other.x, other.y);
    }

    /**
     * add and subtract change this vector and return it for chaining, so callers copy first when
     * the original must survive.
     */
    public SLVec2 add(SLVec2 other) {
        set(x + other.x, y + other.y);
        return this;
    }

    public SLVec2 subtract(SLVec2 other) {
        set(x - other.x, y - other.y);
        return this;
    }
}
