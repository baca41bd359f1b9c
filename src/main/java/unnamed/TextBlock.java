package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A row that wraps a RichText source to the row width and draws the
 * resulting lines with the given alignment.
 */
public final class TextBlock implements RowRenderer {

    // ==================== Alignment Flags ========================================
    // Alignment uses the Graphics anchor bits:
    //   HCENTER = 1, VCENTER = 2, RIGHT = 8, TOP = 16, BOTTOM = 32

    // ==================== Instance Fields ========================================
    private RichText source;
    private RichText[] items;
    private int alignment;
    private int totalHeight;

    // ==================== Construction ==========================================

    public TextBlock(RichText source) {

        this.source = null;
        items = null;
        alignment = Graphics.TOP | Graphics.HCENTER;

        totalHeight = 0;
        this.source = source;
    }

    public TextBlock(RichText source, int alignment) {

        this.source = null;
        items = null;
        this.alignment = Graphics.TOP | Graphics.HCENTER;

        totalHeight = 0;
        this.source = source;
        this.alignment = alignment;
    }

    // ==================== RowRenderer Interface =================================

    public final void setSelectedIndex(int width) {

        if (source == null || source.size() == 0) return;
        // Wrapping is redone whenever a width is set, and the height is the sum of the wrapped
        // line heights. An empty source keeps the previous layout.
        items = source.wrap(width);
        totalHeight = 0;
        for (int i = 0; i < items.length; i++) {
            totalHeight += items[i].lineHeight;
        }
    }

    public final int getRowWidth() {

        if (items == null) return 0;
        // Reports the width of the widest wrapped line.
        int w = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i].totalWidth > w) w = items[i].totalWidth;
        }
        return w;
    }

    public final int getRowHeight() {

        return totalHeight;
    }

    public final void drawRow(Graphics g, int x, int y, int width, boolean selected) {

        if (items == null) return;
        int ay = y;
        int tmpy;
        for (int i = 0; i < items.length; i++) {
            tmpy = ay;
            // White for the selected row, otherwise the dark body colour.
            items[i].currentColor = selected ? 0xffffff : 0x41332a;
            // Vertical alignment of the whole block
            if ((alignment & Graphics.VCENTER) != 0) { //render from center?
                // VCENTER lifts the block by half its total height, so the block is centred on y.
                tmpy -= totalHeight / 2;
            } else if ((alignment & Graphics.BOTTOM) != 0) { //render from bottom?
                // BOTTOM lifts the block by its full total height, so the block ends on y.
                tmpy -= totalHeight;
            }
            // Per-line horizontal alignment
            int lineX = x;
            if ((alignment & Graphics.HCENTER) != 0) {
                // Each line is aligned on its own, so lines of different lengths centre or
                // right-align independently.
                lineX = x + width / 2 - items[i].totalWidth / 2;
            } else if ((alignment & Graphics.RIGHT) != 0) {
                lineX = x + width - items[i].totalWidth;
            }

            items[i].paint(g, lineX, tmpy, 20); //render left-top
            ay += items[i].lineHeight;
        }
    }

    public final String toString() {

        // Throws if the block was built with a null source.
        return source.toString();
    }
}
