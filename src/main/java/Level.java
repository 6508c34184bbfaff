import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The city the player builds: a grid of isometric cells (24x12 px) with buildings and roads, the
 * building tables, and the calls that drive each Tile.
 *
 * Cell (c, r) is centred at world (originX + 12 * (c - r), originY + 6 * (c + r)): c runs
 * down-right (Person's direction 3), r down-left (direction 4). A tile of footprintSize cells
 * stands 3 px above the centre of its left cell (c, r) and covers c..c+footprintSize-1 by
 * r-footprintSize+1..r. Roads are blocks of 2x2 cells; their neighbors[0..3] are the roads in
 * directions 1..4 (-r, -c, +c, +r).
 */
public final class Level {

	static Tile current;
	static int[][] tileStats = new int[350][];
	static UpgradeTable upgradeTable = new UpgradeTable();
	static Font roadSprites;
	static int currentIdx;
	static int slot204;
	static int slot205;
	static int slot319;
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
	// the building being placed (the ghost), null when none
	static Tile placing;
	// the grid in cells (neighborCell is static)
	static int gridW;
	static int gridH;

	// A road's arms in directions 1..4 are drawn as roadMask bits 1, 7, 4 and 2; by the set of
	// arms (bit d-1 for direction d) it gets the shape flag Person turns on: 22-25 corners, 26
	// straight, 27-30 T-junctions (27 lacks 4, 28 lacks 1, 29 lacks 3, 30 lacks 2), 31 dead end.
	private static final int[] ARM_BITS = {1 << 1, 1 << 7, 1 << 4, 1 << 2};
	private static final byte[] SHAPES = {0, 31, 31, 22, 31, 25, 26, 27, 31, 26, 24, 29, 23, 30, 28, 0};

	Tile[] tiles = new Tile[0];
	int[] tileCounts = new int[64];
	Tile pendingTile;
	int phase;
	int overlayMode;
	boolean rushing;
	int lastType;
	int originX;
	int originY;
	// slot + 1 of the tile on each cell, 0 = free
	int[] cells = new int[0];
	// entries in Tile.slotLookup: the buildings a tap can open, in the order openNext walks
	int listed;

	static final class UpgradeTable {
		int[][] bonuses = new int[4][4];
	}

	/**
	 * Builds the city of the map at path (see /map.txt) with the tables of /buildings.txt, and
	 * makes it Tile.game. A new game starts here; Game.load then restores the saved state.
	 */
	static Level load(String path) {
		String[][] b = Font.lines("/buildings.txt");
		for (int i = 0; i < b.length; i++) {
			String[] w = b[i];
			int k = num(w, 1);
			if (w[0].equals("u")) {
				// A "u" line gives upgrade row k (0..3) its four bonuses, from words 2 to 5.
				for (int j = 0; j < 4; j++) {
					upgradeTable.bonuses[k][j] = num(w, j + 2);
				}
				continue;
			}
			// Types map to rows as category * 50 + sub: 204 is row 104 and 406 is row 206, so the
			// 350 rows hold categories 0..6 with subs below 50. Each word after the second is
			// column:value, with the column below 33.
			int[] row = tileStats[k / 100 * 50 + k % 100] = new int[33];
			for (int j = 2; j < w.length; j++) {
				int e = w[j].indexOf(':');
				row[Integer.parseInt(w[j].substring(0, e))] = Integer.parseInt(w[j].substring(e + 1));
			}
		}
		Level l = new Level();
		Tile.game = l;
		roadSprites = Font.load(40);
		// slotLookup is always ended by -1 (see addSelectable), and a new map starts with nothing
		// listed.
		Tile.slotLookup[0] = -1;
		// These fields are static, so a map loaded after another must clear what the last one
		// left.
		eventSites = typeFourTargets = typeFiveTargets = typeSixTargets = patrolRoute = new int[0];
		activeSite = -1;
		current = rewardAnchor = placing = null;
		currentIdx = 0;
		String[][] m = Font.lines(path);
		for (int i = 0; i < m.length; i++) {
			String[] w = m[i];
			String key = w[0];
			int c = num(w, 1);
			int r = num(w, 2);
			if (key.equals("size")) {
				gridW = c;
				gridH = r;
				l.originX = num(w, 3);
				l.originY = num(w, 4);
				l.cells = new int[c * r];
				Game.worldWidth = num(w, 5);
				Game.worldHeight = num(w, 6);
			} else if (key.equals("road")) {
				int endC = num(w, 3);
				int endR = num(w, 4);
				// Each step moves 2 cells (one road block) toward the end on each axis. The loop
				// stops only on the end cell itself, so the end must lie an even number of cells
				// from the start on both axes.
				for (;; c += endC > c ? 2 : endC < c ? -2 : 0, r += endR > r ? 2 : endR < r ? -2 : 0) {
					// A cell that already holds a road, where two lines cross, is skipped.
					if (l.tileOn(c, r) == null) {
						l.put(c, r, 200, false);
					}
					if (c == endC && r == endR) {
						break;
					}
				}
			} else if (key.equals("building")) {
				Tile t = l.put(c, r, num(w, 3), true);
				if (w.length > 4) {
					// Words 4..7 are the order, packed as hasStock reads it. With only two words,
					// the second item and its amount are 0.
					t.pendingAction = num(w, 4) | num(w, 5) << 8 | (w.length > 6 ? num(w, 6) << 12 | num(w, 7) << 20 : 0);
				}
			} else {
				// Every other key names a tile already placed on (c, r), so its line must come
				// after that tile's.
				int s = l.tileOn(c, r).slot;
				if (key.equals("site")) {
					eventSites = add(eventSites, s);
					l.tiles[s].typeFourLink = num(w, 3);
					l.tiles[s].typeFiveLink = num(w, 4);
					l.tiles[s].typeSixLink = num(w, 5);
				} else if (key.equals("four")) {
					typeFourTargets = add(typeFourTargets, s);
				} else if (key.equals("five")) {
					typeFiveTargets = add(typeFiveTargets, s);
				} else if (key.equals("six")) {
					typeSixTargets = add(typeSixTargets, s);
				} else {
					// Any other key sets typeThreeSite.
					typeThreeSite = s;
				}
			}
		}
		// Each tile takes its starting state: houses wait for orders (15/16), 204 starts building,
		// 4xx wait to be restored (7 with upgradeLevel 0), the others stand built (3).
		for (int i = 0; i < l.tiles.length; i++) {
			Tile t = l.tiles[i];
			t.loadTile();
			t.setTileState(6);
			t.storeResource();
			// A tile under construction (state 2) gets no range yet.
			if (t.tileState != 2) {
				t.computeRange();
			}
		}
		// starCandidates starts as a copy of indices once every tile has taken its state.
		System.arraycopy(indices, 0, starCandidates, 0, 6);
		// Roads are linked only now, when every road of the map exists.
		l.linkRoads();
		return l;
	}

	// Word i of a line as a number.
	private static int num(String[] w, int i) {
		return Integer.parseInt(w[i]);
	}

	private static int[] add(int[] a, int v) {
		int[] b = new int[a.length + 1];
		System.arraycopy(a, 0, b, 0, a.length);
		b[a.length] = v;
		return b;
	}

	// A tile of building type at cell (c, r), its cells taken.
	private Tile put(int c, int r, int type, boolean selectable) {
		Tile t = Tile.create(this, c - 12, r, type / 100 + 2, new int[] {type % 100, 0}, selectable);
		// The cells take slot + 1, so 0 still means free even for slot 0.
		setFootprint(t.posX, t.posY, 3, t.slot, t.footprintSize);
		return t;
	}

	private Tile tileOn(int c, int r) {
		// Cells are stored by rows, so (c, r) is r * gridW + c. Off the grid there is no tile.
		return c < 0 || r < 0 || c >= gridW || r >= gridH ? null : findTile(r * gridW + c, 0);
	}

	/**
	 * Links each road to the roads beside it and sets its roadMask, then enables the buildings
	 * that a road connected to the entrance (the map's first road) touches.
	 */
	void linkRoads() {
		Tile first = null;
		for (int i = 0; i < tiles.length; i++) {
			Tile t = tiles[i];
			if (t == null || t.buildingType != 200) {
				continue;
			}
			int c = cellX(t.posX, t.posY);
			int r = cellY(t.posX, t.posY);
			int n = t.footprintSize;
			// These probe just past the footprint on each side. For a 2-cell road at (c, r): (c,
			// r-2), (c-1, r), (c+2, r), (c, r+1).
			int[] dc = {0, -1, n, 0};
			int[] dr = {-n, 0, 0, 1};
			int arms = 0;
			t.roadMask = 0;
			for (int d = 0; d < 4; d++) {
				Tile o = tileOn(c + dc[d], r + dr[d]);
				t.neighbors[d] = o != null && o.buildingType == 200 ? o : null;
				if (t.neighbors[d] != null) {
					arms |= 1 << d;
					t.roadMask |= ARM_BITS[d];
				}
			}
			// bit 16: Person starts on this road heading 1 (else 3)
			t.roadMask |= (arms & 1) << 16 | (SHAPES[arms] > 0 ? 1 << SHAPES[arms] : 0);
			// Power is cleared on every road, so only roads reached from the entrance get it
			// again.
			t.done = t.hasPower = false;
			if (first == null) {
				first = t;
			}
		}
		// The lowest-slot road is the entrance; the map needs at least one road.
		first.hasPower = true;
		first.activateNeighbors();
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] != null && tiles[i].buildingType != 200) {
				// A building is enabled exactly when a powered road touches it, so one cut off is
				// disabled again.
				tiles[i].setEnabled(nextTo(tiles[i], null));
			}
		}
	}

	// Whether road (or, for null, any powered road) touches building b's cells.
	private boolean nextTo(Tile b, Tile road) {
		int c = cellX(b.posX, b.posY);
		int r = cellY(b.posX, b.posY);
		int n = b.footprintSize;
		// This covers the footprint plus a ring one cell wide, corners included. For n = 2 at (5,
		// 5): columns 4..7 by rows 3..6.
		for (int i = c - 1; i <= c + n; i++) {
			for (int j = r - n; j <= r + 1; j++) {
				Tile t = tileOn(i, j);
				if (t != null && t.buildingType == 200 && (road == null ? t.hasPower : t == road)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A tap at screen point (sx, sy): the building it hits becomes current and opens (onTouch).
	 * The cells it stands on count first, then its sprites, then its image (a sprite's or an
	 * image's box also covers buildings behind it); among equal hits the front-most wins. During an
	 * event, once its person has been tapped, a tap on the marked site (or the star's building)
	 * sends that person there instead (see patrol). Returns whether a building took the tap.
	 */
	static boolean touch(int sx, int sy) {
		Level l = Tile.game;
		Tile hit = null;
		int best = 0;
		for (int i = 0; i < l.listed; i++) {
			Tile t = l.tiles[Tile.slotLookup[i]];
			t.computeKey();
			// 3 = on its cells, 2 = one of its sprites, 1 = its image, 0 = missed.
			int k = t.isNear(sx, sy) ? 3 : t.isHitMain(sx, sy) || t.isHitSecondary(sx, sy) || t.isHitTertiary(sx, sy) ? 2
					: t.isHitAny(sx, sy) ? 1 : 0;
			// k == best > 0 means hit is already set. A larger screenKey is further in front.
			if (k > best || k > 0 && k == best && t.screenKey > hit.screenKey) {
				hit = t;
				best = k;
			}
		}
		if (hit == null) {
			return false;
		}
		current = hit;
		currentIdx = hit.slot;
		// The tap goes to patrol only during a pursuit, before a decoy is sent, and only on the
		// marked site (state 20 and up) or the star's building. If patrol finds no way, the
		// building opens as usual.
		if (Person.lastPursuitTime == -1 || Person.decoy != null || !(hit.slot == activeSite && hit.tileState >= 20
				|| Person.personType == 3 && hit.slot == starCandidates[Person.selectedIndex]) || !l.patrol(hit)) {
			hit.onTouch();
		}
		return true;
	}

	/**
	 * The event person becomes the decoy and walks to the site: on along its heading to the next
	 * road, then the shortest road route to a road beside the site, where Person ends the round
	 * as won. patrolRoute[k] is the heading taken on the k-th road entered (0 = the road it is
	 * on), 5 = stop.
	 */
	private boolean patrol(Tile site) {
		Person p = Person.persons[2];
		Tile from = p.mapSiteCluster = tileAt(p.posX, p.posY);
		// The sprite row's heading 0..3 is the index into neighbors (directions 1..4).
		int h = p.sprite.row % 4;
		if (from == null || from.buildingType != 200 || from.neighbors[h] == null) {
			return false;
		}
		Tile start = from.neighbors[h];
		// breadth first from start; back[slot] = slot + 1 of the road it was reached from
		int[] back = new int[tiles.length];
		// Each road enters the queue at most once, so tiles.length entries are enough.
		int[] queue = new int[tiles.length];
		// Start points to itself so it counts as visited. 0 means unvisited, hence slot + 1.
		back[start.slot] = start.slot + 1;
		queue[0] = start.slot;
		for (int head = 0, tail = 1; head < tail;) {
			Tile t = tiles[queue[head++]];
			if (nextTo(site, t)) {
				// k counts the roads from start to t inclusive. The route is the heading onto
				// start, then k - 1 turns, then 5. If start is beside the site, the route is {h +
				// 1, 5}; for start, A, t it is {h + 1, d(start to A), d(A to t), 5}.
				int k = 1;
				for (Tile u = t; u != start; u = tiles[back[u.slot] - 1]) {
					k++;
				}
				int[] route = new int[k + 1];
				route[0] = h + 1;
				route[k] = 5;
				for (Tile u = t; u != start;) {
					Tile v = tiles[back[u.slot] - 1];
					int d = 0;
					// u was reached from v, so v has u among its neighbors.
					while (v.neighbors[d] != u) {
						d++;
					}
					route[--k] = d + 1;
					u = v;
				}
				patrolRoute = route;
				Person.decoy = p;
				Person.patrolIndex = 0;
				rewardAnchor = site;
				activeBlock = site;
				return true;
			}
			for (int d = 0; d < 4; d++) {
				Tile o = t.neighbors[d];
				if (o != null && back[o.slot] == 0) {
					back[o.slot] = t.slot + 1;
					queue[tail++] = o.slot;
				}
			}
		}
		return false;
	}

	// Each frame: every tile's timers and states, the scaffold stage (column 0..4) of a building
	// under construction, and the order of a house that has rested after a delivery (Hud).
	static void moveAll() {
		Tile[] ts = Tile.game.tiles;
		for (int i = 0; i < ts.length; i++) {
			Tile t = ts[i];
			if (t != null) {
				t.move();
				if (t.tileState == 2 && t.timeout > 0) {
					// For example, elapsed 3000 of timeout 10000 gives column 1. Once elapsed
					// reaches the timeout, the column stays at 4.
					t.column = t.elapsed <= 0 ? 0 : Math.min(4, t.elapsed * 5 / t.timeout);
				}
				// A built tile with an order (pendingAction >= 0) resets once its timeout has
				// passed.
				if (t.tileState == 3 && t.pendingAction >= 0 && t.elapsed > t.timeout) {
					t.resetState();
				}
			}
		}
	}

	/**
	 * Game state 22 starts placing a building of type (category * 100 + sub): its ghost appears
	 * at the screen centre.
	 */
	static void beginPlacement(int type) {
		// Roads (200) are never selectable. (64, 80) is the middle of the screen.
		placing = Tile.create(Tile.game, 0, 0, type / 100 + 2, new int[] {type % 100, 0}, type != 200);
		placing.loadTile();
		current = placing;
		currentIdx = placing.slot;
		dragPlacement(64, 80);
	}

	// The ghost follows the touch: state 1 over free cells, 4 over taken ones. Returns whether
	// it can be placed there.
	static boolean dragPlacement(int sx, int sy) {
		Level l = Tile.game;
		Tile t = placing;
		int x = sx + Game.cameraX;
		int y = sy + Game.cameraY;
		int c = l.cellX(x, y);
		int r = l.cellY(x, y);
		t.setPosition(l.gridX(c, r), l.gridY(c, r));
		int s = 1;
		// These are the same cells setFootprint takes. A cell off the grid counts as taken.
		for (int i = c; i < c + t.footprintSize; i++) {
			for (int j = r - t.footprintSize + 1; j <= r; j++) {
				if (i < 0 || j < 0 || i >= gridW || j >= gridH || l.cells[j * gridW + i] != 0) {
					s = 4;
				}
			}
		}
		// setTileState restarts timers, so it runs only when the state changes.
		if (t.tileState != s) {
			t.setTileState(s);
		}
		return s == 1;
	}

	// Placed on free cells, the ghost is paid (its cost in coins) and starts construction; with
	// too few coins it is refused. Dropped on taken cells or refused, it goes as the state ends.
	static void commitPlacement() {
		Tile t = placing;
		// Only a ghost over free cells (state 1) can be paid for. In state 4 nothing is done here.
		if (t.tileState == 1 && Game.coins < t.cost) {
			Game.refuse(7286);
		} else if (t.tileState == 1) {
			// This is cleared first, so save writes the tile from now on instead of skipping it as
			// the ghost.
			placing = null;
			Game.coins -= t.cost;
			Game.playTone(16);
			t.setTileState(2);
			// Relinking lets a new road join the network and re-enables the buildings it reaches.
			Tile.game.linkRoads();
		}
	}

	// The ghost, if any, goes without being placed.
	static void dropPlacement() {
		if (placing != null) {
			placing.destroy();
			// current pointed at the ghost too.
			placing = current = null;
		}
	}

	static int lookupValue(int row, int col) {
		return tileStats[row][col];
	}

	static int lookupField(int type, int col) {
		// Rows are indexed as in load: type 204 is row 104.
		return tileStats[type / 100 * 50 + type % 100][col];
	}

	static void setMode(int mode) {
		viewMode = mode;
	}

	// Whether the open production panel's building has finished goods waiting.
	static boolean hasAny() {
		Tile t = Tile.game.pendingTile;
		for (int k = 0; k < 6; k++) {
			// For 204, a slot is ready when it holds a unit (id above -1) with no time left. Other
			// buildings count any queued item.
			if (t.buildingType == 204 ? t.slotIds[k] > -1 && t.elapsedArr[k] == 0 : t.queueIds[k] > -1) {
				return true;
			}
		}
		return false;
	}

	// Whether the stock holds an order packed as item1 | qty1 << 8 | item2 << 12 | qty2 << 20
	// (-1 = no order).
	static boolean hasStock(int packedItems, int i) {
		// Items take 8 bits and amounts 4 (0..15). Item 3 x2 and item 5 x1 pack to 3 | 2 << 8 | 5
		// << 12 | 1 << 20 = 1069571.
		return packedItems >= 0 && Inventory.counts[packedItems & 255] >= (packedItems >> 8 & 15)
				&& Inventory.counts[packedItems >> 12 & 255] >= (packedItems >> 20 & 15);
	}

	// Tile calls this after a collection only when it has aux, which building 208 never has.
	static void queueTile(Tile tile) {
	}

	// The order panel's values start empty, with no second item (-1).
	static void clearGrid() {
		for (int k = 0; k < Inventory.statsBuffer.length; k++) {
			Inventory.statsBuffer[k] = 0;
		}
		Inventory.statsBuffer[6] = -1;
	}

	// Person's four neighbours of a cell: 1 = -c, 2 = +r (outside any footprint, so tried
	// first), 12 = -r, 15 = +c.
	static int neighborCell(int cell, int dir) {
		// Cells are stored by rows, so a step in r is a step of gridW.
		return cell + (dir == 1 ? -1 : dir == 2 ? gridW : dir == 12 ? -gridW : 1);
	}

	void addTile(Tile tile) {
		Tile[] a = new Tile[tiles.length + 1];
		System.arraycopy(tiles, 0, a, 0, tiles.length);
		// A tile's slot is its index in tiles. The array grows by one, and slots are not reused.
		a[tile.slot = tiles.length] = tile;
		tiles = a;
	}

	void addSelectable(Tile tile) {
		// The list needs room for the -1 after the last entry. For example, 3 listed in an array
		// of 4 grows it to 8.
		if (listed + 1 >= Tile.slotLookup.length) {
			int[] a = new int[listed * 2 + 2];
			System.arraycopy(Tile.slotLookup, 0, a, 0, listed);
			Tile.slotLookup = a;
		}
		Tile.slotLookup[listed++] = tile.slot;
		Tile.slotLookup[listed] = -1;
	}

	void removeTile(Tile tile) {
		int j = 0;
		// This keeps the other entries in order, then ends the list with -1 again.
		for (int i = 0; i < listed; i++) {
			if (Tile.slotLookup[i] != tile.slot) {
				Tile.slotLookup[j++] = Tile.slotLookup[i];
			}
		}
		Tile.slotLookup[listed = j] = -1;
		// This frees the cells marked with this slot; the tiles array keeps its entry.
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] == tile.slot + 1) {
				cells[i] = 0;
			}
		}
	}

	int tileCount() {
		return listed;
	}

	// A road next to a removed one: the roads are linked again.
	void freeTile(int slot) {
		linkRoads();
	}

	int gridX(int col, int row) {
		return originX + 12 * (col - row);
	}

	int gridY(int col, int row) {
		// The 3 px lift stays inside the rounding, so cellX and cellY still give back (c, r).
		return originY + 6 * (col + row) - 3;
	}

	// The cell holding world point (x, y), rounded to the nearest centre (floor division).
	int cellX(int x, int y) {
		// At the centre of cell c, v = 24c + 12, so points within 12 px round to c.
		int v = x - originX + 2 * (y - originY) + 12;
		// Division truncates toward zero. Subtracting 23 first makes it floor, so v from -1 to -24
		// gives -1.
		return (v < 0 ? v - 23 : v) / 24;
	}

	int cellY(int x, int y) {
		int v = 2 * (y - originY) - x + originX + 12;
		return (v < 0 ? v - 23 : v) / 24;
	}

	int cellAt(int x, int y) {
		return cellY(x, y) * gridW + cellX(x, y);
	}

	Tile tileAt(int x, int y) {
		return tileOn(cellX(x, y), cellY(x, y));
	}

	// The tile on a cell (k is not needed here).
	Tile findTile(int cell, int k) {
		return cell < 0 || cell >= cells.length || cells[cell] == 0 ? null : tiles[cells[cell] - 1];
	}

	// Whether a road lies on the cell beside cell in direction dir (see neighborCell).
	boolean hasNeighbor(int cell, int dir, boolean flag) {
		Tile t = findTile(neighborCell(cell, dir), 0);
		return t != null && t.buildingType == 200;
	}

	// The tile at world (x, y) takes its size x size cells (the code is not needed here).
	void setFootprint(int x, int y, int code, int slot, int size) {
		int c = cellX(x, y);
		int r = cellY(x, y);
		for (int i = c; i < c + size; i++) {
			for (int j = r - size + 1; j <= r; j++) {
				if (i >= 0 && j >= 0 && i < gridW && j < gridH) {
					cells[j * gridW + i] = slot + 1;
				}
			}
		}
	}

	// Where people walk: layer 0 = on a road, 1..4 = the road goes on in direction 2, 3, 1, 4.
	int pathValue(int layer, int x, int y) {
		Tile t = tileAt(x, y);
		return t != null && t.buildingType == 200 && (layer == 0 || t.neighbors[layer == 3 ? 0 : layer == 4 ? 3 : layer] != null) ? 1 : 0;
	}

	// A new event: no site, anchor or task left from the last one.
	void resetEvents() {
		activeSite = -1;
		rewardAnchor = null;
		activeBlock = null;
	}

	void finish() {
		phase = 0;
	}

	/**
	 * Writes every tile (type and cell, so placed ones come back) with its state, timers (as
	 * ages, so they resume), slots, upgrade level and pips, then the recent slots.
	 */
	static void save(DataOutputStream out) throws IOException {
		Level l = Tile.game;
		long now = Game.nowMillis;
		out.writeShort(l.tiles.length);
		for (int i = 0; i < l.tiles.length; i++) {
			Tile t = l.tiles[i];
			// A slot with no tile, or the ghost, is written as -1 so that slots keep their
			// indices.
			if (t == null || t == placing) {
				out.writeShort(-1);
				continue;
			}
			// event marks and the moment of a collection are not kept
			int s = t.tileState >= 20 ? t.previousState : t.tileState == 14 ? 3 : t.tileState == 8 ? 9 : t.tileState;
			out.writeShort(t.buildingType);
			out.writeShort(l.cellX(t.posX, t.posY));
			out.writeShort(l.cellY(t.posX, t.posY));
			out.writeByte(s);
			out.writeByte(t.upgradeLevel);
			out.writeByte(t.repairCount);
			out.writeByte(t.layer);
			out.writeByte(t.selectedIndex);
			out.writeInt(t.pendingAction);
			// This is an age, not a time: load subtracts it from its own clock.
			out.writeLong(now - t.startTime);
			out.writeInt(t.timeout);
			out.writeInt(t.rangeStart);
			out.writeInt(t.rangeSize);
			for (int k = 0; k < 6; k++) {
				// Slot ids and states are written as bytes, so they must lie in -128..127.
				out.writeByte(t.slotIds[k]);
				out.writeByte(t.queueIds[k]);
				out.writeInt(t.durations[k]);
				out.writeInt(t.elapsedArr[k]);
				// 0 means no time and is kept as -1, because an age of 0 is a real value.
				out.writeLong(t.placedTimes[k] == 0 ? -1 : now - t.placedTimes[k]);
			}
		}
		for (int k = 0; k < 50; k++) {
			out.writeShort(recentSlots[k]);
		}
	}

	// Restores what save wrote onto the city Level.load built.
	static void load(DataInputStream in) throws IOException {
		Level l = Tile.game;
		long now = Game.nowMillis;
		for (int i = 0, n = in.readShort(); i < n; i++) {
			int type = in.readShort();
			// Tiles come back by slot. Those of the map already exist; later ones were placed and
			// are built again.
			Tile t = i < l.tiles.length ? l.tiles[i] : null;
			if (type < 0) {
				if (t != null) {
					t.destroy();
				}
				continue;
			}
			int c = in.readShort();
			int r = in.readShort();
			if (t == null) {
				// Roads are placed unselectable, as in beginPlacement.
				t = l.put(c, r, type, type != 200);
				t.loadTile();
			}
			int s = in.readByte();
			t.upgradeLevel = in.readByte();
			t.repairCount = in.readByte();
			t.layer = in.readByte();
			t.selectedIndex = in.readByte();
			int action = in.readInt();
			long age = in.readLong();
			int timeout = in.readInt();
			t.rangeStart = in.readInt();
			t.rangeSize = in.readInt();
			for (int k = 0; k < 6; k++) {
				t.slotIds[k] = in.readByte();
				t.queueIds[k] = in.readByte();
				t.durations[k] = in.readInt();
				t.elapsedArr[k] = in.readInt();
				long p = in.readLong();
				t.placedTimes[k] = p < 0 ? 0 : now - p;
			}
			// setTileState restarts timers and clears the order, so those come after it
			t.setTileState(s);
			t.startTime = now - age;
			t.timeout = timeout;
			t.pendingAction = action;
			if (t.category == 4 && t.upgradeLevel > 0) {
				// A restored workshop shows frame 3 for types below 406, and frame 2 from 406 on.
				t.secondarySprite.setFrame(t.buildingType < 406 ? 3 : 2, -1);
			}
			t.storeResource();
		}
		for (int k = 0; k < 50; k++) {
			recentSlots[k] = in.readShort();
		}
		// Roads are linked again after all tiles are back, so placed roads join the network.
		l.linkRoads();
	}
}
