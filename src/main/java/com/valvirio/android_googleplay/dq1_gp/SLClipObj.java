/*
 * Holds a table of eight clip rectangles, each tagged with an id equal to its slot, where -1 marks
 * a free slot. findClip looks for an exact float match on all four edges. addClip fills the first
 * free slot, and when all eight are used it frees every slot and writes into slot 0.
 */
package com.valvirio.android_googleplay.dq1_gp;

class SLClipObj {
	public SLRect[]	rects = new SLRect[8];
	public int[]		ids = new int[8];
	
	public SLClipObj() {
		for (int i = 0;i < rects.length;i++) {
			rects[i] = new SLRect();
			ids[i] = -1;
		}
	}
	public static SLClipObj[] createArray(int count) {
		SLClipObj[] result = new SLClipObj[count];
		for (int n = 0;n < count;n++) {
			result[n] = new SLClipObj();
		}
		return result;
	}
	public int findClip(float left,float top,float right,float bottom) {
		for (int i = 0;i < rects.length;i++) {
			if (ids[i] == -1) continue;
			if (rects[i].left == left
			&& rects[i].top == top
			&& rects[i].right == right
			&& rects[i].bottom == bottom) {
				return ids[i];
			}
		}
		return -1;
	}
	/**
	 * Only the ids are reset; the old rectangle values stay but findClip skips them.
	 */
	public void clearAll() {
		for (int i = 0;i < rects.length;i++) {
			ids[i] = -1;
		}
	}
	public int addClip(float left,float top,float right,float bottom) {
		int id;
		int index = -1;
		for (int i = 0;i < rects.length;i++) {
			if (ids[i] == -1) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			// all slots in use: clear them and reuse the first
			for (int i = 0;i < rects.length;i++) {
				ids[i] = -1;
			}
			id = 0;
		} else {
			id = index;
		}
		rects[id].set(left,top,right,bottom);
		ids[id] = id;
		return index;
	}
}
