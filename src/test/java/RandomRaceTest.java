import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: random picks an owned car, city and open mode and starts the race at once. */
public class RandomRaceTest {
	@Test
	public void randomStartsARaceOfOwnedCarCityAndMode() throws Exception {
		GameCanvas game = Phone.start();
		Phone.choose(0);
		Phone.choose(0);
		assertEquals(67, Phone.state()); // no garage (2) nor city (4) on the way
		Race race = game.race;
		// The picks must be open in the saved records: record 1 by car, record 2 by difficulty −
		// 1, record 3 by mode − 24 (25..27 give 1..3).
		assertEquals(1, Phone.record(1)[Race.carIndex]);
		assertEquals(1, Phone.record(2)[race.difficulty - 1]);
		assertTrue(race.mode >= 25 && race.mode <= 27);
		assertEquals(1, Phone.record(3)[race.mode - 24]);
		Phone.tap(Phone.FIRE);
		assertEquals(7, Phone.state());
		Phone.frames(100);
		assertTrue(Race.elapsedTime > 0 && Phone.car(race).speed > 0);
	}
}
