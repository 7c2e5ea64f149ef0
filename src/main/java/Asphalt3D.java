import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start makes it the instance and builds the canvas, which makes itself
 * current and starts the frame thread; a later start after pauseApp brings the canvas back.
 */
public final class Asphalt3D extends MIDlet {
	public static Asphalt3D instance;
	private GameCanvas canvas;

	protected final void startApp() {
		// The canvas is built only once; a start after pauseApp shows the same canvas again
		// instead of building another.
		if (this.canvas == null) {
			instance = this;
			this.canvas = new GameCanvas();
		} else {
			this.canvas.showDisplay();
		}
	}

	protected final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
	}
}
