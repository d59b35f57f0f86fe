/*
 * Hosts the game. On the first window focus it builds a GameLoop, chosen as phone or tablet from
 * the screen layout, and makes it the content view. Pause and resume are passed to the loop, but a
 * resume while the keyguard is active is deferred to UnLockReceiver until the user unlocks. finish
 * and onDestroy both destroy the loop and drop it, and postTask runs work on the main thread's
 * queue.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

public class Game extends SLActivity
{
  Context activityContext;
  GameLoop gameLoop = null;
  boolean firstFocus = true;
  UnLockReceiver unlockReceiver = new UnLockReceiver(this);

  /**
   * Created during field setup, so the handler is bound to the thread that builds the activity.
   */
  private Handler handler = new Handler();

  public void finish()
  {
    if (this.gameLoop != null)
    {
      this.gameLoop.destroy();
      this.gameLoop = null;
      System.gc();
    }
    super.finish();
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(1);
    setRequestedOrientation(1);
    getWindow().addFlags(1024);
  }

  protected void onDestroy()
  {
    if (this.gameLoop != null)
    {
      this.gameLoop.destroy();
      this.gameLoop = null;
      System.gc();
    }
    try {
      unregisterReceiver(this.unlockReceiver);
    } catch (IllegalArgumentException e) {
      // not registered, or already unregistered by UnLockReceiver
    }
    super.onDestroy();
    Thread.interrupted();
  }

  public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    boolean isProcessed = false;

    switch (keyCode) {
    case 4:
      // Key code 4 is consumed and turned into a touch-panel key press. All other keys return
      // false, so the system handles them.
      this.gameLoop.onSurfaceReady();

      isProcessed = true;
      break;
    }

    return isProcessed;
  }

  public void onPause()
  {
    if (this.gameLoop != null) {
      this.gameLoop.pause();
    }
    super.onPause();
  }

  public void onResume()
  {
    super.onResume();
    KeyguardManager keyguardManager = (KeyguardManager)getSystemService("keyguard");

    // While the device is locked, the loop is not resumed here; the receiver resumes it when
    // USER_PRESENT arrives.
    if (keyguardManager.inKeyguardRestrictedInputMode())
    {
      IntentFilter filter = new IntentFilter("android.intent.action.USER_PRESENT");

      registerReceiver(this.unlockReceiver, filter);
    } else if (this.gameLoop != null)
      this.gameLoop.resume();
  }

  public void onWindowFocusChanged(boolean hasFocus)
  {
    Log.d("onWindowFocusChanged", "onWindowFocusChanged");
    super.onWindowFocusChanged(hasFocus);

    // The loop is built only once; later focus changes do nothing beyond logging.
    if (this.firstFocus)
    {
      // The low four bits of screenLayout are compared with 3 to pick the tablet layout.
      boolean is_tablet = (getApplicationContext().getResources().getConfiguration().screenLayout & 0xF) >= 3;

      if (!is_tablet) {
        Log.i("", "Phone");
        is_tablet = false;
      } else {
        Log.i("", "Tablet");
        is_tablet = true;
      }
      this.activityContext = this;
      this.gameLoop = new GameLoop(this, is_tablet);
      this.gameLoop.setZOrderOnTop(true);
      setContentView(this.gameLoop.getContainer());

      Rect rect = new Rect();
      Window window = getWindow();

      // Status bar and title bar heights are worked out only for logging; a negative title height
      // is clamped to 0.
      window.getDecorView().getWindowVisibleDisplayFrame(rect);
      int statusBarHeight = rect.top;
      int contentViewTop = window.findViewById(16908290).getTop();
      int titleBarHeight = contentViewTop - statusBarHeight;

      if (titleBarHeight < 0) {
        titleBarHeight = 0;
      }
      Log.d("", "-------statusBarHeight-- " + statusBarHeight);
      Log.d("", "-------titleBarHeight -- " + titleBarHeight);

      this.firstFocus = false;
    }
  }

  @Override
  public void postTask(Runnable runnable) {
    handler.post(runnable);
  }
}
