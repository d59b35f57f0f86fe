/*
 * Shows multi-line text whose drawing can stop after visibleChars characters, counted across lines
 * without the newlines. setText2 splits the text into lines, each with its own position slot.
 * updateTransform measures the block and sizes the view to it, onTransformed places each line by
 * the alignment bits, and onLayout draws the lines, after a black shadow pass when enabled. In
 * textFlags, bit 1 marks layout as dirty, bit 2 turns on the shadow, and bit 16 selects fixed
 * spacing, where each character adds charSpacing to the estimated width.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

public class SLTextView extends SLView {
    protected SLPaint paint = new SLPaint();
    protected String text;
    protected int visibleChars;
    protected int totalChars;
    protected String[] lines = new String[0];
    protected SLVec2[] linePositions = new SLVec2[0];
    protected float lineHeight;
    protected float textWidth;
    protected float textHeight;
    private SLBit textFlags = new SLBit();
    protected int alignment;
    protected float charSpacing;

    public SLTextView() {
        resetText();
        setSize(320.0F, 480.0F);
    }

    public SLTextView(String text, int color) {
        resetText();
        setSize(320.0F, 480.0F);
        setText2(text);
        setColor(color);
    }

    private void resetText() {
        paint.setRgb(0, 0, 0);
        paint.setTextSize(14.0F);
        text = null;
        // Bit 1 is set here and never cleared in this class, so updateTransform remeasures the
        // text on every call.
        textFlags.setBits(1);
        setAlignment2(0);
        // lineHeight is the extra gap between lines. It starts as the font's line height minus its
        // text height, so the per-line advance in onTransformed (lineHeight plus text height)
        // starts at exactly the font's line height.
        lineHeight = paint.getFont().lineHeight - getFont().getTextHeight();
        charSpacing = 0.0F;
        textHeight = 0.0F;
        textWidth = 0.0F;
        visibleChars = 0;
        totalChars = 0;
        markDirty();
    }

    public void setFontSize(float size) {
        markDirty();
        paint.setTextSize(size);
    }

    public void setColor(int color) {
        if (paint.setColor(color)) {
            markDirty();
        }
    }

    public void setColorRgb(int red, int green, int blue) {
        if (paint.setRgb(red, green, blue)) {
            markDirty();
        }
    }

    public void setText2(String text) {
        if (text == null) {
            text = "";
        }

        // The first call always proceeds, since text starts null; an equal string changes nothing.
        if (this.text == null || !this.text.equals(text)) {
            if (this.text != null) {
                SLFunc.discard(this.text);
                this.text = null;
            }

            this.text = new String(text);
            // String.split drops trailing empty strings, so ab, newline, cd, newline gives two
            // lines, and an empty text gives one empty line. For ab, newline, cd, totalChars is 4,
            // because newlines are not counted.
            lines = this.text.split(SLFunc.escapeRegex("\n"));
            linePositions = new SLVec2[lines.length];
            int totalLength = 0;
            for (int i = 0; i < lines.length; i++) {
                totalLength += lines[i].length();
                linePositions[i] = new SLVec2();
            }

            totalChars = totalLength;
            visibleChars = totalChars;
            markDirty();
            markDirty();
        }
    }

    public void setLineSpacing(float height) {
        if (lineHeight != height)
            markDirty();
        lineHeight = height;
    }

    @Override
    public void onLayout(float offsetX, float offsetY) {
        if (textFlags.isSet(2)) {
            // The shadow pass: the same lines in black, one unit down and right.
            int argb = paint.getColor().argb;
            // The shadow bit is cleared during the recursive call so the shadow pass draws no
            // shadow of its own; afterwards the color and the bit are restored.
            textFlags.clearBits(2);
            paint.setRgb(0, 0, 0);
            onLayout(offsetX + 1.0f, offsetY + 1.0f);
            paint.setColor(argb);
            textFlags.setBits(2);
        }
        boolean fixedSpacing = textFlags.isSet(16);
        int remainingChars = visibleChars;
        SLRender3D.setLineWidth(paint.getTextSize());

        for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
            SLRender3D.setPaintMode(paint.getColor().argb);
            String line = lines[lineIdx];
            SLVec2 pos = linePositions[lineIdx];
            int lineLength = line.length();
            // remainingChars goes negative inside the first line that is not fully visible. With
            // lines ab and cde and visibleChars 3, ab is drawn whole, then 3 - 2 = 1 character of
            // cde, giving c.
            remainingChars -= lineLength;

            if (remainingChars >= 0) {
                float drawX = pos.x + offsetX;
                float drawY = pos.y + offsetY;
                if (fixedSpacing) {
                    SLRender3D.drawStringWithPaint(line, drawX, drawY, charSpacing, paint);
                } else {
                    SLRender3D.drawString(line, drawX, drawY);
                }
            } else {
                // Only part of this line is visible
                int partialLength = lineLength + remainingChars;
                // When visibleChars ends exactly at a line end, the next line's partial length is
                // 0, so it is skipped and drawing stops.
                if (partialLength > 0) {
                    String partialLine = line.substring(0, partialLength);
                    float drawX = pos.x + offsetX;
                    float drawY = pos.y + offsetY;
                    if (fixedSpacing) {
                        SLRender3D.drawStringWithPaint(partialLine, drawX, drawY, charSpacing, paint);
                    } else {
                        SLRender3D.drawString(partialLine, drawX, drawY);
                    }
                }
                break;
            }
        }
    }

    public void setAlignment2(int alignment) {
        if (this.alignment != alignment)
            markDirty();
        this.alignment = alignment;
    }

    public void setSpacingEnabled(boolean enable) {
        if (textFlags.isSet(16) != enable) {
            markDirty();
            textFlags.setOrClear(16, enable);
        }
    }

    public void setCharSpacing(float spacing) {
        if (charSpacing != spacing) {
            charSpacing = spacing;
            // charSpacing affects width only with fixed spacing, so other changes need no
            // relayout.
            if (isFixedSpacing())
                markDirty();
        }
    }

    /**
     * Throws if no text was ever set, since text is null until setText2 is called.
     */
    public String getText2() {
        return new String(text);
    }

    @Override
    public void updateTransform() {
        if (isLayoutDirty()) {
            SLFont font = paint.getFont();
            // Height is n text heights plus n - 1 gaps: three lines with text height 14 and gap 4
            // give 3 * 14 + 2 * 4 = 50. A negative gap can push this below 0, which is then
            // clamped.
            float totalHeight = (lines.length - 1) * lineHeight;
            float fontHeight = getFont().getTextHeight();
            float maxWidth = 0.0f;
            boolean fixedSpacing = textFlags.isSet(16);

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                totalHeight += fontHeight;
                float lineWidth;

                if (fixedSpacing) {
                    float baseWidth = SLFunc.estimateWidth(line, font);
                    lineWidth = baseWidth + line.length() * charSpacing;
                } else {
                    lineWidth = SLFunc.measureWidth(line, font);
                }

                if (maxWidth < lineWidth)
                    maxWidth = lineWidth;
            }

            if (totalHeight < 0.0f)
                totalHeight = 0.0f;

            textHeight = totalHeight;
            textWidth = maxWidth;
            // The view is resized to the measured block, and onTransformed then aligns the block
            // against size.
            setSize(textWidth, textHeight);
            markDirty();
        }

        super.updateTransform();
    }

    public float getFontSize() {
        return paint.getTextSize();
    }

    public SLFont getFont() {
        return paint.getFont();
    }

    public boolean isLayoutDirty() {
        return textFlags.isSet(1);
    }

    public boolean isFixedSpacing() {
        return textFlags.isSet(16);
    }

    @Override
    public void onTransformed() {
        boolean fixedSpacing = textFlags.isSet(16);
        SLFont font = paint.getFont();
        float totalWidth = textWidth;
        float totalHeight = textHeight;
        float lineAdvance = lineHeight + getFont().getTextHeight();

        float startY;
        // For vertical alignment, bit 1 puts the block at the top, bit 2 at the bottom, and
        // otherwise it is centered; startY is then moved down by 1.
        if ((alignment & 1) != 0) {
            startY = 0.0f;
        } else if ((alignment & 2) != 0) {
            startY = size.y - totalHeight;
        } else {
            startY = (size.y - totalHeight) / 2.0f;
        }
        startY += 1.0f;

        float startX;
        // For horizontal alignment, bit 16 means left, bit 32 means right, and otherwise the block
        // is centered. If both bits are set, bit 16 wins for startX but bit 32 wins for the
        // per-line offsets below.
        if ((alignment & 16) != 0) {
            startX = 0.0f;
        } else if ((alignment & 32) != 0) {
            startX = size.x - totalWidth;
        } else {
            startX = (size.x - totalWidth) / 2.0f;
        }

        int remainingChars = visibleChars;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            float lineOffsetX;

            // Each line is placed within the block's width: flush right against textWidth, at 0,
            // or centered. The line is measured the same way updateTransform measured it.
            if ((alignment & 32) != 0) {
                if (fixedSpacing) {
                    lineOffsetX = SLFunc.estimateWidth(line, font);
                    lineOffsetX += line.length() * charSpacing;
                    lineOffsetX = totalWidth - lineOffsetX;
                } else {
                    lineOffsetX = totalWidth - SLFunc.measureWidth(line, font);
                }
            } else {
                if ((alignment & 16) != 0) {
                    lineOffsetX = 0.0f;
                } else {
                    if (fixedSpacing) {
                        lineOffsetX = SLFunc.estimateWidth(line, font);
                        lineOffsetX += line.length() * charSpacing;
                        lineOffsetX = (totalWidth - lineOffsetX) / 2.0f;
                    } else {
                        lineOffsetX = (totalWidth - SLFunc.measureWidth(line, font)) / 2.0f;
                    }
                }
            }

            linePositions[i].set(lineOffsetX + startX, startY);
            startY += lineAdvance;
        }
    }

    public void setAlign(int alignment) {
        setAlignment2(alignment);
    }

    /** A shadow is drawn one unit down and right of the text, in black. */
    public void setShadow(boolean enable) {
        textFlags.setOrClear(2, enable);
    }

    public void setColor(int red, int green, int blue) {
        setColorRgb(red, green, blue);
    }
}
