/*
 * Runs one shared text-entry form for sending chat, either on a chosen channel or as a whisper to
 * one player. The static block builds the form, its commands and its choice groups once, and
 * openChannel and openWhisper reset that single instance and return it for display. On OK the text
 * becomes a chat message packet that is either queued or pushed to the canvas. The insert commands
 * open pickers, and what is picked is appended to the shared text field as an escape code. Every
 * command path ends by showing the canvas again.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

public final class ChatForm extends Form implements ActionHandler, CommandListener {
   /**
    * A targetId of -1 with a null name marks a channel message; openWhisper fills in both.
    */
   private int targetId = -1;
   private String targetName = null;
   private static ChatForm instance = null;
   private static TextField messageInput = new TextField("", "", 20, TextField.ANY);
   private static Command okCommand = new Command("确定", Command.OK, 1);
   private static Command insertEmojiCommand = new Command("插入表情", Command.BACK, 1);
   private static Command insertItemCommand = new Command("插入物品", Command.BACK, 1);
   private static Command insertTaskCommand = new Command("插入任务", Command.BACK, 1);
   private static Command cancelCommand;
   private static byte[] channelIds;
   private static ChoiceGroup channelChoice;
   private static ChoiceGroup hornChoice;
   private Container pickerPanel = null;
   private ItemGrid iconGrid = null;

   private ChatForm(String title) {
      super(title);
   }

   /**
    * A channel of 0 reuses the last channel sent on. Here the horn choice is cleared and always
    * shown, whatever cards the player holds.
    */
   public static ChatForm openChannel(UiComponent source, int channel) {
      instance.targetId = -1;
      instance.targetName = null;
      instance.deleteAll();
      instance.append(messageInput);
      hornChoice.setSelectedIndex(0, false);
      instance.append(hornChoice);
      instance.append(channelChoice);
      if (channel == 0) {
         channel = GameState.lastChannel;
      }

      instance.selectChannel(channel);
      instance.setTitle("聊天");
      messageInput.setString("");
      return instance;
   }

   public static ChatForm openWhisper(UiComponent source, int targetId, String targetName) {
      instance.targetId = targetId;
      instance.targetName = targetName;
      // The other party becomes a recent contact (最近联系人); the list is made here when the
      // contacts window has not made it yet.
      if (GameState.session.player.petList == null) {
         GameState.session.player.petList = new FriendListScreen((byte)0);
      }
      PlayerUnit contact = new PlayerUnit();
      contact.code = targetId;
      contact.label = targetName;
      GameState.session.player.addToPetList(contact);
      instance.deleteAll();
      // Channel 5 is selected even though the channel group is not added to the form, because
      // commandAction still reads the channel from channelChoice's selected index.
      instance.selectChannel(5);
      instance.setTitle("对" + targetName + "说:");
      instance.append(messageInput);
      messageInput.setString("");
      hornChoice.setSelectedIndex(0, false);
      // The horn choice is shown only while the player holds special cards.
      if(GameState.session.player.sumSpecialCards()>0) {
    	  instance.append(hornChoice);
      }
      return instance;
   }

   /**
    * Maps a channel id to its position in channelIds. An id that is not listed leaves the
    * selection and the title as they were. Both openers set their own title afterwards, so the
    * title set here is replaced.
    */
   private void selectChannel(int channel) {
      for(int index = 0; index < channelIds.length; ++index) {
         if (channelIds[index] == channel) {
            channelChoice.setSelectedIndex(index, true);
            this.setTitle(ChatMessage.channelNames[channel]);
            return;
         }
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == okCommand) {
         String text;
         // Null or empty text sends nothing, but the display still returns to the canvas below.
         if ((text = messageInput.getString()) != null && text.length() > 0) {
            // List position i maps to channel channelIds[i], so position 4 sends on channel 5. The
            // value is stored so the next openChannel with 0 starts on it.
            byte channel = GameState.lastChannel = channelIds[channelChoice.getSelectedIndex()];
            // The horn flag is 1 only when the box is ticked and the player still holds special
            // cards at the moment of sending.
            boolean useHorn = GameState.session.player.sumSpecialCards() > 0 && hornChoice.isSelected(0);
            ChatMessage message = ChatMessage.create(channel, text, this.targetId, this.targetName, (byte)(useHorn ? 1 : 0));
            Packet packet = Packet.encodeItem(message);
            // Unless the map has flag bit 0, the packet is handed to the canvas screen stack
            // instead of waiting for the next poll.
            if (GameState.tileMap.isFlagOneSet()) {
               GameState.queuePacket(packet);
            } else {
               MainCanvas.instance.pushScreen(false, packet);
            }
         }
      } else if (command == insertItemCommand) {
         EquipScreen equipScreen;
         (equipScreen = new EquipScreen(68)).setListener((ActionHandler) equipScreen);
         equipScreen.closeAndUnstack();
      } else if (command == insertEmojiCommand) {
         this.showEmojiPicker();
      } else if (command == insertTaskCommand) {
         TaskScreen taskScreen;
         (taskScreen = new TaskScreen(71)).setListener((ActionHandler) taskScreen);
         taskScreen.closeAndUnstack();
      }

      // Reached after every command, cancel included, so any picker opened above is shown over the
      // canvas, not over this form.
      MainMIDlet.display.setCurrent(MainCanvas.instance);
   }

   /**
    * The panel and grid are built once and reused on later calls. getSprites must return at least
    * one sprite with an image, because that first image sets every cell to its size plus 2. The
    * grid is centered on the full-screen panel: for example, a screen 240 wide and a grid 132 wide
    * give posX (240 - 132) / 2 = 54.
    */
   private void showEmojiPicker() {
      if (this.pickerPanel == null) {
         this.pickerPanel = new Container(130);
         this.pickerPanel.posX = 0;
         this.pickerPanel.posY = 0;
         this.pickerPanel.setWidth(MainCanvas.screenWidth);
         this.pickerPanel.setHeight(MainCanvas.screenHeight);
         this.iconGrid = new ItemGrid(6, 3);
         Emotion[] sprites = GameState.getSprites();
         this.iconGrid.setItems(sprites, 0);
         this.iconGrid.cellWidth = sprites[0].image.getWidth() + 2;
         this.iconGrid.cellHeight = sprites[0].image.getHeight() + 2;
         this.iconGrid.setWidth(this.iconGrid.getContentWidth());
         this.iconGrid.setHeight(this.iconGrid.getContentHeight());
         this.iconGrid.posX = (this.pickerPanel.getWidth() - this.iconGrid.getWidth()) / 2;
         this.iconGrid.posY = (this.pickerPanel.getHeight() - this.iconGrid.getHeight()) / 2;
         this.pickerPanel.addItem(this.iconGrid);
         this.pickerPanel.selected = true;
      }

      this.pickerPanel.setListener(this);
      this.pickerPanel.closeAndUnstack();
   }

   // Appends "\b" followed by the code as at least two hex digits, if it fits
   public static void insertByteCode(int code) {
      String hex;
      // For example, code 10 gives "a", which is padded to "0a", so "\b0a" is appended. Codes
      // above 255 keep all of their digits.
      if ((hex = Integer.toHexString(code)).length() < 2) {
         hex = '0' + hex;
      }

      // The 2 counts the backslash and the letter. If the result would pass the field's maximum
      // size, nothing is inserted.
      if (hex.length() + 2 + messageInput.getString().length() <= messageInput.getMaxSize()) {
         messageInput.insert("\\b" + hex, messageInput.getString().length());
      }

   }

   // Appends "\m" followed by the code as at least four hex digits, if it fits
   public static void insertItemCode(int code) {
      String hex;
      // The empty loop pads with leading zeros, so 0x1f becomes "001f".
      for(hex = Integer.toHexString(code); hex.length() < 4; hex = '0' + hex) {
         ;
      }

      if (hex.length() + 2 + messageInput.getString().length() <= messageInput.getMaxSize()) {
         messageInput.insert("\\m" + hex, messageInput.getString().length());
      }

   }

   public final void handle(Container source, UiComponent item, int action) {
      // Action 0 or 8 appends "\e" plus the grid cursor as two hex digits, then falls through into
      // case 9. Picking an emoji therefore also closes the picker and shows this form again, while
      // 9 on its own only closes it. Actions 1 to 7 do nothing.
      if (source == this.pickerPanel) {
         switch(action) {
         case 0:
         case 8:
            int emojiIndex = this.iconGrid.getCursor();
            int cursorCopy = emojiIndex;
            int cursorValue = emojiIndex;
            String hex;
            if ((hex = Integer.toHexString(emojiIndex)).length() < 2) {
               hex = '0' + hex;
            }

            if (hex.length() + 2 + messageInput.getString().length() <= messageInput.getMaxSize()) {
               messageInput.insert("\\e" + hex, messageInput.getString().length());
            }
         case 9:
            this.pickerPanel.removeFromStack();
            MainMIDlet.display.setCurrent(this);
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         }
      }
   }

   public final void handle(Container source) {
   }

   static {
      cancelCommand = new Command("取消", Command.BACK, 1);
      // Each channel label is read from ChatMessage.channelNames at that channel's id, so
      // channelNames needs entries up to index 6.
      channelIds = new byte[]{1, 2, 3, 4, 5, 6};
      channelChoice = null;
      hornChoice = null;
      String[] channelLabels = new String[channelIds.length];
      for(int index = 0; index < channelLabels.length; ++index) {
         channelLabels[index] = ChatMessage.channelNames[channelIds[index]];
      }

      channelChoice = new ChoiceGroup("频道", 1, channelLabels, null);
      // Type 1 is an exclusive choice and type 2 is a multiple choice, so the horn option is a
      // checkbox read with isSelected(0).
      hornChoice = new ChoiceGroup("小喇叭", 2, new String[]{"使用"}, null);
      // The instance is built last so that the choice groups already exist when the openers append
      // them.
      instance = new ChatForm("聊天");
      instance.addCommand(okCommand);
      instance.addCommand(cancelCommand);
      instance.addCommand(insertEmojiCommand);
      instance.addCommand(insertItemCommand);
      instance.addCommand(insertTaskCommand);
      instance.setCommandListener(instance);
   }
}
