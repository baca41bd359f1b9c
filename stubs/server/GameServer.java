/*
 * GameServer: a plain stand-in for the game server, which can't be had. It is not the game's
 * server and holds none of its content: it answers the client's HTTP requests on 127.0.0.1 with
 * the frames the client's own code reads, computed from the request and from what it keeps in
 * memory (accounts, roles, the roles in the world), and makes the files the map loader asks for
 * (map tile pages, palettes, frame sheets, sprite sets) as simple generated placeholders in the
 * formats the client's readers parse. Nothing is stored on disk; a restart forgets everything.
 *
 * Start:  java -cp target/test-classes stubs.GameServer [port [role]]  (default port 8080;
 *         mvn -B package compiles it and the files beside it with the tests; role: a role the
 *         stand-in plays, SocialDesk)
 * The client's server address is then  http://127.0.0.1:<port>/m3/h?
 *
 * Transport (client: unnamed.Navigator.fetch, unnamed.GameState.build*Request):
 *   request  GET <any path>?u=..&s=..&p=..&m=..[&t=..]&c=<packets>&t=<token>
 *            c = DrawUtil.encode (URL-safe Base64 "A-Z a-z 0-9 - _", no padding) of
 *            u8 count, count x {u8 opcode, u8 flags, u16 length, payload}   (Packet.serialize)
 *   reply    HTTP 200, Content-Type audio/midi (fetch refetches on any other type), body
 *            i32 serverTime, i32 (unused), i16 count,
 *            count x {u8 opcode, u8 flags, i32 targetId, u16 length, payload}  (Packet.read)
 *   Through the WAP gateway (client proxy on; PROXY in the JAD points here) a request comes
 *   with the same path and query and the server's host:port in X-Online-Host: served alike.
 *   A reply frame carries the flags byte of the request frame it answers: the client keeps its
 *   callback id there (GameState.registerCallback / dispatchPacket). The client runs a frame
 *   itself only when its target is -1 or its opcode is self-targeted (Packet.isSelfTargeted);
 *   any other goes to the unit with that id, and a screen's callback fires only for the role's
 *   own id or a self-targeted opcode. So every answer whose opcode is not self-targeted carries
 *   the id of the requesting role in the world as target (address()); frames about another unit
 *   carry that unit's id.
 *
 * Opcodes answered: 9, 1, 2, 3, 5, 19, 6 (-> 10), 12, 14, 7; maps (WorldMaps): 16 (-> 10),
 * 29, 41 (-> 10), 10.
 * Mail, chat, friends and team (SocialDesk): ops 20, 50, 51, 54, 56, 58, 59, 70-73, 90-94; the
 * frames for a role (chat lines, invitations, team changes, new mail, op 53 for a teammate's
 * changed hp or mp) ride its next request.
 * Opcodes answered about the role's own character (CharacterDesk, state kept in Role.sheet):
 * 10 refresh and 41 reset (op 10 with the player section), 74 signature, 80 attribute points,
 * 143 settings upload (kept; sent back as op 143 on entering the world, with op 154 when the role
 * holds a protection lock), 145 recharge methods (the payment itself is the payment provider's:
 * nothing is granted), 146 ingots exchanged for silver or copper, 148 redeem code (each code once),
 * 149 bind mail, 151 statistics (no answer), 153-156 the protection lock (open, auto protection,
 * change the password, unlock). Skills (SkillDesk): op 10 section 32, the teacher (NpcDesk's type-7 武师) left of
 * the spawn tile, 81 its list, 82 learn, 86 give up, 75 activate an auto skill.
 * NPCs and quests (NpcDesk.java): the NPC list (section 2048) and its record format, the quest
 * log (section 8) and done bits (section 4); ops 21, 22, 23, 56 (hand in, second int -1), 24, 27,
 * 15 (answered with op 141), 141, 81, 88, 144.
 * Guilds: ops 120-124, 126-131, 133, 134 and op 16 for a guild's grounds are answered by GuildDesk (beside this file) from the
 * guilds it keeps; the scene's section 2 carries the role's guild and its coins come from there;
 * op 77 (the price tables, row 4 the cost of a guild) follows the scene of op 6.
 * Items (Inventory.java): ops 60, 61, 65, 66, 67, 69, 87, 88, 147 are answered from the role's
 * bag, storage, equipment and coins; op 77 (price tables) goes with the role into the world.
 * Shops (ShopDesk): op 83 a shop's goods, 84 buy, 85 sell, op 16 from a shop NPC's menu (-> 83),
 * from each role's wallet and bag.
 * Stalls (StallDesk): op 96 set up one's own stall, 97 view another's, 98 buy from it, 100 end
 * one's own; op 101 / 100 tell the roles around of a stall opened / ended, op 98 a seller of a
 * sale from its stall.
 * The trading house (MarketDesk): ops 102 consign, 103 purchase order, 104 cancel, 105 buy,
 * 106 supply, 107 search, 108 an order's detail.
 * Battles (BattleDesk): the monsters on the map and the combat tables in op 10; op 30 (the
 * report of a local battle, answered with its reward), op 41 (revive, answered with op 10).
 * Duels (DuelDesk): op 31 (a duel or spar with a role the stand-in plays, answered with op 31,
 * the battle), op 33 (a strike, answered with the event frames of both sides), op 34 (a potion),
 * op 117 (a pet swapped in), op 150 (auto: the stand-in strikes for the role), op 36 (flee); the
 * end goes out as op 30.
 * Pets (PetDesk, the pets in the bag's pet slots, the deployed one Role.petSlot): ops 118, 119,
 * 62 (for a pet slot), 110, 111, 112, 113.
 *
 * Embedding (the end-to-end test): GameServer.start(port) / GameServer.stop(); the running
 * server's state is read through getAccounts(), findAccount(name), getRoles(), findRole(name);
 * guilds through the public guilds desk; levelOnEntry(name, level) gives a role a level when it
 * enters, playRole(name) a role the stand-in plays itself.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class GameServer {

    // ==================== State ====================

    /** An account as registered (op 2) or made by quick registration (op 1). */
    public static final class Account {
        public final String name;
        public final String password;
        public final int userId;
        /** Roles in creation order; the newest is listed first to the client. */
        final List<Role> roles = new ArrayList<Role>();
        String sessionKey = "";

        Account(String name, String password, int userId) {
            this.name = name;
            this.password = password;
            this.userId = userId;
        }

        public synchronized List<Role> getRoles() {
            return new ArrayList<Role>(roles);
        }
    }

    /** A role of an account, and where it stands in the world. */
    public static final class Role {
        public final int id;
        public final String name;
        public final Account account;
        public final int sex;
        public final int job;
        public final int hair;
        public final int color;
        public final int face;
        /** Appearance bytes in the layout SpriteSet reads (see appearance()). */
        public final byte[] appearance;
        public volatile int level = newRoleLevel;
        public volatile int mapId = 0;
        public volatile int tileX;
        public volatile int tileY;
        public volatile boolean inWorld = false;
        /** Flying charms in the bag (WorldMaps.charmSlot); a world-map jump takes one. */
        public volatile int charms = 3;
        /** Hp and mp as battles and revives leave them (BattleDesk). */
        public volatile int hp = BattleDesk.MAX_HP;
        public volatile int mp = BattleDesk.MAX_MP;
        volatile long lastSeen = 0;
        /** Other roles this role's client knows, by id, with the tile it last got for them. */
        final Map<Integer, int[]> known = new HashMap<Integer, int[]>();
        /** Attribute points, wallet, signature, settings, contact, lock, redeem codes (CharacterDesk). */
        public final CharacterDesk.Sheet sheet = new CharacterDesk.Sheet();
        /** Bag, equipment, storage and coins (Inventory). */
        final Inventory.Bag bag = Inventory.newRole();
        /** The deployed pet's bag slot, 0 when none (PetDesk). */
        public volatile int petSlot = 0;

        Role(int id, String name, Account account, int sex, int job, int hair, int color, int face) {
            this.id = id;
            this.name = name;
            this.account = account;
            this.sex = sex;
            this.job = job;
            this.hair = hair;
            this.color = color;
            this.face = face;
            this.appearance = appearance(sex, job, hair, color, face);
        }

        /** Name of the map the role last stood on, or "null" (the client's "never entered"). */
        String mapName() {
            return WorldMaps.name(mapId);
        }
    }

    private static GameServer running = null;
    /** The level a new role starts at (1; a test may raise it, e.g. to 16 for the stall). */
    public static volatile int newRoleLevel = 1;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Random random = new Random();
    private int nextUserId = 1001;
    private int nextRoleId = 10001;
    private int nextQuickAccount = 1;
    /** The account of the last login, for requests whose u/p parameters name no one. */
    private Account current = null;
    private int requestCount = 0;
    public final SocialDesk social = new SocialDesk(this);
    /** The guilds (GuildDesk.java). */
    public final GuildDesk guilds = new GuildDesk();
    /** Levels roles are given when they enter the world, by name (tests). */
    private final Map<String, Integer> entryLevels = new HashMap<String, Integer>();
    /** The mall's and the shop NPC's shops (ops 83-85, op 16 from the shop NPC's menu). */
    final ShopDesk shops = new ShopDesk();
    /** The roles' stalls (ops 96-101). */
    final StallDesk stalls = new StallDesk(this);
    /** The trading house's orders (ops 102-108). */
    final MarketDesk market = new MarketDesk(this);

    private GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newSingleThreadExecutor();
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port); a running one is stopped. */
    public static synchronized GameServer start(int port) throws IOException {
        stop();
        running = new GameServer(port);
        return running;
    }

    /** Stops the running stand-in, if any. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** The running stand-in, or null. */
    public static synchronized GameServer current() {
        return running;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address the client puts in front of its query: http://127.0.0.1:port/m3/h? */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/m3/h?";
    }

    public synchronized List<Account> getAccounts() {
        return new ArrayList<Account>(accounts.values());
    }

    public ShopDesk getShops() {
        return shops;
    }

    public StallDesk getStalls() {
        return stalls;
    }

    public MarketDesk getMarket() {
        return market;
    }

    public synchronized Account findAccount(String name) {
        return accounts.get(name);
    }

    public synchronized List<Role> getRoles() {
        List<Role> all = new ArrayList<Role>();
        for (Account account : accounts.values()) {
            all.addAll(account.roles);
        }
        return all;
    }

    public synchronized Role findRole(String name) {
        for (Role role : getRoles()) {
            if (role.name.equals(name)) {
                return role;
            }
        }
        return null;
    }

    /**
     * A role the stand-in plays itself (SocialDesk): a new account and role standing in the world
     * at the tile given, never timing out.
     */
    public synchronized Role playRole(String roleName, int tileX, int tileY) {
        Account account = register("played" + nextUserId, "played");
        Role role = new Role(nextRoleId++, roleName, account, 1, 1, 0, 0, 0);
        account.roles.add(role);
        role.mapId = MAP_ID;
        role.tileX = tileX;
        role.tileY = tileY;
        role.inWorld = true;
        role.lastSeen = Long.MAX_VALUE / 2;
        social.play(role);
        return role;
    }

    /** For tests: the role by that name has that level when it next enters the world. */
    public synchronized void levelOnEntry(String roleName, int level) {
        entryLevels.put(roleName, level);
    }

    /** For tests: a role the stand-in plays itself (another party), on an account of its own. */
    public synchronized Role playRole(String roleName) {
        Account account = register("played-" + roleName, "");
        Role role = new Role(nextRoleId++, roleName, account, 1, 1, 0, 0, 0);
        role.level = 10;
        account.roles.add(role);
        return role;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        GameServer server = start(port);
        System.out.println("Game server stand-in listening; client server address: " + server.getUrl());
        // a second argument: a role by that name the stand-in plays, next to the spawn point
        if (args.length > 1) {
            server.playRole(args[1], SPAWN_X, SPAWN_Y + 1);
        }
    }

    // ==================== HTTP ====================

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body;
        String log;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            List<Frame> requests = decodeRequest(query.get("c"));
            List<Frame> replies = new ArrayList<Frame>();
            synchronized (this) {
                requestCount++;
                Account account = identify(query);
                for (Frame request : requests) {
                    try {
                        account = answer(request, account, replies);
                    } catch (IOException e) {
                        // a payload shorter than its opcode's layout: that frame goes unanswered
                        System.out.println("[stand-in] op " + request.opcode + " unreadable (" + e + ")");
                    }
                }
                DuelDesk.deliver(inWorld(account), replies);
                address(replies, inWorld(account));
                pollWorld(account, query, replies);
                social.deliver(inWorld(account), replies);
                SocialDesk.stayInWorld(replies, inWorld(account));
                guilds.deliver(inWorld(account), replies);
                stalls.deliver(inWorld(account), replies);
                body = encodeReply(replies, requestCount);
            }
            log = "in " + describe(requests) + " -> out " + describe(replies);
        } catch (Exception e) {
            // A request that can't be read gets an empty frame list, which the client accepts.
            body = encodeReply(new ArrayList<Frame>(), requestCount);
            log = "unreadable request (" + e + ")";
        }
        String host = exchange.getRequestHeaders().getFirst("X-Online-Host");
        System.out.println("[stand-in] " + (host == null ? "" : "(gateway, X-Online-Host " + host + ") ") + log);
        exchange.getResponseHeaders().set("Content-Type", "audio/midi");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<String, String>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : percentDecode(pair.substring(eq + 1));
            // t appears twice; the first value of a key is kept
            if (!query.containsKey(key)) {
                query.put(key, value);
            }
        }
        return query;
    }

    /** %XX sequences only: '+' is kept, since it may be a Base64 character. */
    private static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%' && i + 2 < s.length()) {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /** Inverse of DrawUtil.encode; also takes the standard alphabet, padding and ' ' for '+'. */
    static byte[] decodeBase64(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int v;
            if (ch >= 'A' && ch <= 'Z') {
                v = ch - 'A';
            } else if (ch >= 'a' && ch <= 'z') {
                v = ch - 'a' + 26;
            } else if (ch >= '0' && ch <= '9') {
                v = ch - '0' + 52;
            } else if (ch == '-' || ch == '+' || ch == ' ') {
                v = 62;
            } else if (ch == '_' || ch == '/') {
                v = 63;
            } else {
                continue;
            }
            bits = (bits << 6) | v;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.write((bits >> count) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /** One frame, either way: request frames have no target id on the wire. */
    static final class Frame {
        final int opcode;
        final int flags;
        int targetId;
        final byte[] payload;

        Frame(int opcode, int flags, int targetId, byte[] payload) {
            this.opcode = opcode;
            this.flags = flags;
            this.targetId = targetId;
            this.payload = payload;
        }
    }

    /** c decoded: u8 count, then per frame u8 opcode, u8 flags, u16 length, payload. */
    private static List<Frame> decodeRequest(String c) throws IOException {
        List<Frame> frames = new ArrayList<Frame>();
        if (c == null || c.length() == 0) {
            return frames;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(decodeBase64(c)));
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            int opcode = in.readUnsignedByte();
            int flags = in.readUnsignedByte();
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            frames.add(new Frame(opcode, flags, -1, payload));
        }
        return frames;
    }

    /** MainCanvas.applyPacket: i32 serverTime, i32, i16 count, frames as Packet.read reads them. */
    private static byte[] encodeReply(List<Frame> frames, int sequence) throws IOException {
        Out out = new Out();
        out.writeInt((int) (System.currentTimeMillis() / 1000));
        out.writeInt(sequence);
        out.writeShort(frames.size());
        for (Frame frame : frames) {
            out.writeByte(frame.opcode);
            out.writeByte(frame.flags);
            out.writeInt(frame.targetId);
            out.writeShort(frame.payload.length);
            out.write(frame.payload);
        }
        return out.bytes();
    }

    private static String describe(List<Frame> frames) {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < frames.size(); i++) {
            text.append(i == 0 ? "" : " ").append(frames.get(i).opcode);
        }
        return text.append("]").toString();
    }

    /** A DataOutputStream over a byte buffer, without checked exceptions at the call sites. */
    static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Out writeByte(int v) {
            try {
                out.writeByte(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Out writeShort(int v) {
            try {
                out.writeShort(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Out writeInt(int v) {
            try {
                out.writeInt(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Out writeLong(long v) {
            try {
                out.writeLong(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Out writeUTF(String s) {
            try {
                out.writeUTF(s);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Out write(byte[] b) {
            try {
                out.write(b);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        /** i8 length, then the bytes (the client's b8[...] fields). */
        Out writeBytes8(byte[] b) {
            return writeByte(b.length).write(b);
        }

        /** u16 length, then the bytes (op 10 sections, op 12 files). */
        Out writeBlock(byte[] b) {
            return writeShort(b.length).write(b);
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }

    // ==================== Requests ====================

    /**
     * The account a request comes from: u (the user id op 3 gave), else p (a role id), else the
     * account of the last login.
     */
    private Account identify(Map<String, String> query) {
        Integer userId = parseInt(query.get("u"));
        Integer roleId = parseInt(query.get("p"));
        for (Account account : accounts.values()) {
            if (userId != null && account.userId == userId.intValue()) {
                return account;
            }
            for (Role role : account.roles) {
                if (roleId != null && role.id == roleId.intValue()) {
                    return account;
                }
            }
        }
        return current;
    }

    private static Integer parseInt(String s) {
        try {
            return s == null || s.length() == 0 ? null : Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The opcodes the client queues whatever their target (Packet.isSelfTargeted). */
    private static final java.util.Set<Integer> SELF_TARGETED = new java.util.HashSet<Integer>(
            java.util.Arrays.asList(0, 3, 5, 6, 7, 9, 10, 12, 17, 18, 19, 20, 30, 31, 32, 50, 51, 52,
                    56, 57, 58, 59, 62, 65, 66, 77, 78, 95, 125, 132));

    /**
     * Gives each answer made with target -1 whose opcode is not self-targeted the id of the role in
     * the world as target: the client runs and hands to the waiting screen only such replies.
     */
    private static void address(List<Frame> replies, Role self) {
        for (Frame frame : replies) {
            if (self != null && frame.targetId == -1 && !SELF_TARGETED.contains(frame.opcode)) {
                frame.targetId = self.id;
            }
        }
    }

    static Frame reply(int opcode, Frame request, byte[] payload) {
        return new Frame(opcode, request.flags, -1, payload);
    }

    /**
     * Op 0 (Packet.execute case 0): i16 code, u8 kind, utf text; the client shows "text(code)".
     * Closing the box makes the kind the next state (0 the title); to a role in the world the
     * kind is sent as 5, which keeps it where it is (SocialDesk.stayInWorld).
     */
    static Frame notice(Frame request, int code, String text) {
        return reply(0, request, new Out().writeShort(code).writeByte(0).writeUTF(text).bytes());
    }

    /** Answers one request frame; returns the account later frames of the request belong to. */
    private Account answer(Frame request, Account account, List<Frame> replies) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.payload));
        switch (request.opcode) {
            case 9:
                // Connection test (Packet.ofEmpty). Answers op 9, read by Packet.loadStringTable:
                // i8 n, n x {utf name, utf value, utf label, i16 id, i8 flagA, i8 flagB}, utf address.
                // One row: this stand-in, its address as the value (GameState.applyServerConfig
                // makes the values the server list's addresses).
                replies.add(reply(9, request, new Out().writeByte(1)
                        .writeUTF(SERVER_NAME).writeUTF(getUrl()).writeUTF("正常")
                        .writeShort(1).writeByte(0).writeByte(0)
                        .writeUTF(getUrl()).bytes()));
                return account;
            case 1: {
                // Quick registration (Packet.ofLoginInfo: utf accountName, utf token, utf device,
                // utf platform, i8 hasPhone, i8, i8). Answers op 1 (Packet.execute case 1):
                // utf account, utf password, utf, utf, i8 1 child frame (Packet.read layout): the
                // op 2 a registration gets (step 1, the account), which carries the client on
                // to the server list as registering does.
                String name;
                do {
                    name = "guest" + (nextQuickAccount++);
                } while (accounts.containsKey(name));
                String password = String.valueOf(100000 + random.nextInt(900000));
                Account created = register(name, password);
                byte[] registered = new Out().writeByte(1).writeUTF(created.name).writeUTF(created.password)
                        .writeByte(0).bytes();
                replies.add(reply(1, request, new Out().writeUTF(created.name).writeUTF(created.password)
                        .writeUTF("").writeUTF("").writeByte(1).writeByte(2).writeByte(request.flags)
                        .writeInt(-1).writeBlock(registered).bytes()));
                return created;
            }
            case 2: {
                // Register (Packet.buildLoginPacket: utf accountName, utf account, utf password, ...).
                // Answers op 2 (Packet.applyLogin): i8 step, utf name, utf password, i8 n, n x utf.
                // A name already taken: op 0 notice, then op 2 with step 0 (the form's failure).
                in.readUTF();
                String name = in.readUTF().trim();
                String password = in.readUTF();
                if (name.length() == 0 || accounts.containsKey(name)) {
                    replies.add(notice(request, 2, "账号已被注册，请换一个账号"));
                    replies.add(reply(2, request, new Out().writeByte(0).writeUTF(name).writeUTF("")
                            .writeByte(0).bytes()));
                    return account;
                }
                Account created = register(name, password);
                replies.add(reply(2, request, new Out().writeByte(1).writeUTF(created.name)
                        .writeUTF(created.password).writeByte(0).bytes()));
                return created;
            }
            case 3: {
                // Log in (Packet.ofLogin: utf accountName, utf user, utf password, ...). Answers
                // op 3 (Packet.execute case 3): utf sessionKey, utf nickname, utf serverName, utf,
                // i32 userId, i8, i8 accountLevel, i32, i8 roleLimit, i8 roleCount, i8 region,
                // i8 n, n x {i32 id, utf name, b8 appearance, i8 level, utf mapName} (readItems),
                // i8 loginOption. Unknown account or wrong password: op 0 notice.
                in.readUTF();
                String name = in.readUTF().trim();
                String password = in.readUTF();
                Account found = accounts.get(name);
                if (found == null) {
                    replies.add(notice(request, 3, "账号不存在"));
                    return account;
                }
                if (!found.password.equals(password)) {
                    replies.add(notice(request, 3, "密码错误"));
                    return account;
                }
                found.sessionKey = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                current = found;
                Out out = new Out().writeUTF(found.sessionKey).writeUTF(found.name).writeUTF(SERVER_NAME)
                        .writeUTF("").writeInt(found.userId).writeByte(0).writeByte(0).writeInt(0)
                        .writeByte(ROLE_LIMIT).writeByte(found.roles.size()).writeByte(1);
                List<Role> listed = new ArrayList<Role>(found.roles);
                Collections.reverse(listed);
                out.writeByte(listed.size());
                for (Role role : listed) {
                    out.writeInt(role.id).writeUTF(role.name).writeBytes8(role.appearance)
                            .writeByte(role.level).writeUTF(role.mapName());
                }
                out.writeByte(0);
                replies.add(reply(3, request, out.bytes()));
                return found;
            }
            case 5: {
                // Create a role (Packet.ofNamedFlags: utf clientId, utf name, i8 sex, i8 job,
                // i8 hair, i8 color, i8 face, i32 version). Answers op 5 (Packet.execute case 5):
                // i32 id, utf name, b8 appearance, i8 level, utf profession. Refusals: op 0 of kind 5,
                // which leaves the user on the creation screen (CharacterDesk.refusal).
                in.readUTF();
                String name = in.readUTF().trim();
                int sex = in.readByte();
                int job = in.readByte();
                int hair = in.readByte();
                int color = in.readByte();
                int face = in.readByte();
                if (account == null) {
                    replies.add(CharacterDesk.refusal(request, 5, "请先登录"));
                } else if (name.length() == 0 || name.length() > 8) {
                    replies.add(CharacterDesk.refusal(request, 5, "角色名称须为1到8个字"));
                } else if (findRole(name) != null) {
                    replies.add(CharacterDesk.refusal(request, 5, "角色名已被使用"));
                } else if (account.roles.size() >= ROLE_LIMIT) {
                    replies.add(CharacterDesk.refusal(request, 5, "角色数量已满"));
                } else if (seatRow(job, sex) == null) {
                    replies.add(CharacterDesk.refusal(request, 5, "门派或性别不正确"));
                } else {
                    Role role = new Role(nextRoleId++, name, account, sex, job, hair, color, face);
                    synchronized (account) {
                        account.roles.add(role);
                    }
                    replies.add(reply(5, request, new Out().writeInt(role.id).writeUTF(role.name)
                            .writeBytes8(role.appearance).writeByte(role.level).writeUTF(sectName(job))
                            .bytes()));
                }
                return account;
            }
            case 19: {
                // Delete a role (Packet.ofInt: i32 role id, from the role list). Answers op 17
                // (Packet.leaveBattle): utf message; it drops the role the client marked.
                Role role = account == null ? null : roleOf(account, in.readInt());
                if (role == null) {
                    replies.add(notice(request, 19, "没有这个角色"));
                    return account;
                }
                synchronized (account) {
                    account.roles.remove(role);
                }
                role.inWorld = false;
                replies.add(reply(17, request, new Out().writeUTF("角色" + role.name + "已删除").bytes()));
                return account;
            }
            case 6: {
                // Enter the game (Packet.ofServerInfo: i32 role id, i32 serverId, i32 version,
                // utf clientId). There is no op-6 handler: the answer is op 10, the scene.
                Role role = account == null ? null : roleOf(account, in.readInt());
                if (role == null) {
                    replies.add(notice(request, 6, "没有这个角色"));
                    return account;
                }
                if (role.mapId == 0) {
                    role.mapId = MAP_ID;
                    role.tileX = SPAWN_X;
                    role.tileY = SPAWN_Y;
                }
                if (entryLevels.containsKey(role.name)) {
                    role.level = entryLevels.get(role.name);
                }
                role.inWorld = true;
                role.lastSeen = System.currentTimeMillis();
                role.known.clear();
                replies.add(reply(10, request, scene(role)));
                CharacterDesk.onEnter(request, role, replies);
                replies.add(Inventory.tables(request));
                return account;
            }
            case 75:
            case 81:
            case 82:
            case 86:
                SkillDesk.answer(request, inWorld(account), replies);
                return account;
            case 74:
            case 80:
            case 143:
            case 145:
            case 146:
            case 148:
            case 149:
            case 151:
            case 153:
            case 154:
            case 155:
            case 156:
                CharacterDesk.answer(request, inWorld(account), replies);
                return account;
            case 12: {
                // Files the loader misses (Packet.ofBatch: u8 n, n x utf name). Answers op 12
                // (Packet.loadResourceFiles): i8 n, n x {utf name, u16 size, bytes}; files of an
                // unknown kind are left out. Frames are split to stay under 64 KB.
                int count = in.readUnsignedByte();
                Out files = new Out();
                int inFrame = 0;
                for (int i = 0; i < count; i++) {
                    String name = in.readUTF();
                    byte[] data = Files.make(name);
                    if (data == null) {
                        continue;
                    }
                    int size = name.length() * 3 + 4 + data.length;
                    if (inFrame > 0 && (files.bytes().length + size > 60000 || inFrame == 127)) {
                        replies.add(filesFrame(request, inFrame, files));
                        files = new Out();
                        inFrame = 0;
                    }
                    files.writeUTF(name).writeBlock(data);
                    inFrame++;
                }
                if (inFrame > 0) {
                    replies.add(filesFrame(request, inFrame, files));
                }
                return account;
            }
            case 14: {
                // Position (Packet.ofItem: i8 tileX, i8 tileY). No answer: the client walks on
                // its own; other clients get it as op 14 on their polls (pollWorld).
                Role role = inWorld(account);
                if (role != null) {
                    role.tileX = in.readByte() & 0xFF;
                    role.tileY = in.readByte() & 0xFF;
                }
                return account;
            }
            case 16:
                // Change maps (NPC travel, the world map): op 10 with the new map (WorldMaps); or
                // a guild's grounds (GuildDesk.grounds): the scene again, on this map; or the
                // shop NPC's entry: op 83, its shop (ShopDesk.npcShop).
                if (shops.npcShop(request, inWorld(account), replies)) {
                    return account;
                } else if (guilds.grounds(request, inWorld(account))) {
                    replies.add(reply(10, request, scene(inWorld(account))));
                } else {
                    WorldMaps.travel(this, inWorld(account), request, in, replies);
                }
                return account;
            case 29:
                // The world map's list (empty payload): op 29 (WorldMaps.worldMap).
                replies.add(reply(29, request, WorldMaps.worldMap()));
                return account;
            case 30:
                BattleDesk.report(request, in, inWorld(account), replies);
                return account;
            case 31:
                DuelDesk.open(this, request, in, inWorld(account), replies);
                return account;
            case 33:
                DuelDesk.strike(request, in, inWorld(account), replies);
                return account;
            case 34:
                DuelDesk.use(request, in, inWorld(account), replies);
                return account;
            case 117:
                DuelDesk.swap(request, in, inWorld(account), replies);
                return account;
            case 150:
                DuelDesk.auto(in, inWorld(account));
                return account;
            case 36:
                DuelDesk.flee(request, inWorld(account), replies);
                return account;
            case 41:
                // Revive / reset position (empty payload): hp and mp back (BattleDesk), op 10 at
                // the map's spawn (WorldMaps).
                BattleDesk.revive(inWorld(account));
                WorldMaps.reset(this, inWorld(account), request, replies);
                return account;
            case 10:
                // Refresh (Packet.encodeIntId): op 10, the scene again from the role's state.
                if (inWorld(account) != null) {
                    replies.add(reply(10, request, scene(inWorld(account))));
                }
                return account;
            case 7: {
                // Log out (new Packet(7), no payload). Answers op 7 (Packet.execute case 7):
                // no payload; the client goes back to the login screen.
                Role role = inWorld(account);
                if (role != null) {
                    role.inWorld = false;
                }
                replies.add(reply(7, request, new byte[0]));
                return account;
            }
            case 20: case 50: case 51: case 54: case 58: case 59:
            case 70: case 71: case 72: case 73: case 90: case 91: case 92: case 93: case 94:
                social.answer(request, inWorld(account), replies);
                return account;
            case 56:
                // team leave/kick (SocialDesk), or a quest handed in when the second int is -1
                if (request.payload.length >= 8 && new DataInputStream(new ByteArrayInputStream(
                        request.payload, 4, 4)).readInt() == -1) {
                    NpcDesk.answer(inWorld(account), request, in, replies);
                } else {
                    social.answer(request, inWorld(account), replies);
                }
                return account;
            case 21: case 22: case 23: case 24: case 27: case 15: case 141: case 144:
                // NPCs and quests (NpcDesk)
                NpcDesk.answer(inWorld(account), request, in, replies);
                return account;
            case 120: case 121: case 122: case 123: case 124: case 126: case 127: case 128: case 129:
            case 130: case 131: case 133: case 134:
                guilds.answer(request, inWorld(account), replies);
                return account;
            case 60: case 61: case 65: case 66: case 67: case 69: case 87: case 88: case 147:
                Inventory.answer(request, inWorld(account), replies);
                return account;
            case 96: case 97: case 98: case 100:
                stalls.answer(request, inWorld(account), replies);
                return account;
            case 62:
                // releasing a pet (its slot is a pet slot, PetDesk) or an item (Inventory)
                if (PetDesk.carriesPet(request)) {
                    PetDesk.answer(request, inWorld(account), this, replies);
                } else {
                    Inventory.answer(request, inWorld(account), replies);
                }
                return account;
            case 110: case 111: case 112: case 113: case 118: case 119:
                PetDesk.answer(request, inWorld(account), this, replies);
                return account;
            case 83: case 84: case 85:
                shops.answer(request, inWorld(account), replies);
                return account;
            case 102: case 103: case 104: case 105: case 106: case 107: case 108:
                market.answer(request, inWorld(account), replies);
                return account;
            default:
                // Not part of the way from the start to the world: no answer.
                return account;
        }
    }

    private static Frame filesFrame(Frame request, int count, Out files) {
        return reply(12, request, new Out().writeByte(count).write(files.bytes()).bytes());
    }

    private Account register(String name, String password) {
        Account account = new Account(name, password, nextUserId++);
        accounts.put(name, account);
        return account;
    }

    private static Role roleOf(Account account, int id) {
        for (Role role : account.roles) {
            if (role.id == id) {
                return role;
            }
        }
        return null;
    }

    private static Role inWorld(Account account) {
        if (account != null) {
            for (Role role : account.roles) {
                if (role.inWorld) {
                    return role;
                }
            }
        }
        return null;
    }

    /**
     * Every request of a client in the world (polls above all) also brings what changed around
     * it: op 19 (Packet.loadObjects, targetId = the other role: i32 team, i8 tileX, i8 tileY,
     * i8 level, b8 appearance, utf name, i8 flags, i32 groupId, utf groupName, i8 rank, b8 pet,
     * i8 members) for a role that came onto the map, op 14 (Packet.updatePosition, targetId =
     * the other role: i8 tileX, i8 tileY) for one that moved, op 18 (Packet.removeObject,
     * targetId = the other role, no payload) for one that left. Roles silent for a minute count
     * as gone.
     */
    private void pollWorld(Account account, Map<String, String> query, List<Frame> replies) {
        Role self = inWorld(account);
        if (self == null) {
            return;
        }
        long now = System.currentTimeMillis();
        self.lastSeen = now;
        Map<Integer, Role> around = new HashMap<Integer, Role>();
        for (Role other : getRoles()) {
            if (other != self && other.inWorld && other.mapId == self.mapId && now - other.lastSeen < 60000) {
                around.put(other.id, other);
            }
        }
        for (Integer id : new ArrayList<Integer>(self.known.keySet())) {
            if (!around.containsKey(id)) {
                self.known.remove(id);
                replies.add(new Frame(18, 0, id.intValue(), new byte[0]));
            }
        }
        for (Role other : around.values()) {
            int[] seen = self.known.get(other.id);
            if (seen == null) {
                replies.add(new Frame(19, 0, other.id, new Out().writeInt(0).writeByte(other.tileX)
                        .writeByte(other.tileY).writeByte(other.level).writeBytes8(other.appearance)
                        .writeUTF(other.name).writeByte(stalls.flags(other.id)).writeInt(0).writeUTF("").writeByte(0)
                        .writeByte(0).writeByte(0).bytes()));
            } else if (seen[0] != other.tileX || seen[1] != other.tileY) {
                replies.add(new Frame(14, 0, other.id, new Out().writeByte(other.tileX)
                        .writeByte(other.tileY).bytes()));
            }
            self.known.put(other.id, new int[] {other.tileX, other.tileY});
        }
    }

    // ==================== Roles ====================

    static final String SERVER_NAME = "本机服务器";
    static final int ROLE_LIMIT = 4;

    /** CreateRoleScreen.seatTable: job, sex, body model, model ids for part types 6, 2, 1, 5. */
    private static final int[][] SEATS = {
        {5, 1, 9, 1, 1, 6, 26}, {5, 0, 9, 1, 1, 6, 1}, {1, 1, 9, 7, 5, 1, 2}, {1, 0, 9, 7, 5, 1, 3},
        {2, 1, 8, 1, 2, 2, 4}, {2, 0, 8, 1, 2, 2, 5}, {3, 1, 1, 2, 3, 3, 6}, {3, 0, 1, 2, 3, 3, 7},
        {4, 1, 2, 1, 4, 4, 8}, {4, 0, 2, 1, 4, 4, 9}};

    private static int[] seatRow(int job, int sex) {
        for (int[] row : SEATS) {
            if (row[0] == job && row[1] == sex) {
                return row;
            }
        }
        return null;
    }

    /** GameState.sectName, the profession shown for a job. */
    private static String sectName(int job) {
        switch (job) {
            case 1: return "武当";
            case 2: return "逍遥";
            case 3: return "鬼谷";
            case 4: return "唐门";
            case 5: return "墨家";
            default: return "无门派";
        }
    }

    /**
     * The 11 appearance bytes of a player as SpriteSet's getters read them (bit n is bit 7 - n % 8
     * of byte n / 8): sex 0+1, job 1+4, body model 83+4, and per part colour then model id as
     * Player.writeEffect / writeEffectPair write them: weapon colour 25+2, model 27+5, variant
     * 32+4; feet 70+3 73+3; shoulder 64+2 66+4; body 17+2 19+6; hair 5+2 7+6; head 13+4. The
     * defaults of the job and sex come from the seat row, as SpriteSet.generateRandom takes them.
     */
    static byte[] appearance(int sex, int job, int hair, int color, int face) {
        byte[] data = new byte[11];
        int[] seat = seatRow(job, sex);
        writeBits(data, 0, 1, sex);
        writeBits(data, 1, 4, job);
        if (seat != null) {
            writeBits(data, 83, 4, seat[2]);
            writeBits(data, 25, 2, 0);
            writeBits(data, 27, 5, seat[3]);
            writeBits(data, 32, 4, 0);
            writeBits(data, 70, 3, 0);
            writeBits(data, 73, 3, seat[4]);
            writeBits(data, 64, 2, 0);
            writeBits(data, 66, 4, seat[5]);
            writeBits(data, 17, 2, 0);
            writeBits(data, 19, 6, seat[6]);
        }
        writeBits(data, 5, 2, color);
        writeBits(data, 7, 6, hair);
        writeBits(data, 13, 4, face);
        return data;
    }

    /** DrawUtil.writeBits: the low count bits of value at bit offset off, most significant first. */
    private static void writeBits(byte[] data, int off, int count, int value) {
        for (int i = 0; i < count; i++) {
            int pos = off + i;
            int mask = 0x80 >> (pos & 7);
            if (((value >> (count - 1 - i)) & 1) != 0) {
                data[pos >> 3] |= mask;
            } else {
                data[pos >> 3] &= ~mask;
            }
        }
    }

    // ==================== The scene (op 10) ====================

    static final int MAP_ID = 1;
    /** The scene type op 10 starts with (GameState.mapTypeCode): 2, a town (TileMap.isTownMap). */
    static final int MAP_TYPE = 2;
    static final String MAP_NAME = "本机测试地图";
    static final String MAP_IMAGE = "m_1.png";
    static final String MAP_PALETTE = "m_1.pl";
    static final int TILE = 24;
    static final int COLS = 30;
    static final int ROWS = 20;
    static final int SPAWN_X = 5;
    static final int SPAWN_Y = 5;

    /**
     * Op 10 (Packet.execute case 10): i32 sceneId (the scene type:
     * GameState.mapTypeCode), i16 mapId, i8 tileX, i8 tileY, i32 gold,
     * i32 silver, i32 copper, i32 contribution (CharacterDesk.wallet), then Packet.readSections:
     * i32 mask and, for each set bit from low to high, u16 length + section. Sections: 2 player,
     * 4 quest done bits, 8 quests, 16 bag (Inventory, with the flying charms of WorldMaps),
     * 32 skills, 128 other roles on the map (i16 0 clears the old map's), 1024 map, 2048 NPCs,
     * 16384 combat tables (BattleDesk), 524288 weapon skills (BattleDesk), 1048576 storage
     * (Inventory).
     */
    byte[] scene(Role role) {
        List<Role> others = new ArrayList<Role>();
        long now = System.currentTimeMillis();
        for (Role other : getRoles()) {
            if (other != role && other.inWorld && other.mapId == role.mapId && now - other.lastSeen < 60000) {
                others.add(other);
                role.known.put(other.id, new int[] {other.tileX, other.tileY});
            }
        }
        int mask = 2 | 4 | 8 | 16 | 32 | 128 | 1024 | 2048 | 16384 | 524288 | 1048576;
        Out out = new Out().writeInt(MAP_TYPE).writeShort(role.mapId).writeByte(role.tileX)
                .writeByte(role.tileY).write(CharacterDesk.wallet(role.sheet)).writeInt(mask);
        out.writeBlock(playerSection(role));
        out.writeBlock(NpcDesk.doneSection(role));
        out.writeBlock(NpcDesk.questSection(role));
        out.writeBlock(Inventory.bagSection(role));
        out.writeBlock(SkillDesk.section(role.sheet));
        out.writeBlock(unitSection(others));
        out.writeBlock(Files.map(role.mapId));
        out.writeBlock(NpcDesk.npcSection());
        out.writeBlock(BattleDesk.combatTables());
        out.writeBlock(BattleDesk.weaponSkills());
        out.writeBlock(Inventory.storageSection(role));
        return out.bytes();
    }

    /**
     * Section 2, Player.loadFromBytes: i32 id, utf name, i8 headModel, i8 headColor,
     * b8 appearance, i8 level, i16 petSlot (Role.petSlot), i32 team, i8 status, i16 flags, i16 vit, str, int,
     * agi, i32 hp, mp, gold, exp, expMax, i16 x 7 (skill and talent points, attack, defense,
     * hit, dodge, crit), i32 fame, i16 reputation, utf title, utf subtitle, i32 groupId,
     * utf groupName, i8 iconType, i8 rank, i8 buffs (CharacterDesk.buffs).
     */
    private byte[] playerSection(Role role) {
        return new Out().writeInt(role.id).writeUTF(role.name).writeByte(role.hair).writeByte(role.color)
                .writeBytes8(role.appearance).writeByte(role.level).writeShort(role.petSlot).writeInt(0).writeByte(0)
                .writeShort(0).writeShort(role.sheet.attributes[0]).writeShort(role.sheet.attributes[1])
                .writeShort(role.sheet.attributes[2]).writeShort(role.sheet.attributes[3])
                .writeInt(role.hp).writeInt(role.mp).writeInt(0).writeInt(NpcDesk.of(role).exp).writeInt(100)
                .writeShort(role.sheet.attributePoints).writeShort(role.sheet.elementPoints).writeShort(20).writeShort(10).writeShort(90).writeShort(5)
                .writeShort(5).writeInt(0).writeShort(0).writeUTF("").writeUTF("").write(guilds.playerFields(role))
                .write(CharacterDesk.buffs(role.sheet)).bytes();
    }

    /**
     * Section 128 (Packet.readSections inline): i16 n, n x {i32 id, i8 tileX, i8 tileY,
     * i8 level, i32 team, i8 flags, utf name, utf note, b8 appearance, i8 petLength (0)}.
     */
    private byte[] unitSection(List<Role> others) {
        Out out = new Out().writeShort(others.size());
        for (Role other : others) {
            out.writeInt(other.id).writeByte(other.tileX).writeByte(other.tileY).writeByte(other.level)
                    .writeInt(0).writeByte(stalls.flags(other.id)).writeUTF(other.name).writeUTF("").writeBytes8(other.appearance)
                    .writeByte(0);
        }
        return out.bytes();
    }

    // ==================== Generated files ====================

    /**
     * The files of op 12, made in code in the formats the client reads:
     *  - the map (section 1024, TileMap.read) and its tile page m_1.png with palette m_1.pl
     *    (DrawUtil.createImage puts the .pl bytes, a PLTE chunk body, in place of the PNG's own);
     *  - sprite sets "<name>.s" (SpriteSet.load): i8 parts, parts x {i8 slot, i8 key, utf sheet,
     *    i8 palette}, u8 layouts, layouts x {u8 n, n x {i8 frame, i8 key, i8 dx, i8 dy, i8 mode}},
     *    i8 actions, actions x {i8 id, u8 ticks, i16 n, i8 triggers, n x {i8 layout, i8 duration,
     *    i8 dx, i8 dy}};
     *  - frame sheets "<base>.f" (FrameSheet.readFrameTable / readImageData): i32 tableLength,
     *    u8 frames, frames x 7 bytes {index, srcX, srcY, w, h, offsetX, offsetY}, i32 imageLength,
     *    the PNG, then i32 palette count, i8 n, n x {i8 index, i16 length, PLTE body}; a sheet
     *    read with palette 0 takes the rest of the file as its PNG, and the palette blocks after
     *    the PNG's IEND are ignored by the PNG reader;
     *  - images "<base>.png" and palettes "<base>_<n>.pl" of those sheets.
     * Each picture is a plain shape in 4 colours (transparent, outline, colour, highlight), the
     * colour taken from the name, so parts and models differ from one another.
     */
    static final class Files {

        static byte[] make(String asked) {
            String name = asked.startsWith("/") ? asked.substring(1) : asked;
            if (WorldMaps.mapOfFile(name) > 0 && name.endsWith(".png")) {
                return mapImage(WorldMaps.tile(WorldMaps.mapOfFile(name)));
            } else if (WorldMaps.mapOfFile(name) > 0) {
                return MAP_COLOURS;
            } else if (name.endsWith(".s")) {
                return spriteSet(name.substring(0, name.length() - 2));
            } else if (name.endsWith(".f")) {
                return frameSheet(name.substring(0, name.length() - 2));
            } else if (name.endsWith(".png")) {
                return sheetImage(name.substring(0, name.length() - 4));
            } else if (name.endsWith(".pl")) {
                String base = name.substring(0, name.length() - 3);
                int cut = base.lastIndexOf('_');
                Integer index = cut < 0 ? null : parseInt(base.substring(cut + 1));
                if (index == null) {
                    return null;
                }
                return sheetPalette(base.substring(0, cut), index.intValue());
            }
            return null;
        }

        // ----- the map -----

        /** Map palette: grass, grass light, path, path dark, water, water light, red, yellow. */
        static final byte[] MAP_COLOURS = rgb(new int[] {
            0x3A7D2C, 0x4F9A3A, 0xC8A66A, 0xA4844E, 0x2F5FA8, 0x6F9FDF, 0xD83C3C, 0xF0D040});

        /** Tile of a cell: 0 grass, 1 path, 2 water (blocked), 3 flowers. */
        static int tileAt(int x, int y) {
            if (x == 0 || y == 0 || x == COLS - 1 || y == ROWS - 1) {
                return 2;
            }
            if (x >= 20 && x <= 24 && y >= 9 && y <= 13) {
                return 2;
            }
            if (y == SPAWN_Y || x == SPAWN_X + 10) {
                return 1;
            }
            return (x * 7 + y * 13) % 11 == 0 ? 3 : 0;
        }

        /**
         * TileMap.read: utf name, i16 flags, i8 tileW, i8 tileH, i8 cols, i8 rows, i32 bgColor,
         * i8 images, images x {utf png, utf pl}, i8 refs, refs x {entry, cols, rows, transform},
         * i16 length + collision bits (row-major, lowest bit first, set = blocked), i8 layers,
         * each a type byte and its body; here one type-2 layer of rows x cols tile numbers, then an empty type-4 layer
         * (TileLayer: i16 0 cells), the layer that draws the actors.
         */
        static byte[] map(int mapId) {
            byte[] collision = new byte[(COLS * ROWS + 7) / 8];
            byte[] tiles = new byte[COLS * ROWS];
            for (int y = 0; y < ROWS; y++) {
                for (int x = 0; x < COLS; x++) {
                    int i = y * COLS + x;
                    tiles[i] = (byte) tileAt(x, y);
                    if (tileAt(x, y) == 2) {
                        collision[i / 8] |= 1 << (i % 8);
                    }
                }
            }
            // flags 0x2: the storage can be used on this map
            return new Out().writeUTF(WorldMaps.name(mapId)).writeShort(2).writeByte(WorldMaps.tile(mapId))
                    .writeByte(WorldMaps.tile(mapId)).writeByte(COLS).writeByte(ROWS).writeInt(0x3A7D2C)
                    .writeByte(1).writeUTF(WorldMaps.image(mapId)).writeUTF(WorldMaps.palette(mapId))
                    .writeByte(1).writeByte(0).writeByte(4).writeByte(1).writeByte(0)
                    .writeBlock(collision)
                    .writeByte(2).writeByte(2).write(tiles).writeByte(4).writeShort(0).bytes();
        }

        /** The tile page: 4 tiles of tile x tile side by side, with a grey palette the .pl replaces. */
        static byte[] mapImage(int tile) {
            int[][] px = new int[tile][tile * 4];
            for (int y = 0; y < tile; y++) {
                for (int x = 0; x < tile; x++) {
                    boolean dot = (x * 5 + y * 3) % 7 == 0;
                    px[y][x] = dot ? 0 : 1;
                    px[y][tile + x] = (x * 3 + y * 7) % 9 == 0 ? 3 : 2;
                    px[y][2 * tile + x] = (y % 6 == 2 && x % 8 < 5) ? 5 : 4;
                    boolean flower = (x % 8 == 3 || x % 8 == 4) && (y % 8 == 3 || y % 8 == 4);
                    px[y][3 * tile + x] = flower ? ((x / 8 + y / 8) % 2 == 0 ? 6 : 7) : (dot ? 0 : 1);
                }
            }
            byte[] grey = new byte[MAP_COLOURS.length];
            for (int i = 0; i < grey.length; i += 3) {
                int level = ((MAP_COLOURS[i] & 0xFF) + (MAP_COLOURS[i + 1] & 0xFF)
                        + (MAP_COLOURS[i + 2] & 0xFF)) / 3;
                grey[i] = grey[i + 1] = grey[i + 2] = (byte) level;
            }
            return png(px, grey, false);
        }

        // ----- sprite sets -----

        /** Player part slots in drawing order, with the centre of each relative to the feet. */
        static final int[][] PLAYER_PARTS = {
            {9, 0, -22}, {11, -8, -10}, {2, 0, -3}, {5, 0, -13}, {12, 0, -8}, {8, 0, -13},
            {1, 0, -19}, {4, 0, -26}, {3, 0, -31}, {10, 0, -34}, {6, 10, -13}};
        /** Pet parts: slot 0 is the body sheet of the file, 11, 13 and 14 come from the pet bytes. */
        static final int[][] PET_PARTS = {{11, -10, -8}, {0, 0, -8}, {14, 0, -12}, {13, 0, -16}};

        static byte[] spriteSet(String name) {
            int[][] parts;
            String[] sheets;
            if (name.startsWith("a_p_") || name.startsWith("a_ride_")) {
                parts = PLAYER_PARTS;
                sheets = new String[parts.length];
                for (int i = 0; i < sheets.length; i++) {
                    sheets[i] = "";
                }
            } else if (name.startsWith("a_cw_")) {
                parts = PET_PARTS;
                sheets = new String[] {"", "cw_" + name.substring(5), "", ""};
            } else if (name.startsWith("a_")) {
                parts = new int[][] {{0, 0, -16}};
                sheets = new String[] {name.substring(2)};
            } else {
                return null;
            }
            Out out = new Out().writeByte(parts.length);
            for (int i = 0; i < parts.length; i++) {
                // the key layouts name a part by is its slot number
                out.writeByte(parts[i][0]).writeByte(parts[i][0]).writeUTF(sheets[i]).writeByte(0);
            }
            // layout 0: frame 0 of every part (standing); layout 1: frame 1 (the step)
            out.writeByte(2);
            for (int frame = 0; frame < 2; frame++) {
                out.writeByte(parts.length);
                for (int[] part : parts) {
                    out.writeByte(frame).writeByte(part[0]).writeByte(part[1]).writeByte(part[2]).writeByte(0);
                }
            }
            // actions 0 to 11: 1 is walking (layouts 0 and 1 in turn), the others stand
            out.writeByte(12);
            for (int id = 0; id < 12; id++) {
                out.writeByte(id).writeByte(2);
                if (id == 1) {
                    out.writeShort(2).writeByte(0);
                    out.writeByte(0).writeByte(3).writeByte(0).writeByte(0);
                    out.writeByte(1).writeByte(3).writeByte(0).writeByte(0);
                } else {
                    out.writeShort(1).writeByte(0);
                    out.writeByte(0).writeByte(10).writeByte(0).writeByte(0);
                }
            }
            return out.bytes();
        }

        // ----- frame sheets -----

        /** Size of one frame of a sheet, by the part its name starts with. */
        static int[] frameSize(String base) {
            String[][] sizes = {
                {"body_", "16", "13"}, {"head_", "12", "12"}, {"hair_", "14", "6"}, {"feet_", "14", "5"},
                {"shoulder_", "20", "4"}, {"hands_", "22", "5"}, {"weapon_", "4", "22"}, {"wing_", "28", "12"},
                {"tiara_", "8", "3"}, {"tail_", "6", "8"}, {"g_", "16", "3"}, {"cwe_", "10", "4"},
                {"cwneck_", "12", "3"}, {"cw_", "20", "16"}, {"eff_", "16", "16"}};
            for (String[] size : sizes) {
                if (base.startsWith(size[0])) {
                    return new int[] {Integer.parseInt(size[1]), Integer.parseInt(size[2])};
                }
            }
            return new int[] {18, 32};
        }

        /** Two frames side by side; the second is the first one pixel lower (a step). */
        static int[][] sheetPixels(String base) {
            int[] size = frameSize(base);
            int w = size[0];
            int h = size[1] + 1;
            int[][] px = new int[h][2 * w];
            boolean round = base.startsWith("head_") || base.startsWith("cw_") || base.startsWith("eff_");
            boolean figure = frameSize(base)[1] == 32 && !base.startsWith("eff_");
            for (int frame = 0; frame < 2; frame++) {
                for (int y = 0; y < size[1]; y++) {
                    for (int x = 0; x < w; x++) {
                        boolean inside;
                        if (round) {
                            double dx = (x + 0.5 - w / 2.0) / (w / 2.0);
                            double dy = (y + 0.5 - size[1] / 2.0) / (size[1] / 2.0);
                            inside = dx * dx + dy * dy <= 1.0;
                        } else if (figure) {
                            // a head on a body
                            double dx = (x + 0.5 - w / 2.0) / 5.0;
                            double dy = (y + 0.5 - 6.0) / 5.0;
                            inside = dx * dx + dy * dy <= 1.0 || (y >= 11 && x >= 2 && x < w - 2);
                        } else {
                            inside = true;
                        }
                        if (inside) {
                            px[y + frame][frame * w + x] = 2;
                        }
                    }
                }
            }
            // outline: a coloured pixel next to the transparent or the frame edge
            int[][] out = new int[h][2 * w];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < 2 * w; x++) {
                    if (px[y][x] == 0) {
                        continue;
                    }
                    int cellX = x % w;
                    boolean edge = y == 0 || y == h - 1 || cellX == 0 || cellX == w - 1
                            || px[y - 1][x] == 0 || px[y + 1][x] == 0 || px[y][x - 1] == 0 || px[y][x + 1] == 0;
                    out[y][x] = edge ? 1 : (cellX < w / 2 && (y % h) < h / 2 ? 3 : 2);
                }
            }
            return out;
        }

        /** Palette n of a sheet: transparent, outline, colour, highlight; n turns the hue. */
        static byte[] sheetPalette(String base, int n) {
            float hue = ((base.hashCode() & 0x7FFFFFFF) % 360) / 360f + n * 0.13f;
            int colour;
            if (base.startsWith("head_")) {
                colour = 0xF0C8A0;
            } else {
                colour = java.awt.Color.HSBtoRGB(hue, 0.6f, 0.8f) & 0xFFFFFF;
            }
            int light = java.awt.Color.HSBtoRGB(hue, 0.3f, 1f) & 0xFFFFFF;
            if (base.startsWith("head_")) {
                light = 0xFFE0C8;
            }
            return rgb(new int[] {0x000000, 0x202020, colour, light});
        }

        static byte[] sheetImage(String base) {
            return png(sheetPixels(base), sheetPalette(base, 0), true);
        }

        static byte[] frameSheet(String base) {
            int[] size = frameSize(base);
            Out table = new Out().writeByte(2);
            for (int frame = 0; frame < 2; frame++) {
                table.writeByte(frame).writeByte(frame * size[0]).writeByte(0).writeByte(size[0])
                        .writeByte(size[1] + 1).writeByte(0).writeByte(0);
            }
            byte[] frames = table.bytes();
            byte[] image = sheetImage(base);
            Out out = new Out().writeInt(frames.length).write(frames).writeInt(image.length).write(image);
            out.writeInt(7).writeByte(7);
            for (int n = 1; n <= 7; n++) {
                out.writeByte(n).writeBlock(sheetPalette(base, n));
            }
            return out.bytes();
        }

        // ----- PNG -----

        static byte[] rgb(int[] colours) {
            byte[] data = new byte[colours.length * 3];
            for (int i = 0; i < colours.length; i++) {
                data[3 * i] = (byte) (colours[i] >> 16);
                data[3 * i + 1] = (byte) (colours[i] >> 8);
                data[3 * i + 2] = (byte) colours[i];
            }
            return data;
        }

        /** An 8-bit indexed PNG; with transparent set, colour 0 is see-through (tRNS). */
        static byte[] png(int[][] px, byte[] palette, boolean transparent) {
            int h = px.length;
            int w = px[0].length;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(px[y][x]);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) {
                packed.write(buffer, 0, deflater.deflate(buffer));
            }
            deflater.end();
            Out out = new Out().write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
            chunk(out, "IHDR", new Out().writeInt(w).writeInt(h).writeByte(8).writeByte(3).writeByte(0)
                    .writeByte(0).writeByte(0).bytes());
            chunk(out, "PLTE", palette);
            if (transparent) {
                byte[] alpha = new byte[palette.length / 3];
                for (int i = 1; i < alpha.length; i++) {
                    alpha[i] = (byte) 0xFF;
                }
                chunk(out, "tRNS", alpha);
            }
            chunk(out, "IDAT", packed.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.bytes();
        }

        static void chunk(Out out, String type, byte[] data) {
            byte[] name = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            CRC32 crc = new CRC32();
            crc.update(name);
            crc.update(data);
            out.writeInt(data.length).write(name).write(data).writeInt((int) crc.getValue());
        }
    }
}
