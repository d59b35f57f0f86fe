package com.valvirio.android_googleplay.dq1_gp;

/**
 * Mutable 3D vector. The copy constructor copies values and does not share the source.
 */
public class SLVec3 {
    public float x = 0.0f;
    public float y = 0.0f;
    public float z = 0.0f;

    public SLVec3() {
    }

    public SLVec3(SLVec3 other) {
        set(other);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(SLVec3 other) {
        set(other.x, other.y, other.z);
    }
}
