/*
 * Decodes server replies for battle, pet, market, mail and currency updates from a byte payload,
 * and builds one outgoing battle-action packet. Single-shot handlers set state to 1 first, so they
 * finish even when they return early or fail. Staged handlers decode on their first call while
 * loadStage is 0, building child packets, set inline or by read/readChildren. On later calls they
 * step those children with advanceChildren, and once it reports true they show a notice and set
 * state to 1. Decoded results are left in attachment, and nearly every handler reads
 * GameState.session.player or MainCanvas.activePursuit, so those must be set up before a packet is
 * processed.
 */
package game.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import unnamed.ConfirmDialog;
import unnamed.Container;
import unnamed.Entity;
import unnamed.GameRecord;
import unnamed.GameState;
import unnamed.GameUtil;
import unnamed.InventoryItem;
import unnamed.Item2;
import unnamed.Item3;
import unnamed.ItemSlot;
import unnamed.MailScreen;
import unnamed.MailView;
import unnamed.MarketOrderPage;
import unnamed.Model;
import unnamed.Pet;
import unnamed.Pet2;
import unnamed.Player;
import unnamed.Skill;
import unnamed.SkillEffect;
import unnamed.TileMap;
import unnamed.UiComponent;

/**
 * Represents a network packet in the game protocol.
 * Holds the packet data and the handlers that decode the various game operations.
 */
public final class Packet
{
    // ==================== Instance State ====================

    public int targetId = -1;
    public int slot = -1;
    /**
     * Raw body bytes that every handler below decodes, always reading from offset 0 in a fixed
     * field order that must match the sender's layout.
     */
    public byte[] payload;
    /**
     * Holds a handler's decoded result (a Pet2, GameRecord, MailScreen, boxed Integer or nested
     * Packet array) for whoever reads it after the packet finishes.
     */
    public Object attachment;

    /**
     * Sub-packets built during the first stage of a staged handler and then driven by
     * advanceChildren; stays null when the payload declares zero children.
     */
    private Packet[] children;
    /**
     * Set to 1 when the handler has nothing further to do, including after a decode exception, so
     * callers can stop driving this packet.
     */
    private byte state;

    /**
     * Counts calls to a staged handler; 0 means the payload has not been decoded yet, so decoding
     * happens only once even though the handler is called repeatedly.
     */
    private int loadStage;
    private int attempts;
    private int waitTicks;
    private Entity owner;

    // ==================== Constants ====================

    public static final int BUFFER_SIZE = (MainCanvas.screenWidth << 1) / 3;
    /**
     * Four times GameUtil.cellSize, computed by a left shift of 2; for example a cellSize of 16
     * gives 64.
     */
    public static final int BUFFER_SIZE2 = GameUtil.cellSize << 2;

    // ==================== Child Packet Processing ====================

    private void parseChildren()
    {
        // First call only: reads a signed child count byte followed by that many packets; a count
        // of zero or below leaves children null, and a signed byte caps the count at 127.
        if (loadStage == 0)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                byte childCount;

                if ((childCount = stream.readByte()) > 0)
                {
                    children = new Packet[childCount];

                    for (int i = 0; i < childCount; i++)
                    {
                        children[i] = read(stream);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A partial read leaves whatever children were read so far, but state 1 stops the
                // packet from being driven further.
                state = 1;
            }
            finally
            {
                // Both streams are closed in finally so they are released on success, failure and
                // the early return alike.
                GameUtil.closeQuietly(byteStream);
                GameUtil.closeQuietly((InputStream)stream);
            }

            return;
        }

        // Later calls step the children; the notice appears only once all of them report done.
        if (advanceChildren())
        {
            GameState.showNotice("装备修理完成！");
            state = 1;
        }
    }

    // ==================== Capture Pet Result ====================

    private void onCapturePetResult()
    {
        // Without an active pursuit there are no units to update, so the packet finishes at once
        // without decoding.
        if (MainCanvas.activePursuit == null)
        {
            state = 1;
            return;
        }

        if (loadStage == 0)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                // Payload layout: an 8-byte time, the acting unit slot, the captured pet slot,
                // then a result byte where 0 means failure and 1 means success; any other value
                // shows no notice.
                long time = stream.readLong();
                byte unitSlot = stream.readByte();
                byte petSlot = stream.readByte();
                byte result = stream.readByte();
                Vector items = new Vector();
                // Child order matters because the children are advanced in array order: two byte
                // actions on the acting unit, then the timed entry; an energy change is added last
                // if that unit exists.
                items.addElement(ofBytes(unitSlot, (byte)5, (byte)0));
                items.addElement(ofBytes(unitSlot, (byte)0, (byte)-1));
                items.addElement(ofByteAndLong(unitSlot, time));

                if (result == 0)
                {
                    GameState.showNotice("抓捕宠物失败！");
                }
                else if (result == 1)
                {
                    GameState.showNotice("抓捕宠物成功！");
                    // On success the captured pet is removed from both the logic array and the
                    // display array, each bounds-checked separately because the two arrays may
                    // differ in length.
                    if (petSlot >= 0 && petSlot < MainCanvas.activePursuit.units.length)
                    {
                        MainCanvas.activePursuit.units[petSlot] = null;
                    }

                    if (petSlot >= 0 && petSlot < MainCanvas.activePursuit.displayUnits.length)
                    {
                        MainCanvas.activePursuit.displayUnits[petSlot] = null;
                    }
                }

                Pet pet;
                if ((pet = BattleScreen.findUnit(MainCanvas.activePursuit.units, unitSlot)) != null)
                {
                    // Energy cost is a twentieth of the unit's max energy, negated; the unary
                    // minus applies before the division, so a maxEnergy of 205 gives -205 / 20 =
                    // -10, truncated toward zero.
                    items.addElement(buildWithCount(unitSlot, (byte)2, -pet.maxEnergy / 20, (byte)0));
                }

                // Copies the Vector into the children array in insertion order so advanceChildren
                // processes them in the sequence built above.
                children = new Packet[items.size()];

                for (int i = 0; i < items.size(); i++)
                {
                    children[i] = (Packet)items.elementAt(i);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (advanceChildren())
        {
            state = 1;
        }
    }

    // ==================== Strengthen Result ====================

    private void onStrengthenResult()
    {
        // First call decodes a result byte (1 means success), the pet id and its new level, then
        // the nested children that follow in the same payload.
        if (loadStage == 0)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                byte result = stream.readByte();
                int petId = stream.readInt();
                byte level = stream.readByte();
                Pet2 pet;

                // If the player no longer owns that pet the packet ends at once; finally still
                // closes the streams despite the return inside try.
                if ((pet = GameState.session.player.findMinion(petId)) == null)
                {
                    state = 1;
                    return;
                }

                // The level is stored and the pet's slot refreshed before the notice, so the UI
                // already shows the new value when the message appears.
                pet.loyalty2 = level;
                ItemSlot.refreshPet(pet);

                if (result == 1)
                {
                    GameState.showNotice("宠物强化成功！");
                }
                else
                {
                    GameState.showNotice("宠物强化失败！");
                }

                children = readChildren(stream);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                state = 1;
            }
            finally
            {
                GameUtil.closeQuietly(byteStream);
                GameUtil.closeQuietly((InputStream)stream);
            }

            return;
        }

        // After all children finish, the main view is refreshed once rather than after each child.
        if (advanceChildren())
        {
            MainCanvas.instance.refreshView();
            state = 1;
        }
    }

    // ==================== Stat Read / Apply ====================

    private void readStats()
    {
        // Reads and discards a fixed 16-byte record (int, int, short, int, short); its only effect
        // is printing a stack trace if the payload is shorter than that.
        state = 1;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            stream.readInt();
            stream.readInt();
            stream.readShort();
            stream.readInt();
            stream.readShort();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            state = 1;
        }
        finally
        {
            GameUtil.closeQuietly(byteStream);
            GameUtil.closeQuietly((InputStream)stream);
        }
    }

    /**
     * Overwrites one owned pet's current stats and then its base stats, eleven shorts in this
     * exact order, then refreshes its slot; an unknown pet id ends the packet with nothing
     * changed.
     */
    private void applyItemStats()
    {
        state = 1;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            int petId = stream.readInt();
            Pet2 pet;

            if ((pet = GameState.session.player.findMinion(petId)) == null)
            {
                return;
            }

            pet.health = stream.readShort();
            pet.maxHealth = stream.readShort();
            pet.attack = stream.readShort();
            pet.defense = stream.readShort();
            pet.speed = stream.readShort();
            pet.magic = stream.readShort();
            pet.baseHealth2 = stream.readShort();
            pet.baseAttack3 = stream.readShort();
            pet.baseDefense3 = stream.readShort();
            pet.baseSpeed3 = stream.readShort();
            pet.baseMagic3 = stream.readShort();
            ItemSlot.refreshPet(pet);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            state = 1;
        }
        finally
        {
            GameUtil.closeQuietly(byteStream);
            GameUtil.closeQuietly((InputStream)stream);
        }
    }

    /**
     * Decodes a full Pet2 into attachment and, if the player holds a minion with the same id,
     * copies the skill data from that inventory slot's Item2 onto it.
     */
    private void loadItem()
    {
        state = 1;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            Pet2 pet = Pet2.readFrom(stream);
            attachment = pet;
            short slot2;

            // findMinionSlot returns -1 when the pet is not in the player's inventory, and the
            // skill copy is skipped in that case.
            if ((slot2 = GameState.session.player.findMinionSlot(pet.id)) != -1)
            {
                pet.setSkill(((Item2)GameState.session.player.getItemData(slot2)).pet);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            state = 1;
        }
        finally
        {
            GameUtil.closeQuietly(byteStream);
            GameUtil.closeQuietly((InputStream)stream);
        }
    }

    // ==================== Currency Update ====================

    private void updateTableIds()
    {
        // Payload holds four consecutive ints at byte offsets 0, 4, 8 and 12: gold, silver, copper
        // and tokens, so it must be at least 16 bytes long.
        state = 1;
        GameState.session.player.setCoinGold(GameUtil.readIntAt(payload, 0));
        GameState.session.player.setCoinSilver(GameUtil.readIntAt(payload, 4));
        GameState.session.player.setCoinCopper(GameUtil.readIntAt(payload, 8));
        GameState.session.player.setTokens(GameUtil.readIntAt(payload, 12));
    }

    // ==================== Apply Order Records ====================

    private void applyOrderRecords()
    {
        state = 1;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            DataInputStream d = stream;
            // Header: order type, page start, page total, one skipped byte, then the number of
            // order entries that follow.
            byte orderType = d.readByte();
            short pageStart = d.readShort();
            int pageTotal = d.readInt();
            d.readByte();
            byte count = d.readByte();

            // A page start of 0 means the search matched nothing; the player gets a message and no
            // page is opened.
            if (pageStart == 0)
            {
                MainCanvas.instance.showMessage("没有找到相关的订单。");
                return;
            }

            Container screen;
            MarketOrderPage page;

            // Reuses the open screen with id 116 only when it shows the same order type, clearing
            // its old entries; otherwise a fresh page is created for this type.
            if ((screen = MainCanvas.instance.findScreen(116)) != null && ((MarketOrderPage)screen).orderType == orderType)
            {
                page = (MarketOrderPage)screen;
                page.clearItems();
            }
            else
            {
                page = new MarketOrderPage(orderType);
            }

            for (int i = 0; i < count; i++)
            {
                InventoryItem item;
                (item = new InventoryItem()).itemId = d.readInt();
                item.grade = d.readByte();
                item.offsetX = d.readShort();
                item.count = d.readInt();
                item.offsetY = d.readInt();
                item.slot = d.readInt();
                item.template = new Item3();
                item.template.name = d.readUTF();
                item.template.tier = d.readShort();
                item.template.kind = d.readByte();
                item.template.rank = d.readByte();
                item.amount = d.readInt();
                item.label = d.readUTF();
                page.addOrder(item);
            }

            page.pageStart = pageStart;
            page.pageOffset = pageTotal;
            // pageCount records how many entries this reply carried, not how many were added, so
            // it matches count even if addOrder filters any.
            page.pageCount = count;

            // show is called only when the page is not already visible, so a reused page is
            // refreshed in place instead of being opened twice.
            if (!page.isShown())
            {
                page.show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            GameUtil.closeQuietly(byteStream);
            GameUtil.closeQuietly((InputStream)stream);
        }
    }

    // ==================== Supply Result ====================

    private void onSupplyResult()
    {
        if (loadStage == 0)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                // Skips an int and a short before the child count; those fields are not used by
                // this handler.
                stream.readInt();
                stream.readShort();
                byte childCount;

                if ((childCount = stream.readByte()) > 0)
                {
                    children = new Packet[childCount];

                    for (int i = 0; i < childCount; i++)
                    {
                        children[i] = read(stream);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                state = 1;
            }
            finally
            {
                GameUtil.closeQuietly(byteStream);
                GameUtil.closeQuietly((InputStream)stream);
            }

            return;
        }

        if (advanceChildren())
        {
            MainCanvas.instance.refreshView();
            GameState.showNotice("供货成功！");
            state = 1;
        }
    }

    // ==================== Purchase Result ====================

    private void onPurchaseResult()
    {
        if (loadStage == 0)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                int itemTemplateId = stream.readInt();
                // The purchased item's template id is kept boxed in attachment so it can be read
                // after the packet completes.
                attachment = new Integer(itemTemplateId);
                byte childCount;

                if ((childCount = stream.readByte()) > 0)
                {
                    children = new Packet[childCount];

                    for (int i = 0; i < childCount; i++)
                    {
                        children[i] = read(stream);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                state = 1;
            }
            finally
            {
                GameUtil.closeQuietly(byteStream);
                GameUtil.closeQuietly((InputStream)stream);
            }

            return;
        }

        if (advanceChildren())
        {
            GameState.showNotice("购买成功！");
            state = 1;
        }
    }

    // ==================== Int Result Packets ====================

    private void readIntResult()
    {
        state = 1;
        // Boxes the int at offset 0 into attachment; the payload must hold at least 4 bytes.
        int id = GameUtil.readIntAt(payload, 0);
        attachment = new Integer(id);
    }

    /**
     * Sets the three coin balances from offsets 0, 4 and 8 (tokens are left unchanged) and
     * confirms the purchase order.
     */
    private void onOrderResult()
    {
        state = 1;
        GameState.session.player.setCoinGold(GameUtil.readIntAt(payload, 0));
        GameState.session.player.setCoinSilver(GameUtil.readIntAt(payload, 4));
        GameState.session.player.setCoinCopper(GameUtil.readIntAt(payload, 8));
        GameState.showNotice("下单收购物品成功！");
    }

    // ==================== Consign Result ====================

    private void onConsignResult()
    {
        if (loadStage == 0)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                // Coin balances come first in the payload, ahead of the child count, so they are
                // applied even if reading the children later fails.
                GameState.session.player.setCoinGold(stream.readInt());
                GameState.session.player.setCoinSilver(stream.readInt());
                GameState.session.player.setCoinCopper(stream.readInt());
                byte childCount;

                if ((childCount = stream.readByte()) > 0)
                {
                    children = new Packet[childCount];

                    for (int i = 0; i < childCount; i++)
                    {
                        children[i] = read(stream);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                state = 1;
            }
            finally
            {
                GameUtil.closeQuietly(byteStream);
                GameUtil.closeQuietly((InputStream)stream);
            }

            return;
        }

        if (advanceChildren())
        {
            GameState.showNotice("寄卖物品成功！");
            state = 1;
        }
    }

    // ==================== System Message ====================

    private void onSystemMessage()
    {
        state = 1;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            // A kind byte selects the action and the UTF text is its argument; kinds other than 1
            // to 4 are read and then ignored.
            byte kind = stream.readByte();
            String text = stream.readUTF();

            if (kind == 1)
            {
                // Kind 1 turns on Player.debugMode and refreshes the tile map before showing the
                // text.
                Player.debugMode = true;
                TileMap.refresh();
                GameState.showNotice(text);
            }
            else if (kind == 2)
            {
                GameState.session.player.pendingMail = true;
            }
            else if (kind == 3)
            {
                // Kind 3 messages are suppressed while GameState.silent is set.
                if (!GameState.silent)
                {
                    MainCanvas.instance.showMessage(text);
                }
            }
            else if (kind == 4)
            {
                // Kind 4 turns sound on only for the exact, case-sensitive text "true"; any other
                // text turns it off.
                if (text.equals("true"))
                {
                    GameState.soundOn = true;
                }
                else
                {
                    GameState.soundOn = false;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            state = 1;
        }
        finally
        {
            GameUtil.closeQuietly(byteStream);
            GameUtil.closeQuietly((InputStream)stream);
        }
    }

    // ==================== Int Value ====================

    private void readIntValue()
    {
        state = 1;
        // Same decoding as readIntResult: the first 4 payload bytes become a boxed Integer in
        // attachment.
        int id = GameUtil.readIntAt(payload, 0);
        attachment = new Integer(id);
    }

    // ==================== Attachment Fetched ====================

    private void onAttachmentFetched()
    {
        if (loadStage == 0)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                // Applies the three coin balances, then builds a GameRecord keyed by the mail id
                // from a list of attachment entries that each hold an int and a byte.
                GameState.session.player.setCoinGold(stream.readInt());
                GameState.session.player.setCoinSilver(stream.readInt());
                GameState.session.player.setCoinCopper(stream.readInt());
                int mailId = stream.readInt();
                GameRecord record;
                (record = new GameRecord()).id = mailId;
                byte attachmentCount;

                if ((attachmentCount = stream.readByte()) > 0)
                {
                    for (int i = 0; i < attachmentCount; i++)
                    {
                        stream.readInt();

                        record.slots[0] = (short)stream.readByte();
                    }
                }

                attachment = record;
                children = readChildren(stream);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                state = 1;
            }
            finally
            {
                GameUtil.closeQuietly(byteStream);
                GameUtil.closeQuietly((InputStream)stream);
            }

            return;
        }

        // loadStage keeps counting on every later call; being nonzero is what keeps decoding from
        // running again.
        loadStage++;

        if (advanceChildren())
        {
            GameState.showNotice("[系统]成功获取附件！");
            state = 1;
        }
    }

    // ==================== Mail Sent ====================

    private void onMailSent()
    {
        if (loadStage == 0)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                // Same coin-then-children layout as the consign reply, but a read failure here
                // ends the packet without printing a trace.
                GameState.session.player.setCoinGold(stream.readInt());
                GameState.session.player.setCoinSilver(stream.readInt());
                GameState.session.player.setCoinCopper(stream.readInt());
                children = readChildren(stream);
            }
            catch (Exception e)
            {
                state = 1;
            }
            finally
            {
                GameUtil.closeQuietly(byteStream);
                GameUtil.closeQuietly((InputStream)stream);
            }

            return;
        }

        if (advanceChildren())
        {
            GameState.showNotice("[系统]发送邮件成功！");
            state = 1;
        }
    }

    // ==================== Mail Attachment ====================

    private void onMailAttachment()
    {
        // Reads one complete mail record and opens a MailView for it; a null record leaves
        // attachment null and opens nothing.
        state = 1;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            GameRecord record;

            if ((record = GameRecord.readFull(stream)) != null)
            {
                MailView view;
                (view = new MailView(record)).layout();

                // The guide dialog appears only when the player's mail guide flag is set and the
                // mail has a first attachment.
                if (GameState.session.player.mailGuide && record.attachments != null
                        && record.attachments[0] != null)
                {
                    UiComponent first = view.attachmentSlots[0];
                    String text = "这个是对方寄过来的附件，按菜单键吧。";
                    // Points the dialog at the bottom-center of the first attachment slot; for
                    // posX 40 and width 24, x is 40 + 12 = 52.
                    int x = first.posX + first.getWidth2() / 2;
                    int y = first.posY + first.getHeight2();
                    Container dialog;
                    (dialog = new ConfirmDialog(217, text, (MainCanvas.screenWidth - ConfirmDialog.dialogWidth) / 2,
                                MainCanvas.screenHeight / 2, x, y)).attach(view);
                    dialog.show();
                }

                attachment = record;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            GameUtil.closeQuietly(byteStream);
            GameUtil.closeQuietly((InputStream)stream);
        }
    }

    // ==================== Item List ====================

    private void readItemList()
    {
        state = 1;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            // Header: mail kind, a total, the page total and the number of records; the screen is
            // built before the records are read.
            byte kind = stream.readByte();
            short attribute = stream.readShort();
            short total = stream.readShort();
            byte count = stream.readByte();
            MailScreen screen;
            (screen = new MailScreen(kind)).total = attribute;
            screen.pageOffset = total;
            screen.pageCount = count;

            for (int i = 0; i < count; i++)
            {
                GameRecord record;

                // Records that readSimple returns as null are skipped, so the screen can end up
                // holding fewer mails than count.
                if ((record = GameRecord.readSimple(stream)) != null)
                {
                    screen.addMail(record);
                }
            }

            attachment = screen;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            GameUtil.closeQuietly(byteStream);
            GameUtil.closeQuietly((InputStream)stream);
        }
    }

    // ==================== Item Use ====================

    private void onItemUse()
    {
        if (MainCanvas.activePursuit == null)
        {
            state = 1;
            return;
        }

        if (loadStage == 0)
        {
            loadStage++;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
            DataInputStream stream = new DataInputStream(byteStream);

            try
            {
                // Payload: time, acting unit slot, target slot, one skipped byte, then a count of
                // nested packets.
                long time = stream.readLong();
                byte unitSlot = stream.readByte();
                byte itemSlot = stream.readByte();
                stream.readByte();
                byte length = stream.readByte();
                Packet[] list = null;

                if (length > 0)
                {
                    list = new Packet[length];

                    for (int i = 0; i < length; i++)
                    {
                        list[i] = read(stream);
                    }
                }

                // The nested packets are kept in attachment, not in children, and are handed to
                // readSettingsAndFinish only after the children built below have all finished.
                attachment = list;
                Vector items = new Vector();

                // Chooses action 3 for an odd slot below 10 or an even slot of 10 or more, and
                // action 5 otherwise: slot 3 or 12 gives 3, slot 4 or 11 gives 5.
                if ((unitSlot >= 10 && unitSlot % 2 == 0) || (unitSlot < 10 && unitSlot % 2 == 1))
                {
                    items.addElement(ofBytes(unitSlot, (byte)3, (byte)0));
                }
                else
                {
                    items.addElement(ofBytes(unitSlot, (byte)5, (byte)0));
                }

                Pet pet;

                // The target is reworked only if the slot is in range, occupied and active; types
                // 2 and 4 rebuild their model from dnaData, and any other type has its status
                // shown.
                if (itemSlot >= 0 && itemSlot < MainCanvas.activePursuit.displayUnits.length
                        && (pet = MainCanvas.activePursuit.displayUnits[itemSlot]) != null && pet.isActive())
                {
                    switch (pet.type)
                    {
                        case 2:
                            pet.setModel(Model.createFromBytesFlag(pet.dnaData, true));
                            break;
                        case 4:
                            pet.setModel(Model.createCharacter(pet.dnaData, true));
                            break;
                        default:
                            BattleScreen.showUnitStatus(pet);
                    }

                    // An extra action on the target is queued only in this case, between the
                    // acting unit's first action and its closing entries.
                    items.addElement(ofBytes(itemSlot, (byte)0, (byte)0));
                }

                items.addElement(ofBytes(unitSlot, (byte)0, (byte)-1));
                items.addElement(ofByteAndLong(unitSlot, time));
                children = new Packet[items.size()];

                for (int i = 0; i < items.size(); i++)
                {
                    children[i] = (Packet)items.elementAt(i);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return;
        }

        if (advanceChildren())
        {
            // attachment still holds the nested packet array from the first stage, since nothing
            // in this handler replaces it in between.
            readSettingsAndFinish((Packet[])attachment);
            state = 1;
        }
    }

    // ==================== Pet Update ====================

    private void applyPetUpdate()
    {
        state = 1;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
        DataInputStream stream = new DataInputStream(byteStream);

        try
        {
            // Fixed layout of twelve fields; all are read before the pursuit check so the stream
            // position is correct even though the result may be discarded.
            byte unitSlot = stream.readByte();
            byte stat1 = stream.readByte();
            byte stat2 = stream.readByte();
            short hp = stream.readShort();
            short maxHp = stream.readShort();
            short ap = stream.readShort();
            byte kind = stream.readByte();
            int maxEnergy = stream.readInt();
            int energy = stream.readInt();
            short tick = stream.readShort();

            if (MainCanvas.activePursuit == null)
            {
                return;
            }

            Pet pet;

            if ((pet = MainCanvas.activePursuit.getUnitAt((int)unitSlot)) == null)
            {
                return;
            }

            // The incoming limits replace the unit's maxima, and current values are clamped down
            // to them: a health of 150 against a new maximum of 120 becomes 120.
            pet.maxHealth = maxEnergy;
            pet.health = pet.health > pet.maxHealth ? pet.maxHealth : pet.health;
            pet.maxEnergy = energy;
            pet.energy = pet.energy > pet.maxEnergy ? pet.maxEnergy : pet.energy;
            pet.tickInterval = tick;
            SkillEffect effect;
            (effect = new SkillEffect(stat1, ap)).duration = hp * 1000;
            effect.maxUses = maxHp;
            effect.interval = kind;

            // stat2 picks the operation: 0 adds or replaces the buff, 1 removes it; other values
            // change only the unit's limits and tick interval.
            if (stat2 == 0)
            {
                pet.setBuff(effect);
            }
            else if (stat2 == 1)
            {
                byte key = stat1;
                Pet owner = pet;

                if (pet.buffs != null)
                {
                    // Buffs are keyed by a boxed Byte, so removal must use the same Byte form of
                    // stat1 to match the stored key.
                    owner.buffs.remove(new Byte(key));
                }
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            GameUtil.closeQuietly(byteStream);
            GameUtil.closeQuietly((InputStream)stream);
        }
    }

    // ==================== Create ====================

    public static Packet create(byte b1, byte b2, long l, Skill skill, Packet[] cs1)
    {
        // Passes the skill's name, range type, sub types and damage range to buildExtended in that
        // order; skill must not be null.
        return buildExtended(b1, b2, skill.name, skill.rangeType, skill.subTypeW, skill.subTypeX, skill.subTypeY, skill.minDamage, skill.maxDamage, l, cs1);
    }

    // ==================== Build Packet ====================

    public static Packet buildPacket(long time, byte unitSlot, byte actionIdx, int targetId, String actionData, byte[] choices, short skillType, int param1, int param2, int param3, int param4)
    {
        // Payload is time, unit slot, action index, target id, UTF action data, a length-prefixed
        // choices array, skill type and four int params; for action data "ab" and 3 choices that
        // is 40 bytes.
        Packet packet = new Packet((short)117);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteStream);

        try
        {
            stream.writeLong(time);
            stream.writeByte((int)unitSlot);
            stream.writeByte((int)actionIdx);
            stream.writeInt(targetId);
            stream.writeUTF(actionData);
            // The length is written as one byte, so a choices array longer than 255 entries would
            // not be read back correctly.
            stream.writeByte(choices.length);
            stream.write(choices);
            stream.writeShort((int)skillType);
            stream.writeInt(param1);
            stream.writeInt(param2);
            stream.writeInt(param3);
            stream.writeInt(param4);
            // Only the unit slot is copied into slot and targetId; the targetId argument is sent
            // inside the payload.
            packet.slot = (int)unitSlot;
            packet.targetId = (int)unitSlot;
            packet.payload = byteStream.toByteArray();
            return packet;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // An IOException, such as writeUTF rejecting action data longer than 65535 encoded
            // bytes, makes this method return null, so callers must check for it.
            return null;
        }
        finally
        {
            GameUtil.closeQuietly(byteStream);
            GameUtil.closeQuietly(stream);
        }
    }

}
