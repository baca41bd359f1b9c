package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.main.MainCanvas;
import game.main.MainMIDlet;

/**
 * Static drawing and utility helpers: text metrics of the system font, stream and record-store
 * handling, the request encoding, byte and bit helpers, and the shared draw routines.
 */
public final class DrawUtil {

    // ==================== Font and layout ====================

    /** The font every screen draws its strings with. */
    public static Font font = Font.getDefaultFont();
    public static int fontHeight = font.getHeight();
    /** Line pitch of text rows: the font height plus a 2-pixel gap. */
    public static int lineHeight = fontHeight + 2;
    /** Width of one full-width (CJK) character. */
    public static int charWidth = font.charWidth('中');
    /** Height of the money row under a bag's description. */
    public static int footerHeight = lineHeight + 4;
    /** Offset from a list's top to the middle of its first row. */
    public static int itemGap = lineHeight / 2;

    // Colour lists for drawBorder: one ring per colour from the outside in; the last colour also
    // fills the inside.
    public static int[] borderColor = {0x3E342B, 0x9D8B75, 0x3E342B, 0x766555};
    public static int[] focusColor = {0x3E342B, 0xFFFF00, 0x3E342B, 0x766555};
    /** Speech bubbles and tips; their pointer triangles are drawn in the fill colour. */
    public static int[] panelStyle = {0x3E342B, 0x9D8B75, 0x3E342B};
    public static int bandColor = 0x3E342B;
    public static int selectionColor = 0x766555;

    /** Text drawn by drawHint. */
    private static final String hintText = "按确定键查看详情";

    public static Random sharedRandom = new Random();

    private DrawUtil() {
    }

    // ==================== Streams, timing, resources ====================

    public static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Asks the device to open the address; a refusal is ignored. */
    public static void openUrl(MIDlet midlet, String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the binding SMS: the first string is the number, the second the message text.
     *
     * @return true when the device accepted the request
     */
    public static boolean checkPair(String number, String text) {
        if (number == null || number.length() == 0 || text == null) {
            return false;
        }
        try {
            MainMIDlet.instance.platformRequest("sms:" + number + "?body=" + text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Loads an image from the jar; null if the file is missing or not an image. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a text resource into lines. The file is UTF-8 (a leading byte-order mark is skipped),
     * one entry per line; lines end with "\n", a "\r" before it is dropped, and a final newline
     * does not add an empty line. Empty lines inside the file are kept.
     *
     * @return the lines, or null if the resource is missing or unreadable
     */
    public static String[] readLines(String path) {
        InputStream in = DrawUtil.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            String text = new String(bytes.toByteArray(), "UTF-8");
            if (text.length() > 0 && text.charAt(0) == '\ufeff') {
                text = text.substring(1);
            }
            Vector lines = new Vector();
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                lines.addElement(line);
                start = end + 1;
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(bytes);
        }
    }

    /**
     * Builds a map image from its PNG bytes and its palette file. The palette holds the body of a
     * PNG PLTE chunk (3 bytes per colour) and replaces the PNG's own palette. Without a palette
     * the PNG is used as it is.
     */
    public static Image createImage(byte[] png, byte[] palette) {
        if (png == null) {
            return null;
        }
        try {
            if (palette != null && palette.length > 0) {
                png = replacePalette(png, palette);
            }
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] replacePalette(byte[] png, byte[] palette) {
        int pos = 8;
        while (pos + 8 <= png.length) {
            int length = readInt(png, pos);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                byte[] result = new byte[png.length - length + palette.length];
                System.arraycopy(png, 0, result, 0, pos);
                System.arraycopy(intToBytes(palette.length), 0, result, pos, 4);
                System.arraycopy(png, pos + 4, result, pos + 4, 4);
                System.arraycopy(palette, 0, result, pos + 8, palette.length);
                int crcAt = pos + 8 + palette.length;
                System.arraycopy(intToBytes(crc32(result, pos + 4, palette.length + 4)), 0, result, crcAt, 4);
                System.arraycopy(png, pos + 12 + length, result, crcAt + 4, png.length - pos - 12 - length);
                return result;
            }
            pos += 12 + length;
        }
        return png;
    }

    private static int crc32(byte[] data, int off, int len) {
        int crc = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
            }
        }
        return ~crc;
    }

    // ==================== Record stores ====================

    /** Record 1 of this suite's store, or null if the store does not exist. */
    public static byte[] readRecord(String store) {
        return readStore(store, null, null);
    }

    /** Record 1 of another suite's store (MIDP 2 shared store), or null if it is absent. */
    public static byte[] loadResource(String store, String vendor, String suite) {
        return readStore(store, vendor, suite);
    }

    private static byte[] readStore(String store, String vendor, String suite) {
        RecordStore rs = null;
        try {
            rs = vendor == null ? RecordStore.openRecordStore(store, false)
                    : RecordStore.openRecordStore(store, vendor, suite);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Stores the bytes as record 1, creating the store if needed; failures are ignored. */
    public static void writeRecord(String store, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    // ==================== Request encoding ====================

    private static final String URL_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    /**
     * Encodes the bytes of the c= request parameter. Every 3 bytes become 4 characters of the
     * URL-safe Base64 alphabet A-Z a-z 0-9 '-' '_' (6 bits each, most significant first). There is
     * no padding: a final group of 1 byte gives 2 characters, of 2 bytes 3 characters.
     */
    public static String encode(byte[] data) {
        StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = data.length - i;
            int bits = (data[i] & 0xFF) << 16;
            if (n > 1) {
                bits |= (data[i + 1] & 0xFF) << 8;
            }
            if (n > 2) {
                bits |= data[i + 2] & 0xFF;
            }
            int chars = n > 2 ? 4 : n + 1;
            for (int k = 0; k < chars; k++) {
                out.append(URL_ALPHABET.charAt((bits >> (18 - 6 * k)) & 0x3F));
            }
        }
        return out.toString();
    }

    /** A string as DataOutputStream.writeUTF writes it: an unsigned-short length, then the bytes. */
    public static byte[] toBytes(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(s);
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    public static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    // ==================== Bytes and bits ====================

    public static short readShort(byte[] data, int off) {
        return (short) (((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF));
    }

    public static int readInt(byte[] data, int off) {
        return ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16)
                | ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
    }

    public static long readLong(byte[] data, int off) {
        return ((long) readInt(data, off) << 32) | (readInt(data, off + 4) & 0xFFFFFFFFL);
    }

    public static byte[] intToBytes(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static void writeShortAt(byte[] data, short v, int off) {
        data[off] = (byte) (v >> 8);
        data[off + 1] = (byte) v;
    }

    /** The low byte as an unsigned value, 0 to 255. */
    public static short toUnsigned(int v) {
        return (short) (v & 0xFF);
    }

    public static byte toByte(int v) {
        return (byte) v;
    }

    /**
     * Writes the low bitCount bits of value at bit offset bitOff, most significant bit first; bit 0
     * is the top bit of data[0].
     *
     * @return data itself, so calls can be nested
     */
    public static byte[] writeBits(byte[] data, int bitOff, int bitCount, int value) {
        for (int i = 0; i < bitCount; i++) {
            int pos = bitOff + i;
            int mask = 0x80 >> (pos & 7);
            if (((value >> (bitCount - 1 - i)) & 1) != 0) {
                data[pos >> 3] |= mask;
            } else {
                data[pos >> 3] &= ~mask;
            }
        }
        return data;
    }

    /**
     * A skill list that starts at offset: a byte count, then that many Skill.readSkill records.
     *
     * @return the skills, or null if the data is cut short
     */
    public static Vector parseSkills(byte[] data, int offset) {
        if (data == null || offset >= data.length) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        try {
            Vector skills = new Vector();
            int count = in.readByte();
            for (int i = 0; i < count; i++) {
                skills.addElement(Skill.readSkill(in));
            }
            return skills;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    // ==================== Numbers, random, text ====================

    public static int randomInt(int n) {
        return randomInt(sharedRandom, n);
    }

    /** A value in [0, n). */
    public static int randomInt(Random random, int n) {
        return n <= 0 ? 0 : (random.nextInt() & 0x7FFFFFFF) % n;
    }

    public static int randomRange(int lo, int hi) {
        return randomRange(sharedRandom, lo, hi);
    }

    /** A value from lo to hi, both included. */
    public static int randomRange(Random random, int lo, int hi) {
        return lo + randomInt(random, hi - lo + 1);
    }

    /** Moves cur toward target by a quarter of the distance (at least 1), never past it. */
    public static int approach(int cur, int target) {
        return approach(cur, target, Math.max(1, Math.abs(target - cur) / 4));
    }

    public static int approach(int cur, int target, int step) {
        if (cur < target) {
            return cur + step > target ? target : cur + step;
        }
        return cur - step < target ? target : cur - step;
    }

    public static int clamp(int v, int max, int min) {
        return v > max ? max : (v < min ? min : v);
    }

    public static int addClamped(int v, int delta, int max, int min) {
        return clamp(v + delta, max, min);
    }

    public static int distance(int a, int b) {
        return Math.abs(a - b);
    }

    /** Path cost estimate between two tiles: the Manhattan distance. */
    public static int heuristic(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    public static boolean rectContains(int rx, int ry, int rw, int rh, int px, int py) {
        return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
    }

    /** Number of glyphs drawNumber uses for the value, a minus sign included. */
    public static int digitCount(int value) {
        int count = value < 0 ? 2 : 1;
        for (value /= 10; value != 0; value /= 10) {
            count++;
        }
        return count;
    }

    public static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    public static boolean isDecimalDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /** True if the string is non-empty and made only of 0-9, A-Z and a-z. */
    public static boolean isAlphanumeric(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!isDecimalDigit(c) && !(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z')) {
                return false;
            }
        }
        return true;
    }

    public static String stripExtension(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static String levelText(int level) {
        return String.valueOf(level);
    }

    /** A duration in milliseconds as hours, minutes and seconds, e.g. "1小时5分" or "30秒". */
    public static String formatDuration(int ms) {
        int seconds = ms / 1000;
        StringBuffer text = new StringBuffer();
        if (seconds >= 3600) {
            text.append(seconds / 3600).append("小时");
        }
        if (seconds % 3600 >= 60) {
            text.append(seconds % 3600 / 60).append("分");
        }
        if (seconds % 60 != 0 || text.length() == 0) {
            text.append(seconds % 60).append("秒");
        }
        return text.toString();
    }

    /** A timestamp in milliseconds as "yyyy-MM-dd HH:mm". */
    public static String formatTime(long time) {
        return formatTime(time, true);
    }

    /** A timestamp in milliseconds as "yyyy-MM-dd HH:mm", or "MM-dd HH:mm" without the year. */
    public static String formatTime(long time, boolean withYear) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        StringBuffer text = new StringBuffer();
        if (withYear) {
            text.append(calendar.get(Calendar.YEAR)).append('-');
        }
        appendTwo(text, calendar.get(Calendar.MONTH) + 1).append('-');
        appendTwo(text, calendar.get(Calendar.DAY_OF_MONTH)).append(' ');
        appendTwo(text, calendar.get(Calendar.HOUR_OF_DAY)).append(':');
        return appendTwo(text, calendar.get(Calendar.MINUTE)).toString();
    }

    private static StringBuffer appendTwo(StringBuffer text, int v) {
        return text.append(v < 10 ? "0" : "").append(v);
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Breaks text into lines no wider than width in the given font. "\n" always ends a line;
     * otherwise a line breaks before the character that would overflow it, and every line holds
     * at least one character.
     */
    public static String[] wrap(String text, Font f, int width) {
        Vector lines = new Vector();
        if (text != null) {
            int start = 0;
            int lineWidth = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    lines.addElement(text.substring(start, i));
                    start = i + 1;
                    lineWidth = 0;
                    continue;
                }
                int w = f.charWidth(c);
                if (lineWidth + w > width && i > start) {
                    lines.addElement(text.substring(start, i));
                    start = i;
                    lineWidth = 0;
                }
                lineWidth += w;
            }
            if (start < text.length()) {
                lines.addElement(text.substring(start));
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // ==================== Collections ====================

    public static Object[] toArray(Vector v) {
        if (v == null) {
            return null;
        }
        Object[] result = new Object[v.size()];
        v.copyInto(result);
        return result;
    }

    /** The elements as strings (null stays null); the dialog rows parse their own markup. */
    public static String[] toRichText(Object[] items) {
        if (items == null) {
            return null;
        }
        String[] result = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = items[i] == null ? null : items[i].toString();
        }
        return result;
    }

    public static void clearArray(Object[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = null;
            }
        }
    }

    /**
     * Adds the item to the Vector kept under key, creating it if needed. A Hashtable cannot hold a
     * null key, so an item without a key is left out of every group.
     */
    public static void addToGroup(Hashtable groups, String key, Object item) {
        if (key == null) {
            return;
        }
        Vector group = (Vector) groups.get(key);
        if (group == null) {
            groups.put(key, group = new Vector());
        }
        group.addElement(item);
    }

    public static Hashtable copyHashtable(Hashtable table) {
        if (table == null) {
            return null;
        }
        Hashtable copy = new Hashtable();
        for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            copy.put(key, table.get(key));
        }
        return copy;
    }

    public static void removeAll(Vector from, Vector items) {
        if (from != null && items != null) {
            for (int i = 0; i < items.size(); i++) {
                from.removeElement(items.elementAt(i));
            }
        }
    }

    /** Debug output of a count. */
    public static void trace(int value) {
        System.out.println("trace: " + value);
    }

    // ==================== Drawing ====================

    private static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static int alignY(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - h : y;
    }

    /** Graphics.drawRegion that skips a null image and clips the region to the image. */
    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x,
            int y, int anchor) {
        if (image == null) {
            return;
        }
        if (sx < 0) {
            w += sx;
            sx = 0;
        }
        if (sy < 0) {
            h += sy;
            sy = 0;
        }
        w = Math.min(w, image.getWidth() - sx);
        h = Math.min(h, image.getHeight() - sy);
        if (w > 0 && h > 0) {
            g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
        }
    }

    /** The whole image with a Sprite transform; a null image draws nothing. */
    public static void drawImage(Graphics g, Image image, int transform, int x, int y, int anchor) {
        if (image != null) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
        }
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    /** The transform that shows the transformed image mirrored left to right. */
    public static int mirrorTransform(int transform) {
        // Sprite transforms apply their flips before the axis swap (bit 4), so a mirror after a
        // swapping transform flips the other axis.
        return (transform & 4) != 0 ? transform ^ Sprite.TRANS_MIRROR_ROT180 : transform ^ Sprite.TRANS_MIRROR;
    }

    /** Repeats the image over the rectangle; without an image the rectangle is filled. */
    public static void drawImageRect(Graphics g, Image image, int x, int y, int w, int h) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        if (image == null) {
            g.fillRect(x, y, w, h);
        } else {
            for (int ty = y; ty < y + h; ty += image.getHeight()) {
                for (int tx = x; tx < x + w; tx += image.getWidth()) {
                    g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /** One 1-pixel ring per colour from the outside in; the last colour also fills the inside. */
    public static void drawBorder(Graphics g, int x, int y, int w, int h, int[] colors) {
        if (colors == null) {
            return;
        }
        int last = colors.length - 1;
        for (int i = 0; i <= last; i++) {
            g.setColor(colors[i]);
            g.drawRect(x + i, y + i, w - 2 * i - 1, h - 2 * i - 1);
        }
        g.fillRect(x + last, y + last, w - 2 * last, h - 2 * last);
    }

    /** n nested 1-pixel rectangles in one colour, going inward from (x, y, w, h). */
    public static void drawRectBorder(Graphics g, int color, int x, int y, int w, int h, int n) {
        g.setColor(color);
        for (int i = 0; i < n; i++) {
            g.drawRect(x + i, y + i, w - 2 * i, h - 2 * i);
        }
    }

    /** Text with a 1-pixel outline in the outline colour; style 0 draws it plain. */
    public static void drawText(Graphics g, int outline, int color, int style, String text, int x, int y,
            int anchor) {
        if (text == null) {
            return;
        }
        g.setFont(font);
        if (style != 0) {
            g.setColor(outline);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawText(Graphics g, int outline, int color, String text, int x, int y, int anchor) {
        drawText(g, outline, color, 1, text, x, y, anchor);
    }

    /** A screen or dialog title: outlined text in the title colour. */
    public static void drawTitle(Graphics g, String title, int x, int y, int anchor) {
        drawText(g, 0, 0xE4D2AE, title, x, y, anchor);
    }

    public static void drawTitle(Graphics g, BitmapText title, int x, int y, int anchor) {
        if (title != null) {
            title.drawOutlined(g, 0, 0xE4D2AE, x, y, anchor);
        }
    }

    /** A hint line in the hint colour at (x, y). */
    public static void drawHint(Graphics g, int x, int y) {
        drawText(g, 0, 0xFFFF00, hintText, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Text wrapped to the box width, from startY down, clipped to the box (x, y, w, h). */
    public static void drawBubble(Graphics g, String text, int color, int startY, int x, int y, int w, int h) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.setFont(font);
        g.setColor(color);
        String[] lines = wrap(text, font, w);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, startY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * A number from a strip of equal glyphs: 0-9, then '/', '+' and '-' (13 glyphs for
     * drawNumber, 15 for drawDigit). The anchor applies to the whole number. With signed, a '+'
     * goes before values of 0 or more; negative values always get '-'.
     */
    private static void drawDigits(Graphics g, Image strip, int glyphs, int value, int x, int y, int anchor,
            boolean signed) {
        if (strip == null) {
            return;
        }
        String digits = String.valueOf(Math.abs(value));
        int sign = value < 0 ? 12 : (signed ? 11 : -1);
        int gw = strip.getWidth() / glyphs;
        int gh = strip.getHeight();
        int count = digits.length() + (sign < 0 ? 0 : 1);
        x = alignX(x, gw * count, anchor);
        y = alignY(y, gh, anchor);
        if (sign >= 0) {
            g.drawRegion(strip, sign * gw, 0, gw, gh, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            x += gw;
        }
        for (int i = 0; i < digits.length(); i++, x += gw) {
            g.drawRegion(strip, (digits.charAt(i) - '0') * gw, 0, gw, gh, Sprite.TRANS_NONE, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int anchor) {
        drawDigits(g, strip, 13, value, x, y, anchor, false);
    }

    public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int anchor, boolean signed) {
        drawDigits(g, strip, 13, value, x, y, anchor, signed);
    }

    public static void drawDigit(Graphics g, Image strip, int value, int x, int y, int anchor) {
        drawDigits(g, strip, 15, value, x, y, anchor, false);
    }

    public static void drawDigit(Graphics g, Image strip, int value, int x, int y, int anchor, boolean signed) {
        drawDigits(g, strip, 15, value, x, y, anchor, signed);
    }

    /** The '/' glyph (index 10) of a 13-glyph digit strip. */
    public static void drawSeparator(Graphics g, Image strip, int x, int y, int anchor) {
        if (strip != null) {
            int gw = strip.getWidth() / 13;
            g.drawRegion(strip, 10 * gw, 0, gw, strip.getHeight(), Sprite.TRANS_NONE, x, y, anchor);
        }
    }

    /** Two screen-wide rules, at top and at bottom, closing a content area. */
    public static void drawSeparator(Graphics g, int top, int bottom) {
        g.setColor(borderColor[1]);
        g.drawLine(0, top, MainCanvas.screenWidth, top);
        g.drawLine(0, bottom, MainCanvas.screenWidth, bottom);
    }

    /** Glyph index of a strip of count equal glyphs, top-left at (x, y). */
    public static void drawGlyph(Graphics g, Image strip, int count, int index, int x, int y) {
        if (strip != null) {
            int gw = strip.getWidth() / count;
            g.drawRegion(strip, index * gw, 0, gw, strip.getHeight(), Sprite.TRANS_NONE, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The money icons, each followed by its amount. */
    public static void drawPriceTag(Graphics g, int x, int y, BitmapText gold, BitmapText silver,
            BitmapText copper) {
        Image[] icons = {GameState.goldIcon, GameState.silverIcon, GameState.copperIcon};
        BitmapText[] amounts = {gold, silver, copper};
        g.setColor(0xFFFFFF);
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                g.drawImage(icons[i], x, y, Graphics.TOP | Graphics.LEFT);
                x += icons[i].getWidth() + 2;
            }
            if (amounts[i] != null) {
                amounts[i].drawGlyphs(g, x, y, Graphics.TOP | Graphics.LEFT);
                x += amounts[i].getWidth() + 6;
            }
        }
    }

    /** A percentage bar: bg ground, fg share, and a 1-pixel frame in the border colour. */
    public static void drawBar(Graphics g, int x, int y, int w, int h, int fg, int bg, int border, int percent) {
        drawGauge(g, x, y, w, h, fg, bg, percent);
        g.setColor(border);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    /** A percentage bar without a frame. */
    public static void drawGauge(Graphics g, int x, int y, int w, int h, int color, int bg, int percent) {
        percent = clamp(percent, 100, 0);
        g.setColor(bg);
        g.fillRect(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w * percent / 100, h);
    }

    /** A percentage bar showing the share of a bar image on a bg ground. */
    public static void drawImageBar(Graphics g, Image bar, int x, int y, int w, int h, int bg, int percent) {
        g.setColor(bg);
        g.fillRect(x, y, w, h);
        drawRegion(g, bar, 0, 0, w * clamp(percent, 100, 0) / 100, h, Sprite.TRANS_NONE, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /** A w x h image with a left-to-right gradient from one colour to the other in steps bands. */
    public static Image gradientBar(int from, int to, int w, int h, int steps) {
        Image image = Image.createImage(Math.max(1, w), Math.max(1, h));
        Graphics g = image.getGraphics();
        for (int i = 0; i < steps; i++) {
            int r = mix(from >> 16, to >> 16, i, steps);
            int gr = mix(from >> 8, to >> 8, i, steps);
            int b = mix(from, to, i, steps);
            g.setColor((r << 16) | (gr << 8) | b);
            g.fillRect(w * i / steps, 0, w * (i + 1) / steps - w * i / steps, h);
        }
        return image;
    }

    private static int mix(int a, int b, int i, int steps) {
        a &= 0xFF;
        b &= 0xFF;
        return steps <= 1 ? a : a + (b - a) * i / (steps - 1);
    }

    /** The moving block of a busy bar: frame 0..99 sweeps it across the width. */
    public static void drawProgress(Graphics g, int frame, int x, int y, int width) {
        g.setColor(bandColor);
        g.fillRect(x, y, width, 8);
        g.setColor(0xFFFF00);
        g.fillRect(x + (width - width / 5) * frame / 99, y + 1, width / 5, 6);
    }

    /** A 4-pixel vertical scrollbar of height h for pos of total, visible at a time. */
    public static void drawScrollbar(Graphics g, int total, int pos, int visible, int x, int y, int h) {
        g.setColor(bandColor);
        g.fillRect(x, y, 4, h);
        if (total > 0) {
            int size = Math.max(4, Math.min(h, h * visible / total));
            g.setColor(selectionColor);
            g.fillRect(x, y + clamp(h * pos / total, h - size, 0), 4, size);
        }
    }

    /** The horizontal counterpart of drawScrollbar, w wide. */
    public static void drawHScrollBar(Graphics g, int total, int pos, int visible, int x, int y, int w) {
        g.setColor(bandColor);
        g.fillRect(x, y, w, 4);
        if (total > 0) {
            int size = Math.max(4, Math.min(w, w * visible / total));
            g.setColor(selectionColor);
            g.fillRect(x + clamp(w * pos / total, w - size, 0), y, size, 4);
        }
    }
}
