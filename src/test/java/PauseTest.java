import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
	@Test
	public void softKeysPauseTheRaceAndItsMenuActs() throws Exception {
		// Plays one quick race and walks its pause menu. Each section starts from the row the last
		// one left selected, so the counts of UP and DOWN taps depend on that order.
		// Race.elapsedTime is static and is read before and after ten frames to show that a pause
		// stops the clock. Whether the restart and main menu rows ask first is read from a state
		// that stays put after FIRE. The last section lets the held frame thread run so that
		// loopState 0 can end it. It then waits up to 2000 ms and checks that the emulator no
		// longer has a context for the MIDlet.
		Phone.start();
		Race race = Phone.quickRace(1, 0, 0);
		Phone.frames(50);
		Phone.tap(Phone.SOFT_LEFT);
		assertTrue(race.paused);
		int time = Race.elapsedTime;
		Phone.frames(10);
		assertEquals(time, Race.elapsedTime);

		// resume (row 0)
		Phone.tap(Phone.FIRE);
		assertFalse(race.paused);
		Phone.frames(10);
		assertTrue(Race.elapsedTime > time);

		// sound (row 2) and the controls page (row 3)
		Phone.tap(Phone.SOFT_RIGHT);
		assertTrue(race.paused);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		// The menu opens on row 0, so two DOWN taps reach row 2.
		assertEquals(2, race.menuSelect);
		Phone.tap(Phone.FIRE);
		// Phone.start answered sound off, so this FIRE turns it on.
		assertEquals(1, GameCanvas.gameSound);
		Phone.tap(Phone.DOWN);
		// FIRE on row 3 opens the controls page, and the next FIRE sets layout 1, which the
		// running race's inputMode follows.
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.FIRE);
		assertEquals(1, GameCanvas.controlType);
		assertEquals(1, race.inputMode);
		Phone.tap(Phone.FIRE);
		assertEquals(0, GameCanvas.controlType);
		Phone.tap(Phone.SOFT_LEFT);
		assertTrue(race.paused);

		// restart (row 1) asks: the confirm key restarts the same race
		Phone.tap(Phone.UP);
		Phone.tap(Phone.UP);
		assertEquals(1, race.menuSelect);
		// FIRE only asks: the race object is the same and still paused.
		Phone.tap(Phone.FIRE);
		assertSame(race, Phone.game.race);
		assertTrue(race.paused);
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(67, Phone.state());
		assertNotSame(race, Phone.game.race);
		// The new race keeps mode 25, difficulty 1 and the starter car that quickRace(1, 0, 0)
		// chose.
		assertEquals(25, Phone.game.race.mode);
		assertEquals(1, Phone.game.race.difficulty);
		assertEquals(Tracks.CAR_STARTER, Race.carIndex);

		// main menu (row 4) asks, then returns to the main menu
		Phone.tap(Phone.FIRE);
		assertEquals(7, Phone.state());
		Phone.frames(50);
		Phone.tap(Phone.SOFT_LEFT);
		for (int i = 0; i < 4; i++) {
			Phone.tap(Phone.DOWN);
		}

		// Row 4 asks first, so the race state 7 holds until SOFT_LEFT confirms.
		Phone.tap(Phone.FIRE);
		assertEquals(7, Phone.state());
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(1, Phone.state());
		assertNull(Phone.game.race);

		// exit game (row 5, above row 0) asks, then ends the game loop and the MIDlet
		Phone.quickRace(1, 0, 0);
		Phone.frames(50);
		Phone.tap(Phone.SOFT_LEFT);
		// UP from row 0 wraps to row 5.
		Phone.tap(Phone.UP);
		Phone.tap(Phone.FIRE);
		assertEquals((byte) 2, Phone.field("loopState"));
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals((byte) 0, Phone.field("loopState"));
		// Phone.hold left the frame thread suspended; it must run again to see loopState 0 and
		// leave its loop.
		Phone.letGo();
		Phone.frameThread.join(2000);
		assertFalse(Phone.frameThread.isAlive());
		assertNull(MIDletBridge.getMIDletContext(Asphalt3D.instance));
	}
}
