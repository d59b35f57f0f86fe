/*
 * Base view with no-op selection, id and alpha hooks that return false and -1, which CUIView
 * overrides.
 */
package com.valvirio.android_googleplay.dq3_gp;

class CUIViewBase extends SLView {

	public CUIViewBase() {
	}

	public boolean isSelected() {
		return false;
	}

	public void setAlpha(float font_size) {
	}

	public void setSelected(boolean isSelected) {
	}

	public int getId() {
		return -1;
	}

	public void setId(int id) {
	}
}
