/*
 * Queues 2D and 3D draw requests and replays them through OpenGL ES 2.0, drawing either to the
 * screen or to a bitmap-backed layer. Each draw call takes an object from a shared ring pool and
 * writes its geometry into the shared vertexData. It records the current layer's scale, rotation,
 * depth and paint color on that object, then appends it to the layer's queue through
 * enqueueObject. drawFrame sets up the projection, binds and clears the target framebuffer, and
 * walks the queue in insertion order, changing shader, blend, depth and stencil state only when
 * the next object needs different state. All state is static and up to three layers are selected
 * by layerIndex. initialize must run with a current GL context before anything else, and
 * pushLayer/popLayer move between layers.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;
import com.valvirio.android_googleplay.dq2_gp.SLVec3;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

class SLRender3D 
{
	/**
	 * Next free slot in objectPool, shared by every layer; each draw call takes the slot and wraps
	 * back to 0 at MAX_OBJECTS, so an object is reused after 1024 allocations.
	 */
	private static int objectPool_index = 0;
	/**
	 * These three-slot arrays hold per-layer state indexed by layerIndex; every setter below
	 * changes only the current layer's entry.
	 */
	private static final SLPaint[] paints = new SLPaint[3];
	private static final SLTextContext[] textContexts = new SLTextContext[2];
	private static final SLColor[] clearColors = SLColor.createColors(3);
	private static final int[] offsetX = new int[3];
	/**
	 * Holds the depth level already shifted left by 6 (see setDepthLevel); it is added to offsetX
	 * to form an object's offset.
	 */
	private static final int[] depthLevel = new int[3];
	private static final int[] clipDepth = new int[3]; 
	private static final SLVec2[] scales = SLVec2.createArray(3);
	private static final float[] rotations = new float[3];
	private static final SLBit[] stateBits = SLBit.allocate(3);
	/**
	 * stateFlags bits; applyStateUniforms sends bit 0 to u_flag0 (sample the texture) and bit 1 to
	 * u_flag1 (shader 1 discards fragments with alpha <= 0).
	 */
	private static final int STATE_TEXTURED = 1 << 0;
	private static final int STATE_BLEND = 1 << 1;

	private static SLStackObj[] objectPool;

	private static int stateFlags = 0;

	private static SLVtxData vertexData = new SLVtxData();
	private static SLVtxData vertexData_clip = new SLVtxData();
	/**
	 * Per-layer draw list, filled by enqueueObject and read in index order by drawFrame, so later
	 * entries are drawn later.
	 */
	private static SLStackObj[][] renderQueue = new SLStackObj[3][1024];
	private static int[] queueCounts = new int[3];
	private static int queuedTotal;

	private static int layerIndex = 0;
	private static SLBitmap[] layerBitmaps = new SLBitmap[3];
	private static SLCamera[] cameras = new SLCamera[3];

	private static SLVec2 globalScale = new SLVec2(1.0f, 1.0f);
	private static SLMatrix projection = new SLMatrix();
	private static SLMatrix modelView = new SLMatrix();
	private static float[] tmpMatrixA = new float[16];
	private static float[] tmpMatrixB = new float[16];

	private static SLShader currentShader;
	private static SLShader[] shaders = new SLShader[2];
	private static int[] clipIds = new int[8];

	public static int viewWidth = 512;
	public static int viewHeight = 512;
	public static float viewScale = 1.0f;
	public static int screenWidth = 320;
	public static int screenHeight = 480;
	private static SLStackObj[] spareObjects = SLStackObj.createArray(1024);

	private static final int MAX_OBJECTS = 1024;
	private static final int MAX_LAYERS = 3;
	private static final int NUM_SHADERS = 2;
	private static final int CLIP_MAX = 3;

	private static SLClipObj[] clips = SLClipObj.createArray(CLIP_MAX);
	/**
	 * Flags last uploaded to currentShader; applyStateUniforms compares against it to skip
	 * redundant uniform calls, and resetting it to 0 forces a re-upload.
	 */
	private static int appliedFlags;

	public static void initialize()
	{
		// Two text contexts; the draw-text methods choose index 1 when the paint's text size is
		// above 16, otherwise index 0.
		textContexts[0] = new SLTextContext(16);
		textContexts[1] = new SLTextContext(32);

		objectPool = SLStackObj.createArray(MAX_OBJECTS);
		objectPool_index = 0;

		for ( int i = 0; i < MAX_LAYERS; i++ )
		{
			paints[i] = new SLPaint();
			queueCounts[i] = 0;
			clearColors[i].setArgb(255);
		}

		// vertexData_clip holds a single quad used only for stencil writes; its four vertex colors
		// are set once to opaque white because pushClipRect changes only the positions.
		vertexData.allocate(4096, MAX_OBJECTS);
		vertexData_clip.allocate(1);
		vertexData_clip.putColorBytes(0, new byte[] {
			(byte)255, (byte)255, (byte)255, (byte)255,
			(byte)255, (byte)255, (byte)255, (byte)255,
			(byte)255, (byte)255, (byte)255, (byte)255,
			(byte)255, (byte)255, (byte)255, (byte)255
		});
		layerIndex = 0;

		String pShader[] = new String[NUM_SHADERS];
		// Fragment shader 0 samples the texture times vertex color when u_flag0 is nonzero, else
		// uses vertex color; it ignores u_flag1.
		pShader[0] = "precision mediump float;"
				+ "\tvarying highp vec2 v_texCoord;"
				+ "varying highp vec4 v_color;"
				+ "varying float v_bclip;"
				+ "uniform lowp sampler2D s_texture0;"
				+ "uniform int u_flag0;"
				+ "uniform int u_flag1;"
				+ "void main(){"
				+ "\tif( u_flag0 != 0 ){"
				+ "\t\tgl_FragColor\t= texture2D(s_texture0, v_texCoord) * v_color;"
				+ "\t}else{"
				+ "\t\tgl_FragColor\t= v_color;"
				+ "\t}"
				+ "}";
		// Fragment shader 1 adds an alpha test: when u_flag1 is nonzero, a fragment whose final
		// alpha is 0 or less is discarded, so it writes neither color nor depth.
		pShader[1] = "precision mediump float;"
				+ "\tvarying highp vec2 v_texCoord;"
				+ "varying highp vec4 v_color;"
				+ "varying float v_bclip;"
				+ "uniform lowp sampler2D s_texture0;"
				+ "uniform int u_flag0;"
				+ "uniform int u_flag1;"
				+ "void main(){"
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
				+ "}";

		for ( int i = 0; i < NUM_SHADERS; i++ )
		{
			// The vertex shader divides a_color by 255 because setColorPointer passes unsigned
			// bytes with normalization off, so they arrive as 0 to 255.
			shaders[i] = new SLShader(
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

				+ "void main(){"
				+ "\tgl_Position = u_projMatrix * u_modelMatrix * a_pos;"
				+ "\t\tv_texCoord = a_texCoord.xy;"
				+ "\tv_color = a_color/255.0;"
				+ "\t\t\t\t\t\t}",
			pShader[i]);
			shaders[i].initialize();

			// Location slots used throughout: 0 projection, 1 model-view, 2 a_pos, 3 a_texCoord, 4
			// a_color, 5 sampler, 6 u_flag0, 7 u_flag1; getLocation takes these indices.
			shaders[i].queryLocation(0, "u_projMatrix");
			shaders[i].queryLocation(1, "u_modelMatrix");
			shaders[i].queryLocation(2, "a_pos");
			shaders[i].queryLocation(4, "a_color");
			shaders[i].queryLocation(3, "a_texCoord");
			shaders[i].queryLocation(5, "s_texture0");
			shaders[i].queryLocation(6, "u_flag0");
			shaders[i].queryLocation(7, "u_flag1");
		}
	}

	/**
	 * Uploads both flag uniforms whenever stateFlags differs from appliedFlags. Uniform values
	 * belong to one program, so the upload targets currentShader, and a shader switch must reset
	 * appliedFlags first.
	 */
	public static final void applyStateUniforms()
	{
		int i, bit, changed;

		if( stateFlags != appliedFlags )
		{
			changed = stateFlags ^ appliedFlags;

			for( i = 0; i < 2; i++ )
			{
				// Bit i of stateFlags goes to location 6+i; for example stateFlags 2 sends
				// u_flag0=0 and u_flag1=1.
				bit = (stateFlags & (1 << i)) != 0 ?  1 : 0;
				GLES20.glUniform1i(currentShader.getLocation(6+i), bit);
			}

			appliedFlags = stateFlags;
		}
	}
	
	/**
	 * Clears the given bits and pushes the change to the current program at once, so the next draw
	 * sees it.
	 */
	public static final void disableState(int flag)
	{
		stateFlags &= ~flag;
		applyStateUniforms();
	}

	public static final void enableState( int flag )
	{
		stateFlags |= flag;
		applyStateUniforms();
	}

	/**
	 * Binds a_pos to a tightly packed float array of size components (stride 4*size bytes); it is
	 * skipped when the program lacks the attribute.
	 */
	public static final void setVertexPointer(int size, FloatBuffer buffer)
	{
		int ap = currentShader.getLocation(2);

		if(ap != -1)
		{
	        GLES20.glVertexAttribPointer(ap, size, GLES20.GL_FLOAT, false, 4*size, buffer);
	        checkGlError("glVertexAttribPointer vtx handle");
		}
	}

	/**
	 * Binds a_color to packed unsigned bytes, size per vertex, unnormalized; the vertex shader
	 * does the scaling.
	 */
	public static final void setColorPointer(int size, ByteBuffer buffer)
	{
		int ap = currentShader.getLocation(4);

		if(ap != -1)
		{
	        GLES20.glVertexAttribPointer(ap, size, GLES20.GL_UNSIGNED_BYTE, false, size, buffer);
	        checkGlError("glVertexAttribPointer color handle");
		}
	}

	/**
	 * Unlike a_pos and a_color, which drawFrame and useShader enable, the texture-coordinate array
	 * is enabled here each time it is bound.
	 */
	public static final void setTexCoordPointer(int size, FloatBuffer buffer)
	{
		int ap = currentShader.getLocation(3);

        if(ap != -1)
        {
        	GLES20.glEnableVertexAttribArray(ap);
        	checkGlError("glEnableVertexAttribArray uv handle");

        	GLES20.glVertexAttribPointer(ap, size, GLES20.GL_FLOAT, false, 4 * size, buffer);
        	checkGlError("glVertexAttribPointer uv handle");
        }
	}

	/**
	 * Stores the width as the layer paint's text size, which is the same value the draw-text
	 * methods test against 16.
	 */
	public static void setLineWidth(float lineWidth)
	{
		SLRender3D.paints[SLRender3D.layerIndex].setTextSize(lineWidth);
	}

	/**
	 * Queues a clip marker (type 6) with the rectangle in rect[2..5]; drawFrame applies it in
	 * queue order, so it affects only objects queued after it.
	 */
	public static void enqueueClipRect(float x, float y, float width, float height)
	{
		SLStackObj obj = objectPool[objectPool_index];
		obj.reset();
		objectPool_index++;

		if (objectPool_index >= MAX_OBJECTS) 
		{
			objectPool_index = 0;
		}

		obj.textureId = 6;
		obj.rect[2] = x;
		obj.rect[3] = y;
		obj.rect[4] = width;
		obj.rect[5] = height;
		enqueueObject(obj);
	}

	/**
	 * Limits later drawing to a rectangle with one stencil bit per distinct rectangle in the
	 * layer's clip list. An already known rectangle only re-selects its bit for testing. A new one
	 * first draws into that bit.
	 */
	public static void pushClipRect(float x, float y, float width, float height)
	{
		int tmpZ;
		int bit;
		boolean depthEnabled = false;

		GLES20.glEnable(GLES20.GL_STENCIL_TEST);

		tmpZ = clips[SLRender3D.layerIndex].findClip(x, y, width, height);

		if( tmpZ == -1 )
		{
			tmpZ = clips[SLRender3D.layerIndex].addClip(x, y, width, height);

			// no free stencil bit left: wipe the stencil and reuse bit 0
			if( tmpZ == -1 )
			{
				GLES20.glStencilMask(255);
				GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
		
				tmpZ = 0;
			}

			GLES20.glStencilMask(1 << tmpZ);
	
			// With the depth test on and the function NEVER, every fragment fails depth, so no
			// color or depth is written. The depth-fail stencil op REPLACE still stamps the bit,
			// which is why the test is turned on here if it was off.
			GLES20.glDepthFunc(GLES20.GL_NEVER);
			depthEnabled = false;
	
			if( GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST) == false)
			{
				GLES20.glEnable(GLES20.GL_DEPTH_TEST);
				depthEnabled = true;
			}
	
			GLES20.glDepthMask(false);
		
			// Reference and mask are both the chosen bit, so only that bit is written and later
			// tested; for example tmpZ 2 uses 4.
			GLES20.glStencilFunc(GLES20.GL_ALWAYS, 1 << tmpZ, 1 << tmpZ);
			GLES20.glStencilOp(GLES20.GL_REPLACE, GLES20.GL_REPLACE, GLES20.GL_REPLACE);
	
			float[] positions = new float[12];
	
			float xcenter = width/2;
			float ycenter = height/2;

			// Y is negated to match the projection, where screen y grows downward along negative
			// GL y.
			positions[0] = x;
			positions[1] = -(y);
			positions[2] = 0.0f;
	
			positions[3] = x;
			positions[4] = -(y+height);
			positions[5] = 0.0f;

			positions[6] = x+width;
			positions[7] = -y;
			positions[8] = 0.0f;
	
			positions[9] = x+width;
			positions[10] = -(y+height);
			positions[11] = 0.0f;
	
			vertexData_clip.putVertices(0, positions);
	
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	
			setVertexPointer(3, vertexData_clip.vertexBuffer);
			setColorPointer(4, vertexData_clip.colorBuffer);
			
			uploadModelView();
	
			// write the rectangle into its stencil bit only
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	
			GLES20.glDepthMask(true);
			GLES20.glDepthFunc(GLES20.GL_LEQUAL);
			// From here on, fragments pass only where the chosen bit is set; the stencil mask
			// stays on that bit.
			GLES20.glStencilFunc(GLES20.GL_EQUAL, 1 << tmpZ, 1 << tmpZ);
			GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
	
			if( depthEnabled )
			{
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			}
		}else{
			GLES20.glStencilMask(1 << tmpZ);
			GLES20.glStencilFunc(GLES20.GL_EQUAL, 1 << tmpZ, 1 << tmpZ);
			GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
		}
	}

	/**
	 * The previous color can be restored right away because drawRect copies the paint color into
	 * the vertex colors when it is called.
	 */
	public static void fillRectWithColor(float x,float y,float width,float height, int argb)
	{
		int argbTmp = paints[SLRender3D.layerIndex].getColor().argb;

		setPaintMode(argb);
		drawRect(x, y, width, height);
		setPaintMode(argbTmp);
	}

	public static void setScale(float x,float y)
	{
		scales[SLRender3D.layerIndex].set(x, y);
	}

	public static void setGlobalScale(float scale)
	{
		globalScale.set(scale, scale);
	}

	/**
	 * Rotation is in degrees about the screen axis (see drawFrame's rotate) and applies to objects
	 * queued after this call in the current layer.
	 */
	public static void setScaleAndRotation(float sx, float sy,float ang_z)
	{
		scales[SLRender3D.layerIndex].set(sx, sy);
		rotations[SLRender3D.layerIndex] = ang_z;
	}


	/**
	 * Queues a solid quad (type 1) colored by the current paint. The geometry is centered on the
	 * origin, and the position, scale and rotation are kept in rect for drawFrame to apply.
	 */
	public static void drawRect(float x, float y, float w, float h)
	{
		int i;
		SLVtxData cData = vertexData.acquire(1);
		SLStackObj sObj = objectPool[objectPool_index];
		sObj.reset();

		objectPool_index++;

		if (objectPool_index >= MAX_OBJECTS)
		{
			objectPool_index = 0;
		}

		sObj.textureId = 1;
		sObj.uvBuffer = cData.nextVertexBuffer(); 

		// Corner order is top-left, bottom-left, top-right, bottom-right, which a 4-vertex
		// triangle strip turns into the full rectangle.
		cData.vertexArray[cData.vertexPosition + 0] = -(w / 2.0f);
		cData.vertexArray[cData.vertexPosition + 1] = (h / 2.0f);
		cData.vertexArray[cData.vertexPosition + 2] = 0.0f;

		cData.vertexArray[cData.vertexPosition + 3] = -(w / 2.0f);
		cData.vertexArray[cData.vertexPosition + 4] = -(h / 2.0f);
		cData.vertexArray[cData.vertexPosition + 5] = 0.0f;

		cData.vertexArray[cData.vertexPosition + 6] = (w / 2.0f);
		cData.vertexArray[cData.vertexPosition + 7] = (h / 2.0f);
		cData.vertexArray[cData.vertexPosition + 8] = 0.0f;

		cData.vertexArray[cData.vertexPosition + 9] = (w / 2.0f);
		cData.vertexArray[cData.vertexPosition + 10] = -(h / 2.0f);
		cData.vertexArray[cData.vertexPosition + 11] = 0.0f;

		// Each quad takes an 18-float block (six 3-float vertices), even though a plain quad
		// writes only the first four.
		cData.setUsedVertices(cData.vertexPosition + 18);

		// Offset combines the shifted depth level and offsetX; for example level 2 (128) plus
		// offset 10 gives 138.
		sObj.offset = (short)(depthLevel[SLRender3D.layerIndex] + offsetX[SLRender3D.layerIndex]);

		// rect[0..1] are half sizes, rect[2..3] the top-left position, rect[4..5] scale and
		// rect[6] rotation, as read by drawFrame.
		sObj.rect[0] = w / 2.0f;
		sObj.rect[1] = h / 2.0f;
		sObj.rect[2] = x;
		sObj.rect[3] = y;
		sObj.rect[4] = scales[SLRender3D.layerIndex].x;
		sObj.rect[5] = scales[SLRender3D.layerIndex].y;
		sObj.rect[6] = rotations[SLRender3D.layerIndex];
		sObj.indexBuffer = cData.nextColorBuffer();

		for( i = 0; i < 4; i++ )
		{
			cData.setColor(i, SLRender3D.paints[SLRender3D.layerIndex].getColor());
		}

		enqueueObject(sObj);
	}

	/**
	 * Fills obj with a textured quad (type 5) cut from bitmap at (u, v) of size w by h, tinted
	 * white with alpha a. obj.count receives the GL texture id that drawFrame binds.
	 */
	public static void setupBitmapObject(SLStackObj obj, SLBitmap bitmap, float x, float y, float u, float v, float w, float h, float scaleX, float scaleY, float rotation, int a, int depth)
	{
		float fTexel_x, fTexel_y;
		int i;

		if (obj == null)
		{
			return;
		}

		fTexel_x = bitmap.getTexWidth();
		fTexel_y = bitmap.getTexHeight();

		// A negative size means the full bitmap dimension; drawBitmap passes -1 for both.
		if( w < 0 ) w = bitmap.getWidth();
		if( h < 0 ) h = bitmap.getHeight();

		SLVtxData data = vertexData.acquire(1);

		obj.textureId = 5;
		float[] positions = data.vertexArray;

		int position_index = data.vertexPosition;

		positions[position_index + 0] = -(w / 2.0f);
		positions[position_index + 1] = (h / 2.0f);
		positions[position_index + 2] = 0.0f;

		positions[position_index + 3] = -(w / 2.0f);
		positions[position_index + 4] = -(h / 2.0f);
		positions[position_index + 5] = 0.0f;

		positions[position_index + 6] = (w / 2.0f);
		positions[position_index + 7] = (h / 2.0f);
		positions[position_index + 8] = 0.0f;

		positions[position_index + 9] = (w / 2.0f);
		positions[position_index + 10] = -(h / 2.0f);
		positions[position_index + 11] = 0.0f;

		data.setUsedVertices(position_index + 18);

		obj.rect[0] = w / 2.0f;
		obj.rect[1] = h / 2.0f;

		byte[] color_byte = data.colorArray;
		int color_index = data.colorPosition;
		
		for( i = 0; i < 4; i++ )
		{
			color_byte[color_index + 0] = (byte)255;
			color_byte[color_index + 1] = (byte)255;
			color_byte[color_index + 2] = (byte)255;
			color_byte[color_index + 3] = (byte)a;
			color_index += 4;
		}

		obj.offset = (short)depth;
		// mode stores alpha minus one, clamped at 0; for example a=255 gives 254 and a=0 gives 0.
		obj.mode = (byte)(a <= 0 ? 0 : a-1);

		// quarter-texel inset keeps sampling inside the source rectangle
		float uvHoriz = 1.0f / (4.0f * fTexel_x);
		float uvVert = 1.0f / (4.0f * fTexel_y);
		float[] uvs = data.texCoordArray;
		int uv_index = data.texPosition;

		// Example: a texture 256 wide with u=0 and w=32 gives an inset of 1/1024, so u runs from
		// about 0.00098 to 0.12402. The UV order matches the vertex corner order.
		uvs[uv_index + 0 + 0] = (u / fTexel_x) + uvHoriz;
		uvs[uv_index + 1] = (v / fTexel_y) + uvVert;
		uvs[uv_index + 2] = uvs[uv_index + 0];
		uvs[uv_index + 3] = ((v + h) / fTexel_y) - uvVert;
		uvs[uv_index + 4] = ((u + w) / fTexel_x) - uvHoriz;
		uvs[uv_index + 5] = uvs[uv_index + 1];
		uvs[uv_index + 6] = uvs[uv_index + 4];
		uvs[uv_index + 7] = uvs[uv_index + 3];

		// uvBuffer receives positions and vertexBuffer receives texture coordinates; drawFrame
		// binds them that way round, to a_pos and a_texCoord.
		obj.uvBuffer = data.nextVertexBuffer();

		obj.vertexBuffer = data.nextTexCoordBuffer();
		obj.indexBuffer = data.nextColorBuffer();

		obj.rect[2] = x;
		obj.rect[3] = y;
		obj.rect[4] = scaleX;
		obj.rect[5] = scaleY;
		obj.rect[6] = rotation;
		obj.count = bitmap.getTextureId();
	}

	public static void drawBitmap(SLBitmap bitmap, float x,float y)
	{
		drawBitmapRect(bitmap, x, y, 0.0f, 0.0f, -1.0f, -1.0f);
	}

	public static void drawBitmapRect(SLBitmap bitmap, float x, float y, float originX, float originY, float w, float h)
	{
		// A null bitmap or a zero size queues nothing; -1 sizes pass through and mean the full
		// bitmap.
		if (bitmap == null || w == 0 || h == 0) 
		{
			return;
		}

		SLStackObj obj = objectPool[objectPool_index];
		obj.reset();

		objectPool_index++;

		if (objectPool_index >= MAX_OBJECTS) 
		{
			objectPool_index = 0;
		}

		setupBitmapObject(obj, bitmap, x, y, originX, originY, w, h, scales[SLRender3D.layerIndex].x, scales[SLRender3D.layerIndex].y, rotations[SLRender3D.layerIndex], paints[SLRender3D.layerIndex].getColor().alpha, depthLevel[SLRender3D.layerIndex] + offsetX[SLRender3D.layerIndex]);

		enqueueObject(obj);
	}

	/**
	 * Clears the current layer's queue and transforms; the shared vertex storage and the total
	 * count are reset only on layer 0, so data already written for outer layers stays.
	 */
	public static void resetLayer()
	{
		if( SLRender3D.layerIndex == 0 )
		{
			vertexData.resetCounters();
			queuedTotal = 0;
		}

		queueCounts[SLRender3D.layerIndex] = 0;
		resetScale();
		resetOffsets();
		clearBits();
	}

	public static void clearBits()
	{
		stateBits[SLRender3D.layerIndex].setValue(0);
	}
	
	public static void setPaintMode(int argb)
	{
		paints[SLRender3D.layerIndex].setColor(argb);
	}
	
	/**
	 * Offsets outside -255..255 are ignored and leave the previous value.
	 */
	public static void setOffsetX(int offset)
	{
		if( offset > 255 || offset < -255 )
		{
			return;
		}

		offsetX[SLRender3D.layerIndex] = offset;
	}
	
	/**
	 * Levels 0 to 7 are stored multiplied by 64 (0 to 448); other values are ignored.
	 */
	public static void setDepthLevel(int level)
	{
		if( level >= 0 && level < 8 )
		{
			depthLevel[SLRender3D.layerIndex] = level << 6;
		}
	}

	public static void resetOffsets()
	{
		offsetX[SLRender3D.layerIndex] = 0;
		depthLevel[SLRender3D.layerIndex] = 0;
	}

	public static void resetScale()
	{
		scales[SLRender3D.layerIndex].set(1.0f, 1.0f);
		rotations[SLRender3D.layerIndex] = 0.0f;
	}

	/**
	 * Fails once the top layer (index 2) is active. Otherwise it moves up, clears the new layer's
	 * state and remembers the bitmap whose framebuffer drawFrame will target.
	 */
	public static boolean pushLayer(SLBitmap bitmap)
	{
		if( SLRender3D.layerIndex >= MAX_LAYERS - 1 )
		{
			return false;
		}

		SLRender3D.layerIndex++;
		resetLayer();
	
		layerBitmaps[SLRender3D.layerIndex] = bitmap;

		return true;
	}

	public static void setBit16Enabled(boolean enabled)
	{
		stateBits[SLRender3D.layerIndex].setOrClear(16, !enabled);
	}

	public static void setBit4Enabled(boolean enabled)
	{
		stateBits[SLRender3D.layerIndex].setOrClear(4, !enabled);
	}

	public static void setBit32Enabled(boolean enabled)
	{
		stateBits[SLRender3D.layerIndex].setOrClear(32, !enabled);
	}

	/**
	 * Returns false once the layer holds MAX_OBJECTS entries; the object's pool slot has still
	 * been consumed.
	 */
	public static boolean enqueueObject(SLStackObj obj)
	{
		if( queueCounts[SLRender3D.layerIndex] >= MAX_OBJECTS )
		{
			return false;
		}

		// Copies the layer's current bits onto the object; layer bit 4 takes precedence, and layer
		// bit 1 is stored on the object as bit 2.
		if( stateBits[SLRender3D.layerIndex].isSet(4) )
		{
			obj.bits.setBits(4);
		}
		else if( stateBits[SLRender3D.layerIndex].isSet(1) )
		{
			obj.bits.setBits(2);
		}

		if( stateBits[SLRender3D.layerIndex].isSet(16) )
		{
			obj.bits.setBits(16);
		}

		if( stateBits[SLRender3D.layerIndex].isSet(32) )
		{
			obj.bits.setBits(32);
		}

		renderQueue[SLRender3D.layerIndex][queueCounts[SLRender3D.layerIndex]] = obj;
		queueCounts[SLRender3D.layerIndex]++;
		queuedTotal++;
		return true;
	}

	public static void setClearColor(int argb)
	{
		clearColors[SLRender3D.layerIndex].setArgb(argb);
	}

	public static void setPaintColor(int a,int r,int g,int b)
	{
		paints[SLRender3D.layerIndex].setArgb(a, r, g, b);
	}
	
	public static void drawSpriteBatch(SLBitmap bitmap, float x,float y,float texX,float texY,SLStackData[] stack,int count)
	{
		drawStackedBitmap(bitmap, x, y, texX, texY, stack, count);
	}

	/**
	 * Queues many textured quads as one strip-drawn object, so a whole batch of sprites costs a
	 * single draw call.
	 */
	public static void drawStackedBitmap(SLBitmap bitmap, float x,float y,float texX,float texY,SLStackData[] stack,int count)
	{
		if( count <= 0 )
		{
			return;
		}

		// One 18-float block per quad; the strip length is count*6-2. For example, 2 quads give
		// 4+1+1+4 = 10 vertices, and 1 quad gives 4.
		SLVtxData sVertexData = vertexData.acquire(count);

		SLStackObj sObj = objectPool[objectPool_index];
		sObj.reset();

		objectPool_index++;

		if (objectPool_index >= MAX_OBJECTS)
		{
			objectPool_index = 0;
		}

		fillStackBuffers(bitmap, texX, texY, stack, sVertexData, count);

		sObj.uvBuffer = sVertexData.nextVertexBuffer(); 
		sObj.vertexBuffer = sVertexData.nextTexCoordBuffer();
		sObj.indexBuffer = sVertexData.nextColorBuffer();

		//grouped triangles
		sObj.stride = (short)((count * 6) - 2);
		sObj.textureId = 5;

		// rect[0..1] hold texX/texY. With scale 1, drawFrame's translation by texX cancels the
		// -texX in each vertex, placing sprite i at x + posX.
		sObj.rect[0] = texX;
		sObj.rect[1] = texY;
		sObj.rect[2] = x;
		sObj.rect[3] = y;
		sObj.rect[4] = scales[SLRender3D.layerIndex].x;
		sObj.rect[5] = scales[SLRender3D.layerIndex].y;
		sObj.rect[6] = rotations[SLRender3D.layerIndex];
		sObj.count = bitmap.getTextureId();

		enqueueObject(sObj);
	}

	/**
	 * Writes count quads into data's current block. h0 (from rotation, replaced by scaleY when
	 * nonzero) is a quad's width, and a0 (from scaleX, replaced by alpha when nonzero) its height.
	 */
	public static void fillStackBuffers(SLBitmap bitmap, float texX,float texY,SLStackData[] stack,SLVtxData data,int count )
	{
		int i, j;
		float h0, a0;
			
		int vertexPosition = data.vertexPosition;
		int colorPosition = data.colorPosition;
		float[] vertexArray = data.vertexArray;

		byte[] color_byte = data.colorArray;

		int color_index = 0;
		int vIndex = 0;
		for( i = 0; i < count; i++ )
		{
			h0 = stack[i].rotation;
			a0 = stack[i].scaleX;
			float w = stack[i].sizeX;
			float h = stack[i].sizeY;
			float scaleX = stack[i].scaleY;
			float scaleY = stack[i].alpha;

			if( scaleX != 0 )
			{
				h0 = scaleX;
			}

			if( scaleY != 0 )
			{
				a0 = scaleY;
			}

			// Each quad gets its own z from the layer depth level plus its flags, times 128, so
			// sprites within one batch can sort by depth.
			float z = (depthLevel[SLRender3D.layerIndex] + stack[i].flags) * 128;

			int base = vertexPosition + vIndex;
			vertexArray[base + 0] = stack[i].posX - texX; 
			vertexArray[base + 1] = -stack[i].posY + texY;
			vertexArray[base + 2] = z;

			vertexArray[base + 3] = vertexArray[base + 0];
			vertexArray[base + 4] = vertexArray[base + 1] - a0;
			vertexArray[base + 5] = z;

			vertexArray[base + 6] = h0 + vertexArray[base + 0];
			vertexArray[base + 7] = vertexArray[base + 1];
			vertexArray[base + 8] = z;

			vertexArray[base + 9] = vertexArray[base + 6];
			vertexArray[base + 10] = vertexArray[base + 4];
			vertexArray[base + 11] = z;

			// The fourth corner is written twice; the repeat ends this quad with a zero-area
			// triangle so the strip can jump to the next quad.
			vertexArray[base + 12] = vertexArray[base + 9];
			vertexArray[base + 13] = vertexArray[base + 10];
			vertexArray[base + 14] = z;

			// degenerate vertex linking this quad to the previous one in the strip
			if( i > 0 )
			{
				vertexArray[base - 3] = vertexArray[base + 0];
				vertexArray[base - 2] = vertexArray[base + 1];
				vertexArray[base - 1] = vertexArray[base + 2];
			}

			vIndex += 18;

			SLColor color = stack[i].color;

			for( j = 0; j < 4; j++ )
			{
				color_byte[colorPosition + color_index + 0] = (byte)(color.red & 0xFF);
				color_byte[colorPosition + color_index + 1] = (byte)(color.green & 0xFF);
				color_byte[colorPosition + color_index + 2] = (byte)(color.blue & 0xFF);
				color_byte[colorPosition + color_index + 3] = (byte)(color.alpha & 0xFF);
				color_index += 4;
			}
			// Only the four corner colors are written; skipping 8 more bytes keeps each quad's
			// colors aligned with its six 3-float vertex slots.
			color_index += 8;
		}

		if( bitmap != null )
		{
			float[] uvs = data.texCoordArray;
			int uv_position = data.texPosition;

			float fTexel_x = bitmap.getTexWidth();
			float fTexel_y = bitmap.getTexHeight();

			float uvHoriz = 1.0f / (4.0f * fTexel_x);
			float uvVert = 1.0f / (4.0f * fTexel_y);

			int uv_index = 0;
			for( i = 0; i < count; i++ )
			{
				h0 = stack[i].rotation;
				a0 = stack[i].scaleX;

				float w = stack[i].sizeX;
				float h = stack[i].sizeY;

				// UVs use (sizeX, sizeY) as the texture origin and (rotation, scaleX) as its
				// extent, with the same quarter-texel inset. Each quad advances by 12 floats, one
				// per six 2-float slots.
				uvs[uv_position + uv_index + 0] = (w / fTexel_x) + uvHoriz;
				uvs[uv_position + uv_index + 1] = (h / fTexel_y) + uvVert;
				uvs[uv_position + uv_index + 2] = uvs[uv_position + uv_index + 0];
				uvs[uv_position + uv_index + 3] = ((a0 + h) / fTexel_y) - uvVert;
				uvs[uv_position + uv_index + 4] = ((h0 + w) / fTexel_x) - uvHoriz;
				uvs[uv_position + uv_index + 5] = uvs[uv_position + uv_index + 1];
				uvs[uv_position + uv_index + 6] = uvs[uv_position + uv_index + 4];
				uvs[uv_position + uv_index + 7] = uvs[uv_position + uv_index + 3];

				uv_index += 12;
			}
		}

		data.setUsedVertices(data.vertexPosition + (count * 18));
	}

	/**
	 * Uses the layer paint for both text style and the choice of the small or large context.
	 */
	public static void drawString(String string, float x,float y)
	{
		int tmpIndex = 0;

		if(paints[SLRender3D.layerIndex].getTextSize() > 16.0f)
		{
			tmpIndex = 1;
		}

		textContexts[tmpIndex].drawText(string, x, y, false, paints[SLRender3D.layerIndex]);
	}

	public static void drawStringWithPaint(String string, float x, float y,float maxWidth,SLPaint paint)
	{
		int tmpIndex = 0;

		if(paint.getTextSize() > 16.0f)
		{
			tmpIndex = 1;
		}

		textContexts[tmpIndex].drawText(string, x, y, true, maxWidth, false, paint);
	}

	public static void drawStringEx(String string, float x,float y,boolean highQuality)
	{
		int tmpIndex = 0;

		if(paints[SLRender3D.layerIndex].getTextSize() > 16.0f)
		{
			tmpIndex = 1;
		}

		textContexts[tmpIndex].drawText(string, x, y, highQuality, paints[SLRender3D.layerIndex]);
	}

	public static void drawChars(char[] data,int offset,int length,float x,float y)
	{
		int tmpIndex = 0;

		if(paints[SLRender3D.layerIndex].getTextSize() > 16.0f)
		{
			tmpIndex = 1;
		}

		textContexts[tmpIndex].drawChars(data, offset, length, x, y, false, paints[SLRender3D.layerIndex]);
	}

	/**
	 * Draws the strip in one color, then restores the previous paint color; the colors are already
	 * copied into the vertex data.
	 */
	public static void drawTriangleStripWithColor(float[] xPoints,float[] yPoints,int count, int argb)
	{
		int argbTmp = paints[SLRender3D.layerIndex].getColor().argb;

		setPaintMode(argb);

		SLRender3D.drawTriangleStrip(xPoints, yPoints, count);

		setPaintMode(argbTmp);
	}

	/**
	 * Queues a filled polygon (type 3) in the current paint color from count outline points given
	 * in absolute coordinates. Fewer than 3 points draws nothing.
	 */
	public static void drawTriangleStrip(float[] xPoints,float[] yPoints,int count)
	{
		int i, index;

		if( count < 3 )
		{
			return;
		}

		// Blocks hold six vertices each, so this rounds up; for example 7 points take 2 blocks.
		SLVtxData sVertexData = vertexData.acquire((count + 5) / 6);

		SLColor color = paints[SLRender3D.layerIndex].getColor();
		byte red = (byte)(color.red & 0xFF);
		byte green = (byte)(color.green & 0xFF);
		byte blue = (byte)(color.blue & 0xFF);
		byte alpha = (byte)(color.alpha & 0xFF);

		float[] vertexs = sVertexData.vertexArray;
		int vertex_index = sVertexData.vertexPosition;
		byte[] color_byte = sVertexData.colorArray;
		int color_index = sVertexData.colorPosition;

		for( i = 0; i < count; i++ )
		{
			// alternate between both ends of the outline to build the strip
			if( i % 2 == 0 )
			{
				// For count 5 the order is 0, 4, 1, 3, 2, zigzagging inward from both ends so
				// consecutive triangles fill the outline.
				index = i/2;
			}
			else
			{
				index = count - 1 - i/2;
			}

			vertexs[vertex_index + 0] = xPoints[index];
			vertexs[vertex_index + 1] = -yPoints[index];
			vertexs[vertex_index + 2] = 0.0f;
			vertex_index += 3;

			for(int j = 0; j < 1; j++ )
			{
				color_byte[color_index + 0] = red;
				color_byte[color_index + 1] = green;
				color_byte[color_index + 2] = blue;
				color_byte[color_index + 3] = alpha;
				color_index += 4;
			}
		}

		sVertexData.setUsedVertices(sVertexData.vertexPosition + (sVertexData.capacity * 18));

		SLStackObj sObj = objectPool[objectPool_index];
		sObj.reset();

		objectPool_index++;
		if (objectPool_index >= MAX_OBJECTS) objectPool_index = 0;

		sObj.textureId = 3;
		sObj.uvBuffer = sVertexData.nextVertexBuffer();
		sObj.indexBuffer = sVertexData.nextColorBuffer(); 

		sObj.offset = (short)(depthLevel[SLRender3D.layerIndex] + offsetX[SLRender3D.layerIndex]);

		// Zero half size and position leave only the depth translation, because the points are
		// already in place.
		sObj.rect[0] = 0.0f;
		sObj.rect[1] = 0.0f;
		sObj.rect[2] = 0.0f;
		sObj.rect[3] = 0.0f;
		sObj.rect[4] = scales[SLRender3D.layerIndex].x;
		sObj.rect[5] = scales[SLRender3D.layerIndex].y;
		sObj.rect[6] = SLRender3D.rotations[SLRender3D.layerIndex];
		sObj.stride = (short)count;

		enqueueObject(sObj);
	}

	/**
	 * Renders the current layer's queue. It sets viewport and projection, binds the screen or the
	 * layer's framebuffer, clears color, depth and stencil, and draws each queued object in order.
	 * Objects of the same type share texture and state setup.
	 */
	public static void drawFrame()
	{
		int i, counter = -61568;

		float depth_offset = 0;
		float zNear;

		vertexData.flush();

		// Both sizes are the full view size times the global scale; the projections below use half
		// of each.
		float scaled_half_width = viewWidth * SLFunc.getGlobalScale();
		float scaled_half_height = viewHeight * SLFunc.getGlobalScale();
	
		GLES20.glViewport(0, 0, (int)scaled_half_width, (int)scaled_half_height);

		projection.loadIdentity();

		boolean has_3d = stateBits[SLRender3D.layerIndex].isSet(256);
		SLCamera theCamera = SLRender3D.cameras[SLRender3D.layerIndex];

		if( has_3d )
		{
			SLVec3 cameraPosition = theCamera.getPosition();
			float fov = theCamera.getFieldOfView();
			float aspect_ratio = scaled_half_width/scaled_half_height;

			float zFar = 65536.0f;
			// The field of view is in degrees. The near plane sits where the view width fills that
			// angle, and the layer's camera sets the frustum for render-target layers.
			zNear = 1.0f * scaled_half_width / (float)Math.tan(fov * 0.5 * 3.141592653 / 180.0);
			float width = scaled_half_width / 2.0f;
			float height = scaled_half_height / 2.0f;
	
			if( SLRender3D.layerIndex == 0 )
			{
				projection.frustum( -width, width, -height, height, zNear, zFar);
			}else{
				projection.frustum( -cameraPosition.x, -cameraPosition.x + scaled_half_width, cameraPosition.y, -(scaled_half_height - cameraPosition.y), zNear, zFar );
			}
		
			projection.translate(0.0f, 0.0f, -(240.0f + zNear));
		}else{
			if( SLRender3D.layerIndex == 0 )
			{
				projection.ortho( -scaled_half_width/2.0f, scaled_half_width/2.0f, -scaled_half_height/2.0f, scaled_half_height/2.0f, -100.0f, 65536.0f);
			}else{
				// Render-target layers swap top and bottom, flipping y relative to the screen.
				projection.ortho( -scaled_half_width/2.0f, scaled_half_width/2.0f, scaled_half_height/2.0f, -scaled_half_height/2.0f, -100.0f, 65536.0f);
			}

			// Shifts the origin to the top-left corner, so a vertex (x, -y) lands at screen
			// position (x, y).
			projection.translate(-scaled_half_width/2.0f, scaled_half_height/2.0f, 0.0f);
			zNear = 1.0f;
		}

		if( has_3d )
		{
			float cos = SLMath.cosDeg(theCamera.getFieldOfView() / 2.0f);
			// Simplifies to (240+zNear)/zNear; for example zNear 480 scales by 1.5.
			float oneover_fov = cos * (240.0f + zNear) / (zNear * cos);
			projection.scale(oneover_fov, oneover_fov, 1.0f);

			float cameraZ = -theCamera.getPosition().z;
			theCamera.getTarget();
			
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);

		}else{ 
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		}

		checkGlError("!!!!!!!!!!1");

		GLES20.glEnable(GLES20.GL_BLEND);
		checkGlError("!!!!!!!!!!2");

		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		int curMode = 0;
		boolean depth_enabled = true;
		boolean no_texturing = true;

		if( SLRender3D.layerIndex == 0 )
		{
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}else{
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, layerBitmaps[layerIndex].getFramebuffer());
		}

		checkGlError("!!!!!!!!!!!");

		float[] clearColor = new float[4];
		clearColors[SLRender3D.layerIndex].toFloatArray(clearColor);
		GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);

		clipDepth[SLRender3D.layerIndex] = 0;
		clips[SLRender3D.layerIndex].clearAll();

		GLES20.glDisable(GLES20.GL_STENCIL_TEST);
		// The stencil write mask must be fully open, or glClear would leave masked stencil bits
		// from earlier clips.
		GLES20.glStencilMask(255);
		GLES20.glClearStencil(0);

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		// Each frame starts on shader 1 with alpha discard on, matching the initial no_texturing
		// state in the loop.
		currentShader = shaders[1];
		currentShader.use();

		int[] attributes = new int[] 
		{
			2, 4
		};

		for( i = 0; i < attributes.length; i++ )
		{
			GLES20.glEnableVertexAttribArray(currentShader.getLocation(attributes[i]));
		}

		// Both flag records are zeroed so enableState sends the full state to the newly bound
		// program.
		stateFlags = 0;
		appliedFlags = 0;

		enableState(STATE_BLEND);
		applyStateUniforms();
		uploadProjection();
	
		modelView.loadIdentity();

		modelView.push();

		if( SLRender3D.layerIndex == 0 )
		{
			modelView.scale(globalScale.x, globalScale.y, 1.0f);
		}

		if( has_3d == false )
		{
			float top = (SLRender3D.layerIndex == 0) ? SLRender3D.screenHeight : layerBitmaps[SLRender3D.layerIndex].getHeight();
			float left = (SLRender3D.layerIndex == 0) ? SLRender3D.screenWidth : layerBitmaps[SLRender3D.layerIndex].getWidth();
		}else{
			SLVec3 cameraPosition = theCamera.getPosition();

			// The camera's z moves the scene away, its target's x is used as a pitch angle, and
			// its x and y pan the view.
			float z = -cameraPosition.z;
			modelView.translate(0.0f, 0.0f, z);

			SLVec3 cameraRotation = theCamera.getTarget();

			modelView.rotate(cameraRotation.x, 1.0f, 0.0f, 0.0f);
			
			modelView.translate(-cameraPosition.x, cameraPosition.y, 0.0f);
		}

		int msgID = -1;
		int pTex = 0;

		for( i = 0; i < queueCounts[SLRender3D.layerIndex]; i++ )
		{
			SLStackObj obj = renderQueue[SLRender3D.layerIndex][i];

			boolean modeChanged;

			// Type changes trigger texture and state setup; objects of the same type skip it.
			if( obj.textureId != msgID )
			{
				modeChanged = true;
			}else{
				modeChanged = false;
			}

			// later objects and higher offsets are drawn in front
			depth_offset = counter + obj.offset * 128 + i / 16.0f;

			// Example for 2D: offset 138 and queue position 32 give -61568 + 17664 + 2 = -43902;
			// 3D layers ignore this and keep z 0.
			if( has_3d )
			{
				depth_offset = 0;
			}
			else if( obj.bits.isSet(16) == depth_enabled )
			{
				// bit 16 turns the depth test off
				if( !obj.bits.isSet(16) )
				{
					// GL calls happen only on transitions: an object with bit 16 turns depth off,
					// and the next object without it turns depth back on.
					depth_enabled = true;
				}else{
					depth_enabled = false;
				}

				if( depth_enabled )
				{
					GLES20.glEnable(GLES20.GL_DEPTH_TEST);
				}else{ 
					GLES20.glDisable(GLES20.GL_DEPTH_TEST);
				}
			}

			// Bit 32 switches to shader 0 without the alpha discard; clearing it returns to shader
			// 1 with the discard on.
			if( obj.bits.isSet(32) == no_texturing )
			{
				if( !obj.bits.isSet(32) )
				{
					no_texturing = true;
				}else{
					no_texturing = false;
				}

				useShader(no_texturing ? 1 : 0);

				if( no_texturing )
				{
					enableState(STATE_BLEND);
				}
				else
				{
					disableState(STATE_BLEND);
				}
			}

			// Blend bit 4 replaces the destination, bit 1 adds, and bit 2 keeps whatever function
			// is already set. Each change is issued only when the mode differs from the previous
			// object's.
			if( obj.bits.isSet(4) )
			{
				if( curMode != 4 )
				{
					GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
				}

				curMode = 4;
			}
			else if( obj.bits.isSet(1) )
			{
				if( curMode != 1 )
				{
					GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
				}

				curMode = 1;
			}
			else if( obj.bits.isSet(2) )
			{
				curMode = 2;
			}else{
				if( curMode != 0 )
				{
					GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				}
				
				curMode = 0;
			}

			switch (obj.textureId)
			{
			case 6: //OBJTYPE_CLIPRECT
				pushClipRect(obj.rect[2], obj.rect[3], obj.rect[4], obj.rect[5]);
				break;

			case 7:
				disableStencil();
				break;

			// Type 0 draws a 2-vertex line, with 2D positions and the line width taken from
			// rect[7].
			case 0:
				if( modeChanged )
				{
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
					disableState(STATE_TEXTURED);

					GLES20.glLineWidth(obj.rect[7]);
				}

				setVertexPointer(2, obj.uvBuffer);
				setColorPointer(4, obj.indexBuffer);

				modelView.push();

				modelView.translate(0.0f, 0.0f, depth_offset);
	
				uploadModelView();
				GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);

				modelView.pop();

				break;

			// Types 8 and 9 draw nothing. They bind texture obj.count and set its magnification
			// filter to nearest (8) or linear (9) for later objects.
			case 9:
			case 8:
				if( pTex != obj.count )
				{
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, obj.count);
				}

				if( obj.textureId == 8 )
				{
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
				}else{
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				}

				pTex = obj.count;
			
				break;

			case 4:
			case 5: //OBJTYPE_BMP
			{
				// On a type change, textured mode is turned on and the texture is always bound;
				// within a run of the same type, it is rebound only when the id differs.
				if( modeChanged )
				{
					enableState(STATE_TEXTURED);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, obj.count);
				}else{
					if (pTex != obj.count)
					{
						GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, obj.count);
					}
				}

				setTexCoordPointer(2, obj.vertexBuffer);
				setVertexPointer(3, obj.uvBuffer);
				setColorPointer(4, obj.indexBuffer);

				// Example: a 32x16 bitmap at (10, 20) with scale 1 translates by (26, -28),
				// covering x 10..42 and y -20..-36, so its top-left sits at (10, 20).
				float w = obj.rect[0] * SLMath.absFloat(obj.rect[4]);
				float h = obj.rect[1] * SLMath.absFloat(obj.rect[5]);

				modelView.push();

				modelView.translate(w + obj.rect[2], -(h + obj.rect[3]), depth_offset);
				modelView.rotate(obj.rect[6], 0.0f, 0.0f, -1.0f);
				modelView.scale(obj.rect[4], obj.rect[5], 1.0f);

				uploadModelView();
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, obj.stride);
				checkGlError("glDrawArrays image");

				modelView.pop();

				pTex = obj.count;

				break;
			}

			case 3:
			case 1:
			{
				// Solid shapes turn texturing off when a run starts; they use the same
				// centered-quad transform as bitmaps.
				if( modeChanged )
				{
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
					disableState(STATE_TEXTURED);
				}

				setVertexPointer(3, obj.uvBuffer);
				setColorPointer(4, obj.indexBuffer);

				float w = obj.rect[0] * SLMath.absFloat(obj.rect[4]);
				float h = obj.rect[1] * SLMath.absFloat(obj.rect[5]);

				modelView.push();

				modelView.translate(w + obj.rect[2], -(h + obj.rect[3]), depth_offset);
				modelView.rotate(obj.rect[6], 0.0f, 0.0f, -1.0f);
				modelView.scale(obj.rect[4], obj.rect[5], 1.0f);

				uploadModelView();
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, obj.stride);

				modelView.pop();

				break;
			}

			default:
				break;
			}

			// Remembers this type so the next object can tell whether its setup can be skipped.
			msgID = obj.textureId;
		}

		// Turns clipping off so it does not carry over into the next frame or layer, then pops the
		// push made before the loop.
		disableStencil();

		modelView.pop();
	}

	/**
	 * A no-op for the already active program. Otherwise it binds the program, enables a_pos and
	 * a_color, and re-sends the flags and the projection, since uniforms belong to each program.
	 */
	public static void useShader(int index)
	{
		if( shaders[index] == currentShader )
		{
			return;
		}

		currentShader = shaders[index];
		currentShader.use();

		int []attributes = new int[]
		{
			2, 4
		};

		for( int i = 0; i < attributes.length; i++ )
		{
			GLES20.glEnableVertexAttribArray(currentShader.getLocation(attributes[i]));
		}

		appliedFlags = 0;
		applyStateUniforms();
		uploadProjection();
	}

	public static final void uploadProjection()
	{
		int ap = currentShader.getLocation(0);

		if(ap != -1)
		{
	        GLES20.glUniformMatrix4fv(ap, 1, false, projection.getMatrix(), 0);
	        
	        checkGlError("glUniformMatrix4fv");
		}	
	}

	public static void disableStencil()
	{
		GLES20.glDisable(GLES20.GL_STENCIL_TEST);
	}

	/**
	 * Must be called after each change to modelView and before the draw that depends on it.
	 */
	public static final void uploadModelView()
	{
		int location = currentShader.getLocation(1);
		
		if(location != -1)
		{
			GLES20.glUniformMatrix4fv(location, 1, false, modelView.getMatrix(), 0);

			checkGlError("glUniformMatrix4fv");	        
		}	
	}

	/**
	 * Renders the current layer before stepping down, so the layer's framebuffer is complete
	 * before its bitmap is drawn on the layer below. Layer 0 stays at 0.
	 */
	public static void popLayer()
	{
		releaseResources();
		drawFrame();

		if( SLRender3D.layerIndex > 0 )
		{
			SLRender3D.layerIndex--;
		}
	}

	public static void releaseResources()
	{

	}

	/**
	 * Checks only the first pending GL error; any error is logged with its hex code and thrown as
	 * a RuntimeException that carries glFunc as the label.
	 */
	public static void checkGlError(String glFunc)
	{
		int error;
		String errorHex;

		if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) 
		{
			errorHex = "0x" + Integer.toHexString(error);
			Log.e("SLib/SLRender3D", glFunc + ": glError " + errorHex);
			throw new RuntimeException(glFunc + ": glError " + errorHex);
		}
	}
}
