/*
 * Stall screen with two modes: mode 0 lets the player set up their own stall, and mode 1 shows
 * another unit's stall, whose id is held in slot. The static stallItems array (the grid cells) and
 * stallEntries vector of Record listings are shared by every instance and by the static helpers.
 * rebuildItems derives the cells from the entries and the bag. Key presses open ChoiceDialogs, and
 * their replies come back into handle, routed by each dialog's defaultType. Listing an item takes
 * its quantity out of the bag stack, and removeEntry and restoreItems give it back. Closing saves
 * state and, in some cases, drops both statics.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

public final class StallScreen extends Container implements SelectionListener, ActionHandler {

    /**
     * Bound to the session's player when the screen is built, not read again later.
     */
    private Player player = GameState.session.player;
    private int mode = 0;

    /**
     * In mode 1 this is the seller's unit id: it is looked up with findUnitById and sent in the
     * buy packet.
     */
    public int slot = 0;
    public short position = -1;

    private Button startButton;
    private Button cancelButton;

    private ItemGrid itemGrid;
    private HorizontalMenu slotList;
    private boolean canStart = true;

    private ItemSlot selectedItem;
    public static ItemSlot[] stallItems;
    public static Vector stallEntries;

    private int padding = 2;
    private int gap = 2;
    private int rowHeight = DrawUtil.lineHeight + 2;
    private int buttonWidth = 4 * DrawUtil.charWidth + 12;
    private int buttonGap = 16;

    private BitmapText priceGold;
    private BitmapText priceSilver;
    private BitmapText priceCopper;

    public static boolean firstOpen = true;

    /**
     * mode 0 is the player's own stall, and mode 1 views the stall of the unit whose id is passed
     * as slot.
     */
    public StallScreen(int mode, int slot) {
        super(114);
        setCaptionText("确定", "返回");
        this.mode = mode;
        this.slot = slot;
        firstOpen = false;

        if (this.mode == 0) {
            hoverText = new BitmapText("摆摊", GameState.font);
        } else if (this.mode == 1) {
            MovableActor owner = GameState.findUnitById(this.slot);
            if (owner != null) {
                label = owner.label;
            } else {
                label = "";
            }
        }

        // Start and cancel buttons exist only while setting up a stall that isShopSlot does not
        // report as already running.
        if (this.mode == 0 && !player.isShopSlot()) {
            canStart = true;
        } else {
            canStart = false;
        }

        // The statics are created lazily and survive across instances until handle(Container)
        // nulls them.
        if (stallItems == null) {
            stallItems = new ItemSlot[32];
        }

        if (stallEntries == null) {
            stallEntries = new Vector();
        }

        // If the stall is already running, the grid is rebuilt from the listings before layout
        // hands stallItems to the grid.
        if (player.isShopSlot()) {
            rebuildItems();
        }

        layout();
        setListener((ActionHandler) this);
    }

    public final void layout() {
        // These offsets must match the ones paint recomputes, because paint draws the name and
        // price rows into the gap reserved below.
        int top = altBorderThickness + Container.EXTRA_HEIGHT + gap;
        int y = top + gap;

        itemGrid = new ItemGrid(8, 4);
        itemGrid.setItems(stallItems, 0);
        itemGrid.posX = (getWidth() - itemGrid.getContentWidth()) / 2;
        itemGrid.posY = y;
        itemGrid.setWidth(itemGrid.getContentWidth());
        itemGrid.setHeight(itemGrid.getContentHeight());
        itemGrid.setListener(this);
        addItem(itemGrid);

        y += itemGrid.getHeight() + gap;

        if (canStart) {
            BitmapText text = new BitmapText("开始摆摊", GameState.font);
            startButton = new Button(text);
            // The buttons are centred as a pair: start spans (W - 2b - g)/2 to (W - g)/2 and
            // cancel begins at (W + g)/2, so exactly buttonGap separates them.
            startButton.posX = (getWidth() - 2 * buttonWidth - buttonGap) / 2;
            startButton.posY = y;
            startButton.setWidth(buttonWidth);
            startButton.setHeight(rowHeight);
            addItem(startButton);

            text = new BitmapText("取消摆摊", GameState.font);
            cancelButton = new Button(text);
            cancelButton.posX = (getWidth() + buttonGap) / 2;
            cancelButton.posY = y;
            cancelButton.setWidth(buttonWidth);
            cancelButton.setHeight(rowHeight);
            addItem(cancelButton);

            y += rowHeight + gap;
        }

        // leaves room for the item name row and the price row
        y += (rowHeight + gap) << 1;

        slotList = new HorizontalMenu();
        slotList.visible2 = false;
        slotList.setWidth(getWidth());
        slotList.setHeight(115);
        slotList.posX = (getWidth() - slotList.getWidth()) / 2;
        slotList.posY = y;

        // The start numbers 20, 52 and 84 match the bag index formula used when listing: 20 plus
        // 32 per tab, so the pet tab (index 2) starts at 84.
        GridPanel panel = new GridPanel("背包1", 20, 32, 8, 4);
        panel.grid.setListener(this);
        slotList.addItem(panel);

        panel = new GridPanel("背包2", 52, 32, 8, 4);
        panel.grid.setListener(this);
        slotList.addItem(panel);

        panel = new GridPanel("宠物栏", 84, 8, GameState.petSlotCount, 1);
        panel.grid.setListener(this);
        slotList.addItem(panel);

        addItem(slotList);

        // While setting up, focus starts on the first bag tab so the player can pick items to
        // list.
        if (mode == 0 && !player.isShopSlot()) {
            slotList.propagateKey();
            slotList.setSelectedIndex(0);
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        MainCanvas.fillBackground(graphics, 2116168);
        int left = borderThickness + padding;
        int top = altBorderThickness;

        // The container frame is painted first, and the text rows are drawn over it.
        paint(graphics);

        // Repeats layout's vertical steps so the name row lands in the space reserved after the
        // grid and buttons.
        top += Container.EXTRA_HEIGHT + gap;
        top += gap;
        top += itemGrid.getHeight() + gap;

        if (canStart) {
            top += rowHeight + gap;
        }

        graphics.setColor(995619);
        graphics.fillRect(left, top, getWidth() - (left << 1), rowHeight);
        graphics.setColor(1993044);
        graphics.drawRect(left, top, getWidth() - (left << 1), rowHeight);
        graphics.setColor(14996142);

        // A level of 0 means an emptied stack, so no name is shown for it.
        if (selectedItem != null && selectedItem.level != 0 && selectedItem.item != null) {
            if (selectedItem.item.isLabel()) {
                graphics.drawString(((Item2) selectedItem.item).pet.label, getWidth() / 2, top + 1, 17);
            } else {
                // Non-pet items show a count, for example "name x 3".
                graphics.drawString(selectedItem.item.name + " x " + selectedItem.level, getWidth() / 2, top + 1, 17);
            }
        }

        top += rowHeight + gap;
        DrawUtil.drawPriceTag(graphics, left, top, priceGold, priceSilver, priceCopper);
        top += rowHeight + gap;

        // The hint is drawn only on screens at least 320 pixels tall and only when the player is
        // viewing a stall rather than setting one up.
        if (getHeight() >= 320 && (mode == 1 || (mode == 0 && player.isShopSlot()))) {
            top += slotList.getHeight();
            DrawUtil.drawHint(graphics, left, top);
        }

        paintItems(graphics, x, y);
        renderCaptions(graphics);
    }

    public final void handleKey(int key) {
        UiComponent focus = getFocusTarget();
        // 54/1001 right, 52/1000 left, 56/1003 down, 50/1002 up
        if ((key == 54 || key == 1001) && focus == startButton) {
            setSelectedItem(cancelButton);
        } else if ((key == 52 || key == 1000) && focus == cancelButton) {
            setSelectedItem(startButton);
        } else if ((key == 56 || key == 1003) && (focus == cancelButton || focus == startButton)) {
            setSelectedItem(slotList);
        } else if ((key == 56 || key == 1003) && focus == itemGrid && itemGrid.isBottomRow() && startButton != null) {
            setSelectedItem(startButton);
        } else if ((key == 50 || key == 1002) && (focus == cancelButton || focus == startButton)) {
            setSelectedItem(itemGrid);
        } else if ((key == 50 || key == 1002) && focus == slotList && slotList.prevSelectableIndex() && startButton != null) {
            setSelectedItem(startButton);
        } else {
            super.handleKey(key);
        }
    }

    /**
     * Handles this screen's own actions and dialog replies. The second switch runs for every
     * source, this screen included, and dispatches on defaultType.
     */
    public final void handle(Container source, UiComponent component, int action) {
        if (source == this) {
            switch (action) {
                // Actions 0 and 8 act on whichever part currently holds focus.
                case 0:
                case 8:
                    if (itemGrid.isKeyChainEnabled()) {
                        if (selectedItem != null && selectedItem.isActive() && selectedItem.item != null) {
                            RichText detail = selectedItem.item.getDetailPanel();
                            Vector labels = new Vector();
                            Vector values = new Vector();
                            // labels and values are parallel lists. The first option is the back
                            // entry, paired with null, so choosing it carries no data.
                            labels.addElement("返回");
                            values.addElement(null);
                            if (mode == 0) {
                                if (!player.isShopSlot()) {
                                    labels.addElement("撤下货架");
                                    values.addElement(selectedItem);
                                    labels.addElement("重新定价");
                                    values.addElement(selectedItem);
                                }
                            } else if (mode == 1) {
                                labels.addElement("买入");
                                values.addElement(selectedItem);
                            }

                            // Type 1 marks a reply about a listed item, which is handled in case 1
                            // below.
                            ChoiceDialog dialog = new ChoiceDialog(1, detail, labels, values, true);
                            dialog.setListener((ActionHandler) this);
                            dialog.closeAndUnstack();
                        }
                    } else if (slotList.isKeyChainEnabled()) {
                        if (selectedItem != null && selectedItem.isActive() && selectedItem.item != null) {
                            RichText detail = selectedItem.item.getDetailPanel();
                            Vector labels = new Vector();
                            Vector values = new Vector();
                            labels.addElement("返回");
                            values.addElement(null);
                            if (mode == 0 && !player.isShopSlot()) {
                                labels.addElement("商品上架");
                                values.addElement(selectedItem);
                            }

                            // Type 2 marks a reply about a bag item, which is handled in case 2.
                            ChoiceDialog dialog = new ChoiceDialog(2, detail, labels, values, true);
                            dialog.setListener((ActionHandler) this);
                            dialog.closeAndUnstack();
                        }
                    } else if (startButton != null && startButton.isKeyChainEnabled()) {
                        // Starting is refused while nothing is listed.
                        if (stallEntries.isEmpty()) {
                            MainCanvas.instance.showMessage("请选择要摆卖物品！");
                        } else {
                            String message = "确定要开始摆摊吗。";
                            String[] options = new String[]{"确定", "返回"};
                            ChoiceDialog dialog = new ChoiceDialog(3, message, options, true);
                            dialog.setListener((ActionHandler) this);
                            dialog.closeAndUnstack();
                        }
                    } else if (cancelButton != null && cancelButton.isKeyChainEnabled()) {
                        removeFromStack();
                    }
                    break;
                case 9:
                    removeFromStack();
                    break;
                default:
                    break;
            }
        }

        switch (source.defaultType) {
            case 1: {
                ChoiceDialog dialog = (ChoiceDialog) source;
                dialog.removeFromStack();
                // The chosen label comes from prevSelectableIndex and its paired value from
                // refresh, and both are checked before acting.
                String choice = dialog.prevSelectableIndex();
                Object data = dialog.refresh();
                if (choice != null && !choice.equals("返回") && data != null) {
                    if (choice.equals("撤下货架")) {
                        removeEntry((ItemSlot) data);
                        refreshSelection();
                    } else if (choice.equals("重新定价")) {
                        ItemSlot target = (ItemSlot) data;
                        PriceScreen screen = PriceScreen.openRepricing(this, target, findEntry(target));
                        MainMIDlet.display.setCurrent(screen);
                    } else if (choice.equals("买入")) {
                        ItemSlot target = (ItemSlot) data;
                        boolean canBuy = false;
                        if (target != null && target.item != null) {
                            Item3 item = target.item;
                            // The checks run in order and the first shortfall is reported.
                            // Example: price 0 gold, 50 silver, and the player has 30 silver, so
                            // the silver message shows.
                            if (player.getCoinGold() < item.gold) {
                                MainCanvas.instance.showMessage("你的元宝不够！");
                            } else if (player.getCoinSilver() < item.silver) {
                                MainCanvas.instance.showMessage("你的银两不够！");
                            } else if (player.getCoinCopper() < item.copper) {
                                MainCanvas.instance.showMessage("你的铜板不够！");
                            } else if (player.firstEmptySlot() == -1) {
                                MainCanvas.instance.showMessage("背包中没有空位,不能购买！");
                            } else {
                                canBuy = true;
                            }
                        }
                        if (canBuy) {
                            // Items with an expiry need a second confirmation of type 197. Its
                            // value array pairs the target with the confirm option and null with
                            // back.
                            if (target.item.expiry > 0L) {
                                String time = DrawUtil.formatTime(target.item.expiry);
                                String message = "物品过期时间是" + time + ". \n 需要花费" + target.item.describeCurrency()
                                        + ".\n 确定要购买吗?";
                                String[] options = new String[] { "确定", "返回" };
                                ChoiceDialog confirm = new ChoiceDialog(197, message, options, new Object[] { target, null }, true);
                                confirm.setListener((ActionHandler) this);
                                confirm.closeAndUnstack();
                            } else {
                                buyItem(target);
                            }
                        }
                    }
                }
                break;
            }

            case 2: {
                ChoiceDialog dialog = (ChoiceDialog) source;
                dialog.removeFromStack();
                String choice = dialog.prevSelectableIndex();
                Object data = dialog.refresh();
                if (choice != null && !choice.equals("返回") && data != null) {
                    if (choice.equals("商品上架")) {
                        // Caps the listings at 32, the initial size of the stall grid.
                        if (stallEntries.size() >= 32) {
                            MainCanvas.instance.showMessage("已到最大摆摊数量！");
                        } else {
                            boolean isPartner = false;
                            ItemSlot target = (ItemSlot) data;
                            if (target.level > 0) {
                                if (target.item.isLabel()) {
                                    MovableActor pet = ((Item2) target.item).pet;
                                    // The pet is matched to the partner by code, so the active
                                    // battle pet cannot be listed.
                                    if (GameState.session.player.partner != null && GameState.session.player.partner.code == pet.code) {
                                        isPartner = true;
                                    }
                                }

                                if (isPartner) {
                                    MainCanvas.instance.showMessage("战宠不能摆卖！");
                                } else if (target.item.isLocked()) {
                                    MainCanvas.instance.showMessage("该物品已被绑定，不能摆卖。");
                                } else {
                                    // bag slots start at 20, each tab holds 32 slots
                                    short index = (short) (20 + (slotList.getSelectedIndex() << 5)
                                            + ((GridPanel) slotList.refresh()).grid.getCursor());
                                    ItemSlot copy = target == null ? null : new ItemSlot(target.item.copy(), target.level);
                                    // The new price and quantity are set on PriceScreen, which
                                    // receives a new ItemSlot built from target's item copy and
                                    // level.
                                    PriceScreen screen = PriceScreen.openPricing(this, copy, index);
                                    MainMIDlet.display.setCurrent(screen);
                                }
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                ChoiceDialog dialog = (ChoiceDialog) source;
                // This dialog is removed on confirm and on back or no choice alike. Only confirm
                // sends the listings.
                String choice = dialog.prevSelectableIndex();
                if (choice != null && !choice.equals("返回")) {
                    if (choice.equals("确定")) {
                        dialog.removeFromStack();
                        // All current listings are sent, together with an empty second vector.
                        Packet packet = Packet.createBoothItems(player.label, stallEntries, new Vector());
                        MainCanvas.instance.pushScreen(true, packet);
                    }
                } else {
                    dialog.removeFromStack();
                }
                break;
            }

            case 197: {
                ChoiceDialog dialog = (ChoiceDialog) source;
                dialog.removeFromStack();
                String choice = dialog.prevSelectableIndex();
                Object data = dialog.refresh();
                if (choice == null || choice.equals("返回") || data == null) {
                    break;
                }

                buyItem((ItemSlot) data);
                break;
            }

            default:
                break;
        }
    }

    /**
     * A packet goes out only when a matching listing exists. Otherwise nothing happens and no
     * message is shown.
     */
    private void buyItem(ItemSlot target) {
        Record entry = findEntry(target);
        if (entry != null) {
            Packet packet = Packet.createItemUpdate(slot, position, entry);
            MainCanvas.instance.pushScreen(true, packet);
        }
    }

    /**
     * Matches on item code and on the stall grid's cursor against entry.kind, so the result holds
     * only while that cursor is on target's cell.
     */
    private Record findEntry(ItemSlot target) {
        int cursor = itemGrid.getCursor();

        for (int i = 0; i < stallEntries.size(); i++) {
            Record entry = (Record) stallEntries.elementAt(i);
            if (target.item.code == entry.recordId && cursor == entry.kind) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Clears the grid cell under the cursor, then removes the first listing whose code, quantity
     * and three prices all match. It returns that quantity to the bag slot and reactivates the
     * slot.
     */
    private void removeEntry(ItemSlot target) {
        int cursor = itemGrid.getCursor();
        stallItems[cursor] = null;

        for (int i = 0; i < stallEntries.size(); i++) {
            Record entry = (Record) stallEntries.elementAt(i);
            // Listings keep the gold, silver and copper prices in startTime, endTime and duration.
            // rebuildItems reads them back the same way.
            if (entry.recordId == target.item.code && entry.quantity == target.level && entry.startTime == target.item.gold
                    && entry.endTime == target.item.silver && entry.duration == target.item.copper) {
                stallEntries.removeElementAt(i);
                ItemSlot item = GameState.session.player.getItem(entry.slot);
                if (item != null) {
                    item.level += entry.quantity;
                    if (!item.isActive()) {
                        item.setActive(true);
                    }
                }
                return;
            }
        }
    }

    public final void onSelect(UiComponent component) {
        refreshSelection();
    }

    /**
     * The stall grid is checked first, and the tab list overrides it when it holds focus and
     * prevSelectableIndex is false.
     */
    public final void refreshSelection() {
        ItemSlot selected = null;
        if (this.itemGrid.isKeyChainEnabled()) {
            selected = (ItemSlot) this.itemGrid.getCursorItem();
        }
        if (this.slotList.isKeyChainEnabled() && !this.slotList.prevSelectableIndex()) {
            GridPanel panel = (GridPanel) this.slotList.getFocusTarget();
            selected = (ItemSlot) panel.grid.getCursorItem();
        }

        this.selectedItem = selected;
        // With nothing active selected, all three price texts are cleared together.
        if (this.selectedItem == null || this.selectedItem.item == null || !this.selectedItem.isActive()) {
            this.priceGold = null;
            this.priceSilver = null;
            this.priceCopper = null;
            return;
        }

        this.priceGold = new BitmapText(this.selectedItem.item.gold + "", GameState.font);
        this.priceSilver = new BitmapText(this.selectedItem.item.silver + "", GameState.font);
        this.priceCopper = new BitmapText(this.selectedItem.item.copper + "", GameState.font);
    }

    /**
     * Moves quantity from the selected bag stack into the first free cell and returns that cell's
     * index, or -1 on failure. Example: bag stack 5, listing 3, so 2 remain. Listing all 5 leaves
     * 0 and deactivates the slot.
     */
    public final int addStallItem(ItemSlot item) {
        if (item != null && selectedItem != null) {
            if (item.level > selectedItem.level) {
                MainCanvas.instance.showMessage("上架失败。摆卖数量超过了实际数量！");
                return -1;
            }

            selectedItem.level -= item.level;
            if (selectedItem.level == 0) {
                selectedItem.setActive(false);
            }

            for (int i = 0; i < stallItems.length; i++) {
                if (stallItems[i] == null) {
                    stallItems[i] = item;
                    refresh();
                    return i;
                }
            }

            // When every cell is full the array grows by 8. From 32 cells, the item goes to index
            // 32 in a 40-cell array.
            ItemSlot[] grown = new ItemSlot[stallItems.length + 8];

            for (int i = 0; i < stallItems.length; i++) {
                grown[i] = stallItems[i];
            }

            grown[stallItems.length] = item;
            int index = stallItems.length;
            stallItems = grown;
            refresh();
            return index;
        }

        return -1;
    }

    public static void addEntry(Record entry) {
        stallEntries.addElement(entry);
    }

    public final void refresh() {
        itemGrid.clearItems();
        itemGrid.setItems(stallItems, 0);
        // Rows are cells divided by columns, but never fewer than 4. A 40-cell array gives 5 rows
        // with 8 columns.
        itemGrid.setRows(Math.max(4, stallItems.length / itemGrid.getColumns()));
    }

    public final void reload() {
        rebuildItems();
        refresh();
        refreshSelection();
    }

    private void rebuildItems() {
        Vector entries = stallEntries;
        // At least 32 cells. Each listing is placed at its entry.kind index.
        ItemSlot[] items = new ItemSlot[Math.max(32, entries.size())];

        for (int i = 0; i < entries.size(); i++) {
            Record entry = (Record) entries.elementAt(i);
            int code = entry.recordId;
            ItemSlot found = null;
            ItemSlot[] inventory = player.slots;
            int index = 20;

            // looks for the item in the bag slots 20 to 91
            while (true) {
                if (index >= 92) {
                    break;
                }

                ItemSlot candidate = inventory[index];
                if (candidate != null && candidate.item != null && candidate.item.code == code) {
                    Item3 copy = candidate.item.copy();
                    found = new ItemSlot(copy, (byte) 0);
                    break;
                }

                index++;
            }

            if (found != null && entry != null) {
                // The quantity is narrowed to a byte here.
                found.level = (byte) entry.quantity;
                found.item.gold = entry.startTime;
                found.item.silver = entry.endTime;
                found.item.copper = entry.duration;
            }

            items[entry.kind] = found;
        }

        stallItems = items;
    }

    /**
     * Clears the cell and the first listing whose kind equals index. Either part is skipped if its
     * static is null.
     */
    public static void removeEntryBySlot(byte index) {
        if (stallItems != null && index < stallItems.length) {
            stallItems[index] = null;
        }

        if (stallEntries == null) {
            return;
        }

        for (int i = 0; i < stallEntries.size(); i++) {
            Record entry = (Record) stallEntries.elementAt(i);
            if (entry.kind == index) {
                stallEntries.removeElement(entry);
                return;
            }
        }
    }

    /**
     * Close handler: saves state, then drops the shared statics when viewing another stall or when
     * leaving setup without a running stall.
     */
    public final void handle(Container source) {
        source.removeFromStack();
        if (source == this) {
            GameState.saveState();
            if (mode == 1) {
                stallEntries = null;
                stallItems = null;
            }

            if (mode == 0 && !player.isShopSlot()) {
                // Quantities taken out for listings that were never started are returned to the
                // bag before the listings are discarded.
                restoreItems();
                stallEntries = null;
                stallItems = null;
            }
        }
    }

    /**
     * Adds each listing's quantity back to its bag slot and reactivates that slot. This is the
     * reverse of settleStock.
     */
    public static void restoreItems() {
        if (stallEntries == null || stallEntries.isEmpty()) {
            return;
        }

        for (int i = 0; i < stallEntries.size(); i++) {
            if (stallEntries.elementAt(i) != null) {
                Record entry = (Record) stallEntries.elementAt(i);
                ItemSlot item = GameState.session.player.getItem(entry.slot);
                if (item != null) {
                    item.level += entry.quantity;
                    item.setActive(true);
                }
            }
        }
    }

    /**
     * Drops bag stacks (slots 20 to 91) whose level has reached 0, such as those emptied by
     * listing.
     */
    public static void clearEmptyItems() {
        ItemSlot[] inventory = GameState.session.player.slots;

        for (int i = 20; i < 92; i++) {
            if (inventory[i] != null && inventory[i].level == 0) {
                inventory[i] = null;
            }
        }
    }

    /**
     * Subtracts each listing's quantity from its bag slot and deactivates the slot at 0. A stack
     * smaller than its listing is left unchanged.
     */
    public static void settleStock() {
        if (stallEntries == null || stallEntries.isEmpty()) {
            return;
        }

        for (int i = 0; i < stallEntries.size(); i++) {
            if (stallEntries.elementAt(i) != null) {
                Record entry = (Record) stallEntries.elementAt(i);
                ItemSlot item = GameState.session.player.getItem(entry.slot);
                if (item != null && item.level >= entry.quantity) {
                    item.level -= entry.quantity;
                    if (item.level == 0) {
                        item.setActive(false);
                    }
                }
            }
        }
    }
}
