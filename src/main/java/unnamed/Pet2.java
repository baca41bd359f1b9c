/*
 * Holds a pet's stats, qualities, skills, buffs and equipment, decoded from a fixed-order binary
 * stream by readFrom or, for a byte array, by fromBytes. The same state feeds list rows, detail
 * text and checks on item use. Equipment lives in three slots keyed by categories 20, 21 and 22:
 * putSkill fills them, and getSkillBySlot, currentFrame and getTotalSkillPower read them.
 * ItemSlot.refreshStats runs on each decoded pet once all slots and buffs are in place. copyTo
 * copies fields onto another Pet2, but it assigns the same equipSlots array, so both pets then see
 * the same slots.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Pet2 extends Pet implements RowRenderer {
    /**
     * The four base attributes default to 2 and are overwritten by readFrom.
     */
    public short vitalityBase = 2;
    public short strengthBase = 2;
    public short intellectBase = 2;
    public short agilityBase = 2;
    public short currentVitality = 2;
    public short currentStrength = 2;
    public short currentIntellect = 2;
    public short currentAgility = 2;

    public short hpGrowth = 0;
    public short attackGrowth = 0;
    public short defenseGrowth = 0;
    public short speedGrowth = 0;

    public short maxHp;
    public short maxAttack;
    public short maxDefense;
    public short maxSpeed;

    public short potentialHp = 2;
    public short potentialAttack = 2;
    public short potentialDefense = 2;
    public short potentialSpeed = 2;

    public byte enhanceLevel = 0;
    public int experience = 0;
    public int expLimit = 100;

    public byte bodyQuality;
    public byte strengthQuality;
    public byte intelligenceQuality;
    public byte agilityQuality;
    public byte gradeRating;

    private short extraStat1;
    private short extraStat2;
    private short extraStat3;
    private short extraStat4;
    private short extraStat5;
    private short extraStat6;
    private short extraStat7;
    private short extraStat8;

    public short enhanceCost = 0;
    /**
     * checkCarryLevel compares the tier of a card item against this value.
     */
    public byte carryLevel = 100;
    public short attributePoints = 0;
    public short talentPoints = 0;
    public int evolveStage = 1;
    /**
     * isExhausted reports true once this reaches 100, and getDetailText shows it.
     */
    public byte fatigue2 = 0;
    public int battleWins =0;
    public int battleLosses = 0;

    public boolean busy = false;

    public int targetIndex = -1;
    /**
     * Indexes 0, 1 and 2 hold equipment of categories 20, 21 and 22, as placed by putSkill.
     */
    public ItemSlot[] equipSlots = new ItemSlot[3];
    /**
     * Set by setSelectedIndex and returned as the row width by getRowWidth.
     */
    private int extraValue = 0;
    public boolean locked = false;
    // health and energy kept when a pet battle (mode 3) starts
    public int savedHealth = 0;
    public int savedEnergy = 0;

    public Pet2() {
        super((byte) 4);
    }

    /**
     * Returns null both for null input and for any IOException, after printing the stack trace.
     * Both streams are closed in the finally block either way.
     */
    public static Pet2 fromBytes(byte[] data) {
        if (data == null) return null;
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try {
            return readFrom(dis);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(bis);
            DrawUtil.closeQuietly((InputStream) dis);
        }
    }

    /**
     * The read order must match the producer byte for byte. Note that attackGrowth comes before
     * hpGrowth and speedGrowth before defenseGrowth, which differs from the field declaration
     * order.
     */
    public static Pet2 readFrom(DataInputStream dis) throws IOException {
        Pet2 result = new Pet2();
        result.code = dis.readInt();
        result.label = dis.readUTF();
        result.vitalityBase = dis.readShort();
        result.strengthBase = dis.readShort();
        result.intellectBase = dis.readShort();
        result.agilityBase = dis.readShort();
        result.attackGrowth = dis.readShort();
        result.hpGrowth = dis.readShort();
        result.speedGrowth = dis.readShort();
        result.defenseGrowth = dis.readShort();
        result.enhanceLevel = dis.readByte();
        result.bodyQuality = dis.readByte();
        result.strengthQuality = dis.readByte();
        result.intelligenceQuality = dis.readByte();
        result.agilityQuality = dis.readByte();
        result.gradeRating = dis.readByte();
        result.enhanceCost = dis.readShort();
        result.grade = dis.readByte();
        result.carryLevel = dis.readByte();
        result.health = dis.readInt();
        result.energy = dis.readInt();
        result.evolveStage = dis.readInt();
        result.experience = dis.readInt();
        result.expLimit = dis.readInt();
        result.attributePoints = dis.readShort();
        result.talentPoints = dis.readShort();
        result.fatigue2 = dis.readByte();
        result.baseHealth = dis.readShort();
        result.baseAttack = dis.readShort();
        result.baseDefense = dis.readShort();
        result.baseSpeed = dis.readShort();
        result.baseMagic = dis.readShort();
        result.ageDays = dis.readInt();
        result.activeSkillId = dis.readShort();
        // Only a positive length byte allocates and fills dnaData; otherwise no DNA bytes are
        // consumed.
        byte dnaSize = dis.readByte();
        if (dnaSize > 0) {
            result.dnaData = new byte[dnaSize];
            dis.readFully(result.dnaData);
        }
        // The main skill always comes first, ahead of the counted list of further skills.
        result.mainSkill = Skill.readSkill(dis);
        byte skillCount = dis.readByte();
        if (skillCount > 0) {
            for (int i = 0; i < skillCount; i++) {
                result.addSkill(Skill.readSkill(dis));
            }
        }
        byte equipCount = dis.readByte();
        if (equipCount > 0) {
            for (int i = 0; i < equipCount; i++) {
                // Each equipment record carries its own short length prefix and is decoded
                // separately by Item3.fromBytes. putSkill then keeps it only if it is of kind 1
                // with a category from 20 to 22.
                byte[] equipData = new byte[dis.readShort()];
                dis.read(equipData);
                Item3 equip = Item3.fromBytes(equipData);
                result.putSkill(new ItemSlot(equip, (byte) 1));
            }
        }
        // The same byte variable is reused for the count of buff entries.
        equipCount = dis.readByte();
        if (equipCount > 0) {
            for (int i = 0; i < equipCount; i++) {
                SkillEffect blessing = new SkillEffect(dis.readByte());
                // The stored duration is scaled by 1000, so a stream value of 30 becomes 30000.
                blessing.duration = dis.readInt() * 1000;
                blessing.maxUses = dis.readShort();
                blessing.value = dis.readShort();
                result.addBuffSlot(blessing);
            }
        }
        // Runs last, so the stat refresh sees every skill, equipment slot and buff read above.
        ItemSlot.refreshStats(result);
        return result;
    }

    /**
     * The returned array matches equipSlots in length and holds items of kind 1 at their slot
     * index, with null wherever a slot is empty or holds another kind.
     */
    public final Item3[] currentFrame() {
        Item3[] result = new Item3[this.equipSlots.length];
        for (int i = 0; i < result.length; i++) {
            ItemSlot slot = this.equipSlots[i];
            if (slot != null && slot.item != null && slot.item.kind == 1) {
                result[i] = slot.item;
            }
        }
        return result;
    }

    /**
     * Categories 20, 21 and 22 map to slots 0, 1 and 2. Any other category, or an empty slot,
     * yields null, and a filled slot's item is cast to Equipment.
     */
    public final Equipment getSkillBySlot(short category) {
        if (this.equipSlots == null) return null;
        switch (category) {
            case 20: {
                if (this.equipSlots[0] != null) {
                    return (Equipment) this.equipSlots[0].item;
                }
                break;
            }
            case 21: {
                if (this.equipSlots[1] != null) {
                    return (Equipment) this.equipSlots[1].item;
                }
                break;
            }
            case 22: {
                if (this.equipSlots[2] != null) {
                    return (Equipment) this.equipSlots[2].item;
                }
                break;
            }
        }
        return null;
    }

    /**
     * A null slot or a non-kind-1 item is ignored. A category outside 20–22 stores nothing, and a
     * matching category replaces whatever slot was there.
     */
    public final void putSkill(ItemSlot slot) {
        if (slot == null || slot.item.kind != 1) return;
        Equipment equip = (Equipment) slot.item;
        switch (equip.category) {
            case  20:
                this.equipSlots[0] = slot;
                break;
            case  21:
                this.equipSlots[1] = slot;
                break;
            case  22:
                this.equipSlots[2] = slot;
                break;
        }
    }

    /**
     * Quality values 1 to 4 map to four rating names, and any other value maps to the unknown
     * label.
     */
    public static String qualityName(byte quality) {
        switch (quality) {
            case 1: return "普通";
            case 2: return "优秀";
            case 3: return "卓越";
            case 4: return "完美";
            default: return "未知";
        }
    }

    public final boolean isExhausted() {
        return this.fatigue2 >= 100;
    }

    /**
     * Each field id selects a bit position in data for the two DrawUtil.writeBits calls. For field
     * 11, value goes with arguments 20 and 3, then srcOffset with 18 and 2 into the array returned
     * by the first call. Field 0 uses 2 and 6 for value, and unlisted ids change nothing.
     */
    public static void writeStatBytes(byte[] data, int fieldId, int value, int srcOffset) {
        switch (fieldId) {
            case 0: {
                byte[] bytes = DrawUtil.writeBits(data, 2, 6, value);
                DrawUtil.writeBits(bytes, 0, 2, srcOffset);
                break;
            }
            case 11: {
                byte[] bytes = DrawUtil.writeBits(data, 20, 3, value);
                DrawUtil.writeBits(bytes, 18, 2, srcOffset);
                break;
            }
            case 13: {
                byte[] bytes = DrawUtil.writeBits(data, 10, 3, value);
                DrawUtil.writeBits(bytes, 8, 2, srcOffset);
                break;
            }
            case 14: {
                byte[] bytes = DrawUtil.writeBits(data, 15, 3, value);
                DrawUtil.writeBits(bytes, 13, 2, srcOffset);
                break;
            }
        }
    }

    public final Pet copy() {
        Pet2 duplicate = new Pet2();
        copyTo(duplicate);
        return duplicate;
    }

    /**
     * Copies every Pet2 field except enhanceCost, locked, savedHealth, savedEnergy and extraValue.
     * equipSlots is shared by reference, so a slot change through either pet shows in both.
     */
    public final void copyTo(Pet2 target) {
        super.copyTo(target);
        target.vitalityBase = this.vitalityBase;
        target.strengthBase = this.strengthBase;
        target.intellectBase = this.intellectBase;
        target.agilityBase = this.agilityBase;
        target.currentVitality = this.currentVitality;
        target.currentStrength = this.currentStrength;
        target.currentIntellect = this.currentIntellect;
        target.currentAgility = this.currentAgility;
        target.hpGrowth = this.hpGrowth;
        target.attackGrowth = this.attackGrowth;
        target.defenseGrowth = this.defenseGrowth;
        target.speedGrowth = this.speedGrowth;
        target.maxHp = this.maxHp;
        target.maxAttack = this.maxAttack;
        target.maxDefense = this.maxDefense;
        target.maxSpeed = this.maxSpeed;
        target.potentialHp = this.potentialHp;
        target.potentialAttack = this.potentialAttack;
        target.potentialDefense = this.potentialDefense;
        target.potentialSpeed = this.potentialSpeed;
        target.experience = this.experience;
        target.expLimit = this.expLimit;
        target.bodyQuality = this.bodyQuality;
        target.strengthQuality = this.strengthQuality;
        target.intelligenceQuality = this.intelligenceQuality;
        target.agilityQuality = this.agilityQuality;
        target.gradeRating = this.gradeRating;
        target.extraStat1 = this.extraStat1;
        target.extraStat2 = this.extraStat2;
        target.extraStat3 = this.extraStat3;
        target.extraStat4 = this.extraStat4;
        target.extraStat5 = this.extraStat5;
        target.extraStat6 = this.extraStat6;
        target.extraStat7 = this.extraStat7;
        target.extraStat8 = this.extraStat8;
        target.carryLevel = this.carryLevel;
        target.attributePoints = this.attributePoints;
        target.talentPoints = this.talentPoints;
        target.evolveStage = this.evolveStage;
        target.fatigue2 = this.fatigue2;
        target.battleWins = this.battleWins;
        target.battleLosses = this.battleLosses;
        target.busy = this.busy;
        target.equipSlots = this.equipSlots;
        target.targetIndex = this.targetIndex;
        target.enhanceLevel = this.enhanceLevel;
    }

    /**
     * Rows are one text line high, using DrawUtil.lineHeight.
     */
    public final int getRowHeight() {
        return DrawUtil.lineHeight;
    }

    public final int getRowWidth() {
        return this.extraValue;
    }

    /**
     * Draws the name in yellow at the left and the grade right-aligned at the row's right edge. A
     * suffix is added when this pet's code equals the player's current partner.
     */
    public final void drawRow(Graphics g, int x, int y, int width, boolean selected) {
        g.setColor(0xffff00);
        // The null check on partner must come first, because code is read from it.
        if (GameState.session.player.partner != null && this.code == GameState.session.player.partner.code) {
            g.drawString(this.label + "(出战)", x + 2, y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawString(this.label, x + 2, y, Graphics.LEFT | Graphics.TOP);
        }
        g.drawString("" + this.grade + "级", x + width, y, Graphics.RIGHT | Graphics.TOP);
    }

    public final void setSelectedIndex(int index) {
        this.extraValue = index;
    }

    /**
     * Takes action 3 from the script only once scriptData reports ready; until then animation is
     * left unchanged.
     */
    public final void loadScript() {
        if (scriptData.isReady()) {
            this.animation = scriptData.getAction(3, false);
        }
    }

    /**
     * The resource name is a fixed prefix plus the base id taken from the DNA bytes, so id 7 gives
     * "a_cw_7".
     */
    public final void rebuildModel() {
        int entryId = SpriteSet.getBaseId(this.dnaData);
        String resName = "a_cw_" + entryId;
        setModel(new SpriteSet(resName));
    }

    /**
     * Returns -3 for a null item, -12 for a card whose tier is below carryLevel, -11 for any other
     * item whose tier exceeds grade, and 0 otherwise. For example, a non-card item of tier 12 on a
     * grade-10 pet gives -11.
     */
    public final int checkCarryLevel(Item3 item) {
        if (item == null) return -3;
        if (item.isCard()) {
            if (item.tier < this.carryLevel) return -12;
        } else if (item.tier > this.grade) {
            return -11;
        }
        return 0;
    }

    /**
     * Only codes -12 and -11 produce a message, so -3, 0 and any other code return null.
     */
    public static String getUseErrorMessage(int errorCode, Pet2 lead, Item3 item) {
        switch (errorCode) {
            case -12:
                return "物品只能对携带等级为" + item.tier + "或以下的宠物使用, "
                        + "宠物的携带等级是" + lead.carryLevel;
            case -11:
                return "等级达到" + item.tier + "才能使用该物品, 宠物现在的等级是"
                        + lead.grade;
        }
        return null;
    }

    /**
     * Lists grade, fatigue and the five quality ratings, one per line, with no trailing newline.
     */
    public final String getDetailText() {
        StringBuffer sb = new StringBuffer();
        sb.append("等级：" + this.grade);
        sb.append("\n");
        sb.append("疲劳度：" + this.fatigue2);
        sb.append("\n");
        sb.append("资质评价：" + qualityName(this.gradeRating));
        sb.append("\n");
        sb.append("体质资质：" + qualityName(this.bodyQuality));
        sb.append("\n");
        sb.append("力量资质：" + qualityName(this.strengthQuality));
        sb.append("\n");
        sb.append("智力资质：" + qualityName(this.intelligenceQuality));
        sb.append("\n");
        sb.append("敏捷资质：" + qualityName(this.agilityQuality));
        return sb.toString();
    }

    /**
     * Sums getRepairCost over the filled slots, casting each slot's item to Equipment.
     */
    public final int getTotalSkillPower() {
        int total = 0;
        for (int i = 0; i < this.equipSlots.length; i++) {
            if (this.equipSlots[i] != null) {
                total += ((Equipment) this.equipSlots[i].item).getRepairCost();
            }
        }
        return total;
    }

    /**
     * A null skill never qualifies; otherwise current energy must be at least the skill's mpCost.
     */
    public final boolean meetsRequirement(Skill skill) {
        return skill != null && this.energy >= skill.mpCost;
    }

    /**
     * A pet that has taken a battle slot keeps it until the battle ends (petIndex back to -1), so
     * it can't be swapped in again.
     */
    public final boolean isInTeam() {
        return this.petIndex >= 0;
    }

    /**
     * Clears the base state first and then the busy flag.
     */
    public final void clearActive() {
        super.clearActive();
        this.busy = false;
    }

    /**
     * Rebuilds scriptData from the current DNA bytes.
     */
    public final void onCopied() {
        this.scriptData = SpriteSet.createFromBytesDefault(this.dnaData, true);
    }
}
