import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the city test ends in a race: it runs last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GarageTest {
	/**
	 * Both tests share one phone, so the second starts wherever the first left it.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/** From the main menu: quick race, race mode, the garage. */
	private static Tracks garage() throws Exception {
		// Up to six soft-left taps reach the main menu, state 1, from wherever the last test
		// stopped.
		for (int i = 0; i < 6 && Phone.state() != 1; i++) {
			Phone.tap(Phone.SOFT_LEFT);
		}

		Phone.choose(0);
		Phone.choose(1);
		assertEquals(2, Phone.state());
		return (Tracks) Phone.field("garage");
	}

	/** Job 8: five cars in a ring, each with its own name and specs; only an owned one is taken. */
	@Test
	public void garageShowsFiveCarsAndTakesOnlyAnOwnedOne() throws Exception {
		Tracks garage = garage();
		assertEquals(Tracks.CAR_STARTER, garage.selected);
		HashSet<String> seen = new HashSet<String>();
		for (int i = 0; i < 5; i++) {
			// add is false on a repeat, so each of the five cars needs its own name and specs.
			assertTrue(seen.add(garage.getCarName() + Arrays.toString(Tracks.specs[garage.selected])));
			assertNotNull(((Object[]) Phone.field("carLogos"))[garage.selected]);
			Phone.tap(Phone.RIGHT);
		}

		// Five steps right come back to the starter: the cars form a ring.
		assertEquals(Tracks.CAR_STARTER, garage.selected);
		Phone.tap(Phone.LEFT);
		Phone.tap(Phone.LEFT);
		// (1 + 3) % 5 = 4: two steps left from car 1 reach car 4.
		assertEquals((Tracks.CAR_STARTER + 3) % 5, garage.selected);
		Phone.tap(Phone.FIRE);
		// Car 4 is not owned, so FIRE stays in the garage. Two steps right return to the starter,
		// which is taken.
		assertEquals(2, Phone.state());
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.FIRE);
		assertEquals(4, Phone.state());
	}

	/** Job 9: the locked cities 42 and 43 can't be reached, and city 41 leads to its race. */
	@Test
	public void garageThenCitySkipsLockedCities() throws Exception {
		garage();
		Phone.tap(Phone.FIRE);
		assertEquals(4, Phone.state());
		Phone.tap(Phone.RIGHT);
		// The cursor stays on 0 both ways, since cities 42 and 43 are locked.
		assertEquals(0, ((Short) Phone.field("cursor")).intValue());
		Phone.tap(Phone.LEFT);
		assertEquals(0, ((Short) Phone.field("cursor")).intValue());
		Phone.tap(Phone.FIRE);
		// State 67 is the race info, and city 41 is difficulty 1.
		assertEquals(67, Phone.state());
		assertEquals(1, Phone.game.race.difficulty);
	}
}
