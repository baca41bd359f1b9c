/*
 * Inventory: the stand-in's items of each role (bag, equipment, storage, coins) and its answers to
 * the requests of the bag, storage, equipment, repair, gem, extraction and crafting screens.
 *
 * Slots as the client numbers them (Player.slots): 0-15 equipment (slot = Equipment.category),
 * 20-51 bag 1, 52-83 bag 2, 84-91 pets, 92-123 / 124-155 / 156-187 storage 1-3.
 *
 * Item record (Item3.readFrom): i8 kind, i8 stackSize, i32 code, utf name, utf description,
 * i8 flags, i8 colour (1 white .. 5 yellow .. 8 black), i16 imageId (0-55, GameState.itemIcons),
 * i8 grade, i32 copper, i8 tier, i8 rank, i64 expiry, then by kind:
 *   1 equipment (Equipment.readFrom2): i16 maxDurability, i16 durability, i16 physical,
 *     i16 inner, i8 category, i8 subCategory, i16 model, i16 altModel, i8 modelColour,
 *     4 x i16 requirements, i8 inlayType, i8 inlayCount, i8 inlaySlots, i16 inlayValue,
 *     i8 insuranceLine, utf extraText, i8 quality, i8 weaponType, i8 bindType,
 *     i8 n + n x {i8 type, i16 value}, i8 m + m x {i8 type, i16 value} (set), 3 x {i8, i16};
 *   2 consumable: i8 usage (Consumable.usageFlags), i8 effect type, i16 seconds, i8 interval,
 *     i16 maxUses, i16 effect value;
 *   3 nothing; 4 pet: i16 length, the pet (PetDesk.Pet.blob); 5 crystal: i8 attrType, i16 value; 6, 9: i8 itemKind, i16 itemValue;
 *   7 gem: i8 slotType, i16 slotValue; 8 unidentified: i8 extraType, i32 gold, i32 silver,
 *   i32 copper, i32 count; 11 recipe: i8 n, n x {i32 code, utf name, i8 colour, i16 imageId,
 *   i8 count}, then the product's record.
 * ItemSlot (sections 16 and 1048576): i8 count, u16 length, record.
 *
 * Opcodes answered (each answer echoes the request's flags; GameServer.address gives the
 * non-self-targeted ones the role's id):
 *   60 use / equip (i32 unit, i16 slot, i32 0, i32 code) -> 60 {i32 0, i8 1 hp, i32 delta} for a
 *      potion, 62 {i16 slot, i16 -n, i8 n} for what is used up, 64 {i16 slot, i8 count,
 *      i16 length, record} for what is placed (the weapon in slot 2, a recipe's product);
 *   61 move (i16 from, i16 to, i8 count, i32, i32): to -1 discards (-> 62), otherwise the items
 *      of the two slots move or swap (equip, unequip, deposit, withdraw), no answer; equipping
 *      writes (i16 equipment slot, i16 bag slot, i8 mode 3 into an empty slot / 1 to swap, ...);
 *   65 extraction, 66 crafting, 67 gem inlay, 87 identify, 88 repair, 147 warehouse unlock
 *      (see each method), 69 sort (i8 1 bag, 2 storage) -> 10 with the bag or storage section.
 *   77 price tables (tableA, tableB) is sent with the role when it enters the world.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubs.GameServer.Frame;
import stubs.GameServer.Out;
import stubs.GameServer.Role;

public final class Inventory {

    // ==================== What a role holds, read by the end-to-end tests ====================

    /** The count of the stack in a slot of the role, 0 when empty. */
    public static int count(Role role, int slot) {
        synchronized (GameServer.current()) {
            Stack stack = role.bag.get(slot);
            return stack == null ? 0 : stack.count;
        }
    }

    /** The item code in a slot of the role, 0 when empty. */
    public static int code(Role role, int slot) {
        synchronized (GameServer.current()) {
            Stack stack = role.bag.get(slot);
            return stack == null ? 0 : stack.item.code;
        }
    }

    /** An equipment's durability, inlay count or attribute count in a slot, -1 when none. */
    public static int equipment(Role role, int slot, String field) {
        synchronized (GameServer.current()) {
            Stack stack = role.bag.get(slot);
            if (stack == null || stack.item.kind != 1) {
                return -1;
            }
            return field.equals("durability") ? stack.item.durability
                    : field.equals("inlayCount") ? stack.item.inlayCount : stack.item.attributes.size();
        }
    }

    /** One item record, with the fields of every kind (unused ones stay 0). */
    static final class Item {
        int kind;
        int stackSize = 1;
        int code;
        String name;
        String description = "";
        int flags = 1;
        int colour = 1;
        int imageId;
        int tier = 1;
        int copper = 10;
        // equipment
        int maxDurability = 60;
        int durability = 60;
        int physical;
        int inner;
        int category;
        int weaponType;
        int inlayType = 1;
        int inlayCount;
        int inlaySlots;
        int inlayValue;
        List<int[]> attributes = new ArrayList<int[]>();
        // consumable, crystal, material, gem: a type byte and a value
        int usage;
        int type;
        int value;
        // unidentified item: the colour of the charm it needs is its colour
        // recipe
        List<Object[]> ingredients = new ArrayList<Object[]>();
        Item product;
        // pet (kind 4): the pet itself (PetDesk)
        PetDesk.Pet pet;

        Item(int kind, int code, String name, int imageId) {
            this.kind = kind;
            this.code = code;
            this.name = name;
            this.imageId = imageId;
        }

        Item copy() {
            Item copy = new Item(kind, code, name, imageId);
            copy.stackSize = stackSize;
            copy.description = description;
            copy.flags = flags;
            copy.colour = colour;
            copy.tier = tier;
            copy.copper = copper;
            copy.maxDurability = maxDurability;
            copy.durability = durability;
            copy.physical = physical;
            copy.inner = inner;
            copy.category = category;
            copy.weaponType = weaponType;
            copy.inlayType = inlayType;
            copy.inlayCount = inlayCount;
            copy.inlaySlots = inlaySlots;
            copy.inlayValue = inlayValue;
            for (int[] attribute : attributes) {
                copy.attributes.add(attribute.clone());
            }
            copy.usage = usage;
            copy.type = type;
            copy.value = value;
            copy.ingredients = ingredients;
            copy.product = product;
            copy.pet = pet;
            return copy;
        }

        /** The record in Item3.readFrom's layout. */
        byte[] record() {
            Out out = new Out().writeByte(kind).writeByte(stackSize).writeInt(code).writeUTF(name)
                    .writeUTF(description).writeByte(flags).writeByte(colour).writeShort(imageId)
                    .writeByte(0).writeInt(copper).writeByte(tier).writeByte(0).writeLong(0);
            switch (kind) {
                case 1:
                    out.writeShort(maxDurability).writeShort(durability).writeShort(physical)
                            .writeShort(inner).writeByte(category).writeByte(0).writeShort(0)
                            .writeShort(0).writeByte(0).writeShort(0).writeShort(0).writeShort(0)
                            .writeShort(0).writeByte(inlayType).writeByte(inlayCount)
                            .writeByte(inlaySlots).writeShort(inlayValue).writeByte(0).writeUTF("")
                            .writeByte(0).writeByte(weaponType).writeByte(0).writeByte(attributes.size());
                    for (int[] attribute : attributes) {
                        out.writeByte(attribute[0]).writeShort(attribute[1]);
                    }
                    out.writeByte(0);
                    for (int i = 0; i < 3; i++) {
                        out.writeByte(0).writeShort(0);
                    }
                    break;
                case 4:
                    out.writeBlock(pet.blob());
                    break;
                case 2:
                    out.writeByte(usage).writeByte(type).writeShort(0).writeByte(0).writeShort(1)
                            .writeShort(value);
                    break;
                case 5:
                case 6:
                case 7:
                case 9:
                    out.writeByte(type).writeShort(value);
                    break;
                case 8:
                    out.writeByte(0).writeInt(0).writeInt(0).writeInt(copper).writeInt(1);
                    break;
                case 11:
                    out.writeByte(ingredients.size());
                    for (Object[] ingredient : ingredients) {
                        Item needed = (Item) ingredient[0];
                        out.writeInt(needed.code).writeUTF(needed.name).writeByte(needed.colour)
                                .writeShort(needed.imageId).writeByte(((Integer) ingredient[1]).intValue());
                    }
                    out.write(product.record());
                    break;
                default:
                    break;
            }
            return out.bytes();
        }
    }

    /** A stack in a slot. */
    static final class Stack {
        Item item;
        int count;

        Stack(Item item, int count) {
            this.item = item;
            this.count = count;
        }
    }

    /** What a role holds: slots and open warehouses (its coins are its wallet, Role.sheet). */
    static final class Bag {
        final Map<Integer, Stack> slots = new TreeMap<Integer, Stack>();
        int warehouses = 1;

        Stack get(int slot) {
            return slots.get(slot);
        }

        void put(int slot, Item item, int count) {
            slots.put(slot, new Stack(item, count));
        }

        /** First empty bag slot (20-83), or -1. */
        int freeBagSlot() {
            for (int slot = 20; slot < 84; slot++) {
                if (!slots.containsKey(slot)) {
                    return slot;
                }
            }
            return -1;
        }
    }

    // ==================== A new role's items ====================

    static final String[] SLOT_NAMES = {"项链", "布帽", "铁剑", "坐骑", "护肩", "布衣", "护腕", "腰带",
        "披风", "布裤", "飞镖", "时装", "左戒", "左符", "右戒", "右符"};

    static Item equipment(int code, String name, int category, int imageId) {
        Item item = new Item(1, code, name, imageId);
        item.category = category;
        item.physical = 5 + category;
        item.inlaySlots = 2;
        item.attributes.add(new int[] {1, 3});
        item.weaponType = category == 2 ? 1 : 0;
        return item;
    }

    static Item potion() {
        Item item = new Item(2, 1001, "小还丹", 1);
        item.stackSize = 20;
        item.description = "恢复50点生命。";
        // usage: 1 any time, 2 in battle, 16 on the player; effect type 27 restores health
        item.usage = 1 | 2 | 16;
        item.type = 27;
        item.value = 50;
        return item;
    }

    static Item crystal(int code, String name, int attrType, int imageId) {
        Item item = new Item(5, code, name, imageId);
        item.stackSize = 10;
        item.colour = 2;
        item.type = attrType;
        item.value = 4;
        return item;
    }

    static Item material() {
        Item item = new Item(6, 3001, "铁矿石", 20);
        item.stackSize = 20;
        item.type = 3;
        item.value = 1;
        return item;
    }

    static Bag newRole() {
        Bag bag = new Bag();
        // worn: a head piece worn down to half its durability
        Item head = equipment(2101, "旧布帽", 1, 4);
        head.durability = 30;
        head.inlaySlots = 3;
        bag.put(1, head, 1);
        bag.put(20, potion(), 5);
        Item gift = new Item(9, 4001, "新手礼包", 2);
        gift.type = 2;
        gift.value = 1;
        bag.put(21, gift, 1);
        for (int category = 0; category < 16; category++) {
            bag.put(22 + category, equipment(2000 + category, SLOT_NAMES[category], category, 5 + category), 1);
        }
        Item yellow = equipment(2201, "金丝软甲", 5, 25);
        yellow.colour = 5;
        yellow.tier = 1;
        bag.put(38, yellow, 1);
        bag.put(39, crystal(5001, "力量水晶", 1, 30), 3);
        bag.put(40, crystal(5002, "敏捷水晶", 3, 31), 3);
        bag.put(41, material(), 5);
        Item black = new Item(9, 5101, "黑水晶", 35);
        black.stackSize = 20;
        black.colour = 8;
        black.type = 3;
        black.value = 1;
        bag.put(42, black, 5);
        Item unknown = new Item(8, 6001, "未鉴定的护腕", 40);
        unknown.colour = 3;
        bag.put(43, unknown, 1);
        // one of a colour (purple) no charm of the bag fits
        Item strange = new Item(8, 6002, "未鉴定的戒指", 40);
        strange.colour = 4;
        bag.put(51, strange, 1);
        Item charm = new Item(3, 9003, "蓝色鉴定符", 41);
        charm.colour = 3;
        charm.stackSize = 10;
        bag.put(44, charm, 2);
        Item gem = new Item(7, 7001, "红宝石", 45);
        gem.stackSize = 10;
        gem.type = 1;
        gem.value = 5;
        bag.put(45, gem, 2);
        Item recipe = new Item(11, 8001, "小还丹配方", 50);
        recipe.ingredients.add(new Object[] {material(), Integer.valueOf(2)});
        recipe.product = potion();
        bag.put(46, recipe, 1);
        bag.put(92, material(), 3);
        PetDesk.give(bag);
        return bag;
    }

    // ==================== Sections and frames ====================

    private static void writeSlot(Out out, int slot, Stack stack) {
        out.writeShort(slot).writeByte(stack.count).writeBlock(stack.item.record());
    }

    /** Section 16 (Packet.readPlayerStats): i16, i8 weather, i8 n, n x {i16 slot, ItemSlot}: slots 0-91. */
    static byte[] bagSection(Role role) {
        byte[] bag = section(role, 0, 92, new Out().writeShort(0).writeByte(0));
        byte[] charms = WorldMaps.charmSlot(role);
        if (charms.length > 0) {
            // the flying charms (WorldMaps) ride behind the bag's records, one record more
            bag[3]++;
        }
        return new Out().write(bag).write(charms).bytes();
    }

    /** Section 1048576 (Packet.readEquipSlots): i16 warehouses, i8 n, n x {i16 slot, ItemSlot}: 92-187. */
    static byte[] storageSection(Role role) {
        return section(role, 92, 188, new Out().writeShort(role.bag.warehouses));
    }

    private static byte[] section(Role role, int from, int to, Out out) {
        Map<Integer, Stack> part = ((TreeMap<Integer, Stack>) role.bag.slots).subMap(from, to);
        out.writeByte(part.size());
        for (Map.Entry<Integer, Stack> entry : part.entrySet()) {
            writeSlot(out, entry.getKey(), entry.getValue());
        }
        return out.bytes();
    }

    /** Op 77 (Packet.readTables): i8 a, a x 3 x i32 (tableA), i8 b, b x 3 x i32 (tableB). */
    static Frame tables(Frame request) {
        // tableA: remote storage, warehouse 2, warehouse 3, pet rename (PetDesk), guild; [row][0] in 元宝
        int[][] a = {{50, 0, 0}, {100, 0, 0}, {200, 0, 0}, {PetDesk.RENAME_COST, 0, 0}, GuildDesk.CREATE_COST};
        // tableB: 元宝 for extracting 1, 2, 3 attributes
        int[][] b = {{10, 0, 0}, {20, 0, 0}, {30, 0, 0}};
        Out out = new Out().writeByte(a.length);
        for (int[] row : a) {
            out.writeInt(row[0]).writeInt(row[1]).writeInt(row[2]);
        }
        out.writeByte(b.length);
        for (int[] row : b) {
            out.writeInt(row[0]).writeInt(row[1]).writeInt(row[2]);
        }
        return new Frame(77, request.flags, -1, out.bytes());
    }

    /** Op 62: i16 slot, i16 -n, i8 n (n taken off the slot), and the stand-in takes them too. */
    static Frame take(Role role, Frame request, int slot, int n) {
        Stack stack = role.bag.get(slot);
        if (stack != null) {
            stack.count -= n;
            if (stack.count <= 0) {
                role.bag.slots.remove(slot);
            }
        }
        return GameServer.reply(62, request, new Out().writeShort(slot).writeShort(-n).writeByte(n).bytes());
    }

    /** The potion (kind 2) in a bag slot (20 to 83) of the role, or null: what a battle may use. */
    static Stack potion(Role role, int slot) {
        Stack stack = slot >= 20 && slot < 84 ? role.bag.get(slot) : null;
        return stack != null && stack.item.kind == 2 ? stack : null;
    }

    /** Op 64: i16 slot, i8 count, i16 length, record — the slot as the stand-in now holds it. */
    static Frame placed(Role role, Frame request, int slot) {
        Stack stack = role.bag.get(slot);
        byte[] record = stack.item.record();
        return GameServer.reply(64, request, new Out().writeShort(slot).writeByte(stack.count).writeShort(record.length)
                .write(record).bytes());
    }

    private static Out coinBytes(Role role) {
        return new Out().write(CharacterDesk.wallet(role.sheet));
    }

    /**
     * i8 n, n frames in Packet.read's layout. A kid carries flags 0 (no callback id): a kid that
     * echoed the request's flags would answer the screen's listener before its parent does.
     */
    static Out kids(Out out, List<Frame> frames) {
        out.writeByte(frames.size());
        for (Frame kid : frames) {
            out.writeByte(kid.opcode).writeByte(0).writeInt(kid.targetId)
                    .writeBlock(kid.payload);
        }
        return out;
    }

    /** An op 0 notice (i16 code, u8 kind, utf text). */
    private static Frame notice(Frame request, String text) {
        return GameServer.reply(0, request, new Out().writeShort(request.opcode).writeByte(0).writeUTF(text).bytes());
    }

    // ==================== Requests ====================

    static void answer(Frame request, Role role, List<Frame> replies) throws IOException {
        if (role == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.payload));
        switch (request.opcode) {
            case 60:
                use(request, role, in.readInt(), in.readShort(), replies);
                break;
            case 61:
                move(request, role, in.readShort(), in.readShort(), in.readByte(), replies);
                break;
            case 65:
                extract(request, role, in, replies);
                break;
            case 66:
                craft(request, role, in, replies);
                break;
            case 67:
                inlay(request, role, in.readShort(), in.readShort(), replies);
                break;
            case 69:
                sort(request, role, in.readByte(), replies);
                break;
            case 87:
                identify(request, role, in.readShort(), in.readShort(), replies);
                break;
            case 88:
                repair(request, role, in.readShort(), replies);
                break;
            case 147:
                unlock(request, role, in.readByte(), in.readByte(), replies);
                break;
            default:
                break;
        }
    }

    /** Op 60: a potion heals, a gift opens, a weapon is worn, a recipe makes its product. */
    private static void use(Frame request, Role role, int unit, int slot, List<Frame> replies) {
        Stack stack = role.bag.get(slot);
        if (stack == null) {
            replies.add(notice(request, "物品不存在"));
            return;
        }
        Item item = stack.item;
        if (item.kind == 2) {
            int heal = item.value;
            if (unit <= 0) {
                // the role's own hp rises within its maximum (BattleDesk.maxHp)
                heal = Math.max(0, Math.min(heal, BattleDesk.maxHp(role) - role.hp));
                role.hp += heal;
            }
            replies.add(GameServer.reply(60, request, new Out().writeInt(unit > 0 ? unit : 0).writeByte(1)
                    .writeInt(heal).bytes()));
            replies.add(take(role, request, slot, 1));
        } else if (item.kind == 1) {
            Stack worn = role.bag.get(item.category);
            role.bag.slots.put(item.category, stack);
            if (worn != null) {
                role.bag.slots.put(slot, worn);
                replies.add(placed(role, request, slot));
            } else {
                role.bag.slots.remove(slot);
                replies.add(GameServer.reply(62, request, new Out().writeShort(slot).writeShort(-1).writeByte(1).bytes()));
            }
            replies.add(placed(role, request, item.category));
        } else if (item.kind == 9 && item.type == 2) {
            replies.add(take(role, request, slot, 1));
            int free = role.bag.freeBagSlot();
            if (free >= 0) {
                role.bag.put(free, potion(), 10);
                replies.add(placed(role, request, free));
            }
        } else if (item.kind == 11) {
            for (Object[] ingredient : item.ingredients) {
                int code = ((Item) ingredient[0]).code;
                int needed = ((Integer) ingredient[1]).intValue();
                for (Map.Entry<Integer, Stack> entry : new TreeMap<Integer, Stack>(role.bag.slots).entrySet()) {
                    if (needed > 0 && entry.getKey() >= 20 && entry.getKey() < 84
                            && entry.getValue().item.code == code) {
                        int n = Math.min(needed, entry.getValue().count);
                        replies.add(take(role, request, entry.getKey(), n));
                        needed -= n;
                    }
                }
            }
            replies.add(take(role, request, slot, 1));
            int free = role.bag.freeBagSlot();
            if (free >= 0) {
                role.bag.put(free, item.product.copy(), 1);
                replies.add(placed(role, request, free));
            }
        }
    }

    /**
     * Op 61: to -1 discards count from the slot (answered by op 62); otherwise the slots' items
     * move: onto a stack of the same item outside the equipment slots they add up, else the two
     * slots swap (equip, unequip, deposit, withdraw). The client has moved them already. Equipping
     * (Player.swapItems) writes the equipment slot first and the bag slot second, with mode 3 into
     * an empty slot or 1 to swap: the item comes from the bag slot.
     */
    private static void move(Frame request, Role role, int from, int to, int count, List<Frame> replies) {
        if (from < 16 && to >= 20 && (count == 3 || count == 1)) {
            int bagSlot = to;
            to = from;
            from = bagSlot;
        }
        Stack source = role.bag.get(from);
        if (source == null) {
            return;
        }
        if (to < 0) {
            replies.add(take(role, request, from, Math.min(count, source.count)));
            return;
        }
        Stack target = role.bag.get(to);
        if (target != null && target.item.code == source.item.code && from >= 20 && to >= 20
                && target.count + source.count <= target.item.stackSize) {
            target.count += source.count;
            role.bag.slots.remove(from);
        } else {
            role.bag.slots.put(to, source);
            if (target != null) {
                role.bag.slots.put(from, target);
            } else {
                role.bag.slots.remove(from);
            }
        }
    }

    /** Op 67: i16 gemSlot, i16 equipSlot -> 67 {i8 1, i8 equipSlot, i8 7, i8 slots, i8 count, i16 value, kids}. */
    private static void inlay(Frame request, Role role, int gemSlot, int equipSlot, List<Frame> replies) {
        Stack gem = role.bag.get(gemSlot);
        Stack target = role.bag.get(equipSlot);
        if (gem == null || gem.item.kind != 7 || target == null || target.item.kind != 1
                || target.item.inlayCount >= target.item.inlaySlots) {
            replies.add(notice(request, "不能镶嵌"));
            return;
        }
        Item equipment = target.item;
        equipment.inlayType = gem.item.type;
        equipment.inlayCount++;
        equipment.inlayValue += gem.item.value;
        List<Frame> kids = new ArrayList<Frame>();
        kids.add(take(role, request, gemSlot, 1));
        replies.add(GameServer.reply(67, request, kids(new Out().writeByte(1).writeByte(equipSlot).writeByte(7)
                .writeByte(equipment.inlaySlots).writeByte(equipment.inlayCount)
                .writeShort(equipment.inlayValue), kids).bytes()));
    }

    /**
     * Op 65: i16 slot, i8 n, n x {i8 rangeType, i8 index, i8 attrType}, i32 code. Takes the
     * chosen attributes off the equipment into crystals (kind 5), uses n black crystals and
     * tableB's 元宝 -> 65 {4 x i32 coins, kids: 62 crystals, 64 equipment, 64 new crystals}.
     */
    private static void extract(Frame request, Role role, DataInputStream in, List<Frame> replies)
            throws IOException {
        int slot = in.readShort();
        int n = in.readByte();
        Stack stack = role.bag.get(slot);
        int cost = 10 * n;
        if (stack == null || stack.item.kind != 1 || role.sheet.gold < cost) {
            replies.add(notice(request, "不能抽取"));
            return;
        }
        List<Frame> kids = new ArrayList<Frame>();
        List<int[]> taken = new ArrayList<int[]>();
        for (int i = 0; i < n; i++) {
            in.readByte();
            int index = in.readByte();
            in.readByte();
            if (index >= 0 && index < stack.item.attributes.size()) {
                taken.add(stack.item.attributes.get(index));
            }
        }
        stack.item.attributes.removeAll(taken);
        int black = -1;
        for (Map.Entry<Integer, Stack> entry : role.bag.slots.entrySet()) {
            if (entry.getValue().item.code == 5101 && entry.getValue().count >= n) {
                black = entry.getKey();
            }
        }
        if (black >= 0) {
            kids.add(take(role, request, black, n));
        }
        role.sheet.gold -= cost;
        kids.add(placed(role, request, slot));
        for (int[] attribute : taken) {
            int free = role.bag.freeBagSlot();
            if (free >= 0) {
                role.bag.put(free, crystal(5200 + attribute[0], "属性水晶", attribute[0], 32), 1);
                role.bag.get(free).item.value = attribute[1];
                kids.add(placed(role, request, free));
            }
        }
        replies.add(GameServer.reply(65, request, kids(coinBytes(role), kids).bytes()));
    }

    /**
     * The crystal colours the craft screen's hint gives a base of each category 0-15
     * (CraftScreen.canEquip by Equipment.getHandCount): weapons 7 red, 6 orange, 4 purple,
     * 1 white; armour 5 yellow, 6, 2 green, 1; accessories 3 blue, 2, 4, 1; none to the others.
     */
    static final String[] CRYSTAL_COLOURS = {"3241", "5621", "7641", "", "5621", "5621", "5621", "5621", "3241",
        "5621", "7641", "", "3241", "3241", "3241", "3241"};

    /**
     * Op 66: i16 baseSlot, i16 specialSlot, i8 n, n x i16 crystalSlot, i32 code. The crystals'
     * attributes go onto the base equipment; crystals and the special item are used up
     * -> 66 {i8 1, kids: 62 per used slot, 64 the product in the base slot}. What the craft
     * screen's hints rule out is refused with a notice, which leaves the screen open: a base that
     * is no yellow weapon, armour or accessory, a crystal of a colour its kind does not take
     * (CRYSTAL_COLOURS), an attribute the base or another crystal has already.
     */
    private static void craft(Frame request, Role role, DataInputStream in, List<Frame> replies)
            throws IOException {
        int baseSlot = in.readShort();
        int specialSlot = in.readShort();
        int n = in.readByte();
        Stack base = role.bag.get(baseSlot);
        if (base == null || base.item.kind != 1) {
            replies.add(GameServer.reply(66, request, new Out().writeByte(0).writeByte(0).bytes()));
            return;
        }
        String colours = base.item.category < CRYSTAL_COLOURS.length ? CRYSTAL_COLOURS[base.item.category] : "";
        if (base.item.colour != 5 || colours.isEmpty()) {
            replies.add(notice(request, "可以放入武器、防具、饰品黄色装备"));
            return;
        }
        List<Integer> types = new ArrayList<Integer>();
        for (int[] attribute : base.item.attributes) {
            types.add(attribute[0]);
        }
        List<Integer> crystals = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            int crystalSlot = in.readShort();
            Stack crystal = role.bag.get(crystalSlot);
            if (crystal != null && crystal.item.kind == 5) {
                if (colours.indexOf('0' + crystal.item.colour) < 0) {
                    replies.add(notice(request, "需要选择相应颜色的水晶"));
                    return;
                }
                if (types.contains(crystal.item.type)) {
                    replies.add(notice(request, "不允许重复属性"));
                    return;
                }
                types.add(crystal.item.type);
                crystals.add(crystalSlot);
            }
        }
        List<Frame> kids = new ArrayList<Frame>();
        for (int crystalSlot : crystals) {
            Item crystal = role.bag.get(crystalSlot).item;
            base.item.attributes.add(new int[] {crystal.type, crystal.value});
            kids.add(take(role, request, crystalSlot, 1));
        }
        if (specialSlot >= 0 && role.bag.get(specialSlot) != null) {
            kids.add(take(role, request, specialSlot, 1));
        }
        base.item.name = base.item.name.startsWith("精制") ? base.item.name : "精制" + base.item.name;
        kids.add(placed(role, request, baseSlot));
        replies.add(GameServer.reply(66, request, kids(new Out().writeByte(1), kids).bytes()));
    }

    /** Op 69: i8 1 bag, 2 storage: the stacks packed from the range's first slot -> 10 with that section. */
    private static void sort(Frame request, Role role, int which, List<Frame> replies) {
        int from = which == 2 ? 92 : 20;
        int to = which == 2 ? 92 + 32 * role.bag.warehouses : 84;
        List<Stack> stacks = new ArrayList<Stack>();
        for (int slot = from; slot < to; slot++) {
            Stack stack = role.bag.slots.remove(slot);
            if (stack != null) {
                stacks.add(stack);
            }
        }
        java.util.Collections.sort(stacks, new java.util.Comparator<Stack>() {
            public int compare(Stack a, Stack b) {
                return a.item.kind != b.item.kind ? a.item.kind - b.item.kind : a.item.code - b.item.code;
            }
        });
        for (int i = 0; i < stacks.size(); i++) {
            role.bag.slots.put(from + i, stacks.get(i));
        }
        int mask = which == 2 ? 1048576 : 16;
        Out out = new Out().writeInt(GameServer.MAP_TYPE).writeShort(role.mapId).writeByte(role.tileX)
                .writeByte(role.tileY).write(coinBytes(role).bytes()).writeInt(mask);
        out.writeBlock(which == 2 ? storageSection(role) : bagSection(role));
        replies.add(GameServer.reply(10, request, out.bytes()));
    }

    /** Op 87: i16 itemSlot, i16 charmSlot: the item becomes equipment -> 87 {coins, kids: 62 charm, 64 item}. */
    private static void identify(Frame request, Role role, int itemSlot, int charmSlot, List<Frame> replies) {
        Stack item = role.bag.get(itemSlot);
        Stack charm = role.bag.get(charmSlot);
        if (item == null || item.item.kind != 8 || charm == null || charm.item.colour != item.item.colour) {
            replies.add(notice(request, "鉴定符颜色不符"));
            return;
        }
        List<Frame> kids = new ArrayList<Frame>();
        kids.add(take(role, request, charmSlot, 1));
        Item found = equipment(item.item.code, item.item.name.replace("未鉴定的", ""), 6, item.item.imageId);
        found.colour = item.item.colour;
        item.item = found;
        kids.add(placed(role, request, itemSlot));
        replies.add(GameServer.reply(87, request, kids(coinBytes(role), kids).bytes()));
    }

    /**
     * Op 88: i16 slot (-1 every damaged equipment in slots 0-83, worn and in the bag, pet
     * equipment aside, as Player.sumPower counts) -> 88 {kids: 63 {i32 0, i8 n, n x {i16 slot,
     * i16 durability}}, 146 coins}; costs (max - durability) x tier 铜板 per item.
     */
    private static void repair(Frame request, Role role, int slot, List<Frame> replies) {
        List<Integer> slots = new ArrayList<Integer>();
        int cost = 0;
        for (Map.Entry<Integer, Stack> entry : role.bag.slots.entrySet()) {
            Item item = entry.getValue().item;
            if ((slot < 0 ? entry.getKey() < 84 : entry.getKey() == slot) && item.kind == 1 && item.category < 20
                    && item.durability < item.maxDurability) {
                slots.add(entry.getKey());
                cost += (item.maxDurability - item.durability) * item.tier;
            }
        }
        if (cost > role.sheet.copper) {
            replies.add(notice(request, "铜板不足"));
            return;
        }
        role.sheet.copper -= cost;
        Out durability = new Out().writeInt(0).writeByte(slots.size());
        for (int repaired : slots) {
            Item item = role.bag.get(repaired).item;
            item.durability = item.maxDurability;
            durability.writeShort(repaired).writeShort(item.durability);
        }
        List<Frame> kids = new ArrayList<Frame>();
        kids.add(GameServer.reply(63, request, durability.bytes()));
        kids.add(CharacterDesk.walletReply(request, role.sheet));
        replies.add(GameServer.reply(88, request, kids(new Out(), kids).bytes()));
    }

    /** Op 147: i8 kind (1 warehouse, 2 remote storage), i8 number -> 147 {kind, number, kids: 146}. */
    private static void unlock(Frame request, Role role, int kind, int number, List<Frame> replies) {
        int cost = kind == 2 ? 50 : number == 3 ? 200 : 100;
        if (role.sheet.gold < cost) {
            replies.add(notice(request, "元宝不足"));
            return;
        }
        role.sheet.gold -= cost;
        if (kind == 1) {
            role.bag.warehouses = Math.max(role.bag.warehouses, number);
        }
        List<Frame> kids = new ArrayList<Frame>();
        kids.add(CharacterDesk.walletReply(request, role.sheet));
        replies.add(GameServer.reply(147, request, kids(new Out().writeByte(kind).writeByte(number), kids).bytes()));
    }
}
