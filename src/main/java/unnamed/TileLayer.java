/*
 * Stores a layer's placed tiles bucketed by map row and draws them row by row, clipped to the
 * given viewport. When the map's drawingFog flag is set, actors are drawn after the tiles of their
 * row, so later rows overlap earlier ones. readFrom must fill the row arrays before drawContent
 * runs, since the constructor leaves them null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer extends CanvasItem {
	private short[][] cellX;
	private short[][] cellY;
	private byte[][] cellTiles;
	private byte[][] cellFlags;
	
	public TileLayer(final byte b, final TileMap layer) {
		super(b, layer);
		this.cellX = null;
		this.cellY = null;
		this.cellTiles = null;
		this.cellFlags = null;
	}

	@Override
	public final void drawContent(final Graphics graphics, final int n, final int n2, int n3, int n4, final int n5, final int n6) {
		// Saves the caller's clip so it can be restored after the narrower clip below.
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		// Clamps the drawn size to the map's remaining pixels past the scroll offset.
		n3 = Math.min(this.data.getPixelWidth() - n, n3);
		n4 = Math.min(this.data.getPixelHeight() - n2, n4);
		graphics.clipRect(n5, n6, n3, n4);
		// Row range starts at the first visible row and runs to five rows past the last one,
		// capped at rows; with tileH 16, n2 40 and n4 100 it covers rows 2 to 12, so tall images
		// anchored below the view can still reach into it.
		for (int max = Math.max(0, n2 / TileMap.tileH), min = Math.min(this.data.rows, (n2 + n4) / TileMap.tileH + 5), i = max; i < min; ++i) {
			for (int j = 0; j < this.cellTiles[i].length; ++j) {
				final Image image;
				if ((image = this.data.entries[this.cellTiles[i][j]].image) != null) {
					final int n7 = this.cellX[i][j] - n;
					final int n8 = this.cellY[i][j] - n2;
					// Images are anchored bottom-centre (33), so x is tested against half the
					// width and y against the full height.
					if (n7 + image.getWidth() / 2 > 0 && n7 - image.getWidth() / 2 < n3 && n8 > 0 && n8 - image.getHeight() < n4) {
						DrawUtil.drawImage(graphics, image, this.cellFlags[i][j], n7 + n5, n8 + n6, 33);
					}
				}
			}
			if (this.data.drawingFog) {
				if (GameState.units != null) {
					for (int k = 0; k < GameState.units.size(); ++k) {
						final PlayerUnit unit = (PlayerUnit)GameState.units.elementAt(k);
						if (GameState.session.player.isSameZoneAs(unit) || GameState.session.player.isNear((MovableActor)unit)) {
							// A unit's partner is drawn before the unit itself, and only when the
							// unit has no queued children and is not a shop slot.
							if (!unit.hasQueuedChildren() && !unit.isShopSlot()) {
								drawUnitAt(graphics, unit.partner, n, n2, n3, i, n5, n6);
							}
							drawUnitAt(graphics, unit, n, n2, n3, i, n5, n6);
						}
					}
				}
				if (GameState.npcs != null) {
					for (int l = 0; l < GameState.npcs.size(); ++l) {
						drawUnitAt(graphics, (MovableActor)GameState.npcs.elementAt(l), n, n2, n3, i, n5, n6);
					}
				}
				if (!GameState.session.player.hasQueuedChildren() && !GameState.session.player.isShopSlot()) {
					drawUnitAt(graphics, GameState.session.player.partner, n, n2, n3, i, n5, n6);
				}
				drawUnitAt(graphics, GameState.session.player, n, n2, n3, i, n5, n6);
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Skips actors horizontally outside the view, using speed / 2 as the half-width margin, and
	 * draws an actor only in the pass for its own tile row.
	 */
	private static void drawUnitAt(final Graphics graphics, final MovableActor actor, final int n, final int n2, final int n3, int n4, final int n5, final int n6) {
		if (actor == null) {
			return;
		}
		final int n7;
		if ((n7 = actor.x - n) + (n5 + TileMap.tileW / 2) + actor.speed / 2 <= 0 || n7 + (n5 + TileMap.tileW / 2) - actor.speed / 2 >= n3) {
			return;
		}
		if (actor.getTileY() != n4) {
			// tall NPCs standing on an earlier row are still drawn on the top visible row
			if (actor.type == 1 && ((Npc)actor).npcType == 4 && n2 / TileMap.tileH == n4 && actor.getTileY() < n4 && actor.y - n2 + (n6 + TileMap.tileH) + actor.frame / 2 > 0) {
				actor.paint(graphics, n7 + n5 + TileMap.tileW / 2, actor.y - n2 + (n6 + TileMap.tileH));
			}
		}
		else {
			actor.paint(graphics, n7 + n5 + TileMap.tileW / 2, actor.y - n2 + (n6 + TileMap.tileH));
		}
	}

	@Override
	public final void readFrom(final DataInputStream dataInputStream) throws IOException {
		final short count;
		final short[] xs = new short[count = dataInputStream.readShort()];
		final short[] ys = new short[count];
		final byte[] tileIds = new byte[count];
		final byte[] flags = new byte[count];
		for (int i = 0; i < count; ++i) {
			xs[i] = dataInputStream.readShort();
			ys[i] = dataInputStream.readShort();
			tileIds[i] = dataInputStream.readByte();
			flags[i] = dataInputStream.readByte();
		}
		// Two passes bucket cells by ys / tileH: the first sizes each row, the second fills it in
		// read order. Integer division sends y -5 to row 0, and a y at or beyond rows * tileH
		// falls in no row and is dropped.
		this.cellX = new short[this.data.rows][];
		this.cellY = new short[this.data.rows][];
		this.cellTiles = new byte[this.data.rows][];
		this.cellFlags = new byte[this.data.rows][];
		for (int j = 0; j < this.cellY.length; ++j) {
			int n = 0;
			for (int k = 0; k < ys.length; ++k) {
				if (ys[k] / TileMap.tileH == j) {
					++n;
				}
			}
			this.cellX[j] = new short[n];
			this.cellY[j] = new short[n];
			this.cellTiles[j] = new byte[n];
			this.cellFlags[j] = new byte[n];
		}
		for (int l = 0; l < this.cellY.length; ++l) {
			int n2 = 0;
			for (int n3 = 0; n3 < ys.length; ++n3) {
				if (ys[n3] / TileMap.tileH == l) {
					this.cellX[l][n2] = xs[n3];
					this.cellY[l][n2] = ys[n3];
					this.cellTiles[l][n2] = tileIds[n3];
					this.cellFlags[l][n2] = flags[n3];
					++n2;
				}
			}
		}
	}
}
