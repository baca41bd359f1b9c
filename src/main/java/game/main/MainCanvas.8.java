package game.main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import unnamed.ActionHandler;
import unnamed.Animation;
import unnamed.BagScreen;
import unnamed.ChoiceDialog;
import unnamed.ConfirmDialog;
import unnamed.Container;
import unnamed.Dialog;
import unnamed.DrawUtil;
import unnamed.GameState;
import unnamed.GridPanel;
import unnamed.HorizontalMenu;
import unnamed.InputForm;
import unnamed.Item3;
import unnamed.ItemData;
import unnamed.ItemSlot;
import unnamed.MarqueeLabel;
import unnamed.MovableActor;
import unnamed.Npc;
import unnamed.Equipment;
import unnamed.Pet2;
import unnamed.PlayerUnit;
import unnamed.Player;
import unnamed.ProgressBar;
import unnamed.Refreshable;
import unnamed.RichText;
import unnamed.Selector;
import unnamed.SpriteSet;
import unnamed.StallScreen;
import unnamed.TaskScreen;
import unnamed.UsableItem;
import unnamed.WorldMapPage;
import unnamed.SkillEffect;
import unnamed.TitleScreen;
import unnamed.Pet;

/**
 * Main game canvas. The single live canvas is reachable through the static instance, which the
 * static helpers here use to open dialogs.
 */
public final class MainCanvas extends Canvas implements ActionHandler, Runnable, ActionListener {
    public static MainCanvas instance = null;
    public static int screenWidth;
    public static int centerX;
    public static int centerY;
    public static int screenState = 2;
    public static int frameCount;
    public static int actionCount;
    public static BattleScreen activePursuit;
    public TitleScreen activeView;
    public static Animation dialogManager;
    private int scrollOffset;
    private static int frameCounter;
    private static int frame2;
    private static int[] hintPath = new int[1];
    private static int hintX;
    private static int flagBits;
    private static int[] counts = new int[1];
    private static byte dirX = -1;
    private static byte dirY = -1;
    private static byte animFlag;
    private ProgressBar activeRoot;
    private MarqueeLabel overlay;
    private boolean chatVisible;
    private Image backBuffer;
    private static int[] colorBuffer;

    /**
     * Runs the gift-pack tutorial step on the bag screen, but only while the player's newbie bag
     * hint flag is set. It points a confirm dialog at the first matching bag slot, or ends the
     * guide when no slot matches.
     */
    public static void startGiftPackGuide() {
        BagScreen bagScreen = new BagScreen();
        bagScreen.closeAndUnstack();
        if (GameState.state.player.newbieBagHintShown) {
            instance.chatVisible = false;
            HorizontalMenu menu = bagScreen.prevSelectableIndex();
            String message = "\u8bf7\u6309\u786e\u5b9a\u952e\u4f7f\u7528\u793c\u5305";
            int menuX = menu.posX + menu.width;
            int menuY = menu.posY + menu.getHeight2();
            GridPanel grid = (GridPanel) menu.refresh();
            int gridX = menu.posX + grid.grid.posX + grid.posX;
            int gridY = menu.posY + grid.grid.posY + grid.posY;

            int index2;
            // A drop item is looked for first. When none is found, the first talent item is used
            // instead and the message changes with it, so the guide moves on to the next item
            // kind.
            if ((index2 = GameState.state.player.findFirstDrop()) == -1) {
                index2 = GameState.state.player.findFirstTalent();
                message = "\u65b0\u624b\u5305\u5df2\u6253\u5f00\uff0c\u4f7f\u7528\u5ba0\u7269\u86cb\u4ee5\u83b7\u5f97\u5ba0\u7269\uff0c\u5ba0\u7269\u80fd\u5e2e\u52a9\u4f60\u8fdb\u884c\u6218\u6597\u54e6\u3002";
            }

            // Neither item kind is left, so the guide is done. Clearing the flag stops later calls
            // from showing the hint again.
            if (index2 == -1) {
                GameState.state.player.newbieBagHintShown = false;
                instance.showMessage2("\u793c\u5305\u4f7f\u7528\u5f15\u5bfc\u5b8c\u6210\u3002\u53ef\u6309\u53f3\u8f6f\u952e\u9000\u51fa\u3002", (byte) 0);
                bagScreen.ready = true;
                Player.markCkSeen();
                return;
            }

            // Bag slots start at index 20 in items3 (the medicine scan below also starts there),
            // so this turns the slot into a grid-relative cell.
            index2 -= 20;
            // The grid is 8 cells wide with a 21 px pitch. For example, slot 29 becomes cell 9,
            // which is column 1 and row 1, so the arrow points at gridX + 31 and gridY + 41.
            int dialogX = gridX + index2 % 8 * 21 + 10;
            int dialogY = gridY + index2 / 8 * 21 + 20;
            Container dialog = new ConfirmDialog(193, message, menuX, menuY, dialogX, dialogY);
            dialog.setListener((ActionHandler) bagScreen);
            dialog.closeAndUnstack();
            // The menu is deactivated and the grid cell is selected, so the next confirm key press
            // lands on the highlighted item.
            menu.setActive(false);
            grid.grid.findNextSelectable(index2);
        }
    }

    public static void openGiftPack() {
        new TaskScreen().closeAndUnstack();
    }

    public final void showMessage(String message) {
        showMessage2(message, (byte) 0);
    }

    public final void showMessage(String message, byte alignment) {
        showMessage2(message, alignment);
    }

    public final void showItemInfo(RichText rich) {
        Dialog dialog = new Dialog(rich);
        dialog.alignment = 0;
        dialog.setListener(this);
        dialog.closeAndUnstack();
    }

    public final void showMessage2(String message, byte alignment) {
        Dialog dialog = new Dialog(message);
        dialog.alignment = alignment;
        dialog.setListener(this);
        dialog.closeAndUnstack();
    }

    /**
     * Payload layout: an int server time, an int that is read and dropped, a short packet count,
     * then that many packets. A null or empty payload is ignored. A count of zero or less applies
     * nothing.
     */
    public static void applyPacket(ItemData itemData) {
        if (itemData == null) {
            return;
        } else if (itemData.data != null && itemData.data.length != 0) {
            byte[] bytes = itemData.data;
            ByteArrayInputStream bias = new ByteArrayInputStream(bytes);
            DataInputStream dataInputStream = new DataInputStream(bias);

            try {
                // The second int is read only to advance the stream to the count.
                GameState.serverTime = dataInputStream.readInt();
                dataInputStream.readInt();
                short packetCount = dataInputStream.readShort();

                for (int i = 0; i < packetCount; ++i) {
                    Packet packet = Packet.read(dataInputStream);
                    GameState.applyServerPacket(packet);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                DrawUtil.closeQuietly(bias);
                DrawUtil.closeQuietly((InputStream) dataInputStream);
            }
        }
    }

    public final void openWindow(Container container) {
        if (container == null) {
            return;
        }

        container.setListener(this);
        container.closeAndUnstack();
    }

    /**
     * Index 0 and the current screenState value (2 unless changed) are the only values rejected.
     */
    public static boolean isValidIndex(int index) {
        return index == 0 || index == screenState ? false : true;
    }

    /**
     * Replaces the whole game state and clears all login, pending, list and stall data.
     * StallScreen.firstOpen is set back to true so the next stall visit starts fresh.
     */
    private void resetSession() {
        GameState.state = new GameState();
        GameState.loginName = "";
        GameState.serverAddress = "";
        GameState.sessionToken = "";
        GameState.sessionKey = "";
        GameState.pendingItem = null;
        GameState.pendingIndex = 0;
        GameState.pendingMode = 0;
        GameState.pendingData = null;
        GameState.selectedIndex = -1;
        GameState.resetBags();
        GameState.pendingList.clear();
        GameState.resetFriends();
        GameState.resetGuild();
        GameState.resetTeam();
        GameState.messages.removeAllElements();
        GameState.npcList.removeAllElements();
        GameState.resetAll();
        GameState.ready = true;
        StallScreen.stallEntries = null;
        StallScreen.stallItems = null;
        StallScreen.firstOpen = true;
    }

    /**
     * Command 0 is never queued.
     */
    public static void sendCommand(byte command) {
        if (command == 0) {
            return;
        }

        Packet packet = Packet.createByte(command);
        GameState.queuePacket(packet);
    }

    /**
     * Handles the result of a finished request. Opcodes other than 73, 100 and 110 are ignored.
     */
    public final void onAction(Packet packet) {
        if (packet == null) {
            return;
        } else {
            switch (packet.opcode) {
                case 73:
                    // Show the character menu for the attached player
                    if (packet.attachment != null) {
                        showCharacterMenu((Player) packet.attachment);
                        return;
                    }

                    // A 73 reply with no attached player is treated as a network failure.
                    String message = "\u7f51\u7edc\u51fa\u9519\uff0c\u8bf7\u7a0d\u540e\u8bbf\u95ee\uff01";
                    showMessage2(message, (byte) 0);
                    return;
                case 100:
                    // Open own stall screen
                    getMaxHeight();
                    StallScreen stall = new StallScreen(0, GameState.state.player.playerCode);
                    stall.closeAndUnstack();
                    return;
                case 110:
                    // Show pet detail dialog
                    if (packet == null || packet.attachment == null) {
                        return;
                    } else {
                        Pet2 pet = (Pet2) packet.attachment;
                        String content = pet.getDetailText();
                        ChoiceDialog dialog = new ChoiceDialog(-1, content, new String[]{"\u786e\u5b9a"}, null, true);
                        dialog.setHeader(new Selector(SpriteSet.createFromBytesDefault(pet.avatarData)), pet.label);
                        dialog.setListener(this);
                        dialog.closeAndUnstack();
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Uses the cached location list when it exists. Otherwise it requests the list from the server
     * through pushScreen.
     */
    public static void openDungeon() {
        if (WorldMapPage.locations != null) {
            new WorldMapPage().closeAndUnstack();
        } else {
            Packet packet = Packet.newEmptyPacket29();
            instance.pushScreen(true, packet);
        }
    }

    /**
     * Lists bag slots 20 to 83 whose item is a gem with usage bit 1 set. Each entry's reference is
     * the slot index as an Integer.
     */
    private ChoiceDialog buildMedicineMenu() {
        Vector items = new Vector();
        Vector indices = new Vector();

        // Collect usable medicine items from bag
        for (int i = 20; i < 84; ++i) {
            ItemSlot slot = GameState.state.player.items3[i];
            if (slot != null) {
                Item3 item = slot.item;
                if (item.isGem() && (((UsableItem) item).usageFlags & 1) != 0) {
                    RichText rich = new RichText();
                    rich.appendImage(slot.item.buildIcon());
                    rich.appendMarkup(slot.item.name + " x " + slot.level);
                    items.addElement(rich);
                    indices.addElement(new Integer(i));
                }
            }
        }

        int count = items.size();
        RichText[] displayed = new RichText[count + 1];
        // references[0] stays null. Picking the first entry therefore gives null, and
        // useSelectedItem treats that as a cancel.
        Object[] references = new Object[count + 1];

        // First entry: a notice when nothing is usable, otherwise "return"
        if (count == 0) {
            displayed[0] = new RichText("没有药品");
        } else {
            displayed[0] = new RichText("返回");
        }

        for (int i = 0; i < count; ++i) {
            displayed[i + 1] = (RichText) items.elementAt(i);
            references[i + 1] = indices.elementAt(i);
        }

        ChoiceDialog dialog = new ChoiceDialog(144, "", null, displayed, references, true, 20);
        dialog.showHints = true;
        dialog.setListener(this);
        dialog.closeAndUnstack();
        return dialog;
    }

    /**
     * Equips into one of two slots. Weapon types use slot codes 12 (left) and 14 (right), and
     * armor types use 13 and 15. The last option carries a null action and only closes the dialog.
     */
    public final void showEquipMenu(short equipId, Refreshable refresh) {
        Item3 item = GameState.state.player.getItemData(equipId);
        if (item == null || !item.isNormalEquip()) {
            return;
        }

        Equipment equip = (Equipment) item;
        String[] options = null;
        Object[] actions = null;

        if (equip.isWeaponType()) {
            options = new String[]{"\u5de6\u6212\u6307", "\u53f3\u6212\u6307", "\u8fd4\u56de"};
            actions = new Object[]{new Object[]{new Short((short) 12), new Short(equipId), refresh}, new Object[]{new Short((short) 14), new Short(equipId), refresh}, null};
        } else if (equip.isArmorType()) {
            options = new String[]{"\u5de6\u62a4\u7b26", "\u53f3\u62a4\u7b26", "\u8fd4\u56de"};
            actions = new Object[]{new Object[]{new Short((short) 13), new Short(equipId), refresh}, new Object[]{new Short((short) 15), new Short(equipId), refresh}, null};
        }

        ChoiceDialog dialog = new ChoiceDialog(81, options, actions, true);
        dialog.setListener(this);
        dialog.closeAndUnstack();
    }

    /**
     * Same slot codes as showEquipMenu. Here each action carries the item to compare and the
     * dialog it came from, instead of an id.
     */
    public final void showCompareMenu(Equipment target, ChoiceDialog source) {
        String[] options = null;
        Object[] actions = null;

        if (target.isWeaponType()) {
            options = new String[]{"\u4e0e\u5de6\u6212\u6307\u6bd4\u8f83", "\u4e0e\u53f3\u6212\u6307\u6bd4\u8f83", "\u8fd4\u56de"};
            actions = new Object[]{new Object[]{new Short((short) 12), target, source}, new Object[]{new Short((short) 14), target, source}, null};
        } else if (target.isArmorType()) {
            options = new String[]{"\u4e0e\u5de6\u62a4\u7b26\u6bd4\u8f83", "\u4e0e\u53f3\u62a4\u7b26\u6bd4\u8f83", "\u8fd4\u56de"};
            actions = new Object[]{new Object[]{new Short((short) 13), target, source}, new Object[]{new Short((short) 15), target, source}, null};
        }

        ChoiceDialog dialog = new ChoiceDialog(82, options, actions, true);
        dialog.setListener(this);
        dialog.closeAndUnstack();
    }

    /**
     * Null or empty text leaves the current chat state unchanged. The marquee is created once, set
     * to loop, and reused for later text.
     */
    public final void showChatText(String text) {
        if (text == null || text.equals("")) {
            return;
        }

        chatVisible = true;
        if (overlay == null) {
            overlay = new MarqueeLabel();
            overlay.loop = true;
        }

        overlay.setText(text);
    }

    public final void hideChat() {
        chatVisible = false;
    }

    /**
     * Asking to befriend yourself is silently ignored. Only the id is sent, with no name.
     */
    public final void sendFriendRequest(int userId) {
        if (userId == GameState.state.player.playerCode) {
            return;
        }

        if (GameState.state.player.findFriend(userId) != null) {
            String message = "\u4ed6\u5df2\u7ecf\u5728\u597d\u53cb\u5217\u8868\u4e2d\u4e86\uff01";
            showMessage2(message, (byte) 0);
            return;
        }

        Packet packet = Packet.encodeByteIntString((byte) 1, userId, null);
        pushScreen(false, packet);
    }

    /**
     * The friend is added locally before the request is sent, and the request carries the player's
     * label.
     */
    public final void addFriend(PlayerUnit player) {
        if (player == null) {
            return;
        }

        if (GameState.state.player.findFriend(player.code) != null) {
            String message = "\u4ed6\u5df2\u7ecf\u5728\u597d\u53cb\u5217\u8868\u4e2d\u4e86\uff01";
            showMessage2(message, (byte) 0);
            return;
        }

        GameState.state.player.addFriend(player);
        Packet packet = Packet.encodeByteIntString((byte) 1, player.code, player.label);
        pushScreen(false, packet);
    }

    /**
     * Same rules as sendFriendRequest, using request type 2 and the enemy list.
     */
    public final void sendBlacklistRequest(int userId) {
        if (userId == GameState.state.player.playerCode) {
            return;
        }

        if (GameState.state.player.findEnemy(userId) != null) {
            String message = "\u4ed6\u5df2\u7ecf\u5728\u9ed1\u540d\u5355\u4e2d\u4e86\uff01";
            showMessage2(message, (byte) 0);
            return;
        }

        Packet packet = Packet.encodeByteIntString((byte) 2, userId, null);
        pushScreen(false, packet);
    }

    public final void addToBlacklist(PlayerUnit player) {
        if (player == null) {
            return;
        }

        if (GameState.state.player.findEnemy(player.code) != null) {
            String message = "\u4ed6\u5df2\u7ecf\u5728\u9ed1\u540d\u5355\u4e2d\u4e86\uff01";
            showMessage2(message, (byte) 0);
            return;
        }

        // A blacklisted player is stored with online state -1 before being added to the enemy
        // list.
        player.onlineState = -1;
        GameState.state.player.addEnemy(player);
        Packet packet = Packet.encodeByteIntString((byte) 2, player.code, player.label);
        pushScreen(false, packet);
    }

    /**
     * Entry 0 of both arrays is the close option. Buff i appears at position i + 1.
     */
    public final void showBuffList(Pet pet) {
        if (pet == null) {
            return;
        }

        if (pet.buffSlots == null || pet.buffSlots.length == 0) {
            String message = "\u5f53\u524d\u6ca1\u6709\u589e\u76ca\u6548\u679c\uff01";
            instance.showMessage2(message, (byte) 0);
            return;
        }

        int count = pet.buffSlots.length;
        RichText[] labels = new RichText[count + 1];
        RichText[] descriptions = new RichText[count + 1];

        labels[0] = new RichText("返回");
        descriptions[0] = new RichText("关闭当前窗口");

        for (int i = 0; i < pet.buffSlots.length; ++i) {
            SkillEffect effect = pet.buffSlots[i];
            if (effect != null) {
                RichText label = new RichText();
                label.appendImage(effect.renderIcon());
                label.appendMarkup(effect.displayName);
                labels[i + 1] = label;
                descriptions[i + 1] = effect.buildDescription();
            }
        }

        ChoiceDialog dialog = new ChoiceDialog(-1, null, descriptions, labels, null, true, 20);
        dialog.closeAndUnstack();
        dialog.setListener(this);
    }

    /**
     * The canvas is made current again first, so any message shown below appears on it rather than
     * on the input form. Only mode 4 is handled.
     */
    private void showPasswordPrompt(int mode) {
        MainMIDlet.display.setCurrent(this);
        if (mode == 4) {
            String password = InputForm.getInput();
            if (password != null && !password.equals("")) {
                // The length check (6 to 10 inclusive) runs before the character check, so an
                // empty or short password never reaches the alphanumeric test.
                if (password.length() >= 6 && password.length() <= 10) {
                    if (!DrawUtil.isAlphanumeric(password)) {
                        String message = "\u4fdd\u62a4\u9501\u5bc6\u7801\u53ea\u80fd\u662f\u6570\u5b57\u6216\u5b57\u6bcd\uff01";
                        showMessage2(message, (byte) 0);
                    } else {
                        Packet packet = Packet.buildPasswordPacket(password);
                        pushScreen(true, packet);
                    }
                } else {
                    String message = "\u5bc6\u7801\u9519\u8bef\u3002\u957f\u5ea6\u5e94\u662f6~10\u4f4d\uff01";
                    showMessage2(message, (byte) 0);
                }
            } else {
                String message = "\u8bf7\u8f93\u5165\u4f60\u7684\u4fdd\u62a4\u9501\u5bc6\u7801\uff01";
                showMessage2(message, (byte) 0);
            }
        }
    }

    public static void showConfirm(int size, ActionHandler handler, String message) {
        String[] options = new String[]{"\u8fd4\u56de", "\u786e\u5b9a"};
        Container dialog = new ChoiceDialog(100, message, options, true);
        dialog.setListener(handler);
        dialog.closeAndUnstack();
    }

    /**
     * This is blocked while following another player or while a path is queued. NPCs of type2 1
     * and NPCs with a blank label are left out. If none remain, the method returns without any
     * message.
     */
    public final void showSearchNpcMap() {
        if (GameState.state.player.isFollowing()) {
            String message = "\u8ddf\u968f\u72b6\u6001\u4e0b\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u529f\u80fd\uff01";
            showMessage2(message, (byte) 0);
            return;
        }

        if (GameState.state.player.hasQueued()) {
            String message = "\u5bfb\u8def\u4e2d\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u529f\u80fd\uff01";
            showMessage2(message, (byte) 0);
            return;
        }

        Vector npcList = new Vector();

        for (int i = 0; i < GameState.npcList.size(); ++i) {
            Npc npc = (Npc) GameState.npcList.elementAt(i);
            MovableActor actor = npc;
            if (npc.type2 != 1 && actor.label != null && !actor.label.trim().equals("")) {
                npcList.addElement(actor);
            }
        }

        if (npcList.size() == 0) {
            return;
        }

        RichText[] displayed = new RichText[npcList.size() + 1];
        Integer[] ids = new Integer[npcList.size() + 1];

        displayed[0] = new RichText("返回");
        // A null id marks the back entry.
        ids[0] = null;

        for (int i = 0; i < npcList.size(); ++i) {
            Npc npc = (Npc) npcList.elementAt(i);
            RichText rich = new RichText();
            if (npc.sprite != null) {
                rich.appendImage(npc.sprite.finishParts());
            }

            rich.appendMarkup(" " + npc.label);
            displayed[i + 1] = rich;
            ids[i + 1] = new Integer(npc.code);
        }

        ChoiceDialog dialog = new ChoiceDialog(224, "\u5bfb\u8def\u672c\u5730\u56feNPC", null, displayed, ids, "确定", "返回", true);
        dialog.setListener(this);
        dialog.closeAndUnstack();
    }

    /**
     * The selected reference is a bag slot index (20 to 83), which fits in a byte. A null
     * reference means the back entry, so nothing is used.
     */
    private static void useSelectedItem(ChoiceDialog source) {
        source.finish();
        Object value = source.refresh();
        if (value == null) {
            return;
        }

        byte itemIndex = ((Integer) value).byteValue();
        Packet packet = Packet.ofByte(itemIndex);
        // The use request is only queued here. The inventory, lists and stats are then refreshed
        // in this order.
        GameState.state.player.pendingActions.addElement(packet);
        GameState.state.player.syncInventory();
        GameState.state.player.refreshLists();
        GameState.state.player.refreshStats();
    }
}
