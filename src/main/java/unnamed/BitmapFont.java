/*
 * Loads a table of packed glyph bitmaps from a classpath resource into a Hashtable keyed by
 * character code, and returns each glyph's bytes on request. load builds a 12-by-12 font, then
 * reads a signed short entry count followed by, for each entry, a char and a fixed-size byte block
 * whose length depends on isAscii. Row sizes are pixel widths rounded up to whole bytes, so a
 * 12-pixel font uses 24-byte full glyphs and 12-byte half-width glyphs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class BitmapFont {
   private int glyphWidth;
   private int glyphHeight;
   private int rowBytes;
   private int halfRowBytes;
   private Hashtable glyphs;

   /**
    * Returns null for a character that has no entry in the table.
    */
   public final byte[] getGlyph(char glyph) {
      if(this.glyphs != null) {
         return (byte[])this.glyphs.get(new Integer(glyph));
      } else {
         throw new NullPointerException("no reference");
      }
   }

   public static BitmapFont load(String resourcePath, int width, int height) {
      InputStream inputStream;
      // Class.getResourceAsStream resolves a path without a leading slash relative to String's
      // package; a missing resource makes load return null.
      if((inputStream = "".getClass().getResourceAsStream(resourcePath)) == null) {
         return null;
      }
      DataInputStream dataStream = new DataInputStream(inputStream);
      BitmapFont bitmapFont;
      int glyphBytes = (bitmapFont = new BitmapFont(12, 12)).rowBytes * 12;
      int halfBytes = bitmapFont.halfRowBytes * 12;
      bitmapFont.glyphs = new Hashtable();

      int entryCount;
      try {
         // A zero or negative count leaves the table empty.
         entryCount = dataStream.readShort();
         
         for(int i = 0; i < entryCount; i++) {
            char glyph = dataStream.readChar();
            Integer glyphInt = new Integer(glyph);
            byte[] glyphData;
            // ASCII glyphs are stored at half width
            if(isAscii(glyph)) {
               glyphData = new byte[halfBytes];
            } else {
               glyphData = new byte[glyphBytes];
            }
            dataStream.readFully(glyphData);
            bitmapFont.glyphs.put(glyphInt, glyphData); 
         }
      } catch (Exception e) {
          e.printStackTrace();
          return null;
      } finally {
          // Runs on success and on failure, so both stream wrappers are closed either way.
          DrawUtil.closeQuietly(inputStream);
          DrawUtil.closeQuietly((InputStream) dataStream);
      }

      return bitmapFont;
   }

   private BitmapFont(int width, int height) {
      this.glyphWidth = 12;
      this.glyphHeight = 12;
      this.rowBytes = this.glyphWidth / 8 + (this.glyphWidth % 8 == 0?0:1);
      this.halfRowBytes = this.glyphWidth / 8 + (this.glyphWidth % 8 == 0?0:1);
      this.glyphs = null;
      this.glyphWidth = width;
      this.glyphHeight = height;
      // Rounds up to whole bytes: width 12 gives 12 / 8 + 1 = 2 bytes per row.
      this.rowBytes = width / 8 + (width % 8 == 0?0:1);
      // Half-width rows: 12 / 2 = 6 pixels, which the next line rounds up to 1 byte.
      this.halfRowBytes = width / 2;
      this.halfRowBytes = this.halfRowBytes / 8 + (this.halfRowBytes % 8 == 0?0:1);
   }

   public final int getHeight() {
      return this.glyphHeight;
   }

   public final int getWidth() {
      return this.glyphWidth;
   }

   public final int getRowBytes() {
      return this.rowBytes;
   }

   public final int getHalfRowBytes() {
      return this.halfRowBytes;
   }

   /**
    * The range 33 to 128 is inclusive, so space and control characters get full-size blocks.
    */
   public static boolean isAscii(char c) {
      return c >= 33 && c <= 128;
   }

   /**
    * This is the full-width size only; glyphs that pass isAscii are stored with fewer bytes.
    */
   public final int getGlyphBytes() {
      return this.rowBytes * this.glyphHeight;
   }
}
