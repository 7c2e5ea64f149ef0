import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** Job 4: seven rivals, three laps, the HUD position, the ranked results, top three, the record. */
public class RaceModeTest {
	@Test
	public void driverRacesSevenRivalsOverThreeLapsAndSetsTheRecord() throws Exception {
		GameCanvas game = Phone.start();
		Phone.unlockAll(); // city 3, whose default record the starter car beats
		Race race = Phone.quickRace(1, 0, 2);
		RivalSet rivals = (RivalSet) Phone.get(race, "rivals");
		assertEquals(7, rivals.active.length);
		Set<Integer> places = new TreeSet<Integer>();
		Phone.run(race, true, 5000, () -> {
			if (Race.elapsedTime > 0) {
				places.add(race.currentPosition);
			}
		});
		assertTrue("places on the HUD " + places, places.size() > 1);
		assertEquals(3, Race.lapsTotal);
		assertEquals(3, Phone.car(race).lapNumber);
		assertTrue(race.currentPosition <= 3);
		assertTrue(race.isCleared());
		assertTable(race, rivals);
		assertTrue(Race.elapsedTime < 400000);
		assertEquals(Race.elapsedTime, game.bestScores[2]);
		assertEquals(Race.elapsedTime, Phone.recordInt(8, 2));
		Phone.exit();

		Race idle = Phone.quickRace(1, 3, 0); // no key held: it never steers
		Phone.run(idle, false, 6000, null);
		assertTrue("place " + idle.currentPosition, idle.currentPosition > 3);
		assertFalse(idle.isCleared());
		assertTable(idle, (RivalSet) Phone.get(idle, "rivals"));
		assertEquals(201000, game.bestScores[0]);
		assertEquals(201000, Phone.recordInt(8, 0));
	}

	/**
	 * What the results table reads place by place: the player at its place, the rival slots in
	 * order around it (slot place - 1 above it, place - 2 below). Names set, times rising.
	 */
	private static void assertTable(Race race, RivalSet rivals) {
		int me = race.currentPosition;
		int last = 1;
		for (int place = 1; place <= 8; place++) {
			int time = Race.elapsedTime;
			if (place != me) {
				Rival rival = rivals.active[place - (place < me ? 1 : 2)];
				assertTrue(rival.info.name.length() > 0);
				time = rival.targetTime;
			}

			assertTrue("place " + place + " at " + time + ", after " + last, time >= last);
			last = time;
		}
	}
}
