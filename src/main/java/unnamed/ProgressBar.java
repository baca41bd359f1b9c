/*
 * A modal animated progress bar. Each tick advances a frame counter, and paint passes that counter
 * to DrawUtil.drawProgress. The default constructor makes an 8-pixel-high bar, centerX wide,
 * starting at centerX/2, and centres it vertically.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.MainCanvas;

public final class ProgressBar extends Container {
   private int frame = 0;

   public ProgressBar(int x, int y, int width, int height) {
      super(32);
      this.modal = true;
      this.setWidth(width);
      this.setHeight(height);
      this.posX = x;
      this.posY = y;
   }

   public ProgressBar() {
      this(MainCanvas.centerX / 2, (MainCanvas.screenHeight - 8) / 2, MainCanvas.centerX, 8);
   }

   public final void paint(Graphics graphics, int x, int y) {
      DrawUtil.drawProgress(graphics, this.frame, x, y, this.getWidth());
   }

   public final void tick() {
      super.tick();
      // The counter wraps at 100, so frame 99 is followed by 0.
      this.frame = (this.frame + 1) % 100;
   }

   /**
    * Nothing to lay out, since the constructor fixes the position and size.
    */
   public final void layout() {
   }
}
