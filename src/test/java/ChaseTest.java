import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: one suspect, the aim, seven arrests clear (the 60-second clock: QuickRaceTest). */
public class ChaseTest {
	@Test
	public void sevenArrestsByTheAimEachSuspectBackAheadBeyondTheLock() throws Exception {
		Phone.start();
		Phone.unlockAll(); // opens the chase
		Race chase = Phone.quickRace(3, 0, 0);
		assertEquals(27, chase.mode);
		RivalSet suspects = (RivalSet) Phone.get(chase, "rivals");
		assertEquals(1, suspects.active.length);
		Rival suspect = suspects.active[0];
		Car car = Phone.car(chase);
		// the aim as the race counts it: 40 at first, one down each frame in the cross and one up
		// out of it (40 at most); below 0 an arrest, and 0 again. Then frames since the arrest.
		int[] aim = {40, 0, -1};
		Phone.run(chase, true, 3000, () -> {
			// After the finish the counts stop changing.
			if (Race.finishFrames > 0) {
				return;
			}

			// Only the first frame after an arrest is checked.
			if (aim[2] >= 0 && ++aim[2] == 1) {
				// the frame after an arrest: the suspect is back ahead, out of the 2000-unit lock
				long dx = suspect.position.x - car.position.x;
				long dz = suspect.position.z - car.position.z;
				// 4000000 is 2000 squared, the lock distance, compared without a square root.
				assertTrue(suspect.active && !suspect.highlighted && dx * dx + dz * dz > 4000000);
				// The suspect's progress is compared with the car's whole progress, laps included.
				assertTrue(suspect.segmentPos > car.lapProgress + car.lapNumber * car.track.lapLength);
			}

			aim[0] = suspect.highlighted ? aim[0] - 1 : Math.min(40, aim[0] + 1);
			if (aim[0] < 0) {
				aim[0] = 0;
				aim[1]++;
				aim[2] = 0;
			}

			assertEquals(aim[1], chase.arrests);
		});
		assertEquals(7, chase.arrests);
		assertTrue(chase.isCleared());
		assertFalse(Race.elapsedTime >= Race.timeLimit);
	}
}
