/*
 * Keeps an image as pixels on the CPU side and builds an OpenGL ES 2.0 texture, and optionally a
 * framebuffer, from them. The pixels are either a decoded Bitmap or an RGBA byte buffer.
 * loadFromBytes decodes and then calls convertToRgba, which leaves only pixelBuffer; allocate
 * makes a blank buffer sized to a texture that may be rounded up to powers of two. createTexture
 * gets a texture id, and uploadTexture sends pixelBuffer, or the bitmap when there is no buffer.
 * create builds a render target: it allocates, adds a framebuffer with a 16-bit depth renderbuffer
 * and drops the pixels, and a later createTexture attaches the texture as that framebuffer's
 * colour target.
 */
package com.valvirio.android_googleplay.dq1_gp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

class SLBitmap extends SLObject {
	protected Bitmap				bitmap;
	/**
	 * RGBA bytes, four per texel, in rows texWidth texels wide; when not null it is uploaded in
	 * place of bitmap.
	 */
	protected ByteBuffer	pixelBuffer;
	/**
	 * create passes 0, uploadTexture handles only 0 and 1, and restoreBitmap rebuilds from
	 * pixelBuffer only for 1.
	 */
	protected int					type;
	protected int					width;
	protected int					height;
	/**
	 * The texture size can be larger than width and height after power-of-two rounding; the image
	 * then fills the top-left width x height texels.
	 */
	protected int					texWidth;
	protected int					texHeight;
	/**
	 * Set by allocate to texWidth * texHeight * 4; allocatePixels reuses it to make a fresh blank
	 * buffer.
	 */
	protected int					bufferSize;
	protected int					textureId;
	/**
	 * Kept so that restoreBitmap can decode the image again after convertToRgba has dropped
	 * bitmap.
	 */
	protected byte[]			sourceBytes;
	protected byte[]			pendingBytes;
	protected byte[]			tmpBytes;
	/**
	 * When true, the matching filter uses GL_NEAREST; when false, GL_LINEAR.
	 */
	protected boolean			nearestMin;
	protected boolean			nearestMag;
	protected boolean			enabled;
	/**
	 * A value of 0 means no such GL object exists, which is what the delete and create paths test
	 * for.
	 */
	protected int					renderbuffer;
	protected int					framebuffer;
	
	public SLBitmap() {
		super();
		resetState();
	}
	/**
	 * Returns null when width * height is 0. For example, create(300,200) gives a 512x256 texture
	 * and a 524288-byte buffer, which is then freed. The texture itself is still made later, by
	 * createTexture.
	 */
	public static SLBitmap create(int width,int height) {
		SLBitmap obj;
		
		obj = new SLBitmap();
		if (!obj.allocate(0,width,height,true)) {
			if (obj != null) SLFunc.discard(obj);
			obj = null;
		} else {
			obj.createFramebuffer(true);
			// The render target's content comes from drawing into the framebuffer, so no CPU copy
			// is kept; uploadTexture allocates a blank buffer again when it needs one.
			obj.releasePixels();
		}
		return obj;
	}
	private void resetState() {
		bitmap = null;
		texWidth = 0;
		texHeight = 0;
		textureId = 0;
		type = 0;
		this.nearestMag = false;
		this.nearestMin = false;
		this.enabled = true;
		this.framebuffer = 0;
		this.renderbuffer = 0;
		this.pendingBytes = null;
		this.tmpBytes = null;
	}
	/**
	 * Sets parameters on whatever texture is bound to GL_TEXTURE_2D, so callers bind textureId
	 * first. Both axes clamp to the edge, so edge texels do not wrap around.
	 */
	private void applyTexParams() {
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
		if (nearestMag) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_NEAREST);
		} else {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
		}
		if (nearestMin) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
		} else {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
		}
		SLRender3D.checkGlError("updateParam()");
	}
	@Override
	public void release() {
		if (bitmap != null) {
			bitmap = null;
		}
		deleteTexture();
		deleteFramebuffer();
	}
	public void setNearestMag(boolean value) {
		// GL is touched only when the flag changes and a texture exists; otherwise the value takes
		// effect at the next uploadTexture.
		if (nearestMag != value) {
			nearestMag = value;
			if (isValid()) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,textureId);
				applyTexParams();
			}
		}
	}
	/**
	 * Returns false and changes no field when width * height is 0. With forceSquare, each loop
	 * doubles from 2 until it reaches the request: width 300 goes 2, 4, ... 256, 512, so 512;
	 * width 1 gives 2; a request above 1024 leaves the loop at 2048. The buffer is new and filled
	 * with zeros.
	 */
	boolean allocate(int type,int width,int height,boolean forceSquare) {
		boolean result;
		
		if (width * height == 0) {
			result = false;
		} else {
			int texWidth2,texHeight2;
			if (forceSquare) {
				// round up to a power of two
				for (texWidth2 = 2;texWidth2 <= 1024;texWidth2 *= 2) {
					if (texWidth2 >= width) break;
				}
				for (texHeight2 = 2;texHeight2 <= 1024;texHeight2 *= 2) {
					if (texHeight2 >= height) break;
				}
			} else {
				texWidth2 = width;
				texHeight2 = height;
			}
			int bufferSize = texWidth2 * texHeight2 * 4;
			this.width = width;
			this.height = height;
			this.texWidth = texWidth2;
			this.texHeight = texHeight2;
			pixelBuffer = ByteBuffer.allocate(bufferSize);
			this.bufferSize = bufferSize;
			this.type = type;
			
			result = true;
		}
		return result;
	}
	/**
	 * Returns false for null bytes or a failed decode. On success, image size and texture size are
	 * both the decoded size, and only pixelBuffer is left once convertToRgba has dropped the
	 * bitmap.
	 */
	public boolean loadFromBytes(byte[] bytes) {
		boolean result = false;
		
		if (bytes != null) {
			sourceBytes = bytes;
			bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
			if (bitmap == null) return false;
			texWidth = bitmap.getWidth();
			width = texWidth;
			texHeight = bitmap.getHeight();
			height = texHeight;
			convertToRgba();
			if (pixelBuffer != null) result = true;
		}
		return result;
	}
	public Bitmap restoreBitmap() {
		if (bitmap == null) {
			// For type 1, each ARGB int is built from the RGBA bytes: byte 3 becomes alpha, byte 0
			// red, byte 1 green, byte 2 blue. Texels outside width x height stay 0, which is fully
			// transparent.
			if (type == 1 && pixelBuffer != null) {
				int index,index2;
				int[] pixels = new int[texWidth * texHeight];
				byte[] bytes = pixelBuffer.array();
				for (int y = 0;y < height;y++) {
					for (int x = 0;x < width;x++) {
						index = y * texWidth + x;
						index2 = index * 4;
						int pixel = (bytes[index2 + 3] & 0xff) << 24 | (bytes[index2 + 0] & 0xff) << 16 | (bytes[index2 + 1] & 0xff) << 8;
						pixel |= bytes[index2 + 2] & 0xff;
						pixels[index] = pixel;
					}
				}
				bitmap = Bitmap.createBitmap(pixels,texWidth,texHeight,Bitmap.Config.ARGB_8888);
			} else {
				bitmap = BitmapFactory.decodeByteArray(sourceBytes,0,sourceBytes.length);
			}
		}
		return bitmap;
	}
	public void setNearestMin(boolean value) {
		if (nearestMin != value) {
			nearestMin = value;
			if (isValid()) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,textureId);
				applyTexParams();
			}
		}
	}
	/**
	 * Replaces bitmap with a blank ARGB_8888 image of the texture size.
	 */
	public Bitmap createBitmap() {
		bitmap = Bitmap.createBitmap(texWidth,texHeight,Bitmap.Config.ARGB_8888);
		return bitmap;
	}
	/**
	 * The old framebuffer is deleted first so its handles are not lost, and the new one is left
	 * bound. With keepHandles set, a depth renderbuffer the size of the texture is attached. The
	 * colour attachment is added later by createTexture. Always returns true.
	 */
	public boolean createFramebuffer(boolean keepHandles) {
		int[] rbos = new int[1];
		
		deleteFramebuffer();
		GLES20.glGenFramebuffers(1,rbos,0);
		framebuffer = rbos[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,framebuffer);
		if (keepHandles) {
			GLES20.glGenRenderbuffers(1,rbos,0);
			renderbuffer = rbos[0];
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,renderbuffer);
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,GLES20.GL_DEPTH_COMPONENT16,texWidth,texHeight);
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,GLES20.GL_DEPTH_ATTACHMENT,GLES20.GL_RENDERBUFFER,renderbuffer);
		}
		SLRender3D.checkGlError("FrameBuffer");
		return true;
	}
	/**
	 * Needs a non-null bitmap. Writes R, G, B, A per pixel, the layout that GL_RGBA with
	 * GL_UNSIGNED_BYTE reads. Rows start at y * texWidth * 4, which equals width * 4 when called
	 * from loadFromBytes, since it sets the two sizes equal. Ends by clearing bitmap.
	 */
	public void convertToRgba() {
		int index2;
		pixelBuffer = ByteBuffer.allocate(width * height * 4);
		byte[] bytes = pixelBuffer.array();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels,0,width,0,0,width,height);
		for (int y = 0;y < height;y++) {
			index2 = y * (texWidth * 4);
			for (int x = 0;x < width;x++) {
				int pixel = pixels[y * width + x];
				int alpha = Color.alpha(pixel);
				float temp = 255.0F / alpha; 
				bytes[index2 + 3] = (byte)(alpha & 0xff);
				bytes[index2 + 0] = (byte)(SLMath.minInt(Color.red(pixel),255) & 0xff);
				bytes[index2 + 1] = (byte)(SLMath.minInt(Color.green(pixel),255) & 0xff);
				bytes[index2 + 2] = (byte)(SLMath.minInt(Color.blue(pixel),255) & 0xff);
				index2 += 4;
			}
		}
		bitmap = null;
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
	public int getTexHeight() {
		return texHeight;
	}
	public int getTexWidth() {
		return texWidth;
	}
	public boolean hasPixels() {
		return (bitmap != null) || (pixelBuffer != null); 
	}
	/**
	 * True only when there are pixels and also a texture id.
	 */
	public boolean isValid() {
		return hasPixels() && (textureId != 0);
	}
	/**
	 * Reuses an existing id and returns false if glGenTextures gives 0. With a framebuffer, the
	 * texture becomes its colour attachment 0, and the framebuffer bound before is bound again
	 * afterwards, so the caller's binding stays as it was.
	 */
	public boolean createTexture() {
		boolean result;
		
		if (textureId == 0) {
			int[] textureIds = new int[1];
			GLES20.glGenTextures(1,textureIds,0);
			SLRender3D.checkGlError("glGenTextures()");
			textureId = textureIds[0];
			if (textureId == 0) return false;
		}
		uploadTexture();
		if (framebuffer != 0) {
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,0);
			int[] prevFramebuffer = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING,prevFramebuffer,0);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,framebuffer);
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D,textureId,0);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,prevFramebuffer[0]);
		}
		SLRender3D.checkGlError("genTexture()");
		result = (textureId != 0);
		return result;
	}
	/**
	 * Leaves textureId bound. With a framebuffer, a zeroed buffer of bufferSize is made so that
	 * glTexImage2D defines blank storage of the texture size, and it is freed after upload. A type
	 * other than 0 or 1 uploads nothing, but the parameters are still applied.
	 */
	public void uploadTexture() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,textureId);
		if (framebuffer != 0) {
			allocatePixels();
		}
		switch(type) {
		case 0:
		case 1:
			if (pixelBuffer == null) {
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D,0,bitmap,0);
			} else {
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,0,GLES20.GL_RGBA,texWidth,texHeight,0,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,pixelBuffer);
			}
			break;
		}
		if (framebuffer != 0) {
			releasePixels();
		}
		SLRender3D.checkGlError("updateTexture()");
		applyTexParams();
	}
	public void deleteTexture() {
		// The id is reset to 0, so a second call, or a call from release, does nothing.
		if (textureId != 0) {
	    int[] textures = {textureId};
	    GLES20.glDeleteTextures(1,textures,0);
	    textureId = 0;
		}
	}
	public void releasePixels() {
		pixelBuffer = null;
	}
	public void allocatePixels() {
		pixelBuffer = ByteBuffer.allocate(bufferSize);
	}
	public void deleteFramebuffer() {
		int[] rbos = new int[1];
		if (framebuffer != 0) {
			rbos[0] = framebuffer;
			GLES20.glDeleteFramebuffers(1,rbos,0);
			framebuffer = 0;
		}
		if (renderbuffer != 0) {
			rbos[0] = renderbuffer;
			GLES20.glDeleteRenderbuffers(1,rbos,0);
			renderbuffer = 0;
		}
	}
	public int getFramebuffer() {
		return framebuffer;
	}
	public void clearBitmapRef() {
		bitmap = null;
	}
}
