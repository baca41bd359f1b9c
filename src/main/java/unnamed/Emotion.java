/*
 * Holds one emotion. It is either built directly from an image, or identified by a name and an
 * optional category whose image and mask bytes arrive later and are turned into an image on
 * demand. It draws centred in a given rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Emotion implements Drawable {
    public Image image = null;
    public String name = null;
    public String category = null;
    public byte[] imageData = null;
    public byte[] maskData = null;

    public Emotion(Image emotionImage) {
        this.image = emotionImage;
    }

    public Emotion(String name) {
        this(name, null);
    }

    public Emotion(String name, String category) {
        this.name = name;
        this.category = category;
    }

    /**
     * Builds the image from both byte arrays and then drops them, so isReady returns false
     * afterwards.
     */
    public final void decodeImage() {
        this.image = DrawUtil.createImage(this.imageData, this.maskData);
        this.imageData = null;
        this.maskData = null;
    }

    public final boolean isReady() {
        // Ready once the image bytes exist. A mask is also required unless the category is null or
        // blank.
        return this.imageData != null && (this.maskData != null
                || this.category == null || this.category.trim().length() == 0);
    }

    public final boolean isSameKey(Emotion last) {
        if (last == null) {
            return false;
        } else if (this.name != null
                && this.name.equals(last.name)) {
            // The names must match, and the categories must either both be null or be equal.
            return this.category != null
                    && this.category.equals(last.category)
                    || this.category == null
                    && last.category == null;
        }

        return false;
    }

    public final void draw(Graphics g, int x, int y, int w, int h) {
        if (this.image == null) {
            return;
        }
        // Anchor 3 is HCENTER|VCENTER, so with x 10 and w 40 the image is centred at 30.
        g.drawImage(this.image, x + w / 2, y + h / 2, 3);
    }
}
