/*
 * An image button that shows one cell of a sprite grid with frameCount columns and two rows, plus
 * a centred label. Selection is stored only as the image alpha (192 selected, 255 not).
 * updateFrame picks the row from the touch state and the label font id from the selection.
 */
package com.valvirio.android_googleplay.dq3_gp;

// 画像ボタンクラス
class CUIImageButton extends CUIViewBase
{
	public CUIImageButton(SLImage image, int frameCount, int initialFrame)
	{
		// 基本情報を入力
		this.frameCount = frameCount;
		this.image = image;

		// コンポーネントの形成
		imageView = new SLImageView(image);
		// The second row holds the touched version of each cell in the first row.
		imageView.setGrid(frameCount, 2, initialFrame);
		SLVec2 imageSize = new SLVec2(imageView.getSize());
		setSizeFromVec(imageSize);
		label = new CTextView("", -252647169);
		label.setPosition(imageSize.x / 2.f, imageSize.y / 2.f);

		// 作成
		addChild(imageView); addChild(label);
		initLabel();
	}

	// 現在選択中か判定
	@Override
	public boolean isSelected()
	{
		// Selection lives in the alpha, so any other alpha change also reads as selected.
		return imageView.getAlpha() != 255;
	}

	// 文字サイズを変更
	@Override
	public void setAlpha(float textSize)
	{
		label.setTextSize(textSize);
	}

	// 数値情報を代入
	public void setValue(int num)
	{
		this.value = num;
	}

	// テキストを代入
	public void setLabel(String text)
	{
		label.setText(text);
	}

	// 選択状態に設定
	@Override
	public void setSelected(boolean isSelected)
	{
		// フレームを更新
		imageView.setAlpha(isSelected ? 192 : 255);
		updateFrame();
	}

	// 数値情報を出力
	@Override
	public int getId()
	{
		// -1 until setValue is called.
		return value;
	}

	public void initLabel()
	{
		// ラベルの設定（初期化）
		label.setName("");
		label.setShadowVisible(false);
		label.setTextSize(11.f);
		label.resetAlign();

		// ボタン形成
		setTouchEnabled(true);
	}

	public void updateFrame()
	{
		boolean isSelected = isSelected();
		label.setFontId(isSelected ? -1734831873 : -252647169);
		// Keeps the column and picks the row by touch: frameCount 4 and cell 6 give 2, or 6 while
		// touched. A selected button keeps its current cell.
		int frameIndex = imageView.getFrameIndex();

		// 非選択時
		if(!isSelected)
		{
			// タッチ中かどうかでコマを切り替え
			if(isTouchActive())
				{ imageView.setFrame((frameIndex % frameCount) + frameCount); }
			else
				{ imageView.setFrame(frameIndex % frameCount); }
		}
	}

	@Override
	public void onLayoutChanged()
	{
		updateFrame();
	}

	private int frameCount;

	// 各コンポーネント
	private SLImage image = null;

	private SLImageView imageView = null;
	private CTextView label = null;

	// 数値情報
	private int value = -1;
}
