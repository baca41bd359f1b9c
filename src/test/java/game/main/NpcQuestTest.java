package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;
import stubs.NpcDesk;

/**
 * Quests from NPCs: accept two at the guide, delete one from the quest list, auto-path to the
 * hand-in NPC (stopped once with 5), hand the other in and see the reward on both sides.
 */
public class NpcQuestTest {
    private Driver driver;

    @After
    public void stopServer() {
        driver.stop();
    }

    private Object player() throws Exception {
        return Driver.getField(driver.get("unnamed.GameState", "session"), "player");
    }

    private int playerInt(String field) throws Exception {
        return ((Number) Driver.getField(player(), field)).intValue();
    }

    private boolean inLog(int questId) throws Exception {
        Object[] quests = (Object[]) Driver.getField(player(), "quests");
        for (Object quest : quests) {
            if (quest != null && ((Number) Driver.getField(quest, "id")).intValue() == questId) {
                return true;
            }
        }
        return false;
    }

    private void awaitDialog(final int type) throws Exception {
        driver.await("dialog " + type, new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.topType() == type;
            }
        });
    }

    /** From the quest list, on quest 1: 找寻提交人物, 确定 (op 27). */
    private void startRoute() throws Exception {
        driver.keys(53);
        awaitDialog(58);
        driver.keys(56, 53);
        awaitDialog(152);
        driver.keys(53);
    }

    /**
     * Talks to the guide above the spawn and accepts the first quest its menu (op 21) offers; the
     * map is bare then (one press, one menu).
     */
    private void acceptAtGuide(final GameServer.Role role, final int questId) throws Exception {
        driver.talkTo("向导");
        awaitDialog(41);
        driver.keys(53);
        awaitDialog(43);
        driver.keys(53);
        driver.await("quest " + questId + " held", new Driver.Condition() {
            public boolean holds() throws Exception {
                return NpcDesk.holds(role, questId) && inLog(questId) && driver.top().equals("");
            }
        });
    }

    @Test
    public void acceptDeleteAutoPathAndHandIn() throws Exception {
        driver = Driver.launch();
        final GameServer.Role role = driver.enterWorld("npcquest01", "secret01", "Quester");
        acceptAtGuide(role, 1);
        acceptAtGuide(role, 2);

        // delete quest 2 from the list (row 2: 删除 is the third option), then reopen the list
        driver.keys(-6, 55);
        awaitTopName("TaskScreen");
        driver.keys(56, 53);
        awaitDialog(58);
        driver.keys(56, 56, 53);
        awaitDialog(59);
        driver.keys(56, 53);
        driver.await("quest 2 deleted", new Driver.Condition() {
            public boolean holds() throws Exception {
                return !inLog(2) && !NpcDesk.holds(role, 2);
            }
        });
        driver.keys(-7);
        driver.await("list closed", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.top().equals("");
            }
        });
        driver.keys(-6, 55);
        awaitTopName("TaskScreen");
        assertFalse("the deleted quest stays deleted", inLog(2));
        assertTrue(inLog(1));

        // auto-path to the hand-in NPC of quest 1; 5 while walking asks, 停止 stops
        startRoute();
        driver.await("walking the route", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.top().equals("") && ((Boolean) Driver.getField(player(), "walking")).booleanValue();
            }
        });
        driver.keys(53);
        awaitDialog(155);
        driver.keys(53);
        driver.await("route stopped", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.top().equals("") && ((java.util.Vector) Driver.getField(player(), "pendingActions")).isEmpty();
            }
        });
        int tileW = ((Number) driver.get("unnamed.TileMap", "tileW")).intValue();
        assertFalse("stopped before the NPC", Math.abs(playerInt("x") / tileW - 12) + Math.abs(playerInt("y") / tileW - 7) <= 1);

        // again, to the end of the route; then walk into the NPC and hand in
        driver.keys(-6, 55);
        awaitTopName("TaskScreen");
        startRoute();
        driver.await("route done", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((java.util.Vector) Driver.getField(player(), "pendingActions")).isEmpty()
                        && !((Boolean) Driver.getField(player(), "walking")).booleanValue();
            }
        });
        driver.talkTo("老张");
        awaitDialog(41);
        driver.keys(53);
        awaitDialog(45);
        driver.keys(53);
        driver.await("quest 1 handed in", new Driver.Condition() {
            public boolean holds() throws Exception {
                return !inLog(1) && playerInt("exp") == 50;
            }
        });
        assertEquals(11, driver.state());
        assertEquals(50, NpcDesk.exp(role));
        assertEquals(120, NpcDesk.gold(role));
        Object coins = player();
        assertEquals(120, ((Number) coins.getClass().getMethod("getCoinGold").invoke(coins)).intValue());
    }

    private void awaitTopName(String name) throws Exception {
        driver.awaitTop(name);
    }
}
