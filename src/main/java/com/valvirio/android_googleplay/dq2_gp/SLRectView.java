/*
 * Draws a plain rectangle. The texture is unbound first so the shape is not textured, and its size
 * is scale times worldSize. The constructor's type, setFillColor and clear (with 0) all go to
 * setPaintMode.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class SLRectView extends SLView {
    
  public SLRectView(float x, float y, float w, float h, int type) {
    super(x, y, w, h);
    setPaintMode(type);
  }
    
  // Override to draw rectangle.
  @Override
  public void onPositionChanged(float x, float y) {
    
    SLRender3D.unbindTexture();
    SLRender3D.drawRect(x, y, scale.x * worldSize.x, scale.y * worldSize.y, this.getPaintWidth());        
  }

  public void setFillColor(int color) {
    setPaintMode(color);
  }

  public void setPriority(int priority) {
    setZOrder(priority);
  }

  /** Clear: fully transparent. */
  public void clear() {
    setPaintMode(0);
  }

  public void release() {
    reset();
  }
}
