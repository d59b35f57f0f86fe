/*
 * Wraps an android Paint together with an SLColor and a float copy of that color, and keeps the
 * three in step. Each color setter writes the SLColor, refreshes the float array and pushes the
 * ARGB values into the Paint. Text size is likewise set on both the Paint and the SLFont built
 * from it.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.graphics.Paint;

public class SLPaint extends SLObject {
  private Paint			paint;      // The system Paint object.
  private SLColor		color;      // The Color.
  private float			colorArray[];  // color as floats
  private SLFont        font;
  
  public SLPaint() {
    paint = new android.graphics.Paint();
    paint.reset();
    paint.setAntiAlias(true);
    
    font	= new SLFont(paint);
    
    paint.setStrokeWidth(1);
    
    color = new SLColor();   
    colorArray = new float[4];
    color.toFloats(colorArray);
    
    // getPaint returns the underlying Paint. Fake bold is on from the start.
    this.getPaint().setFakeBoldText(true);
  }
    
  public Paint getPaint() { 
    return this.paint; 
  }
    
  public void setStrokeWidth(float val){
    paint.setStrokeWidth(val);
  }
    
  //---------------- ColorSetting ------------------------------------------

  public boolean setColor(int colorPacked) {
    // Returns true only when the packed value changed, so a caller can tell a real change from a
    // repeat. setRgb and setArgb work the same way.
    int oldColor = this.color.packed;
    color.setPacked(colorPacked);
    color.toFloats(this.colorArray);
    paint.setARGB(this.color.alpha, this.color.red, this.color.green, this.color.blue);
    return (oldColor != this.color.packed);
  }
  
  public boolean setRgb(int r, int g, int b) {
    int oldColor = this.color.packed;
    this.color.setRgb(r, g, b);
    this.color.toFloats(colorArray);
    paint.setARGB(this.color.alpha, this.color.red, this.color.green, this.color.blue);
    return (oldColor != this.color.packed);
  }
  
  public boolean setArgb(int a, int r, int g, int b) {
    int oldColor = this.color.packed;
    this.color.setArgb(a, r, g, b);
    this.color.toFloats(colorArray);
    paint.setARGB(this.color.alpha, this.color.red, this.color.green, this.color.blue);
    return (oldColor != this.color.packed);
    
  }
    
  /**
   * Returns the live SLColor; nothing is reset.
   */
  public SLColor init() { 
    return this.color; 
  } // Get SLColor object.
    
  public void setTextSize(float size) {
    paint.setTextSize(size); 
    font.setTextSize(size);
  }
    
  //---------------- Retrievals --------------------------------------------

  public float				getStrokeWidth() { 
    return this.paint.getStrokeWidth(); 
  }      // Get line thickness (strokeWidth).
  public SLFont				getFont() { 
    return this.font; 
  }      // Font used to draw text.
  public SLFont              getBoldFont() {
    return this.font.getRoot();
  }
  public float				getFontSize() { 
    // Reports the font's descent offset, not the text size. getTextSize gives the Paint's size,
    // and getBaselineOffset returns this same value.
    return this.font.getDescentOffset(); 
  }
  public float        		getTextSize() { 
    return this.paint.getTextSize(); 
  }
  

  public SLColor getColor() { return init(); }
  public float getBaselineOffset() { return getFontSize(); }
}
