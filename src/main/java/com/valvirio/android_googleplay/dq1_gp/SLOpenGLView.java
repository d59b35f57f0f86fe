package com.valvirio.android_googleplay.dq1_gp;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view's renderer: each frame drawn runs the controller's update.
 */
class SLOpenGLView implements GLSurfaceView.Renderer {
  private SLIGameViewCtrl	controller = null;
  private volatile boolean	surfaceReady = false;

  public SLOpenGLView(Context context, SLIGameViewCtrl controller) {
    this.controller = controller;
  }

  /**
   * Stays false until the GL surface is created.
   */
  public boolean isReady() { return surfaceReady; }

  @Override
  public void onDrawFrame(GL10 gl) {
    // Runs on the GL thread every frame.
    if(controller != null){
      controller.update();
    }
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
  }

  // Surface is ready, so set flag.
  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
    surfaceReady = true;
  }
}
