/*
 * Runs a name-entry keyboard with up to five tabbed rows of character keys, action buttons under
 * them, a scroll bar for long rows, a centred name display with one slot per character, and a
 * finish button. addRow fills the tabs and their key grids, and updateShadowLayout and selectRow
 * lay them out. Each handleTouch call reads taps and drags into inputChars and inputStates and
 * sets scrollTarget; isAvailable then steps the selected row toward that target. buildText turns
 * the stored key tags and their states into the name, which updateInputDisplay pushes to the
 * display and slots.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

class CNameInput extends CUIView
{
	//--------------------------------------------------------------------------------------------------------
	// ゲーム用設定
	//--------------------------------------------------------------------------------------------------------
	private final float cellWidth		= 50.0f;	// 各セルの幅
	private final float cellHeight		= 44.0f;	// 各セルの高さ
	/**
	 * Scroll distance per page used by selectRow; it equals cellHeight.
	 */
	private final float rowHeight		= 44f;
	private final float buttonHeight	= 40.0f;	// 各アクションボタンの高さ
	/** The panel's size (320 x 572/2, as set up below): the keyboard, then the finish button. */
	private final SLVec2 screenSize = new SLVec2(320.0f, 286.0f);
	private final float panelWidth		= 250.0f;	// 各キーパネルの幅
	private final float handleWidth		= 30.0f;	// スクロールバーのハンドル幅
	private final float outlineWidth	= 2.0f;		// 枠の細さ
	private final float outlineHeight	= 2.0f;		// 枠の細さ
	/**
	 * Pixels the selected row moves per isAvailable call: 5 while idle, or the whole track length
	 * while the thumb is dragged, so the row follows it in one step.
	 */
	private float scrollSpeed;
	/**
	 * Y position the selected row's key view is moved to; it is zero or negative, since rows
	 * scroll upward.
	 */
	private float scrollTarget;
	/**
	 * Page last chosen by snapScroll; selectRow turns it into a scroll offset.
	 */
	private int currentPage;

	//--------------------------------------------------------------------------------------------------------
	// Public
	//--------------------------------------------------------------------------------------------------------
	public CNameInput()
	{
		super();

		//===========================================================================
		// 変数初期化
		//===========================================================================
		rowChars		= new String[5][];
		for(int i=0; i<rowChars.length; i++)
			rowChars[i] = new String[1];
		rowTitles		= new CUIView[5];
		rowBackgrounds	= new CUIView[5];
		rowViews		= new SLView[5];
		actionButtons	= new CUIView[4];
		// Twelve slots cap the name length; maxLength must not exceed this, since the display
		// loops index charSlots up to maxLength.
		inputChars		= new String[12];
		inputStates		= new int[12];
		charSlots		= new CUIView[12];
		actionLabels = new String[4];

		//===========================================================================
		// パネル開始処理
		//===========================================================================
		initViews();
	}

	// 戻り値: 1 = 終了ボタン, 2 = タッチ中
	public int handleTouch(SLTouchPanel touchPanel)
	{
		// Bit 2 collects "something is held down"; bit 1 is only returned alone, from the finish
		// button.
		int ret = 0;

		if(finishButton.isTouching())
			ret |= 2;
		else
		if(finishButton.isTapped())
		{
			finishButton.setSelected(true);
			return 1;
		}

		// A tap on another tab switches rows and ends the call, so no key or action button is
		// handled in the same call.
		for(int i=0; i<rowTitles.length; i++)
		if(rowTitles[i].isTouching())
			ret |= 2;
		else
		if(rowTitles[i].isTapped() && selectedRow != i)
		{
			selectRow(i);
			return ret;
		}

		if(isKanaMode)
		{
			// Track length the thumb can travel; with the 220-high bar and 100-high thumb built in
			// initViews this is 120.
			float heightLimit = scrollBar.getSize().y-scrollThumb.getSize().y;
			if(scrollHandle.isVisible())
			{
				if(touchPanel.isHolding())
				{
					SLVec2 delta = touchPanel.getMoveDelta(0);

					SLVec2 pos = scrollThumb.getPosition();
					float yPos = pos.y;

					// The move is shrunk to keep the thumb within 0..heightLimit: at y 110 with a
					// drag of +20 and a limit of 120, delta becomes 10.
					if((pos.y+=delta.y)>heightLimit)
						delta.y = heightLimit-yPos;
					else
					if(pos.y<0.0f)
						delta.y = -yPos;

					scrollThumb.moveBy(0.0f, delta.y);
				}
				else
				{
					// Releasing ends the drag and snaps the thumb to the nearest page.
					scrollThumb.stopMoving();
					scrollHandle.hide();

					snapScroll();
				}

				scrollSpeed = heightLimit;
			}
			else
			{
				// A drag can start only by a touch-down on the handle, which shows it so the next
				// call takes the dragging branch.
				if(touchPanel.isTouchDown())
				if(scrollHandle.hitTest(touchPanel.getTouchPosition()))
					scrollHandle.show();

				scrollSpeed = 5.0f;
			}

			// Maps thumb position to row offset: a thumb at 60 of 120 with pageCount 4 gives -(0.5
			// * 44 * 4) = -88.
			scrollTarget = -(scrollThumb.getDestPosition().y/heightLimit * (cellHeight * pageCount));
		}

		SLView[] childen = rowViews[selectedRow].getChildren();
		if(!keyboardPanel.isTouchActive() && !keyboardPanel.isDragging())
			keyboardPanel.setTouchState(false, true);
		for(int i=0; i<childen.length; i++)
		{
			SLView iv = childen[i];
			if(iv.isTouching())
				ret |= 2;
			else
			if(iv.isTapped())
			{
				// Taps past maxLength are ignored, but the loop still stops at the first tapped
				// key.
				if(charCount < maxLength)
				{
					iv.getTag();
					if(inputChars[charCount]!=null)
					{
						SLFunc.release(inputChars[charCount]);
						inputChars[charCount] = null;
					}
					inputChars[charCount] = new String(iv.getTag());
					// The state chooses which character of the tag buildText shows; state 1 is
					// stored when typing in lowercase mode.
					inputStates[charCount] = isLowerCase ? 1 : 0;
					charCount++;
					updateInputDisplay();
				}
				break;
			}
		}

		for(int i=0; i<actionButtons.length; i++)
		if(actionButtons[i].isTouching())
			ret |= 2;
		else
		if(actionButtons[i].isTapped())
		{
			// Button 1 flips case, relabels every key and redoes the layout; it works even when no
			// characters have been entered.
			if(i == 1)
			{
				isLowerCase = !isLowerCase;
				clearText();

				updateShadowLayout();
				selectRow(selectedRow);
				break;
			}
			else
			if(charCount != 0)
			{
				switch(i)
				{
				case 0:// 消す
					// Delete only lowers the count; the string stays in its slot until a later key
					// overwrites and releases it.
					charCount--;
					break;
				case 2:// 濁
					// The two mark buttons toggle the last character between state 0 and state 2
					// (or 3); a lowercase character (state 1) is left alone, and button 2 on a
					// state-3 character sets it to 2.
					if(inputStates[charCount - 1] != 1)
						inputStates[charCount - 1] = (inputStates[charCount - 1] == 2) ? 0 : 2;
					break;
				case 3:// 点
					if(inputStates[charCount - 1] != 1)
						inputStates[charCount - 1] = (inputStates[charCount - 1] == 3) ? 0 : 3;
					break;
				}

				updateInputDisplay();
			}
		}
		return ret;
	}

	public void addRow(String key, String values)
	{
		// Rows fill tabs in call order, and the tab arrays hold five.
		int index = rowCount++;

		// Recomputed on each call, so kana mode holds only while fewer than three rows exist: the
		// first two calls set it and the third clears it.
		isKanaMode = (rowCount < 3);

		rowTitles[index].setText(key);

		rowBackgrounds[index].show();

		// Entries are split on the pipe; an empty entry becomes a hidden key that still takes a
		// grid cell, and String.split drops trailing empty entries.
		rowChars[index] = values.split(SLFunc.escapeRegex("|"));
		int len = rowChars[index].length;
		for(int i=0; i < len; i++)
		{
			boolean isEmpty = (rowChars[index][i].length() == 0);

			String text = isEmpty ?
					"" : rowChars[index][i].substring(0, 1)	;

			CUIButton iv = new CUIButton();
			iv.setText3(text);
			iv.setSize(44, buttonHeight);
			{
				// Rows with more than 30 keys use 5 columns and others 6, matching the panel width
				// set in updateShadowLayout; with 40 keys, key 7 sits at column 2, row 1, i.e.
				// (100, 44).
				int w = (len > 30) ? 5 : 6;
				iv.setPosition(((float)(i%w)) * cellWidth, ((float)(i/w)) * cellHeight);
				iv.setSize(44, buttonHeight);
			}
			// The full entry is the tag: its first character is the key label, and later
			// characters are the variants that input states select.
			iv.setTag(rowChars[index][i]);
			iv.setChildrenTouchable(false);
			if(isEmpty)
				iv.hide();

			rowViews[index].addChild(iv);
		}

		// Pages follow the longest row: 50 keys give 50/5-5 = 5 pages, while 30 or fewer never
		// exceed the initial 1.
		int pages = len/5-5;
		if(pages > pageCount)
			pageCount = pages;
	}

	public void selectRow(int index)
	{
		selectedRow = index;

		updateShadowLayout();

		// currentPage is not reset here, so a newly selected tab opens at the page the previous
		// one was scrolled to.
		scrollTarget = -currentPage*rowHeight;

		// The row is placed at its target at once, so isReady is true right after a switch.
		rowViews[selectedRow].setPosition(0f, scrollTarget);
	}

	public String buildText(boolean fill)
	{
		String text = "";
		// With maxLength 4 and two characters entered, fill gives the two chosen characters
		// followed by "**"; without fill it gives only the two.
		int len = fill ? maxLength : charCount;
		for(int i=0; i < len; i++)
		{
			if(i<charCount)
			{
				int state = inputStates[i];
				// A '#' at the state's index marks a missing variant, so the base character is
				// used and the state is set back to 0.
				String chara = inputChars[i].substring(state, state+1);
				if(chara.equals("#"))
				{
					chara = inputChars[i].substring(0, 1);
					inputStates[i] = 0;
				}
				text+=chara;
			}
			else
				text+="*";
		}

		return text;
	}

	public void reset(int nameLen)
	{
		// Only the count is cleared; old strings stay in inputChars until they are overwritten.
		charCount = 0;
		setMaxLength(nameLen);
		selectRow(0);
	}

	public void clearText()
	{
		// Outside kana mode, the first tab's title follows the case toggle.
		if(!isKanaMode)
			{
				String text = rowTitles[0].getTextView().getText();
				rowTitles[0].setText(isLowerCase ? text.toLowerCase() : text.toUpperCase());
			}
			for(int i=0; i < rowCount; i++)
			{
				int len = rowChars[i].length;
				for(int j=0; j < len; j++)
				{
					boolean isEmpty = (rowChars[i][j].length() == 0);

					if(!isEmpty)
					{
						// Keys are found by tag; each label is redrawn with the tag's character at
						// index 1 in lowercase mode and index 0 otherwise, falling back to the
						// first character on '#'.
						CUIButton iv = (rowViews[i].findChild(rowChars[i][j]) instanceof CUIButton) ?
								((CUIButton)(rowViews[i].findChild(rowChars[i][j]))) : null;

						String text;
						int s = isLowerCase ? 1 : 0;
						if((text = rowChars[i][j].substring(s, s+1)).equals("#"))
							text = rowChars[i][j].substring(0, 1);
						iv.setText3(text);
					}
				}
			}
	}

	public void updateShadowLayout()
	{
		//++shadow layout
		{
			// Tabs share the view width evenly: 4 rows over 320 give 80 each. Every tab but the
			// last is one pixel wider, so neighbours overlap.
			float rowWidth = getSize().x/rowCount;

			// Tabs sit at y -37, above the view's top edge.
			float yPos = -40+3;
			float xPos = 0;
			for(int i=0; i<rowCount; i++, xPos+=rowWidth)
			{
				rowBackgrounds[i].setPosition(xPos, yPos);
				rowBackgrounds[i].setSize(rowWidth +(i==rowCount-1 ? 0 : 1), 40);

				rowTitles[i].setPosition(5, 5);
				rowTitles[i].setSize(rowWidth-5*2, 40-5*2);
				rowTitles[i].setSelected(true);

				rowViews[i].setVisible(selectedRow == i);
			}

			// Action buttons go 5 pixels below the keyboard panel: with the panel at y 12 and 220
			// high, they sit at 237.
			float top = keyboardPanel.getSize().y + keyboardPanel.getPosition().y + 5;

			actionButtons[0].setPosition(180, top);
			actionButtons[0].setSize(120, 40);
			{
				float left = keyboardPanel.getPosition().x+5;
				// Kana mode shows the two mark buttons and hides the case toggle; otherwise the
				// case toggle shows the label of the case it switches to.
				if(isKanaMode)
				{
					actionButtons[0].setText("もどる");

					actionButtons[2].setText("゛");
					actionButtons[2].show();
					actionButtons[2].setPosition(left, top);
					actionButtons[2].setSize(60, 40);

					actionButtons[3].setText("゜");
					actionButtons[3].show();
					actionButtons[3].setPosition(left+60+5, top);
					actionButtons[3].setSize(60, 40);

					actionButtons[1].hide();

					finishButton.setText("おわる");
				}
				else
				{
					actionButtons[1].setText(isLowerCase ? actionLabels[0] : actionLabels[1]);
					actionButtons[1].setPosition(left, top);
					actionButtons[1].setSize(120, 40);
					actionButtons[1].show();

					actionButtons[0].setText(actionLabels[2]);
					actionButtons[0].show();
					actionButtons[2].hide();
					actionButtons[3].hide();

					finishButton.setText(actionLabels[3]);
				}
			}
		}
		{
			SLVec2 size = nameDisplay.getSize();
			// Centred over the 320 width: the 200-wide display sits at x 60 and y -84, above the
			// view.
			nameDisplay.setPosition((screenSize.x-size.x)/2f, -(size.y+44));

			nameTitle.setPosition((screenSize.x-size.x)/2f, -(size.y+44));

			for(int i=0; i<charSlots.length; i++)
			{
				if(i<maxLength)
				{
					charSlots[i].show();
					size = charSlots[i].getSize();
					// Slots are centred as a group: with maxLength 4 and 12-wide slots the group
					// is 48 wide, and slot i lands at x 136 + 12 i.
					float totalWidth = size.x*maxLength;
					charSlots[i].setPosition((screenSize.x-totalWidth)/2f + size.x*i, -(size.y+44));
				}
				else
					charSlots[i].hide();
			}
			updateInputDisplay();
		}
		{
			// Scroll bar visibility and panel width follow the selected row's key count, matching
			// the 5- or 6-column grid from addRow (250 or 300 wide).
			scrollBar.setVisible(rowChars[selectedRow].length > 30);

			int w = (rowChars[selectedRow].length>30) ? 5 : 6;
			keyboardPanel.setSize(w*cellWidth, cellHeight*5);

			for(int i=0; i<rowCount; i++)
			{
				rowBackgrounds[i].getFrame().clearClipRects();
				{
					// タブ枠の辺フラグ
					int flagsText = 0xC00;
					if(i>0)
						flagsText = 0xD04;
					if(i<rowCount-1)
						flagsText |= 0x200;
					if(i==selectedRow)
					{
						flagsText |= 2;
					}
					rowBackgrounds[i].getFrame().setBorder(flagsText, true);
				}
				// The selected tab cannot be tapped again, matching the selectedRow check in
				// handleTouch.
				rowTitles[i].setTouchable(i!=selectedRow);
				rowTitles[i].setHighlighted(i==selectedRow);
			}

			getFrame().clearClipRects();
			getFrame().setBorder(1, true);
		}
	}

	public void setMaxLength(int len)	{ maxLength = len; }

	public void snapScroll()
	{
		float height = scrollBar.getSize().y-scrollThumb.getSize().y;
		float pos = scrollThumb.getPosition().y;

		// Rounds to the nearest page: a track of 120 with 4 pages gives a slide of 30, so y 50 is
		// page 1 plus 20; 20 is at least 15, so it becomes page 2 and the thumb moves to 60.
		float slideWidth = height/pageCount;

		currentPage = (int)(pos/slideWidth);
		if(pos-currentPage*slideWidth >= slideWidth/2f)
			currentPage++;

		scrollThumb.setPosition(0, currentPage*slideWidth);
	}

	@Override
	public boolean isReady()
	{
		SLVec2 pos = rowViews[selectedRow].getPosition();
		// The exact float compare works because isAvailable stops on scrollTarget instead of
		// stepping past it.
		return scrollTarget == (pos.y);
	}

	@Override
	public boolean isAvailable()
	{
		SLVec2 pos = rowViews[selectedRow].getPosition();

		// One animation step toward scrollTarget, clamped at the target; going from 0 to -88 at
		// speed 5 takes 18 calls.
		if(pos.y< scrollTarget)
		{
			if((pos.y+=scrollSpeed)> scrollTarget)
				pos.y = scrollTarget;
		}
		else
		if((pos.y-=scrollSpeed)< scrollTarget)
			pos.y = scrollTarget;

		rowViews[selectedRow].setLocation(pos);
		return isReady();
	}

// Internal
	private void initViews()
	{
		isKanaMode = true;
		isLowerCase = false;

		setTouchable(false);

		rowCount = 0;
		selectedRow = 0;

		hasPendingInput = false;

		{
			// Keyboard panel is 250 wide and five key rows tall (220), with clipping on.
			keyboardPanel = new SLView(12, 12, panelWidth, cellHeight*5);
			keyboardPanel.setClipping(true);
			keyboardPanel.setTouchable(true);
			keyboardPanel.setScrollable(true);

			for(int i=0; i<rowTitles.length; i++)
			{
				rowTitles[i] = new CUIView();
				rowTitles[i].setTextAlign(1);
				rowTitles[i].setChildrenTouchable(false);
				rowTitles[i].setButtonStyle(1);

				rowBackgrounds[i] = new CUIView();
				rowBackgrounds[i].setDepth(10);
				rowBackgrounds[i].hide();
				rowBackgrounds[i].setTouchable(false);
				rowBackgrounds[i].addChild(rowTitles[i]);

				addChild(rowBackgrounds[i]);

				rowViews[i] = new SLView();//创建子的panel
				rowViews[i].hide();
				rowViews[i].setTouchable(true);
				// Each row view is 1024 tall (256<<2), far taller than the panel that shows it.
				rowViews[i].setSize(keyboardPanel.getSize().x, 256<<2);//毎行表示領域
				keyboardPanel.addChild(rowViews[i]);
			}
			{
				cursorView = new SLView();
				// The whole view sits at y 95 and is 320 x 286; screenSize mirrors this size for
				// centring.
				setPosition(0, 95);
				setSize(320, 572/2f);

				cursorView.setLocation(keyboardPanel.getPosition());
				addChild(keyboardPanel);
				keyboardPanel.addChild(cursorView);
			}

			//アクションボタン
			for(int i=0; i<actionButtons.length; i++)
			{
				actionButtons[i] = new CUIView();
				actionButtons[i].setChildrenTouchable(false);
				actionButtons[i].setButtonStyle(1);

				addChild(actionButtons[i]);
			}

			finishButton = new CUIView();
			finishButton.setButtonStyle(0);
			finishButton.setSize(120, 36);
			// The finish button sits 4 pixels below the view's bottom edge, at y 290.
			finishButton.setPosition(100, screenSize.y+4);
			finishButton.setText("おわる");
			finishButton.setDecorated(false);
			finishButton.setFrameType(0);

			finishButton.setTextAlign(1);

			addChild(finishButton);

			//入力された文字列初期化
			for(int i=0; i<inputChars.length; i++)
				inputChars[i] = new String("");
		}
		{
			//名前表示枠
			nameDisplay = new CUIView();
			nameDisplay.setChildrenTouchable(false);
			nameDisplay.setTouchable(false);
			nameDisplay.setSize(200, 40);
			nameDisplay.getTextView().setCentered(true);
			nameDisplay.getTextView().setCharSpacing(2);

			charCount = 0;
			// Default name length is 4 until reset sets another.
			setMaxLength(4);

			actionLabels[0] = "A";// Upper
			actionLabels[1] = "a";// Lower
			actionLabels[2] = "Delete";// Del
			actionLabels[3] = "Finish";// Fin

			nameTitle = new CUIView();
			nameTitle.setChildrenTouchable(false);
			nameTitle.setTouchable(false);
			nameTitle.setSize(200, 40);
			nameTitle.getTextView().setCentered(true);
			nameTitle.getTextView().setCharSpacing(2);
			addChild(nameTitle);

			//文字枠
			for(int i=0; i<charSlots.length; i++)
			{
				charSlots[i] = new CUIView();
				charSlots[i].getFrame().hide();
				charSlots[i].setChildrenTouchable(false);
				charSlots[i].setTouchable(false);
				charSlots[i].setSize(12, 40);

				addChild(charSlots[i]);
			}
		}
		{
			// Scroll bar is 15 wide at x 285, level with the keyboard panel and as tall; the black
			// inset leaves a white outline.
			scrollBar = new SLRectView(screenSize.x-35, keyboardPanel.getPosition().y, 15, keyboardPanel.getSize().y, SLColor.rgb(255, 255, 255));
			scrollBar.setDrawMode(1);

			SLVec2 size = scrollBar.getSize();
			SLRectView hRect = new SLRectView(0, outlineHeight, size.x-outlineWidth*2, size.y-outlineHeight*2, SLColor.rgb(0, 0, 0));
			hRect.setDrawMode(1);
			scrollBar.addChild(hRect);

			// The thumb is 100 tall; its handle child is the 30-wide area handleTouch hit-tests to
			// start a drag.
			scrollThumb = new SLRectView(0, 0, size.x, 100, SLColor.rgb(0, 0, 0));
			scrollThumb.setDrawMode(1);
			hRect = new SLRectView(0, 1, size.x-outlineWidth, 98, SLColor.rgb(255, 255, 255));
			hRect.setDrawMode(1);
			scrollThumb.addChild(hRect);

			size = scrollThumb.getSize();
			scrollHandle = new SLView(0, 0, handleWidth, size.y);
			scrollHandle.setDrawMode(1);
			scrollThumb.addChild(scrollHandle);

			scrollHandle.hide();

			scrollBar.addChild(scrollThumb);

			addChild(scrollBar);

			currentPage = 0;	pageCount = 1;
		}

	}

	public void updateInputDisplay()
	{
		// The padded text always has maxLength characters, one per visible slot.
		String str = buildText(true);
		nameDisplay.setText(buildText(true));

		for(int i=0; i<maxLength; i++)
			charSlots[i].setText(str.substring(i, i+1));
	}

	private SLView	keyboardPanel;
	private int rowCount;
	private SLView[] rowViews;
	private CUIView[] rowBackgrounds;
	private CUIView[] rowTitles;
	/**
	 * Tab whose keys are shown and accept taps.
	 */
	private int selectedRow;

	private CUIView nameDisplay;
	private CUIView nameTitle;
	private int maxLength;
	private int charCount;

	private SLView cursorView;
	private String[] actionLabels;
	private CUIView[] actionButtons;
	private CUIView finishButton;

	/**
	 * True while fewer than three rows have been added; switches the action buttons between the
	 * mark buttons and the case toggle.
	 */
	private boolean isKanaMode;
	private boolean isLowerCase;

	private boolean hasPendingInput;
	private SLRectView scrollBar;
	private SLView scrollHandle;
	private SLRectView scrollThumb;
	/**
	 * Number of thumb stops, starting at 1; addRow raises it from the longest row.
	 */
	private int pageCount;
	private String[][] rowChars;
	private String[] inputChars;
	/**
	 * Per entered character, which character of its tag to show: 0 base, 1 lowercase, 2 and 3 from
	 * the two mark buttons.
	 */
	private int[] inputStates;
	private CUIView[] charSlots;
}
