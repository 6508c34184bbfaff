import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine in the running game: frames, states and panels, touch, camera and the joins. */
public class GameTest {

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
	public void framesRunAndTheSecondTicks() throws Exception {
		long now = Game.nowMillis;
		long time = Game.gameTime;
		// Both clocks are written by the frame loop, so the test waits for two seconds of game
		// time to pass.
		Phone.await(() -> Game.nowMillis > now && Game.gameTime >= time + 2000);
		assertTrue(Game.tickDelta > 0 && Game.tickDelta < 1000);
	}

	@Test
	public void aHudButtonOpensItsPanelAndItsCloseReturns() throws Exception {
		Phone.tap(96, 6); // the level button
		assertEquals(44, Game.gameState);
		Phone.tap(64, 80); // the level panel closes on any tap
		assertEquals(25, Game.gameState);
	}

	@Test
	public void building204OpensTrainingAndCloses() throws Exception {
		Tile home = Tile.game.tiles[Level.slot204];
		Phone.onPhone(() -> {
			home.setTileState(3); // built
			Game.unitLimit = Game.unitCount + 1;
			// The camera's top-left goes 64 left of and 80 above the house, so its reference point
			// falls under the screen's middle.
			Game.centerOn(home.posX - 64, home.posY - 80);
			game.pointerPressed(100, 83); // the middle of its footprint
			game.pointerReleased(100, 83);
		});
		assertEquals(32, Game.gameState);
		assertSame(home, Level.current);
		Phone.tap(120, 8); // the close button
		assertEquals(25, Game.gameState);
	}

	@Test
	public void aDragScrollsTheCityAndStopsAtItsEdges() throws Exception {
		Phone.onPhone(() -> {
			// The camera starts at (200, 560). The finger moves -40, -60 in all, so the camera
			// moves +40, +60, to (240, 620).
			Game.centerOn(200, 560);
			game.pointerPressed(60, 120);
			game.pointerDragged(50, 100);
			game.pointerDragged(20, 60);
			game.pointerReleased(20, 60);
		});
		assertEquals(240, Game.cameraX);
		assertEquals(620, Game.cameraY);
		assertEquals(25, Game.gameState);
		// the grid of /map.txt runs from x 168 to 744 and from y 531 to 819, shown between the
		// HUD's bars (y 16 to 144)
		strokes(60, 60);
		// Twenty strokes of 60 go far past the grid's span, so the camera is clamped to the edge.
		assertEquals(168, Game.cameraX);
		assertEquals(531 - 16, Game.cameraY);
		strokes(-60, -60);
		// The right and bottom edges keep a 128-wide view and the bar at 144 inside the grid.
		assertEquals(744 - 128, Game.cameraX);
		assertEquals(819 - 144, Game.cameraY);
	}

	// twenty strokes of a finger by (dx, dy): the camera goes the other way
	private static void strokes(int dx, int dy) throws Exception {
		Phone.onPhone(() -> {
			for (int k = 0; k < 20; k++) {
				// Each stroke is its own press and release, so the drags add up across strokes.
				game.pointerPressed(64, 80);
				game.pointerDragged(64 + dx, 80 + dy);
				game.pointerReleased(64 + dx, 80 + dy);
			}
		});
	}

	@Test
	public void aTapOnEmptyGroundDoesNothing() throws Exception {
		Phone.onPhone(() -> {
			Game.centerOn(0, 0); // the grid's top-left corner, off its cells
			Level.current = null;
			game.pointerPressed(64, 80);
			game.pointerReleased(64, 80);
		});
		assertEquals(25, Game.gameState);
		assertNull(Level.current);
	}

	@Test
	public void aWalkerComesAndIsDrawn() throws Exception {
		Phone.await(() -> Person.persons[0] != null);
		Person walker = Person.persons[0];
		boolean drawn = false;
		// Up to 50 looks, 100 ms apart.
		for (int k = 0; k < 50 && !drawn; k++) {
			// an event may move the camera: look at the walker again
			Phone.onPhone(() -> Game.centerOn(walker.posX - 64, walker.posY - 80));
			Thread.sleep(100);
			for (int i = 0; i < Game.drawCount; i++) {
				drawn |= Game.drawables[i] == walker;
			}
		}
		assertTrue(drawn);
	}

	@Test
	public void aPickUpFliesToTheHudAndPays() throws Exception {
		int coins = Game.coins;
		// The 7 is paid only when the item's flight reaches the HUD, some frames later, hence the
		// wait.
		Phone.onPhone(() -> Item.spawnAt(null, 1, 7));
		Phone.await(() -> Game.coins == coins + 7);
	}

	@Test
	public void aLevelRiseShowsTheBannerAndTheLevelUpScreen() throws Exception {
		Phone.onPhone(() -> Game.playerLevel++);
		Phone.await(() -> Game.gameState == 58);
		assertEquals(279, Item.pendingBanner);
		// The level-up screen has only just opened.
		assertTrue(Game.clock < 1000);
		Phone.await(() -> Item.pendingBanner == -1);
	}

	@Test
	public void theTextPageScrollsAndATapReturns() throws Exception {
		Phone.tap(118, 152); // the menu
		assertEquals(40, Game.gameState);
		Phone.tap(98, 130); // its third button: the text page
		assertEquals(18, Game.gameState);
		Phone.onPhone(() -> {
			game.pointerPressed(60, 120);
			game.pointerDragged(60, 40);
			game.pointerReleased(60, 40);
		});
		assertEquals(18, Game.gameState);
		Phone.tap(60, 80);
		assertEquals(25, Game.gameState);
	}

	@Test
	public void theTextPageWrapsFromItsTopToItsEnd() throws Exception {
		TextPager pager = new TextPager();
		pager.setText("a\nb\nc\nd\ne\nf\ng\nh", 4, 4, 0, 120, 100, Game.fonts[0]);
		// scrollOffset is private, so it is read by reflection.
		java.lang.reflect.Field offset = TextPager.class.getDeclaredField("scrollOffset");
		offset.setAccessible(true);
		pager.scroll(-1);
		pager.scroll(-20);
		// above the top it goes to the end of this text, and scrolling up goes on from there
		assertTrue(offset.getInt(pager) > 0);
		// a text of 500 lines keeps them all: above the top is below the 500th
		StringBuffer text = new StringBuffer("0");
		for (int i = 1; i < 500; i++) {
			text.append('\n').append(i);
		}
		pager.setText(text.toString(), 4, 4, 0, 120, 100, Game.fonts[0]);
		pager.scroll(-1);
		// An offset this far down is only reached if none of the 500 lines was dropped.
		assertTrue(offset.getInt(pager) > 500 * 20);
	}
}
