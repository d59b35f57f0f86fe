/*
 * Pairs a sound's file name with its index into the sound tables.
 */
package com.valvirio.android_googleplay.dq2_gp;

class Debug$debugSound
{
	public String fileName;
	public int soundIndex;
	public Debug$debugSound(String name,int index)
	{
		fileName=name;
		soundIndex=index;
	}
}
