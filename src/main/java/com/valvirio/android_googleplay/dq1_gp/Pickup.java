package com.valvirio.android_googleplay.dq1_gp;

/**
 * What the last treasure box or event handed out: the box or event id, and the item id, kept
 * while the bag had no room.
 */
public class Pickup {
    public int sourceId = -1;
    public int itemId;
}
