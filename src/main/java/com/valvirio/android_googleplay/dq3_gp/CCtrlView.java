/*
 * Builds one menu or list control from a kind code and a flag word. configure releases the
 * previous parts and creates only those the kind and flags ask for: a framed view, a rectangle, a
 * text view, and body, arrow, icon and paging images cut from four shared images. It then re-adds
 * them as children in a fixed order. setImage must fill the shared image slots before configure
 * asks for any image part. applyState recolours and re-frames whichever parts exist, using the
 * colour and frame base that configure chose. setSelected reaches applyState only while refreshing
 * is enabled.
 */
package com.valvirio.android_googleplay.dq3_gp;

class CCtrlView extends CUIViewBase {
	/**
	 * Shared by every instance: slot 0 feeds the body, 1 the arrow, 2 the icon and 3 the paging
	 * indicator, as read by the init helpers.
	 */
	private static SLImage[] ctrlImages = new SLImage[4];

	/**
	 * Parent for buttons and other views added through addChildView; resetAll empties it but keeps
	 * the view itself.
	 */
	private SLView root = null;
	private CUIView frameView = null;
	private SLRectView rectView = null;
	private CTextView textView = null;
	private SLImageView bodyImage = null;
	private SLImageView arrowImage = null;
	private SLView spareView = null;
	private SLImageView iconImage = null;
	private SLImageView pagingImage = null;
	private CUIImageButton button = null;
	/**
	 * Kind from the last configure call; applyState checks it for kinds 3, 14 and 15.
	 */
	private int kind = 0;
	/**
	 * Reported by getId and set only through setIndex or reset to -1 by resetAll.
	 */
	private int index = -1;
	/**
	 * Last value given to setAlpha, applied as the text size of a new text view and the alpha of a
	 * new frame view.
	 */
	private float textScale;
	private boolean refreshEnabled = true;
	/**
	 * Chosen by configure and reused by applyState to restore the unselected look.
	 */
	private int color, frameBase, iconIndex;

	public CCtrlView() {
		super();
		root = new SLView();
		addChild(root);
		// Calling resetAll here stores the default text scale of 11 before any part exists.
		resetAll();
	}

	public static void setImage(int type, SLImage img) {
		ctrlImages[type] = img;
	}

	/**
	 * Applies the stored textScale, so a frame view created after setAlpha still picks that value
	 * up.
	 */
	private void initView() {
		frameView = new CUIView();
		CUIView frameView = this.frameView;
		frameView.setAlpha(textScale);
	}

	private void initRect() {
		rectView = new SLRectView(0.0f, 0.0f, 100.0f, 100.0f, SLColor.packRgb(0, 0, 0));
	}

	private void initText() {
		textView = new CTextView();
		CTextView textView = this.textView;
		textView.setTextSize(textScale);
	}

	/**
	 * One column of four frames at half scale; the frame shown is frameBase, or 1 while selected.
	 */
	private void initFrame() {
		bodyImage = new SLImageView(ctrlImages[0]);
		SLImageView bodyImage = this.bodyImage;
		bodyImage.setGrid(1, 4, 0);
		bodyImage.setScale(0.5f);
	}

	/**
	 * Two columns by four rows; the arrow frames used are always frameBase*2+1, so 1, 5 or 7.
	 */
	private void initArrow() {
		arrowImage = new SLImageView(ctrlImages[1]);
		SLImageView arrowImage = this.arrowImage;
		arrowImage.setGrid(2, 4, 0);
		arrowImage.setAlignment(16);
	}

	/**
	 * A 4x4 grid where the row is the frame base and the column is the icon index.
	 */
	private void initIcon() {
		iconImage = new SLImageView(ctrlImages[2]);
		SLImageView iconImage = this.iconImage;
		iconImage.setGrid(4, 4, 0);
	}

	/**
	 * Starts hidden; only startPaging shows it.
	 */
	private void initIndicator() {
		pagingImage = new SLImageView(ctrlImages[3]);
		SLImageView pagingImage = this.pagingImage;
		pagingImage.setGrid(2, 1, 0);
		pagingImage.setAlignment(32);
		pagingImage.hide();
	}

	/**
	 * Each part is released and its field nulled, so the init helpers always build fresh objects.
	 * The button field is only cleared here; setButton is where an earlier button is released.
	 */
	public void resetAll() {
		root.flushChildren();
		if (frameView != null) {
			SLFunc.release(frameView);
			frameView = null;
		}
		if (rectView != null) {
			SLFunc.release(rectView);
			rectView = null;
		}
		if (textView != null) {
			SLFunc.release(textView);
			textView = null;
		}
		if (bodyImage != null) {
			SLFunc.release(bodyImage);
			bodyImage = null;
		}
		if (arrowImage != null) {
			SLFunc.release(arrowImage);
			arrowImage = null;
		}
		if (iconImage != null) {
			SLFunc.release(iconImage);
			iconImage = null;
		}
		if (pagingImage != null) {
			SLFunc.release(pagingImage);
			pagingImage = null;
		}
		setTouchEnabled(false);
		setTouchBlocking(false);
		// Restores the default text scale of 11, the same size setLabel uses when no size flag is
		// set.
		setAlpha(11.0f);
		index = -1;
		button = null;
		refreshEnabled = true;
	}

	public CTextView getTextView() {
		return textView;
	}

	/**
	 * Does not call the base version. The value is kept in textScale and forwarded as the text
	 * view's size and the frame view's alpha. For example, flag 0x20000000 in configure passes 10.
	 */
	@Override
	public void setAlpha(float alpha) {
		textScale = alpha;
		if (textView != null) {
			textView.setTextSize(alpha);
		}
		if (frameView != null) {
			frameView.setAlpha(alpha);
		}
	}

	public void setIndex(int setIndex) {
		index = setIndex;
	}

	/**
	 * Keeps the icon's x and replaces only its y; this does nothing when configure made no icon.
	 */
	public void setIconFrame(int six, float spacing) {
		if (iconImage != null) {
			iconImage.setAlignment(six);
			iconImage.setPosition(iconImage.getLocalPosition().x, spacing);
		}
	}

	/**
	 * Rebuilds the control for kind and flags. For example, kind 1 with flags 0x1|0x8 gives a text
	 * view with alignment 0, and flag 8 later pins the body image at y 0.
	 */
	public void configure(int kind, float x, float y, float width, float height, String text, int flags) {
		this.kind = kind;
		resetAll();
		// Defaults kept by kinds that do not override them: body alignment 16, at x 0 and half the
		// height down.
		int bodyAlignment = 16;
		float xOffset = 0.0f;
		float yOffset = height / 2.0f;
		int pagingMode = 0;
		switch (kind) {
		// Flag 1 or 2 picks the alignment group and flag 8 picks the variant within it; 0x1000000
		// turns on word wrap.
		case 1: {
			initText();
			CTextView textView = this.textView;
			textView.setText(text);
			xOffset = -10.0f;
			setPosition(x, y);
			textView.setWordWrap((flags & 0x1000000) != 0);
			if ((flags & 1) != 0) {
				if ((flags & 8) != 0) {
					textView.setAlignment(0);
				} else {
					textView.setAlignment(1);
				}
			} else if ((flags & 2) != 0) {
				if ((flags & 8) != 0) {
					textView.setAlignment(32);
				} else {
					textView.setAlignment(33);
				}
			} else {
				if ((flags & 8) != 0) {
					textView.setAlignment(16);
				} else {
					textView.setAlignment(17);
				}
				textView.setAlignment(17);
			}
			// processDirty runs before getSize so the measured size reflects the new text and wrap
			// setting.
			textView.processDirty();
			// the measured text height replaces the requested one
			height = textView.getSize().y;
			yOffset = height / 2.0f;
			break;
		}
		// Framed kinds. 12 and 13 use image mode 0 and the rest mode 1. Paging mode is 2 only for
		// kind 8 and 0 only for kind 2; the other kinds get 1.
		case 2:
		case 7:
		case 8:
		case 9:
		case 10:
		case 12:
		case 13: {
			initView();
			CUIView frameView = this.frameView;
			if (kind != 12 && kind != 13) {
				frameView.setImageMode(1);
			} else {
				frameView.setImageMode(0);
			}
			frameView.setSize(width, height);
			frameView.setText(text);
			if (kind == 7) {
				pagingMode = 1;
			} else if (kind == 8) {
				pagingMode = 2;
			} else if (kind == 9) {
				pagingMode = 1;
				frameView.layoutArrows(0);
			} else if (kind == 10) {
				pagingMode = 1;
				frameView.layoutArrows(2);
				setTouchBlocking(true);
			} else if (kind == 12) {
				pagingMode = 1;
				frameView.layoutArrows(3);
				setTouchBlocking(true);
			} else if (kind == 13) {
				pagingMode = 1;
				frameView.setEnabled(false);
				frameView.createOverlay(0);
			} else {
				pagingMode = 0;
			}
			// Paging mode 2 also makes configure skip the highlight colours and create the paging
			// indicator.
			frameView.setPagingMode(pagingMode);
			xOffset = 2.0f;
			bodyAlignment = 17;
			yOffset = 2.0f;
			setPosition(x, y);
			// Flag 0x1000 selects cursor colour 2 instead of 0.
			if ((flags & 0x1000) != 0) {
				frameView.setCursorColor(2);
			} else {
				frameView.setCursorColor(0);
			}
			setTouchEnabled(true);
			break;
		}
		case 3:
		case 15: {
			initRect();
			SLVec2 size = new SLVec2(width, height);
			SLRectView rectView = this.rectView;
			rectView.setSize(size.x - 4.0f, 2.0f);
			rectView.setPaintMode(SLColor.packRgb(255, 255, 255));
			setPosition(2.0f + x, y);
			break;
		}
		// Fixed 42x1 rule, coloured by applyState with the fixed unselected constant.
		case 4: {
			initRect();
			SLRectView rectView = this.rectView;
			rectView.setSize(42.0f, 1.0f);
			rectView.setPaintMode(SLColor.packRgb(255, 255, 255));
			setPosition(x, y);
			break;
		}
		// Creates no parts; the control only blocks touches.
		case 5:
			setTouchBlocking(true);
			setPosition(x, y);
			break;
		case 14: {
			initView();
			CUIView frameView = this.frameView;
			frameView.setSize(width, height);
			frameView.setText("");
			setPosition(x, y);
			break;
		}
		// Other kinds get only the images that the flags request.
		default:
			break;
		}
		// 0x20000000 outranks 0x10000000; with neither set, the size stays at 11 from resetAll.
		if ((flags & 0x20000000) != 0) {
			setAlpha(10.0f);
		} else if ((flags & 0x10000000) != 0) {
			setAlpha(9.0f);
		}
		// Flag 8 moves the body to y 0 for every kind, overriding the offsets chosen above.
		if ((flags & 8) != 0) {
			yOffset = 0.0f;
		}
		// Default look. 0x200 outranks 0x100, and the frame bases 3 and 2 shift the body, arrow
		// and icon frames. For example, frameBase 2 gives arrow frame 5 and, with icon index 1,
		// icon frame 9.
		color = -252647169;
		frameBase = 0;
		iconIndex = 0;
		if (pagingMode != 2) {
			if ((flags & 0x200) != 0) {
				color = -8812801;
				frameBase = 3;
			} else if ((flags & 0x100) != 0) {
				color = -2686721;
				frameBase = 2;
			}
		} else {
			initIndicator();
		}
		if ((flags & 0x10) != 0) {
			initFrame();
			SLImageView body = this.bodyImage;
			body.setAlignment(bodyAlignment);
			body.setPosition(xOffset, yOffset);
			body.setFrame(frameBase);
		}
		if ((flags & 0x20) != 0) {
			initArrow();
			SLImageView arrow = this.arrowImage;
			if ((flags & 8) != 0) {
				arrow.setPosition(-this.arrowImage.getSize().x, 0.0f);
			} else {
				arrow.setPosition(-this.arrowImage.getSize().x, height / 2.0f);
			}
			arrow.setFrame(frameBase * 2 + 1);
		}
		// Any bit from 0x10000 to 0x80000 creates an icon. Priority is 0x10000, then 0x80000, then
		// 0x40000; 0x20000 alone gives index 1.
		if ((flags & 0xf0000) != 0) {
			initIcon();
			SLImageView icon = this.iconImage;
			if ((flags & 0x10000) != 0) {
				iconIndex = 0;
			} else if ((flags & 0x80000) != 0) {
				iconIndex = 3;
			} else if ((flags & 0x40000) != 0) {
				iconIndex = 2;
			} else {
				iconIndex = 1;
			}
			this.iconImage.setFrame(iconIndex + frameBase * 4);
			// 0x100000 centres the icon across the width at y 14; otherwise it is pinned top-left
			// at 2,2.
			if ((flags & 0x100000) != 0) {
				icon.resetAlign();
				icon.setPosition(width / 2.0f, 14.0f);
			} else {
				icon.setPosition(2.0f, 2.0f);
				icon.setAlignTopLeft();
			}
		}
		// resetAll has just re-enabled refresh, so this always applies the unselected look with
		// the new colour and frame base.
		setSelected(false);
		// re-attach the parts in drawing order
		SLView[] allViews = {frameView, rectView, textView, root, bodyImage,
			arrowImage, iconImage, pagingImage};
		// Detaching before adding puts each part at the end in the listed order, so later entries
		// draw over earlier ones; parts not created stay null and are skipped.
		for (int i = 0; i < allViews.length; ++i) {
			SLView view = allViews[i];
			if (view != null) {
				view.detach();
				addChild(view);
			}
		}
	}

	/**
	 * Releases the previous button before storing the new one under root, so only one button is
	 * attached at a time.
	 */
	public void setButton(CUIImageButton btn) {
		CCtrlView ctrlView = this;
		if (ctrlView.button != null) {
			SLFunc.release(ctrlView.button);
			ctrlView.button = null;
		}
		CUIImageButton button = btn;
		ctrlView.button = button;
		addChildView((SLView)ctrlView.button);
	}

	public void addChildView(SLView child) {
		root.addChild(child);
	}

	/**
	 * An empty label only hides shadows. Otherwise the label goes to the text view if it is
	 * enabled, or else to the frame view's text, with the same size flags that configure uses.
	 */
	public void setLabel(String labelText, float xpos, float ypos, int align, int flags) {
		if (labelText.equals("")) {
			if (frameView != null && frameView.isEnabled()) {
				frameView.getTextView().setShadowVisible(false);
			}
			if (textView != null && textView.isEnabled()) {
				textView.setShadowVisible(false);
			}
		} else {
			CTextView ui = null;
			if (frameView != null && frameView.isEnabled()) {
				ui = frameView.getTextView();
			}
			if (textView != null && textView.isEnabled()) {
				ui = textView;
			}
			if (ui != null) {
				SLTextView text = ui.getTextView();
				if ((flags & 0x20000000) != 0) {
					text.setTextSize(10.0f);
				} else if ((flags & 0x10000000) != 0) {
					text.setTextSize(9.0f);
				} else {
					text.setTextSize(11.0f);
				}
				text.setText(labelText);
				text.setWordWrap((flags & 0x1000000) != 0);
				ui.setShadowVisible(true);
				if (frameView != null && frameView.isEnabled()) {
					// Transforms are updated first so the sizes and positions read below are
					// current.
					ui.updateTransform();
					text.updateTransform();
					// With a frame view, the caller's alignment is always replaced by 32.
					align = 32;
					SLVec2 bodySize = frameView.getSize();
					SLVec2 origin = ui.getLocalPosition();
					// For example, body width 120 and xpos 100 give a gap of 20. The label view
					// moves to x 20 with alignment 16, and xpos becomes 80.
					if ((flags & 4) != 0) {
						float gap = bodySize.x - xpos;
						ui.setPosition(gap, origin.y);
						ui.setAlignment(16);
						xpos -= gap;
					} else if ((flags & 0x2000000) != 0) {
						// xpos becomes relative to the body centre: width 120 and xpos 100 give
						// 40.
						xpos -= bodySize.x / 2.0f;
					} else {
						// The label view shifts left by half the text width and xpos compensates.
						// Width 120, text width 30 and xpos 100 give halfText 15 and xpos 55.
						float halfText = text.getSize().x / 2.0f;
						origin.x -= halfText;
						ui.setPosition(origin);
						xpos -= bodySize.x / 2.0f - halfText;
					}
				}
				text.setAlignment(align);
				text.setPosition(xpos, ypos);
			}
		}
	}

	@Override
	public void setSelected(boolean val) {
		if (refreshEnabled) {
			applyState(val);
		}
	}

	@Override
	public int getId() {
		return index;
	}

	public void setBodyX(float x) {
		if (bodyImage != null) {
			bodyImage.setPosition(x, bodyImage.getLocalPosition().y);
		}
	}

	/**
	 * Does not store id. When id is -1 or differs from index, it resets the frame's state, hides
	 * the indicator and resets touch tracking.
	 */
	@Override
	public void setId(int id) {
		if (id == -1 || index != id) {
			if (frameView != null) {
				frameView.resetState(true);
				frameView.release();
			}

			if (pagingImage != null) {
				pagingImage.hide();
			}
			super.resetTouchState();
		}
	}

	/**
	 * Selected uses body frame 1, arrow frame 3 and icon frames 4 to 7; unselected uses frameBase.
	 * For example, frameBase 3 and iconIndex 2 give icon frame 14 unselected and 6 selected. Views
	 * under root that extend CUIViewBase receive the same state.
	 */
	public void applyState(boolean state) {
		int selectedColor = -1734831873;
		int specColor = 1;
		if (frameView != null && frameView.isEnabled()) {
			CUIView ui = frameView;
			if (kind == 14) {
				ui.setTextColor(color);
			} else {
				ui.setTextColor(color);
			}
			ui.setSelected(state);
			if (pagingImage != null) {
				pagingImage.setFrame(state ? 1 : 0);
			}
		}
		if (rectView != null && rectView.isEnabled()) {
			SLRectView rect = this.rectView;
			if (kind != 3 && kind != 15) {
				rect.setPaintMode(state ? -1734831873 : -252647169);
			} else {
				rect.setPaintMode(state ? -1734831873 : color);
			}
		}
		if (textView != null && textView.isEnabled()) {
			textView.setFontId(!state ? color : selectedColor);
		}
		if (bodyImage != null && bodyImage.isEnabled()) {
			SLImageView body = this.bodyImage;
			body.setFrame(state ? 1 : frameBase);
		}
		if (arrowImage != null && arrowImage.isEnabled()) {
			SLImageView arrow = this.arrowImage;
			arrow.setFrame((state ? 1 : frameBase) * 2 + 1);
		}
		if (this.iconImage != null && this.iconImage.isEnabled()) {
			SLImageView icon = this.iconImage;
			icon.setFrame((!state ? frameBase : specColor) * 4 + iconIndex);
		}
		SLView[] children = root.buildChildArray();
		for (int i = 0; i < children.length; ++i) {
			CUIViewBase viewBase = children[i] instanceof CUIViewBase ? (CUIViewBase)children[i] : null;
			if (viewBase != null) {
				viewBase.setSelected(state);
			}
		}
	}

	/**
	 * The indicator and the timed frame run only when the frame view reports mode 2; the indicator
	 * sits at x 6, halfway down the frame.
	 */
	public void startPaging() {
		if (frameView != null) {
			frameView.beginPaging();
			CUIView ui = frameView;
			if (ui.getMode() == 2) {
				if (pagingImage != null) {
					SLImageView indicator = this.pagingImage;
					indicator.setPosition(6.0f, frameView.getSize().y / 2.0f);
					indicator.show();
				}
				ui.startFrame(0.6f);
			}
		}
	}

	public void setRefreshEnabled(boolean b) {
		refreshEnabled = b;
	}

	public CUIView getFrameView() {
		return frameView;
	}

	public CUIImageButton getButton() {
		return button;
	}

	/**
	 * Shows the selected look and then disables refresh so later setSelected calls cannot undo it;
	 * resetAll turns refresh back on.
	 */
	public void deactivate() {
		applyState(true);
		setTouchBlocking(false);
		setRefreshEnabled(false);
	}
}
