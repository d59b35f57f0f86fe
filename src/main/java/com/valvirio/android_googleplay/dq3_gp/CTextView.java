/*
 * A text view that carries a second SLTextView child as a shadow layer, hidden by default, and
 * keeps its text size, character spacing and font id in step with the main text. setTextSize also
 * derives character spacing from the width of a 0 glyph in each layer's font.
 */
package com.valvirio.android_googleplay.dq3_gp;

/**
* 文字クラス＋影付き
* */
class CTextView extends SLTextView {

	/** 影テキスト */
	private SLTextView shadowText = null;

	/**
	* コンストラクタ
	*/
	public CTextView() {
		initShadow();
	}

	/**
	* コンストラクタ
	* @param str = 表示文字
	* @param param = 色
	*/
	public CTextView(String str, int param) {
		super(str, param);
		initShadow();

		setFontId((param));
	}

	/**
	 * 影を初期化
	 */
	private void initShadow() {
		// 影の作成
		shadowText = new SLTextView();
		addChild(shadowText);

		setShadowVisible(false);
		setLineSpacing(0.f);
		shadowText.setLineSpacing(0.f);
	}

	/**
	 * フォントサイズ変更
	 */
	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		shadowText.setTextSize(size);

		// 「0」の幅から文字間を算出
		float defaultCharSpace = SLFunc.getTextWidth("0", getFont()) - size;
		// Spacing is the width of 0 minus the size: a 0 that is 16 px wide at size 14 gives 2 px.
		setCharSpacing(defaultCharSpace);
		defaultCharSpace = SLFunc.getTextWidth("0", shadowText.getFont()) - size;
		shadowText.setCharSpacing(defaultCharSpace);
	}

	/**
	 * Fontid変更
	 */
	@Override
	public void setFontId(int fontid) {

		// 親クラスのコンストラクタから呼ばれた時は影がまだない
		if (shadowText != null) {
			// shadowText is assigned only in initShadow, after the superclass constructor
			// finishes, so earlier calls are skipped entirely, main text included; the
			// two-argument constructor calls setFontId again afterwards so both layers get the
			// value.
			super.setFontId(fontid);
			shadowText.setFontId(fontid);
		}

	}

	/**
	 * 影テキストの表示切替
	 * @param visible 表示フラグ
	 */
	public void setShadowVisible(boolean visible) {
		shadowText.setVisible(visible);
	}

	/**
	 * 影テキスト取得
	 * @return SLTextView 影テキスト
	 */
	public SLTextView getTextView() {
		// Returns the shadow layer, not this view.
		return shadowText;
	}
}
