/*
 * Builds equipment items from a binary stream, renders their detail text, and answers slot,
 * category, repair and requirement questions about them. readFrom2 fills the fields in a fixed
 * wire order. buildDescription then turns those fields into a RichText, using formatStats and
 * categoryName and coloring the attribute lines. Requirement coloring reads the current player
 * through GameState.session, so building a description needs a session with a player. copy adds
 * this class's fields to the base copy and gives the attribute arrays their own storage, so
 * changing a copy's arrays never affects the source.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Equipment extends Item3 {

	public Equipment(int itemId) {
		super(itemId);
		// Kind 1 is checked in buildDescription, together with category 10, when it chooses attack
		// lines over armor lines.
		this.kind = 1;
	}

	// 静态工厂：从数据流读取装备数据
	public static Equipment readFrom2(DataInputStream dataInputStream) throws IOException {
		// The stack size comes before the item id on the wire, so it is held in a local until the
		// object exists. Every later read must keep this exact order and width, because one
		// mismatch shifts all the fields after it.
		byte stackSize = dataInputStream.readByte();
		Equipment baseItem = new Equipment(dataInputStream.readInt());
		baseItem.stackSize = stackSize;
		baseItem.name = dataInputStream.readUTF();
		baseItem.description = dataInputStream.readUTF();
		baseItem.flags = dataInputStream.readByte();
		baseItem.colorIndex = dataInputStream.readByte();
		baseItem.imageId = dataInputStream.readShort();
		baseItem.grade = dataInputStream.readByte();
		baseItem.copper = dataInputStream.readInt();
		baseItem.tier = dataInputStream.readByte();
		baseItem.rank = dataInputStream.readByte();
		baseItem.expiry = dataInputStream.readLong();
		baseItem.maxDurability = dataInputStream.readShort();
		baseItem.durability = dataInputStream.readShort();
		baseItem.physicalPower = dataInputStream.readShort();
		baseItem.innerPower = dataInputStream.readShort();
		baseItem.category = dataInputStream.readByte();
		baseItem.subCategory = dataInputStream.readByte();
		baseItem.bonusU = dataInputStream.readShort();
		baseItem.bonusV = dataInputStream.readShort();
		baseItem.bonusW = dataInputStream.readByte();
		baseItem.strength = dataInputStream.readShort();
		baseItem.physique = dataInputStream.readShort();
		baseItem.agility = dataInputStream.readShort();
		baseItem.intellect = dataInputStream.readShort();
		baseItem.inlayType = dataInputStream.readByte();
		baseItem.inlayCount = dataInputStream.readByte();
		baseItem.inlaySlots = dataInputStream.readByte();
		baseItem.inlayValue = dataInputStream.readShort();
		baseItem.bonusF = dataInputStream.readByte();
		baseItem.extraText = dataInputStream.readUTF();
		baseItem.quality = dataInputStream.readByte();
		baseItem.weaponType = dataInputStream.readByte();
		baseItem.bindType = dataInputStream.readByte();
		int attrCount;
		// The count is a signed byte, so zero or any negative value leaves attrTypes and
		// attrValues null and reads no pairs. Each pair is one byte for the type followed by one
		// short for the value.
		if ((attrCount = dataInputStream.readByte()) > 0) {
			baseItem.attrTypes = new byte[attrCount];
			baseItem.attrValues = new short[attrCount];
			for (int i = 0; i < attrCount; ++i) {
				baseItem.attrTypes[i] = dataInputStream.readByte();
				baseItem.attrValues[i] = dataInputStream.readShort();
			}
		}
		// Set attributes use the same count-then-pairs layout; for example, a count of 2 consumes
		// 2 × 3 = 6 more bytes.
		if ((attrCount = dataInputStream.readByte()) > 0) {
			baseItem.setAttrTypes = new byte[attrCount];
			baseItem.setAttrValues = new short[attrCount];
			for (int i = 0; i < attrCount; ++i) {
				baseItem.setAttrTypes[i] = dataInputStream.readByte();
				baseItem.setAttrValues[i] = dataInputStream.readShort();
			}
		}
		// 三个特殊属性槽：类型为 0 时数值仍被读出但不保存
		byte specialAttrType;
		short specialAttrValue;
		// Each special slot always consumes three bytes, so the stream stays aligned even when the
		// slot is empty. An empty slot's fields keep their default zero.
		if ((specialAttrType = dataInputStream.readByte()) != 0) {
			specialAttrValue = dataInputStream.readShort();
			baseItem.firstAttrType = specialAttrType;
			baseItem.firstAttrValue = specialAttrValue;
		} else {
			dataInputStream.readShort();
		}
		if ((specialAttrType = dataInputStream.readByte()) != 0) {
			specialAttrValue = dataInputStream.readShort();
			baseItem.secondAttrType = specialAttrType;
			baseItem.secondAttrValue = specialAttrValue;
		} else {
			dataInputStream.readShort();
		}
		if ((specialAttrType = dataInputStream.readByte()) != 0) {
			specialAttrValue = dataInputStream.readShort();
			baseItem.thirdAttrType = specialAttrType;
			baseItem.thirdAttrValue = specialAttrValue;
		} else {
			dataInputStream.readShort();
		}
		return baseItem;
	}

	public final RichText getDetailPanel() {
		// Passing false shows the stored first special attribute instead of the unknown
		// placeholder.
		return buildDescription(false);
	}

	// 物品详情；isRandomAttr 为 true 时首条特殊属性显示为「一条未知属性」
	public final RichText buildDescription(boolean isRandomAttr) {
		// Lines are appended in a fixed order: info box, state tags, category and level, power,
		// inlay, random and set attributes, inlay bonus, first special attribute, requirements,
		// durability, expiry, description. An unlisted category prints as "null" because
		// categoryName returns null for it.
		RichText parser = new RichText();
		parser.appendAll(this.buildInfoBox());
		// The broken tag needs zero durability and isCharm() false, the same test that decides
		// whether the durability line appears further down.
		if (this.durability == 0 && !this.isCharm())
			parser.appendMarkup("(已损坏)");
		if (this.isLocked())
			parser.appendMarkup("(已绑定)");
		parser.appendMarkup("\n种类：" + categoryName(this.category));
		parser.appendMarkup("\n等级：" + this.tier);
		// 种类为 10 的装备与 isConsumable() 为真的物品显示攻击力，其余显示护甲与气墙
		if (!this.isConsumable() && !(this.kind == 1 && this.category == 10)) {
			// Armor values of zero or below are left out here, whereas the attack branch prints
			// both powers even when they are zero.
			if (this.physicalPower > 0) {
				parser.appendMarkup("\n护甲：" + this.physicalPower);
			}
			if (this.innerPower > 0) {
				parser.appendMarkup("\n气墙：" + this.innerPower);
			}
		} else {
			parser.appendMarkup("\n武器种类：" + this.getWeaponTypeName());
			parser.appendMarkup("\n物理攻击力：" + this.physicalPower);
			parser.appendMarkup("\n内功攻击力：" + this.innerPower);
		}
		if (this.inlayCount > 0) {
			parser.appendMarkup("\n镶嵌类型：" + SkillEffect.nameOf(this.inlayType));
			parser.appendMarkup("\n镶嵌次数：" + this.inlayCount);
		}
		int i;
		// Only entries whose type passes SkillEffect.isValidIndex are shown. An invalid type is
		// skipped without printing anything, and the pairing of types with values is kept.
		if (this.attrTypes != null) {
			for (i = 0; i < this.attrTypes.length; ++i) {
				if (SkillEffect.isValidIndex(this.attrTypes[i])) {
					parser.appendMarkup("\n");
					parser.appendText(SkillEffect.skillNames[this.attrTypes[i]] + "："
							+ "+" + SkillEffect.shortToInt(this.attrValues[i])
							+ SkillEffect.percentSuffix(this.attrTypes[i]), 0xFF00);
				}
			}
		}
		if (this.setAttrTypes != null) {
			for (i = 0; i < this.setAttrTypes.length; ++i) {
				if (SkillEffect.isValidIndex(this.setAttrTypes[i])) {
					// Once the item is locked, set attributes show in green; otherwise they show
					// in 0x099999 with a note that binding is needed.
					if (this.isLocked()) {
						parser.appendMarkup("\n");
						parser.appendText(SkillEffect.skillNames[this.setAttrTypes[i]] + "(装备绑定已生效)：+"
								+ SkillEffect.shortToInt(this.setAttrValues[i])
								+ SkillEffect.percentSuffix(this.setAttrTypes[i]), 0xFF00);
					} else {
						parser.appendMarkup("\n");
						parser.appendText(SkillEffect.skillNames[this.setAttrTypes[i]] + "(需装备绑定生效)：+"
								+ SkillEffect.shortToInt(this.setAttrValues[i])
								+ SkillEffect.percentSuffix(this.setAttrTypes[i]), 0x099999);
					}
				}
			}
		}
		// This line depends only on inlayType being valid, not on inlayCount, so it can appear
		// even when the inlay lines above were skipped.
		if (SkillEffect.isValidIndex(this.inlayType)) {
			parser.appendMarkup("\n");
			parser.appendText(SkillEffect.skillNames[this.inlayType] + "："
					+ "+" + SkillEffect.shortToInt(this.inlayValue)
					+ SkillEffect.percentSuffix(this.inlayType), 0xFF00);
		}
		// Of the three special slots, only the first is shown here. When isRandomAttr is true, its
		// value is replaced by a yellow placeholder line.
		if (isRandomAttr) {
			parser.appendLineBreak('\n');
			parser.appendText("一条未知属性", 0xFFFF00);
		} else if (SkillEffect.isValidIndex(this.firstAttrType)) {
			parser.appendMarkup("\n");
			parser.appendText(SkillEffect.skillNames[this.firstAttrType] + "："
					+ "+" + SkillEffect.shortToInt(this.firstAttrValue)
					+ SkillEffect.percentSuffix(this.firstAttrType), 0xFF00);
		}

		parser.appendMarkup("\n装备条件：");
		parser.appendMarkup(formatStats());
		if (!this.isCharm()) {
			parser.appendMarkup(
					"\n耐久度：" + this.durability + " / " + this.maxDurability);
		}
		if (this.expiry > 0L) {
			parser.appendMarkup("\n"
					+ "过期时间：" + DrawUtil.formatTime(this.expiry));
		}
		if (this.description != null && this.description.trim().length() > 0) {
			parser.appendMarkup("\n" + "描述：" + this.description);
		}
		return parser;
	}

	/**
	 * Builds the space-separated requirement line. Zero or negative requirements are omitted, and
	 * a requirement above the player's matching value is wrapped in the red markup '#ff0000...#'.
	 * This needs GameState.session.player to be set.
	 */
	public final String formatStats() {
		StringBuffer buffer = new StringBuffer();
		// With tier 30 and a player at level 25, the result starts "#ff0000等级30# "; with tier 0 no
		// level entry appears. Every included entry ends with a space, and physique is compared
		// against currentVitality.
		if (this.tier > 0) {
			if (this.tier > GameState.session.player.level) {
				buffer.append("#ff0000" + "等级" + this.tier + "#");
			} else {
				buffer.append("等级" + this.tier);
			}

			buffer.append(" ");
		}

		if (this.strength > 0) {
			if (this.strength > GameState.session.player.currentStrength) {
				buffer.append("#ff0000" + "力量" + this.strength + "#");
			} else {
				buffer.append("力量" + this.strength);
			}

			buffer.append(" ");
		}

		if (this.physique > 0) {
			if (this.physique > GameState.session.player.currentVitality) {
				buffer.append("#ff0000" + "体质" + this.physique + "#");
			} else {
				buffer.append("体质" + this.physique);
			}

			buffer.append(" ");
		}

		if (this.agility > 0) {
			if (this.agility > GameState.session.player.currentAgility) {
				buffer.append("#ff0000" + "敏捷" + this.agility + "#");
			} else {
				buffer.append("敏捷" + this.agility);
			}

			buffer.append(" ");
		}

		if (this.intellect > 0) {
			if (this.intellect > GameState.session.player.currentIntellect) {
				buffer.append("#ff0000" + "智力" + this.intellect + "#");
			} else {
				buffer.append("智力" + this.intellect);
			}

			buffer.append(" ");
		}

		return buffer.toString();
	}

	public final Item3 copy() {
		// The cast needs super.copy() to produce an Equipment, otherwise it throws
		// ClassCastException. Fields not assigned below, such as name and expiry, keep whatever
		// that call gives them.
		Equipment copied = (Equipment) super.copy();
		copied.maxDurability = this.maxDurability;
		copied.durability = this.durability;
		copied.physicalPower = this.physicalPower;
		copied.innerPower = this.innerPower;
		copied.category = this.category;
		copied.subCategory = this.subCategory;
		copied.bonusU = this.bonusU;
		copied.bonusV = this.bonusV;
		copied.bonusW = this.bonusW;
		copied.strength = this.strength;
		copied.physique = this.physique;
		copied.agility = this.agility;
		copied.intellect = this.intellect;
		copied.inlayType = this.inlayType;
		copied.inlayCount = this.inlayCount;
		copied.inlaySlots = this.inlaySlots;
		copied.inlayValue = this.inlayValue;
		copied.bonusF = this.bonusF;
		copied.bonusV2 = this.bonusV2;
		copied.weaponType = this.weaponType;
		copied.quality = this.quality;
		copied.extraText = this.extraText;
		copied.bindType = this.bindType;
		// New arrays are allocated so the copy and the source share no attribute storage. The
		// values array is read whenever the types array is non-null, and readFrom2 always creates
		// the two together.
		if (this.attrTypes != null) {
			copied.attrTypes = new byte[this.attrTypes.length];
			System.arraycopy(this.attrTypes, 0, copied.attrTypes, 0, this.attrTypes.length);
			copied.attrValues = new short[this.attrValues.length];
			System.arraycopy(this.attrValues, 0, copied.attrValues, 0, this.attrValues.length);
		}

		if (this.setAttrTypes != null) {
			copied.setAttrTypes = new byte[this.setAttrTypes.length];
			copied.setAttrValues = new short[this.setAttrValues.length];
			System.arraycopy(this.setAttrTypes, 0, copied.setAttrTypes, 0, this.setAttrTypes.length);
			System.arraycopy(this.setAttrValues, 0, copied.setAttrValues, 0, this.setAttrValues.length);
		}

		copied.firstAttrType = this.firstAttrType;
		copied.firstAttrValue = this.firstAttrValue;
		copied.secondAttrType = this.secondAttrType;
		copied.secondAttrValue = this.secondAttrValue;
		copied.thirdAttrType = this.thirdAttrType;
		copied.thirdAttrValue = this.thirdAttrValue;
		return copied;
	}

	public final byte getCategory() {
		return this.category;
	}

	public final short getPhysicalPower() {
		return this.physicalPower;
	}

	public final short getInnerPower() {
		return this.innerPower;
	}

	public final boolean fitsSlot(int slot) {
		// Items for which isWeaponType() is true fit only slots 12 and 14, and armor-type items
		// fit only slots 13 and 15. Every other item fits only the slot equal to its category.
		if (this.isWeaponType()) {
			if (slot != 12 && slot != 14)
				return false;
			return true;
		}
		if (this.isArmorType()) {
			if (slot != 13 && slot != 15)
				return false;
			return true;
		}
		if (slot != this.category)
			return false;
		return true;
	}

	public final boolean isNormal() {
		if (!this.isWeaponType() && !this.isArmorType())
			return true;
		return false;
	}

	public final String getWeaponTypeName() {
		// A name is returned only when isConsumable() is true and weaponType lies inside the
		// table; negative bytes give an empty string. Indexing by position works because each
		// entry's id equals its index.
		return this.isConsumable() && this.weaponType >= 0 && this.weaponType < weaponTypes.length
				? weaponTypes[this.weaponType].name
				: "";
	}

	public static String describeRestrictions(int mask) {
		// Each weapon type id selects bit 1 << id of the mask; for example, mask 6 has bits 1 and
		// 2 set and yields "剑,刀". A mask with only bits above 11 yields an empty string.
		if (mask == 0)
			return "无限制";
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < weaponTypes.length; ++i) {
			if ((1 << weaponTypes[i].id & mask) != 0) {
				if (buffer.length() != 0) {
					buffer.append(",");
				}
				buffer.append(weaponTypes[i].name);
			}
		}
		return buffer.toString();
	}

	public final int getHandCount() {
		// Categories not listed here, including 3, 11 and 20 to 22, return 0.
		switch (this.category) {
			case 0:
			case 8:
			case 12:
			case 13:
			case 14:
			case 15:
				return 3;

			case 1:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
				return 2;

			case 2:
			case 10:
				return 1;

			default:
				return 0;
		}
	}

	private static String categoryName(int id) {
		// The search is linear and by id because equipSlots is not ordered by id. Some ids share a
		// name, such as 12 and 14.
		for (int i = 0; i < equipSlots.length; ++i) {
			if (equipSlots[i].id == id) {
				return equipSlots[i].name;
			}
		}
		// Ids 20 to 22 are not in the table and share one fallback name; any other unlisted id
		// gives null.
		return id >= 20 && id <= 22 ? "宠物装备" : null;
	}

	public final String getCategoryName() {
		return categoryName(this.category);
	}

	public final int getRepairCost() {
		if (this.maxDurability > this.durability) {
			// Cost is missing durability times tier: max 100, current 60 and tier 5 give 40 × 5 =
			// 200. The short fields are promoted to int, so the product cannot overflow.
			int cost = (this.maxDurability - this.durability) * this.tier;
			return cost;
		}
		return 0;
	}

	public final boolean hasSetAttributes() {
		return this.setAttrTypes != null;
	}

	// Part type 0 has no look field, so such a piece leaves the model as it is.
	public final boolean changesLook() {
		return this.subCategory != 0;
	}

	public final boolean canStack() {
		// True only when both inlaySlots and inlayCount are positive.
		return this.inlaySlots > 0 && this.inlayCount > 0;
	}

	public short maxDurability;
	public short durability;
	/**
	 * buildDescription labels these as armor or as attack values, depending on which branch it
	 * takes.
	 */
	private short physicalPower;
	private short innerPower;
	public byte category;
	public byte subCategory;
	public short bonusU;
	public short bonusV;
	public byte bonusW;
	public short strength;
	public short physique;
	public short agility;
	public short intellect;
	public byte inlayType;
	public byte inlayCount;
	public byte inlaySlots;
	public short inlayValue;
	public byte bonusF;
	private short bonusV2;
	private String extraText;
	public byte weaponType;
	public byte quality;
	/**
	 * These are parallel arrays: attrTypes[i] pairs with attrValues[i], and both stay null when
	 * the stream count was not positive. The set arrays follow the same rule.
	 */
	public byte[] attrTypes;
	public short[] attrValues;
	public byte[] setAttrTypes;
	public short[] setAttrValues;
	/**
	 * An empty slot keeps type 0, because readFrom2 assigns the slot only for a non-zero type.
	 */
	public byte firstAttrType;
	public short firstAttrValue;
	public byte secondAttrType;
	public short secondAttrValue;
	public byte thirdAttrType;
	public short thirdAttrValue;
	/**
	 * Positions equal ids 0 to 11. getWeaponTypeName indexes by that position, and
	 * describeRestrictions uses the ids as bit numbers.
	 */
	private static IdName[] weaponTypes = new IdName[]{new IdName(0, "空手"), new IdName(1, "剑"), new IdName(2, "刀"),
			new IdName(3, "棒"), new IdName(4, "枪"), new IdName(5, "锤"), new IdName(6, "弓"), new IdName(7, "扇"),
			new IdName(8, "琴"), new IdName(9, "拳"), new IdName(10, "爪"), new IdName(11, "暗器")};
	/**
	 * This table is searched by id, so the order of its entries does not affect categoryName.
	 */
	private static IdName[] equipSlots = new IdName[]{new IdName(2, "武器"), new IdName(5, "胸甲"), new IdName(4, "护肩"),
			new IdName(9, "护腿"), new IdName(7, "腰带"), new IdName(1, "头盔"), new IdName(0, "项链"), new IdName(12, "戒指"),
			new IdName(14, "戒指"), new IdName(13, "护符"), new IdName(15, "护符"), new IdName(8, "背"), new IdName(6, "护腕"),
			new IdName(11, "时装"), new IdName(10, "暗器"), new IdName(3, "坐骑")};
}
