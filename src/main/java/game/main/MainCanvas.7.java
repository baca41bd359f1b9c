package game.main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import unnamed.GameState;
import unnamed.FriendListScreen;
import unnamed.ChoiceDialog;
import unnamed.TitleScreen;
import unnamed.QuestInfo;
import unnamed.Navigator;
import unnamed.Container;
import unnamed.RichText;
import unnamed.EquipScreen;
import unnamed.Menu;
import unnamed.UiComponent;
import unnamed.Player;
import unnamed.ItemData;
import unnamed.ActionHandler;
import unnamed.BitmapText;
import unnamed.HorizontalMenu;
import unnamed.TileMap;
import unnamed.GridPanel;
import unnamed.SkillScreen;
import unnamed.ItemSlot;
import unnamed.InputForm;
import unnamed.PlayerUnit;
import unnamed.ConfirmDialog;
import unnamed.ProgressBar;
import unnamed.GameData;

public final class MainCanvas extends Canvas implements ActionHandler, Runnable, ActionListener {

  public static MainCanvas instance = null;
  private Vector pendingList = new Vector();
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  public static int centerX = 0;
  public static int centerY = 0;
  private static int areaX = 0;
  private static int areaY = 0;
  private static int areaWidth = 0;
  private static int areaHeight = 0;
  private static int[] sharedCounter = new int[1];
  private RichText[] infoRows = null;
  private int rowCount = 0;
  private int topRow = 0;
  private int selectedRow = 0;
  public static GameData gameData;
  public TitleScreen activeView = null;
  public static int frameCount;
  public static int actionCount;
  private static int tickCounter;
  private static byte animFlag;
  public static SceneInfo currentScene;
  private ProgressBar activeRoot = null;
  public InputForm inputPanel = null;
  private boolean chatVisible = false;

  private void createGuild(ChoiceDialog dialog) {
    String message;
    // The checks run in order: level, then gold (only compared against the cost, never deducted),
    // then copper (deducted). The first one that fails shows its message and stops.
    if (GameState.session.player.level < GameState.guildLevelReq) {
      message = "等级不够！达到" + GameState.guildLevelReq + "级才可以建立帮派。";
      showMessage2(message, (byte)0);
      return;
    }
    if (GameState.session.player.getCoinGold() < GameState.guildCosts[4][0]) {
      message = "金钱不够！建立帮派需要元宝" + GameState.guildCosts[4][0] + "（不会扣除）。";
      showMessage2(message, (byte)0);
      return;
    }
    if (GameState.session.player.getCoinCopper() < GameState.guildCosts[4][2]) {
      message = "金钱不够！建立帮派需要花费铜板" + GameState.guildCosts[4][2] + "（会扣除）。";
      showMessage2(message, (byte)0);
      return;
    }
    message = "建立帮派需要元宝" + GameState.guildCosts[4][0] + "（不扣除），";
    message = message + "花费铜板" + GameState.guildCosts[4][2] + "（会扣除）。";
    this.inputPanel = InputForm.showWithText(dialog, "建立帮派", "请输入帮派名",
        null, "建立帮派需要花费" + GameState.guildCosts[4][2] + "铜板。", 10, 0);
    MainMIDlet.display.setCurrent(instance.inputPanel);
  }

  private static void onGuildNameConfirm(ChoiceDialog dialog) {
    dialog.removeFromStack();
    String text;
    // The guild request is sent only when the chosen label is "确定". Any other choice just closes
    // the dialog.
    if ((text = dialog.prevSelectableIndex()) != null && text.equals("确定")) {
      Packet buildintbytePacket = Packet.buildIntBytePacket(GameState.session.player.charId, (byte)-1);
      instance.pushScreen(false, buildintbytePacket);
    }
  }

  public final void showCharacterInfo(int initPacket) {
    // For the player's own id, the menu is built from local data with no request sent. Any other
    // id sends a request and waits on the world.
    if (initPacket == GameState.session.player.charId) {
      GameState.session.player.targetSlot = GameState.gameWorld.mapId;
      showCharacterMenu(GameState.session.player);
    } else {
      Packet encodeintvaluePacket;
      GameState.sendPacket(encodeintvaluePacket = Packet.encodeIntValue(initPacket), this);
      instance.pushScreen(true, encodeintvaluePacket);
    }
  }

  private void showCharacterMenu(Player player)
  {
    ChoiceDialog ak;
    String[] choices = new String[] { "查看详细", "查看装备", "查看技能", "查看宠物", "返回" };
    // Every choice except "返回" maps to the player. The back entry maps to null.
    Object[] map = new Object[] { player, player, player, player, null };
    (ak = new ChoiceDialog(74, choices, map, true)).setListener(this);
    ak.closeAndUnstack();
  }

  private void showRepairMenu() {
    ChoiceDialog ak;
    String[] choices = new String[] { "修理一个装备", "修理所有装备", "修理宠物装备", "返回" };
    (ak = new ChoiceDialog(188, choices, null, true)).setListener(this);
    ak.closeAndUnstack();
  }

  public final void identifyItemMenu(short itemId, ActionListener handler) {
    Packet packet;
    // A bag slot sends kind 1 and a storage slot sends kind 2. Any other id sends nothing.
    if (Player.isBagSlot(itemId)) {
      GameState.sendPacket(packet = Packet.encodeShortByte((byte)1), handler);
      pushScreen(true, packet);
    }
    else if (Player.isStorageSlot(itemId)) {
      GameState.sendPacket(packet = Packet.encodeShortByte((byte)2), handler);
      pushScreen(true, packet);
    }
  }

  public static void identifyItem(short itemId, ActionListener handler) {
    ItemSlot slot;
    // A missing slot or an empty slot is ignored silently with no message.
    if ((slot = GameState.session.player.getItem(itemId)) != null && slot.item != null) {
      byte kind = slot.item.colorIndex;
      short keyItemId;
      // -1 means no identify item matches the item's colorIndex, so the request is never sent.
      if ((keyItemId = GameState.session.player.findItemByType(kind)) == -1) {
        instance.showMessage2("没有相应的鉴定符，不能执行鉴定！", (byte)0);
        return;
      }

      Packet packet;
      GameState.sendPacket(packet = Packet.encodeShortPairB(itemId, keyItemId), handler);
      instance.pushScreen(false, packet);
    }
  }

  public final void showPlayerMenu(ChoiceDialog dialog) {
    dialog.removeFromStack();
    Object selected;
    // A null selection closes the dialog and does nothing else.
    if ((selected = dialog.refresh()) == null) {
      return;
    }

    // Actions are chosen by comparing the selected label text. The strings here must match the
    // labels offered in the menu exactly.
    String sel = dialog.prevSelectableIndex();
    Vector opts = new Vector();
    Vector targets = new Vector();
    PlayerUnit unit2 = (PlayerUnit)selected;
    Player player2 = GameState.session.player;

    Packet encode;
    // Leaving the team waits on the world only while a fight is in progress.
    if (sel.equals("离开队伍")) {
      encode = Packet.encodeIntPair(player2.teamId, player2.charId);
      if (player2.isInFight()) {
        pushScreen(true, encode);
      }
      else {
        pushScreen(false, encode);
      }

      return;
    }

    if (sel.equals("停止跟随")) {
      encode = Packet.encodeIntAndKind(unit2.zone, (byte)0);
      pushScreen(true, encode);
      return;
    }

    if (sel.equals("开始跟随")) {
      if (GameState.session.player.isStalling()) {
        instance.showMessage2("摆摊状态下，不能开始跟随！", (byte)0);
        return;
      }

      encode = Packet.encodeIntAndKind(unit2.zone, (byte)1);
      pushScreen(true, encode);
      return;
    }

    if (sel.equals("取消切磋")) {
      encode = Packet.encodeInt(GameState.session.player.lastTargetId);
      pushScreen(true, encode);
      return;
    }

    if (unit2.isShopSlot()) {
      opts.addElement("查看摊位");
      targets.addElement(unit2);
    }

    opts.addElement("加为好友");
    targets.addElement(unit2);
    opts.addElement("拖黑名单");
    targets.addElement(unit2);
    // A guild invite is offered only when the player has a guild, teamSize is at least 2, the
    // target's groupId is 0 or less, and the world is not busy.
    if (player2.hasGuild() && player2.teamSize >= 2 && unit2.groupId <= 0 && !GameState.gameWorld.isBusy()) {
      opts.addElement("邀请入帮");
      targets.addElement(unit2);
    }

    if (!GameState.gameWorld.isBusy()) {
      if (!unit2.isExtended()) {
        if (player2.hasTeam()) {
          if (player2.isTeamLeader()) {
            opts.addElement("邀请入队");
            targets.addElement(unit2);
            opts.addElement("决斗");
            targets.addElement(unit2);
            opts.addElement("切磋");
            targets.addElement(unit2);
          } else if (!player2.isInFight()) {
            opts.addElement("决斗");
            targets.addElement(unit2);
            opts.addElement("切磋");
            targets.addElement(unit2);
          }
        } else {
          opts.addElement("邀请入队");
          targets.addElement(unit2);
          opts.addElement("申请入队");
          targets.addElement(unit2);
          opts.addElement("决斗");
          targets.addElement(unit2);
          opts.addElement("切磋");
          targets.addElement(unit2);
        }
      } else if (player2.hasTeam()) {
        if (player2.isTeamMember(unit2)) {
          if (player2.isTeamLeader()) {
            opts.addElement("踢出队伍");
            targets.addElement(unit2);
          }
        } else if ((player2.isTeamLeader() && unit2.isCurrent()) || (player2.isTeamLeader() && !unit2.isCurrent() && !unit2.hasQueuedChildren()) || (unit2.isCurrent() && !player2.isTeamLeader() && !player2.isInFight()) || (!player2.isTeamLeader() && !player2.isInFight() && !unit2.isCurrent() && !unit2.hasQueuedChildren())) {
          opts.addElement("决斗");
          targets.addElement(unit2);
          opts.addElement("切磋");
          targets.addElement(unit2);
        }
      } else {
        // This simplifies to: current, or not current with no queued children.
        if (unit2.isCurrent() || (!unit2.isCurrent() && !unit2.hasQueuedChildren())) {
          opts.addElement("决斗");
          targets.addElement(unit2);
          opts.addElement("切磋");
          targets.addElement(unit2);
        }

        if (unit2.isCurrent()) {
          opts.addElement("申请入队");
          targets.addElement(unit2);
        }
      }
    }

    opts.addElement("查看详细");
    targets.addElement(unit2);
    opts.addElement("私聊");
    targets.addElement(unit2);
    // In this menu "返回" carries the unit as its target. In showCharacterMenu the back entry
    // carries null.
    opts.addElement("返回");
    targets.addElement(unit2);
    String[] array = new String[opts.size()];
    Object[] targetArray = new Object[targets.size()];

    // opts and targets are always appended in pairs, so index j links a label to its target.
    // Adding to one vector without the other shifts every later option onto the wrong target.
    for (int j = 0; j < array.length; ++j) {
      array[j] = (String)opts.elementAt(j);
      targetArray[j] = targets.elementAt(j);
    }

    (dialog = new ChoiceDialog(54, array, targetArray, true)).setListener(this);
    dialog.closeAndUnstack();
  }

  private void showSkillMenu(ChoiceDialog dialog) {
    dialog.removeFromStack();
    Object refObj;
    QuestInfo dataObj;

    if ((refObj = dialog.refresh()) == null) {
      return;
    }

    if ((dataObj = (QuestInfo)refObj).itemIds != null) {
      // One extra entry is reserved at the end for "返回", and its target is null.
      RichText[] displayData = new RichText[dataObj.itemIds.length + 1];
      Object[] ref2 = new Object[dataObj.itemIds.length + 1];
      int j = 0;
      for (int k = dataObj.itemIds.length; j < k; ++j) {
        displayData[j] = new RichText();
        displayData[j].appendMarkup(dataObj.itemIds[j].item.buildInfoBox());
        displayData[j].appendMarkup(dataObj.itemIds[j].count + "个");
        // Each entry's target is a pair: the quest id as an Integer, then the item.
        ref2[j] = new Object[] { new Integer(dataObj.id), dataObj.itemIds[j].item };
      }

      displayData[displayData.length - 1] = new RichText("返回");
      ref2[ref2.length - 1] = null;
      openWindow((Container)new ChoiceDialog(75, displayData, ref2, true));
    } else {
      // With no item list, the quest is requested directly with -1 as the second value.
      Packet request = Packet.encodeIntPair(dataObj.id, -1);
      pushScreen(true, request);
    }
  }

  public final void pushScreen(boolean isWorld, Packet request) {
    Packet[] arrayRequest;
    (arrayRequest = new Packet[1])[0] = request;
    pushScreens(isWorld, arrayRequest);
  }

  public final void pushScreens(boolean isWorld, Packet[] requests) {
    // The canvas is paused before any request is processed and is not resumed here.
    setPaused(true);

    if (requests != null) {
      for (int j = 0; j < requests.length; ++j) {
        GameState.processPacket(requests[j]);
      }
    }

    updateTimeout();

    if (isWorld) {
      // This loops until the game state reports pending packets. Each pass enqueues one more
      // request from nextRequest(true). If nothing ever becomes pending, the loop does not end.
      while (!GameState.hasPendingPackets()) {
        ItemData initData;
        Navigator.enqueue(initData = GameState.nextRequest(true));
      }
    } else {
      // With isWorld false, queued requests are dropped instead of being waited on.
      GameState.clearRequests();
    }
  }

  public final void showPetMenu() {
    Player player = GameState.session.player;
    HorizontalMenu m;
    (m = new HorizontalMenu()).locked = true;
    m.hoverText = new BitmapText("联系人", GameState.defaultFont);
    m.itemWidth = 59;
    m.defaultType = 67;

    // The three contact lists are created lazily. They are then added in a fixed tab order: pets,
    // friends, enemies.
    if (player.petList == null) {
      player.petList = new FriendListScreen((byte)0);
    }

    m.addItem((UiComponent)GameState.session.player.petList);
    if (player.friendList == null) {
      player.friendList = new FriendListScreen((byte)1);
    } else if (player.friendList.defaultType != 1) {
      player.friendList.defaultType = 1;
    }

    m.addItem((UiComponent)player.friendList);
    if (player.enemyList == null) {
      player.enemyList = new FriendListScreen((byte)2);
    }

    m.addItem((UiComponent)player.enemyList);
    m.setListener(this);
    m.setSelectedIndex(0);
    m.setActive(true);
    m.closeAndUnstack();
  }

  public final void showSkills(byte skillType, Vector skills) {
    buildSkillMenu(skillType, skills, null);
  }

  private void buildSkillMenu(byte skillType, Vector skills, String hoverLabel)
  {
    HorizontalMenu m;
    (m = new HorizontalMenu()).locked = true;
    m.hoverText = new BitmapText("技能", GameState.defaultFont);
    m.defaultType = 49;

    // Three tabs of types 3, 2 and 1 each load the same skills vector. A non-null hoverLabel is
    // applied to every tab.
    SkillScreen sessionView = new SkillScreen((byte)3, skillType);
    sessionView.loadSkills(skills);
    if (hoverLabel != null) {
      sessionView.label = hoverLabel;
    }

    m.addItem((UiComponent)sessionView);
    sessionView = new SkillScreen((byte)2, skillType);
    sessionView.loadSkills(skills);
    if (hoverLabel != null) {
      sessionView.label = hoverLabel;
    }

    m.addItem((UiComponent)sessionView);
    sessionView = new SkillScreen((byte)1, skillType);
    sessionView.loadSkills(skills);
    if (hoverLabel != null) {
      sessionView.label = hoverLabel;
    }

    m.addItem((UiComponent)sessionView);
    m.setSelectedIndex(0);
    m.setActive(true);
    openWindow(m);
  }

  public final void openHome() {
    // The last-button state is cleared before the home screen is opened.
    TileMap.setLastButton(false);
    openWindow(GameState.homeScreen);
  }

  /**
   * True only while no connection exists.
   */
  public static boolean isNotLoaded() {
    if (GameState.connection == null) {
      return true;
    }

    return false;
  }

  public final void handle(Container screen)
  {
    if (screen == null) {
      return;
    }

    switch (screen.defaultType) {
    // Type 67 is the contact menu built in showPetMenu. Closing it resets and discards the friend
    // and enemy lists so they are rebuilt on next open. The pet list is kept.
    case 67:
      if (GameState.session.player.friendList != null) {
        GameState.session.player.friendList.reset();
        GameState.session.player.friendList = null;
      }

      if (GameState.session.player.enemyList != null) {
        GameState.session.player.enemyList.reset();
        GameState.session.player.enemyList = null;
      }
      break;
    }

    screen.removeFromStack();
    // The frame is set from the closed screen's alignment only after it has been removed from the
    // stack.
    setFrame(screen.alignment);
  }

  public final ProgressBar openInventory() {
    ProgressBar p;
    (p = new ProgressBar()).setListener(this);
    p.closeAndUnstack();
    return p;
  }

  private ProgressBar openPanel(int x, int y, int w, int h) {
    ProgressBar p;
    (p = new ProgressBar(x, y, w, 8)).setListener(this);
    p.closeAndUnstack();
    return p;
  }

  private static void showCategoryMenu()
  {
    Vector opts;
    Vector targets;

    // The hint flags are checked in priority order, and only the first one that is set limits the
    // menu. With none set, the full menu opens.
    if (GameState.session.player.equipHintShown) {
      (opts = new Vector()).addElement("装备");
      (targets = new Vector()).addElement("装备");
      Menu figure;
      (figure = new Menu(opts, targets)).disableInput(false);
      figure.closeAndUnstack();
    } else if (GameState.session.player.attributeHintShown || GameState.session.player.talentHintShown) {
      (opts = new Vector()).addElement("人物");
      opts.addElement("属性");
      (targets = new Vector()).addElement("人物");
      targets.addElement("属性");
      Menu figure;
      (figure = new Menu(opts, targets)).disableInput(false);
      figure.closeAndUnstack();
    } else if (GameState.session.player.newbieBagHintShown) {
      (opts = new Vector()).addElement("背包");
      (targets = new Vector()).addElement("背包");
      Menu figure;
      (figure = new Menu(opts, targets)).disableInput(false);
      figure.closeAndUnstack();
    } else if (GameState.session.player.mailHintShown) {
      (opts = new Vector()).addElement("社交");
      opts.addElement("邮箱");
      (targets = new Vector()).addElement("社交");
      targets.addElement("邮箱");
      Menu figure;
      (figure = new Menu(opts, targets)).disableInput(false);
      figure.closeAndUnstack();
    } else {
      (new Menu()).closeAndUnstack();
    }
  }

  public final void showEquipStudy() {
    EquipScreen page;
    (page = new EquipScreen()).closeAndUnstack();

    if (GameState.session.player.equipHintShown) {
      // chatVisible is cleared before showChatText is called for the weapon hint.
      instance.chatVisible = false;
      HorizontalMenu track = page.getTabMenu();
      if (!GameState.session.player.hasActiveEquipment()) {
        String text = GameState.session.player.getWeaponHint();
        instance.showChatText(text);
        // The dialog box sits right of the selected tab and ConfirmDialog.boxHeight + 10 pixels
        // above the tab menu.
        int locX = track.posX + track.itemWidth;
        int panelX = track.posY - ConfirmDialog.boxHeight - 10;
        GridPanel grid = (GridPanel)track.getSelectedTab();

        int gridX = track.posX + grid.grid.posX + grid.posX;
        int gridY = track.posY + grid.grid.posY + grid.posY;

        int slotIndex;
        // -1 means there is no slot to point at. By this point the hint text is already shown and
        // chatVisible is already false, so returning here leaves the text showing without the
        // pointing dialog.
        if ((slotIndex = GameState.session.player.getGuideSlot()) == -1) {
          return;
        }

        // Slots are counted from index 20, eight to a row, 21 pixels apart.
        int offset = slotIndex - 20;
        // With slotIndex 29, offset is 9, so column 9 % 8 = 1 and row 9 / 8 = 1. The target is
        // then gridX + 21 + 10 and gridY + 21. The extra 10 is applied to x only.
        int targetX = gridX + offset % 8 * 21 + 10;
        int targetY = gridY + offset / 8 * 21;

        Container selected;
        (selected = new ConfirmDialog(193, text, locX, panelX, targetX, targetY)).setListener((ActionHandler)page);
        selected.closeAndUnstack();
      } else {
        // Once equipment is active, the hint flag is cleared and marked seen, so this branch runs
        // at most once per flag set.
        showMessage2("装备学习任务已完成！", (byte)0);
        GameState.session.player.equipHintShown = false;
        Player.markCgSeen();
      }
    }
  }
}
