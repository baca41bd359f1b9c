/*
 * Shows a Pet2's stats on four tabs and lets the player shift its attribute points (tab 0) and
 * element points (tab 1) on a preview copy before confirming. Key presses change pointsAdded and
 * pointsSpent. refreshStats then rebuilds the preview from the unchanged character plus those
 * changes and recolours tabs 2 and 3 and the side panel against the character's own values.
 * Confirming opens a choice dialog whose answer comes back through handle. An accepted change is
 * sent as a packet built from the preview's code and pointsAdded, and onAction, registered as that
 * packet's callback, rebuilds the whole screen from a fresh copy of the character.
 */
package unnamed;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.Packet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The panel is its own list selection listener (for hints), button and dialog handler, and packet
 * callback, so all user and server events for this screen arrive in the methods below.
 */
public final class AttributePanel
	extends Container
  implements SelectionListener, ActionHandler, ActionListener
{
  /**
   * The character being edited; its fields are only read here and serve as the baseline that every
   * preview value is compared with.
   */
  private Pet2 character;
  /**
   * Working copy that receives the pending changes; it is replaced by a fresh copy in onAction.
   */
  private Pet2 preview;
  private Selector panel;
  private int margin = 2;
  private int gap = 20;
  private int sideWidth = 66;
  private Image addIcon;
  private Image subIcon;
  private BitmapText titleLabel;
  private BitmapText levelLabel;
  private ContentPanel infoBox;
  private HorizontalMenu pageBox;
  private MarqueeLabel hintBox;
  /**
   * Net change per tab and row, indexed [tab][row - 1] because row 0 of tabs 0 and 1 is the points
   * header; negative entries are points taken back, and getPendingPoints charges for those.
   */
  private int[][] pointsAdded;
  /**
   * Net points used per tab; taking a point back lowers it, even below zero, which frees room for
   * handleKey to add points elsewhere.
   */
  private int[] pointsSpent;
  /**
   * Per-tab cap on pointsSpent, read from the character when the panel is built or reset.
   */
  private int[] pointsMax;
  /**
   * Base values captured by refresh(); handleKey allows a row to drop by at most this much, so a
   * base of 5 can fall to 0 but no lower.
   */
  private int[][] limits;
  /**
   * Display strings per tab, row and column; rows and cells stay parallel, and each "-" or "+"
   * string becomes an icon cell in buildItems.
   */
  private String[][][] rows;
  private RichText[][][] cells;
  private int boxHeight;
  private String[] tabTitles;
  private RichText physAtkLabel;
  private RichText innerAtkLabel;
  private RichText physDefLabel;
  private RichText innerDefLabel;
  private RichText speedLabel;
  private RichText physCritLabel;
  private RichText qualityValue;
  private RichText innerAtkValue;
  private RichText physDefValue;
  private RichText innerDefValue;
  private RichText speedValue;
  private RichText critValue;
  /**
   * Character-side baselines with the same shape as the tab 3 rows; the 1 entries pair with label
   * columns so those labels compare equal and stay white.
   */
  private int[][] currentElements;
  /**
   * Character-side baselines with the same shape as the tab 2 rows, used the same way for
   * colouring.
   */
  private int[][] currentAttrs;
  /**
   * Hint text per tab and selected row; index 0 describes the header row, so each row index maps
   * straight to a hint.
   */
  private RichText[][] hints;
  
  public AttributePanel(Pet2 character)
  {
    super(124);
    this.pointsAdded = new int[2][5];
    this.pointsSpent = new int[2];
    this.limits = null;
    this.rows = null;
    this.cells = null;
    this.addIcon = DrawUtil.loadImage("/sign_add.png");
    this.subIcon = DrawUtil.loadImage("/sign_sub.png");
    this.tabTitles = new String[] {"属性", "相性", "资质", "详细" };
    this.physAtkLabel = new RichText(new BitmapText("物攻", GameState.font));
    this.innerAtkLabel = new RichText(new BitmapText("内攻", GameState.font));
    this.physDefLabel = new RichText(new BitmapText("物防", GameState.font));
    this.innerDefLabel = new RichText(new BitmapText("内防", GameState.font));
    this.speedLabel = new RichText(new BitmapText("速度", GameState.font));
    this.physCritLabel = new RichText(new BitmapText("物暴", GameState.font));
    this.currentElements = null;
    this.currentAttrs = null;
    this.hints = new RichText[][] {
        { new RichText(new BitmapText("可以分配的属性点。", GameState.font)), new RichText(new BitmapText("影响物防,内防,生命最大值", GameState.font)), new RichText(new BitmapText("影响物攻及物防", GameState.font)), new RichText(new BitmapText("影响内攻,内防,内力最大值", GameState.font)), new RichText(new BitmapText("影响速度,物理暴击率", GameState.font)) },
        { new RichText(new BitmapText("可以分配的相性点。", GameState.font)), new RichText(new BitmapText("影响内攻及金系内功攻防值", GameState.font)), new RichText(new BitmapText("影响物防,内防及木系内功攻防值", GameState.font)), new RichText(new BitmapText("影响最大生命值及水系内功攻防值", GameState.font)), new RichText(new BitmapText("影响出手速度及火系内功攻防值", GameState.font)), new RichText(new BitmapText("影响物攻及土系内功攻防值", GameState.font)) } };
    
    hoverText = new BitmapText("属性", GameState.font);
    
    titleLabel = new BitmapText("等级" + character.grade, GameState.font);
    levelLabel = new BitmapText("修为" + character.ageText(), GameState.font);
    
    setCaptionText("确定", "返回");
    // Everything below reads preview, pointsMax and the Selector, so these assignments must come
    // before the init and build calls.
    this.character = character;
    this.preview = ((Pet2) character.copy());
    this.pointsMax = new int[] { character.attributePoints, character.talentPoints };
    // The Selector built from the character's dnaData must exist before layout, which wraps it in
    // infoBox and sizes the box from its height.
    this.panel = new Selector(SpriteSet.createFromBytesDefault(character.dnaData));
    this.panel.getModel().refresh();
    this.panel.updateState(false);
    // The calls that follow run in dependency order: the baselines and labels come first, then
    // refresh fills limits, prevSelectableIndex fills rows, buildItems turns rows into cells, and
    // layout builds the pages from cells.
    initValueLabels();
    initElements();
    initAttrs();
    
    refresh();
    prevSelectableIndex();
    buildItems();
    layout();
    // Button events from this container are routed to handle(Container, UiComponent, int).
    setListener((ActionHandler) this);
  }
  
  /**
   * Records the preview's current base values as the removal limits for tab 0 (4 rows) and tab 1
   * (5 rows); it runs only at construction and in onAction, so the limits do not move while the
   * player edits.
   */
  private void refresh()
  {
    int[] tab0 = { this.preview.vitalityBase, this.preview.strengthBase, this.preview.intellectBase, this.preview.agilityBase };
    int[] tab1 = { this.preview.baseHealth, this.preview.baseAttack, this.preview.baseDefense, this.preview.baseSpeed, this.preview.baseMagic };
    this.limits = new int[][] { tab0, tab1 };
  }
  
  /**
   * Builds the string tables for all four tabs from the preview. Tabs 0 and 1 use the
   * header/"-"/value/"+" column layout, where the value shows the base followed by the difference
   * to the current or bonus value in brackets, for example "12(3)".
   */
  private void prevSelectableIndex()
  {
    String[][] tab0Rows = {
      { "点数", "", "", this.pointsSpent[0] + "/" + this.preview.attributePoints + " " }, 
      { "体质", "-", this.preview.vitalityBase + "(" + (this.preview.currentVitality - this.preview.vitalityBase) + ")", "+" }, 
      { "力量", "-", this.preview.strengthBase + "(" + (this.preview.currentStrength - this.preview.strengthBase) + ")", "+" }, 
      { "智力", "-", this.preview.intellectBase + "(" + (this.preview.currentIntellect - this.preview.intellectBase) + ")", "+" }, 
      { "敏捷", "-", this.preview.agilityBase + "(" + (this.preview.currentAgility - this.preview.agilityBase) + ")", "+" } };
    
    String[][] tab1Rows = {
      { "点数", "", "", this.pointsSpent[1] + "/" + this.preview.talentPoints + " " }, 
      { "金", "-", this.preview.baseHealth + "(" + (this.preview.bonusHealth - this.preview.baseHealth) + ")", "+" }, 
      { "木", "-", this.preview.baseAttack + "(" + (this.preview.bonusAttack - this.preview.baseAttack) + ")", "+" }, 
      { "水", "-", this.preview.baseDefense + "(" + (this.preview.bonusDefense - this.preview.baseDefense) + ")", "+" }, 
      { "火", "-", this.preview.baseSpeed + "(" + (this.preview.bonusSpeed - this.preview.baseSpeed) + ")", "+" }, 
      { "土", "-", this.preview.baseMagic + "(" + (this.preview.bonusMagic - this.preview.baseMagic) + ")", "+" } };
    
    String[][] tab2Rows = {
      { "资质", "", Pet2.qualityName(this.preview.gradeRating) }, 
      { "体质资质", this.preview.attackGrowth + "(" + (this.preview.maxHp - this.preview.attackGrowth) + ")", Pet2.qualityName(this.preview.bodyQuality) }, 
      { "力量资质", this.preview.hpGrowth + "(" + (this.preview.maxAttack - this.preview.hpGrowth) + ")", Pet2.qualityName(this.preview.strengthQuality) }, 
      { "智力资质", this.preview.speedGrowth + "(" + (this.preview.maxDefense - this.preview.speedGrowth) + ")", Pet2.qualityName(this.preview.intelligenceQuality) }, 
      { "敏捷资质", this.preview.defenseGrowth + "(" + (this.preview.maxSpeed - this.preview.defenseGrowth) + ")", Pet2.qualityName(this.preview.agilityQuality) } };
    
    String[][] tab3Rows = {
      { "金抗", "" + this.preview.growthHealth, "物攻", "" + this.preview.maxStrength }, 
      { "木抗", "" + this.preview.growthAttack, "内攻", "" + this.preview.expGain }, 
      { "水抗", "" + this.preview.growthDefense, "物防", "" + this.preview.hunger }, 
      { "火抗", "" + this.preview.growthSpeed, "内防", "" + this.preview.mood }, 
      { "土抗", "" + this.preview.growthMagic, "物暴", "" + this.preview.rankPoints }, 
      { "护甲", "" + this.preview.age, "命中", "" + (this.preview.skillPoints + 95) }, 
      { "气墙", "" + this.preview.lifeSpan, "回避", "" + this.preview.trainPoints }, 
      { "速度", "" + this.preview.expMax, "", "" } };
    
    this.rows = new String[][][] { tab0Rows, tab1Rows, tab2Rows, tab3Rows };
  }
  
  /**
   * Converts every string in rows into a RichText cell, turning "-" and "+" into the minus and
   * plus icons, and replaces the whole cells table.
   */
  private void buildItems()
  {
    this.cells = new RichText[this.rows.length][][];
    for (int tab = 0; tab < this.rows.length; tab++) {
      this.cells[tab] = new RichText[this.rows[tab].length][];
      for (int row = 0; row < this.rows[tab].length; row++) {
        this.cells[tab][row] = new RichText[this.rows[tab][row].length];
        for (int col = 0; col < this.rows[tab][row].length; col++) {
          
          if (this.rows[tab][row][col].equals("-")) {
            this.cells[tab][row][col] = new RichText();
            this.cells[tab][row][col].appendImage(this.subIcon);
          } else if (this.rows[tab][row][col].equals("+")) {
            this.cells[tab][row][col] = new RichText();
            this.cells[tab][row][col].appendImage(this.addIcon);
          } else
            this.cells[tab][row][col] = new RichText(new BitmapText(this.rows[tab][row][col], GameState.font));
        }
      }
    }
  }
  
  /**
   * Rebuilds infoBox, pageBox and hintBox from scratch and stacks them from the top down, margin
   * apart; it reads cells, so buildItems must have run first.
   */
  public final void layout() {
    int yOffset = EXTRA_HEIGHT + this.margin;
    
    this.infoBox = new ContentPanel(this.panel);
    this.infoBox.drawBackground = false;
    this.infoBox.posX = borderThickness;
    
    this.boxHeight = 68;
    
    this.infoBox.posY = yOffset;
    this.infoBox.setWidth(55);
    
    // Short models get a shorter box. For example, a height of 40 gives a box of 34 + 20 = 54.
    // Anything from 68 upward is capped at 68.
    if (this.panel.height < 68) {
      this.infoBox.setHeight(34 + this.panel.height / 2);
    }
    else {
      this.infoBox.setHeight(68);
    }
    
    addItem(this.infoBox);
    
    // The tab strip starts just below the model box.
    yOffset = yOffset + (this.infoBox.getHeight() + this.margin);
    
    this.pageBox = new HorizontalMenu();
    this.pageBox.posX = 0;
    this.pageBox.posY = yOffset;
    // The first two pages are built narrow, leaving a sideWidth-wide (66) column on the right
    // where paint draws the stat list for tabs 0 and 1.
    this.pageBox.setWidth(getWidth() - this.sideWidth);
    // The height reserves room at the bottom for the caption row, the hint gap and two margins.
    this.pageBox.setHeight(getHeight() - yOffset - UiComponent.defaultHeight - this.gap - (this.margin << 1));
    
    for (int i = 0; i < 4; i++) {
      MenuItem2 page = findPrevSelectable(i);
      this.pageBox.addItem((UiComponent) page);
      // Once tabs 0 and 1 are added, the strip is widened and resized, so tabs 2 and 3 (and any
      // later rebuild of them in refreshStats) get full-width lists.
      if (i == 1) {
        this.pageBox.setWidth(getWidth());
        this.pageBox.setHeight(getHeight() - yOffset - UiComponent.defaultHeight - (this.margin << 1) + this.gap - DrawUtil.lineHeight);
      }
    }
    addItem((UiComponent) this.pageBox);
    
    // hintBox is never added as an item; paint draws it by hand and tick advances it.
    this.hintBox = new MarqueeLabel();
    this.hintBox.posX = 3;
    // Puts the hint line just above the caption row at the bottom of the screen.
    this.hintBox.posY = (getHeight() - this.margin - UiComponent.defaultHeight - this.hintBox.getHeight());
    this.hintBox.setAlignment(1);
    this.hintBox.selected = true;
  }

  /**
   * Builds one tab page holding a list of ItemRows from cells[idx]. The weights and alignments
   * apply only to tabs 0 and 1, whose rows have the header/-/value/+ layout.
   */
  private MenuItem2 findPrevSelectable(int idx)
  {
    int[] widths0 = { 5, 1, 1, 5 };
    int[] widths1 = { 2, 2, 3, 2 };
    byte[] align0 = { 1, 0, 0, 2 };
    byte[] align1 = { 1, 1, 1, 1 };
    
    // Each page is a MenuItem2 holding a scrollable list whose selection changes reach onSelect
    // through this panel.
    ScrollableItemList list = new ScrollableItemList();
    MenuItem2 tab = new MenuItem2(this.pageBox.posX, this.pageBox.posY, this.tabTitles[idx], list);
    list.setListener(this);
    // The list width follows the strip's width at call time, so the same method gives narrow lists
    // for tabs 0 and 1 and wide ones afterwards.
    list.setWidth(this.pageBox.getWidth() - 4);
    for (int i = 0; i < this.cells[idx].length; i++) {
      ItemRow item = new ItemRow(this.cells[idx][i]);
      if (idx < 2) {
        if (i == 0) {
          item.setWeights(widths0);
          item.setAlignments(align0);
        } else {
          item.setWeights(widths1);
          item.setAlignments(align1);
        }
      }
      list.addItem(item);
    }
    return tab;
  }

  /**
   * Rebuilds the six side-panel values from the preview, coloured against the character: green
   * when the preview is higher, red when lower, white when equal.
   */
  private void initValueLabels()
  {
    this.qualityValue = new RichText();
    this.qualityValue.appendStyledAt(new BitmapText(this.preview.maxStrength + "", GameState.font), 
      compareColor(this.character.maxStrength, this.preview.maxStrength));
    
    this.innerAtkValue = new RichText();
    this.innerAtkValue.appendStyledAt(new BitmapText(this.preview.expGain + "", GameState.font), compareColor(this.character.expGain, this.preview.expGain));
    
    this.physDefValue = new RichText();
    this.physDefValue.appendStyledAt(new BitmapText(this.preview.hunger + "", GameState.font), compareColor(this.character.hunger, this.preview.hunger));
    
    this.innerDefValue = new RichText();
    this.innerDefValue.appendStyledAt(new BitmapText(this.preview.mood + "", GameState.font), compareColor(this.character.mood, this.preview.mood));
    
    this.speedValue = new RichText();
    this.speedValue.appendStyledAt(new BitmapText(this.preview.expMax + "", GameState.font), compareColor(this.character.expMax, this.preview.expMax));
    
    this.critValue = new RichText();
    this.critValue.appendStyledAt(new BitmapText(this.preview.rankPoints + "", GameState.font), compareColor(this.character.rankPoints, this.preview.rankPoints));
  }
  
  /**
   * Paints the screen in layers: the background, the framed box behind the model, the container's
   * base painting, the title and level text, three status bars, the items, and for tabs 0 and 1
   * the side stat list and hint line, with the captions last.
   */
  public final void paint(Graphics g, int offsetX, int offsetY)
  {
    MainCanvas.fillBackground(g, 2116168);
    
    int yOffset = EXTRA_HEIGHT + this.margin;
    
    g.setColor(2790023);
    // The box spans boxHeight plus one margin, matching the 68 cap on infoBox in layout.
    g.fillRect(borderThickness, yOffset, getWidth() - (borderThickness << 1), this.boxHeight + this.margin);
    
    g.setColor(1993044);
    g.drawRect(borderThickness, yOffset, getWidth() - (borderThickness << 1), this.boxHeight + this.margin);
    
    // This one-argument paint is a separate method from the current one, so it does not recurse.
    paint(g);
    
    yOffset += (this.margin << 1);
    
    int levelX = this.infoBox.posX + this.infoBox.getWidth();
    // The anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4), used for every draw on this screen.
    this.titleLabel.drawOutlined(g, 0, 14996142, levelX, yOffset - 1, 20);
    
    this.levelLabel.drawOutlined(g, 995619, 16043827, getWidth() / 2, yOffset - 1, 20);
    
    int barWidth = 80;
    int barHeight = 6;
    
    // On screens shorter than 320 pixels the bars shrink from 80x6 to 34x4.
    if (getHeight() < 320) {
      barWidth = 34;
      barHeight = 4;
    }
    
    int statBarX = this.infoBox.posX + this.infoBox.getWidth();
    int statBarY = yOffset + (DrawUtil.lineHeight + 3);
    
    g.drawImage(GameState.healthIcon, statBarX, statBarY, 20);
    statBarX += GameState.strengthIcon.getWidth() + 3;
    
    // The fill is an integer percentage, for example health 45 of 60 gives 45 * 100 / 60 = 75; the
    // digits for "current/max" are drawn three pixels after the bar.
    DrawUtil.drawBar(g, statBarX, statBarY, barWidth, barHeight, 16711680, 1517600, 0, this.preview.health * 100 / this.preview.maxHealth);
    drawBar(g, GameState.barImage, this.preview.health, this.preview.maxHealth, statBarX + (barWidth + 3), statBarY);
    
    // Each bar row starts again at the right edge of infoBox and moves down by the previous icon's
    // height plus 5.
    statBarX = this.infoBox.posX + this.infoBox.getWidth();
    statBarY += GameState.healthIcon.getHeight() + 5;
    
    g.drawImage(GameState.energyIcon, statBarX, statBarY, 20);
    statBarX += GameState.strengthIcon.getWidth() + 3;
    
    DrawUtil.drawBar(g, statBarX, statBarY, barWidth, barHeight, 2265748, 1517600, 0, this.preview.energy * 100 / this.preview.maxEnergy);
    drawBar(g, GameState.barImage, this.preview.energy, this.preview.maxEnergy, statBarX + (barWidth + 3), statBarY);
    
    statBarX = this.infoBox.posX + this.infoBox.getWidth();
    statBarY += GameState.energyIcon.getHeight() + 5;
    
    g.drawImage(GameState.strengthIcon, statBarX, statBarY, 20);
    statBarX += GameState.strengthIcon.getWidth() + 3;
    
    DrawUtil.drawBar(g, statBarX, statBarY, barWidth, barHeight, 16777215, 1517600, 0, this.preview.experience * 100 / this.preview.expLimit);
    drawBar(g, GameState.barImage, this.preview.experience, this.preview.expLimit, statBarX + (barWidth + 3), statBarY);
    
    paintItems(g, offsetX, offsetY);
    
    // The side list occupies the sideWidth column that the narrow tabs 0 and 1 leave free,
    // starting just below the tab titles.
    int panelX = getWidth() - this.sideWidth;
    int panelY = this.pageBox.posY + HorizontalMenu.itemHeight;
    int selectedTab = this.pageBox.getSelectedIndex();
    // Tabs 2 and 3 are full width and show these values in their own rows, so the side list and
    // hints are drawn only for tabs 0 and 1.
    if (selectedTab < 2)
    {
      DrawUtil.drawBorder(g, panelX, panelY, this.sideWidth, this.pageBox.getHeight() - HorizontalMenu.itemHeight - this.gap, DrawUtil.panelStyle);
      panelX += 7;
      panelY += 6;
      g.setColor(16777215);
      this.physAtkLabel.paint(g, panelX, panelY, 20);
      // Each value starts one pixel after its label's width, and each pair sits one lineHeight
      // below the previous one.
      this.qualityValue.paint(g, panelX + this.physAtkLabel.totalWidth + 1, panelY, 20);
      panelY += DrawUtil.lineHeight;
      
      g.setColor(16777215);
      this.innerAtkLabel.paint(g, panelX, panelY, 20);
      this.innerAtkValue.paint(g, panelX + this.innerAtkLabel.totalWidth + 1, panelY, 20);
      panelY += DrawUtil.lineHeight;
      
      g.setColor(16777215);
      this.physDefLabel.paint(g, panelX, panelY, 20);
      this.physDefValue.paint(g, panelX + this.physDefLabel.totalWidth + 1, panelY, 20);
      panelY += DrawUtil.lineHeight;
      
      g.setColor(16777215);
      this.innerDefLabel.paint(g, panelX, panelY, 20);
      this.innerDefValue.paint(g, panelX + this.innerDefLabel.totalWidth + 1, panelY, 20);
      panelY += DrawUtil.lineHeight;
      
      g.setColor(16777215);
      this.speedLabel.paint(g, panelX, panelY, 20);
      this.speedValue.paint(g, panelX + this.speedLabel.totalWidth + 1, panelY, 20);
      panelY += DrawUtil.lineHeight;
      
      g.setColor(16777215);
      this.physCritLabel.paint(g, panelX, panelY, 20);
      this.critValue.paint(g, panelX + this.physCritLabel.totalWidth + 1, panelY, 20);
      
      this.hintBox.paint(g, this.hintBox.posX, this.hintBox.posY);
    }
    
    renderCaptions(g);
  }

  // draws "current/max" with the digit image strip
  private static void drawBar(Graphics g, Image img, int current, int max, int x, int y)
  {
    // The separator's position comes from a segment width of one thirteenth of img's width.
    // Example: a strip 104 wide gives segW 8, so for current 245 (three digits) the separator is
    // at x + 24 and max starts at x + 32.
    DrawUtil.drawNumber(g, GameState.barImage, current, x, y, 20);
    int segW = img.getWidth() / 13;
    int filledX = x + segW * DrawUtil.digitCount(current);
    DrawUtil.drawSeparator(g, GameState.barImage, filledX, y, 20);
    DrawUtil.drawNumber(g, GameState.barImage, max, filledX + segW, y, 20);
  }

  /**
   * Returns green (0x00FF00) when current is below baseline, red (0xFF0000) when above, otherwise
   * white. Callers pass the character's value first and the preview's second, so a raised preview
   * value shows green.
   */
  private static int compareColor(int current, int baseline)
  {
    if (current < baseline) return 65280;
    if (current > baseline) return 16711680;
    return 16777215;
  }
  
  /**
   * 52 and 54 are the MIDP key codes for 4 and 6, handled together with 1000 and 1001. When
   * pageBox has focus, the key is consumed here. Other keys, or these keys without that focus, go
   * to the container's default handling.
   */
  public final void handleKey(int keyCode)
  {
    AttributePanel self;
    int tabIndex;
    int rowIndex;
    switch (keyCode)
    {
    case 52:
    case 1000:
      if (getFocusTarget() == this.pageBox) {
        // When pageBox.prevSelectableIndex() is true, the key goes to the default handling and
        // hoverText follows the page now returned by pageBox.refresh(); otherwise the key edits
        // the selected row.
        if (this.pageBox.prevSelectableIndex()) {
          super.handleKey(keyCode);
          this.hoverText = this.pageBox.refresh().hoverText;
        } else {
          self = this;
          tabIndex = self.pageBox.getSelectedIndex();
          // Only tabs 0 and 1 are editable, and row 0 is the header, so it is skipped.
          if (tabIndex < 2) {
            rowIndex = self.getSelectedIndex3();
            if (rowIndex != 0) {
              // Taking back a point is allowed while the amount removed is below the recorded
              // base. Example: with a base of 5, pointsAdded can go 0, -1, ... down to -5; at -5
              // the test 5 < 5 fails.
              if (-self.pointsAdded[tabIndex][(rowIndex - 1)] < self.limits[tabIndex][(rowIndex - 1)])
              {
                self.pointsAdded[tabIndex][(rowIndex - 1)] -= 1;
                // pointsSpent can go negative here, which gives the increment branch room to move
                // those points to another row.
                self.pointsSpent[tabIndex] -= 1;
                self.updateRow(tabIndex, rowIndex);
                self.refreshStats();
              }
            }
          }
        }
        return;
      }
      break;
    case 54:
    case 1001:
      if (getFocusTarget() == this.pageBox) {
        if (this.pageBox.prevSelectableIndex()) {
          super.handleKey(keyCode);
          this.hoverText = this.pageBox.refresh().hoverText;
        } else {
          self = this;
          tabIndex = self.pageBox.getSelectedIndex();
          if (tabIndex < 2) {
            rowIndex = self.getSelectedIndex3();
            if (rowIndex != 0) {
              // Adding a point is limited only by the per-tab total, so with pointsMax 3 and
              // pointsSpent 3 nothing more can be added until a point is taken back.
              if (self.pointsSpent[tabIndex] < self.pointsMax[tabIndex])
              {
                self.pointsAdded[tabIndex][(rowIndex - 1)] += 1;
                self.pointsSpent[tabIndex] += 1;
                self.updateRow(tabIndex, rowIndex);
                self.refreshStats();
              }
            }
          }
        }
        return;
      }
      break;
    default:
      break;
    }
    super.handleKey(keyCode);
  }

  /**
   * Sets each preview base value to the character's value plus its pending change (cast to short),
   * lets ItemSlot.refreshStats update the preview, then rebuilds the side values and the read-only
   * tabs 2 and 3 from the result.
   */
  private void refreshStats()
  {
    
    this.preview.vitalityBase = ((short)(this.character.vitalityBase + this.pointsAdded[0][0]));
    this.preview.strengthBase = ((short)(this.character.strengthBase + this.pointsAdded[0][1]));
    this.preview.intellectBase = ((short)(this.character.intellectBase + this.pointsAdded[0][2]));
    this.preview.agilityBase = ((short)(this.character.agilityBase + this.pointsAdded[0][3]));
    
    this.preview.baseHealth = ((short)(this.character.baseHealth + this.pointsAdded[1][0]));
    this.preview.baseAttack = ((short)(this.character.baseAttack + this.pointsAdded[1][1]));
    this.preview.baseDefense = ((short)(this.character.baseDefense + this.pointsAdded[1][2]));
    this.preview.baseSpeed = ((short)(this.character.baseSpeed + this.pointsAdded[1][3]));
    this.preview.baseMagic = ((short)(this.character.baseMagic + this.pointsAdded[1][4]));
    
    // The derived fields read below for tabs 2 and 3 and the side panel are taken after this call.
    ItemSlot.refreshStats(this.preview);
    
    initValueLabels();
    
    // The tab and row are saved first because pages 2 and 3 are replaced and the selection is
    // restored at the end.
    int prevTab = this.pageBox.getSelectedIndex();
    int prevRow = this.getSelectedIndex3();
    
    // Page 3 is removed before page 2 so that index 2 still refers to the quality page when it is
    // removed.
    this.pageBox.removeItem(this.pageBox.getItem(3));
    this.pageBox.removeItem(this.pageBox.getItem(2));
    
    // Preview-side values in the same shape as currentAttrs; only the value and quality columns
    // differ from 1, so only those cells can be coloured.
    int[][] limits2 = {
      { 1, 1, this.preview.gradeRating }, 
      { 1, this.preview.maxHp, this.preview.bodyQuality }, 
      { 1, this.preview.maxAttack, this.preview.strengthQuality }, 
      { 1, this.preview.maxDefense, this.preview.intelligenceQuality }, 
      { 1, this.preview.maxSpeed, this.preview.agilityQuality } };
    
    String[][] rows2 = {
      { "资质", "", Pet2.qualityName(this.preview.gradeRating) }, 
      { "体质资质", this.preview.attackGrowth + "(" + (this.preview.maxHp - this.preview.attackGrowth) + ")", Pet2.qualityName(this.preview.bodyQuality) }, 
      { "力量资质", this.preview.hpGrowth + "(" + (this.preview.maxAttack - this.preview.hpGrowth) + ")", Pet2.qualityName(this.preview.strengthQuality) }, 
      { "智力资质", this.preview.speedGrowth + "(" + (this.preview.maxDefense - this.preview.speedGrowth) + ")", Pet2.qualityName(this.preview.intelligenceQuality) }, 
      { "敏捷资质", this.preview.defenseGrowth + "(" + (this.preview.maxSpeed - this.preview.defenseGrowth) + ")", Pet2.qualityName(this.preview.agilityQuality) } };
    
    this.rows[2] = rows2;
    RichText[][] items2 = new RichText[rows2.length][];
    for (int i = 0; i < rows2.length; i++) {
      items2[i] = new RichText[rows2[i].length];
      for (int j = 0; j < rows2[j].length; j++) {
        items2[i][j] = new RichText();
        items2[i][j].appendStyledAt(new BitmapText(rows2[i][j], GameState.font), 
          compareColor(this.currentAttrs[i][j], limits2[i][j]));
      }
    }
    this.cells[2] = items2;
    // New pages are appended in order 2 then 3, which puts them back at their old indices.
    this.pageBox.addItem((UiComponent) this.findPrevSelectable(2));
    
    int[][] limits3 = { 
      { 1, this.preview.growthHealth, 1, this.preview.maxStrength }, 
      { 1, this.preview.growthAttack, 1, this.preview.expGain }, 
      { 1, this.preview.growthDefense, 1, this.preview.hunger }, 
      { 1, this.preview.growthSpeed, 1, this.preview.mood }, 
      { 1, this.preview.growthMagic, 1, this.preview.rankPoints }, 
      { 1, this.preview.age, 1, this.preview.skillPoints + 95 }, 
      { 1, this.preview.lifeSpan, 1, this.preview.trainPoints }, 
      { 1, this.preview.expMax, 1, 1 } };
    
    String[][] rows3 = { 
      { "金抗", this.preview.growthHealth + "", "物攻", this.preview.maxStrength + "" }, 
      { "木抗", this.preview.growthAttack + "", "内攻", this.preview.expGain + "" }, 
      { "水抗", this.preview.growthDefense + "", "物防", this.preview.hunger + "" }, 
      { "火抗", this.preview.growthSpeed + "", "内防", this.preview.mood + "" }, 
      { "土抗", this.preview.growthMagic + "", "物暴", this.preview.rankPoints + "" }, 
      { "护甲", this.preview.age + "", "命中", this.preview.skillPoints + 95 + "" }, 
      { "气墙", this.preview.lifeSpan + "", "回避", this.preview.trainPoints + "" }, 
      { "速度", this.preview.expMax + "", "", "" } };
    
    this.rows[3] = rows3;
    RichText[][] items3 = new RichText[rows3.length][];
    for (int i = 0; i < rows3.length; i++) {
      items3[i] = new RichText[rows3[i].length];
      for (int j = 0; j < rows3[j].length; j++) {
        items3[i][j] = new RichText();
        items3[i][j].appendStyledAt(new BitmapText(rows3[i][j], GameState.font), 
          compareColor(this.currentElements[i][j], limits3[i][j]));
      }
    }
    this.cells[3] = items3;
    this.pageBox.addItem((UiComponent) this.findPrevSelectable(3));
    // The page objects are new, so the saved tab and the saved row in the focused page are set
    // again.
    this.pageBox.setSelectedIndex(prevTab);
    MenuItem2 activePage;
    (activePage = (MenuItem2)this.pageBox.getFocusTarget()).panel.setSelectedIndex(prevRow);
  }  
  
  /**
   * Snapshot of the character's tab 3 numbers, used as the baseline for colouring tab 3 after each
   * edit.
   */
  private void initElements() {
    this.currentElements = new int[][] { 
      { 1, this.character.growthHealth, 1, this.character.maxStrength }, 
      { 1, this.character.growthAttack, 1, this.character.expGain }, 
      { 1, this.character.growthDefense, 1, this.character.hunger }, 
      { 1, this.character.growthSpeed, 1, this.character.mood }, 
      { 1, this.character.growthMagic, 1, this.character.rankPoints }, 
      { 1, this.character.age, 1, this.character.skillPoints + 95 }, 
      { 1, this.character.lifeSpan, 1, this.character.trainPoints }, 
      { 1, this.character.expMax, 1, 1 } };
  }

  /**
   * Snapshot of the character's tab 2 numbers, used as the baseline for colouring tab 2 after each
   * edit.
   */
  private void initAttrs()
  {
    this.currentAttrs = new int[][] { 
      { 1, 1, this.character.gradeRating }, 
      { 1, this.character.maxHp, this.character.bodyQuality }, 
      { 1, this.character.maxAttack, this.character.strengthQuality }, 
      { 1, this.character.maxDefense, this.character.intelligenceQuality }, 
      { 1, this.character.maxSpeed, this.character.agilityQuality } };
  }
  
  /**
   * Redraws one editable row and the header of the active page. A positive change turns the "+"
   * cell into the plus icon with a green count, for example "+ 3"; a negative change turns the "-"
   * cell into the minus icon with a red count.
   */
  private void updateRow(int tab, int row)
  {
    MenuItem2 activePage = (MenuItem2)this.pageBox.refresh();
    
    ItemRow rowPanel = (ItemRow)activePage.panel.getItem(row);
    RichText[] cells = this.cells[tab][row];
    
    int pending = this.pointsAdded[tab][(row - 1)];
    if (pending > 0) {
      cells[3] = new RichText();
      cells[3].appendImage(this.addIcon);
      cells[3].appendStyledAt(new BitmapText(" " + pending, GameState.font), 65280);
    } else if (pending < 0) {
      cells[1] = new RichText();
      cells[1].appendImage(this.subIcon);
      cells[1].appendStyledAt(new BitmapText(" " + -pending, GameState.font), 16711680);
    } else {
      cells[3] = new RichText();
      cells[3].appendImage(this.addIcon);
      cells[1] = new RichText();
      cells[1].appendImage(this.subIcon);
    }
    
    rowPanel.setItems(cells);
    
    // The header's last cell is rewritten as "spent/max ", for example "2/5 ".
    rowPanel = (ItemRow)activePage.panel.getItem(0);
    (cells = this.cells[tab][0])[3] = new RichText();
    cells[3].appendStyled(new BitmapText(this.pointsSpent[tab] + "/" + this.pointsMax[tab] + " ", GameState.font));
    rowPanel.setItems(cells);
  }

  /**
   * The row index comes from the active page's focused item, which is cast to its
   * ScrollableItemList, and from that list's selected index; row 0 is the header.
   */
  private int getSelectedIndex3()
  {
    Container tab;
    ScrollableItemList list = (ScrollableItemList)(tab = (MenuItem2)this.pageBox.refresh()).getItem(tab.getSelectedIndex());
    return list.getSelectedIndex();
  }
  
  /**
   * Counts the points taken back across both tabs by adding up the magnitudes of the negative
   * entries. Example: changes {-2, 1} and {-1} give 3; additions do not count.
   */
  private int getPendingPoints() {
    int total = 0;
    for (int i = 0; i < this.pointsAdded.length; i++) {
      for (int j = 0; j < this.pointsAdded[i].length; j++) {
        if (this.pointsAdded[i][j] < 0) {
          total -= this.pointsAdded[i][j];
        }
      }
    }
    return total;
  }

  /**
   * Runs as the callback of the packet sent from handle. It discards every pending change, takes a
   * fresh copy of the character, and rebuilds all tables and pages in the constructor's order,
   * keeping the current tab and row.
   */
  public final void onAction(Packet p)
  {
    this.preview = ((Pet2)this.character.copy());
    initElements();
    initAttrs();
    
    // Read before clearItems and layout replace pageBox, because the old strip holds the
    // selection.
    int prevTab = this.pageBox.getSelectedIndex();
    int prevRow = this.getSelectedIndex3();
    
    this.pointsAdded = new int[2][5];
    this.pointsMax = new int[] { 
      this.preview.attributePoints, 
      this.preview.talentPoints };
    this.pointsSpent = new int[2];
    refresh();
    
    // Removes the old infoBox and pageBox items before layout adds new ones.
    this.clearItems();
    prevSelectableIndex();
    buildItems();
    layout();
    initValueLabels();
    
    this.pageBox.setSelectedIndex(prevTab);
    MenuItem2 activePage;
    (activePage = (MenuItem2)this.pageBox.getFocusTarget()).panel.setSelectedIndex(prevRow);
  }

  public final void handle(Container ui)
  {
    ui.removeFromStack();
  }
  
  /**
   * Shows the hint for the selected row of tab 0 or 1, and an empty hint otherwise. The null check
   * covers selection events raised during layout, since lists are created and given this listener
   * before hintBox exists.
   */
  public final void onSelect(UiComponent panel) {
    if (this.hintBox == null) {
      return;
    }
    
    int tab = this.pageBox.getSelectedIndex();
    
    if ((!this.pageBox.prevSelectableIndex()) && (tab < this.hints.length)) {
      int row = this.getSelectedIndex3();
      this.hintBox.setText(this.hints[tab][row]);
    } else {
      this.hintBox.setText("");
    }
  }
  
  public final void tick() {
    this.hintBox.tick();
    super.tick();
  }
  
  /**
   * Events from this panel's own buttons arrive with parent == this; dialogs built here report
   * back with their defaultType, 156 or 177.
   */
  public final void handle(Container parent, UiComponent btn, int id) {
    if (parent == this) {
      switch (id)
      {
      // Ids 0 and 8 open the confirmation; nothing happens when no point has been moved, added or
      // taken back.
      case 0:
      case 8:
        {
          int pending = getPendingPoints();
          if ((this.pointsSpent[0] != 0) || (this.pointsSpent[1] != 0) || (pending != 0))
          {
            String text;
            // The text states the number of points taken back and asks for that same number of 元宝
            // as the cost.
            if (pending > 0) {
              text = "当前洗点" + pending + "个。\n需要元宝" + pending + "个。\n是否确定分配?";
            } else {
              text = "是否确定分配？";
            }
            // The 177 given here matches the defaultType case below that reads the reply.
            Container dialog = new ChoiceDialog(177, text, new String[] { "返回", "确定" }, true);
            dialog.setListener((ActionHandler) this);
            dialog.closeAndUnstack();
          }
          return;
        }
      case 9:
        dismiss();
        break;
      default:
        break;
      }
      return;
    }
    switch (parent.defaultType)
    {
    case 156:
      parent.dismiss();
      break;
    case 177:
      {
        ChoiceDialog dialog = (ChoiceDialog)parent;
        // The dialog is removed from the stack before its choice is read and acted on.
        dialog.removeFromStack();
        String choice = dialog.prevSelectableIndex();
        
        if ((choice == null) || (choice.equals("返回"))) {
          break;
        }
        if (choice.equals("确定")) {
          int cost = this.getPendingPoints();
          // A change with nothing taken back is free. Otherwise the cost must not exceed
          // player.getCoinGold(); for example, a cost of 3 with 2 gold shows the shortfall message
          // and sends nothing.
          if ((cost <= 0) || (cost <= GameState.session.player.getCoinGold())) {
            Packet p;
            // The packet carries the preview's code and the raw pointsAdded table, and this panel
            // is registered so that onAction runs when it is handled.
            GameState.registerCallback(p = Packet.createGridLayout(this.preview.code, this.pointsAdded), this);
            MainCanvas.instance.pushScreen(true, p);
          } else {
            MainCanvas.instance.showMessage("需要" + cost + "个元宝, 你当前元宝数为" + 
              GameState.session.player.getCoinGold());
            break;
          }
        }
        return;
      }
    default:
      break;
    }
  }
  
  /**
   * Jumps straight to tab 2 when the strip has at least three pages.
   */
  public final void selectQualityPage(int index)
  {
    if (2 < this.pageBox.size()) {
      this.pageBox.setSelectedIndex(2);
    }
  }
}
