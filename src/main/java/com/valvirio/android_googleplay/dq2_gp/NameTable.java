/*
 * Pairs a set of characters with the score that kanaIndex returns for them.
 */
package com.valvirio.android_googleplay.dq2_gp;

class NameTable {
	public NameTable(char chars[], int value)
	{
		this.chars = chars;
		this.value = value;
	}

	public char	chars[];	// 文字列
	public int		value;		// インデックス
};
