package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Anything that can paint itself into a given rectangle.
 */
public interface Drawable {

    /**
     * Paints the object at the given position and size.
     */
    public void draw(Graphics g, int x, int y, int width, int height);
}
