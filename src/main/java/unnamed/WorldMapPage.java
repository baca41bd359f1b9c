/*
 * Shows the world map: a tile map camera eases toward the selected location, and flags, location
 * dots and a pin with the location's name are drawn over it. The player moves the selection along
 * each location's four linked neighbours with keys, can fly to a location, save it as one of three
 * shortcut maps, or jump to a saved shortcut. The static setLocations fills the shared location
 * array, turns each location's neighbour ids into references and rebuilds the list of unlocked
 * maps that the constructor, paint and the dialogs read. Selecting a location sets a scroll target
 * that tick moves the camera toward. Dialog answers come back through handle, recognised by their
 * defaultType.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.main.MainCanvas;
import game.main.Packet;

public final class WorldMapPage extends Container implements ActionHandler {
	/**
	 * Shared by all pages; filled by setLocations.
	 */
	public static MapData[] locations;
	/**
	 * Subset of locations the player has unlocked; only these can show a flag.
	 */
	private static Vector visibleLocations;
	
	private TileMap camera = null;
	private MapData selectedLocation;
	private Animation flagAnimation = GameState.iconSprite.getAction(2, false);
	/**
	 * Target camera offsets set by selectLocation; tick pulls the camera view toward them.
	 */
	private int scrollX = 0;
	private int scrollY = 0;
	
	public WorldMapPage() {
		super(138);
		hoverText = new BitmapText("世界地图", GameState.font);
		setCaptionText("菜单", "返回");
		setListener(this);
		camera = TileMap.loadWorldMap();
		camera.firstFrame = true;
		MapData data = null;
		
		// Start selection: location 1006 if present, otherwise the first one, replaced by the
		// current map when its coordinates are not negative.
		if ((locations != null) && (locations.length != 0)) {
			data = locations[0];
			
			// Starts at 1 because index 0 is already the default; if id 1006 appears more than
			// once the last one wins.
			for (int i = 1; i < locations.length; i++) {
				if (locations[i].id == 1006) {
					data = locations[i];
				}
			}
		
			for (int i = 0; i < locations.length; i++) {
				MapData spawn = locations[i];
				
				// levelMin and levelMax serve as the location's x and y on the map, so a negative
				// pair keeps the current map from being selected.
				if (spawn.id == GameState.mapId && spawn.levelMin >= 0 && spawn.levelMax >= 0) {
					data = spawn;
					
					break;
				}
			}
		}
		
		selectLocation(data);
		refresh();
		// Dot images are loaded each time the page opens and cleared again in handle(Container).
		ResourcePack pack = ResourcePack.openPack("/c.pak");
		GameState.dotImageOne = pack.getImage("/dot_1.png");
		GameState.dotImageTwo = pack.getImage("/dot_2.png");
	}

	public static void setLocations(MapData[] locations) {
		WorldMapPage.locations = locations;
		Hashtable table = new Hashtable();
		
		// First pass builds an id-to-location table so the second pass can link neighbours in one
		// lookup each.
		for (int i = 0; i < locations.length; i++) {
			MapData data = locations[i];
			table.put(new Integer(data.id), data);
		}
		
		for (int i = 0; i < locations.length; i++) {
			MapData data = locations[i];
			
			for (int j = 0; j < 4; j++) {
				// -1 marks no neighbour; an id absent from the table also yields null from
				// Hashtable.get.
				if (data.params[j] == -1) {
					data.children[j] = null;
				} else {
					data.children[j] = (MapData) table.get(new Integer(data.params[j]));
				}
			}
		}
		
		refresh();
	}

	/**
	 * Rebuilt from the player's unlocked maps whenever the locations are set or a page is created.
	 */
	private static void refresh() {
		visibleLocations = new Vector();
		
		for (int i = 0; i < locations.length; i++) {
			MapData data = locations[i];
			
			if (GameState.session.player.isMapUnlocked(data.id)) {
				visibleLocations.addElement(data);
			}
		}
		
	}

	@Override
	public final void layout() {
	}

	@Override
	public final void paint(Graphics g, int callerType, int callbackData) {
		// The flag animation advances once per paint call.
		flagAnimation.advance();
		if (camera != null) {
			camera.paint(g);
		}
		
		if (visibleLocations != null) {
			for (int i = 0; i < visibleLocations.size(); i++) {
				MapData data;
				// A flag is drawn only for an unlocked location with its flag set whose point lies
				// inside the current view.
				if (((data = (MapData) visibleLocations.elementAt(i)).isFlagSet()) &&
 						(DrawUtil.rectContains(camera.viewX, camera.viewY, MainCanvas.screenWidth, MainCanvas.screenHeight,
 								data.levelMin, data.levelMax))) {
					int x = data.levelMin - camera.viewX + (flagAnimation.getMaxWidth() / 2);
					int y = data.levelMax - camera.viewY - 6;
					flagAnimation.draw(g, x, y);
				}
			}
		}
		
		// Every location in view gets a dot: kind one uses dot_1, kind two dot_2, other kinds
		// none.
		for (int i = 0; i < locations.length; i++) {
			MapData data = locations[i];
			
			if (!DrawUtil.rectContains(camera.viewX, camera.viewY, MainCanvas.screenWidth, MainCanvas.screenHeight,
				 data.levelMin, data.levelMax)) {
				continue;
			}
			
			int x = data.levelMin - camera.viewX;
			int y = data.levelMax - camera.viewY;
			
			if (data.isKindOne()) {
				if (GameState.dotImageOne != null) {
					g.drawImage(GameState.dotImageOne, x, y, 3);
				}
			} else if (data.isKindTwo()) {
				if (GameState.dotImageTwo != null) {
					g.drawImage(GameState.dotImageTwo, x, y, 3);
				}
			}
		}
		
		if (selectedLocation != null) {
			// Pin is placed with its bottom centre on the location's point.
			int x = selectedLocation.levelMin - camera.viewX - GameState.pinImage.getWidth() / 2;
			int y = selectedLocation.levelMax - camera.viewY - GameState.pinImage.getHeight();
			g.drawImage(GameState.pinImage, x, y, Graphics.TOP | Graphics.LEFT);
			x = selectedLocation.levelMin - camera.viewX;
			y = selectedLocation.levelMax - camera.viewY + 5;
			
			// If the name would run below the screen it is drawn above the pin instead.
			if (y > MainCanvas.screenHeight - DrawUtil.fontHeight) {
				y = selectedLocation.levelMax - camera.viewY - DrawUtil.fontHeight - GameState.pinImage.getHeight();
			}
			
			// Keeps the centred name on screen: with screen width 176 and name width 60, x 10
			// becomes 30 and x 170 becomes 146.
			if (x < DrawUtil.stringWidth(selectedLocation.name) / 2) {
				x = DrawUtil.stringWidth(selectedLocation.name) / 2;
			} else if (x > MainCanvas.screenWidth - DrawUtil.stringWidth(selectedLocation.name) / 2) {
				x = MainCanvas.screenWidth - DrawUtil.stringWidth(selectedLocation.name) / 2;
			}
			
			g.drawString(selectedLocation.name, x, y, Graphics.TOP | Graphics.HCENTER);
		}
		
		paint(g, false);
		paintItems(g, callerType, callbackData);
		renderCaptions(g);
	}
	
	public final void handleKey(int key) {
		switch (key) {
		// Keypad 2 or code 1002 follows children[3], 4 or 1000 children[1], 6 or 1001 children[0],
		// 8 or 1003 children[2]; a missing neighbour leaves the selection unchanged.
		case Canvas.KEY_NUM2:
		case 1002:
			if ((selectedLocation != null) && (selectedLocation.children[3] != null)) {
				selectLocation(selectedLocation.children[3]);
			}
			
			break;
			
		case Canvas.KEY_NUM4:
		case 1000:
			if ((selectedLocation != null) && (selectedLocation.children[1] != null)) {
				selectLocation(selectedLocation.children[1]);
			}
			
			break;
			
		case Canvas.KEY_NUM5:
		case 1004:
			notifyItemEvent(this, 0);
			break;
			
		case Canvas.KEY_NUM6:
		case 1001:
			if ((selectedLocation != null) && (selectedLocation.children[0] != null)) {
				selectLocation(selectedLocation.children[0]);
			}
			
			break;
			
		case Canvas.KEY_NUM8:
		case 1003:
			if ((selectedLocation != null) && (selectedLocation.children[2] != null)) {
				selectLocation(selectedLocation.children[2]);
			}
			
			break;
			
		// -7 acts like id 9 and closes the page; -6 opens the shortcut list.
		case -7:
			notifyItemEvent(this, 9);
			break;
			
		case -6:
			prevSelectableIndex();
		}
	}
	
	private void prevSelectableIndex() {
		// Parallel lists for the dialog: labels and the location behind each, starting with a back
		// row whose location is null.
		Vector vectorA = new Vector();
		Vector vectorB = new Vector();
		
		vectorA.addElement("返回");
		vectorB.addElement((Object) null);
		
		for (int i = 0; i < GameState.shortsBw.length; i++) {
			MapData data = findNextSelectable(GameState.shortsBw[i]);
			
			if (data != null) {
				vectorA.addElement(data.name);
				vectorB.addElement(data);
			} else {
				// A shortcut id with no matching location shows as unset with its 1-based number
				// and carries null.
				vectorA.addElement("未设置" + (i + 1));
				vectorB.addElement(null);
			}
		}
		
		// Dialog type 254; its answer is handled in handle.
		Container dialog = new ChoiceDialog(254, vectorA, vectorB, true);
		dialog.setListener(this);
		dialog.closeAndUnstack();
	}

	/**
	 * First location with the given id, or null if none matches.
	 */
	private static MapData findNextSelectable(int id) {
		MapData result = null;
		
		for (int i = 0; i < locations.length; i++) {
			if (locations[i].id == id) {
				result = locations[i];
				
				break;
			}
		}
		
		return result;
	}

	private void selectLocation(MapData data) {
		// Reselecting the same location does nothing.
		if (data == selectedLocation) {
			return;
		}
		
		selectedLocation = data;
		// Target scroll centres the location on screen, bounded by 0 and the map size minus the
		// screen; e.g. x 300 and centerX 88 give 212, inside a bound of 224 for a 400-pixel map on
		// a 176-pixel screen.
		scrollX = DrawUtil.clamp(selectedLocation.levelMin - MainCanvas.centerX, camera.getPixelWidth()
																														 - MainCanvas.screenWidth, 0);
		scrollY = DrawUtil.clamp(selectedLocation.levelMax - MainCanvas.centerY, camera.getPixelHeight()
																														 - MainCanvas.screenHeight, 0);
	}
	
	@Override
	public final void handle(Container ui, UiComponent key, int id) {
		
		if (ui == this) {
			switch (id) {
			case 0:
				String warnMessage;
								
				// Message depends on whether the location is the current map, a kind-one map that
				// costs one flying token, or a map that cannot be entered.
				if (selectedLocation.id == GameState.mapId) {
					warnMessage = selectedLocation.name + "是你当前所在地图。\n进入不需要飞行符。";
				} else if (selectedLocation.isKindOne()) {
					int count = GameState.session.player.getFlyCount();
					warnMessage = "进入" + selectedLocation.name + "需要一个飞行符。\n你现在有" + count + "个飞行符。";
				} else {
					warnMessage = "该地图不可跳入.";
				}
				
				String[] options = new String[] {
					"进入", "设为快捷地图1", "设为快捷地图2", "设为快捷地图3", "返回"
				};
				
				ChoiceDialog dialog = new ChoiceDialog(179, warnMessage, options, true);
				dialog.setListener(this);
				dialog.closeAndUnstack();
				
				break;
			case 8:
				prevSelectableIndex();
				break;
			case 9:
				dismiss();
			}
		}
		
		Packet packet;
		
		// Runs for every caller; dialogs are told apart by defaultType.
		switch (ui.defaultType) {
		case 179:
			ChoiceDialog dialogA = (ChoiceDialog) ui;
			dialogA.removeFromStack();
			String value = dialogA.prevSelectableIndex();
			
			if ((value == null) || (value.equals("返回"))) {
				break;
			}
			
			// Entering a kind-one map other than the current one is refused while queued or with
			// no tokens; otherwise the location id is sent. The page closes in both cases.
			if (value.equals("进入")) {
				if (!selectedLocation.isKindOne()) {
					MainCanvas.instance.showMessage("该地图不可跳入.");
					break;
				}
								
				if (selectedLocation.id != GameState.mapId) {
					if (GameState.session.player.isQueued()) {
						MainCanvas.instance
								.showMessage("跟随状态下，不能使用此功能！");
						break;
					}
					
					int count = GameState.session.player.getFlyCount();
										
					if (count == 0) {
						MainCanvas.instance.showMessage("你的背包中没有飞行符,不能跳地图.");
						break;
					}
					
					packet = Packet
							.encodeShortBytesInt(selectedLocation.id, (byte) 0, (byte) 0, (byte) 0, -1);
					MainCanvas.instance.pushScreen(true, packet);
				}
				
				dismiss();
			}
			
			// Shortcut options store the selected id in the matching GameState.shortsBw slot and
			// save state.
			if (value.equals("设为快捷地图1")) {
				findPrevSelectable(0);
				break;
			} else if (value.equals("设为快捷地图2")) {
				findPrevSelectable(1);
				break;
			} else if (value.equals("设为快捷地图3")) {
				findPrevSelectable(2);
				break;
			}
			break;
		case 180:
			ChoiceDialog dialogB = (ChoiceDialog) ui;
			dialogB.removeFromStack();
			String val = dialogB.prevSelectableIndex();
			
			// Dialog 180 closes the page only on the confirm option.
			if ((val == null) || (!val.equals("确定"))) {
				break;
			}
			
			dismiss();
			break;
		case 254:
			ChoiceDialog dialogC = (ChoiceDialog) ui;
			dialogC.removeFromStack();
			String temp = dialogC.prevSelectableIndex();
			Object obj = dialogC.refresh();
			
			// The back row and unset shortcuts carry null, so choosing them changes nothing.
			if ((temp == null || obj == null)) {
				break;
			}
			
			selectLocation((MapData) obj);
		}
	}

	private void findPrevSelectable(int index) {
		// Without a selection nothing is stored or saved.
		if (selectedLocation == null) {
			return;
		}
		
		GameState.shortsBw[index] = selectedLocation.id;
		GameState.saveState();
	}

	@Override
	public final void handle(Container ui) {
		ui.removeFromStack();
		
		// Only this page's own close clears the shared visible list and the dot images; any other
		// container is just removed.
		if (ui == this) {
			visibleLocations = null;
			GameState.dotImageOne = null;
			GameState.dotImageTwo = null;
		}
	}

	@Override
	public final void prepare() {
		super.prepare();
		
		// Turns the game's tile map back on and has it redraw from its first frame.
		if (GameState.tileMap != null) {
			GameState.tileMap.firstFrame = true;
			GameState.tileMap.enabled = true;
		}
	}

	@Override
	public final void onShow() {
		super.onShow();
		
		if (GameState.tileMap != null) {
			// The game's tile map is turned off while the world map is shown.
			GameState.tileMap.enabled = false;
		}
	}

	@Override
	public final void tick() {
		super.tick();
		// Each tick pulls the camera view toward the scroll target through DrawUtil.approach.
		camera.viewX = DrawUtil.approach(camera.viewX, scrollX);
		camera.viewY = DrawUtil.approach(camera.viewY, scrollY);
	}
}
