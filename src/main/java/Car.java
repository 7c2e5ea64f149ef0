import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The player's car. It keeps its place in the road's terms, distance along the loop and units
 * right of the centre line, with its yaw relative to the road, so curves turn under it and the
 * road's sides are walls; position, heading and the laps follow from that. Speed is in the units
 * Race shows as speed * 36000 / 55000 km/h; a frame moves the car speed * 151 / 1000 units.
 */
final class Car {
	public static final int FLAG_AIR = 1;
	public static final int FLAG_REVERSE = 2;
	public static final int FLAG_CRASH = 4;
	public static final int FLAG_SPIN = 8;
	public static final int groundOffset = 4;
	public static final int boostMax = 5 * 256;
	public static final int boostSegments = 24;
	private static final int GEARS = 5;
	private static final int[] GEAR_TOPS = {12, 30, 50, 68, 85, 100};
	private static final int[] GEAR_PULL = {0, 130, 110, 90, 70, 55};
	private static final int EDGE = Track.HALF_WIDTH - 9;

	public Track track;
	public int segmentIndex;
	public int lapProgress;
	public int lapNumber;
	public Vector3D position = new Vector3D();
	public Vector3D heading = new Vector3D();
	public int speed;
	public int maxSpeed;
	public int rank = 8;
	public int stuckTime;
	public int spinCount;
	public int flags;
	public boolean warning;
	public boolean leftSignal;
	public boolean rightSignal;
	public int roll;
	public int yaw;
	public int pitch;
	public int rpm;
	// per gear, 0 reverse: top speed, throttle level limit, idle rpm, top rpm
	public int[][] gearTable;
	public int gearIndex = 1;
	public int displayGear = 1;
	public int throttleLevel;
	public int flashFrames;
	public int boostFill;
	public int boostRate = 512;
	public int boostCharges;
	public int fuelLevel;

	// distance from the start line along the road, and units right of the centre line
	int distance;
	int lateral;
	// the same two in 256ths of a unit, which small moves add up in
	private int along;
	private int across;
	int relativeYaw;
	private int lapUnits;
	private int crossings;
	private int pull;
	private int speedRest;
	private int height;
	private int climb;
	private int spinFrames;
	private int steerInput;
	private int accelInput;
	private boolean boostInput;
	private boolean boostHeld;
	private int shiftInput;
	private int lastShift;
	private boolean reverseInput;
	private boolean held = true;
	private int[] quad = new int[12];

	/**
	 * Places the car on the road at position, facing angles.y, with the performance of the car
	 * named in the car table.
	 */
	public final void spawn(Track track, String name, Vector3D position, Vector3D angles) {
		this.track = track;
		this.lapUnits = track.lapLength * Track.SEGMENT;
		int car = 0;
		// The name must be one of Tracks.names; the search has no other stop.
		while (!Tracks.names[car].equals(name)) {
			car++;
		}

		int[] spec = Tracks.specs[car];
		// spec[4] is a top speed in km/h, turned into speed units by the inverse of Race's
		// formula: 180 km/h gives 275.
		this.maxSpeed = spec[4] * 55000 / 36000;
		// 0 to 100 km/h (153 units) in spec[3] hundredths of a second at 83 ms a frame, in 256ths
		this.pull = 153 * 256 * 83 / (spec[3] * 10);
		this.gearTable = new int[GEARS + 1][];
		for (int g = 0; g <= GEARS; g++) {
			// Gear g tops out at GEAR_TOPS[g] percent of maxSpeed, gear 0 being reverse; the
			// throttle limit drops 48 a gear from 512. With maxSpeed 275 the tops are 33, 82, 137,
			// 187, 233 and 275.
			this.gearTable[g] = new int[] {this.maxSpeed * GEAR_TOPS[g] / 100, 512 - 48 * g, 900, 7000};
		}

		int found = track.segmentAt(position.x, position.z, 0);
		// segmentAt packs the segment above bit 8 and the 256ths into it in the low byte; along
		// and across keep 8 fraction bits.
		this.along = ((found >> 8) * Track.SEGMENT + (found & 255) * Track.SEGMENT / 256) << 8;
		this.across = track.lateralAt(position.x, position.z, found >> 8, found & 255) << 8;
		this.relativeYaw = turnBetween(track.yawAt(found >> 8, found & 255), angles.y);
		this.height = track.heightAt(position.x, position.z, found >> 8, found & 255, true) + groundOffset;
		place();
	}

	private static int turnBetween(int from, int to) {
		// Signed turn from one angle to the other in -2048..2047. Java's % keeps the dividend's
		// sign, so 6144 is added before the second %: from 4000 to 100 gives 196.
		return ((to - from) % 4096 + 6144) % 4096 - 2048;
	}

	/**
	 * Clears the inputs: the race holds the car in the countdown and at the finish, and it keeps
	 * its place and speed.
	 */
	public final void reset() {
		this.steerInput = 0;
		this.accelInput = 0;
		this.boostInput = false;
		this.shiftInput = 0;
		this.reverseInput = false;
		this.held = true;
	}

	public final void drive(int steer, int accel, boolean boost, int shift, boolean reversing, Rival[] all, Rival[] active, int count) {
		// Until the first drive after spawn or reset, applyInput does nothing.
		this.held = false;
		this.steerInput = steer;
		this.accelInput = accel;
		this.boostInput = boost;
		this.shiftInput = shift;
		this.reverseInput = reversing;
		if (all != null) {
			for (int i = 0; i < all.length; i++) {
				bump(all[i]);
			}
		}
	}

	/**
	 * Cars closer than a car's length and width push each other: a racer ahead takes some of the
	 * player's speed, a car coming the other way is a crash.
	 */
	private void bump(Rival rival) {
		if (!rival.active) {
			return;
		}

		// The rival's distance ahead in units; % can leave either sign, so both corrections bring
		// it into half a lap either way.
		int ahead = (rival.segmentPos * Track.SEGMENT + rival.sub * Track.SEGMENT / 256 - this.distance) % this.lapUnits;
		if (ahead > this.lapUnits / 2) {
			ahead -= this.lapUnits;
		} else if (ahead < -this.lapUnits / 2) {
			ahead += this.lapUnits;
		}

		int side = rival.lane * Rival.LANE_UNITS - this.lateral;
		if (Math.abs(ahead) > 40 || Math.abs(side) > 18) {
			return;
		}

		// Rival speed in 256ths of a segment a frame, turned into car speed units by the inverse
		// of the car's 151 / 1000.
		int theirs = rival.speed * Track.SEGMENT * 1000 / 256 / 151;
		if (rival.oncoming) {
			this.speed /= 2;
			crash();
		} else if (ahead >= 0 && this.speed > theirs) {
			// The rival takes half the player's excess speed and the player keeps a quarter of it.
			rival.speed += (this.speed - theirs) * 151 * 256 / 2000 / Track.SEGMENT;
			this.speed = theirs + (this.speed - theirs) / 4;
		}

		// The two are pushed apart: the rival one lane outwards, the player 4 units (1024 256ths)
		// the other way.
		rival.lane += side > 0 ? 1 : -1;
		this.across -= side > 0 ? 1024 : -1024;
	}

	private void crash() {
		this.flags |= FLAG_CRASH;
		this.spinCount++;
	}

	/**
	 * Engine, gears, brakes, boost and steering for one frame, from the inputs drive took.
	 */
	public final void applyInput() {
		// Taken every frame, held or not.
		this.fuelLevel = this.boostFill;
		if (this.held) {
			return;
		}

		int g = this.gearIndex;
		// Shifts only when the shift input changes to non-zero, so holding the key shifts once.
		if (this.shiftInput != this.lastShift && this.shiftInput != 0) {
			g = MathUtil.clamp(g + this.shiftInput, 1, GEARS);
		}

		this.lastShift = this.shiftInput;
		// The automatic box overrides the manual shift: up while speed reaches the gear's top,
		// down while below half the lower gear's top.
		while (g < GEARS && this.speed >= this.gearTable[g][0]) {
			g++;
		}

		while (g > 1 && this.speed < this.gearTable[g - 1][0] / 2) {
			g--;
		}

		this.gearIndex = g;
		// A boost starts only on a fresh press, with none running and at least one full 256 bar
		// stored; boostMax holds five bars.
		if (this.boostInput && !this.boostHeld && this.boostCharges == 0 && this.boostFill >= 256) {
			this.boostCharges = boostSegments;
		}

		this.boostHeld = this.boostInput;
		int change = 0;
		int top = this.maxSpeed;
		// A boost lasts boostSegments frames and takes its bar on the last one.
		if (this.boostCharges > 0 && --this.boostCharges == 0) {
			this.boostFill -= 256;
		}

		if (this.flashFrames > 0) {
			this.flashFrames--;
		}

		if (this.boostCharges > 0 || this.flashFrames > 0) {
			top = this.maxSpeed * 5 / 4;
			change = this.pull;
		}

		boolean backwards = (this.flags & FLAG_REVERSE) != 0;
		// Pulling is forward throttle while going forward, or reverse input with braking while
		// backwards; reverse pulls with gear 1's 130 percent.
		if (this.accelInput > 0 && !backwards || this.accelInput < 0 && backwards && this.reverseInput) {
			change += this.pull * GEAR_PULL[backwards ? 1 : g] / 100;
			this.throttleLevel = Math.min(this.throttleLevel + 32, this.gearTable[g][1]);
		} else {
			this.throttleLevel = Math.max(this.throttleLevel - 32, 0);
			// Braking loses 4 speed a frame (1024 256ths), coasting 96 256ths.
			change -= this.accelInput != 0 ? 1024 : 96;
			if (backwards) {
				top = this.gearTable[0][0];
			}
		}

		// Direction changes only at a standstill.
		if (this.speed == 0) {
			if (this.reverseInput && this.accelInput < 0) {
				this.flags |= FLAG_REVERSE;
			} else if (this.accelInput > 0) {
				this.flags &= ~FLAG_REVERSE;
			}
		}

		if ((this.flags & FLAG_SPIN) != 0) {
			// A spin sheds an eighth of the speed a frame: 200 loses 25.
			change = -this.speed * 32;
		}

		// speedRest carries the 256ths between frames; >> floors and &255 keeps the rest positive,
		// so -96 from 0 gives speed -1 and rest 160.
		this.speedRest += change;
		this.speed += this.speedRest >> 8;
		this.speedRest &= 255;
		if (this.speed > top) {
			this.speed = top;
		}

		if (this.speed < 0) {
			this.speed = 0;
		}

		backwards = (this.flags & FLAG_REVERSE) != 0;
		this.displayGear = backwards ? -1 : this.gearIndex;
		int[] gear = this.gearTable[backwards ? 0 : this.gearIndex];
		int low = backwards ? 0 : this.gearTable[this.gearIndex - 1][0] / 2;
		// Revs rise linearly from idle at the downshift speed to top revs at the gear's top;
		// Math.max keeps the divisor at least 1.
		this.rpm = gear[2] + (this.speed - low) * (gear[3] - gear[2]) / Math.max(1, gear[0] - low);
		// The throttle alone can lift revs halfway up the range: full throttle gives 900 + 3050 =
		// 3950.
		this.rpm = MathUtil.clamp(Math.max(this.rpm, gear[2] + ease(this.throttleLevel * 4096 / gear[1]) * (gear[3] - gear[2]) / 8192), gear[2], gear[3]);

		// Positive steer is left.
		this.leftSignal = this.steerInput > 0;
		this.rightSignal = this.steerInput < 0;
		if ((this.flags & (FLAG_AIR | FLAG_SPIN)) == 0 && this.speed > 0) {
			// Steering rate grows with speed up to 60 and is scaled down below speed 32: at 120 it
			// is 38 a frame, and reverse flips it.
			int rate = Math.min(28 + this.speed / 12, 60) * Math.min(this.speed, 32) / 32;
			this.relativeYaw -= this.steerInput * (backwards ? -rate : rate);
		}

		this.roll = -this.steerInput * this.speed / 8;
	}

	/**
	 * One frame of motion: along and across the road, the curve turning the road under the car,
	 * the walls, the laps and the height.
	 */
	public final void moveCar() {
		this.flags &= ~FLAG_CRASH;
		// A spin turns the car 300 a frame and, on its last frame, leaves it facing along the
		// road.
		if (this.spinFrames > 0 && --this.spinFrames == 0) {
			this.flags &= ~FLAG_SPIN;
			this.relativeYaw = 0;
		} else if (this.spinFrames > 0) {
			this.relativeYaw += 300;
		}

		// E.g. speed 275 moves 41 units; cos and sin are in 4096ths, so >> 4 leaves the move in
		// the 256ths along and across keep.
		int move = this.speed * 151 / 1000;
		if ((this.flags & FLAG_REVERSE) != 0) {
			move = -move;
		}

		// The road's yaw before and after the move; their difference is taken off relativeYaw, so
		// a curve turns the road under the car.
		int before = this.track.yawAt(this.distance / Track.SEGMENT, this.distance % Track.SEGMENT * 256 / Track.SEGMENT);
		this.along += move * MathUtil.cos(this.relativeYaw) >> 4;
		this.across += move * MathUtil.sin(this.relativeYaw) >> 4;
		// lapNumber counts the line crossed forward more often than backward, once a lap
		if (this.along < 0) {
			this.along += this.lapUnits << 8;
			this.crossings--;
		} else if (this.along >= this.lapUnits << 8) {
			this.along -= this.lapUnits << 8;
			this.crossings++;
		}

		// lapNumber never goes down.
		this.lapNumber = Math.max(this.lapNumber, this.crossings);
		int at = this.along >> 8;
		int after = this.track.yawAt(at / Track.SEGMENT, at % Track.SEGMENT * 256 / Track.SEGMENT);
		this.relativeYaw = turnBetween(after - before, this.relativeYaw);
		if (Math.abs(this.across >> 8) > EDGE) {
			hitWall();
		}

		place();
		boolean forward = MathUtil.cos(this.relativeYaw) > 0 == ((this.flags & FLAG_REVERSE) == 0);
		this.warning = !forward && this.speed > 20;
	}

	/**
	 * The wall stops the car at the edge and costs speed, more for a steeper hit; it turns the car
	 * halfway along the road, and a hard hit spins it.
	 */
	private void hitWall() {
		this.across = MathUtil.clamp(this.across, -EDGE << 8, EDGE << 8);
		// Loss is up to half the speed for a hit square to the wall, plus a sixteenth: 160 square
		// on loses 90.
		this.speed -= this.speed * Math.abs(MathUtil.sin(this.relativeYaw)) / 8192 + this.speed / 16;
		crash();
		// Spins only more than an eighth of a turn off the road, still above 120 after the loss,
		// and not already spinning.
		if (Math.abs(this.relativeYaw) > 512 && this.speed > 120 && this.spinFrames == 0) {
			this.flags |= FLAG_SPIN;
			this.spinFrames = 12;
		}

		this.relativeYaw /= 2;
	}

	/**
	 * World place, attitude and segment from the road's terms; over a crest the car flies until
	 * the road comes up to it.
	 */
	private void place() {
		this.distance = this.along >> 8;
		this.lateral = this.across >> 8;
		this.segmentIndex = this.distance / Track.SEGMENT;
		// back over the line, the lap lapNumber counts has not begun: lapProgress is below 0
		this.lapProgress = this.segmentIndex + (this.crossings - this.lapNumber) * this.track.lapLength;
		int sub = this.distance % Track.SEGMENT * 256 / Track.SEGMENT;
		this.track.position(this.segmentIndex, sub, this.lateral, this.position);
		int ground = this.position.y + groundOffset;
		// climb is the vertical speed, falling 2 a frame in the air; on the ground it keeps the
		// road's last rise, so a crest launches the car.
		if (this.height + this.climb > ground) {
			this.height += this.climb;
			this.climb -= 2;
			this.flags |= FLAG_AIR;
		} else {
			this.climb = ground - this.height;
			this.height = ground;
			this.flags &= ~FLAG_AIR;
		}

		this.position.y = this.height;
		this.yaw = (this.track.yawAt(this.segmentIndex, sub) + this.relativeYaw) & 4095;
		this.heading.set(MathUtil.sin(this.yaw), 0, MathUtil.cos(this.yaw));
		// Reads the next node as well, so nodeY needs one entry past the last segment.
		this.pitch = (this.track.nodeY[this.segmentIndex] - this.track.nodeY[this.segmentIndex + 1]) * 2;
	}

	/**
	 * The camera trails the car's yaw, 160 units behind and 60 above, looking a little down; the
	 * reset mode puts it straight behind at once. Speed widens the view.
	 */
	public final void followCamera(Camera camera) {
		int behind = camera.mode == Camera.MODE_RESET ? 1 : 4;
		// The camera closes a quarter of the yaw gap a frame, all of it in reset mode; / binds
		// before + and & 4095 wraps the sum.
		camera.angles.x = camera.angles.x + turnBetween(camera.angles.x, this.yaw) / behind & 4095;
		camera.angles.y = -28;
		camera.eye.set(this.position.x - (160 * MathUtil.sin(camera.angles.x) >> 12), this.position.y + 60, this.position.z - (160 * MathUtil.cos(camera.angles.x) >> 12));
		// The view widens up to 75 at speed 480.
		camera.fov = 60 + Math.min(this.speed / 32, 15);
	}

	/** The point the car's model is drawn at, and the brake lamps while braking. */
	public final void draw(Renderer renderer) {
		renderer.moveTo(this.position.x, this.position.y, this.position.z);
		if (this.accelInput < 0) {
			drawPatch(renderer, -22, -6, 2, 1, 8, 0xff0000);
			drawPatch(renderer, -22, 6, 2, 1, 8, 0xff0000);
		}
	}

	public final void drawShadow(Renderer renderer) {
		// The car stands groundOffset above the road, so the shadow lies 1 unit above it.
		drawPatch(renderer, 0, 0, 10, 22, 1 - groundOffset, 0x202020);
	}

	/** The boost flame behind the car, and smoke while it spins or hits a wall. */
	public final void drawEffects(Renderer renderer) {
		if (this.boostCharges > 0 || this.flashFrames > 0) {
			drawPatch(renderer, -28, 0, 4, 6, 6, 0xff8000);
		}

		if ((this.flags & (FLAG_SPIN | FLAG_CRASH)) != 0) {
			drawPatch(renderer, 0, 0, 14, 14, 12, 0xc0c0c0);
		}
	}

	/** A flat patch around a point along and across the car, up units above its place. */
	private void drawPatch(Renderer renderer, int along, int across, int halfWidth, int halfLength, int up, int color) {
		int sin = MathUtil.sin(this.yaw);
		int cos = MathUtil.cos(this.yaw);
		for (int k = 0; k < 4; k++) {
			int a = along + (k < 2 ? -halfLength : halfLength);
			int c = across + (k == 0 || k == 3 ? -halfWidth : halfWidth);
			// along runs with the heading (sin, cos) and across at right angles to it.
			this.quad[k * 3] = this.position.x + (a * sin + c * cos >> 12);
			this.quad[k * 3 + 1] = this.position.y + up;
			this.quad[k * 3 + 2] = this.position.z + (a * cos - c * sin >> 12);
		}

		renderer.drawQuad(this.quad, color);
	}

	/** Smoothstep: 0 to 4096 onto 0 to 4096, slow at both ends. */
	public final int ease(int x) {
		x = MathUtil.clamp(x, 0, 4096);
		// 3x² - 2x³ in 4096ths: 1024 gives 640, 2048 gives 2048.
		return (x * x >> 12) * (12288 - 2 * x) >> 12;
	}
}
