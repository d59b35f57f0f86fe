/*
 * Android activity that hosts the game view. It sets up a fullscreen portrait window, builds the
 * GameLoop on the first window focus after onCreate, makes it the content view, and then forwards
 * lifecycle events to it. Pause goes straight to GameLoop.pause, but resume waits for an unlock
 * broadcast while the lock screen is still up. Both finish and onDestroy tear the loop down, and
 * the back key goes to GameLoop.onSuspend instead of closing the activity.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class Game extends SLActivity
{
	/**
	 * Created while the activity is constructed, so posted runnables run on the thread that built
	 * the activity, normally the main thread.
	 */
	private Handler m_handler = new Handler();

	@Override
    public void PostRunnable(Runnable run) {
        m_handler.post(run);
    }

	@Override
	public void finish() {
		Log.d("Game", "--------------------finish");

		if(gameLoop!=null)
		{
			gameLoop.destroy();
			gameLoop=null;
			System.gc();
		}

		super.finish();
	}

	GameLoop gameLoop = null;
	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// ステータスバー非表示
		Window window = getWindow();
    	window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Defers view creation to onWindowFocusChanged, which clears this flag so the view is
		// built only once even when focus changes again.
		created = true;
	}
	boolean created = false;

	@Override
	public void onWindowFocusChanged(boolean hasfocus){
		Log.d("onWindowFocusChanged","onWindowFocusChanged");
		super.onWindowFocusChanged(hasfocus);
		
		if(created && gameLoop == null)
		{		
			created = false;
		
			// True on small and normal screens. The branches below invert it, so the value passed
			// to GameLoop is true only for large or larger layouts.
			boolean isTab = (getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
			if(isTab){
				Log.i("","Phone");
				isTab=false;
			}else
			{
				Log.i("","Tablet");
				isTab=true;
			}
			
			gameLoop = new GameLoop(this,isTab);
			context = this;

			gameLoop.setZOrderOnTop(true);
			setContentView(gameLoop.getContainer());

			Window window = getWindow();
			Rect rect = new Rect();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			int statusBarHeight = rect.top;
			int contentViewTop = 
				window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
			// タイトルバーの高さを取得
			int titleBarHeight= contentViewTop - statusBarHeight;

			// A negative difference is clamped to 0; both heights are only logged here.
			titleBarHeight= (titleBarHeight>=0)?titleBarHeight:0;
			
			Log.d("","-------statusBarHeight-- "+ statusBarHeight);
			Log.d("","-------titleBarHeight -- "+ titleBarHeight);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d("Game", "--------------------onDestroy");
		if(gameLoop!=null)
		{
			gameLoop.destroy();
			gameLoop=null;
			System.gc();
		}
		super.onDestroy();
		// Clears the calling thread's interrupted status.
		Thread.interrupted();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		boolean result = false;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK: // 戻るボタン

			// Back is consumed by returning true without calling super, so it never closes the
			// activity; every other key returns false.
			gameLoop.onSuspend(); // サスペンド寸前の処理

			result = true;
			break;

		default:
		}
		return result;
	}

	@Override
	public void onPause()
	{
		Log.d("Game", "--------------------onPause");
		if(gameLoop!=null)
		{
			gameLoop.pause();
		}
		// Drops a receiver left over from an onResume that found the screen locked, so the next
		// onResume does not register it a second time.
		if(unLockRegistered)
		{
			unregisterReceiver(UnLockReceiver);
			unLockRegistered = false;
		}
		super.onPause();
	}
	UnLockReceiver UnLockReceiver = new UnLockReceiver();
	boolean unLockRegistered = false;

	// 画面ロック解除時にゲームを再開する
	class UnLockReceiver extends BroadcastReceiver
	{
		@Override 
		public void onReceive(Context context, Intent intent)
		{ 
			if(Game.this.gameLoop!=null)
			{
				Game.this.gameLoop.resume();
			}
			// The receiver unregisters itself after the first unlock and clears the flag, so
			// onPause does not unregister it again.
			unregisterReceiver(Game.this.UnLockReceiver);
			Game.this.unLockRegistered = false;
		}
	}
	
	@Override
	public void onResume()
	{
		Log.d("Game","--------------------onResume");
		
		super.onResume();
		
		KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// While the lock screen restricts input, resuming waits until the user unlocks; otherwise
		// the loop resumes at once.
		if(mKeyguardManager.inKeyguardRestrictedInputMode())
		{
			IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
			registerReceiver(UnLockReceiver, filter);
			unLockRegistered = true;
		}
		else
		{
			if(gameLoop!=null){
			gameLoop.resume();
			}
		}
	}
}
