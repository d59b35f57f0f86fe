/*
 * Holds one slot of the SLTextContext glyph cache: the key, size and style that identify the
 * cached character, its stored advance, and short indices linking the slot into the usage list
 * (prev, next) and a hash chain (hashNext), where -1 means none.
 */
package com.valvirio.android_googleplay.dq3_gp;

class SLTextContext$Glyph {
    final SLTextContext owner;
    int size;
    int key;
    int style;
    float advance;
    short next;
    short prev;
    short hashNext;

    public SLTextContext$Glyph(SLTextContext context) {
        this.owner = context;
        this.size = 0;
        this.key = 0;
        this.style = 0;
        this.advance = 0.0f;
        this.next = (short) 0;
        this.prev = (short) 0;
        this.hashNext = (short) 0;
    }
}
