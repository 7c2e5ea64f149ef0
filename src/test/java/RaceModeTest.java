import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 4: seven rivals, three laps, the HUD position, the ranked results, top three, the record. */
public class RaceModeTest {
	@Test
	public void driverRacesSevenRivalsNearItsPaceOverThreeLaps() throws Exception {
		GameCanvas game = Phone.start();
		Race race = Phone.quickRace(1, 0, 0); // the starter car in the first city
		RivalSet rivals = (RivalSet) Phone.get(race, "rivals");
		assertEquals(7, rivals.active.length);
		// The player starts last (8). Any rise in the shown number means a rival passed the
		// player.
		int[] place = {8, 0}; // the place on the HUD, and how often a rival passed the player
		Phone.run(race, true, 4000, () -> {
			// Counted only before finishFrames starts. parseInt fails if no place is drawn at
			// 114,2.
			if (Race.finishFrames == 0) {
				int shown = Integer.parseInt(Phone.at(114, 2));
				place[1] += shown > place[0] ? 1 : 0;
				place[0] = shown;
			}
		});
		assertTrue("passed " + place[1] + " times", place[1] > 0);
		assertEquals(3, Phone.car(race).lapNumber);
		assertTrue(race.currentPosition <= 3 && race.isCleared());
		int time = Race.elapsedTime;
		// The first rival must finish within 15% of the player. For a time of 180000, the gap must
		// be under 27000.
		assertTrue("first rival at " + rivals.active[0].finishTime + ", player at " + time, Math.abs(rivals.active[0].finishTime - time) * 100 < 15 * time);
		assertTable(race, rivals);
		// the city's record, 201000 at first, takes a better time
		int record = Math.min(201000, time);
		assertEquals(record, game.raceRecords[0]);
		assertEquals(record, Phone.recordInt(8, 0));
		Phone.exit();

		Race idle = Phone.quickRace(1, 0, 0); // no key held: it never steers
		Phone.run(idle, false, 12000, null);
		assertEquals(8, idle.currentPosition);
		assertFalse(idle.isCleared());
		assertTable(idle, (RivalSet) Phone.get(idle, "rivals"));
		// A lost race leaves the record as it was.
		assertEquals(record, game.raceRecords[0]);
		assertEquals(record, Phone.recordInt(8, 0));
	}

	/**
	 * The table as the last frame drew it: places 1 to 4 by finishing time, each rival's row with
	 * its name, and the player's own row at its place, or as the fourth row when farther back.
	 */
	private static void assertTable(Race race, RivalSet rivals) {
		// Rows are at y = 3 + 15 × place, that is 18, 33, 48 and 63. Names are at x 5, times at x
		// 124. next skips over the player's row in the sorted rival times.
		int me = race.currentPosition;
		int[] times = new int[7];
		for (int i = 0; i < 7; i++) {
			times[i] = rivals.active[i].finishTime;
		}

		Arrays.sort(times);
		for (int place = 1, next = 0; place <= 4; place++) {
			String name = Phone.at(5, 3 + 15 * place);
			String time = Phone.at(124, 3 + 15 * place);
			if (place == me || place == 4 && me > 4) {
				assertEquals(me + " " + Text.get(0, 73) + " ", name);
				assertEquals(race.formatTime(Race.elapsedTime), time);
				continue;
			}

			assertEquals("place " + place, race.formatTime(times[next]), time);
			boolean named = false;
			for (int i = 0; i < 7; i++) {
				// A row counts only when both name and time belong to the same rival.
				named |= name.equals(place + " " + rivals.active[i].info.name) && rivals.active[i].finishTime == times[next];
			}

			assertTrue(name, named);
			next++;
		}
	}
}
