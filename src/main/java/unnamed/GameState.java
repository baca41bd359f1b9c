package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

/**
 * Global client state: session data, world actors, chat channels, settings persistence and request building.
 */
public final class GameState {

	public static boolean debugMode = false;

	// ==========================================================================
	// Map & Movement Buffers
	// ==========================================================================
	public static boolean mailSent = false;
	public static int[][] ownerBuffer = null;
	public static int[][] defaultBuffer = null;
	public static int bufferIndex = 0;

	// ==========================================================================
	// Audio Settings
	// ==========================================================================
	public static boolean soundEnabled = true;
	public static boolean musicEnabled = true;

	public boolean dirty = false;

	// ==========================================================================
	// Game Configuration & Assets
	// ==========================================================================
	public static int maxSlots = 12;
	public static BitmapText nameLabel = null;
	public static BitmapText titleLabel = null;
	public static ResourceIndex indexFile = ResourceIndex.load("/index.dat");
	private static QuestScreen[] channels = null;
	public static int activeChannel = 0;
	public static HorizontalMenu chatList = null;
	public static Image[] smallIcons = null;
	public static Image bigIcon = null;
	public static Image frameImage = null;
	public static Image glowImage = null;
	public static Image panelImage = null;
	public static Emotion[] spriteList = null;
	public static Navigator requestQueue = new Navigator();
	private static int callbackCounter = 0;
	private static Hashtable callbacks = new Hashtable();
	public static byte petSlotCount = 3;
	public static short serverCode = 0;

	// ==========================================================================
	// Sprite Sets
	// ==========================================================================

	// ==========================================================================
	// Images & Textures
	// ==========================================================================
	public static Image imageA = null;
	public static Image imageB = null;
	public static Image imageC = null;
	public static Image imageD = null;
	public static Image imageE = null;
	public static Image[] skillImages = new Image[51];
	public static Image[] statusImages = new Image[2];
	public static Image[] itemIcons = new Image[56];
	public static Image[] talkIcons = new Image[7];
	public static Image[] overlayIcons = new Image[8];
	public static Image imageK = null;
	public static Image imageM = null;
	public static Image imageN = null;
	public static Image imageO = null;
	public static Image imageP = null;
	public static Image imageQ = null;
	public static Image imageR = null;
	public static Image imageS = null;
	public static Image imageT = null;
	public static int counterU = 0;
	public static Image imageV = null;
	public static Image imageW = null;
	public static Image imageX = null;
	public static Image imageY = null;
	public static Image imageZ = null;
	public static Image imageAa = null;
	public static Image imageAb = null;
	public static Image imageAc = null;
	public static Image imageAd = null;
	public static Image imageAe = null;
	public static Image imageAf = null;
	public static Image imageAg = null;
	public static Image imageAh = null;
	public static Image imageAi = null;
	public static Image imageAj = null;
	public static Image[] mailImages = new Image[2];
	public static Image[] chestImages = new Image[2];
	public static Image imageAm = null;
	public static Image imageAn = null;
	public static Image imageAo = null;
	public static Image imageAp = null;
	public static Image imageAq = null;
	public static Image imageAr = null;
	public static int counterAs = 0;
	public static Image imageAt = null;
	public static SpriteSet modelAu = null;
	public static SpriteSet modelAv = null;
	public static Image imageAw = null;
	public static Image imageAx = null;
	public static Image imageAy = null;
	public static SpriteSet modelAz = null;
	public static Image imageAA = null;
	public static Image imageAB = null;

	// ==========================================================================
	// Server URLs
	// ==========================================================================
	public static String[] serverUrls = { "http://203.0.113.39:9394/m3/h?", "http://203.0.113.27:9394/m3/h?" };
	public static int serverIndex = 0;
	public static String serverUrl = serverUrls[0];
	// the WAP gateway useProxy sends every request through; PROXY in the JAD replaces it
	public static String proxyUrl = "http://10.0.0.172:80";

	// ==========================================================================
	// Saved string tables
	// ==========================================================================
	public static String[] stringsF = null;
	public static String[] stringsG = null;
	public static String[] stringsH = null;

	public static short[] shortsI;
	public static byte[] bytesJ;
	public static byte[] bytesK;

	public static byte byteL = -1;
	public static String stringM = "";
	public static byte byteN = 0;

	// ==========================================================================
	// Settings
	// ==========================================================================
	private static byte settingsByte = 0;
	private static boolean settingsFlagA = false;
	private static boolean settingsFlagB = false;
	public static boolean boolO = false;

	// ==========================================================================
	// Player Account Info
	// ==========================================================================
	public static String savedAccount = "";
	public static String savedPassword = "";
	public static boolean rememberPassword = true;
	public static byte byteS = (byte) 1;

	public static short shortT = (short) 1;
	public static String versionString = "1.0.0";
	public static String stringV = "";

	public static String channel = "0";
	public static String stringX = "10";
	public static String agent = "n73";
	public static String stringZ = "";
	public static byte byteBa = 0;
	public static String stringBb = "";
	public static String stringBc = "";

	public static Image imageBd = null;

	public static byte byteBe = 0;
	public static byte byteBf = 0;
	public static byte byteBg = 0;
	public static String stringBh = "0401";
	public static String stringBi = "";
	public static String stringBj = "";
	public static byte lockState = -1;

	public static String stringBl = null;
	public static String stringBm = "";
	public static String stringBn = "";

	public static TextPair[] textPairs = null;

	// ==========================================================================
	// Server/Session Data
	// ==========================================================================
	public static String userId = "";
	public static int sessionId = 0;
	public static int sessionTime = 0;

	// ==========================================================================
	// Actor Lists & Packet Queues
	// ==========================================================================
	public Vector actors = null;
	public Player player = null;
	public boolean battleActive = false;
	public boolean dataMissing = false;
	private static Vector outgoingPackets = new Vector();
	private static Vector categories = new Vector();
	private static Vector incomingPackets = new Vector();
	private static Vector systemLines = new Vector();
	private static Vector chatLines = new Vector();

	// ==========================================================================
	// Weapon Skills, Tile Map, and World Actors
	// ==========================================================================
	public Hashtable weaponSkills = new Hashtable();
	public static TileMap tileMap = null;
	public static short[] shortsBw = { (short) -1, (short) -1, (short) -1 };
	public static Vector units = new Vector();
	public static Vector npcs = new Vector();
	public static short mapId = (short) -1;

	// ==========================================================================
	// Caches
	// ==========================================================================
	public static Hashtable combatantTemplates = new Hashtable();
	public static Hashtable byteCache = new Hashtable();
	public static Hashtable resourceRefs = new Hashtable();
	public static boolean boolBD = false;

	// Singleton instance
	public static GameState session = new GameState();

	public static Image imageBF;
	public static short shortBG = 0;
	public static long longBH = 0;
	public static short shortBI = 0;
	public static long lastStatsTime = 0;
	public static boolean statsEnabled = false;

	public static int intBL = 1593342;
	public static int optionBits = 0;

	// Persisted option flags
	public static byte byteBN = 1;
	public static byte byteBO = 2;
	public static boolean boolBP = false;
	public static boolean boolBQ = true;
	public static byte nameDisplay = 1;
	public static byte petBattleMode = 0;
	public static byte battleCommandMode = 0;
	public static boolean autoPetAction = false;
	public static boolean petCommandOn = true;
	public static byte dataFlowLevel = 0;
	public static boolean boolBX = true;
	public static boolean boolBY = true;
	public static byte nameVisibility = 0;
	public static byte byteCa = 1;
	public static byte byteCb = 2;
	public static boolean localInfoOn = true;
	public static boolean worldInfoOn = true;
	public static boolean guildInfoOn = true;
	public static boolean sectInfoOn = true;
	public static boolean boolCg = false;
	public static boolean boolCh = false;
	public static boolean boolCi = false;
	public static boolean boolCj = false;
	public static boolean boolCk = false;
	public static boolean boolCl = false;
	public static Vector markedNpcs = new Vector();

	public static Image imageCn;
	public static Image imageCo;
	public static Image imageCp;
	public static boolean lockVerified = false;

	// ==========================================================================
	// Fonts and interface images shared by the screens
	// ==========================================================================
	public static BitmapFont font = null;
	public static BitmapText backText = null;
	public static BitmapText sendHintText = null;
	// The digit strip holds 15 equal glyphs; digitWidth is the width of one glyph.
	public static Image digitImage = null;
	public static int digitWidth = 0;
	public static Image coordLabels = null;
	public static Image arrowImage = null;
	public static Image barImage = null;
	public static Image leftCap = null;
	public static Image rightCap = null;
	public static Image midTile = null;
	public static Image softKeyOk = null;
	public static Image softKeyBack = null;
	public static Image bottomBar = null;
	public static Image bottomIcon = null;
	public static Image dividerImage = null;
	public static Image screenImage = null;
	public static Image cardBackground = null;
	public static Image loadingImage = null;
	public static Image badgeImage = null;
	public static Image captchaImage = null;
	// Money icons: gold (元宝), silver and copper.
	public static Image goldIcon = null;
	public static Image silverIcon = null;
	public static Image copperIcon = null;
	public static Image contribIcon = null;
	public static Image costIconOne = null;
	public static Image costIconTwo = null;
	public static Image costIconThree = null;
	// Stat icons drawn beside the bars of players and pets.
	public static Image hpIcon = null;
	public static Image mpIcon = null;
	public static Image expIcon = null;
	public static Image levelIcon = null;
	public static Image energyIcon = null;
	public static Image healthIcon = null;
	public static Image strengthIcon = null;
	public static Image moodIcon = null;
	public static Image headIcon = null;
	public static Image statusIconA = null;
	public static Image statusIconB = null;
	// Slots, frames and list decorations.
	public static Image slotFrame = null;
	public static Image slotImage = null;
	public static Image slotBackground = null;
	public static Image emptySlotImage = null;
	public static Image attachIcon = null;
	public static Image groundShadow = null;
	public static Image formIconA = null;
	public static Image formIconB = null;
	public static Image[] menuIcons = new Image[7];
	public static Image[] markIcons = null;
	public static Image[] statusIcons = null;
	public static Image[] qualityFrames = null;
	public static Image[] qualityIcons = null;
	public static Image[] defaultImages = null;
	// Map HUD: status bar, its four icons and the marker and badge images.
	public static Image pinImage = null;
	public static Image dotImageOne = null;
	public static Image dotImageTwo = null;
	// Battle screen images.
	public static Image bannerIcon = null;
	public static Image skillIconBase = null;
	public static Image selectIcon = null;
	public static Image selfMarker = null;
	public static Image defaultMenuIcon = null;
	public static SpriteSet deadModel = null;
	public static SpriteSet highlightModel = null;
	// Sprite sets loaded at start-up: level-up effect, NPC and map icons, chat faces.
	public static SpriteSet levelUpSprite = null;
	public static SpriteSet iconSprite = null;
	public static SpriteSet faceSprite = null;

	// ==========================================================================
	// Settings without a place in the option bits
	// ==========================================================================
	public static boolean showHumans = true;
	public static boolean showPets = true;
	// View range in tiles: 100 (all), 5 (far), 2 (near) or -1 (none).
	public static byte autoAttackRate = 100;
	public static byte infoDetail = 0;
	// Minimap setting: 0 detailed, 1 simple, 2 off.
	public static byte npcGreeting = 0;
	public static boolean requestsAllowed = true;
	public static boolean groupRequestsAllowed = true;
	public static byte teamAvatar = 0;
	public static byte lastChannel = 0;
	// Guide flags, saved with saveSettings.
	public static boolean equipGuideDone = false;
	public static boolean attributeGuideDone = false;
	public static boolean newbieBagGuideDone = false;
	public static boolean talentGuideDone = false;
	public static boolean hintSeen = false;
	public static boolean tipSeen = false;

	// ==========================================================================
	// Account, servers and payment
	// ==========================================================================
	public static String accountName = "";
	public static String accountPassword = "";
	public static String captchaCode = "";
	public static int[] roleIds = null;
	public static String[] roleNames = null;
	public static int selectedIndex = -1;
	public static int selectedRole = 0;
	public static String selectedName = "";
	public static String[] serverNames = null;
	public static String[] serverList = null;
	public static String lastServer = "";
	public static byte lastServerIndex = 0;
	public static String encodedName = "";
	public static boolean useProxy = false;
	public static String[] gatewayHosts = null;
	public static String[] gatewayTags = null;
	public static int gatewayIndex = 0;
	public static String currentGatewayTag = "";
	public static String requestToken = "";
	public static String phoneNumber = "";
	public static String payTarget = "";
	public static String payChannel = "";
	public static String appKey = "";
	public static String appSecret = "";
	public static String appExtra = "";
	public static String appCode = "";
	public static byte phoneBound = 0;
	public static byte emailBound = 0;
	// Protection lock password and the code that allows changing it, as sent by the server.
	public static String protectionPassword = "";
	public static String protectionNewPassword = "";
	public static String versionLabel = "";
	public static int menuOffset = 0;
	// Network statistics, gathered while statsEnabled is set.
	public static int retryTotal = 0;
	public static short maxRetryStreak = 0;
	public static long maxResponseTime = 0;

	// ==========================================================================
	// Tables and lists filled from the server
	// ==========================================================================
	// Rows of three ints; table A holds service prices ([row][0] gold, [row][2] copper).
	public static int[][] tableA = null;
	public static int[][] tableB = null;
	public static int warehouses = 0;
	public static String[] hints = null;
	public static String frameLabel = "";
	public static String goldLabel = "";
	public static String coinLabel = "";
	public static String priceLabel = "";
	public static String totalLabel = "";
	public static Vector offscreenNpcs = new Vector();
	public static int skillThreshold = 0;
	public static int textWidth = 0;
	public static int darkResist = 0;
	public static boolean autoMode = false;
	public static Object[] ruleCache = new Object[0];
	public static Object[] slotCache = new Object[0];
	public static Object[] slots = new Object[0];

	// ==========================================================================
	// Login and session state written by the packet handlers
	// ==========================================================================
	public static String sessionKey = "";
	public static String sessionToken = "";
	public static String serverName = "";
	public static String serverAddress = "";
	public static String captchaText = "";
	public static String pendingPassword = "";
	public static String pendingMessage = null;
	public static boolean newAccount = false;
	public static int loginMode = 0;
	public static byte loginOption = 0;
	public static byte loginState = 0;
	public static byte accountLevel = 0;
	public static byte region = 0;
	public static byte roleCount = 0;
	public static byte roleLimit = 0;
	public static byte levelBonus = 0;
	public static boolean guideSeen = false;
	public static boolean hintsPending = false;
	public static boolean confirmPending = false;
	public static boolean enterPending = false;
	public static long loginTime = 0;
	public static int sceneId = 0;
	public static short serverId = 0;
	public static short serverSeed = 0;
	public static int serverTime = 0;
	public static int serverClock = 0;
	public static byte serverType = 0;
	public static byte weatherId = 0;
	public static byte difficulty = 0;
	public static byte speed = 0;
	public static byte volume = 0;
	public static byte quality = 0;
	public static boolean silent = false;
	// Client identity sent with the login request.
	public static String clientId = "";
	public static String clientVersion = "";
	public static int versionCode = 0;
	public static String deviceId = "";
	public static String locale = "";
	public static String platform = "";
	public static String platformName = "";
	public static int entryLimit = 0;
	// Server table of the op 9 reply: name, value and label of each row, its id and two flags.
	public static String[] entryNames = null;
	public static String[] entryValues = null;
	public static String[] entryLabels = null;
	public static short[] entryIds = null;
	public static byte[] entryFlagsA = null;
	public static byte[] entryFlagsB = null;
	// Payment state.
	public static int payState = 0;
	public static boolean payPending = false;
	public static String payCode = "";
	public static String channelId = "";
	public static int guildLevelReq = 10;
	public static boolean ready = false;
	public static boolean locked = false;
	public static String nickname = "";
	public static int mapTypeCode = -1;
	public static boolean fastBattle = false;
	public static RichText currencyMark = null;
	public static byte barMode = 0;
	public static byte hudMode = 0;
	public static Object selection = null;
	public static Object pendingItem = null;
	public static int pendingIndex = 0;
	public static int pendingMode = 0;
	public static Object pendingData = null;
	public static Object pendingLogin = null;
	public static Hashtable pendingList = new Hashtable();

	// ==========================================================================
	// Images loaded by the canvas at start-up
	// ==========================================================================
	public static Image tbgImage = null;
	public static Image drugImage = null;
	public static Image menuImage = null;
	public static Image edgeBigImage = null;
	public static Image edgeSmallImage = null;
	public static Image lineImage = null;
	public static Image bigNumImage = null;
	public static int bigNumWidth = 0;
	public static Image bigNumImage3 = null;
	public static Image quickNumImage = null;
	public static Image deckIcon = null;
	public static Image deckIcon2 = null;
	public static Image signImage1 = null;
	public static Image signImage2 = null;
	public static Image avatarImage = null;
	public static Image pointerImage = null;
	public static Image petsIcon = null;
	public static Image elementPointImage = null;
	public static Image basePointerImage = null;
	public static Image icon2 = null;
	public static Image icon4 = null;
	public static Image skillTab0 = null;
	public static Image skillTab1 = null;
	public static Image fightingImage = null;
	public static Image talkImage = null;
	public static Image shopImage = null;
	public static Image practiceImage = null;
	public static Image softkeyImage = null;
	public static Image honorImage = null;
	public static Image statusImage = null;
	public static Image statusHpImage = null;
	public static Image statusMpImage = null;
	public static Image statusExpImage = null;
	public static Image member2Image = null;
	public static Image member3Image = null;
	public static Image loadingInImage = null;
	public static Image loadingBackImage = null;
	public static Image maskImage = null;
	public static Image cursorImage = null;
	public static Image backdrop = null;
	public static Image smithIcon = null;
	public static Image talkIcon = null;

	/**
	 * Initializes the 8 built-in chat channels and the chat list container.
	 */
	public static void initChannels() {
		// The array position does not equal the channel type, for example position 2 holds type 6.
		// Messages are matched by type.
		channels = new QuestScreen[8];
		channels[0] = new QuestScreen(0, "综合频道");
		channels[1] = new QuestScreen(1, "本地信息");
		channels[2] = new QuestScreen(6, "世界信息");
		channels[3] = new QuestScreen(3, "帮派信息");
		channels[4] = new QuestScreen(4, "门派信息");
		channels[5] = new QuestScreen(7, "系统信息");
		channels[6] = new QuestScreen(2, "队伍信息");
		channels[7] = new QuestScreen(5, "密语");
		// The list is built once. Later calls replace the channels of the existing list.
		if (chatList != null) {
			chatList.clearItems();
		} else {
			chatList = new HorizontalMenu();
			chatList.locked = true;
			chatList.allowSubmit = true;
			chatList.showArrows = true;
			chatList.image = slotFrame;
			chatList.itemWidth = chatList.image.getWidth();
			chatList.hoverText = new BitmapText("聊天", font);
		}
		for (int index = 0; index < channels.length; index++) {
			chatList.addItem(channels[index]);
		}
		chatList.setVisible(false);
	}

	/**
	 * Clears all chat channel message lists.
	 */
	public static void resetChannels() {
		for (int index = 0; index < channels.length; index++) {
			channels[index].clearItems();
		}
	}

	/**
	 * Builds an ItemData carrying the queued outgoing packets.
	 *
	 * @param confirm not used
	 * @return the status request
	 */
	public static ItemData buildStatusRequest(boolean confirm) {
		String query = "u=" + userId + "&" + "s=" + sessionId + "&" + "p=" + (session.player == null ? "" : "" + session.player.code) + "&" + "m=" + (tileMap == null ? "" : "" + mapId) + "&" + "c=";
		// room left in a 1000 character URL, as raw bytes before encoding
		String payload = buildRandomPart(((1000 - query.length() - serverUrl.length()) - 4) / 4 * 3, true);
		return new ItemData(query + payload);
	}

	/**
	 * Builds and sends a status request to the server.
	 *
	 * @return the send result code
	 */
	public static int sendStatus() {
		ItemData request = buildStatusRequest(true);
		return sendRequest(request);
	}

	private static String buildRandomPart(int maxBytes, boolean removeSent) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int remaining = maxBytes;
		try {
			// This placeholder is overwritten with the packet count once all packets are written.
			out.writeByte(0);
			long now = System.currentTimeMillis();
			// A timed stats packet is queued at most once every 300000 ms (five minutes) while
			// stats are on. The counters restart from zero after each send.
			if (statsEnabled && now - lastStatsTime > 300000L) {
				Packet statsPacket = Packet.buildTimedPacket((short) 1, shortBG, longBH, shortBI);
				queuePacket(statsPacket);
				shortBG = 0;
				longBH = 0L;
				shortBI = 0;
				lastStatsTime = now;
			}
			int count = 0;
			for (int index = 0; index < outgoingPackets.size(); index++) {
				Packet packet = (Packet) outgoingPackets.elementAt(index);
				byte[] data = packet.serialize();
				// Packets are written in queue order and stop at the first one that no longer
				// fits. A smaller packet behind it waits for a later request, so order is
				// preserved.
				if (remaining < data.length) {
					break;
				}
				remaining -= data.length;
				count++;
				out.write(data);
			}
			// Only the packets actually written are dropped from the head of the queue. The rest
			// stay for the next request.
			if (removeSent) {
				if (count >= outgoingPackets.size()) {
					outgoingPackets.removeAllElements();
				} else {
					for (int index = 0; index < count; index++) {
						outgoingPackets.removeElementAt(0);
					}
				}
			}
			// The category batch gets whatever byte budget the queued packets left over.
			Packet batch = Packet.ofBatch(categories, remaining);
			if (batch != null) {
				count++;
				out.write(batch.serialize());
			}
			byte[] data = bytes.toByteArray();
			// first byte holds the number of packets written
			data[0] = (byte) count;
			return DrawUtil.encode(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(bytes);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Queues an HTTP request, prepending the server URL unless it is local.
	 *
	 * @param request the request to send
	 * @return 0 when queued, -3 when the request has no URL
	 */
	public static int sendRequest(ItemData request) {
		if (request != null && request.name != null) {
			if (request.name.startsWith("local://")) {
				requestQueue.enqueue(request);
				return 0;
			}
			request.name = serverUrl + request.name;
			requestQueue.enqueue(request);
			return 0;
		}
		return -3;
	}

	/**
	 * Builds an HTTP request wrapping a single packet.
	 *
	 * @param packet the packet to encode
	 * @return the HTTP request
	 */
	public static ItemData buildPacketRequest(Packet packet) {
		if (packet == null) {
			return null;
		}
		Packet[] packets = { packet };
		// The p parameter is sent empty here, while the status request fills it with the player
		// id.
		String query = "u=" + userId + "&" + "s=" + sessionId + "&" + "p=" + "&" + "m=" + (tileMap == null ? "" : "" + mapId) + "&" + "t=" + sessionTime + "&" + "c=" + Packet.encodeList(packets);
		return new ItemData(query);
	}

	/**
	 * Builds an HTTP login request with a username and password.
	 *
	 * @param name the login name
	 * @param password the password
	 * @return the HTTP request
	 */
	public static ItemData buildNamedRequest(String name, String password) {
		Packet packet = Packet.ofLogin(name, password, "");
		return buildPacketRequest(packet);
	}

	/**
	 * Builds an HTTP request carrying an empty packet.
	 *
	 * @return the HTTP request
	 */
	public static ItemData buildEmptyRequest() {
		Packet packet = Packet.ofEmpty();
		String query = "u=" + userId + "&" + "s=" + sessionId + "&" + "p=" + "" + "&" + "m=" + (tileMap == null ? "" : "" + mapId) + "&" + "t=" + sessionTime + "&" + "c=" + Packet.encodeList(new Packet[] { packet });
		return new ItemData(query);
	}

	/**
	 * Builds an HTTP request for server information.
	 *
	 * @return the HTTP request
	 */
	public static ItemData buildServerInfoRequest() {
		Packet packet = Packet.ofServerInfo();
		return buildPacketRequest(packet);
	}

	/**
	 * Looks up the sprite of a frame sheet by key and index.
	 *
	 * @param key the frame key
	 * @param index the sprite set index
	 * @return the Sprite if found
	 */
	public static Emotion findSkillByKey(String key, int index) {
		FrameSheet sheet;
		if ((sheet = findModel(key, index)) == null) {
			return null;
		}
		return sheet.sheet;
	}

	/**
	 * Checks whether a part exists for the given part type and identifier.
	 *
	 * @param id the part identifier
	 * @param setIndex the sprite set index
	 * @param partType the part type
	 * @param variant the variant used for weapon parts
	 * @return true if the part exists
	 */
	public static boolean hasPart(int id, int setIndex, int partType, int variant) {
		String partName;
		if ((partName = SpriteSet.partName(partType)) == null) {
			return false;
		}
		String key;
		// Weapon keys carry the variant between part name and id. Other parts use only the name
		// and id.
		if (!partName.equals("weapon") && !partName.equals("cwe")) {
			key = partName + "_" + id;
		} else {
			key = partName + "_" + variant + "_" + id;
		}
		if (findModel(key, setIndex) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Looks up a frame sheet for a body part among the other units, then the local player.
	 *
	 * @param part the part name
	 * @param id the part identifier
	 * @param male the gender that body parts must match
	 * @return the FrameSheet if found
	 */
	public static FrameSheet findFrame(String part, int id, boolean male) {
		if (units != null) {
			DrawUtil.trace(units.size());
			String key = part + "_" + id;
			for (int index = 0; index < units.size(); index++) {
				PlayerUnit unit;
				FrameSheet sheet;
				// Body, hair, feet and face must match the requested gender, while other parts may
				// come from any unit. An exact key is tried before the bare part name.
				if ((unit = (PlayerUnit) units.elementAt(index)) != null && unit.getModel() != null && (unit.isMale() == male
						|| !part.equals("body") && !part.equals("hair") && !part.equals("feet") && !part.equals("face"))
						&& (sheet = unit.getModel().findFrame(key)) != null) {
					return sheet;
				}
			}
			for (int index = 0; index < units.size(); index++) {
				PlayerUnit unit;
				FrameSheet sheet;
				if ((unit = (PlayerUnit) units.elementAt(index)) != null && unit.getModel() != null && (unit.isMale() == male
						|| !part.equals("body") && !part.equals("hair") && !part.equals("feet") && !part.equals("face"))
						&& (sheet = unit.getModel().findFrame(part)) != null) {
					return sheet;
				}
			}
		}
		if (session.player != null && session.player.getModel() != null) {
			return session.player.getModel().findFrame(part);
		}
		return null;
	}

	private static FrameSheet findModel(String key, int index) {
		if (key == null || key.trim().length() == 0) {
			return null;
		}
		FrameSheet sheet;
		// The search order sets priority: the model set first, then actors, units, units' pets,
		// NPCs, the player's own sets, dialog, icon and face models, and finally battle
		// combatants and type 10 objects.
		if (modelAv != null && (sheet = modelAv.frameAt(key, index)) != null) {
			return sheet;
		}
		if ((sheet = findInVector(key, index, session.actors, false)) != null) {
			return sheet;
		}
		if ((sheet = findInVector(key, index, units, false)) != null) {
			return sheet;
		}
		if ((sheet = findInVector(key, index, units, true)) != null) {
			return sheet;
		}
		if ((sheet = findInVector(key, index, npcs, false)) != null) {
			return sheet;
		}
		if (session.player != null) {
			if ((sheet = findInUnit(key, index, session.player)) != null) {
				return sheet;
			}
			if ((sheet = findInModel(key, index, session.player.scriptData)) != null) {
				return sheet;
			}
			if (session.player.animation != null && (sheet = findInModel(key, index, session.player.animation.sprite)) != null) {
				return sheet;
			}
			if (session.player.partner != null) {
				if ((sheet = findInUnit(key, index, session.player.partner)) != null) {
					return sheet;
				}
				if ((sheet = findInModel(key, index, session.player.partner.scriptData)) != null) {
					return sheet;
				}
			}
		}
		if (MainCanvas.dialogManager != null && (sheet = findInModel(key, index, MainCanvas.dialogManager.sprite)) != null) {
			return sheet;
		}
		if ((sheet = findInModel(key, index, iconSprite)) != null) {
			return sheet;
		}
		if ((sheet = findInModel(key, index, faceSprite)) != null) {
			return sheet;
		}
		if (MainCanvas.activePursuit != null) {
			Pet[] combatants = MainCanvas.activePursuit.unitCopies;
			if (combatants != null) {
				for (int slot = combatants.length - 1; slot >= 0; slot--) {
					Pet combatant;
					SpriteSet set;
					if ((combatant = combatants[slot]) != null && (set = combatant.getModel()) != null
							&& (sheet = set.frameAt(key, index)) != null) {
						return sheet;
					}
				}
			}
			Vector objects = MainCanvas.activePursuit.getEffects();
			if (objects != null) {
				for (int slot = objects.size() - 1; slot >= 0; slot--) {
					MovableActor item;
					// Type 10 battle objects are treated as selectors.
					if ((item = (MovableActor) objects.elementAt(slot)).type == 10 && (sheet = findInUnit(key, index, (Selector) item)) != null) {
						return sheet;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Finds a frame sheet by key across all sprite set collections.
	 *
	 * @param key the key string
	 * @return the FrameSheet if found
	 */
	public static FrameSheet findAny(String key) {
		if (key == null || key.trim().length() == 0) {
			return null;
		}
		FrameSheet sheet;
		if (modelAv != null && (sheet = modelAv.findFrame(key)) != null) {
			return sheet;
		}
		if ((sheet = findAnyInVector(key, session.actors, false)) != null) {
			return sheet;
		}
		if ((sheet = findAnyInVector(key, units, false)) != null) {
			return sheet;
		}
		if ((sheet = findAnyInVector(key, units, true)) != null) {
			return sheet;
		}
		if ((sheet = findAnyInVector(key, npcs, false)) != null) {
			return sheet;
		}
		if (MainCanvas.dialogManager != null && (sheet = findAnyInModel(key, MainCanvas.dialogManager.sprite)) != null) {
			return sheet;
		}
		if (session.player != null) {
			if ((sheet = findAnyInUnit(key, session.player)) != null) {
				return sheet;
			}
			if ((sheet = findAnyInModel(key, session.player.scriptData)) != null) {
				return sheet;
			}
			if (session.player.animation != null && (sheet = findAnyInModel(key, session.player.animation.sprite)) != null) {
				return sheet;
			}
			if (session.player.partner != null) {
				if ((sheet = findAnyInUnit(key, session.player.partner)) != null) {
					return sheet;
				}
				if ((sheet = findAnyInModel(key, session.player.partner.scriptData)) != null) {
					return sheet;
				}
			}
		}
		if ((sheet = findAnyInModel(key, iconSprite)) != null) {
			return sheet;
		}
		if ((sheet = findAnyInModel(key, faceSprite)) != null) {
			return sheet;
		}
		if (MainCanvas.activePursuit != null) {
			Pet[] combatants = MainCanvas.activePursuit.unitCopies;
			if (combatants != null) {
				for (int slot = combatants.length - 1; slot >= 0; slot--) {
					SpriteSet set;
					if (combatants[slot] != null && (set = combatants[slot].getModel()) != null && (sheet = set.findFrame(key)) != null) {
						return sheet;
					}
				}
			}
			Vector objects = MainCanvas.activePursuit.getEffects();
			if (objects != null) {
				for (int slot = objects.size() - 1; slot >= 0; slot--) {
					MovableActor item;
					SpriteSet set;
					if ((item = (MovableActor) objects.elementAt(slot)).type == 10 && (set = ((Selector) item).getModel()) != null
							&& (sheet = set.findFrame(key)) != null) {
						return sheet;
					}
				}
			}
		}
		return null;
	}

	private static FrameSheet findAnyInUnit(String key, Selector selector) {
		if (selector == null) {
			return null;
		}
		return findAnyInModel(key, selector.getModel());
	}

	private static FrameSheet findAnyInModel(String key, SpriteSet set) {
		if (set != null && key != null && key.trim().length() != 0) {
			return set.findFrame(key);
		}
		return null;
	}

	private static FrameSheet findAnyInVector(String key, Vector vector, boolean includePets) {
		if (vector != null && key != null && key.trim().length() != 0) {
			for (int index = vector.size() - 1; index >= 0; index--) {
				Selector selector = (Selector) vector.elementAt(index);
				SpriteSet set;
				FrameSheet sheet;
				if ((set = selector.getModel()) != null && (sheet = set.findFrame(key)) != null) {
					return sheet;
				}
				if (includePets && selector instanceof PlayerUnit && (sheet = findAnyInUnit(key, ((PlayerUnit) selector).partner)) != null) {
					return sheet;
				}
			}
			return null;
		}
		return null;
	}

	private static FrameSheet findInVector(String key, int index, Vector vector, boolean includePets) {
		if (vector != null && key != null && key.trim().length() != 0) {
			for (int slot = vector.size() - 1; slot >= 0; slot--) {
				Selector selector = (Selector) vector.elementAt(slot);
				FrameSheet sheet;
				if ((sheet = findInUnit(key, index, selector)) != null) {
					return sheet;
				}
				if (includePets && selector instanceof PlayerUnit && (sheet = findInUnit(key, index, ((PlayerUnit) selector).partner)) != null) {
					return sheet;
				}
			}
			return null;
		}
		return null;
	}

	private static FrameSheet findInUnit(String key, int index, Selector selector) {
		if (selector == null) {
			return null;
		}
		return findInModel(key, index, selector.getModel());
	}

	private static FrameSheet findInModel(String key, int index, SpriteSet set) {
		if (set != null && key != null && key.trim().length() != 0) {
			return set.frameAt(key, index);
		}
		return null;
	}

	/**
	 * Finds a loaded sprite set by name.
	 *
	 * @param name the sprite set name
	 * @return the SpriteSet if found
	 */
	public static SpriteSet findSpriteSet(String name) {
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		SpriteSet set;
		if ((set = findSetInVector(name, session.actors, false)) != null) {
			return set;
		}
		if ((set = findSetInVector(name, units, false)) != null) {
			return set;
		}
		if ((set = findSetInVector(name, units, true)) != null) {
			return set;
		}
		if ((set = findSetInVector(name, npcs, false)) != null) {
			return set;
		}
		if (modelAv != null && modelAv.name.equals(name)) {
			return modelAv;
		}
		if (session.player != null) {
			if ((set = findSetInUnit(name, session.player)) != null) {
				return set;
			}
			if ((set = findSetInModel(name, session.player.scriptData)) != null) {
				return set;
			}
			if (session.player.partner != null) {
				if ((set = findSetInUnit(name, session.player.partner)) != null) {
					return set;
				}
				if ((set = findSetInModel(name, session.player.partner.scriptData)) != null) {
					return set;
				}
			}
		}
		if ((set = findSetInModel(name, iconSprite)) != null) {
			return set;
		}
		if ((set = findSetInModel(name, faceSprite)) != null) {
			return set;
		}
		if (MainCanvas.activePursuit != null) {
			Pet[] combatants = MainCanvas.activePursuit.unitCopies;
			if (combatants != null) {
				for (int slot = combatants.length - 1; slot >= 0; slot--) {
					if (combatants[slot] != null && (set = combatants[slot].getModel()) != null && set.name.equals(name)) {
						return set;
					}
				}
			}
			Vector objects = MainCanvas.activePursuit.getEffects();
			if (objects != null) {
				for (int slot = objects.size() - 1; slot >= 0; slot--) {
					MovableActor item;
					if ((item = (MovableActor) objects.elementAt(slot)).type == 10 && (set = ((Selector) item).getModel()) != null
							&& set.name.equals(name)) {
						return set;
					}
				}
			}
		}
		return null;
	}

	private static SpriteSet findSetInModel(String name, SpriteSet set) {
		if (name != null && name.trim().length() != 0 && set != null) {
			if (set.name.equals(name)) {
				return set;
			}
			return null;
		}
		return null;
	}

	private static SpriteSet findSetInUnit(String name, Selector selector) {
		if (name != null && name.trim().length() != 0 && selector != null && selector.getModel() != null) {
			return findSetInModel(name, selector.getModel());
		}
		return null;
	}

	private static SpriteSet findSetInVector(String name, Vector vector, boolean includePets) {
		if (name != null && name.trim().length() != 0 && vector != null) {
			for (int index = vector.size() - 1; index >= 0; index--) {
				Selector selector = (Selector) vector.elementAt(index);
				SpriteSet set;
				if ((set = selector.getModel()) != null && set.name.equals(name)) {
					return set;
				}
				if (includePets && selector instanceof PlayerUnit && (set = findSetInUnit(name, ((PlayerUnit) selector).partner)) != null) {
					return set;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Removes a player's stored quick phrases from persistent storage.
	 *
	 * @param target the player whose phrases to remove
	 */
	public static final void removeMessage(Player target) {
		if (target == null) {
			return;
		}
		Integer key = new Integer(target.code);
		Hashtable table;
		if ((table = loadMessages()) == null) {
			return;
		}
		if (table.containsKey(key)) {
			table.remove(key);
		}
		saveMessages(table);
	}

	/**
	 * Stores a player's quick phrases to persistent storage.
	 *
	 * @param target the player whose phrases to store
	 */
	public static final void storeMessage(Player target) {
		if (target == null) {
			return;
		}
		Integer key = new Integer(target.code);
		Hashtable table;
		if ((table = loadMessages()) == null) {
			table = new Hashtable();
		} else if (table.containsKey(key)) {
			table.remove(key);
		}
		if (target.hintTexts == null) {
			target.hintTexts = new String[0];
		}
		table.put(key, target.hintTexts);
		saveMessages(table);
	}

	/**
	 * Restores a player's quick phrases from persistent storage when the stored count matches.
	 *
	 * @param target the player to restore phrases for
	 */
	public static final void restoreMessage(Player target) {
		if (target == null) {
			return;
		}
		Integer key = new Integer(target.code);
		Hashtable table;
		if ((table = loadMessages()) == null) {
			return;
		}
		String[] stored;
		// Stored phrases replace the current ones only when both arrays have the same length, so a
		// change in the phrase count ignores the old record.
		if ((stored = (String[]) table.get(key)) != null && target.hintTexts != null && stored.length == target.hintTexts.length) {
			target.hintTexts = stored;
		}
	}

	private static Hashtable loadMessages() {
		byte[] data;
		if ((data = DrawUtil.readRecord("mmo3_msg")) == null) {
			return null;
		}
		Hashtable table = new Hashtable();
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bytes);
		try {
			byte count;
			// A count of zero or less is treated as no stored data, the same as a missing record.
			if ((count = in.readByte()) <= 0) {
				return null;
			}
			for (int index = 0; index < count; index++) {
				int key = in.readInt();
				byte phraseCount;
				// Each entry is an int key, a byte count, then that many UTF strings. A count of
				// zero gives an empty array.
				String[] phrases = new String[phraseCount = in.readByte()];
				if (phraseCount > 0) {
					for (int phrase = 0; phrase < phraseCount; phrase++) {
						phrases[phrase] = in.readUTF();
					}
				}
				table.put(new Integer(key), phrases);
			}
			return table;
		} catch (Exception e) {
			return null;
		} finally {
			DrawUtil.closeQuietly((InputStream) in);
			DrawUtil.closeQuietly(bytes);
		}
	}

	/**
	 * Loads cached account data and settings from record storage.
	 */
	public static final void loadSettings() {
		byte[] data;
		if ((data = DrawUtil.readRecord("mmo3_gc")) == null) {
			return;
		}
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bytes);
		try {
			// The field order must mirror saveSettings. A short or corrupt record stops loading
			// part-way, and fields not yet reached keep their earlier values.
			savedAccount = in.readUTF();
			rememberPassword = in.readBoolean();
			savedPassword = in.readUTF();
			settingsByte = in.readByte();
			settingsFlagA = in.readBoolean();
			settingsFlagB = in.readBoolean();
			boolO = in.readBoolean();
			byteL = in.readByte();
			stringM = in.readUTF();
			byteN = in.readByte();
			byte count;
			// The three tables share one count and are read interleaved in the order G, F, H for
			// each entry.
			stringsG = new String[count = in.readByte()];
			stringsF = new String[count];
			stringsH = new String[count];
			for (int index = 0; index < count; index++) {
				stringsG[index] = in.readUTF();
				stringsF[index] = in.readUTF();
				stringsH[index] = in.readUTF();
			}
			showHumans = in.readBoolean();
			showPets = in.readBoolean();
			autoAttackRate = in.readByte();
			infoDetail = in.readByte();
			npcGreeting = in.readByte();
			requestsAllowed = in.readBoolean();
			groupRequestsAllowed = in.readBoolean();
			teamAvatar = in.readByte();
		} catch (Exception e) {
			return;
		} finally {
			DrawUtil.closeQuietly((InputStream) in);
			DrawUtil.closeQuietly(bytes);
		}
	}

	private static void saveMessages(Hashtable table) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// An empty table stores a single zero byte, which loadMessages reads as no stored
			// data.
			if (table == null || table.isEmpty()) {
				out.writeByte(0);
				DrawUtil.writeRecord("mmo3_msg", bytes.toByteArray());
				return;
			}
			// The count is written as one byte, so more than 127 entries would read back as a
			// non-positive count, and loadMessages would return null.
			out.writeByte(table.size());
			Enumeration keys = table.keys();
			while (keys.hasMoreElements()) {
				Integer key = (Integer) keys.nextElement();
				String[] phrases = (String[]) table.get(key);
				out.writeInt(key.intValue());
				if (phrases != null && phrases.length != 0) {
					out.writeByte(phrases.length);
					for (int index = 0; index < phrases.length; index++) {
						out.writeUTF(phrases[index]);
					}
					continue;
				}
				out.writeByte(0);
			}
			DrawUtil.writeRecord("mmo3_msg", bytes.toByteArray());
		} catch (Exception e) {
			// storage failures are ignored
		} finally {
			DrawUtil.closeQuietly(out);
			DrawUtil.closeQuietly(bytes);
		}
	}

	/**
	 * Persists account data and settings to record storage.
	 */
	public static final void saveSettings() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeUTF(savedAccount);
			out.writeBoolean(rememberPassword);
			// Without remember-password an empty string is still written, so the field layout
			// stays fixed.
			if (rememberPassword) {
				out.writeUTF(savedPassword);
			} else {
				out.writeUTF("");
			}
			out.writeByte(settingsByte);
			out.writeBoolean(settingsFlagA);
			out.writeBoolean(settingsFlagB);
			out.writeBoolean(boolO);
			out.writeByte(byteL);
			out.writeUTF(stringM);
			out.writeByte(byteN);
			// The check covers only G and F. H is indexed with the same length, so it must be at
			// least as long.
			if (stringsG != null && stringsF != null && stringsG.length == stringsF.length) {
				out.writeByte(stringsG.length);
				for (int index = 0; index < stringsG.length; index++) {
					out.writeUTF(stringsG[index]);
					out.writeUTF(stringsF[index]);
					out.writeUTF(stringsH[index]);
				}
			} else {
				out.writeByte(0);
			}
			// The settings screen's rows that the server blob does not carry follow the table.
			out.writeBoolean(showHumans);
			out.writeBoolean(showPets);
			out.writeByte(autoAttackRate);
			out.writeByte(infoDetail);
			out.writeByte(npcGreeting);
			out.writeBoolean(requestsAllowed);
			out.writeBoolean(groupRequestsAllowed);
			out.writeByte(teamAvatar);
			DrawUtil.writeRecord("mmo3_gc", bytes.toByteArray());
		} catch (Exception e) {
			return;
		} finally {
			DrawUtil.closeQuietly(out);
			DrawUtil.closeQuietly(bytes);
		}
	}

	/**
	 * Looks up a saved string by its key.
	 *
	 * @param key the string key
	 * @return the matching entry of the second table, or null
	 */
	public static String lookupString(String key) {
		// The key is matched against table F, and the entry at the same index in table G is
		// returned.
		if (key != null && stringsF != null && stringsG != null) {
			for (int index = 0; index < stringsF.length; index++) {
				if (key.equals(stringsF[index])) {
					return stringsG[index];
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Checks whether a grid cell is walkable and not blocked by an NPC.
	 *
	 * @param column the grid column
	 * @param row the grid row
	 * @return true if the cell is free
	 */
	public static boolean isTileFree(int column, int row) {
		if (tileMap != null && tileMap.isPassable(column, row)) {
			for (int index = npcs.size() - 1; index >= 0; index--) {
				Npc npc;
				// Only NPCs that are not passable block a cell. An unwalkable cell, or no map at
				// all, is never free.
				if ((npc = (Npc) npcs.elementAt(index)) != null && !npc.isHidden() && npc.getTileX() == column && npc.getTileY() == row) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks whether all grid cells covered by a point offset are free.
	 *
	 * @param x the base X in pixels
	 * @param y the base Y in pixels
	 * @param offsetX the X offset in pixels
	 * @param offsetY the Y offset in pixels
	 * @return true if all cells are free
	 */
	public static boolean isAreaFree(int x, int y, int offsetX, int offsetY) {
		int[][] cells = tileCells(x, y, offsetX, offsetY);
		for (int index = 0; index < cells.length; index++) {
			int[] cell;
			// A missing or short cell entry counts as blocked.
			if (!((cell = cells[index]) != null && cell.length >= 2 ? isTileFree(cell[0], cell[1]) : false)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the human-readable name for a sect ID.
	 *
	 * @param sect the sect ID (0-5)
	 * @return the sect name
	 */
	public static String sectName(int sect) {
		switch (sect) {
		case 0:
			return "无门派";
		case 1:
			return "武当";
		case 2:
			return "逍遥";
		case 3:
			return "鬼谷";
		case 4:
			return "唐门";
		case 5:
			return "墨家";
		default:
			return "未知" + sect;
		}
	}

	/**
	 * Returns the human-readable name for an element ID.
	 *
	 * @param element the element ID (0-5)
	 * @return the element name
	 */
	public static String elementName(int element) {
		switch (element) {
		case 0:
			return "无";
		case 1:
			return "金";
		case 2:
			return "木";
		case 3:
			return "水";
		case 4:
			return "火";
		case 5:
			return "土";
		default:
			return "未知" + element;
		}
	}

	/**
	 * Returns the description text for a given sect ID.
	 *
	 * @param sect the sect ID
	 * @return the sect description
	 */
	public static String sectDescription(int sect) {
		switch (sect) {
		case 1:
			return "武当：武当作风耿直且乐于行侠仗义，为天下公认的名门正派，其武功博大精深，其门下弟子内功修为甚高。而其融合太极乾坤思想的招式，更让所有人赞叹不已。";
		case 2:
			return "逍遥：翩翩拂霞光，声声诉红尘。逍遥派的人博览群书又喜游山玩水，武学不求主攻制胜，优雅的身法以及内功修为让他们可以转移或抵消对手的攻击，曼妙的姿态书写着一篇武林诗篇。";
		case 3:
			return "鬼谷：有传为鬼谷子在西域创立的一个门派，与中原人不同，他们更重视体质的修为，强横的力量让使用任何武器都能很快上手并发挥出巨大的威力。";
		case 4:
			return "唐门：传奇性的武林家族，门下子弟不仅参与武林事务，也经营各种生意。人们只知道唐门的暗器快、狠、准，但往往只有他们的目标或是敌人才有机会见识。";
		case 5:
			return "墨家：在普通人眼中墨家是技艺精湛的工匠，在武林人士眼中墨家是一众不可小觑的高手。他们乐于踏遍每一寸土地，探索鲜为人知的事物，并消灭存在的威胁。";
		default:
			return "未知" + sect;
		}
	}

	/**
	 * Gets the gender string for a gender ID.
	 *
	 * @param gender the gender ID (0=female, 1=male)
	 * @return the gender name
	 */
	public static String genderName(int gender) {
		switch (gender) {
		case 0:
			return "女";
		case 1:
			return "男";
		default:
			return "未知" + gender;
		}
	}

	/**
	 * Adds a packet to the outgoing queue.
	 *
	 * @param packet the packet to queue
	 */
	public static void queuePacket(Packet packet) {
		if (packet == null) {
			return;
		}
		outgoingPackets.addElement(packet);
	}

	/**
	 * Checks whether the outgoing queue is empty.
	 *
	 * @return true if no packets are queued
	 */
	public static boolean hasNoPendingPackets() {
		return outgoingPackets.isEmpty();
	}

	/**
	 * Routes a packet received from the server to the battle, the incoming queue or its target unit.
	 *
	 * @param packet the received packet
	 */
	public static void receivePacket(Packet packet) {
		if (packet == null) {
			return;
		}
		// Item operations are handled only during a battle. Outside one they are dropped.
		if (packet.isItemOp()) {
			if (MainCanvas.activePursuit != null) {
				MainCanvas.activePursuit.addEvent(packet);
				return;
			}
		} else {
			// Packets with no target (-1), or aimed at themselves, wait in the incoming queue for
			// pollResult. Packets for other units go straight to that unit, and are dropped if no
			// unit has that id.
			if (packet.targetId == -1 || packet.isSelfTargeted()) {
				incomingPackets.addElement(packet);
				return;
			}
			Pet target;
			if ((target = findUnitById(packet.targetId)) != null) {
				target.enqueueEvent(packet);
			}
		}
	}

	/**
	 * Delivers a finished packet to the action listener registered for it.
	 *
	 * @param packet the packet carrying the response
	 */
	public static void dispatchPacket(Packet packet) {
		// A listener fires only once its packet is finished and aimed at the local player or at
		// itself. It is then removed, so every registration is answered at most once.
		if (packet.isFinished() && callbacks.size() > 0
				&& (session.player != null && packet.targetId == session.player.code || packet.isSelfTargeted())) {
			Integer key = new Integer(packet.flags);
			ActionListener listener;
			if ((listener = (ActionListener) callbacks.get(key)) == null) {
				return;
			}
			listener.onAction(packet);
			callbacks.remove(key);
		}
	}

	/**
	 * Executes queued incoming packets until one is unfinished or reports a result.
	 *
	 * @return the result code of the last finished packet, or 0
	 */
	public static int pollResult() {
		Vector queue;
		int result;
		if ((queue = incomingPackets) != null && !queue.isEmpty()) {
			Packet packet = null;
			while (!queue.isEmpty()) {
				(packet = (Packet) queue.elementAt(0)).execute();
				if (!packet.isFinished()) {
					break;
				}
				queue.removeElementAt(0);
				// A finished packet with a non-zero result code stops the loop, so the caller sees
				// that code before later packets run.
				if (packet.resultCode != 0) {
					break;
				}
			}
			// When the loop stopped on an unfinished packet, this reports 0 and the packet stays
			// queued for the next poll.
			result = packet.isFinished() ? packet.resultCode : 0;
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Checks whether the incoming packet queue is empty.
	 *
	 * @return true if no incoming packets exist
	 */
	public static boolean hasNoPendingResults() {
		return incomingPackets.isEmpty();
	}

	/**
	 * Finds a player unit by its ID, checking the local player first.
	 *
	 * @param id the unit ID to find
	 * @return the PlayerUnit if found
	 */
	public static PlayerUnit findUnitById(int id) {
		Player local;
		if ((local = session.player) != null && local.code == id) {
			return local;
		}
		for (int index = 0; index < units.size(); index++) {
			PlayerUnit unit = (PlayerUnit) units.elementAt(index);
			if (id == unit.code) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * Finds the pet of the unit with the given ID.
	 *
	 * @param id the owner's unit ID
	 * @return the pet if found
	 */
	public static Pet findPetUnit(int id) {
		Player local;
		if ((local = session.player) != null && local.partner != null && local.code == id) {
			return local.partner;
		}
		for (int index = 0; index < units.size(); index++) {
			PlayerUnit unit;
			if ((unit = (PlayerUnit) units.elementAt(index)) != null && unit.partner != null && id == unit.code) {
				return unit.partner;
			}
		}
		return null;
	}

	/**
	 * Removes a player unit from the unit list by its ID.
	 *
	 * @param id the unit ID to remove
	 */
	public static void removeUnitById(int id) {
		PlayerUnit unit;
		if ((unit = findUnitById(id)) == null) {
			return;
		}
		units.removeElement(unit);
	}

	/**
	 * Adds a player unit to the world, skipping duplicates and the local player.
	 *
	 * @param unit the unit to add
	 */
	public static void addUnit(PlayerUnit unit) {
		// This dereferences the local player, so it must be set before units are added. Units with
		// the local player's id, or an id already known, are skipped.
		if (unit != null && unit.code != session.player.code) {
			boolean known = false;
			for (int index = 0; index < units.size(); index++) {
				if (((PlayerUnit) units.elementAt(index)).code == unit.code) {
					known = true;
					break;
				}
			}
			if (!known) {
				units.addElement(unit);
			}
		}
	}

	/**
	 * Sorts units by y, top first, which is the order they are drawn in, so a unit further down
	 * the map is drawn over the ones above it.
	 *
	 * @param list the units to sort
	 */
	public static void sortUnits(Vector list) {
		for (int index = 1; index < list.size(); index++) {
			MovableActor unit = (MovableActor) list.elementAt(index);
			int target = index;
			while (target > 0 && ((MovableActor) list.elementAt(target - 1)).y > unit.y) {
				target--;
			}
			if (target != index) {
				list.removeElementAt(index);
				list.insertElementAt(unit, target);
			}
		}
	}

	/**
	 * Counts how many quest slots of the local player are occupied.
	 *
	 * @return the number of quests
	 */
	public static int countQuests() {
		if (session.player == null) {
			return 0;
		}
		QuestInfo[] quests;
		if ((quests = session.player.quests) == null) {
			return 0;
		}
		int count = 0;
		for (int index = 0; index < quests.length; index++) {
			if (quests[index] != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Adds a quest to the first free quest slot.
	 *
	 * @param quest the quest info to add
	 * @return true if added, false if all slots are full
	 */
	public final boolean addQuest(QuestInfo quest) {
		if (quest == null) {
			return false;
		}
		if (player == null) {
			return false;
		}
		// The first quest creates a 20-slot log. isQuestLogFull relies on that size.
		if (player.quests == null) {
			QuestInfo[] quests = new QuestInfo[20];
			quests[0] = quest;
			player.quests = quests;
			return true;
		}
		int freeIndex;
		if (session.player != null) {
			QuestInfo[] quests = session.player.quests;
			freeIndex = -1;
			for (int index = 0; index < quests.length; index++) {
				if (quests[index] == null) {
					freeIndex = index;
					break;
				}
			}
		} else {
			freeIndex = 0;
		}
		if (freeIndex == -1) {
			return false;
		}
		QuestInfo[] quests;
		if (session.player != null && (quests = session.player.quests) != null && freeIndex < quests.length && freeIndex >= 0) {
			quests[freeIndex] = quest;
		}
		return true;
	}

	/**
	 * Checks whether all 20 quest slots are taken.
	 *
	 * @return true if no slots remain
	 */
	public static boolean isQuestLogFull() {
		if (countQuests() == 20) {
			return true;
		}
		return false;
	}

	/**
	 * Marks a quest as completed by setting its bit in the flag array.
	 *
	 * @param questId the quest index to set
	 */
	public static void setFlagBit(short questId) {
		if (session.player == null) {
			return;
		}
		byte[] flags = session.player.saveData;
		if (questId < 0) {
			return;
		}
		// Each byte holds 8 flags, with the low bit first. For example, questId 19 sets byte 2,
		// bit 3. Ids beyond the array are ignored.
		int byteIndex = questId / 8;
		int bit = questId % 8;
		if (byteIndex >= 0 && byteIndex < flags.length) {
			flags[byteIndex] |= 1 << bit;
		}
	}

	/**
	 * Removes a quest by its ID and resets its kill-count conditions.
	 *
	 * @param questId the quest ID to remove
	 * @return true if the quest was found and removed
	 */
	public static boolean removeQuestById(short questId) {
		if (session.player == null) {
			return false;
		}
		QuestInfo[] quests;
		if ((quests = session.player.quests) == null) {
			return false;
		}
		for (int index = 0; index < quests.length; index++) {
			if (quests[index] != null && quests[index].id == questId) {
				QuestInfo quest = quests[index];
				if (quest.goals != null) {
					for (int condition = 0; condition < quest.goals.length; condition++) {
						Condition entry;
						// Condition type 2 keeps a running count, which is cleared so the quest
						// can be taken again from zero.
						if ((entry = quest.goals[condition]) != null && entry.type == 2) {
							entry.clearCount();
						}
					}
				}
				quests[index] = null;
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a packet to the incoming queue.
	 *
	 * @param packet the packet to add
	 */
	public static void addIncomingPacket(Packet packet) {
		if (packet == null) {
			return;
		}
		incomingPackets.addElement(packet);
	}

	/**
	 * Finds an NPC by its unique ID.
	 *
	 * @param id the NPC ID
	 * @return the Npc if found
	 */
	public static Npc findNpcById(int id) {
		if (npcs == null) {
			return null;
		}
		for (int index = 0; index < npcs.size(); index++) {
			Npc npc;
			if ((npc = (Npc) npcs.elementAt(index)).code == id) {
				return npc;
			}
		}
		return null;
	}

	/**
	 * Finds the first NPC of a given kind (its npcType).
	 *
	 * @param kind the NPC kind
	 * @return the first Npc of that kind, or null
	 */
	public static Npc findNpcByKind(byte kind) {
		for (int index = 0; index < npcs.size(); index++) {
			Npc npc;
			if ((npc = (Npc) npcs.elementAt(index)).npcType == kind) {
				return npc;
			}
		}
		return null;
	}

	/**
	 * Finds an NPC at a given grid position.
	 *
	 * @param column the grid column
	 * @param row the grid row
	 * @return the Npc at that position if any
	 */
	public static Npc findNpcAt(int column, int row) {
		if (npcs == null) {
			return null;
		}
		for (int index = 0; index < npcs.size(); index++) {
			Npc npc;
			if ((npc = (Npc) npcs.elementAt(index)).getTileX() == column && npc.getTileY() == row) {
				return npc;
			}
		}
		return null;
	}

	/**
	 * Converts an offset pixel point into the grid cells it touches.
	 *
	 * @param x the base X in pixels
	 * @param y the base Y in pixels
	 * @param offsetX the X offset in pixels
	 * @param offsetY the Y offset in pixels
	 * @return the grid cell coordinates
	 */
	public static int[][] tileCells(int x, int y, int offsetX, int offsetY) {
		int pixelX = x + offsetX;
		int pixelY = y + offsetY;
		// A coordinate that is not on a tile boundary overlaps the next tile, so up to 4 cells are
		// returned. For example, with 16-pixel tiles the point (20, 32) lies on a row boundary
		// only, giving cells (1, 2) and (2, 2).
		if (pixelX % TileMap.tileW != 0 && pixelY % TileMap.tileH != 0) {
			return new int[][] { { pixelX / TileMap.tileW, pixelY / TileMap.tileH + 1 }, { pixelX / TileMap.tileW, pixelY / TileMap.tileH },
					{ pixelX / TileMap.tileW + 1, pixelY / TileMap.tileH + 1 }, { pixelX / TileMap.tileW + 1, pixelY / TileMap.tileH } };
		}
		if (pixelY % TileMap.tileH != 0) {
			return new int[][] { { pixelX / TileMap.tileW, pixelY / TileMap.tileH + 1 }, { pixelX / TileMap.tileW, pixelY / TileMap.tileH } };
		}
		if (pixelX % TileMap.tileW != 0) {
			return new int[][] { { pixelX / TileMap.tileW, pixelY / TileMap.tileH }, { pixelX / TileMap.tileW + 1, pixelY / TileMap.tileH } };
		}
		return new int[][] { { pixelX / TileMap.tileW, pixelY / TileMap.tileH } };
	}

	/**
	 * Finds the NPC whose quest ID list contains the given quest.
	 *
	 * @param questId the quest ID
	 * @return the matching Npc, or null
	 */
	public static Npc findNpcByQuest(short questId) {
		if (npcs != null && questId != -1) {
			for (int index = 0; index < npcs.size(); index++) {
				Npc npc = (Npc) npcs.elementAt(index);
				boolean found = false;
				if (npc.questIds != null && npc.questIds.length > 0) {
					for (int quest = 0; quest < npc.questIds.length; quest++) {
						if (npc.questIds[quest] == questId) {
							found = true;
							break;
						}
					}
				}
				if (found) {
					return npc;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Sends the queued outgoing packets in one status request without waiting for the answer; the
	 * queue is left with what did not fit, for the next poll.
	 */
	public static void clearRequests() {
		if (!hasNoPendingPackets()) {
			sendStatus();
		}
	}

	/**
	 * Clears all pending outgoing packets.
	 */
	public static void clearQueue() {
		outgoingPackets.removeAllElements();
	}

	/**
	 * Clears all pending incoming packets.
	 */
	public static void clearResults() {
		incomingPackets.removeAllElements();
	}

	/**
	 * Checks if a quest completion flag is set for the local player.
	 *
	 * @param flag the flag index
	 * @return true if the flag is set
	 */
	public static boolean hasFlagSet(int flag) {
		if (session.player == null) {
			return false;
		}
		byte[] flags = session.player.saveData;
		if (flag >= 0 && flags != null) {
			if (flags != null) {
				int byteIndex = flag / 8;
				int bit = flag % 8;
				// The bit layout matches setFlagBit. A negative flag or an index past the array
				// reads as unset.
				if (byteIndex >= 0 && byteIndex < flags.length && (flags[byteIndex] & 1 << bit) != 0) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Finds one of the local player's quests by its ID.
	 *
	 * @param questId the quest ID
	 * @return the QuestInfo if found
	 */
	public static QuestInfo findQuestBySlot(short questId) {
		if (session.player == null) {
			return null;
		}
		return session.player.findQuest(questId);
	}

	/**
	 * Shows the interaction menu of an NPC with its quests, services and talk option.
	 *
	 * @param npc the NPC to interact with
	 */
	public static void showNpcMenu(Npc npc) {
		// Type 4 NPCs never open this menu.
		if (session.player != null && npc != null && npc.npcType != 4) {
			QuestInfo[] quests = session.player.quests;
			Vector labels = new Vector();
			Vector actions = new Vector();
			if (quests != null) {
				for (int index = 0; index < quests.length; index++) {
					QuestInfo quest;
					if ((quest = quests[index]) != null && quest.mapId == mapId && quest.npcId == npc.code) {
						RichText label = new RichText();
						// Quests carry the marks drawn over NPCs: 2 complete, 3 in progress, 0 on offer.
						label.appendSprite(iconSprite.getAction(quest.isComplete() ? 2 : 3, false));
						label.appendMarkup(quest.name);
						labels.addElement(label);
						// Action arrays start with a type byte: 1 for quest, 2 for a service
						// option, 0 for talk. The back entry uses null.
						actions.addElement(new Object[] { new Byte((byte) 1), quest, npc });
					}
				}
			}
			if (npc.actions != null) {
				for (int index = 0; index < npc.actions.size(); index++) {
					QuestInfo quest;
					// A quest the NPC offers is listed only if the player does not hold it, has
					// not completed it and it reports itself available.
					if (findQuestBySlot((quest = (QuestInfo) npc.actions.elementAt(index)).id) == null && !hasFlagSet(quest.id) && quest.canAccept()) {
						RichText label = new RichText();
						label.appendSprite(iconSprite.getAction(0, false));
						label.appendMarkup(quest.name);
						labels.addElement(label);
						actions.addElement(new Object[] { new Byte((byte) 1), quest, npc });
					}
				}
			}
			if (npc.npcType == 5) {
				addTypedItems(npc, labels, actions);
			}
			if (npc.title != null && npc.title.trim().length() > 0) {
				RichText label = new RichText();
				label.appendImage(bigIcon);
				label.appendMarkup(npc.title);
				labels.addElement(label);
				actions.addElement(new Object[] { new Byte((byte) 0), npc.subtitle });
			}
			labels.addElement(new RichText("返回"));
			actions.addElement(null);
			RichText[] items = new RichText[labels.size()];
			Object[] data = new Object[labels.size()];
			for (int index = 0; index < items.length; index++) {
				items[index] = (RichText) labels.elementAt(index);
				data[index] = actions.elementAt(index);
			}
			ChoiceDialog dialog = new ChoiceDialog(41, items, data, true);
			SpriteSet set;
			if ((set = npc.getModel()) != null) {
				Selector portrait = new Selector(set.copy());
				portrait.selected = true;
				dialog.setHeader(portrait, npc.label);
			} else {
				dialog.setHeader((Selector) null, npc.label);
			}
			MainCanvas.instance.openWindow(dialog);
		}
	}

	private static void addTypedItems(Npc npc, Vector labels, Vector actions) {
		if (npc == null) {
			return;
		}
		if (npc.itemNames != null && npc.itemNames.length > 0) {
			for (int index = 0; index < npc.itemNames.length; index++) {
				// Each names array is indexed together with its quest and flag arrays, so all
				// three must be at least as long.
				if (isOptionAvailable(npc.itemPrices[index], npc.itemFlags[index])) {
					labels.addElement(new RichText(npc.itemNames[index]));
					// Each action is {2, npc, kind, index}. The kind is 0 for trade, 1 for
					// service, 2 for forge and 3 for exchange.
					actions.addElement(new Object[] { new Byte((byte) 2), npc, new Byte((byte) 0), new Byte((byte) index) });
				}
			}
		}
		if (npc.tradeNames != null && npc.tradeNames.length > 0) {
			for (int index = 0; index < npc.tradeNames.length; index++) {
				if (isOptionAvailable(npc.tradeCounts[index], npc.tradeFlags[index])) {
					RichText label = new RichText();
					label.appendImage(frameImage);
					label.appendMarkup(npc.tradeNames[index]);
					labels.addElement(label);
					actions.addElement(new Object[] { new Byte((byte) 2), npc, new Byte((byte) 1), new Byte((byte) index) });
				}
			}
		}
		if (npc.questNames != null && npc.questNames.length > 0) {
			for (int index = 0; index < npc.questNames.length; index++) {
				if (isOptionAvailable(npc.questCounts[index], npc.questFlags[index])) {
					RichText label = new RichText();
					label.appendImage(glowImage);
					label.appendMarkup(npc.questNames[index]);
					labels.addElement(label);
					actions.addElement(new Object[] { new Byte((byte) 2), npc, new Byte((byte) 2), new Byte((byte) index) });
				}
			}
			// The repair entry is added whenever forge names exist, even if every forge option was
			// filtered out. It reuses forge index 0.
			labels.addElement(new RichText("修理装备"));
			actions.addElement(new Object[] { new Byte((byte) 2), npc, new Byte((byte) 2), new Byte((byte) 0) });
		}
		if (npc.spellNames != null && npc.spellNames.length > 0) {
			for (int index = 0; index < npc.spellNames.length; index++) {
				if (isOptionAvailable(npc.spellLevels[index], npc.spellFlags[index])) {
					RichText label = new RichText();
					label.appendImage(panelImage);
					label.appendMarkup(npc.spellNames[index]);
					labels.addElement(label);
					actions.addElement(new Object[] { new Byte((byte) 2), npc, new Byte((byte) 3), new Byte((byte) index) });
				}
			}
		}
	}

	/**
	 * Quest id 0 means no requirement. Mask bit 1 accepts quests already completed by flag.
	 * Otherwise the held quest's state must share a bit with the mask.
	 */
	private static boolean isOptionAvailable(short questId, byte mask) {
		if (questId == 0) {
			return true;
		}
		if ((mask & 1) > 0 && hasFlagSet(questId)) {
			return true;
		}
		// state 8 stands for a quest the player does not hold
		byte state = 8;
		QuestInfo[] quests;
		if ((quests = session.player.quests) != null) {
			for (int index = 0; index < quests.length; index++) {
				if (quests[index] != null && quests[index].id == questId) {
					state = quests[index].maxProgress;
					break;
				}
			}
		}
		if ((state & mask) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the byte-array cache.
	 */
	public static void clearCache() {
		byteCache.clear();
	}

	/**
	 * Retrieves cached byte data by key.
	 *
	 * @param key the cache key
	 * @return the cached byte array
	 */
	public static byte[] getCachedBytes(String key) {
		if (key == null) {
			return null;
		}
		return (byte[]) byteCache.get(key);
	}

	/**
	 * Finds a skill entry in a vector by ID.
	 *
	 * @param vector the skill vector
	 * @param id the skill ID
	 * @return the Skill if found
	 */
	public static Skill findSkillInfo(Vector vector, short id) {
		if (vector == null) {
			return null;
		}
		for (int index = 0; index < vector.size(); index++) {
			Skill skill;
			if ((skill = (Skill) vector.elementAt(index)).skillId == id) {
				return skill;
			}
		}
		return null;
	}

	/**
	 * Finds a weapon skill entry in a vector by ID.
	 *
	 * @param vector the weapon skill vector
	 * @param id the skill ID
	 * @return the Skill if found
	 */
	public static Skill findWeaponSkill(Vector vector, short id) {
		if (vector == null) {
			return null;
		}
		for (int index = 0; index < vector.size(); index++) {
			Skill skill;
			if ((skill = (Skill) vector.elementAt(index)).skillId == id) {
				return skill;
			}
		}
		return null;
	}

	/**
	 * Finds a combatant in a vector by ID.
	 *
	 * @param vector the combatant vector
	 * @param id the combatant ID
	 * @return the Combatant if found
	 */
	public static Pet findCombatantInList(Vector vector, short id) {
		if (vector == null) {
			return null;
		}
		for (int index = 0; index < vector.size(); index++) {
			Pet combatant;
			if ((combatant = (Pet) vector.elementAt(index)).code == id) {
				return combatant;
			}
		}
		return null;
	}

	/**
	 * Registers the skill used with a weapon kind.
	 *
	 * @param weaponKind the weapon kind key
	 * @param skill the skill to assign
	 */
	public final void putWeaponSkill(byte weaponKind, Skill skill) {
		if (skill == null) {
			return;
		}
		weaponSkills.put(new Integer(weaponKind), skill);
	}

	/**
	 * Finds all units belonging to the given team ID, including the local player.
	 *
	 * @param teamId the team ID (must be >= 10000)
	 * @return array of matching units, or null
	 */
	public static PlayerUnit[] findUnitsByGroup(int teamId) {
		// Team ids below 10000 are not looked up. The local player is appended after the other
		// units, and the method returns null when nobody matches.
		if (teamId < 10000) {
			return null;
		}
		Vector vector = new Vector();
		for (int index = 0; index < units.size(); index++) {
			PlayerUnit unit;
			if ((unit = (PlayerUnit) units.elementAt(index)) != null && unit.zone == teamId) {
				vector.addElement(unit);
			}
		}
		if (session.player.zone == teamId) {
			vector.addElement(session.player);
		}
		if (vector.size() == 0) {
			return null;
		}
		PlayerUnit[] result = new PlayerUnit[vector.size()];
		for (int index = 0; index < result.length; index++) {
			result[index] = (PlayerUnit) vector.elementAt(index);
		}
		return result;
	}

	/**
	 * Finds a quest offered by any NPC in the world.
	 *
	 * @param questId the quest ID
	 * @return the QuestInfo if found
	 */
	public static QuestInfo findQuestInWorld(short questId) {
		if (npcs == null) {
			return null;
		}
		for (int index = 0; index < npcs.size(); index++) {
			Npc npc;
			if ((npc = (Npc) npcs.elementAt(index)) != null && npc.actions != null) {
				for (int quest = 0; quest < npc.actions.size(); quest++) {
					QuestInfo info;
					if ((info = (QuestInfo) npc.actions.elementAt(quest)) != null && info.id == questId) {
						return info;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Adds plain text as a system message line.
	 *
	 * @param text the message text
	 */
	public static void addSystemText(String text) {
		if (text == null) {
			return;
		}
		systemLines.addElement(new RichText(text));
	}

	/**
	 * Adds a colored text line to the system message list.
	 *
	 * @param line the colored text to add
	 */
	public static void addSystemLine(RichText line) {
		if (line == null) {
			return;
		}
		systemLines.addElement(line);
	}

	/**
	 * Clears all system message lines.
	 */
	public static void clearSystemLines() {
		systemLines.removeAllElements();
	}

	/**
	 * Returns the system message lines vector.
	 *
	 * @return the system lines vector
	 */
	public static Vector getSystemLines() {
		return systemLines;
	}

	/**
	 * Adds a colored text line to the chat line list.
	 *
	 * @param line the colored text to add
	 */
	public static void addChatLine(RichText line) {
		if (line == null) {
			return;
		}
		chatLines.addElement(line);
	}

	/**
	 * Returns the chat lines vector.
	 *
	 * @return the chat lines vector
	 */
	public static Vector getChatLines() {
		return chatLines;
	}

	/**
	 * Routes an incoming chat message to the general channel and its own channel.
	 *
	 * @param message the chat message to route
	 */
	public static void routeChatMessage(ChatMessage message) {
		if (message == null) {
			return;
		}
		// Every message goes to type 0, the general channel, as well as to its own type. A message
		// of type 0 is therefore added twice there.
		addToChannel(channels, 0, message);
		addToChannel(channels, message.channel, message);
	}

	private static void addToChannel(QuestScreen[] channelList, int type, ChatMessage message) {
		if (channelList == null) {
			return;
		}
		for (int index = 0; index < channelList.length; index++) {
			QuestScreen channel;
			if ((channel = channelList[index]).mode == type) {
				channel.addMessage(message);
			}
		}
	}

	/**
	 * Registers an action listener for the response to a packet.
	 *
	 * @param packet the packet to register a callback for
	 * @param listener the listener to invoke on response
	 */
	public static void registerCallback(Packet packet, ActionListener listener) {
		if (packet != null && listener != null) {
			// The counter cycles through 1 to 255 and never yields 0. For example, 254 becomes 255
			// % 255 + 1 = 1. An id is reused after 255 registrations, and the new listener
			// replaces any entry still stored under it.
			callbackCounter = (callbackCounter + 1) % 255 + 1;
			packet.flags = callbackCounter;
			callbacks.put(new Integer(callbackCounter), listener);
		}
	}

	/**
	 * Loads all missing item icon images from the items resource archive.
	 */
	public static void loadImageCache() {
		ResourcePack pack = ResourcePack.openPack("/items.pak");
		for (int index = 0; index < itemIcons.length; index++) {
			// Only icons not yet loaded are read, so repeated calls reopen the pack but do not
			// reload images.
			if (itemIcons[index] == null) {
				itemIcons[index] = pack.getImage("/icon_" + index + ".png");
			}
		}
	}

	/**
	 * Clears the item icon cache.
	 */
	public static void clearImageCache() {
		if (itemIcons == null) {
			return;
		}
		for (int index = 0; index < itemIcons.length; index++) {
			itemIcons[index] = null;
		}
	}

	/**
	 * Builds the comparison text for moving the equipment in one slot into another slot.
	 *
	 * @param sourceSlot the slot holding the new equipment
	 * @param targetSlot the slot the equipment goes to
	 * @return the comparison text
	 */
	public final RichText buildEquipCompare(short sourceSlot, short targetSlot) {
		ItemSlot source = player.getItem(sourceSlot);
		Equipment newItem = (Equipment) source.item;
		ItemSlot target;
		if ((target = player.getItem(targetSlot)) != null && target.item != null) {
			return buildCompareText((Equipment) target.item, newItem, targetSlot);
		}
		return buildCompareText(newItem, targetSlot);
	}

	/**
	 * Builds a stat-change comparison for equipping an item into an empty slot.
	 *
	 * @param equipment the new equipment
	 * @param slot the target slot index
	 * @return the comparison text
	 */
	public final RichText buildCompareText(Equipment equipment, short slot) {
		RichText text = new RichText();
		int gainColor = colorFor(text, 0L, 1L);
		text.appendMarkup("无装备 -> ");
		text.appendMarkup(equipment.name);
		text.appendMarkup("\n");
		text.appendMarkup("等级：无 -> ");
		short level = (short) equipment.tier;
		text.appendMarkup(level + "");
		text.appendMarkup("\n");
		if (equipment.isConsumable()) {
			text.appendMarkup("武器种类：无  -> ");
			text.appendText(equipment.getWeaponTypeName(), gainColor);
			text.appendMarkup("\n");
		} else {
			text.appendMarkup("种类：无  -> ");
			text.appendText(equipment.getCategoryName(), gainColor);
			text.appendMarkup("\n");
		}
		text.appendMarkup("耐久度：无  -> ");
		text.appendText(equipment.durability + "", gainColor);
		text.appendMarkup("\n");
		text.appendMarkup("装备条件：无  -> ");
		text.appendMarkup(equipment.formatStats());
		text.appendMarkup("\n");
		if (equipment.expiry > 0L) {
			text.appendMarkup("过期时间：无  -> ");
			text.appendText(DrawUtil.formatTime(equipment.expiry) + "", gainColor);
			text.appendMarkup("\n");
		}
		text.appendMarkup("\n");
		text.appendText("装备前后人物属性的对比：", 14996142);
		text.appendMarkup("\n");
		boolean changed = false;
		String[] labels = { "生命：", "内力：", "金抗：", "木抗：", "水抗：", "火抗：", "土抗：", "护甲：", "气墙：", "物攻：", "内攻：", "物防：", "内防：", "速度：", "物暴：" };
		int[] before = { player.maxHealth, player.maxEnergy, player.growthHealth, player.growthAttack, player.growthDefense, player.growthSpeed, player.growthMagic, player.age, player.lifeSpan, player.maxStrength, player.expGain, player.hunger, player.mood, player.expMax, player.rankPoints };
		// equip temporarily to read the resulting stats
		ItemSlot previous = player.slots[slot];
		player.slots[slot] = new ItemSlot(equipment, (byte) 1);
		ItemSlot.refreshStats(player);
		int[] after = { player.maxHealth, player.maxEnergy, player.growthHealth, player.growthAttack, player.growthDefense, player.growthSpeed, player.growthMagic, player.age, player.lifeSpan, player.maxStrength, player.expGain, player.hunger, player.mood, player.expMax, player.rankPoints };
		for (int index = 0; index < labels.length; index++) {
			if (before[index] != after[index]) {
				changed = true;
				text.appendMarkup(labels[index] + before[index] + "  -> ");
				text.appendText(after[index] + "", colorFor(text, before[index], after[index]));
				text.appendMarkup("\n");
			}
		}
		if (!changed) {
			text.appendMarkup("无变化.");
		}
		player.slots[slot] = previous;
		ItemSlot.refreshStats(player);
		return text;
	}

	/**
	 * Compares two equipment pieces and their stat effects.
	 *
	 * @param oldItem the currently equipped item
	 * @param newItem the item to equip
	 * @param slot the target slot index
	 * @return the comparison text
	 */
	public final RichText buildCompareText(Equipment oldItem, Equipment newItem, short slot) {
		if (oldItem == null) {
			return buildCompareText(newItem, slot);
		}
		RichText text = new RichText();
		text.appendMarkup(oldItem.name);
		text.appendMarkup(" -> ");
		text.appendMarkup(newItem.name);
		text.appendMarkup("\n");
		text.appendMarkup("等级：");
		text.appendMarkup(oldItem.tier + " -> " + newItem.tier);
		text.appendMarkup("\n");
		if (oldItem.isConsumable()) {
			text.appendMarkup("武器种类：" + oldItem.getWeaponTypeName() + " -> " + newItem.getWeaponTypeName());
			text.appendMarkup("\n");
		}
		text.appendMarkup("\n");
		text.appendMarkup("装备条件：" + oldItem.formatStats() + " -> " + newItem.formatStats());
		text.appendMarkup("\n");
		if (oldItem.expiry > 0L || newItem.expiry > 0L) {
			String oldExpiry = oldItem.expiry > 0L ? DrawUtil.formatTime(oldItem.expiry) : "不会过期";
			String newExpiry = newItem.expiry > 0L ? DrawUtil.formatTime(newItem.expiry) : "不会过期";
			text.appendMarkup("过期时间：" + oldExpiry + " -> ");
			text.appendText(newExpiry, colorFor(text, oldItem.expiry, newItem.expiry));
			text.appendMarkup("\n");
		}
		text.appendMarkup("\n");
		text.appendText("装备前后人物对比:", 14996142);
		text.appendMarkup("\n");
		// HP and MP are saved because recalcStats may change them, and they are put back after the
		// slot is restored.
		int hp = player.health;
		int mp = player.energy;
		String[] labels = { "生命：", "内力：", "金抗：", "木抗：", "水抗：", "火抗：", "土抗：", "护甲：", "气墙：", "物攻：", "内攻：", "物防：", "内防：", "速度：", "物暴：" };
		int[] before = { player.maxHealth, player.maxEnergy, player.growthHealth, player.growthAttack, player.growthDefense, player.growthSpeed, player.growthMagic, player.age, player.lifeSpan, player.maxStrength, player.expGain, player.hunger, player.mood, player.expMax, player.rankPoints };
		// equip temporarily to read the resulting stats
		ItemSlot previous = player.slots[slot];
		player.slots[slot] = new ItemSlot(newItem, (byte) 1);
		ItemSlot.refreshStats(player);
		int[] after = { player.maxHealth, player.maxEnergy, player.growthHealth, player.growthAttack, player.growthDefense, player.growthSpeed, player.growthMagic, player.age, player.lifeSpan, player.maxStrength, player.expGain, player.hunger, player.mood, player.expMax, player.rankPoints };
		for (int index = 0; index < labels.length; index++) {
			if (before[index] != after[index]) {
				text.appendMarkup(labels[index] + before[index] + "  -> ");
				text.appendText(after[index] + "", colorFor(text, before[index], after[index]));
				text.appendMarkup("\n");
			}
		}
		text.appendMarkup("耐久度：" + oldItem.durability + " -> ");
		text.appendText(newItem.durability + "", colorFor(text, oldItem.durability, newItem.durability));
		text.appendMarkup("\n");
		player.slots[slot] = previous;
		ItemSlot.refreshStats(player);
		player.health = hp;
		player.energy = mp;
		return text;
	}

	/**
	 * A drop shows red (16711680 = 0xFF0000) and a rise shows green (65280 = 0x00FF00). An
	 * unchanged value uses the text's default color.
	 */
	private static int colorFor(RichText text, long before, long after) {
		if (before > after) {
			return 16711680;
		}
		if (before < after) {
			return 65280;
		}
		return text.currentColor;
	}

	/**
	 * Applies a skill effect to a combatant and builds the packets describing the result.
	 *
	 * @param target the affected combatant
	 * @param effect the effect to apply
	 * @param now the current time
	 * @return the resulting packets, or null
	 */
	public static Packet[] buildUsePackets(Pet target, SkillEffect effect, long now) {
		// A dead target takes only revive and full-restore effects. A call that produces no
		// packets returns null.
		if (target != null && effect != null && (!target.isDead() || effect.isPurifyKind())) {
			Vector packets = new Vector();
			switch (effect.type) {
			// Type 11 has no break, so after collecting with true it also runs the type 12
			// collection with false.
			case 11: {
				byte[] removed;
				if ((removed = ItemSlot.removeKeys(target, target.buffs, true)) != null) {
					for (int index = 0; index < removed.length; index++) {
						packets.addElement(Packet.fromRecord(target, effect, (byte) 1));
					}
				}
			}
			case 12: {
				byte[] removed;
				if ((removed = ItemSlot.removeKeys(target, target.buffs, false)) != null) {
					for (int index = 0; index < removed.length; index++) {
						packets.addElement(Packet.fromRecord(target, effect, (byte) 1));
					}
				}
				break;
			}
			case 13:
			case 69:
				break;
			case 29: {
				if (target.isDead()) {
					target.lastTick = now;
					// A paused combatant gets -1, which means no scheduled action. Otherwise the
					// next action comes after tickInterval * 10.
					target.nextTick = MainCanvas.activePursuit.isPaused(target) ? -1L : target.lastTick + target.tickInterval * 10;
				}
				// Percentage heal: with maxHp 800 and value 25, this gives 800 * 25 / 100 = 200.
				int amount = target.maxHealth * effect.value / 100;
				target.addHealth(amount);
				packets.addElement(Packet.buildWithCount(target.petIndex, (byte) 1, amount, (byte) 0));
				break;
			}
			case 64: {
				if (target.isDead()) {
					target.lastTick = now;
					target.nextTick = MainCanvas.activePursuit.isPaused(target) ? -1L : target.lastTick + target.tickInterval * 10;
				}
				int hpGain = target.maxHealth - target.health;
				target.addHealth(hpGain);
				packets.addElement(Packet.buildWithCount(target.petIndex, (byte) 1, hpGain, (byte) 0));
				int mpGain = target.maxEnergy - target.energy;
				// The MP gap is restored as energy, and the packet reports it as stat 2.
				target.addEnergy(mpGain);
				packets.addElement(Packet.buildWithCount(target.petIndex, (byte) 2, mpGain, (byte) 0));
				break;
			}
			default: {
				if (effect.needsRemoval()) {
					switch (effect.type) {
					case -22:
					case -21: {
						// Types -21 and -22 apply the value as a loss.
						int amount = -effect.value;
						target.addHealth(amount);
						packets.addElement(Packet.buildWithCount(target.petIndex, (byte) 1, amount, (byte) 0));
						break;
					}
					case 27: {
						short amount = effect.value;
						target.addHealth(amount);
						packets.addElement(Packet.buildWithCount(target.petIndex, (byte) 1, amount, (byte) 0));
						break;
					}
					case 63: {
						short amount = effect.value;
						target.addEnergy(amount);
						packets.addElement(Packet.buildWithCount(target.petIndex, (byte) 2, amount, (byte) 0));
						break;
					}
					case 65: {
						int amount = target.maxHealth * effect.value / 100;
						target.addHealth(amount);
						packets.addElement(Packet.buildWithCount(target.petIndex, (byte) 1, amount, (byte) 0));
						break;
					}
					case 66: {
						int amount = target.maxEnergy * effect.value / 100;
						target.addEnergy(amount);
						packets.addElement(Packet.buildWithCount(target.petIndex, (byte) 2, amount, (byte) 0));
						break;
					}
					default:
						break;
					}
					break;
				}
				Hashtable effects = target.buffs;
				if (effects != null && !target.isDead() && !effect.needsRemoval()) {
					byte type = effect.type;
					SkillEffect existing;
					// an identical running effect is extended instead of replaced
					if ((existing = (SkillEffect) effects.get(new Byte(effect.type))) != null && existing.value == effect.value && existing.interval == effect.interval
							&& existing.maxUses == effect.maxUses && existing.duration == effect.duration) {
						if (existing.duration > 0) {
							existing.duration += effect.getRemaining(now) - existing.getRemaining(now);
						}
						if (existing.maxUses > 0) {
							existing.maxUses = (short) (existing.ticks + (effect.maxUses - effect.ticks));
						}
					} else {
						effects.put(new Byte(type), effect);
						ItemSlot.refreshStats(target);
					}
				}
				effect.startTime = now;
				if (!effect.isPeriodic()) {
					effect.extraTime = effect.getEndTime();
				} else {
					effect.extraTime = now;
					effect.extendTime();
				}
				// Both adjustments apply only when an action is scheduled (time greater than 0). A
				// blocking effect pushes the next action to at least now plus its duration.
				if (effect.isRestType() && target.nextTick > 0L) {
					target.nextTick = target.lastTick + target.tickInterval * 10;
				}
				if ((effect.isBleedKind() || effect.isShieldKind() || effect.isCounterKind()) && target.nextTick > 0L) {
					target.nextTick = Math.max(target.nextTick, now + effect.duration);
				}
				packets.addElement(Packet.fromRecord(target, effect, (byte) 0));
				break;
			}
			}
			if (packets.size() == 0) {
				return null;
			}
			Packet[] result = new Packet[packets.size()];
			for (int index = 0; index < result.length; index++) {
				result[index] = (Packet) packets.elementAt(index);
			}
			return result;
		}
		return null;
	}

	/**
	 * Gets the image of one of the first 18 sprites.
	 *
	 * @param index the sprite index (0-17)
	 * @return the image if available
	 */
	public static Image getHeadIcon(int index) {
		// Only the first 18 sprites are exposed here. spriteList must hold at least that many
		// entries.
		if (index >= 0 && index < 18 && spriteList != null) {
			return spriteList[index].image;
		}
		return null;
	}

	/**
	 * Returns all loaded sprite objects.
	 *
	 * @return the sprite array
	 */
	public static Emotion[] getSprites() {
		return spriteList;
	}

	/**
	 * Returns the category strings vector.
	 *
	 * @return the categories vector
	 */
	public static Vector getCategories() {
		return categories;
	}

	/**
	 * Adds a category string if not already present.
	 *
	 * @param category the category name
	 */
	public static void addCategory(String category) {
		if (category == null) {
			return;
		}
		// Categories are kept unique by string equality.
		for (int index = 0; index < categories.size(); index++) {
			if (((String) categories.elementAt(index)).equals(category)) {
				return;
			}
		}
		categories.addElement(category);
	}

	/**
	 * Adds an NPC to the world list if not already present.
	 *
	 * @param npc the NPC to add
	 */
	public static void addNpc(Npc npc) {
		if (npc == null) {
			return;
		}
		// NPCs are unique by id, and duplicates are ignored.
		if (findNpcById(npc.code) == null) {
			npcs.addElement(npc);
		}
	}

	/**
	 * Removes an NPC from the world list by its ID.
	 *
	 * @param id the NPC ID to remove
	 * @return the removed Npc if found
	 */
	public static Npc removeNpc(byte id) {
		Npc npc;
		if ((npc = findNpcById(id)) != null) {
			npcs.removeElement(npc);
		}
		return npc;
	}

	/**
	 * Packs the current options into the option bits and sends them with the serialized state to the server.
	 */
	public static void saveState() {
		byte[] state = buildState();
		if (autoPetAction) {
			optionBits |= 1;
		} else {
			// (bits | b) - b clears bit b whether or not it was set. For example, with bits 6
			// (binary 110), clearing 4 gives (6 | 4) - 4 = 2.
			optionBits = (optionBits | 1) - 1;
		}
		if (petCommandOn) {
			optionBits |= 2;
		} else {
			optionBits = (optionBits | 2) - 2;
		}
		if (battleCommandMode == 1) {
			// Values 1 and 2 of this option use bits 4 and 16 so they exclude each other. Any
			// other value clears both. applyFlags reads 4 before 16, matching this.
			optionBits = ((optionBits |= 4) | 16) - 16;
		} else if (battleCommandMode == 2) {
			optionBits = ((optionBits |= 16) | 4) - 4;
		} else {
			optionBits = ((optionBits = (optionBits | 4) - 4) | 16) - 16;
		}
		if (petBattleMode == 1) {
			// The same two-bit scheme applies, with bits 8 and 32.
			optionBits = ((optionBits |= 8) | 32) - 32;
		} else if (petBattleMode == 2) {
			optionBits = ((optionBits |= 32) | 8) - 8;
		} else {
			optionBits = ((optionBits = (optionBits | 8) - 8) | 32) - 32;
		}
		if (dataFlowLevel == 1) {
			optionBits |= 64;
		} else {
			optionBits = (optionBits | 64) - 64;
		}
		// Bits 128 to 1024 are set when their flag is false, the inverse of bits 1 and 2.
		// applyFlags reverses this.
		if (!localInfoOn) {
			optionBits |= 128;
		} else {
			optionBits = (optionBits | 128) - 128;
		}
		if (!worldInfoOn) {
			optionBits |= 256;
		} else {
			optionBits = (optionBits | 256) - 256;
		}
		if (!guildInfoOn) {
			optionBits |= 512;
		} else {
			optionBits = (optionBits | 512) - 512;
		}
		if (!sectInfoOn) {
			optionBits |= 1024;
		} else {
			optionBits = (optionBits | 1024) - 1024;
		}
		int bits = optionBits;
		short interval;
		// The option value maps 0 to 10, 1 to 20 and anything else to 50.
		switch (nameVisibility) {
		case 0:
			interval = 10;
			break;
		case 1:
			interval = 20;
			break;
		default:
			interval = 50;
			break;
		}
		Packet packet = Packet.buildDataBlockPacket(state, bits, interval);
		MainCanvas.instance.pushScreen(false, packet);
	}

	/**
	 * Returns whether option flag BY is set.
	 *
	 * @return the BY flag value
	 */
	public static boolean isBoolBY() {
		return boolBY;
	}

	/**
	 * Loads serialized options, quick phrases and shortcuts.
	 *
	 * @param data the serialized state data
	 */
	public static void loadState(byte[] data) {
		if (data == null) {
			return;
		}
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bytes);
		try {
			// The fields are read in the same order buildState writes them.
			byteBN = in.readByte();
			boolBP = in.readBoolean();
			boolBQ = in.readBoolean();
			nameDisplay = in.readByte();
			boolBX = in.readBoolean();
			boolBY = in.readBoolean();
			boolCg = in.readBoolean();
			boolCh = in.readBoolean();
			boolCi = in.readBoolean();
			boolCj = in.readBoolean();
			boolCk = in.readBoolean();
			boolCl = in.readBoolean();
			// The number of phrases read depends on the player's current hintTexts length,
			// which must equal the count that was written.
			for (int index = 0; index < session.player.hintTexts.length; index++) {
				String phrase;
				if ((phrase = in.readUTF()).trim().length() > 0) {
					session.player.hintTexts[index] = phrase;
				}
			}
			int[][] shortcuts = new int[2][7];
			for (int row = 0; row < 2; row++) {
				for (int column = 0; column < 7; column++) {
					shortcuts[row][column] = in.readInt();
				}
			}
			session.player.teamSlots = shortcuts;
			byte petCount = in.readByte();
			for (int index = 0; index < petCount; index++) {
				int petId = in.readInt();
				int[][] petShortcuts = new int[2][7];
				for (int row = 0; row < 2; row++) {
					for (int column = 0; column < 7; column++) {
						petShortcuts[row][column] = in.readInt();
					}
				}
				Pet pet;
				// Shortcuts for a pet that no longer exists are read to keep the stream in step,
				// then discarded.
				if ((pet = session.player.findMinion(petId)) != null) {
					pet.teamSlots = petShortcuts;
				}
			}
			byteBO = in.readByte();
			for (int index = 0; index < shortsBw.length; index++) {
				shortsBw[index] = in.readShort();
			}
			nameVisibility = in.readByte();
			byteCa = in.readByte();
			stringBm = in.readUTF();
			stringBn = in.readUTF();
			byteCb = in.readByte();
		} catch (Exception e) {
			return;
		} finally {
			DrawUtil.closeQuietly(bytes);
			DrawUtil.closeQuietly((InputStream) in);
		}
	}

	/**
	 * The field order here must match loadState exactly, since the data is read back by position
	 * with no tags.
	 */
	private static byte[] buildState() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(byteBN);
			out.writeBoolean(boolBP);
			out.writeBoolean(boolBQ);
			out.writeByte(nameDisplay);
			out.writeBoolean(boolBX);
			out.writeBoolean(boolBY);
			out.writeBoolean(boolCg);
			out.writeBoolean(boolCh);
			out.writeBoolean(boolCi);
			out.writeBoolean(boolCj);
			out.writeBoolean(boolCk);
			out.writeBoolean(boolCl);
			// Only empty strings are written for the phrases. loadState keeps the current phrase
			// whenever the stored one is blank, so these slots never overwrite anything.
			for (int index = 0; index < session.player.hintTexts.length; index++) {
				out.writeUTF("");
			}
			for (int row = 0; row < 2; row++) {
				for (int column = 0; column < 7; column++) {
					out.writeInt(session.player.teamSlots[row][column]);
				}
			}
			// The count written here comes from countPets, while the entries come from the pet
			// slots. Both must agree, or loadState will misread every field after the pets.
			out.writeByte((byte) session.player.countMinions());
			// pet slots start at slot 84
			for (int slot = 84; slot < 84 + petSlotCount; slot++) {
				Pet pet;
				if ((pet = session.player.getMinion((short) slot)) != null) {
					out.writeInt(pet.code);
					for (int row = 0; row < 2; row++) {
						for (int column = 0; column < 7; column++) {
							out.writeInt(pet.teamSlots[row][column]);
						}
					}
				}
			}
			out.writeByte(byteBO);
			for (int index = 0; index < shortsBw.length; index++) {
				out.writeShort(shortsBw[index]);
			}
			out.writeByte(nameVisibility);
			out.writeByte(byteCa);
			out.writeUTF(stringBm);
			out.writeUTF(stringBn);
			out.writeByte(byteCb);
			return bytes.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeQuietly(bytes);
			DrawUtil.closeQuietly(out);
		}
	}

	/**
	 * Applies options from the persisted option bits.
	 */
	public static void applyFlags() {
		if ((optionBits & 1) != 0) {
			autoPetAction = true;
		} else {
			autoPetAction = false;
		}
		if ((optionBits & 2) != 0) {
			petCommandOn = true;
		} else {
			petCommandOn = false;
		}
		if ((optionBits & 4) != 0) {
			battleCommandMode = 1;
		} else if ((optionBits & 16) != 0) {
			battleCommandMode = 2;
		} else {
			battleCommandMode = 0;
		}
		if ((optionBits & 8) != 0) {
			petBattleMode = 1;
		} else if ((optionBits & 32) != 0) {
			petBattleMode = 2;
		} else {
			petBattleMode = 0;
		}
		if ((optionBits & 64) != 0) {
			dataFlowLevel = 1;
		} else {
			dataFlowLevel = 0;
		}
		if ((optionBits & 128) != 0) {
			localInfoOn = false;
		} else {
			localInfoOn = true;
		}
		if ((optionBits & 256) != 0) {
			worldInfoOn = false;
		} else {
			worldInfoOn = true;
		}
		if ((optionBits & 512) != 0) {
			guildInfoOn = false;
		} else {
			guildInfoOn = true;
		}
		if ((optionBits & 1024) != 0) {
			sectInfoOn = false;
			return;
		}
		sectInfoOn = true;
	}

	/**
	 * Returns the name display setting, which picks how map labels are drawn (0 outlined, 1 plain, 2 only NPCs of type 1).
	 *
	 * @return the name display mode
	 */
	public static byte textMode() {
		return nameDisplay;
	}

	/**
	 * Returns whether option flag BP is set.
	 *
	 * @return the BP flag value
	 */
	public static boolean isBoolBP() {
		return boolBP;
	}

	/**
	 * Returns whether option flag BQ is set.
	 *
	 * @return the BQ flag value
	 */
	public static boolean isBoolBQ() {
		return boolBQ;
	}

	/**
	 * Returns whether the player's battle commands are chosen automatically (option bit 1).
	 *
	 * @return true when automatic
	 */
	public static boolean isAutoBattle() {
		return autoPetAction;
	}

	/**
	 * Sets automatic battle commands for the player.
	 *
	 * @param value the value to set
	 */
	public static void setAutoBattle(boolean value) {
		autoPetAction = value;
	}

	/**
	 * Returns whether the pet's battle commands are chosen automatically (option bit 2).
	 *
	 * @return true when automatic
	 */
	public static boolean isCompanionAuto() {
		return petCommandOn;
	}

	/**
	 * Sets automatic battle commands for the pet.
	 *
	 * @param value the value to set
	 */
	public static void setCompanionAuto(boolean value) {
		petCommandOn = value;
	}

	/**
	 * Returns whether option flag BX is set.
	 *
	 * @return the BX flag value
	 */
	public static boolean isBoolBX() {
		return boolBX;
	}

	/**
	 * Drops resource references the current tile map no longer uses; clears them all without a map.
	 *
	 * @param unused not used
	 */
	public static void pruneResourceRefs(boolean unused) {
		if (tileMap == null) {
			resourceRefs.clear();
			return;
		}
		Enumeration keys = resourceRefs.keys();
		Vector stale = new Vector();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// Without a map every reference is dropped. With a map, only keys the map no longer
			// uses are removed. Keys are collected first so the table is not changed during
			// enumeration.
			if (!tileMap.hasPage(key)) {
				stale.addElement(key);
			}
		}
		for (int index = 0; index < stale.size(); index++) {
			resourceRefs.remove(stale.elementAt(index));
		}
	}

	/**
	 * Counts the distinct loaded frame sheets of all units, the local player and their pets.
	 *
	 * @return the number of frame sheets
	 */
	public static int countModels() {
		Vector sheets = new Vector();
		if (units != null) {
			for (int index = 0; index < units.size(); index++) {
				PlayerUnit unit;
				addModelsOf(sheets, (unit = (PlayerUnit) units.elementAt(index)).getModel());
				if (unit.partner != null) {
					addModelsOf(sheets, unit.partner.getModel());
				}
			}
		}
		if (session.player != null) {
			addModelsOf(sheets, session.player.getModel());
			if (session.player.partner != null) {
				addModelsOf(sheets, session.player.partner.getModel());
			}
		}
		return sheets.size();
	}

	private static void addModelsOf(Vector sheets, SpriteSet set) {
		if (set != null && set.frames != null) {
			for (int index = 0; index < set.frames.length; index++) {
				FrameSheet sheet;
				// The count is of distinct sprites with an image. Sheets whose sprite matches one
				// already counted are skipped.
				if ((sheet = set.frames[index]) != null && sheet.sheet.image != null) {
					boolean known = false;
					if (sheets != null) {
						for (int other = 0; other < sheets.size(); other++) {
							if (((FrameSheet) sheets.elementAt(other)).sheet.isSameKey(sheet.sheet)) {
								known = true;
								break;
							}
						}
					}
					if (!known) {
						sheets.addElement(sheet);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the marked NPC list from the NPCs of type 3.
	 */
	public static void clearMarked() {
		markedNpcs.removeAllElements();
		for (int index = 0; index < npcs.size(); index++) {
			Npc npc;
			if ((npc = (Npc) npcs.elementAt(index)).npcType == 3) {
				markedNpcs.addElement(npc);
			}
		}
	}

	/**
	 * Builds a choice menu of the pets in the pet slots.
	 *
	 * @return the pet menu dialog, or null without pets
	 */
	public final ChoiceDialog buildSlotMenu() {
		Vector labels = new Vector();
		Vector slotIds = new Vector();
		for (short slot = 84; slot < 92; slot++) {
			if (player.slots[slot] != null && player.slots[slot].item != null) {
				Pet pet;
				// A pet that is the player's current pet is labelled as the battle pet. Slots 84
				// to 91 are scanned.
				if ((pet = ((Item2) player.slots[slot].item).pet) == player.partner) {
					labels.addElement(pet.label + "(战宠)   " + pet.grade + "级");
				} else {
					labels.addElement(pet.label + "   " + pet.grade + "级");
				}
				slotIds.addElement(new Short(slot));
			}
		}
		if (labels.isEmpty()) {
			return null;
		}
		labels.addElement("返回");
		slotIds.addElement(null);
		return new ChoiceDialog(-1, labels, slotIds, true);
	}

	/**
	 * Loads the sprite sets and frame sheets of the given selectors, reading each resource pack once.
	 *
	 * @param selectors the selectors to load
	 */
	public static void buildSelectors(Vector selectors) {
		if (selectors == null) {
			return;
		}
		Hashtable groups = new Hashtable();
		for (int index = 0; index < selectors.size(); index++) {
			Selector selector;
			if ((selector = (Selector) selectors.elementAt(index)) != null) {
				// Sprites and frames are reset before grouping, so every set is reloaded from its
				// pack.
				selector.clearModel();
				SpriteSet set;
				if ((set = selector.getModel()) != null) {
					set.releaseImages();
					set.resetFrames();
					SpriteSet current;
					if (!(current = selector.getModel()).isLoaded()) {
						DrawUtil.addToGroup(groups, current.getPackName(), current);
					}
				}
			}
		}
		Enumeration packNames = groups.keys();
		while (packNames.hasMoreElements()) {
			String packName = (String) packNames.nextElement();
			ResourcePack pack;
			if ((pack = ResourcePack.openPack("/" + packName + ".pak")) != null) {
				Vector group = (Vector) groups.get(packName);
				for (int index = 0; index < group.size(); index++) {
					SpriteSet set;
					if (!(set = (SpriteSet) group.elementAt(index)).isLoaded()) {
						set.load(pack);
						// Later sets with the same name take their frames from the first one
						// loaded. Each resource pack is opened once per group.
						for (int other = index + 1; other < group.size(); other++) {
							SpriteSet same;
							if ((same = (SpriteSet) group.elementAt(other)).name.equals(set.name)) {
								set.shareFrom(same);
							}
						}
					}
				}
			}
		}
		for (int index = 0; index < selectors.size(); index++) {
			Selector selector;
			if ((selector = (Selector) selectors.elementAt(index)) != null) {
				selector.refresh();
			}
		}
		groups.clear();
		for (int index = 0; index < selectors.size(); index++) {
			Selector selector;
			SpriteSet set;
			if ((selector = (Selector) selectors.elementAt(index)) != null && (set = selector.getModel()) != null) {
				set.prepareFrames();
				set.collectFrames();
				Vector frameList;
				if (!set.isReady() && (frameList = set.getFrameList()) != null) {
					for (int frame = 0; frame < frameList.size(); frame++) {
						FrameSheet sheet;
						DrawUtil.addToGroup(groups, (sheet = (FrameSheet) frameList.elementAt(frame)).findPart(), sheet);
					}
				}
			}
		}
		Enumeration framePacks = groups.keys();
		while (framePacks.hasMoreElements()) {
			String packName = (String) framePacks.nextElement();
			ResourcePack pack;
			if ((pack = ResourcePack.openPack("/" + packName + ".pak")) != null) {
				Vector group = (Vector) groups.get(packName);
				for (int index = 0; index < group.size(); index++) {
					FrameSheet sheet;
					if (!(sheet = (FrameSheet) group.elementAt(index)).hasFrames()) {
						sheet.loadFromPak(pack);
						for (int other = index + 1; other < group.size(); other++) {
							FrameSheet same = (FrameSheet) group.elementAt(other);
							if (sheet.sheet.isSameKey(same.sheet)) {
								sheet.copyTo(same);
								// Matching sheets share the first loaded sprite object, so one
								// image backs them all.
								same.sheet = sheet.sheet;
							}
						}
					}
				}
			}
		}
		for (int index = 0; index < selectors.size(); index++) {
			Selector selector;
			if ((selector = (Selector) selectors.elementAt(index)) != null && selector.getModel() != null) {
				selector.getModel().finishLoading();
			}
		}
	}

	/**
	 * Builds fresh copies of the combatant templates stored under a key.
	 *
	 * @param key the template key
	 * @return the copies, or null when no templates are stored
	 */
	public static Pet[] findCombatantsByKey(int key) {
		Pet[] templates;
		if ((templates = (Pet[]) combatantTemplates.get(new Integer(key))) == null) {
			return null;
		}
		Pet[] copies = new Pet[templates.length];
		for (int index = 0; index < copies.length; index++) {
			if (templates[index] != null) {
				copies[index] = templates[index].copy();
				// The copies are renumbered by their position in the template array, replacing the
				// template ids.
				copies[index].code = index;
				ItemSlot.refreshStats(copies[index]);
			}
		}
		return copies;
	}

	/**
	 * Creates the chat panel image with the second overlay icon centered on it.
	 *
	 * @return the composed image, or null without a panel image
	 */
	public static Image buildIconA() {
		if (slotFrame == null) {
			return null;
		}
		Image image = Image.createImage(slotFrame.getWidth(), slotFrame.getHeight());
		Graphics graphics = image.getGraphics();
		graphics.drawImage(slotFrame, 0, 0, 20);
		// Anchor 3 centers the icon on the panel, and anchor 20 places the panel at the top-left.
		graphics.drawImage(overlayIcons[1], image.getWidth() / 2, image.getHeight() / 2, 3);
		return image;
	}

	/**
	 * Creates the chat panel image with the eighth overlay icon centered on it.
	 *
	 * @return the composed image, or null without a panel image
	 */
	public static Image buildIconB() {
		if (slotFrame == null) {
			return null;
		}
		Image image = Image.createImage(slotFrame.getWidth(), slotFrame.getHeight());
		Graphics graphics = image.getGraphics();
		graphics.drawImage(slotFrame, 0, 0, 20);
		graphics.drawImage(overlayIcons[7], image.getWidth() / 2, image.getHeight() / 2, 3);
		return image;
	}

	/**
	 * Gets the skill for the weapon in slot 2, or for weapon kind 12 when the slot is empty.
	 *
	 * @return the weapon skill
	 */
	public static Skill getWeaponSkill() {
		ItemSlot slot;
		byte weaponKind;
		// An empty weapon slot falls back to weapon kind 12.
		if ((slot = session.player.slots[2]) == null) {
			weaponKind = 12;
		} else {
			weaponKind = ((Equipment) slot.item).weaponType;
		}
		return (Skill) session.weaponSkills.get(new Integer(weaponKind));
	}

	/**
	 * Opens the mail composer addressed to the sender of a mail.
	 *
	 * @param mail the mail to reply to
	 */
	public static void sendMail(GameRecord mail) {
		if (mail == null) {
			return;
		}
		sendMailTo(mail.type, mail.name);
	}

	/**
	 * Opens the mail composer addressed to a unit.
	 *
	 * @param unit the receiving unit
	 */
	public static void sendMailTo(PlayerUnit unit) {
		if (unit == null) {
			return;
		}
		sendMailTo(unit.code, unit.label);
	}

	/**
	 * Opens the mail composer addressed to a receiver, unless the player is running a stall.
	 *
	 * @param receiverId the receiver's ID
	 * @param receiverName the receiver's name
	 */
	public static void sendMailTo(int receiverId, String receiverName) {
		if (session.player.isShopSlot()) {
			MainCanvas.instance.showMessage("摆摊中，不能发邮件！");
			return;
		}
		MailCompose compose = new MailCompose();
		MailCompose.mailData.level = receiverId;
		MailCompose.mailData.description = receiverName;
		MailCompose.mailData.type = session.player.code;
		MailCompose.mailData.name = session.player.label;
		MailCompose.setRecipient(receiverName);
		compose.setSelectedItem(compose.toField);
		compose.closeAndUnstack();
	}

	/**
	 * Sends a team invitation, unless the player is running a stall.
	 *
	 * @param unitId the invited unit's ID
	 * @param unitName the invited unit's name, or null for no notice
	 */
	public static void inviteToTeam(int unitId, String unitName) {
		if (session.player.isShopSlot()) {
			MainCanvas.instance.showMessage("摆摊中，不能发入队邀请！");
			return;
		}
		Packet packet = Packet.encodeIntBlob(unitId);
		MainCanvas.instance.pushScreen(false, packet);
		if (unitName != null) {
			addSystemText("您邀请了#ffff00" + unitName + "#加入队伍！");
		}
	}

	/**
	 * Sends a request to join a team, unless the player is running a stall.
	 *
	 * @param unitId the team member's ID
	 * @param unitName the team member's name, or null for no notice
	 */
	public static void requestJoinTeam(int unitId, String unitName) {
		if (session.player.isShopSlot()) {
			MainCanvas.instance.showMessage("摆摊中，不能发入队申请！");
			return;
		}
		Packet packet = Packet.encodeIntData(unitId);
		MainCanvas.instance.pushScreen(false, packet);
		if (unitName != null) {
			addSystemText("您申请了加入#ffff00" + unitName + "#的队伍！");
		}
	}

	/**
	 * Returns whether option value Ca equals 1.
	 *
	 * @return true if Ca is 1
	 */
	public static boolean isCaOne() {
		if (byteCa == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether a protection lock state is known.
	 *
	 * @return true if the lock state is not -1
	 */
	public static boolean hasProtectionLock() {
		if (lockState != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the protection lock blocks the action, prompting for the password if so.
	 *
	 * @return true if password verification is needed
	 */
	public static boolean isPasswordRequired() {
		if (!hasProtectionLock()) {
			return false;
		}
		// Only lock state 1 blocks, and only until it is verified. A state of -1 means no lock is
		// known.
		if (lockState != 1) {
			return false;
		}
		if (lockVerified) {
			return false;
		}
		showPasswordPrompt();
		return true;
	}

	/**
	 * Shows the protection lock password form.
	 */
	public static void showPasswordPrompt() {
		String title = "解锁";
		String label = "输入保护锁密码";
		String hint = "您当前正受到保护锁的保护，为确保该操作的安全性，您需要进行解锁认证才可以继续进行操作。";
		Container container = new Container(214);
		container.setListener(MainCanvas.instance);
		MainCanvas.instance.inputPanel = InputForm.showWithText(container, title, label, "", hint, 10, 0);
		MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
	}

	/**
	 * Checks whether a value lies strictly between 10000 and 11000.
	 *
	 * @param value the value to check
	 * @return true if in range
	 */
	public static boolean isLevelInRange(int value) {
		// Both bounds are exclusive, so 10000 and 11000 are out of range.
		if (value > 10000 && value < 11000) {
			return true;
		}
		return false;
	}

	/**
	 * Looks up an item icon, loading it on first use.
	 *
	 * @param index the item index
	 * @return the item icon image
	 */
	public static Image getItemIcon(int index) {
		if (itemIcons == null) {
			return null;
		}
		if (index >= 0 && index < itemIcons.length) {
			// Icons are loaded on first request and cached. Indexes outside 0 to 55 return null.
			if (itemIcons[index] == null) {
				itemIcons[index] = ResourcePack.loadImage("/items.pak", "/icon_" + index + ".png");
			}
			return itemIcons[index];
		}
		return null;
	}

	/**
	 * Takes over the server table of the op 9 reply: the row names fill the server list, and the
	 * row values are the addresses offered for them.
	 */
	public static void applyServerConfig() {
		if (entryNames == null || entryValues == null) {
			return;
		}
		serverNames = entryNames;
		serverList = entryValues;
	}

	/**
	 * Returns the address of the server chosen at the given row of the server list (op 9), under
	 * which the logged-in account is then remembered.
	 *
	 * @param index the row in the server list
	 * @return the address, or null when no server list is known or there is no such row
	 */
	public static String loadSavedAccount(int index) {
		if (serverList == null || index < 0 || index >= serverList.length) {
			return null;
		}
		return serverList[index];
	}

	/**
	 * Returns the address of a server from the server table by its name.
	 *
	 * @param name the server name chosen in the list
	 * @return the server address, or null when the name is not in the table
	 */
	public static String encodeName(String name) {
		if (name == null || entryNames == null || entryValues == null) {
			return null;
		}
		for (int index = 0; index < entryNames.length && index < entryValues.length; index++) {
			if (name.equals(entryNames[index])) {
				return entryValues[index];
			}
		}
		return null;
	}

	/**
	 * Returns the hour of the day on the device clock.
	 *
	 * @return the hour, 0 to 23
	 */
	public static int getHour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Builds the label of the first fixed chat key, the icon of buildIconA.
	 *
	 * @return the label
	 */
	public static RichText getChatLabelA() {
		RichText label = new RichText();
		label.appendImage(buildIconA());
		return label;
	}

	/**
	 * Builds the label of the second fixed chat key, the icon of buildIconB.
	 *
	 * @return the label
	 */
	public static RichText getChatLabelB() {
		RichText label = new RichText();
		label.appendImage(buildIconB());
		return label;
	}

	/**
	 * Makes the newly read role the selected one.
	 *
	 * @param role the role placed first in the roster
	 */
	public static void selectRole(Player role) {
		if (role == null) {
			return;
		}
		selectedIndex = 0;
		selectedRole = role.code;
		selectedName = role.label;
	}

	/**
	 * Sets the local player after it was read again from the server.
	 *
	 * @param player the player
	 */
	public static void setPlayer(Player player) {
		session.player = player;
	}

	/**
	 * Drops what the login screen and the login reply left behind (captcha, login step), so the
	 * next login starts clean.
	 */
	public static void resetLogin() {
		captchaCode = "";
		captchaText = "";
		captchaImage = null;
		loginState = 0;
		pendingLogin = null;
	}

	/**
	 * On logout: the warehouse count of the account.
	 */
	public static void resetBags() {
		warehouses = 0;
	}

	/**
	 * On logout: the friend, black and recent contact lists of the session's player, if it has
	 * one (resetSession calls this after replacing the session, whose player is then not loaded).
	 */
	public static void resetFriends() {
		if (session.player != null) {
			session.player.friendList = null;
			session.player.enemyList = null;
			session.player.petList = null;
		}
	}

	/**
	 * On logout: the player's guild (id, name, rank, icon), as resetFriends.
	 */
	public static void resetGuild() {
		if (session.player != null) {
			session.player.setIconType((byte) -1);
		}
	}

	/**
	 * On logout: the team members and the team id, as resetFriends.
	 */
	public static void resetTeam() {
		if (session.player != null) {
			session.player.clearCompanions();
			session.player.zone = 0;
		}
	}

	/**
	 * On logout: every chat channel, the other players on the map, the packet queues and their
	 * callbacks, the caches and the NPC lists the last session filled.
	 */
	public static void resetAll() {
		// The first title entry resets before initChannels has built the channels.
		if (channels != null) {
			resetChannels();
		}
		units.removeAllElements();
		clearQueue();
		callbacks.clear();
		clearResults();
		clearCache();
		categories.removeAllElements();
		combatantTemplates.clear();
		markedNpcs.removeAllElements();
		offscreenNpcs.removeAllElements();
	}

	/**
	 * Setting "npc欢迎辞" (SettingsScreen row 9, stored in groupRequestsAllowed): the greeting
	 * bubbles over the NPCs.
	 */
	public static boolean labelsVisible() {
		return groupRequestsAllowed;
	}

	/**
	 * Setting "头像显示" shows the player's portrait and bars (显示人物 or 全部显示).
	 */
	public static boolean statusVisible() {
		return showHumans;
	}

	/**
	 * Setting "头像显示" shows the pet's portrait and bars (显示宠物 or 全部显示).
	 */
	public static boolean targetVisible() {
		return showPets;
	}

	/**
	 * Setting "快捷键提示" (SettingsScreen row 8, stored in requestsAllowed): the shortcut bar with
	 * its key numbers.
	 */
	public static boolean overlayVisible() {
		return requestsAllowed;
	}

}
