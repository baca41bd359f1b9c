/*
 * Keeps an ordered list of RowRenderer rows in a Vector. Adding skips null and entries already
 * present; the index methods pass straight through to the Vector.
 */
package unnamed;

import java.util.Vector;

public final class ItemList {
    private Vector items = new Vector();

    public final void addItem(RowRenderer renderer) {
        if (renderer == null) {
            return;
        }
        // Vector.contains compares with equals, so an equal renderer is never added twice.
        if (this.items.contains(renderer)) {
            return;
        }
        this.items.addElement(renderer);
    }

    public final int size() {
        return this.items.size();
    }

    public final RowRenderer getItem(int index) {
        // An index outside 0..size()-1 makes the Vector throw ArrayIndexOutOfBoundsException.
        return (RowRenderer) this.items.elementAt(index);
    }

    public final void removeAt(int index) {
        this.items.removeElementAt(index);
    }

    public final void removeItem(RowRenderer renderer) {
        this.items.removeElement(renderer);
    }

    /**
     * Inserts before the entry at index, so the list grows by one; index size() appends.
     */
    public final void insert(RowRenderer renderer, int index) {
        this.items.insertElementAt(renderer, index);
    }

    public final void setItem(RowRenderer renderer, int index) {
        this.items.setElementAt(renderer, index);
    }

    public final void clear() {
        this.items.removeAllElements();
    }
}
