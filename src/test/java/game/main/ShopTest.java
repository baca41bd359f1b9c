package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;
import stubs.ShopDesk;

/**
 * The mall: a role opens 热门商品 from the main menu and buys one item; the coins drop on the
 * client and at the stand-in, and the item is in the stand-in's bag once.
 */
public class ShopTest {
    private Driver driver;

    @After
    public void stopServer() {
        driver.stop();
    }

    private int clientGold() throws Exception {
        Object session = driver.get("unnamed.GameState", "session");
        Object player = Driver.getField(session, "player");
        return ((Integer) player.getClass().getMethod("getCoinGold").invoke(player)).intValue();
    }

    @Test
    public void buysAnItemInTheMall() throws Exception {
        driver = Driver.launch();
        final GameServer.Role role = driver.enterWorld("shopper01", "secret01", "Buyer");
        final ShopDesk.Wallet wallet = driver.server.getShops().wallet(role.id);
        assertEquals(100, clientGold());
        driver.keys(-6, 35);
        driver.awaitTop("ChoiceDialog");
        driver.keys(53);
        driver.awaitTop("ShopScreen");
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 53);
        driver.await("the stand-in sold it", new Driver.Condition() {
            public boolean holds() {
                return wallet.gold == 90;
            }
        });
        assertEquals(90, clientGold());
        int[] bought = null;
        for (int slot = 20; slot < 92 && bought == null; slot++) {
            int[] held = driver.server.getShops().bag(role.id).get(slot);
            bought = held != null && held[0] == 1002 ? held : null;
        }
        assertNotNull("the bought item is in the stand-in's bag", bought);
        assertEquals(1002, bought[0]);
        assertEquals(1, bought[1]);
    }
}
