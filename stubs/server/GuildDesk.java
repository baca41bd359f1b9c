/*
 * GuildDesk: the stand-in's guilds. It keeps each guild (name, leader, members with ranks,
 * applicants with their text, notice, intro, tax, treasury, buildings and materials) and the
 * coins of the roles that donate, and answers the guild requests from them in the layouts the
 * client's readers parse:
 *   120 create (MainCanvas case 137/147: utf name, i8 0)      -> 120 i32 id, utf name, i8 rank
 *   121 apply / cancel (GuildPanel: i32 guildId, utf text)    -> 121 i32 -id (pending) or 0, utf name, i8 0
 *   122 approve / refuse (GuildMemberScreen: i32 roleId, i8 yes, utf)
 *                                                             -> 122 i32 guildId, i32 roleId, i8 1|0;
 *                                                                the applicant gets 121 (and 125 around)
 *   123 invite (i32 roleId)                                   -> the invitee gets 123 i32 inviterId,
 *                                                                utf inviterName, i32 guildId, utf name
 *   124 answer to an invite (i32 inviterId, i32 guildId, i8 yes) -> 121 as for an approval
 *   126 notice and intro (utf, utf)                           -> 126 utf notice, utf intro
 *   127 list (i16 offset, i8 20)                              -> 127 i16 total, i16 offset, i8 n,
 *                                                                n x GuildRecord.readSummary
 *   128 members / applicants (i32 id, i16 offset, i8 20, i8 list 1|3)
 *                                                             -> 128 i32 id, i16 total, i16 offset,
 *                                                                i8 list, i8 n, n x member row
 *   129 rank, kick, quit (i32 roleId, i8 2|1|-1)              -> 129 i32 roleId, i8 rank
 *   130 disband (no payload)                                  -> 130 i32 id, utf name (every member)
 *   131 donate (i32 gold, silver, copper, itemCode, count)    -> 131 i32 treasury gold, silver, copper,
 *                                                                i32 material, utf, i32 amount,
 *                                                                kids: 146 (the donor's coins)
 *   133 tax (i16)                                             -> 133 i16 rate
 *   134 info (i32 id)                                         -> 134 GuildRecord.readDetail
 *   16 enter the grounds (i16 -1, i8 0, i8 0, i8 npc, i32 id)  -> 10 the scene (the stand-in has one map)
 * Ops 127, 128, 129, 131 and 134 answer a screen's callback: their flags are echoed and the
 * role's id is their target (GameServer.address). What concerns another role (an approval, a
 * kick, a disband, an invite) waits in that role's box until its next request (deliver).
 * The other party of a test may be a role the stand-in plays itself (GameServer.playRole), with
 * apply, approve and create below.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GuildDesk {

    /** Price table A, row 4 (create a guild): gold needed (kept), silver, copper spent. */
    static final int[] CREATE_COST = {10, 0, 0};

    /** A member or an applicant: the role, its rank (3 leader, 2 vice, 1 member) or its text. */
    public static final class Member {
        public final GameServer.Role role;
        public volatile int rank;
        final String text;

        Member(GameServer.Role role, int rank, String text) {
            this.role = role;
            this.rank = rank;
            this.text = text;
        }
    }

    /** A guild as the stand-in keeps it. */
    public static final class Guild {
        public final int id;
        public final String name;
        public final Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
        public final Map<Integer, Member> applicants = new LinkedHashMap<Integer, Member>();
        public volatile String notice = "";
        public volatile String intro = "";
        public volatile int tax = 0;
        public volatile int gold;
        public volatile int silver;
        public volatile int copper;
        int level = 1;
        /** Buildings, kind to level: the headquarters (1) from the start. */
        final Map<Integer, Integer> buildings = new LinkedHashMap<Integer, Integer>();
        /** Materials given, id to {amount}, with their names. */
        final Map<Integer, Integer> materials = new LinkedHashMap<Integer, Integer>();
        final Map<Integer, String> materialNames = new HashMap<Integer, String>();

        Guild(int id, String name) {
            this.id = id;
            this.name = name;
            buildings.put(1, 1);
        }

        public synchronized List<Member> getMembers() {
            return new ArrayList<Member>(members.values());
        }

        Member leader() {
            for (Member member : members.values()) {
                if (member.rank == 3) {
                    return member;
                }
            }
            return null;
        }
    }

    private final Map<Integer, Guild> guilds = new LinkedHashMap<Integer, Guild>();
    private int nextGuildId = 1;
    /** Frames for roles, sent with their next request. */
    private final Map<Integer, List<GameServer.Frame>> boxes = new HashMap<Integer, List<GameServer.Frame>>();

    // ==================== For tests (the other party) ====================

    public synchronized Guild find(String name) {
        for (Guild guild : guilds.values()) {
            if (guild.name.equals(name)) {
                return guild;
            }
        }
        return null;
    }

    /** The guild a role is a member of, or null. */
    public synchronized Guild guildOf(GameServer.Role role) {
        for (Guild guild : guilds.values()) {
            if (guild.members.containsKey(role.id)) {
                return guild;
            }
        }
        return null;
    }

    /** A role creates a guild and leads it (op 120 without the checks of the client). */
    public synchronized Guild create(GameServer.Role leader, String name) {
        Guild guild = new Guild(nextGuildId++, name);
        guild.members.put(leader.id, new Member(leader, 3, ""));
        guilds.put(guild.id, guild);
        return guild;
    }

    /** A role applies to a guild with a text (op 121). */
    public synchronized void apply(GameServer.Role role, Guild guild, String text) {
        guild.applicants.put(role.id, new Member(role, 0, text));
    }

    /** The guild's leader takes in (or refuses) an applicant (op 122). */
    public synchronized void approve(Guild guild, GameServer.Role role, boolean yes) {
        Member applicant = guild.applicants.remove(role.id);
        if (applicant == null) {
            return;
        }
        if (yes && guildOf(role) == null) {
            guild.members.put(role.id, new Member(role, 1, ""));
            post(role.id, frame(121, 0, role.id, new GameServer.Out().writeInt(guild.id).writeUTF(guild.name)
                    .writeByte(1).bytes()));
        } else {
            post(role.id, frame(121, 0, -1, new GameServer.Out().writeInt(0).writeUTF(guild.name)
                    .writeByte(0).bytes()));
        }
    }

    // ==================== Requests ====================

    private static GameServer.Frame frame(int opcode, int flags, int targetId, byte[] payload) {
        return new GameServer.Frame(opcode, flags, targetId, payload);
    }

    /** Op 0, kind 5: a box that leaves the player in the world. */
    private static GameServer.Frame refuse(GameServer.Frame request, String text) {
        return frame(0, 0, -1, new GameServer.Out().writeShort(request.opcode).writeByte(5).writeUTF(text).bytes());
    }

    private void post(int roleId, GameServer.Frame frame) {
        List<GameServer.Frame> box = boxes.get(roleId);
        if (box == null) {
            box = new ArrayList<GameServer.Frame>();
            boxes.put(roleId, box);
        }
        box.add(frame);
    }

    /** Adds what waits for the role in the world to the reply of its request. */
    synchronized void deliver(GameServer.Role self, List<GameServer.Frame> replies) {
        if (self != null && boxes.containsKey(self.id)) {
            replies.addAll(boxes.remove(self.id));
        }
    }

    /** Op 10 section 2's guild fields: i32 groupId, utf groupName, i8 iconType, i8 rank. */
    synchronized byte[] playerFields(GameServer.Role role) {
        Guild guild = guildOf(role);
        GameServer.Out out = new GameServer.Out();
        if (guild == null) {
            for (Guild applied : guilds.values()) {
                if (applied.applicants.containsKey(role.id)) {
                    return out.writeInt(-applied.id).writeUTF(applied.name).writeByte(0).writeByte(0).bytes();
                }
            }
            return out.writeInt(0).writeUTF("").writeByte(0).writeByte(0).bytes();
        }
        int rank = guild.members.get(role.id).rank;
        return out.writeInt(guild.id).writeUTF(guild.name).writeByte(rank).writeByte(rank).bytes();
    }

    /** The role's gold, silver and copper (its wallet, Role.sheet), to be handed back by setCoins. */
    synchronized int[] coinsOf(GameServer.Role role) {
        return new int[] {role.sheet.gold, role.sheet.silver, role.sheet.copper};
    }

    private static void setCoins(GameServer.Role role, int[] owned) {
        role.sheet.gold = owned[0];
        role.sheet.silver = owned[1];
        role.sheet.copper = owned[2];
    }

    /** Op 16 with tile -1: whether the role may enter the grounds of the guild it names. */
    synchronized boolean grounds(GameServer.Frame request, GameServer.Role self) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.payload));
        if (self == null || in.readShort() != -1) {
            return false;
        }
        in.readByte();
        in.readByte();
        in.readByte();
        Guild guild = guilds.get(in.readInt());
        return guild != null && guild.members.containsKey(self.id);
    }

    /** Answers one guild request of the role in the world. */
    synchronized void answer(GameServer.Frame request, GameServer.Role self, List<GameServer.Frame> replies)
            throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.payload));
        if (self == null) {
            return;
        }
        Guild mine = guildOf(self);
        Member me = mine == null ? null : mine.members.get(self.id);
        switch (request.opcode) {
            case 120: {
                String name = in.readUTF().trim();
                int[] owned = coinsOf(self);
                if (mine != null) {
                    replies.add(refuse(request, "你已经有帮派了"));
                } else if (name.length() == 0 || name.length() > 10 || find(name) != null) {
                    replies.add(refuse(request, "帮派名不可用"));
                } else if (self.level < 10 || owned[0] < CREATE_COST[0] || owned[2] < CREATE_COST[2]) {
                    replies.add(refuse(request, "条件不足，不能建立帮派"));
                } else {
                    owned[2] -= CREATE_COST[2];
                    setCoins(self, owned);
                    cancelApplications(self);
                    Guild guild = create(self, name);
                    replies.add(GameServer.reply(120, request, new GameServer.Out().writeInt(guild.id).writeUTF(guild.name)
                            .writeByte(3).bytes()));
                }
                return;
            }
            case 121: {
                int id = in.readInt();
                String text = in.readUTF();
                Guild guild = guilds.get(id);
                if (id == 0) {
                    cancelApplications(self);
                    replies.add(GameServer.reply(121, request, new GameServer.Out().writeInt(0).writeUTF("").writeByte(0).bytes()));
                } else if (mine != null || guild == null) {
                    replies.add(refuse(request, "不能申请加入这个帮派"));
                } else {
                    cancelApplications(self);
                    apply(self, guild, text);
                    replies.add(GameServer.reply(121, request, new GameServer.Out().writeInt(-guild.id).writeUTF(guild.name)
                            .writeByte(0).bytes()));
                }
                return;
            }
            case 122: {
                int roleId = in.readInt();
                boolean yes = in.readByte() == 1;
                Member applicant = mine == null ? null : mine.applicants.get(roleId);
                if (applicant == null || me.rank < 2) {
                    replies.add(refuse(request, "没有这个申请者"));
                    return;
                }
                approve(mine, applicant.role, yes);
                replies.add(GameServer.reply(122, request, new GameServer.Out().writeInt(yes ? mine.id : 0).writeInt(roleId)
                        .writeByte(yes ? 1 : 0).bytes()));
                return;
            }
            case 123: {
                int roleId = in.readInt();
                if (me == null || me.rank < 2) {
                    replies.add(refuse(request, "你不能邀请入帮"));
                    return;
                }
                post(roleId, frame(123, 0, roleId, new GameServer.Out().writeInt(self.id).writeUTF(self.name)
                        .writeInt(mine.id).writeUTF(mine.name).bytes()));
                return;
            }
            case 124: {
                in.readInt();
                Guild guild = guilds.get(in.readInt());
                if (in.readByte() == 1 && guild != null && mine == null) {
                    cancelApplications(self);
                    guild.members.put(self.id, new Member(self, 1, ""));
                    replies.add(frame(121, 0, self.id, new GameServer.Out().writeInt(guild.id).writeUTF(guild.name)
                            .writeByte(1).bytes()));
                }
                return;
            }
            case 126: {
                String notice = in.readUTF();
                String intro = in.readUTF();
                if (me == null || me.rank < 2) {
                    replies.add(refuse(request, "你不能修改"));
                    return;
                }
                mine.notice = notice;
                if (me.rank == 3) {
                    mine.intro = intro;
                }
                replies.add(GameServer.reply(126, request, new GameServer.Out().writeUTF(mine.notice).writeUTF(mine.intro).bytes()));
                return;
            }
            case 127: {
                int offset = Math.max(0, in.readShort());
                int count = in.readByte();
                List<Guild> all = new ArrayList<Guild>(guilds.values());
                int end = Math.min(all.size(), offset + count);
                GameServer.Out out = new GameServer.Out().writeShort(all.size()).writeShort(offset)
                        .writeByte(Math.max(0, end - offset));
                for (int i = offset; i < end; i++) {
                    Guild guild = all.get(i);
                    Member leader = guild.leader();
                    out.writeInt(guild.id).writeUTF(guild.name).writeUTF(leader == null ? "" : leader.role.name)
                            .writeByte(0).writeByte(guild.level).writeInt(prosperity(guild))
                            .writeShort(guild.members.size()).writeShort(cap(guild)).writeUTF(guild.intro);
                }
                replies.add(GameServer.reply(127, request, out.bytes()));
                return;
            }
            case 128: {
                Guild guild = guilds.get(in.readInt());
                int offset = Math.max(0, in.readShort());
                int count = in.readByte();
                int list = in.readByte();
                List<Member> rows = guild == null ? new ArrayList<Member>()
                        : new ArrayList<Member>((list == 3 ? guild.applicants : guild.members).values());
                int end = Math.min(rows.size(), offset + count);
                GameServer.Out out = new GameServer.Out().writeInt(guild == null ? 0 : guild.id)
                        .writeShort(rows.size()).writeShort(offset).writeByte(list).writeByte(Math.max(0, end - offset));
                for (int i = offset; i < end; i++) {
                    Member row = rows.get(i);
                    out.writeInt(row.role.id).writeUTF(row.role.name).writeBytes8(row.role.appearance)
                            .writeByte(row.role.level).writeByte(row.rank).writeByte(row.role.inWorld ? 1 : 0)
                            .writeUTF("").writeUTF(row.text).writeLong(0).writeByte(0);
                }
                replies.add(GameServer.reply(128, request, out.bytes()));
                return;
            }
            case 129: {
                int roleId = in.readInt();
                int rank = in.readByte();
                Member target = mine == null ? null : mine.members.get(roleId);
                boolean quit = roleId == self.id && rank < 0 && me != null && me.rank != 3;
                boolean kick = target != null && roleId != self.id && rank < 0 && me.rank > target.rank;
                boolean promote = target != null && me.rank == 3 && target.rank != 3 && (rank == 1 || rank == 2);
                if (!quit && !kick && !promote) {
                    replies.add(refuse(request, "不能这样做"));
                    return;
                }
                if (rank < 0) {
                    mine.members.remove(roleId);
                } else {
                    target.rank = rank;
                }
                replies.add(GameServer.reply(129, request, new GameServer.Out().writeInt(roleId).writeByte(rank).bytes()));
                if (roleId != self.id) {
                    post(roleId, frame(129, 0, roleId, new GameServer.Out().writeInt(roleId).writeByte(rank).bytes()));
                }
                return;
            }
            case 130: {
                if (me == null || me.rank != 3) {
                    replies.add(refuse(request, "只有帮主可以解散帮派"));
                    return;
                }
                guilds.remove(mine.id);
                byte[] payload = new GameServer.Out().writeInt(mine.id).writeUTF(mine.name).bytes();
                replies.add(GameServer.reply(130, request, payload));
                for (Member member : mine.members.values()) {
                    if (member.role != self) {
                        post(member.role.id, frame(130, 0, -1, payload));
                    }
                }
                return;
            }
            case 131: {
                int gold = in.readInt();
                int silver = in.readInt();
                int copper = in.readInt();
                int item = in.readInt();
                int count = in.readInt();
                int[] owned = coinsOf(self);
                if (mine == null || gold < 0 || silver < 0 || copper < 0 || gold > owned[0] || silver > owned[1]
                        || copper > owned[2] || (item > 0 && count <= 0)) {
                    replies.add(refuse(request, "不能捐献"));
                    return;
                }
                owned[0] -= gold;
                owned[1] -= silver;
                owned[2] -= copper;
                setCoins(self, owned);
                mine.gold += gold;
                mine.silver += silver;
                mine.copper += copper;
                GameServer.Out out = new GameServer.Out().writeInt(mine.gold).writeInt(mine.silver).writeInt(mine.copper);
                if (item > 0) {
                    Integer had = mine.materials.get(item);
                    mine.materials.put(item, (had == null ? 0 : had) + count);
                    mine.materialNames.put(item, "材料" + item);
                    out.writeInt(item).writeUTF(mine.materialNames.get(item)).writeInt(mine.materials.get(item));
                } else {
                    out.writeInt(0).writeUTF("").writeInt(0);
                }
                // one kid: op 146 (Packet.updateTableIds), the donor's gold, silver, copper, contribution
                byte[] kid = new GameServer.Out().writeInt(owned[0]).writeInt(owned[1]).writeInt(owned[2])
                        .writeInt(0).bytes();
                out.writeByte(1).writeByte(146).writeByte(0).writeInt(self.id).writeBlock(kid);
                replies.add(GameServer.reply(131, request, out.bytes()));
                return;
            }
            case 133: {
                int rate = in.readShort();
                if (me == null || me.rank != 3 || rate < 0 || rate > 200) {
                    replies.add(refuse(request, "不能修改税率"));
                    return;
                }
                mine.tax = rate;
                replies.add(GameServer.reply(133, request, new GameServer.Out().writeShort(rate).bytes()));
                return;
            }
            case 134: {
                Guild guild = guilds.get(in.readInt());
                if (guild == null) {
                    replies.add(refuse(request, "没有这个帮派"));
                    return;
                }
                replies.add(GameServer.reply(134, request, detail(guild)));
                return;
            }
            default:
                return;
        }
    }

    private void cancelApplications(GameServer.Role role) {
        for (Guild guild : guilds.values()) {
            guild.applicants.remove(role.id);
        }
    }

    private static int cap(Guild guild) {
        return 20 + 10 * guild.level;
    }

    private static int prosperity(Guild guild) {
        return guild.gold * 100 + guild.silver * 10 + guild.copper;
    }

    /** GuildRecord.readDetail. */
    private static byte[] detail(Guild guild) {
        Member leader = guild.leader();
        GameServer.Out out = new GameServer.Out().writeInt(guild.id).writeUTF(guild.name).writeByte(guild.level)
                .writeShort(cap(guild)).writeShort(guild.members.size()).writeInt(prosperity(guild))
                .writeByte(0).writeByte(0).writeInt(leader == null ? 0 : leader.role.id)
                .writeUTF(leader == null ? "" : leader.role.name).writeShort(guild.tax)
                .writeInt(guild.gold).writeInt(guild.silver).writeInt(guild.copper)
                .writeUTF(guild.notice).writeUTF(guild.intro).writeByte(5).writeByte(0)
                .writeByte(guild.buildings.size());
        for (Map.Entry<Integer, Integer> building : guild.buildings.entrySet()) {
            out.writeByte(building.getKey()).writeByte(building.getValue());
        }
        out.writeByte(guild.materials.size());
        for (Map.Entry<Integer, Integer> material : guild.materials.entrySet()) {
            out.writeInt(material.getKey()).writeUTF(guild.materialNames.get(material.getKey()))
                    .writeInt(material.getValue());
        }
        return out.bytes();
    }
}
