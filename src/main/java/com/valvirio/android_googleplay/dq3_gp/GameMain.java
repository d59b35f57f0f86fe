package com.valvirio.android_googleplay.dq3_gp;

import android.util.Log;

/**
 * The game GameLoop drives: the name-entry keyboard, and on Back a dialog that returns to the
 * portal. Frame work goes through the SLGameCtrl hooks.
 */
class GameMain extends SLGameCtrl {
	/**
	 * Name-entry key table: a group title, then its keys. A key lists its variants by position:
	 * base, small, voiced, semi-voiced; # stands for the base.
	 */
	static final String[][] NAME_KEYS = {
		{ "かな", "あぁ##|いぃ##|うぅゔ#|えぇ##|おぉ##|か#が#|き#ぎ#|く#ぐ#|け#げ#|こ#ご#"
				+ "|さ#ざ#|し#じ#|す#ず#|せ#ぜ#|そ#ぞ#|た#だ#|ち#ぢ#|つっづ#|て#で#|と#ど#"
				+ "|な###|に###|ぬ###|ね###|の###|は#ばぱ|ひ#びぴ|ふ#ぶぷ|へ#べぺ|ほ#ぼぽ" },
		{ "ABC", "Aa##|Bb##|Cc##|Dd##|Ee##|Ff##|Gg##|Hh##|Ii##|Jj##|Kk##|Ll##|Mm##"
				+ "|Nn##|Oo##|Pp##|Qq##|Rr##|Ss##|Tt##|Uu##|Vv##|Ww##|Xx##|Yy##|Zz##" },
	};
	static final int NAME_LENGTH = 4;

	private CNameInput nameInput = null;
	private SLDialog exitDialog = null;
	String playerName = "";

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
	 * GameLoop calls initialize() twice, so a keyboard from an earlier call is replaced.
	 */
	@Override
	public void onLoad() {
		if (nameInput != null) {
			SLFunc.dispose(nameInput);
		}
		nameInput = new CNameInput();
		for (String[] group : NAME_KEYS) {
			nameInput.addGroup(group[0], group[1]);
		}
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
