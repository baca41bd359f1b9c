/*
 * Draws an animated sprite from a SpriteSet model: select finds an Animation by action id and
 * pause flag and sizes the sprite to its largest frame, update moves it forward, and paint draws
 * it or a loading image while the model is not ready. updateState picks action 0 or 1 and the
 * pause flag from the facing direction, and setWalking sends the walking state through it. refresh
 * rebuilds the model from text before the animation is used.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Selector extends EffectSprite {

	// set while the sprite walks: Packet's move steps start it, an emptied action queue stops it
	private boolean walking = false;
	public String text = "";
	private SpriteSet model = null;
	public int index = -1;
	/**
	 * The current action's animation; it stays null until select finds one in the model.
	 */
	private Animation item = null;
	public boolean selected = false;

	public Selector(String text) {
		super((byte) 10);
		this.text = text;
	}

	protected Selector(byte b) {
		super(b);
	}

	public Selector(SpriteSet model) {
		super((byte) 10);
		setModel(model);
	}

	public final void play(int i) {
		select(i, 0, -1, selected, false);
	}

	public final void setPlayState(int i, boolean flag) {
		select(i, 0, -1, selected, true);
	}

	public final void setPlayState(int i, int k) {
		select(i, 0, k, selected, false);
	}

	public final void setPlayState(int duration, int i, boolean flag) {
		select(11, 0, 0, selected, true);
	}

	public final void setPlayState3(int i, int j, int loopCount, boolean selected) {
		select(0, 0, -1, selected, false);
	}

	/**
	 * The second argument becomes the start frame (setFrame) and the third goes to setLoopCount.
	 * It only reselects when nothing is loaded, the action or pause flag differs, or reset is
	 * true. A null result from getAction leaves item null and keeps the old size.
	 */
	public final void select(int actionId, int loopCount, int i2,
			boolean selected2, boolean reset) {
		if (model != null && (item == null || index != actionId
				|| item.isPaused() != selected2 || reset == true)) {
			index = actionId;
			item = model.getAction(actionId, selected2);
			if (item != null) {
				item.setPaused(selected2);
				item.setFrame(loopCount);
				item.setLoopCount(i2);
				width = item.getMaxWidth();
				height = item.getMaxHeight();
			}
		}
	}

	public void update() {
		if (item != null) {
			item.advance();
		}
	}

	public void paint(Graphics g, int x, int y) {
		// Draws the animation when there is no model, the model is ready, or there is no
		// animation. Otherwise it draws the loading image at the bottom-centre, passing 2 for
		// direction 0 and 0 for any other direction.
		if (model == null || model.isReady() || item == null) {
			if (item != null) {
				item.draw(g, x, y);
			}
			return;
		}

		DrawUtil.drawImage(g, GameState.loadingImage, direction == 0 ? 2 : 0, x, y, Graphics.HCENTER | Graphics.BOTTOM);
	}

	public void rebuildModel() {
		SpriteSet model;
		model = new SpriteSet(text);
		setModel(model);
	}

	public void onModelReady() {
	}

	/**
	 * The order is: rebuild from text, initialize, run the onModelReady hook, then resolveParts
	 * after the hook.
	 */
	public final void refresh() {
		rebuildModel();
		model.initialize();
		onModelReady();
		model.resolveParts();
	}

	public final boolean isReady() {
		// Reports ready when there is no animation or it has finished.
		if (item == null || item.isFinished()) {
			return true;
		}
		return false;
	}

	public final void updateState(boolean showIndex1If2) {

		if (model == null) {
			return;
		}

		if (item == null) {
			if (showIndex1If2 && model.getAction(1, false) != null) {
				select(1, 0, -1, false, false);
			} else {
				select(0, 0, -1, false, false);
			}
			return;
		}

		boolean selected2 = item == null ? false : item.isPaused();
		// Directions 0, 7 and 8 force the pause flag on, and 1, 5 and 6 force it off. Other
		// directions keep the current flag.
		switch (direction) {
			default:
			break;
			case 7:
			case 8:
			case 0:
			selected2 = true;
			break;
			case 1:
			case 5:
			case 6:
			selected2 = false;
			break;
		}

		int targetIndex = 0;
		// Action 1 is used only when it is asked for and the model has it; otherwise action 0 is
		// used.
		if (showIndex1If2 && model.getAction(1, false) != null) {
			targetIndex = 1;
		}
		if (index != targetIndex || selected2 != item.isPaused()) {
			select(targetIndex, 0, -1, selected2, false);
		}
	}

	/**
	 * Walking shows action 1 where the model has it; stopping goes back to the standing action.
	 */
	public final void setWalking(boolean walking) {
		this.walking = walking;
		updateState(walking);
	}

	public final boolean isMoving() {
		return walking;
	}

	public final void clearModel() {
		// With both cleared, paint draws nothing and updateState returns at once.
		model = null;
		item = null;
	}

	public final Animation getItem() {
		return item;
	}

	public final int getItemIndex() {
		if (item == null) {
			return -1;
		}
		return item.getIndex();
	}

	public final boolean isFinished() {
		return isReady();
	}

	/**
	 * @param model the model to set
	 */
	public final void setModel(SpriteSet model) {
		this.model = model;
	}

	/**
	 * @return the model
	 */
	public final SpriteSet getModel() {
		return model;
	}
}
