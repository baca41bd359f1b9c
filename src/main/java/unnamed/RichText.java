/*
 * Holds one line of rich text as an array of TextSegment objects, built by direct append calls or
 * by parsing markup in which backslash and # codes produce image, sprite, colour, outline and
 * other control segments. The append methods go through addElement or appendAll, which grow the
 * array by copying and run adopt so totalWidth and lineHeight include each new segment. paint
 * advances two per-call counters, one pacing the blinking of frozen text and one pacing colour
 * cycling, offsets the start point by the anchor and draws segments left to right. wrap rebuilds
 * the segments into several RichText lines no wider than a given width.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single line of mixed segments (text runs, colour changes, images, sprites) laid out left to
 * right; totalWidth and lineHeight are kept in step by addElement and appendAll.
 */
public final class RichText {

    /**
     * Font used for markup characters, merged runs and line breaks; the constructor takes it from
     * DrawUtil.font.
     */
    public Font font;
    
    /** Cycles currentColor between the values in cycleColors. */
    public boolean colorCycle;
    
    public int currentColor;
    
    /**
     * Colours stepped through in order when colorCycle is set; paint copies
     * cycleColors[colorIndex] into currentColor on each call.
     */
    public int[] cycleColors;
    
    /**
     * Null until the first segment is added, which size, paint, wrap and toString treat as empty;
     * each growth allocates a new, longer array and copies the old references across.
     */
    private TextSegment[] elements;
    /**
     * Tallest segment height and sum of segment widths, both kept by adopt; paint uses them to
     * honour the anchor.
     */
    public int lineHeight;
    public int totalWidth;
    
    /**
     * Counts paint calls modulo cyclePeriod; while frozen the text is skipped during the first
     * half of each period.
     */
    private int tick;
    private byte cyclePeriod;
    /**
     * Set by freeze; turns on the skip-half-period logic in paint.
     */
    private boolean frozen;
    
    /** If this is -1, the text will flash continuously. */
    private int flashLimit;
    /**
     * Number of blink periods completed while frozen, compared against flashLimit.
     */
    private int flashCount;
    
    /**
     * Counts paint calls modulo flashPeriod; it paces colour cycling, so colorIndex advances once
     * every flashPeriod calls.
     */
    private int flashPeriod;
    private int flashTick;
    
    private int colorIndex; // used internally to cycle currentColor

    public RichText() {
        font = DrawUtil.font;
        colorCycle = false;
        currentColor = 0xffffff; // default is white
        cycleColors = new int[] {
            0xff0000, // red
            0x00ff00, // green
            0xffff00 // yellow
        }; // you can have your own default colors by setting this outside the constructor
        elements = null;
        lineHeight = 0;
        totalWidth = 0;
        
        tick = 0;
        // With 16, frozen text is hidden for about 8 calls and shown for 8.
        cyclePeriod = 16;
        frozen = false;
        
        flashLimit = 1;
        flashCount = 0;
        
        // With 20, cycling text changes colour every 20 paint calls.
        flashPeriod = 20;
        flashTick = 0;
    }
    
    public RichText(BitmapText bitmapText) {
        this();
        appendStyled(bitmapText);
    }

    public RichText(String markupString) {
        this();
        appendMarkup(markupString);
    }

    /* Returns the number of TextSegments in this RichText. */
    public final int size() {
        return (elements == null) ? 0 : elements.length;
    }

    public final void appendText(String s, int style) {
        addElement(new TextSegment(s, style, this));
    }

    public final void appendColoredText(String s, int style, int color) {
        // the text is added with the given style and color
        addElement(new TextSegment(s, style, color, this));
    }

    public final void appendStyled(BitmapText bt) {
        if(bt == null) {
            return;
        }
        addElement(new TextSegment(bt, this));
    }

    public final void appendStyledAt(BitmapText bt, int x) {
        if(bt == null) {
            return;
        }

        addElement(new TextSegment(bt, x, this));
    }

    public final void appendAll(RichText rt) {
        if(rt == null || rt.elements == null) {
            return;
        }
        
        // The copy shares rt's elements array, so i.elements is rt.elements itself and only serves
        // as the source of the references.
        RichText i = rt.shallowCopy();

        // When this text is empty the new array is just a copy of rt's; in both branches the
        // TextSegment objects are the same ones rt holds, so both texts then draw shared segment
        // objects.
        if(elements == null) {
            elements = new TextSegment[i.elements.length];
            System.arraycopy(i.elements, 0, elements, 0, i.elements.length);
            adoptSegments(i.elements);
            return;
        }

        TextSegment[] nTSA = new TextSegment[elements.length +
                i.elements.length];
        System.arraycopy(elements, 0, nTSA, 0, elements.length);
        System.arraycopy(i.elements, 0, nTSA, elements.length,
                i.elements.length);
        elements = nTSA;
        adoptSegments(i.elements);
    }

    /** Points appended segments at this RichText and updates totalWidth and lineHeight. */
    private void adoptSegments(TextSegment[] segs) {
        for(int k = 0; k < segs.length; k++) {
            adopt(segs[k]);
        }
    }
    
    /** Shallow copy for appendAll(). */
    private RichText shallowCopy() {
        RichText newRichText = new RichText();
        newRichText.font = font;
        newRichText.elements = elements;
        newRichText.totalWidth = totalWidth;
        newRichText.lineHeight = lineHeight;
        newRichText.currentColor = currentColor;
        return newRichText;
    }

    /**
     * Turns markup into segments: parseToken reads each code, and a plain character, colour code,
     * outline code or type 4 segment absorbs the plain characters after it into one string segment
     * until a newline, a non-plain token, the end of input, a closing '#' (colour only) or a
     * backslash-p. Example: "#FF0000Hi#" yields one type 3 segment with text "Hi" and sub-type 10,
     * covering all ten characters.
     */
    private void parseMarkup(String markup, Image[] images, Animation[] sprites) {
        if(markup == null) {
            return;
        }

        if(markup.equals("")) {
            return;
        }

        TextSegment tmpSegment;

        // The loop relies on parseToken never returning null here, since i is always below
        // markup.length(); each token's sub-type is the number of markup characters it was
        // parsed from, and must be non-zero or the loop would not advance.
        for(int i = 0; i < markup.length();) {
            tmpSegment = parseToken(markup, i, font, images, sprites);
            // i now points past the token; characters merged below move i forward themselves.
            i += tmpSegment.getSubType();

            // A newline is kept as its own segment so that wrap can recognise it.
            if(tmpSegment.getType() == 0 &&
                    ((Character)tmpSegment.values[0]).charValue() == '\n') {
                addElement(tmpSegment);
                continue;
            }

            switch(tmpSegment.getType()) {
                // add following plain characters into this segment as long as
                //  they are not a line break

                case 0:
                case 3:
                case 4:
                case 8: {
                    // j scans ahead on its own index while i moves in step with each absorbed
                    // character, so the outer loop resumes right after the run.
                    int j = i;
                    while(true) {
                        TextSegment nextSegment;
                        // Stopping on any non-plain token leaves it unconsumed; for instance '#'
                        // followed by six hex digits parses as a new colour code and starts the
                        // next segment rather than closing this one.
                        if(j >= markup.length() ||
                                (nextSegment = parseToken(markup, j, font, images, sprites)).getType() != 0 ||
                                ((Character)nextSegment.values[0]).charValue() == '\n') {
                            break;
                        }
                        j += nextSegment.getSubType();

                        char cTmp = ((Character)nextSegment.values[0]).charValue();

                        // a '#' closes a color segment
                        if(cTmp == '#' && tmpSegment.getType() == 3) {
                            // The '#' is counted in the sub-type and consumed through i, but is
                            // not added to the text.
                            tmpSegment.setSubType(tmpSegment.getSubType() + 1);
                            i++;
                            break;
                        }
                        // "\p" ends the segment
                        else if(cTmp == '\\' && j < markup.length() &&
                                markup.charAt(j) == 'p' &&
                                tmpSegment.getType() != 4) {
                            tmpSegment.setSubType(tmpSegment.getSubType() + 2);
                            i += 2;
                            break;
                        }

                        Font tmpFont = font;

                        if(tmpSegment.getType() == 3 ||
                                tmpSegment.getType() == 8 ||
                                tmpSegment.getType() == 0 ||
                                tmpSegment.getType() == 4) {
                            // A lone plain character becomes a type 4 string segment on its first
                            // merge; its Character value is turned into a String so further
                            // characters can be appended.
                            if(tmpSegment.getType() == 0) {
                                tmpSegment.setType((byte)4);
                                tmpSegment.values[0] = "" + tmpSegment.values[0];
                            }

                            tmpSegment.values[0] = ((String)tmpSegment.values[0]) + cTmp;

                            tmpSegment.setSubType(tmpSegment.getSubType() + 1);

                            switch(tmpSegment.getType()) {
                                case 3:
                                case 4:
                                    // Width grows by each character's advance; outline text (type
                                    // 8) adds 2 per character and is 2 pixels taller, so "ab" with
                                    // 6-pixel glyphs gives width 16.
                                    tmpSegment.width += tmpFont.charWidth(cTmp);
                                    tmpSegment.setHeight(tmpFont.getHeight());
                                    break;
                                case 8:
                                    tmpSegment.width += tmpFont.charWidth(cTmp) + 2;
                                    tmpSegment.setHeight(tmpFont.getHeight() + 2);
                                    break;
                            }
                        }
                        i++;
                    }
                    break;
                }

                default:
            }

            addElement(tmpSegment);
        }
    }

    public final void appendMarkup(String markup) {
        // images and sprites are passed as null, so here \iNN and \aNN codes always resolve to the
        // type 4 fallback segment.
        parseMarkup(markup, null, null);
    }

    public final void appendLineBreak(final char newLineChar) {
        // Built the same way parseToken builds a plain character, using this text's font.
        addElement(new TextSegment('\n', font, this));
    }

    public final void appendImage(Image image) {
        if(image == null) {
            return;
        }
        addElement(new TextSegment(image, this));
    }

    public final void appendSprite(Animation sprite) {
        if(sprite == null) {
            return;
        }
        addElement(new TextSegment(sprite, this));
    }

    /**
     * Copies into an array one slot longer on every call, so appending n segments copies O(n
     * squared) references in total; null is ignored.
     */
    private void addElement(TextSegment seg) {
        if(seg == null) {
            return;
        }

        if(elements == null) {
            elements = new TextSegment[1];
            elements[0] = seg;
        }
        else {
            TextSegment[] nArray = new TextSegment[elements.length + 1];
            System.arraycopy(elements, 0, nArray, 0, elements.length);
            nArray[nArray.length - 1] = seg;
            elements = nArray;
        }
        adopt(seg);
    }

    /**
     * Widths add up while height keeps the maximum: segments 10 wide and 8 high then 20 wide and
     * 12 high give totalWidth 30 and lineHeight 12.
     */
    private void adopt(TextSegment seg) {
        TextSegment.setContext(seg, this);
        totalWidth += seg.width;
        lineHeight = Math.max(lineHeight, seg.getHeight());
    }

    public final void paint(Graphics g, final int x, final int y, final int anchor) {
        int nx = x;
        int ny = y;

        if(elements == null) {
            return;
        }

        // Both counters advance once per paint call, so blinking and colour changes are timed in
        // frames rather than clock time.
        tick = (tick + 1) % cyclePeriod;
        flashTick = (flashTick + 1) % flashPeriod;

        // With flashLimit -1 frozen text is skipped for the first half of every period
        // indefinitely; with a limit it blinks the same way until flashCount reaches flashLimit,
        // then draws steadily.
        if(frozen) {
            if(flashLimit == -1) {
                if(tick < cyclePeriod / 2) {
                    return;
                }
            } else if(flashCount < flashLimit) {
                if(tick < cyclePeriod / 2) {
                    return;
                }
                
                // increase the number of times this has flashed
                if(tick == cyclePeriod - 1) {
                    flashCount++;
                }
            }
        }

        // Anchoring uses the cached totals: x of 100 with HCENTER and totalWidth 60 starts drawing
        // at 70.
        if((anchor & Graphics.HCENTER) != 0) {
            nx -= totalWidth / 2;
        }
        else if((anchor & Graphics.RIGHT) != 0) {
            nx -= totalWidth;
        }

        if((anchor & Graphics.VCENTER) != 0) {
            ny -= lineHeight / 2;
        }
        else if((anchor & Graphics.BOTTOM) != 0) {
            ny -= lineHeight;
        }
        
        // cycle colorful text
        if(colorCycle) {
            if(cycleColors != null) {
                if(flashTick == flashPeriod - 1) {
                    colorIndex = (colorIndex + 1) % cycleColors.length;
                }
                
                currentColor = cycleColors[colorIndex];
            }
        }

        // Each segment is drawn top-left at the running x, and the next one starts after its
        // width.
        for(int i = 0; i < elements.length; i++) {
            elements[i].draw(g, nx, ny, Graphics.TOP | Graphics.LEFT);
            nx += elements[i].width;
        }
    }

    /**
     * Returns null only for null input; an empty string yields an empty RichText.
     */
    public static RichText fromMarkup(String markup) {
    	if(markup == null) {
    		return null;
    	}
    	
    	RichText richText = new RichText();
    	richText.appendMarkup(markup);
    	
    	return richText;
    }

    /**
     * Reads one token at offset: each recognised backslash or # code becomes a media or control
     * segment, and the control codes here set their sub-type to their length in characters. A code
     * needs all its digits inside the string, otherwise its first character is taken as plain
     * text. Returns null only for null s or an offset outside the string.
     */
    private TextSegment parseToken(String s, int offset, Font font, Image[] images, Animation[] sprites) {
        if(s == null) {
            return null;
        }

        if(offset < 0 || offset >= s.length()) {
            return null;
        }

        char token = s.charAt(offset);

        TextSegment tmpSegment;

        if(token == '\\' && offset + 3 < s.length() &&
                s.charAt(offset + 1) == 'i' &&
                DrawUtil.isDecimalDigit(s.charAt(offset + 2)) &&
                DrawUtil.isDecimalDigit(s.charAt(offset + 3))) {

            //\\iNN
            // i = image
            int imageNumber = Integer.parseInt("" + s.charAt(offset + 2) +
                    s.charAt(offset + 3));

            Image image = null;
            // Two decimal digits give an index from 0 to 99; a null array, an out-of-range index
            // or a null entry gives the type 4 fallback segment.
            if(images != null && imageNumber >= 0 && imageNumber < images.length) {
                image = images[imageNumber];
            }

            if(image != null) {
                tmpSegment = new TextSegment(image, this);
            }
            else {
                // image not found
                tmpSegment = new TextSegment(4, this);
            }
        }
        else if(token == '\\' && offset + 3 < s.length() &&
                s.charAt(offset + 1) == 'a' &&
                DrawUtil.isDecimalDigit(s.charAt(offset + 2)) &&
                DrawUtil.isDecimalDigit(s.charAt(offset + 3))) {

            //\\aNN
            // a = animation
            int animationNumber = Integer.parseInt("" + s.charAt(offset + 2) +
                    s.charAt(offset + 3));

            Animation animation = null;
            if(sprites != null && animationNumber >= 0 && animationNumber < sprites.length) {
                animation = sprites[animationNumber];
            }

            if(animation != null) {
                tmpSegment = new TextSegment(animation, this);
            }
            else {
                // animation not found
                tmpSegment = new TextSegment(4, this);
            }
        }
        else if(token == '\\' && offset + 2 < s.length() &&
                s.charAt(offset + 1) == 's' &&
                DrawUtil.isDecimalDigit(s.charAt(offset + 2))) {

            //\\sN

            int animationNumber = Integer.parseInt("" + s.charAt(offset + 2));

            // The single digit selects an action of GameState.faceSprite; a null result falls back
            // to new TextSegment(3, this).
            Animation animation = GameState.faceSprite.getAction(animationNumber, false);

            if(animation != null) {
                tmpSegment = new TextSegment(animation, this);
            }
            else {
                // sprite not found
                tmpSegment = new TextSegment(3, this);
            }
        }
        else if(token == '#' && offset + 6 < s.length() &&
                DrawUtil.isHexDigit(s.charAt(offset + 1)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 2)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 3)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 4)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 5)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 6))) {

            //#RRGGBB

            tmpSegment = new TextSegment((byte)3, this);

            // Control codes take no space: width and height are zeroed, so adopt leaves totalWidth
            // and lineHeight unchanged.
            tmpSegment.setSubType(7);
            tmpSegment.width = 0;
            tmpSegment.setHeight(0);

            int fontColor = Integer.parseInt("" + s.charAt(offset + 1) +
                    s.charAt(offset + 2) + s.charAt(offset + 3) +
                    s.charAt(offset + 4) + s.charAt(offset + 5) +
                    s.charAt(offset + 6), 16);

            // values[1] holds the parsed colour; values[0] starts as an empty string that
            // parseMarkup extends with the following text.
            tmpSegment.values = new Object[2];
            tmpSegment.values[0] = "";
            tmpSegment.values[1] = new Integer(fontColor);
        }
        else if(token == '\\' && offset + 3 < s.length() &&
                s.charAt(offset + 1) == 'b' &&
                DrawUtil.isHexDigit(s.charAt(offset + 2)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 3))) {

            //\\bFF

            int radius = Integer.parseInt("" + s.charAt(offset + 2) +
                    s.charAt(offset + 3), 16);

            tmpSegment = new TextSegment((byte)6, this);
            tmpSegment.setSubType(4);
            tmpSegment.width = 0;
            tmpSegment.setHeight(0);

            tmpSegment.values = new Object[1];
            // Two hex digits give a value from 0 to 255.
            tmpSegment.values[0] = new Integer(radius);
        }
        else if(token == '\\' && offset + 5 < s.length() &&
                s.charAt(offset + 1) == 'm' &&
                DrawUtil.isHexDigit(s.charAt(offset + 2)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 3)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 4)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 5))) {

            //\\mFFFF

            int params = Integer.parseInt("" + s.charAt(offset + 2) +
                    s.charAt(offset + 3) + s.charAt(offset + 4) +
                    s.charAt(offset + 5), 16);

            tmpSegment = new TextSegment((byte)7, this);
            tmpSegment.setSubType(6);
            tmpSegment.width = 0;
            tmpSegment.setHeight(0);

            tmpSegment.values = new Object[1];
            // Four hex digits give a value from 0 to 65535 packed into one int.
            tmpSegment.values[0] = new Integer(params);
        }
        else if(token == '\\' && offset + 3 < s.length() &&
                s.charAt(offset + 1) == 'e' &&
                DrawUtil.isHexDigit(s.charAt(offset + 2)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 3))) {

            //\\eFF

            int amount = Integer.parseInt("" + s.charAt(offset + 2) +
                    s.charAt(offset + 3), 16);

            tmpSegment = new TextSegment((byte)9,
                    this);
            tmpSegment.setSubType(4);
            tmpSegment.width = 0;
            tmpSegment.setHeight(0);

            tmpSegment.values = new Object[1];
            tmpSegment.values[0] = new Integer(amount);
        }
        else if(token == '\\' && offset + 13 < s.length() &&
                s.charAt(offset + 1) == 'o' &&
                DrawUtil.isHexDigit(s.charAt(offset + 2)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 3)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 4)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 5)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 6)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 7)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 8)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 9)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 10)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 11)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 12)) &&
                DrawUtil.isHexDigit(s.charAt(offset + 13))) {

            //\\oRRGGBBRRGGBB

            tmpSegment = new TextSegment((byte)8,
                    this);
            tmpSegment.setSubType(14);
            tmpSegment.width = 0;
            tmpSegment.setHeight(0);

            int fontLineColor = Integer.parseInt("" + s.charAt(offset + 2) +
                    s.charAt(offset + 3) + s.charAt(offset + 4) +
                    s.charAt(offset + 5) + s.charAt(offset + 6) +
                    s.charAt(offset + 7), 16);

            int fontColor = Integer.parseInt("" + s.charAt(offset + 8) +
                    s.charAt(offset + 9) + s.charAt(offset + 10) +
                    s.charAt(offset + 11) + s.charAt(offset + 12) +
                    s.charAt(offset + 13), 16);

            // The first six hex digits go to values[1] and the last six to values[2]; values[0]
            // collects the following text like a colour code.
            tmpSegment.values = new Object[3];
            tmpSegment.values[0] = "";
            tmpSegment.values[1] = new Integer(fontLineColor);
            tmpSegment.values[2] = new Integer(fontColor);
        }
        else {
            // Anything else, including a backslash or # without a complete code, becomes a
            // one-character segment.
            tmpSegment = new TextSegment(token, font, this);
        }

        return tmpSegment;
    }

    /**
     * Splits the segments into lines that fit width. Example: width 100 and segment widths 40, 50,
     * 30: the third overflows at 120, so splitToWidth(10, 100) is asked for a piece that fits the
     * remaining 10 pixels, and whatever is left over starts the next line with its own width.
     */
    public final RichText[] wrap(int width) {
        if(elements == null) {
            // An empty text is returned as its only line, the same object rather than a copy.
            return new RichText[]{this};
        }

        int targetWidth = 0;
        Vector linesVector = new Vector();

        RichText currentLine = new RichText();
        currentLine.currentColor = this.currentColor;

        for(int i = 0; i < elements.length; i++) {
            // A newline closes the current line; the newline segment is not put on any line, but
            // its width seeds the next line's running width.
            if(elements[i].getType() == 0 &&
                    ((Character)elements[i].values[0]).charValue() == '\n') {
                linesVector.addElement(currentLine);
                currentLine = new RichText();
                currentLine.currentColor = this.currentColor;
                targetWidth = elements[i].width;
            }
            else if(targetWidth + elements[i].width > width) {
                // splitToWidth gets the space left on this line and the full width for later
                // lines; index 0 fits here and may be null, each middle entry gets a line of its
                // own, and the last entry starts the next line.
                TextSegment[] spanningElements = elements[i].splitToWidth(width - targetWidth, width);

                if(spanningElements[0] != null) {
                    currentLine.addElement(spanningElements[0]);
                }

                linesVector.addElement(currentLine);

                for(int j = 1; j < spanningElements.length - 1; j++) {
                    currentLine = new RichText();
                    currentLine.currentColor = this.currentColor;
                    currentLine.addElement(spanningElements[j]);
                    linesVector.addElement(currentLine);
                }

                currentLine = new RichText();
                currentLine.currentColor = this.currentColor;
                currentLine.addElement(spanningElements[spanningElements.length - 1]);

                targetWidth = spanningElements[spanningElements.length - 1].width;
            }
            else {
                targetWidth += elements[i].width;
                // The segment is shared with this text; addElement adopts it into the line object.
                currentLine.addElement(elements[i]);
            }
        }

        // A final line whose segments add up to zero width, such as only colour codes, is dropped.
        if(targetWidth != 0) {
            linesVector.addElement(currentLine);
        }

        // Null is returned when no line was produced, for example for a text made only of
        // zero-width segments.
        if(linesVector.size() == 0) {
            return null;
        }

        RichText[] lines = new RichText[linesVector.size()];

        for(int i = 0; i < lines.length; i++) {
            lines[i] = (RichText)linesVector.elementAt(i);
        }

        return lines;
    }

    public static RichText[] fromMarkups(String[] markups) {
        // Null or empty entries become the literal text "null", so each result is a non-null
        // RichText; a null markups array throws NullPointerException.
        RichText[] results = new RichText[markups.length];

        for(int i = 0; i < results.length; i++) {
            String tmpMarkup = markups[i];

            if(tmpMarkup == null || tmpMarkup.length() == 0) {
                tmpMarkup = "null";
            }

            results[i] = RichText.fromMarkup(tmpMarkup);
        }

        return results;
    }

    /**
     * No bounds check: x must be below size(), and an empty text, whose elements is null, throws
     * NullPointerException.
     */
    public final TextSegment getElement(int x) {
        return elements[x];
    }

    public final String toString() {
        if(elements == null) {
            return "";
        }

        String result = "";
        for(int i = 0; i < elements.length; i++) {
            result += elements[i];
        }

        return result;
    }

    /* Inserts a TextSegment before the given index. */
    public final void insertElement(int index, TextSegment element) {
        // An index equal to the length appends; when the text is empty any non-negative index puts
        // the segment first.
        if(index < 0 || elements != null && index > elements.length ||
                element == null) {
            return;
        }

        if(elements == null) {
            elements = new TextSegment[1];
            elements[0] = element;
            return;
        }

        // Unlike addElement this does not call adopt, so totalWidth, lineHeight and the segment's
        // context are left unchanged.
        TextSegment[] nArray = new TextSegment[elements.length + 1];
        System.arraycopy(elements, 0, nArray, 0, index);
        nArray[index] = element;
        System.arraycopy(elements, index, nArray, index + 1,
                elements.length - index);
        elements = nArray;
    }

    /* Makes the text flash when true, and stops it when false. */
    public final void freeze(boolean b) {
        frozen = b;
    }

    /**
     * A value of -1 makes frozen text blink without end; a value n lets it blink n times before it
     * is drawn steadily.
     */
    public final void resetFlashCount(int value) {
        // Restarts the flash count with the given limit.
        flashCount = 0;
        flashLimit = value;
    }
}
