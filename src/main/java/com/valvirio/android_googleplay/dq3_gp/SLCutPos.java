/*
 * Pairs an SLPosS position with an SLSizeS size, both starting at zero, and setPositionAndSize
 * updates both in place.
 */
package com.valvirio.android_googleplay.dq3_gp;

class SLCutPos
{
	public SLCutPos()
	{
		
	}
	
	public SLCutPos(int x, int y, int width, int height)
	{
		setPositionAndSize(x, y, width, height);
	}
	
	public void setPositionAndSize(int x, int y, int width, int height)
	{
		position.set(x, y);
		size.setSize(width, height);
	}
	
	public SLPosS position = new SLPosS(0, 0);
	public SLSizeS size = new SLSizeS(0, 0);
}
