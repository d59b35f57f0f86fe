/*
 * A menu panel view built from a skinned frame, a centred text label, a clipped paged scroll area
 * and a page-number label, all held under one root child. Setters for selection, press, enabled
 * state, text colour, cursor colour and paging mode update a field and call refresh when the value
 * changes; refresh turns that state into frame states, colours, opacities and text colours. While
 * a frame controller from startFrame runs, canDraw calls refresh on each tick, which produces the
 * pulsing and cross-fade effects. Linked neighbour panels feed computeClipRects, which turns
 * shared borders into edge bits and clip rects on the frame. The constructor and resetView read
 * images[0] and layoutArrows reads images[1] and images[2], so those slots are filled through
 * setImage first.
 */
package com.valvirio.android_googleplay.dq3_gp;

class CUIView extends CUIViewBase {
	/**
	 * Shared skin table indexed 0 to 3; slot 0 is the default frame skin, 1 and 2 are arrow skins,
	 * and 3 serves image modes 1 and 2. Any other index throws ArrayIndexOutOfBoundsException.
	 */
	private static SLImage[] images = new SLImage[4];

	public static void setImage(int imgId, SLImage img) {
		images[imgId] = img;
	}

	private CTextView textView = null;
	private SLView root = null;
	private SLView scrollArea = null;
	private CFrameView frame = null;
	/**
	 * Edge bits gathered by showCursor. computeClipRects ORs them into the frame edges, and they
	 * are cleared only by stopCursor.
	 */
	private CFrameView cursorFrame = null;
	private int cursorFlags = 0;
	private SLImage image = null;

	/**
	 * The last rect built by showCursor. computeClipRects reapplies it to the frame while
	 * cursorFrame is attached.
	 */
	private SLRect cursorClipRect;

	private SLTextView subTextView = null;

	private SLScrollView scrollView = null;

	private SLTextView pageLabel = null;
	/**
	 * Inset child view made by createOverlay; extraView is the second frame view that startFrame
	 * adds in mode 2 and that refresh fades opposite to the main frame.
	 */
	private CUIView overlay = null;
	private CUIView extraView = null;

	private boolean pressed = false;
	/**
	 * Set by setPagingMode. dragAmount grows by pageStep per layout change while the base reports
	 * cancelled, and isCancelled holds the cancel back until it reaches 2.
	 */
	private boolean paging = false;
	private int mode = 0;
	private int pageStep = 1;
	private int dragAmount = 0;
	private boolean enabled = true;
	private boolean selected = false;

	private int cursorMode = 0;
	private int textColor = 0;

	private float arrowOffset = 0.0f;

	/**
	 * Up to five linked neighbours with per-slot flags; bit 0x100 marks a vertical link, which
	 * also produces clip rects.
	 */
	private int[] itemFlags = new int[5];
	private CUIView[] linkedViews = new CUIView[5];

	private SLFrameCtrl frameCtrl = null;

	public CUIView() {
		image = images[0];
		textView = new CTextView("", (int) 0xf0f0e8ff);
		frame = new CFrameView(image);
		cursorFrame = new CFrameView(image);
		cursorFrame.setRemoved(false);

		// The scroll area starts at x=3 and setSize makes it 6 narrower, so clipping trims 3 on
		// each side; the scroll view is shifted by -3 so that its pages still start at this view's
		// left edge.
		final SLVec2 size = new SLVec2(50.0f, 50.0f);
		scrollArea = new SLView(3.0f, 0.0f, size.x, size.y);
		scrollArea.setClipping(true);

		scrollView = new SLScrollView(0.0f, 0.0f, size.x, size.y, 1);
		scrollView.setPosition(-3.0f, 0.0f);
		scrollView.setName("scroll");
		scrollArea.addChild(scrollView);

		pageLabel = new SLTextView("", (int) 0xf0f0e8ff);
		pageLabel.setAlignment(1);
		pageLabel.setTextSize(11.0f);

		root = new SLView();
		root.setRemoved(false);
		root.addChild(frame);
		root.addChild(textView);
		root.addChild(scrollArea);
		root.addChild(pageLabel);

		setSize(size.x, size.y);
		// resetView is what attaches root and applies the default state, so construction ends with
		// it.
		resetView();
	}

	/**
	 * Insets the overlay by 3 on every side, so a 100x40 panel gives the overlay position (3,3)
	 * and size 94x34.
	 */
	private void layoutOverlay() {
		if (overlay != null) {
			overlay.setPosition(3.0f, 3.0f);
			overlay.setSize(this.size.x - (3.0f * 2.0f), this.size.y
					- (3.0f * 2.0f));
		}
	}

	private void refresh() {
		// A frame of type 0 takes its state from selection or cursorMode and pulses its colour;
		// other frame types take their state from the paging mode and cross-fade with extraView.
		final boolean lockedState = (frame.getType() == 0);

		if ((enabled) && (isDragged()) && (isTouchActive())) {
			frame.setColor((int) 0x808080c0, true);
		} else if (selected) {
			frame.setColor(0x00000080, false);
		} else {
			frame.setColor(0x00000080, false);
		}

		int color;

		if (selected) {
			color = (int) 0x989890ff;
			textView.setFontId(color);
			if (subTextView != null) {
				subTextView.setFontId(color);
			}

			if (pageLabel != null) {
				pageLabel.setFontId(color);
			}
		} else {
			// A press while paging turns the text green; in non-locked frames mode 2 switches the
			// frame to state 1, and other modes highlight the frame and use yellow text.
			if (isPressed() && paging) {
				color = 0x40ff40ff;

				if (!lockedState) {
					color = textColor;

					if (mode == 2) {
						frame.setState(1);
					} else {
						frame.setState(0);
						frame.setColor((int) 0x808080c0, true);

						// Yellow color
						color = SLColor.rgb(255, 192, 0);
					}
				}

				textView.setFontId(color);
				if (subTextView != null) {
					subTextView.setFontId(color);
				}
				if (pageLabel != null) {
					pageLabel.setFontId(color);
				}
			} else {
				color = textColor;

				textView.setFontId(color);
				if (subTextView != null) {
					subTextView.setFontId(color);
				}
				if (pageLabel != null) {
					pageLabel.setFontId((int) 0xf0f0e8ff);
				}

				if (!lockedState) {
					if (mode == 2) {
						frame.setState(2);
					} else {
						frame.setState(0);
					}
				}
			}
		}

		if (lockedState) {
			if (selected) {
				frame.setState(1);
				this.cursorFrame.setState(1);
			} else {
				frame.setState(cursorMode);
				this.cursorFrame.setState(cursorMode);
			}

			if (frameCtrl != null) {
				// Triangle wave driving the pulse: the frame fraction times 2 lies in [0,2), is
				// folded back into [0,1] and then mapped to [0.5,1]. For example, frame 45 of 60
				// gives 1.5, which folds to 0.5 and maps to 0.75.
				float t = frameCtrl.getFrame() / frameCtrl.getFrameCount() * 2.0f;

				if (t > 1.0f) {
					t = 2.0f - t;
				}
				t = 0.5f + t * 0.5f;

				final SLColor c1 = new SLColor();
				final SLColor c2 = new SLColor();

				c1.setPacked(0x00000080);
				c2.setPacked((int) 0x808080c0);

				// Each channel is interpolated linearly from the base colour toward the highlight
				// colour by t.
				int r = (int) (c1.red + (c2.red - c1.red) * t);
				int g = (int) (c1.green + (c2.green - c1.green) * t);
				int b = (int) (c1.blue + (c2.blue - c1.blue) * t);
				int a = (int) (c1.alpha + (c2.alpha - c1.alpha) * t);

				c1.setRgba(r, g, b, a);

				frame.setColor(c1.packed, false);
			}
		} else {
			if (selected) {
				frame.setState(0);
				frame.setOpacity(0xc0);

				if (extraView != null) {
					extraView.getFrame().setOpacity(0x00);
				}
			} else {
				frame.setOpacity(0xff);

				if (extraView != null) {
					extraView.getFrame().setStyle(frame.getStyle());

					if ((frameCtrl != null) && isPressed() && paging) {
						// Wave with period 2.6 that starts at 1.3, wraps at 2.6, folds at 1.3 and
						// is clamped to 1. At frame 0, t=1.3 gives rad=1, so extraView opacity is
						// 0 and the frame is at 255. At the half-period, t wraps to 0, so
						// extraView is at 255 and the frame at 0.
						float t = (frameCtrl.getFrame() * (1.3f * 2.0f))
								/ frameCtrl.getFrameCount() + 1.3f;

						if (t >= 1.3f * 2.0f) {
							t -= 1.3f * 2.0f;
						}
						if (t > 1.3f) {
							t = 1.3f * 2.0f - t;
						}

						float rad = (t > (1.0f)) ? 1.0f : t;
						float rad1 = SLMath.sinDeg(rad * 90.0f);
						float rad2 = 1.0f - rad1;

						int frameColor = (int) ((1.0f - rad1 * rad1) * 255.0f);

						extraView.getFrame().setOpacity(frameColor);
						frame.setOpacity((int) ((1.0f - rad2 * rad2) * 255.0f));
					} else {
						extraView.getFrame().setOpacity(0x00);
					}
				}
			}
		}

		// With an overlay, the frame itself is made transparent and the overlay's frame carries
		// the touch-highlight flag.
		if (overlay != null) {
			frame.setColor((int) 0x00000000, false);

			if ((isDragged()) && (isTouchActive())) {
				overlay.getFrame().setColor((int) 0x00000000, true);
			} else {
				overlay.getFrame().setColor((int) 0x00000000, false);
			}
		}
	}

	public static SLImage getImage(int imgId) {
		return images[imgId];
	}

	public void clearLinks() {
		for (int i = 0; i < 5; i++) {
			itemFlags[i] = 0;
			linkedViews[i] = null;
		}
	}

	/**
	 * Adds up the positions along the parent chain, which assumes that each position is relative
	 * to its parent.
	 */
	public SLVec2 getScreenPosition() {
		SLVec2 result;
		SLView node = this;

		result = new SLVec2(getPosition());

		while (node.hasParent()) {
			node = node.getParent();

			result.add(node.getPosition());
		}

		return result;
	}

	/**
	 * For each enabled, attached linked view, sx/sy and szx/szy are the start and extent of the
	 * overlap of the two screen rects. An extent from 0 to 3 on one axis means the panels share a
	 * border; a span of the full side sets bits 0x1 to 0x8 (vertical links) or paired corner bits
	 * (other links), and a partial span sets one corner bit from 0x100 to 0x800.
	 */
	public void computeClipRects() {
		SLRect dst;
		int total = 0;
		int rectCount = 0;

		frame.clearClipRects();
		for (int it = 0; it < 5; it++) {
			if (linkedViews[it] != null) {
				if (linkedViews[it].isEnabled()
						&& (linkedViews[it].hasParent())) {
					final CUIView item = linkedViews[it];
					SLVec2 ipos = item.getScreenPosition();
					SLVec2 isize = item.getSize();
					SLVec2 pos = getScreenPosition();
					float sy = SLMath.maxFloat(pos.y, ipos.y);
					float szy = SLMath.minFloat(pos.y + size.y, ipos.y
							+ isize.y)
							- sy;
					float sx = SLMath.maxFloat(pos.x, ipos.x);
					float szx = SLMath.minFloat(pos.x + size.x, ipos.x
							+ isize.x)
							- sx;
					boolean vsplit = (itemFlags[it] & 0x100) != 0;

					// Example: this panel at (0,0) sized 100x40 and a neighbour at (97,0) give
					// sx=97 and szx=3. The full height sets 0x8, sx stays 97 and sy nets to 0, so
					// the rect is left 97, top 0, with width 3 in right and height 40 in bottom.
					if (vsplit) {
						if ((szx >= 0.0f) && (szx <= 3)) {
							if (szy > 0.0f) {
								if (szy >= size.y) {
									szy = size.y + 6;
									sy -= 3;
									if (pos.x < ipos.x) {
										total |= 0x8;
									} else {
										total |= 0x4;
									}
								} else {
									if (pos.y < ipos.y) {
										if (pos.y + size.y <= ipos.y
												+ isize.y) {
											if (pos.x < ipos.x) {
												total |= 0x400;
											} else {
												total |= 0x800;
											}
										}
									} else {
										if (pos.x < ipos.x) {
											total |= 0x200;
										} else {
											total |= 0x100;
										}
									}
								}

								if (pos.x < ipos.x) {
									sx = size.x - szx;
								} else {
									sx = 0.0f;
								}
							}
							sy = sy - pos.y + 3;
							szy -= 6;
						} else {
							if ((szy >= 0.0f) && (szy <= 3)) {
								if (szx > 0.0f) {
									if (szx >= size.x) {
										szx = size.x + 6;
										sx -= 3;
										if (pos.y < ipos.y) {
											total |= 0x2;
										} else {
											total |= 0x1;
										}
									} else {
										if (pos.x < ipos.x) {
											if (pos.x + size.x <= ipos.x
													+ isize.x) {
												if (pos.y < ipos.y) {
													total |= 0x400;
												} else {
													total |= 0x200;
												}
											}
										} else {
											if (pos.y < ipos.y) {
												total |= 0x800;
											} else {
												total |= 0x100;
											}
										}
									}

									if (pos.y < ipos.y) {
										sy = size.y - szy;
									} else {
										sy = 0.0f;
									}
								}
								sx = sx - pos.x + 3;
								szx -= 6;
							}
						}

						if ((szy >= 0.0f) && (szx >= 0.0f)) {
							dst = new SLRect();

							dst.left = sx;
							dst.top = sy;
							dst.bottom = szy;
							dst.right = szx;

							frame.setClipRect(rectCount, dst);
							rectCount++;
						}
					} else {
						if ((szx >= 0.0f) && (szx <= 3)) {
							if (szy > 0.0f) {
								if (szy >= size.y) {
									if (pos.x < ipos.x) {
										total |= 0x600;
									} else {
										total |= 0x900;
									}
								} else {
									if (pos.y < ipos.y) {
										if (pos.y + size.y <= ipos.y
												+ isize.y) {
											if (pos.x < ipos.x) {
												total |= 0x400;
											} else {
												total |= 0x800;
											}
										}
									} else {
										if (pos.x < ipos.x) {
											total |= 0x200;
										} else {
											total |= 0x100;
										}
									}
								}
							}
						} else {
							if ((szy >= 0.0f) && (szy <= 3) && (szx > 0.0f)) {
								if (szx >= size.x) {
									if (pos.y < ipos.y) {
										total |= 0xc00;
									} else {
										total |= 0x300;
									}
								} else {
									if (pos.x < ipos.x) {
										if (pos.x + size.x <= ipos.x
												+ isize.x) {
											if (pos.y < ipos.y) {
												total |= 0x400;
											} else {
												total |= 0x200;
											}
										}
									} else {
										if (pos.y < ipos.y) {
											total |= 0x800;
										} else {
											total |= 0x100;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Cursor edge bits and the cursor rect are merged only while the cursor frame is attached.
		if (cursorFrame.hasParent()) {
			total |= cursorFlags;
			frame.setCursorRect(cursorClipRect);
		}

		// Edges are only added here; stopCursor is what clears them.
		if (total != 0) {
			frame.setEdges(total, true);
		}
	}

	/**
	 * Moves the animation back to frame 0 and refreshes, so colours and opacities settle at their
	 * rest values before the controller and extraView are released.
	 */
	public void release() {
		if (frameCtrl != null) {
			frameCtrl.setFrame(0.0f);
			refresh();
			if (frameCtrl != null) {
				SLFunc.release(frameCtrl);
				frameCtrl = null;
			}

			if (extraView != null) {
				SLFunc.release(extraView);
				extraView = null;
			}
		}
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	public void removeOverlay() {
		if (overlay != null) {
			SLFunc.release(overlay);
			overlay = null;
		}
	}

	/**
	 * With no animation the view counts as drawable; otherwise it follows the controller's
	 * finished state.
	 */
	@Override
	public boolean isDrawable() {
		return (frameCtrl == null) ? true : frameCtrl.isFinished();
	}

	/**
	 * Refreshes on every call while the controller is not paused, which applies the pulse and
	 * cross-fade for the current frame.
	 */
	@Override
	public boolean canDraw() {
		if (frameCtrl == null) {
			return true;
		}
		if (!frameCtrl.isPaused()) {
			refresh();
		}

		return isDrawable();
	}

	/**
	 * Restores defaults: arrows, sub-text and overlay are released before flushChildren empties
	 * this view, and root is added back afterwards.
	 */
	public void resetView() {
		setZOrder(0);

		setScrollOffset(0.0f);

		setClipping(false);
		setEnabled(true);
		clearArrows();

		if (subTextView != null) {
			SLFunc.release(subTextView);
			subTextView = null;
		}

		image = images[0];

		frame.setImage(image);
		cursorFrame.setImage(image);

		resetCursor();
		removeOverlay();

		flushChildren();

		scrollView.flushChildren();
		scrollView.setTouchEnabled(false);
		scrollView.setPageCount(1);
		scrollView.scrollToPage(0);

		scrollArea.hide();

		updatePageLabel();

		textColor = (int) 0xf0f0e8ff;

		textView.setName("");
		textView.setShadowVisible(false);
		textView.setTextSize(11.0f);
		textView.resetAlign();
		setCursorColor(0);

		addChild(root);

		setFrameVisible(true);
		setPagingMode(0);
		setTouchEnabled(true);

		setVisible(true);
		setCursorVisible(false);
		setSelected(false);
		refresh();
		resetState(true);
		clearLinks();

		flags.addBits(32);

		if (frameCtrl != null) {
			SLFunc.release(frameCtrl);
			frameCtrl = null;
		}

		if (extraView != null) {
			SLFunc.release(extraView);
			extraView = null;
		}
	}

	public CFrameView getFrame() {
		return frame;
	}

	/**
	 * Reads the base cancelled state directly, skipping the paging hold in isCancelled.
	 */
	public boolean isActiveBase() {
		return super.isCancelled();
	}

	@Override
	public void setAlpha(float alpha) {
		// The value is used as the text size.
		textView.setTextSize(alpha);
	}

	/**
	 * The scroll area loses 6 in width to keep the 3-wide side borders, and the text is centred.
	 */
	@Override
	public void setSize(float x, float y) {
		super.setSize(x, y);

		frame.setSize(x, y);
		scrollArea.setSize(x - 6.0f, y);
		scrollView.setPageSize(x, y);
		textView.setPosition(x / 2.0f, y / 2.0f);
		layoutOverlay();
	}

	/**
	 * x and szx run along the vertical axis: the cursor frame is placed at (-y, x) and sized (y,
	 * szx), and x+szx is tested against size.y. Each requested side extends the cursor by margin.
	 * For example, x=10, szx=20 and margin=4 with drawLeft only give x=6, szx=24, edge flags 13,
	 * and a rect with top 9 and height 18.
	 */
	public void showCursor(float x, float y, float szx, float margin,
			boolean drawLeft, boolean drawRight) {
		if (!cursorFrame.hasParent()) {
			cursorFrame.setTouchEnabled(false);
			cursorFrame.setColor(0, false);
			root.addChild(cursorFrame);
		}

		cursorFrame.clearClipRects();

		int vertFlags = 12;

		if (drawRight) {
			szx += margin;
			vertFlags = 14;
			if ((x + szx) >= size.y) {
				cursorFlags |= 0x800;
			}
		}
		if (drawLeft) {
			szx += margin;
			x -= margin;
			vertFlags |= 1;
			if (x <= 0.0f) {
				cursorFlags |= 0x100;
			}
		}

		cursorFrame.setEdges(vertFlags, true);
		frame.setEdges(cursorFlags, true);
		cursorFrame.setPosition(-y, x);
		cursorFrame.setSize(y, szx);

		SLRect rect = new SLRect();

		rect.left = 0.0f;
		rect.top = (x) + 3;
		rect.right = 4.0f;
		rect.bottom = (szx - (3.0f * 2.0f));
		frame.setCursorRect(rect);
		cursorClipRect = rect;
	}

	public void setPage(int page, float y) {
		setPageWithOffset(page, y, 0);
	}

	/**
	 * Arrows and the label position are set only when there is more than one page.
	 */
	public void setPageWithOffset(int page, float y, int arrowMode) {
		scrollView.setPageCount(page);

		if (page > 1) {
			layoutArrows(arrowMode);
			setLabelPos(size.x / 2.0f, y);
		} else {
			clearArrows();
		}

		updatePageLabel();
	}

	/**
	 * CUIViewBase children receive the id of the view passed in, other children have their touch
	 * state reset, and that view itself is skipped, both among direct children and in the scroll
	 * content.
	 */
	public void propagateId(CUIViewBase root) {
		int id = root.getId();
		SLView[] childs = buildChildArray();

		for (int it = 0; it < childs.length; it++) {
			if (childs[it] != root) {
				CUIViewBase view = null;

				if (childs[it] instanceof CUIViewBase) {
					view = (CUIViewBase) (childs[it]);
				}

				if (view != null) {
					view.setId(id);
				} else {
					childs[it].resetTouchState();
				}
			}
		}

		childs = scrollView.buildChildArray();
		for (int it = 0; it < childs.length; it++) {
			if (childs[it] != root) {
				CUIViewBase view = null;

				if (childs[it] instanceof CUIViewBase) {
					view = (CUIViewBase) (childs[it]);
				}

				if (view != null) {
					view.setId(id);
				} else {
					childs[it].resetTouchState();
				}
			}
		}
	}

	/**
	 * refresh runs only on a change, but selection is still pushed to child views and the arrow
	 * images on every call.
	 */
	@Override
	public void setSelected(boolean state) {
		if (state != selected) {
			selected = state;
			refresh();
		}

		SLView[] childs = buildChildArray();
		for (int it = 0; it < childs.length; it++) {
			CUIViewBase view = null;

			if (childs[it] instanceof CUIViewBase) {
				view = (CUIViewBase) (childs[it]);
			}

			if (view != null) {
				view.setSelected(state);
			}
		}

		childs = scrollView.buildChildArray();
		for (int it = 0; it < childs.length; it++) {
			CUIViewBase view = null;

			if (childs[it] instanceof CUIViewBase) {
				view = (CUIViewBase) (childs[it]);
			}

			if (view != null) {
				view.setSelected(state);
			}
		}

		String[] arrowNames = { "left_arrow", "right_arrow" };

		for (int it = 0; it < arrowNames.length; it++) {
			SLView arrow = findChildByName(arrowNames[it]);

			if (arrow != null) {
				SLImageView imgView = null;

				// Arrow containers from layoutArrows hold the image view as their first child;
				// frame 1 is shown while selected.
				if (arrow.buildChildArray()[0] instanceof SLImageView) {
					imgView = (SLImageView) (arrow.buildChildArray()[0]);
				}
				if (imgView != null) {
					imgView.setFrame(state ? 1 : 0);
				}
			}
		}
	}

	/**
	 * Fills the first empty slot among five, and a sixth link is ignored. The same child can
	 * occupy two slots. A vertical link also links back with vertical false, so the reverse slot
	 * has no 0x100 flag and the recursion stops after one step.
	 */
	public void linkView(boolean vertical, CUIView child) {
		int it = 0;

		while (it < 5) {
			if ((linkedViews[it] != null) || (linkedViews[it] == child)) {
				it++;
			} else {
				break;
			}
		}
		// No free slot left
		if (it >= 5) {
			it = -1;
		}

		if (it != -1) {
			linkedViews[it] = child;
			itemFlags[it] = 0;

			if (vertical) {
				itemFlags[it] |= 0x100;

				child.linkView(false, this);
			}
		}
	}

	public boolean addScrollChild(SLView view) {
		// resetView hides the scroll area, so adding content shows it again.
		this.scrollArea.show();
		return scrollView.addChild(view);
	}

	public void setScrollOffset(float offset) {
		arrowOffset = offset;
	}

	@Override
	public void setId(int id) {
		// The id is not stored; the call only clears press and touch state, which is how
		// propagateId resets nested panels.
		resetState(true);
	}

	/**
	 * Replaces any running controller with a looping one at 60 fps, scaled by the global frame
	 * scale. Only mode 2 gets an extraView in state 2, sized to this panel inside the frame, for
	 * refresh to cross-fade.
	 */
	public void startFrame(float rate) {
		if (frameCtrl != null) {
			SLFunc.release(frameCtrl);
			frameCtrl = null;
		}

		frameCtrl = new SLFrameCtrl();
		frameCtrl.setSpeed(SLFunc.getFps().getFrameScale());
		frameCtrl.setFps(60.0f);
		frameCtrl.setRate(rate);
		frameCtrl.setLoop(true);
		frameCtrl.start();

		if (mode == 2) {
			if (extraView != null) {
				SLFunc.dispose(extraView);
				extraView = null;
			}
			CUIView view = new CUIView();

			view.setImageMode(1);
			view.getFrame().setState(2);
			view.setTouchEnabled(false);
			view.setSize(size.x, size.y);
			frame.addChild(view);
			extraView = view;
		}
	}

	public void setLabelPos(float x, float y) {
		pageLabel.setPosition(x, y);
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public void setTitle(String text) {
		setText(text);
	}

	public void setFrameVisible(boolean visible) {
		frame.setVisible(visible);
	}

	public SLView findView(String name) {
		SLView result = findChildByName(name);

		return (result == null) ? scrollView.findChildByName(name) : result;
	}

	public void setCursorVisible(boolean visible) {
		// Passing true hides both the frame and the cursor frame.
		frame.setVisible(!visible);
		cursorFrame.setVisible(!visible);
	}

	public void setPressed(boolean isPressed) {
		boolean pressed = this.pressed;
		this.pressed = isPressed;
		if (pressed != isPressed) {
			refresh();

			// dragAmount is cleared only when the press actually ends.
			if (!isPressed) {
				dragAmount = 0;
			}
		}
	}

	public void setTextColor(int color) {
		if (textColor != color) {
			textColor = color;
			refresh();
		}
	}

	public void setEnabled(boolean isEnabled) {
		if (enabled != isEnabled) {
			enabled = isEnabled;
			refresh();
		}
	}

	public void setCursorColor(int color) {
		if (color != cursorMode) {
			cursorMode = color;
			refresh();
		}
	}

	/**
	 * In mode 1 each layout change adds 2 to dragAmount; modes 0 and 2 add 1. Unknown modes change
	 * nothing.
	 */
	public void setPagingMode(int mode) {
		switch (mode) {
		case 0:
			paging = false;
			pageStep = 1;
			break;
		case 1:
			paging = true;
			pageStep = 2;
			break;
		case 2:
			paging = true;
			pageStep = 1;
			break;
		default:
			return;
		}
		if (this.mode != mode) {
			this.mode = mode;
			refresh();
		}
	}

	public void resetState(boolean sync) {
		if (sync) {
			dragAmount = 0;
			pressed = false;
		}
		super.resetTouchState();
	}

	/**
	 * While the base reports cancelled, each layout change marks the panel pressed and advances
	 * dragAmount.
	 */
	@Override
	public void onLayoutChanged() {
		if (super.isCancelled()) {
			setPressed(true);
			dragAmount += pageStep;
		}
		refresh();
	}

	/**
	 * Modes 0 and 1 use skin 1 along the bottom edge, mode 2 places skin 2 below the panel, and
	 * other modes place both arrows at the centre, 15 above the top and 15 below the bottom.
	 * Example for mode 0 with a skin height of 40 and width 200: shiftH=20, shiftW=40 and
	 * offset=10 put the left arrow at x=10 and the right arrow at x=150.
	 */
	public void layoutArrows(int mode) {
		SLImageView arrow;
		SLView parent;
		float margin;
		float posX;

		clearArrows();

		String[] arrowNames = { "left_arrow", "right_arrow" };
		for (int it = 0; it < arrowNames.length; it++) {
			parent = new SLView();
			switch (mode) {
			case 0:
			case 1:
				float shiftH = images[1].getHeight() / 2;
				float shiftW = 2 * shiftH;
				float offset = (shiftW - shiftH) / 2.0f;

				margin = it == 0 ? -offset : (size.x - shiftW + offset);
				if (mode == 0) {
					parent.setPosition(
							(it == 0 ? (size.x - 120.0f) / 2.0f
									- (shiftW - offset) : (size.x + 120.0f) / 2.0f
									- offset), arrowOffset + (size.y - shiftH));
				} else {
					parent.setPosition(margin, size.y - shiftH);
				}
				parent.setSize(shiftW, shiftH);

				arrow = new SLImageView(images[1]);
				arrow.setGrid(2, 1, 0);
				arrow.resetAlign();
				// A scale of -1 mirrors the left arrow, so one skin serves both directions.
				arrow.setScale((it == 0) ? -1.0f : +1.0f, 1.0f);
				arrow.setPosition(shiftW / 2.0f, shiftH / 2.0f);
				parent.addChild(arrow);
				break;
			default:
				posX = (it == 0 ? (-images[2].getWidth() / 2.0f - 15.0f)
						: (images[2].getWidth() / 2.0f + 15.0f));
				posX += size.x / 2.0f;
				if (mode == 2) {
					parent.setPosition(posX, size.y + 20.0f);
				} else {
					parent.setPosition((size.x / 2.0f), (it == 1 ? (-(15.0f + (size.y / 2.0f)))
							: +(15.0f + (size.y / 2.0f))) + (size.y / 2.0f));
				}
				parent.setSize(35.0f, 50.0f);

				arrow = new SLImageView(images[2]);
				arrow.setGrid(2, 1, 0);
				arrow.resetAlign();
				arrow.setScale((it == 0) ? -1.0f : +1.0f, 1.0f);
				arrow.setRotation(-90.0f);

				parent.addChild(arrow);
				parent.resetAlign();
			}
			parent.setTouchEnabled(true);
			// These names are how clearArrows, hasLeftArrow, hasRightArrow and setSelected find
			// the arrows.
			parent.setName(arrowNames[it]);
			parent.setZOrder(10);
			addChild(parent);
		}
	}

	public void setScrollPage(int page) {
		scrollView.scrollToPage(page);
		updatePageLabel();
	}

	/**
	 * Modes 1 and 2 share skin 3, and the mode is also passed to the frame; other values are
	 * ignored.
	 */
	public void setImageMode(int mode) {
		if (mode == 0) {
			image = images[0];
		} else if (mode == 1) {
			image = images[3];
		} else if (mode == 2) {
			image = images[3];
		} else {
			return;
		}

		SLImage img = image;
		frame.setImage(img, mode);
	}

	/**
	 * The overlay sits behind the panel's content at z -1, ignores touch and is inset by
	 * layoutOverlay.
	 */
	public void createOverlay(int imode) {
		CUIView ctl = new CUIView();

		ctl.setImageMode(1);
		ctl.setTouchEnabled(false);
		ctl.setZOrder(-1);
		addChild(ctl);
		overlay = ctl;

		layoutOverlay();
	}

	public int getMode() {
		return mode;
	}

	public boolean isPressed() {
		return pressed;
	}

	public CTextView getTextView() {
		return textView;
	}

	public void flashCursor() {
		frame.setColor((int) 0x808080c0, true);
	}

	public void beginPaging() {
		if (paging) {
			setPressed(true);
			// Starting at 1 means one more layout step reaches the cancel threshold of 2 in mode
			// 2.
			dragAmount = 1;
			refresh();
		}
	}

	@Override
	public boolean isCancelled() {
		// While paging, cancel is reported only once dragAmount is at least 2.
		return (paging && (dragAmount < (2))) ? false : super.isCancelled();
	}

	public void clearArrows() {
		SLView arrow = findChildByName("left_arrow");
		if (arrow != null) {
			SLFunc.release(arrow);
		}

		arrow = findChildByName("right_arrow");
		if (arrow != null) {
			SLFunc.release(arrow);
		}
	}

	public boolean hasLeftArrow() {
		SLView res = findChildByName("left_arrow");
		// True only on the arrow's one-time touch.
		return (res == null) ? false : res.isTouchOnce();
	}

	public boolean hasRightArrow() {
		SLView res = findChildByName("right_arrow");

		return (res == null) ? false : res.isTouchOnce();
	}

	public int getCurrentIndex() {
		return scrollView.getCurrentPage();
	}

	/**
	 * Page index 0 of 3 gives "1/3"; a single page leaves the label empty.
	 */
	public void updatePageLabel() {
		int numPages = scrollView.getPageCount();
		int idx = scrollView.getCurrentPage() + 1;

		StringBuilder sb = new StringBuilder();
		if (numPages > 1) {
			sb.append(SLFunc.intToString(idx));
			sb.append("/");

			final String curPage = SLFunc.intToString(numPages);
			sb.append(curPage);
		}
		pageLabel.setText(sb.toString());
	}

	/**
	 * Clears the cursor's edge bits, detaches the cursor frame and removes every frame edge.
	 */
	public void stopCursor() {
		cursorFrame.clearClipRects();
		cursorFlags = 0;
		resetCursor();
		frame.clearEdges();
	}

	public void resetCursor() {
		cursorFrame.detach();
	}
}
