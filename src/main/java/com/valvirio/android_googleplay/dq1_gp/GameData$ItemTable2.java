package com.valvirio.android_googleplay.dq1_gp;

/**
 * An item's texts from string.bin: name, caption and three description lines.
 */
class GameData$ItemTable2 {
    public String name;
    public String caption;
    public String[] descriptions = new String[3];
    public String[] description = descriptions;
    public String[] lines = descriptions;
}
