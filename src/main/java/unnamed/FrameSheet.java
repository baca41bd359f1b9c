/*
 * Holds the per-frame clip and offset tables for one sprite image and draws single frames from
 * that image. The constructor builds an Emotion from the base name. loadAll then tries three
 * sources in turn: tables shared through GameState, a cached ".f" byte block, and a ".pak" pack
 * chosen by name prefix. Every byte source ends in readStream, which reads the frame table before
 * the image block, so the data must keep that order. copyTo and loadCached share the table arrays
 * by reference, not by copy.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 图片帧信息类
 *
 * 每幅图片附有帧信息，每一帧的图片裁剪区域和偏移设置被储存在这里，
 * 方便动画渲染。
 *
 * @see Emotion
 */



public final class FrameSheet
{

	public Emotion sheet = null;

	/**
	 * Parallel per-frame arrays, all allocated together with one length by readFrameTable and left
	 * null until then; clip values are read as unsigned, offsets as signed.
	 */
	private byte[]
		frameIndex = null,
		frameTable = null,
		clipX = null,
		clipW = null,
		clipH = null,
		offsetX = null,
		offsetY = null;

	/**
	 * Maps a name prefix to a pack name: partOf scans rows in order and returns column 0 of the
	 * first row whose later entry starts the name, e.g. "hair_3" gives "f_hair".
	 */
	private static String
		[][] partPrefixes =
	{
		{"f_body", "body_"},
		{"f_cw", "cw_"},
		{"f_cwe", "cwe_"},
		{"f_cwneck", "cwneck_"},
		{"f_eff", "eff_"},
		{"f_feet", "feet_"},
		{"f_hair", "hair_"},
		{"f_hands", "hands_"},
		{"f_head", "head_"},
		{"f_shoulder", "shoulder_"},
		{"f_tail", "tail_"},
		{"f_tiara", "tiara_"},
		{"f_weapon", "weapon_"},
		{"f_wing", "wing_"},
		{"f_g", "g_"},
	};

	/**
	 * 根据 FrameSheet 的名字和索引号(0表示单个图片)构造对象。
	 *
	 * @param baseName 文件名
	 * @param index 索引号
	 */

	public FrameSheet(final String baseName, int index)
	{
		String
			frameSheetName = null,
			imageName = baseName + ".png";

		// Index 0 passes a null frame-sheet name; e.g. ("hair", 2) gives "hair.png" and
		// "hair_2.pl".
		if (index > 0)
			frameSheetName = baseName + "_" + index + ".pl";

		sheet = new Emotion(
			imageName,
			frameSheetName);
	}

	public final int frameOffsetX(int frame, int t)
	{
		// Bounds are checked on offsetX only; offsetY has the same length because both are
		// allocated together.
		if (offsetX == null || (frame < 0 || frame >= offsetX.length))
		{
			return 0;
		}

		int
			ox = offsetX[frame],
			oy = offsetY[frame],
			xx = ox;

		switch (t)
		{
			// Unlisted transforms fall through to the raw X offset; with frameOffsetY, ROT90 maps
			// (ox, oy) to (-oy, ox), so offset (3, -2) becomes (2, 3).
			default:
			case Sprite.TRANS_NONE:
				xx = ox;
				break;
			case Sprite.TRANS_MIRROR:
				xx = -ox;
				break;
			case Sprite.TRANS_ROT180:
				xx = -ox;
				break;
			case Sprite.TRANS_ROT90:
				xx = -oy;
				break;
			case Sprite.TRANS_ROT270:
				xx = oy;
				break;
		}

		return xx;
	}

	public final int frameOffsetY(int frame, int t)
	{
		if (offsetX == null || (frame < 0 || frame >= offsetX.length))
		{
			return 0;
		}

		int
			ox = offsetX[frame],
			oy = offsetY[frame],
			yy = oy;

		// Transforms not listed keep the raw Y offset, so TRANS_MIRROR leaves Y unchanged and only
		// flips X.
		switch (t)
		{
			case Sprite.TRANS_MIRROR_ROT180:
				yy = -oy;
				break;
			case Sprite.TRANS_ROT180:
				yy = -oy;
				break;
			case Sprite.TRANS_ROT90:
				yy = ox;
				break;
			case Sprite.TRANS_ROT270:
				yy = -ox;
				break;
		}

		return yy;
	}

	/**
	 * 根据帧信息，绘图
	 *
	 * @param g
	 * @param frame 帧索引
	 * @param x 渲染位置
	 * @param y 渲染位置
	 * @param flipped 是否翻转
	 */

	public final void drawFrame(
		final Graphics g,
		byte frame,
		int x,
		int y,
		boolean flipped,
		byte t)
	{
		// An unloaded table or out-of-range frame draws nothing.
		if (frameTable == null || (frame < 0 || frame >= frameTable.length))
		{
			return;
		}

		int
			frameI = DrawUtil.toUnsigned((int) frameTable[frame]),
			leftX = DrawUtil.toUnsigned((int) clipX[frame]),
			clipWidth = DrawUtil.toUnsigned((int) clipW[frame]),
			clipHeight = DrawUtil.toUnsigned((int) clipH[frame]);

		// An odd clip width moves the centre one pixel left when mirrored, e.g. width 15 at x 100
		// draws centred at 99.
		if (flipped)
		{
			// Pos mirroed

			int mirroedX = x - (clipWidth % 2 == 1 ? 1 : 0);

			DrawUtil
				.drawRegion(
					g,
					sheet.image,
					frameI, // frameIndex of the actual image
					leftX,
					clipWidth,
					clipHeight,
					DrawUtil.mirrorTransform(t),
					mirroedX, // mirroedX
					y,
					Graphics.HCENTER | Graphics.VCENTER);

			return;
		}

		DrawUtil
			.drawRegion(
				g,
				sheet.image,
				frameI, // frameIndex of the actual image
				leftX,
				clipWidth,
				clipHeight,
				t,
				x,
				y,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Returns 0 on success, -3 for a null stream and -5 after an IOException; the finally block
	 * closes both streams on every path.
	 */
	private int readStream(
		final InputStream is)
	{
		if (is == null)
		{
			return -3;
		}

		DataInputStream
			dis = new DataInputStream(is);

		try
		{
			// The frame table comes first in the data, so this order must match the writer.
			readFrameTable(dis);
			readImageData(dis);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			return -5;
		}
		finally
		{
			DrawUtil.closeQuietly(is);
			DrawUtil.closeQuietly((InputStream) dis);
		}

		return 0;
	}

	/**
	 * 直接从字节数组里读入帧信息和图片数据
	 *
	 * @see FrameSheet#loadFromFile()
	 * @see FrameSheet#loadFromPak(ResourcePack)
	 */

	public final int load(final byte[] data)
	{
		if (data == null)
		{
			return -3;
		}

		return readStream(
			new ByteArrayInputStream(data));
	}

	/**
	 * 单独地读入图片数据
	 *
	 * @return 读入是否正确
	 */

	public final int loadImage()
	{
		Emotion
			imageOnly = null;

		// On a hit the whole Emotion is replaced, but the frame tables stay as they were.
		if ((imageOnly = GameState.findSkillByKey(sheet.name, getIndex())) != null)
		{
			sheet = imageOnly;

			return 0;
		}

		return -1;
	}

	/**
	 * 尝试从内存里获取帧信息
	 *
	 * @return
	 * 	缓存中存在时返回 true,
	 *	否则返回 false 提醒程序载入动画资源
	 */

	public final boolean loadCached()
	{
		FrameSheet
			cache = null;

		if ((cache = GameState.findAny(
			getBaseName())) == null)
		{
			return false;
		}

		// The arrays are shared with the cached sheet, so both see the same data.
		frameIndex = cache.frameIndex;
		frameTable = cache.frameTable;
		clipX = cache.clipX;
		clipW = cache.clipW;
		clipH = cache.clipH;
		offsetX = cache.offsetX;
		offsetY = cache.offsetY;

		return true;
	}

	/**
	 * 尝试从内存里获取所有动画数据，
	 *	如果失败就使用独立的文件载入帧信息和图片数据
	 */

	public final void loadAll()
	{
		if (loadCached())
		{
			// When tables are cached but the image is missing, the later file or pack reload skips
			// the table block, because hasFrames is already true.
			if (sheet.image == null)
			{
				if (loadImage() == 0)
				{
					return;
				}

				if (loadFromFile() != 0)
				{
					loadPak();
				}
			}

			return;
		}

		if (loadFromFile() != 0)
		{
			loadPak();
		}
	}

	private int loadPak()
	{
		String
			pakName = partOf(getBaseName());

		// partOf falls back to "f_other", so only a null base name reaches this branch.
		if (pakName == null)
		{
			return -1;
		}

		return loadFromPak(ResourcePack.openPack("/" + pakName + ".pak"));
	}

	private void readImageData(
		final DataInputStream dis)
		throws IOException
	{
		// The length is read for every index, but index 0 hands the rest of the stream straight to
		// Image.createImage.
		int
			imageLen = dis.readInt(),
			ii = getIndex();

		if (ii == 0)
		{
			sheet.image = Image.createImage(dis);
			return;
		}

		sheet.imageData = new byte[imageLen]; // read 记录
		dis.readFully(sheet.imageData);

		// A positive value means a palette list follows: a count byte, then per palette an index
		// byte, a short length and its bytes; only the palette whose index equals this sheet's
		// index is kept.
		int
			paletteTry = dis.readInt();

		if (paletteTry > 0 && ii > 0)
		{
			byte
				palettes = dis.readByte();

			for (int i = 0; i < palettes; ++i)
			{
				byte
					paletteIndex = dis.readByte();

				short
					paletteLen = dis.readShort();

				if (ii == paletteIndex)
				{
					sheet.maskData = new byte[paletteLen]; // read 调色板
					dis.readFully(sheet.maskData);

					break;
				}
				else
				{
					dis.skipBytes(paletteLen);
				}
			}
		}

		sheet.decodeImage();
	}

	private void readFrameTable(
		final DataInputStream dataIn)
		throws IOException
	{
		// The block length lets a sheet that already has frames skip the whole table.
		int calcdInt = dataIn.readInt();

		if (hasFrames())
		{
			dataIn.skipBytes(calcdInt);

			return;
		}

		// The count is an unsigned byte, 0 to 255; zero leaves all arrays null.
		short
			frames = DrawUtil.toUnsigned(dataIn.readByte());

		if (frames <= 0)
		{
			return;
		}

		frameIndex = new byte[frames];
		frameTable = new byte[frames];
		clipX = new byte[frames];
		clipW = new byte[frames];
		clipH = new byte[frames];
		offsetX = new byte[frames];
		offsetY = new byte[frames];

		// Each frame is seven bytes in field order.
		for (int i = 0; i < frames; ++i)
		{
			frameIndex[i] = dataIn.readByte();
			frameTable[i] = dataIn.readByte();
			clipX[i] = dataIn.readByte();
			clipW[i] = dataIn.readByte();
			clipH[i] = dataIn.readByte();
			offsetX[i] = dataIn.readByte();
			offsetY[i] = dataIn.readByte();
		}
	}

	public final int getFrameWidth(int frame, int t)
	{
		if (clipW == null || (frame < 0 || frame >= clipW.length))
		{
			return 0;
		}

		// Quarter turns swap width and height; mirrored quarter turns do not.
		if (t == Sprite.TRANS_ROT90 || t == Sprite.TRANS_ROT270)
			return DrawUtil.toUnsigned((int) clipH[frame]);
		else
			return DrawUtil.toUnsigned((int) clipW[frame]);
	}

	public final int getFrameHeight(int frame, int t)
	{
		if (clipH == null || (frame < 0 || frame >= clipH.length))
		{
			return 0;
		}

		if (t == Sprite.TRANS_ROT90 || t == Sprite.TRANS_ROT270)
			return DrawUtil.toUnsigned((int) clipW[frame]);
		else
			return DrawUtil.toUnsigned((int) clipH[frame]);
	}

	/**
	 * 从资源包里获取帧信息和图片数据
	 *
	 * @see FrameSheet#load(byte[])
	 * @param pak 指定资源包
	 */

	public final int loadFromPak(ResourcePack pak)
	{
		if (pak == null)
		{
			return -1;
		}

		// Uses the same base name plus ".f" key as loadFromFile.
		return load(pak.getData(getBaseName() + ".f"));
	}

	/**
	 * 从独立的文件读取帧信息数据
	 *
	 * @see FrameSheet#load(byte[])
	 */

	public final int loadFromFile()
	{
		byte
			data[] = null;

		if ((data = GameState.getCachedBytes(
			getBaseName() + ".f")) == null)
		{
			return -1;
		}

		return load(data);
	}

	/**
	 * Returns the number after the last underscore of the stripped name, e.g. "hair_12" gives 12,
	 * or -1 when there is no underscore or no number.
	 */
	public final int parseIndex()
	{
		String
			spriteName = DrawUtil.stripExtension(sheet.name);

		if (spriteName == null)
		{
			return -1;
		}

		int
			ii = spriteName.lastIndexOf('_');
		
		if (ii == -1)
		{
			return (-1);
		}
		
		// 文件名的组织格式: [?]_[i]

		String
			subString = spriteName.substring(ii + 1);

		try
		{
			return Integer.parseInt(subString);
		}
		catch (Exception e)
		{
		}

		return (-1);
	}

	/**
	 * Text before the first underscore, e.g. "head_3" gives "head"; null when there is none.
	 */
	public static String basePrefix(String baseName)
	{
		if (baseName == null)
		{
			return null;
		}

		int
			ii = baseName.indexOf("_");

		if (ii == -1)
		{
			return null;
		}

		return baseName.substring(0, ii);
	}

	/**
	 * 获取帧动画的索引号
	 *
	 * @return 动画索引号
	 */

	public final int getIndex()
	{
		// Parsed from the category rather than the name; 0 when the category is absent, has no
		// underscore, or ends in no number.
		if (sheet.category == null)
		{
			return 0;
		}

		String
			baseName = DrawUtil.stripExtension(sheet.category);

		int
			ii;

		if ((ii = baseName.lastIndexOf('_')) < 0)
		{
			return 0;
		}

		try
		{
			return Integer.parseInt(baseName.substring(ii + 1));
		}
		catch (Exception e)
		{
		}

		return 0;
	}

	/**
	 * 获取动画的基本名
	 *
	 * @return 基本名
	 */

	public final String getBaseName()
	{
		return DrawUtil.stripExtension(sheet.name);
	}

	/**
	 * 生成共享当前帧信息的副本
	 *
	 * @return 副本
	 */

	public final FrameSheet copy()
	{
		// The copy gets a fresh Emotion from the constructor and shares only the frame tables.
		final FrameSheet
			copy = new FrameSheet(
				getBaseName(),
				getIndex());

		copyTo(copy);

		return copy;
	}

	public final void copyTo(FrameSheet fs)
	{
		if (fs == null)
		{
			return;
		}

		fs.frameIndex = frameIndex;
		fs.frameTable = frameTable;
		fs.clipX = clipX;
		fs.clipW = clipW;
		fs.clipH = clipH;
		fs.offsetX = offsetX;
		fs.offsetY = offsetY;
	}

	public final boolean hasImage()
	{
		return sheet != null && sheet.image != null;
	}

	public final boolean hasFrames()
	{
		return frameIndex != null;
	}


	private static String partOf(final String imageBase)
	{
		if (imageBase == null)
			return null;

		for (int i = 0; i < partPrefixes.length; ++i)
		{
			for (int i0 = 1; i0 < partPrefixes[i].length; ++i0)
			{
				if (imageBase.startsWith(partPrefixes[i][i0]))
				{
					return partPrefixes[i][0];
				}
			}
		}

		return "f_other";
	}

	public final String findPart()
	{
		String
			resourceName = null,
			imageBase = getBaseName();

		if ((resourceName = partOf(imageBase)) == null)
		{
			return null;
		}

		// The pack name is returned only when the index file lists the base name's ".f" entry
		// inside that pack.
		if (GameState.indexFile.hasEntryEndingWith(
			resourceName + ".pak",
			imageBase + ".f"))
		{
			return resourceName;
		}

		return null;
	}
}
