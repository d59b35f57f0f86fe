package com.valvirio.android_googleplay.dq2_gp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Quad vertex storage. Each quad is 6 vertices, taking 18 position floats, 12 UV floats and 24
 * color bytes. The root owns the arrays and direct buffers, and sub-buffers write into ranges of
 * them.
 */
public class SLVtxData {

    // --- Instance fields
    public FloatBuffer vertexBuffer;

    public int vertexPosition;
    public int vertexDelta;
    public int vertexBase;

    public int uvPosition;
    public int uvDelta;
    public int uvBase;

    public int colorPosition;
    public int colorDelta;
    public int colorBase;

    public float[] vertexArray;
    public float[] uvArray;
    public byte[] colorArray;
    public FloatBuffer uvBuffer;
    public ByteBuffer colorBuffer;
    
    public int quadCount;
    public int quadSize;
    public int vertexLimit;
    
    public FloatBuffer[] vertexBuffers;
    public FloatBuffer[] uvBuffers;
    public ByteBuffer[] colorBuffers;

    public int[] cursors;
    public int bufferCount;

    public int flushedCount;

    public SLVtxData root;

    public SLVtxData[] subBuffers;

    private boolean allocated;

    public SLVtxData() {
        vertexBuffers = null;
        uvBuffers = null;
        colorBuffers = null;
        cursors = null;
        subBuffers = null;
        reset();
    }

    // ========================================
    // Shared float-buffer helpers
    // ========================================

    // Allocates a direct native-order float buffer
    public static FloatBuffer allocateFloats(int totalFloats) {
        // 4 bytes per float. Native order lets the direct buffer be handed to native code as is.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(totalFloats * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        return byteBuffer.asFloatBuffer();
    }

    // Allocates a direct native-order byte buffer
    public static ByteBuffer allocateBytes(int totalBytes) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(totalBytes);
        buffer.order(ByteOrder.nativeOrder());
        return buffer;
    }

    // ========================================
    // Buffer lifecycle
    // ========================================

    // Resets the current buffer manager without freeing shared storage
    public void reset() {
        vertexBuffers = null;
        uvBuffers = null;
        colorBuffers = null;
        subBuffers = null;
        vertexPosition = uvPosition = colorPosition = 0;
        quadSize = 0;
        allocated = false;
        root = null;
        resetCounters();
    }

    // Copies the not yet flushed vertex, UV, and color data into the direct buffers
    public void flush() {
        int flushVertexCount = flushedCount * 18;
        int flushUvCount = flushedCount * 12;
        int flushColorCount = flushedCount * 24;
        int flushUvLimit = (vertexLimit / 3) * 2;
        vertexBuffer.position(flushVertexCount);
        uvBuffer.position(flushUvCount);
        colorBuffer.position(flushColorCount);
        vertexBuffer.put(vertexArray, flushVertexCount, vertexLimit - flushVertexCount);
        uvBuffer.put(uvArray, flushUvCount, flushUvLimit - flushUvCount);
        colorBuffer.put(colorArray, flushColorCount, ((vertexLimit / 3) * 4) - flushColorCount);
        vertexBuffer.position(vertexPosition);
        uvBuffer.position(uvPosition);
        colorBuffer.position(colorPosition);
        // Counts whole quads of 18 floats up to the current vertex position.
        flushedCount = vertexPosition / 18;
    }

    // Returns the next vertex buffer slot positioned at the current vertex offset
    public FloatBuffer nextVertexBuffer() {
        FloatBuffer next = root.vertexBuffers[root.cursors[0]];
        root.cursors[0]++;
        if (root.cursors[0] >= root.bufferCount) {
            root.cursors[0] = 0;
        }
        next.position(vertexPosition);
        return next;
    }

    // Updates the vertex count on the root buffer manager
    public final void setVertexCount(int count) {
        // Always stored on the root, which is the instance flush reads it from.
        root.vertexLimit = count;
    }

    // Returns the next UV buffer slot positioned at the current UV offset
    public FloatBuffer nextUvBuffer() {
        FloatBuffer next = root.uvBuffers[root.cursors[1]];
        root.cursors[1]++;
        if (root.cursors[1] >= root.bufferCount) {
            root.cursors[1] = 0;
        }
        next.position(uvPosition);
        return next;
    }

    // Returns the next color buffer slot positioned at the current color offset
    public ByteBuffer nextColorBuffer() {
        ByteBuffer next = root.colorBuffers[root.cursors[2]];
        root.cursors[2]++;
        if (root.cursors[2] >= root.bufferCount) {
            root.cursors[2] = 0;
        }
        next.position(colorPosition);
        return next;
    }

    // ========================================
    // Allocation and sub-buffer management
    // ========================================

    // Allocates a shared quad buffer set and pre-creates ring-buffer slots
    public void allocate(int quads, int bufferSlots) {
        vertexBuffer = allocateFloats(quads * 6 * 3);
        uvBuffer = allocateFloats(quads * 6 * 2);
        colorBuffer = allocateBytes(quads * 6 * 4);
        vertexArray = new float[quads * 6 * 3];
        uvArray = new float[quads * 6 * 2];
        colorArray = new byte[quads * 6 * 4];
        vertexBuffers = new FloatBuffer[bufferSlots];
        uvBuffers = new FloatBuffer[bufferSlots];
        colorBuffers = new ByteBuffer[bufferSlots];
        subBuffers = new SLVtxData[bufferSlots];
        for (int i = 0; i < bufferSlots; i++) {
            vertexBuffers[i] = vertexBuffer.duplicate();
            uvBuffers[i] = uvBuffer.duplicate();
            colorBuffers[i] = colorBuffer.duplicate();
            subBuffers[i] = new SLVtxData();
        }
        // Cursor 0 is for vertex slots, 1 for UV, 2 for color and 3 for sub-buffers.
        cursors = new int[4];
        bufferCount = bufferSlots;
        quadSize = quads;
        allocated = true;
        // An allocated instance is its own root. Sub-buffers point back to it.
        root = this;
        resetCounters();
    }

    // Writes a vertex color entry into the current raw RGBA array
    public void setColor(int sx, SLColor color) {
        // sx is a vertex index within this buffer's range. Vertex 2 writes bytes 8 to 11 past
        // colorPosition.
        int offset = sx * 4;
        colorArray[offset + colorPosition] = (byte) (color.red & 0xff);
        colorArray[offset + colorPosition + 1] = (byte) (color.green & 0xff);
        colorArray[offset + colorPosition + 2] = (byte) (color.blue & 0xff);
        colorArray[offset + colorPosition + 3] = (byte) (color.alpha & 0xff);
    }

    // Uploads a color byte sequence into the current color buffer at an explicit offset
    public final void putColorBytes(int offset, byte[] rgba) {
        // The buffer position is restored afterwards, so later writes still start at
        // colorPosition.
        colorBuffer.position(colorPosition + offset);
        colorBuffer.put(rgba);
        colorBuffer.position(colorPosition);
    }

    // Uploads a vertex sequence into the current vertex buffer at an explicit offset
    public final void putVertexFloats(int offset, float[] vertexData) {
        vertexBuffer.position(vertexPosition + offset);
        vertexBuffer.put(vertexData);
        vertexBuffer.position(vertexPosition);
    }

    // Clears the allocated flag
    public void release() {
        if (this.allocated) {
        }
        this.allocated = false;
    }

    // ========================================
    // Sub-buffer management
    // ========================================

    // Clears all per-frame write positions and counters
    public void resetCounters() {
        vertexDelta = 0;
        uvDelta = 0;
        colorDelta = 0;
        quadCount = 0;
        flushedCount = 0;
        vertexLimit = 0;
        syncOffsets();
    }

    // Allocates buffers using the same count for quads and ring-buffer slots
    public void allocateSingle(int count) {
        allocate(count, count);
    }

    // Creates the next sub-buffer range from the root buffer manager
    public SLVtxData split(int count) {
        // Sub-buffer objects are reused round-robin. After bufferCount splits, a sub-buffer handed
        // out earlier is reconfigured by a later split.
        SLVtxData subBuffer = root.subBuffers[root.cursors[3]];
        root.cursors[3]++;
        if (root.cursors[3] >= root.bufferCount) {
            root.cursors[3] = 0;
        }
        subBuffer.vertexBase = vertexBase + vertexDelta;
        subBuffer.uvBase = uvBase + uvDelta;
        subBuffer.colorBase = colorBase + colorDelta;
        subBuffer.quadSize = count;
        subBuffer.vertexArray = vertexArray;
        subBuffer.uvArray = uvArray;
        subBuffer.colorArray = colorArray;
        subBuffer.resetCounters();
        subBuffer.root = root;
        // Later splits start after this range. After split(4), the next vertexBase is 72 floats
        // further on.
        vertexDelta += count * 18;
        uvDelta += count * 12;
        colorDelta += count * 24;
        quadCount += count;
        return subBuffer;
    }

    // Moves the current write positions to the base offsets
    private final void syncOffsets() {
        this.vertexPosition = this.vertexBase;
        this.uvPosition = this.uvBase;
        this.colorPosition = this.colorBase;
    }
}
