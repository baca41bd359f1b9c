/*
 * Shows a vertical list of RowRenderer rows inside a clipped panel, with one selected row that
 * keys move and the view follows. totalHeight caches the sum of row heights; every method that
 * adds, removes, replaces or clears rows adjusts it, so paint can decide on a scrollbar without
 * measuring again. selectNext, selectPrevious, setSelectedIndex and the show, hide, enter and exit
 * hooks all pass through ensureSelectedVisible, which scrolls as little as needed and then
 * notifies the listener. selectItem, selectByName and the removal methods set selectedIndex
 * directly and never notify.
 */
package unnamed;

import game.main.MainCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * 可滚动列表（支持按键选择 + 滚动高亮）。
 * <p>
 * 维护条目列表、选中下标（selectedIndex）与滚动偏移（scrollOffset），
 * 选中项超出可视区域时自动滚动（{@link #ensureSelectedVisible}）。
 * 行高由每项自身 {@link RowRenderer#getRowHeight()} 提供。
 * <p>
 * 关键概念：
 * <ul>
 *   <li>{@link #totalHeight} — 所有行的总高度，由 {@link #addItem} 累加</li>
 *   <li>{@link #scrollOffset} — 当前滚动偏移（像素），由 {@link #ensureSelectedVisible} 维护</li>
 *   <li>{@link #cursorEnabled} — 是否绘制选中项背景</li>
 *   <li>{@link #hideSelected} — 为 true 时，frameCounter 大于 8 期间不绘制选中项（闪烁）</li>
 *   <li>{@link #showOverlay} — 是否在选中项位置绘制 {@link GameState#pointerImage} 叠加层</li>
 * </ul>
 */
public final class ScrollableItemList extends UiComponent {

    /** 所有列表项。 */
    private ItemList items;

    /**
     * 当前选中项下标（0 基）。默认 0。由 {@link #setSelectedIndex(int)}、{@link #selectNext} 或 {@link #selectPrevious}
     * 更改。
     */
    private int selectedIndex;

    /** 所有行总高度（像素），增删条目时维护。 */
    public int totalHeight;

    /** 当前滚动偏移（像素）。 */
    public int scrollOffset;

    /**
     * 是否绘制游标背景（选中项所在行的背景）。默认 true。
     */
    public boolean cursorEnabled;

    /**
     * 是否让选中项闪烁。
     * <p>
     * 为 true 时，{@link #paint} 在 frameCounter 大于 8 时跳过选中项的绘制。
     */
    public boolean hideSelected;

    /**
     * 是否在选中项位置叠加绘制 {@link GameState#pointerImage}。
     */
    public boolean showOverlay;

    /**
     * 构造列表，布局参数 15。
     */
    public ScrollableItemList() {
        super(15);
        this.items = new ItemList();
        this.selectedIndex = 0;
        this.totalHeight = 0;
        this.cursorEnabled = true;
        this.hideSelected = false;
        this.showOverlay = false;
        this.scrollOffset = 0;
    }

    /**
     * 重新计算列表宽度：取最宽条目宽度加边距，但不超过当前宽度。
     */
    public final void updateHeight() {
        int listWidth;
        listWidth = 0;
        for (int entryIndex = 0; entryIndex < this.items.size(); ++entryIndex) {
            RowRenderer row = this.items.getItem(entryIndex);
            // 左右各 3 像素边距，另留 4 像素给滚动条
            int rowWidth = 6 + row.getRowWidth() + 4;
            // Each candidate is the row width plus 10, so the widest row sets the result.
            listWidth = Math.max(rowWidth, listWidth);
        }
        // This can only narrow the list: a widest row of 80 gives 90, so a 120-pixel list becomes
        // 90 while a 70-pixel list stays 70. An empty list gives 0.
        this.setWidth(Math.min(this.getWidth(), listWidth));
    }

    // -------- 游标控制 --------

    /** 选中上一项（从首项循环到末项）。条目为空时什么也不做。 */
    public final void selectPrevious() {
        int count;
        if ((count = this.items.size()) > 0) {
            // Adding count before the modulo keeps the result non-negative: with 5 rows, index 0
            // becomes (0 - 1 + 5) % 5 = 4. An index of -1 left by selectItem becomes 3 here and 0
            // in selectNext.
            this.selectedIndex = (this.selectedIndex - 1 + count) % count;
            this.ensureSelectedVisible();
        }
    }

    /** 选中下一项（从末项循环到首项）。条目为空时什么也不做。 */
    public final void selectNext() {
        int count;
        if ((count = this.items.size()) > 0) {
            this.selectedIndex = (this.selectedIndex + 1) % count;
            this.ensureSelectedVisible();
        }
    }

    /**
     * 确保选中项在可视区域内：在可视区域上方时让它对齐顶部，
     * 下方越界时让它对齐底部。
     */
    private void ensureSelectedVisible() {
        if (this.items.size() <= 0) {
            return;
        }
        int itemTop = this.getItemOffset(this.selectedIndex);
        RowRenderer item;
        // An out-of-range selection, such as -1, returns before the listener call, so the listener
        // only hears about indexes that name a real row.
        if ((item = this.getItem(this.selectedIndex)) == null) {
            return;
        }
        // If the row is already fully visible, scrollOffset is left unchanged, but the listener is
        // still called.
        if (itemTop < this.scrollOffset) {
            this.scrollToIndex(this.selectedIndex);
        } else if (itemTop + item.getRowHeight() > this.scrollOffset + this.getHeight()) {
            this.scrollToItem(this.selectedIndex);
        }
        this.notifyListener(this.selectedIndex);
    }

    /**
     * 滚动使 {@code index} 对应项的底边对齐可视区域底边：scrollOffset 置为
     * max(0, 项 Y 位置 − (可见高度 − 项高度))。
     */
    public final void scrollToItem(int index) {
        // Example: with a view height of 100, a row at Y 150 with height 20 gives 150 - (100 - 20)
        // = 70. On an empty list no row exists, so the offset falls back to 0.
        index = DrawUtil.clamp(index, this.items.size() - 1, 0);
        int itemTop = this.getItemOffset(index);
        RowRenderer item;
        if ((item = this.getItem(index)) != null) {
            this.scrollOffset = Math.max(0, itemTop - (this.getHeight() - item.getRowHeight()));
        } else {
            this.scrollOffset = 0;
        }
    }

    /**
     * 把 scrollOffset 设为 {@code index} 对应项的 Y 坐标，使该项对齐可视区域顶部。
     */
    private void scrollToIndex(int index) {
        // On an empty list the offset becomes 0, because getItemOffset sums no rows.
        this.scrollOffset = this.getItemOffset(DrawUtil.clamp(index, this.items.size() - 1, 0));
    }

    /** 计算下标 {@code index} 之前所有行的总高度 = 该项的 Y 坐标（从上 0 开始）。 */
    private int getItemOffset(int index) {
        int target;
        int runningY;
        // An index past the end gives the height of all rows, and a negative index gives 0.
        // Heights are summed again on each call, so the cost grows with the index.
        target = Math.min(index, this.items.size());
        runningY = 0;
        for (int i = 0; i < target; ++i) {
            runningY += this.items.getItem(i).getRowHeight();
        }
        return runningY;
    }

    // -------- 绘制 --------

    /**
     * 绘制列表。
     * <ul>
     *   <li>{@link #selected} 为 true 时先绘制背景。</li>
     *   <li>条目为空时直接返回。</li>
     *   <li>裁剪到面板范围，防止滚动后的条目绘出面板边界。</li>
     *   <li>{@code totalHeight > height} 时绘制滚动条，行宽为滚动条预留 4px。</li>
     *   <li>可见范围内的行：选中项且 cursorEnabled 时绘制背景并记录行底 Y；
     *       hideSelected 且 frameCounter 大于 8 时不绘制选中项。</li>
     *   <li>showOverlay 时在记录的 Y 处绘制 {@link GameState#pointerImage}。</li>
     *   <li>最后恢复原始裁剪区。</li>
     * </ul>
     */
    public final void paint(Graphics g, int x, int y) {
        if (this.selected) {
            super.paintBackground(g);
        }
        if (this.items.size() == 0) {
            return;
        }
        // The caller's clip is saved here and restored at the end. clipRect intersects with it, so
        // rows never draw outside either region.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        g.clipRect(x, y, this.getWidth(), this.getHeight());
        this.items.getItem(0);
        boolean showScrollbar;
        showScrollbar = this.totalHeight > this.getHeight();  // 行总高大于面板时才绘制滚动条
        int selOverlayY = 0;
        int usedHeight = 0;
        // 左右各 3px 边距，有滚动条时再留 4px
        int rowWidth = this.getWidth() - (showScrollbar ? 4 : 0) - 6;
        for (int i = 0; i < this.items.size(); ++i) {
            RowRenderer row = this.getItem(i);
            if (row == null) continue;
            // This test uses the height before the current row is added, so a row starting exactly
            // at the bottom edge is still drawn and then cut off by the clip.
            if (usedHeight > this.scrollOffset + this.getHeight()) {
                break;  // 已越过可视区域底部
            }
            // usedHeight now holds this row's bottom. With 20-pixel rows and offset 30, row 0 ends
            // at 20 and is skipped; row 1 ends at 40 and is drawn at y - 10, partly clipped.
            if ((usedHeight += row.getRowHeight()) < this.scrollOffset) {
                continue;   // 尚未到达可视区域顶部
            }
            int listY = y + usedHeight - row.getRowHeight() - this.scrollOffset;  // 实际绘制行 Y
            // selOverlayY is set only here, so it stays 0 when no highlight was drawn.
            if (i == this.selectedIndex && this.cursorEnabled && this.isKeyChainEnabled()) {
                g.setColor(this.frameColor);
                g.fillRect(x + 3, listY, rowWidth, row.getRowHeight());
                selOverlayY = listY + row.getRowHeight();
            }
            // The highlight is already filled at this point, so while the row blinks its
            // background stays and only its contents disappear.
            if (this.hideSelected && i == this.selectedIndex && this.frameCounter > 8) {
                continue;  // 闪烁：此时不绘制选中项
            }
            row.drawRow(g, x + 3, listY, rowWidth, i == this.selectedIndex);
        }
        if (showScrollbar) {
            DrawUtil.drawScrollbar(g, this.totalHeight, this.scrollOffset, this.getHeight(),
                    x + this.getWidth() - 4 - 1, y, this.getHeight());
        }
        if (this.showOverlay) {
            // The clip is widened to the whole screen so the pointer can reach outside the panel;
            // the final setClip restores the caller's clip.
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            DrawUtil.drawRegion(g, GameState.pointerImage, 0, 0,
                    GameState.pointerImage.getWidth(), GameState.pointerImage.getHeight(),
                    2, x, selOverlayY, 40);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // -------- 条目管理 --------

    /**
     * 返回指定下标的条目；下标超界返回 null。
     */
    public final RowRenderer getItem(int index) {
        if (index < 0 || index >= this.items.size()) {
            return null;
        }
        return this.items.getItem(index);
    }

    /**
     * 追加条目：把宽度（{@code width-4-1}）传给条目并累加行高。传入 null 时直接忽略。
     */
    public final void addItem(RowRenderer row) {
        if (row != null) {
            this.items.addItem(row);
            int selectedIndex;
            selectedIndex = this.getWidth() - 4 - 1;
            // 减去滚动条预留的宽度
            row.setSelectedIndex(selectedIndex);
            this.totalHeight += row.getRowHeight();
        }
    }

    /**
     * 移除指定下标的条目，同时调整 totalHeight 和 selectedIndex：
     * 若删除后 selectedIndex 超出有效范围，则移到最后一项并滚到该项。
     */
    public final void removeAt(int index) {
        if (index < 0 || index >= this.items.size()) {
            return;
        }
        RowRenderer row = this.items.getItem(index);
        if (row != null) {
            this.totalHeight -= row.getRowHeight();
        }
        this.items.removeAt(index);
        // Removing a row before the selection does not shift selectedIndex, so the same index then
        // names the row that followed. An emptied list leaves selectedIndex at -1 and scrollOffset
        // at 0, unlike removeItem, which sets the index to 0.
        if (this.selectedIndex >= this.items.size()) {
            this.selectedIndex = this.items.size() - 1;
            this.scrollToItem(this.selectedIndex);
        }
    }

    /**
     * 按对象引用移除条目；列表变空时选中下标归零。
     */
    public final void removeItem(RowRenderer row) {
        if (row == null) {
            return;
        }
        // Removal is detected by the change in size, so a row that is not in the list leaves
        // totalHeight unchanged.
        int sizeBefore = this.items.size();
        this.items.removeItem(row);
        if (this.items.size() < sizeBefore) {
            // The height is subtracted only when the row was actually removed.
            this.totalHeight -= row.getRowHeight();
        }
        if (this.items.size() == 0) {
            this.selectedIndex = 0;
            return;
        }
        if (this.selectedIndex >= this.items.size()) {
            this.selectedIndex = this.items.size() - 1;
            this.scrollToItem(this.selectedIndex);
        }
    }

    /**
     * 在下标 {@code index} 处放入新条目，并重新计算 totalHeight。
     */
    public final void setItem(int index, RowRenderer row) {
        if (row == null) {
            return;
        }
        if (index < 0 || index >= this.items.size()) {
            return;
        }
        // The full recompute keeps totalHeight exact.
        this.items.setItem(row, index);
        this.totalHeight = 0;
        for (int i = 0; i < this.items.size(); ++i) {
            this.totalHeight += this.items.getItem(i).getRowHeight();
        }
    }

    /** 返回当前选中项下标。 */
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /** 清空所有条目，同时重置 totalHeight 为 0（selectedIndex 不变）。 */
    public final void clearItems() {
        // scrollOffset also keeps its old value; resetSelection brings both the selection and the
        // scroll back to the top.
        this.items.clear();
        this.totalHeight = 0;
    }

    /** 返回当前选中项的条目，越界返回 null。 */
    public final RowRenderer getSelectedItem() {
        // This also returns null after selectItem finds no match, because that leaves the index at
        // -1.
        if (this.selectedIndex < 0 || this.selectedIndex >= this.items.size()) {
            return null;
        }
        return this.items.getItem(this.selectedIndex);
    }

    /** 重置选中项到第 0 项并滚到顶部。 */
    public final void resetSelection() {
        this.selectedIndex = 0;
        this.scrollToIndex(this.selectedIndex);
    }

    // -------- 键盘事件 --------

    /**
     * 处理键盘事件：
     * <ul>
     *   <li>键码 50（数字键 2）或 1002：选中上一项。</li>
     *   <li>键码 56（数字键 8）或 1003：选中下一项。</li>
     * </ul>
     * 其他键码忽略。
     */
    public final void handleKey(int keyCode) {
        // Wrapping at either end comes from selectPrevious and selectNext; all other key codes
        // change nothing.
        switch (keyCode) {
            case 1002:
            case 50:
            {
                this.selectPrevious();
                break;
            }
            case 1003:
            case 56:
            {
                this.selectNext();
            }
        }
    }

    /**
     * 按名字找索引。
     *
     * <p>依次比较各条目的 toString()，找到即返回下标；未找到返回 -1。
     */
    public final int indexOfName(String name) {
        if (name == null) {
            return -1;
        }
        for (int i = 0; i < this.items.size(); ++i) {
            // When several rows have equal toString() text, the first of them wins.
            if (!this.items.getItem(i).toString().equals(name)) continue;
            return i;
        }
        return -1;
    }

    /** 返回条目总数。 */
    public final int size() {
        return this.items.size();
    }

    /** 返回内部 items 列表（ItemList），用于外部直接操作。 */
    public final ItemList getItems() {
        return this.items;
    }

    /** 直接设置选中项下标，并滚动使其可见。 */
    public final void setSelectedIndex(int index) {
        // There is no range check here. An out-of-range index is stored, and ensureSelectedVisible
        // then returns without scrolling or notifying.
        this.selectedIndex = index;
        this.ensureSelectedVisible();
    }

    // -------- 条目搜索 --------

    /**
     * 找到引用等于 {@code target}（== 比较）的项设置为当前选中项；
     * 否则 selectedIndex 置为 -1。
     */
    public final void selectItem(RowRenderer target) {
        RowRenderer target2 = target;
        // A null target, or no row identical to it, sets selectedIndex to -1. Neither this path
        // nor a match scrolls or notifies the listener.
        if (target != null) {
            for (int i = 0; i < this.items.size(); ++i) {
                if (this.items.getItem(i) != target2) continue;
                this.selectedIndex = i;
                return;
            }
        }
        this.selectedIndex = -1;
    }

    /**
     * 按名字选择条目：调 {@link #indexOfName} 查找；找到则直接设 selectedIndex，
     * 不更新滚动状态。
     */
    public final void selectByName(String name) {
        int index;
        // A name that is not found leaves the current selection as it was, unlike selectItem,
        // which sets it to -1.
        if ((index = this.indexOfName(name)) == -1) {
            return;
        }
        this.selectedIndex = index;
    }

    // -------- 状态检测 --------

    public final boolean isTopRow() {
        if (this.selectedIndex == 0) {
            return true;
        }
        return false;
    }

    public final boolean isBottomRow() {
        // On an empty list with selectedIndex -1, this returns true, because size - 1 is also -1.
        if (this.selectedIndex == this.items.size() - 1) {
            return true;
        }
        return false;
    }

    // -------- 可见性 --------

    /**
     * 判断列表是否可用：父类可用且条目数 > 0。
     */
    public final boolean isEnabled() {
        // An empty list always reports itself as disabled, whatever the base state.
        if (super.isEnabled() && this.items.size() > 0) {
            return true;
        }
        return false;
    }

    /** 滚动到选中项。 */
    public final void onShow() {
        // When the selection is valid, this also notifies the listener.
        this.ensureSelectedVisible();
    }

    /** 滚动到选中项。 */
    public final void onHide() {
        this.ensureSelectedVisible();
    }

    /** 列表非空时选中首项并滚到该项。 */
    public final void onEnter() {
        if (this.items.size() > 0) {
            // This goes through setSelectedIndex, so the first row is scrolled into view and
            // reported to the listener; onExit does the same for the last row.
            this.setSelectedIndex(0);
        }
    }

    /** 列表非空时选中末项并滚到该项。 */
    public final void onExit() {
        if (this.items.size() > 0) {
            this.setSelectedIndex(this.items.size() - 1);
        }
    }
}
