/*
 * Runs whole races on the packaged course files by calling RaceForm.tick on the grid list until it
 * returns false, then checks lap counts, lap times and total time. Each race starts from
 * RaceFixture.tables, which reseeds the game's random source, so results repeat from run to run;
 * tests that race more than once reload the tables and course first. Other tests call single Racer
 * methods directly and reach private fields by reflection to check the start-line crossing, the
 * split of a tick between laps, lane targets and the state save.
 */
package app.race;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.Game;
import app.management.RaceForm;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Races on the course files through the per-tick calls (RaceForm.tick), lap timing and saves. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RacerTest {
	private Game game;

	@Before
	public void setUp() throws Exception {
		game = RaceFixture.tables();
	}

	/** Runs the race until every car is done (or the tick limit), returns the ticks run. */
	private int race(int limit) {
		Vector cars = game.racerLists[1];
		int ticks = 0;
		while (ticks < limit && RaceForm.tick(cars)) ticks++;
		return ticks;
	}

	@Test
	public void eachCourseRacesToTheFinishWithPlausibleLapTimes() throws Exception {
		// Best flying lap per circuit, compared across circuits at the end.
		long[] best = new long[3];
		for (int circuit = 0; circuit < 3; circuit++) {
			game = RaceFixture.tables();
			TrackMap track = RaceFixture.course(circuit);
			Racer player = RaceFixture.onGrid(RaceFixture.fitted(RaceFixture.car(0, 0, 0)), 0, 0);
			Racer rival = RaceFixture.onGrid(RaceFixture.fitted(RaceFixture.car(1, 0, 0)), 1, 1);
			assertTrue(race(6000) < 6000);
			for (Racer r : new Racer[] {player, rival}) {
				assertTrue(r.completed);
				assertEquals(RaceFixture.LAPS, r.lapIndex);
				long sum = 0;
				for (int lap = 0; lap < RaceFixture.LAPS; lap++) {
					// 50 per tick; the waypoint length of a lap takes 4 to 20 units a tick.
					long ticks = r.lapTimes[lap] / 50;
					// For example, a lap time of 5000 is 100 ticks, which must lie strictly
					// between totalLength / 20 and totalLength / 4.
					assertTrue(ticks > track.totalLength / 20 && ticks < track.totalLength / 4);
					sum += r.lapTimes[lap];
				}
				// Flying laps agree within 10%; the standing start makes lap 1 the slowest.
				assertTrue(Math.abs(r.lapTimes[1] - r.lapTimes[2]) * 10 < r.lapTimes[1]);
				assertTrue(r.lapTimes[0] > Math.min(r.lapTimes[1], r.lapTimes[2]));
				// totalTime must be exactly the sum of the three laps.
				assertEquals(sum, r.totalTime);
			}
			best[circuit] = Math.min(rival.lapTimes[1], rival.lapTimes[2]);
			// Crossing the line again after the last lap leaves the lap times alone.
			long[] times = rival.lapTimes.clone();
			race(400);
			assertEquals(RaceFixture.LAPS, rival.lapIndex);
			assertEquals(times[2], rival.lapTimes[2]);
		}
		// The longer course (circuit 1) takes longer per lap than the shortest (circuit 0).
		assertTrue(best[1] > best[0]);
	}

	@Test
	public void aBetterCarFinishesSooner() throws Exception {
		int[] total = new int[2];
		for (int better = 0; better < 2; better++) {
			game = RaceFixture.tables();
			RaceFixture.course(0);
			// ai 1 makes it a computer car; better 1 adds 60 to stats 0 to 2.
			Racer r = RaceFixture.onGrid(RaceFixture.car(0, 0, better * 60), 0, 1);
			race(6000);
			assertTrue(r.completed);
			total[better] = r.totalTime;
		}
		// Integer form of total[1] < 0.97 * total[0]: the better car must be more than 3% faster.
		assertTrue(total[1] * 100 < total[0] * 97);
	}

	@Test
	public void aDamagedCarIsSlower() throws Exception {
		int[] total = new int[2];
		for (int damaged = 0; damaged < 2; damaged++) {
			game = RaceFixture.tables();
			RaceFixture.course(0);
			Creature car = RaceFixture.car(0, 0, 0);
			// Full road grip, so top speed matters on the straights.
			car.baseStat[11] = 100;
			// Below 30% of its durability a player's car loses top speed.
			if (damaged == 1) car.tier = car.computeStat(3, true, true) * 28 / 100;
			Racer r = RaceFixture.onGrid(car, 0, 0);
			race(6000);
			assertTrue(r.completed);
			total[damaged] = r.totalTime;
		}
		assertTrue(total[1] > total[0]);
	}

	@Test
	public void aWornCarIsKnockedOut() throws Exception {
		RaceFixture.course(0);
		Creature car = RaceFixture.car(0, 0, 0);
		// Condition 1 leaves a single point for wear to take.
		car.tier = 1;
		Racer r = RaceFixture.onGrid(car, 0, 0);
		race(6000);
		// Wear takes the last point of condition: the car stops, is wrecked and never completes.
		assertTrue(r.finished);
		assertFalse(r.completed);
		assertEquals(0, car.tier);
		assertEquals(0.0F, r.speed, 0.0F);
		assertTrue(game.wrecks.contains(car));
	}

	@Test
	public void theStartLineCountsOnlyACrossingForOrientation1() throws Exception {
		TrackMap track = RaceFixture.course(0);
		// The moves below run along x with velX only, so the line is checked with orientation 1.
		track.orientation = 1;
		Racer r = RaceFixture.onGrid(RaceFixture.car(0, 0, 0), 0, 1);
		float lineX = track.startPoint.getX();
		float y = track.startPoint.getZ();
		// Both points past the line (+x side): no crossing.
		r.setPosition(lineX + 20, y, 1);
		r.velX = 5;
		// From lineX + 20 to lineX + 25 the car stays on one side.
		r.move();
		assertFalse(r.started);
		// From before the line to past it: the first crossing starts the lap count.
		r.setPosition(lineX - 3, y, 1);
		r.velX = 5;
		// From lineX - 3 to lineX + 2 the car passes the line.
		r.move();
		assertTrue(r.started);
	}

	@Test
	public void aCrossingTickIsSplitBetweenTheTwoLaps() throws Exception {
		TrackMap track = RaceFixture.course(0);
		Racer r = RaceFixture.onGrid(RaceFixture.car(0, 0, 0), 0, 1);
		r.started = true;
		java.lang.reflect.Field lapStart = Racer.class.getDeclaredField("progressAtLap");
		lapStart.setAccessible(true);
		lapStart.setFloat(r, -10000.0F);
		// lapTimes[0] already holds 1000, so the share added by the crossing can be read off.
		r.lapTimes[0] = 1000;
		// One unit before the line, four past it after the move: a quarter of the tick is lap 1's.
		r.setPosition(track.startPoint.getX() + 1, track.startPoint.getZ(), 5);
		r.velX = -4;
		r.move();
		assertEquals(1, r.lapIndex);
		// Lap 0 gets 50 * 1 / 4 = 12 of the 50-unit tick with the fraction dropped, and lap 1
		// starts with the remaining 38.
		assertEquals(1000 + 12, r.lapTimes[0]);
		assertEquals(50 - 12, r.lapTimes[1]);
	}

	@Test
	public void aLaneTargetIsReachedFromEitherSide() throws Exception {
		TrackMap track = RaceFixture.course(0);
		Racer r = RaceFixture.onGrid(RaceFixture.car(0, 0, 0), 0, 1);
		// Both fields are private; trackPos is what setPosition computes for a point, and
		// targetLane is compared against it.
		java.lang.reflect.Field lane = Racer.class.getDeclaredField("targetLane");
		java.lang.reflect.Field pos = Racer.class.getDeclaredField("trackPos");
		lane.setAccessible(true);
		pos.setAccessible(true);
		float x = track.startPoint.getX() + 80;
		float[] z = {track.startPoint.getZ() - 20, track.startPoint.getZ() + 20};
		for (int from = 0; from < 2; from++) {
			r.setPosition(x, z[1 - from], 5);
			float there = pos.getFloat(r);
			r.setPosition(x, z[from], 5);
			// Moving to the other side passes the lane halfway between, upward or downward.
			lane.setInt(r, (int) ((pos.getFloat(r) + there) / 2));
			r.setPosition(x, z[1 - from], 5);
			// Reading -1 after the move means the target was passed; the loop checks this moving
			// both ways.
			assertEquals(-1, lane.getInt(r));
		}
	}

	@Test
	public void aCarsStateSurvivesASave() throws Exception {
		RaceFixture.course(0);
		Racer r = RaceFixture.onGrid(RaceFixture.car(0, 0, 0), 0, 1);
		// Thirty ticks move the car off its grid place, so the saved values are not only the
		// starting ones.
		race(30);
		r.queueCommand(21, 20, 5);
		r.frame = 7;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		r.writeState(out);
		Racer copy = new Racer(1, 0);
		copy.readState(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(r.slot, copy.slot);
		assertEquals(r.kind, copy.kind);
		assertEquals(r.posX, copy.posX, 0.0F);
		assertEquals(r.posY, copy.posY, 0.0F);
		assertEquals(r.direction, copy.direction);
		assertEquals(r.frame, copy.frame);
		assertEquals(r.state, copy.state);
		// Writing the copy again must give the same bytes, so every saved field comes back, not
		// only the ones compared above.
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		copy.writeState(again);
		assertArrayEquals(out.toByteArray(), again.toByteArray());
	}
}
