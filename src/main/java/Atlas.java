/**
 * A numbered resource pack: a text resource listing the ids of its sheets.
 */
public final class Atlas {

	Font[] sheets;

	Atlas load(String path, int count) {
		// Only the first count ids are used, and the text must list at least that many.
		String[] ids = Font.words(Font.read(path));
		sheets = new Font[count];
		for (int i = 0; i < count; i++) {
			sheets[i] = Font.load(Integer.parseInt(ids[i]));
		}
		return this;
	}
}
