/*
 * Shows wrapped text in a centred box with an OK button and an optional cancel button. setContent
 * fixes the text size and the dialog size, and it must run before layout, which reads those values
 * to place a scrolling text area and the buttons. When a cancel label exists, confirm keys and the
 * -7 key send events 8 and 9 to the listener. Without one, those keys dismiss the dialog. Up and
 * down keys always scroll the text.
 */
package unnamed;

import game.main.MainCanvas;
import javax.microedition.lcdui.Graphics;

public final class Dialog extends Container {
   private RichText content;
   private int lineCount;
   private String okLabel;
   private String cancelLabel;
   private TextScroller textArea;
   private int textWidth;
   private int textHeight;
   private Button okButton;
   private Button cancelButton;

   public Dialog(String text) {
      this(new RichText(text));
   }

   public Dialog(RichText text) {
      super(19);
      this.content = null;
      this.lineCount = 0;
      this.okLabel = null;
      this.cancelLabel = null;
      this.textArea = null;
      this.textWidth = 0;
      this.textHeight = 0;
      this.okButton = null;
      this.cancelButton = null;
      this.fillColor = 15916477;
      this.foregroundColor = 0;
      this.okLabel = "确定";
      this.setContent(text);
      this.layout();
   }

   /**
    * Builds the dialog through the three-string constructor and then sets defaultType; the Object
    * argument is not read.
    */
   private Dialog(int type, String text, Object unused, String okText, String cancelText) {
      this(text, okText, cancelText);
      this.defaultType = type;
   }

   /**
    * Builds an OK-only dialog whose defaultType is 221.
    */
   public Dialog(int type, String text, String okText, String cancelText) {
      this(221, text, null, okText, null);
   }

   private Dialog(String text, String okText, String cancelText) {
      super(19);
      this.content = null;
      this.lineCount = 0;
      this.okLabel = null;
      this.cancelLabel = null;
      this.textArea = null;
      this.textWidth = 0;
      this.textHeight = 0;
      this.okButton = null;
      this.cancelButton = null;
      this.fillColor = 15916477;
      this.foregroundColor = 0;
      // Null, empty or whitespace-only text falls back to the default OK label; the same test on
      // cancelText decides whether a cancel button exists.
      if(okText != null && okText.trim().length() > 0) {
         this.okLabel = okText;
      } else {
         this.okLabel = "确定";
      }

      if(cancelText != null && cancelText.trim().length() > 0) {
         this.cancelLabel = cancelText;
      }

      this.setContent(new RichText(text));
      this.layout();
   }

   /**
    * Example for a 240x320 screen with 16-pixel lines and no label: the width cap is 192, so
    * 300-pixel-wide text wraps at 192 and textWidth is 196. The line cap is 213 / 16 = 13, so 20
    * wrapped lines give a 208-pixel text height.
    */
   private void setContent(RichText text) {
      this.content = text;
      int width = MainCanvas.screenWidth * 4 / 5;
      int totalWidth;
      if((totalWidth = text.totalWidth) < width) {
         width = totalWidth;
      }

      this.textWidth = width + 4;
      int height;
      int maxLines = (MainCanvas.screenHeight * 2) / 3 / DrawUtil.lineHeight;
      if(this.label != null) {
         // A title takes EXTRA_HEIGHT out of the two-thirds height budget before it is divided
         // into lines.
         maxLines = (MainCanvas.screenHeight * 2) / 3 - Container.EXTRA_HEIGHT;
         maxLines /= DrawUtil.lineHeight;
      }

      this.lineCount = text.wrap(width).length;
      if(this.lineCount > maxLines) {
         height = maxLines * DrawUtil.lineHeight;
      } else {
         height = this.lineCount * DrawUtil.lineHeight;
      }

      this.textHeight = height;
      if(this.label != null) {
         height += Container.EXTRA_HEIGHT;
      }

      // Adds the border insets, plus one extra line of height for the button row.
      this.setWidth(width + (this.borderThickness << 2));
      this.setHeight(height + (this.altBorderThickness << 1) + DrawUtil.lineHeight);
      this.posX = (MainCanvas.screenWidth - this.getWidth()) / 2;
      this.posY = (MainCanvas.screenHeight - this.getHeight()) / 2;
   }

   /**
    * The fill and children are clipped to the dialog rectangle at posX/posY. The clip is restored
    * before the button outlines are drawn.
    */
   public final void paint(Graphics g, int px, int py) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.clipRect(this.posX, this.posY, this.getWidth(), this.getHeight());
      // The fill colour is reset on every paint, which replaces the colour set in the constructor.
      this.fillColor = 4076587;
      this.paintFill(g);
      if(this.label != null) {
         // The header strip and title are drawn while the clip is active, so they appear only
         // inside the dialog.
         this.paint(g);
      }

      this.paintItems(g, px, py);
      this.paintBorder(g);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      g.setColor(13612877);
      g.drawRect(px + this.okButton.posX, py + this.okButton.posY, this.okButton.getWidth(), this.okButton.getHeight());
      if(this.cancelButton != null) {
         g.drawRect(px + this.cancelButton.posX, py + this.cancelButton.posY, this.cancelButton.getWidth(), this.cancelButton.getHeight());
      }

   }

   /**
    * Does not call Container.handleKey, so focus never moves between the text area and the
    * buttons.
    */
   public final void handleKey(int keyCode) {
      if(this.cancelLabel != null && (keyCode == -6 || keyCode == 53 || keyCode == 1004)) {
         this.notifyItemEvent(this.okButton, 8);
      } else if(this.cancelLabel != null && keyCode == -7) {
         this.notifyItemEvent(this.cancelButton, 9);
      } else if(this.cancelLabel == null && (keyCode == -6 || keyCode == 53 || keyCode == -7 || keyCode == 1004)) {
         this.dismiss();
      }

      // Runs after the confirm and cancel checks; those codes match none of the scroll codes, so
      // they do not also scroll.
      if(keyCode != 56 && keyCode != 1003) {
         if(keyCode == 50 || keyCode == 1002) {
            this.textArea.scrollUp();
         }

      } else {
         this.textArea.scrollDown();
      }
   }

   /**
    * Each addItem resets the selection to the first enabled child.
    */
   public final void layout() {
      this.textArea = new TextScroller();
      this.textArea.setWidth(this.textWidth);
      this.textArea.setHeight(this.textHeight);
      this.textArea.posX = borderColorCount;
      this.textArea.posY = this.label == null?borderColorCount:EXTRA_HEIGHT;
      this.textArea.setLines(this.content);
      this.textArea.fillColor = 4076587;
      this.addItem(this.textArea);
      this.okButton = new Button(this.okLabel);
      // The inner width is split between the buttons. For example, width 200 with borderColorCount
      // 2 gives one 196-pixel button, or two 98-pixel buttons.
      this.okButton.setWidth((this.getWidth() - (borderColorCount << 1)) / (this.cancelLabel == null?1:2));
      this.okButton.setHeight(DrawUtil.lineHeight);
      this.okButton.posX = borderColorCount;
      // Sits one pixel above the bottom border inset.
      this.okButton.posY = this.getHeight() - this.altBorderThickness - this.okButton.getHeight() - 1;
      this.addItem(this.okButton);
      if(this.cancelLabel != null) {
         this.cancelButton = new Button(this.cancelLabel);
         this.cancelButton.setWidth((this.getWidth() - (borderColorCount << 1)) / 2);
         this.cancelButton.setHeight(DrawUtil.lineHeight);
         // Right-aligned with a one-pixel gap before the border inset.
         this.cancelButton.posX = this.getWidth() - borderColorCount - this.cancelButton.getWidth() - 1;
         this.cancelButton.posY = this.getHeight() - this.altBorderThickness - this.cancelButton.getHeight() - 1;
         this.addItem(this.cancelButton);
      }
   }
}
