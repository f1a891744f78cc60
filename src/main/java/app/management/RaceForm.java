package app.management;

import app.game.Game;
import app.race.Racer;
import app.race.TrackMap;
import java.util.Vector;
import ralrarex.android.data.AssetReader;
import ralrarex.android.form.Form;

/**
 * The race screen (screenId 3). For now it holds what the race model needs: the step marker
 * Racer.drive leaves for error reports, loading a circuit's course and one race tick. Drawing and
 * input come with the race screen itself.
 */
public final class RaceForm extends Form {

	/** The step of Racer.drive being run (1000..1027); an error report can show where it stopped. */
	public static int stage;

	public RaceForm() {
		super(3);
	}

	/**
	 * Loads the course of circuit (circuits.txt row) from assets course/courseNN.dat, builds its
	 * pieces and makes it Game.track. Null when there is no such file.
	 */
	public static TrackMap loadCourse(int circuit) {
		byte[] data = AssetReader.load("course/course" + (circuit < 10 ? "0" : "") + circuit + ".dat");
		if (data == null) {
			return null;
		}
		TrackMap track = new TrackMap();
		track.load(data);
		track.build();
		Game.getInstance().track = track;
		return track;
	}

	/**
	 * One race tick for the cars (Racer), in the order Racer implies: every car updates (timers,
	 * damage, heading; velocity cleared), then every car still in the race drives (sets its
	 * velocity), then those cars push each other apart, steer around each other, hit the walls,
	 * move, and record the position they are drawn at. A knocked-out car (finished) only updates:
	 * its wreck stays where it stopped. True while a car has neither completed its laps nor been
	 * knocked out.
	 */
	public static boolean tick(Vector cars) {
		int n = cars.size();
		for (int i = 0; i < n; i++) {
			((Racer) cars.elementAt(i)).update();
		}
		for (int i = 0; i < n; i++) {
			Racer car = (Racer) cars.elementAt(i);
			if (!car.finished) {
				car.drive();
			}
		}
		for (int i = 0; i < n; i++) {
			Racer car = (Racer) cars.elementAt(i);
			if (!car.finished) {
				car.collideRacers();
			}
		}
		for (int i = 0; i < n; i++) {
			Racer car = (Racer) cars.elementAt(i);
			if (!car.finished) {
				car.avoidRacers();
			}
		}
		for (int i = 0; i < n; i++) {
			Racer car = (Racer) cars.elementAt(i);
			if (!car.finished) {
				car.collideWalls();
			}
		}
		boolean running = false;
		for (int i = 0; i < n; i++) {
			Racer car = (Racer) cars.elementAt(i);
			if (!car.finished) {
				car.move();
				car.recordPosition();
			}
			if (!car.completed && !car.finished) {
				running = true;
			}
		}
		return running;
	}
}
