/*
 * Holds a position as two shorts; set casts ints, so 40000 becomes -25536.
 */
package com.valvirio.android_googleplay.dq3_gp;

class SLPosS {
	public short posX;	public short posY;
	public SLPosS(){
		posX = 0;
		posY = 0;
	}
	public SLPosS(int px,int py){
		set(px, py);
	}
	public void set(int px,int py)
	{
		posX = (short)px;
		posY = (short)py;
	}
}
