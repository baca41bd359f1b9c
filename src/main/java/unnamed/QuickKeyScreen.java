/*
 * Edits seven quick-key slots for the player (mode 0) or the partner (mode 1). The constructor
 * copies the owner's teamSlots into savedSlots, a working copy: row 0 holds the slot kind (1
 * skill, 2 item, anything else unset) and row 1 holds the skill or item id. One list row is built
 * per key. Selecting a slot opens a four-choice dialog whose answer leads to a skill picker, an
 * item picker or clearing the slot; each dialog reports back through handle, keyed by its type
 * number. Edits change only savedSlots until saveChanges copies them back and saves the game
 * state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.MainCanvas;

public final class QuickKeyScreen extends Container implements ActionHandler {
  private ScrollableItemList keySlots = new ScrollableItemList();
  private String[] keyLabels = {
      "1\u952e", "3\u952e", "7\u952e", "9\u952e", "*\u952e", "0\u952e", "#\u952e"};
  private String[] slotNames = {
      "\uFF08\u666E\u901A\u653B\u51FB\uFF09", "\u672A\u8BBE\u7F6E", "\u672A\u8BBE\u7F6E", "\u672A\u8BBE\u7F6E",
      "\u672A\u8BBE\u7F6E", "\u672A\u8BBE\u7F6E", "\u672A\u8BBE\u7F6E"};
  /**
   * 0 edits the player's slots and 1 the partner's. Other values copy nothing, and the screen then
   * never reports a change.
   */
  private byte mode = 0;
  private int[][] savedSlots = new int[2][7];

  public QuickKeyScreen(byte mode) {
    // layout runs before mode is set; it only sizes the slot list and adds it.
    super(-1);
    this.layout();
    this.mode = mode;
    int row;
    int col;
    switch (this.mode) {
      case 0:
        for (row = 0; row < 2; ++row) {
          for (col = 0; col < 7; ++col) {
            this.savedSlots[row][col] = GameState.session.player.teamSlots[row][col];
          }
        }
        break;
      case 1:
        for (row = 0; row < 2; ++row) {
          for (col = 0; col < 7; ++col) {
            this.savedSlots[row][col] =
                GameState.session.player.partner.teamSlots[row][col];
          }
        }
    }

    // Entries 5 and 6 are fixed chat keys whose labels come from GameState, not from savedSlots;
    // handle refuses to edit them.
    RichText[] richLabels = new RichText[7];
    richLabels[5] = new RichText();
    richLabels[5].appendAll(GameState.getChatLabelA());
    richLabels[5].appendText("\u6218\u6597\u804A\u5929", 0xFF00);
    richLabels[6] = new RichText();
    richLabels[6].appendAll(GameState.getChatLabelB());
    richLabels[6].appendText("\u6218\u6597\u53D1\u8A00", 0xFF00);

    // Only the first five slots are described from savedSlots, according to their kind.
    for (int i = 0; i < 5; ++i) {
      richLabels[i] = new RichText();
      short itemId = (short) this.savedSlots[1][i];
      Pet pet;
      Skill skill;
      switch (this.savedSlots[0][i]) {
        case 1:
          if (mode == 0) {
            // Skill lookups follow mode, but the item lookups below always search the player's
            // inventory.
            pet = GameState.session.player;
          } else {
            pet = GameState.session.player.partner;
          }
          if ((skill = pet.getBuffSkill(itemId)) != null) {
            this.slotNames[i] = skill.name;
            richLabels[i].appendImage(skill.buildSkillIcon());
            richLabels[i].appendText(skill.name, 0xFF00);
            // Skills with ids up to GameState.skillThreshold get a suffix after their name, the
            // same string slot 0 starts with as its name.
            if (skill.skillId <= GameState.skillThreshold) {
              richLabels[i].appendText("\uFF08\u666E\u901A\u653B\u51FB\uFF09", 0xFF00);
            }
          } else {
            richLabels[i].appendText("\u672A\u8BBE\u7F6E", 0xFF00);
          }
          break;
        case 2:
          ItemSlot itemSlot;
          // An id that no longer matches an owned item shows the unset text, while savedSlots
          // keeps the old id.
          if ((itemSlot = GameState.session.player.findItemByCode(itemId)) != null) {
            this.slotNames[i] = itemSlot.item.name;
            richLabels[i].appendImage(itemSlot.item.buildItemIcon());
            richLabels[i].appendText(this.slotNames[i], 0xFF00);
          } else {
            richLabels[i].appendText("\u672A\u8BBE\u7F6E", 0xFF00);
          }
          break;
        default:
          richLabels[i].appendText("\u672A\u8BBE\u7F6E", 0xFF00);
      }
    }

    // Column weights for the key label and the slot content, passed to each row.
    int[] widths = new int[] {1, 2};
    // Rows are at least lineHeight tall even with a small font.
    int rowH = GameState.font.getHeight() > DrawUtil.lineHeight ? GameState.font.getHeight() :
        DrawUtil.lineHeight;

    for (int i = 0; i < this.keyLabels.length; ++i) {
      RichText left = new RichText(this.keyLabels[i]);
      ItemRow slotRow = new ItemRow(new RichText[] {left, richLabels[i]});
      slotRow.setAlignments(new byte[] {1, 1});
      slotRow.setWeights(widths);
      slotRow.setHeight(rowH);
      this.keySlots.addItem(slotRow);
    }

    this.hoverText = new BitmapText("\u5FEB\u6377\u952E", GameState.font);
    this.setCaptionText("\u786E\u5B9A", "\u8FD4\u56DE");
    this.setListener((ActionHandler) this);
  }
  /**
   * Insets the list 4 pixels from posX, with 2 * posX as the total horizontal margin. The height
   * leaves room for the caption bar plus 4 pixels.
   */
  public final void layout() {
    this.keySlots.posX = this.posX + 4;
    this.keySlots.posY = EXTRA_HEIGHT + 18;
    this.keySlots.setWidth(this.getWidth() - (this.keySlots.posX << 1));
    this.keySlots.setHeight(
        this.getHeight() - this.keySlots.posY - UiComponent.defaultHeight - 4);
    this.addItem(this.keySlots);
  }
  /**
   * Order matters: background, base container, a border 4 pixels outside the list, the items, then
   * the captions on top.
   */
  public final void paint(Graphics g, int i1, int i2) {
    MainCanvas.fillBackground(g, 0x204A48);
    this.paint(g);
    DrawUtil.drawBorder(g, this.keySlots.posX - 4, this.keySlots.posY - 4, this.keySlots
        .getWidth() + 8,
        this.keySlots.getHeight() + 8, DrawUtil.borderColor);
    this.paintItems(g, i1, i2);
    this.renderCaptions(g);
  }
  /**
   * Commands 0, 8 and 9 apply only when this screen itself reports. The switch on defaultType
   * below then handles results from the dialogs this screen opened.
   */
  public final void handle(Container cont, UiComponent item, int command) {
    if (cont == this) {
      switch (command) {
        case 0: {
          int selectedIndex;
          // Slots 5 and 6 are the fixed chat keys, so command 0 shows a message there instead of
          // the edit dialog.
          if ((selectedIndex = this.keySlots.getSelectedIndex()) == 5) {
            MainCanvas.instance.showMessage("\u804a\u5929\u5feb\u6377\u952e\uFF0C\u4e0d\u80fd\u4fee\u6539\uFF01");
          } else if (selectedIndex == this.keyLabels.length - 1) {
            MainCanvas.instance.showMessage("\u6218\u6597\u53D1\u8A00\u5FEB\u6377\u952E\uFF0C\u4e0d\u80FD\u4FEE\u6539\uFF01");
          } else {
            String[] labels = new String[] {"\u8BBE\u7F6E\u6280\u80FD", "\u8BBE\u7F6E\u7269\u54C1", "\u4E0D\u8BBE\u7F6E",
                "\u8FD4\u56DE"};
            Container dialog;
            (dialog = new ChoiceDialog(207, labels, null, true)).setListener(
                this);
            dialog.closeAndUnstack();
          }
          break;
        }
        case 8:
          // Command 8 saves only when something differs from the live slots; otherwise it just
          // closes the screen.
          if (this.isModified()) {
            this.saveChanges();
            return;
          }
          this.removeFromStack();
          return;
        case 9:
          this.dismiss();
          return;
        default:
          break;
      }
    }

    switch (cont.defaultType) {
      case 144: {
        // Item picker result. The extra is the Integer code stored for the chosen label, and the
        // label string is compared with the fixed entry whose extra is null.
        ChoiceDialog equipPicker = (ChoiceDialog) cont;
        equipPicker.removeFromStack();
        String choice = equipPicker.prevSelectableIndex();
        Object extra = equipPicker.refresh();
        if (choice != null && extra != null && !choice.equals("\u8FD4\u56DE")) {
          // The list selection is still the slot that opened the dialogs, so it names the slot to
          // change.
          int slotIdx = this.keySlots.getSelectedIndex();
          int itemId = ((Integer) extra).intValue();
          ItemSlot itemSlot;
          // Only items still found in the inventory are stored, as kind 2 with the item code, and
          // the row is rebuilt with the item's icon.
          if ((itemSlot = GameState.session.player.findItemByCode(itemId)) != null) {
            this.savedSlots[0][slotIdx] = 2;
            this.savedSlots[1][slotIdx] = itemId;
            this.slotNames[slotIdx] = itemSlot.item.name;
            ItemSlot finalItemSlot = itemSlot;
            int idx = slotIdx;
            if (idx >= 0 && idx < this.keySlots.size()) {
              ItemRow slotRow;
              if ((slotRow = (ItemRow) this.keySlots.getItem(idx)) != null) {
                RichText newLabel = new RichText(this.keyLabels[idx]);
                RichText newValue = new RichText();
                if (finalItemSlot != null) {
                  newValue.appendImage(finalItemSlot.item.buildItemIcon());
                }
                newValue.appendText(this.slotNames[idx], 0xFF00);
                slotRow.setItems(new RichText[] {newLabel, newValue});
                slotRow.setAlignments(new byte[] {1, 1});
              }
            }
          }
        }
        break;
      }
      case 191: {
        ChoiceDialog skillDialog = (ChoiceDialog) cont;
        skillDialog.removeFromStack();
        int skillIdx = this.keySlots.getSelectedIndex();
        String choice;
        // The closing entry has a null extra, so choosing it changes nothing even without the
        // string check.
        if ((choice = skillDialog.prevSelectableIndex()) != null && !choice.equals("\u8FD4\u56DE")) {
          Skill chosen;
          if ((chosen = (Skill) skillDialog.refresh()) != null) {
            // Stored as kind 1 with the skill id, then the row is redrawn with the skill's icon.
            this.savedSlots[0][skillIdx] = 1;
            this.savedSlots[1][skillIdx] = chosen.skillId;
            this.slotNames[skillIdx] = chosen.name;
            this.updateSlot(skillIdx, chosen);
          }
        }
        break;
      }
      case 207: {
        ChoiceDialog choiceDialog = (ChoiceDialog) cont;
        choiceDialog.removeFromStack();
        String choice;
        // Answer to the four-choice slot dialog; the closing choice string leaves without action.
        if ((choice = choiceDialog.prevSelectableIndex()) != null) {
          if (choice.equals("\u8FD4\u56DE"))
            break;
          if (choice.equals("\u8BBE\u7F6E\u6280\u80FD")) {
            Vector items = null;
            // The skill list is the owner's main items with the weapon skill (player) or the
            // partner's main skill placed first. A null list becomes empty.
            if (this.mode == 0) {
              items = GameState.session.player.mainItems();
              if (items == null) {
                items = new Vector();
              }
              items.insertElementAt(GameState.getWeaponSkill(), 0);
            } else if (this.mode == 1) {
              items = GameState.session.player.partner.mainItems();
              if (items == null) {
                items = new Vector();
              }
              items.insertElementAt(GameState.session.player.partner.mainSkill, 0);
            }
            int count = items.size();
            RichText[] labels = new RichText[count + 1];
            Object[] extras = new Object[count + 1];

            // A null entry leaves its label and extra null.
            for (int i = 0; i < count; ++i) {
              Skill skill;
              if ((skill = (Skill) items.elementAt(i)) != null) {
                labels[i] = new RichText();
                labels[i].appendImage(skill.buildSkillIcon());
                labels[i].appendMarkup(skill.name);
                if (skill.skillId <= GameState.skillThreshold) {
                  labels[i].appendMarkup("\uFF08\u666E\u901A\u653B\u51FB\uFF09");
                }

                extras[i] = skill;
              }
            }

            // A fixed closing entry with a null extra ends the list, so a picker result with a
            // null extra means no skill was chosen.
            labels[labels.length - 1] = new RichText("\u8FD4\u56DE");
            extras[labels.length - 1] = null;
            Container skillPicker;
            (skillPicker =
                new ChoiceDialog(191, null, null, labels, extras, true, 20))
                .closeAndUnstack();
            skillPicker.setListener(this);
            break;
          }

          if (choice.equals("\u8BBE\u7F6E\u7269\u54C1")) {
            this.showEquipPicker();
          } else if (choice.equals("\u4E0D\u8BBE\u7F6E")) {
            // Clearing writes kind 0 and id 0, which the constructor treats as unset.
            int slotIdx = this.keySlots.getSelectedIndex();
            this.savedSlots[0][slotIdx] = 0;
            this.savedSlots[1][slotIdx] = 0;
            this.slotNames[slotIdx] = "\u672A\u8BBE\u7F6E";
            this.updateSlot(slotIdx, null);
          }
        }
        break;
      }
      // Answer to the save prompt: the second label saves, the first closes without saving, and
      // anything else keeps the screen open.
      case 210: {
        ChoiceDialog saveDialog = (ChoiceDialog) cont;
        saveDialog.removeFromStack();
        String choice;
        if ((choice = saveDialog.prevSelectableIndex()) != null) {
          if (choice.equals("\u662F")) {
            this.saveChanges();
          } else if (choice.equals("\u5426")) {
            this.removeFromStack();
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Builds the item picker from two parallel vectors filled by collectSkillsInfo. Entry 0 is a
   * fixed label with a null extra, so every collected entry moves up by one: the third collected
   * item sits at index 3.
   */
  private void showEquipPicker() {
    Vector itemNames = new Vector();
    Vector types = new Vector();
    GameState.session.player.collectSkillsInfo(itemNames, types);
    int count = itemNames.size();
    RichText[] labels = new RichText[count + 1];
    Object[] extras = new Object[count + 1];
    labels[0] = new RichText("\u8FD4\u56DE");

    for (int j = 0; j < count; ++j) {
      labels[j + 1] = (RichText) itemNames.elementAt(j);
      extras[j + 1] = types.elementAt(j);
    }

    Container picker;
    (picker = new ChoiceDialog(144, "", null, labels, extras, true, 20))
        .setListener(this);
    picker.closeAndUnstack();
  }

  /**
   * Rebuilds row idx as key label plus slotNames[idx], adding the skill icon only when a skill is
   * given. Out-of-range indexes are ignored.
   */
  private void updateSlot(int idx, Skill skill) {
    if (idx >= 0 && idx < this.keySlots.size()) {
      ItemRow row;
      if ((row = (ItemRow) this.keySlots.getItem(idx)) != null) {
        RichText keyLabel = new RichText(this.keyLabels[idx]);
        RichText name = new RichText();
        if (skill != null) {
          name.appendImage(skill.buildSkillIcon());
        }

        name.appendText(this.slotNames[idx], 0xFF00);
        row.setItems(new RichText[] {keyLabel, name});
        row.setAlignments(new byte[] {1, 1});
      }
    }
  }

  /**
   * Copies all 14 working values back, including the untouched chat slots 5 and 6. It then saves
   * the game state, closes the screen and posts a system line.
   */
  private void saveChanges() {
    int col;
    switch (this.mode) {
      case 0:
        for (int row = 0; row < 2; ++row) {
          for (col = 0; col < 7; ++col) {
            GameState.session.player.teamSlots[row][col] = this.savedSlots[row][col];
          }
        }
        break;
      case 1:
        for (int row = 0; row < 2; ++row) {
          for (col = 0; col < 7; ++col) {
            GameState.session.player.partner.teamSlots[row][col] = this.savedSlots[row][col];
          }
        }
    }

    GameState.saveState();
    this.removeFromStack();
    GameState.addSystemText("\u8BBE\u7F6E\u6210\u529F\uFF01");
  }

  /**
   * Close request: other containers and an unedited screen are simply removed, while an edited
   * screen first asks through dialog 210 whether to save.
   */
  public final void handle(Container cont) {
    if (cont != this || !this.isModified()) {
      cont.removeFromStack();
    } else {
      String[] labels = new String[] {"\u5426", "\u662F"};
      Container dialog;
      (dialog = new ChoiceDialog(210, "\u8981\u4FDD\u5B58\u6240\u505A\u4FEE\u6539\u5417\uFF1F", labels, true)).setListener(
          this);
      dialog.closeAndUnstack();
    }
  }

  /**
   * Compares all 14 working values with the owner's live teamSlots and returns true at the first
   * difference.
   */
  private boolean isModified() {
    int col;
    switch (this.mode) {
      case 0:
        for (int row = 0; row < 2; ++row) {
          for (col = 0; col < 7; ++col) {
            if (this.savedSlots[row][col] != GameState.session.player.teamSlots[row][col]) {
              return true;
            }
          }
        }
        break;
      case 1:
        for (int row = 0; row < 2; ++row) {
          for (col = 0; col < 7; ++col) {
            if (this.savedSlots[row][col] != GameState.session.player.partner
                .teamSlots[row][col]) {
              return true;
            }
          }
        }
    }

    return false;
  }
}
