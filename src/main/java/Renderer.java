import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Hands the race's drawing to the phone's 3D canvas: coloured quads, models and point sprites,
 * all seen through the projector's world-to-view transform.
 */
final class Renderer {
	static final int QUADS = 0x02000000;
	public FigureLayout projector = new FigureLayout();
	public Graphics3D canvas = new Graphics3D();
	public Vector3D origin = new Vector3D();
	private Texture texture;
	private int command;
	private int[] spritePoint = new int[3];
	private int[] spriteArea = new int[4];
	private int[] spriteSize = new int[4];
	private int spriteX;
	private int spriteY;
	private int[] color = new int[1];

	public final void flush() {
		this.canvas.flush();
	}

	public final void setTexture(Texture texture) {
		this.texture = texture;
	}

	public final void setFlags(int command, int attributes) {
		// Kept for every sprite until set again.
		this.command = command | attributes;
	}

	public final void moveTo(int x, int y, int z) {
		this.origin.set(x, y, z);
	}

	/**
	 * Starts a point sprite at the current point: its size, rotation, texture area and size mode.
	 */
	public final void drawSprite(int width, int height, int angle, int u0, int v0, int u1, int v1, int mode) {
		this.spritePoint[0] = this.origin.x;
		this.spritePoint[1] = this.origin.y;
		this.spritePoint[2] = this.origin.z;
		this.spriteSize[0] = width;
		this.spriteSize[1] = height;
		this.spriteSize[2] = angle;
		this.spriteSize[3] = mode;
		this.spriteArea[0] = u0;
		this.spriteArea[1] = v0;
		this.spriteArea[2] = u1;
		this.spriteArea[3] = v1;
		// A new sprite starts with no screen offset.
		this.spriteX = 0;
		this.spriteY = 0;
	}

	/** Moves the pending sprite on the screen. */
	public final void offset(int dx, int dy) {
		this.spriteX += dx;
		this.spriteY += dy;
	}

	public final void endSprite() {
		// One point sprite, with the command set by setFlags and the texture set last.
		this.canvas.renderPrimitives(this.texture, this.spriteX, this.spriteY, this.projector, this.command, 1, this.spritePoint, this.spriteArea, this.spriteSize);
	}

	/** One flat quad from four world points, x y z each. */
	public final void drawQuad(int[] points, int color) {
		this.color[0] = color;
		// One untextured quad; points holds 12 ints, and the colour goes through a reused
		// one-element array.
		this.canvas.renderPrimitives(null, 0, 0, this.projector, QUADS, 1, points, null, this.color);
	}

	/** A model placed in the world by model, seen through the projector. */
	public final void drawFigure(Figure figure, AffineTrans model) {
		// The model transform goes after the view one, and the view is put back so later quads and
		// sprites see the world again.
		AffineTrans view = this.projector.getAffineTrans();
		// A new transform each call, built from the view.
		AffineTrans trans = new AffineTrans(view);
		trans.mul(model);
		this.projector.setAffineTrans(trans);
		this.canvas.renderFigure(figure, 0, 0, this.projector);
		this.projector.setAffineTrans(view);
	}
}
