// Stand-in for the phone's 3D API (no served package): the renderer draws nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	public final void bind(Graphics graphics) {
	}

	public final void release(Graphics graphics) {
	}

	public final void flush() {
	}

	public final void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, int command, int count, int[] vertices, int[] textureCoords, int[] params) {
	}

	public final void renderFigure(Figure figure, int x, int y, FigureLayout layout) {
	}
}
