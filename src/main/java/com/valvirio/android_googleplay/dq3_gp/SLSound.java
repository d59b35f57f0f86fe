/*
 * Static front end to a native sound system loaded from the dq3_SLSound library. Sounds are
 * registered by id (0 to 1023) as SLSoundCtrl records. playSound loads a sound's bytes, hands them
 * to the native side, and creates and starts a native sound on one of eight channels; stopChannel
 * undoes all of that. update polls each busy channel and frees it once its native sound no longer
 * exists. init must run before use, and terminate shuts the native system down and drops all
 * records.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLSound
{
  private static int count = 0;
  /**
   * Indexed by sound id; null marks an unregistered id.
   */
  private static SLSoundCtrl[] controls = new SLSoundCtrl[1024];
  /**
   * The sound id playing on each channel, or -1 when the channel is free.
   */
  private static int[] channelSoundIds = new int[8];
  private static float[] channelVolumes = new float[8];
  /**
   * Native handle of each sound's data, 0 when none is held; it is added on each play and removed
   * when the channel stops.
   */
  private static int[] nativeDataIds = new int[1024];
  private static int[] nativeSoundIds = new int[8];

  static {
    System.loadLibrary("dq3_SLSound");
  }

  private static native int SdSoundSystem_SoundCtrl_IsExist(int sound);

  private static native void SdSoundSystem_StopAllSounds(int mode);

  private static native void SdSoundSystem_AudioInitialize();

  private static native int SdSoundSystem_CreateSound(int dataId, int mode);

  private static native void SdSoundSystem_SoundCtrl_SetPause(int sound, int paused, int mode);

  private static native int SdSoundSystem_RemoveDataSync(int dataId, int mode);

  private static native void SdSoundSystem_SoundCtrl_SetVolume(int sound, float volume, int mode);

  private static native void SdSoundSystem_SoundCtrl_Stop(int sound, int mode);

  private static native int SdSoundSystem_Suspend();

  private static native int SdSoundSystem_AddData(byte[] data);

  private static native void SdSoundSystem_Terminate();

  private static native int SdSoundSystem_Resume();

  private static native int SdSoundSystem_SoundCtrl_Start(int sound, int mode);

  private static native float SdSoundSystem_SoundCtrl_GetVolume(int sound);

  public static int registerSound(int soundId, SLSoundData soundData, boolean looping, boolean paused) {
    // Returns -1 for an id outside 0 to 1023, once 1024 registrations exist, or when the id is
    // already taken; otherwise it returns the registration count before this call, not the sound
    // id.
    if ((soundId < 0) || (soundId >= 1024))
      return -1;
    if (count >= 1024)
      return -1;
    if (controls[soundId] != null)
      return -1;
    int i = count;
    count = (i + 1);
    SLSoundCtrl ctrl = new SLSoundCtrl();
    ctrl.setData(soundData);
    ctrl.setLooping(looping);
    ctrl.setPaused(paused);
    ctrl.setSoundId(soundId);
    controls[soundId] = ctrl;
    return i;
  }

  public static SLSoundCtrl playSound(int soundId, int channel, float volume, float pan) {
    if ((soundId < 0) || (soundId >= 1024))
      return null;
    if (controls[soundId] == null)
      return null;
    // channel must lie in 0 to 7, and any sound already on that channel is stopped first.
    if (channelSoundIds[channel] != -1)
      stopChannel(channel);
    SLSoundCtrl ctrl = controls[soundId];
    SLSoundData soundData = ctrl.getData();
    // When the bytes load, they are passed to the native side, and then unload is called on the
    // Java copy.
    if (soundData.init()) {
      SLBinary binary = soundData.getBinary();
      nativeDataIds[soundId] = SdSoundSystem_AddData(binary.getBuffer());
      soundData.unload();
    }
    // If loading failed and no earlier handle exists, nothing plays and null is returned.
    if (nativeDataIds[soundId] == 0)
      return null;
    int i = SdSoundSystem_CreateSound(nativeDataIds[soundId], 0);
    nativeSoundIds[channel] = i;
    if (i != 0) {
      SdSoundSystem_SoundCtrl_Start(i, 0);
      // The stored channel volume is applied, and init sets it to 0 until setChannelVolume raises
      // it.
      SdSoundSystem_SoundCtrl_SetVolume(i, channelVolumes[channel], 0);
      // 257 sets bit 256, which isPlaying reads, together with bit 1.
      ctrl.flags.addBits(257);
      ctrl.channel = channel;
      channelSoundIds[channel] = soundId;
    } else {
      // If the native sound cannot be created, its data is removed again and null is returned.
      SdSoundSystem_RemoveDataSync(nativeDataIds[soundId], 1);
      nativeDataIds[soundId] = 0;
      ctrl = null;
    }
    return ctrl;
  }

  public static void init()
  {
    for (int i = 0; i < 8; i++) {
      channelSoundIds[i] = -1;
      channelVolumes[i] = 0.0F;
      nativeSoundIds[i] = 0;
    }

    for (int i = 0; i < 1024; i++) {
      controls[i] = null;
      nativeDataIds[i] = 0;
    }

    count = 0;
    SdSoundSystem_AudioInitialize();
  }

  public static void stopChannel(int channel)
  {
    if (channelSoundIds[channel] == -1)
      return;
    SdSoundSystem_SoundCtrl_Stop(nativeSoundIds[channel], 0);
    nativeSoundIds[channel] = 0;
    // The playing bit is cleared and the data handle removed, since playSound adds the data anew.
    controls[channelSoundIds[channel]].flags.removeBits(256);
    if (nativeDataIds[channelSoundIds[channel]] != 0) {
      SdSoundSystem_RemoveDataSync(nativeDataIds[channelSoundIds[channel]], 1);
      nativeDataIds[channelSoundIds[channel]] = 0;
    }
    channelSoundIds[channel] = -1;
  }

  public static void setChannelVolume(int channel, float volume)
  {
    // The volume goes through SLMath.clamp with bounds 0 and 1; an unchanged value makes no native
    // call.
    volume = SLMath.clamp(0.0F, 1.0F, volume);
    if (channelVolumes[channel] == volume)
      return;
    channelVolumes[channel] = volume;
    SdSoundSystem_SoundCtrl_SetVolume(nativeSoundIds[channel], channelVolumes[channel], 0);
  }

  public static void setChannelPaused(int channel, boolean paused) {
    if (channelSoundIds[channel] == -1)
      return;
    SdSoundSystem_SoundCtrl_SetPause(nativeSoundIds[channel], paused ? 1 : 0, 0);
  }

  public static void terminate()
  {
    SdSoundSystem_StopAllSounds(0);

    for (int i = 0; i < 8; i++) {
      channelSoundIds[i] = -1;
    }

    for (int i = 0; i < 1024; i++) {
      if (nativeDataIds[i] != 0) {
        SdSoundSystem_RemoveDataSync(nativeDataIds[i], 1);
      }

    }

    // The native side shuts down before releaseAll drops the Java records.
    SdSoundSystem_Terminate();
    releaseAll();
  }

  public static void pauseAll()
  {
    SdSoundSystem_Suspend();
  }

  public static void resumeAll()
  {
    SdSoundSystem_Resume();
  }

  public static void releaseAll()
  {

	 int i = 0;
    for (i = 0; i < 1024; i++)
      if (controls[i] != null) {
        // The data is detached before the control itself is released.
        controls[i].setData(null);
        if (controls[i] != null) {
        	SLFunc.release(controls[i]);
          controls[i] = null;
        }
      }
    count = 0;
  }

  public static void update() {
    for (int i = 0; i < 8; i++)
      if (channelSoundIds[i] != -1) {
        // clearText has an empty body in SLSoundCtrl.
        controls[channelSoundIds[i]].clearText();

        // the channel is released once its sound has finished
        if (SdSoundSystem_SoundCtrl_IsExist(nativeSoundIds[i]) == 0)
    	{
          stopChannel(i);
        }
      }
  }
}
