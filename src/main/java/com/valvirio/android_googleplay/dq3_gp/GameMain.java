package com.valvirio.android_googleplay.dq3_gp;

import android.util.Log;

/**
 * The game GameLoop drives: the name-entry keyboard, and on Back a dialog that returns to the
 * portal. Frame work goes through the SLGameCtrl hooks.
 */
class GameMain extends SLGameCtrl {
	/**
	 * The downloaded data (DLActivity) and its key. Entry name.txt is the name-entry key table:
	 * one group a line, "title|key|key|...". A key lists its variants by position: base, small,
	 * voiced, semi-voiced; # stands for the base.
	 */
	static final String DATA_FILE = "dq3_001_000.dat";
	static final int DATA_KEY = 358840390;
	static final int NAME_LENGTH = 4;

	private CNameInput nameInput = null;
	private SLDialog exitDialog = null;
	private String playerName = "";

	public void setScreenSize(float width, float height) {
		setOrigin(width, height);
	}

	public void setView(SLView view) {
		setRootView(view);
	}

	public void setFpsCounter(SLFps fps) {
		setFps(fps);
	}

	public void initialize() {
		onLoad();
	}

	/**
	 * A keyboard from an earlier call is replaced.
	 */
	@Override
	public void onLoad() {
		if (nameInput != null) {
			SLFunc.dispose(nameInput);
		}
		nameInput = new CNameInput();
		SLResData data = SLResData.openFromPaths(null, DATA_FILE, DATA_KEY, true);
		SLBinary table = data.readByName("name.txt");
		for (String group : SLFunc.decodeUtf8(table.getBuffer(), 0, table.getCapacity()).split("\n")) {
			int bar = group.indexOf('|');
			nameInput.addGroup(group.substring(0, bar), group.substring(bar + 1));
		}
		data.reset();
		nameInput.resetInput(NAME_LENGTH);
		addToLayer(1, nameInput);
		exitDialog = null;
	}

	public void updateInput() {
		handleTouch();
	}

	public void updateGame() {
		if (exitDialog != null) {
			if (exitDialog.isPositivePressed()) {
				SLSystem.requestPortal();
			} else if (exitDialog.isNegativePressed()) {
				exitDialog = null;
			}
			return;
		}
		// Back (GameLoop sends key 1) asks whether to return to the portal.
		if (touchPanel.isPendingInput()) {
			exitDialog = new SLDialog();
			exitDialog.show(null, "ポータルにもどりますか？", "はい", "いいえ");
			return;
		}
		if ((nameInput.handleTouch(touchPanel) & 1) != 0) {
			playerName = nameInput.getTypedText(false);
			Log.i("GameMain", "name: " + playerName);
		}
	}

	public void prepareFrame() {
		tickView();
		updateView();
	}

	public void drawScreen(int index) {
		onEvent(index);
	}

	public void drawOverlay() {
	}

	public void drawCanvas(SLCanvas canvas) {
		onDraw(canvas);
	}

	public void release() {
		reset();
		nameInput = null;
		exitDialog = null;
	}
}
