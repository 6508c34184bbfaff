import javax.microedition.lcdui.Graphics;

/**
 * The panels' base: one element list per layout, their drawing and hit tests, the message boxes
 * and the panel plumbing the game leaves to it.
 */
public class Hud {

	static short[][][] layouts = new short[64][][];
	static Sprite[][] cells = new Sprite[256][];
	static byte[] lookupBytes = new byte[8];

	// touch and focus
	static boolean touchActive;
	static boolean touchHeld;
	static int touchX;
	static int touchY;
	static int selectedId;
	static int cursorId;
	static int focusIndex;
	static int cursorPos;
	static int activeMark;
	static int activeIndex;
	static int selectedType;
	static int selectedPage;
	static int state;
	static boolean visible;
	static boolean inputLocked;
	static boolean active2;
	static boolean overlayVisible;
	static boolean pressed;
	static boolean quit;
	static boolean flip;
	static boolean listDirty;
	static boolean viewFlag;

	// message boxes
	static String messageTitle;
	static String messageText;
	static int messageKind;
	static boolean messageClosable;
	static boolean redraw;

	// panels
	static boolean busy;
	static boolean pending;
	static boolean selecting;
	static boolean confirmEnabled;
	static boolean editMode;
	static boolean autoMode;
	static boolean menuOpen;
	static int menuIndex2;
	static int fadeLevel;
	static int lastIndex;
	static int actionState;
	static int attackPhase;
	static int count;
	static int shownValue;
	static int[] icons = new int[4];
	static int[] clipRect = new int[4];
	static boolean[] seen = new boolean[56];
	static int[][] ids;
	static int[][] costs;
	static int[] slots = new int[3];
	static int[] bonusTable;
	static int[] tileRows;
	static int[] itemPrices;
	static int[] mapBonus;

	static void setField(int screen, int element, int field, int value) {
	}

	static int getField(int screen, int element, int field) {
		return 0;
	}

	// drawing
	static void drawImage(Graphics g, int screen, int x, int y, short[] element) {
	}

	static void drawText(Graphics g, int screen, int x, int y, short[] element, String text) {
	}

	static void drawTextAt(Graphics g, String text, int screen, int x, int y, short[] element) {
	}

	static void drawSprite(Graphics g, int screen, int x, int y, short[] element) {
	}

	static void drawSprite2(Graphics g, int screen, int x, int y, short[] element, int frame) {
	}

	static void drawElement(Graphics g, int screen, int x, int y, short[] element) {
	}

	static void drawButton(Graphics g, int screen, int x, int y, short[] element) {
	}

	static void drawIcon(Graphics g, int screen, int x, int y, short[] element, int frame) {
	}

	static void drawIconAt(Graphics g, int screen, int x, int y, short[] element, int sheet, int frame, int extra) {
	}

	static void drawCursor(Graphics g, int screen, int x, int y, short[] element) {
	}

	static void computeClip(int x, int y, short[] element, int sheet, int frame, int[] out) {
	}

	static void clipSprite(short[] element) {
	}

	static void drawLayer(Graphics g, int layer, int x, int y) {
	}

	static void releaseImage(int id) {
	}

	static void repaintAll(Graphics g, int a, int b, int c) {
	}

	// hit tests
	static boolean hitTest(int screen, int x, int y, short[] element, int touchId, boolean flag) {
		return false;
	}

	static boolean hitTestSprite(int screen, short[] element, int touchId, boolean a, boolean b) {
		return false;
	}

	static int hitIndex(int screen, int x, int y, int touchId, boolean dispatch) {
		return -1;
	}

	static boolean isEnabled(int screen, byte kind, int element) {
		return false;
	}

	// message boxes
	static void showPromptId(int kind, int textId) {
	}

	static void showMessage(String text) {
	}

	static void showMessage(int group, int id) {
	}

	// panel plumbing
	static void closePanel() {
	}

	static void resetState() {
	}

	static int computeChoiceIndex() {
		return 0;
	}

	static void buildSlotTable(int level) {
	}

	static void drawMenuItems(boolean flag) {
	}

	static void updateSlotEnablement(int mask) {
	}

	static void layoutPanel(int slot) {
	}

	static void setMode(int mode) {
	}

	static void refresh() {
	}

	static boolean isTaken(int productId) {
		return false;
	}

	static int countItemKinds() {
		return 0;
	}

	static void clearSlot(int slot) {
	}

	static void markSeen(int sheet) {
	}

	static String formatCount(int type) {
		return "";
	}

	static String formatPrice(int type) {
		return "";
	}

	static StringBuffer formatTime(int ms) {
		return new StringBuffer();
	}
}
