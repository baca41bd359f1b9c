/*
 * Decodes and applies server messages, one Packet per message, each tagged by an opcode with an
 * optional target id and a raw payload. The caller calls execute repeatedly. Each call performs
 * one step of the opcode's handler and then checks whether the packet has finished. Simple opcodes
 * apply their payload to the shared static state in GameData, GameCanvas and the active battle
 * (GameCanvas.activePursuit) and finish on the first call. Others spread their work over many
 * calls, using loadStage as a step counter, either to animate movement or to run nested child
 * packets read from the payload, one child at a time. When a packet finishes it is handed to
 * GameData.finishPacket, and any exception thrown by a handler also ends the packet rather than
 * leaving it running.
 */
package game.main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.AccountStore;
import unnamed.BattleUnit;
import unnamed.ChatMessage;
import unnamed.ChoiceDialog;
import unnamed.Equipment;
import unnamed.GameData;
import unnamed.Item3;
import unnamed.ItemSlot;
import unnamed.MapCharacter;
import unnamed.MapView;
import unnamed.MovableActor;
import unnamed.Pet2;
import unnamed.Player;
import unnamed.SpriteLoader;
import unnamed.Utils;
import unnamed.Walker;

/**
 * A packet is mutable and keeps its progress between execute calls in loadStage, tag, children,
 * attempts, owner and attachment, so one instance must be driven to completion by repeated execute
 * calls rather than shared between queues.
 */
public final class Packet {
    /**
     * Selects the branch taken in execute. Values with no case fall to the default branch and
     * finish on their first call without doing anything else.
     */
    public short opcode = -1;
    /**
     * Character id the message is addressed to. The flag, level, team and follow handlers look it
     * up with GameData.findCharacter, and the team-join handler uses it as the new member's id.
     */
    public int targetId = -1;
    public int slot = -1;
    /**
     * Raw message body. Handlers read it either at fixed offsets through Utils.readInt, readShort
     * and readLong, or sequentially through a DataInputStream. Each opcode therefore fixes its own
     * byte layout, and a payload that is too short throws inside execute, which ends the packet.
     */
    public byte[] payload = null;
    public int flags = 0;
    /**
     * Scratch slot that survives between calls. The timed-wait opcode -109 keeps its start time
     * here as a Long.
     */
    public Object attachment = null;

    /**
     * Index of the child that advanceChildren is running. It starts at 0 and only moves forward,
     * one step per finished or null child.
     */
    private int tag = 0;
    /**
     * Nested packets decoded from this packet's payload by readChildren. They stay null when the
     * payload carries a count of zero or less, and advanceChildren then reports completion at
     * once.
     */
    private Packet[] children = null;
    /**
     * 0 while running and 1 once markFinished has been called. Nothing in this class sets it back
     * to 0.
     */
    private byte state = 0;
    /**
     * Step counter for handlers that need several calls. 0 means the first call, when multi-call
     * handlers parse the payload or start an action. The walking handler (opcode 15) also uses it
     * as the number of steps already taken.
     */
    private int loadStage = 0;
    /**
     * Index of the last step in the walking handler: the payload's step count minus one.
     */
    private int attempts = 0;
    /**
     * While negative, execute does nothing except add one, so a value of -3 makes the next three
     * calls return at once and the fourth runs the handler.
     */
    private int delay = 0;
    private int waitTicks = 0;
    /**
     * Outcome value left for whoever inspects the packet. The handlers here set 127 after a parse
     * failure, 4 or 15 after login results, and the raw first payload byte for opcode -99.
     */
    public int resultCode = 0;

    /**
     * Actor resolved on the first call of the walking handler and moved on every later call until
     * the walk ends.
     */
    private MovableActor owner = null;

    /**
     * Two thirds of the screen width, computed with a shift and an integer divide. A width of 240
     * gives 480 / 3 = 160. Being static final, it takes whatever GameCanvas.screenWidth holds when
     * this class is initialised.
     */
    public static final int BUFFER_SIZE = (GameCanvas.screenWidth << 1) / 3;
    /**
     * Four times Utils.unitSize, computed by shifting left by two. A unitSize of 12 gives 48.
     */
    public static final int BUFFER_SIZE2 = Utils.unitSize << 2;

    /**
     * Builds a packet that carries only an opcode. Payload, children and targetId keep their
     * defaults, so only opcodes that read nothing from the payload can run on it without throwing.
     */
    public Packet(short opcode) {
        this.opcode = opcode;
    }

    /**
     * Builds a packet with both an opcode and its body already attached.
     */
    private Packet(short opcode, byte[] payload) {
        this.opcode = opcode;
        this.payload = payload;
    }

    /**
     * The only place that ends a packet. Calling it again has no further effect, which matters
     * because several handlers reach it more than once on the same call.
     */
    private void markFinished() {
        this.state = 1;
    }

    /**
     * Polled by execute after every step, and by advanceChildren on each child, to decide whether
     * to move on.
     */
    public final boolean isFinished() {
        return this.state == 1;
    }

    /**
     * Returns true for a fixed set of opcodes and false for every other value. For example, opcode
     * 10 (scene load) returns true and opcode 15 (walking) returns false.
     */
    public final boolean isSelfTargeted() {
        switch (this.opcode) {
            case 0:
            case 3:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 12:
            case 17:
            case 18:
            case 19:
            case 20:
            case 30:
            case 31:
            case 32:
            case 50:
            case 51:
            case 52:
            case 56:
            case 57:
            case 58:
            case 59:
            case 62:
            case 65:
            case 66:
            case 77:
            case 78:
            case 95:
            case 125:
            case 132:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true for exactly the opcode values 33 to 38, 114 and 117. These are the same values
     * that the message handler (opcode 0) treats as item kinds needing a battle unit refresh.
     */
    public final boolean isItemOp() {
        switch (this.opcode) {
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 114:
            case 117:
                return true;
            default:
                return false;
        }
    }

    /**
     * The count is a signed byte, so a stored value of 0x80 or above reads as negative and yields
     * null, the same as zero. This limits a packet to at most 127 children. Each child is decoded
     * in stream order by read. An IOException part-way through propagates to the caller, and the
     * partly filled array is discarded.
     */
    private static Packet[] readChildren(DataInputStream stream) throws IOException {
        byte count;
        if ((count = stream.readByte()) <= 0)
            return null;
        Packet[] packets = new Packet[count];
        for (int i = 0; i < packets.length; i++) {
            packets[i] = read(stream);
        }
        return packets;
    }

    // Runs the current child packet; returns true once all children are done.
    private boolean advanceChildren() {
        // No children, or a tag past the end, both mean completion. With two children, the check
        // returns true once tag reaches 2.
        if (this.children == null || this.tag < 0 || this.tag >= this.children.length)
            return true;
        // A null slot is skipped but still uses up one call.
        if (this.children[this.tag] == null) {
            this.tag++;
        } else {
            // The child gets exactly one step per parent call and may need many calls. Returning
            // false even after the last child finishes means the parent notices completion only on
            // its next call. Two one-shot children therefore take three parent calls: run child 0,
            // run child 1, then return true.
            this.children[this.tag].execute();
            if (this.children[this.tag].isFinished()) {
                this.tag++;
            }
        }
        return false;
    }

    /**
     * Performs one step of this packet's handler per call. The caller keeps calling until
     * isFinished is true. At that point GameData.finishPacket has been called from the end of the
     * try block, except when the step ended through the catch block.
     */
    public final void execute() {
        // Consumes one pending skipped call. No handler code runs until delay reaches zero.
        if (this.delay < 0) {
            this.delay++;
            return;
        }
        // Every handler runs inside this try, so any runtime failure, such as an index past the
        // end of the payload or a missing battle, is caught below and ends the packet instead of
        // being retried on every call.
        try {
            switch (this.opcode) {
                case -114:
                    handleOpcodeMinus114();
                    break;
                case -113:
                    handleOpcodeMinus113();
                    break;
                case -112:
                    handleOpcodeMinus112();
                    break;
                case -111:
                    handleOpcodeMinus111();
                    break;
                case -110:
                    handleOpcodeMinus110();
                    break;
                case -109: {
                    // Waits until the given number of milliseconds has passed.
                    Packet packet = this;
                    int duration;
                    // The duration is a 4-byte int at offset 0. A value of zero or less finishes
                    // the packet at once, although the start time is still recorded on that first
                    // call.
                    if ((duration = Utils.readInt(packet.payload, 0)) <= 0) {
                        packet.markFinished();
                    }
                    // The first call only records the start time. Later calls compare the current
                    // time against it.
                    if (packet.loadStage == 0) {
                        packet.loadStage++;
                        // The start time is stored boxed in attachment so that it survives until
                        // the next call.
                        packet.attachment = new Long(System.currentTimeMillis());
                        break;
                    }
                    long startTime = ((Long) packet.attachment).longValue();
                    // Uses a strict comparison. With a start of 1000 and a duration of 500, the
                    // packet finishes on the first call made after the clock passes 1500.
                    if (System.currentTimeMillis() > startTime + duration) {
                        packet.markFinished();
                    }
                    break;
                }
                case -106:
                    handleOpcodeMinus106();
                    break;
                case -105: {
                    // Sets the active battle's state to the first payload byte. Outside a battle
                    // nothing changes, and the packet finishes either way.
                    Packet packet = this;
                    markFinished();
                    if (GameCanvas.activePursuit != null) {
                        GameCanvas.activePursuit.state = packet.payload[0];
                    }
                    break;
                }
                case -104: {
                    // Looks up the battle unit whose index is the first payload byte and starts
                    // its action 7 if the unit exists and is alive. The packet finishes on this
                    // call whatever the outcome.
                    Packet packet = this;
                    markFinished();
                    packet.loadStage++;
                    byte unitIndex = packet.payload[0];
                    BattleUnit unit;
                    // This call dereferences activePursuit directly. With no battle active it
                    // throws, and the outer catch ends the packet.
                    if ((unit = GameCanvas.activePursuit.findUnit((int) unitIndex)) != null && !unit.isDead()) {
                        unit.playAction(7, 0);
                        break;
                    }
                    packet.markFinished();
                    break;
                }
                case -102: {
                    // Payload layout: a unit index byte at offset 0, then an 8-byte time offset at
                    // offset 1. The offset is added to the battle's baseTime to give the unit's
                    // new act time.
                    Packet packet = this;
                    markFinished();
                    if (GameCanvas.activePursuit != null) {
                        byte unitIndex = packet.payload[0];
                        long offset = Utils.readLong(packet.payload, 1);
                        BattleUnit unit;
                        if ((unit = GameCanvas.activePursuit.findUnit((int) unitIndex)) != null && !unit.isDead()) {
                            unit.actTime = GameCanvas.activePursuit.baseTime + offset;
                            unit.actCount++;
                            unit.updateState();
                            // The local player's own unit does not get a next act time here.
                            // Instead the battle's ready count goes up, the pending-command flag
                            // is cleared, and the turn advances if the battle was waiting on the
                            // player (waitingFor 1).
                            if (unit.kind == 2 && unit.id == GameData.current.player.id) {
                                GameCanvas.activePursuit.readyCount++;
                                ((Player) unit).commandPending = false;
                                if (GameCanvas.activePursuit.waitingFor == 1) {
                                    GameCanvas.activePursuit.nextTurn();
                                }
                                break;
                            }
                            // The same treatment applies to the player's pet, which is matched by
                            // pet id and advances the turn when waitingFor is 2.
                            if (unit.kind == 4 && GameData.current.player.pet != null
                                    && unit.id == GameData.current.player.pet.id) {
                                GameCanvas.activePursuit.readyCount++;
                                ((Pet2) unit).commandPending = false;
                                if (GameCanvas.activePursuit.waitingFor == 2) {
                                    GameCanvas.activePursuit.nextTurn();
                                }
                                break;
                            }
                            // Every other unit is scheduled for its next action actInterval * 10
                            // after this one. An actTime of 1000 with an interval of 50 gives
                            // 1500.
                            unit.nextActTime = unit.actTime + unit.actInterval * 10;
                            String speech;
                            // Only non-blank speech is queued. The talk packet is placed in the
                            // battle's own queue, so it runs after this packet rather than inside
                            // it.
                            if ((speech = unit.nextSpeech()) != null && speech.trim().length() > 0) {
                                Packet talk = createTalk(unit.position, (byte) 0, speech);
                                GameCanvas.activePursuit.enqueue(talk);
                            }
                        }
                    }
                    break;
                }
                case -101: {
                    // Plays a battle animation and waits for it to end. Payload: the unit index at
                    // 0, then the two playAction arguments at offsets 1 and 2.
                    Packet packet = this;
                    if (GameCanvas.activePursuit == null) {
                        packet.markFinished();
                        break;
                    }
                    byte unitIndex = packet.payload[0];
                    BattleUnit unit;
                    if ((unit = GameCanvas.activePursuit.findUnit((int) unitIndex)) != null && !unit.isDead()) {
                        // loadStage changes to 1 after the first call, so playAction is started
                        // only once. Later calls only poll isActionDone.
                        if (packet.loadStage == 0) {
                            unit.playAction(packet.payload[1], packet.payload[2]);
                            packet.loadStage = 1;
                        }
                        if (unit.isActionDone()) {
                            packet.markFinished();
                        }
                        break;
                    }
                    // A missing or dead unit finishes the packet immediately, so a unit that dies
                    // mid-animation does not leave the packet waiting.
                    packet.markFinished();
                    break;
                }
                case -100: {
                    // Moves a battle unit step by step toward the target position.
                    Packet packet = this;
                    if (GameCanvas.activePursuit == null) {
                        packet.markFinished();
                        break;
                    }
                    byte unitIndex = packet.payload[0];
                    BattleUnit unit;
                    if ((unit = GameCanvas.activePursuit.findUnit((int) unitIndex)) != null && !unit.isDead()) {
                        // The target x is a short at offset 1 and the target y a short at offset
                        // 3, both in the same coordinate space as posX and posY.
                        short targetX = Utils.readShort(packet.payload, 1);
                        short targetY = Utils.readShort(packet.payload, 3);
                        // Each call moves each axis one Utils.approach step closer. The packet
                        // finishes only when both coordinates equal the target exactly, so the
                        // number of calls depends on approach's step size and the distance.
                        unit.posX = Utils.approach(unit.posX, targetX);
                        unit.posY = Utils.approach(unit.posY, targetY);
                        if (unit.posX == targetX && unit.posY == targetY) {
                            packet.markFinished();
                        }
                        break;
                    }
                    packet.markFinished();
                    break;
                }
                case -99: {
                    Packet packet = this;
                    markFinished();
                    // Stores the first payload byte, as a signed value, in resultCode, then
                    // finishes.
                    packet.resultCode = packet.payload[0];
                    break;
                }
                case -98:
                    handleOpcodeMinus98();
                    break;
                case 0: {
                    Packet packet = this;
                    markFinished();
                    // Payload layout: a short message code, one kind byte read as unsigned so
                    // values 128 to 255 stay positive, and a UTF text. In battle, item kinds are
                    // followed by a length-prefixed byte array.
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    try {
                        short readShort = dataStream.readShort();
                        int kind = Utils.unsignedByte((int) dataStream.readByte());
                        String text = dataStream.readUTF();
                        codeSwitch:
                        switch (readShort) {
                            // Code -60 calls GameData.handleKick and shows no text.
                            case -60:
                                GameData.handleKick();
                                break;
                            default:
                                // The kind selects a colour index for the message. For example,
                                // kind 0, 6 or 32 gives 1, kind 3 gives 4, kind 19 gives 15, and
                                // any other kind keeps 0.
                                int colorIndex = 0;
                                switch (kind) {
                                    case 0:
                                    case 6:
                                    case 32:
                                        colorIndex = 1;
                                        break;
                                    case 3:
                                        colorIndex = 4;
                                        break;
                                    case 5:
                                        colorIndex = 0;
                                        break;
                                    case 19:
                                        colorIndex = 15;
                                        break;
                                    case 33:
                                    case 34:
                                    case 35:
                                    case 36:
                                    case 37:
                                    case 38:
                                    case 114:
                                    case 117:
                                        // Inside a battle, the plain break below leaves only the
                                        // inner switch on kind. Control then still reaches
                                        // showMessage, using colour 0.
                                        if (GameCanvas.activePursuit != null) {
                                            byte count = dataStream.readByte();
                                            byte[] bs = null;
                                            if (count > 0) {
                                                bs = new byte[count];
                                                dataStream.readFully(bs);
                                            }
                                            BattleUnit unit = null;
                                            // The first byte of the extra array picks which side
                                            // to refresh: 1 is the player's battle unit and 2 is
                                            // the pet's.
                                            if (bs[0] == 1) {
                                                unit = GameCanvas.activePursuit.playerUnit;
                                            } else if (bs[0] == 2) {
                                                unit = GameCanvas.activePursuit.petUnit;
                                            }
                                            unit.updateState();
                                            break;
                                        } else {
                                            // Outside a battle, item kinds leave the outer
                                            // labelled switch, so no message is shown for them.
                                            break codeSwitch;
                                        }
                                }
                                // The shown text is the server text followed by the code in
                                // parentheses. Text "X" with code 12 is shown as "X(12)".
                                GameCanvas.instance.showMessage(new StringBuffer().append(text).append("(").append((int) readShort).append(")").toString(), (byte) colorIndex);
                                break codeSwitch;
                        }
                    } catch (IOException ex) {
                        IOException err = ex;
                        ex.printStackTrace();
                        break;
                    } finally {
                        // Both streams are closed whether parsing succeeded or failed.
                        Utils.closeQuietly((InputStream) dataStream);
                        Utils.closeQuietly(byteStream);
                    }
                    break;
                }
                case 1: {
                    // Account creation. The first call stores the new credentials, saves settings,
                    // and decodes the trailing child packets. Every later call runs one step of
                    // those children until they are all finished.
                    Packet packet2 = this;
                    if (packet2.loadStage == 0) {
                        packet2.loadStage++;
                        ByteArrayInputStream byteStream2 = new ByteArrayInputStream(packet2.payload);
                        DataInputStream dataStream2 = new DataInputStream(byteStream2);
                        try {
                            // Payload order: account, password, then two UTF strings that are read
                            // only to skip them. The child list follows immediately after.
                            GameData.account = dataStream2.readUTF();
                            GameData.password = dataStream2.readUTF();
                            dataStream2.readUTF();
                            dataStream2.readUTF();
                            GameData.loginMode = 1;
                            GameData.saveSettings();
                            // This flag tells the next login result (opcode 3) to show the new
                            // credentials to the user once.
                            GameData.newAccount = true;
                            packet2.children = readChildren(dataStream2);
                        } catch (IOException ex2) {
                            IOException err2 = ex2;
                            ex2.printStackTrace();
                            // A parse failure ends the packet at once instead of running any
                            // children.
                            packet2.markFinished();
                        } finally {
                            Utils.closeQuietly(byteStream2);
                            Utils.closeQuietly((InputStream) dataStream2);
                        }
                    } else if (packet2.advanceChildren()) {
                        packet2.markFinished();
                    }
                    break;
                }
                case 2:
                    applyLogin();
                    break;
                case 3: {
                    // Login result. A non-empty session key means success, and the rest of the
                    // account record follows. An empty key means a captcha challenge, and a text
                    // plus an image follows instead.
                    Packet packet3 = this;
                    packet3.markFinished();
                    ByteArrayInputStream byteStream3 = new ByteArrayInputStream(packet3.payload);
                    DataInputStream dataStream3 = new DataInputStream(byteStream3);
                    try {
                        // The current game data is replaced before any field is read, so even a
                        // failed parse leaves a fresh GameData in place of the previous one.
                        GameData.current = new GameData();
                        if ((GameData.sessionKey = dataStream3.readUTF()) != null && GameData.sessionKey.length() > 0) {
                            GameData.nickname = dataStream3.readUTF();
                            GameData.serverName = dataStream3.readUTF();
                            // Unnamed fields are read and discarded purely to keep the stream
                            // aligned with the fields that follow.
                            dataStream3.readUTF();
                            GameData.userId = dataStream3.readInt();
                            dataStream3.readByte();
                            GameData.accountLevel = dataStream3.readByte();
                            dataStream3.readInt();
                            GameData.roleLimit = dataStream3.readByte();
                            GameData.roleCount = dataStream3.readByte();
                            GameData.region = dataStream3.readByte();
                            // The role list is decoded by readItems and stored on the new
                            // GameData.
                            GameData.current.roles = readItems(dataStream3);
                            try {
                                // This trailing byte is optional. A shorter payload throws at this
                                // point, and the exception is swallowed so loginOption keeps its
                                // previous value.
                                GameData.loginOption = dataStream3.readByte();
                            } catch (Exception ignored) {
                            }
                            // A freshly created account shows its account and password once, then
                            // clears the flag so later logins take the saved-account path.
                            if (GameData.newAccount) {
                                GameCanvas.instance.showNotice(new StringBuffer().append("账号：").append(GameData.account).append("\n密码：").append(GameData.password).append("\n请记住您的账号和密码！").toString(), (byte) 15);
                                GameData.newAccount = false;
                            } else {
                                String s1;
                                // When a saved account is found at savedAccountIndex, the settings
                                // and the account entry are written and resultCode becomes 15.
                                // Otherwise the canvas switches to state 6.
                                if ((s1 = GameData.loadSavedAccount(GameData.savedAccountIndex)) != null) {
                                    GameData.saveSettings();
                                    AccountStore.save(GameData.account, GameData.password, GameData.serverIndex, GameData.serverName);
                                    packet3.resultCode = 15;
                                } else {
                                    GameCanvas.changeState((byte) 6);
                                }
                            }
                        } else {
                            GameData.captchaText = dataStream3.readUTF();
                            int length = dataStream3.readInt();
                            // The declared length is checked against the bytes left before any
                            // allocation. A declared 5000 bytes with 3000 remaining throws here,
                            // the catch below logs it, and no captcha image is set.
                            if (length < 0 || length > dataStream3.available()) {
                                throw new IOException("invalid image length: " + length);
                            }
                            byte[] bs = new byte[length];
                            dataStream3.readFully(bs);
                            GameData.captchaImage = Image.createImage(bs, 0, length);
                            GameData.newAccount = false;
                            // resultCode 4 marks the captcha outcome, which is also what opcode 7
                            // reports.
                            packet3.resultCode = 4;
                        }
                    } catch (IOException ex3) {
                        IOException err3 = ex3;
                        ex3.printStackTrace();
                    } finally {
                        Utils.closeQuietly((InputStream) dataStream3);
                        Utils.closeQuietly(byteStream3);
                    }
                    break;
                }
                case 5: {
                    // A newly created role. Fields are read in this order: id, name, a
                    // length-prefixed appearance, level and profession. The sprite is loaded as
                    // soon as the appearance bytes are in, and the role is placed first in the
                    // list and selected.
                    Packet packet4 = this;
                    packet4.markFinished();
                    ByteArrayInputStream byteStream4 = new ByteArrayInputStream(packet4.payload);
                    DataInputStream dataStream4 = new DataInputStream(byteStream4);
                    try {
                        Player player;
                        (player = new Player()).id = dataStream4.readInt();
                        player.name = dataStream4.readUTF();
                        player.appearance = new byte[dataStream4.readByte()];
                        dataStream4.readFully(player.appearance);
                        player.loadSprite();
                        player.level = dataStream4.readByte();
                        player.profession = dataStream4.readUTF();
                        GameData.current.roles.insertElementAt(player, 0);
                        GameData.selectRole(player);
                    } catch (IOException ex4) {
                        IOException err4 = ex4;
                        ex4.printStackTrace();
                    } finally {
                        Utils.closeQuietly((InputStream) dataStream4);
                        Utils.closeQuietly(byteStream4);
                    }
                    break;
                }
                case 7: {
                    Packet packet5 = this;
                    // Finishes at once with resultCode 4 and reads nothing from the payload.
                    packet5.markFinished();
                    packet5.resultCode = 4;
                    break;
                }
                case 9:
                    loadStringTable();
                    break;
                case 10: {
                    // Scene entry. Reads the scene and map ids and a spawn cell, then the four
                    // currency values, then further sections through readSections, and then
                    // refreshes the camera, stats and area type.
                    Packet packet6 = this;
                    packet6.markFinished();
                    ByteArrayInputStream byteStream5 = new ByteArrayInputStream(packet6.payload);
                    DataInputStream dataStream5 = new DataInputStream(byteStream5);
                    try {
                        GameData.sceneId = dataStream5.readInt();
                        GameData.mapId = dataStream5.readShort();
                        byte xCell = dataStream5.readByte();
                        byte yCell = dataStream5.readByte();
                        if (GameCanvas.activePursuit == null) {
                            // Cells are converted to pixels by tile size. Cell 3 with a tileWidth
                            // of 16 gives x = 48. Outside a battle, the player and any pet move
                            // there directly.
                            GameData.current.player.posX = MapView.tileWidth * xCell;
                            GameData.current.player.posY = MapView.tileHeight * yCell;
                            if (GameData.current.player.pet != null) {
                                GameData.current.player.placePet();
                                GameData.current.player.pet.posX = GameData.current.player.posX;
                                GameData.current.player.pet.posY = GameData.current.player.posY;
                            }
                        } else {
                            // During a battle the spawn point is only stored as the return
                            // position, so the battle view is not disturbed.
                            GameCanvas.activePursuit.returnX = MapView.tileWidth * xCell;
                            GameCanvas.activePursuit.returnY = MapView.tileHeight * yCell;
                        }
                        // The currencies are read in the same order as in opcodes 65 and 87: cash,
                        // bound cash, ingots, vouchers.
                        GameData.current.player.setCash(dataStream5.readInt());
                        GameData.current.player.setBoundCash(dataStream5.readInt());
                        GameData.current.player.setIngots(dataStream5.readInt());
                        GameData.current.player.setVouchers(dataStream5.readInt());
                        // readSections consumes the rest of the stream. It must come after the
                        // fixed header fields above, because the stream is sequential.
                        packet6.readSections(dataStream5, packet6);
                        // The camera is reset only when viewMode is not 2. View mode 2 keeps its
                        // current camera.
                        if (GameData.viewMode != 2) {
                            GameData.camera.reset();
                        }
                        GameData.current.player.refreshStats();
                        GameData.current.player.areaType = GameData.currentAreaType();
                        if (GameData.current.battleActive) {
                            resetBattleSprites();
                        }
                        // The guide flag is set once, the first time a guide map is entered.
                        if (!GameData.guideSeen && MapView.isGuideMap(GameData.mapId)) {
                            Player.markGuideSeen();
                        }
                    } catch (Exception ex5) {
                        Exception err5 = ex5;
                        ex5.printStackTrace();
                        // Any failure here is reported as resultCode 127. Scene fields already
                        // applied before the failure stay applied.
                        packet6.resultCode = 127;
                    } finally {
                        Utils.closeQuietly(byteStream5);
                        Utils.closeQuietly((InputStream) dataStream5);
                    }
                    break;
                }
                case 11:
                    showListDialog();
                    break;
                case 12:
                    loadResourceFiles();
                    break;
                case 14:
                    updatePosition();
                    break;
                case 15: {
                    // Walks the target a number of steps in the given direction.
                    Packet packet7 = this;
                    // Payload layout: a 4-byte target id at 0, the direction at offset 4, the
                    // number of steps at offset 5, and the target kind at offset 6.
                    byte mode = packet7.payload[4];
                    stage:
                    {
                        // Setup happens only on the first call. If the target cannot be resolved,
                        // the labelled break skips all movement and the packet finishes on this
                        // call.
                        if (packet7.loadStage == 0) {
                            int targetId = Utils.readInt(packet7.payload, 0);
                            byte kind = packet7.payload[6];
                            packet7.owner = packet7.resolveTarget(targetId, kind);
                            if (packet7.owner == null)
                                break stage;
                            switch (kind) {
                                case 2:
                                case 8:
                                    // For kinds 2 and 8, a character without a path gets its path
                                    // reset, and one that is already moving is stopped. Either
                                    // way, control falls through to the default branch.
                                    if (!((MapCharacter) packet7.owner).hasPath()) {
                                        ((MapCharacter) packet7.owner).resetPath();
                                    } else {
                                        MapCharacter group;
                                        if ((group = (MapCharacter) packet7.owner) != null && group.isMoving()) {
                                            group.stopMoving();
                                        }
                                    }
                                // Every kind ends up here: the actor turns to the direction,
                                // starts walking, and attempts is set to steps minus one.
                                default:
                                    packet7.owner.setDirection(mode);
                                    ((Walker) packet7.owner).setWalking(true);
                                    packet7.attempts = packet7.payload[5] - 1;
                            }
                        }
                        // Runs on every call, including the first. Each call moves the actor and
                        // scrolls by tileWidth / steps pixels, so all the steps together add up to
                        // about one tile.
                        packet7.loadStage++;
                        int step = MapView.tileWidth / packet7.payload[5];
                        packet7.owner.moveBy(mode, step);
                        packet7.owner.scrollBy(mode, step);
                        // Example: with 4 steps and a tileWidth of 24, attempts is 3 and each call
                        // moves 6 pixels. loadStage goes 1, 2, 3, 4, and on the fourth call 4 > 3
                        // ends the walk after 24 pixels. The camera then follows, but only when
                        // the actor is of kind 2.
                        if (packet7.loadStage > packet7.attempts) {
                            if (packet7.owner.kind == 2)
                                GameData.camera.follow();
                        } else {
                            break;
                        }
                    }
                    packet7.markFinished();
                    break;
                }
                case 17:
                    leaveBattle();
                    break;
                case 18:
                    removeObject();
                    break;
                case 19:
                    loadObjects();
                    break;
                case 20: {
                    // Chat. The decoded message is added to the chat log before any check, and a
                    // null message or null content stops further handling.
                    Packet packet8 = this;
                    packet8.markFinished();
                    ByteArrayInputStream byteStream6 = new ByteArrayInputStream(packet8.payload);
                    DataInputStream dataStream6 = new DataInputStream(byteStream6);
                    try {
                        ChatMessage message;
                        GameData.addChat(message = ChatMessage.read(dataStream6));
                        if (message == null || message.content == null)
                            break;
                        // Channel 7 is shown as a broadcast. Other channels get a popup only when
                        // the chat screen is not the current screen.
                        if (message.channel == 7) {
                            GameData.showBroadcast(message.format());
                            break;
                        }
                        if (!GameCanvas.instance.isCurrent(GameData.chatScreen)) {
                            GameData.showChatPopup(message.format());
                            break;
                        }
                        break;
                    } catch (Exception ex6) {
                        Exception err6 = ex6;
                        ex6.printStackTrace();
                        packet8.resultCode = 127;
                    } finally {
                        Utils.closeQuietly(byteStream6);
                        Utils.closeQuietly((InputStream) dataStream6);
                    }
                    break;
                }
                case 21:
                    handleOpcode21();
                    break;
                case 22:
                    handleOpcode22();
                    break;
                case 23:
                    handleOpcode23();
                    break;
                case 24: {
                    Packet packet9 = this;
                    // Passes the short at offset 0 to GameData.handleNotifyCode and finishes.
                    packet9.markFinished();
                    short id = Utils.readShort(packet9.payload, 0);
                    GameData.handleNotifyCode(id);
                    break;
                }
                case 25:
                    handleOpcode25();
                    break;
                case 26:
                    handleOpcode26();
                    break;
                case 27:
                    handleOpcode27();
                    break;
                case 29:
                    handleOpcode29();
                    break;
                case 30:
                    handleOpcode30();
                    break;
                case 31:
                    handleOpcode31();
                    break;
                case 32:
                    handleOpcode32();
                    break;
                case 33:
                    handleOpcode33();
                    break;
                case 34:
                    handleOpcode34();
                    break;
                case 35: {
                    // Hit-point change in battle. Payload layout: the unit index at 0, the sub
                    // kind at 1 (1 heals, 2 damages), a 4-byte amount at 2, and a flag byte at 6.
                    Packet packet10 = this;
                    packet10.markFinished();
                    if (GameCanvas.activePursuit != null) {
                        byte unitId = packet10.payload[0];
                        BattleUnit unit;
                        if ((unit = GameCanvas.activePursuit.findUnit((int) unitId)) != null) {
                            byte sub = packet10.payload[1];
                            int amount = Utils.readInt(packet10.payload, 2);
                            byte flag;
                            // Flags 4, 32 and 16 each play their own effect on the unit and change
                            // no hit points at all.
                            if ((flag = packet10.payload[6]) == 4) {
                                GameCanvas.activePursuit.showEffect(unitId, GameCanvas.activePursuit.missEffect);
                            } else if (flag == 32) {
                                GameCanvas.activePursuit.showEffect(unitId, GameCanvas.activePursuit.critEffect);
                            } else if (flag == 16) {
                                GameCanvas.activePursuit.showEffect(unitId, GameCanvas.activePursuit.parryEffect);
                            } else {
                                byte subKind = sub;
                                if (subKind == 1) {
                                    // A heal with a positive amount on a dead unit revives it. For
                                    // the local player or pet, the pending battle command is
                                    // cleared and the unit acts from the current time. In every
                                    // case the sprite or state is reset to action 0.
                                    if (unit.isDead() && amount > 0) {
                                        if (unit.kind == 2) {
                                            Player player;
                                            if ((player = (Player) unit).id == GameCanvas.activePursuit.playerId) {
                                                player.commandPending = false;
                                                GameCanvas.activePursuit.playerAction = 0;
                                                GameCanvas.activePursuit.playerTarget = 0;
                                                GameCanvas.activePursuit.playerCommand = null;
                                                GameCanvas.activePursuit.playerSkill = -1;
                                                player.actTime = GameCanvas.activePursuit.currentTime;
                                                player.nextActTime = -1;
                                                player.updateState();
                                            }
                                            unit.setSprite(SpriteLoader.load(unit.appearance, true));
                                            unit.setAction(0, true);
                                        } else if (unit.kind == 4) {
                                            Pet2 pet;
                                            if ((pet = (Pet2) unit).id == GameCanvas.activePursuit.petUnit.id) {
                                                pet.commandPending = false;
                                                GameCanvas.activePursuit.petAction = 0;
                                                GameCanvas.activePursuit.petTarget = 0;
                                                GameCanvas.activePursuit.petCommand = null;
                                                GameCanvas.activePursuit.petSkill = -1;
                                                pet.actTime = GameCanvas.activePursuit.currentTime;
                                                pet.nextActTime = -1;
                                                pet.updateState();
                                            }
                                            unit.setSprite(SpriteLoader.load(unit.appearance, true));
                                            unit.setAction(0, true);
                                        } else {
                                            // Another unit's next act time is rounded down to a
                                            // multiple of 10. A currentTime of 1234 with an
                                            // interval of 7 gives 1234 + 70 = 1304, which becomes
                                            // 1300.
                                            unit.actTime = GameCanvas.activePursuit.currentTime;
                                            unit.nextActTime = unit.actTime + unit.actInterval * 10;
                                            unit.nextActTime = unit.nextActTime / 10 * 10;
                                            BattleUtil.reviveUnit(unit);
                                            unit.setAction(0, true);
                                        }
                                    }
                                    unit.restoreHp(amount);
                                } else if (subKind == 2) {
                                    unit.loseHp(amount);
                                }
                                // Checked after the change, so a unit brought to zero by this
                                // damage schedules its death action and the battle is told about
                                // the death in the same step.
                                if (unit.isDead()) {
                                    unit.scheduleAction(unit.deathAction, GameCanvas.activePursuit.currentTime);
                                    GameCanvas.activePursuit.onUnitDied(unit);
                                }
                                // The number is shown for every heal, but only for damage greater
                                // than zero. Damage of 0 shows nothing.
                                if (packet10.payload[1] != 2 || amount > 0) {
                                    GameCanvas.activePursuit.showDamage(amount, packet10.payload[0], flag);
                                }
                            }
                        }
                    }
                    break;
                }
                case 36: {
                    Packet packet11 = this;
                    // Escape attempt. Payload layout: an 8-byte time at 0, the unit index at 8,
                    // and the sub kind at 9 (1 means success). The first call asks the battle to
                    // build the follow-up packets, and later calls run them as children.
                    if (GameCanvas.activePursuit == null) {
                        packet11.markFinished();
                    } else {
                        long time = Utils.readLong(packet11.payload, 0);
                        byte unitId = packet11.payload[8];
                        byte sub = packet11.payload[9];
                        if (packet11.loadStage == 0) {
                            if (sub == 1) {
                                // The battle supplies the child list directly. If it returns null,
                                // advanceChildren reports completion on the next call.
                                packet11.children = GameCanvas.activePursuit.escapeSucceeded(unitId);
                            } else {
                                MovableActor actor;
                                if ((actor = GameCanvas.activePursuit.findUnit((int) unitId)) != null) {
                                    // On failure, the failure text naming the unit is shown before
                                    // the follow-up children are built.
                                    GameData.showInfo(new StringBuffer().append(actor.name).append("逃跑失败!").toString());
                                }
                                packet11.children = GameCanvas.activePursuit.escapeFailed(unitId, time);
                            }
                            packet11.loadStage++;
                        } else if (packet11.advanceChildren()) {
                            packet11.markFinished();
                        }
                    }
                    break;
                }
                case 37:
                    handleOpcode37();
                    break;
                case 40:
                    handleOpcode40();
                    break;
                case 42: {
                    // Toggles one status on a character. The first byte picks the status (8 for
                    // the mark, 16 for trading, 64 for away) and the second byte is 1 for on and
                    // anything else for off.
                    Packet packet12 = this;
                    packet12.markFinished();
                    byte kind = packet12.payload[0];
                    byte value = packet12.payload[1];
                    if (kind == 8) {
                        MapCharacter group2;
                        if ((group2 = GameData.findCharacter(packet12.targetId)) != null) {
                            // The mark uses one value for both the marked state and its
                            // visibility.
                            boolean enabled = value == 1;
                            group2.setMarked(enabled);
                            group2.setMarkVisible(enabled);
                        }
                    } else if (kind == 16) {
                        MapCharacter group3;
                        if ((group3 = GameData.findCharacter(packet12.targetId)) != null) {
                            group3.setTrading(value == 1);
                        }
                    } else if (kind == 64) {
                        MapCharacter group4;
                        if ((group4 = GameData.findCharacter(packet12.targetId)) != null) {
                            group4.setAway(value == 1);
                        }
                    }
                    break;
                }
                case 43: {
                    // Level up. A leading int of zero or less means the local player's own record.
                    // A positive int is a pet id, and its record is read only if the pet is found.
                    Packet packet13 = this;
                    packet13.markFinished();
                    ByteArrayInputStream byteStream7 = new ByteArrayInputStream(packet13.payload);
                    DataInputStream dataStream7 = new DataInputStream(byteStream7);
                    try {
                        int readInt;
                        if ((readInt = dataStream7.readInt()) <= 0) {
                            Player self;
                            // The old level is saved before it is overwritten, so the milestone
                            // checks below can tell which thresholds were crossed in this update.
                            byte oldLevel = (self = GameData.current.player).level;
                            self.level = dataStream7.readByte();
                            self.power = dataStream7.readShort();
                            self.agility = dataStream7.readShort();
                            self.wisdom = dataStream7.readShort();
                            self.vitality = dataStream7.readShort();
                            self.hp = dataStream7.readInt();
                            self.maxHp = dataStream7.readInt();
                            self.mp = dataStream7.readInt();
                            self.maxMp = dataStream7.readInt();
                            self.exp = dataStream7.readInt();
                            self.nextExp = dataStream7.readInt();
                            self.freePoints = dataStream7.readShort();
                            self.skillPoints = dataStream7.readShort();
                            self.reputation = dataStream7.readInt();
                            GameData.levelBonus = dataStream7.readByte();
                            self.refreshStats();
                            GameData.showInfo(new StringBuffer().append("#ffff00").append(self.name).append("#升级了！").toString());
                            MapView.playLevelUpEffect();
                            // The hooks for levels 2 and 5 are exclusive, while the level 10 hook
                            // is separate. Going from level 1 to 10 runs the level 2 and level 10
                            // hooks but not the level 5 hook.
                            if (oldLevel < 2 && self.level >= 2) {
                                self.onReachLevel2();
                            } else if (oldLevel < 5 && self.level >= 5) {
                                self.onReachLevel5();
                            }
                            if (oldLevel < 10 && self.level >= 10) {
                                self.onReachLevel10();
                                break;
                            }
                        } else {
                            Pet2 pet4;
                            if ((pet4 = GameData.current.player.findPet(readInt)) != null) {
                                pet4.level = dataStream7.readByte();
                                pet4.power = dataStream7.readShort();
                                pet4.agility = dataStream7.readShort();
                                pet4.wisdom = dataStream7.readShort();
                                pet4.vitality = dataStream7.readShort();
                                pet4.hp = dataStream7.readInt();
                                pet4.maxHp = dataStream7.readInt();
                                pet4.mp = dataStream7.readInt();
                                pet4.maxMp = dataStream7.readInt();
                                pet4.exp = dataStream7.readInt();
                                pet4.nextExp = dataStream7.readInt();
                                pet4.freePoints = dataStream7.readShort();
                                pet4.skillPoints = dataStream7.readShort();
                                pet4.loyalty = dataStream7.readInt();
                                // After the pet's stats are replaced, its equipment bonuses are
                                // applied again.
                                ItemSlot.applyPetEquipment(pet4);
                                GameData.showInfo(new StringBuffer().append("#ffff00").append(pet4.name).append("#升级了！").toString());
                                break;
                            }
                        }
                    } catch (Exception ex7) {
                        Exception err7 = ex7;
                        ex7.printStackTrace();
                        packet13.resultCode = 127;
                    } finally {
                        Utils.closeQuietly(byteStream7);
                        Utils.closeQuietly((InputStream) dataStream7);
                    }
                    break;
                }
                case 44: {
                    // Announces another player's new level, but only when the kind byte is 0 and
                    // the character is found.
                    Packet packet14 = this;
                    packet14.markFinished();
                    byte kind = packet14.payload[0];
                    byte level = packet14.payload[1];
                    MovableActor actor2;
                    if (kind == 0 && (actor2 = GameData.findCharacter(packet14.targetId)) != null) {
                        GameData.showInfo(new StringBuffer().append("玩家#ffff00").append(actor2.name).append("#升到").append((int) level).append("级。").toString());
                    }
                    break;
                }
                case 47:
                    handleOpcode47();
                    break;
                case 48:
                    handleOpcode48();
                    break;
                case 49:
                    handleOpcode49();
                    break;
                case 50: {
                    // Request to join the local player's team. Both dialog choices carry the same
                    // data: the requester id, the name and 2. That 2 distinguishes this dialog
                    // from the team invitation (opcode 58), which builds the same dialog with 1.
                    Packet packet15 = this;
                    packet15.markFinished();
                    ByteArrayInputStream byteStream8 = new ByteArrayInputStream(packet15.payload);
                    DataInputStream dataStream8 = new DataInputStream(byteStream8);
                    try {
                        int readInt2 = dataStream8.readInt();
                        String name = dataStream8.readUTF();
                        String message2 = new StringBuffer().append("#ffff00").append(name).append("申请加入您的队伍！").toString();
                        String[] options = {"拒绝", "同意"};
                        Object[] data = {new Integer(readInt2), name, new Integer(2)};
                        Object[] dataList = {data, data};
                        ChoiceDialog dialog = new ChoiceDialog(55, message2, options, dataList, false);
                        // The dialog is attached to the canvas and tied to the current battle,
                        // which may be null outside a battle.
                        dialog.attach(GameCanvas.instance);
                        dialog.bindBattle(GameCanvas.activePursuit);
                    } catch (Exception ex8) {
                        Exception err8 = ex8;
                        ex8.printStackTrace();
                        packet15.resultCode = 127;
                    } finally {
                        Utils.closeQuietly(byteStream8);
                        Utils.closeQuietly((InputStream) dataStream8);
                    }
                    break;
                }
                case 52: {
                    // A new team member. Reads a length-prefixed appearance (the sprite is loaded
                    // right after it), then the name and the hit and mana points.
                    Packet packet16 = this;
                    packet16.markFinished();
                    ByteArrayInputStream byteStream9 = new ByteArrayInputStream(packet16.payload);
                    DataInputStream dataStream9 = new DataInputStream(byteStream9);
                    try {
                        MapCharacter member;
                        (member = new MapCharacter()).id = packet16.targetId;
                        member.appearance = new byte[dataStream9.readByte()];
                        dataStream9.readFully(member.appearance);
                        member.loadSprite();
                        member.name = dataStream9.readUTF();
                        member.hp = dataStream9.readInt();
                        member.maxHp = dataStream9.readInt();
                        member.mp = dataStream9.readInt();
                        member.maxMp = dataStream9.readInt();
                        member.refreshInfo();
                        // With no team yet, the local player becomes the leader. Otherwise the
                        // member inherits the existing leader id.
                        if (!GameData.current.player.hasTeam()) {
                            GameData.current.player.leaderId = GameData.current.player.id;
                            member.leaderId = GameData.current.player.id;
                        } else {
                            member.leaderId = GameData.current.player.leaderId;
                        }
                        GameData.current.player.addMember(member);
                        MapCharacter group5;
                        // If the same character is also present on the map, its map copy gets the
                        // same leader id.
                        if ((group5 = GameData.findCharacter(packet16.targetId)) != null) {
                            group5.leaderId = GameData.current.player.leaderId;
                        }
                        GameData.showInfo(new StringBuffer().append(member.name).append("加入了队伍!").toString());
                    } catch (Exception ex9) {
                        Exception err9 = ex9;
                        ex9.printStackTrace();
                        packet16.resultCode = 127;
                    } finally {
                        Utils.closeQuietly(byteStream9);
                        Utils.closeQuietly((InputStream) dataStream9);
                    }
                    break;
                }
                case 53:
                    handleOpcode53();
                    break;
                case 54: {
                    Packet packet17 = this;
                    packet17.markFinished();
                    // By default the packet target is the leader and the payload id is the
                    // follower. Mode 1 (follow) swaps the two.
                    int leaderTarget = packet17.targetId;
                    int followerTarget = Utils.readInt(packet17.payload, 0);
                    byte mode2;
                    if ((mode2 = packet17.payload[4]) == 1) {
                        leaderTarget = Utils.readInt(packet17.payload, 0);
                        followerTarget = packet17.targetId;
                    }
                    MapCharacter first;
                    MapCharacter second;
                    // Nothing happens unless both characters are found. Mode 0 stops following,
                    // and does so completely when both ids are the same.
                    if ((first = GameData.findCharacter(leaderTarget)) != null && (second = GameData.findCharacter(followerTarget)) != null) {
                        if (mode2 == 1) {
                            first.follow(second);
                        } else if (mode2 == 0) {
                            if (first.id == second.id) {
                                first.stopFollowing();
                            } else {
                                first.unfollow(second);
                            }
                        }
                        // Text is shown only when the local player is one of the two. Any mode
                        // other than 1 produces the "stop" wording.
                        if (first == GameData.current.player || second == GameData.current.player) {
                            String text;
                            GameData.showInfo(text = new StringBuffer().append(second.name).append(mode2 == 1 ? "开始" : "停止").append("跟随").append(first.name).toString());
                            break;
                        } else
                            break;
                    } else
                        break;
                }
                case 55: {
                    Packet packet18 = this;
                    // Sets the found character's leader to the 4-byte id at offset 0.
                    packet18.markFinished();
                    int value2 = Utils.readInt(packet18.payload, 0);
                    MapCharacter group6;
                    if ((group6 = GameData.findCharacter(packet18.targetId)) != null) {
                        group6.setLeader(value2);
                        break;
                    } else
                        break;
                }
                case 56: {
                    Packet packet19 = this;
                    packet19.markFinished();
                    int value3 = Utils.readInt(packet19.payload, 0);
                    // A member leaves. If the local player is the one leaving, its team is
                    // cleared.
                    Player self2 = GameData.current.player;
                    if (packet19.targetId == self2.id) {
                        self2.clearTeam();
                    }
                    MapCharacter group7;
                    // When the leaver was in the local team and the team becomes empty, the team
                    // is cleared and the leader id is set to 0.
                    if ((group7 = self2.findMember(packet19.targetId)) != null) {
                        self2.removeMember(packet19.targetId);
                        if (self2.teamSize() == 0) {
                            self2.clearTeam();
                            self2.setLeader(0);
                        }
                    }
                    MapCharacter member2;
                    if ((member2 = GameData.findCharacter(packet19.targetId)) != null) {
                        // The map copy of the leaver receives the payload value through leaveTeam.
                        member2.leaveTeam(value3);
                        break;
                    } else
                        break;
                }
                case 57:
                    handleOpcode57();
                    break;
                case 58: {
                    // Team invitation. It builds the same dialog as the join request, but tags the
                    // data with 1.
                    Packet packet20 = this;
                    packet20.markFinished();
                    ByteArrayInputStream byteStream10 = new ByteArrayInputStream(packet20.payload);
                    DataInputStream dataStream10 = new DataInputStream(byteStream10);
                    try {
                        int readInt3 = dataStream10.readInt();
                        String name2 = dataStream10.readUTF();
                        String message3 = new StringBuffer().append("#ffff00").append(name2).append("#邀请您加入队伍！").toString();
                        String[] options = {"拒绝", "同意"};
                        Object[] data = {new Integer(readInt3), name2, new Integer(1)};
                        Object[] dataList = {data, data};
                        ChoiceDialog dialog = new ChoiceDialog(55, message3, options, dataList, false);
                        dialog.attach(GameCanvas.instance);
                        dialog.bindBattle(GameCanvas.activePursuit);
                    } catch (Exception ex10) {
                        Exception err10 = ex10;
                        ex10.printStackTrace();
                        // A parse error here only marks the packet finished again, which it
                        // already is. resultCode stays unchanged.
                        packet20.markFinished();
                    } finally {
                        Utils.closeQuietly(byteStream10);
                        Utils.closeQuietly((InputStream) dataStream10);
                    }
                    break;
                }
                case 60:
                    handleOpcode60();
                    break;
                case 61: {
                    Packet packet21 = this;
                    packet21.markFinished();
                    break;
                }
                case 62: {
                    Packet packet22 = this;
                    packet22.markFinished();
                    // Payload layout: the item id as a short at 0, the amount as a short at 2, and
                    // a flag byte at 4. Only a negative amount on an existing slot that holds an
                    // item has any effect.
                    short itemId = Utils.readShort(packet22.payload, 0);
                    short amount2 = Utils.readShort(packet22.payload, 2);
                    byte flag = packet22.payload[4];
                    ItemSlot slot;
                    if (amount2 < 0 && (slot = GameData.current.player.getItem(itemId)) != null && slot.item != null) {
                        if (amount2 < 0) {
                            GameData.current.player.consumeItem(itemId, flag);
                            if (slot.item.isEquipped()) {
                                GameData.refreshEquipmentView();
                            }
                        }
                        // Item ids below 20 also refresh their slot display.
                        if (itemId < 20) {
                            GameData.current.player.refreshSlot(slot);
                            break;
                        }
                    }
                    break;
                }
                case 63:
                    handleOpcode63();
                    break;
                case 64: {
                    Packet packet23 = this;
                    packet23.markFinished();
                    ByteArrayInputStream byteStream11 = new ByteArrayInputStream(packet23.payload);
                    DataInputStream dataStream11 = new DataInputStream(byteStream11);
                    try {
                        // Slot update. Reads the slot id, the count and a short that is skipped,
                        // then the item itself, and stores a new ItemSlot at that slot.
                        short slotId = dataStream11.readShort();
                        byte count = dataStream11.readByte();
                        dataStream11.readShort();
                        Item3 item = Item3.readFrom(dataStream11);
                        ItemSlot itemSlot = new ItemSlot(item, count);
                        GameData.current.player.setItem(slotId, itemSlot);
                        // An equipped item also makes the pet tied to that slot recompute its
                        // stats, and refreshes the equipment view.
                        if (itemSlot.item.isEquipped()) {
                            Pet2 pet2;
                            (pet2 = GameData.current.player.getPetBySlot(slotId)).recalcStats();
                            GameData.refreshEquipmentView();
                        }
                    } catch (Exception ex11) {
                        Exception err11 = ex11;
                        ex11.printStackTrace();
                        packet23.resultCode = 127;
                    } finally {
                        Utils.closeQuietly(byteStream11);
                        Utils.closeQuietly((InputStream) dataStream11);
                    }
                    break;
                }
                case 65: {
                    Packet packet24 = this;
                    // The first call updates the four currencies and reads the child list. Later
                    // calls run the children, and when they are all done the success tip is shown
                    // just before finishing.
                    if (packet24.loadStage == 0) {
                        packet24.loadStage++;
                        ByteArrayInputStream byteStream12 = new ByteArrayInputStream(packet24.payload);
                        DataInputStream dataStream12 = new DataInputStream(byteStream12);
                        try {
                            GameData.current.player.setCash(dataStream12.readInt());
                            GameData.current.player.setBoundCash(dataStream12.readInt());
                            GameData.current.player.setIngots(dataStream12.readInt());
                            GameData.current.player.setVouchers(dataStream12.readInt());
                            packet24.children = readChildren(dataStream12);
                        } catch (Exception ex12) {
                            Exception err12 = ex12;
                            ex12.printStackTrace();
                            // A parse failure ends the packet without running any children or
                            // showing the tip.
                            packet24.markFinished();
                        } finally {
                            Utils.closeQuietly(byteStream12);
                            Utils.closeQuietly((InputStream) dataStream12);
                        }
                    } else if (packet24.advanceChildren()) {
                        GameData.showInfo("抽取属性成功！");
                        packet24.markFinished();
                    }
                    break;
                }
                case 66: {
                    Packet packet25 = this;
                    if (packet25.loadStage == 0) {
                        packet25.loadStage++;
                        ByteArrayInputStream byteStream13 = new ByteArrayInputStream(packet25.payload);
                        DataInputStream dataStream13 = new DataInputStream(byteStream13);
                        try {
                            // The first payload byte is skipped, and the child list follows it.
                            dataStream13.readByte();
                            packet25.children = readChildren(dataStream13);
                        } catch (Exception ex13) {
                            Exception err13 = ex13;
                            ex13.printStackTrace();
                        } finally {
                            Utils.closeQuietly(byteStream13);
                            Utils.closeQuietly((InputStream) dataStream13);
                        }
                    } else if (packet25.advanceChildren()) {
                        packet25.markFinished();
                    }
                    break;
                }
                case 67: {
                    Packet packet26 = this;
                    if (packet26.loadStage == 0) {
                        packet26.loadStage++;
                        ByteArrayInputStream byteStream14 = new ByteArrayInputStream(packet26.payload);
                        DataInputStream dataStream14 = new DataInputStream(byteStream14);
                        try {
                            // Socket result. Reads the result byte, the slot and the kind. The
                            // equipment fields and children are read only when the kind is 7 and
                            // the slot holds an item of category 1.
                            byte result = dataStream14.readByte();
                            byte slotIndex = dataStream14.readByte();
                            byte kind;
                            Player self3;
                            ItemSlot slot2;
                            if ((kind = dataStream14.readByte()) == 7 && (slot2 = (self3 = GameData.current.player).getItem((short) slotIndex)) != null && slot2.item != null && slot2.item.category == 1) {
                                Equipment equipment;
                                (equipment = (Equipment) slot2.item).socketCount = dataStream14.readByte();
                                equipment.gemCount = dataStream14.readByte();
                                equipment.gemBonus = dataStream14.readShort();
                                packet26.children = readChildren(dataStream14);
                                // A result of 0 shows the failure tip, and any other value shows
                                // the success tip. Player equipment is applied again in both
                                // cases.
                                if (result == 0) {
                                    GameCanvas.instance.showTip("镶嵌失败！");
                                } else {
                                    GameCanvas.instance.showTip("镶嵌成功！");
                                }
                                ItemSlot.applyPlayerEquipment(self3);
                            }
                        } catch (IOException ex14) {
                            IOException err14 = ex14;
                            ex14.printStackTrace();
                        }
                    } else if (packet26.advanceChildren()) {
                        packet26.markFinished();
                    }
                    break;
                }
                case 68: {
                    Packet packet27 = this;
                    packet27.markFinished();
                    // Sets the insurance line on the equipment in the given slot. The short value
                    // is cast to a byte, so 300 becomes 44.
                    byte slotIndex = packet27.payload[0];
                    short value4 = Utils.readShort(packet27.payload, 1);
                    ItemSlot slot3;
                    if ((slot3 = GameData.current.player.getItem((short) slotIndex)) != null && slot3.item != null && slot3.item.category == 1) {
                        Equipment equipment2;
                        (equipment2 = (Equipment) slot3.item).insuranceLine = (byte) value4;
                        GameCanvas.instance.showTip("保险线设置成功！");
                        break;
                    }
                    break;
                }
                case 70:
                    handleOpcode70();
                    break;
                case 71: {
                    Packet packet28 = this;
                    packet28.markFinished();
                    break;
                }
                case 72:
                    handleOpcode72();
                    break;
                case 73:
                    handleOpcode73();
                    break;
                case 74:
                    handleOpcode74();
                    break;
                case 75:
                    handleOpcode75();
                    break;
                case 77:
                    handleOpcode77();
                    break;
                case 78:
                    handleOpcode78();
                    break;
                case 79:
                    handleOpcode79();
                    break;
                case 80:
                    handleOpcode80();
                    break;
                case 81:
                    handleOpcode81();
                    break;
                case 82:
                    handleOpcode82();
                    break;
                case 83:
                    handleOpcode83();
                    break;
                case 84: {
                    Packet packet29 = this;
                    // Shows the purchase success text and finishes.
                    packet29.markFinished();
                    GameData.showInfo("购买成功！");
                    break;
                }
                case 85: {
                    Packet packet30 = this;
                    // Shows the sale success text and finishes.
                    packet30.markFinished();
                    GameData.showInfo("卖出成功！");
                    break;
                }
                case 86:
                    handleOpcode86();
                    break;
                case 87: {
                    Packet packet31 = this;
                    // Same flow as opcode 65: currencies first, then children. Here the tip is
                    // shown after the packet is marked finished, on the same call.
                    if (packet31.loadStage == 0) {
                        packet31.loadStage++;
                        ByteArrayInputStream byteStream15 = new ByteArrayInputStream(packet31.payload);
                        DataInputStream dataStream15 = new DataInputStream(byteStream15);
                        Player self4 = GameData.current.player;
                        try {
                            self4.setCash(dataStream15.readInt());
                            self4.setBoundCash(dataStream15.readInt());
                            self4.setIngots(dataStream15.readInt());
                            self4.setVouchers(dataStream15.readInt());
                            packet31.children = readChildren(dataStream15);
                        } catch (IOException ex15) {
                            IOException err15 = ex15;
                            ex15.printStackTrace();
                        }
                    } else if (packet31.advanceChildren()) {
                        packet31.markFinished();
                        GameCanvas.instance.showTip("鉴定物品成功！");
                    }
                    break;
                }
                case 88:
                    handleOpcode88();
                    break;
                case 89:
                    handleOpcode89();
                    break;
                case 90:
                    readItemList();
                    break;
                case 91:
                    handleOpcode91();
                    break;
                case 92:
                    handleOpcode92();
                    break;
                case 93:
                    handleOpcode93();
                    break;
                case 94:
                    handleOpcode94();
                    break;
                case 95:
                    handleOpcode95();
                    break;
                case 96:
                    handleOpcode96();
                    break;
                case 97:
                    handleOpcode97();
                    break;
                case 98:
                    handleOpcode98();
                    break;
                case 99:
                    break;
                case 100:
                    handleOpcode100();
                    break;
                case 101:
                    handleOpcode101();
                    break;
                case 102:
                    handleOpcode102();
                    break;
                case 103:
                    handleOpcode103();
                    break;
                case 104:
                    handleOpcode104();
                    break;
                case 105:
                    handleOpcode105();
                    break;
                case 106:
                    handleOpcode106();
                    break;
                case 107:
                    handleOpcode107();
                    break;
                case 108: {
                    Packet packet32 = this;
                    packet32.markFinished();
                    break;
                }
                case 110:
                    handleOpcode110();
                    break;
                case 111:
                    handleOpcode111();
                    break;
                case 112:
                    handleOpcode112();
                    break;
                case 113:
                    handleOpcode113();
                    break;
                case 114:
                    handleOpcode114();
                    break;
                case 115:
                    handleOpcode115();
                    break;
                case 117:
                    handleOpcode117();
                    break;
                case 118:
                    handleOpcode118();
                    break;
                case 119:
                    handleOpcode119();
                    break;
                case 120:
                    handleOpcode120();
                    break;
                case 121:
                    handleOpcode121();
                    break;
                case 122:
                    handleOpcode122();
                    break;
                case 123:
                    handleOpcode123();
                    break;
                case 125:
                    handleOpcode125();
                    break;
                case 126:
                    handleOpcode126();
                    break;
                case 127:
                    handleOpcode127();
                    break;
                case 128:
                    handleOpcode128();
                    break;
                case 129:
                    handleOpcode129();
                    break;
                case 130:
                    handleOpcode130();
                    break;
                case 131:
                    handleOpcode131();
                    break;
                case 132:
                    handleOpcode132();
                    break;
                case 133:
                    handleOpcode133();
                    break;
                case 134:
                    handleOpcode134();
                    break;
                case 140:
                    handleOpcode140();
                    break;
                case 141:
                    handleOpcode141();
                    break;
                case 142:
                    handleOpcode142();
                    break;
                case 143:
                    handleOpcode143();
                    break;
                case 144:
                    handleOpcode144();
                    break;
                case 145:
                    handleOpcode145();
                    break;
                case 146:
                    handleOpcode146();
                    break;
                case 147:
                    handleOpcode147();
                    break;
                case 148:
                    handleOpcode148();
                    break;
                case 149:
                    handleOpcode149();
                    break;
                case 150:
                    handleOpcode150();
                    break;
                case 152:
                    handleOpcode152();
                    break;
                case 153:
                    handleOpcode153();
                    break;
                case 154:
                    handleOpcode154();
                    break;
                case 155:
                    handleOpcode155();
                    break;
                case 156:
                    handleOpcode156();
                    break;
                // Unknown opcodes end at once, so an unrecognised message never blocks the
                // caller's queue.
                default:
                    markFinished();
                    break;
            }
            // Checked after every step, so GameData.finishPacket is called on the same call that
            // finishes the packet.
            if (isFinished()) {
                GameData.finishPacket(this);
            }
        } catch (Exception ex16) {
            Exception err16 = ex16;
            err16.printStackTrace();
            markFinished();
        }
    }
}
