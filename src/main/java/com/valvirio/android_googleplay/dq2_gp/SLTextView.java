/*
 * Shows a string split into lines on newlines, laid out inside the view's scale box, and can
 * reveal only the first visibleChars characters. Setters store the new value and add bits to
 * updateFlags. While the layout dirty bit is set, updateTransform measures every line with the
 * bold font, stores textWidth and textHeight, and resizes the view to them. onUpdate uses those
 * sizes and the alignment bits to place each line in linePositions. onPositionChanged draws each
 * line at its position plus the given offset. setText rebuilds lines and linePositions together,
 * so they keep the same length.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class SLTextView extends SLView {
    protected SLPaint paint = new SLPaint();
    protected String text;
    /**
     * Counts characters across lines, newlines excluded; setText sets it to totalChars.
     */
    protected int visibleChars;
    protected int totalChars;
    protected String[] lines = new String[0];
    protected SLVec2[] linePositions = new SLVec2[0];
    /**
     * Extra gap between lines; the line step is lineHeight plus the font height.
     */
    protected float lineHeight;
    protected float textWidth;
    protected float textHeight;
    /**
     * Bit 1 marks the layout dirty and bit 16 selects fixed spacing.
     */
    private SLBit flags = new SLBit();
    /**
     * Bit 1 starts the text at y 0, bit 2 ends it at scale.y, neither centers it; bits 16 and 32
     * do the same along x.
     */
    protected int alignment;
    protected float charSpacing;

    public SLTextView() {
        resetText();
        // A default 320 by 480 box until updateTransform sizes the view to its text.
        setScale(320.0F, 480.0F);
    }

    public SLTextView(String text, int color) {
        resetText();
        setScale(320.0F, 480.0F);
        setText(text);
        setColor(color);
    }

    private void resetText() {
        paint.setRgb(0, 0, 0);
        paint.setTextSize(14.0F);
        text = null;
        flags.setBits(1);
        setAlignment(0);
        // This default makes the line step equal the bold font's lineHeight.
        lineHeight = paint.getBoldFont().lineHeight - getFont().getFontHeight();
        charSpacing = 0.0F;
        textHeight = 0.0F;
        textWidth = 0.0F;
        visibleChars = 0;
        totalChars = 0;
        updateFlags.addFlags(128);
    }

    public void setFontSize(float size) {
        updateFlags.addFlags(96);
        paint.setTextSize(size);
    }

    public void setColor(int color) {
        if (paint.setColor(color)) {
            updateFlags.addFlags(64);
        }
    }

    public void setColor(int red, int green, int blue) {
        if (paint.setRgb(red, green, blue)) {
            updateFlags.addFlags(64);
        }
    }

    public void setText(String text) {
        // Null is treated as empty, and unchanged text returns without flagging any update.
        if (text == null) {
            text = "";
        }

        if (this.text == null || !this.text.equals(text)) {
            if (this.text != null) {
                SLFunc.consume((Object) this.text);
                this.text = null;
            }

            this.text = new String(text);
            // The newline is matched literally; String.split drops trailing empty strings, so
            // "a\n" gives one line, while "" gives one empty line.
            lines = this.text.split(SLFunc.escapeRegex("\n"));
            linePositions = new SLVec2[lines.length];
            // Newlines are not counted, e.g. "ab\ncd" gives totalChars 4.
            int totalLength = 0;
            for (int i = 0; i < lines.length; i++) {
                totalLength += lines[i].length();
                linePositions[i] = new SLVec2();
            }

            totalChars = totalLength;
            visibleChars = totalChars;
            updateFlags.addFlags(32);
            updateFlags.addFlags(64);
        }
    }

    public void setLineHeight(float height) {
        // Only a change flags an update, though the value is stored either way.
        if (lineHeight != height)
            updateFlags.addFlags(96);
        lineHeight = height;
    }

    @Override
    public void onPositionChanged(float offsetX, float offsetY) {
        boolean fixedSpacing = flags.hasFlags(16);
        // Each line spends its length from the budget and is drawn whole while the budget stays at
        // or above 0. The first line that takes it negative is drawn in part, e.g. visibleChars 5
        // with "abc" and "defg" draws "abc" then "de".
        int remainingChars = visibleChars;
        SLRender3D.setFontSize(paint.getFont().getSize());

        for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
            SLRender3D.setColorBits(paint.getColor().packed);
            String line = lines[lineIdx];
            SLVec2 pos = linePositions[lineIdx];
            int lineLength = line.length();
            remainingChars -= lineLength;

            if (remainingChars >= 0) {
                float drawX = pos.x + offsetX;
                float drawY = pos.y + offsetY;
                // Fixed spacing uses the drawString overload that takes charSpacing and the paint.
                if (fixedSpacing) {
                    SLRender3D.drawString(line, drawX, drawY, charSpacing, paint);
                } else {
                    SLRender3D.drawString(line, drawX, drawY);
                }
            } else {
                // Only part of this line is visible
                int partialLength = lineLength + remainingChars;
                if (partialLength > 0) {
                    String partialLine = line.substring(0, partialLength);
                    float drawX = pos.x + offsetX;
                    float drawY = pos.y + offsetY;
                    if (fixedSpacing) {
                        SLRender3D.drawString(partialLine, drawX, drawY, charSpacing, paint);
                    } else {
                        SLRender3D.drawString(partialLine, drawX, drawY);
                    }
                }
                // No later line can be visible once the budget runs out.
                break;
            }
        }
    }

    public void setAlignment(int alignment) {
        if (this.alignment != alignment)
            updateFlags.addFlags(96);
        this.alignment = alignment;
    }

    public void setFixedSpacing(boolean enable) {
        if (flags.hasFlags(16) != enable) {
            updateFlags.addFlags(96);
            flags.update(16, enable);
        }
    }

    public void setCharSpacing(float spacing) {
        // charSpacing affects layout only under fixed spacing, so an update is flagged only then.
        if (charSpacing != spacing) {
            charSpacing = spacing;
            if (isFixedSpacing())
                updateFlags.addFlags(96);
        }
    }

    public String getText() {
        return new String(text);
    }

    @Override
    public void updateTransform() {
        if (isLayoutDirty()) {
            SLFont font = paint.getBoldFont();
            // Height is (lines - 1) gaps plus one font height per line, e.g. 3 lines, fontHeight
            // 14 and lineHeight 4 give 8 + 42 = 50; a negative lineHeight can push it below 0,
            // which is clamped.
            float totalHeight = (lines.length - 1) * lineHeight;
            float fontHeight = getFont().getFontHeight();
            float maxWidth = 0.0f;
            boolean fixedSpacing = flags.hasFlags(16);

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                totalHeight += fontHeight;
                float lineWidth;

                if (fixedSpacing) {
                    // Under fixed spacing the width is estimated and gains charSpacing per
                    // character; otherwise it is measured.
                    float baseWidth = SLFunc.estimateTextWidth(line, font);
                    lineWidth = baseWidth + line.length() * charSpacing;
                } else {
                    lineWidth = SLFunc.measureTextWidth(line, font);
                }

                if (maxWidth < lineWidth)
                    maxWidth = lineWidth;
            }

            if (totalHeight < 0.0f)
                totalHeight = 0.0f;

            textHeight = totalHeight;
            textWidth = maxWidth;
            setScale(textWidth, textHeight);
            updateFlags.addFlags(64);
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
        return flags.hasFlags(1);
    }

    public boolean isFixedSpacing() {
        return flags.hasFlags(16);
    }

    @Override
    public void onUpdate() {
        boolean fixedSpacing = flags.hasFlags(16);
        SLFont font = paint.getBoldFont();
        float totalWidth = textWidth;
        float totalHeight = textHeight;
        // Each line sits this far below the previous one.
        float lineAdvance = lineHeight + getFont().getFontHeight();

        float startY;
        if ((alignment & 1) != 0) {
            startY = 0.0f;
        } else if ((alignment & 2) != 0) {
            startY = scale.y - totalHeight;
        } else {
            startY = (scale.y - totalHeight) / 2.0f;
        }
        // Every line is shifted down by one unit.
        startY += 1.0f;

        float startX;
        if ((alignment & 16) != 0) {
            startX = 0.0f;
        } else if ((alignment & 32) != 0) {
            startX = scale.x - totalWidth;
        } else {
            startX = (scale.x - totalWidth) / 2.0f;
        }

        int remainingChars = visibleChars;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            float lineOffsetX;

            // Each line is offset within the block by the gap to the widest line: all of it for
            // right, half for center, none for left, e.g. totalWidth 100 and a 60-wide line give
            // 40 or 20.
            if ((alignment & 32) != 0) {
                if (fixedSpacing) {
                    lineOffsetX = SLFunc.estimateTextWidth(line, font);
                    lineOffsetX += line.length() * charSpacing;
                    lineOffsetX = totalWidth - lineOffsetX;
                } else {
                    lineOffsetX = totalWidth - SLFunc.measureTextWidth(line, font);
                }
            } else {
                if ((alignment & 16) != 0) {
                    lineOffsetX = 0.0f;
                } else {
                    if (fixedSpacing) {
                        lineOffsetX = SLFunc.estimateTextWidth(line, font);
                        lineOffsetX += line.length() * charSpacing;
                        lineOffsetX = (totalWidth - lineOffsetX) / 2.0f;
                    } else {
                        lineOffsetX = (totalWidth - SLFunc.measureTextWidth(line, font)) / 2.0f;
                    }
                }
            }

            // startX places the block in the view's box; lineOffsetX places the line within the
            // block.
            linePositions[i].set(lineOffsetX + startX, startY);
            startY += lineAdvance;
        }
    }

    // ---- the label calls of the controls

    public void setTextSize(float size) {
        setFontSize(size);
    }

    public void setBold(boolean bold) {
        // Bold uses the Android paint's synthetic bold and flags the same updates as setFontSize.
        paint.getPaint().setFakeBoldText(bold);
        updateFlags.addFlags(96);
    }

    public void setAnchor(int alignment) {
        setAlignment(alignment);
    }

    public void invalidate() {
        markDirty();
    }

    public void setTextColor(int color) {
        setColor(color);
    }

    public void setScale(float scale) {
        setScale(scale, scale);
    }

    public void setOrigin(SLVec2 origin) {
        applyPosition(origin);
    }

    /** The view takes the size of its text. */
    public void sizeToFit() {
        // Uses the size stored by the last layout pass in updateTransform.
        setScale(textWidth, textHeight);
    }
}
