/*
 * DuelDesk: the battles the stand-in runs itself between the role and another role in the world,
 * a duel (op 31 kind 2) or a spar (kind 3). It keeps each open fight (both roles, their hp, the
 * start time) and answers from it:
 *  - op 31 (Packet.ofByteIntByte: i8 kind, i32 the other role's id, i8 npc): the other role, a
 *    role the stand-in plays itself, takes the duel or the spar at once; answered with op 31
 *    (Packet.loadMapState, mode the kind) listing both sides;
 *  - op 33 (Packet.ofShortByte: i16 skill, negative for the pet, i8 target): the strike of the
 *    role or of its pet, then the other side's answer (the stand-in plays it: the same strike on
 *    the role), each an op-33 event frame with the hp change (op 35) nested; hp falls by the
 *    strike's power (BattleDesk.STRIKE_POWER), a skill of the role's takes its mp;
 *  - op 34 (Packet.encodeShortByte: i16 bag slot, i8 target): a potion heals the role by its
 *    value, op 34 (i64 time, i8 unit, i8 target, i8, i8 1 nested op 35) and op 62 for the bag;
 *  - op 117 (Packet.createShortBuffer: i16 pet slot): the pet comes out beside the role and is
 *    the deployed one from then on (PetDesk.send), op 117 (i64 time, i8 owner, i8 slot, i32 code,
 *    utf name, b8 dna, i16 interval, i32 hp, mp, max hp, max mp);
 *  - op 150 (i32 0 for the role or its pet's code, i8 1 auto on, 0 off): the stand-in strikes for
 *    that side, once a second, on the role's requests (deliver);
 *  - op 36 (flee, empty): op 36 (i64 time, i8 unit, i8 1), the role leaves the fight;
 *  - op 114 is not sent: the client refuses to capture a role;
 *  - the end, when one side's hp is gone or the role fled: op 30 (Packet.updateBattleStats) with
 *    the result and the hp the fight left, which the roles keep after a duel; a spar leaves their
 *    hp as it was.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DuelDesk {

    /** The slots of the two sides (Packet.loadMapState: 0-9 one side, 10-19 the other). */
    static final int SELF_SLOT = 15;
    static final int OTHER_SLOT = 5;
    /** The role's pet, beside it (BattleScreen: the owner's slot - 1 on that side). */
    static final int PET_SLOT = 14;
    /** Each side's time between actions, in 10 ms. */
    static final int TICK = 100;

    /** One open fight: the role that asked, the other role, their hp, when it began. */
    static final class Fight {
        final int id;
        final GameServer.Role self;
        final GameServer.Role other;
        final int kind;
        int selfHp;
        int otherHp;
        final long start = System.currentTimeMillis();
        /** The role's pet once swapped in, the slots on auto, when the stand-in last struck for them. */
        PetDesk.Pet pet;
        final java.util.Set<Integer> auto = new java.util.TreeSet<Integer>();
        long lastRound;

        Fight(int id, GameServer.Role self, GameServer.Role other, int kind) {
            this.id = id;
            this.kind = kind;
            this.self = self;
            this.other = other;
            this.selfHp = self.hp;
            this.otherHp = other.hp;
        }
    }

    /** The open fights, by the id of the role that asked. */
    private static final Map<Integer, Fight> FIGHTS = new HashMap<Integer, Fight>();
    private static int nextId = 1;

    private DuelDesk() {
    }

    /**
     * Op 31 kind 2 or 3: a duel or a spar with the other role when both are in the world and
     * alive; else a notice. Kind 1 (an NPC's fight led by a team leader) is not answered here.
     */
    static synchronized void open(GameServer server, GameServer.Frame request, DataInputStream in,
            GameServer.Role role, List<GameServer.Frame> replies) throws IOException {
        int kind = in.readByte();
        int otherId = in.readInt();
        if (role == null || kind != 2 && kind != 3) {
            return;
        }
        GameServer.Role other = null;
        for (GameServer.Role each : server.getRoles()) {
            if (each.id == otherId && each.inWorld) {
                other = each;
            }
        }
        if (other == null || other == role || role.hp <= 0 || other.hp <= 0) {
            replies.add(GameServer.notice(request, 31, "对方现在不能应战"));
            return;
        }
        Fight fight = new Fight(nextId++, role, other, kind);
        FIGHTS.put(role.id, fight);
        GameServer.Out out = new GameServer.Out().writeByte(kind).writeByte(role.tileX).writeByte(role.tileY)
                .writeLong(0).writeInt(fight.id).writeByte(2);
        writeUnit(out, SELF_SLOT, role, fight.selfHp);
        writeUnit(out, OTHER_SLOT, other, fight.otherHp);
        replies.add(new GameServer.Frame(31, request.flags, -1, out.bytes()));
    }

    /**
     * A side of op 31: i8 slot, i8 type 2, utf name, i16 elapsed (10 ms), i16 interval, i32 hp,
     * i32 mp, i32 max hp, i32 max mp, i8 buffs (none), i32 code, b8 appearance.
     */
    private static void writeUnit(GameServer.Out out, int slot, GameServer.Role role, int hp) {
        out.writeByte(slot).writeByte(2).writeUTF(role.name).writeShort(0).writeShort(TICK).writeInt(hp)
                .writeInt(role.mp).writeInt(BattleDesk.maxHp(role)).writeInt(BattleDesk.MAX_MP).writeByte(0)
                .writeInt(role.id).writeBytes8(role.appearance);
    }

    /** The open fight of the role, or null. */
    private static Fight fight(GameServer.Role role) {
        return role == null ? null : FIGHTS.get(role.id);
    }

    /** Op 33 in a fight: the strike of the role or of its pet (a negative skill), and the answer. */
    static synchronized void strike(GameServer.Frame request, DataInputStream in, GameServer.Role role,
            List<GameServer.Frame> replies) throws IOException {
        Fight fight = fight(role);
        if (fight == null) {
            return;
        }
        int skill = in.readShort();
        in.readByte();
        role.mp = Math.max(0, role.mp - SkillDesk.mp(role.sheet, skill));
        round(request.flags, fight, skill < 0 ? PET_SLOT : SELF_SLOT, replies);
    }

    /** A strike of a side on the other role and, while that stands, its answer on the role. */
    private static void round(int flags, Fight fight, int striker, List<GameServer.Frame> replies) {
        fight.otherHp = Math.max(0, fight.otherHp - BattleDesk.STRIKE_POWER);
        replies.add(event(flags, fight, striker, OTHER_SLOT));
        if (fight.otherHp > 0) {
            fight.selfHp = Math.max(0, fight.selfHp - BattleDesk.STRIKE_POWER);
            replies.add(event(flags, fight, OTHER_SLOT, SELF_SLOT));
        }
        if (fight.otherHp == 0 || fight.selfHp == 0) {
            end(flags, fight, fight.otherHp == 0 ? 1 : 0, replies);
        }
    }

    /** Op 34 in a fight: a potion in the role's bag heals the role by its value, capped at max hp. */
    static synchronized void use(GameServer.Frame request, DataInputStream in, GameServer.Role role,
            List<GameServer.Frame> replies) throws IOException {
        Fight fight = fight(role);
        int slot = in.readShort();
        in.readByte();
        Inventory.Stack stack = fight == null ? null : Inventory.potion(role, slot);
        if (stack == null) {
            return;
        }
        int heal = Math.min(stack.item.value, BattleDesk.maxHp(role) - fight.selfHp);
        fight.selfHp += heal;
        replies.add(Inventory.take(role, request, slot, 1));
        replies.add(new GameServer.Frame(34, request.flags, -1, new GameServer.Out()
                .writeLong(System.currentTimeMillis() - fight.start).writeByte(SELF_SLOT).writeByte(SELF_SLOT)
                .writeByte(0).writeByte(1).write(hp(SELF_SLOT, heal)).bytes()));
    }

    /** Op 117 in a fight: the pet in the slot comes out beside the role, if it may fight. */
    static synchronized void swap(GameServer.Frame request, DataInputStream in, GameServer.Role role,
            List<GameServer.Frame> replies) throws IOException {
        Fight fight = fight(role);
        PetDesk.Pet pet = fight == null ? null : PetDesk.send(role, in.readShort());
        if (pet == null) {
            return;
        }
        fight.pet = pet;
        replies.add(new GameServer.Frame(117, request.flags, -1, new GameServer.Out()
                .writeLong(System.currentTimeMillis() - fight.start).writeByte(SELF_SLOT).writeByte(PET_SLOT)
                .writeInt(pet.code).writeUTF(pet.name).writeBytes8(new byte[] {(byte) pet.model}).writeShort(TICK)
                .writeInt(pet.health).writeInt(pet.energy).writeInt(pet.maxHealth()).writeInt(pet.energy).bytes()));
    }

    /** Op 150 in a fight: auto on or off for the role (id 0) or its pet (its code). */
    static synchronized void auto(DataInputStream in, GameServer.Role role) throws IOException {
        Fight fight = fight(role);
        int id = in.readInt();
        boolean on = in.readByte() == 1;
        int slot = id == 0 ? SELF_SLOT : fight != null && fight.pet != null && fight.pet.code == id ? PET_SLOT : -1;
        if (fight == null || slot < 0) {
            return;
        } else if (on) {
            fight.auto.add(slot);
        } else {
            fight.auto.remove(slot);
        }
    }

    /** With each request of the role: a strike for each side on auto, a second after the last. */
    static synchronized void deliver(GameServer.Role role, List<GameServer.Frame> replies) {
        Fight fight = fight(role);
        long now = System.currentTimeMillis();
        if (fight == null || fight.auto.isEmpty() || now - fight.lastRound < TICK * 10) {
            return;
        }
        fight.lastRound = now;
        for (int slot : fight.auto) {
            if (fight(role) == fight) {
                round(0, fight, slot, replies);
            }
        }
    }

    /**
     * An op-33 event (Packet.startBattle): i64 time (ms since the start), i8 unit, i8 target,
     * i8 range (1 one target), i8 move, i8 action, i8 level, i16 cast effect, i16 hit effect,
     * utf skill, i8 1 nested frame: the hp change.
     */
    private static GameServer.Frame event(int flags, Fight fight, int unit, int target) {
        GameServer.Out out = new GameServer.Out().writeLong(System.currentTimeMillis() - fight.start)
                .writeByte(unit).writeByte(target).writeByte(1).writeByte(0).writeByte(0).writeByte(0)
                .writeShort(8).writeShort(14).writeUTF("攻击").writeByte(1)
                .write(hp(target, -BattleDesk.STRIKE_POWER));
        return new GameServer.Frame(33, flags, -1, out.bytes());
    }

    /** A nested op-35 frame (Packet.read): i8 unit, i8 1 hp, i32 the change, i8 flag 0. */
    private static byte[] hp(int unit, int change) {
        return new GameServer.Out().writeByte(35).writeByte(0).writeInt(-1).writeBlock(new GameServer.Out()
                .writeByte(unit).writeByte(1).writeInt(change).writeByte(0).bytes()).bytes();
    }

    /** Op 36 in a fight: the role flees (op 36: i64 time, i8 unit, i8 1), and the fight ends lost. */
    static synchronized void flee(GameServer.Frame request, GameServer.Role role, List<GameServer.Frame> replies) {
        Fight fight = fight(role);
        if (fight == null) {
            return;
        }
        replies.add(new GameServer.Frame(36, request.flags, -1, new GameServer.Out()
                .writeLong(System.currentTimeMillis() - fight.start).writeByte(SELF_SLOT).writeByte(1).bytes()));
        end(request.flags, fight, 0, replies);
    }

    /** The end: after a duel both roles keep the hp the fight left; op 30 to the role with the result. */
    private static void end(int flags, Fight fight, int result, List<GameServer.Frame> replies) {
        FIGHTS.remove(fight.self.id);
        if (fight.kind == 2) {
            fight.self.hp = fight.selfHp;
            fight.other.hp = fight.otherHp;
        }
        replies.add(new GameServer.Frame(30, flags, -1, new GameServer.Out().writeByte(-1)
                .writeShort(0).writeByte(result).writeInt(fight.self.hp).writeInt(fight.self.mp).writeInt(0)
                .writeInt(fight.self.sheet.gold).writeInt(fight.self.sheet.silver).writeInt(fight.self.sheet.copper)
                .writeInt(0).writeInt(0).writeInt(0).writeInt(0).writeInt(0).writeByte(0).writeByte(0).bytes()));
    }
}
