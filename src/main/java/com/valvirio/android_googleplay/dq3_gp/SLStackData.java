/*
 * Holds the draw parameters of one textured quad: position, texture origin, size, angle, depth,
 * tint and flags. SLTextContext fills entries like these and passes them to the renderer in
 * batches, and createArray builds a pool so callers can reuse instances instead of allocating one
 * per draw.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLStackData {
    public float x;
    public float y;
    public float u;
    public float v;
    public float width;
    public float height;
    public float angle;
    public float depth;
    public SLColor color;
    public short flags;

    public SLStackData() {
        this.color = new SLColor();
        reset();
    }

    public static SLStackData[] createArray(int n) {
        SLStackData[] arr = new SLStackData[n];
        int i = 0;
        while (i < n) {
            arr[i] = new SLStackData();
            i++;
        }
        return arr;
    }

    public void reset() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.u = 0.0f;
        this.v = 0.0f;
        this.width = 0.0f;
        this.height = 0.0f;
        this.angle = 0.0f;
        this.depth = 0.0f;
        this.flags = (short) 0;
        // Unlike the zeroed numeric fields, the tint is reset to opaque white, 255 on every
        // channel.
        this.color.setPacked(SLColor.packRgba(255, 255, 255, 255));
    }
}
