/*
 * Check box control that paints a coloured square with an optional caption beside it, and flips
 * its checked state on toggle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBox extends UiComponent {
    private String text = null;
    private boolean checked = false;
    private int boxSize;
    private int uncheckedColor = 995619;
    private int checkedColor = 2790023;

    public CheckBox(String text, boolean flag) {
        super(37);
        this.text = text;
        this.checked = flag;
        // The square's side is copied from DrawUtil.lineHeight once, at construction.
        this.boxSize = DrawUtil.lineHeight;
    }

    public final void paint(Graphics g, int dx, int dy) {
        // The incoming clip is saved here and restored at the end, so narrowing it to this
        // control's bounds does not affect whatever is painted next.
        int noX = g.getClipX();
        int noY = g.getClipY();
        int noW = g.getClipWidth();
        int noH = g.getClipHeight();
        g.clipRect(dx, dy, this.getWidth(), this.getHeight());
        g.setColor(this.isKeyChainEnabled() ? this.checkedColor : this.uncheckedColor);
        // The box colour depends on isKeyChainEnabled, and the square is centred vertically within
        // the control's height.
        g.fillRect(dx, dy + (this.getHeight() - this.boxSize) / 2, this.boxSize, this.boxSize);
        if (this.checked) {
            g.setColor(16777215);
            // Anchor 17 is horizontal centre plus top, so the mark is centred on the box's middle
            // column.
            g.drawString("*", dx + this.boxSize / 2, dy + (this.getHeight() - DrawUtil.fontHeight) / 2, 17);
        }

        if (this.text != null) {
            g.setColor(14996142);
            // The caption starts 8 pixels right of the box, top-left anchored, and is vertically
            // centred by font height.
            g.drawString(this.text, dx + 8 + this.boxSize, dy + (this.getHeight() - DrawUtil.fontHeight) / 2, 20);
        }

        g.setClip(noX, noY, noW, noH);
    }

    public final void toggle() {
        this.checked = !this.checked;
    }

    public final boolean isChecked() {
        return this.checked;
    }
}
