/*
 * Holds vertex position, texture coordinate and color data for units of two triangles (six
 * vertices) each. `allocate` makes an instance the root, owning direct native-order buffers, Java
 * arrays of matching size, rings of duplicated buffer views and a pool of sub-instances. `acquire`
 * hands out the next pooled instance, which shares the root's arrays and starts at the caller's
 * cursor, then advances that cursor. The ring and pool indices wrap round, so an entry is reused
 * after `slotCount` calls. `flush` copies the written range from the arrays into the direct
 * buffers. `allocate` must run first, because the other methods go through `root`, which `reset`
 * leaves null.
 */
package com.valvirio.android_googleplay.dq1_gp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

//-------------------------------------------------------------------------------
class SLVtxData
{
    /**
     * Total units handed out by `acquire` from this instance, counted in units, not floats.
     */
    public int totalVertices;
    /**
     * Start of this instance's region in the shared arrays: floats for vertices and texture
     * coordinates, bytes for colors.
     */
    public int baseVertexIndex;
    public int baseTexIndex;
    public int baseColorIndex;
    
    /**
     * Length of the pool and of each buffer ring.
     */
    public int slotCount;
    /**
     * Size in units; each unit is 18 vertex floats, 12 texture floats and 24 color bytes.
     */
    public int capacity;
    
    
    /**
     * Start of the next `flush`, in units of 18 vertex floats.
     */
    public int batchCount;
    
    /**
     * End of the written vertex floats; set on the root by `setUsedVertices` and read by `flush`.
     */
    public int usedVertices;
    
    /**
     * Write positions, equal to the base indices after `syncPositions`.
     */
    public int vertexPosition;
    public int texPosition;
    public int colorPosition;
    /**
     * Amount already given to sub-instances, added to the bases by `acquire`.
     */
    public int vertexCursor;
    public int texCursor;
    public int colorCursor;

    /**
     * Four wrap-around indices: 0 for the vertex ring, 1 for the texture ring, 2 for the color
     * ring and 3 for the pool.
     */
    public int[] poolIndices = null;
    
	/**
	 * Duplicates of the single buffers that share their contents but keep independent positions.
	 */
	public FloatBuffer[] vertexBuffers = null;
	public FloatBuffer[] texCoordBuffers = null;
	public ByteBuffer[] colorBuffers = null;
	
	public FloatBuffer vertexBuffer;
	public FloatBuffer texCoordBuffer;
	public ByteBuffer colorBuffer;
	
	/**
	 * Staging arrays written by `setColor` and copied into the direct buffers by `flush`.
	 */
	public float[] vertexArray;
	public float[] texCoordArray;
	public byte[] colorArray;

	public SLVtxData[] pool = null;
    /**
     * The instance that owns the pool and rings; it is the instance itself after `allocate`.
     */
    public SLVtxData    root;
    
    private boolean initialized;
    
	//---------------------------------------------------------------------
	// 関数名	：SLVtxData
	// 機能	：初期化処理
	//---------------------------------------------------------------------
    public SLVtxData()
    {
    	reset();
    }
    
	//---------------------------------------------------------------------
	// 関数名	：allocateBytes
	// 機能	：バッファの確保
	//---------------------------------------------------------------------
    public static ByteBuffer allocateBytes(int iNum)
    {
    	// Direct and in native byte order, so the data is laid out as the platform reads it.
    	ByteBuffer buf = ByteBuffer.allocateDirect(iNum);
    	buf.order(ByteOrder.nativeOrder());
    	
    	return buf;
    }
    
	//---------------------------------------------------------------------
	// 関数名	：allocateFloats
	// 機能	：バッファの確保
	//---------------------------------------------------------------------
    public static FloatBuffer allocateFloats(int iNum)
    {
    	// Four bytes per float.
    	ByteBuffer buf = ByteBuffer.allocateDirect(iNum * 4);
    	buf.order(ByteOrder.nativeOrder());
    	
    	return buf.asFloatBuffer();
    }
    
	//---------------------------------------------------------------------
	// 関数名	：syncPositions
	// 機能	：ポジションの同期
	//---------------------------------------------------------------------
    private final void syncPositions()
    {
        vertexPosition = baseVertexIndex;
        texPosition = baseTexIndex;
        colorPosition = baseColorIndex;
    }
    
	//---------------------------------------------------------------------
	// 関数名	：reset
	// 機能	：データの初期化
	//---------------------------------------------------------------------
    public void reset()
    {
    	vertexBuffers = null;
    	texCoordBuffers = null;
    	colorBuffers = null;
    	
    	pool = null;

    	vertexPosition = 0;
    	texPosition = 0;
    	colorPosition = 0;
    	
        capacity = 0;
        
        initialized = false;
        root = null;
        
        resetCounters();
    }
    
	//---------------------------------------------------------------------
	// 関数名	：allocate
	// 機能	：アロケーション
	//---------------------------------------------------------------------
    public void allocate(int capacity_, int slotCount_)
    {
        // Capacity 10 gives 180 vertex floats (2 triangles × 3 vertices × 3 coordinates), 120
        // texture floats and 240 color bytes.
        vertexBuffer = allocateFloats(capacity_ * 3 * 2 * 3);
        texCoordBuffer = allocateFloats(capacity_ * 3 * 2 * 2);
        colorBuffer = allocateBytes(capacity_ * 3 * 2 * 4);
        
        vertexArray = new float[capacity_ * 3 * 2 * 3];
        texCoordArray = new float[capacity_ * 3 * 2 * 2];
        colorArray = new byte[capacity_ * 3 * 2 * 4];
        
		//各頂点データ用の配列を、指定数生成する
		vertexBuffers = new FloatBuffer[slotCount_];
		texCoordBuffers = new FloatBuffer[slotCount_];
		colorBuffers = new ByteBuffer[slotCount_];
		//プールデータの配列を、指定数生成する
        pool = new SLVtxData[slotCount_];
            
		for(int i = 0;i < slotCount_;i++)
		{
			// Each ring slot is a duplicate of the same buffer, so a position set on one slot
			// leaves the others unaffected.
			vertexBuffers[i] = vertexBuffer.duplicate();
			texCoordBuffers[i] = texCoordBuffer.duplicate();
			colorBuffers[i] = colorBuffer.duplicate();
			
			// Pool entries start reset, with no buffers and a null root, until `acquire` fills
			// them in.
			pool[i] = new SLVtxData();
		}

        poolIndices = new int[4];
        
        slotCount = slotCount_;
        capacity = capacity_;
        
        initialized = true;
        root = this;
        
        resetCounters();        
    }
    
	//---------------------------------------------------------------------
	// 関数名	：setColor
	// 機能	：カラーの設定
	//---------------------------------------------------------------------
    public void setColor(int pos, SLColor c)
    {
    	// `pos` is a vertex index times four RGBA bytes: pos 2 writes bytes `colorPosition`+8 to
    	// +11. The colors reach the buffer only at `flush`.
    	pos *= 4;
    	colorArray[colorPosition + pos + 0] = (byte)(c.red & 0xff);
    	colorArray[colorPosition + pos + 1] = (byte)(c.green & 0xff);
    	colorArray[colorPosition + pos + 2] = (byte)(c.blue & 0xff);
    	colorArray[colorPosition + pos + 3] = (byte)(c.alpha & 0xff);
    }
    
	//---------------------------------------------------------------------
	// 関数名	：putColorBytes
	// 機能	：カラーバイトの設定
	//---------------------------------------------------------------------
    public final void putColorBytes(int pos, byte[] bytes)
    {
        // Writes straight into the direct buffer and then restores its position to this instance's
        // start.
        colorBuffer.position(colorPosition + pos);
        colorBuffer.put(bytes);
        colorBuffer.position(colorPosition);
    }
    
	//---------------------------------------------------------------------
	// 関数名	：putVertices
	// 機能	：頂点の設定
	//---------------------------------------------------------------------
    public final void putVertices(int pos, float[] vertbuf)
    {
        vertexBuffer.position(vertexPosition + pos);
        vertexBuffer.put(vertbuf);
        vertexBuffer.position(vertexPosition);
    }
    
	//---------------------------------------------------------------------
	// 関数名	：resetCounters
	// 機能	：カウンターのリセット
	//---------------------------------------------------------------------
    public void resetCounters()
    {
        vertexCursor = 0;
        texCursor = 0;
        colorCursor = 0;
        totalVertices = 0;
        batchCount = 0;
        usedVertices = 0;
        
        syncPositions();
    }
    
	//---------------------------------------------------------------------
	// 関数名	：allocate
	// 機能	：アロケーション
	//---------------------------------------------------------------------
    public void allocate(int capacity_)
    {
        allocate(capacity_, capacity_);
    }
    
	//---------------------------------------------------------------------
	// 関数名	：acquire
	// 機能	：プールからサブデータを取得し、領域を割り当てる
	//---------------------------------------------------------------------
    public SLVtxData acquire(int capacity_)
    {
        // Takes pool entries round-robin from the root, so the entry returned here is handed out
        // again `slotCount` calls later.
        SLVtxData dst = root.pool[root.poolIndices[3]];


        root.poolIndices[3]++;
        if(root.poolIndices[3] >= root.slotCount)
            root.poolIndices[3] = 0;

        // The sub-region starts after what this instance has already handed out. Acquiring
        // capacity 4 twice from a fresh root gives vertex bases 0 and 72.
        dst.baseVertexIndex = baseVertexIndex + vertexCursor;
        dst.baseTexIndex = baseTexIndex + texCursor;
        dst.baseColorIndex = baseColorIndex + colorCursor;
        dst.capacity = capacity_;
        // The sub-instance shares the arrays, so its writes land in the root's data.
        dst.vertexArray = vertexArray;
        dst.texCoordArray = texCoordArray;
        dst.colorArray = colorArray;

        // Sets the sub-instance's positions to its new bases and zeroes its cursors.
        dst.resetCounters();

        dst.root = root;

        vertexCursor += capacity_ * 3 * 2 * 3;
        texCursor += capacity_ * 3 * 2 * 2;
        colorCursor += capacity_ * 3 * 2 * 4;
        totalVertices += capacity_;

        return dst;
    }
    
	//---------------------------------------------------------------------
	// 関数名	：nextVertexBuffer
	// 機能	：頂点バッファの取得
	//---------------------------------------------------------------------
    public FloatBuffer nextVertexBuffer()
    {
        // Rotating through the ring lets several returned buffers hold different positions at
        // once, until the ring wraps.
        FloatBuffer b = root.vertexBuffers[root.poolIndices[0]];
                    
        root.poolIndices[0]++;
        if(root.poolIndices[0] >= root.slotCount)
            root.poolIndices[0] = 0;
        
        b.position(vertexPosition);
        return b;
    }
    
	//---------------------------------------------------------------------
	// 関数名	：nextTexCoordBuffer
	// 機能	：テクスチャ座標バッファの取得
	//---------------------------------------------------------------------
    public FloatBuffer nextTexCoordBuffer()
    {
        FloatBuffer b = root.texCoordBuffers[root.poolIndices[1]];
                    
        root.poolIndices[1]++;
        if(root.poolIndices[1] >= root.slotCount)
            root.poolIndices[1] = 0;
        
        b.position(texPosition);
        return b;
    }
    
    //---------------------------------------------------------------------
	// 関数名	：nextColorBuffer
	// 機能	：カラーバッファの取得
	//---------------------------------------------------------------------
    public ByteBuffer nextColorBuffer()
    {
        ByteBuffer b = root.colorBuffers[root.poolIndices[2]];
        
        root.poolIndices[2]++;
        if(root.poolIndices[2] >= root.slotCount)
            root.poolIndices[2] = 0;
        
        b.position(colorPosition);
        return b;
    }
        
	//---------------------------------------------------------------------
	// 関数名	：flush
	// 機能	：データのフラッシュ
	//---------------------------------------------------------------------
    public void flush()
    {
        // A `batchCount` of 0 with `usedVertices` of 36 copies vertex floats 0–35, texture floats
        // 0–23 and color bytes 0–47, which is two units.
        int vertexBegin = batchCount * 9 * 2;
        int texBegin = batchCount * 6 * 2;
        int colorBegin = batchCount * 12 * 2;
        
        int vertexEnd = usedVertices;
        int texEnd = (usedVertices/3) * 2;
        int colorEnd = (usedVertices/3) * 4;

        vertexBuffer.position(vertexBegin);
        texCoordBuffer.position(texBegin);
        colorBuffer.position(colorBegin);

        vertexBuffer.put(vertexArray, vertexBegin, vertexEnd - vertexBegin);
        texCoordBuffer.put(texCoordArray, texBegin, texEnd - texBegin);
        colorBuffer.put(colorArray, colorBegin, colorEnd - colorBegin);

        // Positions are restored to this instance's start after the bulk put.
        vertexBuffer.position(vertexPosition);
        texCoordBuffer.position(texPosition);
        colorBuffer.position(colorPosition);

        // The next flush starts at this instance's vertex position, measured in units of 18
        // floats.
        batchCount = vertexPosition / (9*2);
    }
    
	//---------------------------------------------------------------------
	// 関数名	：setUsedVertices
	// 機能	：使用した頂点数の設定
	//---------------------------------------------------------------------
    public final void setUsedVertices(int usedVertices_)
    {
    	// Always writes the root's field, whichever instance calls, because `flush` on the root
    	// reads it there.
    	root.usedVertices = usedVertices_;
    }
}
