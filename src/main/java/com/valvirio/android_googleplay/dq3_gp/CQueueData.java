/*
 * Holds one queue entry as six public ints. Construction and reset mark it empty: both ids and the
 * owner are -1, and the counts and flag are 0. newArray returns arrays already filled with reset
 * entries, copyFrom copies all six fields, and matches compares only the id pair.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class CQueueData
{
	public int stateFlag;
	public int mainId;
	public int subId;
	public int countA;
	public int countB;
	public int ownerIndex;

	public CQueueData()
	{
		reset();
	}

	public static CQueueData[] newArray(int num)
	{
		CQueueData[] cqueuedata = new CQueueData[num];
		for (int i = 0; i < num; i++)
			cqueuedata[i] = new CQueueData();
		return cqueuedata;
	}

	public void reset()
	{
		mainId = -1;
		subId = -1;
		countA = 0;
		countB = 0;
		ownerIndex = -1;
		stateFlag = 0;
	}

	public void copyFrom(CQueueData qdata)
	{
		mainId = qdata.mainId;
		subId = qdata.subId;
		countA = qdata.countA;
		countB = qdata.countB;
		stateFlag = qdata.stateFlag;
		ownerIndex = qdata.ownerIndex;
	}

	public boolean matches(int targetMainId, int targetSubId)
	{
		return (mainId == targetMainId) && (subId == targetSubId);
	}
}
