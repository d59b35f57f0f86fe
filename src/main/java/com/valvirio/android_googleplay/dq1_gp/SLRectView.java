package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

/**
 * A view that fills its rectangle with its paint colour. moveBy shifts it at once; the
 * destination is where the last move left it.
 */
public class SLRectView extends SLView {
  private SLVec2 destination = new SLVec2();

  public SLRectView(float x, float y, float w, float h, int color) {
    super(x, y, w, h);
    setPaintMode(color);
    destination.set(x, y);
  }

  public SLRectView(float w, float h, int color) {
    this(0.0f, 0.0f, w, h, color);
  }

  // Draws the rectangle at the aligned top-left corner.
  @Override
  public void onLayout(float x, float y) {
    SLRender3D.fillRectWithColor(x, y, size.x * worldSize.x, size.y * worldSize.y, paint.getColor().argb);
  }

  public void setColor(int color) {
    setPaintMode(color);
  }

  public void moveBy(float dx, float dy) {
    setPosition(position.x + dx, position.y + dy);
    destination.set(position);
  }

  public void stopMoving() {
    destination.set(position);
  }

  public SLVec2 getDestPosition() {
    return destination;
  }

  public boolean isRunning() {
    return destination.x != position.x || destination.y != position.y;
  }

  public void restart() {
    destination.set(position);
  }
}
