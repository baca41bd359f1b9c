/*
 * Runs the title screen: a one-time intro wipe, falling leaf animations, a blinking prompt and
 * then a horizontal row of vertical-text menu buttons. The static flags introDone and
 * leafIntroDone keep the intro and prompt from replaying for later instances, while tick advances
 * the animations and leaf positions that paint draws. Menu picks and the dialogs this screen opens
 * report back through the two handle methods, which dispatch on the container's defaultType: 1 for
 * this menu, 199 for proxy settings, 203 for account activation, 212 for registration, and 221.
 * Registration, login and proxy probing end in network requests made through GameState and
 * Navigator.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

public final class TitleScreen extends Container implements SelectionListener, ActionHandler {
   /**
    * Static and rebuilt by each constructor. With menuOffset 0 it has a leading register entry,
    * otherwise five entries, so handle adds menuOffset to the selection to reach one shared
    * numbering.
    */
   private static String[] menuItems;
   private VerticalText[] menuButtons;
   /**
    * Used as each button's width and, with itemSpacing, as the horizontal step between buttons;
    * itemWidth is used as the button height.
    */
   private int itemHeight = 22;
   private int itemWidth = 68;
   private int itemSpacing = 8;
   private int menuStartX;
   private int menuStartY;
   /**
    * Set by the first key press. Until then keys are swallowed and paint shows the prompt instead
    * of the menu.
    */
   private static boolean introDone;
   /**
    * Static, so the wipe plays only until it first finishes; later instances go straight to leaves
    * and prompt.
    */
   private static boolean leafIntroDone;
   private int frameCount;
   private Animation logoSprite;
   private Animation[] leafSprites;
   private int[][] leafPositions;
   private int introStep;
   /**
    * Static counter cycling 0..frameCount-1 in tick. The prompt shows while it is below half, so
    * with frameCount 20 it is on for 10 ticks and off for 10.
    */
   private static int animFrame;
   /**
    * Fixed at class load from the screen size. targetY sits one screen width above centerY, so the
    * line from (0, centerY) to (targetX, targetY) rises at 45 degrees. On a 240x320 screen centerY
    * is 240 and the target is (240, 0).
    */
   private static int centerY = MainCanvas.screenHeight * 3 / 4;
   private int lineX;
   private int lineY;
   private static int targetX = MainCanvas.screenWidth;
   private static int targetY = centerY - MainCanvas.screenWidth;
   private int triangleX1;
   private int triangleY1;
   private int triangleX2;
   private int triangleY2;

   public TitleScreen() {
      super(1);
      // Puts the bottom of each 68 px tall button 15 px above the screen bottom.
      this.menuStartY = MainCanvas.screenHeight - this.itemWidth - 15;
      this.frameCount = 20;
      this.logoSprite = null;
      this.leafSprites = null;
      this.leafPositions = null;
      this.introStep = 0;
      this.lineX = 0;
      this.lineY = centerY;
      this.triangleX1 = 0;
      this.triangleY1 = centerY;
      this.triangleX2 = 0;
      this.triangleY2 = centerY;
      if(GameState.menuOffset == 0) {
         menuItems = new String[]{"注册账号", "登录游戏", "网络设置", "游戏帮助", "更新版本", "退出游戏"};
      } else {
         menuItems = new String[]{"登录游戏", "网络设置", "游戏帮助", "更新版本", "退出游戏"};
      }

      this.menuButtons = new VerticalText[menuItems.length];
      // Adds 4 px of spacing per menuOffset, spreading the shorter list wider.
      this.itemSpacing += GameState.menuOffset << 2;
      // Centres the row. On a 240 px screen, 6 items at 22+8 span 180 px, so the row starts at 30.
      // With offset 1, 5 items at 22+12 span 170 and start at 35.
      this.menuStartX = (MainCanvas.screenWidth - (this.itemHeight + this.itemSpacing) * menuItems.length) >> 1;
      this.modal = true;
      SpriteSet logoSet = new SpriteSet("a_title_logo");
      logoSet.refresh();
      this.logoSprite = logoSet.getAction(0, false);
      this.leafSprites = new Animation[3];
      this.leafPositions = new int[3][4];

      for(int i = 0; i < this.leafSprites.length; ++i) {
         SpriteSet leafSet = new SpriteSet("a_title_leaf_" + (i + 1));
         leafSet.refresh();
         this.leafSprites[i] = leafSet.getAction(0, false);
         // Despite its name, this seeds leaf i's position and velocity.
         this.findNextSelectable(i);
      }

      // layout must run before refresh, which indexes the buttons layout creates. Index 1 -
      // menuOffset lands on the login entry in both lists.
      this.layout();
      this.setSelectedIndex(1 - GameState.menuOffset);
      this.refresh();
      this.setListener((SelectionListener)this);
      this.setListener((ActionHandler)this);
   }

   private void findNextSelectable(int index) {
      if(index >= 0 && this.leafPositions != null && index < this.leafPositions.length) {
         // Each leaf row holds x, y, x step and y step. A leaf starts 10 px left of the screen,
         // with y from randomRange over a quarter to half the height, and moves 3 px right and
         // randomRange(1, 2) down per tick.
         this.leafPositions[index][0] = -10;
         this.leafPositions[index][1] = DrawUtil.randomRange(MainCanvas.screenHeight / 4, MainCanvas.screenHeight / 2);
         this.leafPositions[index][2] = 3;
         this.leafPositions[index][3] = DrawUtil.randomRange(1, 2);
      }
   }

   public final void layout() {
      for(int i = 0; i < menuItems.length; ++i) {
         this.menuButtons[i] = new VerticalText(menuItems[i]);
         this.menuButtons[i].marked = true;
         this.menuButtons[i].posX = this.menuStartX + i * (this.itemHeight + this.itemSpacing);
         this.menuButtons[i].posY = this.menuStartY;
         this.menuButtons[i].setWidth(this.itemHeight);
         this.menuButtons[i].setHeight(this.itemWidth);
         // centre the glyph column inside the button
         VerticalText button = this.menuButtons[i];
         if(button.lines != null) {
            int total = 0;
            for(int j = 0; j < button.lines.length; ++j) {
               // textHeight is the sum of line heights and gaps minus the trailing gap, and
               // topMargin splits the remaining height evenly. Four 12 px lines with 2 px spacing
               // give 56 - 2 = 54, so a button height of 68 yields a margin of (68 - 54) / 2 = 7.
               total += button.lines[j].lineHeight + button.lineSpacing;
            }
            int textHeight = total - button.lineSpacing;
            button.topMargin = (button.getHeight() - textHeight) / 2;
         }
         this.addItem(this.menuButtons[i]);
      }

   }

   private void refresh() {
      // Only the selected button is raised 10 px. Every other one is reset, which undoes a
      // previous raise.
      int selected = this.getSelectedIndex();

      for(int i = 0; i < menuItems.length; ++i) {
         if(selected == i) {
            this.menuButtons[i].posY = this.menuStartY - 10;
         } else {
            this.menuButtons[i].posY = this.menuStartY;
         }
      }

   }

    @Override
   public final void handleKey(int keyCode) {
      // The first key only dismisses the prompt and is not passed on.
      if(!introDone) {
         introDone = true;
      } else {
         int mapped;
         // Keypad 4 (code 52) and code 1000 both become 1002, and keypad 6 (code 54) and 1001 both
         // become 1003, before the container handles the key.
         switch(keyCode) {
         case 52:
         case 1000:
            mapped = 1002;
            break;
         case 54:
         case 1001:
            mapped = 1003;
            break;
         default:
            mapped = keyCode;
         }

         super.handleKey(mapped);
      }
   }
    @Override
   public final void paint(Graphics g, int x, int y) {
      MainCanvas.instance.paintBackground(g);
      // Anchor 17 is TOP | HCENTER, so the logo is centred horizontally at one thirtieth of the
      // height.
      this.logoSprite.draw(g, MainCanvas.centerX, MainCanvas.screenHeight / 30, 17);
      int i;
      if(!leafIntroDone) {
         Graphics g1 = g;
         switch(this.introStep) {
         // Step 0 blacks out the frame and draws the white line growing from (0, centerY).
         // DrawUtil.approach moves the line's end toward the target with step argument 32 each
         // frame. The step changes only when both coordinates equal the target.
         case 0:
            MainCanvas.fillBackground(g1, 0);
            g1.setColor(16777215);
            g1.drawLine(0, centerY, this.lineX, this.lineY);
            this.lineX = DrawUtil.approach(this.lineX, targetX, 32);
            this.lineY = DrawUtil.approach(this.lineY, targetY, 32);
            if(this.lineX == targetX && this.lineY == targetY) {
               this.introStep = 1;
            }
            break;
         case 1:
            // Step 1 draws no background fill, so the black triangles, each with a corner at the
            // target point, cover the background and logo drawn above. Each side first moves its
            // edge point along the left border (triangleY1 toward 0, triangleY2 toward the
            // bottom), then along the top or bottom border toward the right. The black area
            // therefore shrinks frame by frame.
            g1.setColor(0);
            if(this.triangleY1 > 0) {
               g1.fillTriangle(targetX, targetY, 0, 0, MainCanvas.screenWidth, 0);
               g1.fillTriangle(0, this.triangleY1, 0, 0, targetX, targetY);
               this.triangleY1 = DrawUtil.approach(this.triangleY1, 0, 32);
            } else {
               g1.fillTriangle(this.triangleX1, 0, MainCanvas.screenWidth, 0, targetX, targetY);
               this.triangleX1 = DrawUtil.approach(this.triangleX1, MainCanvas.screenWidth, 32);
            }

            if(this.triangleY2 < MainCanvas.screenHeight) {
               g1.fillTriangle(0, this.triangleY2, 0, MainCanvas.screenHeight, targetX, targetY);
               g1.fillTriangle(0, MainCanvas.screenHeight, MainCanvas.screenWidth, MainCanvas.screenHeight, targetX, targetY);
               this.triangleY2 = DrawUtil.approach(this.triangleY2, MainCanvas.screenHeight, 32);
            } else {
               g1.fillTriangle(this.triangleX2, MainCanvas.screenHeight, MainCanvas.screenWidth, MainCanvas.screenHeight, targetX, targetY);
               this.triangleX2 = DrawUtil.approach(this.triangleX2, MainCanvas.screenWidth, 32);
            }

            // The wipe ends only when both sweeps reach the right edge. The leaves are then
            // restarted so they enter from the left over the revealed screen.
            if(this.triangleX1 == MainCanvas.screenWidth && this.triangleX2 == MainCanvas.screenWidth) {
               leafIntroDone = true;

               for(i = 0; i < this.leafSprites.length; ++i) {
                  this.findNextSelectable(i);
               }
            }
         }
      } else {
         for(i = 0; i < this.leafSprites.length; ++i) {
            this.leafSprites[i].draw(g, this.leafPositions[i][0], this.leafPositions[i][1]);
         }

         if(introDone) {
            this.paintItems(g, x, y);
         } else if(this.animFrame < this.frameCount / 2) {
            // Blinks on animFrame; once introDone is set, the menu replaces it.
            DrawUtil.drawText(g, 0, 14996142, 1, "按任意键继续", MainCanvas.centerX, MainCanvas.screenHeight * 7 / 8, 17);
         }

         // The version label stays on screen in every state after the wipe.
         DrawUtil.drawText(g, 0, 16776960, GameState.versionLabel, MainCanvas.screenWidth, 0, 24);
      }
   }
    @Override
   public final void handle(Container item) {
      // Any dismissed item is removed from the stack; closing one of type 221 reopens the
      // registration choice.
      item.removeFromStack();
      if(item.defaultType == 221) {
         this.prevSelectableIndex();
      }

   }
    @Override
   public final void handle(Container container, UiComponent item, int action) {
      // Action 5 from any container hands the display back to the main canvas. On this menu,
      // action 9 is ignored.
      if(action == 5) {
         MainMIDlet.display.setCurrent(MainCanvas.instance);
      } else {
         switch(container.defaultType) {
         case 1:
            TitleScreen screen = (TitleScreen)container;
            if(action != 9) {
               int selected = screen.getSelectedIndex();
               // For example, with menuOffset 1 the first entry shown (index 0) is login, and 0 +
               // 1 = 1 reaches the login case.
               int menuIndex = selected + GameState.menuOffset;
               switch(menuIndex) {
               case 0:
                  // Until loading is done, the register and login entries run a connection probe
                  // instead, and register also sets confirmPending. Afterwards, register opens the
                  // registration choice, and login removes this screen and sends command 4.
                  if(MainCanvas.isNotLoaded()) {
                     testNetworkConnection();
                     GameState.confirmPending = true;
                  } else {
                     this.prevSelectableIndex();
                  }
                  break;
               case 1:
                  if(MainCanvas.isNotLoaded()) {
                     testNetworkConnection();
                  } else {
                     screen.removeFromStack();
                     MainCanvas.sendCommand((byte)4);
                  }
                  break;
               default:
                  break;
               case 2:
                  // The message shows the current proxy state, and the dialog preselects the
                  // matching option: index 0 for on and 1 for off. The reply arrives as type 199.
                  String msg = "#ffff00设置代理#:\n适合cmwap用户\n#ffff00不设置代理#:\n适合cmnet，联通，电信，wifi用户及其他用户\n" + "当前代理：#ffff00" + (GameState.useProxy?"开":"关") + "#";
                  RichText message = new RichText(msg);
                  String[] options = new String[]{"设置代理", "不设置代理", "自动检测代理", "返回"};
                  ChoiceDialog choiceDialog = new ChoiceDialog(199, message, options, null, true);
                  choiceDialog.list.setSelectedIndex(GameState.useProxy?0:1);
                  choiceDialog.setListener((ActionHandler)this);
                  choiceDialog.closeAndUnstack();
                  break;
               case 3:
                  showHelp();
                  break;
               case 4:
                  // CP falls back to "0" when the property is absent. CP and UA go into the query
                  // of the page opened to fetch an update.
                  String cp = ((MIDlet)MainMIDlet.instance).getAppProperty("CP");
                  if(cp == null) {
                     cp = "0";
                  }

                  String series = ((MIDlet)MainMIDlet.instance).getAppProperty("UA");
                  String url = "http://downloads.example/g/1030705/clientbyss?id=22424&series=" + series + "&cp=" + cp + "&feedback=" + cp;
                  DrawUtil.openUrl(MainMIDlet.instance, url);
                  break;
               case 5:
                  // Returns at once, skipping the rest of the dispatch.
                  MainCanvas.sendCommand((byte)99);
                  return;
               }
            }
            break;
         case 199:
            ChoiceDialog choiceDialog = (ChoiceDialog)container;
            choiceDialog.removeFromStack();
            // The chosen option is matched by its label. The back option matches none and leaves
            // the proxy setting unchanged, while auto-detect runs the probe, which may flip
            // useProxy.
            String option = choiceDialog.prevSelectableIndex();
            if(option.equals("设置代理")) {
               GameState.useProxy = true;
            } else if(option.equals("不设置代理")) {
               GameState.useProxy = false;
            } else if(option.equals("自动检测代理")) {
               testNetworkConnection();
            }
            break;
         case 203:
            choiceDialog = (ChoiceDialog)container;
            choiceDialog.removeFromStack();
            option = choiceDialog.prevSelectableIndex();
            // Activating an existing account opens AccountForm with the stored name and password
            // in mode 1. A new account opens it blank in mode 2, and back or no choice does
            // nothing.
            if(option != null && !option.equals("返回")) {
               if(option.equals("激活已有账号")) {
                  AccountForm form = AccountForm.open(this, GameState.accountName, GameState.accountPassword, 1);
                  MainMIDlet.display.setCurrent(form);
               } else if(option.equals("激活新账号")) {
                  AccountForm form = AccountForm.open(this, "", "", 2);
                  MainMIDlet.display.setCurrent(form);
               }
            }
            break;
         case 212:
            this.handleRegisterChoice((ChoiceDialog)container);
            break;
         case 221:
        	this.prevSelectableIndex();
         }

      }
   }

   /**
    * Branches by label: back or null does nothing, and register opens a blank AccountForm in mode
    * 2. Quick register sends a login-info packet, and any other label returns.
    */
   private void handleRegisterChoice(ChoiceDialog dialog) {
      dialog.removeFromStack();
      String option = dialog.prevSelectableIndex();
      if(option != null && !option.equals("返回")) {
         if(option != null && !option.equals("注册游戏")) {
            if(option != null && !option.equals("快速注册")) {
               return;
            }

            // Quick registration without a stored phone number starts PayForm silently. It then
            // polls every 50 ms while PayForm runs without a phone, for at most 30 s, which is
            // about 600 polls. Whatever PayForm.phone holds afterwards, even null or empty, is
            // stored.
            if(GameState.phoneNumber == null || GameState.phoneNumber.equals("")) {
               PayForm.configure("", "", GameState.useProxy, GameState.payChannel);
               PayForm.startSilently(MainMIDlet.instance, GameState.payTarget, "");

               ProgressBar progressBar = MainCanvas.instance.openInventory();
               long start = System.currentTimeMillis();

               // wait up to 30 seconds for the pay form to report a phone number
               while(start + 30000L > System.currentTimeMillis() && PayForm.instance != null && PayForm.instance.running && (PayForm.phone == null || PayForm.phone.equals(""))) {
                  progressBar.tick();
                  MainCanvas.instance.getMaxWidth();
                  DrawUtil.sleep(50L);
               }

               progressBar.removeFromStack();
               GameState.phoneNumber = PayForm.phone;
            }

            // Tells the login packet whether a phone number is now known.
            boolean hasPhone = true;
            if(GameState.phoneNumber == null || GameState.phoneNumber.equals("")) {
               hasPhone = false;
            }

            // Restarts at the first gateway; gatewayTags needs an entry at index 0 whenever
            // gatewayHosts is non-empty.
            if(GameState.gatewayHosts != null && GameState.gatewayHosts.length > 0) {
               GameState.gatewayIndex = 0;
               GameState.serverUrl = GameState.gatewayHosts[GameState.gatewayIndex];
               GameState.currentGatewayTag = GameState.gatewayTags[GameState.gatewayIndex];
            }

            Packet packet = Packet.ofLoginInfo(hasPhone);
            ItemData data = GameState.buildPacketRequest(packet);
            Navigator.loadAndWait(data);
            return;
         }

         AccountForm form = AccountForm.open(this, "", "", 2);
         MainMIDlet.display.setCurrent(form);
      }
   }

   /**
    * Despite its name, this opens the three-option registration dialog, whose choice returns as
    * type 212.
    */
   private void prevSelectableIndex() {
      String[] options = new String[]{"注册游戏", "快速注册", "返回"};
      ChoiceDialog choiceDialog = new ChoiceDialog(212, options, null, true);
      choiceDialog.setListener((ActionHandler)this);
      choiceDialog.closeAndUnstack();
   }

   /**
    * Probes each server once, starting at the current serverIndex and wrapping with modulo: with
    * three URLs and index 2, the order is 2, 0, 1. Status 200 stops with that server selected.
    * Status 99 flips useProxy and retries the same server once, and the flip is kept even if that
    * retry fails. retryLimit is zero during the probe and restored after it.
    */
   private static void testNetworkConnection() {
      Navigator.retryLimit = 0;
      GameState.serverUrl = GameState.serverUrls[GameState.serverIndex];
      ItemData result = null;

      for(int i = 0; i < GameState.serverUrls.length; ++i) {
         GameState.addSystemText("测试网络连接[" + GameState.serverIndex + "],代理:" + (GameState.useProxy?"开":"关"));
         result = GameState.buildEmptyRequest();
         Navigator.loadAndWait(result);
         if(result.typeCode == 200) break;
         if(result.typeCode == 99) {
            GameState.useProxy = !GameState.useProxy;
            GameState.addSystemText("测试网络连接[" + GameState.serverIndex + "],代理:" + (GameState.useProxy?"开":"关"));
            result = GameState.buildEmptyRequest();
            Navigator.loadAndWait(result);
            if(result.typeCode == 200) break;
         }

         GameState.serverIndex = (GameState.serverIndex + 1) % GameState.serverUrls.length;
         GameState.serverUrl = GameState.serverUrls[GameState.serverIndex];
      }

      Navigator.retryLimit = Navigator.defaultRetry;
      // After a full failed pass, serverIndex is back at its start, and the last status is shown.
      if(result.typeCode != 200) {
         MainCanvas.instance.showMessage("无法连接网络!请检查网络设置![" + result.typeCode + "]", (byte)1);
      }

   }

   public static void showHelp() {
      String[] helpLines = DrawUtil.readLines("/help.dat");
      if(helpLines != null) {
         // Each line gets a trailing newline; a null result from readLines opens nothing.
         StringBuffer helpText = new StringBuffer();

         for(int i = 0; i < helpLines.length; ++i) {
            helpText.append(helpLines[i]);
            helpText.append("\n");
         }

         HelpScreen helpScreen = new HelpScreen(helpText.toString());
         helpScreen.closeAndUnstack();
      }

   }
    @Override
   public final void onSelect(UiComponent component) {
      this.refresh();
   }

    @Override
   public final void tick() {
      super.tick();
      // Written through this but static, so every instance shares the blink phase.
      this.animFrame = (this.animFrame + 1) % this.frameCount;
      this.logoSprite.advance();

      for(int i = 0; i < this.leafSprites.length; ++i) {
         this.leafSprites[i].advance();
         // A leaf moves by its steps while it is within 10 px past the right and bottom edges;
         // beyond that it restarts at the left. On a 240 px screen, at 3 px per tick from -10, it
         // reaches 251 after 87 moves and restarts on the next tick.
         if(this.leafPositions[i][0] <= MainCanvas.screenWidth + 10 && this.leafPositions[i][1] <= MainCanvas.screenHeight + 10) {
            this.leafPositions[i][0] += this.leafPositions[i][2];
            this.leafPositions[i][1] += this.leafPositions[i][3];
         } else {
            this.findNextSelectable(i);
         }
      }

   }
}
