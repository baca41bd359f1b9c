/*
 * Checks DrawUtil's URL-safe Base64 encoder and its UTF-8 line reader; a one-time setup sets up an
 * emulator font manager because DrawUtil measures a font when its class loads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEFontManager;

/** The c= request encoding and the text-resource format that resource files are written in. */
public class DrawUtilTest {

    /** DrawUtil measures the system font when it loads, so the emulator needs a font manager. */
    @BeforeClass
    public static void installFonts() {
        final FontManager fonts = new J2SEFontManager();
        J2SEDevice device = new J2SEDevice();
        DeviceFactory.setDevice(device);
        try {
            // Only getDeviceFontManager returns anything, and that is the font manager the class
            // load needs.
            device.init(new EmulatorContext() {
                public DisplayComponent getDisplayComponent() { return null; }
                public InputMethod getDeviceInputMethod() { return null; }
                public DeviceDisplay getDeviceDisplay() { return null; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return null; }
                public boolean platformRequest(String url) { return false; }
            });
        } catch (RuntimeException noDisplay) {
            // The context is kept before the display part fails; fonts are all that is needed.
        }
    }

    @Test
    public void encodeTurnsThreeBytesIntoFourUrlSafeCharactersWithoutPadding() {
        // Three bytes give four characters, as in standard Base64.
        assertEquals("TWFu", DrawUtil.encode(new byte[] {'M', 'a', 'n'}));
        // Two bytes give three characters, using - and _ instead of + and /, with no = padding.
        assertEquals("-_8", DrawUtil.encode(new byte[] {(byte) 0xFB, (byte) 0xFF}));
        assertEquals("AA", DrawUtil.encode(new byte[] {0}));
        // Four bytes give six characters: a full group of four plus a leftover byte encoded as two
        // characters.
        assertEquals("AAAAAA", DrawUtil.encode(new byte[] {0, 0, 0, 0}));
        byte[] packets = {2, 5, 0, 0, 1, (byte) 200, 7, (byte) 0x80, 0, 0, 0, 0};
        // The JDK URL decoder accepts unpadded input, so this round trip shows that bytes above
        // 127 and zeros survive encoding.
        assertArrayEquals(packets, java.util.Base64.getUrlDecoder().decode(DrawUtil.encode(packets)));
    }

    @Test
    public void readLinesReadsUtf8LinesAndDropsTheByteOrderMarkAndCarriageReturns() {
        // The test resource holds a BOM and CRLF line ends; the middle line stays as an empty
        // string.
        assertArrayEquals(new String[] {"first", "", "third \u4e2d"}, DrawUtil.readLines("/lines-test.txt"));
        // A missing resource gives null rather than an empty array.
        assertNull(DrawUtil.readLines("/missing.txt"));
    }
}
