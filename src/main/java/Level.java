/**
 * The city the player builds: a grid of isometric cells (24x12 px) with buildings and roads, the
 * building tables, and the calls that drive each Tile.
 */
public final class Level {

	static Tile current;
	static int[][] tileStats = new int[350][];
	static UpgradeTable upgradeTable = new UpgradeTable();
	static Font roadSprites;
	static int currentIdx;
	static int count204;
	static int count205;
	static int count319;
	static int[] indices = new int[6];
	static int[] recentSlots = new int[50];
	static int collectCount;
	static int pendingSell;
	static boolean pendingHint;
	static Object activeBlock;
	static int viewMode;
	static int[] eventSites = new int[0];
	static int activeSite = -1;
	static int[] typeFourTargets = new int[0];
	static int[] typeFiveTargets = new int[0];
	static int[] typeSixTargets = new int[0];
	static int typeThreeSite;
	static int[] starCandidates = new int[6];
	static int[] patrolRoute = new int[0];
	static Tile rewardAnchor;

	Tile[] tiles = new Tile[0];
	int[] tileCounts = new int[64];
	Tile pendingTile;
	int phase;
	int overlayMode;
	boolean rushing;
	int lastType;

	static final class UpgradeTable {
		int[][] bonuses = new int[4][4];
	}

	static int lookupValue(int row, int col) {
		return 0;
	}

	static int lookupField(int type, int col) {
		return 0;
	}

	static void setMode(int mode) {
	}

	static boolean hasAny() {
		return false;
	}

	static boolean hasStock(int packedItems, int i) {
		return false;
	}

	static void queueTile(Tile tile) {
	}

	static void clearGrid() {
	}

	static int neighborCell(int cell, int dir) {
		return 0;
	}

	void addTile(Tile tile) {
	}

	void addSelectable(Tile tile) {
	}

	void removeTile(Tile tile) {
	}

	int tileCount() {
		return 0;
	}

	void freeTile(int slot) {
	}

	int gridX(int col, int row) {
		return 0;
	}

	int gridY(int col, int row) {
		return 0;
	}

	int cellX(int x, int y) {
		return 0;
	}

	int cellY(int x, int y) {
		return 0;
	}

	int cellAt(int x, int y) {
		return 0;
	}

	Tile tileAt(int x, int y) {
		return null;
	}

	Tile findTile(int cell, int k) {
		return null;
	}

	boolean hasNeighbor(int cell, int dir, boolean flag) {
		return false;
	}

	void setFootprint(int x, int y, int code, int slot, int size) {
	}

	int pathValue(int layer, int x, int y) {
		return 0;
	}

	void resetEvents() {
	}

	void finish() {
	}
}
