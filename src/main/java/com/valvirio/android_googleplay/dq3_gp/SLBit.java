/*
 * Treats one int as a set of flags. addBits and set OR flags in, removeBits clears them, and
 * setBits replaces the whole word. hasBits is true when any one of the given bits is set, so with
 * bits 0b0001, hasBits(0b0101) is true.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLBit
{
	public SLBit() {
		bits = 0;
	}
	
	public void clear() { 
		bits = 0; 
	}
	
	public static SLBit[] createArray(int count) {
		SLBit[] array = new SLBit[count];
		for (int i = 0; i < count; ++i) {
			array[i] = new SLBit();
		}
		return array;
	}

	
	public final int addBits(int bits2) {
		bits |= bits2;
		return bits;
	}
	
	public final int set(int bits2) {
		return addBits(bits2);
	}

	public final int removeBits(int bits2) {
		bits &= ~bits2;
		return bits;
	}
	
	public int updateBits(int bits2, boolean add) {
		return add ? addBits(bits2) : removeBits(bits2);
	}
	
	public void setBits(int bits2) { 
		bits = bits2;
	}
	

	public final boolean hasBits(int bits2) {
		return ((bits & bits2) != 0);
	}
	
	public final boolean lacksBits(int bits2) {
		return !hasBits(bits2);
	}
	
	private int bits;
}
