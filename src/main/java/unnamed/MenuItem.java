/*
 * A tree node that also draws itself as one row of a list. Items link upward through parent and
 * downward through the children vector. nextItem walks that tree in pre-order and descends only
 * into expanded nodes, so it yields the next visible row. drawRow indents by the item's depth,
 * draws a framed icon box, then a framed label box coloured by selection state. getRowWidth
 * returns whatever value was last stored through setSelectedIndex, not a measured width.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuItem implements RowRenderer {
    public int normalBackColor = 0;
    public int selectedBackColor = 0;
    public int normalTextColor = 0;
    public int selectedTextColor = 0;
    public MenuItem parent = null;
    public String label = null;
    public RichText icon = null;
    public Vector children = new Vector();
    public boolean expanded = false;
    public boolean enabled = true;
    private int tag = 0;

    public MenuItem(String label) {
        this.label = label;
        expanded = false;
    }

    public final int indexInParent() {
        // indexOf gives -1 when this item is not in the parent's children, so a detached item and
        // a root both report -1.
        return parent == null ? -1 : parent.children.indexOf(this);
    }

    private MenuItem nextSibling() {
        int index;
        if ((index = indexInParent()) < 0) {
            return null;
        }

        ++index;
        if (index >= parent.children.size()) {
            return null;
        }

        return (MenuItem) parent.children.elementAt(index);
    }

    /**
     * Pre-order step: first child if expanded and non-empty, otherwise the next sibling of this
     * item or of the nearest ancestor that has one, and null past the last row. Example: A
     * expanded with children B and C, B collapsed: A gives B, B gives C, C gives A's next sibling
     * or null.
     */
    public final MenuItem nextItem() {
        if (expanded && children.size() > 0) {
            return (MenuItem) children.elementAt(0);
        }

        MenuItem item = this;
        MenuItem next;
        while ((next = item.nextSibling()) == null) {
            item = item.parent;
            if (item == null) {
                return null;
            }
        }

        return next;
    }

    public final int getRowHeight() {
        return TreeListScreen.LIST_TOP;
    }

    public final int getRowWidth() {
        return tag;
    }

    public final void setSelectedIndex(int tag) {
        this.tag = tag;
    }

    public final void drawRow(Graphics graphics, int x, int y, int width, boolean selected) {
        // Without an icon the box is a square of lineHeight + 2; with one it is the icon's width
        // plus 8 pixels of padding.
        int iconWidth = icon == null ? DrawUtil.lineHeight + 2 : icon.totalWidth + 8;
        int iconHeight = DrawUtil.lineHeight + 2;
        int iconX = x + depth();
        // The label box loses the indentation plus a 5-pixel margin on the right.
        int rowWidth = width - (depth() + 4 + 1);
        int iconY = y + (TreeListScreen.LIST_TOP - iconHeight) / 2;
        graphics.setColor(13612875);
        graphics.drawRect(iconX, iconY, iconWidth - 1, iconHeight - 1);
        graphics.setColor(7822636);
        graphics.drawRect(iconX + 1, iconY + 1, iconWidth - 3, iconHeight - 3);
        graphics.setColor(6174989);
        graphics.fillRect(iconX + 2, iconY + 2, iconWidth - 4, iconHeight - 4);
        if (icon != null) {
            icon.paint(graphics, iconX + iconWidth / 2, iconY + iconHeight / 2 - DrawUtil.lineHeight / 2, 17);
        }

        // This undoes the centring offset from iconY, so rowY equals y and the label box fills the
        // full row top.
        int rowY = iconY - (TreeListScreen.LIST_TOP - iconHeight) / 2;
        int rowX = iconX + iconWidth + 2;
        int textWidth = rowWidth - iconWidth;
        if (selected) {
            graphics.setColor(selectedBackColor);
        } else {
            graphics.setColor(normalBackColor);
        }

        graphics.fillRect(rowX, rowY, textWidth, TreeListScreen.LIST_TOP - 2);
        graphics.setColor(2057800);
        graphics.drawRect(rowX, rowY, textWidth, TreeListScreen.LIST_TOP - 2);
        graphics.drawRect(rowX + 1, rowY + 1, textWidth - 2, TreeListScreen.LIST_TOP - 4);
        if (selected) {
            graphics.setColor(selectedTextColor);
        } else {
            graphics.setColor(normalTextColor);
        }

        rowX += 5;
        // Anchor 20 places the string by its top-left corner, 2 pixels inside the box.
        graphics.drawString(label, rowX, rowY + 2, 20);
    }

    // indentation grows by 15 pixels for each ancestor
    private int depth() {
        int count = 0;

        for (MenuItem ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
            ++count;
        }

        // Example: an item whose parent has a parent has two ancestors, so it is indented 30
        // pixels.
        return count * 15;
    }

    public final String toString() {
        return label;
    }
}
