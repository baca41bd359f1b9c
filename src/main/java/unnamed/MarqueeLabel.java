/*
 * Single-line label that shows either a RichText or, in image mode, a BitmapText, clipped to its
 * own bounds. Content narrower than the control is placed by offsetY: 0 for alignment 1, centered
 * otherwise. Content at least as wide scrolls: each tick() moves offsetX by one pixel and wraps
 * it, and paint draws at x - offsetX * scrollDirection. setText and setImage reset offsetX and
 * both width setters recompute the offsets, so tick and paint use values that match the current
 * width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.MainCanvas;

/**
 * 文本滚动控件。
 * <p>文本超出控件边界时自动滚动，在文本不超出边界时会自动对齐方向。
 *
 */
public final class MarqueeLabel extends UiComponent {
    /**
     * Direction 1 draws at x - offsetX, so a growing offsetX slides the content left.
     */
    private static int defaultScroll = 1; //默认滚动方向
    /**
     * Direction -1 draws at x + offsetX, so the content slides right.
     */
    private static int scrollLeft = -1; //反向滚动
    private RichText text; //文本
    private int scrollDirection; //滚动方向
    private int alignment2; //对齐方式
    public boolean scrolling; //滚动状态
    private int textColor2; //文本颜色
    private int backColor; //背景颜色
    private int offsetX; //滚动偏移
    /**
     * Horizontal start for content narrower than the control; only that paint path reads it.
     */
    private int offsetY; //对齐偏移
    private boolean imageMode; //是否图片模式
    private BitmapText image; //文字图片

    public MarqueeLabel () {
        this("");
    }

    private MarqueeLabel(String markup) {
        this(new RichText(markup));
    }

    private MarqueeLabel(RichText richText) {
        this(richText, defaultScroll);
    }

    /**
     * Any scroll value other than -1 falls back to direction 1.
     */
    private MarqueeLabel(RichText richText, int scroll){
        super(146);
        scrollDirection = defaultScroll;
        alignment2 = 0;
        scrolling = false;
        textColor2 = 16777215;
        backColor = 995619;
        offsetX = 0;
        offsetY = 0;
        imageMode = false;
        image = null;
        posX = 0;
        posY = 0;
        // The default size is one text line across the full screen width.
        super.setWidth(MainCanvas.screenWidth);
        setHeight(DrawUtil.lineHeight);
        setText(richText);
        if (scroll == scrollLeft){
            scrollDirection = scroll;
        } else {
            scrollDirection = defaultScroll;
        }
        // setText above aligned the text using the default direction; this repeats the step with
        // the final direction. For example, width 100, text width 150 and direction -1 give
        // offsetX -50, so the text's right end meets the right edge.
        alignOverflowingText();
        setEnabled(false);
    }

    /**
     * Image-mode label. Unlike the text constructors it leaves position and size unset, so callers
     * size it, for instance through setImageWidth.
     */
    public MarqueeLabel(boolean imageMode) {
        super(146);
        scrollDirection = defaultScroll;
        alignment2 = 0;
        scrolling = false;
        textColor2 = 16777215;
        backColor = 995619;
        offsetX = 0;
        offsetY = 0;
        this.imageMode = false;
        image = null;
        this.imageMode = true;
    }
    /**
     * 设置滚动文本。
     * @param text 文本内容
     */
    public final void setText(RichText text){
        this.text = text;
        // Restarts scrolling from the start position for the new content.
        offsetX = 0;
        if(text != null) {
            if(this.text.totalWidth > getWidth()) {
                alignOverflowingText();
            } else {
                centerText();
            }
        }
    }

    public final void setText(String markup) {
        // Null clears the text without touching the offsets, and paint then draws nothing in text
        // mode.
        if (markup == null){
            text = null;
            return;
        }
        setText(new RichText(markup));
    }

    public final void setImage(BitmapText image){
        this.image = image;
        offsetX = 0;
        if(image != null) {
            if(this.image.getWidth() > getWidth()) {
                alignOverflowingImage();
            } else {
                centerImage();
            }
        }
    }

    public final RichText getText(){
        return text;
    }

    /**
     * Whether the text fits depends on the width, so a new width re-chooses between the scroll
     * start and centering.
     */
    public final void setWidth(int width) {
        super.setWidth(width);
        if (text != null) {
            if (text.totalWidth > getWidth()){
                alignOverflowingText();
            } else {
                centerText();
            }
        }
    }

    public final void setImageWidth(int width){
        super.setWidth(width);
        if (image != null) {
            // Compares the image width against the control width.
            if (image.getWidth() > getWidth()){
                alignOverflowingImage();
            } else {
                centerImage();
            }
        }
    }

    private void alignOverflowingImage(){
        if(image == null || image.getWidth() <= getWidth()) return;
        if(scrollDirection == scrollLeft) {
            offsetX = -(text.totalWidth - getWidth());
        } else {
            offsetX = 0;
        }
    }

    private void alignOverflowingText(){
        // Leaves offsetX alone when there is nothing to scroll.
        if(text == null || text.totalWidth <= getWidth()) return;
        if(scrollDirection == scrollLeft) {
            offsetX = -(text.totalWidth - getWidth());
        } else {
            offsetX = 0;
        }
    }

    private void centerText(){
        // Only strictly narrower text moves offsetY; text of equal width keeps the old value and
        // scrolls instead. With width 100 and text width 60, any alignment but 1 gives offsetY 20.
        if(this.text.totalWidth < getWidth()) {
            if(alignment2 == 1) {
                offsetY = 0;
            } else if(alignment2 == 1) {
                offsetY = getWidth() - text.totalWidth;
            } else {
                offsetY = (getWidth() - text.totalWidth) / 2;
            }
        }
    }

    private void centerImage(){
        if(image.getWidth() < getWidth()) {
            if(alignment2 == 1) {
                offsetY = 0;
            } else if(alignment2 == 1) {
                offsetY = getWidth() - image.getWidth();
            } else {
                offsetY = (getWidth() - image.getWidth()) / 2;
            }
        }
    }

    public final void setAlignment(int alignment){
        alignment2 = alignment;
    }

    /**
     * Each call advances one pixel. In direction 1, with width 100 and text width 150, offsetX
     * runs from 0 to 150, which slides the text fully off the left edge. It then jumps to -100 so
     * the text re-enters from the right edge. In direction -1, offsetX runs up to 100 and then
     * jumps to -150, just off the left edge.
     */
    public final void tick(){
        if (text != null && text.totalWidth >= getWidth()) {
            if (scrollDirection == defaultScroll) {
                if (offsetX < text.totalWidth) {
                    offsetX++;
                } else {
                    offsetX = -getWidth();
                }
            } else {
                if (offsetX < getWidth()) {
                    offsetX++;
                } else {
                    offsetX = -text.totalWidth;
                }
            }
        }
        // Image mode uses the same cycle with the image width and the same shared offsetX field.
        if (image != null && image.getWidth() >= getWidth()) {
            if (scrollDirection == defaultScroll) {
                if (offsetX < image.getWidth()) {
                    offsetX++;
                } else {
                    offsetX = -getWidth();
                }
            } else {
                if (offsetX < getWidth()) {
                    offsetX++;
                } else {
                    offsetX = -image.getWidth();
                }
            }
        }
    }

    public final void paint(Graphics g, int x, int y) {
        if (text != null && !imageMode) {
            // Saves the caller's clip, draws inside its intersection with the control bounds, and
            // restores it afterwards, so scrolled content never spills outside the control.
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(x, y, getWidth(), getHeight());
            if(selected){
                g.setColor(backColor);
                g.fillRect(x, y, getWidth(), getHeight());
            }
            g.setColor(textColor2);
            // Centers the line vertically within the control height.
            y += (getHeight() - text.lineHeight) / 2;
            if (text.totalWidth >= getWidth()) {
                text.paint(g, x - offsetX * scrollDirection, y, Graphics.LEFT | Graphics.TOP);
            } else {
                text.paint(g, x + offsetY, y, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(cx, cy, cw, ch);
        }
        // imageMode decides which content is drawn: a text on an image-mode label is not painted,
        // and the reverse.
        if (image != null && imageMode) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(x, y, getWidth(), getHeight());
            if(selected){
                g.setColor(backColor);
                g.fillRect(x, y, getWidth(), getHeight());
            }
            g.setColor(textColor2);
            y += (getHeight() - image.getFontHeight()) / 2;
            if (image.getWidth() >= getWidth()) {
                image.drawGlyphs(g, x - offsetX * scrollDirection, y, Graphics.LEFT | Graphics.TOP);
            } else {
                image.drawGlyphs(g, x + offsetY, y, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(cx, cy, cw, ch);
        }
    }

}
