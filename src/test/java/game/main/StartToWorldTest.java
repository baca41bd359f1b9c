package game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import stubs.GameServer;

/**
 * Drives the MIDlet under MicroEmulator (headless) against the game server's stand-in, with the
 * keys a new user presses from the logos to the world map.
 */
public class StartToWorldTest {
    private static final long DEADLINE = System.currentTimeMillis() + 90000L;
    private final List<Integer> path = new ArrayList<Integer>();
    private ClassLoader loader;

    @After
    public void stopServer() {
        GameServer.stop();
    }

    @Test
    public void newUserRegistersCreatesRoleReachesTheWorldAndLogsOut() throws Exception {
        GameServer server = GameServer.start(0);
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game,,game.main.MainMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "MicroEdition-Profile: MIDP-2.0\nCP: 0\nUA: N73\nSERVER: " + server.getUrl() + "\n");
        out.close();
        final String[] args = {"--rms", "memory", "--appclassloader", "strict", "--appclasspath",
                new File("target/classes").getAbsolutePath(), "--propertiesjad", jad.getAbsolutePath(),
                "game.main.MainMIDlet"};
        Thread emulator = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < DEADLINE) {
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();

        awaitState(1);
        Thread.sleep(1500);
        keys(53, 52, 53);
        awaitTop("Dialog");
        keys(53);
        awaitTop("ChoiceDialog");
        keys(53);
        awaitDisplayable("AccountForm");
        submit("confirmCommand", "newuser01", "secret01", "secret01");
        awaitState(6);
        keys(53);
        awaitState(15);
        Thread.sleep(1000);
        keys(53);
        awaitTop("ChoiceDialog");
        keys(53);
        awaitTop("CreateRoleScreen");
        keys(56, 56, 56, 56, 56, 53);
        awaitDisplayable("InputForm");
        submit("okCmd", "Hero");
        awaitDisplayable("MainCanvas");
        keys(56, 53);
        awaitTop("GuildSeatScreen");
        Thread.sleep(1000);
        keys(53);
        awaitTop("ChoiceDialog");
        keys(53);
        awaitState(11);
        Thread.sleep(2000);
        GameServer.Role role = server.findRole("Hero");
        int startX = role.tileX;
        int startY = role.tileY;
        for (int i = 0; i < 4 && role.tileX == startX && role.tileY == startY; i++) {
            hold(54 - (i % 2) * 2);
            for (long end = System.currentTimeMillis() + 4000; role.tileX == startX && role.tileY == startY
                    && System.currentTimeMillis() < end; ) {
                check("a position update");
            }
        }
        assertTrue("the player walked", role.tileX != startX || role.tileY != startY);
        keys(-6, 57, 57);
        awaitState(4);
        System.out.println("states " + path);

        assertTrue(path.toString(), path.indexOf(1) < path.indexOf(15) && path.indexOf(15) < path.indexOf(12)
                && path.indexOf(12) < path.lastIndexOf(11) && path.lastIndexOf(11) < path.lastIndexOf(4)
                && path.indexOf(1) >= 0);
        assertEquals(2, path.get(0).intValue());
        GameServer.Account account = server.findAccount("newuser01");
        assertNotNull(account);
        assertEquals("secret01", account.password);
        assertNotNull(role);
        assertEquals("newuser01", role.account.name);
    }

    private int state() throws Exception {
        Field field = loader.loadClass("game.main.MainCanvas").getField("screenState");
        int state = field.getInt(null);
        if (path.isEmpty() || path.get(path.size() - 1).intValue() != state) {
            path.add(Integer.valueOf(state));
        }
        return state;
    }

    private void awaitState(int wanted) throws Exception {
        while (state() != wanted) {
            check("state " + wanted);
        }
    }

    private String top() throws Exception {
        Object canvas = loader.loadClass("game.main.MainCanvas").getField("instance").get(null);
        Field stackField = canvas.getClass().getDeclaredField("dialogStack");
        stackField.setAccessible(true);
        java.util.Vector stack = (java.util.Vector) stackField.get(canvas);
        return stack.isEmpty() ? "" : stack.lastElement().getClass().getSimpleName();
    }

    private void awaitTop(String wanted) throws Exception {
        while (!top().equals(wanted) || !current().getClass().getSimpleName().equals("MainCanvas")) {
            check("screen " + wanted);
        }
    }

    private Displayable current() {
        return Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    private void awaitDisplayable(String wanted) throws Exception {
        while (current() == null || !current().getClass().getSimpleName().equals(wanted)) {
            check("displayable " + wanted);
        }
    }

    private void check(String what) throws Exception {
        state();
        assertTrue("waiting for " + what + " after " + path, System.currentTimeMillis() < DEADLINE);
        Thread.sleep(50);
    }

    private void keys(int... codes) throws Exception {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            Thread.sleep(150);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
            Thread.sleep(250);
            state();
        }
    }

    private void hold(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(1200);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    private void submit(String command, String... values) throws Exception {
        Form form = (Form) current();
        for (int i = 0, v = 0; i < form.size() && v < values.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[v++]);
            }
        }
        Field field = form.getClass().getDeclaredField(command);
        field.setAccessible(true);
        ((CommandListener) form).commandAction((Command) field.get(null), form);
    }
}
