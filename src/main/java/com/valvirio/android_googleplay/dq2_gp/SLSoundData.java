/*
 * Holds a sound's bytes in an SLBinary, plus where to reload them from. init returns true at once
 * when the binary has a buffer. Otherwise it reads from resource, by name with readWhole when
 * resourceName is set or by entry id with readEntry, and installs the result through setBinary.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class SLSoundData extends SLObject {
	private SLBinary	binary = new SLBinary();
	private SLResData resource;
	private String resourceName;
	private int resourceId;
	private float volume;
	private SLBit flags = new SLBit();

	public void setVolume(float volume) {
 		this.volume = volume;
 	}

	/**
	 * Rejects a binary without a buffer and returns false. The old buffer is released through init
	 * before it is replaced, and flag 1 is set.
	 */
	public boolean setBinary(SLBinary binary) {
		if ( !binary.hasBuffer() ) return false;

		if ( this.binary.hasBuffer() ) this.binary.init();
		this.binary = binary;
		flags.addFlags( 1 );
		return true;
	}

	public boolean init() {
		if ( binary.hasBuffer() ) return true;

		// A null resource here throws NullPointerException, so setResource must come before the
		// first init unless setBinary already supplied data.
		return (resourceName == null) ? setBinary( resource.readEntry( resourceId ) )
									  : setBinary( resource.readWhole( resourceName ) );
	}

	public void resetText() {
		binary.init();
	}

	private void clearSoundData() {
		resource = null;
		resourceName = null;
		resourceId = 0;
		flags.setBits( 0 );
	}

	public SLSoundData() {
		clearSoundData();
	}

	public SLBinary getBinary() {
		return binary;
	}

	/** The archive entry the data loads from, each time it is played after being released. */
	public void setResource(SLResData resource, int resourceId) {
		this.resource = resource;
		this.resourceId = resourceId;
	}
}
