// Stand-in for the phone's 3D API (no served package): a model is read but never drawn.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Figure {
	public Figure(String name) throws IOException {
		read(name);
	}

	static void read(String name) throws IOException {
		InputStream in = Figure.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		in.close();
	}
}
