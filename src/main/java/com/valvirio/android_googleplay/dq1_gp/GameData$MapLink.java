package com.valvirio.android_googleplay.dq1_gp;

/**
 * A warp: stepping on (x, y) leads to (destX, destY) on map destMap, facing destDir. (-1, -1)
 * matches any door cell of the map.
 */
class GameData$MapLink {
    public int x;
    public int y;
    public int destMap;
    public int destX;
    public int destY;
    public int destDir;

    public GameData$MapLink(int x, int y, int destMap, int destX, int destY, int destDir) {
        this.x = x;
        this.y = y;
        this.destMap = destMap;
        this.destX = destX;
        this.destY = destY;
        this.destDir = destDir;
    }
}
