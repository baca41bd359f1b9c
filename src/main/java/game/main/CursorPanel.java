/*
 * Full-screen target picker drawn over the battle screen. It keeps a focused slot index,
 * highlights the slots that getTargetSlots(mode, index) returns, and draws a bobbing marker over
 * the focused slot plus red labels over living units in that set. findNextSelectable seeds the
 * index and the name bar from the user data, which holds a skill or an item id. Key presses either
 * move the index or run battle commands, and a confirm key checks the target and then reports
 * event 0 through notifyItemEvent. Every index change is followed by refresh(), so the board marks
 * follow the current target set.
 */
package game.main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameState;
import unnamed.Pet;
import unnamed.Container;
import unnamed.Player;
import unnamed.Skill;
import unnamed.DrawUtil;
import unnamed.ItemSlot;
import unnamed.Consumable;

final class CursorPanel extends Container {

    private final BattleScreen owner;
    /**
     * Passed as the first argument to every getTargetSlots call, together with index.
     */
    private byte mode;
    /**
     * Picks marker icon 2 instead of 0 and is the row passed to findRowSlot. In findNextSelectable
     * it decides whether a skill goes straight to the living own unit or through findBestTarget.
     */
    private boolean enemy;
    /**
     * When false, confirming on an empty or dead slot is ignored.
     */
    private boolean ready;
    /**
     * Last command id given to findNextSelectable: 1 for a skill, 2 for an item, and 3 switches
     * the marker to icon 1.
     */
    private int state;
    /**
     * Focused board slot; the sideways keys treat slots 2k and 2k+1 as a pair.
     */
    public byte index;
    /**
     * Skill or item name shown in the bar above the bottom frame; null hides the bar.
     */
    private String label2;
    /**
     * Icons drawn inside the bottom-left and bottom-right frames; null skips that frame.
     */
    private Image topImage;
    private Image bottomImage;

    public CursorPanel(BattleScreen owner, boolean enemy, byte tm, boolean ready2) {
        super(57, true);
        defaultType = 57;
        index = 0;
        mode = 1;
        state = 0;
        this.enemy = false;
        ready = true;
        label2 = null;
        topImage = bottomImage = null;
        this.owner = owner;
        // The start slot is chosen by the owner for the given row, replacing the zero set above.
        index = owner.findRowSlot(enemy);
        mode = tm;
        ready = ready2;
        this.enemy = enemy;
        // Marks the initial target set before the first paint.
        refresh();
        posY = 0;
        posX = 0;
        setWidth(MainCanvas.screenWidth);
        setHeight(MainCanvas.screenHeight);
        owner.tutorialStep = 1;
        Image tICON_OK = BattleScreen.getOkIcon(owner);
        Image tICON_BACK = BattleScreen.getBackIcon(owner);
        topImage = tICON_OK;
        bottomImage = tICON_BACK;
    }

    /**
     * Reads getUserData(): element 0 is the kind, and element 1 is a Skill for command 1 or a
     * Short item id for command 2. For command 1, a null skill returns before label2 is set. A
     * skill with rangeType 1 while enemy is false keeps the current index and skips refresh. Any
     * other command id only records state.
     */
    public final void findNextSelectable(int commandId) {
        state = commandId;
        if (state == 1) {
            Object[] d_i_s;
            // Needs at least the kind and the skill; absent or shorter data leaves only state
            // updated.
            if ((d_i_s = getUserData()) != null && d_i_s.length >= 2) {
                Skill skill;
                if ((skill = (Skill)d_i_s[1]) == null) return;
                label2 = skill.name;
                if (enemy) {
                    // The player unit takes precedence and the companion is used only when the
                    // player unit is absent or dead. If both are, index keeps its value.
                    if (owner.playerUnit != null && !owner.playerUnit.isDead())
                        index = owner.playerUnit.petIndex;
                    else
                    if (owner.companionUnit != null && !owner.companionUnit.isDead())
                        index = owner.companionUnit.petIndex;
                } else {
                    if (skill.rangeType == 1) return;
                    // Stays 0 when neither own unit is alive, and that value still goes to
                    // findBestTarget.
                    byte petIndex = 0;
                    if (owner.playerUnit != null && !owner.playerUnit.isDead()) petIndex = owner.playerUnit.petIndex;
                    else
                    if (owner.companionUnit != null && !owner.companionUnit.isDead()) petIndex = owner.companionUnit.petIndex;
                    index = BattleScreen.findBestTarget(owner, skill, petIndex);
                }
                refresh();
            }
        } else
        if (state == 2) {
            Object[] d_i_s = getUserData();
            // Unlike command 1 there is no null or length check, so the user data must hold a
            // Short at element 1.
            short itemId = ((Short)d_i_s[1]).shortValue();
            ItemSlot s;
            // label2 keeps its previous value when the player no longer holds the item.
            if ((s = GameState.session.player.getItem(itemId)) != null) {
                label2 = s.item.name;
            }
            if (owner.playerUnit != null && !owner.playerUnit.isDead())
                index = owner.playerUnit.petIndex;
            else
            if (owner.companionUnit != null && !owner.companionUnit.isDead())
                index = owner.companionUnit.petIndex;
            refresh();
        }
    }

    public final void layout() {
    }

    public final void paint(Graphics g, int x, int y) {
        // Cycles 0, 1, 2, so the marker bobs between 3 and 1 pixels above the slot point.
        frameCounter = (frameCounter + 1) % 3;
        short[] point = owner.slotPosition(index);
        // Anchor 33 is HCENTER|BOTTOM, so the icon is centered over the slot with its bottom at
        // the point. Icon 1 is used in state 3, icon 0 for the own side and icon 2 when enemy is
        // set.
        if (state == 3)
            g.drawImage(BattleScreen.getMenuIcons(owner)[1], point[0] + owner.cellWidth / 2, point[1] - 3 + frameCounter, 33);
        else
        if (!enemy)
            g.drawImage(BattleScreen.getMenuIcons(owner)[0], point[0] + owner.cellWidth / 2, point[1] - 3 + frameCounter, 33);
        else
            g.drawImage(BattleScreen.getMenuIcons(owner)[2], point[0] + owner.cellWidth / 2, point[1] - 3 + frameCounter, 33);
        byte[] targetSlots;
        if ((targetSlots = BattleScreen.getTargetSlots(mode, index)) != null) {
            for (int k = 0; k < targetSlots.length; k++) {
                Pet brave;
                // Only living units in the target set are labelled; the point is raised by the
                // unit's height so the label sits above its sprite.
                if ((brave = owner.getUnitAt((int)targetSlots[k])) != null && !brave.isDead()) {
                    point = owner.slotPosition(targetSlots[k]);
                    DrawUtil.drawText(g, 0, 0xff0000, 1, brave.label, point[0], point[1] - brave.height, 33);
                }
            }
        }
        if (label2 != null){
            g.setColor(0xFFFF00);
            // The bar sits just above the bottom frame, and tutorial mode raises it by one more
            // line height.
            int startY = MainCanvas.screenHeight - GameState.frameImage.getHeight();
            if (owner.tutorialMode) startY -= DrawUtil.lineHeight;
            g.setColor(0x766555);
            // The fill spans from one line plus 3 pixels above startY, and the text is
            // bottom-anchored at startY via anchor 33.
            g.fillRect(0, startY - DrawUtil.lineHeight - 3, MainCanvas.screenWidth, DrawUtil.lineHeight);
            DrawUtil.drawText(g, 0x666666, 0xFFFF00, label2, MainCanvas.centerX, startY, 33);
        }
        if (topImage != null){
            // Anchors 36 (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM) pin frame copies to the two bottom
            // corners; anchor 3 centers each icon inside its frame.
            DrawUtil.drawImage(g, GameState.frameImage, 0, 0, MainCanvas.screenHeight, 36);
            g.drawImage(topImage, GameState.frameImage.getWidth() / 2, MainCanvas.screenHeight - GameState.frameImage.getHeight()/2, 3);
        }
        if (bottomImage != null){
            DrawUtil.drawImage(g, GameState.frameImage, 2, MainCanvas.screenWidth, MainCanvas.screenHeight, 40);
            g.drawImage(bottomImage, MainCanvas.screenWidth - GameState.frameImage.getWidth() / 2, MainCanvas.screenHeight - GameState.frameImage.getHeight() / 2, 3);
        }

    }

    private void refresh() {
        // Clears before marking so slots from the previous index do not stay highlighted.
        BattleScreen.clearMarks(owner);
        byte[] targetSlots;
        if ((targetSlots = BattleScreen.getTargetSlots(mode, index)) != null)
            for (int i = 0; i < targetSlots.length; i++)
                BattleScreen.markSlot(owner, targetSlots[i]);
    }

    /**
     * Runs battle command c from a shortcut key. If c equals the active unit's current choice
     * (selectedIndex on side 1, targetIndex on side 2), it confirms through key 1004 instead.
     * Otherwise the panel removes itself from the stack unless c is 5 or 6, then calls the
     * command. Any other activeSide does nothing.
     */
    private void findPrevSelectable(int c) {
        if (owner.activeSide == 1) {
            if (c == owner.playerUnit.selectedIndex) {
                handleKey(1004);
                return;
            }
            if (c != 5 && c != 6) removeFromStack();
            BattleScreen.callCommand(owner, c);
        } else
        if (owner.activeSide == 2) {
            if (owner.companionUnit.targetIndex == c) {
                handleKey(1004);
                return;
            }
            if (c != 5 && c != 6) removeFromStack();
            BattleScreen.callCommand(owner, c);
        }
    }

    public final void handleKey(int key) {
        switch (key) {
        // While checkPowFull is false this reports event 9 to the listener; when it is true the
        // key is swallowed.
        case -7:
            if (!BattleScreen.checkPowFull(owner)) {
                notifyItemEvent(this, 9);
                return;
            }
            break;
        // Confirm keys: -6, the '5' key (53) and 1004, which findPrevSelectable also sends.
        case -6:
        case 53:
        case 1004: {
            Pet target;
            // A target with hasStatusD cannot be chosen; the shown message says it is frozen.
            if ((target = BattleScreen.getUnit(owner.unitCopies, index)) != null && target.hasStatusD()) {
                MainCanvas.instance.showMessage("处于冰冻状态，不能选择！");
                return;
            }
            Pet unit = BattleScreen.getUnit(owner.unitCopies, index);
            boolean skillEnabled = true;
            Object[] d_i_s;
            // Element 0 of the user data is the kind: 1 for a skill, 2 for an item. Any other kind
            // keeps skillEnabled true.
            switch (((Byte)(d_i_s = getUserData())[0]).byteValue()) {
            case 1:
                // A skill with a special effect is refused on a dead type-4 unit.
                skillEnabled = ((Skill)d_i_s[1]).hasSpecialEffect() && unit != null && unit.type == 4 && unit.isDead() ? false : true;
                break;

            case 2:
                if (unit == null) {
                    skillEnabled = false;
                } else {
                    short itemId = ((Short)d_i_s[1]).shortValue();
                    ItemSlot slot;
                    // Here the item is read from playerUnit, not from the session player used in
                    // findNextSelectable. Special consumables are refused on a dead type-4 unit,
                    // as with skills.
                    if (((Consumable)(slot = owner.playerUnit.getItem(itemId)).item).isSpecial() && unit.type == 4 && unit.isDead()) {
                        skillEnabled = false;
                    }
                }
                break;
            }
            if (!skillEnabled) return;
            // without ready, an empty or dead slot cannot be confirmed
            if (!ready && (owner.unitCopies[index] == null || owner.unitCopies[index].isDead())) break;
            // When checkPowFull holds, confirming also restarts battle timing. lastInputTime
            // becomes now and battleStartTime becomes now minus 4000 ms. Each unit and its copy
            // get lastTick = battleStartTime, and units not on the player side get nextTick =
            // lastTick + tickInterval * 10. For example, tickInterval 300 gives nextTick = now -
            // 1000 ms.
            if (BattleScreen.checkPowFull(owner)) {
                BattleScreen.getMessageBox(owner).duration = 0;
                owner.lastInputTime = System.currentTimeMillis();
                owner.battleStartTime = owner.lastInputTime - 4000L;
                for (int i = 0; i < owner.units.length; i++){
                    if (owner.units[i] != null) {
                        owner.units[i].lastTick = owner.battleStartTime;
                        // Expects unitCopies to have an entry wherever units does.
                        owner.unitCopies[i].lastTick = owner.battleStartTime;
                        if (!owner.isPlayerSide(owner.units[i]))
                            owner.unitCopies[i].nextTick = owner.unitCopies[i].lastTick + owner.unitCopies[i].tickInterval * 10;
                    }
                }
                GameState.locked = false;
                Player.markHintSeen();
            }
            // Event 0 tells the listener the target was confirmed; index holds the chosen slot.
            notifyItemEvent(this, 0);
            break;
        }
        // The '#' key (35) and the '0' key (48) run commands 6 and 5 directly without leaving the
        // panel.
        case 35:
            BattleScreen.callCommand(owner, 6);
            return;
        // The keys '*', '1', '3', '7' and '9' map to commands 4, 0, 1, 2 and 3 through
        // findPrevSelectable.
        case 42:
            findPrevSelectable(4);
            return;
        case 48:
            BattleScreen.callCommand(owner, 5);
            return;
        case 49:
            findPrevSelectable(0);
            return;
        // The owner computes the new slot, and refresh keeps the marks in step.
        case 50:
        case 1002:
            index = owner.shiftSlotLeft(index);
            refresh();
            return;
        case 51:
            findPrevSelectable(1);
            return;
        // Both sideways keys toggle within the pair 2k and 2k+1: slot 4 goes to 5 and slot 5 to 4,
        // whichever of the two keys is pressed.
        case 52:
        case 1000:
            if (index % 2 == 1)
                index--;
            else
                index++;
            refresh();
            return;
        case 54:
        case 1001:
            if (index % 2 == 0)
                index++;
            else
                index--;
            refresh();
            return;
        case 55:
            findPrevSelectable(2);
            return;
        case 56:
        case 1003:
            index = owner.shiftSlotRight(index);
            refresh();
            return;
        case 57:
            findPrevSelectable(3);
            return;
        default:
            break;
        }
    }

    /**
     * Besides the base preparation, removes the slot highlights that refresh placed on the owner.
     */
    public final void prepare() {
        super.prepare();
        BattleScreen.clearMarks(owner);
    }

    /**
     * Lets outside code clear the name bar. The string argument is not read and the result is
     * always null.
     */
    static String clearLabel(CursorPanel cursorPanel, 
    		String string) {
        cursorPanel.label2 = null;
        return null;
    }

}
