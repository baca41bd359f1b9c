/*
 * Shows a run of the player's bag slots in an ItemGrid inside a titled container. Each constructor
 * binds the grid to GameState.session.player.slots from an offset and loads the image cache. The
 * six-argument form first marks gems, special equipment and cards among the 32 slots it covers as
 * active, and the other filled slots as inactive. layout() then clamps the grid to the panel,
 * centres it and adds it as a child.
 */
package unnamed;

public final class GridPanel extends Container
{
// VARIABLES
    
    public ItemGrid grid = null;
    
// CONSTRUCTORS
    
    public GridPanel(String name, int offset, int count, int cols, int rows)
    {
    	// Delegates with cols and rows as the grid size and -1 for both gaps, so the grid keeps
    	// its default cell spacing.
    	this(name, offset, cols, rows, -1, -1, (byte)0);
    }
    
    public GridPanel(String name, int offset, int colNum, int rowNum, int gapX, int gapY, byte horizontal)
    {
        super(131);
        grid = new ItemGrid(colNum, rowNum);
        hoverText = new BitmapText(name, GameState.font);
        grid.setItems(GameState.session.player.slots, offset);
        // A negative gap keeps the grid's own spacing; zero or more overrides it.
        if (gapX >= 0)
            grid.cellSpaceX = gapX;
        if (gapY >= 0)
            grid.cellSpaceY = gapY;
        GameState.loadImageCache();
    }

    /**
     * 检查从 offset 开始的 32 个格子中物品的活动状态，并显示玩家的物品
     * @param name "背包1"
     * @param offset 当前背包的偏移
     * @param count 未使用，固定检查 32 个格子
     * @param tags 未使用
     * @param cols
     * @param rows
     */
    public GridPanel(String name, int offset, int count, int tags, int cols, int rows)
    {
        super(131);
        grid = new ItemGrid(8, 4);
        hoverText = new BitmapText(name, GameState.font);
        
        // With offset 20 the loop below checks slots 20 to 51, stopping early if the slot array
        // ends first.
        count = 8 * 4;
        tags = 2;
        
        ItemSlot[] list;
        {   
    		int start = offset;
            // An offset at or past the end of the slot array gives the grid a null list rather
            // than indexing out of range.
            if (start >= GameState.session.player.slots.length)
                list = null;
            else
            {
                switch (tags)
                {
                case 2:
                    // 检查item的活动状态
                    {
                        int stop = start + count;
                        ItemSlot slot;
                        for (int i = start; i < stop; i++)
                        {
                            if (i >= GameState.session.player.slots.length)
                                break;
                            if (GameState.session.player.slots[i] != null)
                            {   // Check status.
                                Item3 item;
                                if ((slot = GameState.session.player.slots[i]) != null && slot.item != null &&
                                    ((item = slot.item).isGem() || item.isSpecialEquip() || item.isCard()))
                                    GameState.session.player.slots[i].setActive(true);
                                else
                                    GameState.session.player.slots[i].setActive(false);
                            }
                        }
                    }
                    break;
                default:
                    break;
                }
                list = GameState.session.player.slots;
            }
        }
        grid.setItems(list, offset);
        GameState.loadImageCache();
    }
    
//  LAYOUT
    
    public final void layout()
    {
        grid.setWidth(grid.getContentWidth() > getWidth() ? getWidth() : grid.getContentWidth());
        grid.setHeight(grid.getContentHeight() > getHeight() ? getHeight() : grid.getContentHeight());
        // Centres on the content size, not the clamped size, so content wider than the panel gets
        // a negative offset: width 160 and content 176 give posX -8.
        grid.posX = ((getWidth()) - (grid.getContentWidth())) / 2;
        grid.posY = ((getHeight()) - (grid.getContentHeight())) / 2;
        addItem(grid);
    }
}
