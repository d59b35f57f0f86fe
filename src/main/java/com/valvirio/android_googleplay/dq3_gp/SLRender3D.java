/*
 * Queues 2D drawing commands and replays them with OpenGL ES 2.0. The commands are rectangles,
 * bitmap quads, quad batches, polygon strips, clip regions and texture filter changes, kept in a
 * separate list for each layer. Each queue or draw call takes an SLStackObj from a shared ring
 * pool and writes its geometry into the shared batch vertex store. It stamps the object with the
 * current layer's scale, rotation, z order and mode bits, then appends it through enqueue. Layer 0
 * draws to the screen, and pushRenderTarget opens up to two nested layers that draw into a
 * bitmap's framebuffer. endLayer or present replays the current layer through renderQueue, and
 * every three-slot array is indexed by layerIndex.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.opengl.GLES20;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class SLRender3D {
   /**
    * Bit 0 (value 1) drives the shader's u_flag0, which multiplies by the texture sample. Bit 1
    * (value 2) drives u_flag1, which in program 1 discards fully transparent fragments.
    * applyStateFlags sends these bits to the current program.
    */
   private static int stateFlags;
   /**
    * Last flags sent to the current program; comparing it with stateFlags lets applyStateFlags
    * skip redundant uniform uploads.
    */
   private static int appliedStateFlags;
   /**
    * Current layer, 0 to 2; every per-layer array and most setters index by it.
    */
   private static int layerIndex;
   private static int queuedCount;
   /**
    * Ring of 1024 reusable command objects shared by all layers; poolCursor wraps to 0, so no more
    * than 1024 objects may be pending across all layers at once.
    */
   private static SLStackObj[] objectPool;
   private static int poolCursor;
   /**
    * One paint per layer; its colour feeds rectangles and strips, its alpha feeds bitmap quads,
    * and its text size picks the text context.
    */
   private static SLPaint[] paints = new SLPaint[3];
   /**
    * Index 0 is built with 16 and index 1 with 32; the draw methods use index 1 when the paint's
    * text size is above 16.
    */
   private static SLTextContext[] textContexts = new SLTextContext[2];
   private static SLColor[] clearColors = SLColor.createArray(3);
   /**
    * Per-layer signed offset in -255..255, set by clearScreen and added to layerDepth to form a
    * draw's z order.
    */
   private static int[] offsetX = new int[3];
   /**
    * Per-layer depth step stored pre-shifted by 6, so 0..7 becomes 0..448 in steps of 64.
    */
   private static int[] layerDepth = new int[3];
   private static int[] drawCounts = new int[3];
   private static SLVec2[] scales = SLVec2.createArray(3);
   private static float[] rotations = new float[3];
   /**
    * Per-layer mode bits that enqueue copies onto objects: 4 and 1 pick blending, 16 turns the
    * depth test off, 32 selects program 0, and 256 marks a camera set by setCamera.
    */
   private static SLBit[] stateBits = SLBit.createArray(3);
   private static SLStackObj[] spareObjects;
   /**
    * One clip table per layer, mapping rectangles to stencil bit numbers; renderQueue empties the
    * current layer's table when it clears the stencil buffer.
    */
   private static SLClipObj[] clipObjects;
   /**
    * Shared vertex, texture coordinate and colour store from which each draw takes a slice; only
    * the layer-0 reset rewinds it, so nested layers append after the outer layer's data.
    */
   private static SLVtxData batchData;
   /**
    * Single reusable quad for clip masks and fullscreen passes; its colours are set once in
    * initialize.
    */
   private static SLVtxData quadData;
   /**
    * Per-layer command lists of up to 1024 entries each, filled up to queueCounts.
    */
   private static SLStackObj[][] layerQueues;
   private static int[] queueCounts;
   private static SLBitmap[] renderTargets;
   private static SLCamera[] cameras;
   /**
    * Scale applied to the base model matrix, only when layer 0 is rendered.
    */
   private static SLVec2 texScale;
   private static SLMatrix projectionMatrix;
   private static SLMatrix modelMatrix;
   private static float[] scratchMatrixA;
   private static float[] scratchMatrixB;
   private static SLShader currentShader;
   private static SLShader[] shaders;
   private static int[] reservedSlots;
   public static int screenWidth;
   public static int screenHeight;
   public static float viewScale;
   public static int baseWidth;
   public static int baseHeight;

   /**
    * Creates the pool, paints and text contexts, sizes the batch store and builds both shader
    * programs; it relies on the arrays the static initializer creates and must run before anything
    * is queued.
    */
   public static void initialize() {
      textContexts[0] = new SLTextContext(16);
      textContexts[1] = new SLTextContext(32);
      objectPool = SLStackObj.createArray(1024);
      poolCursor = 0;

      for(int i = 0; i < 3; ++i) {
         paints[i] = new SLPaint();
         queueCounts[i] = 0;
         clearColors[i].setPacked(255);
      }

      batchData.allocate(4096, 1024);
      quadData.resetRange(1);
      // Every byte is -1, which is 255 as an unsigned byte, so all four vertices get full red,
      // green, blue and alpha; the vertex shader divides by 255 to get 1.0.
      quadData.putColors(0, new byte[]{(byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1});
      layerIndex = 0;
      // Program 0 writes the texture-times-colour or plain colour result; program 1 additionally
      // discards fragments whose alpha is 0 or less when u_flag1 is set.
      String[] fragmentShaderSrc = new String[]{"precision mediump float;\tvarying highp vec2 v_texCoord;varying highp vec4 v_color;varying float v_bclip;uniform lowp sampler2D s_texture0;uniform int u_flag0;uniform int u_flag1;void main(){\tif( u_flag0 != 0 ){\t\tgl_FragColor\t= texture2D(s_texture0, v_texCoord) * v_color;\t}else{\t\tgl_FragColor\t= v_color;\t}}", "precision mediump float;\tvarying highp vec2 v_texCoord;varying highp vec4 v_color;varying float v_bclip;uniform lowp sampler2D s_texture0;uniform int u_flag0;uniform int u_flag1;void main(){\tvec4 baseColor;\t\t \tif( u_flag0 != 0 ){\t\tbaseColor\t= texture2D(s_texture0, v_texCoord) * v_color; \t}else{ \t\tbaseColor\t= v_color;\t}\t\t\t \tif( u_flag1 != 0 && baseColor.a <= 0.0){\t \t\tdiscard;\t \t}else{\t\tgl_FragColor\t= baseColor;\t}}"};

      for(int i = 0; i < 2; ++i) {
         // Both programs share one vertex shader, which applies the projection and then the model
         // matrix and divides the unnormalized byte colours by 255.
         shaders[i] = new SLShader("uniform mat4 u_projMatrix;uniform mat4 u_modelMatrix;attribute vec4 a_pos;attribute vec4 a_texCoord;attribute vec4 a_color;varying highp vec2 v_texCoord;varying highp vec4 v_color;varying float v_bclip;uniform bool u_bclip;uniform bool u_bclip1;uniform bool u_bclip2;uniform bool u_bclip3;uniform bool u_bclip4;uniform vec4 u_clipPlane2;uniform vec4 u_clipPlane3;uniform vec4 u_clipPlane4;void main(){\tgl_Position = u_projMatrix * u_modelMatrix * a_pos;\t\tv_texCoord = a_texCoord.xy;\tv_color = a_color/255.0;\t\t\t\t\t\t}", fragmentShaderSrc[i]);
         shaders[i].init();
         // Slot numbers used by getLocation everywhere: 0 projection, 1 model, 2 position, 3
         // texture coordinate, 4 colour, 5 sampler, 6 u_flag0, 7 u_flag1; applyStateFlags relies
         // on the two flags sitting at 6 and 7.
         shaders[i].findLocation(0, "u_projMatrix");
         shaders[i].findLocation(1, "u_modelMatrix");
         shaders[i].findLocation(2, "a_pos");
         shaders[i].findLocation(4, "a_color");
         shaders[i].findLocation(3, "a_texCoord");
         shaders[i].findLocation(5, "s_texture0");
         shaders[i].findLocation(6, "u_flag0");
         shaders[i].findLocation(7, "u_flag1");
      }

   }

   /**
    * Stores width as the current layer paint's text size, which drawText and drawTextWithPaint
    * compare with 16 to pick a text context.
    */
   public static void setLineWidth(float width) {
      paints[layerIndex].setTextSize(width);
   }

   /**
    * Scale and rotation are read when a draw is queued, so they affect only draws queued after the
    * call, until resetScale.
    */
   public static void setScale(float scaleX, float scaleY) {
      scales[layerIndex].set(scaleX, scaleY);
   }

   public static void setTransform(float scaleX, float scaleY, float angle) {
      scales[layerIndex].set(scaleX, scaleY);
      rotations[layerIndex] = angle;
   }

   // Restricts drawing to a rectangle, reusing or allocating one stencil bit per clip rectangle.
   public static void beginClip(float x, float y, float width, float height) {
      // Turns on the stencil test. A rectangle already in this layer's clip table reuses its bit;
      // otherwise it gets a new bit and is drawn into the stencil buffer.
      GLES20.glEnable(2960);
      int clipId = clipObjects[layerIndex].find(x, y, width, height);
      if (clipId == -1) {
         clipId = clipObjects[layerIndex].insert(x, y, width, height);
         // When insert also returns -1, every stencil bit is cleared (mask 255) and bit 0 is
         // reused, dropping any earlier clip masks.
         if (clipId == -1) {
            GLES20.glStencilMask(255);
            GLES20.glClear(1024);
            clipId = 0;
         }

         GLES20.glStencilMask(1 << clipId);
         // GL_NEVER makes the quad fail the depth test, so no colour is written; with GL_REPLACE
         // on depth failure the stencil bit is still set across the rectangle.
         GLES20.glDepthFunc(512);
         boolean depthWasDisabled = false;
         // With the depth test off the quad would pass and paint colour, so the test is switched
         // on for this one draw and switched off again afterwards.
         if (!GLES20.glIsEnabled(2929)) {
            GLES20.glEnable(2929);
            depthWasDisabled = true;
         }

         // Keeps the mask quad out of the depth buffer.
         GLES20.glDepthMask(false);
         GLES20.glStencilFunc(519, 1 << clipId, 1 << clipId);
         GLES20.glStencilOp(7681, 7681, 7681);
         float halfWidth = width / 2.0F;
         float halfHeight = height / 2.0F;
         // Corners are in y-down screen units, with y negated for the y-up projection and ordered
         // for a four-vertex triangle strip.
         quadData.putVertices(0, new float[]{x, -y, 0.0F, x, -(y + height), 0.0F, x + width, -y, 0.0F, x + width, -(y + height), 0.0F});
         GLES20.glBindTexture(3553, 0);
         setPositionAttrib(3, quadData.vertexBuffer);
         setColorAttrib(4, quadData.colorBuffer);
         uploadModel();
         GLES20.glDrawArrays(5, 0, 4);
         GLES20.glDepthMask(true);
         // Restores the usual GL_LEQUAL depth function and depth writes, then limits later draws
         // to pixels whose clip bit is set while leaving stencil values untouched.
         GLES20.glDepthFunc(515);
         GLES20.glStencilFunc(514, 1 << clipId, 1 << clipId);
         GLES20.glStencilOp(7680, 7680, 7680);
         if (depthWasDisabled) {
            GLES20.glDisable(2929);
         }
      } else {
         // Known rectangle: its bit was already written this frame, so only the stencil test is
         // pointed at it.
         GLES20.glStencilMask(1 << clipId);
         GLES20.glStencilFunc(514, 1 << clipId, 1 << clipId);
         GLES20.glStencilOp(7680, 7680, 7680);
      }

   }

   /**
    * Swaps in the given value as the paint colour through setPaintAlpha, queues the rectangle,
    * then writes back the saved packed colour, so later draws see the old paint.
    */
   public static void drawWithPaintColor(float x, float y, float width, float height, int alpha) {
      int originalColor = paints[layerIndex].init().packed;
      setPaintAlpha(alpha);
      queueRect(x, y, width, height);
      setPaintAlpha(originalColor);
   }

   /**
    * Queues count untextured quads as one strip object. Positions are stored relative to (centerX,
    * centerY), which renderQueue adds back scaled, so scale and rotation pivot there. With scale 1
    * and no rotation, a quad at data x ends up at x + originX.
    */
   public static void queueStackBatch(float originX, float originY, float centerX, float centerY, SLStackData[] dataList, int count) {
      if (count > 0) {
         // Takes room for count quads from the shared store; fillBatchVertices writes them at the
         // slice's current positions.
         SLVtxData batch = batchData.slice(count);
         SLStackObj stackObj = objectPool[poolCursor];
         stackObj.reset();
         ++poolCursor;
         if (poolCursor >= 1024) {
            poolCursor = 0;
         }

         fillBatchVertices((SLBitmap)null, centerX, centerY, dataList, batch, count);
         // texCoordBuffer receives the position buffer and vertexBuffer the texture-coordinate
         // buffer; renderQueue passes them to setPositionAttrib and setTexCoordAttrib in that same
         // pairing.
         stackObj.texCoordBuffer = batch.nextVertexBuffer();
         stackObj.vertexBuffer = batch.nextTexCoordBuffer();
         stackObj.indexBuffer = batch.nextColorBuffer();
         // Each quad spans six strip vertices including two joining ones, and the last two are not
         // drawn: 1 quad draws 4 vertices, 3 quads draw 16.
         stackObj.stride = (short)(count * 6 - 2);
         // Handle 1 takes the untextured strip path in renderQueue.
         stackObj.handle = 1;
         stackObj.vertexCoords[0] = centerX;
         stackObj.vertexCoords[1] = centerY;
         stackObj.vertexCoords[2] = originX;
         stackObj.vertexCoords[3] = originY;
         stackObj.vertexCoords[4] = scales[layerIndex].x;
         stackObj.vertexCoords[5] = scales[layerIndex].y;
         stackObj.vertexCoords[6] = rotations[layerIndex];
         enqueue(stackObj);
      }

   }

   /**
    * The flag is sent to the current program at once; see applyStateFlags.
    */
   public static final void enableState(int flag) {
      stateFlags |= flag;
      applyStateFlags();
   }

   public static void setPaintColor(int r, int g, int b, int a) {
      paints[layerIndex].setColorArgb(r, g, b, a);
   }

   /**
    * The size argument doubles as the byte stride: four unsigned bytes per vertex, left
    * unnormalized because the vertex shader divides by 255. The colour array is enabled when a
    * program is selected.
    */
   public static final void setColorAttrib(int stride, ByteBuffer buffer) {
      int location = currentShader.getLocation(4);
      if (location != -1) {
         GLES20.glVertexAttribPointer(location, stride, 5121, false, stride, buffer);
      }

   }

   /**
    * Unlike position and colour, the texture-coordinate array is enabled here on demand; the
    * stride is size times 4 bytes per float.
    */
   public static final void setTexCoordAttrib(int stride, FloatBuffer buffer) {
      int location = currentShader.getLocation(3);
      if (location != -1) {
         GLES20.glEnableVertexAttribArray(location);
         GLES20.glVertexAttribPointer(location, stride, 5126, false, stride * 4, buffer);
      }

   }

   /**
    * Queues a command that binds the texture and sets its magnification filter to GL_NEAREST when
    * replayed, so the change takes effect at this point in the queue order; count carries the
    * texture id.
    */
   public static void queueNearestTexture(SLBitmap bitmap) {
      SLStackObj stackObj = objectPool[poolCursor];
      stackObj.reset();
      ++poolCursor;
      if (poolCursor >= 1024) {
         poolCursor = 0;
      }

      stackObj.handle = 8;
      stackObj.count = bitmap.getTextureId();
      enqueue(stackObj);
   }

   /**
    * Width and height of -1 tell fillBitmapQuad to use the bitmap's full size.
    */
   public static void drawBitmap(SLBitmap bitmap, float x, float y) {
      drawBitmapRegion(bitmap, x, y, 0.0F, 0.0F, -1.0F, -1.0F);
   }

   /**
    * Null bitmaps and zero-sized regions are ignored, and a negative size means the full bitmap
    * dimension. Alpha comes from the current paint, and the z order is layerDepth plus offsetX.
    */
   public static void drawBitmapRegion(SLBitmap bitmap, float x, float y, float srcX, float srcY, float srcWidth, float srcHeight) {
      if (bitmap != null && srcWidth != 0.0F && srcHeight != 0.0F) {
         SLStackObj stackObj = objectPool[poolCursor];
         stackObj.reset();
         ++poolCursor;
         if (poolCursor >= 1024) {
            poolCursor = 0;
         }

         fillBitmapQuad(stackObj, bitmap, x, y, srcX, srcY, srcWidth, srcHeight, scales[layerIndex].x, scales[layerIndex].y, rotations[layerIndex], paints[layerIndex].init().alpha, layerDepth[layerIndex] + offsetX[layerIndex]);
         enqueue(stackObj);
      }

   }

   /**
    * Same layout as queueStackBatch but textured. bitmap must be non-null because its texture id
    * is read, and handle 5 selects the textured strip path.
    */
   public static void queueBitmapBatch(SLBitmap bitmap, float originX, float originY, float centerX, float centerY, SLStackData[] dataList, int count) {
      if (count > 0) {
         SLVtxData batch = batchData.slice(count);
         SLStackObj stackObj = objectPool[poolCursor];
         stackObj.reset();
         ++poolCursor;
         if (poolCursor >= 1024) {
            poolCursor = 0;
         }

         fillBatchVertices(bitmap, centerX, centerY, dataList, batch, count);
         stackObj.texCoordBuffer = batch.nextVertexBuffer();
         stackObj.vertexBuffer = batch.nextTexCoordBuffer();
         stackObj.indexBuffer = batch.nextColorBuffer();
         stackObj.stride = (short)(count * 6 - 2);
         stackObj.handle = 5;
         stackObj.vertexCoords[0] = centerX;
         stackObj.vertexCoords[1] = centerY;
         stackObj.vertexCoords[2] = originX;
         stackObj.vertexCoords[3] = originY;
         stackObj.vertexCoords[4] = scales[layerIndex].x;
         stackObj.vertexCoords[5] = scales[layerIndex].y;
         stackObj.vertexCoords[6] = rotations[layerIndex];
         stackObj.count = bitmap.getTextureId();
         enqueue(stackObj);
      }

   }

   /**
    * Writes count quads into vtxData at its current positions. Each quad takes 18 floats, six
    * vertices of x, y and z: four corners in strip order, a repeat of the last corner, and a slot
    * the next quad fills with its first corner. Colours take 16 bytes per quad plus 8 skipped, and
    * texture coordinates take 8 floats plus 4 skipped, matching that six-vertex spacing.
    */
   public static void fillBatchVertices(SLBitmap bitmap, float originX, float originY, SLStackData[] dataList, SLVtxData vtxData, int count) {
      int vertexBase = vtxData.vertexPos;
      int colorBase = vtxData.colorPos;
      float[] vertices = vtxData.vertices;
      byte[] colors = vtxData.colors;
      int vertexIndex = 0;
      int colorIndex = 0;

      for(int i = 0; i < count; ++i) {
         float width = dataList[i].width;
         float height = dataList[i].height;
         float x = dataList[i].u;
         float y = dataList[i].v;
         float oldWidth = dataList[i].angle;
         float oldHeight = dataList[i].depth;
         // Non-zero angle and depth fields replace width and height for the geometry, while the
         // texture coordinates below still use width and height.
         if (oldWidth != 0.0F) {
            width = oldWidth;
         }

         if (oldHeight != 0.0F) {
            height = oldHeight;
         }

         // z is (layerDepth + flags) * 128: layer depth 3 (stored as 192) with flags 2 gives 194 *
         // 128 = 24832.
         float depth = (float)((layerDepth[layerIndex] + dataList[i].flags) * 128);
         vertices[vertexBase + vertexIndex + 0] = dataList[i].x - originX;
         // Y is negated to turn y-down screen coordinates into the y-up space of the projection.
         vertices[vertexBase + vertexIndex + 1] = -dataList[i].y + originY;
         vertices[vertexBase + vertexIndex + 2] = depth;
         vertices[vertexBase + vertexIndex + 3] = vertices[vertexBase + vertexIndex + 0];
         vertices[vertexBase + vertexIndex + 4] = vertices[vertexBase + vertexIndex + 1] - height;
         vertices[vertexBase + vertexIndex + 5] = depth;
         vertices[vertexBase + vertexIndex + 6] = width + vertices[vertexBase + vertexIndex + 0];
         vertices[vertexBase + vertexIndex + 7] = vertices[vertexBase + vertexIndex + 1];
         vertices[vertexBase + vertexIndex + 8] = depth;
         vertices[vertexBase + vertexIndex + 9] = vertices[vertexBase + vertexIndex + 6];
         vertices[vertexBase + vertexIndex + 10] = vertices[vertexBase + vertexIndex + 4];
         vertices[vertexBase + vertexIndex + 11] = depth;
         // Vertex 4 repeats vertex 3 so the strip can step to the next quad through zero-area
         // triangles.
         vertices[vertexBase + vertexIndex + 12] = vertices[vertexBase + vertexIndex + 9];
         vertices[vertexBase + vertexIndex + 13] = vertices[vertexBase + vertexIndex + 10];
         vertices[vertexBase + vertexIndex + 14] = depth;
         // The previous quad's trailing vertex repeats this quad's first one, joining the strip with degenerate triangles.
         if (i > 0) {
            vertices[vertexBase + vertexIndex - 3] = vertices[vertexBase + vertexIndex + 0];
            vertices[vertexBase + vertexIndex - 2] = vertices[vertexBase + vertexIndex + 1];
            vertices[vertexBase + vertexIndex - 1] = vertices[vertexBase + vertexIndex + 2];
         }

         vertexIndex += 18;
         SLColor color = dataList[i].color;

         for(int vertex = 0; vertex < 4; ++vertex) {
            colors[colorBase + colorIndex + 0] = (byte)(color.red & 255);
            colors[colorBase + colorIndex + 1] = (byte)(color.green & 255);
            colors[colorBase + colorIndex + 2] = (byte)(color.blue & 255);
            colors[colorBase + colorIndex + 3] = (byte)(color.alpha & 255);
            colorIndex += 4;
         }

         // Skips the colour bytes of the two joining vertices and leaves them as they were; those
         // vertices appear only in zero-area triangles.
         colorIndex += 8;
      }

      if (bitmap != null) {
         float[] texCoords = vtxData.texCoords;
         int texCoordBase = vtxData.texCoordPos;
         float texWidth = (float)bitmap.getTextureWidth();
         float texHeight = (float)bitmap.getTextureHeight();
         // A quarter-texel inset keeps sampling inside the region: with a 256-wide texture and u
         // 0, width 32, the coordinates are 1/1024 and 0.125 - 1/1024.
         float texelOffsetX = 1.0F / (texWidth * 4.0F);
         float texelOffsetY = 1.0F / (texHeight * 4.0F);
         int texIndex = 0;

         for(int i = 0; i < count; ++i) {
            float width = dataList[i].width;
            float height = dataList[i].height;
            float u = dataList[i].u;
            float v = dataList[i].v;
            texCoords[texCoordBase + texIndex + 0] = u / texWidth + texelOffsetX;
            texCoords[texCoordBase + texIndex + 1] = v / texHeight + texelOffsetY;
            texCoords[texCoordBase + texIndex + 2] = texCoords[texCoordBase + texIndex + 0];
            texCoords[texCoordBase + texIndex + 3] = (height + v) / texHeight - texelOffsetY;
            texCoords[texCoordBase + texIndex + 4] = (width + u) / texWidth - texelOffsetX;
            texCoords[texCoordBase + texIndex + 5] = texCoords[texCoordBase + texIndex + 1];
            texCoords[texCoordBase + texIndex + 6] = texCoords[texCoordBase + texIndex + 4];
            texCoords[texCoordBase + texIndex + 7] = texCoords[texCoordBase + texIndex + 3];
            texIndex += 12;
         }
      }

      // Marks the slice as used up to count full six-vertex quads.
      vtxData.setVertexLimit(vtxData.vertexPos + count * 18);
   }

   /**
    * Sets camera bit 256 in the layer state, so renderQueue builds a perspective projection from
    * this camera; clearStateBits, run by resetLayer, removes the bit.
    */
   public static void setCamera(SLCamera camera) {
      stateBits[layerIndex].addBits(256);
      cameras[layerIndex] = camera;
   }

   /**
    * Fills a one-quad slice centred on the origin with the clamped source rectangle. It records
    * destination, scale, rotation, z order and texture id so renderQueue can place the quad, and
    * it does nothing for a null stackObj.
    */
   public static void fillBitmapQuad(SLStackObj stackObj, SLBitmap bitmap, float destX, float destY, float srcX, float srcY, float srcWidth, float srcHeight, float scaleX, float scaleY, float angle, int alpha, int zOrder) {
      if (stackObj != null) {
         float texWidth = (float)bitmap.getTextureWidth();
         float texHeight = (float)bitmap.getTextureHeight();
         // A negative size selects the whole bitmap width or height.
         if (srcWidth < 0.0F) {
            srcWidth = (float)bitmap.getWidth();
         }

         if (srcHeight < 0.0F) {
            srcHeight = (float)bitmap.getHeight();
         }

         // Clamps the region to the texture: srcX 200 with srcWidth 100 on a 256-wide texture
         // leaves srcWidth 56.
         if (srcX + srcWidth > texWidth) {
            srcWidth = texWidth - srcX;
         }

         if (srcY + srcHeight > texHeight) {
            srcHeight = texHeight - srcY;
         }

         SLVtxData quad = batchData.slice(1);
         stackObj.handle = 5;
         float[] vertices = quad.vertices;
         int baseIndex = quad.vertexPos;
         float halfWidth = srcWidth / 2.0F;
         float halfHeight = srcHeight / 2.0F;
         vertices[baseIndex + 0] = -halfWidth;
         vertices[baseIndex + 1] = halfHeight;
         vertices[baseIndex + 2] = 0.0F;
         vertices[baseIndex + 3] = -halfWidth;
         vertices[baseIndex + 4] = -halfHeight;
         vertices[baseIndex + 5] = 0.0F;
         vertices[baseIndex + 6] = halfWidth;
         vertices[baseIndex + 7] = halfHeight;
         vertices[baseIndex + 8] = 0.0F;
         vertices[baseIndex + 9] = halfWidth;
         vertices[baseIndex + 10] = -halfHeight;
         vertices[baseIndex + 11] = 0.0F;
         quad.setVertexLimit(baseIndex + 18);
         // Half sizes let renderQueue offset the centred quad so that (destX, destY) is its
         // top-left corner at scale 1.
         stackObj.vertexCoords[0] = halfWidth;
         stackObj.vertexCoords[1] = halfHeight;
         byte[] colors = quad.colors;
         int colorIndex = quad.colorPos;

         for(int i = 0; i < 4; ++i) {
            colors[colorIndex + 0] = -1;
            colors[colorIndex + 1] = -1;
            colors[colorIndex + 2] = -1;
            // White with the paint alpha; the shader multiplies the texture sample by this colour.
            colors[colorIndex + 3] = (byte)alpha;
            colorIndex += 4;
         }

         // mode is the z order, which renderQueue multiplies by 128 into the model z.
         stackObj.mode = (short)zOrder;
         stackObj.flags = (byte)(alpha > 0 ? alpha - 1 : 0);
         float u = 1.0F / (texWidth * 4.0F);
         float v = 1.0F / (texHeight * 4.0F);
         float[] texCoords = quad.texCoords;
         int texIndex = quad.texCoordPos;
         texCoords[0 + texIndex] = srcX / texWidth + u;
         texCoords[texIndex + 1] = srcY / texHeight + v;
         texCoords[texIndex + 2] = texCoords[texIndex + 0];
         texCoords[texIndex + 3] = (srcHeight + srcY) / texHeight - v;
         texCoords[texIndex + 4] = (srcX + srcWidth) / texWidth - u;
         texCoords[texIndex + 5] = texCoords[texIndex + 1];
         texCoords[texIndex + 6] = texCoords[texIndex + 4];
         texCoords[texIndex + 7] = texCoords[texIndex + 3];
         stackObj.texCoordBuffer = quad.nextVertexBuffer();
         stackObj.vertexBuffer = quad.nextTexCoordBuffer();
         stackObj.indexBuffer = quad.nextColorBuffer();
         stackObj.vertexCoords[2] = destX;
         stackObj.vertexCoords[3] = destY;
         stackObj.vertexCoords[4] = scaleX;
         stackObj.vertexCoords[5] = scaleY;
         stackObj.vertexCoords[6] = angle;
         stackObj.count = bitmap.getTextureId();
      }

   }

   public static void drawText(String text, float x, float y) {
      int contextIndex = paints[layerIndex].getTextSize() > 16.0F ? 1 : 0;
      textContexts[contextIndex].drawText(text, x, y, paints[layerIndex]);
   }

   /**
    * The context is chosen from the current layer paint's size, not from cmd, which is only passed
    * along for drawing.
    */
   public static void drawTextWithPaint(String text, float x, float y, float spacing, SLPaint cmd) {
      int contextIndex = paints[layerIndex].getTextSize() > 16.0F ? 1 : 0;
      textContexts[contextIndex].drawTextWithSpacing(text, x, y, true, spacing, cmd);
   }

   /**
    * Passes the inverted flag as bit 4; enqueue copies bit 4 onto each object, and renderQueue
    * draws such objects with blend factors GL_ONE, GL_ZERO.
    */
   public static void setAdditiveBlend(boolean enable) {
      stateBits[layerIndex].updateBits(4, !enable);
   }

   /**
    * Queues a filled polygon of at least three points as one triangle strip in absolute positions.
    * The pivot fields are zero, so the layer's scale and rotation apply around the origin.
    */
   public static void queueTriangleStrip(float[] xPoints, float[] yPoints, int pointCount) {
      if (pointCount >= 3) {
         // Room is reserved in six-vertex units: 7 points need (7 + 5) / 6 = 2 units, 36 floats
         // for the 21 used.
         SLVtxData triangleData = batchData.slice((pointCount + 5) / 6);
         SLColor color = paints[layerIndex].init();
         byte r = (byte)(color.red & 255);
         byte g = (byte)(color.green & 255);
         byte b = (byte)(color.blue & 255);
         byte a = (byte)(color.alpha & 255);
         float[] vertices = triangleData.vertices;
         int vertexIndex = triangleData.vertexPos;
         byte[] colors = triangleData.colors;
         int colorIndex = triangleData.colorPos;

         for(int i = 0; i < pointCount; ++i) {
            // Alternates between both ends of the point list so the polygon is emitted as a strip.
            int sourceIndex = i % 2 == 0 ? i / 2 : pointCount - 1 - i / 2;
            vertices[vertexIndex++] = xPoints[sourceIndex];
            vertices[vertexIndex++] = -yPoints[sourceIndex];
            vertices[vertexIndex++] = 0.0F;

            for(int vertex = 0; vertex < 1; ++vertex) {
               colors[colorIndex + 0] = r;
               colors[colorIndex + 1] = g;
               colors[colorIndex + 2] = b;
               colors[colorIndex + 3] = a;
               colorIndex += 4;
            }
         }

         triangleData.setVertexLimit(triangleData.vertexPos + triangleData.count * 18);
         SLStackObj stackObj = objectPool[poolCursor];
         stackObj.reset();
         ++poolCursor;
         if (poolCursor >= 1024) {
            poolCursor = 0;
         }

         stackObj.handle = 3;
         stackObj.texCoordBuffer = triangleData.nextVertexBuffer();
         stackObj.indexBuffer = triangleData.nextColorBuffer();
         stackObj.mode = (short)(layerDepth[layerIndex] + offsetX[layerIndex]);
         stackObj.vertexCoords[0] = 0.0F;
         stackObj.vertexCoords[1] = 0.0F;
         stackObj.vertexCoords[2] = 0.0F;
         stackObj.vertexCoords[3] = 0.0F;
         stackObj.vertexCoords[4] = scales[layerIndex].x;
         stackObj.vertexCoords[5] = scales[layerIndex].y;
         stackObj.vertexCoords[6] = rotations[layerIndex];
         // stride holds the vertex count passed to glDrawArrays.
         stackObj.stride = (short)pointCount;
         enqueue(stackObj);
      }

   }

   /**
    * Same save-and-restore of the paint colour as drawWithPaintColor, around queueTriangleStrip.
    */
   public static void queueTriangleStripWithColor(float[] xPoints, float[] yPoints, int pointCount, int alpha) {
      int originalColor = paints[layerIndex].init().packed;
      setPaintAlpha(alpha);
      queueTriangleStrip(xPoints, yPoints, pointCount);
      setPaintAlpha(originalColor);
   }

   /**
    * Appends to the current layer's list, returning false and dropping the object once the layer
    * holds 1024. Layer bit 4 is copied as 4; if bit 4 is absent, layer bit 1 is copied as object
    * bit 2. Bits 16 and 32 are copied as they are.
    */
   public static boolean enqueue(SLStackObj stackObj) {
      boolean success;
      if (queueCounts[layerIndex] >= 1024) {
         success = false;
      } else {
         if (stateBits[layerIndex].hasBits(4)) {
            stackObj.bits.addBits(4);
         } else if (stateBits[layerIndex].hasBits(1)) {
            stackObj.bits.addBits(2);
         }

         if (stateBits[layerIndex].hasBits(16)) {
            stackObj.bits.addBits(16);
         }

         if (stateBits[layerIndex].hasBits(32)) {
            stackObj.bits.addBits(32);
         }

         layerQueues[layerIndex][queueCounts[layerIndex]] = stackObj;
         queueCounts[layerIndex]++;
         ++queuedCount;
         success = true;
      }

      return success;
   }

   /**
    * Releases text contexts, paints, shaders and both vertex stores; the first three become null,
    * so initialize must run again before drawing.
    */
   public static void dispose() {
      int i;
      if (textContexts[0] != null) {
         SLFunc.release(textContexts[0]);
         textContexts[0] = null;
      }

      if (textContexts[1] != null) {
         SLFunc.release(textContexts[1]);
         textContexts[1] = null;
      }

      for(i = 0; i < 3; ++i) {
         if (paints[i] != null) {
            SLFunc.release(paints[i]);
            paints[i] = null;
         }
      }

      batchData.release();

      for(i = 0; i < 2; ++i) {
         if (shaders[i] != null) {
            SLFunc.release(shaders[i]);
            shaders[i] = null;
         }
      }

      quadData.release();
   }

   public static void setRotation(float angle) {
      rotations[layerIndex] = angle;
   }

   /**
    * Queues an untextured rectangle whose top-left is (x, y) in screen pixels at scale 1; it is
    * built centred on the origin, so scale and rotation pivot on its centre. Example: x 10, y 20,
    * width 40, height 30 gives half sizes 20 and 15, and renderQueue translates by (30, -35).
    */
   public static void queueRect(float x, float y, float width, float height) {
      SLVtxData data = batchData.slice(1);
      SLStackObj stackObj = objectPool[poolCursor];
      stackObj.reset();
      ++poolCursor;
      if (poolCursor >= 1024) {
         poolCursor = 0;
      }

      stackObj.handle = 1;
      stackObj.texCoordBuffer = data.nextVertexBuffer();
      float halfWidth = width / 2.0F;
      float halfHeight = height / 2.0F;
      data.vertices[data.vertexPos + 0] = -halfWidth;
      data.vertices[data.vertexPos + 1] = halfHeight;
      data.vertices[data.vertexPos + 2] = 0.0F;
      data.vertices[data.vertexPos + 3] = -halfWidth;
      data.vertices[data.vertexPos + 4] = -halfHeight;
      data.vertices[data.vertexPos + 5] = 0.0F;
      data.vertices[data.vertexPos + 6] = halfWidth;
      data.vertices[data.vertexPos + 7] = halfHeight;
      data.vertices[data.vertexPos + 8] = 0.0F;
      data.vertices[data.vertexPos + 9] = halfWidth;
      data.vertices[data.vertexPos + 10] = -halfHeight;
      data.vertices[data.vertexPos + 11] = 0.0F;
      data.setVertexLimit(data.vertexPos + 18);
      stackObj.mode = (short)(layerDepth[layerIndex] + offsetX[layerIndex]);
      stackObj.vertexCoords[0] = halfWidth;
      stackObj.vertexCoords[1] = halfHeight;
      stackObj.vertexCoords[2] = x;
      stackObj.vertexCoords[3] = y;
      stackObj.vertexCoords[4] = scales[layerIndex].x;
      stackObj.vertexCoords[5] = scales[layerIndex].y;
      stackObj.vertexCoords[6] = rotations[layerIndex];
      stackObj.indexBuffer = data.nextColorBuffer();

      for(int i = 0; i < 4; ++i) {
         // Each of the four vertices takes the current paint colour.
         data.setColor(i, paints[layerIndex].init());
      }

      enqueue(stackObj);
   }

   public static final void disableState(int flag) {
      stateFlags &= ~flag;
      applyStateFlags();
   }

   /**
    * Positions are tightly packed floats with size components each, so the stride is size times 4
    * bytes.
    */
   public static final void setPositionAttrib(int size, FloatBuffer buffer) {
      int location = currentShader.getLocation(2);
      if (location != -1) {
         GLES20.glVertexAttribPointer(location, size, 5126, false, size * 4, buffer);
      }

   }

   /**
    * Like queueNearestTexture, but sets the magnification filter to GL_LINEAR.
    */
   public static void queueLinearTexture(SLBitmap bitmap) {
      SLStackObj stackObj = objectPool[poolCursor];
      stackObj.reset();
      ++poolCursor;
      if (poolCursor >= 1024) {
         poolCursor = 0;
      }

      stackObj.handle = 9;
      stackObj.count = bitmap.getTextureId();
      enqueue(stackObj);
   }

   public static void setDepthTest(boolean enable) {
      // Object bit 16 makes renderQueue turn the depth test off for that object; the flag is
      // inverted before it is stored.
      stateBits[layerIndex].updateBits(16, !enable);
   }

   /**
    * Only turns the stencil test off; the written bits stay until renderQueue clears the stencil
    * buffer, so a later beginClip with the same rectangle reuses them.
    */
   public static void endClip() {
      GLES20.glDisable(2960);
   }

   public static void setTextureScale(float scale) {
      texScale.set(scale, scale);
   }

   /**
    * On replay this runs beginClip, so the rectangle is enforced through a stencil bit rather than
    * the GL scissor test.
    */
   public static void queueScissor(float x, float y, float width, float height) {
      SLStackObj stackObj = objectPool[poolCursor];
      stackObj.reset();
      ++poolCursor;
      if (poolCursor >= 1024) {
         poolCursor = 0;
      }

      stackObj.handle = 6;
      stackObj.vertexCoords[2] = x;
      stackObj.vertexCoords[3] = y;
      stackObj.vertexCoords[4] = width;
      stackObj.vertexCoords[5] = height;
      enqueue(stackObj);
   }

   /**
    * Does nothing if the program is already current. Otherwise it resets appliedStateFlags so the
    * flag uniforms are sent to the new program, and re-uploads the projection, since uniforms are
    * stored per program.
    */
   public static void selectShader(int shaderIndex) {
      if (shaders[shaderIndex] != currentShader) {
         currentShader = shaders[shaderIndex];
         currentShader.use();
         // Position and colour arrays are enabled for each program; texture coordinates are
         // enabled by setTexCoordAttrib.
         int[] attribActiveObject = new int[]{2, 4};

         for(int i = 0; i < attribActiveObject.length; ++i) {
            GLES20.glEnableVertexAttribArray(currentShader.getLocation(attribActiveObject[i]));
         }

         appliedStateFlags = 0;
         applyStateFlags();
         uploadProjection();
      }

   }

   /**
    * Object bit 32 makes renderQueue switch to program 0 and clear flag 2, so fully transparent
    * fragments are kept instead of discarded.
    */
   public static void setDepthWrite(boolean enable) {
      stateBits[layerIndex].updateBits(32, !enable);
   }

   /**
    * Opens the next layer, which renders into bitmap's framebuffer, and clears that layer's queue
    * and settings; layers run from 0 to 2.
    */
   public static boolean pushRenderTarget(SLBitmap bitmap) {
      boolean result;
      if (layerIndex >= 2) {
         result = false;
      } else {
         // Returns false and changes nothing once layerIndex is 2 or more.
         ++layerIndex;
         resetLayer();
         renderTargets[layerIndex] = bitmap;
         result = true;
      }

      return result;
   }

   /**
    * Clears the current layer's queue, scale, rotation, offsets and mode bits. Only layer 0
    * rewinds the shared vertex store, because nested layers' geometry follows the outer layer's
    * data in it.
    */
   public static void resetLayer() {
      if (layerIndex == 0) {
         batchData.resetCursors();
         queuedCount = 0;
      }

      queueCounts[layerIndex] = 0;
      resetScale();
      resetOffsets();
      clearStateBits();
   }

   public static void setClearAlpha(int alpha) {
      clearColors[layerIndex].setPacked(alpha);
   }

   public static void noOp() {
   }

   /**
    * Passes alpha to the paint's setColor as its whole value; drawWithPaintColor also uses this
    * path to restore a saved packed colour.
    */
   public static void setPaintAlpha(int alpha) {
      paints[layerIndex].setColor(alpha);
   }

   /**
    * Builds the projection for the current layer, binds its target and clears colour, depth and
    * stencil. It then replays the queue in order, changing depth test, program, blending and
    * textures only when an object needs something different from the current setting.
    */
   public static void renderQueue() {
      batchData.flush();
      // Viewport and projection use the screen size times the display scale, that is, physical
      // pixels.
      float actualWidth = (float)screenWidth * SLFunc.getDisplayScale();
      float actualHeight = (float)screenHeight * SLFunc.getDisplayScale();
      projectionMatrix.init();
      boolean hasCamera = stateBits[layerIndex].hasBits(256);
      SLCamera camera = cameras[layerIndex];
      float zNear = 0.0F;
      float zFar;
      float left;
      float right;
      float bottom;
      SLVec3 cameraPos;
      float focalLength;
      if (hasCamera) {
         cameraPos = camera.init();
         left = camera.getFieldOfView();
         zNear = actualWidth / actualHeight;
         right = actualWidth / 2.0F;
         bottom = actualHeight / 2.0F;
         // Places the viewport origin at camera x minus half the width, and likewise camera y
         // minus half the height.
         GLES20.glViewport((int)(-(right - cameraPos.x)), (int)(-(bottom - cameraPos.y)), (int)actualWidth, (int)actualHeight);
         zFar = 0.0F;
         if (layerIndex == 0) {
            // The near distance is width / tan(fov / 2): a 90-degree field of view gives tan 45° =
            // 1, so for width 512 the near plane sits at 512, and the translate below pushes the
            // scene back a further 240.
            zFar = actualWidth / (float)Math.tan((double)left * 0.5 * 3.141592653 / 180.0);
            projectionMatrix.frustum(-right, right, -bottom, bottom, zFar, 65536.0F);
         } else {
            zFar = (float)baseWidth / (float)Math.tan((double)left * 0.5 * 3.141592653 / 180.0);
            // Layers above 0 use baseWidth for the distance and swap bottom and top, flipping the
            // image vertically for the framebuffer.
            projectionMatrix.frustum(-right, right, bottom, -bottom, zFar, 65536.0F);
         }

         projectionMatrix.translate(0.0F, 0.0F, -(240.0F + zFar));
         focalLength = zFar;
      } else {
         GLES20.glViewport(0, 0, (int)actualWidth, (int)actualHeight);
         if (layerIndex == 0) {
            // Origin-centred orthographic box; the translate below moves the origin to the
            // top-left, so x runs 0..width and the negated y runs 0..-height.
            projectionMatrix.ortho(-actualWidth / 2.0F, actualWidth / 2.0F, -actualHeight / 2.0F, actualHeight / 2.0F, -100.0F, 65536.0F);
         } else {
            // Bottom and top are swapped for render targets, flipping them vertically.
            projectionMatrix.ortho(-actualWidth / 2.0F, actualWidth / 2.0F, actualHeight / 2.0F, -actualHeight / 2.0F, -100.0F, 65536.0F);
         }

         projectionMatrix.translate(-actualWidth / 2.0F, actualHeight / 2.0F, 0.0F);
         focalLength = 1.0F;
      }

      if (hasCamera) {
         cameraPos = camera.init();
         SLVec3 cameraUp = camera.getTarget();
         // The cosine cancels, leaving (240 + D) / D for near distance D: with D 512 the factor is
         // 752 / 512 = 1.46875, the ratio of the pushed-back distance to the near plane.
         left = SLMath.cosDeg(camera.getFieldOfView() / 2.0F);
         right = left * (240.0F + focalLength) / (focalLength * left);
         projectionMatrix.scale(right, right, 1.0F);
         bottom = -cameraPos.z;
         projectionMatrix.translate(0.0F, 0.0F, bottom);
         projectionMatrix.rotate(cameraUp.x, 1.0F, 0.0F, 0.0F);
         projectionMatrix.translate(-cameraPos.x, cameraPos.y, 0.0F);
         // Perspective passes draw with the depth test off, and the loop also zeroes each object's
         // z.
         GLES20.glDisable(2929);
      } else {
         GLES20.glEnable(2929);
         GLES20.glDepthFunc(515);
      }

      // Default blending is source alpha over one minus source alpha, recorded as currentBlend 0.
      GLES20.glEnable(3042);
      GLES20.glBlendFunc(770, 771);
      int currentBlend = 0;
      boolean depthEnabled = true;
      boolean objectState = true;
      if (layerIndex == 0) {
         // Layer 0 draws to the default framebuffer; other layers draw to their render target's
         // framebuffer.
         GLES20.glBindFramebuffer(36160, 0);
      } else {
         GLES20.glBindFramebuffer(36160, renderTargets[layerIndex].getFramebufferId());
      }

      float[] clearColor = new float[4];
      clearColors[layerIndex].toFloatArray(clearColor);
      GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
      drawCounts[layerIndex] = 0;
      clipObjects[layerIndex].clear();
      GLES20.glDisable(2960);
      // All stencil bits must be writable for the clear to zero them; the clip table is emptied
      // alongside so no bit is assumed to hold a mask.
      GLES20.glStencilMask(255);
      GLES20.glClearStencil(0);
      // Clears colour, depth and stencil together.
      GLES20.glClear(17664);
      GLES20.glActiveTexture(33984);
      // Starts with program 1 directly, without selectShader, so its attributes, flags and
      // projection are set up here by hand.
      currentShader = shaders[1];
      currentShader.use();
      int[] attribs = new int[]{2, 4};

      for(int i = 0; i < attribs.length; ++i) {
         GLES20.glEnableVertexAttribArray(currentShader.getLocation(attribs[i]));
      }

      // Flag 2 is on by default, so program 1 discards fully transparent fragments unless an
      // object has bit 32.
      stateFlags = 0;
      appliedStateFlags = 0;
      enableState(2);
      applyStateFlags();
      uploadProjection();
      modelMatrix.init();
      // The base matrix, with texScale on layer 0, stays under each per-object push and is popped
      // after the loop.
      modelMatrix.push();
      float texOffsetX;
      float texOffsetY;
      if (layerIndex == 0) {
         modelMatrix.scale(texScale.x, texScale.y, 1.0F);
      }

      if (!hasCamera) {
         if (layerIndex == 0) {
            texOffsetX = (float)baseWidth;
            texOffsetY = (float)baseHeight;
         } else {
            texOffsetX = renderTargets[layerIndex].getWidth();
            texOffsetY = renderTargets[layerIndex].getHeight();
         }
      } else {
         cameraPos = camera.init();
      }

      // previousHandle and textureId let consecutive objects of the same kind skip rebinding
      // textures and resetting texture flags.
      int previousHandle = -1;

      int textureId = 0;

      for(int index = 0; index < queueCounts[layerIndex]; ++index) {
         SLStackObj stackObj = layerQueues[layerIndex][index];
         boolean isNewHandle = stackObj.handle != previousHandle;
         // Later entries are drawn slightly nearer so that queue order breaks depth ties.
         float modelZ = -61568.0F + (float)(stackObj.mode * 128) + (float)index / 16.0F;
         if (hasCamera) {
            modelZ = 0.0F;
         } else if (stackObj.bits.hasBits(16) == depthEnabled) {
            depthEnabled = !stackObj.bits.hasBits(16);
            if (depthEnabled) {
               GLES20.glEnable(2929);
            } else {
               GLES20.glDisable(2929);
            }
         }

         // Bit 32 selects program 0 with flag 2 cleared; without it, program 1 with flag 2 set.
         if (stackObj.bits.hasBits(32) == objectState) {
            objectState = !stackObj.bits.hasBits(32);
            selectShader(objectState ? 1 : 0);
            if (objectState) {
               enableState(2);
            } else {
               disableState(2);
            }
         }

         // Bit 4 uses GL_ONE, GL_ZERO, replacing the target.
         if (stackObj.bits.hasBits(4)) {
            if (currentBlend != 4) {
               GLES20.glBlendFunc(1, 0);
            }

            currentBlend = 4;
         } else if (stackObj.bits.hasBits(1)) {
            if (currentBlend != 1) {
               GLES20.glBlendFunc(770, 1);
            }

            currentBlend = 1;
         } else if (stackObj.bits.hasBits(2)) {
            if (currentBlend != 2) {
               drawFullscreenQuad();
               isNewHandle = true;
               GLES20.glBlendFunc(770, 1);
            }

            currentBlend = 2;
         } else {
            if (currentBlend != 0) {
               if (currentBlend == 2) {
                  drawFullscreenQuad();
                  isNewHandle = true;
               }

               GLES20.glBlendFunc(770, 771);
            }

            currentBlend = 0;
         }

         switch(stackObj.handle) {
         // Handle 0 draws a single line from two 2D points, with the width taken from
         // vertexCoords[7].
         case 0:
            if (isNewHandle) {
               GLES20.glBindTexture(3553, 0);
               disableState(1);
               GLES20.glLineWidth(stackObj.vertexCoords[7]);
            }

            setPositionAttrib(2, stackObj.texCoordBuffer);
            setColorAttrib(4, stackObj.indexBuffer);
            modelMatrix.push();
            modelMatrix.translate(0.0F, 0.0F, modelZ);
            uploadModel();
            GLES20.glDrawArrays(1, 0, 2);
            modelMatrix.pop();
            break;
         case 1:
         case 3:
            if (isNewHandle) {
               GLES20.glBindTexture(3553, 0);
               disableState(1);
            }

            // Translates by the scaled pivot plus the stored position, rotates about -z, then
            // scales. The geometry turns and scales about its pivot, and at scale 1 its corner
            // stays at the stored position.
            setPositionAttrib(3, stackObj.texCoordBuffer);
            setColorAttrib(4, stackObj.indexBuffer);
            left = stackObj.vertexCoords[0] * SLMath.absFloat(stackObj.vertexCoords[4]);
            right = stackObj.vertexCoords[1] * SLMath.absFloat(stackObj.vertexCoords[5]);
            modelMatrix.push();
            modelMatrix.translate(left + stackObj.vertexCoords[2], -(right + stackObj.vertexCoords[3]), modelZ);
            modelMatrix.rotate(stackObj.vertexCoords[6], 0.0F, 0.0F, -1.0F);
            modelMatrix.scale(stackObj.vertexCoords[4], stackObj.vertexCoords[5], 1.0F);
            uploadModel();
            GLES20.glDrawArrays(5, 0, stackObj.stride);
            modelMatrix.pop();
            break;
         case 2:
         default:
            break;
         case 4:
         case 5:
            // A new handle always enables texturing and binds the texture; otherwise only a
            // different texture id triggers a bind.
            if (isNewHandle) {
               enableState(1);
               GLES20.glBindTexture(3553, stackObj.count);
               textureId = stackObj.count;
            } else if (textureId != stackObj.count) {
               GLES20.glBindTexture(3553, stackObj.count);
               textureId = stackObj.count;
            }

            setTexCoordAttrib(2, stackObj.vertexBuffer);
            setPositionAttrib(3, stackObj.texCoordBuffer);
            setColorAttrib(4, stackObj.indexBuffer);
            left = stackObj.vertexCoords[0] * SLMath.absFloat(stackObj.vertexCoords[4]);
            right = stackObj.vertexCoords[1] * SLMath.absFloat(stackObj.vertexCoords[5]);
            modelMatrix.push();
            modelMatrix.translate(left + stackObj.vertexCoords[2], -(right + stackObj.vertexCoords[3]), modelZ);
            modelMatrix.rotate(stackObj.vertexCoords[6], 0.0F, 0.0F, -1.0F);
            modelMatrix.scale(stackObj.vertexCoords[4], stackObj.vertexCoords[5], 1.0F);
            uploadModel();
            GLES20.glDrawArrays(5, 0, stackObj.stride);
            modelMatrix.pop();
            break;
         // Clip commands run beginClip and endClip at their place in the queue, using the current
         // model matrix.
         case 6:
            beginClip(stackObj.vertexCoords[2], stackObj.vertexCoords[3], stackObj.vertexCoords[4], stackObj.vertexCoords[5]);
            break;
         case 7:
            endClip();
            break;
         case 8:
         case 9:
            // Filter commands bind the texture and leave it bound, updating textureId so a
            // following draw with that texture skips the bind.
            if (textureId != stackObj.count) {
               GLES20.glBindTexture(3553, stackObj.count);
               textureId = stackObj.count;
            }

            if (stackObj.handle == 8) {
               // Sets GL_TEXTURE_MAG_FILTER to GL_NEAREST; handle 9 sets GL_LINEAR.
               GLES20.glTexParameteri(3553, 10240, 9728);
            } else {
               GLES20.glTexParameteri(3553, 10240, 9729);
            }
         }

         previousHandle = stackObj.handle;
      }

      // Closes a bit-2 run that is still open at the end of the queue.
      if (currentBlend == 2) {
         drawFullscreenQuad();
      }

      endClip();
      modelMatrix.pop();
   }

   /**
    * Stores offset for the current layer only when it is within -255..255; other values leave the
    * previous offset in place. The offset is added to layerDepth in each draw's z order.
    */
   public static void clearScreen(int offset) {
      if (offset <= 255 && offset >= -255) {
         offsetX[layerIndex] = offset;
      }

   }

   /**
    * Sends both flag uniforms whenever any flag differs from what was last sent: bit 0 goes to
    * u_flag0 (slot 6) and bit 1 to u_flag1 (slot 7). For example, stateFlags 3 sends 1 and 1.
    */
   public static final void applyStateFlags() {
      if (stateFlags != appliedStateFlags) {
         int changed = stateFlags ^ appliedStateFlags;

         for(int i = 0; i < 2; ++i) {
            int value = (stateFlags & 1 << i) != 0 ? 1 : 0;
            GLES20.glUniform1i(currentShader.getLocation(i + 6), value);
         }

         appliedStateFlags = stateFlags;
      }

   }

   /**
    * Accepts 0..7 and stores the value times 64, so depth 7 becomes 448; out-of-range values are
    * ignored.
    */
   public static void setLayerDepth(int depth) {
      if (depth >= 0 && depth < 8) {
         layerDepth[layerIndex] = depth << 6;
      }

   }

   public static final void uploadProjection() {
      // The upload is skipped when the current program lacks the uniform (location -1);
      // uploadModel does the same for the model matrix.
      int location = currentShader.getLocation(0);
      if (location != -1) {
         GLES20.glUniformMatrix4fv(location, 1, false, projectionMatrix.getMatrix(), 0);
      }

   }

   public static final void uploadModel() {
      int location = currentShader.getLocation(1);
      if (location != -1) {
         GLES20.glUniformMatrix4fv(location, 1, false, modelMatrix.getMatrix(), 0);
      }

   }

   /**
    * Clears every mode bit of the current layer, including camera bit 256.
    */
   public static void clearStateBits() {
      stateBits[layerIndex].setBits(0);
   }

   /**
    * Removes bits 2 and 1 and passes false for bit 4 through setAdditiveBlend.
    */
   public static void setOpaqueMode() {
      stateBits[layerIndex].removeBits(2);
      stateBits[layerIndex].removeBits(1);
      setAdditiveBlend(true);
   }

   public static void setPremultipliedMode() {
      stateBits[layerIndex].addBits(2);
      stateBits[layerIndex].removeBits(1);
   }

   /**
    * enqueue turns layer bit 1 into object bit 2, the mode that renderQueue wraps in fullscreen
    * passes.
    */
   public static void setNormalMode() {
      stateBits[layerIndex].addBits(1);
      stateBits[layerIndex].removeBits(2);
   }

   public static void resetScale() {
      scales[layerIndex].set(1.0F, 1.0F);
      rotations[layerIndex] = 0.0F;
   }

   /**
    * Equals the z order times 128: depth 1 (stored as 64) with offset 10 gives 74 * 128 = 9472.
    */
   public static int getDepthValue() {
      return (layerDepth[layerIndex] + offsetX[layerIndex]) * 128;
   }

   public static void resetOffsets() {
      offsetX[layerIndex] = 0;
      layerDepth[layerIndex] = 0;
   }

   /**
    * Queues an endClip to run at this point in the replay.
    */
   public static void queueEndClip() {
      SLStackObj stackObj = objectPool[poolCursor];
      stackObj.reset();
      ++poolCursor;
      if (poolCursor >= 1024) {
         poolCursor = 0;
      }

      stackObj.handle = 7;
      enqueue(stackObj);
   }

   /**
    * Renders the current layer's queue and, for layers above 0, returns to the layer below; layer
    * 0 stays current.
    */
   public static void endLayer() {
      noOp();
      renderQueue();
      if (layerIndex > 0) {
         --layerIndex;
      }

   }

   // Multiplies the whole target by its destination alpha, closing a run of premultiplied draws.
   private static void drawFullscreenQuad() {
      // Covers the whole target in physical pixels with the untextured shared quad, whose vertices
      // are white.
      float w = (float)screenWidth * SLFunc.getDisplayScale();
      float h = (float)screenHeight * SLFunc.getDisplayScale();
      disableState(1);
      // Blend factors are GL_ONE_MINUS_DST_COLOR and GL_ZERO; each caller sets its own blend
      // function right afterwards.
      GLES20.glBlendFunc(775, 0);
      quadData.putVertices(0, new float[]{0.0F, -0.0F, 0.0F, 0.0F, -(0.0F + h), 0.0F, 0.0F + w, -0.0F, 0.0F, w + 0.0F, -(h + 0.0F), 0.0F});
      GLES20.glBindTexture(3553, 0);
      setPositionAttrib(3, quadData.vertexBuffer);
      setColorAttrib(4, quadData.colorBuffer);
      uploadModel();
      GLES20.glDrawArrays(5, 0, 4);
   }

   static {
      // Runs before any static method, so initialize can rely on these arrays.
      spareObjects = SLStackObj.createArray(1024);
      clipObjects = SLClipObj.createArray(3);
      batchData = new SLVtxData();
      quadData = new SLVtxData();
      layerQueues = (SLStackObj[][])Array.newInstance(SLStackObj.class, 3, 1024);
      queueCounts = new int[3];
      renderTargets = new SLBitmap[3];
      cameras = new SLCamera[3];
      texScale = new SLVec2(1.0F, 1.0F);
      projectionMatrix = new SLMatrix();
      modelMatrix = new SLMatrix();
      scratchMatrixA = new float[16];
      scratchMatrixB = new float[16];
      shaders = new SLShader[2];
      reservedSlots = new int[8];
      screenWidth = 512;
      screenHeight = 512;
      viewScale = 1.0F;
      // Defaults until set: a 512 by 512 screen, and a 320 by 480 base size whose width feeds the
      // camera distance for render-target layers.
      baseWidth = 320;
      baseHeight = 480;
   }

   /**
    * Resets the current layer; the shared store is rewound only when layerIndex is 0.
    */
   public static void beginFrame() {
      resetLayer();
   }

   public static void selectScreen(int depth) {
      setLayerDepth(depth);
   }

   /**
    * Only resets scale and rotation; nothing is drawn.
    */
   public static void flush() {
      resetScale();
   }

   /**
    * Clears offset and layer depth only; the projection is rebuilt in renderQueue.
    */
   public static void resetProjection() {
      resetOffsets();
   }

   /**
    * Clears the layer's mode bits, camera bit included.
    */
   public static void resetModelView() {
      clearStateBits();
   }

   public static void setColor(int r, int g, int b, int a) {
      setPaintColor(r, g, b, a);
   }

   public static void endFrame() {
      noOp();
   }

   /**
    * Renders the current layer without leaving it, unlike endLayer.
    */
   public static void present() {
      renderQueue();
   }
}
