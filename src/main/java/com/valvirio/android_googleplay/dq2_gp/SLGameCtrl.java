/*
 * Owns the root view of a screen and three layer views placed under it, and passes run, stop and
 * removal requests on to the root. setRootView has to come first: it builds the layers from the
 * root's position and scale and adds them to the root. The later calls all use the root and the
 * layers. The touch panel and frame pacer are stored for the screen, and the lifecycle callbacks
 * do nothing here.
 */
package com.valvirio.android_googleplay.dq2_gp;

/** 画面の制御を行うGameCtrlクラスです。
 */
public class SLGameCtrl extends SLObject {

    public SLGameCtrl()
    {
    }

    public void bindTouchPanel()
    {
        // Needs both setRootView and setTouchPanel to have run.
        rootView.handleTouch(touchPanel, 0);
    }

	@Override
	public void reset()
    {
		if (rootView != null)
        {
			rootView.processRemovals();
        }
    }

	public final float getOffsetY()
    {
		return offsetY;
    }

	public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

	public int getDepth()
    {
		return 0;
    }

    public boolean hitChild(int index, SLView view)
    {
        // index must be 0..2, the number of layers in childViews.
        return childViews[index].addChild(view);
    }

	public void onSelect(int selected)
    {
    }

    public void onStart()
    {
    }

    public void onDraw(SLCanvas canvas)
    {
    }

    public void onEnd()
    {
    }

    public void setTouchPanel(SLTouchPanel touchPanel)
    {
        this.touchPanel = touchPanel;
    }

    public void runRoot()
    {
        rootView.process();
    }

    public void stopRoot()
    {
        rootView.updateChildren();
    }

	public void setRootView(SLView rootView)
    {
		for (int i = 0; i < childViews.length; ++i)
        {
            SLVec2 position = rootView.getPosition();
            SLVec2 scale = rootView.getScale();
            childViews[i] = new SLView(position.x, position.y, scale.x, scale.y);
			rootView.addChild(childViews[i]);
        }
		this.rootView = rootView;
    }

	public void setFps(SLFps fps)
    {
		this.fps = fps;
    }

	public boolean isViewActive(SLView view)
    {
		// Returns what removeFromParent reports and detaches the view while doing so.
		return view.removeFromParent();
    }


    private SLView rootView = null;
	private SLView[] childViews = new SLView[3];
    protected SLFps fps = null;
    public SLTouchPanel touchPanel = null;
    private float offsetX;
    private float offsetY;


}
