/*
 * Shows wrapped rich text in a fixed box that scrolls vertically. setItems wraps the text to the
 * panel width and resets the offset. Each tick, clampScroll scrolls the text up one pixel if it is
 * taller than the box, and keys 3 and 9 move the offset one pixel either way. paint shifts every
 * line by scrollY and draws only lines that overlap the box, clipped to it, so all motion is
 * carried by that one field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

//
// 滚动列表。
//
public final class ScrollListPanel extends UiComponent
{

    private int topOffset = 0;
    /**
     * Pixel offset added to every line's y in paint; positive pushes the text down, negative pulls
     * it up past the top edge.
     */
    private int scrollY = 0;
    private int itemCount = 0;
    private RichText[] items = null;
    private int paddingX = 0;
    private int paddingY = 0;
    private boolean scrollEnabled = false;

    public ScrollListPanel()
    {
        this(2, 2);
    }

    public ScrollListPanel(int x, int y)
    {
        super(9);
        paddingX = x;
        paddingY = y;
        // The enabled flag was already set to true by UiComponent's field initializer, so turning
        // it off here is what sticks.
        setEnabled(false);
        this.foregroundColor = 0xffffff;
    }

    public final void tick()
    {
        super.tick();
        clampScroll();
    }

    public final void setItemsFromText(String text)
    {
        setItems(RichText.fromMarkup(text));
    }

    public final void setItems(RichText richText)
    {
        if (richText == null)
        {
            return;
        }
        items = richText.wrap(getWidth());
        itemCount = items.length;
        scrollY = 0;
        topOffset = items[0].totalWidth <= getWidth() ? 0 : posX + getWidth();

        // Content taller than the box starts a third of the way down, e.g. a 60 px high panel
        // gives scrollY 20, so upward auto-scroll begins with the first line in view.
        if ((itemCount * DrawUtil.lineHeight) > getHeight())
        {
            scrollY = getHeight() / 3;
        }
    }

    public final void paint(Graphics g, int x, int y)
    {
        if (items == null)
        {
            return;
        }
        if (selected)
        {
            DrawUtil.fillRect(g, posX - 4, posY - 4, getWidth() + 8, getHeight() + 8, DrawUtil.selectionColor);
        }
        // The caller's clip is saved because clipRect below narrows it to the panel box, and it is
        // restored after the loop.
        int clipX = g.getClipX(),
                clipY = g.getClipY(),
                clipW = g.getClipWidth(),
                clipH = g.getClipHeight();

        g.clipRect(x, y, getWidth(), getHeight());

        int penX = x + paddingX;
        int penY = y + scrollY + paddingY;

        for (int i = 0; i < items.length; i++)
        {
            // A line is skipped only once it lies wholly above the top edge, so a partly visible
            // first line is still drawn and cut by the clip.
            if (penY < y - items[i].lineHeight)
            {
                // 在可见区域上方，跳过
                penY += items[i].lineHeight;
            }
            else if (penY > y + getHeight())
            {
                // 已超出可见区域下方，后面的行不再绘制
                break;
            }
            else
            {
                items[i].currentColor = this.foregroundColor;
                items[i].paint(g, penX, penY, Graphics.TOP | Graphics.LEFT);

                penY += items[i].lineHeight;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }


    private void scrollUp()
    {// 上卷

        if (items == null)
        {
            return;
        }
        --scrollY;
        // Once all text has left the top, e.g. height 60, padding 2 and 10 lines of 12 px gives a
        // limit of -122, the offset restarts just inside the bottom at 58, so the text loops like
        // a marquee.
        if (scrollY < -this.paddingY - DrawUtil.lineHeight * this.itemCount)
        {
            scrollY = getHeight() - paddingY;
        }
    }

    //
    // 内容超出框高时，每次自动向上滚动一步。
    //
    public final void clampScroll()
    {
        if (DrawUtil.lineHeight * this.itemCount <= getHeight())
        {
            return;
        }
        scrollUp();
    }

    public final void handleKey(int code)
    {
        switch (code)
        {
            case 51: // 3
            {
                //向上滑动
                scrollUp();
                return;
            }
            case 57: // 9
            {
                //向下滑动
                if (items == null)
                {
                    return;
                }
                ++scrollY;
                // Past the bottom edge the offset jumps to minus the content height, so the text
                // re-enters from above.
                if (scrollY > getHeight())
                {
                    scrollY = -DrawUtil.lineHeight * itemCount;
                }
                return;
            }
        }
    }

}
