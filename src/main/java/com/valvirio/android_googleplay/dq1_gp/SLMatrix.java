/*
 * Keeps a stack of 4x4 float matrices whose top level is current, and each transform method
 * changes that top in place through android.opengl.Matrix. push saves a copy of the top and pop
 * drops back to the level below it, so temporary transforms belong between a push and its matching
 * pop.
 */
package com.valvirio.android_googleplay.dq1_gp;

import android.opengl.Matrix;

import java.util.ArrayList;

public class SLMatrix extends SLObject {

    protected ArrayList<float[]> stack = new ArrayList<float[]>();
    protected float[] current = null;

    public SLMatrix() {
        super();
        initStack();
    }
    
    private void initStack(){
        stack.clear();
        current = new float[16];
        stack.add(current);
        Matrix.setIdentityM(current,0);
        loadIdentity();
    }
    
    public final void loadIdentity() {
        Matrix.setIdentityM(current, 0);
    }

    public final void translate(float dx, float dy, float dz) {
        Matrix.translateM(current, 0, dx, dy, dz);
    }

    public final void rotate(float angle, float x, float y, float z) {
        Matrix.rotateM(current, 0, angle, x, y, z);
    }
    
    public final void frustum(float left, float right, float bottom, float top, float near, float far) {
        Matrix.frustumM(current, 0, left, right, bottom, top, near, far);
    }

    public void push() 
    {
        // A fresh copy keeps the saved level below unchanged by later transforms.
        float[] newMatrix = new float[16];
        System.arraycopy(current, 0, newMatrix, 0, 16);
        current = newMatrix;
        stack.add(current);
    }

    public final void scale(float dx, float dy, float dz) {
        Matrix.scaleM(current, 0, dx, dy, dz);
    }

    public final void ortho(float left, float right, float bottom, float top, float near, float far) {
        Matrix.orthoM(current, 0, left, right, bottom, top, near, far);
    }

    public void pop() 
    {
        // The base level is never removed, so an extra pop does nothing.
        if (this.stack.size() > 1) {
            this.stack.remove(this.stack.size() - 1);
            this.current = this.stack.get(this.stack.size() - 1);
        }
    }
    
    /**
     * Returns the live top array, not a copy, so later transforms change what the caller holds.
     */
    public float[] getMatrix(){
        return current;
    }
}
