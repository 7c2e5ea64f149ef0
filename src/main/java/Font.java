import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game's text writer. It draws with the phone's own fonts, in the colours of one of a few
 * palettes (0 normal, 1 selected, 2 disabled), and lays out blocks of text wrapped to the screen.
 *
 * Its data is the resource pack /Res/fonts, in GameCanvas.openResource's format: a little-endian
 * 16-bit count N, then N little-endian 32-bit offsets counted from the end of that header, then
 * the entries back to back. Entry i runs from offset i to offset i + 1, so the last offset is the
 * size of all the entries and 5 entries need N = 6.
 * - Entry 0 (sharedData), used by every font: a palette count P, then for each palette three
 *   little-endian 32-bit colours 0xRRGGBB, or -1 for none: shadow, fill, outline.
 * - Entries 1 to 4 (font_mainTitle, font_miniText, font_mediumText, font_smallText): four bytes,
 *   the lcdui face, style and size, then the font's usual extra line spacing in pixels (signed).
 */
final class Font {
	static byte[] sharedData;
	/** Height in pixels of the block that the last wrapText laid out. */
	static int textHeight;

	private static final int WRAP_WIDTH = 120;

	private javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
	/** Three colours a palette: shadow, fill, outline. */
	private int[] colors = {0, 0xFFFFFF, -1};
	private int palette;
	private int usualSpacing;
	private int lineSpacing;

	/**
	 * Takes the face, style, size and line spacing at offset, and a copy of the shared palettes.
	 */
	void load(byte[] data, int offset) {
		if (data != null && data.length >= offset + 4) {
			this.font = javax.microedition.lcdui.Font.getFont(data[offset] & 255, data[offset + 1] & 255, data[offset + 2] & 255);
			this.usualSpacing = data[offset + 3];
		}

		// Palettes are taken only if every one the count byte promises is there: 12 bytes each
		// after it, so 3 palettes need 37 bytes.
		if (sharedData != null && sharedData.length > 0 && sharedData.length >= 1 + 12 * (sharedData[0] & 255)) {
			// Otherwise the font keeps its one default palette.
			this.colors = new int[3 * (sharedData[0] & 255)];

			for (int i = 0; i < this.colors.length; i++) {
				int p = 1 + 4 * i;
				// Little-endian; the top byte is left signed, so FF FF FF FF reads as -1, the
				// "none" colour.
				this.colors[i] = (sharedData[p] & 255) | (sharedData[p + 1] & 255) << 8 | (sharedData[p + 2] & 255) << 16 | sharedData[p + 3] << 24;
			}
		}

		// Loading always goes back to palette 0.
		this.palette = 0;
	}

	/**
	 * A palette this font does not have falls back to palette 0.
	 */
	void setPalette(int palette) {
		// A palette exists if all three of its colours fit in colors.
		this.palette = palette >= 0 && palette * 3 < this.colors.length ? palette : 0;
	}

	/**
	 * Sets a palette's shadow, fill and outline colours (0xRRGGBB). A negative value keeps the
	 * colour the font data gave.
	 */
	void setupPalette(int palette, int shadow, int fill, int outline) {
		if (palette < 0 || palette * 3 >= this.colors.length) {
			return;
		}

		if (shadow >= 0) {
			this.colors[palette * 3] = shadow;
		}

		if (fill >= 0) {
			this.colors[palette * 3 + 1] = fill;
		}

		if (outline >= 0) {
			this.colors[palette * 3 + 2] = outline;
		}
	}

	/**
	 * Extra pixels between the lines of a block; negative values pull them together.
	 */
	void setLineSpacing(int spacing) {
		this.lineSpacing = spacing;
	}

	void resetLineSpacing() {
		this.lineSpacing = this.usualSpacing;
	}

	/**
	 * One line at an lcdui anchor; VCENTER centres the font's height on y. A shadow is drawn one
	 * pixel down and right, an outline one pixel around; a fill of -1 uses the Graphics colour.
	 * The Graphics colour and font are left as they were.
	 */
	void drawString(Graphics g, String text, int x, int y, int anchor) {
		if (text == null || text.length() == 0) {
			return;
		}

		// lcdui's drawString does not take VCENTER, so it becomes TOP half a font height higher.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= this.font.getHeight() / 2;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}

		int oldColor = g.getColor();
		javax.microedition.lcdui.Font oldFont = g.getFont();
		int c = this.palette * 3;
		g.setFont(this.font);

		// Shadow, then outline, then fill, so the fill lies on top.
		if (this.colors[c] >= 0) {
			g.setColor(this.colors[c]);
			g.drawString(text, x + 1, y + 1, anchor);
		}

		if (this.colors[c + 2] >= 0) {
			g.setColor(this.colors[c + 2]);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
		}

		g.setColor(this.colors[c + 1] >= 0 ? this.colors[c + 1] : oldColor);
		g.drawString(text, x, y, anchor);
		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	void drawStringId(Graphics g, int id, int x, int y, int anchor) {
		this.drawString(g, Text.get(0, id), x, y, anchor);
	}

	/**
	 * Lines split at '\n' and wrapped. The anchor's vertical part (TOP, VCENTER or BOTTOM) places
	 * the whole block; its horizontal part places each line.
	 */
	void drawTextBlock(Graphics g, String text, int x, int y, int anchor) {
		Vector lines = this.wrap(text);
		int step = this.font.getHeight() + this.lineSpacing;

		if ((anchor & Graphics.VCENTER) != 0) {
			y -= this.blockHeight(lines.size()) / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.blockHeight(lines.size());
		}

		int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		// An anchor with no horizontal part draws from the left.
		if (horizontal == 0) {
			horizontal = Graphics.LEFT;
		}

		for (int i = 0; i < lines.size(); i++) {
			this.drawString(g, (String) lines.elementAt(i), x, y, horizontal | Graphics.TOP);
			y += step;
		}
	}

	void drawTextBlockId(Graphics g, int id, int x, int y, int anchor) {
		this.drawTextBlock(g, Text.get(0, id), x, y, anchor);
	}

	/**
	 * Sets textHeight to the height drawTextBlock gives this text with the current line spacing.
	 */
	void wrapText(String text) {
		// Text with no characters still counts as one line.
		textHeight = this.blockHeight(this.wrap(text).size());
	}

	private int blockHeight(int lineCount) {
		if (lineCount == 0) {
			return 0;
		}

		// n lines make n font heights and n - 1 gaps: 3 lines of 16 pixels with spacing 2 give 52.
		return lineCount * (this.font.getHeight() + this.lineSpacing) - this.lineSpacing;
	}

	/**
	 * Splits at '\n', then breaks each paragraph at spaces so that a line is at most WRAP_WIDTH
	 * pixels wide. A single word wider than that stands on a line of its own.
	 */
	private Vector wrap(String text) {
		Vector lines = new Vector();
		if (text == null) {
			return lines;
		}

		int start = 0;

		while (true) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}

			int lineStart = start;

			while (true) {
				int lineEnd = end;

				// If the rest of the paragraph fits, it is one line.
				if (this.font.substringWidth(text, lineStart, end - lineStart) > WRAP_WIDTH) {
					lineEnd = -1;
					int space = text.indexOf(' ', lineStart);

					// Takes the last space before which the text still fits.
					while (space >= 0 && space < end && this.font.substringWidth(text, lineStart, space - lineStart) <= WRAP_WIDTH) {
						lineEnd = space;
						space = text.indexOf(' ', space + 1);
					}

					if (lineEnd < 0) {
						// No space fits: break at the first space or the paragraph's end, so an
						// over-wide word stands alone.
						lineEnd = space >= 0 && space < end ? space : end;
					}
				}

				lines.addElement(text.substring(lineStart, lineEnd));
				// Skips the space at the break; an empty paragraph, from '\n\n' or a trailing
				// '\n', still adds an empty line.
				lineStart = lineEnd + 1;

				// A space just before the paragraph's end leaves nothing after it, so no empty
				// line follows.
				if (lineStart >= end) {
					break;
				}
			}

			if (end >= text.length()) {
				break;
			}

			start = end + 1;
		}

		return lines;
	}
}
