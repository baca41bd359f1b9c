/*
 * Shows one mail record as a full-screen view and lets the player open its attachments, claim them
 * or reply. The constructor builds attachment icons, and layout then places three slot buttons and
 * a scrolling content panel. Paint draws fixed-height rows for sender, expiry, attachments with
 * counts, gifts and fees, and then lets the container draw its items. Menu picks, confirmations
 * and guide notices all come back through handle, which switches on the source dialog's type. A
 * claim is sent as a packet whose reply reaches onAction, which empties the record's attachments
 * and amounts and may end the mail guide.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MailView extends Container implements ActionHandler, game.main.ActionListener {
    private GameRecord mail = null;

    /**
     * Holds one icon per requirement slot and is filled in the constructor; layout copies it into
     * the buttons, so it must be ready before layout runs, and a slot stays null when its
     * requirement or item is null.
     */
    private Image[] attachmentIcons = new Image[3];

    /**
     * Created in layout, and used by paint, handleKey and the focus check, so those all rely on
     * layout having run.
     */
    private TextScroller contentPanel = null;

    /**
     * 3 attachments
     */
    public Button[] attachmentSlots = new Button[3];

    private int sideGap = 2;
    private int rowGap = 2;

    /**
     * Row height.
     */
    private int rowHeight = DrawUtil.lineHeight + 2;

    private BitmapText senderLabel = new BitmapText("发件人", GameState.font);
    private BitmapText expiryLabel = new BitmapText("时效", GameState.font);
    private BitmapText attachmentLabel = new BitmapText("附件", GameState.font);
    private BitmapText giftLabel = new BitmapText("赠送", GameState.font);
    private BitmapText feeLabel = new BitmapText("收费", GameState.font);
    private BitmapText contentLabel = new BitmapText("邮件内容", GameState.font);
    private BitmapText xLabel = new BitmapText("x", GameState.font);

    /**
     * 邮件查看
     * @param m 邮件对象
     */
    public MailView(GameRecord m) {
        super(96);
        this.hoverText = new BitmapText("查看邮件", GameState.font);
        // Packs red, green and blue into 0xRRGGBB; paint clears the screen with the same colour.
        this.fillColor = ((32 & 0xFF) << 16) | ((74 & 0xFF) << 8) | (72 & 0xFF);
        setCaptionText("菜单", "返回");
        this.mail = m;
        // The constructor fills at most three icons, so a requirements array longer than the icon
        // array would throw here.
        if (this.mail.requirements != null) {
            for (int i = 0; i < this.mail.requirements.length; i++) {
                if (this.mail.requirements[i] != null) {
                    if (this.mail.requirements[i].item != null) {
                        this.attachmentIcons[i] = this.mail.requirements[i].item.buildIcon();
                    }
                }
            }
        }
        // Layout has to follow icon creation, because it reads attachmentIcons when it builds each
        // button.
        layout();
        // The view is its own listener, so its menu key, back key and slot presses come back to
        // handle.
        this.setListener(this);
    }

    public final void layout() {
        // The first slot starts past the border, two side gaps and two character widths. For
        // example, border 2, sideGap 2 and charWidth 6 give 2 + 4 + 12 = 18.
        int offset = this.borderThickness + (this.sideGap << 1) + (DrawUtil.charWidth << 1);
        int top = this.rowGap + Container.EXTRA_HEIGHT;
        int width = GameState.slotFrame.getWidth();
        int height = GameState.slotFrame.getHeight();
        // The row grows to at least the slot frame height, so a button fits inside a row.
        this.rowHeight = (this.rowHeight > height) ? this.rowHeight : height;
        // Each call makes new buttons and a new content panel and adds them, so calling layout
        // again would add a second set of items to the container.
        for (int i = 0; i < attachmentSlots.length; i++) {
            this.attachmentSlots[i] = new Button();
            this.attachmentSlots[i].setEnabled(true);
            Button button = this.attachmentSlots[i];
            Image[] imgArr = new Image[1];
            imgArr[0] = this.attachmentIcons[i];
            button.icons = imgArr;
            this.attachmentSlots[i].setWidth(width);
            this.attachmentSlots[i].setHeight(height);
            this.attachmentSlots[i].posX = offset;
            // Every slot sits on the third row, two row pitches of rowHeight + 2 below the first
            // row, which is the row where paint draws the attachment label.
            this.attachmentSlots[i].posY = top + ((this.rowHeight + 2) << 1);
            this.attachmentSlots[i].borderColor = ((255 & 0xFF) << 16) | ((255 & 0xFF) << 8) | (0 & 0xFF);
            this.addItem(this.attachmentSlots[i]);
            // The gap of 2.5 character widths leaves room for the "x" glyph and count box that
            // paint draws after each slot. With width 20 and charWidth 6, x goes 18, 53, 88.
            offset += this.attachmentSlots[i].getWidth() + ((DrawUtil.charWidth * 5) / 2);
        }
        this.rowHeight = (this.rowHeight > this.attachmentSlots[0].getHeight()) ? this.rowHeight :
        this.attachmentSlots[0].getHeight();
        this.contentPanel = new TextScroller();
        this.contentPanel.setEnabled(true);
        this.contentPanel.posX = 6;
        // The panel starts seven row pitches below the border plus 4, below the six painted rows
        // and the content heading.
        this.contentPanel.posY = this.altBorderThickness + (this.rowHeight + this.rowGap) * 7 + 4;
        this.contentPanel.setHeight(
                this.getHeight() - this.contentPanel.posY - GameState.softkeyImage.getHeight() - this.rowGap - 4);
        // The panel is centred, with the same 6-pixel margin on both sides.
        this.contentPanel.setWidth(this.getWidth() - (this.contentPanel.posX << 1));
        this.contentPanel.fillColor = ((212 & 0xFF) << 16) | ((182 & 0xFF) << 8) | (144 & 0xFF);
        this.contentPanel.foregroundColor = ((0 & 0xFF) << 16) | ((0 & 0xFF) << 8) | (0 & 0xFF);
        // The panel text is the record's iconName field, and it is set once here, so later changes
        // to that field are not shown.
        this.contentPanel.setText(this.mail.iconName);
        this.addItem(this.contentPanel);
    }

    /**
     * 绘制邮件查看界面
     * @param g 绘图上下文
     * @param dx X方向偏移
     * @param dy Y方向偏移
     */
    public final void paint(Graphics g, int dx, int dy) {
        // The fixed colour is painted first, and then the container's own paint, so the rows drawn
        // after both land on top.
        game.main.MainCanvas.fillBackground(g, ((32 & 0xFF) << 16) | ((74 & 0xFF) << 8) | (72 & 0xFF));
        // top moves down one row per section; the row pitch is rowHeight + 2 or rowHeight +
        // rowGap, which are equal while rowGap stays 2.
        int top = this.rowGap + Container.EXTRA_HEIGHT;
        this.paint(g);
        g.setColor(((42 & 0xFF) << 16) | ((146 & 0xFF) << 8) | (135 & 0xFF));
        int w = DrawUtil.charWidth * 3;
        g.fillRect(0, top, this.getWidth(), this.rowHeight);
        g.setColor(((255 & 0xFF) << 16) | ((255 & 0xFF) << 8) | (255 & 0xFF));
        // Anchor 17 is HCENTER|TOP in MIDP Graphics, so x is the centre of the label area.
        this.senderLabel.drawGlyphs(g, w / 2 + 2, top + ((this.rowHeight - this.senderLabel.getFontHeight()) >> 1), 17); // 0x11;

        g.setColor(((15 & 0xFF) << 16) | ((49 & 0xFF) << 8) | (35 & 0xFF));
        int ix = w + this.sideGap + 2;
        // The sender box runs from just past the label column to 2 pixels short of the right edge,
        // and the sender name is centred in it.
        w = this.getWidth() - ix - 2;
        g.fillRect(ix, top, w + 2, this.rowHeight);

        g.setColor(((236 & 0xFF) << 16) | ((99 & 0xFF) << 8) | (27 & 0xFF));
        g.drawString(this.mail.name, ix + w / 2, top + 1, 17);

        top += this.rowHeight + 2;
        g.setColor(((41 & 0xFF) << 16) | ((145 & 0xFF) << 8) | (134 & 0xFF));
        g.fillRect(0, top, this.getWidth(), this.rowHeight);
        g.setColor(((255 & 0xFF) << 16) | ((255 & 0xFF) << 8) | (255 & 0xFF));
        w = DrawUtil.charWidth << 1;
        this.expiryLabel.drawGlyphs(g, w / 2 + 2, top + ((this.rowHeight - this.senderLabel.getFontHeight()) >> 1), 17); // 0x11;
        g.setColor(((255 & 0xFF) << 16) | ((0 & 0xFF) << 8) | (0 & 0xFF));
        String str = "";
        // The value is read as hours left. Zero or less shows expired, under 24 shows hours, and
        // otherwise whole days by integer division, so 50 shows 2 days.
        if (this.mail.code <= 0) {
            str = "已过期";
        } else if (this.mail.code < 24) {
            str = str + this.mail.code + "小时";
        } else {
            str = str + this.mail.code / 24 + "天";
        }
        g.drawString(str, this.getWidth() / 2, top + 1, 17);

        top += this.rowHeight + 2;
        g.setColor(((42 & 0xFF) << 16) | ((146 & 0xFF) << 8) | (135 & 0xFF));
        w = DrawUtil.charWidth << 1;
        g.fillRect(0, top, this.getWidth(), this.rowHeight);
        g.setColor(((255 & 0xFF) << 16) | ((255 & 0xFF) << 8) | (255 & 0xFF));
        this.attachmentLabel.drawGlyphs(g, w / 2 + 2, top + ((this.rowHeight - this.senderLabel.getFontHeight()) >> 1), 17); // 0x11;

        // The three attachment blocks repeat the same steps with slightly different x offsets and
        // anchors: an "x" after the slot, a dark box, then the count.
        ix = this.attachmentSlots[0].posX + 2;
        w = ix + this.attachmentSlots[0].getWidth();
        g.setColor(((255 & 0xFF) << 16) | ((255 & 0xFF) << 8) | (255 & 0xFF));
        this.xLabel.drawGlyphs(g, w + 1, top + ((this.rowHeight - this.xLabel.getFontHeight()) >> 1), 17); // 0x11;

        w += this.xLabel.getWidth();
        g.setColor(((62 & 0xFF) << 16) | ((52 & 0xFF) << 8) | (43 & 0xFF));
        g.fillRect(w + 1, top + 2, (DrawUtil.charWidth * 3) / 2, this.rowHeight - 4);

        // Each count is drawn only when the requirements array reaches that index and the entry is
        // non-null, so an empty array leaves only the boxes.
        if ((this.mail.requirements != null) && (this.mail.requirements.length > 0) &&
                (this.mail.requirements[0] != null)) {
            DrawUtil.drawNumber(g, GameState.digitImage, this.mail.requirements[0].level, w + 1, top +
                    (this.rowHeight / 2), 6, false);
        }

        ix = this.attachmentSlots[1].posX + this.sideGap;
        w = ix + this.attachmentSlots[1].getWidth();
        g.setColor(((255 & 0xFF) << 16) | ((255 & 0xFF) << 8) | (255 & 0xFF));
        // Anchor 20 is LEFT|TOP, while the first slot's "x" uses HCENTER|TOP.
        this.xLabel.drawGlyphs(g, w + 1, top + ((this.rowHeight - this.xLabel.getFontHeight()) >> 1), 20); // 0x14;

        w += this.xLabel.getWidth();
        g.setColor(((62 & 0xFF) << 16) | ((52 & 0xFF) << 8) | (43 & 0xFF));
        g.fillRect(w + 1, top + 2, (DrawUtil.charWidth * 3) / 2, this.rowHeight - 4);

        if ((this.mail.requirements != null) && (this.mail.requirements.length > 1) &&
                (this.mail.requirements[1] != null)) {
            DrawUtil.drawNumber(g, GameState.digitImage, this.mail.requirements[1].level, w + 1, top +
                    (this.rowHeight / 2), 6, false);
        }

        ix = this.attachmentSlots[2].posX;
        w = ix + this.attachmentSlots[2].getWidth();
        g.setColor(((255 & 0xFF) << 16) | ((255 & 0xFF) << 8) | (255 & 0xFF));
        this.xLabel.drawGlyphs(g, w + 1, top + ((this.rowHeight - this.xLabel.getFontHeight()) >> 1), 20); // 0x14;

        w += this.xLabel.getWidth();
        g.setColor(((62 & 0xFF) << 16) | ((52 & 0xFF) << 8) | (43 & 0xFF));
        g.fillRect(w + 1, top + 2, (DrawUtil.charWidth * 3) / 2, this.rowHeight - 4);

        if ((this.mail.requirements != null) && (this.mail.requirements.length > 2) &&
                (this.mail.requirements[2] != null)) {
            DrawUtil.drawNumber(g, GameState.digitImage, this.mail.requirements[2].level, w + 1, top +
                    (this.rowHeight / 2), 6, false);
        }

        top += this.rowHeight + this.rowGap;
        g.setColor(((42 & 0xFF) << 16) | ((146 & 0xFF) << 8) | (135 & 0xFF));
        w = this.giftLabel.getWidth();
        g.fillRect(0, top, this.getWidth(), this.rowHeight);
        g.setColor(((255 & 0xFF) << 16) | ((255 & 0xFF) << 8) | (255 & 0xFF));
        this.giftLabel.drawGlyphs(g, w / 2 + 2, top + ((this.rowHeight - this.xLabel.getFontHeight()) >> 1), 17); // 0x11;

        // The space after the label is split into three equal columns for copper, silver and gold.
        // A width of 176 and a label of 24 give (176 - 4 - 24 - 2) / 3 = 48.
        int bw = (this.getWidth() - 4 - w - this.sideGap) / 3;
        ix = this.giftLabel.getWidth() + 2 + this.sideGap;
        // Anchor 6 is LEFT|VCENTER, which centres the coin icon on the middle of the row.
        g.drawImage(GameState.copperIcon, ix, top + (this.rowHeight / 2), 6);
        g.setColor(((62 & 0xFF) << 16) | ((52 & 0xFF) << 8) | (43 & 0xFF));
        // The number box takes what is left of the column after the icon and a side gap.
        w = bw - (GameState.copperIcon.getWidth() + this.sideGap);
        g.fillRect(ix + GameState.copperIcon.getWidth() + this.sideGap, top + 2, w, this.rowHeight - 4);

        // Copper shows rewardC, silver rewardB and gold rewardA, and zero amounts leave the box
        // empty.
        if (this.mail.rewardC > 0) {
            DrawUtil.drawNumber(g, GameState.digitImage, this.mail.rewardC, ix +
                    GameState.copperIcon.getWidth() + this.sideGap, top +
                    (this.rowHeight / 2), 6, false);
        }

        ix += bw;
        g.drawImage(GameState.silverIcon, ix, top + (this.rowHeight / 2), 6);
        w = bw - (GameState.silverIcon.getWidth() + this.sideGap);
        g.fillRect(ix + GameState.silverIcon.getWidth() + this.sideGap, top + 2, w, this.rowHeight - 4);

        if (this.mail.rewardB > 0) {
            DrawUtil.drawNumber(g, GameState.digitImage, this.mail.rewardB, ix +
                    GameState.silverIcon.getWidth() + this.sideGap, top +
                    (this.rowHeight / 2), 6, false);
        }

        ix += bw;
        g.drawImage(GameState.goldIcon, ix, top + (this.rowHeight / 2), 6);
        w = bw - (GameState.goldIcon.getWidth() + this.sideGap);
        g.fillRect(ix + GameState.goldIcon.getWidth() + this.sideGap, top + 2, w, this.rowHeight - 4);

        if (this.mail.rewardA > 0) {
            DrawUtil.drawNumber(g, GameState.digitImage, this.mail.rewardA, ix +
                    GameState.goldIcon.getWidth() + this.sideGap, top +
                    (this.rowHeight / 2), 6, false);
        }

        top += this.rowHeight + this.rowGap;
        // The fee row turns red when the record reports costs, so charges stand out from the gifts
        // above.
        if (this.mail.hasCosts()) {
            g.setColor(((255 & 0xFF) << 16) | ((0 & 0xFF) << 8) | (0 & 0xFF));
        } else {
            g.setColor(((41 & 0xFF) << 16) | ((145 & 0xFF) << 8) | (134 & 0xFF));
        }

        w = this.feeLabel.getWidth();
        g.fillRect(0, top, this.getWidth(), this.rowHeight);
        g.setColor(((255 & 0xFF) << 16) | ((255 & 0xFF) << 8) | (255 & 0xFF));
        this.feeLabel.drawGlyphs(g, w / 2 + 2, top + ((this.rowHeight - this.xLabel.getFontHeight()) >> 1), 17); // 0x11;

        // Same three-column split as the gift row, here pairing copper with itemCost, silver with
        // coinCost and gold with goldCost.
        bw = (this.getWidth() - 4 - w - this.sideGap) / 3;
        ix = 2 + this.feeLabel.getWidth() + this.sideGap;
        g.drawImage(GameState.copperIcon, ix, top + (this.rowHeight / 2), 6);
        g.setColor(((62 & 0xFF) << 16) | ((52 & 0xFF) << 8) | (43 & 0xFF));
        w = bw - (GameState.copperIcon.getWidth() + this.sideGap);
        g.fillRect(ix + GameState.copperIcon.getWidth() + this.sideGap, top + 2, w, this.rowHeight - 4);

        if (this.mail.itemCost > 0) {
            DrawUtil.drawNumber(g, GameState.digitImage, this.mail.itemCost, ix +
                    GameState.copperIcon.getWidth() + this.sideGap, top +
                    (this.rowHeight / 2), 6, false);
        }

        ix += bw;
        g.drawImage(GameState.silverIcon, ix, top + (this.rowHeight / 2), 6);
        w = bw - (GameState.silverIcon.getWidth() + this.sideGap);
        g.fillRect(ix + GameState.silverIcon.getWidth() + this.sideGap, top + 2, w, this.rowHeight - 4);

        if (this.mail.coinCost > 0) {
            DrawUtil.drawNumber(g, GameState.digitImage, this.mail.coinCost, ix +
                    GameState.silverIcon.getWidth() + this.sideGap, top +
                    (this.rowHeight / 2), 6, false);
        }

        ix += bw;
        g.drawImage(GameState.goldIcon, ix, top + (this.rowHeight / 2), 6);
        w = bw - (GameState.goldIcon.getWidth() + this.sideGap);
        g.fillRect(ix + GameState.goldIcon.getWidth() + this.sideGap, top + 2, w, this.rowHeight - 4);

        if (this.mail.goldCost > 0) {
            DrawUtil.drawNumber(g, GameState.digitImage, this.mail.goldCost, ix +
                    GameState.goldIcon.getWidth() + this.sideGap, top +
                    (this.rowHeight / 2), 6, false);
        }

        top += this.rowHeight + this.rowGap;
        g.setColor(((212 & 0xFF) << 16) | ((182 & 0xFF) << 8) | (144 & 0xFF));
        this.contentLabel.drawGlyphs(g, this.getWidth() / 2, top + 1, 17); // 0x11;

        // The frame around the content panel takes the focus colour while the panel has the key
        // chain, and the normal border colour otherwise.
        if (this.contentPanel.isKeyChainEnabled()) {
            DrawUtil.drawBorder(g, this.contentPanel.posX - 4, this.contentPanel.posY - 4, this.contentPanel.getWidth() + 8, this.contentPanel.getHeight() + 8, DrawUtil.focusColor);
        } else {
            DrawUtil.drawBorder(g, this.contentPanel.posX - 4, this.contentPanel.posY - 4, this.contentPanel.getWidth() + 8, this.contentPanel.getHeight() + 8, DrawUtil.borderColor);
        }

        // Items are painted last, so slot buttons and content text sit over the row backgrounds.
        this.paintItems(g, dx, dy);
        // Captions are drawn after the items, so the soft-key labels stay on top.
        this.renderCaptions(g);
    }

    /**
     * Key handling has two stages: the content panel takes vertical keys while it can still
     * scroll, and the remaining keys are remapped and passed to the container.
     */
    public final void handleKey(int keyCode) {
        if (this.getFocusTarget() == this.contentPanel) {
            switch (keyCode) {
                case 50:
                case 1002:

                    // At the top or bottom edge the key is not used up here and falls through to
                    // the container, which can then move focus off the panel.
                    if (!this.contentPanel.isAtTop()) {
                        this.contentPanel.scrollUp();

                        return;
                    }

                    break;

                case 56:
                case 1003:

                    if (!this.contentPanel.isAtBottom()) {
                        this.contentPanel.scrollDown();

                        return;
                    }

                    break;
            }
        }

        // These codes are turned into the codes the content panel scrolls on before the container
        // gets them.
        switch (keyCode) {
            case 52:
            case 1000:

                keyCode = 1002;

                break;

            case 54:
            case 1001:

                keyCode = 1003;

                break;
        }

        super.handleKey(keyCode);
    }

    /**
     * Builds the action menu from the record's current state, so options for claimed attachments
     * disappear once onAction clears them.
     */
    private void refresh() {
        Vector opts = new Vector();

        // One view option is added per array entry, null entries included; findNextSelectable
        // later ignores picks on a null entry.
        if (this.mail.requirements != null) {
            for (int i = 0; i < this.mail.requirements.length; i++) {
                opts.addElement("查看附件" + (i + 1));
            }
        }

        // The claim option appears only when the record reports effects or costs.
        if (this.mail.hasEffects() || this.mail.hasCosts()) {
            opts.addElement("接收附件");
        }

        // Reply is left out for records whose isGold check is true.
        if (!this.mail.isGold()) {
            opts.addElement("回复");
        }

        opts.addElement("返回");

        // The fourth dialog argument is true only while the mail guide is not showing.
        boolean byeOnEscape = (!GameState.session.player.mailHintShown);

        ChoiceDialog newOptions;
        (newOptions = new ChoiceDialog(105, opts, null, byeOnEscape)).setListener(this); // 0x69
        newOptions.closeAndUnstack();

        // During the guide the menu is locked with index 1 preselected, and handle accepts only
        // the claim option in this state.
        if (GameState.session.player.mailHintShown) {
            newOptions.lock();
            newOptions.list.setSelectedIndex(1);
        }
    }

    /**
     * Handles the results of dialogs opened by this view, grouped by the dialog's defaultType, and
     * this view's own slot, menu and back events under default.
     */
    public final void handle(Container t, UiComponent vc, int msgType) {
        ChoiceDialog dialog;
        ConfirmDialog notice;
        game.main.Packet packet;
        String s;
        switch (t.defaultType) {
            // Type 195 is the claim summary opened below, and only its "确定" choice sends the
            // claim.
            case 195:

                (dialog = (ChoiceDialog) t).removeFromStack();
                s = dialog.prevSelectableIndex();

                if ((s != null) && (!s.equals("返回"))) {
                    if (s.equals("确定")) {
                        // Marks the record with flag value 4, sends it as a status packet and
                        // registers this view, so the reply comes to onAction.
                        this.mail.markPurchased((byte) 4); // 0x4
                        packet = game.main.Packet.createStatusFlag(this.mail);
                        GameState.registerCallback(packet, this);
                        game.main.MainCanvas.instance.pushScreen(true, packet);
                    }
                }

                break;

            case 105:

                // The dialog is read before it is removed. While the guide is on, any pick other
                // than claiming leaves the menu open.
                s = (dialog = (ChoiceDialog) t).prevSelectableIndex();

                if ((s != null) && ((!GameState.session.player.mailHintShown) || (s.equals("接收附件")))) {
                    dialog.removeFromStack();

                    if (s != null) {
                        if (!s.equals("返回")) {
                            if (s.equals("查看附件1")) {
                                this.findNextSelectable(0);
                            } else if (s.equals("查看附件2")) {
                                this.findNextSelectable(1);
                            } else if (s.equals("查看附件3")) {
                                this.findNextSelectable(2);
                            } else if (s.equals("接收附件")) {
                                // During the guide the claim goes out at once, with no balance
                                // checks and no summary.
                                if (GameState.session.player.mailHintShown) {
                                    this.mail.markPurchased((byte) 4); // 0x4
                                    packet = game.main.Packet.createStatusFlag(this.mail);
                                    GameState.registerCallback(packet, this);
                                    game.main.MainCanvas.instance.pushScreen(true, packet);
                                } else if (GameState.session.player.getCoinGold() < this.mail.goldCost) {
                                    game.main.MainCanvas.instance.showMessage("你的元宝不够！");
                                } else if (GameState.session.player.getCoinSilver() < this.mail.coinCost) {
                                    game.main.MainCanvas.instance.showMessage("你的银两不够！");
                                } else if (GameState.session.player.getCoinCopper() >= this.mail.itemCost) {
                                    // summary of what is received and what is charged
                                    RichText desc = new RichText();
                                    if (this.mail.hasEffects()) {
                                        desc.appendMarkup("接收附件:");
                                    }
                                    if (this.mail.requirements != null) {
                                        // Null entries are skipped here, as in the constructor and
                                        // findNextSelectable, and every other slot is expected to
                                        // hold an item at this point.
                                        for (int i = 0; i < this.mail.requirements.length; i++) {
                                            if (this.mail.requirements[i] == null) {
                                                continue;
                                            }
                                            // Each listed item goes on its own line, before the
                                            // gift amounts.
                                            desc.appendMarkup("\n");
                                            desc.appendMarkup(this.mail.requirements[i].item.name);
                                        }
                                    }
                                    if (this.mail.rewardA > 0) {
                                        desc.appendMarkup("\n");
                                        desc.appendImage(GameState.goldIcon);
                                        desc.appendMarkup("" + this.mail.rewardA);
                                    }
                                    if (this.mail.rewardB > 0) {
                                        desc.appendMarkup("\n");
                                        desc.appendImage(GameState.silverIcon);
                                        desc.appendMarkup("" + this.mail.rewardB);
                                    }
                                    if (this.mail.rewardC > 0) {
                                        desc.appendMarkup("\n");
                                        desc.appendImage(GameState.copperIcon);
                                        desc.appendMarkup("" + this.mail.rewardC);
                                    }
                                    // The charge heading is drawn in red, and charge lines are
                                    // listed in the order gold, silver, copper, opposite to the
                                    // painted fee row.
                                    if (this.mail.hasCosts()) {
                                        desc.appendMarkup("\n");
                                        desc.appendText("收费:", ((255 & 0xFF) << 16) | ((0 & 0xFF) << 8) | (0 & 0xFF));
                                    }
                                    if (this.mail.goldCost > 0) {
                                        desc.appendMarkup("\n");
                                        desc.appendImage(GameState.goldIcon);
                                        desc.appendMarkup("" + this.mail.goldCost);
                                    }
                                    if (this.mail.coinCost > 0) {
                                        desc.appendMarkup("\n");
                                        desc.appendImage(GameState.silverIcon);
                                        desc.appendMarkup("" + this.mail.coinCost);
                                    }
                                    if (this.mail.itemCost > 0) {
                                        desc.appendMarkup("\n");
                                        desc.appendImage(GameState.copperIcon);
                                        desc.appendMarkup("" + this.mail.itemCost);
                                    }
                                    String[] cb = {"返回", "确定"};
                                    (dialog = new ChoiceDialog(195, desc, cb, null, true)).setListener(this);
                                    dialog.closeAndUnstack();
                                } else {
                                    game.main.MainCanvas.instance.showMessage("你的铜板不够！");
                                }
                            } else if (s.equals("回复")) {
                                // Reply passes the whole record to GameState.sendMail.
                                GameState.sendMail(this.mail);
                            }
                        }
                    }
                }

                break;

            // Type 218 is the second guide notice. Closing it stops the caption blink and opens
            // the menu, which is locked because the guide is still on.
            case 218:

                ((ConfirmDialog) t).removeFromStack();
                this.captionBlink = false;
                this.refresh();

                break;

            // Type 217 leads to notice 218, which is placed near the bottom of the screen, and it
            // makes the caption blink to point at the menu key.
            case 217:

                ((ConfirmDialog) t).removeFromStack();
                notice = new ConfirmDialog(218, "按菜单键收取你的附件吧。", (game.main.MainCanvas.screenWidth - ConfirmDialog.dialogWidth) / 4, game.main.MainCanvas.screenHeight - UiComponent.defaultHeight - 5 - (ConfirmDialog.dialogHeight << 1), UiComponent.defaultWidth, game.main.MainCanvas.screenHeight - UiComponent.defaultHeight - 5);
                notice.setListener(this);
                notice.closeAndUnstack();
                this.captionBlink = true;

                break;

            default:

                // Message 0 is a press on an item, 8 opens the menu and 9 closes the view. A press
                // on the content panel matches no slot and does nothing.
                switch (msgType) {
                    case 0:
                        for (int i = 0; i < this.attachmentSlots.length; i++) {
                            if (vc == this.attachmentSlots[i]) {
                                this.findNextSelectable(i);

                                // This break only ends the slot loop; the outer break ends the
                                // case.
                                break;
                            }
                        }

                        break;

                    case 8:

                        this.refresh();

                        this.captionBlink = false;

                        break;

                    case 9:

                        this.dismiss();

                        break;
                }
        }
    }

    /**
     * Back handler: while the guide is on this view will not close itself and shows a message, but
     * any other container passed in is still removed.
     */
    public final void handle(Container c) {
        if ((c == this) && (GameState.session.player.mailHintShown)) {
            String c_as_string = "请接受完引导，再退出。";
            game.main.MainCanvas.instance.showMessage(c_as_string);
        } else {
            c.removeFromStack();
        }
    }

    /**
     * 查看选择的邮件附件
     * @param i 附件序号
     */
    private void findNextSelectable(int i) {
        // Only the upper bound of i is checked; callers pass 0 to 2. A null entry opens nothing,
        // but a non-null entry whose item is null would throw.
        if ((this.mail != null) && (this.mail.requirements != null) &&
                (i <= this.mail.requirements.length - 1)) {
            if (this.mail.requirements[i] == null) {
                return;
            }

            ChoiceDialog dialog;
            (dialog = new ChoiceDialog(-1, this.mail.requirements[i].item.getDetailPanel(), new String[]{"返回"}, null, true)).setListener(game.main.MainCanvas.instance);
            dialog.closeAndUnstack();
        }
    }

    public final void onAction(game.main.Packet p) {
        // Only opcode 93 is acted on, and the record is cleared only when the reply carries an
        // attachment.
        if (p.opcode == 93) {
            if (p.attachment != null) {
                // Nulling the requirements and zeroing every amount makes paint show empty boxes,
                // and the next menu drops the view and claim options.
                this.mail.requirements = null;
                this.mail.rewardA = 0;
                this.mail.rewardB = 0;
                this.mail.rewardC = 0;
                this.mail.goldCost = 0;
                this.mail.coinCost = 0;
                this.mail.itemCost = 0;

                for (int i = 0; i < this.attachmentSlots.length; i++) {
                    // Removing the button icons clears the slots on screen; the icon array itself
                    // is left unchanged.
                    this.attachmentSlots[i].icons = null;
                }

                // The attachment is cleared so the same packet cannot clear the record a second
                // time.
                p.attachment = null;
            }

            // The guide ends after the first answered claim, which frees the menu and back
            // handling that were locked for it.
            if (GameState.session.player.mailHintShown) {
                GameState.session.player.mailHintShown = false;
                this.subCaptionBlink = true;
                game.main.MainCanvas.instance.showMessage("查看邮件引导已完成！");
            }
        }
    }
}
