/*
 * Wraps an Android Paint together with an SLColor mirror and a float RGBA copy, and each color
 * setter keeps all three in sync. The setters return whether the packed color changed, so callers
 * can skip redundant work. The text size is applied to both the Paint and the SLFont built on it.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.graphics.Paint;

public class SLPaint extends SLObject {

    private Paint paint = new Paint();
    private SLColor color = new SLColor();
    private float[] colorRgba = new float[4];
    private SLFont font;

    public SLPaint() {
        super();
        
        // The paint is reset and then given anti-aliasing, a 1-pixel stroke and fake bold text,
        // and the float color array starts from the default SLColor.
        paint.reset();
        paint.setAntiAlias(true);
        font = new SLFont(paint);

        paint.setStrokeWidth( 1.0f );
        color.toFloatArray(colorRgba);

        // The underlying Paint gets fake bold here.
        getPaint().setFakeBoldText(true);
    }

    /**
     * Returns the live SLColor, so changes to it bypass the Paint and the float array.
     */
    public SLColor init() {
        return color;
    }

    public void setStrokeWidth(float w) {
        paint.setStrokeWidth(w);
    }

    public boolean setColor(int value) {
        int old = color.packed;

        color.setPacked(value);
        color.toFloatArray(colorRgba);
        paint.setARGB(color.alpha, color.red, color.green, color.blue);

        return (old != color.packed);
    }

    public boolean setColorRgb(int r, int g, int b) {
        int old = color.packed;

        color.setRgb(r, g, b);
        color.toFloatArray(colorRgba);
        paint.setARGB(color.alpha, color.red, color.green, color.blue);

        return (old != color.packed);
    }

    /**
     * Parameters come in alpha-first order, matching Paint.setARGB.
     */
    public boolean setColorArgb(int a, int r, int g, int b) {
        int old = color.packed;

        color.setRgba(a, r, g, b);
        color.toFloatArray(colorRgba);
        paint.setARGB(color.alpha, color.red, color.green, color.blue);

        return (old != color.packed);
    }
    public Paint getPaint() {
        return this.paint;
    }

    public void setTextSize(float value)
    {
        this.paint.setTextSize(value);
        font.setSize(value);
    }
    
    public SLFont getFont() {
        return font;
    }
    public SLFont getFontObject()
    {
        return font.getFont();
    }
    public float getFontAscent()
    {
        return font.getAscent();
    }
    public float getTextSize() 
    {
        return paint.getTextSize();
    }
    
}
