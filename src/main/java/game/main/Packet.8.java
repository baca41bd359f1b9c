/*
 * Builds and parses the client's binary messages, where each Packet carries an opcode, a flags
 * byte, a target id and a raw payload. The static factories write typed fields through a
 * DataOutputStream over a ByteArrayOutputStream and wrap the bytes under a fixed opcode, while
 * read does the reverse from a framed stream. serialize and serializeWithId frame a packet as
 * opcode, packed flags, an optional int id and a two-byte payload length, and encodeList joins
 * several frames behind a count byte into one string. removeObject and loadObjects apply a
 * received payload to the shared GameState, removing or adding a leader unit together with its
 * group members. Write and read failures are printed and turned into null, a partly built packet
 * or placeholder bytes rather than thrown.
 */
package game.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import unnamed.DrawUtil;
import unnamed.GameState;
import unnamed.MovableActor;
import unnamed.Pet;
import unnamed.Player;
import unnamed.PlayerUnit;
import unnamed.SpriteSet;
import unnamed.TileMap;

public final class Packet {
   /**
    * Sets state to 1, then removes the unit named by targetId from GameState. If no unit has that
    * id, the id is dropped from the session player's companions instead. Otherwise every child
    * from getChildren is removed by its own code before the leader itself, so no member is left in
    * GameState once the leader is gone.
    */
   private void removeObject() {
      this.state = 1;
      PlayerUnit unit;
      if((unit = GameState.getUnit(this.targetId)) == null) {
         GameState.session.player.removeCompanion(this.targetId);
      } else {
         Vector members;
         // A null result means the unit has no members, and the loop is skipped.
         if((members = unit.getChildren()) != null) {
            for(int i = 0; i < members.size(); ++i) {
               PlayerUnit member = (PlayerUnit)members.elementAt(i);
               GameState.removeUnit(member.code);
            }
         }

         GameState.removeUnit(this.targetId);
      }
   }

   /**
    * Decodes a leader and its group from payload and registers them in GameState, then leaves
    * state at 1. The order of reads is the wire order: zone int, tile x and y bytes, tier, a
    * byte-length model, label, flags, group id, second code, rank, an optional pet model, a member
    * count, then one record per member of the same shape but without zone or position. An
    * IOException only prints its trace, so units already added before the failure stay in
    * GameState.
    */
   private void loadObjects() {
      this.state = 1;
      ByteArrayInputStream in = new ByteArrayInputStream(this.payload);
      DataInputStream dataIn = new DataInputStream(in);

      try {
         int zone = dataIn.readInt();
         byte tileX = dataIn.readByte();
         byte tileY = dataIn.readByte();
         PlayerUnit leader;
         (leader = new PlayerUnit()).code = this.targetId;
         leader.zone = zone;
         leader.tier = dataIn.readByte();
         // size is reused three times: first the model length, then the pet model length, then the
         // member count.
         int size = dataIn.readByte();
         leader.modelBytes = new byte[size];
         dataIn.readFully(leader.modelBytes);
         leader.setModel(SpriteSet.createFromBytes(leader.modelBytes));
         leader.label = dataIn.readUTF();
         leader.flags = dataIn.readByte();
         leader.groupId = dataIn.readInt();
         leader.code2 = dataIn.readUTF();
         leader.rank = dataIn.readByte();
         // Tile coordinates become pixels by multiplying by the tile size, so tile x 3 with a
         // tileW of 16 gives x 48.
         leader.x = tileX * TileMap.tileW;
         leader.y = tileY * TileMap.tileH;
         // A pet length of zero or less means no pet bytes follow. Otherwise the old partner is
         // unlinked before the new Pet is assigned, and transferToPartner runs only after partner
         // is set.
         if((size = dataIn.readByte()) > 0) {
            byte[] petBytes = new byte[size];
            dataIn.readFully(petBytes);
            Pet pet;
            (pet = new Pet()).modelBytes = petBytes;
            leader.unlinkPartner();
            leader.partner = pet;
            leader.transferToPartner();
         }

         // The leader is added before any member is read, so it is in GameState even if a later
         // member read fails.
         GameState.addUnit(leader);
         // size now holds the number of group members that follow
         if((size = dataIn.readByte()) > 0) {
            // Re-assigns the zone already set above; it runs only when at least one member
            // follows.
            leader.zone = zone;
         }

         for(int i = 0; i < size; ++i) {
            PlayerUnit member;
            (member = new PlayerUnit()).zone = zone;
            // Member records carry no coordinates, so each member starts on the leader's pixel
            // position.
            member.x = leader.x;
            member.y = leader.y;
            member.code = dataIn.readInt();
            member.tier = dataIn.readByte();
            byte memberSize = dataIn.readByte();
            byte[] memberModel = new byte[memberSize];
            dataIn.readFully(memberModel);
            member.modelBytes = memberModel;
            member.setModel(SpriteSet.createFromBytes(member.modelBytes));
            member.label = dataIn.readUTF();
            member.flags = dataIn.readByte();
            member.groupId = dataIn.readInt();
            member.code2 = dataIn.readUTF();
            member.rank = dataIn.readByte();
            // Same pet handling as for the leader: a length of zero or less means no pet follows.
            if((memberSize = dataIn.readByte()) > 0) {
               byte[] memberPetBytes = new byte[memberSize];
               dataIn.readFully(memberPetBytes);
               Pet memberPet;
               (memberPet = new Pet()).modelBytes = memberPetBytes;
               member.unlinkPartner();
               member.partner = memberPet;
               member.transferToPartner();
            }

            // Each member is registered on its own and also attached to the leader; the attachment
            // is what lets removeObject find and remove members through getChildren.
            GameState.addUnit(member);
            leader.attachChild(member);
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         // Closing happens in finally, so both streams are closed on success and on failure alike.
         DrawUtil.closeQuietly(in);
         DrawUtil.closeQuietly((InputStream)dataIn);
      }

   }

   private int tag = 0;
   /**
    * -1 marks a packet whose opcode was never set; every factory and read replace it.
    */
   public short opcode = -1;
   private int delay = 0;
   /**
    * Filled from the frame header by read, except for opcodes 33 and 34, where it comes from the
    * payload.
    */
   public int targetId = -1;
   public int slot = -1;
   private MovableActor owner = null;
   public byte[] payload = null;
   public int flags = 0;
   private int waitTicks = 0;
   /**
    * Set to 1 by removeObject and loadObjects once a received payload has been applied.
    */
   private byte state = 0;
   /**
    * Two thirds of the screen width, computed once when the class loads; a 240-pixel screen gives
    * 160.
    */
   public static final int BUFFER_SIZE = MainCanvas.screenWidth * 2 / 3;
   /**
    * Set only by ofCompound, which stores the caller's array by reference.
    */
   private Packet[] children = null;

   /**
    * Reads a count-prefixed list of Player records; a null stream or a count of zero gives an
    * empty Vector. Each record is an int code, a label, a byte-length model, tier and map name,
    * and parseStats runs right after the model bytes are filled. The count is a signed byte, so a
    * count of 0x80 reads as -128 and the loop never runs.
    */
   private static Vector readItems(DataInputStream in) throws IOException {
      Vector items = new Vector();
      if(in == null) {
         return items;
      } else {
         byte count;
         if((count = in.readByte()) == 0) {
            return items;
         } else {
            for(int i = 0; i < count; ++i) {
               Player item;
               (item = new Player()).code = in.readInt();
               item.label = in.readUTF();
               item.modelBytes = new byte[in.readByte()];
               in.readFully(item.modelBytes);
               item.parseStats();
               item.tier = in.readByte();
               item.mapName = in.readUTF();
               items.addElement(item);
            }

            return items;
         }
      }
   }

   /**
    * Parses one frame: opcode byte widened by DrawUtil.widenShort, a normalized flags byte, an int
    * target id, an unsigned-short payload length from 0 to 65535, then exactly that many bytes
    * through readFully, which throws EOFException if the stream ends early. The header is 8 bytes,
    * so a 10-byte payload makes an 18-byte frame.
    */
   public static Packet read(DataInputStream in) throws IOException {
      short opcode = DrawUtil.widenShort(in.readByte());
      Packet packet;
      (packet = new Packet(opcode)).flags = DrawUtil.normalizeFlags((int)in.readByte());
      packet.targetId = in.readInt();
      int length = in.readUnsignedShort();
      byte[] data = new byte[length];
      in.readFully(data);
      packet.payload = data;
      switch(packet.opcode) {
      case 33:
      case 34:
         // For opcodes 33 and 34 the header id is replaced by payload byte 8 and slot by byte 9,
         // so those payloads need at least 10 bytes or indexing throws. The case falls through to
         // default, so every opcode returns the packet.
         packet.targetId = packet.payload[8];
         packet.slot = packet.payload[9];
      default:
         return packet;
      }
   }

   /**
    * Opcode 36 with a 10-byte payload: the 8-byte time, then id and value. id is also copied into
    * targetId and slot, so the header fields match the payload. Returns null if a write fails.
    */
   public static Packet ofTimestamp(long time, byte id, byte value) {
      Packet packet = new Packet((short)36);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      Packet result;
      try {
         out.writeLong(time);
         out.writeByte(id);
         out.writeByte(value);
         packet.targetId = id;
         packet.slot = id;
         packet.payload = bytes.toByteArray();
         result = packet;
      } catch (IOException e) {
         e.printStackTrace();
         result = null;
         return result;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Opcode 30 with the battle id as a short, the result byte, seed, start x and y, the session
    * player's current position, then a count byte and the pending entries. Each entry is its short
    * id followed by its raw data, with no length of its own written. On IOException the packet is
    * still returned, with payload left null.
    */
   public static Packet ofSnapshot(BattleScreen battle) {
      Packet packet = new Packet((short)30);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(battle.battleId);
         out.writeByte(battle.battleResult);
         out.writeInt(battle.seed);
         out.writeInt(battle.startX);
         out.writeInt(battle.startY);
         out.writeInt(GameState.session.player.posX);
         out.writeInt(GameState.session.player.posY);
         Vector pending = battle.getPendingPackets();
         out.writeByte(pending.size());

         for(int i = 0; i < pending.size(); ++i) {
            // each entry is { Short id, byte[] data }
            Object[] entry;
            out.writeShort(((Short)(entry = (Object[])pending.elementAt(i))[0]).shortValue());
            out.write((byte[])entry[1]);
         }

         packet.payload = bytes.toByteArray();
      } catch (IOException e) {
         e.printStackTrace();
         return packet;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return packet;
   }

   /**
    * Opcode -99 whose payload is the single given byte.
    */
   public static Packet ofByte2(byte value) {
      Packet packet;
      (packet = new Packet((short)-99)).payload = new byte[]{value};
      return packet;
   }

   /**
    * Delegates with the middle byte fixed at 4, so the payload is value, first, 4, last.
    */
   public static Packet ofIntWithFlag(int value, byte first, byte last) {
      return ofIntAndBytes(value, first, (byte)4, last);
   }

   /**
    * Opcode 15 with a 7-byte payload: the big-endian int, then the three bytes in argument order.
    * Returns null if a write fails.
    */
   public static Packet ofIntAndBytes(int value, byte first, byte second, byte third) {
      Packet packet = new Packet((short)15);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      Packet result;
      try {
         out.writeInt(value);
         out.writeByte(first);
         out.writeByte(second);
         out.writeByte(third);
         packet.payload = bytes.toByteArray();
         result = packet;
      } catch (IOException e) {
         e.printStackTrace();
         result = null;
         return result;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Opcode -111 with a 13-byte payload: three big-endian ints and a trailing byte.
    */
   public static Packet ofThreeInts(int first, int second, int third, byte value) {
      Packet packet = new Packet((short)-111);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      Packet result;
      try {
         out.writeInt(first);
         out.writeInt(second);
         out.writeInt(third);
         out.writeByte(value);
         packet.payload = bytes.toByteArray();
         result = packet;
      } catch (IOException e) {
         e.printStackTrace();
         result = null;
         return result;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Opcode -100 with a 5-byte payload: kind, then the two shorts.
    */
   public static Packet ofShorts(byte kind, short first, short second) {
      Packet packet = new Packet((short)-100);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      Packet result;
      try {
         out.writeByte(kind);
         out.writeShort(first);
         out.writeShort(second);
         packet.payload = bytes.toByteArray();
         result = packet;
      } catch (IOException e) {
         e.printStackTrace();
         result = null;
         return result;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Opcode -102 with a 9-byte payload: kind, then the 8-byte value.
    */
   public static Packet ofByteAndLong(byte kind, long value) {
      Packet packet = new Packet((short)-102);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      Packet result;
      try {
         out.writeByte(kind);
         out.writeLong(value);
         packet.payload = bytes.toByteArray();
         result = packet;
      } catch (IOException e) {
         e.printStackTrace();
         result = null;
         return result;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Opcode -101 with a 3-byte payload holding the three bytes in order.
    */
   public static Packet ofBytes(byte first, byte second, byte third) {
      Packet packet = new Packet((short)-101);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      Packet result;
      try {
         out.writeByte(first);
         out.writeByte(second);
         out.writeByte(third);
         packet.payload = bytes.toByteArray();
         result = packet;
      } catch (IOException e) {
         e.printStackTrace();
         result = null;
         return result;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Writes the same layout that read parses: opcode byte, packed flags, the int targetId, a short
    * payload length and the payload. writeByte keeps only the low 8 bits of the short opcode. A
    * null payload is written as length 0 with no body. Opcode 19 with a 4-byte payload gives
    * 1+1+4+2+4 = 12 bytes. Any exception yields three zero bytes.
    */
   private byte[] serializeWithId() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      byte[] result = null;

      try {
         out.writeByte(this.opcode);
         out.writeByte(DrawUtil.packFlags(this.flags));
         out.writeInt(this.targetId);
         out.writeShort(this.payload == null?0:this.payload.length);
         if(this.payload != null) {
            out.write(this.payload);
         }

         result = bytes.toByteArray();
         return result;
      } catch (Exception e) {
         result = new byte[]{(byte)0, (byte)0, (byte)0};
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Same frame as serializeWithId without the target id, so the header is 4 bytes and a 5-byte
    * payload serializes to 9 bytes. A null payload gives length 0, and any exception yields three
    * zero bytes.
    */
   public final byte[] serialize() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      byte[] result = null;

      try {
         out.writeByte(this.opcode);
         out.writeByte(DrawUtil.packFlags(this.flags));
         out.writeShort(this.payload == null?0:this.payload.length);
         if(this.payload != null) {
            out.write(this.payload);
         }

         result = bytes.toByteArray();
         return result;
      } catch (Exception e) {
         result = new byte[]{(byte)0, (byte)0, (byte)0};
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Writes a count byte and then each packet's serialize output back to back, turning the whole
    * buffer into a string with DrawUtil.encodeToString. A null array writes only a count of 0. Two
    * packets with 1 and 3 payload bytes give 1+5+7 = 13 bytes before encoding. A null element
    * throws inside the loop; that is caught, and the encoding of two zero bytes is returned
    * instead.
    */
   public static String encodeList(Packet[] packets) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      String encoded;
      try {
         if(packets != null) {
            out.writeByte(packets.length);

            for(int i = 0; i < packets.length; ++i) {
               out.write(packets[i].serialize());
            }
         } else {
            out.writeByte(0);
         }

         byte[] data = bytes.toByteArray();
         encoded = DrawUtil.encodeToString(data);
      } catch (Exception e) {
         e.printStackTrace();
         encoded = DrawUtil.encodeToString(new byte[]{(byte)0, (byte)0});
         return encoded;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return encoded;
   }

   /**
    * Opcode 9 with no payload, so serialize writes a length of 0.
    */
   public static Packet ofEmpty() {
      return new Packet((short)9);
   }

   /**
    * Opcode 6 carrying the player code, server id, version code and client id. writeUTF puts a
    * two-byte length before the string bytes. Returns null on IOException.
    */
   public static Packet ofServerInfo() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeInt(GameState.session.player.code);
         out.writeInt(GameState.serverId);
         out.writeInt(GameState.versionCode);
         out.writeUTF(GameState.clientId);
         byte[] data = bytes.toByteArray();
         return new Packet((short)6, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 1 carrying the account name, session token, device id and platform, then enabled as 1
    * or 0 and two zero bytes.
    */
   public static Packet ofLoginInfo(boolean enabled) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeUTF(GameState.accountName);
         // writeUTF cannot take null, so a missing token is sent as an empty string.
         out.writeUTF(GameState.sessionToken == null?"":GameState.sessionToken);
         out.writeUTF(GameState.deviceId);
         out.writeUTF(GameState.platform);
         out.writeByte(enabled?1:0);
         out.writeByte(0);
         out.writeByte(0);
         byte[] data = bytes.toByteArray();
         return new Packet((short)1, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 3. The strings go in this order: account, first, second, platform, locale, device id,
    * then a zero byte, channel, agent and last.
    */
   public static Packet ofLogin(String first, String second, String last) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeUTF(GameState.accountName);
         out.writeUTF(first);
         out.writeUTF(second);
         out.writeUTF(GameState.platform);
         out.writeUTF(GameState.locale);
         out.writeUTF(GameState.deviceId);
         out.writeByte(0);
         out.writeUTF(GameState.channel);
         out.writeUTF(GameState.agent);
         out.writeUTF(last);
         byte[] data = bytes.toByteArray();
         return new Packet((short)3, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 19 with the int as a 4-byte payload.
    */
   public static Packet ofInt(int value) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeInt(value);
         byte[] data = bytes.toByteArray();
         return new Packet((short)19, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 5 carrying the client id, the name, five bytes and the version code as an int.
    */
   public static Packet ofNamedFlags(String name, byte first, byte second, byte third, byte fourth, byte fifth) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeUTF(GameState.clientId);
         out.writeUTF(name);
         out.writeByte(first);
         out.writeByte(second);
         out.writeByte(third);
         // the fifth value goes before the fourth on the wire
         out.writeByte(fifth);
         out.writeByte(fourth);
         out.writeInt(GameState.versionCode);
         byte[] data = bytes.toByteArray();
         return new Packet((short)5, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 14 with a 2-byte payload: the item's tile x and tile y, each cut to its low 8 bits.
    */
   public static Packet ofItem(Player item) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      Packet result;
      try {
         out.writeByte(item.getTileX());
         out.writeByte(item.getTileY());
         byte[] data = bytes.toByteArray();
         result = new Packet((short)14, data);
      } catch (IOException e) {
         e.printStackTrace();
         result = null;
         return result;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Packs leading strings from lines into one opcode 12 packet, then removes count elements from
    * the front of the vector. Returns null for an empty vector, when nothing fits, or on any
    * exception.
    */
   public static Packet ofBatch(Vector lines, int maxSize) {
      if(lines.isEmpty()) {
         return null;
      } else {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         try {
            // Strings that encode to null or zero bytes are skipped and not counted. size starts
            // at 4 and grows by each encoded length, and the first string that pushes it past
            // maxSize ends the batch. With maxSize 20 and encodings of 10 and 8 bytes: 4+10 = 14
            // fits, 14+8 = 22 stops, so count is 1.
            int size = 4;
            int count = 0;
            // placeholder for the entry count, filled in once the batch is built
            out.writeByte(0);

            for(int i = 0; i < lines.size(); ++i) {
               byte[] encoded;
               if((encoded = DrawUtil.toBytes((String)lines.elementAt(i))) != null && encoded.length > 0) {
                  if((size += encoded.length) > maxSize) {
                     break;
                  }

                  ++count;
                  out.write(encoded);
               }
            }

            if(count == 0) {
               return null;
            }

            for(int i = 0; i < count; ++i) {
               lines.removeElementAt(0);
            }

            byte[] data;
            (data = bytes.toByteArray())[0] = (byte)count;
            return new Packet((short)12, data);
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         } finally {
            DrawUtil.closeQuietly(out);
            DrawUtil.closeQuietly(bytes);
         }
      }
   }

   /**
    * Opcode 21 with a one-byte payload; writeByte keeps only the low 8 bits, so 300 is sent as 44.
    */
   public static Packet ofSmallInt(int value) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeByte(value);
         byte[] data = bytes.toByteArray();
         return new Packet((short)21, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 22 with the short as a 2-byte payload.
    */
   public static Packet ofShort(short value) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(value);
         byte[] data = bytes.toByteArray();
         return new Packet((short)22, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 23 with a 6-byte payload: the short id, then the int.
    */
   public static Packet ofShortInt(short id, int value) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(id);
         out.writeInt(value);
         byte[] data = bytes.toByteArray();
         return new Packet((short)23, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 24 with the short code as a 2-byte payload.
    */
   public static Packet ofShortCode(short code) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(code);
         byte[] data = bytes.toByteArray();
         return new Packet((short)24, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 31 with a 6-byte payload: first byte, the int, then the last byte.
    */
   public static Packet ofByteIntByte(byte first, int value, byte last) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeByte(first);
         out.writeInt(value);
         out.writeByte(last);
         byte[] data = bytes.toByteArray();
         return new Packet((short)31, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode 33 with a 3-byte payload. Incoming packets with this opcode go through read, which
    * instead takes targetId and slot from payload bytes 8 and 9.
    */
   public static Packet ofShortByte(short id, byte value) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(id);
         out.writeByte(value);
         byte[] data = bytes.toByteArray();
         return new Packet((short)33, data);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }

   /**
    * Opcode -106. The body is kind, a length byte and the extra bytes (length 0 for null), the
    * name, two bytes and the x and y shorts; it is then written again behind a two-byte length of
    * its own. With no extra and the name "ab", the body is 1+1+4+1+1+2+2 = 12 bytes and the
    * payload 14. children is stored on the packet by reference.
    */
   private static Packet ofCompound(byte kind, byte[] extra, String name, byte first, byte second, short x, short y, Packet[] children) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeByte(kind);
         if(extra == null) {
            out.writeByte(0);
         } else {
            out.writeByte(extra.length);
            out.write(extra);
         }

         out.writeUTF(name);
         out.writeByte(first);
         out.writeByte(second);
         out.writeShort(x);
         out.writeShort(y);
         byte[] body = bytes.toByteArray();
         // the body is prefixed with its own length
         ByteArrayOutputStream framedBytes = new ByteArrayOutputStream();
         DataOutputStream framedOut = new DataOutputStream(framedBytes);
         framedOut.writeShort(body.length);
         framedOut.write(body);
         Packet packet;
         (packet = new Packet((short)-106, framedBytes.toByteArray())).children = children;
         return packet;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         DrawUtil.closeQuietly(bytes);
         DrawUtil.closeQuietly(out);
      }
   }
}
