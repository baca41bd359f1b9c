/*
 * Holds one skill record, read from a stream either in full by readSkill or in a shorter form by
 * readSkillLite; each reader leaves the fields it does not read at their defaults. As a
 * RowRenderer it draws a list row with optional icon cells, a name and a level label chosen by
 * category. buildSummaryInfo and buildDetailInfo compose RichText panels, and the build icon
 * methods composite card images. createEffects and createEnemyEffects turn the effect fields into
 * SkillEffect objects, swapping which list gets which effects by isHeal. Drawing and panels read
 * shared static images and the current player from GameState and ItemPage, so those must be set
 * first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 技能数据
 */
public final class Skill implements RowRenderer {
	
	public short skillId;
	public String name = "UNDEFINE";
	private byte school = 0;
	public byte reqLevel = 0;
	
	public int costOne =0;
	public int costTwo = 0;
	public int costThree = 0;
	public short reqPotential = -1;
	
	public byte triggerType = 0;
	
	public byte effectTypeA = 0;
	public short effectValueA = 0;
    public byte effectTypeB = 0;
    public short effectValueB = 0;
    public byte enemyEffectType = 0;
    public short enemyEffectValue = 0;

    private short turnDuration = 0;
	private short effectRange = 0;
	private short effectPower = 0;
	
	public short mpCost = 0;
	public short weaponId = 0;
	public int amount = 0;
	public byte rangeType = 0;
	public byte formType = 0;
	public short extraValue = 0;
	public byte element = 0;

    public byte level = 0;
	private String description = "";
	public byte subTypeW = 0;
	public byte subTypeX = 0;

    public byte subTypeY = 0;
	public short minDamage = 0;
	public short maxDamage = 0;

    public byte category = 0;
    public int maxLevel =0;

    private byte skillIcon = 0;
	private byte backgroundIndex = 0;
    /**
     * Value stored by setSelectedIndex and returned as the row width by getRowWidth.
     */
    private int state = 0;

	/**
	 * 创建指定编号的技能
	 */
	private Skill(short skillId) {
		this.skillId = skillId;
	}

	/**
	 * 从数据流对象中读取技能详细信息。
	 */
	public static Skill readSkill(DataInputStream in) throws IOException {
		// Reads must follow the stream order exactly. The cost fields and reqLevel are not in this
		// format and stay 0, and reqPotential stays -1. effectRange arrives as one signed byte and
		// maxLevel as a short.
		Skill skill = new Skill(in.readShort());
		skill.name = in.readUTF();
		skill.triggerType = in.readByte();
		skill.effectTypeA = in.readByte();
		skill.effectValueA = in.readShort();
		skill.effectTypeB = in.readByte();
		skill.effectValueB = in.readShort();
		skill.enemyEffectType = in.readByte();
		skill.enemyEffectValue = in.readShort();
		skill.turnDuration = in.readShort();
        skill.effectRange = (short) in.readByte();
		skill.effectPower = in.readShort();
		skill.mpCost = in.readShort();
        skill.maxLevel = in.readShort();
		skill.weaponId = in.readShort();
		skill.amount = in.readInt();
		skill.rangeType = in.readByte();
		skill.subTypeW = in.readByte();
		skill.subTypeX = in.readByte();
		skill.subTypeY = in.readByte();
		skill.minDamage = in.readShort();
		skill.maxDamage = in.readShort();
		skill.formType = in.readByte();
		skill.extraValue = in.readShort();
		skill.element = in.readByte();
		skill.level = in.readByte();
		skill.school = in.readByte();
		skill.description = in.readUTF();
		skill.skillIcon = in.readByte();
        skill.backgroundIndex = in.readByte();
		return skill;
	}

	/**
	 * 从数据流中读取简略技能信息。
	 */
	public static Skill readSkillLite(DataInputStream in) throws IOException {
		// This format skips all effect, duration, damage and maxLevel fields, so a lite skill has
		// effectTypeA, effectTypeB and enemyEffectType of 0 and both effect builders return null
		// for it. Neither reader sets category.
		Skill skill = new Skill(in.readShort());
		skill.name = in.readUTF();
		skill.school = in.readByte();
		skill.mpCost = in.readShort();
		skill.reqLevel = in.readByte();
        skill.weaponId = in.readShort();
        skill.costOne = in.readInt();
        skill.costTwo = in.readInt();
        skill.costThree = in.readInt();
        skill.reqPotential = in.readShort();
        skill.formType = in.readByte();
        skill.triggerType =in.readByte();
        skill.rangeType = in.readByte();
        skill.element = in.readByte();
		skill.level = in.readByte();
        skill.description = in.readUTF();
        skill.skillIcon = in.readByte();
        skill.backgroundIndex = in.readByte();
		return skill;
	}

	/*
	 * 判定技能是否属于支援类技能
	 */
	public final boolean isHeal() {
		// Forms 4 and 5 decide which list each effect builder fills and whether getDescription
		// labels amount as healing.
		return formType == 4 || formType == 5;
	}

    public final int getRowHeight() {
        // Row height is the larger of the text line height and the card background height, so a
        // row fits both an icon cell and a line of text.
        int h = GameState.cardBackground.getHeight();
        return (DrawUtil.lineHeight > h) ? DrawUtil.lineHeight : h;
    }

    public final int getRowWidth() {
        return state;
    }

    public final void drawRow(Graphics g, int x, int y, int w, boolean selected) {
        int active = 0;
        // Right-hand labels use anchor 24 (TOP | RIGHT) at 4 units inside the right edge, while
        // names use 20 (TOP | LEFT) after the icon cells.
        int rightX = x + w - 4;
        int offset = 0;

        // Only triggerType 3 skills get icon cells, and offset moves the name past them. With a
        // 24-wide card and formType 1 or 3, the name starts at x + 50: 24 for the skill cell plus
        // 24 + 2 for the form cell.
        if (triggerType == 3) {
            int iconWidth = GameState.cardBackground.getWidth();
            int iconHeight = GameState.cardBackground.getHeight();
            offset += iconWidth;
            g.drawImage(GameState.cardBackground, x, y, 20);

            // backgroundIndex and skillIcon are 1-based; 0 or an index past the array draws no
            // overlay.
            if ((this.backgroundIndex - 1 >= 0) && (this.backgroundIndex - 1 < GameState.overlayIcons.length)) {
                if (GameState.overlayIcons[(this.backgroundIndex - 1)] != null) {
                    g.drawImage(GameState.overlayIcons[(this.backgroundIndex - 1)], x + iconWidth / 2, y + iconHeight / 2, 3);
                }
            }

            if ((this.skillIcon - 1 >= 0) && (this.skillIcon - 1 < GameState.skillImages.length)) {
                // Skill images are loaded on first draw and cached in GameState.skillImages; a
                // failed load leaves null, so the load is tried again on the next draw.
                if (GameState.skillImages[(this.skillIcon - 1)] == null) {
                    GameState.skillImages[(this.skillIcon - 1)] = ResourcePack.loadImage("/images.pak", "/skill_" + this.skillIcon + ".png");
                }
                if (GameState.skillImages[(this.skillIcon - 1)] != null) {
                    g.drawImage(GameState.skillImages[(this.skillIcon - 1)], x + iconWidth / 2, y + iconHeight / 2, 3);
                }
            }

            if ((formType == 1) || (formType == 3)) {
                g.drawImage(GameState.cardBackground, x + offset, y, 20);

                if ((this.backgroundIndex - 1 >= 0) && (this.backgroundIndex - 1 < GameState.overlayIcons.length)) {
                    if (GameState.overlayIcons[(this.backgroundIndex - 1)] != null) {
                        g.drawImage(GameState.overlayIcons[(this.backgroundIndex - 1)], x + offset + iconWidth / 2, y + iconHeight / 2, 3);
                    }
                }
                if (formType == 1)
                    g.drawImage(GameState.formIconA, x + offset + iconWidth / 2, y + iconHeight / 2, 3);
                else if (formType == 3) {
                    g.drawImage(GameState.formIconB, x + offset + iconWidth / 2, y + iconHeight / 2, 3);
                }
                offset += iconWidth + 2;
            }
        }

        g.setColor(16776960);
        // Categories outside 1 to 5 draw the icon cells but no text. Category 2 leaves the switch
        // and draws the plain name and level below.
        switch (category) {
            default:
                return;
            case 4:
                if (triggerType == 1) {
                    // Checks for null because ItemPage.player can be unset; case 1 reads
                    // GameState.session.player without this check.
                    active = (ItemPage.player != null) && (skillId == ItemPage.player.activeSkillId) ? 1 : 0;

                    if (active != 0)
                        g.drawString(new StringBuffer().append(name).append("(激活)").toString(), x + offset, y, 20);
                    else
                        g.drawString(name, x + offset, y, 20);

                } else
                    g.drawString(name, x + offset, y, 20);

                g.drawString(new StringBuffer().append("(").append(level).append("级").append(")").toString(), rightX, y, 24);
                return;
            case 3:
            case 5:

                g.drawString(name, x + offset, y, 20);
                // For categories 3 and 5, level encodes the learning state: 1 shows not learned, 0
                // shows max level, and a negative value -n shows (n-1->n级), for example -3 gives
                // (2->3级). Any other positive level l shows (l-1->l级), for example 4 gives
                // (3->4级).
                if (level == 1)
                    g.drawString("未学习", rightX, y, 24);

                else if (level < 0)
                    g.drawString(new StringBuffer().append("(").append(-level - 1).append("->").append(-level).append("级").append(")").toString(), rightX, y, 24);

                else if (level == 0)
                    g.drawString("(满级)", rightX, y, 24);

                else {
                    g.drawString(new StringBuffer().append("(").append(level - 1).append("->").append(level).append("级").append(")").toString(), rightX, y, 24);
                }
                return;
            case 1:
                // For triggerType 1 skills, 激活 is appended when skillId equals the session
                // player's activeSkillId.
                if (triggerType == 1) {
                    active = skillId == GameState.session.player.activeSkillId ? 1 : 0;

                    if (active != 0)
                        g.drawString(new StringBuffer().append(name).append("(激活)").toString(), x + offset, y, 20);
                    else
                        g.drawString(name, x + offset, y, 20);
                } else {
                    g.drawString(name, x + offset, y, 20);
                }
                g.drawString(new StringBuffer().append("(").append(level).append("级").append(")").toString(), rightX, y, 24);
                return;
            case 2:
        }
        g.drawString(name, x + offset, y, 20);
        g.drawString(new StringBuffer().append("(").append(level).append("级").append(")").toString(), rightX, y, 24);
    }

    public final void setSelectedIndex(int index) {
        state = index;
    }

	/**
	 * 获取技能范围的名称
	 */
	private String getRangeName() {
        // Types 1 to 10 have names; the same range gates buildRangeIcon, and any other value reads
        // as 未知.
        switch (rangeType) {
            case 1:
                return "单体";
            case 2:
                return "双体";
            case 3:
                return "三体";
            case 4:
                return "四体";
            case 5:
                return "一列";
            case 6:
                return "一行";
            case 7:
                return "四方";
            case 8:
                return "十字";
            case 9:
                return "梅花";
            case 10:
                return "全体";
            default:
                return "未知";
        }
	}

	public final String getDescription() {
		String desc = this.description;
        StringBuffer sb = new StringBuffer();
		// A null or blank description is replaced by a generated line. For example, a heal skill
		// with amount 120, rangeType 1 and mpCost 10 gives 回血:120 范围:单体 消耗MP:10.
		if (desc == null || desc.trim().length() <= 0) {
			if (this.isHeal()) {
                sb.append(new StringBuffer().append("回血:").append(this.amount).toString());
			} else {
                sb.append(new StringBuffer().append("攻击力:").append(this.amount).toString());
			}

            sb.append(new StringBuffer().append(" 范围:").append(this.getRangeName()).toString());
            sb.append(new StringBuffer().append(" 消耗MP:").append(this.mpCost).toString());
		} else {
			sb.append(desc);
		}
		return sb.toString();
	}

    public final RichText buildSummaryInfo() {
        RichText info = new RichText();
        info.appendMarkup(name);

        if (triggerType == 3) {
            Image iconImage = buildSkillIcon();
            Image formImage = buildFormIcon();
            Image rangeImage = buildRangeIcon();

            // The line break is added only when at least one icon was built. Each icon is null
            // unless triggerType is 3 and its own value range holds.
            if ((iconImage != null) || (formImage != null) || (rangeImage != null)) {
                info.appendMarkup("\n");
            }
            info.appendImage(iconImage);
            info.appendImage(formImage);
            info.appendImage(rangeImage);
        }

        info.appendMarkup(new StringBuffer().append("\n门派：").append(GameState.sectName(school)).toString());

        // triggerType 2 skips the whole block of element, type, weapon, range and MP lines; only
        // the sect and the description part remain.
        if (triggerType != 2) {
            String str;
            if (triggerType == 1)
                info.appendMarkup("\n战斗开始时立即使用");
            info.appendMarkup(new StringBuffer().append("\n属相：").append(GameState.elementName(element)).toString());

            // The type line appears only when reqPotential is above 0. The full reader never sets
            // reqPotential, so this line shows only for lite records with a positive value.
            if (reqPotential > 0) {
                switch (triggerType) {
                    case 1:
                        str = "自动";
                        break;
                    case 2:
                        str = "被动";
                        break;
                    case 3:
                        str = "主动";
                        break;
                    default:
                        str = "位置类型";
                        break;
                }
                info.appendMarkup(new StringBuffer().append("\n类型：").append(str).toString());
            }

            if (triggerType != 2) {
                info.appendMarkup(new StringBuffer().append("\n武器：").append(Equipment.describeRestrictions(weaponId)).toString());
            }

            if (triggerType == 3) {
                info.appendMarkup("\n范围：");
                info.appendImage(buildRangeIcon());
                info.appendMarkup(getRangeName());
            }

            info.appendMarkup(new StringBuffer().append("\n消耗MP：").append(mpCost).toString());
        }

        // Records with a positive reqPotential always show the description, even when blank.
        // Others show a non-blank description, and only list their effects when there is none.
        if (reqPotential > 0)
            info.appendMarkup(new StringBuffer().append("\n描述: ").append(description).toString());
        else if ((description != null) && (description.trim().length() > 0)) {
            info.appendMarkup(new StringBuffer().append("\n描述: ").append(description).toString());
        } else {
            if (effectTypeA != 0) {
                // A positive effect type indexes SkillEffect.skillNames and a negative one indexes
                // buffNames by its magnitude, so -3 reads buffNames[3]. The value and the suffix
                // from percentSuffix follow.
                info.appendMarkup(new StringBuffer().append("\n效果：").append(effectTypeA > 0 ? SkillEffect.skillNames[effectTypeA] : SkillEffect.buffNames[(-effectTypeA)]).append(effectValueA).append(SkillEffect.percentSuffix(effectTypeA)).toString());
            }

            if (effectTypeB != 0) {
                info.appendMarkup(new StringBuffer().append("\n效果：").append(effectTypeB > 0 ? SkillEffect.skillNames[effectTypeB] : SkillEffect.buffNames[(-effectTypeB)]).append(effectValueB).append(SkillEffect.percentSuffix(effectTypeB)).toString());
            }
        }

        return info;
    }

    public final RichText buildDetailInfo() {
        RichText info = new RichText();
        info.appendMarkup(name);

        if (triggerType == 3) {
            Image iconImage = buildSkillIcon();
            Image formImage = buildFormIcon();
            Image rangeImage = buildRangeIcon();

            if ((iconImage != null) || (formImage != null) || (rangeImage != null)) {
                info.appendMarkup("\n");
            }
            info.appendImage(iconImage);
            info.appendImage(formImage);
            info.appendImage(rangeImage);
        }

        // For category 3 the sect line is shown, with a double-fee notice when school differs from
        // GameState.session.player.level.
        if (category == 3) {
            info.appendMarkup(new StringBuffer().append("\n门派：").append(GameState.sectName(school)).toString());
            if (school != GameState.session.player.level) {
                info.appendMarkup("\n所属门派不符，需双倍收费");
            }
        }

        info.appendMarkup(new StringBuffer().append("\n描述: ").append(description).toString());
        info.appendMarkup(new StringBuffer().append("\n属相：").append(GameState.elementName(element)).toString());
        info.appendMarkup(new StringBuffer().append("\n所需潜能：").append(reqPotential).toString());

        // Available potential comes from the player for category 3 and from the partner's
        // evolveStage otherwise, so other categories need a partner set on the session player.
        if (category == 3)
            info.appendMarkup(new StringBuffer().append("\n可用潜能：").append(GameState.session.player.potential).toString());
        else {
            info.appendMarkup(new StringBuffer().append("\n可用潜能：").append(GameState.session.player.partner.evolveStage).toString());
        }

        // Each positive cost adds a needed line and a balance line with the matching icon: costOne
        // pairs with the gold balance, costTwo with silver and costThree with copper.
        if (costOne > 0) {
            info.appendMarkup("\n需要");
            info.appendImage(GameState.costIconOne);
            info.appendMarkup(new StringBuffer().append("：").append(costOne).toString());
            info.appendMarkup("\n余额");
            info.appendImage(GameState.costIconOne);
            info.appendMarkup(new StringBuffer().append("：").append(GameState.session.player.getCoinGold()).toString());
        }

        if (costTwo > 0) {
            info.appendMarkup("\n需要");
            info.appendImage(GameState.costIconTwo);
            info.appendMarkup(new StringBuffer().append("：").append(costTwo).toString());
            info.appendMarkup("\n余额");
            info.appendImage(GameState.costIconTwo);
            info.appendMarkup(new StringBuffer().append("：").append(GameState.session.player.getCoinSilver()).toString());
        }

        if (costThree > 0) {
            info.appendMarkup("\n需要");
            info.appendImage(GameState.costIconThree);
            info.appendMarkup(new StringBuffer().append("：").append(costThree).toString());
            info.appendMarkup("\n余额");
            info.appendImage(GameState.costIconThree);
            info.appendMarkup(new StringBuffer().append("：").append(GameState.session.player.getCoinCopper()).toString());
        }

        // The weapon line is added only when describeRestrictions returns non-null; it is called a
        // second time to build the text.
        if (Equipment.describeRestrictions(weaponId) != null)
        {
            info.appendMarkup(new StringBuffer().append("\n武器：").append(Equipment.describeRestrictions(weaponId)).toString());
        }

        if (triggerType == 3) {
            info.appendMarkup("\n范围：");
            info.appendImage(buildRangeIcon());
            info.appendMarkup(getRangeName());
        }

        info.appendMarkup(new StringBuffer().append("\n消耗：").append(this.mpCost).append("MP").toString());

        if (effectTypeA != 0) {
            info.appendMarkup(new StringBuffer().append("\n效果：").append(effectTypeA > 0 ? SkillEffect.skillNames[effectTypeA] : SkillEffect.buffNames[(-effectTypeA)]).append(effectValueA).append(SkillEffect.percentSuffix(effectTypeA)).toString());
        }

        if (effectTypeB != 0) {
            info.appendMarkup(new StringBuffer().append("\n效果：").append(effectTypeB > 0 ? SkillEffect.skillNames[effectTypeB] : SkillEffect.buffNames[(-effectTypeB)]).append(effectValueB).append(SkillEffect.percentSuffix(effectTypeB)).toString());
        }

        info.appendMarkup(new StringBuffer().append("\n要求等级：").append(this.reqLevel).toString());
        return info;
    }
	
	public final SkillEffect[] createEffects(long startTime) {
        Vector effects = new Vector();
		// Heal skills return effects A and B here and ignore the enemy slot; other skills return
		// only the enemy effect, with its type negated.
		if (isHeal()) {
			if (effectTypeA != 0) {
				SkillEffect effectA = new SkillEffect(effectTypeA, effectValueA);
				effectA.startTime = startTime;
				// Each effect gets the same timing: startTime as given, a duration of turnDuration
				// times 1000 (5 gives 5000), interval from effectRange and maxUses from
				// effectPower.
				effectA.duration = (turnDuration * 1000);
				effectA.interval = effectRange;
				effectA.maxUses = effectPower;
				effectA.loadName();
                effects.addElement(effectA);
			}
			if (effectTypeB != 0) {
                SkillEffect effectB = new SkillEffect(effectTypeB, effectValueB);
				effectB.startTime = startTime;
				effectB.duration = (turnDuration * 1000);
				effectB.interval = effectRange;
				effectB.maxUses = effectPower;
				effectB.loadName();
                effects.addElement(effectB);
			}
        } else {
			if (enemyEffectType != 0) {
				// The cast to byte brings the negated value back to a byte, so type 4 becomes -4.
				SkillEffect enemyEffect = new SkillEffect((byte) -enemyEffectType, enemyEffectValue);
				enemyEffect.startTime = startTime;
				enemyEffect.duration = (turnDuration * 1000);
				enemyEffect.interval = effectRange;
				enemyEffect.maxUses = effectPower;
				enemyEffect.loadName();
                effects.addElement(enemyEffect);
			}
		}

        // An empty result is returned as null rather than as a zero-length array, so callers must
        // check for null.
        if (effects.size() == 0) {
			return null;
		}

        SkillEffect[] result = new SkillEffect[effects.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((SkillEffect) effects.elementAt(i));
		}

        return result;
	}

	public final SkillEffect[] createEnemyEffects(long startTime) {
        Vector effects = new Vector();
		// Mirror of createEffects: heal skills return only the negated enemy effect, and other
		// skills return effects A and B.
		if (isHeal()) {
			if (enemyEffectType != 0) {
				SkillEffect enemyEffect = new SkillEffect((byte) -enemyEffectType, enemyEffectValue);
				enemyEffect.startTime = startTime;
				enemyEffect.duration = (turnDuration * 1000);
				enemyEffect.interval = effectRange;
				enemyEffect.maxUses = effectPower;
				enemyEffect.loadName();
                effects.addElement(enemyEffect);
			}
        } else {
			if (effectTypeA != 0) {
				SkillEffect effectA = new SkillEffect(effectTypeA, effectValueA);
				effectA.startTime = startTime;
				effectA.duration = (turnDuration * 1000);
				effectA.interval = effectRange;
				effectA.maxUses = effectPower;
				effectA.loadName();
                effects.addElement(effectA);
			}
			if (effectTypeB != 0) {
                SkillEffect effectB = new SkillEffect(effectTypeB, effectValueB);
				effectB.startTime = startTime;
				effectB.duration = (turnDuration * 1000);
				effectB.interval = effectRange;
				effectB.maxUses = effectPower;
				effectB.loadName();
                effects.addElement(effectB);
			}
		}

        if (effects.size() == 0) {
			return null;
		}

        SkillEffect[] result = new SkillEffect[effects.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((SkillEffect) effects.elementAt(i));
		}

        return result;
	}

	/**
	 * 判断技能是否带有特殊技能效果。
	 */
	public final boolean hasSpecialEffect() {
		return effectTypeA == 29 || effectTypeB == 29
                || effectTypeA == 64 || effectTypeB == 64;
	}

	/**
	 * 构建技能的图标
	 */
	public final Image buildSkillIcon() {
		// Icons exist only for triggerType 3 and skillIcon 1 to 51. Every call loads the skill
		// image from the pack again instead of using the cache that drawRow fills.
		if ((this.triggerType == 3) && (this.skillIcon > 0)
				&& (this.skillIcon <= 51)) {
			Image background = null;
			Image[] backgroundImages = GameState.overlayIcons;
			if ((backgroundImages != null) && (this.backgroundIndex - 1 >= 0) && 
					(this.backgroundIndex - 1 < backgroundImages.length)) {
				background = backgroundImages[this.backgroundIndex - 1];
			}
            int width = GameState.cardBackground.getWidth();
            int height = GameState.cardBackground.getHeight();
            // Each icon is a new mutable image the size of the card background, layered as the
            // card, then the overlay chosen by the 1-based backgroundIndex, then the skill
            // picture, all centred.
            Image icon = Image.createImage(width, height);
			Graphics g = icon.getGraphics();
			g.drawImage(GameState.cardBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (background != null)
				g.drawImage(background, width / 2, height / 2, Graphics.HCENTER
						| Graphics.VCENTER);
            Image skillImage = ResourcePack.loadImage("/images.pak", "/skill_" + this.skillIcon + ".png");
            if (skillImage != null)
				g.drawImage(skillImage, width / 2, height / 2, Graphics.HCENTER
						| Graphics.VCENTER);
            return icon;
        }
        return null;
	}

	private Image buildRangeIcon() {
		// Gated on the same rangeType range of 1 to 10 that getRangeName names; the picture path
		// is /range followed by the number, for example /range5.png.
		if ((this.triggerType == 3) && (this.rangeType > 0)
				&& (this.rangeType <= 10)) {
			Image background = null;
			Image[] backgroundImages = GameState.overlayIcons;
			if ((backgroundImages != null) && (this.backgroundIndex - 1 >= 0) && 
					(this.backgroundIndex - 1 < backgroundImages.length)) {
				background = backgroundImages[this.backgroundIndex - 1];
			}
            int width = GameState.cardBackground.getWidth();
            int height = GameState.cardBackground.getHeight();
            Image icon = Image.createImage(width, height);
			Graphics g = icon.getGraphics();
			g.drawImage(GameState.cardBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (background != null)
				g.drawImage(background, width / 2, height / 2, Graphics.HCENTER
						| Graphics.VCENTER);
            Image rangeImage = ResourcePack.loadImage("/images.pak", "/range" + this.rangeType + ".png");
            if (rangeImage != null)
				g.drawImage(rangeImage, width / 2, height / 2, Graphics.HCENTER
						| Graphics.VCENTER);
            return icon;
        }
        return null;
	}

	private Image buildFormIcon() {
		// Only triggerType 3 skills of form 1 or 3 get a form icon, matching the second cell that
		// drawRow draws.
		if (this.triggerType != 3) {
			return null;
		}
		if ((this.formType != 1) && (this.formType != 3)) {
			return null;
		}

		Image background = null;
		Image[] backgrounds = GameState.overlayIcons;
		if ((backgrounds != null) && (this.backgroundIndex - 1 >= 0) && 
				(this.backgroundIndex - 1 < backgrounds.length)) {
			background = backgrounds[this.backgroundIndex - 1];
		}
        int width = GameState.cardBackground.getWidth();
        int height = GameState.cardBackground.getHeight();
        Image icon = Image.createImage(width, height);
		Graphics g = icon.getGraphics();
		g.drawImage(GameState.cardBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (background != null) {
			g.drawImage(background, width / 2, height / 2, Graphics.HCENTER
					| Graphics.VCENTER);
		}
		// Form 1 uses formIconA and form 3 uses formIconB; the earlier checks ensure that one of
		// them applies.
		if (this.formType == 1) {
			g.drawImage(GameState.formIconA, width / 2, height / 2, Graphics.HCENTER
					| Graphics.VCENTER);
		} else if (this.formType == 3) {
			g.drawImage(GameState.formIconB, width / 2, height / 2, Graphics.HCENTER
					| Graphics.VCENTER);
		}
        return icon;
	}
}
