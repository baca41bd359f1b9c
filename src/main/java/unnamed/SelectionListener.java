/*
 * Callback a component uses to report which item became selected.
 */
package unnamed;

public interface SelectionListener {
    void onSelect(UiComponent item);
}
