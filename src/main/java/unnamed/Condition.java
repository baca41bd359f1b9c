/*
 * Holds one condition record loaded from a binary stream and tests it against the current
 * session's player and global game state. read fills the type, the invert byte and the payload.
 * isSatisfied then parses the payload according to the type and negates its answer when the invert
 * byte is nonzero. The other methods parse the same payload for type 2 (a short key, a name, a
 * target byte, a progress byte) or type 7 (an int item code, a name, a required count byte) to
 * look up values, reset progress or build display text. Every parse opens fresh streams over data,
 * so clearCount's rewrite is seen by later calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Condition {

  public byte type;
  /**
   * Zero keeps the evaluated result; any other value negates it in isSatisfied.
   */
  private byte invert;
  /**
   * Raw length byte as read; only its unsigned value sizes the payload array.
   */
  private byte length;
  /**
   * Type-specific payload; every reader parses it from offset 0, so the field order must match the
   * layout of the type.
   */
  public byte[] data;

  private Condition(byte type) {
    this.type = type;
  }

  /**
   * Record layout is type byte, invert byte, length byte, then length payload bytes. The length is
   * taken as an unsigned byte, so payloads of up to 255 bytes load.
   */
  public static Condition read(DataInputStream input) throws IOException {
    Condition condition = new Condition(input.readByte());
    condition.invert = input.readByte();
    condition.length = input.readByte();
    // Masking keeps a length byte of 0xC8 at 200 instead of -56, which would make the allocation
    // throw.
    condition.data = new byte[condition.length & 0xFF];
    // Throws EOFException if the stream ends before the payload is complete, so no partial record
    // is returned.
    input.readFully(condition.data);
    return condition;
  }

  /**
   * Parses the payload per type and compares it with player or game state. Unknown types leave
   * result false, which a nonzero invert byte turns to true.
   */
  public final boolean isSatisfied() {
    // A second stream pair over the same bytes; type 13 reads from this one, and since both start
    // at offset 0 it sees the same values.
    ByteArrayInputStream buffer = new ByteArrayInputStream(data);
    DataInputStream buf = new DataInputStream(buffer);
    boolean result = false;
    try {
      // Requires an active session with a player; it is read before the type switch, even for
      // types that never use it.
      Player player = GameState.session.player;
      ByteArrayInputStream bytesIn = new ByteArrayInputStream(this.data);
      DataInputStream bufIn = new DataInputStream(bytesIn);
      switch (this.type) {
        case 0:
          // Traced through the final inversion, type 0 yields true whatever the invert byte holds:
          // invert 0 gives true, and invert 1 gives false, which is then negated to true.
          result = this.invert == 0;
          break;

        case 1:
          byte minGrade = bufIn.readByte();
          result = player.grade >= minGrade;
          break;

        case 2:
          // The key and name are read only to reach the two count bytes. The result compares the
          // stored progress byte with the stored target, not live state: target 5 with progress 3
          // gives false.
          short value2 = bufIn.readShort();
          String achName = bufIn.readUTF();
          byte count = bufIn.readByte();
          byte matched = bufIn.readByte();
          if (matched >= count) {
            result = true;
          } else {
            result = false;
          }
          break;

        case 3:
          int goldMinimum = bufIn.readInt();
          int playerGold = player.getCoinGold();
          result = playerGold >= goldMinimum;
          break;

        case 4:
          int silverMinimum = bufIn.readInt();
          int playerSilver = player.getCoinSilver();
          result = playerSilver >= silverMinimum;
          break;

        case 5:
          int copperMinimum = bufIn.readInt();
          int playerCopper = player.getCoinCopper();
          result = playerCopper >= copperMinimum;
          break;

        case 6:
          short expBase = bufIn.readShort();
          int expLevel = player.expLimit;
          result = expLevel >= expBase;
          break;

        case 7:
          // The name is read only to reach the minimum count byte; a minimum of 3 with 2 held
          // gives false.
          int itemId = bufIn.readInt();
          String itemName = bufIn.readUTF();
          byte itemMin = bufIn.readByte();
          int itemCount = GameState.session.player.countItemsOf(itemId);
          result = itemCount >= itemMin;
          break;

        case 8:
          int keyIteamId = bufIn.readInt();
          String keyItemName = bufIn.readUTF();
          boolean bHave = GameState.session.player.hasItemCode(keyIteamId);
          result = bHave;
          break;

        case 9:
          // Only the short is used; the name string is consumed and ignored.
          short keyValue = bufIn.readShort();
          String variableName = bufIn.readUTF();
          boolean b = GameState.hasFlagSet(keyValue);
          result = b;
          break;

        case 10:
          short flagId = bufIn.readShort();
          String opName = bufIn.readUTF();
          // True when any quest is found for the stored slot number.
          QuestInfo questInfo = GameState.findQuestBySlot(flagId);
          result = questInfo != null;
          break;

        case 11:
          byte targetValue = bufIn.readByte();
          // Exact match, unlike the threshold tests in the other cases.
          result = player.level == targetValue;
          break;

        case 12:
          short mapId = bufIn.readShort();
          String state = bufIn.readUTF();
          int userInput = GameState.mapId;
          result = mapId == userInput;
          break;

        case 13:
          // The first clause already implies the second, so the result equals minValue <= 0 and
          // maxValue never changes it: min 0 gives true, min 3 gives false.
          byte minValue = buf.readByte();
          byte maxValue = buf.readByte();
          if (minValue == 0 && maxValue <= 0 || minValue <= 0) {
            result = true;
          } else {
            result = false;
          }
          break;

        case 14:
          // Same test as type 13, read from bufIn instead.
          byte minUnknown = bufIn.readByte();
          byte maxUnknown = bufIn.readByte();
          if (minUnknown == 0 && maxUnknown <= 0 || minUnknown <= 0) {
            result = true;
          } else {
            result = false;
          }
          break;

        case 15:
          result = player.kind == 1;
          break;

        case 16:
          result = player.targetId != -1;
          break;

        case 17:
          byte level = bufIn.readByte();
          boolean hasBuff = player.hasBuff(level);
          result = hasBuff;
          break;

        case 18:
          int hpThreshold = bufIn.readInt();
          result = player.vitalityBase >= hpThreshold;
          break;

        case 19:
          int secondaryHp = bufIn.readInt();
          result = player.energy >= secondaryHp;
          break;

        case 20:
          short vitality = bufIn.readShort();
          result = player.currentVitality >= vitality;
          break;

        case 21:
          short strength = bufIn.readShort();
          result = player.currentStrength >= strength;
          break;

        case 22:
          short intellect = bufIn.readShort();
          result = player.currentIntellect >= intellect;
          break;

        case 23:
          short agility = bufIn.readShort();
          result = player.currentAgility >= agility;
          break;

        case 24:
          byte requiredLevel = bufIn.readByte();
          boolean satisfied = GameState.darkResist >= requiredLevel;
          result = satisfied;
          break;

        default:
          break;
      }

      // Only the inner pair is closed here; the outer pair is closed in finally on every path.
      DrawUtil.closeQuietly((InputStream) bufIn);
      DrawUtil.closeQuietly(bytesIn);
      return this.invert == 0 ? result : !result;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      DrawUtil.closeQuietly(buffer);
      DrawUtil.closeQuietly((InputStream) buf);
    }
  }

  /**
   * For a type-2 record whose key equals keyId, returns its target byte widened to int, so stored
   * values above 127 come back negative and 0xFF reads as -1. Any other type or key, or a read
   * failure, gives -1.
   */
  public final int findValue(int keyId) {
    if (type != 2) {
      return -1;
    } else {
      ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
      DataInputStream byteIn = new DataInputStream(bytesIn);

      try {
        short val = byteIn.readShort();
        String name = byteIn.readUTF();
        byte arg = byteIn.readByte();
        return val == keyId ? arg : -1;
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        DrawUtil.closeQuietly((InputStream) byteIn);
        DrawUtil.closeQuietly(bytesIn);
      }

      return -1;
    }
  }

  /**
   * Rebuilds a type-2 payload with the same key, name and target and a progress byte of 0. A
   * payload that had no progress byte gains one. If a read fails, data is left unchanged because
   * it is assigned only after all writes.
   */
  public final void clearCount() {
    if (type != 2) {
      return;
    }
    ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
    DataInputStream bufIn = new DataInputStream(bytesIn);

    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
    DataOutputStream bufOut = new DataOutputStream(bytesOut);
    try {
      short questId = bufIn.readShort();
      String idStr = bufIn.readUTF();
      byte maxVal = bufIn.readByte();

      bufOut.writeShort(questId);
      bufOut.writeUTF(idStr);
      bufOut.writeByte(maxVal);
      bufOut.writeByte(0);
      data = bytesOut.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      DrawUtil.closeQuietly((InputStream) bufIn);
      DrawUtil.closeQuietly(bytesIn);
      DrawUtil.closeQuietly(bufOut);
      DrawUtil.closeQuietly(bytesOut);
    }
  }

  /**
   * Returns the progress byte, the fourth field, when the key matches; otherwise -1, which is also
   * what a stored 0xFF returns.
   */
  public final byte findCount(short keyId) {
    if (type != 2) {
      return -1;
    } else {
      ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
      DataInputStream byteIn = new DataInputStream(bytesIn);

      try {
        short val = byteIn.readShort();
        String name = byteIn.readUTF();
        byte maxVal = byteIn.readByte();
        byte progress = byteIn.readByte();
        return val == keyId ? progress : -1;
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        DrawUtil.closeQuietly((InputStream) byteIn);
        DrawUtil.closeQuietly(bytesIn);
      }

      return -1;
    }
  }

  /**
   * Returns the stored name for a matching key; another type, another key or a truncated payload
   * gives null.
   */
  public final String findName(short keyId) {
    if (type != 2) {
      return null;
    } else {
      ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
      DataInputStream byteIn = new DataInputStream(bytesIn);

      try {
        short val = byteIn.readShort();
        String name = byteIn.readUTF();
        return val == keyId ? name : null;
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        DrawUtil.closeQuietly((InputStream) byteIn);
        DrawUtil.closeQuietly(bytesIn);
      }

      return null;
    }
  }

  /**
   * Builds progress text for a type-2 record: a fixed prefix, the name between #ffff00 and #, then
   * progress over target between #ff0000 and #. Returns null for other types or on a read failure.
   */
  public final String describe() {
    if (type != 2) {
      return null;
    } else {
      ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
      DataInputStream byteIn = new DataInputStream(bytesIn);

      try {
        short val = byteIn.readShort();
        String name = byteIn.readUTF();
        byte maxVal = byteIn.readByte();
        byte progress = byteIn.readByte();
        StringBuffer buffer = new StringBuffer("\u6d88\u706d");
        buffer
            .append(new StringBuffer().append("#ffff00").append(name).append("#").toString());
        // Progress is capped at the target for display: progress 7 with target 5 shows 5/5, and
        // progress 2 shows 2/5.
        buffer.append(new StringBuffer().append(" #ff0000").append(progress > maxVal ? maxVal : progress).append("/").append(maxVal).append("#").toString());
        return buffer.toString();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        DrawUtil.closeQuietly((InputStream) byteIn);
        DrawUtil.closeQuietly(bytesIn);
      }

      return null;
    }
  }

  /**
   * Same text layout as describe for a type-7 record, with a different fixed prefix and the
   * player's current count of the item code as the numerator.
   */
  public final String describeReward() {
    if (type != 7) {
      return null;
    } else {
      ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
      DataInputStream byteIn = new DataInputStream(bytesIn);

      try {
        int itemCode = byteIn.readInt();
        String itemName = byteIn.readUTF();
        byte requiredCount = byteIn.readByte();
        int playerCount = GameState.session.player.countItemsOf(itemCode);
        StringBuffer buffer = new StringBuffer("\u83b7\u5f97");
        buffer
            .append(new StringBuffer().append("#ffff00").append(itemName).append("#").toString());
        // Holding 10 of a required 4 shows 4/4; holding 1 shows 1/4.
        buffer.append(new StringBuffer().append(" #ff0000").append(playerCount > requiredCount ? requiredCount : playerCount).append("/").append(requiredCount).append("#").toString());
        return buffer.toString();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        DrawUtil.closeQuietly((InputStream) byteIn);
        DrawUtil.closeQuietly(bytesIn);
      }

      return null;
    }
  }

  /**
   * Type-7 counterpart of findValue: returns the required count byte when the int item code equals
   * keyId, else -1.
   */
  public final int findValueByKey(int keyId) {
    if (type != 7) {
      return -1;
    } else {
      ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
      DataInputStream byteIn = new DataInputStream(bytesIn);

      try {
        int key = byteIn.readInt();
        String name = byteIn.readUTF();
        byte value = byteIn.readByte();
        return key == keyId ? value : -1;
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        DrawUtil.closeQuietly((InputStream) byteIn);
        DrawUtil.closeQuietly(bytesIn);
      }

      return -1;
    }
  }
}
