/*
 * Shows one page of guild members or applicants in a scrollable list under a three-column header,
 * and turns a row selection into a context menu whose choices send guild requests. The constructor
 * takes the list type (1 for members, 3 for applicants) and lays out the list. Actions 0 or 8 on a
 * row build a ChoiceDialog whose options depend on the paging state, on whether the row is the
 * viewer, and on the viewer's and the member's iconType. A menu choice either opens another screen
 * or builds a Packet and pushes it; page requests and kick or rank requests register this screen
 * first. Replies reach onAction: opcode 128 replaces the list with a parsed page, and opcode 129
 * updates or removes one member, while each parsed page overwrites totalCount, pageOffset, role
 * and pageSize.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

public final class GuildMemberScreen extends Container implements ActionHandler, ActionListener {
    private ScrollableItemList memberList;
    /**
     * Total row count the server reports for the whole list. Together with pageOffset and pageSize
     * it decides whether a next-page option is offered.
     */
    private short totalCount;
    /**
     * Index of the first row on the current page. It stays 0 until a page is parsed.
     */
    private short pageOffset;
    /**
     * List type, 1 for members and 3 for applicants. The constructor sets it, each parsed page
     * replaces it, and page requests send it back.
     */
    private byte role;
    /**
     * Number of rows on the current page, as a signed byte. The next page starts at pageOffset +
     * pageSize.
     */
    private byte pageSize;
    private BitmapText[] headers;

    public GuildMemberScreen(byte listType) {
        super(143);
        this.memberList = new ScrollableItemList();
        this.totalCount = 0;
        this.pageOffset = 0;
        this.role = 0;
        this.pageSize = 0;
        this.headers = new BitmapText[3];
        this.role = listType;
        if (listType == 1) {
            this.hoverText = new BitmapText("成员列表", GameState.font);
        } else if (listType == 3) {
            this.hoverText = new BitmapText("申请者列表", GameState.font);
        }

        this.posX = 0;
        this.posY = 0;
        this.setWidth(MainCanvas.screenWidth);
        this.setHeight(MainCanvas.screenHeight);
        this.headers[0] = new BitmapText("名称", GameState.font);
        this.headers[1] = new BitmapText("等级", GameState.font);
        this.headers[2] = new BitmapText("状态", GameState.font);
        // Runs after the size is set, because layout derives the list bounds from getWidth and
        // getHeight.
        this.layout();
        this.setListener((ActionHandler)this);
        this.setCaptionText("菜单", "返回");
    }

    public final void layout() {
        this.memberList.posX = this.posX + 4;
        // The list starts below the header band that paint draws at EXTRA_HEIGHT, which is one
        // font line plus padding tall.
        this.memberList.posY = EXTRA_HEIGHT + GameState.font.getHeight() + 10;
        // posX << 1 is twice the left margin, so both margins match. With posX 4 on a 240-wide
        // screen the list is 232 wide.
        this.memberList.setWidth(this.getWidth() - (this.memberList.posX << 1));
        this.memberList.setHeight(this.getHeight() - this.memberList.posY - GameState.font.getHeight() - 4);
        this.addItem(this.memberList);
    }

    public final void paint(Graphics g, int x, int y) {
        this.paintFill(g);
        // The border sits 4 pixels outside the list on every side, matching the 4-pixel margin set
        // in layout.
        DrawUtil.drawBorder(g, this.memberList.posX - 4, this.memberList.posY - 4, this.memberList.getWidth() + 8, this.memberList.getHeight() + 8, DrawUtil.panelStyle);
        this.paint(g);
        // The header band is drawn after the panel and its items, so the band and the column
        // titles stay on top.
        int top = EXTRA_HEIGHT;
        g.setColor(995619);
        g.fillRect(2, top, MainCanvas.screenWidth - 4, GameState.font.getHeight() + 6);
        g.setColor(3384181);
        g.drawRect(3, top, MainCanvas.screenWidth - 4 - 2, GameState.font.getHeight() + 4);
        g.setColor(8955546);
        top += 3;
        // Anchor 20 is Graphics.TOP | LEFT and 17 is TOP | HCENTER. The name title is left-aligned
        // at x 10, and level and status are centred at one half and three quarters of the screen
        // width.
        this.headers[0].drawGlyphs(g, 10, top, 20);
        this.headers[1].drawGlyphs(g, MainCanvas.screenWidth * 2 / 4, top, 17);
        this.headers[2].drawGlyphs(g, MainCanvas.screenWidth * 3 / 4, top, 17);
        this.paintItems(g, x, y);
        this.renderCaptions(g);
    }

    public final void handle(Container source, UiComponent item, int action) {
        switch(source.defaultType) {
            case 143:
                // Actions 0 and 8 open the row menu and action 9 closes the screen. Nothing opens
                // when no row is selected.
                if (action == 0 || action == 8) {
                    PlayerUnit member;
                    if ((member = (PlayerUnit)this.memberList.getSelectedItem()) != null) {
                        Vector options = new Vector();
                        // Options are added in a fixed order, so the menu reads: previous page,
                        // social actions, guild actions, next page, back.
                        if (this.pageOffset > 0) {
                            options.addElement("上一页");
                        }

                        // Social actions are hidden on the viewer's own row, which is found by
                        // comparing codes.
                        if (member.code != GameState.session.player.code) {
                            options.addElement("加为好友");
                            options.addElement("邀请入队");
                            options.addElement("发起私聊");
                        }

                        // On the member list, rank and kick options apply only to members of the
                        // viewer's guild. A viewer with iconType 3 may demote a member at 2 or
                        // promote one at 1, and any viewer may kick a member whose iconType is
                        // lower than their own.
                        if (this.role == 1) {
                            if (GameState.session.player.groupId == member.groupId) {
                                if (GameState.session.player.iconType == 3) {
                                    if (member.iconType == 2) {
                                        options.addElement("降为帮众");
                                    }

                                    if (member.iconType == 1) {
                                        options.addElement("升为副帮主");
                                    }
                                }

                                if (GameState.session.player.iconType > member.iconType) {
                                    options.addElement("踢出帮派");
                                }
                            }
                        } else if (this.role == 3 && GameState.session.player.groupId == member.groupId && GameState.session.player.iconType > 1) {
                            options.addElement("入会审核");
                        }

                        // With offset 20, pageSize 20 and total 45, 40 < 45 and the next-page
                        // option appears. With a total of 40 it does not.
                        if (this.pageOffset + this.pageSize < this.totalCount) {
                            options.addElement("下一页");
                        }

                        options.addElement("返回");
                        String[] labels = new String[options.size()];

                        for(int i = 0; i < labels.length; ++i) {
                            labels[i] = (String)options.elementAt(i);
                        }

                        // Dialog type 1000 brings the chosen option back into this method's second
                        // case.
                        Container menu = new ChoiceDialog(1000, "", labels, true);
                        menu.setListener((ActionHandler)this);
                        menu.closeAndUnstack();
                    }
                } else if (action == 9) {
                    this.dismiss();
                }
                break;
            case 1000:
                ChoiceDialog menuDialog = (ChoiceDialog)source;
                // The member acted on is read again from the current list selection rather than
                // kept from when the menu opened.
                menuDialog.removeFromStack();
                PlayerUnit selected = (PlayerUnit)this.memberList.getSelectedItem();
                // The chosen label comes back as a String, so choices are matched by their text. A
                // null choice or the back label does nothing.
                String choice = menuDialog.prevSelectableIndex();
                if (selected != null && choice != null && !choice.equals("返回")) {
                    Packet packet;
                    if (choice.equals("查看资料")) {
                        MainCanvas.instance.showCharacterInfo(selected.code);
                    } else if (choice.equals("加为好友")) {
                        MainCanvas.instance.addFriend(selected);
                    } else if (choice.equals("邀请入队")) {
                        GameState.inviteToTeam(selected.code, selected.label);
                    } else if (choice.equals("发起私聊")) {
                        ChatForm chat = ChatForm.openWhisper(menuDialog, selected.code, selected.label);
                        MainMIDlet.display.setCurrent(chat);
                    } else {
                        short start;
                        if (choice.equals("踢出帮派")) {
                            // A kick sends the member code with byte -1. The opcode 129 reply
                            // carrying a negative value removes that row in onAction.
                            packet = Packet.buildIntBytePacket(selected.code, (byte)-1);
                            GameState.registerCallback(packet, this);
                            MainCanvas.instance.pushScreen(true, packet);
                        } else if (choice.equals("入会审核")) {
                            // The prompt shows the applicant's subtitle as their message and puts
                            // the name between #ffff00 and # markers. Dialog type 1001 routes the
                            // answer to the third case.
                            StringBuffer message = new StringBuffer();
                            message.append("申请者留言");
                            message.append("\n");
                            message.append(selected.subtitle);
                            message.append("\n");
                            message.append("是否同意玩家");
                            message.append(new StringBuffer().append("#ffff00").append(selected.label).append("#").toString());
                            message.append("加入本帮？");
                            String[] answers = new String[]{"同意", "拒绝"};
                            Container confirm = new ChoiceDialog(1001, message.toString(), answers, null, true);
                            confirm.setListener((ActionHandler)this);
                            confirm.closeAndUnstack();
                        } else if (choice.equals("上一页")) {
                            // Previous page steps back a fixed 20 rows, clamped at 0: an offset of
                            // 10 gives -10, which becomes 0. Every page request asks for 20 rows
                            // and passes the selected row's groupId and the current role.
                            if ((start = (short)(this.pageOffset - 20)) < 0) {
                                start = 0;
                            }

                            packet = Packet.buildIntShortBytesPacket(selected.groupId, start, (byte)20, this.role);
                            GameState.registerCallback(packet, this);
                            MainCanvas.instance.pushScreen(true, packet);
                        } else if (choice.equals("下一页")) {
                            // Next page starts right after the rows on hand, so offset 20 with
                            // pageSize 20 requests from row 40.
                            packet = Packet.buildIntShortBytesPacket(selected.groupId, (short)(this.pageOffset + this.pageSize), (byte)20, this.role);
                            GameState.registerCallback(packet, this);
                            MainCanvas.instance.pushScreen(true, packet);
                        } else if (choice.equals("降为帮众")) {
                            // Demote sends the member code with iconType 1, and promote sends it
                            // with 2.
                            packet = Packet.buildIntBytePacket(selected.code, (byte)1);
                            GameState.registerCallback(packet, this);
                            MainCanvas.instance.pushScreen(true, packet);
                        } else if (choice.equals("升为副帮主")) {
                            packet = Packet.buildIntBytePacket(selected.code, (byte)2);
                            GameState.registerCallback(packet, this);
                            MainCanvas.instance.pushScreen(true, packet);
                        }
                    }
                }
                break;
            case 1001:
                ChoiceDialog confirmDialog = (ChoiceDialog)source;
                confirmDialog.removeFromStack();
                String answer;
                PlayerUnit applicant;
                // A null answer falls to the else branch, the same as a refusal. Accept sends byte
                // 1 and reject sends byte 0, each with an empty string and no callback, and the
                // applicant is removed from the list at once.
                if ((answer = confirmDialog.prevSelectableIndex()) != null && !answer.equals("拒绝")) {
                    if (answer.equals("同意")) {
                        Packet accept = Packet.buildIntByteStringPacket((applicant = (PlayerUnit)this.memberList.getSelectedItem()).code, (byte)1, "");
                        MainCanvas.instance.pushScreen(false, accept);
                        this.memberList.removeItem(applicant);
                    }
                } else {
                    Packet reject = Packet.buildIntByteStringPacket((applicant = (PlayerUnit)this.memberList.getSelectedItem()).code, (byte)0, "");
                    MainCanvas.instance.pushScreen(false, reject);
                    this.memberList.removeItem(applicant);
                }
        }

    }

    /**
     * Closing any other dialog only takes it off the stack.
     */
    public final void handle(Container dialog) {
        dialog.removeFromStack();
    }

    public final void onAction(Packet packet) {
        // Opcode 128 carries a page. Its rows replace the list and the selection resets. A null
        // result, from an empty page or a read error, shows the no-members message and keeps the
        // old rows.
        if (packet.opcode == 128) {
            Vector members;
            if ((members = this.parseMemberPage(packet)) != null) {
                if (members.size() != 0) {
                    this.memberList.clearItems();
                    this.memberList.resetSelection();

                    for(int i = 0; i < members.size(); ++i) {
                        PlayerUnit member;
                        (member = (PlayerUnit)members.elementAt(i)).renderMode = 1;
                        this.memberList.addItem(member);
                    }
                }
            } else {
                MainCanvas.instance.showMessage("帮派当前没有成员！");
            }
        } else if (packet.opcode == 129) {
            // Opcode 129 carries a player code in the first 4 bytes and the new iconType in byte
            // 4. A code that is not in the list is ignored.
            int playerId = DrawUtil.readInt(packet.payload, 0);
            byte newIconType = packet.payload[4];
            int count = this.memberList.size();
            PlayerUnit found = null;

            for(int i = 0; i < count; ++i) {
                PlayerUnit candidate;
                if ((candidate = (PlayerUnit)this.memberList.getItem(i)).code == playerId) {
                    found = candidate;
                    break;
                }
            }

            if (found == null) {
                return;
            }

            // The iconType is stored even when it is negative, just before that row is removed.
            found.setIconType(newIconType);
            if (newIconType < 0) {
                this.memberList.removeItem(found);
            }
        }

    }

    /**
     * Reads a header of guild id, total, offset, list type and row count, then each row's fields
     * in order. Each row ends with a long and a byte that are read and dropped so the stream stays
     * aligned.
     */
    private Vector parseMemberPage(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream in = new DataInputStream(byteStream);

        try {
            int guildId = in.readInt();
            // The header fields are stored before any row is read, so they change even if a later
            // row fails to parse.
            this.totalCount = in.readShort();
            this.pageOffset = in.readShort();
            this.role = in.readByte();
            this.pageSize = in.readByte();
            Vector members = null;
            // pageSize is signed, so 0 or a value read as negative returns null.
            if (this.pageSize > 0) {
                members = new Vector();

                for(int i = 0; i < this.pageSize; ++i) {
                    PlayerUnit member;
                    (member = new PlayerUnit()).groupId = guildId;
                    member.code = in.readInt();
                    member.label = in.readUTF();
                    // The byte array has a one-byte length prefix. A negative length throws, and
                    // the catch below then returns null.
                    member.dnaData = new byte[in.readByte()];
                    in.readFully(member.dnaData);
                    member.grade = in.readByte();
                    member.iconType = in.readByte();
                    member.onlineState = in.readByte();
                    member.title = in.readUTF();
                    member.subtitle = in.readUTF();
                    in.readLong();
                    in.readByte();
                    members.addElement(member);
                }
            }

            return members;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeQuietly(byteStream);
            DrawUtil.closeQuietly((InputStream)in);
        }

        return null;
    }
}
