/*
 * Edits a player's attribute and element points on a copied Player, previews the effect, and sends
 * the net changes for confirmation. The constructor copies the session player and turns its values
 * into text rows (refresh). It then turns those rows into RichText cells (prevSelectableIndex) and
 * builds the tab pages in layout; onAction repeats this sequence once a response arrives. Key
 * presses change pendingDelta and spentPoints, and applyAttributes rebuilds the copy from the
 * session player plus those deltas, recolouring the detail tab against the attrRanges baseline.
 * Tutorial flags on the session player restrict decreasing, lock the confirm dialog and block
 * leaving until the points are spent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.MainCanvas;
import game.main.Packet;
import game.main.ActionListener;

public final class AttributeScreen extends Container implements SelectionListener, ActionHandler, ActionListener
{
   /**
    * Working copy that edits change; the session player stays the reference that deltas are
    * applied to and compared against, until onAction recopies it.
    */
   private Player player;
   private int labelGap = 2;
   private int margin = 2;
   private int bottomGap = 20;
   private int columnWidth = 66;
   private BitmapText titleText;
   private BitmapText levelLabel;
   private Image plusIcon;
   private Image minusIcon;
   private ContentPanel statsPanel;
   public HorizontalMenu attrList;
   private MarqueeLabel commandBar;
   /**
    * Net change per editable row, indexed [tab][row - 1] for tabs 0 and 1; tab 0 fills four of its
    * five slots, tab 1 all five. Negative entries are washed points.
    */
   private int[][] pendingDelta;
   /**
    * Net points used per tab: each increase adds one and each decrease subtracts one, so the count
    * goes below zero after washing.
    */
   private int[] spentPoints;
   /**
    * Points available per tab when the screen was last built; increases stop once spentPoints
    * reaches this.
    */
   private int[] maxPoints;
   /**
    * Base values per tab, taken only in the constructor and onAction, so they still bound how far
    * a row may be decreased after applyAttributes has changed the copy.
    */
   private int[][] baseValues;
   /**
    * Cell text by [tab][row][column]; "+" and "-" mark cells that become icons.
    */
   private String[][][] rowTexts;
   private int statsHeight;
   /**
    * Rendered cells parallel to rowTexts; refreshRowValues and applyAttributes replace entries in
    * place, and findNextSelectable reads them to build each page.
    */
   private RichText[][][] rowViews;
   /**
    * Tab captions, indexed like rowTexts.
    */
   private String[] tabNames;
   /**
    * Label halves of the side panel's six label/value pairs, drawn only on the first two tabs.
    */
   private RichText physAtkBar;
   private RichText innerAtkBar;
   private RichText physDefBar;
   private RichText innerDefBar;
   private RichText speedBar;
   private RichText physCritBar;
   /**
    * Value halves of the side panel, rebuilt by buildAttrBars and coloured by diffColor against
    * the session player.
    */
   private RichText physAtkValue;
   private RichText innerAtkValue;
   private RichText physDefValue;
   private RichText innerDefValue;
   private RichText speedValue;
   private RichText critValue;
   /**
    * Rows mirror the detail tab's cells; label columns hold 1 so they always compare equal in
    * applyAttributes.
    */
   private int[][] attrRanges;
   /**
    * One hint per row of tabs 0 and 1 (five and six entries), indexed by the selected row and
    * shown in commandBar by onSelect.
    */
   private RichText[][] hintViews;
   // Set when a tutorial ends with its pool spent; nothing reads it.
   private boolean exitEnabled;

   /**
    * Order matters: refresh builds rowTexts from the copy, prevSelectableIndex turns them into
    * rowViews, and layout reads rowViews to build the pages, so rowViews must exist before layout
    * runs.
    */
   public AttributeScreen()
   {
      super(40);
      this.player = (Player)GameState.session.player.copy();
      this.plusIcon = DrawUtil.loadImage("/sign_add.png");
      this.minusIcon = DrawUtil.loadImage("/sign_sub.png");
      this.pendingDelta = new int[2][5];
      this.spentPoints = new int[2];
      this.maxPoints = new int[]{this.player.attributePoints, this.player.talentPoints};
      this.baseValues = null;
      this.rowTexts = null;
      this.statsHeight = 0;
      this.rowViews = null;
      this.tabNames = new String[]{"属性", "相性", "详细", "社会"};
      this.physAtkBar = new RichText(new BitmapText("物攻", GameState.font));
      this.innerAtkBar = new RichText(new BitmapText("内攻", GameState.font));
      this.physDefBar = new RichText(new BitmapText("物防", GameState.font));
      this.innerDefBar = new RichText(new BitmapText("内防", GameState.font));
      this.speedBar = new RichText(new BitmapText("速度", GameState.font));
      this.physCritBar = new RichText(new BitmapText("物暴", GameState.font));
      // original values, used to colour changed entries on the detail tab
      this.attrRanges = new int[][]{{1, GameState.session.player.growthHealth, 1, GameState.session.player.maxStrength}, 
   {1, GameState.session.player.growthAttack, 1, GameState.session.player.expGain}, 
   {1, GameState.session.player.growthDefense, 1, GameState.session.player.hunger}, 
   {1, GameState.session.player.growthSpeed, 1, GameState.session.player.mood}, 
   {1, GameState.session.player.growthMagic, 1, GameState.session.player.rankPoints}, 
   {1, GameState.session.player.age, 1, GameState.session.player.skillPoints + 95}, 
   {1, GameState.session.player.lifeSpan, 1, GameState.session.player.trainPoints}, 
   {1, GameState.session.player.speed, 1, 1}};
      this.hintViews = new RichText[][]{{new RichText(new BitmapText("可以分配的属性点。", GameState.font)), new RichText(new BitmapText("影响物防,内防,生命最大值", GameState.font)), new RichText(new BitmapText("影响物攻及物防", GameState.font)), new RichText(new BitmapText("影响内攻,内防,内力最大值", GameState.font)), new RichText(new BitmapText("影响速度,物理暴击率", GameState.font))}, {new RichText(new BitmapText("可以分配的相性点。", GameState.font)), new RichText(new BitmapText("影响内攻及金系内功攻防值", GameState.font)), new RichText(new BitmapText("影响物防,内防及木系内功攻防值", GameState.font)), new RichText(new BitmapText("影响最大生命值及水系内功攻防值", GameState.font)), new RichText(new BitmapText("影响出手速度及火系内功攻防值", GameState.font)), new RichText(new BitmapText("影响物攻及土系内功攻防值", GameState.font))}};
      this.hoverText = new BitmapText("属性", GameState.font);
      this.titleText = new BitmapText("修为" + this.player.ageText(), GameState.font);
      this.levelLabel = new BitmapText("等级" + this.player.level, GameState.font);
      this.setCaptionText("确定", "返回");
      this.buildPointArrays();
      this.refresh();
      this.prevSelectableIndex();
      this.buildAttrBars();
      this.layout();
      this.setListener((ActionHandler)this);
   }

   /**
    * Each value takes the copy's current derived stat and colours it by comparing with the same
    * stat on the session player, so a physical attack raised from 50 to 52 shows 52 in diffColor's
    * "higher" colour.
    */
   private void buildAttrBars() {
      this.physAtkValue = new RichText();
      this.physAtkValue.appendStyledAt(new BitmapText(this.player.maxStrength + "", GameState.font), diffColor(GameState.session.player.maxStrength, this.player.maxStrength));
      this.innerAtkValue = new RichText();
      this.innerAtkValue.appendStyledAt(new BitmapText(this.player.expGain + "", GameState.font), diffColor(GameState.session.player.expGain, this.player.expGain));
      this.physDefValue = new RichText();
      this.physDefValue.appendStyledAt(new BitmapText(this.player.hunger + "", GameState.font), diffColor(GameState.session.player.hunger, this.player.hunger));
      this.innerDefValue = new RichText();
      this.innerDefValue.appendStyledAt(new BitmapText(this.player.mood + "", GameState.font), diffColor(GameState.session.player.mood, this.player.mood));
      this.speedValue = new RichText();
      this.speedValue.appendStyledAt(new BitmapText(this.player.speed + "", GameState.font), diffColor(GameState.session.player.speed, this.player.speed));
      this.critValue = new RichText();
      this.critValue.appendStyledAt(new BitmapText(this.player.rankPoints + "", GameState.font), diffColor(GameState.session.player.rankPoints, this.player.rankPoints));
   }

   /**
    * Order matches pendingDelta: vitality, strength, intellect, agility on tab 0, then the five
    * element base values in the order of the metal to earth rows.
    */
   private void buildPointArrays() {
      int[] attrValues = new int[]{this.player.vitalityBase, this.player.strengthBase, this.player.intellectBase, this.player.agilityBase};
      int[] elementValues = new int[]{this.player.baseHealth, this.player.baseAttack, this.player.baseDefense, this.player.baseSpeed, this.player.baseMagic};
      this.baseValues = new int[][]{attrValues, elementValues};
   }

   /**
    * Builds the avatar panel, the tab menu and the command bar from top down, with top
    * accumulating each block's height plus margin. onAction calls it again after clearItems, so it
    * creates fresh components each time.
    */
   public final void layout() {
      int top = Container.EXTRA_HEIGHT + this.margin;
      Selector avatar = new Selector(this.player.getModel());
      avatar.updateState(false);
      this.statsPanel = new ContentPanel(avatar);
      this.statsPanel.drawBackground = false;
      this.statsPanel.posX = this.borderThickness;
      this.statsPanel.posY = top;
      this.statsPanel.setWidth(55);
      this.statsHeight = 68;
      // Short avatars get a panel height of 34 plus half their height, e.g. height 40 gives 54;
      // taller ones are held at 68.
      if (avatar.height < 68) {
         this.statsPanel.setHeight(34 + avatar.height / 2);
      } else {
         this.statsPanel.setHeight(68);
      }

      this.addItem(this.statsPanel);
      top += this.statsHeight + this.margin;
      this.attrList = new HorizontalMenu();
      this.attrList.visible2 = false;
      this.attrList.posX = 0;
      this.attrList.posY = top;
      this.attrList.setWidth(this.getWidth() - this.columnWidth);
      // Tabs 0 and 1 leave columnWidth pixels on the right for the side panel that paint draws,
      // and the height reserves room for the caption bar, two margins and one text line.
      this.attrList.setHeight(this.getHeight() - top - UiComponent.defaultHeight - (this.margin << 1) - DrawUtil.lineHeight);

      // findNextSelectable sizes each page's list from the menu's width at the moment it is
      // called, so the two pages built before the widen keep the narrower width.
      for(int tab = 0; tab < this.rowViews.length; ++tab) {
         MenuItem2 page = this.findNextSelectable(tab);
         this.attrList.addItem((UiComponent)page);
         // tabs after the second use the full width
         if (tab == 1) {
            this.attrList.setWidth(this.getWidth());
            this.attrList.setHeight(this.getHeight() - top - UiComponent.defaultHeight - (this.margin << 1) - DrawUtil.lineHeight + this.bottomGap);
         }
      }

      // The final height includes bottomGap, the strip at the bottom where commandBar sits and
      // which the side panel's border leaves out.
      this.addItem((UiComponent)this.attrList);
      top += this.attrList.getHeight();
      // commandBar is never added as an item, so paint and tick drive it directly; it is created
      // after the pages, whose lists already report selections to onSelect.
      this.commandBar = new MarqueeLabel();
      this.commandBar.posX = 3;
      this.commandBar.posY = top - this.bottomGap + this.margin;
      this.commandBar.setAlignment(1);
      this.commandBar.selected = true;
   }

   /**
    * Converts rowTexts into rowViews cell by cell, first replacing null text with an empty string
    * so the equals checks below cannot fail on it.
    */
   private void prevSelectableIndex() {
      this.rowViews = new RichText[this.rowTexts.length][][];

      for(int tab = 0; tab < this.rowTexts.length; ++tab) {
         this.rowViews[tab] = new RichText[this.rowTexts[tab].length][];

         for(int row = 0; row < this.rowTexts[tab].length; ++row) {
            this.rowViews[tab][row] = new RichText[this.rowTexts[tab][row].length];

            for(int col = 0; col < this.rowTexts[tab][row].length; ++col) {
               if (this.rowTexts[tab][row][col] == null) {
                  this.rowTexts[tab][row][col] = "";
               }

               if (this.rowTexts[tab][row][col].equals("-")) {
                  this.rowViews[tab][row][col] = new RichText();
                  this.rowViews[tab][row][col].appendImage(this.minusIcon);
               } else if (this.rowTexts[tab][row][col].equals("+")) {
                  this.rowViews[tab][row][col] = new RichText();
                  this.rowViews[tab][row][col].appendImage(this.plusIcon);
               } else if (tab == 3 && col == 1 && (this.rowTexts[tab][row][0].equals("名称") || this.rowTexts[tab][row][0].equals("签名"))) {
                  this.rowViews[tab][row][col] = new RichText(this.rowTexts[tab][row][col]);
               } else {
                  this.rowViews[tab][row][col] = new RichText(new BitmapText(this.rowTexts[tab][row][col], GameState.font));
               }
            }
         }
      }

   }

   /**
    * Rebuilds rowTexts for all four tabs from the copy. Attribute and element rows show the base
    * value and, in brackets, current minus base, e.g. base 10 with current 14 gives "10(4)".
    * Editable rows carry "-" and "+" in columns 1 and 3, and row 0 of the first two tabs shows
    * spent/available points.
    */
   private void refresh() {
      String[] pointsRow = new String[]{"点数", "", "", this.spentPoints[0] + "/" + this.player.attributePoints + " "};
      String[] constitutionRow = new String[]{"体质", "-", this.player.vitalityBase + "(" + (this.player.currentVitality - this.player.vitalityBase) + ")", "+"};
      String[] strengthRow = new String[]{"力量", "-", this.player.strengthBase + "(" + (this.player.currentStrength - this.player.strengthBase) + ")", "+"};
      String[] intellectRow = new String[]{"智力", "-", this.player.intellectBase + "(" + (this.player.currentIntellect - this.player.intellectBase) + ")", "+"};
      String[] agilityRow = new String[]{"敏捷", "-", this.player.agilityBase + "(" + (this.player.currentAgility - this.player.agilityBase) + ")", "+"};
      String[][] attrRows = new String[][]{pointsRow, constitutionRow, strengthRow, intellectRow, agilityRow};
      String[] elementPointsRow = new String[]{"点数", "", "", this.spentPoints[1] + "/" + this.player.talentPoints + " "};
      String[] metalRow = new String[]{"金", "-", this.player.baseHealth + "(" + (this.player.bonusHealth - this.player.baseHealth) + ")", "+"};
      String[] woodRow = new String[]{"木", "-", this.player.baseAttack + "(" + (this.player.bonusAttack - this.player.baseAttack) + ")", "+"};
      String[] waterRow = new String[]{"水", "-", this.player.baseDefense + "(" + (this.player.bonusDefense - this.player.baseDefense) + ")", "+"};
      String[] fireRow = new String[]{"火", "-", this.player.baseSpeed + "(" + (this.player.bonusSpeed - this.player.baseSpeed) + ")", "+"};
      String[] earthRow = new String[]{"土", "-", this.player.baseMagic + "(" + (this.player.bonusMagic - this.player.baseMagic) + ")", "+"};
      String[][] elementRows = new String[][]{elementPointsRow, metalRow, woodRow, waterRow, fireRow, earthRow};
      String[] metalResistRow = new String[]{"金抗", this.player.growthHealth + "", "物攻", this.player.maxStrength + ""};
      String[] woodResistRow = new String[]{"木抗", this.player.growthAttack + "", "内攻", this.player.expGain + ""};
      String[] waterResistRow = new String[]{"水抗", this.player.growthDefense + "", "物防", this.player.hunger + ""};
      String[] fireResistRow = new String[]{"火抗", this.player.growthSpeed + "", "内防", this.player.mood + ""};
      String[] earthResistRow = new String[]{"土抗", this.player.growthMagic + "", "物暴", this.player.rankPoints + ""};
      // Hit is shown as skillPoints plus 95; attrRanges and applyAttributes use the same offset,
      // so the comparison stays consistent.
      String[] armorRow = new String[]{"护甲", this.player.age + "", "命中", this.player.skillPoints + 95 + ""};
      String[] qiWallRow = new String[]{"气墙", this.player.lifeSpan + "", "回避", this.player.trainPoints + ""};
      String[] speedRow = new String[]{"速度", this.player.speed + "", "", ""};
      String[][] detailRows = new String[][]{metalResistRow, woodResistRow, waterResistRow, fireResistRow, earthResistRow, armorRow, qiWallRow, speedRow};
      String[] nameRow = new String[]{"名称", this.player.label};
      String[] genderRow = new String[]{"性别", GameState.genderName((int)this.player.kind)};
      String[] sectRow = new String[]{"门派", GameState.sectName((int)this.player.subKind)};
      String[] goldRow = new String[]{"元宝", this.player.getCoinGold() + ""};
      String[] silverRow = new String[]{"银两", this.player.getCoinSilver() + ""};
      String[] copperRow = new String[]{"铜板", this.player.getCoinCopper() + ""};
      String[] contributionRow = new String[]{"帮贡", this.player.getContribution() + ""};
      String[] signatureRow = new String[]{"签名", this.player.note};
      String[][] socialRows = new String[][]{nameRow, genderRow, sectRow, goldRow, silverRow, copperRow, contributionRow, signatureRow};
      this.rowTexts = new String[][][]{attrRows, elementRows, detailRows, socialRows};
   }

   /**
    * Draws in layers: background and stats box, the inherited single-argument paint, level and
    * title text, the three bars, the child items, then the side panel, captions and command bar on
    * top.
    */
   public final void paint(Graphics g, int mouseX, int mouseY) {
      MainCanvas.fillBackground(g, 2116168);
      int top = Container.EXTRA_HEIGHT + this.margin;
      g.setColor(2790023);
      g.fillRect(this.borderThickness, top, this.getWidth() - (this.borderThickness << 1), this.statsHeight + this.margin);
      g.setColor(1993044);
      g.drawRect(this.borderThickness, top, this.getWidth() - (this.borderThickness << 1), this.statsHeight + this.margin);
      this.paint(g);
      top += this.margin << 1;
      int textOffset = 3;
      top += textOffset;
      int left = this.borderThickness + this.labelGap + this.statsPanel.getWidth();
      this.levelLabel.drawOutlined(g, 0, 14996142, left, top - 1, 20);
      this.titleText.drawOutlined(g, 995619, 16043827, this.getWidth() / 2, top - 1, 20);
      int barWidth = 80;
      int barHeight = 6;
      // Screens shorter than 320 pixels get 34 by 4 bars instead of 80 by 6.
      if (this.getHeight() < 320) {
         barWidth = 34;
         barHeight = 4;
      }

      left = this.borderThickness + this.labelGap + this.statsPanel.getWidth();
      top += this.titleText.getFontHeight() + 5;
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the image's top-left corner.
      g.drawImage(GameState.hpIcon, left, top, 20);
      // Every row advances by the expIcon width, so the three bars line up in one column.
      left += GameState.expIcon.getWidth() + 3;
      // Fill percent is value * 100 / max with integer division, e.g. health 30 of 120 gives 25.
      DrawUtil.drawBar(g, left, top, barWidth, barHeight, 16711680, 1517600, 0, this.player.health * 100 / this.player.maxHealth);
      // The fraction starts three pixels past the bar's right end.
      drawFraction(g, GameState.digitImage, this.player.health, this.player.maxHealth, left += barWidth + 3, top);
      left = this.borderThickness + this.labelGap + this.statsPanel.getWidth();
      top += barHeight + 5;
      g.drawImage(GameState.mpIcon, left, top, 20);
      left += GameState.expIcon.getWidth() + 3;
      DrawUtil.drawBar(g, left, top, barWidth, barHeight, 2265748, 1517600, 0, this.player.energy * 100 / this.player.maxEnergy);
      drawFraction(g, GameState.digitImage, this.player.energy, this.player.maxEnergy, left += barWidth + 3, top);
      left = this.borderThickness + this.labelGap + this.statsPanel.getWidth();
      top += barHeight + 5;
      g.drawImage(GameState.expIcon, left, top, 20);
      left += GameState.expIcon.getWidth() + 3;
      DrawUtil.drawBar(g, left, top, barWidth, barHeight, 16777215, 1517600, 0, this.player.exp * 100 / this.player.expLimit);
      drawFraction(g, GameState.digitImage, this.player.exp, this.player.expLimit, left += barWidth + 3, top);
      this.paintItems(g, mouseX, mouseY);
      int panelX = this.getWidth() - this.columnWidth;
      // The side panel starts below the menu's tab header row.
      top = this.attrList.posY + HorizontalMenu.itemHeight;
      int tab;
      // the side panel is only shown on the first two tabs
      if ((tab = this.attrList.getSelectedIndex()) < 2) {
         // Height leaves out the header row and bottomGap, so the panel ends above commandBar.
         DrawUtil.drawBorder(g, panelX, top, this.columnWidth, this.attrList.getHeight() - HorizontalMenu.itemHeight - this.bottomGap, DrawUtil.panelStyle);
         panelX += 7;
         top += 6;
         g.setColor(16777215);
         this.physAtkBar.paint(g, panelX, top, 20);
         // Each value is placed one pixel after its label's measured width.
         this.physAtkValue.paint(g, panelX + this.physAtkBar.totalWidth + 1, top, 20);
         top += DrawUtil.lineHeight;
         g.setColor(16777215);
         this.innerAtkBar.paint(g, panelX, top, 20);
         this.innerAtkValue.paint(g, panelX + this.innerAtkBar.totalWidth + 1, top, 20);
         top += DrawUtil.lineHeight;
         g.setColor(16777215);
         this.physDefBar.paint(g, panelX, top, 20);
         this.physDefValue.paint(g, panelX + this.physDefBar.totalWidth + 1, top, 20);
         top += DrawUtil.lineHeight;
         g.setColor(16777215);
         this.innerDefBar.paint(g, panelX, top, 20);
         this.innerDefValue.paint(g, panelX + this.innerDefBar.totalWidth + 1, top, 20);
         top += DrawUtil.lineHeight;
         g.setColor(16777215);
         this.speedBar.paint(g, panelX, top, 20);
         this.speedValue.paint(g, panelX + this.speedBar.totalWidth + 1, top, 20);
         top += DrawUtil.lineHeight;
         g.setColor(16777215);
         this.physCritBar.paint(g, panelX, top, 20);
         this.critValue.paint(g, panelX + this.physCritBar.totalWidth + 1, top, 20);
      }

      this.renderCaptions(g);
      // tab is the selected index read above, so the hint bar is drawn only on the attribute and
      // element tabs.
      if (tab < 2) {
         this.commandBar.paint(g, this.commandBar.posX, this.commandBar.posY);
      }

   }

   /**
    * Draws value, separator and max in a row. sliderImg only supplies the glyph width; all drawing
    * uses GameState.digitImage. With a 130-pixel strip each glyph is 10 wide, so if
    * digitCount(value) returns 3 the separator goes at x + 30 and max starts at x + 40.
    */
   private static void drawFraction(Graphics g, Image sliderImg, int value, int max, int x, int y) {
      DrawUtil.drawNumber(g, GameState.digitImage, value, x, y, 20);
      // the image holds 13 glyphs of equal width
      int glyphWidth = sliderImg.getWidth() / 13;
      int separatorX = x + glyphWidth * DrawUtil.digitCount(value);
      DrawUtil.drawSeparator(g, GameState.digitImage, separatorX, y, 20);
      DrawUtil.drawNumber(g, GameState.digitImage, max, separatorX + glyphWidth, y, 20);
   }

   /**
    * Returns one colour when current is above original, another when below and a third when equal.
    * The first two are the same values refreshRowValues uses for added and removed points.
    */
   private static int diffColor(int original, int current) {
      if (original < current) {
         return 65280;
      } else {
         return original > current ? 16711680 : 16777215;
      }
   }

   /**
    * Key -7 reaches the code after the switch, as do the decrease and increase codes when focus is
    * not on attrList. The decrease case then falls through into the increase case, whose focus
    * check also fails and breaks. All other keys go to Container.
    */
   public final void handleKey(int keyCode) {
      switch(keyCode) {
      case -7:
         break;
      case 52:
      case 1000:
         // decrease the selected value
         if (this.getFocusTarget() == this.attrList) {
            // When the tab menu reports true, the key is handled by Container and hoverText
            // follows the page that refresh() returns; no value changes.
            if (this.attrList.prevSelectableIndex()) {
               super.handleKey(keyCode);
               this.hoverText = this.attrList.refresh().hoverText;
               return;
            }

            int tab;
            // The detail and social tabs are read-only.
            if ((tab = this.attrList.getSelectedIndex()) >= 2) {
               return;
            }

            int row;
            // Row 0 is the points header and cannot be edited; rows 1 and up map to
            // pendingDelta[tab][row - 1].
            if ((row = this.getSelectedAttrIndex()) != 0) {
               // While either tutorial flag is set, a decrease is allowed only on a row that
               // already has a pending change, so it can undo added points but not wash base
               // points.
               if (!GameState.session.player.attributeHintShown && !GameState.session.player.talentHintShown || this.pendingDelta[tab][row - 1] != 0) {
                  // Caps washing at the base value: with base 5 the delta can fall to -5, and a
                  // further press fails because 5 < 5 is false.
                  if (-this.pendingDelta[tab][row - 1] < this.baseValues[tab][row - 1]) {
                     --this.pendingDelta[tab][row - 1];
                     // spentPoints going below zero lets later increases spend the washed points:
                     // with 3 available and one point washed, four increases are accepted.
                     --this.spentPoints[tab];
                     this.refreshRowValues(tab, row);
                     this.applyAttributes();
                  }
               }
            }
            return;
         }
      case 54:
      case 1001:
         // increase the selected value
         if (this.getFocusTarget() == this.attrList) {
            if (this.attrList.prevSelectableIndex()) {
               super.handleKey(keyCode);
               this.hoverText = this.attrList.refresh().hoverText;
               return;
            }

            int tab;
            if ((tab = this.attrList.getSelectedIndex()) >= 2) {
               return;
            }

            int row;
            if ((row = this.getSelectedAttrIndex()) != 0) {
               // Each tab is checked against its own limit; the tutorial notice below is tested
               // even when the increase was refused.
               if (this.spentPoints[tab] < this.maxPoints[tab]) {
                  ++this.pendingDelta[tab][row - 1];
                  ++this.spentPoints[tab];
                  this.refreshRowValues(tab, row);
                  this.applyAttributes();
               }

               // Shows a notice once a tutorial's pool is fully spent. Its type 12 is the case in
               // handle(Container) that removes it and sets captionBlink.
               if (GameState.session.player.attributeHintShown && this.spentPoints[0] == this.player.attributePoints || GameState.session.player.talentHintShown && this.spentPoints[1] == this.player.talentPoints) {
                  Dialog notice;
                  (notice = new Dialog("按左软键或确定键完成属性分配。")).defaultType = 12;
                  notice.setListener((ActionHandler)this);
                  notice.closeAndUnstack();
               }
            }
            return;
         }
         break;
      default:
         super.handleKey(keyCode);
         return;
      }

      TileMap.updateStatusIcons();
      this.notifyItemEvent(this.getRoot(), 9);
   }

   /**
    * refresh() gives the selected tab's page, whose selected item is the row list; the result is
    * that list's selected row.
    */
   private int getSelectedAttrIndex() {
      Container page = (MenuItem2)this.attrList.refresh();
      ScrollableItemList list = (ScrollableItemList)page.getItem(page.getSelectedIndex());
      return list.getSelectedIndex();
   }

   /**
    * Updates the edited row's minus or plus cell and the header's points cell in rowViews, then
    * pushes them to the on-screen rows. A delta of 2 turns the plus cell into the plus icon
    * followed by " 2", and a delta of -3 turns the minus cell into the minus icon and " 3". Zero
    * restores both plain icons.
    */
   private void refreshRowValues(int tab, int row) {
      MenuItem2 page = (MenuItem2)this.attrList.refresh();
      ItemRow entry = (ItemRow)page.panel.getItem(row);
      RichText[] cells = this.rowViews[tab][row];
      int delta;
      if ((delta = this.pendingDelta[tab][row - 1]) > 0) {
         cells[3] = new RichText();
         cells[3].appendImage(this.plusIcon);
         cells[3].appendStyledAt(new BitmapText(" " + delta, GameState.font), 65280);
      } else if (delta < 0) {
         cells[1] = new RichText();
         cells[1].appendImage(this.minusIcon);
         cells[1].appendStyledAt(new BitmapText(" " + -delta, GameState.font), 16711680);
      } else {
         cells[3] = new RichText();
         cells[3].appendImage(this.plusIcon);
         cells[1] = new RichText();
         cells[1].appendImage(this.minusIcon);
      }

      entry.setItems(cells);
      ItemRow header = (ItemRow)page.panel.getItem(0);
      (cells = this.rowViews[tab][0])[3] = new RichText();
      cells[3].appendStyled(new BitmapText(this.spentPoints[tab] + "/" + this.maxPoints[tab] + " ", GameState.font));
      header.setItems(cells);
   }

   /**
    * Commands from this screen open the confirm dialog or close the screen; other sources are
    * dialogs told apart by defaultType.
    */
   public final void handle(Container source, UiComponent widget, int command) {
      if (source == this) {
         switch(command) {
         case 0:
         case 8:
            if (this.captionBlink) {
               this.captionBlink = false;
            }

            // washed is checked too because spent points can net to zero while points were moved,
            // e.g. one washed and one added.
            int washed = this.getPendingPointTotal();
            if (this.spentPoints[0] != 0 || this.spentPoints[1] != 0 || washed != 0) {
               String message;
               if (washed > 0) {
                  message = "当前洗点" + washed + "个。\n需要元宝" + washed + "个。\n是否确定分配?";
               } else {
                  message = "是否确定分配？";
               }

               ChoiceDialog dialog;
               (dialog = new ChoiceDialog(177, message, new String[]{"返回", "确定"}, true)).setListener((ActionHandler)this);
               dialog.closeAndUnstack();
               // During a tutorial the dialog is pinned to the confirm choice and cannot be
               // closed, so the guided step can only end by confirming.
               if (GameState.session.player.attributeHintShown || GameState.session.player.talentHintShown) {
                  dialog.list.selectByName("确定");
                  dialog.lock();
                  dialog.closable = false;
                  MainCanvas.instance.showChatText("请按确定键以完成加点引导");
               }
            }
            break;
         case 9:
            TileMap.updateStatusIcons();
            this.dismiss();
         }

      } else {
         switch(source.defaultType) {
         case 156:
            source.dismiss();
            break;
         case 177:
            ChoiceDialog dialog = (ChoiceDialog)source;
            dialog.removeFromStack();
            String choice;
            // A null choice or the back choice leaves the pending edits as they are; the dialog
            // was already taken off the stack above.
            if ((choice = dialog.prevSelectableIndex()) != null && !choice.equals("返回")) {
               if (choice.equals("确定")) {
                  int washed;
                  // washing points costs one gold ingot per point
                  if ((washed = this.getPendingPointTotal()) > 0 && washed > this.player.getCoinGold()) {
                     MainCanvas.instance.showMessage("需要" + washed + "个元宝, 你当前元宝数为" + this.player.getCoinGold());
                  } else {
                     Packet packet;
                     // This screen is registered with the packet as its ActionListener, and its
                     // onAction rebuilds the screen from the updated session player.
                     GameState.registerCallback(packet = Packet.encodeIntGrid(this.pendingDelta), this);
                     MainCanvas.instance.pushScreen(true, packet);
                     if (GameState.session.player.attributeHintShown || GameState.session.player.talentHintShown) {
                        MainCanvas.instance.hideChat();
                     }
                  }
               }

               return;
            }
            break;
         case 202:
            source.removeFromStack();
         }

      }
   }

   /**
    * Rebuilds everything from the updated session player in the constructor's order, keeping the
    * selected tab, row and hint text across the rebuild. attrRanges is refreshed so the new values
    * become the baseline for colouring.
    */
   public final void onAction(Packet response) {
      this.player = (Player)GameState.session.player.copy();
      this.attrRanges = new int[][]{{1, GameState.session.player.growthHealth, 1, GameState.session.player.maxStrength}, 
   {1, GameState.session.player.growthAttack, 1, GameState.session.player.expGain}, 
   {1, GameState.session.player.growthDefense, 1, GameState.session.player.hunger}, 
   {1, GameState.session.player.growthSpeed, 1, GameState.session.player.mood}, 
   {1, GameState.session.player.growthMagic, 1, GameState.session.player.rankPoints}, 
   {1, GameState.session.player.age, 1, GameState.session.player.skillPoints + 95}, 
   {1, GameState.session.player.lifeSpan, 1, GameState.session.player.trainPoints}, 
   {1, GameState.session.player.speed, 1, 1}};
      int tab = this.attrList.getSelectedIndex();
      int row = this.getSelectedAttrIndex();
      RichText hint = this.commandBar.getText();
      // Pending changes and counters restart at zero because the confirmed values are now part of
      // the session player.
      this.pendingDelta = new int[2][5];
      this.maxPoints = new int[]{this.player.attributePoints, this.player.talentPoints};
      this.spentPoints = new int[2];
      this.buildPointArrays();
      // clearItems drops the old panel and menu so layout can add new ones.
      this.clearItems();
      this.refresh();
      this.prevSelectableIndex();
      this.layout();
      this.buildAttrBars();
      // Restoring the selection must follow layout, since layout replaces attrList and commandBar.
      this.attrList.setSelectedIndex(tab);
      ((MenuItem2)this.attrList.getFocusTarget()).panel.setSelectedIndex(row);
      this.commandBar.setText(hint);
      // A tutorial counts as finished only when the session player reports no points left. The
      // element tutorial is checked only if the attribute one did not finish in the same response.
      if (GameState.session.player.attributeHintShown && GameState.session.player.attributePoints == 0) {
         Player.markAttributeGuideDone();
         GameState.session.player.attributeHintShown = false;
         MainCanvas.instance.showMessage("加属性点教程完毕。按右软键可退出当前界面。");
         this.exitEnabled = true;
      } else if (GameState.session.player.talentHintShown && GameState.session.player.talentPoints == 0) {
         GameState.session.player.talentHintShown = false;
         MainCanvas.instance.showMessage("加相性点教程完毕。按右软键可退出当前界面。");
         this.exitEnabled = true;
      }
   }

   /**
    * Sets the copy's base values to session value plus pending delta instead of adjusting them
    * press by press, so repeated presses cannot drift; each sum is cast to short.
    */
   private void applyAttributes() {
      this.player.vitalityBase = (short)(GameState.session.player.vitalityBase + this.pendingDelta[0][0]);
      this.player.strengthBase = (short)(GameState.session.player.strengthBase + this.pendingDelta[0][1]);
      this.player.intellectBase = (short)(GameState.session.player.intellectBase + this.pendingDelta[0][2]);
      this.player.agilityBase = (short)(GameState.session.player.agilityBase + this.pendingDelta[0][3]);
      this.player.baseHealth = (short)(GameState.session.player.baseHealth + this.pendingDelta[1][0]);
      this.player.baseAttack = (short)(GameState.session.player.baseAttack + this.pendingDelta[1][1]);
      this.player.baseDefense = (short)(GameState.session.player.baseDefense + this.pendingDelta[1][2]);
      this.player.baseSpeed = (short)(GameState.session.player.baseSpeed + this.pendingDelta[1][3]);
      this.player.baseMagic = (short)(GameState.session.player.baseMagic + this.pendingDelta[1][4]);
      // Derived stats are read back from the copy after this call, so it has to run before
      // buildAttrBars and the row text below.
      ItemSlot.refreshStats(this.player);
      this.buildAttrBars();
      int tab = this.attrList.getSelectedIndex();
      int row = this.getSelectedAttrIndex();
      // Same layout as attrRanges but read from the copy; cells where baseline and current value
      // differ get coloured.
      int[][] currentValues = new int[][]{{1, this.player.growthHealth, 1, this.player.maxStrength}, 
   {1, this.player.growthAttack, 1, this.player.expGain}, 
   {1, this.player.growthDefense, 1, this.player.hunger}, 
   {1, this.player.growthSpeed, 1, this.player.mood}, 
   {1, this.player.growthMagic, 1, this.player.rankPoints}, 
   {1, this.player.age, 1, this.player.skillPoints + 95}, 
   {1, this.player.lifeSpan, 1, this.player.trainPoints}, 
   {1, this.player.speed, 1, 1}};
      String[] metalResistRow = new String[]{"金抗", this.player.growthHealth + "", "物攻", this.player.maxStrength + ""};
      String[] woodResistRow = new String[]{"木抗", this.player.growthAttack + "", "内攻", this.player.expGain + ""};
      String[] waterResistRow = new String[]{"水抗", this.player.growthDefense + "", "物防", this.player.hunger + ""};
      String[] fireResistRow = new String[]{"火抗", this.player.growthSpeed + "", "内防", this.player.mood + ""};
      String[] earthResistRow = new String[]{"土抗", this.player.growthMagic + "", "物暴", this.player.rankPoints + ""};
      String[] armorRow = new String[]{"护甲", this.player.age + "", "命中", this.player.skillPoints + 95 + ""};
      String[] qiWallRow = new String[]{"气墙", this.player.lifeSpan + "", "回避", this.player.trainPoints + ""};
      String[] speedRow = new String[]{"速度", this.player.speed + "", "", ""};
      String[][] detailRows = new String[][]{metalResistRow, woodResistRow, waterResistRow, fireResistRow, earthResistRow, armorRow, qiWallRow, speedRow};
      // Only the detail tab's text and cells are replaced; the other tabs keep their rows.
      this.rowTexts[2] = detailRows;
      RichText[][] detailViews = new RichText[detailRows.length][];

      for(int detailRow = 0; detailRow < detailRows.length; ++detailRow) {
         detailViews[detailRow] = new RichText[detailRows[detailRow].length];

         for(int col = 0; col < detailRows[col].length; ++col) {
            detailViews[detailRow][col] = new RichText();
            // Label cells compare 1 with 1 and keep the equal colour; value cells show whether the
            // stat is above or below the session player's.
            detailViews[detailRow][col].appendStyledAt(new BitmapText(detailRows[detailRow][col], GameState.font), diffColor(this.attrRanges[detailRow][col], currentValues[detailRow][col]));
         }
      }

      this.rowViews[2] = detailViews;
      // rebuild the detail and social tabs
      this.attrList.removeItem(this.attrList.getItem(3));
      this.attrList.removeItem(this.attrList.getItem(2));
      this.attrList.addItem((UiComponent)this.findNextSelectable(2));
      this.attrList.addItem((UiComponent)this.findNextSelectable(3));
      // Rebuilding the pages can move the selection, so the tab and row read before the rebuild
      // are restored.
      this.attrList.setSelectedIndex(tab);
      ((MenuItem2)this.attrList.getFocusTarget()).panel.setSelectedIndex(row);
   }

   /**
    * Builds one tab page as a list of ItemRow entries from rowViews[tab], with this screen as the
    * list's selection listener. On tabs 0 and 1 the header and editable rows get their own column
    * weights and alignments, and tabs 2 and 3 keep ItemRow's defaults.
    */
   private MenuItem2 findNextSelectable(int tab) {
      int[] headerWidths = new int[]{5, 1, 1, 5};
      int[] rowWidths = new int[]{2, 2, 3, 2};
      byte[] headerAligns = new byte[]{1, 0, 0, 2};
      byte[] rowAligns = new byte[]{1, 1, 1, 1};
      ScrollableItemList list = new ScrollableItemList();
      MenuItem2 page = new MenuItem2(this.attrList.posX, this.attrList.posY, this.tabNames[tab], list);
      list.setListener(this);
      // The list is 4 pixels narrower than the menu at the time of the call.
      list.setWidth(this.attrList.getWidth() - 4);

      for(int row = 0; row < this.rowViews[tab].length; ++row) {
         ItemRow entry = new ItemRow(this.rowViews[tab][row]);
         if (tab < 2) {
            if (row == 0) {
               entry.setWeights(headerWidths);
               entry.setAlignments(headerAligns);
            } else {
               entry.setWeights(rowWidths);
               entry.setAlignments(rowAligns);
            }
         }

         list.addItem(entry);
      }

      return page;
   }

   /**
    * Callback for closing dialogs and the screen itself. Type 156 freezes the plus cell of each
    * row on the current page with a flash count of 1 and hides the chat. Type 12 marks the
    * captions to blink, and the screen may close during a tutorial only once the matching pool is
    * empty.
    */
   public final void handle(Container source) {
      if (source.defaultType == 156) {
         ScrollableItemList list = ((MenuItem2)this.attrList.refresh()).panel;

         for(int i = 0; i < list.size(); ++i) {
            ItemRow entry;
            RichText plus;
            (plus = (entry = (ItemRow)list.getItem(i)).getItems()[3]).freeze(true);
            plus.resetFlashCount(1);
         }

         MainCanvas.instance.hideChat();
         source.removeFromStack();
      } else {
         if (source.defaultType == 12) {
            source.removeFromStack();
            this.captionBlink = true;
         }

         if (source == this) {
            // during a tutorial the screen stays open until all points are spent
            if (GameState.session.player.attributeHintShown && GameState.session.player.attributePoints != 0) {
               MainCanvas.instance.showMessage("把剩余的属性点给分配完离开吧。");
               return;
            }

            if (GameState.session.player.talentHintShown && GameState.session.player.talentPoints != 0) {
               MainCanvas.instance.showMessage("把剩余的相性点给分配完离开吧。");
               return;
            }
         }

         source.removeFromStack();
      }

   }

   /**
    * Shows the selected row's hint on tabs 0 and 1, and clears it otherwise, including when the
    * menu's prevSelectableIndex reports true.
    */
   public final void onSelect(UiComponent widget) {
      // commandBar is created at the end of layout, after the page lists that report here, so it
      // can still be null.
      if (this.commandBar != null) {
         int tab = this.attrList.getSelectedIndex();
         if (!this.attrList.prevSelectableIndex() && tab <= 1) {
            int row = this.getSelectedAttrIndex();
            this.commandBar.setText(this.hintViews[tab][row]);
         } else {
            this.commandBar.setText("");
         }
      }
   }

   /**
    * commandBar is not a child item, so it is advanced here before the container's own tick.
    */
   public final void tick() {
      this.commandBar.tick();
      super.tick();
   }

   /**
    * Sums the negative deltas as a positive count: deltas {-2,1,0,0,0} and {0,-1,0,0,0} give 3,
    * the number of washed points, each charged one ingot when confirming.
    */
   private int getPendingPointTotal() {
      int total = 0;

      for(int tab = 0; tab < this.pendingDelta.length; ++tab) {
         for(int i = 0; i < this.pendingDelta[tab].length; ++i) {
            if (this.pendingDelta[tab][i] < 0) {
               total -= this.pendingDelta[tab][i];
            }
         }
      }

      return total;
   }
}
