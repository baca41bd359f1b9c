/*
 * Builds outgoing game packets and plays back one kind of incoming packet as a timed unit effect.
 * Each static stream encoder writes its fields big-endian through a DataOutputStream into a
 * ByteArrayOutputStream, wraps the bytes with a fixed short code, and returns null only when an
 * IOException is caught; a few encoders fill the payload directly instead. The private process
 * method re-reads the payload on every call, builds selector companions on the first call, then
 * advances until the companion animation ends. When it ends, process forces every dependency
 * packet to completion through finishAll and marks itself complete. The fields state, loadStep,
 * dependencies and attachment carry this progress between calls.
 */
package game.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import unnamed.Animation;
import unnamed.ChatMessage;
import unnamed.DrawUtil;
import unnamed.GameState;
import unnamed.Pet;
import unnamed.Selector;
import unnamed.SkillEffect;
import unnamed.SpriteSet;

public final class Packet
{
  /**
   * Equals two thirds of the screen width: a 240-pixel-wide screen gives 480 / 3 = 160. It is
   * evaluated once at class initialisation, so it keeps the value MainCanvas.screenWidth had at
   * that moment.
   */
  public static final int  BUFFER_SIZE               = (MainCanvas.screenWidth << 1) / 3;
  private static final int STATE_COMPLETE            = 1;
  private static final int LOAD_STEP_INITIAL         = 0;
  private static final int ATTACHMENT_IDX_SELECTOR   = 0;
  private static final int ATTACHMENT_IDX_ANIMATION  = 1;
  public int               slot                      = -1;
  public byte[]            payload                   = null;
  /**
   * process casts this to SpriteSet[] and reads index 0 for the selector sprites and index 1 for
   * the effect sprites. Any other type makes the cast throw inside the try, and the catch then
   * ends the packet.
   */
  public Object            attachment                = null;
  private int              tag                       = 0;
  /**
   * Packets that finishAll runs to completion before this packet applies its final effect; null
   * means there are none.
   */
  private Packet[]         dependencies    = null;
  /**
   * Zero while running. process sets STATE_COMPLETE on every path that ends playback, including
   * errors and a missing or dead unit.
   */
  private byte             state     = 0;
  /**
   * Counts process calls that get past the unit checks; only the call that sees LOAD_STEP_INITIAL
   * builds the companion selectors.
   */
  private int              loadStep               = 0;
  private int              timeout = 0;

  // Plays the unit's effect animation one step per call and applies the result once it ends.
  private void process()
  {
    // Without an active pursuit there is nothing to animate, so the packet ends at once instead of
    // waiting.
    if (MainCanvas.activePursuit == null)
    {
      state = STATE_COMPLETE;
      return;
    }

    try
    {
      // The payload is parsed from the start on every call because only loadStep survives between
      // calls. Skipped fields are still read so that later offsets stay aligned.
      final ByteArrayInputStream bis = new ByteArrayInputStream(payload);
      final DataInputStream dis = new DataInputStream(bis);
      dis.readShort();
      final byte unitId = dis.readByte();
      final byte mask = dis.readByte();
      // The signed count byte sizes the unit bitmap. Zero or a negative count leaves the bitmap
      // null and consumes no bitmap bytes; a count of 2 reads two bitmap bytes before the UTF
      // string.
      final byte[] bitmap = mask > 0 ? new byte[mask] : null;
      if (bitmap != null)
      {
        dis.readFully(bitmap);
      }
      dis.readUTF();
      final byte level = dis.readByte();
      dis.readByte();
      dis.readShort();
      // The read order fixes the layout: a short, the unit id, the count, the bitmap, a UTF
      // string, the level, a byte, a short, then this position short.
      final short position = dis.readShort();
      Packet[] savedDependencies = dependencies;
      final Pet pet = MainCanvas.activePursuit.findUnit((int) unitId);
      // A unit that is gone or dead ends the packet without running dependencies or spawning
      // sprites.
      if (pet == null || pet.isDead())
      {
        state = STATE_COMPLETE;
        return;
      }
      // These are the units selected by the bitmap. The array is indexed in parallel with the
      // companions built below, and its entries may be null.
      final Pet[] positions = MainCanvas.activePursuit.pickUnits(MainCanvas.activePursuit.units, bitmap, true);
      if (loadStep == LOAD_STEP_INITIAL)
      {
        pet.initLevel(level, 0);
        SpriteSet spriteSet;
        // Per-target selectors are made only when the selector sprite set exists and reports
        // ready. Otherwise the pet itself is the single companion, so its own animation drives the
        // timing.
        if ((spriteSet = ((SpriteSet[]) attachment)[ATTACHMENT_IDX_SELECTOR]) != null && spriteSet.isReady())
        {
          pet.companions = new Selector[positions.length];
          for (int i = 0; i < pet.companions.length; ++i)
          {
            if (positions[i] != null)
            {
              pet.companions[i] = new Selector(spriteSet);
              pet.companions[i].posX = positions[i].posX;
              pet.companions[i].posY = positions[i].posY;
              // Selectors start selected only when the pet is on team index 0.
              pet.companions[i].selected = pet.getTeamIndex() == 0;
              pet.companions[i].selectIndex(0, 0);
              // Registering hands each selector to the pursuit; process itself only polls its
              // animation.
              MainCanvas.activePursuit.registerSelector(pet.companions[i]);
            }
          }
        }
        else
        {
          pet.companions = new Selector[] { pet };
        }
      }
      // Incremented on every call that reaches this point, so the setup above never repeats while
      // the animation keeps running.
      ++loadStep;
      Animation animation = null;
      if (pet.companions != null)
      {
        // If several companions exist, the last non-null one supplies the animation that times the
        // effect.
        for (int k = 0; k < pet.companions.length; ++k)
        {
          if (pet.companions[k] != null)
          {
            animation = pet.companions[k].getItem();
          }
        }
      }
      // With no animation to wait for, dependencies are forced through, the effect sprites spawn
      // immediately, and the packet completes in this same call.
      if (animation == null)
      {
        finishAll(savedDependencies);
        MainCanvas.activePursuit.spawnSprites(positions, position, false, ((SpriteSet[]) attachment)[ATTACHMENT_IDX_ANIMATION]);
        MainCanvas.activePursuit.refreshUnits(positions);
        state = STATE_COMPLETE;
      }
      else
      {
        // When dependencies exist, the trigger frame spawns the effect sprites and refreshes the
        // units before the animation has ended.
        if (animation.isTriggerFrame() && savedDependencies != null)
        {
          MainCanvas.activePursuit.spawnSprites(positions, position, false, ((SpriteSet[]) attachment)[ATTACHMENT_IDX_ANIMATION]);
          MainCanvas.activePursuit.refreshUnits(positions);
        }
        if (animation.isFinished())
        {
          finishAll(savedDependencies);
          // At the end, a non-looping animation with dependencies spawns and refreshes again; in
          // every other case the targeted units are cleaned instead.
          if (animation.getLoopFrames() == null && savedDependencies != null)
          {
            MainCanvas.activePursuit.spawnSprites(positions, position, false, ((SpriteSet[]) attachment)[ATTACHMENT_IDX_ANIMATION]);
            MainCanvas.activePursuit.refreshUnits(positions);
          }
          else
          {
            MainCanvas.activePursuit.cleanUnits(positions);
          }
          // Clears companions so the pet keeps no selectors from this effect after completion.
          pet.companions = null;
          state = STATE_COMPLETE;
        }
      }
    }
    catch (Exception e)
    {
      // Any parse or playback error ends the packet rather than leaving it in progress; the stack
      // trace is the only record.
      e.printStackTrace();
      state = STATE_COMPLETE;
    }
  }

  /**
   * Runs each packet synchronously, in array order, by calling execute until isFinished holds, so
   * every dependency's effect is applied before the caller applies its own. A null array does
   * nothing.
   */
  private static void finishAll(final Packet[] packets)
  {
    if (packets == null)
    {
      return;
    }
    for (int i = 0; i < packets.length; i++)
    {
      while (!packets[i].isFinished())
      {
        packets[i].execute();
      }
    }
  }

  /**
   * Three-byte payload under code 34: the short big-endian, then the byte.
   */
  public static Packet encodeShortByte(final short shortValue, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue);
      data.writeByte(byteValue);
      // DataOutputStream writes straight through to the byte stream, so toByteArray already holds
      // every field without a flush.
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 34, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      // The finally block closes both streams after the return value has been computed; closing a
      // ByteArrayOutputStream does not affect bytes already copied out.
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Five bytes under code 39: the int, then the byte.
   */
  public static Packet encodeIntWithByte(final int intValue, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      data.writeByte(byteValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 39, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Four-byte int payload under code 40.
   */
  public static Packet encodeInt(final int value)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(value);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 40, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Two-byte payload under code 42.
   */
  public static Packet encodeBytePair(final byte value1, final byte value2)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeByte(16);
      data.writeByte(1);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 42, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Sets the payload directly from DrawUtil.intToBytes instead of using a stream, so there is no
   * IOException path and the result is never null.
   */
  public static Packet encodeIntData(final int intValue)
  {
    final Packet packet = new Packet((short) 50);
    packet.payload = DrawUtil.intToBytes(intValue);
    return packet;
  }

  /**
   * Five bytes under code 51: the int, then the byte. encodeIntAndFlag and encodeIntAndKind use
   * the same layout with codes 59 and 54.
   */
  public static Packet encodeIntAndByte(final int intValue, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      data.writeByte(byteValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 51, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Same direct-payload approach as encodeIntData, under code 58.
   */
  public static Packet encodeIntBlob(final int intValue)
  {
    final Packet packet = new Packet((short) 58);
    packet.payload = DrawUtil.intToBytes(intValue);
    return packet;
  }

  /**
   * Same int-then-byte layout as encodeIntAndByte, under code 59.
   */
  public static Packet encodeIntAndFlag(final int intValue, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      data.writeByte(byteValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 59, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Same int-then-byte layout as encodeIntAndByte, under code 54.
   */
  public static Packet encodeIntAndKind(final int intValue, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      data.writeByte(byteValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 54, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Eight bytes under code 56: the two ints in argument order.
   */
  public static Packet encodeIntPair(final int intValue1, final int intValue2)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue1);
      data.writeInt(intValue2);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 56, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Fourteen bytes under code 60: the selfId int, the petId short, a zero int, then the item-table
   * id looked up from petId.
   */
  public static Packet encodeIntShortInt(final int selfId, final short petId, final int tgtId)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(selfId);
      data.writeShort(petId);
      data.writeInt(0);
      // GameState.gameData must be non-null here. A failure in the lookup is not an IOException,
      // so it propagates to the caller.
      data.writeInt(GameState.gameData.itemTable.getIdOf(petId));
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 60, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Thirteen bytes under code 61: two shorts, the byte, the item-table id of the first short, then
   * a second int chosen by the byte.
   */
  public static Packet encodeShortPairByte(final short shortValue1, final short shortValue2, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue1);
      data.writeShort(shortValue2);
      data.writeByte(byteValue);
      data.writeInt(GameState.gameData.itemTable.getIdOf(shortValue1));
      // A byte value of 2 writes zero in place of the second id; any other value looks up the
      // second short. For example, byteValue 2 gives the ids [id(first), 0].
      if (byteValue == 2)
      {
        data.writeInt(0);
      }
      else
      {
        data.writeInt(GameState.gameData.itemTable.getIdOf(shortValue2));
      }
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 61, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Same layout as encodeShortPairByte, but both looked-up ids are always written, under code 62.
   */
  public static Packet encodeShortPairByteB(final short shortValue1, final short shortValue2, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue1);
      data.writeShort(shortValue2);
      data.writeByte(byteValue);
      data.writeInt(GameState.gameData.itemTable.getIdOf(shortValue1));
      data.writeInt(GameState.gameData.itemTable.getIdOf(shortValue2));
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 62, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Variable-length chat payload under code 20.
   */
  public static Packet encodeItem(final ChatMessage chatMessage)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeByte(chatMessage.channel);
      // writeUTF prefixes a two-byte length. It throws UTFDataFormatException, an IOException,
      // when the encoded text exceeds 65535 bytes, and this method then returns null.
      data.writeUTF(chatMessage.text);
      data.writeInt(chatMessage.subType);
      // A null target name is sent as an empty string, so the field is always present as just its
      // two zero length bytes.
      data.writeUTF(chatMessage.targetName == null ? "" : chatMessage.targetName);
      data.write(chatMessage.highlight);
      // The entry count is one byte, followed by three bytes per entry: a byte and a short. Two
      // entries add 1 + 2 × 3 = 7 bytes.
      data.writeByte(chatMessage.linkData == null ? 0 : chatMessage.linkData.length);
      if (chatMessage.linkData != null)
      {
        for (int i = 0; i < chatMessage.linkData.length; ++i)
        {
          data.writeByte(chatMessage.linkData[i][0]);
          data.writeShort(chatMessage.linkData[i][1]);
        }
      }
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 20, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Four-byte int payload under code 10; encodeInt and encodeIntValue use the same layout with
   * codes 40 and 73.
   */
  public static Packet encodeIntId(final int intValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 10, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  public static Packet encodeShortList(final short shortValue, final Vector list)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue);
      // A null list omits the count byte entirely, so the item-table id follows the short
      // directly; an empty list writes a count of zero. Each element must be a SkillEffect and
      // adds three bytes.
      if (list != null)
      {
        final int size = list.size();
        data.writeByte(size);
        for (int i = 0; i < size; ++i)
        {
          final SkillEffect skillEffect = (SkillEffect) list.elementAt(i);
          data.writeByte(skillEffect.rangeType);
          data.writeByte(skillEffect.targetType);
          data.writeByte(skillEffect.type);
        }
      }
      // The trailing id is looked up from the leading short.
      data.writeInt(GameState.gameData.itemTable.getIdOf(shortValue));
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 65, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  public static Packet encodeShortArray(final short[] pairs)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    // A null array returns null after closing the streams here, because the finally block below
    // has not been entered yet.
    if (pairs == null)
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
      return null;
    }
    try
    {
      // The array needs at least six elements: indexes 0 and 5 are written first, and indexes 1 to
      // 4 are filtered.
      data.writeShort(pairs[0]);
      data.writeShort(pairs[5]);
      byte count = 0;
      // Slots 1 to 4 that hold -1 are neither counted nor written. For example, {7, 3, -1, 9, -1,
      // 2} writes 7, 2, count 2, then 3 and 9.
      for (int i = 1; i < 5; ++i)
      {
        if (pairs[i] != -1)
        {
          ++count;
        }
      }
      data.writeByte(count);
      for (int i = 1; i < 5; ++i)
      {
        if (pairs[i] != -1)
        {
          data.writeShort(pairs[i]);
        }
      }
      // The trailing id comes from index 0.
      data.writeInt(GameState.gameData.itemTable.getIdOf(pairs[0]));
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 66, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Eight bytes under code 67; unlike the other lookups, this id is taken from the second short.
   */
  public static Packet encodeShortPair(final short shortValue1, final short shortValue2)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue1);
      data.writeShort(shortValue2);
      data.writeInt(GameState.gameData.itemTable.getIdOf(shortValue2));
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 67, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  public static Packet encodeByteIntString(final byte byteValue, final int intValue, final String text)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeByte(byteValue);
      data.writeInt(intValue);
      // A null text is sent as an empty string under code 70.
      data.writeUTF(text == null ? "" : text);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 70, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Five bytes under code 71: the byte, then the int.
   */
  public static Packet encodeByteInt(final byte byteValue, final int intValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeByte(byteValue);
      data.writeInt(intValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 71, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Three bytes under code 72, in argument order.
   */
  public static Packet encodeThreeBytes(final byte byteValue1, final byte byteValue2, final byte byteValue3)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeByte(byteValue1);
      data.writeByte(byteValue2);
      data.writeByte(byteValue3);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 72, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  public static Packet encodeIntValue(final int intValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 73, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Writes nine shorts, four from row 0 and then five from row 1, for 18 bytes under code 80. Each
   * int keeps only its low 16 bits. Shorter rows throw ArrayIndexOutOfBoundsException, which the
   * IOException catch does not handle.
   */
  public static Packet encodeIntGrid(final int[][] gridValues)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(gridValues[0][0]);
      data.writeShort(gridValues[0][1]);
      data.writeShort(gridValues[0][2]);
      data.writeShort(gridValues[0][3]);
      data.writeShort(gridValues[1][0]);
      data.writeShort(gridValues[1][1]);
      data.writeShort(gridValues[1][2]);
      data.writeShort(gridValues[1][3]);
      data.writeShort(gridValues[1][4]);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 80, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Same three-byte short-then-byte layout as encodeShortByte, under code 81.
   */
  public static Packet encodeShortByteA(final short shortValue, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue);
      data.writeByte(byteValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 81, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Nine bytes under code 82: the int, two shorts, then the byte.
   */
  public static Packet encodeIntShortsByte(final int intValue, final short shortValue1, final short shortValue2, final byte byteValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      data.writeShort(shortValue1);
      data.writeShort(shortValue2);
      data.writeByte(byteValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 82, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Code 41 with a null payload field rather than an empty array.
   */
  public static Packet emptyPacket()
  {
    return new Packet((short) 41, null);
  }

  /**
   * Six bytes under code 86: the int, then the short.
   */
  public static Packet encodeIntShort(final int intValue, final short shortValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeInt(intValue);
      data.writeShort(shortValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 86, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Four bytes under code 87, with no item-table lookup, unlike encodeShortPair.
   */
  public static Packet encodeShortPairB(final short shortValue1, final short shortValue2)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue1);
      data.writeShort(shortValue2);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 87, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Four-byte payload under code 83.
   */
  public static Packet encodeShortBytes(final short shortValue, final byte byteValue1, final byte byteValue2)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue);
      data.writeByte(byteValue1);
      data.writeByte(0);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 83, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * 26 bytes under code 84: the five arguments in order (10 bytes), then the four item-table stats
   * as ints.
   */
  public static Packet encodeStatusA(final short shortValue, final int intValue, final byte byteValue, final short shortValue2, final byte byteValue2)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue);
      data.writeInt(intValue);
      data.writeByte(byteValue);
      data.writeShort(shortValue2);
      data.writeByte(byteValue2);
      // The stats are read when the packet is built, so they reflect the item table's values at
      // that moment.
      data.writeInt(GameState.gameData.itemTable.getStatA());
      data.writeInt(GameState.gameData.itemTable.getStatB());
      data.writeInt(GameState.gameData.itemTable.getStatC());
      data.writeInt(GameState.gameData.itemTable.getStatD());
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 84, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Same fields as encodeStatusA with the byte and int swapped, so 26 bytes under code 85.
   */
  public static Packet encodeStatusB(final short shortValue, final byte byteValue, final int intValue, final short shortValue2, final byte byteValue2)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue);
      data.writeByte(byteValue);
      data.writeInt(intValue);
      data.writeShort(shortValue2);
      data.writeByte(byteValue2);
      data.writeInt(GameState.gameData.itemTable.getStatA());
      data.writeInt(GameState.gameData.itemTable.getStatB());
      data.writeInt(GameState.gameData.itemTable.getStatC());
      data.writeInt(GameState.gameData.itemTable.getStatD());
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 85, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Eleven bytes under code 16: the short, three bytes, then the int.
   */
  public static Packet encodeShortBytesInt(final short shortValue, final byte byteValue1, final byte byteValue2, final byte byteValue3, final int intValue)
  {
    final ByteArrayOutputStream buff = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buff);
    try
    {
      data.writeShort(shortValue);
      data.writeByte(byteValue1);
      data.writeByte(byteValue2);
      data.writeByte(byteValue3);
      data.writeInt(intValue);
      final byte[] payload = buff.toByteArray();
      return new Packet((short) 16, payload);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      DrawUtil.closeQuietly(buff);
      DrawUtil.closeQuietly(data);
    }
    return null;
  }

  /**
   * Builds the four bytes by hand. The short is split high byte first, matching DataOutputStream's
   * order, so 0x0123 gives 0x01 then 0x23.
   */
  public static Packet encodeByteShortByte(final byte byteValue1, final short shortValue, final byte byteValue2)
  {
    final Packet packet = new Packet((short) 90);
    packet.payload = new byte[4];
    packet.payload[0] = byteValue1;
    packet.payload[1] = (byte) (shortValue >> 8);
    packet.payload[2] = (byte) shortValue;
    packet.payload[3] = 20;
    return packet;
  }

  /**
   * Same direct int payload as encodeIntData, under code 91.
   */
  public static Packet encodeIntBlob2(final int intValue)
  {
    final Packet packet = new Packet((short) 91);
    packet.payload = DrawUtil.intToBytes(intValue);
    return packet;
  }
}
