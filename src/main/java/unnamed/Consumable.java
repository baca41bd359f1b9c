/*
 * Represents a consumable item whose title and detail panel come from its own description or from
 * an attached SkillEffect. The bits in usageFlags decide when the item can be used and on whom.
 * The detail panel stacks several parts in order: the inherited info box, a bound marker, the
 * effect text, the usage timing, the targets and the expiry.
 */
package unnamed;

public final class Consumable extends Item3 {
   /**
    * Bit set read by isAnytimeUsable (1), isBattleUsable (2) and the targets section of
    * getDetailPanel (8 and 16).
    */
   public byte usageFlags;
   public SkillEffect info = null;

   public Consumable(int id) {
      super(id);
      // Sets the inherited kind to 2 for every consumable.
      this.kind = 2;
   }

   public final String getTitle() {
      // A non-empty description always replaces the generated title.
      if (this.description != null && this.description.length() > 0) {
         return this.description;
      } else {
         StringBuffer text = new StringBuffer();
         if (this.info != null) {
            // A positive code gives the skillNames form with a plus sign, e.g. "name:+N" plus the
            // type's suffix. Otherwise the buffNames form uses a minus sign and passes the negated
            // type to percentSuffix.
            if (this.code > 0) {
               text.append(SkillEffect.skillNames[this.info.type]);
               text.append(":+" + SkillEffect.shortToInt(this.info.value));
               text.append(SkillEffect.percentSuffix(this.info.type));
               return text.toString();
            }

            text.append(SkillEffect.buffNames[this.info.type]);
            text.append(":-" + SkillEffect.shortToInt(this.info.value));
            text.append(SkillEffect.percentSuffix((byte)(-this.info.type)));
         }

         // With no info and no description the title is the empty string.
         return text.toString();
      }
   }

   public final RichText getDetailPanel() {
      RichText panel = new RichText();
      panel.appendAll(this.buildInfoBox());
      // The bound marker is appended right after the info box when the item is locked.
      if (this.isLocked()) {
         panel.appendMarkup("(已绑定)");
      }

      if (this.info != null) {
         panel.appendLineBreak('\n');
         // A description that is only whitespace counts as absent, so the effect tooltip is shown
         // instead.
         if (this.description != null && this.description.trim().length() > 0) {
            panel.appendMarkup(this.description);
         } else {
            panel.appendAll(this.info.toTooltip());
         }
      }

      StringBuffer timing = new StringBuffer();
      // Both bits give the anytime wording. A single bit gives the battle-only or outside-battle
      // wording. With neither bit set, the label is followed by nothing.
      if (this.isAnytimeUsable() && this.isBattleUsable()) {
         timing.append("随时使用.");
      } else if (this.isBattleUsable()) {
         timing.append("战斗中使用.");
      } else if (this.isAnytimeUsable()) {
         timing.append("非战斗中使用.");
      }

      panel.appendMarkup("\n使用时机: " + timing.toString());
      StringBuffer targets = new StringBuffer();
      String separator = "";
      // bit 0x10: usable on the player, bit 0x08: usable on pets
      if ((this.usageFlags & 16) != 0) {
         targets.append("人");
         separator = "、";
      }

      if ((this.usageFlags & 8) != 0) {
         targets.append(separator + "宠物");
      }

      panel.appendMarkup("\n使用对象: " + targets.toString());
      // The expiry line appears only for a positive timestamp.
      if (this.expiry > 0L) {
         panel.appendMarkup("\n过期时间：" + DrawUtil.formatTime(this.expiry));
      }

      return panel;
   }

   public final boolean isBattleUsable() {
      return (this.usageFlags & 2) != 0;
   }

   public final boolean isAnytimeUsable() {
      return (this.usageFlags & 1) != 0;
   }

   public final boolean isSpecial() {
      if (this.info == null) {
         return false;
      } else {
         // True only when the effect type is 29 or 64. An item without info is never special.
         return this.info.type != 29 && this.info.type != 64 ? false : true;
      }
   }
}
