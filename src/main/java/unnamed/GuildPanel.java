/*
 * Shows a paged list of guilds. Selecting a row opens a ChoiceDialog with id 1000, and the chosen
 * option sends a request packet. Replies come back through onAction. An opcode 127 reply is parsed
 * into the paging fields and rebuilds the list, and an opcode 134 reply opens a GuildInfoScreen.
 * parseMembers writes the paging fields, and they are later read to decide whether the
 * previous-page and next-page options appear and which offsets to request.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

public final class GuildPanel extends Container implements ActionHandler, ActionListener {
   private ScrollableItemList list = new ScrollableItemList();
   /**
    * Total number of guilds across all pages, as reported by the last list reply.
    */
   private short totalCount = 0;
   /**
    * Index of the first row on the current page.
    */
   private short pageOffset = 0;
   /**
    * Number of rows on the current page. A value of zero or less leaves the list unchanged.
    */
   private byte pageCount = 0;
   private BitmapText[] headers = new BitmapText[3];

   public GuildPanel() {
      super(140);
      this.hoverText = new BitmapText("帮派列表", GameState.font);
      this.headers[0] = new BitmapText("帮派名", GameState.font);
      this.headers[1] = new BitmapText("等级", GameState.font);
      this.headers[2] = new BitmapText("繁荣度", GameState.font);
      this.layout();
      this.setCaptionText("菜单", "返回");
      this.setListener(this);
   }

   public final void layout() {
      // Insets the list 4 pixels and places it below the header strip. Subtracting posX twice
      // keeps the left and right margins equal. The height leaves one font line plus 4 pixels at
      // the bottom for the captions.
      this.list.posX = this.posX + 4;
      this.list.posY = Container.EXTRA_HEIGHT + GameState.font.getHeight() + 10;
      this.list.setWidth(this.getWidth() - (this.list.posX << 1));
      this.list.setHeight(this.getHeight() - this.list.posY - GameState.font.getHeight() - 4);
      this.addItem(this.list);
   }

   public final void paint(Graphics graphics, int x, int y) {
      this.paintFill(graphics);
      // The border is drawn 4 pixels outside the list on every side, matching the inset set in
      // layout.
      DrawUtil.drawBorder(graphics, this.list.posX - 4, this.list.posY - 4, this.list.getWidth() + 8, this.list.getHeight() + 8, DrawUtil.borderColor);
      this.paint(graphics);
      // The header strip is painted after the children, so it lies over them, and the rows and
      // captions are drawn last.
      int top = Container.EXTRA_HEIGHT;
      graphics.setColor(995619);
      graphics.fillRect(2, top, MainCanvas.screenWidth - 4, GameState.font.getHeight() + 6);
      graphics.setColor(3384181);
      graphics.drawRect(3, top, MainCanvas.screenWidth - 4 - 2, GameState.font.getHeight() + 4);
      graphics.setColor(8955546);
      top += 3;
      this.headers[0].drawGlyphs(graphics, 10, top, 20);
      // Column titles sit at 5/8 and 7/8 of the screen width. Anchor 20 is TOP|LEFT and anchor 17
      // is TOP|HCENTER.
      this.headers[1].drawGlyphs(graphics, MainCanvas.screenWidth * 5 / 8, top, 17);
      this.headers[2].drawGlyphs(graphics, MainCanvas.screenWidth * 7 / 8, top, 17);
      this.paintItems(graphics, x, y);
      this.renderCaptions(graphics);
   }

   public final void handle(Container screen, UiComponent source, int command) {
      if (screen == this) {
         // Commands 0 and 8 open the action menu for the selected row, and do nothing if no row is
         // selected. Command 9 closes the panel.
         switch (command) {
            case 0:
            case 8:
               GuildRecord selected;
               if ((selected = (GuildRecord)this.list.getSelectedItem()) != null) {
                  PlayerUnit unit = GameState.session.player;
                  Vector options = new Vector();
                  // The previous-page option appears only when the current page does not start at
                  // offset 0.
                  if (this.pageOffset > 0) {
                     options.addElement("上一页");
                  }

                  options.addElement("帮派概况");
                  options.addElement("成员列表");
                  options.addElement("进入帮派");
                  // only players without a guild may apply
                  if (unit.groupId == 0) {
                     options.addElement("申请入帮");
                  }

                  // The next-page option appears only when rows remain after this page. For
                  // example, offset 20, count 20 and total 45 give 40 < 45, so it is shown.
                  if (this.pageOffset + this.pageCount < this.totalCount) {
                     options.addElement("下一页");
                  }

                  options.addElement("返回");
                  int size;
                  String[] items = new String[size = options.size()];

                  for (int i = 0; i < size; ++i) {
                     items[i] = (String)options.elementAt(i);
                  }

                  ChoiceDialog menu;
                  (menu = new ChoiceDialog(1000, "", items, null, true)).setListener(this);
                  menu.closeAndUnstack();
               }
               break;
            case 9:
               this.dismiss();
         }
      } else {
         GuildRecord guild;
         Packet packet;
         switch (screen.defaultType) {
            case 1000:
               ChoiceDialog dialog = (ChoiceDialog)screen;
               if ((guild = (GuildRecord)this.list.getSelectedItem()) != null) {
                  // Command 4 sends the selected guild's id together with the text read from
                  // InputForm, or with an empty string if none was read. Command 5 only restores
                  // the canvas as the current display.
                  if (command == 4) {
                     MainMIDlet.display.setCurrent(MainCanvas.instance);
                     String input;
                     if ((input = InputForm.getInput()) == null) {
                        input = "";
                     }

                     Packet request = Packet.buildIntStringPacket(guild.id, input);
                     MainCanvas.instance.pushScreen(false, request);
                  } else if (command == 5) {
                     MainMIDlet.display.setCurrent(MainCanvas.instance);
                  } else {
                     dialog.removeFromStack();
                     String choice;
                     // The chosen label is compared by string. A null choice or the back option
                     // only removes the dialog.
                     if ((choice = dialog.prevSelectableIndex()) != null && !choice.equals("返回")) {
                        if (choice.equals("帮派概况")) {
                           // Registers this panel as the callback, so the opcode 134 reply reaches
                           // onAction.
                           GameState.registerCallback(packet = Packet.buildIntValuePacket(guild.id), this);
                           MainCanvas.instance.pushScreen(true, packet);
                        } else if (choice.equals("成员列表")) {
                           GuildMemberScreen memberScreen;
                           (memberScreen = new GuildMemberScreen((byte)1)).closeAndUnstack();
                           // The member screen is shown first and registered as the callback, so
                           // the reply fills that screen rather than this panel.
                           GameState.registerCallback(packet = Packet.buildIntShortBytesPacket(guild.id, (short)0, (byte)20, (byte)1), memberScreen);
                           MainCanvas.instance.pushScreen(true, packet);
                        } else if (choice.equals("进入帮派")) {
                           // This panel is removed and the player's party cleared before the enter
                           // request is sent.
                           this.removeFromStack();
                           GameState.session.player.party = null;
                           packet = Packet.encodeShortBytesInt((short)-1, (byte)0, (byte)0, (byte)-1, guild.id);
                           MainCanvas.instance.pushScreen(true, packet);
                        } else if (choice.equals("申请入帮")) {
                           MainCanvas.instance.inputPanel = InputForm.show(dialog, "申请入帮", "入帮宣言", null, 20, 0);
                           MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
                        } else if (choice.equals("发起帮战")) {
                           // no action for this option
                        } else {
                           if (choice.equals("上一页")) {
                              short offset;
                              // Steps back 20 rows, clamped at zero: offset 10 gives -10, which
                              // becomes 0.
                              if ((offset = (short)(this.pageOffset - 20)) < 0) {
                                 offset = 0;
                              }

                              GameState.registerCallback(packet = Packet.buildShortPacket(offset, (byte)20), this);
                              MainCanvas.instance.pushScreen(true, packet);
                           } else if (choice.equals("下一页")) {
                              // The next page starts right after the last row of the current page.
                              GameState.registerCallback(packet = Packet.buildShortPacket((short)(this.pageOffset + this.pageCount), (byte)20), this);
                              MainCanvas.instance.pushScreen(true, packet);
                           }

                        }
                     }
                  }
               }
         }
      }
   }

   public final void handle(Container screen) {
      screen.removeFromStack();
   }

   public final void onAction(Packet packet) {
      if (packet.opcode == 127) {
         Vector guilds;
         // A null result covers both a page with no rows and a failed read. In either case the
         // message is shown and the old rows stay.
         if ((guilds = this.parseMembers(packet)) != null) {
            if (guilds.size() != 0) {
               this.list.clearItems();
               this.list.resetSelection();

               for (int i = 0; i < guilds.size(); ++i) {
                  GuildRecord guild = (GuildRecord)guilds.elementAt(i);
                  this.list.addItem(guild);
               }
            }

         } else {
            MainCanvas.instance.showMessage("当前还没有帮派！");
         }
      } else {
         if (packet.opcode == 134) {
            GuildInfoScreen infoScreen;
            (infoScreen = new GuildInfoScreen((GuildRecord)packet.attachment)).closeAndUnstack();
         }

      }
   }

   private Vector parseMembers(Packet packet) {
      ByteArrayInputStream bytes = new ByteArrayInputStream(packet.payload);
      DataInputStream input = new DataInputStream(bytes);

      try {
         // Reads a short total, a short offset, then a byte row count followed by that many
         // summaries. The fields are already overwritten if a later read fails.
         this.totalCount = input.readShort();
         this.pageOffset = input.readShort();
         Vector guilds = null;
         if ((this.pageCount = input.readByte()) > 0) {
            guilds = new Vector();

            for (int i = 0; i < this.pageCount; ++i) {
               guilds.addElement(GuildRecord.readSummary(input));
            }
         }

         return guilds;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         // Both streams are closed in finally, whether the parse succeeded or not.
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly((InputStream)input);
      }
   }
}
