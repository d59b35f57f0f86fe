/*
 * One cell of SLTextContext's glyph cache. It holds the three keys that identify the cached
 * character and its advance. It also holds short cell indices that link it into the LRU list and
 * into a bucket chain; SLTextContext ends each list with -1.
 */
package com.valvirio.android_googleplay.dq1_gp;

class SLTextContext$Glyph {
    final SLTextContext owner;
    int fontKey;
    int charKey;
    int styleKey;
    float advance;
    short lruNext;
    short lruPrev;
    short chainNext;

    public SLTextContext$Glyph(SLTextContext context) {
        owner = context;
        fontKey = 0;
        charKey = 0;
        styleKey = 0;
        advance = 0;
        lruNext = 0;
        lruPrev = 0;
        chainNext = 0;
    }
}
