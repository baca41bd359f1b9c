/*
 * Serialises game requests into byte payloads and applies decoded payloads to the client's stall
 * (booth) state. Each static factory passes a fixed code to the constructor, writes its fields in
 * order through a DataOutputStream over a ByteArrayOutputStream, and stores the bytes in payload;
 * on IOException it prints the trace and returns null. The private handlers read payload back with
 * DataInputStream in the exact order the matching layout was written, then update GameState, the
 * player or StallScreen. Each handler marks the packet finished by setting state to 1.
 * applyBoothSetup spreads its work over several calls, using loadStage and children.
 */
package game.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import unnamed.DrawUtil;
import unnamed.FrameContainer;
import unnamed.GameRecord;
import unnamed.GameState;
import unnamed.Item3;
import unnamed.ItemSlot;
import unnamed.MovableActor;
import unnamed.Player;
import unnamed.PlayerUnit;
import unnamed.Record;
import unnamed.SpriteSet;
import unnamed.StallScreen;

public final class Packet {
    /**
     * Unit id looked up through GameState.getUnit by startStall and endStall; createTimedFlags
     * fills it from its first flag byte.
     */
    public int targetId = -1;
    /**
     * Set together with targetId by createTimedFlags, so both hold the sign-extended data1 value,
     * e.g. a byte of -1 gives -1 in each.
     */
    public int slot = -1;
    /**
     * Encoded message body; the handlers wrap it in a fresh ByteArrayInputStream on each call, so
     * decoding always starts at offset 0.
     */
    public byte[] payload = null;
    private int tag = 0;
    private Packet[] children = null;
    /**
     * Completion marker: every handler sets it to 1 as its first step, so an early return on a
     * missing unit or an IOException still leaves it at 1. applyBoothSetup sets it only once its
     * children have finished.
     */
    private byte state = 0;
    /**
     * Phase counter for applyBoothSetup: 0 means the payload has not been decoded yet; after the
     * first call it is 1 and later calls only drive the children.
     */
    private int loadStage = 0;
    private int attempts = 0;
    private int waitTicks = 0;
    public int resultCode = 0;
    private MovableActor owner = null;
    // two thirds of the screen width
    public static final int PANEL_WIDTH = (MainCanvas.screenWidth << 1) / 3;
    /**
     * Four font lines tall; with a 12-pixel font this is 48.
     */
    public static final int ROW_BLOCK_HEIGHT = DrawUtil.fontHeight << 2;

    /**
     * Layout: int level, three UTF strings, six ints, a count byte fixed at 3, then three pairs of
     * (short slot, byte flag). slots and slotFlags must each hold at least three entries or the
     * loop throws ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
     */
    public static Packet createPlayerState(GameRecord record) {
        Packet p = new Packet((short) 92);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(record.level);
            // writeUTF throws UTFDataFormatException, an IOException, when a string encodes to
            // more than 65535 bytes, so the method then returns null; a null string throws
            // NullPointerException instead, which escapes.
            dos.writeUTF(record.description);
            dos.writeUTF(record.extra);
            dos.writeUTF(record.iconName);
            dos.writeInt(record.goldCost);
            dos.writeInt(record.coinCost);
            dos.writeInt(record.itemCost);
            dos.writeInt(record.rewardA);
            dos.writeInt(record.rewardB);
            dos.writeInt(record.rewardC);
            dos.writeByte(3);
            for (int i = 0; i < 3; i++) {
                // writeShort keeps only the low 16 bits, so a slot of 70000 is sent as 4464.
                dos.writeShort(record.slots[i]);
                dos.writeByte(record.slotFlags[i]);
            }
            // The return inside try still runs the finally block; closing in-memory streams does
            // not alter the byte array already copied out.
            p.payload = bos.toByteArray();
            return p;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return null;
    }

    /**
     * Five-byte payload: the record id, then -1 when requirements is set or 0 when it is null; the
     * contents of requirements are never written.
     */
    public static Packet createStatusFlag(GameRecord record) {
        Packet p = new Packet((short) 93);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(record.id);
            if (record.requirements != null) {
                dos.writeByte(-1);
            } else {
                dos.writeByte(0);
            }
            p.payload = bos.toByteArray();
            return p;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return null;
    }

    /**
     * The payload is whatever DrawUtil.intToBytes produces for the id; ofRawPayload and
     * createRawBlock build the same shape under codes 97 and 105.
     */
    public static Packet ofRawData(int id) {
        Packet p = new Packet((short) 94);
        p.payload = DrawUtil.intToBytes(id);
        return p;
    }

    /**
     * Marks another unit as running a stall: the payload is one UTF string, which becomes the
     * unit's note, and the unit is switched to sprite index 21, the same index enterStall gives
     * the local player.
     */
    private void startStall() {
        this.state = 1;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            String key = dis.readUTF();
            PlayerUnit u = GameState.getUnit(this.targetId);
            // The unit may not be known locally; returning here still runs the finally block, and
            // state is already 1.
            if (u == null) {
                return;
            }
            u.setShopSlot(true);
            u.setSpriteSet(SpriteSet.createWithIndex(u.spriteData, 21));
            // setFlag(0, true) follows every sprite change in this class, in startStall, endStall
            // and enterStall alike.
            u.setFlag(0, true);
            u.note = key;
            GameState.showNotice(u.name + "开始摆摊！");
        } catch (IOException e) {
            e.printStackTrace();
            this.state = 1;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    public static Packet createBare() {
        return new Packet((short) 100);
    }

    /**
     * Reverses a stall for the unit in targetId, restoring sprite index 0. The local player's
     * stall is torn down completely, while for another player only an open screen showing that
     * stall is closed.
     */
    private void endStall() {
        this.state = 1;
        PlayerUnit u = GameState.getUnit(this.targetId);
        if (u == null) {
            return;
        }
        u.setShopSlot(false);
        u.setSpriteSet(SpriteSet.createWithIndex(u.spriteData, 0));
        u.setFlag(0, true);
        // The local player's stall is matched by code: its item lists are restored and cleared,
        // and the shop icons go back to the defaults that enterStall replaced with booth.png.
        if (u.code == GameState.session.player.code) {
            GameState.session.player.onCopied();
            FrameContainer sf = MainCanvas.instance.setFrame(114);
            if (sf != null) {
                ((StallScreen) sf).removeFromStack();
            }
            // restoreItems runs before stallEntries and stallItems are nulled, so it can still
            // read the stall lists.
            StallScreen.restoreItems();
            StallScreen.stallEntries = null;
            StallScreen.stallItems = null;
            StallScreen.clearEmptyItems();
            MainCanvas.instance.showMessage("摆摊结束！");
            GameState.ui.shopIcon = GameState.defaultIcon;
            GameState.ui.shopIconAlt = GameState.defaultIconAlt;
        } else if (u.code != GameState.session.player.code) {
            FrameContainer sf2 = MainCanvas.instance.setFrame(114);
            if (sf2 != null) {
                StallScreen stall = (StallScreen) sf2;
                if (u.code == stall.slot) {
                    ((StallScreen) sf2).dismiss();
                    MainCanvas.instance.showMessage("当前摆摊已结束！");
                }
            } else {
                GameState.showNotice(u.name + "摆摊结束！");
            }
        }
    }

    /**
     * Layout: UTF title, then for each vector a count byte followed by each Record's writeTo
     * output; enterStall reads the same layout back.
     */
    public static Packet createBoothItems(String title, Vector items1, Vector items2) {
        Packet p = new Packet((short) 96);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeUTF(title);
            // The size is narrowed to a byte, so 130 entries become -126: the header carries -126
            // and the loop writes no records, because i < -126 is false at once.
            byte n1 = (byte) items1.size();
            dos.writeByte(n1);
            for (int i = 0; i < n1; i++) {
                Record ie = (Record) items1.elementAt(i);
                ie.writeTo(dos);
            }
            byte n2 = (byte) items2.size();
            dos.writeByte(n2);
            for (int i = 0; i < n2; i++) {
                Record ie = (Record) items2.elementAt(i);
                ie.writeTo(dos);
            }
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Decodes a createBoothItems-shaped payload for the local player. The title is read only to
     * move past it, and the first list becomes StallScreen.stallEntries.
     */
    private void enterStall() {
        this.state = 1;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readUTF();
            Vector items1 = new Vector();
            // A negative count, such as one wrapped at encoding time, skips the loop, leaving the
            // list empty.
            byte n1 = dis.readByte();
            for (int i = 0; i < n1; i++) {
                items1.addElement(Record.readFrom(dis));
            }
            Vector items2 = new Vector();
            byte n2 = dis.readByte();
            for (int i = 0; i < n2; i++) {
                items2.addElement(Record.readFrom(dis));
            }
            StallScreen.stallEntries = items1;
            FrameContainer sf = MainCanvas.instance.setFrame(114);
            if (sf != null) {
                ((StallScreen) sf).prevSelectableIndex();
            }
            // Entering booth mode happens once: the flag, the notice, closing the open frame and
            // the booth.png icon apply only on the first transition, while the sprite below is set
            // on every call.
            if (!GameState.session.player.isInBooth()) {
                GameState.session.player.setInBooth(true);
                MainCanvas.instance.showMessage("已进入摆摊状态，将不能进行其他任何操作。");
                if (sf != null) {
                    sf.dismiss();
                }
                GameState.ui.shopIconAlt = DrawUtil.loadImage("/booth.png");
                GameState.ui.shopIcon = GameState.ui.shopIconAlt;
            }
            GameState.session.player.setSpriteSet(SpriteSet.createWithIndex(GameState.session.player.spriteData, 21));
            GameState.session.player.setFlag(0, true);
            // firstOpen makes settleStock run a single time until other code sets the flag again.
            if (StallScreen.firstOpen) {
                StallScreen.settleStock();
                StallScreen.firstOpen = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.state = 1;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    public static Packet ofRawPayload(int data) {
        Packet p = new Packet((short) 97);
        p.payload = DrawUtil.intToBytes(data);
        return p;
    }

    /**
     * Decodes the stall contents for player playerCode and opens a StallScreen on them. Each
     * record is byte kind, short quantity, three ints, a short marker and, when the marker is
     * positive, an Item3. kind is used as the array index for the item.
     */
    private void applyStallInventory() {
        this.state = 1;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int playerCode = dis.readInt();
            short targetCode = dis.readShort();
            Vector stallRecords = new Vector();
            ItemSlot[] inventoryItems = null;
            byte stallCount = dis.readByte();
            // The array is sized from the largest kind seen: kinds 0, 3 and 1 give length 4, with
            // index 2 left null. With duplicate kinds the later record wins.
            if (stallCount > 0) {
                byte maxSlotIndex = 0;
                for (int i = 0; i < stallCount; i++) {
                    Record ri = new Record();
                    ri.kind = dis.readByte();
                    if (ri.kind > maxSlotIndex) {
                        maxSlotIndex = ri.kind;
                    }
                    ri.quantity = dis.readShort();
                    ri.startTime = dis.readInt();
                    ri.endTime = dis.readInt();
                    ri.duration = dis.readInt();
                    short ser = dis.readShort();
                    if (ser > 0) {
                        Item3 item = Item3.readFrom(dis);
                        if (item != null) {
                            // The item's gold, silver and copper fields are overwritten with the
                            // record's three int fields, so the values shown come from this packet
                            // rather than from the serialised item.
                            ri.recordId = item.code;
                            item.gold = ri.startTime;
                            item.silver = ri.endTime;
                            item.copper = ri.duration;
                            // Quantity is narrowed to a byte for ItemSlot, so 300 becomes 44.
                            ri.item = new ItemSlot(item, (byte) ri.quantity);
                        }
                    }
                    stallRecords.addElement(ri);
                }
                inventoryItems = new ItemSlot[maxSlotIndex + 1];
                for (int i = 0; i < stallRecords.size(); i++) {
                    Record ri = (Record) stallRecords.elementAt(i);
                    inventoryItems[ri.kind] = ri.item;
                }
            }

            // The second section has the same record layout and must be read in full; it is the
            // last data read from the payload.
            Vector boothRecords = new Vector();
            byte boothCount = dis.readByte();
            if (boothCount > 0) {
                byte maxBoothSlot = 0;
                for (int i = 0; i < boothCount; i++) {
                    Record ri = new Record();
                    ri.kind = dis.readByte();
                    if (ri.kind > maxBoothSlot) {
                        maxBoothSlot = ri.kind;
                    }
                    ri.quantity = dis.readShort();
                    ri.startTime = dis.readInt();
                    ri.endTime = dis.readInt();
                    ri.duration = dis.readInt();
                    short ser2 = dis.readShort();
                    if (ser2 > 0) {
                        Item3 item = Item3.readFrom(dis);
                        if (item != null) {
                            ri.recordId = item.code;
                            item.gold = ri.startTime;
                            item.silver = ri.endTime;
                            item.copper = ri.duration;
                            ri.item = new ItemSlot(item, (byte) ri.quantity);
                        }
                    }
                    boothRecords.addElement(ri);
                }
                ItemSlot[] boothItems = new ItemSlot[maxBoothSlot + 1];
                for (int i = 0; i < boothRecords.size(); i++) {
                    Record ri = (Record) boothRecords.elementAt(i);
                    boothItems[ri.kind] = ri.item;
                }
            }
            // With no stall records the screen gets an empty array rather than null.
            if (inventoryItems == null) {
                inventoryItems = new ItemSlot[0];
            }
            StallScreen.stallEntries = stallRecords;
            StallScreen.stallItems = inventoryItems;
            StallScreen stall = new StallScreen(1, playerCode);
            FrameContainer sf = stall;
            stall.position = targetCode;
            sf.closeAndUnstack();
        } catch (IOException e) {
            e.printStackTrace();
            this.state = 1;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Item update layout: int playerId, short targetId, then the record as int recordId, short
     * quantity, byte kind and three ints. This order differs from the record order that
     * applyStallInventory reads.
     */
    public static Packet createItemUpdate(int playerId, short targetId, Record ri) {
        Packet p = new Packet((short) 98);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(playerId);
            dos.writeShort(targetId);
            dos.writeInt(ri.recordId);
            dos.writeShort(ri.quantity);
            dos.writeByte(ri.kind);
            dos.writeInt(ri.startTime);
            dos.writeInt(ri.endTime);
            dos.writeInt(ri.duration);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Runs over several calls. The first call decodes the new coin totals and a removed slot,
     * refreshes any open stall screen and reads the child packets. Later calls step the children
     * through advanceChildren until it reports completion, and only then is state set to 1.
     */
    private void applyBoothSetup() {
        // loadStage is bumped before decoding, so a failed read is never retried; the catch sets
        // state to 1 instead.
        if (this.loadStage == 0) {
            this.loadStage++;
            ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
            DataInputStream dis = new DataInputStream(bais);
            try {
                Player pl = GameState.session.player;
                // The three ints are applied to the player in gold, silver, copper order; a
                // different send order would move coins between denominations.
                pl.setCoinGold(dis.readInt());
                pl.setCoinSilver(dis.readInt());
                pl.setCoinCopper(dis.readInt());
                byte removedSlot = dis.readByte();
                StallScreen.removeEntryBySlot(removedSlot);
                FrameContainer sf = MainCanvas.instance.setFrame(114);
                if (sf != null) {
                    StallScreen stall = (StallScreen) sf;
                    stall.refresh();
                    stall.refreshSelection();
                }
                this.children = readChildren(dis);
            } catch (IOException e) {
                e.printStackTrace();
                this.state = 1;
            }
        } else if (advanceChildren()) {
            this.state = 1;
        }
    }

    /**
     * 22-byte payload: int, short, short, then three ints. createStallRemove writes the identical
     * layout under code 103, so only the code tells the two apart.
     */
    public static Packet createStallMove(int playerId, short targetId, short reserved, int srcArr, int targetArr, int count) {
        Packet p = new Packet((short) 102);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(playerId);
            dos.writeShort(targetId);
            dos.writeShort(reserved);
            dos.writeInt(srcArr);
            dos.writeInt(targetArr);
            dos.writeInt(count);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    public static Packet createStallRemove(int playerId, short targetId, short reserved, int srcArr, int targetArr, int count) {
        Packet p = new Packet((short) 103);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(playerId);
            dos.writeShort(targetId);
            dos.writeShort(reserved);
            dos.writeInt(srcArr);
            dos.writeInt(targetArr);
            dos.writeInt(count);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Five bytes: the id followed by the flag byte; createIdByte builds the same layout under code
     * 108.
     */
    public static Packet createWithFlag(int id, byte flag) {
        Packet p = new Packet((short) 104);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(id);
            dos.writeByte(flag);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    public static Packet createRawBlock(int data) {
        Packet p = new Packet((short) 105);
        p.payload = DrawUtil.intToBytes(data);
        return p;
    }

    /**
     * Six bytes: int id, then the short value.
     */
    public static Packet createIdShort(int id, short name) {
        Packet p = new Packet((short) 106);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(id);
            dos.writeShort(name);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Layout: four single bytes, int id, three bytes, a UTF name, two ints, then two trailing
     * bytes, the first of which is written as the literal 20.
     */
    public static Packet createCharacterData(byte race, byte gender, byte home, byte home2, int id, byte young, byte small, byte student, String name, int arr, int hp, byte f2, byte f3) {
        Packet p = new Packet((short) 107);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(race);
            dos.writeByte(gender);
            dos.writeByte(home);
            dos.writeByte(home2);
            dos.writeInt(id);
            dos.writeByte(young);
            dos.writeByte(small);
            dos.writeByte(student);
            dos.writeUTF(name);
            dos.writeInt(arr);
            dos.writeInt(hp);
            dos.writeByte(20);
            dos.writeByte(f3);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    public static Packet createIdByte(int id, byte data) {
        Packet p = new Packet((short) 108);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(id);
            dos.writeByte(data);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * The payload is always 13 bytes: a leading byte 1, busyTime, then two zero ints.
     */
    public static Packet createSlotInit(byte slot, int busyTime, int cooldown, int tag) {
        Packet p = new Packet((short) 110);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(1);
            dos.writeInt(busyTime);
            dos.writeInt(0);
            dos.writeInt(0);
            p.payload = bos.toByteArray();
            return p;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return null;
    }

    /**
     * Writes grid[0][0..3] then grid[1][0..4] as shorts after the id, 22 bytes in all; grid[0]
     * needs four entries and grid[1] five.
     */
    public static Packet createGridLayout(int id, int[][] grid) {
        Packet p = new Packet((short) 111);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(id);
            dos.writeShort(grid[0][0]);
            dos.writeShort(grid[0][1]);
            dos.writeShort(grid[0][2]);
            dos.writeShort(grid[0][3]);
            dos.writeShort(grid[1][0]);
            dos.writeShort(grid[1][1]);
            dos.writeShort(grid[1][2]);
            dos.writeShort(grid[1][3]);
            dos.writeShort(grid[1][4]);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * 16 bytes: two ints, a short, an int and a short, in that order.
     */
    public static Packet createPlacement(int id, int refId, short angle, int heading, short delta) {
        Packet p = new Packet((short) 112);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(id);
            dos.writeInt(refId);
            dos.writeShort(angle);
            dos.writeInt(heading);
            dos.writeShort(delta);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    public static Packet createIdPair(int id, int arr) {
        Packet p = new Packet((short) 113);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(id);
            dos.writeInt(arr);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * 11 bytes: an 8-byte long followed by three bytes; data1 is also copied into slot and
     * targetId.
     */
    public static Packet createTimedFlags(long time, byte data1, byte data2, byte count) {
        Packet p = new Packet((short) 114);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeLong(time);
            dos.writeByte(data1);
            dos.writeByte(data2);
            dos.writeByte(count);
            p.payload = bos.toByteArray();
            p.slot = data1;
            p.targetId = data1;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Shares code 114 with createTimedFlags but carries only one byte, so a reader must tell the
     * two apart by payload length.
     */
    public static Packet createSingleByte(byte data) {
        Packet p = new Packet((short) 114);
        p.payload = new byte[]{data};
        return p;
    }

    /**
     * Two-byte payload holding the short.
     */
    public static Packet createShortValue(short data) {
        Packet p = new Packet((short) 88);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeShort(data);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Fills a two-byte buffer directly through DrawUtil.writeShortAt at offset 0, with no stream
     * involved.
     */
    public static Packet createShortBuffer(short code) {
        Packet p = new Packet((short) 117);
        p.payload = new byte[2];
        DrawUtil.writeShortAt(p.payload, code, 0);
        return p;
    }

    /**
     * The byte array is prefixed by its length written as a single byte, which keeps only the low
     * 8 bits: 300 bytes of data are announced as 44 while all 300 are still written.
     */
    private static Packet createLongRecord(long time, byte type, byte count, int arr, String name, byte[] data, short cols, int id1, int f2, int f3, int f4) {
        Packet p = new Packet((short) -110);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeLong(time);
            dos.writeByte(type);
            dos.writeByte(count);
            dos.writeInt(arr);
            dos.writeUTF(name);
            dos.writeByte(data.length);
            dos.write(data);
            dos.writeShort(cols);
            dos.writeInt(id1);
            dos.writeInt(f2);
            dos.writeInt(f3);
            dos.writeInt(f4);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Same code 37 as createMessage, but a 0 byte sits between kind and the string, so the two
     * layouts differ by one byte after kind.
     */
    public static Packet createNamedMessage(byte kind, byte tag, String name) {
        Packet p = new Packet((short) 37);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(kind);
            dos.writeByte(0);
            dos.writeUTF(name);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * kind byte followed by the UTF message; a message longer than 65535 encoded bytes makes the
     * method return null.
     */
    public static Packet createMessage(byte kind, String msg) {
        Packet p = new Packet((short) 37);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(kind);
            dos.writeUTF(msg);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Two-byte payload carrying the short id under code 118.
     */
    public static Packet createShortId(short id) {
        Packet p = new Packet((short) 118);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeShort(id);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

}
