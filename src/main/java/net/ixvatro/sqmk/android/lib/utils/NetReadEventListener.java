package net.ixvatro.sqmk.android.lib.utils;

/**
 * Progress of a stream being read, e.g. a download.
 */
public interface NetReadEventListener {
	public void onProgress(long readedSize, long totalSize, int percent);
}
