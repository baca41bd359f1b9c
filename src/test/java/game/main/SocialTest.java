/*
 * Drives the client through chat, mail, friends and teams with a second role that the test server
 * places one tile below the player, and checks each effect both in the server's social records and
 * in client state read by reflection. The four tests share one client session and one server,
 * started once in enter and stopped once at the end. They run in name order, so each test relies
 * on what the earlier ones left: c_ and d_ expect Pal still beside the player, and b_ and c_ back
 * out to the map before they end. Private helpers read GameState and MainCanvas fields, and move
 * focus with repeated key presses until a chosen field is reached.
 */
package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.GameServer;
import stubs.Inventory;

/**
 * Chat, mail, friends and team between the player's role and a role the stand-in plays, standing
 * next to it on the map. One session for all four, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest {
    private static Driver driver;
    private static GameServer.Role hero;
    private static GameServer.Role pal;

    @BeforeClass
    public static void enter() throws Exception {
        driver = Driver.launch();
        hero = driver.enterWorld("social01", "secret01", "Hero");
        // Pal stands at the hero's tile with Y plus one, which is where openPlayerMenu expects to
        // find it.
        pal = driver.server.playRole("Pal", hero.tileX, hero.tileY + 1);
    }

    @AfterClass
    public static void stopServer() {
        driver.stop();
    }

    /** A chat tab of the client (GameState.channels, by array position): "title[lines]:..." */
    private static String tab(int index) throws Exception {
        // The index is a position in the channels array: this class reads 2 as the world tab and 7
        // as the whisper tab.
        return String.valueOf(((Object[]) driver.get("unnamed.GameState", "channels"))[index]);
    }

    @Test
    public void a_worldChatReachesTheOtherRoleAndComesBack() throws Exception {
        driver.keys(48);
        driver.awaitTop("HorizontalMenu");
        driver.keys(54, 54, -6);
        driver.awaitDisplayable("ChatForm");
        driver.submit("okCommand", "hello all");
        // Checked first on the server, which gets the line Pal receives, and then on the client,
        // which gets the echo on its own tab.
        driver.await("the line for Pal", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.server.social.chatFor(pal.id).contains("Hero:hello all");
            }
        });
        driver.await("the line back on the world tab", new Driver.Condition() {
            public boolean holds() throws Exception {
                // The tab title carries a line count in brackets, so [1] shows that exactly one
                // line has arrived.
                return tab(2).startsWith("世界信息[1]");
            }
        });
        driver.awaitTop("HorizontalMenu");
        driver.keys(-7);
        driver.awaitTop("");
        // a whisper from the player menu reaches Pal alone, and Pal becomes a recent contact
        openPlayerMenu();
        driver.choose("私聊");
        driver.awaitDisplayable("ChatForm");
        driver.submit("okCommand", "psst");
        driver.await("the whisper for Pal", new Driver.Condition() {
            public boolean holds() throws Exception {
                return driver.server.social.chatFor(pal.id).contains("Hero:psst");
            }
        });
        driver.await("the whisper back on the whisper tab", new Driver.Condition() {
            public boolean holds() throws Exception {
                return tab(7).startsWith("密语[1]");
            }
        });
        Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
        // Recent contacts are read from the player's petList field, which holds a FriendListScreen
        // whose rows lists scans for Pal's id.
        assertTrue("Pal among the recent contacts", lists(Driver.getField(player, "petList"), pal.id));
    }

    @Test
    public void b_mailWithCoinsFromTheOtherRoleIsReadAndItsCoinsTaken() throws Exception {
        // 10 元宝 and two of Pal's 力量水晶 (bag slot 39), for a charge of 100 铜板
        driver.server.social.post(pal, hero, "", "a gift", new int[] {10, 0, 0}, new int[] {0, 0, 100},
                new int[][] {{39, 2}});
        driver.keys(-6, 51, 50);
        driver.awaitTop("ChoiceDialog");
        driver.keys(53);
        driver.awaitTop("HorizontalMenu");
        driver.keys(54, 56, 53);
        driver.awaitTop("ChoiceDialog");
        driver.keys(53);
        driver.awaitTop("MailView");
        driver.keys(-6);
        driver.awaitTop("ChoiceDialog");
        driver.choose("接收附件");
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 53);
        // Taking the attachment gives 100 + 10 = 110 gold and 5000 - 100 = 4900 copper on the
        // hero's side, and the two crystals land in the hero's bag slot 48.
        driver.await("the coins and the items taken", new Driver.Condition() {
            public boolean holds() throws Exception {
                return coin("coinGold") == 110 && coin("coinCopper") == 4900 && bagSlot(48) != null;
            }
        });
        assertEquals(110, hero.sheet.gold);
        assertEquals(4900, hero.sheet.copper);
        // Pal's side mirrors this: 100 - 10 = 90 gold, 5000 + 100 = 5100 copper, and slot 39 goes
        // from three crystals to one.
        assertEquals(90, pal.sheet.gold);
        assertEquals(5100, pal.sheet.copper);
        assertEquals(5001, Inventory.code(hero, 48));
        assertEquals(2, Inventory.count(hero, 48));
        assertEquals(1, Inventory.count(pal, 39));
        assertEquals(4, driver.server.social.inbox(hero.id).get(0).state);
        // the answer, with 5 gold
        driver.awaitTop("MailView");
        driver.keys(-6);
        driver.awaitTop("ChoiceDialog");
        driver.choose("回复");
        driver.awaitTop("MailCompose");
        // Kept as a reference because later steps compare focus against its fields by identity,
        // and the same object must come back on top after each InputForm.
        Object compose = top();
        fill(compose, Driver.getField(compose, "body"), "thanks");
        // 附件: the bag's first slot (20, five potions), 添加为附件 (one)
        focusOn(compose, ((Object[]) Driver.getField(compose, "buttons"))[7]);
        driver.keys(53);
        driver.awaitTop("EquipScreen");
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("添加为附件");
        driver.awaitTop("MailCompose");
        // buttons[18] is the gold field of the reply, filled with 5.
        fill(compose, ((Object[]) Driver.getField(compose, "buttons"))[18], "5");
        driver.keys(-6);
        driver.awaitTop("ChoiceDialog");
        driver.choose("发送");
        driver.awaitTop("MailView");
        // The reply is the first mail in Pal's inbox.
        stubs.SocialDesk.Mail answer = driver.server.social.inbox(pal.id).get(0);
        assertEquals("thanks", answer.body);
        assertEquals(5, answer.gift[0]);
        assertEquals(1, answer.items.size());
        // The server takes the attached gold and potion right away: 110 - 5 = 105 gold and 5 - 1 =
        // 4 potions in slot 20.
        assertEquals(105, hero.sheet.gold);
        assertEquals(4, Inventory.count(hero, 20));
        driver.await("the potion gone from the client's bag", new Driver.Condition() {
            public boolean holds() throws Exception {
                // The client learns of this later, so this waits for it; an ItemSlot keeps its
                // stack count in the level field.
                return coin("coinGold") == 105 && ((Number) Driver.getField(bagSlot(20), "level")).intValue() == 4;
            }
        });
        driver.keys(-7);
        driver.awaitTop("HorizontalMenu");
        driver.keys(-7);
        driver.awaitTop("");
    }

    /**
     * Reads the coin field directly, whereas a getter would need a method name.
     */
    private static int coin(String field) throws Exception {
        Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
        return ((Integer) Driver.getField(player, field)).intValue();
    }

    /** The client's ItemSlot in a bag slot, or null. */
    private static Object bagSlot(int slot) throws Exception {
        Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
        // Indexed by bag slot number, so an empty slot reads as null.
        return ((Object[]) Driver.getField(player, "slots"))[slot];
    }

    private static Object top() throws Exception {
        // The top dialog is the last element of MainCanvas.instance's dialogStack;
        // Vector.lastElement throws if the stack is empty.
        return ((java.util.Vector) Driver.getField(driver.get("game.main.MainCanvas", "instance"), "dialogStack"))
                .lastElement();
    }

    /** Whether a contact list (FriendListScreen) holds the role. */
    private static boolean lists(Object screen, int roleId) throws Exception {
        // A null screen, such as a list that is not built yet, counts as not listing the role, so
        // await keeps polling.
        if (screen != null) {
            for (Object row : (java.util.Vector) Driver.getField(Driver.getField(
                    Driver.getField(screen, "itemList"), "items"), "items")) {
                if (((Integer) Driver.getField(row, "code")).intValue() == roleId) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The focused item of a screen (Container.getFocusTarget, read through its fields). */
    private static Object focus(Object screen) throws Exception {
        return ((java.util.Vector) Driver.getField(screen, "items"))
                .elementAt(((Integer) Driver.getField(screen, "selectedIndex")).intValue());
    }

    /** Moves the focus of a screen down to a field. */
    private static void focusOn(Object screen, Object field) throws Exception {
        // Presses the key at most 25 times and compares by identity; the assertion after the loop
        // fails the test if the field was never reached.
        for (int i = 0; i < 25 && focus(screen) != field; i++) {
            driver.keys(56);
        }
        assertTrue("focus on a field", focus(screen) == field);
    }

    /** Moves the focus of a screen down to a field, opens its input form and enters the value. */
    private static void fill(Object screen, Object field, String value) throws Exception {
        focusOn(screen, field);
        driver.keys(53);
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", value);
        // Returns only once the same kind of screen is back on top, so the next focus move acts on
        // it.
        driver.awaitTop(screen.getClass().getSimpleName());
    }

    /** The player menu (ChoiceDialog 54) on Pal, standing next to the player. */
    private static void openPlayerMenu() throws Exception {
        // The first key opens a choice of what is nearby; picking Pal opens a second ChoiceDialog,
        // the player menu, so the caller's choose acts on that menu.
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("Pal");
        driver.awaitTop("ChoiceDialog");
    }

    /** An int field of Pal's entry among the client's teammates (Player.teamMembers). */
    private static int palOnTheClient(String field) throws Exception {
        Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
        // Takes entry 0, so it assumes Pal is the only teammate, as d_ makes sure by waiting for a
        // team of size one.
        Object entry = ((java.util.Vector) Driver.getField(player, "teamMembers")).elementAt(0);
        return ((Number) Driver.getField(entry, field)).intValue();
    }

    @Test
    public void c_friendAddedFromThePlayerMenuIsListed() throws Exception {
        openPlayerMenu();
        driver.choose("加为好友");
        driver.await("Pal on the stand-in's friend list", new Driver.Condition() {
            public boolean holds() throws Exception {
                // The second argument picks which list the server returns.
                return driver.server.social.list(hero.id, 1).contains(pal.id);
            }
        });
        driver.awaitTop("");
        driver.keys(35);
        driver.awaitTop("HorizontalMenu");
        driver.keys(54);
        driver.await("Pal in the friends tab", new Driver.Condition() {
            public boolean holds() throws Exception {
                Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
                Object friends = Driver.getField(player, "friendList");
                return lists(friends, pal.id);
            }
        });
        driver.keys(-7);
        driver.awaitTop("");
        // the card (op 73) holds the level and the map its 查看详细 prints
        openPlayerMenu();
        driver.choose("查看详细");
        driver.await("the card of Pal", new Driver.Condition() {
            public boolean holds() throws Exception {
                // The card dialog is recognized by its defaultType of 74, which also skips any
                // dialog shown before it.
                return Integer.valueOf(74).equals(Driver.getField(top(), "defaultType"));
            }
        });
        Object card = ((Object[]) Driver.getField(top(), "userData"))[0];
        assertEquals(1, ((Integer) Driver.getField(card, "level")).intValue());
        // The card's mapName must match the client's own tile map, since Pal stands on the same
        // map as the player.
        assertEquals(Driver.getField(driver.get("unnamed.GameState", "tileMap"), "name"), Driver.getField(card, "mapName"));
        driver.keys(-7);
        driver.awaitTop("");
    }

    @Test
    public void d_invitedRoleFormsATeamOnBothSides() throws Exception {
        openPlayerMenu();
        driver.choose("邀请入队");
        driver.await("the player leads a team with Pal", new Driver.Condition() {
            public boolean holds() throws Exception {
                Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
                Object members = Driver.getField(player, "teamMembers");
                // A zone equal to the hero's id, with one teammate listed, means the player leads
                // a team that holds Pal.
                return ((Integer) Driver.getField(player, "zone")).intValue() == hero.id
                        && members != null && ((java.util.Vector) members).size() == 1;
            }
        });
        // The server lists the leader first, then Pal.
        assertEquals(java.util.Arrays.asList(hero.id, pal.id), driver.server.social.teamOf(pal.id));
        // Pal's own hp of its maximum, 100 + 25 x level 1 + 5 x 体质 10
        assertEquals(100, palOnTheClient("health"));
        assertEquals(175, palOnTheClient("maxHealth"));
        // Pal revives (op 41, from its own account): its full hp comes as op 53
        driver.send(pal.account.userId, 41, new byte[0]);
        driver.await("Pal's hp 175 on the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return palOnTheClient("health") == 175;
            }
        });
        driver.awaitTop("");
        // and leaves it (社交, 队伍, 离开队伍)
        driver.keys(-6, 51, 52);
        driver.awaitTop("ChoiceDialog");
        driver.choose("离开队伍");
        driver.await("no team", new Driver.Condition() {
            public boolean holds() throws Exception {
                Object player = Driver.getField(driver.get("unnamed.GameState", "session"), "player");
                // Zone 0 means the client has no team.
                return ((Integer) Driver.getField(player, "zone")).intValue() == 0;
            }
        });
        assertEquals(null, driver.server.social.teamOf(pal.id));
        driver.awaitState(11);
    }
}
