/*
 * A GLSurfaceView that is also its own Renderer: each drawn frame calls the controller's tick, and
 * surfaceReady records that a GL surface exists. The flag is volatile because onSurfaceCreated
 * writes it on the GL thread while isReady may read it from other threads.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class SLOpenGLView extends GLSurfaceView implements Renderer {
  private SLIGameViewCtrl	controller = null;
  private volatile boolean	surfaceReady = false;
  
  public SLOpenGLView(Context context, SLIGameViewCtrl controller) {
    super(context);
    this.controller = controller;
  }

  public boolean isReady() { return surfaceReady; }
	
  @Override
  public synchronized void finalize() {
    surfaceReady = false;
    controller = null;			
  }
	
  @Override
  public void onDrawFrame(GL10 gl) {
    // Once finalize clears the controller, frames draw nothing.
    if(controller != null){
      controller.tick();
    }
  }
	
  @Override
  public void onPause() {
    super.onPause();
  }
	
  @Override
  public void onResume() {
    super.onResume();
  }
	
  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    Log.d("", "onSurfaceChanged "+width+"/"+height);
  }
	
  // Surface is ready, so set flag.
  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
    surfaceReady = true;
  }
}
