import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: the MIDlet's canvas, its states and panels, touch input, camera, drawing, sprites,
 * texts, sounds and clocks, and the player's state with the hooks the buildings, people and
 * panels call.
 */
public final class Game extends Rng {

	static final int NO_TARGET = -1;
	static int exitParam;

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

	// player's state
	static int coins;
	static int altCoins;
	static int rating;
	static int coinCapacity;
	static int tokens;
	static int income;
	static int totalIncome;
	static int unitCount;
	static int unitLimit;
	static int playerLevel;
	static int progress;
	static int[] maxProgress;
	static int cityLevel;
	static int achievementCount;
	static int tradeCount;
	static int flags;
	static int[][] unlockFlags = new int[5][6];
	static int[][] buildCounts = new int[5][6];
	static int[] slotChoices = new int[10];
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
	static boolean canBuy;
	static boolean locked;
	static boolean pendingExit;
	static boolean pendingSave;
	static int phase;
	static boolean phaseActive;

	// the exchange
	static int[] names1;
	static int[] names2;
	static int[] altNames1;
	static int[] altNames2;
	static int sel1;
	static int sel2;
	static int selAlt1;
	static int selAlt2;

	// tutorial scripts
	static boolean tutorialActive;
	static int stateCode;
	static int[][] rowTable;
	static int[] activeRow;

	public Game(MIDlet midlet, Display display) {
	}

	void initialize() {
	}

	void onStart() {
	}

	void onPause() {
	}

	public void run() {
	}

	protected void paint(Graphics g) {
	}

	static void handleExit(int param) {
	}

	// states and panels
	static void showOverlay(int state, boolean flag) {
	}

	static void setMap(int map) {
	}

	static void clearTouch(int target) {
	}

	static void closeOverlays() {
	}

	static void resetMenus() {
	}

	static boolean inputEnabled() {
		return true;
	}

	static boolean touchEnabled() {
		return true;
	}

	static void centerOn(int x, int y) {
	}

	static void invalidate(Font sheet, int frame) {
	}

	// sprites and images
	static Sprite loadSprite(int id) {
		return new Sprite();
	}

	static void releaseSprite(Sprite sprite) {
	}

	static void loadDefaultSprites() {
	}

	static Font loadImage(int id) {
		return null;
	}

	static Font loadImageFor(int slot) {
		return null;
	}

	static int allocateSlot(int typeGroup, int subType) {
		return 0;
	}

	static int indexOfImage(Font image) {
		return 0;
	}

	static void releaseImage(Font image) {
	}

	static boolean hasCache(int slot) {
		return false;
	}

	// texts and sounds
	static String getString(int id) {
		return "";
	}

	static void playTone(int id) {
	}

	static void playTone(int id, int param) {
	}

	static int getSpeed() {
		return 1;
	}

	// rewards and hooks
	static void assignTile(int value, Tile tile) {
	}

	static void cacheTile(Tile tile) {
	}

	static void addToBoard(Tile tile) {
	}

	static void payOut(int amount, Tile from) {
	}

	static void spawnUnit(int kind, Tile from, int itemId) {
	}

	static void placeItem(int row, int frame, Tile at) {
	}

	static void awardItem(int group, int slot, Tile anchor) {
	}

	static void awardCoins(int amount, Tile anchor) {
	}

	static void onCollectKind1(int subtype) {
	}

	static void onCollectKind2to4(int subtype) {
	}

	static void onCollectKind5(int subtype) {
	}

	static void onCollectKind6(int subtype) {
	}

	static void applyRange(int delta) {
	}

	static void recordMilestone(int id, boolean flag) {
	}

	static int selectedItem() {
		return -1;
	}

	static void consumeItem(int id) {
	}

	static boolean isUnlocked(int pageId) {
		return true;
	}

	static void setRoster(int price) {
	}

	static void refreshUi() {
	}

	static void refreshInventory() {
	}

	static void rebuildMap() {
	}

	static void logEvents(int[][] rows) {
	}

	// tutorial scripts
	static void resetTimers() {
	}

	static void resetDraw() {
	}

	static int getActiveType() {
		return -1;
	}

	static void setAlert(int id) {
	}

	static void closeMenu() {
	}

	static void stopLevel() {
	}

	static boolean isLocked(int which) {
		return false;
	}

	static void clearSelection() {
	}

	static void setState(int a, int b) {
	}
}
