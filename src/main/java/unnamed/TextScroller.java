/*
 * Fills its area with fillColor and paints word-wrapped RichText lines shifted by offset. offset
 * is a non-positive pixel value that scrollUp and scrollDown change by one line height at a time.
 * setHeight fixes scrollStep, the visible line count, which setLines uses to decide on a
 * scrollbar, so the height should be set before the text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 只读文本显示区域。
 * <p>填充背景颜色，并支持滚动功能。
 *
 */
public final class TextScroller extends UiComponent {

    private int offset = 0;
    private String text = null;
    private int lineCount = 0;
    private int scrollStep = 0;
    private boolean showScrollbar;
    private RichText[] lines = null;
    private int padding = 2;

    public TextScroller(){
        super(7);
        setEnabled(false);
    }

    public final void setText(String t){
        text = t;
        setLines(RichText.fromMarkup(t));
    }

    public final void setLines(RichText text) {
        text.currentColor = foregroundColor;
        lines = text.wrap(getWidth() - padding);
        if (lines == null) return;
        lineCount = lines.length;
        // When there are more lines than fit, the text is rewrapped 4 px narrower to free the
        // scrollbar column. Height 60 and line height 15 give scrollStep 4, so 6 lines turn the
        // scrollbar on.
        showScrollbar = scrollStep < lineCount;
        if (showScrollbar){
            lines = text.wrap(getWidth() - 4 - padding);
            lineCount = lines.length;
            showScrollbar = scrollStep < lineCount;
        }
    }

    public final void setHeight(int h){
        super.setHeight(h);
        scrollStep = h / DrawUtil.lineHeight;
    }

    public final void paint(Graphics g, int x, int y) {
        g.setColor(fillColor);
        g.fillRect(x, y, getWidth(), getHeight());
        if (lines == null || lines.length == 0) return;
        int lineX = x + padding;
        int lineY = y + offset;
        for (int i = 0; i < lines.length; i++){
            // Lines above the top are skipped, and drawing stops at the first line that would not
            // fit fully.
            if (lineY < y)
                lineY += lines[i].lineHeight;
            else
            if (lineY > y + getHeight() - lines[i].lineHeight)
                break;
            else {
                lines[i].paint(g, lineX, lineY, Graphics.LEFT | Graphics.TOP);
                lineY += lines[i].lineHeight;
            }
        }
        if (showScrollbar)
            DrawUtil.drawScrollbar(g, lineCount, -offset / DrawUtil.lineHeight, scrollStep, x + getWidth() - 4, y, getHeight());
    }

    public final String getText(){
        return this.text;
    }

    public final void scrollUp() {
        if(offset < 0)
            offset += DrawUtil.lineHeight;
    }

    public final void scrollDown() {
        // With 6 lines of 15 px and height 60, offset goes 0, -15, -30 and stops there, where
        // isAtBottom becomes true.
        if(-offset + getHeight() < lineCount * DrawUtil.lineHeight)
            offset -= DrawUtil.lineHeight;
    }

    public final boolean isAtTop()  {
        return offset == 0;
    }

    public final boolean isAtBottom(){
        return -offset + getHeight() >= lineCount * DrawUtil.lineHeight;
    }

}
