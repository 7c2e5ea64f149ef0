import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The road of one city: a closed loop of straight segments built from the Stage's runs. Each
 * segment keeps 24 points, 72 ints, in points[]: four cross-sections a quarter of a segment apart,
 * each with the centre, the left and right lane, the left and right edge, and then the centre where
 * the segment ends. Yaw is in 4096ths of a turn, with the direction (sin, cos) in x and z and y up.
 */
final class Track {
	static final int SEGMENT = 300;
	static final int HALF_WIDTH = 70;
	static final int LANE = 35;
	static final int WALL = 12;
	// segments in one block of drawSegments
	static final int BLOCK = 6;
	private static final int[] OFFSETS = {0, -LANE, LANE, -HALF_WIDTH, HALF_WIDTH};

	public int[] points;
	public int lapLength;
	public int[] nodeX;
	public int[] nodeY;
	public int[] nodeZ;
	public int[] nodeYaw;
	private int[] turns;
	private Stage stage;
	private int markedSegment;
	private boolean markedWarning;
	private int[] quad = new int[12];
	private Vector3D point = new Vector3D();

	/**
	 * Lays the nodes run by run. The loop closes in its design; what integer rounding leaves open
	 * is spread over the nodes, so the last node is the first again.
	 */
	public final void load(Stage stage) {
		this.stage = stage;
		short[] runs = stage.runs;
		int count = 0;
		for (int i = 0; i < runs.length; i += 3) {
			count += runs[i];
		}

		this.lapLength = count;
		this.turns = new int[count];
		this.nodeX = new int[count + 1];
		this.nodeY = new int[count + 1];
		this.nodeZ = new int[count + 1];
		this.nodeYaw = new int[count + 1];
		int yaw = stage.startYaw;
		int seg = 0;
		for (int i = 0; i < runs.length; i += 3) {
			for (int k = 0; k < runs[i]; k++) {
				this.turns[seg] = runs[i + 1];
				// The segment's chord points halfway through its turn: a turn of 256 runs at yaw +
				// 128.
				int heading = yaw + runs[i + 1] / 2;
				this.nodeYaw[seg] = yaw;
				// The >> 12 takes back the 4096 scale of sin and cos; multiplying first keeps the
				// precision.
				this.nodeX[seg + 1] = this.nodeX[seg] + (SEGMENT * MathUtil.sin(heading) >> 12);
				this.nodeZ[seg + 1] = this.nodeZ[seg] + (SEGMENT * MathUtil.cos(heading) >> 12);
				this.nodeY[seg + 1] = this.nodeY[seg] + runs[i + 2];
				yaw += runs[i + 1];
				seg++;
			}
		}

		// The yaw after the last segment: startYaw plus the whole turn, which is 4096 more for the
		// closed loop.
		this.nodeYaw[count] = yaw;
		int openX = this.nodeX[count];
		int openY = this.nodeY[count];
		int openZ = this.nodeZ[count];
		// Node i moves back by i / count of the gap, so node 0 stays put and node count lands on
		// it. A gap of 30 over 60 nodes moves node 20 by 10.
		for (int i = 0; i <= count; i++) {
			this.nodeX[i] -= openX * i / count;
			this.nodeY[i] -= openY * i / count;
			this.nodeZ[i] -= openZ * i / count;
		}

		// 72 ints per segment: 4 cross-sections of 6 points of 3 coordinates.
		this.points = new int[count * 72];
		for (int s = 0; s < count; s++) {
			for (int k = 0; k < 4; k++) {
				for (int j = 0; j < 6; j++) {
					if (j < 5) {
						// Subs 0, 64, 128 and 192 place the four cross-sections. In each, j 3 and
						// j 4 are the left and right edges, at ints 9 and 12; the draw code reads
						// them by those offsets.
						position(s, k * 64, OFFSETS[j], this.point);
					} else {
						this.point.set(this.nodeX[s + 1], this.nodeY[s + 1], this.nodeZ[s + 1]);
					}

					int at = s * 72 + (k * 6 + j) * 3;
					this.points[at] = this.point.x;
					this.points[at + 1] = this.point.y;
					this.points[at + 2] = this.point.z;
				}
			}
		}

		// -1 matches no segment, so nothing starts marked.
		this.markedSegment = -1;
	}

	public final int wrap(int segment) {
		// The second % turns negatives round: -1 becomes lapLength - 1.
		return (segment % this.lapLength + this.lapLength) % this.lapLength;
	}

	/**
	 * The road's yaw at sub (0 to 255) of a segment, turning evenly from node to node.
	 */
	public final int yawAt(int segment, int sub) {
		segment = wrap(segment);
		return this.nodeYaw[segment] + this.turns[segment] * sub / 256;
	}

	/**
	 * The world point at sub (0 to 255) of a segment and lateral units right of the centre line.
	 */
	public final void position(int segment, int sub, int lateral, Vector3D out) {
		int s = wrap(segment);
		int yaw = yawAt(s, sub);
		// Right of the direction (sin, cos) is (cos, -sin): at yaw 0 the road runs along +z and
		// right is +x.
		out.x = this.nodeX[s] + (this.nodeX[s + 1] - this.nodeX[s]) * sub / 256 + (lateral * MathUtil.cos(yaw) >> 12);
		out.y = this.nodeY[s] + (this.nodeY[s + 1] - this.nodeY[s]) * sub / 256;
		out.z = this.nodeZ[s] + (this.nodeZ[s + 1] - this.nodeZ[s]) * sub / 256 - (lateral * MathUtil.sin(yaw) >> 12);
	}

	/**
	 * Units right of the centre line for a point of this segment.
	 */
	public final int lateralAt(int x, int z, int segment, int sub) {
		position(segment, sub, 0, this.point);
		int yaw = yawAt(segment, sub);
		return (x - this.point.x) * MathUtil.cos(yaw) - (z - this.point.z) * MathUtil.sin(yaw) >> 12;
	}

	/**
	 * Returns segment << 8 | sub for the nearest place on the centre line. Segments around the
	 * hint are tried first, and the whole loop when the point is far from all of them.
	 */
	public final int segmentAt(int x, int z, int hintSegment) {
		// A window of seven segments, from hint - 3 to hint + 3.
		int found = nearest(x, z, hintSegment - 3, 7);
		if (found < 0) {
			found = nearest(x, z, 0, this.lapLength);
		}

		return found;
	}

	private int nearest(int x, int z, int first, int count) {
		// (2 * (HALF_WIDTH + WALL))^2 = 164^2 = 26896. A point farther than 164 units from every
		// segment in the window gives -1.
		long best = 4L * (HALF_WIDTH + WALL) * (HALF_WIDTH + WALL);
		int found = -1;
		for (int i = 0; i < count; i++) {
			int s = wrap(first + i);
			long dx = this.nodeX[s + 1] - this.nodeX[s];
			long dz = this.nodeZ[s + 1] - this.nodeZ[s];
			long px = x - this.nodeX[s];
			long pz = z - this.nodeZ[s];
			// The projection in 256ths of the segment, clamped so each segment claims only its own
			// span.
			long sub = (px * dx + pz * dz) * 256 / (dx * dx + dz * dz);
			sub = sub < 0 ? 0 : sub > 255 ? 255 : sub;
			px -= dx * sub / 256;
			pz -= dz * sub / 256;
			// When the whole loop is searched, the first segment is always taken, so that search
			// never returns -1.
			if (px * px + pz * pz < best || found < 0 && count > 7) {
				best = px * px + pz * pz;
				found = s << 8 | (int) sub;
			}
		}

		return found;
	}

	/**
	 * The ground height at sub of a segment; without smooth, the height where the segment starts.
	 */
	public final int heightAt(int x, int z, int segment, int sub, boolean smooth) {
		int s = wrap(segment);
		if (!smooth) {
			return this.nodeY[s];
		}

		return this.nodeY[s] + (this.nodeY[s + 1] - this.nodeY[s]) * sub / 256;
	}

	/**
	 * The turn of segment i in 4096ths of a turn, positive to the right; i wraps round the lap.
	 */
	public final int curvatureAt(int i) {
		return this.turns[wrap(i)];
	}

	/**
	 * The car's segment is drawn in the warning colour while the car goes the wrong way.
	 */
	public final void markSegment(int segment, boolean warning) {
		this.markedSegment = segment;
		this.markedWarning = warning;
	}

	/**
	 * Draws the blocks from to to of BLOCK segments each, starting one segment behind the given
	 * one, far segments first.
	 */
	public final void drawSegments(Renderer renderer, int segment, int from, int to) {
		// Far segments first, so near ones paint over them. From 0 to 3 with BLOCK 6 runs i from
		// 17 down to 0: segments segment + 16 down to segment - 1.
		for (int i = to * BLOCK - 1; i >= from * BLOCK; i--) {
			int s = wrap(segment - 1 + i);
			for (int k = 0; k < 4; k++) {
				int near = s * 72 + k * 18;
				// Each of the four cross-sections is 18 ints. The last one joins cross-section 0
				// of the next segment, wrapping at the lap's end.
				int far = k < 3 ? near + 18 : wrap(s + 1) * 72;
				int color = (k & 1) == 0 ? 0x505058 : 0x585860;
				if (s == this.markedSegment && this.markedWarning) {
					color = 0xa02020;
				}

				drawStrip(renderer, near + 9, near + 12, far + 12, far + 9, 0, color);
				// The walls stand on the edge points themselves and alternate white and red by
				// segment.
				drawStrip(renderer, near + 9, near + 9, far + 9, far + 9, WALL, (s & 1) == 0 ? 0xd0d0d0 : 0xc02020);
				drawStrip(renderer, near + 12, near + 12, far + 12, far + 12, WALL, (s & 1) == 0 ? 0xd0d0d0 : 0xc02020);
			}
		}
	}

	/**
	 * One quad from four points of points[]; rise lifts the last two, which makes a wall.
	 */
	private void drawStrip(Renderer renderer, int a, int b, int c, int d, int rise, int color) {
		int[] p = this.points;
		int[] q = this.quad;
		// The quad keeps the order a, b, c, d; only b and c are lifted by rise.
		q[0] = p[a]; q[1] = p[a + 1]; q[2] = p[a + 2];
		q[3] = p[b]; q[4] = p[b + 1] + rise; q[5] = p[b + 2];
		q[6] = p[c]; q[7] = p[c + 1] + rise; q[8] = p[c + 2];
		q[9] = p[d]; q[10] = p[d + 1]; q[11] = p[d + 2];
		renderer.drawQuad(q, color);
	}

	/**
	 * Buildings stand beside every other segment ahead; those behind the camera are skipped.
	 */
	public final void drawScenery(Renderer renderer, int segment, Camera camera) {
		for (int i = 0; i < 12; i += 2) {
			// Rounding to an even segment ties each building to its segment, so buildings don't
			// shift as the car crosses segments.
			int s = wrap(segment + i) & ~1;
			for (int side = -1; side <= 1; side += 2) {
				position(s, 0, side * (HALF_WIDTH + 40), this.point);
				if (camera.affineTrans.transform(this.point).z <= 0) {
					continue;
				}

				// A fixed height per segment, from 80 to 206: segment 2 gives 74 & 63 = 10, so
				// 100.
				int height = 80 + (s * 37 & 63) * 2;
				int at = s * 72 + (side < 0 ? 9 : 12);
				int[] q = this.quad;
				for (int k = 0; k < 4; k++) {
					// The front runs from sub 0 to 200 of the segment; corners 1 and 2 are the
					// top. All four stand on the road edge's height at the segment's start.
					position(s, k < 2 ? 0 : 200, side * (HALF_WIDTH + 40), this.point);
					q[k * 3] = this.point.x;
					q[k * 3 + 1] = this.points[at + 1] + (k == 1 || k == 2 ? height : 0);
					q[k * 3 + 2] = this.point.z;
				}

				renderer.drawQuad(q, this.stage.buildingColor);
			}
		}
	}

	/**
	 * The gantry over the start line: two posts and the banner between them.
	 */
	public final void drawTrack(Renderer renderer) {
		// Ground to 20 high between the two edges of segment 0's first cross-section. The loop
		// below reuses that quad left in this.quad, so this call must come first.
		drawStrip(renderer, 9, 9, 12, 12, 20, 0xe0e0e0);
		for (int k = 0; k < 12; k += 3) {
			this.quad[k + 1] += 60;
		}

		renderer.drawQuad(this.quad, 0x2040c0);
	}
}
