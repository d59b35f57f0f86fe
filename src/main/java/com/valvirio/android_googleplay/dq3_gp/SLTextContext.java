/*
 * Draws strings through a texture atlas of cached glyphs. Each character is looked up by its UTF-8
 * bytes, font size and style in a 256-bucket hash table. On a miss, the character is drawn with an
 * Android Canvas into a one-cell scratch bitmap, which is uploaded over the atlas cell of the
 * least recently used slot. All slots live in one array and are threaded by short index into a
 * doubly linked usage list and into per-bucket chains, so lookup, eviction and reordering allocate
 * no nodes. Each string becomes quads in the shared static quadPool, which are queued to
 * SLRender3D in one batch. drawTextWithSpacing makes GL calls, so it must run on the thread that
 * owns the GL context.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class SLTextContext extends SLBitmap {
    private SLCanvas canvas;
    private int cellSize;
    /**
     * Number of cells per atlas row and per column. The cache has gridSize squared slots.
     */
    private int gridSize;
    private SLTextContext$Glyph[] glyphs;
    // most recently used (head) and least recently used (tail) ends of the glyph cache list
    private short freeHead;
    private short freeTail;
    /**
     * Integer resolution multiplier, clamped to at least 2. Glyphs are rasterized this many times
     * larger, and quad coordinates are given in these enlarged pixels.
     */
    private int scale;
    // first glyph of each hash chain, keyed by the low byte of the character
    private short[] glyphIndex;
    /**
     * Scratch bitmap exactly one atlas cell in size. Each newly cached glyph is drawn here before
     * upload.
     */
    private Bitmap glyphBitmap;
    /**
     * Paint used only to rasterize glyphs and kept white. The caller's color is applied to each
     * quad as its tint instead.
     */
    private SLPaint paint;
    private int slotSize;
    /**
     * Static, so every text context writes its quads into the same 1024 entries, starting from
     * index 0 on each call.
     */
    private static SLStackData[] quadPool;

    /**
     * Sizes the cache from the cell size i. For example, i = 16 gives slotSize 20, gridSize 256 /
     * 20 = 12 and 144 slots; at scale 2 the atlas is 512 by 512 pixels, with 40-pixel cells.
     */
    public SLTextContext(int i) {
        this.paint = new SLPaint();
        this.glyphIndex = new short[256];
        this.cellSize = i;
        this.slotSize = this.cellSize + (this.cellSize / 4);
        this.gridSize = 256 / this.slotSize;
        // viewScale is truncated to an integer before the clamp, so a viewScale of 1.5 also ends
        // up as 2.
        this.scale = (int) SLRender3D.viewScale;
        if (this.scale < 2) {
            this.scale = 2;
        }
        this.glyphs = new SLTextContext$Glyph[this.gridSize * this.gridSize];
        int idx = 0;
        while (idx < this.glyphs.length) {
            this.glyphs[idx] = new SLTextContext$Glyph(this);
            ++idx;
        }
        idx = 0;
        while (idx < this.glyphIndex.length) {
            this.glyphIndex[idx] = (short) -1;
            ++idx;
        }
        this.freeHead = (short) 0;
        this.freeTail = (short) (this.gridSize * this.gridSize - 1);
        // Links every slot in index order, slot 0 at the head and the last slot at the tail, so
        // the first misses take slots from the end of the array.
        int gridIdx = 0;
        while (gridIdx < this.gridSize * this.gridSize) {
            this.glyphs[gridIdx].hashNext = (short) -1;
            this.glyphs[gridIdx].prev = (short) (gridIdx - 1);
            this.glyphs[gridIdx].next = (short) (gridIdx + 1);
            this.glyphs[gridIdx].style = -1;
            ++gridIdx;
        }
        this.glyphs[this.freeHead].prev = -1;
        this.glyphs[this.freeTail].next = -1;
        // Sets up the atlas texture. After this, this class writes glyphs only straight into the
        // texture through texSubImage2D and never uses the base bitmap's pixels again.
        if (!this.allocate(0, this.scale * 256, this.scale * 256, true)) {
        }
        if (this.createBitmap() == null) {
        }
        this.createTexture();
        this.recycleBitmap();
        this.releasePixels();
        // Cell size in pixels, for example 20 * 2 = 40.
        int bitmapSize = this.slotSize * this.scale;
        this.glyphBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        this.canvas = new SLCanvas(this.glyphBitmap);
        this.paint.setColorArgb(255, 255, 255, 255);
        this.paint.getPaint().setAntiAlias(true);
    }

    @Override
    public void reset() {
        this.glyphBitmap = null;
        if (this.canvas != null) {
            SLFunc.release(this.canvas);
            this.canvas = null;
        }
        super.reset();
    }

    /**
     * Uses proportional spacing taken from each glyph's cached advance.
     */
    public void drawText(String text, float tx, float ty, SLPaint paint) {
        this.drawTextWithSpacing(text, tx, ty, false, 0.0f, paint);
    }

    /**
     * For each character: resolves it to an atlas slot, rendering and uploading it on a miss;
     * moves the slot to the front of the usage list; writes one quad covering its cell. Then
     * advances tx by fontSize + spacing when fixedSpacing is set, or by the glyph's advance
     * otherwise. All quads go to the renderer together at the end.
     */
    public void drawTextWithSpacing(String text, float tx, float ty, boolean fixedSpacing, float spacing, SLPaint paint) {
        byte[] textBytes;
        int textLen;
        byte[] charBytes;
        int charLen;
        int chainIndex;
        int slotIndex;
        SLTextContext$Glyph slot;
        int key;
        int style;
        int advance;
        SLStackData[] stackData;
        int quadCount;
        boolean textureBound;
        try {
            // If the encoding fails, the call draws nothing.
            textBytes = text.getBytes("UTF-8");
        }
        catch (Exception ex) {
            return;
        }
        int packedColor = paint.init().packed;
        // Quad positions and sizes below are in enlarged pixels (tx * scale). This 1/scale
        // transform is set before they are queued, and resetScale restores the previous state at
        // the end.
        SLRender3D.setTransform(1.0f / (float) this.scale, 1.0f / (float) this.scale, 0.0f);
        float slotPixels = this.slotSize * this.scale;
        // The font size is truncated to an integer and, together with the style, forms part of
        // each cache key. The same character at another size or style therefore occupies its own
        // slot.
        int fontSize = (int) paint.getFont().getSize();
        ty += paint.getFontAscent();
        style = paint.getFont().getStyle();
        stackData = quadPool;
        quadCount = 0;
        textureBound = false;
        // The glyph paint renders at scale times the caller's text size so glyphs match the
        // enlarged cells.
        this.paint.setTextSize(paint.getTextSize() * (float) this.scale);
        int byteIndex = 0;
        textLen = textBytes.length;
        while (byteIndex < textLen) {
            // Sequence length comes from the lead byte: below 0x80 one byte, below 0xE0 two, below
            // 0xF0 three, otherwise four. For example, lead byte 0xC3 gives 2.
            charLen = (textBytes[byteIndex] & 255) < 128 ? 1 : ((textBytes[byteIndex] & 255) < 224 ? 2 : ((textBytes[byteIndex] & 255) < 240 ? 3 : 4));
            // A zero byte ends the drawing early.
            if (textBytes[byteIndex] == 0) {
                break;
            }
            // Copies the character's bytes, zero-padding the unused positions.
            charBytes = new byte[]{textBytes[byteIndex + 0], charLen >= 2 ? textBytes[byteIndex + 1] : 0, charLen >= 3 ? textBytes[byteIndex + 2] : 0, charLen >= 4 ? textBytes[byteIndex + 3] : 0, 0};
            // Packs up to four bytes little-endian into the key. For example, bytes C3 A9 give
            // 0xA9C3, and 'A' gives 0x41.
            key = charBytes[0] & 255 | (charBytes[1] & 255) << 8 | (charBytes[2] & 255) << 16 | (charBytes[3] & 255) << 24;
            // The bucket is the lead byte, which equals key & 255, so the insertion and eviction
            // code below reach the same chain.
            slotIndex = this.glyphIndex[textBytes[byteIndex] & 255];
            // Walks the chain until a slot matches the key, font size and style. Reaching -1 means
            // a miss.
            while (slotIndex != -1 && (this.glyphs[slotIndex].key != key || this.glyphs[slotIndex].size != fontSize || this.glyphs[slotIndex].style != style)) {
                slotIndex = this.glyphs[slotIndex].hashNext;
            }
            if (slotIndex == -1) {
                // not cached: render into the least recently used slot
                slotIndex = this.freeTail;
                int glyphSize = this.slotSize * this.scale;
                String glyphStr = new String(charBytes, 0, charLen);
                // The advance is stored in hundredths of an unscaled unit. A measured width of 30
                // enlarged pixels at scale 2 gives (int)(30 * 100 / 2) = 1500, which reads back
                // below as 15.0.
                advance = (int) (this.paint.getPaint().measureText(glyphStr) * 100.0f / (float) this.scale);
                this.canvas.clearCanvas();
                this.canvas.drawText(glyphStr, 0.0f, 0.0f, this.paint.getPaint());
                // Binds the atlas at most once per call, and only when a miss needs an upload.
                if (!textureBound) {
                    GLES20.glBindTexture(3553, this.getTextureId());
                    textureBound = true;
                }
                // Uploads the cell at column slotIndex % gridSize and row slotIndex / gridSize.
                // For example, slot 13 in a 12-wide grid of 40-pixel cells lands at pixel (40,
                // 40).
                GLUtils.texSubImage2D(3553, 0, slotIndex % this.gridSize * glyphSize, glyphSize * (slotIndex / this.gridSize), this.glyphBitmap);
                // unlink the reused slot from its previous hash chain
                chainIndex = this.glyphIndex[this.glyphs[slotIndex].key & 255];
                // The old bucket is found from the slot's previous key. If the slot is not in that
                // chain, the chain is left untouched.
                if (chainIndex != -1) {
                    if (chainIndex == slotIndex) {
                        this.glyphIndex[this.glyphs[slotIndex].key & 255] = this.glyphs[slotIndex].hashNext;
                    } else {
                        // When the slot is not at the head, finds its predecessor and splices the
                        // slot out.
                        while (true) {
                            int nextGlyph;
                            if ((nextGlyph = this.glyphs[chainIndex].hashNext) == -1) break;
                            if (nextGlyph == slotIndex) {
                                this.glyphs[chainIndex].hashNext = this.glyphs[slotIndex].hashNext;
                                break;
                            }
                            chainIndex = nextGlyph;
                        }
                    }
                }
                // Gives the slot its new identity and pushes it onto the front of its new bucket's
                // chain.
                int bucket = key & 255;
                this.glyphs[slotIndex].key = key;
                this.glyphs[slotIndex].size = fontSize;
                this.glyphs[slotIndex].style = style;
                this.glyphs[slotIndex].hashNext = this.glyphIndex[bucket];
                this.glyphs[slotIndex].advance = advance;
                this.glyphIndex[bucket] = (short) slotIndex;
            }
            else {
                slot = this.glyphs[slotIndex];
                // On a hit, the cached advance is reused and no rendering happens.
                advance = (short) (int) slot.advance;
            }
            // move the slot to the head of the usage list
            if (this.glyphs[slotIndex].prev == -1) {
                this.freeHead = this.glyphs[slotIndex].next;
            } else {
                this.glyphs[this.glyphs[slotIndex].prev].next = this.glyphs[slotIndex].next;
            }
            if (this.glyphs[slotIndex].next == -1) {
                this.freeTail = this.glyphs[slotIndex].prev;
            } else {
                this.glyphs[this.glyphs[slotIndex].next].prev = this.glyphs[slotIndex].prev;
            }
            // Relinks the slot at the head. The tail therefore stays the least recently used slot,
            // which the next miss evicts.
            this.glyphs[slotIndex].prev = -1;
            this.glyphs[slotIndex].next = this.freeHead;
            this.glyphs[this.freeHead].prev = (short) slotIndex;
            this.freeHead = (short) slotIndex;
            // Texture origin of the cell in atlas pixels. The quad spans the whole cell, including
            // the quarter-size padding.
            float column = slotIndex % this.gridSize;
            float row = slotIndex / this.gridSize;
            float u = column * slotPixels;
            float v = row * slotPixels;
            // The position is multiplied by scale to match the enlarged units of the transform.
            stackData[quadCount].x = tx * (float) this.scale;
            stackData[quadCount].y = ty * (float) this.scale;
            stackData[quadCount].u = u;
            stackData[quadCount].v = v;
            stackData[quadCount].width = slotPixels;
            stackData[quadCount].height = slotPixels;
            stackData[quadCount].color.setPacked(packedColor);
            stackData[quadCount].flags = (short) 0;
            ++quadCount;
            // In proportional mode the stored hundredths are converted back to units, so 1500
            // becomes 15.0.
            tx += (fixedSpacing ? fontSize + spacing : (float) advance / 100.0f);
            byteIndex += charLen;
        }
        // Queues every quad in one call, then puts the paint color back to white and resets the
        // scale for later drawing.
        SLRender3D.queueBitmapBatch(this, 0.0f, 0.0f, 0.0f, 0.0f, stackData, quadCount);
        SLRender3D.setPaintColor(255, 255, 255, 255);
        SLRender3D.resetScale();
    }

    static {
        SLTextContext.quadPool = SLStackData.createArray(1024);
    }
}
