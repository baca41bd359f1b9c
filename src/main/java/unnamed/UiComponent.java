/*
 * Base for the UI widgets. Each one keeps a position relative to its parent Container, and
 * absolute coordinates come from adding posX or posY up the container chain. Keys travel two ways:
 * dispatchKey offers a key to each ancestor in turn, while propagateKey and isKeyChainEnabled use
 * keyCode as this component's index in its parent. They set, or test, the selection at every level
 * up to the root. tick advances a 16-step frame counter that drawTextWithIcon uses to blink
 * captions, which are drawn centred on GameState.softkeyImage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class UiComponent
{

    public  static int defaultWidth = 25;
    public  static int defaultHeight = 25;
    // Width kept free for a list's scroll bar.
    public  static int scrollBarWidth = 4;

    public int componentType = -1;
    public int defaultType = -1;
    public int posX = 0;
    public int posY = 0;
    private int width = 0;
    private int height = 0;
    // 动画帧计数，在 0..15 之间循环
    public int frameCounter = 0;
    private SelectionListener listener = null;
    public BitmapText caption = null;
    public BitmapText subCaption = null;
    private boolean visible = true;
    public boolean selected = false;
    public boolean highlighted = false;
    public byte alignment = 0;
    protected Object[] userData = null;
    public UiComponent linkedComponent = null;

    private static int[] defaultBorderColors =
    {
        0x3d3329, 0xa08b78
    };

    /**
     * Set in the static block from the two default border colours, so borderThickness and
     * altBorderThickness start at 2.
     */
    public static final int borderColorCount;

    private static Image sharedImage;

    public int borderThickness = UiComponent.borderColorCount;
    public int altBorderThickness = UiComponent.borderColorCount;

    /**
     * Assigned in the static block, which finishes before any instance exists, so a new
     * component's foregroundColor starts at 0xfffdb0 and fillColor at 0x204a48.
     */
    private static int defaultForegroundColor;
    private static int defaultFillColor;

    public int foregroundColor = UiComponent.defaultForegroundColor;
    public int fillColor = UiComponent.defaultFillColor;
    public int frameColor = 0x666666;
    /**
     * Held by reference: all components start with the same static array, so changing one element,
     * rather than replacing the field, affects every component still using it.
     */
    public int[] borderColors = UiComponent.defaultBorderColors;
    public Container container = null;

    static
    {
        int[] yellowColors = {0xffff00, 0xffff00};
        borderColorCount = defaultBorderColors.length;
        sharedImage = null;
        defaultForegroundColor = 0xfffdb0;
        defaultFillColor = 0x204a48;
    }

    public abstract void paint(Graphics g, int offX, int offY);

    public UiComponent(int componentType)
    {
        this.componentType = componentType;
        // Both type fields start equal, so defaultType keeps the constructor value if
        // componentType is changed later.
        this.defaultType = componentType;
    }

    public void handleKey(int key)
    {
    }

    /**
     * Propagates the key event from this component up through its parent hierarchy
     * until some container consumes it.
     */
    public final void dispatchKey(int key)
    {
        Container parent = container;
        while (parent != null)
        {
            // Each ancestor receives this component as the source, not the container below it.
            if (parent.notifyItemEvent(this, key))
            {
                break;
            }
            parent = parent.container;
        }
    }

    public void prepare()
    {
    }

    public void tick()
    {
        advanceFrame();
    }

    public final void render(Graphics g)
    {
        paint(g, posX, posY);
    }

    public final void renderCaptions(Graphics g)
    {
        // Caption goes in the bottom-left corner and subCaption in the bottom-right on a mirrored
        // background, each blinking on its own flag.
        drawTextWithIcon(g, caption, posX, posY + height, Graphics.BOTTOM | Graphics.LEFT, false, captionBlink);
        drawTextWithIcon(g, subCaption, posX + width, posY + height, Graphics.BOTTOM | Graphics.RIGHT, true, subCaptionBlink);
    }

    public final void drawText(Graphics g, BitmapText text, int x, int y, int anchor, boolean invertX)
    {
        drawTextWithIcon(g, text, x, y, anchor, invertX, false);
    }

    public final void drawTextWithIcon(Graphics g, BitmapText text, int x, int y, int anchor, boolean invertX, boolean blink)
    {
        if (text == null)
        {
            return;
        }
        // The anchor is converted to a top-left corner using the background image's size, e.g.
        // BOTTOM with a 16 px high image moves y up 16, and HCENTER with a 40 px wide image moves
        // x left 20.
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= GameState.softkeyImage.getHeight() / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= GameState.softkeyImage.getHeight();
        }
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= GameState.softkeyImage.getWidth() / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= GameState.softkeyImage.getWidth();
        }

        if (invertX)
        {
            DrawUtil.drawImage(
                    g,
                    GameState.softkeyImage,
                    2,
                    x,
                    y,
                    Graphics.TOP
                    | Graphics.LEFT);
        }
        else
        {
            g.drawImage(
                    GameState.softkeyImage,
                    x,
                    y,
                    Graphics.TOP
                    | Graphics.LEFT);
        }
        // The background is still drawn, but the text is hidden on frames 9 to 15, so a blinking
        // caption shows for 9 of every 16 ticks.
        if (blink && frameCounter > 8)
        {
            return;
        }
        // x 右移 背景图宽度的一半 再左移 文字宽度的一半 让文字居中
        x = x + GameState.softkeyImage.getWidth() / 2 - text.getWidth() / 2;
        // y 下移 背景图高度的一半 再上移 字体高度的一半 让文字居中
        y = y + GameState.softkeyImage.getHeight() / 2 - text.getFontHeight() / 2;
        
        // Outline and fill colours are fixed here rather than taken from the component's colour
        // fields.
        text.drawOutlined(g, 
                0x1c0505,
                0xf5c273,
               
                x, y, 
                Graphics.TOP
                | Graphics.LEFT);
    }


    //
    // 清除主说明，设置副说明。
    //
    public final void setCaptions(BitmapText caption, BitmapText subCaption)
    {
        this.caption = null;
        this.subCaption = subCaption;
    }

    public final void setCaptionText(String caption, String subCaption)
    {
        // Null or whitespace-only text clears the caption; trim is used only for the test, so the
        // stored text keeps its spaces.
        if (caption != null && caption.trim().length() > 0)
        {
            this.caption = new BitmapText(caption, GameState.font);
        }
        else
        {
            this.caption = null;
        }

        if (subCaption != null && subCaption.trim().length() > 0)
        {
            this.subCaption = new BitmapText(subCaption, GameState.font);
        }
        else
        {
            this.subCaption = null;
        }
    }

    public final Object[] getUserData()
    {
        return userData;
    }

    public final void setUserData(Object[] xobjs)
    {
        userData = xobjs;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public final int getWidth()
    {
        return width;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public final int getHeight()
    {
        return height;
    }

    public boolean isTopRow()
    {
        // A single-row component counts as both top and bottom row; multi-row subclasses override
        // both methods.
        return true;
    }

    public boolean isBottomRow()
    {
        return true;
    }


    protected final void paintBorder(Graphics g)
    {
        drawBorder(g,
                posX,
                posY,
                width,
                height);
    }

    protected final void drawBorder(Graphics g, int x, int y, int w, int h)
    {
        drawBorderColors(g,
                borderColors,
                x,
                y,
                w,
                h); }

    /**
     * Draws one rectangle per colour, each inset one more pixel. For a 25x25 box, the first is
     * drawn at (x, y) with size 24x24 and the second at (x+1, y+1) with 22x22. The border is as
     * many pixels thick as the array is long, and a null array draws nothing.
     */
    public static void drawBorderColors(Graphics g, int[] borderColors, int x, int y, int w, int h)
    {
        if (borderColors == null)
        {
            return;
        }
        for (int i = 0; i < borderColors.length; i++)
        {
            g.setColor(borderColors[i]);
            g.drawRect(
                    x + i,
                    y + i,
                    w - i * 2 - 1,
                    h - (i + 1) * 2 + 1);
        }
    }

    protected void paintBackground(Graphics g)
    {
        // Fills at absolute coordinates, unlike paint, which takes its position from the caller.
        g.setColor(fillColor);
        g.fillRect(getAbsoluteX(),
                getAbsoluteY(),
                width,
                height);
    }

    protected final void paintFill(Graphics g)
    {
        g.setColor(fillColor);
        g.fillRect(getAbsoluteX(),
                getAbsoluteY(),
                width,
                height);
    }

    // Absolutes.
    public final int getAbsoluteX()
    {
        // e.g. posX 5 inside a container at 10 that sits in a root at 3 gives 18.
        int absX = posX;
        Container ancestor = container;
        while (ancestor != null)
        {
            absX += ancestor.posX;
            ancestor = ancestor.container;
        }
        return absX;
    }

    public final int getAbsoluteY()
    {
        int absY = posY;
        Container ancestor = container;
        while (ancestor != null)
        {
            absY += ancestor.posY;
            ancestor = ancestor.container;
        }
        return absY;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public final void setEnabled(boolean b)
    {
        enabled = b;
    }


    public String toString()
    {
        return "component(" + componentType + ")";
    }

    /**
     * Although declared here, this is still set to true before any constructor body runs, so a
     * subclass constructor can turn it off.
     */
    private boolean enabled = true;

    public final void advanceFrame()
    {
        // Wraps 15 back to 0, keeping the counter in 0..15 for the blink test.
        frameCounter = (frameCounter + 1) % 16;
    }

    public boolean captionBlink = false;
    public boolean subCaptionBlink = false;

    //
    // 整个菜单和子菜单是否都已选中状态。
    //
    public boolean isKeyChainEnabled()
    {
        // Walks up one level at a time: each parent must have the child's keyCode selected, and
        // then that parent becomes the child. A component with no container returns true.
        UiComponent child = this;
        Container parent = container;
        while (parent != null)
        {
            if (!parent.isSelected(child.keyCode))
            {
                return false;
            }
            child = parent;
            parent = parent.container;
        }
        return true;
    }

    /**
     * Selects this component in its parent by keyCode, then the parent in the grandparent, and so
     * on to the root. Each ancestor's listener is called after its selection is set, so it sees
     * the new index.
     */
    public final void propagateKey()
    {
        UiComponent child = this;
        Container parent = this.container;
        while (parent != null)
        {
            parent.setSelectedIndex(child.keyCode);
            parent.notifyListener(child.keyCode);
            child = parent;
            parent = parent.container;
        }
    }

    public int keyCode = -1;

    public final void setListener(SelectionListener listener)
    {
        this.listener = listener;
    }

    public final void notifyListener(int key)
    {
        // The key argument is not forwarded; the listener receives only this component and must
        // read the selection itself.
        if (listener != null)
        {
            listener.onSelect(this);
        }
    }


    public String label = null;
    public Image icon = null;
    public Image hoverIcon=null;
    public BitmapText hoverText = null;

    public int textColor = 0x0f3123;
    public int textShadowColor = 0xf4cf33;
    public int focusColor = 0x0f3123;
    public int focusShadowColor = 0xf4cf33;

    public UiComponent getFocusTarget()
    {
        return null;
    }

    public void onShow()
    {
    }

    public void onHide()
    {
    }

    public final boolean containsPoint(int x, int y)
    {
        // Tests only the left half of the box, width / 2 wide, in absolute coordinates;
        // containsRightHalf covers the half that starts at width / 2.
        return DrawUtil.rectContains(
                getAbsoluteX(),
                getAbsoluteY(),
                width / 2,
                height,
                x, y);
    }

    public final boolean containsRightHalf(int x, int y)
    {
        return DrawUtil.rectContains(
                getAbsoluteX() + width / 2,
                getAbsoluteY(),
                width / 2,
                height,
                x, y);
    }

    public final void setVisible(boolean b)
    {
        visible = b;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public void onEnter()
    {
    }

    public void onExit()
    {
    }


}
