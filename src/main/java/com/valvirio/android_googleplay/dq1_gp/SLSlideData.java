/*
 * Holds a growable list of 2D points with a separate count and a duration, all emptied on
 * construction and by reset. createArray returns an array in which every slot holds a fresh
 * instance.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

import java.util.ArrayList;

class SLSlideData {

	// 構造体変数

	public ArrayList<SLVec2>	points = new ArrayList<SLVec2>( 60 );
	public int			count;
	public float				duration;

	// [ その他関数 ]

	// 構造体を配列にして返します。
	static public SLSlideData[] createArray( final int count ) {
		final SLSlideData[] datas = new SLSlideData[count];

		for ( int ii = 0; ii < count; ii++ ) {
			datas[ii] = new SLSlideData();
		}

		return datas;
	}

	// リセット
	public void reset() {
		points.clear();

		count = 0;
		duration = 0;

	}

	// コンストラクタ
	public SLSlideData() {
		reset();
	}

}
