/**
 * The amounts per level that the player levels up on (Inventory.init reads them from /items.txt).
 */
final class Scores {

	/**
	 * Reaching levelThresholds[n] in rating takes the player from level n to n + 1.
	 */
	static int[] levelThresholds = new int[100];
}
