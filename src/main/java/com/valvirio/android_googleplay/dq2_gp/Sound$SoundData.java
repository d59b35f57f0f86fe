package com.valvirio.android_googleplay.dq2_gp;

public class Sound$SoundData {

    final Sound owner;

    public SLSoundData[] dataSlots;

    public SLSoundCtrl[] controlSlots;

    public SLSoundData data;

    public SLSoundCtrl player;

    public int playState;

    public int volume;

    public int pan;

    public float speed;

    public int loopCount;

    public int startPosition;

    public boolean paused;

    public int soundIndex;

    public int pitch;

    public Dq2 game;

    public Sound$SoundData(Sound sound) {
        owner = sound;
        dataSlots = new SLSoundData[2];
        controlSlots = new SLSoundCtrl[2];
        data = null;
        player = null;
        dataSlots[0] = null;
        dataSlots[1] = null;
        controlSlots[0] = null;
        controlSlots[1] = null;
        game = null;
    }

    // Clamps the volume to 0..100, stores it and applies it to the sound control
    public int setVolume(int volume, int slot) {
        // Muting returns 0 without storing the volume. -1 means there is no sound control. attach
        // must be called before this, since game is read here.
        if (game.sound.muteState != 0) {
            return 0;
        }
        if (player == null) {
            return -1;
        }
        int wrappedVolume = volume < 0 ? 0 : volume;
        if (wrappedVolume > 100) {
            wrappedVolume = 100;
        }
        this.volume = wrappedVolume;
        // The three factors are multiplied and scaled by 0.0001. Volume 50, sound volume 80 and
        // slot volume 100 give 50 * 80 * 100 * 0.0001 = 40.
        float effectiveVolume = (wrappedVolume * Sound.soundVolumes[soundIndex] * Sound.slotVolumes[slot]) * 0.0001f;
        player.setVolume(effectiveVolume);
        return 0;
    }

    // Attaches the owning game instance
    public void attach(Dq2 owner) {
        game = owner;
    }

    // the sound id on this channel and the frames it still plays
    public int id;

    public int remaining;

    /** Records sound id on this channel at the kind's volume. */
    public void prepare(int id, int slot) {
        this.id = id;
        setVolume(this.volume, slot);
    }
}
