/*
 * Collects a sell quantity and a price in two currency fields for a stall item, either for a new
 * listing or for repricing an existing one. One shared form is built once at class load.
 * openPricing or openRepricing loads the item and fills the fields, and the caller then shows the
 * returned instance. On OK, commandAction checks the fields in a fixed order, writes the values
 * into the item through applyToItem and into a Record, hands the result to the StallScreen, and
 * returns to the main canvas. Every rejected input shows a short alert and then comes back to this
 * form.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import game.main.MainCanvas;
import game.main.MainMIDlet;

public final class PriceScreen extends Form implements CommandListener {
    /**
     * The only form, created by the static block below. Both open methods reconfigure and return
     * it, so each call replaces the values left by the previous one.
     */
    private static PriceScreen instance = null;

    private StallScreen stall = null;
    // 0 = pricing a new stall item, 2 = repricing an existing entry
    private int mode;
    /**
     * Stall slot being priced. applyToItem overwrites its level and prices when the user confirms.
     */
    private ItemSlot item;
    /**
     * Set only by openPricing, and copied into the new Record's slot field.
     */
    private short itemCode;
    /**
     * Numeric fields. The count takes at most two characters, so it ranges from -9 to 99. The
     * price fields take seven characters, up to 9999999. The open methods replace the labels.
     */
    private static TextField countField = new TextField("\u552e\u51fa\u6570\u91cf(\u5f53\u524d\u62e5\u6709X)", "", 2, TextField.NUMERIC);
    private static TextField goldPriceField =
            new TextField("\u5143\u5b9d(\u603b\u4ef7)", "", 7, TextField.NUMERIC);
    private static TextField copperPriceField =
            new TextField("\u94dc\u677f(\u603b\u4ef7)", "", 7, TextField.NUMERIC);
    private static StringItem nameItem = new StringItem("", "");
    private static StringItem priceItem = new StringItem("", "");
    private static Command okCommand;
    private static Command cancelCommand;
    private Alert alert = new Alert("");

    static {
        okCommand = new Command("\u786e\u5b9a", Command.OK,
                1);
        cancelCommand = new Command("\u53d6\u6d88", Command.BACK,
                1);

        // The form must exist before items and commands are attached. The order of the appends
        // fixes the on-screen order of the fields and labels.
        instance = new PriceScreen("");
        instance.append(countField);
        instance.append(goldPriceField);
        instance.append(copperPriceField);
        instance.append(nameItem);
        instance.append(priceItem);

        instance.addCommand(okCommand);
        instance.addCommand(cancelCommand);
        instance.setCommandListener(instance);
    }

    private PriceScreen(String title) {
        super(title);
    }

    public static PriceScreen openPricing(StallScreen stall, ItemSlot item, short itemCode) {
        ((Form) instance).setTitle("\u6446\u5356\u7269\u54c1\u5b9a\u4ef7");
        instance.stall = stall;
        instance.item = item;
        instance.itemCode = itemCode;
        instance.mode = 0;

        nameItem.setLabel("\u7269\u54c1\u540d\uff1a" + item.item.name);
        priceItem.setLabel("\u7269\u54c1\u539f\u4ef7\uff1a" + item.item.describeCurrency());
        // With more than one unit the label shows how many are owned; a single unit gets the plain
        // label.
        if (item.level > 1) {
            countField.setLabel("\u552e\u51fa\u6570\u91cf(\u62e5\u6709\u91cf\uff1a" + item.level + ")");
        } else {
            countField.setLabel("\u552e\u51fa\u6570\u91cf");
        }

        // Fresh pricing starts at a count of 1 with both prices empty, and parseField reads empty
        // prices as 0.
        countField.setString("1");
        goldPriceField.setString("");
        copperPriceField.setString("");

        return instance;
    }

    public static PriceScreen openRepricing(StallScreen stall, ItemSlot item, Record record) {
        ((Form) instance).setTitle("\u6446\u5356\u7269\u54c1\u91cd\u65b0\u5b9a\u4ef7");
        instance.stall = stall;
        instance.item = item;
        instance.entry = record;
        instance.mode = 2;

        nameItem.setLabel("\u7269\u54c1\u540d\uff1a" + item.item.name);
        String label = "";
        // The original-price label comes from the bag slot the record points at. If that slot or
        // its item is missing, the label is left blank.
        ItemSlot slot = GameState.session.player.getItem(record.slot);
        if (slot != null && slot.item != null) {
            label = slot.item.describeCurrency();
        }
        priceItem.setLabel("\u7269\u54c1\u539f\u4ef7\uff1a" + label);

        countField.setLabel("\u552e\u51fa\u6570\u91cf(\u4e0d\u53ef\u4fee\u6539)");
        // The record's quantity is shown for reference only. In this mode commandAction rejects
        // any count that differs from item.level.
        countField.setString(record.quantity + "");
        // The record keeps the gold price in startTime and the copper price in duration, the same
        // way a new Record is filled on confirm.
        goldPriceField.setString(record.startTime + "");
        copperPriceField.setString(record.duration + "");

        return instance;
    }

    private Record entry = null;

    public final void commandAction(Command command, Displayable screen) {
        if (command == okCommand) {
            boolean isValid = true;
            // Non-numeric text in any field stops the checks with a single message. The fields are
            // checked in the order count, gold, copper.
            if (parseField(countField) == Integer.MAX_VALUE) {
                showMessage("\u7269\u54c1\u6570\u91cf\u5fc5\u987b\u4e3a\u6570\u5b57.");
                isValid = false;
            } else if (parseField(goldPriceField) == Integer.MAX_VALUE) {
                showMessage("\u5143\u5b9d\u6570\u91cf\u5fc5\u987b\u4e3a\u6570\u5b57.");
                isValid = false;
            } else if (parseField(copperPriceField) == Integer.MAX_VALUE) {
                showMessage("\u94dc\u677f\u6570\u91cf\u5fc5\u987b\u4e3a\u6570\u5b57.");
                isValid = false;
            }
            if (!isValid) {
                return;
            }
            int count;
            // The checks run in this order: zero count, then negative count (the final else), then
            // a count above what is owned for a new listing or a changed count on reprice, then
            // both prices zero, then any negative price. For example, count 3 with item.level 2 in
            // mode 0 is rejected, with a separate message when the item is equipment.
            if ((count = parseField(countField)) == 0) {
                showMessage("\u8bf7\u8f93\u5165\u7269\u54c1\u6570\u91cf.");
            } else if (count >= 0) {
                if (mode == 0
                        && count > item.level) {
                    if (item.item == null || !item.item.isEquip()) {
                        showMessage("\u7269\u54c1\u6570\u4e0d\u80fd\u8d85\u8fc7:" + item.level + ".");
                        return;
                    } else {
                        showMessage("\u88c5\u5907\u4e00\u6b21\u53ea\u80fd\u5356\u4e00\u4e2a.");
                        return;
                    }
                } else if (mode == 2
                        && count != item.level) {
                    showMessage("\u91cd\u65b0\u5b9a\u4ef7\u65f6\u4e0d\u80fd\u4fee\u6539\u7269\u54c1\u6570.");
                    return;
                }
                // Blank price fields read as 0, so at least one of gold or copper must be above
                // zero. Gold 5 with copper blank passes.
                if (parseField(goldPriceField) == 0 && parseField(copperPriceField) == 0) {
                    showMessage("\u8bf7\u8f93\u5165\u7269\u54c1\u4ef7\u683c.");
                } else if (parseField(goldPriceField) < 0 || parseField(copperPriceField) < 0) {
                    showMessage("\u4ef7\u683c\u4e0d\u80fd\u4e3a\u8d1f\u6570.");
                } else {
                    Record newRecord = null;
                    if (mode == 0) {
                        newRecord = new Record();
                        // The new record links the item code and the slot given to openPricing,
                        // with endTime cleared. Gold goes into startTime and copper into duration.
                        newRecord.recordId = item.item.code;
                        newRecord.slot = itemCode;
                        newRecord.quantity = (short) parseField(countField);
                        newRecord.startTime = parseField(goldPriceField);
                        newRecord.endTime = 0;
                        newRecord.duration = parseField(copperPriceField);
                        // applyToItem runs before stall.addItem, so the stall receives the item
                        // already carrying the chosen count and prices. The value addItem returns
                        // is stored as the record's kind.
                        applyToItem();
                        newRecord.kind = (byte) stall.addStallItem(item);
                        StallScreen.addEntry(newRecord);
                    } else {
                        // Repricing edits the existing record in place and asks the stall to
                        // refresh its selection instead of adding a new entry.
                        applyToItem();
                        entry.quantity = (byte) parseField(countField);
                        entry.startTime = parseField(goldPriceField);
                        entry.endTime = 0;
                        entry.duration = parseField(copperPriceField);
                        stall.refreshSelection();
                    }
                    MainMIDlet.display.setCurrent(MainCanvas.instance);
                }
            } else {
                showMessage("\u6570\u91cf\u4e0d\u80fd\u4e3a\u8d1f\u6570.");
            }
        } else if (command == cancelCommand) {
            MainMIDlet.display.setCurrent(MainCanvas.instance);
        }
    }

    private void applyToItem() {
        // The count is stored in item.level. Silver is always zeroed because only gold and copper
        // are entered.
        item.level = (byte) parseField(countField);
        item.item.gold = parseField(goldPriceField);
        item.item.silver = 0;
        item.item.copper = parseField(copperPriceField);
    }

    // Empty input counts as 0; non-numeric input yields Integer.MAX_VALUE.
    private static int parseField(TextField field) {
        int price = 0;
        // Input is trimmed first, so " 12 " parses as 12. The field size limits keep real input
        // below Integer.MAX_VALUE, so that value only ever marks a parse failure.
        if (field.getString() != null && !field.getString().trim().equals("")) {
            try {
                price = Integer.parseInt(field.getString().trim());
            } catch (Exception ex) {
                return Integer.MAX_VALUE;
            }
        }
        return price;
    }

    private void showMessage(String string) {
        alert.setString(string);
        alert.setTimeout(1500);
        // The alert disappears after 1500 ms, and the display then returns to this form with its
        // fields intact.
        MainMIDlet.display.setCurrent(alert, this);
    }
}
