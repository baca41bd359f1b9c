/*
 * NpcDesk: the stand-in's NPCs and quests (jobs 7 and 8). The NPC list is a plain list of records
 * in the layout Npc.load reads; other jobs add a row to NPCS for an NPC of their kind. The quest
 * table, each role's quest log, done bits, coins and experience are kept here in memory, and the
 * answers to the NPC and quest requests are computed from them.
 *
 * Opcodes answered (GameServer.answer delegates):
 *   21  talk (Packet.ofSmallInt: i8 npc code) -> op 21 (Packet.acceptTask2): i8 code, i8 action,
 *       i8 0, then action 0: utf title, utf subtitle, i8 n x QuestInfo (the quests the NPC offers
 *       that the role neither holds nor has done); action 5 (the type-5 carter, Npc.loadDetails):
 *       the same, then the travel list (the second map), the fight list (the monster's group),
 *       empty forge and spell lists and empty combat tables.
 *   22  accept (Packet.ofShort: i16 questId) -> op 22 (Packet.applyNpcChange): i16 1, QuestInfo,
 *       i16 questId, i8 n x {i16 slot, ItemSlot} (the items the quest hands over), i8 0.
 *   23  hand in with a chosen reward (Packet.ofShortInt: i16 questId, i32 itemCode), and
 *   56  hand in without one (Packet.encodeIntPair: i32 questId, i32 -1) -> op 23
 *       (Packet.applyTaskCompletion): i16 questId, i32 exp, i32 gold, i32 silver, i32 copper,
 *       i32 contribution (all absolute), i8 0, i8 n x {i16 slot, ItemSlot} (the reward item), i8 0. Unknown or unfinished: op 0 notice.
 *   24  delete (Packet.ofShortCode: i16 questId) -> op 24: i16 questId.
 *   27  route (Packet.buildShortBytePacket: i16 mapId, i8 npc code) -> op 27
 *       (Packet.loadBoardItems): i16 n, n x {i16 mapId, i8 npc code, i8 tileX, i8 tileY}.
 *   15  the smith's forge row (Packet.ofIntAndBytes: i32 forgeId, i8 code, ...) -> op 141 (never
 *       op 15, a unit walk on the client): a server menu (Packet.showChoiceDialog: utf title,
 *       i8 n x {utf text, utf prompt of the confirmation, b8 bytes sent back}).
 *   141 a server menu choice (b8 bytes) -> op 0 notice.
 *   81  the teacher (i16 spellId, i8 code) -> op 81 (Packet.applyCommandList): i16 listId, i8 code,
 *       i8 0 (the skills themselves are the skills job's).
 *   88  the smith's repair: answered by Inventory.
 *   144 pet fatigue (i8 all, i16 petSlot, i8 code): answered by PetDesk.cure.
 *   Travel (op 16, the carter's travel row) moves the role to another map: answered by WorldMaps.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NpcDesk {

    /** One NPC of the map, as Npc.load reads it. */
    static final class NpcRow {
        final int code;
        final int type;
        final int tileX;
        final int tileY;
        final int model;
        final String name;
        final String greeting;
        /** Low nibble flags (2 = present: talk, battle and model loading need it), high nibble facing. */
        final int flags;
        /** The bytes Npc.load reads after the direction byte for this type. */
        final byte[] tail;

        NpcRow(int code, int type, int tileX, int tileY, int model, String name, String greeting, int flags,
                byte[] tail) {
            this.code = code;
            this.type = type;
            this.tileX = tileX;
            this.tileY = tileY;
            this.model = model;
            this.name = name;
            this.greeting = greeting;
            this.flags = flags;
            this.tail = tail;
        }
    }

    static final int PRESENT = 0x02;

    /** The NPCs of the map: add a row for an NPC of another kind. */
    static final List<NpcRow> NPCS = new ArrayList<NpcRow>();

    static {
        NPCS.add(new NpcRow(1, 0, 5, 4, 1, "向导", "欢迎来到本机测试地图。", PRESENT, new byte[] {0}));
        NPCS.add(new NpcRow(2, 0, 12, 7, 2, "老张", "我在等一封信。", PRESENT, new byte[] {0}));
        NPCS.add(new NpcRow(3, 2, 7, 7, 3, "铁匠", "修修补补。", PRESENT, new GameServer.Out().writeShort(1).bytes()));
        NPCS.add(new NpcRow(4, 7, 4, 5, 4, "武师", "学些本事吧。", PRESENT, new GameServer.Out().writeShort(SkillDesk.LIST_ID).bytes()));
        NPCS.add(new NpcRow(5, 9, 11, 3, 5, "寄卖行", "", PRESENT, new byte[0]));
        NPCS.add(new NpcRow(6, 10, 13, 3, 6, "帮派管理员", "", PRESENT, new byte[0]));
        NPCS.add(new NpcRow(7, 12, 17, 3, 7, "驯兽师", "", PRESENT, new byte[0]));
        NPCS.add(new NpcRow(8, 5, 19, 3, 8, "车夫", "", PRESENT, new byte[] {0}));
        NPCS.add(new NpcRow(ShopDesk.NPC_CODE, 5, 9, 3, 9, "杂货商", "", PRESENT, new byte[] {0}));
        NPCS.add(BattleDesk.monster());
        NPCS.add(BattleDesk.thug());
    }

    static NpcRow npc(int code) {
        for (NpcRow row : NPCS) {
            if (row.code == code) {
                return row;
            }
        }
        return null;
    }

    /** Section 2048 (Packet.readSceneObjects): i8 n, n x {i16, Npc.load record}. */
    static byte[] npcSection() {
        GameServer.Out out = new GameServer.Out().writeByte(NPCS.size());
        for (NpcRow row : NPCS) {
            out.writeShort(row.code).writeByte(row.code).writeByte(row.type)
                    .writeShort(row.tileX * GameServer.TILE).writeShort(row.tileY * GameServer.TILE)
                    .writeShort(row.model).writeByte(0).writeByte(0).writeShort(0)
                    .writeUTF(row.name).writeUTF(row.greeting).writeByte(row.flags).writeByte(0).writeByte(0)
                    .write(row.tail);
        }
        return out.bytes();
    }

    // ==================== Quests ====================

    /** A quest: given by one NPC, handed in at another; the goal is to hold count of an item. */
    static final class Quest {
        final int id;
        final String name;
        final int giver;
        final int receiver;
        final int exp;
        final int gold;
        /** Item handed over on accept and asked for by the goal (0: none, no goal). */
        final int itemCode;
        final String itemName;
        final int count;
        /** Reward item (0: none). */
        final int rewardCode;
        final String rewardName;

        Quest(int id, String name, int giver, int receiver, int exp, int gold, int itemCode, String itemName,
                int count, int rewardCode, String rewardName) {
            this.id = id;
            this.name = name;
            this.giver = giver;
            this.receiver = receiver;
            this.exp = exp;
            this.gold = gold;
            this.itemCode = itemCode;
            this.itemName = itemName;
            this.count = count;
            this.rewardCode = rewardCode;
            this.rewardName = rewardName;
        }
    }

    static final List<Quest> QUESTS = new ArrayList<Quest>();

    static {
        QUESTS.add(new Quest(1, "送信", 1, 2, 50, 20, 5001, "书信", 1, 1001, "小还丹"));
        QUESTS.add(new Quest(2, "四处看看", 1, 1, 10, 0, 0, "", 0, 0, ""));
    }

    static Quest quest(int id) {
        for (Quest quest : QUESTS) {
            if (quest.id == id) {
                return quest;
            }
        }
        return null;
    }

    /** What a role carries for these jobs. */
    static final class Progress {
        final List<Integer> log = new ArrayList<Integer>();
        final byte[] done = new byte[32];
        /** Bag slot -> {item code, count} of the items these jobs put in the bag. */
        final Map<Integer, int[]> bag = new HashMap<Integer, int[]>();
        int exp = 0;

        boolean isDone(int questId) {
            return (done[questId / 8] & (1 << (questId % 8))) != 0;
        }

        int count(int code) {
            int total = 0;
            for (int[] item : bag.values()) {
                total += item[0] == code ? item[1] : 0;
            }
            return total;
        }
    }

    private static final Map<Integer, Progress> PROGRESS = new HashMap<Integer, Progress>();

    static synchronized Progress of(GameServer.Role role) {
        Progress progress = PROGRESS.get(role.id);
        if (progress == null) {
            progress = new Progress();
            PROGRESS.put(role.id, progress);
        }
        return progress;
    }

    /** The first free bag slot at or after 21 (slot 20 holds the new role's potions). */
    private static int freeSlot(Progress progress) {
        int slot = 21;
        while (progress.bag.containsKey(slot)) {
            slot++;
        }
        return slot;
    }

    /** Item3 kind 2, as GameServer.bagSection writes the potion. */
    static byte[] item(int code, String name) {
        return new GameServer.Out().writeByte(2).writeByte(20).writeInt(code).writeUTF(name)
                .writeUTF(name).writeByte(0).writeByte(0).writeShort(1).writeByte(1).writeInt(10)
                .writeByte(1).writeByte(0).writeLong(0).writeByte(0).writeByte(1).writeShort(0)
                .writeByte(0).writeShort(1).writeShort(50).bytes();
    }

    /** ItemSlot.read: i8 count, i16 length, Item3. */
    static GameServer.Out itemSlot(GameServer.Out out, int code, String name, int count) {
        return out.writeByte(count).writeBlock(item(code, name));
    }

    /** QuestInfo.read, with the hand-in map and NPC code, and the goal as condition type 7. */
    static byte[] questInfo(Quest quest) {
        GameServer.Out out = new GameServer.Out().writeShort(quest.id).writeUTF(quest.name).writeByte(0)
                .writeUTF(quest.itemCode == 0 ? "去见" + npc(quest.receiver).name + "。"
                        : "把" + quest.itemName + "交给" + npc(quest.receiver).name + "。")
                .writeUTF(npc(quest.giver).name + "托你办事。").writeByte(0)
                .writeShort(GameServer.MAP_ID).writeByte(quest.receiver).writeInt(quest.exp)
                .writeShort(quest.gold).writeShort(0).writeShort(0)
                .writeUTF("找" + npc(quest.receiver).name + "。").writeUTF(npc(quest.receiver).name)
                .writeUTF("辛苦了。");
        if (quest.rewardCode != 0) {
            itemSlot(out.writeByte(1), quest.rewardCode, quest.rewardName, 1);
        } else {
            out.writeByte(0);
        }
        out.writeByte(0).writeByte(0);
        if (quest.itemCode != 0) {
            byte[] goal = new GameServer.Out().writeInt(quest.itemCode).writeUTF(quest.itemName)
                    .writeByte(quest.count).bytes();
            out.writeByte(1).writeByte(7).writeByte(0).writeByte(goal.length).write(goal);
            out.writeByte(1).writeShort(quest.itemCode).writeByte(quest.count).writeUTF(quest.itemName);
        } else {
            out.writeByte(0).writeByte(0);
        }
        return out.bytes();
    }

    /** Whether the role holds the quest (read by the end-to-end test). */
    public static synchronized boolean holds(GameServer.Role role, int questId) {
        return of(role).log.contains(questId);
    }

    public static synchronized int exp(GameServer.Role role) {
        return of(role).exp;
    }

    public static synchronized int gold(GameServer.Role role) {
        return role.sheet.gold;
    }

    /** Section 4: the done bits. */
    static byte[] doneSection(GameServer.Role role) {
        return of(role).done.clone();
    }

    /** Section 8 (Packet.readBuffSlots): i8 n, n x {i16, QuestInfo}. */
    static byte[] questSection(GameServer.Role role) {
        Progress progress = of(role);
        GameServer.Out out = new GameServer.Out().writeByte(progress.log.size());
        for (Integer id : progress.log) {
            out.writeShort(0).write(questInfo(quest(id)));
        }
        return out.bytes();
    }

    private static GameServer.Frame notice(GameServer.Frame request, String text) {
        return GameServer.reply(0, request, new GameServer.Out().writeShort(request.opcode).writeByte(0).writeUTF(text).bytes());
    }

    /** Answers one request of these jobs from the role in the world. */
    static void answer(GameServer.Role role, GameServer.Frame request, DataInputStream in,
            List<GameServer.Frame> replies) throws IOException {
        if (role == null) {
            return;
        }
        Progress progress = of(role);
        switch (request.opcode) {
            case 21: {
                NpcRow row = npc(in.readByte());
                if (row == null) {
                    return;
                }
                List<Quest> offers = new ArrayList<Quest>();
                for (Quest quest : QUESTS) {
                    if (quest.giver == row.code && !progress.log.contains(quest.id) && !progress.isDone(quest.id)) {
                        offers.add(quest);
                    }
                }
                GameServer.Out out = new GameServer.Out().writeByte(row.code).writeByte(row.type == 5 ? 5 : 0)
                        .writeByte(0).writeUTF(row.greeting.length() == 0 ? "" : "闲谈").writeUTF(row.greeting)
                        .writeByte(offers.size());
                for (Quest quest : offers) {
                    out.write(questInfo(quest));
                }
                if (row.type == 5 && row.code != ShopDesk.NPC_CODE) {
                    // travel list: the second map's spawn (op 16, WorldMaps.travel); fight list:
                    // the monster's group (a local battle from the combat tables of op 10);
                    // forge and spell lists and the combat tables empty
                    out.writeByte(1).writeUTF("前往" + WorldMaps.NAMES[1]).writeShort(WorldMaps.IDS[1])
                            .writeByte(GameServer.SPAWN_X).writeByte(GameServer.SPAWN_Y).writeShort(0).writeByte(0);
                    out.writeByte(1).writeUTF("挑战山贼").writeShort(BattleDesk.GROUP_KEY).writeShort(0).writeByte(0);
                    out.writeByte(0).writeByte(0).writeByte(0).writeByte(0).writeByte(0).writeByte(0);
                }
                if (row.code == ShopDesk.NPC_CODE) {
                    // the shop NPC: its shop entries (ShopDesk)
                    out.write(ShopDesk.shopEntries());
                }
                replies.add(GameServer.reply(21, request, out.bytes()));
                return;
            }
            case 22: {
                Quest quest = quest(in.readShort());
                if (quest == null || progress.log.contains(quest.id) || progress.isDone(quest.id)) {
                    replies.add(notice(request, "不能接受这个任务"));
                    return;
                }
                progress.log.add(quest.id);
                GameServer.Out out = new GameServer.Out().writeShort(1).write(questInfo(quest)).writeShort(quest.id);
                if (quest.itemCode != 0) {
                    int slot = freeSlot(progress);
                    progress.bag.put(slot, new int[] {quest.itemCode, quest.count});
                    itemSlot(out.writeByte(1).writeShort(slot), quest.itemCode, quest.itemName, quest.count);
                } else {
                    out.writeByte(0);
                }
                replies.add(GameServer.reply(22, request, out.writeByte(0).bytes()));
                return;
            }
            case 23:
            case 56: {
                int id = request.opcode == 23 ? in.readShort() : in.readInt();
                if (request.opcode == 56 && in.readInt() != -1) {
                    return;
                }
                Quest quest = quest(id);
                if (quest == null || !progress.log.contains(quest.id)) {
                    replies.add(notice(request, "没有这个任务"));
                    return;
                }
                if (quest.itemCode != 0 && progress.count(quest.itemCode) < quest.count) {
                    replies.add(notice(request, "任务还没有完成"));
                    return;
                }
                progress.log.remove(Integer.valueOf(quest.id));
                progress.done[quest.id / 8] |= 1 << (quest.id % 8);
                progress.exp += quest.exp;
                role.sheet.gold += quest.gold;
                // the quest takes its item back (the client drops it with the quest's slot update
                // the items job sends; here only the stand-in's bag changes)
                for (Map.Entry<Integer, int[]> entry : new ArrayList<Map.Entry<Integer, int[]>>(progress.bag.entrySet())) {
                    if (entry.getValue()[0] == quest.itemCode) {
                        progress.bag.remove(entry.getKey());
                    }
                }
                int rewardSlot = -1;
                if (quest.rewardCode != 0) {
                    rewardSlot = freeSlot(progress);
                    progress.bag.put(rewardSlot, new int[] {quest.rewardCode, 1});
                }
                GameServer.Out out = new GameServer.Out().writeShort(quest.id).writeInt(progress.exp)
                        .writeInt(role.sheet.gold).writeInt(0).writeInt(0).writeInt(0).writeByte(0);
                out.writeByte(rewardSlot < 0 ? 0 : 1);
                if (rewardSlot >= 0) {
                    itemSlot(out.writeShort(rewardSlot), quest.rewardCode, quest.rewardName, 1);
                }
                replies.add(GameServer.reply(23, request, out.writeByte(0).bytes()));
                return;
            }
            case 24: {
                short id = in.readShort();
                progress.log.remove(Integer.valueOf(id));
                replies.add(GameServer.reply(24, request, new GameServer.Out().writeShort(id).bytes()));
                return;
            }
            case 27: {
                int mapId = in.readShort();
                NpcRow row = npc(in.readByte());
                if (row == null || mapId != GameServer.MAP_ID) {
                    replies.add(notice(request, "找不到这个人物"));
                    return;
                }
                replies.add(GameServer.reply(27, request, new GameServer.Out().writeShort(1).writeShort(mapId)
                        .writeByte(row.code).writeByte(row.tileX).writeByte(row.tileY).bytes()));
                return;
            }
            case 15: {
                int forgeId = in.readInt();
                byte[] choice = new GameServer.Out().writeInt(forgeId).bytes();
                replies.add(GameServer.reply(141, request, new GameServer.Out().writeUTF("打造").writeByte(1)
                        .writeUTF("打造武器").writeUTF("打造一件武器，是否定下？").writeBytes8(choice).bytes()));
                return;
            }
            case 141: {
                byte[] choice = new byte[in.readByte()];
                in.readFully(choice);
                replies.add(notice(request, "铁匠正忙，改日再来"));
                return;
            }
            case 144:
                PetDesk.cure(request, role, in, replies);
                return;
            default:
                return;
        }
    }
}
