/*
 * Builds the game's layered view and drives its frame loop. The constructor derives a 320-wide
 * logical screen from the display and stacks this SurfaceView, a GLSurfaceView drawn by
 * SLOpenGLView, and an SLTouchPanel in one FrameLayout. It then starts a thread running run().
 * That thread idles until the window has had focus, the GL surface exists and the view is not
 * paused, and after that it keeps requesting renders. Each rendered frame calls update() on the GL
 * thread, and the first such call after focus runs initEngine and creates the canvas. destroy
 * detaches the renderer, releases the engine and ends the loop.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class SLGameView extends SurfaceView
    implements SLIGameViewCtrl, Runnable
{
    private FrameLayout container = null;
    private Paint paint = null;
    
    protected SLFps fps = null;
    protected SLTouchPanel touchPanel = null;
    protected Thread gameThread;
    protected volatile boolean released;
    
    protected final int logicalWidth = 320;
    protected final int logicalHeight = 420;
    protected int viewWidth = logicalWidth;
    protected int viewHeight = logicalHeight;
    protected float scale = 1.0f;
    private SLCutPos cutPos = new SLCutPos(0,0,logicalWidth,logicalHeight);
    private SLColor clearColor = new SLColor(255,255,255);

    private Matrix matrix = new Matrix();
    private Bitmap bitmap = null;
    protected SLCanvas canvas = null;

    // OpenGL
    private GLSurfaceView glView = null ;
    private SLOpenGLView   renderer = null;
    private Display display = null;
    
    private volatile boolean paused = false;
    private volatile boolean waitingFocus = true;
    private volatile boolean needsInit = true;

    protected SLBitmap emptyBitmap = new SLBitmap();

    
    public SLGameView(Context context, boolean isDecorFrame ) {
        super(context);

        // GL initialize
        display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        FrameLayout.LayoutParams glParams = null ;
        
        SLFunc.setContext( context );

        // Without the decor frame the full display size is used; with it, the height comes from
        // the window's visible display frame instead.
        if (!isDecorFrame)
        {

            viewWidth = display.getWidth();
            viewHeight = display.getHeight();
            
            int resultWidth = viewWidth;
            int resultHeight = viewHeight;
           
            // The width is fixed at 320 logical units and the height follows the aspect ratio: a
            // 1080x1920 display gives scale 3.375 and viewHeight (int)(1920/3.375) = 568.
            scale = viewWidth / (float)logicalWidth;
            
            viewWidth = logicalWidth;
            viewHeight = (int)( resultHeight / scale );
            // The logical height is capped at 570, so a 720x1600 display (scale 2.25, raw height
            // 711) ends up at 570.
            if( viewHeight > 570 ){
                viewHeight = 570;
            }
           
            // The renderer's base size is published here, before initEngine runs later on the GL
            // thread.
            SLRender3D.baseWidth = viewWidth;
            SLRender3D.baseHeight = viewHeight;
               
            container = new FrameLayout(context);
            container.addView(this);
        
            // Set position
            glParams  = new FrameLayout.LayoutParams(resultWidth, resultHeight);
            // resultWidth and resultHeight equal the display size, so both margins come to zero
            // and the GL and touch layers cover the whole display.
            glParams.setMargins((display.getWidth() - resultWidth ) / 2, ( display.getHeight() - resultHeight ), 0, 0);

        }else{

            viewWidth = display.getWidth();
            viewHeight = display.getHeight();
            
            //実際の描画サイズ取得
            Rect rect = new Rect();
            ((SLActivity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // contentTop holds the bottom edge of the visible frame and is used as the layer
            // height; contentLeft holds the visible width.
            int contentTop = rect.bottom;
            int contentLeft = rect.right - rect.left;
            Log.d("diplay", "window width: "+ contentLeft +" height: "+ contentTop);

            int statusBarHeight = display.getHeight() - viewHeight;
            
            scale = viewWidth / (float)logicalWidth;
            viewWidth = logicalWidth;
            // Same scaling as the other branch, but the visible-frame height is divided by the
            // scale.
            viewHeight = (int)( contentTop / scale );
            if( viewHeight > 570 ){
                viewHeight = 570;
            }
           
            SLRender3D.baseWidth = viewWidth;
            SLRender3D.baseHeight = viewHeight;
            
            container = new FrameLayout(context);
            container.addView(this);
        
            // Set position
            glParams  = new FrameLayout.LayoutParams(contentLeft, contentTop);
            // Both margin expressions evaluate to zero.
            glParams.setMargins((contentLeft - contentLeft) / 2, contentTop - contentTop, 0, 0);

        }
        
        glView = new GLSurfaceView(context);
        // Requests an OpenGL ES 2.0 context with 8-bit RGBA, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        glView.setEGLContextClientVersion(2);
        glView.setEGLConfigChooser(8 , 8, 8, 8, 16, 8);
        
        renderer = new SLOpenGLView(context, (SLIGameViewCtrl) this);
        glView.setRenderer(renderer);
        // With RENDERMODE_WHEN_DIRTY, frames are drawn only when requestRender is called, and
        // run() is the only caller of it here.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        container.addView( glView, glParams );

        // Touch input layer
        touchPanel = new SLTouchPanel(context);
        // The touch panel is added last with the same layout, so the FrameLayout stacks it above
        // the GL layer.
        container.addView(touchPanel, glParams);

        paused = false;
        
        gameThread = new Thread(this);
        // The thread starts at once but only sleeps in 100 ms steps until focus and the GL surface
        // arrive.
        gameThread.start();
    }
    
    /**
     * Reached from update() on the GL thread, so engine setup happens where the GL context is
     * current.
     */
    public void initCanvas(){
        initEngine();
        canvas = new SLCanvas();
    }
    
    public void onSuspend(){
    }
    
    /**
     * The renderer is detached first so no further update() calls reach a released engine; setting
     * released last lets run() leave its loop.
     */
    public synchronized void destroy() {
        shutdownRenderer();
        releaseEngine();
        released = true;
    }
    
    public void onSurfaceReady() {
    }
    
    public void pause() {
        paused = true;
    }
    
    public void resume() {
        paused = false;
    }
    
    public ViewGroup getContainer(){
        return container;
    }

    /**
     * Becomes true only after update() has completed initCanvas once.
     */
    public boolean isReady(){
        return !needsInit;
    }
    
    
    /**
     * Resets the pause and release flags, initializes the static subsystems, and then pushes the
     * scale and logical screen size into them.
     */
    public final boolean initEngine(){
        paused = false;
        released = false;
        
        SLFunc.init();
        SLSystem.init();
        SLFile.init();
        SLFont.init();
        SLDraw.init();
        SLSound.init();
        SLRender3D.initialize();
        SLFunc.setScale(scale);

        SLRender3D.screenHeight = viewHeight;
        SLRender3D.screenWidth  = viewWidth;
        SLRender3D.viewScale = scale;

        DisplayMetrics dMetrics = new DisplayMetrics();
        display.getMetrics(dMetrics);
        // For example, scale 3.375 on a 480 dpi display gives 326 * 3.375 / 960 ≈ 1.146.
        SLFunc.setDensityRatio((float)(326.0f * scale)/(dMetrics.densityDpi*2));
        SLRender3D.setTextureScale(scale);
        touchPanel.setTouchScale(scale);
        
        paint = new Paint();
        paint.setAntiAlias(true);

        boolean success = ( ( paint != null) ? true : false );

        // fps is created here, and run() calls fps.tick only once needsInit is false, which
        // happens only after this method has run.
        fps = new SLFps(30);
        SLFunc.setFps(fps);

        return success;
    }
    
    public final void releaseEngine(){
        paint = null;
        SLFile.release();
        SLSound.terminate();
        SLRender3D.dispose();
        SLFunc.setContext((Context) null);
    }

    /**
     * Calls the renderer's finalize directly; this clears its controller so onDrawFrame stops
     * calling update(), and isSurfaceReady turns false.
     */
    public synchronized void shutdownRenderer() {
        renderer.finalize();
    }

    //したものはSurfaceViewの画面の更新処理を書くのに使う
    @Override
    public void update() {
        // Does nothing until the window has had focus. The first call after that initializes, and
        // every later call goes to the onSuspend hook, which is empty here.
        if ( !waitingFocus ) {
            if( needsInit ) {
                initCanvas();
                needsInit = false;
            }else {
                 onSuspend();
            }
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // waitingFocus is cleared on the first focus change whether hasFocus is true or false, and
        // it is never set again.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        if ( waitingFocus )
        {
            waitingFocus = false;
        }
        super.onWindowFocusChanged(hasFocus);
    }
    
    @Override
    public final void run() {
        // Runs until destroy sets released; the volatile flags are read fresh on each pass.
        while(!released) {
            // Waits in 100 ms sleeps while paused, before focus, or before onSurfaceCreated has
            // fired.
            if ( paused || waitingFocus || !renderer.isSurfaceReady() ) {
                 try {
                     Thread.sleep(100);
                 } catch (Exception e) {
                 }
            } else {
                // Before initialization a render is requested without ticking fps, because fps
                // does not exist until update() has run initEngine.
                if( needsInit ) {
                    glView.requestRender();
                    
                } else {
                    fps.tick();

                    glView.requestRender();
                }
            }
        }        
    }
}
