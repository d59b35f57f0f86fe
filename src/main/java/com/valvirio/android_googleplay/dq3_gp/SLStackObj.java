/*
 * Groups the GL buffers, element count, draw mode, stride, a bit set, byte flags and an integer
 * handle that describe one drawable object. createArray builds a pool of them, and reset returns
 * an entry to its unused state so it can be filled again.
 */
package com.valvirio.android_googleplay.dq3_gp;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class SLStackObj {
    public int count;
    public ByteBuffer indexBuffer;
    public short mode;
    public short stride;
    public FloatBuffer texCoordBuffer;
    public FloatBuffer vertexBuffer;
    public SLBit bits;
    public byte flags;
    public int handle;
    public float[] vertexCoords;

    public SLStackObj() {
        this.vertexCoords = new float[8];
        this.bits = new SLBit();
        reset();
    }

    public static SLStackObj[] createArray(int n) {
        SLStackObj[] arr = new SLStackObj[n];
        int i = 0;
        while (i < n) {
            arr[i] = new SLStackObj();
            i++;
        }
        return arr;
    }

    public void reset() {
        // A handle of -1 marks the entry as unassigned. The buffer fields are only set to null
        // here, and vertexCoords keeps its values.
        this.handle = -1;
        this.vertexBuffer = null;
        this.texCoordBuffer = null;
        this.indexBuffer = null;
        this.count = 0;
        // Stride defaults to 4 rather than 0.
        this.stride = (short) 4;
        this.mode = (short) 0;
        this.flags = (byte) 0;
        this.bits.clear();
    }
}
