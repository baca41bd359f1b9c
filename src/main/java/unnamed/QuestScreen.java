/*
 * Shows a capped list of chat messages above a send button and routes the confirm action to the
 * chat forms or to pop-up menus. Confirm (action 0) either opens a ChatForm for this mode or, for
 * a selected message whose sender id exceeds 10000, opens an action menu of dialog type 65. The
 * first entry of that menu, whose branch lists the message's linkData, opens a second menu of type
 * 73; its picks either show a cached RichText or send a packet. ChatMessage.cache is cleared
 * whenever these menus are left or closed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

public final class QuestScreen extends Container
	implements ActionHandler
{
	/**
	 * Indexes GameState.overlayIcons and also selects the confirm behaviour: 5 opens a whisper, 7
	 * never opens a form through action 0, and other values open a channel form.
	 */
	public int mode;
	public static ChatForm currentScreen = null;
	private String title;
	private ScrollableItemList messageList;
	private Button sendButton;
	private int maxMessages;

	public QuestScreen(int mode, String title)
	{
		super(63);
		messageList = new ScrollableItemList();
		sendButton = null;
		maxMessages = 10;
		this.mode = mode;
		this.title = title;
		// The mode indexes GameState.overlayIcons directly, so it must be in range for that array.
		hoverIcon = icon = GameState.overlayIcons[mode];
		label = title;
		fillColor = 4076587;
		sendButton = new Button(GameState.sendHintText);
		setCaptionText("\u53D1\u9001", "\u8FD4\u56DE");
		borderColors = (new int[] {
			4076587, 10324853, 4076587, 7759189
		});
		setListener(this);
	}

	/**
	 * The list is inset on every side by borderColors.length pixels (4) and stops one font height
	 * above the bottom to leave room for the caption row. The button width is the font width times
	 * the literal's length plus 8, so 8 characters at width 12 give 104.
	 */
	public final void layout()
	{
		messageList.frameColor = 10132122;
		messageList.posX = borderColors.length;
		messageList.posY = borderColors.length;
		messageList.setWidth(getWidth() - 2 * messageList.posX);
		messageList.setHeight(getHeight() - 2 * messageList.posY - Math.max(GameState.font.getHeight(), GameState.font.getHeight()));
		addItem(messageList);
		sendButton.setEnabled(true);
		sendButton.setWidth(GameState.font.getWidth() * "\u6309ok\u952E\u53D1\u9001\u4FE1\u606F".length() + 8);
		sendButton.setHeight(GameState.font.getHeight() + 8);
		sendButton.posX = (getWidth() - sendButton.getWidth()) / 2;
		sendButton.posY = messageList.posY + messageList.getHeight() + (getHeight() - messageList.getHeight()) / 2 - sendButton.getHeight() / 2;
		addItem(sendButton);
		
	}

	public final void tick()
	{
		super.tick();
		// While the button's key chain is enabled, its border alternates between two colours
		// depending on whether frameCounter has reached 8.
		if(sendButton.isKeyChainEnabled())
			sendButton.borderColor = frameCounter >= 8 ? 1993044 : 995618;
	}

	public final void paint(Graphics g, int xOffset, int yOffset)
	{
		paintFill(g);
		paintItems(g, xOffset, yOffset);
		// The border leaves out the bottom strip one font height tall, and renderCaptions draws
		// there last so the captions stay on top.
		UiComponent.drawBorderColors(g, borderColors, xOffset, yOffset, getWidth(), getHeight() - GameState.font.getHeight());
		renderCaptions(g);
	}

	/**
	 * In mode 5 the whisper goes to the other party of the selected message: the sender, or
	 * subType and targetName when the player sent it. Nothing happens without a selection.
	 */
	private void refresh()
	{
		if(mode == 5)
		{
			ChatMessage msg = (ChatMessage)messageList.getSelectedItem();
			if(msg == null)
				return;
			if(msg.senderId != GameState.session.player.code)
				currentScreen = ChatForm.openWhisper(this, msg.senderId, msg.senderName);
			else
				currentScreen = ChatForm.openWhisper(this, msg.subType, msg.targetName);
		} else
		{
			currentScreen = ChatForm.openChannel(this, mode);
		}
		MainMIDlet.display.setCurrent(currentScreen);
	}

	public final void handleKey(int key)
	{
		// Keys 50 and 1002, pressed while the send button has focus, let the list run onExit
		// before the normal key handling.
		if(getFocusTarget() == sendButton && (key == 50 || key == 1002))
			messageList.onExit();
		super.handleKey(key);
		switch(key)
		{
		case 52: // '4'
		case 54: // '6'
		case 1000: 
		case 1001: 
			((HorizontalMenu)container).setActive(true);
			container.handleKey(key);
			break;

		default:
			break;
		}
	}

	public final void handle(Container container, UiComponent component, int action)
	{
		if(container == this)
		{
			switch(action)
			{
			case 0: // '\0'
				// When the send button is active, confirm opens the form. Otherwise, and always in
				// mode 7, it acts on the selected message.
				if(mode != 7 && this.sendButton.isKeyChainEnabled())
				{
					this.refresh();
					break;
				}
				ChatMessage msg = (ChatMessage)this.messageList.getSelectedItem();
				if(msg != null && msg.senderId > 10000)
				{
					int senderId = msg.senderId;
					Vector labels = new Vector();
					Vector data = new Vector();
					labels.addElement("\u9644\u4EF6\u4FE1\u606F");
					data.addElement(msg);
					// Entries aimed at another player appear only when the sender is not the
					// player, and the last two optional entries depend on isCurrent and
					// isExtended.
					if(senderId != GameState.session.player.code)
					{
						labels.addElement("\u79C1\u804A");
						labels.addElement("\u53D1\u9001\u90AE\u4EF6");
						labels.addElement("\u73A9\u5BB6\u8D44\u6599");
						labels.addElement("\u52A0\u4E3A\u597D\u53CB");
						labels.addElement("\u62D6\u9ED1\u540D\u5355");
						if(GameState.session.player.isCurrent() || !GameState.session.player.isExtended())
							labels.addElement("\u9080\u8BF7\u5165\u961F");
						if(!GameState.session.player.isExtended())
							labels.addElement("\u7533\u8BF7\u5165\u961F");
					}
					labels.addElement("\u8FD4\u56DE");
					// The dialog needs one data entry per label so its parallel lists line up, and
					// every entry carries the same message.
					for(int i = 1; i < labels.size(); i++)
						data.addElement(msg);

					Container popup = new ChoiceDialog(65, labels, data, true);
					popup.setListener(this);
					popup.closeAndUnstack();
					return;
				}
				break;

			case 8: // '\b'
				refresh();
				return;

			case 9: // '\t'
				dismiss();
				break;

			default:
				break;
			}
			return;
		}
		switch(container.defaultType)
		{
		default:
			break;

		case 65: 
			handleMenuResult((ChoiceDialog)container);
			return;

		case 73: 
			ChoiceDialog menu = (ChoiceDialog)container;
			int action0 = action;
			// The picked data is an int pair. Element 1 is the cache key, and on a cache miss both
			// elements build the packet. A null pick, as the trailing null-data entry gives,
			// clears the cache and closes the menu.
			int selectedItemIndexResult[] = (int[])menu.refresh();
			if(selectedItemIndexResult == null)
			{
				ChatMessage.cache.clear();
				menu.removeFromStack();
				return;
			}
			if(ChatMessage.cache.containsKey(new Integer(selectedItemIndexResult[1])))
			{
				RichText text = (RichText)ChatMessage.cache.get(new Integer(selectedItemIndexResult[1]));
				ChoiceDialog confirm = new ChoiceDialog(action0, text, new String[] {
					"确定"
				}, true);
				MainCanvas.instance.openWindow(confirm);
				return;
			} else
			{
				Packet packet = Packet.buildByteInt((byte)selectedItemIndexResult[0], selectedItemIndexResult[1]);
				MainCanvas.instance.pushScreen(true, packet);
			}
			break;
		}
	}

	private void handleMenuResult(ChoiceDialog choiceDialog)
	{
		// The dialog leaves the stack before anything else, so every branch below, the early
		// returns included, finds it already closed.
		choiceDialog.removeFromStack();
		String selectedLabel = choiceDialog.prevSelectableIndex();
		ChatMessage msg = (ChatMessage)choiceDialog.refresh();
		if(selectedLabel == null || selectedLabel.equals("\u8FD4\u56DE") || msg == null)
		{
			ChatMessage.cache.clear();
			return;
		}
		if(selectedLabel.equals("\u9644\u4EF6\u4FE1\u606F"))
		{
			if(msg.linkData == null)
			{
				MainCanvas.instance.showMessage("\u6B64\u4FE1\u606F\u65E0\u9644\u4EF6");
				return;
			}
			int itemCount = msg.linkData.length;
			// linkTexts must have at least as many entries as linkData. One extra entry with null
			// data is appended, which the type-73 handler treats as closing.
			String labels[] = new String[itemCount + 1];
			Object data[] = new Object[itemCount + 1];
			for(int i = 0; i < itemCount; i++)
			{
				labels[i] = msg.linkTexts[i];
				data[i] = msg.linkData[i];
			}

			labels[msg.linkData.length] = "\u8FD4\u56DE";
			data[msg.linkData.length] = null;
			Container menu = new ChoiceDialog(73, "\u67E5\u770B\u9644\u4EF6", null, labels, data, "\u8FD4\u56DE", "\u8FD4\u56DE", true);
			menu.setListener(this);
			menu.closeAndUnstack();
		} else
		if(choiceDialog.prevSelectableIndex().equals("\u73A9\u5BB6\u8D44\u6599"))
		{
			MainCanvas.instance.showCharacterInfo(msg.senderId);
		} else
		if(choiceDialog.prevSelectableIndex().equals("\u52A0\u4E3A\u597D\u53CB"))
		{
			int targetId;
			// Friend and blacklist requests are sent only for a sender other than the player.
			if((targetId = msg.senderId) != GameState.session.player.code)
				MainCanvas.instance.sendFriendRequest(targetId);
		} else
		if(choiceDialog.prevSelectableIndex().equals("\u62D6\u9ED1\u540D\u5355"))
		{
			int targetId;
			if((targetId = msg.senderId) != GameState.session.player.code)
				MainCanvas.instance.sendBlacklistRequest(targetId);
		} else
		if(selectedLabel.equals("\u79C1\u804A"))
		{
			currentScreen = ChatForm.openWhisper(this, msg.senderId, msg.senderName);
			MainMIDlet.display.setCurrent(currentScreen);
		} else
		if(selectedLabel.equals("\u53D1\u9001\u90AE\u4EF6"))
		{
			GameState.sendMailTo(msg.senderId, msg.senderName);
		} else
		if(selectedLabel.equals("\u9080\u8BF7\u5165\u961F"))
		{
			GameState.inviteToTeam(msg.senderId, msg.senderName);
		} else
		if(selectedLabel.equals("\u7533\u8BF7\u5165\u961F"))
			GameState.requestJoinTeam(msg.senderId, msg.senderName);
	}

	/**
	 * Closing a type-73 menu clears the attachment cache. When this screen itself closes, its
	 * parent container is removed from the stack instead.
	 */
	public final void handle(Container container)
	{
		switch(container.defaultType)
		{
		default:
			break;

		case 73: 
			ChatMessage.cache.clear();
			break;
		}
		if(container == this)
		{
			container.container.removeFromStack();
		} else
		{
			container.removeFromStack();
		}
	}

	/**
	 * At the cap, the oldest entry (index 0) is dropped first, so with the default cap of 10 an
	 * eleventh message still leaves ten. The list then scrolls to the new last index.
	 */
	public final void addMessage(ChatMessage msg)
	{
		if(msg == null)
			return;
		if(messageList.size() >= maxMessages)
			messageList.removeAt(0);
		messageList.addItem(msg);
		msg.setSelectedIndex(messageList.getWidth() - 4);
		messageList.scrollToItem(messageList.size() - 1);
	}

	public final String toString()
	{
		String str = (new StringBuffer()).append("").append(title).append("[").append(messageList.size()).append("]:\n").toString();
		ItemList items = messageList.getItems();
		for(int i = 0; i < items.size(); i++)
		{
			str = (new StringBuffer()).append(str).append(items.getItem(i).toString()).append("\n").toString();
		}

		return str;
	}

	public final void clearItems()
	{
		messageList.clearItems();
	}

	public final void onShow()
	{
		super.onShow();
		container.hoverText = new BitmapText(title, GameState.font);
	}
}
