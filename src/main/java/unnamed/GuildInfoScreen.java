/*
 * Shows a guild record as a scrolling list of label/value rows and lets the player read the notice
 * and introduction texts, and edit them or the tax rate. The constructor builds the list in layout
 * and then fills it from the record. refresh and onAction for opcode 134 clear and refill the
 * list; onAction first replaces the record with the packet attachment. handle routes every event.
 * Selections on this screen open the tax input form or a ChoiceDialog of type 0 (notice, from
 * author) or 1 (introduction, from remark). Those dialogs report back through the same method,
 * keyed by defaultType, where confirmed text is sent as a packet.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

/**
 * 帮派概况 - 帮派基本信息展示（名称/等级/帮主/人数/繁荣/简介/告示/税率/元宝/银两/铜板/风格/上限/建筑/材料/各类驻地等级）
 *
 * <p>用户可查看和操作（修改税率/编辑简介/编辑告示）
 */
public final class GuildInfoScreen extends Container implements ActionHandler, ActionListener {
    /**
     * Record being shown. When null, fillInfoRows returns at once and the list stays empty;
     * onAction swaps in a new record.
     */
    public GuildRecord guild;
    /**
     * Built by layout. fillInfoRows, refresh and onAction all write into whichever instance is
     * current.
     */
    private ScrollableItemList infoList;

    /**
     * layout must run before fillInfoRows, because fillInfoRows adds rows to the list that layout
     * creates.
     */
    public GuildInfoScreen(GuildRecord guild) {
        super(141);
        this.guild = guild; // 帮派数据
        layout();
        fillInfoRows();
        label = "\u5e2e\u6d3e\u6982\u51b5"; // "帮派概况"
        setCaptionText("\u786e\u5b9a", "\u8fd4\u56de"); // "确定","返回"
        setListener(this);
    }

    /**
     * Leaves a 4-pixel margin on the left and the same gap on the right, because the width
     * subtracts twice the list's own x. Example: posX 0 and width 176 give a list at x 4, 168
     * wide. The height leaves UiComponent.defaultHeight plus 4 pixels free below the list.
     */
    public final void layout() {
        infoList = new ScrollableItemList();
        infoList.posX = posX + 4;
        infoList.posY = EXTRA_HEIGHT + 18;
        infoList.setWidth(getWidth() - (infoList.posX << 1));
        infoList.setHeight(getHeight() - infoList.posY - UiComponent.defaultHeight - 4);
        addItem(infoList);
    }

    /**
     * Appends rows in a fixed order. The first string of each ItemRow is the label that handle
     * matches later, so relabelling a row changes which action selecting it triggers.
     */
    private void fillInfoRows() {
        if (guild == null) {
            return;
        }
        infoList.addItem(new ItemRow(new String[]{"\u5e2e\u6d3e\u540d", guild.name}));
        infoList.addItem(new ItemRow(new String[]{"\u7b49\u7ea7", guild.level + ""}));
        infoList.addItem(new ItemRow(new String[]{"\u5e2e\u4e3b", guild.title}));
        infoList.addItem(new ItemRow(new String[]{"\u5e2e\u6d3e\u4eba\u6570", guild.index + ""}));
        infoList.addItem(new ItemRow(new String[]{"\u7e41\u8363\u5ea6", guild.score + ""}));
        // The introduction and notice rows show a fixed marked-up prompt rather than the text
        // itself; the full text appears in a dialog when the row is selected.
        infoList.addItem(new ItemRow(new String[]{"\u7b80\u4ecb", "#00ff00(\u67e5\u770b\u8be6\u7ec6)#"}));
        infoList.addItem(new ItemRow(new String[]{"\u544a\u793a", "#00ff00(\u67e5\u770b\u8be6\u7ec6)#"}));
        // The edit prompt is added only when matchesGroup(guild) holds, which is the same test
        // handle uses before it opens the tax input form.
        if (GameState.session.player.matchesGroup(guild)) {
            infoList.addItem(new ItemRow(new String[]{"\u7a0e\u7387", "#ff0000(\u4fee\u6539)#" + guild.rank + "%"}));
        } else {
            infoList.addItem(new ItemRow(new String[]{"\u7a0e\u7387", guild.rank + "%"}));
        }
        // The three rows filled from attack, defense and speed are added only when the player's
        // groupId equals the guild id.
        boolean has = GameState.session.player.groupId == guild.id;
        if (has) {
            infoList.addItem(new ItemRow(new String[]{"\u5143\u5b9d", guild.attack + ""}));
            infoList.addItem(new ItemRow(new String[]{"\u94f6\u4e24", guild.defense + ""}));
            infoList.addItem(new ItemRow(new String[]{"\u94dc\u677f", guild.speed + ""}));
        }
        infoList.addItem(new ItemRow(new String[]{"\u5e2e\u6d3e\u98ce\u683c", guild.getTypeName() + ""}));
        infoList.addItem(new ItemRow(new String[]{"\u4eba\u6570\u4e0a\u9650", guild.slot + ""}));
        infoList.addItem(new ItemRow(new String[]{"\u53ef\u5efa\u5efa\u7b51\u4e0a\u9650", guild.flags + ""}));
        infoList.addItem(new ItemRow(new String[]{"\u73b0\u6709\u5efa\u7b51\u6570\u91cf", guild.pairCount + ""}));
        infoList.addItem(new ItemRow(new String[]{"\u73b0\u6709\u6750\u6599\u6570\u91cf", guild.entryCount + ""}));
        byte headquartersLv;
        // Each building row is added only when lookupValue returns non-zero for its key, so a zero
        // hides the row. Keys are tried in the order 1, 4, 5, 3, 6, which sets the row order.
        // Example: if key 4 yields 2, the row shows "2" followed by the level suffix.
        if ((headquartersLv = guild.lookupValue((byte) 1)) != 0) {
            infoList.addItem(new ItemRow(new String[]{"\u5e2e\u4f1a\u603b\u8235", headquartersLv + "\u7ea7"}));
        }
        byte wudangLv;
        if ((wudangLv = guild.lookupValue((byte) 4)) != 0) {
            infoList.addItem(new ItemRow(new String[]{"\u6b66\u5f53\u9a7b\u5730", wudangLv + "\u7ea7"}));
        }
        byte xiaoyaoLv;
        if ((xiaoyaoLv = guild.lookupValue((byte) 5)) != 0) {
            infoList.addItem(new ItemRow(new String[]{"\u900d\u9065\u9a7b\u5730", xiaoyaoLv + "\u7ea7"}));
        }
        byte mojiaLv;
        if ((mojiaLv = guild.lookupValue((byte) 3)) != 0) {
            infoList.addItem(new ItemRow(new String[]{"\u58a8\u5bb6\u9a7b\u5730", mojiaLv + "\u7ea7"}));
        }
        byte tangLv;
        if ((tangLv = guild.lookupValue((byte) 6)) != 0) {
            infoList.addItem(new ItemRow(new String[]{"\u5510\u95e8\u9a7b\u5730", tangLv + "\u7ea7"}));
        }
    }

    /**
     * Draw order matters: background, base painting, the border, then items, with captions last so
     * they sit on top. The border grows the list's box by 4 pixels on each side to cover the
     * margin layout left; a list at x 4 gets a border starting at x 0.
     */
    public final void paint(Graphics graphics, int x, int y) {
        MainCanvas.fillBackground(graphics, 2116168);
        super.paint(graphics);
        DrawUtil.drawBorder(graphics, infoList.posX - 4, infoList.posY - 4, infoList.getWidth() + 8, infoList.getHeight() + 8, DrawUtil.borderColor);
        paintItems(graphics, x, y);
        renderCaptions(graphics);
    }

    public final void handle(Container child, UiComponent item, int action) {
        // Events from this screen include those from the tax input form, because that form is
        // shown with this screen as its owner.
        if (child == this) {
            // Action 4 parses the form text as a short; non-numeric or out-of-short-range text
            // shows an error and stops. Example: "15" against a current rank of 10 sends a packet
            // carrying 15, while "10" sends nothing and only posts the success text.
            if (action == 4) {
                MainMIDlet.display.setCurrent(MainCanvas.instance);
                String text = InputForm.input.getString();
                short val;
                try {
                    val = Short.parseShort(text);
                } catch (Exception e) {
                    MainCanvas.instance.showMessage("\u7a0e\u7387\u5fc5\u987b\u4e3a\u6570\u5b57\uff01"); // "税率必须为数字！"
                    return;
                }
                if (val != guild.rank) {
                    Packet packet = Packet.buildShortOnlyPacket(val);
                    MainCanvas.instance.pushScreen(true, packet);
                } else {
                    GameState.addSystemText("\u7a0e\u7387\u4fee\u6539\u6210\u529f\uff01");
                }
                return;
            }
            // Action 5 only returns the display to the canvas and keeps the current rate.
            if (action == 5) {
                MainMIDlet.display.setCurrent(MainCanvas.instance);
                return;
            }
            // Cases 0, 8 and 9 end with break, not return, so control goes on to the defaultType
            // switch below with this screen as the child.
            switch (action) {
                case 0:
                case 8:
                    ItemRow infoItem;
                    String firstText;
                    // Rows are told apart by their first label text, so these strings must match
                    // the ones written in fillInfoRows. No row is selected before the record arrives.
                    if (infoList.getSelectedItem() == null) {
                        break;
                    }
                    // The tax row opens the input form only for players passing matchesGroup; for
                    // anyone else, selecting it does nothing.
                    if ((firstText = (infoItem = (ItemRow) infoList.getSelectedItem()).getFirstText()).equals("\u7a0e\u7387")) { // "税率"
                        if (GameState.session.player.matchesGroup(guild)) {
                            MainCanvas.instance.inputPanel = InputForm.show(this, guild.name + " - " + "\u4fee\u6539\u7a0e\u7387", "\u8bf7\u8f93\u5165\u65b0\u7684\u7a0e\u7387(0-200)", guild.rank + "", 3, 2); // "修改税率","请输入新的税率(0-200)"
                            MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
                        }
                        break;
                    }
                    if (firstText.equals("\u544a\u793a")) { // "告示"
                        String displayText;
                        if (guild.author != null && !guild.author.trim().equals("")) {
                            displayText = guild.author;
                        } else {
                            displayText = "\u6ca1\u6709\u544a\u793a\uff01"; // "没有告示！"
                        }
                        String[] menuItems;
                        // Notice editing is allowed for players passing matchesGroup, or for guild
                        // members whose iconType is 2. Everyone else gets only the return option.
                        if ((GameState.session.player.matchesGroup(guild)) || (GameState.session.player.groupId == guild.id && GameState.session.player.iconType == 2)) {
                            // Whether "modify" or "write" is offered depends on whether author is
                            // null or empty.
                            if (guild.author != null && !guild.author.equals("")) {
                                menuItems = new String[]{"\u4fee\u6539", "\u8fd4\u56de"}; // "修改","返回"
                            } else {
                                menuItems = new String[]{"\u5199\u544a\u793a", "\u8fd4\u56de"}; // "写告示","返回"
                            }
                        } else {
                            menuItems = new String[]{"\u8fd4\u56de"}; // "返回"
                        }
                        // Dialog type 0 with this screen as listener, so its choices and its
                        // form's result come back through handle's case 0.
                        Container dialog = new ChoiceDialog(0, displayText, menuItems, true);
                        dialog.setListener(this);
                        dialog.closeAndUnstack();
                        break;
                    }
                    if (firstText.equals("\u7b80\u4ecb")) { // "简介"
                        String displayText;
                        if (guild.remark != null && !guild.remark.trim().equals("")) {
                            displayText = guild.remark;
                        } else {
                            displayText = "\u6ca1\u6709\u7b80\u4ecb\uff01"; // "没有简介！"
                        }
                        String[] menuItems = null;
                        // Introduction editing requires matchesGroup alone; the iconType 2
                        // allowance that applies to the notice does not apply here.
                        if (GameState.session.player.matchesGroup(guild)) {
                            if (guild.remark != null && !guild.remark.equals("")) {
                                menuItems = new String[]{"\u4fee\u6539", "\u8fd4\u56de"}; // "修改","返回"
                            } else {
                                menuItems = new String[]{"\u5199\u7b80\u4ecb", "\u8fd4\u56de"}; // "写简介","返回"
                            }
                        } else {
                            menuItems = new String[]{"\u8fd4\u56de"}; // "返回"
                        }
                        Container dialog = new ChoiceDialog(1, displayText, menuItems, true);
                        dialog.setListener(this);
                        dialog.closeAndUnstack();
                    }
                    break;
                case 9:
                    dismiss();
                    break;
            }
        }
        // Dialog results are matched by defaultType: 0 is the notice dialog and 1 is the
        // introduction dialog built above.
        switch (child.defaultType) {
            case 0: {
                ChoiceDialog dialog = (ChoiceDialog) child;
                // Confirmed notice text is sent as the first string, with the current remark as
                // the second. Case 1 sends the current author first and the new remark second, so
                // both requests carry both texts in the same order.
                if (action == 4) {
                    MainMIDlet.display.setCurrent(MainCanvas.instance);
                    String text = InputForm.input.getString().trim();
                    Packet packet = Packet.buildTwoStringPacket(text, guild.remark);
                    MainCanvas.instance.pushScreen(true, packet);
                    return;
                }
                if (action == 5) {
                    MainMIDlet.display.setCurrent(MainCanvas.instance);
                    return;
                }
                // For any other action, the dialog is taken off the stack and its chosen label is
                // read. A null choice or "return" ends the handling.
                dialog.removeFromStack();
                String selected;
                if ((selected = dialog.prevSelectableIndex()) == null || selected.equals("\u8fd4\u56de")) { // "返回"
                    return;
                }
                if (selected.equals("\u4fee\u6539") || selected.equals("\u5199\u544a\u793a")) { // "修改","写告示"
                    // The form starts with the current author text and is owned by the dialog, so
                    // its confirm or cancel comes back here as action 4 or 5 under defaultType 0.
                    MainCanvas.instance.inputPanel = InputForm.show(dialog, guild.name + " - " + "\u4fee\u6539\u544a\u793a", "\u8bf7\u8f93\u5165\u65b0\u7684\u544a\u793a", guild.author, 40, 0); // "修改告示","请输入新的告示"
                    MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
                }
                break;
            }
            // Mirrors case 0 for the introduction, using remark as both the shown text and the
            // form's starting text.
            case 1: {
                ChoiceDialog dialog = (ChoiceDialog) child;
                if (action == 4) {
                    MainMIDlet.display.setCurrent(MainCanvas.instance);
                    String text = InputForm.input.getString().trim();
                    Packet packet = Packet.buildTwoStringPacket(guild.author, text);
                    MainCanvas.instance.pushScreen(true, packet);
                    break;
                }
                if (action == 5) {
                    MainMIDlet.display.setCurrent(MainCanvas.instance);
                    break;
                }
                dialog.removeFromStack();
                String selected;
                if ((selected = dialog.prevSelectableIndex()) == null || selected.equals("\u8fd4\u56de")) { // "返回"
                    break;
                }
                if (selected.equals("\u4fee\u6539") || selected.equals("\u5199\u7b80\u4ecb")) { // "修改","写简介"
                    MainCanvas.instance.inputPanel = InputForm.show(dialog, guild.name + " - " + "\u4fee\u6539\u7b80\u4ecb", "\u8bf7\u8f93\u5165\u65b0\u7684\u7b80\u4ecb", guild.remark, 40, 0); // "修改简介","请输入新的简介"
                    MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
                }
                return;
            }
        }
    }

    /**
     * Removes the given container from the stack.
     */
    public final void handle(Container child) {
        child.removeFromStack();
    }

    /**
     * Rebuilds the rows from the current record without replacing it.
     */
    public final void refresh() {
        infoList.clearItems();
        fillInfoRows();
    }

    /**
     * Opcode 134 replaces the record with the packet attachment and rebuilds the rows. A null
     * attachment leaves the list empty.
     */
    public final void onAction(Packet packet) {
        if (packet.opcode == 134) {
            GuildRecord updated = (GuildRecord) packet.attachment;
            guild = updated;
            infoList.clearItems();
            fillInfoRows();
        }
    }
}
