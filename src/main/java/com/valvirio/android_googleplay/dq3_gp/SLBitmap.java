/*
 * Holds an image's pixels and its OpenGL ES 2.0 texture. loadFromBytes decodes encoded image bytes
 * into an RGBA ByteBuffer, and allocate reserves a blank buffer padded to power-of-two sizes.
 * Format 0 uploads that buffer (or the Bitmap), and format 1 uploads palette indices through a
 * native call. createTexture generates the texture id and calls uploadTexture; when a framebuffer
 * exists, it also attaches the texture as that framebuffer's colour target. The GL calls need a
 * current GL context on the calling thread, and reset frees the Bitmap, texture and framebuffer.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

public class SLBitmap extends SLObject {	
	
	public static SLBitmap create(int width, int height) {
		return createWithFormat(0, width, height);
	}
	
	/**
	 * When allocate fails because a side is zero, the object is released through SLFunc.release
	 * and null is returned.
	 */
	public static SLBitmap createWithFormat(int format, int textureWidth, int textureHeight) {
		SLBitmap bitmap = new SLBitmap();
		if (!bitmap.allocate(format, textureWidth, textureHeight, true)) {
			if (bitmap != null) {
				SLFunc.release(bitmap);
			}
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * The pixel buffer is dropped right after the framebuffer and its depth renderbuffer are made,
	 * because the contents come from rendering. The colour texture is attached later, when
	 * createTexture runs while this framebuffer is still bound.
	 */
	public static SLBitmap createRenderTarget(int textureWidth, int textureHeight) {
		SLBitmap bitmap = new SLBitmap();
		if (!bitmap.allocate(0, textureWidth, textureHeight, true)) {
			if (bitmap != null) {
				SLFunc.release(bitmap);
			}
			bitmap = null;
		} else {
			bitmap.createFramebuffer(true);
			bitmap.releasePixels();
		}
		return bitmap;
	}
	
	public SLBitmap() {		
		resetFields();
	}
	
	private void resetFields() {
		bitmap = null;
		textureWidth = textureHeight = 0;
		textureId = 0;
		framebufferId = 0;
		renderbufferId = 0;
		palette = null;
		paletteIndices = null;
		format = 0;
		minFilterNearest = magFilterNearest = false;
		filterEnabled = true;
	};
	
	/**
	 * Acts on whichever texture is bound to GL_TEXTURE_2D, so callers bind textureId first.
	 */
	private void applyTexParams()
	{
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		if (magFilterNearest)
		{
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		}
		else
		{
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		}
		if (minFilterNearest)
		{
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		}
		else
		{
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		}
	}
	
	@Override
	public void reset() {
		recycleBitmap();
		deleteTexture();
		deleteFramebuffer();
		
		super.reset();
	}
	
	/**
	 * Decodes encodedData again when buildPixelBuffer has already recycled the Bitmap. This relies
	 * on loadFromBytes having stored encodedData.
	 */
	public Bitmap init() {
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeByteArray(encodedData, 0, encodedData.length);
		}
		return bitmap;
	}
	
	/**
	 * Reads this object's CPU-side pixels and writes them into bitmap2's texture at (dstX, dstY).
	 * The default case needs pixelBuffer to be present.
	 */
	public void copyPixels(SLBitmap bitmap2, int srcX, int srcY, int dstX, int dstY, int width2, int height2) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmap2.getTextureId());

		int bufSize = width2 * height2 * 4;
		ByteBuffer buffer = ByteBuffer.allocate(bufSize);
		byte[] texBuf = buffer.array();

		switch (format) {
		case 1:
		{
			byte[] palette2 = this.palette;
			byte[] paletteIndices2 = this.paletteIndices;
			
			// source rows are copied bottom-up
			for (int y = srcY + height2 - 1, dstOffset = 0; y >= srcY; --y)
			{
				// Palette indices use width as the row stride, one byte per pixel. Each index
				// times 4 picks an RGBA palette entry, so index 5 reads palette bytes 20 to 23.
				for (int x = srcX, srcOffset = y * width + x; x < srcX + width2; ++x, dstOffset += 4)
				{
					int pal_index = ((int) paletteIndices2[srcOffset++]&0xff) * 4;
					byte r = (byte) ((int)palette2[pal_index+0]&0xff);
					byte g = (byte) ((int)palette2[pal_index+1]&0xff);
					byte b = (byte) ((int)palette2[pal_index+2]&0xff);
					byte a = (byte) ((int)palette2[pal_index+3]&0xff);
					texBuf[dstOffset+0] = r;
					texBuf[dstOffset+1] = g;
					texBuf[dstOffset+2] = b;
					texBuf[dstOffset+3] = a;
				}
			}
			
			break;
		}
		
		default:
		{
			byte[] buf = pixelBuffer.array();
			for (int y = 0; y < height2; ++y)
			{
				// Source rows use textureWidth as the stride. For srcX=2, srcY=1 and
				// textureWidth=64, the first row starts at (64 + 2) * 4 = 264.
				System.arraycopy(buf, ((srcY + y) * textureWidth + srcX) * 4, texBuf, width2 * y * 4, width2 * 4);
			}
			
			break;
		}
		}
		
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, dstX, dstY, width2, height2, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
		
        GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, 0 );
	}
	
	/**
	 * GL work happens only when the flag actually changes. The texture is left bound afterwards.
	 */
	public void setMagFilterNearest(boolean nearest) {
		if (magFilterNearest != nearest) {
			magFilterNearest = nearest;
	
			if (isTextured()) {
			    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			    applyTexParams();
			}
	    }
	}
	
	/**
	 * Doubles up from 2 until each side reaches the request or passes 1024. So 300×100 gives
	 * 512×128, 1 gives 2, and any request above 1024 gives 2048. A zero width or height returns
	 * false.
	 */
	boolean allocate(int fmt, int width2, int height2, boolean pow2Enabled) {
		if (width2 * height2 == 0) {
			return false;
		}
		
		int texWidth = 2, texHeight = 2;
		if (pow2Enabled) {
			while (texWidth <= 1024 && texWidth < width2) {
				texWidth *= 2;
			}
			while (texHeight <= 1024 && texHeight < height2) {
				texHeight *= 2;
			}
		} else {
			texWidth = width2;
			texHeight = height2;
		}
	
		// Sized from the padded texture dimensions, so the buffer covers the whole texture and not
		// just the image.
		int bufSize = texWidth * texHeight * 4;
		
		width=width2;
		height=height2;
		textureWidth = texWidth;
		textureHeight = texHeight;
		bufferSize = bufSize;

		allocatePixels();
		format = fmt;
		
		return true;
	}
	
	/**
	 * Keeps the encoded bytes so init can decode them again. The texture size equals the image
	 * size with no padding. buildPixelBuffer then recycles the Bitmap, so success is judged by the
	 * pixel buffer.
	 */
	public boolean loadFromBytes(byte buffer[]) {
		if (buffer == null) {
			return false;
		}
		
		encodedData = buffer;
		bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		if (bitmap == null) {
			return false;
		}

		width = textureWidth = bitmap.getWidth();
		height = textureHeight = bitmap.getHeight();
		
		buildPixelBuffer();
		
		return (pixelBuffer != null);
	}
	
	private native static void TexImage2D_Palette(int textureWidth, int textureHeight, int width, int height, byte[] paletteIndices, byte[] palette24);
	/**
	 * Allocates at texture size in ARGB_8888 and replaces the stored Bitmap reference.
	 */
	public Bitmap createBitmap() {
		bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		return bitmap;
	}
	
	/**
	 * A framebuffer-backed texture gets a temporary zero-filled buffer for the upload, and the
	 * buffer is dropped again afterwards. Format 0 prefers pixelBuffer and falls back to the
	 * Bitmap. Any other format uploads nothing but still sets parameters on the bound texture.
	 */
	public void uploadTexture() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		if (framebufferId != 0) {
			allocatePixels();
		}
	
		switch (format) {
		case 0:
			if (pixelBuffer != null) {
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, textureWidth, textureHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
			} else {
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			}
			break;
	
		case 1:
			TexImage2D_Palette(textureWidth, textureHeight, width, height, paletteIndices, palette);
			break;
			
		default:
			break;
		}
	
		if (framebufferId != 0) {
			releasePixels();
		}
	
		applyTexParams();
	}
	
	public void setMinFilterNearest(boolean nearest) {
		if (minFilterNearest != nearest) {
			minFilterNearest = nearest;

			if (isTextured()) {
			    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			    applyTexParams();
			}
	    }
	}
	
	/**
	 * Converts Android's ARGB ints into RGBA byte order, so 0x80FF0000 is stored as FF 00 00 80.
	 * This needs a live Bitmap, and the Bitmap is recycled at the end.
	 */
	public void buildPixelBuffer() {
		int bufSize = width * height * 4;
		pixelBuffer = ByteBuffer.allocate(bufSize);
		byte[] buf = pixelBuffer.array();
		
		int[] pixelArray = new int[width*height];
		bitmap.getPixels( pixelArray , 0, width, 0, 0, width, height);
		int dstOffset = 0;
		for (int y = 0, srcOffset = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				int color = pixelArray[srcOffset++];				
				
				// calculate alpha
				int a = Color.alpha(color);
				float a_recip = ((float) 0xFF) / a;
		
				// calculate rgb
				int r = SLMath.minInt(Color.red(color), 0xFF);
				int g = SLMath.minInt(Color.green(color), 0xFF);
				int b = SLMath.minInt(Color.blue(color), 0xFF);
		
				// store in pixel buffer
				buf[dstOffset+3] = (byte)( a & 0xFF );
				buf[dstOffset+0] = (byte)( r & 0xFF );
				buf[dstOffset+1] = (byte)( g & 0xFF );
				buf[dstOffset+2] = (byte)( b & 0xFF );
	
				dstOffset += 4;
			}
			// Each row starts at a multiple of textureWidth * 4, the same layout copyPixels reads.
			dstOffset = (y + 1) * textureWidth * 4;
		}
		
		// release bitmap
		recycleBitmap();
	}
	
	/**
	 * Deletes any earlier framebuffer, then leaves the new one bound so that createTexture can
	 * attach its colour texture. The optional renderbuffer holds 16-bit depth only and is sized to
	 * the texture.
	 */
	public boolean createFramebuffer(boolean allocDepthStencilBuffer) {
		deleteFramebuffer();
	
		int[] temp = new int[1];
		GLES20.glGenFramebuffers(1, temp, 0);
		framebufferId = temp[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
	    if (allocDepthStencilBuffer) {
			GLES20.glGenRenderbuffers(1, temp, 0);
			renderbufferId = temp[0];
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferId);
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, textureWidth, textureHeight);
		    GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbufferId);
	    }
	    
	    return true;
	}

	
	public int getTextureId() {
		return textureId;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getWidth() {
		return width;
	}
	public int getTextureWidth() {
		return textureWidth;
	}

	public int getTextureHeight() {
		return textureHeight;
	}
	
	/**
	 * True while any one of the Bitmap, the GL texture or the CPU pixel buffer is still held.
	 */
	public boolean hasData() { 
		return (bitmap != null || textureId != 0 || pixelBuffer != null); 
	}
	
	public boolean isTextured() {
		return (hasData() && textureId != 0);
	}
	
	/**
	 * An existing id is reused, so calling this again uploads the pixels once more. It returns
	 * false only when glGenTextures yields 0.
	 */
	public boolean createTexture() {
		if (textureId == 0) {
			int[] temp = new int[1];
			GLES20.glGenTextures(1, temp, 0);
			textureId = temp[0];
			if (textureId == 0) {
				return false;
			}
		}
		uploadTexture();
		
		// Attaches the texture to whichever framebuffer is currently bound.
		if (framebufferId != 0) {
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
		}
		
		return (textureId != 0);
	}
	
	public void deleteTexture()
	{
		if (textureId != 0)
		{
			int[] temp = new int[1];
			temp[0] = textureId;
			GLES20.glDeleteTextures(1, temp, 0);
			textureId = 0;
		}
	}
	
	public boolean isMagFilterNearest(){
		return magFilterNearest;
	}
	
	public void releasePixels() {
		pixelBuffer = null;
	}
	
	public void allocatePixels() {
		pixelBuffer = ByteBuffer.allocate(bufferSize);
	}
	
	/**
	 * Once both ids are 0, further calls issue no GL deletes.
	 */
	public void deleteFramebuffer()
	{
		int[] temp = new int[1];
		if (framebufferId != 0)
		{
			temp[0] = framebufferId;
			GLES20.glDeleteFramebuffers(1, temp, 0);
			framebufferId = 0;
		}
		
		if (renderbufferId != 0)
		{
			temp[0] = renderbufferId;
			GLES20.glDeleteRenderbuffers(1, temp, 0);
			renderbufferId = 0;
		}
	}
	
	public int getFramebufferId() {
		return framebufferId;
	}
	
	public void recycleBitmap()
	{
		if (bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	protected ByteBuffer pixelBuffer;
	protected Bitmap bitmap;
	protected byte[] encodedData;
	protected int width, height, format;
	protected int textureWidth, textureHeight;
	
	protected int bufferSize;
	protected int textureId, framebufferId, renderbufferId;

	protected boolean magFilterNearest;
	protected boolean minFilterNearest;
	protected boolean filterEnabled;

	/**
	 * Four bytes (RGBA) per palette entry, looked up by the one-byte-per-pixel values in
	 * paletteIndices.
	 */
	protected byte[] palette;
	protected byte[] paletteIndices;
}
