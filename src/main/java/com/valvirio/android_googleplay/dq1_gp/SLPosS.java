/*
 * Point with two short coordinates; set casts its ints, so out-of-range values wrap.
 */
package com.valvirio.android_googleplay.dq1_gp;

// SLPosS
// Basic 2D short vector.

class SLPosS {
  public short x = 0, y = 0;
  
  public SLPosS() {
  }
  public SLPosS(int a, int b) { 
    set(a, b);
  }
  
  public void set(int a, int b) { 
    x = (short)a;
    y = (short)b;
  }
}
