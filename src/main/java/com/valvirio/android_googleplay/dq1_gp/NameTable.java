/*
 * Pairs a group of name characters with the code charToCode returns.
 */
package com.valvirio.android_googleplay.dq1_gp;

class NameTable {
    public char[] chars;
    public int value;

    public NameTable(char[] chars, int value) {
        this.chars = chars;
        this.value = value;
    }
}
