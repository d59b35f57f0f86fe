/*
 * Orders SLView objects by each view's own compareTo; compare casts both arguments to SLView, so
 * any other element type throws ClassCastException.
 */
package com.valvirio.android_googleplay.dq1_gp;

import java.util.Comparator;

public class SLSortList$Comp implements Comparator {
    final SLSortList list;

	public int compareViews(
		final SLView a, final SLView b
	) {
		return a.compareTo( b );
	}

    public SLSortList$Comp(SLSortList list) {
        this.list = list;
    }

	@Override
	public int compare(final Object a, final Object b) {
		return this.compareViews( (SLView)a, (SLView)b );
	}
}
