import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2, through a chase that the 60-second clock ends (job 6's last rule). */
public class QuickRaceTest {
	@Test
	public void menusToRaceThenRetryRunsItAgainAndExitGoesToTheModeMenu() throws Exception {
		GameCanvas game = Phone.start();
		Phone.unlockAll(); // a car, a city and a mode other than the first: a retry that forgot them shows
		Phone.choose(0);
		assertEquals(20, Phone.state());
		Phone.choose(3);
		assertEquals(2, Phone.state());
		// Three steps right from the starter reach car 4, checked in brakeUntilTheClockEnds.
		for (int i = 0; i < 3; i++) {
			Phone.tap(Phone.RIGHT);
		}

		Phone.tap(Phone.FIRE);
		assertEquals(4, Phone.state());
		// One step right gives difficulty 2.
		Phone.tap(Phone.RIGHT);
		// Press, release and a single update show the help bar (6) on the very next frame, which a
		// tap's four frames would skip past.
		Phone.press(Phone.FIRE);
		Phone.release(Phone.FIRE);
		game.updateFrame();
		assertEquals(6, Phone.state());
		Phone.frames(3);
		assertEquals(67, Phone.state());
		Phone.tap(Phone.FIRE);
		Race first = game.race;
		brakeUntilTheClockEnds(first);

		// The retry must keep car, city and mode, but build a new Race.
		Phone.tap(Phone.FIRE); // retry, the first row
		assertEquals(67, Phone.state());
		Phone.tap(Phone.FIRE);
		assertNotSame(first, game.race);
		brakeUntilTheClockEnds(game.race);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals(20, Phone.state());
	}

	/** The brake held all along: the suspect is never caught and the clock fails the chase. */
	private static void brakeUntilTheClockEnds(Race race) throws Exception {
		assertEquals(7, Phone.state());
		assertEquals(27, race.mode);
		assertEquals(4, Race.carIndex);
		assertEquals(2, race.difficulty);
		Phone.press(Phone.DOWN);
		// Budget 1000 frames, and no arrest may happen on any of them.
		Phone.run(race, false, 1000, () -> assertEquals(0, race.arrests));
		Phone.release(Phone.DOWN);
		Phone.frames(2); // the phone reports a released key for one more frame
		// The chase ends on the clock, not on a catch.
		assertTrue(Race.elapsedTime >= Race.timeLimit);
		assertFalse(race.isCleared());
	}
}
