package com.valvirio.android_googleplay.dq1_gp;

/**
 * A map's settings: tileset type, sheet number, music and flags (1 dark, needs light; 8
 * dungeon).
 */
class GameData$MapTable {
    public int type;
    public int sheet;
    public int bgm;
    public int flags;
    /** Map reads the flags under this name. */
    public int attributes;

    public GameData$MapTable(int type, int sheet, int bgm, int flags) {
        this.type = type;
        this.sheet = sheet;
        this.bgm = bgm;
        this.flags = flags;
        this.attributes = flags;
    }
}
