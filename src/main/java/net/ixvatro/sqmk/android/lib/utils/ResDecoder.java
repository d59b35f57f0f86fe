package net.ixvatro.sqmk.android.lib.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encoding of the content server's resource files and of the files the library saves.
 * <pre>
 * file   = length body
 * length = 8 bytes: the plain data's length, least significant byte first
 * body   = iv data
 * iv     = 16 random bytes
 * data   = the plain data under AES/CTR/NoPadding with the key (16, 24 or 32 bytes) and iv,
 *          as long as the plain data
 * </pre>
 * read() takes the length off a file and copies its body; decode() turns a body back into the
 * plain data; encode() makes a body (ResourceManager.saveEncode writes the length before it).
 * The stand-in server (stubs/host/host/SqmkApi) serves its files in this form.
 */
public class ResDecoder {

	private static final String CIPHER = "AES/CTR/NoPadding";
	private static final int IV_SIZE = 16;

	/**
	 * Reads a header of headerSize bytes holding the plain length, then copies the rest of the
	 * stream to os, telling listener (may be null) how far it got.
	 *
	 * @return the plain length from the header
	 * @throws EOFException when the header is cut short
	 */
	public long read(InputStream is, OutputStream os, NetReadEventListener listener, int headerSize,
			boolean littleEndian) throws IOException {
		long length = 0;
		for (int i = 0; i < headerSize; i++) {
			int b = is.read();
			if (b < 0) {
				throw new EOFException();
			}
			length = littleEndian ? length | ((long) b << (8 * i)) : (length << 8) | b;
		}
		long total = headerSize + IV_SIZE + length;
		long readed = headerSize;
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) >= 0) {
			os.write(buf, 0, n);
			readed += n;
			if (listener != null) {
				listener.onProgress(readed, total, (int) Math.min(100, readed * 100 / total));
			}
		}
		return length;
	}

	/**
	 * Decodes a body into length bytes of plain data.
	 *
	 * @throws EOFException when the body is shorter than length
	 */
	public void decode(byte[] key, InputStream is, OutputStream os, long length)
			throws IOException, GeneralSecurityException {
		byte[] iv = new byte[IV_SIZE];
		for (int off = 0; off < IV_SIZE;) {
			int n = is.read(iv, off, IV_SIZE - off);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
		}
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, iv);
		byte[] buf = new byte[8192];
		while (length > 0) {
			int n = is.read(buf, 0, (int) Math.min(buf.length, length));
			if (n < 0) {
				throw new EOFException();
			}
			os.write(cipher.update(buf, 0, n));
			length -= n;
		}
	}

	/** Encodes the whole stream into a body. */
	public void encode(byte[] key, InputStream is, OutputStream os) throws IOException, GeneralSecurityException {
		byte[] iv = new byte[IV_SIZE];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
		os.write(iv);
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) >= 0) {
			os.write(cipher.update(buf, 0, n));
		}
		os.write(cipher.doFinal());
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
