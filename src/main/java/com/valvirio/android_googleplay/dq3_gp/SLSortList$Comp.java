/*
 * Orders two views by calling the first view's compareTo on the second; compare casts both
 * arguments to SLView.
 */
package com.valvirio.android_googleplay.dq3_gp;

import java.util.Comparator;

public class SLSortList$Comp implements Comparator {
  public int compareViews(SLView view, SLView other) {
    return view.compareTo(other);
  }

  @Override
  public int compare(Object first, Object second)
  {
    return compareViews((SLView)first, (SLView)second);
  }
	final SLSortList list;

	public SLSortList$Comp(SLSortList sortList) {
		list = sortList;
	}
}
