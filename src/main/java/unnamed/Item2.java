/*
 * Reads item records from a DataInputStream, fills in kind-specific fields after a common header,
 * and builds a RichText detail panel from them. load reads the shared header, then branches on the
 * kind argument to read pet bytes, a kind/value pair, a slot attribute, currency amounts, a skill
 * attribute, or a recipe's ingredient list and product. getDetailPanel branches on the same kind
 * values to choose which of those fields to show. copy carries them over to the object produced by
 * the superclass copy.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Item2 extends Item3 {
    /**
     * Usage texts that updateUsage indexes by the attribute's map key. The eight entries cover
     * keys 0 to 7, and each says what a crystal of one colour can be used for or combined into.
     */
    private static String[] descriptions = {"黑水晶可以用来抽取装备属性。", "红水晶可合成各种武器。", "黄水晶可合成胸甲、护手、护肩、护腿、腰带等防具。",
            "橙水晶可合成武器及胸甲、护手、护肩、护腿、腰带等防具。", "蓝水晶可合成护符、戒指、项链等饰品。", "紫水晶可合成武器及护符、戒指、项链等饰品。",
            "绿水晶可合成胸甲、护手、护肩、护腿、腰带等防具及护符、戒指、项链、等饰品。", "白水晶可合成所有武器、防具及饰品。"
    };
    /**
     * Read only for kind 7, together with slotValue, and used to build attribute.
     */
    public byte slotType;
    /**
     * Read for kinds 6 and 9. For kind 9 the detail panel maps values 0 to 6 to a category name.
     */
    public byte itemKind;
    /**
     * load sets this for kinds 5 and 7, with rangeType 1. It stays null for the other kinds.
     */
    public SkillEffect attribute = null;
    private short slotValue;
    private byte extraType;
    private short itemValue;
    /**
     * Recipe ingredients held as ItemSlot entries, filled only for kind 11.
     */
    public Vector ingredients = null;
    private Item3 product = null;
    public Pet2 pet = null;

    public Item2(int code) {
        super(code);
    }

    /**
     * The reads must follow the stream's field order exactly. The stack byte comes before the item
     * code, so it is held in a local until the item exists. The kind argument, not a stream value,
     * picks the tail layout, and kinds with no case here read nothing beyond the header.
     */
    public static Item2 load(DataInputStream stream, byte itemKind) throws IOException {
        byte stack = stream.readByte();
        Item2 item = new Item2(stream.readInt());
        item.kind = itemKind;
        item.stackSize = stack;
        item.name = stream.readUTF();
        item.description = stream.readUTF();
        item.flags = stream.readByte();
        item.colorIndex = stream.readByte();
        item.imageId = stream.readShort();
        item.grade = stream.readByte();
        item.copper = stream.readInt();
        item.tier = stream.readByte();
        item.rank = stream.readByte();
        item.expiry = stream.readLong();
        switch (itemKind) {
            case 4: {
                // Length-prefixed blob: a short byte count followed by that many bytes, handed
                // whole to Pet2.fromBytes. readFully throws EOFException if the stream ends early.
                short petDataLen = stream.readShort();
                byte[] petData = new byte[petDataLen];
                stream.readFully(petData);
                item.pet = Pet2.fromBytes(petData);
                break;
            }
            case 6:
            case 9: {
                item.itemKind = stream.readByte();
                item.itemValue = stream.readShort();
                break;
            }
            case 7: {
                item.slotType = stream.readByte();
                item.slotValue = stream.readShort();
                // Both attribute-bearing kinds build the effect from a byte and a short, then set
                // rangeType to 1.
                item.attribute = new SkillEffect(item.slotType, item.slotValue);
                item.attribute.rangeType = 1;
                break;
            }
            case 8: {
                item.extraType = stream.readByte();
                item.gold = stream.readInt();
                item.silver = stream.readInt();
                // This read replaces the copper value already read in the header.
                item.copper = stream.readInt();
                item.count = stream.readInt();
                break;
            }
            case 5: {
                byte skillId = stream.readByte();
                short skillPoints = stream.readShort();
                item.attribute = new SkillEffect(skillId, skillPoints);
                item.attribute.rangeType = 1;
                // Runs after attribute is set, so the description read from the stream is replaced
                // by the crystal text when the attribute's key is in range.
                item.updateUsage();
                break;
            }
            case 11: {
                // A count of zero or a negative byte leaves ingredients empty, but the product
                // record is still read afterwards.
                byte ingredientCount = stream.readByte();
                item.ingredients = new Vector();
                for (int i = 0; i < ingredientCount; i++) {
                    Item3 reagent = new Item3();
                    reagent.code = stream.readInt();
                    reagent.name = stream.readUTF();
                    reagent.colorIndex = stream.readByte();
                    reagent.imageId = stream.readShort();
                    byte reagentCount = stream.readByte();
                    ItemSlot reagentSlot = new ItemSlot(reagent, reagentCount);
                    item.ingredients.addElement(reagentSlot);
                }
                item.product = Item3.readFrom(stream);
                break;
            }
        }
        return item;
    }

    /**
     * Picks the usage text by the attribute's map key; key 2, for example, selects the third
     * entry. A null attribute or a key outside 0 to 7 leaves description as it was.
     */
    private void updateUsage() {
        if (attribute == null) {
            return;
        }
        byte skillId = attribute.getMapKey();
        if (skillId >= 0 && skillId < descriptions.length) {
            description = descriptions[skillId];
        }
    }

    /**
     * Builds the panel in this order: the info box, a lock note, kind-specific lines, and finally
     * the expiry time when expiry is positive. Kinds without a branch get only the info box, lock
     * note and expiry.
     */
    public final RichText getDetailPanel() {
        RichText rt = new RichText();
        rt.appendAll(buildInfoBox());
        if (isLocked()) {
            rt.appendMarkup("(已绑定)");
        }
        if (kind == 5) {
            rt.appendMarkup("\n等级：" + tier);
            // A type of 0 suppresses the attribute line. A plus sign is added only for positive
            // values, so a value of 5 shows as +5 followed by its type's suffix, while zero shows
            // with no sign.
            if (attribute != null && attribute.type != 0) {
                rt.appendMarkup("\n属性：");
                StringBuffer sb = new StringBuffer(attribute.displayName);
                if (attribute.value > 0) {
                    sb.append("+");
                }
                sb.append(SkillEffect.shortToInt(attribute.value));
                sb.append(SkillEffect.percentSuffix(attribute.type));
                rt.appendText(sb.toString(), 0xff00);
            }
            // Recomputed before display so the usage line matches the current attribute.
            updateUsage();
            rt.appendMarkup("\n用途：" + description);
        } else if (kind == 7) {
            rt.appendMarkup("\n用途：可以用来镶嵌装备.");
            if (attribute != null) {
                rt.appendMarkup("\n效果：");
                StringBuffer sb = new StringBuffer(attribute.displayName);
                if (attribute.value > 0) {
                    sb.append("+");
                }
                sb.append(SkillEffect.shortToInt(attribute.value));
                sb.append(SkillEffect.percentSuffix(attribute.type));
                rt.appendText(sb.toString(), 0xff00);
            } else {
                rt.appendMarkup("无");
            }
        } else if (kind == 9) {

            String kindName = "";
            // Values outside 0 to 6 leave kindName empty, so the line shows only its label.
            switch (itemKind) {
                case 0:
                    kindName = "飞行符";
                    break;
                case 1:
                    kindName = "帮贡物品";
                    break;
                case 2:
                    kindName = "礼包";
                    break;
                case 3:
                    kindName = "宠物蛋";
                    break;
                case 4:
                    kindName = "宠物洗资质物品";
                    break;
                case 5:
                    kindName = "武林秘籍";
                    break;
                case 6:
                    kindName = "聊天喇叭";
                    break;
            }
            rt.appendMarkup("\n种类：" + kindName);
            rt.appendMarkup("\n品质：" + getColorName());
            rt.appendMarkup("\n等级：" + tier + "级");
            rt.appendMarkup("\n" + description);

        } else if (kind == 8) {
            rt.appendMarkup("(未鉴定)");
            rt.appendMarkup("\n品质：" + getColorName());
            rt.appendMarkup("\n等级：" + tier + "级");
            rt.appendMarkup("\n" + description);
        } else if (kind == 4 && pet != null) {
            rt.appendMarkup("\n等级：" + pet.grade + "级");
            rt.appendMarkup("\n疲劳度：" + pet.fatigue2);
            rt.appendMarkup("\n携带等级：" + pet.carryLevel);
            rt.appendMarkup("\n资质评价：" + Pet2.qualityName(pet.gradeRating));
            rt.appendMarkup("\n体质资质：" + Pet2.qualityName(pet.bodyQuality));
            rt.appendMarkup("\n力量资质：" + Pet2.qualityName(pet.strengthQuality));
            rt.appendMarkup("\n智力资质：" + Pet2.qualityName(pet.intelligenceQuality));
            rt.appendMarkup("\n敏捷资质：" + Pet2.qualityName(pet.agilityQuality));
            rt.appendMarkup("\n" + description);
        } else if (kind == 11) {
            rt.appendMarkup("\n合成所需要的材料：");
            // Slots whose item is null are skipped. Each other slot prints as the reagent's info
            // box, then " x ", then the slot's level.
            for (int i = 0; i < ingredients.size(); i++) {
                ItemSlot reagentSlot = (ItemSlot) ingredients.elementAt(i);
                if (reagentSlot.item != null) {
                    rt.appendMarkup("\n" + reagentSlot.item.buildInfoBox() + " x " + reagentSlot.level);
                }
            }
            if (product != null) {
                rt.appendMarkup("\n最终会合成的物品是：");
                rt.appendMarkup("\n" + product.buildInfoBox());
            }
        } else if (kind == 3) {
            rt.appendMarkup("\n简介: " + description);
        }
        if (expiry > 0) {
            rt.appendMarkup("\n过期时间：" + DrawUtil.formatTime(expiry));
        }
        return rt;
    }

    /**
     * Only the per-kind fields listed here are copied after super.copy. For kinds 5 and 7,
     * attribute is not reassigned here.
     */
    public final Item3 copy() {
        // The cast throws ClassCastException if super.copy returns anything other than an Item2.
        Item2 copiedItem = (Item2) super.copy();
        switch (copiedItem.kind) {
            case 4: {
                if (pet != null) {
                    // Pet data is duplicated through Pet2.copy rather than shared by reference.
                    copiedItem.pet = (Pet2) pet.copy();
                }
                break;
            }
            case 6:
            case 9: {
                copiedItem.itemKind = itemKind;
                copiedItem.itemValue = itemValue;
                break;
            }
            case 7: {
                copiedItem.slotType = slotType;
                copiedItem.slotValue = slotValue;
                break;
            }
            case 8: {
                copiedItem.extraType = extraType;
                copiedItem.gold = gold;
                copiedItem.silver = silver;
                copiedItem.copper = copper;
                copiedItem.count = count;
                break;
            }
            case 11: {
                // Both references are assigned directly, so the copy and this item share the same
                // ingredients Vector and product object.
                copiedItem.ingredients = ingredients;
                copiedItem.product = product;
                break;
            }
        }
        return copiedItem;
    }
}
