/*
 * Lists Skill objects whose triggerType equals the screen's mode. Selecting one opens a
 * ChoiceDialog of its details and options, and the chosen option becomes a request packet. kind
 * decides the options: 1 gives give-up plus, in mode 1, activate or deactivate; 2 gives only
 * return; 3 and 5 give learning after coin, potential and level checks. Those checks run against
 * the partner pet when selectedPetId is in 10000–10999. Each packet is pushed with this screen
 * registered as callback, and onAction reloads the list for opcode 86 or adds, replaces or removes
 * one skill for opcode 82. Closing the screen clears the static pet id and slot and every
 * GameState.slots entry.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.Packet;

/**
 * 技能列表/技能商店 - 技能列表及技能详情弹窗
 *
 * <p>kind 参数决定界面类型: 1=技能, 2=仅查看, 3/5=技能商店(5 需要出战宠物)
 * <p>mode 参数决定技能过滤: 1=自动, 2=被动, 3=主动
 */
public final class SkillScreen extends Container implements ActionHandler, ActionListener {
    /**
     * Static, so the value is shared across instances until handle(Container) resets it to -1 on
     * close. Learn requests send it as is and test it for the pet range.
     */
    public static short selectedPetId = -1;
    /**
     * Static like selectedPetId, reset with it, and sent unchanged as the last field of learn
     * requests.
     */
    public static byte selectedSlot = -1;

    /**
     * Compared with each skill's triggerType in loadSkills, and mode 1 adds the activation
     * options.
     */
    private byte mode = 3;
    /**
     * Chooses the dialog options and is copied into the category of every skill added or replacing
     * another.
     */
    private byte kind = 0;

    /**
     * Created at field initialisation, so loadSkills and onAction can use it before layout
     * positions it and adds it to the screen.
     */
    private ScrollableItemList skillList = new ScrollableItemList();

    /**
     * For kind 1, the hoverText built from the label is overwritten by the mode branch below
     * whenever mode is 1, 2 or 3. Kind 2 sets no label here.
     */
    public SkillScreen(byte mode, byte kind) {
        super(49);
        this.mode = mode;
        this.kind = kind;

        switch (kind) {
            case 1:
                label = "\u6280\u80fd";
                hoverText = new BitmapText(label, GameState.font);
                break;
            case 3:
            case 5:
                label = "\u6280\u80fd\u5546\u5e97";
                break;
        }

        fillColor = 4076587;
        borderColors = new int[]{4076587, 10324853, 4076587, 7759189};
        setCaptionText("\u83dc\u5355", "\u8fd4\u56de");

        if (mode == 3) {
            hoverText = new BitmapText("\u4e3b\u52a8", GameState.font);
        } else if (mode == 2) {
            hoverText = new BitmapText("\u88ab\u52a8", GameState.font);
        } else if (mode == 1) {
            hoverText = new BitmapText("\u81ea\u52a8", GameState.font);
        }

        textColor = 995619;
        focusColor = 995619;
        textShadowColor = 16043827;
        focusShadowColor = 8955802;
        setListener(this);
    }

    /**
     * A null or empty vector returns before clearing, so the old rows stay. Otherwise the list and
     * its totalHeight are reset and only matching skills are added. Example: triggerTypes 1, 3, 3
     * with mode 3 give two rows.
     */
    public final void loadSkills(Vector vector) {
        if (vector == null || vector.size() == 0) {
            return;
        }
        skillList.clearItems();
        skillList.totalHeight = 0;
        for (int i = 0; i < vector.size(); i++) {
            Skill skill;
            if ((skill = (Skill) vector.elementAt(i)) != null && skill.triggerType == mode) {
                addSkill(skill);
            }
        }
    }

    /**
     * posY depends on the border color count, which the constructor sets to 4. Example: thickness
     * 2 and posX 0 give a list at (2, 6) that is width−4 wide and height−12−fontHeight tall.
     */
    public final void layout() {
        skillList.posX = posX + borderThickness;
        skillList.posY = borderColors.length + borderThickness;
        skillList.setWidth(getWidth() - (skillList.posX << 1));
        skillList.setHeight(getHeight() - (skillList.posY << 1) - GameState.font.getHeight());
        addItem(skillList);
    }

    /**
     * Paints fill, then border, then items; no caption rendering is done here.
     */
    public final void paint(Graphics graphics, int x, int y) {
        paintFill(graphics);
        paintBorder(graphics);
        paintItems(graphics, x, y);
    }

    /**
     * After the default handling, keys 52 and 54 (MIDP's KEY_NUM4 and KEY_NUM6) and codes 1000 and
     * 1001 activate the parent container and pass it the key. This requires the container to be a
     * HorizontalMenu.
     */
    public final void handleKey(int key) {
        super.handleKey(key);
        switch (key) {
            case 52:
            case 54:
            case 1000:
            case 1001:
                HorizontalMenu menu = (HorizontalMenu) container;
                menu.setActive(true);
                container.handleKey(key);
                break;
        }
    }

    public final void handle(Container screen, UiComponent item, int action) {
        // A null source is ignored.
        if (screen == null) {
            return;
        }

        if (screen == this) {
            switch (action) {
                case 0:
                case 8:
                    HorizontalMenu menu = (HorizontalMenu) container;
                    // When the menu reports true from prevSelectableIndex, the selection is
                    // consumed there and no skill dialog opens.
                    if (menu != null && menu.prevSelectableIndex()) {
                        return;
                    }
                    // Kind 5 requires a partner before any dialog opens.
                    if (kind == 5 && GameState.session.player.partner == null) {
                        MainCanvas.instance.showMessage("\u672a\u8bbe\u7f6e\u51fa\u6218\u5ba0\u7269\u3002");
                        return;
                    }

                    Skill skill;
                    if ((skill = (Skill) skillList.getSelectedItem()) != null) {
                        String[] options = null;
                        RichText info = null;

                        // Any kind other than 1, 2, 3 and 5 leaves options and info null, so the
                        // dialog is built with neither.
                        switch (kind) {
                            case 1:
                                options = new String[]{"\u8fd4\u56de", "\u653e\u5f03"};
                                // Auto skills get an extra toggle; the label depends on whether
                                // this skill is the player's current activeSkillId.
                                if (mode == 1) {
                                    if (GameState.session.player.activeSkillId == skill.skillId) {
                                        options = new String[]{"\u8fd4\u56de", "\u4e0d\u6fc0\u6d3b", "\u653e\u5f03"};
                                    } else {
                                        options = new String[]{"\u8fd4\u56de", "\u6fc0\u6d3b", "\u653e\u5f03"};
                                    }
                                }
                                info = skill.buildSummaryInfo();
                                break;
                            case 2:
                                options = new String[]{"\u8fd4\u56de"};
                                info = skill.buildSummaryInfo();
                                break;
                            case 3:
                            case 5:
                                // In the shop, a negative level and a zero level each show a
                                // message and stop; only a positive level offers learning.
                                if (skill.level < 0) {
                                    MainCanvas.instance.showMessage("\u6211\u53ea\u80fd\u6559\u5230\u4f60\u8fd9\u91cc\u4e86\uff0c\u5269\u4e0b\u7684\u627e\u5176\u5b83\u8001\u5e08\u5427!");
                                    return;
                                }
                                if (skill.level == 0) {
                                    MainCanvas.instance.showMessage("\u6b64\u6280\u80fd\u5df2\u7ecf\u5230\u4e86\u9876\u7ea7!");
                                    return;
                                }
                                options = new String[]{"\u8fd4\u56de", "\u5347\u7ea7/\u5b66\u4e60"};
                                info = skill.buildDetailInfo();
                                break;
                        }

                        // Every option maps to the same Skill, so the dialog's data holds that
                        // skill whichever option is chosen. Example: three options give three
                        // references to one skill.
                        Object[] data = null;
                        if (options != null) {
                            data = new Object[options.length];
                            for (int i = 0; i < options.length; i++) {
                                data[i] = skill;
                            }
                        }
                        // Type 79 routes the dialog's result back to the case 79 branch of this
                        // method.
                        Container dialog = new ChoiceDialog(79, null, info, options, data, true);
                        dialog.setListener(this);
                        dialog.closeAndUnstack();
                    }
                    break;
                case 9:
                    dismiss();
                    break;
            }
            // Returning here keeps this screen's own events out of the dialog branch.
            return;
        }

        switch (screen.defaultType) {
            case 79:
                ChoiceDialog dialog = (ChoiceDialog) screen;
                // The dialog is removed before its choice is read. A missing label, missing data
                // or "return" ends the handling.
                dialog.removeFromStack();
                String action2 = dialog.prevSelectableIndex();
                Object data = dialog.refresh();
                if (action2 == null || data == null || action2.equals("\u8fd4\u56de")) {
                    return;
                }
                Skill skill2 = (Skill) data;

                if (action2.equals("\u5347\u7ea7/\u5b66\u4e60")) {
                    boolean canLearn = true;
                    // Coins are checked gold, then silver, then copper, and only the first
                    // shortfall is reported. Example: costOne 10 with 20 gold and costTwo 50 with
                    // 30 silver shows the silver message.
                    if (skill2.costOne > GameState.session.player.getCoinGold()) {
                        MainCanvas.instance.showMessage("\u4f60\u7684\u5143\u5b9d\u4e0d\u591f\uff01");
                        canLearn = false;
                    } else if (skill2.costTwo > GameState.session.player.getCoinSilver()) {
                        MainCanvas.instance.showMessage("\u4f60\u7684\u94f6\u4e24\u4e0d\u591f\uff01");
                        canLearn = false;
                    } else if (skill2.costThree > GameState.session.player.getCoinCopper()) {
                        MainCanvas.instance.showMessage("\u4f60\u7684\u94dc\u677f\u4e0d\u591f\uff01");
                        canLearn = false;
                    }
                    if (!canLearn) {
                        return;
                    }

                    // 目标 ID 在 10000-11000 区间时由出战宠物学习
                    boolean isSlotTarget = (selectedPetId >= 10000 && selectedPetId < 11000) ? true : false;
                    // Pet learning checks that a partner exists and that its evolveStage and grade
                    // meet reqPotential and reqLevel. The request then carries the partner's code.
                    if (isSlotTarget) {
                        Pet2 partner = GameState.session.player.partner;
                        if (partner == null) {
                            MainCanvas.instance.showMessage("\u4f60\u8fd8\u6ca1\u6709\u6218\u5ba0\uff0c\u4e0d\u80fd\u5b66\u4e60\uff01");
                            return;
                        }
                        if (skill2.reqPotential > partner.evolveStage) {
                            MainCanvas.instance.showMessage("\u5ba0\u7269\u6f5c\u80fd\u4e0d\u591f\uff0c\u4e0d\u80fd\u5b66\u4e60\uff01");
                            return;
                        }
                        if (skill2.reqLevel > partner.grade) {
                            MainCanvas.instance.showMessage("\u5ba0\u7269\u7b49\u7ea7\u4e0d\u591f\uff0c\u4e0d\u80fd\u5b66\u4e60\uff01");
                            return;
                        }
                        Packet packet = Packet.encodeIntShortsByte(partner.code, selectedPetId, skill2.skillId, selectedSlot);
                        GameState.registerCallback(packet, this);
                        MainCanvas.instance.pushScreen(true, packet);
                        return;
                    }

                    // Player learning checks potential and level instead, and the request carries
                    // -1 where a partner code would go.
                    if (skill2.reqPotential > GameState.session.player.potential) {
                        MainCanvas.instance.showMessage("\u4f60\u7684\u6f5c\u80fd\u4e0d\u591f\uff01");
                        return;
                    }
                    if (skill2.reqLevel > GameState.session.player.level) {
                        MainCanvas.instance.showMessage("\u4f60\u7684\u7b49\u7ea7\u4e0d\u591f\uff01");
                        return;
                    }
                    Packet packet = Packet.encodeIntShortsByte(-1, selectedPetId, skill2.skillId, selectedSlot);
                    GameState.registerCallback(packet, this);
                    MainCanvas.instance.pushScreen(true, packet);
                    return;
                } else if (action2.equals("\u653e\u5f03")) {
                    // Give-up sends a request only for kind 1; other kinds fall through to the
                    // return.
                    if (kind == 1) {
                        Packet packet = Packet.encodeIntShort(0, skill2.skillId);
                        GameState.registerCallback(packet, this);
                        MainCanvas.instance.pushScreen(true, packet);
                    }
                    return;
                } else if (action2.equals("\u6fc0\u6d3b")) {
                    setSkillActive(skill2, true);
                    return;
                } else if (action2.equals("\u4e0d\u6fc0\u6d3b")) {
                    setSkillActive(skill2, false);
                    return;
                } else {
                    return;
                }
        }
    }

    /**
     * Only kind 1 sends anything. Activating sends the skill id and deactivating sends id 0, both
     * through buildIntShortPacket with 0 as the first field.
     */
    private void setSkillActive(Skill skill, boolean active) {
        if (kind == 1) {
            Packet packet;
            if (active) {
                packet = Packet.buildIntShortPacket(0, skill.skillId);
            } else {
                packet = Packet.buildIntShortPacket(0, (short) 0);
            }
            GameState.registerCallback(packet, this);
            MainCanvas.instance.pushScreen(true, packet);
        }
    }

    /**
     * Closing this screen resets both statics, nulls every GameState.slots entry, then removes
     * this screen's container from the stack. Any other container, such as a dialog, is removed
     * directly.
     */
    public final void handle(Container screen) {
        if (screen == this) {
            selectedPetId = -1;
            selectedSlot = -1;
            for (int i = 0; i < GameState.slots.length; i++) {
                GameState.slots[i] = null;
            }
            screen.container.removeFromStack();
        } else {
            screen.removeFromStack();
        }
    }

    public final void onAction(Packet packet) {
        if (packet.opcode == 86) {
            // Opcode 86 replaces the whole list from the payload; the list follows the 26 bytes
            // applyTeamUpdate reads (three coins, level, pet id, potential, skill id).
            loadSkills(DrawUtil.parseSkills(packet.payload, 26));
        } else if (packet.opcode == 82) {
            Skill skill = (Skill) ((Object[]) packet.attachment)[0];
            Skill skill2 = (Skill) ((Object[]) packet.attachment)[1];
            if (skill != null) {
                if (skill2 == null) {
                    removeSkill(skill.skillId);
                } else {
                    // The category must be set here, because this path bypasses addSkill.
                    skill2.category = kind;
                    Skill skill3 = skill;
                    Skill skill4 = skill2;
                    if (skill4 != null && skill3 != null) {
                        for (int i = 0; i < skillList.size(); i++) {
                            Skill skill5;
                            if ((skill5 = (Skill) skillList.getItem(i)).skillId == skill3.skillId) {
                                skillList.setItem(i, skill4);
                                return;
                            }
                        }
                    }
                }
            } else if (skill2 != null) {
                addSkill(skill2);
            }
        }
    }

    /**
     * Null is ignored; otherwise the skill is appended and its category set to this screen's kind.
     */
    private void addSkill(Skill skill) {
        if (skill == null) {
            return;
        }
        skillList.addItem(skill);
        skill.category = kind;
    }

    /**
     * Removes only the first entry with the given id; an absent id leaves the list unchanged.
     */
    private void removeSkill(short skillId) {
        if (skillList.size() == 0) {
            return;
        }
        for (int i = 0; i < skillList.size(); i++) {
            Skill skill;
            if ((skill = (Skill) skillList.getItem(i)).skillId == skillId) {
                skillList.removeAt(i);
                return;
            }
        }
    }
}
