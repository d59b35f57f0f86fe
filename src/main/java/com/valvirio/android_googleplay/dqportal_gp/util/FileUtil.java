/*
 * Reads and writes bitmaps as files, by default in the cache directory returned by
 * Facade.getInstance(). Loading decodes the file at path, separator and name, and yields null when
 * the file can't be decoded. Saving creates the directory if needed, compresses at quality 80 and
 * reports success as a boolean.
 */
package com.valvirio.android_googleplay.dqportal_gp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valvirio.android_googleplay.dqportal_gp.Facade;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 画像をキャッシュ保存しておくクラス
 * 
 */
public class FileUtil{

	/**
	 * キャッシュディレクトリにあるBitmapを呼び出す
	 */
	public static Bitmap loadCachedBitmap(String filename) {
		File cache = Facade.getInstance().getCacheDir();
		return loadBitmap(cache.getPath(), filename);
	}
	
	/**
	 * 指定のディレクトリのなのを読み込みBitmapオブジェクトとして返す
	 */
	public static Bitmap loadBitmap(String path, String filename){
		String fullPath = path + File.separator + filename;
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		final Bitmap b = BitmapFactory.decodeFile(fullPath);
		return b;
	}

	/**
	 * Bitmapオブジェクトを指定の形式で保存する
	 */
	public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String path, String filename){
		File dir = ensureDirectory(path);
		File file = new File(dir, filename);
		FileOutputStream out = null;
		try {
			// Any exception while opening, compressing or writing ends in false, and the finally
			// block closes the stream whatever happened.
			out = new FileOutputStream(file);
			bitmap.compress(format, 80, out);
			out.flush();
			out.close();
			return true;
		}
		catch (Exception e){
			
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception e){
				}
			}
		}
		return false;
	}

	/**
	 * BitmapオブジェクトをキャッシュディレクトリにPNG形式で保存する
	 */
	public static boolean saveBitmapToCache(Bitmap bitmap, String filename){
		File dir = Facade.getInstance().getCacheDir();
		// Cached files are always PNG, and PNG is lossless, so the quality of 80 passed on by
		// saveBitmap has no effect on them.
		return saveBitmap(bitmap, Bitmap.CompressFormat.PNG, dir.getPath(), filename);
	}
	
	/**
	 * 保存したいパスにディレクトリが存在するかを確認して、無い場合はディレクトリを作成する
	 */
	public static File ensureDirectory(String path){
		File dir = new File(path);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}
}
