/*
 * Runs a shop screen: a top grid of the shop's stock, two pages of the player's bag below it, a
 * name bar and a price bar for the focused item, and on tall screens a bar of the player's own
 * currencies. Selection, show and packet callbacks all go through prevSelectableIndex, which
 * reloads selected2 and the four price labels that paint draws. Confirming opens a ChoiceDialog
 * (type 109 for stock, 108 for bag items) whose choice returns to handle, which buys, sells,
 * equips, uses or toggles equipment comparison. Buying and selling change the bag and currencies
 * locally and queue a request packet in the same call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.Packet;

//[ID=107]
////////////////////////////////////////////////////////////////
// 商店界面
////////////////////////////////////////////////////////////////
public final class ShopScreen extends Container implements 
    SelectionListener,
    Refreshable,
    ActionHandler,
    ActionListener
{
// VARIABLES
    private Player player = GameState.session.player;
    /**
     * Shop mode given by the caller; it is only forwarded in the buy and sell packets.
     */
    private int mode;
    /**
     * Shop id: chooses the title, hides sell options for 9997 to 9999, and is sent in every buy
     * and sell packet.
     */
    private short shopKind;
    /**
     * Stock shown in itemGrid starting at index 0.
     */
    private ItemSlot[] items4;
    private ItemGrid itemGrid;
    private HorizontalMenu itemList;
    /**
     * Slot whose name paint draws; set only by prevSelectableIndex and may be null.
     */
    private ItemSlot selected2 = null;
    private int padding = 2; // 列表间隔
    /**
     * Height of the name, price and asset bars; text centred in it sits one pixel below the bar's
     * top.
     */
    private int rowHeight = DrawUtil.fontHeight + 2; // 列表的行高
    private int cellSize = 20;
    /**
     * The four price labels are rebuilt from the selected item by prevSelectableIndex and set to
     * null when nothing is selected, which makes paint skip them.
     */
    private BitmapText goldLabel; // 元宝
    private BitmapText silverLabel; // 银两
    private BitmapText copperLabel; // 铜板
    private BitmapText contribLabel; // 贡献值

// CONSTRUCTORS
    
    /**
     * 创建商店界面
     * @param mode   商店模式
     * @param shopKind 商店的id
     * @param items 商店里的物品列表
     */
    public ShopScreen(int mode, short shopKind, ItemSlot[] items)
    {
    	super(107);
    	switch ( shopKind )
    	{
    	case 9997: // 水晶商城
    		hoverText = new BitmapText("水晶商城",GameState.font);
    		break;
    	case 9998: // 银两购物区
    		hoverText = new BitmapText("银两购物区",GameState.font);
    		break;
    	case 9999: // 热门商品
    		hoverText = new BitmapText("热门商品",GameState.font);
    		break;
    	default:
    		hoverText = new BitmapText("商店",GameState.font);
    		break;
    	}
        setCaptionText("确定", "返回");
        this.mode = mode;
        this.shopKind = shopKind;
        this.items4 = items;
        
        // layout builds both grids before the listener is set, so paint and handle can rely on
        // itemGrid and itemList existing.
        layout();
    	
        setListener((ActionHandler)this);
    }
    
// OPERATIONS
    
    public final void paint(Graphics g, int x, int y)
    {
        MainCanvas.fillBackground(g, 0x204a48);
        int marginX = borderThickness;
        int height;
        int v = Container.EXTRA_HEIGHT;
        int vGap = padding;
        int y1 = 0;
        {
            height = 0;
            // y1 ends as EXTRA_HEIGHT plus two gaps, the same top as itemGrid.posY in layout, so
            // bagY below lands one gap under the shop grid.
            y1 = v + vGap ;
            // 初始坐标 + 框高 + 间隔
            y1 += height + vGap;
            // 计算名称栏的位置
            int bagY = y1 + itemGrid.getHeight() + vGap;
            paint(g);
            // 选中物品的名称栏
            {
                g.setColor(0x0f3123);
                g.fillRect(marginX, bagY, getWidth() - (marginX << 1), rowHeight);
                g.setColor(0x1e6954);
                g.drawRect(marginX, bagY, getWidth() - (marginX << 1), rowHeight);
                g.setColor(0xe4d2ae);
            // 选中项的信息展示
                if (selected2 != null && selected2.item != null && selected2.level > 0)
                {
                    // Stock shows only the name; bag items add " x " and their level, the same
                    // value sellItem receives when selling all.
                    if (this.getFocusTarget() == itemGrid)
                        g.drawString(selected2.item.name, getWidth() / 2, bagY + ((rowHeight - DrawUtil.fontHeight) >> 1), Graphics.TOP | Graphics.HCENTER);
                    else if (this.getFocusTarget() == itemList)
                        g.drawString(selected2.item.name + " x " + selected2.level,
                                     getWidth() / 2, bagY + ((rowHeight - DrawUtil.fontHeight) >> 1), Graphics.TOP | Graphics.HCENTER);
                }
                bagY += rowHeight + vGap;
            }
            // 选中物品的价格栏
            {
                g.setColor(0x0f3123);
                g.fillRect(marginX, bagY, getWidth() - (marginX << 1), rowHeight);
                g.setColor(0x1e6954);
                g.drawRect(marginX, bagY, getWidth() - (marginX << 1), rowHeight);
                int basePosx = marginX +1;
                // Each of the four cells is a quarter of the inner width; with width 240 and
                // border 2, basePosx is 3 and cellWidth is (240 - 6) / 4 = 58.
                int cellWidth = (getWidth() - basePosx * 2) / 4;
                g.setColor( 0xf4cf33 );
                // 元宝图标
                g.drawImage( GameState.goldIcon, basePosx, bagY
                        + ( ( rowHeight - GameState.goldIcon.getHeight() ) / 2 ), Graphics.LEFT | Graphics.TOP );
                if ( goldLabel != null )
                {
                    // The label may scroll within what is left of its cell after the icon and a
                    // 2-pixel gap: 58 - 16 - 2 = 40 for a 16-pixel icon.
                    goldLabel.scrollWidth = cellWidth - GameState.goldIcon.getWidth() - 2;
                    goldLabel.drawGlyphs( g,
                            basePosx + GameState.goldIcon.getWidth() + 2,
                            bagY + ( ( rowHeight - goldLabel.getFontHeight() ) / 2 ),
                            Graphics.LEFT | Graphics.TOP );
                }
                // 银两图标
                g.drawImage( GameState.silverIcon, basePosx + MainCanvas.screenWidth / 4, bagY
                        + ( ( rowHeight - GameState.silverIcon.getHeight() ) / 2 ), Graphics.LEFT | Graphics.TOP );
                if ( silverLabel != null )
                {
                    silverLabel.scrollWidth = cellWidth - GameState.silverIcon.getWidth() - 2;
                    silverLabel.drawGlyphs( g,
                            basePosx + MainCanvas.screenWidth / 4 + GameState.silverIcon.getWidth() + 2,
                            bagY + ( ( rowHeight - silverLabel.getFontHeight() ) / 2 ),
                            Graphics.LEFT | Graphics.TOP );
                }
                // 铜板图标
                g.drawImage( GameState.copperIcon, basePosx + MainCanvas.screenWidth / 2, bagY
                        + ( ( rowHeight - GameState.copperIcon.getHeight() ) / 2 ), Graphics.LEFT | Graphics.TOP );
                if ( copperLabel != null )
                {
                    copperLabel.scrollWidth = cellWidth - GameState.copperIcon.getWidth() - 2;
                    copperLabel.drawGlyphs( g,
                            basePosx + MainCanvas.screenWidth / 2 + GameState.copperIcon.getWidth() + 2,
                            bagY + ( ( rowHeight - copperLabel.getFontHeight() ) / 2 ),
                            Graphics.LEFT | Graphics.TOP );
                }
                // 贡献值图标
                g.drawImage( GameState.contribIcon, basePosx + MainCanvas.screenWidth * 3 / 4, bagY
                        + ( ( rowHeight - GameState.contribIcon.getHeight() ) / 2 ), Graphics.LEFT | Graphics.TOP );
                // The fourth price is the item's count field, which buyItem also checks against
                // and deducts from the player's contribution.
                if ( contribLabel != null )
                {
                    contribLabel.scrollWidth = cellWidth - GameState.contribIcon.getWidth() - 2;
                    contribLabel.drawGlyphs( g,
                            basePosx + MainCanvas.screenWidth * 3 / 4 + GameState.contribIcon.getWidth() + 2,
                            bagY + ( ( rowHeight - contribLabel.getFontHeight() ) / 2 ),
                            Graphics.LEFT | Graphics.TOP );
                }
                bagY += rowHeight + vGap;
            }
            // Skips the bag pages; with the layout's sizes this puts bagY at the bottom edge of
            // itemList, inside the row and two gaps layout leaves free below it.
            bagY += itemList.getHeight() + vGap;
            //============玩家资产标签
            if ( this.getHeight() >= 320 )
            {
                {
	                // The player's own currency bar is drawn only when the screen is at least 320
	                // tall, using the labels kept on the player rather than the item price labels.
	                g.setColor(0x0f3123);
	                g.fillRect(marginX, bagY, getWidth() - (marginX << 1), rowHeight);
	                g.setColor(0x1e6954);
	                g.drawRect(marginX, bagY, getWidth() - (marginX << 1), rowHeight);
	                
	    	    // 占据的矩形位置
	    	    int basePosx = marginX +1;
	    	    int cellWidth = (getWidth() - basePosx * 2) / 4;  
	    	    
	    	    // 绘制元宝,银两,铜板,贡献值
	    	    	g.setColor( 0xf4cf33 );
	    			// 元宝图标
	    			g.drawImage( GameState.goldIcon, basePosx, bagY
	    					+ ( ( rowHeight - GameState.goldIcon.getHeight() ) / 2 ), Graphics.LEFT | Graphics.TOP );
	    			if ( player.goldLabel != null )
	    			{
	    				player.goldLabel.scrollWidth = cellWidth - GameState.goldIcon.getWidth() - 2;
	    				player.goldLabel.drawGlyphs( g,
	    						basePosx + GameState.goldIcon.getWidth() + 2,
	    						bagY + ( ( rowHeight - player.goldLabel.getFontHeight() ) / 2 ),
	    						Graphics.LEFT | Graphics.TOP );
	    			}
	    			// 银两图标
	    			g.drawImage( GameState.silverIcon, basePosx + MainCanvas.screenWidth / 4, bagY
	    					+ ( ( rowHeight - GameState.silverIcon.getHeight() ) / 2 ), Graphics.LEFT | Graphics.TOP );
	    			if ( player.silverLabel != null )
	    			{
	    				player.silverLabel.scrollWidth = cellWidth - GameState.silverIcon.getWidth() - 2;
	    				player.silverLabel.drawGlyphs( g,
	    						basePosx + MainCanvas.screenWidth / 4 + GameState.silverIcon.getWidth() + 2,
	    						bagY + ( ( rowHeight - player.silverLabel.getFontHeight() ) / 2 ),
	    						Graphics.LEFT | Graphics.TOP );
	    			}
	    			// 铜板图标
	    			g.drawImage( GameState.copperIcon, basePosx + MainCanvas.screenWidth / 2, bagY
	    					+ ( ( rowHeight - GameState.copperIcon.getHeight() ) / 2 ), Graphics.LEFT | Graphics.TOP );
	    			if ( player.copperLabel != null )
	    			{
	    				player.copperLabel.scrollWidth = cellWidth - GameState.copperIcon.getWidth() - 2;
	    				player.copperLabel.drawGlyphs( g,
	    						basePosx + MainCanvas.screenWidth / 2 + GameState.copperIcon.getWidth() + 2,
	    						bagY + ( ( rowHeight - player.copperLabel.getFontHeight() ) / 2 ),
	    						Graphics.LEFT | Graphics.TOP );
	    			}
	    			// 绘制贡献值图标,文字
	    			g.drawImage( GameState.contribIcon, basePosx + MainCanvas.screenWidth * 3 / 4, bagY
	    					+ ( ( rowHeight - GameState.contribIcon.getHeight() ) / 2 ), Graphics.LEFT | Graphics.TOP );
	    			if ( player.contribLabel != null )
	    			{
	    				player.contribLabel.scrollWidth = cellWidth - GameState.contribIcon.getWidth() - 2;
	    				player.contribLabel.drawGlyphs( g,
	    						basePosx + MainCanvas.screenWidth * 3 / 4 + GameState.contribIcon.getWidth() + 2,
	    						bagY + ( ( rowHeight - player.contribLabel.getFontHeight() ) / 2 ),
	    						Graphics.LEFT | Graphics.TOP );
	    			}             
	            }
            }
            
        }
        // 列表的绘制
        paintItems(g, x, y);        
        
        // Captions are drawn last so they sit on top of the lists.
        renderCaptions(g);
    }
    
    /**
     * 根据当前焦点更新选中的物品及其价格标签
     */
    private void prevSelectableIndex()
    {
        ItemSlot slot = null;
        // With focus on the shop grid the slot under its cursor is used; with focus on the bag
        // pages, the cursor slot of the page itemList.refresh() returns, but only when
        // itemList.prevSelectableIndex() is false; otherwise slot stays null.
        if (this.getFocusTarget() == itemGrid)
        {
            int row = itemGrid.getCursor();
            slot = (ItemSlot)itemGrid.getItem(row);
        }
        else if (this.getFocusTarget() == itemList)
        {
            if (!itemList.prevSelectableIndex())
            {
                GridPanel panel;
                panel = (GridPanel)itemList.refresh();
                int row = panel.grid.getCursor();
                slot = (ItemSlot)panel.grid.getItem(row);
            }
        }
        selected2 = slot;
    	// Labels are rebuilt on every call; an empty slot clears them so paint draws the icons
    	// without numbers.
    	if ( slot != null && slot.item != null )
    	{
            goldLabel = new BitmapText( slot.item.gold+ "" , GameState.font); // 元宝
            silverLabel = new BitmapText( slot.item.silver+ "" , GameState.font); // 银两
            copperLabel = new BitmapText( slot.item.copper+ "" , GameState.font); // 铜板
            contribLabel = new BitmapText( slot.item.count+ "" , GameState.font); // 贡献值
    	}
    	else
    	{
    		goldLabel = null; // 元宝
            silverLabel = null; // 银两
            copperLabel = null; // 铜板
            contribLabel = null; // 贡献值
    	}
    }
    
    
    public final void handle(Container sender, UiComponent component, int action)
    {
        // Actions from this screen itself: 0 and 8 open the menu for the focused item, 9 closes
        // the screen; any other sender is a dialog told apart by defaultType.
        if (sender == this)
        {
            switch (action)
            {
            case 0:
            case 8:
                ItemSlot slot = null;
                if (this.getFocusTarget() == itemGrid)
                {
                    int row = itemGrid.getCursor();
                    slot = (ItemSlot)itemGrid.getItem(row);
                    if (slot != null && slot.item != null)
                    {
                    	ItemSlot item = null;
                    	RichText info = null;
                        Vector options = new Vector();
                        Vector items = new Vector();
                        item = slot;
                        Item3 c = item.item;      
                        // Options and items grow in step: 返回 is always index 0, and the loop below
                        // pairs every option with the same slot so the dialog hands that slot back
                        // whatever is picked.
                        options.addElement("返回");
                        if (c.isEquip())
                        {
                            options.addElement("购买");
                            // Weapons and armour start with plain details and offer 装备比较; other
                            // equipment opens already compared and offers 取消比较 instead.
                            if (c.isWeaponType() || c.isArmorType())
                            {
                                options.addElement("装备比较");
                                info = c.getDetailPanel();
                            }
                            else
                            {
                                options.addElement("取消比较");
                                info = buildCompareInfo((Equipment)c);
                            }
                        }
                        else
                        {
                            options.addElement("买一个");
                            // A stack size of 11 or more also allows buying ten; 10 or less allows
                            // only one.
                            if (c.stackSize > 10)
                                options.addElement("买十个");
                            info = c.getDetailPanel();
                        }
                        for (int i = 0; i < options.size(); i++)
                        {
                            items.addElement(item);
                        }
                        ChoiceDialog dlg = new ChoiceDialog(109, info, options, items, true);
                        // For normal equipment the header pairs the player with the preview that a
                        // copy of the player builds for this item.
                        if (c.isNormalEquip())
                        {
                        	Player temp = (Player)GameState.session.player.copy();
            				Selector m = temp.createPreview((Equipment)c);
            				dlg.setHeaderPair(GameState.session.player, m);
            			}
                        dlg.setListener((ActionHandler) this);
                        dlg.closeAndUnstack(); // 进入choiceDialog
                    }
                }
                else if (this.getFocusTarget() == itemList)
                {
                    // Bag items use the page itemList.refresh() returns and that page grid's
                    // selected item, only when itemList.prevSelectableIndex() is false.
                    if (!itemList.prevSelectableIndex())
                    {
                        GridPanel panel;
                        panel = (GridPanel)itemList.refresh();
                        slot = (ItemSlot)panel.grid.getSelectedItem();
                        if (slot != null && slot.item != null)
                            showItemMenu(slot);
                    }
                }
                break;
            case 9:
                this.dismiss();
                break;
            default:
                break;
            }
        }
        else 
        {
            switch (sender.defaultType)
            {
            case 108:
                {
                    ChoiceDialog dlg = (ChoiceDialog)sender;
                    // The chosen label is matched against the strings showItemMenu added, and the
                    // paired object is cast back to the ItemSlot; a null or 返回 just closes the
                    // dialog.
                    String text = dlg.prevSelectableIndex();
                    Object arg = dlg.refresh();
                    if (text == null || arg == null || text.equals("返回"))
                    {
                        dlg.removeFromStack();
                        return;
                    }
                    ItemSlot ref = (ItemSlot)arg;
                    Item3 item = ref.item;
                    if (text.equals("卖一个") || text.equals("卖出"))
                    {
                    	sellItem(item, (byte)1);                      
                        dlg.removeFromStack();
                    }
                    else if (text.equals("卖全部"))
                    {
                    	// Selling all passes the slot's level as the quantity.
                    	sellItem(item, ref.level);
                        dlg.removeFromStack();

                    }
                    else if (text.equals("装备"))
                    {
                    	// Equip and use act on the bag position from getSelectedSlot, so the bag
                    	// page and cursor must still point at the slot the dialog was opened for.
                    	short c = getSelectedSlot();
                    	player.tryEquip(c,this);
                        dlg.removeFromStack();
                    }
                    else if (text.equals("使用"))
                    {
                    	short c = getSelectedSlot();
                    	MainCanvas.instance.useItem(c,this);
                        dlg.removeFromStack();
                    }
                    else if (text.equals("装备比较"))
                    {
                        // Comparison toggles keep the dialog open and only swap its label and
                        // text.
                        compareEquip((Equipment)item, dlg); // 显示出[取消比较]
                    }
                    else if (text.equals("取消比较"))
                    {
                        cancelCompare((Equipment)item, dlg); // 取消之后，显示出[装备比较]选项
                    }
                }
                break;
            case 109:
                {
                    ChoiceDialog dlg = (ChoiceDialog)sender;
                    String text = dlg.prevSelectableIndex();
                    Object arg = dlg.refresh();
                    if (text == null || arg == null || text.equals("返回"))
                    {
                        dlg.removeFromStack();
                        return;
                    }
                    ItemSlot ref = (ItemSlot)arg;
                    Item3 item = ref.item;
                    // Both 购买 for equipment and 买一个 buy one unit; 买十个 buys ten.
                    if (text.equals("购买") || text.equals("买一个"))
                    {
                    	buyItem(item, (byte)1);                      
                        dlg.removeFromStack();
                    }
                    else if (text.equals("买十个"))
                    {
                    	buyItem(item, (byte)10);                      
                        dlg.removeFromStack();

                    }
                    else if (text.equals("装备比较"))
                    {
                        compareEquip((Equipment)item, dlg);
                    }
                    else if (text.equals("取消比较"))
                    {
                        cancelCompare((Equipment)item, dlg);
                    }
                }
                break;
            default:
                break;
            }
        }
    }
    
    // 选中一个格子，弹出
    private void showItemMenu(ItemSlot slot)
    {
            Vector options = new Vector();
            Vector items = new Vector();
            Item3 c = slot.item;
            RichText detail = c.getDetailPanel();
            options.addElement("返回");
            // 水晶商城、银两购物区、热门商品不显示卖出选项
            if (( shopKind != 9997 ) &&
            	( shopKind != 9998)&&
            	( shopKind != 9999)          	)
            {
	            if (slot.level > 1)
	            {
	                options.addElement("卖一个");
	                options.addElement("卖全部");
	            }
	            else
	            {
	                options.addElement("卖出");
	            }
            }
            // Kind 1 is treated as equipment here and cast to Equipment when not a weapon or
            // armour; kinds 2, 9 and 11 get 使用.
            if (c.kind == 1)
            {
                // 装备类物品增加[装备]、[装备比较]
                options.addElement("装备");
                if (c.isWeaponType() || c.isArmorType())
                {
                    options.addElement("装备比较");
                    detail = c.getDetailPanel();
                }
                else
                {
                    options.addElement("取消比较");
                    detail = buildCompareInfo((Equipment)c);
                }
            }
            if (slot.item.kind == 2 
            	|| 	slot.item.kind == 9
            	|| 	slot.item.kind == 11	)
            {
                options.addElement("使用");
            }
            for (int i = 0; i < options.size(); i++)
            {
                items.addElement(slot);
            }
            // Type 108 routes the choice to the bag branch of handle.
            ChoiceDialog dlg = new ChoiceDialog(
            		108, detail, options, items, true);
            if (c.isNormalEquip())
            {
            	Player temp = (Player)GameState.session.player.copy();
				Selector m = temp.createPreview((Equipment)c);
				dlg.setHeaderPair(GameState.session.player, m);
			}
            dlg.setListener((ActionHandler) this);
            dlg.closeAndUnstack(); // 进入choiceDialog
    }


    //　买一个，10个
    private void buyItem(Item3 target, byte num)
    {
        // Nothing happens while the request queue still has a pending request.
        if (GameState.requestQueue.hasPending())
            return;
        boolean valid = false;
        // Costs are checked in the order gold, silver, copper, contribution and only the first
        // shortfall is reported; buying ten of an item priced 3 gold needs 30 gold.
        if (player.getCoinGold() < target.gold * num)
        {
        	MainCanvas.instance.showMessage("你的元宝不够！");
        }
        else if (player.getCoinSilver() < target.silver * num)
        {
        	MainCanvas.instance.showMessage("你的银两不够！");
        }
        else if (player.getCoinCopper() < target.copper * num)
        {
        	MainCanvas.instance.showMessage("你的铜板不够！");
        }
        else if (player.getContribution() < target.count * num)
        {
        	MainCanvas.instance.showMessage("你的贡献值不够！不能购买.");
        }
        else
        {
            valid = true;
        }
        if (valid)
        {
        	ItemSlot slot;
            slot = new ItemSlot(target, num);
			/* *
			 * 置人物属性
			 */
			short pos = GameState.session.player.addToBag( slot );
			// A negative position from addToBag means no room; nothing is deducted and no packet
			// is queued.
			if ( pos < 0 )
			{
				MainCanvas.instance.showMessage( "背包已满，请先清理背包！" );
			}
			else
			{
				// 减少购物用去资产
				GameState.session.player.setCoinGold( GameState.session.player.getCoinGold()
						- slot.item.gold * num );
				GameState.session.player.setCoinSilver( GameState.session.player.getCoinSilver()
						- slot.item.silver * num );
				GameState.session.player.setCoinCopper( GameState.session.player.getCoinCopper()
						- slot.item.copper * num );
				GameState.session.player.setContribution( GameState.session.player.getContribution()
						- slot.item.count * num );
				// Refreshes the price labels before queuing the packet; the packet carries the bag
				// position the item went to.
				this.prevSelectableIndex();
				Packet packet = Packet.encodeStatusA( shopKind, target.code, num, pos, (byte) mode );
	            GameState.queuePacket(packet);
			}
        }
    }
    
    /**
     * 处理装备比较功能
     * @param equipment
     * @param dlg
     */
    private void compareEquip(Equipment equipment, ChoiceDialog dlg)
    {
        // Non-weapon, non-armour items switch in place: the 装备比较 entry becomes 取消比较 with compare
        // text and a preview header; weapons and armour go to the canvas's own compare menu.
        if (!equipment.isWeaponType() && !equipment.isArmorType())
        {
            RichText info = buildCompareInfo(equipment);
            dlg.setItem("取消比较", dlg.indexOf("装备比较"), info);
            // Set information to compare the other equipment view
            Player temp = (Player)GameState.session.player.copy();
            Selector m = temp.createPreview(equipment);
            dlg.setHeaderPair(GameState.session.player, m);
		}
        else
        {
        	MainCanvas.instance.showCompareMenu(equipment, dlg);
        }
    }
    
    /**
     * 创建和Equipment比较的信息
     * @param equipment
     * @return
     */
    private RichText buildCompareInfo(Equipment equipment)
    {
        RichText info;
        // Find current equipment
        ItemSlot slot = player.getItem((short)equipment.category);
        if (slot != null && slot.item != null)
        {
            info = GameState.session.buildCompareText((Equipment)slot.item, equipment, (short)equipment.category);
        }
        else
        {
            info = GameState.session.buildCompareText(equipment, (short)equipment.category);
        }
        return info;
    }

    private static void cancelCompare(Equipment equipment, ChoiceDialog dlg)
    {
        RichText info = equipment.getDetailPanel();
        // Undoes the label and text change made by compareEquip.
        dlg.setItem("装备比较", dlg.indexOf("取消比较"), info);
        // Remove extra compare information
        dlg.clearExtra();
    }

    private void sellItem(Item3 target, byte num)
    {
        if (GameState.requestQueue.hasPending())
            return;

        // Bit 0 of flags marks an item as sellable; without it a message is shown and nothing
        // changes.
        boolean valid = ((target.flags & 1) != 0);
        if (!valid)
        {         
        	MainCanvas.instance.showMessage("此物品不可卖！");
            return;
        }
        
        short index = getSelectedSlot();
		/* *
		 * 置人物属性
		 */
		GameState.session.player.reduceItem( index, num );
		// A sale pays the same per-unit gold, silver, copper and count values that buying charges,
		// times num: selling 2 at 5 silver adds 10 silver.
		ItemSlot slot = new ItemSlot( target, num );
		GameState.session.player.setCoinGold( GameState.session.player.getCoinGold()
				+ ( slot.item.gold * num ) );
		GameState.session.player.setCoinSilver( GameState.session.player.getCoinSilver()
				+ ( slot.item.silver * num ) );
		GameState.session.player.setCoinCopper( GameState.session.player.getCoinCopper()
				+ ( slot.item.copper * num ) );
		GameState.session.player.setContribution( GameState.session.player.getContribution()
				+ ( slot.item.count * num ) );
		this.prevSelectableIndex();
			// Send to server
			Packet packet = Packet.encodeStatusB( shopKind, (byte) mode, target.code, index, num );
         // The sell packet orders its fields as shop, mode, code, index, count, unlike the buy
         // packet's shop, code, count, position, mode.
         GameState.queuePacket(packet);
    }

    // 背包中选中格子的全局位置
    private short getSelectedSlot()
    {
        GridPanel panel = (GridPanel)itemList.refresh();
        // Bag pages start at slot 20 and hold 32 each, matching the offsets 20 and 52 given in
        // layout; page 1 with cursor 5 gives 20 + 32 + 5 = 57.
        return (short)(20 + (itemList.getSelectedIndex() << 5) + panel.grid.getCursor());
    }

    public final void handle(Container sender)
    {
        // Removes whichever container reports through this overload from the stack.
        sender.removeFromStack();
    }
    
// SELECTION LISTENER

    public final void onSelect(UiComponent sender)
    {
        // Any cursor move in the shop grid or a bag page refreshes the selection labels.
        prevSelectableIndex();
    }
    
// LAYOUT

    /*
     * 设置好商店物品格的坐标
     * 设置好背包列表
    */
    public final void layout()
    {	
        // 初始坐标 + 间隔
    	int vGap = padding;
    	int y = Container.EXTRA_HEIGHT + vGap;
        y += vGap; // 加上间隔
        // Shop grid is 8 columns by 4 rows of 20-pixel cells.
        itemGrid = new ItemGrid(cellSize, cellSize, 8, 4);
        // Height is four cells plus five vertical gaps; if cellSpaceY were 2 it would be 80 + 8 +
        // 2 = 90.
        int height = cellSize*4 + (itemGrid.cellSpaceY << 2) + itemGrid.cellSpaceY;
        itemGrid.setWidth(itemGrid.getContentWidth());
        itemGrid.setHeight(height);
        itemGrid.posX = (getWidth() - itemGrid.getWidth()) / 2;
        itemGrid.posY = y;           
        itemGrid.setListener(this);
        itemGrid.setItems(items4 , 0);
        addItem(itemGrid);
        // 物品格 + 两行标签
        y += (itemGrid.getHeight() + (padding << 2) + (rowHeight << 1));
        //设置好背包列表
        itemList = new HorizontalMenu();
        itemList.visible2 = false;
        itemList.setWidth(this.getWidth());
        // Leaves the bottom bar, one row and two gaps free below the list for the asset bar paint
        // draws on tall screens.
        itemList.setHeight(this.getHeight() - GameState.bottomBar.getHeight() - y - rowHeight - (padding << 1));
        itemList.posX = (getWidth() - itemList.getWidth()) / 2;
        itemList.posY = y;
        GridPanel dc1;
        // Two bag pages cover slots 20 to 51 and 52 to 83; getSelectedSlot relies on these
        // offsets.
        dc1 = new GridPanel("背包1", 20, 32, 8, 4);
        itemList.addItem(dc1);
        dc1.grid.setListener(this);
        GridPanel dc2;
        dc2 = new GridPanel("背包2", 52, 32, 8, 4);
        itemList.addItem(dc2);
        dc2.grid.setListener(this);
        // 背包
        addItem(itemList);
    }
    
    
// ACTION LISTENER
    
    public final void onAction(Packet packet)
    {
        // Each packet passed here refreshes the labels so the shown selection matches the updated
        // bag.
        prevSelectableIndex();
    }
    
    public final void onShow()
    {
        // Labels are rebuilt each time the screen is shown.
        prevSelectableIndex();
    }

    public final void onHide()
    {
    	// Leaving the shop drops the title and the item icon cache.
    	hoverText = null;
        GameState.clearImageCache();
    }

// Refreshable INTERFACE
    
    public final void refresh()
    {
    }
}
