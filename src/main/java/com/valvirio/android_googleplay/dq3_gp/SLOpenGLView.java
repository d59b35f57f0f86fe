/*
 * GLSurfaceView renderer that links GL callbacks to an SLIGameViewCtrl. onSurfaceCreated raises
 * the ready flag that SLGameView.run polls. onDrawFrame forwards each frame to controller.update.
 * finalize, called directly by SLGameView.shutdownRenderer, clears both the flag and the
 * controller, so later frames do nothing.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class SLOpenGLView extends GLSurfaceView implements GLSurfaceView.Renderer {

    private SLIGameViewCtrl controller = null;
    private volatile boolean surfaceReady = false;
    
    public SLOpenGLView( Context context, SLIGameViewCtrl c ){
        super(context);
        controller = c ;
    }
    
    public boolean isSurfaceReady(){
        return surfaceReady;
    }
    @Override
    public synchronized void finalize(){
        surfaceReady = false;
        controller = null;
    }
    
    @Override
    public void onDrawFrame(GL10 gl) {
        // The null check lets frames that arrive after finalize pass without touching a released
        // engine.
        if( controller != null )
            controller.update();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }
    
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        String id = "";
        Log.d(id,"onSurfaceChanged " + width + "/" + height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        surfaceReady = true;    
    }
}
