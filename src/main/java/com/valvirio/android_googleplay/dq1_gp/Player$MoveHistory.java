/*
 * Holds one recorded point of the hero's trail: world and screen coordinates plus facing; the copy
 * constructor duplicates all five fields.
 */
package com.valvirio.android_googleplay.dq1_gp;

class Player$MoveHistory implements Cloneable {
    public float x;
    public float y;
    public float screenX;
    public float screenY;
    public int direction;

    public Player$MoveHistory() {
    }

    public Player$MoveHistory(Player$MoveHistory other) {
        this.x = other.x;
        this.y = other.y;
        this.screenX = other.screenX;
        this.screenY = other.screenY;
        this.direction = other.direction;
    }
}
