import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The view behind the car. The car places the eye and the angles (car.followCamera); adjust
 * builds the world-to-view transform from them: x right, y down, z ahead.
 */
final class Camera {
	public static final int MODE_OFF = 0;
	public static final int MODE_FOLLOW = 1;
	public static final int MODE_RESET = 2;
	private static final Vector3D UP = new Vector3D(0, 4096, 0);
	public Vector3D eye = new Vector3D();
	// x yaw in 4096ths of a turn, y pitch in 2048ths, looking up when positive
	public Vector3D angles = new Vector3D();
	public AffineTrans affineTrans = new AffineTrans();
	public int fov = 60;
	public int mode = MODE_RESET;
	private Vector3D look = new Vector3D();

	Camera(Track track, Car car) {
		car.followCamera(this);
		adjust(0);
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * pitchAdjust is added to the pitch for this frame only.
	 */
	public final void adjust(int pitchAdjust) {
		// Pitch is kept in 2048ths, so doubling gives the 4096ths sin and cos take; followCamera's
		// -28 becomes -56, about five degrees down.
		int pitch = (this.angles.y + pitchAdjust) * 2;
		int level = MathUtil.cos(pitch);
		// The horizontal part is scaled by cos(pitch), hence the shift by 12, so the look vector
		// stays about 4096 long whatever the pitch.
		this.look.set(MathUtil.sin(this.angles.x) * level >> 12, MathUtil.sin(pitch), MathUtil.cos(this.angles.x) * level >> 12);
		this.affineTrans.lookAt(this.eye, this.look, UP);
	}
}
