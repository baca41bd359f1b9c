/*
 * Builds a crafting screen on which the player places one base equipment item in slot 0, up to
 * four scroll-type items in slots 1–4 and one fragment in slot 5, all drawn from two bag pages
 * shown below the slots, then previews the result or submits it. Choosing or removing an item goes
 * through ChoiceDialog popups, and their replies return to handle(Container, UiComponent, int),
 * where dialog types 0, 1 and 2 pick the branch. Each accepted item is stored in equipped, with
 * its bag slot number in the parallel levels array, where -1 marks an empty entry. After each
 * change findNextSelectable marks which bag cells may be picked next. Submitting sends levels in a
 * packet, and the reply reaches onAction.
 */
package unnamed;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.Packet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 自制界面
public final class CraftScreen extends Container implements SelectionListener, ActionHandler, ActionListener {

    /**
     * Eight buttons built in layout from slotLabels: 0 holds the base item, 1–4 the scroll-type
     * items, 5 the fragment, 6 opens the preview and 7 submits.
     */
    private Button[] slots;
    /**
     * Disabled full-width row under the buttons; updateInfo writes the focused item's description
     * into it.
     */
    private Button infoLabel;
    /**
     * Holds the two GridPanel bag pages; its selected index is the page number used by
     * prevSelectableIndex.
     */
    private HorizontalMenu craftPanel;
    private BitmapText statusLabel;
    /**
     * Loaded once in the constructor; paint reads its height, so it must be loaded before the
     * first paint.
     */
    private Image background = null;
    private int gap;
    private int panelX;
    /**
     * Height of the filled rectangle that paint draws behind the slot area.
     */
    private int panelHeight;
    private int slotSize;
    private BitmapText[] slotLabels;
    private MarqueeLabel messageBox;
    /**
     * Player whose getItem(short) is queried for bag slots 20 to 83.
     */
    private Player itemTable;
    /**
     * Six chosen ItemSlots indexed like slots 0–5, null when empty; entries are the bag's own cell
     * objects, which findNextSelectable compares by reference.
     */
    private ItemSlot[] equipped;
    /**
     * Bag slot numbers parallel to equipped, -1 when empty; slot 7 sends the whole array, and
     * countCrystals counts the set entries at indexes 1–4.
     */
    private short[] levels;
    
    public CraftScreen()
    {
        super(86);
        gap = 2;
        // panelX is used as the message box height in layout, not as an x position.
        panelX = DrawUtil.lineHeight + 2;
        panelHeight = 122;
        slotSize = DrawUtil.lineHeight + 2;
        slotLabels = null;
        itemTable = GameState.session.player;
        equipped = new ItemSlot[6];
        levels = new short[6];
        // Placeholder only; layout replaces it with the scrolling message box that is actually
        // added.
        messageBox = new MarqueeLabel();
        statusLabel = null;
        hoverText = new BitmapText("\u81ea\u5236", GameState.font);
// (\u786E\u5B9A \u8FD4\u56DE)
        setCaptionText("\u786E\u5B9A", "\u8FD4\u56DE");
// 2116168
        fillColor = 0x204a48;
// 4076587 10324853 4076587 7759189
        borderColors = new int[] {
            0x3e342b, 0x9d8b75, 0x3e342b, 0x766555
        };
        CraftScreen craftscreen = this;
        // slotLabels must be filled before layout runs, because layout builds each button from
        // these labels.
        craftscreen.slotLabels = new BitmapText[8];
// (\u88C5 \u6676 \u6676 \u6676 \u6676 \u7279 \u9884\u89C8 \u5236\u4F5C)
        String as[] = {
            "\u88c5", "\u6676", "\u6676", "\u6676", "\u6676", "\u7279", "\u9884\u89c8", "\u5236\u4f5c"
        };
        for(int i = 0; i < 8; i++)
            craftscreen.slotLabels[i] = new BitmapText(as[i], GameState.font);

        // layout creates slots, infoLabel, craftPanel, statusLabel and the final messageBox, so
        // every later call depends on it having run.
        layout();
        craftscreen = this;
// (/diy_bg.png)
        craftscreen.background = DrawUtil.loadImage("/diy_bg.png");
        GameState.loadImageCache();
        // All entries start at -1, so countCrystals starts at 0 and nothing counts as selected.
        for(int i = 0; i < levels.length; i++)
            levels[i] = -1;

        // Mode 1 activates only bag items that pass isEquip, have colorIndex 5 and are not charms,
        // so the base item must be chosen before anything else.
        findNextSelectable(1);
        // Registers this screen for both callback roles, so button presses and dialog replies both
        // come back to handle.
        setListener((ActionHandler) this);
        setListener((SelectionListener) this);
    }

    public final void layout()
    {
        // Running y offset that later adds the bottom edge of the last button row to find where
        // the bag panel starts.
        int i = Container.EXTRA_HEIGHT + gap;
        this.slots = new Button[8];
        for(int j = 0; j < 8; j++)
            this.slots[j] = new Button(this.slotLabels[j]);

        // k is the top margin inside the border and l the y of the first button row; the rows
        // below are offsets from l.
        int k = this.altBorderThickness + (this.gap << 2);
        int l = k + Container.EXTRA_HEIGHT;
        this.slots[0].posX = (this.getWidth() - this.slotSize) / 2;
        this.slots[0].posY = l;
        // Slots 1/3 and 2/4 mirror each other around the centre: the left pair ends at width/2 -
        // slotSize - 5 and the right pair starts at width/2 + slotSize + 5.
        this.slots[1].posX = this.getWidth() / 2 - (this.slotSize << 1) - 5;
        // With a slotSize of 14, the rows sit at l, l+17, l+37, l+54 and l+72 for slots 0, 1–2,
        // 3–4, 5 and 6–7.
        this.slots[1].posY = l + this.slotSize + 3;
        this.slots[2].posX = this.getWidth() / 2 + this.slotSize + 5;
        this.slots[2].posY = l + this.slotSize + 3;
        this.slots[3].posX = this.getWidth() / 2 - (this.slotSize << 1) - 5;
        this.slots[3].posY = l + (this.slotSize << 1) + 9;
        this.slots[4].posX = this.getWidth() / 2 + this.slotSize + 5;
        this.slots[4].posY = l + (this.slotSize << 1) + 9;
        this.slots[5].posX = (this.getWidth() - this.slotSize) / 2;
        this.slots[5].posY = l + this.slotSize * 3 + 12;
        // Slots 6 and 7 are twice as wide as the others, and they also sit symmetrically: slot 6
        // ends at width/2 - slotSize - 2 and slot 7 starts at width/2 + slotSize + 2.
        this.slots[6].posX = this.getWidth() / 2 - this.slotSize * 3 - 2;
        this.slots[6].posY = l + (this.slotSize << 2) + 16;
        this.slots[7].posX = this.getWidth() / 2 + this.slotSize + 2;
        this.slots[7].posY = l + (this.slotSize << 2) + 16;
        for(int l2 = 0; l2 < 8; l2++)
        {
            // The first six buttons are square item cells; the last two hold two-character labels
            // and get double width.
            if(l2 < 6)
                this.slots[l2].setWidth(this.slotSize);
            else
                this.slots[l2].setWidth(this.slotSize << 1);
            this.slots[l2].setHeight(this.slotSize);
            this.slots[l2].borderColors2 = (new int[] {
                0x53d1c3
            });
            this.addItem(this.slots[l2]);
        }

        this.infoLabel = new Button();
        this.infoLabel.setEnabled(false);
        this.infoLabel.posX = 0;
        // With posX fixed at 0 the width works out to the full screen width.
        this.infoLabel.setWidth(this.getWidth() - 2 * this.infoLabel.posX);
        this.infoLabel.posY = this.slots[7].posY + this.slotSize + this.gap;
        this.infoLabel.setHeight(this.slotSize);
        this.addItem(this.infoLabel);
        // i1 is the bottom edge of slot 7, so k ends up as EXTRA_HEIGHT + 2*gap + that bottom
        // edge, the top of the bag panel.
        int i1 = this.slots[7].posY + this.slots[7].getHeight();
        i += i1;
        k = i += this.gap;
        this.craftPanel = new HorizontalMenu();
        this.craftPanel.visible2 = false;
        this.craftPanel.setWidth(this.getWidth());
        this.craftPanel.setHeight(115);
        this.craftPanel.posX = (this.getWidth() - this.craftPanel.getWidth()) / 2;
        this.craftPanel.posY = k + this.gap;
// (\u80CC\u53051)
        GridPanel gridpanel = new GridPanel("\u80cc\u53051", 20, 32, 8, 4);
        this.craftPanel.addItem((UiComponent) gridpanel);
        // This screen listens to each grid, so moving the grid cursor reaches onSelect and
        // refreshes infoLabel.
        gridpanel.grid.setListener(this);
// (\u80CC\u53052)
        GridPanel gridpanel1 = new GridPanel("\u80cc\u53052", 52, 32, 8, 4);
        this.craftPanel.addItem((UiComponent) gridpanel1);
        gridpanel1.grid.setListener(this);
        this.addItem((UiComponent) this.craftPanel);
        k += this.craftPanel.getHeight() + this.gap;
// (\u8BF7\u9009\u62E9\u4E00\u4E2A\u9EC4\u8272\u88C5\u5907\uFF01)
        this.statusLabel = new BitmapText("\u8bf7\u9009\u62e9\u4e00\u4e2a\u9ec4\u8272\u88c5\u5907\uff01", GameState.font);
        this.messageBox = new MarqueeLabel(true);
        // Inset from the left edge and given the same margin on the right by subtracting twice
        // posX from the width.
        this.messageBox.posX = this.posX + UiComponent.borderColorCount + 10;
        this.messageBox.setImageWidth(this.getWidth() - (this.messageBox.posX << 1));
        this.messageBox.posY = k;
        this.messageBox.setHeight(this.panelX);
        this.messageBox.setImage(this.statusLabel);
        this.messageBox.selected = true;
        this.addItem(this.messageBox);
        this.craftPanel.propagateKey();
        // Starts on the first bag page, so prevSelectableIndex initially yields slots 20 to 51.
        this.craftPanel.setSelectedIndex(0);
    }

    public final void paint(Graphics g, int i, int j)
    {
        int k = altBorderThickness;
        MainCanvas.fillBackground(g, 0x204a48);
        // Same vertical start as the first button row in layout, minus one gap, so the dark panel
        // sits just above the buttons.
        int l = k + Container.EXTRA_HEIGHT + gap * 3;
        g.setColor(2790023);
        g.fillRect(1, l, getWidth() - 2, panelHeight);
        // The container's own frame is drawn before the images so the background and divider
        // appear on top of it.
        paint(g);
        l += gap << 1;
        // Anchor 17 is Graphics.HCENTER|TOP; the divider below uses 3, HCENTER|VCENTER, to centre
        // it on the background image's midline.
        g.drawImage(background, getWidth() / 2, l, 17);
        g.drawImage(GameState.dividerImage, getWidth() / 2, l + background.getHeight() / 2, 3);
        // Items are painted after the images so buttons and bag cells sit on top; captions are
        // drawn last.
        paintItems(g, i, j);
        renderCaptions(g);
    }

    /**
     * When a button has focus, codes 1000 and 52 (the '4' key) become 1002, and 1001 and 54 (the
     * '6' key) become 1003, before normal container handling; other keys and other focus targets
     * pass through unchanged.
     */
    public final void handleKey(int i)
    {
        UiComponent uicomponent = getFocusTarget();
        if(uicomponent instanceof Button)
            switch(i)
            {
            case 1000:
            case 52: // '4'
                i = 1002;
                break;

            case 1001:
            case 54: // '6'
                i = 1003;
                break;
            }
        super.handleKey(i);
    }
    
    /**
     * Returns the item behind the current focus: for slots 0–5 the matching equipped entry, for
     * slots 6, 7 or other targets null, and inside the bag panel the cell under the grid cursor,
     * but only if it is active.
     */
    private ItemSlot refresh()
    {
        UiComponent uicomponent = getFocusTarget();
        if(uicomponent != craftPanel || craftPanel.prevSelectableIndex())
        {
            for(int i = 0; i < 6; i++)
                if(uicomponent == slots[i])
                    return equipped[i];

            return null;
        }
        GridPanel gridpanel = (GridPanel)craftPanel.refresh();
        ItemSlot itemslot = (ItemSlot)gridpanel.grid.getItem(gridpanel.grid.getCursor());
        if(itemslot != null && itemslot.isActive())
            return itemslot;
        return null;
    }
    
    // Bag slot number of the selected cell: 20 + page * 32 + cell index
    private short prevSelectableIndex()
    {
        GridPanel gridpanel = (GridPanel)craftPanel.refresh();
        // For example, cursor 5 on the second page gives 20 + (1 << 5) + 5 = 57.
        return (short)(20 + (craftPanel.getSelectedIndex() << 5) + gridpanel.grid.getCursor());
    }

    /**
     * Opens the type 0 dialog for a bag item: chosen slot items are inactive, so in practice only
     * eligible bag cells get here, and the dialog's second choice is what handle matches to place
     * the item.
     */
    private void openSlotMenu()
    {
        ItemSlot itemslot = refresh();
        if(itemslot == null || !itemslot.isActive() || itemslot.item == null)
            return;
        RichText richtext = itemslot.item.getDetailPanel();
        // (\u8FD4\u56DE \u9009\u62E9)
        String as[] = { "\u8fd4\u56de", "\u9009\u62e9" };
        Container container = new ChoiceDialog(0, richtext, as, true);
        container.setListener((ActionHandler) this);
        container.closeAndUnstack();
    }

    private void onSlotClicked(Button button)
    {
        // Until a base item is in slot 0, every other button only shows a hint message.
        if(equipped[0] == null && button != slots[0])
        {
// (\u8BF7\u5148\u9009\u62E9\u9EC4\u8272\u88C5\u5907\uFF01)
            MainCanvas.instance.showMessage("\u8bf7\u5148\u9009\u62e9\u9ec4\u8272\u88c5\u5907\uFF01");
            return;
        }
        if(button == slots[6])
        {
            int i = countCrystals();
            if(i == 0)
            {
// (\u8BF7\u9009\u62E9\u5408\u6210\u9700\u8981\u7684\u6C34\u6676\uFF01)
                MainCanvas.instance.showMessage("\u8bf7\u9009\u62e9\u5408\u6210\u9700\u8981\u7684\u6c34\u6676\uff01");
                return;
            }
            // The preview is a copy of the base item with colorIndex 4 and one attribute per
            // filled scroll slot; with slots 1 and 3 filled, i is 2 and attrTypes[0] and
            // attrTypes[1] come from slots 1 and 3 in that order.
            Equipment equipment = (Equipment)((Equipment)this.equipped[0].item).copy();
            equipment.colorIndex = 4;
            equipment.attrTypes = new byte[i];
            equipment.attrValues = new short[i];
            for(int j = 0, k = 1; k < 5; k++)
                if(this.levels[k] != -1 && this.equipped[k] != null)
                {
                    equipment.attrTypes[j] = ((Item2)this.equipped[k].item).attribute.type;
                    equipment.attrValues[j] = ((Item2)this.equipped[k].item).attribute.value;
                    j++;
                }

            RichText richtext = equipment.buildDescription(true);
            // (\u8FD4\u56DE)
            String as[] = { "\u8fd4\u56de" };
            // Type 2 dialog only shows the preview; handle just closes it.
            Container container = new ChoiceDialog(2, richtext, as, null, true);
            container.setListener((ActionHandler) this);
            container.closeAndUnstack();
            return;
        }
        if(button == slots[7])
        {
            int l = countCrystals();
            if(l == 0)
            {
// (\u8BF7\u9009\u62E9\u5408\u6210\u9700\u8981\u7684\u6C34\u6676\uFF01)
                MainCanvas.instance.showMessage("\u8bf7\u9009\u62e9\u5408\u6210\u9700\u8981\u7684\u6c34\u6676\uff01");
                return;
            }
            // Sends all six bag slot numbers, including -1 for empty entries; the registered
            // callback routes the server's reply to onAction.
            Packet packet = Packet.encodeShortArray(this.levels);
            GameState.registerCallback(packet, this);
            MainCanvas.instance.pushScreen(true, packet);
            return;
        }
        // The remaining buttons (0–5) get a type 1 dialog: a filled slot shows its item details
        // with a second choice that handle treats as removal; an empty slot shows a hint and a
        // single choice.
        RichText richtext1 = new RichText();
        String as2[] = null;
        if(button == slots[0])
            if(equipped[0] != null)
            {
                richtext1 = equipped[0].item.getDetailPanel();
                // (\u8FD4\u56DE \u89E3\u9664)
                as2 = (new String[] {
                    "\u8fd4\u56de", "\u89e3\u9664"
                });
            } else
            {
// (\u53EF\u4EE5\u653E\u5165\u6B66\u5668\u3001\u9632\u5177\u3001\u9970\u54C1#ffff00\u9EC4\u8272#\u88C5\u5907\u3002)
                richtext1.appendMarkup("\u53ef\u4ee5\u653e\u5165\u6b66\u5668\u3001\u9632\u5177\u3001\u9970\u54c1#ffff00\u9ec4\u8272#\u88c5\u5907\u3002");
                as2 = new String[] {
                    "\u8fd4\u56de"
                };
            }
        // Only the matching scroll slot is handled, and the loop stops there; for any other button
        // it runs through without effect.
        for(int i1 = 1; i1 < 5; i1++)
        {
            if(button != slots[i1])
                continue;
            if(equipped[i1] != null)
            {
                richtext1 = equipped[i1].item.getDetailPanel();
                // (\u8FD4\u56DE \u89E3\u9664)
                as2 = (new String[] {
                    "\u8fd4\u56de", "\u89e3\u9664"
                });
                break;
            }
// (\u9700\u8981\u9009\u62E9\u76F8\u5E94\u989C\u8272\u7684\u6C34\u6676\u3002\n#ff0000\u6B66\u5668#\uFF1A\u7EA2\u3001\u6A59\u3001\u7D2B\u3001\u767D\uFF1B\n#ff0000\u9632\u5177#\uFF1A\u9EC4\u3001\u6A59\u3001\u7EFF\u3001\u767D\uFF1B\n#ff0000\u9970\u54C1#\uFF1A\u84DD\u3001\u7EFF\u3001\u7D2B\u3001\u767D\u3002\n\u6CE8\uFF1A\u4E0D\u5141\u8BB8\u91CD\u590D\u5C5E\u6027\u3002\u4F8B\u5982\uFF1A\u4E0D\u5141\u8BB8\u4E24\u4E2A\u52A0\u529B\u91CF\u7684\u6C34\u6676\u3002)
            richtext1.appendMarkup("\u9700\u8981\u9009\u62e9\u76f8\u5e94\u989c\u8272\u7684\u6c34\u6676\u3002\n#ff0000\u6b66\u5668#\uff1a\u7ea2\u3001\u6a59\u3001\u7d2b\u3001\u767d\uff1b\n#ff0000\u9632\u5177#\uff1a\u9ec4\u3001\u6a59\u3001\u7eff\u3001\u767d\uff1b\n#ff0000\u9970\u54c1#\uff1a\u84dd\u3001\u7eff\u3001\u7d2b\u3001\u767d\u3002\n\u6ce8\uff1a\u4e0d\u5141\u8bb8\u91cd\u590d\u5c5e\u6027\u3002\u4f8b\u5982\uff1a\u4e0d\u5141\u8bb8\u4e24\u4e2a\u52a0\u529b\u91cf\u7684\u6c34\u6676\u3002");
            as2 = (new String[] {
                "\u8fd4\u56de"
            });
            break;
        }

        if(button == slots[5])
            if(equipped[5] != null)
            {
                richtext1 = equipped[5].item.getDetailPanel();
                // (\u8FD4\u56DE \u89E3\u9664)
                as2 = (new String[] {
                    "\u8fd4\u56de", "\u89e3\u9664"
                });
            } else
            {
// (\u8BF7\u9009\u62E9\u7279\u6B8A\u6750\u6599\uFF01)
                richtext1.appendMarkup("\u8bf7\u9009\u62e9\u7279\u6b8a\u6750\u6599\uFF01");
                as2 = new String[] {
                    "\u8fd4\u56de"
                };
            }
        Container container1 = new ChoiceDialog(1, richtext1, as2, true);
        container1.setListener((ActionHandler) this);
        container1.closeAndUnstack();
    }

    /**
     * Rescans bag slots 20 to 83 and sets each cell's active flag: mode 1 allows only base
     * candidates, mode 2 allows scroll items that pass canEquip plus any fragment, and any other
     * value leaves the flags as they are.
     */
    private void findNextSelectable(int i)
    {
        for(int j = 20; j < 84; j++)
        {
            ItemSlot itemslot = itemTable.getItem((short)j);
            if(itemslot == null || itemslot.item == null)
                continue;
            if(i == 1)
            {
                if(itemslot.item.isEquip() && itemslot.item.colorIndex == 5 && !itemslot.item.isCharm())
                    itemslot.setActive(true);
                else
                    itemslot.setActive(false);
            } else
            if(i == 2)
                if(itemslot.item.isScroll() && canEquip(itemslot) || itemslot.item.isFragment())
                    itemslot.setActive(true);
                else
                    itemslot.setActive(false);
            // Whatever the mode, an item already placed in one of the six slots is deactivated so
            // it cannot be picked twice.
            ItemSlot itemslot1 = itemslot;
            boolean flag = false;
            for(int i1 = 0; i1 < this.equipped.length; i1++)
            {
                if(itemslot1 != this.equipped[i1])
                    continue;
                flag = true;
                break;
            }

            if(flag)
                itemslot.setActive(false);
        }

    }

    /**
     * Requires equipped[0] to be set: it is read without a null check, and callers only get here
     * after a base pick because mode 1 keeps scroll cells inactive.
     */
    private boolean canEquip(ItemSlot itemslot)
    {
        if(itemslot == null || itemslot.item == null)
            return false;
        Item2 item2 = (Item2)itemslot.item;
        if(item2.attribute == null)
            return false;
        // Rejects a scroll whose attribute type matches one already placed in slots 1–4.
        for(int i = 1; i < 5; i++)
        {
            if(equipped[i] == null || equipped[i].item == null)
                continue;
            if(((Item2)equipped[i].item).attribute.type == item2.attribute.type)
                return false;
        }

        byte byte0 = item2.colorIndex;
        Equipment equipment = (Equipment)equipped[0].item;
        if(item2.tier > equipment.tier)
            return false;
        // Allowed colorIndex values depend on the base's hand count: 1 allows 7, 6, 4 or 1; 3
        // allows 3, 2, 4 or 1; 2 allows 5, 6, 2 or 1; any other count rejects, so a colorIndex 2
        // scroll fits a count of 3 but not a count of 1.
        if(equipment.getHandCount() == 1)
        {
            if(byte0 == 7 || byte0 == 6 || byte0 == 4 || byte0 == 1)
                return true;
        } else
        if(equipment.getHandCount() == 3)
        {
            if(byte0 == 3 || byte0 == 2 || byte0 == 4 || byte0 == 1)
                return true;
        } else
        if(equipment.getHandCount() == 2)
            if(byte0 == 5 || byte0 == 6 || byte0 == 2 || byte0 == 1)
                return true;
        return false;
    }

    /**
     * Number of filled scroll slots, 0 to 4, read from levels rather than equipped.
     */
    private int countCrystals()
    {
        int i = 0;
        for(int j = 1; j < 5; j++)
            if(levels[j] != -1)
                i++;

        return i;
    }

    /**
     * The first block handles presses on this screen itself; the switch below then handles dialog
     * replies by the closing dialog's type.
     */
    public final void handle(Container container, UiComponent uicomponent, int i)
    {
        if(container == this)
        {
            switch(i)
            {
            case 0: // '\0'
            case 8: // '\b'
                if(uicomponent.componentType == 17)
                {
                    onSlotClicked((Button)uicomponent);
                    break;
                }
                // Type 86 is passed on to the focused child, which is either a slot button or,
                // otherwise, the bag item menu.
                if(uicomponent.componentType == 86)
                {
                    UiComponent uicomponent1 = getFocusTarget();
                    if(uicomponent1.componentType == 17)
                    {
                        onSlotClicked((Button)uicomponent1);
                    } else
                    {
                        openSlotMenu();
                    }
                } else
                if(uicomponent.componentType == 99)
                    openSlotMenu();
                break;

            case 9: // '\t'
                dismiss();
                break;
            }
        }
        switch(container.defaultType)
        {
        case 0: // '\0'
            // Item pick dialog: after closing it, only the dialog's second choice changes
            // anything; null or the first choice exits.
            ChoiceDialog choicedialog = (ChoiceDialog)container;
            choicedialog.removeFromStack();
            String s = choicedialog.prevSelectableIndex();
            if(s == null || s.equals("\u8FD4\u56DE"))
                break;
            if(s.equals("\u9009\u62E9"))
            {
                ItemSlot itemslot = this.refresh();
                if(itemslot == null || itemslot.item == null)
                    break;
                if(itemslot.item.isNormalEquip() || itemslot.item.isSpecialEquip())
                {
                    ItemSlot itemslot1 = itemslot;
                    // Replacing the base reactivates the previous base cell before the new one is
                    // stored and deactivated.
                    ItemSlot itemslot3 = this.equipped[0];
                    if(itemslot3 != null && itemslot3.item != null)
                        itemslot3.setActive(true);
                    this.equipped[0] = itemslot1;
                    // The cursor still points at the picked cell, so this records that cell's bag
                    // slot number.
                    this.levels[0] = this.prevSelectableIndex();
                    this.slots[0].icons = (new Image[] {
                        itemslot1.item.getImageFor(GameState.qualityFrames), GameState.itemIcons[itemslot1.item.imageId]
                    });
                    itemslot1.setActive(false);
// (\u8BF7\u9009\u62E9\u6C34\u6676\u6216\u7279\u6B8A\u6750\u6599\uFF01\u6C34\u6676\u53EF\u901A\u8FC7\u62BD\u53D6\u5C5E\u6027\u83B7\u5F97\uFF01)
                    this.statusLabel = new BitmapText("\u8bf7\u9009\u62e9\u6c34\u6676\u6216\u7279\u6b8a\u6750\u6599\uff01\u6c34\u6676\u53ef\u901a\u8fc7\u62bd\u53d6\u5c5e\u6027\u83b7\u5f97\uff01", GameState.font);
                    this.messageBox.setImage(this.statusLabel);
                } else
                if(itemslot.item.isScroll())
                {
                    ItemSlot itemslot2 = itemslot;
                    if(this.canEquip(itemslot2))
                    {
                        int j;
                        // Fills the first empty scroll slot; j reaching 5 means all four were
                        // already taken.
                        for(j = 1; j <= 4; j++)
                        {
                            if(this.equipped[j] != null)
                                continue;
                            this.equipped[j] = itemslot2;
                            this.levels[j] = this.prevSelectableIndex();
                            this.slots[j].icons = (new Image[] {
                                itemslot2.item.getImageFor(GameState.qualityFrames), GameState.itemIcons[itemslot2.item.imageId]
                            });
                            itemslot2.setActive(false);
                            break;
                        }

                        if(j > 4)
                        {
// (\u6C34\u6676\u6570\u76EE\u5DF2\u6EE1\uFF01)
                            MainCanvas.instance.showMessage("\u6c34\u6676\u6570\u76ee\u5df2\u6ee1\uFF01");
                        }
                    } else
                    {
                        MainCanvas.instance.showMessage("\u8be5\u6c34\u6676\u4e0d\u7b26\u5408\u8981\u6c42\u6216\u5df2\u5b58\u5728\uff01");
                    }
                    this.statusLabel = new BitmapText("", GameState.font);
                    this.messageBox.setImage(this.statusLabel);
                } else if(itemslot.item.isFragment())
                {
                    ItemSlot itemslot1 = itemslot;
                    ItemSlot itemslot3 = this.equipped[5];
                    if(itemslot3 != null && itemslot3.item != null)
                        itemslot3.setActive(true);
                    this.equipped[5] = itemslot1;
                    this.levels[5] = this.prevSelectableIndex();
                    this.slots[5].icons = (new Image[] {
                        itemslot1.item.getImageFor(GameState.qualityFrames), GameState.itemIcons[itemslot1.item.imageId]
                    });
                    itemslot1.setActive(false);
                    this.statusLabel = new BitmapText("", GameState.font);
                    this.messageBox.setImage(this.statusLabel);
                }
                // After any pick, mode 2 leaves only scroll items and fragments selectable, so a
                // new base can be chosen only after clearing slot 0.
                this.findNextSelectable(2);
                this.updateInfo();
            }
            break;

        case 1: // '\001'
            ChoiceDialog choicedialog1 = (ChoiceDialog)container;
            choicedialog1.removeFromStack();
            String s1 = choicedialog1.prevSelectableIndex();
            if(s1 == null || s1.equals("\u8FD4\u56DE"))
                break;
            // Removal dialog: clearing slot 0 also clears scroll slots 1–4, leaves slot 5 as it is
            // and returns to mode 1; clearing any other slot empties just that one.
            if(s1.equals("\u89E3\u9664"))
            {
                UiComponent uicomponent2 = this.getFocusTarget();
                if(uicomponent2 == this.slots[0])
                {
                    for(int l = 0; l < 5; l++)
                    {
                        this.equipped[l] = null;
                        this.levels[l] = -1;
                        this.slots[l].icons = null;
                    }

                    this.findNextSelectable(1);
// (\u8BF7\u9009\u62E9\u4E00\u4E2A\u9EC4\u8272\u88C5\u5907\uFF01)
                    this.statusLabel = new BitmapText("\u8bf7\u9009\u62e9\u4e00\u4e2a\u9ec4\u8272\u88c5\u5907\uFF01", GameState.font);
                    this.messageBox.setImage(this.statusLabel);
                } else
                {
                    if(uicomponent2 == this.slots[5])
                    {
                        this.equipped[5] = null;
                        this.levels[5] = -1;
                        this.slots[5].icons = null;
                    } else
                    {
                        for(int i1 = 1; i1 < 5; i1++)
                        {
                            if(uicomponent2 != this.slots[i1])
                                continue;
                            this.equipped[i1] = null;
                            this.levels[i1] = -1;
                            this.slots[i1].icons = null;
                        }

                    }
                    // Cleared items are no longer in equipped, so this rescan can make them active
                    // again.
                    this.findNextSelectable(2);
                }
                this.updateInfo();
            }
            break;

        case 2: // '\002'
            ((ChoiceDialog)container).removeFromStack();
            break;
        }
    }

    /**
     * Close callback: on closing this screen it saves state and sets every bag cell from 20 to 83
     * active again, so the active flags set here do not remain after the screen closes.
     */
    public final void handle(Container container)
    {
        container.removeFromStack();
        if(container == this)
        {
            GameState.saveState();
            for(int i = 20; i < 84; i++)
            {
                ItemSlot itemslot = itemTable.getItem((short)i);
                if(itemslot != null && itemslot.item != null)
                    itemslot.setActive(true);
            }

        }
    }

    public final void onSelect(UiComponent uicomponent)
    {
        updateInfo();
    }
    
    /**
     * Shows the focused item's name; in the bag panel it appends " x " and the slot's level value,
     * and for a scroll item with an attribute it appends the attribute's display name.
     */
    private void updateInfo()
    {
        ItemSlot itemslot = refresh();
        if(itemslot == null || itemslot.item == null)
        {
            infoLabel.setText("");
            return;
        }
        String s = itemslot.item.name;
        if(getFocusTarget() == craftPanel)
            s = (new StringBuffer()).append(s).append(" x ").append(itemslot.level).toString();
        if(itemslot.item.isScroll())
        {
            Item2 item2 = (Item2)itemslot.item;
            if(item2.attribute != null)
                s = (new StringBuffer()).append(s).append(" , ").append(item2.attribute.displayName).toString();
        }
        infoLabel.setText(s);
    }

    public final void onAction(Packet packet)
    {
        switch(packet.opcode)
        {
        // Reply to the submit packet: the screen closes first, then a zero first payload byte
        // selects one message and any other value the other.
        case 66: // 'B'
            dismiss();
            if(packet.payload[0] == 0)
            {
// (\u81EA\u5236\u88C5\u5907\u5931\u8D25\uFF01)
                MainCanvas.instance.showMessage("\u81ea\u5236\u88c5\u5907\u5931\u8d25\uff01");
            } else
            {
// (\u81EA\u5236\u88C5\u5907\u6210\u529F\uFF01)
                MainCanvas.instance.showMessage("\u81ea\u5236\u88c5\u5907\u6210\u529f\uff01");
            }
            break;

        case 0: // '\0'
            return;
        }
    }


}
