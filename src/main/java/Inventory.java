import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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
	static int[] handInQuests = new int[0];
	static int handInCount;

	/**
	 * Loads /items.txt (delivery price, level thresholds, the item rows) and /quests.txt (the quest
	 * rows). Game calls it once at start, before a save is loaded.
	 */
	static void init() {
		// /items.txt holds 2 prices, then 100 level thresholds, then rows of 29. A short last row
		// is dropped.
		int[] d = read("/items.txt");
		System.arraycopy(d, 0, prices, 0, 2);
		System.arraycopy(d, 2, Scores.levelThresholds, 0, 100);
		itemTable = rows(d, 102, 29);
		// Quest rows are 37 wide, and handInQuests needs room for every row.
		table = rows(read("/quests.txt"), 0, 37);
		handInQuests = new int[table.length];
		state = -1;
		lastSel = -1;
	}

	// All numbers of a text resource; '#' starts a comment that runs to the end of the line.
	private static int[] read(String path) {
		// The added newline ends the last number and gives a '#' on the last line a line end to
		// find.
		String t = Font.read(path) + "\n";
		// Each number takes at least one digit and a separator, so half the length is enough: "1
		// 2\n" has 4 chars and 2 numbers.
		int[] v = new int[t.length() / 2];
		int n = 0;
		int x = 0;
		int sign = 0;
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			if (c == '#') {
				// Jumps to just before the newline, so the newline still ends a number written
				// before the '#'.
				i = t.indexOf('\n', i) - 1;
			} else if (c == '-') {
				sign = -1;
			} else if (c >= '0' && c <= '9') {
				x = x * 10 + c - '0';
				sign = sign == 0 ? 1 : sign;
			} else if (sign != 0) {
				v[n++] = sign * x;
				x = 0;
				sign = 0;
			}
		}
		int[] w = new int[n];
		System.arraycopy(v, 0, w, 0, n);
		return w;
	}

	private static int[][] rows(int[] d, int from, int width) {
		int[][] r = new int[(d.length - from) / width][width];
		for (int i = 0; i < r.length; i++) {
			System.arraycopy(d, from + i * width, r[i], 0, width);
		}
		return r;
	}

	// What a save holds: the counts, the quest rows and the market stalls.
	private static int[][][] saved() {
		// save and load walk these arrays in this order, so any change of order or length changes
		// the save format. load fills the arrays in place, so MenuScreens.rows sees the loaded
		// values.
		return new int[][][] {{counts, soldCounts, statCounts}, unlockCounts, eventStats, table, MenuScreens.rows};
	}

	static void save(DataOutputStream out) throws IOException {
		int[][][] s = saved();
		for (int i = 0; i < s.length; i++) {
			for (int j = 0; j < s[i].length; j++) {
				for (int k = 0; k < s[i][j].length; k++) {
					out.writeInt(s[i][j][k]);
				}
			}
		}
		out.writeInt(sel);
		out.writeInt(state);
		out.writeInt(MenuScreens.unlockedCount);
	}

	static void load(DataInputStream in) throws IOException {
		int[][][] s = saved();
		for (int i = 0; i < s.length; i++) {
			for (int j = 0; j < s[i].length; j++) {
				for (int k = 0; k < s[i][j].length; k++) {
					s[i][j][k] = in.readInt();
				}
			}
		}
		sel = in.readInt();
		state = in.readInt();
		MenuScreens.unlockedCount = in.readInt();
	}

	/**
	 * What the "go" button of task slot does (layout 13): -3 none (done or claimed), the task's text
	 * id for a hand-in (refresh(true) opens the hand-in panel), -4 the production panel of the
	 * item, -2 the building to restore (400-408), -7 another building's panel, -6 the delivery
	 * vehicle.
	 */
	static int actionFor(int sel, int slot) {
		int[] q = table[sel];
		// Column 1 is the quest status: 0 locked, 1 offered, 2 active, 5 done, 6 claimed. Columns
		// 2..4 are the task kinds.
		if (q[1] == 6) {
			return -3;
		}
		switch (q[2 + slot]) {
		case 1:
			return q[34 + slot];
		case 2:
			return -4;
		case 3:
			return q[21 + slot] < 400 ? -7 : -2;
		case 4:
			return -6;
		default:
			return -3;
		}
	}

	// Buy-out: every task of quest r is done.
	static void buy(int r) {
		int[] q = table[r];
		if (q[1] < 5) {
			for (int s = 0; s < q[9]; s++) {
				// The task kinds become 5, so actionFor then gives -3.
				q[2 + s] = 5;
			}
			q[1] = 5;
		}
	}

	// Claims the finished quest sel: pays its reward (it has no buy-out any more), unlocks the next
	// one and selects the first open quest.
	static void claimQuest() {
		int[] q = table[sel];
		Game.coins += q[27];
		Game.altCoins += q[28];
		q[1] = 6;
		q[31] = 0;
		if (q[0] >= 0 && table[q[0]][1] == 0) {
			table[q[0]][1] = 1;
		}
		// Scanning down leaves sel on the lowest open quest; with none open, sel stays.
		for (int r = table.length - 1; r >= 0; r--) {
			if (table[r][1] > 0 && table[r][1] < 6) {
				sel = r;
			}
		}
		refresh(false);
	}

	// Finishes the active quests of a group (column 11).
	static void finishQuestGroup(int kind) {
		for (int r = 0; r < table.length; r++) {
			if (table[r][11] == kind && table[r][1] == 2) {
				buy(r);
			}
		}
		update();
	}

	// The text of task a of the quest (a type-26 element's [7]; [12] is not used); "" when the
	// quest has no such task.
	static String describe(int a, int b) {
		int id = table[sel][34 + a];
		return id > 0 ? Game.getString(id) : "";
	}

	// Previous / next quest with a hand-in left, from position k of the active list (layout 56).
	static void showPreviousHandIn(int k) {
		// Wraps around: k 0 of 3 shows position 2. handInCount must be above 0.
		showHandIn(handInQuests[(k + handInCount - 1) % handInCount]);
	}

	static void showNextHandIn(int k) {
		showHandIn(handInQuests[(k + 1) % handInCount]);
	}

	private static void showHandIn(int r) {
		sel = r;
		col = 0;
		// The quest must have a hand-in task (kind 1).
		while (table[r][2 + col] != 1) {
			col++;
		}
		MenuScreens.refreshUpgradeIcon();
	}

	/**
	 * Recomputes the tasks and leaves the quest panel: true opens the hand-in panel (state 56) for
	 * the quest's hand-in task, false goes back to play.
	 */
	static void refresh(boolean openHandIn) {
		update();
		if (openHandIn) {
			showHandIn(sel);
			Game.showOverlay(56, true);
		} else {
			Game.showOverlay(25, true);
		}
	}

	// Marks the task just handed in and the tasks whose goal is reached as done (5), a quest with
	// every task done as done, lists the active quests with a hand-in left and sets the task icons.
	private static void update() {
		if (lastSel >= 0) {
			table[lastSel][2 + lastCol] = 5;
			lastSel = -1;
		}
		handInCount = 0;
		for (int r = 0; r < table.length; r++) {
			int[] q = table[r];
			handInQuests[r] = -1;
			if (q[1] != 2) {
				continue;
			}
			int left = 0;
			boolean handIn = false;
			for (int s = 0; s < q[9]; s++) {
				int n = q[15 + s];
				int k = q[2 + s];
				// && binds tighter than ||, so each kind tests its own goal. Hand-in tasks (kind
				// 1) finish only through lastSel above.
				if (k == 2 && soldCounts[q[18 + s] % 1000] >= n || k == 3 && unlockCounts[q[5 + s]][0] >= n
						|| k == 4 && Game.rating >= n) {
					q[2 + s] = 5;
				}
				handIn |= k == 1;
				if (q[2 + s] != 5) {
					left++;
				}
			}
			if (handIn) {
				handInQuests[handInCount++] = r;
			}
			if (left == 0) {
				q[1] = 5;
			}
		}
		int[] q = table[sel];
		for (int s = 0; s < 3; s++) {
			// Item ids of 1000 and above show icons: 1020 is sheet 23, frame 2. Ids below 1000
			// show none.
			int v = q[18 + s] - 1000;
			iconIds[s] = v < 0 ? -1 : 21 + v / 9;
			iconFrames[s] = v % 9;
		}
		Game.locked = q[1] == 5;
	}

	// Quest giver (0 close, 5 open the quest detail, state 13: the offered quest becomes active).
	static void setMode(int mode) {
		if (mode == 5) {
			// Only an offered quest becomes active; others keep their status.
			if (table[sel][1] == 1) {
				table[sel][1] = 2;
			}
			update();
			Game.showOverlay(13, true);
		} else {
			Game.showOverlay(25, true);
		}
	}

	// Unlocks quest row and selects it; state value 0 makes the quest giver send to building 205
	// (flag: unused, the callers pass false).
	static void setRow(int row, boolean flag, int value) {
		if (table[row][1] == 0) {
			table[row][1] = 1;
		}
		sel = row;
		state = value;
	}

	// Pays a building's upgrade price in the second currency; the one picked to be restored for
	// free (MenuScreens.confirmed) pays nothing.
	static void spend(int amount) {
		if (!MenuScreens.confirmed) {
			Game.altCoins -= amount;
		}
	}

	// The building of a type (quest action -7).
	static Tile tileOf(int target) {
		Tile[] t = Tile.game.tiles;
		int i = 0;
		// A building of that type must exist, since the search has no bound.
		while (t[i] == null || t[i].buildingType != target) {
			i++;
		}
		return t[i];
	}

	/**
	 * A market stall's start: the clock in ms as a positive int (0 = finished, -1 = empty);
	 * timeOf(now) - start is the time since the start (wraps every 11.5 days).
	 */
	static int timeOf(long time) {
		// The +1 keeps a start at 1 or above, clear of 0 (finished) and -1 (empty).
		return (int) (time % 1000000000L) + 1;
	}

	// A sale in sale mode (counter row 2) or at building 319 (counter row 3).
	static void recordSale(int type) {
		// These counter rows feed quest tasks of kind 3 through unlockCounts[q[5 + s]][0].
		unlockCounts[type == 319 ? 3 : 2][0]++;
	}
}
