import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
	@Test
	public void stagesRaceByRaceOpenTheirRewardsAndEndTheGame() throws Exception {
		Phone.start();
		// Career gives state 21, the stage list. Only the first stage, item 49, is open.
		Phone.choose(1);
		assertEquals(21, Phone.state());
		assertTrue(Phone.open(49));
		assertFalse(Phone.open(50));

		// stage 1 holds one race: its win completes the stage
		Phone.choose(0);
		enter(25, 1, Tracks.CAR_STARTER);
		// Group 3 means the stage is complete; below, 1 is the next race and 2 is a failed race.
		assertEquals(3, finish(true));
		pick(1);
		assertEquals(68, Phone.state());
		assertEquals(1, Phone.record(2)[1]);
		assertEquals(1, Phone.record(1)[Tracks.CAR_REWARD_1]);
		// The first stage's win opens city 42 and the next stage, item 50.
		assertEquals(1, Phone.record(4)[1]);
		assertTrue(Phone.open(42));
		assertTrue(Phone.open(50));

		// stage 2, race 1: next race leads to race 2's info
		Phone.tap(Phone.FIRE);
		assertEquals(1, Phone.state());
		Phone.choose(1);
		Phone.choose(1);
		enter(25, 2, Tracks.CAR_REWARD_1);
		assertEquals(1, finish(true));
		pick(1);
		assertEquals(2, Phone.field("stageStep"));
		enter(26, 1, Tracks.CAR_REWARD_1);

		// a failed race offers retry, the same race again, or exit, back to the stage list
		assertEquals(2, finish(false));
		pick(0);
		enter(26, 1, Tracks.CAR_REWARD_1);
		assertEquals(2, Phone.field("stageStep"));
		assertEquals(2, finish(false));
		pick(1);
		// The second row after a failure is exit, back to the stage list.
		assertEquals(21, Phone.state());

		// another stage asks first: no leaves it, yes opens it
		Phone.choose(0);
		assertEquals(66, Phone.state());
		// Soft left is no: the current stage and its step stay as they were.
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(21, Phone.state());
		assertEquals(1, Phone.field("currentStage"));
		assertEquals(2, Phone.field("stageStep"));
		Phone.choose(0);
		Phone.tap(Phone.FIRE);
		enter(25, 1, Tracks.CAR_STARTER);
		// Yes switches to the new stage.
		assertEquals(0, Phone.field("currentStage"));

		Phone.leaveRace();
		Phone.choose(1);
		assertEquals(21, Phone.state());

		// every stage opened, the last one's races in order end with the ending screen
		Phone.unlockAll();
		Phone.choose(4);
		// The last stage's four races as {mode, city}; only the fourth win completes the stage,
		// and then state 59 ends the game.
		int[][] last = {{27, 1}, {25, 2}, {25, 3}, {27, 2}};
		for (int i = 0; i < last.length; i++) {
			enter(last[i][0], last[i][1], Tracks.CAR_REWARD_4);
			assertEquals(i < 3 ? 1 : 3, finish(true));
			pick(1);
		}

		assertEquals(59, Phone.state());
	}

	/** From the stage info, past the help bar into the race, checking what it is. */
	private static void enter(int mode, int city, int car) throws Exception {
		Phone.frames(3);
		assertEquals(67, Phone.state());
		Race race = Phone.game.race;
		assertEquals(mode, race.mode);
		assertEquals(city, race.difficulty);
		assertEquals(car, Race.carIndex);
		Phone.tap(Phone.FIRE);
		assertEquals(7, Phone.state());
	}

	/** Drives (or only lets the car run) to the results menu; returns its group. */
	private static int finish(boolean steer) throws Exception {
		Race race = Phone.game.race;
		Car car = Phone.car(race);
		Driver driver = new Driver();
		// 9000 frames at most; a finishFrames of 30 means the results menu is up.
		for (int i = 0; i < 9000 && Race.finishFrames < 30; i++) {
			if (steer) {
				driver.frame(car);
			} else {
				Phone.frames(1);
			}
		}

		driver.stop();
		// Only a steered car clears the race; left to run, it fails.
		assertEquals(steer, race.isCleared());
		return race.menuGroup;
	}

	private static void pick(int row) throws Exception {
		for (int i = 0; i < row; i++) {
			// The row is reached by taps of DOWN, then FIRE takes it.
			Phone.tap(Phone.DOWN);
		}

		Phone.tap(Phone.FIRE);
	}
}
