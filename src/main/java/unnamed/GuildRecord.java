/*
 * Holds one guild entry decoded from a DataInputStream, in either a short summary form or a long
 * detail form, and draws it as a list row. The two readers use different field orders, so a record
 * must be read with the reader that matches its source. mergeFrom later folds stats and one entry
 * from another record into this one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import game.main.MainCanvas;

/**
 * Guild data read from the server in summary or detail form, drawn as a row
 * of name, level and score.
 */
public final class GuildRecord implements RowRenderer {
    /**
     * getTypeName indexes this table by kind. It has 17 entries, so kind must be 0 to 16.
     */
    public static String[] buildingNames = {
            "无", "帮派总舵", "帮派标志", "墨家研究所", "武当研究所", "逍遥研究所",
            "唐门研究所", "鬼谷研究所", "宠物技能所", "神坛", "令牌商店", "客栈/酒馆",
            "武器店", "防具店", "杂货店", "材料店", "试炼窟"
    };
    public int id;
    public String name;
    public byte level;
    public short slot;
    public short index;
    public int score;
    private byte kind;
    public int timestamp;
    public String title;
    public short rank;
    public int attack;
    public int defense;
    public int speed;
    public String author;
    public String remark;
    public byte flags;
    public byte pairCount;
    /**
     * keys and values are parallel arrays of length pairCount. They stay null when pairCount is 0
     * or less.
     */
    public byte[] keys;
    public byte[] values;
    public byte entryCount;
    /**
     * ids, labels and weights are parallel arrays of length entryCount.
     */
    public int[] ids;
    public String[] labels;
    public int[] weights;
    private int bonus;

    public GuildRecord() {
        bonus = 0;
    }

    private GuildRecord(int id) {
        this.bonus = 0;
        this.id = id;
    }

    /**
     * Summary order is id, name, title, one skipped byte, level, score, then index before slot,
     * then remark. kind and the detail-only fields keep their defaults.
     */
    public static GuildRecord readSummary(DataInputStream in) throws IOException {
        GuildRecord record = new GuildRecord(in.readInt());
        record.name = in.readUTF();
        record.title = in.readUTF();
        in.readByte();
        record.level = in.readByte();
        record.score = in.readInt();
        record.index = in.readShort();
        record.slot = in.readShort();
        record.remark = in.readUTF();
        return record;
    }

    /**
     * Detail order differs: slot comes before index and score follows them. The skipped bytes
     * after kind and after flags keep the stream aligned.
     */
    public static GuildRecord readDetail(DataInputStream in) throws IOException {
        GuildRecord r = new GuildRecord(in.readInt());
        r.name = in.readUTF();
        r.level = in.readByte();
        r.slot = in.readShort();
        r.index = in.readShort();
        r.score = in.readInt();
        r.kind = in.readByte();
        in.readByte();
        r.timestamp = in.readInt();
        r.title = in.readUTF();
        r.rank = in.readShort();
        r.attack = in.readInt();
        r.defense = in.readInt();
        r.speed = in.readInt();
        r.author = in.readUTF();
        r.remark = in.readUTF();
        r.flags = in.readByte();
        in.readByte();
        r.pairCount = in.readByte();
        // Both counts are signed bytes. Zero or a negative count leaves the arrays null, which
        // lookupValue and mergeFrom treat as empty.
        if (r.pairCount > 0) {
            r.keys = new byte[r.pairCount];
            r.values = new byte[r.pairCount];
            for (int i = 0; i < r.pairCount; i++) {
                r.keys[i] = in.readByte();
                r.values[i] = in.readByte();
            }
        }

        r.entryCount = in.readByte();
        if (r.entryCount > 0) {
            r.ids = new int[r.entryCount];
            r.labels = new String[r.entryCount];
            r.weights = new int[r.entryCount];
            for (int i = 0; i < r.entryCount; i++) {
                r.ids[i] = in.readInt();
                r.labels[i] = in.readUTF();
                r.weights[i] = in.readInt();
            }
        }
        return r;
    }

    /**
     * Returns 0 when no key matches, and for a record without pairs.
     */
    public final byte lookupValue(byte key) {
        for (int i = 0; keys != null && i < keys.length; i++) {
            if (keys[i] == key) {
                return values[i];
            }
        }
        return 0;
    }

    public final int getRowHeight() {
        return DrawUtil.lineHeight;
    }

    public final int getRowWidth() {
        // Returns whatever setSelectedIndex last stored, 0 by default.
        return bonus;
    }

    /**
     * Draws in one colour whatever w and selected are. The name is left-aligned at x + 4, and
     * level and score are centred at five and seven eighths of the screen width.
     */
    public final void drawRow(Graphics g, int x, int y, int w, boolean selected) {
        g.setColor(16776960);
        g.drawString(name, x + 4, y, 20);
        g.drawString("" + level, MainCanvas.screenWidth * 5 / 8, y, 17);
        g.drawString("" + score, MainCanvas.screenWidth * 7 / 8, y, 17);
    }

    public final void setSelectedIndex(int idx) {
        bonus = idx;
    }

    /**
     * Copies attack, defense and speed, then merges only the first entry of other. A matching id
     * updates that weight; otherwise all three arrays grow by one with the new entry at the end.
     * For example, ids {5, 7} with other.ids[0] 9 become {5, 7, 9} with entryCount 3, while
     * other.ids[0] 7 only replaces weights[1].
     */
    public final void mergeFrom(GuildRecord other) {
        if (other == null) {
            return;
        }
        attack = other.attack;
        defense = other.defense;
        speed = other.speed;
        if (other.entryCount <= 0) {
            return;
        }
        int newId = other.ids[0];
        String newLabel = other.labels[0];
        int newWeight = other.weights[0];
        boolean added = true;
        if (entryCount > 0) {
            for (int j = 0; j < entryCount; j++) {
                if (ids[j] == newId) {
                    added = false;
                    weights[j] = newWeight;
                    break;
                }
            }
        }
        if (added) {
            int[] grownInts = new int[entryCount + 1];
            if (entryCount > 0) {
                System.arraycopy(ids, 0, grownInts, 0, entryCount);
            }
            grownInts[entryCount] = newId;
            ids = grownInts;
            String[] grownLabels = new String[entryCount + 1];
            if (entryCount > 0) {
                System.arraycopy(labels, 0, grownLabels, 0, entryCount);
            }
            grownLabels[entryCount] = newLabel;
            labels = grownLabels;
            // grownInts is reused to build the grown weights array.
            grownInts = new int[entryCount + 1];
            if (entryCount > 0) {
                System.arraycopy(weights, 0, grownInts, 0, entryCount);
            }
            grownInts[entryCount] = newWeight;
            this.weights = grownInts;
            entryCount++;
        }
    }

    public final String getTypeName() {
        return buildingNames[kind];
    }
}
