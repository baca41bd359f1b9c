package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Composite model of a character, pet, NPC or effect: part frame sheets bound to slots, the frame
 * layouts that place them and the actions that play the layouts. A Selector plays one action of
 * it at a time (getAction).
 *
 * File "<name>.s" (name such as a_p_9, a_npc_12, a_dead), big-endian as DataInputStream reads it:
 *
 *   byte partCount
 *   partCount x {                  one entry per slot
 *     byte slot                    index in parts[]; slots 0..15 are the part types below
 *     byte key                     the key that PartLayout records name this part by
 *     UTF  sheet                   base name of the frame sheet, e.g. "eff_lvup"; "" for a slot
 *                                  whose sheet comes from the appearance bytes or setPart
 *     byte palette                 palette index of that sheet (0: its .f holds a plain PNG)
 *   }
 *   ubyte layoutCount              the frame layouts, effects[]
 *   layoutCount x PartLayout.read record:
 *     ubyte n, n x {byte frame of the sheet, byte key, byte dx, byte dy, byte mode 0..5}
 *   byte actionCount
 *   actionCount x {
 *     byte actionId                the id getAction and Selector.select ask for
 *     Animation.read record:
 *       byte index (Animation.getIndex), short n, byte triggerCount, triggerCount x byte frame,
 *       n x {byte layout index into effects[], byte duration in ticks, byte dx, byte dy}
 *   }
 *
 * A slot given a model id (setPart, the appearance bytes) draws the sheet "<partName(slot)>_<id>",
 * or "<partName>_<variant>_<id>" for weapon and cwe, with the colour as palette index; an id of 0
 * or less gives the slot back to the file's sheet (none when that is ""). A sheet "<base>" is the
 * FrameSheet file "<base>.f": int tableLen (1 + 7 x frameCount, the bytes up to imageLen), ubyte
 * frameCount, frameCount x 7 bytes {frameIndex, srcX, srcY, w, h, offsetX, offsetY}, int imageLen,
 * then for palette 0 a PNG to the end; else imageLen image bytes, int flag, and if the flag is
 * above 0 byte n, n x {byte palette index, short len, len bytes}.
 *
 * Where a file comes from: the downloaded files (GameState.getCachedBytes), else the jar pack
 * "/s_<kind>.pak" when /index.dat lists "<name>.s" under "s_<kind>.pak" (getPackName: kind is the
 * word after "a_", so a_mag_3 is in s_mag.pak, a_p_9 in s_p.pak and a_dead in s_other.pak), else
 * the server, asked by name ("<name>.s", then getFileNames). Sheets come the same way, from the
 * f_<prefix>.pak packs of FrameSheet.
 *
 * Part types (slots of partName and of the appearance bytes): 0 cw, 1 shoulder, 2 feet, 3 hair,
 * 4 head, 5 body, 6 weapon (a pair: variant, model, colour), 8 hands, 9 wing, 10 tiara, 11 tail,
 * 12 g, 13 cwe, 14 cwneck; 15 is the mount, which picks the a_ride_<n> model instead.
 *
 * Player appearance bytes (11 bytes; bit n is bit 7 - n % 8 of byte n / 8, as DrawUtil.writeBits
 * writes them), offset+width: bit 0 sex (getFlagBit), 1+4 job (getVersionField), 83+4 body model
 * n of a_p_<n> (getLevel), and the parts as Player.writeEffect and writeEffectPair write them,
 * colour then model id: 3 hair 5+2 7+6, 4 head 13+0 13+4, 5 body 17+2 19+6, 6 weapon 25+2 27+5
 * with variant 32+4, 8 36+2 38+4, 9 42+2 44+4, 10 48+0 48+5, 11 53+2 55+3, 12 58+2 60+4,
 * 1 64+2 66+4, 2 70+3 73+3, 15 mount 76+2 78+5. Pet appearance bytes (3 bytes), as
 * Pet2.writeStatBytes writes them: base id of a_cw_<id> 2+6 (colour 0+2), 13 8+2 10+3,
 * 14 13+2 15+3, 11 18+2 20+3.
 */
public final class SpriteSet {

	/** Model resource name, e.g. "a_p_9". */
	public String name = null;
	/** Bound frame sheets by slot; null until the file is loaded. */
	public FrameSheet[] parts = null;
	/** Frame layouts of the file; Animation frames index them. */
	public PartLayout[] effects = null;
	/** The distinct sheets in parts, without empty slots. */
	public FrameSheet[] frames = null;

	/** The part table of the file, one entry per part. */
	private byte[] slots = null;
	private String[] sheetNames = null;
	private byte[] palettes = null;
	/** Actions by action id; an id the file has no action for is null. */
	private Animation[] actions = null;

	/** Model id, colour and variant set per slot; an id of 0 or less leaves the file's sheet. */
	private int[] partIds = new int[16];
	private int[] partColors = new int[16];
	private int[] partVariants = new int[16];

	public SpriteSet(String name) {
		this.name = name;
	}

	// ==================== Appearance bytes ====================

	public static SpriteSet createFromBytes(byte[] data) {
		return createFromBytes(data, false);
	}

	/**
	 * The player model the bytes describe: a_ride_<n> for a mount 1 to 31, else
	 * a_p_<getLevel>, where a level outside 1 to 10 or no weapon gives a_p_10. With resolve
	 * set the part sheets are bound at once; otherwise refresh or the batch loader binds them.
	 */
	public static SpriteSet createFromBytes(byte[] data, boolean resolve) {
		int body = getLevel(data);
		if (body <= 0 || body > 10 || getFieldValue(data, (byte) 6) == 0) {
			body = 10;
		}
		int ride = getFieldValue(data, (byte) 15);
		SpriteSet set;
		if (ride > 0 && ride < 32) {
			set = new SpriteSet("a_ride_" + ride);
		} else {
			set = new SpriteSet("a_p_" + body);
		}
		set.initialize();
		applyBytes(set, data, resolve);
		return set;
	}

	public static SpriteSet createFromBytesDefault(byte[] data) {
		return createFromBytesDefault(data, false);
	}

	/**
	 * The pet model the bytes describe, a_cw_<getBaseId> with the pet parts 11, 13 and 14.
	 */
	public static SpriteSet createFromBytesDefault(byte[] data, boolean resolve) {
		SpriteSet set = new SpriteSet("a_cw_" + getBaseId(data));
		set.initialize();
		set.setPartColored(readBits(data, 20, 3), readBits(data, 18, 2), 11);
		set.setPartColored(readBits(data, 10, 3), readBits(data, 8, 2), 13);
		set.setPartColored(readBits(data, 15, 3), readBits(data, 13, 2), 14);
		if (resolve) {
			set.resolveParts();
		}
		return set;
	}

	/**
	 * Sets every player part of the set from the bytes; the mount (15) is not a part.
	 */
	public static void applyBytes(SpriteSet set, byte[] data, boolean resolve) {
		if (set == null || data == null) {
			return;
		}
		for (byte type = 1; type <= 12; ++type) {
			if (type == 6) {
				set.setPairedPart(getFieldValue(data, type), getFieldFlags(data, type), getPairType(data));
			} else if (type != 7) {
				set.setPartColored(getFieldValue(data, type), getFieldFlags(data, type), type);
			}
		}
		if (resolve) {
			set.resolveParts();
		}
	}

	/**
	 * Random player bytes for a look of role creation: sex, job, body model and default parts of
	 * one CreateRoleScreen.seatTable row, and a face of that sex.
	 */
	public static byte[] generateRandom() {
		byte[] data = new byte[11];
		int[] seat = CreateRoleScreen.seatTable[DrawUtil.randomInt(CreateRoleScreen.seatTable.length)];
		DrawUtil.writeBits(data, 0, 1, seat[1]);
		DrawUtil.writeBits(data, 1, 4, seat[0]);
		DrawUtil.writeBits(data, 83, 4, seat[2]);
		Player.writeEffectPair(data, 0, seat[3], 0);
		Player.writeEffect(data, 2, seat[4], 0);
		Player.writeEffect(data, 1, seat[5], 0);
		Player.writeEffect(data, 5, seat[6], 0);
		for (int i = 0; i < CreateRoleScreen.colorTable.length; ++i) {
			byte[] faces = CreateRoleScreen.colorTable[i];
			if (faces[0] == seat[1] && faces.length > 1) {
				Player.writeEffect(data, 4, faces[1 + DrawUtil.randomInt(faces.length - 1)], 0);
				break;
			}
		}
		return data;
	}

	/** Model id of a player part type; 6 is the paired weapon. Unknown types give 0. */
	public static int getFieldValue(byte[] data, byte type) {
		switch (type) {
			case 1 :
				return readBits(data, 66, 4);
			case 2 :
				return readBits(data, 73, 3);
			case 3 :
				return readBits(data, 7, 6);
			case 4 :
				return readBits(data, 13, 4);
			case 5 :
				return readBits(data, 19, 6);
			case 6 :
				return readBits(data, 27, 5);
			case 8 :
				return readBits(data, 38, 4);
			case 9 :
				return readBits(data, 44, 4);
			case 10 :
				return readBits(data, 48, 5);
			case 11 :
				return readBits(data, 55, 3);
			case 12 :
				return readBits(data, 60, 4);
			case 15 :
				return readBits(data, 78, 5);
			default :
				return 0;
		}
	}

	/** Colour of a player part type; types written without colour (4, 10) give 0. */
	public static int getFieldFlags(byte[] data, byte type) {
		switch (type) {
			case 1 :
				return readBits(data, 64, 2);
			case 2 :
				return readBits(data, 70, 3);
			case 3 :
				return readBits(data, 5, 2);
			case 5 :
				return readBits(data, 17, 2);
			case 6 :
				return readBits(data, 25, 2);
			case 8 :
				return readBits(data, 36, 2);
			case 9 :
				return readBits(data, 42, 2);
			case 11 :
				return readBits(data, 53, 2);
			case 12 :
				return readBits(data, 58, 2);
			case 15 :
				return readBits(data, 76, 2);
			default :
				return 0;
		}
	}

	/** Variant (weapon type) of the paired weapon part. */
	public static int getPairType(byte[] data) {
		return readBits(data, 32, 4);
	}

	/** Sex bit of player bytes. */
	public static int getFlagBit(byte[] data) {
		return readBits(data, 0, 1);
	}

	/** Job of player bytes. */
	public static int getVersionField(byte[] data) {
		return readBits(data, 1, 4);
	}

	/** Body model n of a_p_<n> in player bytes. */
	public static int getLevel(byte[] data) {
		return readBits(data, 83, 4);
	}

	/** Base id of a_cw_<id> in pet bytes. */
	public static int getBaseId(byte[] data) {
		return readBits(data, 2, 6);
	}

	/** Bits past the end of the bytes read as 0. */
	private static int readBits(byte[] data, int bitOff, int bitCount) {
		int value = 0;
		for (int i = 0; i < bitCount; ++i) {
			int pos = bitOff + i;
			value <<= 1;
			if (data != null && (pos >> 3) < data.length && (data[pos >> 3] & (0x80 >> (pos & 7))) != 0) {
				value |= 1;
			}
		}
		return value;
	}

	/** Name part of the sheets of a part type, or null for a type without sheets. */
	public static String partName(int type) {
		switch (type) {
			case 0 :
				return "cw";
			case 1 :
				return "shoulder";
			case 2 :
				return "feet";
			case 3 :
				return "hair";
			case 4 :
				return "head";
			case 5 :
				return "body";
			case 6 :
				return "weapon";
			case 8 :
				return "hands";
			case 9 :
				return "wing";
			case 10 :
				return "tiara";
			case 11 :
				return "tail";
			case 12 :
				return "g";
			case 13 :
				return "cwe";
			case 14 :
				return "cwneck";
			default :
				return null;
		}
	}

	// ==================== Parts ====================

	public final void setPart(int id, int slot) {
		setPairedPart(id, 0, 0, slot);
	}

	public final void setPartColored(int id, int color, int slot) {
		setPairedPart(id, color, 0, slot);
	}

	/** The weapon (slot 6) with its variant. */
	public final void setPairedPart(int id, int color, int variant) {
		setPairedPart(id, color, variant, 6);
	}

	private void setPairedPart(int id, int color, int variant, int slot) {
		if (slot < 0 || slot >= partIds.length) {
			return;
		}
		partIds[slot] = id;
		partColors[slot] = color;
		partVariants[slot] = variant;
	}

	/** Model id set on a slot. */
	public final int getPartVariant(int slot) {
		if (slot < 0 || slot >= partIds.length) {
			return 0;
		}
		return partIds[slot];
	}

	/** Base name of the sheet a part entry draws, or null for none. */
	private String sheetOf(int entry) {
		int slot = slots[entry];
		if (slot >= 0 && slot < partIds.length && partIds[slot] > 0) {
			String part;
			if ((part = partName(slot)) == null) {
				return null;
			}
			if (part.equals("weapon") || part.equals("cwe")) {
				return part + "_" + partVariants[slot] + "_" + partIds[slot];
			}
			return part + "_" + partIds[slot];
		}
		if (sheetNames[entry].length() == 0) {
			return null;
		}
		return sheetNames[entry];
	}

	private int paletteOf(int entry) {
		int slot = slots[entry];
		if (slot >= 0 && slot < partIds.length && partIds[slot] > 0) {
			return partColors[slot];
		}
		return palettes[entry];
	}

	/**
	 * Binds every part to the sheet its entry and slot name, keeping a bound sheet of the same
	 * name and palette, and lists the distinct sheets in frames. Nothing is read.
	 */
	public final void prepareFrames() {
		if (parts == null) {
			return;
		}
		for (int entry = 0; entry < slots.length; ++entry) {
			int slot = slots[entry];
			String base = sheetOf(entry);
			int palette = paletteOf(entry);
			FrameSheet sheet = parts[slot];
			if (base == null) {
				parts[slot] = null;
			} else if (sheet == null || !base.equals(sheet.getBaseName()) || sheet.getIndex() != palette) {
				parts[slot] = new FrameSheet(base, palette);
			}
		}
		listFrames();
	}

	private void listFrames() {
		Vector list = new Vector();
		for (int slot = 0; slot < parts.length; ++slot) {
			if (parts[slot] != null && !list.contains(parts[slot])) {
				list.addElement(parts[slot]);
			}
		}
		frames = new FrameSheet[list.size()];
		list.copyInto(frames);
	}

	/** Gives the sheets still empty the frames and images other models already hold. */
	public final void collectFrames() {
		if (frames == null) {
			return;
		}
		for (int i = 0; i < frames.length; ++i) {
			FrameSheet sheet = frames[i];
			if (!sheet.hasFrames()) {
				sheet.loadCached();
			}
			if (sheet.hasFrames() && !sheet.hasImage()) {
				sheet.loadImage();
			}
		}
	}

	/** Loads each sheet still empty from the caches, its file or its pack. */
	public final void finishLoading() {
		if (frames == null) {
			return;
		}
		for (int i = 0; i < frames.length; ++i) {
			if (!frames[i].hasFrames() || !frames[i].hasImage()) {
				frames[i].loadAll();
			}
		}
	}

	/** Binds the parts after their ids changed and loads what is at hand. */
	public final void resolveParts() {
		prepareFrames();
		finishLoading();
	}

	/**
	 * Puts an arrived sheet in place of the empty parts of the same name: it takes the place of
	 * a part with its palette, and a part with another palette takes its frames and builds its
	 * own image.
	 */
	public final void replacePart(FrameSheet sheet) {
		if (parts == null || sheet == null) {
			return;
		}
		String base = sheet.getBaseName();
		for (int slot = 0; slot < parts.length; ++slot) {
			FrameSheet part = parts[slot];
			if (part != null && !part.hasImage() && base.equals(part.getBaseName())) {
				if (part.getIndex() == sheet.getIndex()) {
					parts[slot] = sheet;
				} else {
					if (!part.hasFrames()) {
						sheet.copyTo(part);
					}
					part.loadAll();
				}
			}
		}
		listFrames();
	}

	/** The sheets still without frames or image. */
	public final Vector getFrameList() {
		Vector list = new Vector();
		if (frames != null) {
			for (int i = 0; i < frames.length; ++i) {
				if (!frames[i].hasFrames() || !frames[i].hasImage()) {
					list.addElement(frames[i]);
				}
			}
		}
		return list;
	}

	/** Names of the sheet files ("<base>.f") still missing. */
	public final Vector getFileNames() {
		Vector names = new Vector();
		Vector missing = getFrameList();
		for (int i = 0; i < missing.size(); ++i) {
			String file = ((FrameSheet) missing.elementAt(i)).getBaseName() + ".f";
			if (!names.contains(file)) {
				names.addElement(file);
			}
		}
		return names;
	}

	/** A sheet of this set with frames, by base name. */
	public final FrameSheet findFrame(String base) {
		if (frames != null) {
			for (int i = 0; i < frames.length; ++i) {
				if (frames[i].hasFrames() && frames[i].getBaseName().equals(base)) {
					return frames[i];
				}
			}
		}
		return null;
	}

	/** A sheet of this set with an image, by base name and palette index. */
	public final FrameSheet frameAt(String base, int index) {
		if (frames != null) {
			for (int i = 0; i < frames.length; ++i) {
				if (frames[i].hasImage() && frames[i].getIndex() == index && frames[i].getBaseName().equals(base)) {
					return frames[i];
				}
			}
		}
		return null;
	}

	/** Drops this set's hold on its images; the frames stay. */
	public final void releaseImages() {
		if (parts == null) {
			return;
		}
		for (int slot = 0; slot < parts.length; ++slot) {
			if (parts[slot] != null) {
				parts[slot] = parts[slot].copy();
			}
		}
		listFrames();
	}

	/** Unbinds every part, so prepareFrames binds them anew. */
	public final void resetFrames() {
		if (parts != null) {
			for (int slot = 0; slot < parts.length; ++slot) {
				parts[slot] = null;
			}
		}
		frames = null;
	}

	/** File loaded and every bound sheet with frames and image. */
	public final boolean isReady() {
		if (!isLoaded() || frames == null) {
			return false;
		}
		for (int i = 0; i < frames.length; ++i) {
			if (!frames[i].hasFrames() || !frames[i].hasImage()) {
				return false;
			}
		}
		return true;
	}

	// ==================== File ====================

	public final boolean isLoaded() {
		return effects != null;
	}

	/** The file names no part. */
	public final boolean isEmpty() {
		return slots == null || slots.length == 0;
	}

	/** "s_" and the word after "a_", or "s_other" for a name without one. */
	public final String getPackName() {
		int end;
		if (name != null && name.startsWith("a_") && (end = name.indexOf('_', 2)) > 2) {
			return "s_" + name.substring(2, end);
		}
		return "s_other";
	}

	/** Loads the file, if not loaded, from the downloaded files or the jar pack. */
	public final void initialize() {
		if (isLoaded()) {
			return;
		}
		byte[] data;
		if ((data = GameState.getCachedBytes(name + ".s")) == null) {
			String pack = getPackName() + ".pak";
			if (GameState.indexFile != null && GameState.indexFile.hasEntryEndingWith(pack, name + ".s")) {
				load(ResourcePack.openPack("/" + pack));
				return;
			}
		}
		load(data);
	}

	/** Loads the file if needed and binds the parts. */
	public final void refresh() {
		initialize();
		resolveParts();
	}

	public final int load(ResourcePack pack) {
		if (pack == null) {
			return -1;
		}
		return load(pack.getData(name + ".s"));
	}

	/**
	 * Reads the file. Returns 0, -3 for no data and -5 for a read error; parts are then unbound
	 * and the model ids kept.
	 */
	public final int load(byte[] data) {
		if (data == null) {
			return -3;
		}
		InputStream is = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(is);
		try {
			int count = in.readByte();
			byte[] slots = new byte[count];
			String[] sheetNames = new String[count];
			byte[] palettes = new byte[count];
			// slotMap holds (slot, key) pairs as PartLayout.read looks keys up
			byte[] slotMap = new byte[count * 2];
			int slotCount = 0;
			for (int i = 0; i < count; ++i) {
				slotMap[2 * i] = slots[i] = in.readByte();
				slotMap[2 * i + 1] = in.readByte();
				sheetNames[i] = in.readUTF();
				palettes[i] = in.readByte();
				slotCount = Math.max(slotCount, slots[i] + 1);
			}
			PartLayout[] effects = new PartLayout[in.readUnsignedByte()];
			for (int i = 0; i < effects.length; ++i) {
				effects[i] = new PartLayout(0);
				effects[i].read(in, slotMap);
			}
			int actionCount = in.readByte();
			Animation[] actions = new Animation[0];
			for (int i = 0; i < actionCount; ++i) {
				int id = in.readByte();
				if (id >= actions.length) {
					Animation[] grown = new Animation[id + 1];
					System.arraycopy(actions, 0, grown, 0, actions.length);
					actions = grown;
				}
				(actions[id] = new Animation()).read(in);
			}
			this.slots = slots;
			this.sheetNames = sheetNames;
			this.palettes = palettes;
			this.effects = effects;
			this.actions = actions;
			this.parts = new FrameSheet[slotCount];
			this.frames = null;
		} catch (IOException e) {
			e.printStackTrace();
			return -5;
		} finally {
			DrawUtil.closeQuietly(is);
			DrawUtil.closeQuietly((InputStream) in);
		}
		return 0;
	}

	/** Gives this loaded set's file to the other set of the same name; its ids stay its own. */
	public final void shareFrom(SpriteSet other) {
		if (other == null || !isLoaded()) {
			return;
		}
		other.slots = slots;
		other.sheetNames = sheetNames;
		other.palettes = palettes;
		other.effects = effects;
		other.actions = actions;
		other.parts = new FrameSheet[parts.length];
		other.frames = null;
	}

	/** A set of the same file, ids and bound sheets that can be changed on its own. */
	public final SpriteSet copy() {
		SpriteSet copy = new SpriteSet(name);
		shareFrom(copy);
		System.arraycopy(partIds, 0, copy.partIds, 0, partIds.length);
		System.arraycopy(partColors, 0, copy.partColors, 0, partColors.length);
		System.arraycopy(partVariants, 0, copy.partVariants, 0, partVariants.length);
		if (parts != null) {
			System.arraycopy(parts, 0, copy.parts, 0, parts.length);
			copy.listFrames();
		}
		return copy;
	}

	// ==================== Actions ====================

	/**
	 * A fresh Animation of the action, drawn from this set and mirrored when flip is set; null
	 * when the set has no such action.
	 */
	public final Animation getAction(int actionId, boolean flip) {
		if (actions == null || actionId < 0 || actionId >= actions.length || actions[actionId] == null) {
			return null;
		}
		Animation animation = actions[actionId].copy();
		animation.sprite = this;
		animation.setPaused(flip);
		animation.anchorX = animation.getMaxWidth();
		animation.anchorY = animation.getMaxHeight();
		return animation;
	}
}
