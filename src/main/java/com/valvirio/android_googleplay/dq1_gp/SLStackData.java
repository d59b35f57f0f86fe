package com.valvirio.android_googleplay.dq1_gp;

/**
 * One quad of a stacked bitmap draw: position, source cell (sizeX, sizeY), cell width (rotation)
 * and height (scaleX), with scaleY and alpha replacing width and height when nonzero.
 */
public class SLStackData {

	public float			posX, posY;
	public float			scaleX, scaleY;
	public float			rotation;
	public float			sizeX, sizeY;
	public float			alpha;
	public SLColor	color = new SLColor();
	public short	flags;

	// Scale resets to 0, not 1, and the colour to opaque white.
	public void reset() {
		alpha = 0.0f;
		sizeX = sizeY = 0.0f;
		rotation = 0.0f;
		scaleX = scaleY = 0.0f;
		posX = posY = 0;
		flags = 0;
		color.setRgba( 255, 255, 255, 255 );
	}

	public SLStackData() {
		reset();
	}

	static public SLStackData[] createArray( final int count ) {
		final SLStackData[] datas = new SLStackData[count];
		for ( int ii = 0; ii < count; ii++ ) {
			datas[ii] = new SLStackData();
		}
		return datas;
	}
}
