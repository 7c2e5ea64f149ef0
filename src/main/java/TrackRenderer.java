import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

/**
 * What lies beyond the road: the sky, the ground and the skyline painted behind the 3D view, the
 * far hills, and the finish line as the lap's end comes near.
 */
final class TrackRenderer {
	// skyline blocks: direction in degrees, width in degrees, height in pixels
	private static final int[] SKYLINE = {0, 14, 18, 20, 8, 30, 40, 20, 12, 75, 10, 24, 110, 24, 14, 150, 8, 34, 185, 18, 20, 230, 12, 28, 260, 20, 16, 300, 10, 36, 330, 16, 22};
	/**
	 * Ints 9 and 12 are the left and right edges of segment 0's first cross-section; 30 and 27 are
	 * the right and left edges of the next, so the quad goes round.
	 */
	private static final int[] LINE = {9, 12, 30, 27};
	private int lapLength;
	private int[] quad = new int[12];

	TrackRenderer(int lapLength) {
		this.lapLength = lapLength;
	}

	/**
	 * The 128 x 120 view: the horizon moves two pixels for each degree of pitch, and the skyline
	 * two pixels for each degree of yaw.
	 */
	public final void drawMap(Graphics graphics, int yaw, int pitch) {
		// The horizon sits 60 pixels down plus 2 per degree of pitch, inside the 120 rows: pitch
		// 10 puts it at 80.
		int horizon = MathUtil.clamp(60 + pitch * 2, 0, 120);
		graphics.setColor(0x6898d0);
		graphics.fillRect(0, 0, 128, horizon);
		graphics.setColor(0x486838);
		graphics.fillRect(0, horizon, 128, 120 - horizon);
		graphics.setColor(0x586878);
		for (int i = 0; i < SKYLINE.length; i += 3) {
			// Angle from the view in -180 to 179; the + 540 keeps Java's % from going negative. A
			// block at 330 with yaw 0 gives -30, drawn from x 4.
			int x = ((SKYLINE[i] - yaw) % 360 + 540) % 360 - 180;
			graphics.fillRect(64 + x * 2, horizon - SKYLINE[i + 2], SKYLINE[i + 1] * 2, SKYLINE[i + 2]);
		}
	}

	/**
	 * Side -1 draws the ring of far hills round the car before the road; side 1 draws the finish
	 * line over the road while the car is in the last blocks of the lap.
	 */
	public final void drawView(Renderer renderer, Car car, int side) {
		int[] q = this.quad;
		if (side < 0) {
			Vector3D at = car.position;
			// Eight panels of 512, an eighth of a turn each, on a ring of radius 20000 round the
			// car.
			for (int a = 0; a < 4096; a += 512) {
				for (int k = 0; k < 4; k++) {
					int angle = a + (k == 1 || k == 2 ? 512 : 0);
					q[k * 3] = at.x + (20000 * MathUtil.sin(angle) >> 12);
					// Tops climb round the ring, 1500 + a / 4, from 1500 up to 2396.
					q[k * 3 + 1] = k < 2 ? -200 : 1500 + (a >> 2);
					q[k * 3 + 2] = at.z + (20000 * MathUtil.cos(angle) >> 12);
				}

				renderer.drawQuad(q, 0x587848);
			}
		} else if (this.lapLength - car.segmentIndex <= 3 * Track.BLOCK) {
			// the edges of the first cross-sections of segment 0, just over the road
			for (int k = 0; k < 12; k++) {
				// Each point's y is one unit up, so the line shows above the road surface.
				q[k] = car.track.points[LINE[k / 3] + k % 3] + (k % 3 == 1 ? 1 : 0);
			}

			renderer.drawQuad(q, 0xffffff);
		}
	}
}
