/*
 * Character creation form with five option rows (sect, sex, hair type, colour, face), a name
 * field, a create button, a sect description panel and an avatar preview. The constructor picks
 * random starting values, then calls refresh to build the avatar, layout to place the items, and
 * updateDescription to fill the text panel. Left and right keys, or touches on a row, call
 * prevSelectableIndex or selectNext, which step the focused row's value and update its text and
 * the preview. The create button turns the table indexes into hair and face ids, sends them with
 * the name in a Packet, and registers the owning GuildSeatScreen to handle the reply.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

public final class CreateRoleScreen extends Container implements ActionHandler {
    // columns: job, sex, model id, parts for slots 6, 2, 1, 5, result id
    static int[][] seatTable = new int[][]{{5, 1, 9, 1, 1, 6, 26}, {5, 0, 9, 1, 1, 6, 1}, {1, 1, 9, 7, 5, 1, 2}, {1, 0, 9, 7, 5, 1, 3}, {2, 1, 8, 1, 2, 2, 4}, {2, 0, 8, 1, 2, 2, 5}, {3, 1, 1, 2, 3, 3, 6}, {3, 0, 1, 2, 3, 3, 7}, {4, 1, 2, 1, 4, 4, 8}, {4, 0, 2, 1, 4, 4, 9}};
    /**
     * Each row is keyed by sex in column 0; columns 1 to 5 hold hair ids indexed by typeId, so
     * there are five hair choices per sex.
     */
    private static byte[][] hairTable;
    /**
     * Same layout as hairTable but read by mapFaceId: column 0 is the sex, columns 1 to 5 hold
     * face ids indexed by faceId.
     */
    public static final byte[][] colorTable;
    private ContentPanel panel = null;
    private ScrollListPanel descBox = null;
    /**
     * typeId, colorId and faceId are indexes the player steps through, not sprite ids; mapHairId
     * and mapFaceId turn the first and last into ids.
     */
    private int typeId = 0;
    private int colorId = 0;
    private int faceId = 0;
    /**
     * sex is 0 or 1 and picks the table row; job takes values 1 to 5, and the constructor and
     * stepping code never land on 3.
     */
    private byte sex = 1;
    private byte job = 5;
    /**
     * Preview selector, created lazily by refresh and then reused; only its model is swapped when
     * the job changes.
     */
    private Selector avatar = null;
    private int rowHeight;
    private int rowGap;
    private int labelWidth;
    private int offsetX2;
    private int fieldWidth;
    private int valueWidth;
    private Button nameField;
    private Button createButton;
    private GuildSeatScreen owner;
    private BitmapText hairLabel;
    private BitmapText colorLabel;
    private BitmapText faceLabel;
    private BitmapText sexLabel;
    private BitmapText sectLabel;
    private BitmapText[] labels;
    /**
     * One value button per labels entry, in the same order, so rows[i], labels[i] and the
     * container's selected index i all refer to the same option.
     */
    private Button[] rows;
    private BitmapText nameLabel;
    private Image seatImage;

    public CreateRoleScreen(GuildSeatScreen owner) {
        super(36);
        this.rowHeight = DrawUtil.fontHeight + 4;
        this.rowGap = 2;
        this.labelWidth = 80;
        this.offsetX2 = 0;
        this.fieldWidth = 0;
        this.valueWidth = 0;
        this.nameField = new Button("");
        this.createButton = new Button(new BitmapText("创建角色", GameState.font));
        this.hairLabel = new BitmapText("发型", GameState.font);
        this.colorLabel = new BitmapText("颜色", GameState.font);
        this.faceLabel = new BitmapText("脸型", GameState.font);
        this.sexLabel = new BitmapText("性别", GameState.font);
        this.sectLabel = new BitmapText("门派", GameState.font);
        // This order fixes the row order: 0 sect, 1 sex, 2 hair, 3 colour, 4 face. The switch
        // cases in prevSelectableIndex and selectNext depend on it.
        this.labels = new BitmapText[]{this.sectLabel, this.sexLabel, this.hairLabel, this.colorLabel, this.faceLabel};
        this.rows = new Button[this.labels.length];
        this.nameLabel = new BitmapText("名字", GameState.font);
        this.seatImage = null;
        this.defaultType = 3;
        this.owner = owner;
        this.hoverText = new BitmapText("新建角色", GameState.font);
        this.fillColor = 2116168;
        this.setCaptionText("确定", "返回");
        this.seatImage = DrawUtil.loadImage("/seat.png");
        this.typeId = DrawUtil.randomRange(0, 4);
        this.faceId = DrawUtil.randomRange(0, 4);
        this.sex = (byte)DrawUtil.randomRange(0, 1);
        this.colorId = DrawUtil.randomRange(0, 3);
        this.job = (byte)DrawUtil.randomRange(1, 5);
        // job 3 is re-rolled to one of the other jobs
        if (this.job == 3) {
            // Worked re-roll: (3 + r) % 6 gives 4 for r 1, 5 for r 2, 0 for r 3 and 1 for r 4. The
            // increment for r above 2 lifts the last two to 1 and 2, so the result is 4, 5, 1 or
            // 2.
            int r = DrawUtil.randomRange(1, 4);
            this.job = (byte)((this.job + r) % 6);
            if (r > 2) {
                ++this.job;
            }
        }

        // refresh must run before layout, because layout hands this.avatar to the ContentPanel and
        // refresh is what creates it.
        this.refresh();
        this.layout();
        // Must follow layout, because it writes into descBox, which layout creates.
        this.updateDescription();
        this.setListener(this);
    }

    /**
     * Splits the width into a label column holding the avatar panel, a field column for the drawn
     * labels, and a value column of buttons, then stacks the name field, create button and
     * description panel below.
     */
    public final void layout() {
        this.labelWidth = 80;
        int nextY = this.EXTRA_HEIGHT + (this.rowGap << 1);
        this.fieldWidth = DrawUtil.lineHeight * 3;
        this.valueWidth = DrawUtil.lineHeight * 5;
        // offsetX2 is half the width left after borders and the three columns plus a 2-pixel gap.
        // Example with width 320, border 4 and lineHeight 16: field 48, value 80, (320 − 8 − 80 −
        // 48 − 2 − 80) / 2 = 51.
        this.offsetX2 = (this.getWidth() - (this.borderThickness << 1) - this.labelWidth - this.fieldWidth - 2 - this.valueWidth) / 2;
        if (this.offsetX2 > 20) {
            this.offsetX2 = 20;
            // With a wide screen the margin is capped at 20 and the spare width goes to the
            // columns, split 3/8 to fields and 5/8 to values. In the example above, remainW is 320
            // − 8 − 40 − 82 = 190, giving field 71 and value 118.
            int remainW = this.getWidth() - (this.borderThickness << 1) - (this.offsetX2 << 1);
            remainW -= this.labelWidth + 2;
            this.fieldWidth = remainW * 3 / 8;
            this.valueWidth = remainW * 5 / 8;
        }

        int x = this.borderThickness + this.offsetX2;
        // The avatar panel sits in the label column; its height is the five rows' total height
        // less the seat image height, leaving room for the seat drawn under it.
        this.panel = new ContentPanel(this.avatar);
        this.panel.drawBackground = false;
        this.panel.posX = x;
        this.panel.posY = nextY;
        this.panel.setWidth(this.labelWidth);
        this.panel.setHeight((this.rowHeight + this.rowGap) * this.labels.length - this.seatImage.getHeight());
        this.rows[0] = new Button(new BitmapText(GameState.sectName(this.job), GameState.font));
        this.rows[1] = new Button(new BitmapText(GameState.genderName(this.sex), GameState.font));
        this.rows[2] = new Button(new BitmapText(new StringBuffer().append("类型").append(this.typeId).toString(), GameState.font));
        this.rows[3] = new Button(new BitmapText(new StringBuffer().append("颜色").append(this.colorId).toString(), GameState.font));
        this.rows[4] = new Button(new BitmapText(new StringBuffer().append("类型").append(this.faceId).toString(), GameState.font));

        for(int i = 0; i < this.rows.length; ++i) {
            // Value buttons start right of the field column after a 2-pixel gap, one row step
            // (rowHeight + rowGap) apart.
            this.rows[i].posX = this.borderThickness + this.offsetX2 + this.labelWidth + this.fieldWidth + 2;
            this.rows[i].setWidth(this.valueWidth);
            this.rows[i].posY = nextY + i * (this.rowHeight + this.rowGap);
            this.rows[i].setHeight(this.rowHeight);
            // The rows are added before any other item, so the selected index 0 to 4 maps straight
            // onto rows and labels; paint and the step methods rely on this.
            this.addItem(this.rows[i]);
        }

        nextY += (this.rowHeight + this.rowGap) * this.rows.length;
        // The name field starts 3 pixels past the field column where paint draws the name label
        // box, and its width leaves the same outer margin on the right.
        this.nameField.posX = this.borderThickness + this.offsetX2 + this.fieldWidth + 2 + 3;
        this.nameField.posY = nextY;
        this.nameField.setWidth(this.getWidth() - (this.borderThickness + this.offsetX2 << 1) - this.fieldWidth - 2 - 5);
        this.nameField.setHeight(this.rowHeight);
        this.addItem(this.nameField);
        nextY += this.rowHeight + this.rowGap;
        this.createButton.posX = x;
        this.createButton.posY = nextY;
        // A width of getWidth minus twice posX leaves equal margins on both sides; descBox uses
        // the same rule.
        this.createButton.setWidth(this.getWidth() - (this.createButton.posX << 1));
        this.createButton.setHeight(this.rowHeight);
        this.addItem(this.createButton);
        nextY += this.rowHeight + this.rowGap + 4;
        this.descBox = new ScrollListPanel();
        this.descBox.fillColor = 4076587;
        this.descBox.posX = x;
        this.descBox.posY = nextY;
        this.descBox.setWidth(this.getWidth() - (this.descBox.posX << 1));
        // The description panel takes the height left below the create button, minus both borders,
        // the caption bar height UiComponent.defaultHeight and 5 more pixels.
        this.descBox.setHeight(this.getHeight() - 2 * this.borderThickness - nextY - UiComponent.defaultHeight - 5);
        this.addItem(this.descBox);
        this.addItem(this.panel);
        // The sect row has focus first.
        this.setSelectedItem(this.rows[0]);
    }

    public final void paint(Graphics g, int dx, int dy) {
        MainCanvas.fillBackground(g, 2116168);
        DrawUtil.drawBorder(g, this.descBox.posX - 4, this.descBox.posY - 4, this.descBox.getWidth() + 8, this.descBox.getHeight() + 8, DrawUtil.borderColor);
        // The seat image is centred horizontally under the avatar panel (anchor 17 is horizontal
        // centre plus top), 16 pixels above the panel's bottom.
        g.drawImage(this.seatImage, this.panel.posX + this.panel.getWidth() / 2, this.panel.posY + this.panel.getHeight() - 16, 17);
        super.paintItems(g, dx, dy);
        super.paint(g);
        // The same start position as layout is recomputed, so the hand-drawn label boxes line up
        // with the value buttons.
        int nextY = this.EXTRA_HEIGHT + (this.rowGap << 1);
        dx = this.borderThickness + this.offsetX2 + this.labelWidth;

        // dy is reused as the row index. The labels are not container items, so their boxes are
        // painted here on each call.
        for(dy = 0; dy < this.labels.length; ++dy) {
            g.setColor(3287822);
            g.drawRect(dx, nextY, this.fieldWidth, this.rowHeight);
            g.setColor(8021537);
            g.drawRect(dx + 1, nextY + 1, this.fieldWidth - 2, this.rowHeight - 2);
            g.setColor(3287822);
            g.fillRect(dx + 2, nextY + 2, this.fieldWidth - 3, this.rowHeight - 3);
            g.setColor(14996142);
            this.labels[dy].drawGlyphs(g, dx + (this.fieldWidth - this.nameLabel.getWidth()) / 2, nextY + this.rowHeight / 2, 6);
            // Arrows on both ends of the value button mark the focused row, and are only drawn
            // once arrowImage is loaded.
            if (this.getSelectedIndex() == dy && GameState.arrowImage != null) {
                DrawUtil.drawImage(g, GameState.arrowImage, dx + this.fieldWidth + 2 + 4, nextY + (this.rowHeight - GameState.arrowImage.getHeight()) / 2, 20);
                DrawUtil.drawImage(g, GameState.arrowImage, 2, dx + this.fieldWidth + 2 + this.valueWidth - 4, nextY + (this.rowHeight - GameState.arrowImage.getHeight()) / 2, 24);
            }

            nextY += this.rowHeight + this.rowGap;
        }

        // The name label box is drawn at the left margin, beside the name field.
        dx = this.borderThickness + this.offsetX2;
        g.setColor(3287822);
        g.drawRect(dx, nextY, this.fieldWidth, this.rowHeight);
        g.setColor(8021537);
        g.drawRect(dx + 1, nextY + 1, this.fieldWidth - 2, this.rowHeight - 2);
        g.setColor(3287822);
        g.fillRect(dx + 2, nextY + 2, this.fieldWidth - 3, this.rowHeight - 3);
        g.setColor(14996142);
        this.nameLabel.drawGlyphs(g, dx + (this.fieldWidth - this.nameLabel.getWidth()) / 2, nextY + this.rowHeight / 2, 6);
        super.paintBackground2(g);
    }

    public final void tick() {
        // Called each tick so the scroll position stays in range after the description text has
        // been replaced.
        this.descBox.clampScroll();
    }

    /**
     * Finds the seatTable row for the current job and sex and applies it to the avatar.
     * Precondition: job and sex must match a row, otherwise seatData stays null and reading d[2]
     * fails. All jobs 1 to 5 have rows for both sexes.
     */
    private void refresh() {
        byte job = this.job;
        byte gender = this.sex;
        byte nJob = job;
        int[] seatData = null;

        // find the seat row for the current job and sex
        for(int i = 0; i < seatTable.length; ++i) {
            if (seatTable[i][0] == nJob && seatTable[i][1] == gender) {
                seatData = seatTable[i];
                break;
            }
        }

        int[] data = seatData;
        int[] d = data;
        // The model name is "a_p_" plus column 2; for example, job 5 with sex 1 gives "a_p_9".
        String modelName = new StringBuffer().append("a_p_").append(d[2]).toString();
        if (this.avatar == null) {
            this.avatar = new Selector(modelName);
        }

        // The model is rebuilt only when the name changes. Both sexes of a job share column 2, so
        // toggling sex keeps the model and only reapplies parts.
        if (this.avatar.getModel() == null || !this.avatar.getModel().name.equals(modelName)) {
            this.avatar.text = modelName;
            this.avatar.setModel(new SpriteSet(modelName));
            this.avatar.getModel().initialize();
            // If no model is set after initialising, the method stops before touching any parts.
            if (this.avatar.getModel() == null) {
                return;
            }

            // A fresh model starts in play state 0, with part 0 in slots 12, 9, 10 and 8.
            this.avatar.setPlayState(0, true);
            this.avatar.getModel().setPart(0, 12);
            this.avatar.getModel().setPart(0, 9);
            this.avatar.getModel().setPart(0, 10);
            this.avatar.getModel().setPart(0, 8);
        }

        // Seat columns 3 to 6 fill slots 6, 2, 1 and 5 on every call, including when the model was
        // reused.
        this.avatar.getModel().setPart(d[3], 6);
        this.avatar.getModel().setPart(d[4], 2);
        this.avatar.getModel().setPart(d[5], 1);
        this.avatar.getModel().setPart(d[6], 5);
        this.applyAvatarLook(this.avatar);
        this.avatar.getModel().resolveParts();
    }

    /**
     * Maps typeId and faceId through the tables for the current sex, puts the hair in slot 3
     * tinted with colorId and the face in slot 4, then resolves parts. It does nothing when the
     * selector or its model is missing. After the shuffling of locals, nBody holds typeId and
     * nHead holds faceId.
     */
    private void applyAvatarLook(Selector paramSelector) {
        int nType = this.typeId;
        int nBody = this.faceId;
        int nHead = this.sex;
        int nLut = this.colorId;
        byte nSex = (byte)nHead;
        nHead = nBody;
        nBody = nType;
        Selector nPicker = paramSelector;
        if (paramSelector != null && nPicker.getModel() != null) {
            byte nHair = mapHairId(nBody, nSex);
            byte nFace = mapFaceId(nHead, nSex);
            SpriteSet nSprite = nPicker.getModel();
            SpriteSet sprite = nSprite;
            if (nSprite != null) {
                sprite.setPartColored(nHair, nLut, 3);
                sprite.setPart(nFace, 4);
                sprite.resolveParts();
            }
        }
    }

    /**
     * Scans for the row whose column 0 equals sex and returns column typeId + 1. For example, sex
     * 1 with typeId 2 reads hairTable[0][3], which is 2. An out-of-range typeId falls back to
     * column 1, and a sex with no row returns 4 for 0 or 20 otherwise.
     */
    static byte mapHairId(int typeId, int sex) {
        int l = 0;
        while(l < hairTable.length) {
            if (sex == hairTable[l][0]) {
                if (typeId < 0 || typeId >= hairTable[l].length - 1) {
                    return hairTable[l][1];
                }

                return hairTable[l][typeId + 1];
            }

            ++l;
        }

        return (byte)(sex == 0 ? 4 : 20);
    }

    /**
     * Works like mapHairId on colorTable. For example, sex 0 with faceId 4 reads colorTable[1][5],
     * which is 9. Out-of-range ids fall back to column 1, and an unmatched sex gives 3 or 6.
     */
    private static byte mapFaceId(int faceTypeId, int genderIndex) {
        int i = 0;
        while(i < colorTable.length) {
            if (genderIndex == colorTable[i][0]) {
                if (faceTypeId < 0 || faceTypeId >= colorTable[i].length - 1) {
                    return colorTable[i][1];
                }

                return colorTable[i][faceTypeId + 1];
            }

            ++i;
        }

        return (byte)(genderIndex == 0 ? 3 : 6);
    }

    /**
     * Paints the title at the top centre, two vertical lines at each screen edge, and a header
     * strip: midTile is repeated from x = nCapsW, and leftCap and rightCap are drawn at the left
     * and again right-anchored (anchor 24) at the right edge.
     */
    protected final void paintBackground(Graphics g) {
        MainCanvas.fillBackground(g, 2116168);
        DrawUtil.drawTitle(g, label, MainCanvas.centerX, 0, 17);
        g.setColor(3370351);
        g.drawLine(0, 0, 0, MainCanvas.screenHeight);
        g.drawLine(MainCanvas.screenWidth - 1, 0, MainCanvas.screenWidth - 1, MainCanvas.screenHeight);
        g.setColor(2777183);
        g.drawLine(2, 0, 2, MainCanvas.screenHeight);
        g.drawLine(MainCanvas.screenWidth - 3, 0, MainCanvas.screenWidth - 3, MainCanvas.screenHeight);
        int nCapsW = GameState.leftCap.getWidth() + GameState.rightCap.getWidth();
        // Example: screen 240, caps 20 + 20 = 40, tile 16 gives (240 − 80) / 16 + 1 = 11 tiles
        // from x 40; the extra tile covers any remainder of the division.
        int nTiles = (MainCanvas.screenWidth - (nCapsW << 1)) / GameState.midTile.getWidth() + 1;

        int i;
        for(i = 0; i < nTiles; ++i) {
            g.drawImage(GameState.midTile, nCapsW + i * GameState.midTile.getWidth(), 0, 20);
        }

        DrawUtil.drawImage(g, GameState.leftCap, 0, 0, 0, 20);
        DrawUtil.drawImage(g, GameState.leftCap, 2, MainCanvas.screenWidth, 0, 24);
        i = GameState.leftCap.getWidth();
        DrawUtil.drawImage(g, GameState.rightCap, 0, i, 0, 20);
        DrawUtil.drawImage(g, GameState.rightCap, 2, MainCanvas.screenWidth - i, 0, 24);
        DrawUtil.drawImage(g, null, 0, 0, MainCanvas.screenHeight, 36);
        DrawUtil.drawImage(g, null, 2, MainCanvas.screenWidth, MainCanvas.screenHeight, 40);
    }

    /**
     * Steps the focused row's value backwards and refreshes whatever that value affects: the sect
     * also changes the description, while hair, colour and face only reapply the look.
     */
    private void prevSelectableIndex() {
        int sel;
        switch(sel = this.getSelectedIndex()) {
            case 0:
                // job 3 is skipped
                if (this.job == 4) {
                    this.job -= 2;
                } else {
                    // This equals (job + 3) % 5 + 1, so 5 becomes 4, 2 becomes 1 and 1 becomes 5.
                    // Together with the case for 4, the cycle is 5, 4, 2, 1, 5.
                    this.job = (byte)((this.job - 1 + 5 - 1) % 5 + 1);
                }

                this.rows[sel].setText(new BitmapText(GameState.sectName(this.job), GameState.font));
                this.refresh();
                this.updateDescription();
                return;
            case 1:
                // Sex only toggles between 0 and 1. It refreshes the avatar but not the
                // description, which depends on job alone.
                this.sex = (byte)(1 - this.sex);
                this.refresh();
                this.rows[sel].setText(new BitmapText(GameState.genderName(this.sex), GameState.font));
                return;
            case 2:
                // typeId ranges from 0 to 4, the hair row length minus the key column. Adding that
                // width before the modulo keeps the result non-negative: 0 gives (0 − 1 + 5) % 5 =
                // 4.
                this.typeId = (this.typeId - 1 + hairTable[0].length - 1) % (hairTable[0].length - 1);
                this.applyAvatarLook(this.avatar);
                this.rows[sel].setText(new BitmapText(new StringBuffer().append("类型").append(this.typeId).toString(), GameState.font));
                return;
            case 3:
                // colorId wraps within 0 to 3, so 0 steps back to 3.
                this.colorId = (this.colorId - 1 + 4) % 4;
                this.applyAvatarLook(this.avatar);
                this.rows[sel].setText(new BitmapText(new StringBuffer().append("颜色").append(this.colorId).toString(), GameState.font));
                return;
            case 4:
                // faceId wraps over colorTable's five value columns, so 0 steps back to 4.
                this.faceId = (this.faceId - 1 + colorTable[0].length - 1) % (colorTable[0].length - 1);
                this.applyAvatarLook(this.avatar);
                this.rows[sel].setText(new BitmapText(new StringBuffer().append("类型").append(this.faceId).toString(), GameState.font));
            default:
        }
    }

    /**
     * Forward counterpart of prevSelectableIndex, using the same row cases.
     */
    private void selectNext() {
        int sel;
        switch(sel = this.getSelectedIndex()) {
            case 0:
                // job 3 is skipped
                if (this.job == 2) {
                    this.job += 2;
                } else {
                    // This reduces to job % 5 + 1, so 1 becomes 2, 4 becomes 5 and 5 becomes 1.
                    // With the case for 2, the cycle is 1, 2, 4, 5, 1.
                    this.job = (byte)((this.job - 1 + 1) % 5 + 1);
                }

                this.rows[sel].setText(new BitmapText(GameState.sectName(this.job), GameState.font));
                this.refresh();
                this.updateDescription();
                return;
            case 1:
                this.sex = (byte)(1 - this.sex);
                this.refresh();
                this.rows[sel].setText(new BitmapText(GameState.genderName(this.sex), GameState.font));
                return;
            case 2:
                // Reduces to (typeId + 1) % 5, so 4 wraps to 0.
                this.typeId = (this.typeId + 1 + hairTable[0].length - 1) % (hairTable[0].length - 1);
                this.applyAvatarLook(this.avatar);
                this.rows[sel].setText(new BitmapText(new StringBuffer().append("类型").append(this.typeId).toString(), GameState.font));
                return;
            case 3:
                this.colorId = (this.colorId + 1 + 4) % 4;
                this.applyAvatarLook(this.avatar);
                this.rows[sel].setText(new BitmapText(new StringBuffer().append("颜色").append(this.colorId).toString(), GameState.font));
                return;
            case 4:
                this.faceId = (this.faceId + 1 + colorTable[0].length - 1) % (colorTable[0].length - 1);
                this.applyAvatarLook(this.avatar);
                this.rows[sel].setText(new BitmapText(new StringBuffer().append("类型").append(this.faceId).toString(), GameState.font));
            default:
        }
    }

    private void updateDescription() {
        // Replaces the panel's content with the sect description for the current job.
        String desc = GameState.sectDescription(this.job);
        this.descBox.setItemsFromText(desc);
    }

    /**
     * Leaves 1 to 4 unchanged, turns 5 into 6, and returns 0 for any other value.
     */
    public static byte toJobCode(byte type) {
        switch(type) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Swaps 1 and 5, leaves 2 to 4 unchanged, and returns 0 for anything else.
     */
    public static byte fromJobCode(byte jobType) {
        switch(jobType) {
            case 1:
                return 5;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Returns column 6 of the first row matching job and sex, or 0 when none matches; for example,
     * type 5 with sex 1 gives 26.
     */
    public static int getModelId(byte type, byte styleName) {
        for(int i = 0; i < seatTable.length; ++i) {
            if (seatTable[i][0] == type && seatTable[i][1] == styleName) {
                return seatTable[i][6];
            }
        }

        return 0;
    }

    /**
     * Only screens with defaultType 3, which the constructor sets, are handled. Event 9 closes the
     * screen, event 4 accepts text input, event 5 cancels it, and any other event acts on the
     * focused item.
     */
    public final void handle(Container screen, UiComponent component, int event) {
        CreateRoleScreen form;
        switch(screen.defaultType) {
            case 3:
                form = (CreateRoleScreen) screen;
                UiComponent clicked = form.getFocusTarget();
                if (event == 9) {
                    this.removeFromStack();
                    return;
                }

                if (event == 4) {
                    String text = InputForm.getInput();
                    form.nameField.setText(text);
                    // Clearing the input panel's listener and showing the canvas again ends the
                    // text entry step.
                    MainCanvas.instance.inputPanel.listener = null;
                    MainMIDlet.display.setCurrent(MainCanvas.instance);
                    return;
                }

                if (event == 5) {
                    MainCanvas.instance.inputPanel.listener = null;
                    MainMIDlet.display.setCurrent(MainCanvas.instance);
                    return;
                }

                int i;
                UiComponent row;
                for(i = 0; i < this.rows.length; ++i) {
                    row = this.rows[i];
                    if (clicked == row) {
                        // The row's containsPoint and containsRightHalf tests choose between
                        // stepping the value back and stepping it forward.
                        if (row.containsPoint(0, 0)) {
                            this.prevSelectableIndex();
                        } else if (row.containsRightHalf(0, 0)) {
                            this.selectNext();
                        }
                    }
                }

                if (clicked == this.nameField) {
                    String nameText = form.nameField.getText();
                    // Opens the text input prefilled with the current name and switches the
                    // display to it; the result comes back through this handler as event 4 or 5.
                    MainCanvas.instance.inputPanel = InputForm.show(form, "角色名称", "角色名称", nameText, 8, 0);
                    MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
                    return;
                }

                if (clicked == this.createButton) {
                    String name = form.nameField.getText();
                    // A null or blank name stops here with a prompt; otherwise the name is sent
                    // trimmed.
                    if (name == null || name.trim().length() == 0) {
                        MainCanvas.instance.showMessage("请输入角色名称");
                        return;
                    }

                    // The packet carries sprite ids, not indexes, so hair and face are mapped
                    // through the tables for the chosen sex.
                    byte realHair = mapHairId(form.typeId, form.sex);
                    byte faceId = mapFaceId(form.faceId, form.sex);
                    Packet request;
                    // The owner is registered as the callback for this packet before the packet is
                    // pushed.
                    GameState.registerCallback(request = Packet.ofNamedFlags(name.trim(), form.sex, form.job, realHair, faceId, (byte)this.colorId), this.owner);
                    MainCanvas.instance.pushScreen(true, request);
                }
                default:
                    break;
        }
    }

    public final void handle(Container form) {
        form.removeFromStack();
    }

    /**
     * Keys '4' and 1000 step back, keys '6' and 1001 step forward, and every other key goes to the
     * container's default handling.
     */
    public final void handleKey(int event) {
        switch(event) {
            case '4':
            case 1000:
                this.prevSelectableIndex();
                return;
            case '6':
            case 1001:
                this.selectNext();
                return;
            default:
                super.handleKey(event);
        }
    }

    /**
     * Returns the sex whose hair row lists the id: 1 for the first row, 0 for the second, and 2
     * when neither does. Column 0 is skipped, so only hair ids match. For example, 26 gives 1, 29
     * gives 0, and 4 gives 0.
     */
    public static int findNextSelectable(int candidateId) {
        int i;
        for(i = 1; i < hairTable[0].length; ++i) {
            if (hairTable[0][i] == candidateId) {
                return 1;
            }
        }

        for(i = 1; i < hairTable[1].length; ++i) {
            if (hairTable[1][i] == candidateId) {
                return 0;
            }
        }

        return 2;
    }

    static {
        // Row order matters: the step methods take the column count from row 0.
        hairTable = new byte[][]{{1, 20, 1, 2, 3, 26}, {0, 4, 5, 6, 7, 29}};
        colorTable = new byte[][]{{1, 6, 1, 2, 7, 5}, {0, 3, 4, 10, 8, 9}};
    }
}
