/*
 * Enumerates the row layouts the menu adapter can inflate; each constant's ordinal serves as the
 * view type number and layoutRes as its layout.
 */
package com.valvirio.android_googleplay.dqportal_gp.ui;

import com.valvirio.android_googleplay.dqportal_gp.R;

public enum MenuItemAdapter$ViewType {

	Recommend(R.layout.menu_list_item_recommend),
	Normal(R.layout.menu_list_item_normal),
	Top(R.layout.menu_list_item_top),
	Bottom(R.layout.menu_list_item_bottom),
	TopBottom(R.layout.menu_list_item_topbottom),
	;

	public final int layoutRes;

	private MenuItemAdapter$ViewType(int layoutRes) {
		this.layoutRes = layoutRes;
	}
}
