/**
 * The amounts per level that the player levels up on.
 */
final class Scores {

	static int[] levelThresholds = new int[100];
}
