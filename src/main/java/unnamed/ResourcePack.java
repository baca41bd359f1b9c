package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Lightweight in-memory resource pack.
 *
 * Binary file format:
 *   [file count: short]
 *   For each file: [name: UTF string][size: int]
 *   Followed by the raw data blocks in the same order.
 *
 * Each pack is fully loaded into RAM; registered packs are kept by path
 * in a static map.
 */
public final class ResourcePack {
	private String[] keys = null;
	private int[] sizes = null;
	private byte[][] data = null;

	/**
	 * Shared by all packs. openPack only reads it; entries are added only through register.
	 */
	private static Hashtable cache = new Hashtable();

	/**
	 * Returns the pack registered under the given path, or loads it.
	 */
	public static ResourcePack openPack(String path) {
		if (path == null) {
			return null;
		}
		// A newly loaded pack is not stored here, so without register every call reads the
		// resource again.
		ResourcePack pack = ((ResourcePack) cache.get(path));
		if (pack != null) {
			return pack;
		}
		pack = new ResourcePack(path);
		// A missing resource, or a file count of zero or less, leaves the arrays null, so null is
		// returned.
		if ((pack.keys != null) && (pack.sizes != null)
				&& (pack.data != null)) {
			return pack;
		}
		return null;
	}

	private ResourcePack(String path) {
		readPack(path);
	}

	/**
	 * Reads the entire pack into memory from a binary resource.
	 */
	private void readPack(String path) {
		if (path == null) {
			return;
		}
		InputStream in = null;
		DataInputStream din = null;
		try {
			in = getClass().getResourceAsStream(path);
			if (in == null) {
				return;
			}
			din = new DataInputStream(in);
			final short numFiles = din.readShort();
			if (numFiles <= 0) {
				return;
			}

			keys = new String[numFiles];
			sizes = new int[numFiles];
			// All name/size headers come before any data, so the data blocks must be read in
			// header order.
			for (int i = 0; i < numFiles; ++i) {
				keys[i] = din.readUTF();
				sizes[i] = din.readInt();
			}
			data = new byte[numFiles][];
			for (int i = 0; i < numFiles; ++i) {
				data[i] = new byte[sizes[i]];
				din.readFully(data[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DrawUtil.closeQuietly(in);
			DrawUtil.closeQuietly((InputStream) din);
		}
	}

	/**
	 * Retrieves raw file data by name.
	 */
	public final byte[] getData(String name) {
		if ((keys == null) || (data == null) || (name == null)
				|| (sizes == null)) {
			return null;
		}
		for (int i = 0; i < keys.length; ++i) {
			// Linear search: with duplicate names, the first entry wins.
			if (keys[i].equals(name)) {
				return data[i];
			}
		}
		return null;
	}

	/**
	 * Decodes image data from the pack.
	 *
	 * @param imgFile file name with or without a leading '/'
	 */
	public final Image getImage(String imgFile) {
		if (imgFile == null) {
			return null;
		}
		// Strips a leading slash so "/a.png" and "a.png" find the same entry.
		if (imgFile.startsWith("/")) {
			imgFile = imgFile.substring(1);
		}
		byte[] data = getData(imgFile);
		if (data == null) {
			return null;
		}
		return Image.createImage(data, 0, data.length);
	}

	public static void register(ResourcePack pack, String path) {
		if ((pack == null) || (path == null)) {
			return;
		}
		cache.put(path, pack);
	}

	public static void unregister(String path) {
		if (path == null) {
			return;
		}
		cache.remove(path);
	}

	/**
	 * Convenience: loads a single image from a pack.
	 */
	public static Image loadImage(String path, String imgFile) {
		if ((path == null) || (imgFile == null)) {
			return null;
		}
		final ResourcePack pack = openPack(path);
		if (pack == null) {
			return null;
		}
		return pack.getImage(imgFile);
	}
}
