/*
 * Pairs a position with a size, both starting at zero; set() overwrites both objects in place
 * rather than replacing them.
 */
package com.valvirio.android_googleplay.dq2_gp;

class SLCutPos {
    public SLPosS position = new SLPosS(0, 0);
    public SLSizeS size = new SLSizeS(0, 0);
    
    public SLCutPos()
    {
        super();
    }

    public SLCutPos(int x, int y, int width, int height)
    {
        set(x, y, width, height);
    }
    
    public void set(int x, int y, int width, int height) {
        this.position.set(x, y);
        this.size.setSize(width, height);
    }
}
