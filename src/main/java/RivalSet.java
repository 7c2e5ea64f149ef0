import com.mascotcapsule.micro3d.v3.Texture;

/**
 * The cars on the road besides the player's: the racers, kept in race order, and the stage's
 * traffic.
 */
final class RivalSet {
	// the drivers' names: string ids that nothing else draws
	private static final int[] NAME_IDS = {47, 69, 95, 128, 129, 130, 132};
	// each racer's top speed in percent of Rival.maxSpeed, the fastest at the front of the grid
	private static final int[] SKILLS = {112, 108, 100, 92, 88, 84, 80};
	/**
	 * The racers only, re-sorted every frame by updateAll, so an index here is a race place and
	 * not a car.
	 */
	public Rival[] active;
	/**
	 * Racers first, in grid order, then traffic from index active.length on; updateAll and the
	 * constructor rely on that split.
	 */
	public Rival[] all;
	private Car car;

	/**
	 * count racers (with hasRivals) start on the grid ahead of the player, in race order, and race
	 * laps laps; the stage's traffic drives with the race when trafficAlong, against it otherwise.
	 */
	RivalSet(Track track, Car car, Stage stage, CarModel carModel, boolean hasRivals, int count, int laps, boolean trafficAlong) {
		this.car = car;
		Rival.laps = laps;
		Rival.lapLength = track.lapLength;
		Rival.laneShift = 0;
		Rival.modelCache = carModel;
		try {
			Rival.imageCache = new Texture("/Res/car.bmp", true);
		} catch (Exception e) {
		}

		// count is at most 7, the length of NAME_IDS and SKILLS; more racers would index past
		// them.
		int racers = hasRivals ? count : 0;
		this.active = new Rival[racers];
		this.all = new Rival[racers + stage.traffic];
		for (int i = 0; i < this.all.length; i++) {
			Rival rival;
			if (i < racers) {
				rival = new Rival(track, car, Text.get(0, NAME_IDS[i]), false);
				// Racers alternate sides, even indices at -6. Racer 0, the fastest in SKILLS, gets
				// the largest slot: with 3 racers, slotBase + 2 * slotStep, down to slotBase for
				// racer 2.
				rival.respawn((i & 1) == 0 ? -6 : 6, 0, 0, SKILLS[i], Rival.slotBase + (racers - 1 - i) * Rival.slotStep, 0);
				this.active[i] = rival;
			} else {
				rival = new Rival(track, car, null, !trafficAlong);
				// Traffic spreads evenly round the lap, multiplying before dividing: 3 cars on a
				// 100-segment lap start at 25, 50 and 75.
				rival.respawn(trafficAlong ? 7 : -7, (i - racers + 1) * track.lapLength / (stage.traffic + 1), 0, 40, 0, 10);
			}

			this.all[i] = rival;
		}
	}

	/**
	 * Keeps active in race order, leader first (finished racers by their times), and moves the
	 * traffic, which Race does not step.
	 */
	public final void updateAll() {
		// An insertion sort. It is stable, since ahead is strict, and cheap when the order barely
		// changes between frames.
		for (int i = 1; i < this.active.length; i++) {
			Rival rival = this.active[i];
			int j = i;
			while (j > 0 && ahead(rival, this.active[j - 1])) {
				this.active[j] = this.active[j - 1];
				j--;
			}

			this.active[j] = rival;
		}

		for (int i = this.active.length; i < this.all.length; i++) {
			this.all[i].stepChase(false);
			this.all[i].step();
			this.all[i].updatePosition();
		}
	}

	private static boolean ahead(Rival a, Rival b) {
		if (a.finishTime != 0 && b.finishTime != 0) {
			return a.finishTime < b.finishTime;
		}

		// Exactly one has finished, and that one is ahead.
		if (a.finishTime != 0 || b.finishTime != 0) {
			return a.finishTime != 0;
		}

		// Whole progress in 256ths of a segment: segment 5 at sub 200 is 1480 and beats segment 5
		// at sub 100, which is 1380.
		return a.segmentPos * 256 + a.sub > b.segmentPos * 256 + b.sub;
	}

	/**
	 * Cars within eight segments of the player are drawn with the model, farther ones as a sprite.
	 */
	public final void draw(Renderer renderer) {
		for (int i = 0; i < this.all.length; i++) {
			Rival rival = this.all[i];
			if (!rival.active) {
				continue;
			}

			// Math.abs comes before the %, so progress past one lap still wraps. The second test
			// catches cars just across the lap seam: on a 100-segment lap a gap of 95 is drawn as
			// a model.
			int gap = Math.abs(rival.segmentPos - this.car.segmentIndex) % Rival.lapLength;
			if (gap <= 8 || gap >= Rival.lapLength - 8) {
				Rival.modelCache.render(renderer, rival.position, 0, rival.yaw, 0);
			} else {
				renderer.setTexture(Rival.imageCache);
				renderer.setFlags(0x05000000, 0x3010);
				renderer.moveTo(rival.position.x, rival.position.y, rival.position.z);
				renderer.drawSprite(24, 12, 0, 0, 0, 23, 11, 3);
				renderer.endSprite();
			}
		}

		// Race draws the player's model next, at the origin Car.draw set
		renderer.moveTo(this.car.position.x, this.car.position.y, this.car.position.z);
	}
}
