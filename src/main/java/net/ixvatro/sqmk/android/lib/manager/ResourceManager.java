/*
 * Fetches a resource list through an API call, keeps the resource key it returns, and downloads,
 * stores, encodes and decodes resource files. take() stores the listener and starts a ResList call
 * whose result arrives in onReceived, which replaces mResKey and notifies the listener. downloadEx
 * streams an HTTP body through innerLoadDecode into a file using mFirstKey, reporting progress and
 * the outcome, while loadDecode and saveEncode use mResKey. A static seed byte, computed once,
 * XOR-masks keys in keyToString and stringToKey, and a static path list tracks downloads that are
 * deleted once handled.
 */
package net.ixvatro.sqmk.android.lib.manager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.content.Context;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.ApiException;
import net.ixvatro.sqmk.android.lib.api.ResItem;
import net.ixvatro.sqmk.android.lib.api.ResList;
import net.ixvatro.sqmk.android.lib.api.ResList.OnResListEventListener;
import net.ixvatro.sqmk.android.lib.utils.NetReadEventListener;
import net.ixvatro.sqmk.android.lib.utils.ResDecoder;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils.GetAsyncHttpException;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils.OnGetAsyncHttpListener;

import org.apache.http.HttpResponse;
import org.apache.http.conn.EofSensorInputStream;

public class ResourceManager extends ApiBaseManager implements OnResListEventListener {

	/**
	 * One-byte XOR mask shared by all instances; zero means not yet computed, so createSeed keeps
	 * retrying until it holds a nonzero value.
	 */
	private static byte sSeed = 0;
	/**
	 * Overwritten by every constructor; createSeed falls back to it when no Android ID hash is
	 * available.
	 */
	private static String firstSecretKey__ = "";
	/**
	 * Absolute paths of files saved through download(String, ...); each is deleted after its
	 * listener call, and clearResources deletes any still listed.
	 */
	static ArrayList<String> sFilenames = new ArrayList<String>();

	ResourceManager.OnResourceManagerEventListener mListener;
	byte[] mFirstKey;

	private byte[] mResKey;

	/**
	 * Minimum gap in milliseconds between throttled progress callbacks; lastTick__ of -1 lets the
	 * next report through at once.
	 */
	long progressInterval__ = 1000;
	long lastTick__ = -1;

	/**
	 * Stream of the download in flight, so abort() can cut its connection; a single field, so only
	 * the latest download is reachable.
	 */
	EofSensorInputStream iEofSensorInputStream = null;

	/**
	 * A null key makes mResKey the Android ID hash padded to 32 characters and taken as ISO-8859-1
	 * bytes, one byte per character, not hex-decoded; otherwise the given array is used as is.
	 */
	public ResourceManager(byte[] key) {
		firstSecretKey__ = InfoManager.getInfoManager().getFirstKey();
		mFirstKey = hexToBytes(firstSecretKey__);

		if (key == null) {
			try {
				String lapped = paddingKey(ApiBase.getInfoManager().getAndroidIdHash());
				if (lapped == null) {
					lapped = firstSecretKey__;
				}
				String value = lapped.toString();
				mResKey = value.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				mResKey = null;
			}
		} else {
			mResKey = key;
		}
		createSeed();
	}

	/**
	 * Passes the current mResKey, so after onReceived the listener sees the newly received key.
	 */
	private void callListener(ApiHandle handle, Exception e) {
		if (mListener != null) {
			mListener.onReceived(this, handle, mResKey, e);
		}
	}

	@Override
	public void finalize() {
		clearResources();
	}

	/**
	 * Pads or truncates to 32 hex digits, then parses pairs into 16 bytes; "abc" becomes 29 zeros
	 * plus "abc", ending in 0x0a, 0xbc. Non-hex characters throw NumberFormatException.
	 */
	private byte[] hexToBytes(String key) {
		key = paddingKey(key);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = 0; i < key.length(); i += 2) {
			baos.write(Integer.parseInt(key.substring(i, i + 2), 16));
		}
		return baos.toByteArray();
	}

	final boolean innerLoadDecode(byte[] key, InputStream is, OutputStream os, final String filename, final long totalSize) {
		boolean ret = false;
		if (key == null) {
			return ret;
		}
		// ORs every key byte; a zero result selects the plain copy branch, anything else the
		// ResDecoder branch.
		int flag = 0;
		for (int i = 0; i < key.length; i++) {
			flag = flag | key[i];
		}
		if (flag == 0) {
			long position = 0;
			try {
				byte[] b = new byte[1024];
				while (true) {
					int length = is.read(b);
					// A zero-length read is retried; end of stream is the only way this branch
					// returns true, since exceptions are swallowed and leave it false.
					if (length == 0) {
						continue;
					} else if (length < 0) {
						ret = true;
						break;
					}
					position += length;
					// Progress is reported only for network streams, unthrottled; 512 of 2048
					// bytes gives 25 percent.
					if (is instanceof EofSensorInputStream) {
						if (mListener != null) {
							mListener.onProgress(filename, position, totalSize, (int) ((double) position / totalSize * 100.0));
						}
					}
					os.write(b, 0, length);
				}
			} catch (Exception e) {
			}
		} else {
			try {
				// サイズの確定しないファイルを処理できるようにオブジェクトへ転送
				ResDecoder dec = new ResDecoder();
				// Temporary name is the current time in milliseconds; the outer finally deletes
				// the file whether or not decoding succeeds.
				String tempPath = String.valueOf(new Date().getTime());
				File tempFile = ApiBase.getContext().getFileStreamPath(tempPath);
				try {
					long dlength = 0;
					OutputStream dos = ApiBase.getContext().openFileOutput(tempPath, Context.MODE_PRIVATE);
					try {
						// The listener is attached only for network streams; the byte count read
						// is kept as dlength and handed to decode.
						dlength = dec.read(is, dos, ((is instanceof EofSensorInputStream) ? new NetReadEventListener() {
							@Override
							public void onProgress(long readedSize, long totalSize, int percent) {
								long now = System.currentTimeMillis();
								if (mListener != null) {
									// Completion is always reported and resets the tick; other
									// reports need progressInterval__ to have elapsed, so with
									// 1000 ms and a last report at 5000, 5600 is dropped and 6001
									// sent.
									if (percent >= 100) {
										mListener.onProgress(filename, readedSize, totalSize, percent);
										lastTick__ = -1;
									} else if (now > lastTick__ + progressInterval__) {
										mListener.onProgress(filename, readedSize, totalSize, percent);
										lastTick__ = now;
									}
								}
							}
						} : null), 8, true);
						ret = true;
					} catch (Exception e1) {
					} finally {
						dos.close();
					}
					// Decoding runs only when the copy into the temporary file finished without
					// exception.
					if (ret) {
						// 転送された物からデコード
						InputStream tempIS = ApiBase.getContext().openFileInput(tempPath);
						try {
							dec.decode(key, tempIS, os, dlength);
						} finally {
							tempIS.close();
						}
					}
				} finally {
					tempFile.delete();
				}
			} catch (Exception e) {
				IXVATROApplication.printStackTrace(this, e);
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Each byte is XORed with the seed, masked to 0..255 and written as two lowercase hex digits;
	 * 0x05 with seed 0x03 gives "06". stringToKey reverses this with the same seed.
	 */
	public static String keyToString(byte[] key) {
		if (key != null) {
			createSeed();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < key.length; i++) {
				String s = Integer.toHexString((int) (key[i] ^ sSeed) & 0xff);
				if (s.length() < 2) {
					s = "0" + s;
				}
				sb.append(s);
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Left-pads with '0' to 32 characters and keeps only the first 32 of longer input; null is
	 * treated as an empty string.
	 */
	private String paddingKey(String key) {
		StringBuilder builder;
		if (key == null) {
			key = "";
		}
		builder = new StringBuilder(key);
		while (builder.length() < 8 * 4) {
			builder.insert(0, "0");
		}
		String tmp = builder.toString();
		tmp = tmp.substring(0, 8 * 4);
		return tmp;
	}

	/**
	 * Expects an even number of hex digits; an odd length makes the last substring call throw.
	 */
	public static byte[] stringToKey(String key) {
		if (key != null) {
			createSeed();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (int i = 0; i < key.length(); i += 2) {
				int k = Integer.parseInt(key.substring(i, i + 2), 16);
				baos.write((int) (k ^ sSeed));
			}
			return baos.toByteArray();
		}
		return null;
	}

	/**
	 * Aborts on a separate thread and reads the field when that thread runs, so a download that
	 * has already finished is left alone.
	 */
	public void abort() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (iEofSensorInputStream != null) {
					try {
						iEofSensorInputStream.abortConnection();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Saves into the app's private files directory and registers the path, so downloadEx deletes
	 * the file right after onLoaded returns; callers must use it inside that callback.
	 */
	public void download(String url, String saveFileName, final OnResourceManagerEventListener listener) {
		File f = ApiBase.getContext().getFileStreamPath(saveFileName);
		sFilenames.add(f.getAbsolutePath());
		downloadEx(url, f.getPath(), listener);
		f.deleteOnExit();
	}

	public void download(ResItem item, final OnResourceManagerEventListener listener) {
		download(item.getResUrl(), item.getFilename(), listener);
	}

	/**
	 * onLoaded is called on success and failure alike; a failed or throwing decode deletes the
	 * partial file first, and exceptions from the listener are only logged.
	 */
	public void downloadEx(final String url, final String filename, final OnResourceManagerEventListener listener) {
		NetUtils.getAsyncHttp(url, ApiBase.getDefaultHeaders(), null, new OnGetAsyncHttpListener() {
			@Override
			public void onReceive(String requestUrl, HttpResponse response, InputStream is, GetAsyncHttpException e) {
				Exception ex = e;
				boolean success = (e == null);
				if (success) {
					try {
						OutputStream os;
						if (is instanceof EofSensorInputStream) {
							iEofSensorInputStream = (EofSensorInputStream) is;
						}
						os = new FileOutputStream(filename);
						try {
							// The entity's content length serves as the total for progress
							// percentages.
							success = innerLoadDecode(mFirstKey, is, os, filename, response.getEntity().getContentLength());
						} finally {
							is.close();
							os.close();
							iEofSensorInputStream = null;
						}
						if (!success) {
							new File(filename).delete();
						}
					} catch (Exception e2) {
						success = false;
						IXVATROApplication.printStackTrace(this, e2);
						new File(filename).delete();
						ex = e2;
					}
				}
				try {
					listener.onLoaded(url, filename, success, ex);
				} catch (Exception e2) {
					IXVATROApplication.printStackTrace(this, e2);
				}
				if (sFilenames.indexOf(filename) > -1) {
					new File(filename).delete();
					sFilenames.remove(filename);
				}
			}
		});
	}

	/**
	 * Deletes the listed files but leaves the list unchanged; finalize calls this.
	 */
	public static void clearResources() {
		for (int i = 0; i < sFilenames.size(); i++) {
			String filename = sFilenames.get(i);
			File fileobj = new File(filename);
			if (fileobj.exists()) {
				if (fileobj.delete()) {
				}
			}
		}
	}

	/**
	 * Sums the hash's bytes with byte wraparound, so 0x80 plus 0x90 gives 0x10; a zero sum is
	 * complemented to 0xFF. If an exception occurs the seed stays zero and the next call tries
	 * again.
	 */
	private static void createSeed() {
		if (sSeed == 0) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				String lapped = ApiBase.getInfoManager().getAndroidIdHash();
				if (lapped == null) {
					lapped = firstSecretKey__;
				}
				baos.write(lapped.getBytes("ISO-8859-1"));
				byte[] bytes = baos.toByteArray();
				for (int i = 0; i < bytes.length; i++) {
					sSeed += bytes[i];
				}
				if (sSeed == 0) {
					sSeed = (byte) ~sSeed;
				}
			} catch (Exception e) {
				IXVATROApplication.printStackTrace(null, e);
			}
		}
	}

	public int getErrorCode(ApiHandle handle) {
		return ((ResList) handle.getApiBase(ResList.class)).getErrCode();
	}

	/**
	 * Never returns null: a null handle, missing ResList or missing item list all yield a new
	 * empty list.
	 */
	public List<ResItem> getItems(ApiHandle apiHandle) {
		List<ResItem> items;
		if (apiHandle == null) {
			items = new ArrayList<ResItem>();
		} else {
			ResList list = (ResList) apiHandle.getApiBase(ResList.class);
			List<ResItem> lists = null;
			if (list != null) {
				lists = list.getItems();
			}
			if (lists == null) {
				items = new ArrayList<ResItem>();
			} else {
				items = lists;
			}
		}
		return items;
	}

	public long getProgressInterval() {
		return progressInterval__;
	}

	public byte[] getResKey() {
		return mResKey;
	}

	public ResList getResList(ApiHandle apiHandle) {
		if (apiHandle == null) {
			return null;
		} else {
			return (ResList) apiHandle.getApiBase(ResList.class);
		}
	}

	public boolean loadDecode(InputStream is, OutputStream os) {
		// Uses mResKey with an empty filename and zero total size for any progress callbacks.
		return innerLoadDecode(mResKey, is, os, "", 0);
	}

	/**
	 * Writes to a private internal file and closes it; the input stream is left for the caller to
	 * close.
	 */
	public boolean loadDecodeToInternal(InputStream is, String filename) {
		boolean ret = false;
		try {
			OutputStream os = ApiBase.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				ret = innerLoadDecode(mResKey, is, os, "", 0);
			} finally {
				os.close();
			}
		} catch (Exception e) {
			IXVATROApplication.printStackTrace(this, e);
		}
		return ret;
	}

	public boolean loadDecodeToInternal(String srcFilename, String dstFilename) {
		boolean ret = false;
		try {
			InputStream is = ApiBase.getContext().openFileInput(srcFilename);
			ret = loadDecodeToInternal(is, dstFilename);
			is.close();
		} catch (Exception e) {
			IXVATROApplication.printStackTrace(this, e);
		}
		return ret;
	}

	@Override
	public void onReceived(ResList list, Exception e) {
		ApiHandle apiHandle = new ApiHandle(this, list, ResList.class);
		if (list.getErrCode() == ResList.ERROR_SUCCESS && getSuccess(apiHandle)) {
			String key = list.getResKey();
			if (key != null) {
				mResKey = hexToBytes(key);
			}
			callListener(apiHandle, e);
		} else {
			mResKey = null;
			callListener(apiHandle, e);
		}
	}

	/**
	 * Writes the length as an 8-byte little-endian header before the encoded body; 300 becomes 2C
	 * 01 00 00 00 00 00 00. The input is closed here, the output is not.
	 */
	public boolean saveEncode(InputStream is, long length, OutputStream os) {
		boolean ret = true;
		String tempPath = String.valueOf(new Date().getTime());
		File tempFile = ApiBase.getContext().getFileStreamPath(tempPath);
		try {
			for (int i = 0; i < 8; i++) {
				int k = (int) ((long) (length & 0xff));
				os.write((byte) (k & 0xff));
				length >>= 8;
			}
			ResDecoder dec = new ResDecoder();
			dec.encode(mResKey, is, os);
			is.close();
		} catch (Exception e) {
			IXVATROApplication.printStackTrace(this, e);
			ret = false;
		} finally {
			tempFile.delete();
		}
		return ret;
	}

	public boolean saveEncodeToInternal(InputStream is, long length, String filename) {
		boolean ret = false;
		try {
			OutputStream os = ApiBase.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
			ret = saveEncode(is, length, os);
			os.close();
		} catch (Exception e) {
			IXVATROApplication.printStackTrace(this, e);
		}
		return ret;
	}

	public void setProgressInterval(long progressInterval) {
		this.progressInterval__ = progressInterval;
	}

	/**
	 * The stored listener also receives progress from later downloads; if the call cannot start it
	 * gets a null handle and the exception.
	 */
	public void take(String appli, ResourceManager.OnResourceManagerEventListener listener) {
		this.mListener = listener;
		try {
			ApiHandle api = new ApiHandle(this, new ResList(appli, this, false), ResList.class);
			api.call();
		} catch (ApiException e) {
			IXVATROApplication.printStackTrace(this, e);
			callListener(null, e);
		}
	}

	public interface OnResourceManagerEventListener {
		public void onLoaded(String url, String filename, boolean is_success, Exception exception);

		public void onProgress(String filename, long readedSize, long totalSize, int percent);

		public void onReceived(ResourceManager manager, ApiHandle apiHandle, byte[] secret_key, Exception e);
	}
}
