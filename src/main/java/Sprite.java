/**
 * A player of one animation of a sheet, drawn at its screen position x, y.
 */
public final class Sprite {

	int x;
	int y;
	Font font;
	int row = -1;
	int col;

	void setFrame(int anim, int loops) {
	}

	void advance(int dt) {
	}

	void drawNow() {
	}

	int frameCount() {
		return 0;
	}

	int getFrame() {
		return 0;
	}

	boolean isFinished() {
		return true;
	}

	static void drawFrame(int target, Font font, int frame, int x, int y, int flags) {
	}
}
