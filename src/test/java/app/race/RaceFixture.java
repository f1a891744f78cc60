/*
 * Shared setup for the race tests. tables loads every data table from the asset text files into
 * the Game singleton and clears any race left behind; car builds a garage car; course loads a
 * track into the game; onGrid places a Racer on that track. Calls go in that order, because onGrid
 * reads game.track and the squads that the earlier calls set. All of this state is global on Game,
 * so a test that races twice reloads the tables first.
 */
package app.race;

import app.cup.Car;
import app.cup.Cup;
import app.cup.CupDefinition;
import app.cup.Driver;
import app.cup.Part;
import app.cup.Stage;
import app.cup.Team;
import app.game.Game;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;
import ralrarex.android.resource.StreamUtils;
import ralrarex.android.resource.StringUtils;

/** The tables a race needs (from src/main/assets/data), garage cars and cars on a course's grid. */
final class RaceFixture {
	/**
	 * Laps per race; onGrid sizes lapTimes with it.
	 */
	static final int LAPS = 3;

	private RaceFixture() {
	}

	static String[] lines(String name) throws IOException {
		// The basedir property, if set, roots the path; otherwise the path is resolved from the
		// working directory.
		File f = new File(System.getProperty("basedir", "."), "src/main/assets/data/" + name);
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		// Carriage returns are removed first, so files with CRLF line endings split into the same
		// rows.
		return StringUtils.split(StringUtils.replace(text, "\r", ""), "\n", false);
	}

	/**
	 * Loads the tables into the game and empties the race. The game's random numbers start from
	 * one seed, so every run races the same (the cars' lane jitter and overtaking are random).
	 */
	static Game tables() throws Exception {
		// randomSource is private and static, so it is reached by reflection, and get(null) reads
		// the static value.
		java.lang.reflect.Field source = Game.class.getDeclaredField("randomSource");
		source.setAccessible(true);
		((java.util.Random) source.get(null)).setSeed(1);
		Game game = Game.getInstance();
		// Each file fills one array with one object per line, passing the line index where the
		// constructor takes one; file and array names don't always match, as carBodies.txt fills
		// parts and parts.txt fills cars.
		String[] l = lines("chips.txt");
		game.chips = new Stage[l.length];
		for (int i = 0; i < l.length; i++) game.chips[i] = new Stage(i, l[i]);
		l = lines("circuits.txt");
		game.teams = new Team[l.length];
		for (int i = 0; i < l.length; i++) game.teams[i] = new Team(l[i]);
		l = lines("entries.txt");
		game.cups = new Cup[l.length];
		for (int i = 0; i < l.length; i++) game.cups[i] = new Cup(i, l[i]);
		l = lines("drives.txt");
		game.drives = new CupDefinition[l.length];
		for (int i = 0; i < l.length; i++) game.drives[i] = new CupDefinition(i, l[i]);
		l = lines("carBodies.txt");
		game.parts = new Part[l.length];
		for (int i = 0; i < l.length; i++) game.parts[i] = new Part(i, l[i]);
		l = lines("parts.txt");
		game.cars = new Car[l.length];
		for (int i = 0; i < l.length; i++) game.cars[i] = new Car(i, l[i]);
		l = lines("charas.txt");
		game.drivers = new Driver[l.length];
		// flagMap[0] gets one byte per driver, sized from the same file that builds the drivers.
		game.saveData.flagMap[0] = new byte[l.length];
		for (int i = 0; i < l.length; i++) {
			game.drivers[i] = new Driver(i, l[i]);
			game.drivers[i].reset();
		}
		// Two fresh squads, 0 and 1, replace any left by an earlier test.
		game.squads = new Squad[] {new Squad(0), new Squad(1)};
		// The race list, racers and track are cleared, so a new race starts with no cars and no
		// course.
		game.racerLists[1].removeAllElements();
		game.racers.removeAllElements();
		game.track = null;
		return game;
	}

	/** A garage car of a model: the model's stats (drive -1), stats 0-2 raised by boost, full condition. */
	static Creature car(int id, int model, int boost) {
		Creature c = new Creature(id, model, 0);
		for (int s = 0; s < c.baseStat.length; s++) c.baseStat[s] = c.getModel().computeValue(-1, s);
		// boost raises stats 0 to 2 only.
		for (int s = 0; s < 3; s++) c.baseStat[s] += boost;
		// tier is the condition; setting it to stat 3, the durability, starts the car undamaged.
		c.tier = c.computeStat(3, true, true);
		return c;
	}

	/** The car with part 0 (an engine) fitted in full. */
	static Creature fitted(Creature c) {
		// A single row: part 0 with 100 in its fourth column and zeros elsewhere.
		c.equipment = new int[][] {{0, 0, 0, 100, 0}};
		return c;
	}

	/** Loads the course of a circuit from the packaged assets and makes it the race's track. */
	static TrackMap course(int circuit) throws IOException {
		byte[] data;
		// The name is course0 followed by the circuit number, so circuit 1 opens course01.dat.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("course/course0" + circuit + ".dat")) {
			data = StreamUtils.readAll(in);
		}
		TrackMap track = new TrackMap();
		track.load(data);
		// build runs after load, which fills the data it works from.
		track.build();
		Game game = Game.getInstance();
		game.track = track;
		// The race is a round of cup 0 held on this circuit.
		game.progress.ints[25] = 0;
		game.cups[0].roundTable[0][0] = circuit;
		// index 0 makes round 0 current, and round 0's first entry now names this circuit.
		game.cups[0].index = 0;
		return track;
	}

	/**
	 * A car on the grid, slot k: two abreast behind the start line, facing along straight 0
	 * (leftward), driven by driver 1 + k. ai 0 is the player's car.
	 */
	static Racer onGrid(Creature c, int k, int ai) {
		Game game = Game.getInstance();
		Racer r = new Racer(1, 1000 + c.modelIndex);
		r.carIndex = 1 + k;
		r.aiControlled = ai;
		r.lapTimes = new long[LAPS];
		r.recording = true;
		r.squad = game.squads[0];
		r.setCarStats(c);
		r.heading = 225;
		// Slot k sits 80 + 40 * (k / 2) units past the start point in x and 20 to either side in
		// z: slot 0 at (+80, -20), slot 1 at (+80, +20), slot 2 at (+120, -20).
		r.setPosition(game.track.startPoint.getX() + 80 + 40 * (k / 2), game.track.startPoint.getZ() + (k % 2 == 0 ? -20 : 20), 5);
		r.updateSpeedCaps();
		r.setSegment(1);
		// Added both to racerLists[1], the list the race tests tick, and to racers.
		game.racerLists[1].addElement(r);
		game.racers.addElement(r);
		return r;
	}
}
