/*
 * SkillEffect models one effect on a unit, identified by a signed type code. Positive codes name a
 * stat gain from skillNames, and negative codes name a debuff or status from buffNames by
 * magnitude. The timing fields (startTime, duration, interval, ticks, maxUses, extraTime) decide
 * whether the effect is periodic, when it expires and whether it should be removed. applyEffect
 * and applyTicks change a Pet's health or energy and return a one-element Packet array. The effect
 * also draws itself as a list row, builds tooltip and description text, and composes an icon.
 * applyStatChange picks the icon indices, and renderIcon reads them, so applyStatChange must run
 * before renderIcon.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.Packet;

/**
 * 战斗信息，实现 {@link unnamed.RowRenderer} 接口。
 *
 * @see unnamed.RowRenderer
 */
public final class SkillEffect
    implements RowRenderer {
    /**
     * Signed effect code. A value above zero indexes skillNames directly, a value below zero
     * indexes buffNames by its magnitude, and zero takes the skillNames entry at index 0.
     */
    public byte type = 0;
    public String displayName = "UNDEFINE";
    /**
     * Base time for elapsed-time checks in getRemaining, getEndTime and applyTicks. It uses the
     * same unit as the time argument passed to those methods.
     */
    public long startTime = 0;
    /**
     * Lifetime measured from startTime. Zero or a negative value means no time limit: getRemaining
     * then returns Integer.MAX_VALUE and getEndTime returns Long.MAX_VALUE.
     */
    public int duration = 0;
    /**
     * Tick period for periodic effects. applyTicks divides elapsed time by interval and then by
     * 1000, so one interval spans interval * 1000 units of the time values passed in.
     */
    public int interval = 0;
    /**
     * Number of applications so far. applyEffect and applyTicks raise it, isExpired compares it
     * with maxUses, and applyTicks subtracts it to find how many ticks are still due.
     */
    public int ticks = 0;
    /**
     * Use limit checked by isExpired. Zero means the effect is not limited by use count.
     */
    public int maxUses = 0;
    /**
     * Effect magnitude. It is a flat amount for most types, a percentage of the maximum for types
     * 65 and 66, and damage that gets negated for types -21 and -22.
     */
    public short value = 0;
    public byte rangeType = 1;
    public byte targetType = -1;
    /**
     * When true, drawRow paints markSprite in yellow over the row's icon.
     */
    public boolean marked = false;

    /**
     * One-based index into GameState.skillImages, set by applyStatChange. renderIcon reads slot
     * skillIcon - 1 without a range check, so the default of 0 must be replaced before an icon is
     * rendered.
     */
    public int skillIcon = 0;
    /**
     * Status badge index. -1 means no badge; renderIcon draws only the values 0 and 1.
     */
    public int statusIcon = -1;
    /**
     * One-based index into GameState.overlayIcons. renderIcon skips the layer when the index falls
     * outside the array.
     */
    public int effectImage = 8;

    /**
     * Limit that getClampedEnd uses for periodic effects. extendTime raises it by interval * 1000
     * each call, copy does not carry it over, and it starts at 0.
     */
    public long extraTime = 0;

    /**
     * A single glyph shared by every instance. It is built once when the class is initialised,
     * using whatever GameState.font holds at that moment.
     */
    private static BitmapText markSprite = new BitmapText("取", GameState.font);

    /**
     * Indexed by positive type codes, giving 72 entries, so valid positive codes run from 1 to 71.
     * Several names repeat at different indices, for example 19 and 20, or 33 and 50, so a name
     * does not identify a unique type.
     */
    public static final String[] skillNames = {
            "无",   "力量",  "体质", "敏捷", "智力", "金相", "木相", "水相",   "火相",   "土相",
            "命中", "清除障碍", "净化", "清除状态", "金抗", "木抗", "水抗", "火抗", "土抗", "忽视物攻",
            "忽视物攻", "忽视内攻", "物理攻击", "物理防御", "物理攻击", "物理防御", "回避", "恢复生命", "速度", "复活",
            "内功攻击", "无敌", "全属性",
            "生命上限", "内力上限", "物理反伤", "物理反伤", "内力反震", "物理暴击", "物理暴击", "内攻暴击",
            "全相性", "抗物暴", "抗物暴", "抗内暴", "抗物反", "抗物反", "抗内反", "修为",
            "战斗得到的经验", "生命上限", "内力上限", "抗昏睡", "抗混乱", "抗封技", "抗点穴", "抗冰冻",
            "抗反叛", "抗中毒", "抗灼烧", "护甲", "气墙", "内功防御", "恢复内力", "完全恢复", "恢复生命",
            "恢复内力", "血海", "气海", "消除疲劳", "修为倍数", "免PK"
    };
    /**
     * Indexed by the magnitude of negative type codes, giving 35 entries, so valid negative codes
     * run from -1 to -34. For example, -21 maps to entry 21.
     */
    public static final String[] buffNames = {
            "无",
            "减速",
            "减物防", "减物防", "破甲", "破气墙",
            "减金抗", "减木抗", "减水抗", "减火抗", "减土抗",
            "减物攻", "减物攻", "减内攻",
            "减回避", "昏睡", "混乱", "封技", "点穴", "冰冻", "反叛", "中毒", "灼烧",
            "减金相", "减木相", "减水相", "减火相", "减土相", "清除增益", "生命", "内力",
            "近暴", "远暴", "法暴", "全相性减少"
    };

    /**
     * Lookup table read by getMapKey: a Byte holding the type is the key and a Byte is the value.
     * A type with no entry maps to -1.
     */
    public static Hashtable byteCache = new Hashtable();

    /**
     * 返回制定的 byte 值是否用百分号显示。
     *
     * @param b 所给参数，部分为 byte 的定义。
     * @return 是否用百分号显示
     */
    private static boolean isPercent(byte b) {
        // Only codes 50 and 51 count as percentages. Every negative code, zero and all other
        // positive codes get no percent sign.
        return ( b == 50 || b == 51) ? true
                                     : false;
    }

    /**
     * 如果制定的 byte 值需要显示百分号，则返回百分号，否则返回空字符串。
     *
     * @param b 所给参数，部分为 byte 的定义
     * @return 百分号或者空字符串
     */
    public static String percentSuffix(byte b) {
        // Used both for row text and for tooltips. For example, type 50 yields "%" and type 1
        // yields the empty string.
        return isPercent(b) ? "%" : "";
    }

    /**
     * 构造函数，仅设置 byte 值。
     * @param b byte 值
     */
    public SkillEffect(byte b) {
        // type must be set before loadName runs, because the name is looked up from it. A code
        // outside either table's range throws ArrayIndexOutOfBoundsException here.
        type = b;
        loadName();
    }

    /**
     * 构造函数，设置 byte 值的同时还设置数值。
     * @param b     byte 值
     * @param value 数值
     */
    public SkillEffect(byte b, short value) {
        type = b;
        this.value = value;
        // value does not affect the name; it is assigned first only so the object is complete once
        // the constructor returns.
        loadName();
    }

    /**
     * 从名字缓冲区中加载 byte 值对应的名字。
     * @see #skillNames
     * @see #buffNames
     */
    public final void loadName() {
        if (type < 0) {
            // The negation happens in int, so -21 becomes index 21. A code of -128 becomes 128,
            // which exceeds buffNames and throws.
            this.displayName = SkillEffect.buffNames[type * -1];
            return;
        }
        this.displayName = SkillEffect.skillNames[type];
    }

    /**
     * 静态功能函数，根据所给 byte 值返回对应名字。
     * @param b byte 值
     * @return 名字
     */
    public static String nameOf(byte b) {
        // Uses the same mapping as loadName but needs no instance. For example, nameOf(-15)
        // returns buffNames[15] and nameOf(27) returns skillNames[27].
        return (b < 0) ? buffNames[b * -1] : skillNames[b];
    }

    /**
     * 返回战斗信息剩余的时间。
     * @param i 当前的时间
     * @return 剩余时间
     */
    public final int getRemaining(long i) {
        // Remaining time equals duration minus the time elapsed since startTime, narrowed to int.
        // For example, startTime 1000, duration 30000 and i 11000 give 20000. The result turns
        // zero or negative once the effect has run out, which is the case isExpired checks for.
        return (this.duration <= 0) ? Integer.MAX_VALUE : (int) (this.duration -
                                                     (i - this.startTime));
    }

    /**
     * 返回战斗信息最终的时间。
     * @return 时间
     */
    public final long getEndTime() {
        // For a timed effect this is startTime + duration; for example, 1000 + 30000 gives 31000.
        return (this.duration <= 0) ? Long.MAX_VALUE : this.duration +
                                                     this.startTime;
    }

    /**
     * 返回战斗信息结束的时间关卡，用于判断是否已经到达结束时间。
     * @return 结束时间关卡
     */
    public final long getClampedEnd() {
        long l = getEndTime();
        if (this.isPeriodic()) {
            // For a periodic effect, returns whichever is earlier: extraTime or the natural end
            // time. While extraTime is still 0, the clamped end is 0. Each extendTime call moves
            // it one interval later, but never past getEndTime.
            return this.extraTime > l ? l : this.extraTime;
        }
        return l;
    }

    /**
     * {@inheritDoc}
     */
    public final int getRowHeight() {
        // The row is as tall as the taller of one text line and the icon image, so both fit.
        return (DrawUtil.lineHeight > GameState.screenImage.getHeight())
               ? DrawUtil.lineHeight : GameState.screenImage.getHeight();
    }

    /**
     * {@inheritDoc}
     */
    public final int getRowWidth() {
        // Returns whatever setSelectedIndex last stored in tag, or 0 if it was never called.
        return this.tag;
    }

    /**
     * {@inheritDoc}
     */
    public final void drawRow(Graphics gr, int i, int j, int k, boolean flag) {
        gr.setColor(0xFFFFFF);
        // Builds text such as "力量：+20" for type 1 with value 20, or "生命上限：+10%" for type 50 with
        // value 10. The text is drawn 2 pixels in from the left edge.
        gr.drawString(this.displayName + "：+" + this.value +
                      SkillEffect.percentSuffix(this.type),
                      i + 2,
                      j, Graphics.TOP | Graphics.LEFT);
        // k serves as the row width here: the RIGHT anchor places the icon's right edge at i + k.
        gr.drawImage(GameState.screenImage,
                     i + k, j, Graphics.TOP | Graphics.RIGHT);
        if (this.marked) {
            gr.setColor(0xFFFF00);
            // The glyph's centre sits at half the icon's width in from the right edge and half the
            // row height down, so it lands over the middle of the icon.
            markSprite.drawGlyphs(gr,
                                  i + k -
                                  GameState.screenImage.getWidth() / 2,
                                  j + getRowHeight() / 2,
                                  Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void setSelectedIndex(int i) {
        // The value is stored in tag, which getRowWidth returns.
        this.tag = i;
    }

    /**
     * 根据字节缓冲池的情况确定战斗信息中的类型对应的唯一标识符。
     *
     * @return 唯一标识符
     * @see #byteCache
     */
    public final byte getMapKey() {
        // Hashtable compares keys with equals, so a new Byte holding the same type finds the
        // stored entry.
        Byte obyte = (Byte) byteCache.get(new Byte(type));
        return obyte != null ? obyte.byteValue() : -1;
    }

    /**
     * 根据当前信息构造一份副本。
     *
     * @return 副本
     */
    public final SkillEffect copy() {
        // Built through the constructor so type and value are set and the name reloaded before the
        // other fields are overwritten. extraTime is not carried over and keeps its default in the
        // copy.
        SkillEffect cs = new SkillEffect(type, value);
        cs.displayName = displayName;
        cs.startTime = startTime;
        cs.duration = duration;
        cs.interval = interval;
        cs.ticks = ticks;
        cs.maxUses = maxUses;
        cs.skillIcon = skillIcon;
        cs.statusIcon = statusIcon;
        cs.effectImage = effectImage;
        cs.rangeType = rangeType;
        cs.targetType = targetType;
        cs.marked = marked;
        return cs;
    }

    /**
     * 根据技能信息对于制定的单位产生效果，并构造数据包。
     * @param host 制定的生效的单位
     * @param l    当前的时间关卡
     * @return 生成的数据包
     */
    public final Packet[] applyEffect(Pet host, long l) {
        // ticks rises before the switch. Every call therefore counts as a use, even for a type
        // this method ignores, and isExpired's maxUses check sees the increase at once.
        ticks++;
        switch (type) {
            case 27: // 恢复生命
                // Health changes are built with kind byte 1 and energy changes with kind byte 2;
                // applyTicks follows the same convention.
                host.addHealth(this.value);
                return new Packet[] {
                      Packet.buildWithCount(host.petIndex, (byte) 1, this.value, (byte) 0)};
            case 63: // 恢复内力
                host.addEnergy(this.value);
                return new Packet[] {
                      Packet.buildWithCount(host.petIndex, (byte) 2, this.value, (byte) 0)};
            case 65: // 按百分比恢复生命
                // Multiplying before dividing keeps small percentages from truncating to zero. For
                // example, maxHealth 2000 and value 15 give 300, and maxHealth 150 and value 3
                // give 450 / 100 = 4.
                int i1 = host.maxHealth * this.value / 100;
                host.addHealth(i1);
                return new Packet[] {
                      Packet.buildWithCount(host.petIndex,
                                  (byte) 1, i1, (byte) 0)};
            case 66: // 按百分比恢复内力
                int i2 = host.maxEnergy * this.value / 100;
                host.addEnergy(i2);
                return new Packet[] {Packet.buildWithCount(host.petIndex, (byte) 2, i2,
                              (byte) 0)};
            case -21: // 中毒
            case -22: // 灼烧
                // Poison and burn store a positive value and negate it here. For example, value 40
                // becomes addHealth(-40), and the packet also carries -40.
                int i = -this.value;
                host.addHealth(i);
                // When this damage leaves the host dead, the host's buff list is updated with the
                // same time l before the packet is returned.
                if (host.isDead()) {
                    host.updateBuffs(host.buffs, l);
                }
                return new Packet[] {
                      Packet.buildWithCount(host.petIndex,
                                      (byte) 1, i, (byte) 0)};
        }
        // Any type without a case above returns null, so callers must check for null before using
        // the array.
        return null;
    }

    /**
     * 对应每个 tick 产生效果。
     * @param host 制定的生效的单位
     * @param l 当前的时间关卡
     * @return 生成的数据包
     */
    public final Packet[] applyTicks(Pet host, long l) {
        // Only the six regenerating or damaging types, and only with both duration and interval
        // positive, produce ticks; every other case returns null at once.
        if (!this.isPeriodic()) {
            return null;
        }
        // Due ticks = elapsed time / interval / 1000, minus the ticks already applied. For
        // example, startTime 0, l 17000 and interval 5 give 17000 / 5 = 3400 and 3400 / 1000 = 3.
        // With ticks at 1, two ticks are due.
        int i = this.interval == 0 ? 0
                : (int) ((l - this.startTime) / this.interval / 1000L) - this.ticks;
        // A result of zero or less means no new interval has completed since the last call, so no
        // packet is produced.
        if (i <= 0) {
            return null;
        }

        // ticks catches up before the loop runs, so the next call measures due ticks from this
        // point and never re-applies these.
        ticks += i;

        Packet apacket = null;

        // The effect is applied once per due tick, but the packet variable is overwritten each
        // pass. For example, three due heals of 50 add 150 health while the returned packet
        // reports 50.
        for (int j = 0; j < i; j++) {
            switch (type) {
                case 27: // 恢复生命
                    host.addHealth(this.value);
                    apacket = Packet.buildWithCount(host.petIndex, (byte) 1, this.value,
                            (byte) 0);
                    break;
                case 65:
                    int i1 = host.maxHealth * this.value / 100;
                    host.addHealth(i1);
                    apacket = Packet.buildWithCount(host.petIndex, (byte) 1, i1, (byte) 0);
                    break;
                case 66:
                    int i2 = host.maxEnergy * this.value / 100;
                    host.addEnergy(i2);
                    apacket = Packet.buildWithCount(host.petIndex, (byte) 2, i2, (byte) 0);
                    break;
                case 63:
                    host.addEnergy(this.value);
                    apacket = Packet.buildWithCount(host.petIndex, (byte) 2, this.value, (byte) 0);
                    break;
                case -22:
                case -21:
                    int i3 = -this.value;
                    host.addHealth(i3);
                    if (host.isDead()) {
                        host.updateBuffs(host.buffs, l);
                    }
                    apacket = Packet.buildWithCount(host.petIndex, (byte) 1, i3, (byte) 0);
                    break;
                default:
                    return null;
            }
        }

        // Returns a single packet describing the last tick applied.
        return new Packet[] {
              apacket};
    }

    /**
     * 延长作用的时间。
     */
    public final void extendTime() {
        // Adds one interval to extraTime, scaled by 1000 to match applyTicks. For example,
        // interval 5 adds 5000. The multiplication is done in int and then widened.
        this.extraTime += interval * 1000;
    }

    /**
     * 根据相位编号确定是否为 Buff 类信息。
     * @return 是否为 Buff
     */
    public final boolean isBuff() {
        // Every negative code counts as a buff here. The positive codes that count are 1 to 9, 22,
        // 24, 26, 28, 30 and 35 to 40. Type 0 and all other positive codes do not.
        return (type < 0) ? true : (type == 1 || type == 2 ||
                                   type == 3 || type == 22 ||
                                   type == 4 ||
                                   type == 28 ||
                                   type == 5 || type == 6 || type == 7 ||
                                   type == 8 || type == 9 || type == 24 ||
                                   type == 26 || type == 30 || type == 35 ||
                                   type == 36 || type == 37 || type == 38 ||
                                   type == 39 || type == 40);
    }

    /**
     * 判断所给值是否为合法的正向类型索引。
     * @param i 所给值
     * @return 是否合法
     */
    public static boolean isValidIndex(int i) {
        // Accepts 1 to 71, the positive indices of skillNames. Zero and negative values are
        // rejected, even though negative codes are valid types for buffNames.
        return i <= 0 || i >= skillNames.length ? false : true;
    }

    /**
     * 根据状态，确定这个状态是否符合失效的条件。
     * @param l 当前的时间点
     * @return 是否失效
     */
    public final boolean isExpired(long l) {
        // The use limit is checked first. For example, maxUses 3 with ticks 3 is expired whatever
        // the time. Otherwise, a timed effect expires once getRemaining(l) reaches zero, and an
        // effect with neither limit never expires.
        return (maxUses > 0 && ticks >= maxUses) ? true
                                     : (duration > 0 && getRemaining(l) <= 0);
    }

    /**
     * 返回是否为按间隔周期生效的效果。
     * @return 是否周期生效
     */
    public final boolean isPeriodic() {
        switch (type) {
            case 65: // 按百分比恢复生命
            case 66: // 按百分比恢复内力
            case -21: // 中毒
            case -22: // 灼烧
            case 27: // 恢复生命
            case 63: // 恢复内力
                // Both values must be positive. The same type with interval 0 is treated as a
                // one-shot or as counted by uses instead.
                return duration > 0 && interval > 0;
            default:
                return false;
        }
    }

    /**
     * 返回是否需要移除这个战斗信息，终止作用。
     * @return 是否需要移除
     */
    public final boolean needsRemoval() {
        switch (type) {
            case 65: // 按百分比恢复生命
            case 66: // 按百分比恢复内力
            case -21: // 中毒
            case -22: // 灼烧
            case 27: // 恢复生命
            case 63: // 恢复内力
                // A periodic-kind type is removed only when it has neither an interval nor a use
                // count, meaning it acts once.
                return interval == 0 && maxUses == 0;
            // These clearing, reviving and restoring types always return true.
            case -28: // 清除增益
            case 11: // 清除障碍
            case 12: // 净化
            case 13: // 清除状态
            case 29: // 复活
            case 64: // 完全恢复
            case 69: // 消除疲劳
            case 70: // 修为倍数
                return true;
            default:
                // Any other type is removed when it carries neither a use limit nor a duration.
                return maxUses == 0 && duration == 0;
        }
    }

    /**
     * 判断战斗信息是否为激活的限时buff
     * @return 是否激活并且有时间
     */
    public final boolean isActiveTimed() {
        // True only for a plain timed effect: it has a duration but no ticking interval and no use
        // count.
        return duration > 0 && interval == 0 && maxUses == 0;
    }

    /**
     * 返回是否为速度或减速效果。
     * @return 是否为速度相关效果
     */
    public final boolean isRestType() {
        // Matches 速度 (28) in skillNames and 减速 (-1) in buffNames.
        return type == 28 || type == -1;
    }

    /**
     * 返回是否为昏睡
     * @return 是否为昏睡
     */
    public final boolean isBleedKind() {
        // -15 is 昏睡 in buffNames.
        return type == -15;
    }

    /**
     * 返回是否为冰冻
     * @return 是否为冰冻
     */
    public final boolean isCounterKind() {
        // -19 is 冰冻 in buffNames.
        return type == -19;
    }

    /**
     * 是否为点穴
     * @return 是否为点穴
     */
    public final boolean isShieldKind() {
        // -18 is 点穴 in buffNames.
        return type == -18;
    }

    /**
     * 返回是否为复活或完全恢复
     * @return 是否为复活或完全恢复
     */
    public final boolean isPurifyKind() {
        // 29 is 复活 and 64 is 完全恢复 in skillNames.
        return type == 29 || type == 64;
    }

    /**
     * 将当前的价值属性转换为 tooltip。
     * @return tooltip
     */
    public final RichText toTooltip() {
        RichText rt = new RichText();
        // Positive types append three pieces: the name, the value with "变为" in front for percent
        // types, and the suffix. For example, type 50 with value 10 yields 生命上限, 变为10 and %. Type
        // 0 falls into the else branch and uses buffNames[0].
        if (type > 0) {
            rt.appendMarkup(skillNames[type]);
            rt.appendMarkup( (isPercent(type) ? "变为" : "") + value);
            rt.appendMarkup(percentSuffix(type));
        } else { //减
            // Negative types put a full-width colon after the name and a minus sign before the
            // value. percentSuffix returns an empty string for every negative code.
            rt.appendMarkup(buffNames[type * -1] + "：");
            // The text appended here is the value with its minus sign.
            rt.appendMarkup("-" + value);
            rt.appendMarkup(percentSuffix(type));
        }
        return rt;
    }

    /**
     * 返回所给短整型值。
     * @param s 所给短整型值
     * @return 短整型值
     */
    public static int shortToInt(short s) {
        // Widens the short to an int, keeping its sign.
        return s;
    }

    /**
     * 根据类型更新图标信息。
     */
    public final void applyStatChange() {
        // Maps each type to three indices: the effect base image, the skill icon and the status
        // badge. Cases that only break leave the current indices unchanged; a fresh object keeps
        // 8, 0 and -1. Many positive buffs use badge 0, and many negative codes use badge 1.
        // renderIcon reads these indices, so this method must run first.
        switch (type) {
            case 0:
                break;
            case 1:
                setImageIndices(8, 35, -1);
                break;
            case 2:
                setImageIndices(8, 28, -1);
                break;
            case 3:
                setImageIndices(8, 34, -1);
                break;
            case 4:
                setImageIndices(8, 37, -1);
                break;
            case 5:
                setImageIndices(5, 45, -1);
                break;
            case 6:
                setImageIndices(2, 45, -1);
                break;
            case 7:
                setImageIndices(3, 45, -1);
                break;
            case 8:
                setImageIndices(7, 45, -1);
                break;
            case 9:
                setImageIndices(6, 45, -1);
                break;

            case 10:
                setImageIndices(8, 36, -1);
                break;
            case 11:
                break;
            case 12:
                break;
            case 13:
                break;
            case 14:
                setImageIndices(5, 45, 0);
                break;
            case 15:
                setImageIndices(2, 45, 0);
                break;
            case 16:
                setImageIndices(3, 45, 0);
                break;
            case 17:
                setImageIndices(7, 45, 0);
                break;
            case 18:
                setImageIndices(6, 45, 0);
                break;
            case 19:
                setImageIndices(4, 38, 0);
                break;
            case 20:
                break;
            case 21:
                setImageIndices(4, 39, 0);
                break;
            case 22:
                setImageIndices(8, 7, 0);
                break;
            case 23:
                setImageIndices(8, 46, 0);
                break;

            case 24:
                break;
            case 25:
                break;
            case 26:
                setImageIndices(1, 34, 0);
                break;
            case 27:
                setImageIndices(7, 51,
                                -1);
                break;
            case 28:
                setImageIndices(7, 34, 0);
                break;
            case 29:
                break;
            case 30:
                setImageIndices(8, 37, 0);
                break;
            case 31:
                setImageIndices(4, 48,
                                -1);
                break;
            case 32:
                setImageIndices(4, 45, 0);
                break;
            case 33:
                setImageIndices(5, 49, 0);
                break;
            case 34:
                setImageIndices(5, 37, 0);
                break;
            case 35:
                setImageIndices(4, 8,
                                -1);
                break;
            case 36:
                break;
            case 37:
                setImageIndices(4, 29, -1);
                break;
            case 38:
                setImageIndices(4, 2, -1);
                break;
            case 39:
                break;
            case 40:
                setImageIndices(4, 30,
                                -1);
                break;
            case 41:
                setImageIndices(4, 51, 0);
                break;
            case 42:
                setImageIndices(8, 47,
                                -1);
                break;
            case 43:
                break;
            case 44:
                setImageIndices(1, 47, 0);
                break;
            case 45:
                setImageIndices(7, 47, 0);
                break;
            case 46:
                break;
            case 47:
                setImageIndices(3, 47, 0);
                break;
            case 48:
                setImageIndices(1, 45, 0);
                break;
            case 49:
                setImageIndices(8, 45, 0);
                break;
            case 50:
                setImageIndices(7, 50, 0);
                break;
            case 51:
                setImageIndices(3, 50, 0);
                break;
            case 52:
                setImageIndices(1, 44, 0);
                break;
            case 53:
                setImageIndices(1, 43, 0);
                break;
            case 54:
                setImageIndices(1, 38, 0);
                break;
            case 55:
                setImageIndices(1, 42, 0);
                break;
            case 56:
                setImageIndices(1, 42, 0);
                break;
            case 57:
                setImageIndices(1, 43, 0);
                break;
            case 58:
                setImageIndices(1, 40, 0);
                break;
            case 59:
                setImageIndices(1, 41, 0);
                break;
            case 60:
                setImageIndices(1, 38, 0);
                break;
            case 61:
                setImageIndices(1, 39, 0);
                break;
            case 62:
                setImageIndices(3, 39, 0);
                break;
            case 63:
                setImageIndices(3, 51,
                                -1);
                break;
            case 64:
                break;
            case 65:
                setImageIndices(7, 51,
                                -1);
                break;
            case 66:
                setImageIndices(3, 51,
                                -1);
                break;
            case 67:
                setImageIndices(7, 51,
                                -1);
                break;
            case 68:
                setImageIndices(3, 51,
                                -1);
                break;
            case 69:
                break;
            case 70:
                setImageIndices(1, 45, 0);
                break;

            // For negative codes the badge is usually 1. The control and damage statuses from -15
            // to -22 use -1 instead, so renderIcon draws no badge for them.
            case -1:
                setImageIndices(7, 34, 1);
                break;

            case -2:
                setImageIndices(8, 46, 1);
                break;
            case -3:
                break;
            case -4:
                setImageIndices(1, 38, 1);
                break;
            case -5:
                setImageIndices(1, 39, 1);
                break;
            case -6:
                setImageIndices(5, 45, 1);
                break;
            case -7:
                setImageIndices(2, 45, 1);
                break;
            case -8:
                setImageIndices(3, 45, 1);
                break;
            case -9:
                setImageIndices(7, 45, 1);
                break;
            case -10:
                setImageIndices(6, 45, 1);
                break;

            case -11:
                setImageIndices(8, 7, 1);
                break;
            case -12:
                break;
            case -13:
                setImageIndices(8, 37, 1);
                break;
            case -14:
                setImageIndices(1, 34, 1);
                break;
            case -15:
                setImageIndices(7, 44, -1);
                break;
            case -16:
                setImageIndices(7, 43, -1);
                break;
            case -17:
                setImageIndices(7, 38, -1);
                break;
            case -18:
                setImageIndices(7, 42, -1);
                break;
            case -19:
                setImageIndices(3, 42, -1);
                break;
            case -20:
                setImageIndices(4, 43, -1);
                break;

            case -21:
                setImageIndices(7, 40, -1);
                break;
            case -22:
                setImageIndices(7, 41, -1);
                break;

            case -23:
                setImageIndices(5, 45, 1);
                break;
            case -24:
                setImageIndices(2, 45, 1);
                break;
            case -25:
                setImageIndices(3, 45, 1);
                break;
            case -26:
                setImageIndices(7, 45, 1);
                break;
            case -27:
                setImageIndices(6, 45, 1);
                break;
            case -28:
                break;
            case -29:
                setImageIndices(7, 50, 1);
                break;
            case -30:
                setImageIndices(3, 50, 1);
                break;
            case -31:
                setImageIndices(4, 2, 1);
                break;
            case -32:
                break;
            case -33:
                setImageIndices(4, 30, 1);
                break;
            case -34:
                setImageIndices(4, 51, 1);
                break;

            // Codes outside the listed cases leave the icon fields as they are.
            default:
                break;
        }
    }

    /**
     * 设置三个图标索引值。
     * @param i 效果底图索引
     * @param j 技能图标索引
     * @param k 状态图标索引
     */
    private void setImageIndices(int i, int j, int k) {
        // Parameter order is base image, skill icon, status badge; it matches the three fields in
        // that order.
        effectImage = i;
        skillIcon = j;
        statusIcon = k;
    }

    /**
     * 渲染当前的的技能图标，考虑属性Buff的贴图位置。
     * @return 渲染的图像
     */
    public final Image renderIcon() {
        //Image： 底图 | 技能 | Buff
        Image img = Image.createImage(GameState.screenImage.getWidth(),
                                      GameState.screenImage.getHeight());
        // The icon is composed on a new mutable image the same size as GameState.screenImage. Each
        // layer is drawn on top of the previous one.
        Graphics gr = img.getGraphics();

        // GameState.screenImage is drawn first as the bottom layer, covering the whole canvas.
        gr.drawImage(GameState.screenImage, 0, 0,
                     Graphics.TOP | Graphics.LEFT);

        // effectImage is one-based. Zero, negative values and values beyond the array skip this
        // layer instead of throwing.
        if (effectImage - 1 >= 0 &&
            effectImage - 1 < GameState.overlayIcons.length) {
            gr.drawImage(GameState.overlayIcons[ effectImage - 1],
                         GameState.screenImage.getWidth() / 2,
                         GameState.screenImage.getHeight() / 2,
                         Graphics.VCENTER | Graphics.HCENTER);
        }

        // Skill images load lazily from the pack and are cached in the shared
        // GameState.skillImages array, so each file is read once. skillIcon must lie between 1 and
        // the array length, because this index is not range-checked.
        if (GameState.skillImages[skillIcon - 1] == null) {
            GameState.skillImages[skillIcon -
                                   1] = ResourcePack.loadImage(
                    "/images.pak", "/skill_" + skillIcon + ".png");

        }

        gr.drawImage(GameState.skillImages[ skillIcon - 1],
                     GameState.screenImage.getWidth() /
                     2,
                     GameState.screenImage.getHeight() / 2,
                     Graphics.VCENTER | Graphics.HCENTER);

        // Only badge values 0 and 1 are drawn, lazily loaded and cached like the skill images, at
        // the top-left corner. The value -1 skips the badge.
        if (statusIcon >= 0 && statusIcon <= 1) {
            if (GameState.statusImages[ statusIcon] == null) {
                GameState.statusImages[ statusIcon] =
                        ResourcePack.loadImage(
                                "/images.pak", "/sta_" + statusIcon + ".png");
            }
            gr.drawImage(GameState.statusImages[ statusIcon], 0, 0,
                         Graphics.TOP | Graphics.LEFT);
        }

        return img;
    }

    /**
     * 根据相关的 Buff 构造技能提示。
     * @return 技能丰富文本提示
     */
    public final RichText buildDescription() {
        // Types with an empty case, or no case at all, return an empty RichText. Most other cases
        // append a coloured label with the value, then a duration line formatted by
        // DrawUtil.formatDuration.
        RichText rt = new RichText();
        switch (type) {
            case 1: // 力量
                rt.appendMarkup("增加#ffff00力量#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 2: // 体质
                rt.appendMarkup("增加#ffff00体质#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 3: // 敏捷
                rt.appendMarkup("增加#ffff00敏捷#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 4: // 智力
                rt.appendMarkup("增加#ffff00智力#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 5: // 金相
                rt.appendMarkup("增加相性#ffff00金#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 6: // 木相
                rt.appendMarkup("增加相性#ffff00木#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 7: // 水相
                rt.appendMarkup("增加相性#ffff00水#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 8: // 火相
                rt.appendMarkup("增加相性#ffff00火#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 9: // 土相
                rt.appendMarkup("增加相性#ffff00土#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 10: // 命中
                // For these rate stats, value is stored in tenths of a percent, and the division
                // truncates. For example, value 155 displays as 15%.
                rt.appendMarkup("增加#ffff00命中#" + (value / 10) + "%");
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 11: // 清除障碍
                break;
            case 12: // 净化
                break;
            case 13: // 清除状态
                break;
            case 14: // 金抗
                rt.appendMarkup("增加相性#ffff00金#抗性" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 15: // 木抗
                rt.appendMarkup("增加相性#ffff00木#抗性" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 16: // 水抗
                rt.appendMarkup("增加相性#ffff00水#抗性" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 17: // 火抗
                rt.appendMarkup("增加相性#ffff00火#抗性" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 18: // 土抗
                rt.appendMarkup("增加相性#ffff00土#抗性" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 19: // 忽视物攻
                rt.appendMarkup("忽视#ffff00物理攻击#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 20: // 忽视物攻
                break;
            case 21: // 忽视内攻
                rt.appendMarkup("忽视#ffff00内力攻击#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 22: // 物理攻击
                rt.appendMarkup("增加#ffff00物理攻击#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 23: // 物理防御
                rt.appendMarkup("增加#ffff00物理防御#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 24: // 物理攻击
                break;
            case 25: // 物理防御
                break;
            case 26: // 回避
                rt.appendMarkup("增加#ffff00回避#" + (value / 10) + "%");
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 27: // 恢复生命
                break;
            case 28: // 速度
                rt.appendMarkup("增加#ffff00速度#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 29: // 复活
                break;
            case 30: // 内功攻击
                rt.appendMarkup("增加#ffff00内力攻击#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 31: // 无敌
                rt.appendMarkup("当前处于#ffff00无敌#状态");
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 32: // 全属性
                rt.appendMarkup("增加#ffff00所有属性#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 33: // 生命上限
                rt.appendMarkup("增加#ffff00生命最大值#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 34: // 内力上限
                rt.appendMarkup("增加#ffff00内力最大值#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 35: // 物理反伤
                rt.appendMarkup("增加#ffff00物理反击#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 36: // 物理反伤
                break;
            case 37: // 内力反震
                rt.appendMarkup("增加#ffff00内力反击#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 38: // 物理暴击
                rt.appendMarkup("增加#ffff00物理暴击#" + (value / 10) + "%");
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 39: // 物理暴击
                break;
            case 40: // 内攻暴击
                rt.appendMarkup("增加#ffff00内力暴击#" + (value / 10) + "%");
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 41: // 全相性
                rt.appendMarkup("增加#ffff00全部相性#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 42: // 抗物暴
                rt.appendMarkup("增加#ffff00抗物理暴击#" + (value / 10) + "%");
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 43: // 抗物暴
                rt.appendMarkup("增加#ffff00抗物理暴击#" + (value / 10) + "%");
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 44: // 抗内暴
                rt.appendMarkup("增加#ffff00抗内力暴击#" + (value / 10) + "%");
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 45: // 抗物反
                rt.appendMarkup("增加#ffff00抗物理反击#" + (value / 10) + "%");
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 46: // 抗物反
                rt.appendMarkup("增加#ffff00抗物理反击#" + (value / 10) + "%");
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 47: // 抗内反
                rt.appendMarkup("增加#ffff00抗内力反击#" + (value / 10) + "%");
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 48: // 修为
                rt.appendMarkup("增加#ffff00修为#" + value + "%");
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 49: // 经验
                rt.appendMarkup("增加#ffff00经验#" + value + "%");
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 50: // 生命上限
                rt.appendMarkup("增加#ffff00生命上限#" + value + "%");
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 51: // 内力上限
                rt.appendMarkup("增加#ffff00内力上限#" + value + "%");
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 52: // 抗昏睡
                break;
            case 53: // 抗混乱
                break;
            case 54: // 抗封技
                break;
            case 55: // 抗点穴
                break;
            case 56: // 抗冰冻
                break;
            case 57: // 抗反叛
                break;
            case 58: // 抗中毒
                break;
            case 59: // 抗灼烧
                break;
            case 60: // 护甲
                rt.appendMarkup("增加#ffff00护甲#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 61: // 气墙
                rt.appendMarkup("增加#ffff00气墙#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 62:
                rt.appendMarkup("增加#ffff00内力防御#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 63:
                break;
            case 64:
                break;
            case 65:
                // The two blocks are independent. An effect with both a duration and a use count
                // gets both descriptions appended, one after the other.
                if (duration > 0) {
                    rt.appendMarkup("战斗后#ffff00回复生命#" + value + "%");
                    rt.appendMarkup("\n持续时间" +
                                    DrawUtil.formatDuration(duration));
                }
                if (maxUses > 0) {
                    rt.appendMarkup("战斗后#ffff00回复生命#" + value + "%");
                    rt.appendMarkup("\n可使用次数" + maxUses);
                }
                break;
            case 66:
                if (duration > 0) {
                    rt.appendMarkup("战斗后#ffff00回复内力#" + value + "%");
                    rt.appendMarkup("\n持续时间" +
                                    DrawUtil.formatDuration(duration));
                }
                if (maxUses > 0) {
                    rt.appendMarkup("战斗后#ffff00回复内力#" + value + "%");
                    rt.appendMarkup("\n可使用次数" + maxUses);
                }
                break;
            case 67:
                rt.appendMarkup("战斗后可以#ffff00回复生命#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 68:
                rt.appendMarkup("战斗后可以#ffff00回复内力#" + value);
                rt.appendMarkup("\n持续时间" + DrawUtil.formatDuration(duration));
                break;
            case 69:
                break;
            case 70:
                break;
            default:
                break;
        }
        return rt;
    }

    /**
     * Holds the value from setSelectedIndex and is returned by getRowWidth.
     */
    private int tag = 0;

}
