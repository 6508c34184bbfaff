import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;

/**
 * Starts the MIDlet once in MicroEmulator's headless mode, as a 128x160 touch phone, with the
 * system class loader so the tests see the game's own statics.
 */
final class Phone {

	static synchronized Game start() throws Exception {
		if (GloftLB2P.instance == null) {
			new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
					"--resizableDevice", "128", "160", "GloftLB2P"})).start();
		}
		// The display is asked for only once the engine has initialized: asking while the MIDlet
		// is still starting makes the emulator build a second display for it.
		for (int i = 0; i < 600; i++) {
			if (GloftLB2P.instance != null && Game.fonts != null
					&& Display.getDisplay(GloftLB2P.instance).getCurrent() instanceof Game) {
				return (Game) Display.getDisplay(GloftLB2P.instance).getCurrent();
			}
			Thread.sleep(50);
		}
		throw new IllegalStateException("the MIDlet did not show the engine");
	}

	// on the phone's event thread, between two frames
	static void onPhone(Runnable r) throws Exception {
		boolean[] done = {false};
		Display.getDisplay(GloftLB2P.instance).callSerially(() -> {
			r.run();
			synchronized (done) {
				done[0] = true;
				done.notify();
			}
		});
		synchronized (done) {
			while (!done[0]) {
				// The timeout only rechecks the flag; the loop never gives up, and the flag covers
				// a notify sent before this wait.
				done.wait(5000);
			}
		}
	}

	// the latest hold: [0] holding, [1] the phone waits in it
	private static boolean[] held;

	// the phone's event thread waits here until release, so no frame runs meanwhile
	static void hold() throws Exception {
		start();
		// Each hold gets its own array, so release only ends the latest hold.
		boolean[] h = held = new boolean[] {true, false};
		Display.getDisplay(GloftLB2P.instance).callSerially(() -> {
			synchronized (h) {
				h[1] = true;
				h.notifyAll();
				while (h[0]) {
					try {
						h.wait();
					} catch (InterruptedException e) {
						// An interrupt also ends the hold.
						return;
					}
				}
			}
		});
		// Returns only once the event thread is parked inside the hold.
		synchronized (h) {
			while (!h[1]) {
				h.wait(5000);
			}
		}
	}

	static void release() {
		// hold must have run first, or held is still null here.
		boolean[] h = held;
		synchronized (h) {
			h[0] = false;
			h.notifyAll();
		}
	}

	static void tap(int x, int y) throws Exception {
		Game game = start();
		onPhone(() -> {
			game.pointerPressed(x, y);
			game.pointerReleased(x, y);
		});
	}

	// up to 40 s: a walker comes 30 s after the last person came
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	// back in the city, with no prompt or script running
	static void inTheCity() throws Exception {
		onPhone(() -> {
			Hud.redraw = false;
			Game.tutorialActive = false;
			Game.showOverlay(25, false);
		});
	}

	// the camera on the tile, then a tap on the middle of its footprint
	static void tapTile(Tile t) throws Exception {
		int[] p = new int[2];
		onPhone(() -> {
			// 64 and 80 are half of the 128x160 screen.
			Game.centerOn(t.posX - 64, t.posY - 80);
			// A footprint of 3 puts the tap 24 px right of posX.
			p[0] = t.posX - Game.cameraX + 12 * (t.footprintSize - 1);
			p[1] = t.posY - Game.cameraY + 3;
		});
		tap(p[0], p[1]);
	}

	// the camera on cell (c, r) of /map.txt, then a tap on its middle
	static void tapCell(int c, int r) throws Exception {
		Level l = Tile.game;
		int[] p = new int[2];
		onPhone(() -> {
			Game.centerOn(l.gridX(c, r) - 64, l.gridY(c, r) - 80);
			p[0] = l.gridX(c, r) - Game.cameraX;
			p[1] = l.gridY(c, r) + 3 - Game.cameraY;
		});
		Thread.sleep(100); // a frame draws what the camera shows
		tap(p[0], p[1]);
	}

	// the tile on cell (c, r) of /map.txt
	static Tile tile(int c, int r) {
		// The +3 matches the tap offset in tapCell.
		return Tile.game.tileAt(Tile.game.gridX(c, r), Tile.game.gridY(c, r) + 3);
	}

	static Tile building(int type) {
		Tile[] tiles = Tile.game.tiles;
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] != null && tiles[i].buildingType == type) {
				return tiles[i];
			}
		}
		// Returns the first match in array order.
		throw new AssertionError("no building " + type);
	}
}
