/*
 * SkillDesk: the stand-in's skills. Each role keeps its skills (CharacterDesk.Sheet.skills, one
 * of each trigger type at the start) and the teacher on the map (a type-7 NPC, GameServer's NPC
 * list) teaches from one list. Answers: op 10 section 32 (the role's skills), 81 (the teacher's
 * list), 82 (learn, cost checked), 86 (give up), 75 (activate an auto skill).
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SkillDesk {

    private SkillDesk() {
    }

    /** A skill as the stand-in knows it: id, name, trigger (1 auto, 2 passive, 3 active), costs. */
    public static final class Skill {
        public final int id;
        public final String name;
        public final int trigger;
        final int mp;
        final int reqLevel;
        final int costGold;
        final String description;

        Skill(int id, String name, int trigger, int mp, int reqLevel, int costGold, String description) {
            this.id = id;
            this.name = name;
            this.trigger = trigger;
            this.mp = mp;
            this.reqLevel = reqLevel;
            this.costGold = costGold;
            this.description = description;
        }
    }

    /** The teacher's list (Npc.load type 7: i16 spellListId). */
    static final int LIST_ID = 1;

    /** What a new role knows: one skill of each trigger type. */
    static List<Skill> starting() {
        List<Skill> skills = new ArrayList<Skill>();
        skills.add(new Skill(101, "劈山掌", 3, 5, 1, 0, "一掌打向敌人。"));
        skills.add(new Skill(201, "铁布衫", 2, 0, 1, 0, "身体更加结实。"));
        skills.add(new Skill(301, "回气诀", 1, 0, 1, 0, "战斗中自动恢复内力。"));
        return skills;
    }

    /** What the teacher teaches. */
    static final Skill[] TAUGHT = {
        new Skill(102, "破空斩", 3, 8, 1, 1, "一刀斩向敌人。"),
        new Skill(103, "狂风诀", 3, 12, 30, 1, "风一样的连击。")};

    /** Section 32 (Packet.readStatusEffects): i16 activeSkillId, i8 n, n x Skill.readSkill. */
    static byte[] section(CharacterDesk.Sheet sheet) {
        GameServer.Out out = new GameServer.Out().writeShort(sheet.activeSkill);
        writeSkills(out, sheet.skills);
        return out.bytes();
    }

    static void writeSkills(GameServer.Out out, List<Skill> skills) {
        out.writeByte(skills.size());
        for (Skill skill : skills) {
            writeSkill(out, skill);
        }
    }

    /**
     * Skill.readSkill: i16 id, utf name, i8 trigger, i8 effA, i16 valA, i8 effB, i16 valB,
     * i8 enemyEff, i16 enemyVal, i16 turns, i8 range, i16 power, i16 mp, i16 maxLevel,
     * i16 weaponId, i32 amount, i8 rangeType, i8 w, i8 x, i8 y, i16 minDmg, i16 maxDmg,
     * i8 formType, i16 extra, i8 element, i8 level, i8 school, utf desc, i8 icon, i8 iconBg.
     */
    static void writeSkill(GameServer.Out out, Skill skill) {
        out.writeShort(skill.id).writeUTF(skill.name).writeByte(skill.trigger)
                .writeByte(0).writeShort(0).writeByte(0).writeShort(0).writeByte(0).writeShort(0)
                .writeShort(0).writeByte(1).writeShort(10).writeShort(skill.mp).writeShort(10)
                .writeShort(0).writeInt(0).writeByte(0).writeByte(0).writeByte(0).writeByte(0)
                .writeShort(10).writeShort(20).writeByte(0).writeShort(0).writeByte(0).writeByte(1)
                .writeByte(0).writeUTF(skill.description).writeByte(0).writeByte(0);
    }

    /**
     * Skill.readSkillLite: i16 id, utf name, i8 school, i16 mp, i8 reqLevel, i16 weapon,
     * i32 costGold, i32 costSilver, i32 costCopper, i16 reqPotential, i8 form, i8 trigger,
     * i8 range, i8 element, i8 level (1 not learned), utf desc, i8 icon, i8 iconBg.
     */
    static void writeSkillLite(GameServer.Out out, Skill skill) {
        out.writeShort(skill.id).writeUTF(skill.name).writeByte(0).writeShort(skill.mp)
                .writeByte(skill.reqLevel).writeShort(0).writeInt(skill.costGold).writeInt(0).writeInt(0)
                .writeShort(0).writeByte(0).writeByte(skill.trigger).writeByte(1).writeByte(0).writeByte(1)
                .writeUTF(skill.description).writeByte(0).writeByte(0);
    }

    static Skill find(List<Skill> skills, int id) {
        for (Skill skill : skills) {
            if (skill.id == id) {
                return skill;
            }
        }
        return null;
    }

    /** The mp a cast of that id costs the role (0 for the strike, a pet's negated id or no skill). */
    static int mp(CharacterDesk.Sheet sheet, int id) {
        Skill skill = find(sheet.skills, id);
        return skill == null ? 0 : skill.mp;
    }

    /** The teacher's rows the role has not learnt yet. */
    static List<Skill> teachable(CharacterDesk.Sheet sheet) {
        List<Skill> rows = new ArrayList<Skill>();
        for (Skill skill : TAUGHT) {
            if (find(sheet.skills, skill.id) == null) {
                rows.add(skill);
            }
        }
        return rows;
    }

    /** Answers one request of a role in the world. */
    static void answer(GameServer.Frame request, GameServer.Role self, List<GameServer.Frame> replies)
            throws IOException {
        if (self == null) {
            return;
        }
        CharacterDesk.Sheet sheet = self.sheet;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.payload));
        GameServer.Out out = new GameServer.Out();
        switch (request.opcode) {
            case 81: {
                // The teacher's list (Packet.encodeShortByteA: i16 spellListId, i8 npcCode).
                // Answers op 81 (applyCommandList): i16 listId, i8 npcCode, i8 n x readSkillLite.
                int listId = in.readShort();
                int npcCode = in.readByte();
                List<Skill> rows = listId == LIST_ID ? teachable(sheet) : new ArrayList<Skill>();
                out.writeShort(listId).writeByte(npcCode).writeByte(rows.size());
                for (Skill skill : rows) {
                    writeSkillLite(out, skill);
                }
                replies.add(GameServer.reply(81, request, out.bytes()));
                return;
            }
            case 82: {
                // Learn (Packet.encodeIntShortsByte: i32 -1 (the role), i16 listId, i16 skillId,
                // i8 npcCode). Answers op 82 (applyTradeOffer): i16 npcCode, i8 npc type 7,
                // i32 gold, silver, copper, i32 level, i32 -1, i32 potential, i16 replaced id 0,
                // i16 1 + readSkill (learnt), i16 0 (no next row). Not taught here, already
                // known, too few ingots or too low a level: op 0 (refusal).
                in.readInt();
                int listId = in.readShort();
                int skillId = in.readShort();
                int npcCode = in.readByte();
                Skill taught = null;
                for (Skill skill : TAUGHT) {
                    if (listId == LIST_ID && skill.id == skillId) {
                        taught = skill;
                    }
                }
                if (taught == null || find(sheet.skills, skillId) != null) {
                    replies.add(CharacterDesk.refusal(request, 82, "不能学习这个技能"));
                    return;
                }
                if (sheet.gold < taught.costGold || self.level < taught.reqLevel) {
                    replies.add(CharacterDesk.refusal(request, 82, "元宝或等级不足"));
                    return;
                }
                sheet.gold -= taught.costGold;
                sheet.skills.add(taught);
                out.writeShort(npcCode).writeByte(7).writeInt(sheet.gold).writeInt(sheet.silver)
                        .writeInt(sheet.copper).writeInt(self.level).writeInt(-1).writeInt(0).writeShort(0)
                        .writeShort(1);
                writeSkill(out, taught);
                out.writeShort(0);
                replies.add(GameServer.reply(82, request, out.bytes()));
                return;
            }
            case 86: {
                // Give up (Packet.encodeIntShort: i32 0 (the role), i16 skillId). Answers op 86
                // (applyTeamUpdate): i32 gold, silver, copper, i32 level, i32 0, i32 potential,
                // i16 skillId, then (SkillScreen.onAction) i8 n x readSkill, the skills left.
                in.readInt();
                int skillId = in.readShort();
                Skill known = find(sheet.skills, skillId);
                if (known == null) {
                    replies.add(CharacterDesk.refusal(request, 86, "没有这个技能"));
                    return;
                }
                sheet.skills.remove(known);
                if (sheet.activeSkill == skillId) {
                    sheet.activeSkill = 0;
                }
                out.writeInt(sheet.gold).writeInt(sheet.silver).writeInt(sheet.copper).writeInt(self.level)
                        .writeInt(0).writeInt(0).writeShort(skillId);
                writeSkills(out, sheet.skills);
                replies.add(GameServer.reply(86, request, out.bytes()));
                return;
            }
            case 75: {
                // Activate an auto skill (Packet.buildIntShortPacket: i32 0, i16 skillId, 0 for
                // none). Answers op 75 (handleSlotUpdate): i32 0, i16 skillId.
                in.readInt();
                int skillId = in.readShort();
                Skill known = find(sheet.skills, skillId);
                sheet.activeSkill = known != null && known.trigger == 1 ? skillId : 0;
                replies.add(GameServer.reply(75, request, out.writeInt(0).writeShort(sheet.activeSkill).bytes()));
                return;
            }
            default:
                return;
        }
    }
}
