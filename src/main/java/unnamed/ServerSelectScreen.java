/*
 * Shows the server names from GameState as a tree list for the player to choose from. Confirming
 * records the chosen name, its index and its encoded form in GameState and sends command 5.
 * Backing out sends command 4.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.MainCanvas;

public final class ServerSelectScreen extends Container implements ActionHandler {
  private String[] serverNames = null;
  private TreeListScreen serverList = null;

  public ServerSelectScreen() {
    super(33);
    this.hoverText = new BitmapText("\u9009\u62e9\u670d\u52a1\u5668", GameState.font);
    this.serverNames = GameState.serverNames;
    this.setCaptionText("\u786E\u5B9A", "\u8FD4\u56DE");
    // layout creates serverList, so it must run before the list is refreshed or filled below.
    this.layout();
    // With no saved server the list is simply refreshed. Otherwise the saved name is added, the
    // selected entry is expanded, and the list is rebuilt so the change shows.
    if (GameState.lastServer == null || GameState.lastServer.trim().length() == 0) {
      this.serverList.refresh();
    } else {
      this.serverList.rebuildList();
      this.serverList.addItem(GameState.lastServer);
      MenuItem menuItem;
      if ((menuItem = this.serverList.getSelected()) != null) {
        menuItem.expanded = true;
      }

      this.serverList.rebuildList();
    }

    this.setListener((ActionHandler) this);
  }
  public final void layout() {
    this.serverList = new TreeListScreen("\u62c9\u9614\u670d\u52a1\u533a");
    TreeListScreen.fillItems(this.serverList.tree, this.serverNames);
    // The root is expanded and disabled before the first rebuild, so the server names are listed
    // at once.
    this.serverList.tree.expanded = true;
    this.serverList.tree.enabled = false;
    this.serverList.rebuildList();
    this.serverList.posX = borderThickness;
    this.serverList.posY = EXTRA_HEIGHT + 8;
    this.serverList.setWidth(this.getWidth() - (this.serverList.posX << 1));
    this.serverList.setHeight(
        this.getHeight() - this.serverList.posY - altBorderThickness - UiComponent.defaultHeight);
    this.serverList.layout();
    this.addItem((UiComponent) this.serverList);
  }
  public final void paint(Graphics g, int i1, int i2) {
    MainCanvas.fillBackground(g, 0x204A48);
    this.paint(g);
    this.paintBackground(g);
    this.paintItems(g, i1, i2);
    this.renderCaptions(g);
  }
  protected final void paintBackground(Graphics g) {
    DrawUtil.drawImage(g, null, 0, 0, MainCanvas.screenHeight, 36);
    DrawUtil.drawImage(g, null, 2, MainCanvas.screenWidth, MainCanvas.screenHeight, 40);
  }
  public final void handle(Container cont, UiComponent item, int command) {
    switch (cont.defaultType) {
      case 33: {
        int n1 = command;
        switch (n1) {
          case 0:
          // Commands 0 and 8 both confirm the selection; with nothing selected they do nothing.
          case 8: {
            MenuItem selected = this.serverList.getSelected();
            if (selected == null) {
              return;
            }
            String name = selected.label;
            GameState.lastServerIndex = (byte) selected.indexInParent();
            GameState.lastServer = name;
            GameState.encodedName = GameState.encodeName(name);
            MainCanvas.sendCommand((byte) 5);
            return;
          }
          case 9:
            MainCanvas.sendCommand((byte) 4);
            return;
          default:
            return;
        }
      }
      default:
        break;
    }
  }
  /**
   * Any close request just removes the container that reported it.
   */
  public final void handle(Container cont) {
    cont.removeFromStack();
  }
}
