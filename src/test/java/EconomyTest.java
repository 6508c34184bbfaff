import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The player's money and progress, the exchange, a tutorial script and the save, in the running game. */
public class EconomyTest {

	static Game game;

	@BeforeClass
	public static void phone() throws Exception {
		game = Phone.start();
	}

	@Before
	public void inTheCity() throws Exception {
		Phone.inTheCity();
	}


	@Test
	public void deliveredRatingLevelsThePlayerUp() throws Exception {
		Game.flags |= 2 | 16; // the 80 and 200 marks are behind
		Game.playerLevel = 0;
		// The rating starts one delivery short of the first threshold, so the van's pay of
		// prices[1] reaches it exactly.
		Game.rating = Scores.levelThresholds[0] - Inventory.prices[1];
		java.util.Arrays.fill(Person.queueCounts, 0);
		// With no other vehicle and no door wait, the van payOut sends is the active one.
		Person.persons[Person.activeSlot] = null;
		Person.waitingAtDoor = false;
		Game.payOut(0, null); // the collector sends for the vehicle
		tapTheWaitingVan();
		assertEquals(Scores.levelThresholds[0], Game.rating);
		assertEquals(1, Game.playerLevel);
	}

	static void tapTheWaitingVan() throws Exception {
		Phone.await(() -> Person.waitingAtDoor);
		Person van = Person.persons[Person.activeSlot];
		// This puts the van at about the screen centre (64, 80) so it can be tapped.
		Game.centerOn(van.posX - 64, van.posY - 80);
		Thread.sleep(300); // a frame lays out where it shows
		Phone.tap((van.bounds[0] + van.bounds[2]) / 2, (van.bounds[1] + van.bounds[3]) / 2);
	}

	@Test
	public void theVehicleComesForEveryCollection() throws Exception {
		Tile collector = Phone.building(208);
		Phone.onPhone(() -> {
			Game.flags |= 2 | 16;
			Game.rating = 0;
			java.util.Arrays.fill(Person.queueCounts, 0);
			Person.persons[Person.activeSlot] = null;
			Person.waitingAtDoor = false;
		});
		for (int trip = 1; trip <= 2; trip++) {
			Phone.onPhone(() -> collector.setTileState(13)); // its minute is up
			Phone.tapTile(collector);
			tapTheWaitingVan();
			// Each trip adds one delivery's price to the rating.
			assertEquals(trip * Inventory.prices[1], Game.rating);
			// on its way off, a frame moves it one step
			Phone.await(() -> Person.persons[Person.activeSlot].posX < 290);
			int[] step = new int[2];
			// fixedX and velX are private, so they are read through reflection. One updateAll must
			// move the van by its velocity.
			Phone.onPhone(() -> {
				try {
					java.lang.reflect.Field x = Person.class.getDeclaredField("fixedX");
					java.lang.reflect.Field v = Person.class.getDeclaredField("velX");
					x.setAccessible(true);
					v.setAccessible(true);
					Person van = Person.persons[Person.activeSlot];
					step[0] = x.getInt(van);
					Person.updateAll();
					step[0] = x.getInt(van) - step[0];
					step[1] = v.getInt(van);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			});
			assertEquals(step[1], step[0]);
			// it drives off the world over x < 0, which frees its place
			Phone.await(() -> Person.persons[Person.activeSlot] == null);
		}
	}

	@Test
	public void buyingATrainingSlotTakesItsPrice() {
		Tile home = Phone.building(204);
		Level.current = Tile.game.pendingTile = home;
		// Slot 2 waits to be bought (-2). computeSlotCosts must run after this, since the price is
		// read from slotCosts.
		home.slotIds[2] = -2;
		home.computeSlotCosts();
		int price = Tile.slotCosts[2];
		int coins = Game.coins;
		home.purchaseSlot(2);
		assertTrue(price > 0);
		assertEquals(coins - price, Game.coins);
		assertEquals(-1, home.slotIds[2]);
	}

	@Test
	public void yesToTheExchangeMovesBothCurrencies() throws Exception {
		int coins = Game.coins = 500;
		int alt = Game.altCoins;
		Phone.tap(5, 5); // the HUD's coin button
		assertEquals(50, Game.gameState);
		Phone.tap(110, 38); // the first entry's buy button
		// This taps inside the confirmation's YES box.
		Phone.tap(Hud.YES[0] + 4, Hud.YES[1] + 4);
		assertEquals(coins - Game.altCoinPrices[0], Game.coins);
		assertEquals(alt + Game.altCoinAmounts[0], Game.altCoins);
	}

	// as Person (71) or the level-up screen (91) starts a script
	static void startScript(int code) throws Exception {
		Phone.onPhone(() -> {
			Game.tutorialActive = true;
			Game.stateCode = code;
			Game.resetTimers();
			Game.resetDraw();
			Game.activeRow = Game.rowTable[Game.stateCode];
		});
	}

	@Test
	public void unitsTrainedInABoughtSlotGoOutAfterAWorkshopsPanel() throws Exception {
		Tile home = Phone.building(204);
		Tile mill = Phone.building(406);
		Phone.onPhone(() -> {
			// three open slots with a trained unit each, and a restored workshop of two slots
			System.arraycopy(new int[] {0, 0, 0, -2, -2, -2}, 0, home.slotIds, 0, 6);
			java.util.Arrays.fill(home.elapsedArr, 0);
			java.util.Arrays.fill(home.placedTimes, 0);
			home.setTileState(9);
			mill.upgradeLevel = 1;
			mill.setTileState(3);
			// Room for five more units, so the limit does not hold the units back.
			Game.unitLimit = Game.unitCount + 5;
		});
		Phone.tapTile(mill);
		assertEquals(46, Game.gameState);
		Phone.tap(120, 8);
		Phone.tapTile(home);
		assertEquals(-1, home.slotIds[2]);
	}

	// script 71 up to its training panel, open at prompt 18
	static Tile trainingPanel() throws Exception {
		Tile home = Phone.building(204);
		Phone.onPhone(() -> {
			home.setTileState(3);
			System.arraycopy(new int[] {-1, -1, -2, -2, -2, -2}, 0, home.slotIds, 0, 6);
			java.util.Arrays.fill(home.placedTimes, 0);
			Game.unitLimit = Game.unitCount + 5;
		});
		startScript(71);
		assertEquals(Game.getString(9071), Hud.messageText);
		Phone.tap(64, 80); // the prompt closes
		Phone.tapTile(home); // the training panel opens
		assertEquals(32, Game.gameState);
		assertEquals(18, Game.getActiveType());
		Phone.tap(64, 80);
		return home;
	}

	@Test
	public void script71RunsFromItsFirstPromptToItsLastByTaps() throws Exception {
		Tile home = trainingPanel();
		Tile collector = Phone.building(208);
		Phone.tap(8, 23); // the first unit
		assertEquals(19, Game.getActiveType());
		Phone.tap(64, 80);
		Phone.await(() -> home.tileState == 9); // trained
		Phone.tap(30, 43); // its slot: the unit goes out
		assertEquals(22, Game.getActiveType());
		assertEquals(-1, home.slotIds[0]);
		Phone.tap(64, 80);
		Phone.tap(120, 8); // the panel's close, shown again
		assertEquals(25, Game.gameState);
		int coins = Game.coins;
		Phone.onPhone(() -> collector.setTileState(13));
		Phone.tapTile(collector); // the income is collected
		Phone.await(() -> !Game.tutorialActive);
		Phone.onPhone(Item::clearRemains);
		assertEquals(coins + 5000, Game.coins);
	}

	@Test
	public void aBuildingThatFinishesUnderTheTrainingPanelLeavesScript71ToGoOnFromTheCity()
			throws Exception {
		Tile home = trainingPanel();
		Tile site = Phone.building(202);
		Phone.onPhone(() -> {
			site.setTileState(2);
			site.forceCollect = true;
		});
		Phone.await(() -> Game.gameState == 25);
		assertEquals(17, Game.getActiveType());
		assertEquals(Game.getString(9071), Hud.messageText);
		Phone.tap(64, 80);
		Phone.tapTile(home); // the panel opens again
		assertEquals(32, Game.gameState);
		assertEquals(18, Game.getActiveType());
	}

	@Test
	public void script91RunsThroughTheMarketByTaps() throws Exception {
		Tile market = Phone.building(210);
		Phone.onPhone(() -> {
			// The level is set to at least 6 and above the current one, so the level-up screen
			// shows.
			Game.playerLevel = Math.max(Game.playerLevel + 1, 6);
			Game.flags &= ~8;
			Inventory.counts[10] = 2;
			MenuScreens.rows[0] = new int[] {0, -1, 0};
			market.setTileState(3);
		});
		Phone.await(() -> Game.gameState == 58); // the level-up screen
		Phone.tap(64, 128); // its close starts the market's script
		assertEquals(34, Game.getActiveType());
		Phone.tap(64, 80);
		Phone.tapTile(market);
		assertEquals(47, Game.gameState);
		assertEquals(35, Game.getActiveType());
		Phone.tap(64, 80);
		Phone.tap(64, 49); // the first stall
		assertEquals(43, Game.gameState);
		assertEquals(36, Game.getActiveType());
		Phone.tap(64, 80);
		Phone.tap(120, 8); // the goods list closes back to the stalls
		assertEquals(47, Game.gameState);
		assertEquals(37, Game.getActiveType());
		Phone.tap(64, 80);
		Phone.tap(120, 8); // the market closes
		assertEquals(25, Game.gameState);
		assertFalse(Game.tutorialActive);
	}

	@Test
	public void aScriptGoesOnAfterARestartAtAStepThePlayerCanReach() throws Exception {
		// These are pairs of the step saved and the step expected after loading.
		int[] steps = {73, 73, 72, 71, 93, 91, 94, 91};
		for (int k = 0; k < steps.length; k += 2) {
			int step = steps[k];
			Phone.onPhone(() -> {
				Game.tutorialActive = true;
				Game.stateCode = step;
				Game.activeRow = Game.rowTable[step];
				Game.save();
				// tutorialActive is cleared between save and load, so the check after it shows
				// that load set it.
				Game.tutorialActive = false;
				Game.load();
			});
			assertTrue(Game.tutorialActive);
			// 73 waits for the trained unit wherever it is; 72 picks in a panel that is shut now,
			// so the tap that opens it comes first; 93 and 94 go back past the stalls' 92
			assertEquals(steps[k + 1], Game.stateCode);
			assertEquals(Game.getString(Game.activeRow[1]), Hud.messageText);
		}
		// Removing the stores makes the next start a new game.
		RecordStore.deleteRecordStore("save");
		RecordStore.deleteRecordStore("itemsave0");
	}

	@Test
	public void loadRestoresWhatSaveWrote() throws Exception {
		Tile home = Phone.building(204);
		Game.coins = 321;
		Game.rating = 45;
		Game.unlockFlags[4][2] = 1;
		home.slotIds[5] = -1;
		Game.save();
		Game.coins = Game.rating = Game.unlockFlags[4][2] = 0;
		home.slotIds[5] = -2;
		assertTrue(Game.load());
		assertEquals(321, Game.coins);
		assertEquals(45, Game.rating);
		assertEquals(1, Game.unlockFlags[4][2]);
		assertEquals(-1, home.slotIds[5]);
		RecordStore.deleteRecordStore("save"); // the next start is a new game again
		RecordStore.deleteRecordStore("itemsave0");
	}
}
