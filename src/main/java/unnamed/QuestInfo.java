/*
 * Holds one quest decoded from a DataInputStream and renders it two ways: as RichText panels, and
 * as a list row through RowRenderer. All three text panels share buildRewardText, and the briefing
 * and detail panels also share buildGoalText; both read the reward fields and goal conditions that
 * read fills in. isComplete evaluates the goals and stores the outcome in goalsDone, which drawRow
 * only reads, so the row's status label reflects the last isComplete call. addDaysToGoal edits a
 * goal's serialized data in place, and the find methods search the goals for the first positive
 * match.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import game.main.Packet;

public final class QuestInfo
	implements RowRenderer
{

	public short id;
	public String name;
	private byte type;
	private String briefing;
	private String content;
	public byte category;
	public String desc;
	public String hint;
	private String finishText;
	private int expReward;
	private short goldReward;
	private short coinReward;
	private ItemSlot rewards[] = null;
	public ItemSlot optionalRewards[] = null;
	private Condition acceptConditions[];
	public Condition goals[];
	public Packet targets[];
	// map and NPC the quest belongs to (the NPC menu lists it there)
	public short mapId;
	public byte npcId;
	public short itemIds[] = null;
	public byte itemCounts[] = null;
	public String itemNames[] = null;
	public boolean goalsDone = false;
	public byte maxProgress = 8;
	private int nameWidth;
	private int barWidth;
	private int rowHeight;
	private int scrollOffset;
	private int marqueeOffset;

	/**
	 * Only read creates instances. The box sizes derive from DrawUtil.lineHeight, so a line height
	 * of 12 gives a type box 14 wide, a status box 26 wide and boxes 14 tall.
	 */
	private QuestInfo(short id)
	{
		nameWidth = DrawUtil.lineHeight + 2;
		barWidth = (DrawUtil.lineHeight << 1) + 2;
		rowHeight = DrawUtil.lineHeight + 2;
		scrollOffset = 0;
		marqueeOffset = 0;
		this.id = id;
	}

	/**
	 * Fields must be read in exactly this order, because the stream carries no tags. Each list is
	 * prefixed by a signed byte count, and a zero or negative count leaves the array null, which
	 * the other methods treat as no entries.
	 */
	public static QuestInfo read(DataInputStream inStream)
		throws IOException
	{
		QuestInfo info = new QuestInfo(inStream.readShort());
		info.name = inStream.readUTF();
		info.type = inStream.readByte();
		info.briefing = inStream.readUTF();
		info.content = inStream.readUTF();
		info.category = inStream.readByte();
		info.mapId = inStream.readShort();
		info.npcId = inStream.readByte();
		info.expReward = inStream.readInt();
		info.goldReward = inStream.readShort();
		info.coinReward = inStream.readShort();
		// This short is read only to keep the stream aligned and is then discarded.
		inStream.readShort();
		info.desc = inStream.readUTF();
		info.hint = inStream.readUTF();
		info.finishText = inStream.readUTF();
		byte count = inStream.readByte();
		if(count > 0)
		{
			info.rewards = new ItemSlot[count];
			for(int i = 0; i < count; i++)
				info.rewards[i] = ItemSlot.read(inStream);

		}
		if((count = inStream.readByte()) > 0)
		{
			info.optionalRewards = new ItemSlot[count];
			for(int i = 0; i < count; i++)
				info.optionalRewards[i] = ItemSlot.read(inStream);

		}
		if((count = inStream.readByte()) > 0)
		{
			info.acceptConditions = new Condition[count];
			for(int i = 0; i < count; i++)
				info.acceptConditions[i] = Condition.read(inStream);

		}
		if((count = inStream.readByte()) > 0)
		{
			info.goals = new Condition[count];
			for(int i = 0; i < count; i++)
				info.goals[i] = Condition.read(inStream);

		}
		// The item list is stored as three parallel arrays of equal length, with one short id,
		// byte count and UTF name per entry.
		if((count = inStream.readByte()) > 0)
		{
			info.itemIds = new short[count];
			info.itemCounts = new byte[count];
			info.itemNames = new String[count];
			for(int i = 0; i < count; i++)
			{
				info.itemIds[i] = inStream.readShort();
				info.itemCounts[i] = inStream.readByte();
				info.itemNames[i] = inStream.readUTF();
			}

		}
		return info;
	}

	/**
	 * Sections come in the order briefing, goals, rewards, content, each under a yellow heading.
	 * The goal section is skipped when buildGoalText gives null or an empty string.
	 */
	public final RichText buildBriefing()
	{
		RichText richText = new RichText();
		richText.appendColoredText("\u7B80\u62A5\uFF1A", 0, 0xffff00);
		richText.appendMarkup("\n");
		richText.appendMarkup(briefing);
		String goalText;
		if((goalText = buildGoalText()) != null && goalText.length() > 0)
		{
			richText.appendMarkup("\n");
			richText.appendColoredText("\u76EE\u6807\uFF1A", 0, 0xffff00);
			richText.appendMarkup("\n");
			richText.appendMarkup(goalText);
		}
		richText.appendMarkup("\n");
		richText.appendColoredText("\u5956\u52B1\uFF1A", 0, 0xffff00);
		richText.appendMarkup("\n");
		richText.appendAll(buildRewardText());
		richText.appendMarkup("\n");
		richText.appendColoredText("\u5185\u5BB9\uFF1A", 0, 0xffff00);
		richText.appendMarkup("\n");
		richText.appendMarkup((new StringBuffer()).append(content).append("\n").toString());
		return richText;
	}

	/**
	 * Leaves out the content text. After the goals it calls isComplete, which also refreshes
	 * goalsDone, and tags them with a green or red status label.
	 */
	public final RichText buildDetail()
	{
		RichText text = new RichText();
		text.appendText("\u7B80\u62A5:", 0xffff00);
		text.appendMarkup("\n");
		text.appendMarkup(briefing);
		text.appendLineBreak('\n');
		String goalText;
		if((goalText = buildGoalText()) != null && goalText.length() > 0)
		{
			text.appendText("\u76EE\u6807:", 0xffff00);
			text.appendMarkup("\n");
			text.appendMarkup(goalText);
			if(isComplete())
			{
				text.appendMarkup(" (");
				text.appendText("\u5DF2\u5B8C\u6210", 0xff00);
				text.appendMarkup(")");
			} else
			{
				text.appendMarkup(" (");
				text.appendText("\u672A\u5B8C\u6210", 0xff0000);
				text.appendMarkup(")");
			}
			text.appendMarkup("\n");
		}
		text.appendText("\u5956\u52B1:", 0xffff00);
		text.appendMarkup("\n");
		text.appendAll(buildRewardText());
		return text;
	}

	public final RichText buildFinishText()
	{
		// Appending to an empty string buffer turns a null finishText into the text "null" instead
		// of passing null on.
		RichText text = new RichText((new StringBuffer()).append("").append(finishText).toString());
		text.appendLineBreak('\n');
		text.appendText("\u5956\u52B1:", 0xffff00);
		text.appendLineBreak('\n');
		text.appendAll(buildRewardText());
		return text;
	}

	/**
	 * Money and experience entries share one line. A line break comes before the item-reward
	 * heading only if something was already appended, while the optional heading always starts a
	 * new line. Each item is its info box followed by the slot's level value and a unit character.
	 * If nothing was appended at all, totalWidth stays 0 and a single fallback word is shown.
	 */
	private RichText buildRewardText()
	{
		RichText text = new RichText();
		if(goldReward > 0)
		{
			text.appendMarkup(GameState.goldLabel);
			text.appendMarkup((new StringBuffer()).append(" ").append(goldReward).append(" ").toString());
		}
		if(coinReward > 0)
		{
			text.appendMarkup(GameState.coinLabel);
			text.appendMarkup((new StringBuffer()).append(" ").append(coinReward).append(" ").toString());
		}
		if(expReward > 0)
			text.appendMarkup((new StringBuffer()).append("\u7ECF\u9A8C").append(expReward).append(" ").toString());
		if(rewards != null)
		{
			if(text.size() > 0)
				text.appendLineBreak('\n');
			text.appendText("\u5956\u52B1\u7269\u54C1:", 0xffff00);
			for(int i = 0; i < rewards.length; i++)
			{
				text.appendLineBreak('\n');
				text.appendAll(rewards[i].item.buildInfoBox());
				text.appendMarkup((new StringBuffer()).append(rewards[i].level).append("\u4E2A").toString());
			}

		}
		if(optionalRewards != null)
		{
			text.appendLineBreak('\n');
			text.appendText("\u53EF\u9009\u7269\u54C1:", 0xffff00);
			for(int i = 0; i < optionalRewards.length; i++)
			{
				text.appendMarkup("\n");
				text.appendAll(optionalRewards[i].item.buildInfoBox());
				text.appendMarkup((new StringBuffer()).append(optionalRewards[i].level).append("\u4E2A").toString());
			}

		}
		if(text.totalWidth == 0)
			text.appendMarkup("\u65E0");
		return text;
	}

	/**
	 * The type byte is compared with the player's level, so a quest whose type exceeds the level
	 * is refused before any condition is checked. After that test, every accept condition must be
	 * satisfied, and having none counts as satisfied.
	 */
	public final boolean canAccept()
	{
		if(type > GameState.session.player.level)
			return false;
		if(acceptConditions == null)
			return true;
		for(int i = 0; i < acceptConditions.length; i++)
			if(!acceptConditions[i].isSatisfied())
				return false;

		return true;
	}

	/**
	 * A quest with no goals counts as complete. The scan stops at the first unsatisfied goal, and
	 * goalsDone is overwritten with the result either way.
	 */
	public final boolean isComplete()
	{
		if(goals == null)
		{
			goalsDone = true;
			return true;
		}
		for(int i = 0; i < goals.length; i++)
			if(!goals[i].isSatisfied())
			{
				goalsDone = false;
				return false;
			}

		goalsDone = true;
		return true;
	}

	/**
	 * Two pixels taller than the lineHeight + 2 boxes that drawRow paints, which leaves a gap
	 * between rows.
	 */
	public final int getRowHeight()
	{
		return DrawUtil.lineHeight + 4;
	}

	/**
	 * Whatever value is stored here is what getRowWidth returns, because both use scrollOffset.
	 */
	public final void setSelectedIndex(int selectedIndex)
	{
		scrollOffset = selectedIndex;
	}

	public final int getRowWidth()
	{
		return scrollOffset;
	}

	/**
	 * Draws three boxes across width k from x i, y j: the type number, the name and the status.
	 * With nameWidth 14, barWidth 26 and k 200, the name box starts at i+16 and is 156 wide, and
	 * the status box runs from i+174 to i+200. Anchor 17 centres text horizontally at its top, and
	 * anchor 20 places it by its top-left corner.
	 */
	public final void drawRow(Graphics graphics, int i, int j, int k, boolean selected)
	{
		graphics.setColor(1061412);
		graphics.drawRect(i, j, nameWidth, rowHeight);
		graphics.setColor(2324309);
		graphics.drawRect(i + 1, j, nameWidth - 2, rowHeight - 1);
		graphics.setColor(2920584);
		graphics.fillRect(i + 2, j + 1, nameWidth - 3, rowHeight - 2);
		String typeStr = (new StringBuffer()).append("").append(type).toString();
		graphics.setColor(15061424);
		graphics.drawString(typeStr, i + nameWidth / 2, j + 1, 17);
		i += nameWidth + 2;
		int width = k - nameWidth - barWidth - 4;
		graphics.setColor(995619);
		graphics.drawRect(i, j, width, rowHeight);
		graphics.setColor(2455125);
		graphics.drawRect(i + 1, j, width - 2, rowHeight - 1);
		if(!selected)
			graphics.setColor(995619);
		else
			graphics.setColor(2790023);
		graphics.fillRect(i + 3, j + 2, width - 5, rowHeight - 4);
		// The clip is saved and restored around the name so that the narrowed clip does not cut
		// off the status box drawn afterwards.
		int prevClipX = graphics.getClipX();
		int prevClipY = graphics.getClipY();
		int prevClipW = graphics.getClipWidth();
		int prevClipH = graphics.getClipHeight();
		graphics.clipRect(i + 4, j + 2, width - 6, rowHeight);
		graphics.setColor(0xffffff);
		int textWidth = DrawUtil.stringWidth(name);
		// Only a selected row whose name is wider than the visible space scrolls. The offset grows
		// by one pixel per draw, and once the name has moved fully out on the left it jumps to
		// minus the visible width so the name re-enters from the right. In every other case it
		// resets to 0.
		if(selected && textWidth > width - 9)
		{
			marqueeOffset++;
			if(marqueeOffset >= textWidth)
				marqueeOffset = -(width - 9);
		} else
		{
			marqueeOffset = 0;
		}
		graphics.drawString(name, (i + 4) - marqueeOffset, j + 2, 20);
		graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
		// status box sits at the right end of the row
		i = ((i - nameWidth - 2) + k) - barWidth;

		graphics.setColor(4076587);
		graphics.drawRect(i, j, barWidth, rowHeight);
		graphics.setColor(7955744);
		graphics.drawRect(i + 1, j, barWidth - 2, rowHeight - 1);
		graphics.setColor(3483919);
		graphics.fillRect(i + 2, j + 1, barWidth - 3, rowHeight - 2);
		graphics.setColor(16240467);
		if(goalsDone)
			graphics.drawString("完成", i + barWidth / 2, j + 1, 17);
		else
			graphics.drawString("未完", i + barWidth / 2, j + 1, 17);
	}

	/**
	 * Only type-2 goals whose serialized id equals questId are rewritten. Their data is laid out
	 * as short id, UTF name, byte type and byte count. The count is written back as count + days
	 * through writeByte, which keeps only the low 8 bits, so 120 + 10 becomes -126. A read failure
	 * prints the trace and leaves the data unchanged.
	 */
	public final void addDaysToGoal(short questId, int days)
	{
		if(goals == null)
			return;
		for(int i = 0; i < goals.length; i++)
		{
			if(goals[i] == null)
				continue;
			Condition condition = goals[i];
			if(condition.type != 2)
				continue;
			ByteArrayInputStream bais = new ByteArrayInputStream(condition.data);
			DataInputStream dis = new DataInputStream(bais);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try
			{
				int id = dis.readShort();
				String name = dis.readUTF();
				byte type = dis.readByte();
				byte count = dis.readByte();
				if(id == questId)
				{
					dos.writeShort(id);
					dos.writeUTF(name);
					dos.writeByte(type);
					dos.writeByte(count + days);
					condition.data = baos.toByteArray();
				}
			}
			catch(IOException ioex)
			{
				ioex.printStackTrace();
			}
			finally
			{
				DrawUtil.closeQuietly(dis);
				DrawUtil.closeQuietly(bais);
				DrawUtil.closeQuietly(dos);
				DrawUtil.closeQuietly(baos);
			}
		}
	}

	/**
	 * This lookup and the next three scan the goals in order and return the first positive (or
	 * non-null) answer from a Condition helper. They fall back to -1 or null when goals is null or
	 * nothing matches, and an answer of 0 counts as no match.
	 */
	public final int findGoalValueById(int targetId)
	{
		if(goals == null)
			return -1;
		for(int i = 0; i < goals.length; i++)
		{
			int value = goals[i].findValue(targetId);
			if(value > 0)
				return value;
		}
		return -1;
	}

	public final byte findGoalByteById(short questId)
	{
		if(goals == null)
			return -1;
		for(int i = 0; i < goals.length; i++)
		{
			byte value = goals[i].findCount(questId);
			if(value > 0)
				return value;
		}
		return -1;
	}

	public final String findGoalStringById(short questId)
	{
		if(goals == null)
			return null;
		for(int i = 0; i < goals.length; i++)
		{
			String name = goals[i].findName(questId);
			if(name != null)
				return name;
		}
		return null;
	}

	public final int findGoalIntByType(int typeId)
	{
		if(goals == null)
			return -1;
		for(int i = 0; i < goals.length; i++)
		{
			int count = goals[i].findValueByKey(typeId);
			if(count > 0)
				return count;
		}
		return -1;
	}

	/**
	 * Only type-2 and type-7 goals add text, joined with no separator, and null entries are
	 * skipped. When goals exist but none qualify, the result is an empty string, not null.
	 */
	private String buildGoalText()
	{
		if(goals == null)
			return null;
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < goals.length; i++)
		{
			Condition condition;
			if((condition = goals[i]) == null)
				continue;
			if(condition.type == 2)
				buffer.append(condition.describe());
			else
			if(condition.type == 7)
				buffer.append(condition.describeReward());
		}

		return buffer.toString();
	}
}
