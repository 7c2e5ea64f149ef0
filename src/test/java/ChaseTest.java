import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: one suspect, the aim, 40 locked frames an arrest, seven clear, the 60-second clock. */
public class ChaseTest {
	@Test
	public void sevenArrestsOfFortyLockedFramesClearAndTheClockFailsIt() throws Exception {
		Phone.start();
		Phone.unlockAll(); // opens the chase
		Race chase = Phone.quickRace(3, 0, 0);
		assertEquals(27, chase.mode);
		RivalSet suspects = (RivalSet) Phone.get(chase, "rivals");
		assertEquals(1, suspects.active.length);
		int[] locked = {0, 0}; // frames in the aim since the last arrest, arrests
		Phone.run(chase, true, 3000, () -> {
			if (suspects.active[0].highlighted) {
				locked[0]++;
			}

			if (chase.wins != locked[1]) {
				assertEquals(++locked[1], chase.wins);
				assertTrue("arrest " + locked[1] + " after " + locked[0] + " locked frames", locked[0] >= 40);
				locked[0] = 0;
			}
		});
		assertEquals(7, chase.wins);
		assertTrue(chase.isCleared());
		Phone.exit();

		Race braking = Phone.quickRace(3, 3, 1);
		Phone.press(Phone.DOWN); // held all along: the suspect is never caught
		Phone.run(braking, false, 1000, () -> assertEquals(0, braking.wins));
		Phone.release(Phone.DOWN);
		assertTrue(Race.elapsedTime >= Race.timeLimit);
		assertFalse(braking.isCleared());
	}
}
