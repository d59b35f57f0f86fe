/*
 * Draws one rectangular region of a bitmap as a view. The region is given directly through setRect
 * or setBitmapRect, or picked from a sprite-sheet grid by setFrame. The region size also becomes
 * the view size. onPositionChanged draws the region through SLRender3D with the view's alpha as
 * tint, and updateTransform refreshes the integer source bounds and the local bounds from the
 * region.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.graphics.Rect;
import android.graphics.RectF;

public class SLImageView extends SLView {

    protected SLVec2 sourceOffset = new SLVec2();
    protected SLVec2 sourceSize = new SLVec2();
    protected Rect sourceBounds = new Rect();
    protected RectF localBounds = new RectF();
    protected SLBitmap bitmap;
    protected int tint;
    protected int cols;
    protected int rows;
    protected int frameIndex;

    public SLImageView() {
        super();
        clearText();
    }

    public SLImageView(SLBitmap bitmap) {
        this();
        setBitmap(bitmap);
    }

    public SLImageView(SLBitmap bitmap, float x, float y, float w, float h) {
        this();
        setBitmapRect(bitmap, x, y, w, h);
    }

    /**
     * Defaults are a 1x1 region at the origin, no bitmap, flag 128, full alpha, a 1x1 grid and
     * frame -1 (no frame chosen).
     */
    private void clearText() {
        sourceOffset.set(0, 0);
        sourceSize.set(1, 1);
        bitmap = null;
        flags.set(128);
        setAlpha(255);
        cols = 1;
        rows = 1;
        frameIndex = -1;
    }

    public void setRect(float x, float y, float w, float h) {
        setSourceOffset(x, y);
        setSourceSize(w, h);
    }

    public void setGrid(int cols, int rows, int frame) {
        this.cols = cols;
        this.rows = rows;
        setFrame(frame);
    }

    public void setBitmap(SLBitmap bitmap) {
        // A null bitmap is ignored; otherwise the whole bitmap becomes the region.
        if (bitmap != null) {
            setBitmapRect(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    public void setBitmapRect(SLBitmap bitmap, float x, float y, float w, float h) {
        setRect(x, y, w, h);
        this.bitmap = bitmap;
    }

    @Override
    public void onPositionChanged(float a, float b) {
        if (this.bitmap != null) {
            float absX = a;
            // A negative world scale mirrors the sprite, so the origin is moved back by the scaled
            // size: size.x 32 with worldSize.x -1 gives absX = a - 32.
            if (this.worldSize.x < 0.0f) {
                absX += this.size.x * this.worldSize.x;
            }
            float absY = b;
            if (this.worldSize.y < 0.0f) {
                absY += this.size.y * this.worldSize.y;
            }

            // Drawn in white with the stored tint as alpha, so the bitmap colors pass through
            // unchanged apart from transparency.
            SLRender3D.setPaintColor(255, 255, 255, tint);

            SLRender3D.setTransform(this.worldSize.x, this.worldSize.y, this.rotation);

            SLRender3D.drawBitmapRegion(this.bitmap, absX, absY,
                this.sourceOffset.x, this.sourceOffset.y,
                this.size.x, this.size.y);

        }
    }
    
    public void setFrame( int frame )
    {
        frameIndex = frame;
        // Needs a bitmap and nonzero cols; a cols of 0 throws ArithmeticException at the integer
        // modulo.
        float texW = this.bitmap.getWidth();
        float texH = this.bitmap.getHeight();
        float cellW = texW / (float)this.cols;
        float cellH = texH / (float)this.rows;
        // On a 128x64 sheet with 4 columns and 2 rows, frame 5 gives 32x32 cells at x = 128*1/4 =
        // 32 and y = 64*1/2 = 32.
        float cellX = (texW * ( this.frameIndex % this.cols )) / this.cols;
        float cellY = (texH * ( this.frameIndex / this.cols )) / this.rows;
        
        setRect( cellX, cellY, cellW, cellH );
    }
    
    public void setSourceOffset(float a, float b) {
        // Flags 32 and 64 are set only when the offset actually changes.
        if (a != this.sourceOffset.x || b != this.sourceOffset.y) {
            this.sourceOffset.set(a, b);
            flags.set(32);
            flags.set(64);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        // tint copies the alpha held in the paint's color after the base class has applied the new
        // value.
        tint = paint.init().alpha;
    }
    
    public void setSourceSize(float a, float b) {
        this.sourceSize.set(a, b);
        setSize(a, b);
    }

    public int getFrameIndex(){
        return frameIndex;
    }
    
    @Override
    public void updateTransform() {
        super.updateTransform();
        // Left and top are truncated before the size is added: an offset of 10.7 with a width of
        // 20.5 gives left 10 and right (int)30.5 = 30.
        this.sourceBounds.top = ((int) this.sourceOffset.y);
        this.sourceBounds.left = ((int) this.sourceOffset.x);
        this.sourceBounds.bottom = ((int) (this.sourceBounds.top + this.sourceSize.y));
        this.sourceBounds.right = ((int) (this.sourceBounds.left + this.sourceSize.x));
        
        this.localBounds.left = 0;
        this.localBounds.right = sourceSize.x;
        this.localBounds.top = 0;
        this.localBounds.bottom = sourceSize.y;
    }

}
