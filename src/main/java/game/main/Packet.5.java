/*
 * Builds outgoing messages as byte payloads tagged with a short type code, and turns incoming
 * payloads into changes to the shared session: the player, the player's pets, friend and enemy
 * lists, shops, skill menus and dialogs. Builders write fields with DataOutputStream in a fixed
 * order and return null if writing fails. Apply methods read the same kind of layout back with
 * DataInputStream in exactly the written order, so moving one read or write shifts every later
 * field. Each apply method first sets state to 1, then changes GameState.session.player or a
 * minion found by id, where a non-positive id means the player. Results a caller needs afterwards
 * are left in attachment or resultCode.
 */
package game.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import unnamed.ButtonText;
import unnamed.ChatMessage;
import unnamed.ChoiceDialog;
import unnamed.DrawUtil;
import unnamed.Equipment;
import unnamed.GameState;
import unnamed.Item3;
import unnamed.ItemSlot;
import unnamed.MovableActor;
import unnamed.Npc;
import unnamed.Pet;
import unnamed.Pet2;
import unnamed.Player;
import unnamed.PlayerUnit;
import unnamed.QuestInfo;
import unnamed.ShopScreen;
import unnamed.Skill;
import unnamed.SkillEffect;
import unnamed.SkillScreen;
import unnamed.SpriteSet;

public final class Packet {
   /**
    * Stays -1 unless a builder or caller sets it; builders copy their byte target here, and
    * applyEntityUpdate uses it to look up the unit to change.
    */
   public int targetId = -1;
   public int slot = -1;
   /**
    * Encoded message body; every apply method reads it from offset 0, and builders replace it with
    * the finished buffer.
    */
   public byte[] payload = null;
   /**
    * Decoded result for the caller: a two-element Object array from applyTradeOffer, or a detached
    * Player from applyCharacterData; stays as it was if decoding fails first.
    */
   public Object attachment = null;
   private int tag = 0;
   private Packet[] children = null;
   /**
    * 0 after construction; every apply method sets it to 1 before doing anything else, so a packet
    * counts as handled even when it returns early.
    */
   private byte state = 0;
   private int loadStage = 0;
   /**
    * Set to 127 when applyPlayerStats, applyFriendList or applyBlacklistEntry catch an exception;
    * no shown code resets it.
    */
   public int resultCode = 0;
   private MovableActor owner = null;
   /**
    * Two thirds of the screen width by shift and integer division, e.g. width 240 gives 480 / 3 =
    * 160, and width 100 gives 200 / 3 = 66.
    */
   public static final int BUFFER_SIZE = (MainCanvas.screenWidth << 1) / 3;
   /**
    * Four unit sizes by shift, e.g. UNIT_SIZE 16 gives 64.
    */
   public static final int BUFFER_SIZE2 = DrawUtil.UNIT_SIZE << 2;

    /**
     * Layout: 8-byte time, target byte, slot byte, four flag bytes, two shorts, the text as
     * writeUTF (2-byte length then modified UTF-8), then an item count byte and each item's
     * serializeWithId bytes. writeUTF throws on null text, and on text longer than 65535 encoded
     * bytes it throws an IOException that makes this return null.
     */
    private static Packet buildExtended(byte targetId, byte slot, String text,
            byte flagA, byte flagB, byte flagC, byte flagD,
            short valueA, short valueB, long time, Packet[] items) {
      Packet packet = new Packet((short)33);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      try {
         out.writeLong(time);
         out.writeByte(targetId);
         out.writeByte(slot);
         out.writeByte(flagA);
         out.writeByte(flagB);
         out.writeByte(flagC);
         out.writeByte(flagD);
         out.writeShort(valueA);
         out.writeShort(valueB);
         out.writeUTF(text);
         // A null array is encoded like an empty one, a count of 0 with no item bytes after it.
         if (items == null) {
            out.writeByte(0);
         } else {
            out.writeByte(items.length);
            for (int i = 0; i < items.length; i++) {
               out.write(items[i].serializeWithId());
            }
         }

         // The target and slot are also kept on the packet itself, not just in the payload, so
         // callers can read them without decoding.
         packet.slot = slot;
         packet.targetId = targetId;
         packet.payload = buffer.toByteArray();
         return packet;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         // Runs after the return value is computed; the payload was already copied by toByteArray,
         // so closing both streams here loses nothing.
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Same head as buildExtended but shorter: 8-byte time, target, slot, then a constant -1 byte
    * (0xFF), then the item count and items; 11 bytes for a null item list.
    */
   public static Packet buildWithItems(byte targetId, byte slot, byte flagA, long time, Packet[] items) {
      Packet packet = new Packet((short)34);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      try {
         out.writeLong(time);
         out.writeByte(targetId);
         out.writeByte(slot);
         out.writeByte(-1);
         if (items == null) {
            out.writeByte(0);
         } else {
            out.writeByte(items.length);
            for (int i = 0; i < items.length; i++) {
               out.write(items[i].serializeWithId());
            }
         }

         packet.targetId = targetId;
         packet.slot = slot;
         packet.payload = buffer.toByteArray();
         return packet;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Seven bytes in all: two flag bytes, the count as a 4-byte big-endian int, then the last flag,
    * e.g. count 1000 puts 00 00 03 E8 in bytes 2 to 5.
    */
   public static Packet buildWithCount(byte flagA, byte flagB, int count, byte flagC) {
      Packet packet = new Packet((short)35);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      try {
         out.writeByte(flagA);
         out.writeByte(flagB);
         out.writeInt(count);
         out.writeByte(flagC);
         packet.payload = buffer.toByteArray();
         return packet;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Reads an int starting at byte 1 and passes it with byte 0 to the active pursuit; the handled
    * state is set before the null check, so it is marked even when no pursuit is active.
    */
   private void notifyLocal() {
      this.state = 1;
      if (MainCanvas.activePursuit == null) {
         return;
      }
      int val = DrawUtil.readIntAt(this.payload, 1);
      MainCanvas.activePursuit.handlePursuitEvent(val, this.payload[0], 0);
   }

   /**
    * Duration goes from milliseconds to whole seconds with truncation, e.g. 2500 becomes 2; the
    * short cast wraps values above 32767 seconds, and interval is cut to one byte.
    */
   public static Packet fromRecord(Pet pet, SkillEffect effect, byte flag) {
      return buildLayout(
         pet.petIndex,
         effect.type,
         flag,
         (short)(effect.duration / 1000),
         (short)effect.maxUses,
         effect.value,
         (byte)effect.interval,
         pet.maxHealth,
         pet.maxEnergy,
         pet.tickInterval
      );
   }

    /**
     * Twenty bytes in all: three flag bytes, three shorts, one byte, two 4-byte ints, one short; a
     * reader must take them in this order.
     */
    private static Packet buildLayout(byte flagA, byte flagB, byte flagC,
            short valueA, short valueB, short valueC, byte flagD, int countA,
            int countB, short valueD) {
      Packet packet = new Packet((short)47);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeByte(flagA);
         out.writeByte(flagB);
         out.writeByte(flagC);
         out.writeShort(valueA);
         out.writeShort(valueB);
         out.writeShort(valueC);
         out.writeByte(flagD);
         out.writeInt(countA);
         out.writeInt(countB);
         out.writeShort(valueD);
         packet.payload = buffer.toByteArray();
         return packet;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Adds or removes one buff on the player or a pet. Layout is 14 bytes: int unit id, byte kind,
    * byte action, int seconds, short max uses, short type code.
    */
   private void applyItemChange() {
      this.state = 1;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         int petId = in.readInt();
         byte kind = in.readByte();
         byte action = in.readByte();
         int amount = in.readInt();
         short maxUses = in.readShort();
         short typeCode = in.readShort();
         SkillEffect effect = new SkillEffect(kind, typeCode);
         // The payload carries whole seconds and the effect keeps milliseconds, e.g. 30 becomes
         // 30000.
         effect.duration = amount * 1000;
         effect.maxUses = maxUses;
         // a non-positive id addresses the player, otherwise one of the player's pets
         if (petId <= 0) {
            // Action 0 adds the built effect, 1 removes any buff of this kind; any other value
            // changes nothing but still refreshes.
            if (action == 0) {
               GameState.session.player.addBuff(effect);
            } else if (action == 1) {
               GameState.session.player.removeBuff(kind);
            }

            // Refreshes after either action, and the return keeps the pet branch from running for
            // the player.
            GameState.session.player.refreshState();
            return;
         }

         // An id matching no pet is ignored and nothing is refreshed.
         Pet pet = GameState.session.player.findMinion(petId);
         if (pet != null) {
            if (action == 0) {
               pet.addBuffSlot(effect);
            } else if (action == 1) {
               pet.removeBuff(kind);
            }

            ItemSlot.refreshStats(pet);
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Decodes a shop listing and opens it at once. Layout: short shop id, byte shop kind, byte item
    * count, then per item three price ints, an int count, a skipped short and an item record.
    */
   private void applyFormation() {
      this.state = 1;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         short shopId = in.readShort();
         byte shopKind = in.readByte();
         // The count is one byte, so one listing holds at most 127 entries.
         int itemCount = in.readByte();
         ItemSlot[] items = new ItemSlot[itemCount];

         for (int i = 0; i < itemCount; i++) {
            int gold = in.readInt();
            int silver = in.readInt();
            int copper = in.readInt();
            int count = in.readInt();
            // This short is not used, but it must still be read so the item record that follows
            // starts at the right byte.
            in.readShort();
            Item3 item = Item3.readFrom(in);
            // The prices and count were read before the item record and overwrite whatever
            // readFrom set on the item.
            item.gold = gold;
            item.silver = silver;
            item.copper = copper;
            item.count = count;
            items[i] = new ItemSlot(item, (byte)1);
         }

         ShopScreen shop = new ShopScreen(shopKind, shopId, items);
         shop.open();
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Sets the player's three coin amounts and level, then applies a stage and active slot to the
    * player or to one pet.
    */
   private void applyTeamUpdate() {
      this.state = 1;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         GameState.session.player.setCoinGold(in.readInt());
         GameState.session.player.setCoinSilver(in.readInt());
         GameState.session.player.setCoinCopper(in.readInt());
         GameState.session.player.setLevel(in.readInt());
         int petId = in.readInt();
         int stage = in.readInt();
         short itemId = in.readShort();
         // Stage and slot go to the player when the id is non-positive; an unknown pet id drops
         // them, though coins and level were already set above.
         if (petId <= 0) {
            GameState.session.player.currentStage = stage;
            GameState.session.player.setActiveSlot(itemId);
            // Stats are refreshed after setActiveSlot so they use the new slot, and refreshView
            // runs last after all changes.
            ItemSlot.refreshStats(GameState.session.player);
            GameState.session.player.syncEntry(1, itemId);
            GameState.session.player.fillEmptySlot();
            GameState.refreshView();
         } else {
            Pet2 pet = GameState.session.player.findMinion(petId);
            if (pet != null) {
               pet.evolveStage = stage;
               pet.setActiveSlot(itemId);
               ItemSlot.refreshStats(pet);
               pet.syncEntry(1, itemId);
               pet.fillEmptySlot();
               GameState.refreshView();
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Reads a short pet id, a slot byte, a count byte and that many lite skill records, then shows
    * them as a skill menu.
    */
   private void applyCommandList() {
      this.state = 1;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         short petId = in.readShort();
         byte slotIndex = in.readByte();
         Vector skills = new Vector();
         int itemCount = in.readByte();

         for (int i = 0; i < itemCount; i++) {
            Skill skill = Skill.readSkillLite(in);
            skills.addElement(skill);
         }

         // The selection is stored in SkillScreen's static fields before the menu opens, so the
         // screen can read it while shown; e.g. id 10500 picks menu 5 below, 9999 keeps 3.
         SkillScreen.selectedPetId = petId;
         SkillScreen.selectedSlot = slotIndex;
         // ids from 10000 to 10999 open the alternate skill menu
         int menuType = 3;
         if (petId >= 10000 && petId < 11000) {
            menuType = 5;
         }

         MainCanvas.instance.showSkills((byte)menuType, skills);
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Looks up an NPC, applies coins, level, stage, slot and a rewarded skill to the player or a
    * pet, and leaves both decoded skills in attachment.
    */
   private void applyTradeOffer() {
      this.state = 1;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         short npcId = in.readShort();
         byte npcKind = in.readByte();
         Npc npc = GameState.findNpc(npcId);
         // The NPC is tried by id, then by kind; if neither exists the method returns before
         // reading further, so the player stays unchanged and attachment is not set. The NPC is
         // not used after this check.
         if (npc == null) {
            npc = GameState.findNpcByKind(npcKind);
            if (npc == null) {
               return;
            }
         }

         Player player = GameState.session.player;
         player.setCoinGold(in.readInt());
         player.setCoinSilver(in.readInt());
         player.setCoinCopper(in.readInt());
         player.setLevel(in.readInt());
         int petId = in.readInt();
         int stage = in.readInt();
         short itemId = in.readShort();
         // Each skill record has a short in front of it; the value is only tested for being above
         // zero and does not limit how much the skill reader consumes.
         short len = in.readShort();
         Skill reward = null;
         if (len > 0) {
            reward = Skill.readSkill(in);
         }

         len = in.readShort();
         Skill special = null;
         if (len > 0) {
            special = Skill.readSkillLite(in);
         }

         if (petId <= 0) {
            player.currentStage = stage;
            player.setActiveSlot(itemId);
            player.addSkill(reward);
            ItemSlot.refreshStats(player);
            // Trigger type 3 binds the skill to the item slot and redraws; type 1 becomes the
            // active skill only if none is set yet (activeItemId 0).
            if (reward.triggerType == 3) {
               player.applySkillBinding(1, itemId, reward.skillId);
               GameState.refreshView();
            } else if (reward.triggerType == 1 && player.activeItemId == 0) {
               player.activeItemId = reward.skillId;
            }
         } else {
            Pet2 pet = player.findMinion(petId);
            if (pet != null) {
               pet.evolveStage = stage;
               pet.setActiveSlot(itemId);
               pet.addSkill(reward);
               ItemSlot.refreshStats(pet);
               if (reward.triggerType == 3) {
                  pet.applySkillBinding(1, itemId, reward.skillId);
                  GameState.refreshView();
               } else if (reward.triggerType == 1 && pet.activeItemId == 0) {
                  pet.activeItemId = reward.skillId;
               }
            }
         }

         // Set whether the skills went to the player, to a pet or to nobody; either element is
         // null when its marker was not above zero.
         this.attachment = new Object[]{reward, special};
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Reads a type byte and an int id, builds display text from an item record (type 1) or a quest
    * record (type 3), caches it and shows it in a one-button dialog.
    */
   private void applyDialog() {
      this.state = 1;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         byte type = in.readByte();
         int id = in.readInt();
         ButtonText text;
         switch (type) {
            case 1:
               Item3 item = Item3.readFrom(in);
               text = item.getDetailPanel();
               break;
            case 3:
               QuestInfo quest = QuestInfo.read(in);
               text = quest.buildBriefing();
               break;
            // Any other type returns before anything is cached or shown.
            default:
               return;
         }

         // The text is cached under the id before the dialog opens, so later lookups by that id
         // find it.
         ChatMessage.cache.put(new Integer(id), text);
         ChoiceDialog dialog = new ChoiceDialog(20, text, new String[]{"\u786e\u5b9a"}, true);
         MainCanvas.instance.onConfirmChoice(dialog);
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   private void applyStatChange() {
      this.state = 1;
      // payload: int unit id, byte stat kind, int delta
      int petId = DrawUtil.readIntAt(this.payload, 0);
      byte kind = this.payload[4];
      int delta = DrawUtil.readIntAt(this.payload, 5);
      // Kinds 1 to 3 change health, energy or a strength limit and show a label with the amount;
      // other kinds change nothing.
      if (petId <= 0) {
         switch (kind) {
            case 1:
               GameState.session.player.addHealth(delta);
               if (delta > 0) {
                  // Zero falls to the else branch, so a delta of 0 shows a minus sign with 0, and
                  // -15 shows a minus with 15.
                  MainCanvas.instance.showMessage(new StringBuffer().append("生命 + ").append(delta).toString());
               } else {
                  MainCanvas.instance.showMessage(new StringBuffer().append("生命 - ").append(0 - delta).toString());
               }
               break;
            case 2:
               GameState.session.player.addEnergy(delta);
               if (delta > 0) {
                  MainCanvas.instance.showMessage(new StringBuffer().append("内力 + ").append(delta).toString());
               } else {
                  MainCanvas.instance.showMessage(new StringBuffer().append("内力 - ").append(0 - delta).toString());
               }
               break;
            case 3:
               GameState.session.player.addStrengthLimit(delta);
               if (delta > 0) {
                  MainCanvas.instance.showMessage(new StringBuffer().append("修为 + ").append(delta).toString());
               } else {
                  MainCanvas.instance.showMessage(new StringBuffer().append("修为 - ").append(0 - delta).toString());
               }
         }
      } else {
         // An unknown pet id returns without a message.
         Pet pet = GameState.session.player.findMinion(petId);
         if (pet == null) {
            return;
         }

         switch (kind) {
            case 1:
               pet.addHealth(delta);
               if (delta > 0) {
                  MainCanvas.instance.showMessage(new StringBuffer().append("宠物生命 + ").append(delta).toString());
               } else {
                  MainCanvas.instance.showMessage(new StringBuffer().append("宠物生命 - ").append(0 - delta).toString());
               }
               break;
            case 2:
               pet.addEnergy(delta);
               if (delta > 0) {
                  MainCanvas.instance.showMessage(new StringBuffer().append("宠物内力 + ").append(delta).toString());
               } else {
                  MainCanvas.instance.showMessage(new StringBuffer().append("宠物内力 - ").append(0 - delta).toString());
               }
               break;
            case 3:
               pet.addStrengthLimit(delta);
               if (delta > 0) {
                  MainCanvas.instance.showMessage(new StringBuffer().append("宠物修为 + ").append(delta).toString());
               } else {
                  MainCanvas.instance.showMessage(new StringBuffer().append("宠物修为 - ").append(0 - delta).toString());
               }
         }
      }
   }

   /**
    * Reads eleven shorts, 22 bytes, into the player's point and attribute fields in this fixed
    * order, then refreshes.
    */
   private void applyPlayerStats() {
      this.state = 1;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         Player player = GameState.session.player;
         player.skillPoints2 = in.readShort();
         player.talentPoints = in.readShort();
         player.strengthBase = in.readShort();
         player.intellectBase = in.readShort();
         player.vitalityBase = in.readShort();
         player.agilityBase = in.readShort();
         player.strengthBonus = in.readShort();
         player.intellectBonus = in.readShort();
         player.vitalityBonus = in.readShort();
         player.agilityBonus = in.readShort();
         player.spiritBonus = in.readShort();
         player.refreshState();
      } catch (Exception e) {
         e.printStackTrace();
         this.resultCode = 127;
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Decodes another character into a new Player that is not added to the session; the caller
    * takes it from attachment.
    */
   private void applyCharacterData() {
      this.state = 1;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         Player player = new Player();
         player.code = in.readInt();
         player.label = in.readUTF();
         player.subtitle = in.readUTF();
         // Two bytes and an int are skipped only to keep later fields aligned.
         in.readByte();
         in.readByte();
         in.readInt();
         player.grade = in.readByte();
         // One length byte, then exactly that many appearance bytes, which readFully requires to
         // be present.
         int dnaLen = in.readByte();
         player.dnaData = new byte[dnaLen];
         in.readFully(player.dnaData);
         player.title = in.readUTF();
         player.groupId = in.readInt();
         player.note = in.readUTF();
         player.rank = in.readByte();
         player.iconType = in.readByte();
         // Kind and version are derived from the appearance bytes, so they must come after
         // readFully.
         player.kind = (byte)SpriteSet.getFlagBit(player.dnaData);
         player.version = (byte)SpriteSet.getVersionField(player.dnaData);
         byte itemCount = in.readByte();
         if (itemCount > 0) {
            // The 20-slot array is only made when items follow, and each item is stored at its
            // equipment category, so a later item of the same category replaces an earlier one.
            player.items3 = new ItemSlot[20];

            for (int i = 0; i < itemCount; i++) {
               in.readShort();
               // Every item record here must decode as Equipment; any failure is caught below and
               // attachment keeps its old value.
               Equipment equip = (Equipment)Item3.readFrom(in);
               ItemSlot slot = new ItemSlot(equip, (byte)1);
               int cat = equip.category;
               player.items3[cat] = slot;
            }
         }

         int skillCount = in.readByte();
         if (skillCount > 0) {
            for (int i = 0; i < skillCount; i++) {
               in.readShort();
               Skill skill = Skill.readSkillLite(in);
               player.addSkill(skill);
            }
         }

         this.attachment = player;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * List type 1 fills the friend list and type 2 the enemy list; both settings and entries go to
    * the matching list.
    */
   private void applyFriendList() {
      this.state = 1;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         byte listType = in.readByte();
         byte enabledFlag = in.readByte();
         byte sortOrder = in.readByte();
         int count = in.readByte();
         // An empty count shows a message and returns before the enabled and sort settings are
         // applied.
         if (count <= 0) {
            MainCanvas.instance.showMessage("你的名单中没有人！");
            return;
         }

         if (listType == 1) {
            GameState.session.player.friendList.enabled = enabledFlag;
            GameState.session.player.friendList.sortOrder = sortOrder;
         } else if (listType == 2) {
            GameState.session.player.enemyList.enabled = enabledFlag;
            GameState.session.player.enemyList.sortOrder = sortOrder;
         }

         for (int i = 0; i < count; i++) {
            PlayerUnit unit = new PlayerUnit();
            unit.code = in.readInt();
            unit.label = in.readUTF();
            // Friend entries carry appearance, grade, online state and two strings; enemy entries
            // carry only code and name and are marked with online state -1; for any other type the
            // entries are read and dropped.
            if (listType == 1) {
               int dnaLen = in.readByte();
               unit.dnaData = new byte[dnaLen];
               in.readFully(unit.dnaData);
               unit.grade = in.readByte();
               unit.onlineState = in.readByte();
               unit.title = in.readUTF();
               unit.subtitle = in.readUTF();
               GameState.session.player.addFriend(unit);
            } else if (listType == 2) {
               unit.onlineState = -1;
               GameState.session.player.addEnemy(unit);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         this.resultCode = 127;
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Reads an action byte and one player record; action 1 or 2 posts a system message both to chat
    * history and to the chat display, other actions post nothing.
    */
   private void applyBlacklistEntry() {
      this.state = 1;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         PlayerUnit unit = new PlayerUnit();
         byte action = in.readByte();
         unit.code = in.readInt();
         unit.label = in.readUTF();
         int dnaLen = in.readByte();
         unit.dnaData = new byte[dnaLen];
         in.readFully(unit.dnaData);
         unit.grade = in.readByte();
         if (action == 1) {
            ChatMessage msg = new ChatMessage((byte)7);
            msg.senderName = "系统";
            // The name sits between #ff0000 and # markers inside the message text.
            msg.text = new StringBuffer().append("成功增加#ff0000").append(unit.label).append("#为好友!").toString();
            GameState.addChatMessage(msg);
            GameState.showChat(msg.text);
         } else if (action == 2) {
            ChatMessage msg = new ChatMessage((byte)7);
            msg.senderName = "系统";
            msg.text = new StringBuffer().append("已把#ff0000").append(unit.label).append("#加入黑名单!").toString();
            GameState.addChatMessage(msg);
            GameState.showChat(msg.text);
         }
      } catch (Exception e) {
         e.printStackTrace();
         this.resultCode = 127;
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Changes how a unit already in the scene looks, found by targetId rather than by anything in
    * the payload.
    */
   private void applyEntityUpdate() {
      this.state = 1;
      PlayerUnit target = GameState.findPlayerUnit(this.targetId);
      if (target == null) {
         return;
      }

      // Byte 0 is the mode and byte 1 the length of the appearance bytes that follow; a length of
      // 0 leaves data null.
      byte mode = this.payload[0];
      byte dataLength = this.payload[1];
      byte[] data = null;
      if (dataLength > 0) {
         data = new byte[dataLength];
         System.arraycopy(this.payload, 2, data, 0, dataLength);
      }

      // Mode 1 always removes the current partner; a new partner with the given appearance is only
      // made when data was sent, so length 0 just removes it.
      if (mode == 1) {
         target.unlinkPartner();
         if (dataLength != 0) {
            target.partner = new Pet2();
            target.partner.dnaData = data;
            target.transferToPartner();
         }
      } else {
         // Any other mode replaces the unit's own appearance, rebuilds its model and clears its
         // slot and flag.
         target.dnaData = data;
         target.resetModel();
         target.setSlot(-1);
         target.setFlag(false);
         if (GameState.session.player.getCompanionCount() > 0) {
            // Companions with the same code get the same array object, so the party list shows the
            // change too.
            for (int i = 0; i < GameState.session.player.companions2.size(); i++) {
               PlayerUnit member = (PlayerUnit)GameState.session.player.companions2.elementAt(i);
               if (member.code == this.targetId) {
                  member.dnaData = data;
                  member.applyUpdate();
               }
            }
         }
      }
   }

   /**
    * A one-byte payload holding only the flag.
    */
   public static Packet singleByte(byte flag) {
      Packet packet = new Packet((short)69);
      packet.payload = new byte[]{flag};
      return packet;
   }

   /**
    * Five bytes: the kind, then a 4-byte big-endian int, e.g. kind 2 and value 256 give 02 00 00
    * 01 00.
    */
   public static Packet buildByteInt(byte kind, int value) {
      Packet packet = new Packet((short)25);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeByte(kind);
         out.writeInt(value);
         packet.payload = buffer.toByteArray();
         return packet;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly(out);
      }
   }
}
