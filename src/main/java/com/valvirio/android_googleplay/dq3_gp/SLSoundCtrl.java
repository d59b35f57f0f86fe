/*
 * Per-sound record kept by SLSound: the data to play, its sound id, the channel it last played on
 * and a flag set. In the flags, bit 256 means playing, 16 means looping and 4096 means paused.
 * Pausing here only updates the flag; SLSound.setChannelPaused makes the native call.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLSoundCtrl extends SLObject {
	private float volume;
	private SLSoundData data;
	private int soundId;
	private float baseVolume;
	public int channel;
	public SLBit flags = new SLBit();
	
	private void clearState() {
		data = null;
		soundId = -1;
		channel = 0;
		flags.setBits(0);
		volume = 100.0F;
		baseVolume = volume;
	}
	public void setSoundId(int soundId) {
		this.soundId = soundId;
	}
	public void setData(SLSoundData soundData) {
		if (data != soundData){
			data = soundData;
		}
	}
	public void setLooping(boolean looping)
	{
		flags.updateBits(16, looping);
	}
	public boolean isPlaying() {
		return flags.hasBits(256);
	}
	public void clearText() {
	}
	public void setPaused(boolean paused)
	{
		// An unchanged paused state returns early.
		if (this.flags.hasBits(4096) == paused) {
			return;
		}
		this.flags.updateBits(4096, paused);
	}
	public SLSoundData getData() {
		return data;
	}
	public SLSoundCtrl() {
		clearState();
	}
}
