/*
 * Models one chat line, which read() parses from the network stream or create() builds from local
 * markup text. toRichText() joins a channel tag, a sender or whisper prefix and the body into
 * markup. bindLinkImages() then turns link and head-icon segments into image segments. The list
 * must call setSelectedIndex() with a width before getRowHeight(), getRowWidth() and drawRow()
 * report or paint anything.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatMessage implements RowRenderer {
  public static Hashtable cache = new Hashtable();
  public static final String[] channelNames = {"\u7efc\u5408", "\u672c\u5730", "\u961f\u4f0d", "\u5e2e\u6d3e",
      "\u95e8\u6d3e", "\u5bc6\u8bed", "\u4e16\u754c", "\u7cfb\u7edf"};
  /**
   * Receive time set by read(); messages built by create() leave it at zero.
   */
  private int packedTime = 0;
  public byte channel;
  public int senderId;
  public String senderName = "";
  public int subType;
  public String targetName = "";
  public byte highlight = 0;
  /**
   * linkTexts and linkData run in parallel: entry i of each describes the same link, and
   * bindLinkImages takes them in the order the link segments appear.
   */
  public String[] linkTexts = null;
  public int[][] linkData = null;
  public String text = null;
  /**
   * Wrapped lines, null until setSelectedIndex runs; until then drawRow paints nothing and both
   * size getters return 0.
   */
  private RichText[] lines = null;
  private int totalHeight = 0;
  private int maxWidth = 0;

  public ChatMessage(byte type) {
    this.channel = type;
  }

  /**
   * Returns null for a null or empty string. For each segment of type 6 or 7, in order, it records
   * a pair: kind 1 or 3, and the segment's first value cut to a short (70000 becomes 4464).
   * linkData stays null when no such segment exists, and linkTexts is left null.
   */
  public static ChatMessage create(byte type, String str, int i2, String pName, byte flag) {
    if (str != null && !str.equals("")) {
      ChatMessage msg;
      (msg = new ChatMessage(type)).text = str;
      msg.targetName = pName;
      msg.subType = i2;
      msg.highlight = flag;
      RichText richText = RichText.fromMarkup(str);
      Vector links = new Vector();

      for (int k = 0; k < richText.size(); ++k) {
        TextSegment seg;
        if ((seg = richText.getElement(k)).getType() == 6) {
          links.addElement(new int[] {1, ((Integer) seg.values[0]).shortValue()});
        } else if (seg.getType() == 7) {
          links.addElement(new int[] {3, ((Integer) seg.values[0]).shortValue()});
        }
      }

      if (links.size() > 0) {
        msg.linkData = new int[links.size()][];

        for (int idx = 0; idx < msg.linkData.length; ++idx) {
          msg.linkData[idx] = (int[]) links.elementAt(idx);
        }
      }

      return msg;
    } else {
      return null;
    }
  }

  public final RichText toRichText() {
    String markup;
    // The player's own whispers (channel 5 sent by the current player) name the target instead of
    // the sender. Senders that pass GameState.isLevelInRange get a red name and all others a cyan
    // one.
    if (this.channel == 5 && this.senderId == GameState.session.player.code) {
      markup = this.channelTag() + "\u4F60\u5BF9#00ccee" + this.targetName +
          "#\u8BF4:" + this.text;
    } else if (GameState.isLevelInRange(this.senderId)) {
      markup = this.channelTag() + "#ff0000" + this.senderName + ":# " + this.text;
    } else {
      markup = this.channelTag() + "#00ccee" + this.senderName + ":# " + this.text;
    }

    RichText richText2 = RichText.fromMarkup(markup);
    // Highlight 1 turns on color cycling through three colors; any other value keeps the default
    // coloring.
    if ((this.highlight == 1)) {
      richText2.cycleColors = new int[] {0xFF0000, 0xFF00, 0xFFFF00};
      richText2.colorCycle = true;
    }

    // Runs last so that link and head-icon segments parsed from the finished markup are replaced
    // before the text is wrapped.
    bindLinkImages(richText2, this.linkTexts, this.linkData);
    return richText2;
  }

  /**
   * Walks the segments once and uses linkIdx as a cursor into linkInfo and linkText, so the n-th
   * link segment pairs with the n-th entry. linkText needs at least as many entries as are used.
   * Once linkInfo is used up or null, later type 6 and 7 segments are left unchanged.
   */
  public static void bindLinkImages(RichText richText2, String[] linkText, int[][] linkInfo) {
    int linkIdx = 0;

    int k;
    String name;
    for (k = 0; k < richText2.size(); ++k) {
      TextSegment seg;
      if ((seg = richText2.getElement(k)).getType() == 6 &&
          linkInfo != null && linkIdx < linkInfo.length) {
        Image[] imgs;
        // Images are loaded from entry fields 3 and 2. If loading returns null, the first default
        // image stands in so the segment still has a size.
        if ((imgs = Item3.loadImages(linkInfo[linkIdx][3], linkInfo[linkIdx][2])) == null) {
          imgs = new Image[] {GameState.defaultImages[0]};
        }

        seg.setType((byte) 11);
        seg.values = new Object[1];
        seg.values[0] = imgs;
        seg.setSubType(4);
        // Width and height become the largest among the non-null frames, so frames of 12x10 and
        // 16x8 give 16x10.
        seg.width = 0;
        seg.setHeight(0);

        int i;
        for (i = 0; i < imgs.length; ++i) {
          if (imgs[i] != null) {
            if (imgs[i].getWidth() > seg.width) {
              seg.width = imgs[i].getWidth();
            }

            if (imgs[i].getHeight() > seg.getHeight()) {
              seg.setHeight(imgs[i].getHeight());
            }
          }
        }

        name = linkText[linkIdx];
        // The inserted name's text color follows field 2; values outside 1 to 8 keep this starting
        // color.
        i = 13369344;
        switch (linkInfo[linkIdx][2]) {
          case 1:
            i = 0xFFFFFF;
            break;
          case 2:
            i = 65280;
            break;
          case 3:
            i = 1352434;
            break;
          case 4:
            i = 10167190;
            break;
          case 5:
            i = 16776960;
            break;
          case 6:
            i = 15437313;
            break;
          case 7:
            i = 16711680;
            break;
          case 8:
            i = 0;
        }

        // The name goes right after the image, and k moves past it so the loop does not examine
        // the new segment.
        richText2.insertElement(k + 1, new TextSegment(name, i, richText2));
        k += 1;
        ++linkIdx;
      } else if (seg.getType() == 7 &&
          linkInfo != null && linkIdx < linkInfo.length) {
        // Type 7 links always use the same image set whatever the entry's fields hold, and their
        // name gets a fixed color.
        Image[] imgs = Item3.loadImages(32, 1);
        seg.setType((byte) 11);
        seg.values = new Object[1];
        seg.values[0] = imgs;
        seg.setSubType(4);
        seg.width = 0;
        seg.setHeight(0);

        int i;
        for (i = 0; i < imgs.length; ++i) {
          if (imgs[i] != null) {
            if (imgs[i].getWidth() > seg.width) {
              seg.width = imgs[i].getWidth();
            }

            if (imgs[i].getHeight() > seg.getHeight()) {
              seg.setHeight(imgs[i].getHeight());
            }
          }
        }

        name = linkText[linkIdx];
        richText2.insertElement(k + 1, new TextSegment(name, 16502864, richText2));
        k += 1;
        ++linkIdx;
      } else if (seg.getType() == 9) {
        seg.setType((byte) 1);
        int id = ((Integer) seg.values[0]).intValue();
        Image img;
        if ((img = GameState.getHeadIcon(id)) == null) {
          img = GameState.getHeadIcon(0);
        }

        seg.values = new Object[1];
        seg.values[0] = img;
        seg.setSubType(4);
        if (img != null) {
          seg.width = img.getWidth();
          seg.setHeight(img.getHeight());
        } else {
          seg.width = 0;
          seg.setHeight(0);
        }
      }
    }
  }

  public static ChatMessage read(DataInputStream in) throws IOException {
    // The stream order is fixed: channel byte, sender id, sender name, sub type, target name,
    // highlight byte, link count, the links, then the text. Reading in any other order misparses
    // the message.
    ChatMessage msg = new ChatMessage(in.readByte());
    Calendar cal = Calendar.getInstance();
    // local receive time packed as second, minute, hour, day and month bit fields
    msg.packedTime = 0;
    msg.packedTime |= cal.get(13);
    msg.packedTime |= cal.get(12) << 5;
    msg.packedTime |= cal.get(11) << 10;
    msg.packedTime |= cal.get(5) << 14;
    // Addition binds tighter than the shift, so the whole month is shifted. Calendar months start
    // at zero, hence the +1: March is stored as 3 << 18.
    msg.packedTime |= cal.get(2) + 1 << 18;
    msg.senderId = in.readInt();
    msg.senderName = in.readUTF();
    msg.subType = in.readInt();
    msg.targetName = in.readUTF();
    msg.highlight = in.readByte();
    // The count is a signed byte, so zero or a negative value skips the link block.
    byte count = in.readByte();
    // A whisper from someone else sets the last button unless the chat window is showing.
    if (5 == msg.channel && msg.senderId != GameState.session.player.code &&
        !GameState.chatList.isShown()) {
      TileMap.setLastButton(true);
    }

    if (count > 0) {
      msg.linkTexts = new String[count];
      msg.linkData = new int[count][4];

      // Each link is read as a kind byte, an int value, its name, a field 2 byte and a field 3
      // short. The last two are what bindLinkImages uses to load images.
      for (int i = 0; i < count; ++i) {
        msg.linkData[i][0] = in.readByte();
        msg.linkData[i][1] = in.readInt();
        msg.linkTexts[i] = in.readUTF();
        msg.linkData[i][2] = in.readByte();
        msg.linkData[i][3] = in.readShort();
      }
    }

    msg.text = in.readUTF();
    return msg;
  }

  public final int getRowHeight() {
    return this.totalHeight;
  }

  /**
   * Stacks the wrapped lines downward from y, each by its own height. Anchor 20 is Graphics.TOP |
   * Graphics.LEFT. Width and selection are not used.
   */
  public final void drawRow(Graphics g, int x, int y, int w, boolean selected) {
    if (this.lines == null) {
      return;
    }

    int offset = y;

    for (int i = 0; i < this.lines.length; ++i) {
      this.lines[i].paint(g, x, offset, 20);
      offset += this.lines[i].lineHeight;
    }
  }

  /**
   * Re-wraps the message to the given width, whatever the method name says. The early return
   * compares against the widest line stored at the end of the previous call, not against the last
   * requested width. A rewrap is therefore skipped only when those two values happen to match.
   */
  public final void setSelectedIndex(int maxWidth) {
    if (maxWidth == this.maxWidth) {
      return;
    }

    RichText text;
    RichText[] chunks = (text = this.toRichText()).wrap(maxWidth);

    // Copies the coloring state onto every wrapped line so each line is highlighted like the whole
    // message.
    for (int k = 0; k < chunks.length; ++k) {
      chunks[k].currentColor = text.currentColor;
      chunks[k].cycleColors = text.cycleColors;
      chunks[k].colorCycle = text.colorCycle;
    }

    this.lines = chunks;
    this.totalHeight = 0;
    this.maxWidth = 0;
    if (this.lines != null) {
      for (int i = 0; i < this.lines.length; ++i) {
        this.totalHeight += this.lines[i].lineHeight;
        this.maxWidth = Math.max(this.maxWidth, this.lines[i].totalWidth);
      }
    }

  }

  public final int getRowWidth() {
    return this.maxWidth;
  }

  /**
   * Channel 0 and any value outside 1 to 7 get no tag.
   */
  private String channelTag() {
    switch (this.channel) {
      case 1:
        return "#00ff00\u3010\u533a\u3011#";
      case 2:
        return "#ff00ff\u3010\u961f\u3011#";
      case 3:
        return "#00ffff\u3010\u5E2E\u3011#";
      case 4:
        return "#aa1633\u3010\u95E8\u3011#";
      case 5:
        return "#ccaa77\u3010\u5BC6\u3011#";
      case 6:
        return "#0000ff\u3010\u5168\u3011#";
      case 7:
        return "#ffff00\u3010\u7CFB\u3011#";
      default:
        return "";
    }
  }
}
