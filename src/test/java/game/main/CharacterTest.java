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
 * The role's own character: attribute points, buffs and the signature, settings kept over a
 * restart, the protection lock, a redeem code, a recharge that ends unpaid and an exchange, a
 * skill learnt at the teacher, put on a quick key and another given up, an auto skill
 * activated, a bound mail, and the quick key used in a battle. One session: the role enters
 * once (and again after each restart of the game), then each case starts and ends on the bare
 * map.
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

    /** The game quit and started again: the stored account logs in and the role enters. */
    static void startAgain() throws Exception {
        driver.restart();
        // the first key ends the title's intro; 登录游戏 first tests the network, then logs in
        for (int i = 0; i < 6 && driver.state() == 1; i++) {
            driver.keys(53);
            Thread.sleep(1000);
        }
        driver.awaitState(4);
        Thread.sleep(500);
        driver.keys(50, 50, 53);
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", "secret01");
        driver.awaitDisplayable("MainCanvas");
        driver.keys(56, 56, 53);
        driver.await("the role list", new Driver.Condition() {
            public boolean holds() throws Exception {
                if (driver.state() == 6) {
                    driver.keys(53);
                }
                return driver.state() == 15;
            }
        });
        Thread.sleep(1000);
        driver.enterSeat("Sage");
    }

    /** Waits until the int (or byte) field of GameState holds the value. */
    static void awaitGameState(final String field, final int value) throws Exception {
        driver.await(field + " " + value, new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((Number) driver.get("unnamed.GameState", field)).intValue() == value;
            }
        });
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
                return role.sheet.attributePoints == 4 && playerInt("attributePoints") == 4;
            }
        });
        assertEquals(11, role.sheet.attributes[1]);
        assertEquals(11, playerInt("strengthBase"));
        // 洗点: the point taken back (- on 力量) for one 元宝, back in the free pool
        final int gold = role.sheet.gold;
        driver.keys(52, -6);
        driver.awaitTop("ChoiceDialog");
        driver.choose("确定");
        driver.await("the point back on the stand-in", new Driver.Condition() {
            public boolean holds() throws Exception {
                return role.sheet.attributePoints == 5 && playerInt("attributePoints") == 5
                        && playerInt("coinGold") == gold - 1;
            }
        });
        assertEquals(10, role.sheet.attributes[1]);
        assertEquals(10, playerInt("strengthBase"));
        assertEquals(gold - 1, role.sheet.gold);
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
        // 社会, the last tab, is read-only: 6 and 4 on its second row leave the screen as it is
        driver.keys(-6, 50, 50);
        driver.awaitTop("Dialog");
        driver.keys(53);
        driver.awaitTop("AttributeScreen");
        driver.keys(54, 54, 54, 56, 56, 54, 52);
        assertEquals("AttributeScreen", driver.top());
        backToMap();
    }

    @Test
    public void b_settingIsKeptForTheNextStart() throws Exception {
        // 系统 → 设置, rows 2 (视野范围, kept on the phone) and 3 (人名显示, kept by the server's
        // op 143) one step on, then save
        driver.keys(-6, 57, 49);
        driver.awaitTop("SettingsScreen");
        driver.keys(56, 56, 54, 56, 54, -6);
        awaitGameState("autoAttackRate", 5);
        int names = ((Number) driver.get("unnamed.GameState", "nameDisplay")).intValue();
        assertTrue(names != 1);
        backToMap();
        driver.await("the settings upload", new Driver.Condition() {
            public boolean holds() {
                return role.sheet.settings != null;
            }
        });
        // the game quit and started again: the rows as they were saved
        startAgain();
        assertEquals(5, ((Number) driver.get("unnamed.GameState", "autoAttackRate")).intValue());
        assertEquals(names, ((Number) driver.get("unnamed.GameState", "nameDisplay")).intValue());
    }

    @Test
    public void c_protectionLockIsSetThenUnlocked() throws Exception {
        // 系统 → 保护锁: no lock yet, so 开通保护锁 and a password
        driver.keys(-6, 57, 42);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 53);
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", "lock1234");
        awaitGameState("lockState", 1);
        // the box with the password and its change code comes right after
        driver.awaitTop("ChoiceDialog");
        assertEquals("lock1234", role.sheet.lockPassword);
        backToMap();
        // a new start knows the lock (the stand-in tells it on entering) but has not unlocked it
        startAgain();
        driver.awaitTop("Dialog");
        assertEquals("保护锁已开启", dialogText());
        backToMap();
        driver.keys(-6, 57, 42);
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", "lock1234");
        driver.await("the unlock", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Boolean.TRUE.equals(driver.get("unnamed.GameState", "lockVerified"));
            }
        });
        assertEquals("lock1234", driver.get("unnamed.GameState", "protectionPassword"));
        driver.awaitTop("Dialog");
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
        // the 自动 page (right twice): 激活 its first row (回气诀)
        driver.keys(50, 54, 54, 56, 53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("激活");
        driver.await("the auto skill active", new Driver.Condition() {
            public boolean holds() throws Exception {
                return role.sheet.activeSkill == 301 && playerInt("activeSkillId") == 301;
            }
        });
        backToMap();
    }

    @Test
    public void g_mailIsBound() throws Exception {
        // 系统 → 绑定: neither is bound yet; 绑定邮箱 and an address
        driver.keys(-6, 57, 53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("绑定邮箱");
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", "sage@example.com");
        awaitGameState("emailBound", 1);
        assertEquals("sage@example.com", role.sheet.email);
        driver.awaitTop("Dialog");
        backToMap();
        // the bind menu no longer offers the mail
        driver.keys(-6, 57, 53);
        driver.awaitTop("ChoiceDialog");
        String rows = String.valueOf(rowsOf(Driver.getField(driver.topDialog(), "list")));
        assertTrue(rows, rows.contains("绑定手机") && !rows.contains("绑定邮箱"));
        backToMap();
    }

    @Test
    public void h_theQuickKeyUsesTheSkillInBattle() throws Exception {
        // down into the monster; in the battle 3 (the key f set) aims 破空斩, 5 picks the target
        for (int i = 0; i < 8 && driver.state() == 11; i++) {
            driver.hold(56);
        }
        driver.awaitTop("BattleScreen");
        Object battle = driver.topDialog();
        driver.keys(51);
        driver.awaitTop("CursorPanel");
        Object[] aimed = (Object[]) Driver.getField(driver.topDialog(), "userData");
        assertEquals(102, ((Number) Driver.getField(aimed[1], "skillId")).intValue());
        driver.keys(53);
        driver.awaitTop("BattleScreen");
        // the player's next turn is that skill; its turn takes its mp, and strikes end the battle
        assertEquals(102, ((Number) Driver.getField(Driver.getField(battle, "pendingSkill"), "skillId")).intValue());
        final Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
        driver.await("the skill's mp taken", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.state() != 20 || ((Number) Driver.getField(player, "energy")).intValue() < 50;
            }
        });
        driver.command("攻击");
        assertEquals(42, ((Number) Driver.getField(player, "energy")).intValue());
    }
}
