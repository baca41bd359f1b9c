/*
 * Represents a map character read from a binary stream. load builds it from a spawn record,
 * snapping its position to the tile grid, sizing its dialog bubble and reading fields that depend
 * on the type; loadDetails later fills its shop, trade, quest and spell lists and registers
 * combatant groups. One flag byte packs behaviour bits together with facing, and several accessors
 * test or toggle those bits. While idle, an NPC with a positive wander range periodically queues a
 * one-tile step packet toward a free tile near its spawn point, then runs the queue head on each
 * idle call until it finishes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import game.main.MainCanvas;
import game.main.Packet;
import javax.microedition.lcdui.Graphics;

public final class Npc extends Selector {

    /**
     * Pending movement packets; only the head runs, and it is removed once it reports finished.
     */
    private Vector effectQueue = new Vector();
    /**
     * Earliest time in milliseconds at which the next wander step may be chosen.
     */
    private long nextActionTime = 0;
    /**
     * Dialog bubble width and height in pixels; left null when the NPC has no dialog text.
     */
    public int[] textSize = null;
    public String dialogText;
    // low nibble of the spawn flag byte
    private byte flags;
    private byte wanderRange;
    public byte facing = 0;
    public Animation sprite = null;
    public String title;
    public String subtitle;
    public String[] itemNames;
    public short[] itemIds;
    public byte[] itemTypes;
    public byte[] itemCounts;
    public short[] itemPrices;
    public byte[] itemFlags;
    public String[] tradeNames;
    public short[] tradeIds;
    public short[] tradeCounts;
    public byte[] tradeFlags;
    public String[] questNames;
    public short[] questIds;
    public short[] questCounts;
    public byte[] questFlags;
    public String[] spellNames;
    public short[] spellIds;
    public short[] spellLevels;
    public byte[] spellFlags;
    public Vector actions = null;
    /**
     * Both grid fields hold the spawn tile column and row set in load, and wander distance is
     * measured from them.
     */
    private int gridWidth = 0;
    private int gridHeight = 0;
    public byte npcType = 0;
    public short param = 0;
    public long spawnTime = 0;
    public int counter = 0;
    private int npcId = -1;
    // 5 keeps a beaten NPC standing; its respawn sets -1
    public int state = 0;
    // set when the NPC is beaten, cleared when it respawns
    private boolean respawning = false;

    public Npc() {
        super((byte) 1);
    }

    private Npc(byte npcType) {
        super((byte) 1);
        this.npcType = npcType;
    }

    public final void paint(Graphics g, int x, int y) {
        // Type 4 NPCs draw nothing until their model has loaded.
        if (npcType == 4 && !getModel().isLoaded()) {
            return;
        }
        super.paint(g, x, y);
    }

    public static Npc load(DataInputStream dis) {
        try {
            byte code = dis.readByte();
            Npc npc = new Npc(dis.readByte());
            npc.code = code;
            npc.x = dis.readShort();
            npc.y = dis.readShort();
            // Integer division snaps the position down to a tile corner; with a tile width of 16,
            // x = 37 becomes 32.
            npc.x = npc.x / TileMap.tileW * TileMap.tileW;
            npc.y = npc.y / TileMap.tileH * TileMap.tileH;
            // The snapped spawn tile is recorded here, before anything can move the NPC.
            npc.gridWidth = npc.getTileX();
            npc.gridHeight = npc.getTileY();
            npc.npcId = dis.readShort();
            // These fields are read only to advance the stream to the label.
            dis.readByte();
            dis.readByte();
            dis.readShort();
            npc.label = dis.readUTF();
            npc.dialogText = dis.readUTF();
            Npc dialogNpc = npc;
            if (npc != null && dialogNpc.dialogText != null && dialogNpc.dialogText.length() > 0) {
                dialogNpc.textSize = new int[]{0, 0};
                // The bubble is wrapped at MainCanvas.centerX, and a single line shrinks to its
                // own width; the height is one lineHeight per line, so three wrapped lines at a
                // line height of 12 give 36.
                dialogNpc.textSize[0] = MainCanvas.centerX;
                String[] dialogLines = DrawUtil.wrap(dialogNpc.dialogText, DrawUtil.font, dialogNpc.textSize[0]);
                if (dialogLines.length == 1) {
                    dialogNpc.textSize[0] = Math.min(MainCanvas.centerX, DrawUtil.font.stringWidth(dialogLines[0]));
                }
                dialogNpc.textSize[1] = DrawUtil.lineHeight * dialogLines.length;
            }
            byte flagByte = dis.readByte();
            npc.flags = (byte) (flagByte & 0xf);
            // The high nibble is masked after the shift, so a negative byte still yields 0 to 15;
            // a flag byte of 0x23 gives flags 3 and facing 2.
            npc.setFacing((byte) ((flagByte >> 4) & 0xf));
            npc.wanderRange = dis.readByte();
            npc.direction = dis.readByte();
            npc.text = "a_npc_" + npc.npcId;
            // Each type reads its own trailing fields, while type 4 and unlisted types read
            // nothing more, so the type byte must match the record layout or later reads fall out
            // of step.
            switch (npc.npcType) {
                case 0:
                    dis.readByte();
                    break;
                case 1:
                    npc.tradeIds = new short[1];
                    npc.tradeIds[0] = dis.readShort();
                    // Type 1 NPCs start hidden.
                    npc.setHidden(true);
                    npc.param = dis.readShort();
                    break;
                case 2:
                    npc.questIds = new short[1];
                    npc.questIds[0] = dis.readShort();
                    break;
                case 3:
                    npc.itemIds = new short[1];
                    npc.itemIds[0] = dis.readShort();
                    npc.itemTypes = new byte[1];
                    npc.itemTypes[0] = dis.readByte();
                    npc.itemCounts = new byte[1];
                    npc.itemCounts[0] = dis.readByte();
                    break;
                case 5:
                    dis.readByte();
                    break;
                case 6:
                    npc.title = dis.readUTF();
                    npc.subtitle = dis.readUTF();
                    break;
                case 7:
                    npc.spellIds = new short[1];
                    npc.spellIds[0] = dis.readShort();
                    break;
            }
            return npc;
        } catch (Throwable thrown) {
            // Any failure, including a checked IOException, leaves through rethrow unchanged.
            throw rethrow(thrown);
        }
    }

    public static void loadDetails(DataInputStream dis, Npc npc) throws IOException {
        // Sections are read in a fixed order: title, subtitle, actions, items, trades, quests,
        // spells, skills, rules, pets, groups. Each count is a signed byte, so zero or a byte at
        // or above 0x80 skips its section. Array sections that are skipped keep whatever load set,
        // such as a type 3 NPC's single item.
        npc.title = dis.readUTF();
        npc.subtitle = dis.readUTF();
        byte actionCount;
        if ((actionCount = dis.readByte()) > 0) {
            // A positive count replaces any earlier action list, and addAction drops null entries.
            npc.actions = new Vector();
            for (int i = 0; i < actionCount; i++) {
                npc.addAction(QuestInfo.read(dis));
            }
        }
        byte itemCount;
        if ((itemCount = dis.readByte()) > 0) {
            npc.itemNames = new String[itemCount];
            npc.itemIds = new short[itemCount];
            npc.itemTypes = new byte[itemCount];
            npc.itemCounts = new byte[itemCount];
            npc.itemPrices = new short[itemCount];
            npc.itemFlags = new byte[itemCount];
            for (int i = 0; i < itemCount; i++) {
                npc.itemNames[i] = dis.readUTF();
                npc.itemIds[i] = dis.readShort();
                npc.itemTypes[i] = dis.readByte();
                npc.itemCounts[i] = dis.readByte();
                npc.itemPrices[i] = dis.readShort();
                npc.itemFlags[i] = dis.readByte();
            }
        }
        byte tradeCount;
        if ((tradeCount = dis.readByte()) > 0) {
            npc.tradeNames = new String[tradeCount];
            npc.tradeIds = new short[tradeCount];
            npc.tradeCounts = new short[tradeCount];
            npc.tradeFlags = new byte[tradeCount];
            for (int i = 0; i < tradeCount; i++) {
                npc.tradeNames[i] = dis.readUTF();
                npc.tradeIds[i] = dis.readShort();
                npc.tradeCounts[i] = dis.readShort();
                npc.tradeFlags[i] = dis.readByte();
            }
        }
        byte questCount;
        if ((questCount = dis.readByte()) > 0) {
            npc.questNames = new String[questCount];
            npc.questIds = new short[questCount];
            npc.questCounts = new short[questCount];
            npc.questFlags = new byte[questCount];
            for (int i = 0; i < questCount; i++) {
                npc.questNames[i] = dis.readUTF();
                npc.questIds[i] = dis.readShort();
                npc.questCounts[i] = dis.readShort();
                npc.questFlags[i] = dis.readByte();
            }
        }
        byte spellCount;
        if ((spellCount = dis.readByte()) > 0) {
            npc.spellNames = new String[spellCount];
            npc.spellIds = new short[spellCount];
            npc.spellLevels = new short[spellCount];
            npc.spellFlags = new byte[spellCount];
            for (int i = 0; i < spellCount; i++) {
                npc.spellNames[i] = dis.readUTF();
                npc.spellIds[i] = dis.readShort();
                npc.spellLevels[i] = dis.readShort();
                npc.spellFlags[i] = dis.readByte();
            }
        }
        Vector skillList = new Vector();
        Vector ruleList = new Vector();
        Vector petList = new Vector();
        // Rules may refer to the skills read before them and pets to both, so this order must be
        // kept.
        int skillCount = dis.readByte();
        for (int i = 0; i < skillCount; i++) {
            skillList.addElement(Skill.readSkill(dis));
        }
        int ruleCount = dis.readByte();
        for (int i = 0; i < ruleCount; i++) {
            ruleList.addElement(ItemRule.read(dis, skillList));
        }
        int petCount = dis.readByte();
        for (int i = 0; i < petCount; i++) {
            petList.addElement(Pet.read(dis, skillList, ruleList));
        }
        int groupCount = dis.readByte();
        // Every group reads exactly ten pet ids, each resolved against the pets just read. The
        // ten-slot array is stored under the group id in GameState.combatantTemplates.
        for (int i = 0; i < groupCount; i++) {
            short groupId = dis.readShort();
            short[] petIdsInGroup = new short[10];
            Pet[] petsInGroup = new Pet[10];

            for (int j = 0; j < petIdsInGroup.length; j++) {
                petsInGroup[j] = GameState.findCombatantInList(petList, dis.readShort());
            }

            GameState.combatantTemplates.put(new Integer(groupId), petsInGroup);
        }

    }

    public final boolean isBlocking() {
        // In the flag nibble, bit 1 marks animated, bit 2 blocking and bit 4 hidden.
        return (flags & 2) != 0;
    }

    public final void setStopped(boolean stopped) {
        if (stopped) {
            // setStopped writes bit 4, the same bit that isHidden reads and setHidden writes.
            this.flags |= 4;
        } else {
            this.flags &= ~4;
        }
    }

    public final void setBlocking(boolean blocking) {
        if (blocking) {
            this.flags |= 2;
        } else {
            this.flags &= ~2;
        }
    }

    public final boolean isHidden() {
        return (flags & 4) != 0;
    }

    public final void setHidden(boolean hidden) {
        if (hidden) {
            this.flags |= 4;
        } else {
            this.flags &= ~4;
        }
    }

    /**
     * The queued packet now running (a wander step), or null when the queue is empty.
     */
    public final Packet getCurrentAction() {
        return effectQueue.isEmpty() ? null : (Packet) effectQueue.elementAt(0);
    }

    public final void setRespawning(boolean respawning) {
        this.respawning = respawning;
    }

    public final boolean isAnimated() {
        return (flags & 1) != 0;
    }

    public final void addAction(QuestInfo action) {
        if (action == null) {
            return;
        }
        if (actions == null) {
            actions = new Vector();
        }
        actions.addElement(action);
    }

    public final void update() {
        super.update();
    }

    public final void onIdle() {
        super.onIdle();
        // The wander branch below runs only when the queue is empty, the wander range is positive,
        // the delay has passed and MainCanvas reports finished. Otherwise the queue head, if any,
        // is executed once per call.
        if (!effectQueue.isEmpty() || wanderRange <= 0 || System.currentTimeMillis() <= nextActionTime || !MainCanvas.instance.isFinished()) {
            if (effectQueue.size() == 0) {
                return;
            }
            Packet effect = (Packet) effectQueue.elementAt(0);
            effect.execute();
            if (effect.isFinished()) {
                effectQueue.removeElement(effect);
                // The NPC stops walking only after the last queued packet finishes.
                if (effectQueue.isEmpty()) {
                    setWalking(false);
                }
            }
            return;
        }
        // The next choice is scheduled DrawUtil.randomRange(3, 6) seconds ahead, and it is set
        // before the search, so a search that finds no tile also waits.
        nextActionTime = System.currentTimeMillis() + DrawUtil.randomRange(3, 6) * 1000;
        int direction = DrawUtil.randomInt(4);

        // try each direction once, starting after a random one, for a walkable tile inside the wander range
        for (int i = 0; i < 4; i++) {
            // Starting from 2, the tried order is 3, 0, 1, 2.
            direction = (direction + 1) % 4;
            int[] offset = MovableActor.directionToOffset(direction, TileMap.tileW);
            if (GameState.isAreaFree(x, y, offset[0], offset[1])) {
                int tileX = DrawUtil.distance(gridWidth, (x + offset[0]) / TileMap.tileW);
                int tileY = DrawUtil.distance(gridHeight, (y + offset[1]) / TileMap.tileH);
                // A step is queued only if it stays within wanderRange tiles of the spawn tile on
                // each axis as measured by DrawUtil.distance; the packet carries this NPC's code,
                // the direction, the value 12 and type.
                if (tileX <= wanderRange && tileY <= wanderRange) {
                    Packet resetEvent = Packet.ofIntAndBytes(code, (byte) direction, (byte) 12, type);
                    effectQueue.addElement(resetEvent);
                    break;
                }
            }
        }

    }

    public final void setFacing(byte facing) {
        this.facing = facing;
        // Facings 1 to 4 map to animation indices 2, 0, 3 and 1, and any other facing keeps -1.
        int animIndex = -1;

        switch (facing) {
            case 1:
                animIndex = 2;
                break;
            case 2:
                animIndex = 0;
                break;
            case 3:
                animIndex = 3;
                break;
            case 4:
                animIndex = 1;
                break;
            default:
                // This null is overwritten below by getAction(-1, false).
                this.sprite = null;
                break;
        }

        this.sprite = GameState.iconSprite.getAction(animIndex, false);
        if (this.sprite != null) {
            // A loop count of -1 is set on whichever animation was fetched.
            this.sprite.setLoopCount(-1);
        }

    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so any Throwable is thrown as it is.
        // The declared return type lets callers write throw rethrow(e) so the method still ends in
        // a throw.
        throw (T) thrown;
    }

}
