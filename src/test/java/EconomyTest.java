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
		Game.rating = Scores.levelThresholds[0] - Inventory.prices[1];
		java.util.Arrays.fill(Person.queueCounts, 0);
		Person.persons[Person.activeSlot] = null;
		Person.waitingAtDoor = false;
		Game.payOut(0, null); // the collector sends for the vehicle
		Phone.await(() -> Person.waitingAtDoor);
		Person van = Person.persons[Person.activeSlot];
		Game.centerOn(van.posX - 64, van.posY - 80);
		Thread.sleep(300); // a frame lays out where it shows
		Phone.tap((van.bounds[0] + van.bounds[2]) / 2, (van.bounds[1] + van.bounds[3]) / 2);
		assertEquals(Scores.levelThresholds[0], Game.rating);
		assertEquals(1, Game.playerLevel);
	}

	@Test
	public void buyingATrainingSlotTakesItsPrice() {
		Tile home = Phone.building(204);
		Level.current = Tile.game.pendingTile = home;
		home.slotIds[2] = -2;
		home.computeTrainingTimes();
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
		Phone.tap(Hud.YES[0] + 4, Hud.YES[1] + 4);
		assertEquals(coins - Game.names2[0], Game.coins);
		assertEquals(alt + Game.names1[0], Game.altCoins);
	}

	@Test
	public void script71RunsFromItsFirstPromptToItsLast() throws Exception {
		Tile home = Phone.building(204);
		Tile hall = Phone.building(208);
		home.setState2(3);
		Game.tutorialActive = true; // as Person starts it at 80 rating
		Game.stateCode = 71;
		Game.resetTimers();
		Game.resetDraw();
		Game.activeRow = Game.rowTable[Game.stateCode];
		assertEquals(17, Game.getActiveType());
		assertEquals(Game.getString(9071), Hud.messageText);
		Level.current = home;
		home.onTouch(); // the training panel opens
		assertEquals(18, Game.getActiveType());
		MenuScreens.openPage(0); // the first unit
		assertEquals(19, Game.getActiveType());
		Game.showOverlay(25, false);
		Phone.await(() -> home.state2 == 9);
		home.onTouch(); // the trained unit goes out
		assertEquals(22, Game.getActiveType());
		int coins = Game.coins;
		hall.setState2(13);
		Level.current = hall;
		hall.onTouch(); // the income is collected
		Phone.await(() -> !Game.tutorialActive);
		assertEquals(-1, Game.getActiveType());
		Item.clearRemains();
		assertEquals(coins + 5000, Game.coins);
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
