/*
 * Draws one layer of tiles from the shared tile map data, keeping three bytes for each map cell.
 * readFrom must run first: it reads one tile id per cell and expands it through the map's
 * getTileRegion into that cell's three bytes. drawContent then clips to the target rectangle,
 * visits only the cells that overlap the source window, and draws each cell's region from the
 * image it refers to.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapLayer extends CanvasItem {
   private byte[] tileData = null;

   public TileMapLayer(TileMap map) {
      super(2, map);
   }

   /**
    * A request with zero area, or a map with no entries, draws nothing. With tileW 16, srcX 40 and
    * width 100, columns run from 40 / 16 = 2 to (140 / 16) + 1 = 9, which is exclusive and capped
    * at cols; the extra column covers a partly visible tile.
    */
   public final void drawContent(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
      if (width * height != 0 && this.data.entries != null) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         g.clipRect(destX, destY, width, height);
         int firstCol = Math.max(0, srcX / TileMap.tileW);
         int firstRow = Math.max(0, srcY / TileMap.tileH);
         int endCol = Math.min(this.data.cols, (srcX + width) / TileMap.tileW + 1);
         int endRow = Math.min(this.data.rows, (srcY + height) / TileMap.tileH + 1);
         // Drawing starts at the screen position of the first overlapping cell, which can lie left
         // of or above the destination; the clip hides that overhang.
         int y = destY + firstRow * TileMap.tileH - srcY;

         for(int row = firstRow; row < endRow; row += 1) {
            int x = destX + firstCol * TileMap.tileW - srcX;

            for(int col = firstCol; col < endCol; ++col) {
               // Cell byte 0 selects a four-byte record in tileRefs: the record's byte 0 indexes
               // entries and its byte 3 is the transform. Cell bytes 1 and 2 give the tile's
               // column and row inside that image. A byte 0 of 255 (record 1020) or a null image
               // skips the cell. Anchor 20 is TOP | LEFT.
               int offset = 3 * (row * this.data.cols + col);
               int refIndex;
               Image tileImage;
               if ((refIndex = 4 * DrawUtil.toUnsigned(this.tileData[offset])) >= 0 && refIndex != 1020 && (tileImage = this.data.entries[this.data.tileRefs[refIndex]].image) != null) {
                  byte transform = this.data.tileRefs[refIndex + 3];
                  DrawUtil.drawRegion(g, tileImage, this.tileData[offset + 1] * TileMap.tileW, this.tileData[offset + 2] * TileMap.tileH, TileMap.tileW, TileMap.tileH, transform, x, y, 20);
               }

               x += TileMap.tileW;
            }

            y += TileMap.tileH;
         }

         // Puts back the clip saved above so later drawing is not confined to this layer.
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   public final void readFrom(DataInputStream stream) throws IOException {
      // rows and cols must be set before reading. Exactly rows * cols bytes are read, and
      // getTileRegion must return at least three bytes for each id.
      this.tileData = new byte[3 * this.data.rows * this.data.cols];

      for(int offset = 0; offset < this.tileData.length; offset += 3) {
         byte tileId = stream.readByte();
         byte[] region = this.data.getTileRegion(tileId);
         System.arraycopy(region, 0, this.tileData, offset, 3);
      }

   }
}
