package com.valvirio.android_googleplay.dq1_gp;

/**
 * Everything placed on one map, with the count of each kind.
 */
class GameData$MapDataTable {
    public GameData$MapLink[] warps;
    public int warpCount;
    public GameData$MapPuppet[] puppets;
    public int puppetCount;
    public GameData$PosEvent[] events;
    public int eventCount;
    public GameData$TreasureBox[] chests;
    public int chestCount;
    public GameData$Door[] doors;
    public int doorCount;
}
