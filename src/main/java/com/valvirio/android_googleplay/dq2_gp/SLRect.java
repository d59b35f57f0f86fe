package com.valvirio.android_googleplay.dq2_gp;

// SLRect
// Basic float rectangle.

public class SLRect {
  public float left, top, right, bottom; // position
  
  public SLRect() { set(0, 0, 0, 0); }
  public SLRect(float l, float t, float r, float b) { set(l, t, r, b); }
  
  static public SLRect[] createArray(int count) {
    // Every slot holds a zero rectangle, never null. A count of 0 gives an empty array.
    SLRect[] array = new SLRect[count];
    for(int i = 0; i < count; i++) 
      array[i] = new SLRect();
    return array;
  }
  
  public void set(float l, float t, float r, float b) { 
    left = l; top = t; right = r; bottom = b;
  }

  // Origin and size, for the frames that place overlays by size rather than by edges
  public float x, y, width, height;
  public boolean contains(int px, int py) {
    return px >= left && px < right && py >= top && py < bottom;
  }
}
