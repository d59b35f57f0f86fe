/*
 * Holds an integer rectangle as a position and a size, which set writes together.
 */
package com.valvirio.android_googleplay.dq1_gp;

class SLCutPos {
	public SLPosS		position = new SLPosS(0,0);
	public SLSizeS	size = new SLSizeS(0,0);
	
	public SLCutPos() {}
	public SLCutPos(int x,int y,int width,int height) {
		set(x,y,width,height);
	}
	public void set(int x,int y,int width,int height) {
		this.position.set(x,y);
		this.size.set(width,height);
	}
}
