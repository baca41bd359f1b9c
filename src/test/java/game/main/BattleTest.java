package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;
import stubs.NpcDesk;

/**
 * Battles with the monsters below the spawn point, as a user fights them: walking into the bandit
 * opens the battle, 攻击 ends it with its reward on the stand-in; the bandit comes back and the
 * role flees; the thug below beats the role, which
 * revives with 9 (回到复活点); a spar the role flees and a duel with a role the stand-in plays (on the
 * map the revive brings), run by the stand-in: the spar leaves both hp; in the duel 攻击, 物品, 换宠
 * and 自动 act, and it ends when the other role's hp is gone.
 */
public class BattleTest {
    private Driver driver;

    @After
    public void stopServer() {
        driver.stop();
    }

    @Test
    public void winFleeLoseReviveSparAndDuel() throws Exception {
        driver = Driver.launch();
        driver.server.levelOnEntry("Fighter", 15);
        GameServer.Role role = driver.enterWorld("fighter01", "secret01", "Fighter");
        int spawnX = role.tileX, spawnY = role.tileY;
        driver.holdIntoBattle(56);
        driver.command("攻击");
        // the summary comes with the reply to the battle's report
        driver.closeSummary();
        assertEquals(10, NpcDesk.exp(role));
        assertEquals(5005, role.sheet.copper);
        assertEquals(10, client("exp"));

        // The bandit is back after its respawn time, on the tile the role stands on.
        driver.awaitState(20);
        driver.command("逃跑");
        driver.closeSummary();
        assertEquals(10, NpcDesk.exp(role));
        assertTrue("hp after fleeing " + role.hp, role.hp > 0 && client("health") > 0);

        driver.holdIntoBattle(56);
        driver.awaitState(11);
        driver.closeSummary();
        assertEquals(0, role.hp);
        assertEquals(0, client("health"));
        // A role the stand-in plays stands below the spawn point before the role comes back to it.
        GameServer.Role rival = driver.server.playRole("Rival", spawnX, spawnY + 1);
        rival.level = 15;
        driver.keys(57);
        driver.awaitTop("ChoiceDialog");
        driver.choose("回到复活点");
        // full hp, as the client computes it: 100 + 25 x level 15 + 5 x 体质 10
        driver.await("hp back", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.state() == 11 && client("health") == 525;
            }
        });
        assertEquals(525, role.hp);

        // A spar, then a duel with it: it came with the map (section 128) of the revive.
        driver.await("Rival on the map", new Driver.Condition() {
            public boolean holds() throws Exception {
                for (Object unit : (java.util.Vector) driver.get("unnamed.GameState", "units")) {
                    if ("Rival".equals(Driver.getField(unit, "label"))) {
                        return true;
                    }
                }
                return false;
            }
        });
        challenge("切磋", "逃跑");
        assertEquals(100, rival.hp);
        assertEquals(525, role.hp);
        driver.closeSummary();
        // 攻击 (70 and 495 hp), a 小还丹 (525, the most), the other pet out, 自动: three strikes, two answers
        challenge("决斗", null);
        driver.menu("攻击");
        driver.awaitTop("CursorPanel");
        driver.keys(53);
        driver.menu("物品");
        driver.choose("小还丹");
        driver.awaitTop("CursorPanel");
        driver.keys(53);
        driver.swapThenAuto("小狐");
        assertEquals(0, rival.hp);
        assertEquals(465, role.hp);
        assertEquals(465, client("health"));
        assertEquals(4, stubs.Inventory.count(role, 20));
        assertEquals(84, role.petSlot);
        assertEquals(84, client("petSlot"));
        System.out.println("states " + driver.path);
    }

    /** 5 next to Rival, its name, that row of the player menu; then command until the battle ends. */
    private void challenge(String row, String command) throws Exception {
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("Rival");
        driver.awaitTop("ChoiceDialog");
        driver.choose(row);
        driver.awaitState(20);
        if (command != null) {
            driver.command(command);
        }
    }


    /** An int field of the client's player. */
    private int client(String field) throws Exception {
        Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
        return ((Number) Driver.getField(player, field)).intValue();
    }
}
