/*
 * PetDesk: the stand-in's pets. A pet is a bag record of kind 4 (Inventory.Item.pet) in the pet
 * slots 84 and on; a new role gets two of one model (84, 85) and a pet's collar in its bag. The
 * deployed pet's slot is Role.petSlot (the player section's i16 petSlot); ingots are the role's
 * wallet (Role.sheet.gold).
 *
 * Pet2.readFrom (the i16-long blob after a kind-4 record's common fields): i32 code, utf name,
 * i16 体质 力量 智力 敏捷, i16 attackGrowth hpGrowth speedGrowth defenseGrowth, i8 enhance level,
 * i8 x 4 qualities, i8 gradeRating (1-4), i16 enhance cost (元宝), i8 level, i8 carryLevel,
 * i32 health, i32 energy, i32 potential, i32 exp, i32 expLimit, i16 free attribute points,
 * i16 free element points, i8 fatigue, i16 金 木 水 火 土, i32 age, i16 active skill,
 * b8 dna (bits 2-7: the model a_cw_<n>), Skill (BattleDesk.writeStrike), i8 skills,
 * i8 n x {i16 length, equipment record}, i8 buffs.
 *
 * Opcodes answered (each echoes the request's flags; GameServer.address gives the
 * non-self-targeted ones the role's id):
 *   118 deploy (i16 slot) / recall (i16 -slot): carry level within the role's level, alive, not
 *       tired out -> 118 {i16 slot}, 0 after a recall;
 *   119 rename (i16 slot, utf name): costs RENAME_COST 元宝 (op 77's tableA row 3) -> 119
 *       {i16 slot, utf name}, 146 the wallet;
 *   62 release (i16 slot, i16 -1, i8 1, i32 code, i32 -1), for a pet slot -> 62 {i16 slot, i16 -1,
 *       i8 1}; the deployed pet released is recalled;
 *   110 another role's deployed pet (i8 1, i32 role id, i32, i32) -> 110 {Pet2 blob};
 *   111 points (i32 pet, i16 x 4 attribute deltas, i16 x 5 element deltas): the added points net
 *       of the removed ones within each free pool, none below 1, each removed point one 元宝
 *       -> 43 {the pet's level record, with its free attribute points}, 111 {i32 pet, i16 health,
 *       maxHealth, 4 attributes, 5 elements} (max health 50 + 10 x 体质), 146 the wallet when
 *       points were removed;
 *   112 equipment (i32 pet, i32 old code, i16 category, i32 new code (-1 take off), i16 bag slot):
 *       the item moves from the bag slot onto the pet and what it wore into that slot, or back
 *       -> 112 {the request's fields};
 *   113 enhance (i32 pet, i32 partner): a partner of the same model, neither deployed; costs the
 *       pet's enhance cost; always succeeds: the partner is used up, the enhance level rises by
 *       one and the next costs 10 元宝 more -> 113 {i8 1, i32 pet, i8 level, kids: 62 the
 *       partner's slot, 146 the wallet}.
 *   144 (sent to the pet trainer, answered here) cure fatigue (i8 all, i16 slot, i8 npc code):
 *       each tired pet asked for costs fatigue x level copper -> 144 {i32 pet, i32 health,
 *       i32 energy, i32 exp, i8 fatigue 0} a pet, 146 the wallet.
 * A pet swapped into a battle (op 117, BattleDesk.report and DuelDesk.swap) is deployed by the
 * same rule as op 118 (send). A battle the role fights (BattleDesk.report) tires its deployed pet
 * by BATTLE_FATIGUE, told by the same op 144 frame; a monster it captures is a new pet in a
 * free pet slot (caught).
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

public final class PetDesk {
    /** 元宝 for a new name (tableA[3][0]). */
    static final int RENAME_COST = 10;
    /** The pet slots (Player: 84 and on, GameState.petSlotCount of them). */
    static final int FIRST_SLOT = 84;
    static final int SLOTS = 3;
    /** The fatigue a battle leaves on the deployed pet. */
    static final int BATTLE_FATIGUE = 5;
    /** Pet codes stay within a short: the client's list casts them (getMinionIndex((short) code)). */
    private static int nextCode = 301;

    private PetDesk() {
    }

    /** A pet as the stand-in keeps it. */
    public static final class Pet {
        public final int code;
        public String name;
        final int model;
        public int level = 1;
        public int carryLevel = 10;
        public int enhance = 0;
        public int cost = 10;
        final int gradeRating;
        public int health = 100;
        public int energy = 50;
        /** 体质, 力量, 智力, 敏捷. */
        public final short[] attributes = {5, 5, 5, 5};
        /** 金, 木, 水, 火, 土. */
        public final short[] elements = {1, 1, 1, 1, 1};
        public int attributePoints = 5;
        public int elementPoints = 5;
        public int fatigue = 0;
        /** Worn equipment by category (20, 21, 22). */
        final Map<Integer, Inventory.Item> equipment = new TreeMap<Integer, Inventory.Item>();

        Pet(String name, int model, int gradeRating) {
            this.code = nextCode++;
            this.name = name;
            this.model = model;
            this.gradeRating = gradeRating;
        }

        /** The item code worn in a category, 0 when none. */
        public int worn(int category) {
            Inventory.Item item = equipment.get(category);
            return item == null ? 0 : item.code;
        }

        int maxHealth() {
            return 50 + 10 * attributes[0];
        }

        /** The blob in Pet2.readFrom's layout. */
        byte[] blob() {
            Out out = new Out().writeInt(code).writeUTF(name);
            for (short value : attributes) {
                out.writeShort(value);
            }
            out.writeShort(10).writeShort(12).writeShort(8).writeShort(9).writeByte(enhance)
                    .writeByte(2).writeByte(2).writeByte(1).writeByte(1).writeByte(gradeRating)
                    .writeShort(cost).writeByte(level).writeByte(carryLevel).writeInt(health)
                    .writeInt(energy).writeInt(1).writeInt(0).writeInt(100).writeShort(attributePoints)
                    .writeShort(elementPoints).writeByte(fatigue);
            for (short value : elements) {
                out.writeShort(value);
            }
            out.writeInt(1).writeShort(0).writeBytes8(new byte[] {(byte) model});
            BattleDesk.writeStrike(out);
            out.writeByte(0).writeByte(equipment.size());
            for (Inventory.Item item : equipment.values()) {
                out.writeBlock(item.record());
            }
            return out.writeByte(0).bytes();
        }
    }

    // ==================== What a role holds, read by the end-to-end tests ====================

    /** The pet in a slot of the role, or null. */
    public static Pet pet(Role role, int slot) {
        synchronized (GameServer.current()) {
            Inventory.Stack stack = role.bag.get(slot);
            return stack == null ? null : stack.item.pet;
        }
    }

    // ==================== A new role's pets ====================

    /** Two pets of one model in the first pet slots, and a collar (category 21) in the bag. */
    static void give(Inventory.Bag bag) {
        bag.put(FIRST_SLOT, bundle(new Pet("小狐", 1, 1)), 1);
        bag.put(FIRST_SLOT + 1, bundle(new Pet("灰狐", 1, 2)), 1);
        bag.put(bag.freeBagSlot(), Inventory.equipment(2301, "宠物项圈", 21, 26), 1);
    }

    /** A pet caught in a battle (BattleDesk.report), of that name, in the first free pet slot: the slot, or -1. */
    static int caught(Role role, String name) {
        for (int slot = FIRST_SLOT; slot < FIRST_SLOT + SLOTS; slot++) {
            if (role.bag.get(slot) == null) {
                role.bag.put(slot, bundle(new Pet(name, 1, 1)), 1);
                return slot;
            }
        }
        return -1;
    }

    /** The pet as a bag record of kind 4. */
    private static Inventory.Item bundle(Pet pet) {
        Inventory.Item item = new Inventory.Item(4, 9000 + pet.code, "宠物", 55);
        item.pet = pet;
        return item;
    }

    /** The slot of the pet with that code, or -1. */
    private static int slotOf(Role role, int code) {
        for (int slot = FIRST_SLOT; slot < FIRST_SLOT + SLOTS; slot++) {
            Pet pet = pet(role, slot);
            if (pet != null && pet.code == code) {
                return slot;
            }
        }
        return -1;
    }

    /** Op 62 carries a pet slot (releasing a pet) rather than an item's. */
    static boolean carriesPet(Frame request) {
        int slot = request.payload.length >= 2 ? (short) (((request.payload[0] & 0xFF) << 8) | (request.payload[1] & 0xFF)) : -1;
        return slot >= FIRST_SLOT && slot < FIRST_SLOT + SLOTS;
    }

    // ==================== Requests ====================

    static void answer(Frame request, Role role, GameServer server, List<Frame> replies) throws IOException {
        if (role == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.payload));
        switch (request.opcode) {
            case 118:
                deploy(request, role, in.readShort(), replies);
                break;
            case 119:
                rename(request, role, in.readShort(), in.readUTF(), replies);
                break;
            case 62:
                release(request, role, in.readShort(), replies);
                break;
            case 110: {
                in.readByte();
                int id = in.readInt();
                for (Role other : server.getRoles()) {
                    Pet pet = other.id == id ? pet(other, other.petSlot) : null;
                    if (pet != null) {
                        replies.add(GameServer.reply(110, request, pet.blob()));
                        return;
                    }
                }
                replies.add(GameServer.notice(request, 110, "对方没有出战的宠物"));
                break;
            }
            case 111:
                points(request, role, in, replies);
                break;
            case 112:
                equip(request, role, in.readInt(), in.readInt(), in.readShort(), in.readInt(), in.readShort(), replies);
                break;
            case 113:
                enhance(request, role, in.readInt(), in.readInt(), replies);
                break;
            default:
                break;
        }
    }

    /** Op 144's frame: a pet's health, energy, exp and fatigue. */
    private static Frame tiredness(Frame request, Pet pet) {
        return GameServer.reply(144, request, new Out().writeInt(pet.code).writeInt(pet.health).writeInt(pet.energy)
                .writeInt(0).writeByte(pet.fatigue).bytes());
    }

    /** After a battle the role fought: its deployed pet tires. */
    static void tire(Frame request, Role role, List<Frame> replies) {
        Pet pet = pet(role, role.petSlot);
        if (pet != null) {
            pet.fatigue = Math.min(100, pet.fatigue + BATTLE_FATIGUE);
            replies.add(tiredness(request, pet));
        }
    }

    /** Op 144: every tired pet (all) or the one in the slot rests, for fatigue x level copper each. */
    static void cure(Frame request, Role role, DataInputStream in, List<Frame> replies) throws IOException {
        boolean all = in.readByte() == 1;
        int chosen = in.readShort();
        List<Pet> tired = new ArrayList<Pet>();
        int cost = 0;
        for (int slot = FIRST_SLOT; slot < FIRST_SLOT + SLOTS; slot++) {
            Pet pet = pet(role, slot);
            if (pet != null && pet.fatigue > 0 && (all || slot == chosen)) {
                tired.add(pet);
                cost += pet.fatigue * pet.level;
            }
        }
        if (tired.isEmpty() || role.sheet.copper < cost) {
            replies.add(GameServer.notice(request, 144, tired.isEmpty() ? "宠物没有疲劳" : "铜板不够"));
            return;
        }
        role.sheet.copper -= cost;
        for (Pet pet : tired) {
            pet.fatigue = 0;
            replies.add(tiredness(request, pet));
        }
        replies.add(CharacterDesk.walletReply(request, role.sheet));
    }

    /**
     * The pet in the slot goes to fight, deployed or swapped into a battle (op 117), if its carry
     * level is within the role's level, it is alive and not tired out: it is the deployed pet.
     */
    static Pet send(Role role, int slot) {
        Pet pet = pet(role, slot);
        if (pet == null || pet.carryLevel > role.level || pet.health <= 0 || pet.fatigue >= 100) {
            return null;
        }
        role.petSlot = slot;
        return pet;
    }

    /** Op 118: a slot of a pet deploys it; a negative slot recalls the deployed pet. */
    private static void deploy(Frame request, Role role, int slot, List<Frame> replies) {
        if (slot < 0) {
            role.petSlot = 0;
            replies.add(GameServer.reply(118, request, new Out().writeShort(0).bytes()));
            return;
        }
        if (send(role, slot) == null) {
            replies.add(GameServer.notice(request, 118, "宠物不能出战"));
            return;
        }
        replies.add(GameServer.reply(118, request, new Out().writeShort(slot).bytes()));
    }

    /** Op 119: the new name for RENAME_COST 元宝. */
    private static void rename(Frame request, Role role, int slot, String name, List<Frame> replies) {
        Pet pet = pet(role, slot);
        name = name.trim();
        if (pet == null || name.length() == 0 || name.length() > 8 || role.sheet.gold < RENAME_COST) {
            replies.add(GameServer.notice(request, 119, "不能改名"));
            return;
        }
        role.sheet.gold -= RENAME_COST;
        pet.name = name;
        replies.add(GameServer.reply(119, request, new Out().writeShort(slot).writeUTF(name).bytes()));
        replies.add(CharacterDesk.walletReply(request, role.sheet));
    }

    /** Op 62 for a pet slot: the pet leaves the bag (recalled first if deployed). */
    private static void release(Frame request, Role role, int slot, List<Frame> replies) {
        if (pet(role, slot) == null) {
            return;
        }
        role.bag.slots.remove(slot);
        if (role.petSlot == slot) {
            role.petSlot = 0;
        }
        replies.add(GameServer.reply(62, request, new Out().writeShort(slot).writeShort(-1).writeByte(1).bytes()));
    }

    /** Op 111: points added (and removed, one 元宝 each) within the free pools. */
    private static void points(Frame request, Role role, DataInputStream in, List<Frame> replies) throws IOException {
        Pet pet = pet(role, slotOf(role, in.readInt()));
        int[] deltas = new int[9];
        for (int i = 0; i < deltas.length; i++) {
            deltas[i] = in.readShort();
        }
        int attributeNet = 0;
        int elementNet = 0;
        int removed = 0;
        boolean fits = pet != null;
        for (int i = 0; fits && i < deltas.length; i++) {
            short base = i < 4 ? pet.attributes[i] : pet.elements[i - 4];
            fits = base + deltas[i] >= 1;
            removed += deltas[i] < 0 ? -deltas[i] : 0;
            attributeNet += i < 4 ? deltas[i] : 0;
            elementNet += i < 4 ? 0 : deltas[i];
        }
        if (!fits || attributeNet > pet.attributePoints || elementNet > pet.elementPoints
                || removed > role.sheet.gold) {
            replies.add(GameServer.notice(request, 111, "属性点不足"));
            return;
        }
        for (int i = 0; i < deltas.length; i++) {
            if (i < 4) {
                pet.attributes[i] += deltas[i];
            } else {
                pet.elements[i - 4] += deltas[i];
            }
        }
        pet.attributePoints -= attributeNet;
        pet.elementPoints -= elementNet;
        role.sheet.gold -= removed;
        pet.health = Math.min(pet.health, pet.maxHealth());
        // Op 111 carries no free points: the client learns them from op 43's pet branch (i32 pet,
        // i8 level, i16 力量 敏捷 智力 体质, i32 health, maxHealth, energy, maxEnergy, exp,
        // expLimit, i16 free attribute points, i16, i32), sent first with no callback id so
        // that the panel op 111 rebuilds shows what is left.
        replies.add(new Frame(43, 0, -1, new Out().writeInt(pet.code).writeByte(pet.level)
                .writeShort(pet.attributes[1]).writeShort(pet.attributes[3]).writeShort(pet.attributes[2])
                .writeShort(pet.attributes[0]).writeInt(pet.health).writeInt(pet.maxHealth()).writeInt(pet.energy)
                .writeInt(pet.energy).writeInt(0).writeInt(100).writeShort(pet.attributePoints).writeShort(0)
                .writeInt(0).bytes()));
        Out out = new Out().writeInt(pet.code).writeShort(pet.health).writeShort(pet.maxHealth());
        for (short value : pet.attributes) {
            out.writeShort(value);
        }
        for (short value : pet.elements) {
            out.writeShort(value);
        }
        replies.add(GameServer.reply(111, request, out.bytes()));
        if (removed > 0) {
            replies.add(CharacterDesk.walletReply(request, role.sheet));
        }
    }

    /** Op 112: the bag slot's equipment onto the pet (what it wore into the slot), or back off. */
    private static void equip(Frame request, Role role, int code, int oldCode, int category, int newCode,
            int bagSlot, List<Frame> replies) {
        Pet pet = pet(role, slotOf(role, code));
        Inventory.Stack stack = role.bag.get(bagSlot);
        Inventory.Item worn = pet == null ? null : pet.equipment.get(category);
        if (pet == null || bagSlot < 20 || bagSlot >= 84) {
            replies.add(GameServer.notice(request, 112, "不能装备"));
            return;
        }
        if (newCode == -1) {
            if (worn == null || stack != null) {
                replies.add(GameServer.notice(request, 112, "不能卸下"));
                return;
            }
            pet.equipment.remove(category);
            role.bag.put(bagSlot, worn, 1);
        } else {
            if (stack == null || stack.item.code != newCode || stack.item.kind != 1
                    || stack.item.category != category || category < 20 || category > 22) {
                replies.add(GameServer.notice(request, 112, "不能装备"));
                return;
            }
            pet.equipment.put(category, stack.item);
            if (worn != null) {
                role.bag.put(bagSlot, worn, 1);
            } else {
                role.bag.slots.remove(bagSlot);
            }
        }
        replies.add(GameServer.reply(112, request, new Out().writeInt(code).writeInt(oldCode).writeShort(category)
                .writeInt(newCode).writeShort(bagSlot).bytes()));
    }

    /** Op 113: the partner used up, the enhance level one higher, its cost paid. */
    private static void enhance(Frame request, Role role, int code, int partnerCode, List<Frame> replies) {
        int slot = slotOf(role, code);
        int partnerSlot = slotOf(role, partnerCode);
        Pet pet = pet(role, slot);
        Pet partner = pet(role, partnerSlot);
        if (pet == null || partner == null || slot == partnerSlot || pet.model != partner.model
                || role.petSlot == slot || role.petSlot == partnerSlot || role.sheet.gold < pet.cost) {
            replies.add(GameServer.notice(request, 113, "不能强化"));
            return;
        }
        role.sheet.gold -= pet.cost;
        role.bag.slots.remove(partnerSlot);
        pet.enhance++;
        pet.cost += 10;
        Out out = new Out().writeByte(1).writeInt(pet.code).writeByte(pet.enhance).writeByte(2);
        for (Frame kid : new Frame[] {
                GameServer.reply(62, request, new Out().writeShort(partnerSlot).writeShort(-1).writeByte(1).bytes()),
                CharacterDesk.walletReply(request, role.sheet)}) {
            out.writeByte(kid.opcode).writeByte(kid.flags).writeInt(kid.targetId).writeBlock(kid.payload);
        }
        replies.add(GameServer.reply(113, request, out.bytes()));
    }
}
