/*
 * Connects the SLGameView callbacks to the singleton game. initGame hands the touch panel, frame
 * time, screen size, view and fps to Dq1.getInstance() and then initializes the game, and onUpdate
 * runs one frame. Each frame updates touch input, runs preUpdate, update and postUpdate, and draws
 * layers 0 to 2. It then draws the screen, view and canvas at depth 3, presents the frame and
 * records its duration in fps. onDraw feeds the back key to the touch panel, and onDestroy resets
 * input and resumes the game.
 */
package com.valvirio.android_googleplay.dq1_gp;

import android.content.Context;

class GameLoop extends SLGameView {

	private SLView					view;
	private GameMain				gameMain;

	public GameLoop(Context context, boolean isTablet) {
		super(context, isTablet);
		setFocusable(true);
		// Viewにフォーカスをリクエスト
		requestFocus();
	}

	@Override
	public void initGame() {

		view = new SLView();

		super.initGame();

		// ここからアプリごとの初期化
		gameMain = Dq1.getInstance();

		gameMain.setTouchPanel(touchPanel);

		touchPanel.setFrameTime(fps.getFrameTime());

		gameMain.setScreenSize((float) (width), (float) (height));

		gameMain.setView(view);
		gameMain.setFps(fps);

		// ゲームを初期化する
		gameMain.initializeGame();
	}

	@Override
	public void onUpdate() {
		// メインループ
		long startTime = SLFunc.currentTimeMillis();

		// タッチパネル、キーダウン処理の取得
		touchPanel.update();

		SLDebug.markStart();

		gameMain.preUpdate();

		gameMain.update();

		gameMain.postUpdate();

		int bufferCount = 3;
		SLRender3D.resetLayer();
		for(int layerIndex = 0; layerIndex < bufferCount; layerIndex++) {
			SLRender3D.setDepthLevel(layerIndex);
			SLRender3D.setOffsetX(0);
			gameMain.drawLayer(layerIndex);
		}

		SLRender3D.resetScale();
		SLRender3D.resetOffsets();

		SLRender3D.clearBits();
		SLRender3D.setPaintColor(255, 255, 255, 255);
		SLRender3D.setDepthLevel(3);
		gameMain.drawScreen();

		SLRender3D.resetScale();
		SLRender3D.setDepthLevel(3);
		SLRender3D.setBit16Enabled(false);
		SLRender3D.setBit32Enabled(false);
		SLRender3D.setPaintColor(255, 255, 255, 255);

		view.draw();
		gameMain.drawCanvas(canvas);

		SLRender3D.resetScale();
		SLRender3D.setPaintColor(255, 255, 255, 255);
		SLRender3D.releaseResources();

		SLDebug.recordFirst();
		
		// 画面表示
		SLRender3D.drawFrame();

		SLDebug.recordSecond();

		// fpsの計測
		int delay = (int) (SLFunc.currentTimeMillis() - startTime);
		// Frame time is measured from before the touch update to after drawFrame.
		fps.record(delay);
	}

	@Override
	public void onDraw() {

		// バックキーの入力をタッチパネルへ渡す
		if (touchPanel != null) {
			touchPanel.setKey(1);
		}
	}

	@Override
	public void onResume() {
		if(!this.isInitialized()) {
		}
	}

	@Override
	public void onDestroy() {
		// Both calls use the touch panel and game set up by initGame, hence the isInitialized
		// check.
		if(this.isInitialized()) {
			touchPanel.reset();
			gameMain.resume();
		}
	}
}
