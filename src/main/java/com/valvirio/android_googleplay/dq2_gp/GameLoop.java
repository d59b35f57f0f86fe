/*
 * Game view that drives one Dq2 game instance frame by frame. onInit wires the game to the touch
 * controller, screen size, a drawing view and the fps counter, then starts it. Each onFrame runs
 * logic, sound and a 3D-then-2D render pass and reports the frame time. pause and resume gate
 * onFrame through paused2, and destroy shares the view's monitor with onFrame and releases the
 * game and engine once. An exit request seen at the end of a frame destroys the view and finishes
 * the hosting activity.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.app.Activity;
import android.content.Context;

class GameLoop extends SLGameView
{
	/**
	 * Set by pause and cleared by resume. While it is true, onFrame returns before any work, so
	 * the game freezes without being torn down.
	 */
	public boolean paused2 = false;
	
	public GameLoop (Context context,boolean isTab)
	{
		super (context,isTab);
		this.setFocusable( true );
		this.requestFocus();
	}

	//---------------------------------------------------------------
	// 初期化
	//---------------------------------------------------------------
	private SLView view;
	
	@Override public void onInit()
	{
		// A new SLView on each init; the game draws through it and onFrame renders it every frame.
		view=new SLView();
		
		super.onInit();

		gameMain = Dq2.getInstance();

		// ゲームメインに SLTouchControllerを渡す
		gameMain.setTouchController(touchPanel);

		touchPanel.setFrameRate( fps.getTargetFrameRate() );

		// ゲームメインに画面サイズを渡す
		gameMain.setScreenSize( (float)width, (float)height );

		// ゲームメインにグラフィックハンドラを渡す
		gameMain.setView(view);
		
		// ゲームメインにフレームレートカウンタを渡す
		gameMain.setFpsCounter(fps);

		gameMain.start();
	}

	//---------------------------------------------------------------
	// フレーム処理
	//---------------------------------------------------------------
	@Override public void onFrame()
	{
		// Frame work runs under this view's monitor, the same one destroy holds.
		synchronized (this) {
			// gameMain is null after destroy, so frames that arrive after teardown do nothing.
			if(gameMain==null){return;}
			
			// サスペンドしているか？
			if(paused2)
			{
				return;
			}

			long frameStartTime = SLFunc.currentTimeMillis();

			// フリック情報更新
			touchPanel.updateFlick();

			//------------------------
			// ロジック処理
			//------------------------

			gameMain.preUpdate();

			gameMain.update();

			// サウンド更新
			SLSound.updateChannels();
			
			gameMain.postUpdate();

			//-------------------------
			// 描画処理
			//-------------------------

			// 3D描画開始
			SLRender3D.begin3D();
			// 3D layers 0 to 2 are drawn in order, each with mode 0, before a single flush; the 2D
			// pass then uses layer 3.
			for(int a=0;a<3;a++)
			{
				SLRender3D.setLayer(a);
				SLRender3D.setMode(0);
				gameMain.draw3D(a);
			}
			SLRender3D.flush();

			// 2D描画開始
			SLRender3D.begin2D();
			SLRender3D.setup2D();

			// OPコントロール
			SLRender3D.setColor(0xff, 0xff, 0xff, 0xff);

			SLRender3D.setLayer(3);

			// BGの描画
			gameMain.drawBackground();
			// The background is flushed on its own before depth test and culling are turned off
			// for the view and the text.
			SLRender3D.flush();

			SLRender3D.setLayer(3);
			SLRender3D.setDepthTest(false);
			SLRender3D.setCulling(false);
			SLRender3D.setColor(0xff, 0xff, 0xff, 0xff);

			// View
			
			view.draw();
			

			SLRender3D.setColor(0xff, 0xff, 0xff, 0xff);

			// 文字の描画
			gameMain.drawText(canvas);

			// フレームレート描画
			if(APP.getConfig().flags[3] != 0)
			{
				// Drawn only when config flag index 3 is nonzero, at the top-left corner.
				float fps = this.fps.getCurrentFps();
				SLDraw.setPaintRgb(255,255,255);
				SLDraw.drawText( canvas, ""+fps, 0, 0 );
			}

			// 2D描画終了
			SLRender3D.flush();
			
			SLRender3D.end();

			SLRender3D.present();

			// Elapsed milliseconds of logic plus rendering; for example, a start of 1000 and a
			// current time of 1012 gives 12.
			int nFrameTime = (int)( SLFunc.currentTimeMillis() - frameStartTime );

			// fpsカウンターに１フレームの実処理時間を伝える
			fps.addFrameTime(nFrameTime);

			// 終了確認
			if(SLSystem.isExitRequested()==true)
			{
				Activity a = (Activity)SLFunc.getContext();

				// 描画の終了に際しすべてのGL関連の終了処理をおこなう

				destroy();

				// destroy was entered again under the monitor this thread already holds, because
				// Java monitors are reentrant. Later destroy calls from the activity are no-ops
				// through the destroyed flag.
				a.finish();
			}
		}
	}
	//---------------------------------------------------------------
	// ゲームメインインスタンス
	//---------------------------------------------------------------
	private GameMain gameMain;

	//---------------------------------------------------------------
	// 終了処理
	//---------------------------------------------------------------
	@Override synchronized public void destroy()
	{
		// Guards against repeated calls, for example from the exit path in onFrame followed by the
		// activity's finish or onDestroy.
		if( destroyed == false ) {
			Activity a = (Activity)SLFunc.getContext();

			destroyGL();

			// ゲームメインインスタンス解放
			gameMain.release();
			// Nulling gameMain is what makes later onFrame calls return early.
			gameMain = null;

			// エンジン解放する
			releaseEngine();

			destroyed = true;
		}
	}

	//---------------------------------------------------------------
	// サスペンドに入る瞬間に呼ばれる
	//---------------------------------------------------------------
	@Override public void onSuspend()
	{
		if(touchPanel != null)
		{
			// Called from the activity's back-key handler; only the pad state changes here.
			touchPanel.setPadState(1);
		}
	}

	//---------------------------------------------------------------
	// サスペンド処理
	//---------------------------------------------------------------
	@Override public void pause()
	{
		// Ignored until the view reports that it is initialized; after that, onFrame skips frames
		// and sound is suspended.
		if(isInitialized())
		{
			paused2 = true;

			SLSound.suspend();
		}
	}

	//---------------------------------------------------------------
	// サスペンド解除
	//---------------------------------------------------------------
	@Override public void resume()
	{
		if(isInitialized())
		{
			paused2 = false;

			SLSound.resume();

			// Touch input is cleared before the game itself resumes.
			touchPanel.clearInput();
			gameMain.resume();
		}
	}
}
