package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 帧图片精灵：按当前帧下标绘制一组图片中的一张，选中时额外绘制红色描边。
 * <p>
 * 本类不推进帧下标，由调用方通过 {@link #setFrame(int)} 切换。
 */
public final class FrameSprite {

    /** 是否可见：决定 {@link #draw(Graphics)} 是否真正执行绘制。 */
    private boolean visible = false;

    /** 绘制 X 坐标。 */
    private int x;

    /** 绘制 Y 坐标；只能通过 {@link #resetY(int)} 归零。 */
    private int y;

    /**
     * 帧图片数组，{@link #draw(Graphics)} 根据 {@link #frameIndex} 从中挑选显示。
     */
    public Image[] frames;

    /**
     * 选中状态：为 true 时在 {@link #draw(Graphics)} 中额外绘制红色高亮描边。
     */
    private boolean selected = false;

    /** 当前显示的帧下标；默认 0。 */
    private byte frameIndex = 0;

    /**
     * 设置可见性。
     *
     * @param v true 可见、false 隐藏
     */
    public final void setVisible(boolean v) {
        this.visible = v;
    }

    /**
     * 设置绘制 X 坐标。
     *
     * @param x X 坐标
     */
    public final void setX(int x) {
        this.x = x;
    }

    /**
     * 把 Y 坐标置 0。
     * <p>
     * 参数 {@code v} 不参与赋值。
     *
     * @param v 未使用的参数
     */
    public final void resetY(int v) {
        // The argument is ignored; y can only ever be 0.
        this.y = 0;
    }

    /**
     * 绘制当前帧到 {@code graphics} 上。
     *
     * <p>不可见或帧数组为 null 时不绘制。
     * 否则以 ({@link #x}, {@link #y}) 为锚点绘制当前帧（锚点 20，即 Graphics.TOP | Graphics.LEFT）。
     * 若 {@link #selected} 为 true，再绘制红色矩形描边（宽高各减 2）。
     */
    public final void draw(Graphics graphics) {
        if (this.frames != null && this.visible) {
            // A frameIndex outside frames throws here. The byte cast in setFrame wraps values
            // above 127 to negatives.
            graphics.drawImage(this.frames[this.frameIndex], this.x, this.y, 20);
            if (this.selected) {
                DrawUtil.drawRectBorder(graphics, 0xFF0000, this.x, this.y,
                        this.frames[this.frameIndex].getWidth() - 2,
                        this.frames[this.frameIndex].getHeight() - 2, 3);
            }
        }
    }

    /**
     * 设置选中状态。
     * <p>
     * 参数 {@code v} 被忽略，{@link #selected} 总是被置为 true。
     *
     * @param v 未使用的参数
     */
    public final void select(boolean v) {
        // The flag can never be cleared, because the argument is ignored.
        this.selected = true;
    }

    /**
     * 切换到第 {@code f} 帧。
     * <p>
     * 下标按 byte 保存；超出 {@link #frames} 范围时绘制会抛出数组越界异常。
     *
     * @param f 帧下标
     */
    public final void setFrame(int f) {
        // The int is narrowed to byte with no range check.
        this.frameIndex = (byte) f;
    }
}
