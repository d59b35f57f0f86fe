package com.valvirio.android_googleplay.dq1_gp;

/**
 * A door cell. The low byte of flags plus 2 is its image frame; above 256 it never opens. id
 * indexes GameData.doorOpened.
 */
class GameData$Door {
    public int flags;
    public int x;
    public int y;
    public int id;

    public GameData$Door(int flags, int x, int y, int id) {
        this.flags = flags;
        this.x = x;
        this.y = y;
        this.id = id;
    }
}
