/*
 * Builds and runs a mail-compose screen: 25 buttons in fixed rows plus a scrolling text body, all
 * placed once by layout() from the constructor. Activating the focused item opens a friend menu, a
 * text input form or an attachment slot menu, and the form's answer returns as event 4, which is
 * written into the static mailData record and shown on the matching button. The confirm command
 * runs send(), which checks mailData against the player's items and coins and then opens a summary
 * dialog. Accepting that dialog builds a packet and registers this screen for the reply. Closing
 * the screen nulls the static record and button array, so the static helpers work only while a
 * compose screen is open.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

/**
 * Acts in two roles: as ActionHandler it receives UI events from itself, input forms and the
 * confirm dialog through handle(...), and as ActionListener it receives the server's reply packet
 * through onAction.
 */
public final class MailCompose extends Container implements ActionHandler, ActionListener {
  /**
   * Static so the static helpers can reach the controls. Indexes by row: 0–1 header, 2–3
   * recipient, 4 body caption, 5–12 attachments (7, 9, 11 are icon slots and 8, 10, 12 their
   * counts), 13–18 gift amounts, 19–24 charged amounts. send() and handle() find fields by these
   * fixed indexes, so reordering them breaks both.
   */
  private static Button[] buttons = null;
  /**
   * Holds the message text. Its text is copied into mailData.iconName both when the input form
   * returns and again in send(), so the record always matches what is shown.
   */
  public TextScroller body = null;
  // The recipient button (buttons[3]), for callers that move the focus to it.
  public Button toField = null;
  /**
   * One record per open screen, shared with the static helpers. description holds the recipient
   * name, iconName the body, slots the item ids with -1 marking an empty slot, slotFlags the
   * per-slot counts, and the reward and cost fields the coin amounts.
   */
  public static GameRecord mailData = null;
  /**
   * Vertical space between rows, in pixels.
   */
  private int gap = 2;
  /**
   * Horizontal space between a label and the field beside it.
   */
  private int pad = 2;
  /**
   * Each row is one text line plus two pixels. For example, a lineHeight of 12 gives rows 14
   * pixels high.
   */
  private int rowHeight = DrawUtil.lineHeight + 2;
  private Image iconImage = null;
  /**
   * The input form most recently shown. Its answer is read through InputForm.getInput() when event
   * 4 arrives.
   */
  private InputForm dialog = null;

  /**
   * The order matters here. The record and the 25-slot array must exist, and iconImage must be
   * set, before layout() writes into buttons and uses the icon for buttons[0].
   */
  public MailCompose() {
    super(97);
    // Replaces any record left by an earlier screen, because the field is static.
    mailData = new GameRecord();
    label = "\u53d1\u9001\u90ae\u4ef6";
    fillColor = 0x204a48;
    iconImage = GameState.talkIcons[1];
    buttons = new Button[25];
    layout();
    // The screen listens to its own events, so its select, confirm and back commands all arrive in
    // handle(...).
    setListener(this);
    setCaptionText("\u786e\u5b9a", "\u8fd4\u56de");
  }

  /**
   * Places every control top-down. cursor carries the y of the current row and grows by rowHeight
   * + gap after each row. Disabled buttons serve as labels and row backgrounds that focus skips.
   */
  public final void layout() {
    // Rows start below the container's extra header height plus one gap.
    int cursor = gap + EXTRA_HEIGHT;
    buttons[0] = new Button("");
    buttons[0].icons = new Image[] { GameState.attachIcon, iconImage };
    buttons[0].posX = 2;
    buttons[0].posY = cursor;
    buttons[0].setWidth(GameState.attachIcon.getWidth());
    buttons[0].setHeight(GameState.attachIcon.getHeight());
    buttons[0].setEnabled(false);
    addItem(buttons[0]);
    // The header field starts after the icon and the pad. Its width is the panel width minus the
    // icon, the pad and a 2-pixel margin on each side. For example, a width of 176 with a 16-pixel
    // icon gives x = 20 and width 154.
    int headerX = 2 + (pad + GameState.attachIcon.getWidth());
    int headerWidth = getWidth() - 4 - pad - GameState.attachIcon.getWidth();
    buttons[1] = new Button(new BitmapText("\u597d\u53cb\u5217\u8868", GameState.font));
    buttons[1].posX = headerX;
    buttons[1].posY = cursor;
    buttons[1].setWidth(headerWidth);
    buttons[1].setHeight(rowHeight);
    buttons[1].backgroundColor = 0x845d40;
    buttons[1].textColor4 = 0xf2c21a;
    buttons[1].borderColor = 0x845d40;
    buttons[1].highlightColor = 0xf2c21a;
    buttons[1].borderColors2 = new int[] { 0xfffd };
    addItem(buttons[1]);
    cursor += rowHeight + gap;
    // Label columns are four font widths wide. For example, a font width of 12 gives a 48-pixel
    // label.
    int rowInset = GameState.font.getWidth() << 2;
    buttons[2] = new Button(new BitmapText("\u6536\u4ef6\u4eba", GameState.font));
    buttons[2].posX = 2;
    buttons[2].posY = cursor;
    buttons[2].setWidth(rowInset);
    buttons[2].setHeight(rowHeight);
    buttons[2].setEnabled(false);
    buttons[2].focusBorderColors = new int[] { 0x2a9287 };
    buttons[2].backgroundColor = 0x2a9287;
    addItem(buttons[2]);
    buttons[3] = new Button("");
    buttons[3].posX = 2 + (rowInset + pad);
    buttons[3].posY = cursor;
    buttons[3].setWidth(getWidth() - buttons[3].posX - 2);
    buttons[3].setHeight(rowHeight);
    buttons[3].backgroundColor = 0xf3123;
    buttons[3].textColor4 = 0xffffff;
    buttons[3].highlightColor = 0xffffff;
    buttons[3].borderColor = 0xf3123;
    buttons[3].borderColors2 = new int[] { 0xfffd };
    addItem(buttons[3]);
    toField = buttons[3];
    cursor += rowHeight + gap;
    buttons[4] = new Button(new BitmapText("\u90ae\u4ef6\u5185\u5bb9", GameState.font));
    buttons[4].posX = 0;
    buttons[4].posY = cursor;
    buttons[4].setWidth(getWidth());
    buttons[4].setHeight(rowHeight);
    buttons[4].backgroundColor = 0x204a48;
    buttons[4].textColor4 = 0xd4b690;
    buttons[4].focusBorderColors = new int[] { 0x204a48 };
    buttons[4].setEnabled(false);
    buttons[4].showArrows = false;
    addItem(buttons[4]);
    // The caption row uses the panel's full width and the body's fill colour scheme.
    cursor += rowHeight + gap;
    body = new TextScroller();
    body.setEnabled(true);
    body.posX = 6;
    // The body's top is placed directly from four rows of (rowHeight + gap) plus altBorderThickness,
    // not from cursor. If a row is added above the body, this line must change as well.
    body.posY = altBorderThickness + ((rowHeight + gap) << 2) + 4;
    // Centers the body horizontally with posX pixels of margin on each side.
    body.setWidth(getWidth() - (body.posX << 1));
    // The height reserves room below the body for three more rows (attachments, gifts, charges)
    // plus the bottom icon, so those rows stay on screen.
    body.setHeight(getHeight() - body.posY - 3 * (rowHeight + gap) - GameState.bottomIcon.getHeight() - gap - 4);
    body.fillColor = 0xd4b690;
    body.foregroundColor = 0x3e332d;
    body.setText("");
    addItem(body);
    // The extra 8 pixels cover the 4-pixel border that paint() draws on each side of the body.
    cursor += body.getHeight() + 8 + gap;
    buttons[5] = new Button("");
    buttons[5].posX = 0;
    buttons[5].posY = cursor;
    buttons[5].setWidth(getWidth());
    buttons[5].setHeight(rowHeight);
    buttons[5].backgroundColor = 0x6a2305;
    buttons[5].focusBorderColors = new int[] { 0x6a2305 };
    buttons[5].setEnabled(false);
    addItem(buttons[5]);
    buttons[6] = new Button(new BitmapText("\u9644\u4ef6", GameState.font));
    buttons[6].posX = 0;
    buttons[6].posY = cursor;
    buttons[6].setWidth(rowInset);
    buttons[6].setHeight(rowHeight);
    buttons[6].backgroundColor = 0x6a2305;
    buttons[6].focusBorderColors = new int[] { 0x6a2305 };
    buttons[6].setEnabled(false);
    addItem(buttons[6]);
    buttons[7] = new Button("");
    buttons[7].icons = new Image[] { GameState.attachIcon };
    buttons[7].posX = buttons[6].posX + buttons[6].getWidth();
    buttons[7].posY = cursor;
    buttons[7].setWidth(GameState.attachIcon.getWidth() + 2);
    buttons[7].setHeight(GameState.attachIcon.getHeight() + 2);
    buttons[7].borderColors2 = new int[] { 0xfffd };
    addItem(buttons[7]);
    // Each of the three attachment pairs gets one third of the space after the label, minus its
    // icon button. For example, width 176, label 48 and icon button 18 give (176 - 48) / 3 - 18 =
    // 24.
    int attachSlotWidth = (getWidth() - buttons[6].getWidth()) / 3 - buttons[7].getWidth();
    buttons[8] = new Button(new BitmapText("*0", GameState.font));
    buttons[8].posX = buttons[7].posX + buttons[7].getWidth();
    // Count fields sit 2 pixels lower and 4 pixels shorter than the row, so they appear inset
    // within it.
    buttons[8].posY = cursor + 2;
    buttons[8].setWidth(attachSlotWidth);
    buttons[8].setHeight(rowHeight - 4);
    buttons[8].backgroundColor = 0x3e342b;
    buttons[8].focusBorderColors = new int[] { 0x3e342b };
    buttons[8].borderColor = 0x3e342b;
    buttons[8].borderColors2 = new int[] { 0xfffd };
    addItem(buttons[8]);
    buttons[9] = new Button("");
    buttons[9].icons = new Image[] { GameState.attachIcon };
    buttons[9].posX = buttons[8].posX + buttons[8].getWidth();
    buttons[9].posY = cursor;
    buttons[9].setWidth(GameState.attachIcon.getWidth() + 2);
    buttons[9].setHeight(GameState.attachIcon.getHeight() + 2);
    buttons[9].borderColors2 = new int[] { 0xfffd };
    addItem(buttons[9]);
    buttons[10] = new Button(new BitmapText("*0", GameState.font));
    buttons[10].posX = buttons[9].posX + buttons[9].getWidth();
    buttons[10].posY = cursor + 2;
    buttons[10].setWidth(attachSlotWidth);
    buttons[10].setHeight(rowHeight - 4);
    buttons[10].backgroundColor = 0x3e342b;
    buttons[10].focusBorderColors = new int[] { 0x3e342b };
    buttons[10].borderColor = 0x3e342b;
    buttons[10].borderColors2 = new int[] { 0xfffd };
    addItem(buttons[10]);
    buttons[11] = new Button("");
    buttons[11].icons = new Image[] { GameState.attachIcon };
    buttons[11].posX = buttons[10].posX + buttons[10].getWidth();
    buttons[11].posY = cursor;
    buttons[11].setWidth(GameState.attachIcon.getWidth() + 2);
    buttons[11].setHeight(GameState.attachIcon.getHeight() + 2);
    buttons[11].borderColors2 = new int[] { 0xfffd };
    addItem(buttons[11]);
    buttons[12] = new Button(new BitmapText("*0", GameState.font));
    buttons[12].posX = buttons[11].posX + buttons[11].getWidth();
    buttons[12].posY = cursor + 2;
    buttons[12].setWidth(attachSlotWidth);
    buttons[12].setHeight(rowHeight - 4);
    buttons[12].backgroundColor = 0x3e342b;
    buttons[12].focusBorderColors = new int[] { 0x3e342b };
    buttons[12].borderColor = 0x3e342b;
    buttons[12].borderColors2 = new int[] { 0xfffd };
    addItem(buttons[12]);
    cursor += rowHeight + gap;
    buttons[13] = new Button("");
    buttons[13].posX = 0;
    buttons[13].posY = cursor;
    buttons[13].setWidth(getWidth());
    buttons[13].setHeight(rowHeight);
    buttons[13].backgroundColor = 0x2a9287;
    buttons[13].focusBorderColors = new int[] { 0x2a9287 };
    buttons[13].setEnabled(false);
    addItem(buttons[13]);
    // Recomputed with the same formula as before, so the gift row lines up with the recipient
    // label.
    rowInset = GameState.font.getWidth() << 2;
    buttons[14] = new Button(new BitmapText("\u8d60\u9001", GameState.font));
    buttons[14].posX = 0;
    buttons[14].posY = cursor;
    buttons[14].setWidth(rowInset);
    buttons[14].setHeight(rowHeight);
    buttons[14].backgroundColor = 0x2a9287;
    buttons[14].focusBorderColors = new int[] { 0x2a9287 };
    buttons[14].setEnabled(false);
    addItem(buttons[14]);
    buttons[15] = new Button("");
    buttons[15].icons = new Image[] { GameState.copperIcon };
    buttons[15].posX = buttons[14].posX + buttons[14].getWidth();
    // Centers the coin icon vertically in the row. For example, a 14-pixel row with a 10-pixel
    // icon gives cursor + 2.
    buttons[15].posY = cursor + (rowHeight - GameState.copperIcon.getHeight()) / 2;
    buttons[15].setWidth(GameState.copperIcon.getWidth());
    buttons[15].setHeight(GameState.copperIcon.getHeight());
    buttons[15].backgroundColor = 0x2a9287;
    buttons[15].focusBorderColors = new int[] { 0x2a9287 };
    buttons[15].setEnabled(false);
    addItem(buttons[15]);
    // Splits what remains after the label and the three coin icon widths into thirds. For example,
    // width 176, label 48 and icons of 12 each give (176 - 48 - 36) / 3 = 30.
    int rewardSlotWidth = (getWidth() - rowInset - GameState.copperIcon.getWidth() - GameState.silverIcon.getWidth() - GameState.goldIcon.getWidth()) / 3;
    buttons[16] = new Button("");
    buttons[16].posX = buttons[15].posX + buttons[15].getWidth();
    buttons[16].posY = cursor + 2;
    buttons[16].setWidth(rewardSlotWidth);
    buttons[16].setHeight(rowHeight - 4);
    buttons[16].backgroundColor = 0x3e342b;
    buttons[16].focusBorderColors = new int[] { 0x3e342b };
    buttons[16].borderColor = 0x3e342b;
    buttons[16].borderColors2 = new int[] { 0xfffd };
    addItem(buttons[16]);
    buttons[17] = new Button("");
    buttons[17].icons = new Image[] { GameState.goldIcon };
    buttons[17].posX = buttons[16].posX + buttons[16].getWidth();
    buttons[17].posY = cursor + (rowHeight - GameState.goldIcon.getHeight()) / 2;
    buttons[17].setWidth(GameState.goldIcon.getWidth());
    buttons[17].setHeight(GameState.goldIcon.getHeight());
    buttons[17].backgroundColor = 0x2a9287;
    buttons[17].focusBorderColors = new int[] { 0x2a9287 };
    buttons[17].setEnabled(false);
    addItem(buttons[17]);
    buttons[18] = new Button("");
    buttons[18].posX = buttons[17].posX + buttons[17].getWidth();
    buttons[18].posY = cursor + 2;
    buttons[18].setWidth(rewardSlotWidth);
    buttons[18].setHeight(rowHeight - 4);
    buttons[18].backgroundColor = 0x3e342b;
    buttons[18].focusBorderColors = new int[] { 0x3e342b };
    buttons[18].borderColor = 0x3e342b;
    buttons[18].borderColors2 = new int[] { 0xfffd };
    addItem(buttons[18]);
    cursor += rowHeight + gap;
    buttons[19] = new Button("");
    buttons[19].posX = 0;
    buttons[19].posY = cursor;
    buttons[19].setWidth(getWidth());
    buttons[19].setHeight(rowHeight);
    buttons[19].backgroundColor = 0xff0000;
    buttons[19].focusBorderColors = new int[] { 0xff0000 };
    buttons[19].setEnabled(false);
    addItem(buttons[19]);
    int costLabelWidth = GameState.font.getWidth() << 2;
    buttons[20] = new Button(new BitmapText("\u6536\u8d39", GameState.font));
    buttons[20].posX = 0;
    buttons[20].posY = cursor;
    buttons[20].setWidth(costLabelWidth);
    buttons[20].setHeight(rowHeight);
    buttons[20].backgroundColor = 0xff0000;
    buttons[20].focusBorderColors = new int[] { 0xff0000 };
    buttons[20].setEnabled(false);
    addItem(buttons[20]);
    buttons[21] = new Button("");
    buttons[21].icons = new Image[] { GameState.copperIcon };
    buttons[21].posX = buttons[20].posX + buttons[20].getWidth();
    buttons[21].posY = cursor + (rowHeight - GameState.copperIcon.getHeight()) / 2;
    buttons[21].setWidth(GameState.copperIcon.getWidth());
    buttons[21].setHeight(GameState.copperIcon.getHeight());
    buttons[21].backgroundColor = 0xff0000;
    buttons[21].focusBorderColors = new int[] { 0xff0000 };
    buttons[21].setEnabled(false);
    addItem(buttons[21]);
    // Uses the same split as the gift row, so the charge fields line up under the gift fields.
    int costSlotWidth = (getWidth() - costLabelWidth - GameState.copperIcon.getWidth() - GameState.silverIcon.getWidth() - GameState.goldIcon.getWidth()) / 3;
    buttons[22] = new Button("");
    buttons[22].posX = buttons[21].posX + buttons[21].getWidth();
    buttons[22].posY = cursor + 2;
    buttons[22].setWidth(costSlotWidth);
    buttons[22].setHeight(rowHeight - 4);
    buttons[22].backgroundColor = 0x3e342b;
    buttons[22].focusBorderColors = new int[] { 0x3e342b };
    buttons[22].borderColor = 0x3e342b;
    buttons[22].borderColors2 = new int[] { 0xfffd };
    addItem(buttons[22]);
    buttons[23] = new Button("");
    buttons[23].icons = new Image[] { GameState.goldIcon };
    buttons[23].posX = buttons[22].posX + buttons[22].getWidth();
    buttons[23].posY = cursor + (rowHeight - GameState.goldIcon.getHeight()) / 2;
    buttons[23].setWidth(GameState.goldIcon.getWidth());
    buttons[23].setHeight(GameState.goldIcon.getHeight());
    buttons[23].backgroundColor = 0xff0000;
    buttons[23].focusBorderColors = new int[] { 0xff0000 };
    buttons[23].setEnabled(false);
    addItem(buttons[23]);
    buttons[24] = new Button("");
    buttons[24].posX = buttons[23].posX + buttons[23].getWidth();
    buttons[24].posY = cursor + 2;
    buttons[24].setWidth(costSlotWidth);
    buttons[24].setHeight(rowHeight - 4);
    buttons[24].backgroundColor = 0x3e342b;
    buttons[24].focusBorderColors = new int[] { 0x3e342b };
    buttons[24].borderColor = 0x3e342b;
    buttons[24].borderColors2 = new int[] { 0xfffd };
    addItem(buttons[24]);
  }

  /**
   * The body border is drawn before the items, so it sits behind them and stays visible around the
   * body's edges.
   */
  public final void paint(Graphics graphics, int layerX, int layerY) {
    paintFill(graphics);
    paint(graphics);
    // The border colour shows whether the body currently takes the key chain.
    if (body.isKeyChainEnabled()) {
      DrawUtil.drawBorder(graphics, body.posX - 4, body.posY - 4, body.getWidth() + 8, body.getHeight() + 8, DrawUtil.focusColor);
    } else {
      DrawUtil.drawBorder(graphics, body.posX - 4, body.posY - 4, body.getWidth() + 8, body.getHeight() + 8, DrawUtil.borderColor);
    }
    paintItems(graphics, layerX, layerY);
    // Captions are drawn last so they stay on top.
    renderCaptions(graphics);
  }

  /**
   * While the body has focus, up and down keys scroll its text first. Only at the top or bottom
   * does the key fall through and move focus to the next field.
   */
  public final void handleKey(int command) {
    if (getFocusTarget() == body) {
      switch (command) {
        case '2':
        case 1002:
          // At the top the break lets the key reach super.handleKey, so the focus leaves the body
          // upward.
          if (!body.isAtTop()) {
            body.scrollUp();
            return;
          }
          break;
        case '8':
        case 1003:
          if (!body.isAtBottom()) {
            body.scrollDown();
            return;
          }
          break;
      }
    }
    // Left/right keys move the focus like up/down
    switch (command) {
      case '4':
      case 1000:
        command = 1002;
        break;
      case '6':
      case 1001:
        command = 1003;
        break;
    }
    // The key, possibly remapped, goes to the container's own focus handling.
    super.handleKey(command);
  }

  /**
   * Runs the checks in a fixed order and stops at the first failure, showing a message and, where
   * a field is to blame, focusing it. Only when every check passes does valid become true and the
   * confirm dialog open.
   */
  private void send() {
    boolean valid = false;
    if (mailData.description == null || mailData.description.length() == 0) {
      MainCanvas.instance.showMessage("\u8bf7\u8f93\u5165\u6536\u4ef6\u4eba\uff01");
      setSelectedItem(buttons[3]);
    } else if (GameState.session.player.label.equals(mailData.description) || GameState.session.player.code == mailData.level) {
      MainCanvas.instance.showMessage("\u6536\u4ef6\u4eba\u4e0d\u80fd\u4e3a\u81ea\u8eab\uff01");
      setSelectedItem(buttons[3]);
    } else {
      mailData.iconName = body.getText();
      if (mailData.iconName == null || mailData.iconName.length() == 0) {
        MainCanvas.instance.showMessage("\u8bf7\u8f93\u5165\u6536\u4ef6\u5185\u5bb9\uff01");
        setSelectedItem(body);
      } else if (mailData.rewardA > 0 && mailData.goldCost > 0) {
        MainCanvas.instance.showMessage("\u8d60\u9001\u5143\u5b9d\u4e0d\u80fd\u540c\u65f6\u6536\u53d6\u5143\u5b9d\uff01");
      } else if (mailData.rewardC > 0 && mailData.itemCost > 0) {
        MainCanvas.instance.showMessage("\u8d60\u9001\u94dc\u677f\u4e0d\u80fd\u540c\u65f6\u6536\u53d6\u94dc\u677f\uff01");
      } else {
        boolean invalid = false;
        // Checks each filled slot against the player's stock. A slot fails only when the player
        // holds the item and its level is below the requested count.
        for (int idx = 0; idx < 3; idx++) {
          short required = mailData.slots[idx];
          if (required == -1) continue;
          ItemSlot slot = GameState.session.player.getItem(required);
          if (slot == null || slot.level >= mailData.slotFlags[idx]) continue;
          MainCanvas.instance.showMessage("\u8bf7\u68c0\u67e5\u9644\u4ef6" + (idx + 1) + "\u6570\u91cf\uff01");
          // Maps slot idx to its count button: 0 goes to 8, 1 to 10, 2 to 12.
          setSelectedItem(buttons[8 + (idx << 1)]);
          invalid = true;
          break;
        }
        if (invalid) return;
        // Each coin check runs only after the item checks pass and returns on the first shortfall.
        if (GameState.session.player.getCoinGold() < mailData.rewardA) {
          MainCanvas.instance.showMessage("\u8bf7\u68c0\u67e5\u8d60\u9001\u5143\u5b9d\u6570\u91cf\uff01");
          return;
        }
        if (GameState.session.player.getCoinSilver() < mailData.rewardB) {
          MainCanvas.instance.showMessage("\u8bf7\u68c0\u67e5\u8d60\u9001\u94f6\u4e24\u6570\u91cf\uff01");
          return;
        }
        if (GameState.session.player.getCoinCopper() < mailData.rewardC) {
          MainCanvas.instance.showMessage("\u8bf7\u68c0\u67e5\u8d60\u9001\u94dc\u677f\u6570\u91cf\uff01");
          return;
        }
        valid = true;
      }
    }
    if (!valid) return;
    // The dialog type 110 set here is what handle() matches when the choice comes back.
    ChoiceDialog confirmDialog = new ChoiceDialog(110, null, buildSummary(), new String[] { "\u53d1\u9001", "\u53d6\u6d88" }, null, true);
    confirmDialog.setListener(this);
    confirmDialog.closeAndUnstack();
  }

  /**
   * Builds the text for the confirm dialog from mailData. Markup lines begin with '\n', and
   * '#rrggbb…#' marks coloured headers.
   */
  private static RichText buildSummary() {
    RichText text = new RichText();
    text.appendMarkup("\u6536\u4ef6\u4eba\uff1a" + mailData.description);
    boolean hasItems = false;
    // Scans only for a filled slot. Any slot other than -1 turns on the attachment section.
    for (int idx = 0; idx < mailData.slots.length; idx++) {
      if (mailData.slots[idx] == -1) continue;
      hasItems = true;
      break;
    }
    if (hasItems) {
      text.appendMarkup("\n#00ff00\u9644\u4ef6:#");
      // Each listed item shows its name, its colour name in that colour, and the requested count
      // from slotFlags.
      for (int idx = 0; idx < mailData.slots.length; idx++) {
        short slotId = mailData.slots[idx];
        ItemSlot slot = GameState.session.player.getItem(slotId);
        if (slot == null) continue;
        text.appendMarkup("\n");
        text.appendMarkup(slot.item.name);
        text.appendText(slot.item.getColorName(), slot.item.getColorHex());
        text.appendMarkup(" x " + mailData.slotFlags[idx]);
      }
    } else if (mailData.rewardA == 0 && mailData.rewardB == 0 && mailData.rewardC == 0 && mailData.goldCost == 0 && mailData.coinCost == 0 && mailData.itemCost == 0) {
      text.appendMarkup("\n\u7c7b\u578b\uff1a\u7eaf\u6587\u672c\u6587\u4ef6");
    }
    // Gift amounts are drawn with gold, silver and copper icons for rewardA, rewardB and rewardC,
    // one line per amount above zero.
    if (mailData.rewardA > 0 || mailData.rewardB > 0 || mailData.rewardC > 0) {
      text.appendMarkup("\n#00ff00\u8d60\u9001:#");
      if (mailData.rewardA > 0) {
        text.appendMarkup("\n");
        text.appendImage(GameState.goldIcon);
        text.appendMarkup(" " + mailData.rewardA);
      }
      if (mailData.rewardB > 0) {
        text.appendMarkup("\n");
        text.appendImage(GameState.silverIcon);
        text.appendMarkup(" " + mailData.rewardB);
      }
      if (mailData.rewardC > 0) {
        text.appendMarkup("\n");
        text.appendImage(GameState.copperIcon);
        text.appendMarkup(" " + mailData.rewardC);
      }
    }
    // Charged amounts follow the same scheme: goldCost uses gold, coinCost silver, itemCost
    // copper.
    if (mailData.goldCost > 0 || mailData.coinCost > 0 || mailData.itemCost > 0) {
      text.appendMarkup("\n#ff0000\u6536\u8d39:#");
      if (mailData.goldCost > 0) {
        text.appendMarkup("\n");
        text.appendImage(GameState.goldIcon);
        text.appendMarkup(" " + mailData.goldCost);
      }
      if (mailData.coinCost > 0) {
        text.appendMarkup("\n");
        text.appendImage(GameState.silverIcon);
        text.appendMarkup(" " + mailData.coinCost);
      }
      if (mailData.itemCost > 0) {
        text.appendMarkup("\n");
        text.appendImage(GameState.copperIcon);
        text.appendMarkup(" " + mailData.itemCost);
      }
    }
    return text;
  }

  /**
   * Opens the equipment screen with the slot index stored in selectedIndex2 and the screen as its
   * own listener. The chosen attachment is reported back through the static helpers below.
   */
  private static void openAttachSlotMenu(int slotIndex) {
    EquipScreen glyphSlotMenu = new EquipScreen(102);
    glyphSlotMenu.selectedIndex2 = slotIndex;
    glyphSlotMenu.setListener((ActionHandler) glyphSlotMenu);
    glyphSlotMenu.closeAndUnstack();
  }

  /**
   * Keeps the form in dialog and makes it the current display. Its answer returns as event 4 or 5
   * in handle().
   */
  private void showInput(String title, String label, String initial, int maxLen, int type) {
    dialog = InputForm.show(this, title, label, initial, maxLen, type);
    MainMIDlet.display.setCurrent(dialog);
  }

  /**
   * Handles events both from this screen and from the forms and dialog it opens. Which field an
   * input answer belongs to is decided by the current focus, so focus must not change while a form
   * is open.
   */
  public final void handle(Container sender, UiComponent trigger, int eventId) {
    // A null sender is ignored before any field is touched.
    if (sender == null) return;
    if (sender == this) {
      switch (eventId) {
        // Activating the focused item opens the editor that matches that item. Disabled label
        // buttons never get focus, so they have no branch here.
        case 0:
          UiComponent target = getFocusTarget();
          if (target == buttons[1]) {
            HorizontalMenu menu = new HorizontalMenu();
            menu.hoverText = new BitmapText("\u8054\u7cfb\u4eba", GameState.font);
            menu.itemWidth = 59;
            menu.defaultType = 67;
            // The friend list screen is created once and kept on the player, so later openings
            // reuse it.
            if (GameState.session.player.friendList == null) {
              GameState.session.player.friendList = new FriendListScreen(100);
            }
            menu.addItem(GameState.session.player.friendList);
            menu.setListener(MainCanvas.instance);
            menu.closeAndUnstack();
          } else if (target == buttons[3]) {
            showInput("\u6536\u4ef6\u4eba", "\u59d3\u540d", mailData.description, 10, 0);
          } else if (target == body) {
            showInput("\u90ae\u4ef6\u5185\u5bb9", "\u6b63\u6587", body.getText(), 100, 0);
          } else if (target == buttons[7]) {
            openAttachSlotMenu(0);
          } else if (target == buttons[8]) {
            // The three count forms start empty. The coin forms below start from the current
            // amount, and their prompts show the player's balance as the upper bound.
            showInput("\u8f93\u5165", "\u7269\u54c1\u6570\u91cf", null, 10, 2);
          } else if (target == buttons[9]) {
            openAttachSlotMenu(1);
          } else if (target == buttons[10]) {
            showInput("\u8f93\u5165", "\u7269\u54c1\u6570\u91cf", null, 10, 2);
          } else if (target == buttons[11]) {
            openAttachSlotMenu(2);
          } else if (target == buttons[12]) {
            showInput("\u8f93\u5165", "\u7269\u54c1\u6570\u91cf", null, 10, 2);
          } else if (target == buttons[16]) {
            showInput("\u8f93\u5165", "\u8d60\u9001\u94dc\u677f\u6570\u91cf0~" + GameState.session.player.getCoinCopper(), mailData.rewardC + "", 10, 2);
          } else if (target == buttons[18]) {
            showInput("\u8f93\u5165", "\u8d60\u9001\u5143\u5b9d\u6570\u91cf0~" + GameState.session.player.getCoinGold(), mailData.rewardA + "", 10, 2);
          } else if (target == buttons[22]) {
            showInput("\u8f93\u5165", "\u6536\u53d6\u94dc\u677f\u6570\u91cf", mailData.itemCost + "", 12, 2);
          } else if (target == buttons[24]) {
            showInput("\u8f93\u5165", "\u6536\u53d6\u5143\u5b9d\u6570\u91cf", mailData.goldCost + "", 12, 2);
          }
          break;
        case 9:
          dismiss();
          break;
        case 8:
          send();
          break;
      }
    }
    // Event 4 carries an input answer. The canvas is restored first, then the answer is written
    // both to mailData and to the focused field's text.
    if (eventId == 4) {
      MainMIDlet.display.setCurrent(MainCanvas.instance);
      String value = InputForm.getInput();
      int count;
      UiComponent field = getFocusTarget();
      if (field == buttons[3]) {
        mailData.description = value;
        buttons[3].setText(value);
      } else if (field == body) {
        body.setText(value);
        mailData.iconName = value;
      } else if (field == buttons[8]) {
        count = parseCount(value);
        // Counts are limited to 1 through Byte.MAX_VALUE. For example, "200" and "abc" (which
        // parseCount turns into -1) are both rejected and the old count stays.
        if (count <= 0 || count > Byte.MAX_VALUE) {
          MainCanvas.instance.showMessage("\u8bf7\u68c0\u67e5\u9644\u4ef61\u6570\u91cf\uff01");
        } else {
          // The cast keeps only the low 8 bits of count.
          // The check above keeps count within 1 to Byte.MAX_VALUE, so the stored value matches.
          mailData.slotFlags[0] = (byte) count;
          buttons[8].setText(new BitmapText("*" + count, GameState.font));
        }
      } else if (field == buttons[10]) {
        count = parseCount(value);
        if (count <= 0 || count > Byte.MAX_VALUE) {
          MainCanvas.instance.showMessage("\u8bf7\u68c0\u67e5\u9644\u4ef62\u6570\u91cf\uff01");
        } else {
          mailData.slotFlags[1] = (byte) count;
          buttons[10].setText(new BitmapText("*" + count, GameState.font));
        }
      } else if (field == buttons[12]) {
        count = parseCount(value);
        if (count <= 0 || count > Byte.MAX_VALUE) {
          MainCanvas.instance.showMessage("\u8bf7\u68c0\u67e5\u9644\u4ef63\u6570\u91cf\uff01");
        } else {
          mailData.slotFlags[2] = (byte) count;
          buttons[12].setText(new BitmapText("*" + count, GameState.font));
        }
      } else if (field == buttons[16]) {
        count = parseCount(value);
        // Coin amounts accept zero, which clears a gift or charge. Only non-numbers and negative
        // numbers are rejected.
        if (count < 0) {
          MainCanvas.instance.showMessage("\u8bf7\u68c0\u67e5\u8d60\u9001\u94dc\u677f\u6570\u91cf\uff01");
        } else {
          mailData.rewardC = count;
          buttons[16].setText(new BitmapText(count + "", GameState.font));
        }
      } else if (field == buttons[18]) {
        count = parseCount(value);
        if (count < 0) {
          MainCanvas.instance.showMessage("\u8bf7\u68c0\u67e5\u8d60\u9001\u5143\u5b9d\u6570\u91cf\uff01");
        } else {
          mailData.rewardA = count;
          buttons[18].setText(new BitmapText(count + "", GameState.font));
        }
      } else if (field == buttons[22]) {
        count = parseCount(value);
        if (count < 0) {
          MainCanvas.instance.showMessage("\u8bf7\u68c0\u67e5\u6536\u53d6\u94dc\u677f\u6570\u91cf\uff01");
        } else {
          mailData.itemCost = count;
          buttons[22].setText(new BitmapText(count + "", GameState.font));
        }
      } else if (field == buttons[24]) {
        count = parseCount(value);
        if (count < 0) {
          MainCanvas.instance.showMessage("\u8bf7\u68c0\u67e5\u6536\u53d6\u5143\u5b9d\u6570\u91cf\uff01");
        } else {
          mailData.goldCost = count;
          buttons[24].setText(new BitmapText(count + "", GameState.font));
        }
      }
      return;
    }
    // Event 5 only restores the canvas and leaves mailData unchanged.
    if (eventId == 5) {
      MainMIDlet.display.setCurrent(MainCanvas.instance);
      return;
    }
    // Events from this screen have type 97 and so skip this switch. Only the confirm dialog's type
    // 110 is acted on here.
    switch (sender.defaultType) {
      case 110:
        ChoiceDialog confirmResult = (ChoiceDialog) sender;
        confirmResult.removeFromStack();
        // The dialog's chosen label is compared with its cancel text. A null or cancel choice
        // sends nothing.
        String choice = confirmResult.prevSelectableIndex();
        if (choice == null || choice.equals("\u53d6\u6d88")) return;
        // A charge is allowed only when the mail also carries something.
        if (mailData.hasCosts() && !mailData.hasEffects()) {
          MainCanvas.instance.showMessage("\u6536\u53d6\u8d39\u7528\u5fc5\u987b\u6dfb\u52a0\u9644\u4ef6\uff01");
          return;
        }
        Packet sendPacket = Packet.createPlayerState(mailData);
        // The callback is registered before the packet is pushed, so onAction is in place to
        // receive the reply.
        GameState.registerCallback(sendPacket, this);
        MainCanvas.instance.pushScreen(true, sendPacket);
        break;
    }
  }

  /**
   * Returns -1 for text that is not an int, and the callers treat any negative result as invalid.
   */
  private static int parseCount(String text) {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException parseEx) {
      return -1;
    }
  }

  /**
   * Called when a screen this one listens to closes. Closing the compose screen itself (type 97)
   * drops the static record and every button reference.
   */
  public final void handle(Container sender) {
    sender.removeFromStack();
    switch (sender.defaultType) {
      case 97:
        mailData = null;
        for (int idx = 0; idx < buttons.length; idx++) {
          buttons[idx] = null;
        }
        buttons = null;
        break;
    }
  }

  /**
   * Puts the chosen item's image after the frame icon on the icon button of slot 0, 1 or 2. Any
   * other index changes nothing.
   */
  public static void setAttachIcon(int slotIndex, Image icon) {
    switch (slotIndex) {
      case 0:
        buttons[7].icons = new Image[] { GameState.attachIcon, icon };
        break;
      case 1:
        buttons[9].icons = new Image[] { GameState.attachIcon, icon };
        break;
      case 2:
        buttons[11].icons = new Image[] { GameState.attachIcon, icon };
        break;
    }
  }

  /**
   * Refreshes the count label of slot 0, 1 or 2 from mailData.slotFlags. Any other index changes
   * nothing.
   */
  public static void findNextSelectable(int slotIndex) {
    switch (slotIndex) {
      case 0:
        buttons[8].setText(new BitmapText("*" + mailData.slotFlags[0], GameState.font));
        break;
      case 1:
        buttons[10].setText(new BitmapText("*" + mailData.slotFlags[1], GameState.font));
        break;
      case 2:
        buttons[12].setText(new BitmapText("*" + mailData.slotFlags[2], GameState.font));
        break;
    }
  }

  /**
   * Shows the name on the recipient button only. mailData.description is set by the input-form
   * path.
   */
  public static void setRecipient(String name) {
    buttons[3].setText(name);
  }

  /**
   * A reply with opcode 92 closes the compose screen. Opcode 0 and any other opcode leave it open.
   */
  public final void onAction(Packet packet) {
    switch (packet.opcode) {
      case 92:
        dismiss();
        break;
      case 0:
        break;
    }
  }
}
