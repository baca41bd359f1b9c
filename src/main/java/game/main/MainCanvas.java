/*
 * Drives the game on one full-screen canvas. run() loops at about twenty frames a second, takes
 * one key per frame and calls dispatchScreenEvent with phase 2 for the current screenState.
 * paint() calls the same method with phase 4 and then draws the containers on dialogStack. When
 * phase 2 returns a nonzero state that differs from the current one, phase 3 runs on the old state
 * and phase 1 on the new one, so each numbered state has enter, update, leave and paint branches.
 * Dialogs report back through handle(Container, UiComponent, int), which picks a branch by the
 * dialog's defaultType and mostly answers by queuing Packets through pushScreen or pushScreens.
 * Shared data lives in static GameState fields, which the loop thread and the key callbacks both
 * read and write.
 */
package game.main;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.ActionHandler;
import unnamed.Animation;
import unnamed.BagScreen;
import unnamed.BitmapFont;
import unnamed.BitmapText;
import unnamed.ChatForm;
import unnamed.ChatMessage;
import unnamed.ChoiceDialog;
import unnamed.ConfirmDialog;
import unnamed.Consumable;
import unnamed.Container;
import unnamed.DetailScreen;
import unnamed.Dialog;
import unnamed.DrawUtil;
import unnamed.Emotion;
import unnamed.EquipScreen;
import unnamed.Equipment;
import unnamed.FriendListScreen;
import unnamed.GameState;
import unnamed.GridPanel;
import unnamed.GuildDonateScreen;
import unnamed.GuildInfoScreen;
import unnamed.GuildMemberScreen;
import unnamed.GuildPanel;
import unnamed.GuildRecord;
import unnamed.GuildSeatScreen;
import unnamed.HorizontalMenu;
import unnamed.InputForm;
import unnamed.Item2;
import unnamed.Item3;
import unnamed.ItemData;
import unnamed.ItemSlot;
import unnamed.LoginScreen;
import unnamed.MailCompose;
import unnamed.MailScreen;
import unnamed.MarqueeLabel;
import unnamed.Menu;
import unnamed.MovableActor;
import unnamed.Navigator;
import unnamed.Npc;
import unnamed.PayForm;
import unnamed.Pet;
import unnamed.Pet2;
import unnamed.Player;
import unnamed.PlayerUnit;
import unnamed.ProgressBar;
import unnamed.QuestInfo;
import unnamed.Refreshable;
import unnamed.ResourcePack;
import unnamed.RichText;
import unnamed.Selector;
import unnamed.ServerSelectScreen;
import unnamed.SkillEffect;
import unnamed.SkillScreen;
import unnamed.SpriteSet;
import unnamed.StallScreen;
import unnamed.TaskScreen;
import unnamed.TileMap;
import unnamed.TitleScreen;
import unnamed.UiComponent;
import unnamed.WorldMapPage;

/**
 * 游戏主画面,管理游戏循环,屏幕状态和所有Screen分发。
 * Main game canvas. The single live canvas is reachable through the static instance, which the
 * static helpers here use to open dialogs.
 */
public final class MainCanvas extends Canvas
        implements ActionHandler, Runnable, ActionListener {

    // ==================== 静态变量 ====================

    /** 实例单例 */
    public static MainCanvas instance = null;

    // ==================== 实例变量 ====================

    private Vector dialogStack = new Vector();

    /**
     * Screen size and centre, filled in by the constructor from getWidth and getHeight. Layout
     * code in this class computes positions from these statics, so they only hold real values once
     * a MainCanvas has been built.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int centerX = 0;
    public static int centerY = 0;
    /**
     * Layout width picked by the constructor: 208 when the screen is at least 208 wide and 220
     * high, otherwise 176.
     */
    private static int layoutWidth = 0;
    /**
     * Set together with layoutWidth: 220 for the large layout, otherwise the screen height capped
     * at 208. For example, a 176x180 screen gives 180 and a 176x220 screen gives 208.
     */
    private static int frameCounter = 0;
    /**
     * Key currently held down. keyPressed sets it and keyReleased clears it. State 11 reads it
     * every frame for continuous walking, while keyQueue hands each press to one frame only.
     */
    private static int keyState = 0;
    /** 按键队列,每帧取出一个 */
    private static int[] keyQueue = new int[1];
    /** 按键队列读位置 */
    private static int keyQueueHead = 0;
    /**
     * Write index of keyQueue. With a one-slot queue, both indices stay 0, so the queue holds only
     * the latest press until run() takes it.
     */
    private static int keyQueueTail = 0;
    /**
     * One-slot ring read and zeroed at the start of every dispatchScreenEvent call. Its value is
     * held in queuedKey for that call.
     */
    private static int[] eventQueue = new int[1];
    /**
     * Read index of eventQueue. It wraps modulo the queue length, so with one slot it stays 0.
     */
    private static int eventQueueIndex = 0;
    /** 当前屏幕状态,为 99 时退出主循环 */
    public static int screenState = 2;
    /**
     * Soft-key commands recorded by pushScreen(Container). Their codes are kept in dirX and dirY.
     */
    private static Command leftCommand = null;
    private static Command rightCommand = null;
    /**
     * Code of the left command as returned by commandToCode. -1 stands for no command. dirY holds
     * the same for the right command.
     */
    private static byte dirX = -1;
    private static byte dirY = -1;
    /**
     * Time the current chat strip was taken from the queue. advance() leaves the strip alone until
     * one second after this.
     */
    private long elapsedTime = 0;
    /**
     * Wrapped rows of the chat message shown along the bottom edge, or null when no message is
     * showing. paint() draws them over a backdrop strip.
     */
    private RichText[] infoRows = null;
    /**
     * Summed line height of infoRows in pixels. paint() starts the strip at screenHeight minus
     * this value, so the rows end at the bottom edge.
     */
    private int animationPhase = 0;
    /**
     * 36x36 ARGB pixel buffer. The static block fills it, and state 44 turns it into
     * GameState.maskImage with Image.createRGBImage.
     */
    private static int[] cache = null;
    /**
     * X position of the scrolling system banner. It starts at screenWidth, moves left 6 pixels per
     * frame in getLoopCount and is reset to screenWidth for the next line.
     */
    private int headerOffset = 0;
    /**
     * Stage of the map loader in runStep. Entering state 12 resets it to 0, and it advances one
     * stage per frame up to 3.
     */
    private int scrollOffset = 0;
    /**
     * Y position of the progress bar and loading animation. The constructor sets it to
     * screenHeight - 8 - fontHeight - 10. For example, a 208-pixel screen with a 12-pixel font
     * gives 178.
     */
    private int bottomY = 0;
    /**
     * Looping loading animation. loadTips creates it and unloadTips clears it. paintLoading
     * advances and draws it only while it is non-null.
     */
    public static Animation dialogManager = null;
    /**
     * Ids of the logo images shown in state 2, in display order. Id n loads /logo<n>.png, so {2,
     * 0} shows /logo2.png and then /logo0.png.
     */
    private static int[] stateCodes;
    /**
     * Logo image currently shown in state 2. The state's leave phase drops it.
     */
    private Image backBuffer = null;
    /**
     * Index into stateCodes of the next logo to load. State 2 ends the logo sequence once it
     * reaches stateCodes.length.
     */
    private int bufferHeight = 0;
    /**
     * Time the last logo was loaded. State 2 loads the next one 1.5 seconds later.
     */
    private long lastFrameTime = 0;
    /**
     * Title screen created when state 1 is entered and released when it is left.
     */
    public TitleScreen activeView = null;
    /**
     * /title.png, drawn centred by paintBackground during state 1 and dropped when state 1 or
     * state 19 is entered or left.
     */
    private Image backdrop = null;
    /**
     * Wrapped rows of one random line from /tips.dat, shown in the tips box while a loading state
     * is active.
     */
    private RichText[] loadingTexts = null;
    /**
     * Height of the tips box in paintLoading: four font lines plus 4 pixels. For example, a
     * 12-pixel font gives 52.
     */
    private static int barHeight = 4 + (DrawUtil.fontHeight << 2);
    /**
     * RGB colours of the horizontal bands on the loading screen. Band 0 lies just inside the top
     * and bottom tile rows, and each further index moves toward the middle.
     */
    private int[] bandColors = { 4544859, 5594714, 6185558, 6841941, 7105110 };
    /**
     * Colours used by paintLoading: index 0 for the box title, 1 for the outer border, 2 for the
     * inner border, 3 for the text area and 4 for the tip text.
     */
    private int[] accentColors = { 11390284, 11116393, 3619904, 4544859, 16183514 };
    /**
     * Vertical step between buff icons in paintSkillIcons. Icon b is drawn this many pixels times
     * b below the top of the column.
     */
    public static int frameCount = 0;
    /**
     * Time after which state 11 sends the next periodic status request. updateTimeout sets it, and
     * pushScreens sets it again after each explicit request.
     */
    private static long nextAutoMoveTime = 0;
    /**
     * Milliseconds until the next periodic status while the player is not moving.
     */
    public static int fallbackDelay = 8000;
    /**
     * Milliseconds until the next periodic status while the player is moving. updateTimeout picks
     * between this and fallbackDelay.
     */
    private static int idleDelay = 5000;
    /**
     * Number of step packets queued since the last position report. setPaused forces a report once
     * it reaches bufferSize and then resets it to 0.
     */
    public static int actionCount = 0;
    /**
     * Time of the last position report sent by setPaused. Unforced reports wait until lastTouchX
     * milliseconds have passed since then.
     */
    private static long lastInputTime = 0;
    /**
     * Minimum gap in milliseconds between unforced position reports in setPaused.
     */
    private static int lastTouchX = 5000;
    /**
     * Number of queued steps that forces a position report in setPaused, even without the force
     * flag.
     */
    private static int bufferSize = 16;
    /**
     * Passed to MovableActor.directionToOffset and keyToOffset along with the direction or held
     * key.
     */
    private static byte animFlag = 6;
    /**
     * Battle being loaded in state 21 and run in state 20. The leave phase of state 20 clears it
     * after reading its pending action.
     */
    public static BattleScreen activePursuit = null;
    /**
     * Progress bar shown by the loading states. It is opened on entry and removed on exit.
     */
    private ProgressBar activeRoot = null;
    /** 当前这一秒内已运行的帧数 */
    private int cursor = 0;
    /** 帧数统计窗口的起始时间 */
    private long fpsWindowStart = 0;
    /**
     * Text input form currently on the display. On event 4, handle() takes its text through
     * InputForm.getInput and switches the display back to this canvas.
     */
    public InputForm inputPanel = null;
    /**
     * Scrolling label drawn by paint() while chatVisible is set. showChatText creates it on first
     * use.
     */
    private MarqueeLabel overlay = null;
    private boolean chatVisible = false;
    private static int errorCode = 0;
    /**
     * Counter raised by every loadTips call. It wraps back to 0 after passing 10000.
     */
    private static int loadCount;

    static {
        // Sized for the 36x36 mask that state 44 builds from this buffer.
        cache = new int[36 * 36];
        for (int i = 0; i < cache.length; i++) {
            // Every pixel gets the same ARGB value.
            cache[i] = -1308025033;
        }

        // These statics are set again to the same values their declarations already give them.
        dialogManager = null;
        // Logo id list used by state 2. Its length decides how many logos are shown.
        stateCodes = new int[] { 2, 0 };
        barHeight = 4 + (DrawUtil.fontHeight << 2);
        frameCount = 0;
        nextAutoMoveTime = 0;
        fallbackDelay = 8000;
        idleDelay = 5000;
        actionCount = 0;
        lastInputTime = 0;
        lastTouchX = 5000;
        bufferSize = 16;
        animFlag = 6;
        activePursuit = null;
        errorCode = 0;
    }

    /**
     * Reads the display size and the JAD attributes into statics. The game loop starts only when
     * run() is called.
     */
    public MainCanvas() {
        // Full-screen mode is set first so that getWidth and getHeight below cover the whole
        // display, including the soft-key area.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Halving by shift: a 176x208 screen gives a centre of (88, 104).
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        // 布局宽度：根据屏幕大小选择布局模式
        // 大布局(208) vs 窄布局(176)
        if (screenWidth >= 208 && screenHeight >= 220) {
            layoutWidth = 208;
            frameCounter = 220;
        } else {
            layoutWidth = 176;
            frameCounter = (screenHeight < 208) ? screenHeight : 208;
        }

        // Leaves room below the progress bar for one text line plus 18 pixels of margin. For
        // example, a 220-pixel screen with a 12-pixel font gives 190.
        bottomY = screenHeight - 8 - DrawUtil.fontHeight - 10;
        // The first system banner starts just past the right edge and scrolls in from there.
        headerOffset = screenWidth;

        // 读取 JAD 中的 CP 与 UA 属性,缺省时使用默认值
        GameState.channel = ((MIDlet) (MainMIDlet.instance)).getAppProperty("CP");
        // A missing CP attribute falls back to "0", so GameState.channel is never null after
        // construction.
        if (GameState.channel == null) {
            GameState.channel = "0";
        }
        GameState.agent = ((MIDlet) (MainMIDlet.instance)).getAppProperty("UA");
        // A missing UA attribute falls back to a fixed agent string.
        if (GameState.agent == null) {
            GameState.agent = "N73";
        }
        // SERVER in the JAD, when present, replaces the fixed server list.
        String server = ((MIDlet) (MainMIDlet.instance)).getAppProperty("SERVER");
        if (server != null) {
            // With a SERVER attribute, the server list holds only that one address, so the
            // failover loop in the login handler has nothing else to try.
            GameState.serverUrls = new String[] { server };
            GameState.serverUrl = server;
        }
        // PROXY in the JAD, when present, replaces the fixed WAP gateway address.
        String proxy = ((MIDlet) (MainMIDlet.instance)).getAppProperty("PROXY");
        if (proxy != null) {
            GameState.proxyUrl = proxy;
        }
    }

    // 游戏主循环
    public final void run() {
        // Runs the enter phase of the starting state (2, the logo sequence) before the first
        // frame.
        dispatchScreenEvent(screenState, 1, 0, null);

        // State 99 ends the loop. Once the loop ends, the request worker is stopped and the MIDlet
        // is destroyed.
        while (screenState != 99) {

            // cursor counts frames in a one-second window. When more than 1000 ms have passed
            // since fpsWindowStart, it restarts at 1 and the window restarts at now.
            if (fpsWindowStart + 1000L < System.currentTimeMillis()) {
                cursor = 1;
                fpsWindowStart = System.currentTimeMillis();
            } else {
                cursor++;
            }

            try {
                // Taken at the start of the frame so the sleep below can subtract the time the
                // frame took.
                long frameStart = System.currentTimeMillis();

                // Takes the pending key press and zeroes its slot, so each press reaches exactly
                // one frame.
                int key = keyQueue[keyQueueHead];
                keyQueue[keyQueueHead] = 0;
                keyQueueHead = (keyQueueHead + 1) % keyQueue.length;

                // 分发按键帧事件,返回值非零且不同于当前状态时切换屏幕
                int result = dispatchScreenEvent(screenState, 2, key, null);
                if (result != 0 && result != screenState) {
                    dispatchScreenEvent(screenState, 3, 0, null);
                    // The low byte of result is the new state, and the second byte is passed as
                    // the key argument of the new state's enter phase. For example, result 0x020B
                    // leaves the current state, enters state 11 and passes 2.
                    screenState = result & 0xFF;
                    dispatchScreenEvent(screenState, 1,
                            (result >> 8) & 0xFF, null);
                }

                // repaint followed by serviceRepaints paints at once on this thread, so the frame
                // is on screen before the sleep is measured.
                repaint();
                serviceRepaints();

                // 帧率控制:50ms/帧 = 20fps,最少休眠 10ms
                long elapsed = System.currentTimeMillis() - frameStart;
                // Targets 50 ms per frame but always sleeps at least 10 ms. A frame that took 35
                // ms sleeps 15 ms, and one that took 60 ms still sleeps 10 ms.
                long sleep = Math.max(10L, 50L - elapsed);
                DrawUtil.sleep(sleep);

            } catch (Exception ex) {
                // An exception thrown during a frame becomes a type 7 chat message holding the
                // state number and the exception text. It is routed to chat, shown as a dialog,
                // and the loop goes on with the next frame.
                ChatMessage message = ChatMessage.create((byte) 7,
                        "[" + screenState + "]\u9519\u8BEF:" + ex.toString(),
                        -1, "", (byte) 0);
                GameState.routeChatMessage(message);
                showItemInfo(message.toRichText());
            }
        }

        // 退出前停止后台任务
        if (GameState.requestQueue != null) {
            // The worker is told to stop and woken so it returns, and the one-second pause gives
            // it time to finish before the MIDlet is destroyed.
            GameState.requestQueue.running = false;
            // wakeWorker lets a worker that is blocked waiting for work see running == false and
            // return.
            GameState.requestQueue.wakeWorker();
        }
        DrawUtil.sleep(1000L);
        ((MIDlet) (MainMIDlet.instance)).notifyDestroyed();
    }

	/**
	 * Runs one phase of one screen state: 1 enters, 2 updates with this frame's key, 3 leaves and
	 * 4 paints with g. It returns a state number requested during phase 2, 99 for state 99, or 0
	 * for no change. run() and paint() are its only callers.
	 */
	private int dispatchScreenEvent(int state, int phase, int keyCode, Graphics g)
	{
		// The read slot is cleared right away, so the queued value is seen by only one call.
		int queuedKey = eventQueue[eventQueueIndex];
		eventQueue[eventQueueIndex] = 0;
		eventQueueIndex = (eventQueueIndex + 1) % eventQueue.length;
		
		if(phase == 2)
		{
			// Each frame first refreshes the bottom chat strip and scrolls the top system banner,
			// whatever the state.
			advance();
			getLoopCount();
			int next;
			// A state change waiting in GameState comes before anything else. isValidIndex rejects
			// 0 and the current state, so only a real change returns early.
			if(isValidIndex(next = GameState.pollResult()))
			{
				return next;
			}
			// While GameState reports pending results, the frame stops here. Dialogs, the map and
			// movement all wait until the results have been handled.
			if(!GameState.hasNoPendingResults())
			{
				return 0;
			}
			if(!dialogStack.isEmpty())
			{
				// Every stacked container gets onKeyEvent each frame. Those below the top get key
				// 0, so they run their per-frame work without acting on the press.
				for (int index = 0; index < dialogStack.size(); index++)
				{
					Container container = (Container)dialogStack.elementAt(index);
					if (index == dialogStack.size() - 1)
					{
						// only the top dialog receives the key
						if (container != null)
						{
							container.onKeyEvent(keyCode);
						}
						// Clearing keyCode, queuedKey and keyState after the top dialog takes the
						// key stops the same press from also moving the player or firing map
						// shortcuts below.
						keyCode = 0;
						queuedKey = 0;
						keyState = 0;
					}
					else
					{
						container.onKeyEvent(0);
					}
				}
			}
			// Checked again because handling a dialog's key may have queued new results. Returning
			// 0 then skips the state's own update for this frame.
			if (!GameState.hasNoPendingResults())
			{
				return 0;
			}
		}
		switch(state)
		{
			// Title state. Entering resets the session, clears the stack, loads /title.png,
			// creates a fresh GameState and its channels, restores any saved login, and opens
			// TitleScreen. Leaving releases the title screen and image and clears the stack.
			case 1:  
				switch(phase)
				{
					case 1: 
						resetSession();
						dialogStack.removeAllElements();
						actionCount = 0;
						backdrop = DrawUtil.loadImage("/title.png");
						GameState.session = new GameState();
						GameState.initChannels();
						// Must run after the new GameState exists, because it fills
						// GameState.savedAccount and savedPassword.
						loadAppInfo();
						activeView = new TitleScreen();
						activeView.closeAndUnstack();
						break;
					case 2: 
						break;
					case 3: 
						activeView = null;
						backdrop = null;
						// Clears every stacked container so the next state starts with an empty
						// stack.
						getMaxHeight();
						break;
				}
				break;
			// Logo sequence. Entering resets the logo index. Update loads the next logo every 1.5
			// seconds or skips ahead. Paint draws the current logo centred on white.
			case 2: 
				switch(phase)
				{
					case 1: 
						bufferHeight = 0;
						break;
					case 2: 
						// Logo sequence: once every id in stateCodes has been shown, or a skip key
						// (1004 or 53) is pressed, state 44 is requested to load resources.
						if (bufferHeight >= stateCodes.length)
						{
							sendCommand((byte)44);
							break;
						}
						// Key 53 (the 5 key) and 1004 (the internal fire code from keyPressed)
						// both skip the remaining logos.
						if ((keyCode == 1004) || (keyCode == 53))
						{
							sendCommand((byte)44);
							break;
						}
						long now;
						// lastFrameTime is 0 the first time, so the first logo loads on the first
						// update. After that, each logo stays on screen for at least 1.5 seconds.
						if (lastFrameTime + 1500L < (now = System.currentTimeMillis()))
						{
							backBuffer = DrawUtil.loadImage("/logo" + stateCodes[bufferHeight] + ".png");
							bufferHeight += 1;
							lastFrameTime = now;
						}
						break;
					case 3: 
						backBuffer = null;
						break;
					case 4: 
						fillBackground(g, 16777215);
						if (backBuffer != null) {
							// Anchor 3 is HCENTER | VCENTER, so the logo is centred on the screen.
							g.drawImage(backBuffer, centerX, centerY, 3);
						}
						break;
				}
				break;
			// Login form state. The form is built from the saved account and password, and this
			// canvas listens for its events. The form's results are handled by the case 30 branch
			// of handle().
			case 4: 
				switch(phase)
				{
					case 1: 
						Container loginScreen;
						(loginScreen = new LoginScreen(GameState.savedAccount, GameState.savedPassword)).setListener(this);
						loginScreen.closeAndUnstack();
						break;
					case 2: 
						break;
					case 3: 
						getMaxHeight();
						break;
				}
				break;
			// Login request state. Entering opens a progress bar, picks a tip and sends the login
			// packet through Navigator.loadWhile with that bar. Leaving removes the bar and the
			// tip. Paint shows the loading screen.
			case 5: 
				switch(phase)
				{
					case 1: 
						activeRoot = openPanel(centerX / 2, bottomY, centerX, 8);
						loadTips();
						// The login packet carries the saved account and password and an empty
						// third field.
						Navigator.loadWhile(GameState.buildPacketRequest(Packet.ofLogin(GameState.savedAccount, GameState.savedPassword, "")), activeRoot);
						break;
					case 2: 
						break;
					case 3: 
						activeRoot.removeFromStack();
						unloadTips();
						break;
					case 4: 
						fillBackground(g, 0);
						paintLoading(g, "登陆服务器中", loadingTexts);
						break;
				}
				break;
			// Server list state. Entering opens ServerSelectScreen and then shows any message
			// GameState left pending, clearing it so it is shown only once.
			case 6: 
				switch(phase)
				{
					case 1: 
						new ServerSelectScreen().closeAndUnstack();
						if (GameState.pendingMessage != null)
						{
							showMessage2(GameState.pendingMessage, (byte)0);
							GameState.pendingMessage = null;
						}
						break;
					case 2: 
						break;
					case 3: 
						getMaxHeight();
						break;
				}
				break;
			// Entering sends a named request with the saved account and password, then opens a
			// default progress bar. Paint only clears to black, and the stacked bar is drawn by
			// paint() over it.
			case 7: 
				switch(phase)
				{
					case 1:
						GameState.sendRequest(GameState.buildNamedRequest(GameState.savedAccount, GameState.savedPassword));
						activeRoot = openInventory();
						break;
					case 2: 
						break;
					case 3: 
						getMaxHeight();
						break;
					case 4: 
						fillBackground(g, 0);
						break;
				}
				break;
			// Main map state. Entering refreshes the player and map icons. Update handles payment,
			// key shortcuts, walking, periodic status and NPC ticks. Paint draws the map, names,
			// HUD and buff icons.
			case 11: 
				switch(phase)
				{
					case 1: 
						// enterPending makes the first entry after it is set send an empty packet
						// and wait for the replies. The flag is then cleared, so later entries
						// skip this.
						if(GameState.enterPending)
						{
							pushScreen(false, Packet.newEmptyPacket11());
							GameState.enterPending = false;
						}
						// Resets the step counter so the first position report on the map is not
						// forced by steps counted elsewhere.
						actionCount = 0;
						GameState.session.player.setWalking(false);
						// A path still queued when the map is entered is run to its end at once by
						// finishPendingAction.
						if(GameState.session.player.hasQueued())
						{
							finishPendingAction();
						}
						//更新图标
						TileMap.updateChatIcon();
						TileMap.updateStatusIcons();
						// Refreshes the player's active flag and the partner's locked flag from
						// equipment durability, together with the map icons that show them.
						refreshWeaponFlags();
						refreshEquipFlags();
						if(GameState.tileMap != null)
						{
							GameState.tileMap.updateView();
						}
						break;
					case 2:
						// Payment starts at most once per payState cycle. payState 0 with no
						// request in flight starts PayForm silently and moves payState to 1.
						if((GameState.payState == 0) && (!GameState.requestQueue.hasPending()))
						{
							PayForm.configure(GameState.savedAccount, GameState.savedPassword, GameState.useProxy, GameState.channelId);
							PayForm.startSilently(MainMIDlet.instance, GameState.payCode, "");
							GameState.payState = 1;
						}
						// While a payment is pending, a non-empty result message is shown once and
						// then emptied. A target URL is opened and ends this frame's update right
						// away.
						if(GameState.payPending)
						{
							if(!PayForm.resultMsg.equals(""))
							{
								showMessage2(PayForm.getResultMessage(), (byte)0);
								PayForm.resultMsg = "";
								GameState.payPending = false;
							}
							String url;
							if((url = PayForm.getTargetUrl()) != null)
							{
								DrawUtil.openUrl(MainMIDlet.instance, url);
								GameState.payPending = false;
								break;
							}
						}
						// Number-key shortcuts work only with no dialog open, input not blocked
						// and no queued path. While isShopSlot is true, only key 42 (*) and key 48
						// (0) get through.
						if((dialogStack.isEmpty()) && (!GameState.session.player.isInputBlocked()) && ((!GameState.session.player.isShopSlot()) || (((keyCode == 42) || (keyCode == 48)))) && (!GameState.session.player.hasQueued()))
						{
							// Key codes are the character codes of the keypad keys: 49 is '1', 42
							// is '*', 57 is '9', 48 is '0', 55 is '7', 35 is '#' and 51 is '3'.
							switch(keyCode)
							{
								case 49:
									showSearchNpcMap();
									break;
								case 42: 
									// Each press of * moves autoAttackRate one step along -1, 100,
									// 5, 2 and back to -1, and announces the new value as a system
									// line. A value outside this cycle is left unchanged.
									switch(GameState.autoAttackRate)
									{
										case -1:
											GameState.autoAttackRate = 100;
											GameState.addSystemText("视野范围改为：#ff0000全部#");
											break;
										case 100:
											GameState.autoAttackRate = 5;
											GameState.addSystemText("视野范围改为：#ff0000远#");
											break;
										case 5: 
											GameState.autoAttackRate = 2;
											GameState.addSystemText("视野范围改为：#ff0000近#");
											break;
										case 2: 
											GameState.autoAttackRate = -1;
											GameState.addSystemText("视野范围改为：#ff0000不显示#");
											break;
									}
									break;
								case 57: 
									// Special map types such as the one tested by isSpecialType do
									// not offer the recover menu on key 9.
									if(!TileMap.isSpecialType(GameState.tileMap.mapType))
									{
										showRecoverMenu();
									}
									break;
								case 48: 
									openHome();
									break;
								case 55: 
									buildMedicineMenu();
									break;
								case 35: 
									// The contact list on # is also unavailable on special map
									// types.
									if(!TileMap.isSpecialType(GameState.tileMap.mapType))
									{
										showPetMenu();
									}
									break;
								case 51: 
									showEquipStudy();
									break;
							}
						}
						// Key -6 opens the stall menu while the player has a stall (isShopSlot),
						// otherwise the main category menu. Either way, the rest of this frame's
						// update is skipped.
						if((keyCode == -6) && (!GameState.session.player.hasQueued()))
						{
							if(GameState.session.player.isShopSlot())
							{
								showTeamMenu();
								break;
							}
							showCategoryMenu();
							break;
						}
						// Key -7 works even while a path is queued. It opens the stall menu during
						// a stall, otherwise the chat list through openHome, and also ends the
						// update.
						if(keyCode == -7)
						{
							if(GameState.session.player.isShopSlot())
							{
								showTeamMenu();
								break;
							}
							openHome();
							break;
						}
						// Periodic status is only considered while no request is in flight, so it
						// never stacks on top of one.
						if(!GameState.requestQueue.hasPending())
						{
							long now = System.currentTimeMillis();
							// Once nextAutoMoveTime has passed, the timeout is refreshed and the
							// player is paused before GameState.sendStatus runs. The pause is
							// lifted again further down this same update, with setPaused(false).
							if(now >= nextAutoMoveTime)
							{
								updateTimeout();
								setPaused(true);
								GameState.sendStatus();
							}
						}
						// The map view is refreshed before the confirm key and movement handling,
						// so tile lookups below work on the current view.
						GameState.tileMap.updateView();
						// The confirm key resolves the first matching state in priority order:
						// pending action (queued but not being walked), lock, auto-path (asks to
						// stop), sparring (asks to cancel). Only when none apply does it interact
						// with the faced tile or, failing that, open the team list.
						if((keyCode == 53) || (keyCode == 1004))
						{
							// A path that is queued but not being walked is finished at once
							// instead of asking to stop.
							if(GameState.session.player.hasQueued() && !GameState.session.player.isMoving())
							{
								finishPendingAction();
							}
							else if(GameState.session.player.isShopSlot())
							{
								showTeamMenu();
							}
							else if(GameState.session.player.hasQueued())
							{
								// Asks whether to stop the automatic pathing. The answer comes
								// back as type 155, which clears the queued actions.
								String question = "是否取消自动寻路?";
								String[] options = {"停止", "返回"};
								Container dialog;
								(dialog = new ChoiceDialog(155, question, options, null, true)).setListener(this);
								dialog.closeAndUnstack();
							}
							else if(GameState.session.player.isSparring())
							{
								// Asks whether to cancel sparring. The answer comes back as type
								// 187, which sends the cancel for lastTargetId.
								String question = "是否取消切磋?";
								String[] options = {"确定", "返回"};
								Container dialog;
								(dialog = new ChoiceDialog(187, question, options, null, true)).setListener(this);
								dialog.closeAndUnstack();
							}
							else
							{
								// facing is the one-step offset for the player's current
								// direction. Probing it finds an NPC the player is looking at.
								int[] facing = MovableActor.directionToOffset(GameState.session.player.getDirection(), animFlag);
								// tryHandleTile runs only when the player is idle. When it finds
								// nothing, the team list opens instead.
								if((GameState.session.player.isIdle()) && (tryHandleTile(facing[0], facing[1])))
								{
									GameState.session.player.setWalking(false);
								}
								else
								{
									showTeamList();
								}
							}
						}
						int[] keyOffset;
						// keyState is the held key, so this block runs every frame while a
						// direction stays down, not just once per press. A zero offset means the
						// key is not a direction.
						if(((keyOffset = MovableActor.keyToOffset(keyState, animFlag))[0] != 0) || (keyOffset[1] != 0))
						{
							boolean handled = false;
							// NPC tiles are probed only when the player is aligned to the grid on
							// the axis of movement. For a horizontal step, x must be a multiple of
							// tileW. A probe from the middle of a tile would test the wrong
							// neighbour.
							if(((GameState.session.player.x % TileMap.tileW == 0) && (keyOffset[0] != 0)) || ((GameState.session.player.y % TileMap.tileH == 0) && (keyOffset[1] != 0)))
							{
								handled = tryHandleTile(keyOffset[0], keyOffset[1]);
							}
							if(!handled)
							{
								int x = GameState.session.player.x;
								int y = GameState.session.player.y;
								int dx = keyOffset[0];
								int dy = keyOffset[1];
								int blockX = 0;
								int blockY = 0;
								if (dx != 0)
								{
									// distanceToBlock gives how far the player can move before a
									// blocked tile. Directions as used here: 0 for positive x, 1
									// for negative x, 2 for positive y, 3 for negative y.
									blockX = GameState.tileMap.distanceToBlock(x, y, TileMap.tileW, TileMap.tileH, dx > 0 ? 0 : 1);
								}
								if(dy != 0)
								{
									blockY = GameState.tileMap.distanceToBlock(x, y, TileMap.tileW, TileMap.tileH, dy > 0 ? 2 : 3);
								}
								int stepX = 0;
								int stepY = 0;
								int[] step;
								// If either axis has room, each axis keeps its sign but is clipped
								// to the room found. For example, dx 4 with 2 pixels free gives
								// stepX 2, and an axis with no room gives 0.
								if((blockX != 0) || (blockY != 0))
								{
									if (dx != 0)
									{
										stepX = (dx < 0 ? -1 : 1) * Math.min(Math.abs(dx), Math.abs(blockX));
									}
									if(dy != 0)
									{
										stepY = (dy < 0 ? -1 : 1) * Math.min(Math.abs(dy), Math.abs(blockY));
									}
									step = new int[]{stepX, stepY};
								}
								else
								{
									// blocked straight ahead: try to slide around the corner
									if (Math.abs(dx) > Math.abs(dy))//左右
									{
										if (dx == 0)
										{
											step = new int[]{0, 0};
										}
										else
										{
											// When pushing sideways into a wall, the tile one step
											// ahead is checked for the nearest free spot upward
											// and downward. A side is dropped (set to -1) when the
											// player cannot move that way far enough to reach it.
											int nextX = x + (dx < 0 ? -TileMap.tileW : TileMap.tileW);
											int up;
											int upBlock;
											if(((up = GameState.tileMap.distanceToFree(nextX, y, 3)) != -1) && (((upBlock = GameState.tileMap.distanceToBlock(x, y, TileMap.tileW, TileMap.tileH, 3)) == 0) || (upBlock < up)))
											{
												up = -1;
											}
											int down;
											int downBlock;
											if(((down = GameState.tileMap.distanceToFree(nextX, y, 2)) != -1) && (((downBlock = GameState.tileMap.distanceToBlock(x, y, TileMap.tileW, TileMap.tileH, 2)) == 0) || (downBlock < down)))
											{
												down = -1;
											}
											// The player slides toward the closer open side, at
											// most a quarter tile per frame, and a tie goes down.
											// For example, tileH 16 with up 6 and down 9 gives a
											// step of (0, -4).
											if ((up == -1) && (down == -1))
											{
												step = new int[]{0, 0};
											}
											else if(((up != -1) && (up < down)) || (down == -1))
											{
												step = new int[]{0, -Math.min(TileMap.tileH / 4, up)};
											}
											else
											{
												step = new int[]{0, Math.min(TileMap.tileH / 4, down)};
											}
										}
									}
									else if (dy == 0)
									{
										step = new int[]{0, 0};
									}
									else
									{
										// Vertical version of the same slide: the row one step
										// ahead is checked for free spots to the left and right,
										// and the player slides sideways toward the closer one.
										int nextY = y + (dy < 0 ? -TileMap.tileH : TileMap.tileH);
										int left;
										int leftBlock;
										if(((left = GameState.tileMap.distanceToFree(x, nextY, 1)) != -1) && (((leftBlock = GameState.tileMap.distanceToBlock(x, y, TileMap.tileW, TileMap.tileH, 1)) == 0) || (leftBlock < left)))
										{
											left = -1;
										}
										int right;
										int rightBlock;
										if(((right = GameState.tileMap.distanceToFree(x, nextY, 0)) != -1) && (((rightBlock = GameState.tileMap.distanceToBlock(x, y, TileMap.tileW, TileMap.tileH, 0)) == 0) || (rightBlock < right)))
										{
											right = -1;
										}
										if ((left == -1) && (right == -1))
										{
											step = new int[]{0, 0};
										}
										else if(((left != -1) && (left < right)) || (right == -1))
										{
											// At most a quarter tile per frame. For example, tileW
											// 16 with left 2 gives a step of (-2, 0).
											step = new int[]{-Math.min(TileMap.tileW / 4, left), 0};
										}
										else
										{
											step = new int[]{Math.min(TileMap.tileW / 4, right), 0};
										}
									}
								}
								int moveX = step[0];
								int moveY = step[1];
								// A zero step means the player is fully blocked. The walk
								// animation stops and no move is sent.
								if((moveX == 0) && (moveY == 0))
								{
									GameState.session.player.setWalking(false);
								}
								else
								{
									Player player;
									// Dead or immobile players do not move. The player turns
									// toward the step even if an NPC then takes the press.
									if((!(player = GameState.session.player).isDead()) && (player.canMove()))
									{
										player.setDirection(MovableActor.directionBetween(moveX, moveY));
										// The tile in the step direction is probed once more, so
										// walking into an NPC opens it instead of moving.
										if(!tryHandleTile(moveX, moveY))
										{
											// Each step goes to the player's event queue as a
											// packet of player code, offset and type. actionCount
											// counts it so that setPaused reports the position
											// after bufferSize steps.
											player.enqueueEvent(Packet.ofThreeInts(player.code, moveX, moveY, player.type));
											actionCount++;
										}
									}
								}
							}
						}
						// Sends an unforced position report only if the tile changed and more than
						// lastTouchX ms have passed, or if bufferSize steps have built up.
						setPaused(false);
						// Other units and NPCs are updated before the player. tickEntities skips
						// the player's own code.
						tickEntities(GameState.units);
						tickEntities(GameState.npcs);
						if(GameState.session.player != null)
						{
							GameState.session.player.update();
							GameState.session.player.onIdle();
							// The partner is updated here only when the player has no queued
							// children.
							if((!GameState.session.player.hasQueuedChildren()) && (GameState.session.player.partner != null))
							{
								GameState.session.player.partner.update();
								GameState.session.player.partner.onIdle();
							}
						}
						// Automatic encounters are checked only while the player stands idle with
						// nothing queued, not moving and not keeping a stall.
						if((GameState.session.player.hasQueued()) || (GameState.session.player.isMoving()) || (GameState.session.player.isShopSlot()) || (!GameState.session.player.isIdle()))
						{
							break;
						}
						// tryFollowTeammate also requires an empty stack, this canvas as the
						// current Displayable and a live player.
						if((dialogStack.isEmpty()) && (MainMIDlet.display.getCurrent() == this) && (!GameState.session.player.isDead()))
						{
							tryFollowTeammate();
						}
						break;
					// Map paint: the tile layer, then names, effects and chat bubbles in map
					// coordinates, then the HUD in screen coordinates.
					case 4: 
						fillBackground(g, 0);
						if (GameState.tileMap != null)
						{
							GameState.tileMap.paint(g);
							TileMap map = GameState.tileMap;
							// Names, effects and chat bubbles use map coordinates, so the origin
							// is moved by the map offset here and moved back before any HUD
							// drawing.
							g.translate(GameState.tileMap.offsetX, GameState.tileMap.offsetY);
							// Unit names are hidden when textMode is 2. NPC names are always
							// drawn.
							if (GameState.textMode() != 2)
							{
								map.paintNames(g, GameState.units);
							}
							map.paintNames(g, GameState.npcs);
							map.paintEffects(g);
							if (GameState.labelsVisible())
							{
								map.paintChat(g, GameState.npcs);
							}
							g.translate(-GameState.tileMap.offsetX, -GameState.tileMap.offsetY);
							if(GameState.statusVisible())
							{
								TileMap.paintStatus(g);
							}
							if(GameState.targetVisible())
							{
								TileMap.paintTarget(g);
							}
							if (GameState.overlayVisible())
							{
								map.paintSlots(g);
							}
							// barMode 1 hides the bars and hudMode 2 hides the minimap. Any other
							// value shows them.
							if(GameState.barMode != 1)
							{
								TileMap.paintBars(g);
							}
							if(GameState.hudMode != 2)
							{
								map.paintMinimap(g);
							}
							if(GameState.session.player.hasQueued())
							{
								g.setColor(16711680);
								// Anchor 17 is TOP | HCENTER. The line is centred horizontally and
								// its top sits half a font height above the middle of the screen.
								DrawUtil.drawText(g, 0, 16711680, "自动寻路中(按确定停止)...", screenWidth / 2, screenHeight / 2 - DrawUtil.fontHeight / 2, 17);
							}
							// image and altImage are icons drawn on the softkey background in the
							// bottom-left and bottom-right corners. Anchor 36 is BOTTOM | LEFT and
							// 40 is BOTTOM | RIGHT, and each icon is centred on its background.
							if(GameState.tileMap.image != null)
							{
								DrawUtil.drawImage(g, GameState.softkeyImage, 0, 0, screenHeight, 36);
								g.drawImage(GameState.tileMap.image, GameState.softkeyImage.getWidth() / 2 - GameState.tileMap.image.getWidth() / 2, screenHeight - GameState.softkeyImage.getHeight() / 2 - GameState.tileMap.image.getHeight() / 2, 20);
							}
							if(GameState.tileMap.altImage != null)
							{
								DrawUtil.drawImage(g, GameState.softkeyImage, 2, screenWidth, screenHeight, 40);
								g.drawImage(GameState.tileMap.altImage, screenWidth - GameState.softkeyImage.getWidth() / 2 - GameState.tileMap.altImage.getWidth() / 2, screenHeight - GameState.softkeyImage.getHeight() / 2 - GameState.tileMap.altImage.getHeight() / 2, 20);
							}
							TileMap.paintButtons(g);
							// Buff icons come last, so they sit on top of the minimap and HUD.
							paintSkillIcons(g);
						}
						break;
				}
				break;
			case 12:  
				// Map loading runs in runStep, which has the same phase numbers.
				runStep(phase, g);
				
				break;
			case 13: 
				switch(phase)
				{
					case 1: 
						// Entering sends packet opcode 7 and waits for the reply. A default
						// progress bar is then opened. Leaving clears the stack and resets the
						// whole session.
						Packet packet = new Packet((short)7);
						instance.pushScreen(true, packet);
						activeRoot = openInventory();
						break;
					case 2: 
						break;
					case 3: 
						getMaxHeight();
						resetSession();
						break;
				}
				break;
			case 15: 
				switch(phase)
				{
					case 1: 
						// Clears the selection, the image cache and the player before opening
						// GuildSeatScreen. Later states that use GameState.session.player need a
						// new player set first.
						GameState.selection = null;
						actionCount = 0;
						GameState.clearImageCache();
						GameState.session.player = null;
						GuildSeatScreen guildSeatScreen;
						(guildSeatScreen = new GuildSeatScreen()).closeAndUnstack();
						break;
					case 2: 
						break;
					case 3: 
						getMaxHeight();
						break;
					case 4: 
						fillBackground(g, 0);
						break;
				}
				break;
			// Game login state. Entering drops the title image and all actors, requests server
			// info, opens a progress bar, stops the walk animation, records loginTime and picks a
			// tip.
			case 19: 
				switch(phase)
				{
					case 1: 
						backdrop = null;
						GameState.session.actors.removeAllElements();
						GameState.sendRequest(GameState.buildServerInfoRequest());
						activeRoot = openPanel(centerX / 2, bottomY, centerX, 8);
						GameState.session.player.setWalking(false);
						GameState.loginTime = System.currentTimeMillis();
						loadTips();
						break;
					case 2: 
						break;
					case 3: 
						getMaxHeight();
						unloadTips();
						break;
					case 4: 
						paintLoading(g, "登录游戏中", loadingTexts);
						break;
				}
				break;
			case 20: 
				switch(phase)
				{
					case 1: 
						// Battle state. Entering clears the stack and shows activePursuit. Update
						// ticks every actor. Leaving reports the battle, removes it and runs its
						// pending action.
						getMaxHeight();
						activePursuit.closeAndUnstack();
						break;
					case 3: 
						// Only a battle with networked false saves its stats and sends the
						// fastBattle and autoPetAction flags plus a snapshot of the battle. These
						// go out without waiting (pushScreens with false).
						if ((activePursuit != null) && (!activePursuit.networked))
						{
							activePursuit.saveStats();
							Packet firstSetting = Packet.buildIntByteValuePacket(1, (byte)(GameState.fastBattle ? 1 : 0));
							Packet secondSetting = Packet.buildIntByteValuePacket(0, (byte)(GameState.autoPetAction ? 1 : 0));
							Packet snapshot = Packet.ofSnapshot(activePursuit);
							pushScreens(false, new Packet[] { firstSetting, secondSetting, snapshot });
						}
						// Removes the battle screen and anything stacked above it.
						popScreensUntil(activePursuit);
						// firstFrame makes the map treat its next frame as the first one.
						GameState.tileMap.firstFrame = true;
						// The pending action is read before activePursuit is cleared, then run
						// after the battle is gone.
						Packet pending = activePursuit.pendingAction;
						activePursuit = null;
						if (pending != null)
						{
							pending.execute();
						}
						GameState.session.player.setWalking(false);
						break;
					case 2: 
						tickAll();
						break;
				}
				break;
			// Battle loading. The whole battle setup runs in the first update: fog is applied, the
			// battle starts, and state 20 is requested. The loading screen is seen for at least
			// one paint.
			case 21: 
				switch(phase)
				{
					case 1: 
						getMaxHeight();
						activeRoot = openPanel(centerX / 2, bottomY, centerX, 8);
						loadTips();
						break;
					case 3: 
						unloadTips();
						break;
					case 4: 
						paintLoading(g, "加载战斗中", loadingTexts);
						break;
					case 2: 
						GameState.tileMap.applyFog();
						activePursuit.startBattle();
						sendCommand((byte)20);
						break;
				}
				break;
			// Resource loading. The whole load happens in the first update: fonts, the shared
			// images from /c.pak, the two other packs, the selectors and the settings. State 1 is
			// then requested.
			case 44: 
				switch(phase)
				{
					case 1: 
						break;
					case 2: 
						// A missing MIDlet-Version attribute falls back to 1.0.0.
						if ((GameState.versionString = ((MIDlet)MainMIDlet.instance).getAppProperty("MIDlet-Version")) == null)
						{
							GameState.versionString = "1.0.0";
						}
						GameState.font = BitmapFont.load("/fi.dat", 12, 12);
						GameState.backText = new BitmapText("返回", GameState.font);
						// These two BitmapText objects are built and not kept.
						new BitmapText("菜单", GameState.font);
						GameState.sendHintText = new BitmapText("按ok键发送信息", GameState.font);
						new BitmapText("确定", GameState.font);
						ResourcePack pack;
						// /c.pak holds the shared UI images. Several GameState fields below share
						// one image under different names.
						GameState.tbgImage = (pack = ResourcePack.openPack("/c.pak")).getImage("/tbg.png");
						GameState.drugImage = pack.getImage("/drug.png");
						GameState.menuImage = pack.getImage("/menu.png");
						GameState.edgeBigImage = pack.getImage("/edge_big.png");
						GameState.edgeSmallImage = pack.getImage("/edge_small.png");
						GameState.lineImage = pack.getImage("/line_1.png");
						GameState.barImage = pack.getImage("/bar_2.png");
						GameState.arrowImage = pack.getImage("/arrow.png");
						GameState.digitImage = pack.getImage("/num.png");
						// num.png holds 15 equal-width glyphs side by side. For example, a
						// 150-pixel-wide strip gives digitWidth 10. num_big2.png is split the same
						// way below.
						GameState.digitWidth = GameState.digitImage.getWidth() / 15;
						GameState.bigNumImage = pack.getImage("/num_big2.png");
						GameState.bigNumWidth = GameState.bigNumImage.getWidth() / 15;
						GameState.cardBackground = GameState.deckIcon = pack.getImage("/ico_deck.png");
						GameState.cursorImage = GameState.screenImage = GameState.deckIcon2 = pack.getImage("/ico_deck2.png");
						GameState.signImage1 = pack.getImage("/sign_1.png");
						GameState.signImage2 = pack.getImage("/sign_2.png");
						GameState.headIcon = GameState.avatarImage = pack.getImage("/avatar.png");
						GameState.pointerImage = pack.getImage("/pointer.png");
						GameState.petsIcon = pack.getImage("/ico_pets.png");
						GameState.elementPointImage = pack.getImage("/element_point.png");
						GameState.basePointerImage = pack.getImage("/base_pointer.png");
						GameState.bigNumImage3 = pack.getImage("/num_big3.png");
						// overlayIcons[i] is /icon_bg(i+1).png for i from 0 to 7. paintSkillIcons
						// indexes it by effectImage - 1.
						GameState.overlayIcons = new Image[8];
						for (int i = 0; i < GameState.overlayIcons.length; i++)
						{
							GameState.overlayIcons[i] = pack.getImage(new StringBuffer().append("/icon_bg").append(i + 1).append(".png").toString());
						}
						GameState.defaultMenuIcon = GameState.icon2 = pack.getImage("/ico_2.png");
						// Eighteen emotion sprites, /emo_0.png to /emo_17.png.
						GameState.spriteList = new Emotion[18];
						for (int i = 0; i < GameState.spriteList.length; i++)
						{
							GameState.spriteList[i] = new Emotion(pack.getImage(new StringBuffer().append("/emo_").append(i).append(".png").toString()));
						}
						(GameState.levelUpSprite = new SpriteSet("a_lvup")).refresh();
						GameState.formIconA = GameState.skillTab0 = pack.getImage("/skill_t0.png");
						GameState.formIconB = GameState.skillTab1 = pack.getImage("/skill_t1.png");
						GameState.levelIcon = pack.getImage("/lv.png");
						GameState.quickNumImage = pack.getImage("/num_quick.png");
						GameState.healthIcon = GameState.hpIcon = pack.getImage("/hp.png");
						GameState.energyIcon = GameState.mpIcon = pack.getImage("/mp.png");
						GameState.moodIcon = GameState.strengthIcon = GameState.expIcon = pack.getImage("/exp.png");
						// talkIcons must be loaded before menuIcons, because menuIcons slots 3, 5
						// and 6 reuse talkIcons 6, 1 and 5.
						for (int i = 0; i < GameState.talkIcons.length; i++)
						{
							GameState.talkIcons[i] = pack.getImage(new StringBuffer().append("/ico_talk").append(i).append(".png").toString());
						}
						GameState.menuIcons[0] = pack.getImage("/ico_quest.png");
						GameState.menuIcons[1] = pack.getImage("/ico_gear.png");
						GameState.menuIcons[2] = pack.getImage("/ico_invent.png");
						GameState.menuIcons[3] = GameState.talkIcons[6];
						GameState.menuIcons[4] = pack.getImage("/ico_skill.png");
						GameState.menuIcons[5] = GameState.talkIcons[1];
						GameState.menuIcons[6] = GameState.talkIcons[5];
						GameState.fightingImage = pack.getImage("/fighting.png");
						GameState.talkImage = pack.getImage("/talk.png");
						GameState.shopImage = pack.getImage("/shop.png");
						GameState.practiceImage = pack.getImage("/practice.png");
						GameState.frameImage = GameState.bannerIcon = GameState.bottomBar = GameState.bottomIcon = GameState.softkeyImage = pack.getImage("/softkey_off.png");
						GameState.attachIcon = GameState.slotFrame = pack.getImage("/head_deck.png");
						GameState.costIconThree = GameState.copperIcon = pack.getImage("/money_3.png");
						GameState.costIconTwo = GameState.silverIcon = pack.getImage("/money_2.png");
						GameState.costIconOne = GameState.goldIcon = pack.getImage("/money_1.png");
						GameState.contribIcon = GameState.honorImage = pack.getImage("/honor.png");
						GameState.statusImage = pack.getImage("/status.png");
						GameState.statusHpImage = pack.getImage("/status_hp.png");
						GameState.statusMpImage = pack.getImage("/status_mp.png");
						GameState.statusExpImage = pack.getImage("/status_exp.png");
						GameState.member2Image = pack.getImage("/member2.png");
						GameState.member3Image = pack.getImage("/member3.png");
						GameState.loadingInImage = pack.getImage("/loading_in.png");
						GameState.loadingBackImage = pack.getImage("/loading_back.png");
						// The default component size is taken from the softkey image, so this line
						// must follow the softkey load above.
						UiComponent.defaultWidth = GameState.softkeyImage.getWidth();
						UiComponent.defaultHeight = GameState.softkeyImage.getHeight();
						// mailImages and chestImages are filled in the same loop, so chestImages
						// needs at least as many slots as mailImages.
						for (int i = 0; i < GameState.mailImages.length; i++)
						{
							GameState.mailImages[i] = pack.getImage(new StringBuffer().append("mail_").append(i).append(".png").toString());
							GameState.chestImages[i] = pack.getImage(new StringBuffer().append("chest_").append(i).append(".png").toString());
						}
						GameState.icon4 = pack.getImage("ico_4.png");
						// statusIcons and markIcons are the same arrays as mailImages and
						// chestImages, not copies.
						GameState.statusIcons = GameState.mailImages;
						GameState.markIcons = GameState.chestImages;
						GameState.selectIcon = pack.getImage("/select.png");
						GameState.selfMarker = pack.getImage("/marker.png");
						GameState.pinImage = pack.getImage("/pin.png");
						GameState.coordLabels = pack.getImage("/coord.png");
						GameState.leftCap = pack.getImage("/title_left.png");
						GameState.rightCap = pack.getImage("/title_right.png");
						GameState.midTile = pack.getImage("/title_mid.png");
						GameState.dividerImage = pack.getImage("/divider.png");
						GameState.slotImage = pack.getImage("/gem_slot.png");
						GameState.slotBackground = pack.getImage("/item_bg.png");
						GameState.emptySlotImage = pack.getImage("/equip_slot.png");
						GameState.groundShadow = pack.getImage("/shadow.png");
						GameState.loadingImage = pack.getImage("/unit_loading.png");
						GameState.badgeImage = pack.getImage("/num_badge.png");
						GameState.statusIconA = pack.getImage("/rank_2.png");
						GameState.statusIconB = pack.getImage("/rank_3.png");
						GameState.backdrop = pack.getImage("/backdrop.png");
						GameState.smithIcon = pack.getImage("/ico_smith.png");
						GameState.talkIcon = pack.getImage("/ico_teach.png");
						GameState.bigIcon = pack.getImage("/ico_title.png");
						GameState.glowImage = pack.getImage("/ico_forge.png");
						GameState.panelImage = pack.getImage("/ico_spell.png");
						GameState.defaultImages = new Image[] { pack.getImage("/ico_default.png") };
						GameState.qualityFrames = new Image[8];
						GameState.qualityIcons = new Image[8];
						for (int i = 0; i < GameState.qualityFrames.length; i++)
						{
							GameState.qualityFrames[i] = pack.getImage(new StringBuffer().append("/frame_").append(i + 1).append(".png").toString());
							GameState.qualityIcons[i] = pack.getImage(new StringBuffer().append("/quality_").append(i + 1).append(".png").toString());
						}
						// The packs are registered under their file names. Later
						// ResourcePack.loadImage calls, such as the skill and status icons in
						// paintSkillIcons, find them by those names.
						ResourcePack.register(ResourcePack.openPack("/images.pak"), "/images.pak");
						ResourcePack.register(ResourcePack.openPack("/items.pak"), "/items.pak");
						Vector animations = new Vector();
						Selector deadSelector = new Selector("a_dead");
						animations.addElement(deadSelector);
						Selector highlightSelector = new Selector("a_hlight");
						animations.addElement(highlightSelector);
						// The dead and highlight selectors are built together in one
						// buildSelectors call before their models are read.
						GameState.buildSelectors(animations);
						GameState.deadModel = deadSelector.getModel();
						GameState.highlightModel = highlightSelector.getModel();
						TileMap.initSlots();
						TileMap.initButtons();
						// The last argument true keeps the alpha of each pixel in cache.
						GameState.maskImage = Image.createRGBImage(cache, 36, 36, true);
						(GameState.iconSprite = new SpriteSet("a_ico_1")).refresh();
						(GameState.faceSprite = new SpriteSet("a_face_1")).refresh();
						// Settings are loaded after every image they might refer to, just before
						// the title state is requested.
						GameState.loadSettings();
						sendCommand((byte)1);
						break;
				}
				break;
			case 99:  
				// Returning 99 ends run()'s loop on its next check.
				return 99;
			case 127: 
				switch(phase)
				{
					case 1: 
						getMaxHeight();
						// Clears the stack and shows the pending message with alignment 1. Closing
						// it through handle(Container) therefore requests state 1.
						showMessage2(GameState.pendingMessage, (byte)1);
						break;
					case 3: 
						GameState.pendingMessage = null;
						getMaxHeight();
						break;
				}
				break;
		}
		return 0;
	
	}

    /**
     * Takes one chat line at most once per second. Once a second has passed, the strip is cleared.
     * If a line is queued, it is wrapped to screen width and removed from the queue. If none is
     * queued, elapsedTime stays old, so the strip stays empty and the check repeats every frame
     * until a line arrives.
     */
    public final void advance() {
        if (System.currentTimeMillis() < this.elapsedTime + 1000L) {
            return;
        }
        this.infoRows = null;
        Vector vector;
        if ((vector = GameState.getChatLines()).size() == 0)
            return;
        this.elapsedTime = System.currentTimeMillis();
        // The first queued line is wrapped into rows no wider than the screen.
        this.infoRows = ((RichText) vector.elementAt(0)).wrap(screenWidth);
        if (this.infoRows != null) {
            this.animationPhase = 0;
            // animationPhase holds the summed line height of the wrapped message. For example, two
            // rows of 14 give 28.
            for (int i = 0; i < this.infoRows.length; i++) {
                this.animationPhase += this.infoRows[i].lineHeight;
            }
        }
        vector.removeElementAt(0);
    }

    /**
     * Scrolls the first system line left 6 pixels per frame. Once its right end has gone past the
     * left edge, the line is dropped and the next one starts at the right edge. For example, with
     * a 176-pixel screen and a 300-pixel line, the line is dropped after 80 frames.
     */
    public final void getLoopCount() {
        Vector vector;
        if ((vector = GameState.getSystemLines()).size() == 0)
            return;
        RichText textBlock = (RichText) vector.elementAt(0);
        this.headerOffset -= 6;
        if (this.headerOffset < -textBlock.totalWidth) {
            vector.removeElementAt(0);
            this.headerOffset = screenWidth;
        }
    }

    /**
     * Prepares the loading screen: a random sprite's action 1 as the animation, and one random
     * line of /tips.dat wrapped to the tips box width minus 4. For example, a 176-pixel screen
     * gives 176/10 = 17, shifted left by 3 to 136, minus 4 for 132 pixels.
     */
    private void loadTips() {
        byte[] arrayOfByte = SpriteSet.generateRandom();
        dialogManager = SpriteSet.createFromBytes(arrayOfByte).getAction(1, false);
        // -1 is given as the loop count, and paintLoading advances the animation every paint.
        dialogManager.setLoopCount(-1);
        if (++loadCount > 10000) {
            loadCount = 0;
        }
        String[] arrayOfString;
        // A missing or empty /tips.dat leaves loadingTexts as it was, and paintLoading then draws
        // the box without a tip.
        if ((arrayOfString = DrawUtil.readLines("/tips.dat")) != null && arrayOfString.length > 0)
            this.loadingTexts = (new RichText(arrayOfString[DrawUtil.randomInt(arrayOfString.length)])).wrap(
                    (screenWidth / 10 << 3) - 4);
    }

    /**
     * Releases what loadTips created. paintLoading then draws no animation and no tip.
     */
    private void unloadTips() {
        dialogManager = null;
        this.loadingTexts = null;
    }

    /**
     * Phases of state 12, map loading. Phase 1 opens the bar and resets the stage. Phase 2 runs
     * one stage per frame. Phase 3 removes the bar. Phase 4 paints the loading screen.
     */
    private void runStep(int paramInt, Graphics paramGraphics) {
        switch (paramInt) {
            case 1:
                this.activeRoot = openPanel(centerX / 2, this.bottomY, centerX, 8);
                this.scrollOffset = 0;
                loadTips();
                return;
            case 2:

                // The map must already exist. Until GameState.tileMap is set, the stage does not
                // advance.
                if (GameState.tileMap == null)
                    return;

                // Map loading runs one stage per call
                switch (this.scrollOffset) {
                    case 0:
                        // Stage 0 loads the map's packs, releases the player and queues every map
                        // label as a resource category to fetch.
                        GameState.tileMap.loadPacks();
                        GameState.session.player.setHeld(false);
                        String[] fileNames;
                        if ((fileNames = GameState.tileMap.getLabels()) != null)
                            for (int j = 0; j < fileNames.length; j++)
                                GameState.addCategory(fileNames[j]);
                        this.scrollOffset++;
                        return;

                    case 1:
                        // Stage 1 repeats every frame while categories remain, each time sending a
                        // status request tied to the progress bar. It moves on only once
                        // GameState.getCategories() is empty.
                        if (GameState.getCategories().isEmpty()) {
                            this.scrollOffset++;
                            return;
                        }

                        ItemData httpRequest = GameState.buildStatusRequest(true);
                        Navigator.loadWhile(httpRequest, this.activeRoot);
                        return;

                    // Stage 2 builds selectors for the NPCs and queues the sprite files of
                    // blocking NPCs and of every pet template.
                    case 2:
                        if (GameState.npcs != null) {
                            GameState.buildSelectors(GameState.npcs);
                            for (int j = 0; j < GameState.npcs.size(); j++) {
                                Npc npc;
                                if ((npc = (Npc) GameState.npcs.elementAt(j)).isBlocking()) {
                                    // A model without parts is queued as a single "<text>.s" name.
                                    // Otherwise each of its files is queued.
                                    if ((npc.getModel()).parts == null) {
                                        GameState.addCategory(npc.text + ".s");
                                    } else {
                                        Vector vector2;
                                        if ((vector2 = (npc.getModel()).getFileNames()) != null)
                                            for (int k = 0; k < vector2.size(); k++)
                                                GameState.addCategory((String) vector2.elementAt(k));
                                    }
                                    // The blocking NPC's play state is reset, with the last flag
                                    // true when it faces direction 0.
                                    npc.setPlayState3(0, 0, -1, npc.getDirection() == 0);
                                }
                            }
                            if (GameState.combatantTemplates != null) {
                                Enumeration enumeration = GameState.combatantTemplates.elements();
                                while (enumeration.hasMoreElements()) {
                                    Pet petsArray[] = (Pet[]) enumeration.nextElement();
                                    for (int k = 0; k < petsArray.length; k++) {
                                        Pet pet;
                                        if ((pet = petsArray[k]) != null) {
                                            SpriteSet spriteSet;
                                            (spriteSet = new SpriteSet((petsArray[k]).text)).refresh();
                                            if (spriteSet.parts == null) {
                                                GameState.addCategory(spriteSet.name + ".s");
                                            } else {
                                                Vector vector2;
                                                if ((vector2 = spriteSet.getFileNames()) != null)
                                                    for (int l = 0; l < vector2.size(); l++)
                                                        GameState.addCategory((String) vector2.elementAt(l));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        this.scrollOffset++;
                        return;
                    case 3:
                        // Stage 3 marks the map finished and requests state 11. scrollOffset stays
                        // at 3, so this repeats until the state change takes effect.
                        GameState.tileMap.finished = true;
                        sendCommand((byte) 11);
                        break;
                }
                return;

            case 3:
                this.activeRoot.removeFromStack();
                unloadTips();
                return;
            case 4:
                paintLoading(paramGraphics, "加载地图中", this.loadingTexts);
                return;
        }
    }

    /**
     * Reads the saved login record as an account string, one boolean that is skipped, and a
     * password string. The pair is used only when no account is set yet and the stored account is
     * not empty. A read error prints its trace and leaves the login unset.
     */
    private static void loadAppInfo() {
        byte[] arrayOfByte;
        if ((arrayOfByte = DrawUtil.loadResource("mmo2", "拉阔游戏lakoo.cn", "mi.MainMidlet")) == null) {
            return;
        }
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
            DataInputStream dataInputStream;
            String str1;
            String str2;
            str1 = (dataInputStream = new DataInputStream(byteArrayInputStream)).readUTF();
            dataInputStream.readBoolean();
            str2 = dataInputStream.readUTF();
            // An account that is null or only spaces counts as unset.
            if ((GameState.savedAccount == null || GameState.savedAccount.trim().length() <= 0) && str1 != null && str1
                    .length() > 0) {
                GameState.savedAccount = str1;
                GameState.savedPassword = str2;
            }
            return;
        } catch (IOException iOException) {
            iOException.printStackTrace();
            return;
        }
    }

    public final void paintBackground(Graphics paramGraphics) {
        // Fills with a light grey before the title image, so the edges show grey when the image is
        // smaller than the screen.
        fillBackground(paramGraphics, 14607335);
        if (backdrop != null)
            paramGraphics.drawImage(backdrop, centerX, centerY, 3);
    }

    /**
     * Loading screen layout. The band height is a seventh of the screen height and the band width
     * five ninths of that. For example, a 208-pixel screen gives 29 and 16. Then come the tiled
     * edge rows, the tips box centred vertically, the state label at the bottom and the animation
     * just above bottomY.
     */
    private void paintLoading(Graphics g, String label, RichText[] content) {
        fillBackground(g, 1659986);

        Container.paintBackground2(g);
        int bandH = getHeight() / 7;
        int bandW = bandH * 5 / 9;
        // Enough tiles to cover the width, plus one for the part-tile at the right edge.
        int maxBands = getWidth() / GameState.tbgImage.getWidth() + 1;
        int drawBands;
        // The loop runs over the larger of the tile count and the colour count. Each kind is drawn
        // only while its own index is in range.
        if (maxBands > this.bandColors.length) {
            drawBands = maxBands;
        } else {
            drawBands = this.bandColors.length;
        }

        for (int b = 0; b < drawBands; b++) {

            if (b < this.bandColors.length) {
                g.setColor(this.bandColors[b]);
                // Each colour is drawn twice, stepping inward from the top and from the bottom, so
                // the bands mirror each other.
                g.fillRect(0, bandH + bandW * b, getWidth(), bandW);
                g.fillRect(0, getHeight() - bandH - bandW * (b + 1), getWidth(), bandW);
            }

            if (b < maxBands) {
                DrawUtil.drawImage(g, GameState.tbgImage,
                        b * GameState.tbgImage.getWidth(), bandH, 4 | 32);

                DrawUtil.drawImage(g, GameState.tbgImage,
                        b * GameState.tbgImage.getWidth(), getHeight() - bandH, 0);
            }
        }

        // The tips box starts at a tenth of the width and is eight tenths wide. For example, a
        // 176-pixel screen gives x 17 and width 136.
        int boxX = screenWidth / 10;
        int boxW = boxX << 3;
        int boxY = centerY - barHeight / 2;
        g.setColor(this.accentColors[1]);
        g.drawRect(boxX, boxY, boxW, barHeight - 1);
        g.setColor(this.accentColors[2]);
        g.drawRect(boxX + 1, boxY + 1, boxW - 2, barHeight - 1 - 2);
        g.setColor(4076588);
        // The title row is one line high, and the tip area below it is three lines high. Together
        // with the borders, this fills barHeight.
        g.fillRect(boxX + 2, boxY + 2, boxW - 3, DrawUtil.lineHeight);
        g.setColor(this.accentColors[0]);
        // Anchor 17 is TOP | HCENTER, so the title is centred over the box.
        g.drawString("无情剑小提示", centerX, boxY + 2, 17);

        g.setColor(this.accentColors[3]);
        g.fillRect(boxX + 2, boxY + 2 + DrawUtil.lineHeight, boxW - 3, DrawUtil.lineHeight * 3);

        if (content != null) {
            g.setColor(this.accentColors[4]);

            for (int row = 0; row < content.length; row++) {

                // Tip row r is drawn r+1 lines below the box top, under the title row.
                content[row].paint(g, boxX + 4, boxY + 2 + DrawUtil.lineHeight * (row + 1), 20);
            }
        }

        // Anchor 33 is BOTTOM | HCENTER, so the state label sits centred on the bottom edge.
        DrawUtil.drawText(g, 7625508, 16777215, label, centerX,
                screenHeight, 33);
        if (dialogManager != null) {
            dialogManager.advance();
            dialogManager.draw(g, centerX, this.bottomY - 2);
        }
    }

    /**
     * The partner's locked flag ends true if any of its three equipment slots holds an item at
     * zero durability. Each earlier slot resets it to false before the next check. Only the skill
     * icon is refreshed when there is no partner.
     */
    public static void refreshEquipFlags() {
        if ((GameState.session.player).partner != null) {
            for (int i = 0; i < 3; i++) {
                if (GameState.session.player.partner.equipSlots[i] != null)
                    if (((Equipment) GameState.session.player.partner.equipSlots[i].item).durability == 0) {
                        GameState.session.player.partner.locked = true;
                        break;
                    }
                GameState.session.player.partner.locked = false;
            }
        }
        TileMap.updateSkillIcon();
    }

    /**
     * Sets the player's active flag and refreshes the flag icon on the map.
     */
    public static void refreshWeaponFlags() {
        // All 16 equipment slots are checked for an item at zero durability that is not a charm.
        for (int i = 0; i < 16; i++) {
            if (GameState.session.player.slots[i] != null) {
                Equipment equipment;
                if ((equipment = (Equipment) GameState.session.player.slots[i].item).durability == 0 &&
                        !equipment.isCharm()) {
                    // active ends true as soon as one such item is found. Each slot that does not
                    // stop the loop resets it to false first.
                    GameState.session.player.active = true;
                    break;
                }
            }
            GameState.session.player.active = false;
        }
        TileMap.updateFlagIcon();
    }

    private static void paintSkillIcons(Graphics paramGraphics) {
        Pet pet;
        if ((pet = GameState.session.player).buffSlots == null)
            return;
        // The icon column starts 2 pixels from the top. When the minimap is shown, it starts
        // below the minimap plus two text lines instead.
        int i = 2;
        if (GameState.tileMap.miniMap != null)
            i = 2 + GameState.tileMap.offsetY + (DrawUtil.lineHeight << 1) + GameState.tileMap.miniMap.getHeight();
        // Each buff draws the frame image at the right edge, an optional background (effectImage 1
        // to 8 picks overlayIcons 0 to 7), its skill icon, and for statusIcon 0 or 1 a status mark
        // left of the frame.
        for (int b = 0; b < pet.buffSlots.length; b++) {
            SkillEffect skillEffect = pet.buffSlots[b];
            int j = screenWidth - (GameState.cursorImage).getWidth();
            int k = i + b * frameCount;
            paramGraphics.drawImage(GameState.cursorImage, screenWidth - (GameState.cursorImage).getWidth(), k, 20);
            if (skillEffect.effectImage - 1 >= 0 && skillEffect.effectImage - 1 < GameState.overlayIcons.length)
                paramGraphics.drawImage(GameState.overlayIcons[skillEffect.effectImage - 1], j + (GameState.cursorImage)
                        .getWidth() / 2 - (GameState.overlayIcons[skillEffect.effectImage - 1]).getWidth() / 2, k + (GameState.cursorImage
                        .getHeight()) / 2 - (GameState.overlayIcons[skillEffect.effectImage - 1]).getHeight() / 2, 20);
            // skillImages is indexed by skillIcon - 1 and filled on first use, so each skill icon
            // is read from /images.pak only once.
            if (GameState.skillImages[skillEffect.skillIcon - 1] == null)
                GameState.skillImages[skillEffect.skillIcon - 1] = ResourcePack.loadImage("/images.pak", "/skill_" + skillEffect.skillIcon + ".png");
            paramGraphics.drawImage(GameState.skillImages[skillEffect.skillIcon - 1], j + (GameState.cursorImage)
                    .getWidth() / 2 - (GameState.skillImages[skillEffect.skillIcon - 1]).getWidth() / 2, k + (GameState.cursorImage
                    .getHeight()) / 2 - (GameState.skillImages[skillEffect.skillIcon - 1]).getHeight() / 2, 20);
            if (skillEffect.statusIcon >= 0 && skillEffect.statusIcon <= 1) {
                // Status marks are cached the same way in statusImages, using /sta_<n>.png.
                if (GameState.statusImages[skillEffect.statusIcon] == null)
                    GameState.statusImages[skillEffect.statusIcon] = ResourcePack.loadImage("/images.pak", "/sta_" + skillEffect.statusIcon + ".png");
                paramGraphics.drawImage(GameState.statusImages[skillEffect.statusIcon], j - (GameState.statusImages[skillEffect.statusIcon]).getWidth(), k, 20);
            }
        }
    }

    /**
     * Stall menu. The number 120 given to ChoiceDialog matches case 120 in handle(), which views
     * the player's stall or sends the restart or end packet.
     */
    private void showTeamMenu() {
        String[] arrayOfString = {"查看摊位", "重新摆摊", "结束摆摊", "返回"};
        ChoiceDialog choiceDialog = new ChoiceDialog(120, arrayOfString, true);
        // showHints is set before closeAndUnstack, so the dialog has its hints from the start.
        choiceDialog.showHints = true;
        choiceDialog.setListener(this);
        choiceDialog.closeAndUnstack();
    }

    private void showRecoverMenu() {
        String[] arrayOfString = {"回到复活点", "返回"};
        // Type 83 in handle() sends an empty packet and waits when the first option is picked.
        openWindow(new ChoiceDialog(83, arrayOfString, true));
    }

    private void tryFollowTeammate() {
        // Scans the NPC list from the end. An NPC qualifies only if it blocks, has npcType 1, shares
        // the hero's tile column, is within 8 in y, and has at least one trade id.
        for (int i = GameState.npcs.size() - 1; i >= 0; i--) {
            Npc npc;
            if ((npc = (Npc) GameState.npcs.elementAt(i)) != null && npc.isBlocking() && npc.npcType == 1)
                if (npc.getTileX() == GameState.session.player.getTileX() && DrawUtil.distance(npc.y,
                        GameState.session.player.y) < 8 && npc.tradeIds != null && npc.tradeIds.length > 0)
                    if (GameState.session.player.isCurrent() && GameState.session.player.getCompanionCount() > 0) {
                        // When the player is a leader (isCurrent) with companions, the encounter
                        // is asked from the server and the scan goes on. Otherwise a local battle
                        // is built from the NPC's first trade id. Movement is cancelled, the
                        // player held and state 21 requested, which ends the scan.
                        pushScreen(true, Packet.ofByteIntByte((byte) 1, (int) npc.tradeIds[0], (byte) npc.code));
                    } else {
                        BattleScreen battleScreen;
                        if ((battleScreen = findPursuit(npc, 0)) != null) {
                            sendCancelMove();
                            GameState.session.player.setHeld(true);
                            activePursuit = battleScreen;
                            sendCommand((byte) 21);
                            return;
                        }
                    }
        }
    }

    private void sendCancelMove() {
        // Sends a two-byte packet (16, 1) without waiting.
        pushScreen(false, Packet.encodeBytePair((byte) 16, (byte) 1));
    }

    /**
     * The returned battle only starts from NPCs of npcType 1 or 5 that have a trade id at the given
     * index. Otherwise it returns null.
     */
    private static BattleScreen findPursuit(Npc npc, int index) {
        if (npc == null || npc.npcType != 1 && npc.npcType != 5) {
            return null;
        }

        // The unit array has 20 slots. The hero always sits in slot 15. The pet takes slot 14 only
        // if it is not dead and its fatigue2 is below 100.
        Pet[] units = new Pet[20];
        units[15] = GameState.session.player;
        Pet2 petSlot;
        if ((petSlot = GameState.session.player.partner) != null && !petSlot.isDead() && petSlot.fatigue2 < 100) {
            units[14] = GameState.session.player.partner;
        }

        int unitIndex = index;
        Npc source = npc;
        Pet[] units2 = null;
        // findPursuit starts from index, the position in tradeIds passed by the caller.
        if (source.npcType == 1 || source.npcType == 5) {
            if (source.tradeIds != null) {
                if (unitIndex < source.tradeIds.length) {
                    // The combatant list is looked up by the trade id at that index.
                    units2 = GameState.findCombatantsByKey(source.tradeIds[unitIndex]);
                }
            }
        }

        if (units2 == null) {
            return null;
        }
        // Enemy combatants fill the low slots from 0. For example, three enemies take slots 0 to
        // 2, and slots 3 to 13 stay empty unless the list is longer.
        System.arraycopy(units2, 0, units, 0, units2.length);
        return new BattleScreen(npc.tradeIds[index], units, npc.code);
    }

    /**
     * Inserts a unit so that team members come first and non-team units last. Units of the
     * player's own team go to the front, and any other team member goes next to the first unit of
     * its team, after it if that unit is the team's leader (isCurrent), before it otherwise. Null
     * vectors or units are ignored.
     */
    private static void insertTeamMember(Vector vector, PlayerUnit member) {
        if (vector == null) {
            return;
        }

        if (member == null) {
            return;
        }

        int size = vector.size();

        // The first unit, and any unit not in a team (isExtended false), is simply appended.
        if (size != 0 && member.isExtended()) {

            // Own teammates go to the front, right after their leader
            if (GameState.session.player.isSameZoneAs(member)) {

                PlayerUnit existing = (PlayerUnit) vector.elementAt(0);
                // If the front entry is the leader of the player's own team, the member goes just
                // after it. Otherwise it takes the front.
                if (existing.isSameZoneAs(member) && existing.isCurrent()) {

                    vector.insertElementAt(member, 1);
                } else {

                    vector.insertElementAt(member, 0);
                }
                return;
            }


            for (int i = 0; i < size; i++) {
                PlayerUnit existing = (PlayerUnit) vector.elementAt(i);
                // The first non-team unit marks the end of the team section, so the member is
                // inserted there.
                if (!existing.isExtended()) {

                    vector.insertElementAt(member, i);
                    return;
                }
                if (existing.isSameZoneAs(member)) {
                    if (existing.isCurrent()) {

                        vector.insertElementAt(member, i + 1);
                    } else {

                        vector.insertElementAt(member, i);
                    }
                    return;
                }
            }

            // No teammate or non-team unit was found, so the member goes at the end.
            vector.addElement(member);
        } else {

            vector.addElement(member);
        }
    }

    /**
     * Lists the units within two tiles on both axes, ordered by insertTeamMember. The leaders are
     * also collected separately so their entries can be numbered. The result goes to type 53 in
     * handle(), which is showPlayerMenu.
     */
    private void showTeamList() {
        Vector vector = new Vector();
        Vector vector2 = new Vector();
        int total = GameState.units.size();

        for (int i = 0; i < total; i++) {
            PlayerUnit unit;
            if ((unit = (PlayerUnit) GameState.units.elementAt(i)) != null
                    && DrawUtil.distance(unit.getTileX(), GameState.session.player.getTileX()) <= 2
                    && DrawUtil.distance(unit.getTileY(), GameState.session.player.getTileY()) <= 2) {
                insertTeamMember(vector2, unit);
                if (unit.isCurrent())
                    vector.addElement(unit);
            }
        }

        PlayerUnit zoneUnit = GameState.findUnitById(GameState.session.player.zone);
        total = vector2.size();

        // Entry count: one for the first entry, one more for leaving the team when in a team, and
        // one more for following when the player is a member whose team unit is known. For
        // example, 3 nearby units as such a member gives 6.
        int optionCount = total;
        if (GameState.session.player.isExtended()) {
            if (!GameState.session.player.isCurrent() && zoneUnit != null) {
                optionCount += 3;
            } else {
                optionCount += 2;
            }
        } else {
            optionCount += 1;
        }

        String[] options = new String[optionCount];
        Object[] targets = new Object[optionCount];
        // A single entry means nobody is nearby and the player is not in a team, so entry 0 reads
        // 没有人 instead of 返回.
        if (optionCount == 1) {
            options[0] = "没有人";
        } else {
            options[0] = "返回";
        }
        targets[0] = null;

        int counter = 1;
        if (GameState.session.player.isExtended()) {
            // A member whose team unit is known is offered either to stop or to start following,
            // depending on whether it is already queued to follow.
            if ((GameState.session.player).isQueued() && !(GameState.session.player).isCurrent() && zoneUnit != null) {
                options[1] = "停止跟随";
                targets[1] = GameState.session.player;
                counter++;
            } else if (!(GameState.session.player).isQueued() && !(GameState.session.player).isCurrent() && zoneUnit != null) {
                options[1] = "开始跟随";
                targets[1] = GameState.session.player;
                counter++;
            }
            options[counter] = "离开队伍";
            targets[counter] = GameState.session.player;
            counter++;
        }

        for (int index = 0; index < total; index++) {
            PlayerUnit member = (PlayerUnit) vector2.elementAt(index);
            // counter is the number of fixed entries placed before the units, so unit rows start
            // at that index.
            int slot = index + counter;
            // Build the list label for this member
            PlayerUnit member2 = member;
            Vector leaders2 = vector;
            StringBuffer sb = new StringBuffer();
            if (member2.isShopSlot()) {
                sb.append("【摆摊】");
            }
            if (member2.isExtended()) {
                if (member2.isCurrent()) {
                    if (GameState.session.player.isSameZoneAs(member2)) {
                        // Leaders and members of the player's own team are marked red. A member of
                        // another team gets no colour code.
                        sb.append("#ff0000");
                    }
                    sb.append("【队长");
                } else if (GameState.session.player.isSameZoneAs(member2)) {
                    sb.append("#ff0000【队友");
                } else {
                    sb.append("【队员");
                }
                // findEntryIndex finds only units that are in the leader list, so only a leader
                // gets a team number, for example 【队长2】. Members show no number.
                int foundIdx2 = findEntryIndex(leaders2, member2);
                if (foundIdx2 > 0) {
                    sb.append(foundIdx2);
                }
                sb.append("】");
            }
            // Each row ends with the unit's label and level, for example "name(30)".
            sb.append(member2.label);
            sb.append("(");
            sb.append(member2.level);
            sb.append(")");
            options[slot] = sb.toString();
            targets[index + counter] = member;
        }
        ChoiceDialog choiceDialog = new ChoiceDialog(53, options, targets, true);
        choiceDialog.setListener(this);
        choiceDialog.closeAndUnstack();
    }

   /**
    * Returns the 1-based position of the entry whose code matches target's, or 0 when the list is
    * null or empty, the target is null, or no code matches.
    */
   private static int findEntryIndex(Vector entries, PlayerUnit target) {
      if(entries != null && entries.size() != 0) {
         if(target == null) {
            return 0;
         } else {
            for(int index = 0; index < entries.size(); ++index) {
               PlayerUnit entry;
               if((entry = (PlayerUnit)entries.elementAt(index)).code == target.code) {
                  return index + 1;
               }
            }

            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Schedules the next automatic move. A busy player waits idleDelay milliseconds, any other
    * state waits fallbackDelay. Requires GameState.session to be non-null.
    */
   private static void updateTimeout() {
      // The player is read through GameState.session, so session itself must be set.
      if(GameState.session.player != null && GameState.session.player.isMoving()) {
         nextAutoMoveTime = System.currentTimeMillis() + (long)idleDelay;
      } else {
         nextAutoMoveTime = System.currentTimeMillis() + (long)fallbackDelay;
      }

   }

   /**
    * Runs the player's queued actions to their end at once. Each Player.update call steps the
    * head action, drops it once it is finished and resets the player when the queue drains.
    */
   private static void finishPendingAction() {
      Player player = GameState.session.player;
      while(player.hasQueued()) {
         player.update();
      }
   }

   /**
    * Checks the tiles the player returns for (tileX, tileY) and handles the first blocking NPC
    * found, unless its npcType is 1 or 4. Returns true once an NPC is handled. Returns false if no
    * tile gives a usable NPC.
    */
   private boolean tryHandleTile(int tileX, int tileY) {
      // getNeighbors turns the offset into the list of tiles to check, and the first matching NPC
      // among them wins.
      int[][] tiles = GameState.session.player.getNeighbors(tileX, tileY);

      for (int i = 0; i < tiles.length; ++i) {
         Npc npc = GameState.findNpcAt(tiles[i][0], tiles[i][1]);
         // NPCs of type 1 or 4 and non-blocking NPCs are skipped here.
         if (npc != null && npc.npcType != 1 && npc.npcType != 4 && npc.isBlocking()) {
            boolean handled;
            if (npc.isBlocking()) {
               GameState.session.player.setWalking(false);

               // a finished quest for this NPC takes precedence over its menu
               boolean questReady = false;
               QuestInfo[] quests;
               if((quests = GameState.session.player.quests) != null) {
                  for(int questIndex = 0; questIndex < quests.length; ++questIndex) {
                     QuestInfo quest;
                     // A quest counts only if its hand-in map is the current map, its hand-in
                     // NPC code equals this NPC's code, and it reports complete.
                     if((quest = quests[questIndex]) != null && quest.mapId == GameState.mapId && quest.npcId == npc.code && quest.isComplete()) {
                        questReady = true;
                        break;
                     }
                  }
               }

               boolean menuShown;
               if(questReady) {
                  GameState.showNpcMenu(npc);
                  menuShown = true;
               } else if(npc.npcType == 3) {
                  String[] options = new String[]{npc.label, "\u8fd4\u56de"};
                  Object[] targets = new Object[]{npc, null};
                  Container menu;
                  (menu = new ChoiceDialog(51, options, targets, true)).setListener(this);
                  // Each menu is built and then handed to closeAndUnstack(). The number passed to
                  // ChoiceDialog differs per NPC type, and the selection comes back through this
                  // canvas as listener.
                  menu.closeAndUnstack();
                  menuShown = true;
               } else if(npc.npcType == 7) {
                  RichText talkRow = new RichText();
                  talkRow.appendImage(GameState.talkIcon);
                  talkRow.appendMarkup(npc.dialogText);
                  RichText backRow = new RichText("\u8fd4\u56de");
                  RichText[] rows = new RichText[]{talkRow, backRow};
                  Object[] targets = new Object[]{npc, null};
                  Container menu;
                  (menu = new ChoiceDialog(78, rows, targets, true)).setListener(this);
                  menu.closeAndUnstack();
                  menuShown = true;
               } else if(npc.npcType == 8) {
                  // Type 8 shows no menu, so it falls through to the talk request or the NPC menu
                  // below.
                  menuShown = false;
               } else if(npc.npcType == 2) {
                  RichText nameRow = new RichText();
                  nameRow.appendImage(GameState.smithIcon);
                  nameRow.appendMarkup(npc.label);
                  RichText repairRow = new RichText("\u4fee\u7406\u88c5\u5907");
                  RichText backRow = new RichText("\u8fd4\u56de");
                  RichText[] rows = new RichText[]{nameRow, repairRow, backRow};
                  // The name row and the second row both carry the NPC. Case 106 in handle() tells
                  // them apart by label.
                  Object[] targets = new Object[]{npc, npc, null};
                  Container menu;
                  (menu = new ChoiceDialog(106, rows, targets, true)).setListener(this);
                  menu.closeAndUnstack();
                  menuShown = true;
               } else if(npc.npcType == 9) {
                  String[] options = new String[]{"\u5bc4\u5356", "\u6536\u8d2d", "\u8d2d\u4e70", "\u4f9b\u5e94", "\u8fd4\u56de"};
                  // Each option except the last carries the NPC. Case 115 in handle() picks the
                  // action by label.
                  Object[] targets = new Object[]{npc, npc, npc, npc, null};
                  Container menu;
                  (menu = new ChoiceDialog(115, options, targets, true)).setListener(this);
                  menu.closeAndUnstack();
                  menuShown = true;
               } else if(npc.npcType == 10) {
                  Object[] targets;
                  String[] options;
                  // A positive groupId means the player has a guild, which gives a four-entry
                  // menu. Zero or a negative value gives the three-entry menu.
                  if(GameState.session.player.groupId > 0) {
                     options = new String[]{"\u5e2e\u6d3e\u5217\u8868", "\u8fdb\u5165\u5e2e\u6d3e", "\u89e3\u6563\u5e2e\u6d3e", "\u8fd4\u56de"};
                     targets = new Object[]{npc, npc, npc, null};
                  } else {
                     options = new String[]{"\u5e2e\u6d3e\u5217\u8868", "\u5efa\u7acb\u5e2e\u6d3e", "\u8fd4\u56de"};
                     targets = new Object[]{npc, npc, null};
                  }

                  Container menu;
                  (menu = new ChoiceDialog(147, options, targets, true)).setListener(this);
                  menu.closeAndUnstack();
                  menuShown = true;
               } else if(npc.npcType == 12) {
                  // The two options carry the NPC to case 157 in handle(), which is
                  // onCureFatigueChoice.
                  String[] options = new String[]{"\u6d88\u9664\u6240\u6709\u5ba0\u7269\u75b2\u52b3\u5ea6", "\u9009\u62e9\u5ba0\u7269\u6d88\u9664\u75b2\u52b3\u5ea6", "\u8fd4\u56de"};
                  Object[] targets = new Object[]{npc, npc, null};
                  Container menu;
                  (menu = new ChoiceDialog(157, options, targets, true)).setListener(this);
                  menu.closeAndUnstack();
                  menuShown = true;
               } else {
                  menuShown = false;
               }

               if(menuShown) {
                  handled = true;
               } else if(npc.subtitle == null && (npc.actions == null || npc.actions.size() <= 0)) {
                  // setPaused(true) first reports the position if the tile changed. updateTimeout
                  // then pushes back the next periodic status.
                  setPaused(true);
                  updateTimeout();
                  this.pushScreen(true, Packet.ofSmallInt(npc.code));
                  // The menu comes with the reply, so the press is used up here, as a dialog
                  // would take it: a key held until the reply talks once.
                  keyState = 0;
                  handled = true;
               } else {
                  // An NPC with a subtitle or local actions opens its menu from local data without
                  // a request.
                  GameState.showNpcMenu(npc);
                  handled = true;
               }
            } else {
               handled = false;
            }

            if (handled) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Queues a position report (Packet.ofItem) and saves the current tile as the last reported one.
    * Nothing is sent during battle (state 20), without a player, or while moving and not ready. A
    * forced call reports when the tile changed. Any call reports once bufferSize steps are
    * counted, or when the tile changed and more than lastTouchX ms have passed.
    */
   private static void setPaused(boolean force) {
      Player player = GameState.session.player;
      if(screenState == 20 || player == null || player.isMoving() && !player.isReady()) {
         return;
      }

      // && binds tighter than ||, so the step-count check applies even without force or a tile
      // change.
      if(force && (player.getTileX() != player.savedX || player.getTileY() != player.savedY) || actionCount >= bufferSize) {
         GameState.queuePacket(Packet.ofItem(player));
         lastInputTime = System.currentTimeMillis();
         // Saving the tile here makes the next call see no change until the player moves to
         // another tile.
         player.savedX = player.getTileX();
         player.savedY = player.getTileY();
         actionCount = 0;
      } else if(System.currentTimeMillis() - lastInputTime > (long)lastTouchX && (player.getTileX() != player.savedX || player.getTileY() != player.savedY)) {
         GameState.queuePacket(Packet.ofItem(player));
         lastInputTime = System.currentTimeMillis();
         player.savedX = player.getTileX();
         player.savedY = player.getTileY();
         actionCount = 0;
      }

   }

   /**
    * Calls onIdle on every session actor. It iterates from the end, so an actor that removes
    * itself during onIdle does not make the loop skip the next one.
    */
   private static void tickAll() {
      Vector actors = GameState.session.actors;
      if(actors == null) {
         return;
      }

      for (int i = actors.size() - 1; i >= 0; --i) {
         Selector actor;
         (actor = (Selector)actors.elementAt(i)).onIdle();
      }
   }

   public static void tickEntities(Vector entities) {
      if(entities == null) {
         return;
      }
      // Iterates backwards for the same reason as tickAll. The player's own actor is skipped.
      // Requires GameState.session.player to be non-null.
      for (int i = entities.size() - 1; i >= 0; --i) {
         Selector actor;
         if((actor = (Selector)entities.elementAt(i)).code != GameState.session.player.code) {
            // A non-blocking NPC is not updated. Only its respawn timer is checked.
            if(actor.type == 1 && !((Npc)actor).isBlocking()) {
               Npc npc;
               long now;
               // respawn the NPC once its timer has run out
               if((npc = (Npc)actor).npcType == 1 && npc.param > 0 && npc.spawnTime > 0L && (now = System.currentTimeMillis()) - npc.spawnTime >= (long)(npc.param * 1000)) {
                  // The NPC comes back blocking, stopped and hidden with state -1, and spawnTime
                  // is set to 0 so this check does not fire again.
                  npc.setStopped(true);
                  npc.setBlocking(true);
                  npc.setHidden(true);
                  npc.state = -1;
                  npc.setRespawning(false);
                  npc.spawnTime = 0L;
               }
            } else {
               actor.update();
               actor.onIdle();
               PlayerUnit unit;
               // Units of type 8 update their partner too, but only when the unit has no queued
               // children.
               if(actor.type == 8 && (unit = (PlayerUnit)actor).partner != null && !unit.hasQueuedChildren()) {
                  unit.partner.update();
                  unit.partner.onIdle();
               }
            }
         }
      }

   }

   /**
    * Sets the font, runs the state's paint phase unless a full-screen non-modal container covers
    * it, then draws the stack from the top-most such container upward, then the chat strip, the
    * system banner and the chat overlay.
    */
   public final void paint(Graphics graphics) {
      if(graphics.getFont() != DrawUtil.font) {
         graphics.setFont(DrawUtil.font);
      }

      // A full-screen non-modal container hides everything under it, so the state painting and the
      // containers below it are skipped.
      if(findActiveScreenIndex() < 0) {
         this.dispatchScreenEvent(screenState, 4, 0, graphics);
      }

      int count = this.dialogStack.size();
      int start = Math.max(this.findActiveScreenIndex(), 0);

      for(int index = start; index < count; ++index) {
         UiComponent widget;
         if((widget = (UiComponent)this.dialogStack.elementAt(index)) != null) {
            widget.paint(graphics, widget.posX, widget.posY);
         }
      }

      if(this.infoRows != null) {
         // The strip is laid over the backdrop image so the rows stay readable over the map.
         int rowY = screenHeight - this.animationPhase;
         graphics.setColor(6710886);
         DrawUtil.drawImageRect(graphics, GameState.backdrop, 0, rowY, screenWidth, this.animationPhase);

         for(int row = 0; row < this.infoRows.length; ++row) {
            this.infoRows[row].paint(graphics, 0, rowY, 20);
            rowY += this.infoRows[row].lineHeight;
         }
      }

      Vector messages;
      if((messages = GameState.getSystemLines()).size() != 0) {
         RichText message = (RichText)messages.elementAt(0);
         // Only the first system line is shown. Its x comes from headerOffset, which getLoopCount
         // moves.
         DrawUtil.drawImageRect(graphics, GameState.backdrop, 0, 0, screenWidth, message.lineHeight + 4);
         message.paint(graphics, this.headerOffset, 0, 20);
      }

      // chatVisible is checked twice, and the overlay must also exist. tick advances the scroll
      // once per paint.
      if(this.chatVisible && this.overlay != null && this.chatVisible) {
         this.overlay.tick();
         this.overlay.paint(graphics, this.overlay.posX, this.overlay.posY);
      }

   }

   public final boolean isFinished() {
      return this.dialogStack.isEmpty();
   }

   /**
    * Returns the top container on the stack, or null when the stack is empty.
    */
   public final Container isPaused() {
      return this.dialogStack.isEmpty()?null:(Container)this.dialogStack.lastElement();
   }

   public final int isTriggerFrame() {
      return this.dialogStack.size();
   }

   /**
    * Returns the lowest stacked container with the given componentType, or null if there is none.
    */
   public final Container setFrame(int componentType) {
      if(this.dialogStack.isEmpty()) {
         return null;
      } else {
         for(int index = 0; index < this.dialogStack.size(); ++index) {
            Container screen;
            if((screen = (Container)this.dialogStack.elementAt(index)).componentType == componentType) {
               return screen;
            }
         }

         return null;
      }
   }

   /**
    * False for a null screen or an empty stack. Otherwise true only if the screen is on the stack.
    */
   public final boolean containsScreen(Container screen) {
      if (!dialogStack.isEmpty() && screen != null) {
         return dialogStack.contains(screen);
      } else {
         return false;
      }
   }

   public final int indexOfScreen(Container screen) {
      if (screen == null) {
         return -1;
      } else {
         return this.dialogStack.indexOf(screen);
      }
   }

   /**
    * Fills the whole screen with one RGB colour, ignoring any clip or translation set before.
    */
   public static void fillBackground(Graphics graphics, int color) {
      int width = screenWidth;
      int height = screenHeight;
      graphics.setColor(color);
      graphics.fillRect(0, 0, width, height);
   }

   // stores the key code in the ring buffer of recent keys
   private static void pushKey(int code) {
      keyQueue[keyQueueTail] = code;
      keyQueueTail = (keyQueueTail + 1) % keyQueue.length;
   }

   /**
    * Soft keys -6 and -7 keep their codes. For other keys, the game actions UP, LEFT, RIGHT, DOWN
    * and FIRE become 1002, 1000, 1001, 1003 and 1004, unless the key is the digit 2, 4, 6, 8 or 5.
    * For example, a joystick press up gives 1002 while key 2 stays 50.
    */
   protected final void keyPressed(int keyCode) {
      if(keyCode != -6 && keyCode != -7) {
         // map game actions that do not come from the number keys to internal codes
         switch(this.getGameAction(keyCode)){
            case 1:
               if(keyCode != 50) {
                  keyCode = 1002;
               }
               break;
            case 2:
               if(keyCode != 52) {
                  keyCode = 1000;
               }
               break;
            case 5:
               if(keyCode != 54) {
                  keyCode = 1001;
               }
               break;
            case 6:
               if(keyCode != 56) {
                  keyCode = 1003;
               }
               break;
            case 8:
               if(keyCode != 53) {
                  keyCode = 1004;
               }
         }

         // The key is queued for one frame and also kept as held, so movement code can see it
         // while it stays down.
         pushKey(keyCode);
         keyState = keyCode;
      } else {
         pushKey(keyCode);
         keyState = keyCode;
      }
   }

   protected final void keyReleased(int keyCode){
      // keyState holds the currently pressed key and is cleared on any release.
      keyState = 0;
   }

   /**
    * Paints at once on the calling thread, instead of waiting for the next frame.
    */
   public final void getMaxWidth() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Searches from the top for a container covering exactly the screen size that is not modal.
    * Returns its index, or -1 if none covers the screen.
    */
   private int findActiveScreenIndex() {
      int size;
      if((size = this.dialogStack.size()) <= 0) {
         return -1;
      } else {
         for(int index = size - 1; index >= 0; --index) {
            Container screen;
            if((screen = (Container)this.dialogStack.elementAt(index)).getWidth() == screenWidth && screen.getHeight() == screenHeight && !screen.modal) {
               return index;
            }
         }

         return -1;
      }
   }

   private static Command getCommand(int command) {
      Command displayable = null;
      switch(command) {
      case 0:
         displayable = null;
         break;
      case 1:
         displayable = null;
         break;
      case 2:
         displayable = null;
         break;
      case 3:
         displayable = null;
         break;
      case 4:
         displayable = null;
         break;
      case 5:
         displayable = null;
         break;
      case 6:
         displayable = null;
      default:
      }

      return displayable;
   }

   private static byte commandToCode(Command command) {
      byte code = -1;
      if(command != null) {
         if(command == null) {
            code = 0;
         } else if(command == null) {
            code = 3;
         } else if(command == null) {
            code = 4;
         } else if(command == null) {
            code = 1;
         } else if(command == null) {
            code = 2;
         } else if(command == null) {
            code = 5;
         } else {
            code = -1;
            if(command == null) {
               code = 6;
            }
         }
      }

      return code;
   }

   /**
    * After the widget is removed, the new top container gets onShow so it can refresh. A widget
    * not on the stack is simply not removed.
    */
   public final void removeScreen(UiComponent widget) {
      if(widget == null) {
         return;
      }
      this.dialogStack.removeElement(widget);
      Container top = isPaused();
      if(top != null) {
         top.onShow();
      }

   }

   /**
    * Removes the container at index if the index is in range, and does nothing otherwise. The new
    * top gets no onShow, unlike removeScreen.
    */
   public final void setLoopCount(int index) {
      if(index >= 0 && index < this.dialogStack.size()) {
         this.dialogStack.removeElementAt(index);
         return;
      }
   }

   /**
    * Removes the top container repeatedly, through its own removeFromStack, until the given screen
    * and everything above it are gone. A screen not on the stack leaves the stack as it is.
    */
   private void popScreensUntil(Container screen) {
      if (screen == null) {
         return;
      }
      int screenIndex;
      if ((screenIndex = this.findScreenIndex(screen)) < 0) {
         return;
      }

      for(int index = this.dialogStack.size() - 1; index >= screenIndex; --index) {
         Container top;
         (top = (Container)this.dialogStack.lastElement()).removeFromStack();
      }

   }

   /**
    * Clears the whole stack from the bottom up. The loop ends only because removeFromStack takes
    * each container off dialogStack.
    */
   public final void getMaxHeight() {

      while(!this.dialogStack.isEmpty()) {
         Container first;
         (first = (Container)this.dialogStack.elementAt(0)).removeFromStack();
      }

   }

   /**
    * Adds a container on top. The command bookkeeping below runs only when isPaused() returns
    * null, so it does not run after a container has just been added.
    */
   public final void pushScreen(Container screen) {
      if (screen == null) {
         return;
      }
      this.dialogStack.addElement(screen);
      Displayable displayable = this;
      Container top = isPaused();
      if(top == null) {
         Command newLeft = getCommand(dirX);
         Command newRight = getCommand(dirY);
         boolean resetLeft = true;
         boolean resetRight = true;
         displayable.removeCommand((Command)null);
         displayable.removeCommand((Command)null);
         displayable.removeCommand((Command)null);
         displayable.removeCommand((Command)null);
         displayable.removeCommand((Command)null);
         displayable.removeCommand((Command)null);
         displayable.removeCommand((Command)null);
         leftCommand = null;
         rightCommand = null;
         if(resetLeft) {
            dirX = -1;
         }

         if(resetRight) {
            dirY = -1;
         }

         leftCommand = newLeft;
         rightCommand = newRight;
         dirX = commandToCode(leftCommand);
         dirY = commandToCode(rightCommand);
      }
   }

   public final void insertScreen(Container screen, int index) {
      if (screen == null) {
         return;
      }
      this.dialogStack.insertElementAt(screen, index);
   }

   public final int findScreenIndex(Container screen) {
      if (screen == null) {
         return -1;
      }
      return this.dialogStack.indexOf(screen);
   }

   /**
    * Result callback for dialogs and screens, chosen by the container's defaultType. Most cases
    * remove the dialog, read the picked label with prevSelectableIndex and the picked data with
    * refresh, then send a packet or open the next dialog. Event 4 means an input form returned
    * text, and event 5 that it was closed.
    */
   public final void handle(Container container, UiComponent component, int event) {
      if(container == null) {
         return;
      }

      switch(container.defaultType) {
      // Login form. It acts on the focused element, not on the component passed in.
      case 30: {
         LoginScreen login = (LoginScreen)container;
         // the login screen acts on its focused element, not on the passed component
         UiComponent focused = login.getFocusTarget();
         if(event == 4) {
            if(focused == login.idField) {
               String input;
               // Character 32 is a space. A name containing one is refused and the field keeps its
               // old text.
               if((input = InputForm.getInput()) != null && input.indexOf(32) != -1) {
                  this.showMessage("\u7528\u6237\u540d\u4e0d\u80fd\u6709\u7a7a\u683c\uff01");
               } else {
                  login.idField.text = input;
               }
            } else if(focused == login.passwordField) {
               login.passwordField.text = InputForm.getInput();
            } else if(focused == login.captchaField) {
               String input = InputForm.getInput();
               login.captchaField.text = input;
               GameState.captchaCode = input;
            }

            // After any input result, the display goes back to this canvas from the input form.
            MainMIDlet.display.setCurrent(this);
            return;
         }

         if(event == 5) {
            MainMIDlet.display.setCurrent(this);
            return;
         }

         if(event == 9) {
            // Event 9 requests state 1, the title screen.
            sendCommand((byte)1);
            return;
         }

         if(focused == login.idField) {
            this.inputPanel = InputForm.show(login, "\u767b\u5f55", "\u62c9\u9614ID", login.idField.text, 18, 0);
            MainMIDlet.display.setCurrent(this.inputPanel);
            return;
         }

         if(focused == login.passwordField) {
            this.inputPanel = InputForm.show(login, "\u767b\u5f55", "\u5bc6\u7801", login.passwordField.text, 20, 0);
            MainMIDlet.display.setCurrent(this.inputPanel);
            return;
         }

         if(focused == login.rememberCheck) {
            login.rememberCheck.toggle();
            GameState.rememberPassword = login.rememberCheck.isChecked();
            return;
         }

         if(focused == login.loginButton) {
            if(login.idField.text == null || login.idField.text.trim().length() == 0) {
               this.showMessage("\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a\uff01");
               return;
            }

            if(login.passwordField.text == null || login.passwordField.text.trim().length() == 0) {
               this.showMessage("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01");
               return;
            }

            // The account and password are saved trimmed, so a name with leading or trailing
            // spaces logs in without them.
            GameState.savedAccount = login.idField.text.trim();
            GameState.savedPassword = login.passwordField.text.trim();
            String server;
            // An account with a remembered server uses that address and goes straight to state 5,
            // the login request. Any other account goes to state 6, the server list.
            if((server = GameState.lookupString(GameState.savedAccount)) != null) {
               GameState.serverUrl = server;
               sendCommand((byte)5);
               return;
            }

            sendCommand((byte)6);
            return;
         }

         if(focused == login.exitButton) {
            GameState.resetLogin();
            // Leaving clears the saved login and goes back to the title.
            sendCommand((byte)1);
            return;
         }

         if(focused == login.serverButton) {
            GameState.savedAccount = login.idField.text;
            GameState.savedPassword = login.passwordField.text;
            // The retry limit is forced to 0 only while probing. It is put back to the default at
            // the end, whether or not a server answered.
            Navigator.retryLimit = 0;
            // The probe starts at the current serverIndex. For example, with three servers and
            // serverIndex 2, the order is 2, 0, 1.
            GameState.serverUrl = GameState.serverUrls[GameState.serverIndex];
            ItemData request = GameState.buildEmptyRequest();

            // try each server address in turn until one answers
            for(int attempt = 0; attempt < GameState.serverUrls.length; ++attempt) {
               Navigator.loadAndWait(request);
               // Status 200 ends the search and leaves serverIndex on the server that answered.
               if(request.typeCode == 200) {
                  break;
               }

               GameState.serverIndex = (GameState.serverIndex + 1) % GameState.serverUrls.length;
               GameState.serverUrl = GameState.serverUrls[GameState.serverIndex];
               // A fresh request is built only for a further try. After the last failure the used
               // request is kept, so its typeCode can be checked below.
               if(attempt + 1 < GameState.serverUrls.length) {
                  request = GameState.buildEmptyRequest();
               }
               GameState.addSystemText("\u8fde\u63a5\u81f3\u5907\u7528\u5730\u5740[" + GameState.serverIndex + "]");
            }

            Navigator.retryLimit = Navigator.defaultRetry;
            if(request.typeCode == 99) {
               // Status 99 shows the no-network message with alignment 127. handle(Container)
               // requests that state when the message closes.
               instance.showMessage("\u65e0\u6cd5\u8fde\u63a5\u7f51\u7edc!", (byte)127);
            }

            return;
         }

         if(focused == login.captchaField) {
            this.inputPanel = InputForm.showWithImage(login, "\u9a8c\u8bc1\u7801", "\u8f93\u5165\u56fe\u7247\u4e2d\u9a8c\u8bc1\u7801", "", GameState.captchaImage, 8, 0);
            MainMIDlet.display.setCurrent(this.inputPanel);
         }

         return;
      }
      // NPC menu results. args[0] selects the action: 0 shows a text, 1 opens a quest dialog, 2
      // acts on an entry of the NPC's lists chosen by listType and index.
      case 41: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         Object selected;
         if((selected = dialog.refresh()) != null) {
            Object[] args = (Object[])selected;
            byte action = ((Byte)args[0]).byteValue();
            switch(action) {
            case 0:
               this.openWindow(new ChoiceDialog(20, (String)args[1], new String[]{"\u8fd4\u56de"}, true));
               return;
            case 1: {
               QuestInfo quest = (QuestInfo)args[1];
               Npc npc = (Npc)args[2];
               ChoiceDialog questDialog;
               // A quest already in the log opens the hand-in dialog (type 45) if complete, or its
               // hint if not. A quest not in the log shows its description if it cannot be
               // accepted, or an accept dialog (type 43) if it can.
               if(GameState.findQuestBySlot(quest.id) != null) {
                  if(quest.isComplete()) {
                     questDialog = new ChoiceDialog(45, quest.name, quest.buildFinishText(), new String[]{"\u4ea4\u4efb\u52a1", "\u8fd4\u56de"}, new QuestInfo[]{quest, null}, true);
                  } else {
                     questDialog = new ChoiceDialog(20, quest.name, quest.hint, new String[]{"\u8fd4\u56de"}, true);
                  }
               } else if(!quest.canAccept()) {
                  questDialog = new ChoiceDialog(20, quest.name, quest.desc, new String[]{"\u8fd4\u56de"}, true);
               } else {
                  questDialog = new ChoiceDialog(43, quest.name, quest.buildBriefing(), new String[]{"\u63a5\u53d7", "\u8fd4\u56de"}, new Object[]{quest, null}, true);
               }

               questDialog.setHeader(npc, npc.label);
               this.openWindow(questDialog);
               return;
            }
            case 2: {
               Npc npc = (Npc)args[1];
               byte listType = ((Byte)args[2]).byteValue();
               byte index = ((Byte)args[3]).byteValue();
               switch(listType) {
               case 0:
                  // List 0 sends the item id, type and count at index with the NPC code, and waits
                  // for the reply.
                  this.pushScreen(true, Packet.encodeShortBytesInt(npc.itemIds[index], npc.itemTypes[index], npc.itemCounts[index], (byte)npc.code, -1));
                  return;
               case 1: {
                  // List 1 starts a fight. A player in a team with companions asks the server.
                  // Otherwise a local battle is built from the trade id at index, and state 21
                  // loads it.
                  if(GameState.session.player.isExtended() && GameState.session.player.getCompanionCount() > 0) {
                     this.pushScreen(true, Packet.ofByteIntByte((byte)1, (int)npc.tradeIds[index], (byte)npc.code));
                     return;
                  }

                  BattleScreen pursuit;
                  if((pursuit = findPursuit(npc, index)) != null) {
                     this.sendCancelMove();
                     activePursuit = pursuit;
                     sendCommand((byte)21);
                  }

                  return;
               }
               case 2: {
                  String label;
                  // In list 2, a label matching the text at this point opens the repair menu. Any
                  // other label sends the quest id at index.
                  if((label = dialog.prevSelectableIndex()) != null && label.equals("\u4fee\u7406\u88c5\u5907")) {
                     this.showRepairMenu();
                     return;
                  }

                  Packet packet = Packet.ofIntWithFlag(npc.questIds[index], (byte)npc.code, (byte)0);
                  instance.pushScreen(true, packet);
                  return;
               }
               case 3: {
                  short spellId;
                  // The spell and NPC are kept in SkillScreen statics before the request, so the
                  // skill screen opened by the reply knows what was picked.
                  SkillScreen.selectedPetId = spellId = npc.spellIds[index];
                  SkillScreen.selectedSlot = (byte)npc.code;
                  this.pushScreen(true, Packet.encodeShortByteA(spellId, (byte)npc.code));
                  return;
               }
               default:
                  return;
               }
            }
            default:
               return;
            }
         }

         return;
      }
      case 43: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         Object selected;
         if((selected = dialog.refresh()) != null) {
            // Accepting is refused with a message when the quest log is full. Nothing is sent.
            if(GameState.isQuestLogFull()) {
               this.showMessage("\u8eab\u4e0a\u7684\u4efb\u52a1\u5df2\u6ee1\uff01");
               return;
            }

            QuestInfo quest = (QuestInfo)selected;
            this.pushScreen(true, Packet.ofShort(quest.id));
         }

         return;
      }
      case 44: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         Object selected;
         if((selected = dialog.refresh()) != null) {
            QuestInfo quest = (QuestInfo)selected;
            // Type 58 offers a back option with null data and a second option carrying the quest.
            this.openWindow(new ChoiceDialog(58, quest.name, quest.buildBriefing(), new String[]{"\u8fd4\u56de", "\u5220\u9664"}, new Object[]{null, quest}, true));
         }

         return;
      }
      case 45:
         this.showSkillMenu((ChoiceDialog)container);
         return;
      case 46: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         Object selected;
         if((selected = dialog.refresh()) != null) {
            QuestInfo quest = (QuestInfo)selected;
            // Type 46 leads to the hand-in dialog, type 45.
            this.openWindow(new ChoiceDialog(45, quest.name, quest.buildBriefing(), new String[]{"\u4ea4\u4efb\u52a1", "\u8fd4\u56de"}, new Object[]{quest, null}, true));
         }

         return;
      }
      case 47:
         return;
      case 51: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         Object selected;
         if((selected = dialog.refresh()) != null) {
            // Type 51 sends the NPC code and waits, the same request as the talk path in
            // tryHandleTile.
            this.pushScreen(true, Packet.ofSmallInt(((Npc)selected).code));
         }

         return;
      }
      case 53:
         this.showPlayerMenu((ChoiceDialog)container);
         return;
      case 54: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         Object selected;
         // The data of every row in the player menu is the target unit, so target is null only
         // when nothing was picked.
         PlayerUnit target = (PlayerUnit)(selected = dialog.refresh());
         String label = dialog.prevSelectableIndex();
         // Event 4 returns from the guild application form. An empty or missing message is sent as
         // "".
         if(event == 4) {
            MainMIDlet.display.setCurrent(this);
            String message;
            if((message = InputForm.getInput()) == null) {
               message = "";
            }

            this.pushScreen(false, Packet.buildIntStringPacket(target.groupId, message));
            return;
         }

         if(event == 5) {
            MainMIDlet.display.setCurrent(this);
            return;
         }

         // A null label, the back label or missing data closes the dialog without acting.
         if(label != null && !label.equals("\u8fd4\u56de") && selected != null) {
            if(label.equals("\u9080\u8bf7\u5165\u961f")) {
               GameState.inviteToTeam(target.code, target.label);
            } else if(label.equals("\u7533\u8bf7\u5165\u961f")) {
               GameState.requestJoinTeam(target.code, target.label);
            } else if(label.equals("\u8e22\u51fa\u961f\u4f0d")) {
               this.pushScreen(true, Packet.encodeIntPair(GameState.session.player.code, target.code));
            } else if(label.equals("\u67e5\u770b\u8be6\u7ec6")) {
               this.showCharacterInfo(target.code);
            } else if(label.equals("\u79c1\u804a")) {
               ChatForm chat = ChatForm.openWhisper(null, target.code, target.label);
               MainMIDlet.display.setCurrent(chat);
            } else if(label.equals("\u51b3\u6597")) {
               if(target.isShopSlot()) {
                  this.showMessage("\u5bf9\u65b9\u6446\u644a\u4e2d\uff0c\u4e0d\u80fd\u51b3\u6597\u3002");
                  return;
               }

               if(target.isHiddenOrBlocked()) {
                  this.showMessage("\u5bf9\u65b9\u6218\u6597\u4e2d\uff0c\u4e0d\u80fd\u51b3\u6597\u3002");
                  return;
               }

               // Both sides must be at least level 15, and the player at most 5 levels above the
               // target. For example, 30 against 24 is refused, and 30 against 25 passes.
               if(GameState.session.player.level < 15 || target.level < 15) {
                  this.showMessage("\u51b3\u6597\u53cc\u65b9\u7b49\u7ea7\u5fc5\u987b\u4e0d\u5c0f\u4e8e15\u7ea7\u3002");
                  return;
               }

               if(GameState.session.player.level - target.level > 5) {
                  this.showMessage("\u9ad8\u4e8e\u5bf9\u65b9\u7b49\u7ea7\u8d85\u8fc75\u7ea7\uff0c\u4e0d\u80fd\u51b3\u6597\u3002");
                  return;
               }

               this.pushScreen(true, Packet.ofByteIntByte((byte)2, target.code, (byte)-1));
            } else if(label.equals("\u5207\u78cb")) {
               if(target.isShopSlot()) {
                  this.showMessage("\u5bf9\u65b9\u6446\u644a\u4e2d\uff0c\u4e0d\u80fd\u5207\u78cb\u3002");
                  return;
               }

               if(target.isHiddenOrBlocked()) {
                  this.showMessage("\u5bf9\u65b9\u6218\u6597\u4e2d\uff0c\u4e0d\u80fd\u5207\u78cb\u3002");
                  return;
               }

               // lastTargetId is kept so type 187 can cancel the spar later by that id.
               GameState.session.player.lastTargetId = target.code;
               this.pushScreen(false, Packet.ofByteIntByte((byte)3, target.code, (byte)-1));
               String text = "\u5207\u78cb\u9080\u8bf7\u5df2\u53d1\u9001\uff0c\u7b49\u5f85\u5bf9\u65b9\u56de\u5e94\u3002";
               String[] options = new String[]{"\u53d6\u6d88\u5207\u78cb"};
               Object[] data = new Object[]{target};
               Container waitDialog;
               (waitDialog = new ChoiceDialog(196, text, options, data, false)).setListener(this);
               waitDialog.closeAndUnstack();
            } else if(label.equals("\u52a0\u4e3a\u597d\u53cb")) {
               this.addFriend(target);
            } else if(label.equals("\u62d6\u9ed1\u540d\u5355")) {
               this.addToBlacklist(target);
            } else if(label.equals("\u67e5\u770b\u644a\u4f4d")) {
               this.pushScreen(false, Packet.ofRawPayload(target.code));
            } else if(label.equals("\u7533\u8bf7\u5165\u5e2e")) {
               this.inputPanel = InputForm.show(dialog, "\u7533\u8bf7\u5165\u5e2e", "\u5165\u4f1a\u7559\u8a00", null, 20, 0);
               MainMIDlet.display.setCurrent(this.inputPanel);
            } else if(label.equals("\u9080\u8bf7\u5165\u5e2e")) {
               this.pushScreen(false, Packet.buildIntPayloadPacket(target.code));
            }

            // Every handled label closes the player menu afterwards.
            dialog.removeFromStack();
            return;
         }

         dialog.removeFromStack();
         return;
      }
      case 55: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         String label = dialog.prevSelectableIndex();
         int accept = 1;
         // The label compared here sends 0. Any other label accepts with 1.
         if(label.equals("\u62d2\u7edd")) {
            accept = 0;
         }

         Object[] data = (Object[])dialog.refresh();
         int requestId = ((Integer)data[0]).intValue();
         int requestType;
         // requestType in data[2] picks the reply packet, 1 or 2. Other values send nothing.
         if((requestType = ((Integer)data[2]).intValue()) == 1) {
            this.pushScreen(false, Packet.encodeIntAndFlag(requestId, (byte)accept));
            return;
         }

         if(requestType == 2) {
            this.pushScreen(false, Packet.encodeIntAndByte(requestId, (byte)accept));
         }

         return;
      }
      case 61: {
         ChoiceDialog dialog;
         (dialog = (ChoiceDialog)container).removeFromStack();
         String label = dialog.prevSelectableIndex();
         Object selected = dialog.refresh();
         if(label != null && !label.equals("\u53d6\u6d88") && selected != null) {
            if(label.equals("\u786e\u5b9a")) {
               // values comes from useItem(short, byte, UiComponent): {slot, amount}. The packet
               // carries the slot, -1 and the amount.
               int[] values = (int[])selected;
               Packet packet = Packet.encodeShortPairByte((short)values[0], (short)-1, (byte)values[1]);
               // A linked component that is an ActionListener is registered on the packet, so it
               // is told when the reply arrives.
               if(dialog.linkedComponent != null && dialog.linkedComponent instanceof ActionListener) {
                  GameState.registerCallback(packet, (ActionListener)dialog.linkedComponent);
               }

               instance.pushScreen(true, packet);
            }

            return;
         }

         return;
      }
      case 74: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         String label;
         // The character menu stays open after a view option, so another can be picked. Only the
         // back label or no label removes it.
         if((label = dialog.prevSelectableIndex()) != null && !label.equals("\u8fd4\u56de")) {
            if(dialog.refresh() != null) {
               Player target = (Player)dialog.refresh();
               if(label.equals("\u67e5\u770b\u8be6\u7ec6")) {
                  String name = target.label;
                  StringBuffer buffer = new StringBuffer();
                  buffer.append("\u7b49\u7ea7\uff1a" + target.level);
                  buffer.append("\n\u6027\u522b\uff1a" + (target.kind == 0 ? "\u5973" : "\u7537"));
                  buffer.append("\n\u95e8\u6d3e\uff1a" + GameState.sectName((int)target.subKind));
                  buffer.append("\n\u6240\u5728\u5730\u56fe\uff1a" + target.mapName);
                  // A null note becomes "" before the text is built, so the info line never shows
                  // "null".
                  if(target.note == null) {
                     target.note = "";
                  }

                  buffer.append("\n\u4e2a\u6027\u7b7e\u540d: " + target.note);
                  Container infoDialog;
                  (infoDialog = new ChoiceDialog(77, name, buffer.toString(), new String[]{"\u8fd4\u56de"}, true)).setListener(this);
                  infoDialog.closeAndUnstack();
                  return;
               }

               if(label.equals("\u67e5\u770b\u88c5\u5907")) {
                  DetailScreen detail;
                  (detail = new DetailScreen(target)).closeAndUnstack();
                  return;
               }

               if(label.equals("\u67e5\u770b\u6280\u80fd")) {
                  this.buildSkillMenu((byte)2, target.skills, target.label);
                  return;
               }

               if(label.equals("\u67e5\u770b\u5ba0\u7269")) {
                  Packet packet;
                  // The pet request is registered to this canvas, so its reply reaches onAction.
                  GameState.registerCallback(packet = Packet.createSlotInit((byte)1, target.code, 0, 0), this);
                  this.pushScreen(true, packet);
               }
            }

            return;
         }

         dialog.removeFromStack();
         return;
      }
      case 75: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         Object selected;
         if((selected = dialog.refresh()) == null) {
            dialog.removeFromStack();
            return;
         }

         // values[1] is the reward item chosen in the list built by showSkillMenu, and values[0]
         // the quest id.
         Item3 item = (Item3)((Object[])selected)[1];
         String[] options = new String[]{"\u63d0\u4ea4", "\u8fd4\u56de"};
         Object[] data = new Object[]{selected, null};
         this.openWindow(new ChoiceDialog(76, item.getTitle(), options, data, true));
         return;
      }
      case 76: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         Object selected;
         if((selected = dialog.refresh()) == null) {
            dialog.removeFromStack();
            return;
         }

         // The whole stack is cleared before the reward hand-in is sent, closing the quest and
         // reward dialogs.
         this.getMaxHeight();
         Object[] values = (Object[])selected;
         Integer entryId = (Integer)values[0];
         Item3 item = (Item3)values[1];
         this.pushScreen(true, Packet.ofShortInt(entryId.shortValue(), item.code));
         return;
      }
      case 77: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         String label;
         // This info dialog closes only on back or an empty pick.
         if((label = dialog.prevSelectableIndex()) == null || label.equals("\u8fd4\u56de")) {
            dialog.removeFromStack();
         }

         return;
      }
      case 78: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         Object selected;
         if((selected = dialog.refresh()) != null) {
            Npc npc;
            // Same as the spell list entry in type 41, but always the NPC's first spell.
            SkillScreen.selectedSlot = (byte)(npc = (Npc)selected).code;
            SkillScreen.selectedPetId = npc.spellIds[0];
            this.pushScreen(true, Packet.encodeShortByteA(npc.spellIds[0], (byte)npc.code));
         }

         return;
      }
      case 81: {
         ChoiceDialog dialog;
         (dialog = (ChoiceDialog)container).removeFromStack();
         String label = dialog.prevSelectableIndex();
         Object selected = dialog.refresh();
         if(label != null && !label.equals("\u8fd4\u56de") && selected != null) {
            Object[] values = (Object[])selected;
            // values is {slot code, equipment id, refresh target} from showEquipMenu. swapItems
            // moves the item into that slot.
            short first = ((Short)values[0]).shortValue();
            short second = ((Short)values[1]).shortValue();
            Refreshable target = (Refreshable)values[2];
            GameState.session.player.swapItems(first, second, target);
            return;
         }

         return;
      }
      case 82: {
         ChoiceDialog dialog;
         (dialog = (ChoiceDialog)container).removeFromStack();
         String label = dialog.prevSelectableIndex();
         Object selected = dialog.refresh();
         if(label != null && !label.equals("\u8fd4\u56de") && selected != null) {
            Object[] values = (Object[])selected;
            // values is {slot code, compared equipment, item dialog} from showCompareMenu.
            short slot = ((Short)values[0]).shortValue();
            Equipment equipped = GameState.session.player.getEquipment(slot);
            Equipment compared = (Equipment)values[1];
            ChoiceDialog itemDialog = (ChoiceDialog)values[2];
            RichText compareText = GameState.session.buildCompareText(equipped, compared, slot);
            // The compare option in the item dialog is replaced by a cancel option holding the
            // compare text, and the header shows the player next to a preview copy wearing the
            // compared item.
            itemDialog.setItem("\u53d6\u6d88\u6bd4\u8f83", itemDialog.indexOf("\u88c5\u5907\u6bd4\u8f83"), compareText);
            Selector preview = ((Player)GameState.session.player.copy()).createPreview(compared);
            itemDialog.setHeaderPair(GameState.session.player, preview);
            // The item dialog is opened again only if it is not already showing.
            if(!itemDialog.isShown()) {
               itemDialog.closeAndUnstack();
            }

            return;
         }

         return;
      }
      case 83: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         String label;
         if((label = dialog.prevSelectableIndex()) != null && !label.equals("\u8fd4\u56de")) {
            if(label.equals("\u56de\u5230\u590d\u6d3b\u70b9")) {
               this.pushScreen(true, Packet.emptyPacket());
            }

            return;
         }

         return;
      }
      case 84: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         String label = dialog.prevSelectableIndex();
         Object selected = dialog.refresh();
         if(label != null && !label.equals("\u8fd4\u56de") && selected != null) {
            this.pushScreen(true, Packet.ofSmallInt(((Npc)selected).code));
            return;
         }

         return;
      }
      case 98: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         String label;
         if((label = dialog.prevSelectableIndex()) != null) {
            // While mailHintShown (the mail guide) is set, only one label is accepted and the
            // dialog stays open for any other. The guide's chat overlay is hidden first.
            if(GameState.session.player.mailHintShown) {
               if(!label.equals("\u6536\u4ef6\u7bb1")) {
                  return;
               }

               instance.hideChat();
            }

            dialog.removeFromStack();
            if(!label.equals("\u8fd4\u56de")) {
               if(label.equals("\u6536\u4ef6\u7bb1")) {
                  HorizontalMenu mailView;
                  (mailView = new HorizontalMenu()).hoverText = new BitmapText("\u90ae\u4ef6", GameState.font);
                  mailView.setVisible(true);
                  mailView.componentType = 56;
                  mailView.defaultType = 95;
                  MailScreen inbox = new MailScreen((byte)0);
                  mailView.addItem((UiComponent)inbox);
                  MailScreen outbox = new MailScreen((byte)1);
                  mailView.addItem((UiComponent)outbox);
                  this.openWindow(mailView);
                  Packet[] packets;
                  (packets = new Packet[2])[0] = Packet.encodeByteShortByte((byte)1, (short)0, (byte)20);
                  GameState.registerCallback(packets[0], inbox);
                  packets[1] = Packet.encodeByteShortByte((byte)2, (short)0, (byte)20);
                  GameState.registerCallback(packets[1], outbox);
                  this.pushScreens(true, packets);
                  // The debug flag is cleared and its map button refreshed every time the inbox
                  // opens.
                  Player.debugMode = false;
                  TileMap.updateChatIcon();
                  return;
               }

               if(label.equals("\u53d1\u9001\u90ae\u4ef6")) {
                  MailCompose compose;
                  (compose = new MailCompose()).closeAndUnstack();
               }
            }
         }

         return;
      }
      case 106: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         String label = dialog.prevSelectableIndex();
         Object selected;
         if((selected = dialog.refresh()) != null && label != null && !label.equals("\u8fd4\u56de")) {
            Npc npc = (Npc)selected;
            if(label.equals("\u4fee\u7406\u88c5\u5907")) {
               this.showRepairMenu();
               return;
            }

            // The first row's label ends with the NPC's name. Picking it starts the NPC's first
            // quest.
            if(label.endsWith(npc.label)) {
               Packet packet = Packet.ofIntWithFlag(npc.questIds[0], (byte)npc.code, (byte)0);
               instance.pushScreen(true, packet);
            }

            return;
         }

         return;
      }
      case 115: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         String label = dialog.prevSelectableIndex();
         Object selected = dialog.refresh();
         if(label != null && !label.equals("\u8fd4\u56de") && selected != null) {
            if(label.equals("\u5bc4\u5356")) {
               BagScreen bag;
               (bag = new BagScreen(117)).setListener((ActionHandler)bag);
               bag.closeAndUnstack();
               return;
            }

            if(label.equals("\u6536\u8d2d")) {
               BagScreen bag;
               (bag = new BagScreen(121)).setListener((ActionHandler)bag);
               bag.closeAndUnstack();
               return;
            }

            if(label.equals("\u8d2d\u4e70")) {
               // The two list requests differ only in their first byte, 1 or 2.
               this.pushScreen(true, Packet.createCharacterData((byte)1, (byte)0, (byte)100, (byte)0, 0, (byte)-1, (byte)-1, (byte)-1, "", 0, 0, (byte)20, (byte)0));
               return;
            }

            if(label.equals("\u4f9b\u5e94")) {
               this.pushScreen(true, Packet.createCharacterData((byte)2, (byte)0, (byte)100, (byte)0, 0, (byte)-1, (byte)-1, (byte)-1, "", 0, 0, (byte)20, (byte)0));
            }

            return;
         }

         return;
      }
      case 120: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         String label;
         if((label = dialog.prevSelectableIndex()) != null && !label.equals("\u8fd4\u56de")) {
            if(label.equals("\u67e5\u770b\u644a\u4f4d")) {
               StallScreen stall;
               (stall = new StallScreen(0, GameState.session.player.code)).closeAndUnstack();
               return;
            }

            if(label.equals("\u91cd\u65b0\u6446\u644a")) {
               Packet packet;
               // Only the restart request is registered to this canvas. Its reply opcode 100 in
               // onAction opens the own stall screen.
               GameState.registerCallback(packet = Packet.createBare(), this);
               instance.pushScreen(false, packet);
               return;
            }

            if(label.equals("\u7ed3\u675f\u6446\u644a")) {
               Packet packet = Packet.createBare();
               instance.pushScreen(false, packet);
            }

            return;
         }

         return;
      }
      case 135: {
         ChoiceDialog dialog;
         // data holds two ints that are sent back with the reply flag.
         Object[] data = (dialog = (ChoiceDialog)container).getUserData();
         int first = ((Integer)data[0]).intValue();
         int second = ((Integer)data[1]).intValue();
         String label = dialog.prevSelectableIndex();
         Packet packet = null;
         // A null label or the first compared label sends flag 0. The second compared label sends
         // flag 1.
         if(label != null && !label.equals("\u62d2\u7edd")) {
            if(label.equals("\u540c\u610f")) {
               packet = Packet.buildIntIntBytePacket(first, second, (byte)1);
            }
         } else {
            packet = Packet.buildIntIntBytePacket(first, second, (byte)0);
         }

         GameState.queuePacket(packet);
         dialog.removeFromStack();
         return;
      }
      case 137: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         if(event == 4) {
            MainMIDlet.display.setCurrent(this);
            String guildName;
            // Event 4 returns from the guild name form. A name of only spaces is refused.
            if((guildName = InputForm.getInput()) != null && guildName.trim().length() > 0) {
               GameState.queuePacket(Packet.buildStringPacket(guildName, (byte)0));
               return;
            }

            this.showMessage("\u5e2e\u6d3e\u540d\u5b57\u4e0d\u80fd\u4e3a\u7a7a\uff01");
            return;
         }

         if(event == 5) {
            MainMIDlet.display.setCurrent(this);
            return;
         }

         dialog.removeFromStack();
         String label;
         if((label = dialog.prevSelectableIndex()) != null && !label.equals("\u8fd4\u56de")) {
            if(label.equals("\u5e2e\u6d3e\u5217\u8868")) {
               GuildPanel guildList;
               (guildList = new GuildPanel()).closeAndUnstack();
               Packet packet;
               // Each guild view is opened first and then registered for its data request, so the
               // reply fills a screen already on the stack.
               GameState.registerCallback(packet = Packet.buildShortPacket((short)0, (byte)20), guildList);
               this.pushScreen(true, packet);
               return;
            }

            if(label.equals("\u672c\u5e2e\u6982\u51b5")) {
               GuildInfoScreen guildInfo;
               (guildInfo = new GuildInfoScreen(null)).closeAndUnstack();
               Packet packet;
               GameState.registerCallback(packet = Packet.buildIntValuePacket(GameState.session.player.groupId), guildInfo);
               this.pushScreen(true, packet);
               return;
            }

            if(label.equals("\u6210\u5458\u5217\u8868")) {
               GuildMemberScreen members;
               (members = new GuildMemberScreen((byte)1)).closeAndUnstack();
               Packet packet;
               GameState.registerCallback(packet = Packet.buildIntShortBytesPacket(GameState.session.player.groupId, (short)0, (byte)20, (byte)1), members);
               instance.pushScreen(true, packet);
               return;
            }

            if(label.equals("\u7533\u8bf7\u8005\u5217\u8868")) {
               GuildMemberScreen applicants;
               (applicants = new GuildMemberScreen((byte)3)).closeAndUnstack();
               Packet packet;
               GameState.registerCallback(packet = Packet.buildIntShortBytesPacket(GameState.session.player.groupId, (short)0, (byte)20, (byte)3), applicants);
               instance.pushScreen(true, packet);
               return;
            }

            if(label.equals("\u8fdb\u5165\u5e2e\u6d3e")) {
               // Entering the guild clears the cached party record first, and -1 is sent in place
               // of an NPC code.
               GameState.session.player.party = null;
               Packet packet = Packet.encodeShortBytesInt((short)-1, (byte)0, (byte)0, (byte)-1, GameState.session.player.groupId);
               instance.pushScreen(true, packet);
               return;
            }

            if(label.equals("\u53d6\u6d88\u7533\u8bf7")) {
               Packet packet = Packet.buildIntStringPacket(0, "");
               instance.pushScreen(false, packet);
               return;
            }

            if(label.equals("\u5efa\u7acb\u5e2e\u6d3e")) {
               // createGuild checks level and money before it opens the name form. The name comes
               // back as event 4 on this dialog.
               this.createGuild(dialog);
               return;
            }

            if(label.equals("\u89e3\u6563\u5e2e\u6d3e")) {
               this.showDisbandConfirm();
               return;
            }

            if(label.equals("\u5e2e\u6d3e\u4ed3\u5e93")) {
               GuildDonateScreen storage;
               (storage = new GuildDonateScreen()).closeAndUnstack();
               Packet packet;
               GameState.registerCallback(packet = Packet.buildIntValuePacket(GameState.session.player.groupId), storage);
               this.pushScreen(true, packet);
               return;
            }

            if(label.equals("\u9000\u51fa\u5e2e\u6d3e")) {
               String text = "\u662f\u5426\u786e\u5b9a\u9000\u51fa\u5e2e\u6d3e\uff1f";
               String[] options = new String[]{"\u786e\u5b9a", "\u8fd4\u56de"};
               Container confirm;
               (confirm = new ChoiceDialog(183, text, options, null, true)).setListener(this);
               confirm.closeAndUnstack();
            }

            return;
         }

         return;
      }
      case 144: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         String label = dialog.prevSelectableIndex();
         Object selected = dialog.refresh();
         if(label != null && selected != null && !label.equals("\u8fd4\u56de")) {
            // The selected value is the bag index from buildMedicineMenu.
            short slot = ((Integer)selected).shortValue();
            this.useItemOnPet(GameState.session.player.getItem(slot), slot, null);
            return;
         }

         return;
      }
      case 147: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         if(event == 4) {
            MainMIDlet.display.setCurrent(this);
            String guildName;
            if((guildName = InputForm.getInput()) != null && guildName.trim().length() > 0) {
               GameState.queuePacket(Packet.buildStringPacket(guildName, (byte)0));
               return;
            }

            this.showMessage("\u5e2e\u6d3e\u540d\u5b57\u4e0d\u80fd\u4e3a\u7a7a\uff01");
            return;
         }

         if(event == 5) {
            MainMIDlet.display.setCurrent(this);
            return;
         }

         dialog.removeFromStack();
         String label;
         if((label = dialog.prevSelectableIndex()) != null && !label.equals("\u8fd4\u56de")) {
            if(label.equals("\u5efa\u7acb\u5e2e\u6d3e")) {
               this.createGuild(dialog);
               return;
            }

            if(label.equals("\u89e3\u6563\u5e2e\u6d3e")) {
               this.showDisbandConfirm();
               return;
            }

            if(label.equals("\u8fdb\u5165\u5e2e\u6d3e")) {
               GameState.session.player.party = null;
               // From an NPC menu, the NPC's code goes into the same entry request used in type
               // 137.
               Packet packet = Packet.encodeShortBytesInt((short)-1, (byte)0, (byte)0, (byte)((Npc)dialog.refresh()).code, GameState.session.player.groupId);
               instance.pushScreen(true, packet);
               return;
            }

            if(label.equals("\u5e2e\u6d3e\u5217\u8868")) {
               GuildPanel guildList;
               (guildList = new GuildPanel()).closeAndUnstack();
               Packet packet;
               GameState.registerCallback(packet = Packet.buildShortPacket((short)0, (byte)20), guildList);
               this.pushScreen(true, packet);
            }

            return;
         }

         return;
      }
      case 149:
         this.onCreatePetChoice((ChoiceDialog)container);
         return;
      case 150: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         Object[] values;
         if((values = (Object[])dialog.refresh()) != null) {
            MovableActor npc = (Npc)values[0];
            byte option = ((Byte)values[1]).byteValue();
            // values is {npc, building type} from onCreatePetChoice. The NPC code is sent minus 1.
            this.pushScreen(true, Packet.encodeByteInt((byte)(npc.code - 1), option));
         }

         return;
      }
      case 151: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         Object[] values;
         if((values = (Object[])dialog.refresh()) != null) {
            String prompt = (String)values[0];
            byte[] payload = (byte[])values[1];
            // An empty prompt sends the bytes at once. Otherwise a confirm dialog (type 184)
            // carries them, and case 184 sends them.
            if(prompt == null || prompt.length() <= 0) {
               this.pushScreen(true, Packet.buildBytesPacket(payload));
               return;
            }

            String[] options = new String[]{"\u786e\u5b9a", "\u53d6\u6d88"};
            Object[] data = new Object[]{values[1], null};
            Container confirm;
            (confirm = new ChoiceDialog(184, prompt, options, data, true)).setListener(this);
            confirm.closeAndUnstack();
         }

         return;
      }
      case 152: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         Object[] values;
         if((values = (Object[])dialog.refresh()) != null) {
            this.getMaxHeight();
            // The stack is cleared before the request goes out.
            Packet packet = Packet.buildShortBytePacket(((Short)values[0]).shortValue(), ((Byte)values[1]).byteValue());
            instance.pushScreen(true, packet);
            // Map button 5 is set to frame 1 when this request is sent. The stop option (type 155)
            // sets it back to 0.
            TileMap.buttons[5].setFrame(1);
         }

         return;
      }
      case 153: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         Object selected;
         if((selected = dialog.refresh()) != null) {
            short[] ids = (short[])selected;
            short petId = ids[0];
            short itemId = ids[1];
            // A negative pet id is the self row from showPetMenu, so the item is used on the
            // player.
            if(petId < 0) {
               this.tryUseItem(itemId, dialog.linkedComponent);
               return;
            }

            Pet2 pet;
            Item3 item;
            if((pet = GameState.session.player.getMinion(petId)) != null && (item = GameState.session.player.getItemData(itemId)) != null) {
               int error;
               // A nonzero error from checkCarryLevel shows its message and stops. useItemCheck
               // can also stop the use, for gems.
               if((error = pet.checkCarryLevel(item)) != 0) {
                  instance.showMessage(Pet2.getUseErrorMessage(error, pet, item));
                  return;
               }

               String text = pet.getDetailText();
               if(item.isGem()) {
                  if(!pet.useItemCheck((Consumable)item)) {
                     return;
                  }

                  // A pet that already has the same effect gets a warning line put in front of its
                  // detail text.
                  if(pet.hasUsableItem((Consumable)item)) {
                     text = "\u8eab\u4e0a\u5df2\u6709\u76f8\u540c\u6548\u679c\uff0c\u662f\u5426\u4ecd\u8981\u4f7f\u7528\u8be5\u836f\u54c1\uff1f \n" + text;
                  }
               }

               String[] options = new String[]{"\u786e\u5b9a", "\u8fd4\u56de"};
               // The confirm carries {pet, item slot} to type 154 together with the same linked
               // component.
               Object[] data = new Object[]{new Object[]{pet, new Short(itemId)}, null};
               ChoiceDialog useDialog = new ChoiceDialog(154, text, options, data, true);
               useDialog.setHeader(new Selector(SpriteSet.createFromBytesDefault(pet.dnaData)), pet.label);
               useDialog.linkedComponent = dialog.linkedComponent;
               useDialog.setListener(this);
               useDialog.closeAndUnstack();
            }
         }

         return;
      }
      case 154: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         Object[] values;
         Pet2 pet;
         if(dialog.refresh() != null && (pet = (Pet2)(values = (Object[])dialog.refresh())[0]) != null) {
            short slot = ((Short)values[1]).shortValue();
            ItemSlot itemSlot;
            if((itemSlot = GameState.session.player.getItem(slot)) != null) {
               // A card whose tier is below the pet's carry level is refused before anything is
               // sent.
               if(itemSlot.item.tier < pet.carryLevel && itemSlot.item.isCard()) {
                  this.showMessage("\u5ba0\u7269\u7684\u643a\u5e26\u7b49\u7ea7\u8d85\u51fa\u4e86\u7269\u54c1\u7684\u4f7f\u7528\u7b49\u7ea7\uff01");
                  return;
               }

               Packet packet = Packet.encodeIntShortInt(pet.code, slot, 0);
               if(dialog.linkedComponent != null && dialog.linkedComponent instanceof ActionListener) {
                  GameState.registerCallback(packet, (ActionListener)dialog.linkedComponent);
               }

               instance.pushScreen(true, packet);
            }
         }

         return;
      }
      case 155: {
         ChoiceDialog dialog;
         (dialog = (ChoiceDialog)container).removeFromStack();
         String label;
         if((label = dialog.prevSelectableIndex()) != null && !label.equals("\u8fd4\u56de")) {
            if(label.equals("\u505c\u6b62")) {
               // Clearing pendingActions and lining up the partner and followers stops the
               // auto-walk for the whole group. Button 5 goes back to frame 0.
               GameState.session.player.pendingActions.removeAllElements();
               GameState.session.player.syncPartner();
               GameState.session.player.setWalking(false);
               GameState.session.player.syncChildren();
               TileMap.buttons[5].setFrame(0);
            }

            return;
         }

         return;
      }
      case 157:
         this.onCureFatigueChoice((ChoiceDialog)container);
         return;
      case 158: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         Object[] values = (Object[])dialog.refresh();
         String label;
         if((label = dialog.prevSelectableIndex()) != null && !label.equals("\u8fd4\u56de")) {
            short petId = ((Short)values[1]).shortValue();
            Pet2 pet;
            // A pet at zero fatigue needs no cure and gets a message instead of a confirm.
            if((pet = GameState.session.player.getMinion(petId)).fatigue2 == 0) {
               this.showMessage("\u5ba0\u7269\u75b2\u52b3\u5ea6\u4e3a0\uff0c \u4e0d\u9700\u8981\u6d88\u9664\uff01");
               return;
            }

            RichText text;
            (text = new RichText("\u6d88\u9664#ffff00" + pet.label + "#\u7684\u75b2\u52b3\u5ea6\uff0c\u9700\u82b1\u8d39")).font = DrawUtil.font;
            // The cost is fatigue times grade. For example, fatigue 40 at grade 3 costs 120.
            text.appendMarkup("" + pet.fatigue2 * pet.grade);
            text.appendMarkup("\uff0c\u662f\u5426\u6d88\u9664\uff1f");
            String[] options = new String[]{"\u786e\u5b9a", "\u53d6\u6d88"};
            Object[] data = new Object[]{values, null};
            Container confirm;
            (confirm = new ChoiceDialog(175, text, options, data, true)).setListener(this);
            confirm.closeAndUnstack();
            return;
         }

         return;
      }
      case 170: {
         ChoiceDialog dialog;
         (dialog = (ChoiceDialog)container).removeFromStack();
         String label;
         if((label = dialog.prevSelectableIndex()) != null && !label.equals("\u8fd4\u56de")) {
            // The cost comes from sumPower and must not exceed the player's copper. -1 is sent as
            // the item slot, which stands for all equipment.
            int cost = GameState.session.player.sumPower();
            if(GameState.session.player.getCoinCopper() < cost) {
               instance.showMessage("\u94dc\u677f\u4e0d\u591f\u3002\u9700\u8981\u94dc\u677f" + cost + "\u4e2a, \u4f60\u5f53\u524d\u53ea\u6709\u94dc\u677f" + GameState.session.player.getCoinCopper() + "\u4e2a.");
               return;
            }

            Packet packet = Packet.createShortValue((short)-1);
            instance.pushScreen(true, packet);
            return;
         }

         return;
      }
      case 174: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         String label;
         if((label = dialog.prevSelectableIndex()) != null && !label.equals("\u53d6\u6d88")) {
            if(label.equals("\u786e\u5b9a")) {
               // Sends mode 1 with -1 as the slot and the NPC's code, without waiting.
               this.pushScreen(false, Packet.buildByteShortBytePacket((byte)1, (short)-1, (byte)((Npc)dialog.refresh()).code));
            }

            return;
         }

         return;
      }
      case 175:
         this.onConfirmChoice((ChoiceDialog)container);
         return;
      case 183:
         this.onGuildNameConfirm((ChoiceDialog)container);
         return;
      case 184: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         Object selected;
         if((selected = dialog.refresh()) != null) {
            this.pushScreen(true, Packet.buildBytesPacket((byte[])selected));
         }

         return;
      }
      case 185:
         this.onAcceptChoice((ChoiceDialog)container);
         return;
      case 186:
         this.onBackChoice((ChoiceDialog)container);
         return;
      case 187:
         this.onReturnChoice((ChoiceDialog)container);
         return;
      case 188: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         String label;
         if((label = dialog.prevSelectableIndex()) != null && !label.equals("\u8fd4\u56de")) {
            if(label.equals("\u4fee\u7406\u4e00\u4e2a\u88c5\u5907")) {
               EquipScreen equipScreen;
               (equipScreen = new EquipScreen(169)).setListener((ActionHandler)equipScreen);
               equipScreen.closeAndUnstack();
               return;
            }

            if(label.equals("\u4fee\u7406\u6240\u6709\u88c5\u5907")) {
               int cost;
               // A cost of 0 means nothing needs repair, and a message is shown instead of the
               // confirm.
               if((cost = GameState.session.player.sumPower()) > 0) {
                  String text = "\u4fee\u7406\u6240\u6709\u88c5\u5907\u9700\u8981\u94dc\u677f" + cost + "\u4e2a, \u786e\u5b9a\u8981\u4fee\u7406\u5417?";
                  String[] options = new String[]{"\u786e\u5b9a", "\u8fd4\u56de"};
                  Container confirm;
                  (confirm = new ChoiceDialog(170, text, options, true)).setListener(this);
                  confirm.closeAndUnstack();
                  return;
               }

               instance.showMessage("\u5f53\u524d\u6ca1\u6709\u88c5\u5907\u9700\u8981\u4fee\u7406\uff01");
            } else if(label.equals("\u4fee\u7406\u5ba0\u7269\u88c5\u5907")) {
               ChoiceDialog petDialog;
               if((petDialog = GameState.session.buildSlotMenu()) == null) {
                  this.showMessage("\u4f60\u5f53\u524d\u6ca1\u6709\u5ba0\u7269\uff01");
                  return;
               }

               // The pet list from buildSlotMenu is retyped to 189, so its pick comes back to the
               // pet repair branch.
               petDialog.defaultType = 189;
               petDialog.setListener(this);
               petDialog.closeAndUnstack();
            }

            return;
         }

         return;
      }
      case 189: {
         ChoiceDialog dialog = (ChoiceDialog)container;
         dialog.removeFromStack();
         String label = dialog.prevSelectableIndex();
         Object selected = dialog.refresh();
         if(label != null && !label.equals("\u8fd4\u56de") && selected != null) {
            short itemId = ((Short)selected).shortValue();
            Item2 petItem = (Item2)GameState.session.player.getItemData(itemId);
            Pet2 pet = petItem.pet;
            int cost;
            // A pet with no equipment to repair has a cost of 0 and is refused.
            if((cost = pet.getTotalSkillPower()) == 0) {
               this.showMessage("\u8be5\u5ba0\u7269\u5f53\u524d\u8eab\u4e0a\u6ca1\u6709\u88c5\u5907,\u6216\u8005\u88c5\u5907\u4e0d\u7528\u4fee\u7406.");
               return;
            }

            if(cost > GameState.session.player.getCoinCopper()) {
               this.showMessage("\u94dc\u677f\u4e0d\u591f\u3002\u9700\u8981\u94dc\u677f" + cost + "\u4e2a, \u4f60\u5f53\u524d\u53ea\u6709\u94dc\u677f" + GameState.session.player.getCoinCopper() + "\u4e2a.");
               return;
            }

            Packet packet = Packet.createShortValue(itemId);
            instance.pushScreen(true, packet);
            return;
         }

         return;
      }
      case 193:
         this.handleExitChoice((ConfirmDialog)container, event);
         return;
      case 196:
         this.onCancelCutChoice((ChoiceDialog)container);
         return;
      case 200:
         return;
      case 206: {
         ChoiceDialog dialog;
         (dialog = (ChoiceDialog)container).removeFromStack();
         String label = dialog.prevSelectableIndex();
         Object selected = dialog.refresh();
         if(label != null && selected != null && !label.equals("\u8fd4\u56de")) {
            // The repeat-use confirm from tryUseItem. It sends -1 as the target, which the other
            // item paths also send for the player, and the stored slot.
            Packet packet = Packet.encodeIntShortInt(-1, ((Short)selected).shortValue(), 0);
            if(dialog.linkedComponent != null && dialog.linkedComponent instanceof ActionListener) {
               GameState.registerCallback(packet, (ActionListener)dialog.linkedComponent);
            }

            instance.pushScreen(true, packet);
            return;
         }

         return;
      }
      case 214:
         this.showPasswordPrompt(event);
         return;
      case 224:
         this.useSelectedItem((ChoiceDialog)container);
         return;
      default:
         // Any unknown type just closes the container.
         container.removeFromStack();
      }
   }

   /**
    * Only the 取消切磋 label acts. It closes the wait dialog and sends the cancel for the unit's code.
    * Any other pick leaves the dialog open.
    */
   private void onCancelCutChoice(ChoiceDialog dialog) {
      String choice;
      if ((choice = dialog.prevSelectableIndex()) != null && choice.equals("取消切磋")) {
         dialog.removeFromStack();
         PlayerUnit unit = (PlayerUnit)dialog.refresh();
         this.pushScreen(true, Packet.encodeInt(unit.code));
      }
   }

   private void handleExitChoice(ConfirmDialog box, int key) {
      if (GameState.session.player.isGuiding()) {
         // while the guide runs, only key 8 closes the box
         if (key == 8) {
            box.removeFromStack();
            TileMap.guiding = false;
            showCategoryMenu();
         }
      } else {
         box.removeFromStack();
      }
   }

   /**
    * Any label except 返回 sends the cancel for lastTargetId and waits.
    */
   private void onReturnChoice(ChoiceDialog dialog) {
      dialog.removeFromStack();
      String choice;
      if ((choice = dialog.prevSelectableIndex()) != null && !choice.equals("返回")) {
         this.pushScreen(true, Packet.encodeInt(GameState.session.player.lastTargetId));
      }
   }

   /**
    * Any label except 返回 sends an empty packet without waiting.
    */
   private void onBackChoice(ChoiceDialog dialog) {
      dialog.removeFromStack();
      String choice;
      if ((choice = dialog.prevSelectableIndex()) != null && !choice.equals("返回")) {
         this.pushScreen(false, Packet.newEmptyPacket130());
      }
   }

   /**
    * No label or 拒绝 refuses with 0. Any other label accepts with 1. The dialog data is the quest
    * id as an Integer.
    */
   private void onAcceptChoice(ChoiceDialog dialog) {
      dialog.removeFromStack();
      String choice = dialog.prevSelectableIndex();
      boolean accept = true;
      if (choice == null || choice.equals("拒绝")) {
         accept = false;
      }

      int questId = ((Integer)dialog.refresh()).intValue();
      this.pushScreen(true, Packet.encodeIntWithByte(questId, (byte)(accept ? 1 : 0)));
   }

   /**
    * Only 确定 sends. The data is {npc, Short slot}, sent with mode 0 and the NPC code.
    */
   private void onConfirmChoice(ChoiceDialog dialog) {
      dialog.removeFromStack();
      String choice;
      if ((choice = dialog.prevSelectableIndex()) != null && !choice.equals("取消")) {
         if (choice.equals("确定")) {
            Object[] args = (Object[])dialog.refresh();
            Selector target = (Npc)args[0];
            this.pushScreen(false, Packet.buildByteShortBytePacket((byte)0, ((Short)args[1]).shortValue(), (byte)target.code));
         }
      }
   }

   /**
    * Fatigue cure menu. It needs the player's minion slots and names. The all-pets path checks the
    * pet count and total fatigue, then asks to confirm through type 174. The pick path lists each
    * pet through type 158.
    */
   private void onCureFatigueChoice(ChoiceDialog dialog) {
      dialog.removeFromStack();
      Short[] minionSlots = GameState.session.player.getMinionSlots();
      Vector minionNames = GameState.session.player.getMinionNames();
      if (minionSlots != null && minionNames != null) {
         Object target = dialog.refresh();
         String choice;
         if ((choice = dialog.prevSelectableIndex()) != null && !choice.equals("返回")) {
            String message2;
            if (choice.equals("消除所有宠物疲劳度")) {
               if (GameState.session.player.countMinions() == 0) {
                  message2 = "你的身上没有宠物！";
                  this.showMessage2(message2, (byte)0);
                  return;
               }

               int fatigue;
               if ((fatigue = GameState.session.player.sumMinionsValue()) == 0) {
                  message2 = "所有宠物的疲劳度为0，不需要消除！";
                  this.showMessage2(message2, (byte)0);
                  return;
               }

               RichText cost = new RichText("消除所有宠物疲劳度需花费");
               cost.appendAll(GameState.currencyMark);
               cost.appendMarkup(new StringBuffer().append("").append(GameState.session.player.sumMinionsValue()).toString());
               cost.appendMarkup("，是否消除？");
               String[] options = new String[]{"确定", "取消"};
               Object[] data = new Object[]{target, null};
               Container menu = new ChoiceDialog(174, cost, options, data, true);
               menu.setListener(this);
               menu.closeAndUnstack();
            } else if (choice.equals("选择宠物消除疲劳度")) {
               if (GameState.session.player.countMinions() == 0) {
                  message2 = "你的身上没有宠物！";
                  this.showMessage2(message2, (byte)0);
                  return;
               }

               // One row per pet name plus 返回. The loop reads minionSlots.length entries, so the
               // slot and name lists must match in length.
               String[] options = new String[minionNames.size() + 1];
               Object[] data = new Object[options.length];

               for (int i = 0; i < minionSlots.length; ++i) {
                  options[i] = (String)minionNames.elementAt(i);
                  // Each row carries {npc, slot}, the shape case 158 reads back.
                  data[i] = new Object[]{target, minionSlots[i]};
               }

               options[options.length - 1] = "返回";
               data[options.length - 1] = null;
               Container menu = new ChoiceDialog(158, options, data, true);
               menu.setListener(this);
               menu.closeAndUnstack();
            }
         }
      } else {
         String message = "你的身上没有宠物！";
         instance.showMessage2(message, (byte)0);
      }
   }

   /**
    * Uses a gem on the player. useItemCheck can stop it. A clash between the 65/67 or 66/68 effect
    * types is refused with a message for that pair. A duplicate effect asks first through type
    * 206. Otherwise the use is sent and awaited.
    */
   private void tryUseItem(short slot, UiComponent button) {
      Item3 item;
      if ((item = GameState.session.player.getItemData(slot)) != null) {
         if (item.isGem()) {
            Consumable usable = (Consumable)item;
            String message;
            if (!GameState.session.player.useItemCheck(usable)) {
               return;
            }

            // types 65/67 and 66/68 exclude each other
            Pet player = GameState.session.player;
            boolean hasConflict = false;
            byte type = usable.info.type;
            Pet target = player;
            if (type == 65) {
               if (target.buffCache.get(new Byte((byte)67)) != null) {
                  hasConflict = true;
               }
            } else if (type == 67) {
               if (target.buffCache.get(new Byte((byte)65)) != null) {
                  hasConflict = true;
               }
            } else if (type == 66) {
               if (target.buffCache.get(new Byte((byte)68)) != null) {
                  hasConflict = true;
               }
            } else if (type == 68 && target.buffCache.get(new Byte((byte)66)) != null) {
               hasConflict = true;
            }

            if (hasConflict) {
               // Types 65 and 67 share one refusal message, and 66 and 68 share the other.
               if (usable.info.type != 65 && usable.info.type != 67) {
                  message = "与身上气海冲突，不能使用！";
                  this.showMessage2(message, (byte)0);
                  return;
               }

               message = "与身上血海冲突，不能使用！";
               this.showMessage2(message, (byte)0);
               return;
            }

            // A duplicate effect is not refused outright. The confirm carries the slot to type
            // 206, which sends the same packet.
            if (GameState.session.player.hasUsableItem(usable)) {
               message = "身上已有相同效果，是否仍要使用该药品？ ";
               String[] options = new String[]{"确定", "返回"};
               Object[] data = new Object[]{new Short(slot), null};
               Container dialog = new ChoiceDialog(206, message, options, data, true);
               dialog.linkedComponent = button;
               dialog.setListener(this);
               dialog.closeAndUnstack();
               return;
            }

            Packet packet = Packet.encodeIntShortInt(-1, slot, 0);
            if (button != null && button instanceof ActionListener) {
               GameState.registerCallback(packet, (ActionListener)button);
            }

            instance.pushScreen(true, packet);
         }

      }
   }

   /**
    * Asks to confirm dropping an item. A single item or count 1 drops one, and count above 1 on a
    * stack drops the whole stack. For example, a stack of 5 with count 2 drops 5. The {slot,
    * amount} pair goes to case 61.
    */
   public final void useItem(short slot, byte count, UiComponent button) {
      ItemSlot slotData;
      if ((slotData = GameState.session.player.getItem(slot)) != null && slotData.item != null) {
         // Nothing can be dropped on special map types. A message is shown instead.
         if (TileMap.isSpecialType(GameState.tileMap.mapType)) {
            instance.showMessage2("新手岛不能丢弃物品！", (byte)0);
         } else {
            String title = null;
            String[] options = new String[]{"确定", "取消"};
            Object[] data = new Object[2];
            if (slotData.level == 1 && count == 1) {
               title = "是否确认丢弃?";
               data[0] = new int[]{slot, count};
               data[1] = null;
            } else if (slotData.level > 1 && count == 1) {
               title = "是否确认丢弃1个?";
               data[0] = new int[]{slot, 1};
               data[1] = null;
            } else if (slotData.level > 1 && count > 1) {
               title = "是否确认丢弃全部?";
               data[0] = new int[]{slot, slotData.level};
               data[1] = null;
            }

            Container dialog = new ChoiceDialog(61, title, options, data, true);
            dialog.linkedComponent = button;
            dialog.setListener(this);
            dialog.closeAndUnstack();
         }
      }
   }

   /**
    * Uses an item by kind. Gems go through useItemOnPet unless they are battle-only. Kind 11 needs
    * all its ingredients and is sent without waiting. Kind 9 is checked by itemKind. Any other
    * kind is sent and awaited.
    */
   public final void useItem(short slot, UiComponent button) {
      ItemSlot slotData;
      if ((slotData = GameState.session.player.getItem(slot)) != null && slotData.item != null) {
         Packet packet;
         if (slotData.item.isGem()) {
            Consumable usable;
            // A gem that is battle-usable but not usable at any time is refused outside battle.
            if (!(usable = (Consumable)slotData.item).isAnytimeUsable() && usable.isBattleUsable()) {
               this.showMessage2("该药品只可以在战斗中使用！", (byte)0);
            } else {
               this.useItemOnPet(slotData, slot, button);
            }
         } else if (slotData.item.kind == 11) {
            if (GameState.session.player.hasAllIngredients(slotData.item)) {
               packet = Packet.encodeIntShortInt(-1, slot, 0);
               if (button != null && button instanceof ActionListener) {
                  GameState.registerCallback(packet, (ActionListener)button);
               }

               instance.pushScreen(false, packet);
            } else {
               instance.showMessage2("未满足合成卷轴的使用条件！", (byte)0);
            }
         } else if (slotData.item.kind == 9) {
            boolean proceed = true;
            Item2 item2;
            switch((item2 = (Item2)slotData.item).itemKind) {
            case 2:
               // itemKind 2 needs the player's level to reach the item's tier. For example, tier
               // 10 needs level 10 or more.
               if (slotData.item.tier <= GameState.session.player.level) {
                  proceed = true;
               } else {
                  proceed = false;
                  String message2 = new StringBuffer().append("人物等级还未达到礼包使用等级#ff0000").append(slotData.item.tier).append("#").append("级").append("！").toString();
                  this.showMessage2(message2, (byte)0);
               }
               break;
            case 3:
               // itemKind 3 needs a free minion slot.
               if (item2.itemKind == 3 && !GameState.session.player.hasFreeMinionSlot()) {
                  proceed = false;
                  instance.showMessage2("宠物栏已满！暂不能孵化新的宠物！", (byte)0);
               }
               break;
            case 4:
               // itemKind 4 asks which pet gets the item, without a self row.
               showPetMenu(false, slot, button);
               return;
            default:
               packet = Packet.encodeIntShortInt(-1, slot, 0);
               instance.pushScreen(true, packet);
               return;
            }

            if (proceed) {
               packet = Packet.encodeIntShortInt(-1, slot, 0);
               if (button != null && button instanceof ActionListener) {
                  GameState.registerCallback(packet, (ActionListener)button);
               }

               instance.pushScreen(true, packet);
            }
         } else {
            packet = Packet.encodeIntShortInt(-1, slot, 0);
            instance.pushScreen(true, packet);
         }
      }
   }

   /**
    * Pet picker for item use. The rows are optionally the player, each pet by name, then 返回. Each
    * row carries {pet slot or -1 for self, item slot} to case 153.
    */
   private void showPetMenu(boolean useSelf, short slotIndex, UiComponent button) {
      Short[] minions = GameState.session.player.getMinionSlots();
      Vector minionNames = GameState.session.player.getMinionNames();
      if (minions != null && minionNames != null) {
         // One row per name, one for 返回, and one more for the self row when useSelf is set. For
         // example, 2 pets with useSelf give 4 rows.
         String[] labels = new String[minionNames.size() + 1 + (useSelf ? 1 : 0)];
         Object[] data = new Object[labels.length];
         int offset = 0;
         if (useSelf) {
            labels[0] = "本人";
            data[0] = new short[]{-1, slotIndex};
            offset = 1;
         }

         for (int i = 0; i < minions.length; ++i) {
            labels[i + offset] = (String)minionNames.elementAt(i);
            data[i + offset] = new short[]{minions[i], slotIndex};
         }

         labels[labels.length - 1] = "返回";
         data[labels.length - 1] = null;
         Container dialog = new ChoiceDialog(153, labels, data, true);
         dialog.linkedComponent = button;
         dialog.setListener(this);
         dialog.closeAndUnstack();
      } else {
         instance.showMessage2("你的身上没有宠物！", (byte)0);
      }
   }

   private void useItemOnPet(ItemSlot slot, short slotIndex, UiComponent button) {
      if (slot != null && slot.item != null && slot.item.isGem()) {
         Consumable usable = (Consumable)slot.item;
         // flag 8: usable on pets, flag 16: usable on the player too
         if ((usable.usageFlags & 8) != 0 && (usable.usageFlags & 16) != 0) {
            if (GameState.session.player.countMinions() != 0) {
               this.showPetMenu(true, slotIndex, button);
               return;
            }
         } else if ((usable.usageFlags & 8) != 0) {
            this.showPetMenu(false, slotIndex, button);
            return;
         }

         this.tryUseItem(slotIndex, button);
      }
   }

   /**
    * Guild building menu. Type indexes from 3 up to the end of buildingNames that the party has
    * not built are listed, and type 7 is never listed. Each row carries {npc, type} to case 150.
    */
   private void onCreatePetChoice(ChoiceDialog dialog) {
      dialog.removeFromStack();
      Npc npc = (Npc)dialog.refresh();
      String label;
      if ((label = dialog.prevSelectableIndex()) != null && !label.equals("返回")) {
         if (label.equals("建造")) {
            GuildRecord party;
            Vector available;
            if ((party = GameState.session.player.party) == null) {
               available = null;
            } else {
               // collect the types from 3 on that are not built yet; type 7 is never offered
               byte[] counts = new byte[GuildRecord.buildingNames.length];
               // For example, with 10 names and keys {3, 5}, the list offers types 4, 6, 8 and 9.
               counts[7] = 1;

               for (int i = 0; i < party.keys.length; ++i) {
                  counts[party.keys[i]] = 1;
               }

               Vector check = new Vector();

               for (byte j = 3; j < GuildRecord.buildingNames.length; ++j) {
                  if (counts[j] == 0) {
                     check.addElement(new Byte(j));
                  }
               }

               available = check;
            }

            String[] options = new String[available.size() + 1];
            Object[] data = new Object[options.length];

            for (int i = 0; i < options.length - 1; ++i) {
               Byte typeIndex = (Byte)available.elementAt(i);
               data[i] = new Object[]{npc, typeIndex};
               byte type = typeIndex.byteValue();
               options[i] = GuildRecord.buildingNames[type];
            }

            options[options.length - 1] = "返回";
            data[options.length - 1] = null;
            Container menu = new ChoiceDialog(150, options, data, true);
            menu.setListener(this);
            menu.closeAndUnstack();
         }
      }
   }

   /**
    * Type 186 sends the disband request when any label but the back one is picked.
    */
   private void showDisbandConfirm() {
      String message = "确认解散帮派？";
      String[] options = new String[]{"确定", "返回"};
      Container dialog = new ChoiceDialog(186, message, options, null, true);
      dialog.setListener(this);
      dialog.closeAndUnstack();
   }

  /**
   * Guild creation needs the required level, the gold in tableA[4][0] (held but not spent) and the
   * copper in tableA[4][2] (spent). Only then does the name form open. The name comes back as
   * event 4 to the passed dialog's type.
   */
  private void createGuild(ChoiceDialog dialog) {
    String message;
    if (GameState.session.player.level < GameState.guildLevelReq) {
      message = "等级不够！达到" + GameState.guildLevelReq + "级才可以建立帮派。";
      showMessage2(message, (byte)0);
      return;
    }
    if (GameState.session.player.getCoinGold() < GameState.tableA[4][0]) {
      message = "金钱不够！建立帮派需要元宝" + GameState.tableA[4][0] + "（不会扣除）。";
      showMessage2(message, (byte)0);
      return;
    }
    if (GameState.session.player.getCoinCopper() < GameState.tableA[4][2]) {
      message = "金钱不够！建立帮派需要花费铜板" + GameState.tableA[4][2] + "（会扣除）。";
      showMessage2(message, (byte)0);
      return;
    }
    message = "建立帮派需要元宝" + GameState.tableA[4][0] + "（不扣除），";
    message = message + "花费铜板" + GameState.tableA[4][2] + "（会扣除）。";
    this.inputPanel = InputForm.showWithText(dialog, "建立帮派", "请输入帮派名",
        null, "建立帮派需要花费" + GameState.tableA[4][2] + "铜板。", 10, 0);
    MainMIDlet.display.setCurrent(instance.inputPanel);
  }

  /**
   * Only 确定 sends. The packet carries the player's code and -1, without waiting.
   */
  private static void onGuildNameConfirm(ChoiceDialog dialog) {
    dialog.removeFromStack();
    String text;
    if ((text = dialog.prevSelectableIndex()) != null && text.equals("确定")) {
      Packet buildintbytePacket = Packet.buildIntBytePacket(GameState.session.player.code, (byte)-1);
      instance.pushScreen(false, buildintbytePacket);
    }
  }

  /**
   * The player's own code opens the info menu at once, with the current map name copied in. Any
   * other code is requested and registered to this canvas, and onAction opcode 73 opens the menu
   * from the reply.
   */
  public final void showCharacterInfo(int initPacket) {
    if (initPacket == GameState.session.player.code) {
      GameState.session.player.mapName = GameState.tileMap.name;
      showCharacterMenu(GameState.session.player);
    } else {
      Packet encodeintvaluePacket;
      GameState.registerCallback(encodeintvaluePacket = Packet.encodeIntValue(initPacket), this);
      instance.pushScreen(true, encodeintvaluePacket);
    }
  }

  private void showCharacterMenu(Player player)
  {
    ChoiceDialog ak;
    // Every option except 返回 carries the player to case 74 in handle().
    String[] choices = new String[] { "查看详细", "查看装备", "查看技能", "查看宠物", "返回" };
    Object[] map = new Object[] { player, player, player, player, null };
    (ak = new ChoiceDialog(74, choices, map, true)).setListener(this);
    ak.closeAndUnstack();
  }

  private void showRepairMenu() {
    ChoiceDialog ak;
    // Case 188 in handle() acts on these labels. No data is attached.
    String[] choices = new String[] { "修理一个装备", "修理所有装备", "修理宠物装备", "返回" };
    (ak = new ChoiceDialog(188, choices, null, true)).setListener(this);
    ak.closeAndUnstack();
  }

  /**
   * A bag slot sends request 1 and a storage slot request 2, each registered to handler. A slot in
   * neither does nothing.
   */
  public final void identifyItemMenu(short itemId, ActionListener handler) {
    Packet packet;
    if (Player.isBagSlot(itemId)) {
      GameState.registerCallback(packet = Packet.singleByte((byte)1), handler);
      pushScreen(true, packet);
    }
    else if (Player.isStorageSlot(itemId)) {
      GameState.registerCallback(packet = Packet.singleByte((byte)2), handler);
      pushScreen(true, packet);
    }
  }

  /**
   * Identifying needs an identify item whose type equals the item's colorIndex. findItemByType
   * returns -1 when there is none, and then only a message is shown.
   */
  public static void identifyItem(short itemId, ActionListener handler) {
    ItemSlot slot;
    if ((slot = GameState.session.player.getItem(itemId)) != null && slot.item != null) {
      byte kind = slot.item.colorIndex;
      short keyItemId;
      if ((keyItemId = GameState.session.player.findItemByType(kind)) == -1) {
        instance.showMessage2("没有相应的鉴定符，不能执行鉴定！", (byte)0);
        return;
      }

      Packet packet;
      GameState.registerCallback(packet = Packet.encodeShortPairB(itemId, keyItemId), handler);
      instance.pushScreen(false, packet);
    }
  }

  /**
   * Team list pick (type 53). The follow, stop-follow, leave and spar-cancel entries act at once.
   * A unit opens an action menu (type 54) built from both sides' team relation. Every row carries
   * the unit.
   */
  public final void showPlayerMenu(ChoiceDialog dialog) {
    dialog.removeFromStack();
    Object selected;
    if ((selected = dialog.refresh()) == null) {
      return;
    }

    String sel = dialog.prevSelectableIndex();
    Vector opts = new Vector();
    Vector targets = new Vector();
    PlayerUnit unit2 = (PlayerUnit)selected;
    Player player2 = GameState.session.player;

    Packet encode;
    // Leaving waits for the reply only when the player has followers (hasQueuedChildren).
    if (sel.equals("离开队伍")) {
      encode = Packet.encodeIntPair(player2.zone, player2.code);
      if (player2.hasQueuedChildren()) {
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
      if (GameState.session.player.isShopSlot()) {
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
    // A guild invite is offered only when the player has a guild and leads or seconds it (iconType
    // 3 or 2), the target's groupId is 0 or less, and no request is pending.
    if (player2.hasGroup() && player2.iconType >= 2 && unit2.groupId <= 0 && !GameState.requestQueue.hasPending()) {
      opts.addElement("邀请入帮");
      targets.addElement(unit2);
    }

    // Team and fight options are offered only while no request is in flight.
    if (!GameState.requestQueue.hasPending()) {
      if (!unit2.isExtended()) {
        // Against a unit outside any team, a leader can invite and fight, a member without
        // followers can only fight, and a player outside any team can invite, ask to join and
        // fight.
        if (player2.isExtended()) {
          if (player2.isCurrent()) {
            opts.addElement("邀请入队");
            targets.addElement(unit2);
            opts.addElement("决斗");
            targets.addElement(unit2);
            opts.addElement("切磋");
            targets.addElement(unit2);
          } else if (!player2.hasQueuedChildren()) {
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
      } else if (player2.isExtended()) {
        // Inside the same team, only the leader gets the kick option.
        if (player2.isSameZoneAs(unit2)) {
          if (player2.isCurrent()) {
            opts.addElement("踢出队伍");
            targets.addElement(unit2);
          }
        } else if ((player2.isCurrent() && unit2.isCurrent()) || (player2.isCurrent() && !unit2.isCurrent() && !unit2.hasQueuedChildren()) || (unit2.isCurrent() && !player2.isCurrent() && !player2.hasQueuedChildren()) || (!player2.isCurrent() && !player2.hasQueuedChildren() && !unit2.isCurrent() && !unit2.hasQueuedChildren())) {
          opts.addElement("决斗");
          targets.addElement(unit2);
          opts.addElement("切磋");
          targets.addElement(unit2);
        }
      } else {
        // A player outside any team may fight a team leader, or a member without followers, and
        // may ask to join a leader's team.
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
    opts.addElement("返回");
    targets.addElement(unit2);
    String[] array = new String[opts.size()];
    Object[] targetArray = new Object[targets.size()];

    for (int j = 0; j < array.length; ++j) {
      array[j] = (String)opts.elementAt(j);
      targetArray[j] = targets.elementAt(j);
    }

    (dialog = new ChoiceDialog(54, array, targetArray, true)).setListener(this);
    dialog.closeAndUnstack();
  }

  /**
   * Quest hand-in pick (type 45). A quest with optional rewards lists them for choice as type 75.
   * Otherwise the hand-in is sent with -1 as the reward and awaited.
   */
  private void showSkillMenu(ChoiceDialog dialog) {
    dialog.removeFromStack();
    Object refObj;
    QuestInfo dataObj;

    if ((refObj = dialog.refresh()) == null) {
      return;
    }

    if ((dataObj = (QuestInfo)refObj).optionalRewards != null) {
      RichText[] displayData = new RichText[dataObj.optionalRewards.length + 1];
      Object[] ref2 = new Object[dataObj.optionalRewards.length + 1];
      int j = 0;
      for (int k = dataObj.optionalRewards.length; j < k; ++j) {
        displayData[j] = new RichText();
        displayData[j].appendAll(dataObj.optionalRewards[j].item.buildInfoBox());
        // Each row shows the reward's info box and its count. Its data is {quest id, item}, the
        // shape case 76 reads.
        displayData[j].appendMarkup(dataObj.optionalRewards[j].level + "个");
        ref2[j] = new Object[] { new Integer(dataObj.id), dataObj.optionalRewards[j].item };
      }

      displayData[displayData.length - 1] = new RichText("返回");
      ref2[ref2.length - 1] = null;
      openWindow((Container)new ChoiceDialog(75, displayData, ref2, true));
    } else {
      Packet request = Packet.encodeIntPair(dataObj.id, -1);
      pushScreen(true, request);
    }
  }

  /**
   * Single-packet form of pushScreens.
   */
  public final void pushScreen(boolean isWorld, Packet request) {
    Packet[] arrayRequest;
    (arrayRequest = new Packet[1])[0] = request;
    pushScreens(isWorld, arrayRequest);
  }

  /**
   * Sends packets to the server. The position is reported first (forced), then the packets are
   * queued and the periodic-status timer restarts. isWorld true blocks until the queue is empty,
   * and false sends without waiting.
   */
  public final void pushScreens(boolean isWorld, Packet[] requests) {
    setPaused(true);

    if (requests != null) {
      for (int j = 0; j < requests.length; ++j) {
        GameState.queuePacket(requests[j]);
      }
    }

    // Restarting the timer after an explicit request stops a periodic status from following right
    // behind it.
    updateTimeout();

    if (isWorld) {
      // This loops until the outgoing queue is empty. Each pass sends one more status request
      // from buildStatusRequest(true), which takes as many queued packets as fit.
      while (!GameState.hasNoPendingPackets()) {
        ItemData initData;
        GameState.sendRequest(initData = GameState.buildStatusRequest(true));
      }
    } else {
      // With isWorld false, the queued requests go out at once and are not waited on.
      GameState.clearRequests();
    }
  }

  /**
   * Contacts view with three tabs, type 67. The friend and enemy lists are built on demand, and
   * handle(Container) drops them when the view closes. The first list is kept.
   */
  public final void showPetMenu() {
    Player player = GameState.session.player;
    HorizontalMenu m;
    (m = new HorizontalMenu()).locked = true;
    m.hoverText = new BitmapText("联系人", GameState.font);
    m.itemWidth = 59;
    m.defaultType = 67;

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

  /**
   * Skill view with three tabs built from the same skill list in modes 3, 2 and 1. An optional
   * label names each tab's owner when another player's skills are shown.
   */
  private void buildSkillMenu(byte skillType, Vector skills, String hoverLabel)
  {
    HorizontalMenu m;
    (m = new HorizontalMenu()).locked = true;
    m.hoverText = new BitmapText("技能", GameState.font);
    m.defaultType = 49;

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

  /**
   * Clears the last map button state before opening the chat list.
   */
  public final void openHome() {
    TileMap.setLastButton(false);
    openWindow(GameState.chatList);
  }

  /**
   * True only while no map is loaded.
   */
  public static boolean isNotLoaded() {
    if (GameState.tileMap == null) {
      return true;
    }

    return false;
  }

  /**
   * Generic close handler. Type 67 releases the friend and enemy lists. Every screen is then
   * removed and its alignment is requested as the next state, and 0 requests nothing.
   */
  public final void handle(Container screen)
  {
    if (screen == null) {
      return;
    }

    switch (screen.defaultType) {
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
    // The state held in the closed screen's alignment is requested only after it has been removed
    // from the stack.
    sendCommand(screen.alignment);
  }

  /**
   * Opens a default progress bar listening to this canvas and returns it, so the caller can remove
   * it later.
   */
  public final ProgressBar openInventory() {
    ProgressBar p;
    (p = new ProgressBar()).setListener(this);
    p.closeAndUnstack();
    return p;
  }

  /**
   * Opens a progress bar at the given position and width, listening to this canvas.
   */
  private ProgressBar openPanel(int x, int y, int w, int h) {
    ProgressBar p;
    (p = new ProgressBar(x, y, w, 8)).setListener(this);
    p.closeAndUnstack();
    return p;
  }

  /**
   * Main menu. Each guide flag limits it to the entries that guide needs, checked in the order
   * equip, attributes or talent, bag, then mail. With no guide running, the full menu opens.
   */
  private static void showCategoryMenu()
  {
    Vector opts;
    Vector targets;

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

  /**
   * Opens the equipment screen. During the equip guide, it points a ConfirmDialog (type 193) at
   * the first usable bag slot, or ends the guide when the player already wears equipment.
   */
  public final void showEquipStudy() {
    EquipScreen page;
    (page = new EquipScreen()).closeAndUnstack();

    if (GameState.session.player.equipHintShown) {
      instance.chatVisible = false;
      HorizontalMenu track = page.getBagPanel();
      if (!GameState.session.player.hasActiveEquipment()) {
        String text = GameState.session.player.getWeaponHint();
        instance.showChatText(text);
        int locX = track.posX + track.itemWidth;
        // The hint box sits just above the bag panel, 10 pixels above the dialog height.
        int panelX = track.posY - ConfirmDialog.dialogHeight - 10;
        GridPanel grid = (GridPanel)track.refresh();

        int gridX = track.posX + grid.grid.posX + grid.posX;
        int gridY = track.posY + grid.grid.posY + grid.posY;

        int slotIndex;
        if ((slotIndex = GameState.session.player.findFirstUsable()) == -1) {
          return;
        }

        // Slots are counted from index 20, eight to a row, 21 pixels apart.
        int offset = slotIndex - 20;
        // For example, slot 29 gives offset 9: column 1 and row 1, so the arrow points 31 pixels
        // right of the grid and 21 pixels down.
        int targetX = gridX + offset % 8 * 21 + 10;
        int targetY = gridY + offset / 8 * 21;

        Container selected;
        (selected = new ConfirmDialog(193, text, locX, panelX, targetX, targetY)).setListener((ActionHandler)page);
        selected.closeAndUnstack();
      } else {
        showMessage2("装备学习任务已完成！", (byte)0);
        GameState.session.player.equipHintShown = false;
        Player.markEquipGuideDone();
      }
    }
  }

    /**
     * Bag guide. It opens the bag and points at the first gift pack, or at the first pet egg after
     * the packs are used. It ends the guide when neither is left.
     */
    public static void startGiftPackGuide() {
        BagScreen bagScreen = new BagScreen();
        bagScreen.closeAndUnstack();
        if (GameState.session.player.newbieBagHintShown) {
            instance.chatVisible = false;
            HorizontalMenu menu = bagScreen.getItemList();
            String message = "\u8bf7\u6309\u786e\u5b9a\u952e\u4f7f\u7528\u793c\u5305";
            int menuX = menu.posX + menu.itemWidth;
            int menuY = menu.posY + menu.getHeight();
            GridPanel grid = (GridPanel) menu.refresh();
            int gridX = menu.posX + grid.grid.posX + grid.posX;
            int gridY = menu.posY + grid.grid.posY + grid.posY;

            int index2;
            if ((index2 = GameState.session.player.findFirstDrop()) == -1) {
                // With no pack left, the guide moves on to the egg, and its message changes to
                // match.
                index2 = GameState.session.player.findFirstTalent();
                message = "\u65b0\u624b\u5305\u5df2\u6253\u5f00\uff0c\u4f7f\u7528\u5ba0\u7269\u86cb\u4ee5\u83b7\u5f97\u5ba0\u7269\uff0c\u5ba0\u7269\u80fd\u5e2e\u52a9\u4f60\u8fdb\u884c\u6218\u6597\u54e6\u3002";
            }

            if (index2 == -1) {
                GameState.session.player.newbieBagHintShown = false;
                instance.showMessage2("\u793c\u5305\u4f7f\u7528\u5f15\u5bfc\u5b8c\u6210\u3002\u53ef\u6309\u53f3\u8f6f\u952e\u9000\u51fa\u3002", (byte) 0);
                bagScreen.guideDone = true;
                Player.markNewbieBagGuideDone();
                return;
            }

            // Bag slots start at index 20 in slots (the medicine scan below also starts there),
            // so this turns the slot into a grid-relative cell.
            index2 -= 20;
            // For example, slot 29 gives index 9, so the pointer sits at gridX + 31 and gridY +
            // 41, and the grid cursor moves to cell 9.
            int dialogX = gridX + index2 % 8 * 21 + 10;
            int dialogY = gridY + index2 / 8 * 21 + 20;
            Container dialog = new ConfirmDialog(193, message, menuX, menuY, dialogX, dialogY);
            dialog.setListener((ActionHandler) bagScreen);
            dialog.closeAndUnstack();
            // The item list is deactivated, so the grid cursor set below receives the keys.
            menu.setActive(false);
            grid.grid.setCursor(index2);
        }
    }

    public static void openGiftPack() {
        new TaskScreen().closeAndUnstack();
    }

    /**
     * Alignment 0 requests no state when the message closes.
     */
    public final void showMessage(String message) {
        showMessage2(message, (byte) 0);
    }

    public final void showMessage(String message, byte alignment) {
        showMessage2(message, alignment);
    }

    /**
     * Shows rich text in a dialog whose alignment is 0, so closing it requests no state.
     */
    public final void showItemInfo(RichText rich) {
        Dialog dialog = new Dialog(rich);
        dialog.alignment = 0;
        dialog.setListener(this);
        dialog.closeAndUnstack();
    }

    /**
     * The alignment is passed to sendCommand by handle(Container) when the dialog closes, so a
     * nonzero value picks the state to enter afterwards.
     */
    public final void showMessage2(String message, byte alignment) {
        Dialog dialog = new Dialog(message);
        dialog.alignment = alignment;
        dialog.setListener(this);
        dialog.closeAndUnstack();
    }

    /**
     * Reads a server reply: an int server time, an int that is skipped, a short packet count, then
     * that many packets, each handed to GameState.receivePacket. A read error prints its trace,
     * and packets read before it stay applied. A null reply or empty data does nothing.
     */
    public static void applyPacket(ItemData itemData) {
        if (itemData == null) {
            return;
        } else if (itemData.data != null && itemData.data.length != 0) {
            byte[] bytes = itemData.data;
            ByteArrayInputStream bias = new ByteArrayInputStream(bytes);
            DataInputStream dataInputStream = new DataInputStream(bias);

            try {
                GameState.serverTime = dataInputStream.readInt();
                dataInputStream.readInt();
                short packetCount = dataInputStream.readShort();

                for (int i = 0; i < packetCount; ++i) {
                    Packet packet = Packet.read(dataInputStream);
                    GameState.receivePacket(packet);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                // Both streams are closed in finally, so they are released even when reading
                // fails.
                DrawUtil.closeQuietly(bias);
                DrawUtil.closeQuietly((InputStream) dataInputStream);
            }
        }
    }

    /**
     * Every window opened here reports back to this canvas.
     */
    public final void openWindow(Container container) {
        if (container == null) {
            return;
        }

        container.setListener(this);
        container.closeAndUnstack();
    }

    /**
     * True for any state other than 0 and the current one.
     */
    public static boolean isValidIndex(int index) {
        return index == 0 || index == screenState ? false : true;
    }

    /**
     * Replaces the session and clears the login strings, the pending item, the selection, the
     * bags, friends, guild, team, system lines and NPCs. It also resets the stall statics so the
     * next stall screen opens as new.
     */
    private void resetSession() {
        GameState.session = new GameState();
        GameState.nickname = "";
        GameState.serverAddress = "";
        GameState.sessionToken = "";
        GameState.sessionKey = "";
        GameState.pendingItem = null;
        GameState.pendingIndex = 0;
        GameState.pendingMode = 0;
        GameState.pendingData = null;
        GameState.selectedIndex = -1;
        GameState.resetBags();
        GameState.pendingList.clear();
        GameState.resetFriends();
        GameState.resetGuild();
        GameState.resetTeam();
        GameState.clearSystemLines();
        GameState.npcs.removeAllElements();
        GameState.resetAll();
        GameState.ready = true;
        StallScreen.stallEntries = null;
        StallScreen.stallItems = null;
        StallScreen.firstOpen = true;
    }

    /**
     * Requests a state change by passing the state number to GameState as an incoming packet. 0 is
     * ignored, which lets a Dialog with alignment 0 close without changing state.
     */
    public static void sendCommand(byte command) {
        if (command == 0) {
            return;
        }

        Packet packet = Packet.ofByte2(command);
        GameState.addIncomingPacket(packet);
    }

    /**
     * Replies registered to this canvas. Opcode 73 opens the character menu for the attached
     * player, or shows an error without one. Opcode 100 clears the stack and opens the player's
     * own stall. Opcode 110 shows the attached pet's details.
     */
    public final void onAction(Packet packet) {
        if (packet == null) {
            return;
        } else {
            switch (packet.opcode) {
                case 73:
                    // Show the character menu for the attached player
                    if (packet.attachment != null) {
                        showCharacterMenu((Player) packet.attachment);
                        return;
                    }

                    String message = "\u7f51\u7edc\u51fa\u9519\uff0c\u8bf7\u7a0d\u540e\u8bbf\u95ee\uff01";
                    showMessage2(message, (byte) 0);
                    return;
                case 100:
                    // Open own stall screen
                    getMaxHeight();
                    StallScreen stall = new StallScreen(0, GameState.session.player.code);
                    stall.closeAndUnstack();
                    return;
                case 110:
                    // Show pet detail dialog
                    if (packet == null || packet.attachment == null) {
                        return;
                    } else {
                        Pet2 pet = (Pet2) packet.attachment;
                        String content = pet.getDetailText();
                        ChoiceDialog dialog = new ChoiceDialog(-1, content, new String[]{"\u786e\u5b9a"}, null, true);
                        dialog.setHeader(new Selector(SpriteSet.createFromBytesDefault(pet.dnaData)), pet.label);
                        dialog.setListener(this);
                        dialog.closeAndUnstack();
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Opens the world map at once if its locations are cached. Otherwise it requests them and
     * waits.
     */
    public static void openDungeon() {
        if (WorldMapPage.locations != null) {
            new WorldMapPage().closeAndUnstack();
        } else {
            Packet packet = Packet.newEmptyPacket29();
            instance.pushScreen(true, packet);
        }
    }

    /**
     * Lists bag slots 20 to 83 that hold a gem with usage flag 1, each with its icon, name and
     * count. Row 0 reads 没有药品 when none qualify, otherwise 返回, and carries no data. Picks go to
     * case 144.
     */
    private ChoiceDialog buildMedicineMenu() {
        Vector items = new Vector();
        Vector indices = new Vector();

        // Collect usable medicine items from bag
        for (int i = 20; i < 84; ++i) {
            ItemSlot slot = GameState.session.player.slots[i];
            if (slot != null) {
                Item3 item = slot.item;
                if (item.isGem() && (((Consumable) item).usageFlags & 1) != 0) {
                    RichText rich = new RichText();
                    rich.appendImage(slot.item.buildIcon());
                    rich.appendMarkup(slot.item.name + " x " + slot.level);
                    items.addElement(rich);
                    indices.addElement(new Integer(i));
                }
            }
        }

        int count = items.size();
        RichText[] displayed = new RichText[count + 1];
        Object[] references = new Object[count + 1];

        // First entry: a notice when nothing is usable, otherwise "return"
        if (count == 0) {
            displayed[0] = new RichText("没有药品");
        } else {
            displayed[0] = new RichText("返回");
        }

        for (int i = 0; i < count; ++i) {
            displayed[i + 1] = (RichText) items.elementAt(i);
            // Row i+1 carries the bag index of its item, so indices stay aligned with the rows
            // after the first.
            references[i + 1] = indices.elementAt(i);
        }

        ChoiceDialog dialog = new ChoiceDialog(144, "", null, displayed, references, true, 20);
        dialog.showHints = true;
        dialog.setListener(this);
        dialog.closeAndUnstack();
        return dialog;
    }

    /**
     * Offers two slots for a ring or amulet: codes 12 and 14 for weapon-type items and 13 and 15
     * for armor-type ones. Each row carries {slot, item id, refresh target} to case 81.
     */
    public final void showEquipMenu(short equipId, Refreshable refresh) {
        Item3 item = GameState.session.player.getItemData(equipId);
        if (item == null || !item.isNormalEquip()) {
            return;
        }

        Equipment equip = (Equipment) item;
        String[] options = null;
        Object[] actions = null;

        if (equip.isWeaponType()) {
            options = new String[]{"\u5de6\u6212\u6307", "\u53f3\u6212\u6307", "\u8fd4\u56de"};
            actions = new Object[]{new Object[]{new Short((short) 12), new Short(equipId), refresh}, new Object[]{new Short((short) 14), new Short(equipId), refresh}, null};
        } else if (equip.isArmorType()) {
            options = new String[]{"\u5de6\u62a4\u7b26", "\u53f3\u62a4\u7b26", "\u8fd4\u56de"};
            actions = new Object[]{new Object[]{new Short((short) 13), new Short(equipId), refresh}, new Object[]{new Short((short) 15), new Short(equipId), refresh}, null};
        }

        ChoiceDialog dialog = new ChoiceDialog(81, options, actions, true);
        dialog.setListener(this);
        dialog.closeAndUnstack();
    }

    /**
     * Same slot codes as showEquipMenu. Each row carries {slot, compared item, source dialog} to
     * case 82.
     */
    public final void showCompareMenu(Equipment target, ChoiceDialog source) {
        String[] options = null;
        Object[] actions = null;

        if (target.isWeaponType()) {
            options = new String[]{"\u4e0e\u5de6\u6212\u6307\u6bd4\u8f83", "\u4e0e\u53f3\u6212\u6307\u6bd4\u8f83", "\u8fd4\u56de"};
            actions = new Object[]{new Object[]{new Short((short) 12), target, source}, new Object[]{new Short((short) 14), target, source}, null};
        } else if (target.isArmorType()) {
            options = new String[]{"\u4e0e\u5de6\u62a4\u7b26\u6bd4\u8f83", "\u4e0e\u53f3\u62a4\u7b26\u6bd4\u8f83", "\u8fd4\u56de"};
            actions = new Object[]{new Object[]{new Short((short) 13), target, source}, new Object[]{new Short((short) 15), target, source}, null};
        }

        ChoiceDialog dialog = new ChoiceDialog(82, options, actions, true);
        dialog.setListener(this);
        dialog.closeAndUnstack();
    }

    /**
     * A null or empty text leaves the overlay as it was. Otherwise the overlay is shown and its
     * text replaced.
     */
    public final void showChatText(String text) {
        if (text == null || text.equals("")) {
            return;
        }

        chatVisible = true;
        if (overlay == null) {
            overlay = new MarqueeLabel();
            overlay.scrolling = true;
        }

        overlay.setText(text);
    }

    public final void hideChat() {
        chatVisible = false;
    }

    /**
     * Sends a friend request by id alone, without a name. Nothing is added to the local list. Own
     * id and existing friends are skipped.
     */
    public final void sendFriendRequest(int userId) {
        if (userId == GameState.session.player.code) {
            return;
        }

        if (GameState.session.player.findFriend(userId) != null) {
            String message = "\u4ed6\u5df2\u7ecf\u5728\u597d\u53cb\u5217\u8868\u4e2d\u4e86\uff01";
            showMessage2(message, (byte) 0);
            return;
        }

        Packet packet = Packet.encodeByteIntString((byte) 1, userId, null);
        pushScreen(false, packet);
    }

    /**
     * Adds the unit to the local friend list before the request is sent, so the list shows it
     * without waiting.
     */
    public final void addFriend(PlayerUnit player) {
        if (player == null) {
            return;
        }

        if (GameState.session.player.findFriend(player.code) != null) {
            String message = "\u4ed6\u5df2\u7ecf\u5728\u597d\u53cb\u5217\u8868\u4e2d\u4e86\uff01";
            showMessage2(message, (byte) 0);
            return;
        }

        GameState.session.player.addToFriendList(player);
        Packet packet = Packet.encodeByteIntString((byte) 1, player.code, player.label);
        pushScreen(false, packet);
    }

    /**
     * Blacklist request by id alone, with the same checks as sendFriendRequest.
     */
    public final void sendBlacklistRequest(int userId) {
        if (userId == GameState.session.player.code) {
            return;
        }

        if (GameState.session.player.findEnemy(userId) != null) {
            String message = "\u4ed6\u5df2\u7ecf\u5728\u9ed1\u540d\u5355\u4e2d\u4e86\uff01";
            showMessage2(message, (byte) 0);
            return;
        }

        Packet packet = Packet.encodeByteIntString((byte) 2, userId, null);
        pushScreen(false, packet);
    }

    public final void addToBlacklist(PlayerUnit player) {
        if (player == null) {
            return;
        }

        if (GameState.session.player.findEnemy(player.code) != null) {
            String message = "\u4ed6\u5df2\u7ecf\u5728\u9ed1\u540d\u5355\u4e2d\u4e86\uff01";
            showMessage2(message, (byte) 0);
            return;
        }

        // The unit's online state is set to -1 before it is added to the local enemy list.
        player.onlineState = -1;
        GameState.session.player.addToEnemyList(player);
        Packet packet = Packet.encodeByteIntString((byte) 2, player.code, player.label);
        pushScreen(false, packet);
    }

    /**
     * Buff list for a pet. Row 0 closes the dialog, and each later row shows a buff's icon and
     * name with its description. No buffs shows a message instead.
     */
    public final void showBuffList(Pet pet) {
        if (pet == null) {
            return;
        }

        if (pet.buffSlots == null || pet.buffSlots.length == 0) {
            String message = "\u5f53\u524d\u6ca1\u6709\u589e\u76ca\u6548\u679c\uff01";
            instance.showMessage2(message, (byte) 0);
            return;
        }

        int count = pet.buffSlots.length;
        RichText[] labels = new RichText[count + 1];
        RichText[] descriptions = new RichText[count + 1];

        labels[0] = new RichText("返回");
        descriptions[0] = new RichText("关闭当前窗口");

        for (int i = 0; i < pet.buffSlots.length; ++i) {
            SkillEffect effect = pet.buffSlots[i];
            if (effect != null) {
                RichText label = new RichText();
                label.appendImage(effect.renderIcon());
                label.appendMarkup(effect.displayName);
                labels[i + 1] = label;
                descriptions[i + 1] = effect.buildDescription();
            }
        }

        ChoiceDialog dialog = new ChoiceDialog(-1, null, descriptions, labels, null, true, 20);
        dialog.closeAndUnstack();
        dialog.setListener(this);
    }

    /**
     * Checks the protection-lock password returned by the input form (event 4). It must be 6 to 10
     * letters or digits. For example, "abc12" is refused as too short. A valid one is kept in
     * pendingPassword and sent, and the reply is awaited.
     */
    private void showPasswordPrompt(int mode) {
        MainMIDlet.display.setCurrent(this);
        if (mode == 4) {
            String password = InputForm.getInput();
            if (password != null && !password.equals("")) {
                if (password.length() >= 6 && password.length() <= 10) {
                    if (!DrawUtil.isAlphanumeric(password)) {
                        String message = "\u4fdd\u62a4\u9501\u5bc6\u7801\u53ea\u80fd\u662f\u6570\u5b57\u6216\u5b57\u6bcd\uff01";
                        showMessage2(message, (byte) 0);
                    } else {
                        GameState.pendingPassword = password;
                        Packet packet = Packet.buildPasswordPacket(password);
                        pushScreen(true, packet);
                    }
                } else {
                    String message = "\u5bc6\u7801\u9519\u8bef\u3002\u957f\u5ea6\u5e94\u662f6~10\u4f4d\uff01";
                    showMessage2(message, (byte) 0);
                }
            } else {
                String message = "\u8bf7\u8f93\u5165\u4f60\u7684\u4fdd\u62a4\u9501\u5bc6\u7801\uff01";
                showMessage2(message, (byte) 0);
            }
        }
    }

    /**
     * Confirm dialog of type 100 for the given handler. The first option is 返回 and the second 确定.
     */
    public static void showConfirm(int size, ActionHandler handler, String message) {
        String[] options = new String[]{"\u8fd4\u56de", "\u786e\u5b9a"};
        Container dialog = new ChoiceDialog(100, message, options, true);
        dialog.setListener(handler);
        dialog.closeAndUnstack();
    }

    /**
     * This is blocked while following another player or while a path is queued. NPCs of npcType 1
     * and NPCs with a blank label are left out. If none remain, the method returns without any
     * message.
     */
    public final void showSearchNpcMap() {
        if (GameState.session.player.isQueued()) {
            String message = "\u8ddf\u968f\u72b6\u6001\u4e0b\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u529f\u80fd\uff01";
            showMessage2(message, (byte) 0);
            return;
        }

        if (GameState.session.player.hasQueued()) {
            String message = "\u5bfb\u8def\u4e2d\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u529f\u80fd\uff01";
            showMessage2(message, (byte) 0);
            return;
        }

        Vector npcList = new Vector();

        for (int i = 0; i < GameState.npcs.size(); ++i) {
            Npc npc = (Npc) GameState.npcs.elementAt(i);
            MovableActor actor = npc;
            if (npc.npcType != 1 && actor.label != null && !actor.label.trim().equals("")) {
                npcList.addElement(actor);
            }
        }

        if (npcList.size() == 0) {
            return;
        }

        RichText[] displayed = new RichText[npcList.size() + 1];
        Integer[] ids = new Integer[npcList.size() + 1];

        displayed[0] = new RichText("返回");
        ids[0] = null;

        for (int i = 0; i < npcList.size(); ++i) {
            Npc npc = (Npc) npcList.elementAt(i);
            RichText rich = new RichText();
            if (npc.sprite != null) {
                rich.appendSprite(npc.sprite);
            }

            rich.appendMarkup(" " + npc.label);
            displayed[i + 1] = rich;
            ids[i + 1] = new Integer(npc.code);
        }

        // Row 0 carries null and the other rows carry NPC codes. Case 224 queues the walk for the
        // picked code.
        ChoiceDialog dialog = new ChoiceDialog(224, "\u5bfb\u8def\u672c\u5730\u56feNPC", null, displayed, ids, "确定", "返回", true);
        dialog.setListener(this);
        dialog.closeAndUnstack();
    }

    /**
     * Queues a walk to the NPC whose code was picked in showSearchNpcMap. The code is cut to a
     * byte for Packet.ofByte, so codes above 127 do not keep their value.
     */
    private static void useSelectedItem(ChoiceDialog source) {
        source.removeFromStack();
        Object value = source.refresh();
        if (value == null) {
            return;
        }

        byte itemIndex = ((Integer) value).byteValue();
        Packet packet = Packet.ofByte(itemIndex);
        // The walk to the NPC is only queued here. The partner and the followers are then lined
        // up with the player (as Packet does before a server path), and the stats refreshed.
        GameState.session.player.pendingActions.addElement(packet);
        GameState.session.player.syncPartner();
        GameState.session.player.syncChildren();
        ItemSlot.refreshStats(GameState.session.player);
    }

}
