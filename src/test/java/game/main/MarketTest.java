package game.main;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;
import stubs.Inventory;
import stubs.MarketDesk;

/**
 * The trading house (寄卖行): a role consigns a potion from its bag, finds it among all
 * consignments and among its own (the search by owner), opens its detail and cancels it; the
 * potion goes back to the bag.
 */
public class MarketTest {
    private Driver driver;

    @After
    public void stopServer() {
        driver.stop();
    }

    private int rows() throws Exception {
        Object list = Driver.getField(Driver.getField(driver.topDialog(), "orderList"), "items");
        return ((java.util.Vector) Driver.getField(list, "items")).size();
    }

    @Test
    public void consignsFindsItAndCancelsIt() throws Exception {
        driver = Driver.launch();
        // another role has a consignment there too
        final GameServer.Role role = driver.enterWorld("market01", "secret01", "Trader");
        final MarketDesk market = driver.server.getMarket();
        GameServer.Role other = driver.server.playRole("Other");
        market.consign(other, 20, 1, 6, 0, 0);
        driver.walkTo("寄卖行");
        driver.talkTo("寄卖行");
        driver.awaitTop("ChoiceDialog");
        driver.choose("寄卖");
        driver.awaitTop("BagScreen");
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("寄卖");
        driver.awaitDisplayable("OrderForm");
        driver.submit("cmdOK", "2", "5", "0");
        driver.awaitTop("ChoiceDialog");
        driver.choose("确定");
        driver.await("the stand-in holds the consignment", new Driver.Condition() {
            public boolean holds() {
                return market.orders(role, 1).size() == 1;
            }
        });
        assertEquals(3, Inventory.count(role, 20));
        driver.await("the client's bag gave two", new Driver.Condition() {
            public boolean holds() throws Exception {
                Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
                Object slot = ((Object[]) Driver.getField(player, "items3"))[20];
                return slot != null && ((Number) Driver.getField(slot, "level")).intValue() == 3;
            }
        });
        driver.keys(-7);
        driver.awaitTop("");
        // 购买: every consignment (op 107), then 我的寄卖订单 (by owner), 查看 (op 108), 取消订单 (op 104)
        driver.talkTo("寄卖行");
        driver.awaitTop("ChoiceDialog");
        driver.choose("购买");
        driver.awaitTop("MarketOrderPage");
        assertEquals(2, rows());
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("我的寄卖订单");
        driver.await("only the role's own consignment", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.top().equals("MarketOrderPage") && rows() == 1;
            }
        });
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("查看");
        driver.await("the order's detail", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.topType() == 119;
            }
        });
        driver.choose("取消订单");
        driver.await("the consignment cancelled", new Driver.Condition() {
            public boolean holds() throws Exception {
                return market.orders(role, 1).isEmpty() && driver.top().equals("MarketOrderPage") && rows() == 0;
            }
        });
        int held = 0;
        for (int slot = 20; slot < 84; slot++) {
            held += Inventory.code(role, slot) == 1001 ? Inventory.count(role, slot) : 0;
        }
        assertEquals(5, held);
    }
}
