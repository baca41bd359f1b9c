package unnamed;

import game.main.MainCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Renders text with the 1-bpp glyphs of a {@link BitmapFont}. Supports automatic horizontal scrolling when text width
 * exceeds {@link #scrollWidth}.
 *
 * Each character is converted to a {@code byte[]} bit-array on construction. Width is determined at construction by
 * iterating all characters with {@link BitmapFont#isAscii}.
 *
 * @see BitmapFont
 */
public final class BitmapText {

	/** Pre-converted glyph bit-arrays; index matches character position in {@link #text}. */
	private byte[][] glyphs = null; // char bitmap data

	/** Source font used to decode individual glyphs. */
	private BitmapFont font = null; // associated font

	/** Total rendered width of the text in pixels, measured at construction. */
	private int textWidth = 0;

	/** Maximum pixel width before auto-scrolling activates. Default is full screen width. */
	public int scrollWidth = MainCanvas.screenWidth; // scroll win width

	/** Current horizontal scroll offset in pixels. */
	private int scrollOffset = 0;

	/** The raw string displayed by this instance. */
	private String text;

	/**
	 * Creates a new BitmapText and pre-converts each character to a bit-array.
	 *
	 * <p>
	 * ASCII characters count as {@code font.getWidth() / 2} towards {@link #textWidth}; non-ASCII characters are
	 * counted at full width.
	 *
	 * @param txt the string to render; may be {@code null} (no glyphs are created)
	 * @param fnt the font to use
	 */
	public BitmapText(String txt, BitmapFont fnt) {
		text = txt;
		font = fnt;

		// A null text leaves glyphs null, so every draw call returns without drawing and the width
		// stays 0.
		if (txt != null) {
			glyphs = new byte[text.length()][];

			for (int i = 0; i < txt.length(); i++) {
				char c = txt.charAt(i);
				glyphs[i] = fnt.getGlyph(c);
				// ASCII characters take half the font width. For example, with a 12 px font "Ab"
				// plus one full-width character measures 6 + 6 + 12 = 24 px.
				textWidth += (BitmapFont.isAscii(c) ? fnt.getWidth() / 2 : fnt.getWidth());
			}
		}
	}

	/**
	 * Draws the text with a one-pixel outline.
	 *
	 * <p>
	 * The position is first moved by one pixel right and down. The outline is drawn at {@code (x±1, y) / (x, y±1)}
	 * using {@code outlineColor}, and the final pass draws at the position itself in {@code color}.
	 *
	 * @param g            Graphics context
	 * @param outlineColor outline colour (RGB)
	 * @param color        body text colour (RGB)
	 * @param posX         logical X position
	 * @param posY         logical Y position
	 * @param anchor       Graphics.TOP Graphics.LEFT Graphics.BOTTOM ...
	 */
	public final void drawOutlined(Graphics g, int outlineColor, int color, int posX, int posY, int anchor) {
		if (glyphs == null)
			return;

		// The one-pixel shift keeps the left and top outline copies from landing one pixel outside
		// the requested position.
		posX += 1;
		posY += 1;

		g.setColor(outlineColor);

		// Drawing four copies offset by one pixel left, right, down and up builds the outline. The
		// body pass comes last so it covers their centre.
		int offset = scrollOffset;
		drawGlyphs(g, (posX - 1), posY, anchor);
		scrollOffset = offset;
		drawGlyphs(g, (posX + 1), posY, anchor);
		scrollOffset = offset;
		drawGlyphs(g, posX, (posY + 1), anchor);
		scrollOffset = offset;
		drawGlyphs(g, posX, (posY - 1), anchor);
		scrollOffset = offset;

		g.setColor(color);

		drawGlyphs(g, posX, posY, anchor);
	}

	/**
	 * Renders each glyph by iterating its bit-array at 1 bpp.
	 *
	 * <p>
	 * Horizontal runs of set pixels are drawn with single {@code drawLine} calls.
	 *
	 * <p>
	 * If the text is wider than {@link #scrollWidth}, the clip rect is constrained to that width and horizontal
	 * scrolling is applied at 1 px/call.
	 *
	 * <p>
	 * Glyphs shorter than {@code font.getGlyphBytes()} are half of {@code font.getWidth()} wide, so horizontal advance
	 * increments differ by glyph.
	 *
	 * @param g      Graphics context
	 * @param posX   logical X position
	 * @param posY   logical Y position
	 * @param anchor Graphics.TOP / Graphics.LEFT
	 */
	public final void drawGlyphs(Graphics g, int posX, int posY, int anchor) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		if (textWidth > scrollWidth) {
			// Clipping to the scroll window keeps the shifted text from drawing outside it; the
			// caller's clip is saved above and restored at the end.
			g.clipRect(posX, posY, scrollWidth, font.getHeight());
			// Each call advances the scroll by one pixel, so the scroll speed depends on how often
			// the text is drawn.
			scrollOffset += 1; // scroll
			// Once the whole text has scrolled past, the offset wraps to minus the window width so
			// the text re-enters from the right edge. For example, with width 200 and window 176
			// it runs 1..199, then jumps to -176.
			if (scrollOffset >= textWidth)
				scrollOffset = -scrollWidth;
			posX -= scrollOffset;
		}

		int color[] = null; // per-row colours; never set

		if (glyphs != null) {

			// Anchoring is applied after the scroll offset, so RIGHT or HCENTER shifts the
			// scrolled text by its full or half width.
			if ((anchor & Graphics.RIGHT) != 0) {
				posX -= textWidth;
			} else if ((anchor & Graphics.HCENTER) != 0) {
				posX -= (textWidth >> 1);
			}

			if ((anchor & Graphics.BOTTOM) != 0) {
				posY -= font.getHeight();
			} else if ((anchor & Graphics.VCENTER) != 0) {
				posY -= (font.getHeight() >> 1);
			}

			int xOff = posX;

			for (int n = 0; n < glyphs.length; n++) {
				byte[] glyph = glyphs[n];

				if (glyph != null) {
					int width = font.getWidth();
					int height = font.getHeight();
					int rowBytes;

					// A glyph array shorter than the full glyph size marks a half-width character,
					// which also uses the narrower row stride.
					if (glyph.length < font.getGlyphBytes()) {
						width /= 2; // short glyphs are half width
						rowBytes = font.getHalfRowBytes();
					} else {
						rowBytes = font.getRowBytes();
					}

					int rLen = 0; // run-length

					// Runs of set pixels are collected and drawn with one drawLine each instead of
					// one call per pixel.
					out: for (int y = 0; y < height; y++) {
						if (color != null && y <= color.length)
							g.setColor(color[y]);

						for (int x = 0; x < width; x++) {
							// Each row holds rowBytes bytes with the leftmost pixel in the high
							// bit. Pixel x is bit 7 - x%8 of byte x/8 within the row.
							int pos = y * rowBytes + x / 8;

							// Reading past the end of the array stops the whole glyph, not just
							// the current row.
							if (pos >= glyph.length)
								break out;

							int mask = 7 - (x % 8);
							int bit = (1 << mask);
							// check current pixel is filled?
							if ((glyph[pos] & bit) != 0) {
								++rLen;
							} else {
								if (rLen > 0) {
									// draw line
									int xE = xOff + x - 1;
									int xS = xE - rLen + 1;
									g.drawLine(xS, posY + y, xE, posY + y);
									rLen = 0;
								}
							}
						}

						// end of line
						if (rLen > 0) {
							int xE = xOff + width - 1;
							int xS = xE - rLen + 1;
							g.drawLine(xS, posY + y, xE, posY + y);
							rLen = 0;
						}
					}
				}

				// advance char position (short glyphs take half width)
				if (glyphs[n] != null && glyphs[n].length >= font.getGlyphBytes()) {
					xOff += font.getWidth();
				} else {
					xOff += font.getWidth() / 2;
				}
			}
		}

		// The clip is restored only when it was narrowed above, so text that fits never touches
		// the caller's clip.
		if (textWidth > scrollWidth) {
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}

	/**
	 * Returns the total pixel width of the text.
	 * 
	 * @return width in pixels
	 */
	public final int getWidth() {
		return textWidth;
	}

	/**
	 * Returns the glyph height in pixels.
	 * 
	 * @return height in pixels
	 */
	public final int getFontHeight() {
		return font.getHeight();
	}

	/**
	 * Returns the raw string.
	 * 
	 * @return the text string
	 */
	public final String toString() {
		return text;
	}

	/**
	 * Returns the raw string (alias for {@link #toString()}).
	 * 
	 * @return the text string
	 */
	public final String getText() {
		return text;
	}

	/**
	 * Returns the underlying font.
	 * 
	 * @return the BitmapFont used by this instance
	 */
	public final BitmapFont getFont() {
		return font;
	}
}
