/*
 * Shows the player's item pages as tabbed slot grids, with a name line and a detail pane for the
 * focused slot, and turns key presses and menu choices into dialogs and game packets. layout
 * builds the tabs once. Grid selection (onSelect) and the per-frame tick both lead to refresh,
 * which redraws the name and detail for the focused slot. The confirm key opens an option dialog,
 * and every dialog's answer comes back through handle(screen, item, action), switched on the
 * dialog's type. Server replies arrive in onAction, which refreshes the view or records newly
 * unlocked storage. The screen type picked by the constructor (48, 117, 121 or 166) decides which
 * tabs and menu entries exist.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

/**
 * Acts as listener for its own key actions, for the grids' selection changes, for every dialog it
 * opens, and for the packet replies it registers callbacks on.
 */
public final class BagScreen extends Container implements SelectionListener, ActionHandler, ActionListener {
    /**
     * Player whose slots are read by slot number; getItem may return null or a slot whose item is
     * null, and both count as empty.
     */
    private Player bag = null;
    private HorizontalMenu itemList = null;
    private Button nameLabel = null;
    private ScrollListPanel descArea = null;
    /**
     * Every full page is 8 columns by 4 rows, or 32 slots. That is why page base slots step by 32
     * (20, 52, then 92, 124, 156); the pet row at 84 has a single row of 8, so 84 + 8 = 92.
     */
    private int slotRows = 4;
    private int slotCols = 8;
    /**
     * Recomputed by layout from the spare screen height; also sizes the separator in paint.
     */
    private int gap = 2;
    /**
     * Counted only in layout's sum of fixed heights.
     */
    private int topOffset = DrawUtil.lineHeight + 2;
    /**
     * Like topOffset, only part of layout's fixed-height sum; set once in the static block from
     * the line height.
     */
    private static final int rowGap;
    /**
     * Only set by the three-argument constructor and used as the callback target of the donation
     * packet, so the donation reply goes to the calling screen, not this one.
     */
    private Container callerScreen = null;
    /**
     * Carries the slot chosen for dropping from the option dialog to the drop-amount dialog (type
     * 200), which has no slot of its own.
     */
    private short pendingSlot;
    /**
     * Slot object whose item the detail pane now shows; tick and refresh compare against it by
     * identity to avoid rebuilding the pane each frame.
     */
    private ItemSlot lastSelection = null;
    // Set once the gift-pack guide is finished; nothing reads it.
    public boolean guideDone = false;

    static {
        rowGap = (DrawUtil.lineHeight * 5) + 5;
    }

    /**
     * Type 48 is the full item screen, the only type that shows warehouse tabs and the storage and
     * drop menu entries.
     */
    public BagScreen() {
        this(48);
    }

    /**
     * The player must be taken before layout runs, because layout ends by calling refresh, which
     * reads slots from the player.
     */
    public BagScreen(int screen) {
        super(screen);
        this.bag = GameState.session.player;
        this.hoverText = new BitmapText("背包", GameState.font);
        this.setCaptionText("菜单", "返回");
        // Packs red 32, green 74, blue 72 into one 0xRRGGBB value.
        super.foregroundColor = (32 << 16) + (74 << 8) + 72;
        this.layout();
        this.setListener((ActionHandler) this);
    }

    /**
     * Type 166 is the donation screen. The caller is stored after layout has already run; it is
     * needed only when a donation is confirmed.
     */
    public BagScreen(int screen, Container caller) {
        this(166);
        this.callerScreen = caller;
    }

    /**
     * Builds the tab menu, one grid page per tab, the item name line and the detail pane from top
     * to bottom. It must run once, from the constructor, before refresh or paint can use nameLabel
     * and descArea.
     */
    public final void layout() {
        int x = 0;
        int y = 0;
        // fixed height of tabs, grid, name line and font line; the rest is spread as gaps
        y += Container.EXTRA_HEIGHT;
        y += 20;
        y += 88;
        y += this.topOffset;
        y += rowGap;
        y += 20;
        y += GameState.font.getHeight();
        // The height left after the fixed parts is split into eight gap units. Example: height 320
        // with 250 fixed gives gap 8. A negative share becomes 1; a share between 0 and 7 pixels
        // rounds down to 0 and stays 0.
        this.gap = (this.getHeight() - y) / 8;
        if (this.gap < 0) {
            this.gap = 1;
        }
        // Second pass: y now tracks the top of each component as it is placed.
        y = 0;
        y += Container.EXTRA_HEIGHT;
        y += this.gap;
        // The first bag page starts at slot 20 and has 8 by 4 cells.
        GridPanel bagPage = new GridPanel("背包1", 20, this.slotCols, this.slotRows, 2, 2, (byte) 0);
        this.itemList = new HorizontalMenu();
        this.itemList.visible2 = false;
        this.itemList.posX = x;
        this.itemList.posY = y;
        this.itemList.setWidth(this.getWidth() - (this.itemList.posX << 1));
        // The menu is tall enough for its tab row plus one full grid, with 10 pixels of padding.
        final int maxGridHeight = HorizontalMenu.itemHeight + (bagPage.grid.getContentHeight());
        this.itemList.setHeight(maxGridHeight + 10);
        // Each tab is three and a half character widths wide.
        this.itemList.itemWidth = GameState.font.getWidth() * 7 / 2;
        this.addItem(this.itemList);
        // Registering the screen here makes each cursor move call onSelect. This can happen before
        // nameLabel exists, which is why refresh checks for nulls.
        bagPage.grid.setListener(this);
        this.itemList.addItem(bagPage);
        GridPanel depotPage = new GridPanel("背包2", 52, this.slotCols, this.slotRows, 2, 2, (byte) 0);
        depotPage.grid.setListener(this);
        this.itemList.addItem(depotPage);
        // Every type except 48 gets the 8-slot pet row starting at slot 84.
        if (this.defaultType != 48) {
            depotPage = new GridPanel("宠物栏", 84, this.slotCols, 1, 2, 2, (byte) 0);
            depotPage.grid.setListener(this);
            this.itemList.addItem(depotPage);
        }
        // On type 48 a warehouses count of 0 still gives one warehouse page (92), 1 gives two (92,
        // 124) and 2 or more gives three (92, 124, 156).
        if (this.defaultType == 48) {
            if (GameState.warehouses >= 0) {
                depotPage = new GridPanel("仓库1", 92, this.slotCols, this.slotRows, 2, 2, (byte) 0);
                depotPage.grid.setListener(this);
                this.itemList.addItem(depotPage);
            }
            if (GameState.warehouses > 0) {
                depotPage = new GridPanel("仓库2", 124, this.slotCols, this.slotRows, 2, 2, (byte) 0);
                depotPage.grid.setListener(this);
                this.itemList.addItem(depotPage);
            }
            if (GameState.warehouses >= 2) {
                depotPage = new GridPanel("仓库3", 156, this.slotCols, this.slotRows, 2, 2, (byte) 0);
                depotPage.grid.setListener(this);
                this.itemList.addItem(depotPage);
            }
        }
        y += this.itemList.getHeight();
        this.nameLabel = new Button("");
        this.nameLabel.posX = x;
        this.nameLabel.posY = y;
        this.nameLabel.setWidth(this.getWidth() - (this.nameLabel.posX << 1));
        this.nameLabel.setHeight(DrawUtil.lineHeight + 4);
        this.nameLabel.setEnabled(false);
        this.addItem(this.nameLabel);
        y += this.nameLabel.getHeight() + this.gap;
        this.descArea = new ScrollListPanel();
        this.descArea.posX = 4;
        this.descArea.posY = y + 2;
        this.descArea.setWidth(this.getWidth() - (this.descArea.posX << 1));
        // The pane takes the rest of the height above the footer and caption bar, less four gaps.
        this.descArea.setHeight(this.getHeight() - y - DrawUtil.footerHeight - UiComponent.defaultHeight - (this.gap << 2));
        // Fills the name line and pane for whatever slot is focused at start-up, before the tab
        // index is set.
        this.refresh();
        this.addItem(this.descArea);
        this.itemList.propagateKey();
        this.itemList.setSelectedIndex(0);
    }

    /**
     * Saves game state whenever the screen is hidden.
     */
    public final void onHide() {
        GameState.saveState();
    }

    /**
     * Paint order matters: background first, then the children, then the separator, the frame four
     * pixels around the detail pane, the items and the captions on top.
     */
    public final void paint(Graphics g, int x, int y) {
        this.paintBackground(g);
        int contentTop = Container.EXTRA_HEIGHT;
        super.paint(g);
        DrawUtil.drawSeparator(g, contentTop + 2, this.getHeight() - DrawUtil.footerHeight - UiComponent.defaultHeight - (this.gap << 1));
        DrawUtil.drawBorder(g, x + this.descArea.posX - 4, y + this.descArea.posY - 4, this.descArea.getWidth() + 8, this.descArea.getHeight() + 8, DrawUtil.borderColor);
        this.paintItems(g, x, y);
        this.renderCaptions(g);
    }

    /**
     * On type 48 the tabs are bag 1, bag 2, then warehouses, so tab indices 2 to 4 are the
     * warehouse pages. That picks between "put into storage" and "put back into bag" in the menu.
     */
    private boolean isDepotSlotSelected() {
        int index = this.itemList.getSelectedIndex();
        if (index >= 2 && index <= 4) {
            return true;
        }
        return false;
    }

    // only items that may be bought through a purchase order
    private boolean isPurchasable(ItemSlot slot) {
        // Rules checked in order: no item, or any expiry, rejects. Kind 1 also needs an unlocked
        // item with flag value 8 clear and bind type other than 2. Kind 5 needs color index 8.
        // Kind 4 is always rejected. Any other kind only needs bind type other than 2.
        if (slot.item == null) {
            return false;
        }
        if (slot.item.expiry > 0L) {
            return false;
        }
        if (slot.item.kind == 1) {
            if (slot.item.isLocked()) {
                return false;
            }
            if ((slot.item.flags & 8) > 0) {
                return false;
            }
            return slot.item.bindType != 2;
        }
        if (slot.item.kind == 5) {
            return ((Item2) slot.item).colorIndex == 8;
        }
        if (slot.item.kind == 4) {
            return false;
        }
        return slot.item.bindType != 2;
    }

    /**
     * Builds the option dialog (type 60) for the focused slot and does nothing on an empty slot.
     * Its answer is handled in the case 60 branch of handle.
     */
    private void showItemMenu() {
        if (this.itemList.prevSelectableIndex()) {
            return;
        }
        short slot = getSelectedSlot();
        ItemSlot is = this.bag.getItem(slot);
        if (is == null || is.item == null) {
            return;
        }
        // "View" comes first and "Back" last on every screen type; what lies between depends on
        // the screen type and the item.
        Vector opts = new Vector();
        opts.addElement("查看");
        // On the consignment screen (117), locked items and the pet now out cannot be listed for
        // sale.
        if (defaultType == 117 && !is.item.isLocked() && slot != GameState.session.player.petSlot) {
            opts.addElement("寄卖");
            opts.addElement("搜索寄卖订单");
        } else if (defaultType == 121 && isPurchasable(is)) {
            opts.addElement("收购");
            opts.addElement("搜索收购订单");
        } else if (defaultType == 166 && (is.item.code >= 9005 && is.item.code <= 9100)) {
            opts.addElement("捐献给帮派");
        } else if (defaultType == 48) {
            // Bag pages get use, identify, inlay, extract, drop and store entries, each filtered
            // by item kind. Warehouse pages only get the entry that moves the item back to the
            // bag.
            if (!isDepotSlotSelected()) {
                if (is.item.kind == 8) {
                    opts.addElement("鉴定物品");
                }
                if (is.item.kind == 1 && !is.item.isInlayBlocked()) {
                    opts.addElement("宝石镶嵌");
                }
                if (is.item.kind == 1 && is.item.colorIndex != 1 && is.item.colorIndex != 5) {
                    opts.addElement("抽取属性");
                }
                if (is.item.kind == 2 && (0x00000001 & ((Consumable) is.item).usageFlags) != 0) {
                    opts.addElement("使用");
                }
                if (is.item.kind == 9 && !is.item.isUseBlocked()) {
                    opts.addElement("使用");
                }
                opts.addElement("丢弃");
                opts.addElement("放入仓库");
            } else if (isDepotSlotSelected()) {
                opts.addElement("放回背包");
            }
            opts.addElement("整理物品");
        }
        opts.addElement("返回");
        int count = opts.size();
        String[] labels = new String[count];
        Object[] values = new Object[count];
        // Each entry carries the same slot as a Short, so the handler reads the slot from the
        // dialog rather than from the current cursor.
        for (int i = 0; i < count; i++) {
            labels[i] = (String) opts.elementAt(i);
            values[i] = new Short(slot);
        }
        ChoiceDialog dlg = new ChoiceDialog(60, labels, values, true);
        dlg.setListener((ActionHandler) this);
        dlg.closeAndUnstack();
        // During the gift-pack guide, an item that is a strong potion or a material pre-selects
        // "Use" and locks the dialog so it cannot be closed, forcing the player to use it.
        if (GameState.session.player.newbieBagHintShown && (is.item.isStrongPotion() || is.item.isMaterial())) {
            dlg.list.selectByName("使用");
            dlg.lock();
            dlg.closable = false;
            MainCanvas.instance.showChatText("请按确定键使用物品");
        }
    }

    /**
     * Each frame, compares the focused non-empty slot with the one on display and calls refresh
     * only when they are different objects. A moved cursor or an emptied slot is caught even
     * without a selection event.
     */
    public final void tick() {
        super.tick();
        ItemSlot old = this.lastSelection;
        ItemSlot cur = null;
        if (!this.itemList.prevSelectableIndex()) {
            cur = this.bag.getItem(this.getSelectedSlot());
            if (cur != null && cur.item != null) {
            } else {
                cur = null;
            }
        } else {
            cur = null;
        }
        if (old != cur) {
            this.refresh();
        }
    }

    /**
     * Shows nothing while itemList.prevSelectableIndex() reports true. Otherwise it shows the
     * focused item's name with its count (the slot's level) and the item's detail panel. An empty
     * focused slot clears both.
     */
    public final void refresh() {
        // Guards the calls that can come before layout has created the name line and pane.
        if (this.nameLabel == null || this.descArea == null) {
            return;
        }
        if (this.itemList.prevSelectableIndex()) {
            this.nameLabel.setText("");
            this.descArea.setItemsFromText("");
            this.lastSelection = null;
        } else {
            ItemSlot is = this.bag.getItem(this.getSelectedSlot());
            // The pane is not rebuilt when the focused slot is the same object as last time and
            // still holds an item. An emptied slot is cleared; a different item placed in that same
            // slot object will not redraw until the selection moves.
            if (is == this.lastSelection && (is == null || is.item != null)) {
                return;
            }
            ItemSlot cur = null;
            if (is != null && is.item != null) {
                cur = is;
            } else {
                cur = null;
            }
            if (cur != null) {
                this.lastSelection = cur;
                // Special (pet) equipment is an Equipment with no pet of its own: it shows the pet
                // label its categories 20 to 22 share (宠物装备) instead of the item name. The count
                // is cur.level in both cases.
                if (cur.item.isSpecialEquip()) {
                    this.nameLabel.setText(new StringBuffer().append(((Equipment) cur.item).getCategoryName()).append(" x ").append(cur.level).toString());
                } else {
                    this.nameLabel.setText(new StringBuffer().append(cur.item.name).append(" x ").append(cur.level).toString());
                }
                this.descArea.setItems(cur.item.getDetailPanel());
            } else {
                this.nameLabel.setText("");
                this.descArea.setItemsFromText("");
                this.lastSelection = null;
            }
        }
    }

    /**
     * Slots 20 to 83 (the two bag pages) go into storage; warehouse slots from 92 go back into the
     * bag. The player's slots change locally first, then one packet queued with source,
     * destination and count tells the server.
     */
    private void moveItem(short slot) {
        ItemSlot is = this.bag.getItem(slot);
        if (is == null || is.item == null) {
            return;
        }
        short dest = -1;
        // Example: with warehouses = 2 the warehouse range is 92 up to but not including 156.
        if (slot >= 20 && slot < 84) {
            // On a map without map flag bit 1, moving items needs the remote-storage flag;
            // without it the player is offered the paid unlock instead.
            if (!GameState.tileMap.isFlagTwoSet() && !GameState.session.player.isFlagSet()) {
                this.showUnlockDialog();
                return;
            }
            // A negative result means no free storage slot, so nothing is removed from the bag.
            dest = GameState.session.player.addToStorage(is);
            if (dest < 0) {
                MainCanvas.instance.showMessage("仓库没有空位！");
                return;
            }
            GameState.session.player.removeBagItem(slot);
        } else if (slot >= 92 && slot < 92 + 32 * GameState.warehouses) {
            if (!GameState.tileMap.isFlagTwoSet() && !GameState.session.player.isFlagSet()) {
                this.showUnlockDialog();
                return;
            }
            dest = GameState.session.player.addToBag(is);
            if (dest < 0) {
                MainCanvas.instance.showMessage("背包没有空位！");
                return;
            }
            GameState.session.player.clearSlot(slot);
        }
        this.refresh();
        // The packet is queued only after the local move has succeeded.
        GameState.queuePacket(Packet.encodeShortPairByte(slot, dest, is.level));
    }

    /**
     * Offers the paid remote-storage unlock priced at tableA[0][0]. A confirmed answer is handled
     * in the case 171 branch.
     */
    private void showUnlockDialog() {
        String msg = new StringBuffer().append("当前地图需要开通仓库远程功能才能使用，开通需要").append(GameState.tableA[0][0]).append("元宝，是否开通？").toString();
        String[] labels = new String[]{"确定", "返回"};
        ChoiceDialog confirm = new ChoiceDialog(171, msg, labels, true);
        confirm.setListener((ActionHandler) this);
        confirm.closeAndUnstack();
    }

    /**
     * Only type 48 checks tab changes. Keys 52 or 1000 step left and 54 or 1001 step right,
     * wrapping around. Example: with 5 tabs, left from index 0 gives (0 - 1 + 5) % 5 = 4.
     */
    public final void handleKey(int key) {
        if (defaultType == 48) {
            boolean passOn = true;
            int index = this.itemList.getSelectedIndex();
            int count = this.itemList.size();
            if (key != 52 && key != 1000) {
                if (key == 54 || key == 1001) {
                    index = (index + 1) % count;
                }
            } else {
                index = (index - 1 + count) % count;
            }
            String msg = null;
            // moving onto the locked warehouse tab offers to unlock it
            if (this.itemList.prevSelectableIndex() && count - 2 != GameState.warehouses) {
                if (index == count - 1) {
                    int warehouse = count - 2;
                    switch (warehouse) {
                        case 2:
                            msg = new StringBuffer().append("仓库2未开通\n是否开通1个新仓库？开通需要花费").append(GameState.tableA[1][0]).append("元宝").toString();
                            break;
                        case 3:
                            msg = new StringBuffer().append("仓库3未开通\n是否开通1个新仓库？开通需要花费").append(GameState.tableA[2][0]).append("元宝").toString();
                            break;
                    }
                    String[] labels = new String[]{"确定", "取消"};
                    // The warehouse number rides on the confirm button and is read back in the
                    // case 160 branch; cancel carries null.
                    Object[] values = new Object[]{new Integer(warehouse), null};
                    ChoiceDialog confirm = new ChoiceDialog(160, msg, labels, values, true);
                    confirm.setListener((ActionHandler) this);
                    confirm.closeAndUnstack();
                    // When the unlock prompt is shown, the key is not passed on, so the tab does
                    // not change.
                    passOn = false;
                }
            }
            if (!passOn) {
                return;
            }
        }
        super.handleKey(key);
    }

    /**
     * Action 4 comes back from the order form or the number input once it is submitted, action 5
     * when it is cancelled. Actions on this screen itself open the menu, close the screen or
     * refresh. Every other screen is a dialog routed by its type.
     */
    public final void handle(Container screen, UiComponent item, int action) {
        if (action == 4) {
            // Consignment (117) checks that enough items are held, purchase (121) checks that the
            // deposit can be paid, and both then check the whole order before showing the summary
            // dialog (type 113).
            if (this.defaultType == 117 || this.defaultType == 121) {
                MainMIDlet.display.setCurrent(MainCanvas.instance);
                if (this.defaultType == 117) {
                    if (!OrderForm.instance.isQuantityValid()) {
                        MainCanvas.instance.showMessage("寄卖的物品数量不足！");
                        return;
                    }
                } else if (this.defaultType == 121) {
                    if (!OrderForm.instance.canAfford()) {
                        MainCanvas.instance.showMessage("定金数量不够！");
                        return;
                    }
                }
                if (!OrderForm.instance.isOrderValid()) {
                    MainCanvas.instance.showMessage("请检查订单中物品数量和钱数！");
                    return;
                }
                RichText content = OrderForm.instance.buildSummary();
                ChoiceDialog confirm = new ChoiceDialog(113, null, content, new String[]{"确定", "返回"}, null, true);
                confirm.setListener((ActionHandler) this);
                confirm.closeAndUnstack();
                return;
            } else if (this.defaultType == 166) {
                MainMIDlet.display.setCurrent(MainCanvas.instance);
                int amount;
                // Non-numeric, zero or negative amounts are rejected, as is any amount above the
                // total count of that item code the player holds.
                String amountStr = InputForm.getInput();
                try {
                    amount = Integer.parseInt(amountStr);
                } catch (NumberFormatException e) {
                    MainCanvas.instance.showMessage("输入的数字非法。");
                    return;
                }
                if (amount <= 0) {
                    MainCanvas.instance.showMessage("输入的数字需大于0。");
                    return;
                }
                short slot = getSelectedSlot();
                ItemSlot is = GameState.session.player.getItem(slot);
                int available = GameState.session.player.countItemsOf(is.item.code);
                if (amount > available) {
                    MainCanvas.instance.showMessage("捐献数量超过了背包拥有量！");
                    return;
                }
                String msg = new StringBuffer().append("捐献的材料为#ffff00").append(is.item.name).append("#，数量为").append(amount).append(",是否确认捐献？").toString();
                String[] labels = new String[]{"确定", "返回"};
                // The amount rides on the confirm button and is read back in the case 167 branch.
                Object[] values = new Object[]{new Integer(amount), null};
                ChoiceDialog confirm = new ChoiceDialog(167, msg, labels, values, true);
                confirm.setListener((ActionHandler) this);
                confirm.closeAndUnstack();
                return;
            }
        } else if (action == 5) {
            MainMIDlet.display.setCurrent(MainCanvas.instance);
            return;
        }
        // Actions 14 to 17 from this screen only redraw the name and detail.
        if (screen == this) {
            switch (action) {
                case 0:
                case 8:
                    this.showItemMenu();
                    return;
                case 9:
                    this.dismiss();
                    return;
                case 14:
                case 15:
                case 16:
                case 17:
                    this.refresh();
                    break;
            }
            return;
        }
        switch (screen.defaultType) {
            case 113: {
                ChoiceDialog dlg = (ChoiceDialog) screen;
                dlg.removeFromStack();
                final String command = dlg.prevSelectableIndex();
                if (command == null || !command.equals("确定")) {
                    return;
                }
                InventoryItem ord = OrderForm.instance.order;
                short slot = this.getSelectedSlot();
                Packet p = null;
                // The order's grade is the type passed to OrderForm.show: 1 for consignment, 2 for
                // purchase. Any other grade sends nothing.
                switch (ord.grade) {
                    case 1: {
                        if (OrderForm.instance.order.template.isLocked()) {
                            MainCanvas.instance.showMessage("不能寄卖已绑定的物品！");
                            return;
                        }
                        // The total is offsetX thousands plus slot units. Example: 4 and 999 give
                        // 4999, which is rejected; 5 and 0 give 5000, which is accepted. The long
                        // cast keeps the multiplication from overflowing int.
                        long total = (long) ord.offsetX * 1000 + ord.slot;
                        if (total < 5000) {
                            MainCanvas.instance.showMessage("交易的最低金额不能小于5000！");
                            return;
                        }
                        p = Packet.createStallMove(ord.template.code, slot, ord.count, ord.offsetX, ord.offsetY, ord.slot);
                        break;
                    }
                    case 2: {
                        // A purchase totals the unit price times the count. Example: offsetX 1,
                        // slot 500, count 4 gives 4000 + 2000 = 6000, which is accepted.
                        long total2 = (long) ord.offsetX * ord.count * 1000 + (long) ord.slot * ord.count;
                        if (total2 < 5000) {
                            MainCanvas.instance.showMessage("交易的最低金额不能小于5000！");
                            return;
                        }
                        p = Packet.createStallRemove(ord.template.code, slot, ord.count, ord.offsetX, ord.offsetY, ord.slot);
                        break;
                    }
                    default: {
                        return;
                    }
                }
                // The callback makes the server's reply arrive in onAction of this screen.
                GameState.registerCallback(p, this);
                MainCanvas.instance.pushScreen(true, p);
                return;
            }
            case 167: {
                ChoiceDialog dlg = (ChoiceDialog) screen;
                dlg.removeFromStack();
                String action2 = dlg.prevSelectableIndex();
                if (action2 == null || action2.equals("返回")) {
                    return;
                } else if (action2.equals("确定")) {
                    short slot = this.getSelectedSlot();
                    ItemSlot is = GameState.session.player.getItem(slot);
                    // The dialog's value is the Integer attached when the donation amount was
                    // confirmed.
                    int amount = ((Integer) dlg.refresh()).intValue();
                    Packet p = Packet.buildFiveIntPacket(0, 0, 0, is.item.code, amount);
                    GameState.registerCallback(p, (ActionListener) this.callerScreen);
                    MainCanvas.instance.pushScreen(true, p);
                    return;
                } else {
                    return;
                }
            }
            case 200: {
                ChoiceDialog dlg = (ChoiceDialog) screen;
                dlg.removeFromStack();
                String action2 = dlg.prevSelectableIndex();
                // Value 1 drops one item and value 2 drops the whole stack, for the slot
                // remembered in pendingSlot.
                if (action2.equals("丢弃一个")) {
                    MainCanvas.instance.useItem(this.pendingSlot, (byte) 1, this);
                } else if (action2.equals("丢弃全部")) {
                    MainCanvas.instance.useItem(this.pendingSlot, (byte) 2, this);
                } else if (action2.equals("返回")) {
                }
                return;
            }
            case 171: {
                ChoiceDialog dlg = (ChoiceDialog) screen;
                dlg.removeFromStack();
                String action2 = dlg.prevSelectableIndex();
                if (action2 == null || action2.equals("返回")) {
                    return;
                } else if (action2.equals("确定")) {
                    Packet p;
                    int cost = GameState.tableA[0][0];
                    // The gold held is checked locally against the same price shown in the prompt
                    // before the unlock request is sent.
                    if (GameState.session.player.getCoinGold() < cost) {
                        MainCanvas.instance.showMessage(new StringBuffer().append("开通仓库远程功能需要元宝").append(cost).append("个，你当前只有元宝").append(GameState.session.player.getCoinGold()).append("个。").toString());
                        return;
                    }
                    // Request (2, 0) asks for remote storage. The reply reaches onAction as opcode
                    // 147 with first attachment byte 2.
                    GameState.registerCallback(p = Packet.buildBytePairPacket((byte) 2, (byte) 0), this);
                    MainCanvas.instance.pushScreen(true, p);
                    return;
                } else {
                    return;
                }
            }
            case 160: {
                ChoiceDialog dlg = (ChoiceDialog) screen;
                dlg.removeFromStack();
                Object result = dlg.refresh();
                // A null result means the cancel button was chosen.
                if (result != null) {
                    int slotIndex = ((Integer) result).intValue();
                    if (slotIndex == 2) {
                        int cost = GameState.tableA[1][0];
                        if (GameState.session.player.getCoinGold() < cost) {
                            MainCanvas.instance.showMessage(new StringBuffer().append("需要元宝").append(cost).append("！").toString());
                            return;
                        }
                    } else if (slotIndex == 3) {
                        int cost = GameState.tableA[2][0];
                        if (GameState.session.player.getCoinGold() < cost) {
                            MainCanvas.instance.showMessage(new StringBuffer().append("需要元宝").append(cost).append("！").toString());
                            return;
                        }
                    }
                    // Request (1, n) unlocks warehouse n. The reply comes back as opcode 147 with
                    // attachment bytes 1 and n.
                    Packet p = Packet.buildBytePairPacket((byte) 1, (byte) slotIndex);
                    GameState.registerCallback(p, this);
                    MainCanvas.instance.pushScreen(true, p);
                }
                return;
            }
            case 60: {
                ChoiceDialog dlg = (ChoiceDialog) screen;
                dlg.removeFromStack();
                Object data = dlg.refresh();
                String command = dlg.prevSelectableIndex();
                if (command != null && !command.equals("返回") && data != null) {
                    // The slot comes from the chosen entry's value and is looked up again, so an
                    // item that vanished while the menu was open ends the handling quietly.
                    short slot = ((Short) data).shortValue();
                    ItemSlot is = this.bag.getItem(slot);
                    if (is == null || is.item == null) {
                        dlg.removeFromStack();
                        return;
                    } else if (command.equals("抽取属性")) {
                        dlg.removeFromStack();
                        AttributeDrawPage extract = new AttributeDrawPage(slot);
                        extract.setListener(extract);
                        extract.closeAndUnstack();
                        return;
                    } else if (command.equals("宝石镶嵌")) {
                        GemInlayScreen inlay = new GemInlayScreen(slot);
                        inlay.setListener(inlay);
                        inlay.closeAndUnstack();
                        return;
                    } else if (command.equals("查看")) {
                        // Type -1 matches no case here, so closing the detail view falls to the
                        // default branch, which only removes it.
                        ChoiceDialog detail = new ChoiceDialog(-1, is.item.getDetailPanel(), new String[]{"返回"}, null, true);
                        detail.setListener((ActionHandler) this);
                        detail.closeAndUnstack();
                        return;
                    } else if (command.equals("使用")) {
                        // During the guide, a strong potion or material is used by sending the use
                        // packet straight away with a callback, and the guide's chat prompt is
                        // hidden.
                        if (GameState.session.player.newbieBagHintShown && (GameState.session.player.getItemData(slot).isStrongPotion() || GameState.session.player.getItemData(slot).isMaterial())) {
                            Packet usePacket = Packet.encodeIntShortInt(-1, slot, 0);
                            GameState.registerCallback(usePacket, this);
                            MainCanvas.instance.pushScreen(true, usePacket);
                            MainCanvas.instance.hideChat();
                        } else {
                            MainCanvas.instance.useItem(slot, this);
                        }
                        return;
                    } else if (command.equals("丢弃")) {
                        dlg.removeFromStack();
                        // A single item is dropped at once. A stack first asks how many; a level
                        // below 1 does nothing.
                        if (is.level == 1) {
                            MainCanvas.instance.useItem(slot, (byte) 1, this);
                            return;
                        } else if (is.level > 1) {
                            this.pendingSlot = slot;
                            String[] options2 = new String[]{"丢弃一个", "丢弃全部", "返回"};
                            ChoiceDialog amount = new ChoiceDialog(200, options2, null, null, true);
                            amount.setListener((ActionHandler) this);
                            amount.closeAndUnstack();
                            return;
                        } else {
                            return;
                        }
                    } else if (command.equals("丢弃一个")) {
                        dlg.removeFromStack();
                        MainCanvas.instance.useItem(slot, (byte) 1, this);
                        return;
                    } else if (command.equals("丢弃全部")) {
                        dlg.removeFromStack();
                        MainCanvas.instance.useItem(slot, (byte) 2, this);
                        return;
                    } else if (command.equals("放入仓库")) {
                        // Storing and sorting are blocked while the gift-pack guide runs.
                        if (GameState.session.player.newbieBagHintShown) {
                            MainCanvas.instance.showMessage("当前正在进行礼包使用引导，不能执行此项操作！");
                            return;
                        }
                        this.moveItem(slot);
                        return;
                    } else if (command.equals("放回背包")) {
                        this.moveItem(slot);
                        return;
                    } else if (command.equals("鉴定物品")) {
                        MainCanvas.identifyItem(slot, this);
                        return;
                    } else if (command.equals("整理物品")) {
                        if (GameState.session.player.newbieBagHintShown) {
                            MainCanvas.instance.showMessage("当前正在进行礼包使用引导，不能执行此项操作！");
                            return;
                        }
                        MainCanvas.instance.identifyItemMenu(slot, this);
                        return;
                    } else if (command.equals("寄卖")) {
                        // The order form's type (1 here, 2 for purchase) later becomes the order's
                        // grade that the case 113 branch switches on.
                        OrderForm order = OrderForm.show(this, is, "寄卖商品定价", (byte) 1);
                        MainMIDlet.display.setCurrent(order);
                        return;
                    } else if (command.equals("收购")) {
                        OrderForm order2 = OrderForm.show(this, is, "收购商品定价", (byte) 2);
                        MainMIDlet.display.setCurrent(order2);
                        return;
                    } else if (command.equals("搜索寄卖订单")) {
                        Packet searchPacket = Packet.createCharacterData((byte) 1, (byte) 0, (byte) 0, (byte) 0, is.item.code, is.item.kind, (byte) 0, (byte) 0, "", 0, 0, (byte) 20, (byte) 0);
                        // Searches push the request without a callback, so no reply reaches this
                        // screen.
                        MainCanvas.instance.pushScreen(false, searchPacket);
                        return;
                    } else if (command.equals("搜索收购订单")) {
                        Packet searchPacket = Packet.createCharacterData((byte) 2, (byte) 0, (byte) 0, (byte) 0, is.item.code, is.item.kind, (byte) 0, (byte) 0, "", 0, 0, (byte) 20, (byte) 0);
                        MainCanvas.instance.pushScreen(false, searchPacket);
                        return;
                    } else if (command.equals("捐献给帮派")) {
                        String title = new StringBuffer().append("捐献").append(is.item.name).toString();
                        String desc = "输入捐献数量";
                        int maxCount = GameState.session.player.countItemsOf(is.item.code);
                        String minText = new StringBuffer().append("捐献最大数量为").append(maxCount).toString();
                        // The input is capped at the count held; its submission returns here as
                        // action 4 on a type 166 screen.
                        MainCanvas.instance.inputPanel = InputForm.showWithText(this, title, desc, "0", minText, maxCount, 2);
                        MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
                        return;
                    } else {
                        return;
                    }
                } else {
                    dlg.removeFromStack();
                    return;
                }
            }
            case 61: {
                ChoiceDialog dlg = (ChoiceDialog) screen;
                dlg.removeFromStack();
                String command = dlg.prevSelectableIndex();
                if (command != null && command.equals("确定")) {
                    Object countObj = dlg.refresh();
                    if (countObj != null) {
                        // The confirmed Integer is sent as a byte count for the focused slot, with
                        // destination -1.
                        byte amount = ((Integer) countObj).byteValue();
                        short slot = this.getSelectedSlot();
                        GameState.queuePacket(Packet.encodeShortPairByte(slot, (short) -1, amount));
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            // The guide hint (opened in onAction) closes back into the option menu for the slot
            // its cursor was moved to.
            case 193: {
                screen.removeFromStack();
                this.showItemMenu();
                return;
            }
            default:
                screen.removeFromStack();
                break;
        }
    }

    /**
     * Refuses to close the screen while the gift-pack guide runs. The message asks for the newbie
     * pack while no talent slot is found, and for the pet egg otherwise; any other screen is
     * simply removed.
     */
    public final void handle(Container screen) {
        if (screen != this || !GameState.session.player.newbieBagHintShown) {
            screen.removeFromStack();
            return;
        }
        int talentSlot = GameState.session.player.findFirstTalent();
        if (talentSlot == -1) {
            MainCanvas.instance.showMessage("使用新手包后，才能退出该界面。");
        } else {
            MainCanvas.instance.showMessage("使用宠物蛋后，才能退出该界面。");
        }
    }

    /**
     * Reply opcodes 62, 87, 102, 103 and 10 only redraw. Opcode 60 advances the guide. Opcode 147
     * records storage unlocks.
     */
    public final void onAction(Packet packet) {
        if (packet == null) {
            return;
        }
        switch (packet.opcode) {
            case 62:
            case 87:
            case 102:
            case 103:
            case 10: {
                this.refresh();
                return;
            }
            case 60: {
                if (GameState.session.player.newbieBagHintShown) {
                    // Once the guide is complete, the flag is cleared and the completion is
                    // stored. Otherwise the player is pointed at the pet egg, or, if none is
                    // found, the guide flag is cleared.
                    if (GameState.session.player.isGuideComplete()) {
                        GameState.session.player.newbieBagHintShown = false;
                        MainCanvas.instance.showMessage("礼包使用引导完成。可按右软键退出。");
                        this.guideDone = true;
                        Player.markNewbieBagGuideDone();
                    } else {
                        String msg = "现在使用宠物蛋以获得宠物，宠物能帮助你进行战斗哦。";
                        int boxX = this.itemList.posX + this.itemList.itemWidth;
                        int boxY = this.itemList.posY + this.itemList.getHeight();
                        GridPanel focusCell = (GridPanel) this.itemList.refresh();
                        int bagX = this.itemList.posX + focusCell.grid.posX + focusCell.posX;
                        int bagY = this.itemList.posY + focusCell.grid.posY + focusCell.posY;
                        int talentSlot = GameState.session.player.findFirstTalent();
                        if (talentSlot == -1) {
                            GameState.session.player.newbieBagHintShown = false;
                        } else {
                            // The cell pitch is 21 pixels and pages start at slot 20. Example:
                            // talent slot 29 is page index 9, column 1 and row 1, so the pointer
                            // moves 31 right and 41 down.
                            bagX += ((talentSlot - 20) % 8) * 21 + 10;
                            bagY += ((talentSlot - 20) / 8) * 21 + 20;
                            ConfirmDialog hint = new ConfirmDialog(193, msg, boxX, boxY, bagX, bagY);
                            hint.setListener((ActionHandler) this);
                            hint.closeAndUnstack();
                            // The tabs are frozen and the grid cursor is put on the egg, so the
                            // next confirm acts on that slot.
                            this.itemList.setActive(false);
                            focusCell.grid.setCursor(talentSlot - 20);
                        }
                    }
                }
                this.refresh();
                return;
            }
            case 147: {
                Packet response = packet;
                if (response == null || response.attachment == null) {
                    return;
                }
                byte[] attachment = (byte[]) response.attachment;
                switch (attachment[0]) {
                    case 1: {
                        // Unlocking warehouse 2 adds warehouse 3's page (slot 156) and sets the
                        // count to 2. Focus then moves to the tab at the unlocked number plus 1.
                        if (attachment[1] == 2) {
                            GameState.warehouses = 2;
                            GridPanel warehouseGrid = new GridPanel("仓库3", 156, this.slotCols, this.slotRows, 2, 2, (byte) 0);
                            warehouseGrid.grid.setListener(this);
                            this.itemList.addItem(warehouseGrid);
                            MainCanvas.instance.showMessage("仓库2开通成功！");
                        } else if (attachment[1] == 3) {
                            GameState.warehouses = 3;
                            MainCanvas.instance.showMessage("仓库3开通成功！");
                        }
                        // Moves focus to the tab at the unlocked warehouse number plus one.
                        this.itemList.findNextSelectable(attachment[1] + 1);
                        break;
                    }
                    case 2: {
                        // Case 2 falls into default, which only breaks.
                        GameState.session.player.setFlag();
                        MainCanvas.instance.showMessage("仓库可以在野外使用了！");
                    }
                    default:
                        break;
                }
                // The attachment is cleared once handled, so the same reply seen again stops at
                // the null check.
                response.attachment = null;
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Turns the focused tab's grid position into the slot number that is used directly with
     * player.getItem and in packets.
     */
    private short getSelectedSlot() {
        GridPanel page = (GridPanel) this.itemList.getFocusTarget();
        return (short) page.grid.getAbsoluteIndex();
    }

    /**
     * Called by each grid page on a cursor move; refresh skips the work when the shown item has
     * not changed.
     */
    public final void onSelect(UiComponent item) {
        this.refresh();
    }

    public final HorizontalMenu getItemList() {
        return this.itemList;
    }
}
