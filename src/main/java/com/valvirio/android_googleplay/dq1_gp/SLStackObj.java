package com.valvirio.android_googleplay.dq1_gp;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Holds buffers and draw settings for one queued object. Instances are pooled and cleared with
 * reset rather than reallocated.
 */
public class SLStackObj {
    public int count;
    public ByteBuffer indexBuffer;
    public byte mode;
    public short stride;
    public short offset;
    public FloatBuffer uvBuffer;
    public FloatBuffer vertexBuffer;
    public SLBit bits;
    public int textureId;
    public float[] rect;

    public SLStackObj() {
        this.rect = new float[8];
        this.bits = new SLBit();
        reset();
    }

    public static SLStackObj[] createArray(int n) {
        SLStackObj[] arr = new SLStackObj[n];
        for (int i = 0; i < n; i++) {
            arr[i] = new SLStackObj();
        }
        return arr;
    }

    public void reset() {
        // A textureId of -1 marks that no kind is set.
        this.textureId = -1;
        this.vertexBuffer = null;
        this.uvBuffer = null;
        this.indexBuffer = null;
        this.count = 0;
        this.stride = (short) 4;
        this.offset = (short) 0;
        this.mode = (byte) 0;
        this.bits.reset();
    }
}
