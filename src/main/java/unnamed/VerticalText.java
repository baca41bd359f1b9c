/*
 * Draws a string vertically, one character per line, centred in the component's width. When
 * selected it adds a frame and fill, and when marked it adds arrow images above and below. The
 * string constructor wraps each character in its own BitmapText inside a RichText line. paint
 * stacks these lines downward from topMargin, with colours that follow isKeyChainEnabled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VerticalText extends UiComponent
{
    private Image[] icons = null;
    public RichText[] lines = null;
    private int textColor3 = 14996142;
    private int selectedTextColor = 16777215;
    private int borderColor = 995619;
    private int selectedFill = 2790023;
    private int selectedBorder = 1725500;
    private int normalBorder = 1725500;
    public boolean marked = false;
    private boolean textVisible = true;
    public int topMargin = 0;
    public int lineSpacing = 3;

    public VerticalText() {
        super(194);
    }

    /**
     * Marks the component selected; a null or empty string leaves lines null, so no text is drawn.
     */
    public VerticalText(final String s) {
        this();
        this.selected = true;
        BitmapText[] array = null;
        if (s != null && s.length() > 0) {
            array = new BitmapText[s.length()];
            for (int i = 0; i < s.length(); ++i) {
                final char char1 = s.charAt(i);
                array[i] = new BitmapText(String.valueOf(char1), GameState.font);
            }
        }
        final BitmapText[] array2 = array;
        if (array2 != null) {
            final RichText[] array3 = new RichText[array2.length];
            for (int j = 0; j < array3.length; ++j) {
                array3[j] = new RichText();
                array3[j].appendStyled(array2[j]);
            }
            final RichText[] array4 = array3;
            this.lines = array4;
        }
    }

    public final void paint(final Graphics graphics, final int n, final int n2) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Drawing is clipped to the component's bounds; the caller's clip is saved so it can be
        // restored on both exits.
        graphics.clipRect(n, n2, this.getWidth(), this.getHeight());
        if (this.selected) {
            graphics.setColor(this.isKeyChainEnabled() ? this.selectedBorder : this.normalBorder);
            graphics.drawRect(n, n2, this.getWidth() - 1, this.getHeight() - 1);
            graphics.drawRect(n + 1, n2 + 1, this.getWidth() - 3, this.getHeight() - 3);
            graphics.setColor(this.isKeyChainEnabled() ? this.selectedFill : this.borderColor);
            // The fill starts two pixels in horizontally but covers the full height, leaving the
            // two-pixel side borders visible.
            graphics.fillRect(n + 2, n2, this.getWidth() - 4, this.getHeight());
        }
        if (!this.textVisible) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        if (this.lines != null) {
            int n3 = n2 + this.topMargin;
            for (int i = 0; i < this.lines.length; ++i) {
                this.lines[i].currentColor = (this.isKeyChainEnabled() ? this.selectedTextColor : this.textColor3);
                // Anchor 17 is Graphics.TOP | HCENTER, centring each character on the middle of
                // the width. Each line steps down by its height plus lineSpacing, so 12 + 3 puts
                // the third character 30 pixels below the first.
                this.lines[i].paint(graphics, n + this.getWidth() / 2, n3, 17);
                n3 += this.lines[i].lineHeight + this.lineSpacing;
            }
        }
        // The border is drawn again over the text when highlighted, so glyphs never cover it.
        if (this.isKeyChainEnabled() && this.selected) {
            graphics.setColor(this.selectedBorder);
            graphics.drawRect(n, n2, this.getWidth() - 1, this.getHeight() - 1);
            graphics.drawRect(n + 1, n2 + 1, this.getWidth() - 3, this.getHeight() - 3);
        }
        // The clip is restored before the arrows because they are drawn outside the bounds, above
        // the top edge and below the bottom edge.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (this.marked) {
            DrawUtil.drawImage(graphics, GameState.arrowImage, 5, n + this.getWidth() / 2, n2 + 2 - GameState.arrowImage.getWidth(), 17);
            DrawUtil.drawImage(graphics, GameState.arrowImage, 6, n + this.getWidth() / 2, n2 - 2 + this.getHeight(), 17);
        }
    }
}
