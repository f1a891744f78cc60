/*
 * Builds two squads from the loaded tables, a strong one of three members and a weak one of one,
 * setting each member's stat 8 before addMember, and checks what Squad derives from those stats.
 * The tests read strength, tier, per-model work rate and days, a planned schedule, and a save
 * round trip. In the round trip, resolveRefs runs after load so the saved target becomes the same
 * Creature in game.creatures.
 */
package app.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.cup.Part;
import app.game.Game;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A squad's strength, difficulty tier, work rate and week estimate come from its people's stats. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SquadTest {
	private Game game;
	private Squad strong;
	private Squad weak;

	@Before
	public void setUp() throws Exception {
		game = RaceFixture.tables();
		strong = game.squads[0];
		weak = game.squads[1];
		join(strong, 1, 30); // a driver (flag 4) leads
		join(strong, 5, 60); // staff (flag 8)
		join(strong, 6, 55);
		join(weak, 8, 20);
	}

	private void join(Squad squad, int driver, int technique) {
		game.drivers[driver].stats[8] = technique;
		squad.addMember(game.drivers[driver]);
	}

	@Test
	public void strengthWeighsTheBestFirst() {
		// activeId is driver 1, even though its stat 8 is the lowest of the three.
		assertEquals(1, strong.activeId);
		assertEquals(3, strong.getMemberCount());
		// Sorted 60, 55, 30 with weights 100, 150, 200.
		assertEquals(60 + 55 * 100 / 150 + 30 * 100 / 200, strong.getStrength(8));
		assertEquals(20, weak.getStrength(8));
	}

	@Test
	public void theTierFallsWithTheDifficulty() {
		// Strength 111 scores 318, less 100 per difficulty step (difficulty + 1).
		assertEquals(5, strong.getTier(0, false));
		assertEquals("困难", Squad.labels[strong.getTier(3, false)]);
		// The weak squad's single member gives strength 20, which lands at tier 0 on difficulty 3.
		assertEquals(0, weak.getTier(3, false));
	}

	@Test
	public void workRateAndWeeksFollowStrength() {
		Part model = game.parts[2]; // tier 2: 36 units of work per week at most
		assertEquals(36, model.getTierValue());
		// The strong squad's rate is held at the model's 36; the weak one's 20 equals its
		// strength.
		assertEquals(36, strong.getModelRate(model));
		assertEquals(1, strong.getModelDays(model));
		assertEquals(20, weak.getModelRate(model));
		// getModelDays gives 1 at the full rate and 2 at 20.
		assertEquals(2, weak.getModelDays(model));
	}

	@Test
	public void aShortWorkPlansWithFewerSlotsThanStats() {
		Creature car = RaceFixture.car(0, 0, 0);
		game.creatures = new Creature[] {car};
		weak.setTarget(car);
		// 60 ticks hold one slot (slots start at 40) for the three planned stats.
		weak.setMode(1, 60);
		weak.planSchedule();
		// One slot, though three stats are planned.
		assertEquals(1, weak.schedule.size());
	}

	@Test
	public void aSquadSurvivesASave() throws Exception {
		Creature car = RaceFixture.car(0, 0, 0);
		// The target is placed second, so it can't come back right by index 0 alone.
		game.creatures = new Creature[] {RaceFixture.car(1, 1, 0), car};
		strong.setTarget(car);
		strong.setMode(4, 0);
		strong.progress = 17;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		strong.save(out);
		Squad copy = new Squad(0);
		copy.load(new ByteArrayInputStream(out.toByteArray()));
		copy.resolveRefs();
		assertEquals(strong.activeId, copy.activeId);
		assertEquals(strong.members, copy.members);
		assertEquals(4, copy.mode);
		assertEquals(17, copy.progress);
		// The target must be the same object found in game.creatures, not an equal copy.
		assertSame(car, copy.target);
		assertEquals(strong.getStrength(8), copy.getStrength(8));
	}
}
