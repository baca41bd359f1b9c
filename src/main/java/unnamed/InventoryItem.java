/*
 * Draws one inventory entry as a list row: the template's icon, its name with the count, and a
 * right-aligned label. It reports a row height fixed when the object is created and a row width
 * equal to the last value passed to setSelectedIndex.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InventoryItem implements RowRenderer {

  public int itemId;
  public Item3 template;
  public short count;
  public int amount;
  public byte grade;
  public int offsetX;
  public int offsetY;
  public int slot;
  public String label;
  /**
   * Copied from DrawUtil.lineHeight when the object is created, so later changes to that value do
   * not affect existing rows.
   */
  private int maxStack = DrawUtil.lineHeight;
  private int stackCount = 0;

  public final int getRowHeight() {
    return maxStack;
  }

  public final int getRowWidth() {
    return stackCount;
  }

  public final void drawRow(Graphics graphics, int i, int j, int k, boolean flag) {
    // A row with no template draws nothing.
    if (template == null) {
      return;
    }

    int textX = i;
    template.drawLayers(graphics, GameState.qualityFrames, GameState.itemIcons[template.imageId], i + 8, j + 8, 3);
    // The name starts 18 pixels right of the row's left edge, clear of the icon placed around i +
    // 8.
    textX += 18;
    graphics.setColor(0xffff00);
    //绘制名字.
    graphics.drawString(new StringBuffer().append(template.name).append(" x ").append(count).toString(), textX, j, Graphics.TOP | Graphics.LEFT);
    //绘制右侧文字.
    graphics.drawString(label, i + k - 2, j, Graphics.TOP | Graphics.RIGHT);
  }

  /**
   * Stores pos as the value that getRowWidth reports.
   */
  public final void setSelectedIndex(int pos) {
    stackCount = pos;
  }
}
