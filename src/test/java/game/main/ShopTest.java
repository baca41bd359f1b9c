package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;
import stubs.Inventory;

/**
 * The mall and an NPC shop: a role opens 热门商品 from the main menu and buys one item (the coins
 * drop on the client and at the stand-in, the item is in the stand-in's bag once); 银两购物区's
 * good is refused for want of silver; at the shop NPC (杂货商) it sells one potion back.
 */
public class ShopTest {
    private Driver driver;

    @After
    public void stopServer() {
        driver.stop();
    }

    private int coin(String getter) throws Exception {
        Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
        return ((Integer) player.getClass().getMethod(getter).invoke(player)).intValue();
    }

    @Test
    public void buysInTheMallAndSellsAtTheShop() throws Exception {
        driver = Driver.launch();
        final GameServer.Role role = driver.enterWorld("shopper01", "secret01", "Buyer");
        assertEquals(100, coin("getCoinGold"));
        driver.keys(-6, 35);
        driver.awaitTop("ChoiceDialog");
        driver.keys(53);
        driver.awaitTop("ShopScreen");
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 53);
        driver.await("the stand-in sold it", new Driver.Condition() {
            public boolean holds() {
                return role.sheet.gold == 90;
            }
        });
        assertEquals(90, coin("getCoinGold"));
        int bought = 0;
        for (int slot = 20; slot < 84; slot++) {
            bought += Inventory.code(role, slot) == 1002 ? Inventory.count(role, slot) : 0;
        }
        assertEquals("the bought item is in the stand-in's bag once", 1, bought);
        // 银两购物区: 30 silver the role hasn't got
        driver.keys(-7);
        driver.awaitTop("");
        driver.keys(-6, 35);
        driver.awaitTop("ChoiceDialog");
        driver.choose("银两购物区");
        driver.awaitTop("ShopScreen");
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 53);
        driver.awaitTop("Dialog");
        assertTrue(String.valueOf(Driver.getField(driver.topDialog(), "content")).contains("银两不够"));
        driver.keys(53);
        driver.keys(-7);
        driver.awaitTop("");
        // the shop NPC: its menu's shop entry (op 21, op 16 -> 83), the bag, sell one potion
        driver.walkTo("杂货商");
        driver.talkTo("杂货商");
        driver.awaitTop("ChoiceDialog");
        driver.choose("买卖物品");
        driver.awaitTop("ShopScreen");
        // down through the shop's grid to the bag's tabs and into 背包1 (slot 20 first)
        Object bagTabs = Driver.getField(driver.topDialog(), "itemList");
        for (int i = 0; i < 8 && (((Integer) Driver.getField(driver.topDialog(), "selectedIndex")).intValue() != 1
                || (Boolean) Driver.getField(bagTabs, "focused")); i++) {
            driver.keys(56);
        }
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("卖一个");
        driver.await("the stand-in bought it", new Driver.Condition() {
            public boolean holds() {
                return role.sheet.copper == 5010;
            }
        });
        assertEquals(5010, coin("getCoinCopper"));
        assertEquals(4, Inventory.count(role, 20));
    }
}
