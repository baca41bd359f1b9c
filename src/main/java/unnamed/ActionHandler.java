/*
 * Callbacks for a container, with or without a source component and action code.
 */
package unnamed;

import unnamed.Container;
import unnamed.UiComponent;

public abstract interface ActionHandler
{
  public abstract void handle(Container container);
  
  public abstract void handle(Container container, UiComponent source, int action);
}
