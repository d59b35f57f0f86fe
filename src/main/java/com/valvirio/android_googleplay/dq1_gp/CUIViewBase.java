/*
 * Base for the panel widgets: the overridable hooks do nothing or return false here. The final
 * methods are alternative names that forward to them, so setPressed and setHighlighted both reach
 * setDisabled, and update reaches setTextAlpha.
 */
package com.valvirio.android_googleplay.dq1_gp;

class CUIViewBase extends SLView {
	
	public CUIViewBase() {
	}

	public void setTextAlpha(float n) {
	}

	public void resetSelection(int flags) {
	}

	public void setDisabled(boolean state) {
	}

	public boolean isDisabled() {
		return false;	
	}

	/* The names the screens call these hooks under. */
	public final void setTextSize(float n) {
		setTextAlpha(n);
	}

	public final void update(float n) {
		setTextAlpha(n);
	}

	public final void setSelectedIndex(int flags) {
		resetSelection(flags);
	}

	public final void updateLayout(int flags) {
		resetSelection(flags);
	}

	public final void setPressed(boolean state) {
		setDisabled(state);
	}

	public final void setHighlighted(boolean state) {
		setDisabled(state);
	}

	public void invalidate() {
		markDirty();
	}
}
