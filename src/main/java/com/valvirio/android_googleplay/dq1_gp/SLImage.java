/*
 * An SLBitmap that loads images from an SLBinary or a stream. Buffers starting with "BM" are first
 * parsed here as bottom-up 8-bit palettized BMPs and expanded into an RGBA pixel buffer; if that
 * fails, or for any other format, loadFromBytes decodes the bytes. Flag bits 16 and 32 choose
 * nearest filtering for minification and magnification, 2 calls restoreBitmap and 4 calls
 * createTexture.
 */
package com.valvirio.android_googleplay.dq1_gp;

import java.util.Arrays;

class SLImage extends SLBitmap {
	/* ==== Instance Variables ==== */
	protected byte[] scratch = new byte[3];
	protected int lastX;
	protected int lastY;

	/* ==== Constructors ==== */
	public SLImage() {
		resetState();
	}

	/* ==== Public Methods ==== */
	public static SLImage load(SLBinary binary) {
		// Flags 6 = 2 | 4, meaning restoreBitmap and createTexture.
		return loadWithFlags(binary, 6);
	}

	/* ==== Public Methods ==== */
	public static SLImage loadWithFlags(SLBinary binary, int flags) {
		SLImage imageResult = null;
		SLImage image = null;
		// Without a buffer nothing is decoded and null is returned.
		if (binary.hasBuffer()) {
			byte[] buffer = binary.getBuffer();
			// "BM" signature
			if (buffer[0] == 66 && buffer[1] == 77) {
				image = new SLImage();
				image.sourceBytes = buffer;
				// A successful BMP parse applies the flags, calls binary.initialize() and returns
				// before the generic decoder runs.
				if (image.readBmp(binary, flags)) {
					if ((flags & 16) != 0) {
						image.setNearestMin(true);
					}
					if ((flags & 32) != 0) {
						image.setNearestMag(true);
					}
					if ((flags & 2) != 0) {
						image.restoreBitmap();
					}
					if ((flags & 4) != 0) {
						image.createTexture();
					}
					binary.initialize();
					return image;
				}
				// A failed BMP parse releases that image and falls through to the generic decoder
				// with a fresh one.
				if (image != null) {
					SLFunc.updateObject(image);
				}
			}

			image = new SLImage();
			image.sourceBytes = buffer;

			// When loadFromBytes fails the image is released and null is returned.
			if (!image.loadFromBytes(binary.getBuffer())) {
				if (image != null) {
					SLFunc.updateObject(image);
				} else {
					imageResult = image;
				}
			} else {
				if ((flags & 16) != 0) {
					image.setNearestMin(true);
				}
				if ((flags & 32) != 0) {
					image.setNearestMag(true);
				}
				if ((flags & 2) != 0) {
					image.restoreBitmap();
				}
				if ((flags & 4) != 0) {
					image.createTexture();
				}
				imageResult = image;
			}
			SLRender3D.checkGlError(".....:");
		}
		return imageResult;
	}

	/* ==== Private Methods ==== */
	private void resetState() {
		lastX = -1;
		lastY = -1;
	}

	/* ==== Private Methods ==== */
	private void applyTexParams() {
		// Rows in pixelBuffer are texWidth * 4 bytes apart and BMP rows run bottom-up, so image
		// row height - 1 fills texture row 0; e.g. width 3, height 2, texWidth 4 puts row 1 at
		// bytes 0 to 11 and row 0 from byte 16. Index 5 copies palette bytes 20 to 23.
		byte[] texBytes = pixelBuffer.array();

		// expand the bottom-up palette indices into top-down RGBA rows
		for (int row = height - 1, dst = 0; row >= 0; dst += texWidth * 4,
				row--) {
			for (int col = 0, dstCol = dst; col < width; dstCol += 4, col++) {

				int index = 0xFF & tmpBytes[col + width * row];
				int src = index * 4;

				texBytes[dstCol + 0] = pendingBytes[src + 0];
				texBytes[dstCol + 1] = pendingBytes[src + 1];
				texBytes[dstCol + 2] = pendingBytes[src + 2];
				texBytes[dstCol + 3] = pendingBytes[src + 3];
			}
		}
	}

	/* ==== Public Methods ==== */
    public boolean readBmp(SLBinary binary, int flags) {

        // BMP header fields are little-endian.
        binary.setLittleEndian();

        binary.skip(0x2);                // "BM"
        int fileSize    = binary.readInt();
        binary.skip(0x4);
        // Offset of the index data from the start of the buffer, used by the arraycopy below.
        int bitmapOff   = binary.readInt();
        int headerSize  = binary.readInt();

        int width, height, bitCount;

        if (headerSize == 0x28) {        // BITMAPINFOHEADER (40)
            width       = binary.readInt();
            height      = binary.readInt();
            binary.skip(0x2);            // planes
            bitCount    = binary.readShort();
            binary.skip(0x4);            // compression
            int bitmapSize = binary.readInt();
            binary.skip(0x4);            // hresolution
            binary.skip(0x4);            // vresolution
            binary.skip(0x4);            // colors
            binary.skip(0x4);            // importantcolors
        } else if (headerSize == 0xc) {  // BITMAPCOREHEADER (12)
            width   = binary.readShort();
            height  = binary.readShort();
            binary.skip(0x2);
            bitCount = binary.readShort();
        } else {
            return false;                // unknown header format
        }

        if (height < 0 || bitCount != 8) {
            return false;                // only bottom-up 8bpp images
        }

        if (!allocate(1, width, height, true)) {
            return false;
        }

        // The palette is always read as 256 four-byte entries straight after the header, whatever
        // colour count the header gives.
        int paletteSize = 1024; // 256 * 4
        byte[] palette = new byte[paletteSize];

        binary.getBuffer();

        // palette
        for (int l1 = 0, i2 = 0; l1 < 256; i2 += 4, l1++) {
            palette[3 + i2] = -1;                          // A = 255
            palette[2 + i2] = (byte)(0xff & binary.readByte()); // B
            palette[1 + i2] = (byte)(0xff & binary.readByte()); // G
            palette[0 + i2] = (byte)(0xff & binary.readByte()); // R
            binary.readByte();                             // reserved
        }

        // pendingBytes holds the RGBA palette and tmpBytes the width * height indices;
        // applyTexParams reads both, so it must run after both are filled.
        pendingBytes = palette;

        byte[] byte5 = pixelBuffer.array();
        tmpBytes = new byte[width * height];

        // copy the index data
        System.arraycopy(binary.getBuffer(),
                bitmapOff,
                tmpBytes,
                0,
                tmpBytes.length);

        // clear the texture buffer
        Arrays.fill(byte5, 0, texWidth * texHeight, (byte)0);

        applyTexParams();
        return true;
    }

	/** Smooth filtering is linear both ways; without it the texture samples nearest. */
	public void setSmooth(boolean smooth) {
		setNearestMin(!smooth);
		setNearestMag(!smooth);
	}

	/** A retained image keeps its pixels after the texture is made. */
	public void setRetained(boolean retained) {
		this.retained = retained;
	}

	public boolean retained;

	/** Loads an image file from a stream, such as an asset. */
	public static SLImage load(java.io.InputStream stream, int flags) {
		if (stream == null) {
			return null;
		}
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			// Reads the whole stream into memory in 4096-byte chunks until read returns 0 or -1,
			// closes it, and decodes the bytes through loadWithFlags; an IOException yields null.
			for (int n; (n = stream.read(chunk)) > 0; ) {
				out.write(chunk, 0, n);
			}
			stream.close();
			byte[] bytes = out.toByteArray();
			return loadWithFlags(new SLBinary(bytes, bytes.length), flags);
		} catch (java.io.IOException e) {
			return null;
		}
	}

	public static SLImage loadWithFlags(java.io.InputStream stream, int flags) {
		return load(stream, flags);
	}
}
