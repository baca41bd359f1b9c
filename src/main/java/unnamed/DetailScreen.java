/*
 * Detail view for a Player. The constructor prepares the player's sprite model and the back
 * caption. layout then stacks a centered avatar panel, a SlotGridMenu of the player's slots, a
 * separator bar and a scrolling text box. Picking a grid slot through onSelect replaces the text
 * with that slot item's detail panel. paint draws the separator in the band layout reserved and
 * names the selected item in it. layout loads the shared image cache and prepare clears it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.MainCanvas;

public final class DetailScreen extends Container implements SelectionListener, ActionHandler {

    private Player game = null;
    private ContentPanel titleLabel = null;
    private ScrollListPanel textBox = null;
    private SlotGridMenu itemList = null;
    private int separatorHeight = DrawUtil.lineHeight + 1;
    private int gap = 2;
    private int margin = 2;

    public DetailScreen(Player game) {
        super(50);
        this.label = game.label;
        this.fillColor = 2116168;
        this.game = game;
        // The model is built from the player's dna bytes here, before the avatar Selector in
        // layout reads it through getModel.
        this.game.setModel(SpriteSet.createFromBytes(this.game.dnaData));
        this.game.onCopied();
        this.game.play(-1);
        this.game.setQueued(false);
        // The left caption is empty and the right one is the back label; event 9 from this screen
        // dismisses it in handle.
        setCaptionText("", "返回");
        layout();
        setListener((ActionHandler) this);
    }

    public final void layout() {
        // Paired with GameState.clearImageCache() in prepare().
        GameState.loadImageCache();

        int x = borderThickness;
        // Content starts below the border, the extra header height and twice the gap, which is 4
        // px.
        int y = altBorderThickness + Container.EXTRA_HEIGHT + gap * 2;
        Selector avatar = new Selector(game.getModel());
        avatar.updateState(false);
        titleLabel = new ContentPanel(avatar);
        titleLabel.setWidth(50);
        titleLabel.setHeight(66);
        titleLabel.posX = (getWidth() - titleLabel.getWidth()) / 2;
        titleLabel.posY = y + gap * 3 / 2;
        titleLabel.drawBackground = false;
        addItem(titleLabel);
        itemList = new SlotGridMenu(game);
        itemList.setWidth(itemList.getContentWidth());
        itemList.setHeight(itemList.getContentHeight());
        itemList.posX = (getWidth() - itemList.getWidth()) / 2;
        itemList.posY = y;
        // The listener is attached before textBox exists, which is why onSelect checks textBox for
        // null.
        itemList.setListener((SelectionListener) this);
        addItem((UiComponent) itemList);

        // The text area starts below the grid, a gap, the separator bar and another gap. Its +4
        // inset leaves room for the border that paint draws 4 px outside it.
        int textY = y + (itemList.getHeight() + gap) + (separatorHeight + gap);
        textBox = new ScrollListPanel(0, 0);
        textBox.posX = x + margin + 4;
        textBox.posY = textY + 4;
        // Keeps the same margin on both sides: full width minus twice posX.
        textBox.setWidth(getWidth() - (textBox.posX << 1));
        textBox.setHeight(getHeight() - textBox.posY - UiComponent.defaultHeight - gap);
        addItem(textBox);
        ItemSlot slot;
        if ((slot = itemList.prevSelectableIndex()) != null && slot.item != null){
            textBox.setItems(slot.item.getDetailPanel());
        } else {
            textBox.setItemsFromText("");
        }
    }

    public final void paint(Graphics g, int x, int y) {
        MainCanvas.fillBackground(g, 2116168);
        int left = borderThickness + margin;
        int top = altBorderThickness;
        MainCanvas.fillBackground(g, 2116168);
        top += Container.EXTRA_HEIGHT;
        paint(g);
        // Repeats the layout arithmetic so the separator lands in the band reserved between grid
        // and text box. With gap 2, top is altBorderThickness + EXTRA_HEIGHT + 4 + grid height +
        // 2.
        top += gap * 2;
        top += itemList.getHeight() + gap;
        g.setColor(995619);
        g.fillRect(left, top, getWidth() - (left << 1), separatorHeight);
        g.setColor(1993044);
        g.drawRect(left, top, getWidth() - (left << 1), separatorHeight);
        g.setColor(14996142);
        ItemSlot slot;
        // The name is drawn only when the selected slot holds an item.
        if ((slot = itemList.prevSelectableIndex()) != null && slot.item != null){
            g.drawString(slot.item.name, getWidth() / 2, top + 1, Graphics.HCENTER | Graphics.TOP);
        }
        DrawUtil.drawBorder(g, textBox.posX - 4, textBox.posY - 4, textBox.getWidth() + 8, textBox.getHeight() + 8, DrawUtil.borderColor);
        renderCaptions(g);
        paintItems(g, x, y);
    }

    public final void prepare() {
        super.prepare();
        GameState.clearImageCache();
    }

    public final void handle(Container form, UiComponent cursorPanel, int i) {
        if (form == this && i == 9) dismiss();
    }

    public final void handle(Container form) {
        form.removeFromStack();
    }

    public final void onSelect(UiComponent cursorPanel) {
        if (cursorPanel == itemList){
            if (textBox == null) return;
            ItemSlot slot;
            if ((slot = itemList.prevSelectableIndex()) != null && slot.item != null){
                textBox.setItems(slot.item.getDetailPanel());
            } else {
                textBox.setItemsFromText("");
            }
        }

    }

}
