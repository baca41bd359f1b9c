/*
 * Short-lived on-screen effects that count ticks in update() and are painted by a type code that
 * one of four factory methods sets: a layered image animation (5), a number drawn as text or with
 * image digits (6), a bordered text panel with an optional pointer (12), and a screen-wide
 * coloured bar with a centred image (13). Each factory fills only the fields its paint branch
 * reads and sets a lifetime in ticks. update() moves the sprite by its velocity and advances the
 * tick, currentFrame() maps the tick onto the frame array, and isFinished() reports when the
 * lifetime is used up.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.MainCanvas;

public class EffectSprite extends MovableActor {

    /**
     * Defaults to 0xFF0000. It is used by the type 6 text fallback and by the type 13 bar;
     * ofImageColor overrides it.
     */
    private int color = 16711680;
    private int value = 0;
    /**
     * 33 is the MIDP anchor BOTTOM|HCENTER, so images and text sit centred above the paint point.
     */
    public int anchor = 33;
    private String[] lines = null;
    private Image[][] frames = null;
    private int velocityX = 0;
    public int velocityY = 0;
    private int spawnX = 0;
    private int spawnY = 0;
    private int arrowX = 0;
    private int arrowY = 0;
    /**
     * The lifetime in ticks. A negative value never finishes, zero finishes at once, and it is
     * also the divisor in currentFrame().
     */
    public int duration = 0;
    /**
     * Starts at 0 and is advanced only by update().
     */
    private int tick = 0;

    protected EffectSprite(byte type) {
        super(type);
    }

    /**
     * Builds a type 6 number effect. The fourth argument is not used, and the lifetime is 13
     * ticks.
     */
    public static EffectSprite ofFrames(int value, Image[][] frames, int ignored, int x, int y) {
        EffectSprite effectSprite;
        (effectSprite = new EffectSprite((byte) 6)).value = value;
        effectSprite.frames = frames;
        effectSprite.x = x;
        effectSprite.y = y;
        effectSprite.duration = 13;
        return effectSprite;
    }

    public static EffectSprite ofImage(Image image, int ignored, int x, int y) {
        EffectSprite effectSprite;
        (effectSprite = new EffectSprite((byte) 5)).frames = new Image[][]{{image}};
        effectSprite.x = x;
        effectSprite.y = y;
        effectSprite.duration = 20;
        return effectSprite;
    }

    /**
     * Builds a type 12 panel. It reuses the inherited speed and frame fields as the panel's width
     * and height, which paintMenu reads back. A null lines array gives no sprite at all.
     */
    public static EffectSprite ofLabels(String[] lines, int duration, int x, int y, int width, int height, int arrowX, int arrowY) {
        if (lines == null) {
            return null;
        } else {
            EffectSprite effectSprite;
            (effectSprite = new EffectSprite((byte) 12)).lines = lines;
            effectSprite.x = x;
            effectSprite.y = y;
            effectSprite.speed = width;
            effectSprite.frame = height;
            effectSprite.arrowX = arrowX;
            effectSprite.arrowY = arrowY;
            effectSprite.duration = duration;
            return effectSprite;
        }
    }

    /**
     * Builds a type 13 effect with no position of its own: paintBottomBar draws at the screen
     * centre and ignores the coordinates passed to paint.
     */
    public static EffectSprite ofImageColor(Image image, int ignored, int color) {
        EffectSprite effectSprite;
        (effectSprite = new EffectSprite((byte) 13)).frames = new Image[][]{{image}};
        effectSprite.color = color;
        effectSprite.duration = 30;
        return effectSprite;
    }

    /**
     * The type code picks the branch. Any other type draws nothing.
     */
    public void paint(Graphics graphics, int x, int y) {
        switch (this.type) {
            case 5:
                this.paintFrame(graphics, x, y);
                break;
            case 6: {
                if (this.frames == null) {
                    graphics.setColor(this.color);
                    graphics.drawString(this.value + "", x, y, this.anchor);
                    return;
                }

                int frameIndex = this.currentFrame();
                if (this.frames[frameIndex] != null) {
                    // draw the extra layers back to front, then the number on the base image
                    for (int layer = this.frames[frameIndex].length - 1; layer > 0; --layer) {
                        graphics.drawImage(this.frames[frameIndex][layer], x, y, this.anchor);
                    }

                    DrawUtil.drawNumber(graphics, this.frames[frameIndex][0], this.value, x, y, this.anchor);
                }
                break;
            }
            case 12:
                this.paintMenu(graphics, x, y);
                break;
            case 13:
                this.paintBottomBar(graphics);
                break;
        }
    }

    private void paintBottomBar(Graphics graphics) {
        if (this.frames == null) {
            return;
        } else {
            graphics.setColor(this.color);
            // The bar's height follows fractions of the lifetime. With duration 30, ticks 0–4
            // (below 30/6 = 5) give 4 px, tick 5 (below 6) gives 8 px, tick 6 (below 7) gives 6
            // px, and later ticks draw no bar.
            if (this.tick < this.duration / 6) {
                graphics.fillRect(0, MainCanvas.centerY - 2, MainCanvas.screenWidth, 4);
            } else if (this.tick < this.duration / 5) {
                graphics.fillRect(0, MainCanvas.centerY - 4, MainCanvas.screenWidth, 8);
            } else if (this.tick < this.duration / 4) {
                graphics.fillRect(0, MainCanvas.centerY - 3, MainCanvas.screenWidth, 6);
            }

            int frameIndex;
            if (this.frames[frameIndex = this.currentFrame()] == null) {
                return;
            } else {
                for (int layer = 0; layer < this.frames.length; ++layer) {
                    if (this.frames[frameIndex][layer] != null) {
                        // Anchor 3 is HCENTER|VCENTER, so each image is centred on the screen
                        // middle.
                        graphics.drawImage(this.frames[frameIndex][layer], MainCanvas.centerX, MainCanvas.centerY, 3);
                    }
                }

            }
        }
    }

    private void paintMenu(Graphics graphics, int x, int y) {
        if (this.lines == null) {
            return;
        } else {
            // The border sits 4 px outside the text box on every side, so it grows by 8 in width
            // and height.
            DrawUtil.drawBorder(graphics, x - 4, y - 4, this.speed + 8, this.frame + 8, DrawUtil.panelStyle);
            graphics.setColor(4076587);
            // A pointer is drawn only when arrowY is positive and lies outside the box. If it is
            // above y, the triangle runs from the point to the top edge; if it is below y +
            // height, it runs to the bottom edge.
            if (this.arrowY < y && this.arrowY > 0) {
                graphics.fillTriangle(this.arrowX, this.arrowY, this.arrowX, y, this.arrowX + 8, y);
            } else if (this.arrowY > y + this.frame && this.arrowY > 0) {
                graphics.fillTriangle(this.arrowX, this.arrowY, this.arrowX, y + this.frame, this.arrowX + 8, y + this.frame);
            }

            graphics.setColor(16777215);
            int lineY = y;

            for (int lineIndex = 0; lineIndex < this.lines.length; ++lineIndex) {
                // Anchor 20 is TOP|LEFT. Each line goes one DrawUtil.lineHeight below the previous
                // one.
                graphics.drawString(this.lines[lineIndex], x, lineY, 20);
                lineY += DrawUtil.lineHeight;
            }

        }
    }

    private void paintFrame(Graphics graphics, int x, int y) {
        if (this.frames == null) {
            return;
        } else {
            int frameIndex;
            if (this.frames[frameIndex = this.currentFrame()] == null) {
                return;
            } else {
                for (int layer = 0; layer < this.frames.length; ++layer) {
                    if (this.frames[frameIndex][layer] != null) {
                        graphics.drawImage(this.frames[frameIndex][layer], x, y, this.anchor);
                    }
                }

            }
        }
    }

    /**
     * Scales the tick onto the frame count. With 4 frames and duration 13, tick 6 gives 6*4/13 = 1
     * and tick 12 gives 48/13 = 3. A single-frame array stays on 0 while tick < duration.
     */
    private int currentFrame() {
        return this.tick * this.frames.length / this.duration;
    }

    public void update() {
        this.velocityX = this.velocityX;
        this.velocityY = this.velocityY;
        this.x += this.velocityX;
        this.y += this.velocityY;
        ++this.tick;
    }

    /**
     * The sprite counts as done once tick reaches duration - 1. For the 13-tick number effect that
     * is after the 12th update().
     */
    public boolean isFinished() {
        if (this.duration < 0) {
            return false;
        } else if (this.duration == 0) {
            return true;
        } else {
            return this.tick >= this.duration - 1;
        }
    }
}
