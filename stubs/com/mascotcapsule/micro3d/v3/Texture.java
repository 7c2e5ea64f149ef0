// Stand-in for the phone's 3D API (no served package): a texture is read but never drawn.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
	public Texture(String name, boolean forModel) throws IOException {
		Figure.read(name);
	}
}
