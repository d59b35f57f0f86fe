/*
 * Draws the view as a filled rectangle: each position change resets the renderer scale and fills
 * the view's scaled size in its color.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLRectView extends SLView {
	public SLRectView(float x, float y, float width, float height, int paintMode)
	{
		super(x, y, width, height);
		setPaintMode(paintMode);
	}
	
	@Override
	public void onPositionChanged(float x, float y) {
		SLRender3D.resetScale();
		SLRender3D.drawWithPaintColor(x, y, size.x * worldSize.x, size.y * worldSize.y, getColorD());
	}
}
