/*
 * Runs two time attacks with the car three steps right of the starter in the first city. The first
 * is steered by Driver and must clear below the goal and store its time, in memory and in record
 * 6. The second runs with no key held, ends above the goal and must leave that record alone. A
 * check after each frame watches the four splitTimes slots for writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: no rivals, split times at the checkpoints, the goal time, the record. */
public class TimeAttackTest {
	@Test
	public void splitsAtCheckpointsClearedBelowTheGoalAndRecordKept() throws Exception {
		GameCanvas game = Phone.start();
		Phone.unlockAll(); // the fastest car, which beats the city's default record
		Race race = Phone.quickRace(2, 3, 0);
		assertEquals(26, race.mode);
		assertNull(Phone.get(race, "rivals"));
		// Goals are indexed by car, then by difficulty minus one.
		int goal = ((int[][]) Phone.get(race, "goalTimes"))[Race.carIndex][race.difficulty - 1];
		assertEquals(race.formatTime(goal), Phone.get(race, "goalTimeText"));
		short[] checkpoints = ((Stage) Phone.get(race, "stage")).checkpoints;
		int[] splits = (int[]) Phone.get(race, "splitTimes");
		// The clone keeps the last value seen, so a slot that differs was written this frame.
		int[] seen = splits.clone();
		int[] count = {0};
		Car car = Phone.car(race);
		Phone.run(race, true, 4000, () -> {
			for (int k = 0; k < 4; k++) {
				if (splits[k] != seen[k]) {
					// Slots must be written in the order 0, 1, 2, 3 again and again; 12 writes at
					// the end means each slot was written three times.
					assertEquals(count[0]++ % 4, k);
					assertEquals(checkpoints[k], car.lapProgress);
					// Within a lap each split is later than the one before it; slot 0 only has to
					// be above zero.
					assertTrue(splits[k] > (k == 0 ? 0 : splits[k - 1]));
					seen[k] = splits[k];
				}
			}
		});
		assertEquals(12, count[0]);
		assertTrue(Race.elapsedTime + " under " + goal, Race.elapsedTime < goal);
		assertTrue(race.isCleared());
		int best = Race.elapsedTime;
		assertTrue(best < 190000);
		assertEquals(best, game.timeAttackRecords[0]);
		assertEquals(best, Phone.recordInt(6, 0));
		Phone.exit();

		race = Phone.quickRace(2, 3, 0); // no key held: slower than the goal
		Phone.run(race, false, 6000, null);
		assertTrue(Race.elapsedTime > goal);
		assertFalse(race.isCleared());
		assertEquals(best, game.timeAttackRecords[0]);
		assertEquals(best, Phone.recordInt(6, 0));
	}
}
