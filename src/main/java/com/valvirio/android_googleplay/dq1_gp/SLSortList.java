/*
 * An ArrayList of SLView that sortByOrder sorts in place with Collections.sort, using each view's
 * compareTo through SLSortList$Comp.
 */
package com.valvirio.android_googleplay.dq1_gp;

import java.util.ArrayList;
import java.util.Collections;

class SLSortList extends ArrayList<SLView> {

	public void sortByOrder() {
		Collections.sort( this, new SLSortList$Comp( this ));
	}

	public SLSortList() {
		super();
	}

}
