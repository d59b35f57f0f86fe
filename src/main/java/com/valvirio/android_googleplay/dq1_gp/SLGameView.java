/*
 * A SurfaceView that sets up the game's display: it fixes a logical width of 320 with a scale from
 * the screen, stacks a GLSurfaceView and a touch panel in a FrameLayout, and starts a thread that
 * drives rendering. Volatile flags pass state between the UI thread and that thread: window focus
 * clears waitingFocus, the first update() call after that runs initGame, and detaching stops the
 * thread. Once initialized, the thread lets fps.initialize() space out each requestRender.
 */
package com.valvirio.android_googleplay.dq1_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

class SLGameView extends SurfaceView implements SLIGameViewCtrl, Runnable {
	/* ==== Instance Variables ==== */
	private FrameLayout layout = null;
	private Paint paint = null;
	protected SLFps fps = null;
	protected SLTouchPanel touchPanel = null;
	protected final int baseWidth = 320;
	protected final int baseHeight = 420;
	protected int width = 320;
	protected int height = 420;
	protected float scale = 1.0f;
	private SLCutPos cutPos = new SLCutPos(0, 0, 320, 420);
	private SLColor color = new SLColor(255, 255, 255);
	private Matrix matrix = new Matrix();
	private Bitmap bitmap = null;
	protected SLCanvas canvas = null;
	private GLSurfaceView glView = null;
	private SLOpenGLView openGLView = null;
	private Display display = null;
	/**
	 * True until the first focus change; while true, update() does nothing.
	 */
	private volatile boolean waitingFocus = true;
	private volatile boolean needsInit = true;
	private volatile boolean detached = false;
	protected SLBitmap sourceBitmap = new SLBitmap();
	protected Thread thread;

	/* ==== Constructors ==== */
	public SLGameView(Context context, boolean flag) {
		super(context);

		Runtime.getRuntime();
		display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
		SLFunc.setContext(context);

		FrameLayout.LayoutParams layoutparams;
		if (!flag) {
			width = display.getWidth();
			height = display.getHeight();
			int displayWidth = width;
			int displayHeight = height;
			// Scale maps the 320-unit logical width to pixels; e.g. a 1080 x 1920 display gives
			// scale 3.375 and a logical height of 1920 / 3.375 = 568, under the 570 cap.
			scale = width / 320f;
			width = 320;
			height = (int) (displayHeight / scale);
			if (height > 570) {
				height = 570;
			}

			SLRender3D.viewWidth = width;
			SLRender3D.viewHeight = height;

			layout = new FrameLayout(context);
			layout.addView(this);
			layoutparams = new FrameLayout.LayoutParams(displayWidth, displayHeight);
			layoutparams.setMargins((display.getWidth() - displayWidth) / 2, display.getHeight() - displayHeight, 0, 0);
		} else {
			width = display.getWidth();
			height = display.getHeight();

			// size the view to the visible part of the window
			Rect rect = new Rect();
			((Game) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int visibleBottom = rect.bottom;
			int visibleWidth = rect.right - rect.left;
			int heightDiff = display.getHeight() - height;
			scale = width / 320f;
			width = 320;
			// Here the logical height comes from the bottom of the visible frame instead of the
			// full display height.
			height = (int) (visibleBottom / scale);
			if (height > 570) {
				height = 570;
			}

			SLRender3D.viewWidth = width;
			SLRender3D.viewHeight = height;

			layout = new FrameLayout(context);
			layout.addView(this);
			layoutparams = new FrameLayout.LayoutParams(visibleWidth, visibleBottom);
			layoutparams.setMargins((visibleWidth - visibleWidth) / 2, visibleBottom - visibleBottom, 0, 0);
		}
		glView = new GLSurfaceView(context);
		glView.setEGLContextClientVersion(2);
		// GLES 2 with 8-bit RGBA, a 16-bit depth buffer and an 8-bit stencil buffer.
		glView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);

		openGLView = new SLOpenGLView(context, this);
		glView.setRenderer(openGLView);
		glView.setRenderMode(0);

		layout.addView(glView, layoutparams);

		touchPanel = new SLTouchPanel(context);
		// Added after the GL view, so the touch panel lies on top of it in the FrameLayout and
		// gets touches first.
		layout.addView(touchPanel, layoutparams);

		thread = new Thread(this);
		// The loop thread starts at once but only polls until focus arrives and the renderer
		// reports ready.
		thread.start();
	}

	/* ==== Public Methods ==== */
	public void onDestroy() {
	}

	/* ==== Public Methods ==== */
	public ViewGroup getLayout() {
		return layout;
	}

	/* ==== Public Methods ==== */
	public void initGame() {
		initEngine();
		canvas = new SLCanvas();
	}

	/* ==== Public Methods ==== */
	public void onUpdate() {
	}

	/* ==== Public Methods ==== */
	public void onDraw() {
	}

	/* ==== Public Methods ==== */
	public void onResume() {
	}

	/* ==== Public Methods ==== */
	public boolean isInitialized() {
		return !needsInit;
	}

	/* ==== Public Methods ==== */
	public final boolean initEngine() {
		boolean result = true;

		SLDebug.reset();
		// Random must exist before anything calls SLFunc.randomRange, nextRandom or random.
		SLFunc.initRandom();
		SLFile.initialize();
		SLFont.initialize();
		SLDraw.reset();
		SLRender3D.initialize();
		SLFunc.setGlobalScale(scale);

		SLRender3D.screenHeight = height;
		SLRender3D.viewScale = scale;

		DisplayMetrics displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);
		// 326 divided by the screen density, e.g. 1.0 at 326 dpi and about 0.68 at 480 dpi.
		SLFunc.setGlobalFactor(326f / (float) displaymetrics.densityDpi);
		SLRender3D.setGlobalScale(scale);
		touchPanel.setScale(scale);
		paint = new Paint();
		paint.setAntiAlias(true);
		if (paint == null) {
			result = false;
		}
		// A 30 fps pacer, published through SLFunc.setFps so other code can read it; run uses it
		// only after initialization.
		fps = new SLFps(30);
		SLFunc.setFps(fps);
		return result;
	}

	/* ==== Public Methods ==== */
	@Override
	public void update() {
		if (!waitingFocus) {
			if (needsInit) {
				// The first update after focus only initializes; onUpdate starts on the next call.
				initGame();
				needsInit = false;
			} else {
				onUpdate();
			}
		}
	}

	/* ==== Public Methods ==== */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		getHolder().setFormat(-3);
		if (waitingFocus) {
			// Any focus change, gained or lost, clears the flag, and nothing sets it again.
			waitingFocus = false;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The activity's window is gone, so the loop thread ends.
		detached = true;
		super.onDetachedFromWindow();
	}

	/* ==== Public Methods ==== */
	@Override
	public final void run() {
		// This loop runs until the view leaves its window. It polls every 100 ms until focus and the GL view are ready.
		// Before initialization, renders are requested without pacing.
		while (!detached) {
			if (!waitingFocus && openGLView.isReady()) {
				if (!needsInit) {
					// Blocks until the current 30 fps slot has passed, so render requests follow
					// the frame table.
					fps.initialize();
					glView.requestRender();
				} else {
					glView.requestRender();
				}
			} else {
				try {
					Thread.sleep(100L);
				} catch (Exception ignored) {
				}
			}
		}
	}
}
