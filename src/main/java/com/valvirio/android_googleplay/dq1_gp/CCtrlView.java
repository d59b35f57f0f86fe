/*
 * Builds one reusable menu control from a fixed set of child views: a panel, a bar, a text view, a
 * frame, an arrow, an icon and a cursor. It shows whichever mix a mode number and a flag word ask
 * for. showMessage resets the parts, shows the ones the mode needs, and then picks colours and
 * image frames from the flags. showLabel places text on whichever text part is visible.
 * applyHighlight swaps those colours and frames between the normal and highlighted look, and
 * passes that state on to views added through addChildView. The four shared images must be set
 * with setImage before the first control is built.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

class CCtrlView extends CUIViewBase
{
    /**
     * Indices 0 to 3 hold the frame, arrow, icon and cursor images in that order. They are read
     * only in the constructor, so a later setImage does not change controls that already exist.
     */
    private static SLImage[] images = new SLImage[4];
    /**
     * Image row chosen from the flags: 0 by default, 2 with 0x100 and 3 with 0x200. The frame,
     * arrow and icon frame numbers are all derived from it.
     */
    private int colorStep;
    /**
     * Icon column, 0 to 3, chosen from flag bits 0x10000 to 0x80000.
     */
    private int iconBase;
    /**
     * Packed colour for the normal look; set by showMessage and reused by applyHighlight.
     */
    private int frameColor;
    private SLView container = null;
    private CUIView mainView = null;
    private SLRectView rect = null;
    private CTextView textView = null;
    private SLImageView frameImage = null;
    private SLImageView arrowImage = null;
    private SLView tempView = null;
    private SLImageView iconImage = null;
    private SLImageView cursorImage = null;
    private CUIImageButton button = null;
    /**
     * Last mode passed to showMessage; applyHighlight picks the bar colour by it.
     */
    private int mode = 0;
    private int lastIndex = -1;
    /**
     * While false, setDisabled does nothing; reset sets it back to true.
     */
    private boolean enabled = true;

    public CCtrlView()
    {
        mainView = new CUIView();
        mainView.setImageStyle(1);
        
        rect = new SLRectView(0.0f, 0.0f, 100.0f, 100.0f, SLColor.packRgb(0, 0, 0));
        textView = new CTextView();
        frameImage = new SLImageView(images[0]);
        frameImage.setGrid(1, 4, 0);
        frameImage.setScale(0.5f);

        arrowImage = new SLImageView(images[1]);
        arrowImage.setGrid(2, 4, 0);
        arrowImage.setAlignment(16);

        iconImage = new SLImageView(images[2]);
        iconImage.setGrid(4, 4, 0);

        cursorImage = new SLImageView(images[3]);
        cursorImage.setGrid(2, 1, 0);
        cursorImage.setAlignment(32);

        container = new SLView();
        
        // Every part except the container starts hidden; showMessage shows the ones a mode needs.
        addChild(mainView);
        mainView.hide();
        addChild(rect);
        rect.hide();
        addChild(textView);
        textView.hide();
        addChild(container);
        addChild(frameImage);
        frameImage.hide();
        addChild(arrowImage);
        arrowImage.hide();
        addChild(iconImage);
        iconImage.hide();
        addChild(cursorImage);
        cursorImage.hide();
        reset();
    }

    public static void setImage(int i, SLImage image)
    {
        images[i] = image;
    }

    @Override
    public void setTextAlpha(float fontSize)
    {
        textView.setFontSize(fontSize);
        mainView.setTextAlpha(fontSize);
    }

    @Override
    public void resetSelection(int i)
    {
        // Runs for -1 or for any index other than lastIndex. It clears the panel's state, stops
        // its animation and hides the cursor that clearText shows.
        if(i==-1||lastIndex!=i)
        {
            mainView.clearState(true);
            mainView.stopAnimation();
            cursorImage.hide();
            super.resetState();
        }
    }

    public void showMessage(int mode, float x, float y, float width, float height, String text, int flags)
    {
        if(tempView!=null)
        {
            SLFunc.discard(tempView);
            tempView = null;
        }
        this.mode = mode;
        // reset hides the parts first, so after this call only what the call itself shows stays
        // visible.
        reset();
        
        int alignment = 16;
        float frameX = 0;
        float frameY = height/2.0f;
        int iMode = 0;
        // Modes 2, 7, 8, 9, 10, 12 and 13 show the panel and make the control touchable. Modes 3,
        // 15 and 4 show a white bar, mode 1 shows text, and mode 14 shows an empty panel that
        // stays untouchable. Any other mode leaves only the flag-driven images.
        switch(mode)
        {
        case 2:
        case 7:
        case 8:
        case 9:
        case 10:
        case 12:
        case 13:
        {
            CUIView mainView = this.mainView;
            mainView.resetView();
            mainView.show();
            if((mode==12)||(mode==13))
            {
                mainView.setImageStyle(0);
            }
            else
            {
                mainView.setImageStyle(1);
            }
            mainView.setSize(width, height);
            mainView.setTitle(text);
            // iMode goes to the panel's setMode: 0 for mode 2, 2 for mode 8 and 1 for the rest.
            // clearText shows the cursor when the panel reports mode 2.
            if(mode==7)
            {
                iMode = 1;
            }
            else if(mode==8)
            {
                iMode = 2;
            }
            else if(mode==9)
            {
                mainView.buildArrows(0);
                iMode = 1;
            }
            else if(mode==10)
            {
                mainView.buildArrows(2);
                iMode = 1;
                setFrameVisible(true);
            }
            else if(mode==12)
            {
                mainView.buildArrows(3);
                iMode = 1;
                setFrameVisible(true);
            }
            else if(mode==13)
            {
                mainView.setAnimated(false);
                mainView.addShadow(0);
                iMode = 1;
            }
            mainView.setMode(iMode);
            frameX = 2.0f;
            alignment = 17;
            setPosition(x, y);
            if((flags&0x1000)!=0)
            {
                mainView.setFrameStyle(2);
            }
            else
            {
                mainView.setFrameStyle(0);
            }
            setActive(true);
            frameY = 2.0f;
            break;
        }
        case 3:
        case 15:
        {
            SLVec2 size = new SLVec2(width, height);
            SLRectView rect = this.rect;
            rect.show();
            // A bar 2 high and 4 narrower than width, moved 2 to the right: width 100 at x 10
            // gives a 96-wide bar starting at 12.
            rect.setSize(size.x-4.0f, 2.0f);
            rect.setPaintMode(SLColor.packRgb(255, 255, 255));
            setPosition(2.0f+x, y);
            break;
        }
        case 4:
        {
            SLRectView rect = this.rect;
            rect.show();
            // A fixed 42 by 1 bar; width and height are ignored.
            rect.setSize(42.0f, 1.0f);
            rect.setPaintMode(SLColor.packRgb(255, 255, 255));
            setPosition(x, y);
            break;
        }
        case 5:
        {
            setFrameVisible(true);
            setPosition(x, y);
            break;
        }
        case 1:
        {
            CTextView textView = this.textView;
            textView.show();
            textView.setText2(text);
            frameX = -10.0f;
            setPosition(x, y);
            textView.setSpacingEnabled((0x1000000&flags)!=0);
            // 0x1 chooses alignment 0 or 1, 0x2 chooses 32 or 33, and neither chooses 16 or 17. In
            // each pair, 0x8 selects the even value. Only the last case also sets the second
            // alignment.
            if((flags&0x1)!=0)
            {
                if((flags&0x8)!=0)
                {
                    textView.setAlignment(0);
                }
                else
                {
                    textView.setAlignment(1);
                }
            }
            else if((flags&0x2)!=0)
            {
                if((flags&0x8)!=0)
                {
                    textView.setAlignment(32);
                }
                else
                {
                    textView.setAlignment(33);
                }
            }
            else
            {
                if((flags&0x8)!=0)
                {
                    textView.setAlignment(16);
                }
                else
                {
                    textView.setAlignment(17);
                }
                textView.setAlignment2(17);
            }
            // Layout must be brought up to date before the size is read. height then becomes the
            // measured text height, which the frame and arrow are centred on.
            textView.processDirty();
            height = textView.getSize().y;
            frameY = height/2.0f;
            break;
        }
        case 14:
        {
            CUIView mainView = this.mainView;
            mainView.show();
            mainView.resetView();
            mainView.setSize(width, height);
            mainView.setTitle("");
            setPosition(x, y);
            break;
        }
        default:
        }
        // The same two bits choose font sizes 9 and 10 in showLabel, where 11 is the default, as
        // it is for the update call in reset.
        if((0x20000000&flags)!=0)
        {
            update(10.0f);
        }
        else if((0x10000000&flags)!=0)
        {
            update(9.0f);
        }
        if((flags&0x8)!=0)
        {
            // With 0x8 set, the frame and arrow sit at y 0 instead of mid-height.
            frameY = 0.0f;
        }
        // 0x200 and 0x100 pick the frame color and the matching image row
        frameColor = -252647169;
        colorStep = 0;
        iconBase = 0;
        // Mode 8 keeps the default colour whatever the flags say. If both bits are set, 0x200
        // wins.
        if(iMode!=2)
        {
            if((flags&0x200)!=0)
            {
                frameColor = -8812801;
                colorStep = 3;
            }
            else if((flags&0x100)!=0)
            {
                frameColor = -2686721;
                colorStep = 2;
            }
        }
        // Flag 0x10 alone decides whether the frame is finally shown, so the setFrameVisible(true)
        // calls in modes 5, 10 and 12 last only when this flag is set.
        if((flags&0x10)!=0)
        {
            SLImageView frameImage = this.frameImage;
            this.frameImage.show();
            frameImage.setAlignment(alignment);
            frameImage.setPosition(frameX, frameY);
            frameImage.setFrame(colorStep);
        }
        else
        {
            this.frameImage.hide();
        }
        if((flags&0x20)!=0)
        {
            SLImageView arrowImage = this.arrowImage;
            this.arrowImage.show();
            if((flags&0x8)!=0)
            {
                arrowImage.setPosition(-this.arrowImage.getSize().x, 0.0f);
            }
            else
            {
                arrowImage.setPosition(-this.arrowImage.getSize().x, height/2.0f);
            }
            // Two arrow frames per row: colorStep 3 gives frame 7, and the highlighted row 1 in
            // applyHighlight gives frame 3.
            arrowImage.setFrame(1+colorStep*2);
        }
        else
        {
            this.arrowImage.hide();
        }
        if((0xf0000&flags)!=0)
        {
            SLImageView iconImage = this.iconImage;
            iconImage.show();
            // 0x10000 wins over 0x80000, which wins over 0x40000; 0x20000 alone gives 1. The frame
            // is iconBase + colorStep*4, so 0x40000 with 0x100 gives 2 + 8 = 10.
            iconBase = ((0x10000&flags)!=0)?0:(((0x80000&flags)!=0)?3:(((0x40000&flags)!=0)?2:1));
            this.iconImage.setFrame(iconBase+colorStep*4);
            // 0x100000 centres the icon horizontally at width/2, 14 down. Otherwise it sits at 2,2
            // from the top left.
            if((0x100000&flags)!=0)
            {
                iconImage.clearAlignment();
                iconImage.setPosition(width/2.0f, 14.0f);
            }
            else
            {
              iconImage.setPosition(2.0f, 2.0f);
              iconImage.setAlignLeftTop();
            }
        }
        else
        {
            this.iconImage.hide();
        }
        setHighlighted(false);
    }

    public void addChildView(SLView view)
    {
        container.addChild(view);
    }

    public void showLabel(String text, float x, float y, int align, int flags)
    {
        // Empty text hides the inner text of the panel title and of the text view, whichever are
        // visible, and changes nothing else.
        if(text.equals(""))
        {
            if(mainView.isVisible())
            {
                mainView.getTitleView().setInnerVisible(false);
            }
            if(textView.isVisible())
            {
                textView.setInnerVisible(false);
            }
        }
        else
        {
            CTextView target = null;
            if(mainView.isVisible())
            {
              target = mainView.getTitleView();
            }
            // When both parts are visible, the text view wins because it is checked last.
            if(textView.isVisible())
            {
              target = textView;
            }
            if(target!=null)
            {
                SLTextView text2 = target.getTextView();
                if((0x10000000&flags)!=0)
                {
                    text2.setFontSize(9.0f);
                }
                else if((0x20000000&flags)!=0)
                {
                    text2.setFontSize(10.0f);
                }
                else
                {
                    text2.setFontSize(11.0f);
                }
                text2.setText2(text);
                text2.setSpacingEnabled((0x1000000&flags)!=0);
                target.setInnerVisible(true);
                if(mainView.isVisible())
                {
                    // Transforms are updated first so that the sizes and position read below are
                    // current.
                    target.updateTransform();
                    text2.updateTransform();
                    // Inside a visible panel the text alignment is always 32, whatever align was
                    // passed.
                    align = 32;
                    SLVec2 size = mainView.getSize();
                    SLVec2 pos = target.getPosition();
                    // 0x4 moves the target to size.x - x and shifts the text back by the same
                    // amount: a panel width of 100 and x 30 give target x 70 and text x -40. With
                    // neither flag, the target moves left by half the text width: width 100, text
                    // width 40 and x 60 give text x 60 - (50 - 20) = 30.
                    if((flags&0x4)!=0)
                    {
                        float offset = size.x-x;
                        target.setPosition(offset, pos.y);
                        target.setAlignment(16);
                        x -= offset;
                    }
                    else if((0x2000000&flags)!=0)
                    {
                        x -= size.x/2.0f;
                    }
                    else
                    {
                        float offset = text2.getSize().x/2.0f;
                        pos.x -= offset;
                        target.setPosition(pos);
                        x -= size.x/2.0f-offset;
                    }
                }
                text2.setAlignment(align);
                text2.setPosition(x, y);
            }
        }
    }

    @Override
    public void setDisabled(boolean value)
    {
        if(enabled)
        {
            applyHighlight(value);
        }
    }

    public void applyHighlight(boolean value)
    {
        if(mainView.isVisible())
        {
            if(mode==14)
            {
                mainView.setBaseColor(frameColor);
            }
            else
            {
                mainView.setBaseColor(frameColor);
            }
            mainView.setDisabled(value);
            cursorImage.setFrame(value?1:0);
        }
        if(rect.isVisible())
        {
            // Only the bars of modes 3 and 15 take the flag colour; the mode 4 bar returns to the
            // fixed colour -252647169.
            if((mode==3)||(mode==15))
            {
                rect.setPaintMode(value?-1734831873:frameColor);
            }
            else
            {
                rect.setPaintMode(value?-1734831873:-252647169);
            }
        }
        if(textView.isVisible())
        {
            textView.setColor(value?-1734831873:frameColor);
        }
        if(frameImage.isVisible())
        {
            // The highlighted look uses image row 1, giving frame 1, arrow frame 3 and icon frame
            // iconBase + 4; turning it off restores the colorStep row.
            frameImage.setFrame(value?1:colorStep);
        }
        if(arrowImage.isVisible())
        {
            arrowImage.setFrame(1+(value?1:colorStep)*2);
        }
        if(iconImage.isVisible())
        {
            iconImage.setFrame(iconBase+(value?1:colorStep)*4);
        }
        // Only children that are CUIViewBase receive the state; other views are left unchanged.
        SLView[] children = container.buildChildArray();
        for(int i=0; i<children.length; i++)
        {
            CUIViewBase viewBase = null;
            if((children[i] instanceof CUIViewBase))
            {
                viewBase = (CUIViewBase)children[i];
            }
            if(viewBase!=null)
            {
                viewBase.setHighlighted(value);
            }
        }
    }

    public void clearText()
    {
        mainView.activate();
        if(mainView.getMode()==2)
        {
            // The cursor sits 6 in from the left at the panel's vertical middle, and the panel
            // animation starts with 0.6.
            cursorImage.setPosition(6.0f, mainView.getSize().y/2.0f);
            cursorImage.show();
            mainView.startAnimation(0.6f);
        }
    }

    public CUIView getMainView()
    {
        return mainView;
    }

    public void reset()
    {
        container.flushPendingChildren();
        mainView.hide();
        mainView.getTitleView().setInnerVisible(false);
        rect.hide();
        textView.hide();
        textView.setInnerVisible(false);
        frameImage.hide();
        arrowImage.hide();
        cursorImage.hide();
        // The control becomes untouchable until a panel mode in showMessage makes it active again.
        setActive(false);
        setFrameVisible(false);
        update(11.0f);
        lastIndex = -1;
        button = null;
        enabled = true;
    }

    /* The names the screens call these under. */
    public CUIView getView()
    {
        return getMainView();
    }

    public void setup(int mode, float x, float y, float width, float height, String text, int flags)
    {
        // setup and create both only forward to showMessage.
        showMessage(mode, x, y, width, height, text, flags);
    }

    public void create(int mode, float x, float y, float width, float height, String text, int flags)
    {
        showMessage(mode, x, y, width, height, text, flags);
    }

    public void addSubview(SLView view)
    {
        // addSubview, addImage and addRect all add to the same container through addChildView.
        addChildView(view);
    }

    public void addImage(SLView view)
    {
        addChildView(view);
    }

    public void addRect(SLView view)
    {
        addChildView(view);
    }

    public void addLabel(String text, float x, float y, int align, int flags)
    {
        showLabel(text, x, y, align, flags);
    }

    public void addText(String text, float x, float y, int align, int flags)
    {
        showLabel(text, x, y, align, flags);
    }

    public void setFontSize(float fontSize)
    {
        // setTextAlpha in this class sets the font size of the text view and the panel.
        setTextAlpha(fontSize);
    }

    public void setState(int i)
    {
        resetSelection(i);
    }

    public void select()
    {
        mainView.setSelected(true);
    }

    public void setAlign(int alignment)
    {
        setAlignment(alignment);
    }

    public void setFrameVisible(boolean visible)
    {
        frameImage.setVisible(visible);
    }

    public void setActive(boolean active)
    {
        // Being active here means being touchable.
        setTouchable(active);
    }
}
