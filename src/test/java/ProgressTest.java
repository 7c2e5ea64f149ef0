import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class ProgressTest {
	/** Job 12: a first start writes the defaults; what is changed is saved, and the next start reads it back. */
	@Test
	public void progressSurvivesClosingAndStartingAgain() throws Exception {
		Phone.boot();
		Phone.frames(25);
		// On an empty store, the first start writes all eight records before reaching the sound
		// question (69).
		assertEquals(69, Phone.state());
		for (int id = 1; id <= 8; id++) {
			assertNotNull(Phone.record(id));
		}

		// Record 1 holds the default owned cars; the same array shows up as ownedCars at the end
		// of the test.
		assertArrayEquals(new byte[] {0, 1, 0, 0, 0}, Phone.record(1));
		Phone.tap(Phone.SOFT_LEFT);
		Phone.tap(Phone.FIRE);
		Phone.unlockAll();
		// the career's third stage, left from its race by the pause menu
		Phone.choose(1);
		Phone.choose(2);
		Phone.frames(3);
		Phone.tap(Phone.FIRE);
		Phone.leaveRace();
		// choose(2) picked stage 2, so the saved step must be the first step of that stage's
		// range.
		int step = ((int[][]) Phone.field("stageRanges"))[2][0];
		assertEquals(step, Phone.field("stageStep"));
		// records, as races report them: a race in city 1, a time attack in city 2, a chase in city 3
		Phone.game.handleResult(0, 25, 150000, false);
		Phone.game.handleResult(1, 26, 160000, false);
		Phone.game.handleResult(2, 27, 20000, false);
		// sound: on at the question, then off in the options; last, control layout 1
		Phone.choose(2);
		Phone.choose(0);
		Phone.choose(1);
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.SOFT_LEFT);
		Phone.tap(Phone.SOFT_LEFT);
		assertArrayEquals(new byte[] {1, 1, 1, 1, 1}, Phone.record(1));
		assertEquals(0, Phone.record(5)[8]);
		// exit, yes: the game closes
		Phone.choose(3);
		Phone.tap(Phone.FIRE);
		// The held frame thread must run to see that the loop has ended.
		Phone.letGo();
		Phone.frameThread.join(2000);
		assertFalse(Phone.frameThread.isAlive());

		// the phone starts the MIDlet again, on the same record store
		Asphalt3D first = Asphalt3D.instance;
		// Phone.game still points at the old canvas, so the new one is read through Phone.get
		// rather than Phone.field.
		GameCanvas game = restart();
		assertFalse(first == Asphalt3D.instance);
		assertEquals(69, ((Short) Phone.get(game, "state")).intValue());
		for (String name : new String[] {"ownedCars", "openCities", "openModes", "openStages"}) {
			for (boolean open : (boolean[]) Phone.get(game, name)) {
				assertEquals(name, true, open);
			}
		}

		assertEquals(0, GameCanvas.gameSound);
		assertEquals("the control layout chosen last", 1, GameCanvas.controlType);
		assertEquals(2, Phone.get(game, "currentStage"));
		assertEquals(step, Phone.get(game, "stageStep"));
		assertEquals(150000, game.raceRecords[0]);
		assertEquals(160000, game.timeAttackRecords[1]);
		assertEquals(20000, game.chaseRecords[2]);

		// a first save cut short after making the store: the next start keeps the defaults
		javax.microedition.rms.RecordStore.deleteRecordStore("AUGT3D");
		javax.microedition.rms.RecordStore.openRecordStore("AUGT3D", true).closeRecordStore();
		game = restart();
		assertArrayEquals(new boolean[] {false, true, false, false, false}, (boolean[]) Phone.get(game, "ownedCars"));
		assertArrayEquals(new boolean[] {true, false, false, false, false}, (boolean[]) Phone.get(game, "openStages"));
	}

	/** The phone starts the MIDlet again, on the same record store: its canvas, once at the sound question. */
	private static GameCanvas restart() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		GameCanvas game = (GameCanvas) Phone.get(Asphalt3D.instance, "canvas");
		// Polls up to 300 × 20 ms = 6 s for the sound question. It returns even if that is never
		// reached, so the caller's state check fails instead.
		for (int i = 0; i < 300 && ((Short) Phone.get(game, "state")).intValue() != 69; i++) {
			Thread.sleep(20);
		}

		return game;
	}
}
