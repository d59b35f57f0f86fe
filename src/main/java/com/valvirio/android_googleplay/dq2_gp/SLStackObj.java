/*
 * Describes one batch of vertex data: a buffer id, NIO vertex, uv and index buffers, counts,
 * component layout and type. reset drops the buffer references, sets bufferId to -1 and
 * componentCount to 4, and clears the flags. createArray fills an array with reset instances.
 */
package com.valvirio.android_googleplay.dq2_gp;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class SLStackObj {

	public int		bufferId;
	public short	componentCount, offset;
	/**
	 * reset does not touch these eight floats, so they keep earlier values.
	 */
	public float[]	vertexData = new float[8];
	public byte		type;
	public FloatBuffer	vertexBuffer, uvBuffer;
	public ByteBuffer		indexBuffer;
	public int		vertexCount;
	public SLBit	flags = new SLBit();

	// リセット
	public void reset() {
		bufferId = -1;
		vertexBuffer = null;
		uvBuffer = null;
		indexBuffer = null;
		vertexCount = 0;
		componentCount = 4;
		offset = 0;
		type = 0;
		flags.clear();
	}

	// コンストラクタ
	public SLStackObj() {
		reset();
	}

	// 構造体を配列にして返します。
	static public SLStackObj[] createArray( final int count ) {
		final SLStackObj[] objs = new SLStackObj[count];

		for ( int ii = 0; ii < count; ii++ ) {
			objs[ii] = new SLStackObj();
		}

		return objs;
	}
}
