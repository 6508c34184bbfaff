import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: frames (each with a size and offset) and animations (lists of frames with
 * durations). It also draws text. The art is missing, so a frame draws as an outlined box of its
 * size and text is drawn in the phone's own font.
 */
public final class Font {

	/**
	 * Every sheet by id, filled from /sheets.txt on the first load and then by the fallback below;
	 * entries are never removed.
	 */
	private static Hashtable sheets;

	int defaultFlags;
	// {w, h, ox, oy} per frame; {frame, ms, frame, ms, ...} per animation
	short[][] frames = new short[0][];
	short[][] anims = new short[0][];

	// The sheet `id` from /sheets.txt (see its header); an id it does not list gets one 16x16
	// frame and animation 0.
	static Font load(int id) {
		if (sheets == null) {
			sheets = new Hashtable();
			String[][] lines = lines("/sheets.txt");
			for (int n = 0; n < lines.length; n++) {
				String[] w = lines[n];
				// A line needs a kind, an id range and at least one more word; shorter lines are
				// skipped.
				if (w.length < 3) {
					continue;
				}
				int[] ids = range(w[1]);
				// Every id in the range parses the same words. Several lines may name one id: "f"
				// lines keep appending frames, "a" lines overwrite the animations they name.
				for (int i = ids[0]; i <= ids[1]; i++) {
					Font f = (Font) sheets.get(new Integer(i));
					if (f == null) {
						sheets.put(new Integer(i), f = new Font());
					}
					f.parse(w);
				}
			}
		}
		Font f = (Font) sheets.get(new Integer(id));
		if (f == null) {
			f = new Font();
			// The fallback is cached too, so later loads of this id return the same object.
			f.frames = new short[][] {{16, 16, 0, 0}};
			f.anims = new short[][] {{0, 100}};
			sheets.put(new Integer(id), f);
		}
		return f;
	}

	// "f ids W,H[,OX,OY][*N] ..." appends frames; "a ids anims F:MS ..." sets animations.
	private void parse(String[] w) {
		if (w[0].equals("f")) {
			for (int i = 2; i < w.length; i++) {
				String t = w[i];
				int n = 1;
				int star = t.indexOf('*');
				// "8,8*3" appends three 8x8 frames. All the copies share one array.
				if (star > 0) {
					n = Integer.parseInt(t.substring(star + 1));
					t = t.substring(0, star);
				}
				// The padding fills in offsets left out, and only four values are read: "8,8"
				// gives {8, 8, 0, 0}, "8,8,2,-3" gives {8, 8, 2, -3}.
				short[] v = numbers(t + ",0,0", ',', 4);
				while (n-- > 0) {
					frames = put(frames, frames.length, v);
				}
			}
		} else {
			// Words from w[3] on are F:MS pairs. For example, "a 5 0-2 1:100 2:50" gives {1, 100,
			// 2, 50} to animations 0, 1 and 2 of sheet 5, which all share that one array.
			short[] a = new short[(w.length - 3) * 2];
			for (int i = 3; i < w.length; i++) {
				short[] v = numbers(w[i], ':', 2);
				a[i * 2 - 6] = v[0];
				a[i * 2 - 5] = v[1];
			}
			int[] r = range(w[2]);
			for (int i = r[0]; i <= r[1]; i++) {
				anims = put(anims, i, a);
			}
		}
	}

	/**
	 * Grows the list to i + 1 when needed, leaving any new slots before i null. The caller must
	 * keep the returned list.
	 */
	private static short[][] put(short[][] list, int i, short[] v) {
		if (i >= list.length) {
			short[][] l = new short[i + 1][];
			System.arraycopy(list, 0, l, 0, list.length);
			list = l;
		}
		list[i] = v;
		return list;
	}

	private static short[] numbers(String s, char sep, int count) {
		short[] v = new short[count];
		for (int i = 0; i < count; i++) {
			int e = s.indexOf(sep);
			// Once no separator is left, e is -1, so the whole rest is reused: numbers("5", ',',
			// 2) gives {5, 5}.
			v[i] = Short.parseShort(e < 0 ? s : s.substring(0, e));
			s = s.substring(e + 1);
		}
		return v;
	}

	// "a" or "a-b" as {a, b}
	private static int[] range(String s) {
		// The search starts at 1 so a leading minus is a sign: "-3" gives {-3, -3}, "2-5" gives
		// {2, 5}.
		int d = s.indexOf('-', 1);
		return d < 0 ? new int[] {Integer.parseInt(s), Integer.parseInt(s)}
				: new int[] {Integer.parseInt(s.substring(0, d)), Integer.parseInt(s.substring(d + 1))};
	}

	// A resource as text (ASCII).
	static String read(String path) {
		StringBuffer sb = new StringBuffer();
		try {
			InputStream in = Font.class.getResourceAsStream(path);
			// Each byte becomes one char. A missing or unreadable resource is logged and gives the
			// text read so far, which is empty if nothing was read.
			for (int c = in.read(); c >= 0; c = in.read()) {
				sb.append((char) c);
			}
			in.close();
		} catch (Exception e) {
			Rng.log("read " + path + ": " + e);
		}
		return sb.toString();
	}

	// The lines of a text resource as words; blank lines and those starting with '#' are left out.
	static String[][] lines(String path) {
		String text = read(path);
		Vector v = new Vector();
		// A last line without '\n' is still read. '\r' counts as a blank in words, so CRLF files
		// work.
		for (int p = 0, e; p < text.length(); p = e + 1) {
			e = text.indexOf('\n', p);
			if (e < 0) {
				e = text.length();
			}
			String[] w = words(text.substring(p, e));
			// Words are never empty, so charAt(0) is always there.
			if (w.length > 0 && w[0].charAt(0) != '#') {
				v.addElement(w);
			}
		}
		String[][] a = new String[v.size()][];
		v.copyInto(a);
		return a;
	}

	// The words of s, split at blanks and line ends.
	static String[] words(String s) {
		Vector v = new Vector();
		int start = -1;
		// The loop runs to length inclusive so a word at the very end is closed. Every char up to
		// ' ' (tabs, '\r') is a blank.
		for (int i = 0; i <= s.length(); i++) {
			boolean blank = i == s.length() || s.charAt(i) <= ' ';
			if (blank && start >= 0) {
				v.addElement(s.substring(start, i));
				start = -1;
			} else if (!blank && start < 0) {
				start = i;
			}
		}
		String[] w = new String[v.size()];
		v.copyInto(w);
		return w;
	}

	/**
	 * rect becomes {left, top, right, bottom}, not the {ox, oy, w, h} of getFrameBounds. Flags and
	 * flips have no effect. A frame {16, 16, -8, -16} at (100, 50) gives {92, 34, 108, 50}.
	 */
	void getFrameRect(int[] rect, int frame, int x, int y, int flags, boolean flipX, boolean flipY) {
		short[] f = frames[frame];
		rect[0] = x + f[2];
		rect[1] = y + f[3];
		rect[2] = rect[0] + f[0];
		rect[3] = rect[1] + f[1];
	}

	void getAnimFrameRect(int[] rect, int anim, int animFrame, int x, int y, int flags) {
		getFrameRect(rect, frameIndex(anim, animFrame), x, y, flags, false, false);
	}

	void fillBounds(int[] rect, int frame, int x, int y) {
		getFrameRect(rect, frame, x, y, 0, false, false);
	}

	// {ox, oy, w, h} of a part of the frame; a placeholder frame is one part.
	void getFrameBounds(int frame, int part, int[] rect, int flags) {
		short[] f = frames[frame];
		rect[0] = f[2];
		rect[1] = f[3];
		rect[2] = f[0];
		rect[3] = f[1];
	}

	// Placeholder frames carry no extra per-animation-frame offset.
	int cellOffsetX(int anim, int animFrame) {
		return 0;
	}

	int cellOffsetY(int anim, int animFrame) {
		return 0;
	}

	int frameWidth(int frame) {
		return frames[frame][0];
	}

	int frameHeight(int frame) {
		return frames[frame][1];
	}

	int frameIndex(int anim, int animFrame) {
		// Frames sit at even indexes and durations at odd ones, so animation frame n reads index
		// 2n.
		return anims[anim][animFrame * 2];
	}

	// Parts of a frame.
	int frameCount(int frame) {
		return 1;
	}

	void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		short[] f = frames[frame];
		g.setColor(0x808080);
		// drawRect spans w + 1 by h + 1 pixels, hence the minus one.
		g.drawRect(x + f[2], y + f[3], f[0] - 1, f[1] - 1);
	}

	private static javax.microedition.lcdui.Font phone() {
		return javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
				javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
	}

	// {lines, start0, end0, start1, end1, ...}: breaks at spaces so no line is wider than width
	// (a word wider than width is cut); an empty text is one empty line.
	short[] wrapText(String text, int width, boolean flag) {
		javax.microedition.lcdui.Font pf = phone();
		int n = text.length();
		// Every line but an empty text's one takes at least one character, so at most max(n, 1)
		// lines fit in 2n + 3 slots. Offsets are shorts, so texts must stay under 32768
		// characters.
		short[] out = new short[n * 2 + 3];
		int lines = 0;
		int start = 0;
		do {
			int end = start;
			for (int i = start; i < n;) {
				// The line grows a word at a time while it fits; end stops before the space, and
				// the spaces are skipped below.
				int j = text.indexOf(' ', i + 1);
				if (j < 0) {
					j = n;
				}
				if (pf.substringWidth(text, start, j - start) > width) {
					break;
				}
				end = i = j;
			}
			// Not even one word fits, so characters are cut, always at least one, so every pass
			// moves on.
			if (end == start && start < n) {
				do {
					end++;
				} while (end < n && pf.substringWidth(text, start, end + 1 - start) <= width);
			}
			// Line k (from 1) is at 2k - 1 and 2k. "ab cd" with room only for "ab" gives {2, 0, 2,
			// 3, 5}.
			out[++lines * 2 - 1] = (short) start;
			out[lines * 2] = (short) end;
			start = end;
			while (start < n && text.charAt(start) == ' ') {
				start++;
			}
		} while (start < n);
		out[0] = (short) lines;
		return out;
	}

	// Draws lines startLine.. (maxLines -1: all) one font line apart, at most maxChars characters
	// in all (-1: all).
	void drawWrapped(Graphics g, String text, short[] wrap, int x, int y, int startLine, int maxLines, int anchor, int maxChars) {
		// last is exclusive.
		int last = maxLines < 0 ? wrap[0] : Math.min(wrap[0], startLine + maxLines);
		int h = phone().getHeight();
		for (int i = startLine; i < last; i++) {
			int s = wrap[i * 2 + 1];
			int e = wrap[i * 2 + 2];
			if (maxChars >= 0) {
				// maxChars is a budget over all lines: 5 with lines of 3 and 4 characters draws 3,
				// then 2, then only empty lines.
				e = Math.min(e, s + maxChars);
				maxChars -= e - s;
			}
			drawString(g, text.substring(s, e), x, y + (i - startLine) * h, anchor);
		}
	}

	// MIDP anchors; a missing vertical part means TOP, a missing horizontal part LEFT.
	void drawString(Graphics g, String text, int x, int y, int anchor) {
		// MIDP requires a nonzero anchor to hold both a horizontal and a vertical part; the
		// missing one is filled in.
		if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) == 0) {
			anchor |= Graphics.LEFT;
		}
		if ((anchor & (Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
			anchor |= Graphics.TOP;
		}
		g.setFont(phone());
		g.setColor(0);
		g.drawString(text, x, y, anchor);
	}
}
