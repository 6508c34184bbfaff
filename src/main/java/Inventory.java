/**
 * The items the buildings produce, the quests the player works through, the counts the panels show
 * and the sales at the market.
 */
public final class Inventory {

	static int[] counts = new int[56];
	static int[][] itemTable;
	static int[] soldCounts = new int[56];
	static int[] statsBuffer = new int[11];
	static int[][] slotMetrics = new int[56][3];
	static int[] prices = new int[2];
	static int[] statCounts = new int[56];
	static int[][] unlockCounts = new int[24][2];
	static int[][] eventStats = new int[3][1];

	// quests
	static int[][] table;
	static int sel;
	static int col;
	static int lastSel;
	static int lastCol;
	static int state;
	static int[] iconIds = new int[3];
	static int[] iconFrames = new int[3];
	static int[] equipped = new int[0];
	static int equipCount;

	static int actionFor(int sel, int slot) {
		return -3;
	}

	static void buy(int sel) {
	}

	static void clearSel() {
	}

	static void consume(int kind) {
	}

	static String describe(int a, int b) {
		return "";
	}

	static void equip(int k) {
	}

	static void unequip(int k) {
	}

	static void refresh(boolean flag) {
	}

	static void setMode(int mode) {
	}

	static void setRow(int row, boolean flag, int value) {
	}

	static void spend(int amount) {
	}

	static Tile tileOf(int target) {
		return null;
	}

	static int timeOf(long time) {
		return 0;
	}

	static void recordSale(int type) {
	}
}
