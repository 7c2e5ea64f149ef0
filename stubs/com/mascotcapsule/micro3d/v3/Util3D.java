// Stand-in for the phone's 3D API (no served package): this part computes for real.
package com.mascotcapsule.micro3d.v3;

public class Util3D {
	/** Angles take 4096 units a turn; results are scaled by 4096. */
	public static final int sin(int angle) {
		return (int) Math.floor(Math.sin(angle * Math.PI / 2048) * 4096 + 0.5);
	}

	public static final int cos(int angle) {
		return sin(angle + 1024);
	}
}
