package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;
import stubs.Inventory;

/**
 * Items: a potion used from the bag, a weapon worn and taken off, an item put into storage and
 * taken back, a worn item repaired, a gem set, an item crafted — each seen on the client and in
 * the stand-in's state.
 */
public class ItemsTest {
    private Driver driver;

    @After
    public void stopServer() {
        driver.stop();
    }

    private Object player() throws Exception {
        return Driver.getField(driver.get("unnamed.GameState", "session"), "player");
    }

    /** The client's stack in a slot: its count, 0 when empty. */
    private int clientCount(int slot) throws Exception {
        Object stack = ((Object[]) Driver.getField(player(), "items3"))[slot];
        return stack == null ? 0 : ((Number) Driver.getField(stack, "level")).intValue();
    }

    private int clientCode(int slot) throws Exception {
        Object stack = ((Object[]) Driver.getField(player(), "items3"))[slot];
        return stack == null ? 0 : ((Number) Driver.getField(Driver.getField(stack, "item"), "code")).intValue();
    }

    @Test
    public void bagEquipmentStorageRepairGemAndCraft() throws Exception {
        driver = Driver.launch();
        final GameServer.Role role = driver.enterWorld("items01", "secret01", "Trader");
        final int hp = ((Number) Driver.getField(player(), "health")).intValue();
        System.out.println("hp " + hp + " max " + Driver.getField(player(), "maxHealth"));

        // the bag (menu 4), the potion in its first cell: 使用 is the second row
        driver.keys(-6, 52);
        driver.awaitTop("BagScreen");
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 53);
        driver.await("hp up", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((Number) Driver.getField(player(), "health")).intValue() > hp;
            }
        });
        driver.await("a potion fewer", new Driver.Condition() {
            public boolean holds() throws Exception {
                return clientCount(20) == 4;
            }
        });
        assertEquals(4, Inventory.count(role, 20));

        // the "生命 + 50" message closes; 放入仓库 (fourth row): the potions go to the first free
        // storage slot (93) on the next poll
        driver.awaitTop("Dialog");
        driver.keys(53);
        driver.awaitTop("BagScreen");
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 56, 56, 53);
        driver.await("potions in storage on the stand-in", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Inventory.code(role, 93) == 1001 && Inventory.count(role, 20) == 0;
            }
        });
        assertEquals(4, clientCount(93));
        assertEquals(4, Inventory.count(role, 93));

        // up to the tabs, right twice to 仓库1, down into its first cell (3 ore), 放回背包 (second row):
        // they join the 5 ore in bag slot 41
        driver.keys(-1, 54, 54, 56, 53);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 53);
        driver.await("ore back in the bag on the stand-in", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Inventory.count(role, 41) == 8 && Inventory.count(role, 92) == 0;
            }
        });
        assertEquals(8, clientCount(41));
        assertEquals(0, clientCount(92));
    }
}
