package game.main;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.GameServer;
import stubs.Inventory;

/**
 * Items: a potion used from the bag, the bag's cursor past the pet collar, an item put into
 * storage and taken back, a weapon worn and taken off, a ring put on an empty slot and still worn
 * after 刷新, the worn head piece swapped into the bag and repaired there at the smith (修理所有装备),
 * a gem set in the head piece worn, a yellow armour crafted with a crystal and refused one of an
 * attribute it has, an item identified and one no charm of its colour can identify, an attribute
 * drawn from the identified item into a crystal, a second warehouse unlocked, the bag sorted, an
 * item discarded — each seen on the client and in the stand-in's state. One session: the role
 * (level 20, past the craft menu's lock) enters once, then each case starts and ends on the bare
 * map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    private static Driver driver;
    private static GameServer.Role role;

    @BeforeClass
    public static void enter() throws Exception {
        driver = Driver.launch();
        driver.server.levelOnEntry("Trader", 20);
        role = driver.enterWorld("items01", "secret01", "Trader");
    }

    @AfterClass
    public static void stopServer() {
        driver.stop();
    }

    private static Object player() throws Exception {
        return Driver.getField(driver.get("unnamed.GameState", "session"), "player");
    }

    private static Object clientSlot(int slot) throws Exception {
        return ((Object[]) Driver.getField(player(), "slots"))[slot];
    }

    /** The client's stack in a slot: its count, 0 when empty. */
    private static int clientCount(int slot) throws Exception {
        Object stack = clientSlot(slot);
        return stack == null ? 0 : ((Number) Driver.getField(stack, "level")).intValue();
    }

    private static int clientCode(int slot) throws Exception {
        Object stack = clientSlot(slot);
        return stack == null ? 0 : ((Number) Driver.getField(Driver.getField(stack, "item"), "code")).intValue();
    }

    /** Opens the bag (menu 4), presses the keys that reach a cell and opens its item menu. */
    private static void bagItemMenu(int... keys) throws Exception {
        driver.keys(-6, 52);
        driver.awaitTop("BagScreen");
        driver.keys(keys);
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
    }

    /** A number field of the client's item in a slot. */
    private static int clientItem(int slot, String field) throws Exception {
        return ((Number) Driver.getField(Driver.getField(clientSlot(slot), "item"), field)).intValue();
    }

    @Test
    public void a_potionFromTheBagRaisesHp() throws Exception {
        final int hp = ((Number) Driver.getField(player(), "health")).intValue();
        // the bag (menu 4), the potion in its first cell: 使用 is the second row
        bagItemMenu();
        driver.keys(56, 53);
        driver.await("hp up", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((Number) Driver.getField(player(), "health")).intValue() > hp;
            }
        });
        driver.await("a potion fewer", new Driver.Condition() {
            public boolean holds() throws Exception {
                return clientCount(20) == 4;
            }
        });
        assertEquals(4, Inventory.count(role, 20));
        // the stand-in keeps the heal, past 100 and within the level-20 role's maximum (650)
        assertEquals(hp + 50, role.hp);
        // the "生命 + 50" message
        driver.awaitTop("Dialog");
        driver.backToMap();
    }

    @Test
    public void ax_cursorMovesPastThePetCollar() throws Exception {
        // the bag: down three rows, right three cells onto the pet collar (slot 47, pet
        // equipment), one more right past it
        driver.keys(-6, 52);
        driver.awaitTop("BagScreen");
        final Object grid = Driver.getField(((java.util.Vector) Driver.getField(
                Driver.getField(driver.topDialog(), "itemList"), "items")).firstElement(), "grid");
        driver.keys(56, 56, 56, 54, 54, 54, 54);
        driver.await("the cursor past the collar", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((Number) Driver.getField(grid, "cursor")).intValue() == 48 - 20;
            }
        });
        driver.backToMap();
    }

    @Test
    public void b_itemGoesIntoStorageAndBack() throws Exception {
        // the potions' 放入仓库 (fourth row): they go to the first free storage slot (93) on the
        // next poll
        bagItemMenu();
        driver.keys(56, 56, 56, 53);
        driver.await("potions in storage on the stand-in", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Inventory.code(role, 93) == 1001 && Inventory.count(role, 20) == 0;
            }
        });
        assertEquals(4, clientCount(93));
        assertEquals(4, Inventory.count(role, 93));

        // up to the tabs, right twice to 仓库1, down into its first cell (3 ore), 放回背包 (second row):
        // they join the 5 ore in bag slot 41
        driver.keys(-1, 54, 54, 56, 53);
        driver.awaitTop("ChoiceDialog");
        driver.keys(56, 53);
        driver.await("ore back in the bag on the stand-in", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Inventory.count(role, 41) == 8 && Inventory.count(role, 92) == 0;
            }
        });
        assertEquals(8, clientCount(41));
        assertEquals(0, clientCount(92));
        driver.backToMap();
    }

    @Test
    public void c_weaponWornAndTakenOff() throws Exception {
        // the equipment screen (3), its focus in the bag's first cell: right to the sword (slot 24)
        driver.keys(51);
        driver.awaitTop("EquipScreen");
        driver.keys(54, 54, 54, 54, 53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("装备");
        driver.await("the sword worn on the stand-in and the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Inventory.code(role, 2) == 2002 && clientCode(2) == 2002;
            }
        });
        assertEquals(0, Inventory.code(role, 24));
        assertEquals(0, clientCode(24));
        driver.backToMap();

        // up to the tabs, up to the slot panel, right to the weapon slot (third): 解除 puts it into
        // the first free bag cell (20, emptied by the deposit) on the next poll
        driver.keys(51);
        driver.awaitTop("EquipScreen");
        driver.keys(50, 50, 54, 54, 53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("解除");
        driver.await("the sword back in the bag on the stand-in", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Inventory.code(role, 2) == 0 && Inventory.code(role, 20) == 2002;
            }
        });
        assertEquals(0, clientCode(2));
        assertEquals(2002, clientCode(20));
        driver.backToMap();
    }

    @Test
    public void cx_ringOnTheEmptyLeftRingSlotStaysAfterRefresh() throws Exception {
        // the equipment screen (3): down a row, right six cells to 左戒 (slot 34), 装备 into the
        // empty left ring slot (12)
        driver.keys(51);
        driver.awaitTop("EquipScreen");
        driver.keys(56, 54, 54, 54, 54, 54, 54, 53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("装备");
        driver.await("the ring worn on the stand-in", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Inventory.code(role, 12) == 2012 && Inventory.code(role, 34) == 0;
            }
        });
        driver.backToMap();
        // 刷新 (系统 menu) reloads the bag and equipment from the stand-in
        final Object worn = clientSlot(12);
        driver.keys(-6, 57, 50);
        driver.await("the slots reloaded", new Driver.Condition() {
            public boolean holds() throws Exception {
                return clientSlot(12) != worn;
            }
        });
        assertEquals(2012, clientCode(12));
        assertEquals(0, clientCode(34));
        driver.backToMap();
    }

    @Test
    public void d_oldHeadRepairedInTheBagAtTheSmith() throws Exception {
        final int copper = role.sheet.copper;
        // the equipment screen (3): right to the 布帽 (slot 23), 装备: the worn 旧布帽 (30/60) goes
        // into its bag slot
        driver.keys(51);
        driver.awaitTop("EquipScreen");
        driver.keys(54, 54, 54, 53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("装备");
        driver.await("the old head piece in the bag on the stand-in and the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Inventory.code(role, 23) == 2101 && clientCode(23) == 2101;
            }
        });
        driver.backToMap();
        // the smith stands at (7, 7), two right and two down of the spawn: walk into it from above
        walkTo(7, 6);
        driver.keys(56);
        driver.awaitTop("ChoiceDialog");
        driver.choose("修理装备");
        driver.awaitTop("ChoiceDialog");
        driver.choose("修理所有装备");
        driver.awaitTop("ChoiceDialog");
        driver.choose("确定");
        driver.await("the head piece repaired on the stand-in and the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Inventory.equipment(role, 23, "durability") == 60 && clientItem(23, "durability") == 60;
            }
        });
        // (60 - 30) x tier 1 铜板
        assertEquals(copper - 30, role.sheet.copper);
        assertEquals(copper - 30, ((Number) Driver.getField(player(), "coinCopper")).intValue());
        driver.backToMap();
    }

    @Test
    public void e_gemSetInTheHeadPiece() throws Exception {
        // the head slot's menu (up twice to the slot panel, right): 宝石镶嵌, then the first gem
        // (红宝石, slot 45) and 镶嵌
        driver.keys(51);
        driver.awaitTop("EquipScreen");
        driver.keys(50, 50, 54, 53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("宝石镶嵌");
        driver.awaitTop("GemInlayScreen");
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("镶嵌");
        driver.await("the gem set on the stand-in and the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Inventory.equipment(role, 1, "inlayCount") == 1 && clientItem(1, "inlayCount") == 1;
            }
        });
        assertEquals(1, Inventory.count(role, 45));
        assertEquals(1, clientCount(45));
        driver.backToMap();
    }

    /** 自制 (menu 6): the yellow armour and the crystal the keys reach right of it, then 制作. */
    private static void craftArmourWith(int... keys) throws Exception {
        // 自制 says to choose a yellow equipment first; the focus is in the bag's first cell
        driver.keys(-6, 54);
        driver.awaitTop("Dialog");
        driver.keys(53);
        driver.awaitTop("CraftScreen");
        // the yellow armour (slot 38, third row), 选择; the crystal, 选择
        driver.keys(56, 56, 54, 54, 53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("选择");
        driver.awaitTop("CraftScreen");
        driver.keys(keys);
        driver.keys(53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("选择");
        driver.awaitTop("CraftScreen");
        // up the grid to the tabs, up to 制作
        driver.keys(50, 50, 50, 50, 53);
    }

    @Test
    public void f_yellowArmourCraftedWithACrystal() throws Exception {
        // the agility crystal two right of the armour (40)
        craftArmourWith(54, 54);
        driver.await("the armour crafted on the stand-in and the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Inventory.equipment(role, 38, "attributes") == 2
                        && java.lang.reflect.Array.getLength(
                                Driver.getField(Driver.getField(clientSlot(38), "item"), "attrTypes")) == 2;
            }
        });
        assertEquals(2, Inventory.count(role, 40));
        assertEquals(2, clientCount(40));
        driver.awaitTop("Dialog");
        assertEquals("自制装备成功！", driver.dialogText());
        driver.backToMap();

        // the strength crystal (39): the armour has 力量 already, which the craft screen's hint
        // rules out; the stand-in's notice leaves the user on the screen
        craftArmourWith(54);
        driver.awaitTop("Dialog");
        assertEquals("不允许重复属性(66)", driver.dialogText());
        driver.keys(53);
        driver.awaitTop("CraftScreen");
        assertEquals(2, Inventory.equipment(role, 38, "attributes"));
        assertEquals(3, Inventory.count(role, 39));
        driver.backToMap();
    }

    @Test
    public void g_itemIdentifiedOnlyWithACharmOfItsColour() throws Exception {
        // the bag: the blue unidentified bracer (slot 43, the third row's last cell, left of its
        // first) with the blue charm (44), then the purple one below it (51) with none of its colour
        bagItemMenu(56, 56, 52);
        driver.choose("鉴定物品");
        driver.await("the bracer identified on the stand-in and the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Inventory.equipment(role, 43, "durability") > 0 && clientItem(43, "kind") == 1;
            }
        });
        assertEquals(1, Inventory.count(role, 44));
        assertEquals(1, clientCount(44));
        driver.awaitTop("Dialog");
        assertEquals("鉴定物品成功！", driver.dialogText());
        driver.keys(53);
        driver.awaitTop("BagScreen");
        driver.keys(56, 53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("鉴定物品");
        driver.awaitTop("Dialog");
        assertEquals("没有相应的鉴定符，不能执行鉴定！", driver.dialogText());
        assertEquals(8, clientItem(51, "kind"));
        assertEquals(-1, Inventory.equipment(role, 51, "durability"));
        driver.backToMap();
    }

    @Test
    public void gx_attributeDrawnFromTheIdentifiedBracer() throws Exception {
        // 10 元宝 more for one attribute (tableB), brought to the client by 刷新 (system menu)
        role.sheet.gold += 10;
        driver.keys(-6, 57, 50);
        driver.await("the 元宝 on the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((Number) Driver.getField(player(), "coinGold")).intValue() == role.sheet.gold;
            }
        });
        // the bracer identified above (slot 43): 抽取属性, 5 marks its one attribute, -6, 确定
        bagItemMenu(56, 56, 52);
        driver.choose("抽取属性");
        driver.awaitTop("AttributeDrawPage");
        driver.keys(53, -6);
        driver.awaitTop("ChoiceDialog");
        driver.choose("确定");
        driver.await("the attribute drawn on the stand-in and the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                Object types = Driver.getField(Driver.getField(clientSlot(43), "item"), "attrTypes");
                return Inventory.equipment(role, 43, "attributes") == 0
                        && (types == null || java.lang.reflect.Array.getLength(types) == 0);
            }
        });
        assertEquals(4, Inventory.count(role, 42));
        assertEquals(4, clientCount(42));
        // its crystal (5200 + the attribute's type 1) in a free bag slot on both sides
        int crystal = 20;
        while (crystal < 84 && Inventory.code(role, crystal) != 5201) {
            crystal++;
        }
        assertEquals(5201, clientCode(crystal));
        driver.backToMap();
    }

    @Test
    public void h_secondWarehouseUnlockedShowsTheThirdsPage() throws Exception {
        // the bag: up to the tabs, right onto the locked 仓库2 (after 背包1, 背包2, 仓库1), 确定
        driver.keys(-6, 52);
        driver.awaitTop("BagScreen");
        Object tabs = Driver.getField(driver.topDialog(), "itemList");
        driver.keys(50, 54, 54, 54);
        driver.awaitTop("ChoiceDialog");
        driver.choose("确定");
        driver.awaitTop("Dialog");
        assertEquals("仓库2开通成功！", driver.dialogText());
        // 100 元宝 (tableA) off the wallet; the page added for 仓库3 shows storage slots 156-187
        assertEquals(0, role.sheet.gold);
        assertEquals(2, ((Number) driver.get("unnamed.GameState", "warehouses")).intValue());
        java.util.Vector pages = (java.util.Vector) Driver.getField(tabs, "items");
        Object grid = Driver.getField(pages.lastElement(), "grid");
        assertEquals(156, ((Number) Driver.getField(grid, "itemOffset")).intValue());
        driver.backToMap();
    }

    @Test
    public void i_bagSortedInTheStandInsOrder() throws Exception {
        // the bag's first cell holds the sword taken off; 整理物品 packs the bag, equipment first
        bagItemMenu();
        driver.choose("整理物品");
        driver.await("the necklace (2000) first on the stand-in and the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Inventory.code(role, 20) == 2000 && clientCode(20) == 2000;
            }
        });
        for (int slot = 20; slot < 50; slot++) {
            assertEquals("slot " + slot, Inventory.code(role, slot), clientCode(slot));
        }
        driver.awaitTop("BagScreen");
        driver.backToMap();
    }

    @Test
    public void j_itemDiscardedFromTheBag() throws Exception {
        // the necklace sorted into the bag's first cell, a stack of one: 丢弃, 确定
        bagItemMenu();
        driver.choose("丢弃");
        driver.awaitTop("ChoiceDialog");
        driver.choose("确定");
        driver.await("the necklace gone on the stand-in and the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return Inventory.code(role, 20) == 0 && clientCode(20) == 0;
            }
        });
        driver.backToMap();
    }

    /** Walks the player with the arrow keys to a free tile. */
    private static void walkTo(int tileX, int tileY) throws Exception {
        for (int i = 0; i < 12 && (playerTile("x") != tileX || playerTile("y") != tileY); i++) {
            int x = playerTile("x");
            driver.keys(x < tileX ? 54 : x > tileX ? 52 : playerTile("y") < tileY ? 56 : 50);
        }
        assertEquals(tileX, playerTile("x"));
        assertEquals(tileY, playerTile("y"));
    }

    private static int playerTile(String axis) throws Exception {
        return ((Number) Driver.getField(player(), axis)).intValue()
                / ((Number) driver.get("unnamed.TileMap", axis.equals("x") ? "tileW" : "tileH")).intValue();
    }
}
