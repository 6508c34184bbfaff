import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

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
	private static final Random random = new Random();

	static void log(String s) {
		System.out.println(s);
	}

	// Uniform in [min, max); an empty range gives min.
	static int nextInt(int min, int max) {
		// Random.nextInt needs a positive bound, hence the check.
		return max <= min ? min : min + random.nextInt(max - min);
	}

	// Little endian: low byte first.
	static int putShort(byte[] data, int pos, short value) {
		data[pos] = (byte) value;
		data[pos + 1] = (byte) (value >> 8);
		return pos + 2;
	}

	static short getShort(byte[] data, int pos) {
		// The short cast cuts off the sign extension of the high byte. Bytes 0x34, 0x12 give
		// 0x1234.
		return (short) ((data[pos] & 0xFF) | (data[pos + 1] << 8));
	}

	// The store `name` holds one record, replaced on every save.
	static void saveRecord(String name, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				// The first record added to a store has id 1. Failures are only logged.
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			log("saveRecord " + name + ": " + e);
		}
	}

	// null when the store does not exist.
	static byte[] loadRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			// A missing store throws, and every failure reads as no save.
			return null;
		}
	}

	// Sets the clip: callers clip a bar, draw it, then reset to the whole screen.
	static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	// Replaces %s0, %s1 ... by args; the highest index first, so %s1 does not eat %s10.
	static String format(String pattern, String[] args) {
		for (int i = args.length - 1; i >= 0; i--) {
			String key = "%s" + i;
			int k = pattern.indexOf(key);
			while (k >= 0) {
				pattern = pattern.substring(0, k) + args[i] + pattern.substring(k + key.length());
				// The search goes on after the inserted text, so an argument that contains the key
				// is not replaced again.
				k = pattern.indexOf(key, k + args[i].length());
			}
		}
		return pattern;
	}

	// format 0 gives plain digits, any other value is the character put between thousands.
	static String formatNumber(int value, int format) {
		String s = String.valueOf(value);
		if (format == 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s);
		int first = value < 0 ? 1 : 0;
		// A separator goes in every three digits from the right, stopping before a minus sign:
		// 1234567 gives 1,234,567 and -1234 gives -1,234.
		for (int i = s.length() - 3; i > first; i -= 3) {
			sb.insert(i, (char) format);
		}
		return sb.toString();
	}

	// Once a second from TickLoop: the game clock runs only while the city is played.
	static void secondTick() {
		if (gameState == 25 && !Game.paused) {
			Game.gameTime += 1000;
		}
	}
}
