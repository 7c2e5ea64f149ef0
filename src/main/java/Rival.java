import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * A car on the road besides the player's: a racer, a chase suspect or traffic. It moves along the
 * road in 256ths of a segment, in a lane LANE_UNITS wide. Its speed, maxSpeed and the speed respawn
 * takes are in 256ths of a segment a frame.
 */
final class Rival {
	static final int LANE_UNITS = 5;
	public static int maxSpeed;
	public static int accelRate;
	public static int gearCount;
	public static int laneShift;
	// laps to finish, and segments a lap
	public static int laps;
	public static int lapLength;
	// grid slot k starts slotBase + k * slotStep 256ths of a segment past the line: all ahead of the
	// player, who starts last
	public static int slotBase = 128;
	public static int slotStep = 80;
	// the model racers are drawn with, and the sprite of cars too far for it
	public static CarModel modelCache;
	public static Texture imageCache;

	public int segmentPos;
	public int sub;
	public int lapsDone;
	public int lane;
	public int rank;
	public int finishTime;
	public boolean active;
	public boolean caught;
	public boolean highlighted;
	public boolean oncoming;
	public Vector3D position = new Vector3D();
	public Vector3D direction = new Vector3D();
	public Info info = new Info();
	public int speed;
	public int yaw;
	private int travel;
	private int topSpeed;
	private int targetSpeed;
	private int targetLane;
	private int speedRest;
	private boolean chasing;
	private Track track;
	private Car car;

	/** Who drives a rival: the name in the results table. */
	static final class Info {
		public String name;
	}

	Rival(Track track, Car car, String name, boolean oncoming) {
		this.track = track;
		this.car = car;
		this.info.name = name;
		this.oncoming = oncoming;
	}

	/**
	 * Puts the rival back on the road: slot 256ths of a segment from the start of segmentPos, with
	 * lapsDone laps done, a top speed of skill percent of maxSpeed and speed to start with.
	 */
	public final void respawn(int lane, int segmentPos, int lapsDone, int skill, int slot, int speed) {
		// travel counts 256ths of a segment from the start line over all laps: segment 3 with slot
		// 128 is 896.
		this.travel = segmentPos * 256 + slot;
		this.lane = lane;
		this.targetLane = lane;
		this.lapsDone = lapsDone;
		this.topSpeed = maxSpeed * skill / 100;
		this.speed = speed;
		this.targetSpeed = speed;
		this.active = true;
		this.finishTime = 0;
		place();
		updatePosition();
	}

	/**
	 * How far the player is ahead, in 256ths of a segment.
	 */
	private int playerGap() {
		// Uses the static lapLength, which must match the track's; lapProgress below 0 on the grid
		// makes the gap smaller.
		return (this.car.lapProgress + this.car.lapNumber * lapLength) * 256 + (this.car.distance % Track.SEGMENT) * 256 / Track.SEGMENT - this.travel;
	}

	/**
	 * Chooses this frame's speed and lane. Racers slow for the curves ahead, keep the inside line
	 * spread by laneShift and go round the player; a suspect flees, and outruns the player to get
	 * ahead when behind.
	 */
	public final void stepChase(boolean chase) {
		// The sharper of this segment's and the next one's curvature slows the racer: 50 takes 6
		// percent off its top speed.
		int turn = Math.max(Math.abs(this.track.curvatureAt(this.segmentPos)), Math.abs(this.track.curvatureAt(this.segmentPos + 1)));
		this.targetSpeed = this.topSpeed * (100 - turn * 12 / 100) / 100;
		if (this.oncoming) {
			// traffic keeps its own lane
			return;
		}

		int inside = MathUtil.clamp(this.track.curvatureAt(this.segmentPos + 1), -8, 8);
		// Even ranks sit laneShift / 2 to one side of the inside line, odd ranks to the other.
		this.targetLane = inside + ((this.rank & 1) == 0 ? laneShift : -laneShift) / 2;
		int gap = playerGap();
		this.chasing = chase;
		int side = this.car.lateral / LANE_UNITS - this.lane;
		if (chase) {
			if (gap > 0) {
				// A suspect behind the player runs 8 above the player's speed in its own units.
				this.targetSpeed = this.car.speed * 151 * 256 / 1000 / Track.SEGMENT + 8;
			}

			// The suspect makes for the lane farthest from the player.
			this.targetLane = side > 0 ? -10 : 10;
		} else if (this.lapsDone >= laps) {
			this.targetSpeed = this.topSpeed / 2;
		} else if (gap > 0 && gap < 384 && Math.abs(side) < 5) {
			this.targetLane = this.lane + (side > 0 ? -8 : 8);
		}

		// Lanes stay within 11 either side, 55 units at LANE_UNITS 5.
		this.targetLane = MathUtil.clamp(this.targetLane, -11, 11);
	}

	/** The world place and direction from the road's terms. */
	public final void updatePosition() {
		this.track.position(this.segmentPos, this.sub, this.lane * LANE_UNITS, this.position);
		this.position.y += Car.groundOffset;
		this.yaw = this.track.yawAt(this.segmentPos, this.sub) + (this.oncoming ? 2048 : 0) & 4095;
		this.direction.set(MathUtil.sin(this.yaw), 0, MathUtil.cos(this.yaw));
	}

	/**
	 * Moves the rival a frame: speed towards the target in gearCount steps of acceleration, one
	 * lane towards the target. A racer crossing the line for the last time records the race time;
	 * a suspect caught, left behind while the player boosts, or too far ahead leaves the road.
	 */
	public final void step() {
		if (!this.active) {
			return;
		}

		// Acceleration falls with gear; at topSpeed gear reaches gearCount + 1, so the Math.min
		// below caps the divisor.
		int gear = 1 + this.speed * gearCount / Math.max(1, this.topSpeed);
		if (this.speed < this.targetSpeed) {
			this.speedRest += accelRate * 16 / Math.min(gear, gearCount);
		} else if (this.speed > this.targetSpeed) {
			// Slows a quarter of a speed unit a frame.
			this.speedRest -= 64;
		}

		this.speed += this.speedRest >> 8;
		this.speedRest &= 255;
		// One lane a frame towards the target.
		this.lane += this.lane < this.targetLane ? 1 : this.lane > this.targetLane ? -1 : 0;
		this.travel += this.oncoming ? -this.speed : this.speed;
		place();
		// Recorded once; 0 means not finished.
		if (!this.oncoming && this.lapsDone >= laps && this.finishTime == 0) {
			this.finishTime = Race.elapsedTime;
		}

		int gap = this.car.lapProgress + this.car.lapNumber * lapLength - this.segmentPos;
		// A suspect leaves when caught, more than 7 segments behind while the player is over
		// maxSpeed, or more than 12 ahead.
		if (this.chasing && (this.caught || gap > 7 && this.car.speed > this.car.maxSpeed || gap < -12)) {
			this.active = false;
		}
	}

	private void place() {
		this.segmentPos = this.travel >> 8;
		this.sub = this.travel & 255;
		// Traffic below the line moves up a lap and is placed again; one lap is enough for a
		// single frame's move.
		if (this.oncoming && this.travel < 0) {
			this.travel += lapLength * 256;
			place();
		}

		// lapsDone never goes down.
		this.lapsDone = Math.max(this.lapsDone, this.segmentPos / lapLength);
	}
}
