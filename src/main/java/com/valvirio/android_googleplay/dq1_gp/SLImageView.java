/*
 * A view that draws a source rectangle of an SLBitmap through SLRender3D. The rectangle is
 * sourceOffset and sourceSize, and setting the size also sets the view size, so the image draws
 * one to one. setGrid and setFrame derive the rectangle from one cell of a grid of equal cells.
 * Drawing happens in onLayout, which moves the origin for mirrored views.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws the source rectangle (sourceOffset, sourceSize) of a bitmap and can step through grid frames.
 */
class SLImageView extends SLView {
	/* ==== Instance Variables ==== */
	protected SLBitmap bitmap;
	/**
	 * Alpha copied from the paint by setAlpha and passed to SLRender3D when drawing.
	 */
	protected int colorIndex;
	protected int columns;
	/**
	 * -1 until setFrame picks a grid cell.
	 */
	protected int frameIndex;
	protected RectF boundsF;
	protected Rect bounds2;
	protected int rows;
	protected SLVec2 sourceOffset;
	protected SLVec2 sourceSize;

	/* ==== Constructors ==== */
	public SLImageView() {
		sourceOffset = new SLVec2();
		sourceSize = new SLVec2();
		bounds2 = new Rect();
		boundsF = new RectF();
		initDefaults();
	}

	/* ==== Constructors ==== */
	public SLImageView(SLBitmap bitmap) {
		sourceOffset = new SLVec2();
		sourceSize = new SLVec2();
		bounds2 = new Rect();
		boundsF = new RectF();
		initDefaults();
		setBitmap(bitmap);
	}

	/* ==== Constructors ==== */
	public SLImageView(SLBitmap bitmap, float posX, float posY, float sizeX, float sizeY) {
		sourceOffset = new SLVec2();
		sourceSize = new SLVec2();
		bounds2 = new Rect();
		boundsF = new RectF();
		initDefaults();
		setBitmapRegion(bitmap, posX, posY, sizeX, sizeY);
	}

	/* ==== Private Methods ==== */
	private void initDefaults() {
		sourceOffset.set(0.0f, 0.0f);
		sourceSize.set(1.0f, 1.0f);
		bitmap = null;
		flags.setFlag(128);
		setAlpha(0xff);
		columns = 1;
		rows = 1;
		frameIndex = -1;
	}

	/* ==== Public Methods ==== */
	public void setPositionAndSize(float posX, float posY, float sizeX, float sizeY) {
		// Sets the source rectangle in the bitmap, not the view's position; the size also becomes
		// the view's size.
		setSourceOffset(posX, posY);
		setSourceSize(sizeX, sizeY);
	}

	/* ==== Public Methods ==== */
	public void setGrid(int columns, int rows, int frameIndex) {
		this.columns = columns;
		this.rows = rows;
		setFrame(frameIndex);
	}

	/* ==== Public Methods ==== */
	public void setBitmap(SLBitmap bitmap) {
		if (bitmap != null) {
			// Uses the whole bitmap as the source rectangle; a null bitmap leaves the view
			// unchanged.
			setBitmapRegion(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
	}

	/* ==== Public Methods ==== */
	public void setBitmapRegion(SLBitmap bitmap, float posX, float posY, float sizeX, float sizeY) {
		setPositionAndSize(posX, posY, sizeX, sizeY);
		this.bitmap = bitmap;
	}

	/* ==== Public Methods ==== */
	@Override
	public void onLayout(float x, float y) {
		if (bitmap != null) {
			float y2;
			float x2 = x;
			// From here x holds the y argument; x2 and y2 are the draw position.
			x = y;
			// shift the origin when the image is mirrored
			if (worldSize.x < 0.0f) {
				// E.g. size.x 32 and worldSize.x -1 move the draw origin 32 units left.
				x2 += size.x * worldSize.x;
			}
			y2 = x;
			if (worldSize.y < 0.0f) {
				y2 = x + (size.y * worldSize.y);
			}
			SLRender3D.setPaintColor(0xff, 0xff, 0xff, colorIndex);
			SLRender3D.setScaleAndRotation(worldSize.x, worldSize.y, rotation);
			SLRender3D.drawBitmapRect(bitmap, x2, y2, sourceOffset.x, sourceOffset.y, size.x, size.y);
		}
	}

	/* ==== Public Methods ==== */
	public void setFrame(int frameIndex) {
		// Cells are numbered row by row: a 128 x 64 bitmap with 4 columns and 2 rows puts frame 5
		// at column 1, row 1, giving source offset (32, 32) and size (32, 32). Needs a bitmap.
		this.frameIndex = frameIndex;
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		float width2 = width / columns;
		float height2 = height / rows;
		setPositionAndSize(width * (this.frameIndex % columns) / columns, height * (this.frameIndex / columns) / rows, width2, height2);
	}

	/* ==== Public Methods ==== */
	public void setSourceOffset(float x, float y) {
		// Flags 32 and 64 are raised only when the offset actually changes.
		if (x != sourceOffset.x || y != sourceOffset.y) {
			sourceOffset.set(x, y);
			flags.setFlag(32);
			flags.setFlag(64);
		}
	}

	/* ==== Public Methods ==== */
	@Override
	public void setAlpha(int alpha) {
		super.setAlpha(alpha);
		colorIndex = paint.getColor().alpha;
	}

	/* ==== Public Methods ==== */
	public void setSourceSize(float x, float y) {
		sourceSize.set(x, y);
		setSize(x, y);
	}

	/* ==== Public Methods ==== */
	public int getFrameIndex() {
		return frameIndex;
	}

	/* ==== Public Methods ==== */
	@Override
	public void updateTransform() {
		super.updateTransform();
		// bounds2 is the integer source rectangle and boundsF the same size at the origin; offset
		// (32, 32) and size (32, 32) give bounds2 left 32, top 32, right 64, bottom 64 and boundsF
		// (0, 0, 32, 32).
		bounds2.top = (int) sourceOffset.y;
		bounds2.left = (int) sourceOffset.x;
		bounds2.bottom = (int) (bounds2.top + sourceSize.y);
		bounds2.right = (int) (bounds2.left + sourceSize.x);
		boundsF.left = 0.0f;
		boundsF.right = sourceSize.x;
		boundsF.top = 0.0f;
		boundsF.bottom = sourceSize.y;
	}

	/* The names the screens call these under. */
	public void setRegion(float posX, float posY, float sizeX, float sizeY) {
		setPositionAndSize(posX, posY, sizeX, sizeY);
	}

	public void setImage(SLBitmap bitmap) {
		setBitmap(bitmap);
	}

	public void setImage(SLBitmap bitmap, float posX, float posY, float sizeX, float sizeY) {
		setBitmapRegion(bitmap, posX, posY, sizeX, sizeY);
	}

	public void setFrameIndex(int frameIndex) {
		setFrame(frameIndex);
	}

	public void setAlign(int alignment) {
		setAlignment(alignment);
	}

	public void setAnchor(int alignment) {
		setAlignment(alignment);
	}

	/** Anchors the image at its centre. */
	public void centerOrigin() {
		clearAlignment();
	}

	public void setSourceRect(float posX, float posY, float sizeX, float sizeY) {
		setPositionAndSize(posX, posY, sizeX, sizeY);
	}
}
