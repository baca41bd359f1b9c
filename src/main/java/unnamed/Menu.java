/*
 * Builds an in-game grid menu of labelled buttons: a main grid plus three submenu grids that
 * replace it in place. Selections are routed to screens, dialogs, input forms or server packets.
 * layout() turns the current String[][] into positioned Buttons, disables some by player level or
 * map type, and marks buttons named in two name lists; paint() draws a frame, a three-row coin
 * panel, titles and numbered key badges. handleKey() maps digit and arrow keys to item indices.
 * handle(Container, UiComponent, int) receives this menu's own events, the results of input forms
 * it opens, and the events of every ChoiceDialog it opens, which it tells apart by the dialog's
 * defaultType. State such as pendingCurrency and the focused button carries a choice from one step
 * of such a chain to the next, and handle(Container) backs out of a submenu to the main grid.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

/**
 * Implements three listener interfaces. Its own items and most dialogs it opens get this object as
 * their ActionHandler, so one handle method sees all of their events.
 */
public final class Menu extends Container implements SelectionListener, ActionHandler, ActionListener {

    /**
     * Horizontal gap in pixels between button columns. paint also uses it as the margin between
     * the grid and its frame.
     */
    private int itemGap;

    /**
     * Vertical gap between button rows. paint also uses it to lift the title text above the frame.
     */
    private int rowGap;

    /**
     * Height of every button: font height plus 8. Column width is the fixed 50 used throughout
     * layout and paint.
     */
    private final int itemHeight;

    /**
     * Background colour copied onto each Button in layout(). Changing it afterwards only affects
     * buttons built by a later layout.
     */
    private int focusColor2;

    private int borderColor;

    private int lineColor;

    private int highlightColor2;

    /**
     * The same array instance is assigned to two colour fields of every button, so all buttons
     * share it.
     */
    private int[] gradientColors;

    /**
     * When true, paint draws a frame around the grid, and the title is placed relative to the
     * frame top instead of the grid top.
     */
    public boolean showFrame;

    /**
     * Enables the coin panel under the frame, which is drawn only while the main grid is showing.
     */
    public boolean showHints;

    /**
     * Labels built once in the first constructor from the player's gold, silver and copper counts.
     * Nothing here rebuilds them, so they show the values from when the menu was created.
     */
    private BitmapText hintLabelTop;

    private BitmapText hintLabelMiddle;

    private BitmapText hintLabelBottom;

    /**
     * Top-left corner of the button grid, computed by layout(). It stays 0 until a non-empty grid
     * has been laid out, and paint bases the frame and panel on it.
     */
    private int startX;

    private int startY;

    /**
     * Captured once from GameState.session.player at construction. layout, onShow and handleKey
     * read level and hint flags through it, while several handle branches read
     * GameState.session.player again.
     */
    private Player player;

    /**
     * The grid currently on screen. It is compared by reference against the four grids below to
     * decide which menu is active, so those arrays must never be copied.
     */
    private String[][] menuItems;

    /**
     * Each named grid is built once, in the first constructor only. The other constructor leaves
     * them null.
     */
    private String[][] mainMenu;

    private String[][] roleMenu;

    private String[][] socialMenu;

    private String[][] systemMenu;

    /**
     * Labels whose buttons get enableLimit(true) and setInfinite() in layout; a null or empty list
     * marks nothing.
     */
    private Vector enabledNames;

    /**
     * Labels whose button layout makes the selected item, again matched by exact string equality.
     */
    private Vector disabledNames;

    /**
     * Starts true. Once disableInput has run, handleKey lets through only a narrow set of keys.
     */
    private boolean inputEnabled;

    /**
     * Fixed heading drawn above any grid other than the main one; hoverText, set by setTitle, is
     * drawn separately below it.
     */
    private BitmapText titleLabel;

    /**
     * Starts at -1. Picks 2 and 3 in the type-163 dialog set it to 1 or 2, and the input-form
     * result for the button that opened that dialog sends it as the byte field of the exchange
     * packet.
     */
    private byte pendingCurrency;

    /**
     * Main constructor: sets defaults, builds the coin labels and four grids, shows the main grid
     * and registers itself as its own item handler.
     */
    public Menu(Vector enabledNames, Vector disabledNames) {
        super(39, true);
        this.itemGap = 8;
        this.rowGap = 5;
        this.itemHeight = DrawUtil.fontHeight + 8;
        this.focusColor2 = 2841186;
        this.borderColor = 930875;
        this.lineColor = 16503395;
        this.highlightColor2 = 16503395;
        this.gradientColors = new int[]{5683597, 1713691};
        this.showFrame = true;
        this.showHints = true;
        this.startX = 0;
        this.startY = 0;
        this.player = GameState.session.player;
        this.enabledNames = null;
        this.disabledNames = null;
        this.inputEnabled = true;
        // The heading text matches the one passed to setTitle two lines below, so on the main grid
        // hoverText and titleLabel start out alike.
        this.titleLabel = new BitmapText("\u4e3b\u83dc\u5355", GameState.font);
        this.pendingCurrency = -1;
        this.setTitle("\u4e3b\u83dc\u5355");
        // These assignments must come before setItems below, because layout() reads both lists
        // while creating buttons.
        this.enabledNames = enabledNames;
        this.disabledNames = disabledNames;
        // Appending "" through a StringBuffer turns the numeric coin count into its decimal text.
        this.hintLabelTop = new BitmapText(new StringBuffer().append(GameState.session.player.getCoinGold()).append("").toString(), GameState.font);
        this.hintLabelMiddle = new BitmapText(new StringBuffer().append(GameState.session.player.getCoinSilver()).append("").toString(), GameState.font);
        this.hintLabelBottom = new BitmapText(new StringBuffer().append(GameState.session.player.getCoinCopper()).append("").toString(), GameState.font);
        // Four rows of three gives 12 buttons, exactly the number of keys handleKey maps (1 to 9,
        // *, 0 and #).
        this.mainMenu = new String[][]{{"\u88c5\u5907", "\u4eba\u7269", "\u793e\u4ea4"}, {"\u80cc\u5305", "\u5ba0\u7269", "\u81ea\u5236"}, {"\u4efb\u52a1", "\u6d3b\u52a8", "\u7cfb\u7edf"}, {"\u5145\u503c", "\u5e2e\u6d3e", "\u5546\u57ce"}};
        // Empty strings keep the grid rectangular, which the index arithmetic in layout and
        // handleKey needs. Their buttons are still created, but handle ignores them because it
        // requires non-blank text.
        this.roleMenu = new String[][]{{"\u88c5\u5907", "\u5c5e\u6027", "\u7b7e\u540d"}, {"\u6280\u80fd", "\u6446\u644a", "\u81ea\u5236"}, {"\u589e\u76ca", "", ""}};
        this.socialMenu = new String[][]{{"\u804a\u5929", "\u90ae\u7bb1", "\u597d\u53cb"}, {"\u961f\u4f0d", "", ""}, {"", "", ""}};
        this.systemMenu = new String[][]{{"\u8bbe\u7f6e", "\u5237\u65b0", "\u5ba2\u670d"}, {"\u5730\u56fe", "\u7ed1\u5b9a", "\u5151\u6362"}, {"\u590d\u4f4d", "\u5e2e\u52a9", "\u9000\u51fa"}, {"\u4fdd\u62a4\u9501", "\u5feb\u6377\u952e", "\u627eNPC"}};
        // setItems clears existing items before laying out, so the grid always starts from an
        // empty container.
        this.setItems(this.mainMenu);
        this.setCaptionText("\u786e\u5b9a", "\u8fd4\u56de");
        this.setListener((ActionHandler) this);
    }

    /**
     * Without name lists, layout marks and preselects no button.
     */
    public Menu() {
        this(null, null);
    }

    /**
     * Lays out a caller-supplied grid. It builds none of the four named grids and sets neither
     * hoverText nor a listener, and it calls layout() without clearing, which is fine only because
     * the container is new.
     */
    public Menu(String[][] menuItems) {
        super(39, true);
        this.itemGap = 8;
        this.rowGap = 5;
        this.itemHeight = DrawUtil.fontHeight + 8;
        this.focusColor2 = 2841186;
        this.borderColor = 930875;
        this.lineColor = 16503395;
        this.highlightColor2 = 16503395;
        this.gradientColors = new int[]{5683597, 1713691};
        this.showFrame = true;
        this.showHints = true;
        this.startX = 0;
        this.startY = 0;
        this.player = GameState.session.player;
        this.enabledNames = null;
        this.disabledNames = null;
        this.inputEnabled = true;
        this.titleLabel = new BitmapText("\u4e3b\u83dc\u5355", GameState.font);
        this.pendingCurrency = -1;
        this.menuItems = menuItems;
        this.layout();
        this.setCaptionText("\u786e\u5b9a", "\u8fd4\u56de");
    }

    /**
     * Shows at most one chat hint, by priority: the attribute or talent flag first, then the equip
     * flag, then the newbie-bag flag.
     */
    public final void onShow() {
        if (this.player.attributeHintShown || this.player.talentHintShown) {
            MainCanvas.instance.showChatText("\u8bf7\u6309\u4e0b\u4eba\u7269\u9009\u9879");
        } else if (this.player.equipHintShown) {
            MainCanvas.instance.showChatText("\u8bf7\u6309\u4e0b\u88c5\u5907\u9009\u9879");
        } else if (this.player.newbieBagHintShown) {
            MainCanvas.instance.showChatText("\u8bf7\u6309\u4e0b\u80cc\u5305\u9009\u9879");
        }

    }

    /**
     * Creates one Button per grid cell in row-major order, then applies the name lists. The item
     * index of cell (row, col) is therefore row * columns + col, which handleKey, paint badges and
     * handle(Container) all rely on.
     */
    public final void layout() {
        // An empty grid or empty first row adds nothing and keeps the previous startX/startY.
        if (this.menuItems != null && this.menuItems.length > 0 && this.menuItems[0].length > 0) {
            // Centres the grid horizontally from the first row's width. Example: screen 240 wide,
            // 3 columns: (240 - 150 - 16) / 2 = 37.
            this.startX = (this.getWidth() - 50 * this.menuItems[0].length - this.itemGap * (this.menuItems[0].length - 1)) / 2;
            // Divides the spare height by 3, so the grid sits about a third of the way down rather
            // than centred. Example: height 320, itemHeight 24, 4 rows: (320 - 96 - 15) / 3 = 69.
            this.startY = (this.getHeight() - this.itemHeight * this.menuItems.length - this.rowGap * (this.menuItems.length - 1)) / 3;

            int i;
            int j;
            for (i = 0; i < this.menuItems.length; ++i) {
                for (j = 0; j < this.menuItems[i].length; ++j) {
                    Button btn = new Button();
                    btn.backgroundColor = this.focusColor2;
                    btn.borderColor = this.borderColor;
                    btn.textColor4 = this.lineColor;
                    btn.highlightColor = this.highlightColor2;
                    btn.focusBorderColors = this.gradientColors;
                    btn.borderColors2 = this.gradientColors;
                    btn.setText(new BitmapText(this.menuItems[i][j], GameState.font));
                    // Column j is placed 58 pixels further right per step with the default gap.
                    // Example: j = 2 gives 37 + 116 = 153.
                    btn.posX = this.startX + (50 + this.itemGap) * j;
                    btn.posY = this.startY + (this.itemHeight + this.rowGap) * i;
                    btn.setWidth(50);
                    btn.setHeight(this.itemHeight);
                    // addItem order defines each button's index, so the loop order of rows then
                    // columns must stay as it is.
                    this.addItem(btn);
                    String s = this.menuItems[i][j];
                    Button mi = btn;
                    // Gating applies only below level 16; from level 16 on, every button keeps
                    // animated as created. handle() ignores selection of any button whose animated
                    // flag is false.
                    if (s != null && !s.equals("") && this.player.level < 16) {
                        if (s.equals("\u4eba\u7269")) {
                            if (this.player.level < 2) {
                                mi.animated = false;
                            }
                        } else if (s.equals("\u5ba0\u7269")) {
                            if (this.player.level < 5) {
                                mi.animated = false;
                            }
                        } else if (s.equals("\u5e2e\u6d3e")) {
                            // This button stays enabled if the player has a group, even below
                            // level 10.
                            if (!this.player.hasGroup() && this.player.level < 10) {
                                mi.animated = false;
                            }
                        } else if (s.equals("\u81ea\u5236")) {
                            if (this.player.level < 10) {
                                mi.animated = false;
                            }
                        } else if (!s.equals("\u5145\u503c") && !s.equals("\u5546\u57ce")) {
                            if (TileMap.isSpecialType(GameState.tileMap.mapType) && this.menuItems == this.socialMenu) {
                                if (!s.equals("\u804a\u5929")) {
                                    mi.animated = false;
                                }
                            } else if ((s.equals("\u6d3b\u52a8") || s.equals("\u6446\u644a")) && !Player.isTipSeen()) {
                                mi.animated = false;
                            }
                        } else if (TileMap.isSpecialType(GameState.tileMap.mapType)) {
                            mi.animated = false;
                        }
                    }
                }
            }

            // i is reused to hold the item count, so the getItem calls below stay within range.
            i = this.size();

            for (j = 0; j < this.menuItems.length; ++j) {
                for (int k = 0; k < this.menuItems[j].length; ++k) {
                    // Recomputes the row-major index of a cell. Example: row 2, column 1 of a
                    // 3-column grid gives 7. This matches the insertion order only because every
                    // row has the same length.
                    int idx = j * this.menuItems[j].length + k;
                    if (idx < i) {
                        Button btn = (Button) this.getItem(idx);
                        String label = this.menuItems[j][k];
                        boolean marked;
                        // Linear search by equals(). marked stays false when the list is null or
                        // empty, or when the label is null.
                        if (this.enabledNames != null && !this.enabledNames.isEmpty() && label != null) {
                            marked = false;

                            for (int m = 0; m < this.enabledNames.size(); ++m) {
                                String name = (String) this.enabledNames.elementAt(m);
                                if (name.equals(label)) {
                                    marked = true;
                                    break;
                                }
                            }
                        } else {
                            marked = false;
                        }

                        if (marked) {
                            btn.enableLimit(true);
                            btn.setInfinite();
                        }

                        // Second pass over the same cell. A label found in disabledNames becomes
                        // the selected item; several matches call setSelectedItem in row-major
                        // order.
                        label = this.menuItems[j][k];
                        marked = false;
                        if (this.disabledNames != null && !this.disabledNames.isEmpty() && label != null) {
                            marked = false;

                            for (int m = 0; m < this.disabledNames.size(); ++m) {
                                String name = (String) this.disabledNames.elementAt(m);
                                if (name.equals(label)) {
                                    marked = true;
                                    break;
                                }
                            }
                        }

                        if (marked) {
                            this.setSelectedItem(btn);
                        }
                    }
                }
            }

        }
    }

    /**
     * Turns on the restricted key mode in handleKey. The argument does not affect the result.
     */
    public final void disableInput(boolean flag) {
        this.inputEnabled = false;
    }

    /**
     * Draws in layers: frame, coin panel, titles, buttons, key badges, then captions. Each later
     * layer paints over the earlier ones.
     */
    public final void paint(Graphics g, int w, int h) {
        if (this.showFrame) {
            // The frame sits itemGap - 2 pixels outside the grid. Example with 3 columns: grid
            // width 3*50 + 2*8 = 166, frame width 58*3 + 8 - 4 = 178, so 6 pixels extend on each
            // side.
            drawFrame(g, this.fillColor, this.startX - this.itemGap + 2, this.startY - this.itemGap + 2, (50 + this.itemGap) * this.menuItems[0].length + this.itemGap - 4, (this.itemHeight + this.rowGap) * this.menuItems.length + this.itemGap - 2);
        }

        if (this.showHints && this.menuItems == this.mainMenu) {
            // Height of one coin row: font height minus 5. The panel is three such rows tall.
            int iconSerial = DrawUtil.fontHeight - 5;
            int textNum = this.startX - this.itemGap + 2;
            // Starts 8 pixels below the bottom edge of the frame computed above, and uses the
            // frame's x and width so the two line up.
            int y = this.startY - this.itemGap + 2 + (this.itemHeight + this.rowGap) * this.menuItems.length + this.itemGap - 2 + 8;
            int width = (50 + this.itemGap) * this.menuItems[0].length + this.itemGap - 4;
            drawFrame(g, this.fillColor, textNum, y, width, iconSerial * 3);
            g.setColor(16043827);
            // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so each icon is centred one eighth
            // of the way across its row.
            g.drawImage(GameState.goldIcon, textNum + width / 8, y + iconSerial / 2, 3);
            if (this.hintLabelTop != null) {
                this.hintLabelTop.drawGlyphs(g, textNum + width / 2, y + iconSerial / 2, 6);
            }

            // Recomputed for each row although the value is unchanged, so each row starts from the
            // panel's left edge.
            textNum = this.startX - this.itemGap + 2;
            y += iconSerial;
            g.drawImage(GameState.silverIcon, textNum + width / 8, y + iconSerial / 2, 3);
            if (this.hintLabelMiddle != null) {
                this.hintLabelMiddle.drawGlyphs(g, textNum + width / 2, y + iconSerial / 2, 6);
            }

            textNum = this.startX - this.itemGap + 2;
            y += iconSerial;
            g.drawImage(GameState.copperIcon, textNum + width / 8, y + iconSerial / 2, 3);
            if (this.hintLabelBottom != null) {
                this.hintLabelBottom.drawGlyphs(g, textNum + width / 2, y + iconSerial / 2, 6);
            }
        }

        // title
        int titleY = this.showFrame ? this.startY - this.itemGap + 2 - this.rowGap : this.startY - this.rowGap;
        if (this.isInteractive()) {
            if (this.menuItems != this.mainMenu) {
                // Submenus get the fixed heading two rowGaps above hoverText. The main grid shows
                // only hoverText.
                DrawUtil.drawTitle(g, this.titleLabel, MainCanvas.centerX, titleY - (this.rowGap << 1), 33);
            }
            if (this.hoverText != null) {
                DrawUtil.drawTitle(g, this.hoverText, MainCanvas.centerX, titleY, 33);
            }
        }

        this.paintItems(g, w, h);
        // Draws the key badge for each shortcut: items 0 to 8 get the digits 1 to 9, item 10 gets
        // digit 0, and items 9 and 11 get fixed 6x8 regions of the badge image. This matches the
        // key-to-index table in handleKey.
        if (GameState.badgeImage != null) {
            int itemCount = this.items.size();

            for (int i = 0; i < Math.min(itemCount, 9); ++i) {
                Button btn = (Button) this.items.elementAt(i);
                DrawUtil.drawDigit(g, GameState.badgeImage, i + 1, btn.posX + btn.getWidth() - 2, btn.posY + btn.getHeight() - 3, 40, false);
            }

            if (itemCount > 9) {
                Button btn = (Button) this.items.elementAt(9);
                // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, which pins the region's corner 2
                // pixels left of and 3 pixels above the button's bottom-right corner.
                g.drawRegion(GameState.badgeImage, 78, 0, 6, 8, 0, btn.posX + btn.getWidth() - 2, btn.posY + btn.getHeight() - 3, 40);
            }

            if (itemCount > 10) {
                Button btn = (Button) this.items.elementAt(10);
                DrawUtil.drawDigit(g, GameState.badgeImage, 0, btn.posX + btn.getWidth() - 2, btn.posY + btn.getHeight() - 3, 40, false);
            }

            if (itemCount > 11) {
                Button btn = (Button) this.items.elementAt(11);
                g.drawRegion(GameState.badgeImage, 84, 0, 6, 8, 0, btn.posX + btn.getWidth() - 2, btn.posY + btn.getHeight() - 3, 40);
            }
        }

        this.renderCaptions(g);
    }

    /**
     * Fills the rectangle, then draws three outlines 1, 2 and 3 pixels outside it. Ten-pixel tick
     * marks at the four corners lie on the middle outline, whose right and bottom edges are at x +
     * w + 1 and y + h + 1.
     */
    private static void drawFrame(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(1713691);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(4623742);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        g.setColor(212032);
        g.drawRect(x - 3, y - 3, w + 5, h + 5);
        g.setColor(10086097);
        g.drawLine(x - 2, y - 2, x - 2 + 10, y - 2);
        g.drawLine(x - 2, y - 2, x - 2, y - 2 + 10);
        g.drawLine(x - 2, y - 2 + h + 3, x - 2 + 10, y - 2 + h + 3);
        g.drawLine(x - 2, y - 2 + h + 3, x - 2, y - 2 + h + 3 - 10);
        g.drawLine(x - 2 + w + 3, y - 2, x - 2 + w + 3 - 10, y - 2);
        g.drawLine(x - 2 + w + 3, y - 2, x - 2 + w + 3, y - 2 + 10);
        g.drawLine(x - 2 + w + 3, y - 2 + h + 3, x - 2 + w + 3 - 10, y - 2 + h + 3);
        g.drawLine(x - 2 + w + 3, y - 2 + h + 3, x - 2 + w + 3, y - 2 + h + 3 - 10);
    }

    /**
     * Replaces hoverText, the per-menu caption paint draws at titleY; titleLabel is not touched.
     */
    private void setTitle(String s) {
        this.hoverText = new BitmapText(s, GameState.font);
    }

    /**
     * In restricted mode, each set hint flag converts one digit key to 1004: 50 for the
     * attribute/talent flags, 49 for equip, 52 for newbie bag. The converted key acts on the
     * current selection rather than selecting by index. Every key other than -6 and 1004 is then
     * dropped.
     */
    public final void handleKey(int keycode) {
        boolean proceed = true;
        if (!this.inputEnabled) {
            if ((this.player.attributeHintShown || this.player.talentHintShown) && keycode == 50) {
                keycode = 1004;
            }

            if (this.player.equipHintShown && keycode == 49) {
                keycode = 1004;
            }

            if (this.player.newbieBagHintShown && keycode == 52) {
                keycode = 1004;
            }

            if (keycode != -6 && keycode != 1004) {
                proceed = false;
            }
        }

        if (proceed) {
            int selectedIndex = this.getSelectedIndex();
            // Digits 1 to 9 select indices 0 to 8, * selects 9, 0 selects 10 and # selects 11,
            // matching the badges drawn in paint.
            switch (keycode) {
                case 35: // #
                    this.findNextSelectable(11);
                    break;
                case 42: // *
                    this.findNextSelectable(9);
                    break;
                case 48: // 0
                    this.findNextSelectable(10);
                    break;
                case 49: // 1
                    this.findNextSelectable(0);
                    break;
                case 50: // 2
                    this.findNextSelectable(1);
                    break;
                case 51: // 3
                    this.findNextSelectable(2);
                    break;
                case 52: // 4
                    this.findNextSelectable(3);
                    break;
                case 53: // 5
                    this.findNextSelectable(4);
                    break;
                case 54: // 6
                    this.findNextSelectable(5);
                    break;
                case 55: // 7
                    this.findNextSelectable(6);
                    break;
                case 56: // 8
                    this.findNextSelectable(7);
                    break;
                case 57: // 9
                    this.findNextSelectable(8);
                    break;
                case 1000: // Left
                    int target;
                    // In the first column, Left wraps to the last column of the same row. Example
                    // with 3 columns: index 3 goes to 5. Otherwise it steps back one, so 4 goes to
                    // 3.
                    if (selectedIndex % this.menuItems[0].length == 0) {
                        target = selectedIndex + (this.menuItems[0].length - 1);
                    } else {
                        target = (selectedIndex + this.items.size() - 1) % this.items.size();
                    }
                    this.setSelectedIndex(target);
                    break;
                case 1001: // Right
                    // In the last column, Right wraps to the first column of the same row, so 5
                    // goes to 3. Otherwise it steps forward one.
                    if (selectedIndex % this.menuItems[0].length == this.menuItems[0].length - 1) {
                        target = selectedIndex - (this.menuItems[0].length - 1);
                    } else {
                        target = (selectedIndex + 1) % this.items.size();
                    }
                    this.setSelectedIndex(target);
                    break;
                case 1002: // Up
                    // Moves up one row and wraps to the bottom row. Example: 12 items, 3 columns,
                    // index 1 gives (1 - 3 + 12) % 12 = 10. This works only when the item count is
                    // a multiple of the row length.
                    target = (selectedIndex - this.menuItems[0].length + this.items.size()) % this.items.size();
                    this.setSelectedIndex(target);
                    break;
                case 1003: // Down
                    // Moves down one row and wraps to the top. Example: index 10 gives 13 % 12 =
                    // 1.
                    target = (selectedIndex + this.menuItems[0].length) % this.items.size();
                    this.setSelectedIndex(target);
                    break;
                default:
                    // Every other key, including 1004 and -6, goes to the Container's own
                    // handling.
                    super.handleKey(keycode);
            }

        }
    }

    /**
     * Ignores indices past the last item, for example # on a 9-button grid. Otherwise it selects
     * the index and re-sends 1004 through handleKey, so a single key both moves the selection and
     * sends 1004 for it; 1004 also passes the restricted mode.
     */
    private void findNextSelectable(int index) {
        if (this.items.size() > index) {
            this.setSelectedIndex(index);
            this.handleKey(1004);
        }

    }

    /**
     * clearItems must run before layout because layout only appends buttons. Switching to the role
     * grid while an attribute or talent hint is active also shows a chat hint.
     */
    private void setItems(String[][] items) {
        this.menuItems = items;
        this.clearItems();
        this.layout();
        if (items == this.roleMenu && (this.player.attributeHintShown || this.player.talentHintShown)) {
            MainCanvas.instance.showChatText("\u8bf7\u6309\u4e0b\u5c5e\u6027\u9009\u9879");
        }

    }

    /**
     * Opens the type-172 list of channel names for channel 2. Every option carries Byte 2 as its
     * data, which the 172 case reads back.
     */
    private void showCurrencyList(byte currencyType) {
        String[] names = PayMethod.getChannelNames((byte) 2);
        Object[] extras = new Object[names.length];

        for (int i = 0; i < extras.length; ++i) {
            extras[i] = new Byte((byte) 2);
        }

        ChoiceDialog cd = new ChoiceDialog(172, names, extras, true);
        cd.setListener((ActionHandler) this);
        cd.closeAndUnstack();
    }

    /**
     * Shared end of the two payment chains, types 173 and 220. It removes the dialog, reads the
     * picked item's Short data and, when present, configures PayForm, starts payment with that
     * value and the player code, and sets GameState.payPending. A pick with no data does nothing
     * more.
     */
    private static void saveSettings(ChoiceDialog source) {
        ChoiceDialog cd = source;
        source.removeFromStack();
        Object data = cd.refresh();
        if (data != null) {
            short paySub = ((Short) data).shortValue();
            PayForm.configure(GameState.appKey, GameState.appSecret, GameState.useProxy, GameState.appExtra);
            PayForm.start2(MainMIDlet.instance, MainCanvas.instance, GameState.appCode, String.valueOf(paySub), String.valueOf(GameState.session.player.code));
            GameState.payPending = true;
        }

    }

    /**
     * Empty: this menu takes no action on packets delivered here.
     */
    public final void onAction(Packet pkt) {
    }

    /**
     * Empty: selection changes need no reaction; activation arrives through handle instead.
     */
    public final void onSelect(UiComponent component) {
    }

    /**
     * Dispatches in three groups. Event 4 reads an input form's result and event 5 only returns to
     * the canvas. Events on this menu itself come next, and anything else is a dialog identified
     * by its defaultType.
     */
    public final void handle(Container container, UiComponent control, int event) {
        Packet nt;
        // Restores the game canvas first, then picks the action from the label of this menu's
        // focused button. A form opened deeper in a dialog chain is therefore resolved by the menu
        // button that started that chain.
        if (event == 4) {
            MainMIDlet.display.setCurrent(MainCanvas.instance);
            Button btn = (Button) this.getFocusTarget();
            String name;
            if ((name = btn.getText()) != null) {
                if (name.equals("\u7b7e\u540d")) {
                    String signature = InputForm.getInput();
                    Packet pkt = Packet.buildTextPacket(signature);
                    MainCanvas.instance.pushScreen(false, pkt);
                } else if (name.equals("\u5145\u503c")) {
                    int amount;
                    try {
                        // Non-numeric or negative input shows the same error message and returns.
                        // Zero sends nothing, and a positive amount is sent with pendingCurrency
                        // and registered so this menu is the packet's callback.
                        amount = Integer.parseInt(InputForm.getInput());
                    } catch (NumberFormatException ex) {
                        MainCanvas.instance.showMessage("\u8bf7\u68c0\u67e5\u8f93\u5165\u7684\u6570\u5b57\uff01");
                        return;
                    }

                    if (amount < 0) {
                        MainCanvas.instance.showMessage("\u8bf7\u68c0\u67e5\u8f93\u5165\u7684\u6570\u5b57\uff01");
                        return;
                    }

                    if (amount > 0) {
                        nt = Packet.buildByteIntPacket(this.pendingCurrency, amount);
                        GameState.registerCallback(nt, this);
                        MainCanvas.instance.pushScreen(true, nt);
                    }
                } else if (name.equals("\u5ba2\u670d")) {
                    // Sends feedback only when the trimmed text is non-empty.
                    String feedback = InputForm.getInput().trim();
                    if (feedback != null && !feedback.equals("")) {
                        Displayable panel = MainCanvas.instance.inputPanel;
                        // Reads the category back from the current input panel's title. The
                        // type-183 case passes the chosen category as the title argument when
                        // opening that form.
                        String title = panel.getTitle();
                        String category = title;
                        String gmc = feedback;
                        String subject = category;
                        // Packs the feedback into a GameRecord: level 1001, the fixed description
                        // "gm", the category in extra and the text in iconName, then sends it as a
                        // player-state packet.
                        GameRecord pack = new GameRecord();
                        pack.level = 1001;
                        pack.description = "gm";
                        pack.extra = subject;
                        pack.iconName = gmc;
                        nt = Packet.createPlayerState(pack);
                        MainCanvas.instance.pushScreen(false, nt);
                        MainCanvas.instance.showMessage("\u90ae\u4ef6\u5df2\u53d1\u9001\u3002\u611f\u8c22\u60a8\u7684\u5efa\u8bae\u3002");
                    }
                } else if (name.equals("\u7ed1\u5b9a")) {
                    String email = InputForm.getInput();
                    // Blank input and input without an @ are rejected with different messages
                    // before the byte-2 string packet is sent.
                    if (email != null && !email.trim().equals("")) {
                        if (email.indexOf("@") == -1) {
                            MainCanvas.instance.showMessage("\u8f93\u5165\u7684\u90ae\u7bb1\u975e\u6cd5\u3002");
                            return;
                        }

                        nt = Packet.buildByteStringPacket((byte) 2, email);
                        MainCanvas.instance.pushScreen(false, nt);
                    } else {
                        MainCanvas.instance.showMessage("\u7ed1\u5b9a\u7684\u90ae\u7bb1\u4e0d\u80fd\u4e3a\u7a7a\u3002");
                    }
                } else if (name.equals("\u5151\u6362")) {
                    String code = InputForm.getInput();
                    nt = Packet.buildNamedTextPacket(code);
                    MainCanvas.instance.pushScreen(false, nt);
                } else if (name.equals("\u4fdd\u62a4\u9501")) {
                    String password = InputForm.getInput();
                    // Accepts 6 to 10 alphanumeric characters, in line with the 10-character limit
                    // the type-215 case gives when it opens this form.
                    if (password.length() < 6 || password.length() > 10) {
                        MainCanvas.instance.showMessage("\u4fdd\u62a4\u9501\u5bc6\u7801\u957f\u5ea6\u987b\u662f6\u523010\u4f4d\uff01");
                        return;
                    }

                    if (!DrawUtil.isAlphanumeric(password)) {
                        MainCanvas.instance.showMessage("\u4fdd\u62a4\u9501\u5bc6\u7801\u53ea\u80fd\u662f\u6570\u5b57\u6216\u5b57\u6bcd\uff01");
                        return;
                    }

                    nt = Packet.buildUtfPacket(password);
                    MainCanvas.instance.pushScreen(false, nt);
                }
            }
        } else if (event == 5) {
            // Only switches back to the canvas; whatever was typed is discarded.
            MainMIDlet.display.setCurrent(MainCanvas.instance);
        } else {
            if (container == this) {
                switch (event) {
                    case 0:
                    case 8:
                        Button btn = (Button) this.getFocusTarget();
                        String name;
                        // Buttons with blank labels, and buttons disabled by layout (animated
                        // false), fall through with no action and stay on the stack.
                        if ((name = btn.getText()) != null && !name.trim().equals("") && btn.animated) {
                            if (name.equals("\u88c5\u5907")) {
                                MainCanvas.instance.showEquipStudy();
                            } else if (name.equals("\u80cc\u5305")) {
                                MainCanvas.startGiftPackGuide();
                            } else if (name.equals("\u4efb\u52a1")) {
                                MainCanvas.openGiftPack();
                            } else if (name.equals("\u5ba0\u7269")) {
                                new PetListScreen().closeAndUnstack();
                            } else if (name.equals("\u804a\u5929")) {
                                MainCanvas.instance.openHome();
                            } else if (name.equals("\u597d\u53cb")) {
                                MainCanvas.instance.showPetMenu();
                            } else if (name.equals("\u5730\u56fe")) {
                                MainCanvas.openDungeon();
                            } else if (name.equals("\u81ea\u5236")) {
                                // Opens the craft screen and immediately shows a message on top of
                                // it.
                                CraftScreen cs = new CraftScreen();
                                cs.closeAndUnstack();
                                MainCanvas.instance.showMessage("\u8bf7\u5148\u9009\u62e9\u9ec4\u8272\u88c5\u5907");
                            } else if (name.equals("\u6446\u644a")) {
                                // Stalls are refused while queued or outside a town map, checked
                                // in that order.
                                if (GameState.session.player.isQueued()) {
                                    MainCanvas.instance.showMessage("\u8ddf\u968f\u60c5\u51b5\u4e0b\uff0c\u4e0d\u80fd\u6446\u644a\uff01");
                                } else if (!GameState.tileMap.isTownMap()) {
                                    MainCanvas.instance.showMessage("\u5f53\u524d\u5730\u56fe\u4e0d\u5141\u8bb8\u6446\u644a\uff01");
                                } else {
                                    StallScreen ss = new StallScreen(0, GameState.session.player.code);
                                    ss.closeAndUnstack();
                                }
                            } else if (name.equals("\u5c5e\u6027")) {
                                AttributeScreen attrScr = new AttributeScreen();
                                attrScr.closeAndUnstack();
                                // With an attribute or talent hint active, it opens a type-156
                                // dialog whose listener is the attribute screen, so its result
                                // never reaches this menu.
                                if (this.player.attributeHintShown) {
                                    MainCanvas.instance.showChatText("\u52a0\u5c5e\u6027\u70b9\u5b66\u4e60\u4e2d");
                                    ChoiceDialog dialog = new ChoiceDialog(156, "\u6ce8\u610f\u5c4f\u5e55\u5e95\u4e0b\u7684\u8bf4\u660e\uff0c\u9009\u62e9\u4f60\u60f3\u63d0\u5347\u7684\u5c5e\u6027\u5427\u3002\u6bcf\u5347\u4e00\u7ea7\u90fd\u80fd\u83b7\u5f974\u70b9\u81ea\u7531\u5206\u914d\u7684\u5c5e\u6027\u70b9\u54e6\u3002", new String[]{"\u786e\u5b9a"}, true);
                                    dialog.setListener((ActionHandler) attrScr);
                                    dialog.closeAndUnstack();
                                } else if (this.player.talentHintShown) {
                                    // Calls the attribute screen's own list, moving its selection
                                    // to index 1 (the second entry).
                                    attrScr.attrList.findNextSelectable(1);
                                    attrScr.hoverText = new BitmapText("\u76f8\u6027", GameState.font);
                                    MainCanvas.instance.showChatText("\u52a0\u76f8\u6027\u70b9\u5b66\u4e60\u4e2d");
                                    ChoiceDialog talentDialog = new ChoiceDialog(156, "\u6ce8\u610f\u5c4f\u5e55\u5e95\u4e0b\u7684\u8bf4\u660e\uff0c\u9009\u62e9\u4f60\u60f3\u63d0\u5347\u7684\u76f8\u6027\u5427\u3002\u6bcf\u5347\u4e24\u7ea7\u90fd\u80fd\u83b7\u5f971\u70b9\u81ea\u7531\u5206\u914d\u7684\u76f8\u6027\u70b9\u54e6\u3002", new String[]{"\u786e\u5b9a"}, true);
                                    talentDialog.setListener((ActionHandler) attrScr);
                                    talentDialog.closeAndUnstack();
                                } else if (this.player.attributePoints > 0) {
                                    MainCanvas.instance.showMessage("\u6309\u5de6\u53f3\u65b9\u5411\u952e\u53ef\u4ee5\u589e\u51cf\u4f60\u7684\u5c5e\u6027\u503c\u3002");
                                } else if (this.player.talentPoints > 0) {
                                    attrScr.attrList.findNextSelectable(1);
                                    MainCanvas.instance.showMessage("\u6309\u5de6\u53f3\u65b9\u5411\u952e\u53ef\u4ee5\u589e\u51cf\u4f60\u7684\u76f8\u6027\u503c\u3002");
                                }
                            } else if (name.equals("\u6280\u80fd")) {
                                MainCanvas.instance.showSkills((byte) 1, GameState.session.player.skills);
                            } else if (name.equals("\u5e2e\u6d3e")) {
                                if (TileMap.isSpecialType(GameState.tileMap.mapType)) {
                                    MainCanvas.instance.showMessage("\u5728\u65b0\u624b\u5c9b\uff0c\u5e2e\u6d3e\u529f\u80fd\u672a\u5f00\u901a\uff01");
                                } else {
                                    Vector selections = new Vector();
                                    // Option list built by the sign of groupId: positive adds
                                    // member options, plus one more for iconType 2 or 3, and a
                                    // final option that differs for iconType 3; negative adds one
                                    // cancel option; zero adds one create option. Every list ends
                                    // with the return entry.
                                    selections.addElement("\u5e2e\u6d3e\u5217\u8868");
                                    if (GameState.session.player.groupId > 0) {
                                        selections.addElement("\u672c\u5e2e\u6982\u51b5");
                                        selections.addElement("\u6210\u5458\u5217\u8868");
                                        selections.addElement("\u5e2e\u6d3e\u4ed3\u5e93");
                                        selections.addElement("\u8fdb\u5165\u5e2e\u6d3e");
                                        if (GameState.session.player.iconType == 3 || GameState.session.player.iconType == 2) {
                                            selections.addElement("\u7533\u8bf7\u8005\u5217\u8868");
                                        }

                                        if (GameState.session.player.iconType == 3) {
                                            selections.addElement("\u89e3\u6563\u5e2e\u6d3e");
                                        } else {
                                            selections.addElement("\u9000\u51fa\u5e2e\u6d3e");
                                        }
                                    } else if (GameState.session.player.groupId < 0) {
                                        selections.addElement("\u53d6\u6d88\u7533\u8bf7");
                                    } else if (GameState.session.player.groupId == 0) {
                                        selections.addElement("\u5efa\u7acb\u5e2e\u6d3e");
                                    }

                                    selections.addElement("\u8fd4\u56de");
                                    String[] names = new String[selections.size()];

                                    for (int i = 0; i < names.length; ++i) {
                                        names[i] = (String) selections.elementAt(i);
                                    }

                                    ChoiceDialog guildDialog = new ChoiceDialog(137, "", names, null, true);
                                    // The guild dialog reports to MainCanvas, not to this menu.
                                    guildDialog.setListener(MainCanvas.instance);
                                    guildDialog.closeAndUnstack();
                                }
                            } else if (name.equals("\u90ae\u7bb1")) {
                                // While the mail hint is active, the dialog is created with its
                                // last flag false and then locked.
                                boolean clr = true;
                                if (GameState.session.player.mailHintShown) {
                                    MainCanvas.instance.showChatText("\u6309\u4e0b\u786e\u5b9a\u952e\u8fdb\u5165\u6536\u4ef6\u7bb1\u770b\u770b\u5427\u3002");
                                    clr = false;
                                }

                                String[] options = new String[]{"\u6536\u4ef6\u7bb1", "\u53d1\u9001\u90ae\u4ef6", "\u8fd4\u56de"};
                                ChoiceDialog dialog2 = new ChoiceDialog(98, options, null, clr);
                                dialog2.setListener(MainCanvas.instance);
                                dialog2.closeAndUnstack();
                                if (GameState.session.player.mailHintShown) {
                                    MainCanvas.instance.showChatText("\u6309\u4e0b\u786e\u5b9a\u952e\u8fdb\u5165\u6536\u4ef6\u7bb1\u770b\u770b\u5427\u3002");
                                    dialog2.lock();
                                }
                            } else if (name.equals("\u6d3b\u52a8")) {
                                nt = Packet.newEmptyPacket11();
                                MainCanvas.instance.pushScreen(true, nt);
                            } else if (name.equals("\u8bbe\u7f6e")) {
                                SettingsScreen ss = new SettingsScreen();
                                ss.closeAndUnstack();
                            } else if (name.equals("\u9000\u51fa")) {
                                MainCanvas.sendCommand((byte) 13);
                            } else if (name.equals("\u5237\u65b0")) {
                                nt = Packet.encodeIntId(GameState.sceneId);
                                MainCanvas.instance.pushScreen(true, nt);
                            } else if (name.equals("\u4eba\u7269")) {
                                // Submenu buttons swap the grid in place. The item check at the
                                // end leaves this menu on the stack for them.
                                this.setTitle("\u4eba\u7269\u83dc\u5355");
                                this.setItems(this.roleMenu);
                            } else if (name.equals("\u793e\u4ea4")) {
                                this.setItems(this.socialMenu);
                                this.setTitle("\u793e\u4ea4\u83dc\u5355");
                            } else if (name.equals("\u7cfb\u7edf")) {
                                this.setItems(this.systemMenu);
                                this.setTitle("\u7cfb\u7edf\u83dc\u5355");
                            } else if (name.equals("\u5145\u503c")) {
                                // Sends a packet and then opens the type-163 options dialog, which
                                // this menu handles below.
                                nt = Packet.buildNamePacket();
                                MainCanvas.instance.pushScreen(true, nt);
                                String[] options = new String[]{"\u5143\u5b9d\u5145\u503c", "\u94f6\u4e24\u5145\u503c", "\u5143\u5b9d\u5151\u6362\u94f6\u4e24", "\u5143\u5b9d\u5151\u6362\u94dc\u677f", "\u8fd4\u56de"};
                                ChoiceDialog dialog3 = new ChoiceDialog(163, options, null, true);
                                dialog3.setListener((ActionHandler) this);
                                dialog3.closeAndUnstack();
                            } else if (name.equals("\u5546\u57ce")) {
                                String[] options = new String[]{"\u70ed\u95e8\u5546\u54c1", "\u6c34\u6676\u5546\u57ce", "\u94f6\u4e24\u8d2d\u7269\u533a", "\u8fd4\u56de"};
                                // Three Integer ids for four options. The return entry has no data
                                // and is filtered out by the 181 case before the id is read.
                                Object[] shopIds = new Object[]{new Integer(9999), new Integer(9997), new Integer(9998)};
                                ChoiceDialog cd2 = new ChoiceDialog(181, options, shopIds, true);
                                cd2.setListener((ActionHandler) this);
                                cd2.closeAndUnstack();
                            } else if (name.equals("\u7b7e\u540d")) {
                                // Opens a 20-character input form; the result comes back as event
                                // 4 with this button still focused.
                                MainCanvas.instance.inputPanel = InputForm.showWithText(this, "\u4e2a\u6027\u7b7e\u540d", "\u8f93\u5165\u4e0d\u8d85\u8fc720\u4e2a\u6c49\u5b57", "", "", 20, 0);
                                MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
                            } else if (name.equals("\u7ed1\u5b9a")) {
                                Vector titles = new Vector();
                                RichText rt = new RichText();
                                rt.appendMarkup("ExampleID\u7ed1\u5b9a\u60c5\u51b5\uff1a");
                                rt.appendMarkup("\n");
                                rt.appendMarkup("\u624b\u673a - ");
                                // Lists a bind option only for methods not yet bound (flag not 1),
                                // followed by the return entry. The type-182 case handles the
                                // pick.
                                if (GameState.phoneBound == 1) {
                                    rt.appendMarkup("\u5df2\u7ed1\u5b9a");
                                } else {
                                    rt.appendMarkup("\u672a\u7ed1\u5b9a");
                                    titles.addElement("\u7ed1\u5b9a\u624b\u673a");
                                }

                                rt.appendMarkup("\n\u90ae\u7bb1 - ");
                                if (GameState.emailBound == 1) {
                                    rt.appendMarkup("\u5df2\u7ed1\u5b9a");
                                } else {
                                    rt.appendMarkup("\u672a\u7ed1\u5b9a");
                                    titles.addElement("\u7ed1\u5b9a\u90ae\u7bb1");
                                }

                                titles.addElement("\u8fd4\u56de");
                                ChoiceDialog options2 = new ChoiceDialog(182, rt, titles, null, true);
                                options2.setListener((ActionHandler) this);
                                options2.closeAndUnstack();
                            } else if (name.equals("\u5ba2\u670d")) {
                                String[] options = new String[]{"\u8054\u7cfb\u5ba2\u670d", "\u5ba2\u670d\u4e13\u533a", "\u8fd4\u56de"};
                                ChoiceDialog dialog3 = new ChoiceDialog(184, options, null, true);
                                dialog3.setListener((ActionHandler) this);
                                dialog3.closeAndUnstack();
                            } else if (name.equals("\u5151\u6362")) {
                                MainCanvas.instance.inputPanel = InputForm.showWithText(this, "\u5151\u6362", "\u8f93\u5165\u5151\u6362\u7801", "", "", 100, 0);
                                MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
                            } else if (name.equals("\u589e\u76ca")) {
                                MainCanvas.instance.showBuffList((Pet) GameState.session.player);
                            } else if (name.equals("\u590d\u4f4d")) {
                                nt = Packet.emptyPacket();
                                MainCanvas.instance.pushScreen(true, nt);
                            } else if (name.equals("\u5e2e\u52a9")) {
                                TitleScreen.showHelp();
                            } else if (name.equals("\u961f\u4f0d")) {
                                this.refresh();
                            } else if (name.equals("\u4fdd\u62a4\u9501")) {
                                // Without a lock, it offers to create one (type 215). With an
                                // unverified lock, it asks for the password. With a verified lock,
                                // it opens the pickable type-216 dialog, whose row 1 carries the
                                // current lockState as an Integer for toggling.
                                if (GameState.hasProtectionLock()) {
                                    if (!GameState.lockVerified) {
                                        GameState.showPasswordPrompt();
                                    } else {
                                        String status = GameState.lockState == 1 ? "\u5f00\u542f" : "\u5173\u95ed";
                                        String[] items2 = new String[]{"\u786e\u8ba4", new StringBuffer().append("\u767b\u5f55\u81ea\u52a8\u4fdd\u62a4 #0000ff").append(status).append("#").toString(), "\u4fee\u6539\u4fdd\u62a4\u9501\u5bc6\u7801", "\u4fdd\u62a4\u9501\u4f7f\u7528\u8bf4\u660e"};
                                        Object[] values = new Object[]{null, new Integer(GameState.lockState), null, null};
                                        ChoiceDialog dialog = new ChoiceDialog(216, items2, values, true);
                                        dialog.pickable = true;
                                        dialog.setListener((ActionHandler) this);
                                        dialog.closeAndUnstack();
                                    }
                                } else {
                                    String message = "\u4fdd\u62a4\u9501\u53ef\u5bf9\u60a8\u7684#ff0000\u91d1\u94b1\u53ca\u8d35\u91cd\u7269\u54c1#\u7b49\u91cd\u8981\u64cd\u4f5c\u8fdb\u884c\u4fdd\u62a4\uff0c\u73b0\u5728\u662f\u5426#00ff00\u514d\u8d39#\u5f00\u901a\u4fdd\u62a4\u9501\uff1f";
                                    String[] items3 = new String[]{"\u8fd4\u56de", "\u5f00\u901a\u4fdd\u62a4\u9501"};
                                    ChoiceDialog dialog11 = new ChoiceDialog(215, message, items3, null, true);
                                    dialog11.setListener((ActionHandler) this);
                                    dialog11.closeAndUnstack();
                                }
                            } else if (name.equals("\u5feb\u6377\u952e")) {
                                String[] items2 = new String[]{"\u4eba\u7269\u6218\u6597\u5feb\u6377\u952e", "\u5ba0\u7269\u6218\u6597\u5feb\u6377\u952e", "\u8fd4\u56de"};
                                ChoiceDialog dialog11 = new ChoiceDialog(190, items2, null, true);
                                dialog11.setListener((ActionHandler) this);
                                dialog11.closeAndUnstack();
                            } else if (name.equals("\u627eNPC")) {
                                MainCanvas.instance.showSearchNpcMap();
                            }

                            // Every action except the three submenu buttons removes this menu from
                            // the stack after running.
                            if (!name.equals("\u4eba\u7269") && !name.equals("\u793e\u4ea4") && !name.equals("\u7cfb\u7edf")) {
                                this.removeFromStack();
                            }
                        }
                        return;
                    case 9:
                        // Event 9 on this menu closes it through dismiss().
                        this.dismiss();
                        return;
                }
            }

            // Dialog results by defaultType. Most cases remove the dialog first, and a break ends
            // the chain without opening anything further.
            String category;
            switch (container.defaultType) {
                case 163: {
                    ChoiceDialog dialog = (ChoiceDialog) container;
                    dialog.removeFromStack();
                    // Pick 0 opens grouped channel-1 options (type 219), and pick 1 opens the
                    // channel list (type 172). Picks 2 and 3 set pendingCurrency to 1 or 2 and
                    // open a numeric form bounded by the current gold count; any other pick ends
                    // the chain.
                    int choice = dialog.getSelectedIndex2();
                    switch (choice) {
                        case 0:
                            byte channelType = 1;
                            Object[] groupedOptions = PayMethod.getGroupedOptions(channelType);
                            ChoiceDialog dialog4 = new ChoiceDialog(219, (Vector) groupedOptions[0], (Vector) groupedOptions[1], true);
                            dialog4.setListener((ActionHandler) this);
                            dialog4.closeAndUnstack();
                            return;
                        case 1:
                            this.showCurrencyList((byte) 2);
                            return;
                        case 2:
                            this.pendingCurrency = 1;
                            MainCanvas.instance.inputPanel = InputForm.show(this, "\u5143\u5b9d\u5151\u6362\u94f6\u4e24", "1\u4e2a\u5143\u5b9d\u5151\u636210\u94f6\u4e24\uff0c\u5f53\u524d\u53ef\u5151\u6362\u7684\u5143\u5b9d\u6570\u91cf\uff080~" + GameState.session.player.getCoinGold() + "\uff09", "0", GameState.session.player.getCoinGold(), 2);
                            MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
                            return;
                        case 3:
                            this.pendingCurrency = 2;
                            MainCanvas.instance.inputPanel = InputForm.show(this, "\u5143\u5b9d\u5151\u6362\u94dc\u677f", "1\u5143\u5b9d\u5151\u63621000\u94dc\u677f\uff0c\u5f53\u524d\u53ef\u5151\u6362\u7684\u5143\u5b9d\u6570\u91cf\uff080~" + GameState.session.player.getCoinGold() + "\uff09", "0", GameState.session.player.getCoinGold(), 2);
                            MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
                            return;
                        default:
                            return;
                    }
                }
                case 172: {
                    ChoiceDialog dialog = (ChoiceDialog) container;
                    dialog.removeFromStack();
                    // A missing label or the return entry ends the chain. Otherwise the Byte
                    // stored by showCurrencyList and the label select the options for the type-220
                    // dialog.
                    if ((category = dialog.prevSelectableIndex()) == null || category.equals("\u8fd4\u56de")) {
                        break;
                    }

                    byte channel2 = ((Byte) dialog.refresh()).byteValue();
                    Object[] channelOptions = PayMethod.getOptionsByChannel(channel2, category);
                    Menu uiMenu = this;
                    ChoiceDialog menuDialog = new ChoiceDialog(220, "", (Vector) channelOptions[0], (Vector) channelOptions[1], true);
                    menuDialog.setListener((ActionHandler) uiMenu);
                    menuDialog.closeAndUnstack();
                    return;
                }
                case 173:
                    saveSettings((ChoiceDialog) container);
                    break;
                case 181: {
                    ChoiceDialog dialog = (ChoiceDialog) container;
                    dialog.removeFromStack();
                    if ((category = dialog.prevSelectableIndex()) == null || category.equals("\u8fd4\u56de")) {
                        break;
                    }

                    Object d = dialog.refresh();
                    // The Integer id is narrowed to short. The three ids used here, 9997 to 9999,
                    // fit within the short maximum of 32767.
                    nt = Packet.encodeShortBytes((short) ((Integer) d).intValue(), (byte) 0, (byte) 0);
                    MainCanvas.instance.pushScreen(true, nt);
                    return;
                }
                case 182: {
                    ChoiceDialog dialog = (ChoiceDialog) container;
                    dialog.removeFromStack();
                    if ((category = dialog.prevSelectableIndex()) == null || category.equals("\u8fd4\u56de")) {
                        break;
                    }

                    // Phone binding sends the byte-1 packet with an empty string. Email binding
                    // opens a 30-character form whose result is validated in the event-4 branch.
                    if (category.equals("\u7ed1\u5b9a\u624b\u673a")) {
                        nt = Packet.buildByteStringPacket((byte) 1, "");
                        MainCanvas.instance.pushScreen(false, nt);
                        break;
                    }

                    if (category.equals("\u7ed1\u5b9a\u90ae\u7bb1")) {
                        MainCanvas.instance.inputPanel = InputForm.show(this, "\u7ed1\u5b9a\u90ae\u7bb1", "\u8f93\u5165\u60a8\u7684\u90ae\u7bb1", "", 30, 0);
                        MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
                        return;
                    }
                    break;
                }
                case 183: {
                    ChoiceDialog dialog = (ChoiceDialog) container;
                    dialog.removeFromStack();
                    if ((category = dialog.prevSelectableIndex()) == null || category.equals("\u8fd4\u56de")) {
                        break;
                    }

                    // The chosen category becomes the form's title, which the event-4 branch later
                    // reads back from the input panel.
                    MainCanvas.instance.inputPanel = InputForm.show(this, category, "\u8bf7\u8f93\u5165\u60a8\u7684\u5efa\u8bae", "", 50, 0);
                    MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
                    return;
                }
                case 184: {
                    ChoiceDialog dialog = (ChoiceDialog) container;
                    dialog.removeFromStack();
                    if ((category = dialog.prevSelectableIndex()) == null || category.equals("\u8fd4\u56de")) {
                        break;
                    }

                    // The first option opens the type-183 category list, and the second opens a
                    // help page through DrawUtil.openUrl.
                    if (category.equals("\u8054\u7cfb\u5ba2\u670d")) {
                        String[] items4 = new String[]{"\u5145\u503c\u95ee\u9898", "BUG\u53cd\u9988", "\u8d26\u53f7\u95ee\u9898", "\u5bc6\u7801\u95ee\u9898", "\u7269\u54c1\u4e22\u5931", "\u89d2\u8272\u6062\u590d", "\u6e38\u620f\u4e3e\u62a5", "\u7f51\u7edc\u95ee\u9898", "\u6e38\u620f\u5efa\u8bae", "\u8fd4\u56de"};
                        ChoiceDialog dialog15 = new ChoiceDialog(183, items4, null, true);
                        dialog15.setListener((ActionHandler) this);
                        dialog15.closeAndUnstack();
                        return;
                    }

                    if (category.equals("\u5ba2\u670d\u4e13\u533a")) {
                        DrawUtil.openUrl(MainMIDlet.instance, "http://support.example/faq/keylist?kid=289&gameName=%e6%97%a0%e6%83%85%e5%89%91OL&_sid=YOUR_SESSION_ID");
                    }
                    return;
                }
                case 190: {
                    ChoiceDialog dialog = (ChoiceDialog) container;
                    dialog.removeFromStack();
                    if ((category = dialog.prevSelectableIndex()) == null || category.equals("\u8fd4\u56de")) {
                        break;
                    }

                    if (category.equals("\u4eba\u7269\u6218\u6597\u5feb\u6377\u952e")) {
                        new QuickKeyScreen((byte) 0).closeAndUnstack();
                    } else if (category.equals("\u5ba0\u7269\u6218\u6597\u5feb\u6377\u952e")) {
                        // The pet shortcut screen opens only when the player hasTarget();
                        // otherwise a message is shown and the chain ends.
                        if (!GameState.session.player.hasTarget()) {
                            MainCanvas.instance.showMessage("\u672a\u88c5\u5907\u51fa\u6218\u5ba0\u7269\uff01");
                            break;
                        }

                        new QuickKeyScreen((byte) 1).closeAndUnstack();
                    }
                    return;
                }
                case 213: {
                    ChoiceDialog dialog = (ChoiceDialog) container;
                    // Team member picks go to MainCanvas.showPlayerMenu with the dialog still on
                    // the stack.
                    MainCanvas.instance.showPlayerMenu(dialog);
                    return;
                }
                case 215: {
                    ChoiceDialog dialog = (ChoiceDialog) container;
                    dialog.removeFromStack();
                    if ((category = dialog.prevSelectableIndex()) == null || category.equals("\u8fd4\u56de")) {
                        break;
                    }

                    MainCanvas.instance.inputPanel = InputForm.showWithText(this, "\u5f00\u901a\u4fdd\u62a4\u9501", "\u8f93\u5165\u4fdd\u62a4\u9501\u5bc6\u7801(6~10\u4f4d\u6570\u5b57\u6216\u5b57\u6bcd)", "", "\u5efa\u8bae\u4fdd\u62a4\u9501\u5bc6\u7801\u4e0d\u8981\u4e0e\u6e38\u620f\u767b\u5f55\u5bc6\u7801\u76f8\u540c,\u4f60\u53ef\u4ee5\u767b\u5f55account.example\u4fee\u6539\u4fdd\u62a4\u9501\u5bc6\u7801\u3002", 10, 0);
                    MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
                    return;
                }
                case 216: {
                    ChoiceDialog dialog = (ChoiceDialog) container;
                    // This dialog stays open for most picks; it is removed only when nothing is
                    // picked or on confirm.
                    if ((category = dialog.prevSelectableIndex()) == null) {
                        dialog.removeFromStack();
                        break;
                    }

                    if (category.equals("\u786e\u8ba4")) {
                        // Sends the password with the new state only if row 1's state differs from
                        // GameState.lockState, so confirming an unchanged toggle sends nothing.
                        byte state = ((Integer) dialog.getData(1)).byteValue();
                        if (state != GameState.lockState) {
                            Packet pkt = Packet.buildStringBytePacket(GameState.protectionPassword, state);
                            MainCanvas.instance.pushScreen(false, pkt);
                        }

                        dialog.removeFromStack();
                        break;
                    }

                    if (category.equals("\u4fdd\u62a4\u9501\u4f7f\u7528\u8bf4\u660e")) {
                        // The information and code-change pages open only for event 0; other
                        // events on those rows do nothing.
                        if (event == 0) {
                            ChoiceDialog dialog16 = new ChoiceDialog(-1, "\u4fdd\u62a4\u9501\u4f7f\u7528\u8bf4\u660e", "\u5f00\u542f\u4fdd\u62a4\u9501\u540e\uff0c\u6bcf\u6b21\u767b\u5f55\u65f6\u7684\u7b2c\u4e00\u6b21#ff0000\u91d1\u94b1\u6216\u8d35\u91cd\u7269\u54c1#\u64cd\u4f5c\u9700\u8981\u89e3\u9501\u624d\u80fd\u8fdb\u884c\uff0c\u6bcf\u6b21\u767b\u9646\u53ea\u9700\u8981\u89e3\u9501\u4e00\u6b21\u3002\n\u60a8\u53ef\u4ee5\u901a\u8fc7#00ff00\u83dc\u5355-\u7cfb\u7edf-\u4fdd\u62a4\u9501#\u8bbe\u7f6e\u4e0b\u6b21\u767b\u5f55\u65f6\u662f\u5426\u81ea\u52a8\u5f00\u542f\u4fdd\u62a4\u9501\u529f\u80fd\u3002\n\u767b\u5f55account.example\u53ef\u4ee5\u4fee\u6539\u60a8\u7684\u4fdd\u62a4\u9501\u5bc6\u7801\uff0c\u5982\u679c\u60a8\u5fd8\u8bb0\u4fdd\u62a4\u9501\u5bc6\u7801\uff0c\u53ef\u4ee5\u4f7f\u7528\u5bc6\u7801\u4fee\u6539\u7801\u8fdb\u884c\u5f3a\u5236\u4fee\u6539\u3002\u4e3a\u4e86\u4fdd\u62a4\u60a8\u6e38\u620f\u8d22\u4ea7\u7684\u4fdd\u9669\u5b89\u5168\uff0c\u8bf7\u5207\u8bb0\u4e0d\u8981\u5c06\u60a8\u7684\u4fdd\u62a4\u9501\u5bc6\u7801\u5411\u5176\u5b83\u4eba\u900f\u9732\uff0c\u56e0\u4fdd\u62a4\u9501\u5bc6\u7801\u4fdd\u7ba1\u4e0d\u5f53\u4ea7\u751f\u7684\u4efb\u4f55\u95ee\u9898\u540e\u679c\u81ea\u8d1f\u3002", new String[]{"\u8fd4\u56de"}, true);
                            dialog16.setListener((ActionHandler) this);
                            dialog16.closeAndUnstack();
                            break;
                        }
                    } else if (category.equals("\u4fee\u6539\u7801\u4fe1\u606f\u67e5\u770b")) {
                        if (event == 0) {
                            String msgStr = new StringBuffer().append("\u60a8\u7684\u4fdd\u62a4\u9501\u5bc6\u7801\uff1a\n#ff0000").append(GameState.protectionPassword).append("#").append("\n\u4fee\u6539\u7801\uff1a\n").append("#ff0000").append(GameState.protectionNewPassword).append("#").append("\n").append("\u767b\u5f55account.example,\u51ed\u4fee\u6539\u7801\u53ef\u4ee5\u5bf9\u4fdd\u62a4\u9501\u5bc6\u7801\u8fdb\u884c\u4fee\u6539\u3002").toString();
                            ChoiceDialog dialog21 = new ChoiceDialog(-1, "\u4fee\u6539\u7801\u4fe1\u606f\u67e5\u770b", msgStr, new String[]{"\u8fd4\u56de"}, true);
                            dialog21.setListener((ActionHandler) this);
                            dialog21.closeAndUnstack();
                            break;
                        }
                    } else if (category.equals("\u4fee\u6539\u4fdd\u62a4\u9501\u5bc6\u7801")) {
                        if (event == 0) {
                            dialog.removeFromStack();
                            Display2 sw = new Display2();
                            MainMIDlet.display.setCurrent(sw);
                            break;
                        }
                    } else if (category.startsWith("\u767b\u5f55\u81ea\u52a8\u4fdd\u62a4")) {
                        // Cycles between two states, stepping back on event 10 and forward on
                        // events 11 or 0. With two entries both directions flip the value, so 1
                        // becomes 0. The row text and its data at index 1, which confirm reads,
                        // are updated together.
                        int idx2 = (Integer) dialog.refresh();
                        String[] items5 = new String[]{"\u5173\u95ed", "\u5f00\u542f"};
                        if (event == 10) {
                            idx2 = (idx2 - 1 + items5.length) % items5.length;
                        } else if (event == 11 || event == 0) {
                            idx2 = (idx2 + 1) % items5.length;
                        }

                        dialog.setItemText(new StringBuffer().append("\u767b\u5f55\u81ea\u52a8\u4fdd\u62a4 #0000ff").append(items5[idx2]).append("#").toString(), 1, "");
                        dialog.setData(new Integer(idx2), 1);
                    }
                    return;
                }
                case 219: {
                    ChoiceDialog dialog = (ChoiceDialog) container;
                    dialog.removeFromStack();
                    Short pm;
                    // Null data ends the chain. Otherwise the chosen method's options open the
                    // type-220 dialog that ends in saveSettings.
                    if ((pm = (Short) dialog.refresh()) != null) {
                        Object[] channelData = PayMethod.getOptionsByMethod(pm.shortValue());
                        ChoiceDialog methodDialog = new ChoiceDialog(220, (Vector) channelData[0], (Vector) channelData[1], true);
                        Menu uiMenu = this;
                        methodDialog.setListener((ActionHandler) uiMenu);
                        methodDialog.closeAndUnstack();
                        return;
                    }
                    break;
                }
                case 220:
                    saveSettings((ChoiceDialog) container);
                    break;
                default:
                    // Any other dialog type, including the -1 information dialogs opened above, is
                    // simply removed.
                    container.removeFromStack();
            }

        }
    }

    /**
     * Back action. From a submenu it returns to the main grid and reselects the button that opened
     * it: role at 1, social at 2 and system at 8, their row-major indices in the main grid. From
     * the main grid, or for any other container, it removes that container.
     */
    public final void handle(Container container) {
        if (container == this && this.menuItems != this.mainMenu) {
            int idx = 0;
            if (this.menuItems == this.roleMenu) {
                idx = 1;
            } else if (this.menuItems == this.systemMenu) {
                idx = 8;
            } else if (this.menuItems == this.socialMenu) {
                idx = 2;
            }

            this.setTitle("\u4e3b\u83dc\u5355");
            this.setItems(this.mainMenu);
            this.setSelectedIndex(idx);
        } else {
            container.removeFromStack();
        }
    }

    /**
     * Builds the team dialog (type 213). The first entry is return with null data, then a follow
     * toggle unless isCurrent(), then leave, then one entry per team member. The follow and leave
     * entries carry the player as data and each member entry carries that member; it shows a
     * message instead when isExtended() is false.
     */
    private void refresh() {
        Player player = GameState.session.player;
        if (!player.isExtended()) {
            MainCanvas.instance.showMessage("\u5f53\u524d\u6ca1\u6709\u7ec4\u961f\uff01");
        } else {
            Vector texts = new Vector();
            Vector data = new Vector();
            texts.addElement("\u8fd4\u56de");
            data.addElement((Object) null);
            if (!player.isCurrent()) {
                if (player.isQueued()) {
                    texts.addElement("\u505c\u6b62\u8ddf\u968f");
                    data.addElement(player);
                } else {
                    texts.addElement("\u5f00\u59cb\u8ddf\u968f");
                    data.addElement(player);
                }
            }

            texts.addElement("\u79bb\u5f00\u961f\u4f0d");
            data.addElement(player);
            Vector members = player.teamMembers;

            for (int i = 0; i < members.size(); ++i) {
                PlayerUnit member = (PlayerUnit) members.elementAt(i);
                // Members for whom isCurrent() is true get one prefix and all others another; both
                // are wrapped in the same colour markup.
                if (member.isCurrent()) {
                    texts.addElement(new StringBuffer().append("#ff0000\u3010\u961f\u957f\u3011").append(member.label).append("#").toString());
                } else {
                    texts.addElement(new StringBuffer().append("#ff0000\u3010\u961f\u5458\u3011").append(member.label).append("#").toString());
                }

                data.addElement(member);
            }

            ChoiceDialog menu = new ChoiceDialog(213, texts, data, true);
            menu.setListener((ActionHandler) this);
            menu.closeAndUnstack();
        }
    }
}
