/*
 * StallDesk: each role's own stall in the stand-in (op 96 set up), and a purchase from it made
 * by another role played by the stand-in itself (buy()), with coins and bags from ShopDesk.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StallDesk {

    /** One listed good: Record.readFrom order, the cell being its index in the stall. */
    public static final class Entry {
        public final int code;
        public final int bagSlot;
        public int quantity;
        public final int gold;
        public final int silver;
        public final int copper;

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

    final ShopDesk shops;
    final Map<Integer, Stall> stalls = new HashMap<Integer, Stall>();

    StallDesk(ShopDesk shops) {
        this.shops = shops;
    }

    public synchronized Stall stall(int roleId) {
        return stalls.get(roleId);
    }

    /** Answers op 96 (set up one's own stall) of the role in the world. */
    synchronized void answer(GameServer.Frame request, GameServer.Role role, List<GameServer.Frame> replies)
            throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.payload));
        if (role == null) {
            return;
        }
        // Packet.createBoothItems: utf title, i8 n, n x {i32 code, i16 bagSlot, i16 qty, i32 gold,
        // i32 silver, i32 copper}, i8 0. Answers op 96 (Packet.enterStall): utf title, i8 n,
        // n x {i8 cell, the same six fields}, i8 m (0): the cell is the record's index.
        Stall stall = new Stall(in.readUTF());
        int count = in.readByte();
        ShopDesk.Bag bag = shops.bag(role.id);
        for (int i = 0; i < count; i++) {
            Entry entry = new Entry(in.readInt(), in.readShort(), in.readShort(), in.readInt(), in.readInt(),
                    in.readInt());
            int[] held = bag.get(entry.bagSlot);
            if (held == null || held[0] != entry.code || held[1] < entry.quantity || entry.quantity <= 0) {
                replies.add(GameServer.notice(request, 96, "背包里没有这件物品"));
                return;
            }
            stall.entries.add(entry);
        }
        stalls.put(role.id, stall);
        GameServer.Out out = new GameServer.Out().writeUTF(stall.title).writeByte(stall.entries.size());
        for (int i = 0; i < stall.entries.size(); i++) {
            Entry entry = stall.entries.get(i);
            out.writeByte(i).writeInt(entry.code).writeShort(entry.bagSlot).writeShort(entry.quantity)
                    .writeInt(entry.gold).writeInt(entry.silver).writeInt(entry.copper);
        }
        out.writeByte(0);
        replies.add(GameServer.reply(96, request, out.bytes()));
    }

    /**
     * Another role buys the good in a cell of the owner's stall: the buyer's coins must cover the
     * price; they move to the owner, the goods move from the owner's bag to the buyer's slot.
     * Returns false when there is no such good or the buyer can't pay.
     */
    public synchronized boolean buy(int buyerId, int ownerId, int cell, int buyerSlot) {
        Stall stall = stalls.get(ownerId);
        if (stall == null || cell < 0 || cell >= stall.entries.size()) {
            return false;
        }
        Entry entry = stall.entries.get(cell);
        ShopDesk.Wallet buyer = shops.wallet(buyerId);
        ShopDesk.Wallet owner = shops.wallet(ownerId);
        if (buyer.gold < entry.gold || buyer.silver < entry.silver || buyer.copper < entry.copper
                || !shops.bag(ownerId).take(entry.bagSlot, entry.quantity)) {
            return false;
        }
        buyer.gold -= entry.gold;
        buyer.silver -= entry.silver;
        buyer.copper -= entry.copper;
        owner.gold += entry.gold;
        owner.silver += entry.silver;
        owner.copper += entry.copper;
        shops.bag(buyerId).put(buyerSlot, entry.code, entry.quantity);
        stall.entries.remove(cell);
        return true;
    }
}
