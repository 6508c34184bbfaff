/*
 * Checks the engine's small helpers after the phone is started once: text wrapping against the
 * platform font, Rng's ranged integers, record storage with packed shorts, Sprite loop timing, and
 * text and number formatting.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrameworkTest {

	@BeforeClass
	public static void phone() throws Exception {
		Phone.start(); // the phone's fonts and record stores
	}

	@Test
	public void wrapsAtSpacesWithinWidth() {
		String s = "a few short words and one overlongwordthatcannotfit here";
		// w[0] is the line count, and line i runs from w[2i+1] to w[2i+2]; each line must fit 40
		// pixels of the size-8 platform font, and no line may start before the previous one ends.
		short[] w = Font.load(0).wrapText(s, 40, false);
		javax.microedition.lcdui.Font pf = javax.microedition.lcdui.Font.getFont(0, 0, 8);
		assertTrue(w[0] > 2);
		for (int i = 0; i < w[0]; i++) {
			int a = w[i * 2 + 1], b = w[i * 2 + 2];
			assertTrue(b > a);
			assertTrue(pf.substringWidth(s, a, b - a) <= 40);
			assertTrue(i == 0 || w[i * 2] <= a);
		}
		assertEquals(s.length(), w[w[0] * 2]);
		// Even empty text yields one line.
		assertEquals(1, Font.load(0).wrapText("", 40, false)[0]);
	}

	@Test
	public void nextIntStaysInItsRange() {
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 300; i++) {
			// The upper bound is excluded; 300 draws must hit all three values 39, 40 and 41.
			int v = Rng.nextInt(39, 42);
			assertTrue(v >= 39 && v < 42);
			seen[v - 39] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
		assertEquals(0, Rng.nextInt(0, 0));
	}

	@Test
	public void recordComesBack() {
		byte[] data = new byte[4];
		// putShort returns the next offset (0, then 2), so the two shorts fill the four bytes.
		Rng.putShort(data, Rng.putShort(data, 0, (short) -2), (short) 300);
		Rng.saveRecord("fwtest", new byte[9]);
		// The second save replaces the nine-byte record whole, so four bytes come back.
		Rng.saveRecord("fwtest", data);
		byte[] back = Rng.loadRecord("fwtest");
		assertEquals(-2, Rng.getShort(back, 0));
		assertEquals(300, Rng.getShort(back, 2));
		assertEquals(4, back.length);
		assertNull(Rng.loadRecord("fwnone"));
	}

	@Test
	public void spriteFinishesAfterItsLoops() {
		Sprite s = new Sprite(Font.load(39));
		s.setFrame(15, 5); // 4 frames of 100 ms, five times
		// 4 frames × 100 ms × 5 loops = 2000 ms, so 1999 ms is one short and the last millisecond
		// ends it on the last frame.
		s.advance(1999);
		assertFalse(s.isFinished());
		s.advance(1);
		assertTrue(s.isFinished());
		assertEquals(s.frameCount() - 1, s.col);
		// A loop count of -1 never finishes.
		s.setFrame(17, -1);
		s.advance(100000);
		assertFalse(s.isFinished());
	}

	@Test
	public void formatsTexts() {
		assertEquals("2 of 10", Rng.format("%s1 of %s0", new String[] {"10", "2"}));
		assertEquals("-1,234,567", Rng.formatNumber(-1234567, ','));
		assertEquals("100", Rng.formatNumber(100, ','));
		assertEquals("1234", Rng.formatNumber(1234, 0));
	}
}
