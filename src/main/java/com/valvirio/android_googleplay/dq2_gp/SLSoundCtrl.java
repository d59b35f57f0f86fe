/*
 * Per-sound state used by SLSound: the data to play, loop and pause bits, and in soundId the
 * channel that SLSound.playOnChannel last started it on. stop and applyVolume forward to SLSound
 * using that channel number. isPlaying reads bit 256, which playOnChannel sets and stopChannel
 * clears.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class SLSoundCtrl extends SLObject {

	// 構造体変数
	public SLBit	flags = new SLBit();

	// [ private変数 ]
	private int		slot;
	private SLSoundData	data;
	private float		currentVolume, lastVolume;

	// [ public変数 ]
	public int		soundId;

	// [ public関数 ]

	public SLSoundData getData() {
		return data;
 	}

	public void setData(SLSoundData data) {
		if ( this.data != data ) this.data = data;
 	}

	// スロット番号を設定します
	public void setSlot( int slot ) {
		this.slot = slot;
	}

	// 初期化
	public void init() {
		if ( data != null ) {
			data.resetText();
		}
	}

	// ループ(無限再生)
	public void setLooping(boolean looping) {
		flags.update( 16, looping );
	}

	// ポーズ
	public void setPaused(boolean paused) {
		// Only records bit 4096; SLSound.setChannelPaused is what pauses the native sound.
		if ( flags.hasFlags( 4096 ) != paused ) {
			flags.update( 4096, paused );
		}
	}


	// 停止
	public void stop() {
		SLSound.stopChannel( this.soundId );
	}

	// ボリューム設定
	protected void applyVolume( final float volume ) {
		SLSound.setChannelVolume( this.soundId, volume / 100.0f );

		currentVolume = volume;
	}

	// ボリューム設定
	public void setVolume( final float volume ) {
		applyVolume( volume );

		lastVolume = currentVolume;
	}

	public void update() {
	}

	// 再生中かどうか
	public boolean isPlaying() {
		return flags.hasFlags( 256 );
	}

	// コンストラクタ
	public SLSoundCtrl() {
		clearSoundCtrl();
	}

	// リセット
	private void clearSoundCtrl() {
		data = null;
		slot = -1;
		soundId = 0;
		flags.setBits( 0 );
		currentVolume = 100.f;
		lastVolume = currentVolume;
	}

}
