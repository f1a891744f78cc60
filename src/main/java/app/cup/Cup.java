/*
 * Holds one cup competition parsed from a tab-separated data line, together with its season
 * progress. beginSeason builds empty standings for the teams named in matches, with team 0 always
 * included and one group per roundTable row. After a race, buildSchedule ranks the cars in
 * racerLists[1], turns their places into points and adds the round to standings; index is not
 * advanced there. readState and writeState save and restore the progress fields in one fixed
 * order, and beginSeason and resetSlot share progress slots 23 and 24 through Game.getInstance().
 */
package app.cup;

import app.game.Game;
import app.race.Racer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.resource.StreamUtils;
import ralrarex.android.resource.StringUtils;
import scoring.RecordGroup;
import scoring.RecordTable;

// 杯赛数据 ==
public final class Cup extends Entity {
	// 静态成员 ==
	private static Game game; // 游戏

	/**
	 * Ranks go through Game.clamp with bounds 0 and 9, the last index of RANK_POINTS, before the
	 * lookup; rank 2 gives 8 points.
	 */
	public static int rankPoints(int rank) {
		return RANK_POINTS[Game.clamp(rank, 0, RANK_POINTS.length - 1)];
	}

	/**
	 * Percentages by place used by roundValue and maxRating; roundValue indexes this array
	 * unchecked, so place must be 0 to 11.
	 */
	private static final int[] PLACE_POINTS = { 100, 50, 30, 20, 15, 14, 13, 12, 11, 10, 9, 8, };
	private static final int[] RANK_POINTS = { 13, 10, 8, 6, 5, 4, 3, 2, 1, 0, };

	// 实例成员 ==
	public int state;
	/**
	 * Set only by setState on a 0 to 1 step; reset clears it and readState restores it.
	 */
	public boolean justStarted;
	public int cooldown; // 冷却周数
	public int week; // 本赛季已过周数
	public int index; // 场次索引
	public int bestPlace; // 最好名次
	public int wins; // 获胜次数
	public int seasons;

	public RecordTable previousStandings; // 前一赛季的排名
	public RecordTable standings; // 当前排名，多个分榜组成的总榜
	public String name;
	public int mode; // 杯赛模式
	public int teamCount, rounds, maxRounds; // 球队数量, 轮数, 最大轮数
	private int baseRating, stopRound, cap; // 基础评分，停滞轮数, 封顶力量
	/**
	 * roundTable rows hold a team index for currentTeam in column 0, a rating for mode 1 in column
	 * 3 and a limit for mode 0 in column 4; matches rows hold a team in column 0, a car index in
	 * column 2 and, in columns 3 to 5, the stats averaged by Team.computeStrength.
	 */
	public int[][] roundTable, matches; // 轮程表，赛程表
	public int distinctTeams; // 参赛队数
	public int entrants; // 可见的参赛者数量
	public int[][] bonusRule, penaltyRule, awardRule, extraRule;
	private int[][] unlockRule;
	private String tag;

	// 实例方法 ==
	public final int roundValue(int round, int place) {
		// Mode 1 takes the round's rating and other modes take baseRating; the percent is applied,
		// then /10*10 truncates to a multiple of ten, e.g. baseRating 735 at place 1 gives
		// 735*50/100 = 367, then 360.
		return (mode == 1 ? roundTable[round][3] : baseRating) * PLACE_POINTS[place] / 100 / 10 * 10;
	}

	public final void reset() {
		state = 0;
		justStarted = false;
		cooldown = week = index = 0;
		bestPlace = -1;
		wins = 0;
		seasons = 0;

		// setState(0) leaves justStarted false because state is already 0; a flag-1 cup then steps
		// 0 to 1, so it starts active with justStarted set.
		setState(0);
		if (hasFlag(1))
			setState(1);
	}

	public final void setState(int state) {
		// justStarted is raised only on a 0 to 1 step and is never cleared here.
		if (this.state == 0 && state == 1)
			justStarted = true;
		this.state = state;
	}

	public final void readState(InputStream s) {
		// Fields are read in exactly the order writeState writes them; each table is preceded by a
		// boolean saying whether it was saved, and when it is false the current table is left as
		// it was.
		state = StreamUtils.readByte(s);
		justStarted = StreamUtils.readBoolean(s);
		cooldown = StreamUtils.readInt(s);
		week = StreamUtils.readInt(s);
		index = StreamUtils.readInt(s);
		bestPlace = StreamUtils.readInt(s);
		wins = StreamUtils.readInt(s);
		seasons = StreamUtils.readInt(s);

		if (StreamUtils.readBoolean(s)) {
			standings = new RecordTable();
			standings.read(s);
		}
		if (StreamUtils.readBoolean(s)) {
			previousStandings = new RecordTable();
			previousStandings.read(s);
		}
	}

	public final void writeState(OutputStream s) throws IOException {
		// The byte cast limits state to values that fit in one byte.
		StreamUtils.writeByte(s, (byte) state);
		StreamUtils.writeBoolean(s, justStarted);
		StreamUtils.writeInt(s, cooldown);
		StreamUtils.writeInt(s, week);
		StreamUtils.writeInt(s, index);
		StreamUtils.writeInt(s, bestPlace);
		StreamUtils.writeInt(s, wins);
		StreamUtils.writeInt(s, seasons);

		StreamUtils.writeBoolean(s, standings != null);
		if (standings != null)
			standings.write(s);
		StreamUtils.writeBoolean(s, previousStandings != null);
		if (previousStandings != null)
			previousStandings.write(s);
	}

	public final int[] currentRow() {
		return roundTable[index];
	}

	public final Team currentTeam() {
		// Column 0 of the current roundTable row is an index into game.teams.
		return game.teams[roundTable[index][0]];
	}

	public final int limitFor(int round) {
		// Mode 0 reads the limit from column 4 of that round's row; other modes use the cup-wide
		// rounds count.
		return mode == 0 ? roundTable[round][4] : rounds;
	}

	public final int findSeed(int group, int teamIndex) {
		if (standings == null)
			return -1;

		int[] row = standings.groups[group].getRow(teamIndex);
		// Column 2 is -1 for a team that buildSchedule found in no match row; otherwise column 1
		// holds its points.
		if (row[2] == -1)
			return -1;
		return row[1];
	}

	public final int maxRating() {
		// Same formula as roundValue at place 0 (100 percent), so the result is baseRating
		// truncated to a multiple of ten, e.g. 735 gives 730.
		return baseRating * PLACE_POINTS[0] / 100 / 10 * 10;
	}

	public final int rankOf(int group) {
		if (standings == null)
			return -1;
		// Column 2 of the group's first row is the place buildSchedule stored for the team sorted
		// to the top.
		return standings.groups[group].getRow(0)[2];
	}

	public final int getRounds() {
		return rounds;
	}

	// Entity
	@Override
	public final boolean tryUnlock() {
		// On success the cup is activated and its awardRule rewards are applied through
		// announceNewContest.
		boolean met = game.checkConditions(unlockRule);
		if (met)
			announceNewContest();
		return met;
	}

	@Override
	public final boolean isFree() {
		return state == 0;
	}

	public final void beginSeason() {
		Game g = Game.getInstance();
		cooldown = week = index = 0;
		seasons++;
		// The finished season's table is kept as previousStandings before a fresh one replaces it.
		previousStandings = standings;

		// Get all teams of this Cup
		boolean[] entered = new boolean[game.teamRecords.length];
		// Team 0 is always entered; every team index in matches must be below
		// game.teamRecords.length.
		entered[0] = true;
		for (int i = 0; i < matches.length; i++)
			entered[matches[i][0]] = true;
		Vector teams = new Vector();
		for (int i = 0; i < entered.length; i++) {
			if (entered[i])
				teams.addElement(new Integer(i));
		}

		// Initialize standings
		int[] weights = Game.toIntArray(teams);
		standings = new RecordTable();
		standings.totals = new int[weights.length][2];
		for (int i = 0; i < weights.length; i++)
			standings.totals[i][0] = weights[i];
		standings.groups = new RecordGroup[roundTable.length];
		for (int i = 0; i < standings.groups.length; i++)
			standings.groups[i] = new RecordGroup();

		// Store this cup's id in the game state
		if (mode == 1) {
			// Slot 24 tracks the active mode 1 cup and slot 23 any other; resetSlot clears the
			// same slot to -1. Event 249 is posted only while its flag is unset.
			g.progress.ints[24] = id;
			if (!game.hasFlag(249))
				game.post(249, null, null);
		} else {
			g.progress.ints[23] = id;
		}
	}

	public final void resetSlot() {
		Game g = Game.getInstance();
		// The cup's stopRound becomes the cooldown counter.
		cooldown = stopRound;
		if (mode == 1)
			g.progress.ints[24] = -1;
		else
			g.progress.ints[23] = -1;
	}

	public final void buildSchedule() {
		Game g = Game.getInstance();
		int[] r;

		// Build match group
		RecordGroup group = new RecordGroup();
		// Each finishOrder row is [team, car index, finish value]; with no matching car the finish
		// value stays 0, and with several matches the last one wins.
		group.finishOrder = new int[matches.length][3];
		for (int i = 0; i < group.finishOrder.length; i++) {
			r = matches[i];
			group.finishOrder[i][1] = r[2]; // Index
			group.finishOrder[i][0] = r[0]; // Team
			// The finish value is the place in the race run (RaceForm, Racer.distance) of the car
			// of the row's driver; team 0's row is the player's car (aiControlled 0).
			for (int k = 0; k < g.racerLists[1].size(); k++) {
				Racer car = (Racer) g.racerLists[1].elementAt(k);
				if (car.carIndex == r[2] && (car.aiControlled == 0) == (r[0] == 0))
					group.finishOrder[i][2] = car.distance;
			}
		}
		// Sort group
		for (int i = 0; i < group.finishOrder.length - 1; i++) {
			// Bubble sort ascending on the finish value; the strict comparison keeps ties in match
			// order.
			for (int i2 = group.finishOrder.length - 1; i2 > i; i2--) {
				int[] prev = group.finishOrder[i2 - 1];
				int[] next = group.finishOrder[i2];
				if (prev[2] > next[2]) {
					group.finishOrder[i2] = prev;
					group.finishOrder[i2 - 1] = next;
				}
			}
		}

		// Build category ranking list
		group.rows = new int[standings.totals.length][3];
		for (int i = 0; i < group.rows.length; i++) {
			r = standings.totals[i];
			group.rows[i][0] = r[0]; // Team
			group.rows[i][2] = -1; // Place
			group.rows[i][1] = 0; // Points
			for (int i2 = 0; i2 < group.finishOrder.length; i2++) {
				if (group.finishOrder[i2][0] == group.rows[i][0]) {
					group.rows[i][2] = i2;
					group.rows[i][1] = rankPoints(i2);
					break;
				}
			}
		}
		// Sort category ranking list
		for (int i = 0; i < group.rows.length - 1; i++) {
			// Sorted descending by points, stable for ties, so the round's leader ends up as row
			// 0.
			for (int i2 = group.rows.length - 1; i2 > i; i2--) {
				int[] prev = group.rows[i2 - 1];
				int[] next = group.rows[i2];
				if (prev[1] < next[1]) {
					group.rows[i2] = prev;
					group.rows[i2 - 1] = next;
				}
			}
		}

		// Add group to overall standings
		standings.addGroup(group);

		// Store the player's overall place, or the place in this round
		int topRank = Integer.MAX_VALUE;
		// Non-zero modes on the last round store the position of team 0 in totals after
		// addGroup; otherwise the slot gets team 0's place in this round's match rows.
		if (mode != 0 && index + 1 >= roundTable.length) // Is "last gameday"
															// ?
		{
			for (int i2 = 0; i2 < standings.totals.length; i2++) {
				if (standings.totals[i2][0] != 0)
					continue;
				topRank = i2;
			}
		} else
			for (int i2 = 0; i2 < group.finishOrder.length; i2++)
				if (group.finishOrder[i2][0] == 0)
					topRank = i2;
		// Both loops keep the last matching index; Integer.MAX_VALUE remains if team 0 appears
		// nowhere.
		g.progress.ints[17] = topRank;

		// Show message if team has completed this cup
		if (mode == 1 && index + 1 >= roundTable.length) {
			// place is 0-based and shown as place + 1 in message 165; message 166 is posted
			// instead when team 0 tops totals.
			int place = 0;
			for (int i2 = 0; i2 < standings.totals.length; i2++) {
				if (standings.totals[i2][0] != 0)
					continue;
				place = i2;
				break;
			}

			if (place == 0)
				game.post(166, name, null);
			else
				game.post(165, name + "\t" + (place + 1), null);
		}
	}

	public final void announceNewContest() {
		setState(1);
		// awardRule is applied, labelled with the cup name, at the moment the cup becomes
		// available.
		game.applyRewards(awardRule, name, null, 0);
		game.addNews(0, "增加了新的比赛");
	}

	// 构造方法 ==
	public Cup(int id, String line) {
		if (game == null)
			game = Game.getInstance();

		this.id = id;
		// The line needs 18 tab-separated fields, r[0] to r[17]; a non-numeric number field makes
		// parseInt throw NumberFormatException.
		String[] r = StringUtils.split(line, "\t", true);
		name = r[0];
		mode = Integer.parseInt(r[1]);
		teamCount = Integer.parseInt(r[2]);
		rounds = Integer.parseInt(r[3]);
		maxRounds = Integer.parseInt(r[4]);
		baseRating = Integer.parseInt(r[5]);
		stopRound = Integer.parseInt(r[6]);
		cap = Integer.parseInt(r[7]);
		roundTable = Sponsor.parseMatrix(r[8]);
		matches = Sponsor.parseMatrix(r[9]);
		entrants = Integer.parseInt(r[10]);
		unlockRule = Sponsor.parseMatrix(r[11]);
		awardRule = Sponsor.parseMatrix(r[12]);
		bonusRule = Sponsor.parseMatrix(r[13]);
		extraRule = Sponsor.parseMatrix(r[14]);
		penaltyRule = Sponsor.parseMatrix(r[15]);
		tag = r[16];
		flags = Integer.parseInt(r[17]);

		// Team indices in matches must be below 128; distinctTeams counts each distinct one once,
		// so a team in three rows counts as 1.
		boolean[] seen = new boolean[128];
		for (int i = 0; i < matches.length; i++)
			seen[matches[i][0]] = true;
		distinctTeams = 0;
		for (int i = 0; i < seen.length; i++) {
			if (seen[i])
				distinctTeams++;
		}

		// One data name is swapped for another after parsing, so for that cup name differs from
		// the line's first field.
		if (name.equals("西班牙大赛"))
			name = "美国大赛";
	}
}
