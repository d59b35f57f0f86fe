/*
 * Runs one frame each time onSuspend is called, under the view's lock. It reads input, updates the
 * game and sound, draws screens 0 to 2, draws the overlay, scene view and canvas on screen 3,
 * presents the frame and records its time. initCanvas connects GameMain to the touch panel, frame
 * counter, view size and scene view before initializing it. The released flag makes destroy take
 * effect only once. When the portal is requested, the loop launches it and then tears itself and
 * its activity down.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

class GameLoop extends SLGameView {
	private SLView sceneView;
	private GameMain gameMain;

	public GameLoop(Context activityContext, boolean tablet) {
		super(activityContext, tablet);
		setFocusable(true);
		requestFocus();
	}

	public void initCanvas() {
		sceneView = new SLView();
		super.initCanvas();
		gameMain = new GameMain();
		gameMain.setTouchPanel(touchPanel);
		touchPanel.setFrameScale(fps.getFrameScale());
		gameMain.setScreenSize((float) viewWidth, (float) viewHeight);
		gameMain.setView(sceneView);
		gameMain.setFpsCounter(fps);
		gameMain.initialize();
	}

	public void onSuspend() {
		// destroy is synchronized on the same object, so a frame and teardown never overlap; after
		// destroy gameMain is null and later calls return at once.
		synchronized (this) {
			if (gameMain == null)
				return;
			long currentTime = SLFunc.getTimeMillis();
			touchPanel.update();
			gameMain.updateInput();
			gameMain.updateGame();
			SLSound.update();
			gameMain.prepareFrame();
			SLRender3D.beginFrame();
			int dispIndex = 0;

			for (dispIndex = 0; dispIndex < 3; dispIndex++) {
				SLRender3D.selectScreen(dispIndex);
				SLRender3D.clearScreen(0);
				gameMain.drawScreen(dispIndex);
			}

			SLRender3D.flush();
			SLRender3D.resetProjection();
			SLRender3D.resetModelView();
			SLRender3D.setColor(255, 255, 255, 255);
			SLRender3D.selectScreen(3);
			gameMain.drawOverlay();
			SLRender3D.flush();
			SLRender3D.selectScreen(3);
			SLRender3D.setDepthTest(false);
			SLRender3D.setDepthWrite(false);
			SLRender3D.setColor(255, 255, 255, 255);
			sceneView.draw();
			SLRender3D.setColor(255, 255, 255, 255);
			gameMain.drawCanvas(canvas);
			SLRender3D.flush();
			SLRender3D.endFrame();
			SLRender3D.present();
			// The time covers the whole frame, from input through present, and feeds the frame
			// counter.
			int tickTime = (int)(SLFunc.getTimeMillis() - currentTime);
			fps.addFrameTime((long) tickTime);
			// Hand control back to the portal app when requested
			if (SLSystem.isPortalRequested()) {
				Context context = SLFunc.getContext();
				Intent intent = new Intent();
				intent.setClassName("com.valvirio.android_googleplay.dqportal_gp", "com.valvirio.android_googleplay.dqportal_gp.PortalActivity");
				intent.setFlags(268468224);
				try
				{
					// If the portal activity cannot be found, the frame just ends and the game
					// keeps running. Calling destroy here re-enters the lock this thread already
					// holds.
					context.startActivity(intent);
					Activity tempActivity = (Activity)SLFunc.getContext();

					destroy();
					tempActivity.finish();
				}
				catch (ActivityNotFoundException e) 
				{
					return;
				}
			}
		}
	}

	public synchronized void destroy() {
		// Game.finish calls destroy again after the portal path has run it, and this flag turns
		// that second call into a no-op.
		if (!released) {
			Activity activity = (Activity)SLFunc.getContext();
			shutdownRenderer();
			gameMain.release();
			gameMain = null;
			releaseEngine();
			released = true;
		}
	}

	public void onSurfaceReady()
	{
		if (touchPanel != null)
			touchPanel.pressKey(1);
	}

	public void pause()
	{
		super.pause();

		// Sound and game callbacks run only when isReady reports true.
		if (isReady()) {
			SLSound.pauseAll();
			gameMain.onPause();
		}
	}

	public void resume()
	{
		super.resume();

		if (isReady()) {
			SLSound.resumeAll();
			// Clearing the touch panel on resume drops input that was held before the pause.
			touchPanel.clear();
			gameMain.onResume();
		}
	}
}
