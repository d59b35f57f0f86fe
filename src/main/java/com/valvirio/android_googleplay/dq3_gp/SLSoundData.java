/*
 * Holds one sound's bytes, loaded lazily from an SLResData either by entry index or by file path.
 * init loads them on first use, and setBinary swaps in a non-empty binary and sets bit 1. unload
 * lets SLSound drop the Java copy after handing the bytes to the native side.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLSoundData extends SLObject {
	private float volume;
	private SLBinary binary = new SLBinary();
	private SLBit flags = new SLBit();
	private SLResData resource;
	private int resourceIndex;
	private String path;

	private void clearState() {
		resource = null;
		path = null;
		resourceIndex = 0;
		flags.setBits(0);
	}
	
	public void setVolume(float volume) {
		this.volume = volume;
	}
	
	// Loads the data on first use: by path when one is set, else by entry index.
	public boolean init() {
		// An already loaded buffer is kept, so repeated calls read nothing; resource must be set
		// before the first call.
		return binary.hasBuffer() ? true : path == null ? setBinary(resource.readEntry(resourceIndex)) : setBinary(resource.readFile(path));
	}
	
	public boolean setBinary(SLBinary newBinary)
	{
		// An empty binary is rejected and the current one is kept.
		if (!newBinary.hasBuffer())
			return false;
		// The old buffer gets init before it is replaced.
		if (binary.hasBuffer()) {
			binary.init();
		}
		binary = newBinary;
		flags.addBits(1);
		return true;
	}
	
	public void unload() {
		binary.init();
	}

	public SLBinary getBinary()
	{
		return binary;
	}

	public float getVolume()
	{
		return volume;
	}

	public SLSoundData() {
		clearState();
	}

	public SLSoundData(SLResData resource, int resourceIndex) {
		clearState();
		this.resource = resource;
		this.resourceIndex = resourceIndex;
	}
}
