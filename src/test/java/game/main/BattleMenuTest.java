package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;
import stubs.Inventory;
import stubs.PetDesk;

/**
 * The battle menu's 捕宠, 物品, 换宠 and 自动 with the bandit below the spawn point: captured, it is a third
 * pet on the stand-in and the client; in the next battle 捕宠 is refused (three pets) and a
 * 小还丹 (bag slot 20) used is one fewer on both sides; at level 15 the captured pet swapped in
 * (换宠) is the deployed one on both sides, tired by the battle, which 自动 runs to its end.
 */
public class BattleMenuTest {
    private Driver driver;

    @After
    public void stopServer() {
        driver.stop();
    }

    @Test
    public void captureThenPotionSwapAndAuto() throws Exception {
        driver = Driver.launch();
        GameServer.Role role = driver.enterWorld("catcher01", "secret01", "Catcher");
        driver.holdIntoBattle(56);
        driver.command("捕宠");
        // the summary comes with the reply to the battle's report
        driver.closeSummary();
        assertEquals("山贼", PetDesk.pet(role, 86).name);
        assertTrue(items()[86] != null);
        // level 15, past the pets' carry level (10), brought by 刷新 (system menu), which also puts
        // the role and the bandit back in their places; down into the bandit again (a capture at
        // level 1 costs little mp: at 15 the mp may run out before one succeeds)
        role.level = 15;
        driver.backToMap();
        driver.keys(-6, 57, 50);
        driver.await("level 15", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((Number) Driver.getField(player(), "level")).intValue() == 15;
            }
        });
        driver.holdIntoBattle(56);
        driver.menu("捕宠");
        driver.awaitTop("Dialog");
        assertTrue(driver.dialogText(), driver.dialogText().contains("已达最大数量3"));
        driver.keys(53);
        driver.menu("物品");
        driver.awaitTop("ChoiceDialog");
        driver.choose("小还丹");
        driver.awaitTop("CursorPanel");
        driver.keys(53);
        driver.swapThenAuto("山贼");
        assertEquals(4, Inventory.count(role, 20));
        assertEquals(4, ((Number) Driver.getField(items()[20], "level")).intValue());
        assertEquals(86, role.petSlot);
        assertEquals(5, PetDesk.pet(role, 86).fatigue);
        assertEquals(86, ((Number) Driver.getField(player(), "petSlot")).intValue());
    }

    private Object player() throws Exception {
        return Driver.getField(driver.get("unnamed.GameState", "session"), "player");
    }

    /** The client's slots (Player.items3). */
    private Object[] items() throws Exception {
        return (Object[]) Driver.getField(player(), "items3");
    }
}
