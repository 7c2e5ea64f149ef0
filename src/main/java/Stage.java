/**
 * The layout of one city (difficulty 1 to 3 is the city of menu items 41 to 43): its road as runs
 * of segments, where time attack takes its split times, and what the rest of the race reads.
 */
final class Stage {
	// per city: runs of {segments, turn per segment in 4096ths of a turn, rise per segment}
	private static final short[][] LEGS = {
		{6, 0, 0, 4, -100, 0, 4, 100, 0, 5, 0, 0, 4, -256, 0, 3, 0, 0, 4, 256, 0, 5, 0, 0},
		{6, 0, 0, 4, -100, 0, 4, 100, 0, 6, 0, 0, 4, -256, 0, 4, 0, 0, 4, 256, 0, 6, 0, 0},
		{10, 0, 0, 4, -100, 0, 4, 100, 0, 12, 0, 0, 4, -256, 0, 5, 0, 0, 4, 256, 0, 14, 0, 0}
	};
	// per city: the straight between the long sides, climbing then falling back
	private static final short[][] CROSSINGS = {{5, 0, 0}, {3, 0, 20, 3, 0, -20}, {10, 0, 15, 10, 0, -15}};
	/**
	 * 4 segments of 256 make 1024, a quarter turn, so the four corners make the full 4096.
	 */
	private static final short[] CORNER = {4, 256, 0};
	// the yaw Race gives the car at the start of each city
	private static final int[] START_YAWS = {1585, 1897, 2482};
	private static final short[][] CHECKPOINTS = {{20, 44, 68, 86}, {20, 48, 72, 94}, {34, 80, 120, 156}};
	// per city: cars of traffic against the race, and the colour of its buildings
	private static final int[][] LOOKS = {{3, 0x808890}, {4, 0x706860}, {2, 0x907050}};

	public short[] runs;
	public short[] checkpoints;
	public int startYaw;
	public int traffic;
	public int buildingColor;

	/**
	 * A closed loop: a long side, a corner, the crossing, a corner, the long side again, a
	 * corner, the crossing back, a corner. The two long sides cancel, so the loop closes.
	 */
	Stage(int difficulty) {
		// difficulty must be 1 to 3; anything else indexes past every table.
		int city = difficulty - 1;
		short[] leg = LEGS[city];
		short[] crossing = CROSSINGS[city];
		// Exactly two legs, two crossings and four corners, so the appends fill runs with no
		// slack.
		this.runs = new short[2 * leg.length + 2 * crossing.length + 4 * CORNER.length];
		int length = 0;
		for (int i = 0; i < 2; i++) {
			// Each leg's turns sum to 0 (-100 and 100, -256 and 256, four segments each), and each
			// crossing's rises sum to 0, so the loop closes in height too.
			length = append(leg, length);
			length = append(CORNER, length);
			length = append(crossing, length);
			length = append(CORNER, length);
		}
		// The shared table itself: a write here changes it for every later Stage of this city.
		this.checkpoints = CHECKPOINTS[city];
		this.startYaw = START_YAWS[city];
		this.traffic = LOOKS[city][0];
		this.buildingColor = LOOKS[city][1];
	}

	private int append(short[] part, int at) {
		System.arraycopy(part, 0, this.runs, at, part.length);
		return at + part.length;
	}
}
