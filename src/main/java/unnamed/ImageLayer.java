/*
 * Draws a list of positioned images, taken from a shared image table, into a clipped window of the
 * layer. readFrom fills four parallel arrays from a stream, and drawContent reads them, so
 * readFrom must run first because the arrays start out null. Each entry's image index picks from
 * this.data.entries, and its frame index is passed on to DrawUtil.drawImage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLayer extends CanvasItem {
    private short[] xs;
    private short[] ys;
    private byte[] imageIndexes;
    private byte[] frameIndexes;

    public ImageLayer(byte epoch, TileMap packData) {
        super(epoch, packData);
        this.xs = null;
        this.ys = null;
        this.imageIndexes = null;
        this.frameIndexes = null;
    }

    public final void drawContent(Graphics g, int srcX, int srcY, int viewW, int viewH, int dstX, int dstY) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        // The clip shrinks to whatever part of the layer lies past the source offset. For example,
        // a pixel width of 300, srcX 250 and viewW 176 give a clip width of 50.
        int clipW = Math.min(this.data.getPixelWidth() - srcX, viewW);
        int clipH = Math.min(this.data.getPixelHeight() - srcY, viewH);
        // clipRect intersects with the caller's clip, which is saved above and restored at the end
        // so that later painting is not confined to this layer.
        g.clipRect(dstX, dstY, clipW, clipH);

        for (int i = 0; i < this.imageIndexes.length; ++i) {
            // An image index of -1 marks an empty entry, which draws nothing.
            if (this.imageIndexes[i] != -1) {
                Image img = this.data.entries[this.imageIndexes[i]].image;
                if (img != null) {
                    int drawX = this.xs[i] - srcX;
                    int drawY = this.ys[i] - srcY;
                    // Entries that lie wholly outside the clip rectangle, judged by their image's
                    // width and height, are skipped before drawing.
                    if (drawX + img.getWidth() > 0
                            && drawX - img.getWidth() < clipW
                            && drawY + img.getHeight() > 0
                            && drawY < clipH) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the entry's x and
                        // y give the image's top-left corner.
                        DrawUtil.drawImage(g, img, this.frameIndexes[i],
                                drawX + dstX, drawY + dstY, 20);
                    }
                }
            }
        }

        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    public final void readFrom(DataInputStream dis) throws IOException {
        // The entry count is a signed short, and each entry that follows holds x, y, image index
        // and frame index, six bytes in all.
        short count = dis.readShort();
        this.xs = new short[count];
        this.ys = new short[count];
        this.imageIndexes = new byte[count];
        this.frameIndexes = new byte[count];

        for (int i = 0; i < count; ++i) {
            this.xs[i] = dis.readShort();
            this.ys[i] = dis.readShort();
            this.imageIndexes[i] = dis.readByte();
            this.frameIndexes[i] = dis.readByte();
        }
    }
}
