/*
 * Mutable 3D float vector. The copy constructor and set(SLVec3) copy the three components, so
 * later changes to either vector leave the other unchanged.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLVec3 {
    public float x;
    public float y;
    public float z;

    public SLVec3() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0.0f;
    }

    public SLVec3(SLVec3 other) {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0.0f;
        this.set(other);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(SLVec3 other) {
        this.set(other.x, other.y, other.z);
    }
}
