package game.main;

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

import org.microemu.MIDletBridge;

import stubs.GameServer;

/**
 * Drives the MIDlet under MicroEmulator (headless) against the game server's stand-in, with the
 * keys a user presses. One emulator a JVM: each test class runs in its own (surefire reuseForks
 * false) and starts it once with launch().
 */
public final class Driver {
    /** How long one await may take before the test fails. */
    private static final long WAIT = 30000L;
    public final GameServer server;
    /** The screen states seen so far, each change once. */
    public final List<Integer> path = new ArrayList<Integer>();
    private ClassLoader loader;

    private Driver(GameServer server, ClassLoader loader) {
        this.server = server;
        this.loader = loader;
    }

    /**
     * Starts the stand-in and the MIDlet from a JAD that points SERVER and PROXY (the WAP gateway)
     * at it; waits for the title.
     */
    public static Driver launch() throws Exception {
        GameServer server = GameServer.start(0);
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game,,game.main.MainMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "MicroEdition-Profile: MIDP-2.0\nCP: 0\nUA: N73\nSERVER: " + server.getUrl()
                + "\nPROXY: http://127.0.0.1:" + server.getPort() + "\n");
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
        long end = System.currentTimeMillis() + WAIT;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Driver driver = new Driver(server, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        driver.awaitState(1);
        Thread.sleep(1500);
        return driver;
    }

    /** From the title: registers a new account and reaches the server list (state 6). */
    public void register(String account, String password) throws Exception {
        keys(53, 52, 53);
        awaitTop("Dialog");
        keys(53);
        awaitTop("ChoiceDialog");
        keys(53);
        awaitDisplayable("AccountForm");
        submit("confirmCommand", account, password, password);
        awaitState(6);
    }

    /** From the server list: the role list, a new role by that name, and into the world (state 11). */
    public GameServer.Role createRoleAndEnter(String roleName) throws Exception {
        keys(53);
        awaitState(15);
        Thread.sleep(1000);
        createRole(roleName);
        return enterSeat(roleName);
    }

    /** On the role list, with an empty seat chosen: a new role by that name, back on the list. */
    public void createRole(String roleName) throws Exception {
        keys(53);
        awaitTop("ChoiceDialog");
        keys(53);
        awaitTop("CreateRoleScreen");
        keys(56, 56, 56, 56, 56);
        nameRole(roleName);
        awaitTop("GuildSeatScreen");
        Thread.sleep(1000);
    }

    /** On the role creation screen, its name field chosen: that name typed in, then 创建. */
    public void nameRole(String roleName) throws Exception {
        keys(53);
        awaitDisplayable("InputForm");
        submit("okCmd", roleName);
        awaitDisplayable("MainCanvas");
        keys(56, 53);
    }

    /** On the role list: the chosen seat's role into the world (state 11). */
    public GameServer.Role enterSeat(String roleName) throws Exception {
        keys(53);
        awaitTop("ChoiceDialog");
        keys(53);
        awaitState(11);
        Thread.sleep(2000);
        return server.findRole(roleName);
    }

    /** From the title: a new account and a new role, standing in the world. */
    public GameServer.Role enterWorld(String account, String password, String roleName) throws Exception {
        register(account, password);
        return createRoleAndEnter(roleName);
    }

    /**
     * From the world, as a user restarts the game: logs out (系统 → 退出), goes back to the title,
     * quits there (退出游戏) and starts the MIDlet again from MicroEmulator's launcher. The record
     * stores stay; the program's classes are loaded anew. Waits for the new title (state 1).
     */
    public void restart() throws Exception {
        keys(-6, 57, 57);
        awaitState(4);
        Thread.sleep(500);
        keys(-7);
        awaitState(1);
        Thread.sleep(1000);
        Object title = topDialog();
        int last = ((Object[]) getField(title, "menuItems")).length - 1;
        for (int i = 0; i < 10 && ((Integer) getField(title, "selectedIndex")).intValue() != last; i++) {
            keys(54);
        }
        final Object quitting = MIDletBridge.getCurrentMIDlet();
        keys(53);
        await("the launcher", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher;
            }
        });
        // what the launcher's Start does (its list is empty when the MIDlet was named by its class)
        ((org.microemu.app.CommonInterface) getField(MIDletBridge.getCurrentMIDlet(), "common")).initMIDlet(true);
        await("the game started again", new Condition() {
            public boolean holds() {
                MIDlet current = (MIDlet) MIDletBridge.getCurrentMIDlet();
                return current != quitting && current != null && current.getClass().getName().equals("game.main.MainMIDlet");
            }
        });
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        awaitState(1);
        Thread.sleep(1500);
    }

    /** A static field of a class of the program, as its class loader sees it. */
    public Object get(String className, String fieldName) throws Exception {
        Field field = loader.loadClass(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Sets a static field of a class of the program, as its class loader sees it. */
    public void set(String className, String fieldName, Object value) throws Exception {
        Field field = loader.loadClass(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Calls a static method without arguments of a class of the program, on the caller's thread. */
    public Object call(String className, String methodName) throws Exception {
        java.lang.reflect.Method method = loader.loadClass(className).getDeclaredMethod(methodName);
        method.setAccessible(true);
        return method.invoke(null);
    }

    public int state() throws Exception {
        int state = ((Integer) get("game.main.MainCanvas", "screenState")).intValue();
        if (path.isEmpty() || path.get(path.size() - 1).intValue() != state) {
            path.add(Integer.valueOf(state));
        }
        return state;
    }

    public void awaitState(int wanted) throws Exception {
        for (long end = System.currentTimeMillis() + WAIT; state() != wanted; ) {
            check("state " + wanted, end);
        }
    }

    /** The class name of the topmost dialog on the canvas, or "". */
    public String top() throws Exception {
        Object canvas = get("game.main.MainCanvas", "instance");
        java.util.Vector stack = (java.util.Vector) getField(canvas, "dialogStack");
        return stack.isEmpty() ? "" : stack.lastElement().getClass().getSimpleName();
    }

    /**
     * In the topmost ChoiceDialog, moves down to the row whose text holds label and confirms it.
     * Fields only: Method.invoke on the program's classes fails once the JVM generates accessors.
     */
    public void choose(String label) throws Exception {
        Object canvas = get("game.main.MainCanvas", "instance");
        Object list = getField(((java.util.Vector) getField(canvas, "dialogStack")).lastElement(), "list");
        for (int i = 0; i < 20 && !selectedRow(list).contains(label); i++) {
            keys(56);
        }
        assertTrue("no row " + label + " in " + getField(getField(list, "items"), "items"), selectedRow(list).contains(label));
        keys(53);
    }

    private static String selectedRow(Object list) throws Exception {
        java.util.Vector rows = (java.util.Vector) getField(getField(list, "items"), "items");
        int index = ((Integer) getField(list, "selectedIndex")).intValue();
        return index < 0 || index >= rows.size() ? "" : String.valueOf(rows.elementAt(index));
    }

    /** The type of the topmost dialog on the canvas (ChoiceDialog's defaultType), or -1. */
    public int topType() throws Exception {
        Object canvas = get("game.main.MainCanvas", "instance");
        java.util.Vector stack = (java.util.Vector) getField(canvas, "dialogStack");
        return stack.isEmpty() ? -1 : ((Number) getField(stack.lastElement(), "defaultType")).intValue();
    }

    /** The topmost dialog on the canvas, or null. */
    public Object topDialog() throws Exception {
        java.util.Vector stack = (java.util.Vector) getField(get("game.main.MainCanvas", "instance"), "dialogStack");
        return stack.isEmpty() ? null : stack.lastElement();
    }

    /** The text of the topmost Dialog (a message box): the characters and strings of its content. */
    public String dialogText() throws Exception {
        StringBuilder text = new StringBuilder();
        Object[] segments = (Object[]) getField(getField(topDialog(), "content"), "elements");
        for (int i = 0; segments != null && i < segments.length; i++) {
            Object[] values = (Object[]) getField(segments[i], "values");
            for (int j = 0; values != null && j < values.length; j++) {
                if (values[j] instanceof String || values[j] instanceof Character) {
                    text.append(values[j]);
                }
            }
        }
        return text.toString();
    }

    public void awaitTop(String wanted) throws Exception {
        for (long end = System.currentTimeMillis() + WAIT; !top().equals(wanted)
                || !current().getClass().getSimpleName().equals("MainCanvas"); ) {
            check("screen " + wanted, end);
        }
    }

    public Displayable current() {
        return Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    public void awaitDisplayable(String wanted) throws Exception {
        for (long end = System.currentTimeMillis() + WAIT; current() == null
                || !current().getClass().getSimpleName().equals(wanted); ) {
            check("displayable " + wanted, end);
        }
    }

    /** Waits until the condition holds, failing after WAIT. */
    public void await(String what, Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + WAIT; !condition.holds(); ) {
            check(what, end);
        }
    }

    /** What await waits for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    private void check(String what, long end) throws Exception {
        state();
        assertTrue("waiting for " + what + " after " + path, System.currentTimeMillis() < end);
        Thread.sleep(50);
    }

    /** Closes what is open (a message box with 5, any other screen with -7) until the map is bare. */
    public void backToMap() throws Exception {
        for (int i = 0; i < 6 && !top().equals(""); i++) {
            keys(top().equals("Dialog") ? 53 : -7);
        }
        awaitTop("");
    }

    /** Holds that arrow key until a battle opens. */
    public void holdIntoBattle(int key) throws Exception {
        for (int i = 0; i < 8 && state() == 11; i++) {
            hold(key);
        }
        awaitState(20);
        awaitTop("BattleScreen");
    }

    /** On each turn of the player, 5 and that row of the battle menu (a target with 5), until the battle ends. */
    public void command(String row) throws Exception {
        for (long end = System.currentTimeMillis() + 120000; state() == 20; Thread.sleep(500)) {
            assertTrue("battle still open under " + top(), System.currentTimeMillis() < end);
            // no 5 once the battle has its result: the key would close the summary that follows
            if (top().equals("BattleScreen") && !decided()) {
                keys(53);
            }
            if (top().equals("ChoiceDialog")) {
                pick(row);
            }
            if (top().equals("CursorPanel")) {
                keys(53);
            }
        }
        awaitState(11);
    }

    /** Whether the open battle has its result: its own, or the server's report waiting for its end. */
    private boolean decided() throws Exception {
        Object battle = get("game.main.MainCanvas", "activePursuit");
        return battle == null || ((Byte) getField(battle, "battleResult")).byteValue() != -1
                || getField(battle, "pendingAction") != null;
    }

    /** That row of the open battle menu, unless the battle ended and took the menu with it. */
    private void pick(String row) throws Exception {
        try {
            choose(row);
        } catch (AssertionError e) {
            if (!decided()) {
                throw e;
            }
        }
    }

    /** 5 until the battle menu opens on a turn, then that row; nothing once the battle has its result. */
    public void menu(String row) throws Exception {
        for (int i = 0; i < 60 && !top().equals("ChoiceDialog") && !decided(); i++) {
            keys(53);
        }
        if (top().equals("ChoiceDialog")) {
            pick(row);
        }
    }

    /**
     * 换宠 to that pet; once it is out beside the role, 自动 on the next turn (the role's or the
     * pet's), then no key until the battle ends; its summary closes.
     */
    public void swapThenAuto(String pet) throws Exception {
        menu("换宠");
        choose(pet);
        await("the pet out", new Condition() {
            public boolean holds() throws Exception {
                return getField(get("game.main.MainCanvas", "activePursuit"), "companionUnit") != null;
            }
        });
        menu("自动");
        awaitState(11);
        closeSummary();
    }

    /** The battle's summary, which comes with the reply to its report, closes with 5. */
    public void closeSummary() throws Exception {
        awaitTop("Dialog");
        keys(53);
    }

    /** Presses and releases each key in turn. */
    public void keys(int... codes) throws Exception {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            Thread.sleep(150);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
            Thread.sleep(250);
            state();
        }
    }

    /** Holds a key down for a while (walking). */
    public void hold(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(1200);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** In the world: walks next to the NPC by that name with the map's NPC search (key 1, the client's own path). */
    public void walkTo(String npcName) throws Exception {
        keys(49);
        awaitTop("ChoiceDialog");
        choose(npcName);
        final Object player = getField(get("unnamed.GameState", "session"), "player");
        await("walked to " + npcName, new Condition() {
            public boolean holds() throws Exception {
                return top().equals("") && ((java.util.Vector) getField(player, "pendingActions")).isEmpty()
                        && !((Boolean) getField(player, "walking")).booleanValue();
            }
        });
    }

    /** Next to the NPC by that name: presses the arrow towards it, which talks to it (its menu or its request). */
    public void talkTo(String npcName) throws Exception {
        Object player = getField(get("unnamed.GameState", "session"), "player");
        Object npc = null;
        for (Object each : ((java.util.Vector) get("unnamed.GameState", "npcs")).toArray()) {
            npc = npcName.equals(getField(each, "label")) ? each : npc;
        }
        int tileW = ((Number) get("unnamed.TileMap", "tileW")).intValue();
        int tileH = ((Number) get("unnamed.TileMap", "tileH")).intValue();
        int dx = ((Number) getField(npc, "x")).intValue() / tileW - ((Number) getField(player, "x")).intValue() / tileW;
        int dy = ((Number) getField(npc, "y")).intValue() / tileH - ((Number) getField(player, "y")).intValue() / tileH;
        keys(dx > 0 ? 54 : dx < 0 ? 52 : dy > 0 ? 56 : 50);
    }

    /** Fills the text fields of the current form in order and fires the command held in that field. */
    public void submit(String command, String... values) throws Exception {
        Form form = (Form) current();
        for (int i = 0, v = 0; i < form.size() && v < values.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[v++]);
            }
        }
        Field field = form.getClass().getDeclaredField(command);
        field.setAccessible(true);
        ((CommandListener) form).commandAction((Command) field.get(form), form);
    }

    /** A field of an object of the program, whatever its access. */
    public static Object getField(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Sends one request frame to the stand-in by plain HTTP, as a second client would (user id u,
     * frame in the client's layout: u8 count, u8 opcode, u8 flags, u16 length, payload, URL-safe
     * Base64), and returns the reply body.
     */
    public byte[] send(int userId, int opcode, byte[] payload) throws Exception {
        java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(frame);
        out.writeByte(1);
        out.writeByte(opcode);
        out.writeByte(0);
        out.writeShort(payload.length);
        out.write(payload);
        String c = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(frame.toByteArray());
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
                server.getUrl() + "u=" + userId + "&c=" + c).openConnection();
        java.io.InputStream in = http.getInputStream();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            body.write(b);
        }
        in.close();
        return body.toByteArray();
    }

    public void stop() {
        GameServer.stop();
    }
}
