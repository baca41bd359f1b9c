/*
 * ShopDesk: the stand-in's shops (the mall's three, one NPC shop) and the answers to op 83 (a
 * shop's goods), 84 (buy) and 85 (sell), from the role's one wallet (Role.sheet) and its one bag
 * (Role.bag, Inventory). The NPC shop opens from its NPC's menu (op 21, action 5, NpcDesk), whose
 * entry sends op 16 with the shop's id (answered here with op 83).
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ShopDesk {

    /** One good of a shop: the item code, name, price in the four coins, and its record. */
    static final class Good {
        final int code;
        final String name;
        final int[] price;
        final Inventory.Item item;

        Good(int code, String name, int gold, int silver, int copper, int contribution) {
            this.code = code;
            this.name = name;
            this.price = new int[] {gold, silver, copper, contribution};
            // a potion like the bag's, its copper the shop's copper price
            this.item = Inventory.potion();
            item.code = code;
            item.name = name;
            item.copper = copper;
        }
    }

    /** The NPC shop's id, and the code of its NPC (杂货商, NpcDesk.NPCS). */
    static final int NPC_SHOP = 1;
    static final int NPC_CODE = 20;

    /** Shops by id: the mall's 9999 热门商品, 9997 水晶商城, 9998 银两购物区, and NPC shop 1. */
    final Map<Integer, Good[]> shops = new HashMap<Integer, Good[]>();

    ShopDesk() {
        shops.put(9999, new Good[] {new Good(1002, "大还丹", 10, 0, 0, 0), new Good(1003, "回神丹", 5, 0, 0, 0)});
        shops.put(9997, new Good[] {new Good(1004, "水晶丹", 20, 0, 0, 0)});
        shops.put(9998, new Good[] {new Good(1005, "银两丹", 0, 30, 0, 0)});
        shops.put(NPC_SHOP, new Good[] {new Good(1001, "小还丹", 0, 0, 10, 0)});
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

    /**
     * Item3 kind 2 (consumable), as the bag section writes it (Inventory.Item.record).
     */
    static byte[] record(Good good) {
        return good.item.record();
    }

    /**
     * Puts count of the item into the bag slot the client chose: onto a stack of the same item,
     * else into the slot. Returns false when the slot holds another item.
     */
    static boolean put(GameServer.Role role, int slot, Inventory.Item item, int count) {
        Inventory.Stack held = role.bag.get(slot);
        if (held == null) {
            role.bag.put(slot, item.copy(), count);
        } else if (held.item.code == item.code) {
            held.count += count;
        } else {
            return false;
        }
        return true;
    }

    /** Takes count off the bag slot if it holds that item; false when it holds fewer. */
    static boolean take(GameServer.Role role, int slot, int code, int count) {
        Inventory.Stack held = role.bag.get(slot);
        if (held == null || held.item.code != code || held.count < count || count <= 0) {
            return false;
        }
        held.count -= count;
        if (held.count == 0) {
            role.bag.slots.remove(slot);
        }
        return true;
    }

    /** Whether the role's wallet (Role.sheet) holds gold, silver and copper. */
    static boolean canPay(GameServer.Role role, int gold, int silver, int copper) {
        return role.sheet.gold >= gold && role.sheet.silver >= silver && role.sheet.copper >= copper;
    }

    /** Moves coins into the role's wallet (negative: out of it). */
    static void pay(GameServer.Role role, int gold, int silver, int copper) {
        role.sheet.gold += gold;
        role.sheet.silver += silver;
        role.sheet.copper += copper;
    }

    /**
     * Op 83 (Packet.applyFormation): i16 shopId, i8 mode, i8 n, n x {i32 gold, i32 silver,
     * i32 copper, i32 contribution, i16 length, Item3}; an unknown shop: op 0 notice.
     */
    GameServer.Frame goods(GameServer.Frame request, int shopId, int mode) {
        Good[] goods = shops.get(shopId);
        if (goods == null) {
            return GameServer.notice(request, 83, "没有这个商店");
        }
        GameServer.Out out = new GameServer.Out().writeShort(shopId).writeByte(mode).writeByte(goods.length);
        for (Good good : goods) {
            byte[] record = record(good);
            out.writeInt(good.price[0]).writeInt(good.price[1]).writeInt(good.price[2])
                    .writeInt(good.price[3]).writeBlock(record);
        }
        return GameServer.reply(83, request, out.bytes());
    }

    /**
     * Op 16 from an entry of a shop NPC's menu (MainCanvas, NPC action 2, list 0;
     * Packet.encodeShortBytesInt): i16 shopId, i8 type (the shop's mode), i8 count, i8 npc code,
     * i32 -1. Answers op 83 with the shop's goods and returns true when the NPC is the shop NPC
     * (a type-5 NPC like the carter, whose entries travel); false leaves op 16 to the maps.
     */
    synchronized boolean npcShop(GameServer.Frame request, GameServer.Role role, List<GameServer.Frame> replies)
            throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.payload));
        int shopId = in.readShort();
        int mode = in.readByte();
        in.readByte();
        NpcDesk.NpcRow npc = NpcDesk.npc(in.readByte());
        if (role == null || npc == null || npc.code != NPC_CODE) {
            return false;
        }
        replies.add(goods(request, shopId, mode));
        return true;
    }

    /**
     * The entry list of a shop NPC's op 21 reply (action 5, Npc.loadDetails after the quests):
     * i8 n, n x {utf name, i16 shopId, i8 type, i8 count, i16 questGate (0: always), i8 flags},
     * then empty trade, quest and spell lists and the empty skill, rule and pet tables.
     */
    static byte[] shopEntries() {
        return new GameServer.Out().writeByte(1).writeUTF("买卖物品").writeShort(NPC_SHOP).writeByte(1)
                .writeByte(1).writeShort(0).writeByte(0).writeByte(0).writeByte(0).writeByte(0).writeByte(0)
                .writeByte(0).writeByte(0).writeByte(0).bytes();
    }

    /** Answers op 83, 84 and 85 of the role in the world. */
    synchronized void answer(GameServer.Frame request, GameServer.Role role, List<GameServer.Frame> replies)
            throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.payload));
        if (role == null) {
            return;
        }
        switch (request.opcode) {
            case 83: {
                // Packet.encodeShortBytes: i16 shopId, i8 mode, i8 0.
                int shopId = in.readShort();
                replies.add(goods(request, shopId, in.readByte()));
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
                // the wallet's contribution is 0 (CharacterDesk.wallet)
                if (!canPay(role, good.price[0] * count, good.price[1] * count, good.price[2] * count)
                        || good.price[3] * count > 0) {
                    replies.add(GameServer.notice(request, 84, "钱不够"));
                    return;
                }
                if (!put(role, slot, good.item, count)) {
                    replies.add(GameServer.notice(request, 84, "背包这一格已有别的物品"));
                    return;
                }
                pay(role, -good.price[0] * count, -good.price[1] * count, -good.price[2] * count);
                replies.add(GameServer.reply(84, request, new byte[0]));
                return;
            }
            case 85: {
                // Packet.encodeStatusB: i16 shopId, i8 mode, i32 code, i16 bagSlot, i8 n, balances.
                // Sold at the copper of the item's record in the bag (what the client adds);
                // answers op 85 (no payload).
                in.readShort();
                in.readByte();
                int code = in.readInt();
                int slot = in.readShort();
                int count = in.readByte();
                Inventory.Stack held = role.bag.get(slot);
                int copper = held == null ? 0 : held.item.copper;
                if (held == null || (held.item.flags & 1) == 0 || !take(role, slot, code, count)) {
                    replies.add(GameServer.notice(request, 85, "背包里没有这件物品"));
                    return;
                }
                pay(role, 0, 0, copper * count);
                replies.add(GameServer.reply(85, request, new byte[0]));
                return;
            }
            default:
                return;
        }
    }
}
