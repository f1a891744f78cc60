/*
 * Reads the text tables from src/main/assets/data and parses each line into its model object; the
 * static loaders are shared with other tests in the package. Most parsers get the line index as an
 * id as well, while Team, Event, Industry and Sponsor take only the line. The tests assert
 * properties of the shipped data, so editing a table file can break them with no code change.
 */
package app.cup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import ralrarex.android.resource.StringUtils;

/** Each table parser on its data file in src/main/assets/data (the loose files the boot reads). */
public class TablesTest {

	/** The lines of a table, as StringUtils.readLines gives them (no CR, no empty lines). */
	static String[] lines(String name) throws Exception {
		// Without the basedir property, the path resolves against the working directory.
		File f = new File(System.getProperty("basedir", "."), "src/main/assets/data/" + name);
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		// Removing CR first makes CRLF files split the same way as LF files.
		return StringUtils.split(StringUtils.replace(text, "\r", ""), "\n", false);
	}

	static Driver[] drivers() throws Exception {
		String[] l = lines("charas.txt");
		Driver[] d = new Driver[l.length];
		// The line index becomes the driver's id, so ids follow file order.
		for (int i = 0; i < l.length; i++) d[i] = new Driver(i, l[i]);
		return d;
	}

	static Item[] partTypes() throws Exception {
		String[] l = lines("partsType.txt");
		Item[] t = new Item[l.length];
		for (int i = 0; i < l.length; i++) t[i] = new Item(i, l[i]);
		return t;
	}

	static Car[] parts() throws Exception {
		String[] l = lines("parts.txt");
		Car[] c = new Car[l.length];
		for (int i = 0; i < l.length; i++) c[i] = new Car(i, l[i]);
		return c;
	}

	static Team[] circuits() throws Exception {
		String[] l = lines("circuits.txt");
		Team[] t = new Team[l.length];
		for (int i = 0; i < l.length; i++) t[i] = new Team(l[i]);
		return t;
	}

	static Event[] rivals() throws Exception {
		String[] l = lines("teams.txt");
		Event[] e = new Event[l.length];
		for (int i = 0; i < l.length; i++) e[i] = new Event(l[i]);
		return e;
	}

	static Cup[] cups() throws Exception {
		String[] l = lines("entries.txt");
		Cup[] c = new Cup[l.length];
		for (int i = 0; i < l.length; i++) c[i] = new Cup(i, l[i]);
		return c;
	}

	@Test
	public void charasGiveDriversAndMechanicsFromTheStart() throws Exception {
		int drivers = 0, mechanics = 0;
		for (Driver d : drivers()) {
			// Each row needs at least 13 base stats, a first rating other than -1 and a non-empty
			// comment; the driver's name is the failure message.
			assertTrue(d.name, d.baseStats.length >= 13);
			assertTrue(d.name, d.ratings[0] != -1);
			assertTrue(d.name, d.comment.length() > 0);
			// Flag 1 with flag 4 counts a row as a driver, and flag 1 with flag 8 as a mechanic;
			// at least two of each are required.
			if (d.hasFlag(1) && d.hasFlag(4)) drivers++;
			if (d.hasFlag(1) && d.hasFlag(8)) mechanics++;
		}
		assertTrue(drivers >= 2);
		assertTrue(mechanics >= 2);
	}

	@Test
	public void everyPartTypeHasParts() throws Exception {
		Item[] types = partTypes();
		int[] count = new int[types.length];
		for (Car c : parts()) {
			// A typeIndex at or above the number of part types makes this index throw.
			count[c.typeIndex]++;
			assertTrue(c.name, c.maxSteps > 0 && c.maxSubSteps > 0);
			assertEquals(c.maxSteps, c.stepBonuses.length);
			// Step 0 gives each modifier row's base value on its stat.
			int[] stats = c.getStats(false, 0, 0);
			for (int[] m : c.modifiers) assertEquals(c.name, m[1], stats[m[0]]);
		}
		for (int i = 0; i < types.length; i++) assertTrue(types[i].name, count[i] > 0);
		assertTrue(types[0].hasFlag(2));
	}

	@Test
	public void carModelsAndDrives() throws Exception {
		String[] l = lines("carBodies.txt");
		int open = 0;
		for (int i = 0; i < l.length; i++) {
			Part p = new Part(i, l[i]);
			// The initial stats of each body and the statValues of each drive must both line up
			// with Part.longNames.
			assertEquals(Part.longNames.length, p.initial.length);
			assertTrue(p.initial[3] > 0);
			if (p.hasFlag(1)) open++;
		}
		assertTrue(l.length >= 2 && open >= 1);
		l = lines("drives.txt");
		for (int i = 0; i < l.length; i++) {
			assertEquals(Part.longNames.length, new CupDefinition(i, l[i]).statValues.length);
		}
	}

	@Test
	public void cupsOfBothModesUseKnownCircuitsAndTeams() throws Exception {
		int circuits = circuits().length;
		int teams = rivals().length;
		boolean[] openMode = new boolean[2];
		for (Cup c : cups()) {
			// openMode is indexed by mode, so only modes 0 and 1 are allowed, and each needs at
			// least one cup with flag 1.
			if (c.hasFlag(1)) openMode[c.mode] = true;
			assertEquals(c.name, c.rounds, c.roundTable.length);
			for (int[] r : c.roundTable) assertTrue(c.name, r[0] < circuits && r.length >= 5);
			boolean player = false;
			for (int[] m : c.matches) {
				assertTrue(c.name, m[0] < teams && m.length >= 6);
				// Team 0 must appear among the matches of every cup.
				player |= m[0] == 0;
			}
			assertTrue(c.name, player);
		}
		assertTrue(openMode[0] && openMode[1]);
	}

	@Test
	public void otherTablesParse() throws Exception {
		String[] l = lines("sponsors.txt");
		// Each of these tables is checked on a single parsed field, which is still enough to catch
		// a malformed line.
		for (String s : l) assertTrue(new Industry(s).capacity != 0);
		l = lines("items.txt");
		for (int i = 0; i < l.length; i++) assertEquals(2, new Trainee(i, l[i]).events[0].length);
		l = lines("trainings.txt");
		for (int i = 0; i < l.length; i++) assertEquals(Coach.levels.length, new Coach(i, l[i]).tiers.length);
		l = lines("chips.txt");
		// The line index must come back as the Stage id.
		for (int i = 0; i < l.length; i++) assertEquals(i, new Stage(i, l[i]).id);
		for (String s : lines("events.txt")) assertTrue(new Sponsor(s).id >= 100);
		assertTrue(sponsorsOpen(lines("sponsors.txt")) >= 1);
	}

	private static int sponsorsOpen(String[] l) {
		int n = 0;
		for (String s : l) if (new Industry(s).hasFlag(1)) n++;
		return n;
	}
}
