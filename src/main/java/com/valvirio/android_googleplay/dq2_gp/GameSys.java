/*
 * Static system helpers for the game. The memory limit comes from SLFunc.getAllocSize(65536) and
 * rand draws from SLFunc; the flag, volume, time and delay calls do nothing, and their queries
 * always return false.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class GameSys {
    //------------------------------
    // システム関連のユーティリティ
    //------------------------------

    //メモリ関連
    //メモリ確保サイズ
    static public int getMemoryLimit() {
        return SLFunc.getAllocSize( 65536 );
    }
    /**
     * The game argument is not used, so the result matches the no-argument form.
     */
    static public int getMemoryLimit(Dq2 game) {
        return SLFunc.getAllocSize( 65536 );
    }

    //以下は何もしない
    static public void setFlag( int id ) {
    }

    static public void setFlags( int id,int flag, int flag2 ) {
    }

    static public boolean isEnabled( int id, int value ) {
        return false;
    }

    static public void reset() {
    }

    static public int rand() {
        // Masks to the low 15 bits, giving a value from 0 to 32767.
        return SLFunc.randomInt() & 0x7fff;
    }

    static public void fadeVolume( int step ) {
    }

    static public void setTimeOffset( int offset ) {
    }

    static public boolean isHeld( int id, int value ) {
        return false;
    }

    static public void delay( int frames ) {
    }
}
