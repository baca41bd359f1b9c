package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;
import stubs.GuildDesk;

/**
 * Guilds from the main menu (-6, 0): create one and find it in the list, take in an applicant the
 * stand-in plays and see both in the member list, donate, disband; then join a guild the stand-in
 * leads and quit it.
 */
public class GuildTest {
    private Driver driver;

    @After
    public void stopServer() {
        driver.stop();
    }

    /** Opens the guild menu (ChoiceDialog 137) and picks its row. */
    private void guildMenu(int row) throws Exception {
        driver.keys(-6);
        driver.awaitTop("Menu");
        driver.keys(48);
        awaitDialog(137);
        for (int i = 0; i < row; i++) {
            driver.keys(56);
        }
        driver.keys(53);
    }

    private void awaitDialog(final int type) throws Exception {
        driver.await("dialog " + type, new Driver.Condition() {
            public boolean holds() throws Exception {
                Object top = driver.topDialog();
                return top != null && ((Integer) Driver.getField(top, "defaultType")).intValue() == type;
            }
        });
    }

    /** The rows of the list held in that field of the topmost screen. */
    private Vector rows(String listField) throws Exception {
        Object list = Driver.getField(driver.topDialog(), listField);
        return (Vector) Driver.getField(Driver.getField(list, "items"), "items");
    }

    /** Waits for the topmost screen's list to hold a row whose field has that value. */
    private void awaitRow(final String screen, final String listField, final String field, final Object value)
            throws Exception {
        driver.await(screen + " row " + value, new Driver.Condition() {
            public boolean holds() throws Exception {
                if (!driver.top().equals(screen)) {
                    return false;
                }
                for (Object row : rows(listField)) {
                    if (value.equals(Driver.getField(row, field))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Closes message boxes and screens until the map is bare. */
    private void closeAll() throws Exception {
        for (int i = 0; i < 10 && !driver.top().equals(""); i++) {
            driver.keys(driver.top().equals("Dialog") ? 53 : -7);
        }
        assertEquals("", driver.top());
    }

    private int groupId() throws Exception {
        Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
        return ((Integer) Driver.getField(player, "groupId")).intValue();
    }

    private void awaitGroup(final boolean positive, final boolean negative) throws Exception {
        driver.await("guild id " + (positive ? "> 0" : negative ? "< 0" : "0"), new Driver.Condition() {
            public boolean holds() throws Exception {
                int id = groupId();
                return positive ? id > 0 : negative ? id < 0 : id == 0;
            }
        });
    }

    @Test
    public void createListTakeInDonateDisbandJoinAndQuit() throws Exception {
        driver = Driver.launch();
        driver.server.levelOnEntry("Leader", 10);
        GameServer.Role me = driver.enterWorld("guild01", "secret01", "Leader");

        // create: 建立帮派 (row 1), the name, and the guild comes with the next poll
        guildMenu(1);
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", "青龙帮");
        awaitGroup(true, false);
        // the id is set before the message opens, so closeAll waits for the message
        driver.awaitTop("Dialog");
        GuildDesk.Guild guild = driver.server.guilds.find("青龙帮");
        assertNotNull(guild);
        assertEquals(guild.id, groupId());
        closeAll();

        // the list (帮派列表, row 0) shows it
        guildMenu(0);
        awaitRow("GuildPanel", "list", "name", "青龙帮");
        closeAll();

        // a role the stand-in plays applies; the leader takes it in from 申请者列表 (row 5) and
        // 成员列表 (row 2) shows both
        final GameServer.Role ally = driver.server.playRole("Ally");
        driver.server.guilds.apply(ally, guild, "请收下我");
        guildMenu(5);
        awaitRow("GuildMemberScreen", "memberList", "label", "Ally");
        driver.keys(53);
        awaitDialog(1000);
        driver.keys(56, 56, 56, 53);
        awaitDialog(1001);
        driver.keys(53);
        final GuildDesk.Guild taken = guild;
        driver.await("Ally a member", new Driver.Condition() {
            public boolean holds() {
                return taken.getMembers().size() == 2;
            }
        });
        closeAll();
        guildMenu(2);
        awaitRow("GuildMemberScreen", "memberList", "label", "Ally");
        awaitRow("GuildMemberScreen", "memberList", "label", "Leader");
        closeAll();

        // donate 30 gold from 帮派仓库 (row 3): -6, 捐献元宝, the amount, 确定
        guildMenu(3);
        driver.awaitTop("GuildDonateScreen");
        final Object storage = driver.topDialog();
        driver.keys(-6);
        awaitDialog(165);
        driver.keys(56, 53);
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", "30");
        awaitDialog(168);
        driver.keys(53);
        driver.await("the guild's gold 30", new Driver.Condition() {
            public boolean holds() throws Exception {
                Object record = Driver.getField(storage, "guildData");
                return taken.gold == 30 && record != null && ((Integer) Driver.getField(record, "attack")) == 30;
            }
        });
        closeAll();

        // disband (row 6), confirmed
        guildMenu(6);
        awaitDialog(186);
        driver.keys(53);
        awaitGroup(false, false);
        assertEquals(null, driver.server.guilds.find("青龙帮"));
        closeAll();

        // apply to a guild a played role leads (list, 申请入帮), its leader takes me in, I quit
        GameServer.Role boss = driver.server.playRole("Boss");
        GuildDesk.Guild other = driver.server.guilds.create(boss, "白虎帮");
        guildMenu(0);
        awaitRow("GuildPanel", "list", "name", "白虎帮");
        driver.keys(53);
        awaitDialog(1000);
        driver.keys(56, 56, 56, 53);
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", "你好");
        awaitGroup(false, true);
        closeAll();
        driver.server.guilds.approve(other, me, true);
        awaitGroup(true, false);
        assertEquals(other.id, groupId());
        closeAll();
        guildMenu(5);
        awaitDialog(183);
        driver.keys(53);
        awaitGroup(false, false);
        assertEquals(1, other.getMembers().size());
        System.out.println("states " + driver.path);
    }
}
