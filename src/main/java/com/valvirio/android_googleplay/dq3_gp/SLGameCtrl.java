/*
 * Base game controller: it owns a root view with three layer views of the same size placed under
 * it, and forwards touch handling, ticking and tree updates to the root. The other hooks are
 * empty, for subclasses to override. setRootView must be called before handleTouch, tickView,
 * updateView or addToLayer.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLGameCtrl extends SLObject {
	private float originX;
	private float originY;
	private SLView[] layerViews = new SLView[3];
	public SLTouchPanel touchPanel = null;
	private SLView rootView = null;
	protected SLFps fps = null;

	public SLGameCtrl() {
	}

	@Override
	public void reset() {
		// Only the root's children are flushed; fps, the touch panel and the origin are kept.
		if( rootView != null ) {
			rootView.flushChildren();
		}
	}

	public void onEvent( int event ) {}

	public void onDraw( SLCanvas dst ) {}

	public void setFps( SLFps fps ) {
		this.fps = fps;
	}

	public void setTouchPanel( SLTouchPanel panel ) {
		touchPanel = panel;
	}

	public void setRootView( SLView view ) {
		// Each layer copies the root's local position and size. Calling this again adds three more
		// children to the new view and replaces the stored layers.
		for( int i = 0; i < layerViews.length; i++ ) {
			SLVec2 pos = view.getLocalPosition();
			SLVec2 window = view.getSize();
			SLView child = new SLView(pos.x, pos.y,
					window.x, window.y);
			layerViews[i] = child;
			view.addChild(child);
		}

		rootView = view;
	}

	/**
	 * index must be 0, 1 or 2; returns whatever addChild reports.
	 */
	public boolean addToLayer(int index, SLView view) {
		return( layerViews[index].addChild(view) );
	}

	public void handleTouch() {
		rootView.handleTouch(touchPanel, 0);
	}

	public void tickView() {
		rootView.tick();
	}

	public void updateView() {
		rootView.updateTree();
	}

	public void onResume() {}

	public void onPause() {}

	public void onLoad() {}

	public int getMode() {
		return 0;
	}

	public final float getOriginX() {
		return originX;
	}

	public final float getOriginY() {
		return originY;
	}

	public void setOrigin(float x, float y) {
		originX = x;
		originY = y;
	}

}
