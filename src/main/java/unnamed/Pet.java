/*
 * Holds one monster's stats, carried items and timed buffs, plus the battle bookkeeping around
 * them. read builds a Pet from a stream, adds its items through addSkill, and runs
 * ItemSlot.refreshStats before filling health and energy to their maxima. Buffs live in the buffs
 * table keyed by their type byte; collectEvents applies them and turns results and expiries into
 * Packets, while expireBuffKey removes entries, refreshes stats and may move nextTick. buffCache
 * and buffSlots track buffs added through addBuffSlot for display, and teamSlots is a two-row
 * table of used flags and skill ids kept by rebuildTeam and the slot setters.
 */
package unnamed;

import game.main.MainCanvas;
import game.main.Packet;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Pet extends Selector {
	public byte grade = 1;
	public short baseHealth;
	public short baseAttack;
	public short baseDefense;
	public short baseSpeed;
	public short baseMagic;

	public short growthHealth;
	public short growthAttack;
	public short growthDefense;
	public short growthSpeed;
	public short growthMagic;

	public short bonusHealth;
	public short bonusAttack;
	public short bonusDefense;
	public short bonusSpeed;
	public short bonusMagic;
	public int health;
	public int energy;
	public int strength;
	public int stamina;

	public int maxHealth;
	public int maxEnergy;
	public int maxStrength;
	public int maxStamina;

	public int expGain;
	public int expMax;
	public int happiness;
	public int hunger;
	public int fatigue;
	public int mood;
	public int loyalty;

	public int age;
	public int lifeSpan;
	public int heightCm;
	public int weightG;

	public int cleanliness;
	public int sickness;
	public int injury;

	public int hungerRate;
	public int fatigueRate;
	public int moodRate;
	public int loyaltyRate;

	public int ageDays;
	public short skillPoints;
	public short trainPoints;
	public short rankPoints;
	public short rankMax;
	public short talentA;
	public short talentB;
	public short talentC;
	public short talentD;
	public short talentE;
	public short talentF;
	public short talentG;
	public short talentH;
	public short talentI;
	public short talentJ;
	public short resistFire = 0;
	public short resistWater = 0;
	public short resistWind = 0;
	public short resistEarth = 0;
	public short resistLight = 0;
	public short resistDark = 0;
	public short resistPoison = 0;
	public short resistIce = 0;

	public int bodyScore;
	public int spiritScore;

	public int foodValue;
	public int drinkValue;
	public int playValue;
	public short restValue;
	public short walkValue;
	public short bathValue;
	public int toyValue;
	public int medicineValue;

	public int totalExp;
	public short wins;
	public short losses;
	public short draws;

	public byte[] dnaData = null;
	/**
	 * Drawn once per instance. healthPercent and expireBuffKey scale it by ten, so a value of 400
	 * gives a span of 4000 past lastTick.
	 */
	public short tickInterval = (short) DrawUtil.randomRange(300, 500);
	public long lastTick = 0L;
	/**
	 * expireBuffKey only moves nextTick while it is above zero, so the initial -1 leaves it
	 * untouched.
	 */
	public long nextTick = -1L;

	/**
	 * Set by setActive, cleared by clearActive and reported by isActive.
	 */
	public boolean dirty = false;

	public byte colorIndex;

	// 0 marks a monster that can't be captured
	public int catchable;

	public ItemRule species = null;
	/**
	 * Indexed by petIndex % 10 in addStatBonus. copyTo always gives the copy a fresh ten-element
	 * array.
	 */
	public int[] statBonus = null;

	public int partnerCount = 0;
	public boolean lockedFlag = false;

	public Vector skills = new Vector();

	/**
	 * One Byte per item that read accepted, in the order those items were added to skills.
	 */
	private Vector itemCounts = new Vector();

	public Skill mainSkill = null;

	public SpriteSet scriptData = null;

	public short activeSkillId = 0;

	/**
	 * Keyed by a Byte of each SkillEffect's type, so a table holds at most one buff per type.
	 */
	public Hashtable buffs = new Hashtable();

	/**
	 * Filled by addBuffSlot, emptied one type at a time by clearBuffCache, and queried by
	 * hasUsableItem.
	 */
	public Hashtable buffCache = new Hashtable();

	/**
	 * Only buffs with skillIcon from 1 to 51 enter here; addBuffSlot grows the array one entry at
	 * a time.
	 */
	public SkillEffect[] buffSlots = null;

	public int slotCount = 0;

	public Selector[] companions = null;

	/**
	 * Set to 12 by setActive for units whose type is not 3; update plays it as an action while
	 * index differs from it.
	 */
	private int actionTimer = 0;

	public byte petIndex = -1;

	/**
	 * onIdle runs only the head entry and drops it once it reports finished.
	 */
	protected Vector eventQueue = new Vector();

	public Animation animation = null;

	// battle: which buff icon is drawn on top of the others (1-based, cycled by the battle screen)
	public int shownBuff = 0;
	// battle: true for a unit in slots 0 to 9
	public boolean onPlayerSide = false;

	/**
	 * Row 0 flags a column as used (1) or free (0); row 1 holds the skill id in that column.
	 */
	public int[][] teamSlots = new int[2][7];

	public Pet(byte kind) {
		super(kind);
	}

	/**
	 * Kind 3 is the type that setActive leaves without an action timer.
	 */
	public Pet() {
		super((byte) 3);
	}

	/**
	 * Fields are read in a fixed order that the stream must follow exactly. Item ids are resolved
	 * against skills and the species id against skillInfos.
	 */
	public static Pet read(DataInputStream stream, Vector skills, Vector skillInfos) throws IOException {
		Pet pet = new Pet();
		pet.code = stream.readShort();
		pet.label = stream.readUTF();
		pet.colorIndex = stream.readByte();
		short assetId = stream.readShort();
		// An assetId of 12 gives the text "a_f_npc_12".
		pet.text = (new StringBuffer()).append("a_f_npc_").append(assetId).toString();
		pet.grade = stream.readByte();
		pet.catchable = stream.readInt();
		short infoId = stream.readShort();
		pet.species = ItemRule.find(skillInfos, infoId);
		pet.baseHealth = stream.readShort();
		pet.baseAttack = stream.readShort();
		pet.baseDefense = stream.readShort();
		pet.baseSpeed = stream.readShort();
		pet.baseMagic = stream.readShort();
		pet.bodyScore = stream.readInt();
		pet.spiritScore = stream.readInt();
		pet.foodValue = stream.readShort();
		pet.drinkValue = stream.readShort();
		pet.playValue = stream.readShort();
		pet.restValue = stream.readShort();
		pet.walkValue = stream.readShort();
		pet.bathValue = stream.readShort();
		pet.toyValue = stream.readShort();
		pet.medicineValue = stream.readShort();
		pet.totalExp = stream.readInt();
		pet.wins = stream.readShort();
		pet.losses = stream.readShort();
		pet.draws = stream.readShort();
		pet.happiness = stream.readShort();
		// A signed byte, so zero or a negative count reads no item entries.
		byte itemCount = stream.readByte();
		if (itemCount > 0) {
			for (int i = 0; i < itemCount; ++i) {
				short itemId = stream.readShort();
				byte quantity = stream.readByte();
				// The id and quantity bytes are consumed before the checks, so a skipped item
				// still keeps the stream aligned.
				Skill item = GameState.findSkillInfo(skills, itemId);
				if (item != null && quantity > 0) {
					pet.addSkill(item);
					// A count is stored only when the item is added. addSkill ignores duplicates,
					// so a repeated id can leave itemCounts out of step with skills.
					pet.itemCounts.addElement(new Byte(quantity));
				}
			}
		}
		ItemSlot.refreshStats(pet);
		// Runs after refreshStats, so a freshly read pet starts with health and energy at
		// maxHealth and maxEnergy.
		pet.health = pet.maxHealth;
		pet.energy = pet.maxEnergy;
		return pet;
	}

	/**
	 * Searches the skills list first and mainSkill last, so a skill in the list with the same id is
	 * returned in preference to mainSkill.
	 */
	public final Skill getBuffSkill(short skillId) {
		for (int i = skills.size() - 1; i >= 0; --i) {
			Skill skill;
			if ((skill = (Skill) skills.elementAt(i)).skillId == skillId) {
				return skill;
			}
		}
		if (mainSkill != null && mainSkill.skillId == skillId) {
			return mainSkill;
		}
		return null;
	}

	/**
	 * Null and any id already found by getBuffSkill, including mainSkill's, are ignored, so this
	 * path never adds a second skill with the same id.
	 */
	public final void addSkill(Skill skill) {
		if (skill == null) {
			return;
		}
		if (getBuffSkill(skill.skillId) != null) {
			return;
		}
		skills.addElement(skill);
	}

	/**
	 * Removes only the last item with this id. activeSkillId is cleared when the removed item had
	 * trigger type 1 and was the active one.
	 */
	public final void removeItem(short skillId) {
		for (int i = skills.size() - 1; i >= 0; --i) {
			Skill skill;
			if ((skill = (Skill) skills.elementAt(i)).skillId == skillId) {
				skills.removeElementAt(i);
				if (skill.triggerType == 1 && skill.skillId == activeSkillId) {
					activeSkillId = 0;
				}
				return;
			}
		}
	}

	/**
	 * Returns a new Vector of trigger-type-3 skills in list order. It is empty when there are none
	 * and null only when skills is null.
	 */
	public final Vector mainItems() {
		if (skills == null) {
			return null;
		}
		Vector mainItems = new Vector();
		for (int i = 0; i < skills.size(); ++i) {
			Skill skill;
			if ((skill = (Skill) skills.elementAt(i)).triggerType == 3) {
				mainItems.addElement(skill);
			}
		}
		return mainItems;
	}

	/**
	 * Each entry enumerated goes to expireBuff, which removes it without comparing its time
	 * against nowMs. nowMs only feeds the nextTick adjustment.
	 */
	public final void updateBuffs(Hashtable buffs, long nowMs) {
		Enumeration keys = buffs.keys();
		while (keys.hasMoreElements()) {
			SkillEffect buff = (SkillEffect) buffs.get(keys.nextElement());
			expireBuff(buffs, buff, nowMs);
		}
	}

	/**
	 * Scales elapsed time since lastTick to 0..100 through DrawUtil.clamp. With tickInterval 400
	 * and 2000 elapsed, 10*2000/400 gives 50. It reaches 100 after tickInterval*10, the same span
	 * expireBuffKey adds to lastTick.
	 */
	public final int healthPercent(long nowMs) {
		int physicalPercent;
		return DrawUtil.clamp(physicalPercent = (int) (10L * (nowMs - lastTick) / tickInterval), 100, 0);
	}

	public final Skill firstItem() {
		if (skills == null || skills.size() == 0) {
			return null;
		}
		return (Skill) skills.elementAt(0);
	}

	/**
	 * Without a species, the value comes from ItemRule.findBestSlot for this pet.
	 */
	public final byte getSpecies() {
		if (species == null) {
			return ItemRule.findBestSlot(this);
		}
		return species.lastAction;
	}

	public final String getSpeciesName() {
		if (species == null) {
			return null;
		}
		return species.lastLabel;
	}

	/**
	 * The new value is bounded by maxHealth above and 0 below through DrawUtil.addClamped.
	 */
	public final void addHealth(int delta) {
		health = DrawUtil.addClamped(health, delta, maxHealth, 0);
	}

	public final void addEnergy(int delta) {
		energy = DrawUtil.addClamped(energy, delta, maxEnergy, 0);
	}

	/**
	 * Adjusts ageDays, the value ageText formats, keeping it at 0 or above.
	 */
	public final void addStrengthLimit(int delta) {
		ageDays = DrawUtil.addClamped(ageDays, delta, Integer.MAX_VALUE, 0);
	}

	/**
	 * Integer division, so health 37 of 120 gives 30. maxHealth must be nonzero or the division
	 * throws ArithmeticException.
	 */
	public final byte getHealthPercent() {
		byte percent;
		if ((percent = (byte) (health * 100 / maxHealth)) < 100) {
			return percent;
		}
		return 100;
	}

	/**
	 * Type 1 uses the training check; types 0, 2 and 6 use the healing check; every other type is
	 * allowed.
	 */
	public final boolean canUseItemType(int itemType) {
		switch (itemType) {
			case 1: {
				return canUseTraining();
			}
			case 2: {
				return canUseHealing();
			}
			case 0:
			case 6: {
				return canUseHealing();
			}
		}
		return true;
	}

	/**
	 * (byte) 241, 237 and 238 are -15, -19 and -18, the same keys whose expiry makes expireBuffKey
	 * move nextTick to at least nowMs.
	 */
	public final boolean canUseHealing() {
		SkillEffect buff;
		if ((buff = (SkillEffect) buffs.get(new Byte((byte) 241))) != null) {
			return false;
		}
		if ((buff = (SkillEffect) buffs.get(new Byte((byte) 237))) != null) {
			return false;
		}
		if ((buff = (SkillEffect) buffs.get(new Byte((byte) 238))) != null) {
			return false;
		}
		return true;
	}

	/**
	 * Adds key (byte) 239, which is -17, to the healing keys; hasStatusA tests that same key.
	 */
	public final boolean canUseTraining() {
		SkillEffect buff;
		if ((buff = (SkillEffect) buffs.get(new Byte((byte) 239))) != null) {
			return false;
		}
		if ((buff = (SkillEffect) buffs.get(new Byte((byte) 241))) != null) {
			return false;
		}
		if ((buff = (SkillEffect) buffs.get(new Byte((byte) 237))) != null) {
			return false;
		}
		if ((buff = (SkillEffect) buffs.get(new Byte((byte) 238))) != null) {
			return false;
		}
		return true;
	}

	/**
	 * The four status tests look up keys -17, -20, -16 and -19, the byte values of 239, 236, 240
	 * and 237.
	 */
	public final boolean hasStatusA() {
		if (buffs.get(new Byte((byte) 239)) != null) {
			return true;
		}
		return false;
	}

	public final boolean hasStatusB() {
		if (buffs.get(new Byte((byte) 236)) != null) {
			return true;
		}
		return false;
	}

	public final boolean hasStatusC() {
		if (buffs.get(new Byte((byte) 240)) != null) {
			return true;
		}
		return false;
	}

	public final boolean hasStatusD() {
		if (buffs.get(new Byte((byte) 237)) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Health at zero or below counts, including negative values left by direct writes.
	 */
	public final boolean isDead() {
		if (health <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * The copy's class follows type: 2 gives a Player, 4 a Pet2, and any other value a Pet.
	 */
	public Pet copy() {
		Pet copy = null;
		if (type == 2) {
			copy = new Player();
		} else if (type == 4) {
			copy = new Pet2();
		} else {
			copy = new Pet();
		}
		copyTo(copy);
		return copy;
	}

	/**
	 * The skills, itemCounts, buffSlots, dnaData and scriptData references are shared with the
	 * copy. The buff tables are copied through DrawUtil.copyHashtable, and the companions,
	 * statBonus and teamSlots arrays are copied element by element.
	 */
	public final void copyTo(Pet pet) {
		pet.code = code;
		pet.grade = grade;
		pet.label = label;
		pet.baseHealth = baseHealth;
		pet.baseAttack = baseAttack;
		pet.baseDefense = baseDefense;
		pet.baseSpeed = baseSpeed;
		pet.baseMagic = baseMagic;
		pet.growthAttack = growthAttack;
		pet.growthHealth = growthHealth;
		pet.growthDefense = growthDefense;
		pet.growthSpeed = growthSpeed;
		pet.growthMagic = growthMagic;
		pet.bonusHealth = bonusHealth;
		pet.bonusAttack = bonusAttack;
		pet.bonusDefense = bonusDefense;
		pet.bonusSpeed = bonusSpeed;
		pet.bonusMagic = bonusMagic;
		pet.health = health;
		pet.energy = energy;
		pet.strength = strength;
		pet.stamina = stamina;
		pet.maxHealth = maxHealth;
		pet.maxEnergy = maxEnergy;
		pet.maxStrength = maxStrength;
		pet.maxStamina = maxStamina;
		pet.expGain = expGain;
		pet.expMax = expMax;
		pet.happiness = happiness;
		pet.hunger = hunger;
		pet.fatigue = fatigue;
		pet.mood = mood;
		pet.loyalty = loyalty;
		pet.age = age;
		pet.lifeSpan = lifeSpan;
		pet.heightCm = heightCm;
		pet.weightG = weightG;
		pet.cleanliness = cleanliness;
		pet.sickness = sickness;
		pet.injury = injury;
		pet.hungerRate = hungerRate;
		pet.fatigueRate = fatigueRate;
		pet.moodRate = moodRate;
		pet.loyaltyRate = loyaltyRate;
		pet.ageDays = ageDays;
		pet.skillPoints = skillPoints;
		pet.trainPoints = trainPoints;
		pet.rankPoints = rankPoints;
		pet.rankMax = rankMax;
		pet.talentA = talentA;
		pet.talentB = talentB;
		pet.talentC = talentC;
		pet.talentD = talentD;
		pet.talentE = talentE;
		pet.talentF = talentF;
		pet.talentG = talentG;
		pet.talentH = talentH;
		pet.talentI = talentI;
		pet.talentJ = talentJ;
		pet.resistFire = resistFire;
		pet.resistWater = resistWater;
		pet.resistWind = resistWind;
		pet.resistEarth = resistEarth;
		pet.resistLight = resistLight;
		pet.resistDark = resistDark;
		pet.resistPoison = resistPoison;
		pet.resistIce = resistIce;
		pet.tickInterval = tickInterval;
		pet.lastTick = lastTick;
		pet.nextTick = nextTick;
		pet.dirty = dirty;
		pet.colorIndex = colorIndex;
		pet.catchable = catchable;
		pet.lockedFlag = lockedFlag;
		pet.skills = skills;
		pet.itemCounts = itemCounts;
		pet.mainSkill = mainSkill;
		pet.buffs = DrawUtil.copyHashtable(buffs);
		pet.buffCache = DrawUtil.copyHashtable(buffCache);
		pet.buffSlots = buffSlots;
		pet.companions = null;
		if (companions != null) {
			pet.companions = new Selector[companions.length];
			for (int i = 0; i < pet.companions.length; ++i) {
				pet.companions[i] = companions[i];
			}
		}
		pet.actionTimer = actionTimer;
		pet.dnaData = dnaData;
		// pet.buffs already holds a copy of this table, so this re-puts this pet's shown buff
		// under its type. A null from getAuxBuff leaves the table unchanged.
		pet.setBuff(getAuxBuff());
		// The hook runs before width, height, index, text, statBonus, teamSlots and the later
		// fields are copied, so an override sees those still unset on the copy.
		pet.onCopied();
		pet.width = width;
		pet.height = height;
		pet.petIndex = petIndex;
		pet.index = index;
		pet.text = text;
		pet.partnerCount = partnerCount;
		pet.scriptData = scriptData;
		pet.activeSkillId = activeSkillId;
		// The copy gets a ten-element array even when this statBonus is null. When it is not null,
		// it must have at least ten entries.
		pet.statBonus = new int[10];
		if (statBonus != null) {
			for (int i = 0; i < pet.statBonus.length; ++i) {
				pet.statBonus[i] = statBonus[i];
			}
		}
		// Copies cell by cell, so this teamSlots needs at least two rows of seven.
		pet.teamSlots = new int[2][7];
		if (teamSlots != null) {
			for (int i = 0; i < pet.teamSlots.length; ++i) {
				for (int j = 0; j < pet.teamSlots[i].length; ++j) {
					pet.teamSlots[i][j] = teamSlots[i][j];
				}
			}
		}
		pet.species = species;
		pet.bodyScore = bodyScore;
		pet.spiritScore = spiritScore;
		pet.foodValue = foodValue;
		pet.drinkValue = drinkValue;
		pet.playValue = playValue;
		pet.restValue = restValue;
		pet.walkValue = walkValue;
		pet.bathValue = bathValue;
		pet.toyValue = toyValue;
		pet.medicineValue = medicineValue;
		pet.totalExp = totalExp;
		pet.wins = wins;
		pet.losses = losses;
		pet.draws = draws;
	}

	public final SkillEffect getBuff(byte type) {
		if (buffs == null) {
			return null;
		}
		return (SkillEffect) buffs.get(new Byte(type));
	}

	/**
	 * The buff whose icon the battle view draws on top: shownBuff counts the buffs from 1 in
	 * table order. Null when that count matches none.
	 */
	public final SkillEffect getAuxBuff() {
		if (buffs == null) {
			return null;
		}
		Enumeration keys = buffs.keys();
		int count = 0;
		while (keys.hasMoreElements()) {
			count++;
			Object key = keys.nextElement();
			if (count == shownBuff) {
				return (SkillEffect) buffs.get(key);
			}
		}
		return null;
	}

	/**
	 * Creates the table on first use, and a buff of an existing type replaces the older one.
	 * Callers must store the returned table, because it may be new.
	 */
	private static Hashtable addToTable(Hashtable target, SkillEffect buff) {
		if (buff == null) {
			return target;
		}
		if (target == null) {
			target = new Hashtable();
		}
		target.put(new Byte(buff.type), buff);
		return target;
	}

	public final void setBuff(SkillEffect buff) {
		buffs = addToTable(buffs, buff);
	}

	/**
	 * applyStatChange runs for every non-null buff, whether or not it gets a slot. A buff of a
	 * type already slotted replaces that slot in place; a new type extends the array by one.
	 */
	public final void addBuffSlot(SkillEffect buff) {
		if (buff != null) {
			buff.applyStatChange();
			if (buff.skillIcon > 0 && buff.skillIcon <= 51) {
				if (buffSlots != null) {
					for (int i = 0; i < buffSlots.length; ++i) {
						SkillEffect existing;
						if ((existing = buffSlots[i]) != null && existing.type == buff.type) {
							buffSlots[i] = buff;
							buffCache = addToTable(buffCache, buff);
							return;
						}
					}
					int oldLength;
					SkillEffect[] resized = new SkillEffect[(oldLength = buffSlots.length) + 1];
					System.arraycopy(buffSlots, 0, resized, 0, oldLength);
					resized[oldLength] = buff;
					buffSlots = resized;
					// For example, four slots give 180/4 = 45, so with a 16-pixel font frameCount
					// becomes 16.
					int slotCount = resized.length;
					int barStep = GameState.font.getHeight();
					// share 180 pixels between the slots, at most one font line each
					MainCanvas.frameCount = 180 / slotCount < barStep ? 180 / slotCount : barStep;
				} else {
					// The first slot leaves MainCanvas.frameCount unchanged; only growth past one
					// slot recomputes it.
					buffSlots = new SkillEffect[] { buff };
				}
			}
		}
		// Every path that reaches here records the buff in buffCache; a null buff leaves buffCache
		// as it was.
		buffCache = addToTable(buffCache, buff);
	}

	/**
	 * Removing from buffCache comes before the slot removal, which may act on another pet's slots.
	 */
	public final void clearBuffCache(byte type) {
		if (buffCache == null) {
			return;
		}
		buffCache.remove(new Byte(type));
		removeBuffSlot(type);
	}

	/**
	 * Works on the session partner's slot array and only when this pet's code matches the
	 * partner's. For [A,B,C] with B removed, the shift gives [A,C,C], and the first two are kept
	 * as [A,C].
	 */
	private void removeBuffSlot(byte type) {
		SkillEffect[] slots = GameState.session.player.partner.buffSlots;
		if (code != GameState.session.player.partner.code) {
			return;
		}
		if (slots == null) {
			return;
		}
		for (int i = 0; i < slots.length; ++i) {
			if (slots[i].type == type) {
				for (int j = i; j < slots.length - 1; ++j) {
					slots[j] = slots[j + 1];
				}
				SkillEffect[] newSlots = new SkillEffect[slots.length - 1];
				System.arraycopy(slots, 0, newSlots, 0, newSlots.length);
				GameState.session.player.partner.buffSlots = newSlots;
				return;
			}
		}
	}

	public void update() {
		// The stored action is replayed only when the unit is ready, not already on it and
		// getItemIndex is not -1; super.update always runs afterwards.
		if (isReady() && index != actionTimer && getItemIndex() != -1) {
			play(actionTimer);
		}
		super.update();
	}

	/**
	 * Every call marks the pet dirty; only units of type other than 3 get the 12 that update later
	 * plays.
	 */
	public final void setActive(boolean active) {
		dirty = true;
		if (type != 3) {
			actionTimer = 12;
		}
	}

	public void clearActive() {
		dirty = false;
		actionTimer = 0;
	}

	public final boolean isActive() {
		return dirty;
	}

	/**
	 * Buffs with maxUses 0, or whose isBuff differs from buffSide, are skipped. Removal of expired
	 * buffs waits until the enumeration ends and goes to this.buffs whatever table was passed. An
	 * expired buff gets a Packet.fromRecord event with flag 1 after its effect packets, and null
	 * stands for no events rather than an empty array.
	 */
	public final Packet[] collectEvents(Hashtable buffs, long nowMs, boolean buffSide) {
		if (buffs == null) {
			return null;
		}
		Vector events = new Vector();
		Enumeration keys = buffs.keys();
		Vector expired = new Vector();
		while (keys.hasMoreElements()) {
			SkillEffect buff;
			if ((buff = (SkillEffect) buffs.get(keys.nextElement())) == null) {
				continue;
			}
			if (buff.maxUses == 0) {
				continue;
			}
			if (buffSide != buff.isBuff()) {
				continue;
			}
			Packet[] packets;
			if ((packets = buff.applyEffect(this, nowMs)) != null) {
				for (int i = 0; i < packets.length; ++i) {
					events.addElement(packets[i]);
				}
			}
			if (buff.isExpired(nowMs)) {
				expired.addElement(buff);
			}
		}
		int size;
		if ((size = expired.size()) > 0) {
			for (int i = 0; i < size; ++i) {
				SkillEffect buff = (SkillEffect) expired.elementAt(i);
				expireBuff(this.buffs, buff, nowMs);
				events.addElement(Packet.fromRecord(this, buff, (byte) 1));
			}
		}
		if (events.size() == 0) {
			return null;
		}
		Packet[] result = new Packet[events.size()];
		for (int i = 0; i < result.length; ++i) {
			result[i] = (Packet) events.elementAt(i);
		}
		return result;
	}

	/**
	 * Picks from buffs whose clamped end is positive and not after nowMs. With ends 100 (type 3),
	 * 100 (type 5) and 80 (type 1) at nowMs 120, the type-1 buff ending at 80 comes first. Null
	 * when none is due.
	 */
	public final SkillEffect nextBuffDue(long nowMs) {
		if (buffs.isEmpty()) {
			return null;
		}
		Vector dueBuffs = null;
		Enumeration keys = buffs.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			SkillEffect buff;
			if ((buff = (SkillEffect) buffs.get(key)) == null) {
				continue;
			}
			long endMs;
			if ((endMs = buff.getClampedEnd()) <= 0L) {
				continue;
			}
			if (endMs > nowMs) {
				continue;
			}
			if (dueBuffs == null) {
				dueBuffs = new Vector();
			}
			insertSorted(buff, dueBuffs);
		}
		SkillEffect first;
		if (dueBuffs != null) {
			first = (SkillEffect) dueBuffs.elementAt(0);
		} else {
			first = null;
		}
		return first;
	}

	// ordered by end time ascending, equal end times by type descending
	private static void insertSorted(SkillEffect buff, Vector sorted) {
		if (buff == null) {
			return;
		}
		SkillEffect next = null;
		for (int i = 0; i < sorted.size(); ++i) {
			next = (SkillEffect) sorted.elementAt(i);
			if (buff.getClampedEnd() < next.getClampedEnd()) {
				sorted.insertElementAt(buff, i);
				return;
			}
			if (buff.getClampedEnd() != next.getClampedEnd()) {
				continue;
			}
			if (buff.type > next.type) {
				sorted.insertElementAt(buff, i);
				return;
			}
			// Within a run of equal ends, the new buff goes before the first smaller type, so
			// equal types keep arrival order. Inserting (100,4) into [(100,5),(100,3),(200,1)]
			// lands it between the 5 and the 3.
			for (int j = i + 1; j < sorted.size(); ++j) {
				SkillEffect o;
				if ((o = (SkillEffect) sorted.elementAt(j)).getClampedEnd() != buff.getClampedEnd()) {
					sorted.insertElementAt(buff, j);
					return;
				}
				if (buff.type > o.type) {
					sorted.insertElementAt(buff, j);
					return;
				}
			}
			break;
		}
		sorted.addElement(buff);
	}

	public final void expireBuff(Hashtable buffs, SkillEffect buff, long nowMs) {
		if (buffs == null) {
			return;
		}
		if (buff == null) {
			return;
		}
		expireBuffKey(buffs, buff.type, nowMs);
	}

	/**
	 * Stats are refreshed only when an entry was actually removed, but the nextTick changes below
	 * apply even when the key was absent.
	 */
	public final void expireBuffKey(Hashtable buffs, byte type, long nowMs) {
		if (buffs == null) {
			return;
		}
		Hashtable table = buffs;
		if (table.get(new Byte(type)) != null) {
			table.remove(new Byte(type));
			ItemSlot.refreshStats(this);
		}
		// With lastTick 5000 and tickInterval 400, nextTick becomes 9000.
		if (type == 28 || type == -1) {
			if (nextTick > 0L) {
				nextTick = lastTick + tickInterval * 10;
			}
		}
		// Like the rule above, but never earlier than nowMs, so an overdue span starts from the
		// current time.
		if (type == -15 || type == -18 || type == -19) {
			if (nextTick > 0L) {
				nextTick = Math.max(nowMs, lastTick + tickInterval * 10);
			}
		}
	}

	/**
	 * Accepts every skill here; the method is not final, so a subclass can narrow it.
	 */
	public boolean canLearn(Skill skill) {
		return true;
	}

	public final void enqueueEvent(Packet item) {
		if (item == null) {
			return;
		}
		eventQueue.addElement(item);
	}

	/**
	 * A Packet stays at the head across calls until isFinished is true, so one event may take
	 * several idle calls. An empty queue calls updateState(false) only while index is nonzero.
	 */
	public void onIdle() {
		if (eventQueue.isEmpty()) {
			if (index != 0) {
				updateState(false);
			}
			return;
		}
		Packet item;
		(item = (Packet) eventQueue.elementAt(0)).execute();
		if (item.isFinished()) {
			eventQueue.removeElement(item);
		}
	}

	/**
	 * The slot is the source's petIndex modulo 10, so petIndex 13 adds into statBonus[3].
	 */
	public final void addStatBonus(Pet source, int amount) {
		if (source == null) {
			return;
		}
		statBonus[source.petIndex % 10] += amount;
	}

	/**
	 * Recolors parts 4, 3 and 10 of a copy of the shared face sprite from dnaData. The parts must
	 * be resolved before action 1 is taken as the animation.
	 */
	public void loadScript() {
		SpriteSet spriteSet = GameState.faceSprite.copy();
		spriteSet.setPartColored(SpriteSet.getFieldValue(dnaData, (byte) 4), SpriteSet.getFieldFlags(dnaData, (byte) 4), 4);
		spriteSet.setPartColored(SpriteSet.getFieldValue(dnaData, (byte) 3), SpriteSet.getFieldFlags(dnaData, (byte) 3), 3);
		spriteSet.setPartColored(SpriteSet.getFieldValue(dnaData, (byte) 10), SpriteSet.getFieldFlags(dnaData, (byte) 10), 10);
		spriteSet.resolveParts();
		animation = spriteSet.getAction(1, true);
	}

	/**
	 * Returns false with a message when a health item is used at full health, an energy item at
	 * full energy, or item type 0x45 on a type-4 pet whose fatigue2 is 0. A null consumable or
	 * info also gives false, with no message.
	 */
	public final boolean useItemCheck(Consumable consumable) {
		if (consumable != null && consumable.info != null) {
			if ((consumable.info.type == 0x1b || (consumable.info.type == 0x41 && consumable.info.needsRemoval())) && health >= maxHealth) {
				MainCanvas.instance.showMessage("生命值已满！不须使用此药品。");
				return false;
			}
			if ((consumable.info.type == 0x3f || (consumable.info.type == 0x42 && consumable.info.needsRemoval())) && energy >= maxEnergy) {
				MainCanvas.instance.showMessage("内力值已满！不须使用此药品。");
				return false;
			}
			if (consumable.info.type == 0x45 && type == 4) {
				Pet2 p2 = (Pet2) this;
				if (p2.fatigue2 == 0) {
					MainCanvas.instance.showMessage("宠物疲劳度为0！不须使用此药品。");
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * True only when buffCache holds an entry keyed by the item's info type.
	 */
	public final boolean hasUsableItem(Consumable consumable) {
		if (consumable != null && consumable.info != null && buffCache != null) {
			if (buffCache.get(new Byte(consumable.info.type)) != null) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Slot 0 holds mainSkill if there is one, followed by skills with trigger type 3, up to five
	 * slots in all. Row 0 marks a slot as used and row 1 holds the skill id.
	 */
	public final void rebuildTeam() {
		teamSlots = new int[2][7];
		int idx = 0;
		if (mainSkill != null) {
			teamSlots[0][0] = 1;
			teamSlots[1][0] = mainSkill.skillId;
			++idx;
		}
		for (int i = 0; i < skills.size(); ++i) {
			Skill sk = (Skill) skills.elementAt(i);
			if (idx < 5) {
				if (sk.triggerType == 3) {
					teamSlots[0][idx] = 1;
					teamSlots[1][idx] = sk.skillId;
					++idx;
				}
			}
		}
	}

	/**
	 * An id of 0 or below claims the first free column for replaceId. Otherwise the first used
	 * column holding id is rewritten. For example, with id 7 in column 2, replaceId 9 lands there,
	 * and nothing changes when no column holds 7.
	 */
	public final void setTeamSlot(int cond, int id, int replaceId) {
		if (id <= 0) {
			for (int i = 0; i < 7; ++i) {
				if (teamSlots[0][i] == 0) {
					teamSlots[0][i] = 1;
					teamSlots[1][i] = replaceId;
					return;
				}
			}
			return;
		}
		for (int i = 0; i < 7; ++i) {
			if (1 == teamSlots[0][i]) {
				if (teamSlots[1][i] == id) {
					teamSlots[1][i] = replaceId;
					return;
				}
			}
		}
	}

	/**
	 * Only the first used column whose id is at or below GameState.skillThreshold is overwritten.
	 */
	public final void fillTeamSlot(int id) {
		for (int i = 0; i < 7; ++i) {
			if (teamSlots[0][i] == 1) {
				if (teamSlots[1][i] <= GameState.skillThreshold) {
					teamSlots[1][i] = id;
					return;
				}
			}
		}
	}

	/**
	 * A null table is rebuilt rather than cleared. Otherwise every used column holding targetId is
	 * freed, not just the first.
	 */
	public final void clearTeamSlot(int level, int targetId) {
		if (teamSlots == null) {
			rebuildTeam();
			return;
		}
		for (int i = 0; i < 7; ++i) {
			if (teamSlots[0][i] == 1) {
				if (teamSlots[1][i] == targetId) {
					teamSlots[0][i] = 0;
					teamSlots[1][i] = 0;
				}
			}
		}
	}

	/**
	 * Puts mainSkill into the first free slot of the first five, but only when none of those five
	 * is in use.
	 */
	public final void fillEmptySlot() {
		int emptySlot = -1;
		for (int i = 0; i < 5; ++i) {
			if (emptySlot < 0 && teamSlots[0][i] == 0) {
				emptySlot = i;
			}
			if (teamSlots[0][i] == 1) {
				return;
			}
		}
		if (emptySlot >= 0) {
			if (mainSkill != null) {
				teamSlots[0][emptySlot] = 1;
				teamSlots[1][emptySlot] = mainSkill.skillId;
			}
		}
	}

	/**
	 * Uses 360-day years: 725 days give "2年5天", and under 360 only the days part appears, so 0
	 * gives "0天".
	 */
	public final String ageText() {
		String result = "";
		if (ageDays / 360 > 0) {
			result = (new StringBuffer()).append(result).append(ageDays / 360).append("年").toString();
		}
		return new StringBuffer().append(result).append(ageDays % 360).append("天").toString();
	}

	/**
	 * Empty hook that copyTo calls on each new copy.
	 */
	public void onCopied() {
	}

}
