/**
 * A numbered resource pack.
 */
public final class Atlas {

	Atlas load(String path, int count) {
		return this;
	}
}
