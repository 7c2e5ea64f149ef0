import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mascotcapsule.micro3d.v3.Vector3D;

import org.junit.Test;

public class WorldRulesTest {
	/**
	 * A time attack in each city, from the game's start with everything opened: the loop closes,
	 * the car starts on the road facing along it, segmentAt finds every segment, curvatureAt wraps,
	 * the signs match the curves, and a point ahead of the camera lands near the screen's middle.
	 */
	@Test
	public void eachCityIsAClosedRoadWithSignsForItsCurves() throws Exception {
		GameCanvas game = Phone.start();
		Phone.unlockAll();

		for (int city = 0; city < 3; city++) {
			Race race = Phone.quickRace(2, 0, city);
			Track track = (Track) Phone.get(race, "track");
			Car car = Phone.car(race);
			int n = track.lapLength;
			// The node arrays hold lapLength + 1 entries, the last repeating the first, so the
			// loop closes.
			assertTrue(track.nodeX[n] == track.nodeX[0] && track.nodeY[n] == track.nodeY[0] && track.nodeZ[n] == track.nodeZ[0]);
			assertEquals(0, car.relativeYaw);
			assertTrue(car.lateral + " " + car.flags, Math.abs(car.lateral) <= Track.LANE && (car.flags & Car.FLAG_AIR) == 0);
			int[] types = new int[4];
			for (int s = 0; s < n; s++) {
				// Each segment takes 72 ints in points, and offset 18 is its seventh x, y, z
				// triple.
				int at = s * 72 + 6 * 3;
				// The hint s + 3 is off on purpose, and segmentAt gives the segment above the low
				// 8 bits.
				assertEquals(s, track.segmentAt(track.points[at], track.points[at + 2], s + 3) >> 8);
				// curvatureAt wraps by lapLength, so s and s + n give the same value.
				assertEquals(track.curvatureAt(s), track.curvatureAt(s + n));
			}

			for (int i = 0; i < race.signCount; i++) {
				int type = race.signs[i][1];
				int turn = 0;
				// strong signs (types 1 and 3) look 8 segments ahead, mild ones 4
				for (int s = race.signs[i][0]; s < race.signs[i][0] + 4 + 4 * (type & 1); s++) {
					turn += track.curvatureAt(s);
				}

				types[type]++;
				// Types 0 and 1 mark curves with a positive sum, types 2 and 3 a negative one.
				assertTrue(type < 2 ? turn > 0 : turn < 0);
			}

			// Every city must use all four sign types.
			assertTrue(types[0] > 0 && types[1] > 0 && types[2] > 0 && types[3] > 0);
			Camera camera = (Camera) Phone.get(race, "camera");
			// The >> 12 removes the 4096 scale of sin and cos, giving a point 4000 units ahead
			// along the camera's yaw.
			Vector3D ahead = new Vector3D(camera.eye.x + (4000 * MathUtil.sin(camera.angles.x) >> 12), camera.eye.y, camera.eye.z + (4000 * MathUtil.cos(camera.angles.x) >> 12));
			Vector3D screen = new Vector3D();
			assertTrue(race.projectToScreen(ahead, screen));
			// The screen middle is taken as (64, 80), with more slack for y than for x.
			assertTrue(Math.abs(screen.x - 64) < 4 && Math.abs(screen.y - 80) < 40);
			Phone.leaveRace();
		}
	}
}
