/*
 * Builds a team from a 14-field tab-separated line and computes a race strength for a team within
 * a cup. computeStrength averages the stats in the first three matches rows of the cup, divides
 * that by the team's own stat total scaled by a random percentage, softens extreme ratios and
 * multiplies by 700.
 */
package app.cup;

import app.race.Creature;
import app.game.Game;
import ralrarex.android.resource.StringUtils;

// 球队 ==
public final class Team extends Entity {
	// 静态成员 ==
	private static Game game; // 游戏

	// 实例成员 ==
	public String name;
	public String description;
	public int attack, defense, photoIndex, roadType;
	public int level;
	public int bestTime, region, morale, mapFrame, fitness;
	public int bestPlace;
	/**
	 * Set by setLevel when level becomes 1 and not cleared there.
	 */
	public boolean promoted;

	public String photoPath;
	public String comment;

	// 构造方法 ==
	public Team(String line) {
		if (game == null)
			game = Game.getInstance();

		// Fields r[0] to r[13] must be present; the id comes from the line rather than from the
		// caller.
		String[] r = StringUtils.split(line, "\t", true);
		id = Integer.parseInt(r[0]);
		name = r[1];
		description = r[2];
		attack = Integer.parseInt(r[3]);
		defense = Integer.parseInt(r[4]);
		photoIndex = Integer.parseInt(r[5]);
		roadType = Integer.parseInt(r[6]);
		mapFrame = Integer.parseInt(r[7]);
		morale = Integer.parseInt(r[8]);
		fitness = Integer.parseInt(r[9]);
		region = Integer.parseInt(r[10]);
		photoPath = r[11];
		comment = r[12];
		flags = Integer.parseInt(r[13]);
		// Best place held here so far, 0-based; -1 = no result yet (RoomForm tests -1).
		bestPlace = -1;
	}

	public final void setLevel(int level) {
		this.level = level;
		if (level == 1)
			promoted = true;
	}

	// Static
	public static int computeStrength(Cup cup, int teamIndex, Creature c, boolean offLook) {
		// Stats 0, 1 and 2 of the creature become a, d and s.
		return computeStrength(cup, teamIndex, c.computeStat(0, offLook, true), c.computeStat(1, offLook, true), c
				.computeStat(2, offLook, true));
	}

	public static int computeStrength(Cup cup, int teamIndex, int a, int d, int s) {
		int i, denom = 0;
		int defenseSum = 0, speedSum = 0, attackSum = 0;
		// At least one matches row is required, because denom counts the rows used and divides
		// each sum; each average is truncated separately.
		for (i = 0; i < cup.matches.length && i < 3; i++) {
			defenseSum += cup.matches[i][3];
			speedSum += cup.matches[i][4];
			attackSum += cup.matches[i][5];
			denom++;
		}
		int rivalTotal = defenseSum / denom + speedSum / denom + attackSum / denom;
		int ownTotal = a + d + s;
		// The own total a + d + s must be non-zero; teamIndex 0 uses the lower random base, 80
		// rather than 90.
		int force = rivalTotal * 100
				/ (teamIndex == 0 ? ownTotal * (80 + Game.random(30)) / 100 : ownTotal
						* (90 + Game.random(40)) / 100);
		// Ratios above 200 grow at half rate, ratios from 75 to 100 move halfway to 100, 50 to 75
		// two thirds of the way to 75, and ratios below 50 a quarter of the way from 50 down: 250
		// gives 225, 90 gives 95, 60 gives 70, 40 gives 48.
		if (force > 200)
			force = 200 + (force - 200) / 2;
		if (force < 50)
			force = 50 - (50 - force) / 4;
		else if (force < 75)
			force = 75 - (75 - force) / 3;
		else if (force < 100)
			force = 100 - (100 - force) / 2;
		// A force of 100 yields 70000.
		return force * 70000 / 100;
	}
}
