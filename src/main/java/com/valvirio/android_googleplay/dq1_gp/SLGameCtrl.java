package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

class SLGameCtrl extends SLObject {
	/* ==== Instance Variables ==== */
	protected SLFps fps = null;
	protected SLTouchPanel touchPanel = null;
	private float posX;
	private float posY;
	private SLView rootView = null;
	/**
	 * Three layers, filled in by setRootView.
	 */
	private SLView childViews[] = new SLView[3];
	/** The top layer, where popups go. */
	public SLView popupView;

	/* ==== Public Methods ==== */
	public void onSelect(int paramInt) {
	}

	/* ==== Public Methods ==== */
	public void onPrepare() {
	}

	/* ==== Public Methods ==== */
	public int getMode() {
		return 0;
	}

	/* ==== Public Methods ==== */
	@Override
	public void release() {
		// Does nothing until a root view is set.
		if (rootView != null) {
			rootView.flushPendingChildren();
		}
	}

	/* ==== Public Methods ==== */
	public void setScreenSize(float posX, float posY) {
		this.posX = posX;
		this.posY = posY;
	}

	/* ==== Public Methods ==== */
	public void drawCanvas(SLCanvas canvas) {
	}

	/* ==== Public Methods ==== */
	public void setFps(SLFps fps) {
		this.fps = fps;
	}

	/* ==== Package Methods ==== */
	void setTouchPanel(SLTouchPanel touchPanel) {
		this.touchPanel = touchPanel;
	}

	/* ==== Public Methods ==== */
	public boolean removeView(SLView param) {
	    // Returns whatever removeFromParent returns for the given view.
	    return param.removeFromParent();
	}

	/* ==== Public Methods ==== */
	public void drawScreen() {
	}

	/* ==== Public Methods ==== */
	public void onEnter() {
		// onEnter, onExit and attachTouch need setRootView first, or rootView is null.
		rootView.updateTree();
	}

	/* ==== Public Methods ==== */
	public void onExit() {
		rootView.update();
	}

	/* ==== Public Methods ==== */
	public void preUpdate() {
	    rootView.handleTouch(touchPanel, 0);
	}

	/* ==== Public Methods ==== */
	public final float getPosY() {
		return posY;
	}

	/* ==== Public Methods ==== */
	public void setView(SLView rootView) {
	    // Each layer copies the root's position and size at call time. The layers are added in
	    // index order, so layer 2 is added last.
	    for (int i = 0; i < 3; i++) {
	        final SLVec2 pos = rootView.getPosition();
	        final SLVec2 size = rootView.getSize();
	        final SLView view = new SLView(pos.x, pos.y, size.x, size.y);
	        childViews[i] = view;
	        rootView.addChild(view);
	    }
		this.rootView = rootView;
		this.popupView = childViews[2];
	}

	/* ==== Public Methods ==== */
	public boolean addView(int index, SLView view) {
	    // Adds the view to layer index, which must be 0..2.
	    return childViews[index].addChild(view);
	}

    public SLGameCtrl()
    {
    }

	/* ==== The frame and lifecycle calls of the game loop ==== */
	public void initializeGame() {
		onPrepare();
	}

	public void update() {
	}

	/** Each view's per-frame tick, then the transforms of the tree before drawing. */
	public void postUpdate() {
		onExit();
		onEnter();
	}

	public boolean attachCtrl(int index, SLView view) {
		return addView(index, view);
	}

	public boolean attachView(int index, SLView view) {
		return addView(index, view);
	}

	public boolean checkView(int index, SLView view) {
		return addView(index, view);
	}

	public void drawLayer(int layer) {
		onSelect(layer);
	}

	public void resume() {
		getMode();
	}
}
