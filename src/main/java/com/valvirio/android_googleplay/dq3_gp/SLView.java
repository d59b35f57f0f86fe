/*
 * A tree of 2D views that lays each view out inside its parent's world position, scale and clip
 * rectangle, and hit-tests and routes up to five touch pointers through the tree. Setters only
 * raise the dirty bit 32. updateTree then rebuilds local and world matrices and screen bounds from
 * the root down. handleTouch runs over the tree each frame, passing a mask of claimed pointers
 * from child to child, so a pointer taken by one view is skipped by later views that keep
 * exclusive touch. draw walks the same childArray snapshot, which has to be rebuilt with
 * buildChildArray whenever children changes.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.graphics.Matrix;

import java.util.Iterator;

public class SLView extends SLObject implements Comparable<Object>
{
  /**
   * Fixed virtual-screen rectangle, used as the clip and layout frame for a view with no parent.
   */
  private static SLRect screenRect = new SLRect(0.0F, 0.0F, SLRender3D.baseWidth, SLRender3D.baseHeight);
  /**
   * Bit set built by handleTouch: 1 just pressed, 2 held, 4 just released, 8 tapped, 0x10 released
   * after a drag, 0x20 released without a prior press, 0x40 press lost, 0x80 flick, 0x100 strong
   * flick, 0x400 to 0x2000 flick direction.
   */
  protected int touchState;
  /**
   * Pointer index this view is tracking, or -1 when none.
   */
  protected short touchIndex;
  /**
   * Used only on clipping views: one bit per pointer (0 to 4) that is pressed inside bounds, set
   * in handleTouch. isTouchBlockedFor checks it for descendants.
   */
  protected short touchMask;
  protected float pressure;
  /**
   * One bit per pointer index this view will accept; the default 1 allows only pointer 0.
   */
  protected short touchEnableMask;
  protected boolean dragged;
  protected SLVec2 size = new SLVec2();
  protected SLVec2 position = new SLVec2();
  protected SLVec2 scale = new SLVec2();
  protected float rotation;
  protected SLBit flags = new SLBit();
  protected int zOrder;
  protected SLVec2 offset = new SLVec2();
  protected SLPaint paint = new SLPaint();
  protected int alignment;
  protected SLVec2 pivot = new SLVec2();
  protected Matrix localMatrix = new Matrix();
  protected Matrix worldMatrix = new Matrix();
  protected SLSortList children = new SLSortList();
  /**
   * Snapshot of children in their sorted order; all traversals iterate this array rather than the
   * list.
   */
  protected SLView[] childArray = (SLView[])null;
  protected SLView parent;
  /**
   * Only holds a value during updateTransform; it is set back to null once bounds are computed.
   */
  protected SLVec2[] transformedCorners = (SLVec2[])null;
  /**
   * Axis-aligned screen box around the transformed corners, used for hit testing.
   */
  protected SLRect bounds = new SLRect();
  protected SLVec2 worldPosition = new SLVec2();
  /**
   * Holds the accumulated scale, not a pixel size; multiply by size to get on-screen extent.
   */
  protected SLVec2 worldSize = new SLVec2();
  protected SLRect clipRect = new SLRect();

  public SLView()
  {
    initialize();
  }

  public SLView(float x, float y, float width, float height)
  {
    initialize();
    setPosition(x, y);
    setSize(width, height);
  }

  /**
   * Sets defaults in an order that matters: the dirty bit 32 is raised so the first updateTree
   * builds matrices, and setAlignTopLeft runs before any layout. Bits 16 and 512 also start set,
   * and show() sets the enabled bit 1.
   */
  private void initialize()
  {
    this.zOrder = 0;
    this.position.set(0.0F, 0.0F);
    this.offset.set(0.0F, 0.0F);
    this.size.set(1.0F, 1.0F);
    this.scale.set(1.0F, 1.0F);
    this.rotation = 0.0F;
    this.flags.clear();
    this.flags.addBits(32);
    setAlignTopLeft();
    this.flags.addBits(16);
    this.flags.addBits(512);
    this.parent = null;
    this.touchState = 0;
    this.touchIndex = -1;
    this.touchEnableMask = 1;
    this.dragged = false;
    this.touchMask = 0;
    this.children.clear();
    this.childArray = buildChildArray();
    this.paint.getPaint().setAntiAlias(true);
    show();
  }

  /**
   * Turns the world top-left into the point given by alignment and passes it to onPositionChanged.
   * Bit 0x20 subtracts the full width, no horizontal bit subtracts half, and 0x10 keeps x.
   * Example: centred, size.x 100, worldSize.x 2, worldPosition.x 300 gives 300 - 100*2/2 = 200.
   */
  public void applyLayoutOffset()
  {
    float x = this.worldPosition.x;
    float y = this.worldPosition.y;
    if ((this.alignment & 0x20) != 0)
      x -= this.size.x * this.worldSize.x;
    else if ((this.alignment & 0x10) == 0)
      x -= this.size.x * this.worldSize.x / 2.0F;
    if ((this.alignment & 0x2) != 0)
      y -= this.size.y * this.worldSize.y;
    else if ((this.alignment & 0x1) == 0)
      y -= this.size.y * this.worldSize.y / 2.0F;
    onPositionChanged(x, y);
  }

  public SLView[] buildChildArray()
  {
    SLView[] views = new SLView[this.children.size()];
    Iterator<SLView> iterator = this.children.iterator();
    int i = 0;
    while (iterator.hasNext())
    {
      views[i] = iterator.next();
      i++;
    }
    return views;
  }

  public boolean canDraw()
  {
    return isDrawable();
  }

  /**
   * Reduces the panel's pointer state to a single code (1, 2, 8, 4 or 0, tested in that order). A
   * non-zero code is kept only when no clipping ancestor has ruled the pointer out and the pointer
   * lies within bounds; otherwise 0 is returned.
   */
  public int checkTouch(SLTouchPanel panel, int index)
  {
    int state;
    if (panel.isPressed(index))
    {
      if (panel.isJustPressed(index))
        state = 1;
      else
        state = 2;
    }
    else if (panel.isTapped(index))
      state = 8;
    else if (panel.isJustReleased(index))
      state = 4;
    else
      state = 0;
    return state == 0 || isTouchBlockedFor(index) && isPointInside(panel.getCurrentPosition(index)) ? state : 0;
  }

  /**
   * Half the scaled size times pivot. Example: pivot.x -1, scale.x 2, size.x 100 gives -100.
   */
  public SLVec2 computePivotOffset()
  {
    float offsetX = this.pivot.x * SLMath.absFloat(this.scale.x) * this.size.x / 2.0F;
    float offsetY = this.pivot.y * SLMath.absFloat(this.scale.y) * this.size.y / 2.0F;
    return new SLVec2(offsetX, offsetY);
  }

  public final Matrix getWorldMatrix()
  {
    return this.worldMatrix;
  }

  public void markDirty()
  {
    this.flags.addBits(32);
  }

  public final boolean isTransformDirty()
  {
    return this.flags.hasBits(32);
  }

  /**
   * Returns true only when a full updateTransform ran, which has already updated the whole
   * subtree. A pending layout (bit 64) without a dirty transform only re-lays out this view.
   */
  public boolean processDirty()
  {
    boolean updated;
    if (!isTransformDirty())
    {
      if (this.flags.hasBits(64))
      {
        layoutWorld();
        onStep();
        this.flags.removeBits(64);
      }
      updated = false;
    }
    else
    {
      updateTransform();
      updated = true;
    }
    return updated;
  }

  /**
   * Children are visited only when this view did not rebuild its transform, because
   * updateTransform already recursed. A disabled view skips its whole subtree.
   */
  public void updateTree()
  {
    if (isEnabled() && !processDirty())
      for (int i = 0; i < this.childArray.length; i++)
        this.childArray[i].updateTree();
  }

  public int getType()
  {
    return 0;
  }

  public SLVec2 getAbsolutePosition()
  {
    SLVec2 absolute = new SLVec2(this.position);
    absolute.add(this.offset);
    return absolute;
  }

  public SLRect getClipRect()
  {
    return this.clipRect;
  }

  public final int getColorD()
  {
    return this.paint.init().packed;
  }

  public final int getAlpha()
  {
    return this.paint.init().alpha;
  }

  public final SLView getParent()
  {
    return this.parent;
  }

  public SLVec2 getPosition()
  {
    return new SLVec2(this.position);
  }

  public SLVec2 getSize()
  {
    return new SLVec2(this.size);
  }

  public SLVec2 getLocalPosition()
  {
    return new SLVec2(this.position);
  }

  public SLVec2 getWorldPosition()
  {
    return this.worldPosition;
  }

  public SLVec2 getWorldSize()
  {
    return this.worldSize;
  }

  public final int getZOrder()
  {
    return this.zOrder;
  }

  public final boolean hasParent()
  {
    return this.parent != null;
  }

  public boolean hasTouchEvent()
  {
    return (this.touchState & 0x1C80) != 0;
  }

  public void hide()
  {
    setVisible(false);
  }

  public SLVec2 init()
  {
    SLVec2 scaled = new SLVec2(this.size);
    scaled.x *= this.scale.x;
    scaled.y *= this.scale.y;
    return scaled;
  }

  /**
   * Resets this view's touch state unless it is mid release, drag or cancel (0x1C). Recursion only
   * happens while bit 512 is set, and children are always reset with resetSelf true.
   */
  public void invalidate(boolean resetSelf, boolean recursive)
  {
    if (resetSelf && !isTouchInterrupting())
      resetTouchState();
    if (recursive && this.flags.hasBits(512))
      for (int i = 0; i < this.childArray.length; i++)
        this.childArray[i].invalidate(true, recursive);
  }

  public boolean isButtonPressed(int index)
  {
    return (this.touchMask & 1 << index) != 0;
  }

  public boolean isCancelled()
  {
    return (this.touchState & 0x10) != 0;
  }

  public boolean isClipping()
  {
    return this.flags.hasBits(2);
  }

  public boolean isDragged()
  {
    return this.dragged;
  }

  public boolean isDragging()
  {
    return (this.touchState & 0x8) != 0;
  }

  public boolean isDrawable()
  {
    return true;
  }

  /**
   * Walks up the parents and is false as soon as any view on the path lacks the enabled bit.
   */
  public boolean isEffectivelyEnabled()
  {
    return isEnabled() ? hasParent() ? this.parent.isEffectivelyEnabled() : true : false;
  }

  public boolean isEnabled()
  {
    return this.flags.hasBits(1);
  }

  /**
   * Edges count as inside; a point exactly on bounds.right passes.
   */
  public boolean isPointInside(SLVec2 point)
  {
    return !(this.bounds.left > point.x) && !(this.bounds.top > point.y) && !(this.bounds.right < point.x) && !(this.bounds.bottom < point.y);
  }

  public boolean isRemoved()
  {
    return this.flags.hasBits(16);
  }

  public boolean isTouchActive()
  {
    return (this.touchState & 0x3) != 0;
  }

  /**
   * Climbs the ancestors. It returns false at the first clipping ancestor whose touchMask lacks
   * this pointer, and true once it passes the root, so views with no clipping ancestor are never
   * blocked.
   */
  public boolean isTouchBlockedFor(int index)
  {
    SLView view = this;
    do
    {
      view = view.getParent();
      if (view == null)
        return true;
    }
    while (!view.isClipping() || view.isButtonPressed(index));
    return false;
  }

  public boolean isTouchBlocking()
  {
    return this.flags.hasBits(512);
  }

  public boolean isTouchEnabled()
  {
    return this.flags.hasBits(256);
  }

  public boolean isTouchInterrupting()
  {
    return (this.touchState & 0x1C) != 0;
  }

  public boolean isTouchOnce()
  {
    return (this.touchState & 0x1) != 0;
  }

  /**
   * A root lays out against screenRect with unit scale at the origin. A child inherits the
   * parent's world origin, accumulated scale and clip rectangle.
   */
  public void layoutWorld()
  {
    if (!hasParent())
    {
      layoutInRect(0.0F, 0.0F, 1.0F, 1.0F, screenRect);
    }
    else
    {
      SLVec2 parentPosition = this.parent.getWorldPosition();
      SLVec2 parentSize = this.parent.getWorldSize();
      SLRect parentClip = this.parent.getClipRect();
      layoutInRect(parentPosition.x, parentPosition.y, parentSize.x, parentSize.y, parentClip);
    }
  }

  /**
   * Scales the absolute position by the parent's scale and adds the parent origin. A clipping view
   * intersects the parent clip with its own extent; other views pass the parent clip through.
   * Example: parent clip 0..480 and left 400 with extent 200 gives a clip right edge of min(480,
   * 600) = 480.
   */
  public void layoutInRect(float x, float y, float scaleX, float scaleY, SLRect rect)
  {
    SLVec2 absolute = getAbsolutePosition();
    float left = absolute.x * scaleX + x;
    float top = absolute.y * scaleY + y;
    float worldScaleX = this.scale.x * scaleX;
    float worldScaleY = this.scale.y * scaleY;
    if (isClipping())
    {
      this.clipRect.left = SLMath.maxFloat(rect.left, left);
      this.clipRect.top = SLMath.maxFloat(rect.top, top);
      this.clipRect.right = SLMath.minFloat(rect.right, this.size.x * worldScaleX + left);
      this.clipRect.bottom = SLMath.minFloat(rect.bottom, this.size.y * worldScaleY + top);
    }
    else
    {
      this.clipRect.set(rect.left, rect.top, rect.right, rect.bottom);
    }
    this.worldPosition.set(left, top);
    this.worldSize.set(worldScaleX, worldScaleY);
  }

  /**
   * The scissor is narrowed to this view's clip before its children draw and set back to the
   * parent clip afterwards, so the two queueScissor calls must stay paired around the child loop.
   */
  public void draw()
  {
    if (isEnabled())
    {
      float width = this.worldSize.x * this.size.x;
      float height = this.worldSize.y * this.size.y;
      SLVec2 drawPosition = this.worldPosition;
      SLRect parentClip;
      if (hasParent())
        parentClip = this.parent.getClipRect();
      else
        parentClip = screenRect;
      if (isClipping())
        SLRender3D.queueScissor(this.clipRect.left, this.clipRect.top, this.clipRect.right - this.clipRect.left, this.clipRect.bottom - this.clipRect.top);
      // only the view itself is culled against the parent's clip; children are always visited
      if (!(width + drawPosition.x < parentClip.left) && !(drawPosition.x > parentClip.right) && !(drawPosition.y + height < parentClip.top) && !(drawPosition.y > parentClip.bottom))
        applyLayoutOffset();
      for (int i = 0; i < this.childArray.length; i++)
        this.childArray[i].draw();
      if (isClipping())
        SLRender3D.queueScissor(parentClip.left, parentClip.top, parentClip.right - parentClip.left, parentClip.bottom - parentClip.top);
    }
  }

  public void onLayoutChanged()
  {
  }

  public void onPositionChanged(float x, float y)
  {
  }

  public void onStep()
  {
  }

  /**
   * Detaches first so the former parent's childArray drops this view before its own children are
   * flushed.
   */
  @Override
  public void reset()
  {
    detach();
    flushChildren();
    super.reset();
  }

  public void resetAlign()
  {
    setAlignment(0);
  }

  /**
   * Folds the x offset into position, keeping the absolute x unchanged and the y offset as is.
   */
  public void resetOffsetX()
  {
    setPosition(this.position.x + this.offset.x, this.position.y);
    setOffset(0.0F, this.offset.y);
  }

  public void resetPosition()
  {
    setPosition(this.position.x + this.offset.x, this.position.y + this.offset.y);
    setOffset(0.0F, 0.0F);
  }

  /**
   * While a drag axis bit (4096 or 8192) is set, the drag offset is folded back into position
   * before the state is cleared.
   */
  public void resetTouchState()
  {
    if (this.flags.hasBits(12288))
      resetPosition();
    this.touchState = 0;
    this.touchIndex = -1;
    this.dragged = false;
    onLayoutChanged();
  }

  /**
   * Clamps to 0..255 and keeps the current RGB; for example 300 becomes 255.
   */
  public void setAlpha(int alpha)
  {
    SLColor color = this.paint.init();
    if (alpha < 0)
      alpha = 0;
    else if (alpha > 255)
      alpha = 255;
    this.paint.setColorArgb(color.red, color.green, color.blue, alpha);
  }

  public void setAlignTopLeft()
  {
    setAlignment(17);
  }

  /**
   * The bits map to pivot values -1, 1 or 0 per axis: 0x1 top and 0x2 bottom set pivot.y, 0x10
   * left and 0x20 right set pivot.x. The default 17 is 0x10|0x1.
   */
  public void setAlignment(int alignment)
  {
    this.alignment = alignment;
    if ((this.alignment & 0x1) != 0)
      this.pivot.y = -1.0F;
    else if ((this.alignment & 0x2) != 0)
      this.pivot.y = 1.0F;
    else
      this.pivot.y = 0.0F;
    if ((this.alignment & 0x10) != 0)
      this.pivot.x = -1.0F;
    else if ((this.alignment & 0x20) != 0)
      this.pivot.x = 1.0F;
    else
      this.pivot.x = 0.0F;
  }

  public void setClipping(boolean clipping)
  {
    if (this.flags.hasBits(2) != clipping)
      this.flags.updateBits(2, clipping);
  }

  public final void setPaintMode(int color)
  {
    this.paint.setColor(color);
  }

  /**
   * Clearing bit 8192 while a drag axis bit is set first commits the x offset to position.
   */
  public void setFrozen(boolean frozen)
  {
    if (!frozen && this.flags.hasBits(12288))
      resetOffsetX();
    this.flags.updateBits(8192, frozen);
  }

  public void setLocalPosition(SLVec2 location)
  {
    setLocation(location);
  }

  public void clearChildren()
  {
    flushChildren();
  }

  public void setLocation(SLVec2 location)
  {
    setPosition(location);
  }

  public void setNoTouchBlock(boolean noTouchBlock)
  {
    this.flags.updateBits(1024, noTouchBlock);
  }

  public void setOffset(SLVec2 offset)
  {
    setOffset(offset.x, offset.y);
  }

  /**
   * Only a real change raises the dirty bit, so repeated equal calls cause no rebuild.
   */
  public void setOffset(float x, float y)
  {
    if ((x != this.offset.x) || (y != this.offset.y))
    {
      this.offset.set(x, y);
      this.flags.addBits(32);
    }
  }

  public final void setParent(SLView parent)
  {
    this.parent = parent;
  }

  public void setPosition(SLVec2 position)
  {
    setPosition(position.x, position.y);
  }

  public void setPosition(float x, float y)
  {
    if ((this.position.x != x) || (this.position.y != y))
    {
      this.position.set(x, y);
      this.flags.addBits(32);
    }
  }

  public void setRemoved(boolean removed)
  {
    this.flags.updateBits(16, removed);
  }

  public void setRotation(float rotation)
  {
    if (rotation != this.rotation)
    {
      this.rotation = rotation;
      this.flags.addBits(32);
    }
  }

  public void setScale(float scale)
  {
    setScale(scale, scale);
  }

  public void setScale(float x, float y)
  {
    if ((this.scale.x != x) || (this.scale.y != y))
    {
      this.scale.set(x, y);
      this.flags.addBits(32);
    }
  }

  /**
   * With bit 128 set, a size change also queues the layout pass (bit 64) that processDirty runs.
   */
  public void setSize(float width, float height)
  {
    if ((this.size.x != width) || (this.size.y != height))
    {
      this.size.set(width, height);
      this.flags.addBits(32);
      if (this.flags.hasBits(128))
        this.flags.addBits(64);
    }
  }

  public void setSizeFromVec(SLVec2 size)
  {
    setSize(size.x, size.y);
  }

  /**
   * Turning blocking off resets the touch state of all descendants first, while bit 512 is still
   * set so the recursion in invalidate still runs.
   */
  public void setTouchBlocking(boolean blocking)
  {
    if (!blocking && this.flags.hasBits(512))
      invalidate(false, true);
    this.flags.updateBits(512, blocking);
  }

  public void setTouchEnabled(boolean enabled)
  {
    if (!enabled && this.flags.hasBits(256))
      invalidate(false, true);
    this.flags.updateBits(256, enabled);
  }

  public void setTransform(SLVec2 worldPosition, SLVec2 worldSize)
  {
    this.worldPosition.set(worldPosition);
    this.worldSize.set(worldSize);
    applyLayoutOffset();
  }

  /**
   * The parent must re-sort, because childArray order decides draw order and touch priority.
   */
  public void setZOrder(int zOrder)
  {
    if (this.zOrder != zOrder)
    {
      this.zOrder = zOrder;
      requestChildRefresh();
    }
  }

  public void setVisible(boolean visible)
  {
    this.flags.updateBits(1, visible);
  }

  public void show()
  {
    setVisible(true);
  }

  /**
   * Builds local = scale, then rotation, then translation to the absolute position minus this
   * view's pivot offset relative to the parent's. World is parent world times local. The four
   * corners of size are transformed into bounds, then layout runs and every child is rebuilt
   * regardless of its own dirty bit.
   */
  public void updateTransform()
  {
    this.flags.removeBits(32);
    SLVec2 pivotOffset = computePivotOffset();
    this.localMatrix.reset();
    this.localMatrix.postScale(this.scale.x, this.scale.y);
    this.localMatrix.postRotate(this.rotation);
    SLVec2 absolute = getAbsolutePosition();
    if (hasParent())
      pivotOffset.subtract(this.parent.computePivotOffset());
    this.localMatrix.postTranslate(absolute.x - pivotOffset.x, absolute.y - pivotOffset.y);
    if (hasParent())
      this.worldMatrix.setConcat(this.parent.getWorldMatrix(), this.localMatrix);
    else
      this.worldMatrix.set(this.localMatrix);
    this.transformedCorners = SLMath.transformCorners(new SLVec2(this.size.x, this.size.y), this.worldMatrix);
    // bounding box of the transformed corners
    float maxX = this.transformedCorners[0].x;
    float maxY = this.transformedCorners[0].y;
    float minX = maxX;
    float minY = maxY;
    for (int i = 1; i < this.transformedCorners.length; i++)
    {
      minX = SLMath.minFloat(minX, this.transformedCorners[i].x);
      maxX = SLMath.maxFloat(maxX, this.transformedCorners[i].x);
      minY = SLMath.minFloat(minY, this.transformedCorners[i].y);
      maxY = SLMath.maxFloat(maxY, this.transformedCorners[i].y);
    }
    this.bounds.set(minX, minY, maxX, maxY);
    this.transformedCorners = null;
    layoutWorld();
    onStep();
    this.flags.removeBits(64);
    for (int i = 0; i < this.childArray.length; i++)
      this.childArray[i].updateTransform();
  }

  /**
   * Fails for null or an already parented child, or when the list add fails. On success the list
   * is re-sorted, the snapshot rebuilt and the child marked dirty so its next update places it
   * under this parent.
   */
  public boolean addChild(SLView child)
  {
    boolean added = false;
    if (child != null && !child.hasParent() && this.children.add(child))
    {
      child.setParent(this);
      this.children.sortViews();
      this.childArray = buildChildArray();
      child.markDirty();
      added = true;
    }
    return added;
  }

  /**
   * Distinct views with equal zOrder compare as 1 and never as 0. Otherwise the order is ascending
   * zOrder.
   */
  @Override
  public int compareTo(Object other)
  {
    int result;
    if (other.equals(this))
    {
      result = 0;
    }
    else
    {
      int otherZOrder = ((SLView)other).getZOrder();
      result = this.zOrder == otherZOrder ? 1 : this.zOrder - otherZOrder;
    }
    return result;
  }

  public boolean updateAndCheck()
  {
    return isDrawable() ? true : canDraw();
  }

  public void tick()
  {
    if (isEnabled())
    {
      updateAndCheck();
      for (int i = 0; i < this.childArray.length; i++)
        this.childArray[i].tick();
    }
  }

  /**
   * Pointers are first recorded in touchMask if this view clips, then children get the claimed
   * mask from the end of childArray backwards. Each child may add its pointer to the mask before
   * this view claims one itself. The returned mask must be passed on to the next sibling.
   */
  public int handleTouch(SLTouchPanel panel, int claimedMask)
  {
    boolean disabled = !isEnabled();
    boolean blocking = isTouchBlocking();
    this.touchMask = 0;
    if (isClipping())
    {
      for (int i = 0; i < 5; i++)
      {
        if ((this.touchEnableMask & 1 << i) != 0 && panel.isPressed(i) && isPointInside(panel.getCurrentPosition(i)))
          this.touchMask |= 1 << i;
      }
    }
    // Children are skipped when blocking (bit 512) is off, or when bit 16384 is set and the view
    // is not drawable.
    if (this.flags.hasBits(16384) && !isDrawable() ? false : blocking)
    {
      // children get the touches first, topmost child first
      for (int i = this.childArray.length - 1; i >= 0; i--)
      {
        SLView child = this.childArray[i];
        if (disabled)
          child.resetTouchState();
        else
          claimedMask = child.handleTouch(panel, claimedMask);
      }
    }
    int previousState = this.touchState;
    boolean previousDragged = this.dragged;
    this.touchState = 0;
    // With no pointer down at all, a view that was pressed or held keeps state 2 for this frame.
    if (!panel.isTouched())
    {
      if ((previousState & 0x3) != 0)
        this.touchState |= 2;
    }
    else if (isTouchEnabled() && !disabled)
    {
      boolean exclusive = !this.flags.hasBits(1024);
      // The tracked pointer is rechecked first, so a view keeps the finger it already owns before
      // scanning others.
      if (this.touchIndex != -1)
        this.touchState = checkTouch(panel, this.touchIndex);
      if (this.touchState == 0)
      {
        for (int i = 0; i < 5; i++)
        {
          if ((this.touchEnableMask & 1 << i) != 0)
          {
            int state = checkTouch(panel, i);
            // a touch already claimed by another view is skipped unless touch blocking is off
            if ((state & 0x3) != 0 && (!exclusive || (1 << i & claimedMask) == 0))
            {
              this.touchState = state;
              this.touchIndex = (short)i;
              break;
            }
          }
        }
      }
      if (this.touchIndex != -1)
        claimedMask |= 1 << this.touchIndex;
      if (this.touchState == 1)
        this.dragged = true;
    }
    // Drag handling: the first non-zero delta rebases position by -delta so position plus offset
    // stays put. Example: position.x 50 and delta 5 become position 45 with offset 5, still 50.
    // Axes whose bit (4096 for y, 8192 for x) is off keep a zero delta.
    if (this.flags.hasBits(12288))
    {
      if (this.touchIndex != -1)
      {
        SLVec2 delta = panel.getDragDelta(this.touchIndex);
        SLVec2 localPosition = getLocalPosition();
        boolean rebase;
        if (SLMath.isZero(this.offset) && !SLMath.isZero(delta))
          rebase = true;
        else
          rebase = false;
        if (this.flags.lacksBits(4096))
          delta.y = 0.0F;
        else if (rebase)
          localPosition.y -= delta.y;
        if (this.flags.lacksBits(8192))
          delta.x = 0.0F;
        else if (rebase)
          localPosition.x -= delta.x;
        if (rebase)
          setLocation(localPosition);
        setOffset(delta);
      }
      // Once the view has actually moved, descendants lose their touch state and dragged is
      // cleared, so the release counts as a drag (0x10) rather than a press.
      if (!SLMath.isZero(this.offset) && this.dragged)
      {
        invalidate(false, true);
        this.dragged = false;
      }
    }
    // On release the tracked pointer is dropped and any drag offset folded into position. If the
    // pointer is still down but the view was active and no longer is, 0x40 is raised.
    if (this.touchIndex != -1)
    {
      if (panel.isJustReleased(this.touchIndex))
      {
        if ((previousState & 0x3) != 0)
        {
          if (this.dragged)
            this.touchState |= 0x10;
        }
        else
        {
          this.touchState |= 0x20;
        }
        if (panel.isFlicked(this.touchIndex))
        {
          this.pressure = panel.getSlideSpeed(this.touchIndex);
          int direction = panel.getSlideDirection(this.touchIndex);
          this.touchState |= 0x80;
          if (panel.isStrongFlick(this.touchIndex))
            this.touchState |= 0x100;
          if ((direction & 0x1) != 0)
            this.touchState |= 0x400;
          else if ((direction & 0x2) != 0)
            this.touchState |= 0x800;
          else if ((direction & 0x4) != 0)
            this.touchState |= 0x1000;
          else if ((direction & 0x8) != 0)
            this.touchState |= 0x2000;
        }
        if (this.flags.hasBits(12288))
          resetPosition();
        this.touchIndex = -1;
        this.dragged = false;
      }
      else if ((previousState & 0x3) != 0 && !isTouchActive())
      {
        this.touchState |= 0x40;
      }
    }
    if ((previousState != this.touchState) || (previousDragged != this.dragged))
      onLayoutChanged();
    return claimedMask;
  }

  /**
   * Linear search over direct children only; the first match is returned, null otherwise.
   */
  public SLView findChildByName(String name)
  {
    SLView child;
    for (int i = 0; i < this.childArray.length; i++)
    {
      child = this.childArray[i];
      if (child.getName().equals(name))
        return child;
    }
    child = null;
    return child;
  }

  /**
   * Removes and re-adds this view to the same parent, which re-sorts it and marks it dirty.
   */
  public void reattach()
  {
    if (hasParent())
    {
      SLView oldParent = this.parent;
      detach();
      oldParent.addChild(this);
    }
  }

  public boolean detach()
  {
    return !hasParent() ? false : this.parent.removeChild(this);
  }

  /**
   * The snapshot is rebuilt even when nothing was removed.
   */
  public boolean removeChild(SLView child)
  {
    this.children.size();
    boolean removed = this.children.remove(child);
    if (removed)
    {
      child.setParent(null);
      child.markDirty();
    }
    this.childArray = buildChildArray();
    return removed;
  }

  public void requestChildRefresh()
  {
    if (hasParent())
      this.parent.rebuildChildArray();
  }

  public final void rebuildChildArray()
  {
    this.children.sortViews();
    this.childArray = buildChildArray();
  }

  /**
   * Takes a fresh iterator on every pass because removeChild changes the list underneath. Children
   * flagged removed are passed to SLFunc.dispose; the others are detached from this view.
   */
  public void flushChildren()
  {
    while (true)
    {
      Iterator<SLView> iterator = this.children.iterator();
      if (!iterator.hasNext())
      {
        this.children.clear();
        this.childArray = buildChildArray();
        return;
      }
      SLView child = iterator.next();
      if (child.isRemoved())
      {
        if (child != null)
          SLFunc.dispose(child);
        continue;
      }
      removeChild(child);
    }
  }
}
