/*
 * Draws a rectangular frame from a tile image: four corner tiles, four edge strips, and either a
 * filled polygon with cut corners (mode 0) or a stretched centre tile. It skips edges and corners
 * whose flag bits are set and carves the side edges around an overlay rectangle. The setters only
 * change state and mark the view flags, and onPositionChanged reads that state to build one draw
 * batch. buildIdTable pre-renders each distinct frame height into the shared bitmap3, one row per
 * height, with five pages plain and flipped side by side. setScale then finds the row for a view's
 * height, and a mode 1 view with a row draws three stripes from bitmap3 instead.
 */
package com.valvirio.android_googleplay.dq2_gp;

class CFrameView extends SLImageView {
  /**
   * Distinct frame heights rendered by buildIdTable, valid from index 0 to count-1, which setScale
   * matches a view's height against. Only 32 slots exist.
   */
  protected static int[] ids = new int[32];

  /**
   * Top y of each height's row in bitmap3, parallel to ids; each row is as tall as its id, so the
   * rows stack without gaps.
   */
  protected static int[] offsets = new int[32];

  /**
   * Fill colour for the mode 0 centre polygon; reset() sets it and updateFlag changes it.
   */
  private SLPaint paint4 = new SLPaint();

  /**
   * Bits 1<<0 to 1<<3 hide the top, bottom, left and right edge strips; 256, 512, 1024 and 2048
   * are combined with the neighbouring edge bits to test the corners.
   */
  private SLBit flagSet = new SLBit();

  /** The view flags: 32 rebuild the transform, 64 refresh the bounds. */
  private final SLBit dirty = this.flags;

  /**
   * Slots 0 to 4 hold rectangles from setClipRect; slot 5 is the overlay rectangle, which
   * setClipRect(5, ...) also overwrites.
   */
  private SLRect[] clipRects = new SLRect[6];


  /**
   * Row in the ids table for the current height, or -1 when the height has no rendered row; only
   * setScale sets it to a row.
   */
  private int selectedIndex;

  private int pageIndex;

  private int mode;

  protected static int count;

  private boolean locked;

  private boolean flipped;

  public static SLBitmap bitmap3;

  /**
   * Scratch batch shared by every instance and rebuilt on each draw; one draw fills at most 13
   * entries (centre, four edges split in two, four corners).
   */
  private static SLStackData[] stackDatas = SLStackData.createArray(20);

  private static SLRect[] rects = SLRect.createArray(20);

  private static SLVec2[] vecs = SLVec2.createArray(20);

  /**
   * Filled on each draw with references into vecs, so writing a grid point changes the matching
   * vecs entry.
   */
  private static SLVec2[][][] vecGrid = new SLVec2[4][2][2];

  private static SLVec2 origin = new SLVec2();

  private static SLVec2 tmpPos = new SLVec2();

  public CFrameView(SLImage image) {
    super(image);
    reset(image);
  }

  /**
   * Clears the clip flag, the overlay flag and 267386880, which is 1048576 times 255 and so covers
   * each bit setClipRect sets for indices 0 to 7. The rectangles stay in clipRects but are no
   * longer flagged.
   */
  public void resetText() {
    this.flagSet.removeFlags(134217728);
    this.flagSet.removeFlags(268435456);
    this.flagSet.removeFlags(267386880);
    this.dirty.addFlags(64);
  }

  /**
   * index must be 0 to 5 to fit clipRects; each index adds its own bit, 1048576 << index,
   * alongside the common clip flag.
   */
  public void setClipRect(int index, SLRect rect) {
    this.clipRects[index] = rect;
    this.flagSet.addFlags(134217728);
    this.flagSet.addFlags(1048576 << index);
    this.dirty.addFlags(64);
  }

  public void setOverlayRect(SLRect rect) {
    this.clipRects[5] = rect;
    this.flagSet.addFlags(268435456);
    this.dirty.addFlags(64);
  }

  /**
   * index is a bit mask passed to hasFlags, not a position; the view flags are marked only when
   * the mask's state changes, so repeating a call with the same value leaves them alone.
   */
  public void setFlag(int index, boolean on) {
    if (this.flagSet.hasFlags(index) != on) {
      this.flagSet.setOrClear(index, on);
      this.dirty.addFlags(64);
    }
  }

  @Override
  public int getPriority() {
    return this.mode;
  }

  public void setPageIndex(int index) {
    if (index != this.pageIndex) {
      this.pageIndex = index;
      this.dirty.addFlags(64);
    }
  }

  public void setLocked(boolean locked) {
    if (this.locked != locked) {
      this.locked = locked;
      // Locking marks both the transform (32) and the bounds (64), unlike the other setters, which
      // mark only 64.
      this.dirty.addFlags(32 | 64);
    }
  }

  /**
   * Sets the fill colour through paint4.setColor and marks the bounds only when that call returns
   * true, then applies the flip.
   */
  public void updateFlag(int index, boolean on) {
    if (this.paint4.setColor(index)) {
      this.dirty.addFlags(64);
    }
    this.setFlipped(on);
  }

  public void setFlipped(boolean on) {
    if (this.flipped != on) {
      this.flipped = on;
      this.dirty.addFlags(64);
    }
  }

  public void clearFlagMask() {
    // 3855 is 15 plus 256+512+1024+2048, so it covers all four edge bits and all four corner bits,
    // and every edge and corner becomes drawable again.
    if (this.flagSet.hasFlags(3855)) {
      this.dirty.addFlags(64);
    }
    this.flagSet.setOrClear(3855, false);
  }

  public void setMode(SLImage image, int mode) {
    if (mode != this.mode) {
      // Resetting first means a mode change also drops lock, page, flags, flip, colour and
      // selectedIndex; call setScale after setMode to regain a row from the ids table.
      this.reset(image);
      this.mode = mode;
      this.dirty.addFlags(64);
    }
  }

  public void reset(SLImage image) {
    this.mode = 0;
    this.locked = false;
    this.pageIndex = 0;
    this.paint4.setArgb(0, 0, 0, 128);
    this.flagSet.setBits(0);
    this.flipped = false;
    this.setBitmap(image);
    this.setAlpha(255);
    // selectedIndex -1 turns off the pre-rendered path until setScale finds a row.
    this.selectedIndex = -1;
  }

  public boolean isFlipped() {
    return this.flipped;
  }

  @Override
  public void onPositionChanged(float x, float y) {
    // origin is the draw position for every batch below; tmpPos takes worldSize for the translate.
    origin.set(x, y);
    tmpPos.set(this.worldSize);
    SLRender3D.translate(tmpPos.x, tmpPos.y, 0);
    if (this.selectedIndex != -1 && this.mode == 1) {
      // draw from the prebuilt frame texture
      SLRender3D.setColor(255, 255, 255, this.colorIndex);
      int width = ids[this.selectedIndex];
      // Picks this page's 24-pixel cell in the row, plus 128 for the flipped half, the same layout
      // buildIdTable writes. Example: page 2 flipped gives 2*24+128 = 176.
      int posX = this.pageIndex * 24 + (this.flipped ? 128 : 0);
      int posY = offsets[this.selectedIndex];
      SLStackData[] sds = stackDatas;
      // Each stripe copies an 8-pixel wide slice that is as high as the row: angle gets the slice
      // width and pivotX the row height.
      for (int i = 0; i < 3; i++) {
        sds[i].reset();
        sds[i].angle = 8;
        sds[i].pivotX = width;
        sds[i].color.set(255, 255, 255, this.colorIndex);
      }
      // Left cap from the cell's first 8 pixels at x 0, right cap from pixels 16 to 24 at
      // scale.x-8, middle from pixels 8 to 16 stretched to scale.x-16 from x 8.
      sds[0].texU = posX;
      sds[0].texV = posY;
      sds[1].posX = (this.scale.x - 8);
      sds[1].texU = posX + 16;
      sds[1].texV = posY;
      sds[2].posX = 8;
      sds[2].texU = posX + 8;
      sds[2].texV = posY;
      sds[2].pivotY = this.scale.x - 16;
      SLRender3D.drawStack(bitmap3, origin.x, origin.y, 0, 0, sds, 3);
    } else if (this.bitmap != null) {
      SLStackData[] sds = stackDatas;
      int sdCount = sds.length;
      for (int i = 0; i < sdCount; i++) {
        sds[i].reset();
      }
      int drawId = this.pageIndex;
      if (this.mode == 2) {
        drawId = 3;
      }
      SLRender3D.setColor(255, 255, 255, this.colorIndex);
      float drawWidth;
      float drawHeight;
      float sx = 0;
      float sy = 0;
      // Mode 0 cells are square, with a side equal to the image height, and sit in one row; other
      // modes use half-height cells with the flipped variant in the second row. Example: image
      // height 64, mode 1, page 2, flipped gives a 32-pixel cell at sx 64, sy 32.
      if (this.mode == 0) {
        drawWidth = this.bitmap.getImageHeight();
        drawHeight = drawWidth;
        sx = drawId * drawWidth;
      } else {
        drawWidth = this.bitmap.getImageHeight() / 2;
        drawHeight = drawWidth;
        sx = drawId * drawWidth;
        sy = (this.flipped ? drawHeight : 0);
      }
      // Each corner is tested against its own bit plus the bits of its two edges, in the order
      // top-left, top-right, bottom-right, bottom-left, which br and bv below follow.
      boolean[] cornerClipped = {
          this.flagSet.hasFlags(256 + 4 + 1), this.flagSet.hasFlags(512 + 8 + 1),
          this.flagSet.hasFlags(1024 + 2 + 8), this.flagSet.hasFlags(2048 + 2 + 4)
      };
      // Edges stop 7 pixels short of a drawn corner, overlapping its 8-pixel tile by one pixel,
      // and run to the frame's end when that corner is clipped.
      float ovCorner = 8 - 1.0f;
      float ovEdge = 1.5f;
      float[] edgeClip = {
          (cornerClipped[0]) ? 0 : ovCorner, (cornerClipped[1]) ? 0 : ovCorner,
          (cornerClipped[2]) ? 0 : ovCorner, (cornerClipped[3]) ? 0 : ovCorner
      };
      float[] edgeLong = {
          ovEdge, ovEdge, ovEdge, ovEdge
      };
      float ow, oh, dw, dh;
      int sdIndex = 0;
      if (this.mode == 0) {
        // background polygon with cut corners
        SLVec2[] fvs = vecs;
        // The polygon is inset 1.5 from each side and cut diagonally at each drawn corner by
        // edgeClip, giving eight vertices clockwise from the top edge.
        fvs[0].set(edgeClip[0] + edgeLong[2], edgeLong[0]);
        fvs[1].set((this.scale.x - edgeClip[1]) - edgeLong[3], edgeLong[0]);
        fvs[2].set((this.scale.x - edgeLong[3]), edgeClip[1] + edgeLong[0]);
        fvs[3].set((this.scale.x - edgeLong[3]), (this.scale.y - edgeClip[2]) - edgeLong[1]);
        fvs[4].set((this.scale.x - edgeClip[2]) - edgeLong[3], (this.scale.y - edgeLong[1]));
        fvs[5].set((edgeClip[3] + edgeLong[2]), (this.scale.y - edgeLong[1]));
        fvs[6].set(edgeLong[2], (this.scale.y - edgeClip[3]) - edgeLong[1]);
        fvs[7].set(edgeLong[2], edgeClip[0] + edgeLong[0]);
        int fCount = 8;
        float[] vx = new float[fCount + 2];
        float[] vy = new float[fCount + 2];
        for (int i = 0; i < fCount; i++) {
          vx[i] = origin.x + fvs[i].x;
          vy[i] = origin.y + fvs[i].y;
        }
        SLRender3D.fillPolygon(vx, vy, fCount, this.paint4.init().packed);
      } else {
        // Centre tile: the source starts 8 pixels in from the cell corner and is drawHeight-16
        // square, stretched over the view minus its 8-pixel border; angle and pivotX take the
        // source size, pivotY and depth the destination size.
        sds[sdIndex].posX = 8;
        sds[sdIndex].posY = 8;
        sds[sdIndex].texU = sx + 8;
        sds[sdIndex].texV = sy + 8;
        ow = drawHeight - 8 * 2;
        sds[sdIndex].angle = ow;
        oh = drawHeight - 8 * 2;
        sds[sdIndex].pivotX = oh;
        sds[sdIndex].pivotY = this.scale.x - 8 * 2;
        sds[sdIndex].depth = this.scale.y - 8 * 2;
        sdIndex++;
      }
      // edge segments: [edge][segment][start/end]
      SLVec2[] vecArray = vecs;
      SLVec2[][][] vecMatrix = vecGrid;
      // Edges are top, bottom, left and right, each an 8-pixel strip; each edge's second segment
      // starts as (0,0)-(0,0) and is dropped by the empty check below unless the overlay split
      // fills it.
      vecArray[0].set(edgeClip[0], 0);
      vecArray[1].set(this.scale.x - edgeClip[1], 8);
      vecArray[2].set(0, 0);
      vecArray[3].set(0, 0);
      vecArray[4].set(edgeClip[3], this.scale.y - 8);
      vecArray[5].set(this.scale.x - edgeClip[2], this.scale.y);
      vecArray[6].set(0, 0);
      vecArray[7].set(0, 0);
      vecArray[8].set(0, edgeClip[0]);
      vecArray[9].set(8, this.scale.y - edgeClip[3]);
      vecArray[10].set(0, 0);
      vecArray[11].set(0, 0);
      vecArray[12].set(this.scale.x - 8, edgeClip[1]);
      vecArray[13].set(this.scale.x, this.scale.y - edgeClip[2]);
      vecArray[14].set(0, 0);
      vecArray[15].set(0, 0);
      int idx = 0;
      // Links the grid slots to the vecs entries in order, so vecMatrix[i][j][k] is vecs[4i+2j+k].
      for (int m = 0; m < vecMatrix.length; m++) {
        for (int n = 0; n < vecMatrix[m].length; n++) {
          for (int k = 0; k < vecMatrix[m][n].length; k++) {
            vecMatrix[m][n][k] = vecArray[idx++];
          }
        }
      }
      float cw = drawWidth - 8 * 2;
      float ch = drawHeight - 8 * 2;
      SLRect[] rectArray = rects;
      // Source strips for the four edges, taken between the 8-pixel corners of the cell.
      rectArray[0].set(sx + 8, sy, cw, 8);
      rectArray[1].set(sx + 8, sy + drawHeight - 8, cw, 8);
      rectArray[2].set(sx + 0, sy + 8, 8, ch);
      rectArray[3].set((sx + drawWidth - 8), sy + 8, 8, ch);
      int[] rectOrder = {
          2, 3, 0, 1
      };
      // Left and right edges enter the batch before top and bottom.
      for (int k = 0; k < 4; k++) {
        int i = rectOrder[k];
        if (!this.flagSet.hasFlags(1 << i)) {
          // Only the left and right edges are split; an overlapping top or bottom edge is still
          // drawn whole. Example: a left edge from y 7 to 93 under an overlay at y 40, height 20
          // becomes segments 7-40 and 60-93.
          if (this.flagSet.hasFlags(268435456)) {
            // split vertical edges around the overlay rect
            if ((this.clipRects[5].x < vecMatrix[i][0][1].x)
                && (this.clipRects[5].x + this.clipRects[5].width > vecMatrix[i][0][0].x)
                && (this.clipRects[5].y < vecMatrix[i][0][1].y)
                && (this.clipRects[5].y + this.clipRects[5].height > vecMatrix[i][0][0].y)) {
              if (i >= 2) {
                for (int l = 0; l < vecMatrix[i][1].length; l++) {
                  vecMatrix[i][1][l].set(vecMatrix[i][0][l]);
                }
                vecMatrix[i][0][1].y = this.clipRects[5].y;
                vecMatrix[i][1][0].y = this.clipRects[5].y + this.clipRects[5].height;
              }
            }
          }
          int rl = vecMatrix[i].length;
          for (int j = 0; j < rl; ++j) {
            // Segments without a positive width and height are dropped, such as the unused zero
            // segment or a split part the overlay covers to its end.
            if ((vecMatrix[i][j][0].x >= vecMatrix[i][j][1].x)
                || (vecMatrix[i][j][0].y >= vecMatrix[i][j][1].y)) {
              continue;
            }
            ow = vecMatrix[i][j][1].x - vecMatrix[i][j][0].x;
            oh = vecMatrix[i][j][1].y - vecMatrix[i][j][0].y;
            dw = rectArray[i].width;
            dh = rectArray[i].height;
            sds[sdIndex].posX = vecMatrix[i][j][0].x;
            sds[sdIndex].posY = vecMatrix[i][j][0].y;
            sds[sdIndex].texU = rectArray[i].x;
            sds[sdIndex].texV = rectArray[i].y;
            sds[sdIndex].angle = dw;
            sds[sdIndex].pivotX = dh;
            sds[sdIndex].pivotY = ow;
            sds[sdIndex].depth = oh;
            sdIndex++;
          }
        }
      }
      SLRender3D.flush();
      SLVec2[] bv = vecs;
      SLRect[] br = rects;
      // Corner tiles are the cell's 8x8 corners, placed at the view's corners in cornerClipped
      // order.
      br[0].set(0 + sx, sy, 8, 8);
      br[1].set(sx + drawWidth - 8, sy, 8, 8);
      br[2].set(sx + drawWidth - 8, sy + drawHeight - 8, 8, 8);
      br[3].set(sx + 0, sy + drawHeight - 8, 8, 8);
      bv[0].set(0, 0);
      bv[1].set(this.scale.x - 8, 0);
      bv[2].set(this.scale.x - 8, this.scale.y - 8);
      bv[3].set(0, this.scale.y - 8);
      int cNum = 4;
      for (int i = 0; i < cNum; i++) {
        if (!cornerClipped[i]) {
          if (this.flagSet.hasFlags(268435456)) {
            // A corner that touches the overlay rectangle is left out whole rather than clipped.
            if ((this.clipRects[5].x < bv[i].x + 8)
                && (this.clipRects[5].x + this.clipRects[5].width > bv[i].x)
                && (this.clipRects[5].y < bv[i].y + 8)
                && (this.clipRects[5].y + this.clipRects[5].height > bv[i].y)) {
              continue;
            }
          }
          sds[sdIndex].posX = bv[i].x;
          sds[sdIndex].posY = bv[i].y;
          sds[sdIndex].texU = br[i].x;
          sds[sdIndex].texV = br[i].y;
          sds[sdIndex].angle = br[i].width;
          sds[sdIndex].pivotX = br[i].height;
          sdIndex++;
        }
      }
      if (sdIndex > 0) {
        for (int i = 0; i < sdIndex; i++) {
          // All entries get the same colour, with colorIndex as the fourth component, and go out
          // in one call.
          sds[i].color.set(255, 255, 255, this.colorIndex);
        }
        SLRender3D.drawStack(this.bitmap, origin.x, origin.y, 0, 0, sds, sdIndex);
      }
    }
  }

  /**
   * The parameter ids shadows the static table, hence the qualified CFrameView.ids below.
   */
  public static void buildIdTable(SLImage image, int[] ids, int len) {
    bitmap3 = SLBitmap.create(256, 512);
    image.setPersistent(true);
    CFrameView view = new CFrameView(image);
    view.setMode(image, 1);
    count = 0;

    int offset = 0;
    bitmap3.createTexture();
    SLRender3D.beginOffscreen(bitmap3);
    SLRender3D.setDepthTest(false);
    SLRender3D.setBlendMode(0);
    SLRender3D.setFilterMode(3);
    for (int i = 0; i < len; i++) {
      int id = ids[i];
      int j;
      // Linear search; a repeated height keeps its first row.
      for (j = 0; j < count; j++) {
        if (CFrameView.ids[j] == id) {
          break;
        }
      }
      if (j != count) {
        continue;
      }
      CFrameView.ids[count] = id;
      CFrameView.offsets[count] = offset;
      // count still has the old value here, so setScale does not find this id and the view takes
      // the bitmap path, drawing from image into bitmap3.
      view.setScale(8 * 3, id);
      // render all five pages, plain and flipped, into one row
      for (int k = 0; k < 5 * 2; k++) {
        view.setPageIndex(k % 5);
        // k 0 to 4 are plain and 5 to 9 flipped; x is page*24 plus 128 for the flipped half.
        // Example: k 7 gives page 2, flipped, x 176.
        boolean flipped = k / 5 == 1;
        view.updateFlag(0, flipped);
        view.updateTransform();
        view.setPositionAndSize(
            new SLVec2(k % 5 * 3 * 8 + k / 5 * 16 * 8, offset), new SLVec2(1, 1));
      }
      // The next row starts directly below this one.
      offset += id;
      ++count;
    }
    if (view != null) {
      SLFunc.consume(view);
    }
    SLRender3D.endOffscreen();
  }

  public static void releaseBitmap() {
    // A second call does nothing, since bitmap3 is already null.
    if (bitmap3 != null) {
      SLFunc.consume(bitmap3);
      bitmap3 = null;
    }
  }

  @Override
  public void setScale(float width, float height) {
    super.setScale(width, height);
    // height is truncated to int and matched against ids; a height with no row gives -1.
    this.selectedIndex = -1;
    for (int i = 0; i < count; i++) {
      if (ids[i] == (int) height) {
        this.selectedIndex = i;
        break;
      }
    }
  }

  public static void releaseTable() {
    releaseBitmap();
  }
}
