package unnamed;

import game.main.MainCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A horizontal row of tab cells, each tab being a {@link Container} whose content fills the area below the
 * tab row. Inherits from {@link Container} so it can itself be nested inside another container or screen.
 *
 * <h3>Focus</h3>
 * <ul>
 *   <li>{@link #focused} {@code true} – this widget itself owns the focus; LEFT / RIGHT move between
 *       tabs and DOWN enters the selected tab.</li>
 *   <li>{@link #focused} {@code false} – key events are delegated to the selected tab; UP on the
 *       tab's top row returns focus to this widget.</li>
 * </ul>
 *
 * <h3>Rendering</h3>
 * Each cell is drawn as a filled + bordered rectangle (or using a custom {@link #image} as
 * the cell background).  When {@code itemSpacing < itemWidth} the cells overlap and the
 * selected cell is drawn last, on top of the others.
 *
 * @see Container
 */
public final class HorizontalMenu extends Container
{
	static
	{	int palette[] = { 0x204A48, 0x5AB5BA, 0x204A48, 0x3D8D8C };
	}

	// ── Layout fields ─────────────────────────────────────────────────────────

	/** Width in pixels allocated to each top-level item cell. */
	public int itemWidth = 48;  // per-item width

	/** Height in pixels of each top-level item cell (shared across all items). */
	public static int itemHeight = 24; // per-item height

	/**
	 * Optional image used as the cell background.
	 * When {@code null}, cells are drawn as solid-coloured rectangles.
	 */
	public Image image = null;

	// ── Per-instance colour overrides ─────────────────────────────────────────

	private int bgColor = 0x0D3123; // background colour

	private int selectedColor = 0x2B9388; // highlighted colour

	private int borderColor = 0x2A7652; // border colour

	private int selectedBorderColor = 0x1E6954; // highlight colour

	/** Pixels between consecutive item left-edges; equal to {@link #itemWidth} when there is a single item. */
	private int itemSpacing = 0;

	/** {@code true} when this widget owns the key focus; {@code false} when a sub-item is active. */
	private boolean focused = true;

	/**
	 * When {@code true}, UP while focused selects the sub-item's previous item and hands focus to it,
	 * DOWN calls the sub-item's {@code onEnter()}, and {@link #isTopRow()} reports {@code false}.
	 */
	public boolean locked = false;

	/**
	 * When {@code true}, pressing DOWN on the bottom row of the active sub-item selects the
	 * sub-item's next item and returns focus to this widget.
	 */
	public boolean allowSubmit = false;

	/**
	 * When {@code true}, the left soft key (-6) is forwarded to the active sub-item while this
	 * widget owns the focus.
	 */
	public boolean showArrows = false;

	// ── Constructor ───────────────────────────────────────────────────────────

	/**
	 * Creates a full-screen {@code HorizontalMenu} filling the entire {@link MainCanvas} area.
	 * Passes type {@code 23} to the base constructor.
	 */
	public HorizontalMenu()
	{	this(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * Private full-geometry constructor.
	 * Sets width/height to the supplied dimensions while keeping {@code posX = posY = 0}.
	 *
	 * @param posX   initial X offset (forced to 0 internally)
	 * @param posY   initial Y offset (forced to 0 internally)
	 * @param width  container width in pixels
	 * @param height container height in pixels
	 */
	private HorizontalMenu(int posX, int posY, int width, int height)
	{	super(23);
		// position is always (0,0)
		this.posX = 0; this.posY = 0;
		this.setWidth(width);
		this.setHeight(height);
		this.setCaptions(null, GameState.backText);

		this.fillColor = 0x204A48;
	}

	// ── Container overrides ───────────────────────────────────────────────────

	/**
	 * Adds a {@link Container} as a new top-level item.
	 *
	 * <p>After adding, the child is repositioned so it fills the content area below the tab row,
	 * and the {@link #itemSpacing} is recomputed to distribute items evenly across the available
	 * width (items overlap when their total width exceeds the widget width).
	 *
	 * @param rq the {@link Container} to add; silently ignored if {@code null} or not a {@link Container}
	 */
	public final void addItem(UiComponent rq)
	{	if (rq == null)
			return;

		// support container only
		if (!(rq instanceof Container))
			return;

		Container cc = (Container) rq;
		cc.posX = 0; // left-aligned
		// In interactive mode the content starts EXTRA_HEIGHT lower, below the extra space above
		// the cells.
		if (this.isInteractive())
			cc.posY = itemHeight + Container.EXTRA_HEIGHT;
		else
			cc.posY = itemHeight; // top-aligned

		cc.setWidth(this.getWidth() - 2 * cc.posX);
		cc.setHeight(this.getHeight() - cc.posY);

		// The parent link is set before layout so that the child's layout sees this menu as its
		// container.
		cc.container = this; // backreference parent
		cc.layout(); // layout items
		super.addItem(cc); // add top-level item

		if (this.items.size() == 1)
		{   this.itemSpacing = this.itemWidth; // solo item: no overlap
		}
		else
		{   // even spacing; items overlap horizontally when itemWidth*n > width
			// Cells are spread so the last one ends flush with the right edge. For example, width
			// 240, cell width 48 and 6 items give spacing (240-48)/5 = 38, so the cells overlap.
			this.itemSpacing = (this.getWidth() - this.itemWidth) / (this.items.size() - 1);
		}

		// Adding an item always puts the focus back on the cell row, even when a sub-item held it
		// before.
		this.focused = true; // return focus to self after each addition
	}

	/**
	 * No-op – items are positioned by {@link #addItem(UiComponent)}.
	 */
	public final void layout()
	{
	}

	/**
	 * Renders the widget.  Two-phase operation:
	 * <ol>
	 *   <li>Draws the background fill and, when {@code visible2} is set, the base container drawing.</li>
	 *   <li>Draws each cell: if {@link #itemSpacing} &lt; {@link #itemWidth} (overlapping layout),
	 *       non-selected items are drawn first (right-to-left), with the selected item drawn
	 *       last on top; otherwise all items are drawn left-to-right.
	 *       Then delegates rendering to the currently-selected sub-item.</li>
	 * </ol>
	 *
	 * @param g  the {@link Graphics} context
	 * @param vx absolute X of the widget's top-left corner on screen
	 * @param vy absolute Y of the widget's top-left corner on screen
	 */
	public final void paint(Graphics g, int vx, int vy)
	{	paintFill(g);

		Container rq = this.refresh();
		if (visible2)
			this.paint(g);

		int w = this.getWidth();
		int si = this.selectedIndex;

		// cell 0 starts at vx; items overlap when spacing < itemWidth
		if (this.items.size() != 0)
		{   int cellY = vy;
			if (this.isInteractive())
				cellY += Container.EXTRA_HEIGHT; // extra top offset in interactive mode

			int len = this.items.size();

			// paint non-selected items first (right to left)
			if (this.itemSpacing < this.itemWidth)
			{	for (int a = len - 1; a >= 0; a--)
				{   if (si == a) continue;
					Container rc = (Container) this.items.elementAt(a);
					// Cell a's left edge is vx + w - (len-1-a)*spacing - itemWidth, so the last
					// cell ends at vx + w.
					this.drawItem(g, rc, (vx + w) - (len - 1 - a) * this.itemSpacing - this.itemWidth,
							cellY, this.itemWidth, itemHeight, false);
				}

				// selected item drawn last, on top
				Container sc = (Container) this.items.elementAt(si);
				this.drawItem(g, sc, (vx + w) - (len - 1 - si) * this.itemSpacing - this.itemWidth,
						cellY, this.itemWidth, itemHeight, true);
			}
			// no overlapping: draw all items adjacent
			else
			{	// cell 0 starts at vx
				for (int i = 0; i < len; i++)
				{   Container sc = (Container) this.items.elementAt(i);
					// Without overlap the cells are placed from vx at a step of the cell width,
					// not itemSpacing.
					this.drawItem(g, sc, vx + i * this.itemWidth, cellY, this.itemWidth, itemHeight, si == i);
				}
			}
		}

		// delegate rendering to the active sub-item
		if (rq != null)
		{   rq.paint(g, vx + rq.posX, vy + rq.posY);
			rq.renderCaptions(g);
		}
	}

	/**
	 * Routes a key event to the appropriate handler depending on which component owns focus.
	 *
	 * <p>The right soft key (-7) always dismisses this widget.
	 *
	 * <p>When {@link #focused} is {@code true} (this widget owns input):
	 * <ul>
	 *   <li>Left soft key (-6): forwarded to the current sub-item if {@link #showArrows} is set.</li>
	 *   <li>UP: if {@link #locked}, selects the sub-item's previous item and hands focus to it.</li>
	 *   <li>LEFT / RIGHT: select the previous / next top-level item, wrapping around.</li>
	 *   <li>DOWN: if the sub-item is enabled, hands focus to it.</li>
	 * </ul>
	 * When {@code focused} is {@code false} (a sub-item owns input):
	 * <ul>
	 *   <li>UP on the topmost row: returns focus to this widget.</li>
	 *   <li>DOWN on the bottom row (when {@link #allowSubmit} is {@code true}):
	 *       selects the sub-item's next item and returns focus to this widget.</li>
	 *   <li>All other keys are forwarded directly to the current sub-item.</li>
	 * </ul>
	 *
	 * @param kCode the key code constant
	 */
	public final void handleKey(int kCode)
	{	if (items.size() == 0)
			return;

		Container rc = (Container) getFocusTarget();

		// right soft key dismisses this menu
		if (kCode == -7)
		{   dismiss();
			return;
		}

		if (this.focused)
		{   switch (kCode)
			{   case -6: // left soft key
					if (this.showArrows)
						rc.handleKey(kCode);
					break;

				case Canvas.KEY_NUM2: case 1002:
					if (this.locked)
					{   // move to the sub-item's previous item and give it the focus
						UiComponent rv;
						// Locked mode skips entering the sub-item at the top. It selects the
						// sub-item's previous item and leaves the focus with the sub-item.
						if ((rv = rc.getPrevItem()) != null)
						{   this.focused = false;
							rc.setSelectedItem(rv);
							rv.onExit();
						}
						return;
					}
					break;

				case Canvas.KEY_NUM4: case 1000: // cycle left
					// Adding size before taking the modulo keeps the index non-negative, so index
					// 0 wraps to the last item.
					this.findNextSelectable((this.selectedIndex - 1 + this.items.size()) % this.items.size());
					this.dispatchKey(14);
					return;

				case Canvas.KEY_NUM6: case 1001: // cycle right
					this.findNextSelectable((this.selectedIndex + 1) % this.items.size());
					this.dispatchKey(15);
					return;

				case Canvas.KEY_NUM8: case 1003: // enter sub-item
					// A disabled sub-item keeps the focus on the cell row.
					if (rc.isEnabled())
					{   this.focused = false;
						this.dispatchKey(17);
						if (this.locked)
							rc.onEnter();
						rc.onShow();
						return;
					}
					break;
			}

			// While the menu holds the focus, keys it does not handle are dropped and never reach
			// the sub-item.
			return;
		}

		// sub-item has focus; UP at top row returns focus to this menu
		if (rc.isTopRow() && (kCode == Canvas.KEY_NUM2 || kCode == 1002))
		{   this.focused = true;
			this.dispatchKey(16);
			rc.onHide();
			return;
		}

		// DOWN on the bottom row when allowSubmit: select the next item and return focus
		if (rc.isBottomRow() && this.allowSubmit && (kCode == Canvas.KEY_NUM8 || kCode == 1003))
		{   this.focused = true;
			// The next item is chosen before onHide runs, so the sub-item already holds its new
			// selection when it hides.
			rc.setSelectedItem(rc.getNextItem());
			this.dispatchKey(16);
			rc.onHide();
			return;
		}

		rc.handleKey(kCode);
	}

	/**
	 * Selects the top-level item at {@code ndx} if it differs from the current selection and
	 * lies within range.
	 *
	 * <p>The currently-selected sub-item's {@link Container#onHide()} is called on the old
	 * selection before the index changes, and {@link Container#onShow()} is called on the
	 * new sub-item after the index is updated.
	 *
	 * @param ndx the index to select
	 */
	public final void findNextSelectable(int ndx)
	{	if (ndx == this.selectedIndex || ndx < 0 || ndx > items.size() - 1)
			return;

		Container c; // call hide for deselected item

		// onHide runs on the old selection before the index changes, and onShow runs on the new
		// one after it.
		if ((c = (Container) this.getFocusTarget()) != null)
			c.onHide();

		super.setSelectedIndex(ndx);

		// call show for newly selected item
		if ((c = (Container) items.elementAt(this.selectedIndex)) != null)
			c.onShow();
	}

	// draw single top-level item (icon or text label)
	private void drawItem(Graphics g, UiComponent item, int x, int y, int width, int height, boolean selected)
	{	if (item == null)
			return;

		int cx = x + width / 2;
		int cy = y + height / 2;

		// draw cell background
		if (this.image != null)
			g.drawImage(this.image, cx, cy, Graphics.VCENTER | Graphics.HCENTER);
		else
		{	g.setColor(selected ? this.selectedColor : this.bgColor);
			g.fillRect(x + 2, y + 2, width - 4, height - 4);
		}

		// animate border color when the cell is in the active state
		if (this.focused && selected && this.isKeyChainEnabled())
			g.setColor((frameCounter < 0x08) ? 0x53D1C3 : 0x1E6954);
		else  g.setColor(selected ? this.selectedBorderColor : this.borderColor);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);

		// draw icon if present
		if (item.icon != null && item.hoverIcon != null)
		{	g.drawImage((selected ? item.icon : item.hoverIcon),
					cx, cy, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}

		// draw text label, using alternate color when selected
		if (item.hoverText != null)
		{   if (selected)
			{
				item.hoverText.drawOutlined(g, item.textColor, item.textShadowColor, x +
						(width - item.hoverText.getWidth()) / 2, cy, Graphics.LEFT | Graphics.VCENTER);
			}
			else if (!selected)
			{   item.hoverText.drawOutlined(g, item.focusColor, item.focusShadowColor, x +
						(width - item.hoverText.getWidth()) / 2, cy, Graphics.LEFT | Graphics.VCENTER);
			}
		}
	}

	/**
	 * Returns the {@link Container} at the current {@link Container#selectedIndex},
	 * or {@code null} if the list is empty or the index is out of range.
	 *
	 * @return the currently-selected top-level item
	 */
	public final Container refresh()
	{	if (this.items.size() == 0 || this.selectedIndex < 0 || this.selectedIndex >= this.items.size())
			return null;

		Container c = (Container) this.items.elementAt(this.selectedIndex);
		return c;
	}

	/**
	 * Calls {@link Container#prepare()}, then notifies the currently-selected item via
	 * {@link Container#onHide()}.
	 */
	public final void prepare()
	{	super.prepare();
		Container c;
		if ((c = this.refresh()) != null)
			c.onHide();
	}

	/**
	 * Delegates {@code onShow()} to the currently-selected item.
	 */
	public final void onShow()
	{	Container c = this.refresh();
		if (c != null)
			c.onShow();
	}

	/**
	 * Clears the hover text.
	 */
	public final void onHide()
	{	this.hoverText = null;
	}

	/**
	 * Returns {@code true} only when this widget itself owns focus AND is not locked.
	 */
	public final boolean isTopRow()
	{   if (this.locked) return false;
		return this.focused; 
	}

	/**
	 * Returns {@code true} if the currently-selected sub-item reports that it is on its own
	 * bottom row, or if no sub-item is selected.
	 */
	public final boolean isBottomRow()
	{   Container rq;

		// With no selected sub-item the menu counts as being on its bottom row.
		if ((rq = (Container) this.getFocusTarget()) == null)
			return true;

		return rq.isBottomRow();
	}

	/**
	 * Determines highlight state for the item at {@code cellIndex}.
	 * <ul>
	 *   <li>When active ({@code focused == true}): always {@code false}.</li>
	 *   <li>When inactive ({@code focused == false}): delegates to
	 *       {@link Container#isSelected(int)}.</li>
	 * </ul>
	 *
	 * @param cellIndex item index
	 * @return {@code true} if the item should be painted in the focused state
	 */
	public final boolean isSelected(int cellIndex)
	{	// when not focused, only the active item is highlighted
		// While the menu holds the focus no cell is highlighted; once focus moves down, only the
		// selected one is.
		if (!this.focused && super.isSelected(cellIndex))
			return true;

		return false;
	}

	/**
	 * Sets the selection to {@code ndx} and relinquishes focus from this widget.
	 */
	public final void setSelectedIndex(int ndx)
	{   // deselect self so that the target sub-menu gets keyboard focus
		// The focus is cleared before selecting, so an outside selection goes straight to the
		// sub-item's content.
		this.focused = false;
		super.setSelectedIndex(ndx);
	}
	
	/**
	 * Returns whether this widget currently owns the keyboard focus.
	 *
	 * @return the {@link #focused} flag
	 */
	public final boolean prevSelectableIndex()
	{	return this.focused;
	}

	/**
	 * Sets {@link #focused}.
	 *
	 * @param b  {@code true} to give the focus to this widget; {@code false} to give it to the sub-item
	 */
	public final void setActive(boolean b)
	{   this.focused = b; 
	}

	/**
	 * Returns {@code true} only when the widget has one or more items.
	 *
	 * @return {@code true} if the widget has at least one item
	 */
	public final boolean isEnabled()
	{	if (this.items.size() > 0)
			return true;

		return false;
	}
}
