/*
 * ItemSlot does two jobs: it is a drawable inventory cell holding an item, a level byte and an
 * active flag, and it holds the static combat and stat arithmetic used on Pet objects.
 * refreshStats is the central routine. It resets the core stats to their stored bases, then layers
 * passive skills, equipment and buffs through the shift, stat-delta and value-delta helpers, and
 * derives maxima, bonuses and percentage rates with the calc* formulas. calcDamage later reads
 * those derived fields from both attacker and defender, so it gives correct results only after
 * both have been refreshed. removeKeys strips buff entries by the sign of their key and then calls
 * refreshStats again, so the totals never keep effects that are gone.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One slot in an item grid. The RowRenderer methods are empty, and the static methods below never
 * touch instance state.
 */
public class ItemSlot
implements RowRenderer, Drawable {
    /**
     * Item shown in this slot. A null item makes draw return without painting anything.
     */
    public Item3 item;
    /**
     * Number painted at the slot's bottom-right corner; read takes it from the first byte of a
     * serialized slot.
     */
    public byte level;
    /**
     * Set to true by the item constructor and left false by the no-argument one. When false, draw
     * lays a frame image over the slot.
     */
    private boolean active;

    /**
     * Builds a slot that starts active.
     */
    public ItemSlot(Item3 item, byte level) {
        this.active = true;
        this.item = item;
        this.level = level;
    }

    /**
     * Reads one serialized slot: a level byte, then a signed short length, then that many bytes
     * passed to Item3.fromBytes. readFully throws EOFException if the stream ends before the item
     * bytes are complete. A negative length makes the array allocation throw.
     */
    public static ItemSlot read(DataInputStream dataInputStream) throws IOException {
        byte by = dataInputStream.readByte();
        byte[] byArray = new byte[dataInputStream.readShort()];
        dataInputStream.readFully(byArray);
        Item3 item = Item3.fromBytes(byArray);
        return new ItemSlot(item, by);
    }

    /**
     * Paints the slot inside the rectangle whose corner is (n, n2) and whose size is n3 by n4. The
     * icon is centred at (n + n3/2, n2 + n4/2), and the level number is anchored at the far corner
     * (n + n3, n2 + n4).
     */
    public final void draw(Graphics graphics, int n, int n2, int n3, int n4) {
        if (this.item == null) {
            return;
        }
        this.item.drawLayers(graphics, GameState.qualityFrames, GameState.itemIcons[this.item.imageId], n + n3 / 2, n2 + n4 / 2, 3);
        DrawUtil.drawNumber(graphics, GameState.levelIcon, this.level, n + n3, n2 + n4, 40, false);
        // The cast to Equipment runs only after isEquip() is true, because the && stops evaluation
        // first. The colour 16711680 is 0xFF0000 in the usual 0xRRGGBB form.
        if (this.item.isEquip() && ((Equipment)this.item).durability == 0) {
            // broken equipment is crossed out
            graphics.setColor(16711680);
            graphics.drawLine(n, n2, n + n3, n2 + n4);
            graphics.drawLine(n + n3, n2, n, n2 + n4);
        }
        // The overlay is inset by one pixel on each side, so the icon's outer edge stays visible
        // under it.
        if (!this.active) {
            DrawUtil.drawImageRect(graphics, GameState.frameImage, n + 1, n2 + 1, n3 - 2, n4 - 2);
        }
    }

    /**
     * The selection index has no meaning for a single slot, so this call does nothing.
     */
    public final void setSelectedIndex(int n) {
    }

    public final void setActive(boolean bl) {
        this.active = bl;
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Slots are not drawn as list rows. drawRow paints nothing, and both row sizes report zero.
     */
    public final void drawRow(Graphics graphics, int n, int n2, int n3, boolean bl) {
    }

    public final int getRowHeight() {
        return 0;
    }

    public final int getRowWidth() {
        return 0;
    }

    /**
     * A slot built this way has a null item, level 0 and active false, because these are Java's
     * default field values.
     */
    public ItemSlot() {
    }

    /**
     * Adds a stat of the attacker to the skill's flat amount. If bit 0x800 of weaponId is set, the
     * stat comes from sickness, injury or hungerRate. refreshStats fills those from maxStrength,
     * maxStamina and expGain plus the slot-10 item's power. Otherwise the unmodified fields are
     * used. Example: amount 50, formType 2, bit clear, maxStamina 300 gives 350. Any formType
     * other than 1 to 3 returns the bare amount.
     */
    private static int basePower(Pet pet, Skill skill) {
        int n = skill.amount;
        if ((skill.weaponId & 0x800) != 0) {
            switch (skill.formType) {
                case 1: {
                    return n + pet.sickness;
                }
                case 2: {
                    return n + pet.injury;
                }
                case 3: {
                    return n + pet.hungerRate;
                }
            }
        } else {
            switch (skill.formType) {
                case 1: {
                    return n + pet.maxStrength;
                }
                case 2: {
                    return n + pet.maxStamina;
                }
                case 3: {
                    return n + pet.expGain;
                }
            }
        }
        return n;
    }

    /**
     * Returns {amount, flag}. The flag is 4 for a miss, 1 for a critical hit and 0 otherwise. A
     * missing Random is replaced with a fresh one, so callers may pass null. The reductions in
     * form types 1 to 3 are all in integer arithmetic, and each step truncates toward zero.
     */
    public static int[] calcDamage(Pet pet, Skill skill, Pet pet2, Random random) {
        if (random == null) {
            random = new Random();
        }
        if (!skill.isHeal()) {
            // a roll above the hit chance is a miss
            int hitChance = skill.extraValue + pet.skillPoints - pet2.trainPoints;
            // Example: extraValue 900, attacker skillPoints 50 and defender trainPoints 100 give a
            // hit chance of 850, so any roll above 850 misses. Heal skills skip this roll and
            // always reach the amount check.
            if (DrawUtil.randomRange(random, 0, 1000) > hitChance) {
                return new int[]{0, 4};
            }
        }
        // A zero amount ends here with {0, 0}, so it is never raised to the minimum of 1 applied
        // at the end.
        if (skill.amount == 0) {
            return new int[]{0, 0};
        }
        int n = 0;
        // One roll in 0..1000 is shared by the critical check of every form type. Later the same
        // variable is reused for the 95..105 spread.
        int n4 = DrawUtil.randomRange(random, 0, 1000);
        int n5 = 0;
        switch (skill.formType) {
            case 1: {
                // Physical path. Example: base 400, grade difference 4 and defender heightCm 20
                // give a reduction of 2000 − 500 = 1500. The result is 400 × 8500 / 10000 = 340. A
                // crit makes it 510, and a defender fatigueRate of 10 leaves 459 before the
                // spread. A higher attacker grade cuts the reduction by 125 per grade. A lower
                // attacker grade is floored to 0 and gives no penalty.
                n = basePower(pet, skill);
                int n6 = pet.grade - pet2.grade;
                if (n6 <= 0) {
                    n6 = 0;
                }
                // heightCm comes from calcBlockRate, which caps it at 75, so through refreshStats
                // this reduction reaches at most 7500, which is 75%.
                if ((n6 = pet2.heightCm * 100 - n6 * 125) < 0) {
                    n6 = 0;
                }
                n = n * (10000 - n6) / 10000;
                if (n4 < pet.rankPoints - pet2.talentB) {
                    n = n * 3 / 2;
                    n5 = 1;
                }
                n = n * (100 - pet2.fatigueRate) / 100;
                break;
            }
            case 2: {
                // Same shape as form type 1. Here the defender's weightG sets the reduction, a
                // crit needs roll < rankMax − talentC, and moodRate is the final percentage cut.
                n = basePower(pet, skill);
                int n7 = pet.grade - pet2.grade;
                if (n7 <= 0) {
                    n7 = 0;
                }
                if ((n7 = pet2.weightG * 100 - n7 * 125) < 0) {
                    n7 = 0;
                }
                n = n * (10000 - n7) / 10000;
                if (n4 < pet.rankMax - pet2.talentC) {
                    n = n * 3 / 2;
                    n5 = 1;
                }
                n = n * (100 - pet2.moodRate) / 100;
                break;
            }
            case 3: {
                // Elemental path. Elements 1 to 5 pick the attacker's bonus stat and the matching
                // defender growth stat. Any other element uses 0 for both.
                n = basePower(pet, skill);
                short attackerBonus;
                switch (skill.element) {
                    case 1: {
                        attackerBonus = pet.bonusHealth;
                        break;
                    }
                    case 2: {
                        attackerBonus = pet.bonusAttack;
                        break;
                    }
                    case 3: {
                        attackerBonus = pet.bonusDefense;
                        break;
                    }
                    case 4: {
                        attackerBonus = pet.bonusSpeed;
                        break;
                    }
                    case 5: {
                        attackerBonus = pet.bonusMagic;
                        break;
                    }
                    default: {
                        attackerBonus = 0;
                    }
                }
                short defenderGrowth;
                switch (skill.element) {
                    case 1: {
                        defenderGrowth = pet2.growthHealth;
                        break;
                    }
                    case 2: {
                        defenderGrowth = pet2.growthAttack;
                        break;
                    }
                    case 3: {
                        defenderGrowth = pet2.growthDefense;
                        break;
                    }
                    case 4: {
                        defenderGrowth = pet2.growthSpeed;
                        break;
                    }
                    case 5: {
                        defenderGrowth = pet2.growthMagic;
                        break;
                    }
                    default: {
                        defenderGrowth = 0;
                    }
                }
                // Each attacker bonus point adds 10 flat damage. It adds another 1% through the
                // multiplier below, where the bonus is also weighed against the defender's growth.
                // Example: base 200, bonus 5, growth 10 and cleanliness 0 give 250 × (10000 + 500
                // − 125) / 10000 = 259.
                n = n + attackerBonus * 10;
                int n9 = pet.grade - pet2.grade;
                if (n9 <= 0) {
                    n9 = 0;
                }
                if ((n9 = pet2.cleanliness * 100 - n9 * 125) < 0) {
                    n9 = 0;
                }
                n = n * (10000 + attackerBonus * 100 + 1000 * (attackerBonus - defenderGrowth) / (defenderGrowth + 30) - n9) / 10000;
                // The crit threshold is the attacker's talentA minus the defender's talentD. A
                // zero or negative difference can never crit, because the roll is never below 0.
                if (n4 < pet.talentA - pet2.talentD) {
                    n = n * 3 / 2;
                    n5 = 1;
                }
                // loyaltyRate is the defender's percentage cut for this path. refreshStats zeroes
                // it and value deltas of code 21 raise it.
                n = n * (100 - pet2.loyaltyRate) / 100;
                break;
            }
            case 4: 
            // Form types 4 and 5 return the flat amount with no reduction, no crit and no spread.
            // They still pass the hit roll first unless the skill is a heal.
            case 5: {
                return new int[]{skill.amount, 0};
            }
        }
        // Final spread is 95..105% of the computed value. The clamps keep it inside that band
        // whatever randomRange returns.
        if ((n4 = DrawUtil.randomRange(random, 95, 105)) > 105) {
            n4 = 105;
        }
        if (n4 < 95) {
            n4 = 95;
        }
        // Example: 459 × 97 / 100 = 445. Math.max then keeps any computed hit at 1 or more. A
        // formType outside 1 to 5 leaves n at 0, so it deals exactly 1.
        n = n * n4 / 100;
        return new int[]{Math.max(1, n), n5};
    }

    /**
     * Rebuilds every derived field of a pet from its stored bases. Types 2 and 4 go through skills
     * and equipment, type 3 copies stored values, and any other type only has its current health
     * and energy clamped. The order is required. Core stats must be final before strength and
     * stamina are taken, the secondary fields must be zeroed before value deltas add to them, and
     * rates must come after those deltas. Calling it twice on unchanged data gives the same
     * result.
     */
    public static void refreshStats(Pet pet) {
        Player player;
        if (pet.type == 2 && (player = (Player)pet) != null) {
            player.currentVitality = player.vitalityBase;
            player.currentStrength = player.strengthBase;
            player.currentAgility = player.agilityBase;
            player.currentIntellect = player.intellectBase;
            player.bonusHealth = player.baseHealth;
            player.bonusAttack = player.baseAttack;
            player.bonusDefense = player.baseDefense;
            player.bonusSpeed = player.baseSpeed;
            player.bonusMagic = player.baseMagic;
            // age and lifeSpan start from zero here, so equipment power and stat deltas build them
            // fresh on each refresh instead of stacking.
            player.age = 0;
            player.lifeSpan = 0;
            // Passive skill shifts run before equipment. Both change the four current core stats
            // that the formulas below read.
            ItemSlot.applySkills(player);
            ItemSlot.applySkillStats(player, player.skills);
            ItemSlot.applyItems(player, player.getSpecialItems());
            // strength and stamina are taken before buffs are applied. Codes 50 and 51 in
            // applyValueDelta raise maxHealth and maxEnergy by a percentage of these pre-buff
            // figures. Example: vitality 20, grade 5 and bonusDefense 3 give 125 + 100 + 30 + 100
            // = 355.
            player.strength = ItemSlot.calcAccuracy(player.currentVitality, player.grade, player.bonusDefense);
            player.stamina = ItemSlot.calcDodge(player.currentIntellect, player.grade);
            // Both tables are applied, buffCache first and then buffs. Core-stat shifts come
            // before bonus-stat deltas, so the bonus values used further down include every buff.
            ItemSlot.applyHeroBuffs(player, player.buffCache);
            ItemSlot.applyHeroBuffs(player, player.buffs);
            ItemSlot.applyUnitBuffs(player, player.buffCache);
            ItemSlot.applyUnitBuffs(player, player.buffs);
            if (pet.type == 2 && (player = (Player)pet) != null) {
                // maxHealth and maxEnergy use the same formulas as strength and stamina, but after
                // the buffs, so they include buff shifts.
                player.maxHealth = ItemSlot.calcAccuracy(player.currentVitality, player.grade, player.bonusDefense);
                player.maxEnergy = ItemSlot.calcDodge(player.currentIntellect, player.grade);
                // The growth fields copy the final bonus fields so value deltas can lower or raise
                // them separately. calcDamage reads the attacker's bonus but the defender's
                // growth.
                player.growthHealth = player.bonusHealth;
                player.growthAttack = player.bonusAttack;
                player.growthDefense = player.bonusDefense;
                player.growthSpeed = player.bonusSpeed;
                player.growthMagic = player.bonusMagic;
                player.maxStrength = ItemSlot.calcHpBonus(player.currentStrength, player.bonusMagic);
                player.maxStamina = ItemSlot.calcAtkBonus(player.currentAgility, player.bonusAttack);
                player.expGain = ItemSlot.calcDefBonus(player.currentIntellect, player.bonusHealth);
                player.expMax = ItemSlot.calcCritRate(player.grade, player.currentAgility, player.bonusSpeed);
                player.hunger = ItemSlot.calcSpeed(player.currentVitality, player.currentStrength, player.bonusAttack);
                player.fatigue = ItemSlot.calcMagic(player.currentVitality, player.currentAgility, player.bonusAttack);
                player.mood = ItemSlot.calcLuck(player.currentIntellect, player.currentVitality, player.bonusAttack);
                player.loyalty = ItemSlot.calcMaxExp(player.grade);
                // These secondary fields are zeroed so that item, skill and buff value deltas
                // build them from nothing on each refresh.
                player.fatigueRate = 0;
                player.moodRate = 0;
                player.loyaltyRate = 0;
                player.skillPoints = 0;
                player.trainPoints = 0;
                player.rankPoints = ItemSlot.calcSpCap(player.currentAgility, player.grade);
                player.rankMax = 0;
                player.talentA = 0;
                player.talentB = 0;
                player.talentC = 0;
                player.talentD = 0;
                player.talentE = 0;
                player.talentF = 0;
                player.talentG = 0;
                player.talentH = 0;
                player.talentI = 0;
                player.talentJ = 0;
                player.resistFire = 0;
                player.resistWater = 0;
                player.resistWind = 0;
                player.resistEarth = 0;
                player.resistLight = 0;
                player.resistDark = 0;
                player.resistPoison = 0;
                player.resistIce = 0;
                // Value deltas apply in this order: equipment, then passive skills, then
                // buffCache, then buffs. Each call clamps its own set of fields at zero.
                ItemSlot.applyItemValues(player, player.getSpecialItems());
                ItemSlot.applySkillValues(player, player.skills);
                ItemSlot.applyValueBuffs(player, player.buffCache);
                ItemSlot.applyValueBuffs(player, player.buffs);
                // The three rates and the cooldown come last, because they read hunger, fatigue,
                // mood, age, lifeSpan, loyalty and expMax after every delta is in.
                player.heightCm = ItemSlot.calcBlockRate(player.hunger, player.age, player.loyalty);
                player.weightG = ItemSlot.calcCounterRate(player.fatigue, player.age, player.loyalty);
                player.cleanliness = ItemSlot.calcEvadeRate(player.mood, player.lifeSpan, player.loyalty);
                player.tickInterval = ItemSlot.calcCooldown(player.expMax);
                // A working item in slot 10 sets the alternate fields that basePower uses when bit
                // 0x800 is set: each base value plus that item's power. If the slot is empty or
                // broken, this branch leaves those fields as they were.
                Equipment equipment = player.getEquipment((short)10);
                if (equipment != null && equipment.durability > 0) {
                    player.sickness = (short)(player.maxStrength + equipment.getPhysicalPower());
                    player.injury = (short)(player.maxStamina + equipment.getPhysicalPower());
                    player.hungerRate = (short)(player.expGain + equipment.getInnerPower());
                }
                // Slot 2 adds its power after the alternate fields were copied, so that power
                // appears in maxStrength, maxStamina and expGain but not in sickness, injury or
                // hungerRate.
                equipment = player.getEquipment((short)2);
                if (equipment != null && equipment.durability > 0) {
                    player.maxStrength += equipment.getPhysicalPower();
                    player.maxStamina += equipment.getPhysicalPower();
                    player.expGain += equipment.getInnerPower();
                }
            }
        }
        if (pet.type == 4) {
            Pet2 pet2;
            if ((pet2 = (Pet2)pet) != null) {
                pet2.currentVitality = pet2.vitalityBase;
                pet2.currentStrength = pet2.strengthBase;
                pet2.currentAgility = pet2.agilityBase;
                pet2.currentIntellect = pet2.intellectBase;
                pet2.bonusHealth = pet2.baseHealth;
                pet2.bonusAttack = pet2.baseAttack;
                pet2.bonusDefense = pet2.baseDefense;
                pet2.bonusSpeed = pet2.baseSpeed;
                pet2.bonusMagic = pet2.baseMagic;
                pet2.age = 0;
                pet2.lifeSpan = 0;
                // enhanceLevel is clamped to zero before it scales growth, which keeps the factor
                // at 1000 or more.
                if (pet2.enhanceLevel < 0) {
                    pet2.enhanceLevel = 0;
                }
                // Growth is scaled in thousandths by enhanceLevel, 3.5% per point. For example,
                // enhanceLevel 4 gives 1140/1000, so growth 200 becomes 228. enhanceLevel is floored at 0
                // first so the factor never drops below 1.
                pet2.maxAttack = (short)(pet2.hpGrowth * (1000 + pet2.enhanceLevel * 35) / 1000);
                pet2.maxHp = (short)(pet2.attackGrowth * (1000 + pet2.enhanceLevel * 35) / 1000);
                pet2.maxSpeed = (short)(pet2.defenseGrowth * (1000 + pet2.enhanceLevel * 35) / 1000);
                pet2.maxDefense = (short)(pet2.speedGrowth * (1000 + pet2.enhanceLevel * 35) / 1000);
                ItemSlot.applySkills(pet2);
                ItemSlot.applySkillStats(pet2, pet2.skills);
                ItemSlot.applyItems(pet2, pet2.currentFrame());
                // Core stats of this type count in thousandths of the scaled values. Example:
                // vitality 100 and maxHp 1140 give 114 before calcAccuracy.
                pet2.strength = ItemSlot.calcAccuracy(pet2.currentVitality * pet2.maxHp / 1000, pet2.grade, pet2.bonusDefense);
                pet2.stamina = ItemSlot.calcDodge(pet2.currentIntellect * pet2.maxDefense / 1000, pet2.grade);
                // Monster shifts and unit deltas mirror the hero order, buffCache and then buffs,
                // before the potential values are fixed.
                ItemSlot.applyMonsterBuffs(pet2, pet2.buffCache);
                ItemSlot.applyMonsterBuffs(pet2, pet2.buffs);
                ItemSlot.applyUnitBuffs(pet2, pet2.buffCache);
                ItemSlot.applyUnitBuffs(pet2, pet2.buffs);
                // The potential values are the final post-buff core stats in per-mille scale. The
                // derived formulas below take these in place of the raw current stats.
                pet2.potentialHp = (short)(pet2.currentVitality * pet2.maxHp / 1000);
                pet2.potentialAttack = (short)(pet2.currentStrength * pet2.maxAttack / 1000);
                pet2.potentialSpeed = (short)(pet2.currentAgility * pet2.maxSpeed / 1000);
                pet2.potentialDefense = (short)(pet2.currentIntellect * pet2.maxDefense / 1000);
            }
            if (pet.type == 4 && (pet2 = (Pet2)pet) != null) {
                pet2.maxHealth = ItemSlot.calcAccuracy(pet2.potentialHp, pet2.grade, pet2.bonusDefense);
                pet2.maxEnergy = ItemSlot.calcDodge(pet2.potentialDefense, pet2.grade);
                pet2.growthHealth = pet2.bonusHealth;
                pet2.growthAttack = pet2.bonusAttack;
                pet2.growthDefense = pet2.bonusDefense;
                pet2.growthSpeed = pet2.bonusSpeed;
                pet2.growthMagic = pet2.bonusMagic;
                pet2.maxStrength = ItemSlot.calcHpBonus(pet2.potentialAttack, pet2.bonusMagic);
                pet2.maxStamina = ItemSlot.calcAtkBonus(pet2.potentialSpeed, pet2.bonusAttack);
                pet2.expGain = ItemSlot.calcDefBonus(pet2.potentialDefense, pet2.bonusHealth);
                // Unlike the other formulas here, the crit rate and the SP cap read the raw
                // currentAgility, not the scaled potentialSpeed.
                pet2.expMax = ItemSlot.calcCritRate(pet2.grade, pet2.currentAgility, pet2.bonusSpeed);
                pet2.hunger = ItemSlot.calcSpeed(pet2.potentialHp, pet2.potentialAttack, pet2.bonusAttack);
                pet2.fatigue = ItemSlot.calcMagic(pet2.potentialHp, pet2.potentialSpeed, pet2.bonusAttack);
                pet2.mood = ItemSlot.calcLuck(pet2.potentialDefense, pet2.potentialHp, pet2.bonusAttack);
                pet2.loyalty = ItemSlot.calcMaxExp(pet2.grade);
                pet2.fatigueRate = 0;
                pet2.moodRate = 0;
                pet2.loyaltyRate = 0;
                pet2.skillPoints = 0;
                pet2.trainPoints = 0;
                pet2.rankPoints = ItemSlot.calcSpCap(pet2.currentAgility, pet2.grade);
                pet2.rankMax = 0;
                pet2.talentA = 0;
                pet2.talentB = 0;
                pet2.talentC = 0;
                pet2.talentD = 0;
                pet2.talentE = 0;
                pet2.talentF = 0;
                pet2.talentG = 0;
                pet2.talentH = 0;
                pet2.talentI = 0;
                pet2.talentJ = 0;
                pet2.resistFire = 0;
                pet2.resistWater = 0;
                pet2.resistWind = 0;
                pet2.resistEarth = 0;
                pet2.resistLight = 0;
                pet2.resistDark = 0;
                pet2.resistPoison = 0;
                pet2.resistIce = 0;
                ItemSlot.applyItemValues(pet2, pet2.currentFrame());
                ItemSlot.applySkillValues(pet2, pet2.skills);
                ItemSlot.applyValueBuffs(pet2, pet2.buffCache);
                ItemSlot.applyValueBuffs(pet2, pet2.buffs);
                pet2.heightCm = ItemSlot.calcBlockRate(pet2.hunger, pet2.age, pet2.loyalty);
                pet2.weightG = ItemSlot.calcCounterRate(pet2.fatigue, pet2.age, pet2.loyalty);
                pet2.cleanliness = ItemSlot.calcEvadeRate(pet2.mood, pet2.lifeSpan, pet2.loyalty);
                pet2.tickInterval = ItemSlot.calcCooldown(pet2.expMax);
                // The slot-20 entry adds its power before the alternate fields are copied. Unlike
                // the hero's slot 2, that power therefore reaches sickness, injury and hungerRate
                // too.
                Equipment equipment = pet2.getSkillBySlot((short)20);
                if (equipment != null && equipment.durability > 0) {
                    pet2.maxStrength += equipment.getPhysicalPower();
                    pet2.maxStamina += equipment.getPhysicalPower();
                    pet2.expGain += equipment.getInnerPower();
                }
                pet2.sickness = pet2.maxStrength;
                pet2.injury = pet2.maxStamina;
                pet2.hungerRate = pet2.expGain;
            }
        } else if (pet.type == 3 && pet != null) {
            pet.maxHealth = pet.bodyScore;
            pet.maxEnergy = pet.spiritScore;
            pet.strength = pet.maxHealth;
            pet.stamina = pet.maxEnergy;
            pet.bonusHealth = pet.baseHealth;
            pet.bonusAttack = pet.baseAttack;
            pet.bonusDefense = pet.baseDefense;
            pet.bonusSpeed = pet.baseSpeed;
            pet.bonusMagic = pet.baseMagic;
            // Here age and lifeSpan start from stored values instead of zero, and unit buffs can
            // still raise or lower them through codes 60, 61, −4 and −5.
            pet.age = pet.toyValue;
            pet.lifeSpan = pet.medicineValue;
            ItemSlot.applySkillStats(pet, pet.skills);
            ItemSlot.applyUnitBuffs(pet, pet.buffCache);
            ItemSlot.applyUnitBuffs(pet, pet.buffs);
            pet.growthHealth = pet.bonusHealth;
            pet.growthAttack = pet.bonusAttack;
            pet.growthDefense = pet.bonusDefense;
            pet.growthSpeed = pet.bonusSpeed;
            pet.growthMagic = pet.bonusMagic;
            pet.maxStrength = pet.foodValue;
            pet.maxStamina = pet.drinkValue;
            pet.expGain = pet.playValue;
            pet.expMax = pet.happiness;
            pet.hunger = pet.restValue;
            pet.fatigue = pet.walkValue;
            pet.mood = pet.bathValue;
            // loyalty is recomputed from grade here. The rate formulas use it as their divisor, so
            // all pet types share the same denominator rule.
            pet.loyalty = ItemSlot.calcMaxExp(pet.grade);
            pet.fatigueRate = 0;
            pet.moodRate = 0;
            pet.loyaltyRate = 0;
            pet.skillPoints = pet.wins;
            pet.trainPoints = pet.losses;
            pet.ageDays = pet.totalExp;
            pet.rankPoints = pet.draws;
            pet.rankMax = 0;
            pet.talentA = 0;
            pet.talentB = 0;
            pet.talentC = 0;
            pet.talentD = 0;
            pet.talentE = 0;
            pet.talentF = 0;
            pet.talentG = 0;
            pet.talentH = 0;
            pet.talentI = 0;
            pet.talentJ = 0;
            pet.resistFire = 0;
            pet.resistWater = 0;
            pet.resistWind = 0;
            pet.resistEarth = 0;
            pet.resistLight = 0;
            pet.resistDark = 0;
            pet.resistPoison = 0;
            pet.resistIce = 0;
            ItemSlot.applySkillValues(pet, pet.skills);
            ItemSlot.applyValueBuffs(pet, pet.buffCache);
            ItemSlot.applyValueBuffs(pet, pet.buffs);
            pet.heightCm = ItemSlot.calcBlockRate(pet.hunger, pet.age, pet.loyalty);
            pet.weightG = ItemSlot.calcCounterRate(pet.fatigue, pet.age, pet.loyalty);
            pet.cleanliness = ItemSlot.calcEvadeRate(pet.mood, pet.lifeSpan, pet.loyalty);
            pet.tickInterval = ItemSlot.calcCooldown(pet.expMax);
            pet.sickness = pet.maxStrength;
            pet.injury = pet.maxStamina;
            pet.hungerRate = pet.expGain;
        }
        // This clamp runs for every type, so current health and energy never stay above maxima
        // that a buff removal has just lowered.
        if (pet.health > pet.maxHealth) {
            pet.health = pet.maxHealth;
        }
        if (pet.energy > pet.maxEnergy) {
            pet.energy = pet.maxEnergy;
        }
    }

    /**
     * Codes 1 to 4 move one core stat, and code 32 moves all four. Any other code, including every
     * negative one, changes nothing. No clamp is applied, so a negative value can push a core stat
     * below zero.
     */
    private static void applyHeroShift(Player player, int n, int n2) {
        switch (n) {
            case 4: {
                player.currentIntellect += n2;
                break;
            }
            case 3: {
                player.currentAgility += n2;
                break;
            }
            case 2: {
                player.currentVitality += n2;
                break;
            }
            case 1: {
                player.currentStrength += n2;
                break;
            }
            case 32: {
                // raises all four base stats
                player.currentStrength += n2;
                player.currentVitality += n2;
                player.currentAgility += n2;
                player.currentIntellect += n2;
            }
        }
    }

    /**
     * Monster version of applyHeroShift with the same codes. The only difference is the Pet2
     * receiver.
     */
    private static void applyMonsterShift(Pet2 pet2, int n, int n2) {
        switch (n) {
            case 4: {
                pet2.currentIntellect += n2;
                break;
            }
            case 3: {
                pet2.currentAgility += n2;
                break;
            }
            case 2: {
                pet2.currentVitality += n2;
                break;
            }
            case 1: {
                pet2.currentStrength += n2;
                break;
            }
            case 32: {
                // raises all four base stats
                pet2.currentStrength += n2;
                pet2.currentVitality += n2;
                pet2.currentAgility += n2;
                pet2.currentIntellect += n2;
            }
        }
    }

    /**
     * Dispatches a core-stat shift by pet type. Types other than 2 and 4 ignore shifts, which is
     * why type 3 core values come only from stored fields.
     */
    private static void applyShift(Pet pet, int n, int n2) {
        if (pet.getType() == 4) {
            ItemSlot.applyMonsterShift((Pet2)pet, n, n2);
            return;
        }
        if (pet.getType() == 2) {
            ItemSlot.applyHeroShift((Player)pet, n, n2);
        }
    }

    /**
     * Codes 5 to 9 and 41 raise the bonus stats, and −23 to −27 and −34 lower them. Codes 60, 61,
     * −4 and −5 move age and lifeSpan. Any other code is ignored. The seven fields are clamped to
     * zero after every call, even if this code changed none of them.
     */
    private static void applyStatDelta(Pet pet, int n, int n2) {
        switch (n) {
            case -27: {
                pet.bonusMagic -= n2;
                break;
            }
            case -26: {
                pet.bonusSpeed -= n2;
                break;
            }
            case -25: {
                pet.bonusDefense -= n2;
                break;
            }
            case -24: {
                pet.bonusAttack -= n2;
                break;
            }
            case -23: {
                pet.bonusHealth -= n2;
                break;
            }
            case -34: {
                pet.bonusHealth -= n2;
                pet.bonusAttack -= n2;
                pet.bonusDefense -= n2;
                pet.bonusSpeed -= n2;
                pet.bonusMagic -= n2;
                break;
            }
            case 9: {
                pet.bonusMagic += n2;
                break;
            }
            case 8: {
                pet.bonusSpeed += n2;
                break;
            }
            case 7: {
                pet.bonusDefense += n2;
                break;
            }
            case 6: {
                pet.bonusAttack += n2;
                break;
            }
            case 5: {
                pet.bonusHealth += n2;
                break;
            }
            case 41: {
                pet.bonusHealth += n2;
                pet.bonusAttack += n2;
                pet.bonusDefense += n2;
                pet.bonusSpeed += n2;
                pet.bonusMagic += n2;
                break;
            }
            case 61: {
                pet.lifeSpan += n2;
                break;
            }
            case 60: {
                pet.age += n2;
                break;
            }
            case -5: {
                pet.lifeSpan -= n2;
                break;
            }
            case -4: {
                pet.age -= n2;
            }
        }
        if (pet.bonusHealth < 0) {
            pet.bonusHealth = 0;
        }
        if (pet.bonusAttack < 0) {
            pet.bonusAttack = 0;
        }
        if (pet.bonusDefense < 0) {
            pet.bonusDefense = 0;
        }
        if (pet.bonusSpeed < 0) {
            pet.bonusSpeed = 0;
        }
        if (pet.bonusMagic < 0) {
            pet.bonusMagic = 0;
        }
        if (pet.age < 0) {
            pet.age = 0;
        }
        if (pet.lifeSpan < 0) {
            pet.lifeSpan = 0;
        }
    }

    /**
     * Handles codes disjoint from those of applyStatDelta and the shift helpers, so callers can
     * send every attribute through all three and each code acts once. Only the fields checked
     * below are clamped to zero. expMax, maxHealth, maxEnergy, mood, skillPoints, the rates,
     * talentB to talentJ and the resistances can go negative.
     */
    private static void applyValueDelta(Pet pet, int n, int n2) {
        switch (n) {
            case -1: {
                pet.expMax -= n2;
                break;
            }
            case -2: {
                pet.hunger -= n2;
                break;
            }
            case -3: {
                pet.fatigue -= n2;
                break;
            }
            case -6: {
                pet.growthHealth -= n2;
                break;
            }
            case -7: {
                pet.growthAttack -= n2;
                break;
            }
            case -8: {
                pet.growthDefense -= n2;
                break;
            }
            case -9: {
                pet.growthSpeed -= n2;
                break;
            }
            case -10: {
                pet.growthMagic -= n2;
                break;
            }
            case -11: {
                pet.maxStrength -= n2;
                break;
            }
            case -12: {
                pet.maxStamina -= n2;
                break;
            }
            case -13: {
                pet.expGain -= n2;
                break;
            }
            case -14: {
                pet.trainPoints -= n2;
                break;
            }
            case -31: {
                pet.rankPoints -= n2;
                break;
            }
            case -32: {
                pet.rankMax -= n2;
                break;
            }
            case -33: {
                pet.talentA -= n2;
                break;
            }
            case 15: {
                pet.growthAttack += n2;
                break;
            }
            case 10: {
                pet.skillPoints += n2;
                break;
            }
            case 18: {
                pet.growthMagic += n2;
                break;
            }
            case 17: {
                pet.growthSpeed += n2;
                break;
            }
            case 16: {
                pet.growthDefense += n2;
                break;
            }
            case 14: {
                pet.growthHealth += n2;
                break;
            }
            case 34: {
                pet.maxEnergy += n2;
                break;
            }
            case 33: {
                pet.maxHealth += n2;
                break;
            }
            case 62: {
                pet.mood += n2;
                break;
            }
            case 23: {
                pet.hunger += n2;
                break;
            }
            case 25: {
                pet.fatigue += n2;
                break;
            }
            case 28: {
                pet.expMax += n2;
                break;
            }
            case 22: {
                pet.maxStrength += n2;
                break;
            }
            case 24: {
                pet.maxStamina += n2;
                break;
            }
            case 30: {
                pet.expGain += n2;
                break;
            }
            case 26: {
                pet.trainPoints += n2;
                break;
            }
            case 19: {
                pet.fatigueRate += n2;
                break;
            }
            case 20: {
                pet.moodRate += n2;
                break;
            }
            case 21: {
                pet.loyaltyRate += n2;
                break;
            }
            case 40: {
                pet.talentA += n2;
                break;
            }
            case 42: {
                pet.talentB += n2;
                break;
            }
            case 43: {
                pet.talentC += n2;
                break;
            }
            case 44: {
                pet.talentD += n2;
                break;
            }
            case 35: {
                pet.talentE += n2;
                break;
            }
            case 36: {
                pet.talentF += n2;
                break;
            }
            case 37: {
                pet.talentG += n2;
                break;
            }
            case 45: {
                pet.talentH += n2;
                break;
            }
            case 46: {
                pet.talentI += n2;
                break;
            }
            case 47: {
                pet.talentJ += n2;
                break;
            }
            case 38: {
                pet.rankPoints += n2;
                break;
            }
            case 39: {
                pet.rankMax += n2;
                break;
            }
            case 52: {
                pet.resistFire += n2;
                break;
            }
            case 53: {
                pet.resistWater += n2;
                break;
            }
            case 54: {
                pet.resistWind += n2;
                break;
            }
            case 55: {
                pet.resistEarth += n2;
                break;
            }
            case 56: {
                pet.resistLight += n2;
                break;
            }
            case 57: {
                pet.resistDark += n2;
                break;
            }
            case 58: {
                pet.resistPoison += n2;
                break;
            }
            case 59: {
                pet.resistIce += n2;
                break;
            }
            case 50: {
                // Percentage boost based on the pre-buff strength. Example: strength 400 and value
                // 10 add 40 to maxHealth.
                pet.maxHealth += pet.strength * n2 / 100;
                break;
            }
            case 51: {
                pet.maxEnergy += pet.stamina * n2 / 100;
            }
        }
        if (pet.growthHealth < 0) {
            pet.growthHealth = 0;
        }
        if (pet.growthAttack < 0) {
            pet.growthAttack = 0;
        }
        if (pet.growthDefense < 0) {
            pet.growthDefense = 0;
        }
        if (pet.growthSpeed < 0) {
            pet.growthSpeed = 0;
        }
        if (pet.growthMagic < 0) {
            pet.growthMagic = 0;
        }
        if (pet.maxStrength < 0) {
            pet.maxStrength = 0;
        }
        if (pet.maxStamina < 0) {
            pet.maxStamina = 0;
        }
        if (pet.expGain < 0) {
            pet.expGain = 0;
        }
        if (pet.hunger < 0) {
            pet.hunger = 0;
        }
        if (pet.fatigue < 0) {
            pet.fatigue = 0;
        }
        if (pet.trainPoints < 0) {
            pet.trainPoints = 0;
        }
        if (pet.rankPoints < 0) {
            pet.rankPoints = 0;
        }
        if (pet.rankMax < 0) {
            pet.rankMax = 0;
        }
        if (pet.talentA < 0) {
            pet.talentA = 0;
        }
    }

    /**
     * Passes each SkillEffect in the table to applyHeroShift as (type, value). A value that is not
     * a SkillEffect makes the cast throw ClassCastException. Shifts have no clamp, so their order
     * never changes the result.
     */
    public static void applyHeroBuffs(Player player, Hashtable hashtable) {
        Object object;
        Enumeration enumeration = hashtable.elements();
        while (enumeration.hasMoreElements()) {
            if ((object = (SkillEffect)enumeration.nextElement()) == null) continue;
            short s = ((SkillEffect)object).value;
            int n = ((SkillEffect)object).type;
            ItemSlot.applyHeroShift(player, n, s);
        }
    }

    /**
     * Monster counterpart of applyHeroBuffs. It feeds each effect's type and value to
     * applyMonsterShift.
     */
    public static void applyMonsterBuffs(Pet2 pet2, Hashtable hashtable) {
        Object object;
        Enumeration enumeration = hashtable.elements();
        while (enumeration.hasMoreElements()) {
            if ((object = (SkillEffect)enumeration.nextElement()) == null) continue;
            short s = ((SkillEffect)object).value;
            int n = ((SkillEffect)object).type;
            ItemSlot.applyMonsterShift(pet2, n, s);
        }
    }

    /**
     * Sends each buff through applyStatDelta. That method clamps after every entry, and Hashtable
     * fixes no enumeration order. So when additions and reductions to one stat mix, the total can
     * depend on order. Example: bonus 0 with −5 then +5 ends at 5, but +5 then −5 ends at 0.
     */
    public static void applyUnitBuffs(Pet pet, Hashtable hashtable) {
        Object object;
        Enumeration enumeration = hashtable.elements();
        while (enumeration.hasMoreElements()) {
            if ((object = (SkillEffect)enumeration.nextElement()) == null) continue;
            short s = ((SkillEffect)object).value;
            int n = ((SkillEffect)object).type;
            ItemSlot.applyStatDelta(pet, n, s);
        }
    }

    /**
     * Sends each buff through applyValueDelta. The order caveat of applyUnitBuffs applies to the
     * fields that method clamps.
     */
    public static void applyValueBuffs(Pet pet, Hashtable hashtable) {
        Object object;
        Enumeration enumeration = hashtable.elements();
        while (enumeration.hasMoreElements()) {
            if ((object = (SkillEffect)enumeration.nextElement()) == null) continue;
            short s = ((SkillEffect)object).value;
            int n = ((SkillEffect)object).type;
            ItemSlot.applyValueDelta(pet, n, s);
        }
    }

    /**
     * Applies stat effects from each working equipment piece, meaning kind 1 with durability above
     * zero. The cast to Equipment relies on kind 1 marking equipment. Each attribute pair goes to
     * both applyShift and applyStatDelta, and the disjoint code sets make exactly one of them act.
     */
    public static void applyItems(Pet pet, Item3[] itemArray) {
        if (pet == null) {
            return;
        }
        if (itemArray == null) {
            return;
        }
        int n = 0;
        while (n < itemArray.length) {
            if (itemArray[n] != null && itemArray[n].kind == 1 && ((Equipment)itemArray[n]).durability > 0) {
                int n2;
                if (((Equipment)itemArray[n]).attrTypes != null && ((Equipment)itemArray[n]).attrValues != null) {
                    n2 = 0;
                    while (n2 < ((Equipment)itemArray[n]).attrTypes.length) {
                        ItemSlot.applyShift(pet, ((Equipment)itemArray[n]).attrTypes[n2], ((Equipment)itemArray[n]).attrValues[n2]);
                        ItemSlot.applyStatDelta(pet, ((Equipment)itemArray[n]).attrTypes[n2], ((Equipment)itemArray[n]).attrValues[n2]);
                        ++n2;
                    }
                }
                // Set attributes, and the first attribute pair below, take effect only when
                // hasSetAttributes() is true.
                if (((Equipment)itemArray[n]).hasSetAttributes() && ((Equipment)itemArray[n]).setAttrTypes != null && ((Equipment)itemArray[n]).setAttrValues != null) {
                    n2 = 0;
                    while (n2 < ((Equipment)itemArray[n]).setAttrTypes.length) {
                        ItemSlot.applyShift(pet, ((Equipment)itemArray[n]).setAttrTypes[n2], ((Equipment)itemArray[n]).setAttrValues[n2]);
                        ItemSlot.applyStatDelta(pet, ((Equipment)itemArray[n]).setAttrTypes[n2], ((Equipment)itemArray[n]).setAttrValues[n2]);
                        ++n2;
                    }
                }
                if (((Equipment)itemArray[n]).hasSetAttributes()) {
                    ItemSlot.applyShift(pet, ((Equipment)itemArray[n]).firstAttrType, ((Equipment)itemArray[n]).firstAttrValue);
                    ItemSlot.applyStatDelta(pet, ((Equipment)itemArray[n]).firstAttrType, ((Equipment)itemArray[n]).firstAttrValue);
                }
                ItemSlot.applyShift(pet, ((Equipment)itemArray[n]).secondAttrType, ((Equipment)itemArray[n]).secondAttrValue);
                ItemSlot.applyStatDelta(pet, ((Equipment)itemArray[n]).secondAttrType, ((Equipment)itemArray[n]).secondAttrValue);
                // The third attribute code is negated before dispatch. A positive code such as 23
                // arrives as −23 and reduces bonusHealth, which makes this pair a penalty.
                ItemSlot.applyShift(pet, -((Equipment)itemArray[n]).thirdAttrType, ((Equipment)itemArray[n]).thirdAttrValue);
                ItemSlot.applyStatDelta(pet, -((Equipment)itemArray[n]).thirdAttrType, ((Equipment)itemArray[n]).thirdAttrValue);
                ItemSlot.applyShift(pet, ((Equipment)itemArray[n]).inlayType, ((Equipment)itemArray[n]).inlayValue);
                ItemSlot.applyStatDelta(pet, ((Equipment)itemArray[n]).inlayType, ((Equipment)itemArray[n]).inlayValue);
                // Categories 2, 10 and 20 match the slots refreshStats reads directly for
                // maxStrength and the related fields. All other categories add their power to age
                // and lifeSpan, which feed the block, counter and evade rates.
                if (((Equipment)itemArray[n]).getCategory() != 2 && ((Equipment)itemArray[n]).getCategory() != 10 && ((Equipment)itemArray[n]).getCategory() != 20) {
                    pet.age += ((Equipment)itemArray[n]).getPhysicalPower();
                    pet.lifeSpan += ((Equipment)itemArray[n]).getInnerPower();
                }
            }
            ++n;
        }
    }

    /**
     * Same walk over the items as applyItems, but every pair goes to applyValueDelta. This also
     * keeps the negated third code and the set rule, and it leaves age and lifeSpan alone.
     * refreshStats calls it only after the secondary fields have been zeroed.
     */
    public static void applyItemValues(Pet pet, Item3[] itemArray) {
        int n;
        if (pet == null) {
            return;
        }
        if (itemArray == null) {
            return;
        }
        int n3 = 0;
        while (n3 < itemArray.length) {
            if (itemArray[n3] != null && itemArray[n3].kind == 1 && ((Equipment)itemArray[n3]).durability > 0) {
                if (((Equipment)itemArray[n3]).attrTypes != null && ((Equipment)itemArray[n3]).attrValues != null) {
                    n = 0;
                    while (n < ((Equipment)itemArray[n3]).attrTypes.length) {
                        ItemSlot.applyValueDelta(pet, ((Equipment)itemArray[n3]).attrTypes[n], ((Equipment)itemArray[n3]).attrValues[n]);
                        ++n;
                    }
                }
                if (((Equipment)itemArray[n3]).hasSetAttributes() && ((Equipment)itemArray[n3]).setAttrTypes != null && ((Equipment)itemArray[n3]).setAttrValues != null) {
                    n = 0;
                    while (n < ((Equipment)itemArray[n3]).setAttrTypes.length) {
                        ItemSlot.applyValueDelta(pet, ((Equipment)itemArray[n3]).setAttrTypes[n], ((Equipment)itemArray[n3]).setAttrValues[n]);
                        ++n;
                    }
                }
                if (((Equipment)itemArray[n3]).hasSetAttributes()) {
                    ItemSlot.applyValueDelta(pet, ((Equipment)itemArray[n3]).firstAttrType, ((Equipment)itemArray[n3]).firstAttrValue);
                }
                ItemSlot.applyValueDelta(pet, ((Equipment)itemArray[n3]).secondAttrType, ((Equipment)itemArray[n3]).secondAttrValue);
                ItemSlot.applyValueDelta(pet, -((Equipment)itemArray[n3]).thirdAttrType, ((Equipment)itemArray[n3]).thirdAttrValue);
                ItemSlot.applyValueDelta(pet, ((Equipment)itemArray[n3]).inlayType, ((Equipment)itemArray[n3]).inlayValue);
            }
            ++n3;
        }
    }

    /**
     * Applies core-stat shifts from passive skills, meaning triggerType 2 that canLearn accepts.
     * The enemy effect is negated as with items. Types other than 2 and 4 are skipped.
     */
    public static void applySkills(Pet pet) {
        if (pet == null) {
            return;
        }
        Vector vector = pet.skills;
        if (vector == null) {
            return;
        }
        int n = 0;
        while (n < vector.size()) {
            Skill skill;
            if ((skill = (Skill)vector.elementAt(n)) != null && skill.triggerType == 2 && pet.canLearn(skill)) {
                if (pet.type == 2) {
                    ItemSlot.applyHeroShift((Player)pet, skill.effectTypeA, skill.effectValueA);
                    ItemSlot.applyHeroShift((Player)pet, skill.effectTypeB, skill.effectValueB);
                    ItemSlot.applyHeroShift((Player)pet, -skill.enemyEffectType, skill.enemyEffectValue);
                } else if (pet.type == 4) {
                    ItemSlot.applyMonsterShift((Pet2)pet, skill.effectTypeA, skill.effectValueA);
                    ItemSlot.applyMonsterShift((Pet2)pet, skill.effectTypeB, skill.effectValueB);
                    ItemSlot.applyMonsterShift((Pet2)pet, -skill.enemyEffectType, skill.enemyEffectValue);
                }
            }
            ++n;
        }
    }

    /**
     * Bonus-stat counterpart of applySkills, filtered the same way. It does not check pet type, so
     * type 3 pets also receive these deltas.
     */
    public static void applySkillStats(Pet pet, Vector vector) {
        if (pet == null) {
            return;
        }
        if (vector == null) {
            return;
        }
        int n = 0;
        while (n < vector.size()) {
            Skill skill;
            if ((skill = (Skill)vector.elementAt(n)) != null && skill.triggerType == 2 && pet.canLearn(skill)) {
                ItemSlot.applyStatDelta(pet, skill.effectTypeA, skill.effectValueA);
                ItemSlot.applyStatDelta(pet, skill.effectTypeB, skill.effectValueB);
                ItemSlot.applyStatDelta(pet, -skill.enemyEffectType, skill.enemyEffectValue);
            }
            ++n;
        }
    }

    /**
     * Secondary-value counterpart of applySkills. In refreshStats it runs after item values and
     * before buffs.
     */
    public static void applySkillValues(Pet pet, Vector vector) {
        if (pet == null) {
            return;
        }
        if (vector == null) {
            return;
        }
        int n = 0;
        while (n < vector.size()) {
            Skill skill;
            if ((skill = (Skill)vector.elementAt(n)) != null && skill.triggerType == 2 && pet.canLearn(skill)) {
                ItemSlot.applyValueDelta(pet, skill.effectTypeA, skill.effectValueA);
                ItemSlot.applyValueDelta(pet, skill.effectTypeB, skill.effectValueB);
                ItemSlot.applyValueDelta(pet, -skill.enemyEffectType, skill.enemyEffectValue);
            }
            ++n;
        }
    }

    /**
     * Returns 25 per grade plus 5 per core point plus 10 per bonus, plus 100, with a floor of 100.
     * Example: grade 5, stat 20 and bonus 3 give 355.
     */
    private static int calcAccuracy(int n, int n2, int n3) {
        if ((n = n2 * 25 + n * 5 + n3 * 10 + 100) < 100) {
            n = 100;
        }
        return n;
    }

    /**
     * Returns 15 per grade plus 5 per core point plus 50, with a floor of 50. Example: grade 5 and
     * stat 10 give 175.
     */
    private static int calcDodge(int n, int n2) {
        int n3 = n2 * 15 + n * 5 + 50;
        if (n3 < 50) {
            n3 = 50;
        }
        return n3;
    }

    /**
     * Example: core 20 and bonus 3 give 130. calcDefBonus uses the same weights, while
     * calcAtkBonus uses 3 and 6.
     */
    private static int calcHpBonus(int n, int n2) {
        return n * 5 + n2 * 10;
    }

    private static int calcAtkBonus(int n, int n2) {
        return n * 3 + n2 * 6;
    }

    private static int calcDefBonus(int n, int n2) {
        return n * 5 + n2 * 10;
    }

    /**
     * Twice the grade plus twice the bonus plus a third of the agility, rounded down. Example:
     * grade 5, agility 30 and bonus 4 give 28. The cast to short wraps if the sum passes 32767.
     */
    private static short calcCritRate(int n, int n2, int n3) {
        return (short)((n << 1) + (n3 << 1) + n2 / 3);
    }

    /**
     * The speed, magic and luck formulas weight their three inputs differently: 2/5/20, 10/2/5 and
     * 5/2/20. Each result is cast to short.
     */
    private static short calcSpeed(int n, int n2, int n3) {
        return (short)((n << 1) + n2 * 5 + n3 * 20);
    }

    private static short calcMagic(int n, int n2, int n3) {
        return (short)(n * 10 + (n2 << 1) + n3 * 5);
    }

    private static short calcLuck(int n, int n2, int n3) {
        return (short)((n2 << 1) + n * 5 + n3 * 20);
    }

    /**
     * Half of the first argument, capped at ten per grade. Example: agility 50 and grade 2 give
     * min(25, 20) = 20.
     */
    private static short calcSpCap(int n, int n2) {
        int n3 = n / 2;
        n = n2 * 10;
        if (n3 > n) {
            n3 = n;
        }
        return (short)n3;
    }

    /**
     * Example: grade 4 gives 1500. The rate formulas use this value as a divisor.
     */
    private static short calcMaxExp(int n) {
        return (short)(n * 275 + 400);
    }

    /**
     * Weighted value over weighted value plus cap, as a percentage capped at 75. Example: hunger
     * 100, age 20 and loyalty 1500 give 400 × 100 / 1900 = 21. A zero weighted value returns 0
     * before dividing.
     */
    private static byte calcBlockRate(int n, int n2, int n3) {
        if ((n = n * 3 + n2 * 5) == 0) {
            return 0;
        }
        if ((n = n * 100 / (n + n3)) > 75) {
            n = 75;
        }
        return (byte)n;
    }

    /**
     * Like calcBlockRate, except the first input has weight 1 instead of 3.
     */
    private static byte calcCounterRate(int n, int n2, int n3) {
        if ((n = n + n2 * 5) == 0) {
            return 0;
        }
        if ((n = n * 100 / (n + n3)) > 75) {
            n = 75;
        }
        return (byte)n;
    }

    /**
     * Same formula as calcBlockRate, applied to mood and lifeSpan.
     */
    private static byte calcEvadeRate(int n, int n2, int n3) {
        if ((n = n * 3 + n2 * 5) == 0) {
            return 0;
        }
        if ((n = n * 100 / (n + n3)) > 75) {
            n = 75;
        }
        return (byte)n;
    }

    /**
     * 1000 minus expMax, with a floor of 600. Example: expMax 150 gives 850, and any expMax of 400
     * or more gives 600.
     */
    private static short calcCooldown(int n) {
        int n2;
        if ((n2 = 1000 - n) < 600) {
            n2 = 600;
        }
        return (short)n2;
    }

    /**
     * Removes buff entries whose Byte key is negative when bl is true, or positive when it is
     * false. A key of 0 is never removed. It returns the removed keys in enumeration order and
     * then refreshes the pet's stats. A null pet or table returns null without a refresh. Keys
     * that are not Byte make the cast throw.
     */
    public static byte[] removeKeys(Pet pet, Hashtable hashtable, boolean bl) {
        int n;
        if (pet == null) {
            return null;
        }
        if (hashtable == null) {
            return null;
        }
        Enumeration enumeration = hashtable.keys();
        byte[] byArray = new byte[hashtable.size()];
        int n2 = 0;
        while (enumeration.hasMoreElements()) {
            // The keys are copied into an array first, so the removals below do not disturb the
            // enumeration that produced them.
            byArray[n2] = (Byte)enumeration.nextElement();
            ++n2;
        }
        n2 = 0;
        byte[] removed;
        if (bl) {
            n = 0;
            while (n < byArray.length) {
                if (byArray[n] < 0) {
                    hashtable.remove(new Byte(byArray[n]));
                    ++n2;
                }
                ++n;
            }
            // A second pass picks out the same keys to size the result exactly. Example: keys {−3,
            // 2, −1} with bl true remove −3 and −1, and both are returned.
            removed = new byte[n2];
            n = 0;
            int n3 = 0;
            while (n3 < byArray.length) {
                if (byArray[n3] < 0) {
                    removed[n] = byArray[n3];
                    ++n;
                }
                ++n3;
            }
        } else {
            n = 0;
            while (n < byArray.length) {
                if (byArray[n] > 0) {
                    hashtable.remove(new Byte(byArray[n]));
                    ++n2;
                }
                ++n;
            }
            removed = new byte[n2];
            n = 0;
            int n4 = 0;
            while (n4 < byArray.length) {
                if (byArray[n4] > 0) {
                    removed[n] = byArray[n4];
                    ++n;
                }
                ++n4;
            }
        }
        // Rebuilds the derived fields so the removed effects no longer count.
        ItemSlot.refreshStats(pet);
        return removed;
    }

    /**
     * A positive n is used as the base. Otherwise the base is the largest of expGain, maxStrength
     * and maxStamina. maxLevel then scales the base as a percentage. Example: base 600 and
     * maxLevel 25 give 150. A null pet or skill returns 0.
     */
    public static int calcRecovery(Pet pet, Skill skill, int n) {
        if (pet == null || skill == null) {
            return 0;
        }
        n = n > 0 ? n : Math.max(pet.expGain, Math.max(pet.maxStrength, pet.maxStamina));
        return n * skill.maxLevel / 100;
    }
}
