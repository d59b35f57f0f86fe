/*
 * Batches tiles cut from one sheet bitmap into one textured triangle strip and hands it to the
 * renderer through an SLStackObj. Calls go in order: initTiles() sets the sheet and tile grid,
 * clear() empties the batch, and addTile() appends one quad per tile. finish() then flushes the
 * vertex data and records the vertex count and buffers in the stack object that getStackObj()
 * returns.
 */
package com.valvirio.android_googleplay.dq3_gp;

import java.util.Arrays;

class CMapchip {

	/**
	 * Tile columns and rows in the sheet, rounded up; addTile rejects source tiles outside them.
	 */
	private int tilesX;
    private int tilesY;
    private int tileSize;

    private SLBitmap bitmap;

    private int quadCount;

    /**
     * Holds 18 position floats (six xyz vertices) and 12 texture floats per quad; capacity comes
     * from the constructor.
     */
    private SLVtxData vertices = new SLVtxData();

    private SLStackObj stackObj = new SLStackObj();

    /**
     * Edge length in pixels of a one-tile and a two-tile quad, chosen by addTile's s.
     */
    private float[] tileOffsets = new float[2];
    /**
     * Quarter-texel inset keeping samples inside the tile's edges.
     */
    private float uScale = 0;
    private float vScale = 0;
    private float bitmapWidth = 0;
    private float bitmapHeight = 0;

	public CMapchip(int vertexCount) {

        resetState();

        vertices.allocate(vertexCount, 1);
        vertices.resetCursors();
	}

	private void resetState() {

        tilesX = tilesY = tileSize = 0;

        bitmap = null;

        quadCount = 0;
    }

    public void clear() {
        quadCount = 0;
        vertices.resetCursors();
    }

    /**
     * Replaces the bitmap and texture id but keeps the grid and texel scales set by initTiles.
     */
    public void setBitmap(SLBitmap bitmap) {
        this.bitmap = bitmap;
        stackObj.count = this.bitmap.getTextureId();
    }

    /**
     * Draws source tile (x, y) at column l, row t, spanning s tiles (1 or 2, through tileOffsets),
     * at depth z * 128.
     */
    public boolean addTile(int l, int t, int x, int y, int s, int z) {

        if (x < 0 | x >= tilesX)
            return false;

        if (y < 0 | y >= tilesY)
            return false;

        int z2 = z*128;
        int m = quadCount * 18;
        int n = quadCount * 12;
        float[] vtx = vertices.vertices;
        float[] txc = vertices.texCoords;
        // Rows grow downward as negative y; the vertices run top-left, bottom-left, top-right,
        // bottom-right, then bottom-right again.
        vtx[m + 0] = (float)(l*tileSize);
        vtx[m + 1] = (float)(-t*tileSize);
        vtx[m + 2] = (float)z2;
        float dx = tileOffsets[s - 1];
        float dy = tileOffsets[s - 1];
        vtx[m + 3] = vtx[m + 0];
        vtx[m + 4] = vtx[m + 1] - dy;
        vtx[m + 5] = (float)z2;
        vtx[m + 6] = dx + vtx[m + 0];
        vtx[m + 7] = vtx[m + 1];
        vtx[m + 8] = (float)z2;
        vtx[m + 9] = vtx[m + 6];
        vtx[m + 10] = vtx[m + 4];
        vtx[m + 11] = (float)z2;
        vtx[m + 12] = vtx[m + 9];
        vtx[m + 13] = vtx[m + 10];
        vtx[m + 14] = (float)z2;
        // The sixth vertex of a quad is written only when the next quad arrives; with the repeated
        // fourth it forms zero-area triangles joining the quads.
        if(quadCount > 0)
        {
            // link to the previous quad with a degenerate vertex
            vtx[m - 3] = vtx[m + 0];
            vtx[m - 2] = vtx[m + 1];
            vtx[m - 1] = vtx[m + 2];
        }
        // Pixel position over texture size, inset at each edge; x 3, tileSize 16 and texture width
        // 256 give 0.1875 + 1/1024.
        txc[n + 0] = x*tileSize / bitmapWidth + uScale;
        txc[n + 1] = y*tileSize / bitmapHeight + vScale;
        txc[n + 2] = txc[n + 0];
        txc[n + 3] = (y+s)*tileSize / bitmapHeight - vScale;
        txc[n + 4] = (x+s)*tileSize/ bitmapWidth - uScale;
        txc[n + 5] = txc[n + 1];
        txc[n + 6] = txc[n + 4];
        txc[n + 7] = txc[n + 3];
        quadCount++;
        return true;
    }

	public boolean initTiles(SLBitmap bitmap, int tileSize) {
		boolean result = false;

        if (bitmap != null) {
            // Rounds up; a 100-wide sheet with 16-pixel tiles gives (100 + 15) / 16 = 7 columns.
            int tilesX = (bitmap.getWidth() + tileSize - 1) / tileSize;
            int tilesY = (bitmap.getHeight() + tileSize - 1) / tileSize;

            this.bitmap = bitmap;
            this.tileSize = tileSize;
            this.tilesX = tilesX;
            this.tilesY = tilesY;

            quadCount = 0;

            vertices.resetCursors();

            stackObj.count = bitmap.getTextureId();
            stackObj.handle = 5;

            int j = vertices.count * 24;
            // Every channel of the colour bytes is set to 0xff.
            Arrays.fill(vertices.colors, 0, j, (byte)0xff);

            tileOffsets[0] = tileSize;
            tileOffsets[1] = tileSize * 2;

            float texWidth  = bitmap.getTextureWidth();
            float texHeight = bitmap.getTextureHeight();
            // A 256-wide texture gives 1/1024.
            uScale = 1.0f / (texWidth * 4.0f);
            vScale = 1.0f / (texHeight * 4.0f);
            bitmapWidth  = texWidth;
            bitmapHeight = texHeight;

            result = true;
        }

        return result;
	}

    public void finish() {

        vertices.resetCursors();
        if (bitmap != null && quadCount > 0) {
            // Six vertices per quad, less the two trailing link vertices; 3 quads draw 16.
            stackObj.stride = (short)(quadCount * 6 - 2);
        }
        else {
            stackObj.stride = 0;
        }
        // Limits the flush to 18 position floats per quad added.
        vertices.setVertexLimit(quadCount * 18);
        vertices.flush();

        stackObj.texCoordBuffer = vertices.nextVertexBuffer();
        stackObj.vertexBuffer = vertices.nextTexCoordBuffer();
        stackObj.indexBuffer = vertices.nextColorBuffer();

        stackObj.vertexCoords[0] = 0;
        stackObj.vertexCoords[1] = 0;
        stackObj.vertexCoords[2] = 0;
        stackObj.vertexCoords[3] = 0;
        stackObj.vertexCoords[4] = 1;
        stackObj.vertexCoords[5] = 1;
        stackObj.vertexCoords[6] = 0;
    }

    public SLStackObj getStackObj() {
        return stackObj;
    }
};
