package com.valvirio.android_googleplay.dq1_gp;

/**
 * An item's rules: flags (1 weapon, 2 shield, 4 armour, 0x80 used up, 0x100 special), the
 * attack or defence it adds, and its price.
 */
class GameData$ItemTable {
    public int flags;
    public int power;
    public int price;

    public GameData$ItemTable(int flags, int power, int price) {
        this.flags = flags;
        this.power = power;
        this.price = price;
    }
}
