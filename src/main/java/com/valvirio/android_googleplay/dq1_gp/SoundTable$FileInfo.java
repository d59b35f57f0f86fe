/*
 * Holds one sound entry's file name and bytes; both fields stay writable after construction.
 */
package com.valvirio.android_googleplay.dq1_gp;

public class SoundTable$FileInfo {
    public String fileName;
    public byte[] data;
    
    public SoundTable$FileInfo(final String fileName, final byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }
}
