package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;
import stubs.Inventory;

/**
 * A level-16 role in the town sets up its own stall with one priced potion; another role (played
 * by the stand-in) buys it, and the coins and the potion move at the stand-in, which tells the
 * seller's client (op 98). The stall ends;
 * the other role sets up a stall, and the player buys from it.
 */
public class StallTest {
    private Driver driver;

    @After
    public void stopServer() {
        driver.stop();
        GameServer.newRoleLevel = 1;
    }

    /** The unit of another role on the client's map, or null. */
    private Object unit(int id) throws Exception {
        for (Object unit : (java.util.Vector<?>) driver.get("unnamed.GameState", "units")) {
            if (((Number) Driver.getField(unit, "code")).intValue() == id) {
                return unit;
            }
        }
        return null;
    }

    /** An int field of the client's player. */
    private int clientInt(String field) throws Exception {
        Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
        return ((Number) Driver.getField(player, field)).intValue();
    }

    @Test
    public void setsUpAStallAnotherRoleBuysThenThePlayerBuysFromAnother() throws Exception {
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
        assertEquals(5, driver.server.getStalls().stall(role.id).entries.get(0).gold);
        final GameServer.Role buyer = driver.server.playRole("Pal", role.tileX, role.tileY + 1);
        assertTrue(driver.server.getStalls().buy(buyer, role, 0, 60));
        assertEquals(105, role.sheet.gold);
        assertEquals(95, buyer.sheet.gold);
        assertEquals(4, Inventory.count(role, 20));
        assertEquals(1001, Inventory.code(buyer, 60));
        // the seller hears of the sale with its next request (op 98): its coins, the good off its stall
        driver.await("the seller told of the sale", new Driver.Condition() {
            public boolean holds() throws Exception {
                return clientInt("coinGold") == 105
                        && ((java.util.Vector<?>) driver.get("unnamed.StallScreen", "stallEntries")).isEmpty();
            }
        });
        // the stall ends (op 100); Pal, the role below, sets up one (op 101) and the player buys
        // its two potions from it (ops 97, 98)
        driver.awaitTop("Dialog");
        driver.keys(53, -6);
        driver.awaitTop("ChoiceDialog");
        driver.choose("结束摆摊");
        driver.await("the stall ended", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.server.getStalls().stall(role.id) == null && driver.top().equals("Dialog");
            }
        });
        driver.keys(53);
        // the sold potion stays sold in the client's bag too
        assertEquals(4, ((Number) Driver.getField(((Object[]) Driver.getField(Driver.getField(driver.get(
                "unnamed.GameState", "session"), "player"), "slots"))[20], "level")).intValue());
        // the recipe (bag slot 46: the first tab's fourth row, third column) goes to pricing too
        driver.keys(-6, 50, 53);
        driver.awaitTop("StallScreen");
        driver.keys(56, 56, 56, 54, 54, 53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("商品上架");
        driver.awaitDisplayable("PriceScreen");
        driver.submit("cancelCommand");
        driver.backToMap();
        driver.await("Pal on the client's map", new Driver.Condition() {
            public boolean holds() throws Exception {
                return unit(buyer.id) != null;
            }
        });
        driver.server.getStalls().open(buyer, "Pal的摊位", 20, 2, 3, 0, 0);
        driver.await("Pal seen stalling", new Driver.Condition() {
            public boolean holds() throws Exception {
                // PlayerUnit.SHOP_FLAG
                return (((Number) Driver.getField(unit(buyer.id), "flags")).intValue() & 4) != 0;
            }
        });
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("Pal");
        driver.awaitTop("ChoiceDialog");
        driver.choose("查看摊位");
        driver.awaitTop("StallScreen");
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("买入");
        driver.await("the player bought Pal's potions", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.server.getStalls().stall(buyer.id).entries.isEmpty();
            }
        });
        assertEquals(102, role.sheet.gold);
        assertEquals(98, buyer.sheet.gold);
        assertEquals(3, Inventory.count(buyer, 20));
        int bought = 0;
        for (int slot = 21; slot < 84; slot++) {
            bought += Inventory.code(role, slot) == 1001 ? Inventory.count(role, slot) : 0;
        }
        assertEquals(2, bought);
        driver.await("the client's coins", new Driver.Condition() {
            public boolean holds() throws Exception {
                Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
                return ((Integer) player.getClass().getMethod("getCoinGold").invoke(player)).intValue() == 102;
            }
        });
    }
}
