/**
 * The game's string table. /Res/STR.off holds 140 little-endian 16-bit start offsets into
 * /Res/STR.bin, so text id i is the bytes from offset i up to offset i + 1 (ids 0 to 138). The
 * bytes are read as Latin-1; the game's texts are plain ASCII.
 */
final class Text {
	private static String[] texts;

	/**
	 * Decodes every text once. Only table 0 exists.
	 */
	static void load(int table, byte[] strings, byte[] offsets) {
		// 140 offsets bound 139 texts; each text ends where the next begins.
		int count = offsets.length / 2 - 1;
		texts = new String[count];
		// Little-endian: the low byte comes first.
		int start = (offsets[0] & 255) | (offsets[1] & 255) << 8;

		for (int i = 0; i < count; i++) {
			int end = (offsets[2 * i + 2] & 255) | (offsets[2 * i + 3] & 255) << 8;
			StringBuffer text = new StringBuffer();

			// An end beyond the data cuts the text short instead of throwing.
			for (int p = start; p < end && p < strings.length; p++) {
				// The & 255 maps each byte to 0 to 255, which is the Latin-1 character.
				text.append((char) (strings[p] & 255));
			}

			texts[i] = text.toString();
			start = end;
		}
	}

	/**
	 * An unknown id, or a table that never loaded, gives the empty string.
	 */
	static String get(int table, int id) {
		if (texts == null || id < 0 || id >= texts.length) {
			return "";
		}

		return texts[id];
	}
}
