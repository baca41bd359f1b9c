/*
 * A framed container that holds one ScrollableItemList: the constructor stores position, the label
 * as a BitmapText in hoverText and fixed fill and border colours, layout() fits the list inside
 * and adds it as a child, and paint draws fill, border, then children.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuItem2
        extends Container {

    public MenuItem2(final int posX, final int posY, String label, ScrollableItemList panel) {
        super(0);
        this.posX = posX;
        this.posY = posY;

        hoverText = new BitmapText(label, GameState.font);

        this.panel = panel;

        fillColor = 0x3E342B;

        borderColors = new int[]{
                    0x3E342B,
                    0x9D8B75,
                    0x3E342B,
                    0x766555
                };
    }

    public final void layout() {
        panel.posX = 2;
        panel.posY = 6;
        // Insets of 2 pixels per side and 6 top and bottom: a 100x80 item gives a 96x68 list at
        // (2,6).
        panel.setWidth(getWidth() - 4);
        panel.setHeight(getHeight() - 12);

        addItem(panel);
    }

    public final void paint(final Graphics g, final int ox, final int oy) {
        // fill
        paintFill(g);

        drawBorder(g, ox, oy, getWidth(), getHeight());

        // paint subitems
        paintItems(g, ox, oy);
    }

    public ScrollableItemList panel = null;
}
