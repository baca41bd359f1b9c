/*
 * Quest list screen that builds a scrolling list of the player's quests and a detail panel for the
 * selected one. Confirm actions move through ChoiceDialog ids: the list (62 or 71) opens options
 * dialog 58, whose choice opens either a pathfinding dialog 152 handled by MainCanvas or a delete
 * confirmation 59. Confirming a delete sends a packet with this screen registered as its callback,
 * and onAction with opcode 24 then drops the quest row. For component type 71, confirm instead
 * inserts the quest id into chat and returns to QuestScreen.currentScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

public final class TaskScreen extends Container implements
        SelectionListener, ActionHandler,ActionListener{

	/**
	 * Opcodes other than 24 are ignored. The quest id is a short at payload offset 0, and the
	 * count label is rebuilt even when no row matches.
	 */
	public void onAction(Packet p) {
		 if (p.opcode != 24)
			return;
		short questId = DrawUtil.readShort(p.payload, 0);

		int count = this.taskList.size();
		// The loop searches the listed rows by id, so the row removed is the deleted quest
		// whatever is selected now.
		for (int i = 0; i < count; i++) {
			QuestInfo info = (QuestInfo) this.taskList.getItem(i);
			if (info.id != questId)
				continue;

			this.taskList.removeItem(info);
			this.taskList.resetSelection();
			this.refresh();

			GameState.addSystemText("任务《" + info.name + "》删除成功！");
			break;
		}
		countLabel = new BitmapText("总数"+GameState.countQuests()+"/"+20, GameState.font);
	}
	
	private BitmapText countLabel;
    private ScrollListPanel detailPanel;
    private ScrollableItemList taskList;
    private BitmapText headerLabel;
    private int rowHeight;
    private int titleY;
    private int rowSpacing;

    /**
     * Builds with type 62 and then registers this screen as its own action handler.
     */
    public TaskScreen() 
    {
    	this(62);
    	setListener((ActionHandler) this);
    }
    
    /**
     * layout must run before refresh, because refresh reads taskList and detailPanel, which layout
     * creates.
     */
    public TaskScreen(int i) {
        super(i);
        this.detailPanel =null;
        this.taskList =null;
        this.rowHeight =DrawUtil.lineHeight +2;
        this.titleY =DrawUtil.lineHeight +6;
        this.rowSpacing =5;
        this.headerLabel = new BitmapText("等级-任务名称-状态", GameState.font);
        super.fillColor =2116168;
        this.hoverText = new BitmapText("任务", GameState.font);
        this.layout();
        this.refresh();
        this.setCaptionText("确定","返回");
    }

    /**
     * The list is 200 px wide, centred, and tall enough for rowSpacing rows of rowHeight + 2. With
     * lineHeight 12, rowHeight is 14 and the height is 5 × 16 = 80.
     */
    public final void layout() {
        int y = this.titleY + DrawUtil.lineHeight +2;
        
        this.taskList = new ScrollableItemList();
        this.taskList.frameColor =0x204a48;
        this.taskList.setWidth(200);
        this.taskList.posX =(this.getWidth()-this.taskList.getWidth())/2;
        this.taskList.posY =y;
        this.taskList.setHeight(this.rowSpacing*(this.rowHeight+2));
        this.taskList.container =this;
        
		for (int i =0;i<GameState.session.player.quests.length;i++)
		{
			QuestInfo qi =GameState.session.player.quests[i];
			if (qi !=null)
			{
				qi.isComplete();
				this.taskList.addItem(qi);
			}
		}  
        taskList.setListener(this);
        addItem(this.taskList);
        
        y =this.taskList.posY +this.taskList.getHeight();
        y +=this.rowHeight +2;

        this.detailPanel = new ScrollListPanel();
        this.detailPanel.posX =this.borderThickness +4;
        this.detailPanel.posY =y;
        // Subtracting twice posX keeps equal margins on both sides.
        this.detailPanel.setWidth(this.getWidth() -(this.detailPanel.posX <<1));
        // The panel reaches down to the bottom border, minus a 4 px gap and the caption bar
        // height.
        this.detailPanel.setHeight((this.getHeight() -this.detailPanel.posY) -this.altBorderThickness -4 -UiComponent.defaultHeight);
        String line="总数:"+GameState.countQuests()+"/"+20;
        countLabel = new BitmapText(line, GameState.font);
        addItem(detailPanel);
    }

    /**
     * The header uses anchor 17, which is TOP | HCENTER (16 + 1), and the count label is
     * right-aligned just under the list. The detail border sits 4 px outside the panel on every
     * side.
     */
    public final void paint(Graphics g, int x, int y) {
        this.paintBackground(g);
        this.paint(g);
        g.setColor(0x2b9186);
        this.headerLabel.drawGlyphs(g, x +this.getWidth()/2, this.titleY +4, 17);
        
        g.setColor(0x2c9287);
        this.countLabel.drawGlyphs(g, this.taskList.posX + this.taskList.getWidth(), 
       		this.taskList.posY + this.taskList.getHeight() + 2, Graphics.TOP | Graphics.RIGHT);        
        
        DrawUtil.drawBorder(g, this.detailPanel.posX -4, this.detailPanel.posY -4, this.detailPanel.getWidth() +8, this.detailPanel.getHeight() +8, DrawUtil.borderColor);
        this.paintItems(g, x, y);
        this.renderCaptions(g);
    }

    /**
     * With nothing selected, the detail panel is emptied.
     */
    private void refresh() {
        QuestInfo selected = (QuestInfo) this.taskList.getSelectedItem();
        if (selected ==null) {
            this.detailPanel.setItemsFromText("");
            return;
        }
        this.detailPanel.setItems(selected.buildDetail());
    }

    /**
     * A null sender is ignored, and action 9 closes the screen. For type 71, closing also switches
     * the display back to QuestScreen.currentScreen.
     */
    public final void handle(Container sender, UiComponent sub, int action) {
        if (sender ==null) {
            return;
        }
        if (action ==9) {
            this.removeFromStack();
            if (this.componentType ==71) {
                MainMIDlet.display.setCurrent(QuestScreen.currentScreen);
            }
        } else {
            switch (sender.defaultType) {
                case 62:
                case 71: {
                    QuestInfo selected = (QuestInfo) this.taskList.getSelectedItem();
                    if (selected ==null) {
                        return;
                    }
					if (this.componentType ==71) {
	                    ChatForm.insertItemCode(selected.id);
	                    MainMIDlet.display.setCurrent(QuestScreen.currentScreen);
	                    this.removeFromStack();
                    }
                    else {
                        String[] opt =null;
                        // A completed quest offers finding the submitter. A quest without item ids
                        // offers only back and delete, and any other quest offers finding related
                        // characters.
                        if (selected.isComplete()) {
                            opt = new String[] { "返回","找寻提交人物", "删除"};
                        } else if (selected.itemIds ==null ||selected.itemIds.length <=0) {

                            opt = new String[]{ "返回","删除" };
                        } else {
                            opt = new String[]{ "返回","找寻相关人物", "删除" };
                        }
                        ChoiceDialog dlg = new ChoiceDialog(58,selected.name, selected.buildBriefing(), opt, null, true);
                        dlg.setListener((ActionHandler) this);
                        dlg.closeAndUnstack();
                    }
                    break;
                }
                case 58: {
                    ChoiceDialog dialog = (ChoiceDialog)sender;
                    if (dialog ==null) {
                        break;
                    }
                    dialog.removeFromStack();
                    // The chosen label is compared by its exact text, so these strings must match
                    // the options built above.
                    String choice = dialog.prevSelectableIndex();
                    if (choice ==null||choice.equals("返回")) {
                        break;
                    }
                    if (choice.equals("找寻相关人物")) {
                        // Pathfinding is refused while following or while a path is already
                        // queued.
                        if (GameState.session.player.isQueued()) {
                            MainCanvas.instance.showMessage("跟随状态下，不能使用此功能！");
                            break;
                        }
                        if (GameState.session.player.hasQueued()) {
                            MainCanvas.instance.showMessage("寻路中，不能使用此功能！");
                            break;
                        }
                        QuestInfo quest = (QuestInfo) this.taskList.getSelectedItem();
                        if (quest ==null) {
                            break;
                        }
                        // Builds one row per quest item, each paired with its id as a Short and
                        // its count as a Byte, plus a final back row with null data. This assumes
                        // itemNames, itemIds and itemCounts have equal lengths.
                        int itemCount =quest.itemNames.length;
                        String[] mainKeys = new String[itemCount+1];
                        Object[] subKeys = new Object[itemCount+1];
                        for (int i=0;i<itemCount;i++)
                        {
                        	mainKeys[i]=quest.itemNames[i];
                        	Object[] mdata=new Object[2];
                        	mdata[0]=new Short(quest.itemIds[i]);
                        	mdata[1]=new Byte(quest.itemCounts[i]);
                        	subKeys[i]=mdata;
                        }
                        mainKeys[itemCount] = "返回";
                        subKeys[itemCount] =null;
                        ChoiceDialog dlg2 = new ChoiceDialog(152, mainKeys, subKeys, true);
                        dlg2.setListener(MainCanvas.instance);
                        dlg2.closeAndUnstack();
                    }//End 找寻相关人物
                    else if (choice.equals("找寻提交人物")) {
                        if (GameState.session.player.isQueued()) {
                            MainCanvas.instance.showMessage("跟随状态下，不能使用此功能！");
                            break;
                        }
                        if (GameState.session.player.hasQueued()) {
                            MainCanvas.instance.showMessage("寻路中，不能使用此功能！");
                            break;
                        }
                        String title = "开始自动寻路？";
                        String[] choices = new String[] {"确定","返回"};
                        QuestInfo quest = (QuestInfo) this.taskList.getSelectedItem();
                        if (quest ==null) {
                            break;
                        }
                        Object[] subChoices = new Object[2];
                        // Only the confirm choice carries data, the map id and npc id; the back
                        // choice's entry stays null.
                        subChoices[0] = new Object[] {new Short(quest.mapId),new Byte(quest.npcId)};
                        ChoiceDialog dlg2 = new ChoiceDialog(152, title, choices, subChoices, true);
                        dlg2.setListener(MainCanvas.instance);
                        dlg2.closeAndUnstack();
                    }
                    else if (choice.equals("删除")) {
                        QuestInfo quest = (QuestInfo) this.taskList.getSelectedItem();
                        if(quest ==null) {
                            break;
                        }
                        String[] arr2 = new String[] { "取消", "确定"};
                        String title = "确定要删除任务#ffff00"+quest.name+"#"+"吗？";
                        ChoiceDialog dlg2 =new ChoiceDialog(59, null, title, arr2,null, true);
                        dlg2.setListener((ActionHandler) this);
                        dlg2.closeAndUnstack();
                    }//End 删除
                    break;
                }
                // Only the confirm answer sends the delete request. Registering the callback
                // routes the reply to onAction, which removes the row.
                case 59: {
                    ChoiceDialog dialog = (ChoiceDialog)sender;
                    dialog.removeFromStack();
                    String answer = dialog.prevSelectableIndex();
                    if (answer ==null||answer.equals("取消")) {
                        return;
                    }
                    if (answer.equals("确定")) {
                        QuestInfo quest = (QuestInfo) this.taskList.getSelectedItem();
                        if(quest ==null) {
                            break;
                        }
                        Packet cmd = Packet.ofShortCode(quest.id);
                        GameState.registerCallback(cmd, this);
                        MainCanvas.instance.pushScreen(true, cmd);
                    }
                    break;
                }
            }//end switch
        }//end else
    }//end function

    /**
     * Removes the sending container from the screen stack.
     */
    public final void handle(Container sender) {
        sender.removeFromStack();
    }

    /**
     * Only selection changes in the quest list refresh the detail panel.
     */
    public final void onSelect(UiComponent sender) {
        if (sender == this.taskList) {
            this.refresh();
        }
    }

}
