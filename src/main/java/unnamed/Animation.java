/*
 * Plays a frame sequence loaded by read and draws each frame through a PartLayout taken from
 * sprite.effects. Each advance call moves the tick counter, the current frame and the accumulated
 * offset. drawFrame then places the chosen layout using that offset, the anchor and the alignment
 * bits, and the flip flag mirrors both the layout and the horizontal offset. Drawing and measuring
 * return early until read has run and sprite is set. copy shares the frame arrays but not the
 * playback position.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 动画效果对象
 */
public final class Animation {
	/** 动画对应的索引值 */
	private int index = -1;
	/** 帧循环的总数，-1 表示无限循环 */
	private int loopCount = 0;
	/** 每帧停留的时间，单位为帧 */
	private byte[] frameDuration = null;
	/** 当前显示帧在 x 坐标上偏移值 */
	private int offsetX = 0;
	/** 当前显示帧在 y 坐标上偏移值 */
	private int offsetY = 0;
	/** 当前帧之间 x坐标的偏移量 */
	private byte[] deltaX = null;
	/** 当前帧之间 y坐标的偏移量 */
	private byte[] deltaY = null;
	/** 当前已经循环的次数 */
	private int loopIndex = 0;
	/** 当前帧的帧计数 */
	private int frameTick = 0;
	/** 当前需要触发的帧 */
	private short[] loopFrames = null;
	/** 绘制时是否水平翻转 */
	private boolean paused = false;
	public int anchorX = 0;
	public int anchorY = 0;
	public SpriteSet sprite = null;
	private byte[] frameIndices = null;
	/**
	 * Index into frameIndices; it becomes -1 once the last loop ends, which stops advance from
	 * doing anything.
	 */
	private int frame = 0;

	/**
	 * 推进一帧：累加当前帧的偏移，帧计数达到停留时间后进入下一帧；
	 * 播完一轮后，若 loopCount 为 -1 或 loopIndex 小于 loopCount 则重新循环，
	 * 否则将 frame 设置为 -1。
	 */
	public void advance() {
		if ((this.frameIndices == null)
				|| (this.frame < 0)
				|| (this.frame >= this.frameIndices.length)) {
			return;
		}

		// Offsets grow on every tick, not once per frame, and keep growing across loops until
		// reset: a delta of 2 over a 3-tick frame moves the drawing 6 units.
		this.offsetX += this.deltaX[this.frame];
		this.offsetY += this.deltaY[this.frame];
		this.frameTick += 1;
		// With a duration of 3 the frame changes on the third call; a duration of 0 still lasts
		// one call, since the tick is already 1 when compared.
		if (this.frameTick >= DrawUtil
				.toUnsigned(this.frameDuration[this.frame])) {
			this.frameTick = 0;
			this.frame += 1;
		}
		if (this.frame >= this.frameIndices.length) {
			// loopIndex counts restarts, so loopCount 2 plays three passes: the first two restart
			// with loopIndex 1 then 2, and the third ends with frame -1.
			if ((this.loopCount == -1) || (this.loopIndex < this.loopCount)) {
				this.frame = 0;
				this.loopIndex += 1;
			} else {
				this.frame = -1;
			}
		}
	}

	/**
	 * 在 (x, y) 的位置，以 align 方式对齐画出动画效果，
	 * 翻转标志取自 paused。
	 */
	public void draw(Graphics g, int x, int y, int align) {
		drawFrame(g, x, y, this.paused, align);
	}

	/**
	 * 在 (x, y) 的位置，以底部居中方式画出动画效果。
	 */
	public void draw(Graphics g, int x, int y) {
		drawFrame(g, x, y, this.paused, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * 根据动画的帧序列索引值取出 sprite 中对应的布局并绘制。
	 */
	private void drawFrame(Graphics g, int x, int y, boolean flip, int align) {
		if ((this.sprite == null) || (this.sprite.effects == null)
				|| (this.frameIndices == null)) {
			return;
		}

		int dx = flip ? -this.offsetX : this.offsetX;
		int dy = this.offsetY;
		PartLayout layout = null;
		// Any out-of-range frame, such as -1 after playback ends, falls back to the last frame, so
		// a finished animation holds its final image.
		if ((this.frame >= 0) && (this.frame < this.frameIndices.length)) {
			layout = this.sprite.effects[this.frameIndices[this.frame]];
		} else {
			layout = this.sprite.effects[this.frameIndices[(this.frameIndices.length - 1)]];
		}

		x += dx;
		y += dy;
		// The bits are MIDP Graphics anchors: LEFT (0x4) and RIGHT (0x8) move x by half of
		// anchorX, TOP (0x10) moves y by all of anchorY, and VCENTER (0x2) moves it by half.
		// BOTTOM | HCENTER sets none of these, so no shift is applied; anchorX 40 with LEFT adds
		// 20 to x.
		if ((align & 0x4) != 0) {
			x += this.anchorX / 2;
		} else if ((align & 0x8) != 0) {
			x -= this.anchorX / 2;
		}

		if ((align & 0x10) != 0) {
			y += this.anchorY;
		} else if ((align & 0x2) != 0) {
			y += this.anchorY / 2;
		}

		layout.draw(g, x, y, flip, this.sprite);
	}

	/**
	 * 读取 Animation 对象
	 */
	public void read(DataInputStream in) {
		try {
			// Stream layout: an index byte, a short frame count, a trigger count byte followed by
			// that many frame bytes, then four bytes per frame in the order layout index,
			// duration, dx, dy.
			this.index = DrawUtil.toUnsigned((int) in.readByte());
			short count = in.readShort();
			// Every animation that is read starts as infinitely looping until setLoopCount limits
			// it.
			this.loopCount = -1;
			this.frameDuration = new byte[count];
			
			this.deltaX = new byte[count];
			this.deltaY = new byte[count];
			this.frameIndices = new byte[count];
			int triggerCount;
			if ((triggerCount = in.readByte()) > 0) {
				this.loopFrames = new short[triggerCount];
				for (int i = 0; i < triggerCount; i++) {
					short tmp = DrawUtil.toUnsigned(in.readByte());
					this.loopFrames[i] = tmp;
				}

			}

			for (int i = 0; i < count; i++) {
				this.frameIndices[i] = in.readByte();
				this.frameDuration[i] = in.readByte();
				this.deltaX[i] = in.readByte();
				this.deltaY[i] = in.readByte();
			}
        } catch (IOException e) {
			// On a read error the exception is only printed, leaving the object partly filled.
			e.printStackTrace();
		}
	}

	/**
	 * 从第一帧重新播放：帧、帧计数、循环次数与累计偏移归零
	 */
	public void reset() {
		this.frame = 0;
		this.frameTick = 0;
		this.loopIndex = 0;
		this.offsetX = 0;
		this.offsetY = 0;
	}

	/**
	 * 设置动画的当前帧序号
	 */
	public void setFrame(int frame) {
		this.frame = frame;
	}

	/**
	 * 设置该效果将有多少个循环
	 */
	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	/**
	 * 返回 loopCount
	 */
	public int getLoopCount() {
		return this.loopCount;
	}

	/**
	 * 返回 index
	 */
	public int getIndex() {
		return this.index;
	}

	/**
	 * 复制当前动画对象，数组与 sprite 为共享引用。
	 */
	public Animation copy() {
		// Scalar playback fields are copied by value, so the copy can advance and reset without
		// moving the original.
		Animation copy = new Animation();
		copy.index = this.index;
		copy.loopCount = this.loopCount;
		copy.frameDuration = this.frameDuration;
		copy.offsetX = this.offsetX;
		copy.offsetY = this.offsetY;
		copy.anchorX = this.anchorX;
		copy.anchorY = this.anchorY;
		copy.frame = this.frame;
		copy.deltaX = this.deltaX;
		copy.deltaY = this.deltaY;
		copy.loopIndex = this.loopIndex;
		copy.frameTick = this.frameTick;
		copy.paused = this.paused;
		copy.frameIndices = this.frameIndices;
		copy.loopFrames = this.loopFrames;
		copy.sprite = this.sprite;
		return copy;
	}

	/**
	 * 设置绘制时是否水平翻转
	 */
	public void setPaused(boolean flip) {
		this.paused = flip;
	}

	/**
	 * loopCount 为负或 frame 为 -1 时返回 true
	 */
	public boolean isFinished() {
		return (this.loopCount < 0) || (this.frame == -1);
	}

	/**
	 * 返回绘制时是否水平翻转
	 */
	public boolean isPaused() {
		return this.paused;
	}

	/**
	 * @return 当前帧属于需要触发的帧且帧计数为 0 时返回 true
	 */
	public boolean isTriggerFrame() {
		if ((this.loopFrames == null) || (this.loopFrames.length == 0)) {
			return false;
		}

		for (int i = 0; i < this.loopFrames.length; i++) {
			// Only the first tick of a listed frame matches: with loopFrames {2} this is true once
			// as frame 2 begins and false on its later ticks.
			if ((this.loopFrames[i] == this.frame) && (this.frameTick == 0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取该动画各帧中的最大宽度
	 */
	public int getMaxWidth() {
		if ((this.sprite == null) || (this.frameIndices == null)
				|| (this.sprite.effects == null)) {
			return 0;
		}

		int max = 0;
		for (int i = 0; i < this.frameIndices.length; i++) {
			PartLayout layout = this.sprite.effects[this.frameIndices[i]];
			int w;
			if ((w = layout.getWidth(this.sprite)) > max) {
				max = w;
			}
		}

		return max;
	}

	/**
	 * 获取该动画各帧中的最大高度
	 */
	public int getMaxHeight() {
		if ((this.sprite == null) || (this.sprite.effects == null)
				|| (this.frameIndices == null)) {
			return 0;
		}

		int max = 0;
		for (int i = 0; i < this.frameIndices.length; i++) {
			int h;
			if ((h = this.sprite.effects[this.frameIndices[i]]
					.getHeight(this.sprite)) > max) {
				max = h;
			}
		}
		return max;
	}

	/**
	 * 返回循环帧
	 */
	public short[] getLoopFrames() {
		return this.loopFrames;
	}
}
