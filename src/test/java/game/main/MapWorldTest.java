package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.GameServer;

/**
 * On the map: another role walking there is drawn within the view range; the world map takes the
 * player to the other map for a flying charm.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapWorldTest {
    private static Driver driver;
    private static GameServer.Role role;

    @BeforeClass
    public static void enter() throws Exception {
        driver = Driver.launch();
        role = driver.enterWorld("mapuser01", "secret01", "Rover");
    }

    @AfterClass
    public static void stopServer() {
        driver.stop();
    }

    @Test
    public void a_anotherRoleIsSeenAndTheViewRangeHidesIt() throws Exception {
        // a second client: a new account and role by plain requests, in the world, 3 tiles east
        driver.send(0, 2, payload("", "walker01", "secret02"));
        int user = driver.server.findAccount("walker01").userId;
        ByteArrayOutputStream create = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(create);
        out.writeUTF("");
        out.writeUTF("Walker");
        out.write(new byte[] {1, 1, 0, 0, 0});
        driver.send(user, 5, create.toByteArray());
        final GameServer.Role walker = driver.server.findRole("Walker");
        driver.send(user, 6, new byte[] {(byte) (walker.id >> 24), (byte) (walker.id >> 16),
                (byte) (walker.id >> 8), (byte) walker.id});
        driver.send(user, 14, new byte[] {(byte) (role.tileX + 3), (byte) role.tileY});
        driver.await("the other role on the map", new Driver.Condition() {
            public boolean holds() throws Exception {
                return unit(walker.id) != null;
            }
        });
        assertTrue("drawn at view range all", drawn(unit(walker.id)));
        driver.keys(42);
        assertTrue("drawn at view range far (5)", drawn(unit(walker.id)));
        driver.keys(42);
        assertFalse("hidden at view range near (2)", drawn(unit(walker.id)));
        // it walks one tile further (op 14 to the player), then leaves the world (op 18)
        final int x = role.tileX + 4;
        driver.send(user, 14, new byte[] {(byte) x, (byte) role.tileY});
        driver.await("the other role walked", new Driver.Condition() {
            public boolean holds() throws Exception {
                Object unit = unit(walker.id);
                return ((Number) Driver.getField(unit, "x")).intValue() == 24 * x;
            }
        });
        driver.send(user, 7, new byte[0]);
        driver.await("the other role gone", new Driver.Condition() {
            public boolean holds() throws Exception {
                return unit(walker.id) == null;
            }
        });
    }

    @Test
    public void b_theWorldMapTakesThePlayerToTheOtherMapForACharm() throws Exception {
        int charms = role.charms;
        driver.keys(-6, 57, 52);
        driver.awaitTop("WorldMapPage");
        driver.keys(54, 53);
        driver.awaitTop("ChoiceDialog");
        final Object before = driver.get("unnamed.GameState", "tileMap");
        driver.keys(53);
        driver.await("the new map loaded (state 12) and the player on it (state 11)", new Driver.Condition() {
            public boolean holds() throws Exception {
                Object map = driver.get("unnamed.GameState", "tileMap");
                return map != null && map != before && driver.state() == 11;
            }
        });
        assertEquals("本机东郊", Driver.getField(driver.get("unnamed.GameState", "tileMap"), "name"));
        assertEquals(2, ((Number) driver.get("unnamed.GameState", "mapId")).intValue());
        assertEquals(2, role.mapId);
        // the spawn tile in the new map's tiles (16 px there, 24 on the first map)
        assertEquals(16 * role.tileX, ((Number) Driver.getField(player(), "x")).intValue());
        assertEquals(charms - 1, role.charms);
        assertEquals(charms - 1, ((Integer) player().getClass().getMethod("getFlyCount").invoke(player())).intValue());
    }

    private static byte[] payload(String... texts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String text : texts) {
            out.writeUTF(text);
        }
        return bytes.toByteArray();
    }

    private static Object player() throws Exception {
        return Driver.getField(driver.get("unnamed.GameState", "session"), "player");
    }

    /** The other player the client holds with that id, or null. */
    private static Object unit(int id) throws Exception {
        // a copy: the client takes a unit off while this looks
        Object[] units = ((Vector) driver.get("unnamed.GameState", "units")).toArray();
        for (int i = 0; i < units.length; i++) {
            if (((Number) Driver.getField(units[i], "code")).intValue() == id) {
                return units[i];
            }
        }
        return null;
    }

    /** TileLayer's test for drawing another player: same team, or within the view range. */
    private static boolean drawn(Object unit) throws Exception {
        Object player = player();
        for (Method method : player.getClass().getMethods()) {
            if (method.getName().equals("isNear")) {
                return ((Boolean) method.invoke(player, unit)).booleanValue();
            }
        }
        throw new NoSuchMethodException("isNear");
    }
}
