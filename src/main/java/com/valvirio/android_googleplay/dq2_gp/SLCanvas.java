/*
 * An Android Canvas that caches the translation of its transform, clips rectangles given by width
 * and height, and places text by its top edge.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class SLCanvas extends Canvas {
    private float matrixValues[] = new float[9];

    public SLCanvas() {
        super();
    }

    public SLCanvas(Bitmap bitmap) {
        super(bitmap);
    }

    public void clearAll() {
        drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    /**
     * getMatrixTranslateX/Y read this cache, so call this after the transform changes; indices 2
     * and 5 hold the X and Y translation of the 3x3 matrix.
     */
    public void updateMatrix() {
        getMatrix().getValues(matrixValues);
    }

    public float getMatrixTranslateX() {
        return matrixValues[2];
    }

    @Override
    public boolean clipRect(float left, float top, float width, float height) {
        return super.clipRect(left, top, left + width, top + height);
    }

    public float getMatrixTranslateY() {
        return matrixValues[5];
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // ascent is negative, so subtracting it moves the baseline down and y becomes the top of
        // the text. The paint keeps the changed alignment and style.
        super.drawText(text, x, y - paint.getFontMetrics().ascent, paint);
    }
}
