/*
 * ShopDesk: the stand-in's shops (the mall's three, one NPC shop), with each role's coins and a
 * minimal bag, and the answers to op 83 (a shop's goods), 84 (buy) and 85 (sell).
 *
 * The bag here is behind the small Bag interface, so that it can be joined to the stand-in's
 * item/bag section (issue 21) without touching the shop code.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ShopDesk {

    /** A role's bag as the shops need it: slot -> {code, count}. */
    public interface Bag {
        /** {code, count} in the slot, or null when it is empty. */
        int[] get(int slot);

        void put(int slot, int code, int count);

        /** Removes count from the slot; false when it holds fewer. */
        boolean take(int slot, int count);
    }

    /** The bag op 10 gives a new role: 5 potions (code 1001) in slot 20. */
    static final class MiniBag implements Bag {
        final Map<Integer, int[]> slots = new TreeMap<Integer, int[]>();

        MiniBag() {
            slots.put(20, new int[] {1001, 5});
        }

        public int[] get(int slot) {
            return slots.get(slot);
        }

        public void put(int slot, int code, int count) {
            int[] held = slots.get(slot);
            if (held != null && held[0] == code) {
                held[1] += count;
            } else {
                slots.put(slot, new int[] {code, count});
            }
        }

        public boolean take(int slot, int count) {
            int[] held = slots.get(slot);
            if (held == null || held[1] < count) {
                return false;
            }
            held[1] -= count;
            if (held[1] == 0) {
                slots.remove(slot);
            }
            return true;
        }
    }

    /** Coins in the client's order: gold(元宝), silver(银两), copper(铜板), contribution; op 10 gives 100 元宝. */
    public static final class Wallet {
        public int gold = 100;
        public int silver;
        public int copper;
        public int contribution;
    }

    /** One good of a shop: the item code, name, price in the four coins. */
    static final class Good {
        final int code;
        final String name;
        final int[] price;

        Good(int code, String name, int gold, int silver, int copper, int contribution) {
            this.code = code;
            this.name = name;
            this.price = new int[] {gold, silver, copper, contribution};
        }
    }

    /** Shops by id: the mall's 9999 热门商品, 9997 水晶商城, 9998 银两购物区, and NPC shop 1. */
    final Map<Integer, Good[]> shops = new HashMap<Integer, Good[]>();
    final Map<Integer, Wallet> wallets = new HashMap<Integer, Wallet>();
    final Map<Integer, Bag> bags = new HashMap<Integer, Bag>();

    ShopDesk() {
        shops.put(9999, new Good[] {new Good(1002, "大还丹", 10, 0, 0, 0), new Good(1003, "回神丹", 5, 0, 0, 0)});
        shops.put(9997, new Good[] {new Good(1004, "水晶丹", 20, 0, 0, 0)});
        shops.put(9998, new Good[] {new Good(1005, "银两丹", 0, 30, 0, 0)});
        shops.put(1, new Good[] {new Good(1001, "小还丹", 0, 0, 10, 0)});
    }

    public synchronized Wallet wallet(int roleId) {
        Wallet wallet = wallets.get(roleId);
        if (wallet == null) {
            wallet = new Wallet();
            wallets.put(roleId, wallet);
        }
        return wallet;
    }

    public synchronized Bag bag(int roleId) {
        Bag bag = bags.get(roleId);
        if (bag == null) {
            bag = new MiniBag();
            bags.put(roleId, bag);
        }
        return bag;
    }

    /** The good of a shop with that code, or null. */
    private Good good(int shopId, int code) {
        Good[] goods = shops.get(shopId);
        if (goods != null) {
            for (Good good : goods) {
                if (good.code == code) {
                    return good;
                }
            }
        }
        return null;
    }

    /** The copper an item's record carries (what the client adds on a sale): the bag's potion 10. */
    int copperOf(int code) {
        for (Good[] goods : shops.values()) {
            for (Good good : goods) {
                if (good.code == code) {
                    return good.price[2];
                }
            }
        }
        return 0;
    }

    /**
     * Item3 kind 2 (consumable), as the bag section writes it: i8 kind, i8 stack, i32 code,
     * utf name, utf description, i8 flags (1 sellable), i8 colour, i16 imageId, i8 grade,
     * i32 copper, i8 tier, i8 rank, i64 expiry, i8 usage, i8 trigger, i16 seconds, i8 interval,
     * i16 maxUses, i16 effect.
     */
    static byte[] record(Good good) {
        return new GameServer.Out().writeByte(2).writeByte(20).writeInt(good.code).writeUTF(good.name)
                .writeUTF("恢复气血。").writeByte(1).writeByte(1).writeShort(1).writeByte(1)
                .writeInt(good.price[2]).writeByte(1).writeByte(0).writeLong(0).writeByte(0).writeByte(1)
                .writeShort(0).writeByte(0).writeShort(1).writeShort(50).bytes();
    }

    /** Answers op 83, 84 and 85 of the role in the world. */
    synchronized void answer(GameServer.Frame request, GameServer.Role role, List<GameServer.Frame> replies)
            throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.payload));
        if (role == null) {
            return;
        }
        Wallet wallet = wallet(role.id);
        Bag bag = bag(role.id);
        switch (request.opcode) {
            case 83: {
                // Packet.encodeShortBytes: i16 shopId, i8 mode, i8 0. Answers op 83
                // (Packet.applyFormation): i16 shopId, i8 mode, i8 n, n x {i32 gold, i32 silver,
                // i32 copper, i32 contribution, i16 length, Item3}.
                int shopId = in.readShort();
                int mode = in.readByte();
                Good[] goods = shops.get(shopId);
                if (goods == null) {
                    replies.add(GameServer.notice(request, 83, "没有这个商店"));
                    return;
                }
                GameServer.Out out = new GameServer.Out().writeShort(shopId).writeByte(mode).writeByte(goods.length);
                for (Good good : goods) {
                    byte[] record = record(good);
                    out.writeInt(good.price[0]).writeInt(good.price[1]).writeInt(good.price[2])
                            .writeInt(good.price[3]).writeBlock(record);
                }
                replies.add(GameServer.reply(83, request, out.bytes()));
                return;
            }
            case 84: {
                // Packet.encodeStatusA: i16 shopId, i32 code, i8 n, i16 bagSlot, i8 mode, then the
                // client's four balances after its own deduction. Answers op 84 (no payload) when
                // the coins cover the price; the bought item goes into the bag slot here only (the
                // client has put it there itself).
                int shopId = in.readShort();
                int code = in.readInt();
                int count = in.readByte();
                int slot = in.readShort();
                Good good = good(shopId, code);
                if (good == null || count <= 0) {
                    replies.add(GameServer.notice(request, 84, "没有这件商品"));
                    return;
                }
                if (wallet.gold < good.price[0] * count || wallet.silver < good.price[1] * count
                        || wallet.copper < good.price[2] * count || wallet.contribution < good.price[3] * count) {
                    replies.add(GameServer.notice(request, 84, "钱不够"));
                    return;
                }
                wallet.gold -= good.price[0] * count;
                wallet.silver -= good.price[1] * count;
                wallet.copper -= good.price[2] * count;
                wallet.contribution -= good.price[3] * count;
                bag.put(slot, code, count);
                replies.add(GameServer.reply(84, request, new byte[0]));
                return;
            }
            case 85: {
                // Packet.encodeStatusB: i16 shopId, i8 mode, i32 code, i16 bagSlot, i8 n, balances.
                // Sold at the shop's copper price of the item (the record's copper, which is what
                // the client adds); answers op 85 (no payload).
                int shopId = in.readShort();
                in.readByte();
                int code = in.readInt();
                int slot = in.readShort();
                int count = in.readByte();
                int[] held = bag.get(slot);
                if (held == null || held[0] != code || !bag.take(slot, count)) {
                    replies.add(GameServer.notice(request, 85, "背包里没有这件物品"));
                    return;
                }
                wallet.copper += copperOf(code) * count;
                replies.add(GameServer.reply(85, request, new byte[0]));
                return;
            }
            default:
                return;
        }
    }
}
