/*
 * StallDesk: each role's stall in the stand-in, its goods in the role's one bag (Role.bag) and the
 * coins in the one wallet (Role.sheet). Opcodes answered:
 *   96  set up one's own stall -> 96 (the goods, each with its cell);
 *   97  view another role's stall (i32 owner) -> 97;
 *   98  buy a good of another role's stall -> 98 (the buyer's coins, the sold cell, op 64 kid);
 *       the seller gets op 98 too (its coins, the sold cell, no kid) with its next request;
 *   100 end one's own stall -> 100 (target: the stalling unit).
 * A stalling role comes onto another's map with unit flag 4 (PlayerUnit.SHOP_FLAG: op 19, the
 * scene's section 128, flags()); roles that saw it before it opened its stall get op 101 (target:
 * the owner, utf title) once, and op 100 when the stall ends (deliver()). A role the stand-in plays opens a stall with open(); another role's
 * purchase made at the stand-in itself is buy().
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StallDesk {

    /** One listed good: Record.readFrom order, the cell being its index in the stall. */
    public static final class Entry {
        public final int code;
        public final int bagSlot;
        public int quantity;
        public final int gold;
        public final int silver;
        public final int copper;
        public int cell;

        Entry(int code, int bagSlot, int quantity, int gold, int silver, int copper) {
            this.code = code;
            this.bagSlot = bagSlot;
            this.quantity = quantity;
            this.gold = gold;
            this.silver = silver;
            this.copper = copper;
        }
    }

    /** A role's stall: its title and goods. */
    public static final class Stall {
        public final String title;
        public final List<Entry> entries = new ArrayList<Entry>();

        Stall(String title) {
            this.title = title;
        }
    }

    final GameServer server;
    final Map<Integer, Stall> stalls = new HashMap<Integer, Stall>();
    /** For each role, the owners of the stalls it has been told of (op 101). */
    final Map<Integer, Set<Integer>> told = new HashMap<Integer, Set<Integer>>();
    /** For each seller, the cells sold from its stall that it has not been told of (op 98). */
    final Map<Integer, List<Integer>> sold = new HashMap<Integer, List<Integer>>();

    StallDesk(GameServer server) {
        this.server = server;
    }

    public Stall stall(int roleId) {
        synchronized (server) {
            return stalls.get(roleId);
        }
    }

    /** Answers op 96, 97, 98 and 100 of the role in the world. */
    synchronized void answer(GameServer.Frame request, GameServer.Role role, List<GameServer.Frame> replies)
            throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.payload));
        if (role == null) {
            return;
        }
        if (request.opcode == 97) {
            // Packet.ofRawPayload: i32 owner. Answers op 97 (Packet.applyStallInventory): i32 owner,
            // i16 position, i8 n, n x {i8 cell, i16 qty, i32 gold, i32 silver, i32 copper,
            // i16 length, Item3}, i8 0.
            int ownerId = in.readInt();
            Stall stall = stalls.get(ownerId);
            GameServer.Role owner = role(ownerId);
            if (stall == null || owner == null) {
                replies.add(GameServer.notice(request, 97, "对方没有在摆摊"));
                return;
            }
            GameServer.Out out = new GameServer.Out().writeInt(ownerId).writeShort(0).writeByte(stall.entries.size());
            for (Entry entry : stall.entries) {
                out.writeByte(entry.cell).writeShort(entry.quantity).writeInt(entry.gold).writeInt(entry.silver)
                        .writeInt(entry.copper).writeBlock(owner.bag.get(entry.bagSlot).item.record());
            }
            replies.add(GameServer.reply(97, request, out.writeByte(0).bytes()));
            return;
        }
        if (request.opcode == 98) {
            // Packet.createItemUpdate: i32 owner, i16 position, i32 code, i16 qty, i8 cell, i32 gold,
            // i32 silver, i32 copper. Answers op 98 (Packet.applyBoothSetup): i32 gold, i32 silver,
            // i32 copper (the buyer's), i8 sold cell, i8 1 kid: op 64 (the good in the buyer's bag).
            GameServer.Role owner = role(in.readInt());
            in.readShort();
            in.readInt();
            in.readShort();
            int cell = in.readByte();
            int slot = role.bag.freeBagSlot();
            if (owner == null || slot < 0 || !buy(role, owner, cell, slot)) {
                replies.add(GameServer.notice(request, 98, "不能购买"));
                return;
            }
            Inventory.Stack bought = role.bag.get(slot);
            byte[] record = bought.item.record();
            byte[] placed = new GameServer.Out().writeShort(slot).writeByte(bought.count).writeBlock(record).bytes();
            replies.add(GameServer.reply(98, request, sale(role, cell).writeByte(1)
                    .writeByte(64).writeByte(request.flags).writeInt(-1).writeBlock(placed).bytes()));
            return;
        }
        if (request.opcode == 100) {
            // Packet.createBare (no payload). Answers op 100 (Packet.endStall, no payload): the
            // target is the stalling unit, the role itself.
            stalls.remove(role.id);
            replies.add(GameServer.reply(100, request, new byte[0]));
            return;
        }
        // Packet.createBoothItems: utf title, i8 n, n x {i32 code, i16 bagSlot, i16 qty, i32 gold,
        // i32 silver, i32 copper}, i8 0. Answers op 96 (Packet.enterStall): utf title, i8 n,
        // n x {i8 cell, the same six fields}, i8 m (0): the cell is the record's index.
        Stall stall = new Stall(in.readUTF());
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
            Entry entry = new Entry(in.readInt(), in.readShort(), in.readShort(), in.readInt(), in.readInt(),
                    in.readInt());
            Inventory.Stack held = role.bag.get(entry.bagSlot);
            if (held == null || held.item.code != entry.code || held.count < entry.quantity || entry.quantity <= 0) {
                replies.add(GameServer.notice(request, 96, "背包里没有这件物品"));
                return;
            }
            entry.cell = i;
            stall.entries.add(entry);
        }
        stalls.put(role.id, stall);
        GameServer.Out out = new GameServer.Out().writeUTF(stall.title).writeByte(stall.entries.size());
        for (Entry entry : stall.entries) {
            out.writeByte(entry.cell).writeInt(entry.code).writeShort(entry.bagSlot).writeShort(entry.quantity)
                    .writeInt(entry.gold).writeInt(entry.silver).writeInt(entry.copper);
        }
        out.writeByte(0);
        replies.add(GameServer.reply(96, request, out.bytes()));
    }

    /** Op 98's start (Packet.applyBoothSetup): i32 gold, i32 silver, i32 copper of the role, i8 sold cell. */
    private static GameServer.Out sale(GameServer.Role role, int cell) {
        return new GameServer.Out().writeInt(role.sheet.gold).writeInt(role.sheet.silver).writeInt(role.sheet.copper)
                .writeByte(cell);
    }

    private GameServer.Role role(int id) {
        for (GameServer.Role role : server.getRoles()) {
            if (role.id == id) {
                return role;
            }
        }
        return null;
    }

    /**
     * A role (one the stand-in plays) sets up a stall of one good: the quantity from its bag slot
     * at that price. Returns the stall, or null when the slot holds fewer.
     */
    public Stall open(GameServer.Role owner, String title, int bagSlot, int quantity, int gold, int silver,
            int copper) {
        synchronized (server) {
            synchronized (this) {
                Inventory.Stack held = owner.bag.get(bagSlot);
                if (held == null || held.count < quantity) {
                    return null;
                }
                Stall stall = new Stall(title);
                stall.entries.add(new Entry(held.item.code, bagSlot, quantity, gold, silver, copper));
                stalls.put(owner.id, stall);
                return stall;
            }
        }
    }

    /** The unit flags of a role as others see it: 4 (PlayerUnit.SHOP_FLAG) while it keeps a stall. */
    synchronized int flags(int roleId) {
        return stalls.containsKey(roleId) ? 4 : 0;
    }

    /**
     * Adds to a role's reply op 101 (Packet.startStall, target the owner: utf title) for each
     * stall of another role on its map it has not been told of, and op 100 (Packet.endStall) for
     * each it was told of that has ended. A stall the reply's scene (op 10 with the units) or op 19
     * shows with the unit flag needs no op 101. A seller gets op 98 (target: itself, no kid) for
     * each good sold from its stall since, which drops it from the client's stall.
     */
    synchronized void deliver(GameServer.Role self, List<GameServer.Frame> replies) {
        if (self == null) {
            return;
        }
        List<Integer> cells = sold.remove(self.id);
        for (int i = 0; cells != null && i < cells.size(); i++) {
            replies.add(new GameServer.Frame(98, 0, self.id, sale(self, cells.get(i)).writeByte(0).bytes()));
        }
        Set<Integer> known = told.get(self.id);
        if (known == null) {
            known = new HashSet<Integer>();
            told.put(self.id, known);
        }
        boolean scene = false;
        Set<Integer> introduced = new HashSet<Integer>();
        for (GameServer.Frame frame : replies) {
            // op 10's mask (after i32, i16, i8, i8 and the four coins) with section 128, the units
            scene |= frame.opcode == 10 && frame.payload.length >= 28 && (frame.payload[27] & 128) != 0;
            if (frame.opcode == 19) {
                introduced.add(frame.targetId);
            }
        }
        for (Integer ownerId : new ArrayList<Integer>(known)) {
            if (!stalls.containsKey(ownerId) || !self.known.containsKey(ownerId)) {
                known.remove(ownerId);
                replies.add(new GameServer.Frame(100, 0, ownerId.intValue(), new byte[0]));
            }
        }
        for (Map.Entry<Integer, Stall> stall : stalls.entrySet()) {
            if (stall.getKey().intValue() != self.id && self.known.containsKey(stall.getKey())
                    && known.add(stall.getKey()) && !scene && !introduced.contains(stall.getKey())) {
                replies.add(new GameServer.Frame(101, 0, stall.getKey().intValue(),
                        new GameServer.Out().writeUTF(stall.getValue().title).bytes()));
            }
        }
    }

    /**
     * The buyer buys the good in a cell of the owner's stall: the buyer's coins must cover the
     * price; they move to the owner, the goods move from the owner's bag to the buyer's slot, and
     * the owner is told of the sale with its next request (deliver()).
     * Returns false when there is no such good or the buyer can't pay.
     */
    public boolean buy(GameServer.Role buyer, GameServer.Role owner, int cell, int buyerSlot) {
        synchronized (server) {
            synchronized (this) {
                Stall stall = stalls.get(owner.id);
                Entry entry = null;
                for (int i = 0; stall != null && i < stall.entries.size(); i++) {
                    entry = stall.entries.get(i).cell == cell ? stall.entries.get(i) : entry;
                }
                Inventory.Stack held = entry == null ? null : owner.bag.get(entry.bagSlot);
                if (entry == null || held == null || !ShopDesk.canPay(buyer, entry.gold, entry.silver, entry.copper)
                        || buyer.bag.get(buyerSlot) != null || !ShopDesk.take(owner, entry.bagSlot, entry.code,
                        entry.quantity)) {
                    return false;
                }
                ShopDesk.pay(buyer, -entry.gold, -entry.silver, -entry.copper);
                ShopDesk.pay(owner, entry.gold, entry.silver, entry.copper);
                ShopDesk.put(buyer, buyerSlot, held.item, entry.quantity);
                stall.entries.remove(entry);
                if (!sold.containsKey(owner.id)) {
                    sold.put(owner.id, new ArrayList<Integer>());
                }
                sold.get(owner.id).add(cell);
                return true;
            }
        }
    }
}
