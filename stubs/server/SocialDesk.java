/*
 * SocialDesk: the stand-in's mail, chat, friends and team (GameServer.answer delegates ops 20,
 * 50-59, 70-73 and 90-94 here). It keeps per role: the frames waiting for that role's next request
 * (chat lines, invitations, team changes, new-mail notes), the mailbox, the friend and black
 * lists, the teams and what each role's client was last told of its teammates' hp and mp (a
 * change goes out as op 53 with the role's next request); mail moves the coins of the roles' one
 * wallet (Role.sheet) and the items of their one bag (Role.bag). A role the stand-in plays itself
 * (playRole) gets its frames queued like any other and answers invitations and applications at
 * once (it accepts).
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SocialDesk {

    /** A mail as the client's GameRecord.readFull reads it. */
    public static final class Mail {
        public int id;
        public int senderId;
        String senderName;
        int receiverId;
        String receiverName;
        String title;
        public String body;
        long sentMillis;
        /** 0 unread, 1 unread with attachment, 2 read with attachment, 4 read without. */
        public int state;
        /** Gold, silver, copper the receiver gets on taking the attachment. */
        public final int[] gift = new int[3];
        /** Gold, silver, copper the receiver pays the sender on taking the attachment. */
        int[] fee = new int[3];
        /** The items taken from the sender's bag, for the receiver's bag with the attachment. */
        public final List<Inventory.Stack> items = new ArrayList<Inventory.Stack>();
    }

    private final GameServer server;
    private final Map<Integer, List<GameServer.Frame>> pending = new HashMap<Integer, List<GameServer.Frame>>();
    private final Map<Integer, List<Mail>> inboxes = new HashMap<Integer, List<Mail>>();
    /** Friend (list 1) and black (list 2) lists per role: role ids in the order added. */
    private final Map<Integer, Map<Integer, List<Integer>>> lists = new HashMap<Integer, Map<Integer, List<Integer>>>();
    /** Team of each role by leader id; the leader is the first member. */
    private final Map<Integer, List<Integer>> teams = new LinkedHashMap<Integer, List<Integer>>();
    /** Per role, per teammate: the hp, mp, max hp and max mp its client was last sent (op 57, op 53). */
    private final Map<Integer, Map<Integer, int[]>> told = new HashMap<Integer, Map<Integer, int[]>>();
    /** Roles the stand-in plays. */
    private final List<Integer> played = new ArrayList<Integer>();
    private int nextMailId = 1;

    SocialDesk(GameServer server) {
        this.server = server;
    }

    // ----- what the tests and the stand-in read -----

    /** The texts of the chat lines waiting for a role (what its client gets on its next request). */
    public synchronized List<String> chatFor(int roleId) throws IOException {
        List<String> texts = new ArrayList<String>();
        for (GameServer.Frame frame : queue(roleId)) {
            if (frame.opcode == 20) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(frame.payload));
                in.readByte();
                in.readInt();
                String sender = in.readUTF();
                in.readInt();
                in.readUTF();
                in.readByte();
                for (int i = in.readByte(); i > 0; i--) {
                    in.readByte();
                    in.readInt();
                    in.readUTF();
                    in.readByte();
                    in.readShort();
                }
                texts.add(sender + ":" + in.readUTF());
            }
        }
        return texts;
    }

    public synchronized List<Mail> inbox(int roleId) {
        List<Mail> box = inboxes.get(roleId);
        if (box == null) {
            box = new ArrayList<Mail>();
            inboxes.put(roleId, box);
        }
        return box;
    }

    public synchronized List<Integer> list(int roleId, int kind) {
        Map<Integer, List<Integer>> both = lists.get(roleId);
        if (both == null) {
            both = new HashMap<Integer, List<Integer>>();
            lists.put(roleId, both);
        }
        List<Integer> ids = both.get(kind);
        if (ids == null) {
            ids = new ArrayList<Integer>();
            both.put(kind, ids);
        }
        return ids;
    }

    /** The members of the role's team, leader first, or null. */
    public synchronized List<Integer> teamOf(int roleId) {
        for (List<Integer> team : teams.values()) {
            if (team.contains(roleId)) {
                return team;
            }
        }
        return null;
    }

    synchronized void play(GameServer.Role role) {
        played.add(role.id);
    }

    /**
     * A mail from one role to another, as op 92 makes it; the gift is taken from the sender's
     * wallet, and the items, {bag slot, count} each, from its bag.
     */
    public synchronized Mail post(GameServer.Role from, GameServer.Role to, String title, String body, int[] gift, int[] fee,
            int[][] items) {
        Mail mail = new Mail();
        mail.id = nextMailId++;
        mail.senderId = from.id;
        mail.senderName = from.name;
        mail.receiverId = to.id;
        mail.receiverName = to.name;
        mail.title = title;
        mail.body = body;
        mail.sentMillis = System.currentTimeMillis();
        ShopDesk.pay(from, -gift[0], -gift[1], -gift[2]);
        boolean attached = false;
        for (int i = 0; i < 3; i++) {
            mail.gift[i] = gift[i];
            mail.fee[i] = fee[i];
            attached |= gift[i] != 0 || fee[i] != 0;
        }
        for (int[] item : items) {
            Inventory.Stack held = from.bag.get(item[0]);
            if (held != null && ShopDesk.take(from, item[0], held.item.code, item[1])) {
                mail.items.add(new Inventory.Stack(held.item.copy(), item[1]));
            }
        }
        mail.state = attached || !mail.items.isEmpty() ? 1 : 0;
        inbox(to.id).add(0, mail);
        // op 95 kind 1: the new-mail mark and a system line
        queue(to.id).add(new GameServer.Frame(95, 0, -1, new GameServer.Out().writeByte(1)
                .writeUTF("你有一封来自" + from.name + "的新邮件").bytes()));
        return mail;
    }

    // ----- the requests -----

    /** Adds the frames waiting for the role to a reply to its request. */
    synchronized void deliver(GameServer.Role self, List<GameServer.Frame> replies) {
        if (self != null) {
            List<GameServer.Frame> waiting = queue(self.id);
            replies.addAll(waiting);
            waiting.clear();
            tellTeammates(self, replies);
        }
    }

    /** Op 53 (Packet.refreshQuestEntry: target = the teammate, op 57's member record) per change. */
    private void tellTeammates(GameServer.Role self, List<GameServer.Frame> replies) {
        List<Integer> team = teamOf(self.id);
        if (team == null) {
            return;
        }
        Map<Integer, int[]> known = toldOf(self.id);
        for (Integer id : team) {
            GameServer.Role member = find(id.intValue(), null);
            if (member == null || member == self) {
                continue;
            }
            int[] now = vitals(member);
            if (!java.util.Arrays.equals(now, known.put(id, now))) {
                replies.add(new GameServer.Frame(53, 0, member.id, writeMember(new GameServer.Out(), member, now).bytes()));
            }
        }
    }

    synchronized void answer(GameServer.Frame request, GameServer.Role self, List<GameServer.Frame> replies)
            throws IOException {
        if (self == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(request.payload));
        switch (request.opcode) {
            case 20:
                chat(self, in);
                return;
            case 70: {
                // Add a friend (1) or blacklist (2) (Packet.encodeByteIntString: i8 list, i32 roleId,
                // utf name). Answers op 70 (Packet.applyBlacklistEntry): i8 list, i32 roleId,
                // utf name, b8 appearance, i8 level.
                int kind = in.readByte();
                GameServer.Role other = find(in.readInt(), in.readUTF());
                if (other == null || other == self) {
                    replies.add(notice(request, "没有这个玩家"));
                    return;
                }
                list(self.id, 3 - kind).remove(Integer.valueOf(other.id));
                if (!list(self.id, kind).contains(other.id)) {
                    list(self.id, kind).add(other.id);
                }
                replies.add(GameServer.reply(70, request, new GameServer.Out().writeByte(kind).writeInt(other.id)
                        .writeUTF(other.name).writeBytes8(other.appearance).writeByte(other.level).bytes()));
                return;
            }
            case 71: {
                // Remove from the friend (1) or black (2) list (Packet.encodeByteInt: i8 list,
                // i32 roleId). Answers op 71 with no payload (the client reads nothing).
                int kind = in.readByte();
                list(self.id, kind).remove(Integer.valueOf(in.readInt()));
                replies.add(GameServer.reply(71, request, new byte[0]));
                return;
            }
            case 72: {
                // A page of a list (Packet.encodeThreeBytes: i8 list, i8 offset, i8 count).
                // Answers op 72 (Packet.applyFriendList): i8 list, i8 total, i8 offset, i8 n, n x
                // {i32 id, utf name, and for friends b8 appearance, i8 level, i8 online,
                // utf title, utf subtitle}.
                int kind = in.readByte();
                int offset = in.readByte();
                int count = in.readByte();
                List<Integer> ids = list(self.id, kind);
                int n = Math.max(0, Math.min(count, ids.size() - offset));
                GameServer.Out out = new GameServer.Out().writeByte(kind).writeByte(ids.size())
                        .writeByte(offset).writeByte(n);
                for (int i = offset; i < offset + n; i++) {
                    GameServer.Role other = find(ids.get(i).intValue(), null);
                    out.writeInt(other.id).writeUTF(other.name);
                    if (kind == 1) {
                        out.writeBytes8(other.appearance).writeByte(other.level)
                                .writeByte(other.inWorld ? 1 : 0).writeUTF("").writeUTF(other.mapName());
                    }
                }
                replies.add(GameServer.reply(72, request, out.bytes()));
                return;
            }
            case 73: {
                // Another player's card (Packet.encodeIntValue: i32 roleId). Answers op 73
                // (Packet.applyCharacterData): i32 id, utf name, utf map name, i8, i8, i32,
                // i8 level, b8 appearance, utf title, i32 guildId, utf signature, i8 rank,
                // i8 iconType, i8 equipment (none), i8 skills (none).
                GameServer.Role other = find(in.readInt(), null);
                if (other == null) {
                    replies.add(notice(request, "没有这个玩家"));
                    return;
                }
                replies.add(GameServer.reply(73, request, new GameServer.Out().writeInt(other.id).writeUTF(other.name)
                        .writeUTF(other.mapName()).writeByte(0).writeByte(0).writeInt(0)
                        .writeByte(other.level).writeBytes8(other.appearance).writeUTF("").writeInt(0)
                        .writeUTF("").writeByte(0).writeByte(0).writeByte(0).writeByte(0).bytes()));
                return;
            }
            default:
                team(request, self, in, replies);
        }
    }

    /**
     * Op 20 (ChatMessage.create / Packet.encodeItem: i8 channel, utf text, i32 targetId,
     * utf targetName, i8 horn, i8 n, n x {i8 kind, i16 id}). Each role the channel reaches, the
     * sender included, gets op 20 (ChatMessage.read: i8 channel, i32 senderId, utf senderName,
     * i32 targetId, utf targetName, i8 highlight, i8 n, n x {i8 kind, i32 id, utf text, i8 colour,
     * i16 image}, utf text) on its next request. Channels: 1 local (same map), 2 team, 3 guild
     * (none here: the sender), 4 sect (same job), 5 whisper (the target), 6 world.
     */
    private void chat(GameServer.Role self, DataInputStream in) throws IOException {
        int channel = in.readByte();
        String text = in.readUTF();
        int targetId = in.readInt();
        String targetName = in.readUTF();
        int horn = in.readByte();
        int links = in.readByte();
        GameServer.Out linkBytes = new GameServer.Out();
        for (int i = 0; i < links; i++) {
            int kind = in.readByte();
            int id = in.readShort();
            linkBytes.writeByte(kind).writeInt(id).writeUTF("").writeByte(0).writeShort(0);
        }
        GameServer.Role target = channel == 5 ? find(targetId, targetName) : null;
        if (target != null) {
            targetName = target.name;
        }
        byte[] line = new GameServer.Out().writeByte(channel).writeInt(self.id).writeUTF(self.name)
                .writeInt(target == null ? -1 : target.id).writeUTF(targetName).writeByte(horn)
                .writeByte(Math.max(links, 0)).write(linkBytes.bytes()).writeUTF(text).bytes();
        List<Integer> team = teamOf(self.id);
        for (GameServer.Role other : server.getRoles()) {
            boolean reached;
            switch (channel) {
                case 1: reached = other.inWorld && other.mapId == self.mapId; break;
                case 2: reached = team != null && team.contains(other.id); break;
                case 4: reached = other.inWorld && other.job == self.job; break;
                case 5: reached = target == other; break;
                case 6: reached = other.inWorld; break;
                default: reached = false;
            }
            if (reached || other == self) {
                queue(other.id).add(new GameServer.Frame(20, 0, -1, line));
            }
        }
    }

    /**
     * Team: op 58 invite (i32 roleId) and op 50 apply (i32 leaderId) are relayed to the other
     * role as op 58 / op 50 (i32 fromId, utf fromName); op 59 / op 51 (i32 otherId, i8 accept)
     * answer them (a refusal reaches the asker as an op 0 notice); op 56 (i32 teamId, i32 roleId) leaves or kicks; op 54 (i32 teamId, i8 mode)
     * follows. Every member then gets op 57 (i32 teamId, i8 n, n x {i32 id, b8 appearance,
     * utf name, i32 hp, i32 mp, i32 maxHp, i32 maxMp}), each member's own (vitals); who leaves
     * gets op 56 (target = the leaver: i32 new team id, 0 when the team is gone).
     */
    private void team(GameServer.Frame request, GameServer.Role self, DataInputStream in,
            List<GameServer.Frame> replies) throws IOException {
        switch (request.opcode) {
            case 58:
            case 50: {
                GameServer.Role other = find(in.readInt(), null);
                if (other == null) {
                    replies.add(notice(request, "没有这个玩家"));
                } else if (played.contains(other.id)) {
                    // the stand-in's role accepts at once
                    if (request.opcode == 58) {
                        join(self.id, other.id);
                    } else {
                        join(other.id, self.id);
                    }
                } else {
                    queue(other.id).add(new GameServer.Frame(request.opcode, 0, -1, new GameServer.Out()
                            .writeInt(self.id).writeUTF(self.name).bytes()));
                }
                return;
            }
            case 59:
            case 51: {
                GameServer.Role other = find(in.readInt(), null);
                int accept = in.readByte();
                if (other != null && accept != 0) {
                    if (request.opcode == 59) {
                        join(other.id, self.id);
                    } else {
                        join(self.id, other.id);
                    }
                } else if (other != null) {
                    // the asker hears of the refusal: op 0, kind 5 (stays where it is)
                    queue(other.id).add(new GameServer.Frame(0, 0, -1, new GameServer.Out()
                            .writeShort(request.opcode).writeByte(5).writeUTF(self.name + "拒绝了你的组队请求").bytes()));
                }
                return;
            }
            case 56: {
                in.readInt();
                int leaver = in.readInt();
                List<Integer> team = teamOf(leaver);
                if (team == null) {
                    return;
                }
                List<Integer> before = new ArrayList<Integer>(team);
                team.remove(Integer.valueOf(leaver));
                teams.values().remove(team);
                int newLeader = team.size() > 1 ? team.get(0).intValue() : 0;
                if (newLeader != 0) {
                    teams.put(newLeader, team);
                }
                for (Integer member : before) {
                    queue(member).add(new GameServer.Frame(56, 0, leaver, new GameServer.Out()
                            .writeInt(newLeader).bytes()));
                }
                if (newLeader != 0) {
                    sendTeam(team);
                }
                return;
            }
            case 54: {
                in.readInt();
                int mode = in.readByte();
                List<Integer> team = teamOf(self.id);
                if (team != null) {
                    for (Integer member : team) {
                        queue(member).add(new GameServer.Frame(54, 0, self.id, new GameServer.Out()
                                .writeInt(team.get(0).intValue()).writeByte(mode).bytes()));
                    }
                }
                return;
            }
            default:
                mail(request, self, in, replies);
        }
    }

    private void join(int leaderId, int memberId) {
        List<Integer> team = teamOf(leaderId);
        if (team == null) {
            team = new ArrayList<Integer>();
            team.add(leaderId);
            teams.put(leaderId, team);
        }
        if (teamOf(memberId) == null) {
            team.add(memberId);
        }
        sendTeam(team);
    }

    private void sendTeam(List<Integer> team) {
        GameServer.Out out = new GameServer.Out().writeInt(team.get(0).intValue()).writeByte(team.size());
        Map<Integer, int[]> sent = new HashMap<Integer, int[]>();
        for (Integer id : team) {
            GameServer.Role member = find(id.intValue(), null);
            int[] vitals = vitals(member);
            sent.put(id, vitals);
            writeMember(out.writeInt(member.id), member, vitals);
        }
        byte[] payload = out.bytes();
        for (Integer id : team) {
            queue(id).add(new GameServer.Frame(57, 0, -1, payload));
            toldOf(id).putAll(sent);
        }
    }

    /** A member's hp, mp, max hp and max mp as the stand-in keeps and computes them. */
    private static int[] vitals(GameServer.Role member) {
        return new int[] {member.hp, member.mp, BattleDesk.maxHp(member), BattleDesk.MAX_MP};
    }

    /** A member record (Packet.readQuestData): b8 appearance, utf name, i32 hp, mp, max hp, max mp. */
    private static GameServer.Out writeMember(GameServer.Out out, GameServer.Role member, int[] vitals) {
        out.writeBytes8(member.appearance).writeUTF(member.name);
        for (int value : vitals) {
            out.writeInt(value);
        }
        return out;
    }

    private Map<Integer, int[]> toldOf(int roleId) {
        Map<Integer, int[]> teammates = told.get(roleId);
        if (teammates == null) {
            teammates = new HashMap<Integer, int[]>();
            told.put(roleId, teammates);
        }
        return teammates;
    }

    /**
     * Mail: op 90 a page of a box, op 91 one mail, op 92 send, op 93 take the attachment, op 94
     * delete (layouts at each case).
     */
    private void mail(GameServer.Frame request, GameServer.Role self, DataInputStream in,
            List<GameServer.Frame> replies) throws IOException {
        switch (request.opcode) {
            case 90: {
                // i8 box (1 system, 2 player), i16 offset, i8 count. Answers op 90
                // (Packet.readItemList): i8 box, i16 total, i16 offset, i8 n, n x GameRecord.readSimple
                // {i32 id, i32 senderId, utf senderName, utf title, i64 sent, i16 hoursLeft, i8,
                // i8 state}. Every mail here is a player's: the system box is empty.
                int box = in.readByte();
                int offset = in.readShort();
                int count = in.readByte();
                List<Mail> mails = box == 2 ? inbox(self.id) : new ArrayList<Mail>();
                int n = Math.max(0, Math.min(count, mails.size() - offset));
                GameServer.Out out = new GameServer.Out().writeByte(box).writeShort(mails.size())
                        .writeShort(offset).writeByte(n);
                for (int i = offset; i < offset + n; i++) {
                    Mail mail = mails.get(i);
                    out.writeInt(mail.id).writeInt(mail.senderId).writeUTF(mail.senderName).writeUTF(mail.title)
                            .writeLong(mail.sentMillis).writeShort(hoursLeft(mail)).writeByte(0).writeByte(mail.state);
                }
                replies.add(GameServer.reply(90, request, out.bytes()));
                return;
            }
            case 91: {
                // i32 mailId. Answers op 91 (GameRecord.readFull): i32 id, i32 senderId,
                // utf senderName, i32 receiverId, utf receiverName, utf title, utf body, i8,
                // i64 sent, i16 hoursLeft, i8 state, i32 x 3 fee, i32 x 3 gift, i8 n, n x {i8 index,
                // i8 count, i16 length, Item3} (ItemSlot.read).
                Mail mail = mailOf(self, in.readInt());
                if (mail == null) {
                    replies.add(notice(request, "邮件不存在"));
                    return;
                }
                if (mail.state == 0 || mail.state == 1) {
                    mail.state = mail.state == 1 ? 2 : 4;
                }
                GameServer.Out out = new GameServer.Out().writeInt(mail.id).writeInt(mail.senderId)
                        .writeUTF(mail.senderName).writeInt(mail.receiverId).writeUTF(mail.receiverName)
                        .writeUTF(mail.title).writeUTF(mail.body).writeByte(0).writeLong(mail.sentMillis)
                        .writeShort(hoursLeft(mail)).writeByte(mail.state).writeInt(mail.fee[0])
                        .writeInt(mail.fee[1]).writeInt(mail.fee[2]).writeInt(mail.gift[0])
                        .writeInt(mail.gift[1]).writeInt(mail.gift[2]).writeByte(mail.items.size());
                for (int i = 0; i < mail.items.size(); i++) {
                    Inventory.Stack stack = mail.items.get(i);
                    out.writeByte(i).writeByte(stack.count).writeBlock(stack.item.record());
                }
                replies.add(GameServer.reply(91, request, out.bytes()));
                return;
            }
            case 92: {
                // i32 receiverId (0: by name), utf receiverName, utf title, utf body, i32 x 3 fee,
                // i32 x 3 gift, i8 n, n x {i16 bagSlot (-1: none), i8 count}. Answers op 92
                // (Packet.onMailSent): i32 gold, i32 silver, i32 copper (the sender's wallet
                // after the gift), kids: 62 per bag slot the items left.
                int receiverId = in.readInt();
                GameServer.Role to = find(receiverId == 0 ? -1 : receiverId, in.readUTF());
                String title = in.readUTF();
                String body = in.readUTF();
                int[] fee = {in.readInt(), in.readInt(), in.readInt()};
                int[] gift = {in.readInt(), in.readInt(), in.readInt()};
                List<int[]> items = new ArrayList<int[]>();
                boolean held = true;
                for (int i = in.readByte(); i > 0; i--) {
                    int slot = in.readShort();
                    int count = in.readByte();
                    if (slot != -1) {
                        Inventory.Stack stack = self.bag.get(slot);
                        held &= slot >= 20 && slot < 84 && stack != null && count > 0 && stack.count >= count;
                        items.add(new int[] {slot, count});
                    }
                }
                if (to == null || to == self) {
                    replies.add(notice(request, "收件人不存在"));
                    return;
                }
                if (!ShopDesk.canPay(self, gift[0], gift[1], gift[2]) || !held) {
                    replies.add(notice(request, held ? "金钱不足" : "附件数量不足"));
                    return;
                }
                post(self, to, title, body, gift, fee, items.toArray(new int[0][]));
                List<GameServer.Frame> kids = new ArrayList<GameServer.Frame>();
                for (int[] item : items) {
                    kids.add(MarketDesk.taken(request, item[0], item[1]));
                }
                replies.add(GameServer.reply(92, request, Inventory.kids(new GameServer.Out().writeInt(self.sheet.gold)
                        .writeInt(self.sheet.silver).writeInt(self.sheet.copper), kids).bytes()));
                return;
            }
            case 93: {
                // i32 mailId, i8. Answers op 93 (Packet.onAttachmentFetched): i32 gold,
                // i32 silver, i32 copper (the wallet after the gift and the charge), i32 mailId,
                // i8 0, kids: 64 per item in a free bag slot. The charge goes to the sender.
                Mail mail = mailOf(self, in.readInt());
                if (mail == null) {
                    replies.add(notice(request, "邮件不存在"));
                    return;
                }
                int free = 0;
                for (int slot = 20; slot < 84; slot++) {
                    free += self.bag.get(slot) == null ? 1 : 0;
                }
                if (!ShopDesk.canPay(self, mail.fee[0], mail.fee[1], mail.fee[2]) || free < mail.items.size()) {
                    replies.add(notice(request, free < mail.items.size() ? "背包已满" : "金钱不足"));
                    return;
                }
                GameServer.Role sender = find(mail.senderId, null);
                if (sender != null) {
                    ShopDesk.pay(sender, mail.fee[0], mail.fee[1], mail.fee[2]);
                }
                ShopDesk.pay(self, mail.gift[0] - mail.fee[0], mail.gift[1] - mail.fee[1], mail.gift[2] - mail.fee[2]);
                List<GameServer.Frame> kids = new ArrayList<GameServer.Frame>();
                for (Inventory.Stack stack : mail.items) {
                    int slot = self.bag.freeBagSlot();
                    ShopDesk.put(self, slot, stack.item, stack.count);
                    kids.add(Inventory.placed(self, request, slot));
                }
                mail.items.clear();
                for (int i = 0; i < 3; i++) {
                    mail.gift[i] = 0;
                    mail.fee[i] = 0;
                }
                mail.state = 4;
                replies.add(GameServer.reply(93, request, Inventory.kids(new GameServer.Out().writeInt(self.sheet.gold)
                        .writeInt(self.sheet.silver).writeInt(self.sheet.copper).writeInt(mail.id).writeByte(0), kids)
                        .bytes()));
                return;
            }
            case 94: {
                // i32 mailId. Answers op 94 (Packet.readIntValue): i32 mailId.
                Mail mail = mailOf(self, in.readInt());
                if (mail != null) {
                    inbox(self.id).remove(mail);
                    replies.add(GameServer.reply(94, request, new GameServer.Out().writeInt(mail.id).bytes()));
                }
                return;
            }
            default:
        }
    }

    /**
     * Op 0 notices of kind 0 (the title once the box closes) go to a role in the world with kind
     * 5, which keeps the player where they are.
     */
    static void stayInWorld(List<GameServer.Frame> replies, GameServer.Role self) {
        for (GameServer.Frame frame : replies) {
            if (self != null && frame.opcode == 0 && frame.payload.length > 2 && frame.payload[2] == 0) {
                frame.payload[2] = 5;
            }
        }
    }

    // ----- helpers -----

    private Mail mailOf(GameServer.Role self, int id) {
        for (Mail mail : inbox(self.id)) {
            if (mail.id == id) {
                return mail;
            }
        }
        return null;
    }

    /** Mail is kept 7 days. */
    private static int hoursLeft(Mail mail) {
        return (int) Math.max(0, 168 - (System.currentTimeMillis() - mail.sentMillis) / 3600000L);
    }

    private List<GameServer.Frame> queue(int roleId) {
        List<GameServer.Frame> frames = pending.get(roleId);
        if (frames == null) {
            frames = new ArrayList<GameServer.Frame>();
            pending.put(roleId, frames);
        }
        return frames;
    }

    /** A role by id, else by name. */
    private GameServer.Role find(int id, String name) {
        for (GameServer.Role role : server.getRoles()) {
            if (role.id == id || (name != null && name.length() > 0 && role.name.equals(name))) {
                return role;
            }
        }
        return null;
    }

    /** Op 0 with kind 5: the box closes and the player stays where they are (in the world). */
    private static GameServer.Frame notice(GameServer.Frame request, String text) {
        return GameServer.reply(0, request, new GameServer.Out().writeShort(request.opcode).writeByte(5).writeUTF(text).bytes());
    }
}
