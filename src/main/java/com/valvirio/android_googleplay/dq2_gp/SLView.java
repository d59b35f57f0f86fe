package com.valvirio.android_googleplay.dq2_gp;

import android.graphics.Matrix;

import java.util.Iterator;

/**
 * Node of a view tree. Children live in a z-sorted list that is copied into an array, and update,
 * draw and touch walk that array. Most behavior is switched by bits in flags.
 */
public class SLView extends SLObject implements Comparable<Object> {

    // --- Static fields
    private static SLRect defaultClip = new SLRect(0.0f, 0.0f, SLRender3D.screenWidth, SLRender3D.screenHeight);

    // --- Instance fields
    protected int alignment;

    protected int zOrder;
    protected int stateFlags;
    protected float rotation;
    protected boolean pendingDrag;

    protected short touchButtons;
    protected short activeTouch;
    protected short hitTouches;

    protected float touchPressure;

    protected SLView parent;

    protected Matrix localMatrix;

    protected Matrix worldMatrix;

    protected SLSortList childList;

    protected SLView[] childViews;

    protected SLVec2 position;
    protected SLVec2 scale;
    protected SLVec2 stretch;
    protected SLVec2 offset;
    protected SLVec2 anchor;

    protected SLPaint paint;

    protected SLVec2 worldPosition;

    protected SLVec2 worldSize;

    protected SLRect clipRect;

    protected SLVec2[] corners;

    protected SLRect bounds;

    protected SLBit flags;

    // The same flags for views that keep flags of their own under that name
    protected SLBit updateFlags;

    public SLView() {
        localMatrix = new Matrix();
        worldMatrix = new Matrix();
        childList = new SLSortList();
        childViews = null;
        corners = null;
        scale = new SLVec2();
        position = new SLVec2();
        stretch = new SLVec2();
        flags = new SLBit();
        updateFlags = flags;
        offset = new SLVec2();
        paint = new SLPaint();
        anchor = new SLVec2();
        bounds = new SLRect();
        worldPosition = new SLVec2();
        worldSize = new SLVec2();
        clipRect = new SLRect();
        initialize();
    }

    public SLView(float fPositionX, float fPositionY, float fScaleX, float fScaleY) {
        localMatrix = new Matrix();
        worldMatrix = new Matrix();
        childList = new SLSortList();
        childViews = null;
        corners = null;
        scale = new SLVec2();
        position = new SLVec2();
        stretch = new SLVec2();
        flags = new SLBit();
        updateFlags = flags;
        offset = new SLVec2();
        paint = new SLPaint();
        anchor = new SLVec2();
        bounds = new SLRect();
        worldPosition = new SLVec2();
        worldSize = new SLVec2();
        clipRect = new SLRect();
        initialize();
        setPosition(fPositionX, fPositionY);
        setScale(fScaleX, fScaleY);
    }

    // ========================================
    // Internal initialization and view management
    // ========================================

    // Initializes the view to its default state
    private void initialize() {
        zOrder = 0;
        position.set(0.0f, 0.0f);
        offset.set(0.0f, 0.0f);
        scale.set(1.0f, 1.0f);
        stretch.set(1.0f, 1.0f);
        rotation = 0.0f;
        flags.clear();
        // 0x20 marks the view dirty, so its first update builds the transform.
        flags.addFlags(0x20);
        setDefaultAlignment();
        // 0x10 means the parent releases this view when it clears its children. 0x200 keeps
        // descendants updating and receiving touches.
        flags.addFlags(0x10);
        flags.addFlags(0x200);
        parent = null;
        
        stateFlags = 0;
        // -1 means no button is captured. touchButtons 1 lets only button 0 touch this view.
        activeTouch = -1;
        touchButtons = 1;
        pendingDrag = false;
        
        hitTouches = 0;
        
        childList.clear();
        // Clearing and re-snapshotting leaves an empty array rather than null, so the child loops
        // never need a null check.
        childViews = snapshotChildren();
        
        paint.getPaint().setAntiAlias(true);
        enable();
    }

    // Recomputes the final world-space display position for the current view
    public void updateScreenPosition() {
        float posX = worldPosition.x;
        float posY = worldPosition.y;
        if ((alignment & 0x20) != 0) {
            posX -= (scale.x * worldSize.x);
        } else if ((alignment & 0x10) == 0) {
            posX -= (((scale.x * worldSize.x) / 2.0f));
        }
        if ((alignment & 0x02) != 0) {
            posY -= (scale.y * worldSize.y);
        } else if ((alignment & 0x01) == 0) {
            posY -= (((scale.y * worldSize.y) / 2.0f));
        }
        onPositionChanged(posX, posY);
    }

    // Renders the visible portion of the view tree
    public void draw() {
        if (isEnabled()) {
            float extentX = scale.x * worldSize.x;
            float extentY = scale.y * worldSize.y;
            SLVec2 drawPos = worldPosition;
            SLRect parentClip = hasParent() ? parent.getClipRect() : defaultClip;
            // A visible view narrows the clip to its own rectangle for itself and its children.
            // The clip is set back to the parent's after the children are drawn.
            if (isVisible()) {
                SLRect clip = clipRect;
                SLRender3D.setClip(clip.left, clip.top, clip.right - clip.left, clip.bottom - clip.top);
            }
            // Rejects the view only when it lies wholly outside the parent clip. Touching an edge
            // still counts as inside.
            if (!(((drawPos.x + extentX) < parentClip.left) ||
                    (drawPos.x > parentClip.right) ||
                    ((drawPos.y + extentY) < parentClip.top) ||
                    (drawPos.y > parentClip.bottom))) {
                updateScreenPosition();
            }
            for (int i = 0; i < childViews.length; i++) {
                childViews[i].draw();
            }
            if (isVisible()) {
                SLRender3D.setClip(parentClip.left, parentClip.top, parentClip.right - parentClip.left, parentClip.bottom - parentClip.top);
            }
        }
    }

    // Returns the cached world position
    public SLVec2 getWorldPosition() {
        return worldPosition;
    }

    // Returns the cached world size
    public SLVec2 getWorldSize() {
        return worldSize;
    }

    // Returns the rectangle used for clipped drawing
    public SLRect getClipRect() {
        return clipRect;
    }

    // Updates the cached world bounds using the current parent or default clip region
    public void updateWorldBounds() {
        // A root lays out against origin 0,0 and size 1,1. Its position and stretch therefore act
        // as raw world values, while in children they are fractions of the parent's size.
        if (!hasParent()) {
            layout(0.0f, 0.0f, 1.0f, 1.0f, defaultClip);
            return;
        }
        SLVec2 parentPosition = parent.getWorldPosition();
        SLVec2 parentSize = parent.getWorldSize();
        SLRect parentClip = parent.getClipRect();
        layout(parentPosition.x, parentPosition.y, parentSize.x, parentSize.y, parentClip);
    }

    // Marks the view as updatable and interactive
    public void enable() {
        setEnabledFlag(true);
    }

    // Clears the updatable flag
    public void disable() {
        setEnabledFlag(false);
    }

    // Returns the updatable flag
    public boolean isEnabled() {
        return flags.hasFlags(0x1);
    }

    // Returns the clipping flag
    public boolean isVisible() {
        return flags.hasFlags(0x2);
    }

    // Returns a copy of the local position vector
    public SLVec2 getPosition() {
        return new SLVec2(position);
    }

    // Returns a copy of the local stretch vector
    public SLVec2 getStretch() {
        return new SLVec2(stretch);
    }

    // Returns a copy of the local scale vector
    public SLVec2 getScale() {
        return new SLVec2(scale);
    }

    // Checks whether touch processing should continue for the view
    public boolean canTouch() {
        return isInteractable() ? true : canInteract();
    }

    // ========================================
    // Per-frame update and dirty-tree handling
    // ========================================

    // Runs one update pass over enabled child views
    public void updateTree() {
        if (isEnabled()) {
            canTouch();
            for (int i = 0; i < childViews.length; i++) {
                childViews[i].updateTree();
            }
        }
    }

    // Converts the local alignment/scale settings into a pivot-space offset
    public SLVec2 computePivot() {
        // With anchor.x -1, stretch.x -2 and scale.x 1, pivotX is (-1 * 2 * 1) / 2 = -1. A
        // mirrored stretch does not flip the pivot because of the abs.
        float pivotX = ((anchor.x * SLMath.abs(stretch.x)) * scale.x) / 2.0f;
        float pivotY = ((anchor.y * SLMath.abs(stretch.y)) * scale.y) / 2.0f;
        return new SLVec2(pivotX, pivotY);
    }

    // Returns the final local-to-world transform matrix
    public final Matrix getWorldMatrix() {
        return worldMatrix;
    }

    // Marks the view as needing a transform update
    public void markDirty() {
        flags.addFlags(0x20);
    }

    // Returns true when the view still needs a transform rebuild
    public final boolean isDirty() {
        return flags.hasFlags(0x20);
    }

    // Rebuilds the transform if the view is dirty, otherwise refreshes pending world bounds
    public boolean updateDirty() {
        if (!isDirty()) {
            if (flags.hasFlags(0x40)) {
                updateWorldBounds();
                onUpdate();
                flags.removeFlags(0x40);
            }
            return false;
        }
        updateTransform();
        return true;
    }

    // Hook called after the transform or world bounds were updated
    public void onUpdate() {
    }

    // Updates dirty transforms down the child tree without running touch processing
    public void updateChildren() {
        // A rebuilt view has already recursed through updateTransform. Descending again would
        // update the children twice.
        if (!isEnabled() || updateDirty()) {
            return;
        }
        for (int i = 0; i < childViews.length; i++) {
            childViews[i].updateChildren();
        }
    }

    // Asks the parent to rebuild and resort its internal draw list
    public void notifyParent() {
        if (hasParent()) {
            parent.rebuildChildren();
        }
    }

    // Returns the explicit z-order value currently assigned to the view
    public final int getZOrder() {
        return zOrder;
    }

    // Processes touch input for the current view and its descendants
    public int handleTouch(SLTouchPanel touchPanel, int consumedButtons) {
        boolean disabled = !isEnabled();
        boolean updateChildren = areChildrenEnabled();
        hitTouches = 0;
        // hitTouches is filled before the children run, so isHitBy in a child sees this frame's
        // hits for its ancestors.
        if (isVisible()) {
            for (int button = 0; button < 5; button++) {
                if ((touchButtons & (1 << button)) != 0 && touchPanel.isPressed(button) && containsPoint(touchPanel.getCurrentPosition(button))) {
                    hitTouches |= (1 << button);
                }
            }
        }
        if ((!flags.hasFlags(0x4000) || isInteractable()) && updateChildren) {
            // Children are visited from last to first, so views sorted to the end of the draw
            // order claim buttons first.
            for (int i = childViews.length - 1; i >= 0; i--) {
                SLView child = childViews[i];
                // When this view is disabled, its children lose any captured touch instead of
                // being processed.
                if (disabled) {
                    child.resetTouch();
                } else {
                    consumedButtons = child.handleTouch(touchPanel, consumedButtons);
                }
            }
        }
        int previousState = stateFlags;
        boolean wasDragging = pendingDrag;
        stateFlags = 0;
        if (!touchPanel.hasTouched()) {
            if ((previousState & 0x03) != 0) {
                stateFlags |= 0x02;
            }
        } else if (isTouchable() && !disabled) {
            boolean allowPassThrough = !flags.hasFlags(0x400);
            // A button captured earlier is checked first, so the touch stays with the view for as
            // long as that button is inside it.
            if (activeTouch != -1) {
                stateFlags = checkTouch(touchPanel, activeTouch);
            }
            if (stateFlags == 0) {
                for (int button = 0; button < 5; button++) {
                    if ((touchButtons & (1 << button)) != 0) {
                        int touchState = checkTouch(touchPanel, button);
                        // Without flag 0x400, a button already claimed by a view processed earlier
                        // is skipped here.
                        if ((touchState & 0x03) != 0 && (!allowPassThrough || (consumedButtons & (1 << button)) == 0)) {
                            stateFlags = touchState;
                            activeTouch = (short) button;
                            break;
                        }
                    }
                }
            }
            if (activeTouch != -1) {
                consumedButtons |= (1 << activeTouch);
            }
            // State 1 is the first frame of a press (see checkTouch). Only then does a drag become
            // pending.
            if (stateFlags == 0x01) {
                pendingDrag = true;
            }
        }
        // Bits 0x1000 and 0x2000 enable dragging on the vertical and horizontal axis.
        if (flags.hasFlags(0x3000)) {
            if (activeTouch != -1) {
                SLVec2 touchOffset = touchPanel.getRelativePosition(activeTouch);
                SLVec2 basePosition = getBasePosition();
                // On the first nonzero move the base position is pulled back by the same amount.
                // For example, base 10 with offset 3 becomes base 7, so the drawn position stays
                // 10 and the view does not jump.
                boolean startedDragging = SLMath.isZero(offset) && !SLMath.isZero(touchOffset);
                if (flags.hasNoFlags(0x1000)) {
                    touchOffset.y = 0.0f;
                } else if (startedDragging) {
                    basePosition.y -= touchOffset.y;
                }
                if (flags.hasNoFlags(0x2000)) {
                    touchOffset.x = 0.0f;
                } else if (startedDragging) {
                    basePosition.x -= touchOffset.x;
                }
                if (startedDragging) {
                    moveTo(basePosition);
                }
                applyOffset(touchOffset);
            }
            // Runs once per press. As soon as the view has moved, its descendants' touch states
            // are reset and the pending drag is cleared.
            if (!SLMath.isZero(offset) && pendingDrag) {
                propagateRedraw(false, true);
                pendingDrag = false;
            }
        }
        if (activeTouch != -1) {
            if (touchPanel.isJustReleased(activeTouch)) {
                // 0x10 is set on release when the view was still active with a drag pending. 0x20
                // is set when the button is released without the view being active before.
                if ((previousState & 0x03) != 0) {
                    if (pendingDrag) {
                        stateFlags |= 0x10;
                    }
                } else {
                    stateFlags |= 0x20;
                }
                // 0x80 marks a slide and 0x100 a strong flick. Only the lowest set direction bit
                // maps to one of 0x400, 0x800, 0x1000 or 0x2000.
                if (touchPanel.isSliding(activeTouch)) {
                    touchPressure = touchPanel.getSlideLength(activeTouch);
                    int direction = touchPanel.getSlideDirection(activeTouch);
                    stateFlags |= 0x80;
                    if (touchPanel.isStrongFlick(activeTouch)) {
                        stateFlags |= 0x100;
                    }
                    if ((direction & 0x01) != 0) {
                        stateFlags |= 0x400;
                    } else if ((direction & 0x02) != 0) {
                        stateFlags |= 0x800;
                    } else if ((direction & 0x04) != 0) {
                        stateFlags |= 0x1000;
                    } else if ((direction & 0x08) != 0) {
                        stateFlags |= 0x2000;
                    }
                }
                // Releasing folds the drag offset into the stored position, so the view stays
                // where it was dropped.
                if (flags.hasFlags(0x3000)) {
                    resetOffset();
                }
                activeTouch = -1;
                pendingDrag = false;
            } else if ((previousState & 0x03) != 0) {
                // 0x40 reports that the view lost its active state while the button is still down.
                if (!isTouchActive()) {
                    stateFlags |= 0x40;
                }
            }
        }
        // The hook fires only on a real change of state or pending-drag, not on every frame.
        if (previousState != stateFlags || wasDragging != pendingDrag) {
            onStateChanged();
        }
        return consumedButtons;
    }

    // Detaches the view, releases or detaches its children and resets the base object
    @Override
    public void reset() {
        removeFromParent();
        processRemovals();
        super.reset();
    }

    // ========================================
    // Layout and transform state handling
    // ========================================

    // Sets the local scale vector and marks transforms as dirty
    public void setScale(float fScaleX, float fScaleY) {
        if ((scale.x != fScaleX) || (scale.y != fScaleY)) {
            scale.set(fScaleX, fScaleY);
            flags.addFlags(0x20);
            // Views with 0x80 also request the world-bounds refresh that updateDirty runs when the
            // view is otherwise clean.
            if (flags.hasFlags(0x80)) {
                flags.addFlags(0x40);
            }
        }
    }

    // Computes this view's world bounds and clip rectangle from the supplied parent-space values
    public void layout(float parentPositionX, float parentPositionY, float parentSizeX, float parentSizeY, SLRect parentClip) {
        SLVec2 drawPosition = getDrawPosition();
        float worldPositionX = parentPositionX + (drawPosition.x * parentSizeX);
        float worldPositionY = parentPositionY + (drawPosition.y * parentSizeY);
        float worldSizeX = stretch.x * parentSizeX;
        float worldSizeY = stretch.y * parentSizeY;
        // A visible view clips to the overlap of the parent clip and its scaled extent. Other
        // views pass the parent clip through unchanged.
        if (isVisible()) {
            clipRect.left = SLMath.max(parentClip.left, worldPositionX);
            clipRect.top = SLMath.max(parentClip.top, worldPositionY);
            clipRect.right = SLMath.min(parentClip.right, (scale.x * worldSizeX) + worldPositionX);
            clipRect.bottom = SLMath.min(parentClip.bottom, (scale.y * worldSizeY) + worldPositionY);
        } else {
            clipRect.set(parentClip.left, parentClip.top, parentClip.right, parentClip.bottom);
        }
        worldPosition.set(worldPositionX, worldPositionY);
        worldSize.set(worldSizeX, worldSizeY);
    }

    // Moves the view to the given local position
    public void moveTo(SLVec2 position) {
        applyPosition(position);
    }

    // Restores explicit world-space bounds for the view
    public void setPositionAndSize(SLVec2 worldPositionValue, SLVec2 worldSizeValue) {
        worldPosition.set(worldPositionValue);
        worldSize.set(worldSizeValue);
        updateScreenPosition();
    }

    // Optionally resets the touch state and passes the reset on to the children
    public void propagateRedraw(boolean clearTouch, boolean includeChildren) {
        if (clearTouch && !hasTouchState()) {
            resetTouch();
        }
        if (includeChildren && flags.hasFlags(0x200)) {
            for (int i = 0; i < childViews.length; i++) {
                childViews[i].propagateRedraw(true, includeChildren);
            }
        }
    }

    // Returns the packed paint color value
    public final int getPaintWidth() {
        return paint.init().packed;
    }

    // Returns the alpha component of the paint color
    public final int getPaintHeight() {
        return paint.init().alpha;
    }

    // ========================================
    // Hierarchy and ownership helpers
    // ========================================

    // Applies the default alignment mode for the view
    public void setDefaultAlignment() {
        // 17 is 0x10 | 0x01, which gives anchor -1,-1 and no shift in updateScreenPosition.
        setAlignment(17);
    }

    // Removes the current alignment mode
    public void clearAlignment() {
        setAlignment(0);
    }

    // Returns the current parent view
    public final SLView getParent() {
        return parent;
    }

    // Returns true when the view currently belongs to a parent
    public final boolean hasParent() {
        return parent != null;
    }

    // Detaches the view from the current parent when possible
    public boolean removeFromParent() {
        if (!hasParent()) {
            return false;
        }
        return parent.removeChild(this);
    }

    // Releases flagged children, detaches the others, then clears the child list
    public void processRemovals() {
        while (true) {
            Iterator<SLView> iterator = childList.iterator();
            if (!iterator.hasNext()) {
                break;
            }
            SLView child = iterator.next();
            if (child.isRemoved()) {
                if (child != null) {
                    SLFunc.updateObject(child);
                }
                continue;
            }
            removeChild(child);
        }
        childList.clear();
        childViews = snapshotChildren();
    }

    // Copies the sorted child list into the cached array used by update and draw
    public SLView[] snapshotChildren() {
        SLView[] snapshot = new SLView[childList.size()];
        Iterator<SLView> iterator = childList.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            snapshot[index] = iterator.next();
            index++;
        }
        return snapshot;
    }

    // Returns true when the parent releases this view while clearing its children
    public boolean isRemoved() {
        return flags.hasFlags(0x10);
    }

    // Sorts the child list by draw order and updates the cached traversal array
    public final void rebuildChildren() {
        childList.sortViews();
        childViews = snapshotChildren();
    }

    // Returns the touch-capable flag
    public boolean isTouchable() {
        return flags.hasFlags(0x100);
    }

    // Returns the child-update flag
    public boolean areChildrenEnabled() {
        return flags.hasFlags(0x200);
    }

    // Clears any captured touch state and dragging offset
    public void resetTouch() {
        if (flags.hasFlags(0x3000)) {
            resetOffset();
        }
        stateFlags = 0;
        activeTouch = -1;
        pendingDrag = false;
        onStateChanged();
    }

    // Returns true when a touch interaction is still in a non-idle state
    public boolean isTouchActive() {
        return (stateFlags & 0x03) != 0;
    }

    // Returns true while a touch is actively pressed on the view
    public boolean isTouchPressed() {
        return (stateFlags & 0x01) != 0;
    }

    // Returns true when any transient touch state flag is set
    public boolean hasTouchState() {
        return (stateFlags & 0x1C) != 0;
    }

    // Returns true when the current touch state includes a tap
    public boolean isTouchMoved() {
        return (stateFlags & 0x08) != 0;
    }

    // Returns true when a slide or flick was detected
    public boolean hasTouchEvent() {
        return (stateFlags & 0x1C80) != 0;
    }

    // Returns the pending-drag flag
    public boolean isPendingDrag() {
        return pendingDrag;
    }

    // Returns the scale multiplied by the stretch
    public SLVec2 init() {
        SLVec2 scaled = new SLVec2(scale);
        scaled.x *= stretch.x;
        scaled.y *= stretch.y;
        return scaled;
    }

    // Returns the touch state for one button, or 0 when the touch lies outside the view
    public int checkTouch(SLTouchPanel panel, int buttonIndex) {
        int result = 0;
        if (panel.isPressed(buttonIndex)) {
            if (panel.isJustPressed(buttonIndex)) {
                result = 1;
            } else {
                result = 2;
            }
        } else if (panel.isTapped(buttonIndex)) {
            result = 8;
        } else if (panel.isJustReleased(buttonIndex)) {
            result = 4;
        }
        if (result == 0 || (isHitBy(buttonIndex) && containsPoint(panel.getCurrentPosition(buttonIndex)))) {
            return result;
        }
        return 0;
    }

    // Checks whether a screen-space point falls inside the view's bounds
    public boolean containsPoint(SLVec2 screenPoint) {
        // Points on the edge of bounds count as inside.
        if ((bounds.left > screenPoint.x) || (bounds.top > screenPoint.y) || (bounds.right < screenPoint.x) || (bounds.bottom < screenPoint.y)) {
            return false;
        }
        return true;
    }

    // Hook called with the aligned screen position
    public void onPositionChanged(float f, float f2) {
    }

    // Sets the parent reference without touching the child lists
    public final void setParent(SLView parent) {
        this.parent = parent;
    }

    // Searches the direct child list for a text-matching entry
    public SLView findChildByName(String name) {
        for (int i = 0; i < childViews.length; i++) {
            SLView view = childViews[i];
            // Throws if a child's getText returns null.
            if (view.getText().equals(name)) {
                return view;
            }
        }
        return null;
    }

    // Sets the paint alpha, clamped to 0..255
    public void setAlpha(int alpha) {
        // Values outside 0..255 are clamped, so -5 gives 0 and 300 gives 255. The color's RGB is
        // kept.
        SLColor paintColor = paint.init();
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }
        paint.setArgb(paintColor.red, paintColor.green, paintColor.blue, alpha);
    }

    // Sets the local position from a vector
    public void applyPosition(SLVec2 position) {
        setPosition(position.x, position.y);
    }

    // Adds a child to the internal child list
    public boolean addChild(SLView view) {
        // Rejects null, a view that already has a parent, or one the list will not take. The child
        // is marked dirty so its next update rebuilds against this parent.
        if (view == null || view.hasParent() || !childList.add(view)) {
            return false;
        }
        view.setParent(this);
        childList.sortViews();
        childViews = snapshotChildren();
        view.markDirty();
        return true;
    }

    // Compares views by z-order for child list sorting
    @Override // java.lang.Comparable
    public int compareTo(Object other) {
        if (other.equals(this)) {
            return 0;
        }
        int otherZ = ((SLView) other).getZOrder();
        return zOrder == otherZ ? 1 : zOrder - otherZ;
    }

    // Applies the same stretch on both axes
    public void setUniformStretch(float scale) {
        setStretch(scale, scale);
    }

    // Sets the temporary drag offset from a vector
    public void applyOffset(SLVec2 offset) {
        setOffset(offset.x, offset.y);
    }

    // Removes a child from the internal child list
    public boolean removeChild(SLView view) {
        // The snapshot is rebuilt even when the view was not a child. A removed child is marked
        // dirty so it rebuilds as a root.
        childList.size();
        boolean removed = childList.remove(view);
        if (removed) {
            view.setParent((SLView) null);
            view.markDirty();
        }
        childViews = snapshotChildren();
        return removed;
    }

    // Sets the local rotation value and marks transforms as dirty
    public void setRotation(float angle) {
        if (rotation != angle) {
            rotation = angle;
            flags.addFlags(0x20);
        }
    }

    // ========================================
    // State and component wiring
    // ========================================

    // Updates the local position vector and marks transforms as dirty
    public void setPosition(float fPositionX, float fPositionY) {
        if ((position.x != fPositionX) || (position.y != fPositionY)) {
            position.set(fPositionX, fPositionY);
            flags.addFlags(0x20);
        }
    }

    // Updates the temporary drag offset and marks transforms as dirty
    public void setOffset(float x, float y) {
        if (!(x == offset.x && y == offset.y)) {
            offset.set(x, y);
            flags.addFlags(0x20);
        }
    }

    // Default interactability test
    public boolean isInteractable() {
        return true;
    }

    // Updates the local stretch vector and marks transforms as dirty
    public void setStretch(float fStretchX, float fStretchY) {
        if ((stretch.x != fStretchX) || (stretch.y != fStretchY)) {
            stretch.set(fStretchX, fStretchY);
            flags.addFlags(0x20);
        }
    }

    // Returns whether touch processing should remain active for this view
    public boolean canInteract() {
        return isInteractable();
    }

    // Sets the updatable flag
    public void setEnabledFlag(boolean enabled) {
        flags.update(0x1, enabled);
    }

    // Hook called when the touch state changes
    public void onStateChanged() {
    }

    // Updates the clipping flag when the value changes
    public void setVisible(boolean visible) {
        if (flags.hasFlags(0x2) != visible) {
            flags.update(0x2, visible);
        }
    }

    // Sets whether this view may take a touch already consumed by another view
    public void setTouchEnabled(boolean enabled) {
        flags.update(0x400, enabled);
    }

    // Returns true when a pressed touch was released after a drag
    public boolean isDragged() {
        return (stateFlags & 0x10) != 0;
    }

    // Returns the priority value, 0 by default
    public int getPriority() {
        return 0;
    }

    // Rebuilds the local and world transforms, bounds and descendants
    public void updateTransform() {
        flags.removeFlags(0x20);
        SLVec2 pivot = computePivot();
        localMatrix.reset();
        localMatrix.postScale(stretch.x, stretch.y);
        localMatrix.postRotate(rotation);
        SLVec2 drawPosition = getDrawPosition();
        if (hasParent()) {
            pivot.subtract(parent.computePivot());
        }
        localMatrix.postTranslate(drawPosition.x - pivot.x, drawPosition.y - pivot.y);
        if (hasParent()) {
            worldMatrix.setConcat(parent.getWorldMatrix(), localMatrix);
        } else {
            worldMatrix.set(localMatrix);
        }
        // bounds is the axis-aligned box around the transformed scale rectangle and is what
        // containsPoint tests. The corners are dropped once it is built.
        corners = SLMath.transformCorners(new SLVec2(scale.x, scale.y), worldMatrix);
        float minW = corners[0].x;
        float minH = corners[0].y;
        float maxW = minW;
        float maxH = minH;
        for (int i = 1; i < corners.length; i++) {
            minW = SLMath.min(minW, corners[i].x);
            maxW = SLMath.max(maxW, corners[i].x);
            minH = SLMath.min(minH, corners[i].y);
            maxH = SLMath.max(maxH, corners[i].y);
        }
        bounds.set(minW, minH, maxW, maxH);
        corners = null;
        updateWorldBounds();
        onUpdate();
        flags.removeFlags(0x40);
        // Children are rebuilt after this view because they read its world matrix, position, size
        // and clip.
        for (int i2 = 0; i2 < childViews.length; i2++) {
            childViews[i2].updateTransform();
        }
    }

    // Sets whether the parent releases this view while clearing its children
    public void setRemoved(boolean removed) {
        flags.update(0x10, removed);
    }

    // Commits the current temporary drag offset into the stored position
    public void resetOffset() {
        // The offset is folded into position, so getDrawPosition returns the same point before and
        // after.
        setPosition(position.x + offset.x, position.y + offset.y);
        setOffset(0.0f, 0.0f);
    }

    // Sets whether the view can receive touch input
    public void setTouchable(boolean touchable) {
        // Turning touch off from on resets the descendants' touch states first.
        if (!touchable && flags.hasFlags(0x100)) {
            propagateRedraw(false, true);
        }
        flags.update(0x100, touchable);
    }

    // Commits only the x-axis of the temporary drag offset
    public void resetOffsetX() {
        setPosition(position.x + offset.x, position.y);
        setOffset(0.0f, offset.y);
    }

    // Sets whether descendants should keep processing updates and touches
    public void setChildrenEnabled(boolean enabled) {
        if (!enabled && flags.hasFlags(0x200)) {
            propagateRedraw(false, true);
        }
        flags.update(0x200, enabled);
    }

    // Returns whether the given button has hit the current view
    public boolean isButtonHit(int buttonIndex) {
        return (hitTouches & (1 << buttonIndex)) != 0;
    }

    // Enables or disables horizontal drag handling and commits the offset when disabled
    public void setDragEnabled(boolean enabled) {
        // Only the horizontal offset is committed before the 0x2000 bit is cleared.
        if (!enabled && flags.hasFlags(0x3000)) {
            resetOffsetX();
        }
        flags.update(0x2000, enabled);
    }

    // Walks the ancestor chain and verifies that every clipping ancestor was hit by the button
    public boolean isHitBy(int buttonIndex) {
        SLView traversal = this;
        do {
            traversal = traversal.getParent();
            if (traversal == null) {
                return true;
            }
        } while (!traversal.isVisible() || traversal.isButtonHit(buttonIndex));
        return false;
    }

    // Sets the explicit z-order and notifies the parent so draw order can be rebuilt
    public void setZOrder(int zOrder) {
        if (this.zOrder != zOrder) {
            this.zOrder = zOrder;
            notifyParent();
        }
    }

    // Sets the paint color from a packed value
    public final void setPaintMode(int mode) {
        paint.setColor(mode);
    }

    // Stores the current alignment mode and updates the internal anchor vector
    public void setAlignment(int alignment) {
        this.alignment = alignment;
        // Bit 0x01 gives anchor.y -1 and 0x02 gives +1. Bit 0x10 gives anchor.x -1 and 0x20 gives
        // +1. The lower bit wins when both are set.
        if ((this.alignment & 0x01) != 0) {
            anchor.y = -1.0f;
        } else if ((this.alignment & 0x02) != 0) {
            anchor.y = 1.0f;
        } else {
            anchor.y = 0.0f;
        }
        if ((this.alignment & 0x10) != 0) {
            anchor.x = -1.0f;
        } else if ((this.alignment & 0x20) != 0) {
            anchor.x = 1.0f;
        } else {
            anchor.x = 0.0f;
        }
    }

    // Returns the current drawing position from the base position and temporary drag offset
    public SLVec2 getDrawPosition() {
        SLVec2 drawPosition = new SLVec2(position);
        drawPosition.add(offset);
        return drawPosition;
    }

    // Returns the base local position without the temporary drag offset
    public SLVec2 getBasePosition() {
        return new SLVec2(position);
    }

    // ========================================
    // Short names the game's screens use
    // ========================================

    public void show() {
        enable();
    }

    public void hide() {
        disable();
    }

    // A tap: pressed and released inside the view without dragging
    public boolean isPressed() {
        return isDragged();
    }

    public boolean isClicked() {
        return isDragged();
    }

    // The first frame of a press on the view
    public boolean isTouched() {
        return isTouchPressed();
    }

    // The view's size is its scale
    public Size getSize() {
        return new Size(getScale());
    }

    /** A size also read as width and height. */
    public static class Size extends SLVec2 {
        public final float width, height;

        Size(SLVec2 v) { super(v); width = v.x; height = v.y; }
    }

    public void setSize(float width, float height) {
        setScale(width, height);
    }

    public void setLocation(SLVec2 location) {
        applyPosition(location);
    }

    public void detach() {
        removeFromParent();
    }

    public void process() {
        updateTree();
    }

    public void update() {
        updateChildren();
    }

    // The name findChildByName looks for is the object's text
    public String getName() {
        return getText();
    }

    public void setName(String name) {
        setText(name);
    }

    public SLView[] getSubviews() {
        return snapshotChildren();
    }

    public void addSubview(SLView view) {
        addChild(view);
    }

    public void removeAllSubviews() {
        processRemovals();
    }

    public boolean isJustTouched() {
        return isTouchPressed();
    }

    public boolean isSelected() {
        return isTouchActive();
    }

    // A sticky view keeps its children from taking touches unless it is interactable itself
    public void setSticky(boolean sticky) {
        flags.update(0x4000, sticky);
    }

    public boolean isTouchStarted() {
        return isTouchPressed();
    }

    public boolean isReleased() {
        return isDragged();
    }
}
