// Stand-in for the phone's 3D API (no served package): this part computes for real.
package com.mascotcapsule.micro3d.v3;

/** A 3 x 4 matrix: the rotation part is scaled by 4096, the translation is plain. */
public class AffineTrans {
	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;

	public AffineTrans() {
		m00 = m11 = m22 = 4096;
	}

	public AffineTrans(AffineTrans a) {
		m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
		m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
		m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
	}

	public final Vector3D transform(Vector3D v) {
		return new Vector3D((int) (((long) m00 * v.x + (long) m01 * v.y + (long) m02 * v.z) >> 12) + m03,
				(int) (((long) m10 * v.x + (long) m11 * v.y + (long) m12 * v.z) >> 12) + m13,
				(int) (((long) m20 * v.x + (long) m21 * v.y + (long) m22 * v.z) >> 12) + m23);
	}

	/**
	 * World to view: x right, y down, z along look, for a world whose up is given. The rows are
	 * right = up x look, down = right x look, and look itself.
	 */
	public final void lookAt(Vector3D position, Vector3D look, Vector3D up) {
		Vector3D f = new Vector3D(look.x, look.y, look.z);
		Vector3D u = new Vector3D(up.x, up.y, up.z);
		f.unit();
		u.unit();
		Vector3D r = Vector3D.outerProduct(u, f);
		r.unit();
		Vector3D d = Vector3D.outerProduct(r, f);
		m00 = r.x; m01 = r.y; m02 = r.z;
		m10 = d.x; m11 = d.y; m12 = d.z;
		m20 = f.x; m21 = f.y; m22 = f.z;
		m03 = m13 = m23 = 0;
		Vector3D t = transform(position);
		m03 = -t.x;
		m13 = -t.y;
		m23 = -t.z;
	}

	/** A turn about the y axis (yaw) and nothing else. */
	public final void setRotationY(int angle) {
		int s = Util3D.sin(angle);
		int c = Util3D.cos(angle);
		m00 = c; m01 = 0; m02 = s; m03 = 0;
		m10 = 0; m11 = 4096; m12 = 0; m13 = 0;
		m20 = -s; m21 = 0; m22 = c; m23 = 0;
	}

	/** A turn about the x axis (pitch) and nothing else. */
	public final void setRotationX(int angle) {
		int s = Util3D.sin(angle);
		int c = Util3D.cos(angle);
		m00 = 4096; m01 = 0; m02 = 0; m03 = 0;
		m10 = 0; m11 = c; m12 = -s; m13 = 0;
		m20 = 0; m21 = s; m22 = c; m23 = 0;
	}

	/** A turn about the z axis (roll) and nothing else. */
	public final void setRotationZ(int angle) {
		int s = Util3D.sin(angle);
		int c = Util3D.cos(angle);
		m00 = c; m01 = -s; m02 = 0; m03 = 0;
		m10 = s; m11 = c; m12 = 0; m13 = 0;
		m20 = 0; m21 = 0; m22 = 4096; m23 = 0;
	}

	/** this = this x a: a applies first. */
	public final void mul(AffineTrans a) {
		AffineTrans b = new AffineTrans(this);
		Vector3D t = b.transform(new Vector3D(a.m03, a.m13, a.m23));
		m00 = (b.m00 * a.m00 + b.m01 * a.m10 + b.m02 * a.m20) >> 12;
		m01 = (b.m00 * a.m01 + b.m01 * a.m11 + b.m02 * a.m21) >> 12;
		m02 = (b.m00 * a.m02 + b.m01 * a.m12 + b.m02 * a.m22) >> 12;
		m10 = (b.m10 * a.m00 + b.m11 * a.m10 + b.m12 * a.m20) >> 12;
		m11 = (b.m10 * a.m01 + b.m11 * a.m11 + b.m12 * a.m21) >> 12;
		m12 = (b.m10 * a.m02 + b.m11 * a.m12 + b.m12 * a.m22) >> 12;
		m20 = (b.m20 * a.m00 + b.m21 * a.m10 + b.m22 * a.m20) >> 12;
		m21 = (b.m20 * a.m01 + b.m21 * a.m11 + b.m22 * a.m21) >> 12;
		m22 = (b.m20 * a.m02 + b.m21 * a.m12 + b.m22 * a.m22) >> 12;
		m03 = t.x;
		m13 = t.y;
		m23 = t.z;
	}
}
