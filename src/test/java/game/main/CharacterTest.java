package game.main;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.GameServer;

/**
 * The role's own character: attribute points, buffs and the signature, settings kept over a
 * restart, the protection lock, a redeem code, a recharge that ends unpaid and an exchange, and a
 * skill learnt at the teacher, put on a quick key and another given up. One session: the role
 * enters once, then each case starts and ends on the bare map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterTest {
    private static Driver driver;
    private static GameServer.Role role;

    @BeforeClass
    public static void enter() throws Exception {
        driver = Driver.launch();
        role = driver.enterWorld("charuser01", "secret01", "Sage");
        // past the menu's level locks; 刷新 (system menu) brings the new level from the stand-in
        role.level = 20;
        driver.keys(-6, 57, 50);
        driver.await("level 20", new Driver.Condition() {
            public boolean holds() throws Exception {
                return playerInt("level") == 20;
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        driver.stop();
    }

    static Object player() throws Exception {
        return Driver.getField(driver.get("unnamed.GameState", "session"), "player");
    }

    static int playerInt(String field) throws Exception {
        return ((Number) Driver.getField(player(), field)).intValue();
    }

    /** Closes what is open until the map is bare. */
    static void backToMap() throws Exception {
        driver.backToMap();
    }

    @Test
    public void a_attributePointBuffsAndSignature() throws Exception {
        // 人物 → 属性; the first visit explains the keys
        driver.keys(-6, 50, 50);
        driver.awaitTop("Dialog");
        driver.keys(53);
        driver.awaitTop("AttributeScreen");
        // rows 点数, 体质, 力量: one point on 力量, then confirm (返回/确定)
        driver.keys(56, 56, 56, 54, -6);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 53);
        driver.await("the point on the stand-in", new Driver.Condition() {
            public boolean holds() throws Exception {
                return role.sheet.attributePoints == 4 && playerInt("skillPoints2") == 4;
            }
        });
        assertEquals(11, role.sheet.attributes[1]);
        assertEquals(11, playerInt("strengthBase"));
        backToMap();
        // 人物 → 增益: the buff the stand-in keeps for the role
        driver.keys(-6, 50, 55);
        driver.awaitTop("ChoiceDialog");
        backToMap();
        // 人物 → 签名
        driver.keys(-6, 50, 51);
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", "一路向西");
        driver.await("the signature", new Driver.Condition() {
            public boolean holds() throws Exception {
                return "一路向西".equals(Driver.getField(player(), "note"));
            }
        });
        assertEquals("一路向西", role.sheet.signature);
        backToMap();
    }

    @Test
    public void b_settingIsKeptForTheNextStart() throws Exception {
        // 系统 → 设置, row 2 (视野范围) one step on, then save
        driver.keys(-6, 57, 49);
        driver.awaitTop("SettingsScreen");
        driver.keys(56, 56, 54, -6);
        driver.await("the setting saved", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((Number) driver.get("unnamed.GameState", "autoAttackRate")).intValue() == 5;
            }
        });
        backToMap();
        // a new start has the defaults until the start's loadSettings reads the record store
        driver.set("unnamed.GameState", "autoAttackRate", Byte.valueOf((byte) 100));
        driver.call("unnamed.GameState", "loadSettings");
        assertEquals(5, ((Number) driver.get("unnamed.GameState", "autoAttackRate")).intValue());
        driver.await("the settings upload", new Driver.Condition() {
            public boolean holds() {
                return role.sheet.settings != null;
            }
        });
    }

    @Test
    public void c_protectionLockIsSetThenUnlocked() throws Exception {
        // 系统 → 保护锁: no lock yet, so 开通保护锁 and a password
        driver.keys(-6, 57, 42);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 53);
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", "lock1234");
        driver.await("the lock opened", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((Number) driver.get("unnamed.GameState", "lockState")).intValue() == 1;
            }
        });
        assertEquals("lock1234", role.sheet.lockPassword);
        backToMap();
        // a new start knows the lock but has not unlocked it
        driver.set("unnamed.GameState", "lockVerified", Boolean.FALSE);
        driver.set("unnamed.GameState", "protectionPassword", "");
        driver.keys(-6, 57, 42);
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", "lock1234");
        driver.await("the unlock", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Boolean.TRUE.equals(driver.get("unnamed.GameState", "lockVerified"));
            }
        });
        assertEquals("lock1234", driver.get("unnamed.GameState", "protectionPassword"));
        backToMap();
    }

    @Test
    public void d_redeemCodeGivesItsRewardOnce() throws Exception {
        // 系统 → 兑换, the code the stand-in holds for the role
        driver.keys(-6, 57, 54);
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", stubs.CharacterDesk.REDEEM_CODE);
        driver.await("the reward", new Driver.Condition() {
            public boolean holds() throws Exception {
                return playerInt("coinSilver") == 50;
            }
        });
        backToMap();
        driver.keys(-6, 57, 54);
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", stubs.CharacterDesk.REDEEM_CODE);
        // refused: a message, and the wallet as it was
        driver.awaitTop("Dialog");
        assertEquals(50, playerInt("coinSilver"));
        assertEquals(50, role.sheet.silver);
        backToMap();
    }

    static String dialogText() throws Exception {
        java.util.Vector stack = (java.util.Vector) Driver.getField(driver.get("game.main.MainCanvas", "instance"), "dialogStack");
        return String.valueOf(Driver.getField(stack.lastElement(), "content"));
    }

    @Test
    public void e_rechargeEndsUnpaidAndIngotsExchange() throws Exception {
        int gold = role.sheet.gold;
        int silver = role.sheet.silver;
        // 充值 → 银两充值 → the channel → the method: the payment provider answers unpaid
        driver.keys(-6, 42);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 53, 53, 53);
        driver.awaitTop("Dialog");
        assertEquals("充值未完成:未付费", dialogText());
        backToMap();
        assertEquals(gold, role.sheet.gold);
        assertEquals(silver, playerInt("coinSilver"));
        // 充值 → 元宝兑换银两: 3 ingots for 30 silver
        driver.keys(-6, 42);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 56, 53);
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", "3");
        driver.await("the exchange", new Driver.Condition() {
            public boolean holds() throws Exception {
                return playerInt("coinSilver") == 30 + 50;
            }
        });
        assertEquals(gold - 3, role.sheet.gold);
        assertEquals(gold - 3, playerInt("coinGold"));
        backToMap();
    }

    /** The rows of a ScrollableItemList (its ItemList's vector; fields only, no method calls). */
    static java.util.Vector rowsOf(Object list) throws Exception {
        return (java.util.Vector) Driver.getField(Driver.getField(list, "items"), "items");
    }

    static int[][] quickKeys() throws Exception {
        return (int[][]) Driver.getField(player(), "teamSlots");
    }

    @Test
    public void f_skillLearntAtTheTeacherGoesOnAQuickKey() throws Exception {
        // the teacher stands left of the spawn tile: walking into it talks to it
        driver.keys(52);
        driver.awaitTop("ChoiceDialog");
        driver.keys(53);
        driver.awaitTop("HorizontalMenu");
        // into the list, the first row (破空斩), 升级/学习
        driver.keys(56, 53);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 53);
        driver.await("the skill learnt", new Driver.Condition() {
            public boolean holds() throws Exception {
                return role.sheet.skills.size() == 4 && playerInt("coinGold") == role.sheet.gold;
            }
        });
        assertEquals(102, role.sheet.skills.get(3).id);
        backToMap();
        // 系统 → 快捷键 → 人物战斗快捷键; key 3 (second row) → 设置技能 → the third row (破空斩)
        final byte[] uploaded = role.sheet.settings;
        driver.keys(-6, 57, 48);
        driver.awaitTop("ChoiceDialog");
        driver.keys(53);
        driver.awaitTop("QuickKeyScreen");
        driver.keys(56, 53);
        driver.awaitTop("ChoiceDialog");
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 56, 53);
        driver.awaitTop("QuickKeyScreen");
        driver.keys(-6);
        driver.await("the quick keys uploaded", new Driver.Condition() {
            public boolean holds() {
                return role.sheet.settings != uploaded;
            }
        });
        assertEquals(1, quickKeys()[0][1]);
        assertEquals(102, quickKeys()[1][1]);
        backToMap();
        // 人物 → 技能, the 主动 page: give up its first row (劈山掌); the list shows what is left
        driver.keys(-6, 50, 52);
        driver.awaitTop("HorizontalMenu");
        Object menu = ((java.util.Vector) Driver.getField(driver.get("game.main.MainCanvas", "instance"), "dialogStack")).lastElement();
        final Object list = Driver.getField(((java.util.Vector) Driver.getField(menu, "items")).elementAt(0), "skillList");
        assertEquals(2, rowsOf(list).size());
        driver.keys(56, 53);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 53);
        driver.await("the skill given up", new Driver.Condition() {
            public boolean holds() throws Exception {
                return rowsOf(list).size() == 1 && role.sheet.skills.size() == 3;
            }
        });
        assertEquals(102, ((Number) Driver.getField(rowsOf(list).elementAt(0), "skillId")).intValue());
        backToMap();
    }
}
