package com.valvirio.android_googleplay.dq2_gp;

/**
 * Screen and layout values on the 320-wide design grid, the debug switches, and the whole-screen
 * fade the ending uses. The height follows the view's design height.
 */
public class Dq2Variable {
	public int height = 480;
	public float screenHeight = 480.0F;
	public float offsetY;
	public int margin = 8;

	// adventure log (Open)
	public float panelHeight = 200.0F;
	public float backWidth = 80.0F;
	public float backHeight = 40.0F;
	public float okWidth = 80.0F;
	public float okHeight = 40.0F;
	public float itemHeight = 24.0F;

	// shop, message and list windows. Shop.createWindows (as the first commit has it) puts the list, listWidth
	// by listHeight, at the view's right edge and the party's panel, partyPanelWidth wide, at its left, both
	// on the row of buttons at the bottom: the two share the 320 units. A list row (buildPriceList) is 20 +
	// itemWidth, then a 54-unit gap to its price, whose text starts there (room for 9999G to the edge); a page
	// holds five rows, itemHeight + 5 apart from 15, and buildCharItemList's member buttons sit 60 above the
	// list's bottom, under five 21-unit rows. A member's row (createPartyRow) holds lines at 10, 25 and 40 and
	// a 30-high portrait at 22; the panel stacks them rowHeight + rowSpacing apart and loses that for each
	// member missing from three, and stays under the item's description, 47 above the list.
	public float listWidth = 220.0F;
	public float listHeight = 180.0F;
	public float itemWidth = 100.0F;
	public float rowWidth = 90.0F;
	public float rowHeight = 54.0F;
	public float rowSpacing = 4.0F;
	public SLVec2[] rowPositions = {new SLVec2(5.0F, 3.0F), new SLVec2(5.0F, 61.0F), new SLVec2(5.0F, 119.0F)};
	public float scrollBarX = 296.0F;
	public float scrollBarHeight = 100.0F;
	public float buttonWidth = 60.0F;
	public float buttonHeight = 32.0F;
	public float cancelWidth = 60.0F;
	public float cancelHeight = 32.0F;
	public float goldPanelWidth = 110.0F;
	public float goldPanelHeight = 30.0F;
	public float goldPanelY = 10.0F;
	public float partyPanelWidth = 100.0F;
	public float partyPanelHeight = 176.0F;
	public float memberButtonHeight = 40.0F;

	// debug switches
	public int topOffset;
	public int[] debugDisplayModes = new int[4];
	public boolean freeWalk;
	public boolean snapToGrid;
	public boolean noEncounter;
	public boolean wallPassMode;
	public boolean stepMode;
	public boolean newCollisionType;
	public boolean showCollisionArea;

	// debug switches and pad/frame layout (getConfig)
	public boolean fastMode;
	public boolean autoTarget;
	public boolean showHitAreas;
	public boolean noEncounters;
	public int[] debugFlags = new int[5];
	public float topMargin = 0.0F;
	public float padMargin = 10.0F;
	// pads left and right (layouts 0 and 2 hug the edge at the largest size), odd layouts where that size fits; all below the menu's rows
	public SLVec2[] padPositions = {new SLVec2(60.0F, 400.0F), new SLVec2(130.0F, 400.0F), new SLVec2(260.0F, 400.0F), new SLVec2(190.0F, 400.0F)};
	public SLVec2[] menuPositions = {new SLVec2(260.0F, 400.0F), new SLVec2(260.0F, 400.0F), new SLVec2(6.0F, 400.0F), new SLVec2(6.0F, 400.0F)};
	public float[] padScales = {1.0F, 1.25F, 1.5F};
	public float frameWidth = 300.0F;
	public float frameHeight = 100.0F;
	public float frameOffsetX = 10.0F;
	public float frameOffsetY = 10.0F;
	public float frameTileSize = 8.0F;
	public float frameIconSize = 16.0F;
	public float frameButtonSize = 40.0F;

	public int[] flags = new int[4];

	// whole-screen fade: 0 clear, 240 covered
	public SLRectView background = new SLRectView(0.0F, 0.0F, 320.0F, 480.0F, 0);
	public int fadeLevel;
	public int fadeSpeed;
	public boolean fadeInDone = true;
	public boolean fadeOutDone;
	public boolean active;

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
		if (SLRender3D.viewHeight > 0) {
			this.height = SLRender3D.viewHeight;
			this.screenHeight = SLRender3D.viewHeight;
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** speed > 0 covers the screen, speed < 0 clears it; hold keeps the end state (as Mask.start). */
	public void fade(int speed, int color, boolean hold) {
		fadeSpeed = speed;
		fadeLevel = speed > 0 ? fadeLevel : 240;
		fadeInDone = fadeOutDone = false;
		update();
	}

	public void update() {
		if (fadeSpeed > 0) {
			fadeLevel = Math.min(240, fadeLevel + fadeSpeed / 10);
			fadeOutDone = fadeLevel == 240;
		} else if (fadeSpeed < 0) {
			fadeLevel = Math.max(0, fadeLevel + fadeSpeed / 10);
			fadeInDone = fadeLevel == 0;
		}
		if (fadeInDone || fadeOutDone) fadeSpeed = 0;
	}

	public boolean lowerWindow;
	public boolean tileMove;

	// battle layout
	public float buttonLeft = 10.0F;
	public float buttonTop = 10.0F;
	public float buttonX = 10.0F;
	public float buttonY = 10.0F;
	public float buttonGapX = 4.0F;
	public float buttonGapY = 4.0F;
	public float buttonSpacingX = 104.0F;
	public float buttonSpacingY = 36.0F;
	public float bottomMargin = 10.0F;
	public float statusHeight = 60.0F;
	public float panelWidth = 300.0F;
	public float messageWidth = 300.0F;
	public float scrollOriginY = 0.0F;
	public float commandX = 10.0F;
	public float commandY = 10.0F;
	public float commandAreaHeight = 150.0F;
	public float menuHeight = 110.0F;
	public float menuHeightTall = 150.0F;
	/** Whether taps reach the game. */
	public boolean enabled = true;
}
