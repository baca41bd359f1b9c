package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;
import stubs.Inventory;
import stubs.StallDesk;

/**
 * A level-16 role in the town sets up its own stall with one priced potion; another role (played
 * by the stand-in) buys it, and the coins and the potion move at the stand-in.
 */
public class StallTest {
    private Driver driver;

    @After
    public void stopServer() {
        driver.stop();
        GameServer.newRoleLevel = 1;
    }

    @Test
    public void setsUpAStallAndAnotherRoleBuysFromIt() throws Exception {
        GameServer.newRoleLevel = 16;
        driver = Driver.launch();
        final GameServer.Role role = driver.enterWorld("staller01", "secret01", "Seller");
        driver.keys(-6, 50, 53);
        driver.awaitTop("StallScreen");
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 53);
        driver.awaitDisplayable("PriceScreen");
        driver.submit("okCommand", "1", "5", "0");
        driver.awaitTop("StallScreen");
        driver.keys(50, 50, 53);
        driver.awaitTop("ChoiceDialog");
        driver.keys(53);
        driver.await("the stand-in holds the stall", new Driver.Condition() {
            public boolean holds() {
                return driver.server.getStalls().stall(role.id) != null;
            }
        });
        StallDesk.Stall stall = driver.server.getStalls().stall(role.id);
        assertEquals(1, stall.entries.size());
        assertEquals(1001, stall.entries.get(0).code);
        assertEquals(5, stall.entries.get(0).gold);
        GameServer.Role buyer = driver.server.playRole("Pal", 5, 5);
        assertTrue(driver.server.getStalls().buy(buyer, role, 0, 60));
        assertEquals(105, role.sheet.gold);
        assertEquals(95, buyer.sheet.gold);
        assertEquals(0, stall.entries.size());
        assertEquals(4, Inventory.count(role, 20));
        assertEquals(1001, Inventory.code(buyer, 60));
    }
}
