package com.valvirio.android_googleplay.dq1_gp;

/**
 * A character placed on a map: its image, position and facing, movement flags (16: stands still
 * and hidden from wandering), and type, whose bits 16 to 19 pick talk (0) or script (1) and whose
 * low 16 bits pick the entry.
 */
class GameData$MapPuppet {
    public int imageType;
    public int x;
    public int y;
    public int direction;
    public int flags;
    public int type;

    public GameData$MapPuppet(int imageType, int x, int y, int direction, int flags, int type) {
        this.imageType = imageType;
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.flags = flags;
        this.type = type;
    }
}
