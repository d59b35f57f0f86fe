package com.valvirio.android_googleplay.dq1_gp;

/**
 * One frame of a map effect animation: source cell, size, frame grid, destination and timing.
 * A single -1 ends a list.
 */
class Map$MAP_EFFECT_DATA {
    public int[] values;

    public Map$MAP_EFFECT_DATA(int srcX, int srcY, int width, int height, int columns, int rows, int destX, int destY, int start, int interval) {
        this.values = new int[] { srcX, srcY, width, height, columns, rows, destX, destY, start, interval };
    }

    public Map$MAP_EFFECT_DATA(int end) {
        this.values = new int[] { end };
    }
}
