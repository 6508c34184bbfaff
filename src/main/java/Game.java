import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: the MIDlet's canvas, its states and panels, touch input, camera, drawing, sprites,
 * texts, sounds and clocks, and the player's state with the hooks the buildings, people and
 * panels call.
 */
public final class Game extends Rng {

	static final int NO_TARGET = -1;
	static int exitParam;

	// engine
	private static Display display;
	private static Hashtable texts;
	private static TextPager pager;
	/**
	 * Slot i holds sheet imageIds[i] and its loaded sheet (null until loaded or after release); 64
	 * slots in all.
	 */
	private static Font[] images = new Font[64];
	private static int[] imageIds = new int[64];
	private static int imageCount;
	private static long lastFrame;
	private static int shownLevel;
	private static int pressX;
	private static int pressY;
	private static int lastX;
	private static int lastY;
	private static boolean dragging;
	private static boolean messageTap;

	// camera and view
	static int cameraX;
	static int cameraY;
	static int worldWidth;
	static int worldHeight;
	static int viewX;
	static int viewY;
	static int marginX;
	static int marginY;
	static int viewX1;
	static int viewY1;
	static int viewX2;
	static int viewY2;

	// drawing
	static boolean dirtyTracking;
	static boolean paused;
	static boolean dirty;
	static boolean dirtyHud;
	/**
	 * Grown in draw to hold every tile and the three people.
	 */
	static Entity[] drawables = new Entity[256];
	static int drawCount;
	static Font[] fonts;
	static int numFormat;
	static boolean showIds;

	// clocks
	static long nowMillis;
	static long gameTime;
	static long clock;

	// states
	static int screenId;
	static int homeMenu = 25;
	static int currentMap;
	static int sessionMode;
	static int stage;
	static int mode;
	static int cap;

	// player's state: a new player starts with money for the first slots, stalls and parts,
	// room for goods, and a rating cap above the first levels and the 80 and 200 marks
	static int coins = 500;
	static int altCoins = 100;
	static int rating;
	static int ratingCap = 1000;
	// above 0: parts can be bought for coins
	static int tokens = 1;
	static int income;
	static int totalIncome;
	static int unitCount;
	static int unitLimit = 50;
	static int playerLevel;
	// rating gained within the current level, out of maxProgress[playerLevel]
	static int progress;
	/**
	 * This is the same array as Scores.levelThresholds, not a copy.
	 */
	static int[] maxProgress = Scores.levelThresholds;
	static int cityLevel;
	static int achievementCount;
	static int tradeCount;
	static int flags;
	static int[][] unlockFlags = new int[5][6];
	static int[][] buildCounts = new int[5][6];
	static int[] slotChoices = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	static int pendingPlacements;
	static int recentCount;
	static int lastPage;
	static int counter;
	static int tutorialStep;
	static int[] items = new int[4];
	static boolean notEnough;
	static boolean firstLevelUp;
	static boolean hasItem;
	static boolean hasSave;
	static boolean autoPlace;
	static boolean roadPlaced;
	static boolean queuePending;
	static boolean effectTriggered;

	// events
	static boolean eventActive;
	static boolean eventAlerts;
	static boolean forceEvent;
	static boolean starFound;

	// panels
	static boolean infoMode;
	static boolean altLayout;
	static boolean autoRun;
	static boolean autoBuild;
	static boolean autoSell;
	static boolean battleMode;
	static boolean canBuy = true;
	static boolean locked;
	static boolean freeRestorePending;
	static boolean pendingSave;
	static int phase;
	static boolean phaseActive;

	// the exchange, layout 50: per entry the amount bought and its price; altCoins are bought at
	// 20 coins each and sold back at 10 coins each
	static int[] altCoinAmounts = {1, 5, 10, 20, 50, 100, 200};
	/**
	 * The tables pair by index: altCoinPrices[i] = 20 * altCoinAmounts[i] and coinAmounts[i] = 10
	 * * coinPrices[i].
	 */
	static int[] altCoinPrices = {20, 100, 200, 400, 1000, 2000, 4000};
	static int[] coinAmounts = {10, 50, 100, 200, 500, 1000, 2000};
	static int[] coinPrices = {1, 5, 10, 20, 50, 100, 200};
	static int altCoinAmount;
	static int altCoinPrice;
	static int coinAmount;
	static int coinPrice;

	// tutorial scripts
	static boolean tutorialActive;
	static int stateCode;
	// rowTable[step] = {prompt id, text id, next step (-1 ends the script), screen id}
	static int[][] rowTable = readScripts();
	static int[] activeRow;

	public Game(MIDlet midlet, Display display) {
		Game.display = display;
		setFullScreenMode(true);
	}

	void initialize() {
		// IconTable reads it on first use: level 0 has three pips (MenuScreens.tierCounts), its
		// fourth and fifth stand at 2 * 64, off the screen.
		unitSize = 64;
		texts = new Hashtable();
		String t = Font.read("/texts.txt");
		// Each line is "id text" with '|' for a line break: "9000 Hello|world" maps 9000 to
		// "Hello\nworld". Lines with no id or no space are skipped, and an id that is not a number
		// throws.
		for (int p = 0, e; p < t.length(); p = e + 1) {
			e = t.indexOf('\n', p);
			if (e < 0) {
				e = t.length();
			}
			int sp = t.indexOf(' ', p);
			if (sp > p && sp < e) {
				texts.put(Integer.valueOf(t.substring(p, sp)), t.substring(sp + 1, e).replace('|', '\n'));
			}
		}
		// fonts[0] is the sheet the text page is set with.
		fonts = new Font[] {Font.load(0)};
		nowMillis = System.currentTimeMillis();
		// Inventory, Hud and Item must exist before load(), which reads into them.
		Inventory.init();
		Hud.init();
		Item.initSprites();
		Item.reset();
		// the city, then the saved game over it
		Level.load("/map.txt");
		load();
		Person.reset();
		Person.initRound();
		// timed events run from the start; the first comes after 480 s
		stage = 2;
		Person.timeoutAt = 481000;
		shownLevel = playerLevel;
		// Going back 64 and 80, half of the 128x160 screen, puts the home tile near the middle.
		Tile home = Tile.game.tiles[Level.slot204];
		centerOn(home.posX - 64, home.posY - 80);
		showOverlay(25, false);
		// The tick thread runs until handleExit clears tickRunning; the frame thread runs until
		// gameState is -1.
		tickRunning = true;
		new Thread(new TickLoop()).start();
		new Thread(this).start();
	}

	void onStart() {
		paused = false;
		lastFrame = System.currentTimeMillis();
		display.setCurrent(this);
	}

	void onPause() {
		paused = true;
	}

	// The frame loop: each repaint runs one frame on the event thread, with the touches.
	public void run() {
		while (gameState != -1) {
			repaint();
			serviceRepaints();
			try {
				// 40 ms between repaints caps the loop at about 25 frames a second.
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		graphics = g;
		long now = System.currentTimeMillis();
		// onStart resets lastFrame, so time spent paused does not land as one huge step.
		tickDelta = (int) (now - lastFrame);
		lastFrame = now;
		nowMillis = now;
		clock += tickDelta;
		update();
		draw(g);
	}

	private static void update() {
		// Checked only in the city, so a level gained while a panel is open waits until the player
		// is back. Two levels at once give one banner.
		if (playerLevel > shownLevel && gameState == 25) {
			// the level banner, image Item.levelOffset(279) = 300 (21 to 28 are the item sheets), over
			// the level-up screen
			shownLevel = playerLevel;
			Item.pendingBanner = 279;
			clock = 0;
			showOverlay(58, true);
		}
		if (notEnough) {
			// a refused tap (Tile) says why: 205 waits for rating 200, 210 for level 6, the rest
			// for room in the stock
			notEnough = false;
			int type = Level.current.buildingType;
			refuse(type == 205 ? 7301 : type == 210 ? 7302 : 7303);
		}
		Level.moveAll();
		if (gameState == 25) {
			Person.updateAll();
		}
		Item.moveAll();
		Hud.update(layoutOf(gameState));
		// The text page scrolls by one pixel every frame.
		if (gameState == 18) {
			pager.scroll(1);
		}
	}

	// The state table: each panel state's layout, drawn and touched through its MenuScreens pair
	// (31 through Hud's order pair, 32 and 46 through Hud.handleProductTouch); 25 (the city), 18
	// and 22 show layout 1. 42 is the free-restore picker the quest giver opens on the workshop
	// 400 (MenuScreens.handleMenuTouch).
	private static final int[] STATES = {13, 23, 31, 32, 34, 35, 36, 37, 40, 42, 43, 44, 45, 46, 47, 49, 50, 56, 58};
	/**
	 * Pairs with STATES by index, so the two must stay the same length.
	 */
	private static final int[] LAYOUTS = {13, 51, 38, 39, 41, 42, 43, 55, 40, 52, 53, 44, 45, 57, 54, 59, 50, 56, 58};

	private static int layoutOf(int state) {
		for (int i = 0; i < STATES.length; i++) {
			if (STATES[i] == state) {
				return LAYOUTS[i];
			}
		}
		// Every other state shows the city's layout.
		return 1;
	}

	// The open panel: draws it, or with g null passes it the touch.
	private static boolean panel(Graphics g, boolean dispatch) {
		int id = layoutOf(gameState);
		short[][] l = Hud.layouts[id];
		// A layout with no case here draws nothing and takes no touch.
		switch (id) {
		case 13:
			if (g == null) {
				return MenuScreens.handleGridTouch(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawRowDetails(g, id, 0, 0, l);
			break;
		case 38:
			if (g == null) {
				return Hud.handleOrderTouch(id, 0, 0, l, 0, dispatch);
			}
			Hud.drawOrder(g, l);
			break;
		case 41:
			if (g == null) {
				return MenuScreens.handleItemTouch(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawSimple(g, id, 0, 0, l);
			break;
		case 39:
		case 57:
			if (g == null) {
				return Hud.handleProductTouch(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawBuildings(g, id, 0, 0, l);
			break;
		case 40:
			if (g == null) {
				return MenuScreens.handleAnyTouch(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawGauges(g, id, 0, 0, l);
			break;
		case 42:
			if (g == null) {
				return MenuScreens.handleUpgradeTouch(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawUpgradeCosts(g, id, 0, 0, l);
			break;
		case 43:
			if (g == null) {
				return MenuScreens.handleListTouch(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawStatusText(g, id, 0, 0, l);
			break;
		case 44:
			if (g == null) {
				return MenuScreens.handleTabTouch(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawShopItems(g, id, 0, 0, l);
			break;
		case 45:
			if (g == null) {
				return MenuScreens.handlePriceTouch(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawPriceList(g, id, 0, 0, l);
			break;
		case 50:
			if (g == null) {
				return MenuScreens.handleLevelTouch(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawMenu(g, id, 0, 0, l);
			break;
		case 51:
			if (g == null) {
				boolean hit = MenuScreens.handleToggleTouch(id, 0, 0, l, 0, dispatch);
				if (hit && dispatch && autoBuild) {
					// yes: the mode is on, back to the city (No closes the panel itself)
					closeOverlays();
				}
				return hit;
			}
			MenuScreens.drawToggles(g, id, 0, 0, l);
			break;
		case 52:
			if (g == null) {
				return MenuScreens.handleNavigation(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawSimple(g, id, 0, 0, l);
			break;
		case 53:
			if (g == null) {
				return MenuScreens.handleItemListTouch(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawItemList(g, id, 0, 0, l);
			break;
		case 54:
			if (g == null) {
				return MenuScreens.handleRowsTouch(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawRowsStatus(g, id, 0, 0, l);
			break;
		case 55:
			if (g == null) {
				return MenuScreens.handleMenuTouch(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawRowDetails(g, id, 0, 0, l);
			break;
		case 56:
			if (g == null) {
				return MenuScreens.handleBuildTouch(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawRowDetails(g, id, 0, 0, l);
			break;
		case 58:
			if (g == null) {
				return MenuScreens.handleConfirm(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawStats(g, id, 0, 0, l);
			break;
		case 59:
			if (g == null) {
				return MenuScreens.handleUpgradeConfirmTouch(id, 0, 0, l, 0, dispatch);
			}
			MenuScreens.drawTitle(g, id, 0, 0, l);
			break;
		}
		return false;
	}

	private static void draw(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0x60a040);
		g.fillRect(0, 0, 128, 160);
		drawCount = 0;
		Tile[] tiles = Tile.game.tiles;
		// Three extra for the people.
		if (drawables.length < tiles.length + 3) {
			drawables = new Entity[tiles.length + 3];
		}
		for (int i = 0; i < tiles.length; i++) {
			addDrawable(tiles[i]);
		}
		for (int i = 0; i < 3; i++) {
			addDrawable(Person.persons[i]);
		}
		// back to front by screenKey
		for (int i = 1; i < drawCount; i++) {
			Entity e = drawables[i];
			int j = i;
			for (; j > 0 && drawables[j - 1].screenKey > e.screenKey; j--) {
				drawables[j] = drawables[j - 1];
			}
			drawables[j] = e;
		}
		for (int i = 0; i < drawCount; i++) {
			// Type 1 is a person; everything else added here is a tile.
			if (drawables[i].entityType == 1) {
				((Person) drawables[i]).drawScoreGain();
			} else {
				Tile tile = (Tile) drawables[i];
				tile.update();
				tile.drawSprites();
				tile.drawOverlay();
			}
		}
		Hud.paintHud(g);
		if (gameState == 18) {
			// the text page
			g.setColor(0xffffff);
			g.fillRect(0, 0, 128, 160);
			pager.paint(g);
			// The full screen clip is set again for the pick-ups and the message drawn after the
			// page.
			g.setClip(0, 0, 128, 160);
		} else {
			panel(g, false);
		}
		// the pick-ups fly over the HUD, the level banner over the level-up screen
		Item.renderAll();
		Hud.paintMessage(g);
	}

	private static void addDrawable(Entity e) {
		if (e != null) {
			e.boundsComputed = false;
			if (e.checkVisible()) {
				e.computeKey();
				drawables[drawCount++] = e;
			}
		}
	}

	// Touch: an open message box takes the whole tap; a panel gets the press (to show it) and
	// the release (to act); in the city a tap acts on release and a drag scrolls.
	protected void pointerPressed(int x, int y) {
		pressX = lastX = x;
		pressY = lastY = y;
		dragging = false;
		messageTap = Hud.touchMessage(x, y);
		if (messageTap) {
			return;
		}
		// Placement follows the finger from the press onward.
		if (gameState == 22) {
			Level.dragPlacement(x, y);
		} else if (layoutOf(gameState) != 1) {
			Hud.touchX = x;
			Hud.touchY = y;
			Hud.touchActive = true;
			Hud.touchHeld = true;
			panel(null, false);
		}
	}

	protected void pointerDragged(int x, int y) {
		// Moving more than 6 px in all makes it a drag, and a drag's release is no tap: (10, 10)
		// to (14, 13) is 7.
		if (Math.abs(x - pressX) + Math.abs(y - pressY) > 6) {
			dragging = true;
		}
		if (messageTap) {
			return;
		}
		if (gameState == 22) {
			// the building being placed follows the touch
			Level.dragPlacement(x, y);
		} else if (dragging && gameState == 18) {
			// Moving the finger up scrolls the text on.
			pager.scroll(lastY - y);
		} else if (dragging && gameState == 25) {
			// The city follows the finger: moving it 10 px left moves the camera 10 px right.
			centerOn(cameraX + lastX - x, cameraY + lastY - y);
		}
		// Updated on every move, so each move scrolls only by its own step.
		lastX = x;
		lastY = y;
	}

	protected void pointerReleased(int x, int y) {
		if (!messageTap && gameState == 22) {
			// placed where the touch left it
			Level.commitPlacement();
			showOverlay(25, false);
		} else if (!messageTap && !dragging) {
			if (gameState == 25) {
				cityTap(x, y);
			} else if (gameState == 18) {
				playTone(9);
				showOverlay(25, false);
			} else {
				Hud.touchX = x;
				Hud.touchY = y;
				panel(null, true);
			}
		}
		// Cleared on every release, whatever took the touch.
		Hud.touchActive = false;
		Hud.touchHeld = false;
	}

	// A tap in the city: the HUD, a person, else the building under it.
	private static void cityTap(int x, int y) {
		if (Hud.touchHud(x, y)) {
			return;
		}
		// Person.handleTouch may move the camera. The camera from before is put back so the
		// building test sees what the player tapped, and the moved camera is kept only if no
		// building takes the tap.
		int cx = cameraX;
		int cy = cameraY;
		Person.handleTouch(x, y);
		if (Person.target != null) {
			return;
		}
		// During an event a tap off the people recentres on its person, unless a building takes it.
		int px = cameraX;
		int py = cameraY;
		cameraX = cx;
		cameraY = cy;
		if (!Level.touch(x, y)) {
			cameraX = px;
			cameraY = py;
		}
	}

	// The MIDlet ends: what still flies is paid, the game saved, the tick stopped.
	static void handleExit(int param) {
		Item.clearRemains();
		save();
		tickRunning = false;
	}

	// states and panels: 25 is the city in play, every panel closes back to it
	static void showOverlay(int state, boolean flag) {
		if (gameState == 25 && state != 25) {
			// leaving the city pays what still flies
			Item.clearRemains();
		}
		if (state == 25) {
			// the panels opened from the city return to it
			homeMenu = 25;
		}
		// screenId always mirrors gameState.
		gameState = screenId = state;
		// a ghost not placed goes whatever ends state 22
		Level.dropPlacement();
		Hud.prepare(layoutOf(state));
		if (state == 22) {
			// the menu's build button: a house to place
			Level.beginPlacement(1);
		}
		if (state == 18) {
			pager = new TextPager();
			// Margins of 4 on each side of the 128x160 screen: 4 + 120 + 4 and 4 + 152 + 4.
			pager.setText(getString(9000), 4, 4, 0, 120, 152, fonts[0]);
		}
	}

	static void setMap(int map) {
		currentMap = map;
		clearTouch(NO_TARGET);
	}

	// The touch in progress is done: nothing is pressed or selected.
	static void clearTouch(int target) {
		Hud.touchActive = false;
		Hud.touchHeld = false;
		Hud.selectedId = target;
	}

	static void closeOverlays() {
		clearTouch(NO_TARGET);
		showOverlay(25, false);
	}

	static void resetMenus() {
		clearTouch(NO_TARGET);
	}

	static boolean inputEnabled() {
		return gameState == 25;
	}

	static boolean touchEnabled() {
		return !Hud.inputLocked;
	}

	// Sets the camera's top-left corner, kept so that the screen between the HUD's bars (16 px
	// each, top and bottom) stays inside the city's grid (see Level).
	static void centerOn(int x, int y) {
		Level l = Tile.game;
		// With gridW = gridH = 20 and the origin at 0, x is kept in -240..112 and y in -22..90.
		// When the city is smaller than the screen, the max wins and the camera sits at the lower
		// bound.
		cameraX = Math.max(l.originX - 12 * Level.gridH, Math.min(x, l.originX + 12 * Level.gridW - 128));
		cameraY = Math.max(l.originY - 6 - 16, Math.min(y, l.originY + 6 * (Level.gridW + Level.gridH) - 6 - 144));
	}

	// The whole screen is drawn each frame, so no area needs marking.
	static void invalidate(Font sheet, int frame) {
	}

	// sprites and images
	static Sprite loadSprite(int id) {
		return new Sprite(Font.load(id));
	}

	// Sheets stay cached; a sprite needs no release.
	static void releaseSprite(Sprite sprite) {
	}

	// the people's sheets
	static void loadDefaultSprites() {
		Font.load(174);
		Font.load(186);
		Font.load(188);
	}

	static Font loadImage(int id) {
		return Font.load(id);
	}

	// A building's image: sheet 1000 + building type (roads 1200), one slot per type.
	static int allocateSlot(int typeGroup, int subType) {
		// typeGroup 3 with subType 7 gives sheet 1107. The same id always returns its existing
		// slot.
		int id = 1000 + (typeGroup - 2) * 100 + subType;
		for (int i = 0; i < imageCount; i++) {
			if (imageIds[i] == id) {
				return i;
			}
		}
		imageIds[imageCount] = id;
		return imageCount++;
	}

	static Font loadImageFor(int slot) {
		if (images[slot] == null) {
			images[slot] = loadImage(imageIds[slot]);
		}
		return images[slot];
	}

	static int indexOfImage(Font image) {
		for (int i = 0; i < imageCount; i++) {
			if (images[i] == image) {
				return i;
			}
		}
		// A sheet in no slot also gives 0, the same as slot 0.
		return 0;
	}

	static void releaseImage(Font image) {
		for (int i = 0; i < imageCount; i++) {
			if (images[i] == image) {
				// The id stays in its slot, so loadImageFor loads it again when it is needed.
				images[i] = null;
			}
		}
	}

	static boolean hasCache(int slot) {
		return images[slot] != null;
	}

	// texts and sounds
	static String getString(int id) {
		String s = (String) texts.get(new Integer(id));
		// A missing id gives an empty string, never null.
		return s == null ? "" : s;
	}

	// A refusal: the failure tone and a notice with text id textId.
	static void refuse(int textId) {
		playTone(17);
		Hud.messageKind = 5;
		Hud.messageTitle = getString(7379);
		Hud.showPromptId(1, textId);
	}

	static void playTone(int id) {
		playTone(id, 100);
	}

	// The sounds are missing: a short tone per id, for ms milliseconds; a phone without sound stays
	// silent.
	static void playTone(int id, int ms) {
		try {
			// MIDI note 60 + id (id 0 is middle C) at volume 60. From id 68 on, the note passes
			// 127, which throws and stays silent like a phone without sound.
			Manager.playTone(60 + id, ms, 60);
		} catch (Exception e) {
		}
	}

	static int getSpeed() {
		return 1;
	}

	// rewards and hooks
	// A finished building earns its stats column 24 as rating, flying from the tile to the HUD.
	static void assignTile(int value, Tile tile) {
		// A zero or negative value spawns nothing.
		if (value > 0) {
			Item.spawnAt(tile, 6, value);
		}
	}

	// A finished category-0 building (a home) raises the city level that scales event rewards.
	static void cacheTile(Tile tile) {
		cityLevel++;
	}

	// A building finished: its range joins the rating cap.
	static void addToBoard(Tile tile) {
		tile.computeRange();
		refreshUi();
	}

	// Building 208 pays the collected income: the amount is money (the tutorial pays a fixed 5000),
	// so it flies to the HUD as coins. The collection also calls the delivery vehicle, whose loads
	// are fixed (Inventory.prices[1] rating each), the only place a building sends for it.
	static void payOut(int amount, Tile from) {
		if (amount > 0) {
			Item.spawnAt(from, 1, amount);
		}
		if (!Person.isQueueFull()) {
			Person.trySpawn(2);
		}
	}

	// A trained unit (items 0..8) leaves 204 into the stock, as a product does.
	static void spawnUnit(int kind, Tile from, int itemId) {
		// Item 11 is row 1, frame 2.
		placeItem(itemId / 9, itemId % 9, from);
	}

	// Item row * 9 + frame goes into the stock at once (Tile counts it in unitCount), and its icon
	// flies to the HUD.
	static void placeItem(int row, int frame, Tile at) {
		Inventory.counts[row * 9 + frame]++;
		Item.spawnWithParams(at, row, frame);
	}

	static void awardItem(int group, int slot, Tile anchor) {
		unitCount++;
		placeItem(group, slot, anchor);
	}

	static void awardCoins(int amount, Tile anchor) {
		Item.spawnAt(anchor, 1, amount);
	}

	// A pick-up reached the HUD: kind 1 brings coins, kind 6 rating (up to its cap). Kinds 2..5
	// are never spawned: items are counted when they leave their building.
	static void onCollectKind1(int amount) {
		coins += amount;
		dirtyHud = true;
	}

	static void onCollectKind2to4(int subtype) {
	}

	static void onCollectKind5(int subtype) {
	}

	static void onCollectKind6(int amount) {
		// Rating past the cap is lost: 990 with a cap of 1000 plus 25 gives 1000.
		rating = Math.min(rating + amount, ratingCap);
		refreshUi();
	}

	// The buildings' ranges add up to the rating cap.
	static void applyRange(int delta) {
		ratingCap += delta;
	}

	// Person calls this with 41 as the player levels up: the level-up screen shows the products
	// the new level unlocks (at most 4).
	static void recordMilestone(int id, boolean flag) {
		Hud.count = 0;
		// The first four matches in table order win. items gets the sheet 21 + row: k = 20 gives
		// sheet 23, icon frame 2.
		for (int k = 0; k < 56 && Hud.count < 4; k++) {
			if (Inventory.itemTable[k][3] == playerLevel) {
				items[Hud.count] = 21 + k / 9;
				Hud.icons[Hud.count++] = k % 9;
			}
		}
		refreshUi();
	}

	// The product picked in a production panel, if the player holds it.
	static int selectedItem() {
		// selectedPage doubles as the product's item id.
		return Inventory.counts[Hud.selectedPage] > 0 ? Hud.selectedPage : -1;
	}

	static void consumeItem(int id) {
		Inventory.counts[id]--;
		unitCount--;
	}

	// A product is unlocked from its required level (item table column 3).
	static boolean isUnlocked(int pageId) {
		return Inventory.itemTable[pageId][3] <= playerLevel;
	}

	// A quest bought out: its price is paid in coins.
	static void payBuyOut(int price) {
		coins -= price;
		dirtyHud = true;
	}

	// The level panel follows the rating: progress is the rating gained within this level.
	static void refreshUi() {
		maxProgress = Scores.levelThresholds;
		// Rating minus the thresholds of the levels passed: with thresholds 80 and 120 at level 2,
		// a rating of 230 gives 30.
		progress = rating;
		for (int i = 0; i < playerLevel; i++) {
			progress -= maxProgress[i];
		}
		dirtyHud = true;
	}

	static void refreshInventory() {
		dirtyHud = true;
	}

	// A footprint changed: the whole city is drawn again.
	static void rebuildMap() {
		dirty = true;
	}

	// the event log: one line per row
	static void logEvents(int[][] rows) {
		for (int i = 0; i < rows.length; i++) {
			StringBuffer b = new StringBuffer("event");
			for (int j = 0; j < rows[i].length; j++) {
				b.append(' ').append(rows[i][j]);
			}
			log(b.toString());
		}
	}

	// tutorial scripts
	private static int[][] readScripts() {
		// Lines are "step prompt text next screen", and steps must be 0..99. Lines of any other
		// length are skipped, and a step not listed stays null.
		int[][] rows = new int[100][];
		String[][] lines = Font.lines("/scripts.txt");
		for (int n = 0; n < lines.length; n++) {
			String[] w = lines[n];
			if (w.length == 5) {
				rows[Integer.parseInt(w[0])] = new int[] {Integer.parseInt(w[1]), Integer.parseInt(w[2]),
						Integer.parseInt(w[3]), Integer.parseInt(w[4])};
			}
		}
		return rows;
	}

	// A script starts: its production counter starts again (one product in a script).
	static void resetTimers() {
		counter = 0;
	}

	// A script starts: its first prompt shows (the caller then sets activeRow).
	static void resetDraw() {
		Hud.showPromptId(1, rowTable[stateCode][1]);
	}

	// the prompt showing, -1 when no script runs
	static int getActiveType() {
		return tutorialActive ? activeRow[0] : -1;
	}

	// Prompt id is done: the script moves on if that prompt is showing.
	static void setAlert(int id) {
		if (getActiveType() == id) {
			closeMenu();
		}
	}

	// The prompt showing is done: the next one shows, or the script ends after its last.
	static void closeMenu() {
		stateCode = activeRow[2];
		if (stateCode < 0) {
			tutorialActive = false;
		} else {
			activeRow = rowTable[stateCode];
			Hud.showPromptId(1, activeRow[1]);
		}
	}

	// The running level stops before a script starts: what still flies is paid.
	static void stopLevel() {
		Item.clearRemains();
	}

	// The selection stays while a script (0) or a panel (1) uses it.
	static boolean isLocked(int which) {
		return which == 0 ? tutorialActive : gameState != 25;
	}

	static void clearSelection() {
		Level.current = null;
	}

	// Tile calls this with (4, 2) as a building finishes, before it shows the city: the script
	// goes on from the city, as after a load.
	static void setState(int a, int b) {
		if (tutorialActive && activeRow[3] != 25) {
			goOnFromCity(stateCode);
		}
	}

	// The script goes on at step, shown as a prompt; a step that asks for something inside a
	// panel goes back along the steps before it to the one that opens the panel from the city.
	static void goOnFromCity(int step) {
		// A row that leads to step becomes the new step, and the search starts over (r = -1, then
		// r++ gives 0). It stops at a city step or when no row leads in. With 3 → 4 → 5 and only 3
		// in the city, step 5 goes back to 3.
		for (int r = 0; rowTable[step][3] != 25 && r < rowTable.length; r++) {
			if (rowTable[r] != null && rowTable[r][2] == step) {
				step = r;
				r = -1;
			}
		}
		stateCode = step;
		activeRow = rowTable[step];
		Hud.showPromptId(1, activeRow[1]);
	}

	// The exchange: yes to question 8248 (messageKind 8) pays the chosen entry's price in one
	// currency and adds its amount in the other.
	static void buyExchange() {
		// altLayout sells altCoins for coins; otherwise coins buy altCoins.
		if (altLayout) {
			altCoins -= coinPrice;
			coins += coinAmount;
		} else {
			coins -= altCoinPrice;
			altCoins += altCoinAmount;
		}
		playTone(16);
		dirtyHud = true;
	}

	// Save and load, record "save": the buildings (Level), goods, quests and market stalls
	// (Inventory), then the player's counters and the running script's step (-1 for none); the
	// pick-up collections go in Item's record.
	// load() runs once the city and the tables are built (Level.load, Inventory.init).
	static void save() {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		// The order is fixed; load reads v by the same index. A new counter goes at the same place
		// in both and raises the 26 in load.
		int[][] t = saved(new int[] {coins, altCoins, rating, ratingCap, tokens, income, totalIncome,
				unitCount, unitLimit, playerLevel, cityLevel, achievementCount, tradeCount, flags,
				tutorialStep, counter, recentCount, pendingPlacements, lastPage, mode, cap,
				autoBuild ? 1 : 0, autoSell ? 1 : 0, Tile.purchaseCount, MenuScreens.extraSlots,
				tutorialActive ? stateCode : -1});
		try {
			Level.save(out);
			Inventory.save(out);
			for (int i = 0; i < t.length; i++) {
				for (int j = 0; j < t[i].length; j++) {
					out.writeInt(t[i][j]);
				}
			}
		} catch (Exception e) {
			// If writing fails, no record is stored and hasSave keeps its value.
			return;
		}
		saveRecord("save", bytes.toByteArray());
		Item.save(0);
		hasSave = true;
	}

	static boolean load() {
		byte[] data = loadRecord("save");
		if (data == null) {
			return false;
		}
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
		// Must match the number of counters save writes.
		int[] v = new int[26];
		// t shares the rows of unlockFlags, buildCounts and slotChoices, so reading into t fills
		// them directly.
		int[][] t = saved(v);
		try {
			Level.load(in);
			Inventory.load(in);
			for (int i = 0; i < t.length; i++) {
				for (int j = 0; j < t[i].length; j++) {
					t[i][j] = in.readInt();
				}
			}
		} catch (Exception e) {
			return false;
		}
		coins = v[0];
		altCoins = v[1];
		rating = v[2];
		ratingCap = v[3];
		tokens = v[4];
		income = v[5];
		totalIncome = v[6];
		unitCount = v[7];
		unitLimit = v[8];
		playerLevel = v[9];
		cityLevel = v[10];
		achievementCount = v[11];
		tradeCount = v[12];
		flags = v[13];
		tutorialStep = v[14];
		counter = v[15];
		recentCount = v[16];
		pendingPlacements = v[17];
		lastPage = v[18];
		mode = v[19];
		cap = v[20];
		autoBuild = v[21] == 1;
		autoSell = v[22] == 1;
		Tile.purchaseCount = v[23];
		MenuScreens.extraSlots = v[24];
		// A running script goes on at its step, from the city (the panels are shut now).
		if (tutorialActive = v[25] >= 0) {
			goOnFromCity(v[25]);
		}
		Item.load(0);
		refreshUi();
		return hasSave = true;
	}

	// what a save holds: the counters v, then the arrays read and written in place
	private static int[][] saved(int[] v) {
		// v, 5 unlockFlags rows, 5 buildCounts rows and slotChoices: 12 entries. With 6-wide rows
		// and 10 choices, that is 26 + 30 + 30 + 10 = 96 ints after Level's and Inventory's data.
		int[][] t = new int[12][];
		t[0] = v;
		System.arraycopy(unlockFlags, 0, t, 1, 5);
		System.arraycopy(buildCounts, 0, t, 6, 5);
		t[11] = slotChoices;
		return t;
	}
}
