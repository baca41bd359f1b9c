/*
 * Installs an emulated J2SE device once, then builds a sprite-set file and its frame sheet in
 * memory and loads both. It plays action 0 through a Selector onto an off-screen image and checks
 * which pixels turned red. The set must be loaded and prepared before it names the sheet file it
 * needs. The loaded sheet is handed back with replacePart before the set reports ready.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** A sprite-set file and its frame sheet, arrived as files, played by a Selector. */
public class SpriteSetTest {

    /** Images need the emulator's display and DrawUtil its fonts. */
    @BeforeClass
    public static void installDevice() {
        final FontManager fonts = new J2SEFontManager();
        // A one-slot array lets the anonymous context return a display that can only be built
        // after the context itself exists.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            // The test only draws into an Image, so apart from the display and fonts the callbacks
            // return null or false.
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        J2SEDevice device = new J2SEDevice();
        // The device is registered with DeviceFactory first and then initialised with the context
        // that supplies its display and fonts.
        DeviceFactory.setDevice(device);
        device.init(context);
    }

    @Test
    public void selectorDrawsThePartOfTheActionFrame() throws IOException {
        // a_npc_7.s: one part (slot 0, key 5, sheet eff_dot), one layout placing frame 0 of key 5
        // 2 pixels up, one action 0 showing that layout.
        ByteArrayOutputStream setFile = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(setFile);
        out.writeByte(1);
        out.writeByte(0);
        out.writeByte(5);
        out.writeUTF("eff_dot");
        out.writeByte(0);
        out.writeByte(1);
        out.write(new byte[] {1, 0, 5, 0, -2, 0});
        out.writeByte(1);
        out.writeByte(0);
        out.writeByte(1);
        out.writeShort(1);
        out.writeByte(0);
        out.write(new byte[] {0, 2, 0, 0});

        // eff_dot.f: one 4x4 frame at (0, 0) of a red 4x4 PNG.
        BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                red.setRGB(x, y, 0xFFFF0000);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        ByteArrayOutputStream sheetFile = new ByteArrayOutputStream();
        out = new DataOutputStream(sheetFile);
        out.writeInt(8);
        out.writeByte(1);
        out.write(new byte[] {0, 0, 0, 4, 4, 0, 0});
        // The PNG's byte count is written just before its bytes in the sheet file.
        out.writeInt(png.size());
        out.write(png.toByteArray());

        // As the file reply (op 12) hands them over: the set first, then its sheet.
        SpriteSet set = new SpriteSet("a_npc_7");
        assertEquals(0, set.load(setFile.toByteArray()));
        set.prepareFrames();
        // Preparing the frames turns the part's sheet name into the file it asks for: eff_dot plus
        // ".f".
        assertEquals("eff_dot.f", set.getFileNames().elementAt(0));
        FrameSheet sheet = new FrameSheet("eff_dot", 0);
        assertEquals(0, sheet.load(sheetFile.toByteArray()));
        set.replacePart(sheet);
        assertTrue(set.isReady());

        Selector selector = new Selector(set);
        selector.play(0);
        Image screen = Image.createImage(20, 24);
        Graphics g = screen.getGraphics();
        g.setColor(0xFFFFFF);
        // A white background makes every pixel the part doesn't cover compare as 0xFFFFFF.
        g.fillRect(0, 0, 20, 24);
        selector.paint(g, 10, 18);

        int[] rgb = new int[20 * 24];
        // Pixels come back row by row with a stride of 20, so pixel (x, y) sits at y * 20 + x;
        // (10, 16) is index 330.
        screen.getRGB(rgb, 0, 20, 0, 0, 20, 24);
        // Centred on (10, 16): the layout lifts the part 2 pixels above the point drawn at.
        assertEquals(0xFF0000, rgb[16 * 20 + 10] & 0xFFFFFF);
        // The 4-pixel square around (10, 16) reaches neither row 20 below it nor column 3 to its
        // left, so both stay white. Masking with 0xFFFFFF keeps alpha out of the comparison.
        assertEquals(0xFFFFFF, rgb[20 * 20 + 10] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[16 * 20 + 3] & 0xFFFFFF);
    }
}
