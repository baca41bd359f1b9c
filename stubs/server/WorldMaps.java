/*
 * WorldMaps: the stand-in's maps and the ways between them. Two maps of the same
 * layout (GameServer.Files.map) with their own names; the world map lists them, and a role moves
 * between them by op 16 (a world-map jump costs one flying charm), is put back on its map's
 * spawn by op 41, and gets its scene again by op 10.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

final class WorldMaps {

    /** Map ids, names and their spot on /worldmap.map (pixels; 20 x 20 tiles of the tile size of the map last read). */
    static final int[] IDS = {GameServer.MAP_ID, 2};
    static final String[] NAMES = {GameServer.MAP_NAME, "本机东郊"};
    static final int[][] SPOTS = {{80, 160}, {240, 160}};
    /** Tile size of each map: the second map's tiles are smaller. */
    static final int[] TILES = {GameServer.TILE, 16};

    /** Item code of the flying charm (Item3 kind 9, itemKind 0) and the bag slot it stands in. */
    static final int CHARM_CODE = 9001;
    static final int CHARM_SLOT = 50;

    private WorldMaps() {
    }

    static int indexOf(int mapId) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i] == mapId) {
                return i;
            }
        }
        return -1;
    }

    /** The name of a map, or "null" (the client's "never entered") for none. */
    static String name(int mapId) {
        int i = indexOf(mapId);
        return i < 0 ? "null" : NAMES[i];
    }

    static int tile(int mapId) {
        int i = indexOf(mapId);
        return i < 0 ? GameServer.TILE : TILES[i];
    }

    /** The tile page of a map (map 1: GameServer.MAP_IMAGE) and the palette that colours it. */
    static String image(int mapId) {
        return "m_" + mapId + ".png";
    }

    static String palette(int mapId) {
        return "m_" + mapId + ".pl";
    }

    /** The map whose tile page or palette a file is, or -1. */
    static int mapOfFile(String name) {
        for (int id : IDS) {
            if (name.equals(image(id)) || name.equals(palette(id))) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Op 29 (Packet.readItemBatch, MapData.read): i16 n, n x {i16 id, utf name, i8 kind (1: can
     * be jumped to), i8 flag, i16 x, i16 y (pixels on /worldmap.map), i16 x 4 neighbour ids
     * right, left, down, up (-1 none)}. The maps lie in a row, each linked to the next.
     */
    static byte[] worldMap() {
        GameServer.Out out = new GameServer.Out().writeShort(IDS.length);
        for (int i = 0; i < IDS.length; i++) {
            out.writeShort(IDS[i]).writeUTF(NAMES[i]).writeByte(1).writeByte(0)
                    .writeShort(SPOTS[i][0]).writeShort(SPOTS[i][1])
                    .writeShort(i + 1 < IDS.length ? IDS[i + 1] : -1).writeShort(i > 0 ? IDS[i - 1] : -1)
                    .writeShort(-1).writeShort(-1);
        }
        return out.bytes();
    }

    /**
     * Op 16 (Packet.encodeShortBytesInt: i16 mapId, i8 tileX, i8 tileY, i8 npcCode, i32 extra).
     * From the world map (tile 0, 0 and no NPC) it costs one charm and lands on the map's spawn;
     * otherwise on the tile asked. Answers op 10 with the new map, or an op 0 notice.
     */
    static void travel(GameServer server, GameServer.Role role, GameServer.Frame request, DataInputStream in,
            List<GameServer.Frame> replies) throws IOException {
        int mapId = in.readShort();
        int x = in.readByte() & 0xFF;
        int y = in.readByte() & 0xFF;
        int npcCode = in.readByte();
        if (role == null || indexOf(mapId) < 0) {
            replies.add(GameServer.notice(request, 16, "没有这个地图"));
            return;
        }
        boolean jump = x == 0 && y == 0 && npcCode == 0;
        if (jump && mapId != role.mapId) {
            if (role.charms <= 0) {
                replies.add(GameServer.notice(request, 16, "你的背包中没有飞行符"));
                return;
            }
            role.charms--;
        }
        role.mapId = mapId;
        role.tileX = jump ? GameServer.SPAWN_X : x;
        role.tileY = jump ? GameServer.SPAWN_Y : y;
        role.known.clear();
        replies.add(new GameServer.Frame(10, request.flags, -1, server.scene(role)));
    }

    /** Op 41 (revive, reset position; no payload): back to the spawn of the role's map, op 10. */
    static void reset(GameServer server, GameServer.Role role, GameServer.Frame request,
            List<GameServer.Frame> replies) {
        if (role != null) {
            role.tileX = GameServer.SPAWN_X;
            role.tileY = GameServer.SPAWN_Y;
            role.known.clear();
            replies.add(new GameServer.Frame(10, request.flags, -1, server.scene(role)));
        }
    }

    /**
     * The charms of a role as one bag record for section 16: i16 slot, i8 count, i16 length,
     * Item3 kind 9 (Item2.load): i8 kind, i8 stack, i32 code, utf name, utf description,
     * i8 flags, i8 colour, i16 imageId, i8 grade, i32 copper, i8 tier, i8 rank, i64 expiry,
     * i8 itemKind (0: flying charm), i16 value. Nothing when the role has none.
     */
    static byte[] charmSlot(GameServer.Role role) {
        if (role.charms <= 0) {
            return new byte[0];
        }
        byte[] charm = new GameServer.Out().writeByte(9).writeByte(20).writeInt(CHARM_CODE).writeUTF("飞行符")
                .writeUTF("在世界地图上跳往另一张地图。").writeByte(0).writeByte(0).writeShort(2).writeByte(1)
                .writeInt(10).writeByte(1).writeByte(0).writeLong(0).writeByte(0).writeShort(0).bytes();
        return new GameServer.Out().writeShort(CHARM_SLOT).writeByte(role.charms).writeBlock(charm).bytes();
    }
}
