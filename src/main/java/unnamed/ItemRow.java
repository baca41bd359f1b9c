/*
 * Lays out a row of rich-text cells over a total width and paints each cell clipped to its slot. A
 * cell wider than its slot scrolls while the row is selected. Slot widths come from weights when
 * there are enough of them, otherwise from equal shares. totalWidth starts at 0, so every slot
 * stays zero-wide until setSelectedIndex supplies a width and runs layout. Scroll offsets move one
 * pixel per drawRow call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 图标行内部(当前节点)的选择对象列表。
 *
 * 过宽的列表内容是可循环滚动的，
 * 该类包含了列表滚动的逻辑。
 */

public final class ItemRow implements RowRenderer
{

	private RichText[]
		items = null; // 富文本阵列
	
	/**
	 * Per-item arrays indexed like items: scroll offset, slot width, optional weight and slot
	 * start.
	 */
	private int
		[] scrollPos = null, // 滚动位置
		itemWidths = null, // 选项宽度
		weights = null,
		positions = null;
	
	private byte[] alignments = null; // 对齐方式

	private int
		totalWidth = 0, // 选项总宽
		height = DrawUtil.lineHeight; // 选项高度

	public ItemRow(String[] texts)
	{
		initItems(texts); // 初始化
	}
	
	public ItemRow(RichText[] items)
	{
		setItems(items);
	}

	/**
	 * 初始化展示项目,以便滚动
	 *
	 * @param texts 选项
	 */

	private void initItems(final String[] texts)
	{
		int
			trail = texts.length;

		RichText[]
			items = new RichText[trail];
		
		for (int i = 0; i < trail; ++i)
		{
			items[i] = new RichText(texts[i]);
		}
		
		setItems(items);
	}
	
	public final void setItems(RichText[] items)
	{
		// With an equal count, widths and positions are kept and layout is skipped; only the
		// scroll offsets are reset.
		if (this.items != null && this.items.length == items.length)
		{
			this.items = items;
			scrollPos = new int[items.length];
			
			return;
		}
		
		this.items = items;
		
		scrollPos = new int[items.length];
		itemWidths = new int[items.length];
		positions = new int[items.length];
		
		layout();
	}
	
	public final void setAlignments(byte[] alignments)
	{
		this.alignments = alignments;
	}
	
	public final void setWeights(int[] weights)
	{
		this.weights = weights;
		// Before a width is set, layout is postponed until setSelectedIndex.
		if (totalWidth == 0)
			return;
		layout();
	}
	
	/**
	 * 按权重计算各项的宽度与位置
	 */
	private void layout()
	{
		// With fewer weights than items, the row falls back to equal shares.
		if (weights != null && weights.length >= itemWidths.length)
		{
			int
				sum = 0;
			
			for (int i0 = 0; i0 < itemWidths.length; ++i0)
			{
				sum += weights[i0];
			}
		
			int
				itemTotalUsedWidth = 0;
			
			for (int i0 = 0; i0 < itemWidths.length - 1; ++i0)
			{
				// E.g. width 100 and weights 1,1,1 give 33 and 33, and the last slot takes the
				// remaining 34.
				itemWidths[i0] = (totalWidth * weights[i0]) / sum;
				itemTotalUsedWidth += itemWidths[i0];
			}

			if (itemWidths.length > 0)
				itemWidths[itemWidths.length - 1] = totalWidth - itemTotalUsedWidth; // 最后一项取剩余宽度
		}
		else
		{
			for (int i0 = 0; i0 < itemWidths.length; ++i0)
			{
				// Integer division drops the remainder, e.g. 100 over 3 gives 33 each, leaving one
				// pixel unused.
				itemWidths[i0] = totalWidth / items.length;
			}
		}

		if (positions.length > 0)
			positions[0] = 0;
		
		// Each slot starts where the previous one ends.
		for (int i0 = 1; i0 < positions.length; ++i0)
		{
			positions[i0] = positions[i0 - 1] + itemWidths[i0 - 1];
		}
	}

	public final void drawRow(
		final Graphics g,
		// 实际绘制的坐标
		int rowX,
		int rowY,
		// 绘制尺寸信息
		int width,
		// 是否绘制被选对象
		boolean selected)
	{
		if (items == null || items.length == 0)
		{
			return;
		}

		g.setColor(0xffffff);

		for (int i = 0; i < items.length; ++i)
		{	
			int
				originalClipX = g.getClipX(),
				originalClipY = g.getClipY(),
				originalClipWidth = g.getClipWidth(),
				originalClipHeight = g.getClipHeight();
			
			// clipRect intersects with the current clip, so the original clip is saved above and
			// restored after painting.
			g.clipRect(rowX + positions[i], rowY, itemWidths[i], height);
			
			int
				xx = 0;

			// 先考虑是否大于父容器的宽度，
			//	如果大于父容器的宽度，就考虑滚动,
			// 	否则按对齐方式放置

			if (items[i].totalWidth < itemWidths[i])
			{
				if (alignments == null || alignments.length <= i || alignments[i] == 1)
				{
					xx = rowX + positions[i]; // 左对齐
				}
				else if (alignments[i] == 2)
				{
					//	右对齐
					xx = rowX + positions[i] + (itemWidths[i] - items[i].totalWidth);
				}
				else if (alignments[i] == 0)
				{
					// 水平居中
					xx = rowX + positions[i] + (itemWidths[i] - items[i].totalWidth) / 2;
				}
			}
			else
			{
				// Wide text shifts left by its scroll offset inside the clipped slot.
				xx = rowX + positions[i] - scrollPos[i];
			}

			items[i].paint(
				g,
				xx ,
				rowY + (height - items[i].lineHeight) / 2,
				Graphics.LEFT | Graphics.TOP);
			
			g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
			
			// While selected, the offset grows until the text has fully passed, then restarts at
			// minus the slot width so the text enters again from the right; an unselected row
			// snaps back to 0.
			if (selected && items[i].totalWidth > itemWidths[i])
			{
				if (scrollPos[i] < items[i].totalWidth)
				{
					scrollPos[i]++;
				}
				else
				{
					scrollPos[i] = -itemWidths[i];
				}
			}
			else
			{
				scrollPos[i] = 0;
			}
		}
	}

	/**
	 * 获取第一个富文本的字符串
	 *
	 * @return 字符串
	 */

	public final String getFirstText()
	{
		if (items == null || items[0] == null)
		{
			return null;
		}

		return items[0].toString();
	}

	public final RichText[] getItems()
	{
		return items;
	}
	
	/**
	 * 读取列表总宽
	 *
	 * @return 列表总宽
	 */

	public final int getRowWidth()
	{
		return totalWidth;
	}
	
	/**
	 * Despite the name, this sets the total row width and recomputes the slots.
	 */
	public final void setSelectedIndex(int totalWidth)
	{
		this.totalWidth = totalWidth;
		layout(); 
	}
	
	public final void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * 读取列表项的高度
	 *
	 * @return 列表项目高度
	 */
	
	public final int getRowHeight()
	{
		return height;
	}
}
