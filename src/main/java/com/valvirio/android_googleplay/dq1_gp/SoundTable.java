/*
 * Lists the sound entries, each a file name and byte array, that Sound loads by id into a channel
 * player or the pending-request player, passing both to Sead.load along with the asset manager.
 * The array is built first. The static block then runs once at class initialization and replaces
 * two entries' data, which works because FileInfo's fields are not final.
 */
package com.valvirio.android_googleplay.dq1_gp;

public class SoundTable {    
    /**
     * Sixty-three entries, ids 0 to 62. The index is the id Sound passes in: either a pending
     * request id directly or a value read from GameData.soundChannelTable. An id outside that
     * range throws ArrayIndexOutOfBoundsException when Sound reads entries[n].
     */
    public static final SoundTable$FileInfo[] entries = new SoundTable$FileInfo[]{
        new SoundTable$FileInfo("",  new byte[] {}),  // 00.
        new SoundTable$FileInfo("",  new byte[] {}),  // 01.
        new SoundTable$FileInfo("",  new byte[] {}),  // 02.
        new SoundTable$FileInfo("",  new byte[] {}),  // 03.
        new SoundTable$FileInfo("",  new byte[] {}),  // 04.
        new SoundTable$FileInfo("",  new byte[] {}),  // 05.
        new SoundTable$FileInfo("",  new byte[] {}),  // 06.
        new SoundTable$FileInfo("",  new byte[] {}),  // 07.
        new SoundTable$FileInfo("",  new byte[] {}),  // 08.
        new SoundTable$FileInfo("",  new byte[] {}),  // 09.
        new SoundTable$FileInfo("",  new byte[] {}),  // 10.
        new SoundTable$FileInfo("",  new byte[] {}),  // 11.
        new SoundTable$FileInfo("",  new byte[] {}),  // 12.
        new SoundTable$FileInfo("",  new byte[] {}),  // 13.
        new SoundTable$FileInfo("",  new byte[] {}),  // 14.
        new SoundTable$FileInfo("",  new byte[] {}),  // 15.
        new SoundTable$FileInfo("",  new byte[] {}),  // 16.
        new SoundTable$FileInfo("",  new byte[] {}),  // 17.
        new SoundTable$FileInfo("",  new byte[] {}),  // 18.
        new SoundTable$FileInfo("",  new byte[] {}),  // 19.
        new SoundTable$FileInfo("",  new byte[] {}),  // 20.
        new SoundTable$FileInfo("",  new byte[] {}),  // 21.
        new SoundTable$FileInfo("",  new byte[] {}),  // 22.
        new SoundTable$FileInfo("",  new byte[] {}),  // 23.
        new SoundTable$FileInfo("",  new byte[] {}),  // 24.
        new SoundTable$FileInfo("",  new byte[] {}),  // 25.
        new SoundTable$FileInfo("",  new byte[] {}),  // 26.
        new SoundTable$FileInfo("",  new byte[] {}),  // 27.
        new SoundTable$FileInfo("",  new byte[] {}),  // 28.
        new SoundTable$FileInfo("",  new byte[] {}),  // 29.
        new SoundTable$FileInfo("",  new byte[] {}),  // 30.
        new SoundTable$FileInfo("",  new byte[] {}),  // 31.
        new SoundTable$FileInfo("",  new byte[] {}),  // 32.
        new SoundTable$FileInfo("",  new byte[] {}),  // 33.
        new SoundTable$FileInfo("",  new byte[] {}),  // 34.
        new SoundTable$FileInfo("",  new byte[] {}),  // 35.
        new SoundTable$FileInfo("",  new byte[] {}),  // 36.
        new SoundTable$FileInfo("",  new byte[] {}),  // 37.
        new SoundTable$FileInfo("",  new byte[] {}),  // 38.
        new SoundTable$FileInfo("",  new byte[] {}),  // 39.
        new SoundTable$FileInfo("",  new byte[] {}),  // 40.
        new SoundTable$FileInfo("",  new byte[] {}),  // 41.
        new SoundTable$FileInfo("",  new byte[] {}),  // 42.
        new SoundTable$FileInfo("",  new byte[] {}),  // 43.
        new SoundTable$FileInfo("",  new byte[] {}),  // 44.
        new SoundTable$FileInfo("",  new byte[] {}),  // 45.
        new SoundTable$FileInfo("",  new byte[] {}),  // 46.
        new SoundTable$FileInfo("",  new byte[] {}),  // 47.
        new SoundTable$FileInfo("",  new byte[] {}),  // 48.
        new SoundTable$FileInfo("",  new byte[] {}),  // 49.
        new SoundTable$FileInfo("",  new byte[] {}),  // 50.
        new SoundTable$FileInfo("",  new byte[] {}),  // 51.
        new SoundTable$FileInfo("",  new byte[] {}),  // 52.
        new SoundTable$FileInfo("",  new byte[] {}),  // 53.
        new SoundTable$FileInfo("",  new byte[] {}),  // 54.
        new SoundTable$FileInfo("",  new byte[] {}),  // 55.
        new SoundTable$FileInfo("",  new byte[] {}),  // 56.
        new SoundTable$FileInfo("",  new byte[] {}),  // 57.
        new SoundTable$FileInfo("",  new byte[] {}),  // 58.
        new SoundTable$FileInfo("",  new byte[] {}),  // 59.
        new SoundTable$FileInfo("",  new byte[] {}),  // 60.
        new SoundTable$FileInfo("",  new byte[] {}),  // 61.
        new SoundTable$FileInfo("",  new byte[] {})   // 62.
    };

    // The title's music (18) and the adventure log's (17) are a minute of silence (16-bit stereo at 44.1 kHz), not
    // empty: the title replays the credits once both have ended, so an empty one left its menu a second to be used.
    static {
        // The chained assignment stores one array in both entries, so they share it and a write to
        // one shows in the other. Its size is 60 × 176,400 = 10,584,000 bytes, where 176,400 is
        // 44,100 samples per second × 2 channels × 2 bytes. A new byte array starts zero-filled
        // under Java rules, and this one stays referenced from entries while the class is loaded.
        entries[17].data = entries[18].data = new byte[60 * 176400];
    }
}
