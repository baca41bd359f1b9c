package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.MainCanvas;

/**
 * Dialog with a scrollable text body and two captions at the screen bottom.
 *
 * <p>An optional triangle tip points from the dialog to the given touch
 * point when that point lies on screen outside the dialog. The body scrolls
 * with keys 2 (up) and 8 (down).</p>
 */
public final class ConfirmDialog extends Container {

    // ==================== Constants =============================================
    public static final int dialogWidth = (MainCanvas.screenWidth << 1) / 3;
    /**
     * The default size is two thirds of the screen width and three lines of text plus 6 pixels
     * high.
     */
    public static final int dialogHeight = DrawUtil.lineHeight * 3 + 6;

    // ==================== Instance Fields ========================================
    private int touchX;           // Point the tip triangle aims at
    private int touchY;
    private int tipX;             // Triangle corner vertices for the tip
    private int tipY;
    private int tipX2;
    private int tipY2;
    private RichText[] lines;    // Wrapped content lines
    private int lineCount;
    private boolean showTip;      // Whether the tip triangle is drawn
    private int scrollOffset;     // Pixel offset for scrolling

    public boolean dismissed;

    // ==================== Construction ==========================================

    /**
     * Create a dialog centered on screen with auto-wrapped content.
     */
    public ConfirmDialog(int alignment, String text, int touchx, int touchy) {

        // The alignment argument is ignored here: the centred dialog always uses type 193.
        this(193, text, (MainCanvas.screenWidth - dialogWidth) / 2, (MainCanvas.screenHeight - dialogHeight) / 2, dialogWidth, dialogHeight, touchx, touchy);
    }

    /**
     * Create a dialog at the given position with the default size.
     */
    public ConfirmDialog(int alignment, String text, int targetx, int targety, int touchx, int touchy) {

        this(alignment, text, targetx, targety, dialogWidth, dialogHeight, touchx, touchy);
    }

    private ConfirmDialog(int alignment, String text, int targetx, int targety, int width, int height, int touchx, int touchy) {

        this(alignment, new RichText(text), targetx, targety, width, height, touchx, touchy);
    }

    private ConfirmDialog(int alignment, RichText text, int targetx, int targety, int width, int height, int touchx, int touchy) {

        super(192);
        this.showTip = true;
        this.scrollOffset = 0;
        dismissed = false;
        defaultType = alignment;
        posX = targetx;
        posY = targety;
        setWidth(width);
        setHeight(height);
        this.touchX = touchx;
        this.touchY = touchy;
        // Show the tip only if the touch point is on screen and outside the dialog
        showTip = (this.touchX == -1 && this.touchY == -1) ? false : DrawUtil.rectContains(this.posX, this.posY, this.getWidth(), this.getHeight(), this.touchX, this.touchY) ? false : DrawUtil.rectContains(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, this.touchX, this.touchY);
        // Compute the tip triangle — from the dialog edge facing the touch point
        if (showTip) {
            // Edges are checked in order above, below, left, right. A touch that is diagonal to
            // the dialog therefore uses the top or bottom edge.
            if (this.touchY < this.posY) {
                // Touch is above dialog — base on the top edge
                this.tipX = this.posX + this.getWidth() / 2;
                this.tipY = this.posY;
                if (this.touchX <= this.posX + this.getWidth() / 2) {
                    // The second base corner goes to the quarter of the edge nearest the touch,
                    // making a triangle from the edge midpoint.
                    this.tipX2 = this.posX + this.getWidth() / 4;
                } else {
                    this.tipX2 = this.posX + this.getWidth() * 3 / 4;
                }
                this.tipY2 = this.posY;
            } else if (this.touchY > this.posY + this.getHeight()) {
                // Touch is below dialog — base on the bottom edge
                this.tipX = this.posX + this.getWidth() / 2;
                this.tipY = this.posY + this.getHeight();
                if (this.touchX <= this.posX + this.getWidth() / 2) {
                    this.tipX2 = this.posX + this.getWidth() / 4;
                } else {
                    this.tipX2 = this.posX + this.getWidth() * 3 / 4;
                }
                this.tipY2 = this.posY + this.getHeight();
            } else if (this.touchX < this.posX) {
                // Touch is left of dialog — base on the left edge
                this.tipX = this.posX;
                this.tipY = this.posY + this.getHeight() / 2;
                this.tipX2 = this.posX;
                if (this.touchY <= this.posY + this.getHeight() / 2) {
                    this.tipY2 = this.posY + this.getHeight() / 4;
                } else {
                    this.tipY2 = this.posY + this.getHeight() * 3 / 4;
                }
            } else if (this.touchX > this.posX + this.getWidth()) {
                // Touch is right of dialog — base on the right edge
                this.tipX = this.posX + this.getWidth();
                this.tipY = this.posY + this.getHeight() / 2;
                this.tipX2 = this.posX + this.getWidth();
                if (this.touchY <= this.posY + this.getHeight() / 2) {
                    this.tipY2 = this.posY + this.getHeight() / 4;
                } else {
                    this.tipY2 = this.posY + this.getHeight() * 3 / 4;
                }
            }
        }
        // Wrap the content text into lines
        lines = text.wrap(width);
        this.lineCount = lines.length;
        // Set up the default OK/Back captions
        setCaptionText("确定", "返回");
    }

    // ==================== Rendering =============================================

    public final void paint(Graphics g, int offsetX, int offsetY) {

        if (lines == null) return;
        // Draw the background panel
        DrawUtil.drawBorder(g, offsetX - 5, offsetY - 5, getWidth() + 10, getHeight() + 10, DrawUtil.panelStyle);
        // Draw the tip triangle
        if (showTip) {
            g.setColor(0x3e342b);
            g.fillTriangle(touchX, touchY, tipX, tipY, tipX2, tipY2);
        }
        // Save clip and restrict to the dialog area
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(offsetX, offsetY, getWidth(), getHeight());
        // Render visible lines with scroll offset
        int drawY = offsetY - scrollOffset;
        for (int i = 0; i < lineCount; i++) {
            // Lines scrolled above the top are skipped but still advance drawY; drawing stops at
            // the first line that would cross the bottom edge.
            if (drawY < offsetY - DrawUtil.lineHeight) {
                drawY += lines[i].lineHeight;
            } else if (drawY > offsetY + getHeight() - DrawUtil.lineHeight) {
                break;
            } else {
                lines[i].paint(g, offsetX, drawY, 20);
                drawY += lines[i].lineHeight;
            }
        }
        // Restore clip
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Draw the screen-bottom captions (left and right)
        drawTextWithIcon(g, caption, 0, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT, false, captionBlink);
        drawTextWithIcon(g, subCaption, MainCanvas.screenWidth, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT, true, subCaptionBlink);
    }

    // ==================== Key Handling ==========================================

    /**
     * Handle keyboard input.
     * Key 2 (or 1002) scrolls up and key 8 (or 1003) scrolls down.
     * Key -6 navigates with code 8, key 5 (or 1004) with code 0; -7 is ignored.
     */
    public final void handleKey(int keyCode) {

        switch (keyCode) {
            case -7:
                break;
            case -6:
                notifyItemEvent(this, 8);
                break;
            // 50 and 56 are the key codes of the digits 2 and 8; 53 is the digit 5.
            case 50:
            case 1002:
                if (scrollOffset > 0) {
                    scrollOffset -= DrawUtil.lineHeight;
                    // Rounds down to a multiple of the line height, so steps stay aligned to
                    // lines.
                    scrollOffset = scrollOffset / DrawUtil.lineHeight * DrawUtil.lineHeight; // Quantize to line multiple
                }
                break;
            case 53:
            case 1004:
                notifyItemEvent(this, 0);
                break;
            case 56:
            case 1003:
                // Scrolling down stops once the offset passes content height minus the view
                // height, so the last lines can show. With 5 lines of 20 pixels and a 66-pixel
                // view, the offset stops at 40.
                if (scrollOffset <= lineCount * DrawUtil.lineHeight - getHeight()) {
                    scrollOffset += DrawUtil.lineHeight;
                    scrollOffset = scrollOffset / DrawUtil.lineHeight * DrawUtil.lineHeight;
                }
                break;
            default:
                break;
        }
    }
}
