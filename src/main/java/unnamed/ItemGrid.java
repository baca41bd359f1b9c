/*
 * Draws a scrollable grid of fixed-size cells and moves a keyboard cursor over it. Each cell shows
 * the Drawable found at its index plus itemOffset in the items array. Size changes go through
 * updateScrollBars, which decides whether 4-pixel scrollbars are needed and grows the component to
 * make room for them. Cursor moves go through handleKey or setCursor, which call
 * ensureCursorVisible so that the next paint shows the cursor cell. paint walks only the rows and
 * columns that meet the scrolled viewport, clips to that area and restores the caller's clip
 * afterwards. Cells whose index has no array entry draw as empty boxes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemGrid extends UiComponent {

    /**
     * Added to a cell index to find its entry in items, so the grid can show a window into a
     * longer array.
     */
    private int itemOffset;

    /**
     * Content extent passed to the horizontal scrollbar in paint, set to columns * cellWidth by
     * the constructor.
     */
    private int maxScrollY;

    /**
     * Content extent passed to the vertical scrollbar in paint, set to rows * cellHeight by
     * setRows.
     */
    private int maxScrollX;

    /**
     * Row-major cell index, not offset by itemOffset: row is cursor / columns and column is cursor
     * % columns.
     */
    private int cursor ;

    private int cursorFillColor;

    private int cellFillColor;

    private int borderColor ;

    private int columns ;

    private int rows ;

    public int cellWidth , cellHeight , cellSpaceX , cellSpaceY;

    /**
     * Pixel offsets of the viewport into the content, kept up to date by ensureCursorVisible.
     */
    private int scrollX;

    private int scrollY;

    private boolean vScrollVisible;

    private boolean hScrollVisible;

    private boolean cursorVisible;

    public ItemGrid(int col , int row) {
    	this(20 , 20 , col, row);
    }
    
    /**
     * Every field is reset before the arguments are applied. setRows runs before columns is
     * assigned, so its updateScrollBars call sees columns 0 and no horizontal bar; the later call
     * settles both bars.
     */
    public ItemGrid(int cellW , int cellH , int col , int row) {
        super(99);
        itemOffset = 0;
        maxScrollY = 0;
        maxScrollX = 0;
        cursor = 0;
        cursorFillColor = 0x845D40;
        cellFillColor = 0x62390D;
        borderColor = 0x957B37;
        columns = 0;
        rows = 0;
        cellWidth = 20;
        cellHeight = 20;
        cellSpaceX = 1;
        cellSpaceY = 1;

        vScrollVisible = false;
        scrollY = 0;
        hScrollVisible = false;
        scrollX = 0;
    	cursorVisible = true;
    	cellWidth = cellW;
    	cellHeight = cellH;
        setRows(row);
        this.columns = col;
        this.maxScrollY = columns * cellWidth;
        updateScrollBars();
        selected = true;
        fillColor = 0x3C5434;
    }
    
    public final void setHeight(int i) {
    	super.setHeight(i);
    	updateScrollBars();
    }
    
    public final void setWidth(int i) {
    	super.setWidth(i);
    	updateScrollBars();
    }
    
    /**
     * A horizontal bar is needed when the width is smaller than all columns with their spacing.
     * The vertical test also counts 4 pixels for that bar. Example: 5 columns of 20 px with 1 px
     * spacing need 105 px, so a width of 100 turns the bar on and adds 4 to the height. It calls
     * super.setHeight and super.setWidth, because this class's overrides would run this method
     * again.
     */
    private void updateScrollBars() {
        // Previous states, used to detect a bar appearing or disappearing; bv holds the horizontal
        // one and bh the vertical one.
        boolean bv = hScrollVisible;
        boolean bh = vScrollVisible;
        hScrollVisible = (getWidth()  <  (cellWidth + cellSpaceX) * columns);
        vScrollVisible = (getHeight()  <  (cellHeight + cellSpaceY) * rows + (hScrollVisible ? 4 : 0));
        if (!bv && hScrollVisible) {
        	super.setHeight(getHeight() + (hScrollVisible ? 4 : 0));
        } else if (bv && !hScrollVisible) {
        	super.setHeight(getHeight() - (hScrollVisible ? 4 : 0));
        }
        if (!bh && vScrollVisible) {
        	super.setWidth(getWidth() + (vScrollVisible ? 4 : 0));
        } else if (bh && !vScrollVisible) {
        	super.setWidth(getWidth()  - (vScrollVisible ? 4 : 0));
        }
    }


    //滚动条结合光标位置移动 保证光标一直可见
    private void ensureCursorVisible() {
        // y holds the cursor cell's x position and h its y position.
        int y = cellX( cursor);
        int h = cellY( cursor);
        // If the cell starts above the viewport, scroll so its top, less one spacing, sits at the
        // top edge.
        if (h < scrollY) {
        	scrollY = (cellY( cursor ) - cellSpaceY);
        }
        else if (h + cellHeight > scrollY + getHeight() - (hScrollVisible ? 4 : 0)) {
        	// If the cell ends below the visible height (less any horizontal bar), scroll so the
        	// cell plus one spacing ends at the bottom, never below 0. Example: cellY 85, visible
        	// 60, 20+1 px cell gives 85 - 60 + 21 = 46.
        	scrollY = (Math.max(0 ,
        			cellY( cursor )
        			- (getHeight() - (hScrollVisible ? 4 : 0))
        			+ (cellHeight + cellSpaceY)));
        }

        // Same adjustment horizontally, using the width minus any vertical bar.
        if (y < scrollX) {
        	scrollX = (cellX( cursor ) - cellSpaceX);
        } else if (y + cellWidth > scrollX + getWidth() - (vScrollVisible ? 4 : 0)) {
        	scrollX = (Math.max(0 ,
        			cellX( cursor )
        			- (getWidth() - (vScrollVisible ? 4 : 0))
        			+ (cellWidth + cellSpaceX)));
        }
    }

    /**
     * Each cell includes a leading spacing. With 20 px cells, 1 px spacing and 5 columns, index 7
     * is column 2, so 2*21+1 = 43.
     */
    private int cellX( int i ) {
        return (i % columns) * (cellWidth + cellSpaceX) + cellSpaceX;
    }

    /**
     * Index 7 with 5 columns is row 1, so its top is 1*21+1 = 22.
     */
    private int cellY( int i ) {
        return (i / columns) * (cellHeight + cellSpaceY) + cellSpaceY;
    }

    public final void paint(Graphics g, int x, int y) {
    	advanceFrame();
        // Visible cell area after removing the 4-pixel scrollbar strips.
        int ow = getWidth() - (vScrollVisible ? 4 : 0);
        int oh = getHeight() - (hScrollVisible ? 4 : 0);
        if (selected) {
            g.setColor(fillColor);
            g.fillRect(x, y, ow, oh);
        }
        // The caller's clip is saved so it can be put back after clipping to the viewport.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, ow, oh);
        Drawable img;

        // Rows stop once their top passes the viewport bottom; the inner test skips rows that end
        // above scrollY.
        for (int row = 0, cy = cellSpaceY; row < rows && cy < scrollY + oh; row++, cy += (cellHeight + cellSpaceY)) {
            if (cy > scrollY - cellHeight) {
                int ry = cy - scrollY + y;
                for (int col = 0, cx = cellSpaceX; col < columns && cx < (scrollX + ow ); col++, cx += (cellWidth + cellSpaceX)) {
                    if (cx > scrollX - cellWidth) {
                        int rx = cx - scrollX + x;
                        // Grid-relative index; getItem adds itemOffset.
                        int idx = row * columns + col;

                        // The cursor cell is highlighted only while cursorVisible and
                        // isKeyChainEnabled() both hold.
                        g.setColor((idx == cursor && cursorVisible && isKeyChainEnabled()) ? cursorFillColor : cellFillColor);
                        g.fillRect(rx + 1, ry + 1, cellWidth - 2, cellHeight - 2);
                        if (idx == cursor && cursorVisible && isKeyChainEnabled()) {
                            // The cursor border alternates colours depending on whether
                            // frameCounter is below 8.
                            g.setColor(frameCounter < 8 ? 0x53D1C3 : 0x1E6954);
                        } else {
                            g.setColor(borderColor);
                        }
                        g.drawRect(rx, ry, cellWidth - 1, cellHeight - 1);
                        img = getItem( idx );
                        if (img != null) {
                            img.draw(g, rx , ry , cellWidth, cellHeight);
                        }
                    }
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (vScrollVisible) {
            // The vertical bar uses maxScrollX as its content height and sits in the rightmost 4
            // pixels.
            DrawUtil.drawScrollbar(g, maxScrollX, scrollY, oh, x + getWidth()  - 4, y, getHeight());
        }
        if (hScrollVisible) {
            DrawUtil.drawHScrollBar(g, maxScrollY, scrollX, ow, x, y + getHeight() - 4, getWidth());
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final Drawable getCursorItem() {
        return getItem( cursor );
    }

    /**
     * Returns null when no array is set or the shifted index is outside it, so callers treat empty
     * cells as null.
     */
    public final Drawable getItem(int i) {
    	Drawable[] items;
        return ((items = this.items) == null || i + itemOffset < 0 || i + itemOffset >= items.length ) ? null : items[ i + itemOffset ];
    }

    public final int getCursor() {
        return cursor;
    }

    public final void clearItems() {
        items = null;
    }

    public final Drawable getSelectedItem() {
    	Drawable[] items;
        return (( items = this.items) == null || cursor + itemOffset < 0 || cursor + itemOffset >= items.length) ? null : items[ cursor + itemOffset ];
    }

    /**
     * Keys 50, 52, 54 and 56 are keypad 2, 4, 6 and 8, paired with codes 1000 to 1003. Up and down
     * wrap around the whole grid, and left and right wrap within the current row. The view then
     * scrolls and the listener receives the new cursor; other keys return without notifying.
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case 50:
        	case 1002 :
        	    // one row up
                cursor = (cursor + rows * columns - columns) % (rows * columns);
                break;
            case 52:
        	case 1000 :{
        	    // one cell left, wrapping within the row
                if (cursor % columns == 0) {
                    // From column 0 it jumps to the last cell of the same row, e.g. 4 becomes 7
                    // with 4 columns.
                    cursor += columns - 1;
                } else {
                    cursor = (cursor + rows * columns - 1) % (rows * columns);
                }
                ensureCursorVisible();
                notifyListener(cursor);
                return;
            }
            case 54:
        	case 1001 :{
        	    // one cell right, wrapping within the row
                if (cursor % columns == columns - 1) {
                    // Integer division followed by multiplication snaps back to the row's first
                    // cell, e.g. 7 becomes 4.
                    cursor /= columns;
                    cursor *= columns;
                } else {
                    cursor = (cursor + rows * columns + 1) % (rows * columns);
                }
                break;
            }
            case 56:
        	case 1003 :
        	    // one row down
                cursor = (cursor + rows * columns + columns) % (rows * columns);
                break;
            default:{
                return;
            }
        }
        ensureCursorVisible();
        notifyListener(cursor);
    }

    /**
     * Unlike handleKey, this does not notify the listener.
     */
    public final void setCursor(int i) {
    	cursor = DrawUtil.clamp( i, rows * columns - 1 , 0);
        ensureCursorVisible();
    }

    public final int getColumns() {
    	return columns;
    }

    /**
     * Also resets the vertical scrollbar's content extent and rechecks both bars.
     */
    public final void setRows(int rows) {
        this.rows = rows;
        this.maxScrollX = rows * this.cellHeight;
        updateScrollBars();
    }

    /**
     * Includes a trailing spacing, so it is one spacing wider than the extent tested in
     * updateScrollBars.
     */
    public final int getContentWidth() {
        return (cellWidth + cellSpaceX) * columns + cellSpaceX;
    }

    public final int getContentHeight() {
        return (cellHeight + cellSpaceY) * rows + cellSpaceY;
    }
    private Drawable[] items;
    
    /**
     * Keeps the array itself; offset chooses which entry cell 0 shows.
     */
    public final void setItems(Drawable[] items, int offset) {
    	this.items = items;
    	this.itemOffset = offset;
    }
    
    public final boolean isTopRow() {
        return cursor / columns == 0;
    }

    public final boolean isBottomRow() {
        return cursor / columns == rows - 1;
    }

    /**
     * Index into the items array of the cursor cell.
     */
    public final int getAbsoluteIndex() {
        return itemOffset + cursor;
    }

    public final void onShow() {
        notifyListener(cursor);
    }

    public final void onHide() {
        notifyListener(cursor);
    }
}
