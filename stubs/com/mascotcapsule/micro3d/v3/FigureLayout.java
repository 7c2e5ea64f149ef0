// Stand-in for the phone's 3D API (no served package): it keeps the projection for the canvas.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	private AffineTrans affineTrans = new AffineTrans();

	public final void setPerspective(int near, int far, int width) {
	}

	public final void setCenter(int x, int y) {
	}

	public final void setAffineTrans(AffineTrans trans) {
		this.affineTrans = trans;
	}

	public final AffineTrans getAffineTrans() {
		return this.affineTrans;
	}
}
