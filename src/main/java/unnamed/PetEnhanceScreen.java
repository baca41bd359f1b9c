/*
 * Lets the player strengthen a main pet by giving up a second pet of the same base type. The
 * second pet is picked from a one-row grid over the player's pet slots, starting at slot 84. After
 * every key, refresh reads the slot under the grid cursor and sets partner, the success-rate text
 * and the partner model. onShow sets the slots of the active pet, the main pet and other base
 * types inactive, so refresh skips them. Confirming opens a cost dialog, and accepting it sends
 * both pet codes and registers this screen for the reply in onAction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.Packet;

public final class PetEnhanceScreen extends Container implements ActionHandler, ActionListener {
    private Pet2 pet = null;
    private Pet2 partner = null;
    private ContentPanel petPanel = null;
    private ContentPanel partnerPanel = null;
    /**
     * Holds the one-row grid of pet slots; the cursor index plus 84 is the player slot under it.
     */
    private ItemGrid progressBar = null;
    /**
     * A disabled button used only to show the success-rate text.
     */
    private Button rateLabel = null;
    private int spacing = 3;

    public PetEnhanceScreen(Pet2 pet2) {
        super(127);
        this.pet = pet2;
        this.hoverText = new BitmapText("宠物强化", GameState.font);
        this.fillColor = 0x204A48;
        this.setCaptionText("强化", "返回");
        this.layout();
        this.setListener((ActionHandler)this);
        // The cache is cleared in handle(Container) when a closed container has componentType 127.
        GameState.loadImageCache();
    }

    public final void layout() {
        // Stacks the main pet panel, the rate label, the partner panel and the slot grid from top
        // to bottom, starting 12 pixels below EXTRA_HEIGHT with 6-pixel gaps; paint reuses the
        // panels' positions and heights for its bands.
        int n = this.EXTRA_HEIGHT + (this.spacing << 2);
        Selector selector;
        (selector = new Selector(SpriteSet.createFromBytesDefault(this.pet.dnaData))).getModel().refresh();
        selector.updateState(false);
        this.petPanel = new ContentPanel(selector);
        this.petPanel.drawBackground = false;
        this.petPanel.posX = this.borderThickness;
        this.petPanel.posY = n;
        this.petPanel.setWidth(80);
        this.petPanel.setHeight(68);
        this.addItem(this.petPanel);
        n += this.petPanel.getHeight() + (this.spacing << 1);
        this.rateLabel = new Button("强化成功率：");
        this.rateLabel.posX = 0;
        this.rateLabel.posY = n;
        this.rateLabel.setWidth(this.getWidth() - (this.rateLabel.posX << 1));
        this.rateLabel.setHeight(DrawUtil.fontHeight + 4);
        this.rateLabel.setEnabled(false);
        this.addItem(this.rateLabel);
        n += this.rateLabel.getHeight() + (this.spacing << 1);
        this.partnerPanel = new ContentPanel(null);
        this.partnerPanel.drawBackground = false;
        this.partnerPanel.posX = this.borderThickness;
        this.partnerPanel.posY = n;
        this.partnerPanel.setWidth(80);
        this.partnerPanel.setHeight(68);
        this.addItem(this.partnerPanel);
        n += this.partnerPanel.getHeight() + (this.spacing << 1);
        (this.progressBar = new ItemGrid(20, 20, 8, 1)).cellSpaceX = 2;
        this.progressBar.cellSpaceY = 2;
        final ItemGrid progressBar = this.progressBar;
        (progressBar).setWidth(progressBar.getContentWidth());
        final ItemGrid progressBar2 = this.progressBar;
        (progressBar2).setHeight(progressBar2.getContentHeight());
        this.progressBar.posX = (this.getWidth() - this.progressBar.getWidth()) / 2;
        this.progressBar.posY = n;
        this.addItem(this.progressBar);
    }

    public final void paint(final Graphics graphics, final int n, final int n2) {
        this.paintFill(graphics);
        int n3 = this.EXTRA_HEIGHT + (this.spacing << 2);
        graphics.setColor(2790023);
        // A coloured band behind the main pet panel. The text starts at the panel's width, so it
        // sits to the right of the model.
        graphics.fillRect(0, n3, this.getWidth(), this.petPanel.getHeight());
        this.paint(graphics);
        int n4 = n3 + 2;
        graphics.setColor(14996142);
        graphics.drawString(new StringBuffer().append("主宠：").append(this.pet.label).toString(), this.petPanel.getWidth(), n4, 20);
        n4 += DrawUtil.fontHeight;
        graphics.drawString(new StringBuffer().append("强化等级：").append(this.pet.enhanceLevel).toString(), this.petPanel.getWidth(), n4, 20);
        n3 = this.partnerPanel.posY;
        n4 = n3;
        graphics.setColor(2790023);
        graphics.fillRect(0, n4, this.getWidth(), this.partnerPanel.getHeight());
        n3 = this.partnerPanel.posY + 2;
        graphics.setColor(14996142);
        // The partner's name and grade stay blank until refresh finds a partner.
        String grade = "";
        if (this.partner != null) {
            grade = this.partner.label;
        }
        graphics.drawString(new StringBuffer().append("副宠：").append(grade).toString(), this.partnerPanel.getWidth(), n3, 20);
        n3 += DrawUtil.fontHeight;
        grade = "";
        if (this.partner != null) {
            grade = Pet2.qualityName(this.partner.gradeRating);
        }
        graphics.drawString(new StringBuffer().append("资质评价：").append(grade).toString(), this.partnerPanel.getWidth(), n3, 20);
        this.paintItems(graphics, n, n2);
        this.renderCaptions(graphics);
    }

    public final void handleKey(final int n) {
        // Each key goes to the container first, which may move the grid cursor, and then refresh
        // re-reads the partner under the cursor.
        super.handleKey(n);
        this.refresh();
    }

    @Override
    public final void handle(final Container container, final UiComponent uiComponent, final int n) {
        switch (container.defaultType) {
            case 127: {
                // Values 0 and 8 open the confirm dialog only once both pets are set; 9 closes the
                // screen.
                switch (n) {
                    case 0: case 8: {
                        if (this.pet != null && this.partner != null) {
                            final RichText richText = new RichText("强化成功后，可以提高宠物的属性，副宠会消失。强化需收取");
                            richText.wrap(GameState.textWidth);
                            // The cost is appended as markup after the wrapped explanation.
                            richText.appendMarkup(new StringBuffer().append("").append(this.pet.enhanceCost).toString());
                            final Container choiceDialog;
                            (choiceDialog = new ChoiceDialog(178, richText, new String[] { "强化", "返回" }, null, true)).setListener(this);
                            choiceDialog.closeAndUnstack();
                            break;
                        }
                        break;
                    }
                    case 9: {
                        this.dismiss();
                        break;
                    }
                }
                return;
            }
            case 178: {
                final ChoiceDialog choiceDialog = (ChoiceDialog)container;
                choiceDialog.removeFromStack();
                String prevSelectableIndex;
                if ((prevSelectableIndex = choiceDialog.prevSelectableIndex()) != null && !prevSelectableIndex.equals("返回") && prevSelectableIndex.equals("强化")) {
                    // Gold is checked against enhanceCost before anything is sent; on a shortfall
                    // the message shows both the amount needed and the amount held.
                    if (GameState.session.player.getCoinGold() < this.pet.enhanceCost) {
                        MainCanvas.instance.showMessage(new StringBuffer().append("元宝不够！需要元宝").append(this.pet.enhanceCost).append("个，你当前有").append(GameState.session.player.getCoinGold()).append("个。").toString());
                        return;
                    }
                    // The request carries both pet codes, and this screen is registered as the
                    // listener for its reply.
                    final Packet createIdPair = Packet.createIdPair(this.pet.code, this.partner.code);
                    GameState.registerCallback(createIdPair, this);
                    MainCanvas.instance.pushScreen(false, createIdPair);
                }
                break;
            }
        }
    }

    @Override
    public final void handle(final Container container) {
        container.removeFromStack();
        // Restores the slot flags changed by disableIneligiblePetSlots and frees the image cache.
        if (container.componentType == 127) {
            enableAllPetSlots();
            GameState.clearImageCache();
        }
    }

    public final void onShow() {
        // The grid is refilled from player slots starting at 84 each time the screen shows, and
        // ineligible slots are disabled before the partner is read.
        this.progressBar.clearItems();
        this.progressBar.setItems(GameState.session.player.slots, 84);
        this.disableIneligiblePetSlots();
        this.refresh();
    }

    private Pet2 refresh() {
        final short n = (short)(this.progressBar.getCursor() + 84);
        final ItemSlot slot;
        // Only an active slot can supply a partner, so pets disabled by disableIneligiblePetSlots
        // leave partner null.
        if ((slot = GameState.session.player.getItem(n)) != null && slot.isActive()) {
            this.partner = GameState.session.player.getMinion(n);
            // 副宠资质决定成功率
            int rate;
            // Grades 1 to 4 map to 10, 25, 50 and 80 percent; any other grade shows 0.
            switch (this.partner.gradeRating) {
                case 1:
                    rate = 10;
                    break;
                case 2:
                    rate = 25;
                    break;
                case 3:
                    rate = 50;
                    break;
                case 4:
                    rate = 80;
                    break;
                default:
                    rate = 0;
                    break;
            }
            this.rateLabel.setText(new StringBuffer().append("强化成功率：").append(rate).append("%").toString());
            final Selector selector;
            (selector = new Selector(SpriteSet.createFromBytesDefault(this.partner.dnaData))).getModel().refresh();
            selector.updateState(false);
            this.partnerPanel.content = selector;
        }
        else {
            this.partner = null;
            this.rateLabel.setText("强化成功率：");
            this.partnerPanel.content = null;
        }
        return this.partner;
    }

    @Override
    public final void onAction(final Packet packet) {
        switch (packet.opcode) {
            // Opcode 113 is the enhance result. The partner is always cleared and all pet slots
            // re-enabled, and they are disabled again only while this screen is visible.
            // payload[0] equal to 1 opens the main pet's attribute panel on quality page 2.
            case 113: {
                final byte by = packet.payload[0];
                this.partner = null;
                enableAllPetSlots();
                if (this.isVisible()) {
                    this.disableIneligiblePetSlots();
                }
                if (by == 1) {
                    MainCanvas.instance.getMaxHeight();
                    final AttributePanel attributePanel = new AttributePanel(this.pet);
                    attributePanel.selectQualityPage(2);
                    attributePanel.closeAndUnstack();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Deactivates the active pet, the main pet itself and pets of other types.
     */
    private void disableIneligiblePetSlots() {
        // 出战宠物、主宠本身以及不同种类的宠物不能作为副宠
        for (short n = 84; n < 84 + GameState.petSlotCount; ++n) {
            final Pet2 slotPet = GameState.session.player.getMinion(n);
            // Pets are matched by code for identity and by the base id from their dnaData for
            // type; the active pet's slot is found through petSlot.
            if (slotPet != null && (GameState.session.player.petSlot == n || this.pet.code == slotPet.code || SpriteSet.getBaseId(this.pet.dnaData) != SpriteSet.getBaseId(slotPet.dnaData))) {
                GameState.session.player.slots[n].setActive(false);
            }
        }
    }

    /**
     * Reactivates each slot in the pet range that holds a pet, undoing disableIneligiblePetSlots.
     */
    private static void enableAllPetSlots() {
        for (short n = 84; n < 84 + GameState.petSlotCount; ++n) {
            if (GameState.session.player.getMinion(n) != null) {
                GameState.session.player.slots[n].setActive(true);
            }
        }
    }
}
