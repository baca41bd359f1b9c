/*
 * Shows the guild store and lets the player donate one of three currencies or, through a bag
 * screen, materials. The list starts empty: onAction fills it when an opcode 134 reply brings a
 * GuildRecord, and merges later opcode 131 replies into that record. Every dialog and input form
 * it opens uses this screen as listener, so each result comes back through handle(Container,
 * UiComponent, int), told apart by action code or by the source's defaultType. The chosen currency
 * is kept in donateType between opening the amount form and the final confirm. A confirmed
 * donation is sent as a five-int packet whose reply is routed to onAction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

/**
 * 帮派仓库面板。
 *
 * 显示仓库中的元宝、银两、铜板及其余条目的数量。
 * 菜单中可选择捐赠材料或货币，捐赠货币时弹出输入框填写数量并确认。
 * 捐赠数量不能超过玩家当前拥有的同类型货币。
 */
public final class GuildDonateScreen
                   extends Container
                   implements ActionHandler, ActionListener
{
    /// 资金展示列表
    private ScrollableItemList list = new ScrollableItemList();

    /// 帮派仓库数据
    private GuildRecord guildData = null;

    /// 当前捐赠类型：1元宝，2银两，3铜板
    private int donateType = 0;


    public GuildDonateScreen()
    {
        // 164 is the type that the dispatcher in handle matches for menu and back actions coming
        // from this panel.
        super(164);

        hoverText = new BitmapText("帮派仓库", GameState.font);

        posX = 0;
        posY = 0;
        setWidth(MainCanvas.screenWidth);
        setHeight(MainCanvas.screenHeight);
        fillColor = 0x204A48;
        setCaptionText("菜单", "返回");

        // layout adds the list to the container, so it must run before anything draws the list.
        layout();
        // guildData is still null here, so this call returns at once and the list stays empty
        // until a 134 reply arrives.
        refresh();
        setListener(this);
    }


    public final void layout()
    {
        // The left margin is doubled in setWidth below, so the list is centred: on a 240-pixel
        // screen, posX 4 gives a width of 232.
        list.posX = posX + 4;
        list.posY = EXTRA_HEIGHT
                + GameState.font.getHeight()
                + 10;
        list.setWidth(getWidth() - (list.posX << 1));
        // The height leaves one font height plus 4 pixels free below the list.
        list.setHeight(getHeight()
                - list.posY
                - GameState.font.getHeight() - 4);
        addItem(list);
    }


    /**
     * 更新帮派仓库的资金展示列表。
     */
    private void refresh()
    {
        // Returns with the list unchanged when no record has arrived, so a 131 merge before any
        // 134 redraws nothing.
        if (guildData == null)
            return;

        list.clearItems();
        ItemRow row;

        // Each row gets its own two-element array, so no row shares its array with another.
        String[] texts = new String[2];

        // 元宝
        texts[0] = "元宝";
        // The three fixed rows show the record's attack, defense and speed values, in that order,
        // under the three currency labels.
        texts[1] = "" + guildData.attack;
        row = new ItemRow(texts);
        row.setAlignments(new byte[] {1, 2});
        list.addItem(row);

        // 银两
        texts = new String[2];
        texts[0] = "银两";
        texts[1] = "" + guildData.defense;
        row = new ItemRow(texts);
        row.setAlignments(new byte[] {1, 2});
        list.addItem(row);

        // 铜板
        texts = new String[2];
        texts[0] = "铜板";
        texts[1] = "" + guildData.speed;
        row = new ItemRow(texts);
        row.setAlignments(new byte[] {1, 2});
        list.addItem(row);

        // 其余条目
        for (int i = 0; i < guildData.entryCount; i++)
        {
            // entryCount sets how many label and weight pairs follow the three fixed rows; zero
            // adds nothing.
            texts = new String[2];
            texts[0] = guildData.labels[i];
            texts[1] = "" + guildData.weights[i];
            row = new ItemRow(texts);
            row.setAlignments(new byte[] {1, 2});
            list.addItem(row);
        }
    }


    public final void paint(Graphics g, int oriX, int oriY)
    {
        // The fill and the one-argument paint run first, and the border is drawn before the items,
        // so the list draws over the frame.
        paintFill(g);
        paint(g);

        // The border sits 4 pixels left of the list and 6 above it, and is 8 pixels larger each
        // way than the list.
        DrawUtil.drawBorder(g,
            oriX + list.posX - 4,
            oriY + list.posY - 6,
            list.getWidth() + 8,
            list.getHeight() + 8,
            DrawUtil.borderColor);

        paintItems(g, oriX, oriY);
        renderCaptions(g);
    }


    public final void handle(Container src)
    {
        // Any container that ends through this callback is just taken off the stack.
        src.removeFromStack();
    }


    /**
     * 启动捐赠流程。
     * 根据捐赠类型读取玩家拥有的货币，然后弹出输入框。
     *
     * @param coinType 1元宝，2银两，3铜板
     */
    private void findNextSelectable(int coinType)
    {
        // donateType is stored before the switch, because the confirm steps in handle read it
        // again.
        this.donateType = coinType;
        String hint = "\u8F93\u5165\u6350\u732E\u6570\u91CF";
        String coinName;
        int owned;

        switch (coinType)
        {
            case 1:
                coinName = "\u6350\u732E\u5143\u5B9D";
                owned = GameState.session.player.getCoinGold();
                break;

            case 2:
                coinName = "\u6350\u732E\u94F6\u4E24";
                owned = GameState.session.player.getCoinSilver();
                break;

            case 3:
                coinName = "\u6350\u732E\u94DC\u677F";
                owned = GameState.session.player.getCoinCopper();
                break;

            default:
                return;
        }

        // The hint shows the player's current amount of the chosen coin, read from the session
        // player's getter.
        hint = "\u6350\u732E\u6700\u5927\u6570\u91CF\u4E3A" + owned;
        // The field holds as many digits as the owned amount has; the hint shows the upper bound.
        MainCanvas.instance.inputPanel = InputForm.showWithText(this,
                                         coinName,
                                         "\u8F93\u5165\u6350\u732E\u6570\u91CF",
                                         "",
                                         hint,
                                         String.valueOf(owned).length(),
                                         TextField.NUMERIC);
        // The input form replaces the canvas on the display, and the action 4 and 5 branches of
        // handle put the canvas back.
        MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
    }


    public final void handle(Container src,
                 UiComponent sub,
                 int action)
    {
        // 输入框确认
        if (action == 4)
        {
            // The canvas is restored before validation, so each error message appears on the game
            // screen.
            MainMIDlet.display.setCurrent(MainCanvas.instance);

            // 解析玩家输入的捐赠数量
            int amount = 0;
            try
            {
                // Empty, non-numeric or out-of-range text throws here and gets the same message as
                // a zero or negative amount.
                amount = Integer.parseInt(InputForm.getInput());
            }
            catch (NumberFormatException ne)
            {
                MainCanvas.instance.showMessage("\u8BF7\u8F93\u5165"
                        + "\u5927\u4E8E0\u7684\u6574\u6570\u3002");
                return;
            }

            if (amount <= 0)
            {
                MainCanvas.instance.showMessage("\u8BF7\u8F93\u5165"
                        + "\u5927\u4E8E0\u7684\u6574\u6570\u3002");
                return;
            }

            // 校验捐赠数量不超过玩家拥有的货币
            int owned = 0;
            String prompt = null;
            // owned is re-read at confirm time. If donateType is not 1 to 3, owned stays 0, so
            // every positive amount is refused below and the null prompt is never used.
            switch (donateType)
            {
                case 1:
                    owned = GameState.session.player.getCoinGold();
                    prompt = "\u5171\u6350\u732E\u5143\u5B9D" + amount
                             + ",\u662F\u5426\u786E\u8BA4\u6350\u732E\uFF1F";
                    break;

                case 2:
                    owned = GameState.session.player.getCoinSilver();
                    prompt = "\u5171\u6350\u732E\u94F6\u4E24" + amount
                             + ",\u662F\u5426\u786E\u8BA4\u6350\u732E\uFF1F";
                    break;

                case 3:
                    owned = GameState.session.player.getCoinCopper();
                    prompt = "\u5171\u6350\u732E\u94DC\u677F" + amount 
                             + ",\u662F\u5426\u786E\u8BA4\u6350\u732E\uFF1F";
                    break;
            }

            // For example, owning 500 and typing 600 ends here and no dialog opens.
            if (amount > owned)
            {
                MainCanvas.instance.showMessage(
                        "\u8F93\u5165\u7684\u91D1\u989D\u8D85\u51FA\u4E86" +
                        "\u4F60\u62E5\u6709\u7684\u6570\u91CF\u3002");
                return;
            }

            String[] labels = new String[] { "\u786E\u5B9A",
                                             "\u8FD4\u56DE" };
            // The confirm entry carries the amount as an Integer and the back entry carries null;
            // case 168 uses that value to decide whether to send.
            Object[] values = new Object[] { new Integer(amount),
                                             null };
            Container dialog = new ChoiceDialog(
                                      168,
                                      prompt,
                                      labels,
                                      values,
                                      true);
            // With this screen as listener, the dialog's choice returns through this method with
            // defaultType 168.
            dialog.setListener(this);
            dialog.closeAndUnstack();
        }
        // 输入框返回
        else if (action == 5)
        {
            MainMIDlet.display.setCurrent(MainCanvas.instance);
        }
        else
        {
            // Actions other than 4 and 5 are routed by the type of the container that raised them.
            switch (src.defaultType)
            {
                // 本面板
                case 164:
                    switch (action)
                    {
                        // 菜单
                        case 8:
                        {
                            // The label order matters: the branch in case 165 compares the chosen
                            // label against these same strings.
                            String[] texts = new String[] {
                                "\u6350\u732E\u6750\u6599",
                                "\u6350\u732E\u5143\u5B9D",
                                "\u6350\u732E\u94F6\u4E24",
                                "\u6350\u732E\u94DC\u677F",
                                "\u8FD4\u56DE"
                            };
                            Container dialog = new ChoiceDialog(
                                      165,
                                      texts,
                                      null,
                                      true);
                            dialog.setListener(this);
                            dialog.closeAndUnstack();
                        }
                        break;

                        // 返回
                        case 9:
                            // The back action closes the whole donate panel.
                            dismiss();
                            break;
                    }
                    break;

                // 捐赠菜单
                case 165:
                {
                    ChoiceDialog choice = (ChoiceDialog) src;
                    // The menu is taken off the stack before the chosen label is read, so any
                    // screen opened next is not stacked under it.
                    choice.removeFromStack();
                    String selected = choice.prevSelectableIndex();

                    // A null label or the back label does nothing.
                    if (selected != null && !selected.equals("\u8FD4\u56DE"))
                    {
                        if (selected.equals("\u6350\u732E\u6750\u6599"))
                        {
                            // 打开选择要捐赠的材料的界面
                            Container bag = new BagScreen(
                                    166,
                                    this);
                            // Material donation goes to a bag screen of type 166 with this screen
                            // passed in, and never touches donateType.
                            bag.closeAndUnstack();
                        }
                        else if (selected.equals("\u6350\u732E\u5143\u5B9D"))
                        {
                            // The second, third and fourth labels map to coin types 1, 2 and 3.
                            findNextSelectable(1);
                        }
                        else if (selected.equals("\u6350\u732E\u94F6\u4E24"))
                        {
                            findNextSelectable(2);
                        }
                        else if (selected.equals("\u6350\u732E\u94DC\u677F"))
                        {
                            findNextSelectable(3);
                        }
                    }
                }
                break;

                // 捐赠确认框
                case 168:
                {
                    ChoiceDialog choice = (ChoiceDialog) src;
                    choice.removeFromStack();
                    // The object returned here is treated as the chosen entry's value, so null
                    // means the back entry and nothing is sent.
                    Object selected = choice.refresh();

                    if (selected != null)
                    {
                        int amount = ((Integer) selected).intValue();
                        int donateGold = 0;
                        int donateSilver = 0;
                        int donateCopper = 0;

                        // Only the chosen currency's slot gets the amount, so donating 300 with
                        // donateType 2 sends 0, 300, 0.
                        switch (donateType)
                        {
                            case 1:
                                donateGold = amount;
                                break;

                            case 2:
                                donateSilver = amount;
                                break;

                            case 3:
                                donateCopper = amount;
                                break;
                        }

                        // The last two ints are always -1 and 0 for this request.
                        Packet packet = Packet.buildFiveIntPacket(
                                        donateGold, donateSilver, donateCopper,
                                        -1, 0);
                        // Registering this screen first makes the server reply reach onAction.
                        GameState.registerCallback(packet, this);
                        MainCanvas.instance.pushScreen(true, packet);
                    }
                }
                break;
            }
        }
    }


    public final void onAction(Packet packet)
    {
        // Opcode 134 replaces the stored record as a whole.
        if (packet.opcode == 134)
        {
            guildData = (GuildRecord) packet.attachment;
            refresh();
        }
        else if (packet.opcode == 131)
        {
            // 合并服务器返回的仓库数据
            GuildRecord delta = (GuildRecord) packet.attachment;
            // Merged only once a 134 has brought the record.
            if (guildData != null) {
                guildData.mergeFrom(delta);
            }

            refresh();
            // The merged delta's attachment is cleared once merged; the record kept in guildData
            // holds the data.
            packet.attachment = null;
        }
    }
}
