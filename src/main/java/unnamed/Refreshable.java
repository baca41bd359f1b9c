/*
 * Declares a single no-argument refresh() callback, with no result, for implementers to supply.
 */
package unnamed;

public interface Refreshable {
  public abstract void refresh();

}
