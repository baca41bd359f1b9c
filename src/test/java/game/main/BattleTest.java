package game.main;


import org.junit.After;
import org.junit.Test;

import stubs.GameServer;

/**
 * A battle with the monster on the map: walking into it opens the battle.
 */
public class BattleTest {
    private Driver driver;

    @After
    public void stopServer() {
        driver.stop();
    }

    @Test
    public void walkingIntoTheMonsterOpensTheBattle() throws Exception {
        driver = Driver.launch();
        GameServer.Role role = driver.enterWorld("fighter01", "secret01", "Fighter");
        for (int i = 0; i < 8 && driver.state() == 11; i++) {
            driver.hold(56);
        }
        driver.awaitState(20);
        driver.awaitTop("BattleScreen");
        System.out.println("states " + driver.path);
    }
}
