/*
 * Each test reloads the city from /map.txt with 500 coins and a fresh round of persons. Only the
 * test's own calls then move timers and persons, and the phone goes on after each test. Helpers
 * turn a grid cell into a tap or a placement drag: the camera is set so the cell's point lands at
 * screen (64, 80) or at its own world coordinates.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The city of /map.txt through the real classes: its buildings and roads, timers run by moveAll,
 * taps, placement, events and save/load. Times are moved by setting a start back, so a running
 * phone's clock does not matter; its frame loop is held meanwhile.
 */
public class LevelTest {

	/**
	 * Kept from before the class and put back after it, since every test sets Rng.gameState to 0.
	 */
	private static int state;
	private Level l;

	@BeforeClass
	public static void tables() {
		state = Rng.gameState;
		Inventory.init();
		Hud.init();
		Item.initSprites();
		Item.reset();
	}

	@AfterClass
	public static void back() {
		Rng.gameState = state;
	}

	@Before
	public void city() throws Exception {
		// Held before any shared static is set, so the phone's loop cannot change them while the
		// test runs.
		Phone.hold();
		Rng.gameState = 0;
		Game.tutorialActive = false;
		Game.coins = 500;
		Person.initRound();
		l = Level.load("/map.txt");
	}

	@After
	public void goOn() {
		Phone.release();
	}

	private Tile at(int c, int r) {
		return l.tileAt(l.gridX(c, r), l.gridY(c, r));
	}

	// a tap on cell (c, r), the camera on it
	private boolean tap(int c, int r) {
		// The tap falls 3 pixels below the cell's grid point, as the drag's point does.
		Game.cameraX = l.gridX(c, r) - 64;
		Game.cameraY = l.gridY(c, r) + 3 - 80;
		return Level.touch(64, 80);
	}

	private boolean drag(int c, int r) {
		// With the camera at the origin, the cell's world point is passed as it is.
		Game.cameraX = Game.cameraY = 0;
		return Level.dragPlacement(l.gridX(c, r), l.gridY(c, r) + 3);
	}

	@Test
	public void mapHasItsBuildingsRoadsAndEventStarts() {
		assertEquals(204, l.tiles[Level.slot204].buildingType);
		int[] kinds = {400, 401, 402, 406, 407, 408};
		// The six workshops, in the order of Level.indices, have these types, start at level 0 and
		// sit in the slots listed in starCandidates.
		for (int k = 0; k < 6; k++) {
			Tile t = l.tiles[Level.indices[k]];
			assertEquals(kinds[k], t.buildingType);
			assertEquals(0, t.upgradeLevel);
			assertEquals(Level.starCandidates[k], t.slot);
		}
		Tile cross = at(10, 11);
		for (int d = 0; d < 4; d++) {
			assertEquals(200, cross.neighbors[d].buildingType);
		}
		Tile entrance = at(10, 23);
		assertSame(l.tiles[0], entrance);
		// The entrance has road bits 1, 16 and 31 set; pathValue gives 1 on layer 3 and 0 on layer
		// 1 there.
		assertEquals(1 << 1 | 1 << 16 | 1 << 31, entrance.roadMask);
		assertEquals(1, l.pathValue(3, entrance.posX, entrance.posY + 3));
		assertEquals(0, l.pathValue(1, entrance.posX, entrance.posY + 3));
		// every event's person starts on a road beside its target
		int[] starts = {Level.typeFourTargets[0], Level.typeFiveTargets[0], Level.typeSixTargets[0], Level.typeThreeSite};
		for (int i = 0; i < starts.length; i++) {
			Tile t = l.tiles[starts[i]];
			int cell = l.cellAt(t.posX, t.posY);
			assertTrue(l.hasNeighbor(cell, 1, false) || l.hasNeighbor(cell, 2, false));
		}
		assertEquals(15, at(0, 9).tileState);
		assertEquals(16, at(20, 9).tileState);
		assertEquals(3, at(12, 5).tileState);
	}

	@Test
	public void homeFinishesBuildingThroughMove() {
		Tile home = l.tiles[Level.slot204];
		assertEquals(2, home.tileState);
		// 12000 ms back is not yet enough: the home still builds, and only its column has moved to
		// 3; 9000 ms more (21000 in all) finishes it.
		home.startTime -= 12000;
		Level.moveAll();
		assertEquals(2, home.tileState);
		assertEquals(3, home.column);
		home.startTime -= 9000;
		Level.moveAll();
		assertEquals(3, home.tileState);
	}

	@Test
	public void tapOpensTheBuildingUnderIt() {
		// the collector's cells lie inside the image box of 402 in front of it
		assertTrue(tap(13, 4));
		assertSame(at(12, 5), Level.current);
		assertEquals(36, Game.screenId);
		// A point far off the screen hits no building and the touch returns false.
		assertFalse(Level.touch(-100, -100));
	}

	@Test
	public void buildingNoRoadReachesIsDisabledAndStaysShut() {
		Tile lone = at(2, 3);
		// A building no road reaches is not enabled; a tap still selects it but opens no screen.
		assertFalse(lone.enabled);
		assertFalse(at(20, 23).enabled);
		assertTrue(at(0, 9).enabled);
		Game.screenId = 0;
		assertTrue(tap(2, 3));
		assertSame(lone, Level.current);
		assertEquals(0, Game.screenId);
	}

	@Test
	public void placedHouseIsBuiltAndFinishedWithItsRange() {
		Level.beginPlacement(1);
		Tile t = Level.placing;
		// Cell (13, 14) is refused and the ghost shows state 4; cell (12, 17) is accepted with
		// state 1, and the committed house also covers (13, 16).
		assertFalse(drag(13, 14));
		assertEquals(4, t.tileState);
		assertTrue(drag(12, 17));
		assertEquals(1, t.tileState);
		int cap = Game.ratingCap;
		Level.commitPlacement();
		assertEquals(2, t.tileState);
		assertTrue(t.enabled);
		assertSame(t, at(13, 16));
		// 11000 ms finishes the house, and finishing adds its range start to the rating cap.
		t.startTime -= 11000;
		Level.moveAll();
		assertEquals(3, t.tileState);
		// buildings.txt: a house's range is 50, then 25 more a level
		assertEquals(50, t.rangeStart);
		assertEquals(25, t.rangeSize);
		assertEquals(cap + 50, Game.ratingCap);
	}

	@Test
	public void orderNeedsEveryItemInStock() {
		int order = at(0, 13).pendingAction;
		Inventory.counts[9] = 1;
		Inventory.counts[11] = 0;
		// The order of house (0, 13) needs items 9 and 11, and one missing is enough to refuse; no
		// order (-1) is never in stock.
		assertFalse(Level.hasStock(order, 0));
		Inventory.counts[11] = 1;
		assertTrue(Level.hasStock(order, 0));
		assertFalse(Level.hasStock(-1, 0));
	}

	@Test
	public void eventPersonSentToTheSiteWalksThereAndWins() {
		Level.activeSite = Level.eventSites[1];
		Tile site = l.tiles[Level.activeSite];
		site.setTileState(22);
		Person.personType = 5;
		Person.startRound(5);
		for (int i = 0; i < 5; i++) {
			Person.updateAll();
		}
		Person.lastPursuitTime = 0;
		int wins = Inventory.eventStats[2][0];
		assertTrue(tap(21, 8));
		assertSame(Person.persons[2], Person.decoy);
		// At most 3000 updates, so a walk that never ends fails the test instead of hanging it.
		for (int i = 0; i < 3000 && Person.decoy != null; i++) {
			Person.updateAll();
		}
		assertNull(Person.decoy);
		assertEquals(wins + 1, Inventory.eventStats[2][0]);
		// A win counts in row 2 of eventStats and leaves the site in state 16.
		assertEquals(16, site.tileState);
	}

	@Test
	public void aVehicleSentForDuringAStarHuntWalkDrivesOnItsOwnAnimation() {
		Person.personType = 3;
		Person.startRound(3);
		for (int i = 0; i < 5; i++) {
			Person.updateAll();
		}
		Person.lastPursuitTime = 0;
		Tile star = l.tiles[Level.starCandidates[Person.selectedIndex]];
		// Each cell of the footprint beyond the first moves the point 12 pixels right, so the tap
		// lands on the star's far cell.
		Game.cameraX = star.posX + 12 * (star.footprintSize - 1) - 64;
		Game.cameraY = star.posY + 3 - 80;
		assertTrue(Level.touch(64, 80));
		assertNotNull(Person.decoy);
		Game.payOut(0, null); // the collector sends for the vehicle
		Person.updateAll();
		// After one update the sent vehicle shows row 0 of its sprite.
		assertEquals(0, Person.persons[Person.activeSlot].sprite.row);
		for (int i = 0; i < 3000 && Person.decoy != null; i++) {
			Person.updateAll();
		}
		assertNull(Person.decoy);
	}

	@Test
	public void eventPersonNotCaughtInTimeCostsItsPenalty() {
		Level.activeSite = Level.eventSites[1];
		Tile site = l.tiles[Level.activeSite];
		int order = site.pendingAction;
		site.setTileState(3); // resting after a delivered order, as the order panel leaves it
		// The order is put back after state 3 so that the house can order it again later.
		site.pendingAction = order;
		site.setTileState(22);
		Person.personType = 5;
		Person.startRound(5);
		Game.stage = 2;
		Game.rating = 3;
		// gameTime just past the person's timeout ends the event on the next update, and at stage
		// 2 the penalty is 2.
		Game.gameTime = Person.timeoutAt + 1;
		Person.updateAll();
		assertFalse(Game.eventActive);
		assertEquals(1, Game.rating); // 3 less the penalty of 2
		// the house rests on and then orders again
		assertEquals(3, site.tileState);
		// After a 60000 ms rest the house orders again (state 16).
		site.startTime -= 60000;
		Level.moveAll();
		assertEquals(16, site.tileState);
	}

	@Test
	public void saveKeepsStatesTimersAndPlacedBuildings() throws Exception {
		Tile mill = l.tiles[Level.indices[1]];
		mill.upgradeLevel = 1;
		mill.setTileState(3);
		mill.slotIds[0] = 14;
		// Five seconds into a 9000 ms product; the delta from now is checked within 1000 ms after
		// the round trip.
		mill.placedTimes[0] = Game.nowMillis - 5000;
		mill.durations[0] = 9000;
		at(12, 5).setTileState(13);
		Level.beginPlacement(1);
		drag(12, 17);
		Level.commitPlacement();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Level.save(new DataOutputStream(b));
		// The map is reloaded first and the saved stream is loaded over it; the placed house comes
		// back in the last slot.
		l = Level.load("/map.txt");
		Level.load(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
		Tile m = l.tiles[mill.slot];
		assertEquals(3, m.tileState);
		assertEquals(1, m.upgradeLevel);
		assertEquals(14, m.slotIds[0]);
		assertEquals(5000, Game.nowMillis - m.placedTimes[0], 1000);
		assertEquals(13, at(12, 5).tileState);
		Tile placed = at(12, 17);
		assertEquals(1, placed.buildingType);
		assertEquals(2, placed.tileState);
		assertEquals(l.tiles.length - 1, placed.slot);
	}
}
