/*
 * Decodes and applies server messages, one Packet per message, each tagged by an opcode with an
 * optional target id and a raw payload. The caller calls execute repeatedly. Each call performs
 * one step of the opcode's handler and then checks whether the packet has finished. Simple opcodes
 * apply their payload to the shared static state in GameState, MainCanvas and the active battle
 * (MainCanvas.activePursuit) and finish on the first call. Others spread their work over many
 * calls, using loadStage as a step counter, either to animate movement or to run nested child
 * packets read from the payload, one child at a time. When a packet finishes it is handed to
 * GameState.dispatchPacket, and any exception thrown by a handler also ends the packet rather than
 * leaving it running.
 */
package game.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.AccountForm;
import unnamed.AccountStore;
import unnamed.ActionHandler;
import unnamed.Animation;
import unnamed.ChatMessage;
import unnamed.ChoiceDialog;
import unnamed.ConfirmDialog;
import unnamed.Container;
import unnamed.Dialog;
import unnamed.DrawUtil;
import unnamed.EffectSprite;
import unnamed.Emotion;
import unnamed.Equipment;
import unnamed.FrameSheet;
import unnamed.GameRecord;
import unnamed.GameState;
import unnamed.GuildInfoScreen;
import unnamed.GuildRecord;
import unnamed.InventoryItem;
import unnamed.Item2;
import unnamed.Item3;
import unnamed.ItemRule;
import unnamed.ItemSlot;
import unnamed.MailScreen;
import unnamed.MailView;
import unnamed.MapData;
import unnamed.MarketOrderPage;
import unnamed.MovableActor;
import unnamed.Npc;
import unnamed.PayMethod;
import unnamed.Pet;
import unnamed.Pet2;
import unnamed.Player;
import unnamed.PlayerUnit;
import unnamed.QuestInfo;
import unnamed.Record;
import unnamed.RichText;
import unnamed.Selector;
import unnamed.ShopScreen;
import unnamed.Skill;
import unnamed.SkillEffect;
import unnamed.SkillScreen;
import unnamed.SpriteSet;
import unnamed.StallScreen;
import unnamed.TileMap;
import unnamed.UiComponent;
import unnamed.WorldMapPage;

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
     * up with GameState.findUnitById, and the team-join handler uses it as the new member's id.
     */
    public int targetId = -1;
    public int slot = -1;
    /**
     * Raw message body. Handlers read it either at fixed offsets through DrawUtil.readInt, readShort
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
     * 0 while running and STATE_COMPLETE (1) once the packet has ended. Nothing in this class sets
     * it back to 0.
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
     * gives 480 / 3 = 160. Being static final, it takes whatever MainCanvas.screenWidth holds when
     * this class is initialised.
     */
    public static final int BUFFER_SIZE = (MainCanvas.screenWidth << 1) / 3;
    /**
     * Four text lines tall: four times DrawUtil.lineHeight, computed by shifting left by two. A
     * lineHeight of 14 gives 56.
     */
    public static final int BUFFER_SIZE2 = DrawUtil.lineHeight << 2;
    private static final int STATE_COMPLETE            = 1;
    private static final int LOAD_STEP_INITIAL         = 0;
    private static final int ATTACHMENT_IDX_SELECTOR   = 0;
    private static final int ATTACHMENT_IDX_ANIMATION  = 1;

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
     * Ends a packet. Calling it again has no further effect, which matters
     * because several handlers reach it more than once on the same call.
     */
    private void markFinished() {
        this.state = STATE_COMPLETE;
    }

    /**
     * Polled by execute after every step, and by advanceChildren on each child, to decide whether
     * to move on.
     */
    public final boolean isFinished() {
        return this.state == STATE_COMPLETE;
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
     * isFinished is true. At that point GameState.dispatchPacket has been called from the end of the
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
                    enableFlag();
                    break;
                case -113:
                    applyTile();
                    break;
                case -112:
                    applyCommand();
                    break;
                case -111:
                    applyMapObjectUpdate();
                    break;
                case -110:
                    applyPetSpawn();
                    break;
                case -109: {
                    // Waits until the given number of milliseconds has passed.
                    int duration;
                    // The duration is a 4-byte int at offset 0. A value of zero or less finishes
                    // the packet at once, although the start time is still recorded on that first
                    // call.
                    if ((duration = DrawUtil.readInt(this.payload, 0)) <= 0) {
                        this.markFinished();
                    }
                    // The first call only records the start time. Later calls compare the current
                    // time against it.
                    if (this.loadStage == LOAD_STEP_INITIAL) {
                        this.loadStage++;
                        // The start time is stored boxed in attachment so that it survives until
                        // the next call.
                        this.attachment = new Long(System.currentTimeMillis());
                        break;
                    }
                    long startTime = ((Long) this.attachment).longValue();
                    // Uses a strict comparison. With a start of 1000 and a duration of 500, the
                    // packet finishes on the first call made after the clock passes 1500.
                    if (System.currentTimeMillis() > startTime + duration) {
                        this.markFinished();
                    }
                    break;
                }
                case -106:
                    playCompoundEffect();
                    break;
                case -105: {
                    // Sets the active battle's result to the first payload byte. Outside a battle
                    // nothing changes, and the packet finishes either way.
                    markFinished();
                    if (MainCanvas.activePursuit != null) {
                        MainCanvas.activePursuit.battleResult = this.payload[0];
                    }
                    break;
                }
                case -104: {
                    // Looks up the battle unit whose index is the first payload byte and starts
                    // its action 7 if the unit exists and is alive. The packet finishes on this
                    // call whatever the outcome.
                    markFinished();
                    this.loadStage++;
                    byte unitIndex = this.payload[0];
                    Pet unit;
                    // This call dereferences activePursuit directly. With no battle active it
                    // throws, and the outer catch ends the packet.
                    if ((unit = MainCanvas.activePursuit.getUnitAt((int) unitIndex)) != null && !unit.isDead()) {
                        unit.setPlayState(7, 0);
                        break;
                    }
                    this.markFinished();
                    break;
                }
                case -102: {
                    // Payload layout: a unit index byte at offset 0, then an 8-byte time offset at
                    // offset 1. The offset is added to the battle's battleStartTime to give the
                    // unit's new act time.
                    markFinished();
                    if (MainCanvas.activePursuit != null) {
                        byte unitIndex = this.payload[0];
                        long offset = DrawUtil.readLong(this.payload, 1);
                        Pet unit;
                        if ((unit = MainCanvas.activePursuit.getUnitAt((int) unitIndex)) != null && !unit.isDead()) {
                            unit.lastTick = MainCanvas.activePursuit.battleStartTime + offset;
                            unit.partnerCount++;
                            unit.clearActive();
                            // The local player's own unit does not get a next act time here.
                            // Instead the battle's action count goes up, the pending-command flag
                            // is cleared, and the menu is refreshed if the player's side is the
                            // one being commanded (activeSide 1).
                            if (unit.type == 2 && unit.code == GameState.session.player.code) {
                                MainCanvas.activePursuit.sliderValue++;
                                ((Player) unit).commandPending = false;
                                if (MainCanvas.activePursuit.activeSide == 1) {
                                    MainCanvas.activePursuit.refreshMenu();
                                }
                                break;
                            }
                            // The same treatment applies to the player's pet, which is matched by
                            // pet id and refreshes the menu when activeSide is 2.
                            if (unit.type == 4 && GameState.session.player.partner != null
                                    && unit.code == GameState.session.player.partner.code) {
                                MainCanvas.activePursuit.sliderValue++;
                                ((Pet2) unit).busy = false;
                                if (MainCanvas.activePursuit.activeSide == 2) {
                                    MainCanvas.activePursuit.refreshMenu();
                                }
                                break;
                            }
                            // Every other unit is scheduled for its next action tickInterval * 10
                            // after this one. A lastTick of 1000 with an interval of 50 gives
                            // 1500.
                            unit.nextTick = unit.lastTick + unit.tickInterval * 10;
                            String speech;
                            // Only non-blank speech is queued. The talk packet is placed in the
                            // battle's own queue, so it runs after this packet rather than inside
                            // it.
                            if ((speech = unit.getSpeciesName()) != null && speech.trim().length() > 0) {
                                Packet talk = createNamedMessage(unit.petIndex, (byte) 0, speech);
                                MainCanvas.activePursuit.addEvent(talk);
                            }
                        }
                    }
                    break;
                }
                case -101: {
                    // Plays a battle animation and waits for it to end. Payload: the unit index at
                    // 0, then the two setPlayState arguments at offsets 1 and 2.
                    if (MainCanvas.activePursuit == null) {
                        this.markFinished();
                        break;
                    }
                    byte unitIndex = this.payload[0];
                    Pet unit;
                    if ((unit = MainCanvas.activePursuit.getUnitAt((int) unitIndex)) != null && !unit.isDead()) {
                        // loadStage changes to 1 after the first call, so setPlayState is started
                        // only once. Later calls only poll isReady.
                        if (this.loadStage == LOAD_STEP_INITIAL) {
                            unit.setPlayState(this.payload[1], this.payload[2]);
                            this.loadStage = 1;
                        }
                        if (unit.isReady()) {
                            this.markFinished();
                        }
                        break;
                    }
                    // A missing or dead unit finishes the packet immediately, so a unit that dies
                    // mid-animation does not leave the packet waiting.
                    this.markFinished();
                    break;
                }
                case -100: {
                    // Moves a battle unit step by step toward the target position.
                    if (MainCanvas.activePursuit == null) {
                        this.markFinished();
                        break;
                    }
                    byte unitIndex = this.payload[0];
                    Pet unit;
                    if ((unit = MainCanvas.activePursuit.getUnitAt((int) unitIndex)) != null && !unit.isDead()) {
                        // The target x is a short at offset 1 and the target y a short at offset
                        // 3, both in the same coordinate space as x and y.
                        short targetX = DrawUtil.readShort(this.payload, 1);
                        short targetY = DrawUtil.readShort(this.payload, 3);
                        // Each call moves each axis one DrawUtil.approach step closer. The packet
                        // finishes only when both coordinates equal the target exactly, so the
                        // number of calls depends on approach's step size and the distance.
                        unit.x = DrawUtil.approach(unit.x, targetX);
                        unit.y = DrawUtil.approach(unit.y, targetY);
                        if (unit.x == targetX && unit.y == targetY) {
                            this.markFinished();
                        }
                        break;
                    }
                    this.markFinished();
                    break;
                }
                case -99: {
                    markFinished();
                    // Stores the first payload byte, as a signed value, in resultCode, then
                    // finishes.
                    this.resultCode = this.payload[0];
                    break;
                }
                case -98:
                    notifyLocal();
                    break;
                case 0: {
                    markFinished();
                    // Payload layout: a short message code, one kind byte read as unsigned so
                    // values 128 to 255 stay positive, and a UTF text. In battle, item kinds are
                    // followed by a length-prefixed byte array.
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    try {
                        short readShort = dataStream.readShort();
                        int kind = DrawUtil.toUnsigned((int) dataStream.readByte());
                        String text = dataStream.readUTF();
                        codeSwitch:
                        switch (readShort) {
                            // Code -60 logs out, as the menu's exit does, and shows no text.
                            case -60:
                                MainCanvas.sendCommand((byte) 13);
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
                                        if (MainCanvas.activePursuit != null) {
                                            byte count = dataStream.readByte();
                                            byte[] bs = null;
                                            if (count > 0) {
                                                bs = new byte[count];
                                                dataStream.readFully(bs);
                                            }
                                            Pet unit = null;
                                            // The first byte of the extra array picks which side
                                            // to refresh: 1 is the player's battle unit and 2 is
                                            // the pet's.
                                            if (bs[0] == 1) {
                                                unit = MainCanvas.activePursuit.playerUnit;
                                            } else if (bs[0] == 2) {
                                                unit = MainCanvas.activePursuit.companionUnit;
                                            }
                                            unit.clearActive();
                                            break;
                                        } else {
                                            // Outside a battle, item kinds leave the outer
                                            // labelled switch, so no message is shown for them.
                                            break codeSwitch;
                                        }
                                }
                                // The shown text is the server text followed by the code in
                                // parentheses. Text "X" with code 12 is shown as "X(12)".
                                MainCanvas.instance.showMessage(new StringBuffer().append(text).append("(").append((int) readShort).append(")").toString(), (byte) colorIndex);
                                break codeSwitch;
                        }
                    } catch (IOException ex) {
                        IOException err = ex;
                        ex.printStackTrace();
                        break;
                    } finally {
                        // Both streams are closed whether parsing succeeded or failed.
                        DrawUtil.closeQuietly((InputStream) dataStream);
                        DrawUtil.closeQuietly(byteStream);
                    }
                    break;
                }
                case 1: {
                    // Account creation. The first call stores the new credentials, saves settings,
                    // and decodes the trailing child packets. Every later call runs one step of
                    // those children until they are all finished.
                    if (this.loadStage == LOAD_STEP_INITIAL) {
                        this.loadStage++;
                        ByteArrayInputStream byteStream2 = new ByteArrayInputStream(this.payload);
                        DataInputStream dataStream2 = new DataInputStream(byteStream2);
                        try {
                            // Payload order: account, password, then two UTF strings that are read
                            // only to skip them. The child list follows immediately after.
                            GameState.savedAccount = dataStream2.readUTF();
                            GameState.savedPassword = dataStream2.readUTF();
                            dataStream2.readUTF();
                            dataStream2.readUTF();
                            GameState.loginMode = 1;
                            GameState.saveSettings();
                            // This flag tells the next login result (opcode 3) to show the new
                            // credentials to the user once.
                            GameState.newAccount = true;
                            this.children = readChildren(dataStream2);
                        } catch (IOException ex2) {
                            IOException err2 = ex2;
                            ex2.printStackTrace();
                            // A parse failure ends the packet at once instead of running any
                            // children.
                            this.markFinished();
                        } finally {
                            DrawUtil.closeQuietly(byteStream2);
                            DrawUtil.closeQuietly((InputStream) dataStream2);
                        }
                    } else if (this.advanceChildren()) {
                        this.markFinished();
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
                    this.markFinished();
                    ByteArrayInputStream byteStream3 = new ByteArrayInputStream(this.payload);
                    DataInputStream dataStream3 = new DataInputStream(byteStream3);
                    try {
                        // The current game data is replaced before any field is read, so even a
                        // failed parse leaves a fresh GameState in place of the previous one.
                        GameState.session = new GameState();
                        if ((GameState.sessionKey = dataStream3.readUTF()) != null && GameState.sessionKey.length() > 0) {
                            GameState.nickname = dataStream3.readUTF();
                            GameState.serverName = dataStream3.readUTF();
                            // Unnamed fields are read and discarded purely to keep the stream
                            // aligned with the fields that follow.
                            dataStream3.readUTF();
                            GameState.userId = "" + dataStream3.readInt();
                            dataStream3.readByte();
                            GameState.accountLevel = dataStream3.readByte();
                            dataStream3.readInt();
                            GameState.roleLimit = dataStream3.readByte();
                            GameState.roleCount = dataStream3.readByte();
                            GameState.region = dataStream3.readByte();
                            // The role list is decoded by readItems and stored as the actors of the new
                            // GameState.
                            GameState.session.actors = readItems(dataStream3);
                            try {
                                // This trailing byte is optional. A shorter payload throws at this
                                // point, and the exception is swallowed so loginOption keeps its
                                // previous value. A non-zero byte asks for op 11 (the event list)
                                // once the role stands in the world (MainCanvas state 11).
                                GameState.loginOption = dataStream3.readByte();
                                GameState.enterPending = GameState.loginOption != 0;
                            } catch (Exception ignored) {
                            }
                            // A freshly created account shows its account and password once, then
                            // clears the flag so later logins take the saved-account path.
                            if (GameState.newAccount) {
                                MainCanvas.instance.showMessage(new StringBuffer().append("账号：").append(GameState.savedAccount).append("\n密码：").append(GameState.savedPassword).append("\n请记住您的账号和密码！").toString(), (byte) 15);
                                GameState.newAccount = false;
                            } else {
                                String s1;
                                // When the server chosen at lastServerIndex is known, the settings
                                // and the account entry are written and resultCode becomes 15.
                                // Otherwise the canvas switches to state 6.
                                if ((s1 = GameState.loadSavedAccount(GameState.lastServerIndex)) != null) {
                                    GameState.saveSettings();
                                    AccountStore.save(GameState.savedAccount, GameState.savedPassword, GameState.serverIndex, GameState.serverName);
                                    this.resultCode = 15;
                                } else {
                                    MainCanvas.sendCommand((byte) 6);
                                }
                            }
                        } else {
                            GameState.captchaText = dataStream3.readUTF();
                            int length = dataStream3.readInt();
                            // The declared length is checked against the bytes left before any
                            // allocation. A declared 5000 bytes with 3000 remaining throws here,
                            // the catch below logs it, and no captcha image is set.
                            if (length < 0 || length > dataStream3.available()) {
                                throw new IOException("invalid image length: " + length);
                            }
                            byte[] bs = new byte[length];
                            dataStream3.readFully(bs);
                            GameState.captchaImage = Image.createImage(bs, 0, length);
                            GameState.newAccount = false;
                            // resultCode 4 marks the captcha outcome, which is also what opcode 7
                            // reports.
                            this.resultCode = 4;
                        }
                    } catch (IOException ex3) {
                        IOException err3 = ex3;
                        ex3.printStackTrace();
                    } finally {
                        DrawUtil.closeQuietly((InputStream) dataStream3);
                        DrawUtil.closeQuietly(byteStream3);
                    }
                    break;
                }
                case 5: {
                    // A newly created role. Fields are read in this order: id, name, a
                    // length-prefixed appearance, level and map name. The sprite is loaded as
                    // soon as the appearance bytes are in, and the role is placed first in the
                    // list and selected.
                    this.markFinished();
                    ByteArrayInputStream byteStream4 = new ByteArrayInputStream(this.payload);
                    DataInputStream dataStream4 = new DataInputStream(byteStream4);
                    try {
                        Player player;
                        (player = new Player()).code = dataStream4.readInt();
                        player.label = dataStream4.readUTF();
                        player.dnaData = new byte[dataStream4.readByte()];
                        dataStream4.readFully(player.dnaData);
                        player.rebuildModel();
                        player.level = dataStream4.readByte();
                        player.mapName = dataStream4.readUTF();
                        GameState.session.actors.insertElementAt(player, 0);
                        GameState.selectRole(player);
                    } catch (IOException ex4) {
                        IOException err4 = ex4;
                        ex4.printStackTrace();
                    } finally {
                        DrawUtil.closeQuietly((InputStream) dataStream4);
                        DrawUtil.closeQuietly(byteStream4);
                    }
                    break;
                }
                case 7: {
                    // Finishes at once with resultCode 4 and reads nothing from the payload.
                    this.markFinished();
                    this.resultCode = 4;
                    break;
                }
                case 9:
                    loadStringTable();
                    break;
                case 10: {
                    // Scene entry. Reads the scene and map ids and a spawn cell, then the four
                    // currency values, then further sections through readSections, and then
                    // refreshes the camera, stats and area type.
                    this.markFinished();
                    ByteArrayInputStream byteStream5 = new ByteArrayInputStream(this.payload);
                    DataInputStream dataStream5 = new DataInputStream(byteStream5);
                    try {
                        GameState.sceneId = dataStream5.readInt();
                        // The scene's type (towns 2, 3, 1001, 1002) is what the map section
                        // gives the new map.
                        GameState.mapTypeCode = GameState.sceneId;
                        GameState.mapId = dataStream5.readShort();
                        byte xCell = dataStream5.readByte();
                        byte yCell = dataStream5.readByte();
                        // The currencies are read in the same order as in opcodes 65 and 87: gold,
                        // silver, copper, guild contribution.
                        GameState.session.player.setCoinGold(dataStream5.readInt());
                        GameState.session.player.setCoinSilver(dataStream5.readInt());
                        GameState.session.player.setCoinCopper(dataStream5.readInt());
                        GameState.session.player.setContribution(dataStream5.readInt());
                        // readSections consumes the rest of the stream. It must come after the
                        // fixed header fields above, because the stream is sequential.
                        this.readSections(dataStream5, this);
                        if (MainCanvas.activePursuit == null) {
                            // Cells are converted to pixels by the tile size of the map the
                            // sections above carried (a new map sets it), not the previous one's.
                            // Cell 3 with a tileWidth of 16 gives x = 48. Outside a battle, the
                            // player and any pet move there directly.
                            GameState.session.player.x = TileMap.tileW * xCell;
                            GameState.session.player.y = TileMap.tileH * yCell;
                            if (GameState.session.player.partner != null) {
                                GameState.session.player.syncPartner();
                                GameState.session.player.partner.x = GameState.session.player.x;
                                GameState.session.player.partner.y = GameState.session.player.y;
                            }
                        } else {
                            // During a battle the spawn point is only stored as the return
                            // position, so the battle view is not disturbed.
                            MainCanvas.activePursuit.screenX = TileMap.tileW * xCell;
                            MainCanvas.activePursuit.screenY = TileMap.tileH * yCell;
                        }
                        // The camera is reset only when npcGreeting is not 2. Setting 2 keeps its
                        // current camera.
                        if (GameState.npcGreeting != 2) {
                            GameState.tileMap.updateCamera();
                        }
                        ItemSlot.refreshStats(GameState.session.player);
                        GameState.session.player.subZone = GameState.tileMap.mapType;
                        if (GameState.session.battleActive) {
                            resetBattleSprites();
                        }
                        // The guide flag is set once, the first time the newbie island is entered.
                        if (!GameState.guideSeen && TileMap.isSpecialType(GameState.tileMap.mapType)) {
                            GameState.guideSeen = true;
                        }
                    } catch (Exception ex5) {
                        Exception err5 = ex5;
                        ex5.printStackTrace();
                        // Any failure here is reported as resultCode 127. Scene fields already
                        // applied before the failure stay applied.
                        this.resultCode = 127;
                    } finally {
                        DrawUtil.closeQuietly(byteStream5);
                        DrawUtil.closeQuietly((InputStream) dataStream5);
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
                    // Payload layout: a 4-byte target id at 0, the direction at offset 4, the
                    // number of steps at offset 5, and the target kind at offset 6.
                    byte mode = this.payload[4];
                    stage:
                    {
                        // Setup happens only on the first call. If the target cannot be resolved,
                        // the labelled break skips all movement and the packet finishes on this
                        // call.
                        if (this.loadStage == LOAD_STEP_INITIAL) {
                            int targetId = DrawUtil.readInt(this.payload, 0);
                            byte kind = this.payload[6];
                            this.owner = this.resolveTarget(targetId, kind);
                            if (this.owner == null)
                                break stage;
                            switch (kind) {
                                case 2:
                                case 8:
                                    // For kinds 2 and 8, a character with nothing queued turns its
                                    // partner toward it, and one with queued children that is
                                    // already walking turns each child toward the unit in front of
                                    // it. Either way, control falls through to the default branch.
                                    if (!((PlayerUnit) this.owner).hasQueuedChildren()) {
                                        ((PlayerUnit) this.owner).alignWithPartner();
                                    } else {
                                        PlayerUnit group;
                                        if ((group = (PlayerUnit) this.owner) != null && group.isMoving()) {
                                            group.alignChildren();
                                        }
                                    }
                                // Every kind ends up here: the actor turns to the direction,
                                // starts walking, and attempts is set to steps minus one.
                                default:
                                    this.owner.setDirection(mode);
                                    ((Selector) this.owner).setWalking(true);
                                    this.attempts = this.payload[5] - 1;
                            }
                        }
                        // Runs on every call, including the first. Each call moves the actor and
                        // records the step in its history, tileWidth / steps pixels each, so all
                        // the steps together add up to about one tile.
                        this.loadStage++;
                        int step = TileMap.tileW / this.payload[5];
                        this.owner.stepDirection(mode, step);
                        this.owner.moveAbsolute(mode, step);
                        // Example: with 4 steps and a tileWidth of 24, attempts is 3 and each call
                        // moves 6 pixels. loadStage goes 1, 2, 3, 4, and on the fourth call 4 > 3
                        // ends the walk after 24 pixels. The camera then follows, but only when
                        // the actor is of kind 2.
                        if (this.loadStage > this.attempts) {
                            if (this.owner.type == 2)
                                GameState.tileMap.updateCamera();
                        } else {
                            break;
                        }
                    }
                    this.markFinished();
                    break;
                }
                case 17:
                    removeDeletedRole();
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
                    this.markFinished();
                    ByteArrayInputStream byteStream6 = new ByteArrayInputStream(this.payload);
                    DataInputStream dataStream6 = new DataInputStream(byteStream6);
                    try {
                        ChatMessage message;
                        GameState.routeChatMessage(message = ChatMessage.read(dataStream6));
                        if (message == null || message.text == null)
                            break;
                        // Channel 7 is shown as a broadcast. Other channels get a popup only when
                        // the chat screen is not the current screen.
                        if (message.channel == 7) {
                            GameState.addSystemLine(message.toRichText());
                            break;
                        }
                        if (!MainCanvas.instance.containsScreen(GameState.chatList)) {
                            GameState.addChatLine(message.toRichText());
                            break;
                        }
                        break;
                    } catch (Exception ex6) {
                        Exception err6 = ex6;
                        ex6.printStackTrace();
                        this.resultCode = 127;
                    } finally {
                        DrawUtil.closeQuietly(byteStream6);
                        DrawUtil.closeQuietly((InputStream) dataStream6);
                    }
                    break;
                }
                case 21:
                    acceptTask2();
                    break;
                case 22:
                    applyNpcChange();
                    break;
                case 23:
                    applyTaskCompletion();
                    break;
                case 24: {
                    // Removes the quest whose id is the short at offset 0 from the player's log, and
                    // finishes.
                    this.markFinished();
                    short id = DrawUtil.readShort(this.payload, 0);
                    GameState.removeQuestById(id);
                    break;
                }
                case 25:
                    applyDialog();
                    break;
                case 26:
                    showUnitStrings();
                    break;
                case 27:
                    loadBoardItems();
                    break;
                case 29:
                    readItemBatch();
                    break;
                case 30:
                    updateBattleStats();
                    break;
                case 31:
                    loadMapState();
                    break;
                case 32:
                    showInvite();
                    break;
                case 33:
                    startBattle();
                    break;
                case 34:
                    onItemUse();
                    break;
                case 35: {
                    // Hit-point or energy change in battle. Payload layout: the unit index at 0, the
                    // sub kind at 1 (1 hit points, 2 energy), a signed 4-byte amount at 2, and a
                    // flag byte at 6.
                    this.markFinished();
                    if (MainCanvas.activePursuit != null) {
                        byte unitId = this.payload[0];
                        Pet unit;
                        if ((unit = MainCanvas.activePursuit.getUnitAt((int) unitId)) != null) {
                            byte sub = this.payload[1];
                            int amount = DrawUtil.readInt(this.payload, 2);
                            byte flag;
                            // Flags 4 (miss), 32 (immune) and 16 (resist) each show their own icon
                            // on the unit and change no hit points at all.
                            if ((flag = this.payload[6]) == 4) {
                                MainCanvas.activePursuit.showIconAt(unitId, MainCanvas.activePursuit.missImage);
                            } else if (flag == 32) {
                                MainCanvas.activePursuit.showIconAt(unitId, MainCanvas.activePursuit.immuneImage);
                            } else if (flag == 16) {
                                MainCanvas.activePursuit.showIconAt(unitId, MainCanvas.activePursuit.resistImage);
                            } else {
                                byte subKind = sub;
                                if (subKind == 1) {
                                    // A heal with a positive amount on a dead unit revives it. For
                                    // the local player or pet, the pending battle command is
                                    // cleared and the unit acts from the current time. In every
                                    // case the sprite or state is reset to action 0.
                                    if (unit.isDead() && amount > 0) {
                                        if (unit.type == 2) {
                                            Player player;
                                            if ((player = (Player) unit).code == MainCanvas.activePursuit.playerId) {
                                                player.commandPending = false;
                                                MainCanvas.activePursuit.pendingActionType = 0;
                                                MainCanvas.activePursuit.pendingTarget = 0;
                                                MainCanvas.activePursuit.pendingSkill = null;
                                                MainCanvas.activePursuit.pendingItemId = -1;
                                                player.lastTick = MainCanvas.activePursuit.lastInputTime;
                                                player.nextTick = -1;
                                                player.clearActive();
                                            }
                                            unit.setModel(SpriteSet.createFromBytes(unit.dnaData, true));
                                            unit.setPlayState(0, true);
                                        } else if (unit.type == 4) {
                                            Pet2 pet;
                                            if ((pet = (Pet2) unit).code == MainCanvas.activePursuit.companionUnit.code) {
                                                pet.busy = false;
                                                MainCanvas.activePursuit.companionActionType = 0;
                                                MainCanvas.activePursuit.companionTarget = 0;
                                                MainCanvas.activePursuit.companionSkill = null;
                                                MainCanvas.activePursuit.companionItemId = -1;
                                                pet.lastTick = MainCanvas.activePursuit.lastInputTime;
                                                pet.nextTick = -1;
                                                pet.clearActive();
                                            }
                                            unit.setModel(SpriteSet.createFromBytesDefault(unit.dnaData, true));
                                            unit.setPlayState(0, true);
                                        } else {
                                            // Another unit's next act time is rounded down to a
                                            // multiple of 10. A currentTime of 1234 with an
                                            // interval of 7 gives 1234 + 70 = 1304, which becomes
                                            // 1300.
                                            unit.lastTick = MainCanvas.activePursuit.lastInputTime;
                                            unit.nextTick = unit.lastTick + unit.tickInterval * 10;
                                            unit.nextTick = unit.nextTick / 10 * 10;
                                            BattleScreen.loadUnitResources(unit);
                                            unit.setPlayState(0, true);
                                        }
                                    }
                                    unit.addHealth(amount);
                                } else if (subKind == 2) {
                                    unit.addEnergy(amount);
                                }
                                // Checked after the change, so a unit brought to zero by this
                                // damage schedules its death action and the battle is told about
                                // the death in the same step.
                                if (unit.isDead()) {
                                    unit.updateBuffs(unit.buffs, MainCanvas.activePursuit.lastInputTime);
                                    MainCanvas.activePursuit.refreshUnit(unit);
                                }
                                // The number is shown for every heal, but only for damage greater
                                // than zero. Damage of 0 shows nothing.
                                if (this.payload[1] != 2 || amount > 0) {
                                    MainCanvas.activePursuit.showDamageNumber(amount, this.payload[0], flag);
                                }
                            }
                        }
                    }
                    break;
                }
                case 36: {
                    // Escape attempt. Payload layout: an 8-byte time at 0, the unit index at 8,
                    // and the sub kind at 9 (1 means success). The first call asks the battle to
                    // build the follow-up packets, and later calls run them as children.
                    if (MainCanvas.activePursuit == null) {
                        this.markFinished();
                    } else {
                        long time = DrawUtil.readLong(this.payload, 0);
                        byte unitId = this.payload[8];
                        byte sub = this.payload[9];
                        if (this.loadStage == LOAD_STEP_INITIAL) {
                            if (sub == 1) {
                                // The battle supplies the child list directly. If it returns null,
                                // advanceChildren reports completion on the next call.
                                this.children = MainCanvas.activePursuit.buildDefeatEvents(unitId);
                            } else {
                                MovableActor actor;
                                if ((actor = MainCanvas.activePursuit.getUnitAt((int) unitId)) != null) {
                                    // On failure, the failure text naming the unit is shown before
                                    // the follow-up children are built.
                                    GameState.addSystemText(new StringBuffer().append(actor.label).append("逃跑失败!").toString());
                                }
                                this.children = MainCanvas.activePursuit.buildTurnEvents(unitId, time);
                            }
                            this.loadStage++;
                        } else if (this.advanceChildren()) {
                            this.markFinished();
                        }
                    }
                    break;
                }
                case 37:
                    showSpeechBubble();
                    break;
                case 40:
                    resetView();
                    break;
                case 42: {
                    // Toggles one status on a character. The first byte picks the status (8 for
                    // the mark, 16 for trading, 64 for away) and the second byte is 1 for on and
                    // anything else for off.
                    this.markFinished();
                    byte kind = this.payload[0];
                    byte value = this.payload[1];
                    if (kind == 8) {
                        PlayerUnit group2;
                        if ((group2 = GameState.findUnitById(this.targetId)) != null) {
                            // The mark uses one value for both the marked state and its
                            // visibility.
                            boolean enabled = value == 1;
                            group2.setMarked(enabled);
                            group2.propagateHidden(enabled);
                        }
                    } else if (kind == 16) {
                        PlayerUnit group3;
                        if ((group3 = GameState.findUnitById(this.targetId)) != null) {
                            group3.setBlocked(value == 1);
                        }
                    } else if (kind == 64) {
                        PlayerUnit group4;
                        if ((group4 = GameState.findUnitById(this.targetId)) != null) {
                            group4.setMarked(value == 1);
                        }
                    }
                    break;
                }
                case 43: {
                    // Level up. A leading int of zero or less means the local player's own record.
                    // A positive int is a pet id, and its record is read only if the pet is found.
                    this.markFinished();
                    ByteArrayInputStream byteStream7 = new ByteArrayInputStream(this.payload);
                    DataInputStream dataStream7 = new DataInputStream(byteStream7);
                    try {
                        int readInt;
                        if ((readInt = dataStream7.readInt()) <= 0) {
                            Player self;
                            // The old level is saved before it is overwritten, so the milestone
                            // checks below can tell which thresholds were crossed in this update.
                            int oldLevel = (self = GameState.session.player).level;
                            self.level = dataStream7.readByte();
                            self.strengthBase = dataStream7.readShort();
                            self.agilityBase = dataStream7.readShort();
                            self.intellectBase = dataStream7.readShort();
                            self.vitalityBase = dataStream7.readShort();
                            self.health = dataStream7.readInt();
                            self.maxHealth = dataStream7.readInt();
                            self.energy = dataStream7.readInt();
                            self.maxEnergy = dataStream7.readInt();
                            self.exp = dataStream7.readInt();
                            self.expLimit = dataStream7.readInt();
                            self.attributePoints = dataStream7.readShort();
                            self.skillPoints = dataStream7.readShort();
                            self.reputation = dataStream7.readInt();
                            GameState.levelBonus = dataStream7.readByte();
                            ItemSlot.refreshStats(self);
                            GameState.addSystemText(new StringBuffer().append("#ffff00").append(self.label).append("#升级了！").toString());
                            TileMap.playLevelUpEffect();
                            // The hooks for levels 2 and 5 are exclusive, while the level 10 hook
                            // is separate. Going from level 1 to 10 runs the level 2 and level 10
                            // hooks but not the level 5 hook.
                            if (oldLevel < 2 && self.level >= 2) {
                                self.showAttributeHint();
                            } else if (oldLevel < 5 && self.level >= 5) {
                                self.showNewbieHint();
                            }
                            if (oldLevel < 10 && self.level >= 10) {
                                self.showTalentHint();
                                break;
                            }
                        } else {
                            Pet2 pet4;
                            if ((pet4 = GameState.session.player.findMinion(readInt)) != null) {
                                pet4.grade = dataStream7.readByte();
                                pet4.strengthBase = dataStream7.readShort();
                                pet4.agilityBase = dataStream7.readShort();
                                pet4.intellectBase = dataStream7.readShort();
                                pet4.vitalityBase = dataStream7.readShort();
                                pet4.health = dataStream7.readInt();
                                pet4.maxHealth = dataStream7.readInt();
                                pet4.energy = dataStream7.readInt();
                                pet4.maxEnergy = dataStream7.readInt();
                                pet4.experience = dataStream7.readInt();
                                pet4.expLimit = dataStream7.readInt();
                                pet4.attributePoints = dataStream7.readShort();
                                pet4.skillPoints = dataStream7.readShort();
                                pet4.loyalty = dataStream7.readInt();
                                // After the pet's stats are replaced, its equipment bonuses are
                                // applied again.
                                ItemSlot.refreshStats(pet4);
                                GameState.addSystemText(new StringBuffer().append("#ffff00").append(pet4.label).append("#升级了！").toString());
                                break;
                            }
                        }
                    } catch (Exception ex7) {
                        Exception err7 = ex7;
                        ex7.printStackTrace();
                        this.resultCode = 127;
                    } finally {
                        DrawUtil.closeQuietly(byteStream7);
                        DrawUtil.closeQuietly((InputStream) dataStream7);
                    }
                    break;
                }
                case 44: {
                    // Announces another player's new level, but only when the kind byte is 0 and
                    // the character is found.
                    this.markFinished();
                    byte kind = this.payload[0];
                    byte level = this.payload[1];
                    MovableActor actor2;
                    if (kind == 0 && (actor2 = GameState.findUnitById(this.targetId)) != null) {
                        GameState.addSystemText(new StringBuffer().append("玩家#ffff00").append(actor2.label).append("#升到").append((int) level).append("级。").toString());
                    }
                    break;
                }
                case 47:
                    applyPetUpdate();
                    break;
                case 48:
                    applyItemChange();
                    break;
                case 49:
                    applyAttributeSettings();
                    break;
                case 50: {
                    // Request to join the local player's team. Both dialog choices carry the same
                    // data: the requester id, the name and 2. That 2 distinguishes this dialog
                    // from the team invitation (opcode 58), which builds the same dialog with 1.
                    this.markFinished();
                    ByteArrayInputStream byteStream8 = new ByteArrayInputStream(this.payload);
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
                        dialog.setListener(MainCanvas.instance);
                        dialog.replaceWith(MainCanvas.activePursuit);
                    } catch (Exception ex8) {
                        Exception err8 = ex8;
                        ex8.printStackTrace();
                        this.resultCode = 127;
                    } finally {
                        DrawUtil.closeQuietly(byteStream8);
                        DrawUtil.closeQuietly((InputStream) dataStream8);
                    }
                    break;
                }
                case 52: {
                    // A new team member. Reads a length-prefixed appearance (the sprite is loaded
                    // right after it), then the name and the hit and mana points.
                    this.markFinished();
                    ByteArrayInputStream byteStream9 = new ByteArrayInputStream(this.payload);
                    DataInputStream dataStream9 = new DataInputStream(byteStream9);
                    try {
                        PlayerUnit member;
                        (member = new PlayerUnit()).code = this.targetId;
                        member.dnaData = new byte[dataStream9.readByte()];
                        dataStream9.readFully(member.dnaData);
                        member.rebuildModel();
                        member.label = dataStream9.readUTF();
                        member.health = dataStream9.readInt();
                        member.maxHealth = dataStream9.readInt();
                        member.energy = dataStream9.readInt();
                        member.maxEnergy = dataStream9.readInt();
                        member.loadStats();
                        // With no team yet, the local player becomes the leader. Otherwise the
                        // member inherits the existing leader id.
                        if (!GameState.session.player.isExtended()) {
                            GameState.session.player.zone = GameState.session.player.code;
                            member.zone = GameState.session.player.code;
                        } else {
                            member.zone = GameState.session.player.zone;
                        }
                        GameState.session.player.addCompanion(member);
                        PlayerUnit group5;
                        // If the same character is also present on the map, its map copy gets the
                        // same leader id.
                        if ((group5 = GameState.findUnitById(this.targetId)) != null) {
                            group5.zone = GameState.session.player.zone;
                        }
                        GameState.addSystemText(new StringBuffer().append(member.label).append("加入了队伍!").toString());
                    } catch (Exception ex9) {
                        Exception err9 = ex9;
                        ex9.printStackTrace();
                        this.resultCode = 127;
                    } finally {
                        DrawUtil.closeQuietly(byteStream9);
                        DrawUtil.closeQuietly((InputStream) dataStream9);
                    }
                    break;
                }
                case 53:
                    refreshQuestEntry();
                    break;
                case 54: {
                    this.markFinished();
                    // By default the packet target is the leader and the payload id is the
                    // follower. Mode 1 (follow) swaps the two.
                    int leaderTarget = this.targetId;
                    int followerTarget = DrawUtil.readInt(this.payload, 0);
                    byte mode2;
                    if ((mode2 = this.payload[4]) == 1) {
                        leaderTarget = DrawUtil.readInt(this.payload, 0);
                        followerTarget = this.targetId;
                    }
                    PlayerUnit first;
                    PlayerUnit second;
                    // Nothing happens unless both characters are found. Mode 0 stops following,
                    // and does so completely when both ids are the same.
                    if ((first = GameState.findUnitById(leaderTarget)) != null && (second = GameState.findUnitById(followerTarget)) != null) {
                        if (mode2 == 1) {
                            first.attachChild(second);
                        } else if (mode2 == 0) {
                            if (first.code == second.code) {
                                first.detachAllChildren();
                            } else {
                                first.detachChild(second);
                            }
                        }
                        // Text is shown only when the local player is one of the two. Any mode
                        // other than 1 produces the "stop" wording.
                        if (first == GameState.session.player || second == GameState.session.player) {
                            String text;
                            GameState.addSystemText(text = new StringBuffer().append(second.label).append(mode2 == 1 ? "开始" : "停止").append("跟随").append(first.label).toString());
                            break;
                        } else
                            break;
                    } else
                        break;
                }
                case 55: {
                    // Sets the found character's leader to the 4-byte id at offset 0.
                    this.markFinished();
                    int value2 = DrawUtil.readInt(this.payload, 0);
                    PlayerUnit group6;
                    if ((group6 = GameState.findUnitById(this.targetId)) != null) {
                        group6.setZone(value2);
                        break;
                    } else
                        break;
                }
                case 56: {
                    this.markFinished();
                    int value3 = DrawUtil.readInt(this.payload, 0);
                    // A member leaves. If the local player is the one leaving, its team is
                    // cleared.
                    Player self2 = GameState.session.player;
                    if (this.targetId == self2.code) {
                        self2.clearCompanions();
                    }
                    PlayerUnit group7;
                    // When the leaver was in the local team and the team becomes empty, the team
                    // is cleared and the leader id is set to 0.
                    if ((group7 = self2.findCompanion(this.targetId)) != null) {
                        self2.removeCompanion(this.targetId);
                        if (self2.getCompanionCount() == 0) {
                            self2.clearCompanions();
                            self2.setZone(0);
                        }
                    }
                    PlayerUnit member2;
                    if ((member2 = GameState.findUnitById(this.targetId)) != null) {
                        // The map copy of the leaver receives the payload value through leaveTeam.
                        member2.detachFromZone(value3);
                        break;
                    } else
                        break;
                }
                case 57:
                    loadQuestList();
                    break;
                case 58: {
                    // Team invitation. It builds the same dialog as the join request, but tags the
                    // data with 1.
                    this.markFinished();
                    ByteArrayInputStream byteStream10 = new ByteArrayInputStream(this.payload);
                    DataInputStream dataStream10 = new DataInputStream(byteStream10);
                    try {
                        int readInt3 = dataStream10.readInt();
                        String name2 = dataStream10.readUTF();
                        String message3 = new StringBuffer().append("#ffff00").append(name2).append("#邀请您加入队伍！").toString();
                        String[] options = {"拒绝", "同意"};
                        Object[] data = {new Integer(readInt3), name2, new Integer(1)};
                        Object[] dataList = {data, data};
                        ChoiceDialog dialog = new ChoiceDialog(55, message3, options, dataList, false);
                        dialog.setListener(MainCanvas.instance);
                        dialog.replaceWith(MainCanvas.activePursuit);
                    } catch (Exception ex10) {
                        Exception err10 = ex10;
                        ex10.printStackTrace();
                        // A parse error here only marks the packet finished again, which it
                        // already is. resultCode stays unchanged.
                        this.markFinished();
                    } finally {
                        DrawUtil.closeQuietly(byteStream10);
                        DrawUtil.closeQuietly((InputStream) dataStream10);
                    }
                    break;
                }
                case 60:
                    applyStatChange();
                    break;
                case 61: {
                    this.markFinished();
                    break;
                }
                case 62: {
                    this.markFinished();
                    // Payload layout: the item id as a short at 0, the amount as a short at 2, and
                    // a flag byte at 4. Only a negative amount on an existing slot that holds an
                    // item has any effect.
                    short itemId = DrawUtil.readShort(this.payload, 0);
                    short amount2 = DrawUtil.readShort(this.payload, 2);
                    byte flag = this.payload[4];
                    ItemSlot slot;
                    if (amount2 < 0 && (slot = GameState.session.player.getItem(itemId)) != null && slot.item != null) {
                        if (amount2 < 0) {
                            GameState.session.player.reduceItem(itemId, flag);
                            if (slot.item.isEquip()) {
                                MainCanvas.refreshWeaponFlags();
                            }
                        }
                        // Item ids below 20 also refresh their slot display.
                        if (itemId < 20) {
                            GameState.session.player.takeOff(slot);
                            break;
                        }
                    }
                    break;
                }
                case 63:
                    applyAttributeUpdates();
                    break;
                case 64: {
                    this.markFinished();
                    ByteArrayInputStream byteStream11 = new ByteArrayInputStream(this.payload);
                    DataInputStream dataStream11 = new DataInputStream(byteStream11);
                    try {
                        // Slot update. Reads the slot id, the count and a short that is skipped,
                        // then the item itself, and stores a new ItemSlot at that slot.
                        short slotId = dataStream11.readShort();
                        byte count = dataStream11.readByte();
                        dataStream11.readShort();
                        Item3 item = Item3.readFrom(dataStream11);
                        ItemSlot itemSlot = new ItemSlot(item, count);
                        GameState.session.player.setSlot(itemSlot, slotId);
                        // An item put into an equipment slot (below 20) makes the player
                        // recompute its stats, and refreshes the equipment view.
                        if (slotId < 20) {
                            ItemSlot.refreshStats(GameState.session.player);
                            MainCanvas.refreshWeaponFlags();
                        }
                    } catch (Exception ex11) {
                        Exception err11 = ex11;
                        ex11.printStackTrace();
                        this.resultCode = 127;
                    } finally {
                        DrawUtil.closeQuietly(byteStream11);
                        DrawUtil.closeQuietly((InputStream) dataStream11);
                    }
                    break;
                }
                case 65: {
                    // The first call updates the four currencies and reads the child list. Later
                    // calls run the children, and when they are all done the success tip is shown
                    // just before finishing.
                    if (this.loadStage == LOAD_STEP_INITIAL) {
                        this.loadStage++;
                        ByteArrayInputStream byteStream12 = new ByteArrayInputStream(this.payload);
                        DataInputStream dataStream12 = new DataInputStream(byteStream12);
                        try {
                            GameState.session.player.setCoinGold(dataStream12.readInt());
                            GameState.session.player.setCoinSilver(dataStream12.readInt());
                            GameState.session.player.setCoinCopper(dataStream12.readInt());
                            GameState.session.player.setContribution(dataStream12.readInt());
                            this.children = readChildren(dataStream12);
                        } catch (Exception ex12) {
                            Exception err12 = ex12;
                            ex12.printStackTrace();
                            // A parse failure ends the packet without running any children or
                            // showing the tip.
                            this.markFinished();
                        } finally {
                            DrawUtil.closeQuietly(byteStream12);
                            DrawUtil.closeQuietly((InputStream) dataStream12);
                        }
                    } else if (this.advanceChildren()) {
                        GameState.addSystemText("抽取属性成功！");
                        this.markFinished();
                    }
                    break;
                }
                case 66: {
                    if (this.loadStage == LOAD_STEP_INITIAL) {
                        this.loadStage++;
                        ByteArrayInputStream byteStream13 = new ByteArrayInputStream(this.payload);
                        DataInputStream dataStream13 = new DataInputStream(byteStream13);
                        try {
                            // The first payload byte is skipped, and the child list follows it.
                            dataStream13.readByte();
                            this.children = readChildren(dataStream13);
                        } catch (Exception ex13) {
                            Exception err13 = ex13;
                            ex13.printStackTrace();
                        } finally {
                            DrawUtil.closeQuietly(byteStream13);
                            DrawUtil.closeQuietly((InputStream) dataStream13);
                        }
                    } else if (this.advanceChildren()) {
                        this.markFinished();
                    }
                    break;
                }
                case 67: {
                    if (this.loadStage == LOAD_STEP_INITIAL) {
                        this.loadStage++;
                        ByteArrayInputStream byteStream14 = new ByteArrayInputStream(this.payload);
                        DataInputStream dataStream14 = new DataInputStream(byteStream14);
                        try {
                            // Socket result. Reads the result byte, the slot and the kind. The
                            // equipment fields and children are read only when the kind is 7 and
                            // the slot holds equipment (item kind 1).
                            byte result = dataStream14.readByte();
                            byte slotIndex = dataStream14.readByte();
                            byte kind;
                            Player self3;
                            ItemSlot slot2;
                            if ((kind = dataStream14.readByte()) == 7 && (slot2 = (self3 = GameState.session.player).getItem((short) slotIndex)) != null && slot2.item != null && slot2.item.kind == 1) {
                                Equipment equipment;
                                (equipment = (Equipment) slot2.item).inlaySlots = dataStream14.readByte();
                                equipment.inlayCount = dataStream14.readByte();
                                equipment.inlayValue = dataStream14.readShort();
                                this.children = readChildren(dataStream14);
                                // A result of 0 shows the failure tip, and any other value shows
                                // the success tip. Player equipment is applied again in both
                                // cases.
                                if (result == 0) {
                                    MainCanvas.instance.showMessage("镶嵌失败！");
                                } else {
                                    MainCanvas.instance.showMessage("镶嵌成功！");
                                }
                                ItemSlot.refreshStats(self3);
                            }
                        } catch (IOException ex14) {
                            IOException err14 = ex14;
                            ex14.printStackTrace();
                        }
                    } else if (this.advanceChildren()) {
                        this.markFinished();
                    }
                    break;
                }
                case 68: {
                    this.markFinished();
                    // Sets the insurance line on the equipment in the given slot. The short value
                    // is cast to a byte, so 300 becomes 44.
                    byte slotIndex = this.payload[0];
                    short value4 = DrawUtil.readShort(this.payload, 1);
                    ItemSlot slot3;
                    if ((slot3 = GameState.session.player.getItem((short) slotIndex)) != null && slot3.item != null && ((Equipment) slot3.item).category == 1) {
                        Equipment equipment2;
                        (equipment2 = (Equipment) slot3.item).bonusF = (byte) value4;
                        MainCanvas.instance.showMessage("保险线设置成功！");
                        break;
                    }
                    break;
                }
                case 70:
                    applyBlacklistEntry();
                    break;
                case 71: {
                    this.markFinished();
                    break;
                }
                case 72:
                    applyFriendList();
                    break;
                case 73:
                    applyCharacterData();
                    break;
                case 74:
                    changeSignature();
                    break;
                case 75:
                    handleSlotUpdate();
                    break;
                case 77:
                    loadTables();
                    break;
                case 78:
                    selectMenu();
                    break;
                case 79:
                    markReady();
                    break;
                case 80:
                    applyPlayerStats();
                    break;
                case 81:
                    applyCommandList();
                    break;
                case 82:
                    applyTradeOffer();
                    break;
                case 83:
                    applyFormation();
                    break;
                case 84: {
                    // Shows the purchase success text and finishes.
                    this.markFinished();
                    GameState.addSystemText("购买成功！");
                    break;
                }
                case 85: {
                    // Shows the sale success text and finishes.
                    this.markFinished();
                    GameState.addSystemText("卖出成功！");
                    break;
                }
                case 86:
                    applyTeamUpdate();
                    break;
                case 87: {
                    // Same flow as opcode 65: currencies first, then children. Here the tip is
                    // shown after the packet is marked finished, on the same call.
                    if (this.loadStage == LOAD_STEP_INITIAL) {
                        this.loadStage++;
                        ByteArrayInputStream byteStream15 = new ByteArrayInputStream(this.payload);
                        DataInputStream dataStream15 = new DataInputStream(byteStream15);
                        Player self4 = GameState.session.player;
                        try {
                            self4.setCoinGold(dataStream15.readInt());
                            self4.setCoinSilver(dataStream15.readInt());
                            self4.setCoinCopper(dataStream15.readInt());
                            self4.setContribution(dataStream15.readInt());
                            this.children = readChildren(dataStream15);
                        } catch (IOException ex15) {
                            IOException err15 = ex15;
                            ex15.printStackTrace();
                        }
                    } else if (this.advanceChildren()) {
                        this.markFinished();
                        MainCanvas.instance.showMessage("鉴定物品成功！");
                    }
                    break;
                }
                case 88:
                    parseChildren();
                    break;
                case 89:
                    loadChildren();
                    break;
                case 90:
                    readItemList();
                    break;
                case 91:
                    onMailAttachment();
                    break;
                case 92:
                    onMailSent();
                    break;
                case 93:
                    onAttachmentFetched();
                    break;
                case 94:
                    readIntValue();
                    break;
                case 95:
                    onSystemMessage();
                    break;
                case 96:
                    enterStall();
                    break;
                case 97:
                    applyStallInventory();
                    break;
                case 98:
                    applyBoothSetup();
                    break;
                case 99:
                    break;
                case 100:
                    endStall();
                    break;
                case 101:
                    startStall();
                    break;
                case 102:
                    onConsignResult();
                    break;
                case 103:
                    onOrderResult();
                    break;
                case 104:
                    readIntResult();
                    break;
                case 105:
                    onPurchaseResult();
                    break;
                case 106:
                    onSupplyResult();
                    break;
                case 107:
                    applyOrderRecords();
                    break;
                case 108: {
                    this.markFinished();
                    break;
                }
                case 110:
                    loadItem();
                    break;
                case 111:
                    applyItemStats();
                    break;
                case 112:
                    readStats();
                    break;
                case 113:
                    onStrengthenResult();
                    break;
                case 114:
                    onCapturePetResult();
                    break;
                case 115:
                    applyEntityUpdate();
                    break;
                case 117:
                    loadPetReplace();
                    break;
                case 118:
                    handlePageSwitch();
                    break;
                case 119:
                    readExtra();
                    break;
                case 120:
                    applyGuildCreated();
                    break;
                case 121:
                    applyJoinResult();
                    break;
                case 122:
                    applyMemberPosition();
                    break;
                case 123:
                    showGuildInvite();
                    break;
                case 125:
                    applyGuildInfo();
                    break;
                case 126:
                    applyGuildRename();
                    break;
                case 127:
                    resetState();
                    break;
                case 128:
                    clearPending();
                    break;
                case 129:
                    onMemberRoleChange();
                    break;
                case 130:
                    onGuildDisband();
                    break;
                case 131:
                    loadGuildRecord();
                    break;
                case 132:
                    applyGridCells();
                    break;
                case 133:
                    applyTaxRate();
                    break;
                case 134:
                    readCustom();
                    break;
                case 140:
                    loadSubCommands();
                    break;
                case 141:
                    showChoiceDialog();
                    break;
                case 142:
                    loadNestedCommands();
                    break;
                case 143:
                    loadServerConfig();
                    break;
                case 144:
                    applyPetTiredness();
                    break;
                case 145:
                    loadItemTable();
                    break;
                case 146:
                    updateTableIds();
                    break;
                case 147:
                    loadBytesAndChildren();
                    break;
                case 148:
                    applyExchange();
                    break;
                case 149:
                    showBindResult();
                    break;
                case 150:
                    readSettings();
                    break;
                case 152:
                    ensureChildren();
                    break;
                case 153:
                    handleProtectionLock();
                    break;
                case 154:
                    handleProtectionToggle();
                    break;
                case 155:
                    handlePasswordChanged();
                    break;
                case 156:
                    handleUnlockResult();
                    break;
                // Unknown opcodes end at once, so an unrecognised message never blocks the
                // caller's queue.
                default:
                    markFinished();
                    break;
            }
            // Checked after every step, so GameState.dispatchPacket is called on the same call that
            // finishes the packet.
            if (isFinished()) {
                GameState.dispatchPacket(this);
            }
        } catch (Exception ex16) {
            Exception err16 = ex16;
            err16.printStackTrace();
            markFinished();
        }
    }

    private void loadTables() {
        // Set before parsing so the packet finishes even if decoding fails.
        state = STATE_COMPLETE;

        ByteArrayInputStream inputStream = new ByteArrayInputStream(payload);
        DataInputStream in = new DataInputStream(inputStream);

        try {
            // readTables catches its own exceptions, so the catch below only sees failures from
            // outside it.
            readTables(in);
        } catch (Exception e) {
            e.printStackTrace();
            state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(inputStream);
            DrawUtil.closeQuietly((InputStream) in);
        }
    }

    // Two optional tables of int triples.
    private static void readTables(DataInputStream in){

        try {
            // Signed byte: a count of zero, or one above 127 that reads as negative, skips the
            // table and leaves the current GameState.tableA in place.
            byte tableACount = in.readByte();
            if (tableACount > 0) {
                // Each row is three ints, 12 bytes, so a count of 2 consumes 24 bytes.
                int[][] data = new int[tableACount][3];

                for (int i = 0; i < tableACount; i++) {
                    for (int j = 0; j < 3; j++)
                        data[i][j] = in.readInt();
                }
                // Assigned only after every row is read, so a truncated table A never replaces the
                // old one; if table B then fails, table A has already been replaced.
                GameState.tableA = data;
            }
            // Table B's count follows the last row of table A directly in the stream.
            byte tableBCount = in.readByte();
            if (tableBCount > 0) {
                    int[][] data = new int[tableBCount][3];
                    for (int i = 0; i < tableBCount; i++) {
                        for (int j = 0; j < 3; j++){
                        data[i][j] = in.readInt();
                        }
                    }
                    GameState.tableB = data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Completes at once without reading the payload.
     */
    private void markReady() {
        state = STATE_COMPLETE;
    }



    private void ensureChildren() {
        // First call: parse the children only; they are run on later calls.
        if (loadStage == LOAD_STEP_INITIAL) {
            loadStage = 1;
            ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
            DataInputStream dataIn        = new DataInputStream(inStream);
            try {
                children = readChildren(dataIn);
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure finishes the packet instead of moving on to the children.
                state = STATE_COMPLETE;
            } finally {
                DrawUtil.closeQuietly(inStream);
                DrawUtil.closeQuietly((InputStream) dataIn);
            }
        } else if (advanceChildren()) {
            state = STATE_COMPLETE;
        }
    }

    private void resetView() {
        state = STATE_COMPLETE;
        // Finishing this packet also releases the player from the frozen state.
        GameState.session.player.setHeld(false);
    }

    // Sparring invitation from another player.
    private void showInvite() {
        state = STATE_COMPLETE;

        ByteArrayInputStream inputStream = new ByteArrayInputStream(payload);
        DataInputStream in = new DataInputStream(inputStream);

        try {
            byte battleType = in.readByte();
            int id = in.readInt();
            String name = in.readUTF();
            // An int and a string follow the name; they are read only to consume them.
            in.readInt();
            in.readUTF();
            // Other battle types consume the same fields but show nothing.
            if (battleType == 3){
                String question = "玩家#ffff00" + name + "#邀请你切磋，是否开始？";
                String[] buttons = new String[]{"开始", "拒绝"};
                // Both buttons carry the inviter's id, so the listener receives that id whichever
                // button is pressed.
                Object[] answers = new Object[]{new Integer(
                        id), new Integer(id)};

                Container newDialog = new ChoiceDialog(185,question,buttons,
                        answers,false);
                // MainCanvas.instance handles the button press; the dialog is tied to the current
                // activePursuit.
                newDialog.setListener(MainCanvas.instance);
                newDialog.replaceWith(MainCanvas.activePursuit);



            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(inputStream);
            DrawUtil.closeQuietly((InputStream) in);
        }
    }

    private void readSettings() {
        state = STATE_COMPLETE;

        ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
        DataInputStream dataIn        = new DataInputStream(inStream);
        try {
            // The leading byte and the int after difficulty are read and discarded to keep the
            // later fields aligned.
            dataIn.readByte();
            GameState.difficulty = dataIn.readByte();
            dataIn.readInt();
            GameState.speed = dataIn.readByte();
            GameState.volume = dataIn.readByte();
            GameState.quality = dataIn.readByte();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(inStream);
            DrawUtil.closeQuietly((InputStream) dataIn);
        }
    }

    private void showBindResult() {
        state = STATE_COMPLETE;

        ByteArrayInputStream   inStream = new ByteArrayInputStream(payload);
        DataInputStream dataIn   = new DataInputStream(inStream);
        try {
            // Both strings are always read, even for types that don't use them.
            byte type = dataIn.readByte();
            String some = dataIn.readUTF();
            String email = dataIn.readUTF();
            // The type is the contact the server took (1 phone, 2 mail): the bind menu (Menu,
            // dialog 182) shows it bound from then on.
            if (type == 2) {
                GameState.emailBound = 1;
                MainCanvas.instance.showMessage("确认邮件已发到您的邮箱，请登录确认。");
            } else if (type == 1) {
                // For type 1 the message appears only when DrawUtil.checkPair accepts the two
                // strings; types other than 1 and 2 show nothing.
                if (DrawUtil.checkPair(some, email)) {
                    GameState.phoneBound = 1;
                    MainCanvas.instance.showMessage("绑定短信已发送成功！");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(inStream);
            DrawUtil.closeQuietly((InputStream) dataIn);
        }
    }

    private void changeSignature() {
        state = STATE_COMPLETE;

        ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
        DataInputStream dataIn        = new DataInputStream(inStream);
        try {
            String msg = dataIn.readUTF();
            // Stored before the notice, so the notice only appears once the new signature is in
            // place.
            GameState.session.player.note = msg;
            GameState.addSystemText("修改个性签名成功！");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(inStream);
            DrawUtil.closeQuietly((InputStream) dataIn);
        }
    }

    private void readExtra() {
        state = STATE_COMPLETE;

        ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
        DataInputStream dataIn        = new DataInputStream(inStream);
        try {
            short some =  dataIn.readShort();

            String msg = dataIn.readUTF();
            // Left for the caller to pick up; nothing is applied to game state here.
            attachment  = new Object[]{new Short(some), msg};
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(inStream);
            DrawUtil.closeQuietly((InputStream) dataIn);
        }
    }

    private void loadBytesAndChildren() {
        if (loadStage == LOAD_STEP_INITIAL) {
            loadStage = 1;
            ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
            DataInputStream dataIn        = new DataInputStream(inStream);
            try {
                byte a = dataIn.readByte();
                byte b = dataIn.readByte();
                // The two leading bytes are kept in attachment before the children that follow
                // them are parsed.
                attachment  = new byte[]{a, b};
                children  = readChildren(dataIn);
            } catch (Exception e) {
                e.printStackTrace();
                state = STATE_COMPLETE;
            } finally {
                DrawUtil.closeQuietly(inStream);
                DrawUtil.closeQuietly((InputStream) dataIn);
            }
        } else if (advanceChildren()) {
            state = STATE_COMPLETE;
        }
    }

    private void applyExchange() {
        if(loadStage == LOAD_STEP_INITIAL){
            // Same two-phase flow as ensureChildren, with a success notice at the end.
            ++loadStage;
            ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
            DataInputStream dataIn        = new DataInputStream(inStream);
            try {
                children  = readChildren(dataIn);
            } catch (Exception e) {
                e.printStackTrace();
                state = STATE_COMPLETE;
            } finally {
                DrawUtil.closeQuietly(inStream);
                DrawUtil.closeQuietly((InputStream) dataIn);
            }
            } else if (advanceChildren()) {
            // The notice appears only once all children have finished, not when they are parsed.
            GameState.addSystemText("兑换成功！");
        state = STATE_COMPLETE;
    }

    }

    // Replaces the registry of pay methods.
    private void loadItemTable() {
        state = 1;

        ByteArrayInputStream bai = new ByteArrayInputStream(payload);
        DataInputStream dain     = new DataInputStream(bai);
        try {
            // Cleared before reading, so a count of zero empties the registry and a failure
            // partway leaves only the records read so far.
            PayMethod.registry.clear();
            byte idx = dain.readByte();
            if (idx > 0) {
                for (int i = 0; i < idx; i++) {
                    PayMethod record = new PayMethod();
                    // Record layout: short opId, short moneyPay, UTF opName, an ignored short, UTF
                    // channelName, short currency, UTF opUI, byte moneyType.
                    record.opId = dain.readShort();
                    record.moneyPay = dain.readShort();
                    record.opName = dain.readUTF();
                    dain.readShort();
                    record.channelName = dain.readUTF();
                    record.currency = dain.readShort();

                    record.opUI = dain.readUTF();
                    record.moneyType = dain.readByte();
                    // Registered under the boxed opId.
                    PayMethod.register(
                            new Short(record.opId),
                            record);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = 1;
        } finally {
            DrawUtil.closeQuietly(bai);
            DrawUtil.closeQuietly((InputStream) dain);
        }
    }

    private void loadSubCommands() {
        if (loadStage == LOAD_STEP_INITIAL) {
            loadStage = 1;
            ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
            DataInputStream dataIn        = new DataInputStream(inStream);
            try {
                children  = readChildren(dataIn);
            } catch (Exception e) {
                e.printStackTrace();
                state = STATE_COMPLETE;
            } finally {
                DrawUtil.closeQuietly(inStream);
                DrawUtil.closeQuietly((InputStream) dataIn);
            }
        } else if (advanceChildren()) {
            state = STATE_COMPLETE;
        }
    }

    // Waits one frame, then until the battle's effects have all ended, and asks it to exit.
    private void enableFlag() {
        if(loadStage == LOAD_STEP_INITIAL){
            // The first call only advances the stage, so the effects are first checked on the next
            // call.
            ++loadStage;
    }else {
        // Polled on every later call; the packet stays unfinished until no effect is left.
        if (MainCanvas.activePursuit.isEffectsEmpty()) {
            state = STATE_COMPLETE;
            MainCanvas.activePursuit.exitRequested = true;
                }

            }

    }

    // Moves the player to the npc's tile, pathing step by step on screen 11.
    private void applyTile() {
        if(loadStage == LOAD_STEP_INITIAL){
            ++loadStage;
            // The first payload byte is the npc index; no other bytes are read.
            byte actorIndex = this.payload[0];
        Npc targetMover = GameState.findNpcById(actorIndex);
        if (targetMover == null) {
            // An unknown npc ends the packet with no movement.
            state = STATE_COMPLETE;
            return;
        }
        int destX = targetMover.getTileX();
        int destY = targetMover.getTileY();
        Player player = GameState.session.player;
        if (player == null) {
            return;
        }
        // Outside screen 11 the player is placed directly: pixel = tile × tile size, e.g. tile 5
        // with tileW 16 gives x = 80.
        if (MainCanvas.screenState != 11) {
            player.x = destX * TileMap.tileW;
            player.y = destY * TileMap.tileH;
            player.syncPartner();
            player.syncChildren();
            return;
        }
        // Start of the path search is the player's current tile.
        int fromX = player.getTileX();
        int fromY = player.getTileY();

        // Make the target tile reachable while searching for a path.
        boolean prevWalkable = GameState.tileMap
                .isPassable(destX, destY);
        // The npc is hidden and its tile marked passable only for the search, so a path can end on
        // the tile the npc occupies; both are restored right after.
        boolean prevVisible = targetMover.isHidden();
        targetMover.setHidden(true);
        GameState.tileMap.setPassable(destX, destY, true);
        byte[] path = GameState.tileMap.findPath(fromX, fromY, destX, destY);
        targetMover.setHidden(prevVisible);
        GameState.tileMap.setPassable(destX, destY, prevWalkable);
        if (path != null && path.length > 1) {
            // A path of n entries yields n - 1 step children built from path[0] to path[n - 2];
            // e.g. 4 entries give 3 steps and the last entry is not used.
            children = new Packet[path.length - 1];
            for (int i = path.length - 2; i >= 0; --i) {
                // Each step packet is built from the player's code and type, one path byte and the
                // fixed value 4.
                children[i] = ofIntAndBytes(player.code, path[i], (byte) 4,
                        player.type);
            }
        } else {
            // With no path, or a single-entry path, the player is placed on the target tile
            // directly.
            player.x = destX * TileMap.tileW;
            player.y = destY * TileMap.tileH;
            // A moving player only gets its children synced, and the method returns before
            // syncPartner.
            if (player.isMoving()) {
                player.syncChildren();
                return;
            }
            player.syncPartner();
        }
    } else if(advanceChildren()) {
        // Button 5 is reset to state 0 once every step packet has finished.
        TileMap.buttons[5].setFrame(0);
        state = STATE_COMPLETE;
    }
    }

    public static Packet ofByte(byte value) {
        // Builds a packet of type -113 whose payload is the single byte given.
        Packet packet = new Packet((short) -113);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream dataOut        = new DataOutputStream(outStream);
        try {
            dataOut.writeByte(value);
            packet.payload = outStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // If the write fails the packet is returned with a null payload.
            return packet;
        } finally {
            DrawUtil.closeQuietly(outStream);
            DrawUtil.closeQuietly(dataOut);
        }
        return packet;
    }

    private void applyCommand() {
        state = STATE_COMPLETE;
        ByteArrayInputStream bai = new ByteArrayInputStream(payload);
        DataInputStream dain     = new DataInputStream(bai);
        try {
            short id = dain.readShort();
            byte some = dain.readByte();
            byte type = dain.readByte();
            byte al = dain.readByte();
            int x = dain.readInt();
            // The same five fields are written back into a new packet, which is pushed as a
            // screen.
            Packet mc = encodeShortBytesInt(id, some, type, al, x);
            MainCanvas.instance.pushScreen(true, mc);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(bai);
            DrawUtil.closeQuietly((InputStream) dain);
        }
    }

    // Resets the player and queues the received actions.
    private void loadBoardItems() {
        state = STATE_COMPLETE;

        ByteArrayInputStream bytearrinput = new ByteArrayInputStream(payload);
        DataInputStream in                = new DataInputStream(bytearrinput);
        try {
            // The player is aligned to its tile and its partner and children synced before any
            // received actions are queued.
            GameState.session.player.snapToTile();
            GameState.session.player.syncPartner();
            GameState.session.player.syncChildren();
            // Each record is 5 bytes: a short id followed by three bytes.
            short count = in.readShort();
            if (count>0) {
                for (int i = 0; i < count; i++) {
                    short id = in.readShort();
                    byte some1 =in.readByte();
                    byte some2 =in.readByte();
                    byte x = in.readByte();
                    Packet go=ofByte(some1);
                    GameState.session.player.pendingActions.addElement(go);
                    // A step packet goes between records but not after the last one, so a count of
                    // 3 queues ofByte, step, ofByte, step, ofByte.
                    if(i<count-1) {
                        // Arguments are passed as id, the second byte, the third byte, the first
                        // byte and -1, in a different order from the one they are read in.
                        Packet mc = createPacket(id, some2, x, some1, -1);
                      GameState.session.player.pendingActions.addElement(mc);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(bytearrinput);
            DrawUtil.closeQuietly((InputStream) in);

        }
    }

    private void loadNestedCommands() {
        if (loadStage == LOAD_STEP_INITIAL) {
            loadStage = 1;
            ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
            DataInputStream dataIn        = new DataInputStream(inStream);
            try {
                // A count of zero or a negative count leaves children null.
                byte count = dataIn.readByte();
                if (count > 0) {
                    children = new Packet[count];
                    for (byte i = 0; i < count; i++) {
                        // read consumes each child from the same stream, so the children sit back
                        // to back inside this payload.
                        children[i] = read(dataIn);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DrawUtil.closeQuietly(inStream);
                DrawUtil.closeQuietly((InputStream) dataIn);
            }
        } else if (advanceChildren()) {
            state = STATE_COMPLETE;
        }
    }

    // Option list with a trailing back button.
    private void showChoiceDialog() {
        state = STATE_COMPLETE;

        ByteArrayInputStream bytearrinput = new ByteArrayInputStream(payload);
        DataInputStream in                = new DataInputStream(bytearrinput);
        try {
            String title = in.readUTF();
            byte optionCount = in.readByte();
            if (optionCount > 0) {
                // One extra slot in each array holds the back button after the server options.
                String[] buttonText = new String[optionCount + 1];
                String[] values  = new String[optionCount + 1];
                Object[] linkData = new Object[optionCount + 1];
                for(int i = 0 ; i < optionCount ; ++i){
                    buttonText[i]= in.readUTF();
                    values[i]= in.readUTF();
                    // Each option ends with a byte-length-prefixed block of raw bytes, read in
                    // full.
                    int temp = in.readByte();
                    byte[] Path= new byte[temp];
                    in.readFully(Path);
                    // Link data pairs the option's value string with its byte block.
                    linkData[i] =new Object[]{values[i],Path};
                }
                buttonText[optionCount] = "返回";

                // The back button has no link data, and its entry in values stays null.
                linkData[optionCount] = null;
                // Dialog 151 is built with an empty second text and is then handled by
                // MainCanvas.instance.
                Container dialog = new ChoiceDialog(151, title, "", buttonText,
                        linkData,true);
                dialog.setListener(MainCanvas.instance);
                dialog.closeAndUnstack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(bytearrinput);
            DrawUtil.closeQuietly((InputStream) in);

        }
    }

    private void loadServerConfig() {
        state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(payload);
        DataInputStream dais      = new DataInputStream(bais);
        try {
            // The reply to GameState.saveState's opcode 143, in its layout: short state version,
            // short config length, that many config bytes, int option bits, then a trailing short
            // that is read and ignored.
            GameState.entryLimit = dais.readShort();
            int cfgLen = dais.readShort();
            // A zero or negative length skips loadState and reads no config bytes.
            if (cfgLen > 0) {
                byte[] cfg = new byte[cfgLen];
                dais.readFully(cfg);
                GameState.loadState(cfg);
            }
            GameState.optionBits = dais.readInt();
            // Runs only after the option bits are stored.
            GameState.applyFlags();
            dais.readShort();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dais);
        }
    }

    private void applyLogin() {
        state = STATE_COMPLETE;
        ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
        DataInputStream dataIn        = new DataInputStream(inStream);
        try {
            // Layout: step byte, two strings, then a counted list of strings that is read and
            // discarded.
            byte step = dataIn.readByte();
            String msg = dataIn.readUTF();
            String msg2 = dataIn.readUTF();
            byte count = dataIn.readByte();
            for (int i = 0; i < count; i++) {
                 dataIn.readUTF();
            }
            // A step of 0 reports result 5 to the account form's callback and returns before any
            // credentials are stored.
            if (step == 0){
                AccountForm.instance.callback.notifyItemEvent(
                        AccountForm.instance.callback,5);
                    return;
            }
            // The two strings are kept as the login name and password.
            GameState.savedAccount  = msg;
             GameState.savedPassword   = msg2;
            GameState.loginState = 1;
            GameState.saveSettings();
            // Clears the pending login after completion, then switches the display back to the
            // game canvas and sends command 6.
            GameState.pendingLogin = null;
            MainMIDlet.display.setCurrent(
                    MainCanvas.instance);
            MainCanvas.sendCommand((byte) 6);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(inStream);
            DrawUtil.closeQuietly((InputStream) dataIn);
        }
    }

    // Rich text with link images, shown in a dialog.
    private void showListDialog() {
        state = STATE_COMPLETE;

        ByteArrayInputStream bytearrinput = new ByteArrayInputStream(payload);
        DataInputStream in                = new DataInputStream(bytearrinput);
        try {
            byte linkCount = in.readByte();
            int[][] images = null;
            String[] links = null;
            // With no links, null arrays are passed to bindLinkImages.
            if (linkCount > 0) {
                images = new int[linkCount][];
                links = new String[linkCount];
                for (int i = 0; i < linkCount; i++) {
                    images[i] = new int[4];
                    // Wire order per link: byte, int, the link string, byte, short; the string
                    // sits between the second and third image fields.
                    images[i][0] = in.readByte();
                    images[i][1] = in.readInt();
                    links[i]=in.readUTF();
                    images[i][2] = in.readByte();
                    images[i][3]=in.readShort();
                }
            }
            String body = in.readUTF();
            RichText text = new RichText(body);
            ChatMessage.bindLinkImages(text, links, images);
            // Dialog 145 has a single back button.
            Container dialog = new ChoiceDialog(145,text,new String[]{"返回"},true);
            dialog.setListener(MainCanvas.instance);
            dialog.closeAndUnstack();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(bytearrinput);
            DrawUtil.closeQuietly((InputStream) in);

        }
    }

    // Adds an npc and its message resources.
    private void showUnitStrings() {
        state = STATE_COMPLETE;

        ByteArrayInputStream bytearrinput = new ByteArrayInputStream(payload);
        DataInputStream in                = new DataInputStream(bytearrinput);
        try {

            // Npc.load reads the npc's own fields from the rest of the payload.
            Npc npc=Npc.load(in);
            GameState.addNpc(npc);
            npc.refresh();
       // An npc whose model is not loaded yet asks for its sprite set text + ".s"; otherwise
       // every file its model lists is asked for.
       if (!npc.getModel().isLoaded()) {
                GameState.addCategory(npc.text + ".s");
       }else{
                 Vector msgs = npc.getModel().getFileNames();
                if (msgs != null) {
                    for (int i = 0; i < msgs.size(); i++) {
                            GameState.addCategory((String) msgs.elementAt(i));
                       }
             }
           }
            // The last argument is true only when the npc's facing is 0.
            npc.setPlayState3(0, 0, -1, npc.facing == 0);

            // The mini map is refreshed in every map mode except 2.
            if (GameState.npcGreeting != 2) {
                GameState.tileMap.updateMiniMap();
        }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(bytearrinput);
            DrawUtil.closeQuietly((InputStream) in);

        }
    }

    private void selectMenu() {
        state = STATE_COMPLETE;
        // Only the first payload byte is used: the id of the npc to remove.
        GameState.removeNpc(payload[0]);
        if (GameState.npcGreeting != 2) {
            GameState.tileMap.updateMiniMap();
        }
    }


    private void readCustom() {
        state = STATE_COMPLETE;

        ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
        DataInputStream dataIn        = new DataInputStream(inStream);
        try {
            // Stored for the caller; nothing is applied here.
            attachment = GuildRecord.readDetail(dataIn);
        } catch (Exception e) {
            e.printStackTrace();
            state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(inStream);
            DrawUtil.closeQuietly((InputStream) dataIn);
        }
    }

    /** Tax rate changed: updates screen 141 if it is open. */
    private void applyTaxRate() {
        state = STATE_COMPLETE;
        // Reads a short from payload bytes 0 and 1.
        short rate = DrawUtil.readShort(payload, 0);
        Container screen   = MainCanvas.instance.setFrame(141);
        // Screen 141 is updated only if it is open, but the notice is shown either way.
        if (screen != null) {
            GuildInfoScreen board = (GuildInfoScreen) screen;
            board.guild.rank = rate;
            board.refresh();
        }
        GameState.addSystemText("税率修改成功！");
    }

    private void applyGridCells() {
        if(loadStage == LOAD_STEP_INITIAL){
            ++loadStage;

        ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
        DataInputStream in = new DataInputStream(inStream);
        try {
            GuildRecord g = GameState.session.player.party;
            // index, type and grade are always read, so the stream stays aligned even when the
            // player has no party.
            int index = in.readByte();
            int type = in.readByte();
             byte grade = in.readByte();
            if (g != null) {
                g.keys[index] = (byte) type;
                g.values[index] = grade;
            }
            // Skips three ints (12 bytes), then count pairs of ints; a count of 2 skips 16 more
            // bytes.
            in.readInt();
            in.readInt();
            in.readInt();
            int count = in.readByte();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    in.readInt();
                    in.readInt();
                }
            }
            int count2 = in.readByte();
            if (count2 > 0) {
                // Child packets follow the skipped data and run on later calls.
                children = new Packet[count2];
                for (byte i = 0; i < count2; i++) {
                    children[i] = read(in);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(inStream);
            DrawUtil.closeQuietly((InputStream) in);
        }
    }  else if(advanceChildren()) {
        // Once every child has finished, the current screen is refreshed before the packet is
        // marked done.
        MainCanvas.instance.getMaxWidth();
            state = STATE_COMPLETE;
    }
    }

    /**
     * Load guild contribution (帮派捐献)
     */
    private void loadGuildRecord() {
        ByteArrayInputStream bais;
        DataInputStream dis;
        Exception e;
        // First call only: decodes the record and the children, and leaves state at 0 so later
        // calls step the children.
        if (loadStage == LOAD_STEP_INITIAL) {
            loadStage++;
            bais = new ByteArrayInputStream(this.payload);
            dis = new DataInputStream(bais);
            try {
                GuildRecord rec = new GuildRecord();
                this.attachment = rec;
                // Starts at zero entries; the ids, labels and weights arrays are assigned only
                // when the entry check below passes.
                rec.entryCount = 0;
                rec.attack = dis.readInt();
                rec.defense = dis.readInt();
                rec.speed = dis.readInt();
                // Wire order after the three stat ints: an int code, a UTF label, an int amount,
                // then the child messages.
                int code = dis.readInt();
                String label = dis.readUTF();
                int amount = dis.readInt();
                int[] ids;
                String[] labels;
                int[] weights;
                // An entry is kept only when both values are positive. Code 5 with amount 100
                // gives entryCount 1, ids {5} and weights {100}. Code 0 keeps no entry, but its
                // label has still been read off the stream.
                if (code > 0 && amount > 0) {
                    rec.entryCount = 1;
                    ids = new int[1];
                    ids[0] = code;
                    rec.ids = ids;
                    labels = new String[1];
                    labels[0] = label;
                    rec.labels = labels;
                    weights = new int[1];
                    weights[0] = amount;
                    rec.weights = weights;
                }
                // The child messages take up the rest of the same stream, so the record fields
                // must be read first.
                this.children = readChildren(dis);
            } catch (Exception ex) {
                e = ex;
                e.printStackTrace();
                // A decoding failure ends the packet at once, so the children never run and no
                // success text is shown.
                this.state = STATE_COMPLETE;
            } finally {
                DrawUtil.closeQuietly(bais);
                DrawUtil.closeQuietly((InputStream) dis);
            }
        } else if (advanceChildren()) {
            MainCanvas.instance.showMessage("捐献成功！");
            this.state = STATE_COMPLETE;
        }
    }

    /**
     * Handle guild disbanded (帮派解散)
     */
    private void onGuildDisband() {
        // Marked done before parsing, so this handler runs exactly once whatever the payload
        // holds.
        this.state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int groupId = dis.readInt();
            String groupName = dis.readUTF();

            // Clear group membership for all companions
            for (int i = 0; i < GameState.units.size(); i++) {
                PlayerUnit c = (PlayerUnit) GameState.units.elementAt(i);
                // A member matches on either the id or its negation; group 7 clears members
                // recorded as 7 or as -7.
                if (c.groupId == groupId || c.groupId == -groupId) {
                    c.setIconType((byte) -1);
                }
            }

            // Clear for player
            if (GameState.session.player.groupId == groupId ||
                    GameState.session.player.groupId == -groupId) {
                GameState.session.player.setIconType((byte) -1);
            }

            MainCanvas.instance.showMessage(new StringBuffer()
                    .append("帮派#ffff00").append(groupName)
                    .append("#已经解散！").toString());
        } catch (Exception e) {
            e.printStackTrace();
            this.state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Handle guild member role change (帮派成员职位变化)
     */
    private void onMemberRoleChange() {
        this.state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int targetCode = dis.readInt();
            byte newRank = dis.readByte();

            // An unknown id skips both the icon update and every message.
            PlayerUnit c = GameState.findUnitById(targetCode);
            if (c != null) {
                c.setIconType(newRank);

                // Only ranks 2 and 1 and negative ranks produce text; rank 0 or other positive
                // values change the icon silently.
                if (newRank == 2) {
                    MainCanvas.instance.showMessage(new StringBuffer()
                            .append("恭喜，#ffff00").append(c.label)
                            .append("#晋升为副帮主。").toString());
                } else if (newRank == 1) {
                    MainCanvas.instance.showMessage(new StringBuffer()
                            .append("#ffff00").append(c.label)
                            .append("#成为普通帮众。").toString());
                } else if (newRank < 0) {
                    // For a negative rank, the text depends on whether the affected member is this
                    // packet's own target.
                    if (this.targetId == targetCode) {
                        MainCanvas.instance.showMessage(new StringBuffer()
                                .append("#ffff00").append(c.label)
                                .append("#离开了帮派！").toString());
                    } else {
                        MainCanvas.instance.showMessage(new StringBuffer()
                                .append("#ffff00").append(c.label)
                                .append("#已被移出了帮派！").toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Mark as done
     */
    private void clearPending() {
        this.state = STATE_COMPLETE;
    }

    /**
     * Mark as done
     */
    private void resetState() {
        this.state = STATE_COMPLETE;
    }

    /**
     * Apply guild rename result (修改帮派成功)
     */
    private void applyGuildRename() {
        this.state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            String newName = dis.readUTF();
            String newRemark = dis.readUTF();

            // The fields are updated and the confirmation shown only while screen 141 is open;
            // otherwise the decoded values are dropped.
            Container screen = MainCanvas.instance.setFrame(141);
            if (screen != null) {
                GuildInfoScreen guildScreen = (GuildInfoScreen) screen;
                guildScreen.guild.author = newName;
                guildScreen.guild.remark = newRemark;
                MainCanvas.instance.showMessage("修改成功！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Apply guild info to the member this message targets
     */
    private void applyGuildInfo() {
        this.state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int newGroupId = dis.readInt();
            String groupName = dis.readUTF();
            byte rank = dis.readByte();
            // The fourth field is read and discarded, which keeps the read order aligned with the
            // payload.
            dis.readUTF();

            // The member to update comes from targetId, not from the payload.
            PlayerUnit c = GameState.findUnitById(this.targetId);
            if (c != null) {
                c.groupId = newGroupId;
                c.groupName = groupName;

                // A positive group id sets iconType 1 and takes the rank from the payload. Zero or
                // a negative id resets both to 0, while groupId and groupName still take the
                // payload values.
                if (newGroupId > 0) {
                    c.iconType = 1;
                    c.rank = rank;
                } else {
                    c.iconType = 0;
                    c.rank = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Show guild join dialog (加入帮派)
     */
    private void showGuildInvite() {
        this.state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int inviterId = dis.readInt();
            String inviterName = dis.readUTF();
            int groupId = dis.readInt();
            String groupName = dis.readUTF();

            String prompt = new StringBuffer()
                    .append(inviterName).append("邀请你加入帮派")
                    .append(groupName).append("，是否同意？").toString();

            String[] options = {"同意", "拒绝"};
            // The dialog receives the inviter id and then the group id as Integers, in that order.
            Object[] data = new Object[2];
            data[0] = new Integer(inviterId);
            data[1] = new Integer(groupId);

            // The dialog is built with id 135 and reports to MainCanvas.instance, then takes the
            // place of the active scene.
            Container dialog = new ChoiceDialog(135, prompt, options, data, true);
            dialog.setListener(MainCanvas.instance);
            dialog.replaceWith(MainCanvas.activePursuit);
        } catch (Exception e) {
            e.printStackTrace();
            this.state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Apply member position change (帮派成员职位信息)
     */
    private void applyMemberPosition() {
        this.state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int groupId = dis.readInt();
            int targetCode = dis.readInt();
            byte posType = dis.readByte();

            PlayerUnit c = GameState.findUnitById(targetCode);
            // Returning from inside the try still runs the finally block, so both streams are
            // closed.
            if (c == null) return;

            c.groupId = groupId;
            // posType 0 clears rank, icon and group name; 1 sets only the icon; any other value
            // changes only groupId.
            if (posType == 0) {
                c.rank = 0;
                c.iconType = 0;
                c.groupName = null;
            } else if (posType == 1) {
                c.iconType = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Apply guild join result - success, reject, or pending
     */
    private void applyJoinResult() {
        this.state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int groupId = dis.readInt();
            String groupName = dis.readUTF();
            byte rank = dis.readByte();

            // Apply to player
            Player player = GameState.session.player;
            // The player's fields are overwritten before the branch below, even when groupId is
            // zero or negative.
            player.groupId = groupId;
            player.groupName = groupName;
            player.rank = rank;

            String message = null;
            // The sign of groupId picks the message. When it is zero, a fixed cancellation text is
            // used if targetId is the player's own code; otherwise the rejection text names the
            // group.
            if (groupId > 0) {
                message = new StringBuffer()
                        .append("#ffff00").append(player.label)
                        .append("#成功加入了帮派")
                        .append("#ffff00").append(groupName)
                        .append("#！").toString();
            } else if (groupId == 0) {
                if (this.targetId == GameState.session.player.code) {
                    message = "已取消了入帮申请！";
                } else {
                    message = new StringBuffer()
                            .append("帮派#ffff00").append(groupName)
                            .append("#拒绝了#ffff00").append(player.label)
                            .append("#的加入！").toString();
                }
            } else if (groupId < 0) {
                message = new StringBuffer()
                        .append("#ffff00").append(player.label)
                        .append("#等待加入帮派").append("#ffff00")
                        .append(groupName).append("#审核！").toString();
            }

            if (message != null) {
                MainCanvas.instance.showMessage(message);
                // The same text is also posted as an event of type 3 that carries the group id and
                // name.
                ChatMessage evt = ChatMessage.create((byte) 3, message, groupId, groupName, (byte) 0);
                GameState.routeChatMessage(evt);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Apply guild creation result (帮派建立成功)
     */
    private void applyGuildCreated() {
        this.state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            GameState.session.player.groupId = dis.readInt();
            GameState.session.player.groupName = dis.readUTF();
            GameState.session.player.rank = dis.readByte();
            // The icon is always set to 3, whatever rank was read.
            GameState.session.player.iconType = 3;

            MainCanvas.instance.showMessage(new StringBuffer()
                    .append("#ffff00").append(GameState.session.player.groupName)
                    .append("#帮派建立成功！").toString());
        } catch (Exception e) {
            e.printStackTrace();
            this.state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Load the child messages, then run them until they are done
     */
    private void loadChildren() {
        ByteArrayInputStream bais;
        DataInputStream dis;
        Exception e;
        // Uses the same two-stage pattern as loadGuildRecord, but the payload holds only child
        // messages.
        if (loadStage == LOAD_STEP_INITIAL) {
            loadStage++;
            bais = new ByteArrayInputStream(this.payload);
            dis = new DataInputStream(bais);
            try {
                this.children = readChildren(dis);
            } catch (Exception ex) {
                e = ex;
                e.printStackTrace();
                this.state = STATE_COMPLETE;
            } finally {
                DrawUtil.closeQuietly(bais);
                DrawUtil.closeQuietly((InputStream) dis);
            }
        } else if (advanceChildren()) {
            this.state = STATE_COMPLETE;
        }
    }

    /**
     * Show a speech bubble above a character
     */
    private void showSpeechBubble() {
        this.state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // The speaker is sent as one byte and serves as the key for both the character lookup
            // and the spawn coordinates.
            byte targetCode = dis.readByte();
            dis.readByte();  // reserved byte
            String message = dis.readUTF();

            // A message that is empty or only whitespace shows nothing; the packet is already
            // marked done.
            if (message.trim().length() <= 0) return;

            MovableActor target = MainCanvas.activePursuit.getUnitAt((int) targetCode);
            short[] spawnPos = MainCanvas.activePursuit.slotPosition(targetCode);

            String[] lines = DrawUtil.wrap(message, DrawUtil.font, BUFFER_SIZE);
            // Height is the wrapped line count times the line height, capped at BUFFER_SIZE2. Six
            // lines of 14 pixels give 84, which is capped to 56.
            int effectHeight = Math.min(BUFFER_SIZE2, lines.length * DrawUtil.lineHeight);

            int effectWidth = BUFFER_SIZE;
            // A single line shrinks the box to the text's own width; a 90-pixel line against a 160
            // limit gives 90. Wrapped text keeps the full width.
            if (lines.length == 1) {
                int lineWidth = DrawUtil.font.stringWidth(lines[0]);
                effectWidth = lineWidth < effectWidth ? lineWidth : effectWidth;
            }

            // The bubble is centred on the speaker and pulled back 4 pixels from whichever edge it
            // crosses. With x 20 and width 90, the left edge is -25 and becomes 4. With x 230 on a
            // 240-pixel screen, 185 + 90 passes the edge, so x becomes 240 - 90 - 4 = 146.
            int x = target.x - effectWidth / 2;
            if (x < 0) {
                x = 4;
            } else if (x + effectWidth > MainCanvas.screenWidth) {
                x = MainCanvas.screenWidth - effectWidth - 4;
            }

            // The bubble sits 8 pixels above the speaker's top, which is y minus frame; if that
            // goes above the screen it is placed at y 4.
            int y = target.y - target.frame - effectHeight - 8;
            if (y < 0) {
                y = 4;
            }

            // The sprite gets the wrapped lines, the value 40, the box, and an anchor taken from
            // the spawn coordinates raised by the speaker's frame.
            EffectSprite effect = EffectSprite.ofLabels(
                    lines, 40, x, y, effectWidth, effectHeight,
                    spawnPos[0], spawnPos[1] - target.frame);
            MainCanvas.activePursuit.addOverlay(effect);
        } catch (Exception e) {
            e.printStackTrace();
            this.state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Apply map object update - position and nearby object flags
     */
    private void applyMapObjectUpdate() {
        this.state = STATE_COMPLETE;
        // Fixed layout read by offset: an int id at 0, x at 4, y at 8 and a type byte at 12. Reads
        // here are outside any try block.
        int x = DrawUtil.readInt(this.payload, 4);
        int y = DrawUtil.readInt(this.payload, 8);
        byte direction = this.payload[12];

        // The type byte chooses which registry to search; a type with no match leaves owner null,
        // and the handler stops after having marked itself done.
        this.owner = resolveTarget(DrawUtil.readInt(this.payload, 0), direction);
        if (this.owner == null) return;

        // The facing is computed from the new coordinates before the move, then the state update
        // and the translate follow in that order.
        byte newDirection = MovableActor.directionBetween(x, y);
        this.owner.setDirection(newDirection);
        ((Selector) this.owner).updateState(true);
        this.owner.translate(x, y);

        // Only types 2 and 8, which resolveTarget looks up with findById, get the follower and
        // proximity work below.
        switch (direction) {
            case 2:
            case 8:
                // Update companion-specific state
                if (!((PlayerUnit) this.owner).hasQueuedChildren()) {
                    PlayerUnit c = (PlayerUnit) this.owner;
                    if (c.partner != null) {
                        Pet pet = c.partner;
                        int[] history = c.getLastHistory();
                        if (history != null) {
                            Packet pkt = ofThreeInts(c.code,
                                    history[0], history[1], pet.type);
                            pet.enqueueEvent(pkt);
                        }
                    }
                } else {
                    PlayerUnit c = (PlayerUnit) this.owner;
                    // With queued children, they are relocated only for the companion that is
                    // current.
                    if (c != null && c.isCurrent() && c.hasQueuedChildren()) {
                        c.relocateChildren();
                    }
                }

                // Flag objects within 48 pixels of the player
                Vector objs = GameState.npcs;
                for (int i = 0; i < objs.size(); i++) {
                    Npc obj = (Npc) objs.elementAt(i);
                    if (obj == null) continue;
                    if (obj.type != 1 || !obj.isAnimated() || !obj.isBlocking()) continue;

                    int keepDist = 48;
                    int dx = DrawUtil.distance(
                            obj.x + TileMap.tileW / 2,
                            GameState.session.player.x + TileMap.tileW / 2);
                    if (dx <= keepDist) {
                        int dy = DrawUtil.distance(
                                obj.y + TileMap.tileH / 2,
                                GameState.session.player.y + TileMap.tileH / 2);
                        if (dy <= keepDist && obj.sprite != null) {
                            obj.counter = 1;
                        } else {
                            obj.counter = 0;
                        }
                    } else {
                        obj.counter = 0;
                    }
                }
                break;
        }

        // Every resolved type records the new position in its history, then the renderer is
        // refreshed.
        this.owner.addHistory(x, y);
        GameState.tileMap.updateCamera();
    }

    /**
     * Resolve target character by code and type flag
     */
    private static MovableActor resolveTarget(int code, byte flag) {
        Selector target = null;
        // Type 1 searches NPCs, types 2 and 8 search by id, and type 4 searches players; any other
        // type returns null.
        switch (flag) {
            case 1:
                target = GameState.findNpcById(code);
                break;
            case 2:
            case 8:
                target = GameState.findUnitById(code);
                break;
            case 4:
                target = GameState.findPetUnit(code);
                break;
        }
        return target;
    }

    /**
     * Apply active pet spawn (出战宠物)
     */
    private void applyPetSpawn() {
        // With no active scene, the packet ends without reading its payload.
        if (MainCanvas.activePursuit == null) {
            this.state = STATE_COMPLETE;
            return;
        }
        this.state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // Wire order: a long time value, owner slot, pet slot, pet id, label, model bytes with
            // a one-byte length prefix, the pet's tick interval, then hp, mp, max hp and max mp.
            long serverTime = dis.readLong();
            byte ownerSlot = dis.readByte();
            byte petSlot = dis.readByte();
            int petCode = dis.readInt();
            String petLabel = dis.readUTF();
            byte modelSize = dis.readByte();
            byte[] modelData = new byte[modelSize];
            dis.readFully(modelData);
            short imageId = dis.readShort();
            int hp = dis.readInt();
            int mp = dis.readInt();
            int maxHp = dis.readInt();
            int maxMp = dis.readInt();

            MovableActor owner = MainCanvas.activePursuit.getUnitAt((int) ownerSlot);
            // A pet id of zero or less spawns nothing and leaves the slot untouched.
            if (petCode > 0) {
                Pet2 pet;
                if (owner.code == GameState.session.player.code) {
                    // The player's own pet
                    if (!MainCanvas.activePursuit.networked) {
                        pet = GameState.session.player.findMinion(petCode);
                        GameState.session.player.setMinion(pet);
                    } else {
                        // Build a copy from the message data
                        Pet2 old = GameState.session.player.findMinion(petCode);
                        // In copy mode setMinion still receives the stored pet, while the scene
                        // receives the copy.
                        GameState.session.player.setMinion(old);
                        pet = new Pet2();
                        pet.code = petCode;
                        pet.label = petLabel;
                        pet.dnaData = modelData;
                        pet.tickInterval = imageId;
                        pet.health = hp;
                        pet.energy = mp;
                        pet.maxHealth = maxHp;
                        pet.maxEnergy = maxMp;
                        pet.mainSkill = GameState.session.player.partner.mainSkill;
                        pet.skills = GameState.session.player.partner.skills;
                        pet.teamSlots = GameState.session.player.partner.teamSlots;
                    }
                    pet.busy = false;
                    MainCanvas.activePursuit.companionUnit = pet;
                    MainCanvas.activePursuit.loadShortcuts(MainCanvas.activePursuit.companionUnit);
                } else {
                    // A pet of another character is built only from the payload, with no skills.
                    pet = new Pet2();
                    pet.code = petCode;
                    pet.label = petLabel;
                    pet.dnaData = modelData;
                    pet.tickInterval = imageId;
                    pet.health = hp;
                    pet.energy = mp;
                    pet.maxHealth = maxHp;
                    pet.maxEnergy = maxMp;
                }

                pet.petIndex = petSlot;
                // Stat bonuses always start as ten zeros for a new array; an existing array is
                // zeroed instead.
                if (pet.statBonus == null) {
                    pet.statBonus = new int[10];
                } else {
                    for (int i = 0; i < pet.statBonus.length; i++) {
                        pet.statBonus[i] = 0;
                    }
                }
                // Slots below 10 get direction 0 and are selected; slot 3 faces 0 and is selected,
                // while slot 12 faces 1 and is not selected.
                pet.setDirection(petSlot < 10 ? 0 : 1);
                pet.setModel(SpriteSet.createFromBytesDefault(pet.dnaData, true));

                pet.selected = petSlot < 10;
                pet.setPlayState(0, true);

                // The pet is placed at its slot's spawn point and stored in that same slot index.
                short[] spawnPos = MainCanvas.activePursuit.slotPosition(petSlot);
                pet.x = spawnPos[0];
                pet.y = spawnPos[1];
                pet.clearActive();
                MainCanvas.activePursuit.units[petSlot] = pet;
                // The last tick is offset from the scene clock by the received time, and -1 marks
                // that no next tick is set.
                pet.lastTick = MainCanvas.activePursuit.battleStartTime + serverTime;
                pet.nextTick = -1L;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Load pet replacement - creates child packets for spawn + animation
     */
    private void loadPetReplace() {
        // This check runs on every call, so losing the scene partway through ends the packet
        // without stepping the remaining children.
        if (MainCanvas.activePursuit == null) {
            this.state = STATE_COMPLETE;
            return;
        }
        ByteArrayInputStream bais;
        DataInputStream dis;
        Exception e;
        if (loadStage == LOAD_STEP_INITIAL) {
            loadStage++;
            bais = new ByteArrayInputStream(this.payload);
            dis = new DataInputStream(bais);
            try {
                long serverTime = dis.readLong();
                byte ownerSlot = dis.readByte();
                byte petSlot = dis.readByte();
                int petCode = dis.readInt();
                String petLabel = dis.readUTF();
                byte modelSize = dis.readByte();
                byte[] modelData = new byte[modelSize];
                dis.readFully(modelData);
                short imageId = dis.readShort();
                int hp = dis.readInt();
                int mp = dis.readInt();
                int maxHp = dis.readInt();
                int maxMp = dis.readInt();

                // The decoded fields are repacked into three children kept in this order: the
                // spawn record, a byte message for the owner slot, then a byte-and-long message
                // carrying the same time value.
                Vector msgs = new Vector();
                Packet spawnPkt = createLongRecord(serverTime,
                        ownerSlot, petSlot, petCode, petLabel, modelData,
                        imageId, hp, mp, maxHp, maxMp);
                msgs.addElement(spawnPkt);
                Packet setupPkt = ofBytes(ownerSlot,
                        (byte) 0, (byte) -1);
                msgs.addElement(setupPkt);
                Packet followPkt = ofByteAndLong(ownerSlot, serverTime);
                msgs.addElement(followPkt);

                this.children = new Packet[msgs.size()];
                for (int i = 0; i < msgs.size(); i++) {
                    this.children[i] = (Packet) msgs.elementAt(i);
                }

                // The text is shown when the payload is parsed, before any child has run, and only
                // if the active pet's index equals the owner slot.
                if (MainCanvas.activePursuit != null &&
                        MainCanvas.activePursuit.companionUnit != null &&
                        MainCanvas.activePursuit.companionUnit.petIndex == ownerSlot) {
                    MainCanvas.instance.showMessage("出战宠物替换成功！");
                }
            } catch (Exception ex) {
                e = ex;
                e.printStackTrace();
                this.state = STATE_COMPLETE;
            } finally {
                DrawUtil.closeQuietly(bais);
                DrawUtil.closeQuietly((InputStream) dis);
            }
        } else if (advanceChildren()) {
            this.state = STATE_COMPLETE;
        }
    }

    /**
     * Apply pet stats and fatigue update
     */
    private void applyPetTiredness() {
        this.state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int petCode = dis.readInt();
            int hp = dis.readInt();
            int sp = dis.readInt();
            int exp = dis.readInt();
            byte newFatigue = dis.readByte();

            // Only the player's own pets are updated; an unknown id drops the message.
            Pet2 pet = GameState.session.player.findMinion(petCode);
            if (pet == null) return;

            pet.health = hp;
            pet.energy = sp;
            pet.experience = exp;

            // The old fatigue must be compared before it is overwritten. A drop from 5 to 0 shows
            // the text, while a rise from 0 to 3 does not.
            if (newFatigue < pet.fatigue2) {
                MainCanvas.instance.showMessage("宠物疲劳度已消除！");
            }
            pet.fatigue2 = newFatigue;
        } catch (Exception e) {
            e.printStackTrace();
            this.state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Apply equipment value updates for the player or one of the pets
     */
    private void applyAttributeUpdates() {
        this.state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int petCode = dis.readInt();
            // A signed count of short pairs follows; zero or a negative count reads no pairs.
            byte count = dis.readByte();

            Pet owner = null;
            Pet2 pet = null;

            if (petCode > 0) {
                pet = GameState.session.player.findMinion(petCode);
                // A pet id with no matching pet ends the handler before any pairs are read.
                if (pet == null) return;
            }

            for (int i = 0; i < count; i++) {
                short slot = dis.readShort();
                short value = dis.readShort();

                Equipment eq;
                // Each pair is a slot and a value. The player's item comes from getEquipment and
                // a pet's from getSkillBySlot; a missing item is skipped, but its pair has still
                // been read.
                if (petCode <= 0) {
                    eq = GameState.session.player.getEquipment(slot);
                    owner = GameState.session.player;
                } else {
                    eq = pet.getSkillBySlot(slot);
                    owner = pet;
                }

                if (eq != null) {
                    eq.durability = value;
                }
            }

            // owner is set only inside the loop, so stats are refreshed once after all pairs, and
            // not at all when the count is zero or less.
            if (owner != null) {
                ItemSlot.refreshStats(owner);
            }

            MainCanvas.refreshWeaponFlags();
            MainCanvas.refreshEquipFlags();
        } catch (Exception e) {
            e.printStackTrace();
            this.state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    // ==================== Child Packet Processing ====================

    private void parseChildren()
    {
        // First call only: reads a signed child count byte followed by that many packets; a count
        // of zero or below leaves children null, and a signed byte caps the count at 127.
        if (loadStage == LOAD_STEP_INITIAL)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                byte childCount;

                if ((childCount = stream.readByte()) > 0)
                {
                    children = new Packet[childCount];

                    for (int i = 0; i < childCount; i++)
                    {
                        children[i] = read(stream);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A partial read leaves whatever children were read so far, but state 1 stops the
                // packet from being driven further.
                state = STATE_COMPLETE;
            }
            finally
            {
                // Both streams are closed in finally so they are released on success, failure and
                // the early return alike.
                DrawUtil.closeQuietly(byteStream);
                DrawUtil.closeQuietly((InputStream)stream);
            }

            return;
        }

        // Later calls step the children; the notice appears only once all of them report done.
        if (advanceChildren())
        {
            GameState.addSystemText("装备修理完成！");
            state = STATE_COMPLETE;
        }
    }

    // ==================== Capture Pet Result ====================

    private void onCapturePetResult()
    {
        // Without an active pursuit there are no units to update, so the packet finishes at once
        // without decoding.
        if (MainCanvas.activePursuit == null)
        {
            state = STATE_COMPLETE;
            return;
        }

        if (loadStage == LOAD_STEP_INITIAL)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                // Payload layout: an 8-byte time, the acting unit slot, the captured pet slot,
                // then a result byte where 0 means failure and 1 means success; any other value
                // shows no notice.
                long time = stream.readLong();
                byte unitSlot = stream.readByte();
                byte petSlot = stream.readByte();
                byte result = stream.readByte();
                Vector items = new Vector();
                // Child order matters because the children are advanced in array order: two byte
                // actions on the acting unit, then the timed entry; an energy change is added last
                // if that unit exists.
                items.addElement(ofBytes(unitSlot, (byte)5, (byte)0));
                items.addElement(ofBytes(unitSlot, (byte)0, (byte)-1));
                items.addElement(ofByteAndLong(unitSlot, time));

                if (result == 0)
                {
                    GameState.addSystemText("抓捕宠物失败！");
                }
                else if (result == 1)
                {
                    GameState.addSystemText("抓捕宠物成功！");
                    // On success the captured pet is removed from both the displayed units and
                    // the battle copies, each bounds-checked separately because the two arrays may
                    // differ in length.
                    if (petSlot >= 0 && petSlot < MainCanvas.activePursuit.units.length)
                    {
                        MainCanvas.activePursuit.units[petSlot] = null;
                    }

                    if (petSlot >= 0 && petSlot < MainCanvas.activePursuit.unitCopies.length)
                    {
                        MainCanvas.activePursuit.unitCopies[petSlot] = null;
                    }
                }

                Pet pet;
                if ((pet = BattleScreen.getUnit(MainCanvas.activePursuit.units, unitSlot)) != null)
                {
                    // Energy cost is a twentieth of the unit's max energy, negated; the unary
                    // minus applies before the division, so a maxEnergy of 205 gives -205 / 20 =
                    // -10, truncated toward zero.
                    items.addElement(buildWithCount(unitSlot, (byte)2, -pet.maxEnergy / 20, (byte)0));
                }

                // Copies the Vector into the children array in insertion order so advanceChildren
                // processes them in the sequence built above.
                children = new Packet[items.size()];

                for (int i = 0; i < items.size(); i++)
                {
                    children[i] = (Packet)items.elementAt(i);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (advanceChildren())
        {
            state = STATE_COMPLETE;
        }
    }

    // ==================== Strengthen Result ====================

    private void onStrengthenResult()
    {
        // First call decodes a result byte (1 means success), the pet id and its new level, then
        // the nested children that follow in the same payload.
        if (loadStage == LOAD_STEP_INITIAL)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                byte result = stream.readByte();
                int petId = stream.readInt();
                byte level = stream.readByte();
                Pet2 pet;

                // If the player no longer owns that pet the packet ends at once; finally still
                // closes the streams despite the return inside try.
                if ((pet = GameState.session.player.findMinion(petId)) == null)
                {
                    state = STATE_COMPLETE;
                    return;
                }

                // The level is stored and the pet's slot refreshed before the notice, so the UI
                // already shows the new value when the message appears.
                pet.enhanceLevel = level;
                ItemSlot.refreshStats(pet);

                if (result == 1)
                {
                    GameState.addSystemText("宠物强化成功！");
                }
                else
                {
                    GameState.addSystemText("宠物强化失败！");
                }

                children = readChildren(stream);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                state = STATE_COMPLETE;
            }
            finally
            {
                DrawUtil.closeQuietly(byteStream);
                DrawUtil.closeQuietly((InputStream)stream);
            }

            return;
        }

        // After all children finish, the main view is refreshed once rather than after each child.
        if (advanceChildren())
        {
            MainCanvas.instance.getMaxWidth();
            state = STATE_COMPLETE;
        }
    }

    // ==================== Stat Read / Apply ====================

    private void readStats()
    {
        // Reads and discards a fixed 16-byte record (int, int, short, int, short); its only effect
        // is printing a stack trace if the payload is shorter than that.
        state = STATE_COMPLETE;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            stream.readInt();
            stream.readInt();
            stream.readShort();
            stream.readInt();
            stream.readShort();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            state = STATE_COMPLETE;
        }
        finally
        {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream)stream);
        }
    }

    /**
     * Overwrites one owned pet's current stats and then its base stats, eleven shorts in this
     * exact order, then refreshes its slot; an unknown pet id ends the packet with nothing
     * changed.
     */
    private void applyItemStats()
    {
        state = STATE_COMPLETE;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            int petId = stream.readInt();
            Pet2 pet;

            if ((pet = GameState.session.player.findMinion(petId)) == null)
            {
                return;
            }

            pet.health = stream.readShort();
            pet.maxHealth = stream.readShort();
            pet.vitalityBase = stream.readShort();
            pet.strengthBase = stream.readShort();
            pet.intellectBase = stream.readShort();
            pet.agilityBase = stream.readShort();
            pet.baseHealth = stream.readShort();
            pet.baseAttack = stream.readShort();
            pet.baseDefense = stream.readShort();
            pet.baseSpeed = stream.readShort();
            pet.baseMagic = stream.readShort();
            ItemSlot.refreshStats(pet);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            state = STATE_COMPLETE;
        }
        finally
        {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream)stream);
        }
    }

    /**
     * Decodes a full Pet2 into attachment and, if the player holds a minion with the same id,
     * gives it the shortcut slots of the pet in that inventory slot's Item2.
     */
    private void loadItem()
    {
        state = STATE_COMPLETE;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            Pet2 pet = Pet2.readFrom(stream);
            attachment = pet;
            short slot2;

            // getMinionIndex returns -1 when the pet is not in the player's inventory, and the
            // skill copy is skipped in that case.
            if ((slot2 = GameState.session.player.getMinionIndex(pet.code)) != -1)
            {
                pet.teamSlots = ((Item2)GameState.session.player.getItemData(slot2)).pet.teamSlots;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            state = STATE_COMPLETE;
        }
        finally
        {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream)stream);
        }
    }

    // ==================== Currency Update ====================

    private void updateTableIds()
    {
        // Payload holds four consecutive ints at byte offsets 0, 4, 8 and 12: gold, silver, copper
        // and guild contribution, so it must be at least 16 bytes long.
        state = STATE_COMPLETE;
        GameState.session.player.setCoinGold(DrawUtil.readInt(payload, 0));
        GameState.session.player.setCoinSilver(DrawUtil.readInt(payload, 4));
        GameState.session.player.setCoinCopper(DrawUtil.readInt(payload, 8));
        GameState.session.player.setContribution(DrawUtil.readInt(payload, 12));
    }

    // ==================== Apply Order Records ====================

    private void applyOrderRecords()
    {
        state = STATE_COMPLETE;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            DataInputStream d = stream;
            // Header: order type, page start, page total, one skipped byte, then the number of
            // order entries that follow.
            byte orderType = d.readByte();
            short pageStart = d.readShort();
            int pageTotal = d.readInt();
            d.readByte();
            byte count = d.readByte();

            // A page with no orders means the search matched nothing; the player gets a message and
            // no page is opened. The page start is 0-based, as MarketOrderPage keeps it.
            if (count == 0)
            {
                MainCanvas.instance.showMessage("没有找到相关的订单。");
                return;
            }

            Container screen;
            MarketOrderPage page;

            // Reuses the open screen with id 116 only when it shows the same order type, clearing
            // its old entries; otherwise a fresh page is created for this type.
            if ((screen = MainCanvas.instance.setFrame(116)) != null && ((MarketOrderPage)screen).orderType == orderType)
            {
                page = (MarketOrderPage)screen;
                page.clearItems();
            }
            else
            {
                page = new MarketOrderPage(orderType);
            }

            for (int i = 0; i < count; i++)
            {
                InventoryItem item;
                (item = new InventoryItem()).itemId = d.readInt();
                item.grade = d.readByte();
                item.offsetX = d.readShort();
                item.count = (short) d.readInt();
                item.offsetY = d.readInt();
                item.slot = d.readInt();
                item.template = new Item3();
                item.template.name = d.readUTF();
                item.template.tier = (byte) d.readShort();
                item.template.kind = d.readByte();
                item.template.rank = d.readByte();
                item.amount = d.readInt();
                item.label = d.readUTF();
                page.addOrder(item);
            }

            page.pageStart = pageStart;
            page.totalCount = pageTotal;
            // pageCount records how many entries this reply carried, not how many were added, so
            // it matches count even if addOrder filters any.
            page.pageLength = count;

            // show is called only when the page is not already visible, so a reused page is
            // refreshed in place instead of being opened twice.
            if (!page.isShown())
            {
                page.closeAndUnstack();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream)stream);
        }
    }

    // ==================== Supply Result ====================

    private void onSupplyResult()
    {
        if (loadStage == LOAD_STEP_INITIAL)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                // Skips an int and a short before the child count; those fields are not used by
                // this handler.
                stream.readInt();
                stream.readShort();
                byte childCount;

                if ((childCount = stream.readByte()) > 0)
                {
                    children = new Packet[childCount];

                    for (int i = 0; i < childCount; i++)
                    {
                        children[i] = read(stream);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                state = STATE_COMPLETE;
            }
            finally
            {
                DrawUtil.closeQuietly(byteStream);
                DrawUtil.closeQuietly((InputStream)stream);
            }

            return;
        }

        if (advanceChildren())
        {
            MainCanvas.instance.getMaxWidth();
            GameState.addSystemText("供货成功！");
            state = STATE_COMPLETE;
        }
    }

    // ==================== Purchase Result ====================

    private void onPurchaseResult()
    {
        if (loadStage == LOAD_STEP_INITIAL)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                int itemTemplateId = stream.readInt();
                // The purchased item's template id is kept boxed in attachment so it can be read
                // after the packet completes.
                attachment = new Integer(itemTemplateId);
                byte childCount;

                if ((childCount = stream.readByte()) > 0)
                {
                    children = new Packet[childCount];

                    for (int i = 0; i < childCount; i++)
                    {
                        children[i] = read(stream);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                state = STATE_COMPLETE;
            }
            finally
            {
                DrawUtil.closeQuietly(byteStream);
                DrawUtil.closeQuietly((InputStream)stream);
            }

            return;
        }

        if (advanceChildren())
        {
            GameState.addSystemText("购买成功！");
            state = STATE_COMPLETE;
        }
    }

    // ==================== Int Result Packets ====================

    private void readIntResult()
    {
        state = STATE_COMPLETE;
        // Boxes the int at offset 0 into attachment; the payload must hold at least 4 bytes.
        int id = DrawUtil.readInt(payload, 0);
        attachment = new Integer(id);
    }

    /**
     * Sets the three coin balances from offsets 0, 4 and 8 (tokens are left unchanged) and
     * confirms the purchase order.
     */
    private void onOrderResult()
    {
        state = STATE_COMPLETE;
        GameState.session.player.setCoinGold(DrawUtil.readInt(payload, 0));
        GameState.session.player.setCoinSilver(DrawUtil.readInt(payload, 4));
        GameState.session.player.setCoinCopper(DrawUtil.readInt(payload, 8));
        GameState.addSystemText("下单收购物品成功！");
    }

    // ==================== Consign Result ====================

    private void onConsignResult()
    {
        if (loadStage == LOAD_STEP_INITIAL)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                // Coin balances come first in the payload, ahead of the child count, so they are
                // applied even if reading the children later fails.
                GameState.session.player.setCoinGold(stream.readInt());
                GameState.session.player.setCoinSilver(stream.readInt());
                GameState.session.player.setCoinCopper(stream.readInt());
                byte childCount;

                if ((childCount = stream.readByte()) > 0)
                {
                    children = new Packet[childCount];

                    for (int i = 0; i < childCount; i++)
                    {
                        children[i] = read(stream);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                state = STATE_COMPLETE;
            }
            finally
            {
                DrawUtil.closeQuietly(byteStream);
                DrawUtil.closeQuietly((InputStream)stream);
            }

            return;
        }

        if (advanceChildren())
        {
            GameState.addSystemText("寄卖物品成功！");
            state = STATE_COMPLETE;
        }
    }

    // ==================== System Message ====================

    private void onSystemMessage()
    {
        state = STATE_COMPLETE;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            // A kind byte selects the action and the UTF text is its argument; kinds other than 1
            // to 4 are read and then ignored.
            byte kind = stream.readByte();
            String text = stream.readUTF();

            if (kind == 1)
            {
                // Kind 1 turns on Player.debugMode and shows its chat button before showing the
                // text.
                Player.debugMode = true;
                TileMap.updateChatIcon();
                GameState.addSystemText(text);
            }
            else if (kind == 2)
            {
                GameState.session.player.pendingMail = true;
            }
            else if (kind == 3)
            {
                // Kind 3 messages are suppressed while GameState.silent is set.
                if (!GameState.silent)
                {
                    MainCanvas.instance.showMessage(text);
                }
            }
            else if (kind == 4)
            {
                // Kind 4 turns sound on only for the exact, case-sensitive text "true"; any other
                // text turns it off.
                if (text.equals("true"))
                {
                    GameState.soundEnabled = true;
                }
                else
                {
                    GameState.soundEnabled = false;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            state = STATE_COMPLETE;
        }
        finally
        {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream)stream);
        }
    }

    // ==================== Int Value ====================

    private void readIntValue()
    {
        state = STATE_COMPLETE;
        // Same decoding as readIntResult: the first 4 payload bytes become a boxed Integer in
        // attachment.
        int id = DrawUtil.readInt(payload, 0);
        attachment = new Integer(id);
    }

    // ==================== Attachment Fetched ====================

    private void onAttachmentFetched()
    {
        if (loadStage == LOAD_STEP_INITIAL)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                // Applies the three coin balances, then builds a GameRecord keyed by the mail id
                // from a list of attachment entries that each hold an int and a byte.
                GameState.session.player.setCoinGold(stream.readInt());
                GameState.session.player.setCoinSilver(stream.readInt());
                GameState.session.player.setCoinCopper(stream.readInt());
                int mailId = stream.readInt();
                GameRecord record;
                (record = new GameRecord()).id = mailId;
                byte attachmentCount;

                if ((attachmentCount = stream.readByte()) > 0)
                {
                    for (int i = 0; i < attachmentCount; i++)
                    {
                        stream.readInt();

                        record.slots[0] = (short)stream.readByte();
                    }
                }

                attachment = record;
                children = readChildren(stream);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                state = STATE_COMPLETE;
            }
            finally
            {
                DrawUtil.closeQuietly(byteStream);
                DrawUtil.closeQuietly((InputStream)stream);
            }

            return;
        }

        // loadStage keeps counting on every later call; being nonzero is what keeps decoding from
        // running again.
        loadStage++;

        if (advanceChildren())
        {
            GameState.addSystemText("[系统]成功获取附件！");
            state = STATE_COMPLETE;
        }
    }

    // ==================== Mail Sent ====================

    private void onMailSent()
    {
        if (loadStage == LOAD_STEP_INITIAL)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                // Same coin-then-children layout as the consign reply, but a read failure here
                // ends the packet without printing a trace.
                GameState.session.player.setCoinGold(stream.readInt());
                GameState.session.player.setCoinSilver(stream.readInt());
                GameState.session.player.setCoinCopper(stream.readInt());
                children = readChildren(stream);
            }
            catch (Exception e)
            {
                state = STATE_COMPLETE;
            }
            finally
            {
                DrawUtil.closeQuietly(byteStream);
                DrawUtil.closeQuietly((InputStream)stream);
            }

            return;
        }

        if (advanceChildren())
        {
            GameState.addSystemText("[系统]发送邮件成功！");
            state = STATE_COMPLETE;
        }
    }

    // ==================== Mail Attachment ====================

    private void onMailAttachment()
    {
        // Reads one complete mail record and opens a MailView for it; a null record leaves
        // attachment null and opens nothing.
        state = STATE_COMPLETE;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            GameRecord record;

            if ((record = GameRecord.readFull(stream)) != null)
            {
                MailView view;
                (view = new MailView(record)).closeAndUnstack();

                // The guide dialog appears only when the player's mail guide flag is set and the
                // mail has a first attachment.
                if (GameState.session.player.mailHintShown && record.requirements != null
                        && record.requirements[0] != null)
                {
                    UiComponent first = view.attachmentSlots[0];
                    String text = "这个是对方寄过来的附件，按菜单键吧。";
                    // Points the dialog at the bottom-center of the first attachment slot; for
                    // posX 40 and width 24, x is 40 + 12 = 52.
                    int x = first.posX + first.getWidth() / 2;
                    int y = first.posY + first.getHeight();
                    Container dialog;
                    (dialog = new ConfirmDialog(217, text, (MainCanvas.screenWidth - ConfirmDialog.dialogWidth) / 2,
                                MainCanvas.screenHeight / 2, x, y)).setListener(view);
                    dialog.closeAndUnstack();
                }

                attachment = record;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream)stream);
        }
    }

    // ==================== Item List ====================

    private void readItemList()
    {
        state = STATE_COMPLETE;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            // Header: mail kind, a total, the page total and the number of records; the screen is
            // built before the records are read.
            byte kind = stream.readByte();
            short attribute = stream.readShort();
            short total = stream.readShort();
            byte count = stream.readByte();
            MailScreen screen;
            (screen = new MailScreen(kind)).total = attribute;
            screen.pageOffset = total;
            screen.pageCount = count;

            for (int i = 0; i < count; i++)
            {
                GameRecord record;

                // Records that readSimple returns as null are skipped, so the screen can end up
                // holding fewer mails than count.
                if ((record = GameRecord.readSimple(stream)) != null)
                {
                    screen.addMail(record);
                }
            }

            attachment = screen;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream)stream);
        }
    }

    // ==================== Item Use ====================

    private void onItemUse()
    {
        if (MainCanvas.activePursuit == null)
        {
            state = STATE_COMPLETE;
            return;
        }

        if (loadStage == LOAD_STEP_INITIAL)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                // Payload: time, acting unit slot, target slot, one skipped byte, then a count of
                // nested packets.
                long time = stream.readLong();
                byte unitSlot = stream.readByte();
                byte itemSlot = stream.readByte();
                stream.readByte();
                byte length = stream.readByte();
                Packet[] list = null;

                if (length > 0)
                {
                    list = new Packet[length];

                    for (int i = 0; i < length; i++)
                    {
                        list[i] = read(stream);
                    }
                }

                // The nested packets are kept in attachment, not in children, and are handed to
                // finishAll only after the children built below have all finished.
                attachment = list;
                Vector items = new Vector();

                // Chooses action 3 for an odd slot below 10 or an even slot of 10 or more, and
                // action 5 otherwise: slot 3 or 12 gives 3, slot 4 or 11 gives 5.
                if ((unitSlot >= 10 && unitSlot % 2 == 0) || (unitSlot < 10 && unitSlot % 2 == 1))
                {
                    items.addElement(ofBytes(unitSlot, (byte)3, (byte)0));
                }
                else
                {
                    items.addElement(ofBytes(unitSlot, (byte)5, (byte)0));
                }

                Pet pet;

                // The target is reworked only if the slot is in range, occupied and active; types
                // 2 and 4 rebuild their model from dnaData, and any other type has its status
                // shown.
                if (itemSlot >= 0 && itemSlot < MainCanvas.activePursuit.unitCopies.length
                        && (pet = MainCanvas.activePursuit.unitCopies[itemSlot]) != null && pet.isActive())
                {
                    switch (pet.type)
                    {
                        case 2:
                            pet.setModel(SpriteSet.createFromBytes(pet.dnaData, true));
                            break;
                        case 4:
                            pet.setModel(SpriteSet.createFromBytesDefault(pet.dnaData, true));
                            break;
                        default:
                            BattleScreen.loadUnitResources(pet);
                    }

                    // An extra action on the target is queued only in this case, between the
                    // acting unit's first action and its closing entries.
                    items.addElement(ofBytes(itemSlot, (byte)0, (byte)0));
                }

                items.addElement(ofBytes(unitSlot, (byte)0, (byte)-1));
                items.addElement(ofByteAndLong(unitSlot, time));
                children = new Packet[items.size()];

                for (int i = 0; i < items.size(); i++)
                {
                    children[i] = (Packet)items.elementAt(i);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return;
        }

        if (advanceChildren())
        {
            // attachment still holds the nested packet array from the first stage, since nothing
            // in this handler replaces it in between.
            finishAll((Packet[])attachment);
            state = STATE_COMPLETE;
        }
    }

    // ==================== Pet Update ====================

    private void applyPetUpdate()
    {
        state = STATE_COMPLETE;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            // Fixed layout of twelve fields; all are read before the pursuit check so the stream
            // position is correct even though the result may be discarded.
            byte unitSlot = stream.readByte();
            byte stat1 = stream.readByte();
            byte stat2 = stream.readByte();
            short hp = stream.readShort();
            short maxHp = stream.readShort();
            short ap = stream.readShort();
            byte kind = stream.readByte();
            int maxEnergy = stream.readInt();
            int energy = stream.readInt();
            short tick = stream.readShort();

            if (MainCanvas.activePursuit == null)
            {
                return;
            }

            Pet pet;

            if ((pet = MainCanvas.activePursuit.getUnitAt((int)unitSlot)) == null)
            {
                return;
            }

            // The incoming limits replace the unit's maxima, and current values are clamped down
            // to them: a health of 150 against a new maximum of 120 becomes 120.
            pet.maxHealth = maxEnergy;
            pet.health = pet.health > pet.maxHealth ? pet.maxHealth : pet.health;
            pet.maxEnergy = energy;
            pet.energy = pet.energy > pet.maxEnergy ? pet.maxEnergy : pet.energy;
            pet.tickInterval = tick;
            SkillEffect effect;
            (effect = new SkillEffect(stat1, ap)).duration = hp * 1000;
            effect.maxUses = maxHp;
            effect.interval = kind;

            // stat2 picks the operation: 0 adds or replaces the buff, 1 removes it; other values
            // change only the unit's limits and tick interval.
            if (stat2 == 0)
            {
                pet.setBuff(effect);
            }
            else if (stat2 == 1)
            {
                byte key = stat1;
                Pet owner = pet;

                if (pet.buffs != null)
                {
                    // Buffs are keyed by a boxed Byte, so removal must use the same Byte form of
                    // stat1 to match the stored key.
                    owner.buffs.remove(new Byte(key));
                }
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream)stream);
        }
    }

    // ==================== Create ====================

    public static Packet create(byte b1, byte b2, long l, Skill skill, Packet[] cs1)
    {
        // Passes the skill's name, range type, sub types and damage range to buildExtended in that
        // order; skill must not be null.
        return buildExtended(b1, b2, skill.name, skill.rangeType, skill.subTypeW, skill.subTypeX, skill.subTypeY, skill.minDamage, skill.maxDamage, l, cs1);
    }

    // ==================== Build Packet ====================

    public static Packet buildPacket(long time, byte unitSlot, byte actionIdx, int targetId, String actionData, byte[] choices, short skillType, int param1, int param2, int param3, int param4)
    {
        // Payload is time, unit slot, action index, target id, UTF action data, a length-prefixed
        // choices array, skill type and four int params; for action data "ab" and 3 choices that
        // is 40 bytes.
        Packet packet = new Packet((short)117);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteStream);

        try
        {
            stream.writeLong(time);
            stream.writeByte((int)unitSlot);
            stream.writeByte((int)actionIdx);
            stream.writeInt(targetId);
            stream.writeUTF(actionData);
            // The length is written as one byte, so a choices array longer than 255 entries would
            // not be read back correctly.
            stream.writeByte(choices.length);
            stream.write(choices);
            stream.writeShort((int)skillType);
            stream.writeInt(param1);
            stream.writeInt(param2);
            stream.writeInt(param3);
            stream.writeInt(param4);
            // Only the unit slot is copied into slot and targetId; the targetId argument is sent
            // inside the payload.
            packet.slot = (int)unitSlot;
            packet.targetId = (int)unitSlot;
            packet.payload = byteStream.toByteArray();
            return packet;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // An IOException, such as writeUTF rejecting action data longer than 65535 encoded
            // bytes, makes this method return null, so callers must check for it.
            return null;
        }
        finally
        {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly(stream);
        }
    }

    /**
     * Layout: 8-byte time, target byte, slot byte, four flag bytes, two shorts, the text as
     * writeUTF (2-byte length then modified UTF-8), then an item count byte and each item's
     * serializeWithId bytes. writeUTF throws on null text, and on text longer than 65535 encoded
     * bytes it throws an IOException that makes this return null.
     */
    private static Packet buildExtended(byte targetId, byte slot, String text,
            byte flagA, byte flagB, byte flagC, byte flagD,
            short valueA, short valueB, long time, Packet[] items) {
      Packet packet = new Packet((short)33);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      try {
         out.writeLong(time);
         out.writeByte(targetId);
         out.writeByte(slot);
         out.writeByte(flagA);
         out.writeByte(flagB);
         out.writeByte(flagC);
         out.writeByte(flagD);
         out.writeShort(valueA);
         out.writeShort(valueB);
         out.writeUTF(text);
         // A null array is encoded like an empty one, a count of 0 with no item bytes after it.
         if (items == null) {
            out.writeByte(0);
         } else {
            out.writeByte(items.length);
            for (int i = 0; i < items.length; i++) {
               out.write(items[i].serializeWithId());
            }
         }

         // The target and slot are also kept on the packet itself, not just in the payload, so
         // callers can read them without decoding.
         packet.slot = slot;
         packet.targetId = targetId;
         packet.payload = buffer.toByteArray();
         return packet;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         // Runs after the return value is computed; the payload was already copied by toByteArray,
         // so closing both streams here loses nothing.
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Same head as buildExtended but shorter: 8-byte time, target, slot, then a constant -1 byte
    * (0xFF), then the item count and items; 11 bytes for a null item list.
    */
   public static Packet buildWithItems(byte targetId, byte slot, byte flagA, long time, Packet[] items) {
      Packet packet = new Packet((short)34);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      try {
         out.writeLong(time);
         out.writeByte(targetId);
         out.writeByte(slot);
         out.writeByte(-1);
         if (items == null) {
            out.writeByte(0);
         } else {
            out.writeByte(items.length);
            for (int i = 0; i < items.length; i++) {
               out.write(items[i].serializeWithId());
            }
         }

         packet.targetId = targetId;
         packet.slot = slot;
         packet.payload = buffer.toByteArray();
         return packet;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Seven bytes in all: two flag bytes, the count as a 4-byte big-endian int, then the last flag,
    * e.g. count 1000 puts 00 00 03 E8 in bytes 2 to 5.
    */
   public static Packet buildWithCount(byte flagA, byte flagB, int count, byte flagC) {
      Packet packet = new Packet((short)35);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      try {
         out.writeByte(flagA);
         out.writeByte(flagB);
         out.writeInt(count);
         out.writeByte(flagC);
         packet.payload = buffer.toByteArray();
         return packet;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Reads an int starting at byte 1 and shows it as a number on the battle slot in byte 0; the
    * handled state is set before the null check, so it is marked even when no pursuit is active.
    */
   private void notifyLocal() {
      this.state = STATE_COMPLETE;
      if (MainCanvas.activePursuit == null) {
         return;
      }
      int val = DrawUtil.readInt(this.payload, 1);
      MainCanvas.activePursuit.showDamageNumber(val, this.payload[0], 0);
   }

   /**
    * Duration goes from milliseconds to whole seconds with truncation, e.g. 2500 becomes 2; the
    * short cast wraps values above 32767 seconds, and interval is cut to one byte.
    */
   public static Packet fromRecord(Pet pet, SkillEffect effect, byte flag) {
      return buildLayout(
         pet.petIndex,
         effect.type,
         flag,
         (short)(effect.duration / 1000),
         (short)effect.maxUses,
         effect.value,
         (byte)effect.interval,
         pet.maxHealth,
         pet.maxEnergy,
         pet.tickInterval
      );
   }

    /**
     * Twenty bytes in all: three flag bytes, three shorts, one byte, two 4-byte ints, one short; a
     * reader must take them in this order.
     */
    private static Packet buildLayout(byte flagA, byte flagB, byte flagC,
            short valueA, short valueB, short valueC, byte flagD, int countA,
            int countB, short valueD) {
      Packet packet = new Packet((short)47);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeByte(flagA);
         out.writeByte(flagB);
         out.writeByte(flagC);
         out.writeShort(valueA);
         out.writeShort(valueB);
         out.writeShort(valueC);
         out.writeByte(flagD);
         out.writeInt(countA);
         out.writeInt(countB);
         out.writeShort(valueD);
         packet.payload = buffer.toByteArray();
         return packet;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Adds or removes one buff on the player or a pet. Layout is 14 bytes: int unit id, byte kind,
    * byte action, int seconds, short max uses, short type code.
    */
   private void applyItemChange() {
      this.state = STATE_COMPLETE;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         int petId = in.readInt();
         byte kind = in.readByte();
         byte action = in.readByte();
         int amount = in.readInt();
         short maxUses = in.readShort();
         short typeCode = in.readShort();
         SkillEffect effect = new SkillEffect(kind, typeCode);
         // The payload carries whole seconds and the effect keeps milliseconds, e.g. 30 becomes
         // 30000.
         effect.duration = amount * 1000;
         effect.maxUses = maxUses;
         // a non-positive id addresses the player, otherwise one of the player's pets
         if (petId <= 0) {
            // Action 0 adds the built effect, 1 removes any buff of this kind; any other value
            // changes nothing but still refreshes.
            if (action == 0) {
               GameState.session.player.addBuffSlot(effect);
            } else if (action == 1) {
               GameState.session.player.clearBuffCache(kind);
            }

            // Refreshes after either action, and the return keeps the pet branch from running for
            // the player.
            GameState.session.player.refreshState();
            return;
         }

         // An id matching no pet is ignored and nothing is refreshed.
         Pet2 pet = GameState.session.player.findMinion(petId);
         if (pet != null) {
            if (action == 0) {
               pet.addBuffSlot(effect);
            } else if (action == 1) {
               pet.clearBuffCache(kind);
            }

            ItemSlot.refreshStats(pet);
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Decodes a shop listing and opens it at once. Layout: short shop id, byte shop kind, byte item
    * count, then per item three price ints, an int count, a skipped short and an item record.
    */
   private void applyFormation() {
      this.state = STATE_COMPLETE;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         short shopId = in.readShort();
         byte shopKind = in.readByte();
         // The count is one byte, so one listing holds at most 127 entries.
         int itemCount = in.readByte();
         ItemSlot[] items = new ItemSlot[itemCount];

         for (int i = 0; i < itemCount; i++) {
            int gold = in.readInt();
            int silver = in.readInt();
            int copper = in.readInt();
            int count = in.readInt();
            // This short is not used, but it must still be read so the item record that follows
            // starts at the right byte.
            in.readShort();
            Item3 item = Item3.readFrom(in);
            // The prices and count were read before the item record and overwrite whatever
            // readFrom set on the item.
            item.gold = gold;
            item.silver = silver;
            item.copper = copper;
            item.count = count;
            items[i] = new ItemSlot(item, (byte)1);
         }

         ShopScreen shop = new ShopScreen(shopKind, shopId, items);
         shop.closeAndUnstack();
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Sets the player's three coin amounts and level, then applies the potential and removes a
    * skill (and its shortcuts) from the player or from one pet.
    */
   private void applyTeamUpdate() {
      this.state = STATE_COMPLETE;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         GameState.session.player.setCoinGold(in.readInt());
         GameState.session.player.setCoinSilver(in.readInt());
         GameState.session.player.setCoinCopper(in.readInt());
         GameState.session.player.setLevel(in.readInt());
         int petId = in.readInt();
         int stage = in.readInt();
         short itemId = in.readShort();
         // Potential and skill go to the player when the id is non-positive; an unknown pet id
         // drops them, though coins and level were already set above.
         if (petId <= 0) {
            GameState.session.player.potential = stage;
            GameState.session.player.removeItem(itemId);
            // Stats are refreshed after the skill is removed so they no longer count it, and the
            // changed shortcuts are saved last after all changes.
            ItemSlot.refreshStats(GameState.session.player);
            GameState.session.player.clearTeamSlot(1, itemId);
            GameState.session.player.fillEmptySlot();
            GameState.saveState();
         } else {
            Pet2 pet = GameState.session.player.findMinion(petId);
            if (pet != null) {
               pet.evolveStage = stage;
               pet.removeItem(itemId);
               ItemSlot.refreshStats(pet);
               pet.clearTeamSlot(1, itemId);
               pet.fillEmptySlot();
               GameState.saveState();
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Reads a short pet id, a slot byte, a count byte and that many lite skill records, then shows
    * them as a skill menu.
    */
   private void applyCommandList() {
      this.state = STATE_COMPLETE;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         short petId = in.readShort();
         byte slotIndex = in.readByte();
         Vector skills = new Vector();
         int itemCount = in.readByte();

         for (int i = 0; i < itemCount; i++) {
            Skill skill = Skill.readSkillLite(in);
            skills.addElement(skill);
         }

         // The selection is stored in SkillScreen's static fields before the menu opens, so the
         // screen can read it while shown; e.g. id 10500 picks menu 5 below, 9999 keeps 3.
         SkillScreen.selectedPetId = petId;
         SkillScreen.selectedSlot = slotIndex;
         // ids from 10000 to 10999 open the alternate skill menu
         int menuType = 3;
         if (petId >= 10000 && petId < 11000) {
            menuType = 5;
         }

         MainCanvas.instance.showSkills((byte)menuType, skills);
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Looks up an NPC, applies coins, level, potential and a rewarded skill (replacing the skill
    * given by id) to the player or a pet, and leaves both decoded skills in attachment.
    */
   private void applyTradeOffer() {
      this.state = STATE_COMPLETE;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         short npcId = in.readShort();
         byte npcKind = in.readByte();
         Npc npc = GameState.findNpcById(npcId);
         // The NPC is tried by id, then by kind; if neither exists the method returns before
         // reading further, so the player stays unchanged and attachment is not set. The NPC is
         // not used after this check.
         if (npc == null) {
            npc = GameState.findNpcByKind(npcKind);
            if (npc == null) {
               return;
            }
         }

         Player player = GameState.session.player;
         player.setCoinGold(in.readInt());
         player.setCoinSilver(in.readInt());
         player.setCoinCopper(in.readInt());
         player.setLevel(in.readInt());
         int petId = in.readInt();
         int stage = in.readInt();
         short itemId = in.readShort();
         // Each skill record has a short in front of it; the value is only tested for being above
         // zero and does not limit how much the skill reader consumes.
         short len = in.readShort();
         Skill reward = null;
         if (len > 0) {
            reward = Skill.readSkill(in);
         }

         len = in.readShort();
         Skill special = null;
         if (len > 0) {
            special = Skill.readSkillLite(in);
         }

         if (petId <= 0) {
            player.potential = stage;
            player.removeItem(itemId);
            player.addSkill(reward);
            ItemSlot.refreshStats(player);
            // Trigger type 3 takes over the replaced skill's shortcut and the shortcuts are saved;
            // type 1 becomes the active skill only if none is set yet (activeSkillId 0).
            if (reward.triggerType == 3) {
               player.setTeamSlot(1, itemId, reward.skillId);
               GameState.saveState();
            } else if (reward.triggerType == 1 && player.activeSkillId == 0) {
               player.activeSkillId = reward.skillId;
            }
         } else {
            Pet2 pet = player.findMinion(petId);
            if (pet != null) {
               pet.evolveStage = stage;
               pet.removeItem(itemId);
               pet.addSkill(reward);
               ItemSlot.refreshStats(pet);
               if (reward.triggerType == 3) {
                  pet.setTeamSlot(1, itemId, reward.skillId);
                  GameState.saveState();
               } else if (reward.triggerType == 1 && pet.activeSkillId == 0) {
                  pet.activeSkillId = reward.skillId;
               }
            }
         }

         // Set whether the skills went to the player, to a pet or to nobody; either element is
         // null when its marker was not above zero.
         this.attachment = new Object[]{reward, special};
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Reads a type byte and an int id, builds display text from an item record (type 1) or a quest
    * record (type 3), caches it and shows it in a one-button dialog.
    */
   private void applyDialog() {
      this.state = STATE_COMPLETE;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         byte type = in.readByte();
         int id = in.readInt();
         RichText text;
         switch (type) {
            case 1:
               Item3 item = Item3.readFrom(in);
               text = item.getDetailPanel();
               break;
            case 3:
               QuestInfo quest = QuestInfo.read(in);
               text = quest.buildBriefing();
               break;
            // Any other type returns before anything is cached or shown.
            default:
               return;
         }

         // The text is cached under the id before the dialog opens, so later lookups by that id
         // find it.
         ChatMessage.cache.put(new Integer(id), text);
         ChoiceDialog dialog = new ChoiceDialog(20, text, new String[]{"\u786e\u5b9a"}, true);
         MainCanvas.instance.openWindow(dialog);
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   private void applyStatChange() {
      this.state = STATE_COMPLETE;
      // payload: int unit id, byte stat kind, int delta
      int petId = DrawUtil.readInt(this.payload, 0);
      byte kind = this.payload[4];
      int delta = DrawUtil.readInt(this.payload, 5);
      // Kinds 1 to 3 change health, energy or a strength limit and show a label with the amount;
      // other kinds change nothing.
      if (petId <= 0) {
         switch (kind) {
            case 1:
               GameState.session.player.addHealth(delta);
               if (delta > 0) {
                  // Zero falls to the else branch, so a delta of 0 shows a minus sign with 0, and
                  // -15 shows a minus with 15.
                  MainCanvas.instance.showMessage(new StringBuffer().append("生命 + ").append(delta).toString());
               } else {
                  MainCanvas.instance.showMessage(new StringBuffer().append("生命 - ").append(0 - delta).toString());
               }
               break;
            case 2:
               GameState.session.player.addEnergy(delta);
               if (delta > 0) {
                  MainCanvas.instance.showMessage(new StringBuffer().append("内力 + ").append(delta).toString());
               } else {
                  MainCanvas.instance.showMessage(new StringBuffer().append("内力 - ").append(0 - delta).toString());
               }
               break;
            case 3:
               GameState.session.player.addStrengthLimit(delta);
               if (delta > 0) {
                  MainCanvas.instance.showMessage(new StringBuffer().append("修为 + ").append(delta).toString());
               } else {
                  MainCanvas.instance.showMessage(new StringBuffer().append("修为 - ").append(0 - delta).toString());
               }
         }
      } else {
         // An unknown pet id returns without a message.
         Pet2 pet = GameState.session.player.findMinion(petId);
         if (pet == null) {
            return;
         }

         switch (kind) {
            case 1:
               pet.addHealth(delta);
               if (delta > 0) {
                  MainCanvas.instance.showMessage(new StringBuffer().append("宠物生命 + ").append(delta).toString());
               } else {
                  MainCanvas.instance.showMessage(new StringBuffer().append("宠物生命 - ").append(0 - delta).toString());
               }
               break;
            case 2:
               pet.addEnergy(delta);
               if (delta > 0) {
                  MainCanvas.instance.showMessage(new StringBuffer().append("宠物内力 + ").append(delta).toString());
               } else {
                  MainCanvas.instance.showMessage(new StringBuffer().append("宠物内力 - ").append(0 - delta).toString());
               }
               break;
            case 3:
               pet.addStrengthLimit(delta);
               if (delta > 0) {
                  MainCanvas.instance.showMessage(new StringBuffer().append("宠物修为 + ").append(delta).toString());
               } else {
                  MainCanvas.instance.showMessage(new StringBuffer().append("宠物修为 - ").append(0 - delta).toString());
               }
         }
      }
   }

   /**
    * Reads eleven shorts, 22 bytes, into the player's point and attribute fields in this fixed
    * order, then refreshes.
    */
   private void applyPlayerStats() {
      this.state = STATE_COMPLETE;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         Player player = GameState.session.player;
         player.attributePoints = in.readShort();
         player.talentPoints = in.readShort();
         player.strengthBase = in.readShort();
         player.intellectBase = in.readShort();
         player.vitalityBase = in.readShort();
         player.agilityBase = in.readShort();
         player.baseHealth = in.readShort();
         player.baseAttack = in.readShort();
         player.baseDefense = in.readShort();
         player.baseSpeed = in.readShort();
         player.baseMagic = in.readShort();
         player.refreshState();
      } catch (Exception e) {
         e.printStackTrace();
         this.resultCode = 127;
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Decodes another character into a new Player that is not added to the session; the caller
    * takes it from attachment.
    */
   private void applyCharacterData() {
      this.state = STATE_COMPLETE;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         Player player = new Player();
         player.code = in.readInt();
         player.label = in.readUTF();
         // The card (dialog 74) shows this string as the map the player is on.
         player.mapName = player.subtitle = in.readUTF();
         // Two bytes and an int are skipped only to keep later fields aligned.
         in.readByte();
         in.readByte();
         in.readInt();
         player.level = player.grade = in.readByte();
         // One length byte, then exactly that many appearance bytes, which readFully requires to
         // be present.
         int dnaLen = in.readByte();
         player.dnaData = new byte[dnaLen];
         in.readFully(player.dnaData);
         player.title = in.readUTF();
         player.groupId = in.readInt();
         player.note = in.readUTF();
         player.rank = in.readByte();
         player.iconType = in.readByte();
         // Kind and subKind are derived from the appearance bytes, so they must come after
         // readFully.
         player.kind = (byte)SpriteSet.getFlagBit(player.dnaData);
         player.subKind = (byte)SpriteSet.getVersionField(player.dnaData);
         byte itemCount = in.readByte();
         if (itemCount > 0) {
            // The 20-slot array is only made when items follow, and each item is stored at its
            // equipment category, so a later item of the same category replaces an earlier one.
            player.slots = new ItemSlot[20];

            for (int i = 0; i < itemCount; i++) {
               in.readShort();
               // Every item record here must decode as Equipment; any failure is caught below and
               // attachment keeps its old value.
               Equipment equip = (Equipment)Item3.readFrom(in);
               ItemSlot slot = new ItemSlot(equip, (byte)1);
               int cat = equip.category;
               player.slots[cat] = slot;
            }
         }

         int skillCount = in.readByte();
         if (skillCount > 0) {
            for (int i = 0; i < skillCount; i++) {
               in.readShort();
               Skill skill = Skill.readSkillLite(in);
               player.addSkill(skill);
            }
         }

         this.attachment = player;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * List type 1 fills the friend list and type 2 the enemy list; both settings and entries go to
    * the matching list.
    */
   private void applyFriendList() {
      this.state = STATE_COMPLETE;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         byte listType = in.readByte();
         byte enabledFlag = in.readByte();
         byte sortOrder = in.readByte();
         int count = in.readByte();
         // An empty count shows a message and returns before the page count and page index are
         // applied.
         if (count <= 0) {
            MainCanvas.instance.showMessage("你的名单中没有人！");
            return;
         }

         if (listType == 1) {
            GameState.session.player.friendList.pageCount = enabledFlag;
            GameState.session.player.friendList.pageIndex = sortOrder;
         } else if (listType == 2) {
            GameState.session.player.enemyList.pageCount = enabledFlag;
            GameState.session.player.enemyList.pageIndex = sortOrder;
         }

         for (int i = 0; i < count; i++) {
            PlayerUnit unit = new PlayerUnit();
            unit.code = in.readInt();
            unit.label = in.readUTF();
            // Friend entries carry appearance, grade, online state and two strings; enemy entries
            // carry only code and name and are marked with online state -1; for any other type the
            // entries are read and dropped.
            if (listType == 1) {
               int dnaLen = in.readByte();
               unit.dnaData = new byte[dnaLen];
               in.readFully(unit.dnaData);
               unit.grade = in.readByte();
               unit.onlineState = in.readByte();
               unit.title = in.readUTF();
               unit.subtitle = in.readUTF();
               GameState.session.player.addToFriendList(unit);
            } else if (listType == 2) {
               unit.onlineState = -1;
               GameState.session.player.addToEnemyList(unit);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         this.resultCode = 127;
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Reads an action byte and one player record; action 1 or 2 posts a system message both to chat
    * history and to the chat display, other actions post nothing.
    */
   private void applyBlacklistEntry() {
      this.state = STATE_COMPLETE;
      ByteArrayInputStream buffer = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(buffer);

      try {
         PlayerUnit unit = new PlayerUnit();
         byte action = in.readByte();
         unit.code = in.readInt();
         unit.label = in.readUTF();
         int dnaLen = in.readByte();
         unit.dnaData = new byte[dnaLen];
         in.readFully(unit.dnaData);
         unit.grade = in.readByte();
         if (action == 1) {
            ChatMessage msg = new ChatMessage((byte)7);
            msg.senderName = "系统";
            // The name sits between #ff0000 and # markers inside the message text.
            msg.text = new StringBuffer().append("成功增加#ff0000").append(unit.label).append("#为好友!").toString();
            GameState.routeChatMessage(msg);
            MainCanvas.instance.showChatText(msg.text);
         } else if (action == 2) {
            ChatMessage msg = new ChatMessage((byte)7);
            msg.senderName = "系统";
            msg.text = new StringBuffer().append("已把#ff0000").append(unit.label).append("#加入黑名单!").toString();
            GameState.routeChatMessage(msg);
            MainCanvas.instance.showChatText(msg.text);
         }
      } catch (Exception e) {
         e.printStackTrace();
         this.resultCode = 127;
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly((InputStream) in);
      }
   }

   /**
    * Changes how a unit already in the scene looks, found by targetId rather than by anything in
    * the payload.
    */
   private void applyEntityUpdate() {
      this.state = STATE_COMPLETE;
      PlayerUnit target = GameState.findUnitById(this.targetId);
      if (target == null) {
         return;
      }

      // Byte 0 is the mode and byte 1 the length of the appearance bytes that follow; a length of
      // 0 leaves data null.
      byte mode = this.payload[0];
      byte dataLength = this.payload[1];
      byte[] data = null;
      if (dataLength > 0) {
         data = new byte[dataLength];
         System.arraycopy(this.payload, 2, data, 0, dataLength);
      }

      // Mode 1 always removes the current partner; a new partner with the given appearance is only
      // made when data was sent, so length 0 just removes it.
      if (mode == 1) {
         target.unlinkPartner();
         if (dataLength != 0) {
            target.partner = new Pet2();
            target.partner.dnaData = data;
            target.transferToPartner();
         }
      } else {
         // Any other mode replaces the unit's own appearance, rebuilds its model and clears its
         // slot and flag.
         target.dnaData = data;
         target.refresh();
         target.play(-1);
         target.clearActive();
         if (GameState.session.player.getCompanionCount() > 0) {
            // Companions with the same code get the same array object, so the party list shows the
            // change too.
            for (int i = 0; i < GameState.session.player.teamMembers.size(); i++) {
               PlayerUnit member = (PlayerUnit)GameState.session.player.teamMembers.elementAt(i);
               if (member.code == this.targetId) {
                  member.dnaData = data;
                  member.refresh();
               }
            }
         }
      }
   }

   /**
    * A one-byte payload holding only the flag.
    */
   public static Packet singleByte(byte flag) {
      Packet packet = new Packet((short)69);
      packet.payload = new byte[]{flag};
      return packet;
   }

   /**
    * Five bytes: the kind, then a 4-byte big-endian int, e.g. kind 2 and value 256 give 02 00 00
    * 01 00.
    */
   public static Packet buildByteInt(byte kind, int value) {
      Packet packet = new Packet((short)25);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeByte(kind);
         out.writeInt(value);
         packet.payload = buffer.toByteArray();
         return packet;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(buffer);
         DrawUtil.closeQuietly(out);
      }
   }

  /**
   * Clears the player's held and walking flags. If no networked battle is on screen, it reads the
   * result, updates the player, minion, items and quests, and shows one summary.
   */
  private void updateBattleStats() {
    this.state = STATE_COMPLETE;
    GameState.session.player.setHeld(false);
    GameState.session.player.setWalking(false);

    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      // While a networked BattleScreen exists, nothing is read: an event packet is queued and this
      // packet is stored as pendingAction. Stage is already 1 and the finally block still closes
      // both streams.
      if(MainCanvas.activePursuit != null && MainCanvas.activePursuit.networked) {
        Packet event = newEmptyPacketNeg114();
        MainCanvas.activePursuit.addEvent(event);
        MainCanvas.activePursuit.pendingAction = this;
        return;
      }

      Player player = GameState.session.player;
      byte npcId = in.readByte();
      BattleScreen.resetBattleNpc(npcId);
      // This short is read and discarded only to keep the following fields aligned.
      in.readShort();
      byte result = in.readByte();
      // Health, energy and coins arrive as absolute values that replace the current ones, while
      // experience arrives as a gain that is added.
      player.health = in.readInt();
      player.energy = in.readInt();
      int expGain = in.readInt();
      player.exp += expGain;
      player.setCoinGold(in.readInt());
      player.setCoinSilver(in.readInt());
      int copper = in.readInt();
      // The delta is taken before the setter overwrites the value. For example, holding 100 copper
      // with 150 sent gives a summary line of 50; a zero or negative delta adds no line.
      int coinCopperDelta = copper - player.getCoinCopper();
      player.setCoinCopper(copper);
      int contribution = in.readInt();
      int contributionDelta = contribution - player.getContribution();
      player.setContribution(contribution);
      int ageGain;
      // The gain is always consumed from the stream but is applied only when positive.
      if((ageGain = in.readInt()) > 0) {
        player.ageDays += ageGain;
      }

      // Stats are recomputed after all values change, before the summary text is built.
      ItemSlot.refreshStats(player);
      RichText text;
      (text = new RichText()).appendMarkup(new StringBuffer().append("战斗").append(BattleScreen.resultText(result)).append("！").toString());
      if(coinCopperDelta > 0) {
        text.appendMarkup(new StringBuffer().append("\n得到铜板:").append(coinCopperDelta).toString());
      }

      text.appendMarkup(new StringBuffer().append("\n得到经验:").append(expGain).toString());
      if(ageGain > 0) {
        text.appendMarkup(new StringBuffer().append("\n得到修为:").append(ageGain).toString());
      }

      if(contributionDelta > 0) {
        text.appendMarkup(new StringBuffer().append("\n得到帮派贡献:").append(contributionDelta).toString());
      }

      // All three minion fields are read even when no minion has this id, which keeps the stream
      // aligned; in that case the gains are dropped.
      int minionId = in.readInt();
      int minionExp = in.readInt();
      int minionAge = in.readInt();
      Pet2 minion;
      if((minion = player.findMinion(minionId)) != null) {
        minion.experience += minionExp;
        text.appendMarkup(new StringBuffer().append("\n宠物得到经验:").append(minionExp).toString());
        if(minionAge > 0) {
          text.appendMarkup(new StringBuffer().append("\n宠物得到修为:").append(minionAge).toString());
          minion.ageDays += minionAge;
        }
      }

      // Bag slots start at 84
      for(short slot = 84; slot < 84 + GameState.petSlotCount; ++slot) {
        Pet unit;
        // Bag units with a battle slot (petIndex 0 or above) get their stats refreshed, and the
        // index is reset to -1 so a later pass skips them.
        if((unit = GameState.session.player.getMinion(slot)) != null && unit.petIndex >= 0) {
          ItemSlot.refreshStats(unit);
          unit.petIndex = -1;
        }
      }

      StringBuffer questText = new StringBuffer();
      // Each entry is a slot short followed by an ItemSlot record. A record with a null result or
      // null item is still consumed but never stored or shown.
      byte itemCount = in.readByte();

      for(int i = 0; i < itemCount; ++i) {
        short itemSlot = in.readShort();
        ItemSlot slotData;
        if((slotData = ItemSlot.read(in)) != null && slotData.item != null) {
          text.appendMarkup("\n得到物品:");
          text.appendMarkup(slotData.item.name);
          // The slot's level value is shown as the quantity received.
          text.appendMarkup(new StringBuffer().append(slotData.level).append("个").toString());
          player.putItem(itemSlot, slotData);
          // For equipment, the Item2's pet rebuilds its team after the item is placed.
          if(slotData.item.isEquip()) {
            Pet2 pet;
            (pet = ((Item2)slotData.item).pet).rebuildTeam();
          }

          String progress;
          // Only bag slots add quest progress text; other slots are stored silently.
          if(Player.isBagSlot(itemSlot) && (progress = GameState.session.player.describeQuestProgress(slotData)) != null && progress.length() > 0) {
            questText.append(progress);
          }
        }
      }

      byte goalCount;
      // Goals arrive as id and amount pairs; a zero or negative count skips the section entirely.
      if((goalCount = in.readByte()) > 0) {
        short[] goalIds = new short[goalCount];
        byte[] amounts = new byte[goalCount];

        for(int i = 0; i < goalCount; ++i) {
          goalIds[i] = in.readShort();
          amounts[i] = in.readByte();
        }

        String progress;
        if((progress = buildProgressText(goalIds, amounts)) != null && progress.length() > 0) {
          questText.append(progress);
        }
      }

      // The quest heading is added only when at least one progress line was produced.
      if(questText.toString().length() > 0) {
        text.appendMarkup(new StringBuffer().append("\n任务:").append(questText.toString()).toString());
      }

      MainCanvas.instance.showItemInfo(text);
    } catch(Exception e) {
      e.printStackTrace();
      this.resultCode = 127;
      return;
    } finally {
      DrawUtil.closeQuietly(byteStream);
      DrawUtil.closeQuietly((InputStream)in);
    }

  }

  /**
   * Adds each amount to every unfinished quest that has the goal id, so one id can advance several
   * quests. Returns null when either array is null or their lengths differ, and an empty string
   * when no line was produced.
   */
  private static String buildProgressText(short[] questIds, byte[] amounts) {
    if(questIds != null && amounts != null && questIds.length == amounts.length) {
      StringBuffer text = new StringBuffer();
      int count = amounts.length;

      for(int i = 0; i < count; ++i) {
        short goalId = questIds[i];

        for(int j = 0; j < GameState.session.player.quests.length; ++j) {
          QuestInfo quest;
          // A non-negative findGoalValueById result is treated as "this quest has the goal";
          // quests with goalsDone set are skipped.
          if((quest = GameState.session.player.quests[j]) != null && !quest.goalsDone && quest.findGoalValueById(goalId) >= 0) {
            quest.addDaysToGoal(goalId, amounts[i]);
            if(quest.isComplete()) {
              // When the whole quest is complete, maxProgress becomes 4 and a single completion
              // line is appended with the quest name.
              quest.maxProgress = 4;
              text.append(new StringBuffer().append("\n#ff0000").append(quest.name).append("#已完成").toString());
            } else {
              byte target = quest.findGoalByteById(goalId);
              int current;
              // Otherwise a goal line appears only once its current value has reached the target.
              // With target 5, a current value of 5 gives "已完成5/5"; a current value of 3 gives
              // nothing.
              if((current = quest.findGoalValueById(goalId)) >= target) {
                text.append(new StringBuffer().append("\n#ff0000").append(quest.findGoalStringById(goalId)).append("#已完成").append(target).append("/").append(current).toString());
              }
            }
          }
        }
      }

      return text.toString();
    } else {
      return null;
    }
  }

  /**
   * Plays one unit action and must be called repeatedly. With no active battle screen it finishes
   * at once without reading the payload.
   */
  private void startBattle() {
    if(MainCanvas.activePursuit == null) {
      this.state = STATE_COMPLETE;
      return;
    }

    if(this.loadStage == LOAD_STEP_INITIAL) {
      ++this.loadStage;
      ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(byteStream);

      try {
        // The timestamp is only forwarded to the final child built by ofByteAndLong.
        long time = in.readLong();
        byte unitId = in.readByte();
        byte target = in.readByte();
        byte targetMode = in.readByte();
        byte moveDirection = in.readByte();
        byte actionType = in.readByte();
        byte actionLevel = in.readByte();
        short castEffectId = in.readShort();
        short hitEffectId = in.readShort();
        String skillName = in.readUTF();
        byte nestedCount = in.readByte();
        Packet[] nested = null;
        // Nested packets are read recursively with read(in) and handed to the compound skill
        // packet.
        if(nestedCount > 0) {
          nested = new Packet[nestedCount];

          for(int i = 0; i < nestedCount; ++i) {
            nested[i] = read(in);
          }
        }

        Pet unit;
        // A missing or dead acting unit ends the packet at state 1 without building any children.
        if((unit = MainCanvas.activePursuit.getUnitAt(unitId)) != null && !unit.isDead()) {
          short startX = (short)unit.x;
          short startY = (short)unit.y;
          byte[] targets = BattleScreen.getTargetSlots(targetMode, target);
          Vector actions = new Vector();
          // A move-in step is added only when moveDirection is nonzero and pet support is on:
          // ofBytes(unitId, 2, -1), then a move to the target's position shifted along x.
          if(moveDirection != 0 && GameState.infoDetail == 1) {
            short[] targetPos = MainCanvas.activePursuit.slotPosition(target);
            actions.addElement(ofBytes(unitId, (byte)2, (byte)-1));
            // The shift is two cells, with its sign flipped by moveDirection 1 and flipped again
            // by facing. With cellWidth 20, moveDirection 1 and direction 1, the shift is (-40) ×
            // (-1) = +40.
            int offset = (MainCanvas.activePursuit.cellWidth << 1) * (moveDirection == 1?-1:1);
            int facing = unit.getDirection() == 1?-1:1;
            actions.addElement(ofShorts(unitId, (short)(targetPos[0] + offset * facing), targetPos[1]));
          }

          Packet skill = ofCompound(unitId, targets, skillName, actionType, actionLevel, castEffectId, hitEffectId, nested);
          SpriteSet hitSprite;
          (hitSprite = new SpriteSet(new StringBuffer().append("a_mag_").append(hitEffectId).toString())).refresh();
          SpriteSet castSprite;
          (castSprite = new SpriteSet(new StringBuffer().append("a_mag_").append(castEffectId).toString())).refresh();
          skill.attachment = new SpriteSet[]{castSprite, hitSprite};
          actions.addElement(skill);
          // This mirrors the move-in step: ofBytes with 4, then a move back to the saved startX
          // and startY.
          if(moveDirection != 0 && GameState.infoDetail == 1) {
            actions.addElement(ofBytes(unitId, (byte)4, (byte)-1));
            actions.addElement(ofShorts(unitId, startX, startY));
          }

          // Every action ends with ofBytes(unitId, 0, -1) followed by the timestamp packet,
          // whether or not the unit moved.
          actions.addElement(ofBytes(unitId, (byte)0, (byte)-1));
          actions.addElement(ofByteAndLong(unitId, time));
          this.children = new Packet[actions.size()];

          for(int i = 0; i < actions.size(); ++i) {
            this.children[i] = (Packet)actions.elementAt(i);
          }

          // targetId stays marked while the children play; the branch below clears the mark once
          // advanceChildren reports completion.
          MainCanvas.activePursuit.setMarked(this.targetId, true);
          return;
        }

        this.state = STATE_COMPLETE;
        return;
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
    }

    // On later calls, the packet finishes only when advanceChildren is true; until then, state stays 0.
    if(this.advanceChildren()) {
      MainCanvas.activePursuit.setMarked(this.targetId, false);
      this.state = STATE_COMPLETE;
    }
  }

  /**
   * Builds and installs a new networked BattleScreen from the combatant list in the payload.
   */
  private void loadMapState() {
    this.state = STATE_COMPLETE;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      // An existing battle screen is prepared and screenState is set to 0 before the new screen
      // replaces it.
      if(MainCanvas.activePursuit != null) {
        MainCanvas.instance.getMaxHeight();
        MainCanvas.activePursuit.prepare();
        MainCanvas.screenState = 0;
      }

      byte mode = in.readByte();
      byte posX = in.readByte();
      byte posY = in.readByte();
      long startTime = in.readLong();
      int battleId = in.readInt();
      byte unitCount = in.readByte();
      // This is a fixed 20-entry table indexed by the slot byte from the stream, so each index
      // must lie in 0..19.
      Pet[] units = new Pet[20];
      long now = System.currentTimeMillis();
      Pet unit = null;

      for(int i = 0; i < unitCount; ++i) {
        byte index = in.readByte();
        byte type = in.readByte();
        switch(type) {
          case 2:
            unit = new Player();
            break;
          case 3:
            unit = new Pet(type);
            break;
          case 4:
            unit = new Pet2();
            break;
          default:
            break;
        }

        units[index] = unit;
        unit.petIndex = index;
        unit.label = in.readUTF();
        // The server sends elapsed time in tens of milliseconds; a value of 25 sets lastTick to
        // 250 ms before now.
        unit.lastTick = now - in.readShort() * 10;
        unit.tickInterval = in.readShort();
        unit.health = in.readInt();
        unit.energy = in.readInt();
        unit.maxHealth = in.readInt();
        unit.maxEnergy = in.readInt();
        byte buffCount;
        // Each buff is an id byte, two shorts that are skipped, and a value short.
        if((buffCount = in.readByte()) > 0) {
          for(int j = 0; j < buffCount; ++j) {
            SkillEffect effect = new SkillEffect(in.readByte(), (short)0);
            in.readShort();
            in.readShort();
            effect.value = in.readShort();
            unit.setBuff(effect);
          }
        }

        // The remaining fields depend on the unit's type.
        switch(unit.type) {
          case 2:
            unit.code = in.readInt();
            unit.dnaData = new byte[in.readByte()];
            in.readFully(unit.dnaData);
            ((Player)unit).loadStats();
            // When this combatant is the local player, it is given the session player's skills,
            // animation, slots, exp, level (the pets it may swap in) and team slots by reference.
            // Held is also set to true, which updateBattleStats clears.
            if(unit.code == GameState.session.player.code) {
              unit.skills = GameState.session.player.skills;
              ((Player)unit).level = GameState.session.player.level;
              ((Player)unit).animation = GameState.session.player.animation;
              ((Player)unit).slots = GameState.session.player.slots;
              ((Player)unit).exp = GameState.session.player.exp;
              ((Player)unit).expLimit = GameState.session.player.expLimit;
              unit.teamSlots = GameState.session.player.teamSlots;
              GameState.session.player.setHeld(true);
            }
            break;
          case 3:
            unit.code = in.readShort();
            // The sprite name is "a_f_npc_" plus the short read from the stream.
            unit.text = new StringBuffer().append("a_f_npc_").append(in.readShort()).toString();
            unit.colorIndex = in.readByte();
            break;
          case 4: {
            unit.code = in.readInt();
            byte dnaLength;
            // The DNA bytes for this type are present only when the length byte is positive.
            if((dnaLength = in.readByte()) > 0) {
              unit.dnaData = new byte[dnaLength];
              in.readFully(unit.dnaData);
            }

            // When the code matches the player's partner, the unit shares that partner's main
            // skill, skills and team slots.
            if(GameState.session.player.partner != null && unit.code == GameState.session.player.partner.code) {
              unit.mainSkill = GameState.session.player.partner.mainSkill;
              unit.skills = GameState.session.player.partner.skills;
              unit.teamSlots = GameState.session.player.partner.teamSlots;
            }
            break;
          }
          default:
            break;
        }
      }

      (MainCanvas.activePursuit = new BattleScreen(battleId, units)).mode = mode;
      // The elapsed time is rounded down to a multiple of 10 ms; a difference of 12347 becomes
      // 12340.
      MainCanvas.activePursuit.battleStartTime = (now - startTime) / 10L * 10L;
      MainCanvas.activePursuit.lastTurnTime = MainCanvas.activePursuit.battleStartTime;
      MainCanvas.activePursuit.setPosition((int)posX, (int)posY);
      // With networked set, updateBattleStats defers result packets for as long as this screen
      // stays active.
      MainCanvas.activePursuit.networked = true;
      this.resultCode = 21;
      return;
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }
  }

  /**
   * Updates only the first companion whose code equals targetId; nothing is read when the list is
   * null or no companion matches.
   */
  private void refreshQuestEntry() {
    this.state = STATE_COMPLETE;
    if(GameState.session.player.teamMembers == null) {
      return;
    }

    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      for(int i = 0; i < GameState.session.player.teamMembers.size(); ++i) {
        PlayerUnit companion;
        if((companion = (PlayerUnit)GameState.session.player.teamMembers.elementAt(i)).code == this.targetId) {
          readQuestData(companion, in);
          return;
        }
      }

      return;
    } catch(Exception e) {
      e.printStackTrace();
      this.resultCode = 127;
      return;
    } finally {
      DrawUtil.closeQuietly(byteStream);
      DrawUtil.closeQuietly((InputStream)in);
    }
  }

  /**
   * Replaces the companion list: a zone int and a count, then for each companion a code int and a
   * readQuestData record.
   */
  private void loadQuestList() {
    this.state = STATE_COMPLETE;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      if(GameState.session.player.teamMembers != null) {
        GameState.session.player.teamMembers.removeAllElements();
      }

      int zone = in.readInt();
      byte count = in.readByte();

      for(int i = 0; i < count; ++i) {
        PlayerUnit unit;
        (unit = new PlayerUnit()).code = in.readInt();
        PlayerUnit companion;
        (companion = readQuestData(unit, in)).loadScript();
        companion.zone = zone;
        GameState.session.player.addCompanion(companion);
        PlayerUnit known;
        // Any already-known player unit with the same code also gets the new zone.
        if((known = GameState.findUnitById(companion.code)) != null) {
          known.zone = zone;
        }
      }

      // The player's zone changes only after every entry parses; after an exception the list may
      // be partly rebuilt while the zone is unchanged.
      GameState.session.player.zone = zone;
    } catch(Exception e) {
      e.printStackTrace();
      this.resultCode = 127;
      return;
    } finally {
      DrawUtil.closeQuietly(byteStream);
      DrawUtil.closeQuietly((InputStream)in);
    }
  }

  /**
   * Reads a length-prefixed DNA block, then label, health, energy, max health and max energy.
   * loadStats runs right after the DNA, before the later values are set. Returns the same unit for
   * chaining.
   */
  private static PlayerUnit readQuestData(PlayerUnit unit, DataInputStream in) throws IOException {
    unit.dnaData = new byte[in.readByte()];
    in.readFully(unit.dnaData);
    unit.loadStats();
    unit.label = in.readUTF();
    unit.health = in.readInt();
    unit.energy = in.readInt();
    unit.maxHealth = in.readInt();
    unit.maxEnergy = in.readInt();
    return unit;
  }

  /**
   * Applies facing values to NPCs by id; unknown ids are still consumed and skipped. The mini map,
   * which shows the facing badges, is redrawn unless it is switched off (setting 2).
   */
  private void applyAttributeSettings() {
    this.state = STATE_COMPLETE;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      byte count = in.readByte();

      for(int i = 0; i < count; ++i) {
        byte npcId = in.readByte();
        byte facing = in.readByte();
        Npc npc;
        if((npc = GameState.findNpcById(npcId)) != null) {
          npc.setFacing(facing);
        }
      }

      if(GameState.npcGreeting != 2) {
        GameState.tileMap.updateMiniMap();
      }
    } catch(Exception e) {
      e.printStackTrace();
      this.resultCode = 127;
      return;
    } finally {
      DrawUtil.closeQuietly(byteStream);
      DrawUtil.closeQuietly((InputStream)in);
    }
  }

  private void applyTaskCompletion() {
    this.state = STATE_COMPLETE;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      short questId = in.readShort();
      // The quest is looked up before it is removed, so its name is still available for the final
      // message.
      QuestInfo quest = GameState.findQuestBySlot(questId);
      GameState.removeQuestById(questId);
      // The quest is recorded as done only when bit 8 of its category is clear.
      if(quest != null && (quest.category & 8) == 0) {
        GameState.setFlagBit(questId);
      }

      // These values replace the current ones rather than adding to them.
      GameState.session.player.exp = in.readInt();
      GameState.session.player.setCoinGold(in.readInt());
      GameState.session.player.setCoinSilver(in.readInt());
      GameState.session.player.setCoinCopper(in.readInt());
      GameState.session.player.setContribution(in.readInt());
      byte flagCount = in.readByte();
      for(int i = 0; i < flagCount; ++i) {
        short flagId = in.readShort();
        byte flagValue = in.readByte();
        GameState.session.player.setFlag(flagId, flagValue);
      }

      byte itemCount = in.readByte();
      for(int i = 0; i < itemCount; ++i) {
        short itemSlot = in.readShort();
        ItemSlot slotData;
        if((slotData = ItemSlot.read(in)) != null && slotData.item != null) {
          GameState.session.player.putItem(itemSlot, slotData);
        }
      }

      byte rewardCount;
      if((rewardCount = in.readByte()) > 0) {
        Packet[] rewards = new Packet[rewardCount];

        for(int i = 0; i < rewardCount; ++i) {
          rewards[i] = read(in);
        }
      }

      MainCanvas.instance.showMessage(new StringBuffer().append("完成《").append(quest.name).append("》！").toString());
    } catch(Exception e) {
      e.printStackTrace();
      this.resultCode = 127;
      return;
    } finally {
      DrawUtil.closeQuietly(byteStream);
      DrawUtil.closeQuietly((InputStream)in);
    }
  }

  /**
   * Accepts a quest that is either sent inline or looked up by id, then applies items and target
   * packets, sets progress and hands the quest to the session.
   */
  private void applyNpcChange() {
    this.state = STATE_COMPLETE;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      QuestInfo quest = null;
      // A positive leading short means a full QuestInfo record follows; the quest id short is read
      // in either case.
      if(in.readShort() > 0) {
        quest = QuestInfo.read(in);
      }

      short questId = in.readShort();
      if(quest == null) {
        quest = GameState.findQuestBySlot(questId);
      }

      byte itemCount = in.readByte();

      for(int i = 0; i < itemCount; ++i) {
        short itemSlot = in.readShort();
        // Unlike updateBattleStats, this passes every record to putItem, including null ones.
        ItemSlot slotData = ItemSlot.read(in);
        GameState.session.player.putItem(itemSlot, slotData);
      }

      byte targetCount;
      if((targetCount = in.readByte()) > 0) {
        quest.targets = new Packet[targetCount];

        for(int i = 0; i < targetCount; ++i) {
          quest.targets[i] = read(in);
        }
      }

      // maxProgress is 4 for a quest that is already complete and 2 otherwise, and it is set
      // before acceptQuest.
      if(quest.isComplete()) {
        quest.maxProgress = 4;
      } else {
        quest.maxProgress = 2;
      }

      GameState.session.addQuest(quest);
      // The acceptance message is shown only when the goals are not already done.
      if(!quest.goalsDone) {
        MainCanvas.instance.showMessage(new StringBuffer().append("接受了任务《").append(quest.name).append("》！").toString());
      }

      boolean showHint = quest.id == 3 || quest.id == 8 || quest.id == 14 || quest.id == 2002 || quest.id == 2008;
      if(showHint) {
        GameState.session.player.showEquipHint();
      }
    } catch(Exception e) {
      e.printStackTrace();
      this.resultCode = 127;
      return;
    } finally {
      DrawUtil.closeQuietly(byteStream);
      DrawUtil.closeQuietly((InputStream)in);
    }
  }

  /**
   * Returns without reading further when the NPC id is unknown. Skipped entries are a short and
   * two strings each. Action 0 reads NPC info and action 5 calls Npc.loadDetails, and both then
   * open the NPC's menu. Unlike most handlers, failures here leave resultCode unchanged.
   */
  private void acceptTask2() {
    this.state = STATE_COMPLETE;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      byte npcId = in.readByte();
      byte action = in.readByte();
      Npc npc;
      if((npc = GameState.findNpcById(npcId)) == null) {
        return;
      }

      byte skipCount = in.readByte();

      for(int i = 0; i < skipCount; ++i) {
        in.readShort();
        in.readUTF();
        in.readUTF();
      }

      switch(action) {
        case 0:
          readNpcInfo(in, npc);
          GameState.showNpcMenu(npc);
          break;
        case 5:
          Npc.loadDetails(in, npc);
          GameState.showNpcMenu(npc);
          break;
        default:
          break;
      }
    } catch(Exception e) {
      e.printStackTrace();
      return;
    } finally {
      DrawUtil.closeQuietly(byteStream);
      DrawUtil.closeQuietly((InputStream)in);
    }
  }

  /**
   * Reads a title and subtitle, then replaces the NPC's action Vector with the count QuestInfo
   * records that follow.
   */
  private static void readNpcInfo(DataInputStream in, Npc npc) throws IOException {
    npc.title = in.readUTF();
    npc.subtitle = in.readUTF();
    byte count = in.readByte();
    npc.actions = new Vector();

    for(int i = 0; i < count; ++i) {
      npc.addAction(QuestInfo.read(in));
    }

  }

  /**
   * Removes the local player from the session's player list and from GameState, shows the message
   * with byte 15, and then sets session.player to null for every later reader.
   */
  private void removeDeletedRole() {
    this.state = STATE_COMPLETE;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      for(int i = 0; i < GameState.session.actors.size(); ++i) {
        Player other = (Player)GameState.session.actors.elementAt(i);
        if(GameState.session.player != null && other.code == GameState.session.player.code) {
          GameState.session.actors.removeElement(other);
          GameState.session.actors.removeElement(other);
          break;
        }
      }

      String message = in.readUTF();
      MainCanvas.instance.showMessage(message, (byte)15);
      GameState.session.player = null;
      return;
    } catch(Exception e) {
      e.printStackTrace();
      this.resultCode = 127;
      return;
    } finally {
      DrawUtil.closeQuietly(byteStream);
      DrawUtil.closeQuietly((InputStream)in);
    }
  }

  /**
   * Rebuilds the team of the player and of every unit found in the bag slots starting at 84, then
   * saves the rebuilt shortcuts.
   */
  private static void resetBattleSprites() {
    GameState.session.player.rebuildTeam();

    for(int slot = 84; slot < 84 + GameState.petSlotCount; ++slot) {
      Pet unit;
      if((unit = GameState.session.player.getMinion((short)slot)) != null) {
        unit.rebuildTeam();
      }
    }

    GameState.saveState();
  }

    /**
     * Re-derives the player's transient state after a bulk reload. It clears temporary data,
     * recomputes power and merges every player unit back into its parent, so it must run after the
     * player or the unit list has been replaced.
     */
    private static void resetUi() {
        GameState.session.player.clearChildren();
        GameState.session.player.refreshState();
        for (int i = 0; i < GameState.units.size(); i++) {
            PlayerUnit playerNpc = (PlayerUnit)GameState.units.elementAt(i);
            playerNpc.mergeIntoParent();
        }
    }

    /**
     * Reads an int mask and then one section per set bit, lowest bit first. For example, a mask of
     * 10 (binary 1010) yields section 2 and then section 8, each preceded by its unsigned short
     * length. Because every section's bytes are read in full before the switch, unknown bits such
     * as 1 or 64 are skipped without desynchronising the stream. The access parameter receives the
     * result code from the map section.
     */
    private void readSections(DataInputStream dataInputStream, Packet access) throws IOException {
        // Each set bit of the mask announces one length-prefixed section.
        int sections = dataInputStream.readInt();
        for (int i = 0; i < 32; i++) {
            // The shift binds tighter than &, so this is the mask ANDed with the single bit 1 <<
            // i, and section equals that bit's value (2, 4, 8, ...) or 0.
            int section = sections & 1 << i;
            if (section != 0) {
                int size = dataInputStream.readUnsignedShort();
                // A zero-length section carries nothing, so its handler is not called and the
                // existing state is left untouched.
                if (size == 0) {
                    continue;
                }
                byte[] sectionData = new byte[size];
                dataInputStream.readFully(sectionData);
                switch (section) {
                    case 2:
                        // Replaces the player from the raw bytes, re-registers it with GameState
                        // and then resets derived UI state.
                        GameState.session.player.loadFromBytes(sectionData);
                        GameState.restoreMessage(GameState.session.player);
                        GameState.setPlayer(GameState.session.player);
                        resetUi();
                        break;
                    case 4:
                        GameState.session.player.saveData = sectionData;
                        break;
                    case 8:
                        readBuffSlots(sectionData);
                        break;
                    case 16:
                        // The backpack is emptied before the stats reader refills it, so slots
                        // absent from this section end up empty; minion and stats are refreshed
                        // only after all items are placed.
                        GameState.session.player.clearBackpack();
                        readPlayerStats(sectionData);
                        GameState.session.player.syncMinion();
                        ItemSlot.refreshStats(GameState.session.player);
                        break;
                    case 32:
                        Player p = GameState.session.player;
                        // The item list is cleared here because the reader that follows only adds
                        // skills and the active item id.
                        p.skills.removeAllElements();
                        readStatusEffects(sectionData);
                        break;
                    case 128:
                        byte[] dat = sectionData;
                        if (dat != null) {
                            ByteArrayInputStream bi = new ByteArrayInputStream(dat);
                            DataInputStream di = new DataInputStream(bi);
                            try {
                                // The unit list is rebuilt from scratch. If parsing fails partway,
                                // the units read so far are kept and the sorting and reset below
                                // still run on them.
                                GameState.units.removeAllElements();
                                short unitCount = di.readShort();
                                for (int j = 0; j < unitCount; j++) {
                                    PlayerUnit q = new PlayerUnit();
                                    q.code = di.readInt();
                                    // Positions arrive in tile units and are scaled to pixels; a
                                    // tile byte of 3 with tileW 16 gives x = 48.
                                    q.x = TileMap.tileW * di.readByte();
                                    q.y = TileMap.tileH * di.readByte();
                                    // The level under both names, as the join does: the duel
                                    // check and the card read level.
                                    q.level = q.grade = di.readByte();
                                    q.zone = di.readInt();
                                    q.flags = di.readByte();
                                    q.label = di.readUTF();
                                    q.note = di.readUTF();
                                    // The length of the extra data comes from a single byte read
                                    // just before it.
                                    q.dnaData = new byte[di.readByte()];
                                    di.readFully(q.dnaData);
                                    q.loadStats();
                                    byte petSize;
                                    // A positive byte here is both the presence flag and the
                                    // length of the partner's extra data; any old partner is
                                    // unlinked before the new Pet2 is attached.
                                    if ((petSize = di.readByte()) > 0) {
                                        q.unlinkPartner();
                                        q.partner = new Pet2();
                                        q.partner.label = di.readUTF();
                                        q.partner.dnaData = new byte[petSize];
                                        di.readFully(q.partner.dnaData);
                                        q.transferToPartner();
                                    }
                                    GameState.addUnit(q);
                                }
                            } catch (Exception e7) {
                                e7.printStackTrace();
                            } finally {
                                DrawUtil.closeQuietly(bi);
                                DrawUtil.closeQuietly((InputStream) di);
                            }
                        }
                        // Runs whether or not the parse above succeeded: units are sorted, then
                        // each is turned to face down (direction 2) and plays action 0 before the
                        // UI is reset.
                        GameState.sortUnits(GameState.units);
                        for (int j2 = 0; j2 < GameState.units.size(); ++j2) {
                            final Selector playerNpc2 = (PlayerUnit) GameState.units.elementAt(j2);

                            playerNpc2.setDirection(2);
                            playerNpc2.play(0);
                        }

                        resetUi();
                        break;
                    case 256:
                        readItemNames(sectionData);
                        break;
                    case 512:
                        readGlobalSettings(sectionData);
                        break;
                    case 1024:
                        byte[] d = sectionData;
                        if (d != null) {
                            ByteArrayInputStream b = new ByteArrayInputStream(d);
                            DataInputStream dr = new DataInputStream(b);
                            try {
                                // Clears the current map before reading, so a failed read leaves
                                // no map rather than the previous one.
                                GameState.tileMap = null;
                                GameState.tileMap = TileMap.read(dr);
                                // The new map takes its type from GameState.mapTypeCode, which
                                // must already be set when this section arrives.
                                GameState.tileMap.mapType = GameState.mapTypeCode;
                            } catch (Exception z) {
                                z.printStackTrace();
                            } finally {
                                DrawUtil.closeQuietly(b);
                                DrawUtil.closeQuietly((InputStream) dr);
                            }
                        }

                        GameState.pruneResourceRefs(true);
                        // Signals through the passed-in packet, not this one, that a new map has
                        // been loaded.
                        access.resultCode = 12;
                        break;
                    case 2048:
                        readSceneObjects(sectionData);
                        break;
                    case 8192:
                        readNpcInfo(sectionData);
                        break;
                    case 16384:
                        readCombatTables(sectionData);
                        break;
                    case 524288:
                        readSkillBindings(sectionData);
                        break;
                    case 1048576:
                        // Storage is cleared before the equipment reader refills it slot by slot.
                        GameState.session.player.clearStorage();
                        readEquipSlots(sectionData);
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Despite its name, this builds a GuildRecord and stores it as the player's party. It reads a
     * name and a flags byte, skips one byte, then reads a count followed by that many key/value
     * byte pairs into two parallel arrays.
     */
    private static void readNpcInfo(byte[] data) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream inputStream = new DataInputStream(byteStream);
        try {
            GuildRecord guild = new GuildRecord();
            guild.name = inputStream.readUTF();
            guild.flags = inputStream.readByte();
            // This byte is read only to keep the stream aligned; its value is not used.
            inputStream.readByte();
            byte b2 = inputStream.readByte();
            guild.keys = new byte[b2];
            guild.values = new byte[b2];
            for (int i = 0; i < b2; ++i) {
                guild.keys[i] = inputStream.readByte();
                guild.values[i] = inputStream.readByte();
            }

            // The record is assigned only after every field has been read, so a truncated section
            // leaves the previous party in place.
            GameState.session.player.party = guild;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream) inputStream);
        }
    }

    /**
     * Updates already loaded player units with group id, name string and rank. Each record is int
     * id, int group, UTF string and byte rank. Records whose id matches no unit are still fully
     * read and then ignored, which keeps the stream aligned.
     */
    private static void readItemNames(byte[] data) {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try {
            final short playerNpcCount = datainputstream.readShort();
            for (int i = 0; i < playerNpcCount; ++i) {
                int j = datainputstream.readInt();
                int k = datainputstream.readInt();
                String s = datainputstream.readUTF();
                byte b = datainputstream.readByte();
                PlayerUnit playerNpc = GameState.findUnitById(j);
                if (playerNpc != null) {
                    playerNpc.groupId = k;
                    playerNpc.groupName = s;
                    playerNpc.rank = b;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(bytearrayinputstream);
            DrawUtil.closeQuietly((InputStream) datainputstream);
        }
    }

    /**
     * Parses the global settings block in a fixed order: byte-to-byte cache pairs, then the tables
     * read by readTables, the server seed, an optional config blob, server flags, one skipped
     * short and the server clock. Every read must stay in this order because the fields have no
     * tags.
     */
    private static void readGlobalSettings(byte[] data) {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try {
            byte k = datainputstream.readByte();
            for (int l = 0; l < k; ++l) {
                byte i1 = datainputstream.readByte();
                byte j1 = datainputstream.readByte();
                // Entries are added to SkillEffect.byteCache; a repeated key replaces the earlier
                // value.
                SkillEffect.byteCache.put(new Byte(i1), new Byte(j1));
            }

            readTables(datainputstream);

            GameState.serverSeed = datainputstream.readShort();

            short i2 = datainputstream.readShort();

            // A blob length of zero or less means no config was sent; the session is marked as
            // missing data instead of loading anything.
            if (i2>0) {
                byte[] rundata = new byte[i2];

                datainputstream.readFully(rundata);
                GameState.loadState(rundata);
            } else {
                GameState.session.dataMissing = true;
            }


            GameState.optionBits = datainputstream.readInt();

            // Refresh runs after the flags are read but before the clock, so it sees the new flags
            // and the old server clock.
            GameState.applyFlags();

            datainputstream.readShort();

            GameState.serverClock = datainputstream.readInt();

            // Hints are pending whenever Player.isHintSeen reports false, and the player then checks
            // them.
            GameState.hintsPending = !Player.isHintSeen();
            GameState.session.player.checkHints();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(bytearrayinputstream);
            DrawUtil.closeQuietly((InputStream) datainputstream);
        }
    }

    /**
     * Reads the active skill id and then a byte count of skills, each passed to addSkill. A null
     * array is ignored.
     */
    private static void readStatusEffects(byte[] data) {
        if (data == null) {
            return;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream inputStream = new DataInputStream(byteStream);
        try {
            GameState.session.player.activeSkillId = inputStream.readShort();
            byte b1 = inputStream.readByte();
            for (int i=0;i<b1;i++){
                Skill skill = Skill.readSkill(inputStream);
                GameState.session.player.addSkill(skill);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream) inputStream);
        }
    }

    /**
     * Reads the warehouse count and then a byte count of (short slot, ItemSlot) pairs, stored with
     * putItem. A count of zero or less stores nothing but still updates the warehouse count.
     */
    private static void readEquipSlots(byte[] data) {
        if (data == null) {
            return;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream inputStream = new DataInputStream(byteStream);
        try {
            GameState.warehouses = inputStream.readShort();
            byte d, i;
            short j;
            if ((d = inputStream.readByte()) > 0) {
                for (i = 0; i < d; ++i) {
                    j = inputStream.readShort();
                    ItemSlot itemData = ItemSlot.read(inputStream);
                    GameState.session.player.putItem(j, itemData);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream) inputStream);
        }
    }

    /**
     * Skips a leading short, sets the weather id, then reads a byte count of (short position,
     * ItemSlot) pairs and places each with setSlot.
     */
    private static void readPlayerStats(byte[] data) {
        if (data == null) {
            return;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream inputStream = new DataInputStream(byteStream);
        try {
            inputStream.readShort();
            GameState.weatherId = inputStream.readByte();
            byte b1 = inputStream.readByte();

            for (int i = 0; i < b1; ++i) {
                short k = inputStream.readShort();
                ItemSlot itemSlot = ItemSlot.read(inputStream);
                GameState.session.player.setSlot(itemSlot, k);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream) inputStream);
        }
    }

    /**
     * Reads a byte count of (byte slot, skill) pairs into session skill slots, then always one
     * more skill that goes into slot 11. The trailing skill must therefore be present even when
     * the count is zero.
     */
    private static void readSkillBindings(byte[] data) {
        if (data == null) {
            return;
        }
        ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(data);
        DataInputStream inputStream = new DataInputStream(arrayInputStream);
        try {
            byte b1 = inputStream.readByte();
            for (int i=0;i<b1;i++){
                byte b2 = inputStream.readByte();
                Skill skill = Skill.readSkill(inputStream);
                GameState.session.putWeaponSkill(b2, skill);
            }

            final Skill skillStrategy = Skill.readSkill(inputStream);
            GameState.session.putWeaponSkill((byte) 11, skillStrategy);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(arrayInputStream);
            DrawUtil.closeQuietly((InputStream) inputStream);
        }
    }

    /**
     * Builds the combat lookup tables in dependency order: skills first, then item rules that
     * resolve against the skills, then pets that resolve against both. After that come groups of
     * exactly ten pet ids each, keyed by a short. groupUnits is cleared up front, so a failed
     * parse leaves only the groups read before the error.
     */
    private static void readCombatTables(byte[] data) {

        if (data == null) {
            return;
        }
        GameState.combatantTemplates.clear();
        ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(data);
        DataInputStream inputStream = new DataInputStream(arrayInputStream);
        try {
            final Vector skills = new Vector();
            final Vector rules = new Vector();
            final Vector pets = new Vector();

            final byte skillCount = inputStream.readByte();
            // Later reads resolve references against this vector, so the skills must be complete
            // before any rules are read.
            for (int i=0;i<skillCount;i++)
                skills.addElement(Skill.readSkill(inputStream));

            final byte itemRuleCount = inputStream.readByte();
            for (int i=0;i<itemRuleCount;i++)
                rules.addElement(ItemRule.read(inputStream, skills));


            final byte petCount = inputStream.readByte();
            for (int i=0;i<petCount;i++)
                pets.addElement(Pet.read(inputStream, skills, rules));



            final byte groupCount = inputStream.readByte();
            for (int i=0;i<groupCount;i++){
                final short key =   inputStream.readShort();

                final short [] groupIds = new short[10];
                final Pet[] g = new Pet[10];

                // Each group always consumes ten shorts; each id is looked up in the pets just
                // read, and the result is whatever findCombatantInList returns for an unknown id.
                for (int j=0;j<groupIds.length;j++){
                    g[j] = GameState.findCombatantInList(pets,inputStream.readShort());
                }
                // The key is boxed as an Integer, so lookups into groupUnits must use Integer keys
                // too; a repeated key overwrites the earlier group.
                GameState.combatantTemplates.put(new Integer(key), g);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(arrayInputStream);
            DrawUtil.closeQuietly((InputStream) inputStream);
        }
    }

    /**
     * Despite its name, this fills the player's quest array. Each entry is a skipped short
     * followed by a QuestInfo. Entries beyond the array length stop the loop, and the remaining
     * bytes are not read.
     */
    private static void readBuffSlots(byte[] data) {
        if (data == null) {
            return;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream inputStream = new DataInputStream(byteStream);
        try {
            // The old quests are cleared first, so slots past the received count stay empty.
            DrawUtil.clearArray(GameState.session.player.quests);
            byte questCount = inputStream.readByte();
            for (int i = 0; i < questCount; i++) {
                if (i >= GameState.session.player.quests.length) {
                    break;
                }
                inputStream.readShort();
                QuestInfo questInfo = QuestInfo.read(inputStream);
                GameState.session.player.quests[i] = questInfo;

                // Completed quests get a maxProgress of 4 and all others 2.
                if (questInfo.isComplete())
                    questInfo.maxProgress = 4;
                else
                    questInfo.maxProgress = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream) inputStream);
        }
    }

    /**
     * Replaces the NPC list: each entry is a skipped short followed by an Npc record, added in
     * order. finishNpcLoad runs only when every entry parsed; a failure skips it and keeps the
     * NPCs added so far.
     */
    private static void readSceneObjects(byte[] data) {
        if (data == null) {
            return;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream inputStream = new DataInputStream(byteStream);
        try {
            GameState.npcs.removeAllElements();
            byte count = inputStream.readByte();
            for (int i = 0; i < count; i++) {
                inputStream.readShort();
                Npc sceneObject = Npc.load(inputStream);
                GameState.addNpc(sceneObject);
            }
            GameState.clearMarked();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream) inputStream);

        }
    }

    /**
     * Unpacks a bundle of named files: a byte count, then for each file a name, an unsigned short
     * size and the bytes. Each file is cached by extension and applied to live objects. state is
     * set first, so the packet counts as handled even if parsing throws.
     */
    private void loadResourceFiles() {
        state = STATE_COMPLETE;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream inputStream = new DataInputStream(byteStream);
        try {
            byte fileCount = inputStream.readByte();
            for (int i = 0; i < fileCount; i++) {
                String fileName = DrawUtil.readString(inputStream);
                int fileSize = inputStream.readUnsignedShort();
                byte[] fileData = new byte[fileSize];
                // The data is read before the name is validated, so entries with blank names are
                // skipped without breaking the alignment of the next entry.
                inputStream.readFully(fileData);

                if (fileName == null || fileName.trim().length() <= 0 || fileData==null) {
                    continue;
                }
                // .png and .pl files share the pngData cache but feed different fields; .f and .s
                // files share scriptData.
                if (fileName.endsWith(".png")) {
                    GameState.byteCache.put(fileName, fileData);
                    setPngData(fileName,fileData);
                } else if (fileName.endsWith(".pl")) {
                    GameState.byteCache.put(fileName, fileData);
                    setPlData(fileName,fileData);
                } else if (fileName.endsWith(".f")) {
                    GameState.byteCache.put(fileName, fileData);
                    applyScriptFile(fileName, fileData);
                } else if (fileName.endsWith(".s")) {
                    GameState.byteCache.put(fileName, fileData);
                    applyStateScript(fileName, fileData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultCode = 127;
        } finally {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream) inputStream);
        }
    }

    /**
     * Gives the image bytes to every map entry whose name equals the file name. Decoding runs only
     * once that entry reports isReady.
     */
    private static void setPngData(String fileName, byte[] fileData) {
        if (fileName == null || fileData == null || GameState.tileMap == null) {
            return;
        }
        Emotion[] em = GameState.tileMap.entries;
        if (em == null) {
            return;
        }
        for (int i = 0; i < em.length; i++) {
            Emotion code = em[i];
            if (code.name.equals(fileName)) {
                code.imageData = fileData;
                if (code.isReady()) {
                    code.decodeImage();
                }
            }
        }
    }

    /**
     * Counterpart to setPngData: entries are matched on category, not name, and receive the bytes
     * as mask data, with the same isReady check before decoding.
     */
    private static void setPlData(String fileName, byte[] fileData) {
        if (fileName == null || fileData == null || GameState.tileMap == null) {
            return;
        }
        Emotion[] em = GameState.tileMap.entries;
        if (em == null) {
            return;
        }
        for (int i = 0; i < em.length; i++) {
            Emotion code = em[i];
            if (code.category.equals(fileName)) {
                code.maskData = fileData;
                if (code.isReady()) {
                    code.decodeImage();
                }
            }
        }
    }

    /**
     * Loads a FrameSheet from the file and, if load does not return a negative value, calls
     * replacePart with it on the model of every NPC and of every selector in the active pursuit.
     * All of those models receive the same sheet instance.
     */
    private static void applyScriptFile(String fileName, byte[] fileData) {
        if (fileName == null || fileData == null) {
            return;
        }
        FrameSheet script = new FrameSheet(DrawUtil.stripExtension(fileName), 0);
        int loadResult = script.load(fileData);
        if (loadResult < 0) {
            return;
        }
        Vector objects;
        if ((objects = GameState.npcs) != null) {
            for (int i = 0; i < objects.size(); ++i) {
                Npc sceneObject;
                if ((sceneObject = (Npc) objects.elementAt(i)).getModel() != null) {
                    sceneObject.getModel().replacePart(script);
                }
            }
        }
        if (MainCanvas.activePursuit != null && MainCanvas.activePursuit.units != null) {
            for (int i = 0; i < MainCanvas.activePursuit.units.length; ++i) {
                Selector movable;
                if ((movable = MainCanvas.activePursuit.units[i]) != null && movable.getModel() != null) {
                    movable.getModel().replacePart(script);
                }
            }
        }
    }

    /**
     * Loads a SpriteSet and installs a copy of it on every NPC whose model has no parts and whose
     * model name plus ".s" equals the file name; for example, a model named "orc" matches "orc.s".
     * Active-pursuit selectors are matched on their text field instead. Before each install, a
     * non-empty set resolves its parts and loads every script file it lists.
     */
    private static void applyStateScript(String fileName, byte[] fileData) {
        if (fileName == null || fileData == null) {
            return;
        }
        SpriteSet spriteSet2 = new SpriteSet(DrawUtil.stripExtension(fileName));
        int loadResult = spriteSet2.load(fileData);
        if (loadResult < 0) {
            return;
        }
        Vector objects;
        int i;
        Npc sceneObject;
        if ((objects = GameState.npcs) != null) {
            for (i = 0; i < objects.size(); i++) {

                sceneObject = (Npc) objects.elementAt(i);
                if (sceneObject.getModel() != null && !sceneObject.getModel().isLoaded()
                        && (sceneObject.getModel().name + ".s").equals(fileName)) {
                    if (!spriteSet2.isEmpty()) {
                        spriteSet2.resolveParts();
                        Vector v;
                        if ((v = spriteSet2.getFileNames()) != null) {
                            for (int j = 0; j < v.size(); ++j) {
                                GameState.addCategory((String) v.elementAt(j));
                            }
                        }
                    }
                    // Each match gets its own copy, so objects do not share one SpriteSet; the
                    // NPC's selection is then reapplied, with a flag that is true when its
                    // direction is 0.
                    sceneObject.setModel(spriteSet2.copy());
                    sceneObject.select(sceneObject.index,0,-1,(sceneObject.getDirection()==0),true);
                }
            }
        }
        if(MainCanvas.activePursuit != null && MainCanvas.activePursuit.units!=null){
            for(i=0;i<MainCanvas.activePursuit.units.length;i++) {
                final Selector v =  MainCanvas.activePursuit.units[i];
                if( v!= null && v.getModel() != null && !v.getModel().isLoaded()
                        && ( v.text + ".s" ).equals(fileName)){
                    if (!spriteSet2.isEmpty()) {
                        spriteSet2.resolveParts();
                        Vector v2;
                        if ((v2 = spriteSet2.getFileNames()) != null) {
                            for (int j = 0; j < v2.size(); ++j) {
                                GameState.addCategory((String) v2.elementAt(j));
                            }
                        }
                    }
                    v.setModel(spriteSet2.copy());
                    v.setPlayState(v.index,true);
                }
            }
        }
    }

    /**
     * Fills the parallel GameState entry arrays from a byte count and, for each entry, three UTF
     * strings, a short and two bytes. A server address may follow. Afterwards it applies the
     * server config and reports the result according to the screen state.
     */
    private void loadStringTable() {
        state = STATE_COMPLETE;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream inputStream = new DataInputStream(byteStream);
        try {
            byte count = inputStream.readByte();
            // A count of zero or less returns inside the try; the finally still closes the
            // streams, but applyServerConfig and the messages below are skipped.
            if (count <= 0) {
                return;
            }
            // Arrays are allocated only after a positive count is known, and all six share index
            // i.
            GameState.entryNames = new String[count];
            GameState.entryValues = new String[count];
            GameState.entryLabels = new String[count];
            GameState.entryIds = new short[count];
            GameState.entryFlagsA = new byte[count];
            GameState.entryFlagsB = new byte[count];
            for (int i = 0; i < count; ++i) {
                GameState.entryNames[i] = inputStream.readUTF();
                GameState.entryValues[i] = inputStream.readUTF();
                GameState.entryLabels[i] = inputStream.readUTF();
                GameState.entryIds[i] = inputStream.readShort();
                GameState.entryFlagsA[i] = inputStream.readByte();
                GameState.entryFlagsB[i] = inputStream.readByte();
            }
            // The address is optional: if the payload ends here the exception is swallowed and
            // serverAddress keeps its previous value.
            try {
                GameState.serverAddress = inputStream.readUTF();
            } catch (Exception z) {

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly((InputStream) inputStream);
            DrawUtil.closeQuietly(byteStream);
        }
        GameState.applyServerConfig();
        // On screen state 1 the user is told the connection outcome, with wording that depends on
        // useProxy. It appears as a plain message unless a confirmation is pending, in which case
        // a Dialog wired to the active view is shown and the pending flag is cleared.
        if (MainCanvas.screenState == 1) {
            final String info = "连网成功,你现在使用" + (GameState.useProxy ? "" : "非") + "代理模式连网!";
            if (!GameState.confirmPending) {
                MainCanvas.instance.showMessage(info, (byte) 4);
                return;
            }
            final Dialog dialog = new Dialog(221, info, "确定", null);
            GameState.confirmPending = false;
            dialog.setListener((ActionHandler) MainCanvas.instance.activeView);
            dialog.closeAndUnstack();
        } else if (MainCanvas.screenState == 4) {
            this.resultCode = 6;
        }
    }

    /**
     * Moves the target unit to the tile in the payload. The first call parses the payload; later
     * calls advance the queued step packets and mark this packet done once advanceChildren returns
     * true.
     */
    private void updatePosition() {
        if (this.loadStage == LOAD_STEP_INITIAL) {
            ++this.loadStage;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream inputStream = new DataInputStream(byteStream);
            try {
                byte tileX = inputStream.readByte();
                byte tileY = inputStream.readByte();

                PlayerUnit unit = GameState.findUnitById(this.targetId);
                // An unknown unit ends the packet at once.
                if (unit == null) {
                    state = STATE_COMPLETE;
                    return;
                }

                // Outside screen state 11 the unit jumps straight to the tile, converted to
                // pixels, with its partner and children synced and no walking.
                if (MainCanvas.screenState != 11) {
                    unit.x = tileX * TileMap.tileW;
                    unit.y = tileY * TileMap.tileH;
                    unit.syncPartner();
                    unit.syncChildren();
                    state = STATE_COMPLETE;
                    return;
                }

                //计算移动到目的点 路径走法
                int fromX = unit.getTileX();
                int fromY = unit.getTileY();
                byte[] path = GameState.tileMap.findPath(fromX, fromY, tileX, tileY);
                if (path != null) {
                    // One child packet is created per path step, carrying the unit code, the step
                    // byte, a fixed 4 and the unit type; state stays 0 so that later calls play
                    // these steps.
                    this.children = new Packet[path.length];
                    for (int i = path.length - 1; i >= 0; i--) {
                        this.children[i] = Packet.ofIntAndBytes(unit.code, path[i], (byte) 4, unit.type);
                    }
                } else {
                    // Without a path the unit is placed directly. Only the partner is synced when
                    // nothing is queued, otherwise only the children.
                    unit.x = tileX * TileMap.tileW;
                    unit.y = tileY * TileMap.tileH;

                    if (!unit.hasQueuedChildren()) {
                        unit.syncPartner();
                    } else {
                        unit.syncChildren();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                DrawUtil.closeQuietly(byteStream);
                DrawUtil.closeQuietly((InputStream) inputStream);
            }

        } else {
            if (this.advanceChildren())
                state = STATE_COMPLETE;
        }
    }

    /**
     * Serialises a short command, three bytes and a fixed int of -1, nine bytes in all, and wraps
     * them in a Packet with command -112. Returns null if writing fails.
     */
    private static Packet createPacket(short cmd, byte d, byte e, byte f, int recepient)
    {
        ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();
        DataOutputStream outputstream = new DataOutputStream(outputByteStream);
        try {
            outputstream.writeShort(cmd);
            outputstream.writeByte(d);
            outputstream.writeByte(e);
            outputstream.writeByte(f);
            outputstream.writeInt(-1);

            byte[] buffer = outputByteStream.toByteArray();
            return new Packet((short) -112, buffer);

        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(outputByteStream);
            DrawUtil.closeQuietly(outputstream);
        }
    }

   /**
    * Sets state to 1, then removes the unit named by targetId from GameState. If no unit has that
    * id, the id is dropped from the session player's companions instead. Otherwise every child
    * from getChildren is removed by its own code before the leader itself, so no member is left in
    * GameState once the leader is gone.
    */
   private void removeObject() {
      this.state = STATE_COMPLETE;
      PlayerUnit unit;
      if((unit = GameState.findUnitById(this.targetId)) == null) {
         GameState.session.player.removeCompanion(this.targetId);
      } else {
         Vector members;
         // A null result means the unit has no members, and the loop is skipped.
         if((members = unit.getChildren()) != null) {
            for(int i = 0; i < members.size(); ++i) {
               PlayerUnit member = (PlayerUnit)members.elementAt(i);
               GameState.removeUnitById(member.code);
            }
         }

         GameState.removeUnitById(this.targetId);
      }
   }

   /**
    * Decodes a leader and its group from payload and registers them in GameState, then leaves
    * state at 1. The order of reads is the wire order: zone int, tile x and y bytes, level, a
    * byte-length model, label, flags, group id, second code, rank, an optional pet model, a member
    * count, then one record per member of the same shape but without zone or position. An
    * IOException only prints its trace, so units already added before the failure stay in
    * GameState.
    */
   private void loadObjects() {
      this.state = STATE_COMPLETE;
      ByteArrayInputStream in = new ByteArrayInputStream(this.payload);
      DataInputStream dataIn = new DataInputStream(in);

      try {
         int zone = dataIn.readInt();
         byte tileX = dataIn.readByte();
         byte tileY = dataIn.readByte();
         PlayerUnit leader;
         (leader = new PlayerUnit()).code = this.targetId;
         leader.zone = zone;
         leader.level = dataIn.readByte();
         // size is reused three times: first the model length, then the pet model length, then the
         // member count.
         int size = dataIn.readByte();
         leader.dnaData = new byte[size];
         dataIn.readFully(leader.dnaData);
         leader.setModel(SpriteSet.createFromBytes(leader.dnaData));
         leader.label = dataIn.readUTF();
         leader.flags = dataIn.readByte();
         leader.groupId = dataIn.readInt();
         leader.groupName = dataIn.readUTF();
         leader.rank = dataIn.readByte();
         // Tile coordinates become pixels by multiplying by the tile size, so tile x 3 with a
         // tileW of 16 gives x 48.
         leader.x = tileX * TileMap.tileW;
         leader.y = tileY * TileMap.tileH;
         // A pet length of zero or less means no pet bytes follow. Otherwise the old partner is
         // unlinked before the new Pet is assigned, and transferToPartner runs only after partner
         // is set.
         if((size = dataIn.readByte()) > 0) {
            byte[] petBytes = new byte[size];
            dataIn.readFully(petBytes);
            Pet2 pet;
            (pet = new Pet2()).dnaData = petBytes;
            leader.unlinkPartner();
            leader.partner = pet;
            leader.transferToPartner();
         }

         // The leader is added before any member is read, so it is in GameState even if a later
         // member read fails.
         GameState.addUnit(leader);
         // size now holds the number of group members that follow
         if((size = dataIn.readByte()) > 0) {
            // Re-assigns the zone already set above; it runs only when at least one member
            // follows.
            leader.zone = zone;
         }

         for(int i = 0; i < size; ++i) {
            PlayerUnit member;
            (member = new PlayerUnit()).zone = zone;
            // Member records carry no coordinates, so each member starts on the leader's pixel
            // position.
            member.x = leader.x;
            member.y = leader.y;
            member.code = dataIn.readInt();
            member.level = dataIn.readByte();
            byte memberSize = dataIn.readByte();
            byte[] memberModel = new byte[memberSize];
            dataIn.readFully(memberModel);
            member.dnaData = memberModel;
            member.setModel(SpriteSet.createFromBytes(member.dnaData));
            member.label = dataIn.readUTF();
            member.flags = dataIn.readByte();
            member.groupId = dataIn.readInt();
            member.groupName = dataIn.readUTF();
            member.rank = dataIn.readByte();
            // Same pet handling as for the leader: a length of zero or less means no pet follows.
            if((memberSize = dataIn.readByte()) > 0) {
               byte[] memberPetBytes = new byte[memberSize];
               dataIn.readFully(memberPetBytes);
               Pet2 memberPet;
               (memberPet = new Pet2()).dnaData = memberPetBytes;
               member.unlinkPartner();
               member.partner = memberPet;
               member.transferToPartner();
            }

            // Each member is registered on its own and also attached to the leader; the attachment
            // is what lets removeObject find and remove members through getChildren.
            GameState.addUnit(member);
            leader.attachChild(member);
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         // Closing happens in finally, so both streams are closed on success and on failure alike.
         DrawUtil.closeQuietly(in);
         DrawUtil.closeQuietly((InputStream)dataIn);
      }

   }

   /**
    * Reads a count-prefixed list of Player records; a null stream or a count of zero gives an
    * empty Vector. Each record is an int code, a label, a byte-length model, level and map name,
    * and loadStats runs right after the model bytes are filled. The count is a signed byte, so a
    * count of 0x80 reads as -128 and the loop never runs.
    */
   private static Vector readItems(DataInputStream in) throws IOException {
      Vector items = new Vector();
      if(in == null) {
         return items;
      } else {
         byte count;
         if((count = in.readByte()) == 0) {
            return items;
         } else {
            for(int i = 0; i < count; ++i) {
               Player item;
               (item = new Player()).code = in.readInt();
               item.label = in.readUTF();
               item.dnaData = new byte[in.readByte()];
               in.readFully(item.dnaData);
               item.loadStats();
               item.level = in.readByte();
               item.mapName = in.readUTF();
               items.addElement(item);
            }

            return items;
         }
      }
   }

   /**
    * Parses one frame: opcode byte widened by DrawUtil.widenShort, a normalized flags byte, an int
    * target id, an unsigned-short payload length from 0 to 65535, then exactly that many bytes
    * through readFully, which throws EOFException if the stream ends early. The header is 8 bytes,
    * so a 10-byte payload makes an 18-byte frame.
    */
   public static Packet read(DataInputStream in) throws IOException {
      short opcode = DrawUtil.toUnsigned(in.readByte());
      Packet packet;
      (packet = new Packet(opcode)).flags = DrawUtil.toUnsigned((int)in.readByte());
      packet.targetId = in.readInt();
      int length = in.readUnsignedShort();
      byte[] data = new byte[length];
      in.readFully(data);
      packet.payload = data;
      switch(packet.opcode) {
      case 33:
      case 34:
         // For opcodes 33 and 34 the header id is replaced by payload byte 8 and slot by byte 9,
         // so those payloads need at least 10 bytes or indexing throws. The case falls through to
         // default, so every opcode returns the packet.
         packet.targetId = packet.payload[8];
         packet.slot = packet.payload[9];
      default:
         return packet;
      }
   }

   /**
    * Opcode 36 with a 10-byte payload: the 8-byte time, then id and value. id is also copied into
    * targetId and slot, so the header fields match the payload. Returns null if a write fails.
    */
   public static Packet ofTimestamp(long time, byte id, byte value) {
      Packet packet = new Packet((short)36);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      Packet result;
      try {
         out.writeLong(time);
         out.writeByte(id);
         out.writeByte(value);
         packet.targetId = id;
         packet.slot = id;
         packet.payload = bytes.toByteArray();
         result = packet;
      } catch (IOException e) {
         e.printStackTrace();
         result = null;
         return result;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Opcode 30 with the battle id as a short, the result byte, seed, start x and y, the session
    * player's current position, then a count byte and the pending entries. Each entry is its short
    * id followed by its raw data, with no length of its own written. On IOException the packet is
    * still returned, with payload left null.
    */
   public static Packet ofSnapshot(BattleScreen battle) {
      Packet packet = new Packet((short)30);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(battle.battleId);
         out.writeByte(battle.battleResult);
         out.writeInt(battle.seed);
         out.writeInt(battle.startX);
         out.writeInt(battle.startY);
         out.writeInt(GameState.session.player.x);
         out.writeInt(GameState.session.player.y);
         Vector pending = battle.getPendingPackets();
         out.writeByte(pending.size());

         for(int i = 0; i < pending.size(); ++i) {
            // each entry is { Short id, byte[] data }
            Object[] entry;
            out.writeShort(((Short)(entry = (Object[])pending.elementAt(i))[0]).shortValue());
            out.write((byte[])entry[1]);
         }

         packet.payload = bytes.toByteArray();
      } catch (IOException e) {
         e.printStackTrace();
         return packet;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return packet;
   }

   /**
    * Opcode -99 whose payload is the single given byte.
    */
   public static Packet ofByte2(byte value) {
      Packet packet;
      (packet = new Packet((short)-99)).payload = new byte[]{value};
      return packet;
   }

   /**
    * Delegates with the middle byte fixed at 4, so the payload is value, first, 4, last.
    */
   public static Packet ofIntWithFlag(int value, byte first, byte last) {
      return ofIntAndBytes(value, first, (byte)4, last);
   }

   /**
    * Opcode 15 with a 7-byte payload: the big-endian int, then the three bytes in argument order.
    * Returns null if a write fails.
    */
   public static Packet ofIntAndBytes(int value, byte first, byte second, byte third) {
      Packet packet = new Packet((short)15);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      Packet result;
      try {
         out.writeInt(value);
         out.writeByte(first);
         out.writeByte(second);
         out.writeByte(third);
         packet.payload = bytes.toByteArray();
         result = packet;
      } catch (IOException e) {
         e.printStackTrace();
         result = null;
         return result;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Opcode -111 with a 13-byte payload: three big-endian ints and a trailing byte.
    */
   public static Packet ofThreeInts(int first, int second, int third, byte value) {
      Packet packet = new Packet((short)-111);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      Packet result;
      try {
         out.writeInt(first);
         out.writeInt(second);
         out.writeInt(third);
         out.writeByte(value);
         packet.payload = bytes.toByteArray();
         result = packet;
      } catch (IOException e) {
         e.printStackTrace();
         result = null;
         return result;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Opcode -100 with a 5-byte payload: kind, then the two shorts.
    */
   public static Packet ofShorts(byte kind, short first, short second) {
      Packet packet = new Packet((short)-100);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      Packet result;
      try {
         out.writeByte(kind);
         out.writeShort(first);
         out.writeShort(second);
         packet.payload = bytes.toByteArray();
         result = packet;
      } catch (IOException e) {
         e.printStackTrace();
         result = null;
         return result;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Opcode -102 with a 9-byte payload: kind, then the 8-byte value.
    */
   public static Packet ofByteAndLong(byte kind, long value) {
      Packet packet = new Packet((short)-102);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      Packet result;
      try {
         out.writeByte(kind);
         out.writeLong(value);
         packet.payload = bytes.toByteArray();
         result = packet;
      } catch (IOException e) {
         e.printStackTrace();
         result = null;
         return result;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Opcode -101 with a 3-byte payload holding the three bytes in order.
    */
   public static Packet ofBytes(byte first, byte second, byte third) {
      Packet packet = new Packet((short)-101);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      Packet result;
      try {
         out.writeByte(first);
         out.writeByte(second);
         out.writeByte(third);
         packet.payload = bytes.toByteArray();
         result = packet;
      } catch (IOException e) {
         e.printStackTrace();
         result = null;
         return result;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Writes the same layout that read parses: opcode byte, packed flags, the int targetId, a short
    * payload length and the payload. writeByte keeps only the low 8 bits of the short opcode. A
    * null payload is written as length 0 with no body. Opcode 19 with a 4-byte payload gives
    * 1+1+4+2+4 = 12 bytes. Any exception yields three zero bytes.
    */
   private byte[] serializeWithId() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      byte[] result = null;

      try {
         out.writeByte(this.opcode);
         out.writeByte(DrawUtil.toUnsigned(this.flags));
         out.writeInt(this.targetId);
         out.writeShort(this.payload == null?0:this.payload.length);
         if(this.payload != null) {
            out.write(this.payload);
         }

         result = bytes.toByteArray();
         return result;
      } catch (Exception e) {
         result = new byte[]{(byte)0, (byte)0, (byte)0};
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Same frame as serializeWithId without the target id, so the header is 4 bytes and a 5-byte
    * payload serializes to 9 bytes. A null payload gives length 0, and any exception yields three
    * zero bytes.
    */
   public final byte[] serialize() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      byte[] result = null;

      try {
         out.writeByte(this.opcode);
         out.writeByte(DrawUtil.toUnsigned(this.flags));
         out.writeShort(this.payload == null?0:this.payload.length);
         if(this.payload != null) {
            out.write(this.payload);
         }

         result = bytes.toByteArray();
         return result;
      } catch (Exception e) {
         result = new byte[]{(byte)0, (byte)0, (byte)0};
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Writes a count byte and then each packet's serialize output back to back, turning the whole
    * buffer into a string with DrawUtil.encodeToString. A null array writes only a count of 0. Two
    * packets with 1 and 3 payload bytes give 1+5+7 = 13 bytes before encoding. A null element
    * throws inside the loop; that is caught, and the encoding of two zero bytes is returned
    * instead.
    */
   public static String encodeList(Packet[] packets) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      String encoded;
      try {
         if(packets != null) {
            out.writeByte(packets.length);

            for(int i = 0; i < packets.length; ++i) {
               out.write(packets[i].serialize());
            }
         } else {
            out.writeByte(0);
         }

         byte[] data = bytes.toByteArray();
         encoded = DrawUtil.encode(data);
      } catch (Exception e) {
         e.printStackTrace();
         encoded = DrawUtil.encode(new byte[]{(byte)0, (byte)0});
         return encoded;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return encoded;
   }

   /**
    * Opcode 9 with no payload, so serialize writes a length of 0.
    */
   public static Packet ofEmpty() {
      return new Packet((short)9);
   }

   /**
    * Opcode 6 carrying the player code, server id, version code and client id. writeUTF puts a
    * two-byte length before the string bytes. Returns null on IOException.
    */
   public static Packet ofServerInfo() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeInt(GameState.session.player.code);
         out.writeInt(GameState.serverId);
         out.writeInt(GameState.versionCode);
         out.writeUTF(GameState.clientId);
         byte[] data = bytes.toByteArray();
         return new Packet((short)6, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 1 carrying the account name, session token, device id and platform, then enabled as 1
    * or 0 and two zero bytes.
    */
   public static Packet ofLoginInfo(boolean enabled) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeUTF(GameState.accountName);
         // writeUTF cannot take null, so a missing token is sent as an empty string.
         out.writeUTF(GameState.sessionToken == null?"":GameState.sessionToken);
         out.writeUTF(GameState.deviceId);
         out.writeUTF(GameState.platform);
         out.writeByte(enabled?1:0);
         out.writeByte(0);
         out.writeByte(0);
         byte[] data = bytes.toByteArray();
         return new Packet((short)1, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 3. The strings go in this order: account, first, second, platform, locale, device id,
    * then a zero byte, channel, agent and last.
    */
   public static Packet ofLogin(String first, String second, String last) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeUTF(GameState.accountName);
         out.writeUTF(first);
         out.writeUTF(second);
         out.writeUTF(GameState.platform);
         out.writeUTF(GameState.locale);
         out.writeUTF(GameState.deviceId);
         out.writeByte(0);
         out.writeUTF(GameState.channel);
         out.writeUTF(GameState.agent);
         out.writeUTF(last);
         byte[] data = bytes.toByteArray();
         return new Packet((short)3, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 19 with the int as a 4-byte payload.
    */
   public static Packet ofInt(int value) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeInt(value);
         byte[] data = bytes.toByteArray();
         return new Packet((short)19, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 5 carrying the client id, the name, five bytes and the version code as an int.
    */
   public static Packet ofNamedFlags(String name, byte first, byte second, byte third, byte fourth, byte fifth) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeUTF(GameState.clientId);
         out.writeUTF(name);
         out.writeByte(first);
         out.writeByte(second);
         out.writeByte(third);
         // the fifth value goes before the fourth on the wire
         out.writeByte(fifth);
         out.writeByte(fourth);
         out.writeInt(GameState.versionCode);
         byte[] data = bytes.toByteArray();
         return new Packet((short)5, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 14 with a 2-byte payload: the item's tile x and tile y, each cut to its low 8 bits.
    */
   public static Packet ofItem(Player item) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      Packet result;
      try {
         out.writeByte(item.getTileX());
         out.writeByte(item.getTileY());
         byte[] data = bytes.toByteArray();
         result = new Packet((short)14, data);
      } catch (IOException e) {
         e.printStackTrace();
         result = null;
         return result;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Packs leading strings from lines into one opcode 12 packet, then removes count elements from
    * the front of the vector. Returns null for an empty vector, when nothing fits, or on any
    * exception.
    */
   public static Packet ofBatch(Vector lines, int maxSize) {
      if(lines.isEmpty()) {
         return null;
      } else {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         try {
            // Strings that encode to null or zero bytes are skipped and not counted. size starts
            // at 4 and grows by each encoded length, and the first string that pushes it past
            // maxSize ends the batch. With maxSize 20 and encodings of 10 and 8 bytes: 4+10 = 14
            // fits, 14+8 = 22 stops, so count is 1.
            int size = 4;
            int count = 0;
            // placeholder for the entry count, filled in once the batch is built
            out.writeByte(0);

            for(int i = 0; i < lines.size(); ++i) {
               byte[] encoded;
               if((encoded = DrawUtil.toBytes((String)lines.elementAt(i))) != null && encoded.length > 0) {
                  if((size += encoded.length) > maxSize) {
                     break;
                  }

                  ++count;
                  out.write(encoded);
               }
            }

            if(count == 0) {
               return null;
            }

            for(int i = 0; i < count; ++i) {
               lines.removeElementAt(0);
            }

            byte[] data;
            (data = bytes.toByteArray())[0] = (byte)count;
            return new Packet((short)12, data);
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         } finally {
            DrawUtil.closeQuietly(out);
            DrawUtil.closeQuietly(bytes);
         }
      }
   }

   /**
    * Opcode 21 with a one-byte payload; writeByte keeps only the low 8 bits, so 300 is sent as 44.
    */
   public static Packet ofSmallInt(int value) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeByte(value);
         byte[] data = bytes.toByteArray();
         return new Packet((short)21, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 22 with the short as a 2-byte payload.
    */
   public static Packet ofShort(short value) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(value);
         byte[] data = bytes.toByteArray();
         return new Packet((short)22, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 23 with a 6-byte payload: the short id, then the int.
    */
   public static Packet ofShortInt(short id, int value) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(id);
         out.writeInt(value);
         byte[] data = bytes.toByteArray();
         return new Packet((short)23, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 24 with the short code as a 2-byte payload.
    */
   public static Packet ofShortCode(short code) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(code);
         byte[] data = bytes.toByteArray();
         return new Packet((short)24, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 31 with a 6-byte payload: first byte, the int, then the last byte.
    */
   public static Packet ofByteIntByte(byte first, int value, byte last) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeByte(first);
         out.writeInt(value);
         out.writeByte(last);
         byte[] data = bytes.toByteArray();
         return new Packet((short)31, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 33 with a 3-byte payload. Incoming packets with this opcode go through read, which
    * instead takes targetId and slot from payload bytes 8 and 9.
    */
   public static Packet ofShortByte(short id, byte value) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(id);
         out.writeByte(value);
         byte[] data = bytes.toByteArray();
         return new Packet((short)33, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode -106. The body is kind, a length byte and the extra bytes (length 0 for null), the
    * name, two bytes and the x and y shorts; it is then written again behind a two-byte length of
    * its own. With no extra and the name "ab", the body is 1+1+4+1+1+2+2 = 12 bytes and the
    * payload 14. children is stored on the packet by reference.
    */
   private static Packet ofCompound(byte kind, byte[] extra, String name, byte first, byte second, short x, short y, Packet[] children) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeByte(kind);
         if(extra == null) {
            out.writeByte(0);
         } else {
            out.writeByte(extra.length);
            out.write(extra);
         }

         out.writeUTF(name);
         out.writeByte(first);
         out.writeByte(second);
         out.writeShort(x);
         out.writeShort(y);
         byte[] body = bytes.toByteArray();
         // the body is prefixed with its own length
         ByteArrayOutputStream framedBytes = new ByteArrayOutputStream();
         DataOutputStream framedOut = new DataOutputStream(framedBytes);
         framedOut.writeShort(body.length);
         framedOut.write(body);
         Packet packet;
         (packet = new Packet((short)-106, framedBytes.toByteArray())).children = children;
         return packet;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

  // Plays the unit's effect animation one step per call and applies the result once it ends.
  private void playCompoundEffect()
  {
    // Without an active pursuit there is nothing to animate, so the packet ends at once instead of
    // waiting.
    if (MainCanvas.activePursuit == null)
    {
      state = STATE_COMPLETE;
      return;
    }

    try
    {
      // The payload is parsed from the start on every call because only loadStage survives between
      // calls. Skipped fields are still read so that later offsets stay aligned.
      final ByteArrayInputStream bis = new ByteArrayInputStream(payload);
      final DataInputStream dis = new DataInputStream(bis);
      dis.readShort();
      final byte unitId = dis.readByte();
      final byte mask = dis.readByte();
      // The signed count byte sizes the unit bitmap. Zero or a negative count leaves the bitmap
      // null and consumes no bitmap bytes; a count of 2 reads two bitmap bytes before the UTF
      // string.
      final byte[] bitmap = mask > 0 ? new byte[mask] : null;
      if (bitmap != null)
      {
        dis.readFully(bitmap);
      }
      dis.readUTF();
      final byte level = dis.readByte();
      dis.readByte();
      dis.readShort();
      // The read order fixes the layout: a short, the unit id, the count, the bitmap, a UTF
      // string, the level, a byte, a short, then this position short.
      final short position = dis.readShort();
      Packet[] savedDependencies = children;
      final Pet pet = MainCanvas.activePursuit.getUnitAt((int) unitId);
      // A unit that is gone or dead ends the packet without running dependencies or spawning
      // sprites.
      if (pet == null || pet.isDead())
      {
        state = STATE_COMPLETE;
        return;
      }
      // These are the units selected by the bitmap. The array is indexed in parallel with the
      // companions built below, and its entries may be null.
      final Pet[] positions = MainCanvas.activePursuit.pickUnits(MainCanvas.activePursuit.units, bitmap, true);
      if (loadStage == LOAD_STEP_INITIAL)
      {
        pet.setPlayState(level, 0);
        SpriteSet spriteSet;
        // Per-target selectors are made only when the selector sprite set exists and reports
        // ready. Otherwise the pet itself is the single companion, so its own animation drives the
        // timing.
        if ((spriteSet = ((SpriteSet[]) attachment)[ATTACHMENT_IDX_SELECTOR]) != null && spriteSet.isReady())
        {
          pet.companions = new Selector[positions.length];
          for (int i = 0; i < pet.companions.length; ++i)
          {
            if (positions[i] != null)
            {
              pet.companions[i] = new Selector(spriteSet);
              pet.companions[i].x = positions[i].x;
              pet.companions[i].y = positions[i].y;
              // Selectors start selected only when the pet stands on the left side (slots 0 to 9).
              pet.companions[i].selected = pet.onPlayerSide;
              pet.companions[i].setPlayState(0, 0);
              // Registering hands each selector to the pursuit; playCompoundEffect itself only
              // polls its animation.
              MainCanvas.activePursuit.addOverlay(pet.companions[i]);
            }
          }
        }
        else
        {
          pet.companions = new Selector[] { pet };
        }
      }
      // Incremented on every call that reaches this point, so the setup above never repeats while
      // the animation keeps running.
      ++loadStage;
      Animation animation = null;
      if (pet.companions != null)
      {
        // If several companions exist, the last non-null one supplies the animation that times the
        // effect.
        for (int k = 0; k < pet.companions.length; ++k)
        {
          if (pet.companions[k] != null)
          {
            animation = pet.companions[k].getItem();
          }
        }
      }
      // With no animation to wait for, dependencies are forced through, the effect sprites spawn
      // immediately, and the packet completes in this same call.
      if (animation == null)
      {
        finishAll(savedDependencies);
        MainCanvas.activePursuit.spawnSprites(positions, position, false, ((SpriteSet[]) attachment)[ATTACHMENT_IDX_ANIMATION]);
        MainCanvas.activePursuit.refreshUnits(positions);
        state = STATE_COMPLETE;
      }
      else
      {
        // When dependencies exist, the trigger frame spawns the effect sprites and refreshes the
        // units before the animation has ended.
        if (animation.isTriggerFrame() && savedDependencies != null)
        {
          MainCanvas.activePursuit.spawnSprites(positions, position, false, ((SpriteSet[]) attachment)[ATTACHMENT_IDX_ANIMATION]);
          MainCanvas.activePursuit.refreshUnits(positions);
        }
        if (animation.isFinished())
        {
          finishAll(savedDependencies);
          // At the end, a non-looping animation with dependencies spawns and refreshes again; in
          // every other case the targeted units are cleaned instead.
          if (animation.getLoopFrames() == null && savedDependencies != null)
          {
            MainCanvas.activePursuit.spawnSprites(positions, position, false, ((SpriteSet[]) attachment)[ATTACHMENT_IDX_ANIMATION]);
            MainCanvas.activePursuit.refreshUnits(positions);
          }
          else
          {
            MainCanvas.activePursuit.cleanUnits(positions);
          }
          // Clears companions so the pet keeps no selectors from this effect after completion.
          pet.companions = null;
          state = STATE_COMPLETE;
        }
      }
    }
    catch (Exception e)
    {
      // Any parse or playback error ends the packet rather than leaving it in progress; the stack
      // trace is the only record.
      e.printStackTrace();
      state = STATE_COMPLETE;
    }
  }

  /**
   * Runs each packet synchronously, in array order, by calling execute until isFinished holds, so
   * every dependency's effect is applied before the caller applies its own. A null array does
   * nothing.
   */
  private static void finishAll(final Packet[] packets)
  {
    if (packets == null)
    {
      return;
    }
    for (int i = 0; i < packets.length; i++)
    {
      while (!packets[i].isFinished())
      {
        packets[i].execute();
      }
    }
  }

  /**
   * Three-byte payload under code 34: the short big-endian, then the byte.
   */
  public static Packet encodeShortByte(final short shortValue, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue);
      data.writeByte(byteValue);
      // DataOutputStream writes straight through to the byte stream, so toByteArray already holds
      // every field without a flush.
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 34, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      // The finally block closes both streams after the return value has been computed; closing a
      // ByteArrayOutputStream does not affect bytes already copied out.
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Five bytes under code 39: the int, then the byte.
   */
  public static Packet encodeIntWithByte(final int intValue, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      data.writeByte(byteValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 39, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Four-byte int payload under code 40.
   */
  public static Packet encodeInt(final int value)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(value);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 40, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Two-byte payload under code 42.
   */
  public static Packet encodeBytePair(final byte value1, final byte value2)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeByte(16);
      data.writeByte(1);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 42, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Sets the payload directly from DrawUtil.intToBytes instead of using a stream, so there is no
   * IOException path and the result is never null.
   */
  public static Packet encodeIntData(final int intValue)
  {
    final Packet packet = new Packet((short) 50);
    packet.payload = DrawUtil.intToBytes(intValue);
    return packet;
  }

  /**
   * Five bytes under code 51: the int, then the byte. encodeIntAndFlag and encodeIntAndKind use
   * the same layout with codes 59 and 54.
   */
  public static Packet encodeIntAndByte(final int intValue, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      data.writeByte(byteValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 51, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Same direct-payload approach as encodeIntData, under code 58.
   */
  public static Packet encodeIntBlob(final int intValue)
  {
    final Packet packet = new Packet((short) 58);
    packet.payload = DrawUtil.intToBytes(intValue);
    return packet;
  }

  /**
   * Same int-then-byte layout as encodeIntAndByte, under code 59.
   */
  public static Packet encodeIntAndFlag(final int intValue, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      data.writeByte(byteValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 59, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Same int-then-byte layout as encodeIntAndByte, under code 54.
   */
  public static Packet encodeIntAndKind(final int intValue, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      data.writeByte(byteValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 54, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Eight bytes under code 56: the two ints in argument order.
   */
  public static Packet encodeIntPair(final int intValue1, final int intValue2)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue1);
      data.writeInt(intValue2);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 56, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Fourteen bytes under code 60: the selfId int, the petId short, a zero int, then the item-table
   * id looked up from petId.
   */
  public static Packet encodeIntShortInt(final int selfId, final short petId, final int tgtId)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(selfId);
      data.writeShort(petId);
      data.writeInt(0);
      // GameState.session must be non-null here. A failure in the lookup is not an IOException,
      // so it propagates to the caller.
      data.writeInt(GameState.session.player.getItemIdAt(petId));
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 60, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Thirteen bytes under code 61: two shorts, the byte, the item-table id of the first short, then
   * a second int chosen by the byte.
   */
  public static Packet encodeShortPairByte(final short shortValue1, final short shortValue2, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue1);
      data.writeShort(shortValue2);
      data.writeByte(byteValue);
      data.writeInt(GameState.session.player.getItemIdAt(shortValue1));
      // A byte value of 2 writes zero in place of the second id; any other value looks up the
      // second short. For example, byteValue 2 gives the ids [id(first), 0].
      if (byteValue == 2)
      {
        data.writeInt(0);
      }
      else
      {
        data.writeInt(GameState.session.player.getItemIdAt(shortValue2));
      }
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 61, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Same layout as encodeShortPairByte, but both looked-up ids are always written, under code 62.
   */
  public static Packet encodeShortPairByteB(final short shortValue1, final short shortValue2, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue1);
      data.writeShort(shortValue2);
      data.writeByte(byteValue);
      data.writeInt(GameState.session.player.getItemIdAt(shortValue1));
      data.writeInt(GameState.session.player.getItemIdAt(shortValue2));
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 62, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Variable-length chat payload under code 20.
   */
  public static Packet encodeItem(final ChatMessage chatMessage)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeByte(chatMessage.channel);
      // writeUTF prefixes a two-byte length. It throws UTFDataFormatException, an IOException,
      // when the encoded text exceeds 65535 bytes, and this method then returns null.
      data.writeUTF(chatMessage.text);
      data.writeInt(chatMessage.subType);
      // A null target name is sent as an empty string, so the field is always present as just its
      // two zero length bytes.
      data.writeUTF(chatMessage.targetName == null ? "" : chatMessage.targetName);
      data.write(chatMessage.highlight);
      // The entry count is one byte, followed by three bytes per entry: a byte and a short. Two
      // entries add 1 + 2 × 3 = 7 bytes.
      data.writeByte(chatMessage.linkData == null ? 0 : chatMessage.linkData.length);
      if (chatMessage.linkData != null)
      {
        for (int i = 0; i < chatMessage.linkData.length; ++i)
        {
          data.writeByte(chatMessage.linkData[i][0]);
          data.writeShort(chatMessage.linkData[i][1]);
        }
      }
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 20, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Four-byte int payload under code 10; encodeInt and encodeIntValue use the same layout with
   * codes 40 and 73.
   */
  public static Packet encodeIntId(final int intValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 10, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  public static Packet encodeShortList(final short shortValue, final Vector list)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue);
      // A null list omits the count byte entirely, so the item-table id follows the short
      // directly; an empty list writes a count of zero. Each element must be a SkillEffect and
      // adds three bytes.
      if (list != null)
      {
        final int size = list.size();
        data.writeByte(size);
        for (int i = 0; i < size; ++i)
        {
          final SkillEffect skillEffect = (SkillEffect) list.elementAt(i);
          data.writeByte(skillEffect.rangeType);
          data.writeByte(skillEffect.targetType);
          data.writeByte(skillEffect.type);
        }
      }
      // The trailing id is looked up from the leading short.
      data.writeInt(GameState.session.player.getItemIdAt(shortValue));
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 65, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  public static Packet encodeShortArray(final short[] pairs)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    // A null array returns null after closing the streams here, because the finally block below
    // has not been entered yet.
    if (pairs == null)
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
      return null;
    }
    try
    {
      // The array needs at least six elements: indexes 0 and 5 are written first, and indexes 1 to
      // 4 are filtered.
      data.writeShort(pairs[0]);
      data.writeShort(pairs[5]);
      byte count = 0;
      // Slots 1 to 4 that hold -1 are neither counted nor written. For example, {7, 3, -1, 9, -1,
      // 2} writes 7, 2, count 2, then 3 and 9.
      for (int i = 1; i < 5; ++i)
      {
        if (pairs[i] != -1)
        {
          ++count;
        }
      }
      data.writeByte(count);
      for (int i = 1; i < 5; ++i)
      {
        if (pairs[i] != -1)
        {
          data.writeShort(pairs[i]);
        }
      }
      // The trailing id comes from index 0.
      data.writeInt(GameState.session.player.getItemIdAt(pairs[0]));
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 66, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Eight bytes under code 67; unlike the other lookups, this id is taken from the second short.
   */
  public static Packet encodeShortPair(final short shortValue1, final short shortValue2)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue1);
      data.writeShort(shortValue2);
      data.writeInt(GameState.session.player.getItemIdAt(shortValue2));
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 67, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  public static Packet encodeByteIntString(final byte byteValue, final int intValue, final String text)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeByte(byteValue);
      data.writeInt(intValue);
      // A null text is sent as an empty string under code 70.
      data.writeUTF(text == null ? "" : text);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 70, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Five bytes under code 71: the byte, then the int.
   */
  public static Packet encodeByteInt(final byte byteValue, final int intValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeByte(byteValue);
      data.writeInt(intValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 71, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Three bytes under code 72, in argument order.
   */
  public static Packet encodeThreeBytes(final byte byteValue1, final byte byteValue2, final byte byteValue3)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeByte(byteValue1);
      data.writeByte(byteValue2);
      data.writeByte(byteValue3);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 72, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  public static Packet encodeIntValue(final int intValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 73, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Writes nine shorts, four from row 0 and then five from row 1, for 18 bytes under code 80. Each
   * int keeps only its low 16 bits. Shorter rows throw ArrayIndexOutOfBoundsException, which the
   * IOException catch does not handle.
   */
  public static Packet encodeIntGrid(final int[][] gridValues)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(gridValues[0][0]);
      data.writeShort(gridValues[0][1]);
      data.writeShort(gridValues[0][2]);
      data.writeShort(gridValues[0][3]);
      data.writeShort(gridValues[1][0]);
      data.writeShort(gridValues[1][1]);
      data.writeShort(gridValues[1][2]);
      data.writeShort(gridValues[1][3]);
      data.writeShort(gridValues[1][4]);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 80, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Same three-byte short-then-byte layout as encodeShortByte, under code 81.
   */
  public static Packet encodeShortByteA(final short shortValue, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue);
      data.writeByte(byteValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 81, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Nine bytes under code 82: the int, two shorts, then the byte.
   */
  public static Packet encodeIntShortsByte(final int intValue, final short shortValue1, final short shortValue2, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      data.writeShort(shortValue1);
      data.writeShort(shortValue2);
      data.writeByte(byteValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 82, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Code 41 with a null payload field rather than an empty array.
   */
  public static Packet emptyPacket()
  {
    return new Packet((short) 41, null);
  }

  /**
   * Six bytes under code 86: the int, then the short.
   */
  public static Packet encodeIntShort(final int intValue, final short shortValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      data.writeShort(shortValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 86, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Four bytes under code 87, with no item-table lookup, unlike encodeShortPair.
   */
  public static Packet encodeShortPairB(final short shortValue1, final short shortValue2)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue1);
      data.writeShort(shortValue2);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 87, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Four-byte payload under code 83.
   */
  public static Packet encodeShortBytes(final short shortValue, final byte byteValue1, final byte byteValue2)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue);
      data.writeByte(byteValue1);
      data.writeByte(0);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 83, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * 26 bytes under code 84: the five arguments in order (10 bytes), then the player's four
   * currencies (gold, silver, copper, guild contribution) as ints.
   */
  public static Packet encodeStatusA(final short shortValue, final int intValue, final byte byteValue, final short shortValue2, final byte byteValue2)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue);
      data.writeInt(intValue);
      data.writeByte(byteValue);
      data.writeShort(shortValue2);
      data.writeByte(byteValue2);
      // The currencies are read when the packet is built, so they reflect the player's values at
      // that moment.
      data.writeInt(GameState.session.player.getCoinGold());
      data.writeInt(GameState.session.player.getCoinSilver());
      data.writeInt(GameState.session.player.getCoinCopper());
      data.writeInt(GameState.session.player.getContribution());
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 84, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Same fields as encodeStatusA with the byte and int swapped, so 26 bytes under code 85.
   */
  public static Packet encodeStatusB(final short shortValue, final byte byteValue, final int intValue, final short shortValue2, final byte byteValue2)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue);
      data.writeByte(byteValue);
      data.writeInt(intValue);
      data.writeShort(shortValue2);
      data.writeByte(byteValue2);
      data.writeInt(GameState.session.player.getCoinGold());
      data.writeInt(GameState.session.player.getCoinSilver());
      data.writeInt(GameState.session.player.getCoinCopper());
      data.writeInt(GameState.session.player.getContribution());
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 85, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Eleven bytes under code 16: the short, three bytes, then the int.
   */
  public static Packet encodeShortBytesInt(final short shortValue, final byte byteValue1, final byte byteValue2, final byte byteValue3, final int intValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue);
      data.writeByte(byteValue1);
      data.writeByte(byteValue2);
      data.writeByte(byteValue3);
      data.writeInt(intValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 16, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Builds the four bytes by hand. The short is split high byte first, matching DataOutputStream's
   * order, so 0x0123 gives 0x01 then 0x23.
   */
  public static Packet encodeByteShortByte(final byte byteValue1, final short shortValue, final byte byteValue2)
  {
    final Packet packet = new Packet((short) 90);
    packet.payload = new byte[4];
    packet.payload[0] = byteValue1;
    packet.payload[1] = (byte) (shortValue >> 8);
    packet.payload[2] = (byte) shortValue;
    packet.payload[3] = 20;
    return packet;
  }

  /**
   * Same direct int payload as encodeIntData, under code 91.
   */
  public static Packet encodeIntBlob2(final int intValue)
  {
    final Packet packet = new Packet((short) 91);
    packet.payload = DrawUtil.intToBytes(intValue);
    return packet;
  }

    /**
     * Layout: int level, three UTF strings, six ints, a count byte fixed at 3, then three pairs of
     * (short slot, byte flag). slots and slotFlags must each hold at least three entries or the
     * loop throws ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
     */
    public static Packet createPlayerState(GameRecord record) {
        Packet p = new Packet((short) 92);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(record.level);
            // writeUTF throws UTFDataFormatException, an IOException, when a string encodes to
            // more than 65535 bytes, so the method then returns null; a null string throws
            // NullPointerException instead, which escapes.
            dos.writeUTF(record.description);
            dos.writeUTF(record.extra);
            dos.writeUTF(record.iconName);
            dos.writeInt(record.goldCost);
            dos.writeInt(record.coinCost);
            dos.writeInt(record.itemCost);
            dos.writeInt(record.rewardA);
            dos.writeInt(record.rewardB);
            dos.writeInt(record.rewardC);
            dos.writeByte(3);
            for (int i = 0; i < 3; i++) {
                // writeShort keeps only the low 16 bits, so a slot of 70000 is sent as 4464.
                dos.writeShort(record.slots[i]);
                dos.writeByte(record.slotFlags[i]);
            }
            // The return inside try still runs the finally block; closing in-memory streams does
            // not alter the byte array already copied out.
            p.payload = bos.toByteArray();
            return p;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return null;
    }

    /**
     * Five-byte payload: the record id, then -1 when requirements is set or 0 when it is null; the
     * contents of requirements are never written.
     */
    public static Packet createStatusFlag(GameRecord record) {
        Packet p = new Packet((short) 93);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(record.id);
            if (record.requirements != null) {
                dos.writeByte(-1);
            } else {
                dos.writeByte(0);
            }
            p.payload = bos.toByteArray();
            return p;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return null;
    }

    /**
     * The payload is whatever DrawUtil.intToBytes produces for the id; ofRawPayload and
     * createRawBlock build the same shape under codes 97 and 105.
     */
    public static Packet ofRawData(int id) {
        Packet p = new Packet((short) 94);
        p.payload = DrawUtil.intToBytes(id);
        return p;
    }

    /**
     * Marks another unit as running a stall: the payload is one UTF string, which becomes the
     * unit's note, and the unit is switched to the stall sprite (a_shop_1), the same sprite
     * enterStall gives the local player.
     */
    private void startStall() {
        this.state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            String key = dis.readUTF();
            PlayerUnit u = GameState.findUnitById(this.targetId);
            // The unit may not be known locally; returning here still runs the finally block, and
            // state is already 1.
            if (u == null) {
                return;
            }
            u.setShopSlot(true);
            u.refresh();
            // setPlayState(0, true) follows every sprite change in this class, in startStall,
            // endStall and enterStall alike.
            u.setPlayState(0, true);
            u.note = key;
            GameState.addSystemText(u.label + "开始摆摊！");
        } catch (IOException e) {
            e.printStackTrace();
            this.state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    public static Packet createBare() {
        return new Packet((short) 100);
    }

    /**
     * Reverses a stall for the unit in targetId, restoring its normal sprite. The local player's
     * stall is torn down completely, while for another player only an open screen showing that
     * stall is closed.
     */
    private void endStall() {
        this.state = STATE_COMPLETE;
        PlayerUnit u = GameState.findUnitById(this.targetId);
        if (u == null) {
            return;
        }
        u.setShopSlot(false);
        u.refresh();
        u.setPlayState(0, true);
        // The local player's stall is matched by code: its item lists are restored and cleared,
        // and the shop icons go back to the defaults that enterStall replaced with booth.png.
        if (u.code == GameState.session.player.code) {
            GameState.session.player.onCopied();
            Container sf = MainCanvas.instance.setFrame(114);
            if (sf != null) {
                ((StallScreen) sf).removeFromStack();
            }
            // restoreItems runs before stallEntries and stallItems are nulled, so it can still
            // read the stall lists.
            StallScreen.restoreItems();
            StallScreen.stallEntries = null;
            StallScreen.stallItems = null;
            StallScreen.clearEmptyItems();
            MainCanvas.instance.showMessage("摆摊结束！");
            GameState.tileMap.image = GameState.menuImage;
            GameState.tileMap.altImage = GameState.drugImage;
        } else if (u.code != GameState.session.player.code) {
            Container sf2 = MainCanvas.instance.setFrame(114);
            if (sf2 != null) {
                StallScreen stall = (StallScreen) sf2;
                if (u.code == stall.slot) {
                    ((StallScreen) sf2).dismiss();
                    MainCanvas.instance.showMessage("当前摆摊已结束！");
                }
            } else {
                GameState.addSystemText(u.label + "摆摊结束！");
            }
        }
    }

    /**
     * Layout: UTF title, then for each vector a count byte followed by each Record's writeTo
     * output; enterStall reads the same layout back.
     */
    public static Packet createBoothItems(String title, Vector items1, Vector items2) {
        Packet p = new Packet((short) 96);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeUTF(title);
            // The size is narrowed to a byte, so 130 entries become -126: the header carries -126
            // and the loop writes no records, because i < -126 is false at once.
            byte n1 = (byte) items1.size();
            dos.writeByte(n1);
            for (int i = 0; i < n1; i++) {
                Record ie = (Record) items1.elementAt(i);
                ie.writeTo(dos);
            }
            byte n2 = (byte) items2.size();
            dos.writeByte(n2);
            for (int i = 0; i < n2; i++) {
                Record ie = (Record) items2.elementAt(i);
                ie.writeTo(dos);
            }
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Decodes a createBoothItems-shaped payload for the local player. The title is read only to
     * move past it, and the first list becomes StallScreen.stallEntries.
     */
    private void enterStall() {
        this.state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readUTF();
            Vector items1 = new Vector();
            // A negative count, such as one wrapped at encoding time, skips the loop, leaving the
            // list empty.
            byte n1 = dis.readByte();
            for (int i = 0; i < n1; i++) {
                items1.addElement(Record.readFrom(dis));
            }
            Vector items2 = new Vector();
            byte n2 = dis.readByte();
            for (int i = 0; i < n2; i++) {
                items2.addElement(Record.readFrom(dis));
            }
            StallScreen.stallEntries = items1;
            Container sf = MainCanvas.instance.setFrame(114);
            if (sf != null) {
                ((StallScreen) sf).reload();
            }
            // Entering booth mode happens once: the flag, the notice, closing the open frame and
            // the booth.png icon apply only on the first transition, while the sprite below is set
            // on every call.
            if (!GameState.session.player.isShopSlot()) {
                GameState.session.player.setShopSlot(true);
                MainCanvas.instance.showMessage("已进入摆摊状态，将不能进行其他任何操作。");
                if (sf != null) {
                    sf.dismiss();
                }
                GameState.tileMap.altImage = DrawUtil.loadImage("/booth.png");
                GameState.tileMap.image = GameState.tileMap.altImage;
            }
            GameState.session.player.refresh();
            GameState.session.player.setPlayState(0, true);
            // firstOpen makes settleStock run a single time until other code sets the flag again.
            if (StallScreen.firstOpen) {
                StallScreen.settleStock();
                StallScreen.firstOpen = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    public static Packet ofRawPayload(int data) {
        Packet p = new Packet((short) 97);
        p.payload = DrawUtil.intToBytes(data);
        return p;
    }

    /**
     * Decodes the stall contents for player playerCode and opens a StallScreen on them. Each
     * record is byte kind, short quantity, three ints, a short marker and, when the marker is
     * positive, an Item3. kind is used as the array index for the item.
     */
    private void applyStallInventory() {
        this.state = STATE_COMPLETE;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int playerCode = dis.readInt();
            short targetCode = dis.readShort();
            Vector stallRecords = new Vector();
            ItemSlot[] inventoryItems = null;
            byte stallCount = dis.readByte();
            // The array is sized from the largest kind seen: kinds 0, 3 and 1 give length 4, with
            // index 2 left null. With duplicate kinds the later record wins.
            if (stallCount > 0) {
                byte maxSlotIndex = 0;
                for (int i = 0; i < stallCount; i++) {
                    Record ri = new Record();
                    ri.kind = dis.readByte();
                    if (ri.kind > maxSlotIndex) {
                        maxSlotIndex = ri.kind;
                    }
                    ri.quantity = dis.readShort();
                    ri.startTime = dis.readInt();
                    ri.endTime = dis.readInt();
                    ri.duration = dis.readInt();
                    short ser = dis.readShort();
                    if (ser > 0) {
                        Item3 item = Item3.readFrom(dis);
                        if (item != null) {
                            // The item's gold, silver and copper fields are overwritten with the
                            // record's three int fields, so the values shown come from this packet
                            // rather than from the serialised item.
                            ri.recordId = item.code;
                            item.gold = ri.startTime;
                            item.silver = ri.endTime;
                            item.copper = ri.duration;
                            // Quantity is narrowed to a byte for ItemSlot, so 300 becomes 44.
                            ri.item = new ItemSlot(item, (byte) ri.quantity);
                        }
                    }
                    stallRecords.addElement(ri);
                }
                inventoryItems = new ItemSlot[maxSlotIndex + 1];
                for (int i = 0; i < stallRecords.size(); i++) {
                    Record ri = (Record) stallRecords.elementAt(i);
                    inventoryItems[ri.kind] = ri.item;
                }
            }

            // The second section has the same record layout and must be read in full; it is the
            // last data read from the payload.
            Vector boothRecords = new Vector();
            byte boothCount = dis.readByte();
            if (boothCount > 0) {
                byte maxBoothSlot = 0;
                for (int i = 0; i < boothCount; i++) {
                    Record ri = new Record();
                    ri.kind = dis.readByte();
                    if (ri.kind > maxBoothSlot) {
                        maxBoothSlot = ri.kind;
                    }
                    ri.quantity = dis.readShort();
                    ri.startTime = dis.readInt();
                    ri.endTime = dis.readInt();
                    ri.duration = dis.readInt();
                    short ser2 = dis.readShort();
                    if (ser2 > 0) {
                        Item3 item = Item3.readFrom(dis);
                        if (item != null) {
                            ri.recordId = item.code;
                            item.gold = ri.startTime;
                            item.silver = ri.endTime;
                            item.copper = ri.duration;
                            ri.item = new ItemSlot(item, (byte) ri.quantity);
                        }
                    }
                    boothRecords.addElement(ri);
                }
                ItemSlot[] boothItems = new ItemSlot[maxBoothSlot + 1];
                for (int i = 0; i < boothRecords.size(); i++) {
                    Record ri = (Record) boothRecords.elementAt(i);
                    boothItems[ri.kind] = ri.item;
                }
            }
            // With no stall records the screen gets an empty array rather than null.
            if (inventoryItems == null) {
                inventoryItems = new ItemSlot[0];
            }
            StallScreen.stallEntries = stallRecords;
            StallScreen.stallItems = inventoryItems;
            StallScreen stall = new StallScreen(1, playerCode);
            Container sf = stall;
            stall.position = targetCode;
            sf.closeAndUnstack();
        } catch (IOException e) {
            e.printStackTrace();
            this.state = STATE_COMPLETE;
        } finally {
            DrawUtil.closeQuietly(bais);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Item update layout: int playerId, short targetId, then the record as int recordId, short
     * quantity, byte kind and three ints. This order differs from the record order that
     * applyStallInventory reads.
     */
    public static Packet createItemUpdate(int playerId, short targetId, Record ri) {
        Packet p = new Packet((short) 98);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(playerId);
            dos.writeShort(targetId);
            dos.writeInt(ri.recordId);
            dos.writeShort(ri.quantity);
            dos.writeByte(ri.kind);
            dos.writeInt(ri.startTime);
            dos.writeInt(ri.endTime);
            dos.writeInt(ri.duration);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Runs over several calls. The first call decodes the new coin totals and a removed slot,
     * refreshes any open stall screen and reads the child packets. Later calls step the children
     * through advanceChildren until it reports completion, and only then is state set to 1.
     */
    private void applyBoothSetup() {
        // loadStage is bumped before decoding, so a failed read is never retried; the catch sets
        // state to 1 instead.
        if (this.loadStage == LOAD_STEP_INITIAL) {
            this.loadStage++;
            ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
            DataInputStream dis = new DataInputStream(bais);
            try {
                Player pl = GameState.session.player;
                // The three ints are applied to the player in gold, silver, copper order; a
                // different send order would move coins between denominations.
                pl.setCoinGold(dis.readInt());
                pl.setCoinSilver(dis.readInt());
                pl.setCoinCopper(dis.readInt());
                byte removedSlot = dis.readByte();
                StallScreen.removeEntryBySlot(removedSlot);
                Container sf = MainCanvas.instance.setFrame(114);
                if (sf != null) {
                    StallScreen stall = (StallScreen) sf;
                    stall.refresh();
                    stall.refreshSelection();
                }
                this.children = readChildren(dis);
            } catch (IOException e) {
                e.printStackTrace();
                this.state = STATE_COMPLETE;
            }
        } else if (advanceChildren()) {
            this.state = STATE_COMPLETE;
        }
    }

    /**
     * 22-byte payload: int, short, short, then three ints. createStallRemove writes the identical
     * layout under code 103, so only the code tells the two apart.
     */
    public static Packet createStallMove(int playerId, short targetId, short reserved, int srcArr, int targetArr, int count) {
        Packet p = new Packet((short) 102);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(playerId);
            dos.writeShort(targetId);
            dos.writeShort(reserved);
            dos.writeInt(srcArr);
            dos.writeInt(targetArr);
            dos.writeInt(count);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    public static Packet createStallRemove(int playerId, short targetId, short reserved, int srcArr, int targetArr, int count) {
        Packet p = new Packet((short) 103);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(playerId);
            dos.writeShort(targetId);
            dos.writeShort(reserved);
            dos.writeInt(srcArr);
            dos.writeInt(targetArr);
            dos.writeInt(count);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Five bytes: the id followed by the flag byte; createIdByte builds the same layout under code
     * 108.
     */
    public static Packet createWithFlag(int id, byte flag) {
        Packet p = new Packet((short) 104);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(id);
            dos.writeByte(flag);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    public static Packet createRawBlock(int data) {
        Packet p = new Packet((short) 105);
        p.payload = DrawUtil.intToBytes(data);
        return p;
    }

    /**
     * Six bytes: int id, then the short value.
     */
    public static Packet createIdShort(int id, short name) {
        Packet p = new Packet((short) 106);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(id);
            dos.writeShort(name);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Layout: four single bytes, int id, three bytes, a UTF name, two ints, then two trailing
     * bytes, the first of which is written as the literal 20.
     */
    public static Packet createCharacterData(byte race, byte gender, byte home, byte home2, int id, byte young, byte small, byte student, String name, int arr, int hp, byte f2, byte f3) {
        Packet p = new Packet((short) 107);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(race);
            dos.writeByte(gender);
            dos.writeByte(home);
            dos.writeByte(home2);
            dos.writeInt(id);
            dos.writeByte(young);
            dos.writeByte(small);
            dos.writeByte(student);
            dos.writeUTF(name);
            dos.writeInt(arr);
            dos.writeInt(hp);
            dos.writeByte(20);
            dos.writeByte(f3);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    public static Packet createIdByte(int id, byte data) {
        Packet p = new Packet((short) 108);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(id);
            dos.writeByte(data);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * The payload is always 13 bytes: a leading byte 1, busyTime, then two zero ints.
     */
    public static Packet createSlotInit(byte slot, int busyTime, int cooldown, int tag) {
        Packet p = new Packet((short) 110);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(1);
            dos.writeInt(busyTime);
            dos.writeInt(0);
            dos.writeInt(0);
            p.payload = bos.toByteArray();
            return p;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return null;
    }

    /**
     * Writes grid[0][0..3] then grid[1][0..4] as shorts after the id, 22 bytes in all; grid[0]
     * needs four entries and grid[1] five.
     */
    public static Packet createGridLayout(int id, int[][] grid) {
        Packet p = new Packet((short) 111);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(id);
            dos.writeShort(grid[0][0]);
            dos.writeShort(grid[0][1]);
            dos.writeShort(grid[0][2]);
            dos.writeShort(grid[0][3]);
            dos.writeShort(grid[1][0]);
            dos.writeShort(grid[1][1]);
            dos.writeShort(grid[1][2]);
            dos.writeShort(grid[1][3]);
            dos.writeShort(grid[1][4]);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * 16 bytes: two ints, a short, an int and a short, in that order.
     */
    public static Packet createPlacement(int id, int refId, short angle, int heading, short delta) {
        Packet p = new Packet((short) 112);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(id);
            dos.writeInt(refId);
            dos.writeShort(angle);
            dos.writeInt(heading);
            dos.writeShort(delta);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    public static Packet createIdPair(int id, int arr) {
        Packet p = new Packet((short) 113);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(id);
            dos.writeInt(arr);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * 11 bytes: an 8-byte long followed by three bytes; data1 is also copied into slot and
     * targetId.
     */
    public static Packet createTimedFlags(long time, byte data1, byte data2, byte count) {
        Packet p = new Packet((short) 114);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeLong(time);
            dos.writeByte(data1);
            dos.writeByte(data2);
            dos.writeByte(count);
            p.payload = bos.toByteArray();
            p.slot = data1;
            p.targetId = data1;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Shares code 114 with createTimedFlags but carries only one byte, so a reader must tell the
     * two apart by payload length.
     */
    public static Packet createSingleByte(byte data) {
        Packet p = new Packet((short) 114);
        p.payload = new byte[]{data};
        return p;
    }

    /**
     * Two-byte payload holding the short.
     */
    public static Packet createShortValue(short data) {
        Packet p = new Packet((short) 88);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeShort(data);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Fills a two-byte buffer directly through DrawUtil.writeShortAt at offset 0, with no stream
     * involved.
     */
    public static Packet createShortBuffer(short code) {
        Packet p = new Packet((short) 117);
        p.payload = new byte[2];
        DrawUtil.writeShortAt(p.payload, code, 0);
        return p;
    }

    /**
     * The byte array is prefixed by its length written as a single byte, which keeps only the low
     * 8 bits: 300 bytes of data are announced as 44 while all 300 are still written.
     */
    private static Packet createLongRecord(long time, byte type, byte count, int arr, String name, byte[] data, short cols, int id1, int f2, int f3, int f4) {
        Packet p = new Packet((short) -110);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeLong(time);
            dos.writeByte(type);
            dos.writeByte(count);
            dos.writeInt(arr);
            dos.writeUTF(name);
            dos.writeByte(data.length);
            dos.write(data);
            dos.writeShort(cols);
            dos.writeInt(id1);
            dos.writeInt(f2);
            dos.writeInt(f3);
            dos.writeInt(f4);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Same code 37 as createMessage, but a 0 byte sits between kind and the string, so the two
     * layouts differ by one byte after kind.
     */
    public static Packet createNamedMessage(byte kind, byte tag, String name) {
        Packet p = new Packet((short) 37);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(kind);
            dos.writeByte(0);
            dos.writeUTF(name);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * kind byte followed by the UTF message; a message longer than 65535 encoded bytes makes the
     * method return null.
     */
    public static Packet createMessage(byte kind, String msg) {
        Packet p = new Packet((short) 37);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(kind);
            dos.writeUTF(msg);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

    /**
     * Two-byte payload carrying the short id under code 118.
     */
    public static Packet createShortId(short id) {
        Packet p = new Packet((short) 118);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeShort(id);
            p.payload = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bos);
            DrawUtil.closeQuietly(dos);
        }
        return p;
    }

	/**
	 * Reads a pet slot from the first two bytes of the payload. A slot in range unlinks any
	 * current pet, makes that slot the player's pet slot, then takes the pet from it and redraws
	 * it. A slot out of range unlinks the pet and falls back to slot 0.
	 */
	private void handlePageSwitch() {
		this.state = STATE_COMPLETE;
		short id;
		// Pet slots start at 84
		if ((id = DrawUtil.readShort(this.payload, 0)) < 84 || id >= 84 + GameState.petSlotCount) {
			GameState.session.player.unlinkPartner();
			GameState.session.player.petSlot = 0;
			return;
		}
		// This branch unlinks a pet only when one is linked; the fallback branch above unlinks it
		// unconditionally.
		if (GameState.session.player.partner != null) {
			GameState.session.player.unlinkPartner();
		}
		GameState.session.player.petSlot = id;
		GameState.session.player.syncMinion();
		GameState.session.player.transferToPartner();
		// This is checked after the sync and transfer, so syncChildren runs only when the player
		// is not ready after them.
		if (!GameState.session.player.isReady()) {
			GameState.session.player.syncChildren();
		}
	}

	/**
	 * Code 29 with no payload assigned here. The other newEmptyPacket factories follow the same
	 * shape.
	 */
	public static Packet newEmptyPacket29() {
		return new Packet((short) 29);
	}

	/**
	 * Parses a count followed by that many MapData records, hands them to WorldMapPage and opens a
	 * new map page.
	 */
	private void readItemBatch() {
		this.state = STATE_COMPLETE;
		ByteArrayInputStream byteIn = new ByteArrayInputStream(this.payload);
		DataInputStream in = new DataInputStream(byteIn);

		try {
			short count;
			// A zero or negative count returns at once, leaving the world map locations untouched
			// and opening no page.
			if ((count = in.readShort()) <= 0) {
				return;
			}

			MapData[] locations = new MapData[count];

			for (int i = 0; i < locations.length; ++i) {
				// Records are read back to back, so each MapData.read call must consume exactly
				// one record. A truncated payload throws into the catch, and no page is opened.
				locations[i] = MapData.read(in);
			}

			WorldMapPage.setLocations(locations);
			(new WorldMapPage()).closeAndUnstack();
		} catch (Exception e) {
			e.printStackTrace();
			this.state = STATE_COMPLETE;
			return;
		} finally {
			DrawUtil.closeQuietly(byteIn);
			DrawUtil.closeQuietly((InputStream) in);
		}

	}

	/**
	 * Code 120: a UTF string followed by one zero byte. For example, "ab" gives 2+2+1 = 5 bytes.
	 */
	public static Packet buildStringPacket(String name, byte count) {
		Packet packet = new Packet((short) 120);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeUTF(name);
			out.writeByte(0);
			result = packet;
			packet.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 121: a four-byte int, then a UTF string. For example, id 7 with "ab" makes 4+2+2 = 8
	 * bytes.
	 */
	public static Packet buildIntStringPacket(int id, String name) {
		Packet packet = new Packet((short) 121);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeInt(id);
			out.writeUTF(name);
			result = packet;
			result.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 122: an int, one byte, then a UTF string.
	 */
	public static Packet buildIntByteStringPacket(int id, byte count, String name) {
		Packet packet = new Packet((short) 122);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeInt(id);
			out.writeByte(count);
			out.writeUTF(name);
			result = packet;
			result.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 123: the payload comes whole from DrawUtil.intBytes, so no stream is used and there is
	 * no null-returning path.
	 */
	public static Packet buildIntPayloadPacket(int id) {
		Packet packet;
		(packet = new Packet((short) 123)).payload = DrawUtil.intToBytes(id);
		return packet;
	}

	/**
	 * Code 124: two ints and a byte, always 9 bytes.
	 */
	public static Packet buildIntIntBytePacket(int first, int second, byte flag) {
		Packet packet = new Packet((short) 124);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeInt(first);
			out.writeInt(second);
			out.writeByte(flag);
			result = packet;
			result.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 126: two length-prefixed strings. For example, "ab" and "c" give 2+2+2+1 = 7 bytes, and
	 * the receiver can split them because each string carries its own length.
	 */
	public static Packet buildTwoStringPacket(String str1, String str2) {
		Packet packet = new Packet((short) 126);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeUTF(str1);
			out.writeUTF(str2);
			result = packet;
			result.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 127: a short, then a single byte, 3 bytes in all.
	 */
	public static Packet buildShortPacket(short s, byte count) {
		Packet packet = new Packet((short) 127);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeShort(s);
			out.writeByte(20);
			result = packet;
			result.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 128: an int, a short and two bytes, 8 bytes in all.
	 */
	public static Packet buildIntShortBytesPacket(int id, short s, byte b1, byte b2) {
		Packet packet = new Packet((short) 128);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeInt(id);
			out.writeShort(s);
			out.writeByte(20);
			out.writeByte(b2);
			result = packet;
			result.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 129: an int, then a byte, 5 bytes. Code 150 below uses the same layout.
	 */
	public static Packet buildIntBytePacket(int id, byte count) {
		Packet packet = new Packet((short) 129);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeInt(id);
			out.writeByte(count);
			result = packet;
			packet.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	public static Packet newEmptyPacket130() {
		return new Packet((short) 130);
	}

	/**
	 * Code 131: five ints in argument order, always 20 bytes.
	 */
	public static Packet buildFiveIntPacket(int first, int second, int third, int fourth, int fifth) {
		Packet packet = new Packet((short) 131);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeInt(first);
			out.writeInt(second);
			out.writeInt(third);
			out.writeInt(fourth);
			out.writeInt(fifth);
			result = packet;
			packet.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 132: two bytes written through a stream. Code 147 builds the same two-byte layout
	 * directly.
	 */
	public static Packet buildTwoBytePacket(byte b1, byte b2) {
		Packet packet = new Packet((short) 132);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeByte(b1);
			out.writeByte(b2);
			result = packet;
			packet.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 133: a lone two-byte short.
	 */
	public static Packet buildShortOnlyPacket(short s) {
		Packet packet = new Packet((short) 133);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeShort(s);
			result = packet;
			packet.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 134: built the same way as code 123, from DrawUtil.intBytes.
	 */
	public static Packet buildIntValuePacket(int id) {
		Packet packet;
		(packet = new Packet((short) 134)).payload = DrawUtil.intToBytes(id);
		return packet;
	}

	public static Packet newEmptyPacket11() {
		return new Packet((short) 11);
	}

	/**
	 * Builds login code 2 from three caller strings mixed with GameState values. The receiver
	 * reads the fields by position, so the write order here is the wire format.
	 */
	public static Packet buildLoginPacket(String firstField, String secondField, String lastField, boolean option) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		byte[] data;
		Packet result;
		try {
			// If any of these GameState strings is null, writeUTF throws NullPointerException. The
			// IOException catch does not take it, so it reaches the caller.
			out.writeUTF(GameState.accountName);
			out.writeUTF(firstField);
			out.writeUTF(secondField);
			out.writeUTF("" + GameState.serverId);
			out.writeUTF(GameState.versionString);
			out.writeUTF(GameState.platformName);
			out.writeUTF(GameState.channel);
			// Two zero bytes sit between the channel and the last string.
			out.writeByte(0);
			out.writeByte(0);
			out.writeUTF(lastField);
			data = buffer.toByteArray();
			result = new Packet((short) 2, data);
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 143: entryLimit + 1, the data length, the data, an int and a short. The payload is
	 * data.length + 10 bytes, so 6 bytes of data give 16.
	 */
	public static Packet buildDataBlockPacket(byte[] data, int value, short code) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			// writeShort keeps only the low 16 bits of entryLimit + 1; for example, entryLimit 9
			// writes 10.
			out.writeShort(GameState.entryLimit + 1);
			// A null data array throws NullPointerException here, outside the IOException catch.
			out.writeShort(data.length);
			out.write(data);
			out.writeInt(value);
			out.writeShort(code);
			result = new Packet((short) 143, buffer.toByteArray());
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 141: a one-byte length prefix, then the bytes. writeByte keeps only the low eight bits,
	 * so the prefix equals the length only for arrays of 0 to 255 bytes.
	 */
	public static Packet buildBytesPacket(byte[] dat) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeByte(dat.length);
			out.write(dat);
			return new Packet((short) 141, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 27: a short, then a byte, 3 bytes.
	 */
	public static Packet buildShortBytePacket(short s, byte count) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeShort(s);
			out.writeByte(count);
			return new Packet((short) 27, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code -114, the only negative code in this class, with no payload assigned.
	 */
	public static Packet newEmptyPacketNeg114() {
		return new Packet((short) -114);
	}

	/**
	 * Code 144: a byte, a short and a byte, 4 bytes.
	 */
	public static Packet buildByteShortBytePacket(byte b1, short s, byte b2) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeByte(b1);
			out.writeShort(s);
			out.writeByte(b2);
			return new Packet((short) 144, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 145 takes no arguments and carries only GameState.versionString (the MIDlet-Version) as a UTF string.
	 */
	public static Packet buildNamePacket() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeUTF(GameState.versionString);
			return new Packet((short) 145, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 146: a byte, then an int, the reverse of code 129's order.
	 */
	public static Packet buildByteIntPacket(byte b, int id) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeByte(b);
			out.writeInt(id);
			return new Packet((short) 146, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 147: the two bytes go straight into the array, so there is no stream, no closing and no
	 * null result.
	 */
	public static Packet buildBytePairPacket(byte b1, byte b2) {
		Packet packet;
		(packet = new Packet((short) 147)).payload = new byte[]{b1, b2};
		return packet;
	}

	/**
	 * Code 119: a short, then a UTF string.
	 */
	public static Packet buildShortStringPacket(short s, String name) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeShort(s);
			out.writeUTF(name);
			return new Packet((short) 119, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 74: one UTF string. Codes 148 and 153 use exactly this layout and differ only in the
	 * code.
	 */
	public static Packet buildTextPacket(String text) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeUTF(text);
			return new Packet((short) 74, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 149: a byte, then a UTF string.
	 */
	public static Packet buildByteStringPacket(byte b, String name) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeByte(b);
			out.writeUTF(name);
			return new Packet((short) 149, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	public static Packet buildNamedTextPacket(String value) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeUTF(value);
			return new Packet((short) 148, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 150: an int, then a byte.
	 */
	public static Packet buildIntByteValuePacket(int id, byte count) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeInt(id);
			out.writeByte(count);
			return new Packet((short) 150, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 75: an int, then a short, 6 bytes.
	 */
	public static Packet buildIntShortPacket(int id, short s) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeInt(id);
			out.writeShort(s);
			return new Packet((short) 75, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Reads an int target and a short item, then stores the item as activeItem on the player or on
	 * one of its pets.
	 */
	private void handleSlotUpdate() {
		this.state = STATE_COMPLETE;
		ByteArrayInputStream byteIn = new ByteArrayInputStream(this.payload);
		DataInputStream in = new DataInputStream(byteIn);

		try {
			int targetId = in.readInt();
			short item = in.readShort();
			// Id 0 stands for the player, any other id for one of the player's pets
			if (targetId == 0) {
				GameState.session.player.activeSkillId = item;
			} else {
				Pet pet;
				// A pet id the player has no pet for is dropped silently, and nothing is changed.
				if ((pet = GameState.session.player.findMinion(targetId)) == null) {
					return;
				}

				pet.activeSkillId = item;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			DrawUtil.closeQuietly(byteIn);
			DrawUtil.closeQuietly((InputStream) in);
		}

	}

	/**
	 * Code 153. Unlike the other builders, its failure path leaves the try and returns null at the
	 * end.
	 */
	public static Packet buildUtfPacket(String name) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeUTF(name);
			Packet packet = new Packet((short) 153, buffer.toByteArray());
			return packet;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return null;
	}

	/**
	 * Applies a newly opened protection lock. It reads the password and the change code, stores
	 * them with the flag set to 1 and protection enabled, refreshes the UI, and shows a one-button
	 * dialog with both values highlighted.
	 */
	private void handleProtectionLock() {
		this.state = STATE_COMPLETE;
		ByteArrayInputStream byteIn = new ByteArrayInputStream(this.payload);
		DataInputStream in = new DataInputStream(byteIn);

		try {
			String password = in.readUTF();
			String changeCode = in.readUTF();
			// All the lock state is assigned before the dialog is built, so a failure while
			// building the dialog still leaves the lock recorded.
			GameState.lockState = 1;
			GameState.protectionPassword = password;
			GameState.protectionNewPassword = changeCode;
			MainCanvas.instance.getMaxWidth();
			GameState.lockVerified = true;
			Container dialog;
			(dialog = new ChoiceDialog(-1,
					"#00ff00恭喜！保护锁已开通！#\n" + "您的保护锁密码：\n#ff0000" + password + "#" + "\n修改码：\n" + "#ff0000" + changeCode + "#"
							+ "\n" + "请牢记。登录account.example,凭修改码可以对保护锁密码进行修改。",
					new String[] { "返回" }, null, true)).setListener(MainCanvas.instance);
			// The dialog's listener is set to MainCanvas.instance before closeAndUnstack is called
			// on it.
			dialog.closeAndUnstack();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			DrawUtil.closeQuietly(byteIn);
			DrawUtil.closeQuietly((InputStream) in);
		}

	}

	/**
	 * Code 154: a UTF string, then a byte.
	 */
	public static Packet buildStringBytePacket(String name, byte count) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeUTF(name);
			out.writeByte(count);
			return new Packet((short) 154, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Reads one byte, stores it as the protection flag, then reports the change.
	 */
	private void handleProtectionToggle() {
		this.state = STATE_COMPLETE;
		ByteArrayInputStream byteIn = new ByteArrayInputStream(this.payload);
		DataInputStream in = new DataInputStream(byteIn);

		try {
			byte flag = in.readByte();
			GameState.lockState = flag;
			// A value of 1 shows the "on" message and 0 the "off" message. Any other value is
			// stored with no message.
			if (flag == 1) {
				MainCanvas.instance.showMessage("保护锁已开启");
			} else if (GameState.lockState == 0) {
				MainCanvas.instance.showMessage("保护锁已关闭");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			DrawUtil.closeQuietly(byteIn);
			DrawUtil.closeQuietly((InputStream) in);
		}

	}

	/**
	 * Code 155: three UTF strings in argument order.
	 */
	public static Packet buildThreeStringPacket(String str1, String str2, String str3) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeUTF(str1);
			out.writeUTF(str2);
			out.writeUTF(str3);
			result = new Packet((short) 155, buffer.toByteArray());
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Reads the new password as a UTF string and a flag byte, stores both, refreshes the UI and
	 * confirms with a message.
	 */
	private void handlePasswordChanged() {
		this.state = STATE_COMPLETE;
		ByteArrayInputStream byteIn = new ByteArrayInputStream(this.payload);
		DataInputStream in = new DataInputStream(byteIn);

		try {
			String password = in.readUTF();
			byte flag = in.readByte();
			// Both fields are assigned only after both reads succeed, so a payload too short for
			// the flag changes neither field.
			GameState.protectionPassword = password;
			GameState.lockState = flag;
			MainCanvas.instance.getMaxWidth();
			MainCanvas.instance.showMessage("保护锁密码修改成功！");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			DrawUtil.closeQuietly(byteIn);
			DrawUtil.closeQuietly((InputStream) in);
		}

	}

	/**
	 * Code 156: one UTF string.
	 */
	public static Packet buildPasswordPacket(String str) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeUTF(str);
			return new Packet((short) 156, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Reads two bytes and acts on the second. A value of 1 enables protection, keeps pendingPassword
	 * as the lock's password and reports success; anything else disables it, reports failure and
	 * clears pendingPassword.
	 */
	private void handleUnlockResult() {
		this.state = STATE_COMPLETE;
		ByteArrayInputStream byteIn = new ByteArrayInputStream(this.payload);
		DataInputStream in = new DataInputStream(byteIn);

		try {
			// The first byte is read only to step past it.
			in.readByte();
			byte outcome;
			if ((outcome = in.readByte()) == 1) {
				GameState.lockVerified = true;
				GameState.protectionPassword = GameState.pendingPassword;
				MainCanvas.instance.showMessage("解锁成功");
				return;
			}

			GameState.lockVerified = false;
			MainCanvas.instance.showMessage("解锁失败");
			GameState.pendingPassword = "";
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			DrawUtil.closeQuietly(byteIn);
			DrawUtil.closeQuietly((InputStream) in);
		}

	}

	/**
	 * Code 151: a count of 1, then one entry prefixed by its two-byte length. The entry is built
	 * in its own buffer first, so its size is known before it is written.
	 */
	public static Packet buildTimedPacket(short s1, short s2, long t, short s3) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		ByteArrayOutputStream entryBuffer = null;
		DataOutputStream entryOut = null;

		try {
			// One entry, written with its length in front
			out.writeShort(1);
			entryBuffer = new ByteArrayOutputStream();
			(entryOut = new DataOutputStream(entryBuffer)).writeShort(s2);
			entryOut.writeLong(t);
			entryOut.writeShort(s3);
			// The entry is always 2+8+2 = 12 bytes, so the whole payload is 2+2+12 = 16 bytes.
			short entryLength = (short) entryBuffer.size();
			out.writeShort(entryLength);
			if (entryLength > 0) {
				out.write(entryBuffer.toByteArray());
			}

			return new Packet((short) 151, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(entryOut);
			DrawUtil.closeQuietly(entryBuffer);
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}
}
