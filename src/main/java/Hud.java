import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The panels' base: one element list per layout, their drawing and hit tests, the message boxes
 * and the panel plumbing the game leaves to it.
 */
public class Hud {

	/**
	 * Indexed by layout id. Each element is a short[25]: 1..4 box x, y, w, h, 5 sheet (-1 none), 6
	 * state a HUD button opens, 7 frame, 8 animation row, 10 enabled, 11 text id, 13 value kind,
	 * 15 text shown, 16 id a tap reports, 18 shown, 24 label id.
	 */
	static short[][][] layouts = new short[64][][];
	/**
	 * One Sprite per sheet id, filled by sheet(); sheet ids must stay below 256.
	 */
	static Sprite[][] cells = new Sprite[256][];
	static byte[] lookupBytes = new byte[8];

	// touch and focus
	static boolean touchActive;
	static boolean touchHeld;
	static int touchX;
	static int touchY;
	static int selectedId;
	static int cursorId;
	static int focusIndex;
	static int cursorPos;
	static int activeMark;
	static int activeIndex;
	static int selectedType;
	static int selectedPage;
	static int state;
	static boolean visible;
	static boolean inputLocked;
	static boolean active2;
	static boolean overlayVisible;
	static boolean pressed;
	static boolean quit;
	static boolean flip;
	static boolean listDirty;
	static boolean viewFlag;

	// message boxes
	static String messageTitle;
	static String messageText;
	static int messageKind;
	static boolean messageClosable;
	static boolean redraw;
	static int promptKind;

	// panels
	static boolean busy;
	static boolean pending;
	static boolean selecting;
	static boolean confirmEnabled;
	static boolean editMode;
	static boolean autoMode;
	static boolean menuOpen;
	static int menuIndex2;
	static int fadeLevel;
	static int lastIndex;
	static int actionState;
	static int attackPhase;
	static int count;
	static int shownValue;
	static int[] icons = new int[4];
	static int[] clipRect = new int[4];
	static boolean[] seen = new boolean[56];
	static int[][] ids;
	static int[][] costs;
	static int[] slots = new int[3];
	static int[] bonusTable;
	static int[] tileRows;
	static int[] itemPrices;
	static int[] mapBonus;
	// items unlocked at fadeLevel (buildSlotTable), the level banner image
	static int[] unlockIds = new int[56];
	static Font banner;
	static int bannerId;

	// plain boxes stand in for panel art: colour by the element's frame
	private static final int[] COLORS = {0xE8DCB8, 0xFFFFFF, 0xC8C8C8};
	private static final int[] BOX = {8, 44, 112, 72};
	static final int[] YES = {16, 94, 40, 16};
	static final int[] NO = {72, 94, 40, 16};

	/** Loads /layouts.txt, the sheets the panels use and the empty market stalls. */
	static void init() {
		// Tables come in 'T' line order: 0..5 ids, 6..11 costs, then the four single tables below.
		// A file with fewer than 16 T lines fails here.
		Vector tables = new Vector();
		Vector els = null;
		int id = 0;
		int group = -1;
		String[] groupSteps = null;
		String[][] lines = Font.lines("/layouts.txt");
		for (int line = 0; line < lines.length; line++) {
			String[] t = lines[line];
			char c = t[0].charAt(0);
			// L starts a new layout; C starts one that begins with copies of an earlier layout's
			// elements. The layout being built is stored first, so C may copy the layout just
			// before it.
			if (c == 'L' || c == 'C') {
				if (els != null) {
					layouts[id] = toArray(els);
				}
				id = Integer.parseInt(t[1]);
				els = new Vector();
				if (c == 'C') {
					short[][] src = layouts[Integer.parseInt(t[2])];
					for (int i = 0; i < src.length; i++) {
						short[] el = new short[25];
						System.arraycopy(src[i], 0, el, 0, 25);
						els.addElement(el);
					}
				}
			} else if (c == 'S') {
				// "S id ..." sets the field=value tokens on element id and the next n-1 elements
				// (n from a *n token, default 1). Those elements must already exist.
				int el = Integer.parseInt(t[1]);
				int n = repeat(t);
				for (int k = el; k < el + n; k++) {
					apply((short[]) els.elementAt(k), t, 2);
				}
			} else if (c == 'T') {
				int[] row = new int[t.length - 1];
				for (int i = 1; i < t.length; i++) {
					row[i - 1] = Integer.parseInt(t[i]);
				}
				tables.addElement(row);
			} else if (c == 'R') {
				group = els.size();
				groupSteps = t;
			} else if (c == 'E') {
				copies(els, group, groupSteps);
			} else {
				// An element line holds its type, up to four plain numbers for x, y, w, h, then
				// field=value, *n and field+step tokens. By default it has no sheet, is enabled
				// and shown, shows its text and reports -1 when tapped.
				short[] el = new short[25];
				el[0] = (short) Integer.parseInt(t[0]);
				el[5] = -1;
				el[10] = 1;
				el[15] = 1;
				el[16] = -1;
				el[18] = 1;
				// These types take their text from code unless the line sets field 11.
				if (el[0] == 24 || el[0] == 25 || el[0] == 26 || el[0] == 29 || el[0] == 30) {
					el[11] = -1;
				}
				// Positional numbers stop at the first token holding '=', '*' or '+', so settings
				// must come after them.
				for (int i = 1; i < t.length && i < 5 && isNumber(t[i]); i++) {
					el[i] = (short) Integer.parseInt(t[i]);
				}
				apply(el, t, 1);
				els.addElement(el);
				// For example, "*4 2+18" on an element at y 20 adds three copies at y 38, 56 and
				// 74.
				if (repeat(t) > 1) {
					copies(els, els.size() - 1, t);
				}
			}
		}
		layouts[id] = toArray(els);
		ids = new int[6][];
		costs = new int[6][];
		for (int k = 0; k < 6; k++) {
			ids[k] = (int[]) tables.elementAt(k);
			costs[k] = (int[]) tables.elementAt(k + 6);
		}
		bonusTable = (int[]) tables.elementAt(12);
		tileRows = (int[]) tables.elementAt(13);
		itemPrices = (int[]) tables.elementAt(14);
		mapBonus = (int[]) tables.elementAt(15);
		// -1 marks a stall empty (see Inventory.timeOf).
		for (int k = 0; k < MenuScreens.rows.length; k++) {
			MenuScreens.rows[k][1] = -1;
		}
		sheet(4);
		sheet(11);
		sheet(41);
		// Loads every sheet a layout element names, so the layouts' sheets are ready before the
		// first draw.
		for (int l = 0; l < layouts.length; l++) {
			for (int i = 0; layouts[l] != null && i < layouts[l].length; i++) {
				if (layouts[l][i][5] >= 0) {
					sheet(layouts[l][i][5]);
				}
			}
		}
	}

	private static boolean isNumber(String s) {
		return s.indexOf('=') < 0 && s.indexOf('*') < 0 && s.indexOf('+') < 0;
	}

	// sets every "field=value" token from index from on
	private static void apply(short[] el, String[] t, int from) {
		for (int i = from; i < t.length; i++) {
			int eq = t[i].indexOf('=');
			// eq > 0: a token starting with '=' sets nothing.
			if (eq > 0) {
				el[Integer.parseInt(t[i].substring(0, eq))] = (short) Integer.parseInt(t[i].substring(eq + 1));
			}
		}
	}

	private static int repeat(String[] t) {
		for (int i = 0; i < t.length; i++) {
			if (t[i].charAt(0) == '*') {
				return Integer.parseInt(t[i].substring(1));
			}
		}
		return 1;
	}

	// appends n-1 copies of the elements from index from, each copy adding "field+step" once more
	private static void copies(Vector els, int from, String[] t) {
		int n = t[0].charAt(0) == 'R' ? Integer.parseInt(t[1]) : repeat(t);
		// size is read once, so copies made in this call are not copied again.
		int size = els.size();
		for (int c = 1; c < n; c++) {
			for (int i = from; i < size; i++) {
				short[] el = new short[25];
				System.arraycopy(els.elementAt(i), 0, el, 0, 25);
				for (int k = 1; k < t.length; k++) {
					int plus = t[k].indexOf('+');
					if (plus > 0) {
						// Copy c adds c times the step, so 1+20 puts copies 1 and 2 at x+20 and
						// x+40. Fields set with field=value carry over into the copies.
						el[Integer.parseInt(t[k].substring(0, plus))] += c * Integer.parseInt(t[k].substring(plus + 1));
					}
				}
				els.addElement(el);
			}
		}
	}

	private static short[][] toArray(Vector els) {
		short[][] a = new short[els.size()][];
		els.copyInto(a);
		return a;
	}

	/** The sheet id, loaded into cells on first use. */
	static Font sheet(int id) {
		// Each sheet has one shared Sprite, so all elements on a sheet animate together.
		if (cells[id] == null) {
			cells[id] = new Sprite[] {Game.loadSprite(id)};
		}
		return cells[id][0].font;
	}

	static void setField(int screen, int element, int field, int value) {
		// Values are cut to short.
		layouts[screen][element][field] = (short) value;
	}

	static int getField(int screen, int element, int field) {
		return layouts[screen][element][field];
	}

	/**
	 * Readies a panel's layout when the game opens it (Game calls this with the layout id of the
	 * state it shows).
	 */
	static void prepare(int layout) {
		switch (layout) {
		// Layout 39 also clears the rows, then shares 57's reset.
		case 39:
			MenuScreens.clearRows();
			// fall through
		case 57:
			pending = false;
			selecting = false;
			MenuScreens.refreshCosts();
			break;
		case 40:
		case 51:
			visible = true;
			break;
		case 38: {
			// one item (autoMode) shows icon 21 and its amount 25, two show 27, 31, 34 and 38; the
			// button stays shut while the stock does not cover the order
			int one = autoMode ? 1 : 0;
			setField(38, 21, 18, one);
			setField(38, 25, 15, one);
			setField(38, 27, 18, 1 - one);
			setField(38, 31, 15, 1 - one);
			setField(38, 34, 18, 1 - one);
			setField(38, 38, 15, 1 - one);
			if (!Level.hasStock(Level.current.pendingAction, 0)) {
				// Frame 65 with field 10 at 0 draws the button shut, and hitTest ignores it.
				setField(38, 16, 7, 65);
				setField(38, 16, 10, 0);
			}
			break;
		}
		case 42:
			MenuScreens.updateRowColors();
			break;
		case 43:
			MenuScreens.drawRoster();
			break;
		case 44:
			shownValue = Game.playerLevel + 1;
			break;
		case 50:
			MenuScreens.resetLevel();
			setField(50, 27, 18, 1);
			setField(50, 28, 18, 1);
			break;
		case 52:
			MenuScreens.refreshSelection();
			break;
		case 55:
			// the quest giver sends a player who holds a permit and has restored no workshop yet
			// to pick one to restore for free (state 42)
			Game.freeRestorePending = Game.lastPage == 0 && Inventory.counts[45] > 0 && !MenuScreens.confirmed;
			break;
		case 56:
			MenuScreens.refreshUpgradeIcon();
			break;
		default:
			break;
		}
	}

	/**
	 * Per frame: finishes market stalls 60 s after their sale started and plays the animated
	 * elements of the HUD and of the shown layout.
	 */
	static void update(int layout) {
		int now = Inventory.timeOf(Game.nowMillis);
		// rows[k][1] > 0 is a running sale's start from timeOf; 60000 ms later it turns 0
		// (finished). Empty (-1) and finished stalls are left alone.
		for (int k = 0; k < MenuScreens.rows.length; k++) {
			if (MenuScreens.rows[k][1] > 0 && now - MenuScreens.rows[k][1] >= 60000) {
				MenuScreens.rows[k][1] = 0;
			}
		}
		MenuScreens.animateSprites(layouts[1]);
		// Layout 1 is the HUD and was animated just above; skipping it here keeps it from
		// advancing twice a frame.
		if (layout != 1) {
			MenuScreens.animateSprites(layouts[layout]);
		}
	}

	// drawing
	private static void box(Graphics g, int x, int y, int w, int h, int color) {
		// The modulo turns any frame value into a valid colour index.
		g.setColor(COLORS[color % COLORS.length]);
		g.fillRect(x, y, w, h);
		g.setColor(0);
		// w - 1 and h - 1 keep the outline inside the filled box.
		g.drawRect(x, y, w - 1, h - 1);
	}

	// text in the phone's font: left at x, or wrapped into width w and centred
	private static void lines(Graphics g, String s, int x, int y, int w) {
		Font f = Game.fonts[0];
		if (w <= 0) {
			f.drawString(g, s, x, y, 0);
			return;
		}
		// Centred text is anchored at the middle of the width.
		f.drawWrapped(g, s, f.wrapText(s, w, false), x + w / 2, y, 0, -1, 1, -1);
	}

	static void drawImage(Graphics g, int screen, int x, int y, short[] element) {
		if (element[18] != 0) {
			box(g, x + element[1], y + element[2], element[3], element[4], element[7]);
		}
	}

	static void drawText(Graphics g, int screen, int x, int y, short[] element, String text) {
		if (element[15] == 0) {
			return;
		}
		if (text == null) {
			// [11] < 0 means the caller supplies the text; without it nothing is drawn.
			if (element[11] < 0) {
				return;
			}
			text = Game.getString(element[11]);
		}
		lines(g, text, x + element[1], y + element[2], element[3]);
	}

	static void drawTextAt(Graphics g, String text, int screen, int x, int y, short[] element) {
		drawText(g, screen, x, y, element, text);
	}

	static void drawSprite(Graphics g, int screen, int x, int y, short[] element) {
		drawSpriteFrame(g, screen, x, y, element, element[7]);
	}

	/** Draws the element with another frame; a frame below 0 keeps its own. */
	static void drawSpriteFrame(Graphics g, int screen, int x, int y, short[] element, int frame) {
		if (element[18] == 0) {
			return;
		}
		x += element[1];
		y += element[2];
		// Without a sheet ([5] < 0) the element is a plain box coloured by its frame.
		if (element[5] < 0) {
			box(g, x, y, element[3], element[4], element[7]);
			return;
		}
		Font f = sheet(element[5]);
		if (frame < 0) {
			// [7] < 0 marks an animated element, which shows the shared sprite's current frame.
			frame = element[7] < 0 ? cells[element[5]][0].getFrame() : element[7];
		}
		f.drawFrame(g, frame, x, y, 0);
		// A [11] of 1 adds a red outline over a sheet frame.
		if (element[11] == 1 && element[3] > 0) {
			g.setColor(0xFF0000);
			g.drawRect(x, y, element[3] - 1, element[4] - 1);
		}
	}

	static void drawElement(Graphics g, int screen, int x, int y, short[] element) {
		drawSprite(g, screen, x, y, element);
	}

	static void drawButton(Graphics g, int screen, int x, int y, short[] element) {
		drawIcon(g, screen, x, y, element, element[7]);
	}

	/** A button (frame and label) drawn with the given frame. */
	static void drawIcon(Graphics g, int screen, int x, int y, short[] element, int frame) {
		if (element[18] == 0) {
			return;
		}
		drawSpriteFrame(g, screen, x, y, element, frame);
		x += element[1];
		y += element[2];
		if (element[3] > 0) {
			g.setColor(0);
			g.drawRect(x, y, element[3] - 1, element[4] - 1);
		}
		// Label [24] is a text id; 0 means no label.
		if (element[24] > 0) {
			lines(g, Game.getString(element[24]), x, y + 2, element[3]);
		}
	}

	static void drawIconAt(Graphics g, int screen, int x, int y, short[] element, int sheet, int frame, int extra) {
		if (element[18] != 0) {
			sheet(sheet).drawFrame(g, frame, x + element[1], y + element[2], 0);
		}
	}

	/** The lock mark (sheet 4 frame 31) centred on the element's box. */
	static void drawCursor(Graphics g, int screen, int x, int y, short[] element) {
		sheet(4).drawFrame(g, 31, x + element[1] + element[3] / 2, y + element[2] + element[4] / 2, 0);
	}

	static void computeClip(int x, int y, short[] element, int sheet, int frame, int[] out) {
		sheet(sheet).fillBounds(out, frame, x + element[1], y + element[2]);
		// Turns the right and bottom edges into width and height: 10, 20, 40, 36 becomes 10, 20,
		// 30, 16.
		out[2] -= out[0];
		out[3] -= out[1];
	}

	/** Advances the animation of an animated element ([7] < 0 plays animation [8]). */
	static void animateSprite(short[] element) {
		sheet(element[5]);
		Sprite s = cells[element[5]][0];
		// The row is set only when it changes, so the animation does not restart every frame. Two
		// elements on one sheet with different rows would keep restarting each other.
		if (s.row != element[8]) {
			s.setFrame(element[8], -1);
		}
		s.advance(Rng.tickDelta);
	}

	/** The level banner: image 21 + Item.pendingBanner, drawn at x, y. */
	static void drawLayer(Graphics g, int layer, int x, int y) {
		// The banner stays cached with its id until releaseImage is called with that id.
		if (banner == null) {
			bannerId = Item.levelOffset(Item.pendingBanner);
			banner = Game.loadImage(bannerId);
		}
		banner.drawFrame(g, 0, x, y, 0);
	}

	static void releaseImage(int id) {
		if (banner != null && id == bannerId) {
			Game.releaseImage(banner);
			banner = null;
		}
	}

	static void repaintAll(Graphics g, int a, int b, int c) {
		Game.dirty = true;
		Game.dirtyHud = true;
	}

	// hit tests
	private static boolean inside(int x, int y, int w, int h) {
		// The box is half-open: one 16 wide at x 8 takes touches at 8..23.
		return touchX >= x && touchX < x + w && touchY >= y && touchY < y + h;
	}

	static boolean hitTest(int screen, int x, int y, short[] element, int touchId, boolean flag) {
		// A disabled element (field 10 is 0) takes no tap.
		if (element[18] != 0 && element[10] != 0 && inside(x + element[1], y + element[2], element[3], element[4])) {
			selectedId = element[16];
			return true;
		}
		return false;
	}

	static boolean hitTestSprite(int screen, short[] element, int touchId, boolean a, boolean b) {
		return element[18] != 0 && inside(element[1], element[2], element[3], element[4]);
	}

	static int hitIndex(int screen, int x, int y, int touchId, boolean dispatch) {
		short[][] els = layouts[screen];
		// Walking from the last element makes the topmost (last drawn) element win where boxes
		// overlap.
		for (int i = els.length - 1; i >= 0; i--) {
			if ((els[i][0] == 27 || els[i][0] == 28) && hitTest(screen, x, y, els[i], touchId, true)) {
				return i;
			}
		}
		return -1;
	}

	// The element is active (field 10 is kind) under the touch: the quest detail's handler acts
	// on, or absorbs, only the element touched.
	static boolean isEnabled(int screen, byte kind, int element) {
		short[] el = layouts[screen][element];
		return el[10] == kind && inside(el[1], el[2], el[3], el[4]);
	}

	/**
	 * The touch handler of the production panels 39 and 57: product icons 13..21 queue product
	 * Tile.slotBase + (i - 13), button 34 + 2k speeds slot k up or buys it while locked, 2 closes,
	 * and on 39 slot row 22 + k sends its trained unit out. While an unavailable product is
	 * pending, a tap only clears it.
	 */
	static boolean handleProductTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
		for (int i = sprites.length - 1; i >= 0; i--) {
			if (sprites[i][0] != 27 || !hitTest(baseIdx, h, offset, sprites[i], touchId, true)) {
				continue;
			}
			// Without dispatch it only reports the hit, so callers can test a tap without acting
			// on it.
			if (!dispatch) {
				return true;
			}
			if (pending) {
				pending = false;
			} else if (i == 2) {
				MenuScreens.confirmAction();
			} else if (i >= 13 && i <= 21) {
				MenuScreens.openPage(i - 13 + Tile.slotBase);
			} else if (i >= 22 && i <= 27 && baseIdx == 39) {
				Level.current.deploySlot(i - 22);
			} else if (i >= 34 && i < 46 && (i & 1) == 0) {
				int k = (i - 34) >> 1;
				if (Level.current.isSlotLocked(k)) {
					Level.current.purchaseSlot(k);
				} else {
					Level.current.harvestSlot(k);
				}
			}
			Game.dirty = true;
			return true;
		}
		return false;
	}

	/**
	 * The order panel (layout 38) of the house Level.current: button 16 delivers the order. Its
	 * items leave the stock, it pays statsBuffer[10] coins and the bonus item, a pip fills (full
	 * pips, MenuScreens.tierCounts by level, upgrade a house that canUpgrade) and the house rests,
	 * built (3), for its build time before it orders again (Level.moveAll). Other taps go to
	 * MenuScreens.handleItemTouch.
	 */
	static boolean handleOrderTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
		if (!hitTest(baseIdx, h, offset, sprites[16], touchId, true)) {
			return MenuScreens.handleItemTouch(baseIdx, h, offset, sprites, touchId, dispatch);
		}
		Tile t = Level.current;
		// pendingAction packs the order: bits 0-7 hold the first item, 8-11 its amount, 12-19 the
		// second item and 20-23 its amount. Item 5 x1 and item 3 x2 give 5 + (1 << 8) + (3 << 12)
		// + (2 << 20) = 2109701.
		int a = t.pendingAction;
		if (dispatch) {
			for (int k = 0; k < (a >> 8 & 15); k++) {
				Game.consumeItem(a & 255);
			}
			for (int k = 0; k < (a >> 20 & 15); k++) {
				Game.consumeItem(a >> 12 & 255);
			}
			Game.awardCoins(Inventory.statsBuffer[10], t);
			if (Game.hasItem) {
				Game.awardItem(t.selectedIndex / 9, t.selectedIndex % 9, t);
			}
			t.selectedIndex = -1;
			// Upgrade level 2 and above has no pips to fill (full is 0).
			int full = t.upgradeLevel < 2 ? MenuScreens.tierCounts[t.upgradeLevel] : 0;
			// A pip is counted only while below full, and the upgrade happens only on the tap that
			// reaches full.
			if (t.buildingType <= 111 && t.repairCount < full && ++t.repairCount == full && t.canUpgrade()) {
				t.upgrade();
			}
			t.setTileState(3);
			t.setTimes();
			// Written back after setTileState and setTimes, so whatever they do to pendingAction,
			// the house keeps this order.
			t.pendingAction = a;
			Game.playTone(6);
			Game.closeOverlays();
		}
		// The tap is taken even without dispatch.
		return true;
	}

	/**
	 * Layout 38 as drawSimple draws it, with its texts from code ([11] -1), by [13]: the pay (0),
	 * or the stock against the amount ordered of the order's first (1) or second (2) item.
	 */
	static void drawOrder(Graphics g, short[][] els) {
		MenuScreens.drawSimple(g, 38, 0, 0, els);
		for (int i = 0; i < els.length; i++) {
			if (els[i][0] == 24 && els[i][11] == -1) {
				int k = els[i][13];
				// k 1 reads the low 12 bits and k 2 shifts by 12. With the order above, k 2 shows
				// the stock of item 3 over 2. k 0 uses the pay text instead.
				int p = Level.current.pendingAction >> 12 * (k - 1);
				drawText(g, 38, 0, 0, els[i], k == 0 ? Rng.format(Game.getString(11266), new String[] {"" + Inventory.statsBuffer[10]})
						: Inventory.counts[p & 255] + "/" + (p >> 8 & 15));
			}
		}
	}

	// the city HUD (layout 1)
	static void paintHud(Graphics g) {
		short[][] els = layouts[1];
		for (int i = 0; i < els.length; i++) {
			if (els[i][0] == 27) {
				drawSprite(g, 1, 0, 0, els[i]);
			} else if (els[i][0] == 25) {
				// [13] picks the value: 1 coins, 2 rating, 3 level, anything else the second
				// currency.
				int v = els[i][13] == 1 ? Game.coins : els[i][13] == 2 ? Game.rating
						: els[i][13] == 3 ? Game.playerLevel : Game.altCoins;
				drawText(g, 1, 0, 0, els[i], String.valueOf(v));
			}
		}
		if (menuOpen) {
			// the items the next level unlocks
			box(g, 4, 16, 120, 34, 1);
			lines(g, Game.getString(7435) + " " + fadeLevel, 8, 18, 0);
			// At most eight icons fit, 14 px apart. Item k is sheet 21 + k / 9, frame k % 9, so
			// item 20 is sheet 23, frame 2.
			for (int k = 0; k < lastIndex && k < 8; k++) {
				sheet(21 + unlockIds[k] / 9).drawFrame(g, unlockIds[k] % 9, 8 + 14 * k, 32, 0);
			}
		}
	}

	/** A tap in the city: closes the unlock list, or opens the state of a HUD button ([6]). */
	static boolean touchHud(int x, int y) {
		touchX = x;
		touchY = y;
		// While the unlock list is open, any tap only closes it.
		if (menuOpen) {
			menuOpen = false;
			Game.flags |= 4;
			Game.dirtyHud = true;
			return true;
		}
		short[][] els = layouts[1];
		for (int i = els.length - 1; i >= 0; i--) {
			// [6] > 0 names the state the button opens; a [13] of 1 sets altLayout for it.
			if (els[i][6] > 0 && hitTest(1, 0, 0, els[i], 0, true)) {
				Game.altLayout = els[i][13] == 1;
				Game.playTone(10);
				Game.showOverlay(els[i][6], true);
				return true;
			}
		}
		return false;
	}

	// message boxes
	static void showPromptId(int kind, int textId) {
		open(kind, Game.getString(textId));
	}

	static void showMessage(String text) {
		open(1, text);
	}

	/** A quest message: text id id (its hundreds are the group). */
	static void showMessage(int group, int id) {
		open(1, Game.getString(id));
	}

	private static void open(int kind, String text) {
		promptKind = kind;
		messageText = text;
		redraw = true;
		Game.dirty = true;
	}

	static void paintMessage(Graphics g) {
		// redraw doubles as "a box is open": painting and touches both check it.
		if (!redraw) {
			return;
		}
		box(g, BOX[0], BOX[1], BOX[2], BOX[3], 1);
		if (messageTitle != null) {
			lines(g, messageTitle, BOX[0], BOX[1] + 2, BOX[2]);
		}
		lines(g, messageText, BOX[0] + 4, BOX[1] + 16, BOX[2] - 8);
		if (promptKind == 2) {
			box(g, YES[0], YES[1], YES[2], YES[3], 2);
			lines(g, "Yes", YES[0], YES[1] + 2, YES[2]);
			box(g, NO[0], NO[1], NO[2], NO[3], 2);
			lines(g, "No", NO[0], NO[1] + 2, NO[2]);
		}
	}

	/**
	 * A tap while a box is open (returns false when none is): a notice closes, a question closes
	 * on yes or no; yes on the exchange question (messageKind 8) buys. A closed box takes its
	 * title along, so the next box shows only the title its caller gives it.
	 */
	static boolean touchMessage(int x, int y) {
		if (!redraw) {
			return false;
		}
		touchX = x;
		touchY = y;
		boolean yes = inside(YES[0], YES[1], YES[2], YES[3]);
		// A notice closes on any tap. A question closes only on yes or no, and other taps are
		// absorbed.
		if (promptKind != 2 || yes || inside(NO[0], NO[1], NO[2], NO[3])) {
			redraw = false;
			messageTitle = null;
			if (promptKind == 2 && yes && messageKind == 8) {
				Game.buyExchange();
			}
		}
		Game.dirty = true;
		return true;
	}

	// panel plumbing
	static void closePanel() {
		menuOpen = false;
	}

	/** Leaves the production panel's modes before the next tile's panel opens. */
	static void resetState() {
		busy = false;
		pending = false;
		selecting = false;
	}

	/** The order panel's choice: column 32 of the selected building. */
	static int computeChoiceIndex() {
		return Level.lookupField(Level.current.buildingType, 32);
	}

	/** The items that level unlocks, into unlockIds; lastIndex is their number. */
	static void buildSlotTable(int level) {
		lastIndex = 0;
		for (int k = 0; k < 56; k++) {
			if (Inventory.itemTable[k][3] == level) {
				unlockIds[lastIndex++] = k;
			}
		}
	}

	static void drawMenuItems(boolean flag) {
		menuOpen = flag;
		Game.dirtyHud = true;
	}

	static void updateSlotEnablement(int mask) {
		Game.dirtyHud = true;
	}

	/** Shows open slot k of the production panel as empty. */
	static void layoutPanel(int slot) {
		// Building 204 uses layout 39; every other building uses 57.
		int l = Level.current.buildingType == 204 ? 39 : 57;
		setField(l, 22 + slot, 18, 1);
		setField(l, 22 + slot, 7, 61);
		setField(l, 34 + (slot << 1), 18, 0);
		setField(l, 35 + (slot << 1), 15, 0);
		setField(l, 46 + slot, 18, 0);
	}

	static void setMode(int mode) {
		selecting = mode == 1;
	}

	static void refresh() {
		Game.dirty = true;
	}

	static boolean isTaken(int productId) {
		return seen[productId];
	}

	/** Owned kinds of the items 0..44 the market sells (42..44 are not sold). */
	static int countItemKinds() {
		int n = 0;
		for (int k = 0; k < 45; k++) {
			if (Inventory.counts[k] != 0 && (k < 42 || k > 44)) {
				n++;
			}
		}
		return n;
	}

	/** Releases the sheet held in image slot slot. */
	static void clearSlot(int slot) {
		// A slot value of 0 means free, so only loaded sheets are dropped from the cache.
		if (slots[slot] > 0) {
			cells[slots[slot]] = null;
		}
		slots[slot] = 0;
	}

	/** Loads the sheet into a free image slot. */
	static void loadSheet(int sheet) {
		// With all three slots taken, the sheet still loads but no slot tracks it.
		for (int k = 0; k < slots.length; k++) {
			if (slots[k] == 0) {
				slots[k] = sheet;
				break;
			}
		}
		sheet(sheet);
	}

	/** How many buildings of the type the city has. */
	static String formatCount(int type) {
		int n = 0;
		for (int k = 0; k < Tile.game.tiles.length; k++) {
			if (Tile.game.tiles[k] != null && Tile.game.tiles[k].buildingType == type) {
				n++;
			}
		}
		return String.valueOf(n);
	}

	/** The type's price (stats column 17). */
	static String formatPrice(int type) {
		return Rng.formatNumber(Level.lookupField(type, 17), Game.numFormat);
	}

	/** m:ss, 0:00 below zero. */
	static StringBuffer formatTime(int ms) {
		// For example, 65432 ms gives 65 s, shown as 1:05.
		int s = ms < 0 ? 0 : ms / 1000;
		StringBuffer b = new StringBuffer().append(s / 60).append(':');
		if (s % 60 < 10) {
			b.append('0');
		}
		return b.append(s % 60);
	}
}
