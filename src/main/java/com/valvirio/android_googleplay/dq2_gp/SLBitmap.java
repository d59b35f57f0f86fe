/*
 * Holds one image on its way to an OpenGL ES 2.0 texture, optionally with a framebuffer that
 * renders into it. An image comes either from encoded bytes via loadImage() or from allocate(),
 * which sizes an empty buffer and rounds up to powers of two when asked. loadImage() decodes the
 * bytes into an Android Bitmap, copies that into an RGBA byte buffer and recycles the Bitmap.
 * createTexture() makes the texture name and calls uploadTexture(), which sends the pixels (the
 * Bitmap when there is no buffer, or native palette data for format 1) and applies clamp and
 * filter settings; with a framebuffer present, the texture is then attached as its color target.
 * reset() frees the Bitmap, texture and framebuffer, and the GL calls need a current context on
 * the calling thread.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

public class SLBitmap extends SLObject {

    protected Bitmap bitmap;
    protected int texture;
    protected boolean smooth;
    protected boolean nearestMin;
    protected boolean nearestMag;
    protected byte[] data;
    protected ByteBuffer pixels;
    protected int imageWidth;
    protected int imageHeight;
    protected int textureWidth;
    protected int textureHeight;
    protected int format;
    protected int pixelBytes;
    protected int framebuffer;
    protected int renderbuffer;
    protected byte[] palette;
    protected byte[] paletteIndices;

    public SLBitmap() {
        resetFields();
    }

    /**
     * Builds a power-of-two render target of format 0 with a depth renderbuffer and returns null
     * when width * height is 0. The pixel buffer is dropped at once, because uploadTexture()
     * allocates a fresh one while a framebuffer exists. No texture is made here, so the
     * framebuffer has no color attachment until createTexture() runs.
     */
    public static SLBitmap create(int width, int height) {
        SLBitmap bmp = new SLBitmap();

        if (!bmp.allocate(0, width, height, true)) {
            if (bmp != null) {
                SLFunc.consume(bmp);
                bmp = null;
            }
        } else {
            bmp.createFramebuffer(true);
            bmp.releasePixels();
        }

        return bmp;
    }

    private static native void TexImage2D_Palette(int textureWidth, int textureHeight, int imageWidth, int imageHeight, byte[] paletteIndices, byte[] palette);

    /**
     * Acts on whichever texture is bound to GL_TEXTURE_2D, so callers bind first, as
     * uploadTexture() and the setNearest* methods do.
     */
    private void applyTexParams() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // nearestMin (set through setNearestMin) picks the minification filter; nearestMag
        // picks the magnification filter.
        if (nearestMin) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        } else {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }

        if (nearestMag) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        } else {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }
    }

    private void resetFields() {
        bitmap = null;
        textureWidth = 0;
        textureHeight = 0;
        texture = 0;
        format = 0;
        nearestMin = false;
        nearestMag = false;
        smooth = true;

        framebuffer = 0;
        renderbuffer = 0;

        palette = null;
        paletteIndices = null;

    }

    @Override
    public void reset() {

        recycleBitmap();
        deleteTexture();
        deleteFramebuffer();

        super.reset();
    }

    /**
     * An existing texture is bound again and takes the new filter at once; otherwise the flag
     * waits for the next upload.
     */
    public void setNearestMin(boolean b) {
        if (nearestMin != b) {
            nearestMin = b;

            if (isUploaded()) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                applyTexParams();
            }
        }
    }

    /**
     * Rounding starts at 2 and doubles while below the size: width 300 and height 100 give a 512
     * by 128 texture and 512 * 128 * 4 = 262144 buffer bytes. Doubling stops once a side passes
     * 1024, so any side above 1024 becomes 2048. imageWidth and imageHeight keep the requested
     * size.
     */
    boolean allocate(int format, int width, int height, boolean isPow2) {
        boolean result = true;
        final int _1024 = 1024;
        int pixelArea = width * height;

        if (pixelArea == 0) {
            result = false;
        } else {
            int textureWidth = width;
            int textureHeight = height;

            if (isPow2) {
                textureWidth = 2;
                textureHeight = 2;

                while (textureWidth <= _1024 && textureWidth < width) {
                    textureWidth *= 2;
                }

                while (textureHeight <= _1024 && textureHeight < height) {
                    textureHeight *= 2;
                }

            }

            // Four bytes per RGBA pixel over the texture size, not the image size.
            int bufferBytes = textureWidth * textureHeight * 4;

            imageWidth = width;
            imageHeight = height;

            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;

            pixelBytes = bufferBytes;

            allocatePixels();
            this.format = format;
        }

        return result;
    }

    /**
     * Keeps the encoded bytes so that init() can decode them again after convertToBytes() has
     * recycled the Bitmap. The texture size is set equal to the image size, so no power-of-two
     * padding applies. Returns false for null input or for bytes BitmapFactory cannot decode.
     */
    public boolean loadImage(byte[] data) {
        boolean result = true;

        if (data == null) {
            result = false;
        } else {
            this.data = data;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                return false;
            }
            imageWidth = textureWidth = bitmap.getWidth();
            imageHeight = textureHeight = bitmap.getHeight();
            convertToBytes();

            if (pixels == null) {
                result = false;
            }

        }

        return result;

    }

    /**
     * Decodes from the bytes kept by loadImage() when no Bitmap is held; data has to be set first,
     * as only loadImage() assigns it in this class.
     */
    public Bitmap init() {

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        return bitmap;
    }

    public void setNearestMag(boolean b) {

        if (nearestMag != b) {
            nearestMag = b;
            if (isUploaded()) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                applyTexParams();
            }

        }

    }

    /**
     * Points bitmap at a new blank ARGB_8888 Bitmap of texture size; the previous Bitmap is
     * replaced here, not recycled.
     */
    public Bitmap resetText() {
        bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
        return bitmap;
    }

    /**
     * Deletes any earlier framebuffer and renderbuffer first, so a second call does not keep two.
     * With depth set, a 16-bit depth renderbuffer of texture size is attached, and the color
     * attachment comes later from createTexture(). The framebuffer stays bound on return, and the
     * result is always true.
     */
    public boolean createFramebuffer(boolean depth) {
        deleteFramebuffer();

        boolean result = true;
        int framebufferGen[] = new int[1];
        int format = GLES20.GL_DEPTH_COMPONENT16;
        int framebufferAttachment = GLES20.GL_DEPTH_ATTACHMENT;
        int target = GLES20.GL_FRAMEBUFFER;

        GLES20.glGenFramebuffers(1, framebufferGen, 0);

        framebuffer = framebufferGen[0];

        GLES20.glBindFramebuffer(target, framebuffer);

        if (depth) {
            int renderbufferGen[] = new int[1];

            GLES20.glGenRenderbuffers(1, renderbufferGen, 0);

            renderbuffer = renderbufferGen[0];

            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);

            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, format, textureWidth, textureHeight);

            GLES20.glFramebufferRenderbuffer(target, framebufferAttachment, GLES20.GL_RENDERBUFFER, renderbuffer);

        }

        return result;
    }

    /**
     * Rows are written with a stride of textureWidth * 4 bytes into a buffer sized for imageWidth
     * * imageHeight. loadImage() sets both widths equal, so the rows land packed. Bytes go out in
     * R, G, B, A order, as glTexImage2D with GL_RGBA expects. The Bitmap is recycled at the end,
     * leaving only the byte buffer.
     */
    public void convertToBytes() {
        pixels = ByteBuffer.allocate(imageWidth * imageHeight * 4);
        byte[] dst = pixels.array();

        final int count = imageWidth * imageHeight;
        final int indexCount = imageWidth;
        final int indexCount2 = imageHeight;
        final int offset = 0;

        int[] bitmapPixels = new int[count];
        // getPixels fills one ARGB int per pixel, row after row, with a stride of the image width.
        bitmap.getPixels(bitmapPixels, offset, indexCount, 0, 0, indexCount, indexCount2);

        int dstIndexEnd = 0;

        for (int i = 0; i < indexCount2; i++) {
            int dstIndex = dstIndexEnd;
            for (int j = 0; j < indexCount; j++) {
                int argb = bitmapPixels[j + i * indexCount];
                float alpha = 255.0f / (float) Color.alpha(argb);

                dst[dstIndex + 3] = (byte) (Color.alpha(argb) & 0xff);
                dst[dstIndex + 0] = (byte) (SLMath.minInt(Color.red(argb), 0xff) & 0xff);
                dst[dstIndex + 1] = (byte) (SLMath.minInt(Color.green(argb), 0xff) & 0xff);
                dst[dstIndex + 2] = (byte) (SLMath.minInt(Color.blue(argb), 0xff) & 0xff);

                dstIndex += 4;
            }

            dstIndexEnd += textureWidth * 4;
        }

        recycleBitmap();
    }

    /**
     * Get the OpenGL ES texture handle
     */
    public int getTexture() {
        return texture;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public boolean hasContent() {
        return bitmap != null || texture != 0 || pixels != null;
    }

    /**
     * A nonzero texture already makes hasContent() true, so in effect the result is whether a
     * texture name exists.
     */
    public boolean isUploaded() {
        boolean result = true;

        if (!hasContent()) {
            result = false;
        } else if (texture == 0) {
            result = false;
        }

        return result;
    }

    /**
     * An existing texture name is reused and only uploaded again. The method returns false when
     * glGenTextures gives 0, before anything is uploaded.
     */
    public boolean createTexture() {
        boolean result = true;

        if (texture == 0) {
            int textureGen[] = new int[1];

            GLES20.glGenTextures(1, textureGen, 0);
            texture = textureGen[0];

            if (texture == 0) {
                result = false;
                return result;
            }
        }
        // upload the image data
        uploadTexture();

        // attach the texture as the framebuffer's color target
        if (framebuffer != 0) {
            // Attaches to whatever framebuffer is currently bound, which is the one
            // createFramebuffer() left bound, because neither this method nor uploadTexture()
            // binds it.
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);

        }
        if (texture == 0) {
            
            result = false;
        }
        return result;
    }

    /**
     * Uploads the image buffer to the OpenGL context
     */
    public void uploadTexture() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

        // With a framebuffer, a fresh zero-filled buffer of pixelBytes is uploaded, which gives
        // the texture its storage at texture size, and is released again after the upload.
        if (framebuffer != 0) {
            allocatePixels();
        }

        // Format 0 is RGBA bytes, and format 1 goes to native code with the palette and index
        // arrays. Any other value uploads nothing but still gets the parameters below.
        switch (format) {
        case 0:
            if (pixels != null) {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, textureWidth, textureHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            } else
                // no pixel buffer, upload the bitmap directly
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            break;

        case 1:
            TexImage2D_Palette(textureWidth, textureHeight, imageWidth, imageHeight, paletteIndices, palette);
            break;
        }

        if (framebuffer != 0) {
            releasePixels();
        }

        applyTexParams();

    }

    /**
     * Zero marks that no texture exists, so it is deleted at most once and repeated calls do
     * nothing.
     */
    public void deleteTexture() {
        if (texture != 0) {
            int[] textureDeleteQueue = new int[1];
            textureDeleteQueue[0] = texture;
            GLES20.glDeleteTextures(1, textureDeleteQueue, 0);
            texture = 0;
        }
    }

    /**
     * Releases the pixel buffer
     */
    public void releasePixels() {
        pixels = null;
    }

    /**
     * Allocates the pixel buffer
     */
    public void allocatePixels() {
        pixels = ByteBuffer.allocate(pixelBytes);
    }

    /**
     * Both names use zero for none, so each is deleted at most once and the method can run again
     * safely after reset.
     */
    public void deleteFramebuffer() {
        int queue[] = new int[1];

        if (framebuffer != 0) {
            queue[0] = framebuffer;
            GLES20.glDeleteFramebuffers(1, queue, 0);
            framebuffer = 0;
        }

        if (renderbuffer != 0) {
            queue[0] = renderbuffer;
            GLES20.glDeleteRenderbuffers(1, queue, 0);
            renderbuffer = 0;
        }

    }

    public int getFramebuffer() {
        return framebuffer;
    }

    /**
     * Release the underlying bitmap object
     */
    public void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    // Nearest filtering for both minification and magnification
    public void setNearest(boolean b) {
        setNearestMin(b);
        setNearestMag(b);
    }

    public ByteBuffer getPixels() {
        return pixels;
    }

    /** Clears the pixels to transparent. */
    public void clear() {
        // Only the Bitmap is erased; the byte buffer and texture keep their contents.
        if (bitmap != null) {
            bitmap.eraseColor(0);
        }
    }

    private boolean alphaEnabled = true;

    public void setAlphaEnabled(boolean enabled) {
        alphaEnabled = enabled;
        if (bitmap != null) {
            bitmap.setHasAlpha(enabled);
        }
    }

    /**
     * Returns the image size, not the padded texture size.
     */
    public int getWidth() {
        return getImageWidth();
    }

    public int getHeight() {
        return getImageHeight();
    }
}
