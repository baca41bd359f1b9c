/*
 * Decodes server messages held as byte payloads and applies them to shared game state, dialogs and
 * the player. Each handler wraps payload in a DataInputStream, reads fields in a fixed wire order,
 * writes results into GameState, MainCanvas screens or its own attachment, and closes both streams
 * in finally. A handler marks itself finished by setting state to 1, usually first, so a parse
 * failure still ends it. Multi-frame handlers use loadStage: the first call parses child packets
 * from the payload, and each later call drives advanceChildren until it reports true, then runs a
 * closing step. Static builders such as ofByte go the other way and encode values into a new
 * packet's payload.
 */
package game.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import unnamed.AccountForm;
import unnamed.ChatMessage;
import unnamed.ChoiceDialog;
import unnamed.Container;
import unnamed.DrawUtil;
import unnamed.GameState;
import unnamed.GuildInfoScreen;
import unnamed.GuildRecord;
import unnamed.MovableActor;
import unnamed.Npc;
import unnamed.PayMethod;
import unnamed.Player;
import unnamed.RichText;
import unnamed.TileMap;

/**
 * A network message: a payload plus the handlers that decode and apply it.
 */
public final class Packet {

   public int targetId    = -1;
    public int slot      = -1;
    /**
     * Raw message body; every decoding handler reads it from offset 0 and wraps it in a stream
     * without checking for null.
     */
    public byte[] payload  = null;
    /**
     * Holds results for handlers that decode without applying: readExtra stores an Object[]{Short,
     * String}, loadBytesAndChildren a two-byte array and readCustom a guild detail record.
     */
    public Object attachment   = null;
    private int tag      = 0;
    /**
     * Sub-packets parsed on the first call of a multi-frame handler and then run through
     * advanceChildren; stays null when the count read is zero or negative.
     */
    private Packet[] children  = null;
    private byte state  = 0;        // 0 = new, 1 = done
    /**
     * Multi-frame handlers move it from 0 to 1 on their first call, so their parsing branch runs
     * only once per packet.
     */
    private int loadStage  = 0;        // sub-state across frames

    private int waitTicks  = 0;
    private MovableActor owner  = null;

    /**
     * Shifts before dividing to keep integer precision, e.g. a screenWidth of 240 gives 480 / 3 =
     * 160.
     */
    public static final int BUFFER_SIZE = (MainCanvas.screenWidth << 1) / 3 ;  //  size * 2/3
    /**
     * Four units, e.g. a unitSize of 16 gives 64.
     */
    public static final int BUFFER_SIZE2 = DrawUtil.unitSize << 2;

    private void loadTables() {
        // Set before parsing so the packet finishes even if decoding fails.
        state = 1;

        ByteArrayInputStream inputStream = new ByteArrayInputStream(payload);
        DataInputStream in = new DataInputStream(inputStream);

        try {
            // readTables catches its own exceptions, so the catch below only sees failures from
            // outside it.
            readTables(in);
        } catch (Exception e) {
            e.printStackTrace();
            state = 1;
        } finally {
            DrawUtil.close(inputStream);
            DrawUtil.close((InputStream) in);
        }
    }

    // Two optional tables of int triples.
    private static void readTables(DataInputStream in){

        try {
            // Signed byte: a count of zero, or one above 127 that reads as negative, skips the
            // table and leaves the current GameState.tableA in place.
            byte tableACount = in.readByte();
            if (tableACount > 0) {
                // Each row is three ints, 12 bytes, so a count of 2 consumes 24 bytes.
                int[][] data = new int[tableACount][3];

                for (int i = 0; i < tableACount; i++) {
                    for (int j = 0; j < 3; j++)
                        data[i][j] = in.readInt();
                }
                // Assigned only after every row is read, so a truncated table A never replaces the
                // old one; if table B then fails, table A has already been replaced.
                GameState.tableA = data;
            }
            // Table B's count follows the last row of table A directly in the stream.
            byte tableBCount = in.readByte();
            if (tableBCount > 0) {
                    int[][] data = new int[tableBCount][3];
                    for (int i = 0; i < tableBCount; i++) {
                        for (int j = 0; j < 3; j++){
                        data[i][j] = in.readInt();
                        }
                    }
                    GameState.tableB = data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Completes at once without reading the payload.
     */
    private void markReady() {
        state = 1;
    }



    private void ensureChildren() {
        // First call: parse the children only; they are run on later calls.
        if (loadStage == 0) {
            loadStage = 1;
            ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
            DataInputStream dataIn        = new DataInputStream(inStream);
            try {
                children = readChildren(dataIn);
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure finishes the packet instead of moving on to the children.
                state = 1;
            } finally {
                DrawUtil.close(inStream);
                DrawUtil.close((InputStream) dataIn);
            }
        } else if (advanceChildren()) {
            state = 1;
        }
    }

    private void resetView() {
        state = 1;
        // Finishing this packet also releases the player from the frozen state.
        GameState.session.player.setFrozen(false);
    }

    // Sparring invitation from another player.
    private void showInvite() {
        state = 1;

        ByteArrayInputStream inputStream = new ByteArrayInputStream(payload);
        DataInputStream in = new DataInputStream(inputStream);

        try {
            byte battleType = in.readByte();
            int id = in.readInt();
            String name = in.readUTF();
            // An int and a string follow the name; they are read only to consume them.
            in.readInt();
            in.readUTF();
            // Other battle types consume the same fields but show nothing.
            if (battleType == 3){
                String question = "玩家#ffff00" + name + "#邀请你切磋，是否开始？";
                String[] buttons = new String[]{"开始", "拒绝"};
                // Both buttons carry the inviter's id, so the listener receives that id whichever
                // button is pressed.
                Object[] answers = new Object[]{new Integer(
                        id), new Integer(id)};

                Container newDialog = new ChoiceDialog(185,question,buttons,
                        answers,false);
                // MainCanvas.instance handles the button press; the dialog is tied to the current
                // activePursuit.
                newDialog.setListener(MainCanvas.instance);
                newDialog.setOwner(MainCanvas.activePursuit);



            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.close(inputStream);
            DrawUtil.close((InputStream) in);
        }
    }

    private void readSettings() {
        state = 1;

        ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
        DataInputStream dataIn        = new DataInputStream(inStream);
        try {
            // The leading byte and the int after difficulty are read and discarded to keep the
            // later fields aligned.
            dataIn.readByte();
            GameState.difficulty = dataIn.readByte();
            dataIn.readInt();
            GameState.speed = dataIn.readByte();
            GameState.volume = dataIn.readByte();
            GameState.quality = dataIn.readByte();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.close(inStream);
            DrawUtil.close((InputStream) dataIn);
        }
    }

    private void showBindResult() {
        state = 1;

        ByteArrayInputStream   inStream = new ByteArrayInputStream(payload);
        DataInputStream dataIn   = new DataInputStream(inStream);
        try {
            // Both strings are always read, even for types that don't use them.
            byte type = dataIn.readByte();
            String some = dataIn.readUTF();
            String email = dataIn.readUTF();
            if (type == 2) {
                MainCanvas.instance.showMessage("确认邮件已发到您的邮箱，请登录确认。");
            } else if (type == 1) {
                // For type 1 the message appears only when DrawUtil.checkPair accepts the two
                // strings; types other than 1 and 2 show nothing.
                if (DrawUtil.checkPair(some, email)) {
                    MainCanvas.instance.showMessage("绑定短信已发送成功！");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.close(inStream);
            DrawUtil.close((InputStream) dataIn);
        }
    }

    private void changeSignature() {
        state = 1;

        ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
        DataInputStream dataIn        = new DataInputStream(inStream);
        try {
            String msg = dataIn.readUTF();
            // Stored before the notice, so the notice only appears once the new signature is in
            // place.
            GameState.session.player.signature = msg;
            GameState.showNotice("修改个性签名成功！");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.close(inStream);
            DrawUtil.close((InputStream) dataIn);
        }
    }

    private void readExtra() {
        state = 1;

        ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
        DataInputStream dataIn        = new DataInputStream(inStream);
        try {
            short some =  dataIn.readShort();

            String msg = dataIn.readUTF();
            // Left for the caller to pick up; nothing is applied to game state here.
            attachment  = new Object[]{new Short(some), msg};
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.close(inStream);
            DrawUtil.close((InputStream) dataIn);
        }
    }

    private void loadBytesAndChildren() {
        if (loadStage == 0) {
            loadStage = 1;
            ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
            DataInputStream dataIn        = new DataInputStream(inStream);
            try {
                byte a = dataIn.readByte();
                byte b = dataIn.readByte();
                // The two leading bytes are kept in attachment before the children that follow
                // them are parsed.
                attachment  = new byte[]{a, b};
                children  = readChildren(dataIn);
            } catch (Exception e) {
                e.printStackTrace();
                state = 1;
            } finally {
                DrawUtil.close(inStream);
                DrawUtil.close((InputStream) dataIn);
            }
        } else if (advanceChildren()) {
            state = 1;
        }
    }

    private void applyExchange() {
        if(loadStage == 0){
            // Same two-phase flow as ensureChildren, with a success notice at the end.
            ++loadStage;
            ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
            DataInputStream dataIn        = new DataInputStream(inStream);
            try {
                children  = readChildren(dataIn);
            } catch (Exception e) {
                e.printStackTrace();
                state = 1;
            } finally {
                DrawUtil.close(inStream);
                DrawUtil.close((InputStream) dataIn);
            }
            } else if (advanceChildren()) {
            // The notice appears only once all children have finished, not when they are parsed.
            GameState.showNotice("兑换成功！");
        state = 1;
    }

    }

    // Replaces the registry of pay methods.
    private void loadItemTable() {
        state = 1;

        ByteArrayInputStream bai = new ByteArrayInputStream(payload);
        DataInputStream dain     = new DataInputStream(bai);
        try {
            // Cleared before reading, so a count of zero empties the registry and a failure
            // partway leaves only the records read so far.
            PayMethod.registry.clear();
            byte idx = dain.readByte();
            if (idx > 0) {
                for (int i = 0; i < idx; i++) {
                    PayMethod record = new PayMethod();
                    // Record layout: short opId, short moneyPay, UTF opName, an ignored short, UTF
                    // channelName, short currency, UTF opUI, byte moneyType.
                    record.opId = dain.readShort();
                    record.moneyPay = dain.readShort();
                    record.opName = dain.readUTF();
                    dain.readShort();
                    record.channelName = dain.readUTF();
                    record.currency = dain.readShort();

                    record.opUI = dain.readUTF();
                    record.moneyType = dain.readByte();
                    // Registered under the boxed opId.
                    PayMethod.register(
                            new Short(record.opId),
                            record);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = 1;
        } finally {
            DrawUtil.close(bai);
            DrawUtil.close((InputStream) dain);
        }
    }

    private void loadSubCommands() {
        if (loadStage == 0) {
            loadStage = 1;
            ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
            DataInputStream dataIn        = new DataInputStream(inStream);
            try {
                children  = readChildren(dataIn);
            } catch (Exception e) {
                e.printStackTrace();
                state = 1;
            } finally {
                DrawUtil.close(inStream);
                DrawUtil.close((InputStream) dataIn);
            }
        } else if (advanceChildren()) {
            state = 1;
        }
    }

    // Waits one frame, then until the active UI is done, and asks it to exit.
    private void enableFlag() {
        if(loadStage == 0){
            // The first call only advances the stage, so isDone is first checked on the next call.
            ++loadStage;
    }else {
        // Polled on every later call; the packet stays unfinished until the active UI reports
        // done.
        if (MainCanvas.activePursuit.isDone()) {
            state = 1;
            MainCanvas.activePursuit.exitRequested = true;
                }

            }

    }

    // Moves the player to the npc's tile, pathing step by step on screen 11.
    private void applyTile() {
        if(loadStage == 0){
            ++loadStage;
            // The first payload byte is the npc index; no other bytes are read.
            byte actorIndex = this.payload[0];
        Npc targetMover = GameState.findNpc(actorIndex);
        if (targetMover == null) {
            // An unknown npc ends the packet with no movement.
            state = 1;
            return;
        }
        int destX = targetMover.getTileX();
        int destY = targetMover.getTileY();
        Player player = GameState.session.player;
        if (player == null) {
            return;
        }
        // Outside screen 11 the player is placed directly: pixel = tile × tile size, e.g. tile 5
        // with tileW 16 gives x = 80.
        if (MainCanvas.screenState != 11) {
            player.x = destX * TileMap.tileW;
            player.y = destY * TileMap.tileH;
            player.refreshLayout();
            player.refreshSprite();
            return;
        }
        // Start of the path search is the player's current tile.
        int fromX = player.getTileX();
        int fromY = player.getTileY();

        // Make the target tile reachable while searching for a path.
        boolean prevWalkable = GameState.tileMap
                .isPassable(destX, destY);
        // The npc is hidden and its tile marked passable only for the search, so a path can end on
        // the tile the npc occupies; both are restored right after.
        boolean prevVisible = targetMover.isHidden();
        targetMover.setHidden(true);
        GameState.tileMap.setPassable(destX, destY, true);
        byte[] path = GameState.tileMap.findPath(fromX, fromY, destX, destY);
        targetMover.setHidden(prevVisible);
        GameState.tileMap.setPassable(destX, destY, prevWalkable);
        if (path != null && path.length > 1) {
            // A path of n entries yields n - 1 step children built from path[0] to path[n - 2];
            // e.g. 4 entries give 3 steps and the last entry is not used.
            children = new Packet[path.length - 1];
            for (int i = path.length - 2; i >= 0; --i) {
                // Each step packet is built from the player's code and type, one path byte and the
                // fixed value 4.
                children[i] = createPacket(player.code, path[i], (byte) 4,
                        player.type);
            }
        } else {
            // With no path, or a single-entry path, the player is placed on the target tile
            // directly.
            player.x = destX * TileMap.tileW;
            player.y = destY * TileMap.tileH;
            // A moving player only gets its sprite refreshed, and the method returns before
            // refreshLayout.
            if (player.isMoving()) {
                player.refreshSprite();
                return;
            }
            player.refreshLayout();
        }
    } else if(advanceChildren()) {
        // Button 5 is reset to state 0 once every step packet has finished.
        TileMap.buttons[5].setState(0);
        state = 1;
    }
    }

    public static Packet ofByte(byte value) {
        // Builds a packet of type -113 whose payload is the single byte given.
        Packet packet = new Packet((short) -113);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream dataOut        = new DataOutputStream(outStream);
        try {
            dataOut.writeByte(value);
            packet.payload = outStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // If the write fails the packet is returned with a null payload.
            return packet;
        } finally {
            DrawUtil.close(outStream);
            DrawUtil.close(dataOut);
        }
        return packet;
    }

    private void applyCommand() {
        state = 1;
        ByteArrayInputStream bai = new ByteArrayInputStream(payload);
        DataInputStream dain     = new DataInputStream(bai);
        try {
            short id = dain.readShort();
            byte some = dain.readByte();
            byte type = dain.readByte();
            byte al = dain.readByte();
            int x = dain.readInt();
            // The same five fields are written back into a new packet, which is pushed as a
            // screen.
            Packet mc = encodeShortBytesInt(id, some, type, al, x);
            MainCanvas.instance.pushScreen(true, mc);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.close(bai);
            DrawUtil.close((InputStream) dain);
        }
    }

    // Resets the player and queues the received actions.
    private void loadBoardItems() {
        state = 1;

        ByteArrayInputStream bytearrinput = new ByteArrayInputStream(payload);
        DataInputStream in                = new DataInputStream(bytearrinput);
        try {
            // The player is aligned to its tile and redrawn before any received actions are
            // queued.
            GameState.session.player.snapToTile();
            GameState.session.player.refreshLayout();
            GameState.session.player.refreshSprite();
            // Each record is 5 bytes: a short id followed by three bytes.
            short count = in.readShort();
            if (count>0) {
                for (int i = 0; i < count; i++) {
                    short id = in.readShort();
                    byte some1 =in.readByte();
                    byte some2 =in.readByte();
                    byte x = in.readByte();
                    Packet go=ofByte(some1);
                    GameState.session.player.pendingActions.addElement(go);
                    // A step packet goes between records but not after the last one, so a count of
                    // 3 queues ofByte, step, ofByte, step, ofByte.
                    if(i<count-1) {
                        // Arguments are passed as id, the second byte, the third byte, the first
                        // byte and -1, in a different order from the one they are read in.
                        Packet mc = createStepPacket((short) id, some2, x, some1, -1);
                      GameState.session.player.pendingActions.addElement(mc);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.close(bytearrinput);
            DrawUtil.close((InputStream) in);

        }
    }

    private void loadNestedCommands() {
        if (loadStage == 0) {
            loadStage = 1;
            ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
            DataInputStream dataIn        = new DataInputStream(inStream);
            try {
                // A count of zero or a negative count leaves children null.
                byte count = dataIn.readByte();
                if (count > 0) {
                    children = new Packet[count];
                    for (byte i = 0; i < count; i++) {
                        // read consumes each child from the same stream, so the children sit back
                        // to back inside this payload.
                        children[i] = read(dataIn);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DrawUtil.close(inStream);
                DrawUtil.close((InputStream) dataIn);
            }
        } else if (advanceChildren()) {
            state = 1;
        }
    }

    // Option list with a trailing back button.
    private void showChoiceDialog() {
        state = 1;

        ByteArrayInputStream bytearrinput = new ByteArrayInputStream(payload);
        DataInputStream in                = new DataInputStream(bytearrinput);
        try {
            String title = in.readUTF();
            byte optionCount = in.readByte();
            if (optionCount > 0) {
                // One extra slot in each array holds the back button after the server options.
                String[] buttonText = new String[optionCount + 1];
                String[] values  = new String[optionCount + 1];
                Object[] linkData = new Object[optionCount + 1];
                for(int i = 0 ; i < optionCount ; ++i){
                    buttonText[i]= in.readUTF();
                    values[i]= in.readUTF();
                    // Each option ends with a byte-length-prefixed block of raw bytes, read in
                    // full.
                    int temp = in.readByte();
                    byte[] Path= new byte[temp];
                    in.readFully(Path);
                    // Link data pairs the option's value string with its byte block.
                    linkData[i] =new Object[]{values[i],Path};
                }
                buttonText[optionCount] = "返回";

                // The back button has no link data, and its entry in values stays null.
                linkData[optionCount] = null;
                // Dialog 151 is built with an empty second text and is then handled by
                // MainCanvas.instance.
                Container dialog = new ChoiceDialog(151, title, "", buttonText,
                        linkData,true);
                dialog.setListener(MainCanvas.instance);
                dialog.closeAndUnstack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.close(bytearrinput);
            DrawUtil.close((InputStream) in);

        }
    }

    private void loadServerConfig() {
        state = 1;
        ByteArrayInputStream bais = new ByteArrayInputStream(payload);
        DataInputStream dais      = new DataInputStream(bais);
        try {
            // Layout: short serverId, short config length, that many config bytes, int sessionKey,
            // then a trailing short that is read and ignored.
            GameState.serverId = dais.readShort();
            int cfgLen = dais.readShort();
            // A zero or negative length skips applySettings and reads no config bytes.
            if (cfgLen > 0) {
                byte[] cfg = new byte[cfgLen];
                dais.readFully(cfg);
                GameState.applySettings(cfg);
            }
            GameState.sessionKey = dais.readInt();
            // Runs only after sessionKey is stored.
            GameState.refreshServerInfo();
            dais.readShort();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.close(bais);
            DrawUtil.close((InputStream) dais);
        }
    }

    private void applyLogin() {
        state = 1;
        ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
        DataInputStream dataIn        = new DataInputStream(inStream);
        try {
            // Layout: step byte, two strings, then a counted list of strings that is read and
            // discarded.
            byte step = dataIn.readByte();
            String msg = dataIn.readUTF();
            String msg2 = dataIn.readUTF();
            byte count = dataIn.readByte();
            for (int i = 0; i < count; i++) {
                 dataIn.readUTF();
            }
            // A step of 0 reports result 5 to the account form's callback and returns before any
            // credentials are stored.
            if (step == 0){
                AccountForm.instance.callback.onResult(
                        AccountForm.instance.callback,5);
                    return;
            }
            // The two strings are kept as the login name and password.
            GameState.loginName  = msg;
             GameState.loginPassword   = msg2;
            GameState.loginState = 1;
            GameState.onLoginComplete();
            // Clears the pending login after completion, then switches the display back to the
            // game canvas and sends command 6.
            GameState.pendingLogin = null;
            MainMIDlet.display.setCurrent(
                    MainCanvas.instance);
            MainCanvas.sendCommand((byte) 6);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.close(inStream);
            DrawUtil.close((InputStream) dataIn);
        }
    }

    // Rich text with link images, shown in a dialog.
    private void showListDialog() {
        state = 1;

        ByteArrayInputStream bytearrinput = new ByteArrayInputStream(payload);
        DataInputStream in                = new DataInputStream(bytearrinput);
        try {
            byte linkCount = in.readByte();
            int[][] images = null;
            String[] links = null;
            // With no links, null arrays are passed to bindLinkImages.
            if (linkCount > 0) {
                images = new int[linkCount][];
                links = new String[linkCount];
                for (int i = 0; i < linkCount; i++) {
                    images[i] = new int[4];
                    // Wire order per link: byte, int, the link string, byte, short; the string
                    // sits between the second and third image fields.
                    images[i][0] = in.readByte();
                    images[i][1] = in.readInt();
                    links[i]=in.readUTF();
                    images[i][2] = in.readByte();
                    images[i][3]=in.readShort();
                }
            }
            String body = in.readUTF();
            RichText text = new RichText(body);
            ChatMessage.bindLinkImages(text, links, images);
            // Dialog 145 has a single back button.
            Container dialog = new ChoiceDialog(145,text,new String[]{"返回"},true);
            dialog.setListener(MainCanvas.instance);
            dialog.closeAndUnstack();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.close(bytearrinput);
            DrawUtil.close((InputStream) in);

        }
    }

    // Adds an npc and its message resources.
    private void showUnitStrings() {
        state = 1;

        ByteArrayInputStream bytearrinput = new ByteArrayInputStream(payload);
        DataInputStream in                = new DataInputStream(bytearrinput);
        try {

            // Npc.load reads the npc's own fields from the rest of the payload.
            Npc npc=Npc.load(in);
            GameState.addNpc(npc);
            npc.refresh();
       // An npc without a script gets its single message key npcKey + ".s"; otherwise every
       // message from its behavior is added.
       if (npc.getBehavior().script == null) {
                GameState.addMessage(npc.npcKey + ".s");
       }else{
                 Vector msgs = npc.getBehavior().getMessages();
                if (msgs != null) {
                    for (int i = 0; i < msgs.size(); i++) {
                            GameState.addMessage((String) msgs.elementAt(i));
                       }
             }
           }
            // The last argument is true only when the npc's facing is 0.
            npc.place(0, 0, -1, npc.getFacing() == 0);

            // The mini map is refreshed in every map mode except 2.
            if (GameState.mapMode != 2) {
                GameState.tileMap.updateMiniMap();
        }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.close(bytearrinput);
            DrawUtil.close((InputStream) in);

        }
    }

    private void selectMenu() {
        state = 1;
        // Only the first payload byte is used as the flag.
        GameState.setFlag(payload[0]);
        if (GameState.mapMode != 2) {
            GameState.tileMap.updateMiniMap();
        }
    }


    private void readCustom() {
        state = 1;

        ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
        DataInputStream dataIn        = new DataInputStream(inStream);
        try {
            // Stored for the caller; nothing is applied here.
            attachment = GuildRecord.readDetail(dataIn);
        } catch (Exception e) {
            e.printStackTrace();
            state = 1;
        } finally {
            DrawUtil.close(inStream);
            DrawUtil.close((InputStream) dataIn);
        }
    }

    /** Tax rate changed: updates screen 141 if it is open. */
    private void applyTaxRate() {
        state = 1;
        // Reads a short from payload bytes 0 and 1.
        short rate = DrawUtil.readShort(payload, 0);
        Container screen   = MainCanvas.instance.getScreen(141);
        // Screen 141 is updated only if it is open, but the notice is shown either way.
        if (screen != null) {
            GuildInfoScreen board = (GuildInfoScreen) screen;
            board.guild.rank = rate;
            board.refresh();
        }
        GameState.showNotice("税率修改成功！");
    }

    private void applyGridCells() {
        if(loadStage == 0){
            ++loadStage;

        ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
        DataInputStream in = new DataInputStream(inStream);
        try {
            GuildRecord g = GameState.session.player.party;
            // index, type and grade are always read, so the stream stays aligned even when the
            // player has no party.
            int index = in.readByte();
            int type = in.readByte();
             byte grade = in.readByte();
            if (g != null) {
                g.keys[index] = (byte) type;
                g.values[index] = (byte) grade;
            }
            // Skips three ints (12 bytes), then count pairs of ints; a count of 2 skips 16 more
            // bytes.
            in.readInt();
            in.readInt();
            in.readInt();
            int count = in.readByte();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    in.readInt();
                    in.readInt();
                }
            }
            int count2 = in.readByte();
            if (count2 > 0) {
                // Child packets follow the skipped data and run on later calls.
                children = new Packet[count2];
                for (byte i = 0; i < count2; i++) {
                    children[i] = read(in);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = 1;
        } finally {
            DrawUtil.close(inStream);
            DrawUtil.close((InputStream) in);
        }
    }  else if(advanceChildren()) {
        // Once every child has finished, the current screen is refreshed before the packet is
        // marked done.
        MainCanvas.instance.refreshScreen();
            state = 1;
    }
    }

}
