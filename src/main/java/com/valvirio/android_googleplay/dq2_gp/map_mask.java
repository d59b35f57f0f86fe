package com.valvirio.android_googleplay.dq2_gp;

/**
 * A box on a map (tile columns x1/x2, rows y1/y2, -1 for no bound) where the roof mask applies.
 */
public class map_mask {
	public int mapId;
	public int x1;
	public int x2;
	public int y1;
	public int y2;

	public map_mask(int mapId, int x1, int x2, int y1, int y2, boolean unused) {
		this.mapId = mapId;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
	}
}
