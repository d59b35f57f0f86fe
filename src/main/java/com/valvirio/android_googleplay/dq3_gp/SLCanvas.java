/*
 * Adapts Android's Canvas to a top-left, width-and-height convention. clipRect takes a width and
 * height instead of right and bottom edges, and clearCanvas erases everything to transparent.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class SLCanvas extends Canvas
{
	public SLCanvas() {
		super();
	}
	public SLCanvas(Bitmap bitmap) {
		super(bitmap);
	}
	
	public void clearCanvas() {
		drawColor(0, PorterDuff.Mode.CLEAR);
	}

	@Override
	public boolean clipRect(float left, float top, float width, float height) {
		return super.clipRect(left, top, left + width, top + height);
	}
	
	/**
	 * Treats y as the top of the text by adding the font's ascent height, so an ascent of -12
	 * draws the baseline at y + 12. It also changes the caller's Paint alignment and style.
	 */
	@Override
	public void drawText(String text, float x, float y, Paint paint) {
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		super.drawText(text, x, y + -paint.getFontMetrics().ascent, paint);
	}
	private float[] scratchMatrix = new float[9];

}
