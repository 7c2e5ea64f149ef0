import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mascotcapsule.micro3d.v3.AffineTrans;

import org.junit.Test;

public class RivalRulesTest {
	/**
	 * A race in the first city: the player starts last behind the grid and stays last while backing
	 * over the start line, the traffic keeps its lane, and the player's model is drawn at the
	 * player's car although the far cars drawn before it move the renderer's point.
	 */
	@Test
	public void playerStartsBehindTheGridAndBackingOverTheLineKeepsItLast() throws Exception {
		Phone.start();
		Race race = Phone.quickRace(1, 0, 0);
		Car car = Phone.car(race);
		RivalSet rivals = (RivalSet) Phone.get(race, "rivals");
		for (int i = 0; i < 7; i++) {
			// Compared in 1/256 of a segment: every one of the seven racers starts ahead of the
			// player.
			assertTrue("racer " + i, rivals.active[i].segmentPos * 256 + rivals.active[i].sub > car.distance * 256 / Track.SEGMENT);
		}

		AffineTrans model = (AffineTrans) Phone.get(Phone.get(race, "carModel"), "place");
		Phone.press(Phone.DOWN);
		// DOWN held for 90 frames backs the car over the start line.
		for (int f = 0; f < 90; f++) {
			Phone.frames(1);
			assertEquals("8", Phone.at(114, 2));
			assertFalse(Phone.drawn.toString().contains(Text.get(0, 40) + "@"));
			// Entries from index 7 of all are past the seven racers; each must keep lane −7.
			for (int i = 7; i < rivals.all.length; i++) {
				assertEquals(-7, rivals.all[i].lane);
			}

			// The model's translation must equal the car's position on every frame.
			assertTrue(model.m03 == car.position.x && model.m13 == car.position.y && model.m23 == car.position.z);
		}

		Phone.release(Phone.DOWN);
		// A negative lapProgress with lap 0 means the car is behind the line.
		assertTrue(car.lapProgress < 0 && car.lapNumber == 0);
	}
}
