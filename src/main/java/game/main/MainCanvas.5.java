package game.main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import unnamed.ActionHandler;
import unnamed.Animation;
import unnamed.BagScreen;
import unnamed.BitmapText;
import unnamed.ChatForm;
import unnamed.ChoiceDialog;
import unnamed.Config;
import unnamed.ConfirmDialog;
import unnamed.Container;
import unnamed.DetailScreen;
import unnamed.EquipScreen;
import unnamed.Equipment;
import unnamed.GameItem;
import unnamed.GameState;
import unnamed.GuildDonateScreen;
import unnamed.GuildInfoScreen;
import unnamed.GuildListScreen;
import unnamed.GuildMemberScreen;
import unnamed.HorizontalMenu;
import unnamed.HttpRequest;
import unnamed.InputForm;
import unnamed.ItemSlot;
import unnamed.LoginScreen;
import unnamed.MailCompose;
import unnamed.MailScreen;
import unnamed.MarqueeLabel;
import unnamed.MovableActor;
import unnamed.Npc;
import unnamed.PetInfo;
import unnamed.PetItem;
import unnamed.Player;
import unnamed.PlayerUnit;
import unnamed.Portrait;
import unnamed.QuestInfo;
import unnamed.Refreshable;
import unnamed.RequestQueue;
import unnamed.RichText;
import unnamed.SkillScreen;
import unnamed.SpriteSet;
import unnamed.StallScreen;
import unnamed.TitleScreen;
import unnamed.UiComponent;
import unnamed.UsableItem;

public final class MainCanvas extends Canvas implements ActionHandler, Runnable, ActionListener {
   public static MainCanvas instance = null;
   private Vector dialogStack = new Vector();
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   public static int centerX = 0;
   public static int centerY = 0;
   private static int frame2 = 0;
   private static int[] hintPath = new int[1];
   private static int hintX = 0;
   private static int flagBits = 0;
   private static int[] counts = new int[1];
   private static int hintCount = 0;
   private static byte dirX = -1;
   private static byte dirY = -1;
   private long elapsedTime = 0L;
   private static int[] cache;
   private int headerOffset = 0;
   private int scrollOffset = 0;
   public static Animation dialogManager;
   private static int[] colorBuffer;
   public TitleScreen activeView = null;
   public static int frameCount;
   public static int fallbackDelay;
   public static int actionCount;
   private static int bufferSize;
   public static BattleScreen activePursuit;
   private int cursor = 0;
   public InputForm inputPanel = null;
   private MarqueeLabel overlay = null;

   /**
    * Routes an action from any open container by its numeric type. A null container is ignored,
    * and any type with no case here is simply closed. In the cases that read text, event 4 means
    * the input form returned text and event 5 means it was dismissed; other events are menu
    * selections.
    */
   public final void handle(Container container, UiComponent component, int event) {
      if(container == null) {
         return;
      }

      switch(container.type) {
      case 30: {
         LoginScreen login = (LoginScreen)container;
         // the login screen acts on its focused element, not on the passed component
         UiComponent focused = login.getFocused();
         if(event == 4) {
            if(focused == login.usernameField) {
               String input;
               // 32 is the space character, so a username containing a space is rejected and the
               // old text is kept. A null input still passes through and clears the field.
               if((input = InputForm.getInput()) != null && input.indexOf(32) != -1) {
                  this.showMessage("\u7528\u6237\u540d\u4e0d\u80fd\u6709\u7a7a\u683c\uff01");
               } else {
                  login.usernameField.text = input;
               }
            } else if(focused == login.passwordField) {
               login.passwordField.text = InputForm.getInput();
            } else if(focused == login.captchaField) {
               String input = InputForm.getInput();
               login.captchaField.text = input;
               GameState.captchaCode = input;
            }

            // After any input result, the canvas must become current again, or the input form
            // stays on screen.
            MainMIDlet.display.setCurrent(this);
            return;
         }

         if(event == 5) {
            MainMIDlet.display.setCurrent(this);
            return;
         }

         if(event == 9) {
            sendCommand((byte)1);
            return;
         }

         if(focused == login.usernameField) {
            this.inputPanel = InputForm.show(login, "\u767b\u5f55", "\u62c9\u9614ID", login.usernameField.text, 18, 0);
            MainMIDlet.display.setCurrent(this.inputPanel);
            return;
         }

         if(focused == login.passwordField) {
            this.inputPanel = InputForm.show(login, "\u767b\u5f55", "\u5bc6\u7801", login.passwordField.text, 20, 0);
            MainMIDlet.display.setCurrent(this.inputPanel);
            return;
         }

         if(focused == login.rememberCheckBox) {
            login.rememberCheckBox.toggle();
            GameState.rememberPassword = login.rememberCheckBox.isChecked();
            return;
         }

         if(focused == login.loginButton) {
            // Both checks trim before testing, so input made only of spaces counts as empty. The
            // trimmed values are the ones stored.
            if(login.usernameField.text == null || login.usernameField.text.trim().length() == 0) {
               this.showMessage("\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a\uff01");
               return;
            }

            if(login.passwordField.text == null || login.passwordField.text.trim().length() == 0) {
               this.showMessage("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01");
               return;
            }

            GameState.username = login.usernameField.text.trim();
            GameState.password = login.passwordField.text.trim();
            String server;
            // When a server address is already stored for this key, it is used and command 5 is
            // sent. Otherwise command 6 is sent instead.
            if((server = GameState.loadServerAddress(GameState.serverKey)) != null) {
               GameState.serverUrl = server;
               sendCommand((byte)5);
               return;
            }

            sendCommand((byte)6);
            return;
         }

         if(focused == login.backButton) {
            GameState.resetLogin();
            sendCommand((byte)1);
            return;
         }

         if(focused == login.connectTestButton) {
            GameState.username = login.usernameField.text;
            GameState.password = login.passwordField.text;
            // The queue state is forced to 0 only while probing. It is put back to the default at
            // the end, whether or not a server answered.
            RequestQueue.state = 0;
            HttpRequest request = GameState.createConnectRequest();
            GameState.serverUrl = GameState.serverUrls[GameState.serverIndex];

            // try each server address in turn until one answers
            for(int attempt = 0; attempt < GameState.serverUrls.length; ++attempt) {
               RequestQueue.process(request);
               if(request.statusCode == 200) {
                  break;
               }

               GameState.serverIndex = (GameState.serverIndex + 1) % GameState.serverUrls.length;
               GameState.serverUrl = GameState.serverUrls[GameState.serverIndex];
               // A fresh request is built for each address, because the previous one already holds
               // its response.
               request = GameState.createConnectRequest();
               GameState.showStatus("\u8fde\u63a5\u81f3\u5907\u7528\u5730\u5740[" + GameState.serverIndex + "]");
            }

            RequestQueue.state = RequestQueue.defaultState;
            // Only status 99 raises the network alert; other failures end silently.
            if(request.statusCode == 99) {
               instance.showAlert("\u65e0\u6cd5\u8fde\u63a5\u7f51\u7edc!", (byte)127);
            }

            return;
         }

         if(focused == login.captchaField) {
            this.inputPanel = InputForm.showWithImage(login, "\u9a8c\u8bc1\u7801", "\u8f93\u5165\u56fe\u7247\u4e2d\u9a8c\u8bc1\u7801", "", GameState.captchaImage, 8, 0);
            MainMIDlet.display.setCurrent(this.inputPanel);
         }

         return;
      }
      case 41: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         // Selection dialogs close before their data is read. Any new dialog opened below is
         // therefore stacked on the screen beneath, not on top of this one.
         dialog.close();
         Object selected;
         if((selected = dialog.getSelectedData()) != null) {
            Object[] args = (Object[])selected;
            // args[0] is a byte tag that decides how the remaining elements are laid out. With tag
            // 1 they are quest and npc. With tag 2 they are npc, list type and index.
            byte action = ((Byte)args[0]).byteValue();
            switch(action) {
            case 0:
               this.openWindow(new ChoiceDialog(20, (String)args[1], new String[]{"\u8fd4\u56de"}, true));
               return;
            case 1: {
               QuestInfo quest = (QuestInfo)args[1];
               Npc npc = (Npc)args[2];
               ChoiceDialog questDialog;
               // A quest the player already holds offers hand-in when it is complete and shows
               // progress text otherwise. A quest not held is either locked or offered for
               // acceptance.
               if(GameState.findActiveQuest(quest.id) != null) {
                  if(quest.isComplete()) {
                     questDialog = new ChoiceDialog(45, quest.title, quest.getCompleteText(), new String[]{"\u4ea4\u4efb\u52a1", "\u8fd4\u56de"}, new QuestInfo[]{quest, null}, true);
                  } else {
                     questDialog = new ChoiceDialog(20, quest.title, quest.inProgressText, new String[]{"\u8fd4\u56de"}, true);
                  }
               } else if(!quest.isAcceptable()) {
                  questDialog = new ChoiceDialog(20, quest.title, quest.lockedText, new String[]{"\u8fd4\u56de"}, true);
               } else {
                  questDialog = new ChoiceDialog(43, quest.title, quest.getDescription(), new String[]{"\u63a5\u53d7", "\u8fd4\u56de"}, new Object[]{quest, null}, true);
               }

               questDialog.setHeaderNpc(npc, npc.label);
               this.openWindow(questDialog);
               return;
            }
            case 2: {
               Npc npc = (Npc)args[1];
               byte listType = ((Byte)args[2]).byteValue();
               byte index = ((Byte)args[3]).byteValue();
               switch(listType) {
               case 0:
                  // index selects one entry across the npc's parallel arrays (itemIds, itemTypes,
                  // itemCounts), so those arrays must stay the same length.
                  this.pushScreen(true, Packet.createItemAction(npc.itemIds[index], npc.itemTypes[index], npc.itemCounts[index], (byte)npc.code, -1));
                  return;
               case 1: {
                  // While the player is in a team with members, the server is asked to act. The
                  // local pursuit path below runs only when the player is alone.
                  if(GameState.world.player.isInTeam() && GameState.world.player.getTeamMemberCount() > 0) {
                     this.pushScreen(true, Packet.createUnitAction((byte)1, (int)npc.tradeIds[index], (byte)npc.code));
                     return;
                  }

                  BattleScreen pursuit;
                  // When no matching pursuit is found, nothing happens, and the movement and
                  // active pursuit are left unchanged.
                  if((pursuit = findPursuit(npc, index)) != null) {
                     this.zeroMove();
                     activePursuit = pursuit;
                     sendCommand((byte)21);
                  }

                  return;
               }
               case 2: {
                  String label;
                  // One option label in this list opens the repair menu instead of sending a quest
                  // request. Every other label sends the quest id at this index.
                  if((label = dialog.getSelectedLabel()) != null && label.equals("\u4fee\u7406\u88c5\u5907")) {
                     this.showRepairMenu();
                     return;
                  }

                  Packet packet = Packet.ofIntWithFlag(npc.questIds[index], (byte)npc.code, (byte)0);
                  instance.pushScreen(true, packet);
                  return;
               }
               case 3: {
                  short spellId;
                  // The selected spell id and npc slot are saved on SkillScreen before the request
                  // goes out, so the reply can be matched to them.
                  SkillScreen.selectedPetId = spellId = npc.spellIds[index];
                  SkillScreen.selectedSlot = (byte)npc.code;
                  this.pushScreen(true, Packet.encodeSpellRequest(spellId, (byte)npc.code));
                  return;
               }
               default:
                  return;
               }
            }
            default:
               return;
            }
         }

         return;
      }
      case 43: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         Object selected;
         if((selected = dialog.getSelectedData()) != null) {
            // The full-quest-list check runs after the dialog has closed, so on refusal the player
            // only sees the message.
            if(GameState.isQuestListFull()) {
               this.showMessage("\u8eab\u4e0a\u7684\u4efb\u52a1\u5df2\u6ee1\uff01");
               return;
            }

            QuestInfo quest = (QuestInfo)selected;
            this.pushScreen(true, Packet.encodeIntData(quest.id));
         }

         return;
      }
      case 44: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         Object selected;
         if((selected = dialog.getSelectedData()) != null) {
            QuestInfo quest = (QuestInfo)selected;
            this.openWindow(new ChoiceDialog(58, quest.title, quest.getDescription(), new String[]{"\u8fd4\u56de", "\u5220\u9664"}, new Object[]{null, quest}, true));
         }

         return;
      }
      case 45:
         this.showSkillMenu((ChoiceDialog)container);
         return;
      case 46: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         Object selected;
         if((selected = dialog.getSelectedData()) != null) {
            QuestInfo quest = (QuestInfo)selected;
            this.openWindow(new ChoiceDialog(45, quest.title, quest.getDescription(), new String[]{"\u4ea4\u4efb\u52a1", "\u8fd4\u56de"}, new Object[]{quest, null}, true));
         }

         return;
      }
      case 47:
         return;
      case 51: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         Object selected;
         if((selected = dialog.getSelectedData()) != null) {
            this.pushScreen(true, Packet.ofSmallInt(((Npc)selected).code));
         }

         return;
      }
      case 53:
         this.showPlayerMenu((ChoiceDialog)container);
         return;
      case 54: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         Object selected;
         // The selected data is cast to a player unit before the event is checked. Text input
         // replies (event 4) also rely on this data to supply the group id.
         PlayerUnit target = (PlayerUnit)(selected = dialog.getSelectedData());
         String label = dialog.getSelectedLabel();
         if(event == 4) {
            MainMIDlet.display.setCurrent(this);
            String message;
            // A null input is sent as an empty message rather than skipped.
            if((message = InputForm.getInput()) == null) {
               message = "";
            }

            this.pushScreen(false, Packet.buildIntStringPacket(target.groupId, message));
            return;
         }

         if(event == 5) {
            MainMIDlet.display.setCurrent(this);
            return;
         }

         // The back label, a missing label and missing data all just close the dialog.
         if(label != null && !label.equals("\u8fd4\u56de") && selected != null) {
            if(label.equals("\u9080\u8bf7\u5165\u961f")) {
               GameState.inviteToTeam(target.code, target.label);
            } else if(label.equals("\u7533\u8bf7\u5165\u961f")) {
               GameState.applyToTeam(target.code, target.label);
            } else if(label.equals("\u8e22\u51fa\u961f\u4f0d")) {
               this.pushScreen(true, Packet.encodeIntPair(GameState.world.player.code, target.code));
            } else if(label.equals("\u67e5\u770b\u8be6\u7ec6")) {
               this.showCharacterInfo(target.code);
            } else if(label.equals("\u79c1\u804a")) {
               ChatForm chat = ChatForm.openWhisper(null, target.code, target.label);
               MainMIDlet.display.setCurrent(chat);
            } else if(label.equals("\u51b3\u6597")) {
               if(target.isShopSlot()) {
                  this.showMessage("\u5bf9\u65b9\u6446\u644a\u4e2d\uff0c\u4e0d\u80fd\u51b3\u6597\u3002");
                  return;
               }

               if(target.isHiddenOrBlocked()) {
                  this.showMessage("\u5bf9\u65b9\u6218\u6597\u4e2d\uff0c\u4e0d\u80fd\u51b3\u6597\u3002");
                  return;
               }

               // Both sides must be at least level 15. The player may be at most 5 levels above
               // the target, while a higher-level target is not limited. For example, player 22
               // against target 16 is refused, since the difference is 6.
               if(GameState.world.player.level < 15 || target.level < 15) {
                  this.showMessage("\u51b3\u6597\u53cc\u65b9\u7b49\u7ea7\u5fc5\u987b\u4e0d\u5c0f\u4e8e15\u7ea7\u3002");
                  return;
               }

               if(GameState.world.player.level - target.level > 5) {
                  this.showMessage("\u9ad8\u4e8e\u5bf9\u65b9\u7b49\u7ea7\u8d85\u8fc75\u7ea7\uff0c\u4e0d\u80fd\u51b3\u6597\u3002");
                  return;
               }

               this.pushScreen(true, Packet.createUnitAction((byte)2, target.code, (byte)-1));
            } else if(label.equals("\u5207\u78cb")) {
               if(target.isShopSlot()) {
                  this.showMessage("\u5bf9\u65b9\u6446\u644a\u4e2d\uff0c\u4e0d\u80fd\u5207\u78cb\u3002");
                  return;
               }

               if(target.isHiddenOrBlocked()) {
                  this.showMessage("\u5bf9\u65b9\u6218\u6597\u4e2d\uff0c\u4e0d\u80fd\u5207\u78cb\u3002");
                  return;
               }

               // The target is recorded before the invitation is sent, so a reply can be tied to
               // it. The wait dialog (type 196) carries the target so the invitation can be
               // cancelled.
               GameState.world.player.lastTargetId = target.code;
               this.pushScreen(false, Packet.createUnitAction((byte)3, target.code, (byte)-1));
               String text = "\u5207\u78cb\u9080\u8bf7\u5df2\u53d1\u9001\uff0c\u7b49\u5f85\u5bf9\u65b9\u56de\u5e94\u3002";
               String[] options = new String[]{"\u53d6\u6d88\u5207\u78cb"};
               Object[] data = new Object[]{target};
               Container waitDialog;
               (waitDialog = new ChoiceDialog(196, text, options, data, false)).setListener(this);
               waitDialog.show();
            } else if(label.equals("\u52a0\u4e3a\u597d\u53cb")) {
               this.addFriend(target);
            } else if(label.equals("\u62d6\u9ed1\u540d\u5355")) {
               this.addToBlacklist(target);
            } else if(label.equals("\u67e5\u770b\u644a\u4f4d")) {
               this.pushScreen(false, Packet.ofRawData(target.code));
            } else if(label.equals("\u7533\u8bf7\u5165\u5e2e")) {
               // The input form is opened with this dialog as its owner, so its result comes back
               // here as event 4 or 5. This case does not close the dialog on that path.
               this.inputPanel = InputForm.show(dialog, "\u7533\u8bf7\u5165\u5e2e", "\u5165\u4f1a\u7559\u8a00", null, 20, 0);
               MainMIDlet.display.setCurrent(this.inputPanel);
            } else if(label.equals("\u9080\u8bf7\u5165\u5e2e")) {
               this.pushScreen(false, Packet.buildIntPayloadPacket(target.code));
            }

            dialog.close();
            return;
         }

         dialog.close();
         return;
      }
      case 55: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         String label = dialog.getSelectedLabel();
         // Any label other than the reject label counts as acceptance.
         int accept = 1;
         if(label.equals("\u62d2\u7edd")) {
            accept = 0;
         }

         // data[0] is the request id and data[2] is the request type. Type 1 and type 2 are
         // encoded differently, and any other type sends nothing.
         Object[] data = (Object[])dialog.getSelectedData();
         int requestId = ((Integer)data[0]).intValue();
         int requestType;
         if((requestType = ((Integer)data[2]).intValue()) == 1) {
            this.pushScreen(false, Packet.encodeIntAndFlag(requestId, (byte)accept));
            return;
         }

         if(requestType == 2) {
            this.pushScreen(false, Packet.encodeIntAndByte(requestId, (byte)accept));
         }

         return;
      }
      case 61: {
         ChoiceDialog dialog;
         (dialog = (ChoiceDialog)container).close();
         String label = dialog.getSelectedLabel();
         Object selected = dialog.getSelectedData();
         if(label != null && !label.equals("\u53d6\u6d88") && selected != null) {
            if(label.equals("\u786e\u5b9a")) {
               int[] values = (int[])selected;
               Packet packet = Packet.encodeShortPairByte((short)values[0], (short)-1, (byte)values[1]);
               // The reply is routed back to the linked component only when that component can
               // listen for it. Otherwise the packet is sent without a callback.
               if(dialog.linkedComponent != null && dialog.linkedComponent instanceof ActionListener) {
                  GameState.setCallback(packet, (ActionListener)dialog.linkedComponent);
               }

               instance.pushScreen(true, packet);
            }

            return;
         }

         return;
      }
      case 74: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         String label;
         // Any real option leaves this dialog open beneath the new view. Only the back label or an
         // empty selection closes it.
         if((label = dialog.getSelectedLabel()) != null && !label.equals("\u8fd4\u56de")) {
            if(dialog.getSelectedData() != null) {
               Player target = (Player)dialog.getSelectedData();
               if(label.equals("\u67e5\u770b\u8be6\u7ec6")) {
                  String name = target.label;
                  StringBuffer buffer = new StringBuffer();
                  buffer.append("\u7b49\u7ea7\uff1a" + target.level);
                  buffer.append("\n\u6027\u522b\uff1a" + (target.gender == 0 ? "\u5973" : "\u7537"));
                  buffer.append("\n\u95e8\u6d3e\uff1a" + GameState.factionName((int)target.faction));
                  buffer.append("\n\u6240\u5728\u5730\u56fe\uff1a" + target.mapName);
                  if(target.signature == null) {
                     // A missing signature is stored back on the player as an empty string, so
                     // later displays never show null.
                     target.signature = "";
                  }

                  buffer.append("\n\u4e2a\u6027\u7b7e\u540d: " + target.signature);
                  Container infoDialog;
                  (infoDialog = new ChoiceDialog(77, name, buffer.toString(), new String[]{"\u8fd4\u56de"}, true)).setListener(this);
                  infoDialog.show();
                  return;
               }

               if(label.equals("\u67e5\u770b\u88c5\u5907")) {
                  DetailScreen detail;
                  (detail = new DetailScreen(target)).show();
                  return;
               }

               if(label.equals("\u67e5\u770b\u6280\u80fd")) {
                  this.showSkills((byte)2, target.skills, target.label);
                  return;
               }

               if(label.equals("\u67e5\u770b\u5ba0\u7269")) {
                  Packet packet;
                  // The pet reply is routed to this canvas through the registered callback.
                  GameState.setCallback(packet = Packet.create((byte)1, target.code, 0, 0), this);
                  this.pushScreen(true, packet);
               }
            }

            return;
         }

         dialog.close();
         return;
      }
      case 75: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         Object selected;
         if((selected = dialog.getSelectedData()) == null) {
            dialog.close();
            return;
         }

         // The selection is an array whose element 1 is the item. The whole array is carried into
         // the type 76 dialog, which reads element 0 as the entry id.
         GameItem item = (GameItem)((Object[])selected)[1];
         String[] options = new String[]{"\u63d0\u4ea4", "\u8fd4\u56de"};
         Object[] data = new Object[]{selected, null};
         this.openWindow(new ChoiceDialog(76, item.getTitle(), options, data, true));
         return;
      }
      case 76: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         Object selected;
         if((selected = dialog.getSelectedData()) == null) {
            dialog.close();
            return;
         }

         this.getMaxHeight();
         Object[] values = (Object[])selected;
         Integer entryId = (Integer)values[0];
         GameItem item = (GameItem)values[1];
         this.pushScreen(true, Packet.ofShortInt(entryId.shortValue(), item.code));
         return;
      }
      case 77: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         String label;
         // This dialog closes only on the back label or an empty selection; other labels leave it
         // open.
         if((label = dialog.getSelectedLabel()) == null || label.equals("\u8fd4\u56de")) {
            dialog.close();
         }

         return;
      }
      case 78: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         Object selected;
         if((selected = dialog.getSelectedData()) != null) {
            Npc npc;
            SkillScreen.selectedSlot = (byte)(npc = (Npc)selected).code;
            SkillScreen.selectedPetId = npc.spellIds[0];
            this.pushScreen(true, Packet.encodeSpellRequest(npc.spellIds[0], (byte)npc.code));
         }

         return;
      }
      case 81: {
         ChoiceDialog dialog;
         (dialog = (ChoiceDialog)container).close();
         String label = dialog.getSelectedLabel();
         Object selected = dialog.getSelectedData();
         if(label != null && !label.equals("\u8fd4\u56de") && selected != null) {
            Object[] values = (Object[])selected;
            short first = ((Short)values[0]).shortValue();
            short second = ((Short)values[1]).shortValue();
            Refreshable target = (Refreshable)values[2];
            GameState.world.player.confirmAction(first, second, target);
            return;
         }

         return;
      }
      case 82: {
         ChoiceDialog dialog;
         (dialog = (ChoiceDialog)container).close();
         String label = dialog.getSelectedLabel();
         Object selected = dialog.getSelectedData();
         if(label != null && !label.equals("\u8fd4\u56de") && selected != null) {
            Object[] values = (Object[])selected;
            short slot = ((Short)values[0]).shortValue();
            Equipment equipped = GameState.world.player.getEquipment(slot);
            Equipment compared = (Equipment)values[1];
            ChoiceDialog itemDialog = (ChoiceDialog)values[2];
            RichText compareText = GameState.world.buildCompareText(equipped, compared, slot);
            itemDialog.replaceOption("\u53d6\u6d88\u6bd4\u8f83", itemDialog.indexOfOption("\u88c5\u5907\u6bd4\u8f83"), compareText);
            Portrait preview = ((Player)GameState.world.player.getOwner()).createPreview(compared);
            itemDialog.setComparePreview(GameState.world.player, preview);
            if(!itemDialog.isShown()) {
               itemDialog.show();
            }

            return;
         }

         return;
      }
      case 83: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         String label;
         if((label = dialog.getSelectedLabel()) != null && !label.equals("\u8fd4\u56de")) {
            if(label.equals("\u56de\u5230\u590d\u6d3b\u70b9")) {
               this.pushScreen(true, Packet.emptyPacket());
            }

            return;
         }

         return;
      }
      case 84: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         String label = dialog.getSelectedLabel();
         Object selected = dialog.getSelectedData();
         if(label != null && !label.equals("\u8fd4\u56de") && selected != null) {
            this.pushScreen(true, Packet.ofSmallInt(((Npc)selected).code));
            return;
         }

         return;
      }
      case 98: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         String label;
         if((label = dialog.getSelectedLabel()) != null) {
            // While the mail hint is showing, only one label is accepted here, and it also hides
            // the chat. Every other label is ignored and the dialog stays open.
            if(GameState.world.player.mailHintShown) {
               if(!label.equals("\u6536\u4ef6\u7bb1")) {
                  return;
               }

               instance.hideChat();
            }

            dialog.close();
            if(!label.equals("\u8fd4\u56de")) {
               if(label.equals("\u6536\u4ef6\u7bb1")) {
                  HorizontalMenu mailView;
                  (mailView = new HorizontalMenu()).title = new BitmapText("\u90ae\u4ef6", GameState.titleColor);
                  mailView.visible = true;
                  mailView.style = 56;
                  mailView.type = 95;
                  MailScreen inbox = new MailScreen((byte)0);
                  mailView.addItem((UiComponent)inbox);
                  MailScreen outbox = new MailScreen((byte)1);
                  mailView.addItem((UiComponent)outbox);
                  this.openWindow(mailView);
                  Packet[] packets;
                  (packets = new Packet[2])[0] = Packet.encodeByteShortByte((byte)1, (short)0, (byte)20);
                  GameState.setCallback(packets[0], inbox);
                  packets[1] = Packet.encodeByteShortByte((byte)2, (short)0, (byte)20);
                  GameState.setCallback(packets[1], outbox);
                  this.pushScreens(true, packets);
                  // The debug flag is cleared and settings are flushed every time the inbox opens.
                  Player.debugMode = false;
                  Config.flushSettings();
                  return;
               }

               if(label.equals("\u53d1\u9001\u90ae\u4ef6")) {
                  MailCompose compose;
                  (compose = new MailCompose()).show();
               }
            }
         }

         return;
      }
      case 106: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         String label = dialog.getSelectedLabel();
         Object selected;
         if((selected = dialog.getSelectedData()) != null && label != null && !label.equals("\u8fd4\u56de")) {
            Npc npc = (Npc)selected;
            if(label.equals("\u4fee\u7406\u88c5\u5907")) {
               this.showRepairMenu();
               return;
            }

            // A label is treated as the npc's own quest entry when it ends with the npc's name.
            // That entry always uses the first quest id.
            if(label.endsWith(npc.label)) {
               Packet packet = Packet.ofIntWithFlag(npc.questIds[0], (byte)npc.code, (byte)0);
               instance.pushScreen(true, packet);
            }

            return;
         }

         return;
      }
      case 115: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         String label = dialog.getSelectedLabel();
         Object selected = dialog.getSelectedData();
         if(label != null && !label.equals("\u8fd4\u56de") && selected != null) {
            if(label.equals("\u5bc4\u5356")) {
               BagScreen bag;
               (bag = new BagScreen(117)).setListener((ActionHandler)bag);
               bag.show();
               return;
            }

            if(label.equals("\u6536\u8d2d")) {
               BagScreen bag;
               (bag = new BagScreen(121)).setListener((ActionHandler)bag);
               bag.show();
               return;
            }

            if(label.equals("\u8d2d\u4e70")) {
               this.pushScreen(true, Packet.createCharacterData((byte)1, (byte)0, (byte)100, (byte)0, 0, (byte)-1, (byte)-1, (byte)-1, "", 0, 0, (byte)20, (byte)0));
               return;
            }

            if(label.equals("\u4f9b\u5e94")) {
               this.pushScreen(true, Packet.createCharacterData((byte)2, (byte)0, (byte)100, (byte)0, 0, (byte)-1, (byte)-1, (byte)-1, "", 0, 0, (byte)20, (byte)0));
            }

            return;
         }

         return;
      }
      case 120: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         String label;
         if((label = dialog.getSelectedLabel()) != null && !label.equals("\u8fd4\u56de")) {
            if(label.equals("\u67e5\u770b\u644a\u4f4d")) {
               StallScreen stall;
               (stall = new StallScreen(0, GameState.world.player.code)).show();
               return;
            }

            if(label.equals("\u91cd\u65b0\u6446\u644a")) {
               Packet packet;
               GameState.setCallback(packet = Packet.createBare(), this);
               instance.pushScreen(false, packet);
               return;
            }

            if(label.equals("\u7ed3\u675f\u6446\u644a")) {
               Packet packet = Packet.createBare();
               instance.pushScreen(false, packet);
            }

            return;
         }

         return;
      }
      case 135: {
         ChoiceDialog dialog;
         Object[] data = (dialog = (ChoiceDialog)container).getData();
         int first = ((Integer)data[0]).intValue();
         int second = ((Integer)data[1]).intValue();
         String label = dialog.getSelectedLabel();
         Packet packet = null;
         // A missing label or the reject label sends refusal (0), and the agree label sends
         // acceptance (1). Any other label leaves the packet null, which is still passed to
         // sendPacket. The dialog is closed only after sending.
         if(label != null && !label.equals("\u62d2\u7edd")) {
            if(label.equals("\u540c\u610f")) {
               packet = Packet.createIdPair(first, second, (byte)1);
            }
         } else {
            packet = Packet.createIdPair(first, second, (byte)0);
         }

         GameState.sendPacket(packet);
         dialog.close();
         return;
      }
      case 137: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         if(event == 4) {
            MainMIDlet.display.setCurrent(this);
            String guildName;
            // The guild name is checked after trimming, but the untrimmed text is what gets sent.
            if((guildName = InputForm.getInput()) != null && guildName.trim().length() > 0) {
               GameState.sendPacket(Packet.buildStringPacket(guildName, (byte)0));
               return;
            }

            this.showMessage("\u5e2e\u6d3e\u540d\u5b57\u4e0d\u80fd\u4e3a\u7a7a\uff01");
            return;
         }

         if(event == 5) {
            MainMIDlet.display.setCurrent(this);
            return;
         }

         dialog.close();
         String label;
         if((label = dialog.getSelectedLabel()) != null && !label.equals("\u8fd4\u56de")) {
            if(label.equals("\u5e2e\u6d3e\u5217\u8868")) {
               GuildListScreen guildList;
               (guildList = new GuildListScreen()).show();
               Packet packet;
               GameState.setCallback(packet = Packet.buildShortPacket((short)0, (byte)20), guildList);
               this.pushScreen(true, packet);
               return;
            }

            if(label.equals("\u672c\u5e2e\u6982\u51b5")) {
               GuildInfoScreen guildInfo;
               (guildInfo = new GuildInfoScreen(null)).show();
               Packet packet;
               GameState.setCallback(packet = Packet.buildIntValuePacket(GameState.world.player.groupId), guildInfo);
               this.pushScreen(true, packet);
               return;
            }

            if(label.equals("\u6210\u5458\u5217\u8868")) {
               GuildMemberScreen members;
               (members = new GuildMemberScreen((byte)1)).show();
               Packet packet;
               GameState.setCallback(packet = Packet.buildIntShortBytesPacket(GameState.world.player.groupId, (short)0, (byte)20, (byte)1), members);
               instance.pushScreen(true, packet);
               return;
            }

            if(label.equals("\u7533\u8bf7\u8005\u5217\u8868")) {
               GuildMemberScreen applicants;
               (applicants = new GuildMemberScreen((byte)3)).show();
               Packet packet;
               GameState.setCallback(packet = Packet.buildIntShortBytesPacket(GameState.world.player.groupId, (short)0, (byte)20, (byte)3), applicants);
               instance.pushScreen(true, packet);
               return;
            }

            if(label.equals("\u8fdb\u5165\u5e2e\u6d3e")) {
               // The party is cleared before the request to enter the guild is sent.
               GameState.world.player.party = null;
               Packet packet = Packet.encodeShortBytesInt((short)-1, (byte)0, (byte)0, (byte)-1, GameState.world.player.groupId);
               instance.pushScreen(true, packet);
               return;
            }

            if(label.equals("\u53d6\u6d88\u7533\u8bf7")) {
               Packet packet = Packet.buildIntStringPacket(0, "");
               instance.pushScreen(false, packet);
               return;
            }

            if(label.equals("\u5efa\u7acb\u5e2e\u6d3e")) {
               this.createGuild(dialog);
               return;
            }

            if(label.equals("\u89e3\u6563\u5e2e\u6d3e")) {
               this.showDisbandConfirm();
               return;
            }

            if(label.equals("\u5e2e\u6d3e\u4ed3\u5e93")) {
               GuildDonateScreen storage;
               (storage = new GuildDonateScreen()).show();
               Packet packet;
               GameState.setCallback(packet = Packet.buildIntValuePacket(GameState.world.player.groupId), storage);
               this.pushScreen(true, packet);
               return;
            }

            if(label.equals("\u9000\u51fa\u5e2e\u6d3e")) {
               String text = "\u662f\u5426\u786e\u5b9a\u9000\u51fa\u5e2e\u6d3e\uff1f";
               String[] options = new String[]{"\u786e\u5b9a", "\u8fd4\u56de"};
               Container confirm;
               (confirm = new ChoiceDialog(183, text, options, null, true)).setListener(this);
               confirm.show();
            }

            return;
         }

         return;
      }
      case 144: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         String label = dialog.getSelectedLabel();
         Object selected = dialog.getSelectedData();
         if(label != null && selected != null && !label.equals("\u8fd4\u56de")) {
            // The slot is stored as an Integer and narrowed to short. Values outside the short
            // range would wrap.
            short slot = ((Integer)selected).shortValue();
            this.showItemInfo(GameState.world.player.getItem(slot), slot, null);
            return;
         }

         return;
      }
      case 147: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         if(event == 4) {
            MainMIDlet.display.setCurrent(this);
            String guildName;
            if((guildName = InputForm.getInput()) != null && guildName.trim().length() > 0) {
               GameState.sendPacket(Packet.buildStringPacket(guildName, (byte)0));
               return;
            }

            this.showMessage("\u5e2e\u6d3e\u540d\u5b57\u4e0d\u80fd\u4e3a\u7a7a\uff01");
            return;
         }

         if(event == 5) {
            MainMIDlet.display.setCurrent(this);
            return;
         }

         dialog.close();
         String label;
         if((label = dialog.getSelectedLabel()) != null && !label.equals("\u8fd4\u56de")) {
            if(label.equals("\u5efa\u7acb\u5e2e\u6d3e")) {
               this.createGuild(dialog);
               return;
            }

            if(label.equals("\u89e3\u6563\u5e2e\u6d3e")) {
               this.showDisbandConfirm();
               return;
            }

            if(label.equals("\u8fdb\u5165\u5e2e\u6d3e")) {
               GameState.world.player.party = null;
               Packet packet = Packet.encodeShortBytesInt((short)-1, (byte)0, (byte)0, (byte)((Npc)dialog.getSelectedData()).code, GameState.world.player.groupId);
               instance.pushScreen(true, packet);
               return;
            }

            if(label.equals("\u5e2e\u6d3e\u5217\u8868")) {
               GuildListScreen guildList;
               (guildList = new GuildListScreen()).show();
               Packet packet;
               GameState.setCallback(packet = Packet.buildShortPacket((short)0, (byte)20), guildList);
               this.pushScreen(true, packet);
            }

            return;
         }

         return;
      }
      case 149:
         this.showPetMenu((ChoiceDialog)container);
         return;
      case 150: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         Object[] values;
         if((values = (Object[])dialog.getSelectedData()) != null) {
            MovableActor npc = (Npc)values[0];
            byte option = ((Byte)values[1]).byteValue();
            // The byte sent is one less than the npc code.
            this.pushScreen(true, Packet.encodeByteInt((byte)(npc.code - 1), option));
         }

         return;
      }
      case 151: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         Object[] values;
         if((values = (Object[])dialog.getSelectedData()) != null) {
            String prompt = (String)values[0];
            byte[] payload = (byte[])values[1];
            // With no prompt, the payload is sent at once. Otherwise a type 184 confirmation
            // carries the same bytes, and case 184 sends them on confirmation.
            if(prompt == null || prompt.length() <= 0) {
               this.pushScreen(true, Packet.buildBytesPacket(payload));
               return;
            }

            String[] options = new String[]{"\u786e\u5b9a", "\u53d6\u6d88"};
            Object[] data = new Object[]{values[1], null};
            Container confirm;
            (confirm = new ChoiceDialog(184, prompt, options, data, true)).setListener(this);
            confirm.show();
         }

         return;
      }
      case 152: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         Object[] values;
         if((values = (Object[])dialog.getSelectedData()) != null) {
            this.getMaxHeight();
            Packet packet = Packet.encodeShortByte(((Short)values[0]).shortValue(), ((Byte)values[1]).byteValue());
            instance.pushScreen(true, packet);
            // Status bar 5 is set to 1 when this request is sent. The stop option (type 155) sets
            // it back to 0.
            Config.statusBars[5].setValue(1);
         }

         return;
      }
      case 153: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         Object selected;
         if((selected = dialog.getSelectedData()) != null) {
            short[] ids = (short[])selected;
            short petId = ids[0];
            short itemId = ids[1];
            // A negative pet id means the item is used by the player rather than by a pet.
            if(petId < 0) {
               this.tryUseItem(itemId, dialog.linkedComponent);
               return;
            }

            PetInfo pet;
            GameItem item;
            if((pet = GameState.world.player.getPet(petId)) != null && (item = GameState.world.player.getGameItem(itemId)) != null) {
               int error;
               // A carry-level mismatch is reported with its error message and stops here. A
               // consumable the pet cannot use stops silently.
               if((error = pet.checkCarryLevel(item)) != 0) {
                  instance.showMessage(PetInfo.getUseErrorMessage(error, pet, item));
                  return;
               }

               String text = pet.getDetailText();
               if(item.isConsumableType()) {
                  if(!pet.canUseItem((UsableItem)item)) {
                     return;
                  }

                  if(pet.hasSameEffect((UsableItem)item)) {
                     text = "\u8eab\u4e0a\u5df2\u6709\u76f8\u540c\u6548\u679c\uff0c\u662f\u5426\u4ecd\u8981\u4f7f\u7528\u8be5\u836f\u54c1\uff1f \n" + text;
                  }
               }

               String[] options = new String[]{"\u786e\u5b9a", "\u8fd4\u56de"};
               // The pet and item id are passed on as a pair, and the linked component is copied,
               // so the type 154 step can route the reply.
               Object[] data = new Object[]{new Object[]{pet, new Short(itemId)}, null};
               ChoiceDialog useDialog = new ChoiceDialog(154, text, options, data, true);
               useDialog.setHeaderImage(new Portrait(SpriteSet.load(pet.spriteData)), pet.label);
               useDialog.linkedComponent = dialog.linkedComponent;
               useDialog.setListener(this);
               useDialog.show();
            }
         }

         return;
      }
      case 154: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         Object[] values;
         PetInfo pet;
         if(dialog.getSelectedData() != null && (pet = (PetInfo)(values = (Object[])dialog.getSelectedData())[0]) != null) {
            short slot = ((Short)values[1]).shortValue();
            ItemSlot itemSlot;
            if((itemSlot = GameState.world.player.getItem(slot)) != null) {
               // A card whose tier is below the pet's carry level is refused. This check runs
               // again at confirmation, against the current contents of the slot.
               if(itemSlot.item.tier < pet.carryLevel && itemSlot.item.isCard()) {
                  this.showMessage("\u5ba0\u7269\u7684\u643a\u5e26\u7b49\u7ea7\u8d85\u51fa\u4e86\u7269\u54c1\u7684\u4f7f\u7528\u7b49\u7ea7\uff01");
                  return;
               }

               Packet packet = Packet.encodeIntShortInt(pet.code, slot, 0);
               if(dialog.linkedComponent != null && dialog.linkedComponent instanceof ActionListener) {
                  GameState.setCallback(packet, (ActionListener)dialog.linkedComponent);
               }

               instance.pushScreen(true, packet);
            }
         }

         return;
      }
      case 155: {
         ChoiceDialog dialog;
         (dialog = (ChoiceDialog)container).close();
         String label;
         if((label = dialog.getSelectedLabel()) != null && !label.equals("\u8fd4\u56de")) {
            if(label.equals("\u505c\u6b62")) {
               GameState.world.player.pendingActions.removeAllElements();
               GameState.world.player.resetQueue();
               GameState.world.player.resetBattle();
               GameState.world.player.clearBuffs();
               Config.statusBars[5].setValue(0);
            }

            return;
         }

         return;
      }
      case 157:
         this.onCureFatigueChoice((ChoiceDialog)container);
         return;
      case 158: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         Object[] values = (Object[])dialog.getSelectedData();
         String label;
         if((label = dialog.getSelectedLabel()) != null && !label.equals("\u8fd4\u56de")) {
            short petId = ((Short)values[1]).shortValue();
            PetInfo pet;
            // Pets with no fatigue are refused. The lookup result is used without a null check, so
            // the pet id must refer to an existing pet.
            if((pet = GameState.world.player.getPet(petId)).fatigue == 0) {
               this.showMessage("\u5ba0\u7269\u75b2\u52b3\u5ea6\u4e3a0\uff0c \u4e0d\u9700\u8981\u6d88\u9664\uff01");
               return;
            }

            RichText text;
            (text = new RichText("\u6d88\u9664#ffff00" + pet.label + "#\u7684\u75b2\u52b3\u5ea6\uff0c\u9700\u82b1\u8d39")).setFont(GameState.defaultFont);
            // The cost shown is fatigue times level; for example, fatigue 3 on a level 20 pet
            // shows 60.
            text.append("" + pet.fatigue * pet.level);
            text.append("\uff0c\u662f\u5426\u6d88\u9664\uff1f");
            String[] options = new String[]{"\u786e\u5b9a", "\u53d6\u6d88"};
            Object[] data = new Object[]{values, null};
            Container confirm;
            (confirm = new ChoiceDialog(175, text, options, data, true)).setListener(this);
            confirm.show();
            return;
         }

         return;
      }
      case 170: {
         ChoiceDialog dialog;
         (dialog = (ChoiceDialog)container).close();
         String label;
         if((label = dialog.getSelectedLabel()) != null && !label.equals("\u8fd4\u56de")) {
            int cost = GameState.world.player.sumPower();
            // The full repair cost is checked against the player's copper on the client before the
            // request is sent.
            if(GameState.world.player.getCoinCopper() < cost) {
               instance.showMessage("\u94dc\u677f\u4e0d\u591f\u3002\u9700\u8981\u94dc\u677f" + cost + "\u4e2a, \u4f60\u5f53\u524d\u53ea\u6709\u94dc\u677f" + GameState.world.player.getCoinCopper() + "\u4e2a.");
               return;
            }

            Packet packet = Packet.createShortValue((short)-1);
            instance.pushScreen(true, packet);
            return;
         }

         return;
      }
      case 174: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         String label;
         if((label = dialog.getSelectedLabel()) != null && !label.equals("\u53d6\u6d88")) {
            if(label.equals("\u786e\u5b9a")) {
               this.pushScreen(false, Packet.encodeByteShortNpc((byte)1, (short)-1, (byte)((Npc)dialog.getSelectedData()).code));
            }

            return;
         }

         return;
      }
      case 175:
         this.onConfirmChoice((ChoiceDialog)container);
         return;
      case 183:
         this.onGuildNameConfirm((ChoiceDialog)container);
         return;
      case 184: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         Object selected;
         if((selected = dialog.getSelectedData()) != null) {
            this.pushScreen(true, Packet.buildBytesPacket((byte[])selected));
         }

         return;
      }
      case 185:
         this.onAcceptChoice((ChoiceDialog)container);
         return;
      case 186:
         this.onBackChoice((ChoiceDialog)container);
         return;
      case 187:
         this.onReturnChoice((ChoiceDialog)container);
         return;
      case 188: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         String label;
         if((label = dialog.getSelectedLabel()) != null && !label.equals("\u8fd4\u56de")) {
            if(label.equals("\u4fee\u7406\u4e00\u4e2a\u88c5\u5907")) {
               EquipScreen equipScreen;
               (equipScreen = new EquipScreen(169)).setListener((ActionHandler)equipScreen);
               equipScreen.show();
               return;
            }

            if(label.equals("\u4fee\u7406\u6240\u6709\u88c5\u5907")) {
               int cost;
               // A confirmation is shown only when there is something to pay for; a zero cost
               // shows a message instead.
               if((cost = GameState.world.player.sumPower()) > 0) {
                  String text = "\u4fee\u7406\u6240\u6709\u88c5\u5907\u9700\u8981\u94dc\u677f" + cost + "\u4e2a, \u786e\u5b9a\u8981\u4fee\u7406\u5417?";
                  String[] options = new String[]{"\u786e\u5b9a", "\u8fd4\u56de"};
                  Container confirm;
                  (confirm = new ChoiceDialog(170, text, options, true)).setListener(this);
                  confirm.show();
                  return;
               }

               instance.showMessage("\u5f53\u524d\u6ca1\u6709\u88c5\u5907\u9700\u8981\u4fee\u7406\uff01");
            } else if(label.equals("\u4fee\u7406\u5ba0\u7269\u88c5\u5907")) {
               ChoiceDialog petDialog;
               if((petDialog = GameState.world.createPetDialog()) == null) {
                  this.showMessage("\u4f60\u5f53\u524d\u6ca1\u6709\u5ba0\u7269\uff01");
                  return;
               }

               // The shared pet dialog is given type 189, so its selection comes back to the pet
               // repair case below.
               petDialog.type = 189;
               petDialog.setListener(this);
               petDialog.show();
            }

            return;
         }

         return;
      }
      case 189: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.close();
         String label = dialog.getSelectedLabel();
         Object selected = dialog.getSelectedData();
         if(label != null && !label.equals("\u8fd4\u56de") && selected != null) {
            short itemId = ((Short)selected).shortValue();
            // The item in this slot is assumed to be a pet item; the cast fails otherwise.
            PetItem petItem = (PetItem)GameState.world.player.getGameItem(itemId);
            PetInfo pet = petItem.pet;
            int cost;
            // A cost of 0 means the pet has nothing to repair.
            if((cost = pet.getRepairCost()) == 0) {
               this.showMessage("\u8be5\u5ba0\u7269\u5f53\u524d\u8eab\u4e0a\u6ca1\u6709\u88c5\u5907,\u6216\u8005\u88c5\u5907\u4e0d\u7528\u4fee\u7406.");
               return;
            }

            if(cost > GameState.world.player.getCoinCopper()) {
               this.showMessage("\u94dc\u677f\u4e0d\u591f\u3002\u9700\u8981\u94dc\u677f" + cost + "\u4e2a, \u4f60\u5f53\u524d\u53ea\u6709\u94dc\u677f" + GameState.world.player.getCoinCopper() + "\u4e2a.");
               return;
            }

            Packet packet = Packet.createShortValue(itemId);
            instance.pushScreen(true, packet);
            return;
         }

         return;
      }
      case 193:
         this.handleExitChoice((ConfirmDialog)container, event);
         return;
      case 196:
         this.onCancelCutChoice((ChoiceDialog)container);
         return;
      case 200:
         return;
      case 206: {
         ChoiceDialog dialog;
         (dialog = (ChoiceDialog)container).close();
         String label = dialog.getSelectedLabel();
         Object selected = dialog.getSelectedData();
         if(label != null && selected != null && !label.equals("\u8fd4\u56de")) {
            Packet packet = Packet.encodeIntShortInt(-1, ((Short)selected).shortValue(), 0);
            if(dialog.linkedComponent != null && dialog.linkedComponent instanceof ActionListener) {
               GameState.setCallback(packet, (ActionListener)dialog.linkedComponent);
            }

            instance.pushScreen(true, packet);
            return;
         }

         return;
      }
      case 214:
         this.showPasswordPrompt(event);
         return;
      case 224:
         this.useSelectedItem((ChoiceDialog)container);
         return;
      default:
         // Unknown container types are closed so they do not stay on screen unhandled.
         container.close();
      }
   }
}
