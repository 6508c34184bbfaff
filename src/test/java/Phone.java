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
}
