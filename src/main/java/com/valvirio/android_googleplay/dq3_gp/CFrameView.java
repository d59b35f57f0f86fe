/*
 * Draws a window frame from an image as corners, edges and a centre fill, queued as bitmap batches
 * when onPositionChanged runs. buildAtlas pre-renders five pages, in normal and flipped form, for
 * each distinct height into one shared 256x512 render target. It records the heights and strip
 * offsets in static tables. setSize matches its height against those tables so type-1 frames can
 * draw three slices straight from the atlas. The setters change page, flip, paint, hidden edges
 * and clip rects in flagBits, and raise bit 64 in the inherited flags when something changes.
 */
package com.valvirio.android_googleplay.dq3_gp;

class CFrameView extends SLImageView
{
	/**
	 * Filled by buildAtlas and read by the type-1 atlas drawing path; releaseAtlas frees it and
	 * sets it to null.
	 */
	public static SLBitmap atlas;

	/**
	 * Number of valid entries in the parallel sizes and offsets tables, which hold at most 32
	 * distinct heights.
	 */
	protected static int count;
	protected static int[] sizes = new int[32];
	protected static int[] offsets = new int[32];

	/**
	 * Scratch buffers reused on every draw instead of allocating. A draw needs at most 13 entries:
	 * one centre, eight edge pieces and four corners.
	 */
	private static SLStackData[] batchDatas = SLStackData.createArray(20);
	private static SLRect[] rectBuf = SLRect.createArray(20);
	private static SLVec2[] vecBuf = SLVec2.createArray(20);
	/**
	 * Four edges by two pieces by a min and max point. The cells are filled as references into
	 * vecBuf, so writing through one array changes the other.
	 */
	private static SLVec2[][][] vecGrid = new SLVec2[4][2][2];

	private static SLVec2 tmpPos = new SLVec2();
	private static SLVec2 worldPos = new SLVec2();

	private SLPaint paint = new SLPaint();
	private SLBit flagBits = new SLBit();

	/**
	 * Slot 5 holds the cursor rect; setClipRect fills the slot given by its type.
	 */
	private SLRect[] clipRects = new SLRect[6];

	private int type;
	private boolean selected, flipped;
	/**
	 * Index into sizes for the current height, or -1 when no atlas strip matches.
	 */
	private int matchIndex, page;


	public CFrameView(SLImage image)
	{
		super(image);
		init(image);
	}


	@Override
	public int getType()
	{
		return type;
	}


	/**
	 * The redraw bit is raised only when one of the masked bits was set, and those bits are then
	 * cleared.
	 */
	public void invalidateFrame()
	{
		if (flagBits.hasBits(3855))
		{
			flags.addBits(64);
		}

		flagBits.updateBits(3855, false);
	}


	// Pre-renders one strip per distinct height into the shared atlas
	public static void buildAtlas(SLImage image, int[] values, int count)
	{
		atlas = SLBitmap.createRenderTarget(256, 512);

		image.setMinFilterNearest(true);
		CFrameView frameView = new CFrameView(image);
		frameView.setImageType(image, 1);
		// count is zeroed so the helper's own setSize calls find no match and it draws through the
		// ordinary bitmap path.
		CFrameView.count = 0;

		atlas.createTexture();
		SLRender3D.pushRenderTarget(atlas);
		SLRender3D.setAdditiveBlend(false);
		SLRender3D.setClearAlpha(0);
		SLRender3D.setLayerDepth(3);

		int yPos = 0;
		int found = 0;

		for (int i = 0; i < count; ++i)
		{
			int j;

			for (j = 0; j < found && sizes[j] != values[i]; ++j)
			{
				;
			}

			if (j == found)
			{
				int height = values[i];
				sizes[found] = height;
				offsets[found] = yPos;
				frameView.setSize(24.0f, height);

				for (int k = 0; k < 10; ++k)
				{
					frameView.setPage(k % 5);
					// Cells 5 to 9 are drawn flipped.
					frameView.setPaintBit(0, k / 5 == 1);
					frameView.updateTransform();
					frameView.setTransform(new SLVec2(k % 5 * 24 + k / 5 * 128, yPos), new SLVec2(1.0f, 1.0f));
				}

				yPos += height;
				++found;
			}
		}

		// count is published only after the loop, so setSize lookups see only complete strips.
		CFrameView.count = found;

		if (frameView != null)
		{
			SLFunc.release(frameView);
		}

		SLRender3D.endLayer();
	}


	public static void releaseAtlas()
	{
		if (atlas != null)
		{
			SLFunc.release(atlas);
			atlas = null;
		}
	}

	/**
	 * Matches on the height truncated to int, so a height of 32.7 uses the 32 strip.
	 */
	@Override
	public void setSize(float width, float height)
	{
		super.setSize(width, height);
		matchIndex = -1;

		for (int i = 0; i < count; ++i)
		{
			if (sizes[i] == (int)height)
			{
				matchIndex = i;

				break;
			}
		}
	}


	public void setPage(int pageNum)
	{
		if (pageNum != page)
		{
			page = pageNum;
			flags.addBits(64);
		}
	}


	/**
	 * The per-type bit is 1048576 shifted left by type; for example, type 2 sets 4194304.
	 */
	public void setClipRect(int type, SLRect rect)
	{
		clipRects[type] = rect;
		flagBits.addBits(134217728);
		flagBits.addBits(1048576 << type);
		flags.addBits(64);
	}

	/**
	 * Marks a redraw only when paint.setColor reports a change, and also sets the flip state.
	 */
	public void setPaintBit(int bit, boolean status)
	{
		if (paint.setColor(bit))
		{
			flags.addBits(64);
		}

		setFlipped(status);
	}


	/**
	 * Resets all drawing state; clearing flagBits shows every edge and disables every clip rect.
	 */
	public void init(SLImage image)
	{
		type = 0;
		selected = false;
		page = 0;
		paint.setColorArgb(0, 0, 0, 128);
		flagBits.setBits(0);
		flipped = false;
		setBitmap(image);
		setAlpha(255);
		matchIndex = -1;
	}

	/**
	 * Only a different type reinitialises; that also resets page, flip and paint before the new
	 * type is stored.
	 */
	public void setImageType(SLImage image, int type)
	{
		if (type != this.type)
		{
			init(image);
			this.type = type;
			flags.addBits(64);
		}
	}


	public void setCursorRect(SLRect rect)
	{
		clipRects[5] = rect;
		flagBits.addBits(268435456);
		flags.addBits(64);
	}


	public void setEdges(int bit, boolean status)
	{
		if (flagBits.hasBits(bit) != status)
		{
			flagBits.updateBits(bit, status);
			flags.addBits(64);
		}
	}


	/**
	 * Raises 96, the redraw bit 64 plus 32.
	 */
	public void setSelected(boolean status)
	{
		if (selected != status)
		{
			selected = status;
			flags.addBits(96);
		}
	}


	/**
	 * Clears the cursor-rect and per-type clip bits; the stored rects stay in clipRects but are no
	 * longer consulted.
	 */
	public void clearClipRects()
	{
		flagBits.removeBits(134217728);
		flagBits.removeBits(268435456);
		flagBits.removeBits(267386880);
		flags.addBits(64);
	}


	@Override
	public void onPositionChanged(float posX, float posY)
	{
		tmpPos.set(posX, posY);
		worldPos.set(worldSize);
		SLRender3D.setTransform(worldPos.x, worldPos.y, 0.0f);

		if (matchIndex != -1 && type == 1)
		{
			// draw from the pre-rendered atlas: left cap, right cap and stretched middle
			SLRender3D.setPaintColor(255, 255, 255, tint);
			// Left cap at x 0, right cap at size.x-8 and the middle stretched between them. For
			// example, width 100 gives caps at 0 and 92 and a middle 84 wide. Page 2 flipped reads
			// from u 176.
			int height = sizes[matchIndex];
			int srcX = page*24 + (flipped ? 128 : 0);
			int srcY = offsets[matchIndex];
			SLStackData[] datas = batchDatas;

			for (int i = 0; i < 3; ++i)
			{
				datas[i].reset();
				datas[i].width = 8;
				datas[i].height = height;
				datas[i].color.setRgba(255, 255, 255, tint);
			}

			datas[0].u = srcX;
			datas[0].v = srcY;
			datas[1].x = size.x - 8;
			datas[1].u = srcX + 16;
			datas[1].v = srcY;
			datas[2].x = 8;
			datas[2].u = srcX + 8;
			datas[2].v = srcY;
			datas[2].angle = size.x - 16;
			SLRender3D.queueBitmapBatch(atlas, tmpPos.x, tmpPos.y, 0.0f, 0.0f, datas, 3);
			return;
		}
		if (bitmap != null)
		{
			SLStackData[] datas = batchDatas;

			for (int i = 0; i < 20; ++i)
			{
				datas[i].reset();
			}

			int page = this.page;
			float imageWidth, u, v;

			// Type 2 always draws page 3, whatever page is set.
			if (type == 2)
			{
				page = 3;
			}

			SLRender3D.setPaintColor(255, 255, 255, tint);

			// Type 0 cells are squares as wide as the bitmap's height. Other types use half that,
			// with flipped frames taken from the lower half. For example, a bitmap 64 high with
			// type 1, page 2 and flipped gives a cell of 32, u 64 and v 32.
			if (type == 0)
			{
				imageWidth = bitmap.getHeight();
				u = page*imageWidth;
				v = 0.0f;
			}
			else
			{
				imageWidth = bitmap.getHeight()/2;
				u = page*imageWidth;

				if (flipped)
				{
					v = imageWidth;
				}
				else
				{
					v = 0.0f;
				}
			}

			boolean[] edgeBits =
			{
				flagBits.hasBits(261),
				flagBits.hasBits(521),
				flagBits.hasBits(1034),
				flagBits.hasBits(2054)
			};

			// Corner cut of 7 where the corner is shown and 0 where the masked edge bits hide it;
			// every side is also inset by 1.5.
			float tmpIndex = 8.0f - 1.0f;
			float[] clips = new float[4];

			for (int i = 0; i < 4; ++i)
			{
				clips[i] = 1.5f;
			}

			float[] clipOffsets = new float[]
			{
				edgeBits[0] ? 0.0f : tmpIndex,
				edgeBits[1] ? 0.0f : tmpIndex,
				edgeBits[2] ? 0.0f : tmpIndex,
				edgeBits[3] ? 0.0f : tmpIndex
			};

			int dataIndex = 0;

			if (type == 0)
			{
				// plain frames fill their inside with an octagon in the paint colour
				SLVec2[] vecs = vecBuf;
				vecs[0].set(clipOffsets[0] + clips[2], clips[0]);
				vecs[1].set(size.x - clipOffsets[1] - clips[3], clips[0]);
				vecs[2].set(size.x - clips[3], clipOffsets[1] + clips[0]);
				vecs[3].set(size.x - clips[3], size.y - clipOffsets[2] - clips[1]);
				vecs[4].set(size.x - clipOffsets[2] - clips[3], size.y - clips[1]);
				vecs[5].set(clipOffsets[3] + clips[2], size.y - clips[1]);
				vecs[6].set(clips[2], size.y - clipOffsets[3] - clips[1]);
				vecs[7].set(clips[2], clipOffsets[0] + clips[0]);
				float[] xns = new float[10];
				float[] yns = new float[10];
				int pointCount;

				for (pointCount = 0; pointCount < 8; pointCount++)
				{
					xns[pointCount] = tmpPos.x + vecs[pointCount].x;
					yns[pointCount] = tmpPos.y + vecs[pointCount].y;
				}

				SLRender3D.queueTriangleStripWithColor(xns, yns, pointCount, paint.init().packed);
				dataIndex = 0;
			}
			else
			{
				// Type 1 and 2 frames stretch the cell's inner part, minus 8 on every side, over
				// the frame's inside.
				datas[0].x = 8.0f;
				datas[0].y = 8.0f;
				datas[0].u = u + 8.0f;
				datas[0].v = v + 8.0f;
				datas[0].width = imageWidth - 2.0f*8.0f;
				datas[0].height = imageWidth - 2.0f*8.0f;
				datas[0].angle = size.x - 2.0f*8.0f;
				datas[0].depth = size.y - 2.0f*8.0f;
				dataIndex = 1;
			}

			SLVec2[] vecs = vecBuf;
			SLVec2[][][] vecs2 = vecGrid;
			// Each edge is a min and max point in piece 0; piece 1 starts at zero size and stays
			// empty unless a side edge is split.
			vecs[0].set(clipOffsets[0], 0.0f);
			vecs[1].set(size.x - clipOffsets[1], 8.0f);
			vecs[2].set(0.0f, 0.0f);
			vecs[3].set(0.0f, 0.0f);

			vecs[4].set(clipOffsets[3], size.y - 8.0f);
			vecs[5].set(size.x - clipOffsets[2], size.y);
			vecs[6].set(0.0f, 0.0f);
			vecs[7].set(0.0f, 0.0f);

			vecs[8].set(0.0f, clipOffsets[0]);
			vecs[9].set(8.0f, size.y - clipOffsets[3]);
			vecs[10].set(0.0f, 0.0f);
			vecs[11].set(0.0f, 0.0f);

			vecs[12].set(size.x - 8.0f, clipOffsets[1]);
			vecs[13].set(size.x, size.y - clipOffsets[2]);
			vecs[14].set(0.0f, 0.0f);
			vecs[15].set(0.0f, 0.0f);

			int index = 0;

			for (int i = 0; i < vecs2.length; ++i)
			{
				for (int j = 0; j < vecs2[i].length; ++j)
				{
					for (int k = 0; k < vecs2[i][j].length; ++k)
					{
						vecs2[i][j][k] = vecs[index++];
					}
				}
			}

			float width = imageWidth - 2.0f*8.0f;
			float height = imageWidth - 2.0f*8.0f;
			SLRect[] rects = rectBuf;
			rects[0].set(u + 8.0f, v, width, 8.0f);
			rects[1].set(u + 8.0f, v + imageWidth - 8.0f, width, 8.0f);
			rects[2].set(0.0f + u, v + 8.0f, 8.0f, height);
			rects[3].set(u + imageWidth - 8.0f, v + 8.0f, 8.0f, height);
			int[] edgeOrder = new int[]{2, 3, 0, 1};

			// edges, each split in two where the clip rect cuts a side edge
			for (int i = 0; i < 4; ++i)
			{
				int edge = edgeOrder[i];

				if (flagBits.hasBits(1 << edge))
				{
					continue;
				}

				// Only the side edges 2 and 3 are split when the cursor rect overlaps them: piece
				// 0 ends at the rect's top and piece 1 starts at its bottom. right and bottom act
				// as width and height.
				if (flagBits.hasBits(268435456) && clipRects[5].left < vecs2[edge][0][1].x &&
					clipRects[5].left + clipRects[5].right > vecs2[edge][0][0].x &&
					clipRects[5].top < vecs2[edge][0][1].y && clipRects[5].top + clipRects[5].bottom >
					vecs2[edge][0][0].y)
				{
					if (edge >= 2)
					{
						for (int j = 0; j < vecs2[edge][1].length; ++j)
						{
							vecs2[edge][1][j].set(vecs2[edge][0][j]);
						}

						vecs2[edge][0][1].y = clipRects[5].top;
						vecs2[edge][1][0].y = clipRects[5].top + clipRects[5].bottom;
					}
				}

				for (int j = 0; j < 2; ++j)
				{
					// Empty or inverted pieces are skipped, so an unsplit second piece is never
					// drawn.
					if (vecs2[edge][j][0].x >= vecs2[edge][j][1].x || vecs2[edge][j][0].y >= vecs2[edge][j][1].y)
					{
						continue;
					}

					width = vecs2[edge][j][1].x - vecs2[edge][j][0].x;
					height = vecs2[edge][j][1].y - vecs2[edge][j][0].y;
					datas[dataIndex].x = vecs2[edge][j][0].x;
					datas[dataIndex].y = vecs2[edge][j][0].y;
					datas[dataIndex].u = rects[edge].left;
					datas[dataIndex].v = rects[edge].top;
					datas[dataIndex].width = rects[edge].right;
					datas[dataIndex].height = rects[edge].bottom;
					datas[dataIndex].angle = width;
					datas[dataIndex].depth = height;
					++dataIndex;
				}
			}

			SLRender3D.resetScale();
			vecs = vecBuf;
			rects = rectBuf;
			rects[0].set(0.0f + u, v, 8.0f, 8.0f);
			rects[1].set(u + imageWidth - 8.0f, v, 8.0f, 8.0f);
			rects[2].set(u + imageWidth - 8.0f, v + imageWidth - 8.0f, 8.0f, 8.0f);
			rects[3].set(u + 0.0f, v + imageWidth - 8.0f, 8.0f, 8.0f);
			vecs[0].set(0.0f, 0.0f);
			vecs[1].set(size.x - 8.0f, 0.0f);
			vecs[2].set(size.x - 8.0f, size.y - 8.0f);
			vecs[3].set(0.0f, size.y - 8.0f);

			// corners, skipped where hidden or covered by the clip rect
			for (int i = 0; i < 4; ++i)
			{
				// A corner is skipped when its masked edge bits are set or when its 8x8 square
				// overlaps the cursor rect.
				if (edgeBits[i])
				{
					continue;
				}
				if (flagBits.hasBits(268435456) && clipRects[5].left < vecs[i].x + 8.0f &&
					clipRects[5].left + clipRects[5].right > vecs[i].x &&
					clipRects[5].top < vecs[i].y + 8.0f && clipRects[5].top +
					clipRects[5].bottom > vecs[i].y)
				{
					continue;
				}

				datas[dataIndex].x = vecs[i].x;
				datas[dataIndex].y = vecs[i].y;
				datas[dataIndex].u = rects[i].left;
				datas[dataIndex].v = rects[i].top;
				datas[dataIndex].width = rects[i].right;
				datas[dataIndex].height = rects[i].bottom;
				++dataIndex;
			}

			// Every queued entry takes the current tint as its alpha, and nothing is queued when
			// all pieces were skipped.
			if (dataIndex > 0)
			{
				for (int i = 0; i < dataIndex; ++i)
				{
					datas[i].color.setRgba(255, 255, 255, tint);
				}

				SLRender3D.queueBitmapBatch(bitmap, tmpPos.x, tmpPos.y, 0.0f, 0.0f, datas, dataIndex);
			}
		}
	}


	public void setFlipped(boolean status)
	{
		if (flipped != status)
		{
			flipped = status;
			flags.addBits(64);
		}
	}


	public boolean isFlipped()
	{
		return flipped;
	}


	/**
	 * setState and setMode both change only the page.
	 */
	public void setState(int pageNum)
	{
		setPage(pageNum);
	}


	public void setMode(int pageNum)
	{
		setPage(pageNum);
	}


	public void setColor(int bit, boolean status)
	{
		setPaintBit(bit, status);
	}


	public void setFrameColor(int bit, boolean status)
	{
		setPaintBit(bit, status);
	}


	public void setOpacity(int alpha)
	{
		setAlpha(alpha);
	}


	public boolean getStyle()
	{
		return isFlipped();
	}


	public void setStyle(boolean status)
	{
		setFlipped(status);
	}


	public void setFlags(int bit, boolean status)
	{
		setEdges(bit, status);
	}


	public void clearEdges()
	{
		invalidateFrame();
	}


	/**
	 * Unlike the two-argument form, this always reinitialises, resetting page, flip, paint and
	 * edges even when the image is the same.
	 */
	public void setImage(SLImage image)
	{
		init(image);
	}


	public void setImage(SLImage image, int type)
	{
		setImageType(image, type);
	}
}
