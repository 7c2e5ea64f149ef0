/*
 * Drives the game through Phone: a mistyped key sequence must leave saved records and menu entries
 * locked, while unlockAll must set every record byte, open every listed entry and give a quick
 * race's garage all five cars.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnlockTest {
	@Test
	public void keys2319InTheMenusOpenEverythingAndAreSaved() throws Exception {
		Phone.start();
		// a wrong key in the middle breaks the sequence
		for (int key : new int[] {50, 51, 52, 49, 57}) {
			Phone.tap(key);
		}

		// Record 1 keeps its single set byte, so the broken sequence saved nothing.
		assertArrayEquals(new byte[] {0, 1, 0, 0, 0}, Phone.record(1));
		assertFalse(Phone.open(27));
		assertFalse(Phone.open(50));

		Phone.unlockAll();
		assertArrayEquals(new byte[] {1, 1, 1, 1, 1}, Phone.record(1));
		assertArrayEquals(new byte[] {1, 1, 1}, Phone.record(2));
		assertArrayEquals(new byte[] {1, 1, 1, 1}, Phone.record(3));
		assertArrayEquals(new byte[] {1, 1, 1, 1, 1}, Phone.record(4));
		for (int id : new int[] {27, 41, 42, 43, 49, 50, 51, 52, 53}) {
			assertTrue("entry " + id, Phone.open(id));
		}

		// the garage of a quick race takes every car
		Phone.choose(0);
		Phone.choose(1);
		// The garage field is read only once state 2 is reached.
		assertEquals(2, Phone.state());
		Tracks garage = (Tracks) Phone.field("garage");
		for (int car = 0; car < 5; car++) {
			assertTrue("car " + car, garage.isUnlocked(car));
		}
	}
}
