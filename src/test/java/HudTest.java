/*
 * Works Hud's static state directly instead of tapping the screen: a test puts Hud.touchX and
 * Hud.touchY in an element's box, calls the handler, then reads Hud.redraw, Hud.messageKind and
 * the currency fields. The layouts are built once if missing, and the tutorial is switched off
 * before any test runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The panels' plumbing in Hud, through the running game: taps on layout elements reach the
 * handlers, the message boxes answer, the stalls finish.
 */
public class HudTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		if (Hud.layouts[1] == null) {
			Hud.init();
		}
		Game.tutorialActive = false;
	}

	// puts the touch point in the middle of the element's box
	private static void touch(int layout, int element) {
		short[] el = Hud.layouts[layout][element];
		// Elements are read as rows whose entries 1 and 2 are x and y and 3 and 4 are width and
		// height, so this is the box's centre.
		Hud.touchX = el[1] + el[3] / 2;
		Hud.touchY = el[2] + el[4] / 2;
	}

	private static void tapBox(int[] box) {
		// The box starts at (box[0], box[1]); two pixels in lands inside it.
		Hud.touchMessage(box[0] + 2, box[1] + 2);
	}

	@Test
	public void exchangeBuyAsksAndOnlyYesPays() {
		Game.altLayout = false;
		Hud.prepare(50);
		Game.coins = 100;
		Game.altCoins = 0;
		touch(50, 7);
		assertTrue(Hud.hitTest(50, 0, 0, Hud.layouts[50][7], 0, true));
		assertEquals(0, Hud.selectedId);
		// The tap only asks: message kind 8 opens and nothing is paid yet.
		assertTrue(MenuScreens.handleLevelTouch(50, 0, 0, Hud.layouts[50], 0, true));
		assertTrue(Hud.redraw);
		assertEquals(8, Hud.messageKind);
		// A tap outside both buttons is still taken and the question stays up.
		assertTrue(Hud.touchMessage(0, 0));
		assertTrue(Hud.redraw);
		tapBox(Hud.NO);
		assertFalse(Hud.redraw);
		assertEquals(100, Game.coins);

		touch(50, 7);
		MenuScreens.handleLevelTouch(50, 0, 0, Hud.layouts[50], 0, true);
		tapBox(Hud.YES);
		assertFalse(Hud.redraw);
		// Yes pays the first price and adds the first amount.
		assertEquals(100 - Game.altCoinPrices[0], Game.coins);
		assertEquals(Game.altCoinAmounts[0], Game.altCoins);
	}

	@Test
	public void noticeClosesOnATap() {
		Hud.showPromptId(1, 7286);
		assertTrue(Hud.touchMessage(0, 0));
		assertFalse(Hud.redraw);
		assertFalse(Hud.touchMessage(0, 0));
	}

	@Test
	public void stallFinishesSixtySecondsAfterItsSale() {
		Game.nowMillis = System.currentTimeMillis();
		int now = Inventory.timeOf(Game.nowMillis);
		// Row is item, sale start and count; 59000 ms ago the sale still runs, and 61000 ms ago
		// update marks it finished with 0.
		MenuScreens.rows[0] = new int[] {5, now - 59000, 2};
		Hud.update(54);
		assertTrue(MenuScreens.rows[0][1] > 0);
		MenuScreens.rows[0][1] = now - 61000;
		Hud.update(54);
		assertEquals(0, MenuScreens.rows[0][1]);
	}

	@Test
	public void productTapQueuesItAndLockedSlotButtonBuysTheSlot() {
		Tile t = Tile.game.tiles[Level.slot204];
		Level.current = Tile.game.pendingTile = t;
		Tile.slotBase = 0;
		Hud.prepare(39);
		int free = 0;
		// The first -1 is the first free slot, which the product tap fills with product 0.
		while (t.slotIds[free] != -1) {
			free++;
		}
		touch(39, 13);
		assertTrue(Hud.handleProductTouch(39, 0, 0, Hud.layouts[39], 0, true));
		assertEquals(0, t.slotIds[free]);

		int locked = 0;
		while (!t.isSlotLocked(locked)) {
			locked++;
		}
		t.computeSlotCosts();
		Game.coins = Tile.slotCosts[locked] + 1;
		// A locked slot's button is element 34 + 2 × slot; with coins at its cost plus one, buying
		// leaves exactly 1 and frees the slot to -1.
		touch(39, 34 + 2 * locked);
		Hud.handleProductTouch(39, 0, 0, Hud.layouts[39], 0, true);
		assertEquals(-1, t.slotIds[locked]);
		assertEquals(1, Game.coins);
	}

	@Test
	public void hudRatingOpensTheRatingPanel() {
		Game.showOverlay(25, false);
		short[] el = Hud.layouts[1][4];
		// Element 4 of layout 1, the HUD, is the rating; the panel's state is read back through
		// Rng.gameState.
		assertTrue(Hud.touchHud(el[1] + 2, el[2] + 2));
		assertEquals(45, Rng.gameState);
	}
}
