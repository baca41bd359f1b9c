/*
 * Represents one piece of rich text: a character, plain, coloured or outlined string, image,
 * animation, bitmap text or image list. Its kind, subtype and height are packed into one int, its
 * width is kept in a field and its payload sits in values. The owning RichText supplies the font
 * used for measuring and the current colour used for drawing. splitToWidth breaks text-like
 * segments into pieces for line wrapping, rebuilding each piece through the constructor of the
 * same kind, and draw renders a segment with its top-left corner at the given point.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextSegment
{
	public final void setType(byte b)
	{
		// Masking with 0xFF stops a negative byte from sign-extending: without it, (byte)0x80
		// would OR in 0xFFFFFF80 and overwrite the subtype and height.
		flags &= 0xFFFFFF00;
		flags |= b & 0xFF;
	}
	public final int getType()
	{
		return flags & 0x000000FF;
	}
	public final int getSubType()
	{
		return (flags & 0x0000FF00) >> 8;
	}
	public final void setSubType(int t)
	{
		flags &= 0xFFFF00FF;
		flags |= (DrawUtil.toByte(t) & 0xFF) << 8;
	}
	public final int getHeight()
	{
		// The unsigned shift gives heights 0 to 255, matching the eight bits that setHeight keeps.
		return flags >>> 24;
	}
	public final void setHeight(int v)
	{
		flags &= 0x00FFFFFF;
		flags |= (DrawUtil.toByte(v) & 0xFF) << 24;
	}
	/** Points the segment at the RichText that now holds it, so it draws with that colour. */
	public static void setContext(TextSegment seg, RichText context)
	{
		seg.context = context;
	}
	private RichText context = null;
	// byte[1]: 类型。byte[2]: 片段子类型。byte[3]: 无效。byte[4]: 高度
	private int flags = 0;
	public int width = 0;
	public Object[] values = null;
	public static final byte TYPE_CHAR	= 0x00;
	public static final byte TYPE_IMAGE	= 0x01;
	public static final byte TYPE_ANIMATION	= 0x02;
	public static final byte TYPE_STRING	= 0x04;
	public static final byte TYPE_COLOR	= 0x03;
	public static final byte TYPE_ALIGN	= 0x09;
	public static final byte TYPE_BLT	= 0x06;
	public static final byte TYPE_RETURN	= 0x07;
	public static final byte TYPE_OCOLORSTRING	= 0x08;
	public static final byte TYPE_HYPERTEXT	= 0x05;
	public static final byte TYPE_BITMAPTEXT	= 0x0A;
	public static final byte TYPE_STRINGLIST= 0x0B;
	public static final byte SUB_TYPE_RAW	= 0x01;
	public static final byte SUB_TYPE_CACHE	= 0x04;
	public TextSegment(byte type, RichText context)
	{
		setType(type);
		this.context = context;
	}
	/**
	 * Overload choice matters: a byte constant picks the byte constructor, while an int argument
	 * builds a hypertext segment with that subtype.
	 */
	public TextSegment(int subType, RichText context)
	{
		this(TYPE_HYPERTEXT, context);
		setSubType(subType);
	}
	private TextSegment(String string, RichText context)
	{
		this(TYPE_STRING,context);
		this.values = new Object[1];
		this.values[0] = string;
		this.width = context.font.stringWidth(string);
		this.setHeight(context.font.getHeight());
	}
	public TextSegment(String string, int color, RichText context)
	{
		this(TYPE_COLOR,context);
		this.values = new Object[2];
		this.values[0] = string;
		this.values[1] = new Integer(color);
		this.width = context.font.stringWidth(string);
		this.setHeight(context.font.getHeight());
	}
	public TextSegment(String string, int color, int ocolor, RichText context)
	{
		this(TYPE_OCOLORSTRING,context);
		this.values = new Object[3];
		this.values[0] = string;
		/* FIXME: 这里不同机器上可能宽度不一样 */
		this.values[1] = new Integer(color);
		this.values[2] = new Integer(ocolor);
		// Each character gets two extra pixels and the height gets two more, so "ab" with a string
		// width of 12 becomes 16 wide.
		this.width = context.font.stringWidth(string)+(string.length()<<1);
		this.setHeight(context.font.getHeight()+2);
	}
	public TextSegment(char c, Font font, RichText context)
	{
		this(TYPE_CHAR,context);
		this.setSubType(SUB_TYPE_RAW);
		// Measured with the given font rather than the context font.
		this.width = font.charWidth(c);
		this.setHeight(font.getHeight());
		this.values = new Object[1];
		this.values[0] = new Character(c);
	}
	public TextSegment(Image img, RichText context)
	{
		this(TYPE_IMAGE,context);
		this.setSubType(SUB_TYPE_CACHE);
		this.width = img.getWidth();
		this.setHeight(img.getHeight());
		this.values = new Object[1];
		this.values[0] = img;
	}
	public TextSegment(Animation a, RichText context)
	{
		this(TYPE_ANIMATION,context);
		this.setSubType(SUB_TYPE_CACHE);
		this.width = a.getMaxWidth();
		this.setHeight(a.getMaxHeight());
		this.values = new Object[1];
		this.values[0] = a;
	}
	public TextSegment(BitmapText bmp, RichText context)
	{
		this(TYPE_BITMAPTEXT,context);
		this.width = bmp.getWidth();
		this.setHeight(bmp.getFontHeight());
		this.values = new Object[2];
		this.values[0] = bmp;
		this.values[1] = null;
	}
	public TextSegment(BitmapText fnt, int color, RichText context)
	{
		this(TYPE_BITMAPTEXT,context);
		this.width = fnt.getWidth();
		this.setHeight(fnt.getFontHeight());
		this.values = new Object[2];
		this.values[0] = fnt;
		this.values[1] = new Integer(color);
	}
	public final TextSegment[] splitToWidth(int widthLast, int widthFull)
	{
		// FIXME: 要不要检查assert(widthLast <= widthFull)?
		int tp = this.getType();
		// Non-text kinds come back as {null, this}, and a segment that fits is returned alone. A
		// leading null in any result means nothing goes on the current line.
		if(tp != TYPE_STRING && tp != TYPE_COLOR && tp != TYPE_OCOLORSTRING && tp!=TYPE_BITMAPTEXT)
			return new TextSegment[]{null, this};
		else if(width <= widthLast)
			return new TextSegment[]{this};
		int i = 0;
		String str = null;
		if(tp==TYPE_BITMAPTEXT)
		{
			BitmapText b = (BitmapText)values[0];
			str = b.getText();
		}
		else
		{
			str = (String)values[0];
		}
		char c;
		// 第一个字符就超宽
		c = str.charAt(0);
		// A character counts as its font width, plus 2 for outlined strings. For bitmap text, each
		// visible character counts as the segment height instead.
		if((i = context.font.charWidth(c))>0)
		{
			if(tp==TYPE_OCOLORSTRING) i += 2;
			else if(tp==TYPE_BITMAPTEXT) i = this.getHeight();
		}
		if(i > widthLast)
		{
			// A first character wider than even a full line is returned unsplit. Otherwise the
			// whole segment moves to the next line, behind a leading null.
			if(i > widthFull) return new TextSegment[]{this};
			TextSegment[] ts = this.splitToWidth(widthFull,widthFull);
			TextSegment[] t = new TextSegment[ts.length + 1];
			t[0] = null;
			System.arraycopy(ts,0,t,1,ts.length);
			return t;
		}
		Vector ts = new Vector();
		int sWidth = 0;
		int x0=0;
		
		eh: for(i=0,x0=0,sWidth=0;i<str.length();i++)
		{
			int w = 0;
			c = str.charAt(i);
			if((w = context.font.charWidth(c))>0&&tp==TYPE_OCOLORSTRING) w+=2;
			else if((w = context.font.charWidth(c))>0&&tp==TYPE_BITMAPTEXT) w=this.getHeight();

			// Worked case with 4-pixel characters, widthLast 10 and widthFull 20: for "abcdefgh",
			// 'c' would reach 12, so "ab" is emitted and x0 becomes 2.
			if(sWidth + w > widthLast || c == '\n')
			{
				switch(tp)
				{
					case TYPE_COLOR:
					ts.addElement(new TextSegment(str.substring(0,i), ((Integer)values[1]).intValue(), context));
					break;
					case TYPE_OCOLORSTRING:
					ts.addElement(new TextSegment(str.substring(0,i), ((Integer)values[1]).intValue(), ((Integer)values[2]).intValue(), context));
					break;
					case TYPE_STRING:
					ts.addElement(new TextSegment(str.substring(0,i), context));
					break;
					case TYPE_BITMAPTEXT:
					BitmapText bmp = (BitmapText)values[0];
					ts.addElement(values[1] == null ? new TextSegment(new BitmapText(str.substring(0,i), bmp.getFont()), context) : new TextSegment(new BitmapText(str.substring(0,i), bmp.getFont()), ((Integer)values[1]).intValue(), context));
					break;
				}
				x0 = i;
				break eh;
			}
			else sWidth += w;
		}
		// 其余各行从零宽度重新累计
		sWidth = 0;
		// Continuing the example: 'c' through 'g' reach exactly 20, which still fits. Then 'h'
		// would reach 24, so "cdefg" is emitted, and the final block adds "h".
		for(;i<str.length();i++)
		{
			int w = 0;
			c = str.charAt(i);
			if((w = context.font.charWidth(c))>0&&tp==TYPE_OCOLORSTRING) w+=2;
			else if((w = context.font.charWidth(c))>0&&tp==TYPE_BITMAPTEXT) w=this.getHeight();

			// A newline only breaks when it is not already the first character of the piece, so it
			// begins the next piece instead of ending a piece that is empty.
			if(sWidth + w > widthFull || (c == '\n' && i > x0))
			{
				// The character that overflowed starts the next piece, so its width seeds the
				// running total.
				sWidth = w;
				switch(tp)
				{
					case TYPE_COLOR:
					ts.addElement(new TextSegment(str.substring(x0,i), ((Integer)values[1]).intValue(), context));
					break;
					case TYPE_OCOLORSTRING:
					ts.addElement(new TextSegment(str.substring(x0,i), ((Integer)values[1]).intValue(), ((Integer)values[2]).intValue(), context));
					break;
					case TYPE_STRING:
					ts.addElement(new TextSegment(str.substring(x0,i), context));
					break;
					case TYPE_BITMAPTEXT:
					BitmapText bmp = (BitmapText)values[0];
					ts.addElement(values[1] == null ? new TextSegment(new BitmapText(str.substring(x0,i), bmp.getFont()), context) : new TextSegment(new BitmapText(str.substring(x0,i), bmp.getFont()), ((Integer)values[1]).intValue(), context));
					break;
				}
				x0 = i;
			}
			else sWidth += w;
		}
		// A trailing remainder whose measured width is zero is not emitted.
		if(sWidth > 0)
		{
			switch(tp)
			{
				case TYPE_COLOR:
				ts.addElement(new TextSegment(str.substring(x0,i), ((Integer)values[1]).intValue(), context));
				break;
				case TYPE_OCOLORSTRING:
				ts.addElement(new TextSegment(str.substring(x0,i), ((Integer)values[1]).intValue(), ((Integer)values[2]).intValue(), context));
				break;
				case TYPE_STRING:
				ts.addElement(new TextSegment(str.substring(x0,i), context));
				break;
				case TYPE_BITMAPTEXT:
				BitmapText bmp = (BitmapText)values[0];
				ts.addElement(values[1] == null ? new TextSegment(new BitmapText(str.substring(x0,i), bmp.getFont()), context) : new TextSegment(new BitmapText(str.substring(x0,i), bmp.getFont()), ((Integer)values[1]).intValue(), context));
				break;
			}
		}
		TextSegment[] r = new TextSegment[ts.size()];
		int iR;
		for(iR=0;iR<r.length;iR++)
		{
			r[iR] = (TextSegment)ts.elementAt(iR);
		}
		return r;
	}
	public final void draw(Graphics g, int x, int y, int anchor)
	{
		if(values == null) return;
		// The context colour is the default, and the coloured kinds override it below.
		g.setColor(context.currentColor);
		// 这里的x和y相当于左上角位置的坐标
		switch(this.getType())
		{
			case TextSegment.TYPE_CHAR:
			Character c = ((Character)values[0]);
			if(c!=null)	g.drawChar(c.charValue(), x, y, Graphics.LEFT | Graphics.TOP);
			break;
			case TextSegment.TYPE_STRING:
			if(values[0]!=null) g.drawString((String)values[0], x, y, Graphics.LEFT | Graphics.TOP);
			break;
			case TextSegment.TYPE_COLOR:
			Integer co = (Integer)values[1];
			if(co != null && values[0] != null)
			{
				g.setColor(co.intValue());
				g.drawString((String)values[0], x, y, Graphics.LEFT | Graphics.TOP);
			}
			break;
			case TextSegment.TYPE_OCOLORSTRING:
			// A missing colour falls back to 0 and a missing outline colour to 0xFFFFFF.
			if(values.length>=3)
			{
				int _c = 0, oc = 0xFFFFFF;
				if((Integer)values[1]!=null) _c = ((Integer)values[1]).intValue();
				if((Integer)values[2]!=null) oc = ((Integer)values[2]).intValue();
				if(values[0] != null)
				{
					DrawUtil.drawText(g, _c, oc, (String)values[0], x, y, Graphics.LEFT | Graphics.TOP);
				}
			}
			break;
			case TextSegment.TYPE_IMAGE:
			Image img = (Image)values[0];
			if(img!=null)
			{
				// Shorter images are centred in the line: with lineHeight 16, a 10-pixel image is
				// drawn 3 pixels lower.
				if(img.getHeight() < context.lineHeight)
				{
					g.drawImage(img, x, y+(context.lineHeight-img.getHeight())/2, Graphics.LEFT | Graphics.TOP);
				}
				else g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
			}
			break;
			case TextSegment.TYPE_ANIMATION:
			Animation a = (Animation)values[0];
			if(a!=null)
			{
				// The animation steps once per draw call, so its speed follows the repaint rate.
				a.advance();
				a.draw(g, x, y, Graphics.LEFT | Graphics.TOP);
			}
			break;
			case TextSegment.TYPE_BITMAPTEXT:
			if(values[1] != null) g.setColor(((Integer)values[1]).intValue());
			if(values[0] != null) ((BitmapText)values[0]).drawGlyphs(g,x,y, Graphics.LEFT|Graphics.TOP);
			break;
			case TYPE_STRINGLIST:
			Image[] ims = (Image[])(values[0]);
			if(ims!=null)
			{
				// Every image is centred on the segment midpoint (x plus half the width, y plus
				// half the height), so later images are drawn over earlier ones.
				int _i; int i0 = x; int j0 = y + (this.getHeight()/2);
				for(_i=0;_i<ims.length;_i++)
				{
					Image img0 = ims[_i];
					DrawUtil.drawImage(g, img0, 0, i0+this.width/2, j0, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			break;
			default:
			; // 其他类型的片段不经绘制。
		}
	}
	public final String toString()
	{
		// Text kinds return their string. Other kinds return a backslash marker, and the return
		// and blt kinds expect an Integer in values[0].
		if(values == null) return "null object["+this.getType()+"]";
		switch(this.getType())
		{
			case TYPE_STRING:
			return values[0].toString();
			case TYPE_ALIGN:
			return "\\e";
			case TYPE_CHAR:
			return ""+((Character)values[0]).charValue();
			case TYPE_ANIMATION:
			return "\\a";
			case TYPE_IMAGE:
			return "\\i";
			case TYPE_RETURN:
			return "\\m" + ((Integer)values[0]).intValue();
			case TYPE_BLT:
			return "\\b" + ((Integer)values[0]).intValue();
			case TYPE_COLOR:
			return values[0].toString();
			case TYPE_OCOLORSTRING:
			return values[0].toString();
			case TYPE_BITMAPTEXT:
			return values[0].toString();
			default:
			return "[Type:" + this.getType() + "]";
		}
	}
}
