package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;
import stubs.Inventory;
import stubs.MarketDesk;

/**
 * The trading house (寄卖行): a role consigns a potion from its bag, finds it among all
 * consignments and among its own (the search by owner), opens its detail and cancels it; the
 * potion goes back to the bag. Then it buys another role's consignment, supplies that role's
 * purchase order from its bag and places a purchase order of its own; 21 purchase orders take
 * two pages.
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

    /** The count in the client's bag slot, 0 when empty. */
    private int slotCount(int slot) throws Exception {
        Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
        Object held = ((Object[]) Driver.getField(player, "slots"))[slot];
        return held == null ? 0 : ((Number) Driver.getField(held, "level")).intValue();
    }

    private int coins(String field) throws Exception {
        Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
        return ((Number) Driver.getField(player, field)).intValue();
    }

    /** How many of the item the role's bag (slots 20 to 83) holds on the stand-in. */
    private static int held(GameServer.Role role, int code) {
        int held = 0;
        for (int slot = 20; slot < 84; slot++) {
            held += Inventory.code(role, slot) == code ? Inventory.count(role, slot) : 0;
        }
        return held;
    }

    /** On the map: talks to 寄卖行 and picks that row of its menu. */
    private void visit(String row) throws Exception {
        driver.backToMap();
        driver.talkTo("寄卖行");
        driver.awaitTop("ChoiceDialog");
        driver.choose(row);
    }

    /** On the MarketOrderPage: 查看 the selected order (op 108), then that row of its detail. */
    private void detail(String row) throws Exception {
        driver.await("an order listed", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.top().equals("MarketOrderPage") && rows() > 0;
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
        driver.choose(row);
    }

    /** From the map: that row (寄卖 or 收购) for the first bag slot, count at that price in 元宝, 确定. */
    private void place(String row, String count, String gold) throws Exception {
        visit(row);
        driver.awaitTop("BagScreen");
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.choose(row);
        driver.awaitDisplayable("OrderForm");
        driver.submit("cmdOK", count, gold, "0");
        driver.awaitTop("ChoiceDialog");
        driver.choose("确定");
    }

    @Test
    public void consignsCancelsBuysSuppliesAndOrders() throws Exception {
        driver = Driver.launch();
        // another role has a consignment there too
        final GameServer.Role role = driver.enterWorld("market01", "secret01", "Trader");
        final MarketDesk market = driver.server.getMarket();
        final GameServer.Role other = driver.server.playRole("Other");
        market.consign(other, 20, 1, 6, 0, 0);
        driver.walkTo("寄卖行");
        place("寄卖", "2", "5");
        driver.await("the stand-in holds the consignment", new Driver.Condition() {
            public boolean holds() {
                return market.orders(role, 1).size() == 1;
            }
        });
        assertEquals(3, Inventory.count(role, 20));
        driver.await("the client's bag gave two", new Driver.Condition() {
            public boolean holds() throws Exception {
                return slotCount(20) == 3;
            }
        });
        // 购买: every consignment (op 107), then 我的寄卖订单 (by owner), 查看 (op 108), 取消订单 (op 104)
        visit("购买");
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
        detail("取消订单");
        driver.await("the consignment cancelled", new Driver.Condition() {
            public boolean holds() throws Exception {
                return market.orders(role, 1).isEmpty() && driver.top().equals("MarketOrderPage") && rows() == 0;
            }
        });
        assertEquals(5, held(role, 1001));
        // 购买 the other role's potion (op 105): 6 元宝 to it, and 3% of them in copper besides
        int free = 20;
        while (Inventory.code(role, free) != 0) {
            free++;
        }
        final int bought = free;
        visit("购买");
        detail("购买");
        driver.awaitTop("ChoiceDialog");
        driver.choose("确定");
        driver.await("the consignment bought", new Driver.Condition() {
            public boolean holds() throws Exception {
                return market.orders(other, 1).isEmpty() && driver.top().equals("MarketOrderPage") && rows() == 0
                        && slotCount(bought) == 1;
            }
        });
        assertEquals(1001, Inventory.code(role, bought));
        assertEquals(94, role.sheet.gold);
        assertEquals(4820, role.sheet.copper);
        assertEquals(106, other.sheet.gold);
        assertEquals(94, coins("coinGold"));
        assertEquals(4820, coins("coinCopper"));
        // 供应: the other role orders two iron ores at 3 元宝 each; the player supplies them (op 106)
        market.purchaseOrder(other, 41, 2, 3, 0, 0);
        assertEquals(100, other.sheet.gold);
        visit("供应");
        detail("供货");
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", "2");
        driver.await("the order supplied", new Driver.Condition() {
            public boolean holds() throws Exception {
                return market.orders(other, 2).isEmpty() && slotCount(41) == 3 && coins("coinGold") == 100;
            }
        });
        assertEquals(3, held(role, 3001));
        assertEquals(7, held(other, 3001));
        assertEquals(100, role.sheet.gold);
        // 收购 (op 103): two potions at 3 元宝 each, paid at once
        place("收购", "2", "3");
        driver.await("the stand-in holds the purchase order", new Driver.Condition() {
            public boolean holds() throws Exception {
                return market.orders(role, 2).size() == 1 && coins("coinGold") == 94;
            }
        });
        assertEquals(2, market.orders(role, 2).get(0).count);
        assertEquals(94, role.sheet.gold);
        // 20 more purchase orders of the other role: 21 in 供应, 20 a page from 0 (op 107)
        for (int i = 0; i < 20; i++) {
            market.purchaseOrder(other, 41, 1, 0, 0, 1);
        }
        visit("供应");
        driver.await("the first page", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.top().equals("MarketOrderPage") && rows() == 20;
            }
        });
        String first = menuRows();
        assertTrue(first, first.contains("下一页") && !first.contains("上一页"));
        driver.choose("下一页");
        driver.await("the last order on the next page", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.top().equals("MarketOrderPage") && rows() == 1;
            }
        });
        String next = menuRows();
        assertTrue(next, next.contains("上一页") && !next.contains("下一页"));
        // 按条件搜索 → 确定 from the second page: the search lists from the first order again
        driver.choose("按条件搜索");
        driver.awaitTop("ChoiceDialog");
        driver.choose("确定");
        driver.await("the search's first page", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.top().equals("MarketOrderPage") && rows() == 20;
            }
        });
    }

    /** On the MarketOrderPage: 5, and the rows of its menu. */
    private String menuRows() throws Exception {
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        return String.valueOf(Driver.getField(Driver.getField(Driver.getField(driver.topDialog(), "list"), "items"),
                "items"));
    }
}
