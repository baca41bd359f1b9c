package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.MainCanvas;
import game.main.Packet;
import game.main.PacketListener;

/**
 * Point-allocation screen with four tabs (attributes, elements, details, social). It edits a copy
 * of the session player so changes can be previewed, and sends only the pending per-row deltas to
 * the server when the player confirms.
 */
public final class AttributeScreen extends BaseScreen implements ActionListener, CommandListener2, PacketListener
{
   private Player player;
   private int labelGap = 2;
   private int margin = 2;
   private int bottomGap = 20;
   private int columnWidth = 66;
   private TextLabel titleText;
   private TextLabel levelLabel;
   private Image plusIcon;
   private Image minusIcon;
   private InfoBox statsPanel;
   public HorizontalMenu attrList;
   private CommandBar commandBar;
   /**
    * Pending change per editable row: [0] holds the four attribute rows, [1] the five element
    * rows. Index 0 is the first editable row, because list row 0 is the points header. Negative
    * entries are points taken back.
    */
   private int[][] pendingDelta;
   /**
    * Net points used per pool. Decreases lower it, so it can go below zero, and every point taken
    * back frees one more increase.
    */
   private int[] spentPoints;
   private int[] maxPoints;
   /**
    * Snapshot of the player's own values when the screen is built or after a server reply. It caps
    * how far a row may be lowered.
    */
   private int[][] baseValues;
   private String[][][] rowTexts;
   private int statsHeight;
   private ColoredText[][][] rowViews;
   private String[] tabNames;
   private ColoredText physAtkBar;
   private ColoredText innerAtkBar;
   private ColoredText physDefBar;
   private ColoredText innerDefBar;
   private ColoredText speedBar;
   private ColoredText physCritBar;
   private ColoredText physAtkValue;
   private ColoredText innerAtkValue;
   private ColoredText physDefValue;
   private ColoredText innerDefValue;
   private ColoredText speedValue;
   private ColoredText critValue;
   /**
    * Each entry lines up with a detail-tab cell. Label columns hold 1 so that diffColor(1, 1)
    * keeps them white.
    */
   private int[][] attrRanges;
   private ColoredText[][] hintViews;

   public AttributeScreen()
   {
      super(40);
      // Work on a copy, so previews never touch the session player until the server answers.
      this.player = (Player)GameConfig.session.player.copy();
      this.plusIcon = Drawing.loadImage("sign_add.png");
      this.minusIcon = Drawing.loadImage("/sign_sub.png");
      this.pendingDelta = new int[2][5];
      this.spentPoints = new int[2];
      // Upper limits for spentPoints, one per pool, in the same order as pendingDelta.
      this.maxPoints = new int[]{this.player.attrPoints, this.player.elementPoints};
      this.baseValues = null;
      this.rowTexts = null;
      this.statsHeight = 0;
      this.rowViews = null;
      this.tabNames = new String[]{"属性", "相性", "详细", "社会"};
      this.physAtkBar = new ColoredText(new TextLabel("物攻", GameConfig.font));
      this.innerAtkBar = new ColoredText(new TextLabel("内攻", GameConfig.font));
      this.physDefBar = new ColoredText(new TextLabel("物防", GameConfig.font));
      this.innerDefBar = new ColoredText(new TextLabel("内防", GameConfig.font));
      this.speedBar = new ColoredText(new TextLabel("速度", GameConfig.font));
      this.physCritBar = new ColoredText(new TextLabel("物暴", GameConfig.font));
      // original values, used to colour changed entries on the detail tab
      this.attrRanges = new int[][]{{1, GameConfig.session.player.metalResist, 1, GameConfig.session.player.physAttack}, 
   {1, GameConfig.session.player.woodResist, 1, GameConfig.session.player.innerAttack}, 
   {1, GameConfig.session.player.waterResist, 1, GameConfig.session.player.physDefense}, 
   {1, GameConfig.session.player.fireResist, 1, GameConfig.session.player.innerDefense}, 
   {1, GameConfig.session.player.earthResist, 1, GameConfig.session.player.physCrit}, 
   {1, GameConfig.session.player.armor, 1, GameConfig.session.player.hitBonus + 95}, 
   {1, GameConfig.session.player.qiWall, 1, GameConfig.session.player.dodge}, 
   {1, GameConfig.session.player.speed, 1, 1}};
      this.hintViews = new ColoredText[][]{{new ColoredText(new TextLabel("可以分配的属性点。", GameConfig.font)), new ColoredText(new TextLabel("影响物防,内防,生命最大值", GameConfig.font)), new ColoredText(new TextLabel("影响物攻及物防", GameConfig.font)), new ColoredText(new TextLabel("影响内攻,内防,内力最大值", GameConfig.font)), new ColoredText(new TextLabel("影响速度,物理暴击率", GameConfig.font))}, {new ColoredText(new TextLabel("可以分配的相性点。", GameConfig.font)), new ColoredText(new TextLabel("影响内攻及金系内功攻防值", GameConfig.font)), new ColoredText(new TextLabel("影响物防,内防及木系内功攻防值", GameConfig.font)), new ColoredText(new TextLabel("影响最大生命值及水系内功攻防值", GameConfig.font)), new ColoredText(new TextLabel("影响出手速度及火系内功攻防值", GameConfig.font)), new ColoredText(new TextLabel("影响物攻及土系内功攻防值", GameConfig.font))}};
      this.title = new TextLabel("属性", GameConfig.font);
      this.titleText = new TextLabel("修为" + this.player.getCultivation(), GameConfig.font);
      this.levelLabel = new TextLabel("等级" + this.player.level, GameConfig.font);
      this.setSoftKeys("确定", "返回");
      // Order matters: refresh builds rowTexts, prevSelectableIndex turns them into rowViews, and
      // layout builds the tab pages from rowViews.
      this.buildPointArrays();
      this.refresh();
      this.prevSelectableIndex();
      this.buildAttrBars();
      this.layout();
      this.setListener((CommandListener2)this);
   }

   private void buildAttrBars() {
      this.physAtkValue = new ColoredText();
      this.physAtkValue.setText(new TextLabel(this.player.physAttack + "", GameConfig.font), diffColor(GameConfig.session.player.physAttack, this.player.physAttack));
      this.innerAtkValue = new ColoredText();
      this.innerAtkValue.setText(new TextLabel(this.player.innerAttack + "", GameConfig.font), diffColor(GameConfig.session.player.innerAttack, this.player.innerAttack));
      this.physDefValue = new ColoredText();
      this.physDefValue.setText(new TextLabel(this.player.physDefense + "", GameConfig.font), diffColor(GameConfig.session.player.physDefense, this.player.physDefense));
      this.innerDefValue = new ColoredText();
      this.innerDefValue.setText(new TextLabel(this.player.innerDefense + "", GameConfig.font), diffColor(GameConfig.session.player.innerDefense, this.player.innerDefense));
      this.speedValue = new ColoredText();
      this.speedValue.setText(new TextLabel(this.player.speed + "", GameConfig.font), diffColor(GameConfig.session.player.speed, this.player.speed));
      this.critValue = new ColoredText();
      this.critValue.setText(new TextLabel(this.player.physCrit + "", GameConfig.font), diffColor(GameConfig.session.player.physCrit, this.player.physCrit));
   }

   private void buildPointArrays() {
      // The order must match the attribute rows of refresh and pendingDelta[0].
      int[] attrValues = new int[]{this.player.constitution, this.player.strength, this.player.intellect, this.player.agility};
      int[] elementValues = new int[]{this.player.metal, this.player.wood, this.player.water, this.player.fire, this.player.earth};
      this.baseValues = new int[][]{attrValues, elementValues};
   }

   public final void layout() {
      int top = BaseScreen.EXTRA_HEIGHT + this.margin;
      DataTable avatar = new DataTable(this.player.getAppearance());
      avatar.setAnimated(false);
      this.statsPanel = new InfoBox(avatar);
      this.statsPanel.visible3 = false;
      this.statsPanel.x = this.insetX;
      this.statsPanel.y = top;
      this.statsPanel.setWidth(55);
      this.statsHeight = 68;
      // Short avatars get a smaller panel; for example, a content height of 40 gives 34 + 20 = 54.
      if (avatar.contentHeight < 68) {
         this.statsPanel.setHeight(34 + avatar.contentHeight / 2);
      } else {
         this.statsPanel.setHeight(68);
      }

      this.addItem(this.statsPanel);
      top += this.statsHeight + this.margin;
      this.attrList = new HorizontalMenu();
      this.attrList.showFrame = false;
      this.attrList.x = 0;
      this.attrList.y = top;
      this.attrList.setWidth(this.getWidth() - this.columnWidth);
      // On the first two tabs the list leaves columnWidth free on the right for the side stat
      // panel.
      this.attrList.setHeight(this.getHeight() - top - Widget.defaultHeight - (this.margin << 1) - Drawing.lineHeight);

      for(int tab = 0; tab < this.rowViews.length; ++tab) {
         Page page = this.findNextSelectable(tab);
         this.attrList.addItem((Widget)page);
         // tabs after the second use the full width
         if (tab == 1) {
            this.attrList.setWidth(this.getWidth());
            this.attrList.setHeight(this.getHeight() - top - Widget.defaultHeight - (this.margin << 1) - Drawing.lineHeight + this.bottomGap);
         }
      }

      this.addItem((Widget)this.attrList);
      top += this.attrList.getHeight();
      this.commandBar = new CommandBar();
      this.commandBar.x = 3;
      this.commandBar.y = top - this.bottomGap + this.margin;
      this.commandBar.setStyle(1);
      this.commandBar.scrollText = true;
   }

   private void prevSelectableIndex() {
      this.rowViews = new ColoredText[this.rowTexts.length][][];

      for(int tab = 0; tab < this.rowTexts.length; ++tab) {
         this.rowViews[tab] = new ColoredText[this.rowTexts[tab].length][];

         for(int row = 0; row < this.rowTexts[tab].length; ++row) {
            this.rowViews[tab][row] = new ColoredText[this.rowTexts[tab][row].length];

            for(int col = 0; col < this.rowTexts[tab][row].length; ++col) {
               // Null text, such as an unset name or signature, is treated as "" so the equals
               // checks below can run.
               if (this.rowTexts[tab][row][col] == null) {
                  this.rowTexts[tab][row][col] = "";
               }

               // "-" and "+" cells are shown as icons rather than text.
               if (this.rowTexts[tab][row][col].equals("-")) {
                  this.rowViews[tab][row][col] = new ColoredText();
                  this.rowViews[tab][row][col].setIcon(this.minusIcon);
               } else if (this.rowTexts[tab][row][col].equals("+")) {
                  this.rowViews[tab][row][col] = new ColoredText();
                  this.rowViews[tab][row][col].setIcon(this.plusIcon);
               } else if (tab == 3 && col == 1 && (this.rowTexts[tab][row][0].equals("名称") || this.rowTexts[tab][row][0].equals("签名"))) {
                  this.rowViews[tab][row][col] = new ColoredText(this.rowTexts[tab][row][col]);
               } else {
                  this.rowViews[tab][row][col] = new ColoredText(new TextLabel(this.rowTexts[tab][row][col], GameConfig.font));
               }
            }
         }
      }

   }

   private void refresh() {
      // The header shows net spent against available, e.g. "3/10 ".
      String[] pointsRow = new String[]{"点数", "", "", this.spentPoints[0] + "/" + this.player.attrPoints + " "};
      // The value in parentheses is the total minus the base value, i.e. the bonus coming from
      // other sources.
      String[] constitutionRow = new String[]{"体质", "-", this.player.constitution + "(" + (this.player.constitutionTotal - this.player.constitution) + ")", "+"};
      String[] strengthRow = new String[]{"力量", "-", this.player.strength + "(" + (this.player.strengthTotal - this.player.strength) + ")", "+"};
      String[] intellectRow = new String[]{"智力", "-", this.player.intellect + "(" + (this.player.intellectTotal - this.player.intellect) + ")", "+"};
      String[] agilityRow = new String[]{"敏捷", "-", this.player.agility + "(" + (this.player.agilityTotal - this.player.agility) + ")", "+"};
      String[][] attrRows = new String[][]{pointsRow, constitutionRow, strengthRow, intellectRow, agilityRow};
      String[] elementPointsRow = new String[]{"点数", "", "", this.spentPoints[1] + "/" + this.player.elementPoints + " "};
      String[] metalRow = new String[]{"金", "-", this.player.metal + "(" + (this.player.metalTotal - this.player.metal) + ")", "+"};
      String[] woodRow = new String[]{"木", "-", this.player.wood + "(" + (this.player.woodTotal - this.player.wood) + ")", "+"};
      String[] waterRow = new String[]{"水", "-", this.player.water + "(" + (this.player.waterTotal - this.player.water) + ")", "+"};
      String[] fireRow = new String[]{"火", "-", this.player.fire + "(" + (this.player.fireTotal - this.player.fire) + ")", "+"};
      String[] earthRow = new String[]{"土", "-", this.player.earth + "(" + (this.player.earthTotal - this.player.earth) + ")", "+"};
      String[][] elementRows = new String[][]{elementPointsRow, metalRow, woodRow, waterRow, fireRow, earthRow};
      String[] metalResistRow = new String[]{"金抗", this.player.metalResist + "", "物攻", this.player.physAttack + ""};
      String[] woodResistRow = new String[]{"木抗", this.player.woodResist + "", "内攻", this.player.innerAttack + ""};
      String[] waterResistRow = new String[]{"水抗", this.player.waterResist + "", "物防", this.player.physDefense + ""};
      String[] fireResistRow = new String[]{"火抗", this.player.fireResist + "", "内防", this.player.innerDefense + ""};
      String[] earthResistRow = new String[]{"土抗", this.player.earthResist + "", "物暴", this.player.physCrit + ""};
      // Hit is always displayed with 95 added to hitBonus; attrRanges and applyAttributes use the
      // same offset so the colours compare like with like.
      String[] armorRow = new String[]{"护甲", this.player.armor + "", "命中", this.player.hitBonus + 95 + ""};
      String[] qiWallRow = new String[]{"气墙", this.player.qiWall + "", "回避", this.player.dodge + ""};
      String[] speedRow = new String[]{"速度", this.player.speed + "", "", ""};
      String[][] detailRows = new String[][]{metalResistRow, woodResistRow, waterResistRow, fireResistRow, earthResistRow, armorRow, qiWallRow, speedRow};
      String[] nameRow = new String[]{"名称", this.player.name};
      String[] genderRow = new String[]{"性别", GameConfig.genderName((int)this.player.gender)};
      String[] sectRow = new String[]{"门派", GameConfig.sectName((int)this.player.sect)};
      String[] goldRow = new String[]{"元宝", this.player.getCoinGold() + ""};
      String[] silverRow = new String[]{"银两", this.player.getCoinSilver() + ""};
      String[] copperRow = new String[]{"铜板", this.player.getCoinCopper() + ""};
      String[] contributionRow = new String[]{"帮贡", this.player.getGuildContribution() + ""};
      String[] signatureRow = new String[]{"签名", this.player.signature};
      String[][] socialRows = new String[][]{nameRow, genderRow, sectRow, goldRow, silverRow, copperRow, contributionRow, signatureRow};
      this.rowTexts = new String[][][]{attrRows, elementRows, detailRows, socialRows};
   }

   public final void paint(Graphics g, int mouseX, int mouseY) {
      MainCanvas.fillBackground(g, 2116168);
      int top = BaseScreen.EXTRA_HEIGHT + this.margin;
      g.setColor(2790023);
      g.fillRect(this.insetX, top, this.getWidth() - (this.insetX << 1), this.statsHeight + this.margin);
      g.setColor(1993044);
      g.drawRect(this.insetX, top, this.getWidth() - (this.insetX << 1), this.statsHeight + this.margin);
      this.paintChrome(g);
      top += this.margin << 1;
      int textOffset = 3;
      top += textOffset;
      int left = this.insetX + this.labelGap + this.statsPanel.getWidth();
      this.levelLabel.paint(g, 0, 14996142, left, top - 1, 20);
      this.titleText.paint(g, 995619, 16043827, this.getWidth() / 2, top - 1, 20);
      int barWidth = 80;
      int barHeight = 6;
      // Screens under 320 pixels tall get narrower, thinner bars.
      if (this.getHeight() < 320) {
         barWidth = 34;
         barHeight = 4;
      }

      left = this.insetX + this.labelGap + this.statsPanel.getWidth();
      top += this.titleText.getHeight() + 5;
      g.drawImage(GameConfig.hpIcon, left, top, 20);
      // Every row is offset by the exp icon width, so the three bars line up even if the icons
      // differ in width.
      left += GameConfig.expIcon.getWidth() + 3;
      // The fill is a percentage; for example, hp 150 of maxHp 300 gives 50.
      Drawing.drawBar(g, left, top, barWidth, barHeight, 16711680, 1517600, 0, this.player.hp * 100 / this.player.maxHp);
      drawFraction(g, GameConfig.digitImage, this.player.hp, this.player.maxHp, left += barWidth + 3, top);
      left = this.insetX + this.labelGap + this.statsPanel.getWidth();
      top += barHeight + 5;
      g.drawImage(GameConfig.mpIcon, left, top, 20);
      left += GameConfig.expIcon.getWidth() + 3;
      Drawing.drawBar(g, left, top, barWidth, barHeight, 2265748, 1517600, 0, this.player.mp * 100 / this.player.maxMp);
      drawFraction(g, GameConfig.digitImage, this.player.mp, this.player.maxMp, left += barWidth + 3, top);
      left = this.insetX + this.labelGap + this.statsPanel.getWidth();
      top += barHeight + 5;
      g.drawImage(GameConfig.expIcon, left, top, 20);
      left += GameConfig.expIcon.getWidth() + 3;
      Drawing.drawBar(g, left, top, barWidth, barHeight, 16777215, 1517600, 0, this.player.exp * 100 / this.player.maxExp);
      drawFraction(g, GameConfig.digitImage, this.player.exp, this.player.maxExp, left += barWidth + 3, top);
      this.paintItems(g, mouseX, mouseY);
      int panelX = this.getWidth() - this.columnWidth;
      top = this.attrList.y + HorizontalMenu.itemHeight;
      int tab;
      // the side panel is only shown on the first two tabs
      if ((tab = this.attrList.getFocusIndex()) < 2) {
         Drawing.drawPanel(g, panelX, top, this.columnWidth, this.attrList.getHeight() - HorizontalMenu.itemHeight - this.bottomGap, Drawing.panelStyle);
         panelX += 7;
         top += 6;
         g.setColor(16777215);
         this.physAtkBar.paint(g, panelX, top, 20);
         this.physAtkValue.paint(g, panelX + this.physAtkBar.width + 1, top, 20);
         top += Drawing.lineHeight;
         g.setColor(16777215);
         this.innerAtkBar.paint(g, panelX, top, 20);
         this.innerAtkValue.paint(g, panelX + this.innerAtkBar.width + 1, top, 20);
         top += Drawing.lineHeight;
         g.setColor(16777215);
         this.physDefBar.paint(g, panelX, top, 20);
         this.physDefValue.paint(g, panelX + this.physDefBar.width + 1, top, 20);
         top += Drawing.lineHeight;
         g.setColor(16777215);
         this.innerDefBar.paint(g, panelX, top, 20);
         this.innerDefValue.paint(g, panelX + this.innerDefBar.width + 1, top, 20);
         top += Drawing.lineHeight;
         g.setColor(16777215);
         this.speedBar.paint(g, panelX, top, 20);
         this.speedValue.paint(g, panelX + this.speedBar.width + 1, top, 20);
         top += Drawing.lineHeight;
         g.setColor(16777215);
         this.physCritBar.paint(g, panelX, top, 20);
         this.critValue.paint(g, panelX + this.physCritBar.width + 1, top, 20);
      }

      this.paintOverlay(g);
      if (tab < 2) {
         this.commandBar.paint(g, this.commandBar.x, this.commandBar.y);
      }

   }

   /**
    * Draws "value/max" with digit images. For example, with a 130-pixel strip, glyphWidth is 10; a
    * value of 245 has 3 digits, so the separator goes at x + 30 and max at x + 40.
    */
   private static void drawFraction(Graphics g, Image sliderImg, int value, int max, int x, int y) {
      Drawing.drawNumber(g, GameConfig.digitImage, value, x, y, 20);
      // the image holds 13 glyphs of equal width
      int glyphWidth = sliderImg.getWidth() / 13;
      int separatorX = x + glyphWidth * Drawing.digitCount(value);
      Drawing.drawSeparator(g, GameConfig.digitImage, separatorX, y, 20);
      Drawing.drawNumber(g, GameConfig.digitImage, max, separatorX + glyphWidth, y, 20);
   }

   /**
    * Green when the value went up, red when it went down, white when unchanged.
    */
   private static int diffColor(int original, int current) {
      if (original < current) {
         return 65280;
      } else {
         return original > current ? 16711680 : 16777215;
      }
   }

   public final void handleKey(int keyCode) {
      switch(keyCode) {
      // The right soft key, and the number keys when the list is not focused, fall through to the
      // shared exit at the bottom.
      case -7:
         break;
      case 52:
      case 1000:
         // decrease the selected value
         if (this.getFocusTarget() == this.attrList) {
            if (this.attrList.isTabBarFocused()) {
               super.handleKey(keyCode);
               this.title = this.attrList.getCurrent().title;
               return;
            }

            int tab;
            // The detail tab is read-only.
            if ((tab = this.attrList.getFocusIndex()) == 2) {
               return;
            }

            int row;
            // Row 0 is the points header and cannot be changed.
            if ((row = this.getSelectedAttrIndex()) != 0) {
               // During a tutorial, only rows that already have a pending change may be lowered,
               // so the player can undo additions but not take back points held before.
               if (!GameConfig.session.player.attrTutorial && !GameConfig.session.player.elementTutorial || this.pendingDelta[tab][row - 1] != 0) {
                  // A row never drops below zero: the amount taken back stays under the base
                  // value.
                  if (-this.pendingDelta[tab][row - 1] < this.baseValues[tab][row - 1]) {
                     --this.pendingDelta[tab][row - 1];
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
            if (this.attrList.isTabBarFocused()) {
               super.handleKey(keyCode);
               this.title = this.attrList.getCurrent().title;
               return;
            }

            int tab;
            if ((tab = this.attrList.getFocusIndex()) == 2) {
               return;
            }

            int row;
            if ((row = this.getSelectedAttrIndex()) != 0) {
               // Increases stop once net spent reaches the pool size.
               if (this.spentPoints[tab] < this.maxPoints[tab]) {
                  ++this.pendingDelta[tab][row - 1];
                  ++this.spentPoints[tab];
                  this.refreshRowValues(tab, row);
                  this.applyAttributes();
               }

               // In the tutorial, once every point is placed, tell the player how to confirm.
               if (GameConfig.session.player.attrTutorial && this.spentPoints[0] == this.player.attrPoints || GameConfig.session.player.elementTutorial && this.spentPoints[1] == this.player.elementPoints) {
                  MessageDialog notice;
                  (notice = new MessageDialog("按左软键或确定键完成属性分配。")).screenId = 12;
                  notice.setListener((CommandListener2)this);
                  notice.show();
               }
            }
            return;
         }
         break;
      default:
         super.handleKey(keyCode);
         return;
      }

      Config.resetInput();
      this.fireCommand(this.getCommandWidget(), 9);
   }

   /**
    * Returns the list row, where 0 is the header and the editable rows start at 1.
    */
   private int getSelectedAttrIndex() {
      BaseScreen page = (Page)this.attrList.getCurrent();
      MenuList list = (MenuList)page.getItem(page.getFocusIndex());
      return list.getSelectedRow();
   }

   private void refreshRowValues(int tab, int row) {
      Page page = (Page)this.attrList.getCurrent();
      ListEntry entry = (ListEntry)page.list.getEntry(row);
      ColoredText[] cells = this.rowViews[tab][row];
      int delta;
      // A positive delta replaces the "+" cell with a green count and a negative one replaces the
      // "-" cell with a red count. Zero restores both plain icons, so a row that returns to zero
      // loses both counts.
      if ((delta = this.pendingDelta[tab][row - 1]) > 0) {
         cells[3] = new ColoredText();
         cells[3].setIcon(this.plusIcon);
         cells[3].setText(new TextLabel(" " + delta, GameConfig.font), 65280);
      } else if (delta < 0) {
         cells[1] = new ColoredText();
         cells[1].setIcon(this.minusIcon);
         cells[1].setText(new TextLabel(" " + -delta, GameConfig.font), 16711680);
      } else {
         cells[3] = new ColoredText();
         cells[3].setIcon(this.plusIcon);
         cells[1] = new ColoredText();
         cells[1].setIcon(this.minusIcon);
      }

      entry.setCells(cells);
      ListEntry header = (ListEntry)page.list.getEntry(0);
      (cells = this.rowViews[tab][0])[3] = new ColoredText();
      cells[3].setText(new TextLabel(this.spentPoints[tab] + "/" + this.maxPoints[tab] + " ", GameConfig.font));
      header.setCells(cells);
   }

   public final void onCommand(BaseScreen source, Widget widget, int command) {
      if (source == this) {
         switch(command) {
         case 0:
         case 8:
            if (this.highlightSoftKey) {
               this.highlightSoftKey = false;
            }

            // Points taken back ("washed") are counted separately because they cost gold.
            int washed = this.getPendingPointTotal();
            // Nothing is sent when no point was moved.
            if (this.spentPoints[0] != 0 || this.spentPoints[1] != 0 || washed != 0) {
               String message;
               if (washed > 0) {
                  message = "当前洗点" + washed + "个。\n需要元宝" + washed + "个。\n是否确定分配?";
               } else {
                  message = "是否确定分配？";
               }

               ConfirmDialog dialog;
               (dialog = new ConfirmDialog(177, message, new String[]{"返回", "确定"}, true)).setListener((CommandListener2)this);
               dialog.show();
               // In a tutorial the dialog is forced to confirm and cannot be cancelled.
               if (GameConfig.session.player.attrTutorial || GameConfig.session.player.elementTutorial) {
                  dialog.options.select("确定");
                  dialog.lockOptions();
                  dialog.cancelable = false;
                  MainCanvas.instance.showChatText("请按确定键以完成加点引导");
               }
            }
            break;
         case 9:
            Config.resetInput();
            this.close();
         }

      } else {
         switch(source.screenId) {
         case 156:
            source.close();
            break;
         case 177:
            ConfirmDialog dialog = (ConfirmDialog)source;
            dialog.hide();
            String choice;
            if ((choice = dialog.getChoice()) != null && !choice.equals("返回")) {
               if (choice.equals("确定")) {
                  int washed;
                  // washing points costs one gold ingot per point
                  if ((washed = this.getPendingPointTotal()) > 0 && washed > this.player.getCoinGold()) {
                     MainCanvas.instance.showMessage("需要" + washed + "个元宝, 你当前元宝数为" + this.player.getCoinGold());
                  } else {
                     Packet packet;
                     // The listener is registered before the packet is pushed so that onAction
                     // receives the reply.
                     GameConfig.setResponseListener(packet = Packet.encodeIntGrid(this.pendingDelta), this);
                     MainCanvas.instance.pushScreen(true, packet);
                     if (GameConfig.session.player.attrTutorial || GameConfig.session.player.elementTutorial) {
                        MainCanvas.instance.hideChat();
                     }
                  }
               }

               return;
            }
            break;
         case 202:
            source.hide();
         }

      }
   }

   /**
    * The server accepted the change: start over from the updated session player with all deltas
    * cleared, keeping the tab, the row and the hint text the user had.
    */
   public final void onAction(Packet response) {
      this.player = (Player)GameConfig.session.player.copy();
      this.attrRanges = new int[][]{{1, GameConfig.session.player.metalResist, 1, GameConfig.session.player.physAttack}, 
   {1, GameConfig.session.player.woodResist, 1, GameConfig.session.player.innerAttack}, 
   {1, GameConfig.session.player.waterResist, 1, GameConfig.session.player.physDefense}, 
   {1, GameConfig.session.player.fireResist, 1, GameConfig.session.player.innerDefense}, 
   {1, GameConfig.session.player.earthResist, 1, GameConfig.session.player.physCrit}, 
   {1, GameConfig.session.player.armor, 1, GameConfig.session.player.hitBonus + 95}, 
   {1, GameConfig.session.player.qiWall, 1, GameConfig.session.player.dodge}, 
   {1, GameConfig.session.player.speed, 1, 1}};
      int tab = this.attrList.getFocusIndex();
      int row = this.getSelectedAttrIndex();
      ColoredText hint = this.commandBar.getText();
      this.pendingDelta = new int[2][5];
      this.maxPoints = new int[]{this.player.attrPoints, this.player.elementPoints};
      this.spentPoints = new int[2];
      this.buildPointArrays();
      // layout adds its widgets again, so the old ones are removed first.
      this.clearItems();
      this.refresh();
      this.prevSelectableIndex();
      this.layout();
      this.buildAttrBars();
      this.attrList.setFocusIndex(tab);
      ((Page)this.attrList.getFocusTarget()).list.setSelectedRow(row);
      this.commandBar.setText(hint);
      // A tutorial ends once its pool is empty, and only then may the screen be closed.
      if (GameConfig.session.player.attrTutorial && GameConfig.session.player.attrPoints == 0) {
         Player.finishAttrTutorial();
         GameConfig.session.player.attrTutorial = false;
         MainCanvas.instance.showMessage("加属性点教程完毕。按右软键可退出当前界面。");
         this.exitEnabled = true;
      } else if (GameConfig.session.player.elementTutorial && GameConfig.session.player.elementPoints == 0) {
         GameConfig.session.player.elementTutorial = false;
         MainCanvas.instance.showMessage("加相性点教程完毕。按右软键可退出当前界面。");
         this.exitEnabled = true;
      }
   }

   /**
    * Values are always recomputed from the session player plus the deltas, never stepped from the
    * previous preview, so repeated presses do not add up errors.
    */
   private void applyAttributes() {
      this.player.constitution = (short)(GameConfig.session.player.constitution + this.pendingDelta[0][0]);
      this.player.strength = (short)(GameConfig.session.player.strength + this.pendingDelta[0][1]);
      this.player.intellect = (short)(GameConfig.session.player.intellect + this.pendingDelta[0][2]);
      this.player.agility = (short)(GameConfig.session.player.agility + this.pendingDelta[0][3]);
      this.player.metal = (short)(GameConfig.session.player.metal + this.pendingDelta[1][0]);
      this.player.wood = (short)(GameConfig.session.player.wood + this.pendingDelta[1][1]);
      this.player.water = (short)(GameConfig.session.player.water + this.pendingDelta[1][2]);
      this.player.fire = (short)(GameConfig.session.player.fire + this.pendingDelta[1][3]);
      this.player.earth = (short)(GameConfig.session.player.earth + this.pendingDelta[1][4]);
      // Derived stats such as attacks and resists come from the recalculation and are then
      // compared against attrRanges for colouring.
      BagSlot.recalculate(this.player);
      this.buildAttrBars();
      int tab = this.attrList.getFocusIndex();
      int row = this.getSelectedAttrIndex();
      int[][] currentValues = new int[][]{{1, this.player.metalResist, 1, this.player.physAttack}, 
   {1, this.player.woodResist, 1, this.player.innerAttack}, 
   {1, this.player.waterResist, 1, this.player.physDefense}, 
   {1, this.player.fireResist, 1, this.player.innerDefense}, 
   {1, this.player.earthResist, 1, this.player.physCrit}, 
   {1, this.player.armor, 1, this.player.hitBonus + 95}, 
   {1, this.player.qiWall, 1, this.player.dodge}, 
   {1, this.player.speed, 1, 1}};
      String[] metalResistRow = new String[]{"金抗", this.player.metalResist + "", "物攻", this.player.physAttack + ""};
      String[] woodResistRow = new String[]{"木抗", this.player.woodResist + "", "内攻", this.player.innerAttack + ""};
      String[] waterResistRow = new String[]{"水抗", this.player.waterResist + "", "物防", this.player.physDefense + ""};
      String[] fireResistRow = new String[]{"火抗", this.player.fireResist + "", "内防", this.player.innerDefense + ""};
      String[] earthResistRow = new String[]{"土抗", this.player.earthResist + "", "物暴", this.player.physCrit + ""};
      String[] armorRow = new String[]{"护甲", this.player.armor + "", "命中", this.player.hitBonus + 95 + ""};
      String[] qiWallRow = new String[]{"气墙", this.player.qiWall + "", "回避", this.player.dodge + ""};
      String[] speedRow = new String[]{"速度", this.player.speed + "", "", ""};
      String[][] detailRows = new String[][]{metalResistRow, woodResistRow, waterResistRow, fireResistRow, earthResistRow, armorRow, qiWallRow, speedRow};
      // Only the detail tab depends on the changed stats; the social tab is rebuilt only to keep
      // tab order.
      this.rowTexts[2] = detailRows;
      ColoredText[][] detailViews = new ColoredText[detailRows.length][];

      for(int detailRow = 0; detailRow < detailRows.length; ++detailRow) {
         detailViews[detailRow] = new ColoredText[detailRows[detailRow].length];

         for(int col = 0; col < detailRows[col].length; ++col) {
            detailViews[detailRow][col] = new ColoredText();
            detailViews[detailRow][col].setText(new TextLabel(detailRows[detailRow][col], GameConfig.font), diffColor(this.attrRanges[detailRow][col], currentValues[detailRow][col]));
         }
      }

      this.rowViews[2] = detailViews;
      // rebuild the detail and social tabs
      this.attrList.removeItem(this.attrList.getItem(3));
      this.attrList.removeItem(this.attrList.getItem(2));
      this.attrList.addItem((Widget)this.findNextSelectable(2));
      this.attrList.addItem((Widget)this.findNextSelectable(3));
      // Replacing pages loses focus, so the current tab and row are restored.
      this.attrList.setFocusIndex(tab);
      ((Page)this.attrList.getFocusTarget()).list.setSelectedRow(row);
   }

   private Page findNextSelectable(int tab) {
      // Relative column weights and alignments apply only to the two editable tabs; the header row
      // uses a different split from the value rows.
      int[] headerWidths = new int[]{5, 1, 1, 5};
      int[] rowWidths = new int[]{2, 2, 3, 2};
      byte[] headerAligns = new byte[]{1, 0, 0, 2};
      byte[] rowAligns = new byte[]{1, 1, 1, 1};
      MenuList list = new MenuList();
      Page page = new Page(this.attrList.x, this.attrList.y, this.tabNames[tab], list);
      list.setListener(this);
      list.setWidth(this.attrList.getWidth() - 4);

      for(int row = 0; row < this.rowViews[tab].length; ++row) {
         ListEntry entry = new ListEntry(this.rowViews[tab][row]);
         if (tab < 2) {
            if (row == 0) {
               entry.setColumnWidths(headerWidths);
               entry.setAlignments(headerAligns);
            } else {
               entry.setColumnWidths(rowWidths);
               entry.setAlignments(rowAligns);
            }
         }

         list.addEntry(entry);
      }

      return page;
   }

   public final void onClose(BaseScreen source) {
      // Dialog 156 closes by highlighting column 3 of each entry on the current page.
      if (source.screenId == 156) {
         MenuList list = ((Page)this.attrList.getCurrent()).list;

         for(int i = 0; i < list.getEntryCount(); ++i) {
            ListEntry entry;
            ColoredText plus;
            (plus = (entry = (ListEntry)list.getEntry(i)).getCells()[3]).setHighlighted(true);
            plus.setHighlightStyle(1);
         }

         MainCanvas.instance.hideChat();
         source.hide();
      } else {
         if (source.screenId == 12) {
            source.hide();
            this.highlightSoftKey = true;
         }

         if (source == this) {
            // during a tutorial the screen stays open until all points are spent
            if (GameConfig.session.player.attrTutorial && GameConfig.session.player.attrPoints != 0) {
               MainCanvas.instance.showMessage("把剩余的属性点给分配完离开吧。");
               return;
            }

            if (GameConfig.session.player.elementTutorial && GameConfig.session.player.elementPoints != 0) {
               MainCanvas.instance.showMessage("把剩余的相性点给分配完离开吧。");
               return;
            }
         }

         source.hide();
      }

   }

   /**
    * Hints exist only for the two editable tabs; hintViews row 0 describes the header row.
    */
   public final void onSelect(Widget widget) {
      if (this.commandBar != null) {
         int tab = this.attrList.getFocusIndex();
         if (!this.attrList.isTabBarFocused() && tab <= 1) {
            int row = this.getSelectedAttrIndex();
            this.commandBar.setText(this.hintViews[tab][row]);
         } else {
            this.commandBar.setText("");
         }
      }
   }

   public final void tick() {
      this.commandBar.tick();
      super.tick();
   }

   /**
    * Sums only the negative deltas, e.g. {-2, 1} and {-1} give 3.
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
