/*
 * Draws a resizable rectangular frame from a tile image whose tiles have an 8-pixel border. Soft
 * frames fill an octagon with paint2's colour and then draw border pieces. Thick frames always use
 * tile column 3. Hard frames whose height was registered by buildFrames draw three pieces from a
 * strip prerendered into the static frameBitmap. buildFrames must therefore run first; it fills
 * the itemIds and itemOffsets tables that setSize searches. Setters mark bit 64 of updateFlags
 * when they change something, and onLayout turns the state into stacked bitmap pieces using static
 * scratch pools that every instance overwrites.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

class CFrameView extends SLImageView {
    public static final int MODE_SOFT = 0;
    public static final int MODE_HARD = 1;
    public static final int MODE_THICK = 2;

    /**
     * 3855 is bits 0 to 3 plus bits 8 to 11. In onLayout, bit n (0 top, 1 bottom, 2 left, 3 right)
     * hides that side, and bits 8 to 11 are part of the corner masks.
     */
    private static final int FLAG_EDGES_AND_CORNERS = 3855;
    /**
     * Bit 28. While it is set, onLayout leaves a gap in the left and right sides, and drops
     * corners, where they overlap clipRects[5].
     */
    private static final int FLAG_ROOT_CLIP = 268435456;

    /**
     * Each registered height gets a horizontal band in this 256x512 sheet. Unflipped tiles sit at
     * x = index * 24 and flipped copies 128 to the right.
     */
    public static SLBitmap frameBitmap;
    /**
     * Parallel tables: itemIds[i] is a frame height and itemOffsets[i] is the y of its band. Each
     * holds 32 entries, so at most 32 distinct heights fit.
     */
    protected static int[] itemOffsets = new int[32];
    protected static int[] itemIds = new int[32];
    /**
     * Number of valid table entries. buildFrames keeps it at 0 until all bands are drawn.
     */
    protected static int itemCount;

    /**
     * Scratch shared by every instance; each onLayout overwrites it. The bitmap path fills at most
     * 11 stack entries: one centre piece, two for top and bottom, four for split left and right
     * sides, and four corners.
     */
    private static SLStackData[] stackPool = SLStackData.createArray(20);
    private static SLVec2[] vecPool = SLVec2.createArray(20);
    private static SLRect[] rectPool = SLRect.createArray(20);

    /**
     * Indexed [side][segment][start or end]. onLayout fills it with references into vecPool, so
     * writes through it change the pool vectors themselves.
     */
    private static SLVec2[][][] vecGrid = new SLVec2[4][2][2];
    private static SLVec2 origin = new SLVec2();
    private static SLVec2 tmpPos = new SLVec2();

    private int mode;
    private int index;
    /**
     * Position of this frame's height in itemIds, or -1. Only a hard frame with a value other than
     * -1 takes the prerendered strip path.
     */
    private int hitIndex;
    private boolean flipped;
    private boolean locked;
    private SLPaint paint2 = new SLPaint();
    private SLBit flags2 = new SLBit();
    /**
     * Slots 0 to 5. onLayout reads only slot 5, the root clip.
     */
    private SLRect[] clipRects = new SLRect[6];

    // Renders the hard frame tiles once per distinct frame height into the shared bitmap.
    public static void buildFrames(SLImage tex, int[] itemIdList, int itemCount) {
        // Each call builds a new sheet; releaseBitmap is what discards it.
        frameBitmap = SLBitmap.create(256, 512);
        tex.setNearestMag(true);
        CFrameView frame = new CFrameView(tex);
        frame.setMode(tex, MODE_HARD);

        // Zeroing itemCount before the loop means the builder frame's setSize finds no height. Its
        // hitIndex therefore stays -1, and it draws from tex instead of from the sheet being
        // filled.
        CFrameView.itemCount = 0;
        frameBitmap.createTexture();
        SLRender3D.pushLayer(frameBitmap);
        SLRender3D.setBit4Enabled(false);
        SLRender3D.setClearColor(0);
        SLRender3D.setDepthLevel(3);

        int yPos = 0;
        int count = 0;

        // Heights already placed are skipped. For example, ids 32, 48, 32 give itemIds 32 and 48
        // with offsets 0 and 32, a count of 2, and a final yPos of 80.
        for (int i = 0; i < itemCount; i++) {
            boolean isDuplicate = false;
            for (int j = 0; j < count && !isDuplicate; j++) {
                if (itemIds[j] == itemIdList[i]) {
                    isDuplicate = true;
                }
            }
            if (!isDuplicate) {
                itemIds[count] = itemIdList[i];
                itemOffsets[count] = yPos;
                // The width is one 24-pixel tile column, and the height is the id value itself.
                frame.setSize(24.0F, itemIdList[i]);

                // Ten draws per height. j 0 to 4 place indices 0 to 4 unflipped at x 0, 24, ...,
                // 96; j 5 to 9 place the same indices flipped at x 128 to 224. For example, j = 7
                // gives index 2, flipped, at x 176.
                for (int j = 0; j < 10; j++) {
                    frame.setIndex(j % 5);
                    frame.setPaintFlag(0, j / 5 == 1);
                    frame.updateTransform();
                    frame.setBounds(new SLVec2(j % 5 * 24 + j / 5 * 128, yPos), new SLVec2(1.0F, 1.0F));
                }

                // Bands stack downward, so the distinct heights must add up to no more than the
                // sheet's 512 rows.
                yPos += itemIdList[i];
                count++;
            }
        }

        CFrameView.itemCount = count;
        if (frame != null) {
            SLFunc.discard(frame);
        }

        // Restores the target pushed before the loop. The bit 4, clear colour and depth settings
        // were made for this build only.
        SLRender3D.popLayer();
    }

    public static void releaseBitmap() {
        if (frameBitmap != null) {
            SLFunc.discard(frameBitmap);
            frameBitmap = null;
        }
    }

    @Override
    public void setSize(float size, float id) {
        super.setSize(size, id);
        hitIndex = -1;
        // Exact integer match on the truncated id; the first match wins. A height that buildFrames
        // never registered leaves hitIndex at -1.
        for (int i = 0; i < itemCount; i++) {
            if (itemIds[i] == (int) id) {
                hitIndex = i;
                return;
            }
        }
    }

    public void setIndex(int value) {
        // index is not range-checked. The hard strip path multiplies it by 24 and only has columns
        // 0 to 4.
        if (value != index) {
            index = value;
            updateFlags.setBits(64);
        }
    }

    public void setClipRect(int flag, SLRect rect) {
        // flag must be 0 to 5. Slot 5 is also the one setRootClip writes. 134217728 is bit 27, and
        // 1048576 << flag sets bit 20 + flag; both lie inside the 267386880 mask (bits 20 to 27)
        // that clearClipRects clears.
        clipRects[flag] = rect;
        flags2.setBits(134217728);
        flags2.setBits(1048576 << flag);
        updateFlags.setBits(64);
    }

    public void setFlag(int flag, boolean value) {
        // flag is a bit mask handed to flags2. updateFlags is marked only when isSet disagrees
        // with the requested value.
        if (flags2.isSet(flag) != value) {
            flags2.setOrClear(flag, value);
            updateFlags.setBits(64);
        }
    }

    public void resetState(SLImage tex) {
        // Returns to soft mode with every side, corner and clip bit cleared. Both the constructor
        // and setMode rely on this.
        mode = 0;
        locked = false;
        index = 0;
        paint2.setArgb(0, 0, 0, 128);
        flags2.setValue(0);
        flipped = false;
        setBitmap(tex);
        setAlpha(255);
        hitIndex = -1;
    }

    public CFrameView(SLImage tex) {
        super(tex);
        resetState(tex);
    }

    public void setMode(SLImage tex, int value) {
        // When value already equals the mode, nothing happens and tex is not applied either.
        // Otherwise every field is reset before the new mode is stored.
        if (value != mode) {
            resetState(tex);
            mode = value;
            updateFlags.setBits(64);
        }
    }

    public void setRootClip(SLRect rect) {
        // Sets only bit 28; bits 20 to 27, which setClipRect also sets, stay as they were.
        clipRects[5] = rect;
        flags2.setBits(FLAG_ROOT_CLIP);
        updateFlags.setBits(64);
    }

    public void setLocked(boolean value) {
        if (locked != value) {
            locked = value;
            // 96 is 64 | 32, so a lock change marks one update bit more than the other
            // setters.
            updateFlags.setBits(96);
        }
    }

    @Override
    public void onLayout(float cx, float cy) {
        // origin is static scratch holding the offset that every draw below adds.
        origin.set(cx, cy);
        tmpPos.set(worldSize);
        SLRender3D.setScaleAndRotation(tmpPos.x, tmpPos.y, 0.0F);

        // Strip path: a hard frame with a registered height draws straight from frameBitmap, using
        // its own height's band.
        if (hitIndex != -1 && mode == MODE_HARD) {
            SLRender3D.setPaintColor(255, 255, 255, colorIndex);
            int frameH = itemIds[hitIndex];
            int frameX = index * 24;
            if (flipped) {
                frameX += 128;
            }
            int frameY = itemOffsets[hitIndex];

            SLStackData[] stack = stackPool;
            // All three pieces use an 8-wide, frameH-tall cell of the strip (rotation and scaleX).
            // Piece 0 is the left cap at x 0 taken from frameX. Piece 1 is the right cap at size.x
            // - 8 taken from frameX + 16. Piece 2 is taken from frameX + 8 and drawn at x 8,
            // stretched to size.x - 16. For example, index 2, unflipped, width 100 gives sources
            // 48, 64 and 56, with the middle 84 wide.
            for (int i = 0; i < 3; i++) {
                stack[i].reset();
                stack[i].rotation = 8.0F;
                stack[i].scaleX = frameH;
                stack[i].color.setArgb(255, 255, 255, colorIndex);
            }
            stack[0].sizeX = frameX;
            stack[0].sizeY = frameY;
            stack[1].posX = size.x - 8.0F;
            stack[1].sizeX = frameX + 16;
            stack[1].sizeY = frameY;
            stack[2].posX = 8.0F;
            stack[2].sizeX = frameX + 8;
            stack[2].sizeY = frameY;
            stack[2].scaleY = size.x - 16.0F;

            SLRender3D.drawStackedBitmap(frameBitmap, origin.x, origin.y, 0.0F, 0.0F, stack, 3);
        } else if (bitmap != null) {
            SLStackData[] stack = stackPool;
            for (int i = 0; i < 20; i++) {
                stack[i].reset();
            }

            int tileIndex = index;
            if (mode == MODE_THICK) {
                tileIndex = 3;
            }

            SLRender3D.setPaintColor(255, 255, 255, colorIndex);

            float texSize;
            float texX;
            float texY;
            // Soft tiles are squares of the full bitmap height. Other modes use half-height
            // squares, with flipped choosing the lower row. For example, a 64-high bitmap in thick
            // mode gives texSize 32, texX 96 and texY 0, or 32 when flipped.
            if (mode == MODE_SOFT) {
                texSize = bitmap.getHeight();
                texX = texSize * tileIndex;
                texY = 0.0F;
            } else {
                texSize = bitmap.getHeight() / 2;
                texX = texSize * tileIndex;
                texY = flipped ? texSize : 0.0F;
            }

            // Each mask holds the two side bits next to a corner plus bit 8 + corner: top-left 0,
            // 2, 8; top-right 0, 3, 9; bottom-right 1, 3, 10; bottom-left 1, 2, 11. FLAG_EDGES_AND_CORNERS
            // covers all of these bits.
            boolean[] cornerSolid2 = new boolean[] {
                flags2.isSet(261),
                flags2.isSet(521),
                flags2.isSet(1034),
                flags2.isSet(2054)
            };
            float[] cornerOutset = new float[] { 1.5F, 1.5F, 1.5F, 1.5F };
            // An inset of 8 cuts a corner diagonally and leaves room for the corner piece. A solid
            // corner (inset 0) lets the edges run to the end instead.
            float[] cornerInset = new float[] {
                cornerSolid2[0] ? 0.0F : 8.0F,
                cornerSolid2[1] ? 0.0F : 8.0F,
                cornerSolid2[2] ? 0.0F : 8.0F,
                cornerSolid2[3] ? 0.0F : 8.0F
            };

            int clipIdx;
            if (mode == MODE_SOFT) {
                // Soft frames fill an octagon behind the border
                SLVec2[] corners = vecPool;
                // Eight points trace the octagon, starting at the top-left cut. Each point is
                // pulled 1.5 pixels in from the frame edges.
                corners[0].set(cornerInset[0] + cornerOutset[2], cornerOutset[0]);
                corners[1].set(size.x - cornerInset[1] - cornerOutset[3], cornerOutset[0]);
                corners[2].set(size.x - cornerOutset[3], cornerInset[1] + cornerOutset[0]);
                corners[3].set(size.x - cornerOutset[3], size.y - cornerInset[2] - cornerOutset[1]);
                corners[4].set(size.x - cornerInset[2] - cornerOutset[3], size.y - cornerOutset[1]);
                corners[5].set(cornerInset[3] + cornerOutset[2], size.y - cornerOutset[1]);
                corners[6].set(cornerOutset[2], size.y - cornerInset[3] - cornerOutset[1]);
                corners[7].set(cornerOutset[2], cornerInset[0] + cornerOutset[0]);

                float[] polyX = new float[10];
                float[] polyY = new float[10];
                for (clipIdx = 0; clipIdx < 8; clipIdx++) {
                    polyX[clipIdx] = origin.x + corners[clipIdx].x;
                    polyY[clipIdx] = origin.y + corners[clipIdx].y;
                }

                // clipIdx is 8 here and serves as the point count. It is then reset so border
                // pieces start at stack[0].
                SLRender3D.drawTriangleStripWithColor(polyX, polyY, clipIdx, paint2.getColor().argb);
                clipIdx = 0;
            } else {
                // Centre piece: the tile interior, texSize - 16 square and starting 8 pixels in,
                // stretched to the frame size minus 16 on each axis at (8, 8).
                stack[0].posX = 8.0F;
                stack[0].posY = 8.0F;
                stack[0].sizeX = texX + 8.0F;
                stack[0].sizeY = texY + 8.0F;
                stack[0].rotation = texSize - 2.0F * 8.0F;
                stack[0].scaleX = texSize - 2.0F * 8.0F;
                stack[0].scaleY = size.x - 2.0F * 8.0F;
                stack[0].alpha = size.y - 2.0F * 8.0F;
                clipIdx = 1;
            }

            float drawW = texSize - 2.0F * 8.0F;
            float drawH = texSize - 2.0F * 8.0F;

            // Edge segments: top, bottom, left, right, each with two start/end pairs
            SLVec2[] clipCorners = vecPool;
            clipCorners[0].set(cornerInset[0], 0.0F);
            clipCorners[1].set(size.x - cornerInset[1], 8.0F);
            clipCorners[2].set(0.0F, 0.0F);
            clipCorners[3].set(0.0F, 0.0F);
            clipCorners[4].set(cornerInset[3], size.y - 8.0F);
            clipCorners[5].set(size.x - cornerInset[2], size.y);
            clipCorners[6].set(0.0F, 0.0F);
            clipCorners[7].set(0.0F, 0.0F);
            clipCorners[8].set(0.0F, cornerInset[0]);
            clipCorners[9].set(8.0F, size.y - cornerInset[3]);
            clipCorners[10].set(0.0F, 0.0F);
            clipCorners[11].set(0.0F, 0.0F);
            clipCorners[12].set(size.x - 8.0F, cornerInset[1]);
            clipCorners[13].set(size.x, size.y - cornerInset[2]);
            clipCorners[14].set(0.0F, 0.0F);
            clipCorners[15].set(0.0F, 0.0F);

            // Copies in the order side, segment, end, so clipCorners[k] lands at [k / 4][(k / 2) %
            // 2][k % 2].
            int cornerIdx4 = 0;
            SLVec2[][][] rectCorners = vecGrid;
            for (int gy = 0; gy < rectCorners.length; gy++) {
                for (int gx = 0; gx < rectCorners[gy].length; gx++) {
                    for (int i = 0; i < rectCorners[gy][gx].length; i++) {
                        rectCorners[gy][gx][i] = clipCorners[cornerIdx4];
                        cornerIdx4++;
                    }
                }
            }

            SLRect[] clipRects4 = rectPool;
            // Source strips inside the tile: top, bottom, left and right, each 8 thick and texSize
            // - 16 long.
            clipRects4[0].set(texX + 8.0F, texY, drawW, 8.0F);
            clipRects4[1].set(texX + 8.0F, texY + texSize - 8.0F, drawW, 8.0F);
            clipRects4[2].set(0.0F + texX, texY + 8.0F, 8.0F, drawH);
            clipRects4[3].set(texX + texSize - 8.0F, texY + 8.0F, 8.0F, drawH);

            // Sides are visited in the order left, right, top, bottom. Each is skipped when its
            // bit 1 << side is set.
            int[] clipOrder = new int[] { 2, 3, 0, 1 };
            for (int i = 0; i < 4; i++) {
                int side = clipOrder[i];
                if (!flags2.isSet(1 << side)) {
                    if (flags2.isSet(FLAG_ROOT_CLIP)) {
                        SLRect clip = clipRects[5];
                        // The overlap test adds right and bottom to left and top, so those fields
                        // hold the clip rect's width and height.
                        if (clip.left < rectCorners[side][0][1].x && clip.left + clip.right > rectCorners[side][0][0].x && clip.top < rectCorners[side][0][1].y && clip.top + clip.bottom > rectCorners[side][0][0].y) {
                            // Only vertical sides are split; a top or bottom edge under the clip
                            // stays whole. For example, a left side spanning y 8 to 92 with a clip
                            // at top 40, height 20 becomes two pieces, 8 to 40 and 60 to 92.
                            if (side >= 2) {
                                // Split the vertical edge around the root clip rect
                                for (int j = 0; j < rectCorners[side][1].length; j++) {
                                    rectCorners[side][1][j].set(rectCorners[side][0][j]);
                                }

                                rectCorners[side][0][1].y = clip.top;
                                rectCorners[side][1][0].y = clip.top + clip.bottom;
                            }
                        }
                    }

                    for (int j = 0; j < 2; j++) {
                        // Drops empty or inverted segments, including the zeroed second segments
                        // and split halves that collapse.
                        if (!(rectCorners[side][j][0].x >= rectCorners[side][j][1].x) && !(rectCorners[side][j][0].y >= rectCorners[side][j][1].y)) {
                            float w = rectCorners[side][j][1].x - rectCorners[side][j][0].x;
                            float h = rectCorners[side][j][1].y - rectCorners[side][j][0].y;

                            // posX and posY hold the screen position and sizeX and sizeY the
                            // source origin. rotation and scaleX hold the source width and height,
                            // and scaleY and alpha the drawn width and height.
                            stack[clipIdx].posX = rectCorners[side][j][0].x;
                            stack[clipIdx].posY = rectCorners[side][j][0].y;
                            stack[clipIdx].sizeX = clipRects4[side].left;
                            stack[clipIdx].sizeY = clipRects4[side].top;
                            stack[clipIdx].rotation = clipRects4[side].right;
                            stack[clipIdx].scaleX = clipRects4[side].bottom;
                            stack[clipIdx].scaleY = w;
                            stack[clipIdx].alpha = h;
                            clipIdx++;
                        }
                    }
                }
            }

            SLRender3D.resetScale();

            // Overwrites entries 0 to 3 of both pools. The edge pieces were already copied into
            // stack, so they no longer depend on these entries.
            SLVec2[] posVecs = vecPool;
            SLRect[] cornerRects = rectPool;
            cornerRects[0].set(0.0F + texX, texY, 8.0F, 8.0F);
            cornerRects[1].set(texX + texSize - 8.0F, texY, 8.0F, 8.0F);
            cornerRects[2].set(texX + texSize - 8.0F, texY + texSize - 8.0F, 8.0F, 8.0F);
            cornerRects[3].set(texX + 0.0F, texY + texSize - 8.0F, 8.0F, 8.0F);

            posVecs[0].set(0.0F, 0.0F);
            posVecs[1].set(size.x - 8.0F, 0.0F);
            posVecs[2].set(size.x - 8.0F, size.y - 8.0F);
            posVecs[3].set(0.0F, size.y - 8.0F);

            for (int i = 0; i < 4; i++) {
                if (!cornerSolid2[i]) {
                    // A corner is added only when it is not solid and its 8x8 box does not overlap
                    // the root clip.
                    if (!flags2.isSet(FLAG_ROOT_CLIP) || !(clipRects[5].left < posVecs[i].x + 8.0F) || !(clipRects[5].left + clipRects[5].right > posVecs[i].x) || !(clipRects[5].top < posVecs[i].y + 8.0F) || !(clipRects[5].top + clipRects[5].bottom > posVecs[i].y)) {
                        stack[clipIdx].posX = posVecs[i].x;
                        stack[clipIdx].posY = posVecs[i].y;
                        stack[clipIdx].sizeX = cornerRects[i].left;
                        stack[clipIdx].sizeY = cornerRects[i].top;
                        stack[clipIdx].rotation = cornerRects[i].right;
                        stack[clipIdx].scaleX = cornerRects[i].bottom;
                        clipIdx++;
                    }
                }
            }

            if (clipIdx > 0) {
                // Every piece gets the same colour, and one call draws them all.
                for (int i = 0; i < clipIdx; i++) {
                    stack[i].color.setArgb(255, 255, 255, colorIndex);
                }

                SLRender3D.drawStackedBitmap(bitmap, origin.x, origin.y, 0.0F, 0.0F, stack, clipIdx);
            }
        }
    }

    public void setPaintFlag(int flag, boolean value) {
        // flag is passed to paint2.setColor as a colour, and setColor reports whether it changed.
        // buildFrames uses the boolean to render the flipped copies.
        if (paint2.setColor(flag)) {
            updateFlags.setBits(64);
        }
        setFlipped(value);
    }

    public void setFlipped(boolean value) {
        if (flipped != value) {
            flipped = value;
            updateFlags.setBits(64);
        }
    }

    public void clearClipRects() {
        // Clears bits 27, 28 and 20 to 27, but the clipRects references remain.
        flags2.clearBits(134217728);
        flags2.clearBits(FLAG_ROOT_CLIP);
        flags2.clearBits(267386880);
        updateFlags.setBits(64);
    }

    public boolean isFlipped() {
        return flipped;
    }

    @Override
    public int getType() {
        return mode;
    }

    public void clearSelectionFlags() {
        // Marks updateFlags only when isSet reports the side and corner mask set. The bits are
        // cleared either way.
        if (flags2.isSet(FLAG_EDGES_AND_CORNERS)) {
            updateFlags.setBits(64);
        }
        flags2.setOrClear(FLAG_EDGES_AND_CORNERS, false);
    }

    /* The names the screens call these under. */
    public void setImage(SLImage tex, int value) {
        setMode(tex, value);
    }

    public void setTint(int flag, boolean value) {
        setPaintFlag(flag, value);
    }

    public void setColor(int color) {
        if (paint2.setColor(color)) {
            updateFlags.setBits(64);
        }
    }

    public void setFrameImage(SLImage tex) {
        setBitmap(tex);
    }

    public void setBorder(int flag, boolean value) {
        setFlag(flag, value);
    }
}
