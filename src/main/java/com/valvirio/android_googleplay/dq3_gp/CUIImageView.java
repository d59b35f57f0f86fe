/*
 * Wraps an SLImageView and stores selection as its alpha: 0x80 when selected, 0xff otherwise, with
 * any other alpha also read as selected.
 */
package com.valvirio.android_googleplay.dq3_gp;

class CUIImageView extends CUIViewBase
{
    public CUIImageView(SLImageView slimageview)
    {
        imageView = null;
        imageView = slimageview;
        addChild(imageView);
    }

    @Override
    public boolean isSelected()
    {
        return imageView.getAlpha() != 0xff;
    }

    @Override
    public void setSelected(boolean flag)
    {
        imageView.setAlpha(flag ? 0x80 : 0xff);
    }

    @Override
    public void setId(int i)
    {
        // Ignores the id and only resets the touch state.
        super.resetTouchState();
    }

    private SLImageView imageView;
}
