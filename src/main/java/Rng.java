import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The framework base of the engine: the full-screen canvas with the frame's Graphics, the clocks,
 * random numbers, the record store and text formatting.
 */
public abstract class Rng extends Canvas implements Runnable {

	static Graphics graphics;
	static int gameState;
	static int tickDelta;
	static int unitSize;
	static volatile boolean tickRunning;

	static void log(String s) {
	}

	static int nextInt(int min, int max) {
		return min;
	}

	static int putShort(byte[] data, int pos, short value) {
		return pos + 2;
	}

	static short getShort(byte[] data, int pos) {
		return 0;
	}

	static void saveRecord(String name, byte[] data) {
	}

	static byte[] loadRecord(String name) {
		return null;
	}

	static void fillRect(Graphics g, int x, int y, int w, int h) {
	}

	static String format(String pattern, String[] args) {
		return pattern;
	}

	static String formatNumber(int value, int format) {
		return String.valueOf(value);
	}

	static void secondTick() {
	}
}
