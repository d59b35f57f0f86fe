/*
 * Float rectangle stored as four edges, with no ordering or validation between them.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLRect
{
    public float left, top, right, bottom;

    public SLRect() {
        super();
        set(0, 0, 0, 0);
    }
    
    public SLRect(float left, float top, float right, float bottom)
    {
        super();
        set(left, top, right, bottom);
    }
    
    /**
     * Fills each slot with a zeroed rectangle, so callers see no null elements; a count of 0 gives
     * an empty array.
     */
    public static SLRect[] createArray(int count) 
    {
        SLRect[] array = new SLRect[count];
        for (int i=0; i<count; ++i)
            array[i] = new SLRect();
        return array;
    }
    
    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
    
};
