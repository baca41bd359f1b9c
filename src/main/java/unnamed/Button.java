package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A leaf-level {@link UiComponent} that draws a single-line of text or a list of icon images.
 *
 * <h3>Text mode</h3>
 * When {@link #icons} is {@code null} and {@link #label3} (a {@link RichText}) is non-null,
 * the widget renders its text centred within its bounds. The text colour is chosen based on
 * key-chain state: highlighted colour when the key-chain is active, plain text colour otherwise.
 * <p>
 * When {@link #selected} is {@code true}, the inner area is filled ({@link #borderColor} when the
 * key-chain is active, {@link #backgroundColor} otherwise) and a one-pixel inset rectangle is drawn
 * for each entry of the active border colour array.
 * </p>
 *
 * @see RichText
 * @see UiComponent
 */
public final class Button extends UiComponent {

	/** Icon images drawn centred in the button; {@code null} in text mode. */
	public Image icons[] = null; // image set

	/** Rich-text label displayed when the button is in text mode; {@code null} otherwise. */
	public RichText label3 = null; // body text

	/** Colour used for the text label when the key-chain is not active. */
	public int textColor4 = 0xE4D2AE; // text color

	/** Colour used for the text label when the key-chain is active. */
	public int highlightColor = 0xFFFFFF; // highlight color

	/** Fill colour of the button's background when {@link #selected} and the key-chain is not active. */
	public int backgroundColor = 0x0F3123; // fill color

	/** Fill colour used inside the border when the key-chain is active. */
	public int borderColor = 0x2A9287; // border color

	/**
	 * Border-pixel colour array used when the key-chain <em>is</em> active.
	 * Each index produces a single-pixel inset rectangle.
	 */
	public int borderColors2[] = { 0x1A543C };

	/**
	 * Border-pixel colour array used when the key-chain is <em>not</em> active.
	 * Each index produces a single-pixel inset rectangle.
	 */
	public int focusBorderColors[] = { 0x1A543C };

	/** When {@code false}, only the background and border are drawn. */
	public boolean animated = true;

	/** Number of frames used to time one animation cycle. */
	private int frameCount = 16; // count

	/** When {@code true}, enables {@link #repeatCount}-based blinking of the content. */
	private boolean limited = false; // repeat limit

	/**
	 * Number of blink cycles: {@code -1} means unlimited; any other value is the
	 * number of complete cycles after which the content stays visible.
	 */
	private int repeatCount = 1; // repeat count (-1=infinite)

	/** Running count of completed animation cycles. */
	private int playedCount = 0; // played count

	/** When {@code true}, draws left/right arrow icons beside the button while it is selected. */
	public boolean showArrows = false;     // show left/right arrows

	/**
	 * Constructs a button in text mode with the given string label.
	 * The button is immediately marked as {@link #selected}.
	 *
	 * @param text the display string (converted to {@link RichText} internally)
	 */
	public Button(String text) {
		super(0x11);
		this.label3 = new RichText(text);
		// Every constructor marks the button selected, so the fill and border are drawn unless
		// selected is cleared later.
		this.selected = true;
	}

	/**
	 * Constructs a button in text mode with a bitmap-font label.
	 * The button is immediately marked as {@link #selected}.
	 *
	 * @param s the bitmap string to display
	 */
	public Button(BitmapText s) {
		super(0x11);
		RichText mt = new RichText();
		mt.appendStyled(s);
		this.label3 = mt;
		this.selected = true;
	}

	/**
	 * Constructs an empty button with no label.
	 * The button is immediately marked as {@link #selected}.
	 */
	public Button() {
		super(0x11);
		this.selected = true;
	}

	/**
	 * Renders the button at {@code (posX, posY)}:
	 * <ol>
	 *   <li>Increments {@link #frameCounter} (modulo {@link #frameCount}).</li>
	 *   <li>Sets a clip rectangle to the button bounds.</li>
	 *   <li>If {@link #selected}: fills the inner area with the appropriate fill colour,
	 *       then draws one-pixel inset rectangles for each entry in the active border colour array.</li>
	 *   <li>If {@link #animated} is {@code false}: restores the clip and returns after the border.</li>
	 *   <li>If {@link #limited}: hides the content during the first half of each cycle, forever when
	 *       {@link #repeatCount} is {@code -1}, otherwise until {@link #repeatCount} cycles have played.</li>
	 *   <li>In image mode: draws each of the {@link #icons} centred within the bounds.</li>
	 *   <li>In text mode: sets {@link RichText#currentColor} to {@link #textColor4} (text mode)
	 *       or {@link #highlightColor} (key-chain active) and draws centred at
	 *       {@code (posX + width/2, posY + height/2)}.</li>
	 *   <li>Restores the clip.</li>
	 *   <li>If {@link #showArrows} is set and the button is selected: draws {@link GameState#arrowImage}
	 *       as-is at the left edge, and again with transform 2 at the right edge.</li>
	 * </ol>
	 *
	 * @param g    the {@link Graphics} context
	 * @param posX left edge of the painting region in pixels
	 * @param posY top edge of the painting region in pixels
	 */
	public final void paint(Graphics g, int posX, int posY) {
		// The counter wraps every frameCount paint calls, and that wrap defines one blink cycle.
		this.frameCounter = (this.frameCounter + 1) % this.frameCount; // update counter
		// The caller's clip is saved so that every return below can restore it.
		int saveCX = g.getClipX(), saveCY = g.getClipY(), saveCW = g.getClipWidth(), saveCH = g.getClipHeight();

		g.clipRect(posX, posY, this.getWidth(), this.getHeight());

		// fill area and draw frame border (border col : focus/selected col)
		if (this.selected) {
			// The fill is inset by the length of the non-active border array even when the active
			// array is drawn. Arrays of different lengths would leave a gap or overlap.
			int bWidth = this.focusBorderColors.length;

			g.setColor(this.isKeyChainEnabled() ? this.borderColor : this.backgroundColor); // inner fill
			g.fillRect(posX + bWidth, posY + bWidth, this.getWidth() - (bWidth << 1), this.getHeight() - (bWidth << 1));

			int bclr[] = this.isKeyChainEnabled() ? this.borderColors2 : this.focusBorderColors;

			for (int a = 0; a < bclr.length; a++) {
				g.setColor(bclr[a]);
				// Border ring a is inset by a pixels on each side, and the size is reduced by 2a +
				// 1 because drawRect covers width + 1 pixels.
				g.drawRect(posX + a, posY + a, this.getWidth() - (a * 2 + 1), this.getHeight() - (a * 2 + 1));
			}
		}

		// content disabled: background only
		if (!this.animated) {
			// The early return must restore the clip, otherwise later drawing stays confined to
			// this button.
			g.setClip(saveCX, saveCY, saveCW, saveCH);
			return;
		}

		// apply blink repeat limit
		if (this.limited) {
			// With -1 the content is hidden for the first half of every cycle, forever. With
			// frameCount 16, frames 0..7 are hidden and 8..15 shown.
			if (this.repeatCount == -1) {
				if (frameCounter < frameCount / 2) {
					g.setClip(saveCX, saveCY, saveCW, saveCH);
					return; // hidden during first half of the cycle
				}
			} else if (this.playedCount < this.repeatCount) {
				// Once playedCount reaches repeatCount this check is skipped and the content is
				// always drawn.
				if (frameCounter < frameCount / 2) {
					g.setClip(saveCX, saveCY, saveCW, saveCH);
					return; // hidden during first half of the cycle
				}
				// A cycle is counted only on its last frame, so the content blinks repeatCount
				// full times and then stays visible.
				if (frameCounter == frameCount - 1)
					this.playedCount++;
			}
		}

		// draw image icons
		if (this.icons != null) {
			for (int i = 0; i < this.icons.length; i++) {
				if (this.icons[i] != null)
					g.drawImage(this.icons[i], posX + this.getWidth() / 2 - this.icons[i].getWidth() / 2,
							posY + this.getHeight() / 2 - this.icons[i].getHeight() / 2, 20);
			}
		}

		// text type (icon == null)
		else if (this.label3 != null) {
			label3.currentColor = this.isKeyChainEnabled() ? this.highlightColor : this.textColor4;
			this.label3.paint(g, posX + this.getWidth() / 2, posY + this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		}

		// The clip is restored before the arrows are drawn because they sit outside the button's
		// bounds.
		g.setClip(saveCX, saveCY, saveCW, saveCH);

		// draw arrows for current item
		if (this.showArrows && this.selected)
		{	g.drawImage(GameState.arrowImage, posX - GameState.arrowImage.getWidth(),
					posY + this.getHeight() / 2 - GameState.arrowImage.getHeight() / 2, 20);
			// draw opposite side arrow
			DrawUtil.drawImage(g, GameState.arrowImage, 2, posX + this.getWidth(),
					posY + this.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
		}
	}

	/**
	 * Returns the button's label text, or {@code null} if no {@link #label3} is set.
	 *
	 * @return the plain-text string of {@link #label3}
	 */
	public final String getText() {
		if (this.label3 == null)
			return null;
		return this.label3.toString();
	}

	/**
	 * Replaces the displayed label with a new bitmap-font string.
	 * The previous label is discarded and a new {@link RichText} is built from {@code s}.
	 *
	 * @param s the new bitmap string; ignored if {@code null}
	 */
	public final void setText(BitmapText s) {
		// A null argument keeps the current label rather than clearing it.
		if (s == null)
			return;
		RichText mt = new RichText();
		mt.appendStyled(s);
		this.label3 = mt;
	}

	/**
	 * Replaces the displayed label with a new plain-text string.
	 * Ignored if {@code s} is {@code null}.
	 *
	 * @param s the new label string
	 */
	public final void setText(String s) {
		if (s == null)
			return;
		this.label3 = new RichText(s);
	}

	/**
	 * Enables animation repeat limiting.
	 * Sets {@link #limited} to {@code true} regardless of the argument.
	 *
	 * @param b not used
	 */
	public final void enableLimit(boolean b) {
		// The argument is ignored, so limiting can only be switched on, never off.
		this.limited = true;
	}

	/**
	 * Sets {@link #repeatCount} to {@code -1}, making the blinking loop indefinitely.
	 */
	public final void setInfinite() {
		this.repeatCount = -1;
	}
}
