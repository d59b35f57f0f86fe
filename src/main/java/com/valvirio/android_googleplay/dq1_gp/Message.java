/*
 * Types scripted message text into a four-row scrolling window as the game loop calls update. Each
 * call first clears any wait, then reads characters and bracketed control codes. Text sits on a
 * 16-deep stack of strings, so a code can push the player name, a parameter buffer or another
 * message line, and reading pops back to the parent string when the pushed one runs out.
 * parseCommand matches each code against the commands table, and update's switch acts on the
 * returned number: line breaks, roll-ups, key waits, a yes/no choice, jumps on condFlag, game
 * flags, sounds and player changes. setGame must run before any start call or update, since those
 * paths read the shared game object.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

import android.util.Log;

import java.util.regex.Matcher;

public class Message extends SLObject {
    /**
     * Count of text rows; startMessage and resetLines loop up to it when recolouring or rebuilding
     * the rows.
     */
    public static final int TEXT_LENGTH = 4;
    public SLImage faceImage;

    /**
     * Rows of text. Which row gets the next character is chosen by findFreeLine from the rows'
     * current heights, not from the array index, because scrolling reorders them on screen.
     */
    public SLTextView[] lineViews;
    /**
     * Stored row positions that appendChar and appendString re-apply on every write. scrollLines
     * moves them up 11 per step and wraps a row that passes the top back to the bottom.
     */
    public SLVec2[] linePositions;

    public CCtrlView yesButton; // YES/NO left side
    public CCtrlView noButton; // YES/NO right side
    /**
     * parseCommand fills up to three slots, left to right, and slots a command does not use keep
     * older values. Slot 0 also receives the yes/no answer: 0 for yes, 1 for no.
     */
    public int[] choiceResults = new int[4]; // numeric arguments of the last parsed command
    public CUIView window;
    public SLImage arrowImage;
    public SLImageView arrowView;
    public String[][] messageTable; // messages used while bankIndex is -1
    public String[][][] messageBanks; // messages grouped by bank
    public String[] textStack; // [16] Message data at time of execution
    /**
     * Update counter masked to 16 bits. The key-wait arrow blinks on tick % 48, so it is shown for
     * 24 updates and hidden for 24.
     */
    public int tick;
    private int stackDepth; // Stack depth
    private int[] charIndexes = new int[16]; // read position in each nested string
    public int waitFrames; // Pause time
    public int cursorX; // Current position (dots)
    public int charDelay; // Character display reference value
    /**
     * Value charDelay is reloaded with after each printed character. At 1 the next pass prints
     * again, so pacing comes from the loop's exit rules and the waits, not from this delay.
     */
    public int charDelayDefault;
    /**
     * Grows by 18 per line break. findFreeLine divides it by 18 to rank the target row, and
     * reaching 72 (a fifth line) requests a roll-up.
     */
    public int lineOffset; // Current line Y coordinate
    /**
     * The lineOffset recorded when the current block of text began: at a start, at ^home] or
     * ^page], or at the first character after a key or choice. A skip keeps scrolling while this
     * is 9 or more.
     */
    public int lastLineX;
    /**
     * Pause lengths for ^key] under fast forward, indexed by gameData.messageSpeed 0 to 6; from 7
     * up, the key is awaited instead. update subtracts 30 per call, so speed 2 (350) holds text
     * for 12 updates.
     */
    private final int[] waitTable = new int[]{100, 200, 350, 500, 650, 800, 1000};
    public boolean active;
    /** The screens read active under these names; each assignment of active updates them. */
    public boolean busy, showing, isShowing;
    /* Set by battle and shop around their messages. */
    public boolean keepOpen, keepVisible, keepText, locked, closeFlag, skipping, mapChanged, useParams, talkMode;
    public int style, color, speakerType, paramMode;
    public float offsetX;
    /** The window's parts under the screens' names. */
    public CUIView view, messageView;
    public SLImageView promptView;
    public SLTextView[] windows;
    /**
     * Starts as the same array object as choiceResults, so writes through one are seen through the
     * other as long as neither field is reassigned.
     */
    public int[] answers = choiceResults;
    /** The touch panel, whose state a key wait clears. */
    public SLTouchPanel keyWait;
    /**
     * Set when the bottom string of the stack is used up, or when ^end] runs at depth 0. The next
     * update then performs the close and clears the event state.
     */
    public boolean messageEnded;
    /**
     * Read by updateVisibility to keep the window shown. close and the end-of-message step clear
     * it.
     */
    public boolean windowOpen;
    /**
     * A roll-up runs over three updates: two 9-unit steps, each calling scrollLines, then a third
     * that takes 18 off lineOffset and lastLineX and clamps lineOffset at 0.
     */
    public boolean rollupRequested;
    public int rollupProgress; // scroll progress of the current roll-up
    /**
     * While true, update returns before reading any text until a decide key, cancel key or tap
     * ends the wait.
     */
    public boolean waitingKey;
    /**
     * Controls whether the arrow blinks during a key wait, and whether ending the wait plays sound
     * 32 and starts a new block. Set by ^csr] and waitKey.
     */
    public boolean cursorShown;
    /**
     * Set by ^yesno]. update then polls the yes and no buttons instead of reading text, until an
     * answer lands in choiceResults[0].
     */
    public boolean choiceMode;
    /**
     * A nonzero ^flush:n] sets this. It zeroes any pending wait and keeps update's loop running,
     * so text prints without pauses until ^flush:0], ^key] or ^yesno] clears it.
     */
    public boolean flushing;
    public boolean skipNext;
    public boolean fastForward; // fast forward requested
    /**
     * In auto-advance, ^key], ^yesno] and ^rollpage] set skipRequested so finished lines scroll
     * away. ^evtmode and ^rollpage:n] turn it on, and the end of a message turns it off.
     */
    public boolean autoAdvance;
    /**
     * Handled at the start of each pass, ahead of every other wait. It scrolls one step per update
     * while lastLineX is at least 9, then re-picks the row.
     */
    public boolean skipRequested;
    /**
     * Marks that the next character starts a fresh block. At cursorX 0 it records lastLineX and
     * clears inverseMode and dotMode.
     */
    public boolean newLine;
    /**
     * Speaker name printed before the opening bracket at event-mode line starts. When null, a
     * plain asterisk prefix is printed instead. Cleared when a message ends.
     */
    public String nameBuffer;
    /**
     * Tells the next event-mode line-start character to print the speaker prefix rather than
     * indent as a continuation line.
     */
    public boolean nameFlag;
    /**
     * Width added to cursorX at an event-mode line start. It is set to 15 after a prefix, so later
     * lines line up under the quoted text.
     */
    public int indentWidth;
    /**
     * Turns on speaker prefixes and indents at line starts. Unless dotMode is set, it also holds
     * printing to one character per update, because charDrawn stays false.
     */
    public boolean evtMode;
    /**
     * Set by a line-start '●'. While true, event-mode line starts skip both the name prefix and
     * the indent.
     */
    public boolean inverseMode;
    public boolean flashWait;
    public int bgmWaitFrames;
    public int seWaitFrames;
    /**
     * Set by commands that draw nothing, such as flag tests and writes, jumps, item checks and
     * ^jsr], so update runs another pass in the same call.
     */
    public boolean commandPending;
    public int pageIndex;
    /**
     * Set together with inverseMode by '●'. It lets event-mode characters set charDrawn again, so
     * such lines print at full speed.
     */
    public boolean dotMode;
    public int messeIndex; // message sound setting from ^messe
    public boolean charDrawn; // set when a character was drawn in this pass
    /**
     * Makes a key wait ignore input on its first update. Any update without a qualifying press
     * sets it true, and ending the wait clears it.
     */
    public boolean keyHeld;
    public boolean cancelable; // discard the yes/no buttons once answered
    /**
     * Result of the last test or answer. ^flg, the ^check_ codes, ^check_turugi] and the yes/no
     * choice write it; ^jpz, ^jpnz, their long forms and ^flg_jp read it.
     */
    public int condFlag;
    /**
     * Every regex starts with the ^ anchor, so it matches only right after the '['. Each pattern
     * name ends in ']' or ':', so pairs such as ^rollpage] and ^rollpage:n], or ^jp: and ^jpz:,
     * cannot both match. Capture groups are signed decimal integers; the first matching entry in
     * this order wins.
     */
    private final Message$Commands[] commands = {new Message$Commands("^end]", 1), new Message$Commands("^ret]", 2),
            new Message$Commands("^home]", 3), new Message$Commands("^clear]", 4), new Message$Commands("^page]", 5),
            new Message$Commands("^rollup]", 6), new Message$Commands("^csr]", 7), new Message$Commands("^name]", 8),
            new Message$Commands("^key]", 9), new Message$Commands("^rollpage]", 10),
            new Message$Commands("^buf:([+-]?\\d+)]", 20), new Message$Commands("^flg:([+-]?\\d+)]", 21),
            new Message$Commands("^flg_set:([+-]?\\d+)]", 22), new Message$Commands("^flg_reset:([+-]?\\d+)]", 23),
            new Message$Commands("^jp:([+-]?\\d+)]", 30), new Message$Commands("^jpz:([+-]?\\d+)]", 31),
            new Message$Commands("^jpnz:([+-]?\\d+)]", 32),
            new Message$Commands("^long_jp:([+-]?\\d+):([+-]?\\d+):([+-]?\\d+)]", 33),
            new Message$Commands("^long_jpz:([+-]?\\d+):([+-]?\\d+):([+-]?\\d+)]", 34),
            new Message$Commands("^long_jpnz:([+-]?\\d+):([+-]?\\d+):([+-]?\\d+)]", 35),
            new Message$Commands("^flg_jp:([+-]?\\d+):([+-]?\\d+)]", 36), new Message$Commands("^jsr:([+-]?\\d+)]", 37),
            new Message$Commands("^long_jsr:([+-]?\\d+):([+-]?\\d+):([+-]?\\d+)]", 38),
            new Message$Commands("^yesno:([+-]?\\d+)]", 40), new Message$Commands("^wait:([+-]?\\d+)]", 50),
            new Message$Commands("^flush:([+-]?\\d+)]", 51), new Message$Commands("^evtmode:([+-]?\\d+)]", 52),
            new Message$Commands("^rollpage:([+-]?\\d+)]", 53), new Message$Commands("^shop:([+-]?\\d+)]", 54),
            new Message$Commands("^check_item:([+-]?\\d+)]", 100),
            new Message$Commands("^check_item2:([+-]?\\d+)]", 101),
            new Message$Commands("^check_soubi:([+-]?\\d+)]", 102), new Message$Commands("^flash:([+-]?\\d+)]", 103),
            new Message$Commands("^flash_wait]", 104), new Message$Commands("^bgm:([+-]?\\d+)]", 105),
            new Message$Commands("^bgm_wait]", 106), new Message$Commands("^mapbgm]", 107),
            new Message$Commands("^bgm_continue]", 108), new Message$Commands("^hpmax]", 110),
            new Message$Commands("^mpmax]", 111), new Message$Commands("^remove_noroi]", 112),
            new Message$Commands("^check_turugi]", 113), new Message$Commands("^subgold:([+-]?\\d+):([+-]?\\d+)]", 120),
            new Message$Commands("^stalk]", 121), new Message$Commands("^endheisi]", 122),
            new Message$Commands("^se:([+-]?\\d+)]", 130), new Message$Commands("^se_wait]", 131),
            new Message$Commands("^messe:([+-]?\\d+)]", 132)};
    /**
     * Text pushed by ^buf:n]. setBufferText writes only this array; setBuffer writes the decimal
     * form of a number into both arrays.
     */
    public String[] bufferStrings;
    public String[] bufferValues;
    public boolean hidden; // Hides the entire message window
    /**
     * -1 means the current message came from messageTable; any other value indexes messageBanks.
     * ^jp, ^jsr and showLine look lines up in the same source.
     */
    public int bankIndex;
    /**
     * Row of messageTable, or of messageBanks[bankIndex], that the current message came from.
     * Short jumps and ^jsr] pick lines within it.
     */
    public int entryIndex;
    /**
     * Acted on at the top of the next pass, so a clear requested by startMessage, ^clear] or
     * ^page] happens inside update, before the next character is placed.
     */
    public boolean clearRequested;
    /**
     * Index from the last ^bgm:n]. ^bgm_wait] polls this index's state, and a negative value skips
     * the poll.
     */
    public int bgmIndex;
    /**
     * BGM that was playing when the last ^bgm:n] ran. ^bgm_continue] resumes it, or stops music
     * when it is negative.
     */
    public int savedBgm;
    public int focusSlot;
    public char currentChar;
    public Dq1 game;
    /**
     * Percentages, from 82 down to 0, of the hero-to-base distance that ^stalk] writes into the
     * ten trail slots.
     */
    public static final int[] wipeScale = new int[]{82, 72, 63, 54, 45, 36, 27, 18, 9, 0};
    public int reserved;

    /**
     * Builds the hidden window with its rows and arrow. game is still null at this point, so
     * setGame must follow before any start or update call.
     */
    public Message() {
        this.lineViews = new SLTextView[4];
        this.linePositions = new SLVec2[4];
        this.yesButton = null;
        this.noButton = null;
        this.charIndexes = new int[16];
        this.active = false;
        this.busy = this.showing = this.isShowing = this.active;
        this.messageEnded = false;
        this.windowOpen = false;
        this.rollupRequested = false;
        this.rollupProgress = 0;
        this.waitingKey = false;
        this.cursorShown = false;
        this.choiceMode = false;
        this.flushing = false;
        this.skipNext = false;
        this.fastForward = false;
        this.autoAdvance = false;
        this.skipRequested = false;
        this.lastLineX = 0;
        this.newLine = false;
        this.nameBuffer = null; // speaker name
        this.nameFlag = false;
        this.indentWidth = 0;
        this.evtMode = false;
        this.inverseMode = false;
        this.flashWait = false;
        this.bgmWaitFrames = 0; // frames before ^bgm_wait checks the BGM
        this.seWaitFrames = 0;
        this.commandPending = false; // set when a control code lets processing continue
        this.pageIndex = 0;
        this.dotMode = false;
        this.messeIndex = -1; // Message sound
        this.charDrawn = false;
        this.keyHeld = false;
        this.hidden = false;
        this.bufferStrings = new String[16];
        this.bufferValues = new String[16];
        this.textStack = new String[16];
        this.window = new CUIView();
        // The window is 320 by 100 and sits 180 above the bottom of the screen; update re-places
        // it on every call according to the battle state.
        this.window.setSize(320.0F, 100.0F);
        this.window.setPosition(0.0F, APP.getVariable().height - 180.0F);
        this.window.hide();
        this.window.setTouchable(false);
        this.window.setClipEnabled(true);

        int idx;
        for(idx = 0; idx < 4; ++idx) {
            this.lineViews[idx] = new SLTextView();
            this.lineViews[idx].setText2("");
            this.lineViews[idx].setLineSpacing(3.0F);
            this.window.addChild(this.lineViews[idx]);
            this.linePositions[idx] = new SLVec2();
            // Rows begin 14 apart, at y 9, 23, 37 and 51. resetLines later places them 22 apart.
            this.linePositions[idx].set(10.0F, (float)(idx * 14 + 9));
        }

        this.arrowImage = SLImage.loadWithFlags(APP.getResData().load("icon_arrow.png"), 4);
        this.arrowView = new SLImageView(this.arrowImage, 0.0F, 0.0F, this.arrowImage.getWidth(), this.arrowImage.getHeight());
        this.arrowImage.setNearestMag(true);
        // The arrow view is sized to half the image's width and a quarter of its height, then
        // placed at 160, 95 within the window.
        this.arrowView.setPositionAndSize(0.0F, 0.0F, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 4);
        this.arrowView.setPosition(160.0F, 95.0F);
        this.arrowView.setAlignment(0);
        this.window.addChild(this.arrowView);

        for(idx = 0; idx < 16; ++idx) {
            this.textStack[idx] = null;
        }

        if (this.faceImage != null) {
            this.initialize();
        }

        this.yesButton = null;
        this.noButton = null;
        // cancelable starts true, so an answered choice discards its buttons.
        this.cancelable = true;
    }

    /**
     * Frees only the arrow image; the window and row views are left alone.
     */
    @Override
    public void release() {
        if (this.arrowImage != null) {
            SLFunc.discard(this.arrowImage);
            this.arrowImage = null;
        }
    }

    /**
     * Appends one character to the row findFreeLine picks from lineOffset. The row is re-placed at
     * its stored position on each call, so an indent shift takes effect at once.
     */
    public void appendChar(char c) {
        int line = this.findFreeLine();
        SLTextView view = this.lineViews[line];
        String text = view.getText2() + c;
        view.setPosition(this.linePositions[line]);
        view.setAlignment2(16);
        view.setText2(text);
        this.window.show();
    }

    /**
     * Jump within the current message: replaces the whole text stack with line n of the same entry
     * and keeps the cursor, line offset and speed. In event mode it also requests a fresh speaker
     * prefix.
     */
    public void showLine(int n) {
        if (this.bankIndex == -1) {
            this.replaceText(this.messageTable[this.entryIndex][n]);
        } else {
            this.replaceText(this.messageBanks[this.bankIndex][this.entryIndex][n]);
        }

        if (this.evtMode) {
            this.nameFlag = true;
            this.autoAdvance = true;
        }

    }

    /**
     * Stores the number as text in both buffer arrays, so ^buf:n] prints it in decimal. For
     * example, setBuffer(2, 150) makes ^buf:2] print 150.
     */
    public void setBuffer(int n, int s) {
        this.bufferValues[n] = String.valueOf(s);
        this.bufferStrings[n] = this.bufferValues[n];
    }

    /**
     * Long jump. When bankIndex is -1 the bank argument is ignored and the line comes from
     * messageTable[msgNum]; otherwise bank and entry both switch. Like showLine, it replaces the
     * text stack instead of pushing.
     */
    public void showMessage(int bank, int msgNum, int lineNum) {
        if (this.bankIndex == -1) {
            this.entryIndex = msgNum;
            this.replaceText(this.messageTable[this.entryIndex][lineNum]);
        } else {
            this.bankIndex = bank;
            this.entryIndex = msgNum;
            this.replaceText(this.messageBanks[this.bankIndex][this.entryIndex][lineNum]);
        }

        if (this.evtMode) {
            this.nameFlag = true;
            this.autoAdvance = true;
        }

    }

    public void setBufferText(int n, String str) {
        this.bufferStrings[n] = str;
    }

    /**
     * Stores the shared game and exposes the window, arrow, rows and touch panel under the
     * screens' names. startMessage and update read game, so this call must come first.
     */
    public void setGame(Dq1 game) {
        this.game = game;
        this.view = this.messageView = this.window;
        this.promptView = this.arrowView;
        this.windows = this.lineViews;
        this.keyWait = game.touchPanel;
    }

    /* The names the screens call these under. */
    public void show(String message) {
        this.showText(message);
    }

    public void show(String message, boolean newLine) {
        this.showTextAt(message, newLine);
    }

    public void start(String str, boolean newLine) {
        this.startMessage(str, newLine);
    }

    public void open(String str, boolean newLine) {
        this.startMessage(str, newLine);
    }

    /** Stops the message, closes its window and lifts the lock a spell's cast set. */
    public void close() {
        this.active = false;
        this.busy = this.showing = this.isShowing = this.active;
        // The window is not hidden here. updateVisibility hides it once no battle, menu, message,
        // shop or popup is active.
        this.windowOpen = false;
        this.locked = false;
    }

    public void setParam(int n, int s) {
        this.setBuffer(n, s);
    }

    public void setParam(int n, String str) {
        this.setBufferText(n, str);
    }

    public void setNumber(int n, int s) {
        this.setBuffer(n, s);
    }

    public void setValue(int n, int s) {
        this.setBuffer(n, s);
    }

    public void setText(int n, String str) {
        this.setBufferText(n, str);
    }

    public void setWord(int n, String str) {
        this.setBufferText(n, str);
    }

    public void appendText(String str) {
        this.showTextAt(str, true);
    }

    public void startTalk(String[][][] banks, int count0, int count1, int entry, boolean mode) {
        this.startFromBanks(banks, count0, count1, entry, mode);
    }

    public void showGroupText(String[][][] banks, int count0, int count1, int entry, boolean mode) {
        this.startFromBanks(banks, count0, count1, entry, mode);
    }

    public void startMessage(String[][] table, int count, int entry, boolean mode) {
        this.startFromTable(table, count, entry, mode);
    }

    public void showText(String[][] table, int count, int entry, boolean mode) {
        this.startFromTable(table, count, entry, mode);
    }

    public void showFormatted(String[][] table, int count, int entry, boolean mode) {
        this.startFromTable(table, count, entry, mode);
    }

    /**
     * Starts a new message. With newLine false, the rows are cleared on the next update and
     * writing restarts at the top. With newLine true, text continues under the current text and
     * breaks the line only when the cursor is mid-line.
     */
    public void startMessage(String str, boolean newLine) {
        if (newLine) {
            if (this.cursorX != 0) {
                this.cursorX = 0;
                // Moves down one line. At 72 (the fifth line) the next update rolls the rows up
                // before placing any text.
                this.lineOffset += 18;
                this.focusSlot = this.findFreeLine();
                if (this.lineOffset >= 72) {
                    this.rollupRequested = true;
                }
            }
        } else {
            this.clearRequested = true;
            this.cursorX = 0;
            this.lineOffset = 0;
            this.focusSlot = this.findFreeLine();
        }

        this.active = true;

        this.busy = this.showing = this.isShowing = this.active;
        this.messageEnded = false;
        this.windowOpen = true;
        this.stackDepth = 0;
        // The stack is cut back to this one string, so any nested name or buffer text left from an
        // earlier message is dropped.
        this.charIndexes[this.stackDepth] = 0;
        this.textStack[this.stackDepth] = str;
        this.charDelay = 0;
        // Resets the speed to one character per pass; replaceText keeps the old value instead.
        this.charDelayDefault = 1;
        this.rollupProgress = 0;
        this.waitFrames = 0;
        this.indentWidth = 0;
        this.commandPending = false;
        this.flushing = false;
        this.skipNext = false;
        if (this.evtMode) {
            this.nameFlag = true;
            this.autoAdvance = true;
        }

        // Records where this block starts, so a later skip scrolls back to this height.
        this.lastLineX = this.lineOffset;
        this.messeIndex = -1;
        this.window.show();

        // Rows return to white text.
        for(int idx = 0; idx < TEXT_LENGTH; ++idx) {
            this.lineViews[idx].setColorRgb(255, 255, 255);
        }

        if (this.game.infoView != null) {
            this.game.infoView.hide();
        }

        if (this.game.subInfoView != null) {
            this.game.subInfoView.hide();
        }

        this.setHidden(false);
    }

    public void setHidden(boolean b) {
        this.hidden = b;
    }

    /**
     * Advances the message by one update. checkInput gates tap reading and the arrow blink. When
     * suppressCursorSound is false, an answered choice sets game.choiceAnswered.
     */
    public void update(boolean suppressCursorSound, boolean checkInput) {
        int tempLineX;
        // Inactive: the call only clears a leftover end flag.
        if (!this.active) {
            this.messageEnded = false;
        } else {
            if (this.game.battle.started) {
                this.window.setPosition(0.0F, APP.getVariable().height - 180.0F);
            } else {
                // Outside battle the window sits two thirds of its height higher: 180 + 100 × 2/3,
                // about 246.7 above the bottom.
                this.window.setPosition(0.0F, APP.getVariable().height - 180.0F - this.window.getSize().y / 3.0F * 2.0F);
            }

            if (this.game.infoView != null) {
                this.game.infoView.hide();
            }

            if (this.game.subInfoView != null) {
                this.game.subInfoView.hide();
            }

            // If messageEnded was set on an earlier call, this call performs the close in the else
            // branch, so the finished text stays up for one more update.
            if (!this.messageEnded) {
                ++this.tick;
                // Wraps at 65536 so the blink test keeps cycling.
                this.tick &= 65535;
                // Each pass handles one wait, one character or one code. The loop repeats while a
                // silent command ran, flush or fast forward is on, or a character was drawn in
                // normal mode, and it stops as soon as the message goes inactive.
                do {
                    this.charDrawn = false;
                    if (this.clearRequested) {
                        this.resetLines();
                        this.clearRequested = false;
                    }

                    if (this.skipRequested) {
                        APP.setAnimationRate(1.0F);
                        // Each call moves the rows up one 11-pixel step and takes 9 off both
                        // offsets. With lastLineX 18 and lineOffset 36, two calls reach 0 and 18,
                        // and a third call clamps the offset and re-picks the row.
                        if (this.lastLineX >= 9) {
                            this.lastLineX -= 9;
                            this.lineOffset -= 9;
                            this.scrollLines(1);
                            return;
                        } else {
                            if (this.lineOffset < 0) {
                                this.lineOffset = 0;
                            }

                            this.focusSlot = this.findFreeLine();
                            this.lastLineX = this.lineOffset;
                            this.skipRequested = false;
                            return;
                        }
                    } else {
                        if (this.rollupRequested) {
                            APP.setAnimationRate(1.0F);
                            // At rollupProgress 0 and at 9, each call scrolls one step; the two
                            // steps total 22 pixels, the row spacing after resetLines. At 18 the
                            // offsets drop by one line.
                            if (this.rollupProgress < 18) {
                                this.rollupProgress += 9;
                                this.scrollLines(1);
                                return;
                            }

                            this.lineOffset -= 18;
                            this.lastLineX -= 18;
                            if (this.lineOffset < 0) {
                                this.lineOffset = 0;
                            }

                            this.rollupProgress = 0;
                            this.rollupRequested = false;
                            return;
                        }

                        if (this.flashWait) {
                            // Text waits while the flash timer set by ^flash:n] is still positive.
                            if (this.game.flashTimer > 0) {
                                return;
                            }

                            this.flashWait = false;
                        }

                        if (this.bgmWaitFrames > 0) {
                            // Counts from 6 down to 1 over five updates before polling. At 1 it
                            // keeps waiting while the BGM state is non-negative.
                            if (this.bgmWaitFrames != 1) {
                                --this.bgmWaitFrames;
                                return;
                            }

                            if (this.bgmIndex >= 0 && this.game.sound.getBgmState(this.bgmIndex) >= 0) {
                                return;
                            }

                            this.bgmWaitFrames = 0;
                        }

                        // Same countdown as the BGM wait, then waits until no sound effect is
                        // playing.
                        if (this.seWaitFrames > 0) {
                            if (this.seWaitFrames != 1) {
                                --this.seWaitFrames;
                                return;
                            }

                            if (this.game.sound.isSePlaying()) {
                                return;
                            }

                            this.seWaitFrames = 0;
                        }

                        int localX;
                        // Key wait. Every path in this block returns, so no text is read on the
                        // update that ends the wait.
                        if (this.waitingKey) {
                            localX = this.lineOffset + 24 + 12;
                            if (this.cursorX == 0) {
                                localX -= 18;
                            }

                            if (localX > 87) {
                            }

                            // Input mode 2 ends the wait on a decide or cancel key. Other modes
                            // need a tap, which is read only when checkInput is true.
                            if (APP.getInputMode() == 2) {
                                if (this.keyHeld && (APP.isDecidePressed() || this.game.keys.isCancelPressed())) {
                                    if (this.cursorShown) {
                                        // Sound 32 is skipped under fast forward. newLine makes
                                        // the next character start a fresh block.
                                        if (!this.fastForward) {
                                            this.game.sound.playSe(32, 5);
                                        }

                                        this.cursorShown = false;
                                        if (this.evtMode) {
                                            this.nameFlag = true;
                                        }

                                        this.newLine = true;
                                    }

                                    this.waitingKey = false;
                                    this.keyHeld = false;
                                } else {
                                    if (this.cursorShown && checkInput) {
                                        if (this.tick % 48 < 24) {
                                            this.arrowView.show();
                                        } else {
                                            this.arrowView.hide();
                                        }
                                    }

                                    this.keyHeld = true;
                                }

                                return;
                            } else {
                                if (this.keyHeld && checkInput && APP.getTouchPanel().isTapped()) { // a tap is read on the frame's first pass alone
                                    if (this.cursorShown) {
                                        if (!this.fastForward) {
                                            this.game.sound.playSe(32, 5);
                                        }

                                        this.cursorShown = false;
                                        if (this.evtMode) {
                                            this.nameFlag = true;
                                        }

                                        this.newLine = true;
                                    }

                                    this.waitingKey = false;
                                    this.keyHeld = false;
                                    return;
                                }

                                if (this.cursorShown && checkInput) {
                                    if (this.tick % 48 < 24) {
                                        this.arrowView.show();
                                    } else {
                                        this.arrowView.hide();
                                    }
                                }

                                this.keyHeld = true;
                                return;
                            }
                        }

                        // Any update that reaches this line has no key wait, so the arrow is
                        // hidden.
                        this.arrowView.hide();
                        // Choice wait. Touching a button plays sound 32. An answer comes from the
                        // yes button, the no button, the menu close button, the shop top window,
                        // the cancel key, or, in game mode 1, the menu view.
                        if (this.choiceMode) {
                            if (this.yesButton != null && this.yesButton.getMainView().isTouchBegan()) {
                                this.game.sound.playSe(32, 5);
                            }

                            if (this.noButton != null && this.noButton.getMainView().isTouchBegan()) {
                                this.game.sound.playSe(32, 5);
                            }

                            boolean decided = false;
                            if (this.yesButton != null && this.yesButton.getMainView().isSelected()) {
                                // Yes stores 0 and no stores 1, so ^jpz after ^yesno] jumps on yes
                                // and ^jpnz jumps on no.
                                this.choiceResults[0] = 0;
                                this.cancelable = true;
                                this.yesButton.setSelectedIndex(0);
                                decided = true;
                            } else if (this.noButton != null && this.noButton.getMainView().isSelected()) {
                                this.choiceResults[0] = 1;
                                this.noButton.setSelectedIndex(0);
                                // A no while the menu is active in mode 0 with cursor 0 keeps the
                                // buttons. cancelable false skips the discard once, and the flag
                                // is then set back to true.
                                if (this.game.menu.active && this.game.menu.mode == 0 && this.game.menu.cursor == 0) {
                                    this.cancelable = false;
                                    decided = true;
                                } else {
                                    decided = true;
                                }
                            } else if ((!this.game.menu.active || !this.game.menu.closeButton.isSelected()) && (!this.game.shop.active || !this.game.shop.topWindow.isSelected()) && !this.game.keys.isCancelPressed()) {
                                if (this.game.mode == 1 && (this.game.menuView.isSelected() || this.game.keys.isCancelPressed())) {
                                    this.choiceResults[0] = 1;
                                    decided = true;
                                }
                            } else {
                                // Closing the menu or shop window, or pressing cancel, counts as
                                // no.
                                this.choiceResults[0] = 1;
                                if (this.game.menu.active && this.game.menu.mode == 0 && this.game.menu.cursor == 0) {
                                    this.cancelable = false;
                                    decided = true;
                                } else {
                                    decided = true;
                                }
                            }

                            // An answer is copied into condFlag, the window size is restored to
                            // 320 by 100, and a fresh block starts. Without an answer the call
                            // returns and polls again on the next update.
                            if (decided) {
                                if (this.cancelable) {
                                    SLFunc.discard(this.yesButton);
                                    SLFunc.discard(this.noButton);
                                    this.yesButton = null;
                                    this.noButton = null;
                                } else {
                                    this.cancelable = true;
                                }

                                this.condFlag = this.choiceResults[0];
                                this.choiceMode = false;
                                this.window.setSize(320.0F, 100.0F);
                                if (!suppressCursorSound) {
                                    this.game.choiceAnswered = true;
                                }

                                if (this.evtMode) {
                                    this.nameFlag = true;
                                }

                                this.newLine = true;
                            }

                            return;
                        }

                        // Flush zeroes any wait, including one set by ^wait:n] or ^key].
                        if (this.flushing) {
                            this.waitFrames = 0;
                        }

                        // Each update subtracts 7.5, truncated toward zero, or 30 under fast
                        // forward. ^wait:30] holds four updates (22, 14, 6, -1) and text resumes
                        // on the fifth.
                        if (this.waitFrames > 0) {
                            if (this.fastForward) {
                                this.waitFrames -= 30;
                            } else {
                                this.waitFrames = (int)((float)this.waitFrames - 7.5F);
                            }

                            return;
                        }

                        this.waitFrames = 0;
                        // Pops finished nested strings back to where their parent left off. A
                        // used-up bottom string ends the message.
                        while (this.charIndexes[this.stackDepth] >= this.textStack[this.stackDepth].length()) {
                            if (this.stackDepth == 0) {
                                this.messageEnded = true;
                                return;
                            }

                            --this.stackDepth;
                        }

                        // With charDelayDefault at 1, this reaches 0 on every pass, so a character
                        // or a code is read each pass.
                        --this.charDelay;
                        if (this.charDelay <= 0) {
                            this.currentChar = this.textStack[this.stackDepth].charAt(this.charIndexes[this.stackDepth]);
                            // Any character except '[' is text; '[' opens a control code handled
                            // by parseCommand.
                            if (this.currentChar != '[') {
                                boolean indentHandled = false;
                                // A mid-line '「' in event mode steps cursorX back 6 before it
                                // prints with the usual advance of 12, a net advance of 6.
                                if (this.cursorX != 0 && this.evtMode && this.currentChar == '「') {
                                    this.cursorX -= 6;
                                } else {
                                    if (this.cursorX == 0 && this.newLine) {
                                        this.newLine = false;
                                        this.lastLineX = this.lineOffset;
                                        this.inverseMode = false;
                                        this.dotMode = false;
                                    }

                                    // Event-mode line start. '￥' gives an unindented line. '●'
                                    // gives an unindented line and also sets inverseMode and
                                    // dotMode. Both are consumed without printing. Otherwise the
                                    // speaker prefix is printed once, and later lines are
                                    // indented.
                                    if (this.cursorX == 0 && this.evtMode) {
                                        if (this.currentChar == '￥') {
                                            this.nameFlag = false;
                                            this.indentWidth = 0;
                                            this.inverseMode = false;
                                            indentHandled = true;
                                        } else if (this.currentChar == '●') {
                                            this.nameFlag = false;
                                            this.indentWidth = 0;
                                            this.inverseMode = true;
                                            this.dotMode = true;
                                            indentHandled = true;
                                        } else if (!this.inverseMode) {
                                            if (!this.nameFlag) {
                                                // Continuation line: the row shifts right to
                                                // indentWidth × 2 − 2 + 10, which is x 38 with the
                                                // usual width of 15.
                                                this.cursorX += this.indentWidth;
                                                this.linePositions[this.findFreeLine()].x = (float)(this.indentWidth * 2 - 2 + 10);
                                                this.lineViews[this.findFreeLine()].setPosition(this.linePositions[this.findFreeLine()]);
                                                this.indentWidth = 15;
                                            } else {
                                                this.nameFlag = false;
                                                // No name is set, so the asterisk prefix is printed
                                                // and the indent is 15.
                                                if (this.nameBuffer == null) {
                                                    this.appendString("＊「");
                                                    this.indentWidth = 15;
                                                    this.cursorX += this.indentWidth;
                                                } else {
                                                    // Prefix width comes from the name's length. A
                                                    // four-character name gives 4/2 × 12 − 8 = 16, plus
                                                    // 12 for the bracket, so cursorX moves by 28. Later
                                                    // lines then indent by 15.
                                                    this.indentWidth = this.nameBuffer.length() / 2 * 12 - 8;
                                                    this.appendString(this.nameBuffer);
                                                    this.appendChar('「');
                                                    this.indentWidth += 12;
                                                    this.cursorX += this.indentWidth;
                                                    this.indentWidth = 15;
                                                }
                                            }
                                        }
                                    }
                                }

                                if (!indentHandled) {
                                    char charToPrint;
                                    // The read position moves past the character; a half-width
                                    // space advances cursorX by 6 and any other character by 12.
                                    if (this.currentChar == ' ') {
                                        charToPrint = this.currentChar;
                                        this.charIndexes[this.stackDepth]++;
                                        this.cursorX += 6;
                                    } else {
                                        charToPrint = this.currentChar;
                                        this.charIndexes[this.stackDepth]++;
                                        this.cursorX += 12;
                                    }

                                    // '￥' and '＊' that reach this point print as a space.
                                    if (charToPrint != '￥' && charToPrint != '＊') {
                                        this.appendChar(charToPrint);
                                    } else {
                                        this.appendChar(' ');
                                    }

                                    this.charDelay = this.charDelayDefault;
                                    this.commandPending = false;
                                    // charDrawn is set only outside event mode (or in dotMode) and
                                    // when messeIndex is not 0 or 1. That flag lets the loop print
                                    // the next character in the same update; otherwise text comes
                                    // one character per update.
                                    if (this.evtMode && !this.dotMode) {
                                        if (!this.flushing) {
                                        }
                                    } else if (this.messeIndex == 0 || this.messeIndex == 1) {
                                        if (!this.flushing) {
                                        }
                                    } else {
                                        this.charDrawn = true;
                                    }
                                } else {
                                    // A consumed '￥' or '●' advances past itself without printing.
                                    this.charIndexes[this.stackDepth]++;
                                    this.commandPending = false;
                                }
                            } else {
                                this.commandPending = false;
                                // parseCommand moves the read position past the code. An
                                // unrecognised code returns 0, which matches no case, so the text
                                // after '[' prints as ordinary characters.
                                switch(this.parseCommand()) {
                                    case -1: {
                                        if (this.stackDepth == 0) {
                                            this.messageEnded = true;
                                        } else {
                                            --this.stackDepth;
                                        }
                                        break;
                                    }
                                    // ^end]: returns from a nested string, or ends the message at
                                    // the bottom level.
                                    case 1: {
                                        if (this.stackDepth == 0) {
                                            this.messageEnded = true;
                                        } else {
                                            --this.stackDepth;
                                        }
                                        break;
                                    }
                                    // ^ret]: new line, with a roll-up on reaching the fifth line.
                                    case 2: {
                                        this.cursorX = 0;
                                        this.lineOffset += 18;
                                        this.focusSlot = this.findFreeLine();
                                        if (this.lineOffset >= 72) {
                                            this.rollupRequested = true;
                                        }
                                        break;
                                    }
                                    // ^home]: back to the top row without clearing.
                                    case 3: {
                                        this.cursorX = 0;
                                        this.lineOffset = 0;
                                        this.focusSlot = this.findFreeLine();
                                        this.lastLineX = this.lineOffset;
                                        break;
                                    }
                                    case 4: {
                                        this.clearRequested = true;
                                        break;
                                    }
                                    // ^page]: clears the rows on the next pass and restarts at the
                                    // top.
                                    case 5: {
                                        this.clearRequested = true;
                                        this.cursorX = 0;
                                        this.lineOffset = 0;
                                        this.focusSlot = this.findFreeLine();
                                        this.lastLineX = this.lineOffset;
                                        break;
                                    }
                                    case 6: {
                                        this.rollupRequested = true;
                                        break;
                                    }
                                    case 7: {
                                        this.cursorShown = true;
                                        break;
                                    }
                                    // ^name]: pushes the player's name as a nested string. At 16
                                    // levels the push is dropped and the code has no effect.
                                    case 8: {
                                        ++this.stackDepth;
                                        if (this.stackDepth >= 16) {
                                            --this.stackDepth;
                                        } else {
                                            this.charIndexes[this.stackDepth] = 0;
                                            this.textStack[this.stackDepth] = this.game.player.name;
                                        }
                                        break;
                                    }
                                    // ^key]: under fast forward it pauses for waitTable's time,
                                    // unless messageSpeed is 7 or more. Otherwise it waits for
                                    // input, showing the arrow only if ^csr] or waitKey set
                                    // cursorShown.
                                    case 9: {
                                        if (this.fastForward) {
                                            if (this.game.gameData.messageSpeed >= 7) {
                                                this.cursorShown = true;
                                                this.flushing = false;
                                                this.waitingKey = true;
                                            } else {
                                                this.waitFrames = this.waitTable[this.game.gameData.messageSpeed];
                                            }
                                        } else {
                                            this.flushing = false;
                                            this.waitingKey = true;
                                        }

                                        if (this.autoAdvance) {
                                            this.skipRequested = true;
                                        }
                                        break;
                                    }
                                    // ^rollpage]: acts only in auto-advance without fast forward;
                                    // it starts a new line and scrolls the block away.
                                    case 10: {
                                        if (!this.fastForward && this.autoAdvance) {
                                            this.cursorX = 0;
                                            this.lineOffset += 18;
                                            this.focusSlot = this.findFreeLine();
                                            this.skipRequested = true;
                                        }
                                        break;
                                    }
                                    // ^buf:n]: n must name a slot from 0 to 15 that setBuffer or
                                    // setBufferText has filled. As with ^name], the push is
                                    // dropped at 16 levels.
                                    case 20: {
                                        ++this.stackDepth;
                                        if (this.stackDepth >= 16) {
                                            --this.stackDepth;
                                        } else {
                                            this.charIndexes[this.stackDepth] = 0;
                                            this.textStack[this.stackDepth] = this.bufferStrings[this.choiceResults[0]];
                                        }
                                        break;
                                    }
                                    // ^flg:n]: a negative n tests player.cursed instead of a flag.
                                    case 21: {
                                        if (this.choiceResults[0] < 0) {
                                            this.condFlag = this.game.player.cursed ? 1 : 0;
                                        } else {
                                            this.condFlag = this.game.gameData.flags[this.choiceResults[0]] ? 1 : 0;
                                        }

                                        this.commandPending = true;
                                        break;
                                    }
                                    case 22: {
                                        this.game.gameData.flags[this.choiceResults[0]] = true;
                                        this.commandPending = true;
                                        break;
                                    }
                                    case 23: {
                                        this.game.gameData.flags[this.choiceResults[0]] = false;
                                        this.commandPending = true;
                                        break;
                                    }
                                    // Jumps replace the whole stack through showLine or
                                    // showMessage, so a jump inside nested text never returns to
                                    // it. commandPending lets the new text start in the same
                                    // update.
                                    case 30: {
                                        this.showLine(this.choiceResults[0]);
                                        this.commandPending = true;
                                        break;
                                    }
                                    // ^jpz jumps when condFlag is 0; ^jpnz jumps when it is not 0.
                                    case 31: {
                                        if (this.condFlag == 0) {
                                            this.showLine(this.choiceResults[0]);
                                        }

                                        this.commandPending = true;
                                        break;
                                    }
                                    case 32: {
                                        if (this.condFlag != 0) {
                                            this.showLine(this.choiceResults[0]);
                                        }

                                        this.commandPending = true;
                                        break;
                                    }
                                    case 33: {
                                        this.showMessage(this.choiceResults[0], this.choiceResults[1], this.choiceResults[2]);
                                        this.commandPending = true;
                                        break;
                                    }
                                    case 34: {
                                        if (this.condFlag == 0) {
                                            this.showMessage(this.choiceResults[0], this.choiceResults[1], this.choiceResults[2]);
                                        }

                                        this.commandPending = true;
                                        break;
                                    }
                                    case 35: {
                                        if (this.condFlag != 0) {
                                            this.showMessage(this.choiceResults[0], this.choiceResults[1], this.choiceResults[2]);
                                        }

                                        this.commandPending = true;
                                        break;
                                    }
                                    // ^flg_jp:v:n]: jumps to line n only when condFlag equals v.
                                    case 36: {
                                        if (this.condFlag == this.choiceResults[0]) {
                                            this.showLine(this.choiceResults[1]);
                                        }

                                        this.commandPending = true;
                                        break;
                                    }
                                    // ^jsr:n]: pushes line n of the current entry. Unlike ^jp,
                                    // reading resumes after the code once that line runs out.
                                    case 37: {
                                        ++this.stackDepth;
                                        if (this.stackDepth >= 16) {
                                            --this.stackDepth;
                                        } else {
                                            this.charIndexes[this.stackDepth] = 0;
                                            if (this.bankIndex == -1) {
                                                this.textStack[this.stackDepth] = this.messageTable[this.entryIndex][this.choiceResults[0]];
                                            } else {
                                                this.textStack[this.stackDepth] = this.messageBanks[this.bankIndex][this.entryIndex][this.choiceResults[0]];
                                            }
                                        }

                                        this.commandPending = true;
                                        break;
                                    }
                                    // ^long_jsr:b:e:n]: when b is -1 it reads messageTable[e][n];
                                    // any other b reads messageBanks[b][e][n], whatever the
                                    // current source.
                                    case 38: {
                                        ++this.stackDepth;
                                        if (this.stackDepth >= 16) {
                                            --this.stackDepth;
                                        } else {
                                            this.charIndexes[this.stackDepth] = 0;
                                            if (this.choiceResults[0] == -1) {
                                                this.textStack[this.stackDepth] = this.messageTable[this.choiceResults[1]][this.choiceResults[2]];
                                            } else {
                                                this.textStack[this.stackDepth] = this.messageBanks[this.choiceResults[0]][this.choiceResults[1]][this.choiceResults[2]];
                                            }
                                        }

                                        this.commandPending = true;
                                        break;
                                    }
                                    // ^yesno]: plays sound 35, creates the buttons and enters
                                    // choice mode.
                                    case 40: {
                                        this.flushing = false;
                                        this.game.sound.playSe(35, 5);
                                        this.showYesNo();
                                        this.choiceMode = true;
                                        if (this.autoAdvance) {
                                            this.skipRequested = true;
                                        }
                                        break;
                                    }
                                    // ^wait:n]: n is in the units update counts down by 7.5 per
                                    // call.
                                    case 50: {
                                        this.waitFrames = this.choiceResults[0];
                                        break;
                                    }
                                    case 51: {
                                        if (this.choiceResults[0] == 0) {
                                            this.flushing = false;
                                        } else {
                                            this.flushing = true;
                                        }
                                        break;
                                    }
                                    // ^evtmode:n]: 0 ends event mode. Any other value starts it
                                    // with auto-advance and, at a line start, requests a speaker
                                    // prefix.
                                    case 52: {
                                        if (this.choiceResults[0] == 0) {
                                            this.evtMode = false;
                                            this.nameFlag = false;
                                        } else {
                                            this.autoAdvance = true;
                                            this.evtMode = true;
                                            if (this.cursorX == 0) {
                                                this.nameFlag = true;
                                                this.newLine = true;
                                            }
                                        }
                                        break;
                                    }
                                    case 53: {
                                        if (this.choiceResults[0] == 0) {
                                            this.autoAdvance = false;
                                        } else {
                                            this.autoAdvance = true;
                                        }
                                        break;
                                    }
                                    // ^shop:n]: passes n to shop.start and carries on reading.
                                    case 54: {
                                        this.game.shop.start(this.choiceResults[0]);
                                        break;
                                    }
                                    case 100: { 
                                        this.condFlag = this.game.player.hasItem(this.choiceResults[0]) ? 1 : 0;
                                        this.commandPending = true;
                                        break;
                                    }
                                    // The non-short-circuit or runs both checks, so an item held
                                    // or stored counts.
                                    case 101: { 
                                        this.condFlag = this.game.player.hasItem(this.choiceResults[0]) | this.game.player.hasStoredItem(this.choiceResults[0]) ? 1 : 0;
                                        this.commandPending = true;
                                        break;
                                    }
                                    case 102: { 
                                        this.condFlag = this.game.player.isEquipped(this.choiceResults[0]) ? 1 : 0;
                                        this.commandPending = true;
                                        break;
                                    }
                                    // ^flash:n]: sets the game's flash timer to 4n, which
                                    // ^flash_wait] then waits out.
                                    case 103: { 
                                        this.game.flashTimer = this.choiceResults[0] * 4;
                                        break;
                                    }
                                    case 104: { 
                                        this.flashWait = true;
                                        break;
                                    }
                                    // ^bgm:n]: remembers the playing BGM for ^bgm_continue], then
                                    // plays n, or stops music when n is negative.
                                    case 105: { 
                                        this.bgmIndex = this.choiceResults[0];
                                        this.savedBgm = this.game.sound.getBgm();
                                        if (this.bgmIndex >= 0) {
                                            this.game.sound.playBgm(this.bgmIndex);
                                        } else {
                                            this.game.sound.stopBgm();
                                        }
                                        break;
                                    }
                                    // ^bgm_wait]: starts the six-step countdown tested at the top
                                    // of each pass.
                                    case 106: { 
                                        this.bgmWaitFrames = 6;
                                        break;
                                    }
                                    case 107: { 
                                        this.game.playMapBgm(false, true);
                                        break;
                                    }
                                    case 108: { 
                                        if (this.savedBgm < 0) {
                                            this.game.sound.stopBgm();
                                        } else {
                                            this.game.sound.playBgm(this.savedBgm, true, true);
                                        }
                                        break;
                                    }
                                    case 110: { 
                                        this.game.player.hp = this.game.player.maxHp;
                                        break;
                                    }
                                    case 111: { 
                                        this.game.player.mp = this.game.player.maxMp;
                                        break;
                                    }
                                    case 112: { 
                                        // ^remove_noroi]: removes equipped items 33 and 34 and
                                        // clears cursed, the state a negative ^flg index reads.
                                        this.game.player.removeEquipped(33);
                                        this.game.player.removeEquipped(34);
                                        this.game.player.cursed = false;
                                        break;
                                    }
                                    case 113: { 
                                        // Tests equipment slot 0: condFlag is 1 only for 3, 5, 6
                                        // or 7, and 0 otherwise.
                                        tempLineX = this.game.player.getEquipment(0);
                                        if (tempLineX == 3 || tempLineX == 5 || tempLineX == 6 || tempLineX == 7) {
                                            this.condFlag = 1;
                                        } else {
                                            this.condFlag = 0;
                                        }
                                        break;
                                    }
                                    case 120: { 
                                        if (this.game.player.gold < this.choiceResults[0]) {
                                            this.showLine(this.choiceResults[1]);
                                        } else {
                                            this.game.player.payGold(this.choiceResults[0]);
                                        }
                                        break;
                                    }
                                    case 121: { 
                                        // ^stalk]: sets flag 31, sets npc 10's flags to 16, and
                                        // fills the hero's ten trail slots along the line from a
                                        // base point near that npc toward the hero.
                                        this.game.gameData.flags[31] = true;
                                        this.game.npcs[10].flags = 16;
                                        // The base point is npc 10's tile minus 3 in x and 18 in
                                        // y, and deltaX and deltaY are measured from it.
                                        int offsetX = this.game.npcs[10].tileX - 3;
                                        int offsetY = this.game.npcs[10].tileY - 18;
                                        int deltaX = (int)(this.game.hero.posX - (float)offsetX);
                                        int deltaY = (int)(this.game.hero.posY - (float)offsetY);
                                        // Each slot gets wipeScale[i] percent of the distance,
                                        // truncated. With deltaX 10, slot 0 gets 8, slot 4 gets 4,
                                        // and slots 8 and 9 get 0.
                                        this.game.hero.trail[0].x = wipeScale[0] * deltaX / 100;
                                        this.game.hero.trail[0].y = wipeScale[0] * deltaY / 100;
                                        this.game.hero.trail[1].x = wipeScale[1] * deltaX / 100;
                                        this.game.hero.trail[1].y = wipeScale[1] * deltaY / 100;
                                        this.game.hero.trail[2].x = wipeScale[2] * deltaX / 100;
                                        this.game.hero.trail[2].y = wipeScale[2] * deltaY / 100;
                                        this.game.hero.trail[3].x = wipeScale[3] * deltaX / 100;
                                        this.game.hero.trail[3].y = wipeScale[3] * deltaY / 100;
                                        this.game.hero.trail[4].x = wipeScale[4] * deltaX / 100;
                                        this.game.hero.trail[4].y = wipeScale[4] * deltaY / 100;
                                        this.game.hero.trail[5].x = wipeScale[5] * deltaX / 100;
                                        this.game.hero.trail[5].y = wipeScale[5] * deltaY / 100;
                                        this.game.hero.trail[6].x = wipeScale[6] * deltaX / 100;
                                        this.game.hero.trail[6].y = wipeScale[6] * deltaY / 100;
                                        this.game.hero.trail[7].x = wipeScale[7] * deltaX / 100;
                                        this.game.hero.trail[7].y = wipeScale[7] * deltaY / 100;
                                        this.game.hero.trail[8].x = wipeScale[8] * deltaX / 100;
                                        this.game.hero.trail[8].y = wipeScale[8] * deltaY / 100;
                                        this.game.hero.trail[9].x = wipeScale[9] * deltaX / 100;
                                        this.game.hero.trail[9].y = wipeScale[9] * deltaY / 100;

                                        // Adds the base point back to every slot and faces it the
                                        // same way as npc 10.
                                        for(tempLineX = 0; tempLineX < 10; ++tempLineX) {
                                            this.game.hero.trail[tempLineX].x += (float)offsetX;
                                            this.game.hero.trail[tempLineX].y += (float)offsetY;
                                            this.game.hero.trail[tempLineX].direction = this.game.npcs[10].direction;
                                        }
                                        break;
                                    }
                                    case 122: { 
                                        // ^endheisi]: npcs 2 to 11 take back the direction stored
                                        // in their map data.
                                        for(tempLineX = 0; tempLineX < 10; ++tempLineX) {
                                            this.game.npcs[tempLineX + 2].direction = this.game.npcs[tempLineX + 2].mapData.direction;
                                        }
                                        break;
                                    }
                                    case 130: { 
                                        // ^se:n]: a non-negative n plays sound n, and sound 43
                                        // also sleeps the calling thread for 320 ms. The continue
                                        // statements jump to the do-while test, and an interrupted
                                        // sleep breaks out of the command switch, so stopSe runs
                                        // only for a negative n.
                                        if (this.choiceResults[0] >= 0) {
                                            this.game.sound.playSe(this.choiceResults[0], 5);

                                            try {
                                                switch(this.choiceResults[0]) {
                                                    case 43:
                                                        Thread.sleep(320L);
                                                        continue;
                                                    default:
                                                        continue;
                                                }
                                            } catch (Exception e) {
                                                break;
                                            }
                                        }

                                        this.game.sound.stopSe();
                                        break;
                                    }
                                    case 131: { 
                                        // ^se_wait]: the same six-step countdown, ending once no
                                        // sound effect is playing.
                                        this.seWaitFrames = 6;
                                        break;
                                    }
                                    case 132: { 
                                        // ^messe:n]: a value of 0 or 1 slows non-event text to one
                                        // character per update. The value resets to -1 at each
                                        // start and end.
                                        this.messeIndex = this.choiceResults[0];
                                    }
                                }
                            }
                        }
                    }
                } while ((this.commandPending || this.flushing || this.charDrawn || this.fastForward) && this.active);

            } else {
                // Close step for a message that ended on an earlier update. It clears the event,
                // name and auto-advance state, so the next message starts plain.
                this.messageEnded = false;
                this.active = false;
                this.busy = this.showing = this.isShowing = this.active;
                this.windowOpen = false;
                this.nameFlag = false;
                this.nameBuffer = null;
                this.inverseMode = false;
                this.evtMode = false;
                this.dotMode = false;
                this.newLine = false;
                this.autoAdvance = false;
                this.messeIndex = -1;
            }
        }
    }

    /**
     * count picks the table row and entry picks the line within it. bankIndex -1 marks the table
     * as the source for later jumps and ^jsr].
     */
    public void startFromTable(String[][] table, int count, int entry, boolean mode) {
        this.messageTable = table;
        this.bankIndex = -1;
        this.entryIndex = count;
        this.startMessage(this.messageTable[this.entryIndex][entry], mode);
    }

    /**
     * Same as startFromTable, but the text comes from messageBanks[count0][count1][entry], and
     * that bank becomes the source for later jumps.
     */
    public void startFromBanks(String[][][] banks, int count0, int count1, int entry, boolean mode) {
        this.messageBanks = banks;
        this.bankIndex = count0;
        this.entryIndex = count1;
        this.startMessage(this.messageBanks[this.bankIndex][this.entryIndex][entry], mode);
    }

    /**
     * Resets the typing state and rebuilds the rows at once. Unlike startMessage, it leaves
     * active, evtMode and autoAdvance unchanged and does not show the window.
     */
    void initialize() {
        this.messageEnded = false;
        this.windowOpen = false;
        this.stackDepth = 0;
        this.charIndexes[this.stackDepth] = 0;
        this.charDelay = 0;
        this.charDelayDefault = 1;
        this.rollupProgress = 0;
        this.waitFrames = 0;
        this.cursorX = 0;
        this.lineOffset = 0;
        this.indentWidth = 0;
        this.commandPending = false;
        this.flushing = false;
        this.skipNext = false;
        this.lastLineX = this.lineOffset;
        this.messeIndex = -1;
        this.waitingKey = false;
        this.cursorShown = false;
        this.choiceMode = false;
        this.flashWait = false;
        this.bgmWaitFrames = 0;
        this.seWaitFrames = 0;
        this.focusSlot = this.findFreeLine();
        this.resetLines();
    }

    /**
     * Moves every row up 11. A row that ends above y 9 drops 88 (four rows of 22) and is emptied.
     * With rows at 9, 31, 53 and 75, two calls return them to the same heights, with the old top
     * row now empty at the bottom.
     */
    public void scrollLines(int unused) {
        for(int idx = 0; idx < 4; ++idx) {
            this.linePositions[idx].y -= 11.0F;
            if (this.linePositions[idx].y < 9.0F) {
                this.linePositions[idx].set(10.0F, this.linePositions[idx].y + 88.0F);
                this.lineViews[idx].setText2("");
            }

            this.lineViews[idx].setPosition(this.linePositions[idx].x, this.linePositions[idx].y);
        }

    }

    public void showText(String message) {
        this.startMessage(message, false);
    }

    /**
     * Like startMessage with newLine true, but goes through replaceText, so speed, indent, event
     * flags and messeIndex carry over.
     */
    public void showTextAt(String message, boolean newLine) {
        if (newLine && this.cursorX != 0) {
            this.cursorX = 0;
            this.lineOffset += 18;
            this.focusSlot = this.findFreeLine();
            if (this.lineOffset >= 72) {
                this.rollupRequested = true;
            }
        }

        this.replaceText(message);
        if (this.active) {
            this.skipNext = false;
        }

    }

    /**
     * Shows the window while a message is open and not hidden. Otherwise it hides the window and
     * discards the choice buttons, but only when no battle, menu, message, shop or popup is
     * active. A visible overlay whose values[0] is 0 hides the window in every case.
     */
    public void updateVisibility() {
        int busy;
        if (this.windowOpen && !this.hidden) {
            this.window.show();
        } else {
            if (this.game.battle.started || this.game.menu.active || this.active || this.game.shop.active || this.game.popupActive) {
                busy = 1;
            } else {
                busy = 0;
            }

            if (busy == 0) {
                this.window.hide();
                if (this.yesButton != null) {
                    SLFunc.discard(this.yesButton);
                }

                if (this.noButton != null) {
                    SLFunc.discard(this.noButton);
                }

                this.yesButton = null;
                this.noButton = null;
            }

            if (this.hidden && !this.active) {
                this.window.hide();
            }
        }

        if (APP.getOverlay().visible && APP.getOverlay().values[0] == 0) {
            this.window.hide();
        }

        if (this.choiceMode) {
        }

    }

    /**
     * Swaps in new text at the bottom of an emptied stack and leaves cursor, line offset, speed,
     * indent and event flags as they were. newLine true makes the next line-start character begin
     * a new block.
     */
    public void replaceText(String message) {
        this.active = true;
        this.busy = this.showing = this.isShowing = this.active;
        this.messageEnded = false;
        this.windowOpen = true;
        this.stackDepth = 0;
        this.charIndexes[this.stackDepth] = 0;
        this.textStack[this.stackDepth] = message;
        this.charDelay = 0;
        this.rollupProgress = 0;
        this.commandPending = false;
        this.newLine = true;
        this.window.show();
        this.setHidden(false);
    }

    public void showYesNo() {
        if (this.tick % 12 < 6 && this.choiceResults[0] == 0 || this.tick % 12 >= 6 || this.choiceResults[0] != 1) {
        }

        // Replaces any earlier buttons. Yes goes at x 40 and no at x 180, both 110 below the
        // window's top, and both are added to the game with 2.
        this.removeChoices();
        this.yesButton = new CCtrlView();
        this.yesButton.create(13, 40.0F, this.window.getPosition().y + 110.0F, 100.0F, 30.0F, "はい", 1);
        this.yesButton.setChildrenTouchable(true);
        this.noButton = new CCtrlView();
        this.noButton.create(13, 180.0F, this.window.getPosition().y + 110.0F, 100.0F, 30.0F, "いいえ", 1);
        this.noButton.setChildrenTouchable(true);
        this.game.addView(2, this.yesButton);
        this.game.addView(2, this.noButton);
    }

    /**
     * Same as appendChar for a whole string; the event-mode prefixes use it.
     */
    public void appendString(String str) {
        int line = this.findFreeLine();
        SLTextView view = this.lineViews[line];
        String text = view.getText2() + str;
        view.setPosition(this.linePositions[line]);
        view.setAlignment2(16);
        view.setText2(text);
        this.window.show();
    }

    /**
     * Called with the read position on '['. It steps past it, tries each pattern in table order
     * against the rest of the string, copies the captured numbers into choiceResults and moves the
     * position past the closing ']'. For example, "[wait:30]" matches code 50, stores 30 and
     * advances 8 characters. When nothing matches, it logs the text and returns 0 with the
     * position just after '['.
     */
    public int parseCommand() {
        int result = 0;
        this.charIndexes[this.stackDepth]++;
        String currentText = this.textStack[this.stackDepth].substring(this.charIndexes[this.stackDepth]);
        int commandIndex = 0;

        while(commandIndex < this.commands.length) {

            Matcher matcher = this.commands[commandIndex].pattern.matcher(currentText);
            if (!matcher.find()) {

                ++commandIndex;
            } else {

                String matched = matcher.group();
                int groupCount = matcher.groupCount();

                for(int group = 0; group < groupCount; ++group) {
                    // Integer.parseInt accepts the optional sign; a number outside int range
                    // throws NumberFormatException to the caller.
                    this.choiceResults[group] = Integer.parseInt(matcher.group(group + 1));
                }

                this.charIndexes[this.stackDepth] += matched.length();
                result = this.commands[commandIndex].code;
                return result;
            }
        }

        Log.e("Message", "メッセージコマンド解析エラー" + currentText);
        return result;
    }

    /**
     * Ranks the rows by their current y and returns the one whose rank is lineOffset / 18, so the
     * choice follows screen order after scrolling. For example, lineOffset 36 picks the third row
     * from the top; a rank above 3 is logged and the bottom row is used.
     */
    public int findFreeLine() {

        int[] tops = new int[4];
        int[] order = new int[]{0, 1, 2, 3};

        int i;
        int j;
        for(i = 0; i < 4; ++i) {
            tops[i] = (int)this.lineViews[i].getPosition().y;
            order[i] = i;
        }

        // sort the line indexes by their vertical position
        for(i = 0; i < 3; ++i) {
            for(j = i + 1; j < 4; ++j) {
                if (tops[i] > tops[j]) {
                    int tmp = tops[i];
                    tops[i] = tops[j];
                    tops[j] = tmp;
                    tmp = order[i];
                    order[i] = order[j];
                    order[j] = tmp;
                }
            }
        }

        // The absolute value is taken, so a negative offset picks by its magnitude.
        if (SLMath.absInt(this.lineOffset) / 18 > 3) {

            j = 3;

            Log.e("Message", "添え字範囲外");
            return order[j];
        } else {

            return order[SLMath.absInt(this.lineOffset) / 18];
        }
    }

    /**
     * Replaces all four row views with fresh, empty, white ones at x 10 and y 9, 31, 53 and 75,
     * which drops any indent shift and scroll.
     */
    public void resetLines() {
        for(int idx = 0; idx < TEXT_LENGTH; ++idx) {
            this.window.removeChild(this.lineViews[idx]);
            SLFunc.discard(this.lineViews[idx]);
            this.lineViews[idx] = null;
            this.lineViews[idx] = new SLTextView();
            this.lineViews[idx].setText2("");
            this.lineViews[idx].setColorRgb(255, 255, 255);
            this.linePositions[idx].set(10.0F, (float)(idx * 22 + 9));
            this.lineViews[idx].setText2("");
            this.lineViews[idx].setPosition(this.linePositions[idx]);
            this.lineViews[idx].setAlignment2(16);
            this.window.addChild(this.lineViews[idx]);
        }

    }

    public void removeChoices() {
        if (this.yesButton != null) {
            SLFunc.discard(this.yesButton);
            this.yesButton = null;
        }

        if (this.noButton != null) {
            SLFunc.discard(this.noButton);
            this.noButton = null;
        }

    }

    public void reset() {
        this.initialize();
    }

    /** A script waits for a key: the cursor shows until the player taps. */
    public void waitKey() {
        this.waitingKey = true;
        this.cursorShown = true;
    }

    public void stop() {
        // Only turns fast forward off; the message keeps running.
        this.fastForward = false;
    }

    /** Shows entry n of the game's message table, filled in with the set parameters. */
    public void showTemplate(int n) {
        this.showText(this.game.gameData.getMessage(0, n));
    }

    public void open(String message) {
        this.showText(message);
    }

    public void clear() {
        this.initialize();
    }

    /** Runs control codes after the text shown, on the same line (Command's wait and key prompt). */
    public void appendScript(String str) {
        this.showTextAt(str, false);
    }

    public void skip() {
        // The scroll starts on the next update, ahead of any key or choice wait.
        this.skipRequested = true;
    }
}
