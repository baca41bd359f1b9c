/*
 * Walks a newly registered user from client start to the world map, checks that the role moved on
 * the server, logs out, and asserts the order of client states recorded in driver.path and the
 * stored account data.
 */
package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;

/**
 * A new user from the logos to the world map, walking there, and logging out.
 */
public class StartToWorldTest {
    private Driver driver;

    @After
    public void stopServer() {
        driver.stop();
    }

    @Test
    public void newUserRegistersCreatesRoleReachesTheWorldAndLogsOut() throws Exception {
        driver = Driver.launch();
        GameServer.Role role = driver.enterWorld("newuser01", "secret01", "Hero");
        int startX = role.tileX;
        int startY = role.tileY;
        // There are up to four attempts, holding key 54 and key 52 in turn; each one polls the
        // server-side tile every 50 ms for up to 4000 ms and stops as soon as the role has moved.
        for (int i = 0; i < 4 && role.tileX == startX && role.tileY == startY; i++) {
            driver.hold(54 - (i % 2) * 2);
            for (long end = System.currentTimeMillis() + 4000; role.tileX == startX && role.tileY == startY
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
        }
        assertTrue("the player walked", role.tileX != startX || role.tileY != startY);
        driver.keys(-6, 57, 57);
        driver.awaitState(4);
        System.out.println("states " + driver.path);

        java.util.List<Integer> path = driver.path;
        // The recorded states must show 1 first, then 15, then 12, and then the last 11 before the
        // last 4, which is the state logout waits for.
        assertTrue(path.toString(), path.indexOf(1) < path.indexOf(15) && path.indexOf(15) < path.indexOf(12)
                && path.indexOf(12) < path.lastIndexOf(11) && path.lastIndexOf(11) < path.lastIndexOf(4)
                && path.indexOf(1) >= 0);
        assertEquals(2, path.get(0).intValue());
        GameServer.Account account = driver.server.findAccount("newuser01");
        assertNotNull(account);
        assertEquals("secret01", account.password);
        assertEquals("newuser01", role.account.name);
    }
}
