/*
 * Builds a bordered dialog with an optional paged detail pane above a scrollable list of text
 * rows, plus an optional header panel added later. Constructors chain until they reach one of the
 * two that call super(20): the RichText[] options variant or the private variant that takes a tab
 * value. buildContent creates and sizes the pane and list once. setExtra, clearExtra and setItem
 * call relayout, which repositions them below any header panel. handleKey maps keys to closing,
 * confirming, moving the selection, paging the pane or raising pick events, and refresh and
 * getData read back the per-row userData.
 */
package unnamed;

import java.util.Vector;

import game.main.MainCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceDialog extends Container implements SelectionListener {
    /**
     * Fixed once from the screen size; a 240x320 screen gives a wide width of 210, a narrow width
     * of 192 and a maximum height of 280.
     */
    private static int wideWidth = MainCanvas.screenWidth * 7 / 8;
    private static int narrowWidth = MainCanvas.screenWidth * 4 / 5;
    private static int maxHeight = MainCanvas.screenHeight * 7 / 8;
    /**
     * Outer dialog width used by buildContent and relayout; only the private tab constructor
     * changes it, to wideWidth when tab is 1.
     */
    private int innerWidth = narrowWidth;
    /**
     * Checked by handleKey before dismissing; the RichText[] options constructor forces it to
     * true.
     */
    public boolean closable = true;
    /**
     * When false, paint skips drawing the two captions in the bottom screen corners.
     */
    public boolean showHints = true;
    /**
     * When true, the left and right keys raise item events 10 and 11 through notifyItemEvent
     * instead of paging the detail pane.
     */
    public boolean pickable = false;
    public ScrollableItemList list = null;
    /**
     * Created only when buildContent receives a header with content, so it stays null when there
     * is no subtitle text.
     */
    private PagedList detailPane = null;
    /**
     * Header panel that relayout places at the very top; setExtra keeps at most one at a time.
     */
    private Container extraPanel = null;
    /**
     * Per-row detail text, set only by the RichText[] options constructor; when present, the
     * detail pane shows options[i] while row i is selected.
     */
    private RichText[] options = null;
    /**
     * Cleared by lock; while false, the up and down keys are ignored.
     */
    private boolean listEnabled = true;
    public ChoiceDialog(int type, String[] options, String leftCap, String rightCap, boolean closable) {
        // No title or subtitle is set here; captions and the closable flag are passed through.
        this(type, null, null, options, leftCap, rightCap, closable);
    }
    private ChoiceDialog(int type, String title, String subtitle, String[] options, String leftCap, String rightCap, boolean closable) {
        this(type, title, subtitle, options, null, leftCap, rightCap, closable);
    }
    public ChoiceDialog(int type, String title, String subtitle, String[] options, Object[] data, String leftCap, String rightCap, boolean closable) {
        this(type, title, RichText.fromMarkup(subtitle), RichText.fromMarkups(options), data, leftCap, rightCap, closable);
    }
    /**
     * Stores options so the detail pane can follow the selection, and shows options[0] in it
     * first. Rows are built with the value 20, and the width stays narrow. The captions are fixed
     * and closable is always true, so the last two arguments are unused.
     */
    public ChoiceDialog(int type, String title, RichText[] options, RichText[] detail, Object[] data, boolean width, int subtitle) {
        super(20);
        this.closable = true;
        setCaptionText("确定", "返回");
        this.foregroundColor = 0x40332B;
        this.fillColor = 0xD4B690;
        this.frameColor = 0x845D40;
        this.defaultType = type;
        this.label = title;
        this.visible2 = true;
        this.options = options;
        this.userData = data;
        this.highlighted = true;
        // A null or empty options array gives buildContent no header, so no detail pane is created
        // and navigation never swaps text.
        if (options != null && options.length > 0) {
            this.buildContent(options[0], detail, 20);
        } else {
            this.buildContent(null, detail, 20);
        }
    }

    public ChoiceDialog(int type, String title, RichText subtitle, RichText[] detail, Object[] data, String leftCap, String rightCap, boolean closable) {
        this(type, title, subtitle, detail, data, leftCap, rightCap, closable, 0);
    }
    /**
     * Main initializer for the constructors that pass caption strings. Closable comes from the
     * boolean parameter. A tab of 1 selects wideWidth and any other value selects narrowWidth.
     * Rows are built with the value 17.
     */
    private ChoiceDialog(int type, String title, RichText subtitle, RichText[] detail, Object[] data, String leftCap, String rightCap, boolean width, int tab) {
        super(20);
        this.closable = width;
        this.setCaptionText(leftCap, rightCap);
        switch(tab) {
            case 1:
                this.innerWidth = wideWidth;
                break;
            default:
                this.innerWidth = narrowWidth;
        }
        this.foregroundColor = 0x40332B;
        this.fillColor = 0xD4B690;
        this.frameColor = 0x845D40;
        this.defaultType = type;
        this.label = title;
        this.visible2 = true;
        this.userData = data;
        this.highlighted = true;
        this.buildContent(subtitle, detail, 17);
    }

    /**
     * Uses detail as the rows, with no title and no data; the second caption is empty unless
     * cancelable.
     */
    public ChoiceDialog(int type, String[] detail, boolean cancelable) {
        this(type, null, null, detail, "确定", cancelable ? "返回" : "", cancelable);
    }
    public ChoiceDialog(int type, RichText header, String[] options, boolean cancelable) {
        // The dialog is closable only when cancelable is true.
        this(type, null, header, RichText.fromMarkups(options), null, "确定", cancelable ? "返回" : "", cancelable);
    }
    public ChoiceDialog(int type, RichText header, String[] options, Object[] data, boolean cancelable) {
        this(type, null, header, RichText.fromMarkups(options), data, "确定", cancelable ? "返回" : "", cancelable);
    }

    /**
     * Forwards extra as the tab value, so an extra of 1 gives the wide layout.
     */
    private ChoiceDialog(int type, RichText header, String[] options, Object[] data, boolean cancelable, int extra) {
        this(type, null, header, RichText.fromMarkups(options), data, "确定", cancelable ? "返回" : "", cancelable, extra);
    }
    public ChoiceDialog(int type, RichText[] detail, Object[] data, boolean cancelable) {
        this(type, null, null, detail, data, "确定", cancelable ? "返回" : "", cancelable);
    }
    public ChoiceDialog(int type, String[] detail, Object[] data, boolean cancelable) {
        this(type, null, null, detail, data, "确定", cancelable ? "返回" : "", cancelable);
    }
    /**
     * The title argument is passed in the subtitle position, so it becomes detail-pane text rather
     * than the painted title.
     */
    public ChoiceDialog(int type, String title, String[] extra, Object[] data, boolean cancelable) {
        this(type, null, title, extra, data, "确定", cancelable ? "返回" : "", cancelable);
    }
    public ChoiceDialog(int type, String title, String subtitle, String[] detail, Object[] data, boolean cancelable) {
        this(type, title, subtitle, detail, data, "确定", cancelable ? "返回" : "", cancelable);
    }
    public ChoiceDialog(int type, String title, RichText subtitle, String[] detail, Object[] data, boolean cancelable) {
        this(type, title, subtitle, RichText.fromMarkups(detail), data, "确定", cancelable ? "返回" : "", cancelable);
    }
    /**
     * Ignores width; title is passed in the subtitle position, and the dialog is always closable
     * with both captions.
     */
    public ChoiceDialog(int type, String title, String[] detail, boolean width) {
        this(type, null, title, detail, "确定", "返回", true);
    }
    /**
     * Always closable with both captions; the cancelable argument is not used.
     */
    public ChoiceDialog(int type, String title, String subtitle, String[] detail, boolean cancelable) {
        this(type, title, subtitle, detail, "确定", "返回", true);
    }
    public ChoiceDialog(int type, Vector options, Vector detail, boolean width) {
        this(type, "", options, detail, width);
    }

    public ChoiceDialog(int type, String title, Vector options, Vector detail, boolean cancelable) {
        this(type, title, DrawUtil.toArray(options), DrawUtil.toArray(detail), cancelable);
    }

    private ChoiceDialog(int type, String title, Object[] data, Object[] options, boolean cancelable) {
        this(type, title, DrawUtil.toRichText(data), options, cancelable);
    }
    public ChoiceDialog(int type, RichText title, Vector options, Vector detail, boolean width) {
        this(type, title, DrawUtil.toArray(options), DrawUtil.toArray(detail), true);
    }
    /**
     * Passes type 60 and a final value of 1, whatever the type, width and tab arguments hold.
     */
    public ChoiceDialog(int type, RichText title, Vector options, Vector detail, boolean width, int tab) {
        this(60, title, DrawUtil.toArray(options), DrawUtil.toArray(detail), true, 1);
    }
    private ChoiceDialog(int type, RichText title, Object[] data, Object[] options, boolean cancelable) {
        this(type, title, DrawUtil.toRichText(data), options, cancelable);
    }
    private ChoiceDialog(int type, RichText title, Object[] data, Object[] options, boolean cancelable, int extra) {
        this(type, title, DrawUtil.toRichText(data), options, cancelable, extra);
    }
    /**
     * Swaps out any current header panel, adds the new one as a child, then relayouts so it sits
     * above the pane and list.
     */
    private void setExtra(Container extra) {
        if (this.extraPanel != null) clearExtra();
        this.extraPanel = extra;
        this.addItem((UiComponent) extra);
        this.relayout();
    }
    /**
     * Does nothing when there is no header panel; otherwise removes it and relayouts so the pane
     * and list move back up.
     */
    public final void clearExtra() {
        if (this.extraPanel == null) return;
        this.removeItem(this.extraPanel);
        this.extraPanel = null;
        this.relayout();
    }
    /**
     * Repositions the existing children from the top down: header, detail pane, then list. It
     * creates nothing and needs list to be set. Example with maxHeight 280 and a 36-high header:
     * col drops to 244 and the pane gets 244*3/5 = 146. col then becomes 244 - 145 = 99, so the
     * list is capped at 99*3/5 = 59.
     */
    private void relayout() {
        int row = this.innerWidth;
        int col = maxHeight;
        // Four border colours give a border thickness of 4, so children start at x 4 and y 5.
        this.borderColors = new int[]{0x3D3329, 0xEBD732, 0xE08A57, 0x775D2C};
        this.borderThickness = this.borderColors.length;
        int x = this.borderThickness;
        int y = this.borderThickness + 1;
        if (this.extraPanel != null) {
            this.extraPanel.posX = x;
            this.extraPanel.posY = y;
            y += this.extraPanel.getHeight();
            col -= this.extraPanel.getHeight();
        }
        if (this.detailPane != null) {
            this.detailPane.posX = x;
            this.detailPane.posY = y;
            this.detailPane.setWidth(row - 2 * this.detailPane.posX);
            this.detailPane.setHeight(col * 3 / 5);
            this.detailPane.selected = true;
            y += this.detailPane.getHeight() + 1;
            col -= this.detailPane.getHeight() - 1;
        }
        this.list.selected = true;
        this.list.fillColor = 0xD4B690;
        this.list.frameColor = 0x845D40;
        this.list.foregroundColor = 0x503019;
        this.list.posX = x;
        this.list.posY = y;
        this.list.setWidth(row - (this.list.posX << 1));
        // The list's height is its content height, capped at three fifths of the remaining space.
        this.list.setHeight(Math.min(this.list.totalHeight, col * 3 / 5));
        // Any height left under the cap goes to the detail pane, and the list moves down by the
        // same amount, so the dialog is as tall as if the list filled its cap. Without a pane, the
        // dialog simply shrinks.
        if (this.list.getHeight() < col * 3 / 5) {
            if (this.detailPane != null) {
                int extra = col * 3 / 5 - this.list.getHeight();
                this.detailPane.setHeight(this.detailPane.getHeight() + extra);
                this.list.posY += extra;
            }
        }
        // With only the list, the dialog narrows to the list plus both borders, never wider than
        // innerWidth; a pane or header keeps it at innerWidth.
        if (this.detailPane == null && this.extraPanel == null) {
            this.list.updateHeight();
            this.setWidth(Math.min(this.list.getWidth() + 2 * this.borderThickness, row));
        } else {
            this.setWidth(row);
        }
        // Height adds the header, the pane plus its 1-unit gap, the list, and the border on both
        // sides.
        this.setHeight((this.extraPanel == null ? 0 : this.extraPanel.getHeight()) + (this.detailPane == null ? 0 : this.detailPane.getHeight() + 1) + this.list.getHeight() + 2 * this.borderThickness);
        this.centerOnScreen();
        this.selected = true;
        this.fillColor = 0x3D3329;
        this.setSelectedItem(this.list);
    }
    /**
     * Builds a 36-high header with a selector built from the given selector's model in the left
     * third and a disabled button showing description on the right, then installs it via setExtra.
     * It does nothing unless the selector has a model or the description is non-empty.
     */
    public final void setHeader(Selector options, String description) {
        if ((options != null && options.getModel() != null) || (description != null && !description.equals(""))) {
            // innerWidth is applied first so the header can be sized from getWidth before relayout
            // runs.
            this.setWidth(this.innerWidth);
            Container container = new Container(10);
            container.setWidth(this.getWidth() - 2 * this.borderThickness);
            container.setHeight(36);
            // A third of the header width, for example 184 / 3 = 61, used for the selector's
            // column.
            int halfWidth = container.getWidth() / 3;
            if (options != null && options.getModel() != null) {
                Selector status = new Selector(options.getModel().copy());
                status.selected = true;
                status.setPlayState(0, true);
                ContentPanel creature = new ContentPanel(status);
                creature.setWidth(halfWidth);
                creature.setHeight(container.getHeight());
                creature.posX = 0;
                creature.posY = 0;
                container.addItem(creature);
            }
            // Only null is checked here, so an empty description still adds the button when a
            // selector is present.
            if (description != null) {
                Button action = new Button();
                action.setEnabled(false);
                action.setWidth(container.getWidth() - halfWidth);
                action.posX = halfWidth + (container.getWidth() - halfWidth - action.getWidth()) / 3;
                action.posY = 0;
                action.setEnabled(false);
                action.selected = false;
                RichText descriptionText = new RichText();
                descriptionText.appendText(description, 0xB6CE74);
                action.label3 = descriptionText;
                action.setHeight(container.getHeight());
                container.addItem(action);
            }
            container.selected = true;
            this.setExtra(container);
        }
    }
    /**
     * Builds a 52-high header with a selector made from the first model centred at a quarter of
     * the dialog width and one from the second at three quarters, with the arrow image centred
     * between them. Either selector may be null, which leaves its side empty; a non-null selector
     * must have a model.
     */
    public final void setHeaderPair(Selector first, Selector second) {
        this.setWidth(this.innerWidth);
        Container container = new Container(10);
        container.setWidth(this.getWidth() - 2 * this.borderThickness);
        container.setHeight(52);
        int halfWidth = container.getWidth() / 3;
        if (first != null) {
            Selector status = new Selector(first.getModel().copy());
            status.play(0);
            ContentPanel creature = new ContentPanel(status);
            creature.setWidth(halfWidth);
            creature.setHeight(container.getHeight() - 2);
            creature.posX = this.getWidth() / 4 - creature.getWidth() / 2;
            creature.posY = 0;
            container.addItem(creature);
        }
        Button action = new Button();
        action.setEnabled(false);
        action.icons = new Image[]{GameState.arrowImage};
        action.setWidth(GameState.arrowImage.getWidth());
        action.setHeight(GameState.arrowImage.getHeight());
        action.posX = container.getWidth() / 2 - action.getWidth() / 2;
        action.posY = container.getHeight() / 2 - action.getHeight() / 2;
        container.addItem(action);
        if (second != null) {
            Selector second_ = new Selector(second.getModel().copy());
            second_.play(0);
            ContentPanel creature2 = new ContentPanel(second_);
            creature2.setWidth(halfWidth);
            creature2.setHeight(container.getHeight() - 2);
            creature2.posX = this.getWidth() * 3 / 4 - creature2.getWidth() / 2;
            creature2.posY = 0;
            container.addItem(creature2);
        }
        container.selected = true;
        this.setExtra(container);
    }
    /**
     * Builds the dialog body the first time. It creates the detail pane when header has content
     * and adds one TextBlock per entry of extra, using anchor. It sizes both the way relayout
     * does, centres the dialog and registers it as the list's SelectionListener. extra must not be
     * null, because its length is read directly.
     */
    private void buildContent(RichText header, RichText[] extra, int anchor) {
        int row = this.innerWidth;
        int col = maxHeight;
        this.borderColors = new int[]{0x3D3329, 0xEBD732, 0xE08A57, 0x775D2C};
        this.borderThickness = this.borderColors.length;
        int x = this.borderThickness;
        int stringHeight = this.borderThickness + 1;
        if (header != null && header.size() > 0) {
            this.detailPane = new PagedList();
            this.detailPane.posX = x;
            this.detailPane.posY = stringHeight;
            this.detailPane.setWidth(row - 2 * this.detailPane.posX);
            this.detailPane.setHeight(col * 3 / 5);
            this.detailPane.setItems(header);
            this.detailPane.selected = true;
            this.addItem(this.detailPane);
            stringHeight += this.detailPane.getHeight() + 1;
            // col shrinks by the pane height minus one: with maxHeight 280 the pane gets 168, col
            // becomes 113, and the list cap is 113*3/5 = 67.
            col -= this.detailPane.getHeight() - 1;
        }
        this.list = new ScrollableItemList();
        this.list.showOverlay = true;
        this.list.selected = true;
        this.list.fillColor = 0xD4B690;
        this.list.frameColor = 0x845D40;
        this.list.foregroundColor = 0x503019;
        this.list.posX = x;
        this.list.posY = stringHeight;
        this.list.setWidth(row - (this.list.posX << 1));
        for (int i = 0; i < extra.length; i++) {
            TextBlock descriptionText = new TextBlock(extra[i], anchor);
            this.list.addItem(descriptionText);
        }
        this.list.setHeight(Math.min(this.list.totalHeight, col * 3 / 5));
        this.addItem(this.list);
        if (this.list.getHeight() < col * 3 / 5) {
            if (this.detailPane != null) {
                // With that cap of 67 and a 40-high list, the pane grows by 27 to 195 and the list
                // moves down 27.
                int extra2 = col * 3 / 5 - this.list.getHeight();
                this.detailPane.setHeight(this.detailPane.getHeight() + extra2);
                this.list.posY += extra2;
            }
        }
        if (this.detailPane == null && this.extraPanel == null) {
            this.list.updateHeight();
            this.setWidth(Math.min(this.list.getWidth() + 2 * this.borderThickness, row));
        } else {
            this.setWidth(row);
        }
        this.setHeight((this.detailPane == null ? 0 : this.detailPane.getHeight() + 1) + this.list.getHeight() + 2 * this.borderThickness);
        this.centerOnScreen();
        this.selected = true;
        this.fillColor = 0x3D3329;
        this.setSelectedItem(this.list);
        // onSelect reads list and detailPane, and both are assigned above this line.
        this.list.setListener(this);
    }
    /**
     * Draws the title at the screen's horizontal centre, then the children via Container, then, if
     * showHints, the two captions at the bottom-left and bottom-right screen corners.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        DrawUtil.drawTitle(g, this.label, MainCanvas.centerX, offsetY, 33);
        super.paint(g, offsetX, offsetY);
        if (this.showHints) {
            this.drawText(g, this.caption, 0, MainCanvas.screenHeight, 36, false);
            this.drawText(g, this.subCaption, MainCanvas.screenWidth, MainCanvas.screenHeight, 40, true);
        }
    }
    /**
     * 50, 52, 53, 54 and 56 are the Canvas KEY_NUM2, KEY_NUM4, KEY_NUM5, KEY_NUM6 and KEY_NUM8
     * values, each handled together with other codes in the same case.
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            // Closes only when closable; the key is consumed either way.
            case -7:
                if (this.closable) this.dismiss();
                return;
            case -6:
            case 53:
            case 1004:
                // Confirm raises item event 0 on the list.
                this.notifyItemEvent(this.list, 0);
                return;
            case 50:
            case 1002:
                // A locked dialog ignores navigation. Otherwise the new index is reported, and
                // when options exist the pane shows that row's text if the index is within
                // options.
                if (!this.listEnabled) return;
                this.list.selectPrevious();
                this.notifyListener(this.list.getSelectedIndex());
                if (this.options != null && detailPane != null && this.list.getSelectedIndex() >= 0 && this.list.getSelectedIndex() < this.options.length) this.detailPane.setItems(this.options[this.list.getSelectedIndex()]);
                return;
            case 52:
            case 1000:
                // In pick mode, left raises event 10; otherwise it pages the detail pane back,
                // doing nothing when there is no pane.
                if (this.pickable) {
                    this.notifyItemEvent(this.list, 10);
                    return;
                }
                if (this.detailPane != null) this.detailPane.prevPage();
                return;
            case 56:
            case 1003:
                if (!this.listEnabled) return;
                this.list.selectNext();
                this.notifyListener(this.list.getSelectedIndex());
                if (this.options != null && detailPane != null && this.list.getSelectedIndex() >= 0 && this.list.getSelectedIndex() < this.options.length) this.detailPane.setItems(this.options[this.list.getSelectedIndex()]);
                return;
            case 54:
            case 1001:
                // In pick mode, right raises event 11; otherwise it pages the detail pane forward.
                if (this.pickable) {
                    this.notifyItemEvent(this.list, 11);
                    return;
                }
                if (this.detailPane != null) this.detailPane.nextPage();
                return;
        }
    }
    /**
     * Returns the userData entry for the selected row, or null when no row is selected, there is
     * no data, or the index is past its end.
     */
    public final Object refresh() {
        if (this.list.getSelectedIndex() >= 0 && this.userData != null && this.list.getSelectedIndex() < this.userData.length) return this.userData[this.list.getSelectedIndex()];
        return null;
    }
    /**
     * Reads the entry at the given index, or null when it is out of range.
     */
    public final Object getData(int index) {
        if (this.userData != null && index >= 0 && index < this.userData.length) return this.userData[index];
        return null;
    }
    /**
     * Returns the selected row's toString text, or null when the list has no selected item.
     */
    public final String prevSelectableIndex() {
        RowRenderer item = this.list.getSelectedItem();
        if (item == null) return null;
        return item.toString();
    }
    /**
     * Parses the description markup into RichText, then hands off to setItem.
     */
    public final void setItemText(String title, int index, String description) {
        this.setItem(title, index, RichText.fromMarkup(description));
    }
    /**
     * Writes the entry at the given index only when it is in range; otherwise the value is
     * dropped.
     */
    public final void setData(Object data, int index) {
        if (this.userData != null && index >= 0 && index < this.userData.length) {
            this.userData[index] = data;
            return;
        }
    }
    /**
     * Replaces row variant with a plain TextBlock of title, replaces the pane's text with extra
     * when a pane exists, then relayouts. A null or empty title changes nothing.
     */
    public final void setItem(String title, int variant, RichText extra) {
        if (title == null || title.equals("")) return;
        TextBlock option = new TextBlock(new RichText(title));
        // Passes the list's usable width, innerWidth minus twice the list's x offset (for example
        // 192 - 8 = 184), to setSelectedIndex.
        option.setSelectedIndex(this.innerWidth - (this.list.posX << 1));
        this.list.setItem(variant, option);
        if (this.detailPane != null) this.detailPane.setItems(extra);
        this.relayout();
    }
    public final int indexOf(String title) {
        // Null, empty or whitespace-only titles return -1 without searching the list.
        if (title == null || title.trim().length() == 0) return -1;
        return this.list.indexOfName(title);
    }
    public final int getSelectedIndex2() {
        return this.list.getSelectedIndex();
    }
    /**
     * Left empty; buildContent and relayout set the child positions instead.
     */
    public final void layout() {
    }
    /**
     * Disables up and down navigation and hides the selection mark; nothing in this class sets
     * listEnabled back to true.
     */
    public final void lock() {
        this.listEnabled = false;
        this.list.hideSelected = true;
    }
    /**
     * Called back by the list registered in buildContent. When options exist, it shows the detail
     * text for the selected row and ignores indices outside options.
     */
    public final void onSelect(UiComponent component) {
        if (this.options != null && this.detailPane != null && this.list.getSelectedIndex() >= 0 && this.list.getSelectedIndex() < this.options.length) this.detailPane.setItems(this.options[this.list.getSelectedIndex()]);
    }
}
