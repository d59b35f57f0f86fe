/*
 * Per-item drawing record: position, texture coordinates, rotation angle, pivot, depth, color and
 * flags. reset restores zeros and opaque white, and createArray fills an array with reset
 * instances.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class SLStackData {

	// 構造体変数
	public float			posX, posY;
	public float			texU, texV;
	public float			angle;
	public float			pivotX, pivotY;
	public float			depth;
	public SLColor	color = new SLColor();
	public short	flags;

	// リセット
	public void reset() {
		depth = 0.0f;
		pivotX = pivotY = 0.0f;
		angle = 0.0f;
		texU = texV = 0.0f;
		posX = posY = 0;
		flags = 0;
		color.setPacked( SLColor.argb( 255, 255, 255, 255 ) );
	}

	// コンストラクタ
	public SLStackData() {
		reset();
	}

	// 構造体を配列にして返します。
	static public SLStackData[] createArray( final int count ) {
		final SLStackData[] datas = new SLStackData[count];

		for ( int ii = 0; ii < count; ii++ ) {
			datas[ii] = new SLStackData();
		}

		return datas;
	}
}
