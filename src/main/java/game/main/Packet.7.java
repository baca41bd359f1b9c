/*
 * Decodes server messages into client game state and builds outgoing command packets. A Packet
 * carries a byte payload, a target id and a result code. Its loaders parse the payload with
 * DataInputStream and write directly into the shared static GameState, the session player and
 * MainCanvas. readSections walks a 32-bit mask of length-prefixed sections in ascending bit order
 * and hands each one to a static reader. loadResourceFiles, loadStringTable and updatePosition
 * each consume a whole payload and set state to 1 once the packet is finished.
 */
package game.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import unnamed.ActionHandler;
import unnamed.ConfirmDialog;
import unnamed.Dialog;
import unnamed.DrawUtil;
import unnamed.Emotion;
import unnamed.FrameSheet;
import unnamed.GameState;
import unnamed.GuildRecord;
import unnamed.ItemRule;
import unnamed.ItemSlot;
import unnamed.Npc;
import unnamed.PacketHandler;
import unnamed.Pet;
import unnamed.Pet2;
import unnamed.Player;
import unnamed.PlayerUnit;
import unnamed.QuestInfo;
import unnamed.Selector;
import unnamed.Skill;
import unnamed.SkillEffect;
import unnamed.SpriteSet;
import unnamed.TileMap;

public final class Packet {
    /**
     * Id of the unit the packet is about; updatePosition looks it up with GameState.findUnitById,
     * and -1 means no target has been set.
     */
    public int targetId = -1;

    public int slot = -1;

    /**
     * Raw message body; loadResourceFiles, loadStringTable and updatePosition each wrap it in a
     * fresh stream and read it from the start.
     */
    public byte[] payload = null;
 
    public Object attachment = null;

    private int tag = 0;

    /**
     * Per-step move packets built by updatePosition from a found path, filled from the last index
     * down to the first.
     */
    private Packet[] children = null;

    /**
     * Completion flag: the loaders set it to 1 once the payload has been handled, including on
     * early returns and failures.
     */
    private byte state = 0;


    /**
     * Phase counter for updatePosition: 0 means the payload has not been parsed yet; after the
     * first call it is 1 and later calls only advance the child packets.
     */
    private int loadStage = 0;

    private int counter = 0;

    private int offset = 0;

    private int progress = 0;

    /**
     * Outcome reported to the caller: 12 after a map section is loaded, 6 after the string table
     * arrives on screen state 4, and 127 when resource files fail to parse.
     */
    public int resultCode = 0;

    private PacketHandler handler = null;

    /**
     * Two thirds of MainCanvas.baseSize in integer math; for example, a baseSize of 240 gives 480
     * / 3 = 160.
     */
    public static final int BUFFER_SIZE = (MainCanvas.baseSize << 1) / 3;

    /**
     * Four times DrawUtil.unit, computed with a left shift by 2.
     */
    public static final int BUFFER_SIZE2 = DrawUtil.unit << 2;

    /**
     * Re-derives the player's transient state after a bulk reload. It clears temporary data,
     * recomputes power and merges every player unit back into its parent, so it must run after the
     * player or the unit list has been replaced.
     */
    private static void resetUi() {
        GameState.session.player.clearTemporary();
        GameState.session.player.refreshPower();
        for (int i = 0; i < GameState.playerUnits.size(); i++) {
            PlayerUnit playerNpc = (PlayerUnit)GameState.playerUnits.elementAt(i);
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
                        GameState.session.player.refreshStats();
                        break;
                    case 32:
                        Player p = GameState.session.player;
                        // The item list is cleared here because the reader that follows only adds
                        // skills and the active item id.
                        p.items.removeAllElements();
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
                                GameState.playerUnits.removeAllElements();
                                short unitCount = di.readShort();
                                for (int j = 0; j < unitCount; j++) {
                                    PlayerUnit q = new PlayerUnit();
                                    q.code = di.readInt();
                                    // Positions arrive in tile units and are scaled to pixels; a
                                    // tile byte of 3 with tileW 16 gives x = 48.
                                    q.x = TileMap.tileW * di.readByte();
                                    q.y = TileMap.tileH * di.readByte();
                                    q.grade = di.readByte();
                                    q.zone = di.readInt();
                                    q.flags = di.readByte();
                                    q.label = di.readUTF();
                                    q.note = di.readUTF();
                                    // The length of the extra data comes from a single byte read
                                    // just before it.
                                    q.extraData = new byte[di.readByte()];
                                    di.readFully(q.extraData);
                                    q.loadStats();
                                    byte petSize;
                                    // A positive byte here is both the presence flag and the
                                    // length of the partner's extra data; any old partner is
                                    // unlinked before the new Pet2 is attached.
                                    if ((petSize = di.readByte()) > 0) {
                                        q.unlinkPartner();
                                        q.partner = new Pet2();
                                        q.partner.label = di.readUTF();
                                        q.partner.extraData = new byte[petSize];
                                        di.readFully(q.partner.extraData);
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
                        // each is switched to update mode 2 and selection 0 before the UI is
                        // reset.
                        GameState.sortUnits(GameState.playerUnits);
                        for (int j2 = 0; j2 < GameState.playerUnits.size(); ++j2) {
                            final Selector playerNpc2 = (PlayerUnit) GameState.playerUnits.elementAt(j2);

                            playerNpc2.setUpdateMode(2);
                            playerNpc2.selectRaw(0);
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
                                GameState.currentMap = null;
                                GameState.currentMap = TileMap.read(dr);
                                // The new map takes its type from GameState.mapTypeCode, which
                                // must already be set when this section arrives.
                                GameState.currentMap.mapType = GameState.mapTypeCode;
                            } catch (Exception z) {
                                z.printStackTrace();
                            } finally {
                                DrawUtil.closeQuietly(b);
                                DrawUtil.closeQuietly((InputStream) dr);
                            }
                        }

                        GameState.resetState();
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
                    playerNpc.code2 = s;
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
                GameState.loadConfigBlob(rundata);
            } else {
                GameState.session.dataMissing = true;
            }


            GameState.serverFlags = datainputstream.readInt();

            // Refresh runs after the flags are read but before the clock, so it sees the new flags
            // and the old server clock.
            GameState.refreshAll();

            datainputstream.readShort();

            GameState.serverClock = datainputstream.readInt();

            // Hints are pending whenever Player.isCiSeen reports false, and the player then checks
            // them.
            GameState.hintsPending = !Player.isCiSeen();
            GameState.session.player.checkHints();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(bytearrayinputstream);
            DrawUtil.closeQuietly((InputStream) datainputstream);
        }
    }

    /**
     * Reads the active item id and then a byte count of skills, each passed to learnSkill. A null
     * array is ignored.
     */
    private static void readStatusEffects(byte[] data) {
        if (data == null) {
            return;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream inputStream = new DataInputStream(byteStream);
        try {
            GameState.session.player.activeItemId = inputStream.readShort();
            byte b1 = inputStream.readByte();
            for (int i=0;i<b1;i++){
                Skill skill = Skill.readSkill(inputStream);
                GameState.session.player.learnSkill(skill);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream) inputStream);
        }
    }

    /**
     * Reads the scene id and then a byte count of (short slot, ItemSlot) pairs, stored with
     * setItem. A count of zero or less stores nothing but still updates the scene id.
     */
    private static void readEquipSlots(byte[] data) {
        if (data == null) {
            return;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream inputStream = new DataInputStream(byteStream);
        try {
            GameState.sceneId = inputStream.readShort();
            byte d, i;
            short j;
            if ((d = inputStream.readByte()) > 0) {
                for (i = 0; i < d; ++i) {
                    j = inputStream.readShort();
                    ItemSlot itemData = ItemSlot.read(inputStream);
                    GameState.session.player.setItem(j, itemData);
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
     * ItemSlot) pairs and places each with putItem.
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
                GameState.session.player.putItem(itemSlot, k);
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
                GameState.session.setSkillSlot(b2, skill);
            }

            final Skill skillStrategy = Skill.readSkill(inputStream);
            GameState.session.setSkillSlot((byte) 11, skillStrategy);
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
        GameState.groupUnits.clear();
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
                // read, and the result is whatever findPet returns for an unknown id.
                for (int j=0;j<groupIds.length;j++){
                    g[j] = GameState.findPet(pets,inputStream.readShort());
                }
                // The key is boxed as an Integer, so lookups into groupUnits must use Integer keys
                // too; a repeated key overwrites the earlier group.
                GameState.groupUnits.put(new Integer(key), g);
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
            GameState.finishNpcLoad();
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
        state = 1;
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
                    GameState.pngData.put(fileName, fileData);
                    setPngData(fileName,fileData);
                } else if (fileName.endsWith(".pl")) {
                    GameState.pngData.put(fileName, fileData);
                    setPlData(fileName,fileData);
                } else if (fileName.endsWith(".f")) {
                    GameState.scriptData.put(fileName, fileData);
                    applyScriptFile(fileName, fileData);
                } else if (fileName.endsWith(".s")) {
                    GameState.scriptData.put(fileName, fileData);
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
        if (fileName == null || fileData == null || GameState.currentMap == null) {
            return;
        }
        Emotion[] em = GameState.currentMap.entries;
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
        if (fileName == null || fileData == null || GameState.currentMap == null) {
            return;
        }
        Emotion[] em = GameState.currentMap.entries;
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
        FrameSheet script = new FrameSheet(DrawUtil.resourceName(fileName), 0);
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
        if (MainCanvas.activePursuit != null && MainCanvas.activePursuit.selectors != null) {
            for (int i = 0; i < MainCanvas.activePursuit.selectors.length; ++i) {
                Selector movable;
                if ((movable = MainCanvas.activePursuit.selectors[i]) != null && movable.getModel() != null) {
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
        SpriteSet spriteSet2 = new SpriteSet(DrawUtil.resourceName(fileName));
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
                if (sceneObject.getModel() != null && !sceneObject.getModel().hasParts()
                        && (sceneObject.getModel().name + ".s").equals(fileName)) {
                    if (!spriteSet2.isEmpty()) {
                        spriteSet2.resolveParts();
                        Vector v;
                        if ((v = spriteSet2.getFileNames()) != null) {
                            for (int j = 0; j < v.size(); ++j) {
                                GameState.loadScriptByName((String) v.elementAt(j));
                            }
                        }
                    }
                    // Each match gets its own copy, so objects do not share one SpriteSet; the
                    // NPC's selection is then reapplied, with a flag that is true when its
                    // direction is 0.
                    sceneObject.setModel(spriteSet2.copy());
                    sceneObject.applySelection(sceneObject.index,0,-1,(sceneObject.getDirection()==0),true);
                }
            }
        }
        if(MainCanvas.activePursuit != null && MainCanvas.activePursuit.selectors!=null){
            for(i=0;i<MainCanvas.activePursuit.selectors.length;i++) {
                final Selector v =  MainCanvas.activePursuit.selectors[i];
                if( v!= null && v.getModel() != null && !v.getModel().hasParts()
                        && ( v.text + ".s" ).equals(fileName)){
                    if (!spriteSet2.isEmpty()) {
                        spriteSet2.resolveParts();
                        Vector v2;
                        if ((v2 = spriteSet2.getFileNames()) != null) {
                            for (int j = 0; j < v2.size(); ++j) {
                                GameState.loadScriptByName((String) v2.elementAt(j));
                            }
                        }
                    }
                    v.setModel(spriteSet2.copy());
                    v.selectWithFlag(v.index,true);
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
        state = 1;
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
        // a ConfirmDialog wired to the active view is shown and the pending flag is cleared.
        if (MainCanvas.screenState == 1) {
            final String info = "连网成功,你现在使用" + (GameState.useProxy ? "" : "非") + "代理模式连网!";
            if (!GameState.confirmPending) {
                MainCanvas.instance.showMessage(info, (byte) 4);
                return;
            }
            final Dialog dialog = new ConfirmDialog(221, info, "确定", null);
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
        if (this.loadStage == 0) {
            ++this.loadStage;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream inputStream = new DataInputStream(byteStream);
            try {
                byte tileX = inputStream.readByte();
                byte tileY = inputStream.readByte();

                PlayerUnit unit = GameState.findUnitById(this.targetId);
                // An unknown unit ends the packet at once.
                if (unit == null) {
                    state = 1;
                    return;
                }

                // Outside screen state 11 the unit jumps straight to the tile, converted to
                // pixels, with its partner and children synced and no walking.
                if (MainCanvas.screenState != 11) {
                    unit.x = tileX * TileMap.tileW;
                    unit.y = tileY * TileMap.tileH;
                    unit.syncPartner();
                    unit.syncChildren();
                    state = 1;
                    return;
                }

                //计算移动到目的点 路径走法
                int fromX = unit.getTileX();
                int fromY = unit.getTileY();
                byte[] path = GameState.currentMap.findPath(fromX, fromY, tileX, tileY);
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
                state = 1;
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


}
