/*
 * Draws text through SLRender3D with one shared static paint, so a color or size set by any caller
 * stays in effect for later calls.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class SLDraw {
    public static SLPaint paint;

    static {
        paint = new SLPaint();
    }

    /**
     * Turns anti-aliasing on and sets the paint to black with a stroke width of 1.
     */
    public static void initPaint() {
        paint.getPaint().setAntiAlias(true);

        setPaintRgb(0, 0, 0);
        setPaintSize(1.0f);
    }

    public static void setPaintSize(float width) {
        paint.setStrokeWidth(width);
    }

    public static void setPaintColor(int color) {
        paint.setColor(color);
    }

    public static void setPaintRgb(int red, int green, int blue) {
        paint.setRgb(red, green, blue);
    }

    /**
     * The text is drawn by SLRender3D, not on the canvas, so the canvas only supplies its
     * transform. Its translation is read fresh on each call and added to x and y.
     */
    public static void drawText(SLCanvas canvas, String text, float x, float y) {
        canvas.updateMatrix();
        SLRender3D.setTextSize(paint.getTextSize());
        SLRender3D.setTextColor(paint.init().packed);
        SLRender3D.drawText(text, canvas.getMatrixTranslateX() + x, canvas.getMatrixTranslateY() + y);
    }

    public static void drawTextColored(SLCanvas canvas, String str, float x, float y, int color) {
        setPaintColor(color);
        drawText(canvas, str, x, y);
    }

    public static void setPaintScale(float scale) {
        paint.setTextSize(scale);
    }

    public static void drawString(SLCanvas canvas, String text, int x, int y, int color) {
        drawTextColored(canvas, text, x, y, color);
    }

    public static void setColor(int red, int green, int blue) {
        setPaintRgb(red, green, blue);
    }

    public static void setFontSize(float size) {
        setPaintScale(size);
    }
}
