/*
 * Decodes one server message from its byte payload and applies it to shared game state held in
 * GameConfig and MainCanvas, such as guild membership, speech bubbles, map positions, pets and
 * equipment. Most handlers set state to 1 before parsing, so they finish in a single call whether
 * decoding succeeds or throws. The loadGuildRecord, loadChildren and loadPetReplace handlers work
 * in two stages instead. On the first call (loadStage 0 to 1) they parse the payload into child
 * Packets. On later calls they step those children with advanceChildren until it reports
 * completion, and only then set state to 1. Every stream-based handler closes both of its streams
 * in a finally block through Drawing.closeQuietly, including after an early return.
 */
package game.main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import unnamed.BagSlot;
import unnamed.BaseScreen;
import unnamed.Character;
import unnamed.Companion;
import unnamed.Config;
import unnamed.ConfirmDialog;
import unnamed.Creature;
import unnamed.DataTable;
import unnamed.Drawing;
import unnamed.EffectSprite;
import unnamed.Equipment;
import unnamed.GameConfig;
import unnamed.GameEvent;
import unnamed.GuildInfoScreen;
import unnamed.GuildRecord;
import unnamed.MapObject;
import unnamed.Model;
import unnamed.Pet;
import unnamed.Player;

/**
 * A server message; each handler below parses its payload and applies it.
 */
public final class Packet {
    /**
     * Compared with ids decoded from the payload. onMemberRoleChange uses it to pick the "left" or
     * "removed" text, applyGuildInfo looks up its companion by it, and applyJoinResult checks it
     * against the player's code.
     */
    public int targetId = -1;
    public int slot = -1;
    // Raw message body
    public byte[] payload = null;
    // Object built from the payload
    public Object attachment = null;
    private int tag = 0;
    // Sub-messages that are run in turn
    private Packet[] children = null;
    // Set to 1 once handling is finished
    private byte state = 0;
    // 0 until the payload has been parsed
    private int loadStage = 0;
    private int attempts = 0;
    private int waitTicks = 0;
    /**
     * Set by applyMapObjectUpdate to the character it resolved, and kept on the packet after
     * handling.
     */
    private Character owner = null;
    // Maximum width and height of a speech bubble
    public static final int BUFFER_SIZE = (MainCanvas.screenWidth << 1) / 3;
    /**
     * Four text lines tall; for example, a line height of 14 gives 56.
     */
    public static final int BUFFER_SIZE2 = Drawing.lineHeight << 2;

    /**
     * Load guild contribution (帮派捐献)
     */
    private void loadGuildRecord() {
        ByteArrayInputStream bais;
        DataInputStream dis;
        Exception e;
        // First call only: decodes the record and the children, and leaves state at 0 so later
        // calls step the children.
        if (loadStage == 0) {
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
                this.state = 1;
            } finally {
                Drawing.closeQuietly(bais);
                Drawing.closeQuietly((InputStream) dis);
            }
        } else if (advanceChildren()) {
            GameConfig.showMessage("捐献成功！");
            this.state = 1;
        }
    }

    /**
     * Handle guild disbanded (帮派解散)
     */
    private void onGuildDisband() {
        // Marked done before parsing, so this handler runs exactly once whatever the payload
        // holds.
        this.state = 1;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int groupId = dis.readInt();
            String groupName = dis.readUTF();

            // Clear group membership for all companions
            for (int i = 0; i < GameConfig.companions.size(); i++) {
                Companion c = (Companion) GameConfig.companions.elementAt(i);
                // A member matches on either the id or its negation; group 7 clears members
                // recorded as 7 or as -7.
                if (c.groupId == groupId || c.groupId == -groupId) {
                    c.setIconType((byte) -1);
                }
            }

            // Clear for player
            if (GameConfig.gameState.player.groupId == groupId ||
                    GameConfig.gameState.player.groupId == -groupId) {
                GameConfig.gameState.player.setIconType((byte) -1);
            }

            GameConfig.showMessage(new StringBuffer()
                    .append("帮派#ffff00").append(groupName)
                    .append("#已经解散！").toString());
        } catch (Exception e) {
            e.printStackTrace();
            this.state = 1;
        } finally {
            Drawing.closeQuietly(bais);
            Drawing.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Handle guild member role change (帮派成员职位变化)
     */
    private void onMemberRoleChange() {
        this.state = 1;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int targetCode = dis.readInt();
            byte newRank = dis.readByte();

            // An unknown id skips both the icon update and every message.
            Companion c = GameConfig.findById(targetCode);
            if (c != null) {
                c.setIconType(newRank);

                // Only ranks 2 and 1 and negative ranks produce text; rank 0 or other positive
                // values change the icon silently.
                if (newRank == 2) {
                    GameConfig.showMessage(new StringBuffer()
                            .append("恭喜，#ffff00").append(c.label)
                            .append("#晋升为副帮主。").toString());
                } else if (newRank == 1) {
                    GameConfig.showMessage(new StringBuffer()
                            .append("#ffff00").append(c.label)
                            .append("#成为普通帮众。").toString());
                } else if (newRank < 0) {
                    // For a negative rank, the text depends on whether the affected member is this
                    // packet's own target.
                    if (this.targetId == targetCode) {
                        GameConfig.showMessage(new StringBuffer()
                                .append("#ffff00").append(c.label)
                                .append("#离开了帮派！").toString());
                    } else {
                        GameConfig.showMessage(new StringBuffer()
                                .append("#ffff00").append(c.label)
                                .append("#已被移出了帮派！").toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.state = 1;
        } finally {
            Drawing.closeQuietly(bais);
            Drawing.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Mark as done
     */
    private void clearPending() {
        this.state = 1;
    }

    /**
     * Mark as done
     */
    private void resetState() {
        this.state = 1;
    }

    /**
     * Apply guild rename result (修改帮派成功)
     */
    private void applyGuildRename() {
        this.state = 1;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            String newName = dis.readUTF();
            String newRemark = dis.readUTF();

            // The fields are updated and the confirmation shown only while screen 141 is open;
            // otherwise the decoded values are dropped.
            BaseScreen screen = MainCanvas.instance.findScreen(141);
            if (screen != null) {
                GuildInfoScreen guildScreen = (GuildInfoScreen) screen;
                guildScreen.guild.author = newName;
                guildScreen.guild.remark = newRemark;
                GameConfig.showMessage("修改成功！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.state = 1;
        } finally {
            Drawing.closeQuietly(bais);
            Drawing.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Apply guild info to the member this message targets
     */
    private void applyGuildInfo() {
        this.state = 1;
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
            Companion c = GameConfig.findById(this.targetId);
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
            this.state = 1;
        } finally {
            Drawing.closeQuietly(bais);
            Drawing.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Show guild join dialog (加入帮派)
     */
    private void showGuildInvite() {
        this.state = 1;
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
            BaseScreen dialog = new ConfirmDialog(135, prompt, options, data, true);
            dialog.setListener(MainCanvas.instance);
            dialog.replaceWith(MainCanvas.activePursuit);
        } catch (Exception e) {
            e.printStackTrace();
            this.state = 1;
        } finally {
            Drawing.closeQuietly(bais);
            Drawing.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Apply member position change (帮派成员职位信息)
     */
    private void applyMemberPosition() {
        this.state = 1;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int groupId = dis.readInt();
            int targetCode = dis.readInt();
            byte posType = dis.readByte();

            Companion c = GameConfig.findById(targetCode);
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
            this.state = 1;
        } finally {
            Drawing.closeQuietly(bais);
            Drawing.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Apply guild join result - success, reject, or pending
     */
    private void applyJoinResult() {
        this.state = 1;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int groupId = dis.readInt();
            String groupName = dis.readUTF();
            byte rank = dis.readByte();

            // Apply to player
            Player player = GameConfig.gameState.player;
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
                if (this.targetId == GameConfig.gameState.player.code) {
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
                GameConfig.showMessage(message);
                // The same text is also posted as an event of type 3 that carries the group id and
                // name.
                GameEvent evt = GameEvent.create((byte) 3, message, groupId, groupName, (byte) 0);
                GameConfig.postEvent(evt);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.state = 1;
        } finally {
            Drawing.closeQuietly(bais);
            Drawing.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Apply guild creation result (帮派建立成功)
     */
    private void applyGuildCreated() {
        this.state = 1;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            GameConfig.gameState.player.groupId = dis.readInt();
            GameConfig.gameState.player.groupName = dis.readUTF();
            GameConfig.gameState.player.rank = dis.readByte();
            // The icon is always set to 3, whatever rank was read.
            GameConfig.gameState.player.iconType = 3;

            GameConfig.showMessage(new StringBuffer()
                    .append("#ffff00").append(GameConfig.gameState.player.groupName)
                    .append("#帮派建立成功！").toString());
        } catch (Exception e) {
            e.printStackTrace();
            this.state = 1;
        } finally {
            Drawing.closeQuietly(bais);
            Drawing.closeQuietly((InputStream) dis);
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
        if (loadStage == 0) {
            loadStage++;
            bais = new ByteArrayInputStream(this.payload);
            dis = new DataInputStream(bais);
            try {
                this.children = readChildren(dis);
            } catch (Exception ex) {
                e = ex;
                e.printStackTrace();
                this.state = 1;
            } finally {
                Drawing.closeQuietly(bais);
                Drawing.closeQuietly((InputStream) dis);
            }
        } else if (advanceChildren()) {
            this.state = 1;
        }
    }

    /**
     * Show a speech bubble above a character
     */
    private void showSpeechBubble() {
        this.state = 1;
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

            Character target = MainCanvas.activePursuit.findCharacter((int) targetCode);
            short[] spawnPos = MainCanvas.activePursuit.getSpawnCoords(targetCode);

            String[] lines = Drawing.wrapText(message, Drawing.font, BUFFER_SIZE);
            // Height is the wrapped line count times the line height, capped at BUFFER_SIZE2. Six
            // lines of 14 pixels give 84, which is capped to 56.
            int effectHeight = Math.min(BUFFER_SIZE2, lines.length * Drawing.lineHeight);

            int effectWidth = BUFFER_SIZE;
            // A single line shrinks the box to the text's own width; a 90-pixel line against a 160
            // limit gives 90. Wrapped text keeps the full width.
            if (lines.length == 1) {
                int lineWidth = Drawing.font.stringWidth(lines[0]);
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
            MainCanvas.activePursuit.addEffect(effect);
        } catch (Exception e) {
            e.printStackTrace();
            this.state = 1;
        } finally {
            Drawing.closeQuietly(bais);
            Drawing.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Apply map object update - position and nearby object flags
     */
    private void applyMapObjectUpdate() {
        this.state = 1;
        // Fixed layout read by offset: an int id at 0, x at 4, y at 8 and a type byte at 12. Reads
        // here are outside any try block.
        int x = Drawing.readIntAt(this.payload, 4);
        int y = Drawing.readIntAt(this.payload, 8);
        byte direction = this.payload[12];

        // The type byte chooses which registry to search; a type with no match leaves owner null,
        // and the handler stops after having marked itself done.
        this.owner = resolveTarget(Drawing.readIntAt(this.payload, 0), direction);
        if (this.owner == null) return;

        // The facing is computed from the new coordinates before the move, then the state update
        // and the translate follow in that order.
        byte newDirection = Character.h(x, y);
        this.owner.setDirection(newDirection);
        ((DataTable) this.owner).updateState(true);
        this.owner.translate(x, y);

        // Only types 2 and 8, which resolveTarget looks up with findById, get the follower and
        // proximity work below.
        switch (direction) {
            case 2:
            case 8:
                // Update companion-specific state
                if (!((Companion) this.owner).hasQueuedChildren()) {
                    Companion c = (Companion) this.owner;
                    if (c.partner != null) {
                        Pet pet = c.partner;
                        int[] history = c.getLastHistory();
                        if (history != null) {
                            Packet pkt = ofThreeInts(c.code,
                                    history[0], history[1], pet.type);
                            pet.setPendingPacket(pkt);
                        }
                    }
                } else {
                    Companion c = (Companion) this.owner;
                    // With queued children, they are relocated only for the companion that is
                    // current.
                    if (c != null && c.isCurrent() && c.hasQueuedChildren()) {
                        c.relocateChildren();
                    }
                }

                // Flag objects within 48 pixels of the player
                Vector objs = GameConfig.mapObjects;
                for (int i = 0; i < objs.size(); i++) {
                    MapObject obj = (MapObject) objs.elementAt(i);
                    if (obj == null) continue;
                    if (obj.type != 1 || !obj.isAnimated() || !obj.isBlocking()) continue;

                    int keepDist = 48;
                    int dx = Drawing.distance(
                            obj.x + Config.tileW / 2,
                            GameConfig.gameState.player.x + Config.tileW / 2);
                    if (dx <= keepDist) {
                        int dy = Drawing.distance(
                                obj.y + Config.tileH / 2,
                                GameConfig.gameState.player.y + Config.tileH / 2);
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
        GameConfig.renderer.refresh();
    }

    /**
     * Resolve target character by code and type flag
     */
    private static Character resolveTarget(int code, byte flag) {
        DataTable target = null;
        // Type 1 searches NPCs, types 2 and 8 search by id, and type 4 searches players; any other
        // type returns null.
        switch (flag) {
            case 1:
                target = GameConfig.findNpc(code);
                break;
            case 2:
            case 8:
                target = GameConfig.findById(code);
                break;
            case 4:
                target = GameConfig.findPlayerById(code);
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
            this.state = 1;
            return;
        }
        this.state = 1;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // Wire order: a long time value, owner slot, pet slot, pet id, label, model bytes with
            // a one-byte length prefix, image id, then hp, mp, max hp and max mp.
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

            Character owner = MainCanvas.activePursuit.findCharacter((int) ownerSlot);
            // A pet id of zero or less spawns nothing and leaves the slot untouched.
            if (petCode > 0) {
                Pet pet;
                if (owner.code == GameConfig.gameState.player.code) {
                    // The player's own pet
                    if (!MainCanvas.activePursuit.petCopyMode) {
                        pet = GameConfig.gameState.player.findMinion(petCode);
                        GameConfig.gameState.player.setMinion(pet);
                    } else {
                        // Build a copy from the message data
                        Pet old = GameConfig.gameState.player.findMinion(petCode);
                        // In copy mode setMinion still receives the stored pet, while the scene
                        // receives the copy.
                        GameConfig.gameState.player.setMinion(old);
                        pet = new Pet();
                        pet.code = petCode;
                        pet.label = petLabel;
                        pet.data = modelData;
                        pet.variant = imageId;
                        pet.health = hp;
                        pet.energy = mp;
                        pet.maxHealth = maxHp;
                        pet.maxEnergy = maxMp;
                        pet.mainItem = GameConfig.gameState.player.partner.mainItem;
                        pet.items = GameConfig.gameState.player.partner.items;
                        pet.teamSlots = GameConfig.gameState.player.partner.teamSlots;
                    }
                    pet.busy = false;
                    MainCanvas.activePursuit.selectedPet = pet;
                    MainCanvas.activePursuit.addPet(MainCanvas.activePursuit.selectedPet);
                } else {
                    // A pet of another character is built only from the payload, with no items.
                    pet = new Pet();
                    pet.code = petCode;
                    pet.label = petLabel;
                    pet.data = modelData;
                    pet.variant = imageId;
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
                // Slots below 10 get tier 0 and are selected; slot 3 is tier 0 and selected, while
                // slot 12 is tier 1 and not selected.
                pet.setTier(petSlot < 10 ? 0 : 1);
                pet.setModel(Model.createCharacter(pet.data, true));

                pet.selected = petSlot < 10;
                pet.setAnimation(0, true);

                // The pet is placed at its slot's spawn point and stored in that same slot index.
                short[] spawnPos = MainCanvas.activePursuit.getSpawnCoords(petSlot);
                pet.x = spawnPos[0];
                pet.y = spawnPos[1];
                pet.clearActive();
                MainCanvas.activePursuit.slots[petSlot] = pet;
                // The last tick is offset from the scene clock by the received time, and -1 marks
                // that no next tick is set.
                pet.lastTick = MainCanvas.activePursuit.clock + serverTime;
                pet.nextTick = -1L;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.state = 1;
        } finally {
            Drawing.closeQuietly(bais);
            Drawing.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Load pet replacement - creates child packets for spawn + animation
     */
    private void loadPetReplace() {
        // This check runs on every call, so losing the scene partway through ends the packet
        // without stepping the remaining children.
        if (MainCanvas.activePursuit == null) {
            this.state = 1;
            return;
        }
        ByteArrayInputStream bais;
        DataInputStream dis;
        Exception e;
        if (loadStage == 0) {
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
                        MainCanvas.activePursuit.activePet != null &&
                        MainCanvas.activePursuit.activePet.petIndex == ownerSlot) {
                    GameConfig.showMessage("出战宠物替换成功！");
                }
            } catch (Exception ex) {
                e = ex;
                e.printStackTrace();
                this.state = 1;
            } finally {
                Drawing.closeQuietly(bais);
                Drawing.closeQuietly((InputStream) dis);
            }
        } else if (advanceChildren()) {
            this.state = 1;
        }
    }

    /**
     * Apply pet stats and fatigue update
     */
    private void applyPetTiredness() {
        this.state = 1;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int petCode = dis.readInt();
            int hp = dis.readInt();
            int sp = dis.readInt();
            int exp = dis.readInt();
            byte newFatigue = dis.readByte();

            // Only the player's own pets are updated; an unknown id drops the message.
            Pet pet = GameConfig.gameState.player.findMinion(petCode);
            if (pet == null) return;

            pet.health = hp;
            pet.energy = sp;
            pet.experience = exp;

            // The old fatigue must be compared before it is overwritten. A drop from 5 to 0 shows
            // the text, while a rise from 0 to 3 does not.
            if (newFatigue < pet.fatigue) {
                MainCanvas.instance.showMessage("宠物疲劳度已消除！");
            }
            pet.fatigue = newFatigue;
        } catch (Exception e) {
            e.printStackTrace();
            this.state = 1;
        } finally {
            Drawing.closeQuietly(bais);
            Drawing.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Apply equipment value updates for the player or one of the pets
     */
    private void applyAttributeUpdates() {
        this.state = 1;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int petCode = dis.readInt();
            // A signed count of short pairs follows; zero or a negative count reads no pairs.
            byte count = dis.readByte();

            Creature owner = null;
            Pet pet = null;

            if (petCode > 0) {
                pet = GameConfig.gameState.player.findMinion(petCode);
                // A pet id with no matching pet ends the handler before any pairs are read.
                if (pet == null) return;
            }

            for (int i = 0; i < count; i++) {
                short slot = dis.readShort();
                short value = dis.readShort();

                Equipment eq;
                // Each pair is a slot and a value. The player's item comes from getConsumable and
                // a pet's from getEquipmentAt; a missing item is skipped, but its pair has still
                // been read.
                if (petCode <= 0) {
                    eq = GameConfig.gameState.player.getConsumable(slot);
                    owner = GameConfig.gameState.player;
                } else {
                    eq = pet.getEquipmentAt(slot);
                    owner = pet;
                }

                if (eq != null) {
                    eq.durability = value;
                }
            }

            // owner is set only inside the loop, so stats are refreshed once after all pairs, and
            // not at all when the count is zero or less.
            if (owner != null) {
                BagSlot.refreshStats(owner);
            }

            MainCanvas.copy();
            MainCanvas.getIndex();
        } catch (Exception e) {
            e.printStackTrace();
            this.state = 1;
        } finally {
            Drawing.closeQuietly(bais);
            Drawing.closeQuietly((InputStream) dis);
        }
    }
}
