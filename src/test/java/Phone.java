import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game the way the phone does (the MIDlet under MicroEmulator's Headless, memory record
 * store), then holds the game's frame thread at its frame wait so a test runs the frames itself.
 */
final class Phone {
	/**
	 * Key codes given to the display's keyPressed; the negative ones are the navigation and soft
	 * keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static GameCanvas game;
	static Thread frameThread;
	static Image screen;
	static Graphics graphics;
	/** The strings the last frame drew, each as "text@x,y". */
	static Vector<String> drawn = new Vector<String>();

	static GameCanvas boot() throws Exception {
		// Headless.main runs the emulator and does not return, so it gets its own daemon thread,
		// which cannot keep the JVM alive after the tests.
		Thread phone = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--logCallLocation", "false", "--propertiesjad", "Race3D.jad", "Asphalt3D"});
			}
		};
		phone.setDaemon(true);
		phone.start();
		// Display.getDisplay is not thread-safe while the game makes its first one: wait for the canvas
		java.lang.reflect.Field canvas = Asphalt3D.class.getDeclaredField("canvas");
		canvas.setAccessible(true);
		// Polls up to 500 × 20 ms = 10 s. findFrameThread may still return null before
		// GameCanvas.run has started, so it keeps trying.
		for (int i = 0; i < 500 && frameThread == null; i++) {
			Thread.sleep(20);
			if (Asphalt3D.instance != null && canvas.get(Asphalt3D.instance) != null) {
				game = (GameCanvas) canvas.get(Asphalt3D.instance);
				frameThread = findFrameThread();
			}
		}

		// From here the game's own thread draws nothing more; only frames() moves the game
		// forward.
		hold();
		// The off-screen screen is 128×160, and the coordinates the tests read (such as 114,2 and
		// 124,y) are on it.
		J2SEMutableImage image = new J2SEMutableImage(128, 160);
		java.awt.Graphics2D awt = (java.awt.Graphics2D) image.getImage().getGraphics();
		awt.setClip(0, 0, 128, 160);
		screen = image;
		// Each drawString is recorded, so at() can find text by the x, y it was drawn at.
		graphics = new J2SEDisplayGraphics(awt, image) {
			public void drawString(String text, int x, int y, int anchor) {
				drawn.add(text + "@" + x + "," + y);
				super.drawString(text, x, y, anchor);
			}
		};
		return game;
	}

	/** Boots, answers the sound question with sound off, and passes the title: the main menu. */
	static GameCanvas start() throws Exception {
		boot();
		frames(25);
		tap(SOFT_RIGHT);
		tap(FIRE);
		return game;
	}

	/**
	 * The frame thread is the one with GameCanvas.run on its stack. getAllStackTraces is a
	 * snapshot, so a thread that has not reached run yet is missed.
	 */
	private static Thread findFrameThread() {
		java.util.Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
		for (Thread thread : stacks.keySet()) {
			for (StackTraceElement element : stacks.get(thread)) {
				if (element.getClassName().equals("GameCanvas") && element.getMethodName().equals("run")) {
					return thread;
				}
			}
		}

		return null;
	}

	/** Suspends the frame thread where it waits between frames, never inside one. */
	@SuppressWarnings("deprecation")
	static void hold() throws InterruptedException {
		// Suspend, then look at the stack. Keep the thread only if it sits in yield called
		// straight from run, that is between frames. Otherwise resume it and try again 1 ms later,
		// up to 5000 times. Holding it inside a frame would leave game state half updated while
		// the test thread runs frames.
		for (int i = 0; i < 5000; i++) {
			frameThread.suspend();
			StackTraceElement[] stack = frameThread.getStackTrace();
			if (stack.length > 1 && stack[0].getMethodName().equals("yield") && stack[1].getMethodName().equals("run")) {
				return;
			}

			frameThread.resume();
			Thread.sleep(1);
		}

		throw new AssertionError("the frame thread never waits between frames");
	}

	/** Lets the frame thread run on, as when the phone runs the game by itself. */
	@SuppressWarnings("deprecation")
	static void letGo() {
		frameThread.resume();
	}

	/**
	 * Frames run on the test thread. drawn is cleared between the update and the paint, so it
	 * holds only the strings of the last paint.
	 */
	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			game.updateFrame();
			drawn.clear();
			game.paintFrame(graphics);
		}
	}

	/** The string the last frame drew at x, y, or null. */
	static String at(int x, int y) {
		// The first string whose position ends exactly in "@x,y" wins.
		String place = "@" + x + "," + y;
		for (String text : drawn) {
			if (text.endsWith(place)) {
				return text.substring(0, text.length() - place.length());
			}
		}

		return null;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Asphalt3D.instance).getDisplayAccess();
	}

	/** Presses a key through the phone and waits until the canvas has it. */
	static void press(int key) throws InterruptedException {
		display().keyPressed(key);
		delivered();
	}

	static void release(int key) throws InterruptedException {
		display().keyReleased(key);
		delivered();
	}

	/** The phone hands keys to the canvas in order on its event thread: waits until it is past this one. */
	private static void delivered() throws InterruptedException {
		// Runnables given to callSerially run after the events already queued, so the key has
		// reached the canvas once the latch opens. The wait fails after 10 s.
		CountDownLatch latch = new CountDownLatch(1);
		Display.getDisplay(Asphalt3D.instance).callSerially(latch::countDown);
		org.junit.Assert.assertTrue("key delivered", latch.await(10, TimeUnit.SECONDS));
	}

	/** A key pressed and let go, then frames for the game to act on it. */
	static void tap(int key) throws InterruptedException {
		press(key);
		release(key);
		// Four frames give the game time to act on the key. Tests that need a single frame use
		// press, release and updateFrame themselves.
		frames(4);
	}

	static int state() throws Exception {
		return ((Short) field("state")).intValue();
	}

	static Object field(String name) throws Exception {
		java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(game);
	}

	/** The keys 2, 3, 1, 9 typed in a menu: everything opens. */
	static void unlockAll() throws InterruptedException {
		int[] keys = {50, 51, 49, 57};
		for (int i = 0; i < keys.length; i++) {
			tap(keys[i]);
		}
	}

	/** Moves the menu cursor down to the entry at position, then the confirm key. */
	static void choose(int position) throws Exception {
		// At most eight steps down. If the cursor never reaches the position, FIRE still confirms
		// whatever entry is selected.
		for (int i = 0; i < 8 && ((Short) field("cursor")).intValue() != position; i++) {
			tap(DOWN);
		}

		tap(FIRE);
	}

	/**
	 * From the main menu: quick race, the mode (0 random, 1 race, 2 time attack, 3 chase), the
	 * car in the garage (steps right from the starter), the city (steps right), and on past the
	 * help bar into the race.
	 */
	static Race quickRace(int mode, int carSteps, int citySteps) throws Exception {
		choose(0);
		choose(mode);
		for (int i = 0; i < carSteps; i++) {
			tap(RIGHT);
		}

		tap(FIRE);
		for (int i = 0; i < citySteps; i++) {
			tap(RIGHT);
		}

		tap(FIRE);
		// After the city the help bar shows (state 6) and reaches 67 within three frames; the last
		// FIRE starts the race.
		frames(3);
		tap(FIRE);
		return game.race;
	}

	static Car car(Race race) throws Exception {
		return (Car) get(race, "car");
	}

	/** A record of the game's record store, as saveGame wrote it. */
	static byte[] record(int id) throws Exception {
		// false opens the store only if it already exists, so this throws when nothing has been
		// saved yet. Record ids start at 1.
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("AUGT3D", false);
		byte[] data = store.getRecord(id);
		store.closeRecordStore();
		return data;
	}

	/** Whether the menu entry with this id is enabled. */
	static boolean open(int id) throws Exception {
		// Each row is {id, enabled flag}; an id that is not there fails the test.
		short[][] menu = (short[][]) field("menuEntries");
		for (int i = 0; i < menu.length; i++) {
			if (menu[i][0] == id) {
				return menu[i][1] == 1;
			}
		}

		throw new AssertionError("no entry " + id);
	}

	/** A private field of one of the game's objects, for checking. */
	static Object get(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Plays a race to its results, the Driver steering or no key held, checking after each frame. */
	static void run(Race race, boolean steer, int budget, Runnable each) throws Exception {
		Car car = car(race);
		Driver driver = new Driver();
		// Ends when finishFrames reaches finishDelay. The budget turns a race that never ends into
		// a failure instead of a hang. When steering, driver.frame takes the place of frames(1).
		for (int f = 0; Race.finishFrames < Race.finishDelay; f++) {
			org.junit.Assert.assertTrue("results within " + budget + " frames", f < budget);
			if (steer) {
				driver.frame(car);
			} else {
				frames(1);
			}

			if (each != null) {
				each.run();
			}
		}

		driver.stop();
		// The last of these frames leaves drawn holding the results screen, which callers read.
		frames(2);
	}

	/** From a race: past its countdown, pause, main menu (row 4), yes. */
	static void leaveRace() throws Exception {
		frames(50);
		tap(SOFT_LEFT);
		for (int i = 0; i < 4; i++) {
			tap(DOWN);
		}

		tap(FIRE);
		// FIRE on row 4 asks, and SOFT_LEFT is the yes.
		tap(SOFT_LEFT);
		org.junit.Assert.assertEquals(1, state());
	}

	/** From the results: exit, which shows the mode menu, then back to the main menu. */
	static void exit() throws Exception {
		// Row 0 of the results is retry; row 1 is exit.
		tap(DOWN);
		tap(FIRE);
		org.junit.Assert.assertEquals(20, state());
		tap(SOFT_LEFT);
	}

	/** Value index of a record of ints (four bytes each, low byte first). */
	static int recordInt(int id, int index) throws Exception {
		byte[] b = record(id);
		int i = index * 4;
		// Little-endian: 201000 = 0x31128 is stored as 28 11 03 00. The top byte is not masked,
		// because its sign is the int's sign and the shift moves every other bit out.
		return b[i] & 255 | (b[i + 1] & 255) << 8 | (b[i + 2] & 255) << 16 | b[i + 3] << 24;
	}
}
