// Stand-in for the phone's 3D API (no served package): this part computes for real.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
	public int x;
	public int y;
	public int z;

	public Vector3D() {
	}

	public Vector3D(int x, int y, int z) {
		set(x, y, z);
	}

	public final void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void set(Vector3D v) {
		set(v.x, v.y, v.z);
	}

	/** Scales the vector to length 4096. A zero vector stays zero. */
	public final void unit() {
		long length = (long) Math.sqrt((double) x * x + (double) y * y + (double) z * z);
		if (length != 0) {
			set((int) (x * 4096L / length), (int) (y * 4096L / length), (int) (z * 4096L / length));
		}
	}

	public static final int innerProduct(Vector3D a, Vector3D b) {
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}

	/** The cross product of two unit vectors, scaled back to 4096. */
	public static final Vector3D outerProduct(Vector3D a, Vector3D b) {
		return new Vector3D((a.y * b.z - a.z * b.y) >> 12, (a.z * b.x - a.x * b.z) >> 12, (a.x * b.y - a.y * b.x) >> 12);
	}
}
