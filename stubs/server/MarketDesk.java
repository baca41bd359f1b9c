/*
 * MarketDesk: the stand-in's trading house (the NPC 寄卖行, NPC type 9). It keeps the orders of
 * every role: consignments (type 1: the goods taken from the owner's bag until bought or
 * cancelled) and purchase orders (type 2: the coins taken from the owner's wallet until supplied
 * or cancelled), and answers from them, with the one bag (Role.bag) and wallet (Role.sheet):
 *   102 consign   (i32 code, i16 bagSlot, i16 count, i32 gold, i32 silver, i32 copper: total)
 *       -> 102 (Packet.onConsignResult): i32 gold, i32 silver, i32 copper, kids: 62 the slot;
 *   103 purchase order (the same layout, unit prices) -> 103 (Packet.onOrderResult): the coins;
 *   107 search (Packet.createCharacterData: i8 type, i8 minLevel, i8 maxLevel, i8 quality,
 *       i32 itemCode (0/-1 any), i8 category (item kind, -1 any), i8 position, i8 weaponType,
 *       utf keyword, i32 ownerId (0/-1 any), i32 pageStart, i8 rows, i8 sort)
 *       -> 107 (Packet.applyOrderRecords): i8 type, i16 pageStart (the one asked for, from 0;
 *       no rows: none found), i32 total, i8 0, i8 n, n x {i32 orderId, i8 type, i16 gold, i32 count,
 *       i32 silver, i32 copper, utf name, i16 tier, i8 kind, i8 rank, i32 ownerId, utf owner};
 *   108 detail (i32 orderId, i8 type) -> 108 (MarketOrderPage.onAction): i32 orderId, i8 type,
 *       i16 count, i32 gold, i32 silver, i32 copper, i16 length + Item3, i32 ownerId, utf owner;
 *   105 buy a consignment (i32 orderId) -> 105 (Packet.onPurchaseResult): i32 orderId, kids:
 *       64 the goods in the buyer's bag, 146 the buyer's coins; the buyer pays the price and 3%
 *       of it in copper (1 元宝 = 1000 铜板), as the client checks; the owner gets the price;
 *   106 supply a purchase order (i32 orderId, i16 count) -> 106 (Packet.onSupplyResult): i32
 *       orderId, i16 count, kids: 62 per bag slot given, 146 the supplier's coins;
 *   104 cancel one's own order (i32 orderId, i8 type) -> 104 (Packet.readIntResult): i32
 *       orderId, then 64 (the goods back in the bag) or 146 (the coins back).
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MarketDesk {

    /** One order. */
    public static final class Order {
        public final int id;
        /** 1 consignment, 2 purchase order. */
        public final int type;
        public final GameServer.Role owner;
        final Inventory.Item item;
        public int count;
        /** Consignment: the total price; purchase order: the unit price. */
        public final int gold;
        public final int silver;
        public final int copper;

        Order(int id, int type, GameServer.Role owner, Inventory.Item item, int count, int gold, int silver,
                int copper) {
            this.id = id;
            this.type = type;
            this.owner = owner;
            this.item = item;
            this.count = count;
            this.gold = gold;
            this.silver = silver;
            this.copper = copper;
        }
    }

    final GameServer server;
    final List<Order> orders = new ArrayList<Order>();
    private int nextOrderId = 1;

    MarketDesk(GameServer server) {
        this.server = server;
    }

    /** The orders of that type (0: all) held by the role, for the tests. */
    public List<Order> orders(GameServer.Role owner, int type) {
        synchronized (server) {
            List<Order> found = new ArrayList<Order>();
            for (Order order : orders) {
                if (order.owner == owner && (type == 0 || order.type == type)) {
                    found.add(order);
                }
            }
            return found;
        }
    }

    /** A consignment of count from the role's bag slot at that total price; null when it holds fewer. */
    public Order consign(GameServer.Role owner, int slot, int count, int gold, int silver, int copper) {
        synchronized (server) {
            Inventory.Stack held = owner.bag.get(slot);
            if (held == null || !ShopDesk.take(owner, slot, held.item.code, count)) {
                return null;
            }
            Order order = new Order(nextOrderId++, 1, owner, held.item.copy(), count, gold, silver, copper);
            orders.add(order);
            return order;
        }
    }

    /**
     * A purchase order of count of the item in the role's bag slot at that unit price, its coins
     * taken from the role's wallet; null when it cannot pay.
     */
    public Order purchaseOrder(GameServer.Role owner, int slot, int count, int gold, int silver, int copper) {
        synchronized (server) {
            Inventory.Stack held = owner.bag.get(slot);
            if (held == null || !ShopDesk.canPay(owner, gold * count, silver * count, copper * count)) {
                return null;
            }
            ShopDesk.pay(owner, -gold * count, -silver * count, -copper * count);
            Order order = new Order(nextOrderId++, 2, owner, held.item.copy(), count, gold, silver, copper);
            orders.add(order);
            return order;
        }
    }

    private Order order(int id) {
        for (Order order : orders) {
            if (order.id == id) {
                return order;
            }
        }
        return null;
    }

    private static byte[] coins(GameServer.Role role) {
        return new GameServer.Out().writeInt(role.sheet.gold).writeInt(role.sheet.silver)
                .writeInt(role.sheet.copper).bytes();
    }

    /** i8 n, n frames in Packet.read's layout. */
    private static GameServer.Out kids(GameServer.Out out, List<GameServer.Frame> frames) {
        out.writeByte(frames.size());
        for (GameServer.Frame kid : frames) {
            out.writeByte(kid.opcode).writeByte(kid.flags).writeInt(kid.targetId).writeBlock(kid.payload);
        }
        return out;
    }

    /** Op 62: i16 slot, i16 -n, i8 n (taken off the slot). */
    static GameServer.Frame taken(GameServer.Frame request, int slot, int n) {
        return GameServer.reply(62, request, new GameServer.Out().writeShort(slot).writeShort(-n).writeByte(n).bytes());
    }

    /** Op 64: i16 slot, i8 count, i16 length, record, as the bag now holds the slot. */
    private static GameServer.Frame placed(GameServer.Role role, GameServer.Frame request, int slot) {
        Inventory.Stack stack = role.bag.get(slot);
        return GameServer.reply(64, request, new GameServer.Out().writeShort(slot).writeByte(stack.count)
                .writeBlock(stack.item.record()).bytes());
    }

    /** Answers ops 102-108 of the role in the world. */
    synchronized void answer(GameServer.Frame request, GameServer.Role role, List<GameServer.Frame> replies)
            throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.payload));
        if (role == null) {
            return;
        }
        List<GameServer.Frame> kids = new ArrayList<GameServer.Frame>();
        switch (request.opcode) {
            case 102:
            case 103: {
                int code = in.readInt();
                int slot = in.readShort();
                int count = in.readShort();
                int gold = in.readInt();
                int silver = in.readInt();
                int copper = in.readInt();
                Inventory.Stack held = role.bag.get(slot);
                if (held == null || held.item.code != code || count <= 0) {
                    replies.add(GameServer.notice(request, request.opcode, "背包里没有这件物品"));
                    return;
                }
                if (request.opcode == 102) {
                    if (!ShopDesk.take(role, slot, code, count)) {
                        replies.add(GameServer.notice(request, 102, "物品数量不够"));
                        return;
                    }
                    orders.add(new Order(nextOrderId++, 1, role, held.item.copy(), count, gold, silver, copper));
                    kids.add(taken(request, slot, count));
                    replies.add(GameServer.reply(102, request, kids(new GameServer.Out().write(coins(role)), kids).bytes()));
                    return;
                }
                if (purchaseOrder(role, slot, count, gold, silver, copper) == null) {
                    replies.add(GameServer.notice(request, 103, "钱不够"));
                    return;
                }
                replies.add(GameServer.reply(103, request, coins(role)));
                return;
            }
            case 107: {
                int type = in.readByte();
                in.readByte();
                in.readByte();
                in.readByte();
                int code = in.readInt();
                int kind = in.readByte();
                in.readByte();
                in.readByte();
                String keyword = in.readUTF();
                int ownerId = in.readInt();
                int start = Math.max(in.readInt(), 0);
                int rows = in.readByte();
                List<Order> found = new ArrayList<Order>();
                for (Order order : orders) {
                    if (order.type == type && (code <= 0 || order.item.code == code)
                            && (kind <= 0 || order.item.kind == kind) && order.item.name.contains(keyword)
                            && (ownerId <= 0 || order.owner.id == ownerId)) {
                        found.add(order);
                    }
                }
                List<Order> page = found.subList(Math.min(start, found.size()), Math.min(start + rows, found.size()));
                GameServer.Out out = new GameServer.Out().writeByte(type).writeShort(start)
                        .writeInt(found.size()).writeByte(0).writeByte(page.size());
                for (Order order : page) {
                    out.writeInt(order.id).writeByte(order.type).writeShort(order.gold).writeInt(order.count)
                            .writeInt(order.silver).writeInt(order.copper).writeUTF(order.item.name)
                            .writeShort(order.item.tier).writeByte(order.item.kind).writeByte(0)
                            .writeInt(order.owner.id).writeUTF(order.owner.name);
                }
                replies.add(GameServer.reply(107, request, out.bytes()));
                return;
            }
            case 108: {
                Order order = order(in.readInt());
                if (order == null) {
                    replies.add(GameServer.notice(request, 108, "订单已不存在"));
                    return;
                }
                replies.add(GameServer.reply(108, request, new GameServer.Out().writeInt(order.id).writeByte(order.type)
                        .writeShort(order.count).writeInt(order.gold).writeInt(order.silver).writeInt(order.copper)
                        .writeBlock(order.item.record()).writeInt(order.owner.id).writeUTF(order.owner.name).bytes()));
                return;
            }
            case 105: {
                Order order = order(in.readInt());
                int slot = role.bag.freeBagSlot();
                // the buyer's tax: 3% of the price, in copper
                int tax = order == null ? 0 : order.gold * 1000 * 3 / 100 + order.copper * 3 / 100;
                if (order == null || order.type != 1 || order.owner == role || slot < 0
                        || !ShopDesk.canPay(role, order.gold, order.silver, order.copper + tax)) {
                    replies.add(GameServer.notice(request, 105, "不能购买"));
                    return;
                }
                ShopDesk.pay(role, -order.gold, -order.silver, -order.copper - tax);
                ShopDesk.pay(order.owner, order.gold, order.silver, order.copper);
                ShopDesk.put(role, slot, order.item, order.count);
                orders.remove(order);
                kids.add(placed(role, request, slot));
                kids.add(CharacterDesk.walletReply(request, role.sheet));
                replies.add(GameServer.reply(105, request, kids(new GameServer.Out().writeInt(order.id), kids).bytes()));
                return;
            }
            case 106: {
                Order order = order(in.readInt());
                int count = in.readShort();
                int held = 0;
                for (int slot = 20; order != null && slot < 84; slot++) {
                    Inventory.Stack stack = role.bag.get(slot);
                    held += stack != null && stack.item.code == order.item.code ? stack.count : 0;
                }
                if (order == null || order.type != 2 || order.owner == role || count <= 0 || count > order.count
                        || held < count) {
                    replies.add(GameServer.notice(request, 106, "不能供货"));
                    return;
                }
                int left = count;
                for (int slot = 20; left > 0 && slot < 84; slot++) {
                    Inventory.Stack stack = role.bag.get(slot);
                    if (stack != null && stack.item.code == order.item.code) {
                        int n = Math.min(left, stack.count);
                        ShopDesk.take(role, slot, order.item.code, n);
                        kids.add(taken(request, slot, n));
                        left -= n;
                    }
                }
                int free = order.owner.bag.freeBagSlot();
                if (free >= 0) {
                    ShopDesk.put(order.owner, free, order.item, count);
                }
                ShopDesk.pay(role, order.gold * count, order.silver * count, order.copper * count);
                order.count -= count;
                if (order.count == 0) {
                    orders.remove(order);
                }
                kids.add(CharacterDesk.walletReply(request, role.sheet));
                replies.add(GameServer.reply(106, request, kids(new GameServer.Out().writeInt(order.id).writeShort(count), kids)
                        .bytes()));
                return;
            }
            case 104: {
                Order order = order(in.readInt());
                int slot = role.bag.freeBagSlot();
                if (order == null || order.owner != role || (order.type == 1 && slot < 0)) {
                    replies.add(GameServer.notice(request, 104, "不能取消这个订单"));
                    return;
                }
                orders.remove(order);
                replies.add(GameServer.reply(104, request, new GameServer.Out().writeInt(order.id).bytes()));
                if (order.type == 1) {
                    ShopDesk.put(role, slot, order.item, order.count);
                    replies.add(placed(role, request, slot));
                } else {
                    ShopDesk.pay(role, order.gold * order.count, order.silver * order.count, order.copper * order.count);
                    replies.add(CharacterDesk.walletReply(request, role.sheet));
                }
                return;
            }
            default:
                return;
        }
    }
}
