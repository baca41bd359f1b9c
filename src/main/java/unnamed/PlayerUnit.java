package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.Packet;

/**
 * Network game actor built on {@link Pet}.
 *
 * <p>PlayerUnit keeps a follow chain of other units ({@link #children}), an
 * optional partner pet, group data and a set of state flags, and draws itself
 * as a list row through {@link RowRenderer}.</p>
 */
public class PlayerUnit extends Pet implements RowRenderer {

    // ==================== Rendering Mode ==========================================
    public int renderMode;

    // ==================== Identity =================================================
    public int level;
    public BitmapText badge;
    public String subtitle;
    public byte onlineState;
    public String title;
    public String note;

    /**
     * Group membership id
     */
    public int groupId;
    public String groupName;

    // ==================== Appearance & State ======================================
    /**
     * Status icon type: 2 and 3 select an icon, below 0 clears the group data
     */
    public byte iconType;
    public byte rank;
    public byte kind;
    public byte subKind;
    public int index2;
    public int count;

    // ==================== Flags ====================================================
    private static final int ATTACHED = 2;
    private static final int SHOP_FLAG = 4;
    private static final int HIDDEN = 8;
    private static final int BLOCKED = 0x10;
    private static final int MARK = 0x40;

    /**
     * Bitmask of ATTACHED, SHOP_FLAG, HIDDEN, BLOCKED and MARK
     */
    public byte flags;

    // ==================== Follow-Chain ==============================================
    public int zone;
    private Vector children;

    // ==================== Cross-Entity Link ========================================
    public Pet2 partner;

    // ==================== Layout ===================================================
    private int extent;


    public PlayerUnit() {

        this((byte) 8);
    }

    public PlayerUnit(byte faction) {

        super(faction);
        renderMode = 0;
        level = 0;
        badge = null;
        subtitle = null;
        onlineState = 1;
        title = null;
        note = "";
        groupId = 0;
        iconType = 0;
        rank = 0;
        kind = 0;
        subKind = 0;
        index2 = 0;
        count = 0;
        flags = 0;
        zone = 0;
        children = null;
        partner = null;
        extent = 0;
    }

    // ==================== Model ====================================================

    /**
     * Rebuild the actor's appearance from its DNA data.
     */
    public void rebuildModel() {

        int runeType = SpriteSet.getLevel(dnaData);
        int profession = SpriteSet.getFieldValue(dnaData, (byte) 6);
        // A level outside 1 to 10, or a profession of 0, falls back to level 10.
        if (runeType <= 0 || runeType > 10 || profession == 0)
            runeType = 10;
        int rideVariant = SpriteSet.getFieldValue(dnaData, (byte) 15);
        String resource;
        // Sprite choice order: shop flag first, then ride variants 1 to 31, then the a_p_ sprite
        // by level.
        if (isShopSlot())
            resource = "a_shop_1";
        else if (rideVariant > 0 && rideVariant < 32)
            resource = new StringBuffer().append("a_ride_").append(rideVariant).toString();
        else
            resource = new StringBuffer().append("a_p_").append(runeType).toString();
        setModel(new SpriteSet(resource));
    }

    /**
     * Apply DNA bytes to the loaded model.
     */
    public void onModelReady() {

        // GameState.getHour() is compared against 25.
        boolean daymode = GameState.getHour() < 25;
        SpriteSet.applyBytes(getModel(), this.dnaData, daymode);
    }

    // ==================== Follow-Chain Queries ====================================

    /**
     * Whether this unit has a zone assigned (zone above 10000).
     */
    public final boolean isExtended() {

        // A zone of 10000 or below means no zone is assigned.
        return zone > 10000 ? true : false;
    }

    /**
     * Whether this unit leads its own chain (zone equals its own code).
     */
    public final boolean isCurrent() {

        if (!isExtended()) return false;
        // A unit leads its chain when its zone equals its own code.
        return zone == code ? true : false;
    }

    /**
     * Set the follow-chain parent ID.
     */
    public final void setZone(int zone) {

        this.zone = zone;
    }

    /**
     * Whether this unit leads a non-empty chain, or is attached to another one.
     */
    public final boolean hasQueuedChildren() {

        // True for a leader with at least one child, or for a non-leader whose attached flag is
        // set.
        return (isCurrent() && children != null && children.size() > 0) || (!isCurrent() && (flags & ATTACHED) == ATTACHED) ? true : false;
    }

    /**
     * Whether this unit is queued as a child in another unit's chain.
     */
    public final boolean isQueued() {

        return isExtended() && !isCurrent() && (flags & ATTACHED) == ATTACHED ? true : false;
    }

    public final void setQueued(boolean flag) {

        if (flag)
            flags = (byte) (flags | ATTACHED);
        else
            flags = (byte) (flags & ~ATTACHED);
    }

    /**
     * Whether the shop flag is set.
     */
    public final boolean isShopSlot() {

        return (flags & SHOP_FLAG) == SHOP_FLAG ? true : false;
    }

    /**
     * Set the shop-slot flag.
     */
    public final void setShopSlot(boolean flag) {

        if (flag)
            flags = (byte) (flags | SHOP_FLAG);
        else
            flags = (byte) (flags & ~SHOP_FLAG);
    }

    // ==================== Follow-Chain Operations ==================================

    /**
     * Attach a child actor to the end of this actor's follow chain.
     * Returns true if the child was not already in the chain.
     */
    public final boolean attachChild(PlayerUnit child) {

        if (children == null) children = new Vector();
        boolean added = addUnique(children, child);
        if (added) {
            child.setQueued(true);
            // The new child starts on the tile of the unit directly in front of it: the leader for
            // the first child, otherwise the previous last child.
            MovableActor anchor = children.size() <= 1 ? this : (PlayerUnit) children.elementAt(children.size() - 2);
            child.x = anchor.x;
            child.y = anchor.y;
            // Clearing the anchor's history makes the new child trail from the shared position
            // instead of replaying older steps.
            anchor.clearHistory();
            child.setDirection(anchor.direction);
        }
        return added;
    }

    /**
     * Detach a child and shift the rest of the chain forward.
     */
    public final void detachChild(PlayerUnit child) {

        if (children == null || children.size() == 0 || child == null)
            return;
        int childIndex = -1;
        for (int i = 0; i < children.size(); i++) {
            PlayerUnit unit = (PlayerUnit) children.elementAt(i);
            // Units are matched by code, not by reference, so two distinct objects with the same
            // code count as the same child.
            if (unit.code == child.code) {
                childIndex = i;
                break;
            }
        }
        if (childIndex == -1) return;
        // Walks from the tail towards the removed child so each successor takes over its
        // predecessor's history and position before that predecessor is overwritten. With children
        // A, B, C, D and B removed, D takes C's trail, then C takes B's.
        for (int i = children.size() - 1; i > childIndex; i--) {
            PlayerUnit succ = (PlayerUnit) children.elementAt(i);
            PlayerUnit pred = (PlayerUnit) children.elementAt(i - 1);
            for (int j = 0; j < pred.history.length; j++) {
                succ.history[j][0] = pred.history[j][0];
                succ.history[j][1] = pred.history[j][1];
            }
            succ.historyIndex = pred.historyIndex;
            succ.historyCount = pred.historyCount;
            succ.x = pred.x;
            succ.y = pred.y;
        }
        child.setQueued(false);
        // Snaps the detached child back onto the tile grid, so it stands on a whole tile once it
        // leaves the chain.
        child.x = child.getTileX() * TileMap.tileW;
        child.y = child.getTileY() * TileMap.tileH;
        child.clearHistory();
        child.syncPartner();
        // Removal comes after the shift loop, because the loop reads entries by their old indexes.
        children.removeElementAt(childIndex);
        // An empty chain is dropped to null, so the null checks elsewhere also cover "no
        // children", and the leader loses its attached flag.
        if (children.size() == 0) {
            children = null;
            clearHistory();
            syncPartner();
            setQueued(false);
        }
    }

    /**
     * Add a child to the vector if not already present (matched by code).
     */
    public static boolean addUnique(Vector children, PlayerUnit child) {

        if (child == null || children == null) return false;
        for (int i = 0; i < children.size(); i++) {
            PlayerUnit unit = (PlayerUnit) children.elementAt(i);
            if (unit.code == child.code) return false;
        }
        children.addElement(child);
        return true;
    }

    /**
     * Clear all children from the follow chain.
     */
    public final void clearChildren() {

        if (children == null) return;
        children.removeAllElements();
        children = null;
    }

    /**
     * Leave the current zone.
     *
     * <p>A chain leader detaches all of its children; an attached unit is
     * removed from its leader's chain, the units behind it taking up its
     * place. Units found for the old zone get {@code targetZone}, and this
     * unit's zone is cleared.</p>
     *
     * @param targetZone The zone id given to the units of the old zone.
     */
    public final void detachFromZone(int targetZone) {

        if (isExtended()) {
            if (hasQueuedChildren()) {
                PlayerUnit parent = GameState.findUnitById(zone);
                if (parent != null) {
                    if (isCurrent())
                        detachAllChildren();
                    else {
                        // Before leaving a chain, each unit behind this one moves to the spot of
                        // the unit in front of it and takes its facing, so the gap closes at once.
                        MovableActor unit = this;
                        PlayerUnit host = parent;
                        if (host.children != null && unit != null) {
                            // Lookup uses indexOf, so it matches by reference rather than by code;
                            // if this unit is absent the index is -1 and the loop starts at the
                            // head of the chain.
                            int index = host.children.indexOf(unit);
                            unit.clearHistory();
                            MovableActor prev = unit;
                            for (int i = index + 1; i < host.children.size(); i++) {
                                MovableActor child = (PlayerUnit) host.children.elementAt(i);
                                child.x = prev.x;
                                child.y = prev.y;
                                child.setDirection(prev.direction);
                                child.clearHistory();
                                prev = child;
                            }
                        }
                        parent.detachChild(this);
                    }
                }
                setQueued(false);
            }
            // Every unit still recorded under the old zone is moved to targetZone; this runs for
            // leaders and attached units alike.
            PlayerUnit[] children = GameState.findUnitsByGroup(zone);
            if (children != null) {
                for (int i = 0; i < children.length; i++)
                    children[i].zone = targetZone;
            }
            zone = 0;
        }
    }

    /**
     * Detach all children from this unit's chain.
     */
    public final void detachAllChildren() {

        if (children == null) return;
        // Always takes the head, because detachChild shifts the rest forward; the loop ends once
        // the chain has been dropped to null.
        PlayerUnit child = (PlayerUnit) children.elementAt(0);
        while (true) {
            detachChild(child);
            if (children == null || children.size() == 0) break;
            child = (PlayerUnit) children.elementAt(0);
        }
    }

    /**
     * Attach this unit to the chain of the unit its zone points to, if it is
     * marked as attached and does not lead its own chain.
     */
    public final void mergeIntoParent() {

        if (!hasQueuedChildren() || isCurrent()) return;
        PlayerUnit parent = GameState.findUnitById(zone);
        if (parent == null) return;
        parent.attachChild(this);
    }

    // ==================== Spatial / Sync ===========================================

    /**
     * Move follow-chain children to the last history position of the unit
     * in front of them, once that unit's history is full.
     */
    public final void relocateChildren() {

        if (children == null || children.size() == 0) return;
        MovableActor anchor = this;
        for (int i = 0; i < children.size(); i++) {
            PlayerUnit child = (PlayerUnit) children.elementAt(i);
            // A child moves only once its anchor's history is nearly full, at length - 1 entries;
            // otherwise the anchor stays unchanged for the next child.
            if (anchor.historyCount >= anchor.history.length - 1) {
                int[] position = anchor.getLastHistory();
                if (position != null) {
                    child.enqueueEvent(Packet.ofThreeInts(child.code, position[0], position[1], child.type));
                    // The anchor only advances when a position was applied, so a child that did
                    // not move does not become the reference for the one behind it.
                    anchor = child;
                }
            }
        }
    }

    /**
     * Align the partner pet's facing to face this unit.
     */
    public final void alignWithPartner() {

        if (partner == null) return;
        Pet2 partner = this.partner;
        int direction = compareDirection(new int[]{partner.getTileX(), partner.getTileY()}, new int[]{getTileX(), getTileY()});
        // Codes 4 and above mean a diagonal or the same tile, so no facing packet is sent.
        if (direction >= 4) return;
        partner.enqueueEvent(Packet.ofIntWithFlag(code, (byte) direction, partner.type));
    }

    /**
     * Align all follow-chain children to face the unit in front of them.
     */
    public final void alignChildren() {

        if (children == null || children.size() == 0) return;
        MovableActor anchor = this;
        for (int i = 0; i < children.size(); i++) {
            PlayerUnit child = (PlayerUnit) children.elementAt(i);
            int direction = compareDirection(new int[]{child.getTileX(), child.getTileY()}, new int[]{anchor.getTileX(), anchor.getTileY()});
            // Diagonal or coincident children keep their facing but still become the anchor for
            // the next child.
            if (direction >= 4) {
                anchor = child;
                continue;
            }
            child.enqueueEvent(Packet.ofIntWithFlag(child.code, (byte) direction, child.type));
            anchor = child;
        }
    }

    /**
     * Compute the direction code from {@code from} to {@code to}.
     *
     * @return 0-3 when the points share a row or column, 5-8 on diagonals,
     *         4 for the same position or invalid input.
     */
    private static int compareDirection(int[] from, int[] to) {

        if (from == null || to == null || from.length != 2 || to.length != 2) return 4;
        if (from[0] == to[0] && from[1] == to[1]) return 4;
        // On the same column: 3 when the target is above (smaller y), 2 when below. On the same
        // row: 1 when the target is to the left, 0 when to the right.
        if (from[0] == to[0]) return from[1] > to[1] ? 3 : 2;
        if (from[1] == to[1]) return from[0] > to[0] ? 1 : 0;
        // Diagonals: 5 means up-left and 6 down-left; 7 means up-right and 8 down-right.
        if (from[0] > to[0]) return from[1] > to[1] ? 5 : 6;
        if (from[0] < to[0]) return from[1] > to[1] ? 7 : 8;
        return 4;
    }

    /**
     * Whether another actor shares the same zone.
     */
    public final boolean isSameZoneAs(PlayerUnit other) {

        if (other == null) return false;
        // Both units need a real zone (above 10000), so two units with zone 0 never count as
        // sharing one.
        if (!isExtended() || !other.isExtended() || zone != other.zone) return false;
        return true;
    }

    /**
     * Number of children in the follow chain.
     */
    public final int getChildCount() {

        if (children == null) return 0;
        return children.size();
    }

    // ==================== Flag Setters ==============================================

    /**
     * Set or clear the hidden flag. Does NOT propagate
     * to children — use {@link #propagateHidden(boolean)} for that.
     */
    public final void setHidden(boolean flag) {

        if (flag)
            flags = (byte) (flags | HIDDEN);
        else
            flags = (byte) (flags & ~HIDDEN);
    }

    /**
     * Set or clear the blocked flag. Does NOT propagate to children.
     */
    public final void setBlocked(boolean flag) {

        if (flag)
            flags = (byte) (flags | BLOCKED);
        else
            flags = (byte) (flags & ~BLOCKED);
    }

    /**
     * Set or clear the marked flag.
     */
    public final void setMarked(boolean flag) {

        if (flag)
            flags = (byte) (flags | MARK);
        else
            flags = (byte) (flags & ~MARK);
    }

    /**
     * Whether this unit is marked.
     */
    public final boolean isMarked() {

        // MARK is 0x40, so the masked value stays positive even though flags is a signed byte.
        return (flags & MARK) > 0 ? true : false;
    }

    // ==================== Convenience Queries =======================================

    /**
     * Whether hidden or blocked (either flag).
     */
    public final boolean isHiddenOrBlocked() {

        return (flags & HIDDEN) > 0 || (flags & BLOCKED) > 0;
    }

    /**
     * Propagate a hidden flag value to children.
     */
    public final void propagateHidden(boolean flag) {

        if (children == null || children.size() == 0) return;
        for (int i = 0; i < children.size(); i++) {
            PlayerUnit child = (PlayerUnit) children.elementAt(i);
            child.setHidden(flag);
        }
    }

    /**
     * Load kind/subKind from the DNA data.
     */
    public final void loadStats() {

        this.subKind = (byte) SpriteSet.getVersionField(dnaData);
        this.kind = (byte) SpriteSet.getFlagBit(this.dnaData);
    }

    // ==================== Overrides =================================================

    public void update() {

        super.update();
        if (animation != null) animation.advance();
    }

    // ==================== RowRenderer Interface ===================================

    public final int getRowHeight() {

        return DrawUtil.lineHeight;
    }

    public final int getRowWidth() {

        return extent;
    }

    public final void drawRow(Graphics g, int x, int y, int width, boolean selected) {

        switch (renderMode) {
            case 1:
                if (this.iconType == 2) {
                    g.drawImage(GameState.statusIconA, x, y, 20);
                } else if (this.iconType == 3) {
                    g.drawImage(GameState.statusIconB, x, y, 20);
                }
                // The name is offset by the width of statusIconA plus 2 pixels even when no icon
                // is drawn, so names line up in a column.
                int nameX = x + (GameState.statusIconA.getWidth() + 2);
                g.setColor(0xFFFF00);
                g.drawString(label, nameX, y, 20);
                // Grade is centred at 5/8 of the row width and the online state at 7/8. With a
                // width of 160 that gives 100 and 140.
                g.drawString(new StringBuffer().append("").append(grade).toString(), x + (width * 5) / 8, y, 16 | 1);
                g.drawString((onlineState == 0 ? "不在线" : "在线"), x + (width * 7) / 8, y, 16 | 1);
                break;

            default:
                g.setColor(0xFFFF00);
                g.drawString(label, x, y, 20);
                // An onlineState of -1 hides the online text; any other nonzero value shows as
                // online.
                if (onlineState != -1) {
                    g.drawString((onlineState == 0 ? "不在线" : "在线"), x + width, y, 16 | 8);
                }
                int labelWidth = label.length() * DrawUtil.charWidth;
                if (subtitle != null && subtitle.length() > 0) {
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipW = g.getClipWidth();
                    int clipH = g.getClipHeight();
                    // The subtitle is clipped to the space left after the label and drawn after
                    // it; the previous clip is restored afterwards.
                    g.setClip(x + labelWidth, y, width - DrawUtil.stringWidth(label), DrawUtil.lineHeight);
                    g.setColor(0xFFFFFF);
                    g.drawString(new StringBuffer().append("(").append(subtitle).append(")").toString(), x + labelWidth, y, 20);
                    g.setClip(clipX, clipY, clipW, clipH);
                }
                break;
        }
    }

    public final void setSelectedIndex(int width) {

        this.extent = width;
    }

    // ==================== Partner ===================================================

    /**
     * Rebuild the partner pet's model from its DNA data and place it on this unit.
     */
    public final void transferToPartner() {

        if (partner == null) return;

        partner.setModel(SpriteSet.createFromBytesDefault(partner.dnaData));
        // Only the partner of the local player gets the onCopied call.
        if (partner == GameState.session.player.partner) partner.onCopied();
        partner.setDirection(getDirection());
        // The partner is made inactive and placed on this unit before its script is loaded.
        partner.setActive(false);
        partner.x = x;
        partner.y = y;
        partner.loadScript();
    }

    /**
     * Move the partner pet to this unit and drop a leading packet with
     * opcode 15 from its queue.
     */
    public final void syncPartner() {

        if (partner != null) {
            partner.x = x;
            partner.y = y;
            if (partner.eventQueue.size() > 0) {
                Packet packet = (Packet) partner.eventQueue.elementAt(0);
                // Only a leading packet with opcode 15 is dropped; one deeper in the queue stays.
                if (packet.opcode == 15) partner.eventQueue.removeElementAt(0);
            }
        }
    }

    /**
     * Move all children to this unit, clear their history and drop a
     * leading packet with opcode 15 from each queue.
     */
    public final void syncChildren() {

        if (children == null) return;
        for (int i = 0; i < children.size(); i++) {
            PlayerUnit child = ((PlayerUnit) children.elementAt(i));
            child.x = x;
            child.y = y;
            child.clearHistory();
            if (child.eventQueue.size() > 0) {
                Packet packet = ((Packet) child.eventQueue.elementAt(0));
                if (packet.opcode == 15) child.eventQueue.removeElementAt(0);
            }
        }
    }

    /** Access the follow-chain children vector. */
    public final Vector getChildren() {

        return children;
    }

    // ==================== Group Membership ==========================================

    /** Whether this unit belongs to a group. */
    public final boolean hasGroup() {

        return groupId > 0 ? true : false;
    }

    /** Whether this unit belongs to the specified group. */
    public final boolean matchesGroup(GuildRecord group) {

        // Membership needs both the group id and this unit's code to match the group's timestamp
        // field.
        return groupId == group.id && this.code == group.timestamp ? true : false;
    }

    /** Whether kind is 0. */
    public final boolean isBasic() {

        return this.kind == 0 ? true : false;
    }

    /**
     * Set the status icon type. A type below 0 clears the group data.
     */
    public final void setIconType(byte type) {

        // Any negative type resets the whole group state; nonnegative values are stored as given.
        if (type < 0) {
            groupId = 0;
            groupName = null;
            rank = 0;
            iconType = 0;
        } else
            iconType = type;
    }

    // ==================== Drawing ===================================================

    public final void paint(Graphics g, int cx, int cy) {

        super.paint(g, cx, cy);
    }

    /**
     * Break the link between this unit and its partner pet.
     */
    public final void unlinkPartner() {

        if (partner == null) return;
        partner.animation = null;
        partner.clearActive();
        partner = null;
    }

    // ==================== PlayerUnit-only Getters / Setters ========================

    /** Set character level and rebuild the level badge text. */
    public final void setLevel(int level) {

        this.level = level;
        this.badge = new BitmapText(DrawUtil.levelText(level), GameState.font);
    }

    /** Whether the character is male (kind 1; kind 0 is female). */
    public final boolean isMale() {

        return kind == 1;
    }

    /** Female characters wear the alternative model of an equipment piece. */
    public final boolean useAltSlot() {

        return kind == 0;
    }

    /** Get character level. */
    public final int getLevel() {

        return level;
    }
}
