/*
 * Decodes one map record from a DataInputStream in a fixed order: a short id, a modified-UTF name,
 * two single bytes, a short level range and four short parameters. The two private bytes can be
 * read only through checks against the values 1 and 2.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapData
{
	public short id;
	public String name;
	private byte kind;
	private byte flag;
	public short levelMin;
	public short levelMax;
	public short params[] = new short[4];
	public MapData children[] = new MapData[4];

	public MapData()
	{
	}

	public static MapData read(DataInputStream inStream)
		throws IOException
	{
		MapData mapData = new MapData();
		mapData.id = inStream.readShort();
		mapData.name = inStream.readUTF();
		mapData.kind = inStream.readByte();
		mapData.flag = inStream.readByte();
		mapData.levelMin = inStream.readShort();
		mapData.levelMax = inStream.readShort();
		// Exactly four shorts follow, matching the preset length of params.
		for(int i = 0; i < 4; i++)
			mapData.params[i] = inStream.readShort();

		return mapData;

	}

	public final boolean isFlagSet()
	{
		if(flag == 1)
			return true;
		else
			return false;
	}

	public final boolean isKindOne()
	{
		if(kind == 1)
			return true;
		else
			return false;
	}

	public final boolean isKindTwo()
	{
		if(kind == 2)
			return true;
		else
			return false;
	}
}
