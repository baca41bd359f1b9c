/*
 * CharacterDesk: the stand-in's answers about one role's own character (attribute points, the
 * signature, the settings blob, the bound contact, the protection lock, redeem codes, the wallet
 * and its exchange, the refresh and reset of the scene). Each role keeps a Sheet; every answer is
 * computed from the request and that sheet, in the layout the client's readers parse.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CharacterDesk {

    private CharacterDesk() {
    }

    /** What the stand-in keeps of one role's character. */
    public static final class Sheet {
        /** 体质, 力量, 智力, 敏捷 (the player section's vit, str, int, agi). */
        public final short[] attributes = {START_ATTRIBUTE, START_ATTRIBUTE, START_ATTRIBUTE, START_ATTRIBUTE};
        /** 金, 木, 水, 火, 土. */
        public final short[] elements = {0, 0, 0, 0, 0};
        /** Free attribute points (Player.attributePoints) and element points (talentPoints). */
        public int attributePoints = 5;
        public int elementPoints = 0;
        /** 元宝, 银两, 铜板 (the op-10 header's first three currencies). */
        public int gold = 100;
        public int silver = 0;
        public int copper = 5000;
        public String signature = "";
        /** The last op-143 upload, as sent: i16 entryLimit, i16 len, blob, i32 optionBits, i16. */
        public byte[] settings = null;
        public String phone = "";
        public String email = "";
        /** The protection lock: null while none is opened; lockState 1 auto protection on, 0 off. */
        public String lockPassword = null;
        public String changeCode = "";
        public int lockState = -1;
        /** Buffs, each {type (SkillEffect), seconds left, value, uses}: a new role has one. */
        public final List<int[]> buffs = new ArrayList<int[]>(Collections.singletonList(new int[] {1, 3600, 10, 0}));
        /** The role's skills (SkillDesk) and its active auto skill (0: none). */
        public final List<SkillDesk.Skill> skills = SkillDesk.starting();
        public int activeSkill = 0;
        /** Redeem codes this role may use once, with the silver each gives. */
        public final Map<String, Integer> codes = new HashMap<String, Integer>();

        Sheet() {
            codes.put(REDEEM_CODE, Integer.valueOf(50));
        }
    }

    /** Each attribute of a new role: 洗点 (op 80) takes none below it. */
    static final short START_ATTRIBUTE = 10;

    /** The code every new role holds (README, tests). */
    public static final String REDEEM_CODE = "HELLO2026";

    /** 1 元宝 = 10 银两 = 1000 铜板, as the client's exchange prompt says. */
    static final int SILVER_RATE = 10;
    static final int COPPER_RATE = 1000;

    /**
     * Answers one request of a role in the world, or returns false for an opcode not kept here.
     * self is the role (null: not in the world, no answer).
     */
    static boolean answer(GameServer.Frame request, GameServer.Role self, List<GameServer.Frame> replies)
            throws IOException {
        if (self == null) {
            return false;
        }
        Sheet sheet = self.sheet;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.payload));
        GameServer.Out out = new GameServer.Out();
        switch (request.opcode) {
            case 80: {
                // Add points (Packet.encodeIntGrid: 9 x i16 deltas, 体质 力量 智力 敏捷 then 金木水火土).
                // Answers op 80 (Packet.applyPlayerStats): i16 free points, i16 element points,
                // i16 str, int, vit, agi, then 金木水火土. A negative delta (洗点) takes points
                // back into the free pool, down to the role's starting values, one 元宝 each (op
                // 146 the wallet), as PetDesk's op 111. Points beyond what the role holds, a value
                // below the start or too few 元宝: refused with the sheet unchanged.
                int[] add = new int[9];
                int spent = 0;
                int spentElements = 0;
                int removed = 0;
                for (int i = 0; i < 9; i++) {
                    add[i] = in.readShort();
                    if (i < 4) {
                        spent += add[i];
                    } else {
                        spentElements += add[i];
                    }
                    removed += add[i] < 0 ? -add[i] : 0;
                }
                boolean ok = spent <= sheet.attributePoints && spentElements <= sheet.elementPoints
                        && removed <= sheet.gold;
                for (int i = 0; i < 9; i++) {
                    ok &= i < 4 ? sheet.attributes[i] + add[i] >= START_ATTRIBUTE : sheet.elements[i - 4] + add[i] >= 0;
                }
                if (ok) {
                    for (int i = 0; i < 4; i++) {
                        sheet.attributes[i] += add[i];
                    }
                    for (int i = 0; i < 5; i++) {
                        sheet.elements[i] += add[4 + i];
                    }
                    sheet.attributePoints -= spent;
                    sheet.elementPoints -= spentElements;
                    sheet.gold -= removed;
                }
                out.writeShort(sheet.attributePoints).writeShort(sheet.elementPoints)
                        .writeShort(sheet.attributes[1]).writeShort(sheet.attributes[2])
                        .writeShort(sheet.attributes[0]).writeShort(sheet.attributes[3]);
                for (short element : sheet.elements) {
                    out.writeShort(element);
                }
                replies.add(GameServer.reply(80, request, out.bytes()));
                if (ok && removed > 0) {
                    replies.add(walletReply(request, sheet));
                }
                return true;
            }
            case 74:
                // Signature (Packet.buildTextPacket: utf). Answers op 74 (changeSignature): utf.
                sheet.signature = in.readUTF();
                replies.add(GameServer.reply(74, request, out.writeUTF(sheet.signature).bytes()));
                return true;
            case 143:
                // Settings and quick keys (Packet.buildDataBlockPacket). Kept as sent; no answer
                // now: the role gets it back as op 143 when it enters the world (settingsFrame).
                sheet.settings = request.payload;
                return true;
            case 149: {
                // Bind (Packet.buildByteStringPacket: i8 type 1 phone / 2 mail, utf address).
                // Answers op 149 (showBindResult): i8 type, utf number, utf text. A phone is bound
                // by a message the phone sends; no number is given here, so nothing is sent.
                int type = in.readByte();
                String address = in.readUTF();
                String text;
                if (type == 2) {
                    sheet.email = address;
                    text = "邮箱" + address + "已绑定";
                } else {
                    text = "本机服务器不能绑定手机";
                }
                replies.add(GameServer.reply(149, request, out.writeByte(type).writeUTF("").writeUTF(text).bytes()));
                return true;
            }
            case 148: {
                // Redeem (Packet.buildNamedTextPacket: utf code). A code the role holds: op 148
                // (applyExchange): i8 n child frames, here one op 146 with the new wallet; the
                // code is then spent. Any other code: op 0 (refusal).
                String code = in.readUTF().trim();
                Integer reward = sheet.codes.remove(code);
                if (reward == null) {
                    replies.add(refusal(request, 148, "兑换码无效或已使用"));
                    return true;
                }
                sheet.silver += reward.intValue();
                GameServer.Out kid = new GameServer.Out().writeByte(146).writeByte(0).writeInt(self.id);
                byte[] wallet = wallet(sheet);
                kid.writeShort(wallet.length).write(wallet);
                replies.add(GameServer.reply(148, request, out.writeByte(1).write(kid.bytes()).bytes()));
                return true;
            }
            case 145:
                // Recharge methods (Packet.buildNamePacket: utf clientVersion). Answers op 145
                // (loadItemTable): i8 n, n x {i16 opId, i16 moneyPay, utf opName, i16, utf channel,
                // i16 currency, utf opUI, i8 moneyType}: one 元宝 (1) and one 银两 (2) method. The
                // payment itself is the payment provider's (PayForm): nothing is granted here.
                in.readUTF();
                out.writeByte(2);
                out.writeShort(1).writeShort(10).writeUTF("短信").writeShort(0).writeUTF("短信充值")
                        .writeShort(10).writeUTF("元宝").writeByte(1);
                out.writeShort(2).writeShort(10).writeUTF("短信").writeShort(0).writeUTF("短信充值")
                        .writeShort(10).writeUTF("银两").writeByte(2);
                replies.add(GameServer.reply(145, request, out.bytes()));
                return true;
            case 146: {
                // Exchange (Packet.buildByteIntPacket: i8 1 silver / 2 copper, i32 ingots). Answers
                // op 146 (updateTableIds): i32 gold, silver, copper, contribution, after the
                // exchange; more ingots than the role holds: op 0 (refusal).
                int kind = in.readByte();
                int amount = in.readInt();
                if (amount <= 0 || amount > sheet.gold || (kind != 1 && kind != 2)) {
                    replies.add(refusal(request, 146, "元宝不足"));
                    return true;
                }
                sheet.gold -= amount;
                if (kind == 1) {
                    sheet.silver += amount * SILVER_RATE;
                } else {
                    sheet.copper += amount * COPPER_RATE;
                }
                replies.add(walletReply(request, sheet));
                return true;
            }
            case 153: {
                // Open the lock (Packet.buildUtfPacket: utf password). Answers op 153
                // (handleProtectionLock): utf password, utf changeCode. A role with a lock: op 0.
                String password = in.readUTF();
                if (sheet.lockPassword != null) {
                    replies.add(refusal(request, 153, "保护锁已开通"));
                    return true;
                }
                sheet.lockPassword = password;
                sheet.changeCode = Integer.toString(100000 + (self.id * 7919) % 900000);
                sheet.lockState = 1;
                replies.add(GameServer.reply(153, request, out.writeUTF(password).writeUTF(sheet.changeCode).bytes()));
                return true;
            }
            case 154: {
                // Auto protection on/off (Packet.buildStringBytePacket: utf password, i8 state).
                // Answers op 154 (handleProtectionToggle): i8 state; a wrong password: op 0.
                String password = in.readUTF();
                int state = in.readByte();
                if (sheet.lockPassword == null || !sheet.lockPassword.equals(password)) {
                    replies.add(refusal(request, 154, "保护锁密码错误"));
                    return true;
                }
                sheet.lockState = state;
                replies.add(GameServer.reply(154, request, out.writeByte(state).bytes()));
                return true;
            }
            case 155: {
                // Change the password (Packet.buildThreeStringPacket: utf old, utf changeCode,
                // utf new). Answers op 155 (handlePasswordChanged): utf new, i8 state.
                String old = in.readUTF();
                String changeCode = in.readUTF();
                String password = in.readUTF();
                if (sheet.lockPassword == null || !(sheet.lockPassword.equals(old) || sheet.changeCode.equals(changeCode))) {
                    replies.add(refusal(request, 155, "保护锁密码错误"));
                    return true;
                }
                sheet.lockPassword = password;
                replies.add(GameServer.reply(155, request, out.writeUTF(password).writeByte(sheet.lockState).bytes()));
                return true;
            }
            case 156: {
                // Unlock (Packet.buildPasswordPacket: utf password). Answers op 156
                // (handleUnlockResult): i8 0, i8 1 unlocked / 0 refused.
                String password = in.readUTF();
                boolean ok = sheet.lockPassword != null && sheet.lockPassword.equals(password);
                replies.add(GameServer.reply(156, request, out.writeByte(0).writeByte(ok ? 1 : 0).bytes()));
                return true;
            }
            case 151:
                // Statistics (Packet.buildTimedPacket): kept by no one, no answer.
                return true;
            default:
                return false;
        }
    }

    /**
     * A refusal: op 0 (Packet.execute case 0) with kind 5, shown as a plain message (colour index
     * 0); with kind 0 (index 1) closing the message took the client back to the title screen.
     */
    static GameServer.Frame refusal(GameServer.Frame request, int code, String text) {
        return GameServer.reply(0, request, new GameServer.Out().writeShort(code).writeByte(5).writeUTF(text).bytes());
    }

    /** The player section's tail (Player.loadFromBytes): i8 n, n x {i8 type, i32 seconds, i16 value, i16 uses}. */
    static byte[] buffs(Sheet sheet) {
        GameServer.Out out = new GameServer.Out().writeByte(sheet.buffs.size());
        for (int[] buff : sheet.buffs) {
            out.writeByte(buff[0]).writeInt(buff[1]).writeShort(buff[2]).writeShort(buff[3]);
        }
        return out.bytes();
    }

    /** Op 146's layout (updateTableIds): i32 gold, silver, copper, contribution. */
    static byte[] wallet(Sheet sheet) {
        return new GameServer.Out().writeInt(sheet.gold).writeInt(sheet.silver).writeInt(sheet.copper)
                .writeInt(0).bytes();
    }

    /** Op 146 answering a request: the role's coins. */
    static GameServer.Frame walletReply(GameServer.Frame request, Sheet sheet) {
        return GameServer.reply(146, request, wallet(sheet));
    }

    /**
     * What the role gets back on entering the world: its settings (op 143, loadServerConfig, the
     * upload as kept: i16 entryLimit, i16 len, blob, i32 optionBits, i16) and, when it holds a
     * lock, the lock's state (op 154, handleProtectionToggle: i8 state).
     */
    static void onEnter(GameServer.Frame request, GameServer.Role self, List<GameServer.Frame> replies) {
        Sheet sheet = self.sheet;
        if (sheet.settings != null) {
            replies.add(GameServer.reply(143, request, sheet.settings));
        }
        if (sheet.lockPassword != null) {
            replies.add(GameServer.reply(154, request, new GameServer.Out().writeByte(sheet.lockState).bytes()));
        }
    }
}
