/*
 * Loads the pets held in a fixed block of minion slots into a scrollable list and shows the
 * selected pet's model and four text rows above it. Selection changes, four key codes and onShow
 * all call refresh, which rebuilds the preview and label texts from the list's current selection,
 * so layout must have built the panel and labels first. handle chains pop-ups: the screen's own
 * codes open a 3x3 menu, a menu pick (type 39) opens a sub-screen, sends a packet, or opens a
 * confirmation dialog (types 61 and 205), and rename goes through an input form. Discard and
 * rename packets register this screen as callback, so onAction updates the list, count or name
 * when replies arrive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

public final class PetListScreen extends Container implements SelectionListener, ActionHandler, ActionListener {
	/**
	 * Holds the selected pet's rendered model; refresh swaps its content and height, so it has to
	 * exist before any refresh call, which layout ensures.
	 */
	private ContentPanel detailPanel = null;
	private ScrollableItemList petList;
	/**
	 * Disabled buttons used as text rows: index 0 shows pet.label, 1 the quality name of
	 * gradeRating, 2 fatigue2 and 3 carryLevel.
	 */
	private Button[] infoLabels;
	/**
	 * Taken from countMinions rather than the list size, and lowered by one on each discard reply;
	 * paint shows it against petSlotCount.
	 */
	private int carriedCount;
	
	
	/**
	 * Menu labels in a 3x3 grid; handle matches the picked button's text against these exact
	 * strings, so changing an entry here needs the matching equals check changed too.
	 */
	private String[][] menuItems;
	private int padding, rowHeight;
	
	

	public PetListScreen() {
		super(134);
		this.petList = new ScrollableItemList();
		this.carriedCount = 0;
		this.infoLabels = new Button[4];
		this.rowHeight = 4 + DrawUtil.fontHeight;
		this.padding = 2;
		this.menuItems = new String[][] {{"\u80cc\u5305", "\u5c5e\u6027", "\u6539\u540d"}, {"\u6280\u80fd", "\u51fa\u6218", "\u5f3a\u5316"}, {"\u589e\u76ca", "\u89e3\u9664", "\u4e22\u5f03"}};
		hoverText = new BitmapText("\u5ba0\u7269\u5217\u8868", GameState.font);
		setCaptionText("\u83dc\u5355", "\u8fd4\u56de");
		// pet slots start at index 84
		short n = 84;
		
		// Scans slots 84 to 84 + petSlotCount - 1 and lists only occupied ones, so list order
		// follows slot order and empty slots leave no gap; with petSlotCount 0 the list stays
		// empty.
		while (n < 84 + GameState.petSlotCount) {
			Pet2 pet;
			if ((pet = GameState.session.player.getMinion(n)) != null) {
				this.petList.addItem(pet);
			}
			++n;
		}
		// layout ends with refresh, so the first listed pet, if any, is already previewed when the
		// screen opens.
		this.layout();
		this.setListener((ActionHandler)this);
		this.carriedCount = GameState.session.player.countMinions();
	}


	public final void layout() {
		int n = Container.EXTRA_HEIGHT + this.padding;
		// With EXTRA_HEIGHT 10 and padding 2, n is 12 and the first row starts at y 14.
		int n2 = n + this.padding;
		this.detailPanel = new ContentPanel(null);
		this.detailPanel.drawBackground = false;
		this.detailPanel.posX = this.borderThickness;
		this.detailPanel.posY = n2;
		// A quarter of the container width, but at least 100: width 240 gives 100, width 480 gives
		// 120.
		this.detailPanel.setWidth(this.getWidth() / 4 > 100 ? this.getWidth() / 4 : 100);
		// Four rows plus three paddings spans from the first label's top to the last label's
		// bottom, since the labels are separated by three paddings.
		this.detailPanel.setHeight((this.rowHeight << 2) + this.padding * 3);
		this.addItem(this.detailPanel);
		this.infoLabels[0] = new Button("\u540d\u79f0");
		this.infoLabels[0].setEnabled(false);
		this.infoLabels[0].posX = this.detailPanel.posX + this.detailPanel.getWidth() + 2;
		this.infoLabels[0].posY = n2;
		// Fills from the label's x to the right edge, leaving the same margin on the right as the
		// panel has on the left; rows 1 to 3 reuse infoLabels[0].posX, which is the same value.
		this.infoLabels[0].setWidth(this.getWidth() - this.infoLabels[0].posX - this.detailPanel.posX);
		this.infoLabels[0].setHeight(this.rowHeight);
		this.addItem(this.infoLabels[0]);
		n2 += this.infoLabels[0].getHeight() + this.padding;
		this.infoLabels[1] = new Button("\u8d44\u8d28");
		this.infoLabels[1].setEnabled(false);
		this.infoLabels[1].posX = this.detailPanel.posX + this.detailPanel.getWidth() + 2;
		this.infoLabels[1].posY = n2;
		this.infoLabels[1].setWidth(this.getWidth() - this.infoLabels[0].posX - this.detailPanel.posX);
		this.infoLabels[1].setHeight(this.rowHeight);
		this.addItem(this.infoLabels[1]);
		n2 += this.infoLabels[1].getHeight() + this.padding;
		this.infoLabels[2] = new Button("\u75b2\u52b3\u5ea6");
		this.infoLabels[2].setEnabled(false);
		this.infoLabels[2].posX = this.detailPanel.posX + this.detailPanel.getWidth() + 2;
		this.infoLabels[2].posY = n2;
		this.infoLabels[2].setWidth(this.getWidth() - this.infoLabels[0].posX - this.detailPanel.posX);
		this.infoLabels[2].setHeight(this.rowHeight);
		this.addItem(this.infoLabels[2]);
		n2 += this.infoLabels[2].getHeight() + this.padding;
		this.infoLabels[3] = new Button("\u643a\u5e26\u7b49\u7ea7");
		this.infoLabels[3].setEnabled(false);
		this.infoLabels[3].posX = this.detailPanel.posX + this.detailPanel.getWidth() + 2;
		this.infoLabels[3].posY = n2;
		this.infoLabels[3].setWidth(this.getWidth() - this.infoLabels[0].posX - this.detailPanel.posX);
		this.infoLabels[3].setHeight(this.rowHeight);
		this.addItem(this.infoLabels[3]);
		n2 += this.infoLabels[3].getHeight() + this.padding;
		this.petList.posX = this.borderThickness + 4;
		this.petList.posY = n2 + 4;
		this.petList.setWidth(this.getWidth() - (this.petList.posX << 1));
		// The list takes the height left below the label stack, keeping defaultHeight plus 4 px
		// free at the bottom.
		this.petList.setHeight(this.getHeight() - n2 - UiComponent.defaultHeight - 4);
		this.addItem(this.petList);
		this.petList.setListener(this);
		this.setSelectedItem(this.petList);
		this.refresh();
	}

	private void refresh() {
		Pet2 pet;
		// With no selection, the preview is cleared and each label goes back to its bare caption.
		if ((pet = (Pet2)this.petList.getSelectedItem()) == null) {
			this.detailPanel.content = null;
			this.infoLabels[0].setText("\u540d\u79f0");
			this.infoLabels[1].setText("\u8d44\u8d28");
			this.infoLabels[2].setText("\u75b2\u52b3\u5ea6");
			this.infoLabels[3].setText("\u643a\u5e26\u7b49\u7ea7");
		}
		else {
			// A new model is built from dnaData on every refresh, so reselecting a pet rebuilds
			// it.
			final Selector selector = new Selector(SpriteSet.createFromBytesDefault(pet.dnaData));
			selector.getModel().refresh();
			selector.updateState(false);
			this.detailPanel.content = selector;
			this.detailPanel.update();
			// Shrinks the preview panel by half of the unused space, so a model of height
			// 20 in a 40-pixel box gives a 30-pixel panel; a taller model grows it.
			this.detailPanel.setHeight((this.rowHeight << 2) + this.padding * 3 - ((this.rowHeight << 2) + this.padding * 3 - selector.height) / 2);
			this.infoLabels[0].setText("" + pet.label);
			this.infoLabels[1].setText("\u8d44\u8d28: " + Pet2.qualityName(pet.gradeRating));
			this.infoLabels[2].setText("\u75b2\u52b3\u5ea6: " + pet.fatigue2);
			this.infoLabels[3].setText("\u643a\u5e26\u7b49\u7ea7: " + pet.carryLevel);
		}
	}

	@Override
	public final void paint(final Graphics graphics, final int n, final int n2) {
		this.paintFill(graphics);
		this.paint(graphics);
		// The border extends 6 px beyond the list on each side and 4 px above it, and is drawn
		// before the children so the items paint over it.
		DrawUtil.drawBorder(graphics, n + this.petList.posX - 6, n2 + this.petList.posY - 4, this.petList.getWidth() + 12, this.petList.getHeight() + 4, DrawUtil.borderColor);
		this.paintItems(graphics, n, n2);
		this.renderCaptions(graphics);
		graphics.setColor(16776960);
		// Yellow (0xFFFF00), anchored with 33 (HCENTER plus BOTTOM) so the count sits centred on
		// the screen's bottom edge.
		graphics.drawString("\u643a\u5e26\u6570\u91cf:" + this.carriedCount + "/" + GameState.petSlotCount, MainCanvas.centerX, MainCanvas.screenHeight, 33);
	}

	@Override
	public final void handleKey(final int n) {
		// super runs first so the list has already moved its selection when refresh reads it; only
		// these four codes trigger a refresh.
		super.handleKey(n);
		switch (n) {
		case 1002:
		case 1003:
		case 50:
		case 56: {
			this.refresh();
		}
		default: {}
		}
	}

	@Override
	public final void handle(final Container source, final UiComponent component, int stringPart) {
		// Code 4 restores the canvas, rejects a blank name, then checks gold against
		// GameState.tableA[3][0] before sending; with a cost of 10 and 9 gold only the message is
		// shown and no packet is sent.
		if (stringPart == 4) {
			MainMIDlet.display.setCurrent(MainCanvas.instance);
			final String s;
			if ((s = InputForm.getInput()) == null || s.trim().equals("")) {
				MainCanvas.instance.showMessage("\u5ba0\u7269\u540d\u4e0d\u80fd\u4e3a\u7a7a\uff01");
				return;
			}
			final int n2;
			if (GameState.session.player.getCoinGold() < (n2 = GameState.tableA[3][0])) {
				MainCanvas.instance.showMessage("\u6539\u540d\u9700\u8981\u5143\u5b9d" + n2 + ",\u4f60\u7684\u5143\u5b9d\u4e0d\u591f\uff01");
				return;
			}
			Pet2 pet = (Pet2)this.petList.getSelectedItem();
			final Packet packet;
			// The packet carries the minion index and the trimmed name; registering this screen
			// routes the reply to onAction case 119.
			GameState.registerCallback(packet = Packet.buildShortStringPacket(GameState.session.player.getMinionIndex((short) pet.code), s.trim()), this);
			MainCanvas.instance.pushScreen(true, packet);
			return;
		}
		else if (stringPart == 5) {
			MainMIDlet.display.setCurrent(MainCanvas.instance);
			return;
		}
		else if (source == this) {
			switch (stringPart) {
			case 9: {
				this.dismiss();
				break;
			}
			case 0:
			case 8: {
				Pet2 pet;
				if ((pet = (Pet2)this.petList.getSelectedItem()) != null) {
					Menu menu;
					(menu = new Menu(this.menuItems)).visible2 = false;
					menu.showFrame = true;
					menu.showHints = false;
					menu.setListener((ActionHandler)this);
					// The menu's picks come back into handle with the menu as source, under
					// defaultType 39.
					menu.closeAndUnstack();
				}
			}
			}
		}
		switch (source.defaultType) {
		case 39: {
			// Code 9 closes the menu; any other pick removes it first, then uses the focused
			// button's text to choose the action.
			if (stringPart == 9) {
				source.dismiss();
			}
			else {
				final Menu menu = (Menu)source;
				menu.removeFromStack();
				final String s2;
				if ((s2 = ((Button)menu.getFocusTarget()).getText()) == null || s2.equals("\u8fd4\u56de")) {
					return;
				}
				Pet2 pet;
				if ((pet = (Pet2)this.petList.getSelectedItem()) != null) {
					if (s2.equals("\u5c5e\u6027")) {
						new AttributePanel(pet).closeAndUnstack();
						return;
					}
					if (s2.equals("\u6280\u80fd")) {
						new ItemPage(pet).closeAndUnstack();
						return;
					}
					if (s2.equals("\u589e\u76ca")) {
						MainCanvas.instance.showBuffList(pet);
						return;
					}
					if (s2.equals("\u80cc\u5305")) {
						new PetEquipScreen(pet).closeAndUnstack();
						return;
					}
					if (s2.equals("\u5f3a\u5316")) {
						// The partner check here compares references, while the deploy and release
						// paths compare code values.
						if (pet == GameState.session.player.partner) {
							MainCanvas.instance.showMessage("\u51fa\u6218\u7684\u5ba0\u7269\u4e0d\u80fd\u5f3a\u5316\uff01");
							return;
						}
						new PetEnhanceScreen(pet).closeAndUnstack();
						return;
					}
					else if (s2.equals("\u51fa\u6218")) {
						// Deploy checks run in order: already partner, carryLevel above the
						// player's grade, dead, exhausted; each shows a message and stops. For
						// example carryLevel 30 at grade 25 is refused.
						if (GameState.session.player.partner != null && pet.code == GameState.session.player.partner.code) {
							MainCanvas.instance.showMessage("\u8be5\u5ba0\u7269\u5df2\u7ecf\u662f\u6218\u5ba0\u4e86\uff01");
							return;
						}
						Pet2 selected;
						if ((selected = (Pet2)this.petList.getSelectedItem()) != null) {
							if (selected.carryLevel > GameState.session.player.grade) {
								MainCanvas.instance.showMessage("\u4f60\u7684\u7b49\u7ea7\u4e0d\u591f\uff01\u9700\u8fbe\u5230" + selected.carryLevel + "\u7ea7\u624d\u80fd\u4f7f\u8be5\u5ba0\u7269\u51fa\u6218\uff01");
								return;
							}
							if (selected.isDead()) {
								MainCanvas.instance.showMessage("\u5ba0\u7269\u5df2\u6b7b\u4ea1\uff01\u4e0d\u80fd\u51fa\u6218\uff01");
								return;
							}
							if (selected.isExhausted()) {
								MainCanvas.instance.showMessage("\u5ba0\u7269\u75b2\u52b3\u5ea6\u5df2\u6ee1\uff01\u4e0d\u80fd\u51fa\u6218\uff01");
								return;
							}
							// No callback is registered for deploy, so onAction is not invoked for
							// its reply by this screen.
							MainCanvas.instance.pushScreen(true, Packet.createShortId(GameState.session.player.getMinionIndex((short) selected.code)));
						}
						return;
					}
					else if (s2.equals("\u89e3\u9664")) {
						if (GameState.session.player.partner != null && pet.code == GameState.session.player.partner.code) {
							// Release only works on the current partner and sends the negated
							// petSlot, so slot 87 is sent as -87.
							MainCanvas.instance.pushScreen(true, Packet.createShortId((short)(-GameState.session.player.petSlot)));
							return;
						}
						MainCanvas.instance.showMessage("\u8be5\u5ba0\u7269\u4e0d\u662f\u6218\u5ba0\uff0c\u4e0d\u80fd\u89e3\u9664\uff01");
						return;
					}
					else if (s2.equals("\u4e22\u5f03")) {
						final ChoiceDialog dialog;
						(dialog = new ChoiceDialog(61, "\u662f\u5426\u786e\u8ba4\u4e22\u5f03\uff1f", new String[] { "\u786e\u5b9a", "\u53d6\u6d88" }, null, true)).setListener((ActionHandler)this);
						dialog.closeAndUnstack();
						return;
					}
					else if (s2.equals("\u6539\u540d")) {
						// The cost shown here is the same table value checked again when the new
						// name arrives.
						final int n3 = GameState.tableA[3][0];
						final ChoiceDialog dialog;
						(dialog = new ChoiceDialog(205, new RichText("\u5ba0\u7269\u6539\u540d\u9700\u8981" + n3 + "\u4e2a\u5143\u5b9d\uff0c\u786e\u5b9a\u8981\u6539\u540d\u5417\uff1f"), new String[] { "\u8fd4\u56de", "\u786e\u5b9a" }, true)).setListener((ActionHandler)this);
						dialog.closeAndUnstack();
					}
				}
			}
			break;
		}
		case 205: {
			final ChoiceDialog dialog = (ChoiceDialog)source;
			dialog.removeFromStack();
			final String s3;
			// Any button other than the back label opens the input form and switches the display
			// to it, which is why the code 4 and 5 branches set the canvas back as current.
			if ((s3 = dialog.prevSelectableIndex()) != null && !s3.equals("\u8fd4\u56de")) {
				MainCanvas.instance.inputPanel = InputForm.show(this, "\u5ba0\u7269\u6539\u540d", "\u4e3a\u4f60\u7684\u5ba0\u7269\u6539\u4e2a\u559c\u6b22\u7684\u540d\u5b57\u5427\uff088\u4e2a\u5b57\u4ee5\u5185\uff09", "", 8, 0);
				MainMIDlet.display.setCurrent(MainCanvas.instance.inputPanel);
				return;
			}
			break;
		}
		case 61: {
			final ChoiceDialog dialog2 = (ChoiceDialog)source;
			dialog2.removeFromStack();
			final String s4;
			if ((s4 = dialog2.prevSelectableIndex()) == null || s4.equals("\u53d6\u6d88")) {
				return;
			}
			if (s4.equals("\u786e\u5b9a")) {
				final Pet2 pet = (Pet2)this.petList.getSelectedItem();
				Packet packet;
				// Sends the minion index with -1 and 1 and registers this screen, so onAction case
				// 62 removes the pet when the reply arrives.
				GameState.registerCallback(packet = Packet.encodeShortPairByteB(GameState.session.player.getMinionIndex((short) pet.code), (short)(-1), (byte)1), this);
				MainCanvas.instance.pushScreen(false, packet);
				return;
			}
		}
		default: {}
		}
	}

	@Override
	public final void handle(final Container container) {
		// Any container passed here is only taken off the stack.
		container.removeFromStack();
	}

	@Override
	public final void onSelect(final UiComponent uiComponent) {
		if (uiComponent == this.petList) {
			this.refresh();
		}
	}

	@Override
	public final void onShow() {
		this.refresh();
	}

	@Override
	public final void onAction(final Packet packet) {
		switch (packet.opcode) {
		case 62: {
			Pet2 pet;
			// The discard reply acts on the current selection, so it relies on the selection not
			// changing while the request is pending; a discarded partner is unlinked and petSlot
			// cleared first.
			if ((pet = (Pet2)this.petList.getSelectedItem()) == GameState.session.player.partner) {
				GameState.session.player.unlinkPartner();
				final Player pets = GameState.session.player;
				pets.petSlot = 0;
			}
			this.petList.removeItem(pet);
			// refresh runs after removal so the preview shows whatever the list selects next, or
			// clears if the list is now empty.
			this.refresh();
			--this.carriedCount;
			break;
		}
		case 119: {
			final Packet reply = packet;
			if (reply.attachment != null) {
				final Object[] array;
				// Element 1 of the attachment array is taken as the new name; the labels show it
				// only at the next refresh.
				final String s = (String)(array = (Object[])reply.attachment)[1];
				final Pet2 pet = (Pet2)this.petList.getSelectedItem();
				pet.label = s;
				MainCanvas.instance.showMessage("\u5ba0\u7269\u6539\u540d\u6210\u529f\uff01");
			}
			break;
		}
		default: {}
		}
	}
}
