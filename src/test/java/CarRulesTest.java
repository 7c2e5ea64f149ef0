import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarRulesTest {
	/**
	 * A time attack in the first city with the starter car: reversing over the start line warns
	 * and counts no lap, a wall costs speed and counts, speed passes maxSpeed only while boosting,
	 * and the lap counts once when the line is crossed forward.
	 */
	@Test
	public void wallsLapsWrongWayAndTopSpeed() throws Exception {
		Phone.start();
		Race race = Phone.quickRace(2, 0, 0);
		Car car = Phone.car(race);
		Phone.frames(45);
		Phone.press(Phone.DOWN);
		Phone.frames(40);
		// back over the line, the lap has not begun
		assertTrue((car.flags & Car.FLAG_REVERSE) != 0 && car.warning && car.lapProgress == -1 && car.lapNumber == 0);
		Phone.release(Phone.DOWN);
		Phone.frames(60);
		assertFalse(car.warning);
		assertEquals(0, car.lapNumber);

		Phone.press(Phone.LEFT);
		int before = 0;
		// before keeps the speed of the frame before the crash, so the assert below sees what the
		// wall took off.
		for (int f = 0; (car.flags & Car.FLAG_CRASH) == 0; f++) {
			assertTrue("a wall within 200 frames", f < 200);
			before = car.speed;
			Phone.frames(1);
		}

		Phone.release(Phone.LEFT);
		assertTrue(car.speed < before && car.spinCount > 0);

		Driver driver = new Driver();
		int fastest = 0;
		boolean boosted = false;
		// Runs until 5 segments into lap 1, past the line, so the lap count has settled.
		for (int f = 0; car.lapNumber == 0 || car.lapProgress < 5; f++) {
			assertTrue("a lap within 2000 frames", f < 2000);
			driver.frame(car);
			// Top speed counts only frames without a boost or its flash; boosted frames only have
			// to pass maxSpeed.
			if (car.boostCharges == 0 && car.flashFrames == 0) {
				fastest = Math.max(fastest, car.speed);
			} else {
				boosted |= car.speed > car.maxSpeed;
			}
		}

		assertEquals(1, car.lapNumber);
		assertTrue(fastest + " " + car.maxSpeed + " " + boosted, fastest <= car.maxSpeed && boosted);
	}
}
