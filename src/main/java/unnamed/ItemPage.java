/*
 * Shows one pet (held in the static player field): a header with its sprite, level and HP, MP and
 * EXP bars, and below it a HorizontalMenu of three CategoryListForm tabs built with the arguments
 * 3, 2 and 1. Choosing a skill entry opens a ChoiceDialog of type 79, and the answer comes back
 * through handle: abandoning, activating or deactivating sends a packet through
 * MainCanvas.pushScreen, with this page registered for the reply. onAction reloads the current tab
 * when the reply opcode is 0x56. Closing the page clears the static pet and GameState.slotCache.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.ActionListener;
import game.main.MainCanvas;
import game.main.Packet;

public final class ItemPage extends Container implements ActionHandler, ActionListener {
	/**
	 * Because the field is static, every ItemPage shares it. The constructor sets it before layout
	 * reads it, and closing the page sets it back to null.
	 */
	public static Pet2 player = null;
	private HorizontalMenu itemList = null;
	private ContentPanel headerBar = null;
	private int topMargin = 2;
	private BitmapText title;

	public ItemPage(Pet2 pet) {
		super(125);
		player = pet;
		label = pet.label;
		title = new BitmapText("等级" + pet.grade, GameState.font);
		fillColor = 0x204A48;
		setCaptionText("菜单", "返回");
		layout();
		setListener((ActionHandler) this);
	}

	public void layout() {
		// Places the header just below EXTRA_HEIGHT plus the margin. The list starts right under
		// the header and fills the rest of the height, less one default component height.
		int y = EXTRA_HEIGHT + topMargin;
		Selector selector;
		selector = new Selector(SpriteSet.createFromBytesDefault(player.dnaData));
		selector.getModel().refresh();
		selector.updateState(false);

		headerBar = new ContentPanel(selector);
		headerBar.drawBackground = false;
		headerBar.posX = borderThickness;
		headerBar.posY = y;
		// The header takes a quarter of the width but never less than 60: a 320-wide screen gives
		// 80, and a 200-wide screen gives 60.
		int width = (getWidth() / 4) > 60 ? (getWidth() / 4) : 60;
		headerBar.setWidth(width);
		headerBar.setHeight(68);
		addItem(headerBar);

		y = y + headerBar.getHeight();
		itemList = new HorizontalMenu();
		itemList.posX = 2;
		itemList.posY = y;
		itemList.setWidth(getWidth() - (itemList.posX << 1));
		itemList.setHeight(getHeight() - y - UiComponent.defaultHeight);
		itemList.setListener(this);

		CategoryListForm itemListForm;
		// The tabs are added in the order 3, 2, 1, so the tab selected at index 0 is the one built
		// with 3.
		itemListForm = new CategoryListForm(player, 3);
		itemListForm.setListener((ActionHandler) itemListForm);
		itemList.addItem(itemListForm);
		itemListForm = new CategoryListForm(player, 2);
		itemListForm.setListener((ActionHandler) itemListForm);
		itemList.addItem(itemListForm);
		itemListForm = new CategoryListForm(player, 1);
		itemListForm.setListener((ActionHandler) itemListForm);
		itemList.addItem(itemListForm);

		itemList.setSelectedIndex(0);

		itemList.setActive(true);
		addItem(itemList);
		setSelectedItem(itemList);
	}

	public void paint(Graphics g, int x, int y) {
		// Paint order matters: first the background, then the 64-high header band, then the
		// children, and last the title and bars on top of them.
		paintBackground2(g);

		int offsetY = 0 + topMargin + EXTRA_HEIGHT;

		g.setColor(0x2A9287);
		g.fillRect(2, offsetY, getWidth() - 4, 64);

		super.paint(g);
		offsetY += topMargin << 1;
		int offsetX = headerBar.posX + headerBar.getWidth();

		title.drawOutlined(g, 0, 0xE4D2AE, offsetX, offsetY - 1, 20);

		int barHeight = 6;
		int size = 80;
		// Screens less than 320 high get 34-wide, 4-high bars instead of 80 by 6.
		if (getHeight() < 320) {
			size = 34;
			barHeight = 4;
		}
		offsetY += DrawUtil.fontHeight;

		offsetX = headerBar.getWidth();
		g.drawImage(GameState.hpIcon, offsetX, offsetY, 20);
		// The expIcon width is used on all three rows so the bars line up.
		offsetX += GameState.expIcon.getWidth() + 3;
		// The fill percent uses integer division: 37 of 120 gives 30. A maxHealth of 0 would throw
		// ArithmeticException, and the same holds for the energy and experience rows.
		DrawUtil.drawBar(g, offsetX, offsetY, size, barHeight, 0xFF0000, 0x172820, 0, 100 * player.health / player.maxHealth);
		drawProgressBar(g, GameState.digitImage, player.health, player.maxHealth, offsetX + size + 3, offsetY);

		offsetX = headerBar.getWidth();
		offsetY += GameState.hpIcon.getHeight() + 5;
		g.drawImage(GameState.mpIcon, offsetX, offsetY, 20);
		offsetX += GameState.expIcon.getWidth() + 3;
		DrawUtil.drawBar(g, offsetX, offsetY, size, barHeight, 0x229294, 0x172820, 0, 100 * player.energy / player.maxEnergy);
		drawProgressBar(g, GameState.digitImage, player.energy, player.maxEnergy, offsetX + size + 3, offsetY);

		offsetX = headerBar.getWidth();
		offsetY += GameState.mpIcon.getHeight() + 5;
		g.drawImage(GameState.expIcon, offsetX, offsetY, 20);
		offsetX += GameState.expIcon.getWidth() + 3;
		DrawUtil.drawBar(g, offsetX, offsetY, size, barHeight, 0xFFFFFF, 0x172820, 0, 100 * player.experience / player.expLimit);
		drawProgressBar(g, GameState.digitImage, player.experience, player.expLimit, offsetX + size + 3, offsetY);

		paintItems(g, x, y);
		renderCaptions(g);
	}

	// draws "value/max" with the digit strip, which holds 13 glyphs
	private static void drawProgressBar(Graphics g, final Image digits, int i, int j,
			int x, int y) {
		DrawUtil.drawNumber(g, GameState.digitImage, i, x, y, 20); //左
		// Each glyph is one thirteenth of the strip width. With a 130-wide strip and value 250, x
		// moves 30 px past the number to the separator, then 10 more to the maximum.
		int sliceWidth = digits.getWidth() / 13;
		x += sliceWidth * DrawUtil.digitCount(i);
		DrawUtil.drawSeparator(g, GameState.digitImage, x, y, 20); //中
		x = x + sliceWidth;
		DrawUtil.drawNumber(g, GameState.digitImage, j, x, y, 20); //右
	}

	/**
	 * Actions 0 and 8 on this page open the dialog for the selected entry, and 9 closes the page.
	 */
	public void handle(Container source, UiComponent item, int what) {
		if (source == this) {
			switch (what) {
				case 0:
				case 8: {
					CategoryListForm form;
					form = (CategoryListForm) itemList.getFocusTarget();
					Skill skill;
					if ((skill = (Skill) form.entryList.getSelectedItem()) != null) {
						String[] choices;
						Object[] data;
						// Only skills with triggerType 1 get the activate option, which reads
						// "不激活" when the skill is already the active one. The data array matches
						// the choices index for index, with null under "返回".
						if (skill.triggerType == 1) {
							if (player.activeSkillId == skill.skillId) {
								choices = new String[]{"返回", "不激活", "放弃"};
							} else {
								choices = new String[]{"返回", "激活", "放弃"};
							}
							data = new Object[]{null, skill, skill};
						} else {
							choices = new String[]{"返回", "放弃"};
							data = new Object[]{null, skill};
						}
						RichText richtext;
						richtext = skill.buildSummaryInfo();
						ChoiceDialog dialog;
						(dialog = new ChoiceDialog(79, skill.name, richtext, choices, data, true)).setListener(this);
						dialog.closeAndUnstack();
					}
				}
				return;
				case 9:
					dismiss();
					return;
			}
		}
		// Dialog answers come back to this same method with the dialog as the source and 79 as its
		// type.
		switch (source.defaultType) {
			case 79: {
				ChoiceDialog dialog = (ChoiceDialog) source;
				dialog.removeFromStack();
				String label = dialog.prevSelectableIndex();
				Object data = dialog.refresh();
				// A missing label, "返回" or null data ends the method without sending anything.
				if (label == null || label.equals("返回") || data == null) {
					return;
				}
				Skill skill = (Skill) data;
				if (label.equals("放弃")) {
					Packet _packet = Packet.encodeIntShort(player.code, skill.skillId);
					GameState.registerCallback(_packet, this);
					MainCanvas.instance.pushScreen(true, _packet);
					return;
				}
				else if (label.equals("激活")) {
					this.setItemActive(skill, true);
					return;
				}
				else if (label.equals("不激活")) {
					this.setItemActive(skill, false);
				}
				break;
			}
			default:
			break;
		}
	}

	private void setItemActive(Skill skill, boolean active) {
		Packet _packet ;
		if (active == true) {
			// Activation sends the skill id, and deactivation sends 0 in the same int-short
			// packet.
			_packet = Packet.buildIntShortPacket(player.code, skill.skillId);
		}
		else {
			_packet = Packet.buildIntShortPacket(player.code, (short) 0);
		}
		GameState.registerCallback(_packet, this);
		MainCanvas.instance.pushScreen(true, _packet);
	}

	public void handle(Container screen) {
		// Only closing this page clears the static pet and every slot cache entry. Any other
		// screen passed in is just removed from the stack.
		if (screen == this) {
			player = null;
			for (int i = 0; i < GameState.slotCache.length; ++i) {
				GameState.slotCache[i] = null;
			}
		}

		screen.removeFromStack();
	}

	public void onAction(Packet packet) {
		switch (packet.opcode) {
			case 0x56: {
				CategoryListForm form;
				// Reloads the tab that itemList.refresh() returns.
				form = (CategoryListForm) itemList.refresh();
				form.reload();
			}
			break;
		}
	}
}
