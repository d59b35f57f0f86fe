/*
 * An ArrayList of views that sortViews reorders in place using each view's compareTo.
 */
package com.valvirio.android_googleplay.dq3_gp;

import java.util.ArrayList;
import java.util.Collections;

class SLSortList extends ArrayList<SLView> {
	public SLSortList() {
		
	}
	
	public void sortViews() {
		Collections.sort(this, new SLSortList$Comp(this));
	}
}
