/*
 * Draws a labelled text box: an optional label at the left, then a box filling the remaining
 * width. Its colours switch to the focus set while isKeyChainEnabled() is true, and in mode 1 the
 * text is shown as asterisks. Painting is confined to the component bounds, and the caller's clip
 * is restored afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InputField extends UiComponent {

    private String label4 = null;
    public String text = null;
    private int borderColor = 0x1A543C;
    private int fillColor2 = 0x0F3123;
    private int textColor5 = 0xFFFFFF;
    private int focusBorderColor = 0x1A543C;
    private int focusFillColor = 0x2A9287;
    private int focusTextColor = 0xFFFFFF;
    /**
     * Initialised from borderColor because that field is declared above it, so it starts at that
     * value; it colours only the label.
     */
    public int color = this.borderColor;
    private int inputMode = 0;
    public boolean outlined = false;

    public InputField(String label, int mode) {
        super(16);
        this.label4 = label;
        this.inputMode = mode;
    }

    public final void paint(Graphics g, int x, int y) {
        // The caller's clip is saved so it can be put back after clipRect narrows drawing to this
        // component.
        int clipXLocal = g.getClipX();
        int clipYLocal = g.getClipY();
        int clipWLocal = g.getClipWidth();
        int clipHLocal = g.getClipHeight();
        g.clipRect(x, y, this.getWidth(), this.getHeight());
        int drawX = 0;
        if (this.label4 != null) {
            g.setColor(this.color);
            g.drawString(this.label4, x, y + (this.getHeight() - DrawUtil.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
            // The box starts right after the label's pixel width, or at the left edge when there
            // is no label.
            drawX += DrawUtil.font.stringWidth(this.label4);
        }

        // The box is skipped when the label leaves one pixel or less of width.
        if (this.getWidth() > drawX + 1) {
            if (this.outlined) {
                g.setColor(this.isKeyChainEnabled() ? this.focusBorderColor : this.borderColor);
                // Two nested one-pixel outlines, the inner one inset by one, frame a fill inset by
                // two on each side.
                g.drawRect(x + drawX, y, this.getWidth() - drawX - 1 - 1, this.getHeight() - 1);
                g.drawRect(x + drawX + 1, y + 1, this.getWidth() - drawX - 1 - 3, this.getHeight() - 3);
                g.setColor(this.isKeyChainEnabled() ? this.focusFillColor : this.fillColor2);
                g.fillRect(x + drawX + 2, y + 2, this.getWidth() - drawX - 1 - 4, this.getHeight() - 4);
            } else {
                g.setColor(this.isKeyChainEnabled() ? this.focusFillColor : this.fillColor2);
                g.fillRect(x + drawX, y, this.getWidth() - drawX - 1, this.getHeight());
            }

            if (this.text != null) {
                g.setColor(this.isKeyChainEnabled() ? this.focusTextColor : this.textColor5);
                String renderText = this.text;
                // mode 1 masks the text
                if (this.inputMode == 1) {
                    renderText = "";

                    // One asterisk per character, so "abc" renders as "***".
                    for (int i = this.text.length() - 1; i >= 0; i--) {
                        renderText += "*";
                    }
                }

                g.drawString(renderText, x + drawX + 3, y + this.getHeight() / 2 - DrawUtil.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(clipXLocal, clipYLocal, clipWLocal, clipHLocal);
    }
}
