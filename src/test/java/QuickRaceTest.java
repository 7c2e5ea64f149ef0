import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2. */
public class QuickRaceTest {
	@Test
	public void menusToRaceThenRetryRunsItAgainAndExitGoesToTheModeMenu() throws Exception {
		GameCanvas game = Phone.start();
		Phone.unlockAll(); // a car and a city other than the first: a retry that forgot them shows
		Phone.choose(0);
		assertEquals(20, Phone.state());
		Phone.choose(1);
		assertEquals(2, Phone.state());
		for (int i = 0; i < 3; i++) {
			Phone.tap(Phone.RIGHT);
		}

		Phone.tap(Phone.FIRE);
		assertEquals(4, Phone.state());
		Phone.tap(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.release(Phone.FIRE);
		game.updateFrame();
		assertEquals(6, Phone.state());
		Phone.frames(3);
		assertEquals(67, Phone.state());
		Phone.tap(Phone.FIRE);
		Race first = game.race;
		assertRace(first);
		Phone.run(first, true, 3500, null);

		Phone.tap(Phone.FIRE); // retry, the first row
		assertEquals(67, Phone.state());
		Phone.tap(Phone.FIRE);
		assertNotSame(first, game.race);
		assertRace(game.race);
		Phone.run(game.race, true, 3500, null);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals(20, Phone.state());
	}

	private static void assertRace(Race race) throws Exception {
		assertEquals(7, Phone.state());
		assertEquals(25, race.mode);
		assertEquals(4, Race.stageIndex);
		assertEquals(2, race.difficulty);
		assertEquals(0, Phone.car(race).lapNumber);
	}
}
