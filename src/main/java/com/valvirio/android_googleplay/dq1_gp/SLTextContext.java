/*
 * Draws strings through a glyph cache held in one GL texture split into a square grid of cells. A
 * character is keyed by its UTF-8 bytes, the integer text size and the font's text index. On a hit
 * its cell is reused. On a miss the character is rendered into a small bitmap at the view scale
 * and uploaded over the least recently used cell. Each character becomes one quad in a shared
 * static array, and the whole array is drawn after the loop.
 */
package com.valvirio.android_googleplay.dq1_gp;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class SLTextContext extends SLBitmap {
    private int gridSize;
    private int scale;
    private int cellSize;
    private int baseSize;
    private SLCanvas canvas;
    private Bitmap glyphBitmap;
    private SLPaint paint = new SLPaint();

    /**
     * The array is shared by every instance; one drawText call may queue at most 1024 characters,
     * one quad each.
     */
    private static SLStackData[] quads = SLStackData.createArray(1024);

    private SLTextContext$Glyph[] glyphs;
    private short[] glyphBuckets = new short[256]; // Chain buckets by first byte of charKey
    private short lruHead;              // Head of LRU list (most recently used)
    private short lruTail;              // Tail of LRU list (least recently used)

    public SLTextContext(int baseSize) {
        int i;
        int bitmapSize;
        this.baseSize = baseSize;
        // For baseSize 16, cellSize is 16 + 4 = 20 and gridSize is 256 / 20 = 12, giving 144
        // cells.
        cellSize = this.baseSize + this.baseSize / 4;
        gridSize = 256 / cellSize;
        // The view scale is truncated to an int and raised to at least 2. Glyphs are rendered at
        // this multiple, so the texture is scale * 256 pixels square and a cell is cellSize *
        // scale pixels.
        scale = (int) SLRender3D.viewScale;
        if (scale < 2) {
            scale = 2;
        }
        glyphs = new SLTextContext$Glyph[gridSize * gridSize];

        for (i = 0; i < glyphs.length; i++) {
            glyphs[i] = new SLTextContext$Glyph(this);
        }

        for (i = 0; i < glyphBuckets.length; i++) {
            glyphBuckets[i] = -1;
        }

        lruHead = 0;
        lruTail = (short) (gridSize * gridSize - 1);

        // Links the cells into the LRU list in index order, with cell 0 at the head and the last
        // cell at the tail, so misses fill empty cells from the last index down. Every chain
        // starts at -1, so no blank cell can match a lookup.
        for (i = 0; i < gridSize * gridSize; i++) {
            glyphs[i].chainNext = -1;
            glyphs[i].lruPrev = (short) (i - 1);
            glyphs[i].lruNext = (short) (i + 1);
            glyphs[i].styleKey = -1;
        }

        glyphs[lruHead].lruPrev = -1;
        glyphs[lruTail].lruNext = -1;
        if (!allocate(0, scale * 256, scale * 256, true)) {
        }

        createTexture();
        clearBitmapRef();
        releasePixels();
        bitmapSize = cellSize * scale;
        glyphBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        canvas = new SLCanvas(glyphBitmap);
        paint.setArgb(255, 255, 255, 255);
        paint.getPaint().setAntiAlias(true);
    }


    @Override
    public void release() {
        glyphBitmap = null;

        if (canvas != null) {
            SLFunc.discard(canvas);
            canvas = null;
        }

        super.release();
    }

    /** The quality flag is accepted and not used: glyphs are always rendered at scale. */
    public void drawText(String text, float x, float y, boolean highQuality, SLPaint paint) {
        drawText(text, x, y, false, 0, highQuality, paint);
    }

    public void drawChars(char[] data, int offset, int length, float x, float y, boolean highQuality, SLPaint paint) {
        drawText(new String(data, offset, length), x, y, false, 0, highQuality, paint);
    }

    public void drawText(String text, float x, float y, boolean fixedSpacing, float spacing, boolean highQuality, SLPaint paint) {
        byte[] bytes;
        String charStr;
        int advance;
        int charLen;
        float col;
        float row;
        // A null text throws inside the try and is caught, so the call returns without drawing, as
        // it does if UTF-8 is unavailable.
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception e) {
            return;
        }


        int color = paint.getColor().argb;
        // Quads are placed at scale times the given position and sized in scaled pixels, and this
        // 1 / scale maps them back. For example, with scale 2 a character at x 10 is queued at 20.
        SLRender3D.setScale(1.0f / ((float) scale), 1.0f / ((float) scale));
        float cellExtent = cellSize * scale;
        // fontKey truncates the text size, so sizes 14.2 and 14.8 share cache entries.
        int fontKey = (int) paint.getTextSize();
        int styleKey = paint.getFont().getTextIndex();
        SLStackData[] quads = SLTextContext.quads;
        int rectCount = 0;
        float textSize = paint.getTextSize();
        this.paint.setTextSize(textSize * ((float) scale));
        boolean textureBound = false;
        int charIndex = 0;
        int byteLen = bytes.length;

        while (charIndex < byteLen) {
            // Length of the UTF-8 sequence from its lead byte
            if ((bytes[charIndex] & 255) < 128) {
                charLen = 1;
                // A zero byte ends the string, so nothing after it is drawn.
                if (bytes[charIndex] == 0) {
                    break;
                }
            } else if ((bytes[charIndex] & 255) < 224) {
                charLen = 2;
            } else if ((bytes[charIndex] & 255) < 240) {
                charLen = 3;
            } else {
                charLen = 4;
            }

            byte[] charBytes = {bytes[charIndex + 0], charLen >= 2 ? bytes[charIndex + 1] : 0, charLen >= 3 ? bytes[charIndex + 2] : 0, charLen >= 4 ? bytes[charIndex + 3] : 0, 0};

            // Packs up to four bytes with the lead byte lowest, so 'A' gives 0x41. The low byte
            // always equals the lead byte that selects the bucket.
            int charKey = (charBytes[0] & 255) | ((charBytes[1] & 255) << 8) | ((charBytes[2] & 255) << 16) | ((charBytes[3] & 255) << 24);

            int slot;
            for (slot = glyphBuckets[bytes[charIndex] & 255]; slot != -1; slot = glyphs[slot].chainNext) {
                if (glyphs[slot].charKey == charKey && glyphs[slot].fontKey == fontKey && glyphs[slot].styleKey == styleKey) {
                    break;
                }
            }

            if (slot == -1) {
                // Not cached: render into the least recently used cell
                slot = lruTail;
                int cellPixels = scale * cellSize;
                charStr = new String(charBytes, 0, charLen);
                // advance is stored in hundredths of an unscaled pixel. A measured width of 27.5
                // at scale 2 gives 27.5 * 100 / 2 = 1375, which is later added to x as 13.75.
                advance = (int) (this.paint.getPaint().measureText(charStr) * 100.0f / scale);
                canvas.clearCanvas();
                canvas.drawText(charStr, 0.0f, 0.0f, this.paint.getPaint());

                if (!textureBound) {
                    GLES20.glBindTexture(3553, getTextureId());
                    textureBound = true;
                }

                // Cells are laid out row by row: with gridSize 12 and 40-pixel cells, slot 13 is
                // written at (40, 40).
                GLUtils.texSubImage2D(3553, 0, (slot % gridSize) * cellPixels, cellPixels * (slot / gridSize), glyphBitmap);

                // Unlink the evicted glyph from its bucket chain
                int bucketIdx = glyphs[slot].charKey & 255;
                // The evicted cell is unlinked from the chain of its old key's low byte. A
                // never-used cell has charKey 0, and bucket 0 stays empty because a zero byte
                // stops the loop before caching, so nothing is unlinked for it.
                short prevInBucket = glyphBuckets[bucketIdx];

                if (prevInBucket != -1) {
                    if (prevInBucket != slot) {
                        int prevSlot = prevInBucket;
                        while (true) {
                            short next = glyphs[prevSlot].chainNext;
                            if (next == -1) {
                                break;
                            }
                            if (next == slot) {
                                glyphs[prevSlot].chainNext = glyphs[slot].chainNext;
                                break;
                            }
                            prevSlot = next;
                        }
                    } else {
                        glyphBuckets[bucketIdx] = glyphs[slot].chainNext;
                    }
                }

                int bucket = charKey & 255;
                glyphs[slot].charKey = charKey;
                glyphs[slot].fontKey = fontKey;
                glyphs[slot].styleKey = styleKey;
                glyphs[slot].chainNext = glyphBuckets[bucket];
                glyphs[slot].advance = advance;
                glyphBuckets[bucket] = (short) slot;
            } else {
                advance = (short) glyphs[slot].advance;
            }

            // Move the glyph to the front of the LRU list
            if (glyphs[slot].lruPrev == -1) {
                // Unlinks the cell from its LRU neighbours, moving head or tail if it sat at an
                // end. It is then reinserted at the head, so the tail is always the next cell to
                // evict.
                lruHead = glyphs[slot].lruNext;
            } else {
                glyphs[glyphs[slot].lruPrev].lruNext = glyphs[slot].lruNext;
            }

            if (glyphs[slot].lruNext == -1) {
                lruTail = glyphs[slot].lruPrev;
            } else {
                glyphs[glyphs[slot].lruNext].lruPrev = glyphs[slot].lruPrev;
            }

            glyphs[slot].lruPrev = (short) -1;
            glyphs[slot].lruNext = lruHead;
            glyphs[lruHead].lruPrev = (short) slot;
            lruHead = (short) slot;
            col = slot % gridSize;
            row = slot / gridSize;
            // The destination is in scaled units. sizeX and sizeY get the cell's texture origin,
            // and rotation and scaleX get its width and height.
            quads[rectCount].reset();
            quads[rectCount].posX = scale * x;
            quads[rectCount].posY = scale * y;
            quads[rectCount].sizeX = col * cellExtent;
            quads[rectCount].sizeY = row * cellExtent;
            quads[rectCount].rotation = cellExtent;
            quads[rectCount].scaleX = cellExtent;
            quads[rectCount].color.setArgb(color);
            quads[rectCount].flags = 0;
            rectCount++;
            // With fixed spacing, x advances by the truncated text size plus spacing; otherwise it
            // advances by the cached advance, converted back from hundredths.
            x += fixedSpacing ? fontKey + spacing : advance / 100.0f;
            charIndex += charLen;
        }

        // Quads are drawn only here, so all the cells one call uses must fit in the grid at once.
        // With more distinct glyphs than cells, later misses reuse cells whose quads are still
        // queued.
        SLRender3D.drawStackedBitmap(this, 0.0f, 0.0f, 0.0f, 0.0f, quads, rectCount);
        SLRender3D.setPaintColor(255, 255, 255, 255);
        SLRender3D.resetScale();
    }
}
