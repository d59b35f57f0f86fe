package com.valvirio.android_googleplay.dq1_gp;

import android.graphics.Paint;

/**
 * Wraps one Paint and keeps the SLColor, its float copy and the Paint's ARGB in step.
 */
public class SLPaint extends SLObject {
  private Paint			paint;      // The system Paint object.
  private SLColor		color;      // The Color.
  private float			colorArray[];  // color as floats
  private SLFont        font;

  public SLPaint() {
    paint = new android.graphics.Paint();
    paint.reset();
    paint.setAntiAlias(true);
    // The font is built on this same Paint, so text size changes must reach both, as setTextSize
    // does.
    font	= new SLFont(paint);
    paint.setStrokeWidth(1);
    color = new SLColor();
    colorArray = new float[4];
    color.toFloatArray(colorArray);
    // getPaint returns the underlying Paint. Fake bold is on from the start.
    this.getPaint().setFakeBoldText(true);
  }

  public Paint getPaint() {
    return this.paint;
  }

  public void setStrokeWidth(float val){
    paint.setStrokeWidth(val);
  }

  // Each colour setter returns true only when the packed value differs from the previous one.
  public boolean setColor(int colorPacked) {
    int oldColor = this.color.argb;
    color.setArgb(colorPacked);
    return apply(oldColor);
  }

  public boolean setRgb(int r, int g, int b) {
    int oldColor = this.color.argb;
    this.color.setRgb(r, g, b);
    return apply(oldColor);
  }

  public boolean setArgb(int r, int g, int b, int a) {
    int oldColor = this.color.argb;
    this.color.setRgba(r, g, b, a);
    return apply(oldColor);
  }

  private boolean apply(int oldColor) {
    this.color.toFloatArray(colorArray);
    paint.setARGB(this.color.alpha, this.color.red, this.color.green, this.color.blue);
    return (oldColor != this.color.argb);
  }

  /**
   * Returns the live SLColor. Changing it directly does not update the Paint or the float array.
   */
  public SLColor getColor() {
    return this.color;
  }

  public void setTextSize(float size) {
    paint.setTextSize(size);
    font.setTextSize(size);
  }

  public SLFont getFont() {
    return this.font;
  }

  public float getTextSize() {
    return this.paint.getTextSize();
  }
}
