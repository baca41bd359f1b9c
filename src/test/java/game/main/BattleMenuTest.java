package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;
import stubs.Inventory;
import stubs.PetDesk;

/**
 * The battle menu's 捕宠 and 物品 with the bandit below the spawn point: captured, it is a third
 * pet on the stand-in and the client; in the next battle 捕宠 is refused (three pets) and a
 * 小还丹 (bag slot 20) used is one fewer on both sides.
 */
public class BattleMenuTest {
    private Driver driver;

    @After
    public void stopServer() {
        driver.stop();
    }

    @Test
    public void captureThenPotion() throws Exception {
        driver = Driver.launch();
        GameServer.Role role = driver.enterWorld("catcher01", "secret01", "Catcher");
        driver.holdIntoBattle(56);
        driver.command("捕宠");
        // the summary comes with the reply to the battle's report
        driver.closeSummary();
        assertEquals("山贼", PetDesk.pet(role, 86).name);
        assertTrue(items()[86] != null);

        // The bandit is back after its respawn time, on the tile the role stands on.
        driver.awaitState(20);
        driver.menu("捕宠");
        driver.awaitTop("Dialog");
        assertTrue(driver.dialogText(), driver.dialogText().contains("已达最大数量3"));
        driver.keys(53);
        driver.menu("物品");
        driver.awaitTop("ChoiceDialog");
        driver.choose("小还丹");
        driver.awaitTop("CursorPanel");
        driver.keys(53);
        driver.command("攻击");
        driver.closeSummary();
        assertEquals(4, Inventory.count(role, 20));
        assertEquals(4, ((Number) Driver.getField(items()[20], "level")).intValue());
    }

    /** The client's slots (Player.slots). */
    private Object[] items() throws Exception {
        return (Object[]) Driver.getField(Driver.getField(driver.get("unnamed.GameState", "session"), "player"), "slots");
    }
}
