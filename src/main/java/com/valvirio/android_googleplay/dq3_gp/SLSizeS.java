/*
 * Holds a width and height as shorts; setSize narrows its int arguments by casting, so values
 * beyond the short range wrap.
 */
package com.valvirio.android_googleplay.dq3_gp;

class SLSizeS {
	public short width = 0;
	public short height = 0;

	public void setSize(int width, int height) {
		this.width = ((short)width);
		this.height = ((short)height);
	}

	public SLSizeS() {
		
	}

	public SLSizeS(int width, int height) {
		setSize(width, height);
	}
}
