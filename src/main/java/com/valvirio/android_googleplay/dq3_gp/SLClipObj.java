/*
 * Caches up to eight clip rectangles, and each stored entry's id is its slot index, with -1
 * marking a free slot. find returns the id of an exact match. insert fills the first free slot;
 * when all eight are taken it frees every slot and reuses slot 0.
 */
package com.valvirio.android_googleplay.dq3_gp;

class SLClipObj
{
	public SLClipObj()
	{
		for (int i = 0; i < rects.length; ++i)
		{
			rects[i] = new SLRect();
			ids[i] = -1;
		}
	}
	
	public static SLClipObj[] createArray(int count) {
		SLClipObj[] array = new SLClipObj[count];
		for (int i = 0; i < count; ++i) {
			array[i] = new SLClipObj();
		}
		return array;
	}
	
	/**
	 * Compares the floats exactly, so a rectangle that differs by any rounding is not found.
	 */
	public int find(float left, float top, float right, float bottom)
	{
		for (int i = 0; i < rects.length; ++i)
		{
			if (ids[i] != -1 && rects[i].left == left && rects[i].top == top && rects[i].right == right && rects[i].bottom == bottom)
			{
				return ids[i];
			}
		}
		return -1;
	}
	
	public void clear()
	{
		for (int i = 0; i < rects.length; ++i)
		{
			ids[i] = -1;
		}
	}
	
	// returns -1 when all slots were in use and had to be cleared
	public int insert(float left, float top, float right, float bottom)
	{
		int index = -1;
		for (int i = 0; i < rects.length; ++i)
		{
			if (ids[i] == -1)
			{
				index = i;
				break;
			}
		}
		// Captured before the fallback, so a full cache returns -1 even though the rectangle is
		// then stored in slot 0 with id 0.
		int result = index;
		
		if (index == -1)
		{
			for (int i = 0; i < rects.length; ++i)
			{
				ids[i] = -1;
			}
			index = 0;
		}
		rects[index].set(left, top, right, bottom);
		ids[index] = index;
		
		return result;
	}
	
	public SLRect[] rects = new SLRect[8];
	public int[] ids = new int[8];
}
