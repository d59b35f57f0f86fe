package com.valvirio.android_googleplay.dq1_gp;

/**
 * A treasure box; id indexes GameData.boxOpened and treasureInfo.
 */
class GameData$TreasureBox {
    public int x;
    public int y;
    public int id;
    /** GameMain reads the id under this name. */
    public int flagIndex;

    public GameData$TreasureBox(int x, int y, int id) {
        this.x = x;
        this.y = y;
        this.id = id;
        this.flagIndex = id;
    }
}
