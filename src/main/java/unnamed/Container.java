/*
 * Holds child UiComponents in a Vector with one selected index and routes keys to the focused
 * child. Selection moves to a neighbouring enabled sibling only when that child reports it is at
 * its top or bottom row. Certain key codes are turned into events for a single ActionHandler, sent
 * against the deepest focused descendant. Every focus change calls onHide on the old target and
 * onShow on the new one. Containers also put themselves on or take themselves off the MainCanvas
 * screen stack and draw a tiled header strip with a title.
 */
package unnamed;

import game.main.MainCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class Container extends UiComponent {
   /**
    * Set in the static block as one line height plus twice borderColorCount; Dialog reserves this
    * much space for a title.
    */
   public static final int EXTRA_HEIGHT;
   public int offsetX;
   public int offsetY;
   /**
    * Receives dismiss and item events; while it is null, notifyItemEvent reports false.
    */
   private ActionHandler listener2;
   protected Vector items;
   /**
    * May be -1 or past the end; getFocusTarget then returns null.
    */
   protected int selectedIndex;
   public boolean visible2;
   public boolean modal;
   private boolean closed;

   public void layout() {
   }

   public Container(int type) {
      super(type);
      this.offsetX = 0;
      this.offsetY = 0;
      this.listener2 = null;
      this.items = new Vector();
      this.selectedIndex = 0;
      this.visible2 = true;
      this.modal = false;
      this.closed = false;
      this.posX = 0;
      this.posY = 0;
      this.setWidth(MainCanvas.screenWidth);
      this.setHeight(MainCanvas.screenHeight);
   }

   public Container(int type, boolean modal) {
      this(type);
      this.modal = modal;
   }

   /**
    * Ticks every child and then this container before the key is handled; a code of 0 only ticks.
    */
   public void onKeyEvent(int keyCode) {
      this.tick();
      if(keyCode != 0) {
         this.handleKey(keyCode);
      }

   }

   /**
    * Scans strictly after start and returns -1 when no enabled item follows, so start -1 finds the
    * first enabled item.
    */
   private int findNextSelectable(int start) {
      for(int index = start + 1; index < this.items.size(); ++index) {
         UiComponent item;
         if((item = this.getItem(index)) != null && item.isEnabled()) {
            return index;
         }
      }

      return -1;
   }

   private int refresh() {
      return this.findNextSelectable(this.selectedIndex);
   }

   /**
    * Searches the whole list, not from the selection: it returns the first enabled item, or null.
    */
   public final UiComponent getNextItem() {
      return this.getItem(this.findNextSelectable(-1));
   }

   /**
    * Returns the last enabled item, because the search starts after the final index.
    */
   public final UiComponent getPrevItem() {
      return this.getItem(this.findPrevSelectable(this.items.size()));
   }

   private int findPrevSelectable(int start) {
      for(int index = start - 1; index >= 0; --index) {
         UiComponent item;
         if((item = this.getItem(index)) != null && item.isEnabled()) {
            return index;
         }
      }

      return -1;
   }

   private int prevSelectableIndex() {
      return this.findPrevSelectable(this.selectedIndex);
   }

   /**
    * Codes -7, -6, and 53/1004 become events 9, 8 and 0, sent against getRoot() rather than this
    * container.
    */
   public void handleKey(int keyCode) {
      switch(keyCode) {
      case -7:
         this.notifyItemEvent(this.getRoot(), 9);
         return;
      case -6:
         this.notifyItemEvent(this.getRoot(), 8);
         return;
      case 53:
      case 1004:
         this.notifyItemEvent(this.getRoot(), 0);
         return;
      default:
         // With 3 items and selectedIndex -1 this test fails, so the key is dropped and selection
         // resets to 0. An empty container passes the test, but it has no focus target and
         // returns.
         if ((this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) || this.items.size() <= 0 || keyCode == 0) {
            UiComponent focused;
            if ((focused = this.getFocusTarget()) == null) {
               return;
            }
            switch(keyCode) {
            // Selection moves up only when the focused child reports it is at its top row and an
            // earlier enabled sibling exists; otherwise the child scrolls or moves within itself.
            case 50:
            case 1002: {
               UiComponent prev = this.getItem(this.prevSelectableIndex());
               if(focused.isTopRow() && prev != null) {
                  this.setSelectedIndex(this.prevSelectableIndex());
                  this.notifyListener(this.selectedIndex);
                  return;
               }

               focused.handleKey(keyCode);
               return;
            }
            // This mirrors the upward case, using the next enabled sibling after the current
            // selection.
            case 56:
            case 1003: {
               UiComponent next = this.getItem(this.refresh());
               if(focused.isBottomRow() && next != null) {
                  this.setSelectedIndex(this.refresh());
                  this.notifyListener(this.selectedIndex);
                  return;
               }

               focused.handleKey(keyCode);
               return;
            }
            default:
               focused.handleKey(keyCode);
               return;
            }
         }
         this.setSelectedIndex(0);
      }
   }

  /**
   * keyCode records the index at insertion time. Each add then resets the selection to the first
   * enabled item, unless that item reports isKeyChainEnabled, which setSelectedItem ignores.
   */
  public void addItem(UiComponent item) {
      if (item != null) {
          items.addElement(item);
          item.container = this;
          item.keyCode = items.size() - 1;
          setSelectedItem(getNextItem());
      }
  }

   /**
    * Keeps the same child focused when an earlier item is removed. With A, B, C and index 2,
    * removing A leaves index 1, still on C. Removing the focused child hides it and shows whatever
    * now sits at its index, if anything.
    */
   public final void removeItem(UiComponent item) {
      if(item != null) {
         int idx = this.items.indexOf(item);
         boolean wasFocused = idx >= 0 && idx == this.selectedIndex;
         if(wasFocused) {
            item.onHide();
         } else if(idx >= 0 && idx < this.selectedIndex) {
            --this.selectedIndex;
         }
         item.container = null;
         item.keyCode = -1;
         this.items.removeElement(item);
         if(wasFocused && this.getFocusTarget() != null) {
            this.getFocusTarget().onShow();
         }
      }
   }

   /**
    * selectedIndex is left as is, so getFocusTarget returns null until items are added again.
    */
   public void clearItems() {
         this.items.removeAllElements();
   }

   /**
    * Child positions are offsets from (px, py); children are drawn in list order, so later ones
    * paint over earlier ones.
    */
   protected final void paintItems(Graphics g, int px, int py) {
      for(int i = 0; i < this.items.size(); ++i) {
         UiComponent item;
         if((item = (UiComponent)this.items.elementAt(i)).isVisible()) {
            item.paint(g, px + item.posX, py + item.posY);
         }
      }

   }

   /**
    * The index is not range-checked; an out-of-range value hides the old target and leaves no
    * focused child.
    */
   public void setSelectedIndex(int index) {
      UiComponent prev;
      if ((prev = getFocusTarget()) != null) {
         prev.onHide();
      }

      selectedIndex = index;

      UiComponent cur;
      if ((cur = getFocusTarget()) != null) {
         cur.onShow();
      }
   }

   /**
    * Matches by identity. A null item or one that reports isKeyChainEnabled is ignored; an item
    * not in the list gives index -1, which clears the focus.
    */
   public final void setSelectedItem(UiComponent item) {
      if (item != null && !item.isKeyChainEnabled()) {
          // last position holding this very instance, or -1
          int idx = -1;
          for (int i = items.size() - 1; i >= 0; i--) {
              if (item == items.elementAt(i)) {
                  idx = i;
                  break;
              }
          }
          setSelectedIndex(idx);
      }
  }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }

   public final UiComponent getItem(int index) {
      return index >= 0 && index < this.items.size()?(UiComponent)this.items.elementAt(index):null;
   }

   public final UiComponent getFocusTarget() {
      return this.getItem(this.selectedIndex);
   }

   public final void paint(Graphics g) {
      this.paint(g, true);
   }

   /**
    * Draws only the header: the background strip and then a title, where hoverText at y 3 takes
    * the place of label at y 0.
    */
   public final void paint(Graphics g, boolean drawBackground) {
      if(!this.visible2) return;
      
      if(drawBackground) {
         Container.paintBackground2(g);
      }
      
      if(this.hoverText != null) {
         DrawUtil.drawTitle(g, this.hoverText, MainCanvas.centerX, 3, 17);
      } else {
         DrawUtil.drawTitle(g, this.label, MainCanvas.centerX, 0, 17);
      }
   }

   /**
    * Tiles fill the gap between the edge pieces on both sides, and the +1 covers the remainder.
    * For example, screen 240, edges 20 + 10, tile 16 gives (240 - 60) / 16 + 1 = 12 tiles from x
    * 30. The edges are drawn after the tiles so they cover any overrun.
    */
   public static void paintBackground2(Graphics g) {
      int edgesWidth = GameState.edgeBigImage.getWidth() + GameState.edgeSmallImage.getWidth();
      int tileCount = (MainCanvas.screenWidth - (edgesWidth << 1)) / GameState.tbgImage.getWidth() + 1;

      for(int i = 0; i < tileCount; ++i) {
         // Anchor 20 is the MIDP Graphics TOP|LEFT combination.
         g.drawImage(GameState.tbgImage, edgesWidth + GameState.tbgImage.getWidth() * i, 0, 20);
      }

      DrawUtil.drawImage(g, GameState.edgeBigImage, 0, 0, 0, 20);
      DrawUtil.drawImage(g, GameState.edgeBigImage, 2, MainCanvas.screenWidth, 0, 24);
      int leftWidth = GameState.edgeBigImage.getWidth();
      DrawUtil.drawImage(g, GameState.edgeSmallImage, 0, leftWidth, 0, 20);
      DrawUtil.drawImage(g, GameState.edgeSmallImage, 2, MainCanvas.screenWidth - leftWidth, 0, 24);
   }

   public final void dismiss() {
      this.prepare();
      if(this.listener2 != null) {
         this.listener2.handle(this);
         return;
      }

   }

   /**
    * Returns true only when a listener was set and has been called.
    */
   public final boolean notifyItemEvent(UiComponent item, int event) {
      if(this.listener2 != null) {
         this.listener2.handle(this, item, event);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Makes this visible, pushes it on top of the MainCanvas screen stack, and shows its focused
    * child.
    */
   public final void closeAndUnstack() {
      this.setVisible(true);
      MainCanvas.instance.pushScreen(this);
      this.onShow();
   }

   /**
    * Inserts this at other's stack position; a null or unstacked other pushes this on top instead.
    */
   public final void replaceWith(Container other) {
      if(other == null) {
         this.closeAndUnstack();
      } else {
         int index;
         if((index = MainCanvas.instance.findScreenIndex(other)) < 0) {
            this.closeAndUnstack();
         } else {
            MainCanvas.instance.insertScreen(this, index);
         }

      }
   }

   public final boolean isShown() {
      return MainCanvas.instance.indexOfScreen(this) != -1;
   }

   /**
    * Hides the focused child before the container leaves the stack and becomes invisible.
    */
   public final void removeFromStack() {
      this.onHide();
      this.prepare();
      MainCanvas.instance.removeScreen((UiComponent) this);
      this.setVisible(false);
   }

   public final void setListener(ActionHandler h) {
      this.listener2 = h;
   }

   /**
    * Follows focus targets down through nested containers to the deepest component; it returns
    * this when nothing is selected.
    */
   public final UiComponent getRoot() {
      UiComponent getFocusCurrent;
      UiComponent root;
      for(root = this; (getFocusCurrent = root.getFocusTarget()) != null; root = getFocusCurrent) {
         ;
      }

      return root;
   }

   public void paint(Graphics g, int px, int py) {
      if(this.selected) {
         this.paintFill(g);
      }

      if(this.highlighted) {
         this.paintBorder(g);
      }

      this.paintItems(g, px, py);
   }

   /**
    * For example, width 200 on a 240-wide screen gives posX 20.
    */
   public final void centerOnScreen() {
      this.posX = (MainCanvas.screenWidth - this.getWidth()) / 2;
      this.posY = (MainCanvas.screenHeight - this.getHeight()) / 2;
   }

   /**
    * Checks the first enabled child: if it reports isKeyChainEnabled, its answer is used,
    * otherwise false. With no enabled child the answer is true, so a parent's upward key leaves
    * this container.
    */
   public boolean isTopRow() {
      UiComponent item;
      if((item = this.getNextItem()) != null) {
         return item.isKeyChainEnabled()?item.isTopRow():false;
      } else {
         return true;
      }
   }

   /**
    * Same as isTopRow but with the last enabled child, for downward movement.
    */
   public boolean isBottomRow() {
      UiComponent item;
      if((item = this.getPrevItem()) != null) {
         return item.isKeyChainEnabled()?item.isBottomRow():false;
      } else {
         return true;
      }
   }

   public final void onEnter() {
      UiComponent item;
      if((item = this.getNextItem()) != null) {
         item.propagateKey();
         item.onEnter();
      }

   }

   public final void onExit() {
      UiComponent item;
      if((item = this.getPrevItem()) != null) {
         item.propagateKey();
         item.onExit();
      }

   }

   /**
    * A container with no parent counts only when it is the same object that
    * MainCanvas.instance.isPaused() returns.
    */
   public final boolean isKeyChainEnabled() {
      if(this.container == null) {
         return this == MainCanvas.instance.isPaused();
      } else {
         return super.isKeyChainEnabled();
      }
   }

   public boolean isSelected(int index) {
      return this.selectedIndex == index;
   }

   public final int size() {
      return this.items.size();
   }

   public final boolean isInteractive() {
      return this.visible2 && (this.label != null || this.hoverText != null);
   }

   /**
    * A container with no enabled child is never enabled, so a parent's selection search skips it.
    */
   public boolean isEnabled() {
      boolean hasSelectable = this.getItem(this.findNextSelectable(-1)) != null;
      return hasSelectable && super.isEnabled();
   }

   public void tick() {
      for(int i = 0; i < this.items.size(); ++i) {
         UiComponent item = this.getItem(i);
         item.tick();
      }

      super.tick();
   }

   /**
    * Forwarding to the focused child lets show and hide travel down the whole focus chain of
    * nested containers.
    */
   public void onShow() {
      UiComponent focused;
      if((focused = this.getFocusTarget()) != null) {
         focused.onShow();
      }

   }

   public void onHide() {
      UiComponent focused;
      if((focused = this.getFocusTarget()) != null) {
         focused.onHide();
      }

   }

   static {
      EXTRA_HEIGHT = DrawUtil.lineHeight + (borderColorCount << 1);
   }
}
