/*
 * Builds and runs an on-screen name-entry keyboard. Each addRow call adds a tab whose key strings
 * become buttons. layoutRows places the tabs, the action buttons, the echo and preview fields and
 * the character cells. handleTouch turns touches into typed characters, deletions and case
 * changes. Typed characters are kept as whole key strings in inputChars with a case code in
 * inputCase, and getInputText picks one character from each. Rows must be added before layoutRows
 * or resetInput runs, and canInteract then eases the current row toward scrollTarget on each call
 * until isInteractable reports arrival.
 */
package com.valvirio.android_googleplay.dq2_gp;

class CNameInput extends CUIView
{
	/** The input's size, its scale. */
	private final SLVec2 size = this.scale;

	public CNameInput()
	{
		// Each row starts as a one-slot array, so entryChars[currentIndex].length can be read in
		// layoutRows even before any row is added.
		for ( int i = 0; i < entryChars.length; i++ )
		{
			entryChars[i] = new String[1];
		}
		initViews();
	}
	
	private void initViews()
	{
		scrollable		= true;
		lowerCase		= false;
		setTouchable(false);
		
		entryCount		= 0;
		currentIndex	= 0;
		locked			= false;

		// Five columns by five key lines, 250 by 220. layoutRows later resizes the width to 5 or 6
		// columns.
		keyPanel			= new SLView(12.0f, 12.0f,
											   columnWidth * 5,
											   cellHeight * 5);
		keyPanel.setVisible(true);
		keyPanel.setTouchable(true);
		keyPanel.setTouchEnabled(true);

		// Sets up one tab for each of the five possible rows: a label inside a panel on this view,
		// and a key row under keyPanel. The rows stay disabled until layoutRows enables the
		// current one.
		for ( int i = 0; i < 5; i++ )
		{
			entryLabels[i] = new CUIView();
			entryLabels[i].setScrollMode(1);
			entryLabels[i].setChildrenEnabled(false);
			entryLabels[i].setFrameImage(1);
			entryPanels[i] = new CUIView();
			entryPanels[i].setZOrder(10);
			entryPanels[i].disable();
			entryPanels[i].setTouchable(false);
			entryPanels[i].addChild(entryLabels[i]);
			addChild(entryPanels[i]);
			entryRows[i] = new SLView();
			entryRows[i].disable();
			entryRows[i].setTouchable(true);
			entryRows[i].setScale(keyPanel.getScale().x, 1024.0f);
			keyPanel.addChild(entryRows[i]);
		}

		actionPanel = new SLView();

		setPosition(0.0f, 95.0f);
		setScale(320.0f, 286.0f);
		actionPanel.applyPosition(keyPanel.getPosition());

		addChild(keyPanel);
		keyPanel.addChild(actionPanel);

		for ( int i = 0; i < 4; i++ )
		{
			actionButtons[i] = new CUIView();
			actionButtons[i].setChildrenEnabled(false);
			actionButtons[i].setFrameImage(1);
			addChild(actionButtons[i]);
		}

		okButton = new CUIView();
		okButton.setFrameImage(0);
		okButton.setScale(120.0f, buttonHeight - 4.0f);
		okButton.setPosition(100.0f, size.y + 4.0f);
		okButton.setTitle("おわる");
		okButton.setEnabled(false);
		okButton.addOverlay(0);
		okButton.setScrollMode(1);
		addChild(okButton);

		// Twelve slots bound how many characters can be typed. A setMaxLength value above 12 would
		// index past these arrays and past charCells.
		for ( int i = 0; i < 12; i++ )
		{
			inputChars[i] = new String("");
		}
		echoField = new CUIView();
		echoField.setChildrenEnabled(false);
		echoField.setTouchable(false);
		echoField.setScale(200.0f, buttonHeight);
		echoField.getTextView().setFixedSpacing(true);
		echoField.getTextView().setCharSpacing(2.0f);
		inputLength			= 0;
		setMaxLength(4);

		actionLabels[0]		= new String("A");
		actionLabels[1]		= new String("a");
		actionLabels[2]		= new String("Delete");
		actionLabels[3]		= new String("Finish");

		previewField = new CUIView();
		previewField.setChildrenEnabled(false);
		previewField.setTouchable(false);
		previewField.setScale(200.0f, buttonHeight);
		previewField.getTextView().setFixedSpacing(true);
		previewField.getTextView().setCharSpacing(2.0f);
		addChild(previewField);

		for ( int i = 0; i < 12; i++ )
		{
			charCells[i] = new CUIView();
			charCells[i].getFrameView().disable();
			charCells[i].setChildrenEnabled(false);
			charCells[i].setTouchable(false);
			charCells[i].setScale(12.0f, buttonHeight);
			addChild(charCells[i]);
		}

		// The scroll bar spans the keyPanel height of 220 and has a 2-unit black inner border. The
		// thumb is 100 high, leaving the 120 units of travel that handleTouch and snapScroll both
		// compute as space.
		scrollBar = new SLRectView(size.x - 35.0f, keyPanel.getPosition().y,
								   15.0f, keyPanel.getScale().y,
								   SLColor.rgb(255, 255, 255));
		scrollBar.setAlignment(1);
		SLVec2	size_out = scrollBar.getScale();
		SLRectView second_out = new SLRectView(0.0f, 2.0f,
											   size_out.x - 2 * 2,
											   size_out.y - 2 * 2,
											   SLColor.rgb(0, 0, 0));
		second_out.setAlignment(1);
		scrollBar.addChild(second_out);

		int			thumb_height = 100;
		scrollThumb = new SLRectView(0.0f, 0.0f,
									 size_out.x, thumb_height,
									 SLColor.rgb(0, 0, 0));
		scrollThumb.setAlignment(1);
		SLRectView second_in = new SLRectView(0.0f, 1.0f,
											  size_out.x - 1 * 2,
											  thumb_height - 1 * 2,
											  SLColor.rgb(255, 255, 255));
		second_in.setAlignment(1);
		scrollThumb.addChild(second_in);

		int			drag_width	= 30;
		SLVec2		size_in			= scrollThumb.getScale();
		// The drag handle covers the thumb. It is enabled only while a drag is in progress, after
		// handleTouch sees a press inside it.
		dragHandle = new SLView(0.0f, 0.0f,
								drag_width, size_in.y);
		dragHandle.setAlignment(1);
		scrollThumb.addChild(dragHandle);
		dragHandle.disable();

		scrollBar.addChild(scrollThumb);
		addChild(scrollBar);

		// scrollSteps starts at 1, so snapScroll never divides by zero; addRow only ever raises
		// it.
		scrollIndex		= 0;
		scrollSteps		= 1;
	}

	/**
	 * Returns a bit mask with 2 set while any button is held. It returns 1 at once, after a reset,
	 * when the OK button reports a drag. A drag on another tab's label switches rows and returns
	 * at once; otherwise scrolling, keys and action buttons are all handled in the same call.
	 */
	public int handleTouch(SLTouchPanel s)
	{
		int ret = 0;
		if ( okButton.isTouchPressed() )
		{
			ret |= 2;
		}
		else if ( okButton.isDragged() )
		{
			okButton.resetState(true);
			return 1;
		}
		for ( int i = 0; i < 5; i++ )
		{
			if ( entryLabels[i].isTouchPressed() )
			{
				ret |= 2;
			}
			else if ( entryLabels[i].isDragged() && currentIndex != i )
			{
				selectRow(i);
				return ret;
			}
		}
		if ( scrollable )
		{
			float space = scrollBar.getScale().y
				- scrollThumb.getScale().y;
			// While dragging, the thumb offset follows the finger but is clamped to [0, space].
			// For example, a thumb at 100 with space 120 and a drag of +40 gets offset 20. On
			// release the offset is dropped and snapScroll settles the thumb onto a step.
			if ( dragHandle.isEnabled() )
			{
				if ( s.isFirstDown() )
				{
					SLVec2	drag	= s.getRelativePosition(0);
					SLVec2	pos		= scrollThumb.getPosition();
					float	y0		= pos.y;
					if ( (pos.y += drag.y) > space )
					{
						drag.y = space - y0;
					}
					else if ( pos.y < 0.0f )
					{
						drag.y = - y0;
					}
					scrollThumb.setOffset(0.0f, drag.y);
				}
				else
				{
					scrollThumb.resetOffset();
					dragHandle.disable();
					snapScroll();
				}
				// A speed equal to the whole travel lets canInteract follow the thumb in one call
				// while dragging. Otherwise the row eases at 5 units per call.
				scrollSpeed = space;
			}
			else
			{
				if ( s.isFirstJustPressed()
					 && dragHandle.containsPoint(s.getFirstPosition()) )
				{
					dragHandle.enable();
				}
				scrollSpeed = 5.0f;
			}
			// Maps thumb travel onto row scroll: with space 120, scrollSteps 3 and the thumb at
			// 60, the target is -(60/120 * 132) = -66.
			scrollTarget = - (scrollThumb.getDrawPosition().y / space
				* (cellHeight * scrollSteps));
		}
		// key buttons of the current row
		SLView [] cloned = entryRows[currentIndex].snapshotChildren();
		if ( ! keyPanel.isTouchActive() && ! keyPanel.hasTouchState() )
		{
			keyPanel.propagateRedraw(false, true);
		}
		touch:
		for ( int touch = 0; touch < cloned.length; touch++ )
		{
			SLView button = cloned[touch];
			if ( button.isTouchPressed() )
			{
				ret |= 2;
			}
			else if ( button.isDragged() )
			{
				// A released key stores its whole key string, not just the shown character, so a
				// later case change can pick another character from it. Keys past maxLength are
				// ignored, and only one key is taken per call.
				if ( inputLength < maxLength )
				{
					button.getName();
					if ( inputChars[inputLength] != null )
					{
						SLFunc.consume((Object) inputChars[inputLength]);
						inputChars[inputLength] = null;
					}
					inputChars[inputLength]
						= new String(button.getName());
					inputCase[inputLength]
						= lowerCase ? 1 : 0;
					inputLength++;
					updateDisplay();
				}
				break touch;
			}
		}
		for ( int button = 0; button < 4; button++ )
		{
			if ( actionButtons[button].isTouchPressed() )
			{
				ret |= 2;
			}
			else if ( actionButtons[button].isDragged() )
			{
				// Button 1 flips case, retitles every key and relays out the view. It then
				// re-selects the row to reset scrolling, leaving the typed text untouched.
				if ( button == 1 )
				{
					lowerCase = ! lowerCase;
					updateOverlayLayout();
					layoutRows();
					selectRow(currentIndex);
					break;
				}
				// The remaining buttons act on the last typed character, so with nothing typed
				// they do nothing.
				if ( inputLength == 0 ) continue;
				int index = inputLength - 1;
				switch ( button )
				{
				case	0:
					inputLength--;
					break;
				// Buttons 2 and 3 toggle the last character's case code between 0 and 2 or 3,
				// choosing the third or fourth character of its key string. Characters typed in
				// lower case (code 1) are left alone. Pressing 2 and then 3 gives code 3, not 0.
				case	2:
					if ( inputCase[index] != 1 )
					{
						inputCase[index]
							= inputCase[index] == 2
							? 0 : 2;
					}
					break;
				case	3:
					if ( inputCase[index] != 1 )
					{
						inputCase[index]
							= inputCase[index] == 3
							? 0 : 3;
					}
					break;
				default:
					break;
				}
				updateDisplay();
			}
		}
		return ret;
	}
	
	/**
	 * Appends a tab named name, splitting string on '|' into key strings. An empty piece becomes a
	 * disabled blank key. Keys are laid 6 per line, or 5 when the row has more than 30, so with 40
	 * keys key 7 sits at (100, 44). The arrays hold five rows.
	 */
	public void addRow(String name, String string)
	{
		int index = entryCount++;
		// Scroll mode is on only while fewer than three rows exist. It also decides which action
		// buttons layoutRows shows.
		scrollable = entryCount < 3;
		entryLabels[index].setTitle(name);
		entryPanels[index].enable();
		entryChars[index] = string.split(SLFunc.escapeRegex("|"));
		int number = entryChars[index].length;
		for ( int button = 0; button < number; button++ )
		{
			String title = entryChars[index][button]
				.length() == 0 ? "" : entryChars[index][button].substring
				(0, 1);
			CUIButton buttonFace = new CUIButton();
			buttonFace.setText6(title);
			buttonFace.setScale(cellHeight, buttonHeight);
			int columns = number > 30 ? 5 : 6;
			buttonFace.setPosition
				(button % columns * columnWidth,
				 button / columns * cellHeight);
			buttonFace.setScale(cellHeight, buttonHeight);
			buttonFace.setName(entryChars[index][button]);
			buttonFace.setChildrenEnabled(false);
			if ( entryChars[index][button].length() == 0 )
			{
				buttonFace.disable();
			}
			entryRows[index].addChild(buttonFace);
		}
		// Extra scroll steps are the key lines beyond the five visible: 40 keys at 5 per line make
		// 8 lines, so 3 steps. The largest value over all rows is kept.
		int steps = number / 5 - 5;
		if ( steps > scrollSteps ) scrollSteps = steps;
	}

	/**
	 * Retitles each non-empty key with the character of its key string at index 1 when lowerCase
	 * is set, else index 0. It falls back to the first character where that position holds '#', so
	 * key strings need a second character before lower case is chosen. Outside scroll mode the
	 * first tab's title also changes case.
	 */
	public void updateOverlayLayout()
	{
		if ( ! scrollable )
		{
			String title = entryLabels[0].getTextView().getText();
			entryLabels[0].setTitle(lowerCase
									? title.toLowerCase()
									: title.toUpperCase());
		}
		for ( int row = 0; row < entryCount; row++ )
		{
			int number = entryChars[row].length;
			for ( int button = 0; button < number; button++ )
			{
				boolean isEmpty = entryChars[row][button]
					.length() == 0;
				if ( isEmpty ) continue;

				Object nd_button = entryRows[row].
					findChildByName(entryChars[row][button]);
				CUIButton buttonFace = nd_button
					instanceof CUIButton
					? (CUIButton) nd_button : null;
				int caseCode = lowerCase ? 1 : 0;
				String title = entryChars[row][button]
					.substring(caseCode, caseCode + 1);
				if ( title.equals("#") )
				{
					title = entryChars[row][button]
						.substring(0, 1);
				}
				buttonFace.setText6(title);
			}
		}
	}

	public void setMaxLength(int result)
	{
		maxLength = result;
	}

	/**
	 * Lays out tabs side by side across the view width: at 320 wide with 4 rows each tab is 80
	 * wide, all but the last one unit wider so neighbours overlap, and all sit 37 above the top.
	 * It then places and titles the action buttons for the current mode, centres the text fields
	 * and cells, and refreshes the display.
	 */
	public void layoutRows()
	{
		float cellWidth = getScale().x / entryCount;
		float yOffset = 0.0f
			- buttonHeight + 1.5f * padding;
		float xOffset = 0.0f;
		for ( int i = 0; i < entryCount; i++ )
		{
			entryPanels[i].setPosition(xOffset, yOffset);
			entryPanels[i].setScale
			((i == entryCount - 1 ? 0 : 1) + cellWidth,
			 buttonHeight);
			entryLabels[i].setPosition(2.5f * padding, 2.5f * padding);
			entryLabels[i].setScale
			(cellWidth - 2.5f * padding * 2,
			 buttonHeight - 2.5f * padding * 2);
			entryLabels[i].resetState(true);
			xOffset += cellWidth;
			entryRows[i].setEnabledFlag(currentIndex == i);
		}

		SLVec2 position = keyPanel.getPosition();
		float bottomY = 2.5f * padding + (keyPanel.getScale().y + position.y);

		actionButtons[0].setPosition(120.0f * 1.5f, bottomY);
		actionButtons[0].setScale(120.0f, buttonHeight);

		float leftX = 2.5f * padding + position.x;
		if ( scrollable )
		{
			actionButtons[0].setTitle("もどる");
			actionButtons[2].setTitle("゛");
			actionButtons[2].enable();
			actionButtons[2].setPosition(leftX, bottomY);
			actionButtons[2].setScale(60.0f, buttonHeight);
			actionButtons[3].setTitle("゜");
			actionButtons[3].enable();
			actionButtons[3].setPosition(leftX + 60.0f + 2.5f * padding,
										 bottomY);
			actionButtons[3].setScale(60.0f, buttonHeight);
			actionButtons[1].disable();
			okButton.setTitle("おわる");
		}
		else
		{
			// The case button is titled with the case it will switch to, so it shows "A" while
			// lower case is on.
			actionButtons[1].setTitle(lowerCase
									  ? actionLabels[0]
									  : actionLabels[1]);
			actionButtons[1].setPosition(leftX, bottomY);
			actionButtons[1].setScale(120.0f, buttonHeight);
			actionButtons[1].enable();
			actionButtons[0].setTitle(actionLabels[2]);
			actionButtons[0].enable();
			actionButtons[2].disable();
			actionButtons[3].disable();
			okButton.setTitle(actionLabels[3]);
		}

		SLVec2 textScale = echoField.getScale();
		echoField.setPosition((size.x - textScale.x) / 2.0f,
							  - (textScale.y + cellHeight));
		previewField.setPosition((size.x - textScale.x) / 2.0f,
								 - (textScale.y + cellHeight));
		
		// The first maxLength cells form a box centred on the view: at width 320, 4 cells of 12
		// start at x 136.
		for ( int i = 0; i < 12; i++ )
		{
			if ( i < maxLength )
			{
				charCells[i].enable();
				SLVec2 cellScale = charCells[i].getScale();
				float boxWidth = cellScale.x * maxLength;
				charCells[i].setPosition
					((size.x - boxWidth) / 2.0f + cellScale.x * i,
					 - (cellScale.y + cellHeight));
			}
			else
			{
				charCells[i].disable();
			}
		}
		updateDisplay();
		// The scroll bar and the 5-column layout apply only to rows with more than 30 keys, giving
		// a key panel 250 or 300 wide.
		scrollBar.setEnabledFlag(entryChars[currentIndex].length > 30);

		int columns = entryChars[currentIndex].length > 30 ? 5 : 6;
		keyPanel.setScale(columns * columnWidth, cellHeight * 5);
		// Each tab's frame flags depend on whether it has a tab to its left and to its right, and
		// whether it is selected. The selected tab's label also stops taking touches and hides its
		// frame.
		for ( int i = 0; i < entryCount; i++ )
		{
			entryPanels[i].getFrameView().clearFlagMask();
			int flagMask = 3072;
			if ( i > 0 )
				flagMask = 3332;
			if ( i < entryCount - 1 )
				flagMask |= 0x200;
			if ( i == currentIndex )
				flagMask |= 2;
			entryPanels[i].getFrameView().setFlag(flagMask, true);
			entryLabels[i].setTouchable(i != currentIndex);
			entryLabels[i].setFrameHidden(i == currentIndex);
		}
		getFrameView().clearFlagMask();
		getFrameView().setFlag(1, true);
	}

	/**
	 * Moves the current row's y one scrollSpeed step toward scrollTarget, clamping so it never
	 * passes it. Going from 0 toward -66 at speed 5 takes 14 calls. Returns whether the target has
	 * been reached.
	 */
	@Override
	public boolean canInteract()
	{
		SLVec2 position = entryRows[currentIndex].getPosition();
		if ( position.y < scrollTarget )
		{
			if ( (position.y += scrollSpeed) > scrollTarget )
			{
				position.y = scrollTarget;
			}
		}
		else
		{
			if ( (position.y -= scrollSpeed) < scrollTarget )
			{
				position.y = scrollTarget;
			}
		}
		entryRows[currentIndex].applyPosition(position);
		return isInteractable();
	}

	@Override
	public boolean isInteractable()
	{
		SLVec2 position = entryRows[currentIndex].getPosition();
		return scrollTarget == position.y;
	}

	/**
	 * Takes from each typed key string the character at its case code, and with total set pads
	 * with '*' to maxLength. For example, one 'a' with maxLength 4 gives "a***". A '#' or 'ヴ' at
	 * that position falls back to the first character and resets the stored code to 0, so this
	 * call changes inputCase.
	 */
	public String getInputText(boolean total)
	{
		int count = total ? maxLength : inputLength;
		String text = "";
		for ( int i = 0; i < count; i++ )
		{
			if ( i < inputLength )
			{
				String piece = inputChars[i].substring
					(inputCase[i], inputCase[i] + 1);
				if ( piece.equals("#") )
				{
					piece = inputChars[i].substring(0, 1);
					inputCase[i] = 0;
				}
				if ( piece.equals("ヴ") )
				{
					piece = inputChars[i].substring(0, 1);
					inputCase[i] = 0;
				}
				text += piece;
			}
			else
			{
				text += "*";
			}
		}
		return text;
	}

	/**
	 * Relies on getInputText(true) returning exactly maxLength characters, one for each enabled
	 * cell.
	 */
	public void updateDisplay()
	{
		String text = getInputText(true);
		echoField.setTitle(text);
		for ( int i = 0; i < maxLength; i++ )
		{
			charCells[i].setTitle(text.substring(i, i + 1));
		}
	}

	/**
	 * Clears the scroll and the typed text and sets a new maximum. Selecting row 0 also relays out
	 * everything.
	 */
	public void resetInput(int length)
	{
		resetText();
		inputLength = 0;
		setMaxLength(length);
		selectRow(0);
	}

	/**
	 * The target comes from the snapped scroll step, so step 2 gives -88. The row is placed there
	 * at once, so canInteract reports it as settled.
	 */
	public void selectRow(int row)
	{
		currentIndex = row;
		layoutRows();
		scrollTarget = - scrollIndex * cellHeight;
		entryRows[currentIndex].setPosition(0.0f, scrollTarget);
	}

	/**
	 * Rounds the thumb to the nearest of scrollSteps equal steps. With space 120 and 3 steps each
	 * step is 40, so y 70 gives index 2 and the thumb moves to 80.
	 */
	public void snapScroll()
	{
		float space = scrollBar.getScale().y - scrollThumb.getScale().y;
		float y		= scrollThumb.getPosition().y;
		float step	= space / scrollSteps;
		scrollIndex = (int) (y / step);
		float	rest = y - (float) scrollIndex * step;
		if ( rest >= step / 2.0f ) scrollIndex++;
		scrollThumb.setPosition(0.0f, (float) scrollIndex * step);
	}

	/**
	 * Only returns the thumb to the top; the typed characters are kept.
	 */
	public void resetText()
	{
		scrollThumb.setPosition(0.0f, 0.0f);
		scrollIndex = 0;
	}

	private static final float columnWidth = 50.0f;
	private static final float cellHeight = 44.0f;
	private static final float keyHeight = 44.0f;
	private static final float buttonHeight = 40.0f;
	private static final float panelWidth = columnWidth * 5;
	private static final float tabHeight = 30.0f;
	private static final float borderWidth = 2.0f;
	private static final float padding = 2.0f;

	private SLView keyPanel;
	private SLView actionPanel;
	private CUIView [] entryLabels = new CUIView [5];
	private CUIView [] entryPanels = new CUIView [5];
	private SLView [] entryRows = new SLView [5];
	private CUIView [] actionButtons = new CUIView [4];
	private CUIView okButton;
	private CUIView echoField;
	private CUIView previewField;
	private CUIView [] charCells = new CUIView [12];
	/**
	 * maxLength is how many slots are shown; handleTouch never lets inputLength, the typed count,
	 * go past it.
	 */
	private int maxLength;
	private int inputLength;

	/**
	 * scrollSteps is how many extra key lines a row can scroll; scrollIndex is the snapped step
	 * now shown.
	 */
	private int scrollSteps;
	private int scrollIndex;
	private SLRectView scrollBar;
	private SLRectView scrollThumb;
	private SLView dragHandle;

	private boolean lowerCase;
	private boolean scrollable;

	/**
	 * One array of key strings per row, each string holding the characters one key can produce.
	 */
	private String [][] entryChars = new String [5][];
	private String [] actionLabels = new String [4];
	/**
	 * scrollTarget is the y the current row eases toward; scrollSpeed is how far it moves per
	 * canInteract call.
	 */
	private float scrollTarget;
	private float scrollSpeed;

	private boolean locked;

	/**
	 * entryCount rows have been added, and currentIndex selects the one that takes key presses.
	 */
	private int entryCount;
	private int currentIndex;

	/**
	 * For each typed position, the whole key string and which of its characters to use: 0 or 1 by
	 * the case when typed, 2 or 3 after the mark buttons.
	 */
	private String [] inputChars = new String [12];
	private int [] inputCase = new int [12];

	// ---- the names the adventure log and the message script use

	public int update(SLTouchPanel s)
	{
		return handleTouch(s);
	}

	public String getText(boolean total)
	{
		return getInputText(total);
	}

	public String getName(boolean total)
	{
		return getInputText(total);
	}

	public void addEntry(String name, String string)
	{
		addRow(name, string);
	}

	public void addTab(String name, String string)
	{
		addRow(name, string);
	}

	/**
	 * Must follow every addEntry or addTab call, so that the layout sees all rows.
	 */
	public void build()
	{
		layoutRows();
	}
}
