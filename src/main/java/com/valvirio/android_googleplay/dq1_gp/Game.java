/*
 * Hosts the game as a full-screen portrait Activity. onCreate checks storage through
 * DataFile.prepare and then either shows dialog 1000, whose OK button finishes the Activity, or
 * initializes sound. The GameLoop view is created only on the first window-focus change. Lifecycle
 * events are passed on to sound and the loop. When resuming behind the lock screen, the restart
 * waits for ACTION_USER_PRESENT through UnLockReceiver, which unregisters itself once it fires.
 */
package com.valvirio.android_googleplay.dq1_gp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class Game extends Activity {
	
    Context context;
    
	GameLoop loop = null; 

	private Handler handler = new Handler();

	/**
	 * Runs the task on the thread whose looper the handler was created with, which for this field
	 * initializer is the thread that constructed the Activity.
	 */
	public void PostRunnable(Runnable runner) {
		handler.post(runner);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// タイトルバーを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// アプリ起動時の方向を固定する
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// ステータスバー無しフル画面
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// データの準備ができるかどうかを判定する
		if(!DataFile.prepare(this)) {
			// できない時にはエラーを表示
			showDialog(1000);
		} else {
			// 音量調整用コントロールの初期化
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			Sound.initialize();
		}
    }

    // ダイアログの作成
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch(id) {
            case 1000: // Dialog ID
            	// ビルダーの作成
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("空き容量が不足しているため起動できません。");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.setCancelable(false); // 自動キャンセルを禁止
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
    	Sound.end();
    	try {
    		// unregisterReceiver throws IllegalArgumentException when the receiver is not
    		// registered, which is the case unless onResume found the screen locked and the unlock
    		// broadcast has not yet arrived.
    		unregisterReceiver(unlockReceiver);
    	} catch (IllegalArgumentException e) {
    		// 未登録の場合は何もしない
    	}
    	super.onDestroy();
    	// Thread.interrupted() clears the calling thread's interrupt flag; its result is ignored.
    	Thread.interrupted();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean	processed = false;

		// The back key is handed to the loop and reported as handled; every other key returns
		// false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// バックキーの入力をゲーム側へ渡す
			loop.onDraw();
			processed = true;
		}
		return processed;
	}

	// アプリが中断された際に呼び出されるアクティビティのライフサイクルメソッド
	@Override
	public void onPause() {
		// The loop stays null until the first focus change, hence the null checks here and in
		// onResume.
		if (loop != null) loop.onResume();
    	Sound.suspend();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// 自動ロックかどうか判定する
		KeyguardManager km = (KeyguardManager)this.getSystemService(KEYGUARD_SERVICE);
		// Behind a locked keyguard, sound and the loop are not restarted here; the receiver does
		// that once the user unlocks.
		if(km.inKeyguardRestrictedInputMode()) {
			// ロックを解除するとこの「ACTION_USER_PRESENT」が来る
			IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
			registerReceiver(unlockReceiver, filter);

		} else {
			// 自動ロックではない場合は各種サウンド再開
			Sound.resume();
			if (loop != null) loop.onDestroy();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		super.onWindowFocusChanged(hasFocus);
		// フォーカスが変わった時にアプリケーションを起動させる

		if(loop == null){

			// 画面サイズの区分がLarge以上かどうかを判定する
			boolean		isTablet = false;
			// Screen size classes below LARGE count as a phone and LARGE or above as a tablet; the
			// flag is passed to GameLoop.
			int layout = getApplicationContext().getResources().getConfiguration().screenLayout;
			if ((layout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
				Log.i("", "Phone");
				isTablet = false;
			} else {
				// それ以上の場合はTabletとする
				Log.i("", "Tablet");
				isTablet = true;
			}

			context = this;

			// ループの開始をする
			loop = new GameLoop(this, isTablet);

            loop.setZOrderOnTop(true);

			this.setContentView(loop.getLayout());

			// コンテントエリアの左上 Y 座標を取得する
			Rect rect = new Rect();
			Window window = this.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			// The title bar height is the content view's top minus the top of the visible frame;
			// it is only logged, with negatives shown as 0.
			int statusBarHeight = rect.top;
			int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
			int titleBarHeight = contentViewTop - statusBarHeight;
			Log.d("", "-------titleBarHeight -- " + (titleBarHeight >= 0 ? titleBarHeight : 0));
		}
	}

    /**
     * Created together with the Activity, so onResume, onDestroy and the receiver itself all
     * register and unregister the same instance.
     */
    UnLockReceiver unlockReceiver = new UnLockReceiver(this);

    class UnLockReceiver extends BroadcastReceiver {
    	final Game owner;

    	UnLockReceiver(Game game) {
    		owner = game;
    	}

		@Override
		public void onReceive(Context context, Intent intent) {
			// ロック解除時に再開させる
			Sound.resume();
			if (owner.loop != null) owner.loop.onDestroy();
			// Unregistering inside onReceive makes it fire only once; the next resume behind a
			// lock registers it again.
			owner.unregisterReceiver(owner.unlockReceiver);
		}
	}
}
