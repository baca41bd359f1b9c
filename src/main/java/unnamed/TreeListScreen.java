/*
 * Keeps a MenuItem tree rooted at a titled node and shows it through a ScrollableItemList holding
 * a flat copy of the tree walk. Key presses move the selection or expand and collapse the selected
 * node, then forward a code through dispatchKey. The list does not follow the tree by itself, so
 * every change to expanded is followed by rebuildList. fillItems attaches labels as children of a
 * given node.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A menu tree shown as a flattened ScrollableItemList whose nodes expand
 * and collapse on key presses.
 */
public final class TreeListScreen extends Container {
    public static final int LIST_TOP = DrawUtil.lineHeight + 4;
    public MenuItem tree;
    private ScrollableItemList listView;

    public TreeListScreen(String title) {
        super(38);
        this.tree = null;
        this.listView = new ScrollableItemList();
        this.tree = new MenuItem(title);
        // The root starts collapsed.
        this.tree.expanded = false;
    }

    public final void paint(Graphics g, int x, int y) {
        if (this.tree == null) {
            return;
        } else {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // The clip is narrowed to this screen's bounds while items paint and then restored, so
            // items cannot draw outside.
            g.clipRect(x, y, this.getWidth(), this.getHeight());
            super.paintItems(g, x, y);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public final void handleKey(int key) {
        MenuItem item;
        switch(key) {
            // 50, 52, 53, 54 and 56 are the MIDP number keys 2, 4, 5, 6 and 8. Codes 1000 to 1003
            // share their cases as the same moves.
            case 50:
            case 1002:
                this.listView.selectPrevious();
                return;
            case 52:
            case 1000:
                // Left collapses an expanded, enabled node that has children; otherwise it moves
                // to an enabled parent. Code 10 is dispatched whether or not anything changed.
                if ((item = (MenuItem)this.listView.getSelectedItem()) != null) {
                    if (item.children.size() > 0 && item.expanded && item.enabled) {
                        item.expanded = false;
                        this.rebuildList();
                    } else if (item.parent != null && item.parent.enabled) {
                        this.listView.selectItem(item.parent);
                    }
                }

                this.dispatchKey(10);
                return;
            case 53:
            case 54:
            case 1001:
                // Right or select expands a collapsed, enabled node that has children, then
                // dispatches 11 in every case.
                if ((item = (MenuItem)this.listView.getSelectedItem()) != null && item.children.size() > 0 && item.enabled && !item.expanded) {
                    item.expanded = true;
                    this.rebuildList();
                }

                this.dispatchKey(11);
                return;
            case 56:
            case 1003:
                this.listView.selectNext();
                return;
            default:
        }
    }

    public final void refresh() {
        // Only advances the selection by one row.
        this.listView.selectNext();
    }

    /**
     * Label i uses GameState.hints[i] as its icon, so the hints must line up with the labels.
     */
    public static void fillItems(MenuItem root, String[] labels) {
        if (root != null && labels != null && labels.length != 0) {
            for(int i = 0; i < labels.length; ++i) {
                MenuItem item = new MenuItem(labels[i]);
                if (GameState.hints != null && GameState.hints[i] != null && GameState.hints[i].trim().length() > 0) {
                    item.icon = new RichText(GameState.hints[i]);
                }

                // Every child gets the same background colour whether or not it is selected; only
                // the text colour changes.
                item.selectedTextColor = 14996142;
                item.normalTextColor = 8889753;
                item.selectedBackColor = 995619;
                item.normalBackColor = 995619;
                MenuItem child = item;
                MenuItem parent = root;
                if (child != null) {
                    parent.children.addElement(child);
                    child.parent = parent;
                }
            }

        }
    }

    /**
     * The walk starts from the item after the root, so the root's own row is not listed.
     */
    public final void rebuildList() {
        this.listView.clearItems();
        if (this.tree == null) {
            return;
        } else {
            for(MenuItem item = this.tree.nextItem(); item != null; item = item.nextItem()) {
                this.listView.addItem(item);
            }

        }
    }

    /**
     * Selects the row whose name matches rather than adding one. A null name is ignored.
     */
    public final void addItem(String name) {
        if (name != null) {
            this.listView.selectByName(name);
        }
    }

    public final void layout() {
        this.listView.posX = 0;
        this.listView.posY = 0;
        this.listView.setWidth(this.getWidth());
        this.listView.setHeight(this.getHeight());
        // The list fills the whole screen with its cursor turned off.
        this.listView.cursorEnabled = false;
        this.addItem(this.listView);
    }

    public final MenuItem getSelected() {
        return (MenuItem)this.listView.getSelectedItem();
    }

    public final boolean isTopRow() {
        if (this.listView.getSelectedIndex() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isBottomRow() {
        if (this.listView.getSelectedIndex() == this.listView.size() - 1) {
            return true;
        } else {
            return false;
        }
    }
}
