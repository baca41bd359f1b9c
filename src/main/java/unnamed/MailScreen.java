/*
 * Shows one page of mail as a scrollable list inside a bordered container and drives each mail
 * action through choice dialogs and server packets. Confirming on the screen opens an action menu
 * built by refresh. The menu's choice and any follow-up confirmation come back through handle,
 * told apart by the dialog's defaultType: 104 for the menu, 222 for delete read, 223 for delete
 * and 193 for the hint. Server actions register this screen as the packet's listener and push the
 * packet. onAction then loads a page, replaces a mail with its details or removes a deleted one.
 * In mode 0 with the player's mailHintShown flag set, a guided flow locks the menu to viewing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.Packet;

public final class MailScreen extends Container implements ActionHandler, ActionListener {
    /**
     * Holds the GameRecord entries of the current page only.
     */
    private ScrollableItemList mailList;
    /**
     * 0 shows the system mail caption and 1 the player mail caption; getMailType turns it into the
     * list type requested.
     */
    private byte mode;
    /**
     * Total number of mails as last reported; compared with pageOffset + pageCount to decide
     * whether a next page exists.
     */
    public short total;
    /**
     * Position of the first mail of the shown page within the whole list.
     */
    public short pageOffset;
    /**
     * Number of mails on the shown page; lowered by one when a mail is deleted.
     */
    public byte pageCount;

    public MailScreen(byte mode) {
        super(94);
        this.mailList = new ScrollableItemList();
        this.total = 0;
        this.pageOffset = 0;
        this.pageCount = 0;
        this.mode = mode;
        this.label = "邮箱";
        this.hoverText = new BitmapText(this.label, GameState.font);
        this.fillColor = 2116168;
        this.setCaptionText("菜单", "返回");
        // Modes 0 and 1 replace the generic caption; other modes keep the plain label.
        switch (mode) {
            case 0: {
                this.hoverText = new BitmapText("系统邮件", GameState.font);
                break;
            }
            case 1: {
                this.hoverText = new BitmapText("玩家邮件", GameState.font);
                break;
            }
        }
        this.textColor = 995619;
        this.focusColor = 995619;
        this.textShadowColor = 15913009;
        this.focusShadowColor = 2790022;
        // The screen listens to its own events, so key actions on it reach handle with container
        // == this.
        this.setListener((ActionHandler)this);
    }

    /**
     * The list is inset by borderThickness on every side. Its height also leaves one font line
     * free at the bottom, which keeps the captions drawn by renderCaptions from overlapping it.
     */
    public final void layout() {
        this.mailList.posX = this.borderThickness;
        this.mailList.posY = this.borderThickness;
        this.mailList.setWidth(this.getWidth() - (this.mailList.posX << 1));
        // For example, a 200-pixel-high screen with borderThickness 4 and a 12-pixel font gives a
        // list 200 - 8 - 12 = 180 pixels high.
        this.mailList.setHeight(this.getHeight() - (this.mailList.posY << 1) - GameState.font.getHeight());
        this.addItem(this.mailList);
    }

    /**
     * Captions are drawn last so they sit over the items.
     */
    public final void paint(final Graphics graphics, final int n, final int n2) {
        this.paintBackground(graphics);
        this.paintBorder(graphics);
        this.paintItems(graphics, n, n2);
        this.renderCaptions(graphics);
    }

    /**
     * Builds the action menu for the selected mail; nothing happens when no mail is selected.
     */
    private void refresh() {
        final GameRecord gameRecord;
        if ((gameRecord = (GameRecord)this.mailList.getSelectedItem()) == null) {
            return;
        }
        final Vector vector;
        (vector = new Vector()).addElement("查看");
        // Reply is offered only for mails that are not gold.
        if (!gameRecord.isGold()) {
            vector.addElement("回复");
        }
        vector.addElement("删除");
        vector.addElement("删除已读");
        // Paging entries appear only when there is somewhere to go. With total 45, offset 20 and
        // count 20, both previous (20 > 0) and next (40 < 45) are shown.
        if (this.pageOffset > 0) {
            vector.addElement("上一页");
        }
        if (this.pageOffset + this.pageCount < this.total) {
            vector.addElement("下一页");
        }
        vector.addElement("返回");
        final String[] array = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = (String)vector.elementAt(i);
        }
        // In the guided flow the dialog gets false instead of true, and after it is shown its
        // first entry (view) is selected and the list locked.
        boolean b = true;
        if (this.mode == 0 && GameState.session.player.mailHintShown) {
            b = false;
        }
        final ChoiceDialog choiceDialog;
        (choiceDialog = new ChoiceDialog(104, array, b)).setListener((ActionHandler)this);
        choiceDialog.closeAndUnstack();
        if (this.mode == 0 && GameState.session.player.mailHintShown) {
            choiceDialog.list.setSelectedIndex(0);
            choiceDialog.lock();
        }
    }

    /**
     * Events from the screen itself open the menu or dismiss it; all others come from dialogs this
     * screen opened and are dispatched by their defaultType.
     */
    public final void handle(final Container container, final UiComponent uiComponent, final int n) {
        if (container == null) {
            return;
        }
        if (container == this) {
            switch (n) {
                case 0:
                case 8: {
                    final HorizontalMenu horizontalMenu;
                    // Events 0 and 8 first go to the enclosing HorizontalMenu; if its
                    // prevSelectableIndex returns true, the event is consumed there and no menu
                    // opens.
                    if ((horizontalMenu = (HorizontalMenu)this.container) != null && horizontalMenu.prevSelectableIndex()) {
                        return;
                    }
                    this.refresh();
                    return;
                }
                case 9: {
                    this.dismiss();
                }
                default: {
                    return;
                }
            }
        }
        else {
            switch (container.defaultType) {
                case 104: {
                    final ChoiceDialog choiceDialog = (ChoiceDialog)container;
                    String s;
                    // A null choice is ignored. In the guided flow every choice except view is
                    // ignored too, which leaves the menu open.
                    if ((s = choiceDialog.prevSelectableIndex()) == null || (this.mode == 0 && GameState.session.player.mailHintShown && !s.equals("查看"))) {
                        return;
                    }
                    // The menu is closed before acting on any choice, including back.
                    choiceDialog.removeFromStack();
                    if (s.equals("返回")) {
                        return;
                    }
                    if (s.equals("查看")) {
                        final GameRecord gameRecord;
                        // A mail already expanded with its details opens directly in MailView;
                        // otherwise its details are requested from the server first.
                        if ((gameRecord = (GameRecord)this.mailList.getSelectedItem()).expanded) {
                            final MailView mailView;
                            (mailView = new MailView(gameRecord)).closeAndUnstack();
                            // In the guided flow, when the mail has a first requirement entry, a
                            // hint points at the first attachment slot. It is anchored at the
                            // slot's horizontal centre and bottom edge, with the MailView as its
                            // listener.
                            if (this.mode == 0 && GameState.session.player.mailHintShown && gameRecord.requirements != null && gameRecord.requirements[0] != null) {
                                final UiComponent uiComponent2 = mailView.attachmentSlots[0];
                                final String text2 = "这个是对方寄过来的附件，按确定键吧。";
                                final int n2 = uiComponent2.posX + uiComponent2.getWidth() / 2;
                                final int n3 = uiComponent2.posY + uiComponent2.getHeight();
                                final ConfirmDialog confirmDialog;
                                (confirmDialog = new ConfirmDialog(217, text2, (MainCanvas.screenWidth - ConfirmDialog.dialogWidth) / 2, MainCanvas.screenHeight / 2, n2, n3)).setListener(mailView);
                                confirmDialog.closeAndUnstack();
                            }
                            return;
                        }
                        final Packet ofInt;
                        // Registers this screen for the detail request by mail id and pushes it;
                        // in onAction, case 91 stores returned details at the selected index.
                        GameState.registerCallback(ofInt = Packet.encodeIntBlob2(gameRecord.id), this);
                        MainCanvas.instance.pushScreen(true, ofInt);
                        return;
                    }
                    else {
                        if (s.equals("删除")) {
                            final GameRecord gameRecord2 = (GameRecord)this.mailList.getSelectedItem();
                            final RichText text3;
                            (text3 = new RichText()).appendMarkup((gameRecord2.getState() == 5 || gameRecord2.getState() == 1 || gameRecord2.getState() == 2 || gameRecord2.getState() == 3 || gameRecord2.hasEffects()) ? "#ff0000该邮件带有附件！# \n确定要删除吗？" : (gameRecord2.isBasic() ? "#ff0000该邮件是未读邮件！# \n确定要删除吗？" : "确定要删除该邮件吗？"));
                            final String[] array2 = {"返回", "确定"};
                            final ChoiceDialog choiceDialog2;
                            (choiceDialog2 = new ChoiceDialog(223, text3, array2, true)).setListener((ActionHandler)this);
                            choiceDialog2.closeAndUnstack();
                            return;
                        }
                        if (s.equals("上一页")) {
                            short n4;
                            // Previous page steps back 20 and clamps at 0: an offset of 10 gives
                            // -10, so the request starts at 0.
                            if ((n4 = (short)(this.pageOffset - 20)) < 0) {
                                n4 = 0;
                            }
                            final Packet buildMailListRequest;
                            // The request carries the mail type, the start offset and a page size
                            // of 20.
                            GameState.registerCallback(buildMailListRequest = Packet.encodeByteShortByte(this.getMailType(), n4, (byte)20), this);
                            MainCanvas.instance.pushScreen(true, buildMailListRequest);
                            return;
                        }
                        if (s.equals("下一页")) {
                            // Next page starts right after the shown mails, so offset 20 with 20
                            // shown requests from 40.
                            final short n5 = (short)(this.pageOffset + this.pageCount);
                            final Packet buildMailListRequest2;
                            GameState.registerCallback(buildMailListRequest2 = Packet.encodeByteShortByte(this.getMailType(), n5, (byte)20), this);
                            MainCanvas.instance.pushScreen(true, buildMailListRequest2);
                            return;
                        }
                        if (s.equals("回复")) {
                            final GameRecord gameRecord3;
                            // Reply hands the selected mail to GameState.sendMail.
                            GameState.sendMail(gameRecord3 = (GameRecord)this.mailList.getSelectedItem());
                            return;
                        }
                        if (s.equals("删除已读")) {
                            final String text4 = "确定要删除所有已读且无附件的邮件吗？";
                            final String[] array3 = {"返回", "确定"};
                            final ChoiceDialog choiceDialog3;
                            (choiceDialog3 = new ChoiceDialog(222, text4, array3, true)).setListener((ActionHandler)this);
                            choiceDialog3.closeAndUnstack();
                            return;
                        }
                        break;
                    }
                }
                case 193: {
                    // Closing the hint dialog opens the action menu, continuing the guided flow.
                    container.removeFromStack();
                    this.refresh();
                    return;
                }
                case 222: {
                    final ChoiceDialog choiceDialog4 = (ChoiceDialog)container;
                    // The dialog is closed first; the chosen label is still read from it
                    // afterwards.
                    choiceDialog4.removeFromStack();
                    final String prevSelectableIndex;
                    if ((prevSelectableIndex = choiceDialog4.prevSelectableIndex()).equals("确定")) {
                        final Vector vector = new Vector();
                        for (int j = 0; j < this.mailList.size(); ++j) {
                            final GameRecord gameRecord4;
                            // Only mails in the current list with state 4 are collected, so mails
                            // on other pages are not included.
                            if ((gameRecord4 = (GameRecord)this.mailList.getItem(j)).getState() == 4) {
                                vector.addElement(gameRecord4);
                            }
                        }
                        if (vector.isEmpty()) {
                            MainCanvas.instance.showMessage("当前没有已读过且无附件的邮件");
                            return;
                        }
                        // One packet is built per collected mail, each with this screen
                        // registered, and all are pushed together.
                        final Packet[] array4 = new Packet[vector.size()];
                        for (int k = 0; k < array4.length; ++k) {
                            array4[k] = Packet.ofRawData(((GameRecord)vector.elementAt(k)).id);
                            GameState.registerCallback(array4[k], this);
                        }
                        MainCanvas.instance.pushScreens(true, array4);
                        return;
                    }
                    break;
                }
                case 223: {
                    final ChoiceDialog choiceDialog5 = (ChoiceDialog)container;
                    choiceDialog5.removeFromStack();
                    final String prevSelectableIndex2;
                    if ((prevSelectableIndex2 = choiceDialog5.prevSelectableIndex()).equals("确定")) {
                        final GameRecord gameRecord5;
                        final Packet ofRawData;
                        // Deletes the selected mail by id, using the same packet builder as the
                        // bulk delete.
                        GameState.registerCallback(ofRawData = Packet.ofRawData((gameRecord5 = (GameRecord)this.mailList.getSelectedItem()).id), this);
                        MainCanvas.instance.pushScreen(true, ofRawData);
                        return;
                    }
                    break;
                }
                default: {
                    // Any other dialog is simply closed.
                    container.removeFromStack();
                    break;
                }
            }
        }
    }

    /**
     * Maps mode to the mail type sent in list requests: 0 to 1, 1 to 2, anything else to 0.
     */
    private byte getMailType() {
        switch (this.mode) {
            case 0: {
                return 1;
            }
            case 1: {
                return 2;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * On the screen itself this closes the enclosing container. On dialogs it closes them, except
     * the locked guided-flow menu, which stays open.
     */
    public final void handle(final Container container) {
        if (container == this) {
            container.container.removeFromStack();
            return;
        }
        if (container.defaultType == 104 && this.mode == 0 && GameState.session.player.mailHintShown) {
            return;
        }
        container.removeFromStack();
    }

    public final void addMail(final GameRecord gameRecord) {
        // Null records are skipped.
        if (gameRecord == null) {
            return;
        }
        this.mailList.addItem(gameRecord);
    }

    /**
     * Applies server replies by opcode; other opcodes are ignored.
     */
    public final void onAction(final Packet packet) {
        switch (packet.opcode) {
            case 90: {
                final Packet packet2 = packet;
                // A page reply carries a MailScreen holding the counters and records to copy.
                final MailScreen mailScreen2 = (MailScreen)packet2.attachment;
                this.total = mailScreen2.total;
                this.pageOffset = mailScreen2.pageOffset;
                this.pageCount = mailScreen2.pageCount;
                // Clearing items and resetting the selection before copying leaves no entry or
                // stale index from the old page.
                this.mailList.clearItems();
                this.mailList.resetSelection();
                for (int i = 0; i < mailScreen2.mailList.size(); ++i) {
                    this.mailList.addItem(mailScreen2.mailList.getItem(i));
                }
                // In the guided flow with mails present, the first mail is selected and hint 193
                // is shown beside the list. It sits 35 pixels in from the list's left edge and
                // DrawUtil.itemGap below its top.
                if (GameState.session.player.mailHintShown && this.mode == 0 && this.mailList.size() > 0) {
                    this.propagateKey();
                    this.mailList.setSelectedIndex(0);
                    final String text = "按确定键打开查看刚刚收到的这个邮件吧！";
                    final int posX = this.posX;
                    final ScrollableItemList mailList = this.mailList;
                    final int n = posX + mailList.posX + 35;
                    final int n2 = this.posY + mailList.posY + DrawUtil.itemGap;
                    final ConfirmDialog confirmDialog;
                    (confirmDialog = new ConfirmDialog(193, text, n, n2)).setListener((ActionHandler)this);
                    confirmDialog.closeAndUnstack();
                    // dismissed is set to false after the dialog is shown.
                    confirmDialog.dismissed = false;
                    return;
                }
                break;
            }
            case 91: {
                if (packet.attachment != null) {
                    // A mail detail reply replaces the summary entry at the selected index.
                    final GameRecord list = (GameRecord)packet.attachment;
                    if (list == null) {
                        return;
                    }
                    final int selectedIndex = this.mailList.getSelectedIndex();
                    this.mailList.getItems().setItem(list, selectedIndex);
                    return;
                }
                break;
            }
            case 94: {
                // A delete reply carries the deleted mail's id.
                final int intValue = (int)packet.attachment;
                for (int j = 0; j < this.mailList.size(); ++j) {
                    final GameRecord list2;
                    // Only the first matching entry is removed, and both counters drop by one so
                    // the paging test in refresh stays consistent.
                    if ((list2 = (GameRecord)this.mailList.getItem(j)).id == intValue) {
                        this.mailList.removeItem(list2);
                        --this.pageCount;
                        --this.total;
                        return;
                    }
                }
                break;
            }
        }
    }
}
