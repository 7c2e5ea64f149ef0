import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RivalRulesTest {
	/**
	 * A race the player loses by never steering: the racers stay in race order, each finisher's
	 * time is the race time when it crossed the line for the last time. Then a chase: an arrested
	 * suspect comes back ahead of the car.
	 */
	@Test
	public void racersKeepOrderAndTimesAndSuspectsComeBackAhead() throws Exception {
		GameCanvas game = Phone.start();
		Phone.unlockAll();

		Race race = Phone.quickRace(1, 0, 0);
		RivalSet rivals = (RivalSet) Phone.get(race, "rivals");
		int finished = 0;
		java.util.Hashtable<Rival, Integer> places = new java.util.Hashtable<Rival, Integer>();
		while (Race.finishFrames == 0) {
			for (int i = 0; i < 7; i++) {
				places.put(rivals.active[i], rivals.active[i].segmentPos * 256 + rivals.active[i].sub);
			}

			// the frame sorts the racers by where they stood as it began, then moves them
			Phone.frames(1);
			for (int i = 0; i < 7; i++) {
				Rival rival = rivals.active[i];
				if (rival.progress >= Rival.rivalThreshold && i == finished) {
					// the clock moves 83 ms as the frame is drawn, after the rivals moved
					assertEquals(Race.elapsedTime - 83, rival.targetTime);
					finished++;
				}

				assertTrue(i <= finished || places.get(rivals.active[i - 1]) >= places.get(rival));
			}
		}

		assertTrue(finished > 3 && race.currentPosition > 3 && !race.isCleared());
		while (game.race == race) {
			Phone.tap(Phone.DOWN);
			Phone.tap(Phone.FIRE);
		}

		Phone.tap(Phone.SOFT_LEFT);
		race = Phone.quickRace(3, 0, 0);
		Car car = Phone.car(race);
		Rival suspect = ((RivalSet) Phone.get(race, "rivals")).active[0];
		Driver driver = new Driver();
		while (race.wins == 0) {
			driver.frame(car);
		}

		driver.frame(car);
		assertTrue(suspect.active && suspect.segmentPos > car.lapProgress + car.lapNumber * car.track.lapLength);
	}
}
