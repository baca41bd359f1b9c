/*
 * Full-screen page that shows the given text as rich text in a paged list; left and right keys
 * turn pages and the back key closes it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.MainCanvas;

final class HelpScreen extends Container
{
	private PagedList content = null;

	public HelpScreen(String text)
	{
		super(198);
		this.posX = 0;
		this.posY = 0;
		this.setWidth(MainCanvas.screenWidth);
		this.setHeight(MainCanvas.screenHeight);
		this.hoverText = new BitmapText("帮助", GameState.font);
		this.content = new PagedList();
		this.content.posX = 4;
		this.content.posY = this.EXTRA_HEIGHT + 12;
		this.content.setWidth(MainCanvas.screenWidth - (this.content.posX << 1));
		// The list starts 12 pixels below EXTRA_HEIGHT and stops above a bottom strip of
		// defaultHeight that holds the captions.
		this.content.setHeight(MainCanvas.screenHeight - this.EXTRA_HEIGHT - 12 - UiComponent.defaultHeight);
		this.content.setItems(new RichText(text));
		this.addItem(this.content);
		setCaptionText(null, "返回");
	}

	public final void handleKey(int keyCode)
	{
		switch (keyCode)
		{
			case -7:
				// 返回
				removeFromStack();
				break;
			case 52:
			case 1000:
				this.content.prevPage();
				break;
			case 54:
			case 1001:
				this.content.nextPage();
				break;
		}
	}

	public final void paint(Graphics g, int cx, int cy)
	{
		// Layers are painted back to front, and the captions come last so they sit on top.
		paintFill(g);
		paint(g);
		paintBorder(g);
		paintItems(g, cx, cy);
		renderCaptions(g);
	}
}
