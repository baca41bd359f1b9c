/*
 * Describes a composite sprite pose as parallel per-part arrays of sheet index, frame, x offset, y
 * offset and draw mode. read fills them from a stream, and draw, getWidth and getHeight use them
 * with a SpriteSet's FrameSheet array. Until read stores at least one part the arrays are null, so
 * draw does nothing and both sizes are 0. When flipped, draw mirrors only the horizontal offsets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite parts, each with a frame, an (x, y) offset and a draw mode, read
 * from a DataInputStream and drawn from a SpriteSet.
 */
public final class PartLayout {
    private byte[] indices;
    private byte[] values;
    private byte[] offsetsX;
    private byte[] offsetsY;
    private byte[] modes;

    /**
     * The argument is not stored; every array starts null.
     */
    public PartLayout(int value) {
        this.indices = null;
        this.values = null;
        this.offsetsX = null;
        this.offsetsY = null;
        this.modes = null;
    }

    /**
     * Parts whose sheet slot is null or has no image are skipped.
     */
    public final void draw(Graphics g, int x, int y, boolean flipped, SpriteSet sprites) {
        FrameSheet[] parts = sprites.parts;
        if (this.values == null) {
            return;
        } else if (this.indices == null) {
            return;
        } else if (parts == null) {
            return;
        } else {
            for(int i = 0; i < this.indices.length; ++i) {
                FrameSheet sheet;
                if ((sheet = parts[this.indices[i]]) != null && sheet.hasImage()) {
                    int drawX;
                    // Flipping negates both the part offset and the frame's own x offset around x.
                    // With x 100, part offset 5 and frame offset 3, drawX is 108 unflipped and 92
                    // flipped. The y position is never mirrored.
                    if (flipped) {
                        drawX = x - this.offsetsX[i] - sheet.frameOffsetX(this.values[i], this.modes[i]);
                    } else {
                        drawX = x + this.offsetsX[i] + sheet.frameOffsetX(this.values[i], this.modes[i]);
                    }

                    int drawY = y + this.offsetsY[i] + sheet.frameOffsetY(this.values[i], this.modes[i]);
                    sheet.drawFrame(g, this.values[i], drawX, drawY, flipped, this.modes[i]);
                }
            }

        }
    }

    public final void read(DataInputStream in, byte[] slotMap) {
        try {
            short count;
            // The part count is read as an unsigned byte, 0 to 255. A count of 0 leaves the layout
            // empty.
            if ((count = DrawUtil.toUnsigned(in.readByte())) <= 0) {
                return;
            }

            // The arrays are allocated before any part is read, so an IOException part-way leaves
            // the remaining parts at index 0, frame 0, offsets 0 and mode 0.
            this.values = new byte[count];
            this.indices = new byte[count];
            this.offsetsX = new byte[count];
            this.offsetsY = new byte[count];
            this.modes = new byte[count];

            for(int i = 0; i < count; ++i) {
                byte frame = in.readByte();
                byte key = in.readByte();

                // slotMap holds (index, key) pairs
                for(int j = 0; j < slotMap.length; j += 2) {
                    // The stream names a part by key, and the matching pair supplies the sheet
                    // index. With no match the index stays 0.
                    if (slotMap[j + 1] == key) {
                        this.indices[i] = slotMap[j];
                        break;
                    }
                }

                this.values[i] = frame;
                byte offsetX = in.readByte();
                byte offsetY = in.readByte();
                this.offsetsX[i] = offsetX;
                this.offsetsY[i] = offsetY;
                byte mode;
                // The stored mode code is remapped before FrameSheet sees it: 1 to 2, 2 to 1, 3 to
                // 5, 4 to 3, 5 to 6, and anything else to 0.
                switch(in.readByte()) {
                    case 1:
                        mode = 2;
                        break;
                    case 2:
                        mode = 1;
                        break;
                    case 3:
                        mode = 5;
                        break;
                    case 4:
                        mode = 3;
                        break;
                    case 5:
                        mode = 6;
                        break;
                    default:
                        mode = 0;
                }

                this.modes[i] = mode;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Width spans the outermost half-frame edges around each part's x offset, with both bounds
     * starting at 0, so the origin is always inside. A part at offset -10 with frame width 20
     * gives min -20, max 0 and width 20. A part at offset 30 with width 10 gives min 0, max 35 and
     * width 35. Unlike draw, sheets without an image still count.
     */
    public final int getWidth(SpriteSet sprites) {
        if (this.indices == null) {
            return 0;
        } else {
            FrameSheet[] parts;
            if ((parts = sprites.parts) == null) {
                return 0;
            } else {
                int min = 0;
                for(int i = 0; i < this.indices.length; ++i) {
                    FrameSheet sheet;
                    if ((sheet = parts[this.indices[i]]) != null) {
                        min = Math.min(this.offsetsX[i] - sheet.getFrameWidth(this.values[i], this.modes[i]) / 2, min);
                    }
                }

                int max = 0;
                for(int i = 0; i < this.indices.length; ++i) {
                    FrameSheet sheet;
                    if ((sheet = parts[this.indices[i]]) != null) {
                        max = Math.max(this.offsetsX[i] + sheet.getFrameWidth(this.values[i], this.modes[i]) / 2, max);
                    }
                }

                return Math.abs(min - max);
            }
        }
    }

    /**
     * Applies the same rule as getWidth on the y axis, using frame heights and y offsets.
     */
    public final int getHeight(SpriteSet sprites) {
        if (this.indices == null) {
            return 0;
        } else {
            FrameSheet[] parts;
            if ((parts = sprites.parts) == null) {
                return 0;
            } else {
                int min = 0;
                for(int i = 0; i < this.indices.length; ++i) {
                    FrameSheet sheet;
                    if ((sheet = parts[this.indices[i]]) != null) {
                        min = Math.min(min, this.offsetsY[i] - sheet.getFrameHeight(this.values[i], this.modes[i]) / 2);
                    }
                }

                int max = 0;
                for(int i = 0; i < this.indices.length; ++i) {
                    FrameSheet sheet;
                    if ((sheet = parts[this.indices[i]]) != null) {
                        max = Math.max(max, this.offsetsY[i] + sheet.getFrameHeight(this.values[i], this.modes[i]) / 2);
                    }
                }

                return Math.abs(min - max);
            }
        }
    }
}
