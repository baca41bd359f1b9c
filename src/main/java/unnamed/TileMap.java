/*
 * Holds one loaded tile map and draws it: read() parses a .map stream into tile page records, a
 * bit-packed collision grid (one bit per tile, set means blocked) and a list of layers, and
 * loadPacks fetches the tile image data those pages need. Each frame updateCamera sets
 * viewX/viewY, then paint keeps the layers before the first index-4 layer cached in a static
 * screen-sized ring buffer, redrawing only the strips that scroll into view, and draws the
 * remaining layers on top. The collision grid backs isPassable, the minimap picture and the
 * movement distance scans, while findPath runs an A* search over GameState.isTileFree. The static
 * HUD methods draw the slot bar, status panels, team bars and floating buttons from GameState
 * images, so initSlots and initButtons must run before their paint and update methods. tileW,
 * tileH, the texture and the slot and button arrays are static and shared by every instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import game.main.MainCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 瓦片地图渲染与碰撞管理类。
 * <p>管理地图数据的解析（Emotion列表、瓦片引用表、碰撞数组）、层级绘制（含环绕滚动）、
 * 小地图渲染、底部快捷栏和状态HUD绘制、A*寻路等功能。</p>
 * <p><b>层级类型：</b></p>
 * <ul>
 *   <li>0x02 - TileMapLayer</li>
 *   <li>0x03 - ImageLayer</li>
 *   <li>0x04 - TileLayer</li>
 * </ul>
 * <p><b>关键字段：</b></p>
 * <ul>
 *   <li>{@code cols}/{@code rows} - 地图列数/行数</li>
 *   <li>{@code viewX}/{@code viewY} - 摄像机视角坐标（像素）</li>
 *   <li>{@code collision} - 位掩码碰撞数组（1=障碍物，0=可通行）</li>
 *   <li>{@code tileRefs} - 瓦片引用表（每条4字节，第2、3字节为该页的列数与行数）</li>
 *   <li>{@code entries} - Emotion列表</li>
 * </ul>
 */
public final class TileMap {

	public boolean locked = false;

	/** applyFog 渲染各层期间为 false */
	public boolean drawingFog = true;

	/** 地图渲染是否启用 */
	public boolean enabled = true;

	/** 瓦片宽度（像素） */
	public static int tileW = 24;

	/** 瓦片高度（像素） */
	public static int tileH = 24;

	// ===== 底部快捷栏系统 =====
	/** 快捷栏按钮数组 */
	private static Button[] slots = new Button[7];
	/** 浮动按钮数量 */
	private static byte slotCount = 7;
	/** 浮动按钮精灵数组 */
	public static FrameSprite[] buttons = new FrameSprite[7];

	/** 地图小于屏幕时的居中偏移X */
	public int offsetX = 0;

	/** 地图小于屏幕时的居中偏移Y */
	public int offsetY = 0;

	/** 地图类型ID */
	public int mapType = -1;

	/** 地图名称 */
	public String name = "";

	/** 地图标志位 */
	private short flags = 0;

	/** 视角X坐标（像素） */
	public int viewX = 0;

	/** 视角Y坐标（像素） */
	public int viewY = 0;

	/** 水平瓦片数/列数 */
	public int cols = 0;

	/** 垂直瓦片数/行数 */
	public int rows = 0;

	/** 当前使用的地图图集 */
	public Image image = null;

	/** 备用地图图集 */
	public Image altImage = null;

	/** 地图背景色 */
	private int bgColor = 0;

	/** Emotion列表（瓦片图集定义） */
	public Emotion[] entries = null;
	/** 瓦片引用表（原始数据，每条4字节） */
	protected byte[] tileRefs = null;
	/** 碰撞数组（位掩码，1=障碍物） */
	private byte[] collision = null;

	/** 地图渲染层级数组 */
	private CanvasItem[] layers = null;

	/** 小地图显示行数 */
	private int viewRows = 22;
	/** 小地图显示列数 */
	private int viewCols = 22;
	/** 小地图起始瓦片X */
	private int viewTileX = 0;
	/** 小地图起始瓦片Y */
	private int viewTileY = 0;

	/** 小地图渲染位置X */
	private int screenX = 0;
	/** 小地图渲染位置Y */
	public int screenY = 0;

	/** 小地图动画帧计数器 */
	private int animTick = 0;

	/** 小地图坐标文字Y坐标 */
	private int hudY = 0;

	/** 地图名滚动偏移 */
	private int scrollX = 0;

	/** 小地图缓存图片 */
	public Image miniMap = null;

	/** 小地图Graphics上下文 */
	private Graphics miniGraphics = null;

	/** 屏幕区域高度 */
	private static int screenH = MainCanvas.screenHeight;

	/** 环绕滚动纹理缓冲区 */
	public static Image texture;
	/**
	 * Screen-sized off-screen image shared by every TileMap instance; paint treats it as a ring
	 * buffer whose origin is texOffX/texOffY, so only strips newly scrolled into view are redrawn.
	 * Because it is static, a newly loaded map relies on firstFrame being true (its default) so
	 * that the first paint clears and refills it.
	 */
	private static Graphics textureGraphics = (texture =
			Image.createImage(MainCanvas.screenWidth, screenH)).getGraphics();

	/** 当前纹理X偏移 */
	private int texOffX = 0;

	/** 当前纹理Y偏移 */
	private int texOffY = 0;

	/** 上次绘制时的视角X */
	private int lastX = 0;

	/** 上次绘制时的视角Y */
	private int lastY = 0;

	/** 为true时下一帧全量重绘 */
	public boolean firstFrame = true;

	/** 地图资源加载完毕（加载流程最后一步置为true） */
	public boolean finished = false;

	/** 全局帧计数器（0-15循环） */
	public int frame = 0;

	public static boolean skipFrame = false;

	public static boolean drawGrid = false;

	/** 新手引导进行中（引导提示框按8键关闭时清除） */
	public static boolean guiding = false;

	/** 升级特效（a_lvup），在玩家位置播放一次，由 paintEffects 绘制 */
	public static Selector levelUpEffect = null;

	/** 浮动按钮间距 */
	private static int tileGap = 4;

	/** 快捷栏各按钮编号 */
	private byte[] slotIndex = {0, 1, 2, 3, 4, 5, 6};

	/** 坐标数字宽度 */
	private int digitWidth = GameState.digitImage.getWidth() / 15;

	/**
	 * 初始化底部快捷栏按钮。
	 * 按钮水平居中排列于屏幕底部。
	 */
	public static void initSlots() {
		// Each slot is one frame wide plus a 1 px gap and the row of 7 is centred; e.g. a 30 px
		// frame gives stepW 31 and a total of 217, so on a 240 px screen baseX is (240-217)/2 = 11
		// and slot i starts at 11 + 31*i.
		int stepW = GameState.slotFrame.getWidth() + 1;
		int baseX = (MainCanvas.screenWidth - stepW * 7) / 2;
		for (int i = 0; i < 7; i++) {
			slots[i] = new Button();
			slots[i].selected = false;
			slots[i].posX = baseX + i * stepW;
			// All slots sit flush with the screen bottom; paintSlots recomputes the same baseX and
			// stepW to place the number badges, so the two formulas must change together.
			slots[i].posY = MainCanvas.screenHeight - GameState.slotFrame.getHeight();
			slots[i].setWidth(GameState.slotFrame.getWidth());
			slots[i].setHeight(GameState.slotFrame.getHeight());
			// icons[0] is the shared frame and icons[1] the per-slot icon; GameState.slotFrame and
			// talkIcons must already be loaded when this runs.
			slots[i].icons = new Image[]{GameState.slotFrame, GameState.talkIcons[i]};
		}
	}

	/**
	 * 构造TileMap实例。
	 * <p>玩家处于摆摊状态时使用/booth.png作为图集</p>
	 */
	public TileMap() {
		// The atlas is chosen once, at construction, so read() and loadWorldMap() pick it from the
		// player's state at load time; in the shop-slot case both image fields refer to the same
		// loaded image.
		if (GameState.session.player.isShopSlot()) {
			altImage = image = DrawUtil.loadImage("/booth.png");
			return;
		}
		image = GameState.menuImage;
		altImage = GameState.drugImage;
	}

	/**
	 * 水平方向环绕清除纹理缓冲区。
	 *
	 * @param texX   纹理水平偏移
	 * @param texY   纹理垂直偏移
	 * @param viewX  视角屏幕X
	 * @param viewY  视角屏幕Y
	 * @param dx     水平位移量
	 */
	private void clearWrapX(int texX, int texY, int viewX, int viewY, int dx) {
		// Clears the band of texture columns that a horizontal scroll of dx exposes, ending at
		// texX (the new ring origin) for dx > 0 and starting there for dx < 0. Example with a 240
		// px texture: old origin 0 and dx 10 give texX 10, and columns 0..9 are filled with
		// bgColor, which are exactly the columns that now map to the right-most 10 screen pixels.
		if (dx == 0) {
			return;
		}
		if (dx > 0) {
			// A strip that would start left of column 0 is split: the recursive call clears the
			// part wrapping to the right end (texX = width, dx - texX columns) and the rest is the
			// texX columns from 0. E.g. texX 4 and dx 10 clear columns 234..239 and then 0..3.
			if (texX - dx < 0) {
				clearWrapX(texture.getWidth(), texY, viewX - texX, viewY,
						dx - texX);
				dx = texX;
			}
			textureGraphics.setColor(bgColor);
			textureGraphics.fillRect(texX - dx, texY, dx,
					texture.getHeight() - texY);
			// Two fills are needed because the ring is also offset vertically: rows texY..height
			// and rows 0..texY together cover the whole column height.
			textureGraphics.fillRect(texX - dx, 0, dx, texY);
			return;
		}
		// Leftward scroll: the strip starts at texX and runs right; if it passes the right edge,
		// the overflow (still negative) is cleared from column 0 by recursion and the local part
		// is cut to width - texX columns.
		if (texX - dx > texture.getWidth()) {
			clearWrapX(0, texY, viewX + texture.getWidth() - texX, viewY,
					dx + (texture.getWidth() - texX));
			dx = -(texture.getWidth() - texX);
		}
		textureGraphics.setColor(bgColor);
		textureGraphics.fillRect(texX, texY, Math.abs(dx),
				texture.getHeight() - texY);
		textureGraphics.fillRect(texX, 0, Math.abs(dx), texY);
	}

	/**
	 * 水平方向环绕渲染单层内容到纹理。
	 * 当位移量超过纹理边界时分两段渲染。
	 *
	 * @param layer 渲染层
	 * @param texX  纹理水平偏移
	 * @param texY  纹理垂直偏移
	 * @param viewX 视角屏幕X
	 * @param viewY 视角屏幕Y
	 * @param dx    水平位移量
	 */
	private void drawLayerWrapX(CanvasItem layer, int texX, int texY,
			int viewX, int viewY, int dx) {
		// Mirrors clearWrapX but asks the layer to paint the world region that belongs in the
		// cleared strip, with the same split rules so the painted area and the cleared area stay
		// aligned.
		if (dx == 0) {
			return;
		}
		if (dx > 0) {
			if (texX - dx < 0) {
				drawLayerWrapX(layer, texture.getWidth(), texY, viewX - texX,
						viewY, dx - texX);
				dx = texX;
			}
			// For a rightward scroll the new columns are the last dx screen columns, so their
			// world X is viewX + width - dx. paint passes the previous viewY (viewY - dy) and the
			// previous row origin texOffY here, since the vertical pass that follows handles the
			// new rows.
			int x_off = viewX + texture.getWidth() - dx;
			// The lower part of the ring (rows texY..height) holds world rows starting at viewY;
			// the upper part (rows 0..texY) holds the rows that follow, starting at viewY + height
			// - texY.
			layer.drawContent(textureGraphics, x_off, viewY, dx,
					texture.getHeight() - texY, texX - dx, texY);
			layer.drawContent(textureGraphics, x_off,
					viewY + texture.getHeight() - texY, dx, texY, texX - dx, 0);
			return;
		}
		if (texX - dx > texture.getWidth()) {
			drawLayerWrapX(layer, 0, texY, viewX + texture.getWidth() - texX,
					viewY, dx + (texture.getWidth() - texX));
			dx = -(texture.getWidth() - texX);
		}
		// For a leftward scroll the new columns are the first |dx| screen columns, so they start
		// at world viewX and texture column texX.
		layer.drawContent(textureGraphics, viewX, viewY, Math.abs(dx),
				texture.getHeight() - texY, texX, texY);
		layer.drawContent(textureGraphics, viewX,
				viewY + texture.getHeight() - texY, Math.abs(dx), texY, texX, 0);
	}

	/**
	 * 垂直方向环绕清除纹理缓冲区。
	 *
	 * @param texX   纹理水平偏移
	 * @param texY   纹理垂直偏移
	 * @param viewX  视角屏幕X
	 * @param viewY  视角屏幕Y
	 * @param dy     垂直位移量
	 */
	private void clearWrapY(int texX, int texY, int viewX, int viewY, int dy) {
		// Same scheme as clearWrapX on the other axis: clears the band of texture rows a vertical
		// scroll of dy exposes, across the full width in two parts (columns texX..width and
		// 0..texX).
		if (dy == 0) {
			return;
		}
		if (dy > 0) {
			// A band wrapping past row 0 is split; e.g. height 320, texY 5 and dy 12 clear rows
			// 313..319 through recursion and then rows 0..4.
			if (texY - dy < 0) {
				clearWrapY(texX, texture.getHeight(), viewX, viewY - texY,
						dy - texY);
				dy = texY;
			}
			textureGraphics.setColor(bgColor);
			textureGraphics.fillRect(texX, texY - dy,
					texture.getWidth() - texX, dy);
			textureGraphics.fillRect(0, texY - dy, texX, dy);
			return;
		}
		if (texY - dy > texture.getHeight()) {
			clearWrapY(texX, 0, viewX, viewY + texture.getHeight() - texY, dy
					+ (texture.getHeight() - texY));
			dy = -(texture.getHeight() - texY);
		}
		textureGraphics.setColor(bgColor);
		textureGraphics.fillRect(texX, texY, texture.getWidth() - texX,
				Math.abs(dy));
		textureGraphics.fillRect(0, texY, texX, Math.abs(dy));
	}

	/**
	 * 垂直方向环绕渲染单层内容到纹理。
	 *
	 * @param layer 渲染层
	 * @param texX  纹理水平偏移
	 * @param texY  纹理垂直偏移
	 * @param viewX 视角屏幕X
	 * @param viewY 视角屏幕Y
	 * @param dy    垂直位移量
	 */
	private void drawLayerWrapY(CanvasItem layer, int texX, int texY,
			int viewX, int viewY, int dy) {
		// Paints the newly exposed horizontal band for a vertical scroll; paint calls it after the
		// horizontal pass with the new texX and new viewY, so the band spans the full width
		// including the corner.
		if (dy == 0) {
			return;
		}
		if (dy > 0) {
			if (texY - dy < 0) {
				drawLayerWrapY(layer, texX, texture.getHeight(), viewX, viewY
						- texY, dy - texY);
				dy = texY;
			}
			// For a downward scroll the band's world Y is viewY + height - dy; it is split across
			// texture columns texX..width (world from viewX) and 0..texX (world from viewX + width
			// - texX).
			int y_off = viewY + texture.getHeight() - dy;
			layer.drawContent(textureGraphics, viewX, y_off, texture.getWidth()
					- texX, dy, texX, texY - dy);
			layer.drawContent(textureGraphics, viewX + texture.getWidth()
					- texX, y_off, texX, dy, 0, texY - dy);
			return;
		}
		if (texY - dy > texture.getHeight()) {
			drawLayerWrapY(layer, texX, 0, viewX, viewY + texture.getHeight()
					- texY, dy + (texture.getHeight() - texY));
			dy = -(texture.getHeight() - texY);
		}
		layer.drawContent(textureGraphics, viewX, viewY, texture.getWidth()
				- texX, Math.abs(dy), texX, texY);
		layer.drawContent(textureGraphics, viewX + texture.getWidth() - texX,
				viewY, texX, Math.abs(dy), 0, texY);
	}

	/**
	 * 渲染地图（含环绕滚动优化）。
	 * <p>首帧或超大位移时全量渲染，否则使用环绕滚动优化</p>
	 */
	public final void paint(Graphics g) {
		// A disabled map draws nothing and leaves lastX/lastY untouched, so the next enabled frame
		// sees the whole movement since the last paint.
		if (!enabled) {
			return;
		}
		int i;
		// frame cycles 0..15 and advances once per painted frame.
		frame = (frame + 1) % 16;
		// dx/dy are the camera movement since the previous paint; they decide between no texture
		// work, an incremental strip update and a full redraw.
		int dx = viewX - lastX;
		int dy = viewY - lastY;
		int start;
		if (layers == null) {
			start = 0;
		} else if (firstFrame || dx != 0 || dy != 0) {
			// A full redraw happens on the first frame or when the move is at least a full texture
			// width or height, since then none of the cached pixels line up with the new view.
			if (firstFrame || Math.abs(dx) >= texture.getWidth()
					|| Math.abs(dy) >= texture.getHeight()) {
				MainCanvas.fillBackground(textureGraphics, bgColor);
				// Layers are cached in the texture in order up to, but not including, the first
				// one whose index is 4; that layer and all after it are drawn straight onto g
				// every frame by the final loop.
				for (i = 0; i < layers.length; i++) {
					if (layers[i].index == 4) {
						break;
					}
					layers[i].drawContent(textureGraphics, viewX, viewY,
							texture.getWidth(), texture.getHeight(), offsetX,
							offsetY);
				}
				start = i;
			} else {
				// The translate applies the centring offset for maps smaller than the screen while
				// the strip helpers draw, and is undone afterwards so later users of
				// textureGraphics start from the plain origin.
				textureGraphics.translate(offsetX, offsetY);
				// texX/texY are the new ring origin; adding the width before % keeps the result
				// non-negative for leftward or upward moves, e.g. texOffX 5, dx -20 and width 240
				// give 225.
				int texX = (texOffX + dx + texture.getWidth())
						% texture.getWidth();
				int texY = (texOffY + dy + texture.getHeight())
						% texture.getHeight();
				// Horizontal strips are done first against the old row origin texOffY and the old
				// viewY, then vertical bands against the new origin and new viewY, matching the
				// arguments each helper receives.
				clearWrapX(texX, texOffY, viewX, viewY - dy, dx);
				for (i = 0; i < layers.length; i++) {
					if (layers[i].index == 4) {
						break;
					}
					drawLayerWrapX(layers[i], texX, texOffY, viewX, viewY - dy,
							dx);
				}
				clearWrapY(texX, texY, viewX, viewY, dy);
				for (int j = 0; j < layers.length; j++) {
					if (layers[j].index == 4) {
						break;
					}
					drawLayerWrapY(layers[j], texX, texY, viewX, viewY, dy);
				}
				textureGraphics.translate(-offsetX, -offsetY);
				// Both loops stop at the same layer, so i from the horizontal loop already marks
				// the first directly drawn layer.
				start = i;
			}
		} else {
			// 未移动时只需找到第一个类型4的层；没有时所有层都已缓存在纹理中
			start = layers.length;
			for (i = 0; i < layers.length; i++) {
				if (layers[i].index == 4) {
					start = i;
					break;
				}
			}
		}
		// The ring origin is reset to 0 after a full redraw, which draws the texture unshifted,
		// and otherwise advanced by the move with the same wrap rule as texX/texY.
		if (firstFrame || Math.abs(dx) >= texture.getWidth()
				|| Math.abs(dy) >= texture.getHeight()) {
			texOffX = 0;
			texOffY = 0;
		} else {
			texOffX = (texOffX + texture.getWidth() + dx) % texture.getWidth();
			texOffY = (texOffY + texture.getHeight() + dy)
					% texture.getHeight();
		}
		lastX = viewX;
		lastY = viewY;
		firstFrame = false;
		// The four drawRegion calls stitch the ring back into screen order: the texture block from
		// the origin to the bottom-right goes to the screen's top-left, the top-right block to the
		// bottom-left, the bottom-left block to the top-right and the top-left block to the
		// bottom-right. With origin (0,0) only the first block has a non-zero size.
		DrawUtil.drawRegion(g, texture, texOffX, texOffY,
				texture.getWidth() - texOffX, texture.getHeight() - texOffY, 0,
				0, 0, Graphics.LEFT | Graphics.TOP);
		DrawUtil.drawRegion(g, texture, texOffX, 0, texture.getWidth()
				- texOffX, texOffY, 0, 0, texture.getHeight(), Graphics.LEFT
				| Graphics.BOTTOM);
		DrawUtil.drawRegion(g, texture, 0, texOffY, texOffX, texture.getHeight()
				- texOffY, 0, MainCanvas.screenWidth, 0, Graphics.RIGHT
				| Graphics.TOP);
		DrawUtil.drawRegion(g, texture, 0, 0, texOffX, texOffY, 0,
				MainCanvas.screenWidth, texture.getHeight(), Graphics.RIGHT
				| Graphics.BOTTOM);
		// Layers from start onward are drawn directly every frame, on top of the stitched texture.
		for (i = start; i < layers.length; i++) {
			layers[i].draw(g);
		}
	}

	/**
	 * 渲染队伍成员状态条列表（屏幕左上方）。
	 * <p>显示背景框+头像+名字+血条</p>
	 */
	public static void paintBars(Graphics g) {
		// Without companions nothing is drawn; otherwise there is one row per non-null team member
		// that has an animation, starting at y 30 and stepping by the row image's height plus 4,
		// so skipped members leave no gap.
		Player player = GameState.session.player;
		if (player.getCompanionCount() == 0) {
			return;
		}
		int bar_y = 30;
		for (int i = 0; i < player.teamMembers.size(); i++) {
			PlayerUnit unit = (PlayerUnit) player.teamMembers.elementAt(i);
			if (unit != null && unit.animation != null) {
				g.drawImage(GameState.member2Image, 0, bar_y, 20);
				unit.animation.draw(g, 18, bar_y + 16, Graphics.HCENTER | Graphics.VCENTER);
				// Integer percentage of health, e.g. 37 of 50 gives 74; a maxHealth of 0 throws
				// ArithmeticException.
				int hp_pct = unit.health * 100 / unit.maxHealth;
				// Names are left out when teamAvatar is 2; anchor 20 is Graphics.TOP |
				// Graphics.LEFT.
				if (GameState.teamAvatar != 2) {
					DrawUtil.drawText(g, 0, 14740634, unit.label, 32, bar_y,
							20);// draw text
				}
				//Red HP bar
				DrawUtil.drawBar(g, 32, bar_y + DrawUtil.lineHeight, 25, 4,
						16711680, 1517600, 0, hp_pct);
				bar_y += GameState.member2Image.getHeight() + 4;
			}
		}
	}

	/**
	 * 渲染底部快捷栏按钮及其编号。
	 */
	public final void paintSlots(Graphics g) {
		// Uses the same stepW/baseX formula as initSlots so each number badge lands on its slot;
		// the badge is a 7x7 cell taken from quickNumImage at column slotIndex[i], anchored
		// bottom-right 1 px inside the slot's right edge and 2 px above the screen bottom.
		int stepW = GameState.slotFrame.getWidth() + 1;
		int baseX = (MainCanvas.screenWidth - stepW * 7) / 2;
		int baseY = MainCanvas.screenHeight;
		for (int i = 0; i < GameState.talkIcons.length; i++) {
			slots[i].render(g);
			DrawUtil.drawRegion(g, GameState.quickNumImage, slotIndex[i] * 7, 0, 7, 7, 0,
					baseX + stepW - 2 + i * stepW, baseY - 2,
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * 渲染玩家状态HUD（头像、血条、经验、精力、等级）。
	 */
	public static void paintStatus(Graphics g) {
		// The panel sits directly above the slot bar at the bottom-left; the three small images
		// are placed 21, 13 and 5 px above the slot bar's top edge, next to the bars drawn below.
		int hudH = GameState.slotFrame.getHeight();
		int baseY = MainCanvas.screenHeight - hudH;
		g.drawImage(GameState.statusImage, 1, baseY - GameState.statusImage.getHeight(),
				Graphics.LEFT | Graphics.TOP);
		g.drawImage(GameState.statusHpImage, 29, baseY - 21 - GameState.statusHpImage.getHeight(),
				Graphics.LEFT | Graphics.TOP);
		g.drawImage(GameState.statusMpImage, 29, baseY - 13 - GameState.statusMpImage.getHeight(),
				Graphics.LEFT | Graphics.TOP);
		g.drawImage(GameState.statusExpImage, 29, baseY - 5 - GameState.statusExpImage.getHeight(),
				Graphics.LEFT | Graphics.TOP);
		// barY starts 3 px above the slot bar and moves up for each 34x3 bar: experience at -6,
		// energy at -14 and health at -22.
		int barY = MainCanvas.screenHeight - GameState.slotFrame.getHeight() - 3;
		GameState.session.player.animation.draw(g, 13, barY, Graphics.HCENTER
				| Graphics.BOTTOM);
		barY -= 6;
		// Bar values are integer percentages, e.g. exp 450 of expLimit 1000 gives 45; a zero limit
		// throws ArithmeticException.
		DrawUtil.drawBar(g, 43, barY, 34, 3, 16777215, 1517600, 0,
				100 * GameState.session.player.exp / GameState.session.player.expLimit);
		barY -= 8;
		DrawUtil.drawBar(g, 43, barY, 34, 3, 2265748, 1517600, 0, 100
				* GameState.session.player.energy / GameState.session.player.maxEnergy);
		barY -= 8;
		DrawUtil.drawBar(g, 43, barY, 34, 3, 16711680, 1517600, 0, 100
				* GameState.session.player.health / GameState.session.player.maxHealth);
		// Level digits use anchor 33, Graphics.BOTTOM | Graphics.HCENTER, 27 px above the slot
		// bar.
		int levelY = MainCanvas.screenHeight - GameState.slotFrame.getHeight() - 27;
		DrawUtil.drawNumber(g, GameState.levelIcon, GameState.session.player.level, 23, levelY,
				33, false);
	}

	/**
	 * 渲染玩家宠物信息（头像、血条、经验、精力、等级）。
	 */
	public static void paintTarget(Graphics g) {
		// Mirror of paintStatus on the right edge for the player's partner; nothing is drawn when
		// there is no partner.
		Pet2 pet = GameState.session.player.partner;
		if (pet == null) {
			return;
		}
		int hudH = GameState.slotFrame.getHeight();
		int baseY = MainCanvas.screenHeight - hudH;
		int w = MainCanvas.screenWidth;
		// Same status frame as paintStatus, drawn with transform code 0x2 and anchored to the
		// screen's right edge just above the slot bar.
		DrawUtil.drawRegion(g, GameState.statusImage, 0, 0, GameState.statusImage.getWidth(),
				GameState.statusImage.getHeight(), 0x2, w, baseY, Graphics.RIGHT
				| Graphics.BOTTOM);
		g.drawImage(GameState.statusHpImage, w - 37, baseY - 21 - GameState.statusHpImage.getHeight(),
				Graphics.LEFT | Graphics.TOP);
		g.drawImage(GameState.statusMpImage, w - 37, baseY - 13 - GameState.statusMpImage.getHeight(),
				Graphics.LEFT | Graphics.TOP);
		g.drawImage(GameState.statusExpImage, w - 37, baseY - 5 - GameState.statusExpImage.getHeight(),
				Graphics.LEFT | Graphics.TOP);
		if (pet.animation != null) {
			int portraitY = MainCanvas.screenHeight - GameState.slotFrame.getHeight();
			pet.animation.draw(g, w - 15, portraitY - 2, Graphics.HCENTER | Graphics.BOTTOM);
			// When fatigue2 is exactly 100, a red X three pixels thick is drawn across the
			// portrait: three parallel lines per diagonal, each shifted by 1 px.
			if (pet.fatigue2 == 100) {
				g.setColor(16711680);
				g.drawLine(w - 22, portraitY - 5, w - 6, portraitY - 21);
				g.drawLine(w - 21, portraitY - 5, w - 5, portraitY - 21);
				g.drawLine(w - 20, portraitY - 5, w - 4, portraitY - 21);
				g.drawLine(w - 22, portraitY - 21, w - 6, portraitY - 5);
				g.drawLine(w - 21, portraitY - 21, w - 5, portraitY - 5);
				g.drawLine(w - 20, portraitY - 21, w - 4, portraitY - 5);
			}
		}
		// Bars here start 9 px above the slot bar and step 9 then 8 px, so their spacing differs
		// slightly from paintStatus.
		int barY = baseY - 9;
		int barX = w - GameState.statusImage.getWidth() + 2;
		DrawUtil.drawBar(g, barX, barY, 34, 3, 16777215, 1517600, 0, 100
				* pet.experience / pet.expLimit);
		barY -= 9;
		DrawUtil.drawBar(g, barX, barY, 34, 3, 2265748, 1517600, 0, 100
				* pet.energy / pet.maxEnergy);
		barY -= 8;
		DrawUtil.drawBar(g, barX, barY, 34, 3, 16711680, 1517600, 0, 100
				* pet.health / pet.maxHealth);
		int levelY = MainCanvas.screenHeight - GameState.slotFrame.getHeight() - 27;
		int levelX = MainCanvas.screenWidth - 23;
		DrawUtil.drawNumber(g, GameState.levelIcon, pet.grade, levelX, levelY, 33,
				false);
	}

	/**
	 * 渲染小地图（NPC+队员+玩家+屏幕外目标方向指示）。
	 * <p>小地图每瓦片2x2像素，带边框、滚动的地图名和玩家坐标显示。</p>
	 */
	public final void paintMinimap(Graphics g) {
		// miniMap is created only by read(); loadWorldMap leaves it null, so nothing is drawn for
		// the world map.
		if (miniMap == null) {
			return;
		}
		int i;
		// animTick advances 4 per frame and wraps at 600, a multiple of both blink periods (40 and
		// 20), so blinking stays even across the wrap.
		animTick += 4;
		animTick %= 600;
		// Each tile is 2x2 px on the minimap, so the visible window of viewCols x viewRows tiles
		// is cut out of the cached miniMap image at (viewTileX*2, viewTileY*2).
		int sw = viewCols << 0x1;
		int sh = viewRows << 0x1;
		DrawUtil.drawRegion(g, miniMap, viewTileX << 0x1, viewTileY << 0x1, sw,
				sh, 0, screenX, screenY, 20);
		for (i = 0; i < GameState.npcs.size(); i++) {
			Npc npc = (Npc) GameState.npcs.elementAt(i);
			int tx = npc.getTileX() - viewTileX;
			int ty = npc.getTileY() - viewTileY;
			// Only blocking NPCs inside the window are marked here.
			if (tx >= 0 && tx < this.viewCols && ty >= 0
					&& ty < this.viewRows && npc.isBlocking()) {
				// npcType 1 gets a steady colour and npcType 3 blinks, 20 ticks (5 frames) per
				// colour; any other type reaches default, whose continue moves to the next NPC
				// without drawing.
				switch (npc.npcType) {
				case 1:
					g.setColor(16139814);
					break;
				case 3:
					if (animTick % 40 < 20) {
						g.setColor(16777215);
						break;
					}
					g.setColor(14996142);
					break;
				default:
					continue;
				}
				g.fillRect(screenX + (tx << 1), screenY + (ty << 1), 2, 2);
			}
		}
		// Other players are hidden while npcGreeting is 1; their 2x2 dots are shifted 1 px up and
		// left compared with NPC dots.
		if (GameState.npcGreeting != 1) {
			for (i = 0; i < GameState.units.size(); i++) {
				PlayerUnit unit = (PlayerUnit) GameState.units.elementAt(i);
				int tx = unit.getTileX() - viewTileX;
				int ty = unit.getTileY() - viewTileY;
				if (tx >= 0 && tx < this.viewCols && ty >= 0
						&& ty < this.viewRows) {
					g.setColor(16777215);
					g.fillRect(screenX + (tx << 1) - 1, screenY + (ty << 1) - 1, 2,
							2);
				}
			}
		}
		// The player dot is 3x3 and alternates colour on a 20-tick cycle.
		int px = GameState.session.player.getTileX() - viewTileX;
		int py = GameState.session.player.getTileY() - viewTileY;
		if (animTick % 20 < 10) {
			g.setColor(16776960);
		} else {
			g.setColor(14996142);
		}
		g.fillRect(screenX + (px << 1), screenY + (py << 1), 3, 3);
		// Edge arrows for NPCs in offscreenNpcs; an NPC whose pixel position lies strictly inside
		// the current view gets no arrow.
		if (GameState.offscreenNpcs != null && !GameState.offscreenNpcs.isEmpty()) {
			MovableActor pl = GameState.session.player;
			for (i = 0; i < GameState.offscreenNpcs.size(); ++i) {
				MovableActor actor = (Npc) GameState.offscreenNpcs.elementAt(i);
				if (actor.x > viewX && actor.x < viewX + MainCanvas.screenWidth
						&& actor.y > viewY && actor.y < viewY + screenH) {
					continue;
				}
				// col and row are the minimap's pixel width and height. An arrow goes to the edge
				// facing the larger axis of the NPC's offset from the player, at 1/4, 1/2 or 3/4
				// along that edge, depending on whether the other-axis offset passes one sixth of
				// the map's pixel size.
				int col = 2 * viewCols;
				int row = 2 * viewRows;
				// Left edge: the NPC is to the left and further away horizontally than vertically;
				// anchor 6 is LEFT | VCENTER and the image is drawn untransformed.
				if (actor.x < pl.x
						&& Math.abs(actor.x - pl.x) > Math
								.abs(actor.y - pl.y)) {
					if (actor.y <= pl.y - getPixelHeight() / 6) {
						g.drawImage(GameState.arrowImage, screenX,
								screenY + row / 4, 6);
					} else if (actor.y >= pl.y + getPixelHeight() / 6) {
						g.drawImage(GameState.arrowImage, screenX,
								screenY + row * 3 / 4, 6);
					} else {
						g.drawImage(GameState.arrowImage, screenX,
								screenY + row / 2, 6);
					}
				}
				// Right edge uses transform code 3 and anchor 10 (RIGHT | VCENTER).
				if (actor.x > pl.x
						&& Math.abs(actor.x - pl.x) >  Math
								.abs(actor.y - pl.y)) {
					if (actor.y <= pl.y - getPixelHeight() / 6) {
						DrawUtil.drawRegion(g, GameState.arrowImage, 0,
								0, GameState.arrowImage.getWidth(),
								GameState.arrowImage.getHeight(), 3, screenX
								+ col, screenY
								+ row / 4, 10);
					} else if (actor.y >= pl.y + getPixelHeight() / 6) {
						DrawUtil.drawRegion(g, GameState.arrowImage, 0,
								0, GameState.arrowImage.getWidth(),
								GameState.arrowImage.getHeight(), 3, screenX
								+ col, screenY
								+ row * 3 / 4, 10);
					} else {
						DrawUtil.drawRegion(g, GameState.arrowImage, 0,
								0, GameState.arrowImage.getWidth(),
								GameState.arrowImage.getHeight(), 3, screenX
								+ col, screenY
								+ row / 2, 10);
					}
				}
				// Top edge uses transform code 5 and anchor 17 (TOP | HCENTER).
				if (actor.y < pl.y
						&& Math.abs(actor.x - pl.x) <  Math
								.abs(actor.y - pl.y)) {
					if (actor.x <= pl.x - getPixelWidth() / 6) {
						DrawUtil.drawRegion(g, GameState.arrowImage, 0,
								0, GameState.arrowImage.getWidth(),
								GameState.arrowImage.getHeight(), 5, screenX
								+ col / 4, screenY, 17);
					} else if (actor.x >= pl.x + getPixelWidth() / 6) {
						DrawUtil.drawRegion(g, GameState.arrowImage, 0,
								0, GameState.arrowImage.getWidth(),
								GameState.arrowImage.getHeight(), 5, screenX
								+ col * 3 / 4, screenY, 17);
					} else {
						DrawUtil.drawRegion(g, GameState.arrowImage, 0,
								0, GameState.arrowImage.getWidth(),
								GameState.arrowImage.getHeight(), 5, screenX
								+ col / 2, screenY, 17);
					}
				}
				// Bottom edge is the remaining case, NPC below and further away vertically, with
				// transform code 6 and anchor 33 (BOTTOM | HCENTER). When the horizontal and
				// vertical offsets are equal, none of the four tests pass and no arrow is drawn.
				if (actor.y <= pl.y
						|| Math.abs(actor.x
								- pl.x) >= Math
								.abs(actor.y - pl.y)) {
					continue;
				}
				if (actor.x <= pl.x - getPixelWidth() / 6) {
					DrawUtil.drawRegion(g, GameState.arrowImage, 0,
							0, GameState.arrowImage.getWidth(),
							GameState.arrowImage.getHeight(), 6, screenX
							+ col / 4, screenY + row,
							33);
					continue;
				}
				if (actor.x >= pl.x + getPixelWidth() / 6) {
					DrawUtil.drawRegion(g, GameState.arrowImage, 0,
							0, GameState.arrowImage.getWidth(),
							GameState.arrowImage.getHeight(), 6, screenX
							+ col * 3 / 4,
							screenY + row, 33);
					continue;
				}
				DrawUtil.drawRegion(g, GameState.arrowImage, 0, 0,
						GameState.arrowImage.getWidth(), GameState.arrowImage
						.getHeight(), 6, screenX + col / 2,
						screenY + row, 33);
			}
		}
		// 1 px black border just outside the window.
		g.setColor(0);
		g.drawRect(screenX - 1, screenY - 1, sw + 1, sh + 1);
		// The name scrolls right to left one pixel per frame, entering from the box's right side;
		// it has fully left once scrollX passes sw plus the text width, and the rest up to the
		// reset bound is a blank pause.
		scrollX += 1;
		if (scrollX > sw * 3 + DrawUtil.charWidth * name.length()) {
			scrollX = 0;
		}
		// The clip is saved, narrowed to the box width and two text lines at hudY, then restored,
		// so the scrolling name cannot spill past the minimap's width.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(screenX, hudY, sw, DrawUtil.lineHeight << 1);
		g.setColor(16711680);
		DrawUtil.drawText(g, 0, 16711680, name, screenX + sw - scrollX, hudY
				+ GameState.digitImage.getHeight(), 20);//location map name
		g.setClip(cx, cy, cw, ch);
		// Tile coordinates sit around the box's horizontal centre: X right-aligned (anchor 24, TOP
		// | RIGHT) ending 2 px left of centre, Y left-aligned from 2 px right of it, with
		// coordLabels glyph 0 between them.
		DrawUtil.drawDigit(g, GameState.digitImage, GameState.session.player.getTileX(),
				screenX + sw / 2 - 2, hudY, 24);//tileX
		DrawUtil.drawDigit(g, GameState.digitImage, GameState.session.player.getTileY(),
				screenX + sw / 2 + 2, hudY, 20);//tileY
		DrawUtil.drawGlyph(g, GameState.coordLabels, 3, 0, screenX + sw / 2 - 1,
				hudY);
		// 个位数坐标时标签只让出一位数字宽度
		if (GameState.session.player.getTileX() / 10 == 0) {
			DrawUtil.drawGlyph(g, GameState.coordLabels, 3, 1, screenX + sw / 2
					- 6 - this.digitWidth, hudY);
		} else {
			DrawUtil.drawGlyph(g, GameState.coordLabels, 3, 1, screenX + sw / 2
					- 6 - (this.digitWidth << 1), hudY);
		}
		if (GameState.session.player.getTileY() / 10 == 0) {
			DrawUtil.drawGlyph(g, GameState.coordLabels, 3, 2, screenX + sw / 2
					+ 2 + this.digitWidth, hudY);
		} else {
			DrawUtil.drawGlyph(g, GameState.coordLabels, 3, 2, screenX + sw / 2
					+ 2 + (this.digitWidth << 1), hudY);
		}
	}

	/**
	 * 刷新小地图缓存图片。
	 * <p>按可通行性绘制地图格子，并标出NPC位置</p>
	 */
	public final void updateMiniMap() {
		// Rebuilds the cached passability picture; while npcGreeting is 2 nothing is redrawn and
		// the previous image stays.
		if (miniMap == null || miniGraphics == null) {
			return;
		}
		Graphics g = miniGraphics;
		if (GameState.npcGreeting == 2) {
			return;
		}
		// Each row is run-length coded so that adjacent tiles with the same passability become one
		// fillRect. lastFree carries over between rows, but count restarts at 0 and a zero-length
		// run is never drawn.
		boolean lastFree = false;
		for (int y = 0; y < rows; ++y) {
			int count = 0;
			int x;
			for (x = 0; x < cols; ++x) {
				boolean free = isPassable(x, y);
				if (lastFree == free) {
					++count;
				} else {
					if (count > 0) {
						g.setColor(lastFree ? 12171882 : 3118699);
						// The expression is (x - count) << 1 because - binds tighter than <<; e.g.
						// a run of 3 ending just before x 10 is filled at minimap x 14, 6 px wide.
						g.fillRect(x - count << 1, y << 1, count << 1,
								0x2);
					}
					lastFree = free;
					count = 1;
				}
			}
			// After the inner loop x equals cols, so the row's last run is flushed here.
			if (count <= 0) {
				continue;
			}
			g.setColor(lastFree ? 12171882 : 3118699);
			g.fillRect(x - count << 1, y << 1, count << 1, 0x2);
		}

		if (miniMap == null || miniGraphics == null) {
			return;
		}
		g = miniGraphics;
		// NPC markers go on top of the passability picture; npcTypes 1, 3 and 4 are left out, and
		// of those paintMinimap marks blocking types 1 and 3 live each frame.
		for (int i = 0; i < GameState.npcs.size(); ++i) {
			Npc npc = (Npc) GameState.npcs.elementAt(i);
			int x = npc.getTileX();
			int y = npc.getTileY();
			switch (npc.npcType) {
			case 0:
			case 5:
			case 8:
				g.setColor(65280);
				break;

			case 1:
			case 3:
			case 4:
				continue;

			default:
				g.setColor(65280);
				break;
			}
			g.fillRect(x << 1, y << 1, 0x2, 0x2);
			// facing 2 and facing 1 each add a sign image anchored 0x24 (BOTTOM | LEFT) just left
			// of the dot; other facings get only the dot.
			if (npc.facing == 2) {
				g.drawImage(GameState.signImage1, (x << 1) - 1, y << 1, 0x24);
				continue;
			}
			if (npc.facing != 1) {
				continue;
			}
			g.drawImage(GameState.signImage2, (x << 1) - 0x2, y << 1, 0x24);
		}
	}

	/**
	 * 根据玩家位置计算小地图的显示位置和可见区域。
	 */
	public final void updateView() {
		// With the player in the last two columns and the first four rows, the minimap box moves
		// down to sit above the slot bar with the coordinate line above it; otherwise it is at y 2
		// with the line below.
		int pxTile = GameState.session.player.getTileX();
		int pyTile = GameState.session.player.getTileY();
		if (pxTile > cols - 3 && pyTile < 4) {
			screenY = screenH - GameState.slotFrame.getHeight() - (viewRows << 1) - 2;
			hudY = screenY - DrawUtil.lineHeight;
		} else {
			screenY = 2;
			hudY = screenY + (viewRows << 1);
		}
		// The window is 22 tiles, centred on the player and clamped to the map; e.g. with 40 rows,
		// pyTile 5 gives 0, pyTile 15 gives 4 and pyTile 30 (>= 29) gives 18, showing rows 18..39.
		// Maps of 22 rows or fewer always start at 0.
		if (rows <= 22) {
			viewTileY = 0;
		} else if (pyTile < 11) {
			viewTileY = 0;
		} else if (pyTile >= rows - 11) {
			viewTileY = rows - 22;
		} else {
			viewTileY = pyTile - 11;
		}
		if (cols <= 22) {
			viewTileX = 0;
		} else if (pxTile < 11) {
			viewTileX = 0;
		} else if (pxTile >= cols - 11) {
			viewTileX = cols - 22;
		} else {
			viewTileX = pxTile - 11;
		}
	}

	/**
	 * 渲染玩家头顶标记图标。
	 */
	public final void paintMarker(Graphics g) {
		// Screen position is world position minus camera; the pointer is centred on the tile and
		// raised above the tile's bottom by the player's frame value plus its own height, anchor
		// 20 (TOP | LEFT).
		int px = GameState.session.player.x - viewX;
		int py = GameState.session.player.y - viewY;
		int cx = px + tileW / 2;
		int ty = py + tileH;
		g.drawImage(GameState.pointerImage, cx - GameState.pointerImage.getWidth() / 2, ty
				- GameState.session.player.frame - GameState.pointerImage.getHeight(), 20);
	}

	/**
	 * 绘制并推进升级特效，播放完毕后清除。
	 */
	public final void paintEffects(Graphics g) {
		// Meant to be called every frame: each call advances the effect once and drops it when
		// finished, so it plays a single time.
		if (levelUpEffect == null) {
			return;
		}
		// Drawn where actors stand: bottom centre of the tile, as TileLayer places them.
		levelUpEffect.paint(g, levelUpEffect.x - viewX + tileW / 2, levelUpEffect.y - viewY + tileH);
		levelUpEffect.update();
		if (levelUpEffect.isFinished()) {
			levelUpEffect = null;
		}
	}

	/**
	 * 绘制NPC头顶图标及附近角色的名字。
	 */
	public final void paintNames(Graphics g, Vector vector) {

		// Non-blocking NPCs (type 1) are skipped entirely, with neither overhead sprite nor name.
		if( vector == null )return;
		for( int i=0 ; i<vector.size() ; i++ ){
			MovableActor actor = (MovableActor)vector.elementAt(i);
			if( actor!=null ) {
				if(actor.type==1&&!((Npc)actor).isBlocking())continue;

				if( actor.type==1&&((Npc)actor).isBlocking() ){
					Npc npc = (Npc)actor;
					int ctrl_x = actor.x - viewX;
					int ctrl_y = actor.y - viewY;

					// Blocking NPCs get their overhead sprite advanced and drawn each call, raised
					// by talkImage's height while the NPC has an unfinished current action and by
					// npc.frame otherwise.
					if( npc.sprite != null ) {
						npc.sprite.advance();
						int lift = npc.getCurrentAction() != null && !npc.getCurrentAction().isFinished()
								? GameState.talkImage.getHeight() : npc.frame;
						npc.sprite.draw(g, ctrl_x + tileW / 2, ctrl_y + tileH - lift - DrawUtil.lineHeight / 2);
					}
				}
				// Type 8 actors get a name only when isNear reports them near the player; every
				// other type passes this test.
				if (GameState.session.player.isNear(actor) || actor.type != 8) {
					int px = actor.x - viewX;
					int py = actor.y - viewY;
					// Names appear only within 2 tiles of the player on both axes, e.g. offsets
					// (2,2) pass and (3,0) do not; type 8 actors that are extended and in the
					// player's zone are left out.
					int xx = Math.abs( actor.getTileX()
						- GameState.session.player.getTileX());
					int yy = Math.abs( actor.getTileY()
						- GameState.session.player.getTileY());
					PlayerUnit dist;
					if( xx<=2 && yy<=2 && actor.label!=null
							&& ( actor.type!=8||!(dist = (PlayerUnit)actor).isExtended()||dist.zone!=GameState.session.player.zone ) )
					{
						int col2;
						// Colour is red for npcType 1, green for other NPCs and yellow for all
						// other actors; col1 is the grey second colour passed to drawText.
						if( actor.type==1 ){
							if( ((Npc)actor).npcType == 1 ) {
								col2 = 16711680;//Red
							}
							else {
								col2 = 65280;//Green
							}
						}
						else {
							col2 = 16776960;//yellow
						}
						int col1 = 6710886;//gray

						int px2 = px +tileW/2;
						int py2 = py + tileH - actor.frame + DrawUtil.lineHeight/2;

						// textMode 0 draws through DrawUtil.drawText with both colours, 1 draws a
						// plain string, 2 draws plain strings for NPCs only, and any other mode
						// draws no names.
						byte mode = GameState.textMode();
						switch (mode) {
						case 0:
							DrawUtil.drawText(g, col1, col2, 1, actor.label, px2, py2, Graphics.HCENTER | Graphics.BOTTOM);
							break;
						case 1:
							g.setColor(col2);
							g.drawString(actor.label, px2, py2, Graphics.HCENTER | Graphics.BOTTOM);
							break;
						case 2:
							if( actor.type==1 ){
								g.setColor(col2);
								g.drawString(actor.label, px2, py2, Graphics.HCENTER | Graphics.BOTTOM);
							}
							break;
						default:
							break;
						}

						// Type 8 actors whose isSpecialCode is true get a fixed extra red line one
						// text line above the name.
						if( actor.type==8&&actor.isSpecialCode() ) {
							DrawUtil.drawText(g, 0, 16711680, 1, "\u65e0\u60c5\u5251\u5ba2\u670d", px2, py2-DrawUtil.lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
						}
					}
				}
			}
		}
	}

	/**
	 * 绘制所有NPC的对话气泡。
	 */
	public final void paintChat(Graphics g, Vector vector) {
		// Nothing is drawn until MainCanvas.instance reports finished.
		if( vector == null || !MainCanvas.instance.isFinished() ) {
			return ;
		}
		else {
			for( int i=0 ; i<vector.size() ; i++ ) {
				Npc npc = (Npc)vector.elementAt(i);
				// A bubble is drawn while counter is 1..50 and the text is non-empty; each draw
				// increments counter, so a bubble started at 1 shows for 50 frames and stops once
				// counter reaches 51, and a counter of 0 keeps it hidden.
				if(npc != null && npc.counter > 0 && npc.counter <= 50 && npc.dialogText!= null && npc.dialogText.length() != 0) {
					++npc.counter;
					int px = npc.x - viewX;
					int py = npc.y - viewY;
					int cx = px + tileW / 2;
					int ty = py + tileH;
					int bw = npc.textSize[0];
					int bh = npc.textSize[1];
					// The bubble is centred on the NPC but moved left to end at the screen's right
					// edge, and held at y 0 when it would rise above the top; textSize holds its
					// precomputed width and height.
					int bx = cx + bw / 2 > MainCanvas.screenWidth ? MainCanvas.screenWidth - bw : cx - bw/2;
					int by = ty - npc.frame - bh < 0 ? 0 : ty - npc.frame - bh;
					DrawUtil.drawBorder(g, bx - 4, by - 4, bw + 8, bh + 8, DrawUtil.panelStyle);
					g.setColor(4076588);
					// Eight lines form the tail below the box: line j runs from cx-8+j to cx, so
					// it narrows one pixel per row towards cx.
					for( int j=0 ; j<8 ; j++ ) {
						g.drawLine(cx - 8+j, by + bh + j, cx,by + bh + j);
					}
					DrawUtil.drawBubble(g, npc.dialogText, 16777215, by, bx, by, bw, bh);
				}
			}
			return;
		}
	}

	/**
	 * 获取尚未加载数据且无图片的资源名称。
	 */
	public final String[] getLabels() {
		// Two passes with identical tests: the first counts names so the array can be sized
		// exactly, the second fills it. Only entries without a decoded image count; name is listed
		// when imageData is missing and category when maskData is missing, so one entry can add
		// two names. Returns null rather than an empty array when nothing is missing.
		if( entries == null ) {
			return null;
		}
		int cnt = 0;
		int i;
		Emotion tableitem;
		for( i = 0; i < entries.length; i++ ) {
			tableitem = entries[i];
			if(tableitem.image==null){
				if( tableitem.imageData == null && tableitem.name.trim().length() > 0 ) {
					cnt++;
				}
				if( tableitem.maskData == null && tableitem.category.trim().length() > 0 ) {
					cnt++;
				}
			}
		}

		if( cnt ==0 ) {
			return null;
		}
		int pos = 0;
		String result[] = new String[cnt];
		for( i = 0; i < entries.length; i++ ) {
			tableitem = entries[i];
			if(tableitem.image==null) {
				if( tableitem.imageData == null && tableitem.name.trim().length() > 0 ) {
					result[pos] = tableitem.name;
					pos++;
				}
				if( tableitem.maskData == null && tableitem.category.trim().length() > 0 ) {
					result[pos] = tableitem.category;
					pos++;
				}
			}
		}

		return result;
	}

	/**
	 * 解码单个瓦片的精灵坐标。
	 * 遍历引用表累加各页的瓦片数，找到瓦片所在页后计算其在页中的列和行。
	 *
	 * @param tileIdx  瓦片全局索引（无符号，255表示空）
	 * @return {page, col, row} 精灵坐标，或{-1,-1,-1}表示无效
	 */
	public final byte[] getTileRegion(byte tileIdx) {
		// Tiles are numbered across pages in tileRefs order, each page holding cols*rows tiles
		// from bytes 1 and 2 of its record. Example: pages of 4x3 (12 tiles) and 5x2; index 14 is
		// past the first 12, local 2, so column 2, row 0 of page 1, giving {1, 2, 0}. An index
		// beyond all pages also gives {-1,-1,-1}.
		int idx = DrawUtil.toUnsigned(tileIdx);
		if (idx == 255) {
			return new byte[]{-1, -1, -1};
		}
		int offset = 0;
		for (int i = 0; i < tileRefs.length; i += 4) {
			// Bytes are read unsigned, so a page may have up to 255 columns and 255 rows.
			int cols = DrawUtil.toUnsigned(tileRefs[i + 1]);
			int rows = DrawUtil.toUnsigned(tileRefs[i + 2]);
			int total = cols * rows;
			if (idx >= offset && idx < offset + total) {
				int local = idx - offset;
				int col = local % cols;
				int row = local / cols;
				return new byte[]{DrawUtil.toByte(i / 4), DrawUtil.toByte(col), DrawUtil.toByte(row)};
			}
			offset += total;
		}
		return new byte[]{-1, -1, -1};
	}

	/**
	 * 加载所有Emotion的数据。
	 * <p>先从缓存中取，取不到的按所属.pak包分组，再逐包打开提取数据。</p>
	 */
	public final void loadPacks() {
		// First pass: each entry's category (mask data) and name (image data) are looked up in
		// GameState.byteCache, and misses are grouped by the pak pakNameFor picks; entries that
		// become ready are decoded at once.
		if( entries == null ) {
			return;
		}
		byte[] data;
		Hashtable pakTable = new Hashtable();

		for( int j = 0; j < entries.length; j++ ) {
			Emotion emotion = entries[j];

			if( emotion.category != null && emotion.category.trim().length() > 0 ){
				data = (byte[])GameState.byteCache.get(emotion.category);
				if( data != null ) {
					emotion.maskData = data;
				}else {
					DrawUtil.addToGroup(pakTable, pakNameFor(emotion.category), emotion);
				}
			}

			if( emotion.name != null && emotion.name.trim().length() > 0 ) {
				data = (byte[])GameState.byteCache.get(emotion.name);
				if( data != null ) {
					emotion.imageData = data;
				}else {
					DrawUtil.addToGroup(pakTable, pakNameFor(emotion.name), emotion);
				}
			}
			if( emotion.isReady()) {
				emotion.decodeImage();
			}
		}

		// Second pass opens each pak once and fills only data that is still missing, so an entry
		// grouped under two paks, or twice under one, is not fetched twice; a pak that fails to
		// open leaves its entries undecoded.
		Enumeration keysTable = pakTable.keys();
		while( keysTable.hasMoreElements() ) {
			String key = (String)keysTable.nextElement();

			Vector vector = (Vector)pakTable.get(key);
			ResourcePack resourcePack;
			// The resource path is "/" plus the group key plus ".pak".
			if( (resourcePack = ResourcePack.openPack("/"+key + ".pak")) != null ) {

				for( int j = 0; j < vector.size(); j++ ) {
					Emotion emotion = (Emotion)vector.elementAt(j);

					if( emotion.category!=null && emotion.category.trim().length() > 0 && emotion.maskData==null ) {
						emotion.maskData = resourcePack.getData(emotion.category);
					}

					if( emotion.name != null && emotion.name.trim().length() > 0 && emotion.imageData==null) {
						emotion.imageData = resourcePack.getData(emotion.name);
					}

					if( emotion.isReady() ) {
						emotion.decodeImage();
					}
				}
			}
		}
	}

	/**
	 * 根据文件名前缀推断所属.pak包名，包中不含该文件时返回null
	 */
	private static String pakNameFor(String name) {
		// Prefix w_ maps to m_w, g_ to m_g and anything else to m_s; the choice is then checked
		// against GameState.indexFile, and null is returned for a null name or when that pak does
		// not list the file.
		String pakId = null;
		if( name == null ) {
			pakId = null;
		}
		else if( name.startsWith("w_") ) {
			pakId = "m_w";
		}
		else if( name.startsWith("g_") ) {
			pakId = "m_g";
		}
		else {
			pakId = "m_s";
		}

		if( pakId == null) {
			return null;
		}
		else {
			boolean b = GameState.indexFile.hasEntryEndingWith(pakId+".pak",name);
			if( b ) {
				return pakId;
			}
			else {
				return null;
			}
		}

	}

	/**
	 * 判断指定瓦片坐标是否可通行。
	 */
	public final boolean isPassable(int x, int y) {
		// Coordinates outside the map count as blocked, so scans that walk to column cols or row
		// rows stop at the edge.
		if (x < 0 || y < 0 || x >= cols || y >= rows) {
			return false;
		}
		// One bit per tile in row-major order, lowest bit first; e.g. with cols 20, tile (5,3) is
		// bit 65, which is byte 8, bit 1. A tile whose byte lies past the array's end is treated
		// as blocked.
		int byteIdx = (y * cols + x) / 0x8;
		if (byteIdx < 0 || byteIdx >= collision.length) {
			return false;
		}
		int bitIdx = (y * cols + x) % 0x8;
		return (collision[byteIdx] & (1 << bitIdx)) == 0;
	}

	/**
	 * 使用A*算法计算瓦片地图上两点之间的路径。
	 */
	public final byte[] findPath(int sx, int sy, int ex, int ey) {
		// Returns null when start and goal coincide or no route exists, otherwise one byte per
		// step from start to goal. Nodes are int[]{x, y, cost, dir}; the start goes straight onto
		// the closed list with dir 4, which stepBack does not map, because tracing back stops
		// before reaching the start.
		if (sx == ex && sy == ey) {
			return null;
		}

		Vector open = new Vector();
		Vector closed = new Vector();
		int h = DrawUtil.heuristic(sx, sy, ex, ey);
		int[] startNode = new int[]{sx, sy, h, 4};
		closed.addElement(startNode);
		int[] current = startNode;

		do {
			int cx = current[0];
			int cy = current[1];
			// 依次尝试四个相邻格：y-1(2), y+1(3), x-1(0), x+1(1)
			tryAddNeighbor(cx, cy - 1, sx, sy, ex, ey, open, closed, 2);
			tryAddNeighbor(cx, cy + 1, sx, sy, ex, ey, open, closed, 3);
			tryAddNeighbor(cx - 1, cy, sx, sy, ex, ey, open, closed, 0);
			tryAddNeighbor(cx + 1, cy, sx, sy, ex, ey, open, closed, 1);

			// The open node with the lowest cost becomes current; ties go to the earliest added,
			// since cheapestNode only replaces on a strictly smaller cost.
			current = cheapestNode(open);
			if (current == null) {
				return null;
			}
			open.removeElement(current);
			closed.addElement(current);
		} while (current[0] != ex || current[1] != ey);

		return buildPath(closed, current, sx, sy);
	}

	/** 尝试将一个邻居节点加入A*开放列表 */
	private void tryAddNeighbor(int x, int y, int sx, int sy,
			int ex, int ey, Vector open, Vector closed, int dir) {
		// Passability comes from GameState.isTileFree rather than isPassable. A tile already on
		// either list is never re-added or re-costed.
		if (!GameState.isTileFree(x, y)) {
			return;
		}
		// 检查是否已在开放列表中
		int[] inOpen = findNode(x, y, open);
		if (inOpen != null) {
			return;
		}
		// 检查是否已在封闭列表中
		int[] inClosed = findNode(x, y, closed);
		if (inClosed != null) {
			return;
		}
		int[] node = new int[4];
		node[0] = x;
		node[1] = y;
		// Cost is the heuristic distance from this tile back to the start plus its distance to the
		// goal; dir records which neighbour of the parent produced the node, and stepBack reverses
		// it later.
		node[2] = DrawUtil.heuristic(x, y, sx, sy) + DrawUtil.heuristic(x, y, ex, ey);
		node[3] = dir;
		open.addElement(node);
	}

	/** 从A*开放列表中取出代价最小的节点 */
	private static int[] cheapestNode(Vector list) {
		if (list.size() == 0) {
			return null;
		}
		int[] best = (int[]) list.elementAt(0);
		for (int i = 1; i < list.size(); i++) {
			int[] node = (int[]) list.elementAt(i);
			if (node[2] < best[2]) {
				best = node;
			}
		}
		return best;
	}

	/** 回溯构建A*路径 */
	private byte[] buildPath(Vector closed, int[] current, int sx, int sy) {
		if (current == null || (current[0] == sx && current[1] == sy)) {
			return null;
		}

		// Walks from the goal back to the start: each node's dir gives its parent through
		// stepBack, and the parent is looked up on the closed list for its own dir. Each step
		// stored is MovableActor.oppositeDirection of the node's dir; steps are collected
		// goal-first and reversed into the byte array, so path[0] is the first move from the
		// start.
		int[] prev = stepBack(current[0], current[1], current[3]);
		Vector result = new Vector();
		result.addElement(new Integer(MovableActor.oppositeDirection(current[3])));

		while (prev[0] != sx || prev[1] != sy) {
			int[] node = findNode(prev[0], prev[1], closed);
			// A parent missing from the closed list makes the whole result null.
			if (node == null) {
				return null;
			}
			prev = stepBack(node[0], node[1], node[3]);
			result.addElement(new Integer(MovableActor.oppositeDirection(node[3])));
		}

		byte[] path = new byte[result.size()];
		for (int i = 0; i < path.length; i++) {
			path[i] = ((Integer) result.elementAt(path.length - 1 - i)).byteValue();
		}
		return path;
	}

	/** 在节点列表中查找指定坐标 */
	private static int[] findNode(int x, int y, Vector list) {
		for (int i = 0; i < list.size(); i++) {
			int[] node = (int[]) list.elementAt(i);
			if (node[0] == x && node[1] == y) {
				return node;
			}
		}
		return null;
	}

	/** 根据节点记录的方向返回其前一个节点的坐标：
	 * 0=x+1, 1=x-1, 2=y+1, 3=y-1
	 */
	private static int[] stepBack(int x, int y, int dir) {
		// These are the inverses of the offsets findPath pairs with each code: code 0 is given to
		// the x-1 neighbour, so its parent is at x+1, and likewise for the other three.
		switch (dir) {
		case 0:
			return new int[]{x + 1, y};
		case 1:
			return new int[]{x - 1, y};
		case 2:
			return new int[]{x, y + 1};
		case 3:
			return new int[]{x, y - 1};
		default:
			return null;
		}
	}

	/**
	 * 从DataInputStream读取完整的TileMap结构（地图.map文件格式）。
	 * <p>格式：<br>
	 * [name(UTF)][flags(short)][tileW][tileH][cols][rows][bgColor(int)]<br>
	 * [entries数量(byte)][entries...]<br>
	 * [tileRefs数量(byte)][tileRefs...]<br>
	 * [collision长度(short)][collision数据...]<br>
	 * [layers数量(byte)][层类型][层数据...]<br>
	 * </p>
	 */
	public static TileMap read(DataInputStream dis) {
		// Fields are read strictly in file order; any IOException, including an unknown layer
		// type, makes the whole read return null.
		TileMap tilemap = new TileMap();
		try {
			tilemap.name = dis.readUTF();
			tilemap.flags = dis.readShort();
			// tileW/tileH are static, so reading a map changes the tile size used by every TileMap
			// instance and every static drawing method; each size is a single signed byte.
			tileW = (int) dis.readByte();
			tileH = (int) dis.readByte();
			tilemap.cols = (int) dis.readByte();
			tilemap.rows = (int) dis.readByte();
			tilemap.bgColor = dis.readInt();
			int rows = tilemap.rows;
			int cols = tilemap.cols;
			// The minimap window is capped at 22 tiles each way and right-aligned with a 2 px
			// margin; e.g. screen width 240 and 22 columns give screenX 240 - 44 - 2 = 194.
			tilemap.viewRows = rows > 22 ? 22 : rows;
			tilemap.viewCols = cols > 22 ? 22 : cols;
			tilemap.screenX = MainCanvas.screenWidth - (tilemap.viewCols << 0x1) - 0x2;
			tilemap.screenY = 2;
			tilemap.hudY = tilemap.screenY + (tilemap.viewRows << 0x1);
			// updateView needs only cols, rows and the player's tile position, so it can run
			// before the rest of the file is read.
			tilemap.updateView();
			int items = dis.readByte();
			tilemap.entries = new Emotion[items];
			for (int i = 0; i < tilemap.entries.length; i++) {
				tilemap.entries[i] = new Emotion(dis.readUTF());
				tilemap.entries[i].category = dis.readUTF();
			}
			// Each tileRefs record is 4 bytes; getTileRegion uses bytes 1 and 2 as the page's
			// column and row counts.
			int refs = dis.readByte();
			tilemap.tileRefs = new byte[refs * 4];
			int ref_slot;
			for (int i = 0; i < refs; i++) {
				ref_slot = i * 4;
				tilemap.tileRefs[ref_slot] = dis.readByte();
				tilemap.tileRefs[ref_slot + 1] = dis.readByte();//列数
				tilemap.tileRefs[ref_slot + 2] = dis.readByte();//行数
				tilemap.tileRefs[ref_slot + 3] = dis.readByte();
			}
			// The collision length is a signed short byte count; isPassable needs (cols*rows + 7)
			// / 8 bytes to cover every tile and treats any tile past the end as blocked.
			int coll_size = dis.readShort();///碰撞数组长度
			tilemap.collision = new byte[coll_size];
			dis.readFully(tilemap.collision);//将对应大小的n个字节从此输入流读入到指定的字节数组中
			int layers = dis.readByte();//层数
			tilemap.layers = new CanvasItem[layers];
			byte type;
			for (int i = 0; i < layers; i++) {
				// Each layer's type byte is followed immediately by that layer's own data, read by
				// readFrom before the next type byte, so the array order follows the file.
				type = dis.readByte();
				switch (type) {
				case 2:
					tilemap.layers[i] = new TileMapLayer(tilemap);
					break;

				case 3:
					tilemap.layers[i] = new ImageLayer(type, tilemap);
					break;

				case 4:
					tilemap.layers[i] = new TileLayer(type, tilemap);
					break;

				default:
					throw new IOException("\u672a\u77e5\u5c42\u7c7b\u578b -> "
							+ type);
				}
				tilemap.layers[i].readFrom(dis);
			}
			//小地图每瓦片2x2像素
			tilemap.miniMap = Image.createImage(
					tilemap.cols << 0x1, tilemap.rows << 0x1);
			tilemap.miniGraphics = tilemap.miniMap.getGraphics();
			// Maps smaller than the screen are centred; e.g. 8 columns of 24 px make 192 px, so on
			// a 240 px screen offsetX is 24. paint applies these offsets to the cached layers.
			tilemap.offsetX = MainCanvas.screenWidth > tilemap
					.getPixelWidth() ? (MainCanvas.screenWidth - tilemap
					.getPixelWidth()) / 0x2 : 0;
			tilemap.offsetY = screenH > tilemap
					.getPixelHeight() ? (screenH - tilemap
					.getPixelHeight()) / 0x2 : 0;
		} catch (IOException iOException) {
			iOException.printStackTrace();
			return null;
		}
		return tilemap;
	}

	/**
	 * 从/worldmap.map加载世界大地图。
	 */
	public static TileMap loadWorldMap() {
		// The world map file has no name or flags, and its two size bytes are read and discarded,
		// so tileW/tileH keep their current values. The collision array is allocated only when its
		// length is positive, and no minimap image or centring offsets are set.
		InputStream inputStream = "".getClass().getResourceAsStream("/worldmap.map");
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		TileMap tilemap = new TileMap();
		try{
			dataInputStream.readByte();
			dataInputStream.readByte();
			tilemap.cols = (int)dataInputStream.readByte();
			tilemap.rows = (int)dataInputStream.readByte();
			tilemap.bgColor = dataInputStream.readInt();

			int items = dataInputStream.readByte();
			tilemap.entries = new Emotion[items];
			for( int i=0 ; i<tilemap.entries.length ; i++ ){
				tilemap.entries[i] = new Emotion(dataInputStream.readUTF());
				tilemap.entries[i].category = dataInputStream.readUTF();
			}

			int refs = dataInputStream.readByte();
			tilemap.tileRefs = new byte[refs * 4];
			int ref_slot;
			for( int i=0 ; i<refs ; i++ ){
				ref_slot = (i*4);
				tilemap.tileRefs[ref_slot] = dataInputStream.readByte();
				tilemap.tileRefs[ref_slot+1] = dataInputStream.readByte();
				tilemap.tileRefs[ref_slot+2] = dataInputStream.readByte();
				tilemap.tileRefs[ref_slot+3] = dataInputStream.readByte();
			}

			int coll_size;
			if( (coll_size = dataInputStream.readShort()) > 0 ){
				tilemap.collision = new byte[coll_size];
				dataInputStream.readFully(tilemap.collision);
			}

			int layers = dataInputStream.readByte();
			tilemap.layers = new CanvasItem[layers];
			for( int i=0 ; i<layers ; i++ ){
				byte type = dataInputStream.readByte();
				switch(type){
				case 2:
					tilemap.layers[i] = new TileMapLayer(tilemap);
					break;
				case 3:
					tilemap.layers[i] = new ImageLayer(type, tilemap);
					break;
				case 4:
					tilemap.layers[i] = new TileLayer(type, tilemap);
					break;
				default:
					throw new IOException( "\u672a\u77e5\u5c42\u7c7b\u578b -> "+type );
				}
				tilemap.layers[i].readFrom(dataInputStream);
			}
		}catch (IOException iOException) {
			// On an IOException the stack trace is printed and the partly filled map is still
			// returned; the stream is closed either way.
			iOException.printStackTrace();
		} finally {
			try {
				dataInputStream.close();
			} catch (IOException closeException) {
			}
		}
		// Unlike read(), this loader fetches the tile image data itself through loadPacks before
		// returning.
		tilemap.loadPacks();
		return tilemap;
	}

	/**
	 * 更新摄像机位置使玩家居中，并限制摄像机在地图边界内。
	 */
	public final void updateCamera() {
		MovableActor player = GameState.session.player;
		if( player != null ) {
			// Centres the player, plus half a tile horizontally, and passes the far limit (map
			// size minus screen size) and 0 as bounds to DrawUtil.clamp; e.g. player.x 300,
			// centerX 120 and tileW 24 give 192 before clamping.
			viewX = DrawUtil.clamp(( player.x - MainCanvas.centerX )+tileW/2, cols*tileW-MainCanvas.screenWidth, 0);
			viewY = DrawUtil.clamp( player.y - MainCanvas.centerY, rows*tileH-screenH, 0);
		}
	}

	/**
	 * 将地图所有层绘制到纹理缓冲区，再叠加/alpha.png蒙版。
	 */
	public final void applyFog() {
		// Draws every layer, including the ones paint keeps out of the texture, straight into the
		// shared texture, then draws the /alpha.png image over it at the texture's full size;
		// drawingFog is false only while the layers draw.
		Image image_fog = DrawUtil.loadImage( "/alpha.png" );
		drawingFog = false;
		for( int i=0 ; i<layers.length ; i++ ) {
			layers[i].draw(textureGraphics);
		}
		DrawUtil.drawImageRect(textureGraphics, image_fog, 0, 0, texture.getWidth(), texture.getHeight());
		drawingFog = true;
	}

	/**
	 * 检查标志位bit 1是否设置。
	 */
	public final boolean isFlagTwoSet() {
		if( (flags & 0x2) == 0x2 ) {
			return true;
		}
		return false;
	}

	/**
	 * 检查标志位bit 0是否设置。
	 */
	public final boolean isFlagOneSet() {
		if( (flags & 0x1) > 0 ) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * 返回地图像素宽度（cols * tileW）。
	 */
	public final int getPixelWidth() {
		return cols*tileW;
	}

	/**
	 * 返回地图像素高度（rows * tileH）。
	 */
	public final int getPixelHeight() {
		return rows*tileH;
	}

	/**
	 * 计算朝指定方向能无碰撞移动的最大距离。
	 * <p>方向：0=X增大, 1=X减小, 2=Y增大, 3=Y减小</p>
	 * <p>算法：逐格检查碰撞，发现障碍即停</p>
	 *
	 * @param x      当前X像素坐标
	 * @param y      当前Y像素坐标
	 * @param rectW  检测矩形宽度
	 * @param rectH  检测矩形高度
	 * @param dir    移动方向
	 * @return 无碰撞的最大可移动像素距离
	 */
	public final int distanceToBlock(int x, int y, int rectW, int rectH, int dir) {
		// Case 0 (right): tx is the last column the rectangle covers. If x is not on a tile
		// boundary, that column must be free along the rectangle's height or the result is 0, and
		// dist starts at the gap to the boundary. Free columns then add a tile each until a
		// blocked one or the map edge; e.g. tileW 24, x 30, rectW 24 give tx 2 and dist 18, and
		// with column 3 free and 4 blocked the result is 42.
		int c;
		int tx = x / tileW;
		int ty = y / tileH;
		int dist = 0;
		switch (dir) {
		case 0:
			tx = (x + rectW - 1) / tileW;
			if( x % tileW != 0 ) {
				int wy = y;
				// Rows are sampled at y, then at y + i - 1 for i = tileH, 2*tileH and so on while
				// i <= rectH, i.e. the last pixel row of each tile the rectangle spans.
				for( int i=0 ; i<=rectH ; i+=tileH, wy=y + i - 1 ) {
					if( !isPassable(tx, wy / tileH) ) {
						return 0;
					}
				}
				dist = 0 + tileW - x%tileW;
			}
			for( c = tx+1 ; c<=cols ; c++ ) {
				int wy = y;
				for( int i=0 ; i<=rectH ; i+=tileH, wy=y + i - 1 ) {
					if( !isPassable(c, wy / tileH) ) {
						return dist;
					}
				}
				dist+=tileW;
			}
			break;
		// Case 1 (left) measures from x itself: the gap is x % tileW and the scan starts at the
		// column left of x's column.
		case 1:
			if( x % tileW != 0 ) {
				int wy = y;
				for( int i=0 ; i<=rectH ; i+=tileH, wy=y + i - 1 ) {
					if( !isPassable(tx, wy / tileH) ) {
						return 0;
					}
				}
				dist = 0 + x%tileW;
			}
			for( c = tx-1 ; c>=0 ; c-- ) {
				int wy = y;
				for( int i=0 ; i<=rectH ; i+=tileH, wy=y + i - 1 ) {
					if( !isPassable(c, wy / tileH) ) {
						return dist;
					}
				}
				dist+=tileW;
			}
			break;
		// Cases 2 (down) and 3 (up) are the same scans on the Y axis, sampling columns across the
		// rectangle's width.
		case 2:
			c = (y + rectH - 1) / tileH;
			if( y % tileH != 0 ) {
				int wx = x;
				for( int i=0 ; i<=rectW ; i+=tileW, wx=x + i - 1 ) {
					if( !isPassable(wx / tileW, c) ) {
						return 0;
					}
				}
				dist = 0 + tileH - y%tileH;
			}
			for( int j=c+1 ; j<=rows ; j++ ) {
				int wx = x;
				for( int i=0 ; i<=rectW ; i+=tileW, wx=x + i - 1 ) {
					if( !isPassable(wx / tileW, j) ) {
						return dist;
					}
				}
				dist+=tileH;
			}
			break;
		case 3:
			if( y % tileH != 0 ) {
				int wx = x;
				for( int i=0 ; i<=rectW ; i+=tileW, wx=x + i - 1 ) {
					if( !isPassable(wx / tileW, ty) ) {
						return 0;
					}
				}
				dist = 0 + y%tileH;
			}
			c = ty;
			for( int j=c-1 ; j>=0 ; j-- ) {
				int wx = x;
				for( int i=0 ; i<=rectW ; i+=tileW,wx=x + i - 1 ) {
					if( !isPassable(wx / tileW, j) ) {
						return dist;
					}
				}
				dist+=tileH;
			}
			break;
		}
		return dist;
	}

	/**
	 * 计算朝指定方向找到下一个可通行图块的距离，找不到时返回-1。
	 * <p>方向：0=X增大, 1=X减小, 2=Y增大, 3=Y减小</p>
	 */
	public final int distanceToFree(int x, int y, int dir) {
		// Returns 0 when both columns (or rows) touched by a tile-sized box at x (or y) are free;
		// otherwise it measures to the next tile boundary and scans tile by tile along the current
		// row or column for the first free one, returning -1 if the scan runs off the map.
		int tx = x / tileW;
		int ty = y / tileH;
		int dist = 0;
		switch (dir) {
		case 0:
			// Example for case 0 with tileW 24 and x 30: the box spans columns 1 and 2. If only
			// column 1 is blocked, dist is 24 - 54 % 24 = 18, which lands on column 2 and returns
			// 18; if column 2 is blocked, dist is 42 and the scan begins at column 3.
			if( isPassable((x + tileW - 1) / tileW, ty) ) {
				if( isPassable(x / tileW, ty) ) {
					return 0;
				}
				dist = tileW - (x + tileW)%tileW;
			}else {
				dist = tileW - (x + tileW)%tileW + tileW;
			}
			for( int c=(x + dist)/tileW ; c<=cols ; c++ ) {
				if( isPassable(c, ty) ) {
					return dist;
				}
				dist+=tileW;
			}
			return -1;
		case 1:
			if( isPassable(x / tileW, ty) ) {
				if( isPassable((x + tileW - 1) / tileW, ty) ) {
					return 0;
				}
				dist = tileW + (x + tileW)%tileW;
			}else {
				dist = x%tileW;
			}
			for( int c=(x - dist)/tileW  ; c>=0 ; c-- ) {
				if( isPassable(c, ty) ) {
					return dist;
				}
				dist+=tileW;
			}
			return -1;
		case 2:
			if( isPassable(tx, (y + tileH - 1) / tileH) ) {
				if( isPassable(tx, y / tileH) ) {
					return 0;
				}
				dist = tileH - (y + tileH)%tileH;
			}else {
				dist = tileH - (y + tileH)%tileH + tileH;
			}
			for( int c=(y + dist)/tileH ; c<=rows ; c++ ) {
				if( isPassable(tx, c) ) {
					return dist;
				}
				dist+=tileH;
			}
			return -1;
		case 3:
			if( isPassable(tx, y / tileH) ) {
				if( isPassable(tx, (y + tileH - 1) / tileH) ) {
					return 0;
				}
				dist = tileH + (y + tileH)%tileH;
			}else {
				dist = y%tileH;
			}
			for(int c= (y - dist)/tileH ; c>=0 ; c--){
				if( isPassable(tx, c) ) {
					return dist;
				}
				dist+=tileH;
			}
			return -1;
		}
		return dist;
	}

	/**
	 * 检查Emotion列表中是否存在指定名称且已有图片或数据的条目。
	 */
	public final boolean hasPage(String name) {
		// An entry matches when its name equals the argument and it has an image or imageData, or
		// when its category equals the argument and it has an image or maskData; null entries are
		// skipped.
		if( name == null || entries == null || name.trim().length() == 0 ) {
			return false;
		}
		for( int j = 0; j < entries.length; j++ ) {
			Emotion tableitem = entries[j];
			if( tableitem == null || !(tableitem.name.equals(name) && (tableitem.image != null || tableitem.imageData != null)) && (!tableitem.category.equals(name) || tableitem.image == null && tableitem.maskData == null) ) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * True only for mapType 2, 3, 1001 and 1002.
	 */
	public final boolean isTownMap() {
		if( mapType == 2 || mapType == 3 || mapType == 1001 ||
			mapType == 1002){
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * 检查地图类型是否为10或1006（新手岛）。
	 */
	public static boolean isSpecialType(int type) {
		if( type == 10 || type == 1006 ) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * 设置指定坐标的通行性。
	 * @param x 瓦片X
	 * @param y 瓦片Y
	 * @param b true=设为可通行，false=设为障碍物
	 */
	public final void setPassable(int x, int y, boolean b) {
		// Uses the same bit layout as isPassable; here only the byte index is range-checked, not x
		// and y separately.
		int byteIdx = (y * cols + x) / 0x8;
		if (byteIdx < 0 || byteIdx >= collision.length) {
			return;
		}
		int bitIdx = (y * cols + x) % 0x8;
		if (b) {
			collision[byteIdx] &= ~(1 << bitIdx);
		} else {
			collision[byteIdx] |= 1 << bitIdx;
		}
	}

	/**
	 * 渲染浮动按钮（跳过最后一个，不绘制）。
	 */
	public static void paintButtons(Graphics g) {
		for( int i=0 ; i<slotCount ; i++ )
			if( i != slotCount - 1 )buttons[i].draw(g);
	}

	/**
	 * 根据技能点和天赋点数量更新对应按钮的可见性。
	 */
	public static void updateStatusIcons() {
		// attributePoints controls button 3 and talentPoints button 4; each is shown while its
		// count is above zero.
		if( GameState.session.player.attributePoints > 0 ){
			buttons[3].setVisible(true);
		}else {
			buttons[3].setVisible(false);
		}
		if( GameState.session.player.talentPoints > 0 )
			buttons[4].setVisible(true);
		else
			buttons[4].setVisible(false);
	}

	/**
	 * 根据活跃状态更新flag按钮可见性。
	 */
	public static void updateFlagIcon() {
		if( GameState.session.player.active )
			buttons[0].setVisible(true);
		else
			buttons[0].setVisible(false);
	}

	/**
	 * 根据宠物状态更新按钮可见性。
	 */
	public static void updateSkillIcon() {
		// Button 1 is shown only when a partner exists and its locked flag is set.
		if( GameState.session.player.partner != null ){
			if( GameState.session.player.partner.locked )
				buttons[1].setVisible(true);
			else
				buttons[1].setVisible(false);
		} else {
			buttons[1].setVisible(false);
		}
	}

	/**
	 * 根据调试模式更新chat按钮可见性。
	 */
	public static void updateChatIcon() {
		buttons[2].setVisible(Player.debugMode);
	}

	/**
	 * 初始化所有浮动快捷按钮的状态和图标。
	 * <p>按钮从右向左排布，间距为tileGap像素</p>
	 */
	public static void initButtons() {
		//初始化按钮组，从右向左排布
		for( int i=0 ; i<slotCount ; i++ ) {
			// Buttons start hidden and are laid out right to left: button i sits at screenWidth -
			// 44 - (w + tileGap) * (i + 1), w being talkIcons[2]'s width; e.g. 240, 20 and 4 put
			// button 0 at 172 and button 1 at 148.
			buttons[i] = new FrameSprite();
			buttons[i].setVisible(false);
			buttons[i].setX(MainCanvas.screenWidth - 44 - (GameState.talkIcons[2].getWidth() + tileGap) * (i + 1));
			buttons[i].resetY(0);
			GameState.talkIcons[2].getWidth();
			GameState.talkIcons[2].getWidth();
		}
		// Buttons 0 and 1 are selected; 0, 1, 2, 3, 4 and 6 each get a single image, while 5 only
		// has setFrame(0) called and no frames assigned here. initButtons must run before
		// paintButtons or any update*Icon method reads the array.
		buttons[0].select(true);
		buttons[0].frames = new Image[] { GameState.talkIcons[2] };
		buttons[2].frames = new Image[] { GameState.menuIcons[0] };
		buttons[1].select(true);
		buttons[1].frames = new Image[] { GameState.petsIcon };
		buttons[5].setFrame(0);
		buttons[3].frames = new Image[] { GameState.icon2 };
		buttons[4].frames = new Image[] { GameState.icon4 };
		buttons[6].frames = new Image[] { GameState.menuIcons[1] };
	}
	/**
	 * Shows or hides button 6.
	 */
	public static void setLastButton(boolean show) {
		buttons[6].setVisible(show);
	}

	/**
	 * 在玩家位置播放一次升级特效。
	 */
	public static void playLevelUpEffect() {
		// Replaces any effect still playing; the position is the player's at this moment, so the
		// effect stays where it started if the player moves, and paintEffects offsets it to the
		// tile's bottom centre.
		levelUpEffect = new Selector(GameState.levelUpSprite);
		levelUpEffect.x = GameState.session.player.x;
		levelUpEffect.y = GameState.session.player.y;
		levelUpEffect.setPlayState(0, 0);
	}

}
