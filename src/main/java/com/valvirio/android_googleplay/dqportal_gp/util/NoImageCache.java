/*
 * Gives an image loader a cache that stores nothing: every lookup misses, so each image is
 * requested again.
 */
package com.valvirio.android_googleplay.dqportal_gp.util;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * 画像URLのキャッシュをBitmap自体で管理しないようにするためのクラス
 *
 */
public class NoImageCache implements ImageCache {

	@Override
	public Bitmap getBitmap(String url) {
		return null;
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {

	}

}
