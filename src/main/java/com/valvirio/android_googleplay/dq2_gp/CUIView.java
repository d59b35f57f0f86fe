/*
 * Builds a framed panel widget that stacks a frame, a centred title, a paged scroll list and a
 * page counter inside one content child, and restyles them all through resetText whenever
 * selection, enabled, dimmed, highlight, colour or mode state changes. Touch handling in
 * onStateChanged and isDragged turns base-class drags into a one- or two-step choice, depending on
 * the scroll mode. A panel can be linked to up to five neighbours so that updateClipRegions can
 * mark and clip the frame edges where they touch. Four static images, shared by every instance,
 * supply the frames and the arrow graphics. The constructor reads slot 0 and setArrows reads slots
 * 1 and 2. The methods after the core ones forward to it under other names.
 */
package com.valvirio.android_googleplay.dq2_gp;

class CUIView extends CUIViewBase
{
	private CTextView textView = null;
	private SLView contentView = null;
	/**
	 * Sits 3 units in from the left and is 6 units narrower than the panel; it holds the scroll
	 * view and is enabled only once an item is added.
	 */
	private SLView scrollHolder = null;
	private CFrameView frameView = null;
	/**
	 * Second frame, drawn to the left of the panel by setScrollArea. It is attached to contentView
	 * only from then until hideHighlight, and that attachment decides whether updateClipRegions
	 * reapplies edgeFlags and overlayRect.
	 */
	private CFrameView highlightFrame = null;
	/**
	 * Frame flag bits that setScrollArea sets when the strip reaches the panel's top or bottom;
	 * they are kept so that updateClipRegions can put them back after clearing the mask.
	 */
	private int edgeFlags = 0;
	private SLImage frameImage = null;
	private SLTextView messageView = null;
	private SLScrollView scrollView = null;
	private SLTextView pageLabel = null;
	/**
	 * Inner frame added by addOverlay and inset 3 units on each side by updateOverlayLayout.
	 */
	private CUIView overlayView = null;
	/**
	 * Mode-2 frame created by startFrameCtrl as a child of frameView; resetText cross-fades its
	 * alpha against frameView's while the panel is selected.
	 */
	private CUIView shadowView = null;
	/**
	 * First stage of a two-step choice; see onStateChanged.
	 */
	private boolean selected = false;
	/**
	 * When true, isDragged hides base-class drags until scrollPosition reaches 2.
	 */
	private boolean autoScroll = false;
	private int mode = 0;
	/**
	 * Amount onStateChanged adds per drag: 2 in mode 1, so a single drag completes the choice, and
	 * 1 in modes 0 and 2.
	 */
	private int scrollStep = 1;
	/**
	 * Counts drags toward the 2 that isDragged requires; setSelected(false) and resetState(true)
	 * clear it.
	 */
	private int scrollPosition = 0;
	private boolean enabled = true;
	/**
	 * Set by setActive and reported by isDisabled. When true, resetText greys the text and dims
	 * the frame.
	 */
	private boolean inactive = false;
	/**
	 * Page index that frameView and highlightFrame show on priority-0 panels.
	 */
	private int highlight = 0;
	private int textColor = 0;
	/**
	 * Rect last built by setScrollArea, reapplied in updateClipRegions.
	 */
	private SLRect overlayRect;
	/**
	 * Vertical shift used only by arrow kind 0 in setArrows.
	 */
	private float arrowOffsetY = 0.0F;
	/**
	 * Parallel to linkedViews: slot k holds the flags for linkedViews[k], where 0x100 means this
	 * side builds clip rects for that neighbour.
	 */
	private int itemFlags[] = new int[5];
	/**
	 * Up to five neighbouring panels registered by addChild(boolean, CUIView); empty slots are
	 * null.
	 */
	private CUIView linkedViews[] = new CUIView[5];
	/**
	 * Looping counter with a max of 60, from startFrameCtrl, that drives the blink and the
	 * cross-fade in resetText. While it exists, isInteractable follows its isFinished.
	 */
	private SLFrameCtrl frameCtrl = null;
	/**
	 * Shared by all instances: slot 0 is the default frame, 1 the bottom arrows, 2 the rotated
	 * arrows, and 3 the frame for styles 1 and 2.
	 */
	private static SLImage images[] = new SLImage[4];
	
	// Refreshes frame, text colors and the blink animation from the current state
	private void resetText()
	{
		// Priority-0 panels take their frame page from highlight and blink through frameCtrl;
		// other panels use the page and alpha rules in the branches below.
		boolean bool = this.frameView.getPriority() == 0;
		// The frame flag goes on only while an enabled panel is held down with a pending drag, and
		// off in both other cases.
		if ((this.enabled) && (isPendingDrag()) && (isTouchActive())) {
			this.frameView.updateFlag(-2139062080, true);
		} else if (this.inactive) {
			this.frameView.updateFlag(128, false);
		} else {
			this.frameView.updateFlag(128, false);
		}
		int i;
		// Text colour precedence: dimmed first, then selected in an auto-scroll mode (1 or 2),
		// then the plain textColor.
		if (this.inactive)
		{
			i = -1734831873;
			this.textView.setColor(i);
			if (this.messageView != null) {
				this.messageView.setColor(i);
			}
			if (this.pageLabel != null) {
				this.pageLabel.setColor(i);
			}
		}
		else if ((isSelected()) && (this.autoScroll))
		{
			// On non-priority-0 panels, mode 2 shows frame page 1 with the normal text colour,
			// while mode 1 keeps page 0, sets the flag and switches the text to rgb(255,192,0).
			if (!bool)
			{
				i = this.textColor;
				if (this.mode == 2) {
					this.frameView.setPageIndex(1);
				} else {
					this.frameView.setPageIndex(0);
					this.frameView.updateFlag(-2139062080, true);
					i = SLColor.rgb(255, 192, 0);
				}
			}
			else
			{
				i = 1090470143;
			}
			this.textView.setColor(i);
			if (this.messageView != null) {
				this.messageView.setColor(i);
			}
			if (this.pageLabel != null) {
				this.pageLabel.setColor(i);
			}
		}
		else
		{
			this.textView.setColor(this.textColor);
			if (this.messageView != null) {
				this.messageView.setColor(this.textColor);
			}
			if (this.pageLabel != null) {
				// In this state the page label keeps its own fixed colour rather than textColor.
				this.pageLabel.setColor(-252647169);
			}
			if (!bool)
			{
				if (this.mode == 2) {
					this.frameView.setPageIndex(2);
				} else {
					this.frameView.setPageIndex(0);
				}
			}
		}
		if (bool)
		{
			if (this.inactive)
			{
				this.frameView.setPageIndex(1);
				this.highlightFrame.setPageIndex(1);
			}
			else
			{
				this.frameView.setPageIndex(this.highlight);
				this.highlightFrame.setPageIndex(this.highlight);
			}
			if (this.frameCtrl != null)
			{
				// f3 runs from 0 to 2 over the counter and is folded into a triangle 0 to 1 to 0,
				// so f1 swings between 0.5 and 1. For example, value 45 of 60 gives f3 = 1.5,
				// which folds to 0.5, so f1 = 0.75: each channel sits three quarters of the way
				// from the first packed colour to the second.
				float f3 = this.frameCtrl.getValue() / this.frameCtrl.getMax() * 2.0F;
				if (f3 > 1.0F) {
					f3 = 2.0F - f3;
				}
				float f1 = 0.5F * f3 + 0.5F;
				SLColor localColor1 = new SLColor();
				SLColor localColor2 = new SLColor();
				localColor1.setPacked(128);
				localColor2.setPacked(-2139062080);
				int j = (int)(localColor1.red + (localColor2.red - localColor1.red) * f1);
				int k = (int)(localColor1.green + (localColor2.green - localColor1.green) * f1);
				int m = (int)(localColor1.blue + (localColor2.blue - localColor1.blue) * f1);
				float f2 = localColor1.alpha;
				int n = (int)(f2 + f1 * (localColor2.alpha - localColor1.alpha));
				localColor1.setArgb(j, k, m, n);
				this.frameView.updateFlag(localColor1.packed, false);
			}
		}
		else if (this.inactive)
		{
			// Dimmed non-priority-0 panels show page 0 at alpha 192 and hide any shadow.
			this.frameView.setPageIndex(0);
			this.frameView.setAlpha(192);
			if (this.shadowView != null) {
				this.shadowView.getFrameView().setAlpha(0);
			}
		}
		else
		{
			this.frameView.setAlpha(255);
			if (this.shadowView != null)
			{
				// The shadow copies frameView's flip so that the two line up while cross-fading.
				this.shadowView.getFrameView().setFlipped(this.frameView.isFlipped());
				if ((this.frameCtrl != null) && (isSelected()) && (this.autoScroll))
				{
					// f2 walks a cycle 2.6 long that starts at 1.3, and is wrapped and mirrored
					// into 0 to 1.3; values above 1 clamp to 1, which holds the ends. Value 0
					// gives sin 90 = 1, so the shadow is at alpha 0 and the frame at 255. Value 30
					// of 60 gives f2 = 2.6, which wraps to 0, so the shadow is at 255 and the
					// frame at 0.
					float f3 = 1.3F;
					float f2 = f3 + this.frameCtrl.getValue() * (2.0F * f3) / this.frameCtrl.getMax();
					if (f2 >= 2.0F * f3) {
						f2 -= 2.0F * f3;
					}
					if (f2 > f3) {
						f2 = 2.0F * f3 - f2;
					}
					f3 = SLMath.sinDeg((f2 > 1.0F ? 1.0F : f2) * 90.0F);
					f2 = 1.0F - f3;
					this.shadowView.getFrameView().setAlpha((int)(255.0F * (1.0F - f3 * f3)));
					this.frameView.setAlpha((int)(255.0F * (1.0F - f2 * f2)));
				}
				else
				{
					this.shadowView.getFrameView().setAlpha(0);
				}
			}
		}
		// With an overlay present, frameView's flag is cleared and the overlay's frame carries the
		// held-with-pending-drag state instead.
		if (this.overlayView != null)
		{
			this.frameView.updateFlag(0, false);
			if ((isPendingDrag()) && (isTouchActive())) {
				this.overlayView.getFrameView().updateFlag(0, true);
			} else {
				this.overlayView.getFrameView().updateFlag(0, false);
			}
		}
	}
	
	/**
	 * True only while the left_arrow child made by setArrows exists and is pressed; with one page
	 * or after removeArrows it is false.
	 */
	public boolean isLeftArrowActive()
	{
		SLView localSLView = findChildByName("left_arrow");
		return localSLView == null ? false : localSLView.isTouchPressed();
	}
	
	public boolean isRightArrowActive()
	{
		SLView localSLView = findChildByName("right_arrow");
		return localSLView == null ? false : localSLView.isTouchPressed();
	}
	
	/**
	 * Builds the fixed child tree once at a default size of 50x50, then resetView applies every
	 * default state. The scroll view sits at -3 inside a holder placed at +3, so its origin
	 * matches the panel's left edge.
	 */
	public CUIView()
	{
		this.frameImage = images[0];
		
		this.textView = new CTextView("", -252647169);
		
		this.frameView = new CFrameView(this.frameImage);
		
		this.highlightFrame = new CFrameView(this.frameImage);
		this.highlightFrame.setRemoved(false);
		
		SLVec2 localSLVec21 = new SLVec2(50.0F, 50.0F);
		this.scrollHolder = new SLView(3.0F, 0.0F, localSLVec21.x, localSLVec21.y);
		this.scrollHolder.setVisible(true);
		
		this.scrollView = new SLScrollView(0.0F, 0.0F, localSLVec21.x, localSLVec21.y, 1);
		this.scrollView.setPosition(-3.0F, 0.0F);
		this.scrollView.setName("scroll");
		this.scrollHolder.addChild(this.scrollView);
		
		this.pageLabel = new SLTextView("", -252647169);
		this.pageLabel.setAlignment(1);
		this.pageLabel.setFontSize(11.0F);
		
		this.contentView = new SLView();
		this.contentView.setRemoved(false);
		this.contentView.addChild(this.frameView);
		this.contentView.addChild(this.textView);
		this.contentView.addChild(this.scrollHolder);
		this.contentView.addChild(this.pageLabel);
		
		setScale(localSLVec21.x, localSLVec21.y);
		
		resetView();
	}
	
	/**
	 * Valid indexes are 0 to 3. Existing panels pick up a new slot-0 image only on their next
	 * resetView or setFrameImage(0).
	 */
	public static void setImage(int paramInt, SLImage paramSLImage)
	{
		images[paramInt] = paramSLImage;
	}
	
	public static SLImage getImage(int paramInt)
	{
		return images[paramInt];
	}
	
	// Hides the frame edges that touch linked neighbouring views
	public void updateClipRegions()
	{
		// Starts from a cleared flag mask so that edges of neighbours that moved or were unlinked
		// don't carry over. i gathers the edge bits, and j counts the clip rect slots used.
		this.frameView.clearFlagMask();
		
		int i = 0;int j = 0;
		// Only enabled neighbours attached to a parent count. Absolute positions let panels under
		// different parents be compared. f1 and f2 are the top and height of the overlap, f3 and
		// f4 its left and width; a negative size means no overlap on that axis.
		for (int k = 0; k < 5; k++) {
			if ((this.linkedViews[k] != null) && (this.linkedViews[k].isEnabled()) && (this.linkedViews[k].hasParent()))
			{
				int m = this.itemFlags[k];
				CUIView localCUIView = this.linkedViews[k];
				SLVec2 localSLVec21 = localCUIView.getAbsolutePosition();
				SLVec2 localSLVec22 = localCUIView.getScale();
				SLVec2 localSLVec23 = getAbsolutePosition();
				
				float f1 = SLMath.maxFloat(localSLVec23.y, localSLVec21.y);
				float f2 = SLMath.minFloat(localSLVec23.y + this.scale.y, localSLVec21.y + localSLVec22.y) - f1;
				float f3 = SLMath.maxFloat(localSLVec23.x, localSLVec21.x);
				float f4 = SLMath.minFloat(localSLVec23.x + this.scale.x, localSLVec21.x + localSLVec22.x) - f3;
				// Neighbours linked with 0x100 get a clip rect as well as edge bits. An overlap
				// width of 0 to 3 means the panels sit side by side, and an overlap height of 0 to
				// 3 means one sits above the other.
				if ((m & 0x100) != 0)
				{
					if ((f4 >= 0.0F) && (f4 <= 3))
					{
						if (f2 > 0.0F)
						{
							// Example: this panel at x 0, 100 wide and 50 high, and a neighbour at
							// x 100 with the same top and height. Then f4 is 0 and f2 is 50, so
							// this full-height branch sets 0x8, and the steps below give a local
							// clip rect at x 100, y 0, width 0, height 50.
							if (f2 >= this.scale.y)
							{
								f2 = this.scale.y + 6;
								f1 -= 3;
								if (localSLVec23.x < localSLVec21.x) {
									i |= 0x8;
								} else {
									i |= 0x4;
								}
							}
							else if (localSLVec23.y < localSLVec21.y)
							{
								// A partial overlap sets a corner bit only when this panel's
								// bottom lies within the neighbour's span.
								if (localSLVec23.y + this.scale.y <= localSLVec21.y + localSLVec22.y)
								{
									if (localSLVec23.x < localSLVec21.x) {
										i |= 1024;
									} else {
										i |= 2048;
									}
								}
							}
							else if (localSLVec23.x < localSLVec21.x) {
								i |= 512;
							} else {
								i |= 256;
							}
							// Local x of the clip: the strip at the right edge when the neighbour
							// is to the right, otherwise the left edge.
							if (localSLVec23.x < localSLVec21.x) {
								f3 = this.scale.x - f4;
							} else {
								f3 = 0.0F;
							}
						}
						// Converts the top to local coordinates and trims 3 from each end; the
						// full-height case was grown by 6 first, so it ends at exactly the panel's
						// height.
						f1 = f1 - localSLVec23.y + 3;
						f2 -= 6;
					}
					else if ((f2 >= 0.0F) && (f2 <= 3))
					{
						if (f4 > 0.0F)
						{
							if (f4 >= this.scale.x)
							{
								f4 = this.scale.x + 6;
								f3 -= 3;
								if (localSLVec23.y < localSLVec21.y) {
									i |= 2;
								} else {
									i |= 1;
								}
							}
							else if (localSLVec23.x < localSLVec21.x)
							{
								if (localSLVec23.x + this.scale.x <= localSLVec21.x + localSLVec22.x)
								{
									if (localSLVec23.y < localSLVec21.y) {
										i |= 1024;
									} else {
										i |= 512;
									}
								}
							}
							else if (localSLVec23.y < localSLVec21.y) {
								i |= 2048;
							} else {
								i |= 256;
							}
							if (localSLVec23.y < localSLVec21.y) {
								f1 = this.scale.y - f2;
							} else {
								f1 = 0.0F;
							}
						}
						f3 = f3 - localSLVec23.x + 3;
						f4 -= 6;
					}
					// A rect is kept only when both sizes are still non-negative, and each one
					// takes the next clip slot.
					if ((f2 >= 0.0F) && (f4 >= 0.0F))
					{
						SLRect localSLRect = new SLRect();
						localSLRect.x = f3;
						localSLRect.y = f1;
						localSLRect.height = f2;
						localSLRect.width = f4;
						this.frameView.setClipRect(j, localSLRect);
						j++;
					}
				}
				else if ((f4 >= 0.0F) && (f4 <= 3))
				{
					if (f2 > 0.0F) {
						if (f2 >= this.scale.y)
						{
							if (localSLVec23.x < localSLVec21.x) {
								i |= 1536;
							} else {
								i |= 2304;
							}
						}
						else if (localSLVec23.y < localSLVec21.y)
						{
							if (localSLVec23.y + this.scale.y <= localSLVec21.y + localSLVec22.y)
							{
								if (localSLVec23.x < localSLVec21.x) {
									i |= 1024;
								} else {
									i |= 2048;
								}
							}
						}
						else if (localSLVec23.x < localSLVec21.x) {
							i |= 512;
						} else {
							i |= 256;
						}
					}
				}
				else if ((f2 >= 0.0F) && (f2 <= 3) && (f4 > 0.0F)) {
					if (f4 >= this.scale.x)
					{
						if (localSLVec23.y < localSLVec21.y) {
							i |= 3072;
						} else {
							i |= 768;
						}
					}
					else if (localSLVec23.x < localSLVec21.x)
					{
						if (localSLVec23.x + this.scale.x <= localSLVec21.x + localSLVec22.x)
						{
							if (localSLVec23.y < localSLVec21.y) {
								i |= 1024;
							} else {
								i |= 512;
							}
						}
					}
					else if (localSLVec23.y < localSLVec21.y) {
						i |= 2048;
					} else {
						i |= 256;
					}
				}
			}
		}
		// The bits and overlay rect from setScrollArea are put back only while the highlight strip
		// is attached.
		if (this.highlightFrame.hasParent())
		{
			i |= this.edgeFlags;
			this.frameView.setOverlayRect(this.overlayRect);
		}
		if (i != 0) {
			this.frameView.setFlag(i, true);
		}
	}
	
	/**
	 * Restyles once at counter value 0, then drops the counter and any shadow.
	 */
	public void destroyFrameCtrl()
	{
		if (this.frameCtrl != null)
		{
			this.frameCtrl.setValue(0.0F);
			resetText();
			if (this.frameCtrl != null)
			{
				SLFunc.consume(this.frameCtrl);
				this.frameCtrl = null;
			}
			if (this.shadowView != null)
			{
				SLFunc.consume(this.shadowView);
				this.shadowView = null;
			}
		}
	}
	
	public void removeOverlay()
	{
		if (this.overlayView != null)
		{
			SLFunc.consume(this.overlayView);
			this.overlayView = null;
		}
	}
	
	@Override
	public void setTextSize(float paramFloat)
	{
		this.textView.setFontSize(paramFloat);
	}
	
	@Override
	public void setScale(float paramFloat1, float paramFloat2)
	{
		// Keeps the children in step with the panel size. For example, 100x40 gives a scroll
		// holder of 94x40, a title at (50, 20) and an overlay of 94x34 at (3, 3).
		super.setScale(paramFloat1, paramFloat2);
		this.frameView.setScale(paramFloat1, paramFloat2);
		this.scrollHolder.setScale(paramFloat1 - 6.0F, paramFloat2);
		this.scrollView.setPageSize(paramFloat1, paramFloat2);
		this.textView.setPosition(paramFloat1 / 2.0F, paramFloat2 / 2.0F);
		updateOverlayLayout();
	}
	
	private void updateOverlayLayout()
	{
		if (this.overlayView != null)
		{
			this.overlayView.setPosition(3.0F, 3.0F);
			this.overlayView.setScale(this.scale.x - 3.0F * 2.0F, this.scale.y - 3.0F * 2.0F);
		}
	}
	
	/**
	 * paramFloat1 is the top and paramFloat3 the height of a strip paramFloat2 wide, placed to the
	 * left of the panel. Each boolean grows it by paramFloat4: the second downward, the first
	 * upward. For example, (10, 20, 30, 5, true, true) gives a highlight at (-20, 5) sized 20x40
	 * and an overlay rect at (0, 8) sized 4x34.
	 */
	public void setScrollArea(float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4, boolean paramBoolean1, boolean paramBoolean2)
	{
		// Attached to contentView on first use and made untouchable.
		if (!this.highlightFrame.hasParent())
		{
			this.highlightFrame.setTouchable(false);
			this.highlightFrame.updateFlag(0, false);
			this.contentView.addChild(this.highlightFrame);
		}
		this.highlightFrame.clearFlagMask();
		this.edgeFlags = 0;
		
		int j = 12;
		if (paramBoolean2)
		{
			paramFloat3 += paramFloat4;
			j = 14;
			// The bottom check uses the top before any upward growth; reaching the bottom here, or
			// the top below, adds a bit to edgeFlags.
			if (paramFloat1 + paramFloat3 >= this.scale.y) {
				this.edgeFlags |= 2048;
			}
		}
		if (paramBoolean1)
		{
			paramFloat3 += paramFloat4;
			paramFloat1 -= paramFloat4;
			j |= 0x1;
			if (paramFloat1 <= 0.0F) {
				this.edgeFlags |= 256;
			}
		}
		this.highlightFrame.setFlag(j, true);
		this.frameView.setFlag(this.edgeFlags, true);
		this.highlightFrame.setPosition(-paramFloat2, paramFloat1);
		this.highlightFrame.setScale(paramFloat2, paramFloat3);
		SLRect localSLRect = new SLRect();
		localSLRect.x = 0.0F;
		localSLRect.y = (paramFloat1 + 3.0F);
		localSLRect.width = 4.0F;
		localSLRect.height = (paramFloat3 - 3.0F * 2.0F);
		this.frameView.setOverlayRect(localSLRect);
		this.overlayRect = localSLRect;
	}
	
	/**
	 * Clears selection and touch state whatever the argument.
	 */
	@Override
	public void reset(int paramInt)
	{
		resetState(true);
	}
	
	public void hideHighlight()
	{
		this.highlightFrame.removeFromParent();
	}
	
	public void setPage(int paramInt, float paramFloat)
	{
		setPageWithArrows(paramInt, paramFloat, 0);
	}
	
	/**
	 * Arrows and a horizontally centred label position apply only to more than one page. The label
	 * text is refreshed either way and stays empty for a single page.
	 */
	public void setPageWithArrows(int paramInt1, float paramFloat, int paramInt2)
	{
		this.scrollView.setPageCount(paramInt1);
		if (paramInt1 > 1)
		{
			setArrows(paramInt2);
			setLabelPosition(this.scale.x / 2.0F, paramFloat);
		}
		else
		{
			removeArrows();
		}
		updatePageLabel();
	}
	
	/**
	 * Replaces any earlier message; null or empty leaves none. The message is centred at the top
	 * in textColor, and frameView stays locked while a message is shown.
	 */
	public void setMessage(String paramString)
	{
		if (this.messageView != null)
		{
			SLFunc.consume(this.messageView);
			this.messageView = null;
		}
		if ((paramString != null) && (!paramString.equals("")))
		{
			this.messageView = new SLTextView(paramString, this.textColor);
			this.messageView.setAlignment(0);
			this.messageView.setPosition(this.scale.x / 2.0F, 0.0F);
			addChild(this.messageView);
			
			resetText();
		}
		this.frameView.setPaintMode(SLColor.argb(0, 0, 0, 192));
		this.frameView.setLocked(this.messageView != null);
	}
	
	/**
	 * The flag is stored, with a restyle, only on change. The argument is still pushed every time
	 * to CUIViewBase children, to the scroll view's items and to the arrow image frames (frame 1
	 * when true).
	 */
	@Override
	public void setActive(boolean paramBoolean)
	{
		if (paramBoolean != this.inactive)
		{
			this.inactive = paramBoolean;
			resetText();
		}
		SLView[] arrayOfSLView;
		int j;
		CUIViewBase localCUIViewBase;
		arrayOfSLView = snapshotChildren();
		for (j = 0; j < arrayOfSLView.length; j++)
		{
			localCUIViewBase = arrayOfSLView[j] instanceof CUIViewBase ? (CUIViewBase)arrayOfSLView[j] : null;
			if (localCUIViewBase != null) {
				localCUIViewBase.setActive(paramBoolean);
			}
		}
		arrayOfSLView = this.scrollView.snapshotChildren();
		for (j = 0; j < arrayOfSLView.length; j++)
		{
			localCUIViewBase = arrayOfSLView[j] instanceof CUIViewBase ? (CUIViewBase)arrayOfSLView[j] : null;
			if (localCUIViewBase != null) {
				localCUIViewBase.setActive(paramBoolean);
			}
		}
		String[] arrayOfString = new String[2];
		arrayOfString[0] = "left_arrow";
		arrayOfString[1] = "right_arrow";
		for (int i = 0; i < arrayOfString.length; i++)
		{
			SLView localSLView = findChildByName(arrayOfString[i]);
			SLImageView localSLImageView;
			if (localSLView != null)
			{
				localSLImageView = localSLView.snapshotChildren()[0] instanceof SLImageView ? (SLImageView)localSLView.snapshotChildren()[0] : null;
				if (localSLImageView != null) {
					localSLImageView.setFrame(paramBoolean ? 1 : 0);
				}
			}
		}
	}
	
	/**
	 * Rebuilds both arrows. Kinds 0 and 1 place images[1] boxes at the bottom, kind 2 places
	 * rotated images[2] below the panel, and any other kind places them above and below it. The
	 * names let isLeftArrowActive, isRightArrowActive and removeArrows find them.
	 */
	public void setArrows(int i)
	{
		removeArrows();
		
		String[] arrayOfString = {"left_arrow", "right_arrow"};
		for (int j = 0; j < arrayOfString.length; j++)
		{
			SLView localSLView = new SLView();
			float f1;
			float f3;
			float f2;
			float f4;
			switch (i) {
			case 0:
			case 1: 
				// Example: an arrow image 40 wide on a panel 200 wide gives f1 = 20, a 40x20 box
				// and f3 = 10. Kind 0 puts the boxes at x 10 and 150 around a 120-unit centre gap;
				// kind 1 puts them at x -10 and 170, hanging 10 past each side.
				f1 = images[1].getImageWidth() / 2;
				float f6 = f1 * 2.0F;
				f3 = (f6 - f1) / 2.0F;
				f2 = j == 0 ? -f3 : this.scale.x - f6 + f3;
				if (i == 0)
				{
					f4 = this.scale.x;
					localSLView.setPosition(j == 0 ? (f4 - 120.0F) / 2.0F - (f6 - f3) : (f4 + 120.0F) / 2.0F - f3, this.arrowOffsetY + (this.scale.y - f1));
				}
				else
				{
					localSLView.setPosition(f2, this.scale.y - f1);
				}
				localSLView.setScale(f6, f1);
				SLImageView localSLImageView1 = new SLImageView(images[1]);
				localSLImageView1.setFrameGrid(2, 1, 0);
				localSLImageView1.clearAlignment();
				// The left arrow is the same image mirrored.
				localSLImageView1.setStretch(j == 0 ? -1.0F : 1.0F, 1.0F);
				localSLImageView1.setPosition(f6 / 2.0F, f1 / 2.0F);
				localSLView.addChild(localSLImageView1);
				break;
			default: 
				f1 = images[2].getImageHeight();
				// For kind 2 the pair sits f1/2 + 15 left and right of the centre, 20 below the
				// panel.
				f3 = j == 0 ? -f1 / 2.0F - 15.0F : f1 / 2.0F + 15.0F;
				if (i == 2) {
					f3 += this.scale.x / 2.0F;
					f4 = this.scale.y;
					float f8 = 20.0F;
					f2 = f4 + f8;
				}
				else
				{
					// Other kinds: left_arrow ends 15 below the panel's bottom and right_arrow 15
					// above its top, both at the horizontal centre.
					float f9 = this.scale.y / 2.0F + 15.0F;
					if (j == 1) {
						f9 = -f9;
					}
					f3 = this.scale.x / 2.0F;
					f2 = this.scale.y / 2.0F + f9;
				}
				localSLView.setPosition(f3, f2);
				localSLView.setScale(35.0F, 50.0F);
				SLImageView localSLImageView2 = new SLImageView(images[2]);
				localSLImageView2.setFrameGrid(2, 1, 0);
				localSLImageView2.clearAlignment();
				localSLImageView2.setStretch(j == 0 ? -1.0F : 1.0F, 1.0F);
				localSLImageView2.setRotation(-90.0F);
				localSLView.addChild(localSLImageView2);
				localSLView.clearAlignment();
			}
			localSLView.setTouchable(true);
			localSLView.setName(arrayOfString[j]);
			localSLView.setZOrder(10);
			addChild(localSLView);
		}
	}
	
	public void removeArrows()
	{
		SLView localSLView = findChildByName("left_arrow");
		if ((localSLView != null) && 
			(localSLView != null)) {
			SLFunc.consume(localSLView);
		}
		localSLView = findChildByName("right_arrow");
		if ((localSLView != null) && 
			(localSLView != null)) {
			SLFunc.consume(localSLView);
		}
	}
	
	/**
	 * Moves the scroll view and refreshes the counter text; the index is passed on unchecked.
	 */
	public void scrollToPage(int paramInt)
	{
		this.scrollView.setPageIndex(paramInt);
		updatePageLabel();
	}
	
	/**
	 * Styles 1 and 2 share images[3]; any other value returns without changing anything.
	 */
	public void setFrameImage(int paramInt)
	{
		if (paramInt == 0) {
			this.frameImage = images[0];
		} else if (paramInt == 1) {
			this.frameImage = images[3];
		} else {
			if (paramInt != 2) {
				return;
			}
			this.frameImage = images[3];
		}
		this.frameView.setMode(this.frameImage, paramInt);
	}
	
	/**
	 * Whatever the argument, adds a new untouchable style-1 CUIView at z order -1, sized by
	 * updateOverlayLayout.
	 */
	public void addOverlay(int paramInt)
	{
		CUIView localCUIView = new CUIView();
		localCUIView.setFrameImage(1);
		localCUIView.setTouchable(false);
		localCUIView.setZOrder(-1);
		
		addChild(localCUIView);
		this.overlayView = localCUIView;
		
		updateOverlayLayout();
	}
	
	/**
	 * Registers a neighbour for updateClipRegions in the first free of five slots. When
	 * paramBoolean is true, this side also gets 0x100 and the neighbour links back with false,
	 * which stops the recursion, so only the initiating side builds clip rects. A view already
	 * linked isn't added twice, and a sixth distinct view is ignored.
	 */
	public void addChild(boolean paramBoolean, CUIView paramCUIView)
	{
		int k = -1;
		for (int j = 0; j < 5; j++) {
			if (this.linkedViews[j] == paramCUIView)
			{
				if (paramBoolean)
				{
					this.itemFlags[j] |= 256;
					paramCUIView.addChild(false, this);
				}
				return;
			}
		}
		for (int j = 0; j < 5; j++) {
			if ((this.linkedViews[j] == null) && (this.linkedViews[j] != paramCUIView))
			{
				k = j;
				break;
			}
		}
		if (k != -1)
		{
			this.linkedViews[k] = paramCUIView;
			this.itemFlags[k] = 0;
			if (paramBoolean)
			{
				this.itemFlags[k] |= 256;
				paramCUIView.addChild(false, this);
			}
		}
	}
	
	/**
	 * Edge bits already on the frame stay until updateClipRegions runs again.
	 */
	public void clearLinks()
	{
		for (int i = 0; i < 5; i++)
		{
			this.itemFlags[i] = 0;
			this.linkedViews[i] = null;
		}
	}
	
	/**
	 * Enables the scroll holder and returns the scroll view's addChild result.
	 */
	public boolean removeScrollItem(SLView paramSLView)
	{
		this.scrollHolder.enable();
		
		return this.scrollView.addChild(paramSLView);
	}
	
	public void setArrowOffset(float paramFloat)
	{
		this.arrowOffsetY = paramFloat;
	}
	
	public boolean isSelected()
	{
		return this.selected;
	}
	
	public CTextView getTextView()
	{
		return this.textView;
	}
	
	public void setTitle(String paramString)
	{
		this.textView.setText(paramString);
	}
	
	/**
	 * In auto-scroll modes, selects the panel and sets scrollPosition to 1, so in mode 2 the next
	 * drag completes the choice; in mode 0 it does nothing.
	 */
	public void beginScroll()
	{
		if (this.autoScroll)
		{
			setSelected(true);
			this.scrollPosition = 1;
			resetText();
		}
	}
	
	/**
	 * Replaces any running counter with a looping one of max 60, stepped in the argument's
	 * direction. In mode 2 it also rebuilds the shadow panel at this panel's size, for resetText
	 * to cross-fade.
	 */
	public void startFrameCtrl(float paramFloat)
	{
		if (this.frameCtrl != null)
		{
			SLFunc.consume(this.frameCtrl);
			this.frameCtrl = null;
		}
		this.frameCtrl = new SLFrameCtrl();
		this.frameCtrl.setSpeedAndStep(SLFunc.getFps().getStep());
		this.frameCtrl.setMax(60.0F);
		this.frameCtrl.setDirectionAndStep(paramFloat);
		this.frameCtrl.setLoop(true);
		this.frameCtrl.rewind();
		if (this.mode == 2)
		{
			if (this.shadowView != null)
			{
				SLFunc.consume(this.shadowView);
				this.shadowView = null;
			}
			CUIView localCUIView = new CUIView();
			localCUIView.setFrameImage(1);
			localCUIView.getFrameView().setPageIndex(2);
			localCUIView.setTouchable(false);
			localCUIView.setScale(this.scale.x, this.scale.y);
			this.frameView.addChild(localCUIView);
			this.shadowView = localCUIView;
		}
	}
	
	/**
	 * Moves the holder vertically and sets its height, keeping its x and width.
	 */
	public void setScrollPosition(float paramFloat1, float paramFloat2)
	{
		this.scrollHolder.setPosition(this.scrollHolder.getPosition().x, paramFloat1);
		this.scrollHolder.setScale(this.scrollHolder.getScale().x, paramFloat2);
	}
	
	public void setFrameVisible(boolean paramBoolean)
	{
		this.frameView.setEnabledFlag(paramBoolean);
	}
	
	public void setLabelPosition(float paramFloat1, float paramFloat2)
	{
		this.pageLabel.setPosition(paramFloat1, paramFloat2);
	}
	
	/**
	 * Hides or shows both frames; setFrameVisible touches only frameView.
	 */
	public void setFrameHidden(boolean paramBoolean)
	{
		this.frameView.setEnabledFlag(!paramBoolean);
		this.highlightFrame.setEnabledFlag(!paramBoolean);
	}
	
	@Override
	public boolean isDisabled()
	{
		return this.inactive;
	}
	
	/**
	 * Restyles only on change; deselecting also clears scrollPosition.
	 */
	public void setSelected(boolean paramBoolean)
	{
		boolean bool = this.selected;
		this.selected = paramBoolean;
		if (bool != paramBoolean)
		{
			resetText();
			if (!paramBoolean) {
				this.scrollPosition = 0;
			}
		}
	}
	
	public void setTextColor(int paramInt)
	{
		if (this.textColor != paramInt)
		{
			this.textColor = paramInt;
			resetText();
		}
	}
	
	public void setEnabled(boolean paramBoolean)
	{
		if (this.enabled != paramBoolean)
		{
			this.enabled = paramBoolean;
			resetText();
		}
	}
	
	/**
	 * Values other than 0, 1 and 2 are ignored. autoScroll and scrollStep are set on every call,
	 * but a restyle happens only when the mode changes.
	 */
	public void setScrollMode(int i)
	{
		switch (i) {
		case 0: 
			this.autoScroll = false;
			this.scrollStep = 1;
			break;
		case 1: 
			this.autoScroll = true;
			this.scrollStep = 2;
			break;
		case 2: 
			this.autoScroll = true;
			this.scrollStep = 1;
			break;
		default: 
			return;
		}
		if (this.mode != i)
		{
			this.mode = i;
			resetText();
		}
	}
	
	/**
	 * With false, only touch state resets: selection and the drag count are left alone, and there
	 * is no restyle.
	 */
	public void resetState(boolean paramBoolean)
	{
		if (paramBoolean)
		{
			this.scrollPosition = 0;
			this.selected = false;
		}
		super.resetTouch();
	}
	
	@Override
	public boolean isInteractable()
	{
		return this.frameCtrl == null ? true : this.frameCtrl.isFinished();
	}
	
	public void setHighlight(int paramInt)
	{
		if (paramInt != this.highlight)
		{
			this.highlight = paramInt;
			resetText();
		}
	}
	
	/**
	 * Without a counter, the panel can interact. With one, a false from init() triggers a restyle
	 * before the counter's finished state is returned.
	 */
	@Override
	public boolean canInteract()
	{
		boolean bool = false;
		if (this.frameCtrl == null) {
			bool = true;
		} else {
			if (!this.frameCtrl.init()) {
				resetText();
			}
			bool = isInteractable();
		}
		return bool;
	}
	
	/**
	 * Returns the panel to the defaults the constructor relies on: hidden, enabled, one empty
	 * page, the slot-0 frame, textColor back to its initial value, scroll mode 0, not dimmed, and
	 * contentView added back after processRemovals. It also drops arrows, message, highlight
	 * strip, overlay, links, counter and shadow.
	 */
	public void resetView()
	{
		setZOrder(0);
		setArrowOffset(0.0F);
		setVisible(false);
		setEnabled(true);
		removeArrows();
		if (this.messageView != null)
		{
			SLFunc.consume(this.messageView);
			this.messageView = null;
		}
		this.frameImage = images[0];
		this.frameView.reset(this.frameImage);
		this.highlightFrame.reset(this.frameImage);
		hideHighlight();
		removeOverlay();
		processRemovals();
		
		this.scrollView.processRemovals();
		this.scrollView.setTouchable(false);
		this.scrollView.setPageCount(1);
		this.scrollView.setPageIndex(0);
		this.scrollHolder.disable();
		updatePageLabel();
		
		this.textColor = -252647169;
		this.textView.setName("");
		this.textView.setLabelVisible(false);
		this.textView.setFontSize(11.0F);
		this.textView.clearAlignment();
		setHighlight(0);
		
		addChild(this.contentView);
		setFrameVisible(true);
		setScrollMode(0);
		setTouchable(true);
		setEnabledFlag(true);
		setFrameHidden(false);
		setActive(false);
		resetText();
		resetState(true);
		clearLinks();
		this.drawFlags.set(32);
		if (this.frameCtrl != null)
		{
			SLFunc.consume(this.frameCtrl);
			this.frameCtrl = null;
		}
		if (this.shadowView != null)
		{
			SLFunc.consume(this.shadowView);
			this.shadowView = null;
		}
	}
	
	/**
	 * Each base-class drag selects the panel and advances scrollPosition by scrollStep, then
	 * restyles. In mode 2 the first drag gives 1, so isDragged still reports false and the panel
	 * only highlights; the second gives 2 and lets the drag through. Mode 1 reaches 2 on the first
	 * drag.
	 */
	@Override
	public void onStateChanged()
	{
		if (super.isDragged())
		{
			setSelected(true);
			this.scrollPosition += this.scrollStep;
		}
		resetText();
	}
	
	@Override
	public boolean isDragged()
	{
		// Mode 0 always passes the base-class value through.
		return (this.autoScroll) && (this.scrollPosition < 2) ? false : super.isDragged();
	}
	
	public int getPageIndex()
	{
		return this.scrollView.getPageIndex();
	}
	
	public int getPageCount()
	{
		return this.scrollView.getPageCount();
	}
	
	/**
	 * For example, index 1 of 5 pages gives "2/5".
	 */
	public void updatePageLabel()
	{
		String str = "";
		int i = this.scrollView.getPageCount();
		int j = this.scrollView.getPageIndex() + 1;
		if (i > 1) {
			str = str + SLFunc.intToString(j);
			str = str + "/";
			str = str + SLFunc.intToString(i);
		}
		this.pageLabel.setText(str);
	}
	
	public CFrameView getFrameView()
	{
		return this.frameView;
	}
	
	/**
	 * Adds the draw positions of this panel and every parent up to the root.
	 */
	public SLVec2 getAbsolutePosition()
	{
		SLView localSLView = this;
		SLVec2 localSLVec2 = new SLVec2(getDrawPosition());
		while (localSLView.hasParent())
		{
			localSLView = localSLView.getParent();
			localSLVec2.add(localSLView.getDrawPosition());
		}
		return localSLVec2;
	}
	
	public int getMode()
	{
		return this.mode;
	}

	// ---- names the screens use for the calls above

	private SLBit drawFlags = new SLBit();
	/**
	 * Per-edge values written by setMargin.
	 */
	private float[] margins = new float[4];

	public void setPageCount(int count, float labelY, int arrowKind)
	{
		setPageWithArrows(count, labelY, arrowKind);
	}

	public void setPageRange(int count, float labelY)
	{
		setPage(count, labelY);
	}

	public void setPage(int index)
	{
		scrollToPage(index);
	}

	public int getPage()
	{
		return getPageIndex();
	}

	public void updatePager()
	{
		updatePageLabel();
	}

	public boolean isIncrementPressed()
	{
		return isRightArrowActive();
	}

	public boolean isDecrementPressed()
	{
		return isLeftArrowActive();
	}

	/** x is the bar's place across; the list keeps its own place and shows height of it. */
	public void setScrollBar(float x, float height)
	{
		// Keeps the holder's current top and changes only its height.
		setScrollPosition(this.scrollHolder.getPosition().y, height);
	}

	public void setScrollOffset(float offset)
	{
		setArrowOffset(offset);
	}

	public void setContentSize(float width, float height)
	{
		// A later setScale overwrites this with the panel size.
		this.scrollView.setPageSize(width, height);
	}

	public void insertChild(SLView view)
	{
		removeScrollItem(view);
	}

	public void addItem(SLView view)
	{
		removeScrollItem(view);
	}

	public void link(boolean both, CUIView view)
	{
		addChild(both, view);
	}

	public void applyLinks()
	{
		updateClipRegions();
	}

	public void refreshLayout()
	{
		updateClipRegions();
	}

	public void updateLayout()
	{
		updateClipRegions();
	}

	public void setDimmed(boolean dimmed)
	{
		// True sets the inactive flag, which greys and dims the panel.
		setActive(dimmed);
	}

	public void setInteractive(boolean interactive)
	{
		setTouchable(interactive);
	}

	public void setPriority(int priority)
	{
		setZOrder(priority);
	}

	/** The view's frame: its position and size. */
	public SLRect getFrame()
	{
		// Position is in parent coordinates, not absolute; width and height come from the scale.
		SLVec2 p = getPosition(), s = getScale();
		SLRect r = new SLRect(p.x, p.y, p.x + s.x, p.y + s.y);
		r.x = p.x; r.y = p.y; r.width = s.x; r.height = s.y;
		return r;
	}

	public CTextView getLabel()
	{
		return getTextView();
	}

	public void setLabel(String text)
	{
		setTitle(text);
	}

	public void setTextAlign(int alignment)
	{
		this.textView.setAlignment(alignment);
	}

	public void setFrameStyle(int style)
	{
		setFrameImage(style);
	}

	public void setStyle(int style)
	{
		setFrameImage(style);
	}

	public void setFrameColor(int color)
	{
		setTextColor(color);
	}

	/** A control's arrows in setArrows's style: 3, a dial's pair above and below it. */
	public void setIconType(int type)
	{
		setArrows(type);
	}

	public void setTouchMode(int mode)
	{
		setScrollMode(mode);
	}

	public void setDrawKind(int kind)
	{
		setScrollMode(kind);
	}

	public int getDrawKind()
	{
		return getMode();
	}

	public void setMargin(int edge)
	{
		setMargin(edge, 0.0F, 0);
	}

	/** Inner margin per edge (0 left, 1 top, 2 right, 3 bottom). */
	public void setMargin(int edge, float size, int unused)
	{
		// edge & 3 keeps any int in range, so 4 maps to edge 0 and -1 to edge 3.
		this.margins[edge & 3] = size;
	}

	public void setClip(boolean clip)
	{
		// Changes only visibility.
		setVisible(clip);
	}

	public void setAlpha(float alpha)
	{
		// For example, 0.5 becomes 127 by truncation before the int overload runs.
		setAlpha((int) (alpha * 255.0F));
	}

	public void setNeedsRefresh(boolean clearSelection)
	{
		resetState(clearSelection);
	}

	public void refresh()
	{
		// Advances the selection count only if the base class reports a drag, then restyles.
		onStateChanged();
	}

	public boolean isTouchStarted()
	{
		return isTouchPressed();
	}

	public boolean isFocusable()
	{
		return isInteractable();
	}

	// ---- the battle's names

	public void setLayer(int layer)
	{
		setZOrder(layer);
	}

	public void removeAllChildren()
	{
		processRemovals();
	}

	public void scrollTo(int count, float labelY)
	{
		setPage(count, labelY);
	}

	public void scrollTo(int count, float labelY, int arrowKind)
	{
		setPageWithArrows(count, labelY, arrowKind);
	}

	public void setFrame(int count, float labelY, int arrowKind)
	{
		setPageWithArrows(count, labelY, arrowKind);
	}

	public void setScrollIndex(int index)
	{
		scrollToPage(index);
	}

	public int getScrollIndex()
	{
		return getPageIndex();
	}

	public boolean isScrollUp()
	{
		return isLeftArrowActive();
	}

	public boolean isScrollDown()
	{
		return isRightArrowActive();
	}

	public void resetAlpha()
	{
		setAlpha(255);
	}

	public void beginLayout()
	{
		clearLinks();
	}

	public void layoutWith(boolean both, CUIView view)
	{
		addChild(both, view);
	}

	public void endLayout()
	{
		updateClipRegions();
	}

	public void setClipToBounds(boolean clip)
	{
		setVisible(clip);
	}

	public void redraw()
	{
		onStateChanged();
	}

	public void open()
	{
		show();
	}

	public void setHidden(boolean hidden)
	{
		if (hidden) hide(); else show();
	}

	public void addControl(SLView view)
	{
		removeScrollItem(view);
	}

	public void setFocus(int index)
	{
		setHighlight(index);
	}

	public void lock()
	{
		setTouchable(false);
	}

	public void unlock()
	{
		setTouchable(true);
	}

	public void setHighlighted(boolean highlighted)
	{
		// True shows highlight page 1, false page 0.
		setHighlight(highlighted ? 1 : 0);
	}

	public void resetScroll()
	{
		scrollToPage(0);
	}

	/** The first tap on a two-tap entry highlights it (selected); the battle lists show it. */
	public boolean isTapped()
	{
		return isSelected();
	}

	/** The tap that chooses it: a second tap in scroll mode 2 (a first one in mode 0 or 1). */
	public boolean isFocused()
	{
		return isDragged();
	}
}
