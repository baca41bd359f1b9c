package game.main;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import unnamed.ActionHandler;
import unnamed.Actor;
import unnamed.Animation;
import unnamed.ChoiceDialog;
import unnamed.Container;
import unnamed.GameState;
import unnamed.GuildRecord;
import unnamed.Item2;
import unnamed.Item3;
import unnamed.ItemSlot;
import unnamed.MessageBox;
import unnamed.Npc;
import unnamed.Pet;
import unnamed.Player;
import unnamed.PlayerUnit;
import unnamed.RichText;
import unnamed.TileMap;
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
   private static int backColor = 0;
   private static int frame2 = 0;
   private static int hintX = 0;
   private static int drawY = 0;
   private static byte dirY = -1;
   private int headerOffset = 0;
   private int bottomY = 0;
   public static Animation dialogManager;
   public TitleScreen activeView = null;
   public static int actionCount;
   private static int level;
   private int cursor = 0;

   private void onCancelCutChoice(ChoiceDialog dialog) {
      String choice;
      // refresh() holds the PlayerUnit that the challenge was sent to; its code is what goes in
      // the cancel packet.
      if ((choice = dialog.prevSelectableIndex()) != null && choice.equals("取消切磋")) {
         dialog.removeFromStack();
         PlayerUnit unit = (PlayerUnit)dialog.refresh();
         this.pushScreen(true, Packet.encodeInt(unit.code));
      }
   }

   private void handleExitChoice(MessageBox box, int key) {
      // During the guide the box stays open for every other key, so the guide cannot be left
      // halfway.
      if (GameState.session.player.isGuiding()) {
         // while the guide runs, only key 8 closes the box
         if (key == 8) {
            box.removeFromStack();
            // Clearing the guide flag before showCategoryMenu lets the menu open as the next step.
            TileMap.guiding = false;
            showCategoryMenu();
         }
      } else {
         box.removeFromStack();
      }
   }

   private void onReturnChoice(ChoiceDialog dialog) {
      dialog.removeFromStack();
      String choice;
      if ((choice = dialog.prevSelectableIndex()) != null && !choice.equals("返回")) {
         this.pushScreen(true, Packet.encodeInt(GameState.session.player.roleId));
      }
   }

   private void onBackChoice(ChoiceDialog dialog) {
      dialog.removeFromStack();
      String choice;
      if ((choice = dialog.prevSelectableIndex()) != null && !choice.equals("返回")) {
         this.pushScreen(false, Packet.newEmptyPacket130());
      }
   }

   private void onAcceptChoice(ChoiceDialog dialog) {
      dialog.removeFromStack();
      String choice = dialog.prevSelectableIndex();
      boolean accept = true;
      if (choice == null || choice.equals("拒绝")) {
         accept = false;
      }

      // refresh() holds the quest id as an Integer; a null or "拒绝" choice still sends a packet,
      // with the byte 0 instead of 1.
      int questId = ((Integer)dialog.refresh()).intValue();
      this.pushScreen(true, Packet.encodeIntWithByte(questId, (byte)(accept ? 1 : 0)));
   }

   private void onConfirmChoice(ChoiceDialog dialog) {
      dialog.removeFromStack();
      String choice;
      if ((choice = dialog.prevSelectableIndex()) != null && !choice.equals("取消")) {
         if (choice.equals("确定")) {
            Object[] args = (Object[])dialog.refresh();
            // args is {Npc, Short slot}, as built in the pet choice data; the packet sends the
            // slot and the npc code.
            Actor target = (Npc)args[0];
            this.pushScreen(false, Packet.buildByteShortBytePacket((byte)0, ((Short)args[1]).shortValue(), (byte)target.code));
         }
      }
   }

   private void onCureFatigueChoice(ChoiceDialog dialog) {
      dialog.removeFromStack();
      Short[] minionSlots = GameState.session.player.getMinionSlots();
      Vector minionNames = GameState.session.player.getMinionNames();
      if (minionSlots != null && minionNames != null) {
         Object target = dialog.refresh();
         String choice;
         if ((choice = dialog.prevSelectableIndex()) != null && !choice.equals("返回")) {
            String message2;
            // Both the fatigue total and the price come from sumMinionsValue, so the price shown
            // is the fatigue total.
            if (choice.equals("消除所有宠物疲劳度")) {
               if (GameState.session.player.countMinions() == 0) {
                  message2 = "你的身上没有宠物！";
                  this.showMessage2(message2, (byte)0);
                  return;
               }

               int fatigue;
               if ((fatigue = GameState.session.player.sumMinionsValue()) == 0) {
                  message2 = "所有宠物的疲劳度为0，不需要消除！";
                  this.showMessage2(message2, (byte)0);
                  return;
               }

               RichText cost = new RichText("消除所有宠物疲劳度需花费");
               cost.appendAll(GameState.currencyMark);
               cost.appendMarkup(new StringBuffer().append("").append(GameState.session.player.sumMinionsValue()).toString());
               cost.appendMarkup("，是否消除？");
               String[] options = new String[]{"确定", "取消"};
               // The second entry is null so the "取消" choice carries no payload.
               Object[] data = new Object[]{target, null};
               Container menu = new ChoiceDialog(174, cost, options, data, true);
               menu.setListener(this);
               menu.closeAndUnstack();
            } else if (choice.equals("选择宠物消除疲劳度")) {
               if (GameState.session.player.countMinions() == 0) {
                  message2 = "你的身上没有宠物！";
                  this.showMessage2(message2, (byte)0);
                  return;
               }

               String[] options = new String[minionNames.size() + 1];
               Object[] data = new Object[options.length];

               // Loops over minionSlots but sizes options from minionNames, so the two lists must
               // match in length or this overruns.
               for (int i = 0; i < minionSlots.length; ++i) {
                  options[i] = (String)minionNames.elementAt(i);
                  data[i] = new Object[]{target, minionSlots[i]};
               }

               options[options.length - 1] = "返回";
               data[options.length - 1] = null;
               Container menu = new ChoiceDialog(158, options, data, true);
               menu.setListener(this);
               menu.closeAndUnstack();
            }
         }
      } else {
         String message = "你的身上没有宠物！";
         instance.showMessage2(message, (byte)0);
      }
   }

   private void tryUseItem(short slot, UiComponent button) {
      Item3 item;
      if ((item = GameState.session.player.getItemData(slot)) != null) {
         if (item.isGem()) {
            UsableItem usable = (UsableItem)item;
            String message;
            if (!GameState.session.player.canUseOn(usable)) {
               return;
            }

            // types 65/67 and 66/68 exclude each other
            Pet player = GameState.session.player;
            boolean hasConflict = false;
            byte type = usable.info.type;
            Pet target = player;
            if (type == 65) {
               if (target.buffCache.get(new Byte((byte)67)) != null) {
                  hasConflict = true;
               }
            } else if (type == 67) {
               if (target.buffCache.get(new Byte((byte)65)) != null) {
                  hasConflict = true;
               }
            } else if (type == 66) {
               if (target.buffCache.get(new Byte((byte)68)) != null) {
                  hasConflict = true;
               }
            } else if (type == 68 && target.buffCache.get(new Byte((byte)66)) != null) {
               hasConflict = true;
            }

            // A conflict for type 65 or 67 is reported as the blood slot, any other conflicting
            // type as the qi slot.
            if (hasConflict) {
               if (usable.info.type != 65 && usable.info.type != 67) {
                  message = "与身上气海冲突，不能使用！";
                  this.showMessage2(message, (byte)0);
                  return;
               }

               message = "与身上血海冲突，不能使用！";
               this.showMessage2(message, (byte)0);
               return;
            }

            // A duplicate effect asks first; the slot goes into the dialog data so the confirm
            // handler can send the use request later.
            if (GameState.session.player.hasUsableItem(usable)) {
               message = "身上已有相同效果，是否仍要使用该药品？ ";
               String[] options = new String[]{"确定", "返回"};
               Object[] data = new Object[]{new Short(slot), null};
               Container dialog = new ChoiceDialog(206, message, options, data, true);
               dialog.linkedComponent = button;
               dialog.setListener(this);
               dialog.closeAndUnstack();
               return;
            }

            // The same request shape (-1, slot, 0) is used for every direct use in this class.
            Packet packet = Packet.encodeIntShortInt(-1, slot, 0);
            // The instanceof test already rejects null, so the button check is only for clarity.
            if (button != null && button instanceof ActionListener) {
               GameState.attachListener(packet, (ActionListener)button);
            }

            instance.pushScreen(true, packet);
         }

      }
   }

   public final void useItem(short slot, byte count, UiComponent button) {
      ItemSlot slotData;
      if ((slotData = GameState.session.player.getItem(slot)) != null && slotData.item != null) {
         if (Player.isAllowed()) {
            instance.showMessage2("新手岛不能丢弃物品！", (byte)0);
         } else {
            String title = null;
            String[] options = new String[]{"确定", "取消"};
            Object[] data = new Object[2];
            // Only the three listed level/count pairs set a title; any other pair, such as level 1
            // with a count above 1, opens the dialog with a null title and data.
            if (slotData.level == 1 && count == 1) {
               title = "是否确认丢弃?";
               data[0] = new int[]{slot, count};
               data[1] = null;
            } else if (slotData.level > 1 && count == 1) {
               title = "是否确认丢弃1个?";
               data[0] = new int[]{slot, 1};
               data[1] = null;
            } else if (slotData.level > 1 && count > 1) {
               title = "是否确认丢弃全部?";
               // Discarding all sends the stack size from slotData.level, not the count that was
               // passed in.
               data[0] = new int[]{slot, slotData.level};
               data[1] = null;
            }

            Container dialog = new ChoiceDialog(61, title, options, data, true);
            dialog.linkedComponent = button;
            dialog.setListener(this);
            dialog.closeAndUnstack();
         }
      }
   }

   public final void useItem(short slot, UiComponent button) {
      ItemSlot slotData;
      if ((slotData = GameState.session.player.getItem(slot)) != null && slotData.item != null) {
         Packet packet;
         if (slotData.item.isGem()) {
            UsableItem usable;
            // Battle-only items are refused here; items usable anytime, or not usable in battle,
            // go on to target selection.
            if (!(usable = (UsableItem)slotData.item).isAnytimeUsable() && usable.isBattleUsable()) {
               this.showMessage2("该药品只可以在战斗中使用！", (byte)0);
            } else {
               this.useItemOnPet(slotData, slot, button);
            }
         } else if (slotData.item.kind == 11) {
            if (GameState.session.player.hasAllIngredients(slotData.item)) {
               packet = Packet.encodeIntShortInt(-1, slot, 0);
               if (button != null && button instanceof ActionListener) {
                  GameState.attachListener(packet, (ActionListener)button);
               }

               instance.pushScreen(false, packet);
            } else {
               instance.showMessage2("未满足合成卷轴的使用条件！", (byte)0);
            }
         } else if (slotData.item.kind == 9) {
            boolean proceed = true;
            Item2 item2;
            switch((item2 = (Item2)slotData.item).itemKind) {
            case 2:
               // tier is the required level for a gift pack; equal to the player level is enough.
               if (slotData.item.tier <= GameState.session.player.level) {
                  proceed = true;
               } else {
                  proceed = false;
                  String message2 = new StringBuffer().append("人物等级还未达到礼包使用等级#ff0000").append(slotData.item.tier).append("#").append("级").append("！").toString();
                  this.showMessage2(message2, (byte)0);
               }
               break;
            case 3:
               // itemKind is already 3 in this case, so only the free slot test matters.
               if (item2.itemKind == 3 && !GameState.session.player.hasFreeMinionSlot()) {
                  proceed = false;
                  instance.showMessage2("宠物栏已满！暂不能孵化新的宠物！", (byte)0);
               }
               break;
            // Kind 4 hands off to pet selection and returns, so no packet is sent here.
            case 4:
               showPetMenu(false, slot, button);
               return;
            // Unknown kinds send the use request without attaching the button listener.
            default:
               packet = Packet.encodeIntShortInt(-1, slot, 0);
               instance.pushScreen(true, packet);
               return;
            }

            if (proceed) {
               packet = Packet.encodeIntShortInt(-1, slot, 0);
               if (button != null && button instanceof ActionListener) {
                  GameState.attachListener(packet, (ActionListener)button);
               }

               instance.pushScreen(true, packet);
            }
         } else {
            packet = Packet.encodeIntShortInt(-1, slot, 0);
            instance.pushScreen(true, packet);
         }
      }
   }

   private void showPetMenu(boolean useSelf, short slotIndex, UiComponent button) {
      Short[] minions = GameState.session.player.getMinionSlots();
      Vector minionNames = GameState.session.player.getMinionNames();
      if (minions != null && minionNames != null) {
         // One label per minion, one for "返回" at the end, plus "本人" at index 0 when useSelf is
         // set; e.g. 2 minions with useSelf gives 4 labels.
         String[] labels = new String[minionNames.size() + 1 + (useSelf ? 1 : 0)];
         Object[] data = new Object[labels.length];
         int offset = 0;
         if (useSelf) {
            labels[0] = "本人";
            // -1 in place of a minion slot marks the player as the target.
            data[0] = new short[]{-1, slotIndex};
            offset = 1;
         }

         // Indexing assumes minions and minionNames have the same length; a longer slot array
         // would overrun labels or the names vector.
         for (int i = 0; i < minions.length; ++i) {
            labels[i + offset] = (String)minionNames.elementAt(i);
            data[i + offset] = new short[]{minions[i], slotIndex};
         }

         labels[labels.length - 1] = "返回";
         data[labels.length - 1] = null;
         Container dialog = new ChoiceDialog(153, labels, data, true);
         dialog.linkedComponent = button;
         dialog.setListener(this);
         dialog.closeAndUnstack();
      } else {
         instance.showMessage2("你的身上没有宠物！", (byte)0);
      }
   }

   private void useItemOnPet(ItemSlot slot, short slotIndex, UiComponent button) {
      if (slot != null && slot.item != null && slot.item.isGem()) {
         UsableItem usable = (UsableItem)slot.item;
         // flag 8: usable on pets, flag 16: usable on the player too
         if ((usable.usageFlags & 8) != 0 && (usable.usageFlags & 16) != 0) {
            if (GameState.session.player.countMinions() != 0) {
               this.showPetMenu(true, slotIndex, button);
               return;
            }
         } else if ((usable.usageFlags & 8) != 0) {
            this.showPetMenu(false, slotIndex, button);
            return;
         }

         this.tryUseItem(slotIndex, button);
      }
   }

   private void onCreatePetChoice(ChoiceDialog dialog) {
      dialog.removeFromStack();
      Npc npc = (Npc)dialog.refresh();
      String label;
      if ((label = dialog.prevSelectableIndex()) != null && !label.equals("返回")) {
         if (label.equals("建造")) {
            GuildRecord party;
            Vector available;
            if ((party = GameState.session.player.party) == null) {
               available = null;
            } else {
               // collect the types from 3 on that are not built yet; type 7 is never offered
               byte[] counts = new byte[GuildRecord.typeNames.length];
               counts[7] = 1;

               for (int i = 0; i < party.keys.length; ++i) {
                  counts[party.keys[i]] = 1;
               }

               Vector check = new Vector();

               for (byte j = 3; j < GuildRecord.typeNames.length; ++j) {
                  if (counts[j] == 0) {
                     check.addElement(new Byte(j));
                  }
               }

               available = check;
            }

            // When the player has no party, available stays null and this line throws; only the
            // party branch fills it.
            String[] options = new String[available.size() + 1];
            Object[] data = new Object[options.length];

            for (int i = 0; i < options.length - 1; ++i) {
               Byte typeIndex = (Byte)available.elementAt(i);
               data[i] = new Object[]{npc, typeIndex};
               byte type = typeIndex.byteValue();
               options[i] = GuildRecord.typeNames[type];
            }

            options[options.length - 1] = "返回";
            data[options.length - 1] = null;
            Container menu = new ChoiceDialog(150, options, data, true);
            menu.setListener(this);
            menu.closeAndUnstack();
         }
      }
   }

   private void showDisbandConfirm() {
      String message = "确认解散帮派？";
      String[] options = new String[]{"确定", "返回"};
      Container dialog = new ChoiceDialog(186, message, options, null, true);
      dialog.setListener(this);
      dialog.closeAndUnstack();
   }
}
