/*
 * Shows a RichText wrapped to the component width as lines, split into pages that fit above a bar
 * at the bottom. When there is more than one page, a page counter with arrows is drawn in the bar.
 * setItems wraps the text, and layoutPages records the first line of each page in pageStarts.
 * setWidth wraps the kept source again and setHeight re-pages, and both return to the first page.
 * Keys step through pages cyclically.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PagedList
  extends UiComponent
{
  /**
   * Kept so that setWidth can wrap the same text again at the new width.
   */
  private RichText pageSource = null;
  /**
   * Wrapped lines rather than pages; pageStarts holds the index of the first line on each page.
   */
  private RichText[] pages = null;
  private int[] pageStarts = null;
  private int barColor = 2703928;
  private int pageIndex = 0;
  private int barHeight = 0;
  
  public PagedList()
  {
    super(139);
    // The bar is tall enough for both the arrow and the digit images.
    this.barHeight = Math.max(GameState.arrowImage.getHeight(), GameState.digitImage.getHeight());
    this.fillColor = 3165765;
    this.foregroundColor = 16777215;
  }
  
  public final void paint(Graphics graphics, int x, int y)
  {
    if (this.pages == null) {
      return;
    }
    if (this.selected) {
      super.paintFill(graphics);
    }
    int i = this.pageStarts[this.pageIndex];
    int j = this.pageIndex + 1 >= this.pageStarts.length ? this.pages.length - 1 : this.pageStarts[(this.pageIndex + 1)] - 1;
    int k = y;
    for (int m = i; m <= j; m++)
    {
      this.pages[m].currentColor = this.foregroundColor;
      this.pages[m].paint(graphics, x, k, 20);
      k += this.pages[m].lineHeight;
    }
    int m = y + getHeight() - this.barHeight;
    graphics.setColor(this.barColor);
    graphics.fillRect(x, m, getWidth(), this.barHeight);
    int n = m + this.barHeight / 2;
    if (this.pageStarts.length > 1)
    {
      DrawUtil.drawNumber(graphics, GameState.digitImage, this.pageIndex + 1, x + getWidth() / 2 - GameState.digitWidth / 2, n, 10);
      DrawUtil.drawSeparator(graphics, GameState.digitImage, x + getWidth() / 2, n, 3);
      DrawUtil.drawNumber(graphics, GameState.digitImage, this.pageStarts.length, x + getWidth() / 2 + GameState.digitWidth / 2, n, 6);
      // The arrow sits left of the counter, offset by the digit count of the page number plus one:
      // page 3 gives "31", two characters, so the arrow's right edge is 1 + 2 digit widths left of
      // center.
      graphics.drawImage(GameState.arrowImage, x + getWidth() / 2 - GameState.digitWidth - new StringBuffer().append("").append(this.pageIndex + 1).append(1).toString().length() * GameState.digitWidth, n, 10);
      DrawUtil.drawImage(graphics, GameState.arrowImage, 2, x + getWidth() / 2 + GameState.digitWidth + new StringBuffer().append("").append(this.pageStarts.length).append(1).toString().length() * GameState.digitWidth, n, 6);
    }
  }
  
  public final void setItems(RichText text)
  {
    if (text == null) {
      return;
    }
    this.pageSource = text;
    if (getWidth() == 0) {
      // No width yet, so the text is wrapped at its own totalWidth.
      this.pages = text.wrap(text.totalWidth);
    } else {
      this.pages = text.wrap(getWidth());
    }
    layoutPages();
  }
  
  public final void setHeight(int height)
  {
    super.setHeight(height);
    layoutPages();
  }
  
  // splits the wrapped lines into pages that fit above the bar
  private void layoutPages()
  {
    if (this.pages == null) {
      return;
    }
    // Height left for lines above the bar.
    int i = getHeight() - this.barHeight;
    Vector starts = new Vector();
    int j = 0;
    starts.addElement(new Integer(0));
    for (int k = 0; k < this.pages.length; k++) {
      if (j + this.pages[k].lineHeight > i)
      {
        starts.addElement(new Integer(k));
        j = this.pages[k].lineHeight;
      }
      else
      {
        j += this.pages[k].lineHeight;
      }
    }
    this.pageStarts = new int[starts.size()];
    for (int k = 0; k < this.pageStarts.length; k++) {
      this.pageStarts[k] = ((Integer)starts.elementAt(k)).intValue();
    }
    this.pageIndex = 0;
  }
  
  public final void setWidth(int width)
  {
    super.setWidth(width);
    setItems(this.pageSource);
  }
  
  public final void handleKey(int key)
  {
    // Keys 52 and 1000 go back a page, 54 and 1001 go forward, and other keys are ignored.
    switch (key)
    {
    case 52: 
    case 1000: 
      prevPage();
      break;
    case 54: 
    case 1001: 
      nextPage();
    }
  }
  
  public final void nextPage()
  {
    // Wraps around: from the last of 3 pages, index 2, it goes to 0, and prevPage from 0 goes to
    // 2.
    this.pageIndex = ((this.pageIndex + 1 + this.pageStarts.length) % this.pageStarts.length);
  }
  
  public final void prevPage()
  {
    this.pageIndex = ((this.pageIndex - 1 + this.pageStarts.length) % this.pageStarts.length);
  }
}
