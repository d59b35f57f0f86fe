/*
 * Drives sound playback through Sead players: three channel players ranked by index, plus one
 * player for a single pending request. Callers queue channel work with queueSound or playSound,
 * and fill the one pending slot by priority with requestSound. Queued requests play only when
 * update() runs, which serves the channels first and then the pending request. The static
 * initialize, suspend, resume and end calls drive the engine. Through the last constructed
 * instance, they also track suspended time so that play-time queries leave it out. The short
 * methods near the end forward to a few core methods.
 */
package com.valvirio.android_googleplay.dq1_gp;

import android.content.res.AssetManager;

import com.valvirio.android_googleplay.sead.Sead;

public class Sound extends SLObject {
    private int[] pendingRequest;  // 0: requested soundId; 1: request priority
    private int[][] channelRequest;  // per channel: 0: sound id, 1: play flag, 2: fade-in flag
    /**
     * Index of the sound-table entry loaded on each channel, or -1 after reset() or after
     * updateChannels stops that channel; updateChannels compares it to choose between resuming and
     * reloading.
     */
    private int[] channelSound;
    private Sead[] channelPlayers;
    /**
     * Plays only the pending request from requestSound, at effectVolume; isSePlaying reports on
     * this player.
     */
    private Sead bgmPlayer;
    /**
     * Milliseconds of suspension subtracted from each channel's elapsed time; set to 0 when a
     * sound is loaded and increased by onResume.
     */
    private long[] channelPausedTime;
    /**
     * Wall-clock milliseconds when each channel's current sound was loaded and started.
     */
    private long[] channelStartTime;
    /**
     * True from a channel's load until findPlayingChannel first sees its player exist; until then
     * the channel still counts as holding the sound.
     */
    private boolean[] channelActive;
    /**
     * Last constructed Sound; the static suspend and resume forward to it, and release clears it.
     */
    private static Sound instance;
    private int masterVolume;
    private int effectVolume;
    private int requestedSound;
    private AssetManager assets;
    /**
     * Wall-clock milliseconds at suspend(), or -1 while not suspended; shared by every instance.
     */
    private static long pauseStartTime = -1L;
    /**
     * Percent multipliers: slot 0 for channel volumes, slot 1 for the pending-request volume.
     */
    private int[] volumeScale;
    private int[] soundVolumes;
    
    public Sound() {
        this.channelSound = new int[3];
        this.pendingRequest = new int[2];
        this.channelRequest = new int[3][3];
        this.channelPlayers = new Sead[3];
        this.channelStartTime = new long[3];
        this.channelPausedTime = new long[3];
        this.channelActive = new boolean[3];
        this.masterVolume = 50;
        this.effectVolume = 50;
        this.volumeScale = new int[] { 100, 100 };
        this.soundVolumes = new int[] {};
        // Each sound's level, in percent, from the game's table.
        this.soundVolumes = new int[GameData.soundVolumes.length];
        for (int i = 0; i < this.soundVolumes.length; ++i) {
            this.soundVolumes[i] = (int) GameData.soundVolumes[i];
        }
        this.assets = SLFunc.getContext().getAssets();
        for (int i = 0; i < 3; ++i) {
            this.channelRequest[i][0] = -1;
        }
        this.pendingRequest[0] = -1;
        this.channelPlayers[0] = new Sead(3756032);
        this.channelPlayers[1] = new Sead(3121152);
        this.channelPlayers[2] = new Sead(262144);
        this.bgmPlayer = new Sead(19456);
        Sound.instance = this;
    }
    
    public static void initialize() {
        Sead.initEngine();
        Sound.pauseStartTime = -1L;
    }
    
    public static void suspend() {
        Sead.suspendEngine();
        // The stamp freezes getPlayTime at this moment, and onResume measures the suspended span
        // from it.
        Sound.pauseStartTime = System.currentTimeMillis();
        if (Sound.instance != null) {
            Sound.instance.onPause();
        }
    }
    
    public static void resume() {
        Sead.resumeEngine();
        if (Sound.instance != null) {
            Sound.instance.onResume();
        }
        // Cleared only after onResume has used it; clearing it first would make onResume skip the
        // paused-time shift.
        Sound.pauseStartTime = -1L;
    }
    
    public static void end() {
        Sead.terminateEngine();
        Sound.pauseStartTime = -1L;
    }
    
    /**
     * The id is cleared before loading, so each pending request plays at most once.
     */
    private void playPendingBgm() {
        final int n = this.pendingRequest[0];
        this.pendingRequest[0] = -1;
        if (n >= 0) {
            this.bgmPlayer.load(this.assets, "" + SoundTable.entries[n].fileName, SoundTable.entries[n].data);
            // Example: effectVolume 50, volumeScale[1] 100 and soundVolumes[n] 80 give
            // 50*100*80/10000 = 40; here the level is indexed by the request id itself, not
            // through GameData.soundChannelTable.
            this.bgmPlayer.play(this.effectVolume * this.volumeScale[1] * this.soundVolumes[n] / 10000);
        }
    }
    
    /**
     * Serves at most one channel request per call, scanning channels 0 to 2: the first channel
     * with a request is resumed or reloaded, and requests on higher channels are discarded while
     * those channels stop. Every request read is cleared first, so one that cannot play is
     * dropped, not retried.
     */
    private void updateChannels() {
        int i = 0;
        while (i < 3) {
            final int n = this.channelRequest[i][0];
            final boolean b = this.channelRequest[i][1] != 0;
            final boolean b2 = this.channelRequest[i][2] != 0;
            this.channelRequest[i][0] = -1;
            // A negative table entry for this channel is skipped like no request; queueSound
            // stores requests only on a channel whose entry is non-negative.
            if (n >= 0 && GameData.soundChannelTable[n][i] >= 0) {
                final int n2 = GameData.soundChannelTable[n][i];
                // With the play flag off the method returns at once: nothing loads, and higher
                // channels are neither cleared nor stopped.
                if (!b) {
                    return;
                }
                // The same entry is still loaded and only paused, so it resumes instead of
                // reloading, and channelStartTime is not reset.
                if (this.channelSound[i] == n2 && this.channelPlayers[i].isExist() && this.channelPlayers[i].isPaused()) {
                    if (b2) {
                        // Fade-in: resume at volume 0, then ask for the target level with a
                        // transition of 1000 instead of 0.
                        this.channelPlayers[i].setVolume(0, 0);
                        this.channelPlayers[i].resume();
                        this.channelPlayers[i].setVolume(this.masterVolume * this.volumeScale[0] * this.soundVolumes[n2] / 10000, 1000);
                        break;
                    }
                    this.channelPlayers[i].resume();
                    this.channelPlayers[i].setVolume(this.masterVolume * this.volumeScale[0] * this.soundVolumes[n2] / 10000, 0);
                    break;
                }
                else {
                    // fade out the playing channels before switching
                    boolean b3 = false;
                    for (int j = 0; j < i; ++j) {
                        if (this.channelSound[j] >= 0) {
                            this.channelPlayers[j].setVolume(0, 90);
                            b3 = true;
                        }
                    }
                    if (this.channelSound[i] >= 0) {
                        this.channelPlayers[i].setVolume(0, 90);
                        b3 = true;
                    }
                    // The 100 ms sleep blocks the caller so the 90 transition can run before load
                    // replaces the sound; it happens only if some channel was faded.
                    if (b3) {
                        try {
                            Thread.sleep(100L);
                        }
                        catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    this.channelPlayers[i].load(this.assets, "" + SoundTable.entries[n2].fileName, SoundTable.entries[n2].data);
                    this.channelPlayers[i].play(this.masterVolume * this.volumeScale[0] * this.soundVolumes[n2] / 10000);
                    // Timing restarts for the new sound; getPlayTime measures from here, with no
                    // paused time yet.
                    this.channelStartTime[i] = System.currentTimeMillis();
                    this.channelPausedTime[i] = 0L;
                    this.channelActive[i] = true;
                    this.channelSound[i] = n2;
                    // Lower channels stay paused, not stopped, and keep channelSound, so a later
                    // request for their sound takes the resume branch.
                    for (int k = 0; k < i; ++k) {
                        this.channelPlayers[k].pause();
                    }
                    break;
                }
            }
            else {
                ++i;
            }
        }
        // Reached after a handled request, where i is its channel, or after no request at all,
        // where i is 3 and nothing stops. Example: a request handled on channel 0 stops channels 1
        // and 2 and discards their requests.
        for (int l = i + 1; l < 3; ++l) {
            this.channelRequest[l][0] = -1;
            // Setting -1 forces a reload, not a resume, if the same sound is requested here later.
            this.channelSound[l] = -1;
            this.channelPlayers[l].stop();
        }
    }
    
    public int findChannel(final int n) {
        return this.findPlayingChannel(n, true);
    }
    
    /**
     * A negative id drops any pending request instead; the result is always 0.
     */
    public int requestSound(final int n, final int n2) {
        if (n < 0) {
            this.clearPending();
            return 0;
        }
        // Smaller priority numbers win: with 3 pending, a new request of 3 or 2 replaces it and
        // one of 5 is dropped.
        if (this.pendingRequest[0] < 0 || this.pendingRequest[1] >= n2) {
            this.pendingRequest[0] = n;
            this.pendingRequest[1] = n2;
            return 0;
        }
        return 0;
    }
    
    /**
     * Only the first channel with a non-negative table entry for n is checked; if that channel
     * holds another sound, the result is -1.
     */
    public int findPlayingChannel(final int n, final boolean b) {
        for (int i = 0; i < 3; ++i) {
            if (GameData.soundChannelTable[n][i] >= 0) {
                final int n2 = GameData.soundChannelTable[n][i];
                if (this.channelSound[i] == n2) {
                    // Once the player exists the active mark is cleared, and from then on only the
                    // player's state counts; with b false, a paused player yields -1.
                    if (this.channelPlayers[i].isExist()) {
                        this.channelActive[i] = false;
                        if (b || !this.channelPlayers[i].isPaused()) {
                            return i;
                        }
                    }
                    // When the player does not exist, the channel still counts only while the mark
                    // set at load has not been cleared by an earlier query.
                    if (this.channelActive[i]) {
                        return i;
                    }
                }
                return -1;
            }
        }
        return -1;
    }
    
    /**
     * Overwrites any request already on the chosen channel; b is the play flag and b2 the fade-in
     * flag. If no channel has an entry for n, nothing is stored. A negative id pauses all channels
     * at once; the result is always 0.
     */
    public int queueSound(final int n, final boolean b, final boolean b2) {
        if (n >= 0) {
            for (int i = 0; i < 3; ++i) {
                if (GameData.soundChannelTable[n][i] >= 0) {
                    this.channelRequest[i][0] = n;
                    this.channelRequest[i][1] = (b ? 1 : 0);
                    this.channelRequest[i][2] = (b2 ? 1 : 0);
                    break;
                }
            }
            return 0;
        }
        this.stopAll();
        return 0;
    }
    
    /**
     * Releases and nulls each player, so this object must not be used again; any later call that
     * touches a player throws NullPointerException.
     */
    @Override
    public void release() {
        for (int i = 0; i < 3; ++i) {
            this.channelPlayers[i].release();
            this.channelPlayers[i] = null;
        }
        this.bgmPlayer.release();
        this.bgmPlayer = null;
        Sound.instance = null;
    }
    
    /**
     * Gives -1 if the channel holds another sound; while suspended, the value stays frozen at the
     * suspend moment. Example: start 10,000, paused 2,000 and now 15,000 give 3,000.
     */
    public long getPlayTime(final int n) {
        long n2 = -1L;
        int i = 0;
        while (i < 3) {
            if (GameData.soundChannelTable[n][i] < 0) {
                ++i;
            }
            else {
                final int n3 = GameData.soundChannelTable[n][i];
                if (this.channelSound[i] == n3) {
                    // Locked with onResume, so the reading falls wholly before or after its shift
                    // of paused time.
                    synchronized (this) {
                        final long pauseStartTime = Sound.pauseStartTime;
                        if (pauseStartTime >= 0L) {
                            n2 = pauseStartTime - this.channelStartTime[i] - this.channelPausedTime[i];
                        } else {
                            n2 = System.currentTimeMillis() - this.channelStartTime[i] - this.channelPausedTime[i];
                        }
                    }
                }
                return n2;
            }
        }
        return n2;
    }
    
    public int playSound(final int n) {
        return this.queueSound(n, true, false);
    }
    
    /**
     * Applied at once, with a transition of 0, to each channel with a loaded sound, even a paused
     * one; the pending-request player is untouched.
     */
    public void setMasterVolume(final int masterVolume) {
        this.masterVolume = masterVolume;
        for (int i = 0; i < 3; ++i) {
            if (this.channelSound[i] >= 0) {
                this.channelPlayers[i].setVolume(this.masterVolume * this.volumeScale[0] * this.soundVolumes[this.channelSound[i]] / 10000, 0);
            }
        }
    }
    
    /**
     * Only stored: a sound already on the pending-request player keeps its level, and the next
     * request uses the new value.
     */
    public void setEffectVolume(final int effectVolume) {
        this.effectVolume = effectVolume;
    }
    
    public void onPause() {
    }
    
    /**
     * Adds the time since suspend() to every channel's paused total. Example: suspended at 20,000
     * and resumed at 23,000 adds 3,000 to each.
     */
    public void onResume() {
        synchronized (this) {
            final long pauseStartTime = Sound.pauseStartTime;
            if (pauseStartTime >= 0L) {
                // shift the play time of every channel by the paused duration
                final long n = System.currentTimeMillis() - pauseStartTime;
                for (int i = 0; i < 3; ++i) {
                    final long[] channelPausedTime = this.channelPausedTime;
                    final int n2 = i;
                    channelPausedTime[n2] += n;
                }
            }
        }
    }
    
    /**
     * After pausing and dropping the pending request, it forgets each channel's loaded sound, so
     * the next request for any sound reloads instead of resuming.
     */
    public void reset() {
        this.stopAndClear();
        for (int i = 0; i < 3; ++i) {
            this.channelRequest[i][0] = -1;
            this.channelSound[i] = -1;
        }
        this.pendingRequest[0] = -1;
        this.requestedSound = -1;
        Debug.trace();
    }
    
    public void onStart() {
    }
    
    /**
     * Channels come first; a channel switch can sleep 100 ms and delay the pending request by as
     * much, and an early return in updateChannels does not skip playPendingBgm.
     */
    public void update() {
        this.updateChannels();
        this.playPendingBgm();
    }
    
    /**
     * Scans down from channel 2, so the highest-index channel that exists and is not paused wins;
     * -1 if none.
     */
    public int getCurrentSound() {
        int n = -1;
        for (int i = 2; i >= 0; --i) {
            if (this.channelPlayers[i].isExist() && !this.channelPlayers[i].isPaused()) {
                n = this.channelSound[i];
                break;
            }
        }
        return n;
    }
    
    /**
     * Pauses instead of stopping and keeps channelSound, so queuing the same sound again resumes
     * it.
     */
    public void stopAll() {
        for (int i = 0; i < 3; ++i) {
            this.channelPlayers[i].pause();
        }
    }
    
    public boolean isSuspended() {
        return false;
    }
    
    public int getMasterVolume() {
        return this.masterVolume;
    }
    
    public int getEffectVolume() {
        return this.effectVolume;
    }
    
    /**
     * A sound already started on the pending-request player keeps playing.
     */
    public void clearPending() {
        this.requestedSound = -1;
        this.pendingRequest[0] = -1;
    }
    
    /* The names the screens call these under: effects and jingles, music, and the event's music ops. */
    public int playSe(final int n, final int n2) { return this.requestSound(n, n2); }

    /**
     * The two-argument form goes to the pending-request path; the one-argument play below goes to
     * a channel.
     */
    public int play(final int n, final int n2) { return this.requestSound(n, n2); }

    public int show(final int n, final int n2) { return this.requestSound(n, n2); }

    /**
     * Passes the play and fade-in flags through; the one-argument form plays without fade.
     */
    public int playBgm(final int n, final boolean b, final boolean b2) { return this.queueSound(n, b, b2); }

    public int setSelected(final int n, final boolean b, final boolean b2) { return this.queueSound(n, b, b2); }

    public int playBgm(final int n) { return this.playSound(n); }

    public int play(final int n) { return this.playSound(n); }

    public int playJingle(final int n) { return this.playSound(n); }

    public int select(final int n) { return this.playSound(n); }

    public int getStatus(final int n) { return this.findChannel(n); }

    public int findTrack(final int n) { return this.findChannel(n); }

    public int getPlaying(final int n) { return this.findChannel(n); }

    public int getJingleState(final int n) { return this.findChannel(n); }

    public int getBgmState(final int n) { return this.findChannel(n); }

    public int find(final int n) { return this.findChannel(n); }

    public int getChannel(final int n) { return this.findChannel(n); }

    /**
     * The only alias that lets the caller pick b; with false, a paused channel reports -1.
     */
    public int getBgmSlot(final int n, final boolean b) { return this.findPlayingChannel(n, b); }

    public long getPosition(final int n) { return this.getPlayTime(n); }

    public int getBgm() { return this.getCurrentSound(); }

    public int getSelected() { return this.getCurrentSound(); }

    public void setBgmVolume(final int n) { this.setMasterVolume(n); }

    public int getBgmVolume() { return this.getMasterVolume(); }

    public void setSeVolume(final int n) { this.setEffectVolume(n); }

    public int getSeVolume() { return this.getEffectVolume(); }

    /**
     * Pauses the channels only; the pending-request player keeps playing.
     */
    public void stopBgm() { this.stopAll(); }

    public void clearSelection() { this.stopAll(); }

    public void stopSe() { this.clearPending(); }

    /** True while a sound effect is still playing. */
    public boolean isSePlaying() { return this.bgmPlayer.isExist(); }

    public boolean isBusy() { return this.isSePlaying(); }

    public void stopAndClear() {
        this.stopAll();
        this.clearPending();
    }
}
