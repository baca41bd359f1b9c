package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.GameServer;
import stubs.Inventory;
import stubs.PetDesk;

/**
 * Pets (menu 5, a level-16 role with the stand-in's two pets in slots 84 and 85): a point added
 * to an attribute, a collar put on, the pet enhanced with the other one, then renamed and
 * deployed, tired in a battle and rested at the pet trainer, then released — each seen on the
 * client and in the stand-in's state. One session; each case starts and ends on the bare map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetTest {
    private static Driver driver;
    private static GameServer.Role role;

    @BeforeClass
    public static void enter() throws Exception {
        GameServer.newRoleLevel = 16;
        driver = Driver.launch();
        role = driver.enterWorld("petuser01", "secret01", "Keeper");
    }

    @AfterClass
    public static void stopServer() {
        driver.stop();
        GameServer.newRoleLevel = 1;
    }

    static Object player() throws Exception {
        return Driver.getField(driver.get("unnamed.GameState", "session"), "player");
    }

    /** A field of the client's pet in a slot, or null when the slot holds none. */
    static Object clientPet(int slot, String field) throws Exception {
        Object stack = ((Object[]) Driver.getField(player(), "slots"))[slot];
        return stack == null ? null : Driver.getField(Driver.getField(Driver.getField(stack, "item"), "pet"), field);
    }

    /** The pet list (5), the first pet's action menu, and the action of that key. */
    static void petAction(int key) throws Exception {
        driver.keys(-6, 53);
        driver.awaitTop("PetListScreen");
        driver.keys(53);
        driver.awaitTop("Menu");
        driver.keys(key);
    }

    @Test
    public void a_pointOnAnAttribute() throws Exception {
        // 属性 (2): down into the 属性 page, down to 体质, + once, confirm and 确定
        petAction(50);
        driver.awaitTop("AttributePanel");
        driver.keys(56, 56, 54, -6);
        driver.awaitTop("ChoiceDialog");
        driver.choose("确定");
        driver.await("体质 6 on the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((Number) clientPet(84, "vitalityBase")).intValue() == 6;
            }
        });
        assertEquals(6, PetDesk.pet(role, 84).attributes[0]);
        assertEquals(4, PetDesk.pet(role, 84).attributePoints);
        // the panel counts the 4 points left: a fifth + adds none, and the 4 go on 体质
        driver.await("4 points left on the panel", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((int[]) Driver.getField(driver.topDialog(), "pointsMax"))[0] == 4;
            }
        });
        driver.keys(54, 54, 54, 54, 54, -6);
        driver.awaitTop("ChoiceDialog");
        driver.choose("确定");
        driver.await("体质 10 and no points left on the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((Number) clientPet(84, "vitalityBase")).intValue() == 10
                        && ((Number) clientPet(84, "attributePoints")).intValue() == 0;
            }
        });
        assertEquals(0, PetDesk.pet(role, 84).attributePoints);
        driver.backToMap();
    }

    @Test
    public void b_collarOnThePet() throws Exception {
        // 背包 (1): the bag page has the focus; down and right to the collar in slot 47 (row 4,
        // column 4 of eight), 装备
        petAction(49);
        driver.awaitTop("PetEquipScreen");
        driver.keys(56, 56, 56, 54, 54, 54, 53);
        driver.awaitTop("ChoiceDialog");
        driver.choose("装备");
        driver.await("the collar on the pet at the stand-in", new Driver.Condition() {
            public boolean holds() throws Exception {
                return PetDesk.pet(role, 84).worn(21) == 2301;
            }
        });
        assertEquals(0, Inventory.count(role, 47));
        assertNull(((Object[]) Driver.getField(player(), "slots"))[47]);
        driver.backToMap();
    }

    @Test
    public void c_enhanceWithTheOther() throws Exception {
        // 强化 (6): right to the second pet, 强化 and 强化 again
        petAction(54);
        driver.awaitTop("PetEnhanceScreen");
        driver.keys(54, -6);
        driver.awaitTop("ChoiceDialog");
        driver.choose("强化");
        driver.await("the partner gone on the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((Object[]) Driver.getField(player(), "slots"))[85] == null;
            }
        });
        assertNull(PetDesk.pet(role, 85));
        assertEquals(1, PetDesk.pet(role, 84).enhance);
        assertEquals(1, ((Number) clientPet(84, "enhanceLevel")).intValue());
        driver.backToMap();
    }

    @Test
    public void d_renameAndDeploy() throws Exception {
        // 改名 (3), 确定, the new name; then 出战 (5)
        petAction(51);
        driver.awaitTop("ChoiceDialog");
        driver.choose("确定");
        driver.awaitDisplayable("InputForm");
        driver.submit("okCmd", "阿黄");
        driver.await("the new name on the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return "阿黄".equals(clientPet(84, "label"));
            }
        });
        assertEquals("阿黄", PetDesk.pet(role, 84).name);
        driver.backToMap();
        petAction(53);
        driver.await("the pet deployed on the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((Number) Driver.getField(player(), "petSlot")).intValue() == 84;
            }
        });
        assertEquals(84, role.petSlot);
        driver.backToMap();
    }

    @Test
    public void e_tiredInABattleAndRestedAtTheTrainer() throws Exception {
        // the deployed pet tires in the battle with the bandit below; 驯兽师 takes it away for copper
        driver.holdIntoBattle(56);
        driver.command("攻击");
        // the battle's summary
        driver.awaitTop("Dialog");
        driver.keys(53);
        driver.await("the pet tired on the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((Number) clientPet(84, "fatigue2")).intValue() == 5;
            }
        });
        assertEquals(5, PetDesk.pet(role, 84).fatigue);
        int copper = role.sheet.copper;
        driver.walkTo("驯兽师");
        driver.talkTo("驯兽师");
        driver.awaitTop("ChoiceDialog");
        driver.choose("消除所有");
        driver.awaitTop("ChoiceDialog");
        driver.choose("确定");
        driver.await("the pet rested on the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((Number) clientPet(84, "fatigue2")).intValue() == 0;
            }
        });
        assertEquals(0, PetDesk.pet(role, 84).fatigue);
        assertEquals(copper - 5, role.sheet.copper);
        driver.backToMap();
    }

    @Test
    public void f_releasedWhileDeployed() throws Exception {
        // 丢弃 (9), 确定: the last pet, deployed, leaves and is recalled
        petAction(57);
        driver.awaitTop("ChoiceDialog");
        driver.choose("确定");
        driver.await("the pet gone and recalled on the client", new Driver.Condition() {
            public boolean holds() throws Exception {
                return ((Object[]) Driver.getField(player(), "slots"))[84] == null
                        && ((Number) Driver.getField(player(), "petSlot")).intValue() == 0;
            }
        });
        assertNull(PetDesk.pet(role, 84));
        assertEquals(0, role.petSlot);
        driver.backToMap();
    }
}
