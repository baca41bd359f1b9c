package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 行渲染接口，由支持行级绘制的组件实现
 */
public interface RowRenderer {
    /**
     * 绘制指定行
     *
     * @param graphics      画布
     * @param x             绘制起始 x
     * @param y             行起始 y
     * @param rowIndex      行索引
     * @param selected      是否为选中行
     */
    void drawRow(Graphics graphics, int x, int y, int rowIndex, boolean selected);

    /**
     * 获取行高
     */
    int getRowHeight();

    /**
     * 设置选中行索引
     */
    void setSelectedIndex(int index);

    /**
     * 获取行宽
     */
    int getRowWidth();
}
