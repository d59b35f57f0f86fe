/*
 * A shared static paint holds the current colour, stroke width and text size. drawString passes
 * these to SLRender3D instead of drawing on the canvas, and uses the canvas only for its
 * translation.
 */
package com.valvirio.android_googleplay.dq1_gp;

class SLDraw {
	public static SLPaint paint = new SLPaint();
	public static void reset() {
		paint.getPaint().setAntiAlias(true);
		setColor(0,0,0);
		setPaintSize(1.0f);
	}
	public static void setPaintSize(float size) {
		paint.setStrokeWidth(size);
	}
	public static void setColor(int red,int green,int blue) {
		paint.setRgb(red,green,blue);
	}
	public static void drawString(SLCanvas canvas,String string,float left,float top) {
		// updateMatrix runs first so the translation is current. Only the translation is added to
		// the position; any scale or rotation in the canvas matrix is ignored.
		canvas.updateMatrix();
		SLRender3D.setLineWidth(paint.getTextSize());
		SLRender3D.setPaintMode(paint.getColor().argb);
		left += canvas.getMatrixTranslateX();
		top += canvas.getMatrixTranslateY();
		SLRender3D.drawString(string,left,top);
	}
	public static void setTextSize(float width) {
		paint.setTextSize(width);
	}
}
