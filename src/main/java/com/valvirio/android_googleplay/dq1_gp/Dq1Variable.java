package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

/**
 * Layout values of the 320-unit-wide screen, the device's language, and switches for the debug
 * aids. init sets what depends on the screen's height; everything else is fixed.
 */
public class Dq1Variable {
    /** 0 Japanese, 1 English; the game sets it from the locale. */
    public int language;
    public boolean highResolution;
    public boolean adjustPositions;

    /* The screen and its margins */
    public float screenWidth = 320.0f;
    public float screenHeight = 480.0f;
    public float height = 480.0f;
    public float centerX = 160.0f;
    public float topMargin;
    public float topOffset;
    public float top;
    public float marginTop = 10.0f;
    public float marginLeft = 10.0f;
    public float marginY = 20.0f;
    public float offsetY;
    public float screenOffsetY;
    public float yOffset;

    /* Message frame (CFrameView) */
    public float frameX = 0.0f;
    public float frameY = 0.0f;
    public float frameWidth = 320.0f;
    public float frameHeight = 120.0f;
    public float frameLineHeight = 24.0f;
    public float frameTextWidth = 288.0f;

    /* Field pad, menu button and their four layouts */
    public float padAreaHeight;
    public float keyMargin = 12.0f;
    public float padMargin = 12.0f;
    public SLVec2[] keyPositions = { new SLVec2(80.0f, 360.0f), new SLVec2(240.0f, 360.0f), new SLVec2(80.0f, 300.0f), new SLVec2(240.0f, 300.0f) };
    public SLVec2[] padPositions = { new SLVec2(72.0f, 120.0f), new SLVec2(248.0f, 120.0f), new SLVec2(72.0f, 120.0f), new SLVec2(248.0f, 120.0f) };
    public SLVec2[] menuPositions = { new SLVec2(184.0f, 10.0f), new SLVec2(48.0f, 40.0f), new SLVec2(184.0f, 10.0f), new SLVec2(48.0f, 40.0f) };
    public SLVec2[] iconOffsets = { new SLVec2(40.0f, 150.0f), new SLVec2(280.0f, 150.0f), new SLVec2(40.0f, 150.0f), new SLVec2(280.0f, 150.0f) };
    public float[] keyScales = { 0.8f, 1.0f, 1.2f };
    public float[] padScales = { 0.8f, 1.0f, 1.2f };

    /* Command menu */
    public float menuTop = 40.0f;
    public float menuLeft = 8.0f;
    public float menuHeight = 200.0f;
    public float menuAreaWidth = 304.0f;
    public float menuScrollOffset = 0.0f;
    public float mainMenuTop = 60.0f;
    public float mainMenuLeft = 16.0f;
    public float mainMenuWidth = 288.0f;
    public float mainButtonHeight = 44.0f;
    public float mainRowGap = 8.0f;
    public float mainColumnGap = 8.0f;
    public float subMenuHeight = 240.0f;
    public float subMenuWidth = 288.0f;
    public float subRowGap = 6.0f;
    public float subButtonMargin = 8.0f;
    public float statusTop = 40.0f;
    public float statusLeft = 8.0f;
    public float statusHeight = 120.0f;
    public float summaryTop = 40.0f;
    public float summarySectionGap = 12.0f;
    public float listTop = 60.0f;
    public float listRowGap = 4.0f;
    /** The six field spells' rows fill the 240-high sub menu (at 60 and 44 a row, the fifth and sixth lay past it). */
    public float spellListTop = 0.0f;
    public float spellRowGap = 0.0f;
    public float equipColumnX = 160.0f;
    public float goldWidth = 120.0f;
    public float goldHeight = 30.0f;
    public float goldY = 8.0f;
    public float footerHeight = 56.0f;
    public float footerButtonWidth = 96.0f;
    public float actionButtonWidth = 96.0f;
    public float actionButtonHeight = 40.0f;
    public float okButtonWidth = 96.0f;
    public float okButtonHeight = 40.0f;
    public float okButtonBottom = 52.0f;
    public float backButtonWidth = 80.0f;
    public float backButtonHeight = 40.0f;
    public float positionButtonWidth = 96.0f;
    public float pagerX = 160.0f;
    public float pagerY = 20.0f;
    public float scrollBarWidth = 8.0f;
    public float scrollBarGap = 4.0f;
    public float scrollBarY = 40.0f;

    /* Battle and shop windows */
    public float buttonWidth = 134.0f;
    public float buttonHeight = 40.0f;
    public float rowGap = 6.0f;
    public float columnGap = 8.0f;
    public float listMenuHeight = 200.0f;
    public float panelWidth = 200.0f;
    public float panelHeight = 40.0f;
    public float listWidth = 150.0f;
    public float listHeight = 260.0f;
    public float itemWidth = 140.0f;
    public int rowHeight = 30;
    public float cursorSize = 30.0f;
    public float cursorGap = 4.0f;
    public float cursorY = 8.0f;
    public float pageLabelX = 260.0f;
    public float pageLabelY = 8.0f;

    /* Field rules and debug aids */
    public boolean fastWalk;
    public boolean frameSkip;
    public boolean priorityTalk = true;
    public int stepDecrement = 1;
    public int idleWait = 150;
    public boolean hardMode;
    public boolean noEncounter;
    public boolean noClip;
    public boolean lightDisabled;
    public boolean swampEveryStep;
    public boolean showTalkRange;
    public boolean showEncounterDebug;
    public boolean[] debugFlags = new boolean[3];

    /**
     * Fits the layout to a screen of the given height in units (320 wide): the game area keeps
     * 480 units, and any extra height goes above it.
     */
    public void init(float screenHeight) {
        this.screenHeight = screenHeight;
        this.height = screenHeight;
        this.topMargin = screenHeight > 480.0f ? (screenHeight - 480.0f) / 2.0f : 0.0f;
        this.topOffset = this.topMargin;
        this.top = this.topMargin;
        this.offsetY = screenHeight - 480.0f;
        this.screenOffsetY = this.topMargin;
        this.padAreaHeight = screenHeight - this.topMargin;
        this.highResolution = screenHeight > 480.0f;
    }
}
