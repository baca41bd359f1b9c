/*
 * Shows a page where the player marks attributes of one equipment item to draw off and pays gold
 * and black crystals according to how many are marked. The constructor reads the item from a bag
 * slot, loads the images, builds the scrollable list in layout and fills it in refresh with one
 * entry per nonzero normal or set attribute. Selecting an entry toggles its mark and recomputes
 * both costs. The confirm key opens a choice dialog, and its confirmation runs
 * prevSelectableIndex, which checks crystals, gold and free bag slots before sending the marked
 * entries with the slot index. onAction, registered as the packet's callback, refreshes the bag
 * screen if setFrame(48) returns one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.Packet;

public final class AttributeDrawPage extends Container implements ActionHandler, ActionListener {
	private ScrollableItemList itemPanel = null;
	private Equipment selectedItem = null;
	/**
	 * Bag slot the item came from; it is sent as the first value of the outgoing packet.
	 */
	private short itemIndex = -1;
	
	/**
	 * Counted once at construction; shown as the crystals the player has and compared with
	 * crystalCost before sending.
	 */
	private int crystalCount = 0;
	/**
	 * Gold price taken from GameState.tableB for the current number of marked entries, or 0 when
	 * none are marked.
	 */
	private int goldCost = 0;
	/**
	 * Number of marked list entries; it is used as the crystals needed, the free bag slots needed
	 * and the row into tableB.
	 */
	private int crystalCost = 0;
	private Image background = null;
	private Image qualityIcon = null;
	private Image itemIcon = null;
	private Image separatorIcon = null;
	
	private int marginX = 2;
	private int spacing = 2;
	
	private BitmapText requiredCostLabel = new BitmapText("需要费用", GameState.font);
	private BitmapText currentCostLabel = new BitmapText("现有费用", GameState.font);
	/**
	 * The text is the player's gold amount at construction time.
	 */
	private BitmapText goldLabel = new BitmapText(GameState.session.player.getCoinGold() + "", GameState.font);
	
	public AttributeDrawPage(short itemSlotIndex) {
		super(87);
		hoverText = new BitmapText("抽取属性", GameState.font);
		itemIndex = itemSlotIndex;
		
		ItemSlot slot = GameState.session.player.getItem(itemSlotIndex);
		
		// Only an item of kind 1 is taken as equipment; for any other kind selectedItem stays
		// null.
		if (slot.item.kind == 1) {
			selectedItem = (Equipment) slot.item;
		}
		
		crystalCount = GameState.session.player.countCraftingStacks();
		fillColor = 0x204A48;
		borderColors = new int[] {0x3E342B, 0x9D8B75, 0x3E342B, 0x766555};
		setCaptionText("确定", "返回");
		background = DrawUtil.loadImage("/diy_bg.png");
		qualityIcon = GameState.qualityIcons[selectedItem.colorIndex - 1];
		if (selectedItem != null) {
			itemIcon = ResourcePack.loadImage("/items.pak", "/icon_" + selectedItem.imageId + ".png");
		}
		
		separatorIcon = ResourcePack.loadImage("/items.pak", "/icon_35.png");
	
		// layout must run before refresh, because refresh adds entries to the itemPanel that
		// layout creates.
		layout();
		refresh();
	}

	/**
	 * targetType keeps each attribute's array index, and set attributes also get rangeType 2, so a
	 * normal and a set attribute with the same index stay distinguishable.
	 */
	private void refresh() {
		SkillEffect effect;
		
		if (selectedItem.attrTypes != null) {
			for (int i = 0; i < selectedItem.attrTypes.length; i++) {
				// A type of 0 gets no entry, but the index still advances, so targetType matches
				// the array position.
				if (selectedItem.attrTypes[i] != 0) {
					effect = new SkillEffect(selectedItem.attrTypes[i], selectedItem.attrValues[i]);
					effect.targetType = (byte) i;
					itemPanel.addItem(effect);
				}
			}
		}

		if (selectedItem.setAttrTypes != null) {
			for (int i = 0; i < selectedItem.setAttrTypes.length; i++) {
				if (selectedItem.setAttrTypes[i] != 0) {
					effect = new SkillEffect(selectedItem.setAttrTypes[i], selectedItem.setAttrValues[i]);
					effect.rangeType = 2;
					effect.targetType = (byte) i;
					itemPanel.addItem(effect);
				}
			}
		}

	}

	public final void layout() {
		// Same vertical steps as paint: border and header, then the name line and the picture plus
		// spacings, so the list starts below the picture.
		int y = altBorderThickness + Container.EXTRA_HEIGHT;
		y += background.getHeight() + DrawUtil.fontHeight + spacing * 5;
		itemPanel = new ScrollableItemList();
		itemPanel.posX = marginX + 3; // 左边距
		itemPanel.posY = y + 3; // 上边距
		// posX is subtracted twice so the right margin equals the left one.
		itemPanel.setWidth(getWidth() - (itemPanel.posX << 1)); // 右边距
		itemPanel.setHeight(getHeight() - itemPanel.posY - 5 - UiComponent.defaultHeight); // 底边距
		addItem(itemPanel);
	}

	public final void paint(Graphics g, int callerType, int callbackData) {
		MainCanvas.fillBackground(g, 0x204A48);
		int y = altBorderThickness;
		y += Container.EXTRA_HEIGHT;
		// The container is painted first so the name, picture and cost rows land on top of it.
		paint(g);
		y += spacing;
		g.setColor(0xFFFF00); // 物品名称默认黄色
		g.setColor(selectedItem.getColorHex());
		g.drawString(selectedItem.name, getWidth() / 2, y, 17);
		int x = marginX; // 所有元素统一左边距
		y += DrawUtil.fontHeight + spacing; // 物品名称下方间距
		g.drawImage(background, x, y, 20);
		// Anchor 3 centres the slot frame, quality icon and item icon on the same point in the
		// middle of the background picture.
		g.drawImage(GameState.slotFrame, x + background.getWidth() / 2, y + background.getHeight() / 2, 3);
		g.drawImage(qualityIcon, x + background.getWidth() / 2, y + background.getHeight() / 2, 3);
		g.drawImage(itemIcon, x + background.getWidth() / 2, y + background.getHeight() / 2, 3);
		// Width of the cost boxes right of the item picture; with getWidth() 120, background 40
		// and marginX 2 it is 120 - (4 + 40 + 4) = 72.
		int drawWidth = getWidth() - ((x << 1) + background.getWidth() + (marginX << 1)); // 绘制边框的宽度
		int drawHeight = DrawUtil.fontHeight + 2; // 绘制边框的高度
		x += background.getWidth() + marginX;
		
		g.setColor(0x1B6B52); // 边框颜色
		g.drawRect(x, y, drawWidth, drawHeight);
		
		g.setColor(0x0F3123); // 绘制背景色
		g.fillRect(x + 2, y + 2, drawWidth - 3, drawHeight - 3);
		
		g.setColor(0xFFFFFF); // "需要费用"文字固定白色
		requiredCostLabel.drawGlyphs(g, x + drawWidth / 2, y + drawHeight / 2, 3);
		// Height of the dark number boxes; (drawHeight - width) / 2 centres them in a row, e.g.
		// fontHeight 12 gives drawHeight 14 and a 2-pixel offset.
		int width = 10;
		
		// Second row: gold cost in the left half, crystal cost in the right half after the
		// separator icon.
		y += drawHeight + spacing;
		
		g.drawImage(GameState.goldIcon, x, y + drawHeight / 2, 6);
		g.setColor(0x3E342B); // 绘制背景色
		// Box width is half the row minus the icon and four margins; with drawWidth 72, a 10-pixel
		// icon and marginX 2 it is 36 - 10 - 8 = 18.
		g.fillRect(x + GameState.goldIcon.getWidth() + (marginX << 1), y + (drawHeight - width) / 2, (drawWidth / 2) - GameState.goldIcon.getWidth() - (marginX << 2), width);
		DrawUtil.drawNumber(g, GameState.digitImage, goldCost, x + GameState.goldIcon.getWidth() + (marginX << 1), y + (drawHeight - width) / 2, Graphics.TOP | Graphics.LEFT);
		
		g.drawImage(separatorIcon, x + drawWidth / 2, y + drawHeight / 2, 6);
		g.setColor(0x3E342B); // 绘制背景色
		g.fillRect(x + (drawWidth / 2) + separatorIcon.getWidth() + (marginX << 1), y + (drawHeight - width) / 2, (drawWidth / 2) - separatorIcon.getWidth() - (marginX << 2), width);
		DrawUtil.drawNumber(g, GameState.digitImage, crystalCost, x + (drawWidth / 2) + separatorIcon.getWidth() + (marginX << 1), y + (drawHeight - width) / 2, Graphics.TOP | Graphics.LEFT);
		
		y += drawHeight + spacing;
		g.setColor(0x1B6B52); // 边框颜色
		g.drawRect(x, y, drawWidth, drawHeight);
		g.setColor(0x0F3123); // 绘制背景色
		g.fillRect(x + 2, y + 2, drawWidth - 3, drawHeight - 3);
		g.setColor(0xFFFFFF); // "现有"文字固定白色
		currentCostLabel.drawGlyphs(g, x + drawWidth / 2, y + drawHeight / 2, 3);
		
		// Fourth row: the player's current gold and crystal count, laid out like the cost row.
		y += drawHeight + spacing;
		g.drawImage(GameState.goldIcon, x, y + drawHeight / 2, 6);
		
		g.setColor(0x3E342B); // 绘制背景色
		g.fillRect(x + GameState.goldIcon.getWidth() + (marginX << 1), y + (drawHeight - width) / 2, (drawWidth / 2) - GameState.goldIcon.getWidth() - (marginX << 2), width);
		
		g.setColor(0xF4CF33); // 绘制滚动数量
		// The scrolling gold label gets the same width as the box behind it.
		goldLabel.scrollWidth = (drawWidth / 2) - GameState.goldIcon.getWidth() - (marginX << 2);
		goldLabel.drawGlyphs(g, x + GameState.goldIcon.getWidth() + (marginX << 1), y + (drawHeight - width) / 2 - 1, Graphics.TOP | Graphics.LEFT);
		
		g.drawImage(separatorIcon, x + drawWidth / 2, y + drawHeight / 2, 6);
		g.setColor(0x3E342B); // 绘制背景色
		g.fillRect(x + (drawWidth / 2) + separatorIcon.getWidth() + (marginX << 1), y + (drawHeight - width) / 2, (drawWidth / 2) - separatorIcon.getWidth() - (marginX << 2), width);
		DrawUtil.drawNumber(g, GameState.digitImage, crystalCount, x + (drawWidth / 2) + separatorIcon.getWidth() + (marginX << 1), y + (drawHeight - width) / 2, Graphics.TOP | Graphics.LEFT);
		
		// Border sits 3 pixels outside the list, matching the 3-pixel offsets set in layout.
		DrawUtil.drawBorder(g, itemPanel.posX - 3, itemPanel.posY - 3, itemPanel.getWidth() + 6, itemPanel.getHeight() + 6, DrawUtil.borderColor);
		renderCaptions(g);
		paintItems(g, callerType, callbackData);
	}
	
	@Override
	public final void handle(Container ui, UiComponent key, int id) {
		SkillEffect effect;
		Container dialog;
		
		if (ui == this) {
			switch (id) {
			// Id 0 comes from the list: the selected entry's mark is toggled.
			case 0:
				effect = (SkillEffect) itemPanel.getSelectedItem();
				
				// With no tableB nothing can be toggled.
				if (GameState.tableB != null) {
					// A new mark is refused once crystalCost reaches tableB.length; removing a
					// mark is not limited.
					if ((!effect.marked) && (crystalCost >= GameState.tableB.length)) {
						MainCanvas.instance.showMessage("最多只可以抽取4个！");
					} else {
						effect.marked = !effect.marked;
						
						if (effect.marked) {
							crystalCost++;
						} else {
							crystalCost--;
						}
						
						// Marking a second entry makes crystalCost 2 and goldCost tableB[1][0];
						// unmarking everything gives 0.
						goldCost = (GameState.tableB != null &&	crystalCost > 0 && crystalCost <= GameState.tableB.length)
													 ? GameState.tableB[crystalCost - 1][0] : 0;
					}
				}
				
				break;
			// The dialog opens only if something is marked; its type 208 is how its answer is
			// recognised further down in this method.
			case 8:
				if (crystalCost > 0) {
					dialog = new ChoiceDialog(208, "抽取属性需要花费元宝" + goldCost + "个, 且需要黑水晶" + crystalCost + "个。确定要抽取吗？",
						new String[] { "返回", "确定" }, true);
					dialog.setListener(this);
					dialog.closeAndUnstack();
				}
				break;
			case 9:
				dismiss();
			}
		}
		
		// Runs for every caller, this page included; the confirmation dialog is picked out by its
		// defaultType 208.
		switch (ui.defaultType) {
		case 208:
			dialog = (ChoiceDialog) ui;
			dialog.removeFromStack();
			String answer = ((ChoiceDialog) dialog).prevSelectableIndex();
			
			// A null answer or the back option cancels without sending.
			if ((answer == null) || (answer.equals("返回"))) {
				break;
			}
			
			prevSelectableIndex();
		}
	}

	private void prevSelectableIndex() {
		Packet packet;
		
		// Checks run in order: crystals, then gold, then one free bag slot per marked entry; the
		// first failure shows a message and stops.
		if (crystalCount < crystalCost) {
			MainCanvas.instance.showMessage("黑水晶数量不够！");
			return;
		}
		
		if (GameState.session.player.getCoinGold() < goldCost) {
			MainCanvas.instance.showMessage("元宝数量不够！");
			return;
		}
		
		if (GameState.session.player.countEmptySlots() < crystalCost) {
			MainCanvas.instance.showMessage("背包空位不足" + crystalCost + "个！");
			return;
		}
		
		ItemList list = itemPanel.getItems();
		Vector vector = new Vector();
		
		// Marked entries are collected in list order.
		for (int i = 0; i < list.size(); i++) {
			SkillEffect effect = (SkillEffect) list.getItem(i);
			if (effect.marked) {
				vector.addElement(effect);
			}
		}
		
		packet = Packet.encodeShortList(itemIndex, vector);
		// The callback is registered before the packet is pushed, and the page leaves the stack
		// afterwards.
		GameState.registerCallback(packet, this);
		MainCanvas.instance.pushScreen(true, packet);
		removeFromStack();
	}

	public final void handle(Container ui) {
		ui.removeFromStack();
	}

	/**
	 * Called with the reply packet; only the bag screen is refreshed, this page is not touched.
	 */
	public final void onAction(Packet packet) {
		Container dialog;
		
		if ((dialog = MainCanvas.instance.setFrame(48)) != null) {
			((BagScreen) dialog).refresh();
		}
	}
}
