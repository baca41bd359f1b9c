/*
 * Shows a three-list settings screen: a main list of game options, a chat channel sub-list and a
 * battle speech sub-list. The constructor reads current values from GameState into byte arrays of
 * option indices. The 4 and 6 keys cycle the selected value in place. Action callbacks switch
 * lists, open the text input form or save. Only the list on screen is saved or compared, and
 * saving writes GameState fields back and persists them, so edits stay local until confirmed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.MainCanvas;
import game.main.MainMIDlet;

public final class SettingsScreen extends Container implements ActionHandler {
   /**
    * The list now on screen: one of the three lists below. Painting, cycling, saving and
    * isModified all branch on it.
    */
   private ScrollableItemList activeMenu;
   /**
    * The labels, option tables and currentValues always describe the same list and are swapped
    * together, so index i in each refers to the same row.
    */
   private String[] titles;
   private String[][] options;
   private ScrollableItemList mainMenu = new ScrollableItemList();
   private ScrollableItemList chatMenu = new ScrollableItemList();
   private ScrollableItemList battleSpeechMenu = new ScrollableItemList();
   /**
    * Row order fixes the indices used in the constructor, applyChange, saveSettings and
    * isModified, so any reordering must be mirrored in itemOptions and in all of those methods.
    */
   private String[] itemNames = new String[]{"画面质量", "头像显示", "玩家视野范围", "人名显示", "战斗过程", "聊天频道设置", "战斗发言设置", "缩略地图", "快捷键提示", "npc欢迎辞", "对方申请入队", "对方邀请入队", "玩家战斗指令", "宠物战斗指令", "对方挑战请求", "数据流量设置", "队友头像显示"};
   private String[] chatItemNames = new String[]{"本地信息", "世界信息", "帮派信息", "门派信息"};
   /**
    * Each entry's length is the wrap modulus when cycling. Rows 5 and 6 have a single "按5键进入"
    * entry, so left/right ignore them and paint draws no markers on them.
    */
   private String[][] itemOptions = new String[][]{{"精美", "正常", "最低", "手动"}, {"显示人物", "显示宠物", "全部显示", "不显示"}, {"全部", "远", "近", "不显示"}, {"详细", "简单", "关闭"}, {"简单", "详细"}, {"按5键进入"}, {"按5键进入"}, {"详细", "简单", "关闭"}, {"开启", "关闭"}, {"开启", "关闭"}, {"手动", "自动接受", "自动拒绝"}, {"手动", "自动接受", "自动拒绝"}, {"手动", "自动"}, {"手动", "自动"}, {"手动", "自动拒绝"}, {"节省", "正常", "全开"}, {"显示", "不显示", "不显示名字"}};
   /**
    * Index 0 means the channel is on and 1 means it is blocked, matching how chatValues is loaded
    * and saved.
    */
   private String[][] chatOptions = new String[][]{{"开启", "屏蔽"}, {"开启", "屏蔽"}, {"开启", "屏蔽"}, {"开启", "屏蔽"}};
   /**
    * Refers to mainValues or chatValues itself rather than a copy, so cycling writes straight into
    * the array of the list on screen.
    */
   private byte[] currentValues = null;
   /**
    * Each byte is an index into the matching itemOptions row. Edits live here until saveSettings
    * copies them to GameState.
    */
   private byte[] mainValues = null;
   private byte[] chatValues = null;

   public SettingsScreen() {
      super(148);
      // Sized from itemNames, so slots 5 and 6 keep 0, the index of their only option.
      this.mainValues = new byte[this.itemNames.length];
      this.chatValues = new byte[4];
      // Row 1 encodes two booleans as one option index; see computeMode.
      this.mainValues[1] = computeMode();
      this.mainValues[2] = toOptionIndex(GameState.autoAttackRate);
      this.mainValues[3] = GameState.nameDisplay;
      this.mainValues[4] = GameState.infoDetail;
      this.mainValues[7] = GameState.npcGreeting;
      // Inverted: requestsAllowed true becomes 0, the first option. Rows 12 and 13 below are not
      // inverted.
      this.mainValues[8] = (byte)(!GameState.requestsAllowed ? 1 : 0);
      this.mainValues[9] = (byte)(!GameState.groupRequestsAllowed ? 1 : 0);
      this.mainValues[10] = GameState.battleCommandMode;
      this.mainValues[11] = GameState.petBattleMode;
      this.mainValues[12] = (byte)(GameState.autoPetAction ? 1 : 0);
      this.mainValues[13] = (byte)(GameState.petCommandOn ? 1 : 0);
      this.mainValues[14] = GameState.dataFlowLevel;
      this.mainValues[15] = GameState.nameVisibility;
      this.mainValues[16] = GameState.teamAvatar;
      // Quality preset: matches one of the three fixed presets, otherwise "manual" (3)
      this.mainValues[0] = (byte)(this.mainValues[1] == 2 && this.mainValues[7] == 0 && this.mainValues[3] == 0 && this.mainValues[2] == 0 && this.mainValues[8] == 0 ? 0 : (this.mainValues[1] == 2 && this.mainValues[7] == 0 && this.mainValues[3] == 0 && this.mainValues[2] == 1 && this.mainValues[8] == 0 ? 1 : (this.mainValues[1] == 3 && this.mainValues[7] == 1 && this.mainValues[3] == 2 && this.mainValues[2] == 2 && this.mainValues[8] == 1 ? 2 : 3)));
      // The main list is shown first, so cycling writes into mainValues. Preset example for the
      // line above: mode 2 with slots 7, 3, 2 and 8 all 0 gives preset 0; the same with slot 2
      // equal to 1 gives 1; any other mix gives 3.
      this.currentValues = this.mainValues;
      // Sets the list geometry and attaches mainMenu to the container before its rows are filled.
      this.layout();
      this.mainMenu.clearItems();

      // Each row pairs a title cell with the text itemOptions[i][mainValues[i]]. GameState values
      // must already be valid indices for their row, or this lookup throws.
      for(int i = 0; i < this.itemNames.length; ++i) {
         RichText title = new RichText(new BitmapText(this.itemNames[i], GameState.font));
         RichText value;
         (value = new RichText()).appendStyledAt(new BitmapText(this.itemOptions[i][this.mainValues[i]], GameState.font), 65280);
         ItemRow row = new ItemRow(new RichText[]{title, value});
         row.setAlignments(new byte[]{1, 1});
         this.mainMenu.addItem(row);
      }

      // Sets the labels and options that go with currentValues, so cycling works on the main list.
      this.options = this.itemOptions;
      this.titles = this.itemNames;
      this.hoverText = new BitmapText("设置", GameState.font);
      this.setCaptionText("确定", "返回");
      this.setListener(this);
   }

   /**
    * Both shown gives 2, humans only 0, pets only 1, neither 3. saveSettings reverses this: humans
    * for 0 or 2, pets for 1 or 2.
    */
   private static byte computeMode() {
      if (GameState.showHumans && GameState.showPets) {
         return 2;
      } else if (GameState.showHumans) {
         return 0;
      } else if (GameState.showPets) {
         return 1;
      } else {
         return 3;
      }
   }

   /**
    * Maps rates -1, 2, 5 and 100 to option indices 3, 2, 1 and 0. Any other rate also gives 0, so
    * saving then writes 100; for example, rate 7 becomes 0 and then 100.
    */
   private static byte toOptionIndex(byte rate) {
      switch(rate) {
      case -1:
         return 3;
      case 2:
         return 2;
      case 5:
         return 1;
      case 100:
         return 0;
      default:
         return 0;
      }
   }

   /**
    * All three lists share one frame: the x offset is the screen x plus 4, and the width removes
    * that offset on both sides. For example, at posX 0 the width is getWidth() minus 8. The height
    * leaves room below for the caption bar plus 4.
    */
   public final void layout() {
      this.mainMenu.posX = this.posX + 4;
      this.mainMenu.posY = Container.EXTRA_HEIGHT + 18;
      this.mainMenu.setWidth(this.getWidth() - (this.mainMenu.posX << 1));
      this.mainMenu.setHeight(this.getHeight() - this.mainMenu.posY - UiComponent.defaultHeight - 4);
      this.chatMenu.posX = this.posX + 4;
      this.chatMenu.posY = Container.EXTRA_HEIGHT + 18;
      this.chatMenu.setWidth(this.getWidth() - (this.chatMenu.posX << 1));
      this.chatMenu.setHeight(this.getHeight() - this.chatMenu.posY - UiComponent.defaultHeight - 4);
      this.battleSpeechMenu.posX = this.posX + 4;
      this.battleSpeechMenu.posY = Container.EXTRA_HEIGHT + 18;
      this.battleSpeechMenu.setWidth(this.getWidth() - (this.battleSpeechMenu.posX << 1));
      this.battleSpeechMenu.setHeight(this.getHeight() - this.battleSpeechMenu.posY - UiComponent.defaultHeight - 4);
      // Any call to layout also returns the screen to the main list.
      this.activeMenu = this.mainMenu;
      this.addItem(this.activeMenu);
   }

   /**
    * Draw order matters: background, container, a border 4 pixels outside the list, the items, the
    * value markers and finally the captions, each over the one before.
    */
   public final void paint(Graphics graphics, int x, int y) {
      MainCanvas.fillBackground(graphics, 2116168);
      this.paint(graphics);
      DrawUtil.drawBorder(graphics, this.activeMenu.posX - 4, this.activeMenu.posY - 4, this.activeMenu.getWidth() + 8, this.activeMenu.getHeight() + 8, DrawUtil.borderColor);
      this.paintItems(graphics, x, y);
      // Every row in the three lists is an ItemRow, so the cast holds. Speech rows have a single
      // cell, and the length check skips them.
      RichText[] cells = ((ItemRow)this.activeMenu.getSelectedItem()).getItems();
      // Marker images on both sides of the selected value for rows cycled with left/right
      if ((this.activeMenu == this.mainMenu || this.activeMenu == this.chatMenu) && cells != null && cells.length >= 2 && !cells[1].toString().equals("按5键进入")) {
         int markerX = this.activeMenu.getAbsoluteX() + this.activeMenu.getWidth() / 2 - 2;
         // Centre of the selected row on screen. For example, index 3 with a line height of 20 and
         // no scroll gives absoluteY plus 70.
         int markerY = this.activeMenu.getAbsoluteY() + this.activeMenu.getSelectedIndex() * DrawUtil.lineHeight - this.activeMenu.scrollOffset + DrawUtil.lineHeight / 2;
         // Anchor 10 is Graphics.RIGHT plus VCENTER, so this marker's right edge sits just left of
         // the list's middle.
         graphics.drawImage(GameState.arrowImage, markerX, markerY, 10);
         // The second marker is placed past the value text, using the text's width so it follows
         // the value's length.
         DrawUtil.drawImage(graphics, GameState.arrowImage, 2, MainCanvas.centerX + cells[1].totalWidth + 2, markerY, 6);
      }

      this.renderCaptions(graphics);
   }

   /**
    * 52 and 54 are the standard KEY_NUM4 and KEY_NUM6 codes. They and 1000 and 1001 cycle back and
    * forward; all other keys go to Container.
    */
   public final void handleKey(int key) {
      switch(key) {
      case 52:
      case 1000:
         this.cycleBack();
         return;
      case 54:
      case 1001:
         this.cycleForward();
         return;
      default:
         super.handleKey(key);
         return;
      }
   }

   private void cycleBack() {
      // Speech rows hold free text, so they have no options to cycle.
      if (this.activeMenu != this.battleSpeechMenu) {
         int index;
         // The single-option entry rows (5 and 6) are skipped by the length check.
         if ((index = this.activeMenu.getSelectedIndex()) < this.currentValues.length && this.options[index].length > 1) {
            // Adding the length first keeps the operand non-negative, since Java's % keeps the
            // dividend's sign. For example, with 4 options, (0 - 1 + 4) % 4 = 3 wraps to the last
            // option.
            this.currentValues[index] = (byte)((this.currentValues[index] - 1 + this.options[index].length) % this.options[index].length);
            ItemRow row = (ItemRow)this.activeMenu.getSelectedItem();
            RichText title = new RichText(new BitmapText(this.titles[index], GameState.font));
            RichText value = new RichText();
            if (this.options[index].length > this.currentValues[index]) {
               value.appendStyledAt(new BitmapText(this.options[index][this.currentValues[index]], GameState.font), 65280);
            }
            // Fresh cells replace the row's contents so the new value is drawn on the next paint.
            row.setItems(new RichText[]{title, value});
            // Called after the row is updated, since a preset change rebuilds the whole main list.
            this.applyChange(index);
         }
      }
   }

   private void cycleForward() {
      if (this.activeMenu != this.battleSpeechMenu) {
         int index;
         if ((index = this.activeMenu.getSelectedIndex()) < this.currentValues.length && this.options[index].length > 1) {
            // For example, with 3 options, (2 + 1) % 3 = 0 wraps back to the first option.
            this.currentValues[index] = (byte)((this.currentValues[index] + 1) % this.options[index].length);
            ItemRow row = (ItemRow)this.activeMenu.getSelectedItem();
            RichText title = new RichText(new BitmapText(this.titles[index], GameState.font));
            RichText value = new RichText();
            if (this.options[index].length > this.currentValues[index]) {
               value.appendStyledAt(new BitmapText(this.options[index][this.currentValues[index]], GameState.font), 65280);
            }
            row.setItems(new RichText[]{title, value});
            this.applyChange(index);
         }
      }
   }

   /**
    * Only main-list edits have side effects. Chat edits just stay in chatValues.
    */
   private void applyChange(int index) {
      if (this.currentValues == this.mainValues) {
         if (index == 0) {
            byte preset;
            // Choosing manual (3) leaves the five covered settings as they are and skips the
            // rebuild.
            if ((preset = this.mainValues[index]) == 3) {
               return;
            }

            if (preset == 0) {
               this.mainValues[1] = 2;
               this.mainValues[7] = 0;
               this.mainValues[3] = 0;
               this.mainValues[2] = 0;
               this.mainValues[8] = 0;
            }

            if (preset == 1) {
               this.mainValues[1] = 2;
               this.mainValues[7] = 0;
               this.mainValues[3] = 0;
               this.mainValues[2] = 1;
               this.mainValues[8] = 0;
            }

            if (preset == 2) {
               this.mainValues[1] = 3;
               this.mainValues[7] = 1;
               this.mainValues[3] = 2;
               this.mainValues[2] = 2;
               this.mainValues[8] = 1;
            }

            // A preset rewrites five other rows, so every row's text is rebuilt rather than only
            // the selected one.
            this.rebuildItems();
         }

         // Changing a setting covered by a preset switches the preset to "manual"
         if (index == 1 || index == 2 || index == 3 || index == 7 || index == 8) {
            // The list is rebuilt only when the preset really changes, so repeated edits in manual
            // mode cost nothing.
            if (this.mainValues[0] != 3) {
               this.mainValues[0] = 3;
               this.rebuildItems();
            }
         }

      }
   }

   /**
    * Same construction as the constructor loop, reading mainValues, so the rows always reflect the
    * array.
    */
   private void rebuildItems() {
      this.mainMenu.clearItems();

      for(int i = 0; i < this.itemNames.length; ++i) {
         RichText title = new RichText(new BitmapText(this.itemNames[i], GameState.font));
         RichText value;
         (value = new RichText()).appendStyledAt(new BitmapText(this.itemOptions[i][this.mainValues[i]], GameState.font), 65280);
         ItemRow row = new ItemRow(new RichText[]{title, value});
         row.setAlignments(new byte[]{1, 1});
         this.mainMenu.addItem(row);
      }

   }

   /**
    * Actions 4 and 5 come from the text input form; the rest come from this screen or its save
    * dialog.
    */
   public final void handle(Container source, UiComponent component, int action) {
      // Action 4 returns from the text input form. Only a trimmed entry of at most 25 characters
      // replaces the selected speech row. Nothing is written to GameState until save.
      if (action == 4) {
         // The canvas is shown again before the input is read, so the early return on long text
         // still leaves the game screen visible.
         MainMIDlet.display.setCurrent(MainCanvas.instance);
         String text = InputForm.getInput();
         text = text.trim();
         if (this.activeMenu == this.battleSpeechMenu) {
            // Over-long text shows a message and leaves the row unchanged.
            if (text.length() > 25) {
               MainCanvas.instance.showMessage("字数不能超过25个！");
               return;
            }

            ItemRow row;
            (row = (ItemRow)this.activeMenu.getSelectedItem()).setItems(new RichText[]{new RichText(text)});
         }

      } else if (action == 5) {
         // Cancelling the input form only restores the canvas; the row keeps its text.
         MainMIDlet.display.setCurrent(MainCanvas.instance);
      } else {
         String selected;
         if (source == this) {
            switch(action) {
            // Action 0 on the main list opens a sub-list when the selected row's title matches
            // one. The speech list opens the input form; other rows may cycle their value.
            case 0:
               if (this.activeMenu == this.mainMenu) {
                  if ((selected = ((ItemRow)this.mainMenu.getSelectedItem()).getFirstText()) != null) {
                     if (selected.trim().equals("聊天频道设置")) {
                        // Chat values are reloaded from GameState each time the sub-list opens,
                        // which drops any earlier unsaved chat edits.
                        this.chatValues[0] = (byte)(GameState.localInfoOn ? 0 : 1);
                        this.chatValues[1] = (byte)(GameState.worldInfoOn ? 0 : 1);
                        this.chatValues[2] = (byte)(GameState.guildInfoOn ? 0 : 1);
                        this.chatValues[3] = (byte)(GameState.sectInfoOn ? 0 : 1);
                        this.chatMenu.clearItems();

                        for(int i = 0; i < this.chatItemNames.length; ++i) {
                           RichText title = new RichText(new BitmapText(this.chatItemNames[i], GameState.font));
                           RichText value;
                           (value = new RichText()).appendStyledAt(new BitmapText(this.chatOptions[i][this.chatValues[i]], GameState.font), 65280);
                           ItemRow row = new ItemRow(new RichText[]{title, value});
                           row.setAlignments(new byte[]{1, 1});
                           this.chatMenu.addItem(row);
                        }

                        // The list, labels, options and values switch together so cycling acts on
                        // chatValues.
                        this.activeMenu = this.chatMenu;
                        this.titles = this.chatItemNames;
                        this.options = this.chatOptions;
                        this.currentValues = this.chatValues;
                        // The container holds one list at a time, so the old one is removed before
                        // the new one is added.
                        this.clearItems();
                        this.addItem(this.activeMenu);
                        this.hoverText = new BitmapText("聊天频道设置", GameState.font);
                        return;
                     }

                     if (selected.trim().equals("战斗发言设置")) {
                        this.battleSpeechMenu.clearItems();

                        // One single-cell row per speech text, in the same order, so row i matches
                        // hintTexts[i] when saving and comparing.
                        for(int i = 0; i < GameState.session.player.hintTexts.length; ++i) {
                           ItemRow row = new ItemRow(new RichText[]{new RichText(GameState.session.player.hintTexts[i])});
                           row.setAlignments(new byte[]{0});
                           this.battleSpeechMenu.addItem(row);
                        }

                        // titles, options and currentValues still point at the main list, but the
                        // cycling methods return early for this list.
                        this.activeMenu = this.battleSpeechMenu;
                        this.clearItems();
                        this.addItem(this.activeMenu);
                        this.hoverText = new BitmapText("战斗发言设置", GameState.font);
                        return;
                     }
                  }
               } else if (this.activeMenu == this.battleSpeechMenu) {
                  selected = ((ItemRow)this.activeMenu.getSelectedItem()).getFirstText();
                  // Prefilled with the current text and limited to 25 characters. The result comes
                  // back through action 4.
                  MainCanvas.instance.inputPanel = InputForm.show(this, "战斗快捷发言", "最多可输入25字。", selected, 25, 0);
                  MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
               }

               // Runs only when action 0 did not open a sub-list, since those branches return.
               if (this.activeMenu == this.mainMenu || this.activeMenu == this.chatMenu) {
                  if (this.activeMenu.containsPoint(0, 0)) {
                     this.cycleBack();
                  } else if (this.activeMenu.containsRightHalf(0, 0)) {
                     this.cycleForward();
                  }
               }
               break;
            // Action 8 saves when there are changes; otherwise it leaves the sub-list, or closes
            // the screen from the main list.
            case 8:
               if (this.isModified()) {
                  this.saveSettings();
               } else if (this.activeMenu != this.mainMenu) {
                  this.resetToMain();
               } else {
                  this.removeFromStack();
               }

               return;
            case 9:
               this.dismiss();
               return;
            default:
               break;
            }
         }

         // Type 210 is the save prompt created in handle(Container). "是" saves, and "否" discards
         // by leaving the sub-list or the screen.
         switch(source.defaultType) {
         case 210:
            ChoiceDialog dialog = (ChoiceDialog)source;
            // The dialog is removed before acting, so the screen below it is on top again when it
            // closes or switches lists.
            dialog.removeFromStack();
            if ((selected = dialog.prevSelectableIndex()) != null) {
               if (selected.equals("是")) {
                  this.saveSettings();
               } else if (selected.equals("否")) {
                  if (this.activeMenu != this.mainMenu) {
                     this.resetToMain();
                  } else {
                     this.removeFromStack();
                  }
               }
            }
         }

      }
   }

   /**
    * Saves only the list on screen. The two sub-lists then go back to the main list, while the
    * main list closes the screen.
    */
   private void saveSettings() {
      if (this.activeMenu == this.chatMenu) {
         GameState.localInfoOn = this.chatValues[0] == 0;
         GameState.worldInfoOn = this.chatValues[1] == 0;
         GameState.guildInfoOn = this.chatValues[2] == 0;
         GameState.sectInfoOn = this.chatValues[3] == 0;
         GameState.saveState();
         this.resetToMain();
      } else if (this.activeMenu == this.battleSpeechMenu) {
         // Row i is written to hintTexts[i]. The row count equals that array's length because the
         // rows were built from it.
         for(int i = 0; i < this.battleSpeechMenu.size(); ++i) {
            ItemRow row = (ItemRow)this.battleSpeechMenu.getItem(i);
            GameState.session.player.hintTexts[i] = row.getFirstText();
         }

         GameState.storeMessage(GameState.session.player);
         GameState.saveState();
         this.resetToMain();
      } else if (this.activeMenu == this.mainMenu) {
         GameState.showHumans = this.mainValues[1] == 0 || this.mainValues[1] == 2;
         GameState.npcGreeting = this.mainValues[7];
         // The reverse of toOptionIndex: index 0 to 3 becomes rate 100, 5, 2 or -1.
         switch(this.mainValues[2]) {
         case 0:
            GameState.autoAttackRate = 100;
            break;
         case 1:
            GameState.autoAttackRate = 5;
            break;
         case 2:
            GameState.autoAttackRate = 2;
            break;
         case 3:
            GameState.autoAttackRate = -1;
         }

         GameState.nameDisplay = this.mainValues[3];
         GameState.requestsAllowed = this.mainValues[8] == 0;
         GameState.groupRequestsAllowed = this.mainValues[9] == 0;
         GameState.showPets = this.mainValues[1] == 1 || this.mainValues[1] == 2;
         GameState.battleCommandMode = this.mainValues[10];
         GameState.petBattleMode = this.mainValues[11];
         GameState.autoPetAction = this.mainValues[12] == 1;
         GameState.petCommandOn = this.mainValues[13] == 1;
         GameState.dataFlowLevel = this.mainValues[14];
         GameState.nameVisibility = this.mainValues[15];
         GameState.teamAvatar = this.mainValues[16];
         GameState.infoDetail = this.mainValues[4];
         GameState.saveState();
         // The second persist call runs only when row 7's value is not 2.
         if (GameState.npcGreeting != 2) {
            GameState.saveSettings();
         }

         this.removeFromStack();
      }

      // The success message is added after any of the three branches.
      GameState.addSystemText("设置成功！");
   }

   /**
    * Handles a back request. A changed screen asks for confirmation; otherwise a sub-list returns
    * to the main list. In all other cases the source is removed from the stack.
    */
   public final void handle(Container source) {
      if (source == this) {
         if (this.isModified()) {
            ChoiceDialog dialog;
            (dialog = new ChoiceDialog(210, "要保存所做修改吗？", new String[]{"否", "是"}, true)).setListener(this);
            // The method returns here, so the screen stays until the dialog's answer reaches
            // handle with type 210.
            dialog.closeAndUnstack();
            return;
         }

         if (this.activeMenu != this.mainMenu) {
            this.resetToMain();
            return;
         }
      }

      source.removeFromStack();
   }

   /**
    * Restores the main list's labels, options and values. mainValues keeps any unsaved edits,
    * since nothing is reloaded.
    */
   private void resetToMain() {
      this.activeMenu = this.mainMenu;
      this.titles = this.itemNames;
      this.options = this.itemOptions;
      this.currentValues = this.mainValues;
      this.clearItems();
      this.addItem(this.activeMenu);
      this.hoverText = new BitmapText("设置", GameState.font);
   }

   /**
    * Compares only the list on screen with GameState, using the same encodings as the
    * constructor. Speech rows are trimmed before comparing.
    */
   private boolean isModified() {
      // Compares every main row except the preset (0) and the entry rows 5 and 6, using the
      // constructor's encodings, so returning a value to its stored option means no change.
      if (this.activeMenu == this.mainMenu) {
         return this.mainValues[1] != computeMode() || this.mainValues[7] != GameState.npcGreeting || this.mainValues[2] != toOptionIndex(GameState.autoAttackRate) || this.mainValues[3] != GameState.nameDisplay || this.mainValues[8] != (byte)(!GameState.requestsAllowed ? 1 : 0) || this.mainValues[9] != (byte)(!GameState.groupRequestsAllowed ? 1 : 0) || this.mainValues[10] != GameState.battleCommandMode || this.mainValues[11] != GameState.petBattleMode || this.mainValues[12] != (byte)(GameState.autoPetAction ? 1 : 0) || this.mainValues[13] != (byte)(GameState.petCommandOn ? 1 : 0) || this.mainValues[14] != GameState.dataFlowLevel || this.mainValues[15] != GameState.nameVisibility || this.mainValues[16] != GameState.teamAvatar || this.mainValues[4] != GameState.infoDetail;
      } else if (this.activeMenu == this.chatMenu) {
         return this.chatValues[0] != (byte)(!GameState.localInfoOn ? 1 : 0) || this.chatValues[1] != (byte)(!GameState.worldInfoOn ? 1 : 0) || this.chatValues[2] != (byte)(!GameState.guildInfoOn ? 1 : 0) || this.chatValues[3] != (byte)(!GameState.sectInfoOn ? 1 : 0);
      } else {
         if (this.activeMenu == this.battleSpeechMenu) {
            for(int i = 0; i < this.battleSpeechMenu.size(); ++i) {
               String speech;
               // Only the row text is trimmed; the stored hint text is compared as it is.
               if (!(speech = ((ItemRow)this.battleSpeechMenu.getItem(i)).getFirstText().trim()).equals(GameState.session.player.hintTexts[i])) {
                  return true;
               }
            }
         }

         return false;
      }
   }
}
