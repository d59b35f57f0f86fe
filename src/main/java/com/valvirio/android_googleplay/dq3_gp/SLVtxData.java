/*
 * Vertex, texture-coordinate and colour storage for batches of 6-vertex items, with Java arrays as
 * a staging area and direct native-order buffers for upload. allocate creates the arrays, the
 * buffers, bufferCount duplicate buffer views and a pool of slice objects on a root whose owner is
 * itself. slice hands out pooled sub-ranges that share the root's arrays. Data is written into the
 * arrays, then flush copies the range from flushIndex up to vertexLimit into the direct buffers.
 * The next* methods return the duplicate views in turn, positioned at a slice's start.
 */
package com.valvirio.android_googleplay.dq3_gp;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SLVtxData
{
  public FloatBuffer vertexBuffer;
  public FloatBuffer texCoordBuffer;
  public ByteBuffer colorBuffer;
  public FloatBuffer[] vertexBuffers = (FloatBuffer[])null;
  public FloatBuffer[] texCoordBuffers = (FloatBuffer[])null;
  public ByteBuffer[] colorBuffers = (ByteBuffer[])null;
  public float[] vertices;
  public float[] texCoords;
  public byte[] colors;
  /**
   * Cleared by reset and release; set only by allocate.
   */
  private boolean initialized;
  public int vertexOffset;
  public int texCoordOffset;
  public int colorOffset;
  public int count;
  /**
   * Round-robin counters kept on the owner: 0 vertex, 1 texture coordinate and 2 colour buffer
   * views, 3 pooled slice.
   */
  public int[] indices = (int[])null;
  public int bufferCount;
  public SLVtxData[] children = (SLVtxData[])null;
  public SLVtxData owner;
  public int vertexLimit;
  public int totalCount;
  public int flushIndex;
  public int vertexCursor;
  public int vertexPos;
  public int texCoordCursor;
  public int texCoordPos;
  public int colorCursor;
  public int colorPos;

  public SLVtxData()
  {
    reset();
  }

  public static ByteBuffer allocateBytes(int size)
  {
    ByteBuffer buffer = ByteBuffer.allocateDirect(size);
    buffer.order(ByteOrder.nativeOrder());
    return buffer;
  }

  /**
   * Size is in floats, so the byte allocation is four times larger.
   */
  public static FloatBuffer allocateFloats(int size)
  {
    ByteBuffer buffer = ByteBuffer.allocateDirect(size * 4);
    buffer.order(ByteOrder.nativeOrder());
    return buffer.asFloatBuffer();
  }

  private final void syncCursors()
  {
    this.vertexPos = this.vertexOffset;
    this.texCoordPos = this.texCoordOffset;
    this.colorPos = this.colorOffset;
  }

  /**
   * Each item takes 6 vertices: 18 floats of position, 12 of texture coordinate and 24 colour
   * bytes. The duplicates share content with the main buffers but each has its own position.
   */
  public void allocate(int count, int bufferCount)
  {
    this.vertexBuffer = allocateFloats(count * 6 * 3);
    this.texCoordBuffer = allocateFloats(count * 6 * 2);
    this.colorBuffer = allocateBytes(count * 6 * 4);
    this.vertices = new float[count * 6 * 3];
    this.texCoords = new float[count * 6 * 2];
    this.colors = new byte[count * 6 * 4];
    this.vertexBuffers = new FloatBuffer[bufferCount];
    this.texCoordBuffers = new FloatBuffer[bufferCount];
    this.colorBuffers = new ByteBuffer[bufferCount];
    this.children = new SLVtxData[bufferCount];
    for (int i = 0; i < bufferCount; i++)
    {
      this.vertexBuffers[i] = this.vertexBuffer.duplicate();
      this.texCoordBuffers[i] = this.texCoordBuffer.duplicate();
      this.colorBuffers[i] = this.colorBuffer.duplicate();
      this.children[i] = new SLVtxData();
    }
    this.indices = new int[4];
    this.bufferCount = bufferCount;
    this.count = count;
    this.initialized = true;
    this.owner = this;
    resetCursors();
  }

  /**
   * Offsets are in floats. vertexLimit / 3 is a vertex count, which scales the texture (2 per
   * vertex) and colour (4 per vertex) ranges. Example: flushIndex 0 and vertexLimit 36 copy 36
   * floats, 24 texture floats and 48 bytes. Buffer positions are then set back to this range's
   * start.
   */
  public void flush()
  {
    int vertexStart = this.flushIndex * 18;
    int texCoordStart = this.flushIndex * 12;
    int colorStart = this.flushIndex * 24;
    int texCoordEnd = 2 * (this.vertexLimit / 3);
    ((Buffer)this.vertexBuffer).position(vertexStart);
    ((Buffer)this.texCoordBuffer).position(texCoordStart);
    ((Buffer)this.colorBuffer).position(colorStart);
    this.vertexBuffer.put(this.vertices, vertexStart, this.vertexLimit - vertexStart);
    this.texCoordBuffer.put(this.texCoords, texCoordStart, texCoordEnd - texCoordStart);
    this.colorBuffer.put(this.colors, colorStart, 4 * (this.vertexLimit / 3) - colorStart);
    ((Buffer)this.vertexBuffer).position(this.vertexPos);
    ((Buffer)this.texCoordBuffer).position(this.texCoordPos);
    ((Buffer)this.colorBuffer).position(this.colorPos);
    this.flushIndex = (this.vertexPos / 18);
  }

  /**
   * Writes into the colors array only; the data reaches the direct buffer on the next flush.
   */
  public void setColor(int index, SLColor color)
  {
    int base = index * 4;
    this.colors[(base + this.colorPos)] = ((byte)(0xFF & color.red));
    this.colors[(1 + (base + this.colorPos))] = ((byte)(0xFF & color.green));
    this.colors[(2 + (base + this.colorPos))] = ((byte)(0xFF & color.blue));
    this.colors[(base + this.colorPos + 3)] = ((byte)(0xFF & color.alpha));
  }

  /**
   * Sets the limit on the owner, so a slice moves the flush end for the whole allocation.
   */
  public final void setVertexLimit(int limit)
  {
    this.owner.vertexLimit = limit;
  }

  /**
   * Writes straight into the direct buffer at this range's start plus start, then restores the
   * position.
   */
  public final void putColors(int start, byte[] data)
  {
    ((Buffer)this.colorBuffer).position(this.colorPos + start);
    this.colorBuffer.put(data);
    ((Buffer)this.colorBuffer).position(this.colorPos);
  }

  public final void putVertices(int start, float[] data)
  {
    ((Buffer)this.vertexBuffer).position(this.vertexPos + start);
    this.vertexBuffer.put(data);
    ((Buffer)this.vertexBuffer).position(this.vertexPos);
  }

  public void release()
  {
    if (this.initialized);
    this.initialized = false;
  }

  /**
   * Requires allocate to have run on the owner. The views are handed out in turn, wrapping after
   * bufferCount calls.
   */
  public FloatBuffer nextVertexBuffer()
  {
    FloatBuffer buffer = this.owner.vertexBuffers[this.owner.indices[0]];
    if (++this.owner.indices[0] >= this.owner.bufferCount)
      this.owner.indices[0] = 0;
    ((Buffer)buffer).position(this.vertexPos);
    return buffer;
  }

  public FloatBuffer nextTexCoordBuffer()
  {
    FloatBuffer buffer = this.owner.texCoordBuffers[this.owner.indices[1]];
    if (++this.owner.indices[1] >= this.owner.bufferCount)
      this.owner.indices[1] = 0;
    ((Buffer)buffer).position(this.texCoordPos);
    return buffer;
  }

  public ByteBuffer nextColorBuffer()
  {
    ByteBuffer buffer = this.owner.colorBuffers[this.owner.indices[2]];
    if (++this.owner.indices[2] >= this.owner.bufferCount)
      this.owner.indices[2] = 0;
    ((Buffer)buffer).position(this.colorPos);
    return buffer;
  }

  /**
   * Drops the views, pool and owner but keeps the arrays and main buffers; allocate must run again
   * before slice or next* calls.
   */
  public void reset()
  {
    this.vertexBuffers = null;
    this.texCoordBuffers = null;
    this.colorBuffers = null;
    this.children = null;
    this.vertexPos = 0;
    this.texCoordPos = 0;
    this.colorPos = 0;
    this.count = 0;
    this.initialized = false;
    this.owner = null;
    resetCursors();
  }

  public void resetCursors()
  {
    this.vertexCursor = 0;
    this.texCoordCursor = 0;
    this.colorCursor = 0;
    this.totalCount = 0;
    this.flushIndex = 0;
    this.vertexLimit = 0;
    syncCursors();
  }

  /**
   * Uses count both as the item capacity and as the number of views and pooled slices.
   */
  public void resetRange(int count)
  {
    allocate(count, count);
  }

  /**
   * The new range starts at this range's cursor and the cursor moves on by count items. Example:
   * slice(2) then slice(1) give vertex offsets 0 and 36. After bufferCount calls the same pooled
   * object is returned again with its fields overwritten.
   */
  public SLVtxData slice(int count)
  {
    // reuse the owner's pooled slices in round-robin order
    SLVtxData slice = this.owner.children[this.owner.indices[3]];
    if (++this.owner.indices[3] >= this.owner.bufferCount)
      this.owner.indices[3] = 0;
    slice.vertexOffset = (this.vertexOffset + this.vertexCursor);
    slice.texCoordOffset = (this.texCoordOffset + this.texCoordCursor);
    slice.colorOffset = (this.colorOffset + this.colorCursor);
    slice.count = count;
    slice.vertices = this.vertices;
    slice.texCoords = this.texCoords;
    slice.colors = this.colors;
    slice.resetCursors();
    slice.owner = this.owner;
    this.vertexCursor += count * 18;
    this.texCoordCursor += count * 12;
    this.colorCursor += count * 24;
    this.totalCount += count;
    return slice;
  }
}
