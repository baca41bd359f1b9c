package game.main;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;

/**
 * The NPCs' services in one session: the trading house's 寄卖 opens the bag, the guild manager's
 * 帮派列表 the guild list (op 127; none yet), the pet trainer answers a role without pets, the smith's own row a
 * server menu (op 15, op 141) whose choice goes back as op 141, the carter's travel row the second
 * map (op 16, op 10), and there its fight row the battle.
 */
public class NpcServicesTest {
    private Driver driver;

    @After
    public void stopServer() {
        driver.stop();
    }

    private void awaitDialog(final int type) throws Exception {
        driver.await("dialog " + type, new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.topType() == type;
            }
        });
    }

    private void awaitMap() throws Exception {
        driver.await("back on the map", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.top().equals("") && driver.state() == 11;
            }
        });
    }

    /** The text of the topmost message box. */
    private String message() throws Exception {
        driver.awaitTop("Dialog");
        return String.valueOf(Driver.getField(driver.topDialog(), "content"));
    }

    @Test
    public void tradingHouseGuildsPetsServerMenuTravelAndFight() throws Exception {
        driver = Driver.launch();
        final GameServer.Role role = driver.enterWorld("services01", "secret01", "Rover");

        driver.walkTo("寄卖行");
        driver.talkTo("寄卖行");
        awaitDialog(115);
        driver.choose("寄卖");
        driver.awaitTop("BagScreen");
        driver.keys(-7);
        awaitMap();

        driver.walkTo("帮派管理员");
        driver.talkTo("帮派管理员");
        awaitDialog(147);
        driver.choose("帮派列表");
        assertEquals("当前还没有帮派！", message());
        driver.keys(53);
        driver.awaitTop("GuildPanel");
        driver.keys(-7);
        awaitMap();

        driver.walkTo("驯兽师");
        driver.talkTo("驯兽师");
        awaitDialog(157);
        driver.choose("消除所有");
        assertEquals("所有宠物的疲劳度为0，不需要消除！", message());
        driver.keys(53);
        awaitMap();

        // the smith's name row: op 15, answered with a server menu (dialog 151); its choice asks
        // to confirm (184) and goes back as op 141
        driver.walkTo("铁匠");
        driver.talkTo("铁匠");
        awaitDialog(106);
        driver.keys(53);
        awaitDialog(151);
        driver.choose("打造武器");
        awaitDialog(184);
        driver.keys(53);
        assertEquals("铁匠正忙，改日再来(141)", message());
        driver.keys(53);
        awaitMap();

        // the carter: op 21 gives its travel and fight rows; travel is op 16, the new map op 10
        driver.walkTo("车夫");
        driver.talkTo("车夫");
        awaitDialog(41);
        driver.choose("前往");
        driver.await("on the second map", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.state() == 11 && ((Number) driver.get("unnamed.GameState", "mapId")).intValue() == 2;
            }
        });
        assertEquals(2, role.mapId);

        driver.walkTo("车夫");
        driver.talkTo("车夫");
        awaitDialog(41);
        driver.choose("挑战");
        driver.awaitState(20);
        driver.awaitTop("BattleScreen");
    }
}
