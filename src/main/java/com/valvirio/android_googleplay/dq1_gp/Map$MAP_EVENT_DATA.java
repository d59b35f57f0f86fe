package com.valvirio.android_googleplay.dq1_gp;

/**
 * A map cell that a special event rewrites: its position, the tile it gets and its attribute.
 */
class Map$MAP_EVENT_DATA {
    public int x;
    public int y;
    public int tile;
    public int attr;

    public Map$MAP_EVENT_DATA(int x, int y, int tile, int attr) {
        this.x = x;
        this.y = y;
        this.tile = tile;
        this.attr = attr;
    }
}
