/*
 * Builds outgoing messages and applies a few incoming ones. Each static builder serializes its
 * arguments into a byte buffer with a DataOutputStream and wraps the bytes in a Packet tagged with
 * a fixed short code; if writing throws an IOException, the builder returns null. The private
 * handlers go the other way: they parse this instance's payload with a DataInputStream and write
 * the result into GameState (the session player, its pets, the world map page and the
 * protection-lock fields). Every handler sets state to 1 before anything else, and every builder
 * and handler closes its streams in a finally block through DrawUtil.closeQuietly. Numbers are
 * big-endian as DataOutput writes them, and each string carries a two-byte length before its
 * modified UTF-8 bytes.
 */
package game.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.ChoiceDialog;
import unnamed.Container;
import unnamed.DrawUtil;
import unnamed.GameState;
import unnamed.MapData;
import unnamed.MovableActor;
import unnamed.Pet;
import unnamed.WorldMapPage;

public final class Packet {
	public int slot = -1;
	/**
	 * The bytes that follow the code. The builders fill it, and the handlers parse it from offset
	 * 0. It is null until something sets it.
	 */
	public byte[] payload = null;
	private int tag = 0;
	private Packet[] children = null;
	/**
	 * Every handler in this class sets this to 1 on entry, so it is 1 whichever path the handler
	 * leaves by.
	 */
	private byte state = 0;
	private int loadStage = 0;
	private int attempts = 0;
	private MovableActor owner = null;
	/**
	 * Both sizes are fixed once, in the static block at the bottom, from the screen width and the
	 * cell size.
	 */
	public static final int BUFFER_SIZE;
	public static final int BUFFER_SIZE2;

	/**
	 * Reads a page id from the first two bytes of the payload. An id in range closes any open
	 * screen, switches the player to that page, then reloads and redraws it. An id out of range
	 * closes the screen and falls back to page 0.
	 */
	private void handlePageSwitch() {
		this.state = 1;
		short id;
		// Page ids start at 84
		if ((id = DrawUtil.readShort(this.payload, 0)) < 84 || id >= 84 + GameState.tabCount) {
			GameState.session.player.closeScreen();
			GameState.session.player.pageIndex = 0;
			return;
		}
		// This branch closes a screen only when one is open; the fallback branch above closes it
		// unconditionally.
		if (GameState.session.player.currentScreen != null) {
			GameState.session.player.closeScreen();
		}
		GameState.session.player.pageIndex = id;
		GameState.session.player.reloadData();
		GameState.session.player.refreshView();
		// This is checked after the reload and refresh, so resetView runs only when the newly
		// selected page is not ready.
		if (!GameState.session.player.isReady()) {
			GameState.session.player.resetView();
		}
	}

	/**
	 * Code 29 with no payload assigned here. The other newEmptyPacket factories follow the same
	 * shape.
	 */
	public static Packet newEmptyPacket29() {
		return new Packet((short) 29);
	}

	/**
	 * Parses a count followed by that many MapData records, hands them to WorldMapPage and opens a
	 * new map page.
	 */
	private void readItemBatch() {
		this.state = 1;
		ByteArrayInputStream byteIn = new ByteArrayInputStream(this.payload);
		DataInputStream in = new DataInputStream(byteIn);

		try {
			short count;
			// A zero or negative count returns at once, leaving the world map locations untouched
			// and opening no page.
			if ((count = in.readShort()) <= 0) {
				return;
			}

			MapData[] locations = new MapData[count];

			for (int i = 0; i < locations.length; ++i) {
				// Records are read back to back, so each MapData.read call must consume exactly
				// one record. A truncated payload throws into the catch, and no page is opened.
				locations[i] = MapData.read(in);
			}

			WorldMapPage.setLocations(locations);
			(new WorldMapPage()).open();
		} catch (Exception e) {
			e.printStackTrace();
			this.state = 1;
			return;
		} finally {
			DrawUtil.closeQuietly(byteIn);
			DrawUtil.closeQuietly((InputStream) in);
		}

	}

	/**
	 * Code 120: a UTF string followed by one zero byte. For example, "ab" gives 2+2+1 = 5 bytes.
	 */
	public static Packet buildStringPacket(String name, byte count) {
		Packet packet = new Packet((short) 120);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeUTF(name);
			out.writeByte(0);
			result = packet;
			packet.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 121: a four-byte int, then a UTF string. For example, id 7 with "ab" makes 4+2+2 = 8
	 * bytes.
	 */
	public static Packet buildIntStringPacket(int id, String name) {
		Packet packet = new Packet((short) 121);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeInt(id);
			out.writeUTF(name);
			result = packet;
			result.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 122: an int, one byte, then a UTF string.
	 */
	public static Packet buildIntByteStringPacket(int id, byte count, String name) {
		Packet packet = new Packet((short) 122);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeInt(id);
			out.writeByte(count);
			out.writeUTF(name);
			result = packet;
			result.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 123: the payload comes whole from DrawUtil.intBytes, so no stream is used and there is
	 * no null-returning path.
	 */
	public static Packet buildIntPayloadPacket(int id) {
		Packet packet;
		(packet = new Packet((short) 123)).payload = DrawUtil.intBytes(id);
		return packet;
	}

	/**
	 * Code 124: two ints and a byte, always 9 bytes.
	 */
	public static Packet buildIntIntBytePacket(int first, int second, byte flag) {
		Packet packet = new Packet((short) 124);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeInt(first);
			out.writeInt(second);
			out.writeByte(flag);
			result = packet;
			result.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 126: two length-prefixed strings. For example, "ab" and "c" give 2+2+2+1 = 7 bytes, and
	 * the receiver can split them because each string carries its own length.
	 */
	public static Packet buildTwoStringPacket(String str1, String str2) {
		Packet packet = new Packet((short) 126);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeUTF(str1);
			out.writeUTF(str2);
			result = packet;
			result.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 127: a short, then a single byte, 3 bytes in all.
	 */
	public static Packet buildShortPacket(short s, byte count) {
		Packet packet = new Packet((short) 127);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeShort(s);
			out.writeByte(20);
			result = packet;
			result.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 128: an int, a short and two bytes, 8 bytes in all.
	 */
	public static Packet buildIntShortBytesPacket(int id, short s, byte b1, byte b2) {
		Packet packet = new Packet((short) 128);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeInt(id);
			out.writeShort(s);
			out.writeByte(20);
			out.writeByte(b2);
			result = packet;
			result.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 129: an int, then a byte, 5 bytes. Code 150 below uses the same layout.
	 */
	public static Packet buildIntBytePacket(int id, byte count) {
		Packet packet = new Packet((short) 129);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeInt(id);
			out.writeByte(count);
			result = packet;
			packet.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	public static Packet newEmptyPacket130() {
		return new Packet((short) 130);
	}

	/**
	 * Code 131: five ints in argument order, always 20 bytes.
	 */
	public static Packet buildFiveIntPacket(int first, int second, int third, int fourth, int fifth) {
		Packet packet = new Packet((short) 131);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeInt(first);
			out.writeInt(second);
			out.writeInt(third);
			out.writeInt(fourth);
			out.writeInt(fifth);
			result = packet;
			packet.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 132: two bytes written through a stream. Code 147 builds the same two-byte layout
	 * directly.
	 */
	public static Packet buildTwoBytePacket(byte b1, byte b2) {
		Packet packet = new Packet((short) 132);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeByte(b1);
			out.writeByte(b2);
			result = packet;
			packet.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 133: a lone two-byte short.
	 */
	public static Packet buildShortOnlyPacket(short s) {
		Packet packet = new Packet((short) 133);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeShort(s);
			result = packet;
			packet.payload = buffer.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 134: built the same way as code 123, from DrawUtil.intBytes.
	 */
	public static Packet buildIntValuePacket(int id) {
		Packet packet;
		(packet = new Packet((short) 134)).payload = DrawUtil.intBytes(id);
		return packet;
	}

	public static Packet newEmptyPacket11() {
		return new Packet((short) 11);
	}

	/**
	 * Builds login code 2 from three caller strings mixed with GameState values. The receiver
	 * reads the fields by position, so the write order here is the wire format.
	 */
	public static Packet buildLoginPacket(String firstField, String secondField, String lastField, boolean option) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		byte[] data;
		Packet result;
		try {
			// If any of these GameState strings is null, writeUTF throws NullPointerException. The
			// IOException catch does not take it, so it reaches the caller.
			out.writeUTF(GameState.accountName);
			out.writeUTF(firstField);
			out.writeUTF(secondField);
			out.writeUTF(GameState.serverId);
			out.writeUTF(GameState.clientVersion);
			out.writeUTF(GameState.platformName);
			out.writeUTF(GameState.channel);
			// Two zero bytes sit between the channel and the last string.
			out.writeByte(0);
			out.writeByte(0);
			out.writeUTF(lastField);
			data = buffer.toByteArray();
			result = new Packet((short) 2, data);
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 143: entryLimit + 1, the data length, the data, an int and a short. The payload is
	 * data.length + 10 bytes, so 6 bytes of data give 16.
	 */
	public static Packet buildDataBlockPacket(byte[] data, int value, short code) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			// writeShort keeps only the low 16 bits of entryLimit + 1; for example, entryLimit 9
			// writes 10.
			out.writeShort(GameState.entryLimit + 1);
			// A null data array throws NullPointerException here, outside the IOException catch.
			out.writeShort(data.length);
			out.write(data);
			out.writeInt(value);
			out.writeShort(code);
			result = new Packet((short) 143, buffer.toByteArray());
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Code 141: a one-byte length prefix, then the bytes. writeByte keeps only the low eight bits,
	 * so the prefix equals the length only for arrays of 0 to 255 bytes.
	 */
	public static Packet buildBytesPacket(byte[] dat) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeByte(dat.length);
			out.write(dat);
			return new Packet((short) 141, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 27: a short, then a byte, 3 bytes.
	 */
	public static Packet buildShortBytePacket(short s, byte count) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeShort(s);
			out.writeByte(count);
			return new Packet((short) 27, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code -114, the only negative code in this class, with no payload assigned.
	 */
	public static Packet newEmptyPacketNeg114() {
		return new Packet((short) -114);
	}

	/**
	 * Code 144: a byte, a short and a byte, 4 bytes.
	 */
	public static Packet buildByteShortBytePacket(byte b1, short s, byte b2) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeByte(b1);
			out.writeShort(s);
			out.writeByte(b2);
			return new Packet((short) 144, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 145 takes no arguments and carries only GameState.clientVersion as a UTF string.
	 */
	public static Packet buildNamePacket() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeUTF(GameState.clientVersion);
			return new Packet((short) 145, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 146: a byte, then an int, the reverse of code 129's order.
	 */
	public static Packet buildByteIntPacket(byte b, int id) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeByte(b);
			out.writeInt(id);
			return new Packet((short) 146, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 147: the two bytes go straight into the array, so there is no stream, no closing and no
	 * null result.
	 */
	public static Packet buildBytePairPacket(byte b1, byte b2) {
		Packet packet;
		(packet = new Packet((short) 147)).payload = new byte[]{b1, b2};
		return packet;
	}

	/**
	 * Code 119: a short, then a UTF string.
	 */
	public static Packet buildShortStringPacket(short s, String name) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeShort(s);
			out.writeUTF(name);
			return new Packet((short) 119, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 74: one UTF string. Codes 148 and 153 use exactly this layout and differ only in the
	 * code.
	 */
	public static Packet buildTextPacket(String text) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeUTF(text);
			return new Packet((short) 74, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 149: a byte, then a UTF string.
	 */
	public static Packet buildByteStringPacket(byte b, String name) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeByte(b);
			out.writeUTF(name);
			return new Packet((short) 149, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	public static Packet buildNamedTextPacket(String value) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeUTF(value);
			return new Packet((short) 148, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 150: an int, then a byte.
	 */
	public static Packet buildIntByteValuePacket(int id, byte count) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeInt(id);
			out.writeByte(count);
			return new Packet((short) 150, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Code 75: an int, then a short, 6 bytes.
	 */
	public static Packet buildIntShortPacket(int id, short s) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeInt(id);
			out.writeShort(s);
			return new Packet((short) 75, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Reads an int target and a short item, then stores the item as activeItem on the player or on
	 * one of its pets.
	 */
	private void handleSlotUpdate() {
		this.state = 1;
		ByteArrayInputStream byteIn = new ByteArrayInputStream(this.payload);
		DataInputStream in = new DataInputStream(byteIn);

		try {
			int targetId = in.readInt();
			short item = in.readShort();
			// Id 0 stands for the player, any other id for one of the player's pets
			if (targetId == 0) {
				GameState.session.player.activeItem = item;
			} else {
				Pet pet;
				// A pet id the player has no pet for is dropped silently, and nothing is changed.
				if ((pet = GameState.session.player.findPet(targetId)) == null) {
					return;
				}

				pet.activeItem = item;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			DrawUtil.closeQuietly(byteIn);
			DrawUtil.closeQuietly((InputStream) in);
		}

	}

	/**
	 * Code 153. Unlike the other builders, its failure path leaves the try and returns null at the
	 * end.
	 */
	public static Packet buildUtfPacket(String name) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeUTF(name);
			Packet packet = new Packet((short) 153, buffer.toByteArray());
			return packet;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return null;
	}

	/**
	 * Applies a newly opened protection lock. It reads the password and the change code, stores
	 * them with the flag set to 1 and protection enabled, refreshes the UI, and shows a one-button
	 * dialog with both values highlighted.
	 */
	private void handleProtectionLock() {
		this.state = 1;
		ByteArrayInputStream byteIn = new ByteArrayInputStream(this.payload);
		DataInputStream in = new DataInputStream(byteIn);

		try {
			String password = in.readUTF();
			String changeCode = in.readUTF();
			// All the lock state is assigned before the dialog is built, so a failure while
			// building the dialog still leaves the lock recorded.
			GameState.protectionFlag = 1;
			GameState.protectionPassword = password;
			GameState.protectionNewPassword = changeCode;
			GameState.refreshUi();
			GameState.protectionEnabled = true;
			Container dialog;
			(dialog = new ChoiceDialog(-1,
					"#00ff00恭喜！保护锁已开通！#\n" + "您的保护锁密码：\n#ff0000" + password + "#" + "\n修改码：\n" + "#ff0000" + changeCode + "#"
							+ "\n" + "请牢记。登录account.example,凭修改码可以对保护锁密码进行修改。",
					new String[] { "返回" }, null, true)).setListener(MainCanvas.instance);
			// The dialog's listener is set to MainCanvas.instance before closeAndUnstack is called
			// on it.
			dialog.closeAndUnstack();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			DrawUtil.closeQuietly(byteIn);
			DrawUtil.closeQuietly((InputStream) in);
		}

	}

	/**
	 * Code 154: a UTF string, then a byte.
	 */
	public static Packet buildStringBytePacket(String name, byte count) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeUTF(name);
			out.writeByte(count);
			return new Packet((short) 154, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Reads one byte, stores it as the protection flag, then reports the change.
	 */
	private void handleProtectionToggle() {
		this.state = 1;
		ByteArrayInputStream byteIn = new ByteArrayInputStream(this.payload);
		DataInputStream in = new DataInputStream(byteIn);

		try {
			byte flag = in.readByte();
			GameState.protectionFlag = flag;
			// A value of 1 shows the "on" message and 0 the "off" message. Any other value is
			// stored with no message.
			if (flag == 1) {
				GameState.showMessage("保护锁已开启");
			} else if (GameState.protectionFlag == 0) {
				GameState.showMessage("保护锁已关闭");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			DrawUtil.closeQuietly(byteIn);
			DrawUtil.closeQuietly((InputStream) in);
		}

	}

	/**
	 * Code 155: three UTF strings in argument order.
	 */
	public static Packet buildThreeStringPacket(String str1, String str2, String str3) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		Packet result;
		try {
			out.writeUTF(str1);
			out.writeUTF(str2);
			out.writeUTF(str3);
			result = new Packet((short) 155, buffer.toByteArray());
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Reads the new password as a UTF string and a flag byte, stores both, refreshes the UI and
	 * confirms with a message.
	 */
	private void handlePasswordChanged() {
		this.state = 1;
		ByteArrayInputStream byteIn = new ByteArrayInputStream(this.payload);
		DataInputStream in = new DataInputStream(byteIn);

		try {
			String password = in.readUTF();
			byte flag = in.readByte();
			// Both fields are assigned only after both reads succeed, so a payload too short for
			// the flag changes neither field.
			GameState.protectionPassword = password;
			GameState.protectionFlag = flag;
			GameState.refreshUi();
			GameState.showMessage("保护锁密码修改成功！");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			DrawUtil.closeQuietly(byteIn);
			DrawUtil.closeQuietly((InputStream) in);
		}

	}

	/**
	 * Code 156: one UTF string.
	 */
	public static Packet buildPasswordPacket(String str) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeUTF(str);
			return new Packet((short) 156, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Reads two bytes and acts on the second. A value of 1 enables protection and reports success;
	 * anything else disables it, reports failure and clears pendingPassword.
	 */
	private void handleUnlockResult() {
		this.state = 1;
		ByteArrayInputStream byteIn = new ByteArrayInputStream(this.payload);
		DataInputStream in = new DataInputStream(byteIn);

		try {
			// The first byte is read only to step past it.
			in.readByte();
			byte outcome;
			if ((outcome = in.readByte()) == 1) {
				GameState.protectionEnabled = true;
				GameState.showMessage("解锁成功");
				return;
			}

			GameState.protectionEnabled = false;
			GameState.showMessage("解锁失败");
			GameState.pendingPassword = "";
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			DrawUtil.closeQuietly(byteIn);
			DrawUtil.closeQuietly((InputStream) in);
		}

	}

	/**
	 * Code 151: a count of 1, then one entry prefixed by its two-byte length. The entry is built
	 * in its own buffer first, so its size is known before it is written.
	 */
	public static Packet buildTimedPacket(short s1, short s2, long t, short s3) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		ByteArrayOutputStream entryBuffer = null;
		DataOutputStream entryOut = null;

		try {
			// One entry, written with its length in front
			out.writeShort(1);
			entryBuffer = new ByteArrayOutputStream();
			(entryOut = new DataOutputStream(entryBuffer)).writeShort(s2);
			entryOut.writeLong(t);
			entryOut.writeShort(s3);
			// The entry is always 2+8+2 = 12 bytes, so the whole payload is 2+2+12 = 16 bytes.
			short entryLength = (short) entryBuffer.size();
			out.writeShort(entryLength);
			if (entryLength > 0) {
				out.write(entryBuffer.toByteArray());
			}

			return new Packet((short) 151, buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(entryOut);
			DrawUtil.closeQuietly(entryBuffer);
			DrawUtil.closeQuietly(buffer);
			DrawUtil.closeQuietly(out);
		}
	}

	static {
		// Two thirds of the screen width, rounded down by integer division; width 240 gives 480 /
		// 3 = 160.
		BUFFER_SIZE = (MainCanvas.screenWidth << 1) / 3;
		// Four times the cell size; for example, cellSize 16 gives 64.
		BUFFER_SIZE2 = DrawUtil.cellSize << 2;
	}
}
