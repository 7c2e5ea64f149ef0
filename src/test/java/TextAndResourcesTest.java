/*
 * Starts the game once for the whole class, then checks wrapping in the medium font and that every
 * bundled image, car model and pack opens. Font.textHeight is static and set by each wrapText
 * call, so each height is read right after its call. entries parses a pack as a little-endian
 * 16-bit count followed by that many little-endian 32-bit offsets, then the entry bytes one after
 * another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextAndResourcesTest {
	private static final String[] IMAGES = {"Logo", "splash", "gameloft_2004", "Menu0", "Menu1", "Menu2", "select", "back", "flag_car", "it01", "it02", "it03", "lock", "copchase", "Start1", "Start2", "Start3", "Go", "2nd", "3rd", "RPM", "RPM_Alpha", "Gauge", "Boost", "No2_back", "RoadDirection"};

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void textsWrapToTheScreen() throws Exception {
		GameCanvas.font_mediumText.resetLineSpacing();
		GameCanvas.font_mediumText.wrapText("A");
		int line = Font.textHeight;
		GameCanvas.font_mediumText.wrapText("A\nB");
		// A newline forces a second line, so the height is exactly twice one line.
		assertEquals(2 * line, Font.textHeight);
		GameCanvas.font_mediumText.wrapText(Text.get(0, 26) + " " + Text.get(0, 27));
		// The two texts together are too wide for one line and must wrap.
		assertTrue(Font.textHeight > line);
	}

	@Test
	public void everyResourceLoads() throws Exception {
		// a missing file throws
		for (int i = 0; i < IMAGES.length; i++) {
			Image.createImage("/Res/" + IMAGES[i] + ".png");
		}

		for (int car = 0; car < 5; car++) {
			Image.createImage("/Res/logo_" + Tracks.logoNames[car] + ".png");
			Tracks.loadModel(Tracks.names[car]);
		}

		assertEquals(5, entries("/Res/fonts", false));
		assertEquals(12, entries("/Res/sounds", true));
	}

	/** A pack's entry count; with midi, each entry must be a MIDI file. */
	private static int entries(String path, boolean midi) throws Exception {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(read(path)));
		// readShort reads big-endian; shifting into the high half and reversing gives the
		// little-endian value: bytes 05 00 give 0x0500, then 0x05000000, then 5.
		int count = Integer.reverseBytes(in.readShort() << 16);
		int[] offsets = new int[count];
		for (int i = 0; i < count; i++) {
			offsets[i] = Integer.reverseBytes(in.readInt());
		}

		// The last offset only marks the end of the final entry, so count offsets give count - 1
		// entries.
		for (int i = 0; i < count - 1; i++) {
			byte[] entry = new byte[offsets[i + 1] - offsets[i]];
			in.readFully(entry);
			// MThd is the header chunk id that starts a Standard MIDI File.
			assertTrue(path + " " + i, entry.length > 0 && (!midi || new String(entry, 0, 4, "ISO-8859-1").equals("MThd")));
		}

		return count - 1;
	}

	private static byte[] read(String path) throws Exception {
		InputStream in = TextAndResourcesTest.class.getResourceAsStream(path);
		byte[] data = new byte[in.available()];
		new DataInputStream(in).readFully(data);
		return data;
	}
}
