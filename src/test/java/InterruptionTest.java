import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptionTest {
	/** The phone hides the canvas, then shows it again: returns the players left after that. */
	private static Object[] hideAndShow() throws Exception {
		// Hiding must set loopState to 1 and release every sound player, leaving each slot null.
		Phone.game.hideNotify();
		assertEquals(1, ((Byte) Phone.field("loopState")).intValue());
		for (Object player : (Object[]) Phone.field("soundPlayer")) {
			assertNull(player);
		}

		Phone.game.showNotify();
		// Showing sets loopState to 2, which lets the loop run again.
		assertEquals(2, ((Byte) Phone.field("loopState")).intValue());
		// showing locks the keys for three frames
		Phone.frames(3);
		return (Object[]) Phone.field("soundPlayer");
	}

	/** Job 15, sound on: hiding stops the sounds and pauses a race; showing brings the loop and the menu music back. */
	@Test
	public void hidingPausesAndStopsSoundsShowingGoesOn() throws Exception {
		Phone.boot();
		Phone.frames(25);
		// SOFT_LEFT at the sound question turns sound on; Phone.start uses SOFT_RIGHT for off.
		Phone.tap(Phone.SOFT_LEFT);
		Phone.tap(Phone.FIRE);
		Phone.choose(0);
		Phone.choose(1);
		assertEquals(2, Phone.state());
		// Back in the garage (state 2), player 7 exists again; in the city menu (state 4), player
		// 10 does.
		assertNotNull(hideAndShow()[7]);
		Phone.tap(Phone.FIRE);
		assertEquals(4, Phone.state());
		assertNotNull(hideAndShow()[10]);
		Phone.tap(Phone.FIRE);
		Phone.frames(3);
		Phone.tap(Phone.FIRE);
		Phone.frames(50);
		assertEquals(7, Phone.state());
		Race race = Phone.game.race;
		assertFalse(race.paused);
		hideAndShow();
		assertTrue(race.paused);
		// While paused the race clock stands still, so ten frames leave elapsedTime as it was.
		int time = Race.elapsedTime;
		Phone.frames(10);
		assertEquals(time, Race.elapsedTime);
	}
}
