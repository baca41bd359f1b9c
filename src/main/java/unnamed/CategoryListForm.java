/*
 * Shows one category of the owner's skills in a bordered scrolling list. The constructor fills the
 * list from the owner's skill vector, keeping only skills whose trigger type equals this form's
 * category, and reload empties the list and fills it again. layout must run before paint, because
 * it places the list inside the border and adds it to the container that paintItems draws.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class CategoryListForm extends Container implements ActionHandler {
   private int category = 0;
   private Pet2 owner = null;
   public ScrollableItemList entryList = new ScrollableItemList();

   public CategoryListForm(Pet2 owner, int category) {
      super(133);
      this.owner = owner;
      this.category = category;
      this.visible2 = false;
      this.refresh();
   }

   public final void reload() {
      this.entryList.clearItems();
      this.refresh();
   }

   /**
    * Does nothing when the owner or its skill vector is null. Categories 1 to 3 set the hover
    * label, and any other value leaves it as it was. Each matching skill has its category set to 4
    * before it is added, and that changes the object held in the owner's vector.
    */
   private void refresh() {
      if (this.owner == null || this.owner.skills == null) {
    	  
      }
      else
      {

	      switch(this.category) {
	      case 1:
	         this.hoverText = new BitmapText("自动", GameState.font);
	         break;
	      case 2:
	         this.hoverText = new BitmapText("被动", GameState.font);
	         break;
	      case 3:
	         this.hoverText = new BitmapText("主动", GameState.font);
	      }
	
	      Vector skills = this.owner.skills;
	
	      for(int index = 0; index < skills.size(); ++index) {
	         Skill skill;
	         if ((skill = (Skill)skills.elementAt(index)) != null && skill.triggerType == this.category) {
	            skill.category = 4;
	            this.entryList.addItem(skill);
	         }
	      }
	   }
   }

   public final void layout() {
      this.entryList.posX = 2;
      // The list starts below the border: one row for each border color plus the border thickness.
      // posX of 2 is kept on both sides, which is why the width shrinks by posX * 2.
      this.entryList.posY = this.borderColors.length + this.borderThickness;
      this.entryList.setWidth(this.getWidth() - (this.entryList.posX << 1));
      this.entryList.setHeight(this.getHeight() - this.entryList.posY);
      this.addItem(this.entryList);
   }

   public final void paint(Graphics g, int x, int y) {
      // The border sits 4 pixels outside the list on every side, so its width and height are each
      // the list's size plus 8.
      DrawUtil.drawBorder(g, x + this.entryList.posX - 4, y + this.entryList.posY - 4, this.entryList.getWidth() + 8, this.entryList.getHeight() + 8, DrawUtil.borderColor);
      this.paintItems(g, x, y);
   }

   public final void handle(Container source, UiComponent item, int action) {
      // Only this form's own events count. Action 8 is ignored and action 9 closes the form.
      if (source == this) {
         switch(action) {
         case 8:
            return;
         case 9:
            this.dismiss();
         default:
         }
      }
   }

   public final void handle(Container source) {
   }
}
