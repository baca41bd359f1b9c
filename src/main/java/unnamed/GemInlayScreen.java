/*
 * Lets the player inlay backpack stones into the equipment item in one player slot. The
 * constructor reads that item, builds its count and bonus labels, and uses refresh to collect
 * matching stones into three parallel vectors. Each frame, paint lays the screen out from top to
 * bottom, and this includes the position and height of the detail list. Left and right keys move a
 * selection through a scrolling window of stone cells, and confirm opens a choice dialog. The
 * dialog's answer comes back through handle, which sends a request that pairs the stone's slot
 * with the gem's slot; a reply with opcode 67 rebuilds the list and labels.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.Packet;

public final class GemInlayScreen extends Container implements ActionHandler, ActionListener {
    private short gemSlot;
    private Equipment gem;
    /**
     * stones, stoneIcons and stoneIndexes are filled together in refresh, so one index gives the
     * same stone's slot, icon and inventory index in all three; the request built in handle relies
     * on this.
     */
    private Vector stones = new Vector();
    private Vector stoneIcons = new Vector();
    private Vector stoneIndexes = new Vector();
    private Image icon2 = null;
    private ScrollListPanel stoneList = null;
    /**
     * Number of stone cells shown in the selector strip, at most 8. scrollOffset is the stone
     * index drawn in the first cell, and selectedIndex3 is the absolute index of the chosen stone.
     */
    private int visibleCount = 0;
    private int scrollOffset = 0;
    private int selectedIndex3 = 0;
    private byte padding = 2;
    private byte gap = 2;
    private int rowHeight;
    private int iconSize;
    private int topMargin = 8;
    private int dotRadius = 5;
    private int barWidth = 0;
    private BitmapText chanceLabel;
    private BitmapText bonusLabel;

    public GemInlayScreen(short n) {
        super(89);
        this.rowHeight = DrawUtil.fontHeight + 2;
        this.iconSize = DrawUtil.fontHeight + 1;
        this.gemSlot = n;
        // Slot n must hold an Equipment item, or this cast throws.
        this.gem = (Equipment) GameState.session.player.slots[n].item;
        this.chanceLabel = new BitmapText(new StringBuffer().append("镶嵌次数:").append(this.gem.inlayCount).append("/").append(this.gem.inlaySlots)
                .toString(), GameState.font);
        // The bonus label exists only once something is inlaid; paint skips it while it is null.
        if (this.gem.inlayCount > 0) {
            this.bonusLabel = new BitmapText(new StringBuffer().append(SkillEffect.nameOf(this.gem.inlayType)).append("+").append(this.gem.inlayValue)
                    .toString(), GameState.font);
        }
        this.hoverText = new BitmapText("镶嵌", GameState.font);
        // The progress bar leaves room on each side for a scroll bar plus four paddings, which is
        // 8 pixels plus scrollBarWidth with padding 2.
        this.barWidth = this.getWidth() - 2 * (UiComponent.scrollBarWidth + 4 * this.padding);
        // Shows 8 cells when they fit beside both arrows, otherwise as many whole cells as fit.
        // With 20-pixel slots, 10-pixel arrows and padding 2, the threshold is 160 + 20 + 4 = 184;
        // a 150-pixel width gives (150 - 20 - 4) / 20 = 6 cells.
        if (this.getWidth() > (GameState.slotImage.getWidth() << 3) + (GameState.arrowImage.getWidth() << 1) + (this.padding << 1)) {
            this.visibleCount = 8;
        } else {
            this.visibleCount = (this.getWidth() - (GameState.arrowImage.getWidth() << 1) - (this.padding << 1)) / GameState.slotImage.getWidth();
        }
        this.setCaptionText("镶嵌", "返回");
        // refresh must run before layout, because layout fills the detail list from the first
        // collected stone.
        this.refresh();
        this.layout();
        this.icon2 = ResourcePack.loadImage("/items.pak", new StringBuffer().append("/icon_").append(this.gem.imageId).append(".png").toString());
        this.setListener((ActionHandler) this);
    }

    /**
     * Rebuilds the three vectors from backpack slots 20 to 83. A slot qualifies when it holds a
     * kind-7 item with a positive level. Once the gem has inlays of a nonzero type, the stone's
     * slotType must also equal that type; with no inlays or type 0, any such stone qualifies.
     */
    private void refresh() {
        this.stones.removeAllElements();
        this.stoneIcons.removeAllElements();
        this.stoneIndexes.removeAllElements();
        final ItemSlot[] slots = GameState.session.player.slots;
        // 只列出类型匹配的宝石
        for (int i = 20; i < 84; ++i) {
            if (slots[i] != null && slots[i].level > 0 && slots[i].item != null && slots[i].item.kind == 7 && (this.gem.inlayCount <= 0 || this.gem.inlayType == 0 || this.gem.inlayType == ((Item2) slots[i].item).slotType)) {
                final Vector stones = this.stones;
                final ItemSlot itemSlot = slots[i];
                stones.addElement(itemSlot);
                final Vector stoneIcons = this.stoneIcons;
                stoneIcons.addElement(ResourcePack.loadImage("/items.pak", new StringBuffer().append("/icon_").append(slots[i].item.imageId).append(".png").toString()));
                // Keeps the inventory index so the inlay request can name the stone's slot.
                this.stoneIndexes.addElement(new Integer(i));
            }
        }
    }

    @Override
    public final void layout() {
        // A new list panel is created and added on each call; its vertical position and height are
        // set later, in paint.
        this.stoneList = new ScrollListPanel();
        this.stoneList.posX = 10;
        this.stoneList.setWidth(this.getWidth() - (this.stoneList.posX << 1));
        this.showStoneDetail();
        this.addItem(this.stoneList);
    }

    /** Fills the detail list from the selected stone, or says why there is none. */
    private void showStoneDetail() {
        final ItemSlot selected;
        if ((selected = this.selectedStone()) != null && selected.item != null) {
            this.stoneList.setItems(selected.item.getDetailPanel());
        } else if (this.gem.inlayCount > 0 && this.gem.inlayType != 0) {
            this.stoneList.setItemsFromText(new StringBuffer().append("背包中没有可供镶嵌的").append(SkillEffect.nameOf(this.gem.inlayType)).append("宝石").toString());
        } else {
            this.stoneList.setItemsFromText("暂时没有可供镶嵌的宝石！");
        }
    }

    @Override
    public final void paint(final Graphics graphics, final int n, final int n2) {
        MainCanvas.fillBackground(graphics, 2116168);

        // n3 is the horizontal inset for the selected-stone box; n4 is the running y coordinate
        // that each section below advances.
        final int n3 = this.borderThickness + this.padding;
        int n4 = this.altBorderThickness + this.gap;
        // On screens at least 320 pixels tall, the top starts below EXTRA_HEIGHT and the
        // container's own paint(graphics) is drawn; shorter screens start just under the alternate
        // border.
        if (this.getHeight() >= 320) {
            n4 = this.EXTRA_HEIGHT + this.gap;
            this.paint(graphics);
        }

        // === 道具区域 ===
        n4 += this.topMargin;
        // Centres a block as wide as ten dots plus nine gaps, that is 20 times dotRadius plus 9
        // times twice the padding. With radius 5 and padding 2 that is 100 + 36 = 136 pixels, so
        // on a 176-pixel screen the block starts at x 20. The icon, the name box and the dot rows
        // all align to this block.
        final int n5 = (this.getWidth() - this.dotRadius * 20 - (this.padding << 1) * 9) / 2;

        // 道具图标框
        graphics.setColor(0x0F3123);                        // 背景色：暗绿
        graphics.fillRect(n5, n4, this.iconSize, this.iconSize);
        graphics.setColor(0x1E6954);                        // 边框色：草绿
        graphics.drawRect(n5, n4, this.iconSize, this.iconSize);

        // 绘制道具图像
        this.gem.drawAt(graphics, this.icon2, n5 + this.iconSize / 2 + 1, n4 + this.iconSize / 2 + 1, 3);

        // 道具名称框
        final int n6 = this.iconSize + this.padding;
        graphics.setColor(0x0F3123);
        // The name box fills the rest of that block to the right of the icon.
        graphics.fillRect(n5 + n6, n4, this.dotRadius * 20 + (this.padding << 1) * 9 - n6, this.rowHeight - 1);
        graphics.setColor(0x1E6954);
        graphics.drawRect(n5 + n6, n4, this.dotRadius * 20 + (this.padding << 1) * 9 - n6, this.rowHeight - 1);

        // 道具名称文字
        graphics.setColor(this.gem.getColorHex());
        graphics.drawString(this.gem.name, n5 + n6 + (this.dotRadius * 20 + (this.padding << 1) * 9 - n6) / 2, n4 + 1, 17);

        // === 镶嵌槽位显示 ===
        n4 += this.rowHeight + this.gap;
        int n8 = n5;
        // At least ten dots are drawn, so a gem with fewer inlay slots still shows a full row of
        // circles.
        int j = Math.max(10, this.gem.inlaySlots);

        for (int k = 0; k < j; ++k) {
            // Every tenth dot starts a new row. This also runs on the first pass, so the first row
            // starts one dot height plus a gap below the name box.
            if (k % 10 == 0) {
                n4 += (this.dotRadius << 1) + this.gap;
                n8 = n5;
            }

            // 槽位外框
            graphics.setColor(0x0F3123);
            graphics.fillArc(n8, n4, this.dotRadius << 1, this.dotRadius << 1, 0, 360);
            graphics.setColor(0x1E6954);
            graphics.drawArc(n8, n4, (this.dotRadius << 1) - 1, (this.dotRadius << 1) - 1, 0, 360);

            // Dots before inlayCount are filled, the dot at inlayCount (the next one to be used)
            // gets a yellow outline, and later dots stay plain.
            if (k < this.gem.inlayCount) {
                // 已镶嵌：黄色填充
                graphics.setColor(0xF8F400);
                graphics.fillArc(n8 + 2, n4 + 2, (this.dotRadius << 1) - 3, (this.dotRadius << 1) - 3, 0, 360);
            } else if (k == this.gem.inlayCount) {
                // 当前槽位提示
                graphics.setColor(0xF8F400);
                graphics.drawArc(n8, n4, (this.dotRadius << 1) - 1, (this.dotRadius << 1) - 1, 0, 360);
            }

            // The horizontal step is a diameter plus twice the padding, 14 pixels with the
            // defaults, which matches the width of the centred block.
            n8 += (this.dotRadius << 1) + (this.padding << 1);
        }
        n4 += (this.dotRadius << 1) + this.gap * 3;

        // 镶嵌次数、属性加成
        if (this.chanceLabel != null) {
            graphics.setColor(16777215);
            this.chanceLabel.drawGlyphs(graphics, n5, n4 + (DrawUtil.fontHeight - this.chanceLabel.getFontHeight()) / 2, 20);
        }
        // The bonus text starts 5 pixels to the right of the count label.
        int n7 = n5 + (this.chanceLabel.getWidth() + 5);
        if (this.bonusLabel != null) {
            graphics.setColor(65280);
            this.bonusLabel.drawGlyphs(graphics, n7, n4 + (DrawUtil.fontHeight - this.bonusLabel.getFontHeight()) / 2, 20);
        }

        // === 宝石列表 ===
        n4 += DrawUtil.fontHeight + this.gap * 3;
        this.stoneList.posY = n4 + this.gap;
        // The list gets whatever height is left after reserving the selected-stone row, the slot
        // strip, border space, gaps and a further 40 pixels. It is recomputed every frame, so it
        // follows the screen height.
        this.stoneList.setHeight(this.getHeight() - this.stoneList.posY - this.rowHeight - this.altBorderThickness - this.gap * 3 - GameState.slotImage.getHeight() - 40);

        // 列表边框
        DrawUtil.drawBorder(graphics, this.stoneList.posX - 5, this.stoneList.posY - 4, this.stoneList.getWidth() + 10, this.stoneList.getHeight() + 8, DrawUtil.borderColor);
        this.paintItems(graphics, n, n2);

        // === 选中宝石 ===
        n4 = n4 + (this.stoneList.getHeight() + 6) + this.gap;
        graphics.setColor(0x0F3123);
        graphics.fillRect(n3, n4, this.getWidth() - (n3 << 1) - 1, this.rowHeight);
        graphics.setColor(0x1E6954);
        graphics.drawRect(n3, n4, this.getWidth() - (n3 << 1) - 1, this.rowHeight);
        graphics.setColor(16777215);
        final ItemSlot selected;
        if ((selected = this.selectedStone()) != null && selected.item != null) {
            graphics.drawString(new StringBuffer().append(selected.item.name).append(" x ").append(selected.level).toString(), this.getWidth() / 2, n4 + 1, 17);
        }

        // === 宝石选择条 ===
        n4 += this.rowHeight + (this.gap << 1);
        // Centres the strip, which is made of visibleCount slot images plus two arrows and two
        // paddings.
        int n9 = (this.getWidth() - GameState.slotImage.getWidth() * this.visibleCount - (GameState.arrowImage.getWidth() << 1) - (this.padding << 1)) / 2;

        // 左箭头
        DrawUtil.drawImage(graphics, GameState.arrowImage, n9, n4 + (GameState.slotImage.getHeight() - GameState.arrowImage.getHeight()) / 2, 20);
        n9 += GameState.arrowImage.getWidth() + this.padding;
        for (int l = 0; l < this.visibleCount; ++l) {
            graphics.drawImage(GameState.slotImage, n9, n4, 20);
            // n14 is the stone index shown in this cell; cells past the end of the list stay as
            // empty slot frames.
            final int n14 = this.scrollOffset + l;
            if (this.stones != null && this.stones.size() > n14 && this.stones.elementAt(n14) != null) {
                final Item3 item;
                (item = ((ItemSlot) this.stones.elementAt(n14)).item).drawAt(graphics, (Image) this.stoneIcons.elementAt(n14), n9 + GameState.slotImage.getWidth() / 2, n4 + GameState.slotImage.getHeight() / 2, 3);
                // The double highlight is drawn only when the selected stone falls inside the
                // visible window.
                if (l == this.selectedIndex3 - this.scrollOffset) {
                    graphics.setColor(65278);
                    graphics.drawRect(n9 + 1, n4 - 1, GameState.slotImage.getWidth() - 3, GameState.slotImage.getHeight());
                    graphics.drawRect(n9 + 2, n4, GameState.slotImage.getWidth() - 5, GameState.slotImage.getHeight() - 2);
                }
            }
            n9 += GameState.slotImage.getWidth();
        }

        // 右箭头
        final int n10 = n9 + this.padding;
        DrawUtil.drawImage(graphics, GameState.arrowImage, 2, n10, n4 + (GameState.slotImage.getHeight() - GameState.arrowImage.getHeight()) / 2, 20);

        // 进度条
        final int n11 = (this.getWidth() - this.barWidth) / 2;
        n4 = n4 + GameState.slotImage.getHeight() + (this.gap << 1);
        graphics.setColor(0x0F3123);
        graphics.fillRect(n11, n4, this.barWidth, 6);
        graphics.setColor(0xF8F400);
        graphics.drawRect(n11, n4, this.barWidth, 6);
        // The marker width divides the inner bar (6 pixels of margin on each side) by the larger
        // of the window size and the stone count, and the marker moves by that width per index.
        // For a 120-pixel bar with 8 cells and 10 stones, (120 - 12) / 10 = 10, so stone 3 starts
        // 36 pixels in.
        final int n12 = Math.max(this.visibleCount, this.stones.size());
        final int n13 = (this.barWidth - 12) / n12;
        graphics.fillRect(n11 + 6 + this.selectedIndex3 * n13, n4, n13, 6);

        this.renderCaptions(graphics);
    }

    public final void handleKey(final int n) {
        // -6, 53 or 1004 confirms; 52 or 1000 moves left; 54 or 1001 moves right; -7 leaves. 52 to
        // 54 are the character codes of the digits 4 to 6.
        switch (n) {
            case -6: case 53: case 1004: {
                if (this.stones == null || this.stones.size() == 0) {
                    MainCanvas.instance.showMessage("暂时没有可供镶嵌的宝石！");
                    break;
                }
                if (this.selectedStone() == null) {
                    MainCanvas.instance.showMessage("请选择要镶嵌的宝石！");
                    break;
                }

                String s;
                String[] array;
                int maxChance; // 实际成功率
                // The success rate drops 5 points per existing inlay: 3 inlays give 100 - 15 = 85.
                // At 20 inlays it reaches 0, and only the back option is offered.
                if ((maxChance = 100 - this.gem.inlayCount*5) == 0) {
                    s = "已达到最大可镶嵌数！不能再继续镶嵌。";
                    array = new String[] {
                            "返回"
                    };
                } else {
                    s = new StringBuffer("当前镶嵌的成功率为")
                            .append(maxChance).append(". ")
                            .append("\n")
                            .append("如果镶嵌失败，将会扣除上一个已镶嵌宝石。确定要镶嵌吗？").toString();
                    array = new String[]{
                            "返回",
                            "镶嵌"
                    };
                }

                final Container choiceDialog;
                (choiceDialog = new ChoiceDialog(90, s, array, null, true)).setListener(this);
                choiceDialog.closeAndUnstack();
                break;
            }
            case 52: case 1000: {
                if (this.stones == null || this.stones.size() == 0) {
                    break;
                }
                // Moving left from the first visible cell scrolls the window, but only when the
                // list is longer than the window. At offset 0 the window jumps to the end to
                // follow the wrap: with 10 stones and 8 cells, selection 0 becomes 9 and the
                // offset becomes 2, so the selection lands in the last cell.
                if (this.selectedIndex3 == this.scrollOffset && this.stones.size() > this.visibleCount) {
                    if (this.scrollOffset == 0) {
                        this.scrollOffset = this.stones.size() - this.visibleCount;
                    } else {
                        --this.scrollOffset;
                    }
                }
                // Adding size before the modulo keeps the index non-negative when it wraps from 0.
                this.selectedIndex3 = (this.selectedIndex3 - 1 + this.stones.size()) % this.stones.size();
                final ItemSlot itemSlot;
                this.stoneList.setItems((itemSlot = (ItemSlot) this.stones.elementAt(this.selectedIndex3)).item.getDetailPanel());
                break;
            }
            case 54: case 1001: {
                if (this.stones == null || this.stones.size() == 0) {
                    break;
                }
                // Mirrors the left case: from the last visible cell the window advances, or
                // returns to offset 0 when the last stone wraps to the first. With 10 stones and 8
                // cells, selection 9 at offset 2 becomes selection 0 at offset 0.
                if (this.selectedIndex3 == this.scrollOffset + this.visibleCount - 1 && this.stones.size() > this.visibleCount) {
                    if (this.selectedIndex3 == this.stones.size() - 1) {
                        this.scrollOffset = 0;
                    } else {
                        ++this.scrollOffset;
                    }
                }
                this.selectedIndex3 = (this.selectedIndex3 + 1) % this.stones.size();
                final ItemSlot itemSlot2;
                this.stoneList.setItems((itemSlot2 = (ItemSlot) this.stones.elementAt(this.selectedIndex3)).item.getDetailPanel());
                break;
            }
            case -7: {
                removeFromStack();
                break;
            }
        }
    }

    @Override
    public final void tick() {
        this.stoneList.clampScroll();
    }

    /**
     * Returns null when the index is past the end. For an empty list, size minus one is -1, so
     * every index gives null.
     */
    private ItemSlot selectedStone() {
        if (this.stones == null || this.selectedIndex3 > this.stones.size() - 1) {
            return null;
        }
        return (ItemSlot) this.stones.elementAt(this.selectedIndex3);
    }

    @Override
    public final void handle(final Container container, final UiComponent uiComponent, final int n) {
        switch (container.defaultType) {
            case 90: {
                final ChoiceDialog choiceDialog = (ChoiceDialog) container;
                choiceDialog.removeFromStack();
                String prevSelectableIndex;
                if ((prevSelectableIndex = choiceDialog.prevSelectableIndex()) != null && !prevSelectableIndex.equals("返回") && this.stones.size() != 0) {
                    if (prevSelectableIndex.equals("设置保险线")) {
                        return;
                    }
                    if (prevSelectableIndex.equals("镶嵌")) {
                        // Checked here as well, because the dialog stops offering inlay only when
                        // the rate reaches zero, and that does not bound inlayCount by inlaySlots.
                        if (this.gem.inlayCount >= this.gem.inlaySlots) {
                            MainCanvas.instance.showMessage("已达到最大镶嵌数！");
                            return;
                        }
                        final Packet createEncodedShortPair;
                        // The request pairs the selected stone's inventory index with the gem's
                        // slot, and this screen is registered with it as the listener for the
                        // reply.
                        GameState.registerCallback((createEncodedShortPair = Packet.encodeShortPair(((Integer) this.stoneIndexes.elementAt(this.selectedIndex3)).shortValue(), this.gemSlot)), this);
                        MainCanvas.instance.pushScreen(true, createEncodedShortPair);
                    }
                }
            }
        }
    }

    @Override
    public final void handle(final Container container) {
        container.removeFromStack();
    }

    @Override
    public final void onAction(final Packet packet) {
        switch (packet.opcode) {
            case 0:
                break;
            // Opcode 67 rebuilds the stone list from the updated inventory, resets the selection
            // to the first stone and rebuilds both labels from the gem's new counts; the bonus
            // label is dropped if no inlays remain. Other opcodes are ignored.
            case 67:
                this.refresh();
                this.scrollOffset = 0;
                this.selectedIndex3 = 0;
                this.showStoneDetail();
                this.chanceLabel = new BitmapText(new StringBuffer().append("镶嵌次数:").append(this.gem.inlayCount).append("/").append(this.gem.inlaySlots).toString(), GameState.font);
                if (this.gem.inlayCount > 0) {
                    this.bonusLabel = new BitmapText(new StringBuffer().append(SkillEffect.nameOf(this.gem.inlayType)).append("+").append(this.gem.inlayValue).toString(), GameState.font);
                    break;
                }
                this.bonusLabel = null;
                break;
        }
    }

    @Override
    public final void onHide() {
        this.hoverText = null;
    }
}
