/**
 * A test driver: steers back towards the centre line through every curve, as a player holding the
 * left and right keys would, and boosts whenever a boost icon is full.
 */
final class Driver {
	private int held;
	private int settle;

	/** One frame of driving: picks the key, then runs the frame. */
	void frame(Car car) throws InterruptedException {
		int want = 0;
		if (car.speed > 0) {
			// the road turns under the car as it goes: steer ahead of that
			int turn = car.track.curvatureAt(car.segmentIndex + 1) * car.speed * 151 / 1000 / Track.SEGMENT;
			// Half the lateral offset back to the centre, minus the heading error, plus the turn
			// ahead. The dead band of 6 keeps the keys from flicking.
			int aim = -car.lateral / 2 - car.relativeYaw + turn * 3;
			want = aim > 6 ? Phone.RIGHT : aim < -6 ? Phone.LEFT : 0;
		}

		// the phone reports a released key for one more frame, and a key let go in the frame
		// another is pressed cancels it: wait two frames between keys. The boost key is held a frame.
		if (this.settle > 0) {
			this.settle--;
		} else if (this.held != 0 && (want != this.held || this.held == Phone.UP)) {
			Phone.release(this.held);
			this.held = 0;
			// The release frame plus this one frame of settle make the two-frame wait.
			this.settle = 1;
		} else if (this.held == 0 && car.boostFill >= 256 && car.boostCharges == 0) {
			Phone.press(Phone.UP);
			this.held = Phone.UP;
		} else if (want != this.held) {
			Phone.press(want);
			this.held = want;
		}

		Phone.frames(1);
	}

	void stop() throws InterruptedException {
		// Releases any held key, so the next race does not start with it down.
		if (this.held != 0) {
			Phone.release(this.held);
			this.held = 0;
		}
	}
}
