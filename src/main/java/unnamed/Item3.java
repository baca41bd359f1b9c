/*
 * Holds one inventory item's identity, display, price and rule data, and decodes items from bytes:
 * readFrom reads a kind byte and hands the rest of the record to Equipment.readFrom2, an inline
 * Consumable reader or Item2.load, and fromBytes wraps a byte array around it. The icon helpers
 * put the quality frame picked by the 1-based colorIndex from GameState.qualityFrames under the
 * item's own icon. The kind predicates cast to Equipment or Item2 to read category or itemKind, so
 * they rely on kind matching the object's runtime subclass.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Item3 {

	/**
	 * Holds the consumable usage byte stored by readFrom, whose 4 bit makes the code negative;
	 * copy() carries it over.
	 */
	private long serial;
	public int code = -1;
	public String name = "UNDEFINE";
	public String description = "info";
	public byte kind;
	public byte flags;
	public byte colorIndex;
	public short imageId;
	public byte grade;
	public long expiry = 0;
	public byte stackSize = 1;
	public int count;
	public int gold, silver, copper;
	public byte tier;
	public byte rank;
	// bind rule, read with equipment (1 binds when worn, 2 can't be bought through an order);
	// other kinds keep 0
	public byte bindType;

	public Item3(int code) {
		this.code = code;
	}

	public Item3() {
	}

	/**
	 * Returns null for null input, and also when decoding throws IOException after the stack trace
	 * is printed; both streams go through DrawUtil.closeQuietly in every case.
	 */
	public static Item3 fromBytes(byte[] data) {
		if (data == null) {
			return null;
		}
		final InputStream stream;
		final DataInputStream reader;
		stream = new ByteArrayInputStream(data);
		reader = new DataInputStream(stream);
		Item3 result = null;
		try {
			result = readFrom(reader);
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			DrawUtil.closeQuietly(stream);
			DrawUtil.closeQuietly(reader);
		}
		return result;
	}

	// 加载物品
	public static Item3 readFrom(DataInputStream stream) throws IOException {
		byte kind;
		Item3 result = null;
		// Kind 1 goes to Equipment.readFrom2, kind 2 is decoded inline, and kinds 3 to 9 and 11 go
		// to Item2.load with the kind. Kind 10 and any other value return null and read nothing
		// more from the stream.
		switch (kind = stream.readByte()) {
			case 1:
			result = Equipment.readFrom2(stream);
			break;
			case 2: {
				DataInputStream reader;
				reader = stream;
				// The fields are read in this exact order: stack size byte, int code, name,
				// description, flags, colorIndex, imageId, grade, copper, tier, rank, expiry,
				// usage byte and then the effect fields. Reordering any read shifts every later
				// field.
				final byte stackSize = reader.readByte();
				Consumable consumable;
				consumable = new Consumable(reader.readInt());
				consumable.kind = (byte) 2;
				consumable.stackSize = stackSize;
				consumable.name = reader.readUTF();
				consumable.description = reader.readUTF();
				consumable.flags = reader.readByte();
				consumable.colorIndex = reader.readByte();
				consumable.imageId = reader.readShort();
				consumable.grade = reader.readByte();
				// Only copper is read, so gold and silver stay 0 for consumables.
				consumable.copper = reader.readInt();
				consumable.tier = reader.readByte();
				consumable.rank = reader.readByte();
				consumable.expiry = reader.readLong();
				// The usage byte is the menus' usageFlags (1 any time, 2 battle, 8 pet, 16 player).
				consumable.usageFlags = (byte) (((Item3) consumable).serial = reader.readByte());
				final byte triggerType = reader.readByte();
				// Duration arrives in seconds and is kept in milliseconds, so 30 becomes 30000.
				// readShort is signed, so the largest duration is 32767 s.
				final int duration = reader.readShort() * 1000;
				final byte interval = reader.readByte();
				final short maxUses2 = reader.readShort();
				final short effectParam = reader.readShort();
				consumable.info = new SkillEffect(triggerType, effectParam);
				consumable.info.interval = interval;
				consumable.info.duration = duration;
				consumable.info.maxUses = maxUses2;
				// When the usage byte has bit 4 set, the code is negated, so code 1205 becomes
				// -1205.
				final boolean special = ((((Item3) consumable).serial & 4) != 0);
				if (special) {
					consumable.code = -consumable.code;
				}
				result = consumable;
				break;
			}
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			result = Item2.load(stream, kind);
			break;
			default:
			break;
		}
		return result;
	}

	public String getTitle() {
		return null;
	}

	public RichText getDetailPanel() {
		return null;
	}

	/**
	 * Always centers the frame and base image on (x, y) and uses the quality frames from
	 * GameState.
	 */
	public final void drawAt(final Graphics g, final Image baseImage, int x, int y,
			final int anchor) {
		drawLayers(g, GameState.qualityFrames, baseImage, x, y,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * colorIndex is 1-based: 1 picks variants[0], 3 picks variants[2]. A value of 0, a negative
	 * value or one past the array end gives null.
	 */
	public final Image getImageFor(final Image[] variants) {
		Image image = null;
		if (variants != null && ((this.colorIndex - 1) >= 0)
				&& (this.colorIndex - 1 < variants.length)) {
			image = variants[this.colorIndex - 1];
		}
		return image;
	}

	/**
	 * Draws the colour frame first, then the base image over it, both at the same point and
	 * anchor.
	 */
	public final void drawLayers(final Graphics g, final Image[] colors,
			final Image baseImage, int x, int y, final int anchor) {
		Image colorImage = getImageFor(colors);
		if (colorImage != null) {
			g.drawImage(colorImage, x, y, anchor);
		}
		if (baseImage != null) {
			g.drawImage(baseImage, x, y, anchor);
		}
	}

	/**
	 * With a base icon and no frame, the shared base image is returned as it is. Otherwise a new
	 * image the size of frames[0] is built with both layers at the top-left (0x14 is TOP|LEFT),
	 * which needs frames[0] to exist.
	 */
	public final Image buildIcon() {
		final Image[] frames;
		frames = GameState.qualityFrames;
		final Image baseIcon;
		baseIcon = GameState.getItemIcon(this.imageId);
		final Image colorImage;
		colorImage = getImageFor(frames);

		Image icon;
		if (baseIcon == null || colorImage != null) {
			icon = Image.createImage(frames[0].getWidth(), frames[0].getHeight());
			Graphics g = icon.getGraphics();
			if (colorImage != null) {
				g.drawImage(colorImage, 0, 0, 0x14);
			}
			if (baseIcon != null) {
				g.drawImage(baseIcon, 0, 0, 0x14);
			}
		} else {
			icon = baseIcon;
		}
		// Marks equipment with durability 0, other than charms, with a red X made of three
		// adjacent lines along each diagonal.
		if (isEquip() && ((Equipment) this).durability == 0 && !this.isCharm()) {
			// 绘制无效标记(耐久度为0且不为护符)
			Graphics g;
			g = icon.getGraphics();
			g.setColor(0xFF0000);
			g.drawLine(0, 0, icon.getWidth(), icon.getHeight());
			g.drawLine(1, 0, icon.getWidth(), icon.getHeight() - 1);
			g.drawLine(0, 1, icon.getWidth() - 1, icon.getHeight());
			g.drawLine(icon.getWidth(), 0, 0, icon.getHeight());
			g.drawLine(icon.getWidth() - 1, 0, 0, icon.getHeight() - 1);
			g.drawLine(icon.getWidth(), 1, 1, icon.getHeight() - 1);
		}
		return icon;
	}

	// 返回物品的一个图标
	public final Image buildItemIcon() {
		// Loads the icon from "/items.pak" by the id, so imageId 37 reads "/icon_37.png". Both
		// layers are centered on a canvas the size of GameState.slotBackground, which is drawn
		// first.
		final Image[] frames;
		frames = GameState.qualityFrames;
		Image baseIcon;
		baseIcon = ResourcePack.loadImage("/items.pak",
					"/icon_" + this.imageId + ".png");
		final Image colorImage;
		colorImage = getImageFor(frames);

		final int width = GameState.slotBackground.getWidth();
		final int height = GameState.slotBackground.getHeight();
		Image icon = Image.createImage(width, height);
		Graphics g = icon.getGraphics();
		g.drawImage(GameState.slotBackground, 0, 0, 0x14);
		if (colorImage != null) {
			final int x = width / 2;
			final int y = height / 2;
			g.drawImage(colorImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (baseIcon != null) {
			final int x = width / 2;
			final int y = height / 2;
			g.drawImage(baseIcon, x, y, Graphics.HCENTER
					| Graphics.VCENTER);
		}
		return icon;
	}

	/**
	 * Returns {frame, icon}, where either entry may be null. It returns null only when both are
	 * missing, and it uses the same 1-based frame index as getImageFor.
	 */
	public static Image[] loadImages(final int imageIndex, final int colorIndex) {
		final Image[] frames;
		frames = GameState.qualityFrames;
		final Image baseIcon;
		baseIcon = GameState.getItemIcon(imageIndex);

		final Image colorImage;
		colorImage = (frames != null && colorIndex - 1 >= 0 && colorIndex
				- 1 < frames.length) ? frames[colorIndex - 1] : null;

		if (baseIcon == null && colorImage == null) {
			return null;
		}
		return new Image[]{
					colorImage, baseIcon
				};

	}

	/**
	 * Gives names for colorIndex 1 to 8. Any other value falls back to the name for index 1.
	 */
	public final String getColorName() {
		switch (this.colorIndex) {
			case 1:
			return "白色";
			case 2:
			return "绿色";
			case 3:
			return "蓝色";
			case 4:
			return "紫色";
			case 5:
			return "黄色";
			case 6:
			return "橙色";
			case 7:
			return "红色";
			case 8:
			return "黑色";
		}
		return "白色";
	}

	/**
	 * Parses the hex text as base 16 into an RGB int, so "14A2F2" gives 0x14A2F2 (1352434).
	 * Unknown indexes give yellow 0xFFFF00, not the white that getColorName falls back to.
	 */
	public final int getColorHex() {
		String hex;
		switch (this.colorIndex) {
			case 1:
			hex = "FFFFFF";
			break;
			case 2:
			hex = "00FF00";
			break;
			case 3:
			hex = "14A2F2";
			break;
			case 4:
			hex = "9B2396";
			break;
			case 5:
			hex = "FAEB34";
			break;
			case 6:
			hex = "EB8E01";
			break;
			case 7:
			hex = "ff0000";
			break;
			case 8:
			hex = "000000";
			break;
			default:
			hex = "ffff00";
		}
		return Integer.parseInt(hex, 16);
	}

	/**
	 * Puts the icon first. Kind 4 then shows the pet label from Item2 in white, and every other
	 * kind shows the name, led by a space, in its rarity colour.
	 */
	public final RichText buildInfoBox() {

		RichText label = new RichText();
		label.appendImage(buildIcon());

		String text;
		if (this.isLabel()) {
			text = ((Item2) this).pet.label;
			label.appendText(text, 0xFFFFFF);
		} else {
			text = " " + this.name;
			label.appendText(text, this.getColorHex());
		}
		return label;
	}

	public Item3 copy() {
		Item3 result = null;

		// Unknown kinds leave result null, so the assignments below throw
		// NullPointerException. Effect, expiry and subclass fields are not copied.
		switch (this.kind) {
			default:
			break;
			case 1:
			result = new Equipment(this.code);
			break;
			case 2:
			result = new Consumable(this.code);
			break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			result = new Item2(this.code);
			break;
		}

		result.kind = this.kind;
		result.serial = this.serial;
		result.name = this.name;
		result.description = this.description;
		result.flags = this.flags;
		result.kind = this.kind;
		result.colorIndex = this.colorIndex;
		result.imageId = this.imageId;
		result.grade = this.grade;
		result.gold = this.gold;
		result.silver = this.silver;
		result.copper = this.copper;
		result.tier = this.tier;
		result.rank = this.rank;
		result.count = this.count;
		result.stackSize = this.stackSize;
		return result;
	}

	// LOCKED
	public final boolean isLocked() {
		// Only bit 0x4 of flags is tested here.
		if ((this.flags & 0x4) == 0x4) {
			return true;
		}
		return false;
	}

	// gems go only into equipment that has sockets
	public final boolean isInlayBlocked() {
		// Any item that is not equipment is blocked, and so is equipment with zero or fewer inlay
		// slots.
		if (this.kind != 1) {
			return true;
		}
		return ((Equipment) this).inlaySlots <= 0;
	}

	// an item past its expiry time can no longer be used
	public final boolean isUseBlocked() {
		// An expiry of 0 or less means the item never expires. Otherwise the value is compared
		// with System.currentTimeMillis, so it is in epoch milliseconds.
		return this.expiry > 0L && this.expiry < System.currentTimeMillis();
	}

	// 返回货币总值的字符串表示
	public final String describeCurrency() {
		// Appends only positive amounts, each followed by a space, so all-zero prices give an
		// empty string.
		StringBuffer strbuf;
		strbuf = new StringBuffer();
		if (gold > 0) {
			strbuf.append("元宝 " + gold + " ");
		}
		if (silver > 0) {
			strbuf.append("银两 " + silver + " ");
		}
		if (copper > 0) {
			strbuf.append("铜板" + copper + " ");
		}
		return strbuf.toString();
	}

	// 是否是装备
	public final boolean isEquip() {
		if (this.kind == 0x01) {
			return true;
		}
		return false;
	}

	/**
	 * Equipment categories 20 to 22 count as special, and every other equipment category counts as
	 * normal.
	 */
	public final boolean isNormalEquip() {
		if (this.kind != 1) {
			return false;
		}
		final short category;
		category = (short) ((Equipment) this).category;
		if (category >= 20 && category <= 22) {
			return false;
		}
		return true;
	}

	public final boolean isSpecialEquip() {
		if (this.kind != 1) {
			return false;
		}
		final short category;
		category = (short) ((Equipment) this).category;
		if (category >= 20 && category <= 22) {
			return true;
		}
		return false;
	}

	public final boolean isWeaponType() {
		if (this.kind != 1) {
			return false;
		}
		final short category;
		category = (short) ((Equipment) this).category;
		if (category == 12 || category == 14) {
			return true;
		}
		return false;
	}

	public final boolean isArmorType() {
		if (this.kind != 1) {
			return false;
		}
		final short category;
		category = (short) ((Equipment) this).category;
		if (category == 13 || category == 15) {
			return true;
		}
		return false;
	}

	public final boolean isConsumable() {
		if (this.kind != 1) {
			return false;
		}
		final short category;
		category = (short) ((Equipment) this).category;
		if (category == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Kind 9 items are split by Item2.itemKind: 3 here, 4 in isCard, 2 in isPotion and 0 in
	 * isCoin.
	 */
	public final boolean isMaterial() {
		if (this.kind == 9
				&& ((Item2) this).itemKind == 3) {
			return true;
		}
		return false;
	}

	public final boolean isFragment() {
		if (this.kind == 6) {
			return true;
		}
		return false;
	}

	public final boolean isGem() {
		if (this.kind == 2) {
			return true;
		}
		return false;
	}

	public final boolean isLabel() {
		if (this.kind == 4) {
			return true;
		}
		return false;
	}

	public final boolean isCharm() {
		if (this.kind == 1
				&& ((Equipment) this).category == 3) {
			return true;
		}
		return false;
	}

	public final boolean isScroll() {
		if (this.kind == 5) {
			return true;
		}
		return false;
	}

	public final boolean isCard() {
		if (this.kind == 9) {
			if (((Item2) this).itemKind == 4) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final boolean isPotion() {
		if (this.kind == 9) {
			if (((Item2) this).itemKind == 2) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final boolean isStrongPotion() {
		// A strong potion is a potion whose tier is exactly 5.
		if (this.isPotion() && this.tier == 5) {
			return true;
		}
		return false;
	}

	public final boolean isCoin() {
		if (this.kind == 9 && ((Item2) this).itemKind == 0) {
			return true;
		}
		return false;
	}

	public final boolean matchesTier() {
		final int tier;
		// Checks two item codes for each player subKind of 1, 2, 4 and 5. subKind 3 and any other
		// value give false.
		tier = GameState.session.player.subKind;
		switch (tier) {
			case 1:
			if (this.code == 18892
					|| this.code == 18894) {
				return true;
			}
			break;
			case 2:
			if (this.code == 18952
					|| this.code == 18904) {
				return true;
			}
			break;
			case 4:
			if (this.code == 18959
					|| this.code == 18957) {
				return true;
			}
			break;
			case 5:
			if (this.code == 18956
					|| this.code == 18954) {
				return true;
			}
			break;
			default:
			break;
		}
		return false;
	}

	/**
	 * The base item never stacks.
	 */
	public boolean canStack() {
		return false;
	}
}
