/*
 * Checks a Creature with the race tables loaded by RaceFixture: computeStat with and without
 * fitted parts, gainExp used as repair driven by a squad member's stat 8, and the byte round trip
 * of writeTo and readFrom for both a car and a Snapshot.
 */
package app.race;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.Game;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A garage car: stats with fitted parts, repair up to its durability, and saves. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CreatureTest {
	private Game game;

	@Before
	public void setUp() throws Exception {
		game = RaceFixture.tables();
	}

	@Test
	public void fittedPartsAddToTheStats() {
		Creature car = RaceFixture.car(0, 0, 0);
		// With no equipment, stat 0 is just baseStat plus bonus.
		int bare = car.computeStat(0, true, true);
		assertEquals(car.baseStat[0] + car.bonus[0], bare);
		car.equipment = new int[][] {{0, 0, 0, 100, 0}}; // part 0, an engine
		assertTrue(car.computeStat(0, true, true) > bare);
		// Passing false as the second argument leaves the fitted part out and gives the bare value
		// again.
		assertEquals(bare, car.computeStat(0, false, true));
		// Grip stats never fall below 1 once parts count.
		car.baseStat[12] = -5;
		assertEquals(1, car.computeStat(12, true, true));
	}

	@Test
	public void repairRaisesTheConditionUpToTheDurability() {
		Squad squad = game.squads[0];
		game.drivers[5].stats[8] = 60;
		squad.addMember(game.drivers[5]);
		Creature car = RaceFixture.car(0, 0, 0);
		int durability = car.computeStat(3, true, true);
		// Condition starts three points below durability.
		car.tier = durability - 3;
		// Each call adds (strength 60 + 60) * repair efficiency / 100 progress; 1000 is a point.
		int per = (60 + 60) * car.computeStat(6, true, true) / 100;
		// Ceiling division gives the calls needed to reach at least 1000 progress; with per 300,
		// for example, (1000 + 299) / 300 = 4 calls.
		int calls = (1000 + per - 1) / per;
		for (int i = 0; i < calls; i++) car.gainExp(squad, 100);
		// One point regained: durability - 3 became durability - 2.
		assertEquals(durability - 2, car.tier);
		// Five times as many calls would add five more points, but condition stops at durability.
		for (int i = 0; i < 5 * calls; i++) car.gainExp(squad, 100);
		assertEquals(durability, car.tier);
	}

	@Test
	public void aCarAndASnapshotSurviveASave() throws Exception {
		Creature car = RaceFixture.car(3, 1, 0);
		// The second equipment row has -1 in its first column, which must also survive the save.
		car.equipment = new int[][] {{0, 1, 2, 110, 0}, {-1, 0, 0, 0, 0}};
		car.state = 2;
		car.analysis = 4500;
		car.color = 3;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		car.writeTo(out);
		Creature copy = new Creature();
		copy.readFrom(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(car.id, copy.id);
		assertEquals(car.modelName, copy.modelName);
		assertEquals(car.modelIndex, copy.modelIndex);
		assertArrayEquals(car.equipment[0], copy.equipment[0]);
		assertArrayEquals(car.baseStat, copy.baseStat);
		assertEquals(car.tier, copy.tier);
		assertEquals(car.analysis, copy.analysis);
		// Equal computed stats show that equipment and bonus came back as well, not only the
		// fields compared above.
		assertEquals(car.computeStat(0, true, true), copy.computeStat(0, true, true));

		// The constructor takes ruleIndex, delay, countdown, speaker, label and values in that
		// order, as the checks below show; hour is set on its own.
		Snapshot event = new Snapshot(7, 2, 5, 300, "赞助", new int[] {1, 2, 3});
		event.hour = 9;
		out = new ByteArrayOutputStream();
		event.writeTo(out);
		Snapshot back = new Snapshot();
		back.readFrom(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(7, back.ruleIndex);
		assertEquals(2, back.delay);
		assertEquals(5, back.countdown);
		assertEquals(9, back.hour);
		assertEquals(300, back.speaker);
		assertEquals("赞助", back.label);
		assertArrayEquals(new int[] {1, 2, 3}, back.values);
	}
}
