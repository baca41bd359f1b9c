package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Read-only resource index loaded from a binary resource.
 *
 * <p>File format:</p>
 * <pre>
 *   short  keyCount
 *   repeat keyCount:
 *     UTF   key
 *     short valueCount
 *     repeat valueCount:
 *       UTF   value
 * </pre>
 */
public final class ResourceIndex {

    // ==================== Instance Fields ========================================
    private String[] keys;
    private String[][] values;

    // ==================== Construction ===========================================

    private ResourceIndex() {

        keys = null;
        values = null;
    }

    // ==================== Loading ================================================

    /**
     * Load a ResourceIndex from a binary resource path.
     *
     * @param path Resource path passed to getResourceAsStream.
     * @return Loaded index, or null on failure or when it has no keys.
     */
    public static ResourceIndex load(String path) {

        if (path == null) return null;

        InputStream in = null;
        DataInputStream din = null;
        try {
            in = "".getClass().getResourceAsStream(path);
            if (in == null) return null;

            ResourceIndex index = new ResourceIndex();
            din = new DataInputStream(in);
            int keyCount = din.readShort();
            // A zero or negative count returns null, so callers never receive an index with an
            // empty keys array.
            if (keyCount <= 0) return null;
            index.keys = new String[keyCount];
            index.values = new String[keyCount][];
            for (int k = 0; k < keyCount; k++) {
                index.keys[k] = din.readUTF();
                int valCount = din.readShort();
                // A key with no values gets an empty row, so hasEntryEndingWith finds nothing
                // under it.
                if (valCount > 0) {
                    index.values[k] = new String[valCount];
                    for (int v = 0; v < valCount; v++) {
                        index.values[k][v] = din.readUTF();
                    }
                } else {
                    index.values[k] = new String[0];
                }
            }

            return index;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Both streams are closed on every path, including early returns and exceptions.
            DrawUtil.closeQuietly(in);
            DrawUtil.closeQuietly((InputStream) din);
        }
        return null;
    }

    // ==================== Lookup =================================================

    /**
     * Check if any value under {@code key} ends with {@code suffix}.
     */
    public final boolean hasEntryEndingWith(String key, String suffix) {

        if (key == null || suffix == null) return false;
        // Only the first matching key is searched; later duplicates of that key are ignored.
        for (int i = 0; i < keys.length; i++) {
            if (!key.equals(keys[i])) continue;
            for (int j = 0; j < values[i].length; j++) {
                if (values[i][j].endsWith(suffix)) return true;
            }
            return false;
        }
        return false;
    }
}
