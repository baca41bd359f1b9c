/*
 * Base for items drawn over a TileMap. draw gathers the map's view position and offsets, picks a
 * viewport size, and passes them to the subclass's drawContent, while readFrom lets each subclass
 * load its own fields from a stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import game.main.MainCanvas;

public abstract class CanvasItem {
    public int index = -1;
    public TileMap data = null;

    public CanvasItem(int index, TileMap data) {
        this.index = index;
        this.data = data;
    }

    public final void draw(Graphics g) {
        // The height is the loaded TileMap texture's height when there is one, otherwise the
        // screen height; data must be set, since its fields are read without a check.
        int nHeight = TileMap.texture != null ? TileMap.texture.getHeight() : MainCanvas.screenHeight;
        this.drawContent(g, this.data.viewX, this.data.viewY, MainCanvas.screenWidth, nHeight, this.data.offsetX, this.data.offsetY);
    }

    public abstract void drawContent(Graphics g, int viewX, int viewY, int width, int height, int offsetX, int offsetY);

    public abstract void readFrom(DataInputStream in) throws IOException;
}
