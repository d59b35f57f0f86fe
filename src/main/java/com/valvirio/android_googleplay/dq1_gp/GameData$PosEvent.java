package com.valvirio.android_googleplay.dq1_gp;

/**
 * An event cell. The low 4 bits of flags are the directions it answers to; 0x10/0x20 pay out,
 * 0x40 talks over a counter, 0x80 is a pickup and 0x100 needs the exact position. visible draws
 * a sparkle on it.
 */
class GameData$PosEvent {
    public int x;
    public int y;
    public int flags;
    public int id;
    /** GameMain reads the id as the counter-talk distance under this name. */
    public int param;
    public boolean visible;

    public GameData$PosEvent(int x, int y, int flags, int id, boolean visible) {
        this.x = x;
        this.y = y;
        this.flags = flags;
        this.id = id;
        this.param = id;
        this.visible = visible;
    }
}
