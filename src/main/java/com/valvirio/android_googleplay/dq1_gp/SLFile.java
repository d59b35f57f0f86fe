/*
 * Static helpers that read raw resources or files into byte arrays or SLBinary, and write byte
 * arrays to output streams. Each helper closes the stream it gets, and exceptions become results
 * of null, false or 0. writeBinaryAt reads a whole file, puts bin over it at an offset and writes
 * the whole file back.
 */
package com.valvirio.android_googleplay.dq1_gp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

class SLFile {
	public static int availableBytesById(int resId) {
		// Opens the resource only to ask available() and then closes it.
		return availableBytes(SLFunc.openRawResource(resId));
	}
	public static int availableBytes(InputStream stream) {
		int result = 0;
		if (stream != null) {
			try {
				result = stream.available();
			} catch (Exception ex) {
			} finally {
				try { stream.close(); } catch(Exception ex) {}
			}
		}
		return result;
	}
	public static SLBinary readResource(int resId,int offset,int size) {
		byte[] result = readBytes(SLFunc.openRawResource(resId),offset,size);
		return result == null ? null : new SLBinary(result,result.length);
	}
	public static SLBinary readFile(String filename) {
		// A size of -1 makes readBytes read as many bytes as available() reports.
		return readFileRange(filename,0,-1);
	}
	public static SLBinary readFileRange(String filename,int offset,int size) {
		FileInputStream stream = SLFunc.openInputFile(filename);
		SLBinary result;
		if (stream == null) {
			result = null;
		} else {
			byte[] bytes = readBytes(stream,offset,size);
			result = bytes == null ? null : new SLBinary(bytes,bytes.length);
		}
		return result;
	}
	static void initialize() {
	}
	/**
	 * offset is a position in the bytes array, not in the file. The file descriptor is synced
	 * before close so the data reaches storage; a failing sync or close does not change the
	 * result.
	 */
	public static boolean writeBytes(FileOutputStream stream,int offset,byte[] bytes,int size) {
		boolean result = false;
		if (stream != null) {
			result = true;
			try {
				stream.write(bytes,offset,size);
			} catch (Exception ex) {
				result = false;
			} finally {
				try { stream.getFD().sync(); stream.close(); } catch(Exception ex) {}
			}
		}
		return result;
	}
	public static boolean writeAll(FileOutputStream stream,byte[] bytes,int size) {
		return writeBytes(stream,0,bytes,size);
	}
	/**
	 * offset is a byte position in the existing file, and bin.capacity() bytes are copied there.
	 * Returns false when the file cannot be read.
	 */
	public static boolean writeBinaryAt(String filename,int offset,SLBinary bin) {
		SLBinary buf = readFile(filename);
		if (buf == null) return false;
		byte[] dest = buf.getBuffer();
		byte[] src = bin.getBuffer();
		System.arraycopy(src,0,dest,offset,bin.capacity());
		FileOutputStream stream = SLFunc.openOutputFile(filename);
		return writeAll(stream,buf.getBuffer(),buf.capacity());
	}
	/**
	 * A size of 0 or less means read what available() reports; offset bytes are skipped first. If
	 * the stream ends early, the rest of the array stays zero. Returns null when nothing is
	 * available or an exception is thrown.
	 */
	public static byte[] readBytes(InputStream stream,int offset,int size) {
		byte[] result = null;
		if (stream != null) {
			try {
				if (size <= 0) {
					size = stream.available();
				}
				if (size > 0) {
					result = new byte[size];
					stream.skip(offset);
					// A stream may return fewer bytes than asked, so the read repeats until size or the end.
					for (int total = 0,n;total < size && (n = stream.read(result,total,size - total)) > 0;total += n);
				}
			} catch (Exception ex) {
				result = null;
			} finally {
				if (stream != null) try { stream.close(); } catch(Exception ex) {}
			}
		}
		return result;
	}
}
