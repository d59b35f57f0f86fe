/*
 * Holds a width and height as shorts; set narrows its ints by casting, so a value above 32767
 * wraps.
 */
package com.valvirio.android_googleplay.dq1_gp;

class SLSizeS {

	public short width = 0, height = 0;

	public SLSizeS(){
	}

	public SLSizeS(int wd, int hg){
		set(wd, hg);
	}

	public void set(int wd, int hg){
		width = (short)wd;
		height = (short)hg;
	}
}
