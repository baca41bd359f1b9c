/*
 * Fills the panel's area with frameColor when isKeyChainEnabled is true, else fillColor, unless
 * drawBackground is off. It then updates and paints the optional Selector at the panel's
 * horizontal midpoint and bottom edge. The constructor resets the selector's item and disables the
 * panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 背景面板组件 - 显示背景填充，可包含子内容
 */
public final class ContentPanel extends UiComponent {
    public Selector content; // 子内容
    public boolean drawBackground; // 是否绘制背景

    public ContentPanel(Selector content) {
        super(35);
        drawBackground = true; // 默认绘制
        this.content = content; // 内容
        update();
        setEnabled(false); // 不可交互
    }

    public final void update() {
        if (content != null && content.getItem() != null) {
            content.getItem().reset();
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        if (drawBackground) {
            graphics.setColor(super.isKeyChainEnabled() ? frameColor : fillColor);
            graphics.fillRect(x, y, getWidth(), getHeight());
        }
        if (content != null) {
            content.update(); // 更新内容
            content.paint(graphics, x + getWidth() / 2, y + getHeight());
        }
    }
}
