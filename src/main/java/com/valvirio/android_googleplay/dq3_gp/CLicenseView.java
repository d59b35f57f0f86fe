/*
 * Scrolls a list of text rows with a draggable scroll bar and reports touches on the dialog. On
 * each touch update, handleTouch() keeps the bar inside its track, turns the bar position into a
 * target content offset and picks a scroll speed. canDraw() then steps the content toward that
 * target on each frame, and isDrawable() reports whether it has arrived.
 */
package com.valvirio.android_googleplay.dq3_gp;

class CLicenseView extends CUIView {

	private SLView listView;
    private SLRectView scrollBar;

	private SLRectView listContent;
    private SLView content;

    private SLView dragHandle;
	private CUIView dialogView;
    /**
     * targetY is the content offset wanted; scrollSpeed is the largest step canDraw takes per
     * frame.
     */
    private float targetY, scrollSpeed;
	private int rowCount;

    @Override
    public boolean isDrawable() {

        SLVec2 position = content.getLocalPosition();

        return position.y == targetY;
    }

    @Override
    public boolean canDraw() {

        SLVec2 position = content.getLocalPosition();

        // Steps toward the target without overshooting; at -100 with target -205 and speed 5 the
        // content moves to -105.
        if (position.y < targetY) {
            position.y += scrollSpeed;
            if (position.y > targetY)
                position.y = targetY;
        }
        else {
            position.y -= scrollSpeed;
            if (position.y < targetY)
                position.y = targetY;
        }

        content.setLocalPosition(position);

        return isDrawable();
    }

	public int handleTouch(SLTouchPanel touch) {
		// Returns 0 for nothing, 2 for a tap on the dialog (scrolling is still handled) and 1 for
		// a cancel, which returns early after resetState.
		int result = 0;

        if (dialogView.isTouchOnce()) {
			result = 2;
		}
		else if (dialogView.isCancelled()) {
            dialogView.resetState(true);
            return 1;
		}

        // Travel of the bar within the list area.
        float keyOffset = listContent.getSize().y - scrollBar.getSize().y;

        if (dragHandle.isEnabled()) {
            if (touch.isPressed()) {
                SLVec2 sv = touch.getDragDelta(0);
                SLVec2 pv = scrollBar.getLocalPosition();
                float oldY = pv.y;
                // Clamps the drag so the bar stays in 0..keyOffset; with keyOffset 200, bar at 190
                // and delta 30, the step becomes 10.
                if ((pv.y += sv.y) > keyOffset)
                    sv.y = keyOffset - oldY;
                else if (pv.y < 0)
                    sv.y = -oldY;
                scrollBar.setOffset(0, sv.y);
            }
            else {
                scrollBar.resetPosition();
                dragHandle.hide();
            }
            // A large step while the bar is dragged, 5 per frame otherwise.
            scrollSpeed = keyOffset;
        }
        else {
            if (touch.isJustPressed() && dragHandle.isPointInside(touch.getPosition())) {
                dragHandle.show();
            }
            scrollSpeed = 5f;
        }

        float xpos = scrollBar.getAbsolutePosition().y;
        // Maps the bar fraction to the content offset, with rows 15 high plus 10 of padding; 40
        // rows in a 200-high list give 410 of scroll, so the bar halfway gives -205.
        targetY = -(xpos / keyOffset * (rowCount * 15 + 10 - listView.getSize().y));

        // The list is invalidated only when it is neither touched nor interrupted.
        if (!listView.isTouchActive() && !listView.isTouchInterrupting())
            listView.invalidate(false, true);

		return result;
	}
}
