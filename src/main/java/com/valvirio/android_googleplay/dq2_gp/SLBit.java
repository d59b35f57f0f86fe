/*
 * A mutable int bit set: addFlags ORs bits in, removeFlags clears them, and hasFlags reports
 * whether any of the given bits is set.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class SLBit {

    public static SLBit[] createArray(int size)
    {
        SLBit[] array = new SLBit[size];

        for (int i = 0; i < array.length; i++)
        {
            array[i] = new SLBit();
        }

        return array;

    }

    public int update(int flags, boolean addFlag) {
        if (addFlag) {
            return addFlags(flags);
        } else {
            return removeFlags(flags);
        }
    }

    public void clear() {
        bits = 0;
    }

    public void setBits(int bits) {
        this.bits = bits;
    }

    public final int addFlags(int flags) {
        bits |= flags;
        return bits;
    }

    public final int removeFlags(int flags) {
        bits &= ~flags;
        return bits;
    }

    /**
     * True if at least one bit matches, not all of them: with bits 0b0101, hasFlags(0b0110) is
     * true.
     */
    public final boolean hasFlags(int flags) {
        return ((bits & flags) != 0) ? true : false;
    }

    public final boolean hasNoFlags(int flags) {
        return !hasFlags(flags);
    }

    private int bits;

    public SLBit() {
        bits = 0;
    }

    /**
     * Adds the bits to the current ones, while setBits replaces the whole value.
     */
    public void set(int bits) {
        addFlags(bits);
    }

    public void setOrClear(int flags, boolean addFlag) {
        update(flags, addFlag);
    }
}
