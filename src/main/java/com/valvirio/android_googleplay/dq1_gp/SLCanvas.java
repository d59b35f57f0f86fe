/*
 * Subclasses Android's Canvas so that clipRect takes x, y, width and height, and drawText treats y
 * as the top of the text instead of the baseline. updateMatrix must run before getMatrixTranslateX
 * or getMatrixTranslateY, which read values saved from the matrix at that call.
 */
package com.valvirio.android_googleplay.dq1_gp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;

class SLCanvas extends Canvas {
	private float[]	matrixValues = new float[9];

	public SLCanvas() {
		super();
	}
	public SLCanvas(Bitmap bitmap) {
		super(bitmap);
	}
	public void clearCanvas() {
		// CLEAR mode makes every pixel transparent whatever colour is passed.
		drawColor(0,PorterDuff.Mode.CLEAR);
	}
	public void updateMatrix() {
		Matrix matrix = getMatrix();
		matrix.getValues(matrixValues);
	}
	public float getMatrixTranslateX() {
		return matrixValues[Matrix.MTRANS_X];
	}
	@Override
	public boolean clipRect(float x,float y,float width,float height) {
		// clipRect(10,20,30,40) clips to left 10, top 20, right 40, bottom 60.
		return super.clipRect(x,y,x + width,y + height);
	}
	public float getMatrixTranslateY() {
		return matrixValues[Matrix.MTRANS_Y];
	}
	@Override
	public void drawText(String text,float x,float y,Paint paint) {
		// This changes the caller's Paint to left-aligned fill-and-stroke, and the change stays
		// afterwards. Ascent is negative, so subtracting it moves the baseline down; an ascent of
		// -11 at y 0 gives a baseline of 11.
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		super.drawText(text,x,y + -paint.getFontMetrics().ascent,paint);
	}
	@Override
	public void drawText(char[] text,int index,int count,float x,float y,Paint paint) {
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		super.drawText(text,index,count,x,y + -paint.getFontMetrics().ascent,paint);
	}
}
