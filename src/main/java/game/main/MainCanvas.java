package game.main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.ActionHandler;
import unnamed.Animation;
import unnamed.ChatMessage;
import unnamed.DrawUtil;
import unnamed.GameConfig;
import unnamed.InputForm;
import unnamed.Overlay;
import unnamed.ProgressBar;
import unnamed.RichText;
import unnamed.TitleScreen;

/**
 * 游戏主画面,管理游戏循环,屏幕状态和所有Screen分发。
 */
public final class MainCanvas extends Canvas
        implements ActionHandler, Runnable, ActionListener {

    // ==================== 静态变量 ====================

    /** 实例单例 */
    public static MainCanvas instance = null;

    // ==================== 实例变量 ====================

    private Vector dialogStack = new Vector();

    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int centerX = 0;
    public static int centerY = 0;
    private static int layoutWidth = 0;
    private static int frameCounter = 0;
    private static int keyState = 0;
    /** 按键队列,每帧取出一个 */
    private static int[] keyQueue = new int[1];
    /** 按键队列读位置 */
    private static int keyQueueHead = 0;
    private static int keyQueueTail = 0;
    private static int[] eventQueue = new int[1];
    private static int eventQueueIndex = 0;
    /** 当前屏幕状态,为 99 时退出主循环 */
    public static int screenState = 2;
    private static Command leftCommand = null;
    private static Command rightCommand = null;
    private static byte dirX = -1;
    private static byte dirY = -1;
    private long elapsedTime = 0;
    private RichText[] infoRows = null;
    private int animationPhase = 0;
    private static int[] cache = null;
    private int headerOffset = 0;
    private int scrollOffset = 0;
    private int bottomY = 0;
    public static Animation dialogManager = null;
    private static int[] stateCodes;
    private Image backBuffer = null;
    private int bufferHeight = 0;
    private long lastFrameTime = 0;
    public TitleScreen activeView = null;
    private Image backdrop = null;
    private RichText[] loadingTexts = null;
    private static int barHeight = 4 + (DrawUtil.fontHeight << 2);
    private int[] bandColors = { 4544859, 5594714, 6185558, 6841941, 7105110 };
    private int[] accentColors = { 11390284, 11116393, 3619904, 4544859, 16183514 };
    public static int frameCount = 0;
    private static long nextAutoMoveTime = 0;
    public static int fallbackDelay = 8000;
    private static int idleDelay = 5000;
    public static int actionCount = 0;
    private static long lastInputTime = 0;
    private static int lastTouchX = 5000;
    private static int bufferSize = 16;
    private static byte animFlag = 6;
    public static Pursuit activePursuit = null;
    private ProgressBar activeRoot = null;
    /** 当前这一秒内已运行的帧数 */
    private int cursor = 0;
    /** 帧数统计窗口的起始时间 */
    private long fpsWindowStart = 0;
    public InputForm inputPanel = null;
    private Overlay overlay = null;
    private boolean chatVisible = false;
    private static int errorCode = 0;

    static {
        cache = new int[36 * 36];
        for (int i = 0; i < cache.length; i++) {
            cache[i] = -1308025033;
        }

        dialogManager = null;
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

    public MainCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        // 布局宽度：根据屏幕大小选择布局模式
        // 大布局(208) vs 窄布局(176)
        if (screenWidth >= 208 && screenHeight >= 220) {
            layoutWidth = 208;
            frameCounter = 220;
        } else {
            layoutWidth = 176;
            // On the narrow layout the height is capped at 208 and uses the real screen height
            // when that is smaller.
            frameCounter = (screenHeight < 208) ? screenHeight : 208;
        }

        // bottomY leaves an 8-pixel margin, one line of text and 10 more pixels above the bottom
        // edge.
        bottomY = screenHeight - 8 - DrawUtil.fontHeight - 10;
        headerOffset = screenWidth;

        // 读取 JAD 中的 CP 与 UA 属性,缺省时使用默认值
        GameConfig.cpCode = ((MIDlet) (MainMIDlet.instance)).getAppProperty("CP");
        // A missing JAD attribute gives null, so defaults keep later use of these values from
        // meeting null.
        if (GameConfig.cpCode == null) {
            GameConfig.cpCode = "0";
        }
        GameConfig.userAgent = ((MIDlet) (MainMIDlet.instance)).getAppProperty("UA");
        if (GameConfig.userAgent == null) {
            GameConfig.userAgent = "N73";
        }
    }

    // 游戏主循环
    public final void run() {
        // The starting screen gets its enter event before the first frame so it can set itself up.
        dispatchScreenEvent(screenState, 1, 0, null);

        while (screenState != 99) {

            // When more than a second has passed, the count restarts at 1 for the frame now
            // running; otherwise it adds one, giving frames run in the current window.
            if (fpsWindowStart + 1000L < System.currentTimeMillis()) {
                cursor = 1;
                fpsWindowStart = System.currentTimeMillis();
            } else {
                cursor++;
            }

            try {
                long frameStart = System.currentTimeMillis();

                int key = keyQueue[keyQueueHead];
                keyQueue[keyQueueHead] = 0;
                // The key queue holds one slot, so head always wraps back to 0; each frame reads
                // one key and clears it so a key is handled only once.
                keyQueueHead = (keyQueueHead + 1) % keyQueue.length;

                // 分发按键帧事件,返回值非零且不同于当前状态时切换屏幕
                int result = dispatchScreenEvent(screenState, 2, key, null);
                if (result != 0 && result != screenState) {
                    // The old screen gets its exit event (type 3) before the state changes, so it
                    // tears down while screenState still names it.
                    dispatchScreenEvent(screenState, 3, 0, null);
                    // The low byte of the result is the new screen state and the next byte is
                    // passed as the argument to its enter event (type 1); for example 0x0305
                    // enters state 5 with argument 3.
                    screenState = result & 0xFF;
                    dispatchScreenEvent(screenState, 1,
                            (result >> 8) & 0xFF, null);
                }

                repaint();
                // serviceRepaints blocks until paint finishes, so drawing for this frame completes
                // before the frame time is measured.
                serviceRepaints();

                // 帧率控制:50ms/帧 = 20fps,最少休眠 10ms
                long elapsed = System.currentTimeMillis() - frameStart;
                // A frame that took 20 ms sleeps 30 ms; one that took 45 ms or more still sleeps
                // 10 ms so the loop never runs without yielding.
                long sleep = Math.max(10L, 50L - elapsed);
                DrawUtil.sleep(sleep);

            } catch (Exception ex) {
                ChatMessage message = ChatMessage.create((byte) 7,
                        "[" + screenState + "]\u9519\u8BEF:" + ex.toString(),
                        -1, "", (byte) 0);
                GameConfig.postMessage(message);
                GameConfig.showText(message.toRichText());
            }
        }

        // 退出前停止后台任务
        if (GameConfig.worker != null) {
            // The worker is told to stop before shutdown, and the one-second pause gives it time
            // to finish before the MIDlet is destroyed.
            GameConfig.worker.running = false;
            GameConfig.worker.shutdown();
        }
        DrawUtil.sleep(1000L);
        ((MIDlet) (MainMIDlet.instance)).notifyDestroyed();
    }

}
