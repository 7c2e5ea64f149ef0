/*
 * Runs a single race: the constructor builds the stage, track, player car, rivals, camera and HUD
 * assets in a fixed order, reporting load progress from 0 to 100. Each frame, update() applies the
 * shared input fields accel, steer, shift and boost to the car, then steps the rivals and the
 * camera, timing each phase into profileTimes. render() then draws the 3D scene and either the HUD
 * or the pause menu. drawHud also runs race logic: the countdown, lap and split detection,
 * ranking, chase aiming, and the race clock. checkRaceEnd hands the outcome to setCleared, which
 * saves it once and picks the results menu that key input later confirms. Modes 24 to 27 change
 * the rules, with 26 racing alone against goal times and 27 counting catches against a time limit.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Several fields are static, such as elapsedTime, finishFrames, carIndex and the input fields
 * accel, steer, shift and boost. Their values are therefore shared by every Race instance and
 * carry over from one race to the next unless they are reset; loadImages resets elapsedTime and
 * finishFrames.
 */
final class Race {
	/**
	 * lastTickMillis and nowMillis bracket each timed phase; the difference is stored in
	 * profileTimes and the tick then moves forward to the current time.
	 */
	public long lastTickMillis;
	public long nowMillis;
	/**
	 * update() writes phase times from slot 3 up to slot 8, and render() writes from slot 9 up to
	 * slot 13, so 30 slots leave room to spare.
	 */
	public long[] profileTimes = new long[30];
	public int profileIndex;
	/**
	 * Indexed by popupTimer, which counts down from 30, to give the popup's x position. Entries 30
	 * to 25 run from -50 to 0, so the text slides in from the left; entries 24 to 5 hold it at 2;
	 * entries 4 to 0 run from -10 to -50, so it slides back out.
	 */
	private int[] popupOffsets = new int[31];
	/**
	 * Target split times in milliseconds, indexed by difficulty - 1 and then by checkpoint number
	 * 0 to 3.
	 */
	private int[][] splitTargets = {{25000, 45000, 60000, 85000}, {25000, 45000, 60000, 85000}, {25000, 45000, 60000, 85000}};
	/**
	 * Time-attack goal times in milliseconds, indexed by carIndex and then by difficulty - 1; for
	 * example, 198000 formats as 03:18:00.
	 */
	private int[][] goalTimes = {{198000, 216000, 350000}, {210000, 252000, 430000}, {205000, 220000, 330000}, {215000, 237000, 399000}, {218000, 220000, 340000}};
	public static String EMPTY = "";
	private Stage stage;
	private Track track;
	private TrackRenderer trackRenderer;
	private Camera camera;
	private Renderer renderer;
	private Car car = null;
	private CarModel carModel;
	private RivalSet rivals = null;
	private GameCanvas game;
	public boolean finished;
	public int mode;
	public int difficulty;
	public static int carIndex;
	public int rivalCount;
	public int arrests = 0;
	/**
	 * arrestTarget is the number of catches that ends and clears a chase, and timeLimit is the
	 * chase length in milliseconds of race clock.
	 */
	public static int arrestTarget = 7;
	public static int defaultRivals = 1;
	public static int timeLimit = 60000;

	public boolean hasRivals = true;
	public boolean rivalsActive = false;

	/**
	 * Set by the camera-reset key and consumed by the next updateCamera, which clears it after a
	 * single MODE_RESET frame.
	 */
	boolean resetRequested = false;
	boolean reversing = false;

	/**
	 * Starts at 0, so the first updateCamera that sees a different camera.fov rebuilds the
	 * perspective. projectToScreen also reads it, which keeps the HUD overlay on the same field of
	 * view as the 3D projection.
	 */
	private int lastFov;
	/**
	 * Cycles from 0 to 9, one step per HUD frame; the warning text shows only while the value is
	 * below 5, so it blinks 5 frames on and 5 frames off.
	 */
	private int blinkCounter = 0;
	public int keyAccelerate;
	public int keyBrake;
	public int keySteerLeftA;
	public int keySteerLeftB;
	public int keySteerLeftC;
	public int keySteerRightA;
	public int keySteerRightB;
	public int keySteerRightC;
	public int keyBoost;
	public int keyBoostAlt;
	public int keyShiftUp;
	public int keyShiftDown;
	public int keyCameraReset;
	private Image startImage1;
	private Image startImage2;
	private Image startImage3;
	private Image goImage;
	private Image secondImage;
	private Image thirdImage;
	private Image rpmImage;
	private Image rpmOverlay;
	private Image gaugeImage;
	private Image boostImage;
	private Image noBoostBack;
	private Image roadDirectionImage;
	private Texture ranksTexture;
	private Texture copChaseTexture;
	/**
	 * Set to 45 by loadImages and decremented once per HUD frame. While it is non-zero, the car is
	 * held by reset(), the rivals do not move, and the race clock does not advance.
	 */
	private int introTimer;
	/**
	 * Starts at 1 and goes up by one each completed lap; the race ends once it exceeds lapsTotal.
	 */
	private int lapCount;
	private int lapBannerTimer;
	public static int finishFrames;
	public boolean quitRequested;
	private boolean cleared;
	private boolean resultSaved;
	private boolean raceEnded;
	private short[] checkpointPositions = new short[4];
	/**
	 * A value of -1 marks a checkpoint with no recorded split yet.
	 */
	private int[] splitTimes = new int[4];
	private int lastSplitDelta = 0;
	private int nextSplit;
	private int splitBannerTimer;
	/**
	 * Race clock in milliseconds. drawHud advances it by a fixed 83 per frame instead of reading
	 * wall time, and a catch in chase mode sets it back to 0.
	 */
	public static int elapsedTime;
	private int bestLap;
	private int lapStartTime;
	private int finishDeceleration;
	/**
	 * lastShownTime and timeText limit time-attack clock formatting to one refresh per 200 ms of
	 * race clock.
	 */
	int lastShownTime = 0;
	String timeText;
	public static int lapsTotal = 3;
	/**
	 * Number of HUD frames that the finish banner is shown before the results panel replaces it;
	 * it also sets the length of the slowdown after the last lap.
	 */
	public static int finishDelay = 30;
	public String carName;
	public int menuSelect = 0;
	public int currentPosition;
	/**
	 * Slot in rivals.active used for the rank or chase marker, or -1 when there is none;
	 * updateRanking picks it each frame.
	 */
	public int nearestRival;
	public int nearestRivalPlace;
	/**
	 * Chase aiming countdown: 40 means idle, and it falls by one per frame while a rival stays in
	 * the sight.
	 */
	private int aimTimer;
	/**
	 * Each row is {segment index, sign type}; the rows are built in track order by buildSigns and
	 * consumed in a cycle by drawSign.
	 */
	public int[][] signs;
	public int signType;
	public int signTimer;
	public int signIndex;
	public int signCount;
	public int inputMode = 0;
	private int stillFrames = 0;
	public boolean paused = false;
	private String goalTimeText;
	/**
	 * Rival tuning per difficulty, indexed by difficulty - 1 and copied into static Rival fields
	 * by the constructor.
	 */
	static int[] maxSpeeds = {32, 28, 28};
	static int[] accelRates = {13, 11, 11};
	static int[] gearCounts = {2, 2, 2};
	private int recordTime;
	/**
	 * Input state that the key handlers write and that update() passes to car.drive; the finish
	 * sequence forces all four to neutral.
	 */
	public static int accel;
	public static int steer;
	public static int shift;
	public static boolean boost;
	/**
	 * countdownTime is the start of the current countdown step. goStage picks the image (3, 2, 1,
	 * then Go), and goDelays gives the milliseconds spent in each of the first three stages.
	 */
	long countdownTime = 0L;
	int goStage = 0;
	long[] goDelays = {1000L, 1000L, 800L};
	private int popupTimer = 0;
	private int popupIndex;
	Vector3D tmpOffset = new Vector3D();
	/**
	 * Each pause row is {label text id, confirm text id}. Rows 0, 2 and 3 have 0 as their second
	 * value because selecting them never opens the confirm page.
	 */
	static int[][] menuItems = {{107, 0}, {108, 115}, {109, 0}, {110, 0}, {111, 114}, {112, 113}};
	private boolean inControlsPage = false;
	private boolean inConfirmPage = false;
	int[] menuLabels = {77, 78, 79, 80, 81};
	/**
	 * Results-menu groups, indexed by getResult(). Each entry indexes menuLabels for display, and
	 * the same value is passed to GameCanvas.prepareRace when it is confirmed.
	 */
	int[][] menuOptions = {{0, 4}, {0, 3, 1}, {0, 4}, {0, 2}};
	int menuGroup = 1;
	int menuCursor = 0;
	int menuSize;

	/**
	 * The steps must run in this order: Stage needs difficulty, the track loads from the stage,
	 * the car spawns on the track, rivals need both the car and carModel, the camera needs the
	 * track and car, and buildSigns scans from the car's segment. An exception inside the try is
	 * printed and the constructor carries on with the steps after it.
	 */
	public Race(GameCanvas game, int difficulty, int carIndex, short mode, int spare) {
		try {
			Vector3D position = new Vector3D();
			Vector3D heading = new Vector3D();

			this.finished = false;
			this.mode = mode;
			this.difficulty = difficulty;
			Race.carIndex = carIndex;
			this.resultSaved = false;
			this.cleared = false;
			this.game = game;

			// These are static fields on Rival, so every rival in this race shares one speed,
			// acceleration and gear setting; difficulty must be between 1 and 3 for this indexing.
			Rival.maxSpeed = maxSpeeds[difficulty - 1];
			Rival.accelRate = accelRates[difficulty - 1];
			Rival.gearCount = gearCounts[difficulty - 1];

			game.setLoadProgress(0);

			this.renderer = new Renderer();
			this.renderer.projector.setPerspective(32, 30000, 512);
			this.renderer.projector.setCenter(64, 60);
			this.stage = new Stage(this.difficulty);

			game.setLoadProgress(10);

			this.track = new Track();
			this.track.load(this.stage);

			game.setLoadProgress(20);

			this.trackRenderer = new TrackRenderer(this.track.lapLength);
			System.arraycopy(this.stage.checkpoints, 0, this.checkpointPositions, 0, 4);

			for (int i = 0; i < 4; i++) {
				this.splitTimes[i] = -1;
			}

			game.setLoadProgress(30);

			// Difficulty picks the start point in track.points and the starting heading; any other
			// value leaves both vectors as created.
			switch (this.difficulty) {
				case 1:
					position.x = this.track.points[0];
					position.y = this.track.points[1];
					position.z = this.track.points[2];
					heading.set(0, 1585, 0);
					break;
				case 2:
					position.x = this.track.points[24];
					position.y = this.track.points[25];
					position.z = this.track.points[26];
					heading.set(0, 1897, 0);
					break;
				case 3:
					position.x = this.track.points[0];
					position.y = this.track.points[1];
					position.z = this.track.points[2];
					heading.set(0, 2482, 0);
					break;
				default:
					break;
			}

			this.car = new Car();
			this.car.spawn(this.track, Tracks.names[carIndex], position, heading);

			game.setLoadProgress(50);

			// A chase uses defaultRivals targets and resets the catch count, while the other modes
			// race against 7 rivals.
			if (this.mode == 27) {
				this.rivalCount = defaultRivals;
				this.arrests = 0;
			} else {
				this.rivalCount = 7;
			}

			this.carName = Tracks.names[carIndex];
			this.quitRequested = false;
			this.carModel = new CarModel(this.carName, Text.get(0, carIndex), Tracks.loadModel(this.carName), true, Tracks.carIds[carIndex]);

			game.setLoadProgress(60);

			// Time attack (mode 26) gets no RivalSet, so rivals stays null and rivalsActive stays
			// false. Later rival access is kept behind checks on mode, rivalsActive or null.
			if (this.mode != 26) {
				this.hasRivals = true;
				this.rivalsActive = true;
				this.rivals = new RivalSet(this.track, this.car, this.stage, this.carModel, this.hasRivals, this.rivalCount, lapsTotal, false);
			}

			game.setLoadProgress(80);

			// The car starts in last place until the first updateRanking.
			this.currentPosition = this.rivalCount + 1;
			this.camera = new Camera(this.track, this.car);
			this.signType = 0;
			this.signTimer = 0;
			this.signIndex = 0;

			loadImages();

			game.setLoadProgress(100);

			this.resetRequested = false;
			this.lastFov = 0;
			this.aimTimer = 40;

			// Builds the popupOffsets slide-in, hold and slide-out table described on the field.
			int offset = -50;

			int i;
			for (i = 0; i < 5; i++) {
				this.popupOffsets[i] = offset;
				offset += 10;
			}

			for (i = 5; i < 25; i++) {
				this.popupOffsets[i] = 2;
			}

			int accum = 0;

			for (i = 25; i < 31; i++) {
				this.popupOffsets[i] = accum;
				accum -= 10;
			}

			buildSigns();

			if (this.mode == 26) {
				this.goalTimeText = formatTime(this.goalTimes[carIndex][this.difficulty - 1]);
			}

			this.timeText = formatTime(0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// These run outside the try, after loading, so they use whatever state loading reached.
		// updateCamera runs last so the projector has a camera transform before the first render.
		loadRecord(this.difficulty - 1, this.mode);

		applyKeyMap(GameCanvas.controlType);

		this.car.reset();

		updateCamera();
	}

	/**
	 * Copies the stored record for this difficulty from GameCanvas for modes 25, 26 and 27; any
	 * other mode leaves recordTime at 0, which shows as 00:00:00.
	 */
	private void loadRecord(int index, int recordMode) {
		switch (recordMode) {
			case 25:
				this.recordTime = this.game.raceRecords[index];
				break;
			case 26:
				this.recordTime = this.game.timeAttackRecords[index];
				return;
			case 27:
				this.recordTime = this.game.chaseRecords[index];
				return;
			default:
				break;
		}
	}

	/**
	 * Extrapolates each unfinished rival's finish time from its average pace so far. For example,
	 * with elapsedTime 100000, a total distance of 300 and segmentPos 200, the gap is 100 and the
	 * estimate is 100000 + 100000 * 100 / 200 = 150000.
	 */
	public final void estimateRivalTimes() {
		if (!this.rivalsActive) {
			return;
		}

		for (int i = 0; i < this.rivalCount; i++) {
			Rival rival;
			// The assignment inside the condition picks the rival. Only rivals that have not done
			// all Rival.laps get an estimated finish time.
			if ((rival = this.rivals.active[i]).lapsDone < Rival.laps) {
				int gap = Rival.lapLength * Rival.laps - rival.segmentPos;
				rival.finishTime = elapsedTime + elapsedTime * gap / rival.segmentPos;
			}
		}
	}

	/**
	 * Per-frame simulation. The car applies input and moves, the end of the race is checked, then
	 * rivals are updated, the car drives or is held, rivals step, and finally the camera follows.
	 * Each phase after the first is timed into profileTimes starting at slot 3. The whole method
	 * does nothing while paused.
	 */
	public final void update() {
		if (this.paused) {
			return;
		}

		this.car.applyInput();
		this.car.moveCar();
		checkRaceEnd();

		this.profileIndex = 3;
		this.lastTickMillis = System.currentTimeMillis();

		updateStillTimer();

		// Rivals only move after the countdown and before the finish; mode 26 has no rivals to
		// move.
		if (this.mode != 26 && this.introTimer == 0 && finishFrames == 0) {
			this.rivals.updateAll();
			this.nowMillis = System.currentTimeMillis();
			this.profileTimes[this.profileIndex++] = this.nowMillis - this.lastTickMillis;
			this.lastTickMillis = this.nowMillis;

			// Lane spacing. For each rival, the first other rival fewer than 6 lanes away nudges
			// the shared static Rival.laneShift, which is clamped to the range -16 to 16. It goes
			// up when the neighbour has a larger rank number and down otherwise.
			for (int i = 0; i < this.rivalCount; i++) {
				Rival rival = this.rivals.active[i];

				int hit = 0;
				int checked = 0;

				while (checked < this.rivalCount) {
					Rival otherRival = this.rivals.active[checked];
					if (i == checked || Math.abs(otherRival.lane - rival.lane) >= 6) {
						checked++;
						continue;
					}

					hit = 1;

					if (otherRival.rank > rival.rank) {
						Rival.laneShift++;
						if (Rival.laneShift > 16) {
							Rival.laneShift = 16;
						}
					} else {
						Rival.laneShift--;
						if (Rival.laneShift < -16) {
							Rival.laneShift = -16;
						}
					}

					break;
				}

				// With no close neighbour, laneShift relaxes one step toward 0 for each rival
				// checked.
				if (hit == 0) {
					if (Rival.laneShift < 0) {
						Rival.laneShift++;
					} else if (Rival.laneShift > 0) {
						Rival.laneShift--;
					}
				}

				rival.stepChase(this.mode == 27);
				rival.updatePosition();
			}

			this.nowMillis = System.currentTimeMillis();
			this.profileTimes[this.profileIndex++] = this.nowMillis - this.lastTickMillis;
			this.lastTickMillis = this.nowMillis;
		}

		// During the countdown or finish the car is held with reset() instead of being driven, so
		// input has no effect then.
		if (this.introTimer == 0 && finishFrames == 0) {
			if (this.rivals != null) {
				this.car.drive(steer, accel, boost, shift, this.reversing, this.rivals.all, this.rivals.active, this.rivalCount);
			} else {
				this.car.drive(steer, accel, boost, shift, this.reversing, null, null, this.rivalCount);
			}
		} else {
			this.car.reset();
		}

		this.nowMillis = System.currentTimeMillis();
		this.profileTimes[this.profileIndex++] = this.nowMillis - this.lastTickMillis;
		this.lastTickMillis = this.nowMillis;

		if (this.mode != 26) {
			for (int i = 0; i < this.rivalCount; i++) {
				if (this.introTimer == 0 && finishFrames == 0) {
					Rival rival;
					(rival = this.rivals.active[i]).step();

					if (this.mode == 27 && !rival.active) {
						int globalPos;
						// globalPos is the car's total progress. A chase rival is respawned 7
						// units ahead once it has been caught, is more than 7 behind while the car
						// exceeds maxSpeed, or is more than 12 ahead.
						int gap = (globalPos = this.car.lapProgress + this.car.lapNumber * this.track.lapLength) - rival.segmentPos;
						int spawnPos = -1;

						if (rival.caught || gap > 7 && this.car.speed > this.car.maxSpeed || gap < -12) {
							spawnPos = globalPos + 7;
						}

						if (spawnPos > 0) {
							// After respawning, highlighted and caught are cleared so the next aim
							// and ranking passes treat this rival as a new target.
							rival.respawn(0, spawnPos, 0, 80, Rival.slotBase + 7 * Rival.slotStep, 22);
							rival.highlighted = false;
							rival.caught = false;
						}
					}
				}
			}

			this.nowMillis = System.currentTimeMillis();
			this.profileTimes[this.profileIndex++] = this.nowMillis - this.lastTickMillis;
			this.lastTickMillis = this.nowMillis;
		}

		updateCamera();
		this.nowMillis = System.currentTimeMillis();
		this.profileTimes[this.profileIndex++] = this.nowMillis - this.lastTickMillis;
		this.lastTickMillis = this.nowMillis;

		this.car.followCamera(this.camera);
		this.nowMillis = System.currentTimeMillis();
		this.profileTimes[this.profileIndex++] = this.nowMillis - this.lastTickMillis;
		this.lastTickMillis = this.nowMillis;
	}

	/**
	 * Chooses the camera mode, optionally lifts the eye, then pushes the camera transform into the
	 * projector. The height expression reduces to terrain height minus Car.groundOffset, because
	 * eye.y is added and then subtracted. When this is above 40, with the car racing and not
	 * airborne, the eye rises 10 and the pitch is corrected by -10. Any exception in the lookup
	 * skips the lift.
	 */
	private void updateCamera() {
		int adjust = 0;

		if (this.resetRequested) {
			this.camera.setMode(Camera.MODE_RESET);
			this.resetRequested = false;
		} else {
			this.camera.setMode(Camera.MODE_FOLLOW);
		}

		int pitchAdjust = 0;

		try {
			int segment = this.track.segmentAt(this.camera.eye.x, this.camera.eye.z, this.car.segmentIndex);
			int height;

			// segmentAt packs two values into one int: bits 8 and up and the low 8 bits. For
			// example, 0x0305 passes 3 and 5 to heightAt.
			if ((height = this.track.heightAt(this.camera.eye.x, this.camera.eye.z, segment >> 8, segment & 0xFF, true) + (this.camera.eye.y - Car.groundOffset) - this.camera.eye.y) > 40 && this.introTimer == 0 && finishFrames == 0 && (this.car.flags & Car.FLAG_AIR) == 0) {
				this.camera.eye.y += 10;
				pitchAdjust = -10;
			}
		} catch (Exception e) {
		}

		this.camera.adjust(pitchAdjust);

		// The perspective width is 49500 / fov; for example, fov 90 gives 550. The projector is
		// only rebuilt when fov changes.
		if (this.lastFov != this.camera.fov) {
			this.renderer.projector.setPerspective(32, 30000, 49500 / this.camera.fov);
			this.lastFov = this.camera.fov;
		}

		AffineTrans trans = new AffineTrans(this.camera.affineTrans);
		this.renderer.projector.setAffineTrans(trans);
	}

	/**
	 * Draws only the four corners of a square with half-size r, using two arms of length len at
	 * each corner. With r 32 and len 7, the result is a 64-pixel box with 7-pixel corner marks.
	 */
	private void drawCross(Graphics graphics, int x, int y, int r, int len) {
		graphics.drawLine(x - r, y - r, x - r + len, y - r);
		graphics.drawLine(x - r, y - r, x - r, y - r + len);
		graphics.drawLine(x + r, y - r, x + r - len, y - r);
		graphics.drawLine(x + r, y - r, x + r, y - r + len);
		graphics.drawLine(x + r, y + r, x + r - len, y + r);
		graphics.drawLine(x + r, y + r, x + r, y + r - len);
		graphics.drawLine(x - r, y + r, x - r + len, y + r);
		graphics.drawLine(x - r, y + r, x - r, y + r - len);
	}

	/**
	 * When an image is given, the scene goes into it and is then centred on a black 128 x 160
	 * screen; otherwise the scene is drawn straight to graphics. Profile slots start at 9. A
	 * failure in the 3D section is swallowed, so the HUD or pause menu is still drawn.
	 */
	public final void render(Graphics graphics, Image image) {
		this.lastTickMillis = System.currentTimeMillis();
		this.profileIndex = 9;

		Graphics target = graphics;

		if (image != null) {
			target = image.getGraphics();
		}

		try {
			// The camera angles are converted to degrees for the backdrop, with x taken as 4096
			// units per turn and y as 2048 units; for example, x 1024 becomes 90.
			this.trackRenderer.drawMap(target, this.camera.angles.x * 360 / 4096, this.camera.angles.y * 360 / 2048);
			this.nowMillis = System.currentTimeMillis();
			this.profileTimes[this.profileIndex++] = this.nowMillis - this.lastTickMillis;
			this.lastTickMillis = this.nowMillis;
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.renderer.canvas.bind(target);

		// Layers are emitted far to near: the backdrop view (-1), the track segment groups, the
		// near view (1), scenery and the track, then the car, rivals, player model, shadow and
		// effects. flush is called between groups so each group is emitted before the next.
		try {
			this.trackRenderer.drawView(this.renderer, this.car, -1);
			this.renderer.flush();
			this.nowMillis = System.currentTimeMillis();
			this.profileTimes[this.profileIndex++] = this.nowMillis - this.lastTickMillis;
			this.lastTickMillis = this.nowMillis;
			this.track.markSegment(this.car.segmentIndex, this.car.warning);
			this.track.drawSegments(this.renderer, this.car.segmentIndex, 2, 3);
			this.renderer.flush();
			this.track.drawSegments(this.renderer, this.car.segmentIndex, 0, 2);
			this.trackRenderer.drawView(this.renderer, this.car, 1);
			this.track.drawScenery(this.renderer, this.car.segmentIndex, this.camera);

			if (this.difficulty != 3) {
				this.track.drawTrack(this.renderer);
			}

			this.nowMillis = System.currentTimeMillis();
			this.profileTimes[this.profileIndex++] = this.nowMillis - this.lastTickMillis;
			this.lastTickMillis = this.nowMillis;
			this.renderer.flush();

			this.car.draw(this.renderer);
			this.renderer.flush();

			if (this.mode != 26) {
				// lightFlags is cleared before rivals are drawn and then rebuilt from the car's
				// signals, with left as bit 2 and right as bit 1. This keeps the player's signals
				// off the rival models.
				this.carModel.lightFlags = 0;

				this.rivals.draw(this.renderer);
			}

			this.carModel.lightFlags = 0;
			
			if (this.car.leftSignal) {
				this.carModel.lightFlags |= 2;
			}

			if (this.car.rightSignal) {
				this.carModel.lightFlags |= 1;
			}

			// The player model is not drawn while the camera is in MODE_OFF.
			if (this.camera.mode != Camera.MODE_OFF) {
				this.carModel.draw(this.renderer, this.car.roll, this.car.yaw, this.car.pitch);
			}

			this.car.drawShadow(this.renderer);
			this.car.drawEffects(this.renderer);

			Vector3D anchor;

			// Floating place badge over the nearest rival in mode 25. The ranks texture holds
			// 28-pixel columns, one per place; for example, place 3 uses u values 56 to 83.
			if (this.nearestRival != -1 && finishFrames == 0 && this.introTimer == 0 && this.mode == 25) {
				anchor = this.rivals.active[this.nearestRival].position;

				this.renderer.setTexture(this.ranksTexture);
				this.renderer.setFlags(83886080, 12304);

				this.renderer.moveTo(anchor.x, anchor.y + 80, anchor.z);
				this.renderer.drawSprite(28, 26, 0, (this.nearestRivalPlace - 1) * 28, 0, this.nearestRivalPlace * 28 - 1, 26, 3);
				this.renderer.offset(0, -13);
				this.renderer.endSprite();
			}

			if (this.mode == 27 && this.nearestRival != -1) {
				anchor = this.rivals.active[this.nearestRival].position;

				this.renderer.setTexture(this.copChaseTexture);
				this.renderer.setFlags(83886080, 12304);
				
				// The chase marker uses the lower 20-pixel frame when the rival is in the sight.
				int frameY = this.rivals.active[this.nearestRival].highlighted ? 20 : 0;

				this.renderer.moveTo(anchor.x, anchor.y, anchor.z);
				this.renderer.drawSprite(20, 18, 0, frameY, 0, frameY + 20 - 1, 18, 3);
				this.renderer.endSprite();
			}

			this.nowMillis = System.currentTimeMillis();
			this.profileTimes[this.profileIndex++] = this.nowMillis - this.lastTickMillis;
			this.lastTickMillis = this.nowMillis;
		} catch (Exception e) {
		}

		try {
			this.renderer.flush();
			this.renderer.canvas.release(target);
			this.lastTickMillis = System.currentTimeMillis();

			if (image != null) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 160);
				graphics.drawImage(image, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
			}

			if (!this.paused) {
				drawHud(graphics);
			}

			this.nowMillis = System.currentTimeMillis();
			this.profileTimes[this.profileIndex++] = this.nowMillis - this.lastTickMillis;
			this.lastTickMillis = this.nowMillis;

			if (this.paused) {
				drawPauseMenu(graphics);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the HUD and also advances race state that depends on frame count. The steps are the
	 * warning blink, countdown, start-line revving, popups and gauge, road signs, lap detection,
	 * finish slowdown and results, time-attack splits, ranking and chase aiming, the top text, and
	 * finally the clock. The steps are frame-based, so running this method twice per frame would
	 * double the lap and clock progress.
	 */
	private void drawHud(Graphics graphics) {
		this.blinkCounter++;
		if (this.blinkCounter >= 10) {
			this.blinkCounter = 0;
		}

		if (this.car.warning && this.blinkCounter < 5) {
			GameCanvas.font_mainTitle.setPalette(0);
			GameCanvas.font_mainTitle.drawStringId(graphics, 43, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
		}

		graphics.setColor(16777215);

		// Only the first HUD frame of the countdown sees 45, so the countdown clock and start
		// sound begin exactly once.
		if (this.introTimer == 45) {
			this.countdownTime = System.currentTimeMillis();
			GameCanvas.playSound(0, 1);
		}

		if (this.introTimer > 0) {
			long now = System.currentTimeMillis();

			// goStage moves on after 1000, 1000 and then 800 ms of wall time, showing 3, 2, 1 and
			// then Go. Go stays up until introTimer, which counts frames, reaches 0.
			if (this.goStage < 3 && now - this.countdownTime > this.goDelays[this.goStage]) {
				this.countdownTime = now;
				this.goStage++;
			}

			switch (this.goStage) {
				case 0:
					graphics.drawImage(this.startImage3, 64, 56, Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 1:
					graphics.drawImage(this.startImage2, 64, 56, Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 2:
					graphics.drawImage(this.startImage1, 64, 56, Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 3:
					graphics.drawImage(this.goImage, 64, 56, Graphics.HCENTER | Graphics.VCENTER);
					break;
			}

			this.introTimer--;
		}

		if (this.introTimer > 0) {
			stepThrottle();
		}

		if (finishFrames == 0) {
			drawPopup(graphics);
			drawGauge(graphics);
		}

		drawSign(graphics);

		// This fires when car.lapNumber reaches lapCount. lapCount then moves one ahead, so the
		// block runs once per lap, and chases skip it. A bestLap of 0 means no lap has been
		// recorded yet.
		if (this.lapCount == this.car.lapNumber && this.mode != 27) {
			int lapTime = elapsedTime - this.lapStartTime;

			if (this.bestLap == 0) {
				this.bestLap = lapTime;
			} else if (lapTime < this.bestLap) {
				this.bestLap = lapTime;
			}

			this.lapBannerTimer = 30;
			this.lapCount++;
			this.lapStartTime = elapsedTime;

			onLapComplete();

			// After the final lap, finishDeceleration is the per-frame slowing that stops the car in
			// about finishDelay frames, with a minimum of 1.
			if (this.lapCount >= lapsTotal + 1) {
				// For example, with speed 3000 and finishDelay 30, the car loses 100 per frame and
				// stops in about 30 frames.
				this.finishDeceleration = this.car.speed / finishDelay;
				if (this.finishDeceleration < 1) {
					this.finishDeceleration = 1;
				}
			}
		}

		if (this.lapBannerTimer > 0) {
			// The banner lasts 30 frames and only lap counts 2 and 3 have an image; other values
			// just run the timer down.
			if (this.lapCount == 2) {
				graphics.drawImage(this.secondImage, 62, 55, Graphics.BOTTOM | Graphics.RIGHT);
				GameCanvas.font_mainTitle.drawStringId(graphics, 46, 64, 55, Graphics.BOTTOM | Graphics.LEFT);
			} else if (this.lapCount == 3) {
				graphics.drawImage(this.thirdImage, 62, 55, Graphics.BOTTOM | Graphics.RIGHT);
				GameCanvas.font_mainTitle.drawStringId(graphics, 46, 64, 55, Graphics.BOTTOM | Graphics.LEFT);
			}

			this.lapBannerTimer--;
		}

		// The finish sound is chosen by cleared and plays only while finishFrames is still 0. The
		// inputs are then forced to neutral every frame, and speed drops by finishDeceleration,
		// floored at 0. In mode 27 lap completion never runs, so finishDeceleration stays at its
		// initial value there.
		if (this.raceEnded) {
			if (finishFrames == 0) {
				if (this.cleared) {
					GameCanvas.playSound(11, 1);
				} else {
					GameCanvas.playSound(8, 1);
				}
			}

			if (finishFrames < finishDelay) {
				finishFrames++;
			}

			steer = 0;
			accel = 0;
			shift = 0;
			boost = false;
			this.reversing = false;
			this.car.speed -= this.finishDeceleration;

			if (this.car.speed < 0) {
				this.car.speed = 0;
			}

			// The finish banner shows until finishFrames reaches finishDelay; after that, the
			// results panel and menu are drawn every frame.
			if (finishFrames < finishDelay) {
				GameCanvas.font_mainTitle.drawStringId(graphics, 44, 64, 50, Graphics.HCENTER | Graphics.VCENTER);
				this.menuSelect = 1;
			} else {
				drawResults(graphics);
			}
		}

		if (this.mode == 26) {
			// A split is taken when lapProgress exactly equals the next checkpoint. The split and
			// its difference from the target are relative to the current lap start; for example, a
			// split of 27000 against a target of 25000 shows +00:02:00. A difference of 0 shows
			// with a minus sign.
			if (this.checkpointPositions[this.nextSplit] == this.car.lapProgress) {
				this.splitTimes[this.nextSplit] = elapsedTime - this.lapStartTime;
				this.lastSplitDelta = this.splitTimes[this.nextSplit] - this.splitTargets[this.difficulty - 1][this.nextSplit];
				this.nextSplit++;

				if (this.nextSplit >= 4) {
					this.nextSplit = 0;
				}

				this.splitBannerTimer = 30;
			}

			if (this.splitBannerTimer > 0) {
				GameCanvas.font_mainTitle.drawStringId(graphics, 45, 64, 50, Graphics.HCENTER | Graphics.VCENTER);
				this.splitBannerTimer--;

				if (this.mode == 26) {
					GameCanvas.font_miniText.setPalette(0);
					GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append(this.lastSplitDelta > 0 ? "+" : "-").append(formatTime(Math.abs(this.lastSplitDelta))).toString(), 64, 65, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}

		if ((this.mode == 25 || this.mode == 24 || this.mode == 27) && finishFrames == 0) {
			updateRanking();
			graphics.setColor(16777215);

			if (this.mode != 27) {
				GameCanvas.font_smallText.setPalette(0);
				GameCanvas.font_smallText.drawString(graphics, Long.toString(this.currentPosition), 114, 2, Graphics.TOP | Graphics.RIGHT);
				GameCanvas.font_miniText.setPalette(0);
				// The place suffix text id is 61 plus the place minus 1, clamped to 0 to 3, so
				// places 4 and beyond all use id 64; for example, place 6 gives 64.
				GameCanvas.font_miniText.drawStringId(graphics, 61 + MathUtil.clamp(this.currentPosition - 1, 0, 3), 114, 1, Graphics.TOP | Graphics.LEFT);
				GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append("/").append(Long.toString(this.rivalCount + 1)).toString(), 114, 10, Graphics.TOP | Graphics.LEFT);
			}

			graphics.setFont(javax.microedition.lcdui.Font.getDefaultFont());

			Vector3D screen = new Vector3D();
			Vector3D cross = new Vector3D();
			Vector3D crossHome = new Vector3D();

			// Chase sight: crosses are projected 90 units above the car and above the nearest
			// rival. The rival is in the sight when the crosses are within 30 pixels on each axis
			// and its ground distance squared is at most 4000000, which is a distance of 2000. The
			// products are taken as long to avoid int overflow. Outside the sight, aimTimer climbs
			// back, capped at 40.
			if (this.mode == 27) {
				graphics.setColor(65280);
				cross.set(this.car.position);
				cross.y += 90;

				if (projectToScreen(cross, screen)) {
					crossHome.set(screen);

					if (finishFrames == 0 && this.introTimer == 0) {
						drawCross(graphics, screen.x, screen.y, 32, 7);
					}
				}

				String label = Text.get(0, 65);

				if (this.nearestRival != -1) {
					this.rivals.active[this.nearestRival].highlighted = false;
					cross.set(this.rivals.active[this.nearestRival].position);
					cross.y += 90;

					if (projectToScreen(cross, screen)) {
						if (finishFrames == 0 && this.introTimer == 0) {
							int dx = this.car.position.x - this.rivals.active[this.nearestRival].position.x;
							int dz = this.car.position.z - this.rivals.active[this.nearestRival].position.z;

							if (Math.abs(screen.x - crossHome.x) <= 30 && Math.abs(screen.y - crossHome.y) <= 30 && (long) dx * dx + (long) dz * dz <= 4000000) {
								graphics.setColor(16711680);
								this.rivals.active[this.nearestRival].highlighted = true;
								this.aimTimer--;

								// aimTimer counts down from 40 while aiming. When it passes 0 the
								// catch is counted, the chase clock resets and the rival is marked
								// caught so it respawns.
								if (this.aimTimer < 0) {
									this.aimTimer = 0;
									this.arrests++;
									elapsedTime = 0;
									this.rivals.active[this.nearestRival].caught = true;
								}

								label = Text.get(0, 66);
							} else {
								this.aimTimer++;
							}
						}
					} else {
						this.aimTimer++;
					}
				} else {
					this.aimTimer++;
				}

				if (this.aimTimer > 40) {
					this.aimTimer = 40;
				}

				String countText;

				// The countdown number only shows while aiming has begun, that is, below 40.
				if (this.aimTimer < 40) {
					countText = Long.toString(this.aimTimer);
				} else {
					countText = "";
				}

				graphics.setColor(16777215);
				GameCanvas.font_miniText.drawString(graphics, label, 64, 22, Graphics.TOP | Graphics.HCENTER);
				GameCanvas.font_miniText.drawString(graphics, countText, 64, 38, Graphics.TOP | Graphics.HCENTER);
			}
		}

		if (finishFrames == 0) {
			graphics.setColor(16777215);

			switch (this.mode) {
				default:
					GameCanvas.font_miniText.setPalette(0);
					GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append(Text.get(0, 68)).append(":").toString(), 1, 1, Graphics.TOP | Graphics.LEFT);
					GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append(this.lapCount).append("/").append(lapsTotal).toString(), 1, 11, Graphics.TOP | Graphics.LEFT);
					GameCanvas.font_miniText.setPalette(0);
					break;
				case 26:
					GameCanvas.font_miniText.setPalette(0);
					GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append(Text.get(0, 68)).append(":").toString(), 1, 1, Graphics.TOP | Graphics.LEFT);
					GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append(this.lapCount).append("/").append(lapsTotal).toString(), 1, 11, Graphics.TOP | Graphics.LEFT);
					GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append(Text.get(0, 67)).append(":").toString(), 84, 1, Graphics.TOP | Graphics.RIGHT);
					GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append(Text.get(0, 70)).append(":").toString(), 84, 11, Graphics.TOP | Graphics.RIGHT);
					break;
				case 27:
					break;
			}

			if (this.mode == 27) {
				String timeLeft = formatTime(timeLimit - elapsedTime);

				GameCanvas.font_miniText.setPalette(0);
				GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append(Text.get(0, 67)).append(": ").append(timeLeft).toString(), 128, 9, Graphics.VCENTER | Graphics.RIGHT);
				GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append(this.arrests).append("/").append(arrestTarget).toString(), 2, 9, Graphics.VCENTER | Graphics.LEFT);
			}

			if (this.mode == 26) {
				// At 83 ms per frame this reformats the clock about every third frame.
				if (elapsedTime - this.lastShownTime > 200) {
					this.timeText = formatTime(elapsedTime);
					this.lastShownTime = elapsedTime;
				}

				GameCanvas.font_miniText.setPalette(0);
				GameCanvas.font_miniText.drawString(graphics, this.timeText, 128, 1, Graphics.TOP | Graphics.RIGHT);
				GameCanvas.font_miniText.drawString(graphics, this.goalTimeText, 128, 11, Graphics.TOP | Graphics.RIGHT);
			}

			// The clock and stuckTime move by a fixed 83 ms per HUD frame after the countdown and
			// stop once the last lap is done. So 12 frames count as 996 ms, whatever the real
			// frame rate.
			if (this.introTimer == 0 && lapCount < lapsTotal + 1) {
				elapsedTime += 83;
				this.car.stuckTime += 83;
			}
		}
	}

	/**
	 * Layout 1 uses separate keys for accelerate (6) and brake (9), steers with 4 and 5, and
	 * boosts on 3; keyBoostAlt is not set in this branch and keeps its previous value. The other
	 * layout steers with 4 and 6, brakes with 8, and has no accelerate key code.
	 */
	public final void applyKeyMap(int map) {
		this.inputMode = map;

		if (map == 1) {
			this.keyAccelerate = Canvas.KEY_NUM6;
			this.keyBrake = Canvas.KEY_NUM9;
			this.keySteerLeftA = Canvas.KEY_NUM4;
			this.keySteerLeftB = Canvas.KEY_NUM4;
			this.keySteerLeftC = Canvas.KEY_NUM4;
			this.keySteerRightA = Canvas.KEY_NUM5;
			this.keySteerRightB = Canvas.KEY_NUM5;
			this.keySteerRightC = Canvas.KEY_NUM5;
			this.keyBoost = Canvas.KEY_NUM3;
			this.keyShiftUp = Canvas.KEY_NUM7;
			this.keyShiftDown = Canvas.KEY_NUM8;
			this.keyCameraReset = Canvas.KEY_NUM0;
		} else {
			this.keyAccelerate = 0;
			this.keyBrake = Canvas.KEY_NUM8;
			this.keySteerLeftA = Canvas.KEY_NUM4;
			// keySteerLeftB is assigned twice here and keySteerLeftC keeps its previous value.
			this.keySteerLeftB = Canvas.KEY_NUM4;
			this.keySteerLeftB = Canvas.KEY_NUM4;
			this.keySteerRightA = Canvas.KEY_NUM6;
			this.keySteerRightB = Canvas.KEY_NUM6;
			this.keySteerRightC = Canvas.KEY_NUM6;
			this.keyBoost = Canvas.KEY_NUM5;
			this.keyBoostAlt = Canvas.KEY_NUM2;
			this.keyShiftUp = Canvas.KEY_NUM7;
			this.keyShiftDown = Canvas.KEY_NUM9;
			this.keyCameraReset = Canvas.KEY_NUM0;
			// This layout starts with accel at 1, and releasing the brake key sets it back to
			// 1, so acceleration is held by default.
			accel = 1;
		}
	}

	/**
	 * While paused, keys drive the pause menu and its sub-pages. Otherwise they set the shared
	 * input fields, move the results cursor once results are showing, or open the pause menu after
	 * the countdown.
	 */
	public final void onKeyPressed(int key) {
		if (this.paused) {
			if (!this.inConfirmPage) {
				// While paused, -1 or the accelerate key moves up the 6-row menu and -2 or the brake
				// key moves down, wrapping between 0 and 5.
				if (key != -1 && this.keyAccelerate != key) {
					if (key == -2 || this.keyBrake == key) {
						this.menuSelect++;

						if (this.menuSelect > 5) {
							this.menuSelect = 0;
						}
					}
				} else {
					this.menuSelect--;

					if (this.menuSelect < 0) {
						this.menuSelect = 5;
					}
				}
			}

			// The select keys are handled in priority order: close the confirm page, toggle the
			// layout on the controls page, toggle sound on row 2, open controls on row 3, resume
			// on row 0. Any other row opens the confirm page, whose text comes from menuItems.
			if (key == -5 || this.keyBoost == key || key == Canvas.KEY_NUM5 || key == -7) {
				if (this.inConfirmPage) {
					this.inConfirmPage = false;
					return;
				}

				if (this.inControlsPage) {
					// controlType toggles between 0 and 1 and is applied at once as the key
					// layout.
					GameCanvas.controlType = (byte) (1 - GameCanvas.controlType);
					this.applyKeyMap(GameCanvas.controlType);
					return;
				}

				if (this.menuSelect == 2) {
					GameCanvas.gameSound = (byte) (1 - GameCanvas.gameSound);
					return;
				}

				if (this.menuSelect == 3) {
					this.inControlsPage = true;
					return;
				}

				if (this.menuSelect == 0) {
					this.paused = false;
					return;
				}

				this.inConfirmPage = true;
				return;
			}

			// Code -6 backs out: it confirms the quit on the confirm page, leaves the controls
			// page, or else resumes. Up and down still move menuSelect while the controls page is
			// open.
			if (key == -6) {
				if (this.inConfirmPage) {
					this.paused = false;
					this.inConfirmPage = false;
					this.quitRequested = true;
					return;
				}

				if (this.inControlsPage) {
					this.inControlsPage = false;
					return;
				}

				this.paused = false;
				return;
			}

		} else {
			// Left sets steer to 1 and right to -1; a key matching both lists ends as -1, because
			// the right check runs second.
			if (key == -3 || this.keySteerLeftA == key || this.keySteerLeftB == key || this.keySteerLeftC == key) {
				steer = 1;
			}

			if (key == -4 || this.keySteerRightA == key || this.keySteerRightB == key || this.keySteerRightC == key) {
				steer = -1;
			}

			if (key == this.keyShiftUp) {
				shift = 1;
			} else if (key == this.keyShiftDown) {
				shift = -1;
			}

			// Both layouts treat accelerate, brake, boost and camera reset alike, except that
			// layout 1 also clears shift on each of accelerate, brake and boost.
			if (this.inputMode == 1) {
				if (key == -1 || this.keyAccelerate == key) {
					accel = 1;
					this.reversing = false;
					shift = 0;
				} else if (key == -2 || this.keyBrake == key) {
					accel = -1;
					boost = false;
					shift = 0;

					// Braking at standstill sets reversing at once. updateStillTimer does the
					// same after 5 frames.
					if (this.car.speed == 0 && accel == -1) {
						this.reversing = true;

						if (this.camera.mode == Camera.MODE_OFF) {
							this.camera.mode = Camera.MODE_FOLLOW;
						}
					}
				} else if (key == -5 || this.keyBoost == key || this.keyBoostAlt == key) {
					boost = true;
					shift = 0;
				} else if (this.keyCameraReset == key) {
					this.resetRequested = true;
				}

			} else {
				if (key == -1 || this.keyAccelerate == key) {
					accel = 1;
					this.reversing = false;
				} else if (key == -2 || this.keyBrake == key) {
					accel = -1;
					boost = false;

					if (this.car.speed == 0 && accel == -1) {
						this.reversing = true;

						if (this.camera.mode == Camera.MODE_OFF) {
							this.camera.mode = Camera.MODE_FOLLOW;
						}
					}
				} else if (key == -5 || this.keyBoost == key || this.keyBoostAlt == key) {
					boost = true;
				} else if (this.keyCameraReset == key) {
					this.resetRequested = true;
				}

			}

			// Once the results screen is showing, keys move the result menu cursor with
			// wrap-around, and key 5 or -7 confirms.
			if (finishFrames >= finishDelay) {
				// Wrap-around with menuSize from selectMenu; for example, with 3 options, going up
				// from 0 lands on 2.
				if (key == this.keyAccelerate || Canvas.KEY_NUM2 == key || Canvas.UP == key) {
					this.menuCursor--;

					if (this.menuCursor < 0) {
						this.menuCursor = this.menuSize - 1;
					}
				}

				if (key == -2 || Canvas.KEY_NUM8 == key || Canvas.DOWN == key) {
					this.menuCursor++;

					if (this.menuCursor >= this.menuSize) {
						this.menuCursor = 0;
					}
				}

				if (key == Canvas.KEY_NUM5 || key == -7) {
					confirmSelection();
					return;
				}
			} else if ((key == -6 || key == -7) && this.introTimer == 0) {
				GameCanvas.resetInput(3);
				this.paused = true;
				this.menuSelect = 0;
			}

		}
	}

	/**
	 * Releases undo presses, except that in layout 1 releasing either accelerate or brake zeroes
	 * accel. Releasing either steer direction zeroes steer even if the other is still held. Every
	 * release while racing clears reversing.
	 */
	public final void onKeyReleased(int key) {
		if (!this.paused) {
			if (this.inputMode == 1) {
				if (key == -1 || this.keyAccelerate == key) {
					accel = 0;
				} else if (key == -2 || this.keyBrake == key) {
					accel = 0;
				} else if (key != -3 && this.keySteerLeftA != key && this.keySteerLeftB != key && this.keySteerLeftC != key) {
					if (key == -4 || this.keySteerRightA == key || this.keySteerRightB == key || this.keySteerRightC == key) {
						steer = 0;
					} else if (key == -5 || this.keyBoost == key || this.keyBoostAlt == key) {
						boost = false;
					} else if (key == this.keyShiftUp || key == this.keyShiftDown) {
						shift = 0;
					}
				} else {
					steer = 0;
				}

				this.reversing = false;
			} else {
				if (key == -1 || this.keyAccelerate == key) {
					// In this layout releasing the accelerate key leaves accel as it is.
				} else if (key == -2 || this.keyBrake == key) {
					accel = 1;
				} else if (key != -3 && this.keySteerLeftA != key && this.keySteerLeftB != key && this.keySteerLeftC != key) {
					if (key == -4 || this.keySteerRightA == key || this.keySteerRightB == key || this.keySteerRightC == key) {
						steer = 0;
					} else if (key == -5 || this.keyBoost == key || this.keyBoostAlt == key) {
						boost = false;
					} else if (key == this.keyShiftUp || key == this.keyShiftDown) {
						shift = 0;
					}
				} else {
					steer = 0;
				}

				this.reversing = false;
			}

		}
	}

	/**
	 * Loads the HUD images and textures and also resets the race counters. The resets are mixed in
	 * with the loads, so a load failure skips every reset after it: introTimer, finishFrames and
	 * lapCount are always set, while nextSplit, elapsedTime, bestLap and lapStartTime depend on
	 * the first six images loading.
	 */
	public final void loadImages() {
		try {
			this.introTimer = 45;
			finishFrames = 0;
			this.lapCount = 1;
			this.startImage1 = Image.createImage("/Res/Start1.png");
			this.startImage2 = Image.createImage("/Res/Start2.png");
			this.startImage3 = Image.createImage("/Res/Start3.png");
			this.goImage = Image.createImage("/Res/Go.png");
			this.secondImage = Image.createImage("/Res/2nd.png");
			this.thirdImage = Image.createImage("/Res/3rd.png");
			this.nextSplit = 0;
			elapsedTime = 0;
			this.bestLap = 0;
			this.lapStartTime = 0;
			this.rpmImage = Image.createImage("/Res/RPM.png");
			this.gaugeImage = Image.createImage("/Res/Gauge.png");
			this.boostImage = Image.createImage("/Res/Boost.png");
			this.noBoostBack = Image.createImage("/Res/No2_back.png");
			this.ranksTexture = new Texture("/Res/ranks.bmp", true);
			this.copChaseTexture = new Texture("/Res/copchase.bmp", true);

			this.roadDirectionImage = loadTintedImage("/Res/RoadDirection.png", -1862270977);
			this.rpmOverlay = loadTintedImage("/Res/RPM_Alpha.png", 872415231);
		} catch (Exception e) {
		}

	}

	/**
	 * Reads the image's ARGB pixels, ANDs each one with mask, and builds a new image with alpha.
	 * For example, a pixel 0xFF102030 under a mask 0x80FFFFFF becomes 0x80102030. Any failure
	 * returns null.
	 */
	final Image loadTintedImage(String path, int mask) {
		try {
			Image source = Image.createImage(path);
			int height = source.getHeight();
			int width = source.getWidth();
			int[] pixels = new int[height * width];

			source.getRGB(pixels, 0, width, 0, 0, width, height);

			for (int i = 0; i < width * height; i++) {
				pixels[i] &= mask;
			}

			return Image.createRGBImage(pixels, width, height, true);
		} catch (Exception e) {
		}
		
		return null;
	}

	/**
	 * Formats milliseconds as mm:ss:xx, where the last field is the remaining milliseconds divided
	 * by 10. For example, 83456 gives 1 minute, 23 seconds and 456 ms, which is 01:23:45. Minute
	 * counts of 100 or more show as 00.
	 */
	public final String formatTime(int ms) {
		int minutes = ms / 60000;
		int seconds = ms % 60000 / 1000;
		int roundMillis = ms % 1000;

		if (minutes >= 100) {
			minutes = 0;
		}

		String minText;

		if (minutes < 10) {
			minText = new StringBuffer().append("0").append(minutes).toString();
		} else {
			minText = Long.toString(minutes);
		}
		
		String head = new StringBuffer().append(minText).append(":").toString();
		String secText;
		
		if (seconds < 10) {
			secText = new StringBuffer().append(head).append("0").append(seconds).toString();
		} else {
			secText = new StringBuffer().append(head).append(Long.toString(seconds)).toString();
		}
		
		String tail = new StringBuffer().append(secText).append(":").toString();

		int tenths;

		if ((tenths = roundMillis / 10) < 10) {
			return new StringBuffer().append(tail).append("0").append(tenths).toString();
		} else {
			return new StringBuffer().append(tail).append(Long.toString(tenths)).toString();
		}
	}

	/**
	 * Draws one row of pixels and repeats it for height rows, using scanlength 0. Alpha in color
	 * is honoured. Only the part on the 128 x 160 screen is drawn, as drawRGB need not clip.
	 */
	public static final void fillColorRect(Graphics graphics, int color, int x, int y, int width, int height) {
		// Math.min uses the original x before Math.max replaces it. For example, x -10 and width
		// 50 give a right edge of 40, x 0 and width 40; a rectangle fully off screen returns
		// early.
		width = Math.min(x + width, 128) - (x = Math.max(x, 0));
		height = Math.min(y + height, 160) - (y = Math.max(y, 0));
		if (width <= 0 || height <= 0) {
			return;
		}

		int[] row = new int[width];

		for (int i = 0; i < width; i++) {
			row[i] = color;
		}

		graphics.drawRGB(row, 0, 0, x, y, width, height, true);
	}

	private void drawGauge(Graphics graphics) {
		graphics.drawImage(this.rpmOverlay, 128, 156, Graphics.BOTTOM | Graphics.RIGHT);
		graphics.drawImage(this.rpmImage, 128, 156, Graphics.BOTTOM | Graphics.RIGHT);

		// The display speed is speed * 36000 / 55000; for example, 5500 shows as 3600, negated
		// while the car reverses.
		int speedValue = this.car.speed * 36000 / 55000;

		if ((this.car.flags & Car.FLAG_REVERSE) != 0) {
			speedValue = -speedValue;
		}

		// The needle angle is measured from 880 and spans (rpm - 1000) over twice the current
		// gear's table value; gearIndex is 1-based here. The line is drawn around the gauge centre
		// (116, 145), from 15 times the unit radius to 1 times it.
		int needleAngle = (this.car.rpm - 1000) * (MathUtil.gaugeSpan - 220) / (2 * this.car.gearTable[this.car.gearIndex - 1][3]) + 880;

		graphics.setColor(16711680);
		graphics.drawLine(116 + 15 * MathUtil.cos(needleAngle) / (MathUtil.gaugeRadius * 2), 145 + 15 * MathUtil.sin(needleAngle) / (MathUtil.gaugeRadius * 2), 116 + MathUtil.cos(needleAngle) / (MathUtil.gaugeRadius * 2), 145 + MathUtil.sin(needleAngle) / (MathUtil.gaugeRadius * 2));

		graphics.setColor(16777215);
		GameCanvas.font_miniText.drawString(graphics, Long.toString(speedValue), 128, 146, Graphics.TOP | Graphics.RIGHT);

		int gearShown;

		// A negative displayGear is shown as 10.
		if ((gearShown = this.car.displayGear) < 0) {
			gearShown = 10;
		}

		GameCanvas.font_miniText.drawString(graphics, Long.toString(gearShown), 126, 142, Graphics.BOTTOM | Graphics.RIGHT);

		// The boost refills here, by boostRate / 256 per HUD frame up to Car.boostMax, so it does
		// not refill while the HUD is skipped.
		this.car.boostFill += this.car.boostRate / 256;
		if (this.car.boostFill > Car.boostMax) {
			this.car.boostFill = Car.boostMax;
		}

		// Each full 256 of boostFill draws one 8-pixel-spaced icon, and the last icon is cut to 9
		// * boostCharges / boostSegments pixels when charges are partial. The fuel bar is
		// (fuelLevel % 256) * 39 / 256 wide; for example, 128 gives 19 pixels.
		int boostSteps = this.car.boostFill / 256;
		int fuelFill = this.car.fuelLevel % 256;

		graphics.drawImage(this.noBoostBack, 0, 156, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawRegion(this.gaugeImage, 0, 0, fuelFill * 39 / 256, 12, Sprite.TRANS_NONE, 0, 156, Graphics.BOTTOM | Graphics.LEFT);

		for (int step = 0; step < boostSteps; step++) {
			if (step == boostSteps - 1 && this.car.boostCharges != 0) {
				graphics.drawRegion(this.boostImage, 0, 0, 9 * this.car.boostCharges / Car.boostSegments, 6, Sprite.TRANS_NONE, 5 + 8 * step, 156, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				graphics.drawImage(this.boostImage, 5 + 8 * step, 156, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		graphics.setColor(0);
		graphics.fillRect(0, 156, 128, 4);

		graphics.setColor(16777215);
		graphics.fillTriangle(125, 157, 119, 157, 122, 160);
	}

	/**
	 * A change of place resets stuckTime unless the new place is 8, and in mode 25 it cancels the
	 * current popup. The rank-1 check runs after that, so a move into first place still shows
	 * popup 40 for 30 frames, except in chases.
	 */
	final void onRankChange(int oldRank, int newRank) {
		if (oldRank != newRank && newRank != 8) {
			this.car.stuckTime = 0;

			if (this.mode == 25) {
				this.popupTimer = 0;
			}
		}

		if (newRank == 1 && oldRank != newRank && this.mode != 27) {
			this.popupIndex = 40;
			this.popupTimer = 30;
		}

	}

	/**
	 * A lap with no spins shows popup 39 and a lap with 1 to 9 spins shows 38; 10 or more shows
	 * nothing. The spin count then starts over.
	 */
	final void onLapComplete() {
		if (this.car.spinCount == 0) {
			this.popupIndex = 39;
			this.popupTimer = 30;
		} else if (this.car.spinCount < 10) {
			this.popupIndex = 38;
			this.popupTimer = 30;
		}

		this.car.spinCount = 0;
	}

	/**
	 * Chooses and draws the sliding popup. A crash holds popup 36 at 30 and returns without
	 * drawing, so it only starts sliding once the crash flag clears. The other triggers only start
	 * when no popup is running. They are checked in this order: spin (41), passing an oncoming
	 * rival at displayed speed over 90 within a distance squared of 600 (42), and a mode-specific
	 * hint (37) after more than 10000 ms of stuckTime.
	 */
	private void drawPopup(Graphics graphics) {
		if ((this.car.flags & Car.FLAG_CRASH) != 0) {
			this.popupIndex = 36;
			this.popupTimer = 30;
			return;
		}

		if (this.popupTimer == 0) {
			if ((this.car.flags & Car.FLAG_SPIN) != 0) {
				this.popupIndex = 41;
				this.popupTimer = 30;
				return;
			}

			if (this.mode == 25 && this.car.speed * 36000 / 55000 > 90) {
				for (int i = 0; i < this.rivals.all.length; i++) {
					if (this.rivals.all[i].direction.x * this.car.heading.x + this.rivals.all[i].direction.z * this.car.heading.z <= 0 && MathUtil.distanceSq(this.rivals.all[i].position, this.car.position) < 600L) {
						this.popupIndex = 42;
						this.popupTimer = 30;
						return;
					}
				}
			}

			switch (this.mode) {
				case 25:
					// The hint fires when the car is in last place (8 of 8 with the 7 rivals of
					// this mode). The time-attack and chase hints instead need under 30000 ms
					// left.
					if (this.car.stuckTime > 10000 && this.car.rank == 8) {
						this.popupIndex = 37;
						this.popupTimer = 30;
						this.car.stuckTime = 0;
					}
					break;
				case 26:
					int remain;

					if ((remain = this.goalTimes[carIndex][this.difficulty - 1] - elapsedTime) < 30000 && remain > 0 && this.car.stuckTime > 10000) {
						this.popupIndex = 37;
						this.popupTimer = 30;
						this.car.stuckTime = 0;
					}
					break;
				case 27:
					if (timeLimit - elapsedTime < 30000 && this.car.stuckTime > 10000) {
						this.popupIndex = 37;
						this.popupTimer = 30;
						this.car.stuckTime = 0;
					}
					break;
			}
		}

		if (this.popupTimer > 0) {
			GameCanvas.font_miniText.setPalette(0);
			GameCanvas.font_miniText.drawStringId(graphics, this.popupIndex, this.popupOffsets[this.popupTimer], 140, Graphics.BOTTOM | Graphics.LEFT);
			this.popupTimer--;
		}

	}

	/**
	 * Holding brake at standstill for 5 frames sets reversing. The counter keeps climbing past 5,
	 * so this happens once per hold, and any movement or release restarts the count.
	 */
	private void updateStillTimer() {
		if (accel == -1) {
			if (this.car.speed != 0) {
				this.stillFrames = 0;
				return;
			}

			this.stillFrames++;

			if (this.stillFrames == 5) {
				this.reversing = true;

				if (this.camera.mode == Camera.MODE_OFF) {
					this.camera.mode = Camera.MODE_FOLLOW;
				}
			}
		} else {
			this.stillFrames = 0;
		}
	}

	/**
	 * Start-line revving during the countdown. Holding accelerate raises throttleLevel by a random
	 * step, capped at gearTable[1][1]; otherwise it falls while at 64 or more. The rpm is
	 * interpolated from gearTable[1][2] to gearTable[1][3] by the eased fraction out of 4096.
	 */
	private void stepThrottle() {
		if (accel == 1) {
			this.car.throttleLevel += GameCanvas.randomStep(64);

			if (this.car.throttleLevel > this.car.gearTable[1][1]) {
				this.car.throttleLevel = this.car.gearTable[1][1];
			}
		} else if (this.car.throttleLevel >= 64) {
			this.car.throttleLevel -= GameCanvas.randomStep(64);
		}

		int eased = this.car.ease(this.car.throttleLevel * 4096 / this.car.gearTable[1][1]);

		this.car.rpm = this.car.gearTable[1][2] + eased * (this.car.gearTable[1][3] - this.car.gearTable[1][2]) / 4096;

		// The last call before the start judges the revs. With a cap of 900, a level of 600 is
		// over half, so flashFrames is set and the level drops to 300; a level of 400 is clamped
		// to 300; a level of 200 is halved to 100.
		if (this.introTimer == 1) {
			if (this.car.throttleLevel > this.car.gearTable[1][1] / 2) {
				this.car.flashFrames = 13;
				this.car.throttleLevel = this.car.gearTable[1][1] / 3;
				return;
			}

			if (this.car.throttleLevel > this.car.gearTable[1][1] / 3) {
				this.car.throttleLevel = this.car.gearTable[1][1] / 3;
				return;
			}

			this.car.throttleLevel = this.car.throttleLevel / 2;
		}
	}

	public final void updateRanking() {
		// The rank is captured before the rivalsActive check so that onRankChange sees the old and
		// new values as a pair.
		int oldRank = this.car.rank;

		if (!this.rivalsActive) {
			return;
		}

		// The car's place is 1 plus the number of rivals with more total progress. A tie is
		// decided by the sign of the dot product between a direction taken from two points of the
		// car's segment and the offset from the car to the rival.
		int rankNow = 1;
		this.nearestRival = -1;
		long bestDist = Long.MAX_VALUE;
		int progressNow = this.car.lapProgress + this.car.lapNumber * this.track.lapLength;

		for (int i = 0; i < this.rivalCount; i++) {
			this.tmpOffset.set(MathUtil.difference(this.car.position, this.rivals.active[i].position));

			if (this.rivals.active[i].active && !this.rivals.active[i].caught) {
				long dist = (long) this.tmpOffset.x * this.tmpOffset.x + (long) this.tmpOffset.z * this.tmpOffset.z;

				int ahead = this.rivals.active[i].rank - this.car.rank;

				// In a chase, each active, uncaught rival overwrites the choice, so the last one
				// in slot order wins. Otherwise a rival one place behind, or one place ahead
				// within 3 progress units, is taken regardless of distance, and the rest compete
				// on squared ground distance.
				if (this.mode == 27 || ahead == 1 || ahead == -1 && Math.abs(this.rivals.active[i].segmentPos - progressNow) < 3) {
					bestDist = dist;
					this.nearestRival = i;
				} else if (bestDist > dist) {
					bestDist = dist;
					this.nearestRival = i;
				}
			}

			if (progressNow < this.rivals.active[i].segmentPos) {
				rankNow++;
			} else if (progressNow == this.rivals.active[i].segmentPos) {
				int seg = this.car.segmentIndex * 72 + 12;
				if (Vector3D.innerProduct(new Vector3D(this.track.points[seg + 3] - this.track.points[seg + 6], this.track.points[seg + 4] - this.track.points[seg + 7], this.track.points[seg + 5] - this.track.points[seg + 8]), this.tmpOffset) < 0) {
					rankNow++;
				}
			}
		}

		this.currentPosition = rankNow;

		this.car.rank = rankNow;

		// Rival ranks are reassigned in slot order, skipping the car's place. For example, with
		// the car 3rd among 8, slots 0 and 1 become 1 and 2, and slots 2 to 6 become 4 to 8.
		for (int i = 0; i < this.rivalCount; i++) {
			this.rivals.active[i].rank = i + 1;

			if (this.rivals.active[i].rank >= this.currentPosition) {
				this.rivals.active[i].rank++;
			}
		}

		if (this.nearestRival != -1) {
			// nearestRivalPlace is the ranks-sprite column for the nearest rival. It follows the
			// same slot-to-rank shift as the loop above.
			this.nearestRivalPlace = this.nearestRival + 1;

			if (this.currentPosition <= this.nearestRivalPlace) {
				this.nearestRivalPlace++;
			}
		}

		// A change into rank 1 shows the popup glyph 40.
		onRankChange(oldRank, this.car.rank);
	}

	/**
	 * Projects a world point to HUD pixels with the camera transform and the same field of view as
	 * the renderer. Points with z at or below 0 are behind the camera and return false. The
	 * half-angle is lastFov * 4096 / 720, so fov 90 gives 512, where cos / sin is 1 and the scales
	 * are 64 and 80. The result is centred on (64, 80).
	 */
	public final boolean projectToScreen(Vector3D world, Vector3D screen) {
		screen.set(this.camera.affineTrans.transform(world));

		if (screen.z <= 0) {
			return false;
		}

		int angle = this.lastFov * 4096 / 720;
		int scaleX = 64 * Util3D.cos(angle) / Util3D.sin(angle);
		int scaleY = 80 * Util3D.cos(angle) / Util3D.sin(angle);
		screen.x = scaleX * screen.x / screen.z;
		screen.y = scaleY * screen.y / screen.z;

		screen.x += 64;
		screen.y += 80;
		return true;
	}

	private void drawSign(Graphics graphics) {
		// Signs are consumed in order. When the car reaches the next sign's segment, the sign
		// shows for 20 frames and the index wraps after signCount.
		if (this.signs[this.signIndex][0] == this.car.segmentIndex) {
			this.signTimer = 20;
			this.signType = this.signs[this.signIndex][1];
			this.signIndex++;

			if (this.signIndex >= this.signCount) {
				this.signIndex = 0;
			}

		}

		int yOffset = 0;

		if (this.signTimer > 0) {
			if (this.mode == 27) {
				yOffset = 10;
			}

			// Types 0 and 1 use frames 0 and 1 as they are; types 2 and 3 reuse the same frames
			// mirrored. In a chase the sign sits 10 pixels lower.
			if (this.signType <= 1) {
				graphics.drawRegion(this.roadDirectionImage, this.signType * 32, 0, 32, 32, Sprite.TRANS_NONE, 64, 38 + yOffset, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				graphics.drawRegion(this.roadDirectionImage, (this.signType - 2) * 32, 0, 32, 32, Sprite.TRANS_MIRROR, 64, 38 + yOffset, Graphics.HCENTER | Graphics.VCENTER);
			}

			this.signTimer--;
		}
	}

	/**
	 * Sums curvatureAt over count segments from start, leaving out any single value with a
	 * magnitude of 600 or more.
	 */
	private int sumCurvature(int start, int count) {
		int total = 0;

		for (int i = start; i < start + count; i++) {
			int value;
			if (Math.abs(value = this.track.curvatureAt(i)) < 600) {
				total += value;
			}
		}

		return total;
	}

	/**
	 * Maps a curvature sum to 1 or 2 above 341 or 739, and to 3 or 4 below -341 or -739; anything
	 * in between is 0.
	 */
	final int classifyCurve(int value) {
		if (value > 739) {
			return 2;
		}

		if (value > 341) {
			return 1;
		}

		if (value < -739) {
			return 4;
		}

		if (value < -341) {
			return 3;
		}

		return 0;
	}

	/**
	 * Scans one lap from the car's segment. A strong 8-segment class (2 or 4) gives sign type 1 or
	 * 3 and skips the next 7 segments. Otherwise a mild 4-segment class (1 or 3) gives type 0 or 2
	 * and skips 3. For example, an 8-segment sum of 800 gives class 2 and type 1, and the next
	 * check is 8 segments later.
	 */
	final void buildSigns() {
		int seg = this.car.segmentIndex;
		int count = 0;
		this.signs = new int[32][2];

		for (int i = 0; i < 32; i++) {
			this.signs[i] = new int[2];
		}

		this.signCount = 0;

		for (; seg < this.track.lapLength; seg++) {
			int longCurve = classifyCurve(sumCurvature(seg, 8));
			int shortCurve = classifyCurve(sumCurvature(seg, 4));

			if (longCurve == 2 || longCurve == 4) {
				this.signs[count][0] = seg;
				this.signs[count][1] = longCurve - 1;
				count++;
				this.signCount = count;
				seg += 7;
			} else if (shortCurve == 1 || shortCurve == 3) {
				this.signs[count][0] = seg;
				this.signs[count][1] = shortCurve - 1;
				count++;
				this.signCount = count;
				seg += 3;
			}
		}

		this.signCount = count;
	}

	/**
	 * Fills the box with a fixed translucent colour, then draws grey top and left edges and black
	 * bottom and right edges for a bevel.
	 */
	public static final void drawPanel(Graphics graphics, int color, int x, int y, int width, int height) {
		fillColorRect(graphics, -1728053248, x, y, width, height);

		graphics.setColor(11579568);
		graphics.drawLine(x, y, x, y + height);
		graphics.drawLine(x, y, x + width, y);

		graphics.setColor(0);
		graphics.drawLine(x + width, y + 1, x + width, y + height);
		graphics.drawLine(x, y + height, x + width, y + height);
	}

	/**
	 * menuSize follows the group's option count, and the cursor always restarts at the top.
	 */
	final void selectMenu(int group) {
		this.menuGroup = group;
		this.menuCursor = 0;
		this.menuSize = this.menuOptions[group].length;
	}

	private void drawMenu(Graphics graphics) {
		drawPanel(graphics, -1728053248, 2, 98, 124, 40);

		// The rows are centred on y 118 at 11-pixel spacing; for example, 3 rows start at 118 - 16
		// = 102.
		int rowY = 118 - this.menuSize * 11 / 2;

		for (int row = 0; row < this.menuSize; row++) {
			if (row == this.menuCursor) {
				GameCanvas.font_miniText.setPalette(1);
			} else {
				GameCanvas.font_miniText.setPalette(0);
			}

			GameCanvas.font_miniText.drawStringId(graphics, this.menuLabels[this.menuOptions[this.menuGroup][row]], 64, rowY, Graphics.TOP | Graphics.HCENTER);
			rowY += 11;
		}

		GameCanvas.font_miniText.setPalette(0);
		GameCanvas.font_miniText.drawStringId(graphics, 50, 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Setting finished tells the owner the race is over, and the chosen option value goes to
	 * prepareRace.
	 */
	final void confirmSelection() {
		this.finished = true;
		this.game.prepareRace(this.menuOptions[this.menuGroup][this.menuCursor]);
	}

	/**
	 * The pause menu has three pages: the controls text for the current layout (text id 119 +
	 * controlType), the confirm box for the selected row, or the 6-row list at 13-pixel spacing
	 * from y 40. Row 2 also shows the sound state as text id 121 + gameSound.
	 */
	private void drawPauseMenu(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.setClip(0, 0, 128, 160);

		if (this.inControlsPage) {
			drawPanel(graphics, -1728053248, 10, 28, 108, 98);

			graphics.setColor(16777215);
			GameCanvas.font_mediumText.setLineSpacing(-1);
			GameCanvas.font_mediumText.drawTextBlock(graphics, Text.get(0, 119 + GameCanvas.controlType), 64, 35, Graphics.TOP | Graphics.HCENTER);
			GameCanvas.font_mediumText.resetLineSpacing();
			graphics.setColor(0);
			graphics.fillRect(0, 147, 128, 13);
			GameCanvas.font_miniText.drawString(graphics, Text.get(0, 51), 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
			GameCanvas.font_miniText.drawString(graphics, Text.get(0, 52), 0, 160, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			if (this.inConfirmPage) {
				drawMessageBox(graphics, Text.get(0, menuItems[this.menuSelect][1]));
				return;
			}

			int rowY = 30;

			drawPanel(graphics, -1728053248, 10, 30, 108, 98);

			rowY += 10;

			for (int row = 0; row < 6; row++) {
				if (this.menuSelect == row) {
					GameCanvas.font_miniText.setPalette(1);
				} else {
					GameCanvas.font_miniText.setPalette(0);
				}

				GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append(Text.get(0, menuItems[row][0])).append(row != 2 ? "" : new StringBuffer().append(" : ").append(Text.get(0, 121 + GameCanvas.gameSound)).toString()).toString(), 64, rowY, Graphics.TOP | Graphics.HCENTER);

				rowY += 13;
			}

			GameCanvas.font_miniText.setPalette(0);

			graphics.setColor(0);
			graphics.fillRect(0, 147, 128, 13);

			GameCanvas.font_miniText.setPalette(0);
			GameCanvas.font_miniText.drawString(graphics, Text.get(0, 50), 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
			GameCanvas.font_miniText.drawString(graphics, Text.get(0, 107), 0, 160, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * wrapText runs before drawPanel, and the panel height is read from Font.textHeight after it.
	 */
	public static final void drawMessageBox(Graphics graphics, String message) {
		GameCanvas.font_mediumText.wrapText(message);

		drawPanel(graphics, -1728053248, 3, 43, 122, Font.textHeight + 8);

		GameCanvas.font_mediumText.setPalette(0);
		GameCanvas.font_mediumText.setLineSpacing(0);
		GameCanvas.font_mediumText.drawTextBlock(graphics, message, 64, 47, Graphics.TOP | Graphics.HCENTER);

		fillColorRect(graphics, -1728053248, 0, 147, 128, 13);
		
		GameCanvas.font_miniText.setPalette(0);
		GameCanvas.font_miniText.setLineSpacing(0);
		GameCanvas.font_miniText.drawString(graphics, Text.get(0, 124), 2, 158, Graphics.BOTTOM | Graphics.LEFT);
		GameCanvas.font_miniText.drawString(graphics, Text.get(0, 123), 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public final void setCleared(boolean cleared) {
		this.cleared = cleared;

		// Results are recorded and the menu chosen only once, even though checkRaceEnd calls this
		// every frame after the end.
		if (!this.resultSaved) {
			this.estimateRivalTimes();

			this.game.handleResult(this.difficulty - 1, this.mode, elapsedTime, this.cleared);

			this.resultSaved = true;

			this.selectMenu(this.getResult());
		}
	}

	/**
	 * Returns 3 for a career win that completes its stage, 1 for another career win, 2 for a career
	 * loss, and 0 outside the career. These map to menuOptions groups.
	 */
	public final int getResult() {
		if (this.cleared && this.game.careerMode) {
			if (this.game.isStageComplete()) {
				return 3;
			}
			return 1;
		}

		if (!this.cleared && this.game.careerMode) {
			return 2;
		}

		if (!this.game.careerMode) {
			return 0;
		}

		return -1;
	}

	public final boolean isCleared() {
		return cleared;
	}

	/**
	 * Chases end on reaching arrestTarget or when the clock reaches timeLimit; the other modes end
	 * after the last lap. Once ended, this calls setCleared every frame. Modes 24 and 25 clear
	 * with a top-3 place, and mode 26 clears by beating the goal. Mode 27 clears by reaching the
	 * target or ending with time left.
	 */
	public final void checkRaceEnd() {
		switch (this.mode) {
			default:
				if (lapCount >= lapsTotal + 1) {
					this.raceEnded = true;
				}
				break;
			case 27:
				if (this.arrests >= arrestTarget || timeLimit - elapsedTime <= 0) {
					this.raceEnded = true;
				}
				break;
		}
		
		if (!this.raceEnded) { 
			return;
		}
		
		switch (this.mode) {
			case 24:
			case 25:
				this.setCleared(this.currentPosition <= 3);
				break;
			case 26:
				this.setCleared(elapsedTime < this.goalTimes[carIndex][this.difficulty - 1]);
				return;
			case 27:
				this.setCleared(this.arrests >= arrestTarget || timeLimit - elapsedTime > 0);
				return;
		}
	}

	final void drawResults(Graphics graphics) {
		// Draws a mode-specific results panel titled win or loss, then the results menu under it.
		// Mode 25 lists the top four and the record, mode 26 shows time, goal and record, and mode
		// 27 shows catches against the target.
		String title = !isCleared() ? Text.get(0, 72) : Text.get(0, 71);

		switch (this.mode) {
			case 25:
				drawPanel(graphics, -1728053248, 2, 2, 124, 90);

				GameCanvas.font_miniText.setPalette(0);
				GameCanvas.font_miniText.drawString(graphics, title, 64, 4, Graphics.TOP | Graphics.HCENTER);

				int found = 0;
				int rowY = 18;

				// Four rows are shown. If the car is outside the top 4, the last row shows its own
				// place instead. Rival slots hold the places without the car, so below the car's
				// row a place reads the slot one before it.
				for (int place = 1; place <= 4; place++) {
					String left;
					String right;
					if (this.currentPosition == place) {
						found = 1;
						left = new StringBuffer().append(place).append(" ").append(Text.get(0, 73)).append(" ").toString();
						right = formatTime(elapsedTime);
					} else {
						// For example, with the car 2nd: place 1 reads slot 0, place 2 is the car,
						// place 3 reads slot 1 and place 4 reads slot 2.
						left = new StringBuffer().append(place).append(" ").append(this.rivals.active[place - 1 - found].info.name).toString();
						right = formatTime(this.rivals.active[place - 1 - found].finishTime);
					}

					if (place == 4 && found == 0) {
						left = new StringBuffer().append(Long.toString(this.currentPosition)).append(" ").append(Text.get(0, 73)).append(" ").toString();
						right = formatTime(elapsedTime);
					}

					GameCanvas.font_miniText.setPalette(0);
					GameCanvas.font_miniText.drawString(graphics, left, 5, rowY, Graphics.TOP | Graphics.LEFT);
					GameCanvas.font_miniText.setPalette(1);
					GameCanvas.font_miniText.drawString(graphics, right, 124, rowY, Graphics.TOP | Graphics.RIGHT);
					rowY += 15;
				}

				GameCanvas.font_miniText.setPalette(0);
				GameCanvas.font_miniText.drawString(graphics, Text.get(0, 75), 5, rowY + 4, Graphics.TOP | Graphics.LEFT);
				GameCanvas.font_miniText.setPalette(1);
				GameCanvas.font_miniText.drawString(graphics, formatTime(this.recordTime), 124, rowY + 4, Graphics.TOP | Graphics.RIGHT);
				break;
			case 26:
				drawPanel(graphics, -1728053248, 2, 29, 124, 66);
				GameCanvas.font_miniText.setPalette(0);
				GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append(Text.get(0, 74)).append(":").toString(), 5, 48, Graphics.TOP | Graphics.LEFT);
				GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append(Text.get(0, 70)).append(":").toString(), 5, 64, Graphics.TOP | Graphics.LEFT);
				GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append(Text.get(0, 75)).append(":").toString(), 5, 80, Graphics.TOP | Graphics.LEFT);
				GameCanvas.font_miniText.drawString(graphics, title, 64, 34, Graphics.TOP | Graphics.HCENTER);
				GameCanvas.font_miniText.setPalette(1);
				GameCanvas.font_miniText.drawString(graphics, formatTime(elapsedTime), 124, 48, Graphics.TOP | Graphics.RIGHT);
				GameCanvas.font_miniText.drawString(graphics, formatTime(this.goalTimes[carIndex][this.difficulty - 1]), 124, 64, Graphics.TOP | Graphics.RIGHT);
				GameCanvas.font_miniText.drawString(graphics, formatTime(this.recordTime), 124, 80, Graphics.TOP | Graphics.RIGHT);
				break;
			case 27:
				drawPanel(graphics, -1728053248, 2, 34, 124, 56);
				GameCanvas.font_miniText.setPalette(0);
				GameCanvas.font_miniText.drawString(graphics, title, 64, 39, Graphics.TOP | Graphics.HCENTER);
				GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append(Text.get(0, 76)).append(": ").toString(), 5, 58, Graphics.TOP | Graphics.LEFT);
				GameCanvas.font_miniText.setPalette(1);
				GameCanvas.font_miniText.drawString(graphics, new StringBuffer().append(this.arrests).append("/").append(arrestTarget).toString(), 124, 58, Graphics.TOP | Graphics.RIGHT);
				break;
		}

		drawMenu(graphics);
	}
}
