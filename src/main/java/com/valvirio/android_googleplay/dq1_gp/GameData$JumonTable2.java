package com.valvirio.android_googleplay.dq1_gp;

/**
 * A spell's texts from string.bin: name and three description lines.
 */
class GameData$JumonTable2 {
    public String name;
    public String[] descriptions = new String[3];
    public String[] description = descriptions;
    public String[] lines = descriptions;
}
