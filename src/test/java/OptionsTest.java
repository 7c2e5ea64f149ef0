/*
 * Drives the options menu with the Phone helpers and checks what each entry changes: static
 * settings on GameCanvas, bytes in the game's record store and the sound players. The steps run in
 * this order: sound twice, reset with back and then confirm, about, credits, then the controls
 * layout. unlockAll runs before the reset so that confirming it visibly rewrites record 1. The
 * layout is changed before quickRace so that the new race is built with it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
	/** Runs frames until the game leaves the state; returns how many it took. */
	private static int framesIn(int state) throws Exception {
		// Checks the state before each frame, so a state already left gives 0; a state left after
		// 80 frames gives 80; the 2000 cap returns instead of hanging.
		int count = 0;
		while (Phone.state() == state && count < 2000) {
			Phone.frames(1);
			count++;
		}

		return count;
	}

	/** Job 10: sound, reset (asks first), about, credits, then the controls layout used by the next race. */
	@Test
	public void optionsSoundResetAboutCreditsControls() throws Exception {
		Phone.start();
		Phone.choose(2);
		assertEquals(22, Phone.state());
		Object[] players = (Object[]) Phone.field("soundPlayer");
		Phone.choose(0);
		assertEquals(1, GameCanvas.gameSound);
		// Byte 8 of record 5 follows gameSound: 1 after the first toggle, 0 after the second.
		assertEquals(1, Phone.record(5)[8]);
		assertNotNull(players[9]);
		Phone.choose(0);
		assertEquals(0, GameCanvas.gameSound);
		assertEquals(0, Phone.record(5)[8]);
		assertNull(players[9]);
		assertEquals(22, Phone.state());

		// Opens everything so the reset below has something to undo.
		Phone.unlockAll();

		assertArrayEquals(new byte[] {1, 1, 1, 1, 1}, Phone.record(1));
		Phone.choose(2);
		assertEquals(30, Phone.state());
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(22, Phone.state());
		assertArrayEquals(new byte[] {1, 1, 1, 1, 1}, Phone.record(1));
		Phone.choose(2);
		Phone.tap(Phone.FIRE);
		assertEquals(22, Phone.state());
		// Only the confirm key resets: record 1 goes back to its defaults, record 2 to {1, 0, 0}
		// and byte 0 of record 5 to 0.
		assertArrayEquals(new byte[] {0, 1, 0, 0, 0}, Phone.record(1));
		assertArrayEquals(new byte[] {1, 0, 0}, Phone.record(2));
		assertEquals(0, Phone.record(5)[0]);

		Phone.choose(3);
		assertEquals(54, Phone.state());
		String version = (String) Phone.field("msg_version");
		// The version text is also the failure message, so a leftover placeholder shows in the
		// report.
		assertTrue(version, version.contains("1.0.0") && !version.contains("%v"));
		// The count is ignored here; a page that never ends stops at the cap, and then the state
		// check fails.
		framesIn(54);
		assertEquals(22, Phone.state());
		Phone.choose(4);
		assertTrue(framesIn(55) > 75);
		assertEquals(22, Phone.state());

		Phone.choose(1);
		assertEquals(29, Phone.state());
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(22, Phone.state());
		assertEquals(1, GameCanvas.controlType);
		// Leaves options for the main menu, where quickRace expects to start.
		Phone.tap(Phone.SOFT_LEFT);
		Race race = Phone.quickRace(1, 0, 0);
		assertEquals(1, race.inputMode);
		assertEquals(54, race.keyAccelerate);
	}
}
