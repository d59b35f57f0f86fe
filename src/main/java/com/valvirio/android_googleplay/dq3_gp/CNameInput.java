/*
 * Builds an on-screen name entry keyboard with tabs of character keys, a scrollable key panel,
 * action buttons for delete, case toggle and voicing marks, and a row of per-character slots.
 * Callers set up tabs with addGroup and then call resetInput. On each call, handleTouch reads the
 * button states, appends or edits the entered characters, and returns touch flags, while canDraw
 * eases the selected group panel toward targetScrollY. Each entered character is stored as a key
 * string plus a case index that picks which of its characters is shown, and getTypedText turns
 * those pairs into the displayed name.
 */
package com.valvirio.android_googleplay.dq3_gp;

// 名前入力クラス
class CNameInput extends CUIView
{
	// キーボードのレイアウト設定
	private final float keyWidth = 50.f;		// キーの横間隔
	/**
	 * Also the scroll distance per page: selectGroup places the panel at -pageIndex * 44, and
	 * targetScrollY scales 44 px per page.
	 */
	private final float keyHeight = 44.f;		// キーの縦間隔
	private final float rowHeight = 44.f;		// 行の高さ
	private final float buttonHeight = 40.f;	// ボタンの高さ
	private final float panelWidth = 250.f;		// パネル幅
	private final float knobWidth = 30.f;		// スクロールノブの幅
	private final float gapX = 2.f;
	private final float gapY = 2.f;

	// 入力先
	private int maxLength;			// 名前の最大文字数
	/**
	 * Number of valid entries at the front of typedChars; deleting only lowers it, so later
	 * entries stay in the array until they are overwritten.
	 */
	private int charCount;			// 名前に入力された文字数
	/**
	 * Each entry holds a whole key string; maxLength must not exceed 12, the size of this array
	 * and of charSlots.
	 */
	private String[] typedChars = new String[12];	// 入力された文字の格納先
	/**
	 * 0 shows the first character of the key string, 1 the second (lower case), 2 the third and 3
	 * the fourth (voicing marks); getTypedText reads them.
	 */
	private int[] charCases = new int[12];		// 入力された文字の種別（何文字目を表示に使うか）

	// グループ
	private String[][] groupChars = new String[5][];	// グループごとのキーの文字管理用
	private int groupCount;		// グループ数
	private int selectedGroup;	// 選択中のグループ

	// ボタン
	private CUIView nameDisplay;	// 名前表示
	private CUIView hintView;		// 名前表示と同じ位置に置く表示欄
	private CUIView[] groupTitles = new CUIView[5];	// グループタイトルバー（ボタン）
	private CUIView[] groupFrames = new CUIView[5];	// グループのフレーム
	private CUIView[] charSlots = new CUIView[12];	// 文字表示欄
	private SLView panel;			// パネル
	private SLView[] groupPanels = new SLView[5];	// グループパネル
	private SLView keyboardArea;	// パネル（キーボード）
	private SLRectView scrollFrame;	// スクロール枠
	private SLRectView scrollThumb;	// スクロールつまみ
	private SLView scrollKnob;		// スクロールノブ

	// フラグ
	private boolean isEditable;		// true=濁点・半濁点ボタンを表示、false=大文字・小文字切替ボタンを表示
	private boolean isActive;		// アクティブ状態
	private boolean isLowerCase;	// 小文字状態

	// スクロール管理
	private int pageIndex;			// スクロールページ管理
	/**
	 * Only raised by addGroup and never lowered; it sets the snapping step of the thumb and scales
	 * targetScrollY.
	 */
	private int pageCount;			// スクロールページ数
	private float targetScrollY;	// スクロール目的地
	/**
	 * Pixels moved per canDraw call: 5 while the knob is idle, and the thumb's full travel while
	 * it is being dragged.
	 */
	private float scrollSpeed; 		// スクロール速度

	// 完了ボタン
	private CUIView finishButton;

	// アクションボタン（ボタンの実体）
	private CUIView[] actionButtons = new CUIView[4];

	// アクションボタンのラベル
	private String[] actionLabels = new String[4];

	// コンストラクタ
	public CNameInput()
	{
		// グループ管理構造初期化
		for (int i=0; i<groupChars.length; ++i)
			{ groupChars[i] = new String[1]; }

		// 初期化
		layoutOverlay();
	}

	// 初期レイアウトの構築
	private void layoutOverlay()
	{
		isEditable = true;
		isLowerCase = false;

		// タッチ無効化
		setTouchEnabled(false);

		// キー・グループの設定
		groupCount = 0; selectedGroup = 0;
		isActive = false;

		// パネルの設置
		panel = new SLView(12.f, 12.f, panelWidth, rowHeight * 5);
		// The panel is 5 rows (220 px) tall and clips the taller group panels, so only the
		// scrolled window of keys shows.
		panel.setClipping(true);
		panel.setTouchEnabled(true);
		panel.setNoTouchBlock(true);

		for(int i = 0; i < 5; i++)
		{
			groupTitles[i] = new CUIView();
			groupTitles[i].setPagingMode(1);
			groupTitles[i].setTouchBlocking(false);
			groupTitles[i].setImageMode(1);
			groupFrames[i] = new CUIView();
			groupFrames[i].setZOrder(10);
			// Frames stay hidden until addGroup fills in and shows that tab.
			groupFrames[i].hide();
			groupFrames[i].setTouchEnabled(false);
			groupFrames[i].addChild(groupTitles[i]);
			addChild(groupFrames[i]);
			groupPanels[i] = new SLView();
			groupPanels[i].hide();
			groupPanels[i].setTouchEnabled(true);
			// Group panels are 1024 px tall so long key lists fit; scrolling changes only their y
			// offset.
			groupPanels[i].setSize(panel.getSize().x, 1024.f);
			panel.addChild(groupPanels[i]);
		}

		keyboardArea = new SLView();

		// 位置
		setPosition(0.f, 95.f);
		setSize(320.f, 286.f);

		keyboardArea.setPosition(panel.getLocalPosition());

		addChild(panel);
		panel.addChild(keyboardArea);

		// アクションボタン
		for(int i = 0; i < 4; i++)
		{
			actionButtons[i] = new CUIView();
			actionButtons[i].setTouchBlocking(false);
			actionButtons[i].setImageMode(1);
			addChild(actionButtons[i]);
		}

		// おわるボタン
		finishButton = new CUIView();
		finishButton.setImageMode(0);
		finishButton.setSize(120.f, 36.f);
		finishButton.setPosition(100.f, CScreen.height + 4.f);
		finishButton.setTitle("おわる");
		finishButton.setEnabled(false);
		finishButton.createOverlay(0);
		finishButton.setPagingMode(1);
		addChild(finishButton);

		// 入力文字の初期化
		for(int i = 0; i< 12; i++) { typedChars[i] = new String(""); }

		// 名前表示
		nameDisplay = new CUIView();
		nameDisplay.setTouchBlocking(false);
		nameDisplay.setTouchEnabled(false);
		nameDisplay.setSize(200.f, buttonHeight);
		nameDisplay.getTextView().setWordWrap(true);
		nameDisplay.getTextView().setCharSpacing(2.f);
		// setMaxLength only stores the value; the slots and the display are laid out later by
		// layoutElements.
		charCount = 0; setMaxLength(4);

		// アクションボタン
		actionLabels[0] = new String("A");
		actionLabels[1] = new String("a");
		actionLabels[2] = new String("Delete");
		actionLabels[3] = new String("Finish");

		// 名前表示と同じ位置に置く表示欄
		hintView = new CUIView();
		hintView.setTouchBlocking(false);
		hintView.setTouchEnabled(false);
		hintView.setSize(200.f, buttonHeight);
		hintView.getTextView().setWordWrap(true);
		hintView.getTextView().setCharSpacing(2.f);
		addChild(hintView);

		// 文字表示欄
		for(int i = 0; i< 12; i++)
		{
			charSlots[i] = new CUIView();
			charSlots[i].getFrame().hide();
			charSlots[i].setTouchBlocking(false);
			charSlots[i].setTouchEnabled(false);
			charSlots[i].setSize(12.f, buttonHeight);
			addChild(charSlots[i]);
		}

		// スクロールバーの設置
		scrollFrame = new SLRectView(CScreen.width - 35.f, panel.getLocalPosition().y, 15.f, panel.getSize().y, SLColor.rgb(255, 255, 255));
		// The track is 15 px wide and as tall as the panel, with a black rectangle inset 2 px
		// inside the white one.
		scrollFrame.setAlignment(1);
		SLVec2 s = scrollFrame.getSize();
		SLRectView rectView = new SLRectView(0.f, 2.f, s.x - 4.f, s.y - 4.f, SLColor.rgb(0, 0, 0));
		rectView.setAlignment(1);
		scrollFrame.addChild(rectView);

		// スクロールつまみ
		scrollThumb = new SLRectView(0.f, 0.f, s.x, 100.f, SLColor.rgb(0, 0, 0));
		scrollThumb.setAlignment(1);
		rectView = new SLRectView(0.f, 1.f, s.x - 2.f, 98.f, SLColor.rgb(255, 255, 255));
		rectView.setAlignment(1);
		scrollThumb.addChild(rectView);

		// スクロールノブ
		SLVec2 thumbSize = scrollThumb.getSize();
		scrollKnob = new SLView(0.f, 0.f, knobWidth, thumbSize.y);
		scrollKnob.setAlignment(1);
		scrollThumb.addChild(scrollKnob);
		// The knob starts hidden; handleTouch shows it when a press begins inside it, hides it on
		// release, and tests isEnabled to tell whether a drag is in progress.
		scrollKnob.hide();

		scrollFrame.addChild(scrollThumb);
		addChild(scrollFrame);

		pageIndex = 0;
		pageCount = 1; // ページ数

	}

	// スクロールが目的位置に到達したか
	@Override
	public boolean isDrawable()
	{
		// True once the selected group panel sits exactly on targetScrollY; canDraw clamps to the
		// target, so exact equality is reached.
		SLVec2 pos = groupPanels[selectedGroup].getLocalPosition();

		// 目的位置に到達したかを返す
		return (targetScrollY == pos.y);
	}

	// スクロール補完を行う
	@Override
	public boolean canDraw()
	{
		// スクロールの補完実行
		SLVec2 pos = groupPanels[selectedGroup].getLocalPosition();

		// Steps toward the target by scrollSpeed and clamps on overshoot: with y -10, target -88
		// and speed 5 it goes -15, -20 and so on to -85, then lands on -88.
		if(pos.y < targetScrollY)
		{
			pos.y += scrollSpeed;
			if(pos.y > targetScrollY) { pos.y = targetScrollY; }
		}
		else
		{
			pos.y -= scrollSpeed;
			if(pos.y < targetScrollY) { pos.y = targetScrollY; }
		}

		groupPanels[selectedGroup].setPosition(pos);

		// 目的位置に到達したかで判定
		return isDrawable();
	}

	// スクロールページ管理
	public void snapScrollToPage()
	{
		// The thumb travel is split into pageCount equal steps and the thumb snaps to the nearest
		// one: travel 120 and 3 pages give steps of 40, so y 55 stays on page 1 (y 40) and y 65
		// rounds up to page 2 (y 80).
		float scrollYMax = scrollFrame.getSize().y - scrollThumb.getSize().y;
		float scrollY = scrollThumb.getLocalPosition().y;
		float pageHeight = scrollYMax / (float)(pageCount);

		// ページ数更新
		pageIndex = (int)(scrollY / pageHeight);
		if(scrollY - pageIndex * pageHeight >= pageHeight / 2.f) { pageIndex += 1; }
		scrollThumb.setPosition(0.f, pageHeight * pageIndex);
	}

	// 入力した文字列を更新、表示
	public void refreshTypedText()
	{
		// Padded with * up to maxLength, so every slot index below maxLength has exactly one
		// character to show.
		String string = getTypedText(true);

		nameDisplay.setTitle(string);

		for(int i = 0; i < maxLength; i++)
			{ charSlots[i].setTitle(string.substring(i, i + 1)); }
	}

	// タッチ管理
	// ・入力文字管理
	public int handleTouch(SLTouchPanel touchPanel)
	{
		// Bit 2 is set when any button reports isTouchOnce during this call; the combined flags
		// are returned, or just 1 when the finish button is cancelled, which skips everything
		// else.
		int tag = 0;

		// おわるボタン
		if(finishButton.isTouchOnce()) { tag |= 2; }
		else if(finishButton.isCancelled()) { finishButton.resetState(true); return 1; }

		// グループタイトル（最後の周回でその他の処理）
		for (int i = 0; i <= 5; ++i)
		{
			// Passes 0 to 4 handle the five tab titles, and the sixth pass handles the scrollbar,
			// keys and action buttons before leaving the loop. A tab switch breaks out earlier, so
			// keys and action buttons are not processed on that call.
			boolean isFinalLoop = (i == 5);

			// ループ終了後の処理
			if(isFinalLoop)
			{
				// スクロールバー操作
				if(isEditable)
				{
					// つまみの可動範囲
					float maxHeight = scrollFrame.getSize().y - scrollThumb.getSize().y;

					// ノブ表示中
					if(scrollKnob.isEnabled())
					{
						if(touchPanel.isPressed())
						{
							// スクロールつまみ
							SLVec2 pos = scrollThumb.getLocalPosition();

							// Clips the drag so the thumb stays within 0..maxHeight: with prev
							// 110, max 120 and a drag of 25, the applied offset is 10.
							float prevPos = pos.y;
							SLVec2 vec = touchPanel.getDragDelta(0);
							pos.y += vec.y;

							if(pos.y > maxHeight)
								{ vec.y = (maxHeight - prevPos); }
							else if(pos.y < 0.f)
								{ vec.y = -prevPos; }

							// 変化量を適用
							scrollThumb.setOffset(0.f, vec.y);
						}
						else
						{
							// 位置補正
							scrollThumb.resetPosition();

							// ノブを非表示
							scrollKnob.hide();

							// ページ補正
							snapScrollToPage();
						}

						// スクロール速度
						scrollSpeed = maxHeight;
					}
					else
					{
						// ノブの表示有効化
						if(touchPanel.isJustPressed() && scrollKnob.isPointInside(touchPanel.getPosition()))
							{ scrollKnob.show(); }

						// スクロール補完速度代入
						scrollSpeed = 5.f;
					}

					// Maps the thumb position across its travel onto 44 px per page: halfway with
					// 3 pages gives -66.
					targetScrollY = -(scrollThumb.getAbsolutePosition().y / maxHeight * (keyHeight * pageCount));
				}

				// キーボードエリア
				SLView[] viewList = groupPanels[selectedGroup].buildChildArray();

				if(!panel.isTouchActive() && !panel.isTouchInterrupting())
					{ panel.invalidate(false, true); }

				// 文字ボタン
				for(int j = 0; j < viewList.length; j++)
				{
					if(viewList[j].isTouchOnce()) { tag |= 2; }
					else if(viewList[j].isCancelled())
					{
						// Accepts at most one key per call, because the break stops the scan after
						// the first cancelled key even when the name is already full.
						if (charCount < maxLength) {
							viewList[j].getName();
							if (typedChars[charCount] != null) {
								SLFunc.release((Object) typedChars[charCount]);
								typedChars[charCount] = null;
							}

							typedChars[charCount] = new String(viewList[j].getName());
							// Records the current case, so later toggles do not change characters
							// already entered.
							charCases[charCount] = isLowerCase ? 1 : 0;
							charCount += 1;

							// 名前表示
							refreshTypedText();
						}
						break;
					}
				}

				// アクションボタン
				// ・削除/もどる、大文字・小文字切替、濁点、半濁点
				for(int j = 0; j < 4; j++)
				{
					if(actionButtons[j].isTouchOnce()) { tag |= 2; }
					else if(actionButtons[j].isCancelled())
					{
						// 大文字・小文字切替
						if(j == 1)
						{
							// The case toggle works whatever charCount is, then relabels the keys
							// and reselects the same group so its scroll page is kept.
							isLowerCase = !isLowerCase;

							// 表記更新
							updateKeyLabels();

							// 再描画
							layoutElements();
							selectGroup(selectedGroup);
							break;
						}

						// 入力文字がなければ何もしない
						if(charCount == 0) { continue; }

						// 最後に入力された文字
						int index = charCount - 1;

						// ボタン種類別判定
						switch(j)
						{
							// 一文字削除
							case 0:
							{
								// Only the count drops; the old string stays until the next key
								// overwrites that slot.
								charCount -= 1;
							}
							break;

							// 濁点
							case 2:
							{
								// The voiced mark toggles between cases 0 and 2 (3 becomes 2), and
								// a lower-case entry (1) is left alone; reading case 2 needs a key
								// string of at least three characters.
								if(charCases[index] != 1) { charCases[index] = charCases[index] == 2 ? 0 : 2; }
							}
							break;

							// 半濁点
							case 3:
							{
								// The same toggle for case 3; reading it needs at least four
								// characters, and a # there falls back to the first character.
								if(charCases[index] != 1) { charCases[index] = charCases[index] == 3 ? 0 : 3; }
							}
							break;
						}

						// 名前表示
						refreshTypedText();
					}
				}

				break;
			}

			CUIView groupTitle = groupTitles[i];

			// 処理
			if(groupTitle.isTouchOnce())
				{ tag |= 2; }
			else if(groupTitle.isCancelled())
			{
				// Tapping the current tab does nothing, and layoutElements also disables touch on
				// it.
				if(selectedGroup != i)
				{
					// グループを切り替え
					selectGroup(i);
					break;
				}
			}
		}

		return tag;
	}

	// 準備
	public void resetInput(int maxLength)
	{
		// スクロール位置を初期化
		refresh();

		// 各初期化
		charCount = 0;
		// charCount is cleared before selectGroup, so its layout shows maxLength asterisks;
		// refresh has already reset pageIndex, so the first group opens at y 0.
		setMaxLength(maxLength);
		selectGroup(0);
	}

	// 削除ボタンのラベルを設定
	public void setDeleteLabel(String text)
	{
		// 現在のデータがからではないとき
		if(actionLabels[2] != null)
		{
			SLFunc.release((Object) actionLabels[2]);
			actionLabels[2] = null;
		}

		actionLabels[2] = new String(text);
	}

	// グループを追加
	public void addGroup(String title, String string)
	{
		// グループ数を更新
		int groupIndex = groupCount;
		// Adding the third group turns isEditable off, and layoutElements then replaces the
		// voicing buttons with the case toggle. The fixed arrays hold five groups.
		groupCount += 1; isEditable = groupCount < 3;

		// タイトルを設定
		groupTitles[groupIndex].setTitle(title);
		groupFrames[groupIndex].show();

		// キー文字リスト初期化
		groupChars [groupIndex] = string.split(SLFunc.escapeRegex("|"));
		// Split on a literal |; an empty entry becomes a hidden button that still takes its grid
		// cell, and Java's split drops trailing empty entries.
		int length = groupChars [groupIndex].length;

		for (int i = 0; i < length; ++i)
		{
			final boolean blank = (groupChars [groupIndex][i].length () == 0);
			final String caption = blank ? "" : groupChars [groupIndex][i].substring (0, 1);

			CUIButton button = new CUIButton ();
			button.setLabel (caption);
			button.setSize(keyHeight, keyHeight - 4.f);

			// More than 30 keys gives 5 columns, the same threshold that shows the scrollbar, and
			// otherwise 6: with 32 keys, key 7 lands at (100, 44).
			int width = (length > 30 ? 5 : 6);
			button.setPosition ((i % width) * keyWidth, (i / width) * keyHeight);
			button.setSize(keyHeight, keyHeight - 4.f);
			// The full key string is the button name; handleTouch copies it into typedChars, and
			// updateKeyLabels finds the button by it.
			button.setName(groupChars[groupIndex][i]);

			button.setTouchBlocking(false);

			// 空欄判定
			if (blank) { button.hide(); }
			groupPanels[groupIndex].addChild(button);
		}

		// Pages beyond the five visible rows, counted at five keys per row: 40 keys give 8 - 5 =
		// 3.
		int maxRows = (length / 5 - 5);
		// ページ数を設定
		if(maxRows > pageCount) { pageCount = maxRows; }
	}

	// 入力された文字列を取得
	public String getTypedText(boolean needsEmptySpace)
	{
		String text = "";
		// With padding the result is always maxLength characters long, with unfilled positions
		// shown as *; without padding only the entered characters appear.
		int count = needsEmptySpace ? maxLength : charCount;

		for(int i = 0; i < count; i++)
		{
			if(i >= charCount) { text += "*"; }
			else
			{
				int index = charCases[i];
				// charCases picks the character. A # at that position falls back to the first
				// character and resets the stored case to 0, so the entry itself changes.
				String character = typedChars[i].substring(index, index + 1);

				// 特殊文字対応
				if(character.equals("#")) { character = typedChars[i].substring(0, 1); charCases[i] = 0; }

				// 文字列に追加
				text += character;
			}
		}
		return text;
	}

	// おわるボタンの表記変更
	public void setFinishLabel(String label)
	{
		// Shown on the finish button only when isEditable is false; otherwise layoutElements sets
		// the fixed title again.
		if(actionLabels[3] != null)
		{
			SLFunc.release((Object) actionLabels[3]);
			actionLabels[3] = null;
		}

		actionLabels[3] = new String(label);
	}

	// 大文字、小文字表記
	public void setCaseLabels(String upper, String lower)
	{
		// layoutElements shows [0] while lower case is active and [1] otherwise; with the
		// defaults, "A" appears in lower-case mode. New labels take effect at the next
		// layoutElements.
		if(actionLabels[0] != null)
		{
			SLFunc.release((Object) actionLabels[0]);
			actionLabels[0] = null;
		}

		if(actionLabels[1] != null)
		{
			SLFunc.release((Object) actionLabels[1]);
			actionLabels[1] = null;
		}

		actionLabels[0] = new String(upper);
		actionLabels[1] = new String(lower);
    }

	// スクロール位置の初期化
    public void refresh()
	{
		// スクロール更新
		scrollThumb.setPosition(0.f, 0.f);
		// Does not move the group panel; the reset pageIndex is applied by selectGroup.
		pageIndex = 0;
	}

	// グループ選択
	public void selectGroup(int index)
	{
		selectedGroup = index;

		// レイアウト設定更新
		layoutElements();
		// Places the panel directly on the target, so canDraw has nothing left to ease: page 2
		// gives y -88.
		targetScrollY = -pageIndex * keyHeight;
		groupPanels[selectedGroup].setPosition(0.f, targetScrollY);
	}

	// 最大文字数を設定
	public void setMaxLength(int length)
	{
		maxLength = length;
	}

	// キーの表記を更新
	public void updateKeyLabels()
	{
		// With three or more groups, the first tab's title follows the case too.
		if(!isEditable)
		{
			String title = groupTitles[0].getTextView().getText();
			groupTitles[0].setTitle((isLowerCase ? title.toLowerCase() : title.toUpperCase()));
		}

		for(int i = 0; i < groupCount; i++)
		{
			// スロット数
			int firstSeparatorCount = groupChars[i].length;

			for(int j = 0; j < firstSeparatorCount; j++)
			{
				// 空欄判定
				boolean blankChar = groupChars[i][j].length() == 0;

				if(blankChar) { continue; }

				// ボタン別表記
				CUIButton btn = groupPanels[i].findChildByName(groupChars[i][j]) instanceof CUIButton ?
						(CUIButton) groupPanels[i].findChildByName(groupChars[i][j]) : null;
				// Lower case reads the second character, so once the case toggle is used, every
				// non-empty key string needs at least two characters.
				int len = isLowerCase ? 1 : 0;
				String label = groupChars[i][j].substring(len, len + 1);
				if(label.equals("#")) { label = groupChars[i][j].substring(0, 1); }
				btn.setLabel(label);
			}
		}
	}

	// 要素のレイアウトを設定
	public void layoutElements()
	{
		// グループタブ
		float width = getSize().x / groupCount;

		// Tabs sit above this view at y = -40 + 3 = -37. Width is the view width split evenly (320
		// / 3 ≈ 106.7), and every tab but the last is widened by 1 px so neighbours overlap.
		float y = 0.f - buttonHeight + 3.f;
		float x = 0.f;

		for(int i = 0; i < groupCount; i++)
		{
			groupFrames[i].setPosition(x, y);
			groupFrames[i].setSize(width + (i == groupCount - 1 ? 0 : 1), buttonHeight);
			groupTitles[i].setPosition(5.f, 5.f);
			groupTitles[i].setSize(width - 5.f * 2.f, buttonHeight - 5.f * 2.f);
			groupTitles[i].resetState(true);
			x += width;
			// Only the selected group's panel is visible, and handleTouch reads keys from that
			// panel alone.
			groupPanels[i].setVisible(selectedGroup == i);
		}

		// アクションボタンを配置
		// 削除/もどるボタン
		float baseY = panel.getSize().y + panel.getLocalPosition().y + 5.f;
		// The action row sits 5 px below the panel: 12 + 220 + 5 = 237.
		actionButtons[0].setPosition(panelWidth - 70.f, baseY);
		actionButtons[0].setSize(panelWidth / 2.f - 5.f, buttonHeight);

		float baseX = panel.getLocalPosition().x + 5.f;

		if(isEditable) // 濁点・半濁点ボタンを表示
		{
			actionButtons[0].setTitle("もどる");
			actionButtons[2].setTitle("゛");
			actionButtons[2].show();
			actionButtons[2].setPosition(baseX, baseY);
			actionButtons[2].setSize(60.f, buttonHeight);
			actionButtons[3].setTitle("゜");
			actionButtons[3].show();
			actionButtons[3].setPosition(baseX + 60.f + 5.f, baseY);
			actionButtons[3].setSize(60.f, buttonHeight);
			actionButtons[1].hide();

			// 「おわる」設定
			finishButton.setTitle("おわる");
		}
		else
		{
			actionButtons[1].setTitle((isLowerCase ? actionLabels[0] : actionLabels[1]));
			actionButtons[1].setPosition(baseX, baseY);
			actionButtons[1].setSize(panelWidth / 2.f - 5.f, buttonHeight);
			actionButtons[1].show();
			actionButtons[0].setTitle(actionLabels[2]);
			actionButtons[0].show();
			actionButtons[2].hide();
			actionButtons[3].hide();

			// 「おわる」設定
			finishButton.setTitle(actionLabels[3]);
		}

		// 入力中の文字欄
		SLVec2 thtSize = nameDisplay.getSize();
		// The name display and hint are centred on the screen width, 84 px above this view (40 +
		// 44).
		nameDisplay.setPosition((CScreen.width - thtSize.x) / 2.f, -(thtSize.y + keyHeight));
		hintView.setPosition((CScreen.width - thtSize.x) / 2.f, -(thtSize.y + keyHeight));

		for(int i = 0; i < 12; i++)
		{
			if(i < maxLength)
			{
				charSlots[i].show();
				thtSize = charSlots[i].getSize();
				float areaWidth = thtSize.x * (float) maxLength;
				// Slots are 12 px wide and centred as a block: maxLength 4 gives a 48 px block,
				// with slot i at (W - 48) / 2 + 12 i.
				charSlots[i].setPosition((CScreen.width - areaWidth) / 2.f + thtSize.x * i, -(thtSize.y + keyHeight));
			}
			else
			{
				charSlots[i].hide();
			}
		}

		// 名前表示を更新
		refreshTypedText();

		// スクロールバー表示
		scrollFrame.setVisible(groupChars[selectedGroup].length > 30);

		// グループ設定
		int columns = (groupChars[selectedGroup].length > 30 ? 5 : 6);
		// The panel narrows to 5 columns (250 px) or widens to 6 (300 px) to match the key grid of
		// the selected group.
		panel.setSize(columns * keyWidth, rowHeight * 5);

		for(int i = 0; i < groupCount; i++)
		{
			// フレーム更新
			groupFrames[i].getFrame().invalidateFrame();

			// Tab frame flags depend on whether the tab is first, has a right neighbour, and is
			// selected.
			int flags = 3072;

			// 設定
			if(i > 0) { flags = 3332; }
			if(i < groupCount - 1) { flags |= 0x200; }

			if(i == selectedGroup) { flags |= 2; }

			groupFrames[i].getFrame().setFlags(flags, true);
			groupTitles[i].setTouchEnabled(i != selectedGroup);
			groupTitles[i].setCursorVisible(i == selectedGroup);
		}

		// 自分のフラグ更新
		getFrame().invalidateFrame();
		getFrame().setFlags(1, true);
	}
}
