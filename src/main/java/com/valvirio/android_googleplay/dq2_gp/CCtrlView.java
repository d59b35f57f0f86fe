/*
 * A configurable control whose look is chosen in setup by a kind number and a bit-field mode.
 * setup first calls resetAll to release every part of a previous setup. It then builds only the
 * parts that kind and mode call for: framed content, text label, solid bar, side images, icon or
 * cursor. Finally it re-adds them as subviews. setActive and setVisualState later switch colors
 * and image frames between the normal look and the active look, and pass the state on to controls
 * added under root. The four frame images are static and shared by all instances. The methods
 * after resetAll are alternate names that forward to the core calls.
 */
package com.valvirio.android_googleplay.dq2_gp;

class CCtrlView extends CUIViewBase {
	
	/**
	 * Shared by every instance: slot 0 feeds the left image, 1 the right image, 2 the icon and 3
	 * the cursor. setup reads a slot when it creates that part, and an index outside 0 to 3
	 * throws.
	 */
	private static SLImage[] frameImages = new SLImage[4];

	
	private float textSize;
	
	/**
	 * Holder for extra views added with addView and its other names; setVisualState passes the
	 * active state to each CUIViewBase child of it.
	 */
	private SLView root = null;
	private CUIView contentView = null;
	private SLRectView panel = null;
	private CTextView textView = null;
	
	private SLImageView leftImage = null;
	private SLImageView rightImage = null;
	
	private SLView spare = null;
	
	private SLImageView iconImage = null;
	private SLImageView cursorImage = null;
	private CUIImageButton imageButton = null;

	private int kind = 0;
	/**
	 * reset compares its argument with this. resetAll sets it to -1, so a reset straight after
	 * setup always goes through.
	 */
	private int lastKind = -1;
	
	/**
	 * Normal-state color chosen in setup: 0xF0F0E8FF by default, changed by the 0x100 and 0x200
	 * mode bits.
	 */
	private int color;
	/**
	 * 0, 2 or 3 from setup; it picks the image frames of the normal look, while the active look
	 * uses 1 in its place.
	 */
	private int frameVariant;
	private int iconVariant;
	
	/**
	 * While false, setActive leaves the look as it is.
	 */
	private boolean enabled = true;

	/**
	 * root must exist before resetAll, which clears its subviews.
	 */
	public CCtrlView() {
		root = new SLView();
		addSubview(root);

		resetAll();
	}
	
	public static void setImage(int i,SLImage _img){
		frameImages[i] = _img;
	}
	
	
	private void createContent() {
		contentView = new CUIView();
		contentView.setTextSize(textSize);
	}
	
	private void createPanel() {
		panel = new SLRectView(0, 0, 100, 100, SLColor.rgb(0, 0, 0));
	}
	
	private void createText() {
		textView = new CTextView();
		textView.setTextSize(textSize);
	}
	
	private void createLeftImage() {
		leftImage = new SLImageView(frameImages[0]);
		leftImage.setFrameGrid(1, 4, 0);
		leftImage.setScale(0.5f);
	}
	
	private void createRightImage() {
		rightImage = new SLImageView(frameImages[1]);
		rightImage.setFrameGrid(2, 4, 0);
		rightImage.setAnchor(16);
	}
	
	private void createIconImage() {
		iconImage = new SLImageView(frameImages[2]);
		iconImage.setFrameGrid(4, 4, 0);
	}
	
	private void createCursorImage() {
		cursorImage = new SLImageView(frameImages[3]);
		cursorImage.setFrameGrid(2, 1, 0);
		cursorImage.setAnchor(32);
		cursorImage.hide();
	}
	
	/**
	 * The size is kept so that parts created later by createText and createContent start with it.
	 */
	@Override
	public void setTextSize(float _size) {
		textSize = _size;
		
		if (textView != null) {
			textView.setTextSize(_size);
		}
		
		if (contentView != null) {
			contentView.setTextSize(_size);
		}
	}
	
	/**
	 * -1 forces the reset; any other mode resets only if it differs from lastKind.
	 */
	@Override
	public void reset(int _mode) {
		if (_mode == -1 || lastKind != _mode) {
			
			if (contentView != null) {
				contentView.setNeedsRefresh(true);
				contentView.refresh();
			}
			
			if (cursorImage != null) {
				cursorImage.hide();
			}
			
			super.resetState();
		}
	}
	
	public void setIconFrame(int id,float oy) {
		if (this.iconImage == null) {
			return;
		}
		
		this.iconImage.setAnchor(id);
		this.iconImage.setPosition(this.iconImage.getPosition().x, oy);
	}
	
	public void setup(int _kind,float x,float y,float w,float h,String _str,int mode) {
		this.kind = _kind;
		// Releases every part of a previous setup first, so calling setup again rebuilds the
		// control from nothing.
		this.resetAll();
		
		// var is the left image's anchor and bx, by are its position; the kind cases below change
		// them.
		int var = 16;
		float bx = 0;
		float by = h / 2;
		
		int mode2 = 0;
		
		switch (this.kind) {
			case 1:
				createText();
				CTextView label = this.textView;
				

				label.setText(_str);
				
				bx = -10;
				
				setPosition(x, y);

				// Bit 0x01000000 makes the label bold. Bits 1 and 2 pick the anchor family and bit
				// 8 its variant: mode 1 gives anchor 1, mode 9 gives 0, and mode 0 gives 17 with
				// centered alignment.
				label.setBold((mode & 0x01000000) != 0);

				if ((mode & 1) != 0) {
					if ((mode & 8) != 0) {
						label.setAnchor(0);
					} else {
						label.setAnchor(1);
					}
				} else if ((mode & 2) != 0) {
					if ((mode & 8) != 0) {
						label.setAnchor(32);
					} else {
						label.setAnchor(33);
					}
				} else {
					if ((mode & 8) != 0) {
						label.setAnchor(16);
					} else {
						label.setAnchor(17);
					}
					
					label.setAlignment(17);
				}
				
				// h is replaced by the fitted text height, so the side images later center on the
				// text.
				label.sizeToFit();
				h = label.getSize().y;
				by = h / 2;
				
				break;
			case 2:
			case 7:
			case 8:
			case 9:
			case 10:
			case 12:
			case 13:
				createContent();
				CUIView content = this.contentView;
				
				// Kinds 12 and 13 get frame style 0; the others get style 1.
				if (this.kind == 12 || this.kind == 13) {
					content.setFrameStyle(0);
				} else {
					content.setFrameStyle(1);
				}
				
				content.setSize(w, h);
				content.setLabel(_str);
				
				// mode2 becomes the content's draw kind. Only kind 8 sets it to 2, which later
				// adds the cursor and ignores the color bits.
				if (this.kind == 7) {
					mode2 = 1;
				} else if (this.kind == 8) {
					mode2 = 2;
				} else if (this.kind == 9) {
					mode2 = 1;
					content.setIconType(0);
				} else if (this.kind == 10) {
					mode2 = 1;
					content.setIconType(2);
					setSticky(true);
				} else if (this.kind == 12) {
					mode2 = 1;
					content.setIconType(3);
					setSticky(true);
				} else if (this.kind == 13) {
					mode2 = 1;
					content.setFrameVisible(false);
					content.setMargin(0);
				}
				
				content.setDrawKind(mode2);
				
				bx = 2;
				var = 17;
				
				setPosition(x, y);
				
				if ((mode & 0x1000) != 0) {
					content.setTextAlign(2);
				} else {
					content.setTextAlign(0);
				}
				
				setTouchEnabled(true);
				
				by = 2;
				
				break;
			case 3:
			case 15:
				createPanel();
				
				SLVec2 v = new SLVec2(w, h);
				SLRectView panel2 = this.panel;

				// A bar 4 narrower than w and 2 high, moved 2 to the right: w 100 at x 10 gives a
				// 96-wide bar starting at x 12.
				panel2.setSize(v.x - 4, 2);
				panel2.setFillColor(SLColor.rgb(0xFF, 0xFF, 0xFF));
				
				setPosition((2 + x), y);
				
				break;
			case 4:
				createPanel();
				
				SLRectView panel3 = this.panel;
				
				panel3.setSize(42, 1);
				panel3.setFillColor(SLColor.rgb(0xFF, 0xFF, 0xFF));
				
				setPosition(x, y);
				
				break;
			case 5:
				setSticky(true);
				setPosition(x, y);
				break;
			case 14:
				createContent();
				CUIView content3 = this.contentView;
				
				content3.setSize(w, h);
				content3.setLabel("");
				
				setPosition(x, y);
				
				break;
			default:
				break;
		}
		
		// 0x20000000 is checked first here, so a mode with both size bits gets 10; setValueText
		// checks 0x10000000 first and gives 9.
		if ((mode & 0x20000000) != 0) {
			setTextSize(10);
		} else if ((mode & 0x10000000) != 0) {
			setTextSize(9);
		}

		// Bit 8 puts the left image at y 0, whatever the kind chose.
		if ((mode & 8) != 0) {
			by = 0;
		}
		
		// Color and variants are set fresh on each setup, so a previous mode's highlight does not
		// carry over.
		color = 0xF0F0E8FF;
		frameVariant = 0;
		iconVariant = 0;
		

		
		switch (mode2) {
			case 2:
				createCursorImage();
				break;
			default:
				// 0x200 wins over 0x100 when both are set.
				if ((mode & 0x200) != 0) {
					color = 0xFF7986FF;
					frameVariant = 3;
				} else if ((mode & 0x100) != 0) {
					color = 0xFFD700FF;
					frameVariant = 2;
				}
				
				break;
		}
		
		if ((mode & 0x10) != 0) {
			createLeftImage();
			SLImageView left = this.leftImage;
			
			left.setAnchor(var);
			left.setPosition(bx, by);
			left.setFrame(frameVariant);
		}
		
		if ((mode & 0x20) != 0) {
			createRightImage();
			SLImageView right = this.rightImage;
			
			if ((mode & 8) != 0) {
				right.setPosition(-this.rightImage.getSize().x, 0);
			} else {
				right.setPosition(-this.rightImage.getSize().x, h / 2);
			}
			
			// Right-image frames step by 2: variant 3 gives frame 7.
			right.setFrame(1 + (frameVariant * 2));
		}
		
		if ((mode & 0x000F0000) != 0) {
			createIconImage();
			
			SLImageView icon = this.iconImage;
			

			// Checked in this order, so 0x10000 wins over 0x80000, which wins over 0x40000;
			// 0x20000 alone gives 1. The frame is iconVariant + 4 * frameVariant, so 0x40000 with
			// 0x100 gives 2 + 8 = 10.
			if ((mode & 0x00010000) != 0) {
				iconVariant = 0;
			} else if ((mode & 0x00080000) != 0) {
				iconVariant = 3;
			} else if ((mode & 0x00040000) != 0) {
				iconVariant = 2;
			} else {
				iconVariant = 1;
			}
			
			this.iconImage.setFrame(iconVariant + (frameVariant * 4));

			// Bit 0x100000 centers the icon at w/2 and y 14; otherwise it sits at 2,2,
			// left-aligned.
			if ((mode & 0x00100000) != 0) {
				icon.alignCenter();
				icon.setPosition(w / 2, 14);
			} else {
				icon.setPosition(2, 2);
				icon.alignLeft();
			}
		}
		
		// Applies the normal look to the parts just built; resetAll set enabled to true, so this
		// always takes effect.
		setActive(false);
		
		// Each part that exists, root included, is detached and re-added in this order, so later
		// entries end up after earlier ones among the subviews.
		SLView[] views = {this.contentView,
				this.panel,
				this.textView,
				this.root,
				this.leftImage,
				this.rightImage,
				this.iconImage,
				this.cursorImage};
		
		for (int i = 0;i < views.length; ++ i) {
			if (views[i] != null) {
				views[i].removeFromParent();
				addSubview(views[i]);
			}
		}
	}
	
	public void addView(SLView _v) {
		root.addSubview(_v);
	}
	
	public void setValueText(String _text, float x, float y, int anchor, int mode) {
		// Throws NullPointerException on null text. Empty text deactivates the label instead of
		// changing it.
		if (_text.equals("")) {
			if (this.contentView != null && this.contentView.isVisible()) {
				this.contentView.getLabel().setActive(false);
			}
			
			if (this.textView != null && this.textView.isVisible()) {
				this.textView.setActive(false);
			}
		} else {
			CTextView label = null;
			
			if (this.contentView != null && this.contentView.isVisible()) {
				label = this.contentView.getLabel(); //change with content
			}
			
			// When both parts exist, an enabled textView wins over the content's label.
			if (this.textView != null && this.textView.isEnabled()) { //change with label
				label = this.textView;
			}
			
			if (label != null) {
				SLTextView slText = label.getTextView();
				
				if ((mode & 0x10000000) != 0) {
					slText.setTextSize(9);
				} else if ((mode & 0x20000000) != 0) {
					slText.setTextSize(10);
				} else {
					slText.setTextSize(11);
				}
				
				slText.setText(_text);
				slText.setBold((mode & 0x01000000) != 0);
				
				label.setActive(true); 
				
				if (this.contentView != null && this.contentView.isVisible()) {
					label.invalidate();
					slText.invalidate();
					
					// Inside visible content the anchor argument is ignored and 0x20 is used. x is
					// then moved out of content coordinates: with bit 4, content width 100 and x
					// 30, the label goes to 70 and x becomes -40.
					anchor = 0x20;
					
					SLVec2 cnt = this.contentView.getSize();
					SLVec2 now = label.getPosition();
					
					if ((mode & 4) != 0) {
						float px = cnt.x - x;
						
						label.setPosition(px, now.y);
						label.setAnchor(16);
						
						x = x - px;
					} else if ((mode & 0x02000000) != 0) {
						// Bit 0x02000000 only shifts x left by half the content width.
						x = x - cnt.x / 2; //contentView align center
					} else {
						// Otherwise the label moves left by half its text width, and x moves left
						// by half the content width less that amount.
						float px = 0.5f * slText.getSize().x;
						
						now.x = now.x - px;
						
						label.moveTo(now);
						x = x - (cnt.x / 2 - px);
					}
				}
				
				slText.setAnchor(anchor);
				slText.setPosition(x, y);
			}
		}
	}
	
	@Override
	public void setActive(boolean _t) {
		if (this.enabled) {
			setVisualState(_t);
		}
	}
	
	public void setLeftX(float x) {
		if (this.leftImage == null) {
			return;
		}
		
		this.leftImage.setPosition(x, this.leftImage.getPosition().y);
	}
	
	public void setVisualState(boolean bl) {
		// true gives the active look: gray 0x989890FF for bar and text, and frame 1 in place of
		// frameVariant, so an icon with iconVariant 2 shows frame 6.
		final int base = 0x989890FF;
		int frame = 0;
		
		int edge; 
		
		if (this.contentView != null && this.contentView.isVisible()) {
			if (this.kind == 14) {
				this.contentView.setFrameColor(this.color);
			} else {
				this.contentView.setFrameColor(this.color);
			}
			
			this.contentView.setActive(bl);
			
			if (this.cursorImage != null) {
				this.cursorImage.setFrame(bl ? 1 : frame);
			}
		}
		
		if (this.panel != null && this.panel.isVisible()) {
			// Only kinds 3 and 15 use the chosen color for their bar; other bars use the fixed
			// default.
			if (this.kind == 3 || this.kind == 15) {
				this.panel.setFillColor(bl ? base : this.color);
			} else {
				this.panel.setFillColor(bl ? base : 0xF0F0E8FF);
			}
		}
		
		if (this.textView != null && this.textView.isVisible()) {
			edge = !bl ? this.color : base;
			
			this.textView.setTextColor(edge);
		}
		
		if (this.leftImage != null && this.leftImage.isVisible()) {
			this.leftImage.setFrame(bl ? 1 : this.frameVariant);
		}
		
		if (this.rightImage != null && this.rightImage.isVisible()) {
			this.rightImage.setFrame((bl ? 1 : this.frameVariant) * 2 + 1);
		}
		
		if (this.iconImage != null && this.iconImage.isVisible()) {
			this.iconImage.setFrame((bl ? 1 : this.frameVariant) * 4 + this.iconVariant);
		}
		
		// Controls added to root, such as those from addText, follow the same active state.
		SLView[] views = root.getSubviews();
		

		for (int i = 0;i < views.length; ++ i) {
			CUIViewBase e = (views[i] instanceof CUIViewBase) ? (CUIViewBase)views[i] : null;
			
			if (e != null) {
				e.setActive(bl);
			}
		}
	}
	
	/**
	 * Only draw kind 2, set by kind 8, shows the cursor and dims the content to 60 percent
	 * opacity; call it after setup so the layout is current.
	 */
	public void updateCursor() {
		if (this.contentView == null) {
			return;
		}
		
		this.contentView.updateLayout();
		
		
		
		if (this.contentView.getDrawKind() == 2) {
			if (this.cursorImage != null) {
				this.cursorImage.setPosition(6, this.contentView.getSize().y / 2);
				this.cursorImage.show();
			}
			
			this.contentView.setAlpha(0.6f);
		}
	}
	
	public CUIView getContent() {
		return this.contentView;
	}

	public CTextView getLabel(){
		return this.textView;
	}
	
	public void resetAll() {
		// Each part is released and nulled, so setup rebuilds only what the new kind needs. Touch,
		// sticky, text size 11, lastKind and enabled return to their defaults.
		root.removeAllSubviews();
		
		if (this.contentView != null) {
			SLFunc.release(contentView);
			this.contentView = null;
		}

		if (this.panel != null) {
			SLFunc.release(panel);
			this.panel = null;
		}
		
		if (this.textView != null) {
			SLFunc.release(textView);
			this.textView = null;
		}
		
		if (this.leftImage != null) {
			SLFunc.release(this.leftImage);
			this.leftImage = null;
		}
		
		if (this.rightImage != null) {
			SLFunc.release(rightImage);
			this.rightImage = null;
		}
		
		if (this.iconImage != null) {
			SLFunc.release(iconImage);
			this.iconImage = null;
		}
		
		if (this.cursorImage != null) {
			SLFunc.release(this.cursorImage);
			this.cursorImage = null;
		}
		
		setTouchEnabled(false);
		setSticky(false);
		setTextSize(11);
		
		this.lastKind = -1;
		this.imageButton = null;
		this.enabled = true;
	}

	// ---- names the screens use for the calls above

	public void create(int _kind,float x,float y,float w,float h,String _str,int mode) {
		setup(_kind, x, y, w, h, _str, mode);
	}

	public void addText(String _text, float x, float y, int anchor, int mode) {
		setValueText(_text, x, y, anchor, mode);
	}

	public CUIView getView() {
		return getContent();
	}

	/** The part that takes taps: the framed content, or the control itself. */
	public SLView getButton() {
		return this.contentView != null ? this.contentView : this;
	}

	public void add(SLView _v) {
		addView(_v);
	}

	public void attach(SLView _v) {
		addView(_v);
	}

	public void setContent(SLView _v) {
		addView(_v);
	}

	public void setIcon(SLView _v) {
		addView(_v);
	}

	/** Whether the control takes taps: the part the screens read them from (getButton). */
	public void setInteractive(boolean interactive) {
		getButton().setTouchable(interactive);
	}

	/** Marks the control as the chosen one of its group. */
	public void select() {
		if (this.contentView != null) {
			this.contentView.setSelected(true);
		}
	}

	/**
	 * setDimmed and setGrayed pass their flag straight to setActive, so true gives the active
	 * look, and neither has any effect while the control is disabled.
	 */
	public void setDimmed(boolean dimmed) {
		setActive(dimmed);
	}

	/** A disabled control keeps its look and takes no tap. */
	public void setEnabled(boolean enabled) {
		// Also makes setActive do nothing until the control is enabled again.
		this.enabled = enabled;
		if (this.contentView != null) {
			this.contentView.setTouchable(enabled);
		}
	}

	public void setDisabled(boolean disabled) {
		setEnabled(!disabled);
	}

	public boolean isLocked() {
		return !this.enabled;
	}

	public void setCentered(boolean centered) {
		if (this.textView != null) {
			this.textView.setAnchor(centered ? 17 : 16);
		}
	}

	public void setFontSize(float size) {
		setTextSize(size);
	}

	public void setTag(String tag) {
		setName(tag);
	}

	/**
	 * Auto-hide is the inverse of sticky.
	 */
	public void setAutoHide(boolean autoHide) {
		setSticky(!autoHide);
	}

	public boolean isShown() {
		return isEnabled();
	}

	public void dismiss() {
		hide();
	}

	public void setState(int mode) {
		reset(mode);
	}

	public void setOption(int id, float oy) {
		setIconFrame(id, oy);
	}

	public void setFrameVisible(boolean visible) {
		if (this.contentView != null) {
			this.contentView.setFrameVisible(visible);
		}
	}

	// ---- the battle's names

	public void init(int _kind,float x,float y,float w,float h,String _str,int mode) {
		setup(_kind, x, y, w, h, _str, mode);
	}

	/** A child control of its own kind inside this one. */
	public void addText(int _kind,float x,float y,float w,float h,String _str,int mode) {
		// The child is a full control added to root, so setVisualState reaches it.
		CCtrlView child = new CCtrlView();
		child.setup(_kind, x, y, w, h, _str, mode);
		addView(child);
	}

	public void setSubLabel(String _text, float x, float y, int anchor, int mode) {
		setValueText(_text, x, y, anchor, mode);
	}

	public void addCtrl(SLView _v) {
		addView(_v);
	}

	public void addImage(SLView _v) {
		addView(_v);
	}

	public void setGrayed(boolean grayed) {
		setActive(grayed);
	}

	public void setSelectable(boolean selectable) {
		setTouchable(selectable);
	}

	public void setHidden(boolean hidden) {
		if (hidden) hide(); else show();
	}

	/** A handled control takes no more taps until it is set up again. */
	public void setHandled(boolean handled) {
		setTouchEnabled(!handled);
	}

	public void setScrollEnabled(boolean enabled) {
		setDragEnabled(enabled);
	}

	public SLView getButtonView() {
		return getButton();
	}

	public SLView getCancelButton() {
		return getButton();
	}

	public CUIView getContentView() {
		return getContent();
	}

	public CUIView getControl() {
		return getContent();
	}

	/**
	 * A control is shown or hidden; it never clips its parts to itself, since its own size stays
	 * 1 x 1 and its parts lie around its position.
	 */
	@Override
	public void setVisible(boolean visible) {
		setEnabledFlag(visible);
	}
}
