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


	@Test
	public void restoringBuysAPartAndStartsConstruction() throws Exception {
		Tile mill = Phone.building(400); // parts: 2 of item 1, 2 of item 2, 1 of item 3, and item 45
		Phone.onPhone(() -> {
			Inventory.counts[1] = 0;
			Inventory.counts[2] = 0;
			Inventory.counts[3] = 1;
			Inventory.counts[45] = 1;
			Game.coins = 1000;
			Game.altCoins = 100;
		});
		Phone.tapTile(mill);
		assertEquals(35, Game.gameState);
		// Read after the panel opens, because items flying to the HUD may still pay on opening.
		int coins = Game.coins; // with what flew to the HUD
		int alt = Game.altCoins;
		Phone.tap(20, 150); // details
		assertEquals(49, Game.gameState);
		Phone.tap(64, 148); // its confirm, grey while parts are missing
		assertEquals(49, Game.gameState);
		Phone.tap(120, 8); // back
		assertEquals(35, Game.gameState);
		Phone.tap(75, 67); // buy the first part
		assertEquals(coins - 200, Game.coins);
		assertEquals(2, Inventory.counts[1]);
		Phone.tap(64, 150); // the confirm stays grey while the second is missing
		assertEquals(35, Game.gameState);
		Phone.tap(75, 79); // buy the second part
		Phone.tap(64, 150); // confirm
		assertEquals(2, mill.tileState);
		assertEquals(34, Game.gameState);
		assertEquals(0, Inventory.counts[1]);
		// Confirming spends column 6 of building 400's row in the second currency.
		assertEquals(alt - Level.lookupField(400, 6), Game.altCoins);
	}

	@Test
	public void houseInfoOpensAndCloses() throws Exception {
		Tile house = Phone.building(201);
		Phone.onPhone(() -> house.setTileState(3));
		Phone.tapTile(house);
		assertEquals(36, Game.gameState);
		Phone.tap(120, 48);
		assertEquals(25, Game.gameState);
	}

	@Test
	public void soldItemGoesIntoTheTouchedStallAndPaysWhenFinished() throws Exception {
		Phone.onPhone(() -> {
			// Only these items exist, so the picker's pages hold exactly them.
			Arrays.fill(Inventory.counts, 0);
			Inventory.counts[10] = 3;
			Inventory.counts[11] = Inventory.counts[12] = Inventory.counts[13] = Inventory.counts[14] = 1;
			// Both stalls are empty (start -1), and only the second one needs unlocking.
			MenuScreens.rows[0] = new int[] {0, -1, 0};
			MenuScreens.rows[1] = new int[] {0, -1, 0};
			MenuScreens.unlockedCount = 1;
			MenuScreens.openItemList();
		});
		assertEquals(47, Game.gameState);
		Phone.tap(64, 107); // the second stall
		assertEquals(43, Game.gameState);
		Phone.tap(34, 28); // the first item in the picker
		// Turning the page drops the pick, so the sell tap below does nothing.
		Phone.tap(48, 104); // the next page, with item 14: the pick is dropped
		Phone.tap(95, 148); // sell
		assertEquals(43, Game.gameState);
		Phone.tap(12, 104); // back to the first page
		Phone.tap(34, 28);
		Phone.tap(95, 148); // sell
		assertEquals(47, Game.gameState);
		assertEquals(2, Inventory.counts[10]);
		// The second stall now sells one of item 10. The first stays empty.
		assertEquals(10, MenuScreens.rows[1][0]);
		assertEquals(1, MenuScreens.rows[1][2]);
		assertEquals(-1, MenuScreens.rows[0][1]);
		int alt = Game.altCoins;
		Phone.onPhone(() -> MenuScreens.rows[1][1] = 0); // finished
		Phone.tap(64, 107);
		// A tap on a finished stall pays column 28 of the item's row and empties the stall.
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
			// Row 4 is set as it is at rating 200, so the giver offers quest 4.
			Inventory.setRow(4, false, 0); // as at rating 200
			Inventory.table[4][2] = 5; // item 45 received
			Inventory.unlockCounts[5][0] = 1; // income collected
			Inventory.counts[9] = 3;
			Inventory.counts[45] = 0; // no permit: the quest giver does not send to the picker
			giver.setTileState(3);
		});
		Phone.tapTile(giver);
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
		Phone.tapTile(giver);
		Phone.tap(64, 148);
		assertEquals(13, Game.gameState);
		// Coins unchanged proves no buy-out button was there.
		Phone.tap(30, 150); // where the buy-out was: a done quest does not show it
		assertEquals(coins, Game.coins);
		Phone.tap(64, 132); // claim
		// The claim pays columns 27 and 28 of the quest's row.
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

	@Test
	public void aTapOnAHousesOwnCellOpensThatHouse() throws Exception {
		// the sprite of house (2, 13) stands over cell (0, 9)
		Phone.tapCell(0, 9);
		assertSame(Phone.tile(0, 9), Level.current);
	}

	@Test
	public void aDeliveredOrderTakesItsItemsPaysAndTheHouseOrdersAgainAfterARest() throws Exception {
		Tile house = Phone.tile(8, 1); // orders one each of items 10 and 14
		int order = house.pendingAction;
		Phone.onPhone(() -> {
			house.setTileState(15);
			Inventory.counts[10] = 1;
			Inventory.counts[14] = 0;
		});
		Phone.tapTile(house);
		assertEquals(31, Game.gameState);
		Phone.tap(64, 128); // deliver: shut while item 14 is missing
		assertEquals(31, Game.gameState);
		assertEquals(1, Inventory.counts[10]);
		Phone.tap(120, 24); // the close
		Phone.onPhone(() -> Inventory.counts[14] = 1);
		int coins = Game.coins;
		Phone.tapTile(house);
		Phone.tap(64, 128);
		assertEquals(25, Game.gameState);
		assertEquals(0, Inventory.counts[10]);
		assertEquals(0, Inventory.counts[14]);
		// items.txt column 12 of the items ordered
		Phone.await(() -> Game.coins == coins + 6 + 5);
		assertEquals(3, house.tileState);
		// Moving the start back past the timeout ends the rest.
		Phone.onPhone(() -> house.startTime -= house.timeout + 1);
		Phone.await(() -> house.tileState == 15);
		assertEquals(order, house.pendingAction);
	}

	@Test
	public void aShopUpgradesWhenItsPipsAreFullAndAHomeDoesNot() throws Exception {
		Tile shop = Phone.tile(20, 9); // 101: orders two of item 14
		Tile home = Phone.tile(0, 9); // 1: orders two of item 9
		Tile[] houses = {shop, home};
		for (Tile t : houses) {
			Phone.onPhone(() -> {
				t.upgradeLevel = t.repairCount = 0;
				Inventory.counts[9] = Inventory.counts[14] = 6;
			});
			// tierCounts[0] deliveries fill a house's pips.
			for (int k = 0; k < MenuScreens.tierCounts[0]; k++) {
				// resetState ends the rest, so each tap finds the house ordering.
				Phone.onPhone(() -> t.resetState()); // rested
				Phone.tapTile(t);
				Phone.tap(64, 128);
			}
		}
		assertEquals(1, shop.upgradeLevel);
		assertEquals(0, shop.repairCount);
		Phone.tapTile(shop); // resting: its info panel
		assertEquals(36, Game.gameState);
		// The info panel's field shows the shop's next step up.
		assertEquals(1, Hud.getField(43, 10, 15)); // level 2 to level 3
		assertEquals(0, home.upgradeLevel); // homes do not upgrade (Tile.canUpgrade)
		assertEquals(3, home.repairCount);
	}

	// the menu's build button, then a tap on the free cell (c, r) places a house
	static void build(int c, int r) throws Exception {
		Phone.tap(118, 152);
		Phone.tap(98, 94);
		assertEquals(22, Game.gameState);
		Phone.tapCell(c, r);
		assertEquals(25, Game.gameState);
	}

	@Test
	public void aHouseCostsItsPriceAndTooFewCoinsAreRefused() throws Exception {
		// 100 coins buy two houses of 50 and no third.
		Phone.onPhone(() -> Game.coins = 100);
		build(12, 17);
		build(14, 17);
		assertEquals(0, Game.coins);
		assertEquals(1, Phone.tile(12, 17).buildingType);
		assertEquals(1, Phone.tile(14, 17).buildingType);
		build(12, 23);
		assertNull(Phone.tile(12, 23));
		assertNull(Level.placing);
		// The refusal leaves message 7286 and no ghost.
		assertEquals(Game.getString(7286), Hud.messageText);
	}

	@Test
	public void aGhostCutOffByAFinishingBuildingGoes() throws Exception {
		Tile site = Phone.building(202);
		Phone.tap(118, 152);
		Phone.tap(98, 94);
		Tile ghost = Level.placing;
		Phone.onPhone(() -> {
			// The site is set to building with its collect forced, so it finishes under the
			// ghost's placement.
			site.setTileState(2);
			site.forceCollect = true;
		});
		Phone.await(() -> Game.gameState == 25);
		assertNull(Level.placing);
		assertNull(Tile.game.tiles[ghost.slot]);
	}

	@Test
	public void thePickerSentToByTheQuestGiverRestoresTheChosenWorkshopForFreeAndALockedOneCloses() throws Exception {
		Tile giver = Phone.building(205);
		Tile mill = Phone.building(406); // parts: 3 of item 19, 3 of item 20, 2 of item 6
		Phone.onPhone(() -> {
			Game.rating = Math.max(Game.rating, 200);
			Game.lastPage = 0;
			Game.altCoins = 0;
			giver.setTileState(3);
			Inventory.counts[45] = 1; // a permit
			Inventory.counts[19] = Inventory.counts[20] = 3;
			Inventory.counts[6] = 2;
			// Unlocks what the permit path needs before the giver is tapped.
			Game.unlockFlags[4][3] = 0;
			MenuScreens.tab = 0;
		});
		Phone.tapTile(giver);
		assertEquals(37, Game.gameState); // "go and restore the old workshop"
		Phone.tap(64, 148);
		assertEquals(42, Game.gameState); // the picker, on 400
		Phone.tap(118, 128); // its arrow: 406
		Phone.tap(64, 148); // restore this one
		assertEquals(25, Game.gameState);
		assertSame(mill, Level.current);
		Phone.tapTile(Phone.building(407)); // locked until 406 is restored
		assertEquals(35, Game.gameState);
		Phone.tap(120, 8); // its close
		assertEquals(25, Game.gameState);
		Phone.tapTile(mill);
		assertEquals(35, Game.gameState);
		// Sent by the quest giver, the restore costs no second currency.
		Phone.tap(64, 150); // confirm, without the second currency
		assertEquals(34, Game.gameState);
		assertEquals(0, Game.altCoins);
		assertEquals(0, Inventory.counts[19]);
		Phone.onPhone(() -> mill.startTime -= mill.timeout + 1);
		Phone.await(() -> mill.upgradeLevel == 1);
	}

	@Test
	public void aRefusedTapSaysWhyAndAPromptAfterItHasNoTitle() throws Exception {
		Tile giver = Phone.building(205);
		Phone.onPhone(() -> {
			Game.rating = 0;
			giver.setTileState(3);
		});
		Phone.tapTile(giver);
		// The refusal is shown by the frame loop, hence the wait.
		Phone.await(() -> Hud.redraw);
		assertEquals(25, Game.gameState);
		assertEquals(Game.getString(7301), Hud.messageText);
		assertEquals(Game.getString(7379), Hud.messageTitle);
		Phone.tap(64, 80);
		EconomyTest.startScript(71);
		assertEquals(Game.getString(9071), Hud.messageText);
		// A prompt after a titled refusal must not keep that title.
		assertNull(Hud.messageTitle);
	}
}
