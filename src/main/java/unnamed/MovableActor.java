package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class MovableActor
{
	static
	{	byte turnLeft[] = new byte[] { 3, 0, 2, 1 };
	}

	// actor code
	public int code = -1;

	// actor type
	public byte type = -1;

	// actor location
	public int x = 0, y = 0;

	public int speed = 0;
	public int frame = 0;
	public int delay = 0;
	public int lives = 0;

	// size of the current frame (Selector sets it when it picks an animation)
	public int width = 0, height = 0;

	// text label
	public String label = null;

	// current facing direction (0:right 1:left 2:down 3:up)
	protected int direction = 4;


	// movement history ring buffer
	public int[][] history = new int[6][2];

	public int historyIndex = 0;
	public int historyCount = 0;

	public abstract void update();

	public abstract void paint(Graphics g, int x, int y);

	// create an actor of the given type
	public MovableActor(byte type)
	{	this.type = type;
	}

	// set facing direction (0=right 1=left 2=down 3=up)
	public final void setDirection(int dir)
	{	if (dir >= 0 && dir <= 3)
			this.direction = dir;
	}

	// return current facing direction
	public final int getDirection()
	{	return this.direction;
	}

	public final void translate(int dx, int dy)
	{	x = x + dx;
		y = y + dy;
	}

	// move actor in the given direction
	public final void stepDirection(int dir, int dist)
	{	switch (dir)
		{	case 0: this.x += dist; return;
			case 1: this.x -= dist; return;
			case 2: this.y += dist; return;
			case 3: this.y -= dist; return;
			case 5: this.x -= dist;
					this.y -= dist; return;
			case 6: this.x -= dist;
					this.y += dist; return;
			case 7: this.x += dist;
					this.y -= dist; return;
			case 8: this.x += dist;
					this.y += dist; return;
		}
	}

	// get neighbour cells of the given point (x,y)
	public final int[][] getNeighbors(int x, int y)
	{	return GameState.tileCells(this.x, this.y, x, y);
	}

	// overridable hook; does nothing by default
	public void onIdle()
	{
	}

	public final int getTileX()
	{	return this.x / TileMap.tileW;
	}

	public final int getTileY()
	{	return this.y / TileMap.tileH;
	}

	public final byte getType()
	{	return type;
	}

	/**
	 * Any value other than 0..3 maps to 4, the same value used for "no direction" elsewhere in
	 * this class.
	 */
	public static byte oppositeDirection(int dir)
	{	switch (dir)
		{
			case 0: return 1;
			case 1: return 0;
			case 2: return 3;
			case 3: return 2;
		}

		return 4;
	}

	/**
	 * The sign comes from the direction alone, so a negative step count is treated the same as a
	 * positive one.
	 */
	public final void moveAbsolute(int dir, int nStep)
	{	nStep = Math.abs(nStep);
		switch (dir)
		{	case 0: addHistory(nStep, 0); return;
			case 1: addHistory(-nStep, 0); return;
			case 2: addHistory(0, nStep); return;
			case 3: addHistory(0, -nStep); return;
			case 5: addHistory(-nStep, -nStep); return;
			case 6: addHistory(-nStep, nStep); return;
			case 7: addHistory(nStep, -nStep); return;
			case 8: addHistory(nStep, nStep); return;
		}
	}

	// key codes 1000..1003 are left, right, up and down
	public static int[] keyToOffset(int kCode, int distance)
	{	switch (kCode)
		{
			case 1002:
			case Canvas.KEY_NUM2: return new int[] { 0, -distance };
			case 1003:
			case Canvas.KEY_NUM8: return new int[] { 0, distance };


			case 1000:
			case Canvas.KEY_NUM4: return new int[] { -distance, 0 };
			case 1001:
			case Canvas.KEY_NUM6: return new int[] { distance, 0 };
		}

		return new int[] { 0, 0 };
	}

	public static int[] directionToOffset(int dir, int dist)
	{	switch (dir)
		{	case 0: return new int[] {dist, 0};
			case 1: return new int[] {-dist, 0};
			case 2: return new int[] {0, dist};
			case 3: return new int[] {0, -dist};
		}

		return new int[] { 0, 0 };
	}

	/**
	 * Horizontal movement wins over vertical. Positive dy maps to 2 (down) and negative dy to 3
	 * (up), the values stepDirection and directionToOffset use.
	 */
	public static byte directionBetween(int dx, int dy)
	{	if (dx > 0) return 0;
		if (dx < 0) return 1;
		if (dy > 0) return 2;
		if (dy < 0) return 3;
		return 4;
	}

	// add element to movement history
	public final void addHistory(int dx, int dy)
	{	if (historyCount < history.length - 1)
		{	history[historyCount][0] = dx;
			history[historyCount][1] = dy;
			historyCount++;
		}
		else
		{	history[historyIndex][0] = dx;
			history[historyIndex][1] = dy;
			historyIndex = (historyIndex + 1) % history.length;
		}
	}

	// return the entry at the current ring index, or null until the buffer has filled
	public final int[] getLastHistory()
	{	if (historyCount < history.length - 1)
			return null;

		return history[historyIndex];
	}

	public final void clearHistory()
	{	historyCount = 0;
		historyIndex = 0;

		// zero every entry
		for (int i = 0; i < history.length; i++)
		{	history[i][0] = 0;
			history[i][1] = 0;
		}
	}

	/**
	 * Division truncates toward zero, so positive coordinates snap down to the tile's top-left
	 * corner, while negative ones snap toward zero.
	 */
	public final void snapToTile()
	{	this.x = this.getTileX() * TileMap.tileW;
		this.y = this.getTileY() * TileMap.tileH;
	}

	// test if the actor code lies between 10000 and 11000 (exclusive)
	public final boolean isSpecialCode()
	{	if (this.code > 0x2710 && this.code < 0x2AF8) return true;
		return false;
	}
}
