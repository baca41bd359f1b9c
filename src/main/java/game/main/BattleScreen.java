/*
 * Runs a timed battle over twenty slots, with slots 0–9 on the left and 10–19 on the right;
 * whichever half holds the player is the player's side. startBattle loads the art, places the
 * units on a fixed grid, copies each unit and, offline, queues opening skills. Each onKeyEvent
 * call handles the key and advances the Packet event queue. Offline, it also picks the soonest due
 * action or status tick on unitCopies and turns it into events, while paint and the frame updates
 * work on units. Menus and the target cursor report through handle(Container, UiComponent, int),
 * which stores a pending action offline or queues a packet when networked.
 */
package game.main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ActionHandler;
import unnamed.ItemRule;
import unnamed.Animation;
import unnamed.Button;
import unnamed.ChoiceDialog;
import unnamed.Container;
import unnamed.DrawUtil;
import unnamed.EffectSprite;
import unnamed.GameState;
import unnamed.Item2;
import unnamed.ItemSlot;
import unnamed.MovableActor;
import unnamed.Npc;
import unnamed.Pet;
import unnamed.Pet2;
import unnamed.Player;
import unnamed.ResourcePack;
import unnamed.RichText;
import unnamed.SelectionListener;
import unnamed.Skill;
import unnamed.SkillEffect;
import unnamed.Selector;
import unnamed.SpriteSet;
import unnamed.TileMap;
import unnamed.UiComponent;
import unnamed.Consumable;

/**
 * 战斗界面：管理双方战斗单位、行动调度、事件队列以及界面绘制与输入。
 */
public final class BattleScreen extends Container implements SelectionListener, ActionHandler {

    /**
     * paint shows hintTexts[tutorialStep] while tutorialMode is on. A step of -1 hides the strip,
     * and startBattle, refreshMenu and the target handler set it only to 0, 2 or 3.
     */
    private static String[] hintTexts = {"按下方的快捷键发动攻击。", "选择攻击目标后按确定。",
                                  "等待蓄气条满执行行动。", "按左软键取消自动攻击。"};
    /**
     * Battle mode code. paint shows the start countdown only for 2 and 3, and startBattle saves
     * each carried pet's health and energy only for 3.
     */
    public byte mode = 0;
    public Packet pendingAction = null;
    /** 每一位表示对应槽位的单位置于最上层绘制。 */
    private int flagBits = 0;
    private Image powIcon = null;
    private Image okIcon = null;
    private Image backIcon = null;
    private Image manualIcon = null;
    private Image leftBanner = null;
    private Image rightBanner = null;
    /** 动作计数器 */
    private int actionCount = 0;
    /**
     * Offline only, paint draws this value at the top right with a fixed 35 beside it, joined by a
     * separator glyph.
     */
    public int sliderValue = 0;
    /**
     * Stays -1 while the fight runs. The offline result check sets 0 (lost), 1 (won) or 2 (draw),
     * and onKeyEvent sets 4 when GameState.pollResult gives a valid index. Once it leaves -1,
     * handleSoftKey stops opening menus and the result check stops running.
     */
    public byte battleResult = -1;
    /**
     * When set, every onKeyEvent call sends command 11 or 12, chosen by Player.isSceneReady, and
     * returns before the scheduler, unit updates and effect updates.
     */
    public boolean exitRequested = false;
    private Random random = null;
    /**
     * Defaults to seconds since the epoch. startBattle seeds random from it, so assigning the same
     * seed before startBattle repeats every roll taken from random. Rolls from
     * DrawUtil.sharedRandom, used for forced targets, are not covered.
     */
    public int seed = (int) (System.currentTimeMillis() / 1000L);
    /**
     * startBattle copies the session player's health here and its energy into startY.
     */
    public int startX = 0;
    public int startY = 0;
    /**
     * When true, startBattle skips local scheduling and leaves battleStartTime and the map
     * position unchanged. Choices go out through GameState.queuePacket instead of the pending
     * fields, and onKeyEvent neither runs the scheduler nor decides the result.
     */
    public boolean networked = false;
    public Player playerUnit = null;
    public Pet2 companionUnit = null;
    /**
     * Index of the player in units, taken from indexOfPlayer. A value below 10 makes the left half
     * the player's side. startBattle casts units[playerSlot], so the player must be in units
     * before it runs.
     */
    private byte playerSlot = -1;
    public int playerId = -1;
    /**
     * 当前操作的一方：1=玩家，2=伙伴
     */
    public int activeSide = 1;
    /**
     * 战斗单位数组。
     */
    public Pet[] units = null;
    /**
     * 战斗单位数组的副本，与 units 对应。
     */
    public Pet[] unitCopies = null;
    /**
     * Pixel coordinates of the twenty slots, with x at 2*i and y at 2*i+1. initGrid fills them and
     * slotPosition reads them.
     */
    private short[] gridPositions = new short[40];
    /**
     * Bit i set means hitEffect is drawn at slot i. markSlot sets bits; the target handler, the
     * player's forced turn and resetDeadUnit clear all of them at once.
     */
    private int markedSlots = 0;
    public int screenX = 0;
    public int screenY = 0;
    /**
     * The player's map facing, taken at start or by setPosition, and restored in prepare.
     */
    private int baseStat = 0;
    /**
     * Overlay sprites drawn above the units. onKeyEvent updates the unfinished ones and gathers
     * finished ones in finishedEffects, removing them only after the scan.
     */
    private Vector effects = new Vector();
    private Vector finishedEffects = new Vector();
    /**
     * Ten columns across the screen; a 240-wide screen gives 24 pixels.
     */
    public int cellWidth = MainCanvas.screenWidth / 10;
    /**
     * The height left after 32 pixels at the top and 48 at the bottom, split into five rows: a
     * 320-high screen gives (320 - 80) / 5 = 48.
     */
    private int cellHeight = (MainCanvas.screenHeight - 32 - 48) / 5;
    private Image[][] slotIcons = null;
    /**
     * Seven bottom buttons: 0–4 mirror the unit's five shortcut slots and 5–6 carry fixed icons.
     */
    private Button[] skillButtons = new Button[7];
    /**
     * Per side (row 0 player, row 1 companion) and per button, whether the shortcut may be used.
     * paint crosses out false entries.
     */
    private boolean[][] skillEnabled = new boolean[2][7];
    private Image bloodDrop = null;
    private Image bloodDropSmall = null;
    private Image criDrop = null;
    private Image blueDrop = null;
    private Image bleedNumber = null;
    private Image bleedNumberSmall = null;
    private Image criNumber = null;
    public Image missImage = null;
    public Image immuneImage = null;
    public Image resistImage = null;
    private SpriteSet effectSheet = null;
    private SpriteSet markerSheet = null;
    private Animation hitEffect = null;
    private Image winImage = null;
    private Image loseImage = null;
    private Image drawImage = null;
    private Image[] skillIcons = null;
    /**
     * Corner badges that paintStatusIcon adds to some effect icons, index 0 or 1.
     */
    private Image[] statusIcons = null;
    public SpriteSet[] sprites = null;
    /**
     * Origin of the battle clock in milliseconds. Event offsets, log timestamps and the starting
     * lastTick of each unit are measured from it.
     */
    public long battleStartTime = 0L;
    /**
     * Time of the last status-icon rotation, reset in onKeyEvent.
     */
    public long lastTurnTime = 0L;
    /**
     * Offline action log. Each entry is Object[]{Short time in 10 ms units from battleStartTime,
     * byte[] record}; queueRawPacket appends entries and getPendingPackets hands out the vector
     * itself.
     */
    private Vector pendingPackets = new Vector();
    public int battleId = 0;
    private int mapId = 0;
    /**
     * The player's next command, filled by menus and the target cursor and read by performUnitTurn
     * when the player's turn comes due. Types are 1 skill, 2 item, 3 swap, 4 capture and 5 flee.
     */
    public byte pendingActionType = 0;
    public byte pendingTarget = 0;
    public Skill pendingSkill = null;
    public short pendingItemId = -1;
    /**
     * Inventory id of the pet chosen in the swap menu, read by buildAndQueue case 3.
     */
    private short pendingSwapId = -1;
    /**
     * Same roles as the pending fields above, for the companion.
     */
    public byte companionActionType = 0;
    public byte companionTarget = 0;
    public Skill companionSkill = null;
    public short companionItemId = -1;
    private Image hpBar = null;
    private Image[] menuIcons = new Image[3];
    /**
     * The guide's current text box. Each new hint ends the previous one by setting its duration to
     * 0.
     */
    private EffectSprite messageBox = null;
    /**
     * Text boxes are four fifths of the screen wide; a 240-wide screen gives 192.
     */
    private static int textWidth = (MainCanvas.screenWidth << 2) / 5;
    /**
     * Frame counters. powBlink and slotBlink run 0–19 and show their highlight for the first 10
     * values; bounceOffset runs 0–2.
     */
    private int powBlink = 0;
    private int slotBlink = 0;
    private int bounceOffset = 0;
    /**
     * Stays 0 until the first confirm during the guide. After that the Pow frame stops blinking
     * and confirm no longer shows the shortcut hint.
     */
    private int tutorialShown = 0;
    public boolean tutorialMode = false;
    public int tutorialStep = -1;
    /**
     * Event packets waiting to play. onKeyEvent runs them in order, and doneEvents gathers the
     * ones finished this call so they are removed after the scan.
     */
    private Vector pendingEvents = new Vector();
    private Vector doneEvents = new Vector();
    /**
     * Time of the current onKeyEvent call. The scheduler and the gauges use it as the battle
     * clock's "now".
     */
    public long lastInputTime = 0L;
    /**
     * Static, so every battle screen shares the next status send time.
     */
    private static long nextSyncTime = 0L;
    /**
     * Networked status sends are spaced 4000 ms apart.
     */
    private static int networkSyncInterval = 4000;
    /**
     * Static scratch value reset by buildSkillEvents for each cast. buildAttackEvents lowers it to
     * the smallest reflected damage among the struck targets, and the caster then takes that
     * amount.
     */
    private static int minDamage = Integer.MAX_VALUE;

    /**
     * 战斗结果文本描述。
     * @param code 结果码：0=失败，1=胜利，2=平手，3=出错。
     * @return 结果文本描述
     */
    public static String resultText(byte code) {
        // Any other code, such as the 4 set when a poll result arrives, falls through to the
        // default text.
        switch (code) {
        case 0:
            return "失败";
        case 1:
            return "胜利";
        case 2:
            return "平手";
        case 3:
            return "出错!";
        default:
            return "未知结果:" + code;
        }
    }

    /**
     * 创建战斗界面。
     * @param battleId 战斗引用ID
     * @param units 参与战斗的战斗单位数组
     */
    public BattleScreen(int battleId, Pet[] units) {
        // 52 is the type code that handle matches for commands from this screen, and the one
        // clearBattleMenus looks up.
        super(52);
        this.battleId = battleId;
        this.units = units;
        // initUnits fills this array. It only needs the same length as units so that slot indexes
        // agree between the two arrays.
        unitCopies = new Pet[this.units.length];
        // Commands from this container reach handle(Container, UiComponent, int) with
        // source.defaultType 52.
        setListener((ActionHandler) this);
    }

    /**
     * 创建战斗界面并记录战斗结束时要重置的 NPC。
     * @param battleId 战斗引用 ID
     * @param units 参与战斗的战斗单位数组
     * @param mapId 战斗结束时要重置的 NPC 编号
     */
    public BattleScreen(int battleId, Pet[] units, int mapId) {
        this(battleId, units);
        // Kept for prepare, which passes it to resetBattleNpc after an offline battle.
        this.mapId = mapId;
    }

    /**
     * 返回当前主角在 units 数组中的索引。
     * @return 索引；不存在则返回 -1
     */
    private int indexOfPlayer() {
        if (units == null) {
            return -1;
        }
        // Matches on code against the session player, so the first unit with that code wins.
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].code == GameState.session.player.code) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 加载战斗界面所需资源包及素材图片。
     */
    private void loadAssets() {
        ResourcePack magicPack;
        // The two shared packs are registered under their paths so that prepare can unregister
        // them by the same names. battle.pak and images.pak are only read here.
        ResourcePack.register(magicPack = ResourcePack.openPack("/s_mag.pak"), "/s_mag.pak");
        ResourcePack effectPack;
        ResourcePack.register(effectPack = ResourcePack.openPack("/f_eff.pak"), "/f_eff.pak");
        ResourcePack battlePack = ResourcePack.openPack("/battle.pak");
        bloodDrop = battlePack.getImage("/dorp_blood.png");
        bloodDropSmall = battlePack.getImage("/dorp_blood_s.png");
        blueDrop = battlePack.getImage("/dorp_blue.png");
        criDrop = battlePack.getImage("/dorp_cri.png");
        bleedNumber = battlePack.getImage("/num_bleed.png");
        bleedNumberSmall = battlePack.getImage("/num_bleed_s.png");
        criNumber = battlePack.getImage("/num_cri.png");
        missImage = battlePack.getImage("/miss.png");
        immuneImage = battlePack.getImage("/immune.png");
        resistImage = battlePack.getImage("/resistance.png");
        powIcon = battlePack.getImage("/pow.png");
        // handleSoftKey and refreshMenu pass GameState.softKeyOk and softKeyBack to setBanners, so
        // those banners show these two images.
        GameState.softKeyOk = okIcon = battlePack.getImage("/ok.png");
        GameState.softKeyBack = backIcon = battlePack.getImage("/back.png");
        manualIcon = battlePack.getImage("/manual.png");
        menuIcons[0] = battlePack.getImage("/ico_1.png");
        menuIcons[1] = battlePack.getImage("/ico_3.png");
        menuIcons[2] = GameState.defaultMenuIcon;
        winImage = battlePack.getImage("/success.png");
        loseImage = battlePack.getImage("/failed.png");
        drawImage = battlePack.getImage("/draw.png");
        ResourcePack imagePack = ResourcePack.openPack("/images.pak");
        // Nineteen icons, loaded from skill_34.png through skill_52.png. paintStatusIcon indexes
        // them from 0 to 18.
        skillIcons = new Image[19];
        for (int i = 0; i < skillIcons.length; i++) {
            skillIcons[i] = imagePack.getImage("/skill_" + (i + 34) + ".png");
        }
        statusIcons = new Image[2];
        statusIcons[0] = imagePack.getImage("/sta_0.png");
        statusIcons[1] = imagePack.getImage("/sta_1.png");
        GameState.skillIconBase = imagePack.getImage("/ico_deck.png");
        // resetDeadUnit gives dead units effectSheet as their model and compares against it so it
        // runs only once per unit. hitEffect is action 0 of markerSheet and is drawn on marked
        // slots.
        effectSheet = GameState.deadModel;
        markerSheet = GameState.highlightModel;
        hitEffect = markerSheet.getAction(0, false);
    }

    /**
     * 设置战斗结束后主角回到地图的位置，并记录其朝向。
     * @param tileX 瓦片坐标 x
     * @param tileY 瓦片坐标 y
     */
    public final void setPosition(int tileX, int tileY) {
        // Converts tiles to pixels: tile (3, 5) with 16-pixel tiles gives (48, 80).
        screenX = tileX * TileMap.tileW;
        screenY = tileY * TileMap.tileH;
        MovableActor actor;
        // If the player's map actor can't be found, baseStat keeps its earlier value.
        if ((actor = GameState.findUnitById(GameState.session.player.code)) == null) {
            return;
        }
        baseStat = actor.getDirection();
    }

    /**
     * 判断是否处于新手引导的等待状态。
     */
    private boolean isPowFull() {
        // True only offline, during the guide, until the Pow hint has been seen (CursorPanel marks
        // it on the first confirm) and while auto battle is off.
        if (GameState.autoMode && !networked && playerUnit != null && !Player.isHintSeen() && !GameState.isAutoBattle()) {
            return true;
        }
        return false;
    }

    /**
     * 完成整场战斗的初始化工作：加载资源、排列双方单位、安排首轮行动。
     */
    public final void startBattle() {
        // This must come first, because playerUnit, the player's side and the scheduler's
        // companion lookup all derive from this index.
        playerSlot = (byte) indexOfPlayer();
        playerId = GameState.session.player.code;
        playerUnit = (Player) units[playerSlot];
        playerUnit.dirty = false;
        Pet2 companion = null;
        MovableActor companionActor;
        // The companion is the first type 4 unit whose code matches the session player's partner.
        // Without a partner, companionUnit stays null and switchSide never moves to side 2.
        if (units != null && (companionActor = GameState.session.player.partner) != null) {
            for (int i = 0; i < units.length; i++) {
                Pet unit;
                if ((unit = units[i]) != null && unit.type == 4 && unit.code == companionActor.code) {
                    companion = (Pet2) unit;
                    break;
                }
            }
        }
        companionUnit = companion;
        if (companionUnit != null) {
            companionUnit.dirty = false;
        }
        // Players below level 15 get the tutorial hint strip, starting at step 0.
        if (GameState.session.player.level < 15) {
            tutorialMode = true;
            tutorialStep = 0;
        }
        // 设置随机数种子。
        random = new Random(seed);
        startX = GameState.session.player.health;
        startY = GameState.session.player.energy;
        // In mode 3, each pet that getMinion returns for codes 84 to 84 + petSlotCount - 1 keeps
        // its health and energy in savedHealth and savedEnergy.
        if (mode == 3) {
            for (short s = 84; s < 84 + GameState.petSlotCount; s++) {
                Pet2 pet;
                if ((pet = GameState.session.player.getMinion(s)) != null) {
                    pet.savedHealth = pet.health;
                    pet.savedEnergy = pet.energy;
                }
            }
        }
        // Assets must load before initSkillButtons reads skillIconBase and before hpBar is sized
        // from powIcon.
        loadAssets();
        if (!networked) {
            screenX = GameState.session.player.x;
            screenY = GameState.session.player.y;
            baseStat = GameState.session.player.getDirection();
            // Offline, the clock starts 4 seconds in the past, rounded down to 10 ms: at
            // 1000012345 ms it becomes 1000008340. A unit whose tickInterval*10 is at most 4000 is
            // therefore due on the first call.
            battleStartTime = System.currentTimeMillis() / 10L * 10L - 4000L;
            lastTurnTime = battleStartTime;
        }
        // The grid must exist before initUnits, which places units through slotPosition.
        initGrid();
        initUnits();
        // Copies are sorted by ascending tickInterval, so faster units' opening skills enter the
        // event queue first.
        Vector sorted = new Vector();
        for (int i = 0; i < units.length; i++) {
            Pet unit;
            if ((unit = unitCopies[i]) != null) {
                insertSorted(sorted, unit);
            }
        }
        if (!networked) {
            scheduleActions(sorted, battleStartTime);
        }
        initSkillButtons();
        // Side 2 starts only when the player can't be driven by hand (dead, missing or on auto)
        // while the companion exists, lives and is manual. Every other case starts on side 1.
        if (playerUnit != null && !playerUnit.isDead() && !GameState.isAutoBattle()
                || companionUnit == null || companionUnit.isDead() || GameState.isCompanionAuto()) {
            activeSide = 1;
        } else {
            activeSide = 2;
        }
        updateSkillIcons(activeSide);
        refreshMenu();
        // The gradient fills the Pow bar's inner area. With a 240-wide screen and a 20-wide
        // powIcon, barX is 55 and the bar is 181 wide.
        int barX = 32 + powIcon.getWidth() + 3;
        hpBar = DrawUtil.gradientBar(0xFFFF00, 0x00FF00, MainCanvas.screenWidth - barX - 4, powIcon.getHeight() - 4, 5);
        // During the guide, the first box explains the Pow bar. handleSoftKey replaces it on the
        // first confirm.
        if (isPowFull()) {
            String text = "Pow气条满时，便可行动，点击确定键继续。";
            int x = (MainCanvas.screenWidth - textWidth) / 2;
            String[] lines = DrawUtil.wrap(text, DrawUtil.font, textWidth);
            int boxHeight = Math.min(Packet.BUFFER_SIZE2, lines.length * DrawUtil.lineHeight);
            messageBox = EffectSprite.ofLabels(lines, -1, x, 24, textWidth, boxHeight, Packet.BUFFER_SIZE, hpBar.getHeight());
            addOverlay(messageBox);
        }
    }

    /**
     * 初始化底部快捷键按钮的位置和尺寸，以及双方的快捷格图标。
     */
    private void initSkillButtons() {
        int iconHeight = GameState.skillIconBase.getHeight();
        int iconWidth = GameState.skillIconBase.getWidth();
        // Seven icons with 1-pixel gaps are centred. A 240-wide screen with 24-wide icons gives
        // left = (240 - 175) / 2 = 32, and button i at 32 + 25*i.
        int left = (MainCanvas.screenWidth - (iconWidth + 1) * 7) / 2;
        for (int i = 0; i < 7; i++) {
            skillButtons[i] = new Button();
            skillButtons[i].setEnabled(false);
            skillButtons[i].posX = left + i * (iconWidth + 1);
            skillButtons[i].posY = MainCanvas.screenHeight - iconHeight;
            skillButtons[i].setWidth(iconWidth);
            skillButtons[i].setHeight(iconHeight);
        }
        // Icons for both sides are built now; updateSkillIcons only changes which row the buttons
        // show.
        slotIcons = new Image[2][7];
        loadShortcuts(playerUnit);
        loadShortcuts(companionUnit);
    }

    /**
     * 按单位的快捷栏设置对应一方的快捷格图标与可用状态。
     */
    public final void loadShortcuts(Pet unit) {
        if (unit == null) {
            return;
        }
        // Type 2 fills row 0 and type 4 row 1; any other type falls back to row 0.
        int sideIndex = 0;
        if (unit.type == 2) {
            sideIndex = 0;
        } else if (unit.type == 4) {
            sideIndex = 1;
        }
        // Buttons 5 and 6 carry fixed icons and are always usable.
        slotIcons[sideIndex][5] = GameState.buildIconA();
        skillEnabled[sideIndex][5] = true;
        slotIcons[sideIndex][6] = GameState.buildIconB();
        skillEnabled[sideIndex][6] = true;
        // teamSlots[0][i] holds the kind (1 skill, 2 item) and teamSlots[1][i] its code. A found
        // entry continues past the fallback. An unknown kind, or a missing skill or item, ends
        // with the blank skillIconBase icon. Only skills the unit can't use (canLearn false) are
        // marked disabled, so blank and item slots stay enabled.
        for (int i = 0; i < 5; i++) {
            skillEnabled[sideIndex][i] = true;
            switch (unit.teamSlots[0][i]) {
            case 1: {
                Skill skill;
                if ((skill = unit.getBuffSkill((short) unit.teamSlots[1][i])) != null) {
                    slotIcons[sideIndex][i] = skill.buildSkillIcon();
                    if (!unit.canLearn(skill)) {
                        skillEnabled[sideIndex][i] = false;
                    }
                    continue;
                }
                break;
            }
            case 2: {
                ItemSlot slot;
                if ((slot = GameState.session.player.findItemByCode(unit.teamSlots[1][i])) != null) {
                    slotIcons[sideIndex][i] = slot.item.buildItemIcon();
                    continue;
                }
                break;
            }
            default:
                break;
            }
            slotIcons[sideIndex][i] = GameState.skillIconBase;
        }
    }

    /**
     * 根据行动方更新底部各个快捷按钮的图标。
     * @param side 1=玩家侧，2=伙伴侧
     */
    private void updateSkillIcons(int side) {
        int sideIndex = 0;
        if (side == 2) {
            sideIndex = 1;
        }
        for (int i = 0; i < 7; i++) {
            // Each button shows one icon, taken from row 0 for side 1 and row 1 for side 2.
            skillButtons[i].icons = new Image[]{slotIcons[sideIndex][i]};
        }
    }

    /**
     * 将战斗单位按行动间隔升序插入到向量中。
     */
    private static void insertSorted(Vector vector, Pet pet) {
        if (pet == null || vector == null) {
            return;
        }
        // The new unit goes before the first unit with a strictly larger interval, so ties keep
        // arrival order: adding 8 to [5, 8, 9] gives [5, 8, 8, 9].
        boolean inserted = false;
        for (int i = 0; i < vector.size(); i++) {
            Pet other = (Pet) vector.elementAt(i);
            if (other.tickInterval > pet.tickInterval) {
                vector.insertElementAt(pet, i);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            vector.addElement(pet);
        }
    }

    /**
     * 为带有开场技能的单位生成开场施放事件。
     * @param actors 按行动间隔排序的单位
     * @param startTime 战斗开始时间戳
     */
    private void scheduleActions(Vector actors, long startTime) {
        if (actors == null) {
            return;
        }
        int size = actors.size();
        for (int i = 0; i < size; i++) {
            Pet unit;
            Skill skill;
            // Only living units with a nonzero activeSkillId, a matching skill and enough energy
            // for its mpCost cast at the start.
            if ((unit = (Pet) actors.elementAt(i)) != null && unit.activeSkillId != 0 && !unit.isDead()
                    && (skill = unit.getBuffSkill(unit.activeSkillId)) != null && unit.energy >= skill.mpCost) {
                byte target = unit.petIndex;
                // Heals target the caster's own slot. Anything else aims at the first slot of the
                // other side, (1 - slot/10)*10, so slot 3 aims at 10 and slot 14 at 0.
                if (!skill.isHeal()) {
                    target = (byte) ((1 - unit.petIndex / 10) * 10);
                }
                Packet[] events = buildSkillEvents(unit.petIndex, skill, target, random, startTime);
                // Called with battleStartTime, so these events carry a time offset of 0.
                addEvent(Packet.create(unit.petIndex, target, startTime - battleStartTime, skill, events));
            }
        }
    }

    /**
     * 初始化所有战斗单位的槽位、外观、位置与首次行动时间，并生成副本。
     */
    private void initUnits() {
        for (int i = 0; i < units.length; i++) {
            Pet unit;
            if ((unit = units[i]) == null) {
                continue;
            }
            // petIndex must equal the array index, because buildSkillEvents, the swap logic and
            // the event builders address units by it.
            unit.petIndex = (byte) i;
            // Ten hatred entries, one per slot of the other side, indexed by slot % 10 (see
            // buildSkillEvents). They start at zero each battle.
            if (unit.statBonus == null) {
                unit.statBonus = new int[10];
            } else {
                for (int k = 0; k < unit.statBonus.length; k++) {
                    unit.statBonus[k] = 0;
                }
            }
            // Left-half units get direction 0 and right-half units get 1.
            unit.setDirection(i < 10 ? 0 : 1);
            // Type 2 and 4 units build their model from scriptData or dnaData, and type 2 also
            // takes the weapon skill as mainSkill. Other types load through loadUnitResources.
            if (unit.type == 2) {
                if (unit.scriptData != null) {
                    unit.setModel(unit.scriptData);
                } else {
                    unit.setModel(SpriteSet.createFromBytes(unit.dnaData, true));
                }
                unit.mainSkill = GameState.getWeaponSkill();
            } else if (unit.type == 4) {
                if (unit.scriptData != null) {
                    unit.setModel(unit.scriptData);
                } else {
                    unit.setModel(SpriteSet.createFromBytesDefault(unit.dnaData, true));
                }
            } else {
                loadUnitResources(unit);
            }
            unit.onPlayerSide = i < 10;
            if (unit.isDead()) {
                unit.play(-1);
            } else {
                unit.setPlayState(0, true);
            }
            short[] pos = slotPosition(i);
            unit.x = pos[0];
            unit.y = pos[1];
            unit.clearActive();
            // Every unit's timeline starts at battleStartTime; a nextTick of -1 means no action is
            // scheduled.
            unit.lastTick = battleStartTime;
            unit.nextTick = -1L;
            // 手动控制的玩家和伙伴等待指令，其余单位按行动间隔自动出手。
            if (unit.type != 2 && unit.type != 4
                    || GameState.session.player.hasPet() && unit.code == GameState.session.player.partner.code
                            && GameState.isCompanionAuto()
                    || unit.code == GameState.session.player.code && GameState.isAutoBattle()) {
                // tickInterval is in 10 ms units, so an interval of 150 puts the first action 1500
                // ms after battleStartTime.
                unit.nextTick = unit.lastTick + unit.tickInterval * 10;
            }
            // The copy is taken after all setup, so the simulated state starts equal to what is
            // drawn.
            unitCopies[i] = units[i].copy();
        }
    }

    /**
     * 加载非玩家、非宠物单位所需的资源。
     * @param pet 战斗单位
     */
    public static void loadUnitResources(Pet pet) {
        ItemSlot.refreshStats(pet);
        // the unit's model is made from its name here; the sprite set file fills it when it arrives
        pet.rebuildModel();
        // While the model isn't loaded, only the unit's .s file is requested. Otherwise each file
        // name the model lists is requested.
        if (!pet.getModel().isLoaded()) {
            GameState.addCategory(pet.text + ".s");
            return;
        }
        Vector names;
        if ((names = pet.getModel().getFileNames()) != null) {
            for (int i = 0; i < names.size(); i++) {
                GameState.addCategory((String) names.elementAt(i));
            }
        }
    }

    /**
     * 计算 20 个槽位在屏幕上的站立坐标。
     */
    private void initGrid() {
        // Slots (2k, 2k+1) form row k, and slot+2 is the same column one row down. With 24×48
        // cells on a 240-wide screen, slot 0 is at (24, 88), slot 1 at (72, 96) and slot 2 at (24,
        // 136). On the right, slot 10 is at (168, 96) and slot 11 at (216, 88). Even slots are the
        // outer column on the left and the inner column on the right, and outer columns sit 8
        // pixels higher.
        gridPositions = new short[40];
        for (int i = 0; i < 20; i++) {
            if (i >= 10) {
                gridPositions[i << 1] = (short) (MainCanvas.screenWidth - ((1 + (1 ^ i % 2)) * cellWidth + cellWidth / 2
                        + (i % 2 == 0 ? cellWidth / 2 : -cellWidth / 2)));
                gridPositions[(i << 1) + 1] = (short) (48 + (i - 10) / 2 * cellHeight + (cellHeight << 2) / 3
                        + (i % 2 == 1 ? -cellHeight / 2 : -cellHeight / 3));
            } else {
                gridPositions[i << 1] = (short) ((1 + i % 2) * cellWidth + cellWidth / 2
                        + (i % 2 == 1 ? cellWidth / 2 : -cellWidth / 2));
                gridPositions[(i << 1) + 1] = (short) (48 + i / 2 * cellHeight + (cellHeight << 2) / 3
                        + (i % 2 == 0 ? -cellHeight / 2 : -cellHeight / 3));
            }
        }
    }

    /**
     * 绘制整个战斗界面。
     * @param graphics 图形上下文
     */
    public final void paint(Graphics graphics, int x, int y) {
        // Anchor values are MIDP Graphics flags: 20 top-left, 36 bottom-left, 24 top-right, 17
        // top-centre, 3 centred, 33 bottom-centre and 40 bottom-right.
        if (TileMap.texture != null) {
            graphics.drawImage(TileMap.texture, 0, 0, 20);
        }
        Player player;
        if ((player = playerUnit) != null) {
            graphics.drawImage(GameState.headIcon, 1, 4, 20);
            graphics.drawImage(GameState.hpIcon, 29, 21, 36);
            graphics.drawImage(GameState.energyIcon, 29, 29, 36);
            graphics.drawImage(GameState.moodIcon, 29, 37, 36);
            // Bars take whole percents: 45 of 120 health gives 37.
            DrawUtil.drawBar(graphics, 42, 16, 34, 3, 0xFF0000, 0x172820, 0, player.health * 100 / player.maxHealth);
            DrawUtil.drawBar(graphics, 42, 24, 34, 3, 0x229294, 0x172820, 0, player.energy * 100 / player.maxEnergy);
            DrawUtil.drawBar(graphics, 42, 32, 34, 3, 0xFFFFFF, 0x172820, 0, player.exp * 100 / player.expLimit);
            if (player.animation != null) {
                player.animation.draw(graphics, 13, 26, 3);
            }
            DrawUtil.drawNumber(graphics, GameState.levelIcon, GameState.session.player.level, 23, 10, 3, false);
            int nameX = GameState.headIcon.getWidth() + 6;
            DrawUtil.drawText(graphics, 0, 0xE0EC9A, GameState.session.player.label, nameX, 16, 20);
            // Only the Pow bar's frame is drawn here; paintUnit fills it from the player's own
            // percentage.
            graphics.drawImage(powIcon, 32, 0, 20);
            int barX = 32 + powIcon.getWidth();
            int barW = MainCanvas.screenWidth - barX - 2;
            int barH = powIcon.getHeight() - 1;
            graphics.setColor(0x0F3123);
            graphics.drawRect(barX, 0, barW, barH);
            graphics.setColor(0x775D2A);
            graphics.drawRect(barX + 1, 1, barW - 2, barH - 2);
            graphics.setColor(0x603A0D);
            graphics.fillRect(barX + 2, 2, barW - 3, barH - 3);
        }
        if (!networked) {
            int numberY = hpBar.getHeight() + 10;
            DrawUtil.drawNumber(graphics, GameState.digitImage, 35, MainCanvas.screenWidth - GameState.digitWidth,
                    numberY, 24, false);
            DrawUtil.drawSeparator(graphics, GameState.digitImage, MainCanvas.screenWidth - GameState.digitWidth * 3 - 4,
                    numberY, 17);
            DrawUtil.drawNumber(graphics, GameState.digitImage, sliderValue,
                    MainCanvas.screenWidth - (GameState.digitWidth << 2), numberY, 24, false);
        }
        if (tutorialMode && tutorialStep != -1) {
            int hintY = MainCanvas.screenHeight - GameState.bannerIcon.getHeight() - DrawUtil.lineHeight - 2;
            graphics.setColor(0x61390D);
            graphics.fillRect(0, hintY, MainCanvas.screenWidth, DrawUtil.lineHeight);
            graphics.setColor(0x00FF00);
            graphics.drawString(hintTexts[tutorialStep], MainCanvas.centerX, hintY, 17);
        }
        // 在标记的槽位上绘制选中动画。
        for (int i = 0; i < 20; i++) {
            if ((markedSlots & 1 << i) != 0) {
                short[] pos = slotPosition(i);
                hitEffect.draw(graphics, pos[0], pos[1]);
            }
        }
        // The marker over the acting unit bobs by up to two pixels, one step per frame.
        bounceOffset = (bounceOffset + 1) % 3;
        // The draw order fixes overlap. The left half goes in slot order, the right half goes in
        // pairs with the odd slot first, and marked slots go last. On both sides this paints each
        // row's higher outer unit before its lower inner one, which is drawn over it. The pair
        // loop expects an even-length array.
        Pet[] all = units;
        if (all != null) {
            for (int i = 0; i < all.length / 2; i++) {
                if (!isMarked(i)) {
                    paintUnit(graphics, all[i]);
                }
            }
            for (int i = all.length / 2; i < all.length; i += 2) {
                if (!isMarked(i + 1)) {
                    paintUnit(graphics, all[i + 1]);
                }
                if (!isMarked(i)) {
                    paintUnit(graphics, all[i]);
                }
            }
            for (int i = 0; i < all.length; i++) {
                if (isMarked(i)) {
                    paintUnit(graphics, all[i]);
                }
            }
        }
        // Overlays sit above every unit but below the buttons, hints and banners drawn after them.
        Vector overlays = effects;
        if (overlays != null) {
            for (int i = 0; i < overlays.size(); i++) {
                MovableActor overlay;
                if ((overlay = (MovableActor) overlays.elementAt(i)) != null) {
                    overlay.paint(graphics, overlay.x, overlay.y);
                }
            }
        }
        paintItems(graphics, x, y);
        // 引导状态下闪烁气条外框。
        if (tutorialShown == 0 && isPowFull()) {
            powBlink = (powBlink + 1) % 20;
            if (powBlink < 10) {
                graphics.setColor(0xFF0000);
                graphics.drawRect(31, 0, MainCanvas.screenWidth - 31, hpBar.getHeight() + 2);
                graphics.drawRect(32, 1, MainCanvas.screenWidth - 33, hpBar.getHeight());
            }
        }
        int side = activeSide;
        int iconWidth = GameState.skillIconBase.getWidth();
        int left = (MainCanvas.screenWidth - (iconWidth + 1) * 7) / 2;
        // Buttons 5 and 6 are always drawn, each with its key digit cut from quickNumImage at x =
        // i*7.
        for (int i = 5; i < skillButtons.length; i++) {
            skillButtons[i].render(graphics);
            DrawUtil.drawRegion(graphics, GameState.quickNumImage, i * 7, 0, 7, 7, 0, left + i * (iconWidth + 1),
                    MainCanvas.screenHeight - 2, 36);
        }
        // Buttons 0–4 appear only while the active side's unit is alive, manual and not isActive.
        if ((activeSide != 2 || !companionUnit.isActive() && !GameState.isCompanionAuto() && !companionUnit.isDead())
                && (activeSide != 1 || !playerUnit.isActive() && !GameState.isAutoBattle() && !playerUnit.isDead())) {
            slotBlink = (slotBlink + 1) % 20;
            for (int i = 0; i < skillButtons.length - 2; i++) {
                Button button = skillButtons[i];
                button.render(graphics);
                DrawUtil.drawRegion(graphics, GameState.quickNumImage, i * 7, 0, 7, 7, 0, left + i * (iconWidth + 1),
                        MainCanvas.screenHeight - 2, 36);
                boolean enabled = true;
                if (side == 1) {
                    // The chosen shortcut blinks for 10 of every 20 frames. The player keeps the
                    // choice in selectedIndex and the companion in targetIndex.
                    if ((enabled = skillEnabled[0][i]) && i == playerUnit.selectedIndex && slotBlink < 10) {
                        graphics.drawImage(GameState.selectIcon, button.posX, button.posY, 20);
                    }
                } else if (side == 2 && (enabled = skillEnabled[1][i]) && i == companionUnit.targetIndex
                        && slotBlink < 10) {
                    graphics.drawImage(GameState.selectIcon, button.posX, button.posY, 20);
                }
                // 不可用的快捷格画红叉。
                if (!enabled) {
                    graphics.setColor(0xFF0000);
                    graphics.drawLine(button.posX, button.posY, button.posX + button.getWidth(),
                            button.posY + button.getHeight());
                    graphics.drawLine(button.posX + 1, button.posY, button.posX + button.getWidth(),
                            button.posY + button.getHeight() - 1);
                    graphics.drawLine(button.posX, button.posY + 1, button.posX + button.getWidth() - 1,
                            button.posY + button.getHeight());
                    graphics.drawLine(button.posX + button.getWidth(), button.posY, button.posX,
                            button.posY + button.getHeight());
                    graphics.drawLine(button.posX + button.getWidth() - 1, button.posY, button.posX,
                            button.posY + button.getHeight() - 1);
                    graphics.drawLine(button.posX + button.getWidth(), button.posY + 1, button.posX + 1,
                            button.posY + button.getHeight());
                }
            }
        }
        long seconds;
        // Mode 2 or 3 shows the whole seconds left before battleStartTime: 3500 ms before it, this
        // reads 3. Offline the start lies in the past, so nothing shows.
        if ((mode == 2 || mode == 3) && (seconds = (battleStartTime - lastInputTime) / 1000L) > 0L) {
            DrawUtil.fillRect(graphics, 0, MainCanvas.centerY - 4, MainCanvas.screenWidth, DrawUtil.lineHeight + 8,
                    DrawUtil.bandColor);
            DrawUtil.drawText(graphics, 0, 0xFF0000, "开始倒计时" + seconds, MainCanvas.centerX, MainCanvas.centerY, 17);
        }
        // The left and right banners show the soft-key icons chosen through setBanners, each
        // centred on its bannerIcon plate.
        if (leftBanner != null) {
            DrawUtil.drawImage(graphics, GameState.bannerIcon, 0, 0, MainCanvas.screenHeight, 36);
            graphics.drawImage(leftBanner, GameState.bannerIcon.getWidth() / 2,
                    MainCanvas.screenHeight - GameState.bannerIcon.getHeight() / 2, 3);
        }
        if (rightBanner != null) {
            DrawUtil.drawImage(graphics, GameState.bannerIcon, 2, MainCanvas.screenWidth, MainCanvas.screenHeight, 40);
            graphics.drawImage(rightBanner, MainCanvas.screenWidth - GameState.bannerIcon.getWidth() / 2,
                    MainCanvas.screenHeight - GameState.bannerIcon.getHeight() / 2, 3);
        }
    }

    /**
     * 绘制单个战斗单位及其蓄气条、血条、状态图标。
     * @param graphics 图形上下文
     * @param pet 战斗单位
     */
    private void paintUnit(Graphics graphics, Pet pet) {
        if (pet == null) {
            return;
        }
        // Dead units draw only their body, with no gauges or status icons.
        pet.paint(graphics, pet.x, pet.y);
        if (pet.isDead()) {
            return;
        }
        if (pet.code == playerId) {
            int barX = 32 + powIcon.getWidth() + 3;
            int barW = MainCanvas.screenWidth - barX - 3;
            int barH = powIcon.getHeight() - 4;
            // The player's gauge fills the top Pow bar instead of sitting under the unit, and it
            // reads 0 before battleStartTime.
            int percent = pet.healthPercent(lastInputTime);
            if (lastInputTime < battleStartTime) {
                percent = 0;
            }
            DrawUtil.drawImageBar(graphics, hpBar, barX, 2, barW, barH, 0x603A0D, percent);
            if (activeSide == 1) {
                graphics.drawImage(GameState.selfMarker, pet.x, pet.y - (pet.height << 1) / 3 - 16 + bounceOffset, 33);
            }
        } else {
            int percent = pet.healthPercent(lastInputTime);
            if (lastInputTime < battleStartTime) {
                percent = 0;
            }
            // Other units get a green gauge at their feet, capped at 100, and a red health gauge 5
            // pixels above it.
            DrawUtil.drawGauge(graphics, pet.x - 20, pet.y, 40, 5, 0xB6F139, 0, Math.min(100, percent));
            // The companion also gets an energy gauge, which pushes its health gauge up to 10
            // pixels above. For example, 30 of 40 energy gives 75.
            if (pet.type == 4 && companionUnit != null && companionUnit.code == pet.code) {
                DrawUtil.drawGauge(graphics, pet.x - 20, pet.y - 10, 40, 5, 0xFF0000, 0, pet.getHealthPercent());
                byte per = (byte) (pet.energy * 100 / pet.maxEnergy);
                DrawUtil.drawGauge(graphics, pet.x - 20, pet.y - 5, 40, 5, 0x229294, 0, per < 100 ? (int) per : 100);
            } else {
                DrawUtil.drawGauge(graphics, pet.x - 20, pet.y - 5, 40, 5, 0xFF0000, 0, pet.getHealthPercent());
            }
            // The bobbing marker shows whether the player or the companion is taking input.
            if (activeSide == 2 && companionUnit.code == pet.code) {
                graphics.drawImage(GameState.selfMarker, pet.x, pet.y - (pet.height << 1) / 3 - 16 + bounceOffset, 33);
            }
        }
        // 绘制状态图标，当前轮换到的那个画在最后。
        if (!pet.isDead() && !pet.buffs.isEmpty()) {
            // Icons go 8 pixels apart from the unit's left edge. The entry whose 1-based position
            // equals shownBuff is held back and drawn last, at count*8. With three effects and
            // shownBuff 2, they land at +0 and +8, and the second at +24. onKeyEvent rotates
            // shownBuff through 0 to size-1, so at 0 nothing is held back.
            int iconX = pet.x - pet.width / 2;
            int iconY = pet.y - pet.height;
            Enumeration enumeration = pet.buffs.elements();
            int count = 0;
            SkillEffect shown = null;
            while (enumeration.hasMoreElements()) {
                count++;
                SkillEffect effect = (SkillEffect) enumeration.nextElement();
                if (count == pet.shownBuff) {
                    shown = effect;
                    continue;
                }
                paintStatusIcon(graphics, effect, iconX, iconY);
                iconX += 8;
            }
            if (shown != null) {
                paintStatusIcon(graphics, shown, pet.x - pet.width / 2 + (count << 3), iconY);
            }
        }
    }

    /**
     * 在指定范围内随机选出一个可作为目标的槽位。
     * @return 槽位编号；无可选目标时返回 -1
     */
    public static int findRandomTarget(Pet[] units, int startSlot, int count, Random random, Pet actor) {
        if (units == null) {
            return -1;
        }
        Vector candidates = new Vector();
        // Candidates are living units in slots startSlot to startSlot+count-1, clipped to the
        // array, excluding the actor by code and any unit with status D. A null actor yields no
        // candidates.
        for (int i = startSlot; i < units.length && i < startSlot + count; i++) {
            if (units[i] != null && !units[i].isDead() && actor != null && actor.code != units[i].code
                    && !units[i].hasStatusD()) {
                candidates.addElement(new Integer(i));
            }
        }
        if (candidates.size() == 0) {
            return -1;
        }
        // One uniform pick among the candidates, so the result depends on the state of the given
        // Random.
        return ((Integer) candidates.elementAt(DrawUtil.randomInt(random, candidates.size()))).intValue();
    }

    /**
     * 执行单个战斗单位的行动：玩家与伙伴按指令行动，其余单位按 AI 选择技能和目标。
     * @param pet 战斗单位
     * @param now 当前时间（毫秒）
     */
    private void performUnitTurn(Pet pet, long now) {
        if (pet == null) {
            return;
        }
        // The player and companion act on their stored pending or companion fields. On auto, those
        // fields are first overwritten with mainSkill against getSpecies().
        if (pet.code == playerId) {
            if (GameState.isAutoBattle()) {
                pendingActionType = 1;
                pendingSkill = pet.mainSkill;
                pendingTarget = pet.getSpecies();
            }
            buildAndQueue(pet, pendingActionType, pendingSkill, pendingTarget, pendingItemId);
            // After acting, an auto unit is rescheduled one interval later and rounded down to 10
            // ms: lastTick 12345 with interval 80 gives 13145, then 13140. A manual unit gets -1
            // and waits for its next command.
            pet.lastTick = pet.nextTick;
            if (GameState.isAutoBattle()) {
                pet.nextTick = pet.lastTick + pet.tickInterval * 10;
                pet.nextTick = pet.nextTick / 10L * 10L;
                return;
            }
            pet.nextTick = -1L;
            return;
        }
        if (companionUnit != null && pet.type == 4 && pet.code == companionUnit.code) {
            if (GameState.isCompanionAuto()) {
                companionActionType = 1;
                companionSkill = pet.mainSkill;
                companionTarget = pet.getSpecies();
            }
            buildAndQueue(pet, companionActionType, companionSkill, companionTarget, companionItemId);
            pet.lastTick = pet.nextTick;
            if (GameState.isCompanionAuto()) {
                pet.nextTick = pet.lastTick + pet.tickInterval * 10;
                pet.nextTick = pet.nextTick / 10L * 10L;
                return;
            }
            pet.nextTick = -1L;
            return;
        }
        // The scheduler passes copies, so the slot is found by identity in unitCopies. A unit that
        // isn't there gives -1, does nothing and is only rescheduled.
        int index = -1;
        if (unitCopies != null) {
            for (int i = 0; i < unitCopies.length; i++) {
                if (pet == unitCopies[i]) {
                    index = i;
                    break;
                }
            }
        }
        byte slot = (byte) index;
        Pet actor;
        if ((actor = getUnit(unitCopies, slot)) != null && !actor.isDead()) {
            Skill skill;
            if (actor.skills != null && actor.skills.size() != 0) {
                // Status C, B or A forces the first skill. Otherwise a unit with a species lets
                // the species choose, and falls back to the first skill (after resetting
                // lastAction through ItemRule.findBestSlot) when it declines.
                if (!actor.hasStatusC() && !actor.hasStatusB() && !actor.hasStatusA()) {
                    if (actor.species == null) {
                        skill = actor.firstItem();
                    } else {
                        Skill chosen;
                        if ((chosen = actor.species.selectItem(actor, random)) == null) {
                            actor.species.lastAction = ItemRule.findBestSlot(actor);
                            chosen = actor.firstItem();
                        }
                        skill = chosen;
                    }
                } else {
                    if (actor.hasStatusA() && actor.species != null) {
                        actor.species.lastAction = ItemRule.findBestSlot(actor);
                    }
                    skill = actor.firstItem();
                }
            } else {
                skill = null;
            }
            // partnerCount counts the turn even when no skill was found.
            actor.partnerCount++;
            if (skill != null) {
                // First slot of the other side: slot 3 gives 10 and slot 13 gives 0.
                int enemyRow = (slot / 10 * 10 + 10) % 20;
                byte target;
                // Status C targets anyone in all twenty slots. Status B targets its own side and,
                // with nobody eligible there, emits an idle event and skips the turn. Otherwise
                // the unit's getSpecies() slot is used.
                if (actor.hasStatusC()) {
                    target = (byte) findRandomTarget(unitCopies, 0, 20, random, actor);
                } else if (actor.hasStatusB()) {
                    if ((target = (byte) findRandomTarget(unitCopies, slot / 10 * 10, 10, random, actor)) == -1) {
                        addEvent(Packet.ofByteAndLong(actor.petIndex, actor.nextTick - battleStartTime));
                        pet.lastTick = pet.nextTick;
                        pet.nextTick = pet.lastTick + pet.tickInterval * 10;
                        pet.nextTick = pet.nextTick / 10L * 10L;
                        return;
                    }
                } else {
                    target = actor.getSpecies();
                }
                // The unit acts only while the other side still has a fighter; either way it is
                // rescheduled below.
                if (!isRowFree(unitCopies, enemyRow, 10)) {
                    String talk;
                    // A non-blank getSpeciesName() text is queued as a message from the unit
                    // before its skill.
                    if ((talk = actor.getSpeciesName()) != null && talk.trim().length() > 0) {
                        addEvent(Packet.createNamedMessage(actor.petIndex, (byte) 0, talk));
                    }
                    Packet[] events = buildSkillEvents(slot, skill, target, random, now);
                    addEvent(Packet.create(slot, target, actor.nextTick - battleStartTime, skill, events));
                }
            }
        }
        pet.lastTick = pet.nextTick;
        pet.nextTick = pet.lastTick + pet.tickInterval * 10;
        pet.nextTick = pet.nextTick / 10L * 10L;
    }

    /**
     * 按指令类型生成玩家或伙伴本次行动的事件，并记录对应的战斗数据。
     * @param pet 行动单位
     * @param actionType 1=技能，2=物品，3=换宠，4=捕宠，5=逃跑
     */
    private void buildAndQueue(Pet pet, byte actionType, Skill skill, byte target, short itemId) {
        // Events use the unit's scheduled nextTick rather than the wall clock, with offsets
        // measured from battleStartTime.
        long time = pet.nextTick;
        byte slot = pet.petIndex;
        switch (actionType) {
        case 1: {
            Pet targetUnit = getUnit(unitCopies, target);
            // A single-target attack whose target is gone, dead or locked is redirected to the
            // first living enemy found by findRowSlotIn.
            if (!skill.isHeal() && skill.rangeType == 1
                    && (targetUnit == null || targetUnit.isDead() || targetUnit.lockedFlag)) {
                target = findRowSlotIn(false, unitCopies);
            }
            Packet[] events = buildSkillEvents(slot, skill, target, random, time);
            addEvent(Packet.create(slot, target, time - battleStartTime, skill, events));
            short skillId = skill.skillId;
            // The log negates the skill id for any unit other than the player; the item case
            // negates by type 4 instead.
            if (pet.code != playerUnit.code) {
                skillId = (short) -skill.skillId;
            }
            queueRawPacket(encodeSkill(skillId, target), time);
            break;
        }
        case 2: {
            Packet[] events = null;
            ItemSlot itemSlot;
            // One item is consumed only when the slot exists and holds kind 2. Otherwise the event
            // is queued with no effects but is still logged.
            if ((itemSlot = playerUnit.getItem(itemId)) != null && itemSlot.item.kind == 2) {
                playerUnit.reduceItem(itemId, (byte) 1);
                Consumable item = (Consumable) itemSlot.item;
                events = GameState.buildUsePackets(getUnit(unitCopies, target), item.info.copy(), time);
            }
            addEvent(Packet.buildWithItems(slot, target, (byte) -1, time - battleStartTime, events));
            short code = itemId;
            if (pet.type == 4) {
                code = (short) -itemId;
            }
            queueRawPacket(encodeItem(code, target), time);
            break;
        }
        case 3: {
            Pet2 swapIn;
            if ((swapIn = playerUnit.getMinion(pendingSwapId)) == null) {
                // An unknown pet leaves the turn idle with a state reset and an end-of-turn event,
                // but no log entry and no action count.
                addEvent(Packet.ofBytes(slot, (byte) 0, (byte) -1));
                addEvent(Packet.ofByteAndLong(slot, time - battleStartTime));
                return;
            }
            // The swapped-in pet takes the slot just before the player's slot, where the companion
            // stands.
            byte petSlot = (byte) (slot - 1);
            // The new pet's timeline starts at the turn's time, and it is rescheduled only if the
            // companion is on auto.
            swapIn.petIndex = petSlot;
            swapIn.lastTick = time;
            if (GameState.isCompanionAuto()) {
                swapIn.nextTick = swapIn.lastTick + swapIn.tickInterval * 10;
                swapIn.nextTick = swapIn.nextTick / 10L * 10L;
            } else {
                swapIn.nextTick = -1L;
            }
            // Only unitCopies receives the pet here; this method doesn't change units.
            unitCopies[petSlot] = swapIn.copy();
            addEvent(Packet.buildPacket(time - battleStartTime, slot, (byte) (slot - 1), swapIn.code, swapIn.label,
                    swapIn.dnaData, swapIn.tickInterval, swapIn.health, swapIn.energy, swapIn.maxHealth,
                    swapIn.maxEnergy));
            queueRawPacket(encodeSwap(pendingSwapId), time);
            break;
        }
        case 4: {
            // Capturing costs a twentieth of max energy (200 gives 10) and succeeds on 25 of 100
            // rolls.
            pet.energy -= pet.maxEnergy / 20;
            int caught = 0;
            if (DrawUtil.randomInt(random, 100) < 25) {
                caught = 1;
            }
            addEvent(Packet.createTimedFlags(time - battleStartTime, slot, target, (byte) caught));
            queueRawPacket(encodeCapture(target), time);
            break;
        }
        case 5: {
            // Fleeing succeeds on half the rolls and marks the acting unit locked, which isRowFree
            // and countAlive treat as gone.
            int roll = DrawUtil.randomInt(random, 100);
            int fled = 0;
            if (roll < 50) {
                pet.lockedFlag = true;
                fled = 1;
            }
            Packet packet = Packet.ofTimestamp(time - battleStartTime, slot, (byte) fled);
            addEvent(packet);
            // The flee log holds only the packet's opcode byte.
            queueRawPacket(new byte[]{DrawUtil.toByte(packet.opcode)}, time);
            break;
        }
        default:
            addEvent(Packet.ofBytes(slot, (byte) 0, (byte) -1));
            addEvent(Packet.ofByteAndLong(slot, time - battleStartTime));
            return;
        }
        // Only the five known action types reach this point.
        pet.partnerCount++;
        actionCount++;
    }

    /**
     * Builds a two-byte log record: type byte 114, then the target slot.
     */
    private static byte[] encodeCapture(byte target) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeByte(114);
            out.writeByte(target);
            return stream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(stream);
            DrawUtil.closeQuietly(out);
        }
    }

    /**
     * Builds a four-byte record: type 33, the skill id as a big-endian short (negated by the
     * caller for non-player units), then the target slot.
     */
    private static byte[] encodeSkill(short skillId, byte target) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeByte(33);
            out.writeShort(skillId);
            out.writeByte(target);
            return stream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(stream);
            DrawUtil.closeQuietly(out);
        }
    }

    /**
     * Same shape as encodeSkill, with type 34 and an item code.
     */
    private static byte[] encodeItem(short itemId, byte target) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeByte(34);
            out.writeShort(itemId);
            out.writeByte(target);
            return stream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(stream);
            DrawUtil.closeQuietly(out);
        }
    }

    /**
     * Builds a three-byte record: type 117, then the pet id as a big-endian short.
     */
    private static byte[] encodeSwap(short petId) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeByte(117);
            out.writeShort(petId);
            return stream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeQuietly(stream);
            DrawUtil.closeQuietly(out);
        }
    }

    /**
     * 确定键处理：引导提示、取消自动战斗或弹出战斗菜单。
     */
    private void handleSoftKey() {
        // The first confirm during the guide ends the Pow box by zeroing its duration, then shows
        // the shortcut hint with its pointer at the top centre of button 0.
        if (tutorialShown == 0 && isPowFull()) {
            tutorialShown = 1;
            if (messageBox != null) {
                messageBox.duration = 0;
            }
            int x = (MainCanvas.screenWidth - textWidth) / 2;
            String text = "下方是快捷键，分别是1,3,7,9,*,0,#，可在主菜单-系统-热键中设置，点击“1”键，进行攻击。";
            String[] lines = DrawUtil.wrap(text, DrawUtil.font, textWidth);
            int boxHeight = Math.min(Packet.BUFFER_SIZE2, lines.length * DrawUtil.lineHeight);
            messageBox = EffectSprite.ofLabels(lines, -1, x,
                    MainCanvas.screenHeight - GameState.bannerIcon.getHeight() - boxHeight - 30, textWidth, boxHeight,
                    skillButtons[0].posX + skillButtons[0].getWidth() / 2, skillButtons[0].posY);
            addOverlay(messageBox);
            playerUnit.dirty = false;
            return;
        }
        // Menus open only while the battle runs and the guide isn't waiting.
        if (battleResult == -1 && !isPowFull()) {
            if (activeSide == 1) {
                // Confirm on an auto side turns auto off. The unit is cleared, and offline its
                // copy's nextTick becomes -1 so the scheduler waits for orders. A packet then
                // carries the unit's id (0 for the player, the companion's code otherwise) with
                // flag 0.
                if (GameState.isAutoBattle()) {
                    GameState.setAutoBattle(false);
                    playerUnit.clearActive();
                    if (!networked) {
                        unitAt(unitCopies, playerUnit.petIndex).nextTick = -1L;
                    }
                    Packet packet = Packet.buildIntByteValuePacket(0, (byte) 0);
                    MainCanvas.instance.pushScreen(false, packet);
                    updateSkillIcons(1);
                    setBanners(GameState.softKeyOk, GameState.softKeyBack);
                    return;
                }
                // A side whose unit reports isActive gets no menu.
                if (!playerUnit.isActive()) {
                    String[] labels = {"攻击", "技能", "物品", "换宠", "捕宠", "逃跑", "自动", "返回"};
                    Container menu;
                    (menu = new ChoiceDialog(56, labels, null, true)).setListener((ActionHandler) this);
                    menu.closeAndUnstack();
                    return;
                }
            } else if (activeSide == 2) {
                if (GameState.isCompanionAuto()) {
                    GameState.setCompanionAuto(false);
                    companionUnit.clearActive();
                    if (!networked) {
                        unitAt(unitCopies, companionUnit.petIndex).nextTick = -1L;
                    }
                    Packet packet = Packet.buildIntByteValuePacket(companionUnit.code, (byte) 0);
                    MainCanvas.instance.pushScreen(false, packet);
                    updateSkillIcons(2);
                    setBanners(GameState.softKeyOk, GameState.softKeyBack);
                    return;
                }
                if (!companionUnit.isActive()) {
                    String[] labels = {"攻击", "技能", "物品", "自动", "返回"};
                    Container menu;
                    (menu = new ChoiceDialog(56, labels, null, true)).setListener((ActionHandler) this);
                    menu.closeAndUnstack();
                }
            }
        }
    }

    public final void handle(Container source, UiComponent component, int command) {
        if (source == null) {
            return;
        }
        // Dispatches by the sender's type: 52 is this screen, 56 the action menu, 57 the target
        // cursor, 80 skills, 93 items, 204 phrases and 1000 the pet swap.
        switch (source.defaultType) {
        case 52:
            // From this screen, command 8 acts like confirm and 9 opens the item menu.
            if (command == 8) {
                handleSoftKey();
                return;
            }
            if (command == 9) {
                openItemMenu();
                return;
            }
            break;
        case 56: {
            ChoiceDialog menu = (ChoiceDialog) source;
            // The menu leaves the stack before any follow-up dialog opens.
            menu.removeFromStack();
            Pet pet = getActiveUnit(units);
            String op;
            if ((op = menu.prevSelectableIndex()) != null && !op.equals("返回")) {
                if (op.equals("攻击")) {
                    startSkillEffect(pet.mainSkill);
                } else if (op.equals("技能")) {
                    Pet caster;
                    // Skills need canUseTraining on the active unit; otherwise a message is shown.
                    if ((caster = getActiveUnit(units)).canUseTraining()) {
                        Vector skills;
                        int count;
                        if ((skills = caster.mainItems()) == null) {
                            count = 0;
                        } else {
                            count = skills.size();
                        }
                        // Entry 0 is Back with null data, and skills fill entries 1 to count.
                        // Skills the unit can't afford or use are greyed but still listed, and
                        // case 80 checks again before acting.
                        RichText[] labels = new RichText[count + 1];
                        RichText[] descs = new RichText[count + 1];
                        Object[] data = new Object[count + 1];
                        for (int i = 1; i < count + 1; i++) {
                            Skill skill = (Skill) skills.elementAt(i - 1);
                            labels[i] = new RichText();
                            labels[i].appendImage(skill.buildSkillIcon());
                            if (skill.mpCost <= caster.energy && caster.canLearn(skill)) {
                                labels[i].appendMarkup(skill.name);
                            } else {
                                labels[i].appendText(skill.name, 0x999999);
                            }
                            descs[i] = new RichText(skill.getDescription());
                            data[i] = skill;
                        }
                        labels[0] = new RichText("返回");
                        descs[0] = new RichText("返回战斗菜单");
                        data[0] = null;
                        Container skillMenu;
                        (skillMenu = new ChoiceDialog(80, null, descs, labels, data, true, 20)).closeAndUnstack();
                        skillMenu.setListener((ActionHandler) this);
                        setBanners(null, backIcon);
                    } else {
                        MainCanvas.instance.showMessage("当前状态不能使用技能！");
                    }
                } else if (op.equals("物品")) {
                    openItemMenu();
                } else if (op.equals("换宠")) {
                    Short[] petIds = playerUnit.getSwappableMinions();
                    int count = 1;
                    String[] labels;
                    Object[] data;
                    if (petIds != null && petIds.length > 0) {
                        // The pet list puts Back last, unlike the skill and item lists, and that
                        // entry's data stays null.
                        labels = new String[count = 1 + petIds.length];
                        data = new Object[count];
                        for (int i = 0; i < petIds.length; i++) {
                            short petId = petIds[i].shortValue();
                            ItemSlot slot = playerUnit.getItem(petId);
                            labels[i] = ((Item2) slot.item).pet.label;
                            data[i] = petIds[i];
                        }
                    } else {
                        labels = new String[1];
                        data = new Object[1];
                    }
                    labels[count - 1] = "返回";
                    Container petMenu;
                    (petMenu = new ChoiceDialog(1000, labels, data, true)).setListener((ActionHandler) this);
                    petMenu.closeAndUnstack();
                    setBanners(null, backIcon);
                } else if (op.equals("捕宠")) {
                    if (GameState.session.player.countMinions() >= GameState.petSlotCount) {
                        MainCanvas.instance.showMessage("携带宠物已达最大数量" + GameState.petSlotCount + "！");
                    } else {
                        // Capture needs a twentieth of max energy. The cursor carries tag 3, so
                        // case 57 treats the pick as a capture.
                        int energyCost = playerUnit.maxEnergy / 20;
                        if (playerUnit.energy >= energyCost) {
                            CursorPanel selector;
                            (selector = new CursorPanel(this, false, (byte) 1, false)).setUserData(new Object[]{new Byte((byte) 3)});
                            selector.setListener((ActionHandler) this);
                            selector.findNextSelectable(3);
                            selector.closeAndUnstack();
                        } else {
                            MainCanvas.instance.showMessage("捕捉宠物内力不够，需要" + energyCost + "点！");
                        }
                    }
                } else if (op.equals("逃跑")) {
                    // Only the player's side records a flee; for the companion the choice just
                    // ends its input. delayNextTick from now lets the scheduler run the stored
                    // action when it is due.
                    if (activeSide == 1) {
                        pendingActionType = 5;
                    }
                    pet.setActive(false);
                    pet.setPlayState(1, 0);
                    delayNextTick(getActiveUnit(unitCopies), System.currentTimeMillis());
                    if (networked) {
                        GameState.queuePacket(new Packet((short) 36));
                    }
                    setBanners(null, null);
                    switchActive();
                } else if (op.equals("自动")) {
                    Pet actor = null;
                    if (activeSide == 1) {
                        // Turning auto on sends flag 1 for the unit when networked. Offline, the
                        // unit's copy is rescheduled from lastInputTime.
                        GameState.setAutoBattle(true);
                        actor = playerUnit;
                    } else if (activeSide == 2) {
                        GameState.setCompanionAuto(true);
                        actor = companionUnit;
                    }
                    if (networked) {
                        Packet packet = Packet.buildIntByteValuePacket(actor.type == 4 ? actor.code : 0, (byte) 1);
                        MainCanvas.instance.pushScreen(false, packet);
                    } else {
                        delayNextTick(unitAt(unitCopies, actor.petIndex), lastInputTime);
                    }
                    setBanners(manualIcon, null);
                    switchActive();
                }
            }
            return;
        }
        case 57: {
            CursorPanel selector = (CursorPanel) source;
            // Whatever the outcome, the cursor closes, the marks clear and the highlighted
            // shortcut resets.
            markedSlots = 0;
            selector.dismiss();
            CursorPanel.clearLabel(selector, null);
            if (activeSide == 1) {
                playerUnit.selectedIndex = -1;
            } else if (activeSide == 2) {
                companionUnit.targetIndex = -1;
            }
            Object[] parameters;
            // Command 9 closes without acting. Otherwise parameters[0] is the tag set when the
            // cursor opened: 1 skill, 2 item, 3 capture.
            if (command != 9 && (parameters = selector.getUserData()) != null) {
                Pet unit = getActiveUnit(units);
                Pet copy = getActiveUnit(unitCopies);
                long now = System.currentTimeMillis();
                switch (((Byte) parameters[0]).byteValue()) {
                case 1: {
                    Skill skill;
                    if ((skill = (Skill) parameters[1]) == null) {
                        return;
                    }
                    unit.setActive(false);
                    if (unit.type == 2 || unit.type == 4) {
                        unit.setPlayState(1, 0);
                    }
                    // Networked picks go out at once. Offline picks wait in the pending or
                    // companion fields until performUnitTurn reads them.
                    if (networked) {
                        short skillId = skill.skillId;
                        if (unit.type == 4) {
                            skillId = (short) -skill.skillId;
                        }
                        GameState.queuePacket(Packet.ofShortByte(skillId, selector.index));
                    } else if (activeSide == 1) {
                        pendingTarget = selector.index;
                        pendingActionType = 1;
                        pendingSkill = skill;
                    } else if (activeSide == 2) {
                        companionTarget = selector.index;
                        companionActionType = 1;
                        companionSkill = skill;
                    }
                    break;
                }
                case 2: {
                    short itemId = ((Short) parameters[1]).shortValue();
                    if (playerUnit.getItem(itemId) == null) {
                        return;
                    }
                    unit.setActive(false);
                    if (unit.type == 2) {
                        unit.setPlayState(1, 0);
                    }
                    if (networked) {
                        short code = itemId;
                        if (unit.type == 4) {
                            code = (short) -itemId;
                        }
                        GameState.queuePacket(Packet.encodeShortByte(code, selector.index));
                    } else if (activeSide == 1) {
                        pendingTarget = selector.index;
                        pendingActionType = 2;
                        pendingItemId = itemId;
                    } else if (activeSide == 2) {
                        companionTarget = selector.index;
                        companionActionType = 2;
                        companionItemId = itemId;
                    }
                    break;
                }
                case 3: {
                    Pet target;
                    // The capture target is checked in units. An empty slot, a dead target,
                    // catchable 0 or a full pet list all cancel with no action.
                    if ((target = unitAt(units, selector.index)) == null || target.isDead()) {
                        return;
                    }
                    if (target.catchable == 0) {
                        selector.closeAndUnstack();
                        MainCanvas.instance.showMessage("不能捕捉这种怪物！");
                        return;
                    }
                    if (GameState.session.player.countMinions() == GameState.petSlotCount) {
                        selector.closeAndUnstack();
                        MainCanvas.instance.showMessage("已达最大携带宠物数" + GameState.petSlotCount + "！");
                        return;
                    }
                    unit.setActive(false);
                    unit.setPlayState(1, 0);
                    if (networked) {
                        GameState.queuePacket(Packet.createSingleByte(selector.index));
                    } else {
                        pendingTarget = selector.index;
                        pendingActionType = 4;
                    }
                    break;
                }
                default:
                    return;
                }
                // The copy's turn is set to now or to its next interval, whichever is later, so
                // the stored command runs on the next due pass.
                delayNextTick(copy, now);
                tutorialStep = 2;
                setBanners(null, null);
                switchActive();
            }
            return;
        }
        case 80: {
            ChoiceDialog skillMenu = (ChoiceDialog) source;
            Object selected;
            // refresh returns the chosen entry's data. Back has null and closes the menu, while an
            // unaffordable skill leaves the menu open.
            if ((selected = skillMenu.refresh()) == null) {
                skillMenu.dismiss();
                return;
            }
            Pet caster = getActiveUnit(units);
            Skill skill;
            if ((skill = (Skill) selected).mpCost <= caster.energy && caster.canLearn(skill)) {
                skillMenu.removeFromStack();
                startSkillEffect(skill);
            }
            return;
        }
        case 93: {
            ChoiceDialog itemMenu = (ChoiceDialog) source;
            itemMenu.removeFromStack();
            Object selected;
            if ((selected = itemMenu.refresh()) == null) {
                itemMenu.dismiss();
                return;
            }
            startItemEffect(((Short) selected).shortValue());
            return;
        }
        case 129:
            return;
        case 204: {
            ChoiceDialog chatMenu = (ChoiceDialog) source;
            chatMenu.removeFromStack();
            String text;
            if (!(text = chatMenu.prevSelectableIndex()).equals("返回")) {
                // The speaker is the active side's unit, else a living player, else a living
                // companion, else slot 0.
                byte slot = 0;
                if (activeSide == 1) {
                    slot = playerUnit.petIndex;
                } else if (activeSide == 2) {
                    slot = companionUnit.petIndex;
                } else if (playerUnit != null && !playerUnit.isDead()) {
                    slot = playerUnit.petIndex;
                } else if (companionUnit != null && !companionUnit.isDead()) {
                    slot = companionUnit.petIndex;
                }
                if (networked) {
                    GameState.queuePacket(Packet.createMessage(slot, text));
                }
                addEvent(Packet.createNamedMessage(slot, (byte) 0, text));
            }
            break;
        }
        case 1000: {
            ChoiceDialog petMenu = (ChoiceDialog) source;
            petMenu.removeFromStack();
            Object selected;
            if ((selected = petMenu.refresh()) == null) {
                petMenu.dismiss();
                return;
            }
            short petId = ((Short) selected).shortValue();
            Pet copy = getActiveUnit(unitCopies);
            // Unlike delayNextTick, the swap turn ignores status delays and applies no rounding.
            copy.nextTick = Math.max(System.currentTimeMillis(), copy.lastTick + copy.tickInterval * 10);
            copy.setActive(false);
            copy.setPlayState(1, 0);
            if (networked) {
                GameState.queuePacket(Packet.createShortBuffer(petId));
            } else {
                pendingActionType = 3;
                pendingSwapId = petId;
            }
            switchActive();
            return;
        }
        default:
            break;
        }
    }

    /**
     * 若另一方可以手动操作，则切换到另一方。
     */
    private void switchActive() {
        if (activeSide == 1) {
            // Input moves to the other side only if that side can be driven by hand; otherwise it
            // stays put.
            if (companionUnit != null && !companionUnit.isDead() && !GameState.isCompanionAuto()) {
                switchSide();
            }
        } else if (activeSide == 2 && playerUnit != null && !playerUnit.isDead() && !GameState.isAutoBattle()) {
            switchSide();
        }
    }

    /**
     * 计算单位的下次行动时间，昏睡、冰冻类状态会推迟行动。
     * @param pet 战斗单位
     * @param time 最早行动时间（毫秒）
     */
    private static void delayNextTick(Pet pet, long time) {
        if (pet == null) {
            return;
        }
        // The result is the latest of three bounds: the earliest time, the end of the current
        // interval rounded down to 10 ms, and the end of effects -15, -19 and -18. lastTick 10000,
        // interval 150 and time 11000 give 11500; a -15 effect from 11000 lasting 2000 moves it to
        // 13000.
        pet.nextTick = Math.max(time, (pet.lastTick + pet.tickInterval * 10) / 10L * 10L);
        SkillEffect effect;
        if ((effect = pet.getBuff((byte) -15)) != null) {
            pet.nextTick = Math.max(pet.nextTick, effect.startTime + effect.duration);
        }
        if ((effect = pet.getBuff((byte) -19)) != null) {
            pet.nextTick = Math.max(pet.nextTick, effect.startTime + effect.duration);
        }
        if ((effect = pet.getBuff((byte) -18)) != null) {
            pet.nextTick = Math.max(pet.nextTick, effect.startTime + effect.duration);
        }
    }

    /**
     * 计算同一方中向前一列的槽位，越界时回绕到本列末尾。
     */
    public static byte shiftSlotLeft(byte slot) {
        // slot-2 is the row above. From the top row it wraps to the bottom of the same column on
        // the same side: 0 gives 8, 10 gives 18, and 12 gives 10.
        byte left = (byte) (slot - 2);
        if ((left + 10) % 10 >= 8) {
            left += 10;
        }
        return left;
    }

    /**
     * 计算同一方中向后一列的槽位，越界时回绕到本列开头。
     */
    public static byte shiftSlotRight(byte slot) {
        // slot+2 is the row below. From the bottom it wraps to the top: 8 gives 0 and 19 gives 11.
        byte right = (byte) (slot + 2);
        if ((right + 10) % 10 <= 1) {
            right -= 10;
        }
        return right;
    }

    /**
     * 判断指定方是否能够手动操作。
     * @param side 1=玩家侧，2=伙伴侧
     * @return true 表示可操作
     */
    private boolean canActSide(int side) {
        if (side == 1) {
            if (playerUnit != null && !playerUnit.isDead() && !GameState.isAutoBattle() && !playerUnit.isActive()) {
                return true;
            }
        } else if (side == 2 && companionUnit != null && !companionUnit.isDead() && !GameState.isCompanionAuto()
                && !companionUnit.isActive()) {
            return true;
        }
        return false;
    }

    /**
     * 打开战斗中可用的物品菜单。
     */
    private void openItemMenu() {
        // The item menu is blocked during the guide and whenever the active side can't take a
        // command.
        if (isPowFull()) {
            return;
        }
        if (!canActSide(activeSide)) {
            return;
        }
        Short[] itemIds;
        RichText[] labels;
        RichText[] descs;
        Object[] data;
        // getUsableSkillSlots yields item ids. Entry 0 is Back with null data, and each item shows
        // its name followed by x and slot.level.
        if ((itemIds = playerUnit.getUsableSkillSlots()) != null && itemIds.length > 0) {
            int count = 1 + itemIds.length;
            labels = new RichText[count];
            descs = new RichText[count];
            data = new Object[count];
            for (int i = 0; i < itemIds.length; i++) {
                short itemId = itemIds[i].shortValue();
                ItemSlot slot = playerUnit.getItem(itemId);
                labels[i + 1] = new RichText();
                labels[i + 1].appendImage(slot.item.buildIcon());
                labels[i + 1].appendMarkup(slot.item.name + "x" + slot.level);
                descs[i + 1] = new RichText(slot.item.description);
                data[i + 1] = itemIds[i];
            }
        } else {
            labels = new RichText[1];
            descs = new RichText[1];
            data = new Object[1];
        }
        labels[0] = new RichText("返回");
        descs[0] = new RichText("返回战斗菜单");
        Container itemMenu;
        (itemMenu = new ChoiceDialog(93, null, descs, labels, data, true, 20)).setListener((ActionHandler) this);
        itemMenu.closeAndUnstack();
        setBanners(null, backIcon);
    }

    /**
     * 构造单位冲出再返回原位的事件序列。
     * @param holder 行动者槽位
     * @param time 回合结束时间
     * @return 事件数据包
     */
    public final Packet[] buildTurnEvents(byte holder, long time) {
        Vector events = new Vector();
        // Turn animation: state 4, run half a screen toward the unit's own edge, state 2, run
        // back, state 0, then the end-of-turn event at time.
        events.addElement(Packet.ofBytes(holder, (byte) 4, (byte) 0));
        short[] pos = slotPosition(holder);
        events.addElement(Packet.ofShorts(holder, (short) (pos[0] + (holder < 10 ? -1 : 1) * MainCanvas.centerX), pos[1]));
        events.addElement(Packet.ofBytes(holder, (byte) 2, (byte) 0));
        events.addElement(Packet.ofShorts(holder, pos[0], pos[1]));
        events.addElement(Packet.ofBytes(holder, (byte) 0, (byte) -1));
        events.addElement(Packet.ofByteAndLong(holder, time));
        if (events.size() == 0) {
            return null;
        }
        Packet[] packets = new Packet[events.size()];
        for (int i = 0; i < packets.length; i++) {
            packets[i] = (Packet) events.elementAt(i);
        }
        return packets;
    }

    /**
     * 构造单位离开战场的事件序列，并将其标记为已离场。
     * @param holder 单位槽位
     * @return 事件数据包
     */
    public final Packet[] buildDefeatEvents(byte holder) {
        Vector events = new Vector();
        events.addElement(Packet.ofBytes(holder, (byte) 4, (byte) 0));
        short[] pos = slotPosition(holder);
        events.addElement(Packet.ofShorts(holder, (short) (pos[0] + (holder < 10 ? -1 : 1) * MainCanvas.centerX), pos[1]));
        // Marks the unit in units as locked; the copy in unitCopies is left unchanged.
        units[holder].lockedFlag = true;
        if (events.size() == 0) {
            return null;
        }
        Packet[] packets = new Packet[events.size()];
        for (int i = 0; i < packets.length; i++) {
            packets[i] = (Packet) events.elementAt(i);
        }
        return packets;
    }

    /**
     * 打开技能的目标选择界面。
     * @param skill 选中的技能
     */
    private void startSkillEffect(Skill skill) {
        CursorPanel selector;
        (selector = new CursorPanel(this, skill.isHeal(), skill.rangeType, true)).setUserData(new Object[]{new Byte((byte) 1), skill});
        selector.findNextSelectable(1);
        selector.setListener((ActionHandler) this);
        selector.closeAndUnstack();
    }

    /**
     * 打开物品的目标选择界面。
     * @param itemCode 物品编号
     */
    private void startItemEffect(short itemCode) {
        boolean battleUsable = false;
        ItemSlot slot;
        // The cursor's last flag is set only for a kind 2 consumable that isBattleUsable.
        if ((slot = GameState.session.player.getItem(itemCode)) != null && slot.item.kind == 2
                && ((Consumable) slot.item).isBattleUsable()) {
            battleUsable = true;
        }
        CursorPanel selector;
        (selector = new CursorPanel(this, true, (byte) 1, battleUsable)).setUserData(new Object[]{new Byte((byte) 2), new Short(itemCode)});
        selector.setListener((ActionHandler) this);
        selector.findNextSelectable(2);
        selector.closeAndUnstack();
    }

    public final void handle(Container dialog) {
        // Closing a skill, item, swap or target dialog restores the confirm and back icons.
        dialog.removeFromStack();
        if (dialog.defaultType == 80 || dialog.defaultType == 93 || dialog.defaultType == 1000 || dialog.defaultType == 57) {
            setBanners(GameState.softKeyOk, GameState.softKeyBack);
        }
    }

    /**
     * 战斗每帧更新：处理按键、同步、事件队列、单机行动调度与特效。
     */
    public final void onKeyEvent(int key) {
        // lastInputTime is the battle clock for this call. During the guide it is pinned 4 seconds
        // after battleStartTime, so the clock doesn't move while the hint waits.
        lastInputTime = System.currentTimeMillis();
        if (isPowFull()) {
            lastInputTime = battleStartTime + 4000L;
        }
        handleKey(key);
        hitEffect.advance();
        super.tick();
        MainCanvas.tickEntities(GameState.units);
        MainCanvas.tickEntities(GameState.npcs);
        // Status is sent when no request is pending and either the interval has passed or packets
        // are waiting. The interval is 4000 ms networked and MainCanvas.fallbackDelay offline.
        if (!GameState.requestQueue.hasPending() && (System.currentTimeMillis() >= nextSyncTime || !GameState.hasNoPendingPackets())) {
            if (networked) {
                nextSyncTime = System.currentTimeMillis() + networkSyncInterval;
            } else {
                nextSyncTime = System.currentTimeMillis() + MainCanvas.fallbackDelay;
            }
            GameState.sendStatus();
        }
        // A valid poll result marks battleResult 4 and skips event playback for this call.
        if (MainCanvas.isValidIndex(GameState.pollResult())) {
            battleResult = 4;
        } else if (!pendingEvents.isEmpty()) {
            doneEvents.removeAllElements();
            // 按顺序推进事件；遇到与前面事件有关联的事件时停止，等前面的完成。
            events:
            for (int i = 0; i < pendingEvents.size(); i++) {
                Packet event = (Packet) pendingEvents.elementAt(i);
                // Two events run together only when both have opcode 33 and distinct known
                // targets, and neither event's area from getTargetSlots (range taken from
                // payload[10]) covers the other's target. A hit on 12 and a hit on 3 both run; a
                // second hit on 12 waits. Any other earlier event blocks all later ones until it
                // finishes.
                for (int k = 0; k < i; k++) {
                    Packet earlier = (Packet) pendingEvents.elementAt(k);
                    boolean independent;
                    check: {
                        if (earlier.targetId != event.targetId && earlier.targetId != -1 && event.targetId != -1
                                && earlier.opcode == 33 && event.opcode == 33) {
                            byte[] slots;
                            if (event.opcode == 33 && (slots = getTargetSlots(event.payload[10], (byte) event.slot)) != null) {
                                for (int n = 0; n < slots.length; n++) {
                                    if (slots[n] == earlier.targetId) {
                                        independent = false;
                                        break check;
                                    }
                                }
                            }
                            if (earlier.opcode == 33 && (slots = getTargetSlots(earlier.payload[10], (byte) earlier.slot)) != null) {
                                for (int n = 0; n < slots.length; n++) {
                                    if (slots[n] == event.targetId) {
                                        independent = false;
                                        break check;
                                    }
                                }
                            }
                            independent = true;
                        } else {
                            independent = false;
                        }
                    }
                    if (!independent) {
                        break events;
                    }
                }
                // Each admitted event advances one step per call until isFinished reports true.
                event.execute();
                if (event.isFinished()) {
                    if (!networked && battleResult == -1) {
                        byte result;
                        // Offline, the result is checked whenever an event ends, in this order: a
                        // locked player loses, an empty enemy half wins, an empty own half loses,
                        // and 35 actions is a draw.
                        if (playerUnit != null && playerUnit.lockedFlag) {
                            result = 0;
                        } else if (isRowFree(units, playerSlot < 10 ? 10 : 0, 10)) {
                            addOverlay(EffectSprite.ofImageColor(winImage, 30, 0xFF6A5A));
                            result = 1;
                        } else if (isRowFree(units, playerSlot < 10 ? 0 : 10, 10)) {
                            addOverlay(EffectSprite.ofImageColor(loseImage, 30, 0x0000FF));
                            result = 0;
                        } else if (actionCount >= 35) {
                            addOverlay(EffectSprite.ofImageColor(drawImage, 30, 0xFFFF00));
                            result = 2;
                        } else {
                            result = battleResult;
                        }
                        battleResult = result;
                        if (battleResult != -1) {
                            // A decided battle drops all queued events and leaves one finishing
                            // packet with target -1.
                            pendingEvents.removeAllElements();
                            Packet finish;
                            (finish = Packet.newEmptyPacketNeg114()).targetId = -1;
                            addEvent(finish);
                        }
                    }
                    doneEvents.addElement(event);
                }
            }
            for (int i = 0; i < doneEvents.size(); i++) {
                pendingEvents.removeElement(doneEvents.elementAt(i));
            }
            doneEvents.removeAllElements();
        }
        if (exitRequested) {
            if (Player.isSceneReady()) {
                MainCanvas.sendCommand((byte) 11);
                return;
            }
            MainCanvas.sendCommand((byte) 12);
            return;
        }
        if (!networked) {
            long now = lastInputTime;
            Pet2 companion = null;
            // The companion is read from the slot just before the player's, which is where a
            // swapped-in pet goes.
            if (playerSlot > 0) {
                companion = (Pet2) unitCopies[playerSlot - 1];
            }
            // 依次找出最早到点的行动或状态触发并执行。
            while (actionCount <= 35 && !isRowFree(unitCopies, playerSlot < 10 ? 10 : 0, 10)) {
                Pet holder = null;
                SkillEffect buff = null;
                long closestTime = -1L;
                for (int i = 0; i < unitCopies.length; i++) {
                    Pet unit;
                    if ((unit = unitCopies[i]) == null || unit.isDead()) {
                        continue;
                    }
                    // Candidate one: a player or companion under status B or C acts on its own
                    // once an interval has passed since lastTick, even with nextTick -1. On equal
                    // times, a later unit replaces an earlier pick here.
                    if (isPlayerSide(unit) && (unit.hasStatusB() || unit.hasStatusC())
                            && unit.lastTick + unit.tickInterval * 10 <= now
                            && (unit.lastTick + unit.tickInterval * 10 <= closestTime || closestTime < 0L)) {
                        closestTime = unit.lastTick + unit.tickInterval * 10;
                        buff = null;
                        holder = unit;
                    }
                    // Candidate two: a scheduled turn that is due and allowed. AI units need
                    // canUseHealing or canUseTraining; the player and companion need
                    // canUseItemType for their stored action type. This candidate and candidate
                    // three win only with strictly earlier times.
                    if (unit.nextTick > 0L && unit.nextTick <= now && (unit.nextTick < closestTime || closestTime < 0L)
                            && (!isPlayerSide(unit) && (unit.canUseHealing() || unit.canUseTraining())
                                    || unit.code == playerId && unit.canUseItemType(pendingActionType)
                                    || companionUnit != null && unit.code == companionUnit.code
                                            && unit.canUseItemType(companionActionType))) {
                        closestTime = unit.nextTick;
                        buff = null;
                        holder = unit;
                    }
                    SkillEffect due;
                    // Candidate three: a status effect whose extraTime is due.
                    if ((due = unit.nextBuffDue(now)) != null && due.extraTime <= now
                            && (due.extraTime < closestTime || closestTime < 0L)) {
                        closestTime = due.extraTime;
                        buff = due;
                        holder = unit;
                    }
                }
                if (holder == null) {
                    break;
                }
                if (buff != null) {
                    // At exactly 35 actions, pending status ticks stop as well.
                    if (actionCount == 35) {
                        break;
                    }
                    // A periodic effect still within its end time applies its ticks and calls
                    // extendTime. Any other due effect expires and emits a removal event.
                    if (buff.extraTime <= now && buff.extraTime <= buff.getEndTime() && buff.isPeriodic()) {
                        Packet[] tickEvents = buff.applyTicks(holder, now);
                        if (tickEvents != null) {
                            for (int i = 0; i < tickEvents.length; i++) {
                                addEvent(tickEvents[i]);
                            }
                        }
                        buff.extendTime();
                        continue;
                    }
                    holder.expireBuff(holder.buffs, buff, now);
                    addEvent(Packet.fromRecord(holder, buff, (byte) 1));
                    continue;
                }
                // A player under status B, C or A is forced to attack with mainSkill, and menus
                // and marks clear. Under B it picks from its own side, or idles until its next
                // interval when nobody is eligible. Under C it picks from all slots, and under A
                // it keeps the stored target.
                if (holder.code == playerId && (holder.hasStatusB() || holder.hasStatusC() || holder.hasStatusA())) {
                    clearBattleMenus();
                    markedSlots = 0;
                    pendingActionType = 1;
                    holder.nextTick = now;
                    if (holder.hasStatusB()) {
                        byte target;
                        if ((target = (byte) findRandomTarget(unitCopies, holder.petIndex / 10 * 10, 10,
                                DrawUtil.sharedRandom, holder)) < 0) {
                            addEvent(Packet.ofByteAndLong(holder.petIndex, now - battleStartTime));
                            holder.lastTick = holder.nextTick;
                            holder.nextTick = -1L;
                            continue;
                        }
                        pendingTarget = target;
                    } else if (holder.hasStatusC()) {
                        pendingTarget = (byte) findRandomTarget(unitCopies, 0, 20, DrawUtil.sharedRandom, holder);
                    }
                    pendingSkill = holder.mainSkill;
                    performUnitTurn(holder, now);
                    continue;
                }
                // The companion gets the same forced turn, but without closing menus or clearing
                // marks.
                if (companion != null && holder == companion
                        && (holder.hasStatusB() || holder.hasStatusC() || holder.hasStatusA())) {
                    holder.nextTick = now;
                    companionActionType = 1;
                    if (holder.hasStatusB()) {
                        byte target;
                        if ((target = (byte) findRandomTarget(unitCopies, holder.petIndex / 10 * 10, 10,
                                DrawUtil.sharedRandom, holder)) < 0) {
                            addEvent(Packet.ofByteAndLong(holder.petIndex, now - battleStartTime));
                            holder.lastTick = holder.nextTick;
                            holder.nextTick = -1L;
                            continue;
                        }
                        companionTarget = target;
                    } else if (holder.hasStatusC()) {
                        companionTarget = (byte) findRandomTarget(unitCopies, 0, 20, DrawUtil.sharedRandom, holder);
                    }
                    companionSkill = holder.mainSkill;
                    performUnitTurn(holder, now);
                    continue;
                }
                performUnitTurn(holder, now);
            }
        }
        long now = lastInputTime;
        // rotate is fixed once per call, so every unit with two or more effects steps shownBuff
        // together, at most every 2 seconds.
        boolean rotate = now - lastTurnTime > 2000L;
        for (int i = 0; i < units.length; i++) {
            Pet unit;
            if ((unit = units[i]) != null) {
                unit.update();
                if (!unit.isDead()) {
                    // 每 2 秒轮换一次显示在最上面的状态图标。
                    if (unit.buffs.size() >= 2 && rotate) {
                        lastTurnTime = now;
                        unit.shownBuff = (unit.shownBuff + 1) % unit.buffs.size();
                    }
                    // Units other than the player and companion whose turn time has passed get
                    // setActive(false).
                    if (unit.nextTick > 0L && unit.nextTick < now && unit != playerUnit && unit != companionUnit) {
                        unit.setActive(false);
                    }
                }
            }
        }
        // The scan runs backwards; finished effects are gathered and removed after the scan, and
        // unfinished ones update.
        for (int i = effects.size() - 1; i >= 0; i--) {
            EffectSprite effect;
            if ((effect = (EffectSprite) effects.elementAt(i)) != null) {
                if (effect.isFinished()) {
                    finishedEffects.addElement(effect);
                } else {
                    effect.update();
                }
            }
        }
        // 删除已结束的特效。
        DrawUtil.removeAll(effects, finishedEffects);
        finishedEffects.removeAllElements();
    }

    /**
     * 处理按键输入。
     * @param key 按键键码
     */
    public final void handleKey(int key) {
        // MIDP digit keys map to the shortcut buttons in the order the guide names them. Keys 1,
        // 3, 7, 9 and * give slots 0–4, 0 opens the home menu, # opens the phrases, 5 confirms,
        // and 4 and 6 switch side. Codes -6, -7 and 1000–1004 are extra keys handled the same way.
        switch (key) {
        case -7:
            openItemMenu();
            break;
        case -6:
        case 53:
        case 1004:
            handleSoftKey();
            return;
        case 35:
            doCommand(6);
            return;
        case 42:
            if (canActSide(activeSide)) {
                doCommand(4);
                return;
            }
            break;
        case 48:
            doCommand(5);
            return;
        case 49:
            if (canActSide(activeSide)) {
                doCommand(0);
                return;
            }
            break;
        case 50:
        case 1002:
            return;
        case 51:
            if (canActSide(activeSide)) {
                doCommand(1);
                return;
            }
            break;
        case 52:
        case 54:
        case 1000:
        case 1001:
            switchSide();
            return;
        case 55:
            if (canActSide(activeSide)) {
                doCommand(2);
                return;
            }
            break;
        case 56:
        case 1003:
            return;
        case 57:
            if (canActSide(activeSide)) {
                doCommand(3);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * 在玩家与伙伴之间切换当前操作方。
     */
    private void switchSide() {
        // Switching is refused when the other unit is missing or dead; otherwise the banners and
        // icons follow the new side.
        if (activeSide == 1) {
            if (companionUnit == null || companionUnit.isDead()) {
                return;
            }
            activeSide = 2;
        } else if (activeSide == 2) {
            if (playerUnit == null || playerUnit.isDead()) {
                return;
            }
            activeSide = 1;
        }
        refreshMenu();
        updateSkillIcons(activeSide);
    }

    /**
     * 根据当前操作方的状态刷新软键图标与提示。
     */
    public final void refreshMenu() {
        // Sets the banners and guide step. An isActive side shows no banners and step 2, an auto
        // side shows the manual icon and step 3, and an idle side shows confirm and back with step
        // 0.
        if (activeSide == 1) {
            if (playerUnit.isActive()) {
                setBanners(null, null);
                tutorialStep = 2;
                return;
            }
            if (GameState.isAutoBattle()) {
                setBanners(manualIcon, null);
                tutorialStep = 3;
                return;
            }
            setBanners(GameState.softKeyOk, GameState.softKeyBack);
            tutorialStep = 0;
            return;
        }
        if (activeSide == 2) {
            if (companionUnit.isActive()) {
                setBanners(null, null);
                tutorialStep = 2;
                return;
            }
            if (GameState.isCompanionAuto()) {
                setBanners(manualIcon, null);
                tutorialStep = 3;
                return;
            }
            setBanners(GameState.softKeyOk, GameState.softKeyBack);
            tutorialStep = 0;
        }
    }

    /**
     * 判断从 startSlot 起的 10 个槽位是否都已无可战斗单位。
     */
    private static boolean isRowFree(Pet[] units, int startSlot, int count) {
        // Checks exactly ten slots from startSlot whatever count says, and treats a null array or
        // a range past the end as empty. Locked units count as gone.
        if (units != null && startSlot >= 0 && startSlot + 10 <= units.length) {
            for (int i = startSlot; i < startSlot + 10; i++) {
                if (units[i] != null && !units[i].isDead() && !units[i].lockedFlag) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * 安全获取指定位置上的战斗单位。
     * @return 战斗单位，越界返回 null
     */
    public static Pet getUnit(Pet[] units, int holder) {
        if (units != null && holder >= 0 && holder < units.length) {
            return units[holder];
        }
        return null;
    }

    public final Pet getUnitAt(int idx) {
        return getUnit(units, idx);
    }

    /**
     * 计算技能施放产生的全部事件，包括状态触发、伤害、反弹、自身状态与内力消耗。
     * @return 事件数据包数组，无事件时返回 null
     */
    private Packet[] buildSkillEvents(byte unitHolder, Skill skill, byte targetSlot, Random random, long time) {
        if (skill != null && unitHolder >= 0 && unitHolder < unitCopies.length) {
            Pet unit;
            if ((unit = unitCopies[unitHolder]) == null) {
                return null;
            }
            byte[] targetSlots;
            // A target outside 0–19 produces no events.
            if ((targetSlots = getTargetSlots(skill.rangeType, targetSlot)) == null) {
                return null;
            }
            Vector events = new Vector();
            Packet[] packets;
            // The caster's own effect events come first.
            if ((packets = unit.collectEvents(unit.buffs, time, true)) != null) {
                for (int i = 0; i < packets.length; i++) {
                    events.addElement(packets[i]);
                }
            }
            if (!unit.isDead()) {
                // 对己方施放时，敌方全体对施放者增加仇恨。
                if (isSameSide(unitHolder, targetSlot)) {
                    // Each unit on the other side adds hatred toward the caster, sized by
                    // calcRecovery with 0 damage. For example, target slot 4 walks slots 10–19.
                    int slot = (1 - targetSlot / 10) * 10;
                    int hatred = ItemSlot.calcRecovery(unit, skill, 0);
                    for (int n = 0; n < 10; n++, slot++) {
                        if (unitCopies[slot] != null) {
                            unitCopies[slot].addStatBonus(unit, hatred);
                        }
                    }
                }
                // Reset for each cast; buildAttackEvents lowers it for every struck target.
                minDamage = Integer.MAX_VALUE;
                boolean hit = false;
                for (int i = 0; i < targetSlots.length; i++) {
                    byte slot;
                    Pet target;
                    // Entries of -1, empty slots and units with status D are skipped. hit records
                    // that at least one target was processed.
                    if ((slot = targetSlots[i]) <= unitCopies.length && slot >= 0 && (target = unitCopies[slot]) != null
                            && !target.hasStatusD()) {
                        Packet[] attack;
                        if ((attack = buildAttackEvents(unit, skill, target, random, time)) != null) {
                            for (int k = 0; k < attack.length; k++) {
                                events.addElement(attack[k]);
                            }
                        }
                        hit = true;
                        // 目标死亡后清除敌方对它的仇恨。
                        if (target.isDead()) {
                            // A slain target's hatred entry is cleared on the side opposite it:
                            // target 13 clears entry 3 on slots 0–9, and target 4 clears entry 4
                            // on slots 10–19.
                            int row = (target.petIndex + 10) % 20 / 10 * 10;
                            for (int n = 0; n < 10; n++, row++) {
                                if (unitCopies[row] != null) {
                                    unitCopies[row].statBonus[target.petIndex % 10] = 0;
                                }
                            }
                        }
                    }
                }
                // The caster takes the smallest reflection among its targets: reflections of 12
                // and 30 cost it 12. A zero anywhere, a heal, or no struck target leaves the
                // caster untouched.
                if (minDamage > 0 && minDamage < Integer.MAX_VALUE) {
                    unit.addHealth(-minDamage);
                    if (unit.isDead()) {
                        unit.updateBuffs(unit.buffs, time);
                    }
                    events.addElement(Packet.buildWithCount(unitHolder, (byte) 1, -minDamage, (byte) 0));
                }
                SkillEffect[] selfEffects;
                if (!unit.isDead() && (selfEffects = skill.createEffects(time)) != null) {
                    // Self effects apply only for heals or when at least one target was hit.
                    for (int i = 0; i < selfEffects.length && (skill.isHeal() || hit); i++) {
                        Packet[] applied;
                        if ((applied = GameState.buildUsePackets(unit, selfEffects[i], time)) != null) {
                            for (int k = 0; k < applied.length; k++) {
                                events.addElement(applied[k]);
                            }
                        }
                    }
                }
                // Energy is paid even when every target was skipped.
                unit.addEnergy(-skill.mpCost);
                events.addElement(Packet.buildWithCount(unitHolder, (byte) 2, -skill.mpCost, (byte) 0));
            } else {
                // A dead caster only updates its effects and loses its schedule.
                unit.updateBuffs(unit.buffs, time);
                unit.nextTick = -1L;
            }
            if (events.size() == 0) {
                return null;
            }
            Packet[] result = new Packet[events.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (Packet) events.elementAt(i);
            }
            return result;
        }
        return null;
    }

    /**
     * 计算单次攻击造成的事件：伤害、反弹、状态附加等。
     * @return 事件数据包数组，无事件时返回 null
     */
    private static Packet[] buildAttackEvents(Pet pet, Skill skill, Pet defender, Random random, long time) {
        Vector events = new Vector();
        // Dead defenders are ignored unless the skill has a special effect.
        if (defender.isDead() && !skill.hasSpecialEffect()) {
            return null;
        }
        int[] damage;
        // calcDamage returns an amount and a kind. Kind 4 ends the attack with that single packet,
        // skipping reflection, hatred and effects.
        if ((damage = ItemSlot.calcDamage(pet, skill, defender, random))[1] == 4) {
            Packet packet = Packet.buildWithCount(defender.petIndex, (byte) 1, -damage[0], (byte) 4);
            return new Packet[]{packet};
        }
        if (skill.isHeal()) {
            // Heals negate the amount, so addHealth(-amount) below raises health.
            damage[0] = -damage[0];
        } else {
            Packet[] packets;
            if ((packets = defender.collectEvents(defender.buffs, time, false)) != null) {
                for (int i = 0; i < packets.length; i++) {
                    events.addElement(packets[i]);
                }
            }
            // 按招式类型计算反弹给攻击者的比例。
            int reflect = 0;
            // The reflection percent is the defender's talent minus the attacker's matching talent
            // for the formType, floored at 0. For example, 80 damage at 20 percent reflects 16.
            if (skill.formType == 1) {
                reflect = defender.talentE - pet.talentH;
            } else if (skill.formType == 2) {
                reflect = defender.talentF - pet.talentI;
            } else if (skill.formType == 3) {
                reflect = defender.talentG - pet.talentJ;
            }
            if (reflect < 0) {
                reflect = 0;
            }
            int reflected = damage[0] * reflect / 100;
            if (minDamage > reflected) {
                minDamage = reflected;
            }
            // 受到攻击时解除昏睡。
            SkillEffect sleep;
            if ((sleep = defender.getBuff((byte) -15)) != null) {
                defender.expireBuffKey(defender.buffs, (byte) -15, time);
                Packet packet = Packet.fromRecord(defender, sleep, (byte) 1);
                events.addElement(packet);
            }
        }
        if (damage[0] != 0) {
            defender.addHealth(-damage[0]);
            if (defender.isDead()) {
                defender.updateBuffs(defender.buffs, time);
            }
            // Hatred is added only across sides.
            if (!(pet != null && defender != null ? isSameSide(pet.petIndex, defender.petIndex) : false)) {
                defender.addStatBonus(pet, ItemSlot.calcRecovery(pet, skill, damage[0]));
            }
            events.addElement(Packet.buildWithCount(defender.petIndex, (byte) 1, -damage[0], (byte) damage[1]));
        }
        SkillEffect[] targetEffects;
        if ((targetEffects = skill.createEnemyEffects(time)) != null) {
            for (int i = 0; i < targetEffects.length; i++) {
                SkillEffect effect;
                (effect = targetEffects[i]).startTime = time;
                effect.extraTime = time;
                effect.extendTime();
                if (skill.isHeal()) {
                    Packet[] applied;
                    if ((applied = GameState.buildUsePackets(defender, effect, time)) != null) {
                        for (int k = 0; k < applied.length; k++) {
                            events.addElement(applied[k]);
                        }
                    }
                } else {
                    // 命中率由等级差与精神差决定，限制在 10~100 之间，再扣除目标对应抗性。
                    int chance;
                    // Worked example: grades 20 vs 10 add 5, and spirit 50 vs 40 adds 10*100/50/2
                    // = 10, so the chance is 80 before resistance.
                    if ((chance = (pet.grade - defender.grade) / 2
                            + (pet.spiritScore - defender.spiritScore) * 100 / Math.max(pet.spiritScore, 1) / 2 + 65) < 10) {
                        chance = 10;
                    }
                    if (chance > 100) {
                        chance = 100;
                    }
                    int hitChance;
                    resist: {
                        // effectTypeA values 15 to 22 each select a resistance. A resistance of
                        // 100 or more blocks the effect outright; otherwise it is subtracted with
                        // a floor of 1, so 80 less 30 gives 50.
                        switch (-skill.effectTypeA) {
                        case -22:
                            if (defender.resistIce >= 100) {
                                hitChance = 0;
                                break resist;
                            }
                            chance -= defender.resistIce;
                            break;
                        case -21:
                            if (defender.resistPoison >= 100) {
                                hitChance = 0;
                                break resist;
                            }
                            chance -= defender.resistPoison;
                            break;
                        case -20:
                            if (defender.resistDark >= 100) {
                                hitChance = 0;
                                break resist;
                            }
                            chance -= defender.resistDark;
                            break;
                        case -19:
                            if (defender.resistLight >= 100) {
                                hitChance = 0;
                                break resist;
                            }
                            chance -= defender.resistLight;
                            break;
                        case -18:
                            if (defender.resistEarth >= 100) {
                                hitChance = 0;
                                break resist;
                            }
                            chance -= defender.resistEarth;
                            break;
                        case -17:
                            if (defender.resistWind >= 100) {
                                hitChance = 0;
                                break resist;
                            }
                            chance -= defender.resistWind;
                            break;
                        case -16:
                            if (defender.resistWater >= 100) {
                                hitChance = 0;
                                break resist;
                            }
                            chance -= defender.resistWater;
                            break;
                        case -15:
                            if (defender.resistFire >= 100) {
                                hitChance = 0;
                                break resist;
                            }
                            chance -= defender.resistFire;
                            break;
                        default:
                            break;
                        }
                        if (chance <= 0) {
                            chance = 1;
                        }
                        hitChance = chance;
                    }
                    // A full block shows as a zero-amount packet of kind 32. Otherwise the effect
                    // lands when randomRange(random, 0, 100) falls below the chance.
                    if (hitChance <= 0) {
                        events.addElement(Packet.buildWithCount(defender.petIndex, (byte) 1, 0, (byte) 32));
                    } else {
                        Packet[] applied;
                        if (DrawUtil.randomRange(random, 0, 100) < hitChance
                                && (applied = GameState.buildUsePackets(defender, effect, time)) != null) {
                            for (int k = 0; k < applied.length; k++) {
                                events.addElement(applied[k]);
                            }
                        }
                    }
                }
            }
        }
        if (events.size() == 0) {
            return null;
        }
        Packet[] result = new Packet[events.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (Packet) events.elementAt(i);
        }
        return result;
    }

    /**
     * 添加一个动画特效到覆盖层。
     * @param ae 动画效果对象
     */
    public final void addOverlay(EffectSprite ae) {
        if (ae == null) {
            return;
        }
        effects.addElement(ae);
    }

    /**
     * 判断特效列表是否为空。
     * @return true 表示已为空
     */
    public final boolean isEffectsEmpty() {
        return effects.isEmpty();
    }

    /**
     * 在指定格子上方显示一个图标动画。
     * @param slot 目标槽位
     * @param icon 图标资源
     */
    public final void showIconAt(int slot, Image icon) {
        if (icon == null) {
            return;
        }
        short[] pos;
        if ((pos = slotPosition(slot)) == null) {
            return;
        }
        EffectSprite sprite;
        (sprite = EffectSprite.ofImage(icon, 20, pos[0], pos[1] - cellHeight / 2)).anchor = 3;
        addOverlay(sprite);
    }

    /**
     * 在指定格子上显示一个数值动画（如伤害值）。
     * @param value 数值
     * @param slot 目标槽位
     * @param style 样式：1=暴击，其他=普通
     */
    public final void showDamageNumber(int value, int slot, int style) {
        short[] pos;
        if ((pos = slotPosition(slot)) == null) {
            return;
        }
        int shift = 0;
        Image[][] frames;
        // Style 1 uses one critical frame set. Other styles use two sets, small then large, with a
        // blue drop for positive values and a blood drop otherwise, and velocityY -2.
        if (style == 1) {
            (frames = new Image[1][2])[0][0] = criNumber;
            frames[0][1] = criDrop;
        } else {
            (frames = new Image[2][2])[0][0] = bleedNumberSmall;
            frames[0][1] = value > 0 ? blueDrop : bloodDropSmall;
            frames[1][0] = bleedNumber;
            frames[1][1] = value > 0 ? blueDrop : bloodDrop;
            shift = -2;
        }
        EffectSprite effect;
        (effect = EffectSprite.ofFrames(value, frames, 13, pos[0], pos[1] - cellHeight / 2)).anchor = 3;
        effect.velocityY = shift;
        addOverlay(effect);
    }

    /**
     * 在每个单位身上播放一次指定的精灵动画。
     * @param actors 单位数组
     * @param spriteSet 精灵动画
     */
    public final void spawnSprites(MovableActor[] actors, short logicHolder, boolean bEffect, SpriteSet spriteSet) {
        if (actors == null) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            MovableActor actor = actors[i];
            // Each sprite starts a quarter of the actor's height above its feet and is mirrored
            // when the actor faces direction 1. Sprite sets that aren't loaded add nothing.
            if (actor != null && spriteSet != null && spriteSet.isLoaded()) {
                int px = actor.x;
                int py = actor.y - actor.height / 4;
                Selector effect;
                (effect = new Selector(spriteSet)).x = px;
                effect.y = py;
                effect.select(0, 0, 0, actor.getDirection() == 1, true);
                addOverlay(effect);
            }
        }
    }

    /**
     * 批量刷新战斗单位的状态。
     * @param ars 单位数组
     */
    public final void refreshUnits(Pet[] ars) {
        if (ars == null) {
            return;
        }
        for (int i = 0; i < ars.length; i++) {
            refreshUnit(ars[i]);
        }
    }

    /**
     * 刷新单个战斗单位：死亡单位转为死亡外观，存活单位重新播放待机动作。
     * @param ar1 战斗单位
     */
    public final void refreshUnit(Pet ar1) {
        if (ar1 == null) {
            return;
        }
        if (ar1.isDead()) {
            resetDeadUnit(ar1);
            return;
        }
        // Living units replay play state 11.
        ar1.setPlayState(11, 0, true);
    }

    /**
     * 将单位数组中的死亡单位转为死亡外观。
     * @param ars 单位数组
     */
    public final void cleanUnits(Pet[] ars) {
        if (ars == null) {
            return;
        }
        for (int i = 0; i < ars.length; i++) {
            resetDeadUnit(ars[i]);
        }
    }

    /**
     * 死亡单位切换为死亡外观；当前操作方死亡时切换操作方并关闭菜单。
     */
    private void resetDeadUnit(Pet ar1) {
        if (ar1 != null && ar1.isDead()) {
            // A unit already on effectSheet has been handled before. Otherwise its buffs clear,
            // and if it was the unit taking input, input moves to the other side and menus close.
            if (ar1.getModel() == effectSheet) {
                return;
            }
            ar1.buffs.clear();
            if (playerUnit != null && ar1.code == playerUnit.code && activeSide == 1
                    || companionUnit != null && ar1.code == companionUnit.code && activeSide == 2) {
                markedSlots = 0;
                switchSide();
                clearBattleMenus();
            }
            ar1.setModel(effectSheet);
            ar1.play(-1);
            ar1.setPlayState(0, 0);
        }
    }

    /**
     * 关闭战斗界面之上的所有菜单。
     */
    private static void clearBattleMenus() {
        // Every stack layer above this screen's index, up to isTriggerFrame(), gets setLoopCount.
        Container screen = MainCanvas.instance.setFrame(52);
        int startLayer = MainCanvas.instance.indexOfScreen(screen);
        int total = MainCanvas.instance.isTriggerFrame();
        for (int i = startLayer + 1; i < total; i++) {
            MainCanvas.instance.setLoopCount(i);
        }
    }

    /**
     * 按技能范围类型计算受影响的槽位。
     * @param rangeType 范围类型
     * @param target 目标槽位
     * @return 槽位数组，-1 表示该位置无效；目标越界时返回 null
     */
    public static byte[] getTargetSlots(byte rangeType, byte target) {
        // Slots run 0–19; pairs (2k, 2k+1) share a row, and slot±2 is the same column one row
        // away. -1 marks an area cell that falls outside the target's side.
        if (target < 0) {
            return null;
        }
        if (target >= 20) {
            return null;
        }
        byte[] result;
        switch (rangeType) {
        case 1:
            result = new byte[1];
            result[0] = target;
            break;
        case 2:
            result = new byte[2];
            result[0] = target;
            // The target plus the cell below it; target 8 would give 10, which wraps, so that cell
            // becomes -1.
            if ((target + 2) % 10 <= 1) {
                result[1] = -1;
            } else {
                result[1] = (byte) (target + 2);
            }
            break;
        case 3:
            result = new byte[3];
            result[1] = target;
            // A column of three centred on the target: 0 gives -1, 0, 2, and 16 gives 14, 16, -1.
            result[0] = (byte) (target - 2);
            result[2] = (byte) (target + 2);
            if ((result[0] + 10) % 10 >= 8) {
                result[0] = -1;
            }
            if ((result[2] + 10) % 10 <= 1) {
                result[2] = -1;
            }
            break;
        case 4:
            result = new byte[4];
            result[0] = target;
            result[1] = (byte) (target + 2);
            result[2] = (byte) (target + 4);
            result[3] = (byte) (target + 6);
            // Up to three cells below the target. A cell whose slot mod 10 is not past target%10 +
            // 1 has wrapped, so target 4 gives 4, 6, 8, -1.
            for (int i = 1; i < result.length; i++) {
                if ((result[i] + 10) % 10 <= target % 10 + 1) {
                    result[i] = -1;
                }
            }
            break;
        case 5: {
            result = new byte[5];
            int firstHolder;
            // The target's whole column: target 13 gives 11, 13, 15, 17, 19.
            if (target < 10) {
                firstHolder = target % 2;
            } else {
                firstHolder = target % 2 + 10;
            }
            for (int i = 0; i < result.length; i++) {
                result[i] = (byte) (firstHolder + (i << 1));
            }
            break;
        }
        case 6:
            result = new byte[2];
            result[0] = target;
            // The target and its row partner: 6 with 7, or 7 with 6.
            result[1] = (byte) (target + (target % 2 == 1 ? -1 : 1));
            break;
        case 7:
            result = new byte[4];
            result[0] = target;
            // A 2×2 block with the row below; on the bottom row both lower cells become -1.
            result[1] = (byte) (target + (target % 2 == 1 ? -1 : 1));
            result[2] = (byte) (result[0] + 2);
            result[3] = (byte) (result[1] + 2);
            if ((result[2] + 10) % 10 <= 1) {
                result[2] = -1;
                result[3] = -1;
            }
            break;
        case 8: {
            result = new byte[4];
            // A column of three plus the target's row partner.
            byte[] line = getTargetSlots((byte) 3, target);
            System.arraycopy(line, 0, result, 0, line.length);
            result[3] = (byte) (target + (target % 2 == 1 ? -1 : 1));
            break;
        }
        case 9: {
            result = new byte[3];
            // The other column's cells above and below, then the target: target 4 gives 3, 7, 4.
            byte[] temp = getTargetSlots((byte) 3, (byte) (target + (target % 2 == 1 ? -1 : 1)));
            result[0] = temp[0];
            result[1] = temp[2];
            result[2] = target;
            break;
        }
        case 10: {
            result = new byte[10];
            // The target's whole side.
            int firstHolder = target < 10 ? 0 : 10;
            for (int i = 0; i < 10; i++) {
                result[i] = (byte) (firstHolder + i);
            }
            break;
        }
        default:
            result = new byte[1];
            result[0] = target;
            break;
        }
        return result;
    }

    /**
     * 返回槽位的屏幕坐标。
     * @param holder 槽位编号
     * @return [x, y] 坐标数组，越界时返回 0 号槽位的坐标
     */
    public final short[] slotPosition(int holder) {
        if (holder >= 0 && holder < 20) {
            return new short[]{gridPositions[holder << 1], gridPositions[(holder << 1) + 1]};
        }
        // Out-of-range slots fall back to slot 0's position, so this never returns null.
        return new short[]{gridPositions[0], gridPositions[1]};
    }

    /**
     * 取出指定槽位上的单位。
     * @param ars 源单位数组
     * @param holders 槽位数组
     * @param withDead 是否包含已死亡单位
     */
    public final Pet[] pickUnits(Pet[] ars, byte[] holders, boolean withDead) {
        if (holders == null || ars == null) {
            return null;
        }
        Pet[] picked = new Pet[holders.length];
        for (int i = 0; i < picked.length; i++) {
            Pet u;
            // The result has the same length as holders. Skipped cells stay null, and getUnit
            // turns -1 into null.
            if ((u = getUnit(ars, holders[i])) != null && (!u.isDead() || withDead)) {
                picked[i] = u;
            }
        }
        return picked;
    }

    /**
     * 找出己方或敌方第一个存活单位所在的槽位。
     * @param own true=己方，false=敌方
     */
    public final byte findRowSlot(boolean own) {
        return findRowSlotIn(own, units);
    }

    private byte findRowSlotIn(boolean own, Pet[] ars) {
        if (ars == null) {
            return 0;
        }
        byte slot;
        if (own) {
            // Whether this is the own or the enemy half depends on playerSlot. On the right half,
            // a type 4 unit followed by a living unit gives the next slot instead. Returns 0 when
            // no unit lives.
            slot = (byte) (playerSlot < ars.length / 2 ? 0 : ars.length / 2);
        } else {
            slot = (byte) (playerSlot < ars.length / 2 ? ars.length / 2 : 0);
        }
        for (int i = slot; i < slot + ars.length / 2; i++) {
            if (ars[i] != null && !ars[i].isDead()) {
                if (slot == ars.length / 2 && ars[i].type == 4 && ars[i + 1] != null && !ars[i + 1].isDead()) {
                    return (byte) (i + 1);
                }
                return (byte) i;
            }
        }
        return 0;
    }

    /**
     * 退出战斗时释放资源并恢复主角在地图上的状态。
     */
    public final void prepare() {
        // The packs registered by loadAssets are released by name.
        ResourcePack.unregister("/f_eff.pak");
        ResourcePack.unregister("/s_mag.pak");
        GameState.session.player.selectedIndex = -1;
        // Followers and the player return to screenX and screenY with the saved facing.
        GameState.session.player.syncFollowers(screenX, screenY, baseStat);
        GameState.session.player.x = screenX;
        GameState.session.player.y = screenY;
        GameState.session.player.clearHistory();
        GameState.session.player.buffs.clear();
        GameState.session.player.setDirection(baseStat);
        ItemSlot.refreshStats(GameState.session.player);
        GameState.session.player.play(-1);
        GameState.session.player.setHidden(false);
        for (short s = 84; s < 84 + GameState.petSlotCount; s++) {
            Pet2 pet;
            // Only pets that had a battle slot (index 0 or above) are reset.
            if ((pet = GameState.session.player.getMinion(s)) != null && pet.petIndex >= 0) {
                pet.buffs.clear();
                pet.petIndex = -1;
                pet.targetIndex = -1;
            }
        }
        GameState.session.player.clearActive();
        GameState.session.player.lockedFlag = false;
        GameState.session.player.setHeld(false);
        GameState.session.player.applyModel();
        GameState.session.player.setWalking(false);
        // Only offline battles reset the NPC stored in mapId.
        if (!networked) {
            resetBattleNpc((byte) mapId);
        }
        for (int i = 0; i < GameState.ruleCache.length; i++) {
            GameState.ruleCache[i] = null;
        }
        // A dead playerUnit clears teamMembers when companions exist.
        if (GameState.session.player.getCompanionCount() > 0 && playerUnit.isDead()) {
            GameState.session.player.teamMembers.removeAllElements();
        }
        super.prepare();
    }

    /**
     * 单机战斗时把主角战斗中的生命与内力写回。
     */
    public final void saveStats() {
        Pet actor;
        // Offline only, the copy at the session player's petIndex gives its health and energy back
        // to the player.
        if (!networked && (actor = (Player) getUnit(unitCopies, GameState.session.player.petIndex)) != null) {
            GameState.session.player.health = actor.health;
            GameState.session.player.energy = actor.energy;
        }
    }

    /**
     * 战斗结束后重置发起战斗的 NPC。
     */
    public static void resetBattleNpc(byte npcId) {
        Npc npc;
        // NPCs in state 5 are skipped. Others are unblocked, reset and set respawning with
        // spawnTime set to now.
        if ((npc = GameState.findNpcById(npcId)) != null && npc.state != 5) {
            npc.setBlocking(false);
            npc.counter = 0;
            npc.setRespawning(true);
            npc.play(-1);
            npc.spawnTime = System.currentTimeMillis();
        }
    }

    public final void addEvent(Packet c) {
        if (c == null) {
            return;
        }
        pendingEvents.addElement(c);
    }

    public final Vector getPendingPackets() {
        return pendingPackets;
    }

    /**
     * 记录一条带时间戳（以 10 毫秒为单位，相对战斗开始）的原始战斗数据。
     */
    private void queueRawPacket(byte[] data, long time) {
        if (data == null) {
            return;
        }
        // Stored in 10 ms units from battleStartTime, so 12345 ms later gives 1234. A short holds
        // up to 32767, which is 327670 ms.
        pendingPackets.addElement(new Object[]{new Short((short) (int) ((time - battleStartTime) / 10L)), data});
    }

    public final void onRefresh() {
    }

    /**
     * 获取当前操作方在指定数组中的单位。
     */
    private Pet getActiveUnit(Pet[] list) {
        // Side 1 resolves the player's index and side 2 the companion's index in units, then reads
        // that same index in list, so this works for units and unitCopies alike.
        switch (activeSide) {
        case 1:
            return unitAt(list, indexOfPlayer());
        case 2: {
            int petSlot = -1;
            MovableActor companion;
            if (units != null && (companion = GameState.session.player.partner) != null) {
                for (int i = 0; i < units.length; i++) {
                    if (units[i] != null && units[i].type == 4 && units[i].code == companion.code) {
                        petSlot = i;
                        break;
                    }
                }
            }
            return unitAt(list, petSlot);
        }
        default:
            return null;
        }
    }

    private static Pet unitAt(Pet[] list, int index) {
        if (list != null && index >= 0 && index < list.length) {
            return list[index];
        }
        return null;
    }

    /**
     * 判断两个槽位是否属于同一方。
     */
    private static boolean isSameSide(int first, int second) {
        // Same side means the same tens digit: 3 and 7 match, 9 and 10 don't.
        if (first / 10 == second / 10) {
            return true;
        }
        return false;
    }

    /**
     * 统计从 startSlot 起 10 个槽位中可战斗的单位数量。
     */
    public static int countAlive(Pet[] ars, int startSlot) {
        // Needs startSlot + 10 to be within the array; locked units don't count.
        int alive = 0;
        int end = startSlot + 10;
        for (int i = startSlot; i < end; i++) {
            if (ars[i] != null && !ars[i].isDead() && !ars[i].lockedFlag) {
                alive++;
            }
        }
        return alive;
    }

    /**
     * 执行快捷格指令：0~4 为技能或物品快捷格，5 打开系统菜单，6 打开快捷语。
     */
    private void doCommand(int slotIndex) {
        // During the guide only button 0 works, and it replaces the box with the targeting hint
        // before continuing.
        if (isPowFull()) {
            if (slotIndex != 0) {
                return;
            }
            messageBox.duration = 0;
            String text = "选择攻击的目标，按确定键攻击！";
            String[] lines = DrawUtil.wrap(text, DrawUtil.font, textWidth);
            int boxHeight = Math.min(Packet.BUFFER_SIZE2, lines.length * DrawUtil.lineHeight);
            messageBox = EffectSprite.ofLabels(lines, -1, (MainCanvas.screenWidth - textWidth) / 2,
                    MainCanvas.screenHeight * 3 / 5, textWidth, boxHeight, -1, -1);
            addOverlay(messageBox);
        }
        if (slotIndex == 5) {
            MainCanvas.instance.openHome();
            return;
        }
        if (slotIndex == 6) {
            // The phrases are the session player's non-blank hintTexts, with Back appended.
            String[] phrases = GameState.session.player.hintTexts;
            Vector list = new Vector();
            for (int i = 0; i < phrases.length; i++) {
                if (phrases[i] != null && phrases[i].trim().length() > 0) {
                    list.addElement(phrases[i]);
                }
            }
            int size;
            String[] labels = new String[(size = list.size()) + 1];
            for (int i = 0; i < size; i++) {
                labels[i] = (String) list.elementAt(i);
            }
            labels[size] = "返回";
            Container menu;
            (menu = new ChoiceDialog(204, labels, null, true)).setListener((ActionHandler) this);
            menu.closeAndUnstack();
            return;
        }
        int kind;
        int code;
        // A shortcut click stores the highlighted index: selectedIndex for the player, targetIndex
        // for the companion.
        if (activeSide == 1) {
            kind = playerUnit.teamSlots[0][slotIndex];
            code = playerUnit.teamSlots[1][slotIndex];
            if (kind == 1 || kind == 2) {
                playerUnit.selectedIndex = slotIndex;
            }
        } else {
            if (activeSide != 2) {
                return;
            }
            kind = companionUnit.teamSlots[0][slotIndex];
            code = companionUnit.teamSlots[1][slotIndex];
            if (kind == 1 || kind == 2) {
                companionUnit.targetIndex = slotIndex;
            }
        }
        switch (kind) {
        case 1: {
            Pet unit;
            Skill skill;
            if ((skill = (unit = getActiveUnit(units)).getBuffSkill((short) code)) == null) {
                return;
            }
            // Skills check energy first, then canLearn, and each failure shows its own message.
            if (skill.mpCost > unit.energy) {
                MainCanvas.instance.showMessage("当前内力不够！");
                return;
            }
            if (!unit.canLearn(skill)) {
                MainCanvas.instance.showMessage("技能" + skill.name + "不能使用！");
                return;
            }
            setBanners(null, null);
            startSkillEffect(skill);
            return;
        }
        case 2: {
            ItemSlot slot;
            if ((slot = GameState.session.player.findItemByCode(code)) == null) {
                return;
            }
            // The item is found by code, then passed to startItemEffect through its indexOfItem
            // position.
            short itemCode = GameState.session.player.indexOfItem(slot.item);
            setBanners(null, null);
            startItemEffect(itemCode);
            return;
        }
        default:
            return;
        }
    }

    public final void onSelect(UiComponent bu) {
    }

    /**
     * 在指定坐标处绘制一个状态图标。
     * @param effect 状态效果
     * @param x 绘制 x 坐标
     * @param y 绘制 y 坐标
     */
    private void paintStatusIcon(Graphics graphics, SkillEffect effect, int x, int y) {
        if (effect == null) {
            return;
        }
        Image frame;
        int w = (frame = GameState.skillIconBase).getWidth();
        int h = frame.getHeight();
        // Each listed type draws the blank frame and a centred icon, and some add statusIcons[1]
        // or [0] anchored bottom-left at the frame's corner. Types not listed draw nothing.
        switch (effect.type) {
        case -22:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[7], x + w / 2, y + h / 2, 3);
            return;
        case -21:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[6], x + w / 2, y + h / 2, 3);
            return;
        case -20:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[2], x + w / 2, y + h / 2, 3);
            return;
        case -19:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[8], x + w / 2, y + h / 2, 3);
            return;
        case -18:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[8], x + w / 2, y + h / 2, 3);
            return;
        case -17:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[11], x + w / 2, y + h / 2, 3);
            return;
        case -16:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[9], x + w / 2, y + h / 2, 3);
            return;
        case -15:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[10], x + w / 2, y + h / 2, 3);
            return;
        case -13:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[2], x + w / 2, y + h / 2, 3);
            graphics.drawImage(statusIcons[1], x, y, 36);
            return;
        case -11:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[1], x + w / 2, y + h / 2, 3);
            graphics.drawImage(statusIcons[1], x, y, 36);
            return;
        case -5:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[5], x + w / 2, y + h / 2, 3);
            graphics.drawImage(statusIcons[1], x, y, 36);
            return;
        case -4:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[4], x + w / 2, y + h / 2, 3);
            graphics.drawImage(statusIcons[1], x, y, 36);
            return;
        case -2:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[4], x + w / 2, y + h / 2, 3);
            graphics.drawImage(statusIcons[1], x, y, 36);
            return;
        case -1:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[0], x + w / 2, y + h / 2, 3);
            graphics.drawImage(statusIcons[1], x, y, 36);
            return;
        case 1:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[1], x + w / 2, y + h / 2, 3);
            graphics.drawImage(statusIcons[0], x, y, 36);
            return;
        case 10:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[2], x + w / 2, y + h / 2, 3);
            graphics.drawImage(statusIcons[0], x, y, 36);
            return;
        case 19:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[4], x + w / 2, y + h / 2, 3);
            return;
        case 21:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[5], x + w / 2, y + h / 2, 3);
            return;
        case 22:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[1], x + w / 2, y + h / 2, 3);
            graphics.drawImage(statusIcons[0], x, y, 36);
            return;
        case 23:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[13], x + w / 2, y + h / 2, 3);
            return;
        case 26:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[0], x + w / 2, y + h / 2, 3);
            return;
        case 27:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[16], x + w / 2, y + h / 2, 3);
            return;
        case 28:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[0], x + w / 2, y + h / 2, 3);
            graphics.drawImage(statusIcons[0], x, y, 36);
            return;
        case 30:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[3], x + w / 2, y + h / 2, 3);
            graphics.drawImage(statusIcons[0], x, y, 36);
            return;
        case 32:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[18], x + w / 2, y + h / 2, 3);
            return;
        case 33:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[17], x + w / 2, y + h / 2, 3);
            return;
        case 60:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[4], x + w / 2, y + h / 2, 3);
            graphics.drawImage(statusIcons[0], x, y, 36);
            return;
        case 61:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[5], x + w / 2, y + h / 2, 3);
            graphics.drawImage(statusIcons[0], x, y, 36);
            return;
        case 65:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(skillIcons[17], x + w / 2, y + h / 2, 3);
            return;
        default:
            break;
        }
    }

    /**
     * 判断指定的战斗单位是否为玩家本人或其伙伴。
     * @param pet 战斗单位
     */
    public final boolean isPlayerSide(Pet pet) {
        if (pet == null) {
            return false;
        }
        // Matches by code, so a unit counts only if it is the player or the current companion.
        if (pet.code != playerId && (companionUnit == null || pet.code != companionUnit.code)) {
            return false;
        }
        return true;
    }

    /**
     * 手动控制的玩家和伙伴（未开自动）等待指令，不按行动间隔自动排下一次行动。
     */
    public final boolean isPaused(Pet pet) {
        if (pet.code == playerId) {
            return !GameState.isAutoBattle();
        }
        // Only the current type 4 companion counts as waiting, and only when companion auto is
        // off.
        return companionUnit != null && pet.type == 4 && pet.code == companionUnit.code && !GameState.isCompanionAuto();
    }

    /**
     * 返回当前动画特效列表。
     * @return 动画效果列表
     */
    public final Vector getEffects() {
        return effects;
    }

    /**
     * 判断指定槽位的单位是否置于最上层绘制。
     */
    private boolean isMarked(int i) {
        if ((flagBits & 1 << i) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 设置或清除指定槽位的最上层绘制标记。
     */
    public final void setMarked(int i, boolean marked) {
        if (marked) {
            flagBits |= 1 << i;
            return;
        }
        flagBits &= ~(1 << i);
    }

    private void setBanners(Image left, Image right) {
        leftBanner = left;
        rightBanner = right;
    }

    static Image getOkIcon(BattleScreen screen) {
        return screen.okIcon;
    }

    static Image getBackIcon(BattleScreen screen) {
        return screen.backIcon;
    }

    /**
     * 在目标所在方中找出技能范围内命中存活单位最多的槽位。
     */
    static byte findBestTarget(BattleScreen screen, Skill skill, byte slot) {
        byte start;
        // Scans the side opposite slot and returns the cell whose range covers the most living
        // units. Ties keep the first such cell, and if nothing is hit the result is the first slot
        // of that side; for example, slot 2 picks among 10–19.
        byte best = start = (byte) ((1 - slot / 10) * 10);
        int most = 0;
        for (byte s = start; s < start + 10; s++) {
            Pet[] hit;
            if (skill == null) {
                hit = null;
            } else if (s >= 0 && s < 20) {
                hit = screen.pickUnits(screen.units, getTargetSlots(skill.rangeType, s), false);
            } else {
                hit = null;
            }
            int alive = 0;
            if (hit != null) {
                for (int i = 0; i < hit.length; i++) {
                    if (hit[i] != null && !hit[i].isDead()) {
                        alive++;
                    }
                }
            }
            if (most < alive) {
                most = alive;
                best = s;
            }
        }
        return best;
    }

    static boolean checkPowFull(BattleScreen screen) {
        return screen.isPowFull();
    }

    static Image[] getMenuIcons(BattleScreen screen) {
        return screen.menuIcons;
    }

    static void clearMarks(BattleScreen screen) {
        screen.markedSlots = 0;
    }

    static void markSlot(BattleScreen screen, int i) {
        // Sets one bit of markedSlots, and paint draws hitEffect at that slot.
        screen.markedSlots |= 1 << i;
    }

    static void callCommand(BattleScreen screen, int i) {
        screen.doCommand(i);
    }

    static EffectSprite getMessageBox(BattleScreen screen) {
        return screen.messageBox;
    }
}
