/*
 * Builds a 16-slot equipment grid of buttons and keeps each button's icon in step with the
 * player's equipment. layout creates the buttons in slot order and calls refresh, which copies
 * icons from the player's slots. Button i, titles[i], p.slots[i] and getEquipAt(i) all refer to
 * the same slot, so the creation order in layout ties each cell on screen to an equipment entry.
 * handleKey moves the selection with wrap-around and notifies the listener, as do onShow and
 * onHide.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import game.main.MainCanvas;

//
// 装备栏菜单
//
public final class SlotGridMenu extends Container
{

    private Player p;

    // 各装备槽位的标题
    private static String[] titles =
    {
        "项", "头", "武", "骑", "肩", "胸", "腕", "腰", "背", "腿", "暗", "时", "戒", "符", "戒", "符"
    };

    private int slotWidth = 20;
    private int slotHeight = 20;
    private int marginX = 2;
    private int marginY = 2;
    // 每行第二个槽位之后的额外间隔
    private int jx = (slotWidth + marginX) * 3;

    public SlotGridMenu(Player p)
    {
        super(128);
        this.p = p;
        layout();
    }

    public final void layout()
    {
        // Drops existing buttons first so layout can run again without duplicating slots.
        clearItems();

        Button subButton = null;

        int sx = 0;
        int sy = 0;
        sx = this.marginX;
        sy = this.marginY;
        int index = 0;
        // Three rows of four: slots 0 and 1 sit at the left, then the jx gap, then slots 2 and 3,
        // giving x positions 2, 24, 112 and 134 on rows at y 2, 24 and 46.
        for (int i = 0; i < 3; ++i)
        {
            sx = this.marginX;

            for (int j = 0; j < 4; j++, index++)
            {
                subButton = (new Button(new BitmapText(titles[index], GameState.font)));
                subButton.posX = sx;
                subButton.posY = sy;
                subButton.setWidth(this.slotWidth);
                subButton.setHeight(this.slotHeight);
                subButton.borderColor = 0x2a9287;
                subButton.focusBorderColors = new int[]{subButton.foregroundColor};
                subButton.borderColors2 = new int[]{subButton.borderColor};

                this.addItem(subButton);

                if (j == 1)
                {
                    sx += this.jx;
                }
                sx+= this.slotWidth + this.marginX;
            }
            sy += this.slotHeight + this.marginY;
        }

        // 第四行，向右错开半个槽位
        {
            // 2 + 20 + 2 + 10 = 34, so the fourth row at y 68 holds titles 12 to 15 at x 34, 56,
            // 78 and 100.
            sx = this.marginX + this.slotWidth + this.marginX + (this.slotWidth / 2);
            for (int i = 0; i < 4; ++i)
            {
                subButton =  (new Button(new BitmapText(titles[index], GameState.font)));
                subButton.posX = sx;
                subButton.posY = sy;
                subButton.setWidth(this.slotWidth);
                subButton.setHeight(this.slotHeight);

                subButton.borderColor = 0x2a9287;
                subButton.focusBorderColors = new int[]{subButton.foregroundColor};
                subButton.borderColors2 = new int[]{subButton.borderColor};
                this.addItem(subButton);

                sx += this.slotWidth + this.marginX;
                index++;
            }
        }

        // Icons are filled right away, so a freshly built grid already shows the current
        // equipment.
        refresh();
    }

    /**
     * Copies the icon of each equipment entry onto the matching button, or clears it for an empty
     * slot. slots must have at least size() entries.
     */
    public final void refresh()
    {        //装备
        for (int i = 0; i < this.size(); ++i)
        {
            Button b = (Button) getItem(i);
            if (this.p.slots[i] != null)
            {
                b.icons = new Image[]
                {
                    this.p.slots[i].item.buildIcon()
                };
            }
            else
            {
                b.icons = null;
            }
        }

        MainCanvas.refreshWeaponFlags();
    }

    /**
     * Returns the player's entry for the selected slot, with the index narrowed to short for
     * getEquipAt.
     */
    public final ItemSlot prevSelectableIndex()
    {
        int index = this.getSelectedIndex();
        return this.p.getEquipAt((short) index);
    }

    /**
     * The left margin plus seven slot-and-margin steps gives 2 + 22 * 7 = 156, enough for the
     * rightmost slot, which ends at 154.
     */
    public final int getContentWidth()
    {
        return marginX + (marginX + slotWidth) * 7;
    }
    /**
     * Four rows: 2 + (22 << 2) = 90, just past the fourth row's bottom edge at 88.
     */
    public final int getContentHeight()
    {
        return marginY + ((marginY + slotHeight) << 2);
    }

    public final boolean isTopRow()
    {
        // Four slots per row, so indexes 0 to 3 form the top row.
        if (selectedIndex < 4)
        {
            return true;
        }
        return false;
    }


    public final boolean isBottomRow()
    {
        // Indexes 12 to 15 form the staggered fourth row.
        if (selectedIndex >= 12)
        {
            return true;
        }
        return false;
    }

    public final void handleKey(int code)
    {
        // Keys 2 and 8 (0x32, 0x38) move a whole row because each row has four slots, while 4 and
        // 6 move one slot. Every move wraps: up from slot 1 gives (1 - 4 + 16) % 16 = 13, and
        // right from 15 gives 0.
        switch (code)
        {
            case 0x32:
            case 0x03ea: //-4
            {
                setSelectedIndex((selectedIndex - 4 + items.size()) % items.size()); //保证非负
                notifyListener(this.selectedIndex);
            }
            return;
            case 0x38:
            case 0x03eb: //+4
            {
                setSelectedIndex((selectedIndex + 4 + items.size()) % items.size()); //保证非负
                notifyListener(this.selectedIndex);
            }
            return;
            case 0x34:
            case 0x03e8:       // -1
            {
                setSelectedIndex((selectedIndex - 1 + items.size()) % items.size()); //保证非负
                notifyListener(this.selectedIndex);
            }
            return;
            case 0x36:
            case 0x03e9:               // +1
            {
                setSelectedIndex((selectedIndex + 1 + items.size()) % items.size()); //保证非负
                notifyListener(this.selectedIndex);
            }
            return;
        }

        super.handleKey(code);
    }

    /**
     * Showing and hiding both call the listener with the current slot.
     */
    public final void onShow()
    {
        notifyListener(this.selectedIndex);
    }

    public final void onHide()
    {
        notifyListener(this.selectedIndex);
    }



}
