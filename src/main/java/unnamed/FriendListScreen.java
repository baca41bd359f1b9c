/*
 * A paged list of PlayerUnit entries shown in one of three modes, where choosing an entry opens a
 * menu of actions. onShow() asks the server once for the current page of friends or blacklist
 * entries, and entries then arrive through addItem(). reset() clears both the list and the guard,
 * so the next show requests the page again. A confirm event builds a ChoiceDialog whose entries
 * depend on mode, online state, team status and position in the list. The same handle() method
 * then receives the dialog's result and matches the chosen label string to send packets, open
 * chat, mail or info screens, or move between pages. Paging works on entry offsets: pageIndex is
 * the first entry's offset, and each move adds or subtracts pageSize.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

public final class FriendListScreen extends Container implements ActionHandler {
    // 0 = recent contacts, 1 = friends, 2 = blacklist
    private int mode = 0;
    private ScrollableItemList itemList = new ScrollableItemList();
    /**
     * Guards onShow() so that only the first show after construction or reset() sends a request.
     */
    private boolean listReady = false;
    /**
     * Compared against pageIndex + pageSize to decide whether another page follows, so it works as
     * an entry count.
     */
    public byte pageCount = 0;
    public byte pageIndex = 0;
    /**
     * Sent in every page request and used as the step when moving back or forward.
     */
    private byte pageSize = 25;

    /**
     * The mode comes from the argument, with container type 66.
     */
    public FriendListScreen(byte b) {
        super(66);
        this.mode = b;
        this.initLabels();
        this.fillColor = 4076587;
        this.borderColors = new int[]{4076587, 10324853, 4076587, 7759189};
        this.setCaptionText("\u83dc\u5355", "\u8fd4\u56de");
        this.setListener(this);
    }

    /**
     * The argument is ignored and the mode is forced to friends under container type 100. handle()
     * builds its reduced recipient menu whenever defaultType is 100.
     */
    public FriendListScreen(int n) {
        super(100);
        this.mode = 1;
        this.initLabels();
        this.fillColor = 4076587;
        this.borderColors = new int[]{4076587, 10324853, 4076587, 7759189};
        this.setCaptionText("\u83dc\u5355", "\u8fd4\u56de");
        this.setListener(this);
    }

    /**
     * Any mode other than 0–2 uses the number itself as the label and leaves hoverText unset. The
     * colour settings apply in every mode.
     */
    private void initLabels() {
        switch (this.mode) {
            case 0: {
                this.label = "\u6700\u8fd1\u8054\u7cfb\u4eba";
                this.hoverText = new BitmapText("\u6700\u8fd1\u8054\u7cfb\u4eba", GameState.font);
                break;
            }
            case 1: {
                this.label = "\u6211\u7684\u597d\u53cb";
                this.hoverText = new BitmapText("\u6211\u7684\u597d\u53cb", GameState.font);
                break;
            }
            case 2: {
                this.label = "\u9ed1\u540d\u5355";
                this.hoverText = new BitmapText("\u9ed1\u540d\u5355", GameState.font);
                break;
            }
            default: {
                this.label = "" + this.mode;
                break;
            }
        }
        this.textColor = 995619;
        this.focusColor = 995619;
        this.textShadowColor = 16043827;
        this.focusShadowColor = 2790022;
    }

    @Override
    public final void layout() {
        // The list is inset by the border thickness plus one row per border colour. For example,
        // with posX 0 and thickness 2, the list gets x 2 and width minus 4, and y 6 (2 + 4
        // colours) with height minus 12 minus one font line left for the captions.
        this.itemList.posX = this.posX + this.borderThickness;
        this.itemList.posY = this.borderThickness + this.borderColors.length;
        this.itemList.setWidth(this.getWidth() - (this.itemList.posX << 1));
        this.itemList.setHeight(this.getHeight() - (this.itemList.posY << 1) - GameState.font.getHeight());
        this.addItem(this.itemList);
    }

    @Override
    public final void onShow() {
        if (this.listReady) {
            return;
        }
        this.listReady = true;
        // friends and blacklist request the current page from the server
        Packet packet;
        // Mode 0 sends no request; only modes 1 and 2 fetch a page.
        switch (this.mode) {
            case 1: {
                // The three bytes are the list code, the starting offset and the page size.
                packet = Packet.encodeThreeBytes((byte)1, this.pageIndex, this.pageSize);
                break;
            }
            case 2: {
                packet = Packet.encodeThreeBytes((byte)2, this.pageIndex, this.pageSize);
                break;
            }
            default: {
                return;
            }
        }
        MainCanvas.instance.pushScreen(true, packet);
    }

    @Override
    public final void onHide() {
    }

    @Override
    public final void paint(Graphics graphics, int n, int n2) {
        this.paintFill(graphics);
        this.paintBorder(graphics);
        this.paintItems(graphics, n, n2);
        this.renderCaptions(graphics);
    }

    /**
     * Call this before the next onShow() when the page should be fetched again; otherwise the
     * guard skips the request.
     */
    public final void reset() {
        this.listReady = false;
        this.itemList.clearItems();
    }

    public final void addItem(PlayerUnit playerUnit) {
        if (playerUnit == null) {
            return;
        }
        this.itemList.addItem(playerUnit);
    }

    private void removeItem(PlayerUnit playerUnit) {
        if (playerUnit == null) {
            return;
        }
        this.itemList.removeItem(playerUnit);
    }

    /**
     * A linear scan over the items. It skips null entries and returns the first unit whose code
     * matches, or null if none does.
     */
    public final PlayerUnit findById(int n) {
        ItemList items = this.itemList.getItems();
        for (int i = 0; i < items.size(); ++i) {
            PlayerUnit unit;
            if (((unit = (PlayerUnit)items.getItem(i)) == null || unit.code != n)) continue;
            return unit;
        }
        return null;
    }

    @Override
    public final void handleKey(int n) {
        // The base handling always runs first. Only key codes 52 and 54 (MIDP KEY_NUM4 and
        // KEY_NUM6) and 1000 and 1001 are then passed on to the enclosing HorizontalMenu, which is
        // activated first; all other keys stop here.
        super.handleKey(n);
        switch (n) {
            default: {
                return;
            }
            case 52:
            case 54:
            case 1000:
            case 1001: 
        }
        ((HorizontalMenu)this.container).setActive(true);
        this.container.handleKey(n);
    }

    @Override
    public final void handle(Container source, UiComponent component, int n) {
        if (source == null) {
            return;
        }
        // Events 0 and 8 open the action menu and event 9 closes the screen; other events are
        // ignored.
        if (source == this) {
            switch (n) {
                case 0:
                case 8: {
                    HorizontalMenu horizontalMenu;
                    // If the enclosing menu's call returns true, the event is left to the menu and
                    // no dialog opens.
                    if ((horizontalMenu = (HorizontalMenu)this.container) != null && horizontalMenu.prevSelectableIndex()) {
                        return;
                    }
                    PlayerUnit selected;
                    // An empty list or no selection opens nothing.
                    if (this.itemList.size() <= 0 || (selected = (PlayerUnit)this.itemList.getSelectedItem()) == null) {
                        return;
                    }
                    Vector vector = new Vector();
                    // A previous-page entry is offered only outside mode 0 and when the current
                    // offset is above 0.
                    if (this.mode != 0 && this.pageIndex > 0) {
                        vector.addElement("\u4e0a\u4e00\u9875");
                    }
                    // With defaultType 100 the menu is reduced to paging, picking the recipient
                    // and going back. Its dialog has type 101 and takes the Vector directly.
                    if (this.defaultType == 100) {
                        vector.addElement("\u8bbe\u4e3a\u6536\u4ef6\u4eba");
                        if (this.mode != 0 && this.pageIndex + this.pageSize < this.pageCount) {
                            vector.addElement("\u4e0b\u4e00\u9875");
                        }
                        vector.addElement("\u8fd4\u56de");
                        Container dialog = new ChoiceDialog(101, vector, null, true);
                        dialog.setListener(this);
                        dialog.closeAndUnstack();
                        return;
                    }
                    switch (this.mode) {
                        case 0: {
                            vector.addElement("\u53d1\u9001\u90ae\u4ef6");
                            // onlineState 1 adds two more entries, which are offered only for
                            // online players.
                            if (selected.onlineState == 1) {
                                vector.addElement("\u53d1\u9001\u4fe1\u606f");
                                vector.addElement("\u67e5\u770b\u8d44\u6599");
                            }
                            vector.addElement("\u52a0\u4e3a\u597d\u53cb");
                            vector.addElement("\u62d6\u9ed1\u540d\u5355");
                            break;
                        }
                        case 1: {
                            vector.addElement("\u53d1\u9001\u90ae\u4ef6");
                            if (selected.onlineState == 1) {
                                vector.addElement("\u53d1\u9001\u4fe1\u606f");
                                vector.addElement("\u67e5\u770b\u8d44\u6599");
                            }
                            vector.addElement("\u5220\u9664\u597d\u53cb");
                            vector.addElement("\u62d6\u9ed1\u540d\u5355");
                            break;
                        }
                        case 2: {
                            vector.addElement("\u5220\u9664\u9ed1\u540d\u5355");
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // The two team entries depend on the local player's state through isCurrent()
                    // and isExtended(); when isExtended() is false, both are offered.
                    if (GameState.session.player.isCurrent() || !GameState.session.player.isExtended()) {
                        vector.addElement("\u9080\u8bf7\u5165\u961f");
                    }
                    if (!GameState.session.player.isExtended()) {
                        vector.addElement("\u7533\u8bf7\u5165\u961f");
                    }
                    // For example, pageIndex 25 with pageSize 25 and pageCount 60 gives 50 < 60,
                    // so a next page is offered and would request offset 50. At pageIndex 50, 75 ≥
                    // 60, so no next page is offered.
                    if (this.mode != 0 && this.pageIndex + this.pageSize < this.pageCount) {
                        vector.addElement("\u4e0b\u4e00\u9875");
                    }
                    vector.addElement("\u8fd4\u56de");
                    // The entries are copied into a String[] because the type 72 dialog is built
                    // from an array.
                    int n2 = vector.size();
                    String[] stringArray = new String[n2];
                    for (int i = 0; i < n2; ++i) {
                        stringArray[i] = (String)vector.elementAt(i);
                    }
                    Container dialog = new ChoiceDialog(72, stringArray, true);
                    dialog.setListener(this);
                    dialog.closeAndUnstack();
                    return;
                }
                case 9: {
                    this.dismiss();
                    return;
                }
                default: {
                    return;
                }
            }
        }
        // Any source other than this screen is a dialog, and its defaultType picks the handler.
        switch (source.defaultType) {
            case 101: {
                ChoiceDialog dialog = (ChoiceDialog)source;
                dialog.removeFromStack();
                String choice;
                // A null choice or the back entry just closes the dialog.
                if ((choice = dialog.prevSelectableIndex()) == null || choice.equals("\u8fd4\u56de")) break;
                if (choice.equals("\u4e0a\u4e00\u9875")) {
                    // Type 101 paging always works on the player's friendList and sends list code
                    // 1, whatever this screen's mode is.
                    GameState.session.player.friendList.itemList.resetSelection();
                    GameState.session.player.friendList.itemList.clearItems();
                    // Requests the page one step back. For example, offset 50 with page size 25
                    // asks for 25.
                    Packet packet = Packet.encodeThreeBytes((byte)1, (byte)(this.pageIndex - this.pageSize), this.pageSize);
                    MainCanvas.instance.pushScreen(true, packet);
                    break;
                }
                if (choice.equals("\u4e0b\u4e00\u9875")) {
                    GameState.session.player.friendList.itemList.resetSelection();
                    GameState.session.player.friendList.itemList.clearItems();
                    Packet packet = Packet.encodeThreeBytes((byte)1, (byte)(this.pageIndex + this.pageSize), this.pageSize);
                    MainCanvas.instance.pushScreen(true, packet);
                    break;
                }
                MovableActor recipient;
                // Only the recipient entry with a current selection gets past this check.
                if (!choice.equals("\u8bbe\u4e3a\u6536\u4ef6\u4eba") || (recipient = (PlayerUnit)this.itemList.getSelectedItem()) == null) break;
                // The selected player's code and label are copied into the mail draft before the
                // recipient name is set.
                MailCompose.mailData.level = recipient.code;
                MailCompose.mailData.description = recipient.label;
                MailCompose.setRecipient(recipient.label);
                MainCanvas.instance.isPaused().removeFromStack();
                break;
            }
            case 72: {
                ChoiceDialog dialog = (ChoiceDialog)source;
                // The selection is read before the dialog is removed from the stack.
                PlayerUnit selected = (PlayerUnit)this.itemList.getSelectedItem();
                String choice = dialog.prevSelectableIndex();
                dialog.removeFromStack();
                // Choices are matched by exact string equality with the labels added while
                // building the menu, so a label has to be the same in both places.
                if (choice == null || choice.equals("\u8fd4\u56de")) break;
                if (choice.equals("\u53d1\u9001\u4fe1\u606f")) {
                    GameState.session.player.setTarget(selected);
                    ChatForm chatForm = ChatForm.openWhisper(this, selected.code, selected.label);
                    MainMIDlet.display.setCurrent(chatForm);
                    break;
                }
                if (choice.equals("\u53d1\u9001\u90ae\u4ef6")) {
                    GameState.session.player.setTarget(selected);
                    GameState.sendMailTo((PlayerUnit)this.itemList.getSelectedItem());
                    break;
                }
                if (choice.equals("\u67e5\u770b\u8d44\u6599")) {
                    MainCanvas.instance.showCharacterInfo(selected.code);
                    break;
                }
                if (choice.equals("\u52a0\u4e3a\u597d\u53cb")) {
                    MainCanvas.instance.addFriend(selected);
                    break;
                }
                if (choice.equals("\u5220\u9664\u597d\u53cb")) {
                    // The entry is removed locally first, then list code 1 and the player code are
                    // sent.
                    GameState.session.player.friendList.removeItem(selected);
                    Packet packet = Packet.encodeByteInt((byte)1, selected.code);
                    MainCanvas.instance.pushScreen(false, packet);
                    break;
                }
                if (choice.equals("\u62d6\u9ed1\u540d\u5355")) {
                    // The entry leaves the friends list and is handed to addToBlacklist.
                    GameState.session.player.friendList.removeItem(selected);
                    MainCanvas.instance.addToBlacklist(selected);
                    break;
                }
                if (choice.equals("\u5220\u9664\u9ed1\u540d\u5355")) {
                    // The entry is removed from the enemyList, then list code 2 and the player
                    // code are sent.
                    GameState.session.player.enemyList.removeItem(selected);
                    Packet packet = Packet.encodeByteInt((byte)2, selected.code);
                    MainCanvas.instance.pushScreen(false, packet);
                    break;
                }
                if (choice.equals("\u9080\u8bf7\u5165\u961f")) {
                    GameState.inviteToTeam(selected.code, selected.label);
                    break;
                }
                if (choice.equals("\u7533\u8bf7\u5165\u961f")) {
                    GameState.requestJoinTeam(selected.code, selected.label);
                    break;
                }
                if (choice.equals("\u4e0a\u4e00\u9875")) {
                    Packet packet;
                    // Paging clears the selection and the items of the list that matches the mode
                    // before the page request goes out.
                    switch (this.mode) {
                        case 1: {
                            GameState.session.player.friendList.itemList.resetSelection();
                            GameState.session.player.friendList.itemList.clearItems();
                            packet = Packet.encodeThreeBytes((byte)1, (byte)(this.pageIndex - this.pageSize), this.pageSize);
                            break;
                        }
                        case 2: {
                            GameState.session.player.enemyList.itemList.resetSelection();
                            GameState.session.player.enemyList.itemList.clearItems();
                            packet = Packet.encodeThreeBytes((byte)2, (byte)(this.pageIndex - this.pageSize), this.pageSize);
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    MainCanvas.instance.pushScreen(true, packet);
                    break;
                }
                // Any label not matched above falls out here with no effect.
                if (!choice.equals("\u4e0b\u4e00\u9875")) break;
                Packet packet;
                switch (this.mode) {
                    case 1: {
                        GameState.session.player.friendList.itemList.resetSelection();
                        GameState.session.player.friendList.itemList.clearItems();
                        packet = Packet.encodeThreeBytes((byte)1, (byte)(this.pageIndex + this.pageSize), this.pageSize);
                        break;
                    }
                    case 2: {
                        GameState.session.player.enemyList.itemList.resetSelection();
                        GameState.session.player.enemyList.itemList.clearItems();
                        packet = Packet.encodeThreeBytes((byte)2, (byte)(this.pageIndex + this.pageSize), this.pageSize);
                        break;
                    }
                    default: {
                        return;
                    }
                }
                MainCanvas.instance.pushScreen(true, packet);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void handle(Container container) {
        if (container == this) {
            container.container.removeFromStack();
            return;
        }
        container.removeFromStack();
    }
}
