/*
 * Shows a page of market orders in a scrollable list and drives every action on them through
 * chained choice dialogs, which handle tells apart by container type. The page menu offers paging,
 * viewing, the player's own sell or buy orders and a filter dialog. Each of these builds a Packet
 * from the saved filter fields and pushes it on MainCanvas. Viewing may first fetch the order's
 * details; these come back through onAction and are decoded into the selected list item before the
 * detail dialog is built. Buying, supplying and cancelling start from that detail dialog, and
 * replies to those requests remove the finished order from the list.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

public final class MarketOrderPage
extends Container
implements ActionHandler,
ActionListener {

	/**
	 * Display labels for the category filter, index-aligned with categoryCodes, so a change to one
	 * array needs the same change to the other.
	 */
	private static String[] categoryNames = {
		"全部",
		"装备",
		"道具",
		"宠物"
	};

	/**
	 * Labels for the slot filter, index-aligned with positionCodes; the filter dialog cycles
	 * through them and wraps around.
	 */
	private static String[] positionNames = {
		"全部",
		"项",
		"头",
		"武器",
		"坐骑",
		"肩",
		"胸",
		"腕",
		"腰",
		"背",
		"腿",
		"暗器",
		"时装",
		"戒指",
		"护符"
	};

	/**
	 * Labels for the weapon-kind filter, index-aligned with typeCodes.
	 */
	private static String[] typeNames = {
		"全部",
		"剑",
		"刀",
		"棒",
		"枪",
		"锤",
		"弓",
		"扇",
		"琴",
		"拳",
		"爪",
		"暗器"
	};

	/**
	 * Level bands; the filter dialog turns the chosen index into minLevel and maxLevel, and index
	 * 0 sends 0 and 0.
	 */
	private static String[] levelNames = {
		"全部",
		"1~10",
		"11~20",
		"21~30",
		"31~40",
		"41~50",
		"51~60"
	};

	/**
	 * Quality labels; the chosen index is sent as is, not through a code table.
	 */
	private static String[] qualityNames = {
		"全部",
		"白色及以上",
		"绿色及以上",
		"蓝色及以上",
		"紫色"
	};

	/**
	 * Sort labels; index 0 is the unsorted heading, which getSortCode turns into -1.
	 */
	private static String[] sortNames = {
		"排序方式",
		"物品价格升序",
		"物品价格降序",
		"稀有程度升序",
		"稀有程度降序",
		"物品等级升序",
		"物品等级降序"
	};

	/**
	 * Wire values for each category; entry 0 is -1, paired with the first label, and code 1 is the
	 * only one that enables the position and type rows.
	 */
	private byte[] categoryCodes = {
		-1,
		0x01,
		0x02,
		0x04
	};

	/**
	 * Wire values for each slot, entry 0 being -1; code 2 is the only one that enables the type
	 * row.
	 */
	private byte[] positionCodes = {
		-1,
		0x00,
		0x01,
		0x02,
		0x03,
		0x04,
		0x05,
		0x06,
		0x07,
		0x08,
		0x09,
		0x0a,
		0x0b,
		0x0c,
		0x0d
	};

	/**
	 * Wire values for each weapon kind, entry 0 being -1 as in the other code tables.
	 */
	private byte[] typeCodes = {
		-1,
		0x01,
		0x02,
		0x03,
		0x04,
		0x05,
		0x06,
		0x07,
		0x08,
		0x09,
		0x0a,
		0x0b
	};

	/**
	 * Row chosen in levelNames, kept as its own index because minLevel and maxLevel hold the
	 * derived bounds rather than the row.
	 */
	private int levelIndex = 0;

	private ScrollableItemList orderList = new ScrollableItemList();

	/**
	 * Paging counters: the next-page menu entry appears only while pageStart + pageLength <
	 * totalCount, and the previous-page entry only while pageStart > 0.
	 */
	public int totalCount = 0;
	public int pageStart = 0;
	public byte pageLength = 0;
	/**
	 * Level bounds sent with every list request; both are 0 when no band is chosen.
	 */
	private byte minLevel = 0;
	private byte maxLevel = 0;
	/**
	 * Filter state sent with every list request; the search option resets all of it to defaults
	 * before its dialog opens.
	 */
	private byte qualityIndex = 0;
	private byte categoryIndex = 0;
	private byte positionIndex = 0;
	private byte typeIndex = 0;
	private String keyword = "";
	/**
	 * Sent only by the filter search; this class only ever sets it to -1.
	 */
	private int itemIdFilter = -1;
	private byte sortMode = 0;
	/**
	 * Order kind this page lists: 1 and 2 pick their own heading in the constructor, and page
	 * requests send it back unchanged.
	 */
	public byte orderType = 0;
	/**
	 * Column headings that paint draws in the header bar.
	 */
	private BitmapText[] tabs = new BitmapText[3];

	/**
	 * Picks the page heading from type, builds the three column headings and the caption texts,
	 * then lays out the list and registers itself as listener so dialog events reach handle.
	 */
	public MarketOrderPage(byte type) {
		super(116);
		this.totalCount = 0;
		this.pageStart = 0;
		this.pageLength = 0;
		this.orderType = type;
		if (type == 1) {
			this.hoverText = new BitmapText("\u5bc4\u5356\u5217\u8868", GameState.font);
		} else if (type == 2) {
			this.hoverText = new BitmapText("\u6536\u8d2d\u5217\u8868", GameState.font);
		} else {
			this.hoverText = new BitmapText("\u6240\u6709\u8ba2\u5355", GameState.font);
		}
		this.tabs[0] = new BitmapText("\u7269\u54c1", GameState.font);
		this.tabs[1] = new BitmapText("\u6570\u91cf", GameState.font);
		this.tabs[2] = new BitmapText("\u6240\u5c5e", GameState.font);
		this.caption = new BitmapText("\u83dc\u5355", GameState.font);
		this.subCaption = new BitmapText("\u8fd4\u56de", GameState.font);
		this.layout();
		this.setListener((ActionHandler)this);
	}

	/**
	 * Places the order list under the header bar: x is inset 4 from the page, the width removes
	 * that inset twice, and the height leaves one font height plus 4 at the bottom for the
	 * captions. It then adds the list as a child of the page.
	 */
	public final void layout() {
		this.orderList.posX = this.posX + 4;
		this.orderList.posY = Container.EXTRA_HEIGHT + GameState.font.getHeight() + 10;
		this.orderList.setWidth(this.getWidth() - (this.orderList.posX << 1));
		this.orderList.setHeight(this.getHeight() - this.orderList.posY - GameState.font.getHeight() - 4);
		this.addItem(this.orderList);
	}

	/**
	 * Ignores null, so callers may pass an entry without checking it first.
	 */
	public final void addOrder(InventoryItem inventoryItem) {
		if (inventoryItem == null) {
			return;
		}
		this.orderList.addItem(inventoryItem);
	}

	/**
	 * Removes only the first entry whose itemId equals n; the loop breaks right after removal, so
	 * it never walks the shifted indices.
	 */
	private void removeOrder(int n) {
		for (int i = 0; i < this.orderList.size(); ++i) {
			InventoryItem inventoryItem;
			if ((inventoryItem = (InventoryItem)this.orderList.getItem(i)).itemId != n) continue;
			this.orderList.removeItem(inventoryItem);
			break;
		}
	}

	/**
	 * Draws background and children, then a header bar at EXTRA_HEIGHT one font height plus 6
	 * tall, the headings, a border 4 px outside the list, the list itself and last the captions.
	 */
	public final void paint(Graphics graphics, int n, int n2) {
		this.paintBackground(graphics);
		this.paint(graphics);
		int n3 = Container.EXTRA_HEIGHT;
		graphics.setColor(0x0f3123);
		graphics.fillRect(2, n3, MainCanvas.screenWidth - 4, GameState.font.getHeight() + 6);
		graphics.setColor(0x33a375);
		graphics.drawRect(3, n3, MainCanvas.screenWidth - 4 - 2, GameState.font.getHeight() + 4);
		graphics.setColor(0x88a69a);
		n3 += 3;
		// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4); the right heading's 24 is TOP |
		// RIGHT (16 + 8).
		this.tabs[0].drawGlyphs(graphics, n + 10, n3, 20);
		this.tabs[1].drawGlyphs(graphics, MainCanvas.screenWidth / 2, n3, Graphics.TOP | Graphics.HCENTER);
		this.tabs[2].drawGlyphs(graphics, MainCanvas.screenWidth - 4 - 8, n3, 24);
		DrawUtil.drawBorder(graphics, this.orderList.posX - 4, this.orderList.posY - 4, this.orderList.getWidth() + 8, this.orderList.getHeight() + 8, DrawUtil.borderColor);
		this.paintItems(graphics, n, n2);
		this.renderCaptions(graphics);
	}

	/**
	 * Central dispatcher: n 4 and 5 come back from the quantity input form, and every other event
	 * is routed on the sender's container type: 100 purchase confirmation, 116 this page, 118 its
	 * menu, 119 order detail, 122 filter dialog.
	 */
	public final void handle(Container container, UiComponent uiComponent, int n) {
		// Form accepted: the typed quantity is sent with the selected order's id; empty or blank
		// input only shows a message and sends nothing.
		if (n == 4) {
			MainCanvas mainCanvas;
			MainMIDlet.display.setCurrent(mainCanvas = MainCanvas.instance);
			String string;
			if ((string = InputForm.input.getString()) != null && string.trim().length() > 0) {
				short s = Short.parseShort(string);
				final InventoryItem inventoryItem = (InventoryItem)this.orderList.getSelectedItem();
				Packet packet = Packet.createIdShort(inventoryItem.itemId, s);
				mainCanvas.pushScreen(true, packet);
				return;
			}
			mainCanvas.showMessage("\u8bf7\u68c0\u67e5\u8f93\u5165\u7684\u7269\u54c1\u6570\u91cf\uff01");
			return;
		}
		// Form cancelled: returns to the canvas without a request.
		if (n == 5) {
			MainMIDlet.display.setCurrent(MainCanvas.instance);
			return;
		}
		switch (container.defaultType) {
			case 100: {
				ChoiceDialog choiceDialog = (ChoiceDialog)container;
				choiceDialog.removeFromStack();
				String string2;
				// Every dialog branch treats a null choice or the label in this comparison as
				// cancel and only closes the dialog.
				if ((string2 = choiceDialog.prevSelectableIndex()) != null && !string2.equals("\u8fd4\u56de")) {
					final InventoryItem inventoryItem = (InventoryItem)this.orderList.getSelectedItem();
					// Checks run in order: gold against offsetX, silver against offsetY, copper,
					// then a free bag slot. The first shortfall shows a message with the needed
					// amount and stops the purchase.
					if (inventoryItem.offsetX > GameState.session.player.getCoinGold()) {
						MainCanvas.instance.showMessage(new StringBuffer().append("\u5143\u5b9d\u4e0d\u591f\uff0c\u9700\u8981").append(inventoryItem.offsetX).append("\uff01").toString());
						return;
					}
					if (inventoryItem.offsetY > GameState.session.player.getCoinSilver()) {
						MainCanvas.instance.showMessage(new StringBuffer().append("\u94f6\u4e24\u4e0d\u591f\uff0c\u9700\u8981").append(inventoryItem.offsetY).append("\uff01").toString());
						return;
					}
					// copper due: 3% of the gold price counted in copper, plus the copper price with 3% added
					int n3 = inventoryItem.offsetX * 1000 * 3 / 100 + inventoryItem.slot * 103 / 100;
					if (n3 > GameState.session.player.getCoinCopper()) {
						MainCanvas.instance.showMessage(new StringBuffer().append("\u94dc\u677f\u4e0d\u591f\uff0c\u9700\u8981").append(n3).append("\uff01").toString());
						return;
					}
					if (GameState.session.player.countEmptySlots() <= 0) {
						MainCanvas.instance.showMessage("\u80cc\u5305\u6ca1\u6709\u7a7a\u4f4d\uff01");
						return;
					}
					Packet packet = Packet.createRawBlock(inventoryItem.itemId);
					// The callback is registered before the packet is pushed so that the reply is
					// delivered to onAction.
					GameState.registerCallback(packet, (ActionListener)this);
					MainCanvas.instance.pushScreen(true, packet);
					return;
				}
				return;
			}
			// Page events: n 0 and 8 open the menu, n 9 closes the page, and the rest are ignored.
			case 116: {
				switch (n) {
					case 0:
					case 8: {
						// Entries are added conditionally, so their positions vary; the menu
						// branch therefore matches on label text, not index.
						Vector vector = new Vector();
						if (this.pageStart > 0) {
							vector.addElement("\u4e0a\u4e00\u9875");
						}
						if (this.orderList.size() > 0) {
							vector.addElement("\u67e5\u770b");
						}
						vector.addElement("\u6211\u7684\u5bc4\u5356\u8ba2\u5355");
						vector.addElement("\u6211\u7684\u6536\u8d2d\u8ba2\u5355");
						vector.addElement("\u6309\u6761\u4ef6\u641c\u7d22");
						if (this.pageStart + this.pageLength < this.totalCount) {
							vector.addElement("\u4e0b\u4e00\u9875");
						}
						vector.addElement("\u8fd4\u56de");
						String[] menuOptions = new String[vector.size()];
						for (int i = 0; i < menuOptions.length; ++i) {
							menuOptions[i] = (String)vector.elementAt(i);
						}
						ChoiceDialog choiceDialog = new ChoiceDialog(118, menuOptions, null, true);
						choiceDialog.setListener(this);
						choiceDialog.closeAndUnstack();
						break;
					}
					case 9:
						this.dismiss();
						return;
					default:
						break;
				}
				return;
			}
			case 118: {
				ChoiceDialog choiceDialog = (ChoiceDialog)container;
				choiceDialog.removeFromStack();
				String string2;
				if ((string2 = choiceDialog.prevSelectableIndex()) != null && !string2.equals("\u8fd4\u56de")) {
					if (string2.equals("\u4e0a\u4e00\u9875")) {
						// Steps back one fixed page of 20 and clamps at 0; for example, pageStart
						// 10 gives -10, which is sent as 0.
						int n3 = this.pageStart - 20;
						if (n3 < 0) {
							n3 = 0;
						}
						Packet packet = Packet.createCharacterData(this.orderType, this.minLevel, this.maxLevel, this.qualityIndex, 0, this.categoryCodes[this.categoryIndex], this.positionCodes[this.positionIndex], this.typeCodes[this.typeIndex], this.keyword, 0, n3, (byte)20, this.getSortCode());
						MainCanvas.instance.pushScreen(true, packet);
						return;
					}
					if (string2.equals("\u4e0b\u4e00\u9875")) {
						// Continues at the first row after the current page and again asks for 20
						// rows.
						Packet packet = Packet.createCharacterData(this.orderType, this.minLevel, this.maxLevel, this.qualityIndex, 0, this.categoryCodes[this.categoryIndex], this.positionCodes[this.positionIndex], this.typeCodes[this.typeIndex], this.keyword, 0, this.pageStart + this.pageLength, (byte)20, this.getSortCode());
						MainCanvas.instance.pushScreen(true, packet);
						return;
					}
					if (string2.equals("\u67e5\u770b")) {
						final InventoryItem inventoryItem = (InventoryItem)this.orderList.getSelectedItem();
						// If the template code is -1 the details are requested first; the 0x6C
						// reply in onAction fills the selected item and then calls
						// showOrderDetail.
						if (inventoryItem.template.code != -1) {
							this.showOrderDetail();
							return;
						}
						Packet packet = Packet.createIdByte(inventoryItem.itemId, inventoryItem.grade);
						GameState.registerCallback(packet, (ActionListener)this);
						MainCanvas.instance.pushScreen(true, packet);
						return;
					}
					if (string2.equals("\u6211\u7684\u5bc4\u5356\u8ba2\u5355")) {
						// The own-order requests fix the kind to 1 or 2 and send the player's code
						// where paging sends 0 and the search sends itemIdFilter. They start again
						// at offset 0.
						Packet packet = Packet.createCharacterData((byte)1, this.minLevel, this.maxLevel, this.qualityIndex, 0, this.categoryCodes[this.categoryIndex], this.positionCodes[this.positionIndex], this.typeCodes[this.typeIndex], this.keyword, GameState.session.player.code, 0, (byte)20, this.getSortCode());
						MainCanvas.instance.pushScreen(true, packet);
						return;
					}
					if (string2.equals("\u6211\u7684\u6536\u8d2d\u8ba2\u5355")) {
						Packet packet = Packet.createCharacterData((byte)2, this.minLevel, this.maxLevel, this.qualityIndex, 0, this.categoryCodes[this.categoryIndex], this.positionCodes[this.positionIndex], this.typeCodes[this.typeIndex], this.keyword, GameState.session.player.code, 0, (byte)20, this.getSortCode());
						MainCanvas.instance.pushScreen(true, packet);
						return;
					}
					if (string2.equals("\u6309\u6761\u4ef6\u641c\u7d22")) {
						// Every filter returns to its default so that the dialog rows, which start
						// at their first labels, match the state.
						this.minLevel = 0;
						this.maxLevel = 0;
						this.levelIndex = 0;
						this.qualityIndex = 0;
						this.categoryIndex = 0;
						this.positionIndex = 0;
						this.typeIndex = 0;
						this.keyword = "";
						this.itemIdFilter = -1;
						this.sortMode = 0;
						String[] menuOptions = new String[]{"\u8fd4\u56de", "\u6309\u79cd\u7c7b#0000ff\u5168\u90e8#", "#999999\u6309\u4f4d\u7f6e\u5168\u90e8#", "#999999\u6309\u7c7b\u578b\u5168\u90e8#", "\u6309\u7b49\u7ea7#0000ff\u5168\u90e8#", "\u6309\u54c1\u8d28#0000ff\u5168\u90e8#", "#0000ff\u6392\u5e8f\u65b9\u5f0f", "\u786e\u5b9a"};
						// Tags pick each row's action in the filter branch: null closes, 0 runs
						// the search, and 1 to 6 cycle a filter. Tags 1 to 6 also equal the row
						// positions, which that branch relies on when it rewrites row text.
						Object[] arrobject = new Object[]{null, new Integer(1), new Integer(2), new Integer(3), new Integer(4), new Integer(5), new Integer(6), new Integer(0)};
						ChoiceDialog choiceDialog2 = new ChoiceDialog(122, menuOptions, arrobject, true);
						choiceDialog2.setListener(this);
						choiceDialog2.closeAndUnstack();
						return;
					}
					return;
				}
				return;
			}
			case 119: {
				ChoiceDialog choiceDialog = (ChoiceDialog)container;
				choiceDialog.removeFromStack();
				String string2;
				if ((string2 = choiceDialog.prevSelectableIndex()) != null && !string2.equals("\u8fd4\u56de")) {
					final InventoryItem inventoryItem = (InventoryItem)this.orderList.getSelectedItem();
					// Buying first opens a confirmation of type 100, whose branch does the funds
					// and bag checks.
					if (string2.equals("\u8d2d\u4e70")) {
						MainCanvas.showConfirm(100, (ActionHandler)this, "\u662f\u5426\u786e\u8ba4\u8981\u8d2d\u4e70\uff1f");
						return;
					}
					if (string2.equals("\u4f9b\u8d27")) {
						// Supplying needs at least one matching item in the bag; the count caps
						// the quantity form, so 3 items give a range of 1 to 3. The form's result
						// comes back as event 4.
						int n3 = GameState.session.player.countItemsOf(inventoryItem.template.code);
						if (n3 <= 0) {
							MainCanvas.instance.showMessage("\u4f60\u7684\u80cc\u5305\u6ca1\u6709\u6b64\u6536\u8d2d\u7684\u7269\u54c1\uff01");
							return;
						}
						InputForm inputForm = InputForm.show(this, "\u4f9b\u8d27", new StringBuffer().append("\u8f93\u5165\u6570\u91cf\uff081~").append(n3).append("\uff09").toString(), "", n3, 2);
						MainMIDlet.display.setCurrent(inputForm);
						return;
					}
					if (string2.equals("\u53d6\u6d88\u8ba2\u5355")) {
						// Registered like the other requests, so the reply reaches onAction.
						Packet packet = Packet.createWithFlag(inventoryItem.itemId, inventoryItem.grade);
						GameState.registerCallback(packet, (ActionListener)this);
						MainCanvas.instance.pushScreen(true, packet);
					}
					return;
				}
				return;
			}
			case 122: {
				ChoiceDialog choiceDialog = (ChoiceDialog)container;
				String string2 = choiceDialog.prevSelectableIndex();
				Integer integer;
				// The tag of the pressed row picks the action; a null tag, on the first row,
				// closes the dialog.
				if ((integer = (Integer)choiceDialog.refresh()) == null) {
					choiceDialog.removeFromStack();
					return;
				}
				int n3 = integer.intValue();
				switch (n3) {
					case 0: {
						choiceDialog.removeFromStack();
						// The search starts from offset 0 and always asks for 20 rows,
						// using the filters built up in this dialog.
						Packet packet = Packet.createCharacterData(this.orderType, this.minLevel, this.maxLevel, this.qualityIndex, 0, this.categoryCodes[this.categoryIndex], this.positionCodes[this.positionIndex], this.typeCodes[this.typeIndex], this.keyword, this.itemIdFilter, 0, (byte)20, this.getSortCode());
						GameState.registerCallback(packet, (ActionListener)this);
						MainCanvas.instance.pushScreen(true, packet);
						break;
					}
					case 1: {
						int length = categoryNames.length;
						// Wraps around: index 3 goes back to 0.
						this.categoryIndex = (byte)((this.categoryIndex + 1) % length);
						string2 = new StringBuffer().append("\u6309\u79cd\u7c7b#0000ff").append(categoryNames[this.categoryIndex]).toString();
						// position and type filters only apply to equipment
						if (this.categoryCodes[this.categoryIndex] != 1) {
							// Leaving equipment clears position and type and shows both rows with
							// the #999999 prefix, which their branches ignore.
							this.positionIndex = 0;
							choiceDialog.setItemText(new StringBuffer().append("#999999\u6309\u4f4d\u7f6e").append(positionNames[this.positionIndex]).toString(), 2, "");
							this.typeIndex = 0;
							choiceDialog.setItemText(new StringBuffer().append("#999999\u6309\u7c7b\u578b").append(typeNames[this.typeIndex]).toString(), 3, "");
							break;
						}
						// Entering equipment re-enables only the position row, at its first value.
						this.positionIndex = 0;
						choiceDialog.setItemText(new StringBuffer().append("\u6309\u4f4d\u7f6e#0000ff").append(positionNames[this.positionIndex]).toString(), 2, "");
						break;
					}
					case 2:
						if (this.categoryCodes[this.categoryIndex] == 1) {
							int length = positionNames.length;
							// Increments, then wraps by hand at positionNames.length: 14 goes to
							// 15 and then back to 0.
							this.positionIndex++;
							if (this.positionIndex == length) {
								this.positionIndex = 0;
							}
							string2 = new StringBuffer().append("\u6309\u4f4d\u7f6e#0000ff").append(positionNames[this.positionIndex]).toString();
							// the type filter only applies to weapons
							if (this.positionCodes[this.positionIndex] == 2) {
								this.typeIndex = 0;
								choiceDialog.setItemText(new StringBuffer().append("\u6309\u7c7b\u578b#0000ff").append(typeNames[this.typeIndex]).toString(), 3, "");
								break;
							}
							this.typeIndex = 0;
							choiceDialog.setItemText(new StringBuffer().append("#999999\u6309\u7c7b\u578b").append(typeNames[this.typeIndex]).toString(), 3, "");
						}
						break;
					case 3:
						// Reacts only when the position code is 2; otherwise the row is rewritten
						// with its current text and nothing changes.
						if (this.positionCodes[this.positionIndex] == 2) {
							int length = typeNames.length;
							this.typeIndex = (byte)((this.typeIndex + 1) % length);
							string2 = new StringBuffer().append("\u6309\u7c7b\u578b#0000ff").append(typeNames[this.typeIndex]).toString();
						}
						break;
					case 4: {
						int length = levelNames.length;
						this.levelIndex = (this.levelIndex + 1) % length;
						string2 = new StringBuffer().append("\u6309\u7b49\u7ea7#0000ff").append(levelNames[this.levelIndex]).toString();
						// Example: levelIndex 3 sets the bounds to 21 and 30, matching
						// levelNames[3].
						switch (this.levelIndex) {
							case 0:
								this.minLevel = 0;
								this.maxLevel = 0;
								break;
							case 1:
								this.minLevel = 1;
								this.maxLevel = 10;
								break;
							case 2:
								this.minLevel = 11;
								this.maxLevel = 20;
								break;
							case 3:
								this.minLevel = 21;
								this.maxLevel = 30;
								break;
							case 4:
								this.minLevel = 31;
								this.maxLevel = 40;
								break;
							case 5:
								this.minLevel = 41;
								this.maxLevel = 50;
								break;
							case 6:
								this.minLevel = 51;
								this.maxLevel = 60;
								break;
							default:
								break;
						}
						break;
					}
					case 5: {
						int length = qualityNames.length;
						this.qualityIndex = (byte)((this.qualityIndex + 1) % length);
						string2 = new StringBuffer().append("\u6309\u54c1\u8d28#0000ff").append(qualityNames[this.qualityIndex]).toString();
						break;
					}
					case 6: {
						int length = sortNames.length;
						// Wraps from 6 back to 0, which getSortCode sends as -1.
						this.sortMode = (byte)((this.sortMode + 1) % length);
						string2 = new StringBuffer().append("#0000ff").append(sortNames[this.sortMode]).toString();
						break;
					}
					default:
						choiceDialog.removeFromStack();
						return;
				}
				// Rewrites the pressed row, using its tag as the row position.
				choiceDialog.setItemText(string2, n3, "");
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Maps sortMode 1 to 6 to itself and anything else, 0 included, to -1.
	 */
	private byte getSortCode() {
		if (this.sortMode > 0 && this.sortMode <= 6) {
			return this.sortMode;
		}
		return -1;
	}

	/**
	 * Builds the detail dialog for the selected order. The owner, whose code matches amount, gets
	 * cancel; other grade 1 orders get buy and grade 2 orders get supply; any other grade leaves
	 * the options null. The text lists owner, kind, count and price, then the template's detail
	 * panel.
	 */
	private void showOrderDetail() {
		InventoryItem inventoryItem = (InventoryItem)this.orderList.getSelectedItem();
		String[] menuOptions = null;
		if (inventoryItem.amount == GameState.session.player.code) {
			menuOptions = new String[]{"\u8fd4\u56de", "\u53d6\u6d88\u8ba2\u5355"};
		} else if (inventoryItem.grade == 1) {
			menuOptions = new String[]{"\u8fd4\u56de", "\u8d2d\u4e70"};
		} else if (inventoryItem.grade == 2) {
			menuOptions = new String[]{"\u8fd4\u56de", "\u4f9b\u8d27"};
		}
		RichText richText = new RichText();
		richText.appendMarkup(new StringBuffer().append("\u8ba2\u5355\u6240\u6709\u8005\uff1a").append(inventoryItem.label).toString());
		richText.appendMarkup("\n\u7c7b\u578b\uff1a");
		if (inventoryItem.grade == 2) {
			richText.appendMarkup("\u6536\u8d2d");
			richText.appendMarkup(new StringBuffer().append("\n\u6570\u91cf\uff1a").append(inventoryItem.count).toString());
			richText.appendMarkup("\n\u4ef7\u683c\uff08\u5355\u4ef7\uff09\uff1a");
		} else if (inventoryItem.grade == 1) {
			richText.appendMarkup("\u5bc4\u5356");
			richText.appendMarkup(new StringBuffer().append("\n\u6570\u91cf\uff1a").append(inventoryItem.count).toString());
			richText.appendMarkup("\n\u4ef7\u683c\uff08\u603b\u4ef7\uff09\uff1a");
		}
		// The gold part is shown only when offsetX is above 0.
		if (inventoryItem.offsetX > 0) {
			richText.appendMarkup(GameState.priceLabel);
			richText.appendMarkup(new StringBuffer().append("").append(inventoryItem.offsetX).toString());
		}
		// Grade 2 shows slot as stored; grade 1 shows the copper figure from the same formula as
		// the purchase check, so the shown and checked totals agree.
		if (inventoryItem.grade == 2) {
			richText.appendMarkup(GameState.totalLabel);
			richText.appendMarkup(new StringBuffer().append("").append(inventoryItem.slot).toString());
		} else if (inventoryItem.grade == 1) {
			richText.appendMarkup(GameState.totalLabel);
			int n5 = inventoryItem.offsetX * 1000 * 3 / 100 + inventoryItem.slot * 103 / 100;
			richText.appendMarkup(new StringBuffer().append("").append(n5).toString());
		}
		richText.appendMarkup("\n");
		richText.appendAll(inventoryItem.template.getDetailPanel());
		// Type 119 routes the chosen option to the detail branch of handle.
		ChoiceDialog choiceDialog = new ChoiceDialog(119, richText, menuOptions, null, true);
		choiceDialog.setListener(this);
		choiceDialog.closeAndUnstack();
	}

	/**
	 * Handles replies to registered requests: 105 and 104 remove the order whose id is the
	 * packet's attachment, 104 also adding a system note, and 0x6C carries an order's details.
	 */
	public final void onAction(Packet packet) {
		if (packet.opcode == 105) {
			this.removeOrder(((Integer)packet.attachment).intValue());
			return;
		}
		if (packet.opcode == 104) {
			this.removeOrder(((Integer)packet.attachment).intValue());
			GameState.addSystemText("\u8ba2\u5355\u5df2\u53d6\u6d88\uff01");
			return;
		}
		if (packet.opcode != 0x6C) return;
		byte[] byArray = packet.payload;
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
		try {
			int n2;
			// Decoded data go into whichever entry is selected when the reply arrives; with
			// nothing selected the payload is dropped.
			InventoryItem inventoryItem = (InventoryItem)this.orderList.getSelectedItem();
			if (inventoryItem == null) {
				return;
			}
			// The read order follows the payload layout: int id, byte grade, short count, ints
			// offsetX, offsetY and slot, a short-length template block, int amount and a UTF
			// label.
			inventoryItem.itemId = dataInputStream.readInt();
			inventoryItem.grade = dataInputStream.readByte();
			inventoryItem.count = dataInputStream.readShort();
			inventoryItem.offsetX = dataInputStream.readInt();
			inventoryItem.offsetY = dataInputStream.readInt();
			inventoryItem.slot = dataInputStream.readInt();
			// A length of 0 or less keeps the existing template.
			if ((n2 = dataInputStream.readShort()) > 0) {
				byte[] byArray2 = new byte[n2];
				dataInputStream.readFully(byArray2);
				inventoryItem.template = Item3.fromBytes(byArray2);
			}
			inventoryItem.amount = dataInputStream.readInt();
			inventoryItem.label = dataInputStream.readUTF();
			this.showOrderDetail();
			return;
		}
		catch (Exception exception) {
			// A read failure is only printed; fields read before it stay overwritten and no dialog
			// opens.
			exception.printStackTrace();
		}
		finally {
			// Both streams are closed on every path, including the early return.
			DrawUtil.closeQuietly(byteArrayInputStream);
			DrawUtil.closeQuietly((InputStream)dataInputStream);
		}
	}

	/**
	 * Empties the list and resets its selection; does nothing when the list is null.
	 */
	public final void clearItems() {
		if (this.orderList != null) {
			this.orderList.clearItems();
			this.orderList.resetSelection();
		}
	}

	/**
	 * Generic close: removes the container from the stack.
	 */
	public final void handle(Container container) {
		container.removeFromStack();
	}

	public final void onShow() {
		// Loads the image cache each time the page is shown.
		GameState.loadImageCache();
	}

	public final void onHide() {
		// The cache is cleared only when isTriggerFrame returns 1, while hoverText is dropped on
		// every hide.
		if (MainCanvas.instance.isTriggerFrame() == 1) {
			GameState.clearImageCache();
		}
		this.hoverText = null;
	}
}
