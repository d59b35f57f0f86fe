/*
 * Holds a list of points with an index and a time; clear empties the list and zeroes both, and
 * createArray fills an array with fresh instances.
 */
package com.valvirio.android_googleplay.dq3_gp;

import java.util.ArrayList;

class SLSlideData {
	public ArrayList<SLVec2> points = new ArrayList<SLVec2>(60);
	public int index;
	public float time;

	public static SLSlideData[] createArray(int count) {
		SLSlideData[] datas = new SLSlideData[count];
		for (int i = 0; i < count; i++)
			datas[i] = new SLSlideData();
		return datas;
	}

	public void clear() {
		this.points.clear();
		this.index = 0;
		this.time = 0.0F;
	}

	public SLSlideData() {
		clear();
	}
}
