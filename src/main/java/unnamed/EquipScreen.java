/*
 * Runs the inventory screen in one of several modes picked by defaultType: 50 equips and unequips,
 * 68 picks an item for chat, 102 picks a mail attachment, and 169 repairs. The layout builds a
 * character preview, an equipment slot grid, an info line and a paged bag menu, which holds two
 * 32-cell bag grids and, in modes 68 and 102, a pet row. Confirm and back keys on the screen open
 * ChoiceDialogs whose defaultType ids route each answer back into handle(), which equips, drops,
 * unequips, repairs or sends results to the mail and chat screens. While the player's
 * equipHintShown tutorial flag is set, several actions are blocked and closing is refused until
 * refresh() sees equipment worn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

public final class EquipScreen extends Container implements SelectionListener, Refreshable, ActionHandler, ActionListener
{
	/**
	 * Bound to GameState.session.player in the constructor; every slot lookup, preview copy and
	 * appearance change below goes through this object.
	 */
	private Player playerData = null;
	/**
	 * Holds the character preview; its content is replaced with a fresh Selector whenever the worn
	 * equipment changes.
	 */
	private ContentPanel itemList = null;
	/**
	 * Paged menu of GridPanels; its selected page index and the focused grid's cursor together
	 * give a bag slot number in selectedSlot().
	 */
	private HorizontalMenu bagPanel = null;
	private SlotGridMenu equipPanel = null;
	private Button infoLabel = new Button("");
	private int rowHeight = 0;
	/**
	 * Computed once per class load from DrawUtil.lineHeight; used only in the first layout pass
	 * that sizes rowHeight.
	 */
	private static int headerHeight = DrawUtil.lineHeight + 2;
	/**
	 * Index of the mail attachment slot that a confirmed mode-102 pick fills; the dialog-103
	 * handler reads it to write the attachment arrays in MailCompose.
	 */
	public int selectedIndex2 = 0;
	/**
	 * Item slot remembered between the drop dialog (id 60) and the drop-amount dialog (id 300),
	 * because the second dialog carries no per-option values.
	 */
	private short pendingItemId;
	private static String[] slotMenuLabels = {"插入", "查看", "返回"};
	private static String[] attachMenuLabels = {"添加为附件", "返回"};

	/**
	 * Capacity 50 is passed on to Container; the listener is attached only after the other
	 * constructor has already run layout().
	 */
	public EquipScreen()
	{
		this(50);
		this.setListener((ActionHandler) this);
	}

	public EquipScreen(int capacity)
	{
		super(capacity);
		playerData = GameState.session.player;
		// Mode 169 gets the repair title and all other modes the plain equipment title, so
		// defaultType must already be set when this runs.
		hoverText = (defaultType == 169) ? new BitmapText("装备修理", GameState.font) : new BitmapText("装备", GameState.font);
		this.fillColor = 2116168;
		this.layout();
		this.setCaptionText("确定", "返回");
	}

	/**
	 * Works in two passes: the first adds up the fixed heights (two 88-pixel blocks, two 20-pixel
	 * gaps, a font line, the header and EXTRA_HEIGHT) and splits what remains of the screen height
	 * into 12 rows. For example, with a height of 320 and a fixed total of 260, rowHeight becomes
	 * 5. The second pass then stacks the preview, the slot grid, the info line and the bag menu
	 * downward using that row height.
	 */
	public final void layout()
	{
		int y = 0;
		y += EXTRA_HEIGHT;
		y += 20;
		y += GameState.font.getHeight();
		y += 88;
		y += headerHeight;
		y += 20;
		y += 88;
		this.rowHeight = (this.getHeight() - y) / 12;
		// loadImageCache runs after rowHeight is known and before anything is placed. The second pass
		// below starts again from 0 and lays the panels out using this rowHeight.
		GameState.loadImageCache();
		y = 0;
		y += EXTRA_HEIGHT;
		y += this.rowHeight;
		Selector sel = new Selector(this.playerData.getModel());
		sel.updateState(false);
		// The preview panel and equipPanel below share the same posY, so the fixed 50x66 preview
		// sits centred over the slot grid.
		this.itemList = new ContentPanel(sel);
		this.itemList.setWidth(50);
		this.itemList.setHeight(66);
		this.itemList.posX = (this.getWidth() - this.itemList.getWidth()) / 2;
		this.itemList.posY = y;
		this.itemList.drawBackground = false;
		this.addItem(this.itemList);
		this.equipPanel = new SlotGridMenu(this.playerData);
		this.equipPanel.setWidth(this.equipPanel.getContentWidth());
		this.equipPanel.setHeight(this.equipPanel.getContentHeight());
		this.equipPanel.posX = (this.getWidth() - this.equipPanel.getWidth()) / 2;
		this.equipPanel.posY = y;
		this.equipPanel.setListener((SelectionListener) this);
		this.addItem((UiComponent) this.equipPanel);
		y += this.equipPanel.getHeight();
		y += this.rowHeight;
		this.infoLabel.posX = 0;
		this.infoLabel.posY = y;
		// posX is 0, so the shift leaves the full screen width; the label is disabled so it only
		// displays text and is never focused.
		this.infoLabel.setWidth(this.getWidth() - (this.infoLabel.posX << 1));
		this.infoLabel.setHeight(DrawUtil.lineHeight + 4);
		this.infoLabel.setEnabled(false);
		this.addItem(this.infoLabel);
		y += this.infoLabel.getHeight();
		this.bagPanel = new HorizontalMenu();
		this.bagPanel.visible2 = false;
		this.bagPanel.setWidth(this.getWidth());
		this.bagPanel
				.setHeight(this.getHeight() - 20 - (this.rowHeight << 1) - y - UiComponent.defaultHeight);
		this.bagPanel.posX = (this.getWidth() - this.bagPanel.getWidth()) / 2;
		this.bagPanel.posY = y;
		this.addItem((UiComponent) this.bagPanel);
		// The second constructor argument is the first slot number of the grid: 8x4 cells starting
		// at 20 covers slots 20 to 51, and the next grid at 52 covers 52 to 83, the range
		// findNextSelectable scans.
		GridPanel gridPanel = new GridPanel("背包1", 20, 32, 8, 4);
		this.bagPanel.addItem((UiComponent) gridPanel);
		gridPanel.grid.setListener(this);
		GridPanel gridPanel2 = new GridPanel("背包2", 52, 32, 8, 4);
		this.bagPanel.addItem((UiComponent) gridPanel2);
		gridPanel2.grid.setListener(this);
		if ((defaultType == 102) || (defaultType == 68))
		{
			// The pet row starts at slot 84 and is added only in the chat-insert and
			// mail-attachment modes, where pets can be picked as items.
			GridPanel gridPanel3 = new GridPanel("宠物栏", 84, 8, GameState.petSlotCount, 1);
			this.bagPanel.addItem((UiComponent) gridPanel3);
			gridPanel3.grid.setListener(this);
		}
		this.bagPanel.propagateKey();
		this.bagPanel.setSelectedIndex(0);
		// In tutorial mode the cursor of the grid returned by refresh() is moved to the first
		// usable item, which is rebased by 20 to make it a cell index; this assumes the item sits
		// in that grid.
		if (GameState.session.player.equipHintShown)
		{
			GridPanel gridPanel3 = (GridPanel) this.bagPanel.refresh();
			int i;
			if ((i = GameState.session.player.findFirstUsable()) != -1)
			{
				gridPanel3.grid.setCursor(i - 20);
			}
		}
		// Fills the info line once so it is correct before the first tick.
		this.updateInfo();
	}

	/**
	 * Draws back to front: background colour, the container frame, the child items, the hint one
	 * row above the caption bar, then the captions on top.
	 */
	public final void paint(Graphics g, int param2, int param3)
	{
		MainCanvas.fillBackground(g, 2116168);
		this.paint(g);
		this.paintItems(g, param2, param3);
		DrawUtil.drawHint(g, borderThickness + 2, this.getHeight() - 20 - UiComponent.defaultHeight
				- this.rowHeight);
		this.renderCaptions(g);
	}

	/**
	 * Refreshes the info line every tick, so it follows cursor moves even when no selection event
	 * fires.
	 */
	public final void tick()
	{
		super.tick();
		this.updateInfo();
	}

	/**
	 * Opens dialog 60 for an item already worn in an equipment slot. It offers back, gem inlay
	 * only for kind-1 non-charm items with at least one inlay slot, and unequip, and gives every
	 * option the same Short slot value so the id-60 handler can find the item whichever option is
	 * chosen.
	 */
	private void showEquipMenu(int slot, Item3 item)
	{
		Vector vector;
		(vector = new Vector()).addElement("返回");
		Equipment equip;
		if (item.kind == 1 && !item.isCharm() && (equip = (Equipment) item).inlaySlots > 0)
		{
			vector.addElement("宝石镶嵌");
		}
		vector.addElement("解除");
		int size = vector.size();
		Vector vector1 = new Vector();
		for (int i1 = 0; i1 < size; i1++)
		{
			vector1.addElement(new Short((short) slot));
		}
		Container dialog;
		(dialog = new ChoiceDialog(60, item.buildInfoBox(), vector, vector1, true))
				.setListener((ActionHandler) this);
		dialog.closeAndUnstack();
	}

	/**
	 * Lists bag items that can go into the given empty equipment slot and opens dialog 123 to
	 * choose one. It scans slots 20 to 83, keeps equipment whose fitsSlot accepts the slot, and
	 * pairs each label with its Integer slot number; the back entry gets a null value so the
	 * id-123 handler ignores it.
	 */
	private void findNextSelectable(int slot)
	{
		Vector vector = new Vector();
		Vector vector1 = new Vector();
		for (int i1 = 20; i1 < 84; i1++)
		{
			ItemSlot slotItem;
			if ((slotItem = this.playerData.slots[i1]) != null && slotItem.item.isEquip())
			{
				Equipment equip = (Equipment) slotItem.item;
				Item3 item = equip;
				if (equip.fitsSlot(slot))
				{
					vector.addElement(new StringBuffer().append(item.name).append("   ")
							.append(item.tier).append("级").toString());
					vector1.addElement(new Integer(i1));
				}
			}
		}
		// With no candidate found, a message is shown and no dialog opens.
		if (vector.isEmpty())
		{
			MainCanvas.instance.showMessage("背包中没有这种装备！");
			return;
		}
		vector.addElement("返回");
		vector1.addElement(null);
		Container dialog;
		(dialog = new ChoiceDialog(123, vector, vector1, true)).setListener((ActionHandler) this);
		dialog.closeAndUnstack();
	}

	/**
	 * Gives a slot number in the player's slot array. With the equipment grid focused it is the
	 * grid index directly; otherwise it is page * 32 + cursor + 20, so page 1 with cursor 5 gives
	 * 32 + 5 + 20 = 57.
	 */
	private int selectedSlot()
	{
		if (this.getFocusTarget() == this.equipPanel)
		{
			return this.equipPanel.getSelectedIndex();
		}
		int i;
		return i = (this.bagPanel.getSelectedIndex() << 5)
				+ (((GridPanel) this.bagPanel.getFocusTarget()).grid.getCursor()) + 20;
	}

	/**
	 * Builds the action menu (dialog 60) for the selected bag item. Options depend on the item:
	 * equip and compare for equipment, inlay for kind-1 non-charm items with inlay slots, use for
	 * gems, kind 9 non-coin items and kind 11, identify for kind 8, and always drop and sort.
	 * Every option carries the same Short slot, and the dialog text is the comparison or the
	 * item's info box.
	 */
	private void showItemMenu()
	{
		short s = (short) this.selectedSlot();
		ItemSlot slotItem;
		if ((slotItem = this.playerData.getItem(s)) != null && slotItem.item != null)
		{
			Vector vector = new Vector();
			Vector vector1 = new Vector();
			Short s1 = new Short(s);
			RichText text = null;
			vector.addElement("返回");
			if (slotItem.item.isEquip())
			{
				vector.addElement("装备");
				Equipment equip;
				// Equipment that is neither weapon type nor armor type opens already in compare
				// mode, so its toggle starts as cancel compare; the other branch starts with the
				// plain info and a compare option.
				if (!(equip = (Equipment) slotItem.item).isWeaponType() && !equip.isArmorType())
				{
					text = GameState.session.buildEquipCompare(s, (short) equip.category);
					vector.addElement("取消比较");
				}
				else
				{
					text = equip.buildInfoBox();
					vector.addElement("装备比较");
				}
			}
			Equipment equip;
			if (slotItem.item.kind == 1 && !slotItem.item.isCharm()
					&& (equip = (Equipment) slotItem.item).inlaySlots > 0)
			{
				vector.addElement("宝石镶嵌");
			}
			if (slotItem.item.isGem() || slotItem.item.kind == 9 && !slotItem.item.isCoin())
			{
				vector.addElement("使用");
			}
			else if (slotItem.item.kind == 11)
			{
				vector.addElement("使用");
			}
			if (slotItem.item.kind == 8)
			{
				vector.addElement("鉴定物品");
			}
			vector.addElement("丢弃");
			vector.addElement("整理物品");
			for (int i = 0; i < vector.size(); i++)
			{
				vector1.addElement(s1);
			}
			if (text == null)
			{
				text = slotItem.item.buildInfoBox();
			}
			ChoiceDialog menu = new ChoiceDialog(60, text, vector, vector1, true, 1);
			Item3 item1;
			if (slotItem.item.isEquip()
					&& !(item1 = (Equipment) slotItem.item).isWeaponType()
					&& !item1.isArmorType())
			{
				Player player;
				// The preview is built on a copy of the player, so trying the item on does not
				// change the live model; the dialog header then shows the current player next to
				// this preview.
				Selector sel = (player = (Player) this.playerData.copy())
						.createPreview((Equipment) slotItem.item);
				menu.setHeaderPair(GameState.session.player, sel);
			}
			menu.setListener((ActionHandler) this);
			menu.closeAndUnstack();
			// During the tutorial, a matching item has its menu preset to the equip option and
			// locked so the player cannot pick another action.
			if (GameState.session.player.equipHintShown && slotItem.item.matchesTier())
			{
				menu.list.selectByName("装备");
				menu.lock();
			}
		}
	}

	/**
	 * Central dispatcher for key presses on this screen and for answers from every dialog it
	 * opened. Keys 0 and 8 confirm and key 9 goes back; for the mode-specific work,
	 * container.defaultType identifies which dialog answered. Dialogs are removed from the stack
	 * before their answer is acted on, so any follow-up dialog opens on top of this screen.
	 */
	public final void handle(Container container, UiComponent item, int keyCode)
	{
		if (container == null)
		{
			return;
		}
		if (container == this)
		{
			switch (keyCode)
			{
				case 0:
				case 8:
					{
						// The confirm key does its work only when the bag menu's
						// prevSelectableIndex() or isKeyChainEnabled() returns false; when both
						// are true the press is ignored.
						if (!this.bagPanel.prevSelectableIndex() || !this.bagPanel.isKeyChainEnabled())
						{
							if (this.defaultType == 102)
							{
								short s = (short) this.selectedSlot();
								ItemSlot slotItem;
								if ((slotItem = GameState.session.player.getItem(s)) != null
										&& slotItem.item != null)
								{
									// In mail mode the pet currently out and any locked item are
									// rejected before the attach dialog opens.
									if (GameState.session.player.petSlot == s)
									{
										MainCanvas.instance.showMessage("出战的宠物不能添加为附件！");
										return;
									}
									if (slotItem.item.isLocked())
									{
										MainCanvas.instance.showMessage("绑定的物品不能添加为附件！");
										return;
									}
									Container dialog2;
									(dialog2 = new ChoiceDialog(103, slotItem.item.buildInfoBox(),
											attachMenuLabels, null, true)).setListener((ActionHandler) this);
									dialog2.closeAndUnstack();
									return;
								}
								return;
							}
							if (this.defaultType == 68)
							{
								int i1 = this.selectedSlot();
								ItemSlot slotItem;
								if ((slotItem = GameState.session.player.getItem((short) i1)) != null
										&& slotItem.item != null)
								{
									// Both the insert and view options carry the slot as an
									// Integer and back carries null, matching the casts in the
									// id-69 handler.
									Object[] os = {new Integer(i1), new Integer(i1), null};
									Container dialog2;
									(dialog2 = new ChoiceDialog(69, slotMenuLabels, os, true))
											.setListener((ActionHandler) this);
									dialog2.closeAndUnstack();
									return;
								}
								return;
							}
							if (this.defaultType == 169)
							{
								int i1 = this.selectedSlot();
								ItemSlot slotItem;
								if ((slotItem = GameState.session.player.getItem((short) i1)) != null
										&& slotItem.item != null && slotItem.item.isNormalEquip())
								{
									Equipment equip;
									RichText text = (equip = (Equipment) slotItem.item)
											.buildInfoBox();
									// Repair is offered when current durability is below the
									// maximum; the cost shown comes from getRepairCost(), and the
									// id-170 handler checks it again when the player confirms.
									if (equip.maxDurability > equip.durability)
									{
										text.appendMarkup("(已损坏)");
										text.appendMarkup(new StringBuffer().append("\n修理一次需要铜板")
												.append(equip.getRepairCost()).append("个.").toString());
										text.appendMarkup("\n确定要修理吗？");
									}
									else
									{
										text.appendMarkup("\n不需要修理。");
									}
									String[] ss = {"返回", "装备修理"};
									Object[] os = {null, new Integer(i1)};
									Container dialog2;
									(dialog2 = new ChoiceDialog(170, text, ss, os, true))
											.setListener((ActionHandler) this);
									dialog2.closeAndUnstack();
									return;
								}
							}
							else if (this.defaultType == 50)
							{
								// Confirm on an occupied equipment slot opens its item menu; on an
								// empty one it lists bag items that can fill it.
								if (this.getFocusTarget() == this.equipPanel)
								{
									int n = this.equipPanel.getSelectedIndex();
									ItemSlot slotItem;
									if ((slotItem = this.playerData.getItem((short) n)) != null
											&& slotItem.item != null)
									{
										this.showEquipMenu(n, slotItem.item);
										return;
									}
									this.findNextSelectable(n);
								}
								else if (this.getFocusTarget() == this.bagPanel)
								{
									this.showItemMenu();
								}
							}
						}
						return;
					}
				case 9:
					{
						// The chat-insert mode returns the display to QuestScreen.currentScreen
						// instead of dismissing, because that is where it was opened from.
						if (defaultType == 68)
						{
							MainMIDlet.display.setCurrent(QuestScreen.currentScreen);
							this.removeFromStack();
						}
						if (this.defaultType == 50)
						{
							this.dismiss();
						}
						if (this.defaultType == 102)
						{
							this.dismiss();
						}
						if (this.defaultType == 169)
						{
							this.dismiss();
						}
						return;
					}
				default:
					break;
			}
		}
		switch (container.defaultType)
		{
			// Confirmation for equipping a bind-on-equip item: the Short value set in the id-60
			// branch is handed to tryEquip, and back or a null value does nothing.
			case 1:
				{
					ChoiceDialog dialog = (ChoiceDialog) container;
					dialog.removeFromStack();
					String option = dialog.prevSelectableIndex();
					Object value = dialog.refresh();
					if (option != null && !option.equals("返回") && value != null)
					{
						short itemId = ((Short) value).shortValue();
						this.playerData.tryEquip(itemId, this);
						return;
					}
					break;
				}
			case 60:
				{
					ChoiceDialog dialog = (ChoiceDialog) container;
					dialog.removeFromStack();
					String option = dialog.prevSelectableIndex();
					Object value = dialog.refresh();
					if (option != null && !option.equals("返回") && value != null)
					{
						short itemId = ((Short) value).shortValue();
						if (option.equals("装备"))
						{
							Item3 item3;
							// Items whose bindType is not 1, or that are already locked, are
							// equipped at once; only an unlocked bindType-1 item goes through the
							// requirement check and the binding warning dialog 1.
							if ((item3 = this.playerData.getEquipment(itemId)).bindType != 1
									|| item3.isLocked())
							{
								this.playerData.tryEquip(itemId, this);
								break;
							}
							Equipment equip;
							if ((equip = GameState.session.player.getEquipment(itemId)) == null
									|| !GameState.session.player.checkEquipRequirements(equip, true))
							{
								break;
							}
							RichText text = new RichText("该装备一旦装上，将自动进行绑定，你确定要装备吗？");
							Container dialog2;
							(dialog2 = new ChoiceDialog(1, text,
									new String[] {"确定", "返回"}, new Object[] {
											new Short(itemId), null},
									true)).setListener((ActionHandler) this);
							dialog2.closeAndUnstack();
						}
						else if (option.equals("装备比较"))
						{
							ItemSlot slotItem;
							if ((slotItem = this.playerData.getItem(itemId)) != null
									&& slotItem.item != null && slotItem.item.isEquip())
							{
								Equipment equip;
								if (!(equip = (Equipment) slotItem.item).isWeaponType()
										&& !equip.isArmorType())
								{
									RichText text = GameState.session.buildEquipCompare(itemId,
											(short) equip.category);
									// Swaps the compare option for cancel compare at the same
									// position, attaches the comparison text, and reopens the
									// dialog with a preview header built on a copy of the player.
									dialog.setItem("取消比较", dialog.indexOf("装备比较"), text);
									Player player;
									Selector sel = (player = (Player) this.playerData.copy())
											.createPreview(equip);
									dialog.setHeaderPair(GameState.session.player, sel);
									dialog.closeAndUnstack();
									break;
								}
								// Weapon and armor types compare through the canvas compare menu,
								// which is given this dialog instead of the header pair.
								MainCanvas.instance.showCompareMenu(equip, dialog);
							}
						}
						else if (option.equals("丢弃"))
						{
							short slot = (short) this.selectedSlot();
							ItemSlot slotItem;
							// level is the stack count: a single item is dropped straight away
							// with mode 1, larger stacks ask one or all through dialog 300 with
							// pendingItemId saved, and a count below 1 does nothing.
							if ((slotItem = this.playerData.getItem(slot)).level != 1)
							{
								if (slotItem.level > 1)
								{
									this.pendingItemId = itemId;
									String[] ss = {"丢弃一个", "丢弃全部", "返回"};
									Container dialog2;
									(dialog2 = new ChoiceDialog(300, ss, null, null, true))
											.setListener((ActionHandler) this);
									dialog2.closeAndUnstack();
								}
								break;
							}
							MainCanvas.instance.useItem(itemId, (byte) 1, this);
						}
						else
						{
							if (option.equals("丢弃一个"))
							{
								MainCanvas.instance.useItem(itemId, (byte) 1, this);
								break;
							}
							if (option.equals("丢弃全部"))
							{
								MainCanvas.instance.useItem(itemId, (byte) 2, this);
								break;
							}
							// Unequipping is refused during the tutorial, and for kind-1 items
							// when the bag has no free slot.
							if (option.equals("解除"))
							{
								if (this.playerData.equipHintShown)
								{
									MainCanvas.instance.showMessage("正在进行装备学习教程，不能解除装备！");
									break;
								}
								ItemSlot slotItem;
								if ((slotItem = this.playerData.getItem(itemId)) == null)
								{
									break;
								}
								short emptySlot = -1;
								if (slotItem.item.kind == 1)
								{
									emptySlot = this.playerData.firstEmptySlot();
								}
								if (emptySlot != -1)
								{
									if (slotItem.item.kind == 1)
									{
										ItemSlot equipped;
										// Slots 0 to 19 are the equipment slots; only for these is
										// the appearance reverted and the item moved locally
										// before the server is told.
										if (itemId >= 0 && itemId < 20
												&& ((equipped = this.playerData.getItem(itemId)) != null
														&& equipped.item != null))
										{
											short freeSlot;
											if ((freeSlot = this.playerData.firstEmptySlot()) == -1)
											{
												Dialog be1 = new Dialog(
														"背包没有空位！");
												MainCanvas.instance.openWindow(be1);
											}
											else
											{
												Equipment equip = (Equipment) equipped.item;
												SpriteSet set1 = this.playerData.getModel();
												// Each branch resets the model part and the dnaData
												// effect entry that this equipment category had
												// changed, putting back the default hair, head, job
												// code or an empty part.
												if (equip.subCategory == 6)
												{
													int a1;
													// When dnaData field 15 is outside 1 to 31, the
													// model is first rebuilt with copyPlayerRecord
													// before part 6 is cleared; inside that range the
													// current set is changed in place.
													if ((a1 = SpriteSet.getFieldValue(
															this.playerData.dnaData, (byte) 15)) <= 0
															|| a1 >= 32)
													{
														set1 = copyPlayerRecord(set1);
														Player.writeEffectPair(
																this.playerData.dnaData, 10, 0, 0);
														set1.setPart(-1, 6);
													}
													else
													{
														Player.writeEffectPair(
																this.playerData.dnaData, 10, 0, 0);
														set1.setPart(-1, 6);
													}
												}
												else if (equip.category == 5)
												{
													int a1 = CreateRoleScreen.mapHairId(
															this.playerData.subKind,
															this.playerData.kind);
													set1.setPart(a1, 5);
													Player.writeEffect(
															this.playerData.dnaData, 5, a1, 0);
												}
												else if (equip.category == 1
														&& equip.subCategory == 3)
												{
													set1.setPart(this.playerData.headModel, 3);
													Player.writeEffect(this.playerData.dnaData, 3,
															this.playerData.headModel,
															this.playerData.headColor);
												}
												else if (equip.category == 1
														&& equip.subCategory == 10)
												{
													set1.setPart(-1, 10);
													Player.writeEffect(this.playerData.dnaData, 10,
															0, 0);
												}
												else if (equip.category == 9)
												{
													byte a1 = CreateRoleScreen
															.toJobCode(this.playerData.subKind);
													Player.writeEffect(this.playerData.dnaData, 1,
															a1, 0);
												}
												else if (equip.category == 6)
												{
													byte b1 = CreateRoleScreen
															.fromJobCode(this.playerData.subKind);
													Player.writeEffect(this.playerData.dnaData, 2,
															b1, 0);
												}
												else if (equip.category == 3)
												{
													// Category 3 clears effect 15 and rebuilds the whole
													// sprite set from dnaData, instead of clearing a
													// single part.
													Player.writeEffect(this.playerData.dnaData, 15,
															0, 0);
													set1 = SpriteSet
															.createFromBytes(this.playerData.dnaData);
												}
												else
												{
													set1.setPart(-1, equip.subCategory);
													this.playerData.applyEquipmentLook(equip);
												}
												// After the appearance change the model is refreshed
												// and reinstalled on the player, the item is moved
												// from its equipment slot to the free bag slot, and
												// the preview panel gets a new Selector on the
												// rebuilt model.
												set1.refresh();
												this.playerData.setModel(set1);
												this.playerData.onCopied();
												this.playerData.play(-1);
												this.playerData.setQueued(false);
												this.playerData.updateState(false);
												this.playerData.slots[itemId] = null;
												this.playerData.putItem(freeSlot, equipped);
												this.playerData.rebuildModel();
												Selector sel;
												(sel = new Selector(
														this.playerData.getModel())).updateState(false);
												this.itemList.content = sel;
											}
										}
									}
									Packet c1;
									// Mode byte 2 with the source slot and the first empty slot is
									// queued whether or not the local move above ran; the grid is
									// redrawn right away from the local slot array.
									GameState.queuePacket(c1 = Packet.encodeShortPairByte(
											itemId, emptySlot, (byte) 2));
									this.equipPanel.refresh();
									break;
								}
								MainCanvas.instance.showMessage("背包没有空位！");
							}
							else if (option.equals("取消比较"))
							{
								ItemSlot slotItem;
								if ((slotItem = this.playerData.getItem(itemId)) != null
										&& slotItem.item != null)
								{
									Equipment equip = (Equipment) slotItem.item;
									// Reverses the compare swap: the option label returns to
									// compare, the plain info box comes back and the extra preview
									// header is cleared before reopening.
									dialog.setItem("装备比较", dialog.indexOf("取消比较"),
											equip.buildInfoBox());
									dialog.clearExtra();
									dialog.closeAndUnstack();
									break;
								}
							}
							else
							{
								if (option.equals("使用"))
								{
									if (this.playerData.equipHintShown)
									{
										MainCanvas.instance.showMessage("正在进行装备学习教程，不能使用物品！");
										break;
									}
									MainCanvas.instance.useItem(itemId, (UiComponent) this);
									break;
								}
								if (option.equals("宝石镶嵌"))
								{
									// The inlay screen replaces this one, so this screen is
									// dismissed before the inlay screen opens.
									this.dismiss();
									GemInlayScreen inlayScreen;
									(inlayScreen = new GemInlayScreen(itemId)).closeAndUnstack();
									break;
								}
								if (option.equals("鉴定物品"))
								{
									MainCanvas.identifyItem(itemId, this);
									break;
								}
								if (option.equals("整理物品"))
								{
									MainCanvas.instance.identifyItemMenu(itemId,
											(ActionListener) this);
								}
							}
						}
						return;
					}
					break;
				}
			case 69:
				{
					ChoiceDialog dialog = (ChoiceDialog) container;
					dialog.removeFromStack();
					Object value;
					// A null value means back was chosen; insert passes the slot code to the chat
					// form and returns to the quest screen, and view opens a read-only info
					// dialog.
					if ((value = dialog.refresh()) != null)
					{
						if (dialog.prevSelectableIndex().equals("插入"))
						{
							ChatForm.insertItemCode(((Integer) value).intValue());
							MainMIDlet.display.setCurrent(QuestScreen.currentScreen);
							this.removeFromStack();
							break;
						}
						if (dialog.prevSelectableIndex().equals("查看"))
						{
							short s3 = ((Integer) value).shortValue();
							ItemSlot pack;
							if ((pack = GameState.session.player.getItem(s3)) == null
									|| pack.item == null)
							{
								break;
							}
							ChoiceDialog dialog3 = new ChoiceDialog(20, pack.item.buildInfoBox(),
									new String[] {"确定"}, true);
							MainCanvas.instance.openWindow(dialog3);
						}
					}
					return;
				}
			case 103:
				{
					ChoiceDialog dialog = (ChoiceDialog) container;
					dialog.removeFromStack();
					String option;
					// Records the chosen slot in the mail at selectedIndex2, sets its flag to 1
					// and its icon, and stores the ItemSlot in requirements, which is created with
					// 3 entries the first time it is needed.
					if ((option = dialog.prevSelectableIndex()) != null && !option.equals("返回"))
					{
						short s1 = (short) this.selectedSlot();
						ItemSlot slotItem;
						if ((slotItem = GameState.session.player.getItem(s1)) != null)
						{
							MailCompose.setAttachIcon(this.selectedIndex2, slotItem.item.buildIcon());
						}
						MailCompose.mailData.slots[this.selectedIndex2] = s1;
						MailCompose.mailData.slotFlags[this.selectedIndex2] = 1;
						MailCompose.findNextSelectable(this.selectedIndex2);
						if (MailCompose.mailData.requirements == null)
						{
							MailCompose.mailData.requirements = new ItemSlot[3];
						}
						MailCompose.mailData.requirements[this.selectedIndex2] = slotItem;
						this.removeFromStack();
						return;
					}
					break;
				}
			case 123:
				{
					ChoiceDialog dialog = (ChoiceDialog) container;
					dialog.removeFromStack();
					String option = dialog.prevSelectableIndex();
					Object value = dialog.refresh();
					if (option != null && value != null && !option.equals("返回"))
					{
						// The dialog-123 value is the bag slot as an Integer, while the target is
						// the equipment slot still selected in equipPanel; the swap happens only
						// if the player meets the item's requirements.
						short itemId = ((Integer) value).shortValue();
						short slot = (short) this.equipPanel.getSelectedIndex();
						ItemSlot slotItem;
						Equipment equip = (Equipment) (slotItem = this.playerData.getItem(itemId)).item;
						if (this.playerData.checkEquipRequirements(equip, true))
						{
							this.playerData.swapItems(slot, itemId, this);
						}
						return;
					}
					break;
				}
			case 170:
				{
					ChoiceDialog dialog = (ChoiceDialog) container;
					dialog.removeFromStack();
					String arName = dialog.prevSelectableIndex();
					Object value = dialog.refresh();
					if (arName != null && !arName.equals("返回") && value != null)
					{
						short i = ((Integer) value).shortValue();
						if (arName.equals("装备修理"))
						{
							Equipment equip;
							int n;
							// A cost of 0 means nothing to repair, and a cost above the player's
							// copper is refused with the amount shown; otherwise the request
							// packet is sent with this screen registered for the reply.
							if ((n = (equip = (Equipment) this.playerData.getItemData(i))
									.getRepairCost()) == 0)
							{
								MainCanvas.instance.showMessage("该装备不需要修理.");
								break;
							}
							if (this.playerData.getCoinCopper() < n)
							{
								MainCanvas.instance.showMessage(new StringBuffer().append("你的铜板不足。")
										.append(n).append("个.").toString());
								break;
							}
						}
						Packet c1;
						GameState.registerCallback(c1 = Packet.createShortValue(i), this);
						MainCanvas.instance.pushScreen(true, c1);
						return;
					}
					break;
				}
			case 193:
				container.dismiss();
				return;

			case 202:
				container.dismiss();
				return;

			case 300:
				{
					ChoiceDialog dialog2 = (ChoiceDialog) container;
					dialog2.removeFromStack();
					String option;
					// Uses pendingItemId saved by the drop branch, since this dialog was built
					// with no option values; mode 1 drops one and mode 2 drops the whole stack.
					if ((option = dialog2.prevSelectableIndex()).equals("丢弃一个"))
					{
						MainCanvas.instance.useItem(this.pendingItemId, (byte) 1, this);
						return;
					}
					if (option.equals("丢弃全部"))
					{
						MainCanvas.instance.useItem(this.pendingItemId, (byte) 2, this);
						return;
					}
					if (option.equals("返回"))
					{
					}
					break;
				}
			default:
				break;
		}
	}

	/**
	 * Builds a fresh SpriteSet from the fixed resource and copies the part variants of indices 0
	 * to 12 from src, giving a new set with the same parts that can be edited without touching the
	 * original.
	 */
	public static SpriteSet copyPlayerRecord(SpriteSet src)
	{
		SpriteSet dst;
		(dst = new SpriteSet("a_p_10")).initialize();
		for (int i = 0; i < 13; i++)
		{
			dst.setPart(src.getPartVariant(i), i);
		}
		return dst;
	}

	/**
	 * Close callback for this screen and its dialogs. Closing this screen during the tutorial is
	 * blocked until hasActiveEquipment() is true; otherwise the image cache loaded in layout() is
	 * released. The tutorial completion dialog (type 12) also sets subCaptionBlink.
	 */
	public final void handle(Container container)
	{
		if (container == this)
		{
			if (this.playerData.equipHintShown && !this.playerData.hasActiveEquipment())
			{
				MainCanvas.instance.showMessage(new StringBuffer()
						.append("装备学习教程完毕后，才能退出界面！")
						.append(this.playerData.getWeaponHint()).toString());
				return;
			}
			GameState.clearImageCache();
		}
		if (container.defaultType == 12)
		{
			container.removeFromStack();
			subCaptionBlink = true;
		}
		container.removeFromStack();
	}

	/**
	 * Reacts to server replies: opcodes 10, 60, 62 and 87 only refresh the info line, and 88
	 * redraws the equipment grid.
	 */
	public final void onAction(Packet c1)
	{
		switch (c1.opcode)
		{
			case 10:
			case 60:
			case 62:
			case 87:
				this.updateInfo();
				return;
			case 88:
				this.equipPanel.refresh();
				break;
			default:
				break;
		}
	}

	public final void onSelect(UiComponent item)
	{
		this.updateInfo();
	}

	/**
	 * Finds the ItemSlot under the focused cursor (equipment grid index, or the current bag grid's
	 * cell) and writes its text into the info line. The equipment grid shows only the name, bag
	 * cells show name or pet label with " x " and the stack count, and an empty or unresolved slot
	 * clears the line.
	 */
	private void updateInfo()
	{
		ItemSlot slotItem = null;
		if (this.getFocusTarget() == this.equipPanel)
		{
			slotItem = this.playerData.slots[this.equipPanel.getSelectedIndex()];
		}
		else if (this.getFocusTarget() == this.bagPanel && !this.bagPanel.prevSelectableIndex())
		{
			GridPanel panel;
			slotItem = (ItemSlot) (panel = (GridPanel) this.bagPanel.refresh()).grid
					.getItem(panel.grid.getCursor());
		}
		ItemSlot slotItem2 = slotItem;
		if (slotItem != null && slotItem2.item != null)
		{
			Item3 item = slotItem2.item;
			if (this.equipPanel.isKeyChainEnabled())
			{
				this.infoLabel.setText(item.name);
				return;
			}
			if (this.bagPanel.isKeyChainEnabled())
			{
				if (this.bagPanel.prevSelectableIndex())
				{
					this.infoLabel.setText("");
					return;
				}
				if (item.isLabel())
				{
					this.infoLabel
							.setText(new StringBuffer().append(((Item2) item).pet.label)
									.append(" x ").append(slotItem2.level).toString());
					return;
				}
				this.infoLabel.setText(new StringBuffer().append(item.name).append(" x ")
						.append(slotItem2.level).toString());
			}
			return;
		}
		this.infoLabel.setText("");
	}

	/**
	 * Rebuilds the preview and the equipment grid after equipment changes. When the tutorial flag
	 * is set and equipment is now worn, it opens the type-12 completion dialog, clears the flag,
	 * hides chat and records the guide as done, so this happens only once.
	 */
	public final void refresh()
	{
		Selector sel = new Selector(this.playerData.getModel());
		sel.updateState(false);
		this.itemList.content = sel;
		this.equipPanel.refresh();
		this.updateInfo();
		if (this.playerData.equipHintShown && this.playerData.hasActiveEquipment())
		{
			Container dialog;
			(dialog = new Dialog(
					"装备完毕，你的能力也提高了不少。现在按返回键退出吧。")).defaultType = 12;
			dialog.setListener((ActionHandler) this);
			dialog.closeAndUnstack();
			this.playerData.equipHintShown = false;
			MainCanvas.instance.hideChat();
			Player.markEquipGuideDone();
		}
	}

	/**
	 * Returns the bag menu created by the last layout() call; a new call to layout() replaces it
	 * with a new instance.
	 */
	public final HorizontalMenu getBagPanel()
	{
		return this.bagPanel;
	}
}
