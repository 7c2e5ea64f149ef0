import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The car table and the garage that shows it. Car 1 is the starter; the rewards of the career's
 * stages are the other four, each faster than the one before.
 */
final class Tracks {
	/**
	 * These are indices into names and specs: the starter is the hatchback, and the rewards are
	 * the other four in order of speed.
	 */
	public static final int CAR_STARTER = 1;
	public static final int CAR_REWARD_1 = 0;
	public static final int CAR_REWARD_2 = 2;
	public static final int CAR_REWARD_3 = 3;
	public static final int CAR_REWARD_4 = 4;
	public static String[] names = {"roadster", "hatchback", "coupe", "muscle", "super"};
	/**
	 * The same array as names, not a copy.
	 */
	public static String[] logoNames = names;
	public static int[] carIds = {0, 1, 2, 3, 4};
	// per car: engine litres and tenths, power, 0-100 km/h in hundredths of a second, top speed
	public static int[][] specs = {{3, 2, 260, 560, 215}, {2, 0, 180, 720, 200}, {3, 6, 320, 510, 230}, {5, 7, 400, 480, 245}, {6, 0, 520, 390, 265}};
	public static int[] carCountry = {0, 1, 2, 3, 4};
	public static int[] countryTextIds = {15, 16, 17, 18, 19};

	public int selected;
	private boolean[] owned;
	private Renderer renderer = new Renderer();
	private CarModel model;
	private int modelCar = -1;
	private int turn;
	private Vector3D eye = new Vector3D(0, 40, 120);
	private Vector3D look = new Vector3D(0, -40, -120);

	Tracks(boolean[] owned) {
		this.owned = owned;
		this.renderer.projector.setPerspective(32, 30000, 900);
		// Centre 75 is the middle of the clipped band from y 47 to 103.
		this.renderer.projector.setCenter(64, 75);
		// Up is (0, 4096, 0), one unit in the library's 4096 scale.
		this.renderer.projector.getAffineTrans().lookAt(this.eye, this.look, new Vector3D(0, 4096, 0));
		reset();
	}

	public static final Figure loadModel(String name) throws IOException {
		return new Figure(new StringBuffer().append("/Res/").append(name).append(".mbac").toString());
	}

	public final int getCarCount() {
		return names.length;
	}

	/** Back to the starter car, turned to face the viewer. */
	public final void reset() {
		this.selected = CAR_STARTER;
		// 2048 is half a turn.
		this.turn = 2048;
	}

	public final boolean isUnlocked(int car) {
		return this.owned[car];
	}

	public final void setUnlocked(boolean[] owned) {
		this.owned = owned;
	}

	public final void scroll(boolean right) {
		// Adding length - 1 steps left without a negative remainder: left from 0 is 4.
		this.selected = (this.selected + (right ? 1 : names.length - 1)) % names.length;
	}

	public final String getCarName() {
		// Text ids 0 to 4 are the car names, one per car index.
		return Text.get(0, this.selected);
	}

	/**
	 * The selected car turning slowly on its stand, through the race's 3D path, clipped to the
	 * band from y 47 to 103.
	 */
	public final void draw(Graphics graphics) {
		try {
			// The model is rebuilt only when the selection changes.
			if (this.modelCar != this.selected) {
				this.model = new CarModel(names[this.selected], getCarName(), loadModel(names[this.selected]), false, carIds[this.selected]);
				this.modelCar = this.selected;
			}
		} catch (IOException e) {
			// A failed load skips this frame without turning the car; the next draw tries again.
			return;
		}

		// 32 a frame makes 128 frames per full turn.
		this.turn += 32;
		graphics.setClip(0, 47, 128, 56);
		this.renderer.canvas.bind(graphics);
		this.renderer.moveTo(0, 0, 0);
		this.model.draw(this.renderer, 0, this.turn, 0);
		this.renderer.flush();
		this.renderer.canvas.release(graphics);
		// The whole 128 x 160 screen again for the rest of the frame.
		graphics.setClip(0, 0, 128, 160);
	}
}
