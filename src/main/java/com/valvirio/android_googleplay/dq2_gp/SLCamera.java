/*
 * Holds a camera position, target, and near, far and field-of-view values defaulting to 1, 100 and
 * 40. init() and getTarget() hand out new SLVec3 objects built from the stored vectors.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class SLCamera extends SLObject {

    private SLVec3 position = new SLVec3();
    private SLVec3 target = new SLVec3();
    private float near;
    private float far;
    private float fov;

    public SLCamera() {
        initDefaults();
    }

    private void initDefaults() {
        this.near = 1.0f;
        this.far = 100.0f;
        this.fov = 40.0f;
    }

    public float getFov() {
        return fov;
    }

    public SLVec3 init() {
        return new SLVec3(position);
    }

    public SLVec3 getTarget() {
        return new SLVec3(target);
    }

}
