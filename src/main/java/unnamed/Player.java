/*
 * Models a player character: its appearance bytes, stats, currencies, quests, companions, pets,
 * and one slot array that serves as equipment, bag, pet and storage space. loadFromBytes fills
 * most fields from a serialized record in a fixed read order. The appearance kept in dnaData is
 * the source that rebuildModel, swapItems, takeOff and buildPreviewModel rewrite before turning it
 * back into a SpriteSet. Bag changes made through addToBag, putItem, reduceItem and removeBagItem
 * end with describeQuestProgress, so quest item counts are reported from the new contents. update
 * drains the pendingActions queue of Packets before falling back to the parent update, and
 * checkHints sets pending flags that showPendingHints turns into one dialog per call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import game.main.MainCanvas;
import game.main.Packet;

public final class Player extends PlayerUnit {
	public boolean selected = false;
	/**
	 * Code of the targeted unit; setTarget stores -1 for a null unit and hasTarget treats -1 as no
	 * target.
	 */
	public int targetId = -1;
	public int lastTargetId = -1;
	/**
	 * Queue of Packet objects; update executes the head element each frame and removes it once it
	 * reports finished.
	 */
	public Vector pendingActions = new Vector();
	/**
	 * Loaded from the save record; bit 0 is read by isFlagSet and set by setFlag().
	 */
	private short flags2 = 0;
	public boolean active = false;
	private String nickname;
	private long lastSaveTime = 0L;
	private boolean saved = false;
	public short vitalityBase = 2;
	public short strengthBase = 2;
	public short intellectBase = 2;
	public short agilityBase = 2;
	/**
	 * Field initialisers run in declaration order, so each current value starts equal to its base
	 * value of 2; loadFromBytes overwrites the bases but not these.
	 */
	public short currentVitality = vitalityBase;
	public short currentStrength = strengthBase;
	public short currentIntellect = intellectBase;
	public short currentAgility = agilityBase;
	public int exp = 0;
	/**
	 * Starting value only; loadFromBytes replaces it with the stored limit.
	 */
	public int expLimit = 100;
	public short attributePoints = 0;
	public short talentPoints = 0;
	// read where Pet2 reads its potential (evolveStage): after health and energy, before exp
	public int potential = 0;
	/**
	 * Index of the active pet inside the pet range from 84 upward; loadFromBytes unlinks the
	 * partner when it is 0 or below, and hasPet requires it to be above 0.
	 */
	public short petSlot;
	private String title2 = null;
	/**
	 * The coin fields are private so that their setters can rebuild the matching BitmapText label
	 * on every change.
	 */
	private int coinGold = 0;
	private int coinSilver = 0;
	private int coinCopper = 0;
	public BitmapText goldLabel = null;
	public BitmapText silverLabel = null;
	public BitmapText copperLabel = null;
	// guild contribution (帮贡), spent in the guild shop
	private int contribution = 0;
	public BitmapText contribLabel = null;
	private short shopLevel = 0;
	public String mapName = null;
	/**
	 * Fixed twenty entries with null holes; every quest lookup here scans the whole array and
	 * skips nulls.
	 */
	public QuestInfo[] quests = new QuestInfo[20];
	/**
	 * Bit array written by setFlag(short, byte), one bit per flag id.
	 */
	public byte[] saveData = null;
	private boolean tutorialDone = false;
	// Slots 0-19 equipped, 20-83 bag, 84 and up pets, 92-187 storage.
	public ItemSlot[] slots = new ItemSlot[188];
	public GuildRecord party = null;
	/**
	 * Shared by reference with copies made by copy().
	 */
	public String[] hintTexts = {"\u5148\u6253\u5927\u602a\uff01", "\u628a\u5c0f\u5175\u6e05\u4e86",
			"\u5e2e\u6211\u52a0\u8840\uff01", "\u5bf9\u4f4d\u6253\u602a\uff01", "\u7528\u6280\u80fd\u554a\u3002",
			"\u6253\u4e0d\u8d62\u4e86\uff0c\u8dd1\u5427\u3002"};
	/**
	 * Created lazily by addCompanion and set back to null by clearCompanions, so null and empty
	 * both mean no companions.
	 */
	public Vector teamMembers = null;
	/**
	 * These lists may be null; the add methods then do nothing and the find methods return null.
	 */
	public FriendListScreen friendList = null;
	public FriendListScreen enemyList = null;
	public FriendListScreen petList = null;
	public static boolean debugMode = false;
	public boolean equipHintShown = false;
	public boolean attributeHintShown = false;
	public boolean newbieBagHintShown = false;
	public boolean talentHintShown = false;
	public boolean mailHintShown = false;
	/**
	 * Set by checkHints and consumed one at a time by showPendingHints; the shown flags above are
	 * set when a dialog actually opens.
	 */
	private boolean pendingEquipHint = false;
	private boolean pendingAttributeHint = false;
	private boolean pendingNewbieHint = false;
	private boolean pendingTalentHint = false;
	public boolean pendingMail = false;
	// default hair model and colour, restored when a helmet is taken off
	public byte headModel;
	public byte headColor;
	public byte statusCode;
	public int fame;
	public int reputation;
	public int honor;
	public int prestige;
	public int subZone;
	// skill of the weapon kind now worn
	public Skill weaponSkill = null;
	// battle: quick slot picked by the player, -1 for none
	public int selectedIndex = -1;
	// battle: cleared when the player's unit ends its turn or is revived (Pet2 clears busy)
	public boolean commandPending = false;
	private boolean held = false;
	// the tile last sent to the server as the player's position
	public int savedX = 0;
	public int savedY = 0;

	public Player() {
		// The byte passed to the parent constructor is fixed for every Player.
		super((byte) 2);
	}

	/**
	 * Fields are read strictly in sequence, so the order below must match the writer of the record
	 * byte for byte; adding or moving a read shifts every later field.
	 */
	public final void loadFromBytes(byte[] data) {
		// A null record leaves the player unchanged.
		if (data == null) {
			return;
		}
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteStream);

		try {
			this.code = in.readInt();
			this.label = in.readUTF();
			this.headModel = in.readByte();
			this.headColor = in.readByte();
			// The length prefix is a signed byte, so a length above 127 reads as negative and the
			// resulting exception ends the load.
			this.dnaData = new byte[in.readByte()];
			in.readFully(this.dnaData);
			// Both branches rebuild the model from the fresh dnaData; without an active pursuit
			// the script is loaded first.
			if (MainCanvas.activePursuit != null) {
				this.rebuildModel();
				this.setModel(this.getModel());
			} else {
				this.loadScript();
				this.rebuildModel();
			}

			this.setPlayState(this.index, true);
			// The same byte sets both level and grade.
			this.level = this.grade = in.readByte();
			this.petSlot = in.readShort();
			if (this.petSlot <= 0) {
				this.unlinkPartner();
			}

			this.zone = in.readInt();
			// loadStats runs between the zone and the status code, before the base attributes are
			// read.
			this.loadStats();
			this.statusCode = in.readByte();
			this.flags2 = in.readShort();
			this.vitalityBase = in.readShort();
			this.strengthBase = in.readShort();
			this.intellectBase = in.readShort();
			this.agilityBase = in.readShort();
			this.health = in.readInt();
			this.energy = in.readInt();
			this.potential = in.readInt();
			this.exp = in.readInt();
			this.expLimit = in.readInt();
			this.attributePoints = in.readShort();
			this.talentPoints = in.readShort();
			this.maxStrength = in.readShort();
			this.hunger = in.readShort();
			this.skillPoints = in.readShort();
			this.trainPoints = in.readShort();
			this.rankPoints = in.readShort();
			this.fame = in.readInt();
			this.reputation = in.readShort();
			this.title2 = in.readUTF();
			this.subtitle = in.readUTF();
			this.groupId = in.readInt();
			this.groupName = in.readUTF();
			this.iconType = in.readByte();
			this.rank = in.readByte();
			// Old buffs are dropped before the new list is read, so buffs never accumulate across
			// loads.
			if (this.buffCache != null) {
				this.buffCache.clear();
			}

			this.buffSlots = null;
			byte buffCount;
			if ((buffCount = in.readByte()) > 0) {
				// Each buff takes four reads; the duration int is multiplied by 1000, so a stored
				// 5 becomes 5000.
				for (int i = 0; i < buffCount; ++i) {
					SkillEffect buff;
					(buff = new SkillEffect(in.readByte())).duration = in.readInt() * 1000;
					buff.value = in.readShort();
					buff.maxUses = in.readShort();
					this.addBuffSlot(buff);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			DrawUtil.closeQuietly(byteStream);
			DrawUtil.closeQuietly((InputStream) in);
		}
	}

	public final String getInfoText() {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(this.label);
		buffer.append("\n\u7b49\u7ea7 : " + this.level);
		buffer.append("\n\u95e8\u6d3e : " + GameState.sectName((int) this.subKind));
		// A map name equal to the text "null" is treated the same as a missing one.
		if (this.mapName != null && !this.mapName.equals("null")) {
			buffer.append("\n\u5730\u56fe : " + this.mapName);
		} else {
			buffer.append("\n\u672a\u8fdb\u5165\u6e38\u620f\uff01");
		}

		return buffer.toString();
	}

	public final boolean isMoveQueueEmpty() {
		return this.pendingActions.isEmpty();
	}

	public final void refreshState() {
		ItemSlot.refreshStats(this);
	}

	/**
	 * The player's own code is rejected, so the player never lists itself; otherwise the result is
	 * whatever PlayerUnit.addUnique reports for the lazily created vector.
	 */
	public final boolean addCompanion(PlayerUnit unit) {
		if (unit.code == this.code) {
			return false;
		} else {
			if (this.teamMembers == null) {
				this.teamMembers = new Vector();
			}

			return PlayerUnit.addUnique(this.teamMembers, unit);
		}
	}

	/**
	 * Removes only the first member with the given code, then stops.
	 */
	public final void removeCompanion(int unitId) {
		if (this.teamMembers != null) {
			for (int i = 0; i < this.teamMembers.size(); ++i) {
				PlayerUnit unit;
				if ((unit = (PlayerUnit) this.teamMembers.elementAt(i)).code == unitId) {
					this.teamMembers.removeElementAt(i);
					return;
				}
			}

		}
	}

	public final PlayerUnit findCompanion(int unitId) {
		if (this.teamMembers == null) {
			return null;
		} else {
			for (int i = 0; i < this.teamMembers.size(); ++i) {
				PlayerUnit unit;
				if ((unit = (PlayerUnit) this.teamMembers.elementAt(i)).code == unitId) {
					return unit;
				}
			}

			return null;
		}
	}

	public final int getCompanionCount() {
		return this.teamMembers == null ? 0 : this.teamMembers.size();
	}

	/**
	 * Dropping the vector as well as its elements lets getCompanionCount return 0 and addCompanion
	 * start a fresh vector.
	 */
	public final void clearCompanions() {
		if (this.teamMembers != null) {
			this.teamMembers.removeAllElements();
			this.teamMembers = null;
		}
	}

	/**
	 * Returns false when dead, in a shop slot or waiting on a sparring answer, and also when the
	 * player is queued in an extended group without being current.
	 */
	public final boolean isIdle() {
		if (!this.isDead() && !this.isShopSlot() && !this.isSparring()) {
			if (this.isExtended() && this.isQueued() && !this.isCurrent()) {
				return false;
			} else {
				// Idle also requires that no screen is open.
				return MainCanvas.instance.isTriggerFrame() > 0 ? false : true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Clears indexes 0 to 91, which covers the equipped, bag and pet slots but leaves storage
	 * intact.
	 */
	public final void clearBackpack() {
		if (this.slots != null) {
			for (int i = 0; i < 92; ++i) {
				this.slots[i] = null;
			}

		}
	}

	/**
	 * Clears only the storage range 92 to 187.
	 */
	public final void clearStorage() {
		if (this.slots != null) {
			for (int i = 92; i < 188; ++i) {
				this.slots[i] = null;
			}

		}
	}

	/**
	 * Returns null for any index outside the twenty equipped slots, even when that index holds an
	 * item.
	 */
	public final ItemSlot getEquipAt(short slot) {
		return slot >= 0 && slot < 20 ? this.getItem(slot) : null;
	}

	/**
	 * Out-of-range indexes, including negative ones, return null instead of throwing.
	 */
	public final ItemSlot getItem(short slot) {
		return this.slots != null && slot >= 0 && slot < this.slots.length
				? this.slots[slot]
				: null;
	}

	/**
	 * Returns the slot only when its item kind equals type; getEquipment asks for kind 1 and
	 * getMinion for kind 4.
	 */
	private ItemSlot getItemOfType(short slot, byte type) {
		if (this.slots != null && slot >= 0 && slot < this.slots.length
				&& this.slots[slot] != null) {
			ItemSlot itemSlot;
			return (itemSlot = this.slots[slot]) != null && itemSlot.item.kind == type
					? itemSlot
					: null;
		} else {
			return null;
		}
	}

	public final Equipment getEquipment(short slot) {
		ItemSlot itemSlot;
		return (itemSlot = this.getItemOfType(slot, (byte) 1)) == null
				? null
				: (Equipment) itemSlot.item;
	}

	public final Pet2 getMinion(short slot) {
		ItemSlot itemSlot;
		if ((itemSlot = this.getItemOfType(slot, (byte) 4)) == null) {
			return null;
		} else {
			Item2 bundle;
			// A kind 4 item is cast to Item2 and its pet is returned, which may itself be null.
			return (bundle = (Item2) itemSlot.item).pet;
		}
	}

	public final Pet2 findMinion(int petId) {
		// Scans the pet slots from 84 up to 84 plus GameState.petSlotCount; each filled slot there
		// must hold an Item2 or the cast throws.
		for (short slot = 84; slot < 84 + GameState.petSlotCount; ++slot) {
			Pet2 pet;
			if (this.slots[slot] != null && (pet = ((Item2) this.slots[slot].item).pet) != null
					&& pet.code == petId) {
				return pet;
			}
		}

		return null;
	}

	public final Item3 getItemData(short slot) {
		ItemSlot itemSlot;
		return (itemSlot = this.getItem(slot)) != null ? itemSlot.item : null;
	}

	/**
	 * Searches bag slots 20 to 83 in order and returns -1 when the bag is full.
	 */
	public final short firstEmptySlot() {
		for (int i = 20; i < 84 && i < this.slots.length; ++i) {
			if (this.slots[i] == null) {
				return (short) i;
			}
		}

		return -1;
	}

	public final int countEmptySlots() {
		int count = 0;

		for (int i = 20; i < 84; ++i) {
			if (this.slots[i] == null) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Returns the first bag stack whose item code matches; equipped, pet and storage slots are not
	 * searched.
	 */
	public final ItemSlot findItemByCode(int itemId) {
		for (int i = 20; i < 84; ++i) {
			ItemSlot itemSlot;
			if ((itemSlot = this.slots[i]) != null && itemSlot.item.code == itemId) {
				return itemSlot;
			}
		}

		return null;
	}

	/**
	 * The model id comes from bonusV or bonusU according to the session player's useAltSlot;
	 * paired equipment writes the pair fields, anything else writes the field of its subCategory.
	 */
	public final void applyEquipmentLook(Equipment equipment) {
		byte[] data = this.dnaData;
		if (equipment != null) {
			short modelId = GameState.session.player.useAltSlot() ? equipment.bonusV : equipment.bonusU;
			if (equipment.isConsumable()) {
				writeEffectPair(data, equipment.weaponType, modelId, equipment.bonusW);
			} else {
				writeEffect(data, equipment.subCategory, modelId, equipment.bonusW);
			}
		}

		this.dnaData = data;
	}

	/**
	 * Each case nests two DrawUtil.writeBits calls: the inner one writes modelId, the outer one
	 * writes color into the array the inner call returns. Part types 6, 7, 13, 14 and any unlisted
	 * value fall to default and write nothing.
	 */
	public static void writeEffect(byte[] data, int partType, int modelId, int color) {
		switch (partType) {
			case 1 :
				DrawUtil.writeBits(DrawUtil.writeBits(data, 66, 4, modelId), 64, 2,
						color);
				return;
			case 2 :
				DrawUtil.writeBits(DrawUtil.writeBits(data, 73, 3, modelId), 70, 3,
						color);
				return;
			case 3 :
				DrawUtil.writeBits(DrawUtil.writeBits(data, 7, 6, modelId), 5, 2, color);
				return;
			case 4 :
				DrawUtil.writeBits(DrawUtil.writeBits(data, 13, 4, modelId), 13, 0,
						color);
				return;
			case 5 :
				DrawUtil.writeBits(DrawUtil.writeBits(data, 19, 6, modelId), 17, 2,
						color);
				return;
			case 8 :
				DrawUtil.writeBits(DrawUtil.writeBits(data, 38, 4, modelId), 36, 2,
						color);
				return;
			case 9 :
				DrawUtil.writeBits(DrawUtil.writeBits(data, 44, 4, modelId), 42, 2,
						color);
				return;
			case 10 :
				DrawUtil.writeBits(DrawUtil.writeBits(data, 48, 5, modelId), 48, 0,
						color);
				return;
			case 11 :
				DrawUtil.writeBits(DrawUtil.writeBits(data, 55, 3, modelId), 53, 2,
						color);
				return;
			case 12 :
				DrawUtil.writeBits(DrawUtil.writeBits(data, 60, 4, modelId), 58, 2,
						color);
				return;
			case 15 :
				DrawUtil.writeBits(DrawUtil.writeBits(data, 78, 5, modelId), 76, 2,
						color);
				break;
			default :
				break;
		}
	}

	/**
	 * Three nested writes store pairType first, then modelId, then color, into the same array.
	 */
	public static void writeEffectPair(byte[] data, int pairType, int modelId, int color) {
		DrawUtil.writeBits(
				DrawUtil.writeBits(DrawUtil.writeBits(data, 32, 4, pairType), 27, 5, modelId),
				25, 2, color
		);
	}

	/**
	 * level holds a stack's count, so this totals all bag stacks of one code; stacks of 3 and 4
	 * give 7.
	 */
	public final int countItemsOf(int itemId) {
		int total = 0;

		for (int i = 20; i < 84; ++i) {
			if (this.slots[i] != null && this.slots[i].item.code == itemId) {
				total += this.slots[i].level;
			}
		}

		return total;
	}

	/**
	 * Totals the counts of bag materials whose colorIndex is 8.
	 */
	public final int countCraftingStacks() {
		int total = 0;

		for (int i = 20; i < 84; ++i) {
			if (this.slots[i] != null && this.slots[i].item.isMaterial()
					&& this.slots[i].item.colorIndex == 8) {
				total += this.slots[i].level;
			}
		}

		return total;
	}

	public final QuestInfo findQuest(short questId) {
		if (this.quests == null) {
			return null;
		} else {
			for (int i = 0; i < this.quests.length; ++i) {
				QuestInfo quest;
				if ((quest = this.quests[i]) != null && quest.id == questId) {
					return quest;
				}
			}

			return null;
		}
	}

	/**
	 * Matches by object identity, not by code, so an equal but separate item instance is not
	 * found.
	 */
	public final short indexOfItem(Item3 item) {
		if (item == null) {
			return -1;
		} else {
			for (short slot = 20; slot < 84; ++slot) {
				ItemSlot itemSlot;
				if ((itemSlot = this.slots[slot]) != null && itemSlot.item == item) {
					return slot;
				}
			}

			return -1;
		}
	}

	/**
	 * Returns the pet's slot index or -1; setMinion stores this result in petSlot.
	 */
	public final short getMinionIndex(int petId) {
		for (short slot = 84; slot < 84 + GameState.petSlotCount; ++slot) {
			MovableActor pet;
			if (this.slots[slot] != null
					&& (pet = ((Item2) this.slots[slot].item).pet) != null
					&& pet.code == petId) {
				return slot;
			}
		}

		return -1;
	}

	/**
	 * Looks only at the twenty equipped slots, not the bag.
	 */
	public final boolean hasItemCode(int itemId) {
		for (int i = 0; i < 20; ++i) {
			ItemSlot itemSlot;
			if ((itemSlot = this.slots[i]) != null && itemSlot.item != null
					&& itemSlot.item.code == itemId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Each list add skips a unit whose code is already present, so repeated calls do not duplicate
	 * entries.
	 */
	public final void addToEnemyList(PlayerUnit unit) {
		if (unit == null || this.enemyList == null) {
			return;
		}

		if (this.enemyList.findById(unit.code) == null) {
			this.enemyList.addItem(unit);
		}

	}

	public final void addToPetList(PlayerUnit unit) {
		if (unit == null || this.petList == null) {
			return;
		}

		if (this.petList.findById(unit.code) == null) {
			this.petList.addItem(unit);
		}

	}

	public final void addToFriendList(PlayerUnit unit) {
		if (unit == null || this.friendList == null) {
			return;
		}

		if (this.friendList.findById(unit.code) == null) {
			this.friendList.addItem(unit);
		}

	}

	public final PlayerUnit findFriend(int unitId) {
		return this.friendList == null ? null : this.friendList.findById(unitId);
	}

	public final PlayerUnit findEnemy(int unitId) {
		return this.enemyList == null ? null : this.enemyList.findById(unitId);
	}

	/**
	 * The byte is boxed, so the lookup depends on Byte equality inside the buffs collection.
	 */
	public final boolean hasBuff(byte buffType) {
		Byte key = new Byte(buffType);
		return this.buffs.contains(key);
	}

	/**
	 * An item matches when it is kind 3 with a code from 9001 to 9004, or has a code from 9102 to
	 * 9104, and its colorIndex also equals subType; the first matching bag slot is returned, or
	 * -1.
	 */
	public final short findItemByType(byte subType) {
		for (short slot = 20; slot < 84; ++slot) {
			ItemSlot itemSlot;
			Item3 item;
			if ((itemSlot = this.slots[slot]) != null && itemSlot.item != null
					&& ((item = itemSlot.item).kind == 3
							&& item.code >= 9001 && item.code <= 9004
							|| item.code >= 9102 && item.code <= 9104)
					&& itemSlot.item.colorIndex == subType) {
				return slot;
			}
		}

		return -1;
	}

	/**
	 * Totals the counts of bag stacks whose item reports isLocked.
	 */
	public final int sumEquipCount() {
		int total = 0;

		for (short slot = 20; slot < 84; ++slot) {
			ItemSlot itemSlot;
			if ((itemSlot = this.slots[slot]) != null && itemSlot.item != null
					&& itemSlot.item.isLocked()) {
				total += itemSlot.level;
			}
		}

		return total;
	}

	/**
	 * Totals the counts of bag stacks of kind 9 whose Item2 itemKind is 6.
	 */
	public final int sumSpecialCards() {
		int total = 0;

		for (short slot = 20; slot < 84; ++slot) {
			ItemSlot itemSlot;
			Item3 item;
			if ((itemSlot = this.slots[slot]) != null && itemSlot.item != null
					&& (item = itemSlot.item).kind == 9
					&& ((Item2) item).itemKind == 6) {
				total += itemSlot.level;
			}
		}

		return total;
	}

	// flying charms (kind 9, itemKind 0) in the bag
	public final int getFlyCount() {
		// Sums the counts of bag stacks whose item reports isCoin.
		int total = 0;

		for (short slot = 20; slot < 84; ++slot) {
			ItemSlot itemSlot;
			if ((itemSlot = this.slots[slot]) != null && itemSlot.item != null
					&& itemSlot.item.isCoin()) {
				total += itemSlot.level;
			}
		}

		return total;
	}

	// the world map flags the maps where one of the player's quests belongs
	public final boolean isMapUnlocked(short mapId) {
		for (int i = 0; i < this.quests.length; ++i) {
			if (this.quests[i] != null && this.quests[i].mapId == mapId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Bag indexes run from 20 through 83.
	 */
	public static boolean isBagSlot(short slot) {
		return slot >= 20 && slot < 84;
	}

	/**
	 * Storage indexes run from 92 through 187, the end of the slot array.
	 */
	public static boolean isStorageSlot(short slot) {
		return slot >= 92 && slot < 188;
	}

	public final Pet copy() {
		// The parent copy is made first, then copyTo fills the inherited fields; fields not
		// assigned below, such as quests, teamMembers and pendingActions, keep whatever those
		// calls gave them.
		Player copy = (Player) super.copy();
		super.copyTo(copy);
		// Only the array is new: each element refers to the same ItemSlot, so changing a stack
		// count through the copy changes it in this player too.
		copy.slots = new ItemSlot[this.slots.length];

		for (int i = 0; i < this.slots.length; ++i) {
			copy.slots[i] = this.slots[i];
		}

		copy.targetId = this.targetId;
		copy.nickname = this.nickname;
		copy.lastSaveTime = this.lastSaveTime;
		copy.saved = this.saved;
		copy.vitalityBase = this.vitalityBase;
		copy.strengthBase = this.strengthBase;
		copy.intellectBase = this.intellectBase;
		copy.agilityBase = this.agilityBase;
		copy.currentVitality = this.currentVitality;
		copy.currentStrength = this.currentStrength;
		copy.currentIntellect = this.currentIntellect;
		copy.currentAgility = this.currentAgility;
		copy.exp = this.exp;
		copy.expLimit = this.expLimit;
		copy.attributePoints = this.attributePoints;
		copy.talentPoints = this.talentPoints;
		copy.potential = this.potential;
		copy.attributePoints = this.attributePoints;
		copy.talentPoints = this.talentPoints;
		copy.title2 = this.title2;
		// The setters are used instead of plain assignment so the copy gets its own coin labels.
		copy.setCoinGold(this.coinGold);
		copy.setCoinSilver(this.coinSilver);
		copy.setCoinCopper(this.coinCopper);
		copy.shopLevel = this.shopLevel;
		copy.mapName = this.mapName;
		copy.saveData = this.saveData;
		copy.tutorialDone = this.tutorialDone;
		copy.active = this.active;
		copy.headModel = this.headModel;
		copy.headColor = this.headColor;
		copy.kind = this.kind;
		copy.subKind = this.subKind;
		copy.zone = this.zone;
		copy.subZone = this.subZone;
		copy.statusCode = this.statusCode;
		copy.level = this.level;
		copy.groupId = this.groupId;
		copy.rank = this.rank;
		copy.iconType = this.iconType;
		copy.groupName = this.groupName;
		copy.subtitle = this.subtitle;
		copy.fame = this.fame;
		copy.honor = this.honor;
		copy.prestige = this.prestige;
		// dnaData gets an element-by-element copy so later appearance writes on one player do not
		// reach the other; a null or empty array is left as the parent copy set it.
		if (this.dnaData != null && this.dnaData.length > 0) {
			copy.dnaData = new byte[this.dnaData.length];

			for (int i = 0; i < this.dnaData.length; ++i) {
				copy.dnaData[i] = this.dnaData[i];
			}
		}

		copy.petSlot = this.petSlot;
		// The model is copied too, so the two players can change parts independently.
		copy.setModel(this.getModel().copy());
		copy.hintTexts = this.hintTexts;
		return copy;
	}

	/**
	 * Collects bag slots with kind 2 items whose tier is at most the session player's level and
	 * whose usageFlags has bit 2 set; returns null, not an empty array, when none match.
	 */
	public final Short[] getUsableSkillSlots() {
		Vector slots = new Vector();

		for (short slot = 20; slot < 84; ++slot) {
			Consumable usable;
			if (this.slots[slot] != null && this.slots[slot].item != null
					&& this.slots[slot].item.kind == 2
					&& (usable = (Consumable) this.slots[slot].item).tier <= GameState.session.player.level
					&& (usable.usageFlags & 2) != 0) {
				slots.addElement(new Short(slot));
			}
		}

		int size;
		if ((size = slots.size()) <= 0) {
			return null;
		} else {
			Short[] result = new Short[size];

			for (int i = 0; i < size; ++i) {
				result[i] = (Short) slots.elementAt(i);
			}

			return result;
		}
	}

	/**
	 * Scans the fixed range 84 to 91 rather than one based on petSlotCount, and returns names in
	 * slot order.
	 */
	public final Vector getMinionNames() {
		Vector names = new Vector();

		for (short slot = 84; slot < 92; ++slot) {
			MovableActor pet;
			if (this.slots[slot] != null && this.slots[slot].item != null
					&& this.slots[slot].item instanceof Item2
					&& (pet = ((Item2) this.slots[slot].item).pet) != null) {
				names.addElement(pet.label);
			}
		}

		return names;
	}

	/**
	 * Returns the slot indexes of pets in the pet range, or null when there are none.
	 */
	public final Short[] getMinionSlots() {
		Vector slots = new Vector();
		int end = 84 + GameState.petSlotCount;

		for (short slot = 84; slot < end; ++slot) {
			Pet pet;
			if (this.slots[slot] != null && this.slots[slot].item != null
					&& this.slots[slot].item instanceof Item2
					&& (pet = ((Item2) this.slots[slot].item).pet) != null) {
				slots.addElement(new Short(slot));
			}
		}

		int size;
		if ((size = slots.size()) <= 0) {
			return null;
		} else {
			Short[] result = new Short[size];

			for (int i = 0; i < size; ++i) {
				result[i] = (Short) slots.elementAt(i);
			}

			return result;
		}
	}

	/**
	 * A pet qualifies when it is not the active petSlot, not dead, not in a team, and its
	 * carryLevel does not exceed the player's level; for example a carryLevel 30 pet is skipped at
	 * level 29.
	 */
	public final Short[] getSwappableMinions() {
		Vector slots = new Vector();
		int end = 84 + GameState.petSlotCount;

		for (short slot = 84; slot < end; ++slot) {
			Pet2 pet;
			if (this.slots[slot] != null && this.slots[slot].item != null
					&& slot != this.petSlot
					&& (pet = ((Item2) this.slots[slot].item).pet) != null && !pet.isDead()
					&& !pet.isInTeam() && pet.carryLevel <= this.level) {
				slots.addElement(new Short(slot));
			}
		}

		int size;
		if ((size = slots.size()) <= 0) {
			return null;
		} else {
			Short[] result = new Short[size];

			for (int i = 0; i < size; ++i) {
				result[i] = (Short) slots.elementAt(i);
			}

			return result;
		}
	}

	/**
	 * Does nothing unless the unit whose code equals this.zone is found; then only members whose
	 * live unit is queued get the given position and direction.
	 */
	public final void syncFollowers(int x, int y, int direction) {
		if (this.teamMembers != null && this.teamMembers.size() != 0) {
			PlayerUnit leader;
			if ((leader = GameState.findUnitById(this.zone)) == null) {
				return;
			}

			for (int i = 0; i < this.teamMembers.size(); ++i) {
				MovableActor member;
				PlayerUnit unit;
				// The position is written to the stored member object, while the queued check uses
				// the unit returned by the lookup.
				if ((unit = GameState.findUnitById((member = (PlayerUnit) this.teamMembers
						.elementAt(i)).code)) != null && unit.isQueued()) {
					member.x = x;
					member.y = y;
					member.direction = direction;
				}
			}

		}
	}

	/**
	 * weaponId is a bit mask: 0 allows any equipment, bit 2048 requires an item in equipment slot
	 * 10, bit 1 covers an empty slot 2, and otherwise bit weaponType of the item in slot 2 must be
	 * set. For weaponType 3 the mask is 8, so weaponId 9 passes and weaponId 5 fails.
	 */
	public final boolean canLearn(Skill skill) {
		if (skill.weaponId == 0) {
			return true;
		} else {
			Equipment weapon;
			if ((skill.weaponId & 2048) != 0) {
				if ((weapon = this.getEquipment((short) 10)) != null) {
					return true;
				} else {
					return false;
				}
			} else if ((weapon = this.getEquipment((short) 2)) == null) {
				if ((skill.weaponId & 1) != 0) {
					return true;
				} else {
					return false;
				}
			} else if ((skill.weaponId & 1 << weapon.weaponType) != 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * The result mirrors the equipped slots by index, holding kind 1 items and null elsewhere.
	 */
	public final Item3[] getSpecialItems() {
		Item3[] result = new Item3[20];

		for (int i = 0; i < result.length; ++i) {
			ItemSlot itemSlot;
			if ((itemSlot = this.slots[i]) != null && itemSlot.item != null
					&& itemSlot.item.kind == 1) {
				result[i] = itemSlot.item;
			}
		}

		return result;
	}

	/**
	 * checkEquipRequirements shows its own message on failure; ordinary pieces go through
	 * swapItems into the slot named by their category, while paired or special equipment goes
	 * through MainCanvas.useItem.
	 */
	public final void tryEquip(short slot, Refreshable listener) {
		ItemSlot itemSlot;
		if ((itemSlot = this.getItem(slot)) != null && itemSlot.item != null
				&& itemSlot.item.isEquip()) {
			Equipment equipment = (Equipment) itemSlot.item;
			if (!this.checkEquipRequirements(equipment, true)) {
				return;
			}

			if (!equipment.isConsumable() && !equipment.isSpecialEquip()) {
				this.swapItems((short) equipment.category, slot, listener);
			} else {
				MainCanvas.instance.useItem(slot, (UiComponent) listener);
			}

			MainCanvas.instance.getMaxWidth();
		}
	}

	/**
	 * Works only when the source slot holds equipment; the target may be empty.
	 */
	public final void swapItems(short targetSlot, short sourceSlot, Refreshable listener) {
		ItemSlot source;
		if ((source = this.getItem(sourceSlot)) != null && source.item != null
				&& source.item.isEquip()) {
			Equipment equipment = (Equipment) source.item;
			ItemSlot target = this.getItem(targetSlot);
			// A bindType 1 piece gets flag value 4 set as soon as it is moved.
			if (equipment.bindType == 1) {
				equipment.flags |= 4;
			}

			// buildPreviewModel writes the new look into dnaData, and rebuildModel then replaces
			// the model with one built from that updated array.
			if (equipment.changesLook()) {
				this.setModel(this.buildPreviewModel(equipment));
				ItemSlot.refreshStats(this);
				this.rebuildModel();
				this.play(-1);
				this.clearActive();
			}

			// The mode is taken before the swap below: 3 when the target is empty, 1 when it is
			// occupied.
			byte mode = (byte) (this.getItem(targetSlot) == null ? 3 : 1);
			Packet packet = Packet.encodeShortPairByte(targetSlot, sourceSlot, mode);
			// The packet is pushed before the local arrays change.
			MainCanvas.instance.pushScreen(false, packet);

			// The target's previous occupant, possibly null, moves into the source slot.
			this.slots[targetSlot] = source;
			this.slots[sourceSlot] = target;
			// For paired equipment the weapon skill is looked up by weaponType;
			// session.weaponSkills needs an entry for that type, since skillId is read from the
			// result straight away.
			if (equipment.isConsumable()) {
				this.weaponSkill = (Skill) GameState.session.weaponSkills
						.get(new Integer(equipment.weaponType));
				this.fillTeamSlot((int) this.weaponSkill.skillId);
				GameState.saveSettings();
			}

			if (listener != null) {
				listener.refresh();
			}

			// Stats are refreshed last, after the slots hold their new contents.
			ItemSlot.refreshStats(this);
		}
	}

	/**
	 * Checks level, strength, intellect, agility and vitality in that order, and only the first
	 * unmet requirement is reported.
	 */
	public final boolean checkEquipRequirements(Equipment equipment, boolean showMessage) {
		if (this.level < equipment.tier) {
			MainCanvas.instance.showMessage("\u7b49\u7ea7\u8fbe\u5230" + equipment.tier
					+ "\u624d\u80fd\u88c5\u5907\u8be5\u7269\u54c1, \u4f60\u73b0\u5728\u7684\u7b49\u7ea7\u662f"
					+ this.level);
			return false;
		} else if (this.currentStrength < equipment.strength) {
			MainCanvas.instance.showMessage("\u529b\u91cf\u8fbe\u5230" + equipment.strength
					+ "\u624d\u80fd\u88c5\u5907\u8be5\u7269\u54c1, \u4f60\u73b0\u5728\u7684\u529b\u91cf\u662f"
					+ this.currentStrength);
			return false;
		} else if (this.currentIntellect < equipment.intellect) {
			MainCanvas.instance.showMessage("\u667a\u529b\u8fbe\u5230" + equipment.intellect
					+ "\u624d\u80fd\u88c5\u5907\u8be5\u7269\u54c1, \u4f60\u73b0\u5728\u7684\u667a\u529b\u662f"
					+ this.currentIntellect);
			return false;
		} else if (this.currentAgility < equipment.agility) {
			MainCanvas.instance.showMessage("\u654f\u6377\u8fbe\u5230" + equipment.agility
					+ "\u624d\u80fd\u88c5\u5907\u8be5\u7269\u54c1, \u4f60\u73b0\u5728\u7684\u654f\u6377\u662f"
					+ this.currentAgility);
			return false;
		} else if (this.currentVitality < equipment.physique) {
			MainCanvas.instance.showMessage("\u4f53\u8d28\u8fbe\u5230" + equipment.physique
					+ "\u624d\u80fd\u88c5\u5907\u8be5\u7269\u54c1, \u4f60\u73b0\u5728\u7684\u4f53\u8d28\u662f"
					+ this.currentVitality);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * If the pet is not in a pet slot, petSlot becomes -1 and hasPet then returns false even
	 * though partner is set.
	 */
	public final boolean setMinion(Pet2 pet) {
		if (pet == null) {
			return false;
		} else {
			this.petSlot = this.getMinionIndex(pet.code);
			this.unlinkPartner();
			this.partner = pet;
			return true;
		}
	}

	/**
	 * Relinks the partner only when petSlot lies in the pet range and that slot's item reports
	 * isLabel; otherwise the current partner stays.
	 */
	public final void syncMinion() {
		short slot;
		if ((slot = this.petSlot) >= 84 && slot < 84 + GameState.petSlotCount) {
			ItemSlot itemSlot;
			if ((itemSlot = this.getItem(this.petSlot)) != null
					&& itemSlot.item != null && itemSlot.item.isLabel()) {
				Item2 bundle = (Item2) itemSlot.item;
				this.unlinkPartner();
				this.partner = bundle.pet;
			}
		}
	}

	public final void onIdle() {
		// The parent idle handling runs first, then the active flag is cleared.
		super.onIdle();
		this.active = false;
	}

	/**
	 * Returns null for a missing slot or item, and an empty buffer when no quest has a goal for
	 * the item code.
	 */
	public final String describeQuestProgress(ItemSlot itemSlot) {
		if (itemSlot != null && itemSlot.item != null) {
			StringBuffer buffer = new StringBuffer();

			for (int i = 0; i < this.quests.length; ++i) {
				QuestInfo quest;
				int required;
				// findGoalIntByType returns the required count or a negative value when the quest
				// does not track this item.
				if ((quest = GameState.session.player.quests[i]) != null
						&& (required = quest.findGoalIntByType(itemSlot.item.code)) >= 0) {
					if (quest.isComplete()) {
						GameState.addSystemText("#00ff00\u3010\u7cfb\u7edf\u3011#" + quest.name
								+ "\u5df2\u5b8c\u6210\uff01");
						buffer.append("\n#ff0000" + quest.name + "#\u5df2\u5b8c\u6210");
					} else {
						// The owned count is taken from the bag at call time, so callers run this
						// after changing the bag; with 3 in the bag and 5 required the text ends
						// in 3/5.
						int owned = GameState.session.player.countItemsOf(itemSlot.item.code);
						GameState.addSystemText("#00ff00\u3010\u7cfb\u7edf\u3011#" + quest.name
								+ "\u5df2\u83b7\u5f97#ffff00" + itemSlot.item.name
								+ "#" + owned + "/" + required);
						buffer.append("\n#ff0000" + quest.name
								+ "#\u5df2\u83b7\u5f97#ffff00"
								+ itemSlot.item.name + "#" + owned + "/" + required);
					}
				}
			}

			return buffer.toString();
		} else {
			return null;
		}
	}

	/**
	 * Counts filled slots from 84 up to 84 plus petSlotCount; the two methods below scan the same
	 * range.
	 */
	public final int countMinions() {
		int count = 0;
		int end = 84 + GameState.petSlotCount;

		for (int i = 84; i < end; ++i) {
			if (this.slots[i] != null) {
				++count;
			}
		}

		return count;
	}

	public final boolean hasMinion() {
		int end = 84 + GameState.petSlotCount;

		for (int i = 84; i < end; ++i) {
			if (this.slots[i] != null) {
				return true;
			}
		}

		return false;
	}

	public final boolean hasFreeMinionSlot() {
		int end = 84 + GameState.petSlotCount;

		for (int i = 84; i < end; ++i) {
			if (this.slots[i] == null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only kind 11 items count as recipes; null ingredient entries are skipped and an empty
	 * ingredient list returns true.
	 */
	public final boolean hasAllIngredients(Item3 recipe) {
		if (recipe != null && recipe.kind == 11) {
			Vector ingredients = ((Item2) recipe).ingredients;

			for (int i = 0; i < ingredients.size(); ++i) {
				ItemSlot needed;
				if ((needed = (ItemSlot) ingredients.elementAt(i)) != null) {
					boolean found = false;

					for (short slot = 20; slot < 84; ++slot) {
						ItemSlot owned;
						// Needs at least the required count in a single stack; counts spread over
						// several stacks do not count.
						if ((owned = this.slots[slot]) != null
								&& owned.item.code == needed.item.code
								&& owned.level >= needed.level) {
							found = true;
							break;
						}
					}

					if (!found) {
						return false;
					}
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rewrites this.dnaData and may change the current model in place, so even a preview alters
	 * the player's stored appearance.
	 */
	private SpriteSet buildPreviewModel(Equipment equipment) {
		SpriteSet result = this.getModel();
		// Equipment that does not change the look returns the current model untouched.
		if (!equipment.changesLook()) {
			return result;
		}

		short modelId = this.useAltSlot() ? equipment.bonusV : equipment.bonusU;
		byte color = equipment.bonusW;
		if (equipment.isCharm()) {
			writeEffect(this.dnaData, 15, modelId, color);
			result = SpriteSet.createFromBytes(this.dnaData);
		} else if (equipment.isConsumable()) {
			// The old pair type, colour and model are read before applyEquipmentLook overwrites
			// them, so they can be compared with the new piece.
			byte oldPairType = (byte) SpriteSet.getPairType(this.dnaData);
			int oldColor = SpriteSet.getFieldFlags(this.dnaData, (byte) 6);
			int oldModel = SpriteSet.getFieldValue(this.dnaData, (byte) 6);
			this.applyEquipmentLook(equipment);
			// With slot 3 filled only the paired part is updated; a different pair type forces a
			// full rebuild from dnaData; the same type with a new model or colour just recolours
			// that part.
			if (this.slots[3] != null) {
				result.setPairedPart(modelId, equipment.bonusW, equipment.weaponType);
			} else if (equipment.weaponType != oldPairType) {
				result = SpriteSet.createFromBytes(this.dnaData);
			} else if (modelId != oldModel || equipment.bonusW != oldColor) {
				result.setPartColored((int) modelId, (int) equipment.bonusW, (int) equipment.subCategory);
			}
		} else {
			// Pieces that are neither charms nor paired first restore the default of whatever is
			// worn in the same category, then apply the new look.
			Equipment worn;
			if ((worn = this.getEquipment((short) equipment.category)) != null) {
				// Restore the default look of the part that is being replaced.
				SpriteSet current = this.getModel();
				byte partType;
				switch (partType = worn.subCategory) {
					case 1 : {
						byte part = Job.defaultUpperPart(this.subKind);
						current.setPart((int) part, (int) partType);
						writeEffect(this.dnaData, partType, part, 0);
						break;
					}
					case 2 : {
						byte part = Job.defaultLowerPart(this.subKind);
						current.setPart((int) part, (int) partType);
						writeEffect(this.dnaData, partType, part, 0);
						break;
					}
					case 3 :
						// The head falls back to the stored headModel and headColor, unlike the
						// other parts, which are written with colour 0.
						current.setPart(this.headModel, (int) partType);
						writeEffect(this.dnaData, partType, this.headModel, this.headColor);
						break;
					case 5 : {
						int part = CreateRoleScreen.getModelId(this.subKind, this.kind);
						current.setPart(part, (int) partType);
						writeEffect(this.dnaData, partType, part, 0);
						break;
					}
					case 6 :
						current.setPairedPart(1, 0, 10);
						writeEffectPair(this.dnaData, 10, 1, 0);
						break;
					case 11 :
						current.setPart(1, (int) partType);
						writeEffect(this.dnaData, partType, 1, 0);
						break;
					default :
						// Any other part is removed from the model and written to dnaData as model
						// 0.
						current.setPart(-1, (int) partType);
						writeEffect(this.dnaData, partType, 0, 0);
						break;
				}
			}

			this.applyEquipmentLook(equipment);
			result.setPartColored((int) modelId, (int) color, (int) equipment.subCategory);
		}

		// Parts are resolved once, after every change above.
		result.resolveParts();
		return result;
	}

	/**
	 * Wraps the preview model in a Selector; building it writes into this player's dnaData as
	 * well.
	 */
	public final Selector createPreview(Equipment equipment) {
		SpriteSet model = this.buildPreviewModel(equipment);
		Selector preview;
		(preview = new Selector(model)).updateState(false);
		return preview;
	}

	public final void update() {
		// While actions are queued, only the head action runs and super.update is skipped for this
		// frame.
		if (this.hasQueued()) {
			Packet action;
			(action = (Packet) this.pendingActions.elementAt(0)).execute();
			if (action.isFinished()) {
				this.pendingActions.removeElementAt(0);
				// Resets button 3 to frame 0 each time an action finishes.
				TileMap.buttons[3].setFrame(0);
			}

			// Once the queue drains, the partner pet and the followers catch up with the player
			// (Packet aligns them the same way before queueing) and the player stops walking.
			if (this.pendingActions.isEmpty()) {
				GameState.session.player.syncPartner();
				this.setWalking(false);
				this.syncChildren();
			}
			return;
		}

		super.update();
	}

	public final boolean hasQueued() {
		return !this.pendingActions.isEmpty();
	}

	/**
	 * Checks in a fixed order: queued in a group, shop slot, dead, guiding, sparring; only the
	 * first that applies is reported.
	 */
	public final boolean canMove() {
		if (this.isExtended() && !this.isCurrent() && this.isQueued()) {
			// The message is added only while fewer than two system lines exist, so repeated move
			// attempts do not keep stacking copies.
			if (GameState.getSystemLines().size() < 2) {
				GameState.addSystemText("\u5728\u961f\u4f0d\u4e2d\uff0c\u4e0d\u80fd\u79fb\u52a8\u3002");
			}

			return false;
		} else if (this.isShopSlot()) {
			if (GameState.getSystemLines().size() < 2) {
				GameState.addSystemText("\u6446\u644a\u72b6\u6001\u4e0b\uff0c\u4e0d\u80fd\u79fb\u52a8\u3002");
			}

			return false;
		} else if (this.isDead()) {
			if (GameState.getSystemLines().size() < 2) {
				GameState.addSystemText("\u4eba\u7269\u5df2\u6b7b\u4ea1\uff0c\u4e0d\u80fd\u79fb\u52a8\u3002\u8bf7\u5148\u590d\u6d3b\u3002");
			}

			return false;
		} else if (this.isGuiding()) {
			if (GameState.getSystemLines().size() < 2) {
				GameState.addSystemText("\u6b63\u5728\u8fdb\u884c\u6559\u7a0b\u5f15\u5bfc\uff0c\u4e0d\u80fd\u79fb\u52a8\u3002");
			}

			return false;
		} else if (this.isSparring()) {
			if (GameState.getSystemLines().size() < 2) {
				GameState.addSystemText("\u7b49\u5f85\u5207\u78cb\u56de\u5e94\u4e2d\uff0c\u4e0d\u80fd\u79fb\u52a8\u3002");
			}

			return false;
		} else {
			return true;
		}
	}

	// held from the moment a battle is set up until its end (or the next map load), so the player
	// can't walk away
	public final void setHeld(boolean held) {
		// Only stores the flag; isInputBlocked reads it back.
		this.held = held;
	}

	// the map shortcut keys wait while the player is held
	public final boolean isInputBlocked() {
		return this.held;
	}

	// a sparring invitation waits for its answer while its wait dialog (type 196) is open
	public final boolean isSparring() {
		return MainCanvas.instance.setFrame(196) != null;
	}

	/**
	 * True once GameState.tileMap reports finished.
	 */
	public static boolean isSceneReady() {
		return GameState.tileMap.finished;
	}

	/**
	 * True while any of the five shown flags is set, which makes canMove refuse movement.
	 */
	public final boolean isGuiding() {
		return !this.attributeHintShown && !this.equipHintShown
				&& !this.newbieBagHintShown && !this.talentHintShown
				&& !this.mailHintShown ? false : true;
	}

	/**
	 * Opens at most one dialog per call, in the order attribute, equip, newbie bag, talent, mail;
	 * each call consumes one pending flag, so several pending hints need several calls.
	 */
	public final void showPendingHints() {
		if (this.pendingAttributeHint) {
			this.pendingAttributeHint = false;
			this.showAttributeHint();
		} else if (this.pendingEquipHint) {
			this.pendingEquipHint = false;
			this.showEquipHint();
		} else if (this.pendingNewbieHint) {
			this.pendingNewbieHint = false;
			this.showNewbieHint();
		} else if (this.pendingTalentHint) {
			this.pendingTalentHint = false;
			this.showTalentHint();
		} else if (this.pendingMail) {
			this.pendingMail = false;
			// Each hint dialog is type 193, placed two dialog heights plus 5 above the bottom bar,
			// with its x at a quarter of the spare width; for width 240 and dialog width 160 that
			// is 20.
			MainCanvas.instance.getMaxHeight();
			this.mailHintShown = true;
			ConfirmDialog box;
			(box = new ConfirmDialog(193,
					"\u4f60\u6536\u5230\u4e86\u4e00\u5c01\u7cfb\u7edf\u90ae\u4ef6\uff0c\u5feb\u6309\u4e0b\u5de6\u8f6f\u952e\u770b\u770b\u5427\u3002",
					(MainCanvas.screenWidth - ConfirmDialog.dialogWidth) / 4,
					MainCanvas.screenHeight - UiComponent.defaultHeight
							- 5 - (ConfirmDialog.dialogHeight << 1),
					UiComponent.defaultWidth,
					MainCanvas.screenHeight - UiComponent.defaultHeight - 5))
							.setListener(MainCanvas.instance);
			// The mail dialog marks mailHintShown before it opens, so isGuiding already reports
			// true.
			box.closeAndUnstack();
			box.modal = true;
		}
	}

	/**
	 * Only sets pending flags; showPendingHints opens the dialogs later.
	 */
	public final void checkHints() {
		if (!GameState.equipGuideDone) {
			boolean found = false;

			// The equip hint is pending while any of quests 3, 8, 14, 2002 or 2008 is held and not
			// complete.
			for (int i = 0; i < this.quests.length; ++i) {
				short questId;
				if (this.quests[i] != null
						&& ((questId = this.quests[i].id) == 3
								|| questId == 8 || questId == 14
								|| questId == 2002 || questId == 2008)
						&& !this.quests[i].isComplete()) {
					found = true;
					break;
				}
			}

			if (found) {
				this.pendingEquipHint = true;
			}
		}

		// The level tests are exact: the attribute hint needs level 2, the newbie bag level 5 and
		// the talent hint level 10, so a player past that level with points left gets no hint.
		if (!GameState.attributeGuideDone && this.level == 2 && this.attributePoints > 0) {
			this.pendingAttributeHint = true;
		}

		if (!GameState.newbieBagGuideDone && this.level == 5) {
			this.pendingNewbieHint = true;
		}

		if (!GameState.talentGuideDone && this.level == 10 && this.talentPoints > 0) {
			this.pendingTalentHint = true;
		}
	}

	/**
	 * Each show method marks its shown flag, which keeps isGuiding true and blocks movement.
	 */
	public final void showAttributeHint() {
		MainCanvas.instance.getMaxHeight();
		this.attributeHintShown = true;
		ConfirmDialog box;
		(box = new ConfirmDialog(193,
				"\u4f60\u83b7\u5f97\u4e86\u53ef\u652f\u914d\u7684\u5c5e\u6027\u70b9\uff0c\u5feb\u6309\u4e0b\u5de6\u8f6f\u952e\u770b\u770b\u5427\u3002",
				(MainCanvas.screenWidth - ConfirmDialog.dialogWidth) / 4,
				MainCanvas.screenHeight - UiComponent.defaultHeight - 5
						- (ConfirmDialog.dialogHeight << 1),
				UiComponent.defaultWidth,
				MainCanvas.screenHeight - UiComponent.defaultHeight - 5))
						.setListener(MainCanvas.instance);
		box.closeAndUnstack();
		box.modal = true;
	}

	public final void showTalentHint() {
		MainCanvas.instance.getMaxHeight();
		this.talentHintShown = true;
		ConfirmDialog box;
		(box = new ConfirmDialog(193,
				"\u4f60\u83b7\u5f97\u4e86\u53ef\u652f\u914d\u7684\u76f8\u6027\u70b9\uff0c\u5feb\u6309\u4e0b\u5de6\u8f6f\u952e\u770b\u770b\u5427\u3002",
				(MainCanvas.screenWidth - ConfirmDialog.dialogWidth) / 4,
				MainCanvas.screenHeight - UiComponent.defaultHeight - 5
						- (ConfirmDialog.dialogHeight << 1),
				UiComponent.defaultWidth,
				MainCanvas.screenHeight - UiComponent.defaultHeight - 5))
						.setListener(MainCanvas.instance);
		box.closeAndUnstack();
		box.modal = true;
	}

	public final void showEquipHint() {
		MainCanvas.instance.getMaxHeight();
		this.equipHintShown = true;
		ConfirmDialog box;
		(box = new ConfirmDialog(193,
				"\u4f60\u83b7\u5f97\u4e86\u65b0\u88c5\u5907\uff0c\u6309\u5de6\u8f6f\u952e\u8fdb\u53bb\u88c5\u5907\u770b\u770b\u5427\uff01",
				(MainCanvas.screenWidth - ConfirmDialog.dialogWidth) / 2,
				MainCanvas.screenHeight - UiComponent.defaultHeight - 5
						- (ConfirmDialog.dialogHeight << 1),
				UiComponent.defaultWidth,
				MainCanvas.screenHeight - UiComponent.defaultHeight - 5))
						.setListener(MainCanvas.instance);
		box.closeAndUnstack();
		box.modal = true;
	}

	public final void showNewbieHint() {
		MainCanvas.instance.getMaxHeight();
		this.newbieBagHintShown = true;
		ConfirmDialog box;
		(box = new ConfirmDialog(193,
				"\u4f60\u80fd\u4f7f\u7528\u65b0\u624b\u5305\u4e86\uff0c\u5feb\u53bb\u80cc\u5305\u770b\u770b\u5427\uff01",
				(MainCanvas.screenWidth - ConfirmDialog.dialogWidth) / 2,
				MainCanvas.screenHeight - UiComponent.defaultHeight - 5
						- (ConfirmDialog.dialogHeight << 1),
				UiComponent.defaultWidth,
				MainCanvas.screenHeight - UiComponent.defaultHeight - 5))
						.setListener(MainCanvas.instance);
		box.closeAndUnstack();
		box.modal = true;
	}

	/**
	 * Uses the same five quest ids as checkHints, but requires one of them to be complete.
	 */
	public final boolean hasCompletedGuideQuest() {
		for (int i = 0; i < this.quests.length; ++i) {
			short questId;
			if (this.quests[i] != null
					&& ((questId = this.quests[i].id) == 3
							|| questId == 8 || questId == 14
							|| questId == 2002 || questId == 2008)
					&& this.quests[i].isComplete()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only subKinds 1, 2, 4 and 5 have a text; any other subKind gets the initial value back.
	 */
	public final String getWeaponHint() {
		String hint = "";
		switch (this.subKind) {
			case 1 :
				hint = "\u628a#FBF805\u6b66\u5f53\u5251#\u548c#FBF805\u6b66\u5f53\u9053\u888d#\u88c5\u5907\u4e0a\u5427\u3002";
				break;
			case 2 :
				hint = "\u628a#FBF805\u516d\u9633\u00b7\u96c5#\u548c#FBF805\u900d\u9065\u957f\u888d#\u88c5\u5907\u4e0a\u5427\u3002";
				break;
			case 4 :
				hint = "\u628a#FBF805\u566c\u8840\u722a#\u548c#FBF805\u6697\u5668#\u88c5\u5907\u4e0a\u5427\u3002";
				break;
			case 5 :
				hint = "\u628a#FBF805\u58a8\u5bb6\u5934\u5dfe#\u548c#FBF805\u5355\u5200#\u88c5\u5907\u4e0a\u5427\u3002";
				break;
			default :
				break;
		}

		return hint;
	}

	/**
	 * Each mark method sets its GameState flag and saves settings at once, so the choice persists.
	 */
	public static void markEquipGuideDone() {
		GameState.equipGuideDone = true;
		GameState.saveSettings();
	}

	public static void markAttributeGuideDone() {
		GameState.attributeGuideDone = true;
		GameState.saveSettings();
	}

	public static void markNewbieBagGuideDone() {
		GameState.newbieBagGuideDone = true;
		GameState.saveSettings();
	}

	public static boolean isHintSeen() {
		return GameState.hintSeen;
	}

	public static void markHintSeen() {
		GameState.hintSeen = true;
		GameState.saveSettings();
	}

	public static boolean isTipSeen() {
		return GameState.tipSeen;
	}

	public static void markTipSeen() {
		GameState.tipSeen = true;
		GameState.saveSettings();
	}

	/**
	 * Adds getRepairCost of every normal equipment piece in slots 0 to 83, then getTotalSkillPower
	 * of each pet in slots 84 to 91.
	 */
	public final int sumPower() {
		int total = 0;

		for (int i = 0; i < 84; ++i) {
			if (this.slots[i] != null && this.slots[i].item.isNormalEquip()) {
				total += ((Equipment) this.slots[i].item).getRepairCost();
			}
		}

		for (short slot = 84; slot < 92; ++slot) {
			Pet2 pet;
			if (this.slots[slot] != null && this.slots[slot].item != null
					&& this.slots[slot].item instanceof Item2
					&& (pet = ((Item2) this.slots[slot].item).pet) != null) {
				total += pet.getTotalSkillPower();
			}
		}

		return total;
	}

	public final boolean isFlagSet() {
		// Only bit 0 of flags2 is used here.
		return (this.flags2 & 1) > 0;
	}

	public final void setFlag() {
		this.flags2 = (short) (this.flags2 | 1);
	}

	// one bit of the flag array GameState.hasFlagSet reads (the bit layout of setFlagBit); a value
	// of 0 clears it, any other value sets it
	public final void setFlag(short flagId, byte value) {
		// Out-of-range flag ids are ignored. Flag 13 maps to byte 13 / 8 = 1 and mask 1 << 5 = 32.
		if (this.saveData == null || flagId < 0 || flagId / 8 >= this.saveData.length) {
			return;
		}
		if (value != 0) {
			this.saveData[flagId / 8] |= 1 << flagId % 8;
		} else {
			this.saveData[flagId / 8] &= ~(1 << flagId % 8);
		}
	}

	public final void applyModel() {
		// Pushes the current dnaData into the existing model instead of building a new one.
		SpriteSet.applyBytes(this.getModel(), this.dnaData, true);
	}

	public final int sumMinionsValue() {
		int total = 0;

		for (short slot = 84; slot < 84 + GameState.petSlotCount; ++slot) {
			Pet2 pet;
			// getMinion returns null for slots whose item is not kind 4, so those add nothing.
			if ((pet = this.getMinion(slot)) != null) {
				// Each pet adds its fatigue times its level, so 40 at level 5 adds 200.
				total += pet.fatigue2 * pet.grade;
			}
		}

		return total;
	}

	/**
	 * Handles only kind 1 items; anything else is ignored.
	 */
	public final void takeOff(ItemSlot itemSlot) {
		if (itemSlot != null && itemSlot.item.kind == 1) {
			Equipment equipment = (Equipment) itemSlot.item;
			SpriteSet model = this.getModel();
			// For part 6 a field 15 value from 1 to 31 updates the current model; any other value
			// first takes a copy from EquipScreen.copyPlayerRecord, then clears the pair fields
			// the same way.
			if (equipment.subCategory == 6) {
				int value;
				if ((value = SpriteSet.getFieldValue(this.dnaData, (byte) 15)) > 0
						&& value < 32) {
					writeEffectPair(this.dnaData, 10, 0, 0);
					model.setPart(-1, 6);
				} else {
					model = EquipScreen.copyPlayerRecord(model);
					writeEffectPair(this.dnaData, 10, 0, 0);
					model.setPart(-1, 6);
				}
			} else if (equipment.category == 5) {
				int part = CreateRoleScreen.getModelId(this.subKind, this.kind);
				model.setPart(part, 5);
				writeEffect(this.dnaData, 5, part, 0);
			} else if (equipment.category == 1 && equipment.subCategory == 3) {
				model.setPart(this.headModel, 3);
				writeEffect(this.dnaData, 3, this.headModel, this.headColor);
			} else if (equipment.category == 1 && equipment.subCategory == 10) {
				model.setPart(-1, 10);
				writeEffect(this.dnaData, 10, 0, 0);
			} else if (equipment.category == 9) {
				byte part = Job.defaultUpperPart(this.subKind);
				writeEffect(this.dnaData, 1, part, 0);
			} else if (equipment.category == 6) {
				byte part = Job.defaultLowerPart(this.subKind);
				writeEffect(this.dnaData, 2, part, 0);
			} else if (equipment.category == 3) {
				// Clearing part 15 needs a full model rebuild from dnaData.
				writeEffect(this.dnaData, 15, 0, 0);
				model = SpriteSet.createFromBytes(this.dnaData);
			} else {
				model.setPart(-1, (int) equipment.subCategory);
				this.applyEquipmentLook(equipment);
			}

			model.resolveParts();
			// rebuildModel then replaces the resolved model with one built from dnaData, so
			// dnaData decides the final look.
			this.setModel(model);
			this.rebuildModel();
			this.play(-1);
			this.clearActive();
			ItemSlot.refreshStats(this);
			ItemSlot.refreshStats(this);
		}
	}

	/**
	 * Matches the quest's npcId against the given code.
	 */
	public final boolean hasQuestForTarget(int targetId) {
		for (int i = 0; i < this.quests.length; ++i) {
			QuestInfo quest;
			if ((quest = this.quests[i]) != null && quest.npcId == targetId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Each currency setter rebuilds its label with GameState.font, so the font must be loaded
	 * before any call, including those made by copy().
	 */
	public final void setCoinGold(int value) {
		this.coinGold = value;
		this.goldLabel = new BitmapText(value + "", GameState.font);
	}

	public final int getCoinGold() {
		return this.coinGold;
	}

	public final void setCoinSilver(int value) {
		this.coinSilver = value;
		this.silverLabel = new BitmapText(value + "", GameState.font);
	}

	public final int getCoinSilver() {
		return this.coinSilver;
	}

	public final void setCoinCopper(int value) {
		this.coinCopper = value;
		this.copperLabel = new BitmapText(value + "", GameState.font);
	}

	public final int getCoinCopper() {
		return this.coinCopper;
	}

	public final void setContribution(int value) {
		this.contribution = value;
		this.contribLabel = new BitmapText(value + "", GameState.font);
	}

	public final int getContribution() {
		return this.contribution;
	}

	public final void setTarget(PlayerUnit unit) {
		this.targetId = unit == null ? -1 : unit.code;
	}

	public final boolean hasTarget() {
		return this.targetId != -1;
	}

	/**
	 * Needs both a linked partner and a petSlot above 0.
	 */
	public final boolean hasPet() {
		return this.partner != null && this.petSlot > 0;
	}

	/**
	 * Uses a square of half-width GameState.autoAttackRate in tiles: with rate 2, offsets of 2 and
	 * 1 are near and an offset of 3 is not.
	 */
	public final boolean isNear(MovableActor actor) {
		if (actor == null) {
			return false;
		} else {
			int dx = Math.abs(actor.getTileX() - this.getTileX());
			int dy = Math.abs(actor.getTileY() - this.getTileY());
			return dx <= GameState.autoAttackRate && dy <= GameState.autoAttackRate ? true : false;
		}
	}

	/**
	 * Returns the first bag slot holding normal equipment, or -1.
	 */
	public final int findFirstUsable() {
		for (int i = 20; i < 84; ++i) {
			if (this.slots[i] != null && this.slots[i].item != null
					&& this.slots[i].item.isNormalEquip()) {
				return i;
			}
		}

		return -1;
	}

	// the equip guide is done once no wearable piece is left in the bag
	public final boolean hasActiveEquipment() {
		return this.findFirstUsable() == -1;
	}

	// the gift-bag guide is done once neither a gift pack nor a pet egg is left in the bag
	public final boolean isGuideComplete() {
		return this.findFirstDrop() == -1 && this.findFirstTalent() == -1;
	}

	/**
	 * Returns the first bag slot with a potion of tier 5, or -1.
	 */
	public final int findFirstDrop() {
		for (int i = 20; i < 84; ++i) {
			if (this.slots[i] != null && this.slots[i].item != null
					&& this.slots[i].item.isPotion()
					&& this.slots[i].item.tier == 5) {
				return i;
			}
		}

		return -1;
	}

	public final int findFirstTalent() {
		for (int i = 20; i < 84; ++i) {
			if (this.slots[i] != null && this.slots[i].item != null
					&& this.slots[i].item.isMaterial()) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Adds one RichText per item code found among bag gems with usageFlags bit 2, showing the icon
	 * and the total from countItemsOf; codes already in seenIds are skipped.
	 */
	public final void collectSkillsInfo(Vector entries, Vector seenIds) {
		for (int i = 20; i < 84; ++i) {
			ItemSlot itemSlot;
			Item3 item;
			Consumable usable;
			if ((itemSlot = this.slots[i]) != null
					&& (item = itemSlot.item).isGem()
					&& ((usable = (Consumable) item).usageFlags & 2) != 0) {
				boolean seen = false;
				int itemId = itemSlot.item.code;
				if (seenIds == null || seenIds.size() == 0) {
					seen = false;
				} else {
					for (int j = 0; j < seenIds.size(); ++j) {
						if (((Integer) seenIds.elementAt(j)).intValue() == itemId) {
							seen = true;
							break;
						}
					}
				}

				if (!seen) {
					RichText text;
					(text = new RichText()).appendImage(itemSlot.item.buildIcon());
					text.appendMarkup(itemSlot.item.name + " x "
							+ this.countItemsOf(itemSlot.item.code));
					entries.addElement(text);
					// The code is recorded so later stacks of the same item are not listed again;
					// seenIds must therefore be non-null once a match is found.
					seenIds.addElement(new Integer(itemSlot.item.code));
				}
			}
		}

	}

	// Stacks onto a matching slot in [from, to) or takes the first free one.
	private short placeItem(ItemSlot itemSlot, int from, int to) {
		// Requires to <= slots.length and from >= 0; otherwise nothing is placed and -1 is
		// returned.
		if (itemSlot != null && from >= 0 && to <= this.slots.length) {
			// A matching stack wins even when a free slot came earlier; the free slot is used only
			// when no stack has room.
			int freeSlot = -1;

			for (int i = from; i < to; ++i) {
				ItemSlot existing;
				if ((existing = this.slots[i]) == null) {
					if (freeSlot < 0) {
						freeSlot = i;
					}
				} else if (existing.item.code == itemSlot.item.code
						&& existing.item.stackSize == itemSlot.item.stackSize
						&& existing.item.stackSize - existing.level >= itemSlot.level) {
					existing.level = (byte) (existing.level + itemSlot.level);
					return (short) i;
				}
			}

			if (freeSlot != -1) {
				this.slots[freeSlot] = itemSlot;
			}

			// Returns the slot used, or -1 when there is neither room in a stack nor a free slot.
			return (short) freeSlot;
		} else {
			return -1;
		}
	}

	public final short addToBag(ItemSlot itemSlot) {
		short slot;
		// Quest progress is reported only when the item was placed.
		if ((slot = this.placeItem(itemSlot, 20, 84)) != -1) {
			this.describeQuestProgress(itemSlot);
		}

		return slot;
	}

	public final short addToStorage(ItemSlot itemSlot) {
		// The storage end grows by 32 per warehouse: 3 warehouses give 92 to 187, and a larger
		// count fails the bounds check and returns -1.
		return this.placeItem(itemSlot, 92, 92 + 32 * GameState.warehouses);
	}

	public final void putItem(short slot, ItemSlot itemSlot) {
		if (slot >= 0 && slot < this.slots.length) {
			// Null, itemless or zero-count slots are ignored.
			if (itemSlot == null || itemSlot.item == null || itemSlot.level == 0) {
				return;
			}

			if (this.slots[slot] != null
					&& this.slots[slot].item.code == itemSlot.item.code) {
				// A merge happens only when the total fits the stack size; otherwise nothing
				// changes. A different code, or an empty slot, is overwritten outright.
				if (itemSlot.item.stackSize >= this.slots[slot].level + itemSlot.level) {
					ItemSlot existing = this.slots[slot];
					existing.level = (byte) (existing.level + itemSlot.level);
				}
			} else {
				this.slots[slot] = itemSlot;
			}

			// Quest progress is reported for bag slots even when no merge took place.
			if (isBagSlot(slot)) {
				this.describeQuestProgress(itemSlot);
			}

		}
	}

	public final void reduceItem(short slot, byte amount) {
		if (slot >= 0 && slot < this.slots.length && this.slots[slot] != null) {
			ItemSlot itemSlot = this.slots[slot];
			// The count is lowered by amount and clamped through DrawUtil.addClamped with the
			// stack size and 0, and an empty stack frees the slot.
			this.slots[slot].level = (byte) DrawUtil.addClamped(this.slots[slot].level, -amount,
					this.slots[slot].item.stackSize, 0);
			if (this.slots[slot].level <= 0) {
				this.slots[slot] = null;
			}

			// The removed slot object is kept so quest progress can still name the item after the
			// slot is cleared.
			if (isBagSlot(slot)) {
				this.describeQuestProgress(itemSlot);
			}

		}
	}

	/**
	 * Ignores anything outside the bag range, then reports quest progress from the emptied bag.
	 */
	public final void removeBagItem(short slot) {
		if (!isBagSlot(slot)) {
			return;
		}

		ItemSlot itemSlot = this.slots[slot];
		this.slots[slot] = null;
		this.describeQuestProgress(itemSlot);
	}

	/**
	 * Unlike the bag methods, clearSlot and setSlot do not report quest progress.
	 */
	public final void clearSlot(short slot) {
		if (slot >= 0 && slot < this.slots.length) {
			this.slots[slot] = null;
		}
	}

	public final void setSlot(ItemSlot itemSlot, short slot) {
		if (this.slots != null && slot >= 0 && slot < this.slots.length) {
			this.slots[slot] = itemSlot;
		}
	}

	/**
	 * The true flag is passed to SpriteSet.createFromBytes together with the current dnaData.
	 */
	public final void rebuildModel() {
		this.setModel(SpriteSet.createFromBytes(
				this.dnaData, true));
	}

	/**
	 * Returns -1 for an empty or out-of-range slot.
	 */
	public final int getItemIdAt(short slot) {
		Item3 item;
		return (item = this.getItemData(slot)) != null ? item.code : -1;
	}
}
