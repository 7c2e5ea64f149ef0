import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * A car's model and its lamps. The player's car and, in turn, every rival are drawn with it.
 */
final class CarModel {
	public int lightFlags;
	private Figure model;
	private boolean withLamps;
	private AffineTrans turn = new AffineTrans();
	private AffineTrans place = new AffineTrans();
	private Vector3D lamp = new Vector3D();

	/**
	 * The name, display name, model and id come from the car table; withLamps lets lightFlags
	 * light the indicators.
	 */
	CarModel(String name, String displayName, Figure model, boolean withLamps, int carId) {
		this.model = model;
		this.withLamps = withLamps;
	}

	/** Draws the car at the renderer's current point. */
	public final void draw(Renderer renderer, int roll, int yaw, int pitch) {
		render(renderer, renderer.origin, roll, yaw, pitch);
	}

	/**
	 * Yaw, then pitch, then roll, in 4096ths of a turn; lightFlags 2 lights the left indicator
	 * and 1 the right one, as amber quads at the car's rear corners.
	 */
	public final void render(Renderer renderer, Vector3D at, int roll, int yaw, int pitch) {
		// place is Y * X * Z, so a model point is rolled first, then pitched, then yawed; turn is
		// reused for each factor.
		this.place.setRotationY(yaw);
		this.turn.setRotationX(pitch);
		this.place.mul(this.turn);
		this.turn.setRotationZ(roll);
		this.place.mul(this.turn);
		// The translation is set after the products so the rotations do not move it.
		this.place.m03 = at.x;
		this.place.m13 = at.y;
		this.place.m23 = at.z;
		renderer.drawFigure(this.model, this.place);
		if (!this.withLamps) {
			return;
		}

		for (int side = 1; side <= 2; side++) {
			if ((this.lightFlags & side) != 0) {
				// Bit 1 puts the lamp at x 8, bit 2 at x -8, both 20 units behind the model's
				// origin.
				this.lamp.set(side == 2 ? -8 : 8, 6, -20);
				Vector3D p = this.place.transform(this.lamp);
				// The lamp is a 4 by 3 quad in world x and y around the transformed point.
				int[] quad = {p.x - 2, p.y, p.z, p.x + 2, p.y, p.z, p.x + 2, p.y + 3, p.z, p.x - 2, p.y + 3, p.z};
				renderer.drawQuad(quad, 0xffa000);
			}
		}
	}
}
