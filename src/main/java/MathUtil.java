import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Integer helpers. Angles take 4096 units a turn and sin and cos are scaled by 4096, which is
 * twice gaugeRadius, so the rev needle's length in pixels stays as Race writes it.
 */
final class MathUtil {
	public static int gaugeRadius = 2048;
	// with every gear's top revs alike, the needle runs from 880 at 1000 rpm to about 3700 at the top
	public static int gaugeSpan = 6800;

	public static final int clamp(int value, int low, int high) {
		// Expects low <= high.
		return value < low ? low : value > high ? high : value;
	}

	public static final Vector3D difference(Vector3D a, Vector3D b) {
		return new Vector3D(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public static final long distanceSq(Vector3D a, Vector3D b) {
		// Longs because squares of int differences overflow an int: a difference of 50000 squares
		// to 2.5 billion.
		long dx = a.x - b.x;
		long dy = a.y - b.y;
		long dz = a.z - b.z;
		return dx * dx + dy * dy + dz * dz;
	}

	public static final int sin(int angle) {
		// angle in 4096ths of a turn, result in 4096ths: sin(1024) is 4096.
		return Util3D.sin(angle);
	}

	public static final int cos(int angle) {
		return Util3D.cos(angle);
	}
}
