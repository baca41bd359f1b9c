/*
 * BattleDesk: the stand-in's part of the battles. It keeps no state of its own beyond the roles'
 * hp, mp, exp and copper (fields of GameServer.Role), and answers from them:
 *  - the combat tables of op 10 (section 16384, Packet.readCombatTables) and the weapon skills
 *    (section 524288, Packet.readSkillBindings), so a local battle can be built and 攻击 has a
 *    skill;
 *  - the monsters on the test map (type-1 NPC rows in the Npc.load layout, present): a bandit
 *    one strike beats, and below it a thug whose first blow beats the role;
 *  - op 30, the report of a local battle (Packet.ofSnapshot): the result is checked against the
 *    actions reported, and the reward, computed from the monster group, is applied to the role
 *    and sent back (Packet.updateBattleStats); a loss leaves the role at hp 0, a flight (a loss
 *    with a 36 among its actions) keeps its hp; each cast of a skill of the role's takes its mp;
 *    a win whose last action is a capture (114: the bandit, catchable, was taken off the field)
 *    gives the role a pet of it in a free pet slot (PetDesk.caught), sent as an item of the
 *    reply; a potion used (34, a bag slot) is one fewer in the bag (the client took it off its own
 *    already);
 *  - op 41, revive: hp and mp back to full at the spawn point, answered with the scene (op 10).
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

final class BattleDesk {

    /** The monster NPC: code, tile (below the spawn, off the row walks take), model, group. */
    static final int MONSTER_CODE = 9;
    static final int MONSTER_X = 5;
    static final int MONSTER_Y = 8;
    static final int MONSTER_MODEL = 2;
    static final int GROUP_KEY = 1;
    static final int RESPAWN_SECONDS = 5;

    /** The skill the monster strikes with, also the player's unarmed 攻击 (weapon kind 12). */
    static final int STRIKE = 1;
    /**
     * The strike's amount (ItemSlot.basePower: added to the attacker's attack) and its accuracy
     * in tenths of a percent (ItemSlot.calcDamage: a roll of 0..1000 above it misses).
     */
    static final int STRIKE_POWER = 30;
    static final int STRIKE_ACCURACY = 1000;
    /** The bandit's weak bite and the thug's blow, which no role of the test outlives. */
    static final int BITE = 2;
    static final int BITE_POWER = 5;
    static final int SMASH = 3;
    static final int SMASH_POWER = 5000;
    /** The monster's template id, and what one of them gives when beaten. */
    static final int MONSTER_ID = 1;
    static final int MONSTER_LEVEL = 1;
    static final int EXP_EACH = 10;
    static final int COPPER_EACH = 5;
    /** The monster group: ten template ids (0 empty). */
    static final int[] GROUP = {MONSTER_ID, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** The thug: NPC code, tile (the bandit's column, three tiles below it), template, group. */
    static final int THUG_CODE = 10;
    static final int THUG_X = 5;
    static final int THUG_Y = 11;
    static final int THUG_ID = 2;
    static final int THUG_GROUP_KEY = 2;

    /** A new role's hp and mp (GameServer.Role); mp is full at MAX_MP, hp at maxHp. */
    static final int MAX_HP = 100;
    static final int MAX_MP = 50;

    /** A role's full hp as the client computes it (ItemSlot.calcAccuracy) from the level and 体质 it is sent. */
    static int maxHp(GameServer.Role role) {
        return 100 + 25 * role.level + 5 * role.sheet.attributes[0];
    }

    private BattleDesk() {
    }

    /**
     * Skill.readSkill: i16 id, utf name, i8 trigger, i8 effect A, i16 value A, i8 effect B,
     * i16 value B, i8 enemy effect, i16 value, i16 turns, i8 effect range, i16 power, i16 mp cost,
     * i16 max level, i16 weapon, i32 amount, i8 range type (1 one target), i8 x 3, i16 min damage,
     * i16 max damage, i8 form (1 physical), i16 accuracy, i8 element, i8 level, i8 school, utf description,
     * i8 icon, i8 background.
     */
    static void writeStrike(GameServer.Out out) {
        writeSkill(out, STRIKE, "攻击", STRIKE_POWER);
    }

    /** A one-target physical skill of that id, name and amount, in the Skill.readSkill layout. */
    static void writeSkill(GameServer.Out out, int id, String name, int power) {
        out.writeShort(id).writeUTF(name).writeByte(0).writeByte(0).writeShort(0).writeByte(0)
                .writeShort(0).writeByte(0).writeShort(0).writeShort(0).writeByte(1).writeShort(100)
                .writeShort(0).writeShort(1).writeShort(0).writeInt(power).writeByte(1).writeByte(0)
                .writeByte(0).writeByte(0).writeShort(8).writeShort(14).writeByte(1).writeShort(STRIKE_ACCURACY)
                .writeByte(0).writeByte(1).writeByte(0).writeUTF("普通攻击。").writeByte(1).writeByte(0);
    }

    /**
     * Section 16384: i8 skills, skills; i8 item rules (none); i8 templates, each in the Pet.read
     * layout (i16 id, utf name, i8 colour, i16 asset, i8 level, i32 catchable, i16 rule,
     * i16 health, attack, defense, speed, magic, i32 hp and mp of a monster, i16 x 8, i32 exp, i16 x 4,
     * i8 n x {i16 skill, i8 count}); i8 groups, each i16 key and ten i16 template ids.
     */
    static byte[] combatTables() {
        GameServer.Out out = new GameServer.Out().writeByte(3);
        writeStrike(out);
        writeSkill(out, BITE, "撕咬", BITE_POWER);
        writeSkill(out, SMASH, "重击", SMASH_POWER);
        out.writeByte(0);
        out.writeByte(2);
        writeTemplate(out, MONSTER_ID, "山贼", 30, BITE, 1);
        writeTemplate(out, THUG_ID, "恶霸", 5000, SMASH, 0);
        out.writeByte(2).writeShort(GROUP_KEY);
        for (int id : GROUP) {
            out.writeShort(id);
        }
        out.writeShort(THUG_GROUP_KEY).writeShort(THUG_ID);
        for (int i = 1; i < GROUP.length; i++) {
            out.writeShort(0);
        }
        return out.bytes();
    }

    /** A monster template (Pet.read) of that id, name and hp, striking with that skill; catchable 0 or 1. */
    private static void writeTemplate(GameServer.Out out, int id, String name, int hp, int skill, int catchable) {
        out.writeShort(id).writeUTF(name).writeByte(0).writeShort(1)
                .writeByte(MONSTER_LEVEL).writeInt(catchable).writeShort(0)
                .writeShort(20).writeShort(6).writeShort(2).writeShort(5).writeShort(1)
                .writeInt(hp).writeInt(20);
        for (int i = 0; i < 8; i++) {
            out.writeShort(0);
        }
        out.writeInt(0).writeShort(0).writeShort(0).writeShort(0).writeShort(0)
                .writeByte(1).writeShort(skill).writeByte(1);
    }

    /** Section 524288: i8 n x {i8 weapon kind, skill}, then the skill of kind 11. */
    static byte[] weaponSkills() {
        GameServer.Out out = new GameServer.Out().writeByte(1).writeByte(12);
        writeStrike(out);
        writeStrike(out);
        return out.bytes();
    }

    /**
     * The monster's row of section 2048 (Npc.load): i8 code, i8 type 1, i16 x, i16 y (pixels),
     * i16 model, i8, i8, i16, utf name, utf greeting, i8 flags (2 present), i8 wander, i8 dir,
     * then for type 1 i16 group key, i16 respawn seconds.
     */
    /** The monster's row in the NPC list (NpcDesk.NPCS): type 1, i16 group key, i16 respawn. */
    static NpcDesk.NpcRow monster() {
        return new NpcDesk.NpcRow(MONSTER_CODE, 1, MONSTER_X, MONSTER_Y, MONSTER_MODEL, "山贼", "",
                NpcDesk.PRESENT, new GameServer.Out().writeShort(GROUP_KEY).writeShort(RESPAWN_SECONDS).bytes());
    }

    /** The thug's row in the NPC list: the bandit's row with its own code, tile and group. */
    static NpcDesk.NpcRow thug() {
        return new NpcDesk.NpcRow(THUG_CODE, 1, THUG_X, THUG_Y, MONSTER_MODEL, "恶霸", "",
                NpcDesk.PRESENT, new GameServer.Out().writeShort(THUG_GROUP_KEY).writeShort(RESPAWN_SECONDS).bytes());
    }

    /**
     * Op 30 from a local battle (Packet.ofSnapshot): i16 group key, i8 result (0 lost, 1 won,
     * 2 draw), i32 seed, i32 hp and i32 mp at the start, i32 x, i32 y (pixels), i8 n x {i16 time
     * (10 ms), the action: 33 i16 skill i8 target | 34 i16 slot i8 target | 117 i16 pet slot |
     * 114 i8 target | 36}. A win is believed only for the group of the monster and with at least
     * one action of the player (never against the thug); otherwise it counts as an error (3) and
     * gives nothing. A pet swapped in is the deployed one (PetDesk.send).
     * Answers op 30 (Packet.updateBattleStats): i8 npc code, i16, i8 result, i32 hp, i32 mp,
     * i32 exp gained, i32 gold, i32 silver, i32 copper, i32 contribution (absolute), i32,
     * i32 pet id, i32 pet exp, i32, i8 items, i8 quest goals.
     */
    static void report(GameServer.Frame request, DataInputStream in, GameServer.Role role,
            List<GameServer.Frame> replies) throws IOException {
        if (role == null) {
            return;
        }
        int group = in.readShort();
        int result = in.readByte();
        in.readInt();
        in.readInt();
        in.readInt();
        in.readInt();
        in.readInt();
        int count = in.readByte();
        int actions = 0;
        int action = 0;
        boolean fled = false;
        List<Integer> potions = new java.util.ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
            in.readShort();
            action = in.readByte();
            if (action == 34) {
                potions.add((int) in.readShort());
                in.readByte();
            }
            if (action == 117) {
                PetDesk.send(role, in.readShort());
            }
            int length = action == 114 ? 1 : 0;
            if (action == 33) {
                role.mp = Math.max(0, role.mp - SkillDesk.mp(role.sheet, in.readShort()));
                length = 1;
            }
            for (int n = 0; n < length; n++) {
                in.readByte();
            }
            fled |= action == 36;
            if (action == 33 || action == 34 || action == 114) {
                actions++;
            }
        }
        int monsters = 0;
        for (int id : GROUP) {
            monsters += id == MONSTER_ID ? 1 : 0;
        }
        boolean thug = group == THUG_GROUP_KEY;
        if (group != GROUP_KEY && !thug || result < 0 || result > 2 || result == 1 && (actions == 0 || thug)) {
            result = 3;
        }
        int exp = 0;
        int copper = 0;
        if (result == 1) {
            exp = EXP_EACH * MONSTER_LEVEL * monsters;
            copper = COPPER_EACH * MONSTER_LEVEL * monsters;
        } else if (result == 0 && !fled) {
            role.hp = 0;
        }
        NpcDesk.of(role).exp += exp;
        role.sheet.copper += copper;
        for (int slot : potions) {
            if (Inventory.potion(role, slot) != null) {
                Inventory.take(role, request, slot, 1);
            }
        }
        int petSlot = result == 1 && action == 114 && !thug ? PetDesk.caught(role, "山贼") : -1;
        GameServer.Out items = new GameServer.Out().writeByte(petSlot < 0 ? 0 : 1);
        if (petSlot >= 0) {
            items.writeShort(petSlot).writeByte(1).writeBlock(role.bag.get(petSlot).item.record());
        }
        replies.add(new GameServer.Frame(30, request.flags, -1, new GameServer.Out().writeByte(thug ? THUG_CODE : MONSTER_CODE)
                .writeShort(0).writeByte(result).writeInt(role.hp).writeInt(role.mp).writeInt(exp)
                .writeInt(role.sheet.gold).writeInt(role.sheet.silver).writeInt(role.sheet.copper).writeInt(0).writeInt(0)
                .writeInt(0).writeInt(0).writeInt(0).write(items.bytes()).writeByte(0).bytes()));
        if (result != 3) {
            PetDesk.tire(request, role, replies);
        }
    }

    /** Op 41 (revive, no payload): full hp and mp at the spawn point, answered with op 10. */
    static boolean revive(GameServer.Role role) {
        if (role == null) {
            return false;
        }
        role.hp = maxHp(role);
        role.mp = MAX_MP;
        role.tileX = GameServer.SPAWN_X;
        role.tileY = GameServer.SPAWN_Y;
        return true;
    }
}
