/*
 * Records one touch's down time, up time and tap count, all zeroed on construction and by reset.
 * createArray returns an array with every slot filled.
 */
package com.valvirio.android_googleplay.dq1_gp;

class SLTapData {

	// [ public変数 ]
	public long	downTime;			// ダウン時刻
	public long	upTime;			// アップ時刻
	public int	tapCount;		// タップ回数

	// [ その他関数 ]

	// 構造体を配列にして返します。
	static public SLTapData[] createArray( final int count ) {
		final SLTapData[] datas = new SLTapData[count];

		for ( int ii = 0; ii < count; ii++ ) {
			datas[ii] = new SLTapData();
		}

		return datas;
	}

	// リセット
	public void reset() {
		downTime = 0;
		upTime = 0;
		tapCount = 0;
	}

	// コンストラクタ
	public SLTapData() {
		reset();
	}

}
