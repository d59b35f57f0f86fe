package com.valvirio.android_googleplay.dq1_gp;

/**
 * A monster's name from string.bin.
 */
class GameData$MonsterTable2 {
    public String name;
}
