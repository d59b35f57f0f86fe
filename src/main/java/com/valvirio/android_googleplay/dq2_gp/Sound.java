package com.valvirio.android_googleplay.dq2_gp;

/**
 * The game's music and sound effects over SLSound's eight channels. Sound n is GameData.soundNames[n]
 * read from the data archive and registered in SLSound slot n. Channel 0 plays music, channel 1
 * jingles, channels 2 to 7 effects.
 */
public class Sound {
	public static final int CHANNELS = 8;

	/** Volume (0 to 100) per sound, and per kind: 0 music, 1 effects. */
	public static int[] soundVolumes = new int[GameData.soundNames.length];
	public static int[] trackVolumes = soundVolumes;
	public static int[] slotVolumes = {100, 100};
	public static int[] categoryVolumes = slotVolumes;

	public Sound$SoundData[] channels = new Sound$SoundData[CHANNELS];
	public Sound$SoundData[] tracks = channels;
	public SLSoundCtrl[] players = new SLSoundCtrl[CHANNELS];
	public SLSoundCtrl[] streams = players;
	public SLSoundCtrl[] savedPlayers = new SLSoundCtrl[1];
	public int[] savedBgms = new int[1];
	public int[] nextBgm = {-1};
	public int[] activeVolumes = new int[1];
	public int bgmChannel = 0;
	public int currentChannel = 0;
	public int currentBgm = -1;
	/** The music channel. */
	public int current = 0;
	public int muteState;
	public Dq2 game;

	public Sound() {
		java.util.Arrays.fill(soundVolumes, 100);
		for (int i = 0; i < CHANNELS; i++) {
			channels[i] = new Sound$SoundData(this);
			channels[i].player = new SLSoundCtrl();  // a channel always has a control; the music code asks it
		}
	}

	public void setup(Dq2 game) {
		this.game = game;
		for (Sound$SoundData channel : channels) {
			channel.attach(game);
		}
	}

	/** Registers every sound the archive holds, loaded when first played; a missing one stays silent. */
	public void start() {
		SLResData archive = game.assets != null ? game.assets : game.resData;
		for (int i = 0; archive != null && i < GameData.soundNames.length; i++) {
			int entry = archive.nameList.indexOf(GameData.soundNames[i]);
			if (entry >= 0) {
				SLSoundData data = new SLSoundData();
				data.setResource(archive, entry);
				SLSound.registerSound(i, data, false, false);
			}
		}
	}

	public void beginFrame() {
	}

	/** Frees the record of a channel whose sound has ended. */
	public void endFrame() {
		for (int i = 0; i < CHANNELS; i++) {
			if (players[i] != null && !players[i].isPlaying()) {
				players[i] = null;
				channels[i].playState = 0;
				if (i == bgmChannel) currentBgm = -1;
			}
		}
	}

	/** Starts sound id on a channel at the sound's and the kind's volume. */
	public void play(int id, int channel, boolean music) {
		players[channel] = SLSound.play(id, channel, 1.0F);
		Sound$SoundData record = channels[channel];
		record.player = players[channel] != null ? players[channel] : new SLSoundCtrl(); // a sound the archive lacks is silent; its channel keeps a control
		record.soundIndex = id;
		record.playState = 1;
		record.setVolume(100, music ? 0 : 1);
		if (music) currentBgm = id;
	}

	public void play(int id) {
		playBgm(id);
	}

	public void play(int id, int channel) {
		playSe(id, channel);
	}

	public void playBgm(int id) {
		play(id, bgmChannel, true);
	}

	public void changeBgm(int id) {
		if (currentBgm != id) playBgm(id);
	}

	public void playJingle(int id) {
		play(id, 1, true);
	}

	public void playSe(int id, int channel) {
		play(id, 2 + channel % (CHANNELS - 2), false);
	}

	public void playEffect(int id, int channel) {
		playSe(id, channel);
	}

	public void stopChannel(int channel) {
		SLSound.stopChannel(channel);
		players[channel] = null;
		channels[channel].playState = 0;
	}

	public void stopBgm() {
		stopChannel(bgmChannel);
		currentBgm = -1;
	}

	public void stop() {
		stopBgm();
	}

	public void stopSe() {
		for (int i = 2; i < CHANNELS; i++) {
			stopChannel(i);
		}
	}

	public void stopEffects() {
		stopSe();
	}

	public void stopAll() {
		for (int i = 0; i < CHANNELS; i++) {
			stopChannel(i);
		}
		currentBgm = -1;
	}

	public boolean isBgmPlaying() {
		return players[bgmChannel] != null && players[bgmChannel].isPlaying();
	}

	/** The channel playing sound id, or -1. */
	public int findPlaying(int id) {
		for (int i = 0; i < CHANNELS; i++) {
			if (players[i] != null && channels[i].soundIndex == id) return i;
		}
		return -1;
	}

	/** 1 while music id plays, -1 otherwise. */
	public int getBgmState(int id) {
		return currentBgm == id && isBgmPlaying() ? 1 : -1;
	}

	// ---- the field's music control: vehicles, map changes, walking pace

	/** The field walks on its own (a scripted walk): steps pause on each 16-px boundary. */
	public boolean autoWalk;
	private int fieldBgm = -1;

	/** Music for a vehicle or scene: kind 2 boarding, 3 leaving, plays music. */
	public void change(int music, int kind, int unused) {
		if (kind == 2) {
			fieldBgm = currentBgm;
			changeBgm(music);
		} else if (fieldBgm >= 0) {
			changeBgm(fieldBgm);
		}
	}

	/** After a map change: the map's music comes back. */
	public void refresh() {
		game.refreshMusic();
	}

	public void reset() {
		fieldBgm = -1;
		autoWalk = false;
	}

	public void playOnce(int id) {
		playSe(id, 0);
	}

	// ---- the battle's music calls
	public SLSoundCtrl[] buffers = players;
	public int[] bufferIds = new int[CHANNELS];
	public int[] loopIds = new int[CHANNELS];
	public int track;

	public void setLoop(int id) {
		loopIds[0] = id;
	}

	public void stop(int channel) {
		stopChannel(channel);
	}

	public int getStatus(int id) {
		return findPlaying(id);
	}

	public void setState(int id) {
		track = id;
	}

	public void play() {
		playBgm(track);
	}

	public void release() {
		stopAll();
	}

	public boolean isPlaying() {
		return isBgmPlaying();
	}
}
