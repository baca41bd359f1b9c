package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.GameServer;

/**
 * Accounts and roles as a user meets them: quick registration, logging in again with the stored
 * account, a taken role name refused on the creation screen, deleting a role, logging in through
 * the WAP gateway (the JAD's PROXY). One session, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    private static Driver driver;
    private static GameServer.Account guest;

    @BeforeClass
    public static void launch() throws Exception {
        driver = Driver.launch();
    }

    @AfterClass
    public static void stopServer() {
        driver.stop();
    }

    /** The text of a field of the login screen (state 4). */
    private static String loginField(String name) throws Exception {
        Object canvas = driver.get("game.main.MainCanvas", "instance");
        Object screen = ((java.util.Vector) Driver.getField(canvas, "dialogStack")).lastElement();
        return (String) Driver.getField(Driver.getField(screen, name), "text");
    }

    /** On the login screen: the password typed into its field, then 登录. */
    private static void logIn(String password) throws Exception {
        driver.keys(50, 50);
        driver.keys(53);
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", password);
        driver.awaitDisplayable("MainCanvas");
        driver.keys(56, 56, 53);
    }

    @Test
    public void a_quickRegistrationLeadsToTheLoginWithTheGuestAccount() throws Exception {
        driver.keys(53, 52, 53);
        driver.awaitTop("Dialog");
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("快速注册");
        // the payment provider's stand-in never reports a phone number: the client waits 30 s
        Thread.sleep(30000);
        driver.awaitState(6);
        guest = driver.server.findAccount("guest1");
        assertEquals("guest1", driver.get("unnamed.GameState", "savedAccount"));
        driver.keys(53);
        driver.awaitTop("Dialog");
        String shown = String.valueOf(Driver.getField(((java.util.Vector) Driver.getField(
                driver.get("game.main.MainCanvas", "instance"), "dialogStack")).lastElement(), "content"));
        assertTrue(shown, shown.contains("guest1") && shown.contains(guest.password));
        driver.keys(53);
        driver.awaitState(15);
    }

    @Test
    public void b_afterLogoutTheStoredAccountLogsInAgain() throws Exception {
        Thread.sleep(1000);
        driver.createRole("Hero");
        driver.enterSeat("Hero");
        driver.keys(-6, 57, 57);
        driver.awaitState(4);
        Thread.sleep(500);
        assertEquals("guest1", loginField("idField"));
        logIn("wrong");
        // no server is stored for the account yet: the server list comes first
        driver.awaitState(6);
        driver.keys(53);
        driver.awaitTop("Dialog");
        driver.keys(53);
        driver.awaitState(1);
        Thread.sleep(1000);
        driver.keys(53);
        driver.awaitState(4);
        Thread.sleep(500);
        assertEquals("guest1", loginField("idField"));
        logIn(guest.password);
        driver.awaitState(6);
        driver.keys(53);
        driver.awaitState(15);
    }

    @Test
    public void c_aDeletedRoleLeavesTheListAndTheOtherEnters() throws Exception {
        Thread.sleep(1000);
        driver.keys(54);
        // a taken name is refused on the creation screen, which stays open for another
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.keys(53);
        driver.awaitTop("CreateRoleScreen");
        driver.keys(56, 56, 56, 56, 56);
        driver.nameRole("Hero");
        driver.awaitTop("Dialog");
        assertEquals("角色名已被使用(5)", driver.dialogText());
        driver.keys(53);
        driver.awaitTop("CreateRoleScreen");
        assertEquals(15, driver.state());
        driver.keys(50);
        driver.nameRole("Second");
        driver.awaitTop("GuildSeatScreen");
        Thread.sleep(1000);
        driver.keys(52);
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("删除人物");
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", "删除");
        driver.await("the role gone on the stand-in", new Driver.Condition() {
            public boolean holds() {
                return driver.server.findAccount("guest1").getRoles().size() == 1;
            }
        });
        driver.awaitTop("Dialog");
        driver.keys(53);
        driver.awaitTop("GuildSeatScreen");
        Object seats = driver.get("game.main.MainCanvas", "instance");
        Object screen = ((java.util.Vector) Driver.getField(seats, "dialogStack")).lastElement();
        Object[] characters = (Object[]) Driver.getField(screen, "characters");
        assertEquals(1, countRoles(characters));
        GameServer.Role left = driver.server.findAccount("guest1").getRoles().get(0);
        assertEquals(Integer.valueOf(left.id), Driver.getField(characters[0], "code"));
        assertTrue(driver.enterSeat(left.name).inWorld);
    }

    @Test
    public void d_withTheProxyOnTheLoginReachesTheRoleListThroughTheGateway() throws Exception {
        driver.keys(-6, 57, 57);
        driver.awaitState(4);
        Thread.sleep(500);
        driver.keys(-7);
        driver.awaitState(1);
        Thread.sleep(1000);
        // 网络设置, right of 登录游戏: 设置代理, then 自动检测代理
        driver.keys(54, 53);
        driver.awaitTop("ChoiceDialog");
        // the list opens on 不设置代理 (whose text holds 设置代理 too): up to 设置代理
        driver.keys(50, 53);
        driver.awaitTop("TitleScreen");
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("自动检测代理");
        driver.awaitTop("Dialog");
        assertTrue(driver.dialogText(), driver.dialogText().contains("连网成功,你现在使用代理模式连网"));
        // the message closes onto the login screen
        driver.keys(53);
        driver.awaitState(4);
        Thread.sleep(500);
        // the password typed again into its field (the role deletion's short form came last), then
        // 登录, to the stored server's role list
        logIn(guest.password);
        driver.awaitState(15);
        assertEquals(Boolean.TRUE, driver.get("unnamed.GameState", "useProxy"));
    }

    private static int countRoles(Object[] characters) {
        int count = 0;
        for (Object character : characters) {
            count += character == null ? 0 : 1;
        }
        return count;
    }
}
