/*
 * Loads images from an SLBinary and keeps palette images editable. An 8-bit BMP is decoded into a
 * 256-entry RGBA palette plus one index byte per pixel (format 1); any other data goes through the
 * inherited loadFromBytes. Flag bits then choose filtering, building the Android bitmap, creating
 * the texture and dropping pixel data. For palette images, init expands the indices into an ARGB
 * bitmap, setSelectedIndex makes one palette entry fully transparent while restoring the previous
 * one, and setPixel edits entries directly.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.graphics.Bitmap;

public class SLImage extends SLBitmap {
    protected byte[] savedRgb = new byte[3];
    protected int selectedIndex;
    protected int pendingIndex;
    
    static public SLImage loadFromBinary(SLBinary bin) {
        // 260 is 0x100 | 4, so the texture is created and then the pixel data released; no bitmap
        // is built first because bit 2 is clear.
        return loadWithFlags(bin, 260);
    }
    
    static public SLImage loadWithFlags(SLBinary binary, int texFlags) {
        SLImage img = null;
        if (binary.hasBuffer()) {
            byte[] rawData = binary.getBuffer();
            // The bytes 0x42 0x4D are the ASCII "BM" signature of a BMP file.
            if (rawData[0] == 0x42 && rawData[1] == 0x4D) {
                img = new SLImage();
                // encodedData stays set on the BMP path, so a later setSelectedIndex rebuilds the
                // bitmap; the fallback path below clears it.
                img.encodedData = rawData;
                if (img.decodeBmp(binary, texFlags)) {
                    if ((texFlags & 0x10) != 0) {
                        img.setMagFilterNearest(true);
                    }
                    if ((texFlags & 0x20) != 0) {
                        img.setMinFilterNearest(true);
                    }
                    // Bits are applied in a fixed order: filters, then bitmap build (2), then
                    // texture creation (4), then pixel release (0x100), so a texture is made
                    // before its pixels are dropped.
                    if ((texFlags & 2) != 0) {
                        img.init();
                    }
                    if ((texFlags & 4) != 0) {
                        img.createTexture();
                    }
                    if ((texFlags & 0x100) != 0) {
                        img.releasePixels();
                    }
                    binary.init();
                    return img;
                } else if (img != null) {
                    SLFunc.release(img);
                }
            }

            // Reached for non-BMP data and also when BMP decoding fails; a fresh image is built
            // from the same bytes.
            img = new SLImage();
            img.encodedData = rawData;
            boolean success2 = img.loadFromBytes(binary.getBuffer());

            if (!success2) {
                if (img != null) {
                    SLFunc.release(img);
                    img = null;
                }
            } else {
                if ((texFlags & 0x10) != 0) {
                    img.setMagFilterNearest(true);
                }
                if ((texFlags & 0x20) != 0) {
                    img.setMinFilterNearest(true);
                }
                if ((texFlags & 2) != 0) {
                    img.init();
                }
                if ((texFlags & 4) != 0) {
                    img.createTexture();
                }
                if ((texFlags & 0x100) != 0) {
                    img.releasePixels();
                }
            }

            if (img != null) {
                img.encodedData = null;
            }
        }

        return img;
    }

    public SLImage() {
        // An index of -1 marks that no palette entry is selected.
        applyTexParams();
    }
    private void applyTexParams() {
        selectedIndex = -1;
        pendingIndex = -1;
    }

    @Override
    public Bitmap init() {
        // A bitmap is built only once; later calls return the cached one until recycleBitmap
        // clears it.
        if (bitmap == null) {
            if (format != 1) {
                return super.init();
            }

            // The pixel array has texture size, but only the top-left width x height area is
            // filled, so the rest stays 0 (transparent black).
            int texSize = textureWidth * textureHeight;
            int[] pixels = new int[texSize];

            byte[] indices = paletteIndices;
            byte[] colors = palette;

            for (int i = 0; i < height; i++) {
                for (int col = 0; col < width; col++) {
                    int idx = textureWidth * i + col;

                    // Palette entries are stored R,G,B,A and packed as ARGB; an entry of
                    // 10,20,30,255 gives 0xFF0A141E.
                    pixels[ idx] = 
                         (  ( colors[ ( indices[ width * i + col ] & 255)*4+3 ] & 255) << 24 )
                        | ( (colors[ ( indices[ width * i + col ] & 255)*4+0 ] & 255) << 16 )
                        | ( (colors[ ( indices[ width * i + col ] & 255)*4+1 ] & 255) << 8 )
                        | ( colors[ ( indices[ width * i + col ] & 255)*4+2 ] & 255);

                }
            }

            bitmap = Bitmap.createBitmap(pixels, textureWidth, textureHeight, Bitmap.Config.ARGB_8888 );
        }
        return bitmap;

    }

    public void setSelectedIndex(int index) {
        switch (format)
        {
        case 1:
            // Only palette images react. Re-selecting the current index, or passing an index at or
            // above 256 or below -1, does nothing; -1 just clears the selection.
            if (index != selectedIndex && index < 256 && index >= -1) {
                boolean bitmapDirty = false;
                // The previous entry gets back its saved RGB, and its alpha is set to 0xFF.
                if (selectedIndex >= 0) {
                    palette[selectedIndex * 4  + 0] = savedRgb[0];
                    palette[selectedIndex * 4  + 1] = savedRgb[1];
                    palette[selectedIndex * 4  + 2] = savedRgb[2];
                    palette[selectedIndex * 4  + 3] = (byte) 0xFF;
                    bitmapDirty = (encodedData != null);
                }

                // The new entry's RGB is saved and then all four bytes are zeroed, making that
                // color transparent.
                if (index >= 0) {
                    savedRgb[0] = palette[index * 4  + 0];
                    savedRgb[1] = palette[index * 4  + 1];
                    savedRgb[2] = palette[index * 4  + 2];
                    palette[index * 4  + 0] = 0;
                    palette[index * 4  + 1] = 0;
                    palette[index * 4  + 2] = 0;
                    palette[index * 4  + 3] = 0;
                    bitmapDirty = bitmapDirty || (encodedData != null);
                }

                // init() returns the cached bitmap, so it must be recycled before the palette
                // change can appear in a rebuilt bitmap.
                if (bitmapDirty) {
                    recycleBitmap();
                    init();
                }
                selectedIndex = index;
                uploadTexture();
            }
            break;
        }
    }

    public void setPixel(int index, int r, int g, int b, int a) {

        switch (format) {
        case 1: {
            // Indices outside 0..255 are ignored. The entry is only changed in the palette;
            // nothing is rebuilt or uploaded here, and refreshTexture triggers the upload.
            if ((index > 0xFF) | (index < 0)) {
                return;
            }

            int offset = (index * 4);
            palette[offset + 0] = (byte) (r & 0xff);
            palette[offset + 1] = (byte) (g & 0xff);
            palette[offset + 2] = (byte) (b & 0xff);
            palette[offset + 3] = (byte) (a & 0xff);
            break;
        }
        }

    }

    /**
     * Reads the BMP file header and then a 40-byte (0x28) or 12-byte (0xC) info header. For any
     * other header size it returns false before allocating anything.
     */
    public boolean decodeBmp(SLBinary binary, int mode) {
        boolean b = false;
        int w;
        int h;
        short depth;
        binary.setLittleEndian();
        // Skips the two signature bytes already checked by loadWithFlags.
        binary.skip(2);
        
        // file size
        binary.readInt();
        // reserved
        binary.skip(4);
        // Pixel Start
        int pixelpos = binary.readInt();
        int infosize = binary.readInt();
        
        if (infosize == 0x28) {
            //size X
            w = binary.readInt();
            //size Y
            h = binary.readInt();
            // Skips the plane count; the four skips after the depth field cover compression, then
            // the resolution and color-count fields, leaving the reader at the palette.
            binary.skip(2);
            //depth
            depth = binary.readShort();
            binary.skip(4);
            binary.readInt();
            binary.skip(4);
            binary.skip(4);
            binary.skip(4);
            binary.skip(4);

        } else if (infosize == 0xC) {
            w = binary.readShort();
            h = binary.readShort();
            binary.skip(2);
            depth = binary.readShort();
        } else {
            return b;
        }

        // only 8bit indexed images are decoded here
        if (h >= 0 && depth == 8 && allocate(1, w, h, true)) {
            byte[] work = new byte[256 * 4];

            // file stores BGR plus a pad byte; kept as RGBA
            for (int i = 0, ii = 0; i < 256; i++, ii += 4) {
                work[ ii + 3]=(byte)0xFF;
                work[ ii + 2]=(byte)( binary.readByte() & 0xff );
                work[ ii + 1]=(byte)( binary.readByte() & 0xff );
                work[ ii + 0]=(byte)( binary.readByte() & 0xff );
                binary.skip(1);
            }
            palette = work;

            paletteIndices = new byte[ h * w ];
            // Each file row is padded to a multiple of 4 bytes; the padding is dropped here. The
            // buffer must hold the padded rows from pixelpos onward, or arraycopy throws
            // IndexOutOfBoundsException.
            int rowStride = (w + 3) & ~3;
            for (int y = 0; y < h; y++) {
                System.arraycopy(binary.getBuffer(), pixelpos + rowStride * y, paletteIndices, w * y, w);
            }
            b = true;
        }
        return b;
    }

    /**
     * Uploads the texture again, for example after setPixel has changed the palette.
     */
    public void refreshTexture()
    {
        uploadTexture();
    }

}
