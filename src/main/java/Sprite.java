/**
 * A player of one animation of a sheet, drawn at its screen position x, y.
 */
public final class Sprite {

	int x;
	int y;
	Font font;
	int row = -1;
	int col;
	// ms into the current animation frame; runs left (-1 for ever, 0 finished)
	private int time;
	private int loops;

	Sprite(Font font) {
		this.font = font;
	}

	void setFrame(int anim, int loops) {
		row = anim;
		col = 0;
		time = 0;
		this.loops = loops;
	}

	// A finished animation stays on its last frame.
	void advance(int dt) {
		if (isFinished()) {
			return;
		}
		// anims[row] holds pairs of frame and duration in ms.
		short[] a = font.anims[row];
		time += dt;
		// One large dt can pass several frames. Every duration must be positive.
		while (time >= a[col * 2 + 1]) {
			time -= a[col * 2 + 1];
			if (++col == a.length / 2) {
				// loops -1 never counts down. A positive count ends on the last frame of its last
				// pass.
				if (loops > 0 && --loops == 0) {
					col--;
					return;
				}
				col = 0;
			}
		}
	}

	void drawNow() {
		if (row >= 0) {
			font.drawFrame(Rng.graphics, getFrame(), x, y, 0);
		}
	}

	int frameCount() {
		return row < 0 ? 0 : font.anims[row].length / 2;
	}

	int getFrame() {
		return row < 0 ? 0 : font.frameIndex(row, col);
	}

	boolean isFinished() {
		return row < 0 || loops == 0;
	}

	// A sheet frame at world coordinates.
	static void drawFrame(int target, Font font, int frame, int x, int y, int flags) {
		if (font != null) {
			// World to screen: the camera position is subtracted.
			font.drawFrame(Rng.graphics, frame, x - Game.cameraX, y - Game.cameraY, flags);
		}
	}
}
