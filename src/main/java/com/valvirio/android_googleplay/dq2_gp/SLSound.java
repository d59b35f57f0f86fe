/*
 * Static front end to the native dq2_SLSound library. registerSound stores an SLSoundCtrl in one
 * of 1024 slots keyed by sound id. playOnChannel loads that control's data when needed, hands the
 * bytes to the native side, starts a sound on one of 8 channels and records which slot each
 * channel plays. updateChannels polls busy channels and stops any whose native sound has ended;
 * stopChannel then frees that slot's native data. initialize must run before playback, because
 * until then channelSound holds 0, which reads as slot 0 playing.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class SLSound {

	/**
	 * Both arrays are indexed by sound id; a dataHandles entry of 0 means no native data is
	 * loaded.
	 */
	private static SLSoundCtrl[] controls = new SLSoundCtrl[1024];
	private static int[] dataHandles = new int[1024];
	private static int playingCount;

	/**
	 * Per channel: channelSound holds the playing slot or -1, soundHandles the native sound, and
	 * channelVolume the last volume set.
	 */
	private static int[] channelSound = new int[8];
	private static int[] soundHandles = new int[8];
	private static float[] channelVolume = new float[8];

	static {
		System.loadLibrary( "dq2_SLSound" );
	}

	private static native void SdSoundSystem_AudioInitialize();

	private static native void SdSoundSystem_StopAllSounds(int flg);

	private static native int SdSoundSystem_Suspend();
	private static native int SdSoundSystem_Resume();

	private static native void SdSoundSystem_Terminate();

	private static native int SdSoundSystem_AddData(byte[] data);
	private static native int SdSoundSystem_RemoveDataSync(int soundHandle, int flg);

	private static native int SdSoundSystem_CreateSound(int soundHandle, int flg);

	private static native int SdSoundSystem_SoundCtrl_Start(int soundHandle, int flg);
	private static native void SdSoundSystem_SoundCtrl_Stop(int soundHandle, int flg);
	private static native void SdSoundSystem_SoundCtrl_SetPause(int soundHandle, int isPause, int flg);
	private static native void SdSoundSystem_SoundCtrl_SetVolume(int soundHandle, float vol, int flg);
	private static native float SdSoundSystem_SoundCtrl_GetVolume(int soundHandle);
	private static native int SdSoundSystem_SoundCtrl_IsExist(int soundHandle);

	/**
	 * Each control's update runs before the existence check, once per busy channel per call.
	 */
	public static void updateChannels() {
		for ( int ii = 0; ii< 8; ++ii ) {
			if ( channelSound[ii] != -1 ) {

				// 最後まで再生済みかチェック
				controls[channelSound[ii]].update();
				if ( SdSoundSystem_SoundCtrl_IsExist( soundHandles[ii] ) == 0 ) {
					stopChannel(ii);
				}
			}
		}
	}

	public static void stopFirstChannel() {
		stopChannel( 0 );
	}

	public static void releaseAll() {
		for ( int ii = 0; ii < 1024; ++ii ) {
			if ( controls[ii] != null ) {
				controls[ii].setData(null);

				if (controls[ii] != null) {
					SLFunc.consume( controls[ii] );
					controls[ii] = null;
				}
			}
		}

		playingCount = 0;
	}

	public static void resume() {
		SdSoundSystem_Resume();
	}

	public static void suspend() {
		SdSoundSystem_Suspend();
	}

	/**
	 * The slot index is read from channelSound several times, so the channel is marked free (-1)
	 * only at the end. Clearing flag 256 makes the control's isPlaying return false.
	 */
	public static void stopChannel(final int channel) {

		if ( channelSound[channel] != -1 ) {
			SdSoundSystem_SoundCtrl_Stop( soundHandles[channel], 0 );
			soundHandles[channel] = 0;

			controls[channelSound[channel]].flags.removeFlags( 256 );

			// サウンドデータはもう再生しないので開放
			if ( dataHandles[channelSound[channel]] != 0 ) {
				SdSoundSystem_RemoveDataSync( dataHandles[channelSound[channel]], 1 );
				dataHandles[channelSound[channel]] = 0;
			}

			channelSound[channel] = -1;
		}
	}

	/**
	 * Native sounds are stopped before their data is removed. Native shutdown happens before
	 * releaseAll detaches and consumes the controls.
	 */
	public static void terminate() {

		SdSoundSystem_StopAllSounds(0);

		// 全てのチャンネルを初期化
		for ( int ii = 0; ii < 8; ++ii ) {
			channelSound[ii] = -1;
		}

		// 全てのデータサウンドを削除
		for ( int ii = 0; ii< 1024; ++ii ) {
			if ( dataHandles[ii] != 0 ) {
				SdSoundSystem_RemoveDataSync( dataHandles[ii], 1 );
			}
		}

		SdSoundSystem_Terminate();
		releaseAll();
	}

	public static void setChannelPaused(int channel, final boolean paused) {
		if ( channelSound[channel] != -1 ) {
			SdSoundSystem_SoundCtrl_SetPause( soundHandles[channel], paused ? 1 : 0, 0 );
		}
	}

	/**
	 * Clamps to 0..1, so 1.5 is stored as 1.0. The native call is made only when the value
	 * changes. The stored value is also applied to the next sound started on the channel.
	 */
	public static void setChannelVolume(int channel, float volume) {
		float prevVolume = channelVolume[channel];

		volume = SLMath.clamp( 0.0f, 1.0f, volume );
		if ( prevVolume != volume) {
			channelVolume[channel] = volume;
			SdSoundSystem_SoundCtrl_SetVolume( soundHandles[channel], volume, 0 );
		}
	}

	/**
	 * Ids out of range or with an empty slot are ignored. Channels playing the slot are stopped
	 * first, so their native data is freed before the control is released.
	 */
	public static void unregisterSound(final int soundId) {
		if ( soundId >= 0 && soundId < 1024 ) {
			if ( controls[soundId] != null ) {
				for ( int ii = 0; ii < 8; ++ii ) {
					if ( channelSound[ii] == soundId ) {
						stopChannel(ii);
					}
				}

				controls[soundId].setData(null);

				if (controls[soundId] != null) {
					SLFunc.consume( controls[soundId] );
					controls[soundId] = null;
				}

				--playingCount;
			}

		}
	}

	public static void initialize() {

		for ( int ii = 0; ii < 8; ++ii ) {
			channelSound[ii] = -1;
			channelVolume[ii] = 0.0f;
			soundHandles[ii] = 0;
		}

		for (int ii = 0; ii < 1024; ++ii) {
			controls[ii] = null;
			dataHandles[ii] = 0;
		}

		playingCount = 0;

		SLSound.SdSoundSystem_AudioInitialize();
	}

	/**
	 * The channel must be 0 to 7. It returns null when the id is invalid, the slot is empty, the
	 * data cannot be loaded, or the native sound cannot be created.
	 */
	public static SLSoundCtrl playOnChannel(int soundId, int channel, float volume, float pan) {

		SLSoundCtrl soundCtrl = null;
		if ( soundId >= 0 && soundId < 1024 && controls[soundId] != null ) {
			if ( channelSound[channel] != -1 ) {
				stopChannel(channel);
			}

			SLSoundCtrl ctrl;
			SLSoundData data;

			ctrl = controls[soundId];
			data = ctrl.getData();

			// init is true when the binary already has a buffer or the load succeeds; the bytes
			// are then passed to the native side and resetText is called on the data.
			if ( data.init() == true ) {
				SLBinary binary = data.getBinary();

				dataHandles[soundId] = SdSoundSystem_AddData( binary.getBuffer() );

				data.resetText();
			}

			if ( dataHandles[soundId] != 0 ) {
				soundHandles[channel] = SdSoundSystem_CreateSound( dataHandles[soundId], 0 );

				if ( soundHandles[channel] != 0 ) {
					SdSoundSystem_SoundCtrl_Start( soundHandles[channel], 0 );
					SdSoundSystem_SoundCtrl_SetVolume( soundHandles[channel], channelVolume[channel], 0 );

					// 257 sets bits 256 and 1, and bit 256 is the one isPlaying reads. Storing the
					// channel in soundId lets SLSoundCtrl.stop and applyVolume reach this channel.
					ctrl.flags.addFlags( 257 );
					ctrl.soundId = channel;
					channelSound[channel] = soundId;
					soundCtrl = ctrl;
				} else {
					// If no native sound could be created, the data is removed again so the slot
					// is reloaded on the next play.
					SdSoundSystem_RemoveDataSync( dataHandles[soundId], 1 );
					dataHandles[soundId] = 0;
				}
			}
		}

		return soundCtrl;
	}

	public static SLSoundCtrl play(int soundId, int channel, float volume) {
		return SLSound.playOnChannel( soundId, channel, volume, 0.0f );
	}

	/**
	 * Returns the registration count before the increment: 0 for the first sound, 1 for the
	 * second, and so on. It returns -1 when the id is out of range, 1024 sounds are registered, or
	 * the slot is taken, and in that case soundData is not stored.
	 */
	public static int registerSound(final int soundId, SLSoundData soundData, final boolean looping, final boolean paused) {
		int state = -1;

		if ( soundId >= 0 && soundId < 1024 && playingCount < 1024 ) {
			if ( controls[soundId] == null ) {
				SLSoundCtrl sc;

				state = playingCount;
				++playingCount;
				sc = new SLSoundCtrl();

				sc.setData( soundData );
				sc.setLooping( looping );
				sc.setPaused( paused );
				sc.setSlot(soundId);

				controls[soundId] = sc;
			}
		}

		return state;
	}

	public static void pause(int channel, boolean paused) {
		setChannelPaused(channel, paused);
	}

	public static void stop(int channel) {
		stopChannel(channel);
	}
}
