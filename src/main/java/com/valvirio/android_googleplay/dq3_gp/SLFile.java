/*
 * Reads and writes whole files or byte ranges from several places into SLBinary objects: app
 * assets, raw resources, the app's private internal files, the download directory and any given
 * directory. Every read goes through readStream and every size query through availableBytes; both
 * close the stream they are given. Writes go only to private internal files, through writeStream.
 * Failures generally surface as a null SLBinary, a size of 0 or a false result rather than as
 * exceptions. The native methods manage buffers kept on the native side.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SLFile {
	public static native int RegistBuffer(byte[] data, int size, int resId);

	public static native int ReleaseBuffer(int handle);

	public static native void ReleaseBufferAll();

	public static native int ReadBuffer(int handle, int offset, byte[] data,
			int start, int size);

	static void release() {
		ReleaseBufferAll();
	}

	static void init() {
		InitBuffer();
	}

	/**
	 * getFileStreamPath resolves the name inside the app's private files directory, the same place
	 * openInternal and openOutput use.
	 */
	public static boolean fileExists(String path) {
		Context ctx = SLFunc.getContext();
		File file = ctx.getFileStreamPath(path);
		return file.exists();
	}

	public static File downloadDir() {
		return new File( DLActivity.getDownloadDir() );
	}

	public static int getAssetSize(String path) {
		return availableBytes( SLFunc.openAsset(path) );
	}

	/**
	 * Takes the size from available() on a fresh stream and returns 0 when the file cannot be
	 * opened; availableBytes closes the stream.
	 */
	public static int downloadSize(String path) {
		FileInputStream stream = null;
		try {
			File file = new File( downloadDir(), path );
			stream = new FileInputStream(file);
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return stream == null ? 0 : availableBytes(stream);
	}

	public static int fileSize(String dirPath, String filePath) {
		FileInputStream stream = null;
		try {
			File file = new File( dirPath, filePath );
			stream = new FileInputStream(file);
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return stream == null ? 0 : availableBytes(stream);
	}

	public static SLBinary readInternalAll(String path) {
		return readInternalRange(path, 0, -1);
	}

	public static SLBinary readAsset(String filePath, int offset, int readSize) {
		byte[] data = readStream( SLFunc.openAsset(filePath),
				offset, readSize );
		return data == null ? null : new SLBinary(data, data.length);
	}

	public static SLBinary readArchive(String dir, String path) {
		// The size is taken first and is 0 for a missing file, but the open then fails inside
		// readFileRange, so a missing file yields null.
		return readFileRange(dir, path, 0, fileSize(dir, path));
	}

	public static SLBinary readFileRange(String path, int offset, int readSize) {
		return readDownload(path, offset, readSize);
	}

	public static SLBinary readArchiveRange(String dir, String path, int offset, int size) {
		return readFileRange(dir, path, offset, size);
	}

	public static SLBinary readAssetRange(String filePath, int offset, int readSize) {
		return readAsset(filePath, offset, readSize);
	}

	public static int getFileSize(String path) {
		return downloadSize(path);
	}

	public static int getArchiveSize(String dirPath, String filePath) {
		return fileSize(dirPath, filePath);
	}

	/**
	 * Any failure returns null, including an empty read: readStream then gives null, and
	 * data.length throws inside the try.
	 */
	public static SLBinary readDownload(String path, int offset, int readSize) {
		SLBinary bin = null;
		try {
			File file = new File( downloadDir(), path );
			byte[] data = readStream( new FileInputStream(file),
					offset, readSize );
			bin = new SLBinary(data, data.length);
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return bin;
	}

	public static SLBinary readFileRange(String dir, String path,
			int offset, int size) {
		SLBinary bin = null;
		try {
			File file = new File( dir, path );
			byte[] data = readStream( new FileInputStream(file),
					offset, size );
			bin = new SLBinary(data, data.length);
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return bin;
	}

	/**
	 * Returns null both when the file cannot be opened and when the read yields nothing.
	 */
	public static SLBinary readInternalRange(String path, int offset,
			int readSize) {
		SLBinary bin = null;
		FileInputStream stream = SLFunc.openInternal(path);
		if( stream ==  null ) {
			bin = null;
		} else {
			byte[] data = readStream(stream, offset, readSize);
			bin = data == null ? null : new SLBinary(data, data.length);
		}
		return bin;
	}

	public static SLBinary readResourceRange(int resId, int offset, int readSize) {
		byte[] data = readStream(
				SLFunc.openRaw(resId), offset, readSize );
		return data == null ? null : new SLBinary(data, data.length);
	}

	public static SLBinary readFile(String path) {
		return readDownload(path, 0, downloadSize(path));
	}

	public static int getResourceSize(int resId) {
		return availableBytes( SLFunc.openRaw(resId) );
	}

	public static String toPath(String str) {
		return str;
	}

	public static SLBinary readAsset(String path) {
		return readAsset(path, 0, -1);
	}

	public static boolean writeStream(OutputStream stream, byte[] data, int size) {
		return writeStream(stream, 0, data, size);
	}

	/**
	 * offset indexes into data, not into the destination. The stream is closed on every path, so
	 * callers must not reuse it. Returns false for a null stream or a failed write.
	 */
	public static boolean writeStream(OutputStream stream, int offset,
			byte[] data, int size) {
		boolean ok = true;
		if( stream == null ) {
			ok = false;
		} else {
			try {
				stream.write(data, offset, size);
			} catch (Exception e) {
				ok = false;
			} finally {
				try {
					stream.close();
				} catch (Exception e) {}
			}
		}
		return ok;
	}

	public static boolean writeFile(String path, byte[] data, int size) {
		return writeFileRange(path, 0, data, size);
	}

	/**
	 * openOutput opens the file in MODE_PRIVATE, which truncates it, so the file ends up holding
	 * exactly size bytes taken from data starting at offset.
	 */
	public static boolean writeFileRange(String path, int offset,
			byte[] data, int size) {
		FileOutputStream stream = SLFunc.openOutput(path);
		boolean ok = writeStream(stream, offset, data, size);
		return ok;
	}

	public static boolean writeZeros(String path, int size) {
		return writeFile(path, new byte[size], size);
	}

	/**
	 * Read-modify-write: the whole internal file is read, the binary's capacity bytes are copied
	 * over it at offset, and the full buffer is written back. The file must exist and be at least
	 * offset plus capacity bytes long, because the copy never grows the buffer.
	 */
	public static boolean writeBinaryAt(String path, int offset,
			SLBinary binary) {
		SLBinary internal = readInternalAll(path);
		byte[] data = internal.getBuffer();
		System.arraycopy(
				binary.getBuffer(), 0, data,
				offset, binary.getCapacity() );

		return writeStream( SLFunc.openOutput(path),
				internal.getBuffer(), internal.getCapacity() );
	}

	public static byte[] readStream(InputStream stream, int offset, int readSize) {
		byte[] buffer = null;
		if( stream != null ) {
			try {
				// A readSize of zero or less means read whatever available() reports.
				if( readSize <= 0 ) {
					readSize = stream.available();
				}
				if( readSize > 0 ) {
					buffer = new byte[readSize];
					stream.skip(offset);
					int total = 0;
					// read may return fewer bytes than requested, so the loop keeps going until
					// the buffer is full or the stream ends. If the stream ends early, the unread
					// tail of the buffer stays zero.
					while( total < readSize ) {
						int n = stream.read(buffer, total, readSize - total);
						if( n < 0 ) {
							break;
						}
						total += n;
					}
				}
			} catch (Exception e) {
				buffer = null;
			} finally {
				if( stream != null ) {
					try {
						stream.close();
					} catch (Exception e) {}
				}
			}
		}
		return buffer;
	}

	/**
	 * Closes the stream it is given, so that stream cannot be read afterwards. A null stream or a
	 * failure gives 0.
	 */
	public static int availableBytes(InputStream stream) {
		int size = 0;
		if( stream != null ) {
			try {
				size = stream.available();
			} catch( Exception e ) {
				size = 0;
			} finally {
				try {
					stream.close();
				} catch( Exception e ) {}
			}
		}
		return size;
	}

	public static long getFreeSpace() {
		File data = Environment.getDataDirectory();
		StatFs stat = new StatFs( data.getPath() );
		// getAvailableBlocks returns a long, so the multiplication is done in long and the byte
		// count cannot overflow an int.
		long blocks = stat.getAvailableBlocks();
		return blocks * stat.getBlockSize();
	}

	private static native void InitBuffer();
}
