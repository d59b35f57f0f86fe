/*
 * A framed panel widget made of a title, a main frame, an optional cursor frame, a clipped paged
 * scroll area with arrow buttons and a page label, and optional shadow and flash-overlay CUIViews.
 * The setters for disabled, mode, base color, frame style and selection store their value and, on
 * change, call updateAppearance. That method recomputes text colours, frame index, tint and alphas
 * from this shared state and from the frameCtrl animation value. Arrows are found again only by
 * their names. Neighbour panels are linked into five slots between clearSlots and updateClipRects,
 * which derives touching edges and clip rectangles.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

class CUIView extends CUIViewBase {
    /**
     * Images shared by every instance and filled through setImage. Index 0 is read by the
     * constructor and resetView, so it must be set before the first CUIView is built. Index 1
     * feeds arrow types 0 and 1, index 2 the other arrow types, and index 3 image styles 1 and 2.
     * Indices outside 0 to 3 throw ArrayIndexOutOfBoundsException.
     */
    private static SLImage[] imageTable = new SLImage[4];

    /** タイトルテキスト */
    private CTextView titleView;
    /** 内容をまとめるビュー */
    private SLView contentView;
    /** スクロールエリア */
    private SLView scrollArea;
    /** メインの枠 */
    private CFrameView frameView;
    /** カーソル枠 */
    private CFrameView highlightFrame;
    /** エッジフラグ */
    private int edgeFlags;
    /** 参照イメージ */
    private SLImage currentImage;
    /**
     * Optional second text coloured like the title by updateAppearance; every use checks it for
     * null, and resetView discards it.
     */
    private SLTextView subTextView;
    /** 複数ページ用スクロール */
    private SLScrollView scrollView;
    /** ページ表示ラベル */
    private SLTextView pageLabel;
    /** 影ビュー */
    private CUIView shadowView;
    /** 点滅用オーバーレイ */
    private CUIView flashOverlay;
    /** カーソル枠のクリップ領域 */
    private SLRect clipRect2;
    /** この要素が選択されたか */
    private boolean selected;
    /** カーソルを使用するか */
    private boolean highlightEnabled;
    /** モード(0〜2) */
    private int mode;
    /** カウンターの増分 */
    private int step;
    /** カウンター(非選択時は0) */
    private int counter;
    /** 押下時の表示を行うか */
    private boolean animated;
    /** 選択不可かどうか */
    private boolean disabled;
    /** 枠のインデックス */
    private int frameStyle;
    /** 文字色 */
    private int baseColor;
    /** 矢印のY座標補正 */
    private float offsetY;
    /** スロット情報 */
    private int[] slotFlags;
    /** スロットビュー */
    private CUIView[] slotViews;
    /** アニメーション用コントローラ */
    private SLFrameCtrl frameCtrl;

    public static void setImage(int index, SLImage image) {
        imageTable[index] = image;
    }

    public static SLImage getImage(int index) {
        return imageTable[index];
	}

	/**
	 * Builds the fixed tree: contentView holds frameView, titleView, the clipped scrollArea with
	 * scrollView inside, and pageLabel. highlightFrame is created here but attached only by
	 * layoutCursor. resetView runs last because it touches every field set above and adds
	 * contentView to this view.
	 */
	public CUIView() {
        titleView = null;
        contentView = null;
        scrollArea = null;
        frameView = null;
        highlightFrame = null;
        edgeFlags = 0;
        currentImage = null;
        subTextView = null;
        scrollView = null;
        pageLabel = null;
        shadowView = null;
        flashOverlay = null;
        selected = false;
        highlightEnabled = false;
        mode = 0;
        step = 1;
        counter = 0;
        animated = true;
        disabled = false;
        frameStyle = 0;
        baseColor = 0;
        offsetY = 0.0f;
        slotFlags = new int[5];
        slotViews = new CUIView[5];
        frameCtrl = null;

        currentImage = imageTable[0];
        titleView = new CTextView("",0xF0F0E8FF);
        frameView = new CFrameView(currentImage);
        highlightFrame = new CFrameView(currentImage);
        highlightFrame.setDead(false);

        // The 50 by 50 size only seeds the parts, and setSize later resizes them all. scrollArea
        // starts 3 units in and scrollView sits at -3 inside it, so page content begins at this
        // view's left edge while the clip trims 3 units on each side.
        SLVec2 sz = new SLVec2(50.0f,50.0f);
        scrollArea = new SLView(3.0f,0.0f,50.0f,50.0f);
        scrollArea.setClipEnabled(true);
        scrollView = new SLScrollView(0.0f,0.0f,sz.x,sz.y,1);
        scrollView.setPosition(-3.0f,0.0f);
        // Names the scroll view with the same call buildArrows uses to name the arrows that
        // findChildByName looks up.
        scrollView.setText("scroll");
        scrollArea.addChild(scrollView);

        pageLabel = new SLTextView("",0xF0F0E8FF);
        pageLabel.setAlignment(1);
        pageLabel.setFontSize(11.0f);
        contentView = new SLView();
        contentView.setDead(false);
        contentView.addChild(frameView);
        contentView.addChild(titleView);
        contentView.addChild(scrollArea);
        contentView.addChild(pageLabel);
        setSize(sz.x,sz.y);
        resetView();
    }

	/**
	 * Recomputes the look in four passes: press tint, then text colours, then frame index, tint
	 * and alpha, then shadow. Later passes overwrite earlier ones, so the order matters. For
	 * example, the frame-type-0 pass replaces any index the text pass set, and a shadow clears any
	 * frame tint. Frame type 0 (resume true) and the other types follow separate rules throughout.
	 */
	private void updateAppearance() {
	    // 枠の種類が0のときに真
	    boolean resume = (frameView.getType() == 0);
        float splitValue = 0.0f;
        int colorA,colorB,colorC;
        int tempColor;

	    // The pressed tint applies only while animated is on and the touch is still active; the
	    // disabled and default branches set the same untinted value.
	    if (animated && isPressed() && isTouchActive()) {
	        frameView.setPaintFlag(0x808080C0,true);
        } else if (disabled) {
	        frameView.setPaintFlag(0x80,false);
        } else {
	        frameView.setPaintFlag(0x80,false);
        }

	    // 文字
	    if (disabled) {
	        titleView.setColor(0x989890FF);
	        if (subTextView != null) {
	            subTextView.setColor(0x989890FF);
            }
	        if (pageLabel != null) {
	            pageLabel.setColor(0x989890FF);
            }
	    } else if (isFocused() && highlightEnabled) {
	        // For non-zero frame types, mode 2 shows frame index 1 in baseColor, and mode 1 shows
	        // index 0 with the pressed tint and a fixed text colour. Frame type 0 always uses its
	        // own fixed colour.
	        if (!resume) {
	            colorA = baseColor;
	            if (mode == 2) {
	                frameView.setIndex(1);
                } else {
	                frameView.setIndex(0);
	                frameView.setPaintFlag(0x808080C0,true);
	                colorA = SLColor.packRgb(255,192,0);
                }
            } else {
	            colorA = 0x40FF40FF;
            }
	        titleView.setColor(colorA);
	        if (subTextView != null) {
	            subTextView.setColor(colorA);
            }
	        if (pageLabel != null) {
	            pageLabel.setColor(colorA);
            }
        } else {
	        titleView.setColor(baseColor);
	        if (subTextView != null) {
	            subTextView.setColor(baseColor);
            }
	        // The page label keeps a fixed colour here instead of following baseColor.
	        if (pageLabel != null) {
	            pageLabel.setColor(0xF0F0E8FF);
            }
	        if (!resume) {
	            if (mode == 2) {
	                frameView.setIndex(2);
                } else {
	                frameView.setIndex(0);
                }
            }
        }

        // 枠
	    if (resume) {
	        if (disabled) {
	            frameView.setIndex(1);
	            highlightFrame.setIndex(1);
            } else {
	            frameView.setIndex(frameStyle);
	            highlightFrame.setIndex(frameStyle);
	        }

	        // While animating, the tint pulses. The ratio value/max is scaled to 0..2, folded back
	        // above 1 into a triangle wave, mapped to 0.5..1, and used to blend each channel
	        // between the two colours. With max 60, value 0 gives 0.5, value 15 gives 0.75, value
	        // 30 gives 1.0, and value 45 gives 1.5, folded to 0.5, so 0.75 again.
	        if (frameCtrl != null) {
	            splitValue = frameCtrl.getValue() / frameCtrl.getMaxValue();
	            splitValue *= 2.0f;
	            if (splitValue > 1.0f) {
	                splitValue = 2.0f - splitValue;
                }
	            splitValue = splitValue * 0.5f + 0.5f;
	            SLColor slcolor1 = new SLColor();
                SLColor slcolor2 = new SLColor();
                slcolor1.setArgb(0x80);
                slcolor2.setArgb(0x808080C0);
                colorA = (int)(slcolor1.red + (slcolor2.red - slcolor1.red) * splitValue);
                colorB = (int)(slcolor1.green + (slcolor2.green - slcolor1.green) * splitValue);
                colorC = (int)(slcolor1.blue + (slcolor2.blue - slcolor1.blue) * splitValue);
                tempColor = (int)(slcolor1.alpha + (slcolor2.alpha - slcolor1.alpha) * splitValue);
                slcolor1.setRgba(colorA,colorB,colorC,tempColor);
	            frameView.setPaintFlag(slcolor1.argb,false);
            }
        } else if (disabled) {
	        frameView.setIndex(0);
	        frameView.setAlpha(192);
	        if (flashOverlay != null) {
	            flashOverlay.getFrameView().setAlpha(0);
            }
        } else {
	        frameView.setAlpha(255);
	        if (flashOverlay != null) {
	            flashOverlay.getFrameView().setFlipped(frameView.isFlipped());
	            // Cross-fades the frame and the overlay. The phase is value*2.6/max + 1.3, wrapped
	            // at 2.6, folded above 1.3 and clamped at 1; s is the sine of 90 degrees times it.
	            // The overlay gets (1 - s*s)*255 and the frame (1 - (1-s)*(1-s))*255. With max 60,
	            // value 0 gives s = 1, so the frame is at 255 and the overlay at 0. Value 30 wraps
	            // to 0 and reverses them. Values below about 6.9 or above about 53.1 hit the clamp
	            // and show the frame fully.
	            if (frameCtrl != null && isFocused() && highlightEnabled) {
	                splitValue = frameCtrl.getValue() * (1.3f * 2.0f) / frameCtrl.getMaxValue();
	                splitValue = 1.3f + splitValue;
	                if (splitValue >= 1.3f * 2.0f) {
	                    splitValue -= 1.3f * 2.0f;
                    }
	                if (splitValue > 1.3f) {
	                    splitValue = 1.3f * 2.0f - splitValue;
                    }
	                if (splitValue > 1.0f) {
	                    splitValue = 1.0f;
                    }
	                splitValue = SLMath.sinDeg(90.0f * splitValue);
	                flashOverlay.getFrameView().setAlpha((int)((1.0f - splitValue * splitValue) * 255.0f));
	                splitValue = 1.0f - splitValue;
	                frameView.setAlpha((int)((1.0f - splitValue * splitValue) * 255.0f));
                } else {
	                flashOverlay.getFrameView().setAlpha(0);
                }
            }
        }

        // 影
        if (shadowView != null) {
	        frameView.setPaintFlag(0,false);
	        if (isPressed() && isTouchActive()) {
	            shadowView.getFrameView().setPaintFlag(0,true);
            } else {
	            shadowView.getFrameView().setPaintFlag(0,false);
            }
        }
	}

    /**
     * Insets the shadow by 3 units on every side, so a 100 by 40 view gets a 94 by 34 shadow at
     * (3,3); setSize and addShadow both call it.
     */
    private void updateShadowLayout() {
        if (shadowView != null) {
            shadowView.setPosition(3.0f,3.0f);
            shadowView.setSize(size.x - 3.0f * 2.0f,size.y - 3.0f * 2.0f);
        }
    }

    /**
     * Acts only while an animation exists. The value is zeroed and the view repainted while
     * frameCtrl still exists, because updateAppearance reads it. The controller and overlay are
     * then discarded, so isReady and isAvailable return true afterwards.
     */
    public void stopAnimation() {
        if (frameCtrl != null) {
            frameCtrl.setValue(0.0f);
            updateAppearance();
            if (frameCtrl != null) {
                SLFunc.discard(frameCtrl);
                frameCtrl = null;
            }
            if (flashOverlay != null) {
                SLFunc.discard(flashOverlay);
                flashOverlay = null;
            }
        }
    }

    public void removeShadow() {
        if (shadowView != null) {
            SLFunc.discard(shadowView);
            shadowView = null;
        }
    }

    /**
     * Overrides the base hook, which setTextSize and update also reach; here the value becomes the
     * title's font size.
     */
    @Override
    public void setTextAlpha(float alpha) {
        titleView.setFontSize(alpha);
    }

    /**
     * The frame takes the full size, the scroll area is 6 narrower to keep its 3-unit inset on
     * both sides, the scroll page takes the full size, the title is centred and the shadow is
     * re-laid. Existing arrows and the flash overlay keep their old placement.
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width,height);
        frameView.setSize(width,height);
        scrollArea.setSize(width - 6.0f,height);
        scrollView.setPageSize(width,height);
        titleView.setPosition(width / 2.0f,height / 2.0f);
        updateShadowLayout();
    }

    /**
     * Places the cursor frame beside this view and records edge state for updateClipRects, using
     * the arguments crosswise: -posy is the cursor x and posy its width, posx its y and sizex its
     * height. boolB and boolA each add sizey to the height, and boolA also moves the cursor up by
     * sizey. Example: posx 10, posy 20, sizex 30, sizey 5 with both flags true give flags 0x0F, a
     * cursor at (-20, 5) sized 20 by 40, and a clip rect with top 8 and bottom 34.
     */
    public void layoutCursor(float posx, float posy, float sizex, float sizey, boolean boolA, boolean boolB) {
        int flags;
        // Attaches the cursor frame once. resetFrame detaches it again, and updateClipRects
        // reapplies clipRect2 only while it has a parent.
        if (!highlightFrame.hasParent()) {
            highlightFrame.setTouchable(false);
            highlightFrame.setPaintFlag(0,false);
            contentView.addChild(highlightFrame);
        }
        highlightFrame.clearSelectionFlags();
	    flags = 0x0C;
        if (boolB) {
            sizex += sizey;
            flags = 0x0E;
            if (posx + sizex >= size.y) {
                // After construction, edgeFlags bits are only OR-ed in, so they persist across
                // calls and across resetView.
                edgeFlags |= 0x0800;
            }
        }
        if (boolA) {
            sizex += sizey;
            posx -= sizey;
            flags |= 0x01;
            if (posx <= 0.0f) {
                edgeFlags |= 0x0100;
            }
        }
        highlightFrame.setFlag(flags,true);
        frameView.setFlag(edgeFlags,true);
        highlightFrame.setPosition(-posy,posx);
        highlightFrame.setSize(posy,sizex);
        SLRect rect = new SLRect();
        rect.left = 0.0f;
        rect.top = posx + 3.0f;
        rect.right = 4.0f;
        // As in updateClipRects, right and bottom receive a width and a height rather than far
        // edges.
        rect.bottom = sizex - 3.0f * 2.0f;
        frameView.setRootClip(rect);
        clipRect2 = rect;
    }

    @Override
    public void resetSelection(int flags) {
        clearState(true);
    }

    public void scrollToPage(int index, float posy) {
        setPageAndScroll(index,posy,0);
    }

    /**
     * With two or more pages, rebuilds the arrows of the given type and moves the page label to
     * the horizontal centre at posy; otherwise removes the arrows. The label is refreshed last, so
     * three pages on page index 0 read "1/3" and one page reads empty.
     */
    public void setPageAndScroll(int maxpage, float posy, int pagetype) {
        scrollView.setPageCount(maxpage);
        if (maxpage > 1) {
            buildArrows(pagetype);
            setPageLabelPosition(size.x / 2.0f,posy);
        } else {
            hideArrows();
        }
        updatePageLabel();
    }

    /**
     * The repaint runs only on change, but the state is pushed every time to each CUIViewBase
     * child of this view and of the scroll view. Each arrow image is switched to grid frame 1 when
     * disabled, 0 otherwise. Reading index 0 depends on buildArrows giving each arrow exactly one
     * child, its image.
     */
    @Override
    public void setDisabled(boolean state2) {
        int index;
        CUIViewBase cuiviewbase;
        SLView[] array;
        if (state2 != disabled) {
            disabled = state2;
            updateAppearance();
        }
        array = buildChildArray();
        for (index = 0; index < array.length; index++) {
	        if (array[index] instanceof CUIViewBase) {
		        cuiviewbase = (CUIViewBase)array[index];
	        } else {
		        cuiviewbase = null;
	        }
            if (cuiviewbase != null) {
                cuiviewbase.setDisabled(state2);
            }
        }
        array = scrollView.buildChildArray();
        for (index = 0; index < array.length; index++) {
            if (array[index] instanceof CUIViewBase) {
                cuiviewbase = (CUIViewBase)array[index];
            } else {
                cuiviewbase = null;
            }
            if (cuiviewbase != null) {
                cuiviewbase.setDisabled(state2);
            }
        }
        SLImageView arrowImage;
        SLView arrowView;
        String[] arrowNames = {"left_arrow","right_arrow"};
        for (int i = 0; i < arrowNames.length; i++) {
            arrowView = findChildByName(arrowNames[i]);
            if (arrowView != null) {
                if (arrowView.buildChildArray()[0] instanceof SLImageView) {
                    arrowImage = (SLImageView)arrowView.buildChildArray()[0];
                } else {
                    arrowImage = null;
                }
                if (arrowImage != null) {
                    arrowImage.setFrame(state2 ? 1 : 0);
                }
            }
        }
    }

    /**
     * Links uiView into the first empty of five slots with cleared flags. When all slots are full
     * the call does nothing, and linking the same view twice fills two slots. With boolA the slot
     * gets bit 0x0100, which makes updateClipRects add a clip rectangle for it. uiView then links
     * back with boolA false, so its reverse slot lacks that bit.
     */
    public void attachChild(boolean boolA, CUIView uiView) {
        boolean resume = false;
        int i,slotIndex = -1;
        for (i = 0; i < 5 && slotIndex == -1; i++) {
            if (slotViews[i] == null && slotViews[i] != uiView) {
                resume = true;
            }
            if (resume) {
                slotIndex = i;
            }
        }
        if (slotIndex != -1) {
            slotViews[slotIndex] = uiView;
            slotFlags[slotIndex] = 0;
            if (boolA) {
                slotFlags[slotIndex] |= 0x01 << 8;
                uiView.attachChild(false,this);
            }
        }
    }

    /**
     * Shows the scroll area, which resetView hides, and adds view as scroll content, returning
     * addChild's result. addControl, addPageItem, addView and addImage all route here.
     */
    public boolean detachItem(SLView view) {
        scrollArea.show();
        return scrollView.addChild(view);
    }

    public void setOffsetY(float posy) {
        offsetY = posy;
    }

	public void setTitle(String text) {
	    titleView.setText2(text);
	}

	/**
	 * Discards any old controller and overlay first, so at most one of each exists. The new
	 * controller ticks by the frame time, runs up to 60 at the given rate, ping-pongs and is
	 * rewound. isAvailable calls its update, and isReady reports when it has finished.
	 */
	public void startAnimation(float rate) {
	    if (frameCtrl != null) {
	        SLFunc.discard(frameCtrl);
	        frameCtrl = null;
        }
	    if (flashOverlay != null) {
	        SLFunc.discard(flashOverlay);
	        flashOverlay = null;
        }
	    frameCtrl = new SLFrameCtrl();
        frameCtrl.setSpeed(SLFunc.getFps().getFrameTime());
        frameCtrl.setMaxValue(60.0f);
        frameCtrl.setRate(rate);
        frameCtrl.setPingPong(true);
        frameCtrl.rewind();
        // Only mode 2 gets the flash overlay that updateAppearance cross-fades with the frame.
        if (mode == 2) {
	        // The overlay is a CUIView in image style 1 showing frame index 2, parented to
	        // frameView and sized to this view as it is now; later setSize calls do not resize it.
	        CUIView cuiview = new CUIView();
            cuiview.setImageStyle(1);
            cuiview.getFrameView().setIndex(2);
            cuiview.setTouchable(false);
            cuiview.setSize(size.x,size.y);
            frameView.addChild(cuiview);
            flashOverlay = cuiview;
        }
	}

	public void setPageLabelPosition(float posx, float posy) {
	    pageLabel.setPosition(posx,posy);
	}

	public void setFrameVisible(boolean state) {
        frameView.setVisible(state);
	}

	/**
	 * Hides or shows both frames together, whereas setFrameVisible changes only the main frame.
	 */
	public void setFrameHidden(boolean state) {
	    frameView.setVisible(!state);
	    highlightFrame.setVisible(!state);
	}

	/**
	 * Repaints only on change. A change to false also zeroes counter; setting the same value again
	 * leaves counter as it is.
	 */
	public void setSelected(boolean state) {
	    boolean resume = selected;
	    selected = state;
	    if (resume != state) {
	        updateAppearance();
	        if (!state) {
	            counter = 0;
            }
        }
	}

    @Override
	public boolean isDisabled() {
	    return disabled;
	}

	public void setBaseColor(int color) {
	    if (baseColor != color) {
	        baseColor = color;
	        updateAppearance();
        }
	}

	public void setAnimated(boolean state) {
	    if (animated != state) {
	        animated = state;
	        updateAppearance();
        }
	}

	/**
	 * Values outside 0 to 2 are ignored. Mode 0 turns the highlight off with step 1, mode 1 turns
	 * it on with step 2, and mode 2 turns it on with step 1. highlightEnabled and step are written
	 * even when the mode is unchanged, but the repaint runs only on change.
	 */
	public void setMode(int index) {
	    switch (index) {
            case 0:
                highlightEnabled = false;
                step = 1;
                break;
            case 1:
                highlightEnabled = true;
                step = 2;
                break;
            case 2:
                highlightEnabled = true;
                step = 1;
                break;
            default:
                return;
        }
	    if (mode != index) {
	        mode = index;
	        updateAppearance();
        }
	}

	/**
	 * With isClear false only the base state is reset, and counter and selected survive.
	 */
	public void clearState(boolean isClear) {
        if (isClear) {
            counter = 0;
            selected = false;
        }
	    super.resetState();
	}

    @Override
    public boolean isReady() {
	    if (frameCtrl == null) {
	        return true;
        } else {
            return frameCtrl.isFinished();
        }
	}

    public void setFrameStyle(int index) {
        if (index != frameStyle) {
            frameStyle = index;
            updateAppearance();
        }
    }

    /**
     * When frameCtrl.update() returns false the frame is repainted; readiness then follows the
     * controller.
     */
    @Override
    public boolean isAvailable() {
        boolean isRes = true;
        if (frameCtrl == null) {
            isRes = true;
        } else {
            if (!frameCtrl.update()) {
                updateAppearance();
            }
            isRes = isReady();
        }
        return isRes;
    }

    /**
     * When the base class reports selection, marks this view selected and adds step to counter
     * before repainting. In mode 1 one change takes counter from 0 to 2, so isSelected passes the
     * base selection at once. In mode 2 it takes two changes, or activate followed by one.
     * super.isSelected bypasses this class's counter check.
     */
    @Override
    public void onStateChanged() {
        if (super.isSelected()) {
            setSelected(true);
            counter += step;
        }
        updateAppearance();
    }

    /**
     * Removes existing arrows, then builds two touchable children named left_arrow and right_arrow
     * at priority 10. Each holds one image showing the first cell of a two-cell grid, with the
     * left one mirrored by scale -1. Types 0 and 1 use image 1 along the bottom edge; other types
     * use image 2 rotated -90 degrees in a 35 by 50 cell.
     */
    public void buildArrows(int type) {
        int i;
        String[] arrowName = {"left_arrow","right_arrow"};
        SLView menuItem;
        SLImageView itemArrow;
        float sizex = 0.0f;
        float sizey = 0.0f;
        float plusPosX = 0.0f;
        float plusPosY = 0.0f;
        hideArrows();
        for (i = 0; i < arrowName.length; i++) {
            menuItem = new SLView();
            switch (type) {
		        case 0:
		        case 1:
			        // The cell is half the image height tall and twice that wide, and plusPosY is
			        // the overhang. With image height 40: sizey 20, sizex 40, plusPosY 10. Type 0
			        // leaves a 120-unit gap at the centre, so on a 200-wide view the arrows go to
			        // x 10 and x 150, at y offsetY + height - 20. Type 1 puts them at x -10 and x
			        // width - 30.
			        sizey = imageTable[1].getHeight() / 2;
			        sizex = sizey * 2.0f;
			        plusPosY = (sizex - sizey) / 2.0f;
			        if (i == 0) {
				        plusPosX = -plusPosY;
			        } else {
				        plusPosX = size.x - sizex + plusPosY;
			        }
			        if (type == 0) {
				        menuItem.setPosition(i == 0 ? (size.x - 120.0f) / 2.0f - (sizex - plusPosY) : (size.x + 120.0f) / 2.0f - plusPosY,
						        offsetY + (size.y - sizey));
			        } else {
				        menuItem.setPosition(plusPosX,size.y - sizey);
			        }
			        menuItem.setSize(sizex,sizey);
			        itemArrow = new SLImageView(imageTable[1]);
			        itemArrow.setGrid(2,1,0);
			        itemArrow.clearAlignment();
			        itemArrow.setScale(i == 0 ? -1.0f : 1.0f,1.0f);
			        itemArrow.setPosition(sizex / 2.0f,sizey / 2.0f);
			        menuItem.addChild(itemArrow);
			        break;
		        default:
			        sizex = imageTable[2].getHeight() / 2;
			        sizey = imageTable[2].getWidth();
			        // Type 2 places the arrows half the image width plus 15 either side of the
			        // horizontal centre, 20 below the bottom edge. Other types put them at the
			        // horizontal centre, the left arrow at y = height + 15 and the right at y =
			        // -15.
			        plusPosX = (i == 0 ? -sizey / 2.0f - 15.0f : sizey / 2.0f + 15.0f) + size.x / 2.0f;
			        if (type == 2) {
				        menuItem.setPosition(plusPosX,size.y + 20.0f);
			        } else {
				        plusPosX = size.y / 2.0f + 15.0f;
				        sizey = size.x / 2.0f;
				        float sizez = size.y / 2.0f;
				        if (i == 1) {
					        plusPosX = -plusPosX;
				        }
				        menuItem.setPosition(sizey,plusPosX + sizez);
			        }
			        menuItem.setSize(35.0f,50.0f);
			        itemArrow = new SLImageView(imageTable[2]);
			        itemArrow.setGrid(2,1,0);
			        itemArrow.clearAlignment();
			        itemArrow.setScale(i == 0 ? -1.0f : 1.0f,1.0f);
			        itemArrow.setRotation(-90.0f);
			        menuItem.addChild(itemArrow);
			        menuItem.clearAlignment();
			        break;
	        }
	        menuItem.setTouchable(true);
	        menuItem.setText(arrowName[i]);
	        menuItem.setPriority(10);
	        addChild(menuItem);
        }
    }

    public void setScrollIndex(int index) {
        scrollView.scrollToPage(index);
        updatePageLabel();
    }

    /**
     * Styles 1 and 2 share image 3 but pass their own index to frameView.setMode; any other value
     * returns with nothing changed.
     */
    public void setImageStyle(int index) {
	    if (index == 0) {
	        currentImage = imageTable[0];
        } else if (index == 1) {
	        currentImage = imageTable[3];
        } else if (index == 2) {
	        currentImage = imageTable[3];
        } else {
	        return;
	    }
	    frameView.setMode(currentImage,index);
    }

    public CFrameView getFrameView() {
        return frameView;
    }

    /**
     * Replaces any existing shadow with an untouchable CUIView in image style 1 at priority -1,
     * below the arrows' 10, then insets it through updateShadowLayout.
     */
    public void addShadow(int index) {
        removeShadow();
        CUIView shadowItem = new CUIView();
        shadowItem.setImageStyle(1);
        shadowItem.setTouchable(false);
        shadowItem.setPriority(-1);
        addChild(shadowItem);
        shadowView = shadowItem;
        updateShadowLayout();
    }

    /**
     * Once detached, the cursor frame stops updateClipRects from reapplying edgeFlags and
     * clipRect2 until layoutCursor attaches it again.
     */
    public void resetFrame() {
        highlightFrame.removeFromParent();
    }

    public void clearSlots() {
	    int i = 0;
	    while (i < 5) {
	        slotFlags[i] = 0;
	        slotViews[i] = null;
	        i++;
        }
    }

    /**
     * Restores every default. Since setters repaint only on change, updateAppearance is called explicitly
     * afterwards; the animation and overlay are dropped last.
     */
    public void resetView() {
        setPriority(0);
        setOffsetY(0.0f);
        setClipEnabled(false);
        setAnimated(true);
        hideArrows();
        if (subTextView != null) {
            SLFunc.discard(subTextView);
            subTextView = null;
        }
        currentImage = imageTable[0];
        frameView.setFrameImage(currentImage);
        highlightFrame.setFrameImage(currentImage);
        resetFrame();
        removeShadow();
        flushPendingChildren();
        scrollView.flushPendingChildren();
        scrollView.setTouchable(false);
        scrollView.setPageCount(1);
        scrollView.scrollToPage(0);
        // Stays hidden until detachItem adds content.
        scrollArea.hide();
        updatePageLabel();
        baseColor = 0xF0F0E8FF;
        titleView.setText("");
        titleView.setInnerVisible(false);
        titleView.setFontSize(11.0f);
        titleView.clearAlignment();
        setFrameStyle(0);
        addChild(contentView);
        setFrameVisible(true);
        setMode(0);
        setTouchable(true);
        setVisible(true);
        setFrameHidden(false);
        setDisabled(false);
        updateAppearance();
        clearState(true);
        clearSlots();
        flags.set(0x20);
        if (frameCtrl != null) {
            SLFunc.discard(frameCtrl);
            frameCtrl = null;
        }
        if (flashOverlay != null) {
            SLFunc.discard(flashOverlay);
            flashOverlay = null;
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * Reports the selected field set by setSelected and activate, not the base class selection.
     */
    public boolean isFocused() {
        return selected;
    }

    public CTextView getTitleView() {
        return titleView;
    }

    /**
     * False when no arrows exist; otherwise whether a touch has begun on the left arrow.
     * isPrevPressed calls it.
     */
    public boolean isLeftArrowVisible() {
        SLView obj = findChildByName("left_arrow");
        if (obj == null) {
            return false;
        }
        return obj.isTouchBegan();
    }

    /**
     * Works only in modes 1 and 2. It selects this view and sets counter to 1, so in mode 2 one
     * further state change reaches 2. The explicit repaint covers a view that was already
     * selected, where setSelected did nothing.
     */
    public void activate() {
        if (highlightEnabled) {
            setSelected(true);
            counter = 1;
            updateAppearance();
        }
    }

    /**
     * While the highlight is on, the base selection is held back until counter reaches 2;
     * onStateChanged and activate raise counter.
     */
    @Override
    public boolean isSelected() {
        if (highlightEnabled && counter < 2) {
            return false;
        } else {
            return super.isSelected();
        }
    }

    /**
     * Discards each named arrow that exists and skips absent ones, so it may run before any arrows
     * were built.
     */
    public void hideArrows() {
        SLView obj;

        obj = findChildByName("left_arrow");
        if (obj != null) {
            if (obj != null) {
                SLFunc.discard(obj);
            }
        }
        obj = findChildByName("right_arrow");
        if (obj != null) {
            if (obj != null) {
                SLFunc.discard(obj);
            }
        }
    }

    public boolean isRightArrowVisible() {
        SLView obj = findChildByName("right_arrow");
        if (obj == null) {
            return false;
        }
        return obj.isTouchBegan();
    }

    public int getCurrentIndex() {
        return scrollView.getCurrentPage();
    }

    public int getPageCount() {
        return scrollView.getPageCount();
    }

    /**
     * Shows the 1-based current page over the page count, so page index 1 of 3 reads "2/3"; with
     * one page or fewer the label is empty.
     */
    public void updatePageLabel() {
        String text;
        int gmax = scrollView.getPageCount();
        int curr = scrollView.getCurrentPage() + 1;
        text = "";
        if (gmax > 1) {
            text = text + SLFunc.intToString(curr);
            text = text + "/";
            text = text + SLFunc.intToString(gmax);
        }
        pageLabel.setText2(text);
    }

    /**
     * Adds this view's offset to those of every ancestor up to the root, giving root coordinates
     * that updateClipRects compares between this view and its slot views.
     */
    public SLVec2 getAbsolutePosition() {
        SLView node = this;
		SLVec2 pos = new SLVec2(getOffsetPosition());
	    while (node.hasParent()) {
            node = node.getParent();
            pos.add(node.getOffsetPosition());
        }
        return pos;
	}

	/**
	 * Clears the frame's selection flags, then, for each visible and attached slot view, computes
	 * its overlap with this view in root coordinates. fB and fA hold the overlap's top and height,
	 * fC and fD its left and width. An overlap 0 to 3 units thick on one axis with positive length
	 * on the other means the views touch along that side. Bits go into faceflags by side and by
	 * whether the overlap spans this view's full edge.
	 */
	public void updateClipRects() {
        int slotIndex;
        int faceflags = 0;
        int rectIndex = 0;
        CUIView slotView;
        frameView.clearSelectionFlags();
        for (slotIndex = 0; slotIndex < 5; slotIndex++) {
            if (slotViews[slotIndex] != null) {
                if (!slotViews[slotIndex].isVisible()) {
                } else if (!slotViews[slotIndex].hasParent()) {
                } else {
                    int flags = slotFlags[slotIndex];
                    SLVec2 slotPos, slotSize, selfPos;
                    float fA, fB, fC, fD;
                    slotView = slotViews[slotIndex];
	                slotPos = slotView.getAbsolutePosition();
	                slotSize = slotView.getSize();
                    selfPos = getAbsolutePosition();
                    fB = SLMath.maxFloat(selfPos.y,slotPos.y);
                    fA = (SLMath.minFloat(selfPos.y + size.y,slotPos.y + slotSize.y) - fB);
                    fC = SLMath.maxFloat(selfPos.x,slotPos.x);

                    fD = SLMath.minFloat(selfPos.x + size.x,slotPos.x + slotSize.x);

	                // Only slots linked with bit 0x0100 also produce a clip rectangle, numbered
	                // from 0 in slot order; the others only set flags.
	                boolean resume = (flags & 0x0100) != 0;
                    fD -= fC;
                    if (resume) {
                        if (fD >= 0.0f && fD <= 3) {
                            if (fA > 0.0f) {
                                // Example: this view at (0,0) sized 100 by 40 and a same-sized
                                // slot at (97,0) give fD = 3 and fA = 40, the full height. fA
                                // becomes 46, fB becomes -3 and bit 0x0008 is set. fC becomes 100
                                // - 3 = 97, then fB returns to 0 and fA to 40, giving a clip at
                                // left 97, top 0, width 3, height 40.
                                if (fA >= size.y) {
                                    fA = size.y + 6;
                                    fB -= 3;
                                    if (selfPos.x < slotPos.x) {
                                        faceflags |= 0x0008;
                                    } else {
                                        faceflags |= 0x0004;
                                    }
                                } else if (selfPos.y < slotPos.y) {
                                    if (selfPos.y + size.y <= slotPos.y + slotSize.y) {
                                        if (selfPos.x < slotPos.x) {
                                            faceflags |= 0x0400;
                                        } else {
                                            faceflags |= 0x0800;
                                        }
                                    }
                                } else if (selfPos.x < slotPos.x) {
                                    faceflags |= 0x0200;
                                } else {
                                    faceflags |= 0x0100;
                                }
                                if (selfPos.x < slotPos.x) {
                                    fC = size.x - fD;
                                } else {
                                    fC = 0.0f;
                                }
                            }
                            fB = fB - selfPos.y + 3;
                            fA -= 6;
                        } else if (fA >= 0.0f && fA <= 3) {
                            if (fD > 0.0f) {
                                if (fD >= size.x) {
                                    fD = size.x + 6;
                                    fC -= 3;
                                    if (selfPos.y < slotPos.y) {
                                        faceflags |= 0x0002;
                                    } else {
                                        faceflags |= 0x0001;
                                    }
                                } else if (selfPos.x < slotPos.x) {
                                    if (selfPos.x + size.x <= slotPos.x + slotSize.x) {
                                        if (selfPos.y < slotPos.y) {
                                            faceflags |= 0x0400;
                                        } else {
                                            faceflags |= 0x0200;
                                        }
                                    }
                                } else if (selfPos.y < slotPos.y) {
                                    faceflags |= 0x0800;
                                } else {
                                    faceflags |= 0x0100;
                                }
                                if (selfPos.y < slotPos.y) {
                                    fB = size.y - fA;
                                } else {
                                    fB = 0.0f;
                                }
                            }
                            fC = fC - selfPos.x + 3;
                            fD -= 6;
                        }
                        if (fA >= 0.0f && fD >= 0.0f) {
                            SLRect rect = new SLRect();
                            rect.left = fC;
                            rect.top = fB;
                            rect.bottom = fA;
                            rect.right = fD;
                            frameView.setClipRect(rectIndex,rect);
                            rectIndex++;
                        }
                    } else if (fD >= 0.0f && fD <= 3) {
                        if (fA > 0.0f) {
                            if (fA >= size.y) {
                                if (selfPos.x < slotPos.x) {
                                    faceflags |= 0x0600;
                                } else {
                                    faceflags |= 0x0900;
                                }
                            } else if (selfPos.y < slotPos.y) {
                                if (selfPos.y + size.y <= slotPos.y + slotSize.y) {
                                    if (selfPos.x < slotPos.x) {
                                        faceflags |= 0x0400;
                                    } else {
                                        faceflags |= 0x0800;
                                    }
                                }
                            } else if (selfPos.x < slotPos.x) {
                                faceflags |= 0x0200;
                            } else {
                                faceflags |= 0x0100;
                            }
                        }
                    } else if (fA >= 0.0f && fA <= 3) {
                        if (fD > 0.0f) {
                            if (fD >= size.x) {
                                if (selfPos.y < slotPos.y) {
                                    faceflags |= 0x0C00;
                                } else {
                                    faceflags |= 0x0300;
                                }
                            } else if (selfPos.x < slotPos.x) {
                                if (selfPos.x + size.x <= slotPos.x + slotSize.x) {
                                    if (selfPos.y < slotPos.y) {
                                        faceflags |= 0x0400;
                                    } else {
                                        faceflags |= 0x0200;
                                    }
                                }
                            } else if (selfPos.y < slotPos.y) {
                                faceflags |= 0x0800;
                            } else {
                                faceflags |= 0x0100;
                            }
                        }
                    }
                }
            }
        }
        // highlightFrame gains a parent only in layoutCursor, which also sets clipRect2, so
        // clipRect2 is set whenever this branch runs.
        if (highlightFrame.hasParent()) {
            faceflags |= edgeFlags;
            frameView.setRootClip(clipRect2);
        }
        if (faceflags != 0) {
            frameView.setFlag(faceflags,true);
        }
    }

    /* The names the screens call these under. */
    public static SLImage getFrameImage(int index) {
        return getImage(index);
    }

    public CFrameView getFrame() {
        return getFrameView();
    }

    public CTextView getTextView() {
        return getTitleView();
    }

    public void setTextAlign(int alignment) {
        titleView.setAlignment2(alignment);
    }

    public void setButtonStyle(int index) {
        setImageStyle(index);
    }

    public void setDepth(int priority) {
        setPriority(priority);
    }

    public void setDecorated(boolean state) {
        setAnimated(state);
    }

    public void setFrameType(int index) {
        setFrameStyle(index);
    }

    public void setPage(int index) {
        setScrollIndex(index);
    }

    public int getPage() {
        return getCurrentIndex();
    }

    public void setPagerPosition(float posx, float posy) {
        setPageLabelPosition(posx, posy);
    }

    public void setPageCount(int maxpage, float posy) {
        setPageAndScroll(maxpage, posy, 0);
    }

    public void setPageCount(int maxpage, float posy, int pagetype) {
        setPageAndScroll(maxpage, posy, pagetype);
    }

    public void resetPages() {
        setPageAndScroll(1, 0.0f, 0);
    }

    public void updatePages() {
        updatePageLabel();
    }

    public void updatePage() {
        updatePageLabel();
    }

    public int getPageMode() {
        return getMode();
    }

    public boolean isPrevPressed() {
        return isLeftArrowVisible();
    }

    public boolean isNextPressed() {
        return isRightArrowVisible();
    }

    public boolean isFlickUp() {
        return (stateFlags & STATE_U_SLIDED) != 0;
    }

    public boolean isFlickDown() {
        return (stateFlags & STATE_D_SLIDED) != 0;
    }

    public boolean addControl(SLView view) {
        return detachItem(view);
    }

    public boolean addPageItem(SLView view) {
        return detachItem(view);
    }

    public boolean addView(SLView view) {
        return detachItem(view);
    }

    public boolean addImage(SLView view) {
        return detachItem(view);
    }

    /**
     * Unlike the six-argument layoutCursor, this overload links a slot through attachChild and
     * does not place the cursor frame.
     */
    public void layoutCursor(boolean boolA, CUIView uiView) {
        attachChild(boolA, uiView);
    }

    public void setScrollBar(float posx, float posy, float sizex, float sizey, boolean boolA, boolean boolB) {
        layoutCursor(posx, posy, sizex, sizey, boolA, boolB);
    }

    /** Links are cleared before a set of attachChild calls and the clips rebuilt after. */
    public void beginUpdate() {
        clearSlots();
    }

    public void beginLayout() {
        clearSlots();
    }

    public void endUpdate() {
        updateClipRects();
    }

    public void endLayout() {
        updateClipRects();
    }

    public void layout() {
        updateClipRects();
    }

    /** The scrolled page area, which Command sends back to its first page. */
    public SLScrollView getScroller() {
        return scrollView;
    }

    /**
     * Returns this view itself, not highlightFrame.
     */
    public CUIView getCursor() {
        return this;
    }

    public void reset() {
        resetView();
    }

    public void setActive(boolean state) {
        setTouchable(state);
    }

    public void setHeld(boolean state) {
        setSelected(state);
    }

    public void setScrollOffset(float posy) {
        setOffsetY(posy);
    }

    public void setAnchor(int alignment) {
        setAlignment(alignment);
    }

    public void pause() {
        hide();
    }

    /**
     * flags pass through to resetSelection, which ignores them.
     */
    public void setState(int flags) {
        resetSelection(flags);
    }

    public void close() {
        hide();
    }

    public CTextView getLabel() {
        return getTitleView();
    }
}
