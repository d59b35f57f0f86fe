/*
 * A text button built from a frame image and a CTextView label grouped in one container view.
 * Changes to pressed, enabled and state each redraw through updateAppearance, which sets the frame
 * colour and alpha and picks the label font id. setSelected also passes the pressed value down to
 * CUIViewBase children.
 */
package com.valvirio.android_googleplay.dq3_gp;

class CUIButton extends CUIViewBase
{
    private CFrameView frame = null;
    private boolean selectedFlag = false;

    private boolean enabled = true;

    private boolean pressed = false;

    // 状態フラグ
    private int state = 0;

    // フォントカラー
    private int textColor = 0;

    public CUIButton()
    {
        background = CUIView.getImage(3);
        label = new CTextView("", -252647169);

        // frame and label must exist before setSize below, because the override resizes the frame
        // and centres the label.
        frame = new CFrameView(background);
        frame.setImage(background, 1);

        setSize(50F, 100F);
        container = new SLView();
        container.setRemoved(false);
        container.addChild(frame);
        container.addChild(label);
        initButton();
    }

    private void updateAppearance()
    {
        // 状態に応じて枠の色を変更
        if (enabled && isDragged() && isTouchActive())
        {
            frame.setFrameColor(-2139062080, true);
        }
        else if (pressed)
        {
            frame.setFrameColor(0x80, false);
        }
        else
        {
            frame.setFrameColor(0x80, false);
        }

        // A pressed button draws at alpha 0xc0, and any other at full 0xff.
        frame.setAlpha(pressed ? 0xc0 : 0xff);

        if (!pressed)
        {
            // 強調表示
            if (isSelectedFlag())
            {
                // フォントカラー代入
                int c = textColor;
                frame.setMode(0);
                frame.setFrameColor(-2139062080, true);

                // The highlight applies only when the button is not pressed and selectedFlag is
                // set; the label then gets rgb(255, 192, 0) instead of textColor.
                c = SLColor.rgb(0xff, 0xc0, 0x00);

                label.setFontId(c);

            }
            else
            {
                label.setFontId(textColor);

                frame.setMode(0);
            }
        }
    }

    // 押下判定
    @Override
    public boolean isSelected()
    {
        // Reports the pressed flag, which setSelected maintains.
        return pressed;
    }

    // 文字サイズを変更
    @Override
    public void setAlpha(float f)
    {
        label.setTextSize(f);
    }

    @Override
    public void setSize(float f, float f1)
    {
        super.setSize(f, f1);
        frame.setSize(f, f1);
        // The label is placed at the centre: a 44 by 40 key puts it at (22, 20).
        label.setPosition(f/2,f1/2);
    }

    public void setLabel(String s)
    {
        label.setText(s);
    }

    @Override
    public void setSelected(boolean val)
    {
        // ボタン処理
        if (val != pressed)
        {
            // Redraws only on a change, but children are updated on every call.
            pressed = val;
            updateAppearance();
        }

        CUIViewBase view = null;
        SLView[] viewArray = buildChildArray();
        for (int i = 0; i < viewArray.length; i++)
        {
            view = viewArray[i] instanceof CUIViewBase ? (CUIViewBase)viewArray[i] : null;
            if (view == null) continue;

            // 子の選択状態も更新
            view.setSelected(val);
        }
    }

    // 背景枠の表示切替
    public void setFrameVisible(boolean flag)
    {
        frame.setVisible(flag);
    }

    public void initButton()
    {
        // その他
        setClipping(false);
        setEnabled(true);

        frame.setSelected(false);

        // clearChildren runs before the container is added back, so repeated calls do not stack
        // containers.
        clearChildren();

        // 初期化
        textColor = -252647169;

        // ラベルの設定（初期化）
        label.setName("");
        label.setShadowVisible(false);
        label.setTextSize(14.f);
        label.resetAlign();

        // その他
        setState(0);

        // ボタン形成
        addChild(container); setFrameVisible(true);
        setTouchEnabled(true); setVisible(true);
        // setSelected(false) clears pressed, and updateAppearance then runs anyway so the reset
        // textColor is applied even when nothing changed.
        setFrameHidden(false); setSelected(false);
        updateAppearance();

        // その他
        resetTouchState();
        setTouchBlocking(false);
        flags.addBits(0x20);
    }

    public void setFrameHidden(boolean flag)
    {
        frame.setVisible(!flag);
    }

    public void setEnabled(boolean flag)
    {
        // 有効・無効フラグを設定
        if(enabled != flag)
        {
            enabled = flag;
            updateAppearance();
        }
    }

    public boolean isSelectedFlag()
    {
        return selectedFlag;
    }

    public void setState(int state) {
        if (state != this.state) {
            this.state = state;
            updateAppearance();
        }
    }

    @Override
    public void onLayoutChanged()
    {
        updateAppearance();
    }

    private SLImage background;
    private SLView container;
    private CTextView label;

}
