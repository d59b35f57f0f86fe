/*
 * Holds an int of flag bits that callers set, clear and test by mask. setBits, clearBits and
 * setOrClear return the value after the change, and setFlag and set do the same as setBits.
 * allocate builds an array of separate zeroed instances.
 */
package com.valvirio.android_googleplay.dq1_gp;

class SLBit {
    private int bits = 0;

    public SLBit() {}

    public void setValue(int value) {
        this.bits = value;
    }

    public void reset() {
        this.bits = 0;
    }

    public static SLBit[] allocate(int count) {
        SLBit[] values = new SLBit[count];
        for (int i = 0; i < count; i++) {
            values[i] = new SLBit();
        }
        return values;
    }

    public int setOrClear(int flags, boolean set) {
        return set ? setBits(flags) : clearBits(flags);
    }

    public final int setBits(int flags) {
        this.bits |= flags;
        return this.bits;
    }

    public final int setFlag(int flags) {
        return setBits(flags);
    }

    public final int set(int flags) {
        return setBits(flags);
    }

    public final int clearBits(int flags) {
        this.bits &= ~flags;
        return this.bits;
    }

    /**
     * True if any bit of the mask is set. Example: with bits 5, isSet(6) is true through bit 2 and
     * isClear(6) is false.
     */
    public final boolean isSet(int flags) {
        return (this.bits & flags) != 0;
    }

    public final boolean isClear(int flags) {
        return !isSet(flags);
    }
}
