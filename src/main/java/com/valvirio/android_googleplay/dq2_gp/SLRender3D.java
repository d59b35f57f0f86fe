/*
 * Collects 2D draw calls into per-level queues of pooled SLStackObj records, then replays them
 * with OpenGL ES 2.0 when render runs. Each drawing method writes its geometry into a region split
 * from the shared vertexData store. It also stamps the pooled record with the current level's
 * paint, scale, angle and layer offset, and enqueueObject adds blend, depth and shader flags taken
 * from flagBits. pushRenderTarget and popRenderTarget move stackIndex across up to three levels,
 * where level 0 is the screen, and popping renders the level before stepping back. render sets the
 * projection, binds and clears the framebuffer, and walks the queue, changing depth test, program,
 * blend and texture only when an item needs something different from the one before. initialize
 * must run on a live context before any drawing, and release frees what it built.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class SLRender3D
{
	/**
	 * These are bits 0 and 1 of pendingFlags. applyFlags sends bit i to the uniform cached in slot
	 * i + 6, so FLAG_TEXTURE drives u_flag0 (sample the texture) and FLAG_INVERT drives u_flag1,
	 * which makes the second shader discard fragments with alpha at or below zero.
	 */
	private static final int FLAG_TEXTURE		= 1;
	private static final int FLAG_INVERT		= 2;

	/**
	 * Bits kept per stack level in flagBits. enqueueObject turns BIT_OPAQUE into item flag 4, or
	 * else BIT_SNAP into item flag 2, and copies BIT_DEPTH and BIT_SHADER unchanged. render reads
	 * BIT_3D to choose the perspective path.
	 */
	private static final int BIT_SNAP			= 1;
	private static final int BIT_OPAQUE			= 4;
	private static final int BIT_DEPTH			= 16;
	private static final int BIT_SHADER			= 32;
	private static final int BIT_3D				= 256;

	/**
	 * Values of SLStackObj.bufferId that pick a case in render's switch. When several items with
	 * the same bufferId come in a row, the texture and flag setup that a type change triggers is
	 * skipped.
	 */
	private static final int BUFFER_LINE			= 0;
	private static final int BUFFER_QUAD			= 1;
	private static final int BUFFER_POLY			= 3;
	private static final int BUFFER_QUAD_TEX		= 5;
	private static final int BUFFER_STENCIL_CLIP	= 6;
	private static final int BUFFER_DRAW_AREA		= 7;
	private static final int BUFFER_TEX_NEAREST		= 8;
	private static final int BUFFER_TEX_LINEAR		= 9;

	/**
	 * drawText and drawTextScaled use the 32-high context when the paint's text size is above 16
	 * and the 16-high context otherwise; for example, size 20 picks index 1.
	 */
	private static final int TEXT_HEIGHT_THRESHOLD		= 16;
	private static final int TEXT_HEIGHT_BIG			= 32;
	private static final int TEXT_HEIGHT_SMALL			= 16;
	private static final int TEXT_CONTEXT_MAX			= 2;
	/**
	 * QUEUE_SIZE caps each level's queue and sizes the shared objectPool. RENDER_STACK_SIZE is the
	 * number of levels: level 0 is the screen, and levels 1 and 2 are render targets.
	 */
	private static final int QUEUE_SIZE					= 1024;
	private static final int RENDER_STACK_SIZE			= 3;

	private static SLTextContext[] textContexts	= new SLTextContext[TEXT_CONTEXT_MAX];

	/**
	 * One queue per stack level. queueCounts holds how many entries of each are live, and
	 * objectCount totals the enqueues since the last reset at level 0.
	 */
	private static SLStackObj[][] objectQueues	= new SLStackObj[RENDER_STACK_SIZE][QUEUE_SIZE];
	private static int[] queueCounts			= new int[RENDER_STACK_SIZE];
	private static int objectCount;

	/**
	 * stackIndex selects which entry of every per-level array the public setters and draw calls
	 * act on. pendingFlags is the shader flag set wanted next, and appliedFlags is the set last
	 * uploaded to currentShader.
	 */
	private static int stackIndex;
	private static int pendingFlags;
	private static int appliedFlags;

	/**
	 * Round-robin cursor into objectPool. Each draw call takes the slot here, resets it and
	 * advances, wrapping to 0 at 1024, so a slot is reused after 1024 further draws across all
	 * levels.
	 */
	private static int poolIndex;

	private static SLStackObj[] objectPool;

	private static SLBitmap[] renderTargets		= new SLBitmap[RENDER_STACK_SIZE];
	private static SLPaint[] paints				= new SLPaint[RENDER_STACK_SIZE];
	private static SLCamera[] cameras			= new SLCamera[RENDER_STACK_SIZE];
	private static SLColor[] clearColors		= SLColor.createArray( RENDER_STACK_SIZE );

	/**
	 * Per-level draw state copied into each queued item. fineOffset and coarseOffset are summed
	 * into the item's layer offset, translations holds the x/y scale, and depths holds the value
	 * render passes to modelMatrix.rotate as the angle.
	 */
	private static int[] fineOffset				= new int[RENDER_STACK_SIZE];
	private static int[] coarseOffset			= new int[RENDER_STACK_SIZE];
	private static int[] drawCounter			= new int[RENDER_STACK_SIZE];
	private static SLVec2[] translations		= SLVec2.createArray( RENDER_STACK_SIZE );
	private static float[] depths				= new float[RENDER_STACK_SIZE];
	private static SLBit[] flagBits				= SLBit.createArray( RENDER_STACK_SIZE );
	/**
	 * Scale applied to the whole model matrix at level 0 only; setUvScale sets it.
	 */
	private static SLVec2 uvScale				= new SLVec2( 1.0f, 1.0f );

	private static SLStackObj[] spareObjects	= SLStackObj.createArray( 1024 );

	/**
	 * Per-level record of stencil rectangles, each tied to one stencil bit. render clears it at
	 * the start, together with the stencil buffer.
	 */
	private static SLClipObj[] clipObjs			= SLClipObj.createArray( RENDER_STACK_SIZE );

	/**
	 * vertexData is the shared store that draw calls split regions from. quadData holds one
	 * four-vertex quad that clipRect and flushBlend reuse for immediate draws.
	 */
	private static SLVtxData vertexData = new SLVtxData();
	private static SLVtxData quadData = new SLVtxData();

	private static SLMatrix projMatrix = new SLMatrix();
	private static SLMatrix modelMatrix = new SLMatrix();

	private static float[] projScratch = new float[16];
	private static float[] modelScratch = new float[16];

	private static SLShader[] shaders = new SLShader[2];
	private static SLShader currentShader;

	private static int reserved[] = new int[8];

	/**
	 * viewWidth and viewHeight, multiplied by SLFunc.getScale(), give the viewport size used by
	 * render and flushBlend. screenWidth is also the base of the 3D focal distance for render
	 * targets.
	 */
	public static int viewWidth = 512;
	public static int viewHeight = 512;
	public static float screenScale = 1.0f;
	public static int screenWidth = 320;
	public static int screenHeight = 480;

	/**
	 * Must run before any draw or render call, on a current GLES context since it compiles
	 * programs. It builds both text contexts, the object pool, one paint and clear color per
	 * level, the shared vertex store, the white quad and both shader programs.
	 */
	public static void initialize()
	{
		int index;

		textContexts[0] = new SLTextContext( TEXT_HEIGHT_SMALL );
		textContexts[1] = new SLTextContext( TEXT_HEIGHT_BIG );

		objectPool			= SLStackObj.createArray( QUEUE_SIZE );
		poolIndex = 0;

		for( index = 0; index < RENDER_STACK_SIZE; index++ )
		{
			paints[index] = new SLPaint();

			queueCounts[index] = 0;
			clearColors[index].setPacked( 0xFF );
		}

		vertexData.allocate( 4096, QUEUE_SIZE );

		quadData.allocateSingle( 1 );
		// Every color byte of the single quad is 255. The vertex shader divides a_color by 255.0,
		// so each channel reaches the fragment shader as 1.0.
		quadData.putColorBytes(
			0,
			new byte[]{
			(byte)255,
			(byte)255,
			(byte)255,
			(byte)255,
			(byte)255,
			(byte)255,
			(byte)255,
			(byte)255,
			(byte)255,
			(byte)255,
			(byte)255,
			(byte)255,
			(byte)255,
			(byte)255,
			(byte)255,
			(byte)255 } );

		stackIndex = 0;

		// Index 0 multiplies the texture by the vertex color only when u_flag0 is set. Index 1
		// does the same and, when u_flag1 is set, discards fragments whose alpha is at or below
		// zero, so those fragments write neither color nor depth.
		String[] fragmentShaders =
		{
			"precision mediump float;"
				+ "\tvarying highp vec2 v_texCoord;"
				+ "varying highp vec4 v_color;"
				+ "varying float v_bclip;"
				+ "uniform lowp sampler2D s_texture0;"
				+ "uniform int u_flag0;"
				+ "uniform int u_flag1;"
				+ "void main()"
				+ "{"
				+ "\tif( u_flag0 != 0 ){"
				+ "\t\tgl_FragColor\t= texture2D(s_texture0, v_texCoord) * v_color;"
				+ "\t}else{"
				+ "\t\tgl_FragColor\t= v_color;"
				+ "\t}"
				+ "}",

			"precision mediump float;"
				+ "\tvarying highp vec2 v_texCoord;"
				+ "varying highp vec4 v_color;"
				+ "varying float v_bclip;"
				+ "uniform lowp sampler2D s_texture0;"
				+ "uniform int u_flag0;"
				+ "uniform int u_flag1;"
				+ "void main()"
				+ "{"
				+ "\tvec4 baseColor;"
				+ "\t\t "
				+ "\tif( u_flag0 != 0 ){"
				+ "\t\tbaseColor\t= texture2D(s_texture0, v_texCoord) * v_color; "
				+ "\t}else{ "
				+ "\t\tbaseColor\t= v_color;"
				+ "\t}"
				+ "\t\t\t "
				+ "\tif( u_flag1 != 0 && baseColor.a <= 0.0){"
				+ "\t \t\tdiscard;"
				+ "\t \t}else{"
				+ "\t\tgl_FragColor\t= baseColor;"
				+ "\t}"
				+ "}"
		};

		for( index = 0; index < 2; index++ )
		{
			// Both programs share this vertex shader. Colors arrive as unnormalized unsigned bytes
			// (setColorPointer passes false), which is why v_color is divided by 255.0.
			shaders[index] = new SLShader(
				"uniform mat4 u_projMatrix;"
					+ "uniform mat4 u_modelMatrix;"
					+ "attribute vec4 a_pos;"
					+ "attribute vec4 a_texCoord;"
					+ "attribute vec4 a_color;"
					+ "varying highp vec2 v_texCoord;"
					+ "varying highp vec4 v_color;"
					+ "varying float v_bclip;"
					+ "uniform bool u_bclip;"
					+ "uniform bool u_bclip1;"
					+ "uniform bool u_bclip2;"
					+ "uniform bool u_bclip3;"
					+ "uniform bool u_bclip4;"
					+ "uniform vec4 u_clipPlane2;"
					+ "uniform vec4 u_clipPlane3;"
					+ "uniform vec4 u_clipPlane4;"
					+ "void main()"
					+ "{"
					+ "\tgl_Position = u_projMatrix * u_modelMatrix * a_pos;"
					+ "\t\tv_texCoord = a_texCoord.xy;"
					+ "\tv_color = a_color/255.0;"
					+ "\t\t"
					+ "\t\t"
					+ "\t\t"
					+ "}",
				fragmentShaders[index] );

			shaders[index].init();

			// These slot numbers are the keys the rest of the class passes to getLocation: 0 and 1
			// are the matrices, 2 positions, 3 texture coordinates, 4 colors, 5 the sampler, and 6
			// and 7 the flag uniforms that applyFlags writes.
			shaders[index].cacheLocation( 0, "u_projMatrix" );
			shaders[index].cacheLocation( 1, "u_modelMatrix" );
			shaders[index].cacheLocation( 2, "a_pos" );
			shaders[index].cacheLocation( 4, "a_color" );
			shaders[index].cacheLocation( 3, "a_texCoord" );
			shaders[index].cacheLocation( 5, "s_texture0" );
			shaders[index].cacheLocation( 6, "u_flag0" );
			shaders[index].cacheLocation( 7, "u_flag1" );
		}
	}

	public static void setTextSize(float size)
	{
		paints[stackIndex].setTextSize( size );
	}

	/**
	 * Both overloads only record state for the current level. Items already queued keep the scale
	 * and angle they were built with, because each draw copies translations and depths into its
	 * item.
	 */
	public static void setScale(float x, float y)
	{
		translations[stackIndex].set( x, y );
	}

	public static void setScale(float x, float y, float depth)
	{
		translations[stackIndex].set( x, y );
		depths[stackIndex] = depth;
	}

	/**
	 * Limits drawing to a rectangle through the stencil buffer, giving each distinct rectangle its
	 * own stencil bit so several clips can coexist. A rectangle already recorded this frame only
	 * reselects its bit, while a new one is first drawn into its bit. render calls this when the
	 * queue reaches a BUFFER_STENCIL_CLIP item; setClip calls it directly.
	 */
	public static void clipRect(float x,
								float y,
								float width,
								float height)
	{
		GLES20.glEnable( GLES20.GL_STENCIL_TEST );

		int stencilBit = clipObjs[stackIndex].find( x, y, width, height );

		if( stencilBit == -1 )
		{
			// not found

			stencilBit = clipObjs[stackIndex].add( x, y, width, height );

			// Reached when clipObjs cannot take another rectangle. After the clear the new
			// rectangle restarts at bit 0, so earlier clip shapes stop applying.
			if( stencilBit == -1 )
			{
				// clear all stencil bits.

				GLES20.glStencilMask( 0xFF );
				GLES20.glClear( 1024 );

				stencilBit = 0;
			}

			// Example: stencilBit 2 gives mask 4, so only that bit is written and tested, and the
			// other rectangles' bits stay intact.
			GLES20.glStencilMask( 1 << stencilBit );

			// With the depth test on and the function GL_NEVER, every fragment fails depth, so
			// nothing reaches the color or depth buffers. The REPLACE op for depth failure still
			// stamps the stencil bit over the rectangle. The depth test is switched on only for
			// this draw and restored afterwards.
			GLES20.glDepthFunc( GLES20.GL_NEVER );

			boolean depthTestEnabled = GLES20.glIsEnabled( GLES20.GL_DEPTH_TEST );

			if( depthTestEnabled == false )
			{
				GLES20.glEnable( GLES20.GL_DEPTH_TEST );
			}

			GLES20.glDepthMask( false );

			GLES20.glStencilFunc( GLES20.GL_ALWAYS, 1 << stencilBit, 1 << stencilBit );
			GLES20.glStencilOp( GLES20.GL_REPLACE, GLES20.GL_REPLACE, GLES20.GL_REPLACE );

			float halfWidth = width / 2.0f;
			float halfHeight = height / 2.0f;
			// Y is negated because the projection has y pointing up while callers pass y growing
			// downward. The four corners are ordered for a triangle strip.
			float[] vertex =
			{
				x, -y, 0.0f,
				x, -( y + height ), 0.0f,
				x + width, -y, 0.0f,
				x + width, -( y + height ), 0.0f
			};

			quadData.putVertexFloats( 0, vertex );

			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );

			setVertexPointer( 3, quadData.vertexBuffer );
			setColorPointer( 4, quadData.colorBuffer );

			// Draws with whatever model matrix is current; inside render that is the base matrix
			// pushed before the queue loop.
			uploadModel();
			GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, 4 );

			GLES20.glDepthMask( true );

			GLES20.glDepthFunc( GLES20.GL_LEQUAL );

			// From here on, fragments pass only where this rectangle's bit is set, and KEEP stops
			// later draws from altering the stencil.
			GLES20.glStencilFunc( GLES20.GL_EQUAL, 1 << stencilBit, 1 << stencilBit );
			GLES20.glStencilOp( GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP );

			if( depthTestEnabled == false )
			{
				GLES20.glDisable( GLES20.GL_DEPTH_TEST );
			}
		}
		else
		{
			GLES20.glStencilMask( 1 << stencilBit );
			GLES20.glStencilFunc( GLES20.GL_EQUAL, 1 << stencilBit, 1 << stencilBit );
			GLES20.glStencilOp( GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP );
		}
	}

	/**
	 * Saves the packed paint color, draws with the given color, then restores the previous color
	 * so later draws on this level keep it.
	 */
	public static void drawRectColored(float x,
										float y,
										float width,
										float height,
										int color)
	{
		int oldColor = paints[stackIndex].init().packed;

		setPaintColor( color );
		drawRect( x, y, width, height );
		setPaintColor( oldColor );
	}

	/**
	 * addFlags and removeFlags edit pendingFlags and upload at once through applyFlags, so
	 * currentShader must already be set; render and selectShader set it.
	 */
	public static final void addFlags(int flags)
	{
		pendingFlags |= flags;

		applyFlags();
	}

	public static void setPaintArgb(int a,
									int r,
									int g,
									int b)
	{
		paints[stackIndex].setArgb( a, r, g, b );
	}

	/**
	 * The stride equals numComponents bytes, one byte per component. The attribute array is not
	 * enabled here; selectShader and render enable slots 2 and 4 whenever a program is chosen.
	 */
	public static final void setColorPointer(int numComponents, ByteBuffer data)
	{
		int location = currentShader.getLocation( 4 );

		if( location != -1 )
		{
			GLES20.glVertexAttribPointer( location, numComponents, GLES20.GL_UNSIGNED_BYTE, false, numComponents, data );
		}
	}

	/**
	 * Slot 3 is not among the arrays enabled when a program is chosen, so it is enabled here
	 * before its pointer is set. The stride is four bytes per float.
	 */
	public static final void setTexCoordPointer(int numComponents, FloatBuffer data)
	{
		int location = currentShader.getLocation( 3 );

		if( location != -1 )
		{
			GLES20.glEnableVertexAttribArray( location );
			GLES20.glVertexAttribPointer( location, numComponents, GLES20.GL_FLOAT, false, numComponents * 4, data );
		}
	}

	/**
	 * A width and height of -1 make fillBitmapObject use the bitmap's image size.
	 */
	public static void drawBitmap(SLBitmap bmp,
									float baseX,
									float baseY)
	{
		drawBitmapRegion( bmp, baseX, baseY, 0, 0, -1, -1 );
	}

	/**
	 * Does nothing when bmp is null or either size is exactly zero; negative sizes mean the image
	 * size. The current level's scale, angle, paint alpha and summed layer offset are baked into
	 * the pooled item, which is then queued.
	 */
	public static void drawBitmapRegion(SLBitmap bmp,
										float baseX,
										float baseY,
										float x,
										float y,
										float width,
										float height)
	{
		if( bmp != null && width != 0.0f && height != 0.0f )
		{
			SLStackObj item = objectPool[poolIndex];

			item.reset();

			poolIndex++;

			if( poolIndex >= 1024 )
			{
				poolIndex = 0;
			}

			fillBitmapObject(
				item,
				bmp,
				baseX,
				baseY,
				x,
				y,
				width,
				height,
				translations[stackIndex].x,
				translations[stackIndex].y,
				depths[stackIndex],
				paints[stackIndex].init().alpha,
				coarseOffset[stackIndex] + fineOffset[stackIndex] );

			enqueueObject( item );
		}
	}

	/**
	 * Queues numStackData quads as one textured triangle strip that shares bmp's texture. A count
	 * of zero or less queues nothing.
	 */
	public static void drawStackData(SLBitmap bmp,
									 float baseX,
									 float baseY,
									 float centerX,
									 float centerY,
									 SLStackData[] stackData,
									 int numStackData)
	{
		if( numStackData > 0 )
		{
			SLVtxData vtxData = vertexData.split( numStackData );
			SLStackObj item = objectPool[poolIndex];

			item.reset();

			poolIndex++;

			if( poolIndex >= 1024 )
			{
				poolIndex = 0;
			}

			fillStackVertices( bmp, centerX, centerY, stackData, vtxData, numStackData );
			
			// indexBuffer carries the color buffer and vertexCount carries the texture name;
			// render reads them under those field names.
			item.vertexBuffer = vtxData.nextVertexBuffer();
			item.uvBuffer = vtxData.nextUvBuffer();
			item.indexBuffer = vtxData.nextColorBuffer();
			// Each quad has four vertices plus two repeated ones that join it to the next, so n
			// quads need 6n − 2 strip vertices: 1 quad gives 4, and 3 quads give 16.
			item.componentCount = (short)( numStackData * 6 - 2 );
			item.bufferId = BUFFER_QUAD_TEX;

			// fillStackVertices subtracts centerX, and render adds centerX × |scaleX| + baseX
			// back. With scale 1, a quad at posX therefore ends at posX + baseX. Slot 6 becomes
			// the rotation angle.
			item.vertexData[0] = centerX;
			item.vertexData[1] = centerY;
			item.vertexData[2] = baseX;
			item.vertexData[3] = baseY;
			item.vertexData[4] = translations[stackIndex].x;
			item.vertexData[5] = translations[stackIndex].y;
			item.vertexData[6] = depths[stackIndex];
			item.vertexCount = bmp.getTexture();

			enqueueObject( item );
		}
	}

	/**
	 * Writes each quad into an 18-float, six-vertex slot of vtxData, in the order top-left,
	 * bottom-left, top-right, bottom-right. Positions come from posX/posY relative to baseX/baseY,
	 * with y negated. Width comes from angle and height from pivotX, replaced by angle and depth
	 * when those are non-zero. texU and texV give the source corner in the bitmap.
	 */
	public static void fillStackVertices(SLBitmap bmp,
										 float baseX,
										 float baseY,
										 SLStackData[] stackData,
										 SLVtxData vtxData,
										 int numVertices)
	{
		int vertexPos = vtxData.vertexPosition;
		int colorPos = vtxData.colorPosition;
		float[] vertexArray = vtxData.vertexArray;
		byte[] colorArray = vtxData.colorArray;
		int offset = 0;
		int index = 0;
		int vertexOffset = 0;

		while( index < numVertices )
		{
			float width = stackData[index].angle;
			float height = stackData[index].pivotX;
			float x = stackData[index].texU;
			float y = stackData[index].texV;
			float widthOverride = stackData[index].angle;
			float heightOverride = stackData[index].depth;
			float depth;

			if( widthOverride != 0.0f )
			{
				width = widthOverride;
			}

			if( heightOverride != 0.0f )
			{
				height = heightOverride;
			}

			// Every vertex of a quad gets the same z, (coarseOffset + flags) × 128; for example,
			// layer 1 (coarse 64) with flags 2 gives 8448.
			depth = (float)( ( coarseOffset[stackIndex] + stackData[index].flags ) * 128 );

			vertexArray[vertexPos + vertexOffset] = stackData[index].posX - baseX;
			vertexOffset++;

			vertexArray[vertexPos + vertexOffset] = -stackData[index].posY + baseY;
			vertexOffset++;

			vertexArray[vertexPos + vertexOffset] = depth;
			vertexOffset++;

			vertexArray[vertexPos + vertexOffset] = vertexArray[vertexPos + vertexOffset - 3];
			vertexOffset++;

			vertexArray[vertexPos + vertexOffset] = vertexArray[vertexPos + vertexOffset - 3] - height;
			vertexOffset++;

			vertexArray[vertexPos + vertexOffset] = depth;
			vertexOffset++;

			vertexArray[vertexPos + vertexOffset] = vertexArray[vertexPos + vertexOffset - 6] + width;
			vertexOffset++;

			vertexArray[vertexPos + vertexOffset] = vertexArray[vertexPos + vertexOffset - 6];
			vertexOffset++;

			vertexArray[vertexPos + vertexOffset] = depth;
			vertexOffset++;

			vertexArray[vertexPos + vertexOffset] = vertexArray[vertexPos + vertexOffset - 3];
			vertexOffset++;

			vertexArray[vertexPos + vertexOffset] = vertexArray[vertexPos + vertexOffset - 3] - height;
			vertexOffset++;

			vertexArray[vertexPos + vertexOffset] = depth;
			vertexOffset++;

			// From the second quad on, the new quad's first vertex is copied into the second join
			// slot left by the previous quad. This forms the degenerate triangles that connect
			// consecutive quads in one strip.
			if( index > 0 )
			{
				vertexArray[vertexPos + vertexOffset - 15] = vertexArray[vertexPos + vertexOffset - 12];
				vertexArray[vertexPos + vertexOffset - 14] = vertexArray[vertexPos + vertexOffset - 11];
				vertexArray[vertexPos + vertexOffset - 13] = vertexArray[vertexPos + vertexOffset - 10];
			}

			// Copies this quad's last vertex into the first join slot after it; the next quad
			// fills the second join slot.
			vertexArray[vertexPos + vertexOffset + 0] = vertexArray[vertexPos + vertexOffset - 3];
			vertexArray[vertexPos + vertexOffset + 1] = vertexArray[vertexPos + vertexOffset - 2];
			vertexArray[vertexPos + vertexOffset + 2] = depth;

			// the last vertex plus a slot that the next quad fills to join the strip
			vertexOffset += 6;

			// Writes four RGBA byte groups for the real vertices, then skips 8 bytes for the two
			// join slots, which keeps colors aligned with the six-vertex stride.
			SLColor color = stackData[index].color;

			for( int i = 0; i < 4; i++ )
			{
				colorArray[colorPos + offset + 0] = (byte)( color.red & 0xFF );
				colorArray[colorPos + offset + 1] = (byte)( color.green & 0xFF );
				colorArray[colorPos + offset + 2] = (byte)( color.blue & 0xFF );
				colorArray[colorPos + offset + 3] = (byte)( color.alpha & 0xFF );

				offset += 4;
			}

			offset += 8;

			index++;
		}

		if( bmp != null )
		{
			float[] uvs = vtxData.uvArray;
			int uvPos = vtxData.uvPosition;
			float bmpWidth = bmp.getTextureWidth();
			float bmpHeight = bmp.getTextureHeight();
			// Texture coordinates are pulled in by a quarter texel on each edge, for example
			// 1/1024 on a 256-wide texture, which keeps sampling inside the source rectangle.
			float offsetU = 1.0f / (4.0f * bmpWidth);
			float offsetV = 1.0f / (4.0f * bmpHeight);

			offset = 0;

			for( index = 0; index < numVertices; index++ )
			{
				float width = stackData[index].angle;
				float height = stackData[index].pivotX;
				float x = stackData[index].texU;
				float y = stackData[index].texV;

				// The order matches the vertices, (u0,v0), (u0,v1), (u1,v0), (u1,v1), followed by
				// 4 skipped floats for the join slots.
				uvs[uvPos + offset] = x / bmpWidth + offsetU;
				offset++;
				uvs[uvPos + offset] = y / bmpHeight + offsetV;
				offset++;
				uvs[uvPos + offset] = uvs[uvPos + offset - 2];
				offset++;
				uvs[uvPos + offset] = (height + y) / bmpHeight - offsetV;
				offset++;
				uvs[uvPos + offset] = (width + x) / bmpWidth - offsetU;
				offset++;
				uvs[uvPos + offset] = uvs[uvPos + offset - 4];
				offset++;
				uvs[uvPos + offset] = uvs[uvPos + offset - 2];
				offset++;
				uvs[uvPos + offset] = uvs[uvPos + offset - 4];
				offset++;

				offset += 4;
			}
		}

		// Adds 18 floats per quad; for example, 3 quads add 54.
		vtxData.setVertexCount( vtxData.vertexPosition + numVertices * 18 );
	}

	/**
	 * Builds a textured quad centered on the origin for one bitmap region and fills in the item's
	 * render data. A negative width or height means the bitmap's image size, and the region is cut
	 * at the texture edge: offX 200 with width 100 on a 256-wide texture gives width 56. Does
	 * nothing when stackObj is null.
	 */
	public static void fillBitmapObject(SLStackObj stackObj,
										SLBitmap srcBitmap,
										float baseX,
										float baseY,
										float offX,
										float offY,
										float width,
										float height,
										float scaleX,
										float scaleY,
										float zOffset,
										int alpha,
										int flags)
	{
		if( stackObj != null )
		{
			float bmpWidth = srcBitmap.getTextureWidth();
			float bmpHeight = srcBitmap.getTextureHeight();

			if( width < 0.0f )
			{
				width = srcBitmap.getImageWidth();
			}

			if( height < 0.0f )
			{
				height = srcBitmap.getImageHeight();
			}

			if( offX + width > bmpWidth )
			{
				width = bmpWidth - offX;
			}

			if( offY + height > bmpHeight )
			{
				height = bmpHeight - offY;
			}

			int offset = 0;
			SLVtxData vtxData = vertexData.split( 1 );

			stackObj.bufferId = BUFFER_QUAD_TEX;

			float[] vertices = vtxData.vertexArray;
			int vertexPos = vtxData.vertexPosition;

			// Corners are in strip order top-left, bottom-left, top-right, bottom-right, at
			// ±width/2 and ±height/2, so render's rotation and scale pivot on the center.
			vertices[vertexPos + offset] = -width / 2;
			offset++;
			vertices[vertexPos + offset] = height / 2;
			offset++;
			vertices[vertexPos + offset] = 0.0f;
			offset++;
			vertices[vertexPos + offset] = vertices[vertexPos + offset - 3];
			offset++;
			vertices[vertexPos + offset] = -height / 2;
			offset++;
			vertices[vertexPos + offset] = 0.0f;
			offset++;
			vertices[vertexPos + offset] = width / 2;
			offset++;
			vertices[vertexPos + offset] = height / 2;
			offset++;
			vertices[vertexPos + offset] = 0.0f;
			offset++;
			vertices[vertexPos + offset] = vertices[vertexPos + offset - 3];
			offset++;
			vertices[vertexPos + offset] = vertices[vertexPos + offset - 6];
			offset++;
			vertices[vertexPos + offset] = 0.0f;
			offset++;

			vtxData.setVertexCount( vertexPos + 18 );

			// The half sizes let render shift the centered quad so baseX, baseY becomes its
			// top-left corner; a half width of 16 at scale 2 moves it 32 to the right.
			stackObj.vertexData[0] = width / 2;
			stackObj.vertexData[1] = height / 2;

			byte[] colors = vtxData.colorArray;
			int colorPos = vtxData.colorPosition;

			offset = 0;

			for( int i = 0; i < 4; i++ )
			{
				// Each vertex gets every bit set in R, G and B plus the paint alpha, so the
				// texture color is only scaled by alpha.
				colors[colorPos + offset + 0] = -1;
				colors[colorPos + offset + 1] = -1;
				colors[colorPos + offset + 2] = -1;
				colors[colorPos + offset + 3] = (byte)alpha;
				offset += 4;
			}

			// The flags passed in are the level's coarse plus fine offset; render multiplies them
			// by 128 to get the item's z.
			stackObj.offset = (short)flags;

			// type holds alpha − 1, or 0 when alpha is 0 or less.
			if( alpha > 0 )
			{
				stackObj.type = (byte)( alpha - 1 );
			}
			else
			{
				stackObj.type = 0;
			}

			// Uses the same quarter-texel inset and the same (u0,v0), (u0,v1), (u1,v0), (u1,v1)
			// order as fillStackVertices.
			float offsetU = 1.0f / (4.0f * bmpWidth);
			float offsetV = 1.0f / (4.0f * bmpHeight);
			float[] uvs = vtxData.uvArray;
			int uvPos = vtxData.uvPosition;

			offset = 0;
			uvs[offset + uvPos] = offX / bmpWidth + offsetU;
			offset++;
			uvs[offset + uvPos] = offY / bmpHeight + offsetV;
			offset++;
			uvs[offset + uvPos] = uvs[offset + uvPos - 2];
			offset++;
			uvs[offset + uvPos] = (height + offY) / bmpHeight - offsetV;
			offset++;
			uvs[offset + uvPos] = (offX + width) / bmpWidth - offsetU;
			offset++;
			uvs[offset + uvPos] = uvs[offset + uvPos - 4];
			offset++;
			uvs[offset + uvPos] = uvs[offset + uvPos - 2];
			offset++;
			uvs[offset + uvPos] = uvs[offset + uvPos - 4];

			stackObj.vertexBuffer = vtxData.nextVertexBuffer();
			stackObj.uvBuffer = vtxData.nextUvBuffer();
			stackObj.indexBuffer = vtxData.nextColorBuffer();
			stackObj.vertexData[2] = baseX;
			stackObj.vertexData[3] = baseY;
			stackObj.vertexData[4] = scaleX;
			stackObj.vertexData[5] = scaleY;
			stackObj.vertexData[6] = zOffset;
			stackObj.vertexCount = srcBitmap.getTexture();
		}
	}

	/**
	 * Draws through a text context with the current level's paint. The context is chosen by the
	 * paint's text size, and sizes above 16 use the 32-high one.
	 */
	public static void drawText(String text,
								float x,
								float y)
	{
		int contextIndex = paints[stackIndex].getTextSize() > TEXT_HEIGHT_THRESHOLD ? 1 : 0;

		textContexts[contextIndex].drawText( text, x, y, paints[stackIndex] );
	}

	/**
	 * Chooses the context by the level paint's size as drawText does, but hands textPaint to the
	 * context.
	 */
	public static void drawTextScaled(String text,
									  float x,
									  float y,
									  float alignX,
									  SLPaint textPaint)
	{
		int contextIndex = paints[stackIndex].getTextSize() > TEXT_HEIGHT_THRESHOLD ? 1 : 0;

		textContexts[contextIndex].drawText( text, x, y, true, alignX, textPaint );
	}

	/**
	 * Updates BIT_OPAQUE with the inverted argument. enqueueObject turns that bit into item flag
	 * 4, which render draws with GL_ONE, GL_ZERO blending.
	 */
	public static void setOpaque(boolean opaque)
	{
		flagBits[stackIndex].update( BIT_OPAQUE, !opaque );
	}

	/**
	 * Fewer than three points queue nothing. Points are emitted in zigzag order so a triangle
	 * strip covers a convex outline; for 5 points the order is 0, 4, 1, 3, 2.
	 */
	public static void drawPolygon(float[] xPoints,
									float[] yPoints,
									int numPoints)
	{
		if( numPoints >= 3 )
		{
			int index;
			// The count passed to split is the number of points divided by six, rounded up; 7
			// points give 2.
			int quadCount = ( numPoints + 5 ) / 6;

			SLVtxData vtxData = vertexData.split( quadCount );

			SLColor color = paints[stackIndex].init();
			byte r = (byte)( color.red & 0xFF );
			byte g = (byte)( color.green & 0xFF );
			byte b = (byte)( color.blue & 0xFF );
			byte a = (byte)( color.alpha & 0xFF );
			int pointIndex;
			int offset = 0;
			float[] verts = vtxData.vertexArray;
			int vertexPos = vtxData.vertexPosition;
			byte[] colors = vtxData.colorArray;
			int colorPos = vtxData.colorPosition;

			for( index = 0; index < numPoints; index++ )
			{
				if( index % 2 == 0 )
				{
					pointIndex = index / 2;
				}
				else
				{
					pointIndex = numPoints - 1 - index / 2;
				}

				verts[vertexPos + offset] = xPoints[pointIndex];
				offset++;
				verts[vertexPos + offset] = -yPoints[pointIndex];
				offset++;
				verts[vertexPos + offset] = 0.0f;
				offset++;

				// Runs once per vertex, writing one RGBA color in the paint color.
				int i = 0;

				while( i < 1 )
				{
					colors[colorPos + 0] = r;
					colors[colorPos + 1] = g;
					colors[colorPos + 2] = b;
					colors[colorPos + 3] = a;
					colorPos += 4;

					i++;
				}
			}

			vtxData.setVertexCount( vtxData.vertexPosition + vtxData.quadSize * 18 );

			SLStackObj item = objectPool[poolIndex];

			item.reset();

			poolIndex++;

			if( poolIndex >= QUEUE_SIZE )
			{
				poolIndex = 0;
			}

			item.bufferId = BUFFER_POLY;
			item.vertexBuffer = vtxData.nextVertexBuffer();
			item.indexBuffer = vtxData.nextColorBuffer();
			item.offset = (short)( coarseOffset[stackIndex] + fineOffset[stackIndex] );
			// A zero half size and zero base leave the points at their given coordinates; only the
			// level's scale and angle apply in render.
			item.vertexData[0] = 0;
			item.vertexData[1] = 0;
			item.vertexData[2] = 0;
			item.vertexData[3] = 0;
			item.vertexData[4] = translations[stackIndex].x;
			item.vertexData[5] = translations[stackIndex].y;
			item.vertexData[6] = depths[stackIndex];
			item.componentCount = (short)numPoints;

			enqueueObject( item );
		}
	}

	public static void drawPolygonColored(float[] xPoints,
											float[] yPoints,
											int numPoints,
											int color)
	{
		int oldColor = paints[stackIndex].init().packed;

		setPaintColor( color );
		drawPolygon( xPoints, yPoints, numPoints );
		setPaintColor( oldColor );
	}

	/**
	 * Makes bmp the target of the next level and clears that level's queue and state. Returns
	 * false and changes nothing when stackIndex is already 2. Pair each successful call with
	 * popRenderTarget.
	 */
	public static boolean pushRenderTarget(SLBitmap bmp)
	{
		boolean allocated = true;

		if( stackIndex >= RENDER_STACK_SIZE - 1 )
		{
			allocated = false;
		}
		else
		{
			stackIndex++;

			resetStack();
			renderTargets[stackIndex] = bmp;
		}

		return allocated;
	}

	/**
	 * Returns false and drops the item when this level already holds 1024 entries. BIT_OPAQUE
	 * takes precedence over BIT_SNAP, so an item gets at most one of blend flags 4 and 2.
	 */
	public static boolean enqueueObject(SLStackObj item)
	{
		boolean added = true;

		if( queueCounts[stackIndex] >= QUEUE_SIZE )
		{
			added = false;
		}
		else
		{
			if( flagBits[stackIndex].hasFlags( BIT_OPAQUE ) )
			{
				item.flags.addFlags( 4 );
			}
			else if( flagBits[stackIndex].hasFlags( BIT_SNAP ) )
			{
				item.flags.addFlags( 2 );
			}

			if( flagBits[stackIndex].hasFlags( BIT_DEPTH ) )
			{
				item.flags.addFlags( BIT_DEPTH );
			}

			if( flagBits[stackIndex].hasFlags( BIT_SHADER ) )
			{
				item.flags.addFlags( BIT_SHADER );
			}

			objectQueues[stackIndex][queueCounts[stackIndex]] = item;

			queueCounts[stackIndex]++;
			objectCount++;
		}

		return added;
	}

	/**
	 * Frees the text contexts, paints and shaders through SLFunc.consume, nulls them, and releases
	 * both vertex stores. initialize must run again before any further drawing.
	 */
	public static void release()
	{
		int index;

		if( textContexts[0] != null )
		{
			SLFunc.consume( textContexts[0] );
			textContexts[0] = null;
		}

		if( textContexts[1] != null )
		{
			SLFunc.consume( textContexts[1] );
			textContexts[1] = null;
		}

		for( index = 0; index < RENDER_STACK_SIZE; index++ )
		{
			if( paints[index] != null )
			{
				SLFunc.consume( paints[index] );
				paints[index] = null;
			}
		}

		vertexData.release();

		for( index = 0; index < 2; index++ )
		{
			if( shaders[index] != null )
			{
				SLFunc.consume( shaders[index] );
				shaders[index] = null;
			}
		}

		quadData.release();
	}

	/**
	 * Both axes get the same factor; render applies it to the model matrix at level 0 only.
	 */
	public static void setUvScale(float scale)
	{
		uvScale.set( scale, scale );
	}

	/**
	 * Queues one line in the paint color, storing the paint's stroke width in slot 7 for
	 * glLineWidth. Only four floats are written, as two 2D points with y negated, yet
	 * setVertexCount advances by a full 18 floats.
	 */
	public static void drawLine(float x1,
								float y1,
								float x2,
								float y2)
	{
		SLVtxData vtxData = vertexData.split( 1 );
		SLStackObj item = objectPool[poolIndex];

		item.reset();

		poolIndex++;

		if( poolIndex >= QUEUE_SIZE )
		{
			poolIndex = 0;
		}

		for( int i = 0; i < 2; i++ )
		{
			vtxData.setColor( i, paints[stackIndex].init() );
		}

		vtxData.vertexArray[vtxData.vertexPosition + 0] = x1;
		vtxData.vertexArray[vtxData.vertexPosition + 1] = -y1;
		vtxData.vertexArray[vtxData.vertexPosition + 2] = x2;
		vtxData.vertexArray[vtxData.vertexPosition + 3] = -y2;
		vtxData.setVertexCount( vtxData.vertexPosition + 18 );

		item.bufferId = BUFFER_LINE;
		item.vertexBuffer = vtxData.nextVertexBuffer();
		item.offset = (short)( coarseOffset[stackIndex] + fineOffset[stackIndex] );
		item.indexBuffer = vtxData.nextColorBuffer();
		item.vertexData[7] = paints[stackIndex].getStrokeWidth();

		enqueueObject( item );
	}

	public static final void removeFlags(int flags)
	{
		pendingFlags &= ~flags;

		applyFlags();
	}

	/**
	 * The stride is four bytes per float component; slot 2 is a_pos.
	 */
	public static final void setVertexPointer(int numComponents, FloatBuffer data)
	{
		int location = currentShader.getLocation( 2 );

		if( location != -1 )
		{
			GLES20.glVertexAttribPointer( location, numComponents, GLES20.GL_FLOAT, false, numComponents * 4, data );
		}
	}

	/**
	 * Updates BIT_DEPTH with the inverted argument. In render, a queued item carrying BIT_DEPTH is
	 * drawn with the depth test off.
	 */
	public static void setDepthTest(boolean useDepth)
	{
		flagBits[stackIndex].update( BIT_DEPTH, !useDepth );
	}

	public static void disableStencilTest()
	{
		GLES20.glDisable( GLES20.GL_STENCIL_TEST );
	}

	/**
	 * Queues a quad centered on the origin in the current paint color. render shifts it by the
	 * half sizes so x, y becomes its top-left corner, then applies the level's scale and angle.
	 */
	public static void drawRect(float x,
								float y,
								float width,
								float height)
	{
		SLVtxData vtxData = vertexData.split( 1 );
		SLStackObj item = objectPool[poolIndex];

		item.reset();

		poolIndex++;

		if( poolIndex >= QUEUE_SIZE )
		{
			poolIndex = 0;
		}

		item.bufferId = BUFFER_QUAD;
		item.vertexBuffer = vtxData.nextVertexBuffer();

		float halfWidth = width / 2.0f;
		float halfHeight = height / 2.0f;

		vtxData.vertexArray[vtxData.vertexPosition + 0] = -halfWidth;
		vtxData.vertexArray[vtxData.vertexPosition + 1] = halfHeight;
		vtxData.vertexArray[vtxData.vertexPosition + 2] = 0.0f;
		vtxData.vertexArray[vtxData.vertexPosition + 3] = -halfWidth;
		vtxData.vertexArray[vtxData.vertexPosition + 4] = -halfHeight;
		vtxData.vertexArray[vtxData.vertexPosition + 5] = 0.0f;
		vtxData.vertexArray[vtxData.vertexPosition + 6] = halfWidth;
		vtxData.vertexArray[vtxData.vertexPosition + 7] = halfHeight;
		vtxData.vertexArray[vtxData.vertexPosition + 8] = 0.0f;
		vtxData.vertexArray[vtxData.vertexPosition + 9] = halfWidth;
		vtxData.vertexArray[vtxData.vertexPosition + 10] = -halfHeight;
		vtxData.vertexArray[vtxData.vertexPosition + 11] = 0.0f;
		vtxData.setVertexCount( vtxData.vertexPosition + 18 );
		item.offset = (short)( coarseOffset[stackIndex] + fineOffset[stackIndex] );
		item.vertexData[0] = halfWidth;
		item.vertexData[1] = halfHeight;
		item.vertexData[2] = x;
		item.vertexData[3] = y;
		item.vertexData[4] = translations[stackIndex].x;
		item.vertexData[5] = translations[stackIndex].y;
		item.vertexData[6] = depths[stackIndex];
		item.indexBuffer = vtxData.nextColorBuffer();

		for( int i = 0; i < 4; i++ )
		{
			vtxData.setColor( i, paints[stackIndex].init() );
		}

		enqueueObject( item );
	}

	/**
	 * Does nothing when the program is already current. Uniform values belong to each program, so
	 * appliedFlags is zeroed to make applyFlags upload again, and the projection is sent once
	 * more.
	 */
	public static void selectShader(int index)
	{
		if( shaders[index] != currentShader )
		{
			currentShader = shaders[index];
			currentShader.use();

			int[] defaultAttributes =
			{
				2, 4
			};

			for( int i = 0; i < defaultAttributes.length; i++ )
			{
				GLES20.glEnableVertexAttribArray( currentShader.getLocation( defaultAttributes[i] ) );
			}

			appliedFlags = 0;

			applyFlags();
			uploadProjection();
		}
	}

	/**
	 * Updates BIT_SHADER with the inverted argument. In render, items with BIT_SHADER are drawn
	 * with shader 0 and all others with shader 1.
	 */
	public static void setAltShader(boolean altShader)
	{
		flagBits[stackIndex].update( BIT_SHADER, !altShader );
	}

	/**
	 * Only level 0 rewinds vertexData and objectCount, because outer levels' queued items still
	 * refer to regions of vertexData while a nested level is reset. The current level's queue,
	 * scale, angle, offsets and bits are cleared in every case.
	 */
	public static void resetStack()
	{
		if( stackIndex == 0 )
		{
			vertexData.resetCounters();
			objectCount = 0;
		}

		queueCounts[stackIndex] = 0;

		resetTransform();
		resetOffsets();
		resetBits();
	}

	/**
	 * Defers a clip to draw time: render calls clipRect with these values when it reaches the
	 * item, so the clip takes effect in queue order.
	 */
	public static void queueClipRect(float x,
									float y,
									float width,
									float height)
	{
		SLStackObj item = objectPool[poolIndex];

		item.reset();

		poolIndex++;

		if( poolIndex >= QUEUE_SIZE )
		{
			poolIndex = 0;
		}

		item.bufferId = BUFFER_STENCIL_CLIP;
		item.vertexData[2] = x;
		item.vertexData[3] = y;
		item.vertexData[4] = width;
		item.vertexData[5] = height;

		enqueueObject( item );
	}

	public static void setClearColor(int color)
	{
		clearColors[stackIndex].setPacked( color );
	}

	/**
	 * Empty; popRenderTarget and end call it before rendering.
	 */
	public static void clearPending()
	{
	}

	public static void setPaintColor(int color)
	{
		paints[stackIndex].setColor( color );
	}

	/**
	 * Draws the current level's queue without emptying it; resetStack or pushRenderTarget clears
	 * it. The order is projection, default depth and blend state, framebuffer binding and clear,
	 * shader 1 with FLAG_INVERT, base model matrix, then the per-item loop.
	 */
	public static void render()
	{
		vertexData.flush();

		float actualWidth = viewWidth * SLFunc.getScale();
		float actualHeight = viewHeight * SLFunc.getScale();
		float screenScale;
		float fyu;
		float fov;

		projMatrix.init();

		boolean	is3d	= flagBits[stackIndex].hasFlags( BIT_3D );

		SLCamera camera = cameras[stackIndex];

		if( is3d )
		{
			SLVec3 v	= camera.init();
			fov			= camera.getFov();

			fyu = actualWidth / actualHeight;

			// The viewport origin is offset by the camera position minus half the view, so the
			// camera's x and y pan the 3D view.
			int x = (int)(-( ( actualWidth / 2 ) - v.x ))
				;
			int y =  (int)(-( ( actualHeight / 2 ) - v.y ));

			GLES20.glViewport( 
				x,
				y,
				(int)actualWidth,
				(int)actualHeight );
				
			if( stackIndex == 0 )
			{
				// Focal distance from the field of view: fov 90 gives tan 45° = 1, so screenScale
				// equals the view width, for example 512. The frustum's near plane sits at that
				// distance with edges at ±half the view.
				screenScale = actualWidth / (float)Math.tan( fov * 0.5 * 3.141592653 / 180.0 );

				projMatrix.frustum( -actualWidth / 2, actualWidth / 2, -actualHeight / 2, actualHeight / 2, screenScale, 65536 );
			}
			else
			{
				screenScale = (float)screenWidth /
					(float)Math.tan(
					fov * 0.5 * 3.141592653 / 180.0 );
				// Render targets get top and bottom swapped, which flips y as the 2D branch does.
				projMatrix.frustum( -actualWidth / 2, actualWidth / 2, actualHeight / 2, -actualHeight / 2, screenScale, 65536 );
			}

			// Pushes the scene back by 240 plus the focal distance.
			projMatrix.translate( 0.0f, 0.0f, -( 240.0f + screenScale ) );
		}
		else
		{
			GLES20.glViewport( 0, 0, (int)actualWidth, (int)actualHeight );
			if( stackIndex == 0 )
			{
				// Level 0 uses y up. Render targets swap top and bottom, so their images come out
				// vertically flipped compared with the screen path.
				projMatrix.ortho( -actualWidth / 2, actualWidth / 2, -actualHeight / 2, actualHeight / 2, -100, 65536 );
			}
			else
			{
				projMatrix.ortho( -actualWidth / 2, actualWidth / 2, actualHeight / 2, -actualHeight / 2, -100, 65536 );
			}

			// Moves the origin to the top-left corner; together with vertices that carry negated
			// y, callers' y grows downward.
			projMatrix.translate( -actualWidth / 2, actualHeight / 2, 0.0f );

			screenScale = 1.0f;
		}

		boolean depthTest;

		if( is3d )
		{
			SLVec3	v		= camera.init();
			SLVec3	angle	= camera.getTarget();
			float	hs		= SLMath.cosDeg( camera.getFov() / 2 );

			// The cosines cancel, leaving (240 + screenScale) / screenScale; for screenScale 512
			// that is 752/512 ≈ 1.47. This undoes the perspective shrink at the pushed-back
			// distance, so geometry at z 0 keeps its pixel size before the camera translate and
			// tilt.
			fov = hs * ( 240 + screenScale ) / ( screenScale * hs );

			projMatrix.scale( fov, fov, 1.0f );
			projMatrix.translate(
				0, 0, -v.z );
			projMatrix.rotate(
				angle.x, 1.0f, 0.0f, 0.0f );
			projMatrix.translate(
				-v.x, v.y, 0.0f );

			depthTest = false;
		}
		else
		{
			depthTest = true;
		}

		if( depthTest )
		{
			GLES20.glEnable( 0x0B71 );
			GLES20.glDepthFunc( GLES20.GL_LEQUAL );
		}
		else
		{
			GLES20.glDisable( 0x0B71 );
		}

		GLES20.glEnable( 0x0BE2 );
		GLES20.glBlendFunc( 0x0302, 0x0303 );

		int	blendMode	= 0;
		int prevTexture	= 0;
		int prevType	= -1;

		// The loop assumes the depth test is on; in 2D mode this matches the enable above.
		depthTest = true;

		boolean thirdShader;

		// thirdShader true stands for shader index 1 with FLAG_INVERT, matching the selection made
		// below before the loop. Level 0 draws to framebuffer 0, and other levels draw to their
		// target's framebuffer.
		if( stackIndex == 0 )
		{
			thirdShader = depthTest;
			GLES20.glBindFramebuffer( 0x8D40, 0 );
		}
		else
		{
			thirdShader = depthTest;
			GLES20.glBindFramebuffer( 0x8D40, renderTargets[stackIndex].getFramebuffer() );
		}

		float[] contextClearColor = new float[4];

		clearColors[stackIndex].toFloats( contextClearColor );

		GLES20.glClearColor( contextClearColor[0], contextClearColor[1], contextClearColor[2], contextClearColor[3] );

		drawCounter[stackIndex] = 0;

		// The stencil bits are cleared below, so the clip rectangle records are dropped with them.
		clipObjs[stackIndex].clear();

		GLES20.glDisable( GLES20.GL_STENCIL_TEST );
		// glClear only touches stencil bits enabled in the write mask, so all eight are enabled
		// before the clear.
		GLES20.glStencilMask( 0xFF );

		GLES20.glClearStencil( 0 );
		GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT );

		GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );

		// Set directly rather than through selectShader, so use is called and the flags uploaded
		// even if shaders[1] was already current.
		currentShader = shaders[1];

		currentShader.use();

		int[] defaultAttributes =
		{
			2, 4
		};

		for( int i = 0; i < defaultAttributes.length; i++ )
		{
			GLES20.glEnableVertexAttribArray( currentShader.getLocation( defaultAttributes[i] ) );
		}

		pendingFlags = appliedFlags = 0;

		addFlags( FLAG_INVERT );

		applyFlags();
		uploadProjection();

		modelMatrix.init();
		// Each item builds its transform after pushMatrix and undoes it with popMatrix, returning
		// to this base. The popMatrix after the loop pairs with this call.
		modelMatrix.pushMatrix();

		if( stackIndex == 0 )
		{
			modelMatrix.scale( uvScale.x, uvScale.y, 1.0f );
		}

		float offsetX;
		float offsetY;

		if( is3d == false )
		{
			if( stackIndex == 0 )
			{
				offsetX = screenWidth;
				offsetY = screenHeight;
			}
			else
			{
				offsetX = renderTargets[stackIndex].getImageWidth();
				offsetY = renderTargets[stackIndex].getImageHeight();
			}
		}
		else
		{
			SLVec3 v = camera.init();
		}

		float finalPos;

		for( int i = 0; i < queueCounts[stackIndex]; i++ )
		{
			SLStackObj item = objectQueues[stackIndex][i];
			// True when this item's type differs from the previous one. The draw cases then redo
			// the texture binding and flag changes that a run of same-type items skips.
			boolean singleDraw	= item.bufferId != prevType;

			// z for 2D items is −61568 + offset × 128 + i/16; for example, offset 64 at queue
			// index 32 gives −53374. The i/16 term separates items with equal offsets in queue
			// order.
			finalPos = -61568.0f + ( item.offset * 128 ) + ( (float)i / 16.0f )
				;

			if( is3d )
			{
				finalPos = 0;
			}
			else
			{
				// Toggles only when the item's need differs from the current state. An item with
				// BIT_DEPTH turns the depth test off and one without turns it back on, so runs of
				// like items make no GL calls.
				if( item.flags.hasFlags( BIT_DEPTH ) == depthTest )
				{
					if( item.flags.hasFlags( BIT_DEPTH ) == false )
					{
						depthTest = true;
					}
					else
					{
						depthTest = false;
					}

					if( depthTest )
					{
						GLES20.glEnable( GLES20.GL_DEPTH_TEST );
					}
					else
					{
						GLES20.glDisable( GLES20.GL_DEPTH_TEST );
					}
				}
			}

			// The same toggle pattern for the program. BIT_SHADER items use shader 0 with
			// FLAG_INVERT removed, and others use shader 1 with it added, so the alpha-zero
			// discard applies only to the latter.
			if( item.flags.hasFlags( BIT_SHADER ) == thirdShader )
			{
				if( item.flags.hasFlags( BIT_SHADER ) == false )
				{
					thirdShader = true;
				}
				else
				{
					thirdShader = false;
				}

				selectShader( thirdShader ? 1 : 0 );

				if( thirdShader )
				{
					addFlags( FLAG_INVERT );
				}
				else
				{
					removeFlags( FLAG_INVERT );
				}
			}

			// The blend is chosen by item flag, checking 4 before 1 before 2. Flag 4 replaces the
			// destination, 1 and 2 add source × alpha, and 0 uses ordinary alpha blending;
			// glBlendFunc runs only when the mode changes.
			if( item.flags.hasFlags( 4 ) )
			{
				if( blendMode != 4 )
				{
					GLES20.glBlendFunc( GLES20.GL_ONE, GLES20.GL_ZERO );
				}

				blendMode = 4;
			}
			else if( item.flags.hasFlags( 1 ) )
			{
				if( blendMode != 1 )
				{
					GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE );
				}

				blendMode = 1;
			}
			else if( item.flags.hasFlags( 2 ) )
			{
				// Entering mode 2 first runs flushBlend, which unbinds the texture and repoints
				// the attributes at quadData. singleDraw is therefore forced so the item rebinds
				// its own state.
				if( blendMode != 2 )
				{
					flushBlend();
					singleDraw = true;

					GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE );
				}

				blendMode = 2;
			}
			else
			{
				if( blendMode != 0 )
				{
					// Leaving mode 2 for mode 0 also calls flushBlend; leaving it for mode 1 or 4
					// does not.
					if( blendMode == 2 )
					{
						flushBlend();
						singleDraw = true;
					}

					GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
				}

				blendMode = 0;
			}

			float scaleX;
			float scaleY;

			switch( item.bufferId )
			{
				case BUFFER_STENCIL_CLIP:
					clipRect(
						item.vertexData[2],
						item.vertexData[3],
						item.vertexData[4],
						item.vertexData[5] );
					break;

				case BUFFER_DRAW_AREA:
					disableStencilTest();
					break;

				case BUFFER_TEX_LINEAR:
				case BUFFER_TEX_NEAREST:
					// Binds only when the texture differs from the last one recorded, then sets
					// its filter. The name is kept in prevTexture for the next comparison.
					if( prevTexture != item.vertexCount )
					{
						GLES20.glBindTexture( 0x0DE1, item.vertexCount );
					}
					if( item.bufferId == BUFFER_TEX_LINEAR )
					{
						// Linear filtering.

						GLES20.glTexParameteri( 0x0DE1, 0x2800, 0x2601 );
					}
					else
					{
						// Nearest filtering.

						GLES20.glTexParameteri( 0x0DE1, 0x2800, 0x2600 );
					}

					prevTexture = item.vertexCount;
					break;

				case BUFFER_LINE:
					// On a type change, the texture is unbound, sampling turned off and the stroke
					// width set from slot 7. Each line then draws its two 2D points at the item's
					// z.
					if( singleDraw )
					{
						GLES20.glBindTexture( 0x0DE1, 0 );
						removeFlags( FLAG_TEXTURE );
						GLES20.glLineWidth( item.vertexData[7] );
					}

					setVertexPointer( 2, item.vertexBuffer );
					setColorPointer( 4, item.indexBuffer );

					modelMatrix.pushMatrix();
					modelMatrix.translate( 0, 0, finalPos );
					uploadModel();

					GLES20.glDrawArrays( 1, 0, 2 );

					modelMatrix.popMatrix();
					break;

				case BUFFER_QUAD:
				case BUFFER_POLY:
					if( singleDraw )
					{
						GLES20.glBindTexture( 0x0DE1, 0 );

						removeFlags( FLAG_TEXTURE );
					}

					setVertexPointer( 3, item.vertexBuffer );
					setColorPointer( 4, item.indexBuffer );

					// Half size times absolute scale, plus the base point, gives the translation,
					// so a negative scale mirrors the quad about its center without moving its
					// top-left anchor. Half width 10, scale −1 and x 50 translate to 60, and the
					// quad spans 50 to 70.
					scaleX = item.vertexData[0] * SLMath.absFloat( item.vertexData[4] );
					scaleY = item.vertexData[1] * SLMath.absFloat( item.vertexData[5] );

					modelMatrix.pushMatrix();

					float translateX = scaleX + item.vertexData[2];
					float translateY = scaleY + item.vertexData[3];

					modelMatrix.translate( translateX, -translateY, finalPos );
					// Slot 6 holds the level's depths value, used as the angle about −z. The
					// vertices are scaled first, then rotated, then translated.
					modelMatrix.rotate( item.vertexData[6], 0.0f, 0.0f, -1.0f );
					modelMatrix.scale( item.vertexData[4], item.vertexData[5], 1.0f );
					uploadModel();

					GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, item.componentCount );
					modelMatrix.popMatrix();
					break;

				case 4:
				case BUFFER_QUAD_TEX:
					// Textured items turn sampling on and bind their texture on a type change.
					// Within a run of textured items, the bind happens only when the texture name
					// changes.
					if( singleDraw )
					{
						addFlags( FLAG_TEXTURE );
						GLES20.glBindTexture( 0x0DE1, item.vertexCount );
					}
					else if( prevTexture != item.vertexCount )
					{
						GLES20.glBindTexture( 0x0DE1, item.vertexCount );
					}

					setTexCoordPointer( 2, item.uvBuffer );
					setVertexPointer( 3, item.vertexBuffer );
					setColorPointer( 4, item.indexBuffer );

					scaleX = item.vertexData[0] * SLMath.absFloat( item.vertexData[4] );
					scaleY = item.vertexData[1] * SLMath.absFloat( item.vertexData[5] );

					modelMatrix.pushMatrix();

					modelMatrix.translate( scaleX + item.vertexData[2], -( scaleY + item.vertexData[3] ), finalPos );
					modelMatrix.rotate( item.vertexData[6], 0.0f, 0.0f, -1.0f );
					modelMatrix.scale( item.vertexData[4], item.vertexData[5], 1.0f );
					uploadModel();

					GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, item.componentCount );
					modelMatrix.popMatrix();

					prevTexture = item.vertexCount;
					break;
			}

			prevType = item.bufferId;
		}
		// A frame that ends in mode 2 still gets its flushBlend pass.
		if( blendMode == 2 )
		{
			flushBlend();
		}

		// Leaves the stencil test off, so draws made outside render are not clipped by this
		// frame's rectangles.
		disableStencilTest();

		modelMatrix.popMatrix();
	}

	/**
	 * Values outside −255..255 are ignored; an accepted value is added directly to the coarse
	 * layer in each item's offset.
	 */
	public static void setFineOffset(int value)
	{
		if( value <= 255 && value >= -255 )
		{
			fineOffset[stackIndex] = value;
		}
	}

	/**
	 * Uploads both flag uniforms whenever the pending and applied sets differ in any bit.
	 * pendingFlags 3 sets u_flag0 and u_flag1 to 1, while pendingFlags 2 sets only u_flag1. The
	 * upload reaches currentShader only, so switching programs needs a fresh upload.
	 */
	public static final void applyFlags()
	{
		if( pendingFlags != appliedFlags )
		{
			int resultingFlags = pendingFlags ^ appliedFlags;

			for( int i = 0; i < 2; i++ )
			{
				int flagValue = ( pendingFlags & ( 1 << i ) ) != 0 ? 1 : 0;

				GLES20.glUniform1i( currentShader.getLocation( i + 6 ), flagValue );
			}

			appliedFlags = pendingFlags;
		}
	}

	/**
	 * Layers 0 to 7 are kept and others ignored. The stored value is layer × 64; for example,
	 * layer 3 stores 192, which becomes 24576 in z after render's × 128.
	 */
	public static void setCoarseOffset(int value)
	{
		if( value >= 0 && value < 8 )
		{
			coarseOffset[stackIndex] = value << 6;
		}
	}

	/**
	 * Both uploads skip a uniform whose location is −1 and send the matrix's current contents, so
	 * call them after every change to the matrix.
	 */
	public static final void uploadProjection()
	{
		int location = currentShader.getLocation( 0 );

		if( location != -1 )
		{
			GLES20.glUniformMatrix4fv( location, 1, false, projMatrix.getMatrix(), 0 );
		}
	}

	public static final void uploadModel()
	{
		int location = currentShader.getLocation( 1 );

		if( location != -1 )
		{
			GLES20.glUniformMatrix4fv( location, 1, false, modelMatrix.getMatrix(), 0 );
		}
	}

	public static void resetBits()
	{
		flagBits[stackIndex].setBits( 0 );
	}

	public static void resetTransform()
	{
		// The defaults are scale 1 on both axes and angle 0.
		translations[stackIndex].set( 1.0f, 1.0f );
		depths[stackIndex] = 0.0f;
	}

	public static void resetOffsets()
	{
		fineOffset[stackIndex] = 0;
		coarseOffset[stackIndex] = 0;
	}

	/**
	 * Renders the current level, then steps back one level unless already at the screen; at level
	 * 0 it only renders.
	 */
	public static void popRenderTarget()
	{
		clearPending();
		render();

		if( stackIndex > 0 )
		{
			stackIndex--;
		}
	}

	// Draws a full-screen quad blended with DST_COLOR / ZERO.
	private static void flushBlend()
	{
		// The quad spans from the origin to the full view width and, with y negative, the full
		// height, under the current model matrix and with quadData's white colors. The array below
		// is local and shadows the static vertexData.
		float actualWidth = viewWidth * SLFunc.getScale();
		float actualHeight = viewHeight * SLFunc.getScale();

		removeFlags( FLAG_TEXTURE );
		GLES20.glBlendFunc( 0x0307, 0x0000 );

		float[] vertexData = new float[12];
		int offset = 0;

		vertexData[0 + offset] = 0.0f + 0.0f;
		offset++;
		vertexData[0 + offset] = -0.0f - 0.0f;
		offset++;
		vertexData[0 + offset] = 0.0f;
		offset++;
		vertexData[0 + offset] = 0.0f + 0.0f;
		offset++;
		vertexData[0 + offset] = -0.0f - 0.0f - actualHeight;
		offset++;
		vertexData[0 + offset] = 0.0f;
		offset++;
		vertexData[0 + offset] = 0.0f + 0.0f + actualWidth;
		offset++;
		vertexData[0 + offset] = -0.0f - 0.0f;
		offset++;
		vertexData[0 + offset] = 0.0f;
		offset++;
		vertexData[0 + offset] = 0.0f + 0.0f + actualWidth;
		offset++;
		vertexData[0 + offset] = -0.0f - 0.0f - actualHeight;
		offset++;
		vertexData[0 + offset] = 0.0f;
		offset++;

		quadData.putVertexFloats( 0, vertexData );

		GLES20.glBindTexture( 0x0DE1, 0 );

		setVertexPointer( 3, quadData.vertexBuffer );
		setColorPointer( 4, quadData.colorBuffer );

		uploadModel();
		GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, 4 );
	}
	// ---- frame and drawing entry points the game calls

	public static float contentScale = 1.0f;
	private static boolean culling;
	private static int blendMode;
	private static int filterMode;
	private static android.graphics.Typeface font;

	/**
	 * These short entry points forward to the methods above, and several names map to the same
	 * call; for example, setLayer goes to setCoarseOffset and setMode to setFineOffset.
	 */
	public static void init() { initialize(); }

	/**
	 * begin3D and begin2D both only reset the current level through resetStack.
	 */
	public static void begin3D() { resetStack(); }

	public static void begin2D() { resetStack(); }

	public static void setup2D() { resetBits(); }

	public static void setLayer(int layer) { setCoarseOffset(layer); }

	public static void setMode(int mode) { setFineOffset(mode); }

	/**
	 * flush renders the current level without changing stackIndex. present goes through
	 * popRenderTarget, which also steps back a level when nested.
	 */
	public static void flush() { render(); }

	public static void end() { clearPending(); }

	public static void present() { popRenderTarget(); }

	public static void setCulling(boolean cull) { culling = cull; }

	/**
	 * Passes !blend to setOpaque, which inverts it again, so BIT_OPAQUE's update receives blend
	 * unchanged.
	 */
	public static void setAlphaBlend(boolean blend) { setOpaque(!blend); }

	public static void setBlendMode(int mode) { blendMode = mode; }

	public static void setFilterMode(int mode) { filterMode = mode; }

	public static void setFont(android.graphics.Typeface typeface) { font = typeface; }

	/**
	 * Clears the texture-sampling flag in the current program only; the bound texture stays as it
	 * is.
	 */
	public static void unbindTexture() { removeFlags(FLAG_TEXTURE); }

	public static void setColor(int r, int g, int b, int a) { setPaintArgb(a, r, g, b); }

	public static void setColorValue(int color) { setPaintColor(color); }

	public static void setColorBits(int color) { setPaintColor(color); }

	public static void setTextColor(int color) { setPaintColor(color); }

	public static void setFontSize(float size) { setTextSize(size); }

	/**
	 * Uniform scale; the level's angle is left unchanged.
	 */
	public static void setScale(float scale) { setScale(scale, scale); }

	/** Scale (sx, sy) and the rotation in degrees the next items are drawn with. */
	public static void setRotation(float sx, float sy, float angle) { setScale(sx, sy, angle); }

	/**
	 * Same as setRotation, with the angle taken as an int.
	 */
	public static void translate(float sx, float sy, int angle) { setScale(sx, sy, angle); }

	/**
	 * Applies the clip at once rather than through the queue, unlike queueClipRect.
	 */
	public static void setClip(float x, float y, float width, float height) { clipRect(x, y, width, height); }

	/**
	 * Each begin wrapper pushes a level, and the matching end wrapper renders that level and pops
	 * it.
	 */
	public static void beginCapture(SLBitmap target) { pushRenderTarget(target); }

	public static void beginOffscreen(SLBitmap target) { pushRenderTarget(target); }

	public static void endCapture() { popRenderTarget(); }

	public static void endOffscreen() { popRenderTarget(); }

	/**
	 * fillRect and this drawRect overload both queue a filled quad in the given color.
	 */
	public static void fillRect(float x, float y, float width, float height, int color) { drawRectColored(x, y, width, height, color); }

	public static void drawRect(float x, float y, float width, float height, int color) { drawRectColored(x, y, width, height, color); }

	public static void fillPolygon(float[] xPoints, float[] yPoints, int numPoints, int color) { drawPolygonColored(xPoints, yPoints, numPoints, color); }

	public static void drawImageAt(SLBitmap bmp, float x, float y) { drawBitmap(bmp, x, y); }

	public static void drawImage(SLBitmap bmp, float x, float y, float srcX, float srcY, float width, float height) { drawBitmapRegion(bmp, x, y, srcX, srcY, width, height); }

	public static void drawBitmap(SLBitmap bmp, float x, float y, float srcX, float srcY, float width, float height) { drawBitmapRegion(bmp, x, y, srcX, srcY, width, height); }

	public static void drawStrip(SLBitmap bmp, float x, float y, float srcX, float srcY, float width, float height) { drawBitmapRegion(bmp, x, y, srcX, srcY, width, height); }

	/**
	 * drawSprites, drawStack and drawQuads all make the same drawStackData call.
	 */
	public static void drawSprites(SLBitmap bmp, float x, float y, float centerX, float centerY, SLStackData[] sprites, int count) { drawStackData(bmp, x, y, centerX, centerY, sprites, count); }

	public static void drawStack(SLBitmap bmp, float x, float y, float centerX, float centerY, SLStackData[] sprites, int count) { drawStackData(bmp, x, y, centerX, centerY, sprites, count); }

	public static void drawQuads(SLBitmap bmp, float x, float y, float centerX, float centerY, SLStackData[] quads, int count) { drawStackData(bmp, x, y, centerX, centerY, quads, count); }

	public static void drawString(String text, float x, float y) { drawText(text, x, y); }

	/**
	 * spacing is passed on as alignX.
	 */
	public static void drawString(String text, float x, float y, float spacing, SLPaint paint) { drawTextScaled(text, x, y, spacing, paint); }

	public static void setRenderTarget(SLBitmap target) { pushRenderTarget(target); }

	public static void beginTarget(SLBitmap target) { pushRenderTarget(target); }

	public static void endTarget() { popRenderTarget(); }

	public static void drawImageRegion(SLBitmap bmp, float x, float y, float srcX, float srcY, float width, float height) { drawBitmapRegion(bmp, x, y, srcX, srcY, width, height); }
}
