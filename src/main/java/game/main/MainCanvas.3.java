package game.main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ActionHandler;
import unnamed.Animation;
import unnamed.ChoiceDialog;
import unnamed.Container;
import unnamed.Controller;
import unnamed.DialogFactory;
import unnamed.DrawUtil;
import unnamed.Equipment;
import unnamed.GameState;
import unnamed.HttpRequest;
import unnamed.Navigator;
import unnamed.Npc;
import unnamed.Pet;
import unnamed.Pet2;
import unnamed.PlayerUnit;
import unnamed.ResourcePack;
import unnamed.RichText;
import unnamed.SkillEffect;
import unnamed.SpriteSet;
import unnamed.TileMap;
import unnamed.TitleScreen;

public final class MainCanvas
        extends Canvas
        implements ActionHandler, Runnable, ActionListener {
    public static MainCanvas instance = null;
    private static int lastSlot = 0;
    private static int lastIndex = 0;
    public static int screenWidth = 0;
    private static int[] tileIndices = new int[1];
    public static int centerX = 0;
    private static int wordX = 0;
    public static int centerY = 0;
    private static int wordY = 0;
    private static int[] pendingSlots = new int[1];
    private static int pendingCount = 0;
    public static int actionCount;
    private static Command leftCommand = null;
    private static Command rightCommand = null;
    public static int screenHeight = 0;
    private static byte dirX = -1;
    public static BattleScreen activePursuit;
    private static byte dirY = -1;
    public static Animation dialogManager;
    private long elapsedTime = 0L;
    private Vector dialogStack = new Vector();
    private RichText[] infoRows = null;
    private int animationPhase = 0;
    private int headerOffset = 0;
    private int scrollOffset = 0;
    private int bottomY = 0;
    public static int rowHeight;
    private static int waitTime;
    private static int loadCount;
    public DialogFactory inputPanel = null;
    public Controller controller = null;

    /**
     * Shows at most one queued message per second. Once that second has passed, the current rows
     * are cleared even when the queue is empty.
     */
    public final void advance() {
        if (System.currentTimeMillis() < this.elapsedTime + 1000L) {
            return;
        }
        this.infoRows = null;
        Vector vector;
        if ((vector = GameState.takeLoadQueue()).size() == 0)
            return;
        this.elapsedTime = System.currentTimeMillis();
        this.infoRows = ((RichText) vector.elementAt(0)).wrap(screenWidth);
        if (this.infoRows != null) {
            this.animationPhase = 0;
            // animationPhase holds the summed line width of the wrapped message. For example, rows
            // of 120 and 80 give 200.
            for (int i = 0; i < this.infoRows.length; i++) {
                this.animationPhase += this.infoRows[i].lineWidth;
            }
        }
        vector.removeElementAt(0);
    }

    /**
     * The first queued text scrolls 6 pixels left per call. When it is fully past the left edge it
     * is dropped, and the next one starts at the right edge. For example, width 100 on a 240-wide
     * screen takes about (240 + 100) / 6 = 57 calls.
     */
    public final void getLoopCount() {
        Vector vector;
        if ((vector = GameState.takeTextQueue()).size() == 0)
            return;
        RichText textBlock = (RichText) vector.elementAt(0);
        this.headerOffset -= 6;
        if (this.headerOffset < -textBlock.totalWidth) {
            vector.removeElementAt(0);
            this.headerOffset = screenWidth;
        }
    }

    /**
     * A tip is wrapped to the loading box width minus 4. For example, a 240-wide screen gives 24 *
     * 8 - 4 = 188. loadCount wraps back to 0 past 10000.
     */
    private void loadTips() {
        byte[] arrayOfByte = SpriteSet.generateRandom();
        dialogManager = SpriteSet.createFromBytes(arrayOfByte).getFrame(1, false);
        // A loop count of -1 keeps the loading animation repeating until unloadTips clears it.
        dialogManager.setLoopCount(-1);
        if (++loadCount > 10000) {
            loadCount = 0;
        }
        String[] arrayOfString;
        if ((arrayOfString = DrawUtil.readLines("/tips.dat")) != null && arrayOfString.length > 0)
            this.loadingTexts = (new RichText(arrayOfString[DrawUtil.randomIndex(arrayOfString.length)])).wrap(
                    (screenWidth / 10 << 3) - 4);
    }

    private TitleScreen activeView = null;

    private void unloadTips() {
        dialogManager = null;
        this.loadingTexts = null;
    }

    private void runStep(int paramInt, Graphics paramGraphics) {
        switch (paramInt) {
            case 1:
                this.activeView = openPanel(centerX / 2, this.bottomY, centerX, 8);
                this.scrollOffset = 0;
                loadTips();
                return;
            case 2:

                if (GameState.pendingLoad == null)
                    return;

                // Map loading runs one stage per call
                switch (this.scrollOffset) {
                    case 0:
                        GameState.pendingLoad.beginLoad();
                        GameState.setLoading(false);
                        String[] fileNames;
                        if ((fileNames = GameState.pendingLoad.consumeFiles()) != null)
                            for (int j = 0; j < fileNames.length; j++)
                                GameState.queueFile(fileNames[j]);
                        this.scrollOffset++;
                        return;

                    // Only one request goes out per call, so the loading screen keeps repainting
                    // between requests. The stage moves on only once the pending queue is empty.
                    case 1:
                        if (GameState.getPending().isEmpty()) {
                            this.scrollOffset++;
                            return;
                        }

                        HttpRequest httpRequest = GameState.nextRequest(true);
                        Navigator.navigate(httpRequest, this.activeView);
                        return;

                    // Only NPCs with a nonzero visible flag get their sprite files queued. A
                    // sprite set whose parts are null is fetched as a single "<name>.s" file;
                    // otherwise each listed part file is queued.
                    case 2:
                        if (GameState.npcList != null) {
                            GameState.setNpcList(GameState.npcList);
                            for (int j = 0; j < GameState.npcList.size(); j++) {
                                Npc npc;
                                if ((npc = (Npc) GameState.npcList.elementAt(j)).visible != 0) {
                                    if ((npc.getSpriteSet()).parts == null) {
                                        GameState.queueFile(npc.resourceName + ".s");
                                    } else {
                                        Vector vector2;
                                        if ((vector2 = (npc.getSpriteSet()).getFileNames()) != null)
                                            for (int k = 0; k < vector2.size(); k++)
                                                GameState.queueFile((String) vector2.elementAt(k));
                                    }
                                    npc.moveTo(0, 0, -1, npc.getDirection() == 0);
                                }
                            }
                            // Pet sprite sets are built here only to learn which files to queue;
                            // the SpriteSet objects are not kept.
                            if (GameState.unitGroups != null) {
                                Enumeration<Pet[]> enumeration = GameState.unitGroups.elements();
                                while (enumeration.hasMoreElements()) {
                                    Pet petsArray[] = enumeration.nextElement();
                                    for (int k = 0; k < petsArray.length; k++) {
                                        Pet pet;
                                        if ((pet = petsArray[k]) != null) {
                                            SpriteSet spriteSet;
                                            (spriteSet = new SpriteSet((petsArray[k]).spriteName)).refresh();
                                            if (spriteSet.parts == null) {
                                                GameState.queueFile(spriteSet.name + ".s");
                                            } else {
                                                Vector vector2;
                                                if ((vector2 = spriteSet.getFileNames()) != null)
                                                    for (int l = 0; l < vector2.size(); l++)
                                                        GameState.queueFile((String) vector2.elementAt(l));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        this.scrollOffset++;
                        return;
                    // The stage counter is not advanced here, so every later call with the same
                    // pending load repeats this stage.
                    case 3:
                        GameState.pendingLoad.finished = true;
                        sendCommand((byte) 11);
                        break;
                }
                return;

            case 3:
                this.activeView.dispose();
                unloadTips();
                return;
            case 4:
                paintLoading(paramGraphics, "加载地图中", this.loadingTexts);
                return;
        }
    }

    /**
     * Record layout: a UTF name, a boolean that is read and ignored, then a UTF password. The
     * stored values are used only when no login name is set yet and the stored name is non-empty.
     * On IOException the error is printed and the login fields are left as they were.
     */
    private static void loadAppInfo() {
        byte[] arrayOfByte;
        if ((arrayOfByte = DrawUtil.loadResource("mmo2", "拉阔游戏lakoo.cn", "mi.MainMidlet")) == null) {
            return;
        }
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
            DataInputStream dataInputStream;
            String str1;
            String str2;
            str1 = (dataInputStream = new DataInputStream(byteArrayInputStream)).readUTF();
            dataInputStream.readBoolean();
            str2 = dataInputStream.readUTF();
            if ((GameState.loginName == null || GameState.loginName.trim().length() <= 0) && str1 != null && str1
                    .length() > 0) {
                GameState.loginName = str1;
                GameState.loginPassword = str2;
            }
            return;
        } catch (IOException iOException) {
            iOException.printStackTrace();
            return;
        }
    }

    public final void paintBackground(Graphics paramGraphics) {
        fillBackground(paramGraphics, 14607335);
        if (backdrop != null)
            paramGraphics.drawImage(backdrop, centerX, centerY, 3);
    }

    private Image backdrop = null;
    private RichText[] loadingTexts = null;
    private static int barHeight;
    private int[] bandColors = {4544859, 5594714, 6185558, 6841941, 7105110};
    private int[] panelColors = {11390284, 11116393, 3619904, 4544859, 16183514};

    private void paintLoading(Graphics g, String label, RichText[] content) {
        fillBackground(g, 1659986);

        Container.paintBackground2(g);
        // Colour bands are mirrored from the top and bottom edges. For example, a height of 320
        // gives bandH 45 and bandW 45 * 5 / 9 = 25.
        int bandH = getHeight() / 7;
        int bandW = bandH * 5 / 9;
        int maxBands = getWidth() / GameState.tileImage.getWidth() + 1;
        // The loop runs to the larger of the tile count and the colour count. Each branch checks
        // its own limit, so neither array is overrun.
        int drawBands;
        if (maxBands > this.bandColors.length) {
            drawBands = maxBands;
        } else {
            drawBands = this.bandColors.length;
        }

        for (int b = 0; b < drawBands; b++) {

            if (b < this.bandColors.length) {
                g.setColor(this.bandColors[b]);
                g.fillRect(0, bandH + bandW * b, getWidth(), bandW);
                g.fillRect(0, getHeight() - bandH - bandW * (b + 1), getWidth(), bandW);
            }

            if (b < maxBands) {
                DrawUtil.drawTiled(g, GameState.tileImage,
                        b * GameState.tileImage.getWidth(), bandH, 4 | 32);

                DrawUtil.drawTiled(g, GameState.tileImage,
                        b * GameState.tileImage.getWidth(), getHeight() - bandH, 0);
            }
        }

        // The box is 8/10 of the screen width, starting at 1/10, and is centred vertically on
        // barHeight.
        int boxX = screenWidth / 10;
        int boxW = boxX << 3;
        int boxY = centerY - barHeight / 2;
        g.setColor(this.panelColors[1]);
        g.drawRect(boxX, boxY, boxW, barHeight - 1);
        g.setColor(this.panelColors[2]);
        g.drawRect(boxX + 1, boxY + 1, boxW - 2, barHeight - 1 - 2);
        g.setColor(4076588);
        g.fillRect(boxX + 2, boxY + 2, boxW - 3, DrawUtil.lineHeight);
        g.setColor(this.panelColors[0]);
        g.drawString("无情剑小提示", centerX, boxY + 2, 17);

        g.setColor(this.panelColors[3]);
        // The tip body is filled for three lines. Tip rows start one line below the header strip.
        g.fillRect(boxX + 2, boxY + 2 + DrawUtil.lineHeight, boxW - 3, DrawUtil.lineHeight * 3);

        if (content != null) {
            g.setColor(this.panelColors[4]);

            for (int row = 0; row < content.length; row++) {

                content[row].paint(g, boxX + 4, boxY + 2 + DrawUtil.lineHeight * (row + 1), 20);
            }
        }

        DrawUtil.drawCentered(g, 7625508, 16777215, label, centerX,
                screenHeight, 33);
        if (dialogManager != null) {
            dialogManager.advance();
            dialogManager.draw(g, centerX, this.bottomY - 2);
        }
    }

    public static void refreshEquipFlags() {
        if ((GameState.currentPlayer.hero).petSlot != null) {
            // Only the pet's first three equipment slots are checked for zero durability.
            for (int i = 0; i < 3; i++) {
                if (GameState.currentPlayer.hero.petSlot.equipSlots[i] != null)
                    if (((Equipment) GameState.currentPlayer.hero.petSlot.equipSlots[i].item).durability == 0) {
                        GameState.currentPlayer.hero.petSlot.locked = true;
                        break;
                    }
                GameState.currentPlayer.hero.petSlot.locked = false;
            }
        }
        TileMap.updateFlagOne();
    }

    public static void refreshWeaponFlags() {
        // All 16 equipment slots are checked for an item at zero durability that is not already
        // marked damaged.
        for (int i = 0; i < 16; i++) {
            if (GameState.currentPlayer.hero.equipment[i] != null) {
                Equipment equipment;
                if ((equipment = (Equipment) GameState.currentPlayer.hero.equipment[i].item).durability == 0 &&
                        !equipment.isDamaged()) {
                    GameState.currentPlayer.hero.equipFlag = true;
                    break;
                }
            }
            GameState.currentPlayer.hero.equipFlag = false;
        }
        TileMap.updateFlagTwo();
    }

    private static void paintSkillIcons(Graphics paramGraphics) {
        Pet pet;
        if ((pet = GameState.currentPlayer.hero).buffSlots == null)
            return;
        // The icon column starts 2 pixels from the top. When a banner image is shown, it starts
        // below the banner plus two text lines instead.
        int i = 2;
        if (GameState.pendingLoad.bannerImage != null)
            i = 2 + GameState.pendingLoad.offsetY + (DrawUtil.lineHeight << 1) + GameState.pendingLoad.bannerImage.getHeight();
        for (int b = 0; b < pet.buffSlots.length; b++) {
            SkillEffect skillEffect = pet.buffSlots[b];
            int j = screenWidth - (GameState.cursorImage).getWidth();
            int k = i + b * rowHeight;
            paramGraphics.drawImage(GameState.cursorImage, screenWidth - (GameState.cursorImage).getWidth(), k, 20);
            // effectImage is 1-based. Badges are drawn only when it falls within badgeImages.
            if (skillEffect.effectImage - 1 >= 0 && skillEffect.effectImage - 1 < GameState.badgeImages.length)
                paramGraphics.drawImage(GameState.badgeImages[skillEffect.effectImage - 1], j + (GameState.cursorImage)
                        .getWidth() / 2 - (GameState.badgeImages[skillEffect.effectImage - 1]).getWidth() / 2, k + (GameState.cursorImage
                        .getHeight()) / 2 - (GameState.badgeImages[skillEffect.effectImage - 1]).getHeight() / 2, 20);
            // skillIcon is 1-based. Each skill image is loaded from the pack on first use and then
            // cached.
            if (GameState.skillImages[skillEffect.skillIcon - 1] == null)
                GameState.skillImages[skillEffect.skillIcon - 1] = ResourcePack.loadImage("/images.pak", "/skill_" + skillEffect.skillIcon + ".png");
            paramGraphics.drawImage(GameState.skillImages[skillEffect.skillIcon - 1], j + (GameState.cursorImage)
                    .getWidth() / 2 - (GameState.skillImages[skillEffect.skillIcon - 1]).getWidth() / 2, k + (GameState.cursorImage
                    .getHeight()) / 2 - (GameState.skillImages[skillEffect.skillIcon - 1]).getHeight() / 2, 20);
            // Only status icons 0 and 1 are drawn; any other value shows no status image.
            if (skillEffect.statusIcon >= 0 && skillEffect.statusIcon <= 1) {
                if (GameState.statusImages[skillEffect.statusIcon] == null)
                    GameState.statusImages[skillEffect.statusIcon] = ResourcePack.loadImage("/images.pak", "/sta_" + skillEffect.statusIcon + ".png");
                paramGraphics.drawImage(GameState.statusImages[skillEffect.statusIcon], j - (GameState.statusImages[skillEffect.statusIcon]).getWidth(), k, 20);
            }
        }
    }

    private void showTeamMenu() {
        String[] arrayOfString = {"查看摊位", "重新摆摊", "结束摆摊", "返回"};
        ChoiceDialog choiceDialog = new ChoiceDialog(120, arrayOfString, true);
        choiceDialog.showHints = true;
        choiceDialog.setListener(this);
        choiceDialog.show();
    }

    private void showRecoverMenu() {
        String[] arrayOfString = {"回到复活点", "返回"};
        openWindow(new ChoiceDialog(83, arrayOfString, true));
    }

    private void tryFollowTeammate() {
        // Scans the NPC list from the end. An NPC qualifies only if it blocks, has type2 1, shares
        // the hero's tile column, is within 8 in y, and has at least one trade id.
        for (int i = GameState.npcList.size() - 1; i >= 0; i--) {
            Npc npc;
            if ((npc = (Npc) GameState.npcList.elementAt(i)) != null && npc.isBlocking() && npc.type2 == 1)
                if (npc.getTileX() == GameState.currentPlayer.hero.getTileX() && DrawUtil.distance(npc.y,
                        GameState.currentPlayer.hero.y) < 8 && npc.tradeIds != null && npc.tradeIds.length > 0)
                    if (GameState.currentPlayer.hero.isLeader() && GameState.currentPlayer.hero.getFollowerCount() > 0) {
                        // A leader with followers asks for the battle with a packet and does not
                        // return, so later NPCs in the list can still match. Anyone else starts
                        // the battle locally and stops at the first match.
                        pushScreen(true, Packet.ofByteIntByte((byte) 1, (int) npc.tradeIds[0], (byte) npc.code));
                    } else {
                        BattleScreen battleScreen;
                        if ((battleScreen = findPursuit(npc, 0)) != null) {
                            // The move is cancelled and the hero held before the pursuit is set,
                            // so the hero cannot walk away while command 21 opens the battle.
                            sendCancelMove();
                            GameState.currentPlayer.hero.setHeld(true);
                            activePursuit = battleScreen;
                            sendCommand((byte) 21);
                            return;
                        }
                    }
        }
    }

    private void sendCancelMove() {
        // Sent without the flag that pushScreen uses for the battle request in tryFollowTeammate.
        pushScreen(false, Packet.encodeBytePair((byte) 16, (byte) 1));
    }

    /**
     * The returned battle only starts from NPCs of type2 1 or 5 that have a trade id at the given
     * index. Otherwise it returns null.
     */
    private static BattleScreen findPursuit(Npc npc, int index) {
        if (npc == null || npc.type2 != 1 && npc.type2 != 5) {
            return null;
        }

        // The unit array has 20 slots. The hero always sits in slot 15. The pet takes slot 14 only
        // if it is not fainted and its fatigue2 is below 100.
        Pet[] units = new Pet[20];
        units[15] = GameState.currentPlayer.hero;
        Pet2 petSlot;
        if ((petSlot = GameState.currentPlayer.hero.petSlot) != null && !petSlot.isFainted() && petSlot.fatigue2 < 100) {
            units[14] = GameState.currentPlayer.hero.petSlot;
        }

        int unitIndex = index;
        Npc source = npc;
        Pet[] units2 = null;
        if (source.type2 == 1 || source.type2 == 5) {
            if (source.tradeIds != null) {
                if (unitIndex < source.tradeIds.length) {
                    units2 = GameState.getUnitsByCode(source.tradeIds[unitIndex]);
                }
            }
        }

        if (units2 == null) {
            return null;
        }
        // The NPC's units are copied from slot 0 upward. Slots 14 and 15 keep the player's side
        // only while that group has at most 14 entries.
        System.arraycopy(units2, 0, units, 0, units2.length);
        return new BattleScreen(npc.tradeIds[index], units, npc.code);
    }

    /**
     * Ordering rule: units not in a party go at the end. A party member goes just after its leader
     * if the leader is already listed, otherwise just before the first member of its group. If
     * neither applies, it goes before the first non-party unit. A null vector or member is
     * ignored.
     */
    private static void insertTeamMember(Vector vector, PlayerUnit member) {
        if (vector == null) {
            return;
        }

        if (member == null) {
            return;
        }

        int size = vector.size();

        if (size != 0 && member.isInParty()) {

            // Own teammates go to the front, right after their leader
            if (GameState.currentPlayer.hero.isSameGroup(member)) {

                // Only slot 0 is checked here: if it holds our leader, the teammate goes second;
                // otherwise it goes first.
                PlayerUnit existing = (PlayerUnit) vector.elementAt(0);
                if (existing.isSameGroup(member) && existing.isLeader()) {

                    vector.insertElementAt(member, 1);
                } else {

                    vector.insertElementAt(member, 0);
                }
                return;
            }


            for (int i = 0; i < size; i++) {
                PlayerUnit existing = (PlayerUnit) vector.elementAt(i);
                if (!existing.isInParty()) {

                    vector.insertElementAt(member, i);
                    return;
                }
                if (existing.isSameGroup(member)) {
                    if (existing.isLeader()) {

                        vector.insertElementAt(member, i + 1);
                    } else {

                        vector.insertElementAt(member, i);
                    }
                    return;
                }
            }

            vector.addElement(member);
        } else {

            vector.addElement(member);
        }
    }

    private void showTeamList() {
        Vector vector = new Vector();
        Vector vector2 = new Vector();
        // Only units within 2 tiles of the hero on both axes are listed. Leaders are also
        // collected separately so member labels can show a leader number.
        int total = GameState.unitList.size();

        for (int i = 0; i < total; i++) {
            PlayerUnit unit;
            if ((unit = (PlayerUnit) GameState.unitList.elementAt(i)) != null
                    && DrawUtil.distance(unit.getTileX(), GameState.currentPlayer.hero.getTileX()) <= 2
                    && DrawUtil.distance(unit.getTileY(), GameState.currentPlayer.hero.getTileY()) <= 2) {
                insertTeamMember(vector2, unit);
                if (unit.isLeader())
                    vector.addElement(unit);
            }
        }

        PlayerUnit zoneUnit = GameState.findUnitAt(GameState.currentPlayer.hero.zone);
        total = vector2.size();

        // Row 0 is always "return". A party member also gets "leave party". A non-leader who has a
        // unit in its zone also gets a follow/stop toggle. Example: a follower with 4 units nearby
        // gets 4 + 3 = 7 rows.
        int optionCount = total;
        if (GameState.currentPlayer.hero.isInParty()) {
            if (!GameState.currentPlayer.hero.isLeader() && zoneUnit != null) {
                optionCount += 3;
            } else {
                optionCount += 2;
            }
        } else {
            optionCount += 1;
        }

        String[] options = new String[optionCount];
        Object[] targets = new Object[optionCount];
        // A single row means nobody is nearby and the hero is in no party, so row 0 reads as
        // "nobody" instead of "return".
        if (optionCount == 1) {
            options[0] = "没有人";
        } else {
            options[0] = "返回";
        }
        targets[0] = null;

        int counter = 1;
        if (GameState.currentPlayer.hero.isInParty()) {
            if ((GameState.currentPlayer.hero).isFollowing() && !(GameState.currentPlayer.hero).isLeader() && zoneUnit != null) {
                options[1] = "停止跟随";
                targets[1] = GameState.currentPlayer.hero;
                counter++;
            } else if (!(GameState.currentPlayer.hero).isFollowing() && !(GameState.currentPlayer.hero).isLeader() && zoneUnit != null) {
                options[1] = "开始跟随";
                targets[1] = GameState.currentPlayer.hero;
                counter++;
            }
            options[counter] = "离开队伍";
            targets[counter] = GameState.currentPlayer.hero;
            counter++;
        }

        for (int index = 0; index < total; index++) {
            PlayerUnit member = (PlayerUnit) vector2.elementAt(index);
            int slot = index + counter;
            // Build the list label for this member
            PlayerUnit member2 = member;
            Vector leaders2 = vector;
            MainCanvas this2 = this;
            StringBuffer sb = new StringBuffer();
            if (member2.isPlaceholder()) {
                sb.append("【摆摊】");
            }
            if (member2.isInParty()) {
                if (member2.isLeader()) {
                    if (GameState.currentPlayer.hero.isSameGroup(member2)) {
                        sb.append("#ff0000");
                    }
                    sb.append("【队长");
                } else if (GameState.currentPlayer.hero.isSameGroup(member2)) {
                    sb.append("#ff0000【队友");
                } else {
                    sb.append("【队员");
                }
                // The member's position in the leader list is appended only when it is positive.
                int foundIdx2 = findEntryIndex(leaders2, member2);
                if (foundIdx2 > 0) {
                    sb.append(foundIdx2);
                }
                sb.append("】");
            }
            sb.append(member2.label);
            sb.append("(");
            sb.append(member2.uiLevel);
            sb.append(")");
            options[slot] = sb.toString();
            targets[index + counter] = member;
        }
        ChoiceDialog choiceDialog = new ChoiceDialog(53, options, targets, true);
        choiceDialog.setListener(this);
        choiceDialog.show();
    }

}
