/*
 * Sets up the game surface: it uses a logical screen 320 units wide, scales that to the display,
 * stacks an OpenGL ES 2 view and a touch panel in a FrameLayout, and starts a thread that drives
 * rendering. The thread waits until the window has had focus, the GL view reports ready and the
 * view is not paused, then requests renders. The first tick after focus runs onInit, which starts
 * every engine subsystem, and later ticks run onFrame. After init, each render request is paced by
 * a 30 fps SLFps. destroy tears down GL and the engine and ends the thread.
 */
package com.valvirio.android_googleplay.dq2_gp;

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
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class SLGameView extends SurfaceView implements SLIGameViewCtrl, Runnable {

    /** コンストラクタ。ここで初期化処理を行います。 */
    public SLGameView(Context context, boolean isPotrate) {
        super(context);

        // ウィンドウの解像度を取得
        display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // コンテキストを設定
        SLFunc.setContext(context);

        FrameLayout.LayoutParams layoutAllParams;

        // The non-portrait branch uses the full display height; the portrait branch uses the
        // bottom of the visible window frame.
        if ( !isPotrate ) {
            // 縦横比を維持したまま設計解像度とウィンドウの幅を一致させて
            // ゲーム描画領域の拡大・縮小率を算出
            width = display.getWidth();
            height = display.getHeight();
            int currentWidth = width;
            int currentHeight = height;
            // Example: a 1080x1920 display gives scale 3.375 and a height of 1920/3.375, truncated
            // to 568; a 1080x2340 display would give 693, which is cut to 570.
            scale = width / (float) designWidth;
            width = designWidth;
            height = (int) (currentHeight / scale);

            if (height > 570){
                height = 570;
            }

            SLRender3D.viewWidth = width;
            SLRender3D.viewHeight = height;

            // SurfaceViewのコンテナとなるFrameLayoutを作成
            container = new FrameLayout(context);

            container.addView(this);

            // SLGameView、及び関連クラス用のLayoutParamsを作成する
            layoutAllParams = new FrameLayout.LayoutParams(
                    currentWidth,
                    currentHeight);

            // 縦横比を維持したまま横幅を基準に表示範囲を決定
            layoutAllParams.setMargins(
                    (display.getWidth() - currentWidth) / 2,
                    (display.getHeight() - currentHeight),
                    0,
                    0);
        }
        else
        {
            width = display.getWidth();
            height = display.getHeight();

            Rect rectgle= new Rect();
            Window window= ((SLActivity) context).getWindow();

            // The visible frame leaves out system decorations, so the height follows what the
            // window can actually show.
            window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
            int visibleBottom= rectgle.bottom;
            int visibleWidth= rectgle.right - rectgle.left;

            Log.d("diplay","window width: " + visibleWidth + " height: " + visibleBottom);

            int heightMargin = display.getHeight() - height;

            scale = width / (float)designWidth;
            width = designWidth;
            height = (int) (visibleBottom / scale);

            if( height > 570 )
                height = 570;

            SLRender3D.viewWidth = width;
            SLRender3D.viewHeight = height;

            // SurfaceViewのコンテナとなるFrameLayoutを作成
            container = new FrameLayout(context);

            container.addView(this);

            // SLGameView、及び関連クラス用のLayoutParamsを作成する
            layoutAllParams = new FrameLayout.LayoutParams(
                    visibleWidth,
                    visibleBottom);

            // Both margins work out to zero, so the GL view and the touch panel start at the
            // container's corner.
            layoutAllParams.setMargins(
                    (visibleWidth - visibleWidth) / 2,
                    (visibleBottom - visibleBottom),
                    0,
                    0);
        }

        // OpenGLのセットアップ
        // OpenGLでの描画を担当するGLSurfaceViewの配置
        glView = new GLSurfaceView(context);
        // OpenGL ES 2 with 8-bit RGBA, a 16-bit depth buffer and an 8-bit stencil buffer.
        glView.setEGLContextClientVersion(2);
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        openGLView = new SLOpenGLView(context,this);
        glView.setRenderer(openGLView);
        // Frames are drawn only on requestRender, which the run loop calls.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        container.addView(glView, layoutAllParams);

        // SLTouchPanelの作成
        touchPanel = new SLTouchPanel(context);
        // Added after the GL view, so it lies on top and receives touches over the game area.
        container.addView(touchPanel, layoutAllParams);


        // 初期化以外の全ての準備周りの管理フラグを設定
        paused = false;

        // スレッドを起動開始
        thread = new Thread(this);
        // Because the thread starts here, run begins before onInit; the pending flags keep it idle
        // until focus arrives and GL is ready.
        thread.start();
    }


    public void onInit() {

        // SLEngineの初期化
        initEngine();

        // 設計解像度が決定してからキャンバスを生成
        canvas = new SLCanvas();
    }

    public void onFrame() {

    }

    /**
     * set pause flag
     */
    public void pause() {
        paused = true;
    }

    /**
     * reset pause flag
     */
    public void resume() {
        paused = false;
    }


    /**
     * get UI container
     */
    public ViewGroup getContainer() {
        return container;
    }

    /**
     * Return true if onInit() has been called and finished.
     */
    public boolean isInitialized() {
        // initPending is cleared only after onInit returns, so this stays false during
        // initialization.
        return !initPending;
    }

    /** SLEngineを初期化します。 */
    public final boolean initEngine() {
        paused = false;
        destroyed = false;

        SLFunc.initRandom();
        SLSystem.init();
        SLFile.initBuffers();
        SLFont.init();

        SLDraw.initPaint();
        SLSound.initialize();
        SLRender3D.init();
        SLFunc.setScale(scale);
        SLRender3D.screenHeight = height;
        SLRender3D.screenWidth = width;

        SLRender3D.screenScale = scale;
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Example: scale 3.375 on a 480 dpi display gives 326*3.375/960, about 1.146.
        SLFunc.setTextScale((326 * scale) / (2 * dm.densityDpi));

        SLRender3D.setScale(scale);
        touchPanel.setScale(scale);

        paint = new Paint();
        paint.setAntiAlias(true);

        boolean isSucceeded = (paint != null);

        // At 30 fps getStep is 2.0, so animations advance two 60 Hz ticks per frame.
        fps = new SLFps(30);
        SLFunc.setFps(fps);

        return isSucceeded;
    }

    /** SLEngineの終了処理を行います。 */
    public final void releaseEngine() {
        paint = null;
        SLFile.releaseAllBuffers();

        SLSound.terminate();

        SLRender3D.release();

        // After this the SLFunc stream openers return null.
        SLFunc.setContext( null );
    }

    public synchronized void destroyGL() {
        openGLView.finalize();
    }

    @Override
    public void tick(){
        // Nothing runs until the first focus event; after that, onInit replaces onFrame for
        // exactly one tick.
        if (!focusPending) {
            if (initPending) {
                onInit();
                initPending = false;
            } else {
                onFrame();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Every focus change applies the translucent pixel format again.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Any focus event clears the flag, whether focus is gained or lost, and nothing here sets
        // it again.
        if (focusPending) {
            focusPending = false;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Runs until destroy() is called. It sleeps 100 ms while paused, unfocused or before GL is ready. fps stays null
     * until initEngine, so frames are only paced once init is done.
     */
    @Override
    public final void run() {

        while ( !destroyed ) {

            // if focus or pauses
            if (paused || focusPending || !openGLView.isReady() ) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                } finally {
                    // continue inside finally skips the rest of the loop even when the sleep is
                    // interrupted.
                    continue;
                }
            }

            // if initialized
            if (initPending) {
                // Before init, renders are requested without pacing, since fps is still null at
                // that point.
                glView.requestRender();
                continue;
            } else {
                // Waits for the current frame interval before asking for the next render.
                fps.init();
                glView.requestRender();
            }
        }
    }

    public synchronized void destroy() {
        // GL is torn down before the engine, and the flag is set last so the run loop ends only
        // after the release.
        destroyGL();
        releaseEngine();
        destroyed = true;
    }

    public void onSuspend() {
    }


    protected SLCanvas canvas = null;
    // SLEngineを利用するAppletが継承、あるいは使用するメンバ変数
    protected float scale = 1.0F;
    protected int width = 320;
    protected int height = 420;
    // Android向けフォーカス周りの処理
    protected volatile boolean destroyed;

    //Androidのレイアウト関連
    private FrameLayout container = null;
    // OpenGLでの描画周り
    private GLSurfaceView glView = null;
    private SLOpenGLView openGLView = null;

    protected final int designWidth = 320;
    protected final int designHeight = 420;

    private Display display = null;

    private Matrix matrix = new Matrix();
    private Bitmap bitmap = null;

    private SLCutPos cutPos = new SLCutPos(0, 0,
            320, 420);

    private SLColor color = new SLColor(0xff, 0xff, 0xff);

    // Android用資源
    protected Thread thread;
    private volatile boolean paused = false;
    private volatile boolean focusPending = true;
    private volatile boolean initPending = true;

    protected SLBitmap buffer = new SLBitmap();

    protected SLTouchPanel touchPanel = null;

    // 一定のフレーム処理により一定間隔で時間を取得するためのインスタンス
    protected SLFps fps = null;

    private Paint paint = null;
}
