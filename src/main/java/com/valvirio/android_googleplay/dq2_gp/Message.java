/*
 * Runs a scripted message window that prints a text a character at a time and carries out
 * bracketed commands embedded in it. A text comes in through beginText or startText, or through
 * their table, bank and alias forms, and each later call to processMessage (through update or
 * refresh) advances it. Characters are appended to four stacked SLTextView rows, and the pen
 * position is tracked in lineOffset and columnOffset. Commands are matched by parseCommand against
 * COMMAND_TABLE; they can push substitutions onto a 16-deep text stack, jump to other table
 * entries, wait for taps, sounds or shops, ask yes/no questions, and read or change progress and
 * party data. The public flags are the state shared between the start methods and processMessage,
 * and nothing advances until a start call sets busy.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;

/**
 * Extends SLObject; the panel built in the constructor is also exposed as window, and the reset
 * override frees what the constructor created.
 */
public class Message extends SLObject
{
	// Pause lengths for the key command, indexed by the message speed setting
	private final int[] CHARACTER_SPEEDS;
	/**
	 * Command patterns that parseCommand tries in array order; each regex is anchored with ^ so it
	 * only matches right after the '[', and code selects the branch in processMessage's switch.
	 */
	private final MessageCommands[] COMMAND_TABLE;

	/**
	 * True from a start call until processMessage closes the text or close is called; while it is
	 * false, processMessage does nothing.
	 */
	public boolean busy;
	/**
	 * Numeric arguments of the last parsed command, in args[0] to args[2]; slots a command does
	 * not fill keep earlier values, and args[0] also carries the yes/no answer (0 yes, 1 no).
	 */
	public int args[];

	public CNameInput nameInput;
	public CCtrlView nameCtrl;
	public boolean nameInputActive;
	/**
	 * Stack of strings being printed, with the top at lineIndex; slot 0 holds the started text,
	 * and [name] or [buf] push substitutions above it, up to 16 deep.
	 */
	public String[] lineTexts;
	/**
	 * Text buffers filled by the setBuffer and setParam methods and printed by [buf:n]; buffer 15
	 * also receives the [chk_level] result.
	 */
	public String[] bufferTexts;
	/**
	 * Row of textTable or tableBank from which the [jp]-style commands pick entries.
	 */
	public int rowIndex;
	/**
	 * Result register: set by [yesno], [flg], the [chk_*] tests and the item commands, and read by
	 * the conditional jumps and [save_mes].
	 */
	public int lastResult;
	public String[][] textTable;
	public String[][][] tableBank;
	/**
	 * -1 makes jumps read textTable; any other value indexes tableBank.
	 */
	public int bankIndex;
	/**
	 * Marks that the rows must be emptied; the top of the next processMessage pass does this
	 * through resetLines.
	 */
	public boolean pendingReset;
	public boolean textShown;
	public boolean scrollPending;
	public int scrollAmount;
	public boolean waitKey;
	public boolean cursorBlink;
	/**
	 * Pixel offset of the current row below the first, 18 per row: 0, 18, 36 and 54 are the four
	 * rows, and 72 or more triggers a scroll. findFreeLine divides it by 18 to pick the view.
	 */
	public int lineOffset;
	/**
	 * Pixels used on the current row: 12 per character or icon and 6 per space. A value of 0 means
	 * the row is still empty, which several steps test.
	 */
	public int columnOffset;
	public boolean choiceMode;
	public int pauseTimer;
	public boolean holdPending;
	public boolean autoAdvance;
	public boolean fastMode;
	public boolean skipMode;
	public boolean endOfText;
	public boolean instantMode;
	public boolean fastForward;
	/**
	 * lineOffset at the start of the line being printed; the fastForward page roll moves up by
	 * this amount, 9 pixels a frame.
	 */
	public int savedOffset;
	/**
	 * Read position inside each stacked string, parallel to lineTexts.
	 */
	public int[] charIndex;
	public int lineIndex;
	public boolean newLineFlag;
	public String nameText;
	public boolean nameFlag;
	/**
	 * Indent for continuation lines under a speaker name; it becomes 15 once a name or the
	 * fallback mark has been printed.
	 */
	public int nameOffset;
	public boolean nameEnabled;
	public boolean inQuote;
	public boolean flashWait;
	public int bgmWait;
	public int seWait;
	public boolean shopWait;
	/**
	 * Countdown before the next character, decremented once per pass and re-armed with charDelay
	 * after each character. With charDelay 3 it goes 3, then 2 and 1 (skipped passes), then 0
	 * prints, so one character appears every third pass.
	 */
	public int charWait;
	/**
	 * Set by commands that should not cost a frame (jumps, flag tests, speed); it keeps
	 * processMessage's loop running within the same call.
	 */
	public boolean conditionSet;
	public int lastMessageId;
	public boolean quoteSpecial;
	/**
	 * Set by [messe:n] and reset to -1 on each beginText. Any value other than 0 or 1 lets printed
	 * characters set charShown.
	 */
	public int messageId;
	/**
	 * Passes per character; beginText and init set it to 1, and [speed:n] changes it.
	 */
	public int charDelay;
	public boolean waitingInput;
	public int nameInputTarget;
	/**
	 * Counts processed frames; it drives the blink of the arrow.
	 */
	public int frameCounter;
	/**
	 * True when the last pass printed a character that should be followed at once in the same
	 * call; it is cleared at the top of every pass.
	 */
	public boolean charShown;
	public CUIView panel;
	public SLTextView[] lineViews;
	public SLVec2[] linePositions;
	public CUIView cancelPanel;
	public SLImageView arrowView;
	public SLImageView cancelView;
	public SLImage arrowImage;
	public SLImage cancelImage;
	public CCtrlView yesButton;
	public CCtrlView noButton;
	public int reservedValue;
	public int savedBgm;
	public boolean mapWait;
	public Dq2 game;
	public String currentText;

	/**
	 * Builds the panel, four text rows, the page arrow, the name-entry control fed from nameJa.bin
	 * and the cancel button, then calls init. init rebuilds the rows through resetLines, so the
	 * 14-pixel row spacing set here is replaced by 22.
	 */
	public Message()
	{
		this.args = new int[4];
		this.lineTexts = new String[16];
		this.bufferTexts = new String[16];
		this.charIndex = new int[16];
		this.lineViews = new SLTextView[4];
		this.linePositions = new SLVec2[4];
		this.lineIndex = 0;
		this.busy = false;
		this.active = false;
		this.pendingReset = false;
		this.textShown = false;
		this.scrollPending = false;
		this.scrollAmount = 0;
		this.waitKey = false;
		this.cursorBlink = false;
		this.choiceMode = false;
		this.holdPending = false;
		this.autoAdvance = false;
		this.fastMode = false;
		this.skipMode = false;
		this.endOfText = false;
		this.instantMode = false;
		this.fastForward = false;
		this.savedOffset = 0;
		this.newLineFlag = false;
		this.nameText = null;
		this.nameFlag = false;
		this.nameOffset = 0;
		this.nameEnabled = false;
		this.inQuote = false;
		this.flashWait = false;
		this.bgmWait = 0;
		this.seWait = 0;
		this.shopWait = false;
		this.mapWait = false;
		this.conditionSet = false;
		this.lastMessageId = 0;
		this.quoteSpecial = false;
		this.messageId = -1;
		this.charShown = false;
		this.nameInputActive = false;

		this.args[0] = 0;
		this.args[1] = 0;
		this.args[2] = 0;
		this.args[3] = 0;

		this.panel = new CUIView();
		this.window = this.panel;
		this.panel.setSize(320.0F, 100.0F);
		// The panel starts 180 pixels above the bottom of the screen; processMessage repositions
		// it every frame according to config.lowerWindow.
		this.panel.setPosition(0.0F, APP.layout().screenHeight - 180.0F);
		this.panel.hide();
		this.panel.setTouchable(false);
		this.panel.setClip(true);

		for (int i = 0; i < 4; i++)
		{
			this.lineViews[i] = new SLTextView();
			this.lineViews[i].setText("");
			this.lineViews[i].setScale(3.0F);
			this.panel.addChild(this.lineViews[i]);

			this.linePositions[i] = new SLVec2();
			this.linePositions[i].set(10.0F, i * 14 + 9);
		}

		this.arrowImage = SLImage.create(APP.resources().load("icon_arrow.png"), 4);
		this.arrowView = new SLImageView(this.arrowImage, 0.0F, 0.0F, this.arrowImage.getWidth(), this.arrowImage.getHeight());
		this.arrowImage.setFilter(true);
		// The arrow image holds a 2 by 4 grid of frames; the view shows one cell, half the width
		// and a quarter of the height.
		this.arrowView.setRect(0.0F, 0.0F, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 4);
		this.arrowView.setPosition(160.0F, 95.0F);
		this.arrowView.setFrame(0);
		this.panel.addChild(this.arrowView);

		this.nameInput = new CNameInput();
		// Names are limited to 4 characters; resetNameInput applies the same limit to the control
		// it rebuilds.
		this.nameInput.setMaxLength(4);

		this.nameCtrl = new CCtrlView();
		this.nameCtrl.create(1, 0.0F, APP.layout().offsetY, 0.0F, 0.0F, "", 0);
		this.nameCtrl.setContent(this.nameInput);
		this.nameCtrl.setEnabled(true);

		// Tab titles come first, then each tab's zero-terminated character strings
		SLBinary binary = APP.resources().load("nameJa.bin");
		byte[] b = binary.getBytes();
		// The first short gives the number of tabs; all titles follow, then one character section
		// per tab.
		short sections = binary.readShort();
		String[] tabs = new String[3];
		tabs[0] = null;
		tabs[1] = null;
		tabs[2] = null;
		short size = sections;
		int tabIndex = 0;
		while (tabIndex < size)
		{
			int p = binary.getPosition();
			int len_1 = 0;
			// Scan forward to the zero byte. The title is decoded from the current position, then
			// the reader skips the bytes plus the terminator.
			while (b[p + len_1] != 0)
			{
				len_1++;
			}
			try
			{
				tabs[tabIndex] = new String(b, binary.getPosition(), len_1, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
			}
			// Count the terminator so the next read starts after it.
			len_1++;
			binary.skip(len_1);
			tabIndex++;
		}

		int tabIndex2 = 0;
		while (tabIndex2 < size)
		{
			// Each section begins with a short giving how many zero-terminated strings it holds;
			// they are concatenated into the single string passed to addTab.
			short entries = binary.readShort();
			String entry = "";
			int entryIndex = 0;
			while (entryIndex < entries)
			{
				int p = binary.getPosition();
				int len = 0;
				while (b[p + len] != 0)
				{
					len++;
				}
				try
				{
					entry = entry + new String(b, p, len, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
				}
				len++;
				binary.skip(len);
				entryIndex++;
			}
			this.nameInput.addTab(tabs[tabIndex2], entry);
			tabIndex2++;
		}

		this.cancelPanel = new CUIView();
		this.cancelPanel.setPriority(1);
		// Anchored to the bottom-right corner of a 320 by 480 area shifted down by
		// layout().offsetY.
		this.cancelPanel.setPosition(320.0F - APP.layout().cancelWidth, 480.0F - APP.layout().cancelHeight + APP.layout().offsetY);
		this.cancelPanel.setSize(APP.layout().cancelWidth, APP.layout().cancelHeight);
		this.cancelPanel.setTouchMode(2);

		this.cancelImage = SLImage.create(APP.resources().load("cancel_icon.png"), 4);
		this.cancelView = new SLImageView();
		// The cancel image has two frames side by side; the view shows the left half and is
		// centred in the cancel panel.
		this.cancelView.setImage(this.cancelImage, 0.0F, 0.0F, this.cancelImage.getWidth() / 2, this.cancelImage.getHeight());
		this.cancelView.setFrame(0);
		this.cancelView.setPosition(this.cancelPanel.getSize().x / 2.0F, this.cancelPanel.getSize().y / 2.0F);
		this.cancelPanel.addChild(this.cancelView);

		// Start every stack slot and buffer as an empty string, so the length checks in
		// processMessage have a string to read.
		for (int i = 0; i < 16; i++)
		{
			this.lineTexts[i] = "";
			this.bufferTexts[i] = "";
		}

		this.currentText = "";

		init();
	}

	/**
	 * Releases each view, image and string the constructor set up and sets the field to null, so a
	 * second call skips it.
	 */
	@Override
	public void reset()
	{
		if (this.arrowView != null)
		{
			SLFunc.release(this.arrowView);
			this.arrowView = null;
		}
		if (this.cancelView != null)
		{
			SLFunc.release(this.cancelView);
			this.cancelView = null;
		}
		if (this.cancelPanel != null)
		{
			SLFunc.release(this.cancelPanel);
			this.cancelPanel = null;
		}
		if (this.nameInput != null)
		{
			SLFunc.release(this.nameInput);
			this.nameInput = null;
		}
		if (this.nameCtrl != null)
		{
			SLFunc.release(this.nameCtrl);
			this.nameCtrl = null;
		}
		if (this.arrowImage != null)
		{
			SLFunc.release(this.arrowImage);
			this.arrowImage = null;
		}
		if (this.cancelImage != null)
		{
			SLFunc.release(this.cancelImage);
			this.cancelImage = null;
		}
		for (int i = 0; i < 16; i++)
		{
			if (this.lineTexts[i] != null)
			{
				SLFunc.release((Object) this.lineTexts[i]);
				this.lineTexts[i] = null;
			}
			if (this.bufferTexts[i] != null)
			{
				SLFunc.release((Object) this.bufferTexts[i]);
				this.bufferTexts[i] = null;
			}
		}
		if (this.currentText != null)
		{
			SLFunc.release((Object) this.currentText);
			this.currentText = null;
		}
	}

	/**
	 * Restarts printing with entry idx of the current row: from textTable when bankIndex is -1,
	 * otherwise from the current bank. startText keeps the window layout, and in event mode the
	 * speaker name is printed again at the next line start.
	 */
	public void printLine(int idx)
	{
		if (this.bankIndex == -1)
		{
			startText(this.textTable[this.rowIndex][idx]);
		}
		else
		{
			startText(this.tableBank[this.bankIndex][this.rowIndex][idx]);
		}

		if (this.nameEnabled)
		{
			this.nameFlag = true;
			this.instantMode = true;
		}
	}

	/**
	 * Stores the decimal text of val; for example, -5 becomes "-5", which a later [buf:idx]
	 * prints.
	 */
	public void setBufferInt(int idx, int val)
	{
		this.bufferTexts[idx] = String.valueOf(val);
	}

	/**
	 * Like printLine, but it also moves to another row, and to another bank when a bank is in use;
	 * in table mode the bank argument is ignored. For example, in bank mode [long_jp:1:4:2] prints
	 * tableBank[1][4][2].
	 */
	public void printLineAt(int bank, int row, int idx)
	{
		if (this.bankIndex == -1)
		{
			this.rowIndex = row;
			startText(this.textTable[this.rowIndex][idx]);
		}
		else
		{
			this.bankIndex = bank;
			this.rowIndex = row;
			startText(this.tableBank[this.bankIndex][this.rowIndex][idx]);
		}

		if (this.nameEnabled)
		{
			this.nameFlag = true;
			this.instantMode = true;
		}
	}

	public void setBufferText(int idx, String text)
	{
		this.bufferTexts[idx] = text;
	}

	public void setGame(Dq2 game)
	{
		this.game = game;
	}

	public void showText(String text)
	{
		beginText(text, false);
	}

	/**
	 * Starts a new text. With appendNewline false, the rows are marked for clearing and the pen
	 * goes to the top-left. With it true, the old text stays, and a row that already holds text
	 * moves printing down one row, scrolling past the fourth. Either way it resets the stack,
	 * timers, character delay and message id, and hides the game's top and bottom panels. For
	 * example, lineOffset 54 mid-row becomes 72 and sets scrollPending.
	 */
	public void beginText(String text, boolean appendNewline)
	{
		if (appendNewline)
		{
			if (this.columnOffset != 0)
			{
				this.columnOffset = 0;
				this.lineOffset += 18;
				if (this.lineOffset >= 72)
				{
					this.scrollPending = true;
				}
			}
		}
		else
		{
			boolean diff = true;
			this.pendingReset = diff;
			this.columnOffset = 0;
			this.lineOffset = 0;
		}

		this.busy = true;
		this.active = true;
		this.endOfText = false;
		this.textShown = true;
		this.lineIndex = 0;
		this.charIndex[this.lineIndex] = 0;
		this.lineTexts[this.lineIndex] = text;
		this.charWait = 0;
		this.charDelay = 1;
		this.scrollAmount = 0;
		this.pauseTimer = 0;
		this.nameOffset = 0;
		this.conditionSet = false;
		this.holdPending = false;
		this.autoAdvance = false;
		this.nameInputActive = false;

		if (this.nameEnabled)
		{
			this.nameFlag = true;
			this.instantMode = true;
		}

		// Remember where this line starts, for the page roll.
		this.savedOffset = this.lineOffset;
		this.messageId = -1;

		this.game.topPanel.hide();
		this.game.bottomPanel.hide();
	}

	public void update(boolean skipRedraw)
	{
		processMessage(skipRedraw);
	}

	/**
	 * Keeps the table for later jumps and sets bankIndex to -1, so printLine reads from it.
	 */
	public void showFromTable(String[][] table, int row, int startIdx, boolean appendNewline)
	{
		this.textTable = table;
		this.bankIndex = -1;
		this.rowIndex = row;
		beginText(this.textTable[this.rowIndex][startIdx], appendNewline);
	}

	/**
	 * Keeps the banks for later jumps; bankIdx also selects tableBank for printLine.
	 */
	public void showFromBank(String[][][] banks, int bankIdx, int row, int startIdx, boolean appendNewline)
	{
		this.tableBank = banks;
		this.bankIndex = bankIdx;
		this.rowIndex = row;
		beginText(this.tableBank[this.bankIndex][this.rowIndex][startIdx], appendNewline);
	}

	/**
	 * Returns every counter and wait flag to the idle state and rebuilds the four rows; busy is
	 * left as it is.
	 */
	public void init()
	{
		this.endOfText = false;
		this.textShown = false;
		this.lineIndex = 0;
		this.charIndex[this.lineIndex] = 0;
		this.charWait = 0;
		this.charDelay = 1;
		this.scrollAmount = 0;
		this.pauseTimer = 0;
		this.columnOffset = 0;
		this.lineOffset = 0;
		this.nameOffset = 0;
		this.conditionSet = false;
		this.holdPending = false;
		this.autoAdvance = false;
		this.savedOffset = this.lineOffset;
		this.messageId = -1;
		this.waitKey = false;
		this.cursorBlink = false;
		this.choiceMode = false;
		this.flashWait = false;
		this.mapWait = false;
		this.shopWait = false;
		this.nameInputActive = false;
		this.bgmWait = 0;
		this.seWait = 0;

		findFreeLine();
		resetLines();
	}

	/**
	 * Moves each row up 11 pixels; a row that goes above y 9 is replaced by a fresh empty view 88
	 * pixels lower, so rows cycle from top to bottom. From the reset layout 9, 31, 53, 75, one
	 * call gives 20, 42, 64, and the first row, at -2, moves to 86.
	 */
	public void scrollLines(int amount)
	{
		for (int i = 0; i < 4; i++)
		{
			this.linePositions[i].y -= 11.0F;
			if (this.linePositions[i].y < 9.0F)
			{
				this.linePositions[i].set(10.0F, this.linePositions[i].y + 88.0F);
				SLFunc.release(this.lineViews[i]);
				this.lineViews[i] = new SLTextView();
				this.lineViews[i].setColor(255, 255, 255);
				this.lineViews[i].setText("");
				this.lineViews[i].setOrigin(this.linePositions[i]);
				this.lineViews[i].setFontSize(16);
				this.panel.addChild(this.lineViews[i]);
			}
			this.lineViews[i].setPosition(this.linePositions[i].x, this.linePositions[i].y);
		}
	}

	/**
	 * Points the stack at a new string without clearing the rows or changing charDelay, pauses or
	 * the message id. It discards any pushed strings, since lineIndex returns to 0. newLineFlag
	 * makes the next printed character record savedOffset.
	 */
	public void startText(String text)
	{
		this.busy = true;
		this.active = true;
		this.endOfText = false;
		this.textShown = true;
		this.lineIndex = 0;
		this.charIndex[this.lineIndex] = 0;
		this.lineTexts[this.lineIndex] = text;
		this.charWait = 0;
		this.scrollAmount = 0;
		this.conditionSet = false;
		this.newLineFlag = true;
	}

	/**
	 * Continues in the same window: if the current row has text and appendNewline is set, printing
	 * drops a row first (scrolling past the fourth), then the new string starts. startText sets
	 * busy, so autoAdvance is then cleared.
	 */
	public void startTextWithScroll(String text, boolean appendNewline)
	{
		if (appendNewline && this.columnOffset != 0)
		{
			this.columnOffset = 0;
			this.lineOffset += 18;
			if (this.lineOffset >= 72)
			{
				this.scrollPending = true;
			}
		}

		startText(text);

		if (this.busy == true)
		{
			this.autoAdvance = false;
		}
	}

	/**
	 * Runs one frame of the message. After the close check and the panel placement, the loop
	 * handles a pending clear, the page roll, a scroll, the shop, flash, map, music, sound and
	 * name-entry waits, a key wait, a yes/no choice and a timed pause, in that order. Each of
	 * these returns for the frame while it lasts. Otherwise it takes the next character or command
	 * from the top of the stack, and repeats within the call while conditionSet, holdPending,
	 * charShown or fastMode is set.
	 */
	public void processMessage(boolean skipRedraw)
	{
		// Idle: clear a stale end flag and return.
		if (!this.busy)
		{
			this.endOfText = false;
			return;
		}

		// The end was found on an earlier pass; this call only closes the text and clears the
		// speaker and mode state.
		if (this.endOfText)
		{
			this.endOfText = false;
			this.busy = false;
			this.active = false;
			this.textShown = false;
			this.nameFlag = false;
			this.nameText = null;
			this.nameEnabled = false;
			this.inQuote = false;
			this.quoteSpecial = false;
			this.instantMode = false;
			this.newLineFlag = false;
			this.messageId = -1;
			return;
		}

		APP.menuPanel().hide();
		APP.statusPanel().hide();
		// With lowerWindow the panel stays 180 pixels above the bottom; otherwise it is raised by
		// two thirds of its height, about 66.7 pixels for the 100-pixel panel.
		if (this.game.config.lowerWindow)
		{
			this.panel.setPosition(0.0F, APP.layout().screenHeight - 180.0F);
		}
		else
		{
			this.panel.setPosition(0.0F, APP.layout().screenHeight - 180.0F - this.panel.getSize().y / 3.0F * 2.0F);
		}
		// The mask keeps the counter in 0 to 65535.
		this.frameCounter = this.frameCounter + 1 & 0xffff;

		do
		{
			this.charShown = false;
			// Checked first, so a [page] or a fresh beginText clears the rows before anything new
			// is drawn.
			if (this.pendingReset)
			{
				this.pendingReset = false;
				resetLines();
			}

			// Page roll: move the lines up 9 pixels per frame
			if (this.fastForward)
			{
				// For example, savedOffset 36 gives four frames of rolling, each lowering
				// lineOffset by 9; the fifth frame ends the roll with savedOffset equal to
				// lineOffset.
				if (this.savedOffset >= 9)
				{
					APP.forceUpdate(1.0F);
					this.savedOffset -= 9;
					this.lineOffset -= 9;
					scrollLines(1);
					return;
				}
				if (this.lineOffset < 0)
				{
					this.lineOffset = 0;
				}
				this.savedOffset = this.lineOffset;
				this.fastForward = false;
				return;
			}

			// A scroll takes two animated frames (scrollAmount goes 0, 9, 18) and a third frame
			// that moves the pen up one row, so lineOffset 72 becomes 54.
			if (this.scrollPending)
			{
				APP.forceUpdate(1.0F);
				if (this.scrollAmount < 18)
				{
					this.scrollAmount += 9;
					scrollLines(1);
					return;
				}
				this.lineOffset -= this.scrollAmount;
				this.savedOffset -= this.scrollAmount;
				if (this.lineOffset < 0)
				{
					this.lineOffset = 0;
				}
				this.scrollAmount = 0;
				this.scrollPending = false;
				return;
			}

			// [shop_wait]: hold the text until the shop closes.
			if (this.shopWait)
			{
				if (APP.shop().active)
				{
					return;
				}
				this.shopWait = false;
			}

			// [flash_wait]: hold until the flash count reaches 0.
			if (this.flashWait)
			{
				if (APP.flashCount() > 0)
				{
					return;
				}
				this.flashWait = false;
			}

			// [mapyure_wait] redraws once and carries on in the same pass.
			if (this.mapWait)
			{
				APP.redraw(true);
				this.mapWait = false;
			}

			// [bgm_wait] sets this to 6. Frames count it down to 1, which takes five frames, then
			// the text waits until the current music channel stops playing.
			if (this.bgmWait > 0)
			{
				if (this.bgmWait != 1)
				{
					this.bgmWait--;
					return;
				}
				if (APP.sound().channels[APP.sound().currentChannel].player != null && APP.sound().channels[APP.sound().currentChannel].player.isPlaying())
				{
					return;
				}
				this.bgmWait = 0;
			}

			// [se_wait] works the same way on sound channel 3.
			if (this.seWait > 0)
			{
				if (this.seWait != 1)
				{
					this.seWait--;
					return;
				}
				if (APP.sound().channels[3].player != null && APP.sound().channels[3].player.isPlaying())
				{
					return;
				}
				this.seWait = 0;
			}

			// Name entry from [nameinput:n]: the panel stays hidden and each frame's input goes to
			// the name control.
			if (this.nameInputActive)
			{
				this.panel.hide();
				APP.forceUpdate(1.0F);
				int result = this.nameInput.update(APP.input());
				// Result flag 2: play the sound and keep waiting.
				if ((result & 2) != 0)
				{
					APP.sound().playSe(41, 5);
					return;
				}
				// Result flag 1 with a non-empty name confirms: the name is stored at index
				// nameInputTarget in the save data's name arrays, and both controls are removed.
				if ((result & 1) != 0 && this.nameInput.getName(false).length() != 0)
				{
					String name = this.nameInput.getName(false);
					this.game.saveData.playerNames[this.nameInputTarget] = this.nameInput.getName(false);
					this.game.saveData.menuNames[this.nameInputTarget] = this.nameInput.getName(false);
					this.game.saveData.inputNames[this.nameInputTarget] = this.nameInput.getName(false);
					this.game.saveData.playerNames[this.nameInputTarget] = name;
					this.game.saveData.menuNames[this.nameInputTarget] = name;
					this.nameInputActive = false;
					this.nameCtrl.removeFromParent();
					this.cancelPanel.removeFromParent();
					return;
				}
				// Neither cancel nor back is pressed: keep waiting.
				if (!this.cancelPanel.isPressed() && !this.game.backKey.isPressed())
				{
					return;
				}
				// Cancelling for target 1 or 2 continues with entry 2 or 3 of the current row
				// through a [jp] command; for other targets the entry just closes.
				if (this.nameInputTarget == 1)
				{
					startTextWithScroll("[jp:2]", true);
				}
				else if (this.nameInputTarget == 2)
				{
					startTextWithScroll("[jp:3]", true);
				}
				this.nameInputActive = false;
				this.nameCtrl.removeFromParent();
				this.cancelPanel.setSelected(true);
				this.cancelPanel.removeFromParent();
				return;
			}

			// The first frame only sets waitingInput, so a tap is accepted from the following frame
			// on. The arrow is hidden for the first 48 frames of each 96.
			if (this.waitKey && !this.nameInputActive)
			{
				int bottom = this.lineOffset + 24 + 12;
				if ((this.columnOffset == 0 ? bottom - 18 : bottom) > 84)
				{
				}
				// A tap or the back key ends the wait. When [csr] had armed the arrow, it also
				// plays the confirm sound (except in fastMode), re-arms the speaker name and marks
				// a new line.
				if (this.waitingInput && (APP.input().isTapped() || this.game.backKey.isPressed()))
				{
					if (this.cursorBlink)
					{
						if (!this.fastMode)
						{
							this.game.sound.playSe(41, 5);
						}
						this.cursorBlink = false;
						if (this.nameEnabled)
						{
							this.nameFlag = true;
						}
						this.newLineFlag = true;
					}
					this.waitKey = false;
					this.waitingInput = false;
					return;
				}
				if (this.cursorBlink)
				{
					if (this.frameCounter % 96 < 48)
					{
						this.arrowView.hide();
					}
					else
					{
						this.arrowView.show();
					}
				}
				this.waitingInput = true;
				return;
			}

			// Every path past the key wait hides the arrow.
			this.arrowView.hide();

			// Yes/no from [yesno]: the yes button stores 0 in args[0]; the no button, the shop,
			// menu or dialog close buttons, or back store 1. Every frame returns here until one of
			// them is pressed.
			if (this.choiceMode)
			{
				if (this.yesButton != null)
				{
					this.yesButton.setEnabled(true);
					this.yesButton.setEnabled(true);
				}
				if (this.noButton != null)
				{
					this.noButton.setEnabled(true);
					this.noButton.setEnabled(true);
				}
				boolean decided;
				if (this.yesButton != null && this.yesButton.getButton().isPressed())
				{
					this.args[0] = 0;
					decided = true;
				}
				else if (this.yesButton != null && this.noButton.getButton().isPressed())
				{
					this.args[0] = 1;
					decided = true;
				}
				else if (APP.shop().active && APP.shop().closeButton.isPressed() || APP.shop().active && this.game.backKey.isPressed())
				{
					this.args[0] = 1;
					decided = true;
				}
				else if (APP.menu().open && (APP.menu().closeButton.isPressed() || this.game.backKey.isPressed()))
				{
					this.args[0] = 1;
					decided = true;
				}
				else if (APP.dialogs().current.closeButton != null && (APP.dialogs().current.closeButton.isPressed() || this.game.backKey.isPressed()))
				{
					this.args[0] = 1;
					decided = true;
				}
				else
				{
					decided = false;
				}
				if (decided)
				{
					this.game.sound.playSe(41, 5);
					// When GameSys.isHeld(1, 131088) is true, the answer becomes 1 whichever
					// button was pressed.
					if (GameSys.isHeld(1, 131088))
					{
						this.args[0] = 1;
					}
					APP.removeView(this.yesButton);
					APP.removeView(this.noButton);
					SLFunc.release(this.yesButton);
					SLFunc.release(this.noButton);
					this.yesButton = null;
					this.noButton = null;
					// lastResult carries the answer to a following [jpz] or [jpnz]; yes (0) takes
					// the [jpz] branch.
					this.lastResult = this.args[0];
					this.choiceMode = false;
					if (!skipRedraw)
					{
						APP.redraw(true);
					}
					if (this.nameEnabled)
					{
						this.nameFlag = true;
					}
					this.newLineFlag = true;
				}
				return;
			}

			// While a shop is open, any visible yes/no buttons are disabled.
			if (APP.shop().active)
			{
				if (this.yesButton != null && this.yesButton.isVisible())
				{
					this.yesButton.setEnabled(false);
					this.yesButton.setEnabled(false);
				}
				if (this.noButton != null && this.noButton.isVisible())
				{
					this.noButton.setEnabled(false);
					this.noButton.setEnabled(false);
				}
			}

			if (!APP.isTouching() && !this.holdPending && !this.fastMode && !APP.progress().flags[137])
			{
			}
			if (APP.isTouching() && this.autoAdvance)
			{
			}

			// [flush:1] cancels pauses so the text runs straight through.
			if (this.holdPending)
			{
				this.pauseTimer = 0;
			}
			// Pauses drain 12.5 per frame, or 50 in fastMode. [wait:100] lasts 8 frames: the value
			// goes 100, 87, 74, 61, 48, 35, 22, 9, then -3 ends it. With flag 137 set and flag 36
			// clear, a pause ends after one frame.
			if (this.pauseTimer > 0)
			{
				if (this.fastMode)
				{
					this.pauseTimer -= 50;
				}
				else
				{
					this.pauseTimer = (int) (this.pauseTimer - 12.5F);
				}
				if (APP.progress().flags[137] && !APP.progress().flags[36])
				{
					this.pauseTimer = 0;
				}
				return;
			}
			this.pauseTimer = 0;

			// Pop finished strings off the stack; when the base string is finished, the text
			// closes on the next call.
			while (this.lineTexts[this.lineIndex].length() <= this.charIndex[this.lineIndex])
			{
				if (this.lineIndex == 0)
				{
					this.endOfText = true;
					return;
				}
				this.lineIndex--;
			}

			// The countdown runs on every pass, so with charDelay 1 a character is taken on each
			// pass.
			this.charWait--;
			if (this.charWait <= 0)
			{
				// Anything other than '[' is a printable character; '[' starts a command.
				this.currentText = this.lineTexts[this.lineIndex].substring(this.charIndex[this.lineIndex]);
				if (!this.currentText.substring(0, 1).equals("["))
				{
					String head = this.currentText.substring(0, 1);
					boolean skipChar;
					if (this.columnOffset != 0 && this.nameEnabled && head.equals("\u300c"))
					{
						this.columnOffset -= 6;
						skipChar = false;
					}
					else
					{
						// First character of a new line: remember where it starts and leave quote
						// mode.
						if (this.columnOffset == 0 && this.newLineFlag)
						{
							this.newLineFlag = false;
							this.savedOffset = this.lineOffset;
							this.inQuote = false;
							this.quoteSpecial = false;
						}
						// At the start of a line in event mode, print or indent for the speaker name
						if (this.columnOffset == 0 && this.nameEnabled)
						{
							if (head.equals("\uffe5"))
							{
								this.nameFlag = false;
								this.nameOffset = 0;
								this.inQuote = false;
								skipChar = true;
							}
							else if (head.equals("\u25cf"))
							{
								this.nameFlag = false;
								this.nameOffset = 0;
								this.inQuote = true;
								this.quoteSpecial = true;
								skipChar = true;
							}
							else if (!this.inQuote)
							{
								// Continuation line: indent by nameOffset. After a name,
								// nameOffset is 15, so columnOffset gains 15 and the row's x
								// becomes 15*2-2+10 = 38.
								if (!this.nameFlag)
								{
									this.columnOffset += this.nameOffset;
									this.linePositions[findFreeLine()].x = this.nameOffset * 2 - 2 + 10;
									this.lineViews[findFreeLine()].setOrigin(this.linePositions[findFreeLine()]);
									this.nameOffset = 15;
									skipChar = false;
								}
								else
								{
									this.nameFlag = false;
									if (this.nameText == null || this.nameText.isEmpty())
									{
										appendText("\uff0a\u300c");
										this.nameOffset = 15;
										this.columnOffset += this.nameOffset;
										skipChar = false;
									}
									else
									{
										this.nameOffset = this.nameText.length() / 2 * 12 - 8;
										appendText(this.nameText);
										appendText("\u300c");
										this.nameOffset += 12;
										this.columnOffset += this.nameOffset;
										this.nameOffset = 15;
										skipChar = false;
									}
								}
							}
							else
							{
								skipChar = false;
							}
						}
						else
						{
							skipChar = false;
						}
					}

					if (!skipChar)
					{
						String text = this.currentText;
						// Spaces take 6 pixels; every other character takes 12.
						if (text.substring(0, 1).equals(" "))
						{
							this.columnOffset += 6;
						}
						else
						{
							this.columnOffset += 12;
						}
						this.charIndex[this.lineIndex]++;
						String ch = text.substring(0, 1);
						if (ch != null && !ch.isEmpty())
						{
							appendText(ch);
						}
						else
						{
							appendText(" ");
						}
						// Re-arm the countdown for the next character.
						this.charWait = this.charDelay;
						this.conditionSet = false;
						if (this.nameEnabled && !this.quoteSpecial)
						{
							if (!this.holdPending)
							{
							}
						}
						else if (this.messageId != 0 && this.messageId != 1)
						{
							this.charShown = true;
						}
						else if (!this.holdPending)
						{
						}
					}
					else
					{
						// A consumed mark only advances the read position.
						this.charIndex[this.lineIndex]++;
						this.conditionSet = false;
					}
				}
				else
				{
					this.conditionSet = false;
					// parseCommand has already moved past the command; the code it returns selects
					// the effect.
					switch (parseCommand())
					{
						case -1:
							if (this.lineIndex == 0)
							{
								this.endOfText = true;
								break;
							}
							this.lineIndex--;
							break;
						// [end] drops the current stack string, or ends the text when it is the
						// base string.
						case 1:
							if (this.lineIndex == 0)
							{
								this.endOfText = true;
								break;
							}
							this.lineIndex--;
							break;
						// [ret]: start a new row, scrolling after the fourth.
						case 2:
							this.columnOffset = 0;
							this.lineOffset += 18;
							if (this.lineOffset >= 72)
							{
								this.scrollPending = true;
							}
							break;
						// [home]: back to the top-left without clearing.
						case 3:
							this.columnOffset = 0;
							this.lineOffset = 0;
							this.savedOffset = this.lineOffset;
							break;
						// [page] clears the rows at once and also marks a clear for the next pass.
						case 4:
							this.pendingReset = true;
							break;
						case 5:
							this.pendingReset = true;
							this.columnOffset = 0;
							this.lineOffset = 0;
							this.savedOffset = this.lineOffset;
							clearLines();
							break;
						case 6:
							this.scrollPending = true;
							break;
						case 7:
							this.cursorBlink = true;
							break;
						// [name:n] pushes a party member's name. An n below 10 indexes names
						// directly; 10 or more is turned into a position through memberAt, so
						// [name:11] uses memberAt(1). At 16 strings deep the push is dropped.
						case 8:
						{
							this.lineIndex++;
							if (this.lineIndex >= 16)
							{
								this.lineIndex--;
								break;
							}
							this.charIndex[this.lineIndex] = 0;
							int member = this.args[0];
							if (member >= 10)
							{
								PlayerData data = APP.party();
								member -= 10;
								member = data.memberAt(member);
							}
							this.lineTexts[this.lineIndex] = APP.party().names[member];
							break;
						}
						// [key]: in fastMode, a speed setting of 7 or more waits for a tap with
						// the arrow, and a lower setting pauses for CHARACTER_SPEEDS[setting]; for
						// example, 3 gives 500, which drains at 50 per frame in 10 frames. Outside
						// fastMode it waits for a tap. In instant mode the page then rolls up.
						case 9:
							if (!this.skipMode)
							{
								if (this.fastMode)
								{
									if (APP.progress().messageSpeed >= 7)
									{
										this.cursorBlink = true;
										this.holdPending = false;
										this.waitKey = true;
									}
									else
									{
										this.pauseTimer = CHARACTER_SPEEDS[APP.progress().messageSpeed];
									}
								}
								else
								{
									this.holdPending = false;
									this.waitKey = true;
								}
								if (this.instantMode)
								{
									this.fastForward = true;
								}
							}
							break;
						// [rollpage] moves to a new row and rolls the page, but only in instant
						// mode outside fastMode.
						case 10:
							if (!this.fastMode && this.instantMode)
							{
								this.columnOffset = 0;
								this.lineOffset += 18;
								this.fastForward = true;
							}
							break;
						// [buf:n] pushes buffer n onto the stack.
						case 20:
							this.lineIndex++;
							if (this.lineIndex >= 16)
							{
								this.lineIndex--;
								break;
							}
							this.charIndex[this.lineIndex] = 0;
							this.lineTexts[this.lineIndex] = this.bufferTexts[this.args[0]];
							break;
						case 21:
							// [flg:n] copies progress flag n into lastResult as 1 or 0.
							this.lastResult = APP.progress().flags[this.args[0]] ? 1 : 0;
							this.conditionSet = true;
							break;
						case 22:
							APP.progress().flags[this.args[0]] = true;
							this.conditionSet = true;
							break;
						case 23:
							APP.progress().flags[this.args[0]] = false;
							this.conditionSet = true;
							break;
						// [jp:n] continues with entry n of the current row; printLine resets the
						// stack to that entry.
						case 30:
							printLine(this.args[0]);
							this.conditionSet = true;
							break;
						// [jpz] jumps only when lastResult is 0, and [jpnz] only when it is not 0.
						case 31:
							if (this.lastResult == 0)
							{
								printLine(this.args[0]);
							}
							this.conditionSet = true;
							break;
						case 32:
							if (this.lastResult != 0)
							{
								printLine(this.args[0]);
							}
							this.conditionSet = true;
							break;
						// [long_jp:bank:row:idx] and its conditional forms jump through
						// printLineAt.
						case 33:
							printLineAt(this.args[0], this.args[1], this.args[2]);
							this.conditionSet = true;
							break;
						case 34:
							if (this.lastResult == 0)
							{
								printLineAt(this.args[0], this.args[1], this.args[2]);
							}
							this.conditionSet = true;
							break;
						case 35:
							if (this.lastResult != 0)
							{
								printLineAt(this.args[0], this.args[1], this.args[2]);
							}
							this.conditionSet = true;
							break;
						// [yesno]: plays a sound, creates the buttons and enters choiceMode, which
						// waits from the next pass.
						case 40:
						{
							this.holdPending = false;
							this.game.sound.playSe(44, 5);
							showChoices();
							this.choiceMode = true;
							if (this.instantMode)
							{
								this.fastForward = true;
							}
							break;
						}
						// [wait:n] sets the pause length: halved when flags 137 and 36 are both
						// set, and dropped when only flag 137 is set. Nothing happens in skipMode.
						case 50:
							if (!this.skipMode)
							{
								if (APP.progress().flags[137] && !APP.progress().flags[36])
								{
									this.pauseTimer = 0;
									break;
								}
								if (APP.progress().flags[137] && APP.progress().flags[36])
								{
									this.pauseTimer = this.args[0] / 2;
									break;
								}
								this.pauseTimer = this.args[0];
							}
							break;
						// [flush:n]: a nonzero n keeps the loop going within one call and cancels
						// pauses.
						case 51:
							if (this.args[0] == 0)
							{
								this.holdPending = false;
								break;
							}
							this.holdPending = true;
							break;
						// [evtmode:n]: 0 leaves event mode. Any other value enters it with instant
						// page rolls, and at a row start the speaker name prints before the next
						// character.
						case 52:
							if (this.args[0] == 0)
							{
								this.nameEnabled = false;
								this.nameFlag = false;
								break;
							}
							this.instantMode = true;
							this.nameEnabled = true;
							if (this.columnOffset == 0)
							{
								this.nameFlag = true;
								this.newLineFlag = true;
							}
							break;
						// [rollpage:n] switches the page roll after key waits off (0) or on.
						case 53:
							if (this.args[0] == 0)
							{
								this.instantMode = false;
								break;
							}
							this.instantMode = true;
							break;
						// [shop:n] only opens shop n; [shop_wait] is what holds the text.
						case 54:
							APP.shop().open(this.args[0]);
							break;
						// [chk_item:n]: 1 when the party holds item n.
						case 100:
							this.lastResult = APP.party().findItem(this.args[0]) != -1 ? 1 : 0;
							this.conditionSet = true;
							break;
						// [flash:n] starts a flash of n*4; for example, [flash:3] passes 12.
						case 103:
							APP.startFlash(this.args[0] * 4);
							break;
						case 104:
							this.flashWait = true;
							break;
						// [bgm:n] records the playing track in savedBgm (-1 when silent) for
						// [bgm_continue]. Track 33 changes the music in battle or restarts channel
						// 0 outside it; starting 32 over a playing 31 pauses and saves 31 first; a
						// negative n stops the music.
						case 105:
							if (!this.skipMode)
							{
								if (this.game.sound.isBgmPlaying())
								{
									this.savedBgm = APP.sound().currentBgm;
								}
								else
								{
									this.savedBgm = -1;
								}
								if (this.args[0] >= 0)
								{
									if (APP.battle().active && this.args[0] == 33)
									{
										APP.sound().changeBgm(this.args[0]);
										break;
									}
									if (!APP.battle().active && this.args[0] == 33)
									{
										APP.sound().stopChannel(0);
										APP.sound().playBgm(this.args[0]);
										break;
									}
									if (APP.sound().channels[0].player.isPlaying() && APP.sound().currentBgm == 31 && this.args[0] == 32)
									{
										APP.sound().savedPlayers[0] = APP.sound().channels[0].player;
										APP.sound().savedBgms[0] = 31;
										SLSound.pause(0, true);
									}
									APP.sound().playBgm(this.args[0]);
									break;
								}
								APP.sound().stopBgm();
							}
							break;
						case 106:
							if (!this.skipMode)
							{
								this.bgmWait = 6;
							}
							break;
						// [bgm_continue] restores savedBgm: -1 stops the music, 21 is brought back
						// as 22, and 22 in battle uses changeBgm.
						case 108:
							if (!this.skipMode)
							{
								if (this.savedBgm < 0)
								{
									this.game.sound.stopBgm();
									break;
								}
								if (this.savedBgm == 21)
								{
									this.game.sound.playBgm(22);
									break;
								}
								if (APP.battle().active && this.savedBgm == 22)
								{
									APP.sound().changeBgm(22);
									break;
								}
								APP.sound().playBgm(this.savedBgm);
							}
							break;
						// [hpmax:n] refills member n's HP; when flag 36 is set, it also clears
						// poison and curse.
						case 110:
							APP.party().hp[this.args[0]] = APP.party().maxHp[this.args[0]];
							if (APP.progress().flags[36])
							{
								APP.party().poisoned[this.args[0]] = false;
								APP.party().cursed[this.args[0]] = false;
							}
							break;
						case 111:
							APP.party().mp[this.args[0]] = APP.party().maxMp[this.args[0]];
							break;
						case 120:
							// ^subgold:cost:line jumps to line when gold is short; otherwise it pays.
							if (APP.party().gold < this.args[0])
							{
								printLine(this.args[1]);
								this.conditionSet = true;
								break;
							}
							APP.party().spendGold(this.args[0]);
							break;
						// [se:n] plays sound n, or stops sounds when n is negative.
						case 130:
							if (!this.skipMode)
							{
								if (this.args[0] >= 0)
								{
									this.game.sound.playSe(this.args[0], 5);
									break;
								}
								this.game.sound.stopSe();
							}
							break;
						case 131:
							if (!this.skipMode)
							{
								this.seWait = 6;
							}
							break;
						// [messe:n] sets messageId, which decides whether characters are followed
						// at once.
						case 132:
							this.messageId = this.args[0];
							this.lastMessageId = this.args[0];
							break;
						// [mark:n] draws icon n as a 12-pixel character, under the same charShown
						// rule as text.
						case 140:
							addIcon(this.args[0]);
							this.charWait = this.charDelay;
							this.columnOffset += 12;
							this.conditionSet = false;
							if (this.nameEnabled && !this.quoteSpecial)
							{
								if (!this.holdPending)
								{
								}
								break;
							}
							if (this.messageId != 0 && this.messageId != 1)
							{
								this.charShown = true;
								break;
							}
							if (!this.holdPending)
							{
							}
							break;
						// [chk_level:member:line] jumps to line at level 50 or above. Otherwise
						// buffer 15 gets the experience still needed, expTable[member][level]
						// minus exp; for example, 300 - 120 = 180.
						case 141:
							if (APP.party().levels[this.args[0]] >= 50)
							{
								printLine(this.args[1]);
								this.conditionSet = true;
								break;
							}
							setBufferInt(15, PlayerData.expTable[this.args[0]][APP.party().levels[this.args[0]]] - APP.party().exp[this.args[0]]);
							break;
						// [chk_player:n]: 1 when member n has joined.
						case 142:
							if (APP.party().joined[this.args[0]])
							{
								this.lastResult = 1;
								break;
							}
							this.lastResult = 0;
							break;
						// [chk_hp:n]: 1 only for a joined member with HP above 0.
						case 143:
							if (!APP.party().joined[this.args[0]])
							{
								this.lastResult = 0;
								break;
							}
							if (APP.party().hp[this.args[0]] <= 0)
							{
								this.lastResult = 0;
								break;
							}
							this.lastResult = 1;
							break;
						case 144:
							this.shopWait = true;
							break;
						// [save_mes:a:b:c] jumps to a for result 0, to b for 1, and to c for any
						// other value.
						case 145:
							if (this.lastResult == 0)
							{
								printLine(this.args[0]);
							}
							else if (this.lastResult == 1)
							{
								printLine(this.args[1]);
							}
							else
							{
								printLine(this.args[2]);
							}
							this.conditionSet = true;
							break;
						// [chk_map:n]: 1 when the current map id is n.
						case 146:
							if (APP.map().mapId == this.args[0])
							{
								this.lastResult = 1;
								break;
							}
							this.lastResult = 0;
							break;
						// [chk_pcnt:n]: 1 when the party has exactly n members.
						case 147:
							if (APP.party().memberCount() == this.args[0])
							{
								this.lastResult = 1;
								break;
							}
							this.lastResult = 0;
							break;
						// [chk_noroi]: 1 when any of the first three slots is both joined and
						// cursed.
						case 148:
							this.lastResult = 0;
							for (int i = 0; i < 3; i++)
							{
								if (APP.party().joined[i] && APP.party().cursed[i])
								{
									this.lastResult = 1;
								}
							}
							break;
						// [item_add:n]: 1 when a free slot took item n, 0 when no slot is free.
						case 149:
						{
							int slot = APP.party().findEmptySlot();
							this.lastResult = 0;
							if (slot != -1)
							{
								APP.party().setItem(slot, this.args[0]);
								this.lastResult = 1;
							}
							break;
						}
						// [item_del:n]: 1 when item n was found and removed.
						case 150:
						{
							int slot = APP.party().findItem(this.args[0]);
							this.lastResult = 0;
							if (slot != -1)
							{
								APP.party().removeItem(slot, this.args[0]);
								this.lastResult = 1;
							}
							break;
						}
						// [posevt_write] redraws and refreshes the map events when
						// writePositionEvent returns true for the shop's event id.
						case 151:
							if (APP.progress().writePositionEvent(APP.shop().eventId))
							{
								APP.redraw(true);
								APP.map().refreshEvents();
							}
							break;
						// [mapyure:x:y] sets the map shake offsets.
						case 152:
							APP.map().shakeX = this.args[0];
							APP.map().shakeY = this.args[1];
							break;
						case 153:
							this.mapWait = true;
							break;
						case 154:
						{
							// Collect the fortunes whose flags are still unset
							byte[] order = new byte[6];
							int count;
							if (!APP.progress().flags[31])
							{
								order[0] = 0;
								count = 1;
							}
							else
							{
								count = 0;
							}
							if (!APP.progress().flags[30])
							{
								order[count] = 1;
								count++;
							}
							if (!APP.progress().flags[33])
							{
								order[count] = 2;
								count++;
							}
							if (!APP.progress().flags[34])
							{
								order[count] = 3;
								count++;
							}
							if (!APP.progress().flags[32])
							{
								order[count] = 4;
								count++;
							}
							if (count == 0)
							{
								order[count] = 5;
								count++;
							}
							// Only the first one or two candidates are drawn from. With flags 31
							// and 30 set, the list is 2, 3, 4, so random(0, 1) picks 2 or 3 and
							// entry args[0]+2 or args[0]+3 prints; with all five flags set, only 5
							// remains.
							printLine(this.args[0] + order[SLFunc.random(0, Math.min(count, 2) - 1)]);
							this.conditionSet = true;
							break;
						}
						case 155:
							APP.redraw(true);
							break;
						case 156:
							if (APP.progress().boxes[this.args[0]])
							{
								this.lastResult = 1;
								break;
							}
							this.lastResult = 0;
							break;
						// [speed:n] sets the passes per character until the next beginText or
						// init.
						case 157:
							this.charDelay = this.args[0];
							this.conditionSet = true;
							break;
						// [nameinput:n] rebuilds the name control, shows it with the cancel panel
						// and hides the window; processMessage then waits in the name-entry
						// branch.
						case 158:
						{
							this.nameInputTarget = this.args[0];
							this.nameInputActive = true;
							resetNameInput();
							APP.addView(2, this.nameCtrl);
							this.nameInput.setMaxLength(4);
							APP.addView(2, this.cancelPanel);
							this.cancelPanel.setPriority(1);
							this.panel.hide();
							break;
						}
						default:
							break;
					}
				}
			}
		}
		while ((this.conditionSet || this.holdPending || this.charShown || this.fastMode) && this.busy);
	}

	/**
	 * Shows the panel while a text is on screen. It hides the panel only when no battle, menu,
	 * shop or status screen is up and no text runs, and always hides it during name entry.
	 */
	public void updateVisibility()
	{
		if (this.textShown)
		{
			this.panel.show();
		}
		else if (!APP.battle().active && !APP.menu().open && this.busy != true && !APP.shop().active && !APP.status().visible)
		{
			this.panel.hide();
		}

		if (this.choiceMode)
		{
		}

		if (this.nameInputActive)
		{
			this.panel.hide();
		}
	}

	public void addIcon(int idx)
	{
		int w = APP.menu().iconImage.getWidth();
		int h = APP.menu().iconImage.getHeight();
		CUIImageView uiImageView = new CUIImageView(new SLImageView(APP.menu().iconImage, 0.0F, 0.0F, w, h));
		uiImageView.getImageView().setRect((w / 5) * idx, 0.0F, w / 5, h);
		uiImageView.setScale(0.5F, 0.5F);
		int line = findFreeLine();
		this.lineViews[line].addChild(uiImageView);
		float textWidth = SLFunc.measureTextWidth(this.lineViews[line].getText(), this.lineViews[line].getFontSize());
		uiImageView.setPosition((int) (textWidth + 1.0F), 2.0F);
		appendText("\u3000");
	}

	/**
	 * Appends to the view that findFreeLine picks for lineOffset, re-applies its origin and font
	 * size, and shows the panel.
	 */
	public void appendText(String text)
	{
		int line = findFreeLine();
		String combined = this.lineViews[line].getText() + text;
		this.lineViews[line].setOrigin(this.linePositions[line]);
		this.lineViews[line].setFontSize(16);
		this.lineViews[line].setText(combined);
		this.panel.show();
	}

	/**
	 * Creates the two buttons 110 pixels below the panel top, each 100 by 36 at x 40 and x 180,
	 * and adds them to the game; processMessage frees them once one is pressed.
	 */
	public void showChoices()
	{
		int cycle = this.frameCounter % 12;
		if ((cycle < 6 && this.args[0] == 0) || cycle >= 6 || this.args[0] != 1)
		{
		}

		this.panel.setSize(320.0F, 100.0F);
		this.panel.setSize(320.0F, 100.0F);
		this.yesButton = new CCtrlView();
		this.yesButton.create(13, 40.0F, this.panel.getPosition().y + 110.0F, 100.0F, 36.0F, "\u306f\u3044", 1);
		this.yesButton.setEnabled(true);
		this.noButton = new CCtrlView();
		this.noButton.create(13, 180.0F, this.panel.getPosition().y + 110.0F, 100.0F, 36.0F, "\u3044\u3044\u3048", 1);
		this.noButton.setEnabled(true);
		this.game.addControl(2, this.yesButton);
		this.game.addControl(2, this.noButton);
	}

	// Matches the command after '[' and stores its numeric arguments in args
	public int parseCommand()
	{
		int resultCode = 0;
		int pos = this.charIndex[this.lineIndex];
		// Skip the '['. If nothing matches, the position stays just after it, so the command text
		// is then printed as ordinary characters.
		this.charIndex[this.lineIndex] = pos + 1;

		String remaining = this.lineTexts[this.lineIndex].substring(this.charIndex[this.lineIndex]);

		int i = 0;
		int len = COMMAND_TABLE.length;
		while (i < len)
		{
			Matcher m = COMMAND_TABLE[i].pattern.matcher(remaining);
			
			// Because of the ^ anchor, find matches only at the start of the remaining text, and
			// the first entry in table order wins.
			if (m.find())
			{
				String cmdStr = m.group();
				
				int argCount = m.groupCount();
				
				int j = 0;
				while (j < argCount)
				{
					// Each capture group fills args in order; for example, [long_jp:1:4:2] gives
					// 1, 4, 2, and parseInt accepts the optional sign.
					this.args[j] = Integer.parseInt(m.group(j + 1));
					j++;
				}
				
				// Move past the matched text, which includes the closing ']'.
				this.charIndex[this.lineIndex] += cmdStr.length();
				
				return COMMAND_TABLE[i].code;
			}
			
			i++;
		}

		// Unknown command: log it and return 0, which the switch ignores.
		Log.e("Message", "メッセージコマンド解析エラー" + remaining);
		return resultCode;
	}

	/**
	 * Replaces the four rows with empty white 16-point views at y 9, 31, 53 and 75.
	 */
	public void clearLines()
	{
		for (int i = 0; i < 4; i++)
		{
			this.panel.removeChild(this.lineViews[i]);

			if (this.lineViews[i] != null)
			{
				SLFunc.release(this.lineViews[i]);
				this.lineViews[i] = null;
			}
			this.lineViews[i] = new SLTextView();
			this.lineViews[i].setText("");
			this.lineViews[i].setColor(255, 255, 255);
			this.linePositions[i].set(10.0F, i * 22 + 9);
			this.lineViews[i].setText("");
			this.lineViews[i].setOrigin(this.linePositions[i]);
			this.lineViews[i].setFontSize(16);
			this.panel.addChild(this.lineViews[i]);
		}
	}

	// Returns the line view at the current row, with the views ordered by their y position
	public int findFreeLine()
	{
		int[] values = {0, 0, 0, 0};
		int[] indices = {0, 1, 2, 3};

		for (int i = 0; i < 4; i++)
		{
			values[i] = (int) this.lineViews[i].getPosition().y;
			indices[i] = i;
		}

		// Sort the indices by y so the result follows screen order even after scrollLines has
		// cycled the rows.
		for (int i = 0; i < 3; i++)
		{
			for (int j = i + 1; j < 4; j++)
			{
				if (values[i] > values[j])
				{
					int tmp = values[i];
					values[i] = values[j];
					values[j] = tmp;
					int idxTmp = indices[i];
					indices[i] = indices[j];
					indices[j] = idxTmp;
				}
			}
		}

		int result;
		// The row is |lineOffset| / 18, capped at the lowest view: lineOffset 36 gives the third
		// view from the top, and 90 gives the fourth.
		if (SLMath.abs(this.lineOffset) / 18 > 3)
		{
			Log.e("Message", "添え字範囲外");
			result = indices[3];
		}
		else
		{
			result = indices[SLMath.abs(this.lineOffset) / 18];
		}

		return result;
	}

	/**
	 * Same rebuild as clearLines; init and the pending clear go through this one.
	 */
	public void resetLines()
	{
		for (int i = 0; i < 4; i++)
		{
			this.panel.removeChild(this.lineViews[i]);

			if (this.lineViews[i] != null)
			{
				SLFunc.release(this.lineViews[i]);
				this.lineViews[i] = null;
			}
			this.lineViews[i] = null;
			this.lineViews[i] = new SLTextView();
			this.lineViews[i].setText("");
			this.lineViews[i].setColor(255, 255, 255);
			this.linePositions[i].set(10.0F, i * 22 + 9);
			this.lineViews[i].setText("");
			this.lineViews[i].setOrigin(this.linePositions[i]);
			this.lineViews[i].setFontSize(16);
			this.panel.addChild(this.lineViews[i]);
		}
	}

	/**
	 * Frees and rebuilds the name control and its tabs from nameJa.bin, in the same format the
	 * constructor reads, then calls build; [nameinput] calls it so each entry gets a new control.
	 */
	public void resetNameInput()
	{
		if (this.nameInput != null)
		{
			SLFunc.release(this.nameInput);
			this.nameInput = null;
		}
		this.nameInput = new CNameInput();
		this.nameInput.setMaxLength(4);

		if (this.nameCtrl != null)
		{
			SLFunc.release(this.nameCtrl);
			this.nameCtrl = null;
		}
		this.nameCtrl = new CCtrlView();
		this.nameCtrl.create(1, 0.0F, APP.layout().offsetY, 0.0F, 0.0F, "", 0);
		this.nameCtrl.setContent(this.nameInput);
		this.nameCtrl.setEnabled(true);

		SLBinary binary = APP.resources().load("nameJa.bin");
		byte[] b = binary.getBytes();
		short sections = binary.readShort();
		String[] tabs = new String[3];
		tabs[0] = null;
		tabs[1] = null;
		tabs[2] = null;
		short size = sections;
		int tabIndex = 0;
		while (tabIndex < size)
		{
			int p = binary.getPosition();
			int len = 0;
			while (b[p + len] != 0)
			{
				len++;
			}
			try
			{
				tabs[tabIndex] = new String(b, binary.getPosition(), len, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
			}
			len++;
			binary.skip(len);
			tabIndex++;
		}

		int tabIndex2 = 0;
		while (tabIndex2 < size)
		{
			short entries = binary.readShort();
			String entry = "";
			int entryIndex = 0;
			while (entryIndex < entries)
			{
				int p = binary.getPosition();
				int len = 0;
				while (b[p + len] != 0)
				{
					len++;
				}
				try
				{
					entry = entry + new String(b, p, len, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
				}
				len++;
				binary.skip(len);
				entryIndex++;
			}
			this.nameInput.addTab(tabs[tabIndex2], entry);
			tabIndex2++;
		}
		this.nameInput.build();
	}

	{
		// Indexed by the message speed setting 0 to 6; [key] reads it only for settings below 7.
		CHARACTER_SPEEDS = new int[]{100, 200, 350, 500, 650, 800, 1000};

		// Each regex includes the closing ']', and numeric arguments may carry a sign, as in
		// [wait:-1].
		COMMAND_TABLE = new MessageCommands[]{new MessageCommands("^end]", 1), new MessageCommands("^ret]", 2),
				new MessageCommands("^home]", 3), new MessageCommands("^clear]", 4), new MessageCommands("^page]", 5),
				new MessageCommands("^rollup]", 6), new MessageCommands("^csr]", 7),
				new MessageCommands("^name:([+-]?\\d+)]", 8), new MessageCommands("^key]", 9),
				new MessageCommands("^rollpage]", 10), new MessageCommands("^buf:([+-]?\\d+)]", 20),
				new MessageCommands("^flg:([+-]?\\d+)]", 21), new MessageCommands("^flg_set:([+-]?\\d+)]", 22),
				new MessageCommands("^flg_reset:([+-]?\\d+)]", 23), new MessageCommands("^jp:([+-]?\\d+)]", 30),
				new MessageCommands("^jpz:([+-]?\\d+)]", 31), new MessageCommands("^jpnz:([+-]?\\d+)]", 32),
				new MessageCommands("^long_jp:([+-]?\\d+):([+-]?\\d+):([+-]?\\d+)]", 33),
				new MessageCommands("^long_jpz:([+-]?\\d+):([+-]?\\d+):([+-]?\\d+)]", 34),
				new MessageCommands("^long_jpnz:([+-]?\\d+):([+-]?\\d+):([+-]?\\d+)]", 35),
				new MessageCommands("^yesno:([+-]?\\d+)]", 40), new MessageCommands("^wait:([+-]?\\d+)]", 50),
				new MessageCommands("^flush:([+-]?\\d+)]", 51), new MessageCommands("^evtmode:([+-]?\\d+)]", 52),
				new MessageCommands("^rollpage:([+-]?\\d+)]", 53), new MessageCommands("^shop:([+-]?\\d+)]", 54),
				new MessageCommands("^chk_item:([+-]?\\d+)]", 100), new MessageCommands("^flash:([+-]?\\d+)]", 103),
				new MessageCommands("^flash_wait]", 104), new MessageCommands("^bgm:([+-]?\\d+)]", 105),
				new MessageCommands("^bgm_wait]", 106), new MessageCommands("^bgm_continue]", 108),
				new MessageCommands("^hpmax:([+-]?\\d+)]", 110), new MessageCommands("^mpmax:([+-]?\\d+)]", 111),
				new MessageCommands("^subgold:([+-]?\\d+):([+-]?\\d+)]", 120),
				new MessageCommands("^se:([+-]?\\d+)]", 130), new MessageCommands("^se_wait]", 131),
				new MessageCommands("^messe:([+-]?\\d+)]", 132), new MessageCommands("^mark:([+-]?\\d+)]", 140),
				new MessageCommands("^chk_level:([+-]?\\d+):([+-]?\\d+)]", 141),
				new MessageCommands("^chk_player:([+-]?\\d+)]", 142), new MessageCommands("^chk_hp:([+-]?\\d+)]", 143),
				new MessageCommands("^shop_wait]", 144),
				new MessageCommands("^save_mes:([+-]?\\d+):([+-]?\\d+):([+-]?\\d+)]", 145),
				new MessageCommands("^chk_map:([+-]?\\d+)]", 146), new MessageCommands("^chk_pcnt:([+-]?\\d+)]", 147),
				new MessageCommands("^chk_noroi]", 148), new MessageCommands("^item_add:([+-]?\\d+)]", 149),
				new MessageCommands("^item_del:([+-]?\\d+)]", 150), new MessageCommands("^posevt_write]", 151),
				new MessageCommands("^mapyure:([+-]?\\d+):([+-]?\\d+)]", 152), new MessageCommands("^mapyure_wait]", 153),
				new MessageCommands("^uranai:([+-]?\\d+)]", 154), new MessageCommands("^redraw]", 155),
				new MessageCommands("^chk_box:([+-]?\\d+)]", 156), new MessageCommands("^speed:([+-]?\\d+)]", 157),
				new MessageCommands("^nameinput:([+-]?\\d+)]", 158)};
	}

	// ---- under the names the field, the shops and the events use

	/** The message panel. */
	public CUIView window;
	public SLView cursor = new SLView();
	public boolean redraw;
	public boolean forced;
	public boolean keepOpen;
	public boolean autoClose;
	public int style;

	/**
	 * Stores the number's text in buffer idx for a later [buf:idx].
	 */
	public void setNumber(int idx, int val)
	{
		setBufferInt(idx, val);
	}

	/** Goes on with more text (its commands run) in the same window. */
	public void addText(String text)
	{
		startTextWithScroll(text, true);
	}

	public void showText(String[][] table, int row, int startIdx, boolean appendNewline)
	{
		showFromTable(table, row, startIdx, appendNewline);
	}

	public void showGroupText(String[][][] banks, int bankIdx, int row, int startIdx, boolean appendNewline)
	{
		showFromBank(banks, bankIdx, row, startIdx, appendNewline);
	}

	/** Shows text and remembers which message it was. */
	public void showText(int id, String text)
	{
		showText(text);
		this.lastMessageId = id;
	}

	/**
	 * Starts a table text and records id in lastMessageId; messageId itself is reset to -1 by
	 * beginText.
	 */
	public void show(String[][] table, int row, int startIdx, int id, boolean appendNewline)
	{
		showFromTable(table, row, startIdx, appendNewline);
		this.lastMessageId = id;
	}

	/**
	 * Only updates panel visibility; the text advances through update or refresh.
	 */
	public void process()
	{
		updateVisibility();
	}

	/**
	 * Only updates panel visibility, like process.
	 */
	public void resetText()
	{
		updateVisibility();
	}

	/** Ends the text at once and hides the panel. */
	public void close()
	{
		this.busy = false;
		this.active = false;
		this.textShown = false;
		updateVisibility();
	}

	public SLFont[] fonts = {new SLFont(16.0F)};

	public void clear()
	{
		clearLines();
	}

	// ---- the battle's message calls

	/** Follows busy: set while a text runs. */
	public boolean active;
	public boolean visible;
	public boolean locked;
	public boolean keepText;
	public boolean statusChanged;
	public int skipCount;

	/**
	 * Starts a fresh text, clearing the window.
	 */
	public void show(String text)
	{
		showText(text);
	}

	/**
	 * Continues in the same window, on a new row when appendNewline is set.
	 */
	public void showNext(String text, boolean appendNewline)
	{
		startTextWithScroll(text, appendNewline);
	}

	/**
	 * Continues in the same window, on a new row if the current one has text.
	 */
	public void append(String text)
	{
		startTextWithScroll(text, true);
	}

	public void append(String text, boolean appendNewline)
	{
		startTextWithScroll(text, appendNewline);
	}

	public void appendText(String text, boolean appendNewline)
	{
		startTextWithScroll(text, appendNewline);
	}

	public void setParam(int idx, String text)
	{
		setBufferText(idx, text);
	}

	public void setTextArg(int idx, String text)
	{
		setBufferText(idx, text);
	}

	public void setParam(int idx, int val)
	{
		setBufferInt(idx, val);
	}

	public void setNumberArg(int idx, int val)
	{
		setBufferInt(idx, val);
	}

	public void setBufferNumber(int idx, int val)
	{
		setBufferInt(idx, val);
	}

	public void refresh(boolean skipRedraw)
	{
		update(skipRedraw);
	}

	/** A message block: its lines joined by the [ret] command. */
	public void addText(String[] block)
	{
		addText(String.join("[ret]", block));
	}

	/** Puts a block into buffer id, for a later [buf:id] to show it. */
	public void showText(int id, String[] block)
	{
		setBufferText(id, String.join("[ret]", block));
	}

	/**
	 * Joins the block with [ret] and starts it as a fresh text.
	 */
	public void showText(String[] block)
	{
		showText(String.join("[ret]", block));
	}

	/**
	 * Joins the block with [ret] and continues it in the same window.
	 */
	public void startTextWithScroll(String[] block, boolean appendNewline)
	{
		startTextWithScroll(String.join("[ret]", block), appendNewline);
	}
}
