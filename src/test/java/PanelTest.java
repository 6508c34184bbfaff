import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The building, market and quest panels, tapped as a player does, in the running game. */
public class PanelTest {

	@BeforeClass
	public static void phone() throws Exception {
		Phone.start();
	}

	@Before
	public void inTheCity() throws Exception {
		Phone.inTheCity();
	}


	// the camera on the tile, then a tap on the middle of its footprint
	static void tapTile(Tile t) throws Exception {
		int[] p = new int[2];
		Phone.onPhone(() -> {
			Game.centerOn(t.posX - 64, t.posY - 80);
			p[0] = t.posX - Game.cameraX + 12 * (t.level2 - 1);
			p[1] = t.posY - Game.cameraY + 3;
		});
		Phone.tap(p[0], p[1]);
	}

	@Test
	public void restoringBuysAPartAndStartsConstruction() throws Exception {
		Tile mill = Phone.building(400); // parts: 2 of item 1, 2 of item 2, 1 of item 3, and item 45
		Phone.onPhone(() -> {
			Inventory.counts[1] = 0;
			Inventory.counts[2] = 2;
			Inventory.counts[3] = 1;
			Inventory.counts[45] = 1;
			Game.coins = 1000;
		});
		tapTile(mill);
		assertEquals(35, Game.gameState);
		int coins = Game.coins; // with what flew to the HUD
		int alt = Game.altCoins;
		Phone.tap(20, 150); // details
		assertEquals(49, Game.gameState);
		Phone.tap(120, 8); // back
		assertEquals(35, Game.gameState);
		Phone.tap(75, 67); // buy the first part
		assertEquals(coins - 200, Game.coins);
		assertEquals(2, Inventory.counts[1]);
		Phone.tap(64, 150); // confirm
		assertEquals(2, mill.state2);
		assertEquals(34, Game.gameState);
		assertEquals(0, Inventory.counts[1]);
		assertEquals(alt - Level.lookupField(400, 6), Game.altCoins);
	}

	@Test
	public void houseInfoOpensAndCloses() throws Exception {
		Tile house = Phone.building(201);
		Phone.onPhone(() -> house.setState2(3));
		tapTile(house);
		assertEquals(36, Game.gameState);
		Phone.tap(120, 48);
		assertEquals(25, Game.gameState);
	}

	@Test
	public void soldItemGoesIntoTheTouchedStallAndPaysWhenFinished() throws Exception {
		Phone.onPhone(() -> {
			Arrays.fill(Inventory.counts, 0);
			Inventory.counts[10] = 3;
			MenuScreens.rows[0] = new int[] {0, -1, 0};
			MenuScreens.rows[1] = new int[] {0, -1, 0};
			MenuScreens.unlockedCount = 1;
			MenuScreens.openItemList();
		});
		assertEquals(47, Game.gameState);
		Phone.tap(64, 107); // the second stall
		assertEquals(43, Game.gameState);
		Phone.tap(34, 28); // the first item in the picker
		Phone.tap(95, 148); // sell
		assertEquals(47, Game.gameState);
		assertEquals(2, Inventory.counts[10]);
		assertEquals(10, MenuScreens.rows[1][0]);
		assertEquals(1, MenuScreens.rows[1][2]);
		assertEquals(-1, MenuScreens.rows[0][1]);
		int alt = Game.altCoins;
		Phone.onPhone(() -> MenuScreens.rows[1][1] = 0); // finished
		Phone.tap(64, 107);
		assertEquals(alt + Inventory.itemTable[10][28], Game.altCoins);
		assertEquals(-1, MenuScreens.rows[1][1]);
	}

	@Test
	public void questIsOfferedHandedInAndClaimed() throws Exception {
		Tile giver = Phone.building(205);
		// quest 4: receive item 45, hand in 2 of item 9, collect income at 208
		Phone.onPhone(() -> {
			Inventory.init();
			Game.rating = Math.max(Game.rating, 200);
			Inventory.setRow(4, false, 0); // as at rating 200
			Inventory.table[4][2] = 5; // item 45 received
			Inventory.unlockCounts[5][0] = 1; // income collected
			Inventory.counts[9] = 3;
			giver.setState2(3);
		});
		tapTile(giver);
		assertEquals(37, Game.gameState);
		Phone.tap(64, 148); // the intro
		assertEquals(37, Game.gameState);
		Phone.tap(64, 148); // the quest
		assertEquals(13, Game.gameState);
		Phone.tap(108, 81); // the hand-in task's button
		assertEquals(56, Game.gameState);
		Phone.tap(64, 80); // its notice closes
		Phone.tap(64, 128); // hand in
		assertEquals(1, Inventory.counts[9]);
		assertEquals(25, Game.gameState);
		int coins = Game.coins;
		int alt = Game.altCoins;
		tapTile(giver);
		Phone.tap(64, 148);
		assertEquals(13, Game.gameState);
		Phone.tap(64, 132); // claim
		assertEquals(coins + Inventory.table[4][27], Game.coins);
		assertEquals(alt + Inventory.table[4][28], Game.altCoins);
		assertEquals(6, Inventory.table[4][1]);
	}

	@Test
	public void autoModeYesKeepsItOnInTheCityAndNoTurnsItOff() throws Exception {
		Phone.tap(118, 152); // the menu
		Phone.tap(98, 112); // its second button
		assertEquals(23, Game.gameState);
		Phone.tap(36, 94); // yes
		assertTrue(Game.autoBuild);
		assertEquals(25, Game.gameState);
		Phone.tap(118, 152);
		Phone.tap(98, 112); // back to the question
		assertEquals(23, Game.gameState);
		Phone.tap(92, 94); // no
		assertFalse(Game.autoBuild);
		assertEquals(25, Game.gameState);
	}
}
