/*
 * Pairs a sound's name with its numeric id, as entries in Debug's sounds table.
 */
package com.valvirio.android_googleplay.dq1_gp;

class Debug$debugSound {
    public String name;
    public int id;

    public Debug$debugSound(String n, int i) {
        this.name = n;
        this.id = i;
    }
}
