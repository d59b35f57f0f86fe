/*
 * Shows multi-line text inside a view. setText splits the string into lines, gives each line a
 * position object and counts the characters. When bit 1 of textFlags is set, updateTransform
 * measures the lines and resizes the view to fit them. onStep places each line according to the
 * alignment bits, and onPositionChanged draws the lines at those positions but stops after
 * visibleChars characters. Setters do not recompute anything; they only add bits to the inherited
 * flags, and 96 marks both 32 and 64.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLTextView extends SLView {
    /**
     * Bit 1 turns on measuring in updateTransform. Bit 16 (isWordWrap) switches measuring and
     * drawing to per-character widths plus charSpacing.
     */
    private SLBit textFlags;
    /**
     * Bits 0x1 and 0x2 place the text block at the top or bottom, and 0x10 and 0x20 at the left or
     * right. When neither bit of a pair is set, the block is centered on that axis.
     */
    protected int alignment;
    protected SLVec2[] linePositions;
    protected float lineSpacing;
    protected float charSpacing;
    protected String[] lines;
    protected SLPaint paint;
    protected String text;
    protected float textHeight;
    protected float textWidth;
    /**
     * Both counts exclude the line separators. visibleChars limits how many characters
     * onPositionChanged draws.
     */
    protected int totalChars;
    protected int visibleChars;

    /**
     * Defaults: black 14-unit text, measuring on, alignment 0 (centered on both axes), and a 320
     * by 480 view.
     */
    public SLTextView() {
        this.lines = new String[0];
        this.linePositions = new SLVec2[0];
        this.paint = new SLPaint();
        this.textFlags = new SLBit();
        clearText();
        setSize(320.0f, 480.0f);
    }

    public SLTextView(String s, int n) {
        this.lines = new String[0];
        this.linePositions = new SLVec2[0];
        this.paint = new SLPaint();
        this.textFlags = new SLBit();
        clearText();
        this.setSize(320.0f, 480.0f);
        this.setText(s);
        this.setFontId(n);
    }

    private void clearText() {
        this.paint.setColorRgb(0, 0, 0);
        this.paint.setTextSize(14.0f);
        this.text = null;
        this.textFlags.setBits(1);
        this.setAlignment(0);
        // This value makes onStep's pitch, font height plus lineSpacing, equal the font object's
        // lineHeight.
        this.lineSpacing = this.paint.getFontObject().lineHeight - this.getFont().getHeight();
        this.charSpacing = 0.0f;
        this.textHeight = 0.0f;
        this.textWidth = 0.0f;
        this.totalChars = 0;
        this.visibleChars = 0;
        this.flags.addBits(128);
    }

    public void setTextSize(float n) {
        this.flags.addBits(96);
        this.paint.setTextSize(n);
    }

    public void setFontId(int n) {
        if (this.paint.setColor(n)) {
            this.flags.addBits(64);
        }
    }

    /**
     * A null text is treated as empty. An equal string changes nothing, so lines, positions and
     * visibleChars keep their values. A new string rebuilds the lines, makes every character
     * visible and marks bits 32 and 64.
     */
    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        if (this.text == null || !this.text.equals(text)) {
            if (this.text != null) {
                SLFunc.release((Object) this.text);
                this.text = null;
            }
            this.text = new String(text);
            // Java's split drops trailing empty pieces, so text made only of separators yields no
            // lines at all.
            this.lines = this.text.split(SLFunc.toPattern("\n"));
            this.linePositions = new SLVec2[this.lines.length];
            int n = 0;
            int n2 = 0;
            while (n < this.lines.length) {
                // For example, "ab\ncd" gives 2 lines and 4 characters.
                n2 += this.lines[n].length();
                this.linePositions[n] = new SLVec2();
                ++n;
            }
            this.totalChars = n2;
            this.visibleChars = n2;
            this.flags.addBits(32);
            this.flags.addBits(64);
        }
    }

    public void setLineSpacing(float lineSpacing) {
        if (this.lineSpacing != lineSpacing) {
            this.flags.addBits(96);
        }
        this.lineSpacing = lineSpacing;
    }

    @Override
    public void onPositionChanged(float tx, float ty) {
        boolean wordWrap = this.textFlags.hasBits(16);
        int visibleChars = this.visibleChars;
        SLRender3D.setLineWidth(this.paint.getFont().getSize());
        int idx = 0;
        while (idx < this.lines.length) {
            SLRender3D.setPaintAlpha(this.paint.init().packed);
            String line = this.lines[idx];
            SLVec2 position = this.linePositions[idx];
            int len = line.length();
            visibleChars -= len;
            if (visibleChars >= 0) {
                if (wordWrap) {
                    SLRender3D.drawTextWithPaint(line, position.x + tx, position.y + ty, this.charSpacing, this.paint);
                } else {
                    SLRender3D.drawText(line, position.x + tx, position.y + ty);
                }
            } else {
                // only part of this line is visible yet
                int partialLen = len + visibleChars;
                // When the count was used up exactly by earlier lines, partialLen is 0, and
                // nothing more is drawn.
                if (partialLen > 0) {
                    String partial = line.substring(0, partialLen);
                    if (wordWrap) {
                        SLRender3D.drawTextWithPaint(partial, position.x + tx, position.y + ty, this.charSpacing, this.paint);
                    } else {
                        SLRender3D.drawText(partial, position.x + tx, position.y + ty);
                    }
                }
                return;
            }
            ++idx;
        }
    }

    public void setAlignment(int alignment) {
        if (this.alignment != alignment) {
            this.flags.addBits(96);
        }
        this.alignment = alignment;
    }

    /**
     * The relayout is flagged and bit 16 updated only on a real change.
     */
    public void setWordWrap(boolean wordWrap) {
        if (this.textFlags.hasBits(16) != wordWrap) {
            this.flags.addBits(96);
            this.textFlags.updateBits(16, wordWrap);
        }
    }

    public String getText() {
        return this.text == null ? "" : new String(this.text);
    }

    /**
     * Character spacing affects width only in bit 16 mode, so only then is a relayout flagged.
     */
    public void setCharSpacing(float charSpacing) {
        if (this.charSpacing != charSpacing) {
            this.charSpacing = charSpacing;
            if (this.isWordWrap()) {
                this.flags.addBits(96);
            }
        }
    }

    @Override
    public void updateTransform() {
        if (this.isMeasured()) {
            SLFont fontObject = this.paint.getFontObject();
            float textHeight = this.lineSpacing * (this.lines.length - 1);
            float lineHeight = this.getFont().getHeight();
            float textWidth = 0.0f;
            int idx = 0;
            while (idx < this.lines.length) {
                String line = this.lines[idx];
                textHeight += lineHeight;
                float lineWidth;
                if (this.textFlags.hasBits(16)) {
                    // In bit 16 mode, charSpacing is added once per character, so 4 characters
                    // with spacing 2 add 8.
                    lineWidth = SLFunc.measureCharWidths(line, fontObject) + line.length() * this.charSpacing;
                } else {
                    lineWidth = SLFunc.measureTextWidth(line, fontObject);
                }
                if (textWidth < lineWidth) {
                    textWidth = lineWidth;
                }
                ++idx;
            }
            // With no lines the sum starts at -lineSpacing, and a negative lineSpacing can also
            // push it below zero, so the total is clamped to 0.
            if (textHeight < 0.0f) {
                textHeight = 0.0f;
            }
            this.textHeight = textHeight;
            this.textWidth = textWidth;
            this.setSize(textWidth, textHeight);
            this.flags.addBits(64);
        }
        super.updateTransform();
    }

    public float getFontSize() {
        return this.paint.getTextSize();
    }

    public SLFont getFont() {
        return this.paint.getFont();
    }

    public float getLineSpacing() {
        return this.lineSpacing;
    }

    public boolean isMeasured() {
        return this.textFlags.hasBits(1);
    }

    public boolean isWordWrap() {
        return this.textFlags.hasBits(16);
    }

    @Override
    public void onStep() {
        boolean wordWrap = this.textFlags.hasBits(16);
        SLFont fontObject = this.paint.getFontObject();
        float textWidth = this.textWidth;
        float textHeight = this.textHeight;
        float n = this.getFont().getHeight() + this.lineSpacing;
        float tx = 1.0f + ((this.alignment & 0x1) != 0 ? 0.0f : ((this.alignment & 0x2) != 0 ? (this.size.y - textHeight) : ((this.size.y - textHeight) / 2.0f)));
        float tx2 = (this.alignment & 0x10) != 0 ? 0.0f : ((this.alignment & 0x20) != 0 ? (this.size.x - textWidth) : ((this.size.x - textWidth) / 2.0f));
        int visibleChars = this.visibleChars;
        int idx = 0;
        while (idx < this.lines.length) {
            String line = this.lines[idx];
            float lineX;
            if ((this.alignment & 0x20) != 0) {
                if (wordWrap) {
                    lineX = textWidth - (SLFunc.measureCharWidths(line, fontObject) + line.length() * this.charSpacing);
                } else {
                    lineX = textWidth - SLFunc.measureTextWidth(line, fontObject);
                }
            } else if ((this.alignment & 0x10) == 0) {
                if (wordWrap) {
                    lineX = (textWidth - (SLFunc.measureCharWidths(line, fontObject) + line.length() * this.charSpacing)) / 2.0f;
                } else {
                    lineX = (textWidth - SLFunc.measureTextWidth(line, fontObject)) / 2.0f;
                }
            } else {
                lineX = 0.0f;
            }
            this.linePositions[idx].set(lineX + tx2, tx);
            tx += n;
            ++idx;
        }
    }

    /**
     * Uses the paint's text size, whereas onStep steps lines by font height plus lineSpacing.
     */
    public float getLineHeight() {
        return this.getFontSize() + this.getLineSpacing();
    }
}
