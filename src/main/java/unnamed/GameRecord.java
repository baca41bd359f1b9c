/*
 * Decodes a game record from a DataInputStream in one of two layouts and draws it as one row of a
 * list. readSimple reads the short layout and leaves costs, rewards and requirements at their
 * defaults. readFull reads every field plus an indexed list of ItemSlot requirements, and sets
 * expanded to match. Both precompute displayText from the timestamp, so drawRow only draws: status
 * icons chosen by the state byte, the name in green and the time right-aligned in white. The
 * remaining methods query or change that state and the cost, reward and requirement values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameRecord implements RowRenderer {
   public int id;
   public int type;
   public String name;
   public int level;
   public String description;
   public String extra = "";
   public String iconName;
   private long timestamp;
   public short code;
   /**
    * Read from the stream; drawRow picks icons from it, and isBasic and getState report it.
    * markPurchased is the only shown way to change it after reading.
    */
   private byte state;
   public int goldCost;
   public int coinCost;
   public int itemCost;
   public int rewardA;
   public int rewardB;
   public int rewardC;
   public ItemSlot[] requirements = null;
   public short[] slots = new short[]{-1, -1, -1};
   public byte[] slotFlags = new byte[3];
   private String displayText = "";
   public boolean expanded = false;
   /**
    * Stays 0 until setSelectedIndex stores a value, which getRowWidth then reports as the row
    * width.
    */
   private int value = 0;

   /**
    * Field order must match the writer exactly: int id, int type, UTF name, UTF extra, long
    * timestamp, short code, one ignored byte, byte state.
    */
   public static GameRecord readSimple(DataInputStream input) throws IOException {
      GameRecord record = new GameRecord();
      record.expanded = false;
      record.id = input.readInt();
      record.type = input.readInt();
      record.name = input.readUTF();
      record.extra = input.readUTF();
      record.timestamp = input.readLong();
      record.code = input.readShort();
      // Read and discarded only to keep the following state byte aligned with the stream.
      input.readByte();
      record.state = input.readByte();
      record.displayText = DrawUtil.formatTime(record.timestamp, false);
      return record;
   }

   /**
    * Full layout. Unlike readSimple, the ignored byte sits after iconName and before the
    * timestamp, and state follows code directly.
    */
   public static GameRecord readFull(DataInputStream input) throws IOException {
      GameRecord record = new GameRecord();
      record.expanded = true;
      record.id = input.readInt();
      record.type = input.readInt();
      record.name = input.readUTF();
      record.level = input.readInt();
      record.description = input.readUTF();
      record.extra = input.readUTF();
      record.iconName = input.readUTF();
      input.readByte();
      record.timestamp = input.readLong();
      record.code = input.readShort();
      record.state = input.readByte();
      record.goldCost = input.readInt();
      record.coinCost = input.readInt();
      record.itemCost = input.readInt();
      record.rewardA = input.readInt();
      record.rewardB = input.readInt();
      record.rewardC = input.readInt();
      // The count is a signed byte, so zero or a negative count leaves requirements null and reads
      // no entries.
      byte slotCount = input.readByte();
      if(slotCount > 0) {
         record.requirements = new ItemSlot[slotCount];

         for(int i = 0; i < slotCount; ++i) {
            byte slotIndex = input.readByte();
            // Each entry starts with its target index, and only indexes in 0..slotCount-1 get an
            // ItemSlot. A repeated index overwrites the earlier one, and positions that no entry
            // names stay null. For example, count 3 with indexes 2, 0, 2 fills positions 0 and 2
            // and leaves 1 null.
            if(slotIndex >= 0 && slotIndex <= slotCount - 1) {
               record.requirements[slotIndex] = ItemSlot.read(input);
            }
         }
      }

      // Formatted once here, so drawing each frame does no time formatting.
      record.displayText = DrawUtil.formatTime(record.timestamp, false);
      return record;
   }
    @Override
   public final int getRowHeight() {
      return DrawUtil.fontHeight;
   }
    @Override
   public final int getRowWidth() {
      return this.value;
   }
    @Override
   public final void drawRow(Graphics g, int scrollX, int rowY, int scale, boolean selected) {
      // rowY becomes the row's vertical centre for the icons, which use anchor 6 (LEFT | VCENTER).
      // The strings later subtract the same half height to get back to the row top for TOP
      // anchoring. With fontHeight 12 and rowY 40, icons centre on 46 and both strings start at
      // 40.
      rowY += DrawUtil.fontHeight / 2;
      int xOffset = 2;
      // States 0 and 4 draw one icon, while 1, 5, 2 and 3 add the mark icon after it. Any other
      // value draws no icon and the name starts at x 2.
      switch(this.state) {
      case 0:
         g.drawImage(GameState.statusIcons[0], 2, rowY, 6);
         xOffset = 2 + GameState.statusIcons[0].getWidth();
         break;
      case 1:
      case 5:
         g.drawImage(GameState.statusIcons[0], 2, rowY, 6);
         xOffset = 2 + GameState.statusIcons[0].getWidth();
         g.drawImage(GameState.markIcons[0], xOffset, rowY, 6);
         xOffset += GameState.markIcons[0].getWidth();
         break;
      case 2:
      case 3:
         g.drawImage(GameState.statusIcons[1], 2, rowY, 6);
         xOffset = 2 + GameState.statusIcons[1].getWidth();
         g.drawImage(GameState.markIcons[0], xOffset, rowY, 6);
         xOffset += GameState.markIcons[0].getWidth();
         break;
      case 4:
         g.drawImage(GameState.statusIcons[1], 2, rowY, 6);
         xOffset = 2 + GameState.statusIcons[1].getWidth();
      }

      g.setColor(65280);
      g.drawString(this.name, xOffset, rowY - DrawUtil.fontHeight / 2, 20);
      g.setColor(16777215);
      // Anchor 24 is TOP | RIGHT, so the time ends at scrollX + scale.
      g.drawString(this.displayText, scrollX + scale, rowY - DrawUtil.fontHeight / 2, 24);
   }

   /**
    * The argument is ignored and state always becomes 4. drawRow then shows status icon 1 with no
    * mark, and isBasic reports false.
    */
   public final void markPurchased(byte purchased) {
      this.state = 4;
   }

   public final void setSelectedIndex(int index) {
      this.value = index;
   }

   /**
    * True when any present requirement has a positive level or any reward is positive. A null or
    * all-null requirements array falls through to the reward check.
    */
   public final boolean hasEffects() {
      if(this.requirements != null) {
         for(int i = 0; i < this.requirements.length; ++i) {
            if(this.requirements[i] != null && this.requirements[i].level > 0) {
               return true;
            }
         }
      }

      return this.rewardA > 0 || this.rewardB > 0 || this.rewardC > 0;
   }

   public final boolean hasCosts() {
      return this.goldCost > 0 || this.coinCost > 0 || this.itemCost > 0;
   }

   /**
    * True only for type 1000.
    */
   public final boolean isGold() {
      return this.type == 1000;
   }

   public final int getState() {
      return this.state;
   }

   /**
    * True for states 0 and 1 only; state 5 draws like 1 but is not counted.
    */
   public final boolean isBasic() {
      return this.state == 0 || this.state == 1;
   }
}
