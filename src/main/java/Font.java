import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: frames (each with a size and offset) and animations (lists of frames with
 * durations). It also draws text.
 */
public final class Font {

	int defaultFlags;

	void getFrameRect(int[] rect, int frame, int x, int y, int flags, boolean flipX, boolean flipY) {
	}

	void getAnimFrameRect(int[] rect, int anim, int animFrame, int x, int y, int flags) {
	}

	void fillBounds(int[] rect, int frame, int x, int y) {
	}

	void getFrameBounds(int frame, int part, int[] rect, int flags) {
	}

	int cellOffsetX(int anim, int animFrame) {
		return 0;
	}

	int cellOffsetY(int anim, int animFrame) {
		return 0;
	}

	int frameWidth(int frame) {
		return 0;
	}

	int frameHeight(int frame) {
		return 0;
	}

	int frameIndex(int anim, int animFrame) {
		return 0;
	}

	int frameCount(int frame) {
		return 0;
	}

	void drawFrame(Graphics g, int frame, int x, int y, int flags) {
	}

	short[] wrapText(String text, int width, boolean flag) {
		return new short[] {0};
	}

	void drawWrapped(Graphics g, String text, short[] wrap, int x, int y, int startLine, int maxLines, int anchor, int maxChars) {
	}

	void drawString(Graphics g, String text, int x, int y, int anchor) {
	}
}
