package com.valvirio.android_googleplay.dq1_gp;

/**
 * A spell's rules: flags (1 usable on the field, 2 in battle), the level that learns it and its
 * MP cost.
 */
class GameData$JumonTable {
    public int flags;
    public int level;
    public int mpCost;

    public GameData$JumonTable(int flags, int level, int mpCost) {
        this.flags = flags;
        this.level = level;
        this.mpCost = mpCost;
    }
}
