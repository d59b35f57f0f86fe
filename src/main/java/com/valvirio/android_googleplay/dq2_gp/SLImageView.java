/*
 * Draws a rectangular region of an SLBitmap as a view, either a free region or one cell of a
 * columns-by-rows atlas grid. Setters record the source offset and size, and setSize also makes
 * the size the view's scale. onPositionChanged hands offset and scale to SLRender3D, while
 * updateTransform turns them into integer source and float destination rectangles. The short
 * methods at the end only forward to these setters under other names.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.graphics.Rect;
import android.graphics.RectF;

public class SLImageView extends SLView {
  protected SLBitmap            bitmap;                   // The texture to use.
  protected SLVec2              sourceOffset = new SLVec2(); // Position and size of region within texture.
  protected SLVec2              size =  new SLVec2();     
  /**
   * Holds the paint's alpha, not a color; setAlpha refreshes it and onPositionChanged passes it as
   * the draw alpha.
   */
  protected int			colorIndex;
  protected Rect                destRect = new Rect();
  protected RectF               destRectF = new RectF();
  
  protected int                 columns;                  // Number of columns in texture atlas.
  protected int                 rows;                     // Number of rows in texture atlas.
  protected int                 frame;                    // Designated frame within atlas.
    
  //---------------- Constructor ------------------------------------------
    
  public SLImageView() { 
    resetText(); 
  }

  public SLImageView(SLBitmap bmp) { 
    resetText(); 
    setBitmap(bmp);
  }

  public SLImageView(SLBitmap bmp, float x, float y, float w, float h) {
    resetText();
    setBitmapRegion(bmp, x, y, w, h);
  }
    
  private void resetText() {
    sourceOffset.set(0, 0);
    size.set(1, 1);
    bitmap = null;
    flags.set(128);
    setAlpha(255);
    
    // A 1x1 grid with frame -1 stands until setFrameGrid or setFrame is called.
    columns = rows = 1;
    frame = -1;
  }
    
  public void setRegion(float x, float y, float w, float h) {
    setSourceOffset(x, y);
    setSize(w, h);
  }

  public void setFrameGrid(int c, int r, int f) {
    columns = c;
    rows    = r;
    // columns and rows must be stored first because setFrame divides by them.
    setFrame(f);
  }
  
  public void setBitmap(SLBitmap bmp) {
    // A null bitmap is ignored and the current one is kept.
    if(bmp != null)
      setBitmapRegion(bmp, 0, 0, bmp.getImageWidth(), bmp.getImageHeight());
  }
  
  // Update texture and sub-region.
  public void setBitmapRegion(SLBitmap bmp, float x, float y, float w, float h) {
    setRegion(x, y, w, h);
    bitmap  = bmp;
  }

  @Override
  public void onPositionChanged(float x, float y) {    
    if(bitmap != null) {
      // 反転などの対応の為、オフセットを調整する。
      float	trans_x = (worldSize.x < 0)?(x + scale.x * worldSize.x):x;
      float	trans_y = (worldSize.y < 0)?(y + scale.y * worldSize.y):y;
      
      SLRender3D.setColor(255, 255, 255, colorIndex);
      SLRender3D.setRotation(worldSize.x, worldSize.y, rotation);
        
      SLRender3D.drawBitmap(bitmap, trans_x, trans_y, sourceOffset.x, sourceOffset.y, scale.x, scale.y);
    }
  }
  
  // Designate animation frame within the atlas grid.
  public void setFrame(int f) {
    frame = f;
    
    // A bitmap must already be set. Frames run row by row: a 128x64 texture with 4 columns and 2
    // rows has 32x32 cells, and frame 5 is column 5%4 = 1, row 5/4 = 1, so its region starts at
    // (32, 32).
    float  tw = bitmap.getImageWidth();
    float  th = bitmap.getImageHeight();
    
    float  w = tw / columns;
    float  h = th / rows;
    float  x = tw * (frame % columns) / columns;
    float  y = th * (frame / columns) / rows;
    
    setRegion(x, y, w, h);
  }
  
  //---------------- Setting ----------------------------------------------
  
  public void setSourceOffset(float x, float y) {
    // flags 32 and 64 are set only on an actual change of offset.
    if(x != sourceOffset.x || y != sourceOffset.y){ 
      sourceOffset.set(x, y); 
      flags.set(32);
      flags.set(64);
    }
  }
  
  @Override
  public void setAlpha(int a) {
    super.setAlpha(a);
    colorIndex = paint.init().alpha;
  }
  
  public void setSize(float x, float y) {
    size.set(x, y);
    // スケール値が設定される。
    setScale(x, y);
  }
  
  //---------------- Retrievals -------------------------------------------

  public int   getFrame() { 
    return frame; 
  }
  
  //---------------- Coordinate Transformation ----------------------------

  @Override public void updateTransform() {
    super.updateTransform();
    // destRect is the source region in texture pixels, truncated to int. Offset (32.7, 16) with
    // size (32, 32) gives left 32, top 16, right 64, bottom 48. destRectF is the same size placed
    // at the origin.
    destRect.top	= (int)sourceOffset.y;
    destRect.left	= (int)sourceOffset.x;
    destRect.bottom	= (int)(destRect.top  + size.y);
    destRect.right	= (int)(destRect.left + size.x);
    destRectF.left	= 0.0f;
    destRectF.right	= size.x; 
    destRectF.top	= 0.0f;
    destRectF.bottom= size.y; 
  }

  // ---- names the screens use

  public void setScale(float scale) { setUniformStretch(scale); }
  public void setAnchor(int alignment) { setAlignment(alignment); }
  public void setAlign(int alignment) { setAlignment(alignment); }
  public void alignCenter() { setAlignment(0); }
  public void alignLeft() { setAlignment(16); }
  public int getAlpha() { return colorIndex; }
  public void setImage(SLBitmap bmp) { setBitmap(bmp); }
  public void setImage(SLBitmap bmp, float x, float y, float w, float h) { setBitmapRegion(bmp, x, y, w, h); }
  public void setImageRect(SLBitmap bmp, float x, float y, float w, float h) { setBitmapRegion(bmp, x, y, w, h); }
  public void setRect(float x, float y, float w, float h) { setRegion(x, y, w, h); }

  public void centerOrigin() { setAlignment(0); }

  /**
   * Three ints pick an atlas cell, while four floats set a free region.
   */
  public void setFrame(int c, int r, int f) { setFrameGrid(c, r, f); }
  public void setFrame(float x, float y, float w, float h) { setRegion(x, y, w, h); }
}
