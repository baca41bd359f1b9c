/*
 * Runs a four-seat character select screen: up to four players from the session's actor list sit
 * at the bottom, right, top and left seats of a diamond, with the bottom one selected and its info
 * shown below. Left and right keys start a rotation that tick plays over a fixed number of frames,
 * moving each sprite one step along the diamond and then snapping all of them to their rest
 * positions. Confirming opens a dialog to create a role, enter the game or delete a role. Deletion
 * needs a typed confirm word before the packet is sent. Replies with opcodes 5, 17 or 19 rebuild
 * the roster and the layout from scratch.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

public final class GuildSeatScreen
                   extends Container
                   implements ActionHandler,
                              ActionListener
{
	
	/**
	 * Indexed by roster order; a null entry is an empty seat.
	 */
	private Player[]	     characters;
	
	/**
	 * One panel per character, added to items in index order, so items 0 to 3 are always these
	 * seats and the info panel comes after them.
	 */
	private ContentPanel[]    seatSprites;

	/**
	 * Rest positions as x, y pairs in the order bottom, right, top, left, set by layout and used
	 * for the final snap of each rotation.
	 */
	private int[][]	           seatPositions;
	
	private ScrollListPanel infoPanel;
	
	private CreateRoleScreen createPanel;
	
	private int	        seatWidth  = 50;
	private int	        seatHeight = 50;
	
	private int         rowSpacing = 0;
	/**
	 * Height of the info panel; layout lowers it on short screens.
	 */
	private int         seatGap    = DrawUtil.lineHeight * 5;
	
	/**
	 * Frames per rotation: seatCount - 1 moving frames plus one snap frame.
	 */
	private int	      seatCount  = 5;
	/**
	 * step equal to seatCount means idle; a key sets it to 0 to start a rotation.
	 */
	private int         step         = seatCount;
	
	/**
	 * Per-frame offsets along the diamond edges, worked out in layout.
	 */
	private int	    stepX;
	private int	    stepY;
	
	/**
	 * Index of the character now at the bottom, front seat.
	 */
	private int         currentSeat  = 0;
	
	/**
	 * Direction of the running or last rotation: true moves the right-hand character to the front.
	 */
	private boolean     clockwise    = true;
	
	/**
	 * Pixels by which the top seat, the info panel and the ground shadow are lifted.
	 */
	private int         labelOffset  = 16;

	private Image cloudImage1  = null;
	private Image cloudImage2  = null;
	private Image backgroundImage     = null;
	private Image seatImage    = null;
		
	public GuildSeatScreen()
	{
		// 34 is the type that the case 34 branch of handle matches for this screen's own actions.
		super(34);
		
		this.defaultType = 34;		
		this.label = GameState.frameLabel;
		
		fillColor = 0x204A48;
		
        setCaptionText("确定", "返回");
		
		// 加载背景图片		
		backgroundImage = DrawUtil.loadImage("/bg_char.png");
		cloudImage1 = DrawUtil.loadImage("/cloud_1.png");
		cloudImage2 = DrawUtil.loadImage("/cloud_2.png");
		seatImage     = DrawUtil.loadImage("/seat.png");
		
		// 事件监听器
		setListener(this);
		
		characters = new Player[4];
		
		// These arrays must exist before the roster reload below, because it calls layout, which
		// fills seatSprites and seatPositions.
		seatPositions = new int [4][2];
		seatSprites   = new ContentPanel[4];
		
		// 初始化信息
		prevSelectableIndex();
	}
	
	/**
	 * Rebuilds all child panels from scratch, because items is cleared first. The horizontal gap
	 * is what is left of the width after two borders and three seats, split four ways: on a
	 * 240-wide screen with a border of 5, (240 - 10 - 150) / 4 gives 20. The vertical gap is the
	 * height left after the header, two seats, the info panel and a margin, divided by 4.
	 */
	public final void layout()
	{						
		// 清空所有行
		items.removeAllElements();		
		
		// 座位横向间隙
		int gapWidth = (getWidth() - (borderThickness << 1) 
                            - (seatWidth * 3)) / 4;
		
		// 座位纵向间隙
		rowSpacing = getHeight() - EXTRA_HEIGHT 
			        - (seatHeight << 1) - seatGap - 8;
		
		// 屏幕较矮时缩小信息栏高度并重新计算纵向间隙
		if (getHeight() < 320)
		{		
			// Below 320 pixels of height, the info-panel gap shrinks to twice lineHeight and the
			// margin grows from 8 to 20.
			int adjustment = DrawUtil.lineHeight << 1;		
			
			seatGap    = adjustment;
			rowSpacing = getHeight() - EXTRA_HEIGHT 
				        - (seatHeight << 1) - seatGap
                                        - 20;
		}
		
		// 平分座位纵向间隙
		rowSpacing /= 4;	
				
		// 创建座位
		for (int i = 0; i < characters.length; i++)
		{	
			// A new panel wraps each character, including null ones, so empty seats still take
			// part in drawing and rotation.
			seatSprites[i] = new ContentPanel(characters[i]);	
			seatSprites[i].drawBackground    = false;		
			seatSprites[i].setWidth(seatWidth);	
			seatSprites[i].setHeight(seatHeight);	
			addItem(seatSprites[i]);						
		}
		
		// labelY is the top seat's y; the bottom seat is one seat height plus one row gap below
		// it.
		int labelY = EXTRA_HEIGHT + rowSpacing - labelOffset;
			
		// 下座坐标
		seatSprites[0].posX = (getWidth() - seatWidth) / 2;
		seatSprites[0].posY = labelY + seatHeight + rowSpacing;
		
		seatPositions[0][0] = seatSprites[0].posX;
		seatPositions[0][1] = seatSprites[0].posY;
		
		// 右座坐标
		seatSprites[1].posX = ((getWidth() + seatWidth) / 2) + gapWidth;
		// The side seats sit halfway between top and bottom: with seatHeight 50 and rowSpacing 30
		// they are 40 below labelY, while the bottom seat is 80 below it.
		seatSprites[1].posY = labelY + ((seatHeight + rowSpacing) / 2);

		seatPositions[1][0] = seatSprites[1].posX;
		seatPositions[1][1] = seatSprites[1].posY;
				
		// 上座坐标
		seatSprites[2].posX = (getWidth() - seatWidth) / 2;
		seatSprites[2].posY = labelY;

		seatPositions[2][0] = seatSprites[2].posX;
		seatPositions[2][1] = seatSprites[2].posY;
		
		// 左座坐标
		seatSprites[3].posX = borderThickness + gapWidth;
		seatSprites[3].posY = labelY + ((seatHeight + rowSpacing) / 2);

		seatPositions[3][0] = seatSprites[3].posX;
		seatPositions[3][1] = seatSprites[3].posY;
				
		// 计算座位之间移动的步长(横坐标)
		stepX = (seatSprites[1].posX - seatSprites[0].posX) 
				/ (seatCount - 1);
		
		// 计算座位之间移动的步长(纵坐标)
		stepY = (seatSprites[0].posY - seatSprites[1].posY) 
				/ (seatCount - 1);
		
		infoPanel = new ScrollListPanel();
		
		// Widths from 200 to 239 match no branch, so the panel keeps the width a new
		// ScrollListPanel has; 240 gets 180 and anything wider gets 200.
		if (getWidth() < 200)
			infoPanel.setWidth(160);
		else if (getWidth() == 240)
			infoPanel.setWidth(180);
		else if (getWidth() >= 240)
			infoPanel.setWidth(200);
		
		infoPanel.posX = (getWidth() - infoPanel.getWidth()) / 2;
		// The panel's top is placed so that its bottom ends rowSpacing plus labelOffset above the
		// screen's bottom edge.
		infoPanel.posY = getHeight() - rowSpacing - seatGap - labelOffset;
		infoPanel.setHeight(seatGap);
		
		addItem(infoPanel);
	}
	
	public final void paint(Graphics g, int oriX, int oriY)
	{		
		// 填充背景
		MainCanvas.fillBackground(g, 0xDEE3E7);
		
		// 绘制背景
		for (int i = 0; i < MainCanvas.screenWidth; 
                     i += backgroundImage.getWidth())
		{
			// The background strip is tiled across the width and anchored at the bottom edge.
			g.drawImage(backgroundImage, i, MainCanvas.screenHeight, 
                                            Graphics.BOTTOM | Graphics.LEFT);
		}
		
		// 天空背景动画偏移量		
		MainCanvas.actionCount--;
		
		// actionCount lives on MainCanvas, and each paint moves it one pixel left; once it passes
		// minus the screen width it jumps back to 0, so two copies one screen apart scroll without
		// a gap.
		if (MainCanvas.actionCount < -MainCanvas.screenWidth)
			MainCanvas.actionCount = 0;
		
		// 绘制云朵(远景)	
		for (int i = 0; i < 2; i++)
		{
			int cloudX = i * MainCanvas.screenWidth;
			
			g.drawImage(cloudImage1, 
                                cloudX + MainCanvas.actionCount, 
                                MainCanvas.screenHeight / 3, 
                                Graphics.TOP | Graphics.LEFT);
			
			g.drawImage(cloudImage1,
				cloudX + MainCanvas.centerX + MainCanvas.actionCount,
				MainCanvas.screenHeight / 6,
				Graphics.TOP | Graphics.HCENTER);
			
			g.drawImage(cloudImage1,
				cloudX + MainCanvas.screenWidth + MainCanvas.actionCount,
				MainCanvas.screenHeight / 4,
				Graphics.TOP | Graphics.RIGHT);
		}
		
		// 座位	
		for (int i = 0; i < 4; i++)
		{		
			// Each seat image is centred under its sprite, with its top 12 pixels above the
			// sprite's bottom, so it moves with the sprite during rotation.
			g.drawImage(
				seatImage,
				seatSprites[i].posX + (seatSprites[i].getWidth() / 2), 
				seatSprites[i].posY + seatSprites[i].getHeight() - 12, 
				Graphics.HCENTER | Graphics.TOP);
		}		
		
		DrawUtil.drawBorder(g, infoPanel.posX - 4, 
			                infoPanel.posY - 4, 
				           (infoPanel.getWidth() + 8), 
				           (infoPanel.getHeight() + 8),
			                DrawUtil.borderColor);
		
		
		// The character two places from the front sits at the top, rear seat. It is drawn first,
		// the side seats next and the front seat last, so nearer sprites overlap farther ones:
		// with currentSeat 1, index 3 is drawn first and index 1 last.
		int middleI = (currentSeat + 2) % 4;
		
		seatSprites[middleI].render(g);
				
		for (int i = 0; i < 4; i ++)
		{			
			if (i != middleI && i != currentSeat)
				seatSprites[i].render(g);
		}
		
		
		// 当前座位最后绘制，位于最上层
		seatSprites[currentSeat].render(g);
		
		// 绘制云朵(近景)	
		for (int i = 0; i < 2; i++)
		{
			int cloudX = i * MainCanvas.screenWidth;
			
			g.drawImage(cloudImage2, 
                                cloudX+(MainCanvas.screenWidth<<1) / 3 
                                        + MainCanvas.actionCount, 
                                MainCanvas.screenHeight / 5, 
                                Graphics.TOP | Graphics.LEFT);
			
			g.drawImage(cloudImage2,
				cloudX + MainCanvas.centerX / 4 + MainCanvas.actionCount,
				MainCanvas.screenHeight / 10,
				Graphics.TOP | Graphics.LEFT);
		}
		
		
		// 外层边框
		g.setColor(0x336D6F);
		g.drawLine(0, 0, 0, MainCanvas.screenHeight);
		
		g.drawLine(MainCanvas.screenWidth - 1, 
                   0,
                   MainCanvas.screenWidth - 1, 
                   MainCanvas.screenHeight);
		
		// 内层边框
		g.setColor(0x2A605F);
		g.drawLine(2, 0, 2, MainCanvas.screenHeight);		
		
		g.drawLine(MainCanvas.screenWidth - 3, 
                   0, 
                   MainCanvas.screenWidth - 3,
		           MainCanvas.screenHeight);
		
		// 绘制地面阴影		
		if (GameState.groundShadow != null)
		{
			// The y equals the bottom seat's rest posY, worked out from layout values rather than
			// the sprite, so the shadow stays put while seats move.
			g.drawImage(GameState.groundShadow,
						getWidth() / 2,
						EXTRA_HEIGHT + rowSpacing
                                + seatHeight + rowSpacing - labelOffset,
						Graphics.BOTTOM | Graphics.HCENTER);
		}
		
		
		infoPanel.render(g);
		
		// 底部提示信息
		renderCaptions(g);
	
		// The one-argument paint runs last, over all the scenery.
		paint(g);
	}
	
	public final void tick()
	{					
		// The info panel's scroll is clamped on every tick, animating or not.
		infoPanel.clampScroll();
		
		// 座位转动动画，共 seatCount 步
		if (clockwise)
		{
			// Frames 0 to seatCount - 2 move the seats; the frame at seatCount - 1 snaps them and
			// ends the rotation.
			if (step < seatCount)
			{
				// The snap makes up for integer rounding: a 70-pixel edge split into four steps of
				// 17 leaves 2 pixels that the move to seatPositions covers.
				if (step == seatCount - 1)
				{									
					// 最后一步：切换当前座位并归位
					currentSeat = (currentSeat + 1) % 4;
					
					// The roster index that was on the right becomes current, and the final
					// positions are then applied relative to it.
					setSelectedIndex(currentSeat);
					
					placeSeats(currentSeat, seatPositions);

					refresh();
				}				
				else
				{
					// Positions come back ordered from the current seat (front, right, top, left),
					// so each shift below applies by place, not by roster index.
					int[][] pos = findNextSelectable(currentSeat);
					
					// Clockwise, front moves toward the left seat, right toward front, top toward
					// right and left toward top. stepX and stepY are the bottom-to-right seat
					// distance divided by seatCount - 1.
					pos[0][0] -= stepX;
					pos[0][1] -= stepY;
					
					pos[1][0] -= stepX;
					pos[1][1] += stepY;
					
					pos[2][0] += stepX;
					pos[2][1] += stepY;
					
					pos[3][0] += stepX;
					pos[3][1] -= stepY;
					
					placeSeats(currentSeat, pos);
				}
				
				// The step counter rises one per tick until it reaches seatCount, which stops the
				// animation and lets keys through again.
				step++;
			}
		}				
		else
		{
			if (step < seatCount)
			{
				if (step == seatCount - 1)
				{				
					// Adding 4 before the modulo keeps the index in range: from seat 0 the
					// previous seat is 3, not -1.
					currentSeat = (currentSeat - 1 + 4)%4;
					
					setSelectedIndex(currentSeat);
					
					placeSeats(currentSeat, seatPositions);

					refresh();
				}				
				else
				{
					int[][] pos = findNextSelectable(currentSeat);
					
					// Counter-clockwise, front moves toward right, right toward top, top toward
					// left and left toward front, so the left-hand character ends at the front.
					pos[0][0] += stepX;
					pos[0][1] -= stepY;
					
					pos[1][0] -= stepX;
					pos[1][1] -= stepY;
				
					pos[2][0] -= stepX;
					pos[2][1] += stepY;
				
					pos[3][0] += stepX;
					pos[3][1] += stepY;
					
					placeSeats(currentSeat, pos);
				}
				
				step++;
			}
		}
	}
	
	public final void handleKey(int keyCode)
	{
		// 座位动画时间内不允许转换
		if (seatCount != step)
			return;
			
		// 52, 53 and 54 are the standard MIDP codes of the 4, 5 and 6 number keys.
		switch (keyCode)
		{								
			// 转到下一个座位
			case 52:
			case 1000:
				clockwise = true;			
				// Resetting step to 0 only arms the rotation; tick carries it out.
				step = 0;
				break;										
				
			// 转到上一个座位
			case 54:
			case 1001:
				clockwise = false;			
				step = 0;
				break;		
				
			// 确定
			case -6:
			case 53:
			case 1004:
				// Any action other than 9 reaching handle's case 34 opens the seat's option
				// dialog.
				notifyItemEvent(this, 0);
				break;
								
			// 返回
			case -7:						
				// Action 9 is what handle's case 34 treats as back, which reloads status and
				// leaves the screen.
				notifyItemEvent(this, 9);
				break;				
		}
	}
	
	/**
	 * 摆放座位	 
	 *
	 */
	private void placeSeats(int offset, int[][] seats)
	{					
		// Item i takes seats[(i - offset) mod 4]: with offset 1, items 1, 2 and 3 take entries 0,
		// 1 and 2, and item 0 takes entry 3.
		for (int i = offset; i < 4; i++)
		{
			UiComponent cs = (ContentPanel) items.elementAt(i);
			cs.posX = seats[i - offset][0];
			cs.posY = seats[i - offset][1];			
		}
		
		// The wrap-around loop gives the items before offset the last entries, with j starting at
		// 4 - offset.
		for (int i = 0, j = 4 - offset; i < offset; i++)
		{
			UiComponent cs = (ContentPanel) items.elementAt(i);
			cs.posX = seats[j + i][0];
			cs.posY = seats[j + i][1];
		}		
	}
	
	/**
	 * 读取座位当前位置
	 * @param	offset	这个参数应该是currentSeat
	 * @return	从 offset 开始依次排列的整个座位的位置
	 */
	private int[][] findNextSelectable(int offset)
	{
		// The exact inverse of placeSeats: entry 0 is the offset item's current position, and
		// later entries follow in rotation order.
		int[][] seats = new int[4][2];
		
		for (int i = offset; i < 4; i++)
		{
			UiComponent cs = (ContentPanel) items.elementAt(i);
			seats[i - offset][0] = cs.posX;
			seats[i - offset][1] = cs.posY;
		}
		
		for (int i = 0, j = 4 - offset; i < offset; i++)
		{
			UiComponent cs = (ContentPanel) items.elementAt(i);
			seats[j + i][0] = cs.posX;
			seats[j + i][1] = cs.posY;
		}
		
		return seats;
	}
	
	private void refresh()
	{
		// Out-of-range indexes and empty seats both show the create-role hint.
		if (currentSeat >= 0 && currentSeat < characters.length
                    && characters[currentSeat] != null)
		{					
			Player player = characters[currentSeat];
			infoPanel.setItemsFromText(player.getInfoText());
		}
		else
		{
			// 提示信息
			infoPanel.setItemsFromText("按确定键创建新角色。");
		}
	}
	
	public final void handle(Container src, UiComponent sub, int action)
	{
		// 输入框确认
		if (action == 4)
		{
			MainMIDlet.display.setCurrent(MainCanvas.instance);
			
			// Action 4 and 5 are handled before the null source check below, so they work whatever
			// src is.
			String input = InputForm.getInput();
			
			// 匹配"删除"
			if (input != null)
			{
				input = input.trim();				
				
				// The input is trimmed before comparison, so spaces around the confirm word still
				// match; any other text closes the form and sends nothing.
				if (input.equals("删除"))
				{					
					int index = currentSeat;				
					
					Player player = characters[index];
					
					Packet packet;
					
					// 删除角色
					packet = Packet.ofInt(player.code);
					// Registering first makes the delete reply reach onAction, which reloads the
					// roster.
					GameState.registerCallback(packet, this);
					MainCanvas.instance.pushScreen(true, packet);
					
					// The session player is set to the role being deleted once the request is
					// queued.
					GameState.session.player = player;										
				}
			}
			return;
		}
		// 输入框返回
		else if (action == 5)
		{
			MainMIDlet.display.setCurrent(MainCanvas.instance);
			return;
		}
		
		// Only container-raised actions go past this point.
		if (src == null)
			return;
					
		switch (src.defaultType)
		{
			// 角色操作选项框
			case 2:
			case 4:
			{
				ChoiceDialog dialog = (ChoiceDialog) src;
				// The dialog leaves the stack before any screen it leads to opens.
				dialog.removeFromStack();
				String text = dialog.prevSelectableIndex();
				// The value paired with the chosen label is the seat's Player for enter and
				// delete, and null for back.
				Object value = dialog.refresh();
				
				if (text == null || text.equals("返回"))
					return;						
				
				if (text != null && text.equals("新建角色"))
				{					
					createPanel = new CreateRoleScreen(this);
					createPanel.closeAndUnstack();
				}
				else if (text != null && text.equals("进入游戏"))
				{			
					if (value != null && value instanceof Player)
					{
						// The chosen Player becomes the session player before command 19 is sent.
						GameState.session.player = (Player) value;
						MainCanvas.sendCommand((byte) 19);
					}
				}
				else if (text != null && text.equals("删除人物"))
				{
					if (value != null && value instanceof Player)
					{
						String message = "输入\"删除\"，然后按左软键";
						// The form takes at most two characters of any kind, just enough for the
						// two-character confirm word checked in the action 4 branch.
						MainCanvas.instance.inputPanel = InputForm.show(this, 
                                                                "删除人物", 
                                                                message,
                                                                "",
                                                                2,
                                                                TextField.ANY);
						MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
					}
				}
			}
			break;	
			
			// 本界面
			case 34:	
			{
				if (action == 9)
				{					
					// Back requests a status load and waits for it before sending command 6.
					Navigator.loadAndWait(GameState.buildStatusRequest(true));
					MainCanvas.sendCommand((byte) 6);
				}
				else
				{
					Player player = characters[currentSeat];
				
					// 角色操作选项
					if (player == null)
					{
						String[] labels = new String[] { "新建角色", "返回" };
						Container dialog;
						// An empty seat gets dialog type 2 with only create and back; an occupied
						// seat gets type 4 below.
						dialog = new ChoiceDialog(
										2, 
						                                labels,
						                                true);
						dialog.setListener(this);
						dialog.closeAndUnstack();
					}
					else
					{
						String[] labels = new String[] { "进入游戏", "返回", 
                                                                         "删除人物" };
						// Values line up with the labels, so back carries null and both other
						// entries carry the seat's player.
						Object[] values = new Object[] {player,null,player};
						Container dialog;
						dialog = new ChoiceDialog(
                                                          4, 
						                          labels,
									  values,
				                                          true);
						dialog.setListener(this);
						dialog.closeAndUnstack();
					}
				}							
			}
			break;						
		}
	}
	
	public final void handle(Container src)
	{
		// When this screen itself ends, a status load runs before it is removed from the stack.
		if (src == this)
		{
			Navigator.loadAndWait(GameState.buildStatusRequest(true));
		}
		
		src.removeFromStack();
	}
	
	
	public final void onAction(Packet packet)
	{
		switch (packet.opcode)
		{
			case 5:
			case 17:
			case 19:
				// A reply to opcode 5, 17 (a role deleted) or 19 stops any running animation before the roster reloads.
				// Otherwise tick would move newly created panels.
				step         = seatCount;			

				prevSelectableIndex();
				
				// A create-role screen still open from an earlier request is removed once the
				// roster reloads.
				if (createPanel != null)
				{
					createPanel.removeFromStack();
					createPanel = null;
				}
				break;
		}
	}
	
	
	/**
	 * 重新加载角色列表，并将默认选中座位设为第一个
	 *
	 */
	private void prevSelectableIndex()
	{
		// 清空所有行
		items.removeAllElements();
		
		characters = new Player[4];
		
		// buildSelectors runs on the actor list before it is read here.
		GameState.buildSelectors(GameState.session.actors);
		
		Vector roster = GameState.session.actors;		
		
		if (roster != null && roster.size() > 0)
		{
			// Only the first four actors get seats; any more are not shown, and with fewer the
			// rest stay empty.
			for (int i = 0; i < characters.length
                             && roster.size() > i; i++)
			{
				characters[i] = (Player) roster.elementAt(i);
				// Every loaded character is started with play(0) before layout wraps it in a seat
				// panel.
				characters[i].play(0);
			}
		}
		
		// 设置默认选中座位下标		
		currentSeat = 0;
		
		// 布局座位信息
		layout();
		
		// 填充选中位置信息
		refresh();
	}
}
