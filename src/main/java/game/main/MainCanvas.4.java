package game.main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import unnamed.Actor;
import unnamed.Animation;
import unnamed.Container;
import unnamed.GameState;
import unnamed.Layout;
import unnamed.MenuDialog;
import unnamed.Npc;
import unnamed.Overlay;
import unnamed.Painter;
import unnamed.Player;
import unnamed.Quest;
import unnamed.RichText;
import unnamed.ScreenHost;
import unnamed.Unit;
import unnamed.View;
import unnamed.Widget;

public final class MainCanvas extends Canvas implements ScreenHost, Runnable, ActionListener {
   public static MainCanvas instance = null;
   private Vector dialogStack = new Vector();
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   public static int centerX = 0;
   public static int centerY = 0;
   private static int frameCounter = 0;
   private static int frame2 = 0;
   private static int[] hintPath = new int[1];
   private static int hintX = 0;
   private static int flagBits = 0;
   public static int screenState = 2;
   private static Command leftCommand = null;
   private static Command rightCommand = null;
   private static byte dirX = -1;
   private static byte dirY = -1;
   private RichText[] infoRows = null;
   private int animationPhase = 0;
   private static int[] cache;
   private int headerOffset = 0;
   private int scrollOffset = 0;
   public static Animation dialogManager;
   public View activeView = null;
   public static int frameCount;
   private static long nextAutoMoveTime;
   public static int fallbackDelay;
   private static int fastDelay;
   public static int actionCount;
   private static long lastInputTime;
   private static int lastTouchX;
   private static int bufferSize;
   private static byte animFlag;
   private Layout activeRoot = null;
   private Overlay overlay = null;
   private boolean chatVisible = false;

   /**
    * Returns a 1-based position, so 0 means "not found", and also covers a null or empty list and
    * a null target. A match at the first element gives 1. Callers must subtract 1 before using the
    * result as an index.
    */
   private static int findEntryIndex(Vector entries, Unit target) {
      if(entries != null && entries.size() != 0) {
         if(target == null) {
            return 0;
         } else {
            for(int index = 0; index < entries.size(); ++index) {
               Unit entry;
               if((entry = (Unit)entries.elementAt(index)).id == target.id) {
                  return index + 1;
               }
            }

            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Schedules the next automatic move. A busy player waits fastDelay milliseconds, any other
    * state waits fallbackDelay. Requires GameState.current to be non-null.
    */
   private static void updateTimeout() {
      if(GameState.current.player != null && GameState.current.player.isBusy()) {
         nextAutoMoveTime = System.currentTimeMillis() + (long)fastDelay;
      } else {
         nextAutoMoveTime = System.currentTimeMillis() + (long)fallbackDelay;
      }

   }

   /**
    * Checks the tiles the player returns for (tileX, tileY) and handles the first blocking NPC
    * found, unless its type2 is 1 or 4. Returns true once an NPC is handled. Returns false if no
    * tile gives a usable NPC.
    */
   private boolean tryHandleTile(int tileX, int tileY) {
      int[][] tiles = GameState.current.player.getAdjacentTiles(tileX, tileY);

      for (int i = 0; i < tiles.length; ++i) {
         Npc npc = GameState.findNpcAt(tiles[i][0], tiles[i][1]);
         if (npc != null && npc.type2 != 1 && npc.type2 != 4 && npc.isBlocking()) {
            boolean handled;
            // This repeats the isBlocking test from the loop condition, so the else branch that
            // sets handled to false is never reached as the code stands.
            if (npc.isBlocking()) {
               // The player stops walking before any menu or request, so movement does not carry
               // on underneath the dialog.
               GameState.current.player.setWalking(false);

               // a finished quest for this NPC takes precedence over its menu
               boolean questReady = false;
               Quest[] quests;
               if((quests = GameState.current.player.quests) != null) {
                  for(int questIndex = 0; questIndex < quests.length; ++questIndex) {
                     Quest quest;
                     // A quest counts only if its level matches the current player level, its
                     // repeatable field equals this NPC's code, and it reports complete.
                     if((quest = quests[questIndex]) != null && quest.minLevel == GameState.playerLevel && quest.repeatable == npc.code && quest.isComplete()) {
                        questReady = true;
                        break;
                     }
                  }
               }

               boolean menuShown;
               if(questReady) {
                  GameState.interactWith(npc);
                  menuShown = true;
               } else if(npc.type2 == 3) {
                  // In every menu the targets array runs parallel to the options. A null target
                  // marks the final "back" entry.
                  String[] options = new String[]{npc.label, "\u8fd4\u56de"};
                  Object[] targets = new Object[]{npc, null};
                  Container menu;
                  (menu = new MenuDialog(51, options, targets, true)).setListener(this);
                  // Each menu is built and then handed to closeAndUnstack(). The number passed to
                  // MenuDialog differs per NPC type, and the selection comes back through this
                  // canvas as listener.
                  menu.closeAndUnstack();
                  menuShown = true;
               } else if(npc.type2 == 7) {
                  RichText talkRow = new RichText();
                  talkRow.appendImage(GameState.talkIcon);
                  talkRow.appendMarkup(npc.dialogText);
                  RichText backRow = new RichText("\u8fd4\u56de");
                  RichText[] rows = new RichText[]{talkRow, backRow};
                  Object[] targets = new Object[]{npc, null};
                  Container menu;
                  (menu = new MenuDialog(78, rows, targets, true)).setListener(this);
                  menu.closeAndUnstack();
                  menuShown = true;
               } else if(npc.type2 == 8) {
                  // Type 8 shows no menu and falls through to the subtitle and action checks
                  // below.
                  menuShown = false;
               } else if(npc.type2 == 2) {
                  RichText nameRow = new RichText();
                  nameRow.appendImage(GameState.smithIcon);
                  nameRow.appendMarkup(npc.label);
                  RichText repairRow = new RichText("\u4fee\u7406\u88c5\u5907");
                  RichText backRow = new RichText("\u8fd4\u56de");
                  RichText[] rows = new RichText[]{nameRow, repairRow, backRow};
                  Object[] targets = new Object[]{npc, npc, null};
                  Container menu;
                  (menu = new MenuDialog(106, rows, targets, true)).setListener(this);
                  menu.closeAndUnstack();
                  menuShown = true;
               } else if(npc.type2 == 9) {
                  String[] options = new String[]{"\u5bc4\u5356", "\u6536\u8d2d", "\u8d2d\u4e70", "\u4f9b\u5e94", "\u8fd4\u56de"};
                  Object[] targets = new Object[]{npc, npc, npc, npc, null};
                  Container menu;
                  (menu = new MenuDialog(115, options, targets, true)).setListener(this);
                  menu.closeAndUnstack();
                  menuShown = true;
               } else if(npc.type2 == 10) {
                  Object[] targets;
                  String[] options;
                  // A positive guildId means the player has a guild, which gives a four-entry
                  // menu. Zero or a negative value gives the three-entry menu.
                  if(GameState.current.player.guildId > 0) {
                     options = new String[]{"\u5e2e\u6d3e\u5217\u8868", "\u8fdb\u5165\u5e2e\u6d3e", "\u89e3\u6563\u5e2e\u6d3e", "\u8fd4\u56de"};
                     targets = new Object[]{npc, npc, npc, null};
                  } else {
                     options = new String[]{"\u5e2e\u6d3e\u5217\u8868", "\u5efa\u7acb\u5e2e\u6d3e", "\u8fd4\u56de"};
                     targets = new Object[]{npc, npc, null};
                  }

                  Container menu;
                  (menu = new MenuDialog(147, options, targets, true)).setListener(this);
                  menu.closeAndUnstack();
                  menuShown = true;
               } else if(npc.type2 == 12) {
                  String[] options = new String[]{"\u6d88\u9664\u6240\u6709\u5ba0\u7269\u75b2\u52b3\u5ea6", "\u9009\u62e9\u5ba0\u7269\u6d88\u9664\u75b2\u52b3\u5ea6", "\u8fd4\u56de"};
                  Object[] targets = new Object[]{npc, npc, null};
                  Container menu;
                  (menu = new MenuDialog(157, options, targets, true)).setListener(this);
                  menu.closeAndUnstack();
                  menuShown = true;
               } else {
                  menuShown = false;
               }

               if(menuShown) {
                  handled = true;
               } else if(npc.subtitle == null && (npc.actions == null || npc.actions.size() <= 0)) {
                  setPaused(true);
                  updateTimeout();
                  this.sendRequest(true, Packet.ofSmallInt(npc.code));
                  handled = true;
               } else {
                  GameState.interactWith(npc);
                  handled = true;
               }
            } else {
               handled = false;
            }

            if (handled) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Sends the player's position when needed and records it as savedX/savedY. Does nothing in
    * screenState 20, with no player, or while the player is busy and not ready. With force set, a
    * position change sends at once. Once actionCount reaches bufferSize, it sends even without a
    * change. Otherwise it sends only after more than lastTouchX milliseconds since the last send,
    * and only if the position moved.
    */
   private static void setPaused(boolean force) {
      Player player = GameState.current.player;
      if(screenState == 20 || player == null || player.isBusy() && !player.isReady()) {
         return;
      }

      if(force && (player.getTileX() != player.savedX || player.getTileY() != player.savedY) || actionCount >= bufferSize) {
         GameState.sendPacket(Packet.ofItem(player));
         lastInputTime = System.currentTimeMillis();
         player.savedX = player.getTileX();
         player.savedY = player.getTileY();
         actionCount = 0;
      } else if(System.currentTimeMillis() - lastInputTime > (long)lastTouchX && (player.getTileX() != player.savedX || player.getTileY() != player.savedY)) {
         GameState.sendPacket(Packet.ofItem(player));
         lastInputTime = System.currentTimeMillis();
         player.savedX = player.getTileX();
         player.savedY = player.getTileY();
         actionCount = 0;
      }

   }

   private static void tickAll() {
      Vector actors = GameState.actors;
      if(actors == null) {
         return;
      }

      // Iterates from the end, so an actor that removes itself from the Vector during onIdle does
      // not cause the next actor to be skipped.
      for (int i = actors.size() - 1; i >= 0; --i) {
         Actor actor;
         (actor = (Actor)actors.elementAt(i)).onIdle();
      }
   }

   public static void tickEntities(Vector entities) {
      if(entities == null) {
         return;
      }
      // Iterates backwards for the same reason as tickAll. The player's own actor is skipped.
      // Requires GameState.current.player to be non-null.
      for (int i = entities.size() - 1; i >= 0; --i) {
         Actor actor;
         if((actor = (Actor)entities.elementAt(i)).code != GameState.current.player.code) {
            if(actor.type == 1 && !((Npc)actor).isBlocking()) {
               Npc npc;
               long now;
               // respawn the NPC once its timer has run out
               if((npc = (Npc)actor).type2 == 1 && npc.param > 0 && npc.spawnTime > 0L && (now = System.currentTimeMillis()) - npc.spawnTime >= (long)(npc.param * 1000)) {
                  npc.setStopped(true);
                  npc.setBlocking(true);
                  npc.setHidden(true);
                  npc.setStateValue(-1);
                  npc.setFlagged(false);
                  npc.spawnTime = 0L;
               }
            } else {
               actor.update();
               actor.onIdle();
               Unit unit;
               // A type-8 unit also drives its partner, but only while it has no queued children.
               if(actor.type == 8 && (unit = (Unit)actor).partner != null && !unit.hasQueuedChildren()) {
                  unit.partner.update();
                  unit.partner.onIdle();
               }
            }
         }
      }

   }

   public final void paint(Graphics graphics) {
      if(graphics.getFont() != Painter.font) {
         graphics.setFont(Painter.font);
      }

      // Asks for the screen-state background only when no full-screen, non-modal container is on
      // the stack.
      if(findActiveScreenIndex() < 0) {
         this.dispatchScreenEvent(screenState, 4, 0, graphics);
      }

      int count = this.dialogStack.size();
      // Painting starts at the topmost full-screen, non-modal container, because everything
      // beneath it is hidden.
      int start = Math.max(this.findActiveScreenIndex(), 0);

      for(int index = start; index < count; ++index) {
         Widget widget;
         if((widget = (Widget)this.dialogStack.elementAt(index)) != null) {
            widget.paint(graphics, widget.posX, widget.posY);
         }
      }

      if(this.infoRows != null) {
         // The info rows slide up from the bottom edge. animationPhase is the visible height, so
         // with screenHeight 320 and phase 60 the rows start at y = 260.
         int rowY = screenHeight - this.animationPhase;
         graphics.setColor(6710886);
         Painter.drawBackdrop(graphics, GameState.backdrop, 0, rowY, screenWidth, this.animationPhase);

         for(int row = 0; row < this.infoRows.length; ++row) {
            this.infoRows[row].paint(graphics, 0, rowY, 20);
            rowY += this.infoRows[row].lineHeight;
         }
      }

      Vector messages;
      // Only the first queued message is drawn, on a strip 4 pixels taller than its line height.
      if((messages = GameState.getMessages()).size() != 0) {
         RichText message = (RichText)messages.elementAt(0);
         Painter.drawBackdrop(graphics, GameState.backdrop, 0, 0, screenWidth, message.lineHeight + 4);
         message.paint(graphics, this.headerOffset, 0, 20);
      }

      if(this.chatVisible && this.overlay != null && this.chatVisible) {
         this.overlay.tick();
         this.overlay.paint(graphics, this.overlay.posX, this.overlay.posY);
      }

   }

   public final boolean isFinished() {
      return this.dialogStack.isEmpty();
   }

   /**
    * Returns the top of the dialog stack, or null when the stack is empty. Other methods use this
    * to find the current screen.
    */
   public final Container isPaused() {
      return this.dialogStack.isEmpty()?null:(Container)this.dialogStack.lastElement();
   }

   /**
    * Returns the current dialog stack depth.
    */
   public final int isTriggerFrame() {
      return this.dialogStack.size();
   }

   /**
    * Returns the lowest screen on the stack with the given componentType, or null if none matches.
    */
   public final Container setFrame(int componentType) {
      if(this.dialogStack.isEmpty()) {
         return null;
      } else {
         for(int index = 0; index < this.dialogStack.size(); ++index) {
            Container screen;
            if((screen = (Container)this.dialogStack.elementAt(index)).componentType == componentType) {
               return screen;
            }
         }

         return null;
      }
   }

   public final boolean containsScreen(Container screen) {
      if (!dialogStack.isEmpty() && screen != null) {
         return dialogStack.contains(screen);
      } else {
         return false;
      }
   }

   public final int indexOfScreen(Container screen) {
      if (screen == null) {
         return -1;
      } else {
         return this.dialogStack.indexOf(screen);
      }
   }

   public static void fillBackground(Graphics graphics, int color) {
      int width = screenWidth;
      int height = screenHeight;
      graphics.setColor(color);
      graphics.fillRect(0, 0, width, height);
   }

   // stores the key code in the ring buffer of recent keys
   private static void pushKey(int code) {
      hintPath[flagBits] = code;
      flagBits = (flagBits + 1) % hintPath.length;
   }

   protected final void keyPressed(int keyCode) {
      // The soft keys -6 and -7 are stored unchanged. Number keys 2, 4, 6, 8 and 5 keep their own
      // codes. Other keys that map to UP, LEFT, RIGHT, DOWN or FIRE become 1002, 1000, 1001, 1003
      // or 1004.
      if(keyCode != -6 && keyCode != -7) {
         // map game actions that do not come from the number keys to internal codes
         switch(this.getGameAction(keyCode)){
            case 1:
               if(keyCode != 50) {
                  keyCode = 1002;
               }
               break;
            case 2:
               if(keyCode != 52) {
                  keyCode = 1000;
               }
               break;
            case 5:
               if(keyCode != 54) {
                  keyCode = 1001;
               }
               break;
            case 6:
               if(keyCode != 56) {
                  keyCode = 1003;
               }
               break;
            case 8:
               if(keyCode != 53) {
                  keyCode = 1004;
               }
         }

         pushKey(keyCode);
         frame2 = keyCode;
      } else {
         pushKey(keyCode);
         frame2 = keyCode;
      }
   }

   protected final void keyReleased(int keyCode){
      // frame2 holds the currently pressed key and is cleared on any release.
      frame2 = 0;
   }

   /**
    * Repaints and blocks until the paint has finished.
    */
   public final void getMaxWidth() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Searches from the top of the stack for a container that covers the whole screen and is not
    * modal. Returns -1 if none is found.
    */
   private int findActiveScreenIndex() {
      int size;
      if((size = this.dialogStack.size()) <= 0) {
         return -1;
      } else {
         for(int index = size - 1; index >= 0; --index) {
            Container screen;
            if((screen = (Container)this.dialogStack.elementAt(index)).getWidth2() == screenWidth && screen.getHeight2() == screenHeight && !screen.modal) {
               return index;
            }
         }

         return -1;
      }
   }

   /**
    * Every case returns null, so no soft-key command is ever produced.
    */
   private static Command getCommand(int command) {
      Command displayable = null;
      switch(command) {
      case 0:
         displayable = null;
         break;
      case 1:
         displayable = null;
         break;
      case 2:
         displayable = null;
         break;
      case 3:
         displayable = null;
         break;
      case 4:
         displayable = null;
         break;
      case 5:
         displayable = null;
         break;
      case 6:
         displayable = null;
      default:
      }

      return displayable;
   }

   /**
    * The outer test makes command non-null, so none of the inner null comparisons can match and
    * the result is always -1.
    */
   private static byte commandToCode(Command command) {
      byte code = -1;
      if(command != null) {
         if(command == null) {
            code = 0;
         } else if(command == null) {
            code = 3;
         } else if(command == null) {
            code = 4;
         } else if(command == null) {
            code = 1;
         } else if(command == null) {
            code = 2;
         } else if(command == null) {
            code = 5;
         } else {
            code = -1;
            if(command == null) {
               code = 6;
            }
         }
      }

      return code;
   }

   public final void removeScreen(Widget widget) {
      if(widget == null) {
         return;
      }
      this.dialogStack.removeElement(widget);
      // After a removal, the new top screen is told it is showing again.
      Container top = isPaused();
      if(top != null) {
         top.onShow();
      }

   }

   /**
    * Removes the screen at index only when the index is in range. Any other index is ignored.
    */
   public final void setLoopCount(int index) {
      if(index >= 0 && index < this.dialogStack.size()) {
         this.dialogStack.removeElementAt(index);
         return;
      }
   }

   /**
    * Removes every screen from the top down to and including the given one. Each step goes through
    * removeFromStack() on the current top, which is expected to shrink dialogStack. If it did not,
    * the loop would keep removing the same element.
    */
   private void popScreensUntil(Container screen) {
      if (screen == null) {
         return;
      }
      int screenIndex;
      if ((screenIndex = this.findScreenIndex(screen)) < 0) {
         return;
      }

      for(int index = this.dialogStack.size() - 1; index >= screenIndex; --index) {
         Container top;
         (top = (Container)this.dialogStack.lastElement()).removeFromStack();
      }

   }

   /**
    * Clears the stack from the bottom through each screen's removeFromStack(). The loop ends only
    * if that call actually removes the element.
    */
   public final void getMaxHeight() {

      while(!this.dialogStack.isEmpty()) {
         Container first;
         (first = (Container)this.dialogStack.elementAt(0)).removeFromStack();
      }

   }

   public final void pushScreen(Container screen) {
      if (screen == null) {
         return;
      }
      this.dialogStack.addElement(screen);
      Displayable displayable = this;
      // The screen has just been added, so top is never null here and the command reset block
      // below does not run.
      Container top = isPaused();
      if(top == null) {
         Command newLeft = getCommand(dirX);
         Command newRight = getCommand(dirY);
         boolean resetLeft = true;
         boolean resetRight = true;
         displayable.removeCommand((Command)null);
         displayable.removeCommand((Command)null);
         displayable.removeCommand((Command)null);
         displayable.removeCommand((Command)null);
         displayable.removeCommand((Command)null);
         displayable.removeCommand((Command)null);
         displayable.removeCommand((Command)null);
         leftCommand = null;
         rightCommand = null;
         if(resetLeft) {
            dirX = -1;
         }

         if(resetRight) {
            dirY = -1;
         }

         leftCommand = newLeft;
         rightCommand = newRight;
         dirX = commandToCode(leftCommand);
         dirY = commandToCode(rightCommand);
      }
   }

   /**
    * No bounds check is done. An index outside 0 to size throws from Vector.insertElementAt.
    */
   public final void insertScreen(Container screen, int index) {
      if (screen == null) {
         return;
      }
      this.dialogStack.insertElementAt(screen, index);
   }

   public final int findScreenIndex(Container screen) {
      if (screen == null) {
         return -1;
      }
      return this.dialogStack.indexOf(screen);
   }

}
