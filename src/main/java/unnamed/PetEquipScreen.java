/*
 * Shows one pet's three equipment slots, its level and three stat bars, and two 32-cell bag pages,
 * and turns confirm actions into equip, unequip and use requests. The constructor calls layout()
 * to build the component tree, and paint() redraws the stats and updates the description line from
 * the focused bag cell. Confirming on a slot or bag cell opens a ChoiceDialog of type 1000, and
 * its answer comes back through handle(Container, UiComponent, int). That method edits the pet's
 * equipSlots, the session player's slots array and the pet's dnaData, then sends a placement
 * packet. Bag cells are numbered from 20, so the two pages cover numbers 20 to 83, the same range
 * that handle(Container) re-activates when the screen closes.
 */
package unnamed;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.Packet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 宠物装备屏幕 (类型 126)
 * <p>
 * 显示宠物的装备栏(3个槽位)和背包物品列表,
 * 允许在背包物品之间切换查看,解除装备到背包,装备背包装备到宠物,使用背包物品。
 */
public final class PetEquipScreen extends Container implements SelectionListener, ActionHandler, ActionListener {
    /**
     * The pet being shown and edited; the handlers below read and change its equipSlots, dnaData
     * and stats in place.
     */
    private Pet2 player = null;
    /**
     * Holds the pet preview Selector; the equip branch edits its model in place, while the unequip
     * branch replaces it with a freshly built one.
     */
    private ContentPanel infoPanel = null;
    private HorizontalMenu itemList = null;
    private Button descLabel = null;
    /**
     * Index i of slotButtons, slotNames and slotIcons all refer to equipSlots[i]; equipment
     * categories 20, 21 and 22 map to indices 0, 1 and 2.
     */
    private Button[] slotButtons = new Button[3];
    /**
     * Single-character labels drawn centered on a slot button only while that slot is empty.
     */
    private String[] slotNames = new String[]{"特", "饰", "环"};
    private BitmapText[] slotIcons = new BitmapText[slotNames.length];
    /**
     * Vertical gap used by both layout() and paint(); paint() recomputes the info panel top with
     * it, so the two must agree.
     */
    private int padding = 6;
    // The pet's frame when the screen was opened; nothing reads it.
    private int frame;

    public PetEquipScreen(Pet2 pet) {
        super(126);
        this.player = pet;
        this.frame = pet.frame;
        this.fillColor = 2116168;
        this.setCaptionText("确定", "返回");
        this.layout();
        this.setListener((ActionHandler) this);
        this.setListener((SelectionListener) this);
    }

    /**
     * 布局:宠物信息区(等级与三条状态条) + 装备栏(3槽) + 描述区 + 背包列表
     */
    public final void layout() {
        // The constant 2 is reused as a centering divisor, as the extra size around slot images
        // and as the index of the third slot.
        byte two = 2;
        int top = Container.EXTRA_HEIGHT + this.padding;
        Selector selector;
        (selector = new Selector(SpriteSet.createFromBytesDefault(this.player.dnaData))).getModel().refresh();
        selector.updateState(false);
        this.infoPanel = new ContentPanel(selector);
        this.infoPanel.drawBackground = false;
        this.infoPanel.posX = this.borderThickness;
        this.infoPanel.posY = top;
        // Width is a quarter of the screen but never below 60; on a 200-pixel screen 200/4 = 50,
        // so 60 is used, and paint() starts its text column at this width.
        this.infoPanel.setWidth(this.getWidth() / 4 > 60 ? this.getWidth() / 4 : 60);
        this.infoPanel.setHeight(60);
        this.addItem(this.infoPanel);
        // Skips the 60-pixel panel plus twice the padding, which is 12 pixels when padding is 6.
        top += this.infoPanel.getHeight() + (this.padding << 1);

        int slot;
        // The three slot buttons are added right after the info panel, so in this container's item
        // order they take indices 1 to 3; handle() relies on this when it subtracts one from
        // getSelectedIndex().
        for (slot = 0; slot < this.slotButtons.length; ++slot) {
            this.slotIcons[slot] = new BitmapText(this.slotNames[slot], GameState.font);
            this.slotButtons[slot] = new Button();
            if (this.player.equipSlots[slot] != null) {
                // The empty-slot frame stays as the first icon, and the equipped item's icon is
                // the second.
                this.slotButtons[slot].icons = new Image[]{GameState.emptySlotImage, this.player.equipSlots[slot].item.buildIcon()};
            } else {
                this.slotButtons[slot].icons = new Image[]{GameState.emptySlotImage};
            }

            this.slotButtons[slot].posY = top;
            // Each button is two pixels larger than the slot image in both directions.
            this.slotButtons[slot].setWidth(GameState.emptySlotImage.getWidth() + two);
            this.slotButtons[slot].setHeight(GameState.emptySlotImage.getHeight() + two);
            this.slotButtons[slot].focusBorderColors = new int[]{2116168};
            this.slotButtons[slot].borderColors2 = new int[]{65533};
            this.addItem(this.slotButtons[slot]);
        }

        // Centers the buttons at one third, one half and two thirds of the width, shifted left by
        // half the image plus 2; with width 240 and a 24-pixel image the posX values are 66, 106
        // and 146.
        this.slotButtons[0].posX = this.getWidth() / 3 - GameState.emptySlotImage.getWidth() / two - 2;
        this.slotButtons[1].posX = this.getWidth() / two - GameState.emptySlotImage.getWidth() / two - 2;
        this.slotButtons[two].posX = (this.getWidth() << 1) / 3 - GameState.emptySlotImage.getWidth() / two - 2;
        top += this.slotButtons[0].getHeight();
        this.descLabel = new Button("");
        // Disabled so it only displays text; paint() writes the focused bag item's name and count
        // into it.
        this.descLabel.setEnabled(false);
        this.descLabel.posX = two;
        this.descLabel.posY = top;
        this.descLabel.setWidth(this.getWidth() - (this.descLabel.posX << 1));
        this.descLabel.setHeight(DrawUtil.fontHeight + 4);
        this.addItem(this.descLabel);
        top += this.descLabel.getHeight() + this.padding;
        this.itemList = new HorizontalMenu();
        this.itemList.visible2 = false;
        this.itemList.setWidth(this.getWidth());
        // Takes the height left below the description line, minus room for one
        // UiComponent.defaultHeight row and one padding.
        this.itemList.setHeight(this.getHeight() - top - UiComponent.defaultHeight - this.padding);
        this.itemList.posX = (this.getWidth() - this.itemList.getWidth()) / 2;
        this.itemList.posY = top;
        GridPanel page;
        (page = new GridPanel("背包1", 20, 32, 8, 4, two)).grid.setListener(this);
        this.itemList.addItem((UiComponent) page);
        (page = new GridPanel("背包2", 52, 32, 8, 4, two)).grid.setListener(this);
        this.itemList.addItem((UiComponent) page);
        this.addItem((UiComponent) this.itemList);
        this.itemList.propagateKey();
        // Starts with the first bag page selected.
        this.itemList.setSelectedIndex(0);
    }

    public final void paint(Graphics graphics, int x, int y) {
        // The background and the info panel's darker rectangle are drawn before the child
        // components, so the preview paints on top of them.
        this.paintBackground(graphics);
        // Recomputes the same top that layout() used for infoPanel.posY.
        int top = 0 + (Container.EXTRA_HEIGHT + this.padding);
        graphics.setColor(2790023);
        graphics.fillRect(2, top, this.getWidth() - (2 << 1), this.infoPanel.getHeight());
        this.paint(graphics);
        int left = this.infoPanel.getWidth();
        graphics.drawImage(GameState.levelIcon, left, top + 5, 20);
        left += GameState.levelIcon.getWidth();
        // The pet's grade is drawn to the right of the level icon.
        DrawUtil.drawText(graphics, 0, 14996142, String.valueOf(this.player.grade), left, top - 4 + 5, 20);
        left = this.infoPanel.getWidth();
        // The first bar row sits 3 pixels below the taller of the level icon and the font.
        int rowY = top + (GameState.levelIcon.getHeight() > DrawUtil.fontHeight ? GameState.levelIcon.getHeight() : DrawUtil.fontHeight) + 3;
        graphics.drawImage(GameState.hpIcon, left, rowY, 20);
        // Each bar row indents by the experience icon's width plus 3, whichever icon is drawn on
        // that row.
        left += GameState.expIcon.getWidth() + 3;
        // Bars are 80 pixels wide and filled to value*100/max percent, so a pet with 30 of 120
        // health gets 25; the numeric readout starts 3 pixels past the bar, at left + 83.
        DrawUtil.drawBar(graphics, left, rowY, 80, 6, 16711680, 1517600, 0, this.player.baseHealth * 100 / this.player.maxHealth);
        drawProgressBar(graphics, GameState.barImage, this.player.baseHealth, this.player.maxHealth, left + 83, rowY);
        left = this.infoPanel.getWidth();
        rowY += GameState.hpIcon.getHeight() + 5;
        graphics.drawImage(GameState.energyIcon, left, rowY, 20);
        left += GameState.expIcon.getWidth() + 3;
        DrawUtil.drawBar(graphics, left, rowY, 80, 6, 2265748, 1517600, 0, this.player.energy * 100 / this.player.maxEnergy);
        drawProgressBar(graphics, GameState.barImage, this.player.energy, this.player.maxEnergy, left + 83, rowY);
        left = this.infoPanel.getWidth();
        rowY += GameState.energyIcon.getHeight() + 5;
        graphics.drawImage(GameState.expIcon, left, rowY, 20);
        left += GameState.expIcon.getWidth() + 3;
        DrawUtil.drawBar(graphics, left, rowY, 80, 6, 16777215, 1517600, 0, this.player.experience * 100 / this.player.expLimit);
        drawProgressBar(graphics, GameState.barImage, this.player.experience, this.player.expLimit, left + 83, rowY);
        this.paintItems(graphics, x, y);
        this.renderCaptions(graphics);
        // descLabel is set after paintItems has run, so new text appears on the next repaint. It
        // is cleared unless the list is enabled, prevSelectableIndex() is false, and the focused
        // cell is an active slot holding an item.
        if (this.itemList.isEnabled() && !this.itemList.prevSelectableIndex()) {
            ItemSlot active;
            ItemSlot selected = (ItemSlot) ((GridPanel) this.itemList.getFocusTarget()).grid.getSelectedItem();
            if ((active = selected != null && selected.isActive() ? selected : null) != null
                    && active.item != null) {
                // Shows the item name and the slot's level field, joined by " * ".
                this.descLabel.setText(active.item.name + " * " + active.level);
            } else {
                this.descLabel.setText("");
            }
        } else {
            this.descLabel.setText("");
        }

        // Draws each empty slot's letter centered on its button; anchor 3 is HCENTER | VCENTER in
        // MIDP Graphics.
        for (int slot = 0; slot < 3; ++slot) {
            if (this.player.equipSlots[slot] == null) {
                this.slotIcons[slot].drawGlyphs(graphics, this.slotButtons[slot].posX + (this.slotButtons[slot].getWidth() >> 1), this.slotButtons[slot].posY + (this.slotButtons[slot].getHeight() >> 1), 3);
            }
        }

    }

    /**
     * Draws value, a separator glyph and max using GameState.barImage starting at (x, y); the
     * image parameter is only used to measure glyph width.
     */
    private static void drawProgressBar(Graphics graphics, Image image, int value, int max, int x, int y) {
        DrawUtil.drawNumber(graphics, GameState.barImage, value, x, y, 20);
        // The glyph width is the image width divided by 13, so a 130-pixel image gives 10.
        int digitWidth = image.getWidth() / 13;
        // Advances past the drawn value: glyph width times the count returned by
        // digitCount(value).
        x += digitWidth * DrawUtil.digitCount(value);
        DrawUtil.drawSeparator(graphics, GameState.barImage, x, y, 20);
        // max starts one glyph after the separator; with 10-pixel glyphs and a two-glyph value,
        // the separator is at x+20 and max at x+30.
        DrawUtil.drawNumber(graphics, GameState.barImage, max, x + digitWidth, y, 20);
    }

    // 当前选中的背包格子编号: 每页32格, 从20开始
    private int refresh() {
        // For example, page 1 with cursor 5 gives (1 << 5) + 5 + 20 = 57.
        return (this.itemList.getSelectedIndex() << 5) + ((GridPanel) this.itemList.getFocusTarget()).grid.getCursor() + 20;
    }

    public final void handle(Container source, UiComponent component, int action) {
        // Actions 0 and 8 from the screen itself open a choice dialog for the focused component;
        // action 9 closes the screen.
        if (source == this) {
            switch (action) {
                case 0:
                case 8: //点击装备:弹出菜单
                    UiComponent focused;
                    if ((focused = this.getFocusTarget()) != null) {
                        int index;
                        String options[] = null;
                        ItemSlot slot = null;
                        switch (focused.componentType) {
                            // Type 17 is handled as an equip slot: selected index minus one maps
                            // items 1 to 3 onto equipSlots 0 to 2, and an empty slot offers no
                            // menu.
                            case 17:
                                index = this.getSelectedIndex();
                                if ((slot = this.player.equipSlots[index - 1]) != null) {
                                    options = new String[]{"解除", "返回"};
                                } else {
                                    return;
                                }
                                break;
                            case 23:
                                // When prevSelectableIndex() is true nothing is offered; paint()
                                // uses the same check to clear the description.
                                if (this.itemList.prevSelectableIndex()) {
                                    return;
                                }

                                index = this.refresh();
                                // Only a non-null, active bag slot gets a menu: kind 1 offers
                                // equip, and cards and gems offer use.
                                if ((slot = GameState.session.player.getItem((short) index)) != null && slot.isActive()) {
                                    if (slot.item.kind == 1) {
                                        options = new String[]{"装备", "返回"};
                                        break;
                                    }

                                    if (slot.item.isCard() || slot.item.isGem()) {
                                        options = new String[]{"使用", "返回"};
                                        break;
                                    }
                                    break;
                                }
                                return;
                            default:
                                return;
                        }

                        ChoiceDialog dialog;
                        (dialog = new ChoiceDialog(1000, slot.item.getDetailPanel(), options, null, true)).setListener((ActionHandler) this);
                        dialog.closeAndUnstack();
                    }
                    break;
                case 9:
                    this.dismiss();
                    break;
            }
        }

        // Runs for every source, including this screen after the block above, but only sources
        // with defaultType 1000 are handled.
        switch (source.defaultType) {
            case 1000:
                ChoiceDialog choice;
                (choice = (ChoiceDialog) source).removeFromStack();
                String selected;
                if ((selected = choice.prevSelectableIndex()) != null && !selected.equals("返回")) {
                    short bagIndex;
                    ItemSlot bagSlot;//背包内物品
                    if (selected.equals("装备")) {
                        // The bag number is recomputed from the current focus, which is still the
                        // cell that opened the dialog.
                        bagIndex = (short) this.refresh();
                        if ((bagSlot = GameState.session.player.getItem(bagIndex)) != null) {
                            Equipment equipment = (Equipment) bagSlot.item;
                            int petKind = SpriteSet.getBaseId(this.player.dnaData);
                            boolean meetsRequirement;
                            // Requirements are checked in this order: grade against tier, then
                            // strength, intellect, agility, and vitality against physique. The
                            // first failure shows its message and nothing is equipped.
                            if (this.player.grade < equipment.tier) {
                                MainCanvas.instance.showMessage("等级达到" + equipment.tier + "才能装备该物品, 你现在的等级是" + this.player.grade);
                                meetsRequirement = false;
                            } else if (this.player.strength < equipment.strength) {
                                MainCanvas.instance.showMessage("力量达到" + equipment.strength + "才能装备该物品, 你现在的力量是" + this.player.strength);
                                meetsRequirement = false;
                            } else if (this.player.currentIntellect < equipment.intellect) {
                                MainCanvas.instance.showMessage("智力达到" + equipment.intellect + "才能装备该物品, 你现在的智力是" + this.player.currentIntellect);
                                meetsRequirement = false;
                            } else if (this.player.currentAgility < equipment.agility) {
                                MainCanvas.instance.showMessage("敏捷达到" + equipment.agility + "才能装备该物品, 你现在的敏捷是" + this.player.currentAgility);
                                meetsRequirement = false;
                            } else if (this.player.currentVitality < equipment.physique) {
                                MainCanvas.instance.showMessage("体质达到" + equipment.physique + "才能装备该物品, 你现在的体质是" + this.player.currentVitality);
                                meetsRequirement = false;
                            } else {
                                meetsRequirement = true;
                            }

                            if (meetsRequirement) {
                                // Category 20 items also need bindType to equal the pet's base id
                                // read from dnaData; this break leaves the outer switch, so
                                // nothing changes.
                                if (petKind != equipment.bindType && equipment.category == 20) {
                                    MainCanvas.instance.showMessage("该装备不适合此宠物！");
                                    break;
                                }

                                ItemSlot oldSlot;
                                int oldCode;
                                // Remembers what occupies the target slot so it can be swapped
                                // into the bag cell; categories outside 20 to 22 get no old slot.
                                switch (equipment.category) {
                                    case 20:
                                        oldSlot = this.player.equipSlots[0];//原来装备的位置
                                        break;
                                    case 21:
                                        oldSlot = this.player.equipSlots[1];
                                        break;
                                    case 22:
                                        oldSlot = this.player.equipSlots[2];
                                        break;
                                    default:
                                        oldSlot = null;
                                }


                                // An oldCode of -1 tells the placement packet that the slot was
                                // empty.
                                if (oldSlot != null) {
                                    oldCode = oldSlot.item.code;
                                } else {
                                    oldCode = -1;
                                }

                                // putSkill receives the bag slot, and the icon refresh right after
                                // it reads equipSlots at the category's index.
                                this.player.putSkill(bagSlot);
                                switch (equipment.category) {
                                    case 20:
                                        this.slotButtons[0].icons = new Image[]{GameState.emptySlotImage, this.player.equipSlots[0].item.buildIcon()};
                                        break;
                                    case 21:
                                        this.slotButtons[1].icons = new Image[]{GameState.emptySlotImage, this.player.equipSlots[1].item.buildIcon()};
                                        break;
                                    case 22:
                                        this.slotButtons[2].icons = new Image[]{GameState.emptySlotImage, this.player.equipSlots[2].item.buildIcon()};
                                }


//将装备从背包中删除(并设置为原来装备的位置)
                                GameState.session.player.slots[bagIndex] = oldSlot;//调整背包位置
                                // Writes subCategory with bonusU and bonusW into the pet's
                                // dnaData; the unequip branch and later previews are rebuilt from
                                // these bytes.
                                if (equipment != null) {
                                    Player.writeEffect(this.player.dnaData, equipment.subCategory, equipment.bonusU, equipment.bonusW);
                                }
                                // The preview part uses bonusV instead of bonusU when the session
                                // player's useAltSlot() is true; the model is edited in place and
                                // then resolveParts() is called.
                                short appearance = GameState.session.player.useAltSlot() ? equipment.bonusV : equipment.bonusU;
                                this.infoPanel.content.getModel().setPart((int) appearance, (int) equipment.subCategory);
                                this.infoPanel.content.getModel().resolveParts();
                                // Only when this pet is the session player's partner does it take
                                // the preview's model, followed by onCopied().
                                if (GameState.session.player.partner != null && this.player.code == GameState.session.player.partner.code) {
                                    this.player.setModel(this.infoPanel.content.getModel());
                                    this.player.onCopied();
                                }

                                MainCanvas.refreshEquipFlags();
                                // The packet carries the pet code, the old item code or -1, the
                                // category, the new item code and the bag number; it is pushed
                                // with false, and stats are recomputed afterwards.
                                Packet packet = Packet.createPlacement(this.player.code, oldCode, (short) equipment.category, equipment.code, bagIndex);
                                MainCanvas.instance.pushScreen(false, packet);
                                ItemSlot.refreshStats(this.player);
                            }
                        }
                    } else {
                        if (selected.equals("解除")) {
                            // Unequipping needs a free bag cell first; if firstEmptySlot() returns
                            // -1, the full-bag message is shown and nothing changes.
                            if ((bagIndex = GameState.session.player.firstEmptySlot()) != -1) {
                                int slotIndex; //格子位置(装备部位)
                                // Uses the same item-order mapping as when the menu was built:
                                // items 1 to 3 are slots 0 to 2.
                                slotIndex = this.getSelectedIndex() - 1;
                                Equipment unequipped = null;
                                if (slotIndex >= 0 && slotIndex <= 2) {
                                    unequipped = (Equipment) this.player.equipSlots[slotIndex].item;
                                }
                                if (unequipped != null) {
                                    // 还原宠物外观中该部位的数据
                                    byte part;
                                    // Resets the removed part in dnaData: subcategories 11 and 13
                                    // are written with 1 and 0, and every other one with 0 and 0.
                                    switch (part = unequipped.subCategory) {
                                        case 11:
                                        case 13:
                                            Player.writeEffect(this.player.dnaData, part, 1, 0);
                                            break;
                                        default:
                                            Player.writeEffect(this.player.dnaData, part, 0, 0);
                                            break;
                                    }
                                    // Moves the slot object from equipSlots into the free bag
                                    // cell, then clears the slot and its button icon.
                                    GameState.session.player.slots[bagIndex] = this.player.equipSlots[slotIndex];
                                    this.player.equipSlots[slotIndex] = null;
                                    this.slotButtons[slotIndex].icons = new Image[]{GameState.emptySlotImage};
                                    Selector selector;
                                    (selector = new Selector(SpriteSet.createFromBytesDefault(this.player.dnaData))).getModel().refresh();
                                    selector.updateState(false);
                                    this.infoPanel.content = selector;
                                    if (GameState.session.player.partner != null && this.player.code == GameState.session.player.partner.code) {
                                        this.player.setModel(this.infoPanel.content.getModel());
                                        this.player.onCopied();
                                    }

                                    MainCanvas.refreshEquipFlags();
                                    // A new item code of -1 marks the slot as emptied.
                                    Packet packet = Packet.createPlacement(this.player.code, unequipped.code, (short) unequipped.category, -1, bagIndex);
                                    MainCanvas.instance.pushScreen(false, packet);
                                    ItemSlot.refreshStats(this.player);
                                }
                            } else {
                                MainCanvas.instance.showMessage("背包没有空位！");
                            }
                        } else if (selected.equals("使用")) {
                            bagIndex = (short) this.refresh();
                            Item3 consumable;
                            if ((consumable = GameState.session.player.getItemData(bagIndex)) != null) {
                                int error = 0;
                                // A nonzero result from checkCarryLevel becomes a message through
                                // Pet2.getUseErrorMessage and stops the use.
                                if ((error = this.player.checkCarryLevel(consumable)) != 0)
                                    {
                                        MainCanvas.instance.showMessage(Pet2.getUseErrorMessage(error, this.player, consumable));
                                        break;

                                    }
                                Packet packet;
                                // The packet holds the pet code, the bag number and 0; this screen
                                // is registered as its callback before pushScreen(true, ...) is
                                // called.
                                GameState.registerCallback((packet = Packet.encodeIntShortInt(this.player.code, bagIndex, 0)), this);
                                MainCanvas.instance.pushScreen(true, packet);
                            }
                        }
                    }
                }
        }

    }

    /**
     * Called when a container closes, which is always removed from the stack. Only for this screen
     * are flags applied and every bag number from 20 to 83 that holds an item set active again,
     * covering both 32-cell pages.
     */
    public final void handle(Container source) {
        source.removeFromStack();
        if (source == this) {
            GameState.applyFlags();

            for (int index = 20; index < 84; ++index) {
                ItemSlot slot;
                if ((slot = GameState.session.player.getItem((short) index)) != null && slot.item != null) {
                    slot.setActive(true);
                }
            }
        }

    }

    /**
     * Selection events from the bag grids are accepted and ignored.
     */
    public final void onSelect(UiComponent component) {
    }

    /**
     * While an equip slot (type 17) has focus, keys 52 ('4') and 1000 become 1002, and 54 ('6')
     * and 1001 become 1003, before Container handles them; other components get their keys
     * unchanged.
     */
    public final void handleKey(int key) {
        UiComponent focused;
        if ((focused = this.getFocusTarget()).componentType == 17) {
            switch (key) {
                case 52:
                case 1000:
                    key = 1002;
                    break;
                case 54:
                case 1001:
                    key = 1003;
                default:
                    break;
            }
        }

        super.handleKey(key);
    }

    /**
     * Packet callbacks registered by the use branch arrive here and are ignored.
     */
    public final void onAction(Packet packet) {
    }
}
